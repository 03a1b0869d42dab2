/*
 * Streams video and audio from a camera over a persistent HTTP socket after a form login.
 * getClientId posts the login form once per camera host and caches the resulting session key in
 * the shared HostInfo. getBitmap uses that key as the cookie for a wv_init, wv_start,
 * wv_set_audio, wv_get_video POST sequence that opens the stream socket. It then reads multipart
 * blocks from the socket, pushing audio/basic payloads to the audio player and decoding
 * application/octet-stream payloads as video frames. The socket is closed whenever no frame
 * arrives, the view is invisible or focus is lost; logout posts formLogout and clears the shared
 * key.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

public class CameraSparklanCas630 extends CameraStubMpeg4 {
    static final int CAPABILITIES = 4097;

    public static final String CAMERA_SPARKLAN_CAS630_MPEG4 = "SparkLan CAS-630";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    /**
     * Open stream socket; null means the next getBitmap call must run the whole wv_* handshake
     * again.
     */
    Socket _sData;
    /**
     * Credentials encoded once by PasswordUtils in the constructor: escaped for the login form,
     * and sent raw together with their byte length in wv_init.
     */
    byte[] _bufAuth = null;

    /***********************************************************************/
    public CameraSparklanCas630(CameraProviderInterface provider, String strUrlRoot,
            String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);

        // A username "user" with no password gives "user", and with password "pw" gives "user:pw".
        String strAuth = StringUtils.toString(getUsername(), "");
        if (!StringUtils.isEmpty(getPassword()))
            strAuth += ":" + getPassword();
        _bufAuth = PasswordUtils.encodeCellvision(strAuth);
    }

    /***********************************************************************/
    String getClientId() {
        // HostInfo is looked up by URL root and class, so every instance pointing at the same
        // camera shares one session key and one lock.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hostInfo) {
            // Login runs only while no key is cached, and the key is then reused until logout
            // clears it.
            if (hostInfo._strSessionKey == null) {
                String strUrl = m_strUrlRoot + "/goform/formLogin";
                // The current time in milliseconds serves as the cookie value, and it becomes the
                // session key only if the login succeeds.
                String strClientId = Long.toString(System.currentTimeMillis());
                String strAuth = PasswordUtils.escapeCellvision(_bufAuth);
                String strPost = String.format("f_CookieValue=%1$s&f_LOGIN=%2$s", strClientId,
                        strAuth);
                try {
                    // Redirects are turned off so the login response page itself can be inspected,
                    // and the finally block restores them even if the POST throws.
                    WebCamUtils.setAllowRedirect(false);
                    String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null,
                            15000, strPost);
                    // Success is recognised by a reference to video_show.asp in the page, while
                    // login_error records a 401 as the last response; any other result leaves the
                    // key null so the next call retries the login.
                    if (strHtml != null && strHtml.contains("video_show.asp"))
                        hostInfo._strSessionKey = strClientId;
                    else if (strHtml != null && strHtml.contains("login_error"))
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1,
                                null);

                } finally {
                    WebCamUtils.setAllowRedirect(true);
                }
            }

            return hostInfo._strSessionKey;
        }
    }

    /***********************************************************************/
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bmp = null;
        String strClientId = getClientId();
        if (strClientId != null) {
            try {
                HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
                synchronized (hostInfo) {
                    // The handshake runs under the host lock once per socket, and a failing step
                    // returns null, after which the finally block disconnects.
                    if (_sData == null) {
                        String strUrl = m_strUrlRoot + "/goform/wv_init";
                        String strPost = String.format("name=%1$d&pwd=%2$s", _bufAuth.length,
                                new String(_bufAuth));
                        String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null,
                                15000, strPost);
                        if (strHtml == null || !strHtml.contains("VALID"))
                            return null;

                        strUrl = m_strUrlRoot + "/goform/wv_start";
                        strPost = String.format("cookie=%1$s", strClientId);
                        strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null,
                                15000, strPost);
                        if (strHtml == null || !strHtml.contains("Cellvision"))
                            return null;

                        // The response to the audio request is not checked.
                        strUrl = m_strUrlRoot + "/goform/wv_set_audio";
                        strPost = String.format("cookie=%1$s&audio_on_off=1", strClientId);
                        WebCamUtils.postWebCamTextManual(strUrl, null, null,
                                15000, strPost);

                        strUrl = m_strUrlRoot + "/goform/wv_get_video";
                        strPost = String.format("cookie=%1$s", strClientId);
                        // Once opened, this socket stays open across calls as long as frames keep
                        // arriving while the view is visible.
                        _sData = WebCamUtils.createSocketManual(strUrl, null, null, null,
                                15000, strPost);
                    }
                }

                if (_sData != null) {
                    // At most 20 blocks are read per call so that interleaved audio blocks cannot
                    // stall frame delivery; if none of them decodes, the call returns null.
                    int iMaxTries = 20;
                    InputStream isData = _sData.getInputStream();
                    Ptr<String> pBlockHeader = new Ptr<String>();
                    for (int iTry = 0; iTry < iMaxTries && !WebCamUtils.isThreadCancelled(); iTry++) {
                        // Each block is capped at 153600 bytes and its content type is written to
                        // pBlockHeader; a null result means the stream ended or failed.
                        ByteArrayOutputStream baBuf = MjpegUtils.getNextBoundaryBlock(isData, null,
                                153600, pBlockHeader);
                        if (baBuf == null)
                            return null;
                        byte[] buf = baBuf.toByteArray();
                        // Both audio and video payloads skip the first 40 bytes of each block, so
                        // a 100-byte block yields a 60-byte payload. _audio is checked again
                        // inside the lock because it can be cleared between the two checks.
                        if (pBlockHeader.get().equals("audio/basic")) {
                            if (_audio != null) {
                                synchronized (_audioLock) {
                                    if (_audio != null)
                                        ((AudioPushBlocks) _audio).addPlaybackBlock(buf, 40,
                                                buf.length - 40);
                                }
                            }

                        } else if (pBlockHeader.get().equals("application/octet-stream")) {
                            // The decoder can return null for a block, in which case the loop
                            // reads the next one.
                            bmp = decodeVideoFrame(buf, 40, buf.length - 40, iScreenWidth,
                                    iScreenHeight);
                            if (bmp != null)
                                break;
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // On running out of memory, cached bitmaps are dropped and a GC is requested so
                // that a later call can succeed.
                LastBitmapCache.clearCache();
                System.gc();
                Log.e(TAG, "OutOfMemoryError", e);

            } catch (Exception e) {
                Log.d(TAG, "failed to get frame", e);

            } finally {
                // The socket survives only when a frame arrived and the view is visible, so the
                // next call either reuses it or re-runs the handshake.
                if (bmp == null || !bIsVisible)
                    disconnect();
            }

            // Background polling of an invisible view is throttled to one frame per roughly 500
            // ms.
            if (bmp != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
                ThreadUtils.sleep(500);
            }
        }

        return bmp;
    }

    /***********************************************************************/
    void disconnect() {
        // Only the stream is closed; the session key in HostInfo stays valid.
        CloseUtils.close(_sData);
        _sData = null;
    }

    /***********************************************************************/
    @Override
    public void lostFocus() {
        disconnect();
        super.lostFocus();
    }

    /***********************************************************************/
    @Override
    public void logout() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hostInfo) {
            // The logout request is sent even on a cancelled thread, and the key is cleared and
            // HostInfo closed whatever the response.
            if (hostInfo._strSessionKey != null) {
                String strUrl = m_strUrlRoot
                        + String.format("/goform/formLogout?f_CookieValue=%1$s",
                                hostInfo._strSessionKey);
                try {
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    WebCamUtils.loadWebCamTextManual(strUrl, null, null,
                            15000);
                } finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }

                hostInfo._strSessionKey = null;
                hostInfo.close();
            }
        }
        super.logout();
    }

    /***********************************************************************/
    @Override
    public AudioStub createAudio() {
        // This player receives the audio/basic payloads that getBitmap pushes.
        AudioPushBlocks audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 2048);
        return audio;
    }
}
