/*
 * Drives a pan-tilt network camera over HTTP CGI requests: it builds snapshot and MJPEG stream
 * URLs and sends ptz_control.cgi commands for panning, presets, the relay and patrol modes. Every
 * request URL joins a root resolved through an HTTP 302 redirect, a path, and the shared user/pwd
 * query postfix set in the constructor. A control call counts as successful when its text response
 * contains {"error":0}. Extra-button handling remembers the last motion it started, so a later
 * STOP can send the matching stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraISmartZonC8001DN2 extends CameraStubMjpeg
{
    public static final String CAMERA_C8001DN2 = "C8001DN2";

    static final String TAG = CameraISmartZonC8001DN2.class.getSimpleName();

    static final String URL_PATH_IMAGE = "/snapshot.cgi?";
    static final String URL_PATH_MJPEG = "/videostream.cgi?stream=0&";
    static final int CAPABILITIES = 525;

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        // One entry ties the make and model display names to the CAMERA_C8001DN2 identifier.
        return new CameraProviderInterface.CompatibleMakeModel[] {
              new CameraProviderInterface.CompatibleMakeModel("iSmartZon", "iSmartZon C8001DN2", CAMERA_C8001DN2)
        };
    }
    static final EXTRA_LABEL g_extraLabels[] = new EXTRA_LABEL[] {
        EXTRA_LABEL.PATROL_OPTIONS
    };
    static final EXTRA_LABEL g_extraLabelsPatrol[] = new EXTRA_LABEL[] {
        EXTRA_LABEL.PAN_HORZ,
        EXTRA_LABEL.PAN_VERT,
        EXTRA_LABEL.PATROL,
        EXTRA_LABEL.STOP
    };

    public CameraISmartZonC8001DN2(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        // Built once here from the encoded credentials and appended to every URL in the class; for
        // example, user "a" and password "b" give user=a&pwd=b.
        strPostfix = String.format("user=%1$s&pwd=%2$s", 
                getUsernameUrlEncoded(),
                getPasswordUrlEncoded());
    }

    /**
     * Because these return null, the loader calls below receive null credentials, so
     * authentication rests only on the user and pwd query parameters.
     */
    @Override
    public String getUsername() { return null; }
    @Override
    public String getPassword() { return null; }

    @Override
    protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        setupRealUrlRootIfNeeded();
        // Returns null when the redirect root could not be resolved, so no snapshot URL is offered
        // in that case.
        return _strRealUrlRoot == null ? null : _strRealUrlRoot + URL_PATH_IMAGE+strPostfix;
    }
    @Override
    protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        setupRealUrlRootIfNeeded();
        return _strRealUrlRoot == null ? null : _strRealUrlRoot+URL_PATH_MJPEG+strPostfix;
    }

    /**
     * Cached root after following the redirect; it stays null until a resolution succeeds.
     */
    String _strRealUrlRoot;
    // resolves the url root the camera redirects to, once
    void setupRealUrlRootIfNeeded()
    {
        // Only a null root triggers resolution, so a failed lookup is retried on the next call and
        // a resolved root is reused.
        if (_strRealUrlRoot == null) {
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }
    }
    @Override
    public boolean gotoPreset(int iPreset){
        setupRealUrlRootIfNeeded();
        // The preset number goes into param with command 17; for example, preset 3 yields
        // ptz_control.cgi?param=3&command=17&json=1 followed by the postfix.
        String strUrl = _strRealUrlRoot + String.format("/ptz_control.cgi?param=%1$d&command=17&json=1", iPreset);
        strUrl += "&"+strPostfix;
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return StringUtils.contains(strResponse,"{\"error\":0}");
    }
    @Override
    public boolean panKeyDown(PanDirection kl){
        setupRealUrlRootIfNeeded();
        boolean bSuccess = false;
        String strUrl = null;
        // Only the four arrow directions map to a command; any other direction leaves strUrl null,
        // sends nothing and returns false.
        switch (kl) {
          case Left:
            strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=5&json=1";
            break;
          case Right:
            strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=4&json=1";
            break;
          case Up:
            strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=1&json=1";
            break;
          case Down:
            strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=2&json=1";
            break;
        }
        if (strUrl != null) {
            // Example: Left with postfix user=a&pwd=b requests the root plus
            // /ptz_control.cgi?param=0&command=5&json=1&user=a&pwd=b.
            strUrl += "&"+strPostfix;
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bSuccess = StringUtils.contains(strResponse, "{\"error\":0}");
        }
        return bSuccess;
    }

    @Override
    public boolean panKeyUp(PanDirection kl) {
        setupRealUrlRootIfNeeded();
        boolean bSuccess = false;
        String strUrl = null;
        // same stop command for any pan direction
        strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=6&json=1";
        strUrl += "&"+strPostfix;
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        // Releasing any key sends command 6, the same command extraButtonKeyDown sends to stop a
        // patrol.
        bSuccess = StringUtils.contains(strResponse, "{\"error\":0}");
        return bSuccess;
    }
    @Override
    public boolean setRelay(int iRelay, boolean bOn)
    {
        setupRealUrlRootIfNeeded();
        // The relay state goes into param, 1 for on and 0 for off, together with command 25.
        String strUrl = _strRealUrlRoot + String.format("/ptz_control.cgi?param=%1$d&command=25&json=1", (bOn?1:0));
        strUrl += "&"+strPostfix;
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return StringUtils.contains(strResponse, "{\"error\":0}");
    }

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
        // The index lookup is delegated to ExtraButtons over the one-entry top-level list.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }

    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        EXTRA_LABEL labels[] = null;
        // Only the patrol-options label opens a submenu; any other label, including null, returns
        // null.
        if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
            labels = g_extraLabelsPatrol;
        return labels;
    }

    /**
     * Remembers whether PAN_HORZ, PAN_VERT or PATROL was started last, so that STOP knows which
     * stop command to send.
     */
    EXTRA_LABEL _lastExtra;
    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL extraButton) {
        setupRealUrlRootIfNeeded();
        boolean bSuccess = false;
        String strRelative = null;
        switch (extraButton) {
          case PAN_HORZ:
            strRelative = "/ptz_control.cgi?param=0&command=14&json=1";
            _lastExtra = extraButton;
            break;
          case PAN_VERT:
            strRelative = "/ptz_control.cgi?param=0&command=13&json=1";
            _lastExtra = extraButton;
            break;
          case PATROL:
              strRelative = "/ptz_control.cgi?param=0&command=15&json=1";
              _lastExtra = extraButton;
              break;
          case STOP:
              // A STOP with nothing started sends no request and returns false. Otherwise the last
              // motion picks its stop command (for example, PAN_HORZ then STOP sends command 3),
              // and the state is then cleared so a second STOP does nothing.
              if (_lastExtra != null) {
                  switch (_lastExtra) {
                      case PAN_HORZ:
                          strRelative = "/ptz_control.cgi?param=0&command=3&json=1";
                        break;
                      case PAN_VERT:
                          strRelative = "/ptz_control.cgi?param=0&command=0&json=1";
                        break;
                      case PATROL:
                          strRelative = "/ptz_control.cgi?param=0&command=6&json=1";
                        break;
                  }
                  _lastExtra = null;
              }
              break;
        }
        if (strRelative != null) {
            strRelative += "&"+strPostfix;
            String strUrl = _strRealUrlRoot + strRelative;
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bSuccess = StringUtils.contains(strResponse, "{\"error\":0}");
        }
        return bSuccess;
    }
    // url-escaped user and password query parameters
    String strPostfix;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strName) {
            // Passes the class's CAPABILITIES value to the stub unchanged, along with the category
            // and name.
            super(strCategory, strName, CAPABILITIES);
        }
    }
}
