/*
 * Pulls single video frames from a recorder over a framed JSON protocol on two TCP sockets. On
 * first use, getBitmap looks up the media port once per host with an HTTP JSON query. It then runs
 * CONNECT, VERIFY and LOGIN on a control socket, opens a data socket with CREATESTREAM and
 * requests live video of one channel on the control socket. Every call then reads one packet from
 * the data socket and decodes it, sending a keep-alive on the control socket at most every 25
 * seconds and reading its reply after the frame. The sockets, session and stream name are shared
 * instance state that disconnect clears, and getBitmap drops the connection after each frame
 * unless bForceLatest is set and the frame decoded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.crypto.HmacUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraQseeRsp extends CameraStubMpeg4
{
    /**
     * Control socket used for the command/response exchange and keep-alives; while it is null,
     * getBitmap runs the whole handshake again.
     */
    Socket              _sControl;
    /**
     * Data socket that receives the video packets once CREATESTREAM has succeeded.
     */
    Socket              _sData;

    /**
     * Session id returned by CONNECT and sent in every later command; disconnect clears it.
     */
    String              _strMediaSession;
    /**
     * Stream name built from the current time in milliseconds; the same value is sent in
     * CREATESTREAM on the data socket and in REQUESTALIVEVIDEO on the control socket.
     */
    String              _strMediaStreamName;
    /**
     * Time in ms of the last keep-alive; it starts at 0, so the first sendKeepAlive sends.
     */
    long                _lLastKeepAlive;
    /**
     * CID sent in LOGIN, taken from the provider's getCid (101 in CameraProvider, 0 in
     * CameraProvider0).
     */
    int                 _iCid;

    static final int    CAPABILITIES = 17;

    public final static String CAMERA_QSEE_QS458 = "Q-See QS458/558";
    public final static String CAMERA_NIGHT_OWL_T_SERIES = "Night Owl T Series";
    public final static String CAMERA_NIGHT_OWL_X_SERIES = "Night Owl X Series";
    public final static String CAMERA_MAXSECURE_M2004I = "MaxSecure M2004i";
    public final static String CAMERA_QSEE_QS494 = "Q-See QS494/524";
    public final static String CAMERA_KGUARD_AR1621 = "KGuard AR1621";
    public final static String CAMERA_NIGHT_OWL_CAMIPPTHDW = "Night Owl CAM-IPPT-HDW";
    public final static String CAMERA_QSEE_QS4716 = "Q-See QS4716/4816";
    public final static String CAMERA_NIGHT_OWL_PRO88500 = "Night Owl PRO-84500/88500";

    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
        new CameraProviderInterface.CompatibleMakeModel("Nichietsu", "Nichietsu HDR-16KE", CAMERA_MAXSECURE_M2004I),
        new CameraProviderInterface.CompatibleMakeModel("Keeper", "Keeper SV-8308H", CAMERA_MAXSECURE_M2004I),
        new CameraProviderInterface.CompatibleMakeModel("WeTrans", "WeTrans HD-SDI DVR", CAMERA_MAXSECURE_M2004I),
        new CameraProviderInterface.CompatibleMakeModel("Streamax", "Streamax 71xx NVR", CAMERA_MAXSECURE_M2004I),
                new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl PE-DVR16", CAMERA_NIGHT_OWL_PRO88500),
                new CameraProviderInterface.CompatibleMakeModel("V-Streaming", "V-Streaming AHD DVR", CAMERA_MAXSECURE_M2004I),
                };
    }

    public CameraQseeRsp(CameraProviderInterface cameraClass, String sUrlRoot, String sUsername, String sPassword)
    {
        super(cameraClass, sUrlRoot, sUsername, sPassword);
        setCodec(0, 0);
        // The cast requires the provider to be this class's CameraProvider or a subclass; any
        // other provider type throws ClassCastException here.
        _iCid = ((CameraProvider) cameraClass).getCid();
    }

    /**
     * Returns the media port for this host, or a value <= 0 if none was found; a positive port is
     * cached in the per-host HostInfo, so the HTTP lookup runs only until one is found.
     */
    int getPortInfo()
    {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // Locking the shared HostInfo keeps cameras on the same host from querying the port at the
        // same time.
        synchronized (hostInfo)
        {
            int iHostPort = hostInfo._iMediaPort;
            if (iHostPort <= 0)
            {
                // Asks the web interface for its port list, authenticating with a uid cookie set
                // to the user name.
                String sUrl = m_strUrlRoot
                        + "/getparameter.json?REQ={\"MODULE\":\"CONFIGMODEL\",\"OPERATION\":\"GET\",\"PARAMETER\":{\"NWSM\":{\"PORT\":{\"PORTLIST\":[\"?\",\"?\"]}}}";
                ArrayList<Header> headers = new ArrayList<Header>();
                headers.add(new Header("Cookie", "uid=" + getUsername()));
                // Takes the text inside the PORTLIST brackets and keeps what follows its first
                // comma; with [80,6036,554] that is "6036,554", which is then cut to "6036".
                String sValue = StringUtils.getValueBetween(StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(sUrl, null, null,
                        headers, 15000), "PORTLIST\":[", "]"), ",", null);
                // take only the first entry after the comma
                if (sValue != null && sValue.contains(","))
                    sValue = sValue.substring(0, sValue.indexOf(","));
                // A missing or non-numeric value gives -1.
                iHostPort = StringUtils.toint(sValue, -1);
                // A positive MEDIA port override replaces the queried port, even when the query
                // failed.
                int iOverrideHostPort = StringUtils.toint(getPortOverrides().get("MEDIA"), -1);
                if (iOverrideHostPort > 0)
                    iHostPort = iOverrideHostPort;
                // Only a positive port is cached, so a failed lookup is retried on the next
                // connect.
                if (iHostPort > 0)
                {
                    hostInfo._iMediaPort = iHostPort;
                }
            }
            return iHostPort;
        }
    }

    /**
     * Frames a command as a 12-byte header (0x08 in byte 0, payload length big-endian in bytes
     * 4-7, 'R' in byte 8) followed by the command bytes; a 60-byte command goes out as 72 bytes.
     */
    void sendMediaCmdString(OutputStream os, String sCmd) throws IOException
    {
        // String.getBytes() uses the platform default charset.
        byte[] sCmdBytes = sCmd.getBytes();
        byte[] sPacket = new byte[12 + sCmdBytes.length];
        Arrays.fill(sPacket, 0, 12, (byte) 0);
        sPacket[0] = 0x08;
        sPacket[8] = 'R';
        ByteUtils.writeIntTo4BytesBigEndian(sCmdBytes.length, sPacket, 4);
        System.arraycopy(sCmdBytes, 0, sPacket, 12, sCmdBytes.length);
        os.write(sPacket, 0, sPacket.length);
    }

    /**
     * Reads one response framed like sendMediaCmdString's output and returns its payload as text.
     * It returns null on a short read, an unexpected header, a type other than 'R', or a payload
     * longer than 2048 bytes.
     */
    String readMediaResponseString(InputStream is) throws IOException
    {
        String out = null;
        byte[] buf = new byte[2048];
        int len = 12;
        int nLen = ResourceUtils.readIntoBuffer(is, buf, 0, len);
        if (nLen >= len && buf[0] == 8 && buf[1] == 0 && buf[2] == 0)
        {
            int iDataLen = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
            // Keeps the payload within the 2048-byte buffer; a longer payload gives null without
            // being read.
            if (iDataLen >= 0 && iDataLen <= buf.length)
            {
                if (buf[8] == 'R')
                {
                    // The payload overwrites the header in the same buffer, since the header is no
                    // longer needed.
                    nLen = ResourceUtils.readIntoBuffer(is, buf, 0, iDataLen);
                    if (nLen >= iDataLen)
                    {
                        out = new String(buf, 0, iDataLen);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Skips unrelated responses until one contains sSearch. It returns null after 10 non-matching
     * responses, or at the first response that cannot be read.
     */
    String readSpecificMediaResponseString(InputStream is, String sSearch) throws IOException
    {
        String out;

        int nIters = 0;
        while (true)
        {
            out = readMediaResponseString(is);
            if (out != null)
            {
                if (out.contains(sSearch))
                    break;
                nIters++;
                if (nIters >= 10)
                {
                    out = null;
                    break;
                }
            }
            else
                break;
        }

        return out;
    }

    /**
     * Sends KEEPALIVE only if more than 25000 ms have passed since the last one, and reports
     * whether it did, so the caller knows a reply is waiting on the control socket.
     */
    boolean sendKeepAlive() throws IOException
    {
        boolean bIsSent = false;
        long lCurrTick = System.currentTimeMillis();
        if (lCurrTick - _lLastKeepAlive > 25000)
        {
            // The timestamp is updated before the write, so a failed send still delays the next
            // attempt by 25 s.
            _lLastKeepAlive = lCurrTick;
            bIsSent = true;
            OutputStream os = _sControl.getOutputStream();
            // The control output stream is the lock for control-socket traffic here: this write
            // and the reply read in readMediaVideo.
            synchronized (os)
            {
                String sCmd = String.format(
                        "{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"KEEPALIVE\",\"SESSION\":\"%1$s\"}\n",
                        _strMediaSession);
                sendMediaCmdString(os, sCmd);
            }
        }
        return bIsSent;
    }

    /**
     * Reads data-socket packets until a video packet arrives, copies its payload into outBuf and
     * returns its length. Negative codes: -1 short header or bad marker, -2 length under 4, -3
     * failed skip, -4 oversized or short payload, -10 thread cancelled.
     */
    int readMediaVideo(InputStream is, byte[] outBuf, int maxLength) throws IOException
    {
        int nLen;
        byte[] sPacket = ResourceUtils.getReadBuf();
        // Each packet starts with a 16-byte header: 8 in byte 0, a big-endian length in bytes 4-7
        // that includes 4 bytes already read within this header (hence the subtraction of 4), and
        // the type in byte 13.
        int len = 16;
        while (true)
        {
            nLen = ResourceUtils.readIntoBuffer(is, sPacket, 0, len);
            if (nLen < len)
            {
                nLen = -1;
                break;
            }

            if (sPacket[0] == 8)
            {
                int iDataLen = ByteUtils.convert4BytesBigEndianToInt(sPacket, 4);
                if (iDataLen < 4)
                {
                    nLen = -2;
                    break;
                }
                iDataLen -= 4;
                byte chType = sPacket[13];
                switch (chType)
                {
                // Types '2' and '3' carry video behind a sub-header that is skipped: 40 bytes for
                // '2', 28 for '3'. For example, type '2' with length 1044 leaves 1040 bytes, then
                // 1000 bytes of frame data.
                case '2':
                case '3':
                    // Sending the keep-alive here keeps the session alive while frames are pulled;
                    // its reply is consumed below, only after the frame was fully read.
                    boolean bRanKeepAlive = sendKeepAlive();

                    int iHeaderDataSize = 28;
                    if (chType == '2')
                        iHeaderDataSize = 40;

                    int iSkip = ResourceUtils.skipBytes(is, iHeaderDataSize);
                    if (iSkip < 0)
                        return -3;
                    iDataLen -= iHeaderDataSize;
                    // A payload over the caller's limit is rejected rather than truncated, which
                    // leaves the stream mid-packet; getBitmap then disconnects because the result
                    // is negative.
                    if (iDataLen < 0 || iDataLen > maxLength || iDataLen > outBuf.length)
                        return -4;
                    nLen = ResourceUtils.readIntoBuffer(is, outBuf, 0, iDataLen);
                    if (nLen < iDataLen)
                        nLen = -4;
                    else
                    {
                        if (bRanKeepAlive)
                        {
                            // consume the keep alive response on the control socket
                            OutputStream os = _sControl.getOutputStream();
                            synchronized (os)
                            {
                                InputStream isControl = _sControl.getInputStream();
                                readMediaResponseString(isControl);
                            }
                        }
                    }
                    return nLen;
                default:
                    // Other packet types are skipped whole, and the loop reads the next header.
                    ResourceUtils.skipBytes(is, iDataLen);
                    break;
                }
            }
            else
            {
                nLen = -1;
                break;
            }
            // Checked only after a skipped packet, so a cancelled thread can leave a run of
            // non-video packets.
            if (WebCamUtils.isThreadCancelled())
            {
                nLen = -10;
                break;
            }
        }
        return nLen;
    }

    /**
     * Connects and logs in when there is no control socket, then reads and decodes one frame; any
     * failure returns null.
     */
    @Override
    public Bitmap getBitmap(int iSizeX, int iSizeY, boolean bForceLatest)
    {
        Bitmap out = null;
        boolean bHandled = false;
        try
        {
            if (_sControl == null)
            {
                int iHostPort = getPortInfo();
                if (iHostPort < 0)
                    return null;
                // Both sockets connect to the same host and media port.
                String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iHostPort);
                _sControl = WebCamUtils.createSocketAndConnect(strUrl, iHostPort, WebCamUtils.CONN_TIMEOUT,
                        WebCamUtils.READ_TIMEOUT);
                InputStream isControl = _sControl.getInputStream();
                OutputStream osControl = _sControl.getOutputStream();
                String sCmd = "{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"CONNECT\",\"PARAMETER\":{\"MODE\":\"1\"},\"SESSION\":\"\"}\n";
                sendMediaCmdString(osControl, sCmd);
                String sResponse = readMediaResponseString(isControl);
                // CONNECT replies with an S0 value and the session id; both are required to
                // continue.
                String strDvrS0Encoded = StringUtils.getValueBetween(sResponse, "S0\":\"", "\"");
                _strMediaSession = StringUtils.getValueBetween(sResponse, "SESSION\":\"", "\"");
                if (strDvrS0Encoded == null || _strMediaSession == null)
                {
                    return null;
                }
                // The VERIFY answer is an HMAC-MD5 that HmacUtils computes with the S0 value as
                // both arguments.
                String strClientS0Authenticator = HmacUtils.generateHmacMd5ForPassword(strDvrS0Encoded,
                        strDvrS0Encoded);
                sCmd = String
                        .format("{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"VERIFY\",\"PARAMETER\":{\"S0\":\"%1$s\"},\"SESSION\":\"%2$s\"}\n",
                                strClientS0Authenticator, _strMediaSession);
                sendMediaCmdString(osControl, sCmd);
                sResponse = readMediaResponseString(isControl);
                if (!StringUtils.contains(sResponse, "SUCCESS"))
                {
                    return null;
                }
                String strSecretKey = EncodingUtils.decodeVar("_EncodedFBoHERIdDgAS");
                // The password goes into LOGIN only as an HMAC-MD5 computed with the decoded
                // constant.
                String strPasswordHashed = HmacUtils.generateHmacMd5ForPassword(strSecretKey, getPassword());
                sCmd = String
                        .format("{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"LOGIN\",\"PARAMETER\":{\"CID\":%1$d,\"MAC\":\"00-4c-f7-c2-81-2e\",\"PASSWD\":\"%2$s\",\"USER\":\"%3$s\"},\"SESSION\":\"%4$s\"}\n",
                                _iCid, strPasswordHashed, getUsername(), _strMediaSession);
                sendMediaCmdString(osControl, sCmd);
                sResponse = readMediaResponseString(isControl);
                if (!StringUtils.contains(sResponse, "SUCCESS"))
                {
                    // A bad-credentials reply is recorded in the last URL response as status 401,
                    // the status an HTTP login failure has.
                    if (StringUtils.contains(sResponse, "NAME OR PW ERROR"))
                    {
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    }
                    return null;
                }

                // success
                sendKeepAlive();

                _sData = WebCamUtils.createSocketAndConnect(strUrl, iHostPort, WebCamUtils.CONN_TIMEOUT,
                        WebCamUtils.READ_TIMEOUT);
                InputStream isData = _sData.getInputStream();
                OutputStream osData = _sData.getOutputStream();
                _strMediaStreamName = Long.toString(System.currentTimeMillis());
                sCmd = String
                        .format("{\"MODULE\":\"CERTIFICATE\",\"OPERATION\":\"CREATESTREAM\",\"PARAMETER\":{\"DEVTYPE\":1,\"STREAMNAME\":\"%1$s\",\"VISION\":\"1.0.0\"},\"SESSION\":\"%2$s\"}\n",
                                _strMediaStreamName, _strMediaSession);
                sendMediaCmdString(osData, sCmd);
                sResponse = readMediaResponseString(isData);
                if (!StringUtils.contains(sResponse, "SUCCESS"))
                {
                    return null;
                }
                Ptr<Integer> pstreamType = new Ptr<Integer>();
                // The channel from getChannelAndStream is made 0-based and turned into a one-bit
                // mask: channel 3 gives 1 << 2 = 4. A positive stream number is sent 0-based;
                // otherwise the stream type is 0.
                int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pstreamType, 1, -1) - 1;
                iCamInstance = 1 << iCamInstance;
                int iStreamType = 0;
                if (pstreamType.get() > 0)
                    iStreamType = pstreamType.get() - 1;
                sCmd = String
                        .format("{\"MODULE\":\"MEDIASTREAMMODEL\",\"OPERATION\":\"REQUESTALIVEVIDEO\",\"PARAMETER\":{\"AUDIOVALID\":0,\"CHANNEL\":%1$d,\"CSRC\":\"123\",\"STREAMNAME\":\"%2$s\",\"STREAMTYPE\":%3$d},\"SESSION\":\"%4$s\"}\n",
                                iCamInstance, _strMediaStreamName, iStreamType, _strMediaSession);
                sendMediaCmdString(osControl, sCmd);
                sResponse = readSpecificMediaResponseString(isControl, "REQUESTALIVEVIDEO");
                // On ANALYZE FAILED the request is sent once more with AUDIOVALID set to 1.
                if (StringUtils.contains(sResponse, "ANALYZE FAILED"))
                {
                    sCmd = sCmd.replaceFirst("AUDIOVALID\":0", "AUDIOVALID\":1");
                    sendMediaCmdString(osControl, sCmd);
                    sResponse = readSpecificMediaResponseString(isControl, "REQUESTALIVEVIDEO");
                    if (!StringUtils.contains(sResponse, "SUCCESS"))
                    {
                        return null;
                    }
                }
                else if (!StringUtils.contains(sResponse, "SUCCESS"))
                {
                    return null;
                }
            }

            // Also reached directly on later calls when the connection was kept open.
            if (_sData != null)
            {
                InputStream is = _sData.getInputStream();

                // Asks for a 153600-byte buffer (320x240x2); a payload larger than the returned
                // array makes readMediaVideo return -4.
                ByteBuffer bb = getVideoByteBuffer(320 * 240 * 2);
                byte[] buf = bb.array();
                int nLen = readMediaVideo(is, buf, buf.length);
                if (nLen >= 0)
                {
                    out = decodeVideoFrame(bb, 0, nLen, iSizeX, iSizeY);
                    if (out != null)
                        bHandled = true;
                }
            }

        }
        catch (OutOfMemoryError oom)
        {
            // Clears cached bitmaps and requests a GC so that later frames may fit in memory.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", oom);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "failed to get frame", ex);
        }
        finally
        {
            // The connection is kept only when a frame decoded and bForceLatest is set; otherwise
            // the next call logs in again.
            if (!bHandled || !bForceLatest)
            {
                disconnect();
            }
        }
        return out;
    }

    /**
     * Closes both sockets and forgets the session, so the next getBitmap reconnects from scratch;
     * the cached media port and _lLastKeepAlive are kept.
     */
    void disconnect()
    {
        CloseUtils.close(_sControl);
        _sControl = null;
        CloseUtils.close(_sData);
        _sData = null;
        _strMediaSession = null;
    }

    @Override
    public void lostFocus()
    {
        disconnect();
        super.lostFocus();
    }

    @Override
    public void logout()
    {
        disconnect();
        super.logout();
    }

    /**
     * Provider exposing one port override named MEDIA, which getPortInfo reads, and CID 101 for
     * LOGIN.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String sCategoryId, String sId)
        {
            super(sCategoryId, sId, CAPABILITIES);
        }

        @Override
        public int getPortOverrideCount()
        {
            return 1;
        }

        @Override
        public String getPortOverrideName(int index)
        {
            return "MEDIA";
        }

        int getCid()
        {
            return 101;
        }
    }

    /**
     * Variant that logs in with CID 0 and reports itself as a DVR except for the Night Owl
     * CAM-IPPT-HDW model.
     */
    public static class CameraProvider0 extends CameraProvider
    {
        public CameraProvider0(String sCategoryId, String sId)
        {
            super(sCategoryId, sId);
        }

        @Override
        int getCid()
        {
            return 0;
        }

        @Override
        public boolean isDvr()
        {
            if (CAMERA_NIGHT_OWL_CAMIPPTHDW.equals(getCameraMakeModel()))
                return false;
            return true;
        }
    }

}
