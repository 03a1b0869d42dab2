/*
 * Fetches still images from a networked video recorder, either as single JPEGs over HTTP or as
 * frames decoded from a raw socket stream. A login form post yields a session key and a per-camera
 * state string. Both are cached on the HostInfo shared by this URL root and class, under its lock,
 * so instances for the same host reuse one login. getBitmap keeps a socket in _sData across calls.
 * On first use it sends a text handshake, then a login packet built from a fixed template, then
 * reads "SDVR"-framed packets, gathering type-12 payloads and decoding them once a packet of
 * another type arrives. When streaming yields no bitmap it falls back to the HTTP JPEG path, while
 * disconnect and logout tear down the socket and the shared session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraWebdatatechNvr extends CameraStubMpeg4
{
    public final static String CAMERA_WEBDATATECH_NVR = "WebDataTech NVR";
    
    final static int CAPABILITIES = 17;

    /**
     * Registers a category and model with this class's CAPABILITIES value.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
    /**
     * Streaming socket that is kept open between getBitmap calls while frames keep arriving for a
     * visible view; null means not connected, and disconnect closes and clears it.
     */
    Socket _sData;

    /**
     * Nine-byte frame header written before the login body; it carries the same SDVR magic and
     * length that getPacket checks on incoming frames.
     */
    static final byte[] LOGIN_HEADER = { 'S', 'D', 'V', 'R', 
        0x33, 0x00, 0x00, 0x00, 0x00};
    /**
     * Login body template: getBitmap copies it into a buffer and overwrites the username from
     * offset 4, the session key from offset 25 and the camera index at offset 46 before sending.
     */
    static final byte[] LOGIN_PACKET = 
    {
        (byte)0xA9, 0x5E, 0x54, 0x78, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x01, 0x00, 0x00, 0x30, (byte)0xDC, 0x1A, 0x00, 0x02, 0x00, 0x00,
        0x00, 0x70, (byte)0x9F, (byte)0xC6, 0x00, 0x70, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        (byte)0xC6, 0x00, (byte)0xD1, (byte)0xF8, 0x12, 0x04, (byte)0x98, (byte)0x9A,
        0x03, 0x04,
        0x01, 0x01, 0x01 
    };
    
    /**
     * Header-only SDVR frame written after each successfully decoded frame.
     */
    static final byte[] KEEP_ALIVE =
    { 'S', 'D', 'V', 'R',
        0x00, 0x00, 0x00, 0x00, 0x06
    };
    
    public CameraWebdatatechNvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
        setCodec(0, 0);
    }

    /**
     * Returns the cached session key for this host, logging in first when none is cached. The
     * check and the login run under the HostInfo lock, so concurrent callers for the same host
     * post the form once, and later callers get the stored key without a request.
     */
    String getSession()
    {
        String strSession = null;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hostInfo)
        {
            if (hostInfo._strSessionKey == null)
            {
                String strUrl = m_strUrlRoot + 
                        "/cgi-bin/login.cgi";
                String strPost = String.format(
                "name=%1$s&passwd=%2$s&cb_lang=en", 
                        getUsernameUrlEncoded(), getPasswordUrlEncoded());
                String strHtml = WebCamUtils.postWebCamTextManual(strUrl, 
                        null, null, 
                        WebCamUtils.getFirefoxRequestHeader(), 
                        15000, strPost);
                strSession = StringUtils.getValueBetween(strHtml, 
                        "DmxPassword = \"", "\"");
                // With no key in the page, a "login failed" text records an HTTP 401 as the last
                // URL response; any other page just returns null and caches nothing.
                if (strSession == null)
                {
                    if (StringUtils.contains(strHtml, "login failed"))
                        WebCamUtils.getLastUrlResponse().set(null, 
                                HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
                    return null;
                }
                hostInfo._strSessionKey = strSession;
    
                // The camera state string holds one character per camera, and callers treat '1' at
                // a zero-based index as that camera being available.
                String strCameraState = StringUtils.getValueBetween(strHtml, 
                        "DmxCameraStr = \"", "\"");
                if (strCameraState == null)
                    return null;
                hostInfo._miscString = strCameraState;
            }
            strSession = hostInfo._strSessionKey;
        }
        return strSession;
    }

    Bitmap getBitmapBackground(int width, int height, boolean bIsVisible)
    {
        Bitmap bmBackground = null;
        
        String strSession = getSession();
        if (strSession == null)
            return null;
        // m_strCamInstance is 1-based with 1 as the fallback value; "3" becomes index 2, which
        // both indexes the camera state string and becomes the cam= URL parameter.
        int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        String strCameraState = hostInfo._miscString;
        // Gives up without a request unless the login page marked this camera '1'; with state
        // "1010", camera 2 (index 1) returns null and camera 3 (index 2) proceeds.
        if (strCameraState == null ||
            strCameraState.length() <= iCamInstance ||
            strCameraState.charAt(iCamInstance) != '1')
        {
            return null;
        }
        
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        // The session key is sent as passwd in place of the real password.
        String strUrl = m_strUrlRoot + String.format(
                    "/cgi-bin/mjpg.cgi?name=%1$s&passwd=%2$s&cam=%3$d&method=jpg", 
                getUsernameUrlEncoded(), 
                strSession, iCamInstance);
        bmBackground = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, 
                iScaleDown);
        return bmBackground;
    }
    
    /**
     * Get a packet from the input stream.
     * 
     * @param isData
     *            stream to read from
     * @param buf
     *            buffer receiving the packet data
     * @param iOffset
     *            where in buf to read in packet
     * @param pType
     *            receives the packet type
     * @return the length of packet data added or an error code
     * @throws IOException
     */
    int getPacket(InputStream isData, byte[] buf, int iOffset, 
                    Ptr<Integer> pType) throws IOException
    {
        int iNumDataRead;
        byte[] bufHeader = ResourceUtils.getReadBuf();
        // Each frame starts with 9 header bytes: the 4-byte 'SDVR' magic, a 4-byte little-endian
        // payload length at offset 4 and the type byte at offset 8.
        final int HEADER_LEN = 9;
        int iNumRead = ResourceUtils.readIntoBuffer(isData, bufHeader, 0, HEADER_LEN);
        if (iNumRead < HEADER_LEN ||
            bufHeader[0] != 'S' ||
            bufHeader[1] != 'D' ||
            bufHeader[2] != 'V' ||
            bufHeader[3] != 'R')
        {
            // -1 covers a short header read and wrong magic alike; callers treat every negative
            // result as failure.
            iNumDataRead = -1;
        } 
        else
        {
            int iType = bufHeader[8];
            if (pType != null)
                pType.set(iType);
            int iLength = ByteUtils.convert4BytesLittleEndianToInt(bufHeader, 4);
            // Only a type-12 packet at the start of the buffer gets this skipping, and each
            // skipped 4-byte entry is subtracted from the payload length, including the last one
            // with a non-zero second byte. For example, length 1000 with two entries read leaves
            // 992 bytes to read. Type-12 packets appended at a non-zero offset are read whole.
            if (iType == 12 && iOffset == 0)
            {
                // skip 4-byte entries until byte 1 of one is non-zero
                do
                {
                    if (WebCamUtils.isThreadCancelled())
                        break;
                    iNumRead = ResourceUtils.readIntoBuffer(isData, bufHeader, 0, 4);
                    if (iNumRead < 4)
                        return -2;
                    iLength -= iNumRead;
                } while (bufHeader[1] == 0);
            }
            
            // -9 means the payload would overflow buf from iOffset; the payload is then left
            // unread in the stream.
            if (iOffset+iLength > buf.length)
                iNumDataRead = -9;
            else
                iNumDataRead = ResourceUtils.readIntoBuffer(isData, buf, iOffset, iLength);
        }
        
        return iNumDataRead;
        
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bIsVisible)
    {
        Bitmap bmBackground = null;
        // Hidden views, or those with option bit 32 set, use only the HTTP JPEG path and never
        // touch the socket.
        if (!bIsVisible || isOptionSet(32L))
            bmBackground = getBitmapBackground(width, height, bIsVisible);
        else
        {
            try
            {
                // Ensure connection
                if (_sData == null)
                {
                    String strSession = getSession();
                    if (strSession == null)
                        return null;
                    int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
                    HostInfo hostInfo = HostInfo.getHostInfo(
                            m_strUrlRoot, getClass());
                    String strCameraState = hostInfo._miscString;
                    if (strCameraState == null ||
                        strCameraState.length() <= iCamInstance ||
                        strCameraState.charAt(iCamInstance) != '1')
                    {
                        return null;
                    }

                    // make socket connection
                    _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, 
                            -1,
                            WebCamUtils.CONN_TIMEOUT, 
                            WebCamUtils.READ_TIMEOUT);

                    // send out initial handshake
                    InputStream isData = _sData.getInputStream();
                    OutputStream osData = _sData.getOutputStream();
                    String strInitialHandshake = 
                        "GET /stunnel?/dev/shm/IPC/monitor_rt\r\n";
                    osData.write(strInitialHandshake.getBytes());
                    byte[] buf = ResourceUtils.getReadBuf();
                    // All 15 bytes of the reply must arrive, and the reply must
                    // start with "ST"; otherwise the call gives up.
                    int iRes = ResourceUtils.readIntoBuffer(isData, buf, 0, 15);
                    if (iRes < 15 ||
                        buf[0] != 'S' ||
                        buf[1] != 'T')
                    {
                        return null;
                    }
                    // send login info
                    System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
                    byte[] bytes = getUsername().getBytes();
                    System.arraycopy(bytes, 0, buf, 4, bytes.length);
                    bytes = strSession.getBytes();
                    System.arraycopy(bytes, 0, buf, 25, bytes.length);
                    buf[46] = (byte)iCamInstance;
                    // Header first, then exactly LOGIN_PACKET.length body bytes.
                    osData.write(LOGIN_HEADER);
                    osData.write(buf, 0, LOGIN_PACKET.length);
    
                    // Get login response
                    Ptr<Integer> pType = new Ptr<Integer>();
                    int iNumRead = getPacket(isData, buf, 0, pType);
                    // Only a reply of type 2 counts as a successful login. Any other result
                    // returns null, and the finally block then closes the socket because no bitmap
                    // was produced.
                    if (iNumRead < 0 || pType.get() != 2)
                        return null;
                        
                }
                if (_sData != null)
                {
                    InputStream isData = _sData.getInputStream();
                    
                    // 15*1024*10 = 153600 bytes. Payloads are read straight into the backing array
                    // of the codec input buffer, so decodeVideoFrame sees them without a copy.
                    int iCodecBufSize = 15*1024*10;
                    ByteBuffer codecInByteBuffer = getVideoByteBuffer(iCodecBufSize);
                    byte[] databuf = codecInByteBuffer.array();

                    int iDataLen = 0;
                    Ptr<Integer> pType = new Ptr<Integer>();
                    int iFrameNum = 0;
                    final int MAX_FRAMENUM = 50;
                    // Reads at most 50 packets per call. Type-12 payloads are appended at
                    // iDataLen, and the next packet of another type triggers a decode of bytes
                    // 0..iDataLen before the buffer restarts at 0. For example, packets of type
                    // 12, 12, 5 with 4000 and 3000 payload bytes decode 7000 bytes when the third
                    // arrives.
                    while (iFrameNum < MAX_FRAMENUM && !WebCamUtils.isThreadCancelled())
                    {
                        iFrameNum++;
                        int iThisLen = getPacket(isData, databuf, iDataLen,
                                pType);
                        if (iThisLen < 0)
                            return null;
                            
                        int iType = pType.get();
                        if (iType == 12)
                        {
                        	iDataLen += iThisLen;
                        	continue;
                        }
                        
                        if (iDataLen > 0)
                        {
                            // A null decode drops the gathered bytes and reading goes on. A
                            // decoded bitmap is kept and answered with KEEP_ALIVE on the same
                            // socket.
                            do
                            {
                                Bitmap bm = decodeVideoFrame(
                                        codecInByteBuffer, 0, iDataLen, width, height);
                                if (bm == null)
                                    break;
                                bmBackground = bm;
                                OutputStream osData = _sData.getOutputStream();
                                osData.write(KEEP_ALIVE);
                                break;
                            } while(false);
                            
                        }
                        iDataLen = 0;

                        // Stops at the first decoded bitmap, so each call returns at most one
                        // frame.
                        if (bmBackground != null)
                            break;
                    }

                }
            }
            catch (OutOfMemoryError e)
            {
                // Frees the cached bitmaps and requests garbage collection; this call's frame is
                // lost, and the finally block closes the socket.
                LastBitmapCache.clearCache();
                System.gc();
                Log.e(TAG, "OutOfMemoryError", e);
            }
            catch (Exception e)
            {
                Log.d(TAG, "failed to get frame", e);
            }
            finally
            {
                // The socket stays open only when a visible view got a frame, letting the next
                // call skip the handshake and login; every other outcome, including early returns
                // and exceptions, closes it.
                if (bmBackground == null || !bIsVisible)
                    disconnect();
            }
            // Falls back to the HTTP snapshot unless the thread was cancelled, so a stream failure
            // still yields an image when the host serves JPEGs.
            if (bmBackground == null && !WebCamUtils.isThreadCancelled())
                bmBackground = getBitmapBackground(width, height, bIsVisible);
            
        }
        return bmBackground;
    }
    
    /**
     * Safe to call when already disconnected; _sData is cleared so the next getBitmap call logs in
     * again.
     */
    void disconnect()
    {
        CloseUtils.close(_sData);
        _sData = null;
    }
    
    @Override
    public void lostFocus()
    {
        // The stream is closed before the base class handles the focus loss.
        disconnect();
        super.lostFocus();
    }

    @Override
    public void logout()
    {
        // The logout post runs under the same HostInfo lock as getSession, so it cannot interleave
        // with a login for this host.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hostInfo)
        {
            if (hostInfo._strSessionKey != null)
            {
                // log out from the cam
                String strUrl = m_strUrlRoot + "/cgi-bin/logout.cgi";
                // send the _ chars of the session key as %5f
                String strSession = hostInfo._strSessionKey.replaceAll("_", "%5f"); 
                // Only underscores are encoded; a key "ab_c" is sent as "ab%5fc", with other
                // characters passed as they are.
                String strPost = String.format(
                        "name=%1$s&passwd=%2$s", 
                            getUsernameUrlEncoded(), strSession);
                try {
                    // Thread cancellation is ignored only for the duration of this post and is
                    // reset in the finally block, together with hostInfo.close(), even if the post
                    // throws.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    WebCamUtils.postWebCamTextManual(strUrl, null, null, 
                            WebCamUtils.getFirefoxRequestHeader(), 
                            15000, strPost);
                }
                finally
                {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                    hostInfo.close();
                }
            }
        }
        super.logout();
    }

}
