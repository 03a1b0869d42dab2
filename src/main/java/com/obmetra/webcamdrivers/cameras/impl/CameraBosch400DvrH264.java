/*
 * Pulls H.264 frames from a DVR. getH264Url logs in with base64-encoded credentials at most once
 * every 30 seconds per host and records the time in the shared HostInfo. It then registers a
 * stream to obtain a stream id and builds a start URL that picks the camera by bit mask. getBitmap
 * holds the same HostInfo lock while it opens that URL once and keeps the socket. It assembles
 * each packet from chunks through getDataPacket and decodes it with the base-class codec. Any
 * failure closes the socket, and so do logout and discard.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraBosch400DvrH264 extends CameraStubMpeg4 {
    public static final String CAMERA_EVERFOCUS_EPHD08 = "Everfocus EPHD08";
    public static final String CAMERA_BOSCH_400_600_H264 = "Bosch DVR H.264 440/480/600";

    static final int CAPABILITIES = 17;

    /**
     * Size of the video buffer requested from the base class: 153600 bytes.
     */
    static final int PACKET_SIZE = 100 * 1536;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        // Lets two further DVR models be matched to the 400/600 driver.
        CameraProviderInterface.CompatibleMakeModel[] cmms = { new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch DVR 650", CAMERA_BOSCH_400_600_H264),
                                       new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch DVR 670", CAMERA_BOSCH_400_600_H264) };
        return cmms;
    }

    WebCamUtils.CreateSocketResponse s = null;

    public CameraBosch400DvrH264(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    String getH264Url() {
        String strUrl;

        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
        // Locks the HostInfo for this root and class so that concurrent callers do not log in at
        // the same time. getBitmap already holds this lock when it calls here, and Java locks are
        // reentrant.
        synchronized (hi) {
            //log in again if the last login is older than 30 seconds
            if (System.currentTimeMillis() - hi._miscTime > 30000) {
                String sUserName = StringUtils.toString(getUsername());
                String sPassword = StringUtils.toString(getPassword());

                String sBase64Username = EncodingUtils.base64Encode(sUserName.getBytes());
                String sBase64Password = EncodingUtils.base64Encode(sPassword.getBytes());

                strUrl = m_strUrlRoot + String.format("/User.cgi?cmd=get_login&username=%1$s&password=%2$s", Uri.encode(sBase64Username), Uri.encode(sBase64Password));
                String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
                // On failure a 401 status is recorded as the last URL response. The login time is
                // not updated, so the next call tries to log in again.
                boolean bFail = !StringUtils.contains(strHtml, "<USER_LOGIN><result>1<");
                if (bFail) {
                    WebCamUtils.getLastUrlResponse().set(null, 401, null);
                    return null;
                }

                hi._miscTime = System.currentTimeMillis();
            }
        }

        // The login id is the current time in milliseconds modulo 99999999999999, which leaves the
        // value unchanged while the clock is below that bound.
        String strLoginId = Long.toString(System.currentTimeMillis() % 99999999999999l);

        strUrl = m_strUrlRoot + String.format("/Live.cgi?cmd=register_stream&video_type=1&login_id=%1$s", strLoginId);
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        if (strHtml == null)
            return null;

        strHtml = strHtml.trim();

        // The whole trimmed reply is used as the stream id without further checks.
        String strStreamId = strHtml;

        //the camera is selected by bit mask
        int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
        // A channel of "3" gives index 2 and mask 1 << 2 = 4. When the default of 1 applies, the
        // mask is 1.
        iCamInstance = 1 << iCamInstance;

        //Post Live.cgi Command to Start Stream
        strUrl = m_strUrlRoot + String.format("/Live.cgi?stream_id=%1$s&camera=%2$d&cmd=stream_ctrl&action=start&video_type=1", strStreamId, iCamInstance);

        // The start URL is not requested here; getBitmap opens it as the streaming connection.
        return strUrl;
    }

    /**
     * An outer 10-byte header must begin 0x80 00 00 00. Its bytes 8-9 give, big-endian, the length
     * of an extension read into buf after it. Byte 11 is the type, and bytes 32-33 give the
     * big-endian payload length. The payload then arrives in chunks, each with its own 10-byte
     * header, and is copied into bufSrc starting at offset i. The result is the payload length, or
     * -2 for a bad or oversized header, -9 for overflow of bufSrc, -3 or -4 for a short chunk
     * read, and -5 for a length mismatch.
     */
    int getDataPacket(InputStream is, byte[] bufSrc, int i, Ptr<Integer> pType) throws IOException {
        int iLength;

        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 10);
        if (iRead < 10 || buf[0] != (byte) 0x80 || buf[1] != 0 || buf[2] != 0 || buf[3] != 0) {
            iLength = -2;
        }
        else {
            int i2 = ByteUtils.convert2BytesBigEndianToInt(buf, 8);
            if (i2 < 0 || 10 + i2 > buf.length) {
                iLength = -2;
                return iLength; //!!!! return here
            }
            iRead = ResourceUtils.readIntoBuffer(is, buf, 10, i2);

            // Bytes 32-33 of 0x01 0x20 give a payload length of 288.
            iLength = buf[33] & 0xff | (buf[32] & 0xff) << 8;
            int iType = buf[11];
            pType.set(iType);

            // getBitmap always passes 0 for i, so this checks the whole payload against the buffer
            // size.
            if (i + iLength > bufSrc.length) {
                iLength = -9;
                return iLength; //!!!! return here
            }

            int j = 0;
            while (j < iLength) {
                iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 10);
                if (iRead < 10) {
                    iLength = -3;
                    return iLength; //!!! return here
                }

                i2 = buf[9] & 0xff | (buf[8] & 0xff) << 8;
                // A chunk whose first byte is neither 0 nor 64 is not copied; its body is skipped
                // before the next header is read.
                if (buf[0] != 0 && buf[0] != 64) {
                    ResourceUtils.skipBytes(is, i2);
                    continue;
                }

                // Checks each chunk against the space left in bufSrc before copying it.
                if (i + j + i2 > bufSrc.length) {
                    iLength = -9;
                    return iLength; //!!! return here
                }
                iRead = ResourceUtils.readIntoBuffer(is, bufSrc, i + j, i2);
                if (iRead < i2) {
                    iLength = -4;
                    return iLength; //!!! return here
                }

                j += i2;
            }

            // Skipped chunks do not count toward j. Chunks of 200 and 100 bytes against an
            // expected 288 overshoot and give -5.
            if (j != iLength) {
                iLength = -5;
            }
        }

        return iLength;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bmp = null;
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

        synchronized (hi) {
            try {
                if (s == null) {
                    // The codec is set up only once, before the first connection.
                    if (!isCodecInited()) {
                        setCodec(0, 0);
                    }

                    String strUrl = getH264Url();
                    // A failed login or stream registration returns null; the finally block still
                    // runs and closes any socket.
                    if (strUrl == null)
                        return null;

                    s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                }

                if (s != null) {
                    InputStream isData = s.getInputStream();

                    ByteBuffer bbSrc = getVideoByteBuffer(PACKET_SIZE);
                    byte[] bufSrc = bbSrc.array();

                    Ptr<Integer> pType = new Ptr<Integer>();
                    int i = 0, iIter = 20;
                    // At most twenty packets are read per call, and cancelling the thread stops
                    // the loop early.
                    while (i++ < iIter && !WebCamUtils.isThreadCancelled()) {
                        int iLength = getDataPacket(isData, bufSrc, 0, pType);
                        if (iLength < 0) {
                            bmp = null;
                            break; //!!! break here
                        }

                        // Only the first iLength - 32 bytes of the assembled payload are passed to
                        // the decoder.
                        bmp = decodeVideoFrame(bbSrc, 0, iLength - 32, iScreenWidth, iScreenHeight);

                        if (bmp != null)
                            break;
                    }
                }
            }
            catch (OutOfMemoryError e) {
                LastBitmapCache.clearCache();
                System.gc();
                bmp = null;
                Log.e(TAG, "OutOfMemoryError", e);
            }
            catch (Exception e) {
                Log.d(TAG, "failed to get frame", e);
                bmp = null;
            }
            finally {
                // Unlike closing on every hidden frame, the socket stays open after a good frame;
                // it is closed only when no bitmap was produced.
                if (bmp == null)
                    disconnect();
            }
        }

        // Hidden views that got a frame wait 500 ms after the lock is released, which slows their
        // polling without blocking other users of this host.
        if (bmp != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
            ThreadUtils.sleep(500);

        return bmp;
    }

    void disconnect() {
        WebCamUtils.close(s);
        s = null;
    }

    @Override
    public void logout() {
        // Closes the stream socket before the base-class logout runs.
        disconnect();
        super.logout();
    }

    @Override
    public void discard() {
        disconnect();
        super.discard();
    }
}
