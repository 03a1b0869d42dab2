/*
 * Drives a network camera through HTTP CGI commands and an RTSP video stream, building on the RTSP
 * base camera class. getBitmap decides once whether to use a dedicated RTSP port (by make-model or
 * by the "RTSP" port override), tries two snapshot URLs while the view is hidden, and otherwise
 * delegates to the base class, whose stream URL comes from getRtspUrl or getRtspUrlForRtspPort.
 * Over HTTPS, a first failed frame switches getRtspUrl to the camera's plain HTTP port for one
 * retry. Most PTZ, preset, relay, focus, iris, patrol and motion actions send one CGI request and
 * count a reply starting with "OK" as success. IR light control and one port lookup instead use a
 * JSON RPC login whose headers, like the resolved RTSP port, are cached in the HostInfo shared by
 * every instance with the same URL root and class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDahuaIpHttp2 extends CameraStubRtsp {

    /**
     * Capability value passed to the provider base class for every CameraProvider built for this
     * driver.
     */
    static final int CAPABILITIES = 54045;

    /**
     * Make-model strings compared with getProvider().getCameraMakeModel() to choose the default
     * stream, the relay command and whether the dedicated RTSP port path is forced.
     */
    public static final String CAMERA_AMCREST_IP2M841 = "Amcrest IP2M-841";
    public static final String CAMERA_AMCREST_IPM721 = "Amcrest IPM-721";
    public static final String CAMERA_AMCREST_IPM722 = "Amcrest IPM-722";
    public static final String CAMERA_AMCREST_IP3M_954 = "Amcrest IP3M-954";
    public static final String CAMERA_AMCREST_IP4M1025E = "Amcrest IP4M-1025E";
    public static final String CAMERA_DAHUA_IP_CAM_HTTP_2 = "Dahua Camera HTTP (2)";
    public static final String CAMERA_DAHUA_CAMERA_RTSP_4 = "Dahua Camera RTSP (4)";

    /**
     * Each entry pairs a make and model label with one of this class's make-model constants, so
     * the listed models go through the branches keyed on that constant.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        CameraProviderInterface.CompatibleMakeModel[] compatibles = new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IP2M-842", CAMERA_AMCREST_IP2M841),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IP2M-844", CAMERA_AMCREST_IP2M841),
                new CameraProviderInterface.CompatibleMakeModel("Dahua", "Dahua DH-IPC-A35", CAMERA_AMCREST_IP4M1025E),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IP3M-941/3", CAMERA_AMCREST_IP3M_954),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IPM-723", CAMERA_AMCREST_IPM721),
        };
        return compatibles;
    }

    /**
     * Provider with fixed capabilities, no DVR mode and a single port override slot; the value
     * entered there is read back with getPortOverrides().get("RTSP").
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return "Select H264 video codec, G711A audio codec, 8K sample rate in camera settings for streams 1 and 2. Enter stream number in Ch.# field. If using camera's HTTPS, enter RTSP port.";
        }
        @Override
        public boolean isDvr() {
            return false;
        }
        @Override
        public int getPortOverrideCount() {
            // One override slot; getPortOverrideName ignores its index, so every index is reported
            // as "RTSP".
            int iOutput = 1;
            return iOutput;
        }
        @Override
        public String getPortOverrideName(int iIndex) {
            String strOutput = "RTSP";
            return strOutput;
        }
    }

    /**
     * Encoded snapshot paths, decoded by EncodingUtils.decodeVar at each use; the second is
     * requested only when the first returns no bitmap.
     */
    static final String URL_PATH_IMAGE = "_.-*bzdqNwTRUKBycRERQFAT0fDQ5LHCsTCxs7AisFFBMHFGEEDBsUAiYYFg==";
    static final String URL_PATH_IMAGE2 = "_.-*xToploVzcIGUENETpAAwIOCCcHHxhBGzMG";

    /**
     * %1$d takes the 0-based stream from getDefaultStream0Based, e.g. stream number 2 gives
     * subtype=1.
     */
    static final String URL_PATH_RTSP = "/cam/realmonitor?channel=1&subtype=%1$d";

    /**
     * JSON RPC body: %1$s is the lighting mode ("Auto" or "Off"), %2$s the session id, inserted
     * without quotes.
     */
    static final String CMD_IR_LIGHT = "{\"method\":\"configManager.setTemporaryConfig\",\"params\":{\"name\":\"Lighting\",\"table\":[[{\"Correction\":50,\"MiddleLight\":[{\"Angle\":50,\"Light\":50}],\"Mode\":\"%1$s\",\"Sensitive\":3}]],\"options\":[]},\"id\":242,\"session\":%2$s}";

    /**
     * Set from option bit 32 in setBitOptions; when true, hidden views try a snapshot before the
     * stream.
     */
    boolean _bTrySnapshot;
    /**
     * -1 until the HTTPS retry in getBitmap runs, then 1, which makes getRtspUrl rebuild the URL
     * on the camera's plain HTTP port.
     */
    int _iTryRtspOverHttpWithoutSsl = -1;
    /**
     * -1 until the first getBitmap call decides; then 1 means the RTSP URL uses the dedicated port
     * from getRtspPortForRtspPort, and 0 means it is derived from the HTTP URL.
     */
    int _iForceRtspPort = -1;

    public CameraDahuaIpHttp2(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public void setBitOptions(long bitOptions) {
        super.setBitOptions(bitOptions);

        // Setting bit 32 turns snapshot attempts off.
        _bTrySnapshot = !isOptionSet(32L);
    }

    /**
     * Parses m_strCamInstance as a 1-based stream number and returns it 0-based: "3" gives 2. The
     * default handed to StringUtils.toint is 2 for CAMERA_AMCREST_IP2M841 and
     * CAMERA_AMCREST_IP4M1025E and 1 for all others.
     */
    int getDefaultStream0Based() {
        String strMakeModel = getProvider().getCameraMakeModel();
        int iDefaultStream = (CAMERA_AMCREST_IP2M841.equals(strMakeModel) || CAMERA_AMCREST_IP4M1025E.equals(strMakeModel)) ? 2 : 1;
        return StringUtils.toint(m_strCamInstance, iDefaultStream) - 1;
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strUrl;
        // getBitmap sets this field before it delegates, so it is already 0 or 1 when a URL is
        // requested through that path.
        if (_iForceRtspPort > 0) {
            strUrl = getRtspUrlForRtspPort(iScreenWidth, iScreenHeight, bIsVisible);
        } else {
            int iCamInstance = getDefaultStream0Based();

            // Run before the URL is built, with the same 0-based stream that goes into subtype.
            CameraDahuaIpRtsp.setH264CodecIfNeeded(m_strUrlRoot, iCamInstance, getUsername(), getPassword());

            strUrl = String.format(URL_PATH_RTSP, iCamInstance);
            strUrl = m_strUrlRoot + strUrl;
            strUrl = WebCamUtils.replaceDefaultPort(strUrl, -1);

            // Over HTTPS, retry RTSP over plain HTTP using the "InnerPort" reported by web_caps/webCapsConfig.
            if (_iTryRtspOverHttpWithoutSsl == 1) {
                if (StringUtils.startsWith(m_strUrlRoot, "https://")) {
                    String strUrlCaps = m_strUrlRoot + "/web_caps/webCapsConfig";
                    String strHtml = WebCamUtils.loadWebCamTextManual(strUrlCaps, getUsername(), getPassword(), 15000);
                    int iHttpPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"InnerPort\" : ", ","), -1);
                    if (iHttpPort > 0) {
                        strUrl = strUrl.replaceFirst("https://", "http://");
                        strUrl = WebCamUtils.changePort(strUrl, iHttpPort);
                    }
                }
            }

            // Turns the HTTP(S) URL into the RTSP URL, passing in the username and password.
            strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        }
        return strUrl;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Decided only once per instance, because the field leaves -1 here. Any parsable RTSP
        // override, including 0, selects the dedicated port path.
        if (_iForceRtspPort < 0) {
            _iForceRtspPort = 0;
            String strMakeModel = getProvider().getCameraMakeModel();
            if (CAMERA_DAHUA_CAMERA_RTSP_4.equals(strMakeModel) || CAMERA_AMCREST_IPM722.equals(strMakeModel)) {
                _iForceRtspPort = 1;
            } else {
                int iConfigRtsp = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
                if (iConfigRtsp >= 0) {
                    _iForceRtspPort = 1;
                }
            }
        }

        // Snapshots are only tried for hidden views; if both snapshot URLs fail, the code falls
        // through to the stream.
        if (!bIsVisible && _bTrySnapshot) {
            String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            // The fallback snapshot is skipped once the worker thread is cancelled, so a cancelled
            // load ends after one request.
            if (null == output && !WebCamUtils.isThreadCancelled()) {
                strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE2);
                output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            }
            if (null != output) {
                return output;
            }
        }

        Bitmap bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

        // On first failure over HTTPS, retry once with RTSP over plain HTTP.
        if (_iForceRtspPort < 1 && null == bitmap && _iTryRtspOverHttpWithoutSsl < 0) {
            if (StringUtils.startsWith(m_strUrlRoot, "https://")) {
                if (!WebCamUtils.isThreadCancelled()) {
                    // The flag is set before the second super.getBitmap so that getRtspUrl takes
                    // the plain HTTP branch. Because it is then no longer negative, this retry
                    // runs at most once per instance.
                    _iTryRtspOverHttpWithoutSsl = (null == bitmap ? 1 : 0);
                    lostFocus();
                    bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                }
            }
        }

        return bitmap;
    }

    @Override
    public void logout() {
        // Ends the RPC session and clears its cached headers before the base class logs out.
        logoutRpc2();
        super.logout();
    }

    /**
     * Reuses headers cached in the shared HostInfo; if none are cached, it tries postLogin and
     * then postLogin2. It returns true only when headers are present after these attempts.
     */
    boolean loginRpc2() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (null == hostInfo._headers) hostInfo._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword());
        if (null == hostInfo._headers) hostInfo._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin2(m_strUrlRoot, getUsername(), getPassword());
        return (null != hostInfo._headers);
    }

    void logoutRpc2() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (null != hostInfo._headers) {
            try {
                // Cancellation is ignored so the logout request is still sent from a cancelled
                // thread; the finally block turns the normal behaviour back on even if the request
                // throws.
                WebCamUtils.setIgnoreThreadCancelled(true);
                CameraDahuaDvrRtsp.WebService30Helper.postLogout(m_strUrlRoot, hostInfo._headers);
            } finally {
                WebCamUtils.setIgnoreThreadCancelled(false);
            }
            // Cleared after any logout attempt, so the next loginRpc2 starts a new login instead
            // of reusing these headers.
            hostInfo._headers = null;
        }
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // The preset number goes in arg2; success means the reply text starts with "OK".
        String strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=GotoPreset&arg1=0&arg2=%1$d&arg3=0", iPreset);
        String posted = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean output = StringUtils.startsWith(posted, "OK");
        return output;
    }

    @Override
    public boolean setPreset(int iPreset) {
        String strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=SetPreset&arg1=0&arg2=%1$d&arg3=0", iPreset);
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean output = StringUtils.startsWith(strHtml, "OK");
        return output;
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
        // Only the four listed directions send a request; any other value returns false without
        // contacting the camera.
        boolean output = false;
        String strUrl = null;
        switch (pan) {
            case Left:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=Left&arg1=0&arg2=1&arg3=0";
                break;
            case Right:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=Right&arg1=0&arg2=1&arg3=0";
                break;
            case Up:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=Up&arg1=0&arg2=1&arg3=0";
                break;
            case Down:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=Down&arg1=0&arg2=1&arg3=0";
                break;
        }
        if (null != strUrl) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = StringUtils.startsWith(strHtml, "OK");
        }
        return output;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=Left&arg1=0&arg2=1&arg3=0";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean output = StringUtils.startsWith(strHtml, "OK");
        return output;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        // IN maps to ZoomTele and OUT to ZoomWide; any other value returns false without a
        // request.
        boolean output = false;
        String strUrl = null;
        switch (dir) {
            case IN:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=ZoomTele&arg1=0&arg2=1&arg3=0";
                break;
            case OUT:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=ZoomWide&arg1=0&arg2=1&arg3=0";
                break;
        }
        if (null != strUrl) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = StringUtils.startsWith(strHtml, "OK");
        }
        return output;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=ZoomTele&arg1=0&arg2=1&arg3=0";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean output = StringUtils.startsWith(strHtml, "OK");
        return output;
    }

    @Override
    public boolean setRelay(int iRelay, boolean bEnabled) {
        String strUrl;
        String strHtml;
        boolean output;
        String strMakeModel = getProvider().getCameraMakeModel();

        // These five make-models switch the alarm output through configManager; every other model
        // uses the PTZ AuxOn and AuxOff codes.
        boolean bAmcrestRelay = (CAMERA_AMCREST_IPM721.equals(strMakeModel) || CAMERA_AMCREST_IP2M841.equals(strMakeModel) || CAMERA_AMCREST_IP4M1025E.equals(strMakeModel) || CAMERA_AMCREST_IP3M_954.equals(strMakeModel) || CAMERA_AMCREST_IPM722.equals(strMakeModel));
        if (bAmcrestRelay) {
            strUrl = m_strUrlRoot;
            // For example, bEnabled true produces AlarmOut[0].Mode=1, and false produces Mode=0.
            strUrl += String.format("/cgi-bin/configManager.cgi?action=setConfig&AlarmOut[0].Mode=%1$d&AlarmOut[0].Name=port1", bEnabled ? 1 : 0);
            strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = StringUtils.startsWith(strHtml, "OK");
        } else {
            strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=%1$s&arg1=0&arg2=0&arg3=0", (bEnabled ? "AuxOn" : "AuxOff"));
            strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = StringUtils.startsWith(strHtml, "OK");
        }
        return output;
    }

     /**
      * Needs a live RPC login. The session id is read from the cached headers and inserted into
      * CMD_IR_LIGHT, and success means the JSON reply contains "result":true.
      */
     boolean turnIrLights(boolean bOnOff) {
        boolean output;
        if (!loginRpc2()) {
            output = false;
        } else {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strSession = CameraDahuaDvrRtsp.WebService30Helper.getSessionId(hostInfo._headers);

            String strPost = String.format(CMD_IR_LIGHT, (bOnOff ? "Auto" : "Off"), strSession);
            String strJson = CameraDahuaDvrRtsp.WebService30Helper.postRpc2(m_strUrlRoot, hostInfo._headers, strPost);
            output = StringUtils.contains(strJson, "\"result\":true");
            if (!output) {
                // On failure the session is dropped, so the next call logs in again instead of
                // reusing these headers.
                logoutRpc2();
                output = false;
            }
        }
        return output;
    }

    /**
     * Top-level buttons; the three *_OPTIONS entries open submenus, whose contents
     * getExtraButtonList returns by label.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS};
    /**
     * Patrol submenu: horizontal auto-pan, patrol start and stop, all handled in
     * extraButtonKeyDown.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP};
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // A label that matches no submenu returns null.
        ExtraButtons.EXTRA_LABEL[] output = null;
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
            output = g_extraLabelsPatrol;
        } else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
            output = ExtraButtons.g_extraLabelsLight;
        } else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
            output = ExtraButtons.g_extraLabelsMotion;
        }
        return output;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean output = false;
        String strUrl = null;

        String strMakeModel = getProvider().getCameraMakeModel();

        switch (extra) {
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=FocusNear&arg1=0&arg2=1&arg3=0";
                break;
            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=FocusFar&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=IrisSmall&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=IrisLarge&arg1=0&arg2=1&arg3=0";
                break;
            case PATROL:
                // Make-model strings beginning with "Amcrest " start tour 1; all others use the
                // auto-scan code.
                if (strMakeModel.startsWith("Amcrest ")) {
                    strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=StartTour&arg1=1&arg2=0&arg3=0";
                } else {
                    strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=AutoScanOn&arg1=0&arg2=0&arg3=0";
                }
                break;
            case STOP:
                if (strMakeModel.startsWith("Amcrest ")) {
                    strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=StopTour&arg1=1&arg2=1&arg3=0";
                } else {
                    strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=AutoPanOn&arg1=0&arg2=0&arg3=0";
                }
                break;
            case PAN_HORZ:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=AutoPanOn&arg1=0&arg2=0&arg3=0";
                break;
            case LIGHT_ON:
            case LIGHT_OFF:
                // Lights go through the RPC session, so strUrl stays null, no CGI request follows
                // and the result comes from turnIrLights.
                output = turnIrLights(extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON);
                break;
            case MOTION_ON:
            case MOTION_OFF:
                boolean bOn = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(extra);
                // For example, MOTION_ON sends MotionDetect[0].Enable=true and MOTION_OFF sends
                // false.
                strUrl = m_strUrlRoot + String.format("/cgi-bin/configManager.cgi?action=setConfig&MotionDetect[0].Enable=%1$s", (bOn ? "true" : "false"));
                break;
        }
        if (null != strUrl) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = StringUtils.startsWith(strHtml, "OK");
        }
        return output;
    }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
        boolean output = false;
        String strUrl = null;

        // Only focus and iris have stop commands; every other button returns false on key-up
        // without a request.
        switch (extra) {
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=FocusNear&arg1=0&arg2=1&arg3=0";
                break;
            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=FocusFar&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=IrisSmall&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=IrisLarge&arg1=0&arg2=1&arg3=0";
                break;
        }
        if (null != strUrl) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = StringUtils.startsWith(strHtml, "OK");
        }

        return output;
    }

    @Override
    public void recordAudioInitialize(AudioStub audioStub) {
        // The upload URL for the audio channel is handed to RecordPart, which is stored in
        // _recordPart together with the credentials.
        String strUrlRecord = m_strUrlRoot + "/cgi-bin/audio.cgi?action=postAudio&httptype=singlepart&channel=1";
        _recordPart = new AudioDahuaAmcrest.RecordPart(audioStub, strUrlRecord, getUsername(), getPassword());
    }

    /**
     * Returns the RTSP port cached in the shared HostInfo._iMediaPort, resolving it when not yet
     * positive. For CAMERA_AMCREST_IPM722 the port is asked for over RPC; otherwise the UPnP
     * configuration is searched. In both cases a positive RTSP override replaces what the camera
     * reports, and a non-positive result means no port was found.
     */
    int getRtspPortForRtspPort() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (hostInfo._iMediaPort <= 0) {
            String strMakeModel = getProvider().getCameraMakeModel();
            if (CAMERA_AMCREST_IPM722.equals(strMakeModel)) {
                if (!loginRpc2()) {
                    return -1;
                }
                int iRtspPort = CameraDahuaDvrRtsp.WebService30Helper.postGetRtspPort(m_strUrlRoot, hostInfo._headers);
                int iConfigRtsp = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
                if (iConfigRtsp > 0) {
                    iRtspPort = iConfigRtsp;
                }
                // When no usable port is found, the RPC session is dropped and -1 is returned, so
                // the next call logs in and asks again.
                if (iRtspPort <= 0) {
                    logoutRpc2();
                    return -1;
                } else {
                    hostInfo._iMediaPort = iRtspPort;
                }
            }
        }
        if (hostInfo._iMediaPort <= 0) {
            String strUrl = m_strUrlRoot + "/cgi-bin/configManager.cgi?action=getConfig&name=UPnP";
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (StringUtils.contains(strHtml, "ServiceName=RTSPService") || StringUtils.contains(strHtml, "ServiceType=RTSPService")) {
                // Scans MapTable entries 0 to 4 only. For example,
                // MapTable[1].ServiceName=RTSPService with OuterPort=554 yields 554 unless a
                // positive override is set.
                for (int ii = 0; ii < 5; ii += 1) {
                    if (hostInfo._iMediaPort > 0) {
                        break;
                    }

                    String strBefore = String.format("table.UPnP.MapTable[%1$d].ServiceName=", ii);
                    // Values run up to a carriage return, so each setting is expected to end its
                    // line with \r.
                    String strValue = StringUtils.getValueBetween(strHtml, strBefore, "\r");
                    if (!(StringUtils.equals(strValue, "RTSPService") || StringUtils.equals(strValue, "RTSP"))) continue;
                    strBefore = String.format("table.UPnP.MapTable[%1$d].OuterPort=", ii);
                    int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, strBefore, "\r"), -1);
                    int iConfigRtsp = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
                    if (iConfigRtsp > 0) {
                        iRtspPort = iConfigRtsp;
                    }
                    // The first matching entry is stored even when its OuterPort does not parse,
                    // and the scan then stops.
                    hostInfo._iMediaPort = iRtspPort;
                    break;
                }
            }
        }
        return hostInfo._iMediaPort;
    }

    /**
     * Builds the same path and stream as getRtspUrl, but puts the resolved RTSP port into the URL;
     * returns null when no positive port is known.
     */
    protected String getRtspUrlForRtspPort(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        int iRtspPort = getRtspPortForRtspPort();
        String strRtspUrl = null;
        if (iRtspPort > 0) {
            int iCamInstance = getDefaultStream0Based();

            CameraDahuaIpRtsp.setH264CodecIfNeeded(m_strUrlRoot, iCamInstance, getUsername(), getPassword());

            String strUrl = String.format(URL_PATH_RTSP, iCamInstance);
            strUrl = m_strUrlRoot + strUrl;
            strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);

            strRtspUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        }
        return strRtspUrl;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // True only on the dedicated port path; before the first getBitmap call the field is -1,
        // so this returns false.
        return (_iForceRtspPort > 0);
    }

}
