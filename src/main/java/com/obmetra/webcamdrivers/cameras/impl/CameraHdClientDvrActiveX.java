/*
 * Streams video from a DVR over two raw TCP sockets: a command socket that logs in and opens a
 * channel, and a data socket that carries framed video packets. getBitmap sets up both sockets on
 * first use, then reads packets from the data socket until one decodes into a bitmap. Every
 * message starts with the four REQUEST_PREFIX bytes followed by a fixed-size header.
 * getRequestPacket builds outgoing messages, while getDataPacket, getDataPacketUntil and
 * getVideoPacket parse incoming ones. The sockets stay open between calls only while the camera is
 * visible; disconnect closes the channel and both sockets, so the next getBitmap reconnects from
 * scratch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraHdClientDvrActiveX extends CameraStubMpeg4 {

    public static final String CAMERA_AMOVISION_AM_NVR6209_ACTIVEX = "Amovision AM-NVR6209 (active-x)";
    
    static final int CAPABILITIES = 17;

    /**
     * Data socket; null means no session, and getBitmap uses that to decide whether to log in
     * again.
     */
    Socket _sData;
    Socket _sCommand;

    String _strLastFrameStart;
    int _iChannel;
    /**
     * Id read from the first 4 bytes (LE) of the data socket's first packet, echoed back in the
     * open and close channel requests.
     */
    int _iDataId;
    /**
     * Zero-based stream index, which is the 1-based stream from CameraUtils.getChannelAndStream
     * minus one.
     */
    int _iStreamId;

    /**
     * Provider exposing a single overridable port named "Data", which getBitmap applies to the
     * data_port returned by login.
     */
    static public class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        public int getPortOverrideCount() {
            return 1;
        }
        
        public String getPortOverrideName(int iIndex) {
            return "Data";
        }
        
        public String getComment() {
            return "Driver has issues, can crash periodically.";
        }
    }

    public CameraHdClientDvrActiveX(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
        setCodec(0, 0);
    }

    /**
     * Returns the command port cached in the shared HostInfo. When no positive value is cached, it
     * fetches command_port.ini from the camera with a 15 s timeout and parses the text between
     * "command_port=" and the next newline. Only a positive result is cached, so a failed lookup
     * is retried on the next call. The HostInfo lock keeps concurrent callers for the same host
     * from fetching the file at the same time.
     */
    int getCommandPort() {
        int iPort;
        
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        iPort = hi._iMediaPort;
        if (iPort <= 0) {
            synchronized (hi) {
                String strUrl = m_strUrlRoot + "/command_port.ini";
                String strBuf = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

                String strTmp = StringUtils.getValueBetween(strBuf, "command_port=", "\n");
                iPort = StringUtils.toint(strTmp);

                if (iPort > 0) {
                    hi._iMediaPort = iPort;
                }
            }
        }

        return iPort;
    }

    static final byte[] REQUEST_PREFIX = { 'Z','Z',(byte)170,'U' };
    /**
     * Process-wide sequence counter shared by all instances; getRequestPacket increments it under
     * the class lock.
     */
    static int g_iSeqNo = 24047;
    
    /**
     * Writes a 32-byte header and an optional XML payload into buf, and returns the total length.
     * The header holds the prefix at 0, the sequence number at 4 (LE), the type at 8 (BE), iValueA
     * at 16 (BE), iValueB at 20 (LE) and the payload length at 28 (LE). All other header bytes are
     * zero. A 100-byte XML string gives a length field of 101 (including the trailing 0) and a
     * return of 133. A null or empty XML string returns 32.
     */
    int getRequestPacket(byte[] buf, int iType, int iValueA, int iValueB, String strXml) {
        int iOfs = 0;
        
        int iXmlLen;
        if (strXml == null) {
            iXmlLen = 0;
        }
        else {
            // The length is in bytes of the platform default charset, matching the bytes copied at
            // 120; buf must hold at least 32 + iXmlLen + 1 bytes.
            iXmlLen = strXml.getBytes().length;
        }
        
        Arrays.fill(buf, 0, 32, (byte)0);
        System.arraycopy(REQUEST_PREFIX, 0, buf, 0, REQUEST_PREFIX.length);
        int iSeqNo;
        synchronized (CameraHdClientDvrActiveX.class) {
            iSeqNo = g_iSeqNo++;
        }
        ByteUtils.writeIntTo4BytesLittleEndian(iSeqNo, buf, 4);
        ByteUtils.writeIntTo4BytesBigEndian(iType, buf, 8);
        ByteUtils.writeIntTo4BytesBigEndian(iValueA, buf, 16);
        ByteUtils.writeIntTo4BytesLittleEndian(iValueB, buf, 20);
        ByteUtils.writeIntTo4BytesLittleEndian(iXmlLen == 0 ? 0 : iXmlLen + 1, buf, 28);
        
        if (iXmlLen > 0) {
            byte[] bufXml = strXml.getBytes();
            System.arraycopy(bufXml, 0, buf, 32, iXmlLen);
            buf[32 + iXmlLen] = 0;
        }
        
        iOfs = 32 + (iXmlLen == 0 ? 0 : iXmlLen + 1);
        
        return iOfs;
    }

    static final String XML_LOGIN = 
            "<?xml version=\"1.0\" ?>\n" +
            "<Message Version=\"1\">\n" + 
            "<Header>\n" + 
            "<login_request username=\"%1$s\" password=\"%2$s\" />\n" + 
            "</Header>\n" + 
            "</Message>\n";

    static final String XML_START_VIDEO = 
            "<?xml version=\"1.0\" ?>\n" + 
            "<Message Version=\"1\">\n" + 
            "<Header>\n" + 
            "<open_channel_request socket=\"%1$d\" stream=\"%2$d\" />\n" + 
            "</Header>\n" + 
            "</Message>\n";

    static final String XML_STOP_VIDEO = 
            "<?xml version=\"1.0\" ?>\n" + 
            "<Message Version=\"1\">\n" + 
            "<Header>\n" + 
            "<close_channel_request socket=\"%1$d\" stream=\"%2$d\" />\n" + 
            "</Header>\n" + 
            "</Message>\n";

    /**
     * Reads one 32-byte command header and then its payload into bufSrc at offset 0. The type
     * comes from offset 8 (BE), the result code from offset 24 (BE) and the payload length from
     * offset 28 (LE). It returns the payload byte count, -1 for a short header or wrong prefix, or
     * -9 if the payload is larger than bufSrc. In the -9 case the payload stays unread in the
     * stream.
     */
    int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType, Ptr<Integer> pResultCode) throws IOException {
        int iRes;
        
        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
        if (iRead >= 32 && buf[0] == 'Z' && buf[1] == 'Z' && buf[2] == (byte)170 && buf[3] == (byte)85) {
            int iType = ByteUtils.convert4BytesBigEndianToInt(buf, 8);
            if (pType != null) pType.set(iType);
            int iResultCode = ByteUtils.convert4BytesBigEndianToInt(buf, 24);
            if (pResultCode != null) pResultCode.set(iResultCode);
            int iLen = ByteUtils.convert4BytesLittleEndianToInt(buf, 28);
            if (iLen > bufSrc.length) {
                iRes = -9;
            }
            else {
                iRes = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLen);
            }
        }
        else {
            iRes = -1;
        }
        return iRes;
    }
    
    /**
     * Reads up to 50 command packets and returns the payload length of the first one with
     * iExpectedType. It returns -10 if none arrives or the thread is cancelled, or the negative
     * code from getDataPacket on a read failure. pResultCode holds the code of the last header
     * read. Any 0x21030000 packet is answered before the type check, so waiting for that type also
     * sends its reply.
     */
    int getDataPacketUntil(InputStream is, OutputStream os, byte[] bufSrc, int iExpectedType, Ptr<Integer> pResultCode) throws IOException {
        int iRes = -10;
        
        Ptr<Integer> pType = new Ptr<Integer>();
        for (int iTry = 0; iTry < 50; iTry++) {
            if (WebCamUtils.isThreadCancelled()) break;
            int iLen = getDataPacket(is, bufSrc, pType, pResultCode);
            if (iLen < 0) {
                iRes = iLen;
                break;
            }
            
            // this packet type expects a reply from the client
            int iType = pType.get();
            if (iType == 0x21030000) {
                byte[] buf = ResourceUtils.getReadBuf();
                int iLen2 = getRequestPacket(buf, 0x21030000, 0x01000000, 0, null);
                // The reply is a bare 32-byte header whose byte 12 is set to 1 after building, a
                // byte that getRequestPacket otherwise leaves zero.
                buf[12] = 1;
                os.write(buf, 0, iLen2);
            }
            
            if (pType.get() == iExpectedType) {
                iRes = iLen;
                break;
            }
        }
        
        return iRes;
    }

    /**
     * Same scheme as getDataPacket but with a 44-byte video header: the channel is at offset 4
     * (LE) and the payload length at offset 40 (LE). The return codes are the same: -1 for a bad
     * header, -9 for an oversized payload.
     */
    int getVideoPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pChannel) throws IOException {
        int iRes;
        
        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 44);
        if (iRead >= 44 && buf[0] == 'Z' && buf[1] == 'Z' && buf[2] == (byte)170 && buf[3] == (byte)85) {
            int iChannel = ByteUtils.convert4BytesLittleEndianToInt(buf, 4) ;
            if (pChannel != null) pChannel.set(iChannel);
            int iLen = ByteUtils.convert4BytesLittleEndianToInt(buf, 40);
            if (iLen > bufSrc.length) {
                iRes = -9;
            }
            else {
                iRes = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLen);
            }
        }
        else {
            iRes = -1;
        }
        return iRes;
    }
    
    @Override 
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bm = null;

        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
        // The lock is per host and class, so all instances streaming from the same DVR take turns
        // on the sockets and shared state.
        synchronized(hi) {
            try {
                boolean bNewConn = (_sData == null);
                
                if (_sData == null) {
                    int iPort = getCommandPort();
                    if (iPort < 0) return null;

                    String strHost = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
                    _sCommand = WebCamUtils.createSocketAndConnect(strHost, iPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                    InputStream isCommand = _sCommand.getInputStream();
                    OutputStream osCommand = _sCommand.getOutputStream();

                    byte[] buf = ResourceUtils.getReadBuf();
                    
                    String strMsg = String.format(XML_LOGIN, getUsername(), getPassword());
                    // Login request of type 0x64000000 with iValueA -1. The reply's XML payload is
                    // expected to carry data_port="...".
                    int iLen = getRequestPacket(buf, 0x64000000, -1, 0, strMsg);
                    osCommand.write(buf, 0, iLen);
                    
                    Ptr<Integer> pResultCode = new Ptr<Integer>();
                    int iRead = getDataPacketUntil(isCommand, osCommand, buf, 0x64000000, pResultCode);
                    if (iRead <= 0) {
                        // Result code 0x0d000000 on a failed login is recorded as HTTP 401, so the
                        // caller sees an authorization failure rather than a generic error.
                        if (pResultCode.get() != null && pResultCode.get() == 0x0d000000) {
                            WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
                        }
                        return null;
                    }
                    
                    String strDataPort = StringUtils.getValueBetween(new String(buf, 0, iRead), "data_port=\"", "\"");
                    int iDataPort = StringUtils.toint(strDataPort);
                    if (iDataPort <= 0) return null;

                    // A numeric "Data" port override replaces the port the DVR advertised;
                    // otherwise StringUtils.toint falls back to iDataPort.
                    iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);
                    strHost = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iDataPort);
                    _sData = WebCamUtils.createSocketAndConnect(strHost, iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                    InputStream isData = _sData.getInputStream();
                    _sData.getOutputStream();

                    Ptr<Integer> pType = new Ptr<Integer>();
                    iRead = getDataPacket(isData, buf, pType, pResultCode);
                    if (iRead < 4) return null;
                    
                    _iDataId = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);

                    Ptr<Integer> pStream = new Ptr<Integer>();
                    // The last argument is 1 when visible and 2 otherwise. Channel 3 gives
                    // _iChannel 2 and iStreamMask 4 (binary 100) in the open channel request.
                    _iChannel  = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, bIsVisible ? 1 : 2) - 1;
                    int iStreamMask = (1 << _iChannel);
                    _iStreamId = pStream.get() - 1;

                    strMsg = String.format(XML_START_VIDEO, _iDataId, _iStreamId);
                    iLen = getRequestPacket(buf, 0xc8000000, 0, iStreamMask, strMsg);
                    osCommand.write(buf, 0, iLen);
                    
                    // Waits for the 0xc8000000 reply to the open channel request; its result is
                    // not checked.
                    getDataPacketUntil(isCommand, osCommand, buf, 0xc8000000, pResultCode);
                }
                
                if (_sData != null) {
                    InputStream isData = _sData.getInputStream();
                    ByteBuffer bb = getVideoByteBuffer(100*1024);
                    byte[] buf = bb.array();

                    int iMaxFrames = 100;
                    
                    Ptr<Integer> pChannel = new Ptr<Integer>();
                    // Reads at most 100 video packets per call. Packets for other channels are
                    // skipped, and on a fresh connection packets are also skipped until one has
                    // 0x67 at byte 4, so decoding starts there.
                    for (int iTry = 0; iTry < iMaxFrames; iTry++) {
                        if (WebCamUtils.isThreadCancelled()) break;

                        int iLen = getVideoPacket(isData, buf, pChannel);
                        if (iLen < 0) {
                            break;
                        }

                        if (pChannel.get() != _iChannel) continue;
                        if (bNewConn && buf[4] != 0x67) continue;
                        
                        bm = decodeVideoFrame(bb, 0, iLen, iScreenWidth, iScreenHeight);
                        if (bm != null) {
                            // On a kept-alive session, each decoded frame with 0x67 at byte 4
                            // triggers a read of the command socket up to the next 0x21030000
                            // packet, which getDataPacketUntil answers.
                            if (!bNewConn && buf[4] == 0x67) {
                                InputStream isCommand = _sCommand.getInputStream();
                                OutputStream osCommand = _sCommand.getOutputStream();
                                getDataPacketUntil(isCommand, osCommand, buf, 0x21030000, null);
                            }
                            break;
                        }
                    }
                }
            }
            catch (OutOfMemoryError e) {
                LastBitmapCache.clearCache();
                System.gc();
                Log.e(TAG, "OutOfMemoryError", e);
            }
            catch (Exception e) {
                Log.d(TAG, "failed to get frame", e);
            }
            finally {
                // A session is kept only while visible and producing frames; any failure or
                // invisible use closes it, so each invisible call gets one frame from a new
                // connection.
                if (bm == null || !bIsVisible) {
                    disconnect();
                }
            }
        }

        if (bm != null && !bIsVisible) {
            // Sleeps after releasing the host lock, which throttles invisible polling without
            // blocking other instances on the same host.
            ThreadUtils.sleep(500L);
        }
        return bm;
    }
    
    /**
     * Sends a 0xca000000 close channel request when a command socket exists and ignores any error.
     * It then closes both sockets and nulls them so the next getBitmap treats the session as new.
     * The stream mask here comes from m_strCamInstance parsed as a number (default 1), minus one.
     */
    void disconnect() {
        if (_sCommand != null) {
            try {
                OutputStream osCommand = _sCommand.getOutputStream();
                byte[] buf = ResourceUtils.getReadBuf();
                String strMsg = String.format(XML_STOP_VIDEO, _iDataId, _iStreamId);
                int iStreamMask = (1 << (StringUtils.toint(m_strCamInstance, 1) - 1));
                int iLen = getRequestPacket(buf, 0xca000000, 0, iStreamMask, strMsg);
                osCommand.write(buf, 0, iLen);
            }
            catch (Exception e) {
            }
        }
        CloseUtils.close(_sData);
        _sData = null;
        
        CloseUtils.close(_sCommand);
        _sCommand = null;
    }
    
    @Override
    public void lostFocus() {
        // Closes the session before the base class handles the focus change.
        disconnect();
        super.lostFocus();
    }
}
