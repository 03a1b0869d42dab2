/*
 * Reads frames from a Basler IP camera through a session-based CGI interface. The first call logs
 * in by form POST and extracts a session id. It then lists the camera's buffers to pick the first
 * live JPEG one. When the view is hidden, each call fetches a single JPEG. When visible, it keeps
 * one MJPEG connection open and reads one frame per call. getBitmap and lostFocus share the
 * session, buffer index and stream fields. Any failed frame clears the session so the next call
 * logs in again, while the chosen buffer index is kept.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraBaslerIpCamera2 extends CameraInterface.Stub {
    public static final String CAMERA_BASLER_IPCAM2 = "Basler IP Camera (2)";
    /**
     * In both URL templates, %1$s takes the session id and %2$d the buffer index.
     */
    final static String URL_PATH_MJPEG = "/cgi-bin/mjpeg?session_id=%1$s&buffer=%2$d&prio=high&frame=4";

    final static String URL_PATH_IMAGE = "/cgi-bin/jpeg?session_id=%1$s&buffer=%2$d&prio=high&frame=4";

    final static int CAPABILITIES = 1;

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Basler", "Basler BIP-D1300c", CAMERA_BASLER_IPCAM2),
        };
    }

    public CameraBaslerIpCamera2(CameraProviderInterface camdef, String strUrlRoot,
            String strUsername, String strPassword) {
        super(camdef, strUrlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(2, 2);
    }

    /**
     * The session id is null until login succeeds. It is set back to null whenever a frame comes
     * back null, which forces a fresh login on the next call.
     */
    String m_strSession;

    int m_iBuffer = -1; // -1 means autoselect viewable buffer.

    /**
     * This is the open MJPEG connection and its stream, reused across visible calls. lostFocus
     * closes both and sets them to null.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    /**
     * This is the frame delimiter taken from the MJPEG response headers, with END_MARKER passed as
     * the default.
     */
    byte[] endMarker;
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bm = null;

        if (m_strSession == null) {
            String strUrl = m_strUrlRoot + "/cgi-bin/auth_if.cgi?Login";
            String strContent = "Auth.Username=" + EncodingUtils.urlEncode(getUsername())
                    + "&Auth.Password=" + EncodingUtils.urlEncode(getPassword());
            String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null,
                    15000, strContent);
            if (strHtml != null) {
                final String SESSION = "session_id: '";
                // If the marker is missing, the method returns null with the session still unset,
                // so the next call retries the login. If the POST itself returned null, the check
                // below yields a null bitmap.
                int iStart = StringUtils.indexOf(strHtml, SESSION, 0, true);
                if (iStart < 0)
                    return null;
                int iEnd = strHtml.indexOf('\'', iStart);
                // The session is the text from iStart up to the next single quote.
                m_strSession = strHtml.substring(iStart, iEnd);
            }
        }

        if (m_strSession == null) {
            bm = null;
        }
        else {
            if (m_iBuffer < 0) {
                String strUrl = m_strUrlRoot + "/cgi-bin/mjpeg?session_id=";
                strUrl += m_strSession;
                String strContent = "session_id=" + m_strSession + "&rcnt=0&list";
                String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null,
                        15000, strContent);
                if (strHtml != null) {
                    String STR = "buffer_";
                    int i = 0;
                    int iStart = 0;
                    // The loop scans for buffer_0, buffer_1 and so on in order. Each search starts
                    // after the previous entry's closing parenthesis. It stops at the first entry
                    // whose text contains both "image/jpeg" and "LIVE", or when the next index is
                    // absent. For example, if buffer_0 is video and buffer_1 is a live JPEG,
                    // m_iBuffer becomes 1. If no entry qualifies, m_iBuffer stays -1 and the frame
                    // is null.
                    while (true) {
                        iStart = strHtml.indexOf(STR + i, iStart);
                        if (iStart < 0)
                            break;
                        int iEnd = strHtml.indexOf(')', iStart);
                        String strBuf = strHtml.substring(iStart, iEnd);
                        if (strBuf.contains("image/jpeg") && strBuf.contains("LIVE")) {
                            m_iBuffer = i;
                            break;
                        }
                        i++;
                        iStart = iEnd;
                    }
                }
            }

            if (m_iBuffer < 0) {
                bm = null;
            }
            else {
                // A hidden view first closes any open stream, then fetches one still JPEG. No
                // credentials are passed because the session id in the URL authorises the request.
                if (!bIsVisible) {
                    lostFocus();
                    String strUrl = m_strUrlRoot
                            + String.format(URL_PATH_IMAGE, m_strSession, m_iBuffer);
                    int idsRequested = getScaleState().getScaleDown(bIsVisible);
                    bm = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, idsRequested);
                    if (bm == null)
                        m_strSession = null;
                }
                else {
                    // The connection is opened only when none exists, so a visible view pays the
                    // connect cost once and then streams.
                    if (_s == null) {
                        String strUrl = m_strUrlRoot
                                + String.format(URL_PATH_MJPEG, m_strSession, m_iBuffer);
                        try {
                            _s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
                                    getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                            _is = _s.getInputStream();

                            List<Header> x = _s.getResponseHeadersMap();
                            endMarker = CameraUtils.getEndMarkerFromHeaders(x, END_MARKER);
                        }
                        catch (Exception ex) {
                            // A failed connect is only logged. The frame stays null, which clears
                            // the session at the check below.
                            Log.d(TAG, "create mjpeg connection failed", ex);
                        }
                    }
                    if (_s != null) {
                        int idsRequested = getScaleState().getScaleDown(bIsVisible);
                        try {
                            // This reads the next frame from the persistent stream. Any exception
                            // is swallowed and leaves bm null.
                            bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
                                    idsRequested, endMarker, null, 0);
                        }
                        catch (Exception ex) {
                        }

                        // Drop the stream on failure or interruption so the next call reconnects.
                        if (bm == null || Thread.currentThread().isInterrupted())
                            lostFocus();
                    }
                    // In the visible path, a null frame drops the session, so the next call
                    // repeats the login. m_iBuffer is not reset, so buffer discovery is skipped.
                    if (bm == null)
                        m_strSession = null;
                }
            }
        }

        return bm;
    }
    

    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }


    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

    final static String TAG = CameraBaslerIpCamera2.class.getSimpleName();

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
    }

}
