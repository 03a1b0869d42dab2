/*
 * Drives a camera behind an HGC Cloud NVR web interface: it streams over RTSP, falls back to JPEG
 * snapshots, and sends PTZ commands over HTTP. doLogin gets a session cookie, posts the
 * credentials and reads the RTSP port from the live page. It stores the cookie headers, the login
 * time and the port in the HostInfo kept per URL root and class. getBitmap logs in first, then
 * either lets the RTSP base class decode a frame or fetches a snapshot, and logs out on failure so
 * the next call logs in again. The PTZ methods reuse the stored cookie headers and do not log in
 * themselves.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraHgcCloudNvr extends CameraStubRtsp {
    public static final String CAMERA_HGC_CLOUD_NVR = "HGC Cloud NVR";

    /**
     * Web pages, snapshot scripts and PTZ scripts all sit under this path; the RTSP path is built
     * without it.
     */
    String _strPathPrefix = "/" + "NVR_HGC";

    /**
     * When true, getBitmap skips RTSP and uses snapshots; it is set from option bit 32 and is also
     * switched on by getBitmap when RTSP never connected.
     */
    boolean _bForceJpeg;

    /**
     * Formatted with the camera instance on the HTTP root, then handed to convertHttpUrlToRtsp in
     * getRtspUrl.
     */
    static final String URL_PATH_RTSP = "/channel/%1$s?tcp";
    /**
     * This returns a page, not an image; getBitmap scrapes the image path out of it.
     */
    static final String URL_PATH_IMAGE = "/cctv/snapshot.php?channel=%1$s";

    static final int CAPABILITIES = 0x111F;

    static public class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {

            super(strCategory, strModel, CAPABILITIES);

        }

        /**
         * One override is offered, named RTSP; doLogin looks it up by that name to replace the
         * port read from the live page.
         */
        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int iIndex) {
            return "RTSP";
        }
    }

    @Override
    public void setBitOptions(long nOptions) {
        // The flag is recomputed on every call, which also clears a fallback that getBitmap
        // switched on.
        super.setBitOptions(nOptions);

        _bForceJpeg = isOptionSet(32L);
    }

    public CameraHgcCloudNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {

        super(provider, strUrlRoot, strUsername, strPassword);

    }

    void resetPaths() {
        // Clears the HostInfo for this URL root, where doLogin keeps the session headers and the
        // media port.
        HostInfo.clear(m_strUrlRoot);
    }

    void resetPathsIfNeeded() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hostInfo) {
            // Runs only when a login exists; a login made at time T is reused until T+300000 ms
            // and is dropped on the first check after that.
            if (hostInfo._headers != null && System.currentTimeMillis() - hostInfo._miscTime > 5 * 60 * 1000) { // every 5 minutes
                                                                                                                // force a new login
                resetPaths();
            }
        }
    }

    protected boolean doLogin() {

        resetPathsIfNeeded();

        boolean bResult = true;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // Fast path without locking once both the cookie and the media port are known.
        if (hostInfo._headers != null && hostInfo._iMediaPort > 0) {
            bResult = true;
        } else {
            synchronized (hostInfo) {
                // Checked again under the lock because another thread may have finished the login
                // while this one waited.
                if (hostInfo._headers != null) {
                    bResult = true;
                } else {
                    try {
                        // Redirects are off so the cookie comes from main.php's own response; the
                        // finally block turns them back on at every exit, including the early
                        // returns.
                        WebCamUtils.setAllowRedirect(false);
                        String strCookie = WebCamUtils.getCookieManual(m_strUrlRoot + _strPathPrefix + "/" + "main.php", null, null, null);
                        if (strCookie == null) {
                            return false;
                        }

                        ArrayList<Header> headers = new ArrayList<Header>();
                        headers.add(new Header("Cookie", strCookie));

                        String strLoginUrl = m_strUrlRoot + _strPathPrefix + "/" + "login.php";

                        // URI-encoding keeps characters such as & or = in the credentials from
                        // breaking the form body.
                        String strPostData = String.format("saction=login&loginname=%1$s&password=%2$s", Uri.encode(getUsername()), Uri.encode(getPassword()));
                        String strResponse = WebCamUtils.postWebCamTextManual(strLoginUrl, null, null, headers, 15000, strPostData, null);
                        // Only a reply that sets top.location counts as success; a failing reply
                        // that still mentions login is recorded as HTTP 401 so it reads as a
                        // credentials error.
                        if (!StringUtils.contains(strResponse, "top.location=")) {
                            if (StringUtils.contains(strResponse, "login")) {
                                WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                            }
                            return false;
                        }

                        // The headers are stored before the port is known so that the live page
                        // below is loaded with the session cookie.
                        hostInfo._headers = headers;
                        hostInfo._miscTime = System.currentTimeMillis();

                        String strLiveUrl = m_strUrlRoot + _strPathPrefix + "/cctv/live.php";
                        strResponse = WebCamUtils.loadWebCamTextManual(strLiveUrl, null, null, hostInfo._headers, 15000, null);

                        // Scrapes the port from a script argument; for example, the text
                        // "rtsp-http-port", 554) gives 554, and -1 is the fallback.
                        String strPort = StringUtils.getValueBetween(strResponse, "\"rtsp-http-port\", ", ")");
                        int iPort = StringUtils.toint(strPort, -1);

                        // The user's RTSP override is parsed with the scraped port as its
                        // fallback, so an override of 8554 wins over 554.
                        iPort = StringUtils.toint(getPortOverrides().get("RTSP"), iPort);
                        if (iPort < 0) {
                            // Clearing the headers makes later calls log in again instead of
                            // passing the locked check with no port.
                            hostInfo._headers = null;
                            return false;
                        }
                        hostInfo._iMediaPort = iPort;
                    } finally {
                        WebCamUtils.setAllowRedirect(true);
                    }
                }
            }
        }

        return bResult;
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

        String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        // Uses the port stored by doLogin, which getBitmap runs before asking the base class for a
        // frame.
        strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strRtspUrl, hostInfo._iMediaPort);

        return convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

        if (!doLogin()) {
            return null;
        }

        Bitmap bitmap = null;

        // RTSP is tried only for a visible view; hidden views and forced-JPEG mode go to
        // snapshots.
        if (bIsVisible && !_bForceJpeg) {
            // Read before the attempt, so the check below reflects the state from before this
            // frame.
            boolean bConnected1 = wasConnected();
            bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible); // try rtsp first

            if (bitmap == null && !Thread.currentThread().isInterrupted()) {

                // When RTSP never connected, the camera switches to snapshots until setBitOptions
                // runs again; the recursive call takes the snapshot branch because _bForceJpeg is
                // now true.
                if (!bConnected1) {
                    _bForceJpeg = true;
                    bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                    return bitmap;
                }
            }
        } else {
            String strUrl = m_strUrlRoot + _strPathPrefix + String.format(URL_PATH_IMAGE, getCamInstance());
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            // The snapshot page names the image file inside jsGetFile("..."); if that marker is
            // missing, the method returns null without logging out.
            String strJpegPath = StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000, null), "jsGetFile(\"", "\"");
            if (strJpegPath == null) {
                return null;
            }

            int iScale = getScaleState().getScaleDown(bIsVisible);
            strUrl = m_strUrlRoot + _strPathPrefix + "/cctv/replyimage.php?path=" + strJpegPath;
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScale, null, hostInfo._headers);
        }

        // A failed frame, unless the thread was interrupted, drops the shared session so the next
        // getBitmap logs in again.
        if (bitmap == null && !Thread.currentThread().isInterrupted()) {
            logout();
        }

        return bitmap;
    }

    @Override
    public void logout() {
        resetPaths();
        super.logout();
    }

    @Override
    public boolean gotoHomePosition() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        String strUrl = m_strUrlRoot + _strPathPrefix + String.format("/cctv/camcontrol.php?cmd=preset_home&cam_ip=%1$s", getCamInstance());
        // Any response text counts as success; the body of the reply is not checked.
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000);
        return strResponse != null;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        String strUrl = m_strUrlRoot + _strPathPrefix + String.format("/cctv/camcontrol.php?cmd=preset_go&preset_pos=%1$d" + "&cam_ip=%2$s", iPreset, getCamInstance());
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000);
        return strResponse != null;
    }

    @Override
    public boolean panKeyDown(PanDirection dir) {
        boolean bResult = false;

        String strFormat = null;

        // Only these four directions have commands; any other direction leaves strFormat null and
        // returns false without a request.
        switch (dir) {
        case Left:
            strFormat = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=left&cam_ip=%1$s";
            break;
        case Right:
            strFormat = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=right&cam_ip=%1$s";
            break;
        case Up:
            strFormat = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=up&cam_ip=%1$s";
            break;
        case Down:
            strFormat = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=down&cam_ip=%1$s";
            break;
        }

        if (strFormat != null) {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            strFormat = String.format(strFormat, getCamInstance());
            String strResponse = WebCamUtils.loadWebCamTextManual(strFormat, getUsername(), getPassword(), hostInfo._headers, 15000);
            if (strResponse != null) {
                bResult = true;
            } else {
                bResult = false;
            }
        }

        return bResult;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bResult = false;

        String strFormat = null;

        // IN maps to zoom_t and OUT to zoom_w; any other value returns false without a request.
        switch (dir) {
        case IN:
            strFormat = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=zoom_t&cam_ip=%1$s";
            break;
        case OUT:
            strFormat = m_strUrlRoot + _strPathPrefix + "/cctv/camcontrol.php?cmd=zoom_w&cam_ip=%1$s";
            break;
        }

        if (strFormat != null) {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            strFormat = String.format(strFormat, getCamInstance());
            String strResponse = WebCamUtils.loadWebCamTextManual(strFormat, getUsername(), getPassword(), hostInfo._headers, 15000);
            if (strResponse != null) {
                bResult = true;
            } else {
                bResult = false;
            }
        }

        return bResult;
    }

}
