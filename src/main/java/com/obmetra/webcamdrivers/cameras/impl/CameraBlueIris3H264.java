/*
 * Reads an H.264 stream from a video server over a raw socket that stays open between calls.
 * Before connecting, getBitmap needs a session id and a camera name from the base class; a missing
 * name triggers logout. On connect it checks a 0x2e-byte greeting for fixed marker bytes and
 * writes START_DATA once. Each call then reads up to ten framed packets through getDataPacket,
 * skips audio, and hands video payloads to a decoder kept across calls. The socket, buffer and
 * decoder are fields shared by getBitmap, disconnect, lostFocus and discard.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class CameraBlueIris3H264 extends CameraBlueIris3 {
    public static final String CAMERA_BLUEIRIS_3_H264 = "Blue Iris v3 H.264";

    static final String URL_PATH_VIDEO = "/video/cam%1$s/2.0?audio=0&stream=0";
    static final byte[] START_DATA = { 't', 0, 'i', 0 };
    
    public static class CameraProvider extends CameraBlueIris3.CameraProvider {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel);
        }
    }

    String m_strCamName;

    public CameraBlueIris3H264(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    WebCamUtils.CreateSocketResponse _s;
    ByteBuffer _bufSrc;
    Mpeg4Utils.VideoDecoderWrapper _decoder;

    /**
     * Reads an 8-byte header: byte 0 equal to 1 flags audio, byte 1 equal to 1 flags video, and
     * bytes 4-7 hold the little-endian payload length. The payload is read into the start of
     * bufSrc and its length returned. A header with bytes 4-7 = 00 10 00 00 gives 4096. The result
     * is -1 for a short header, -9 for a negative length or one larger than bufSrc, and -10 for a
     * short body.
     */
    int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Boolean> pIsAudio, Ptr<Boolean> pIsVideo) throws IOException {
        int iLength;

        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
        if (iRead < 8)
            iLength = -1;
        else {
            pIsAudio.set(buf[0] == 0x01);
            pIsVideo.set(buf[1] == 0x01);

            iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
            if (iLength < 0 || iLength > bufSrc.length)
                iLength = -9;
            else {
                iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
                if (iRead < iLength)
                    iLength = -10;
            }
        }

        return iLength;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bmp = null;

        // Without a session the method returns before opening any connection.
        if (getSessionId() == null)
            return null;

        String strCamName = getCamName();
        // A missing camera name ends the session, so the next call starts again with no session.
        if (strCamName == null) {
            logout();
            return null;
        }

        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

        try {
            int iLength;

            boolean bInitialInfo;
            // A new connection is marked so that packets before the first video packet are
            // skipped.
            if (_s == null)
                bInitialInfo = true;
            else
                bInitialInfo = false;

            if (_s == null) {
                String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, getCamInstance());
                _s = WebCamUtils.createSocketResponse(strUrl, null, null, hi._headers, WebCamUtils.READ_TIMEOUT, null, true);
                InputStream is = _s.getInputStream();
                OutputStream os = _s.getOutputStream();

                byte[] buf = ResourceUtils.getReadBuf();
                int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 0x2e);

                // A short or unexpected greeting returns null; the finally block then closes the
                // socket, so the next call reconnects.
                if (iRead < 0x2e || buf[0] != 'b' || buf[1] != 'l' || buf[0x16] != 'H' || buf[0x17] != '2') {
                    return null;
                }

                // The start bytes are written only right after the greeting, once per connection.
                os.write(START_DATA);
            }

            if (_s != null) {
                InputStream is = _s.getInputStream();

                if (_bufSrc == null) {
                    // The 100 KB buffer and the decoder are created once and reused for every
                    // later connection. Payloads larger than this buffer make getDataPacket return
                    // -9.
                    _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
                    _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
                }

                byte[] bufSrc = _bufSrc.array();

                int i = 0, iIter = 10; //otherwise we'll try forever in case of mpeg4 error
                Ptr<Boolean> pIsAudio = new Ptr<Boolean>();
                Ptr<Boolean> pIsVideo = new Ptr<Boolean>();

                // At most ten packets are read per call, and audio or skipped packets count toward
                // that limit; an interrupt stops the loop early.
                while (i++ < iIter && !Thread.currentThread().isInterrupted()) {
                    iLength = getDataPacket(is, bufSrc, pIsAudio, pIsVideo);

                    // Any negative result leaves bmp null, so the finally block drops the
                    // connection.
                    if (iLength < 0) {
                        bmp = null;
                        break; //!!! break here
                    }

                    // on a new connection, skip packets until video arrives
                    if (bInitialInfo && !pIsVideo.get()) {
                        continue;
                    }

                    // Audio payloads are read off the stream but never decoded.
                    if (pIsAudio.get())
                        continue;

                    // The decoder may need several packets before it yields a bitmap; until then
                    // the loop keeps reading.
                    bmp = _decoder.decodeVideoFrame(_bufSrc, 0, iLength, iScreenWidth, iScreenHeight);
                    if (bmp != null)
                        break;
                }
            }
            else
                bmp = null;
        }
        catch (OutOfMemoryError e) {
            // Out of memory clears the bitmap cache and requests garbage collection before giving
            // up on this frame.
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
            // The socket is also closed when the view is hidden. The next call therefore
            // reconnects, repeats the greeting check and skips again until video arrives.
            if (bmp == null || !bIsVisible)
                disconnect();
        }

        return bmp;
    }

    void disconnect() {
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public void lostFocus() {
        disconnect();
        super.lostFocus();
    }

    @Override
    public void discard() {
        // The decoder is null if no connection was ever set up, hence the check.
        if (_decoder != null)
            _decoder.discard();
        super.discard();
    }
}
