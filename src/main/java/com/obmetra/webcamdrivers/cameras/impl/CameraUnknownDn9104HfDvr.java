/*
 * Reads video from a DVR over its own TCP protocol. Each message read starts with an 8-byte
 * header: 'T', 'q', a type byte and, at bytes 4 to 7, the big-endian total length. getBitmap
 * connects and sends the login, channel and start-video messages. It then calls getPacket
 * repeatedly, appending type 'b' video payloads into one buffer until a packet flags the end of a
 * frame, which is decoded into a Bitmap. The socket in _sData is kept between calls only when a
 * frame was obtained and the view is visible; otherwise it is closed, and the next call logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraUnknownDn9104HfDvr extends CameraStubMpeg4 {
    public static final String CAMERA_UNKNOWN_DN9104HF = "DN9104HF DVR";
    final static int CAPABILITIES = 0x11;
    /**
     * Used for the connection, the port probe and the provider's default port.
     */
    final static int DEFAULT_PORT = 5000;
    /**
     * Other makes and models that map to this driver's model name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
            new CameraProviderInterface.CompatibleMakeModel("ASENWARE", "ASENWARE AW-DN9104HF", CAMERA_UNKNOWN_DN9104HF),
            new CameraProviderInterface.CompatibleMakeModel("INESUN", "INESUN INS-24DVR02", CAMERA_UNKNOWN_DN9104HF),
        };
    }
    
    /**
     * Login template; getBitmap copies it into a work buffer and writes the user name from offset
     * 12 and the password from offset 20.
     */
    final static byte[] LOGIN_PACKET = new byte[] {
        'T', 'q', 0x02, 0x00, 0x00, 0x00, 0x00, 0x14, 0x09, 0x00, 
        0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    };
    /**
     * Channel template; bytes 10 and 11 of its copy receive the big-endian channel bitmask.
     */
    final static byte[] SET_CHANNEL = new byte[] {
        'T', 'q', 0x03, 0x01, 0x00, 0x00, 0x00, 0x0C,
        0x00, 0x00, 0x00, 0x0F, 0x00, 0x00, 0x00, 0x00,
        0x11, 0x02, 0x00, 0x01
    };
    /**
     * Sent unchanged after the channel has been selected.
     */
    final static byte[] START_VIDEO = new byte[] {
        'T', 'q', 'a', 0x01, 0x00, 0x00, 0x00, 0x0C,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x01
    };
    
    public CameraUnknownDn9104HfDvr(CameraProviderInterface cam, String strUrlRoot, String strUsername, String strPassword) {
        super(cam, strUrlRoot, strUsername, strPassword);
    }
    
    /**
     * Null until getBitmap has logged in; disconnect clears it so the next call repeats the whole
     * handshake.
     */
    Socket _sData;

    /**
     * Returns the payload length read into bufSrc at iOffset, so successive video packets append
     * to one another. The payload is the total length minus 8. For 'b' packets a further 12-byte
     * sub-header is read and dropped; if its byte 5 is zero, 100 more bytes are skipped, otherwise
     * a total under 1450 marks a frame end. A 1200-byte 'b' packet yields 1200 - 8 - 12 = 1180
     * bytes and the end flag. The method returns -1 for a short or unmarked header, -8 for a
     * length under 8 or a short skip, and -9 on overflow.
     */
    int getPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType, Ptr<Boolean> pEndFrame) throws IOException {
        int iResult = -1;
        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
        if (iRead >= 8 && buf[0] == 'T' && buf[1] == 'q') {
            int iType = buf[2];
            if (pType != null)
                pType.set(iType);
            int iOrigLength = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
            int iLength = iOrigLength;
            iLength -= 8;
            if (iLength < 0)
                return -8;
            int iSkipData = 0;
            if (iType == 'b') {
                iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 12);
                iLength -= 12;
                boolean bEndFrame = false;
                if (buf[5] == 0)
                    iSkipData = 100;
                else if (iOrigLength < 1450)
                    bEndFrame = true;
                // Only 'b' packets set the flag, and a packet with skipped data never ends a
                // frame.
                if (pEndFrame != null)
                    pEndFrame.set(bEndFrame);
            }
            if (iSkipData > 0) {
                if (ResourceUtils.skipBytes(is, iSkipData) < iSkipData)
                    return -8;
                iLength -= iSkipData;
            }
            if (iOffset + iLength > bufSrc.length)
                return -9;
            iResult = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
        }
        return iResult;
    }
    
    /**
     * Clearing _sData makes the next getBitmap reconnect and log in.
     */
    void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
    }
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;
        try {
            // setup a new connection:
            // 1)   login messages.
            // 2)   select the channel
            // 3)   start video
            if (_sData == null) {
                // The root URL and DEFAULT_PORT are passed to createSocketAndConnect together with
                // the connect and read timeouts.
                _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream isData = _sData.getInputStream();
                OutputStream osData = _sData.getOutputStream();
                // The shared read buffer is the work area for each handshake message and reply, so
                // the template arrays stay unchanged.
                byte[] buf = ResourceUtils.getReadBuf();
                System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
                byte[] field = getUsername().getBytes();
                System.arraycopy(field, 0, buf, 12, field.length);
                field = getPassword().getBytes();
                System.arraycopy(field, 0, buf, 20, field.length);
                osData.write(buf, 0, LOGIN_PACKET.length);
                Ptr<Integer> pType = new Ptr<Integer>();
                int iRead = getPacket(isData, buf, 0, pType, null);
                // The login reply must be type 2 with at least 77 payload bytes; anything else
                // closes the connection.
                if (iRead < 77 || pType.get() != 2) {
                    disconnect();
                    return null;
                }
                // Any set bit of the first reply byte under mask 0x50 counts as rejected
                // credentials and is recorded as a 401.
                int iStatus = buf[0] & 0x50;
                if (iStatus > 0) {
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    disconnect();
                    return null;
                }
                System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
                // Instance "2" gives index 1 and bitmask 2, written as 0x00, 0x02 at bytes 10 and
                // 11.
                int iCamIndex = StringUtils.toint(m_strCamInstance, 1) - 1;
                ByteUtils.writeIntTo2BytesBigEndian(1 << iCamIndex, buf, 10);
                osData.write(buf, 0, SET_CHANNEL.length);
                // The channel and start replies are read and discarded without being checked.
                getPacket(isData, buf, 0, null, null);
                osData.write(START_VIDEO);
                getPacket(isData, buf, 0, null, null);
                // The codec is set up once, on the first handshake that reaches this point.
                if (!isCodecInited())
                    setCodec(0, 0);
            }
            if (_sData != null) {
                InputStream isData = _sData.getInputStream();
                // Frame data accumulates in this 153600-byte buffer. A frame that would overflow
                // it makes getPacket return -9, and the connection is dropped.
                ByteBuffer bbSrc = getVideoByteBuffer(320 * 240 * 2);
                byte[] bufSrc = bbSrc.array();
                int iOffset = 0;
                Ptr<Integer> pType = new Ptr<Integer>();
                Ptr<Boolean> pEndFrame = new Ptr<Boolean>();
                // At most 50 packets are read per call, non-video ones included. When the budget
                // runs out, output is null and the finally block disconnects.
                int iMaxLoops = 50;
                for (int i = 0; i < iMaxLoops; i++) {
                    if (WebCamUtils.isThreadCancelled())
                        break;
                    int iLength = getPacket(isData, bufSrc, iOffset, pType, pEndFrame);
                    if (iLength < 0) {
                        disconnect();
                        return null;
                    }
                    if (pType.get() != 'b')
                        continue;
                    iOffset += iLength;
                    // Packets without the end flag only grow the frame; the flag triggers a decode
                    // of bytes 0 to iOffset.
                    if (!pEndFrame.get())
                        continue;
                    output = decodeVideoFrame(bbSrc, 0, iOffset, iScreenWidth, iScreenHeight);
                    if (output != null)
                        break;
                    // A frame that failed to decode is dropped, and collection restarts at the
                    // start of the buffer.
                    iOffset = 0;
                }
            }
        } catch (OutOfMemoryError e) {
            // Frees cached bitmaps and requests a collection; output stays null, so the finally
            // block also disconnects.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        } finally {
            // Runs after every path, including the early returns, so a hidden view or a failed or
            // cancelled read never keeps the socket open.
            if (output == null || !bIsVisible)
                disconnect();
        }
        return output;
    }

    @Override
    public void lostFocus() {
        // Drops the DVR socket before calling the base implementation.
        disconnect();
        super.lostFocus();
    }
    
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }
    
    /**
     * Presents the model as a custom-port protocol; its comment reads "The default Client Port is
     * 5000."
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        @Override
        public String getComment() {
            return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
        }
        
        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        
        @Override
        public String getPortLabel() {
            return "Client Port";
        }
        
        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }
}
