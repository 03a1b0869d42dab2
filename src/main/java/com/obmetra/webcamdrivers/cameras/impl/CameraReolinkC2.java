/*
 * Drives a network camera through an HTTP JSON command API, with RTSP video handled by the parent
 * RTSP-over-TCP class. A login token is fetched by POST and cached in a per-host HostInfo object
 * that other instances for the same host share under its lock. Both RTSP URL building and every
 * command use that token. A failed reply clears the cached host info, so the next call logs in
 * again. Pan, zoom, preset, focus, iris, patrol and IR light actions all go through sendCmd:
 * key-down starts an action and key-up sends Stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraReolinkC2 extends CameraStubRtspManualOverTcp
{
    public static final String CAMERA_REOLINK_C2 = "Reolink C2";
    public static final String CAMERA_REOLINK_RLC422 = "Reolink RLC-422";

    /**
     * Declares one compatible make/model pair, which is served under the CAMERA_REOLINK_C2 model
     * name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink C1", CAMERA_REOLINK_C2)};
    }

    public CameraReolinkC2(CameraProviderInterface camProvider, String strUrl, String strUsername, String strPassword)
    {
        super(camProvider, strUrl, strUsername, strPassword);
    }

    /**
     * getRtspUrl fills %1$s with "main" or "sub", depending on the Ch.# field.
     */
    static final String URL_PATH_RTSP = "/h264Preview_01_%1$s";
    /**
     * The placeholders receive the URL-encoded username and password, and the channel is fixed at
     * 0.
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/api.cgi?cmd=Snap&channel=0&rs=wuuPhkmUCeI9WG7C&user=%1$s&password=%2$s";

    /**
     * Passed unchanged to the provider base class by CameraProvider.
     */
    static final int CAPABILITIES = 37149;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }

        /**
         * The single override slot is named "RTSP", and getRtspUrl reads it back from
         * getPortOverrides() under that name.
         */
        public int getPortOverrideCount()
        {
            return 1;
        }

        public String getPortOverrideName(int iIndex)
        {
            return "RTSP";
        }

        public boolean isDvr()
        {
            return false;
        }

        public String getComment()
        {
            return "Enter stream number in Ch.# field. PTZ may require admin user.";
        }
    }

    /**
     * HostInfo is keyed by URL root and class, and the lock makes concurrent callers for one host
     * log in only once. If the reply lacks a token, the key stays null and null is returned, so
     * the next call tries again. A found token is reused until HostInfo.clear runs.
     */
    String getLoginToken()
    {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized(hostInfo)
        {
            if(null == hostInfo._strSessionKey)
            {
                String strUrl = m_strUrlRoot + "/cgi-bin/api.cgi?cmd=Login&token=null";
                String strTemplatePost = "[{\"cmd\":\"Login\",\"action\":0,\"param\":{\"User\":{\"userName\":\"%1$s\",\"password\":\"%2$s\"}}}]";
                String strPost = String.format(strTemplatePost, getUsername(), getPassword());
                String strText = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
                // Two text searches narrow the reply: first the block after the Token marker up to
                // the first }, then the quoted name inside it. For example, { "leaseTime" : 3600,
                // "name" : "abc" } yields abc. The markers contain spaces around the colon, so the
                // reply must use that spacing to match.
                strText = StringUtils.getValueBetween(strText, "\"Token\" : {", "}");
                strText = StringUtils.getValueBetween(strText, "\"name\" : \"", "\"");
                if(null != strText)
                {
                    hostInfo._strSessionKey = strText;
                }
            }
        }
        // Read after the lock is released, so it may be null.
        return hostInfo._strSessionKey;
    }

    Bitmap getSnapshot(boolean bFullSize)
    {
        Bitmap bitmap;

        // The scale-down factor for the requested size is passed to the bitmap loader.
        int iScaleDown = getScaleState().getScaleDown(bFullSize);
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
        bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
        return bitmap;
    }

    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bFullSize)
    {
        String strUrl = null;

        // With no token, null is returned and no query is sent.
        String strReqToken = getLoginToken();
        if(null == strReqToken)
        {
            strUrl = null;
        }
        else
        {
            String strUrlTemplate = "";
            if(true)
            {
                strUrlTemplate = m_strUrlRoot + "/cgi-bin/api.cgi?token=%1$s";
                strUrl = String.format(strUrlTemplate, strReqToken);
                // Four queries are batched in one POST, and only rtspPort is read from the reply.
                String strTplBodyPostTest1 = "[{\"cmd\":\"GetAbility\",\"action\":0,\"param\":{\"User\":{\"userName\":\"%1$s\"}}},{\"cmd\":\"GetNetPort\",\"action\":0,\"param\":{}},{\"cmd\":\"GetDevInfo\",\"action\":0,\"param\":{}},{\"cmd\":\"GetLocalLink\",\"action\":0,\"param\":{}}]";
                String strBodyPost = String.format(strTplBodyPostTest1, getUsername());

                String strText = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strBodyPost);
                // Parses the text after the rtspPort marker up to the line end. A missing or
                // non-numeric value gives -1.
                int iPortRtsp = StringUtils.toint(StringUtils.getValueBetween(strText, "\"rtspPort\" : ", "\n"), -1);
                if(iPortRtsp < 0)
                {
                    strUrl = null;
                    // Clearing drops the cached token, so the next attempt logs in again.
                    HostInfo.clear(m_strUrlRoot);
                }
                else
                {
                    String strPortOverride = getPortOverrides().get("RTSP");
                    int iPortRtspOverride = StringUtils.toint(strPortOverride, -1);
                    // Only a positive override replaces the reported port: for example, reported
                    // 554 with override "8554" gives 8554. An empty, zero or non-numeric override
                    // keeps 554.
                    if(iPortRtspOverride > 0)
                    {
                        iPortRtsp = iPortRtspOverride;
                    }
                    // A non-numeric Ch.# defaults to 2, then the value drops by one, and only 0
                    // selects "main". For example, "1" gives 0 and "main", while blank gives 1 and
                    // "sub".
                    int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
                    iCamInstance -= 1;

                    strUrlTemplate = m_strUrlRoot + URL_PATH_RTSP;
                    strUrl = String.format(strUrlTemplate, iCamInstance == 0 ? "main" : "sub");
                    // The port is applied first, and the http URL is then turned into the
                    // RTSP-over-TCP form.
                    strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPortRtsp);
                    strUrl = convertHttpUrlToRtspTcp(strUrl);
                }
            }
        }
        return strUrl;
    }

    /**
     * Reduced-size requests try the snapshot first, while full-size requests start with a video
     * frame grab.
     */
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bFullSize)
    {
        Bitmap bitmap = null;

        if(!bFullSize)
        {
            bitmap = getSnapshot(bFullSize);
            if (null != bitmap)
            {
                return bitmap;
            }
        }

        // try video grab
        bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bFullSize);

        // fall back to snapshot image unless option 32 is set
        if ((null == bitmap) && !isOptionSet(32L))
        {
            bitmap = getSnapshot(bFullSize);
        }

        return bitmap;
    }

    /**
     * The URL carries both the command name and the token, and the body wraps the command in a
     * one-element array. Success means the parsed rspCode equals 200, and a missing code parses as
     * -1. Any failure clears the host info so that the next command logs in again.
     */
    boolean sendCmd(String strCmd, int iAction, String strParam)
    {
        boolean bSuccess = true;

        String strReqToken = getLoginToken();
            String strUrlTemplate = "";
            if(true)
            {
                strUrlTemplate = m_strUrlRoot + "/cgi-bin/api.cgi?cmd=%1$s&token=%2$s";
                String strUrl = String.format(strUrlTemplate, strCmd, strReqToken);
                String strTplBodyPostTest1 = "[{\"cmd\":\"%1$s\",\"action\":%2$d,\"param\":%3$s}]";
                // For example, sendPtzCmd("Stop") posts
                // [{"cmd":"PtzCtrl","action":0,"param":{"channel":0,"op":"Stop","speed":32}}].
                String strBodyPost = String.format(strTplBodyPostTest1, strCmd, iAction, strParam);

                String strText = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strBodyPost);
                int iRspCode = StringUtils.toint(StringUtils.getValueBetween(strText, "\"rspCode\" : ", "\n"), -1);

                bSuccess = 200 == iRspCode;
            }

        if(!bSuccess)
        {
            HostInfo.clear(m_strUrlRoot);
        }

        return bSuccess;
    }

    public boolean gotoPreset(int iIndex)
    {
        // Moves to preset id iIndex on channel 0 at speed 32.
        String strTmpl = "{\"channel\":0,\"op\":\"ToPos\",\"speed\":32,\"id\":%1$d}";
        String str = String.format(strTmpl, iIndex);
        return sendCmd("PtzCtrl", 0, str);
    }

    public boolean setPreset(int iIndex)
    {
        // Stores the current position as preset iIndex, named from the same number: 3 becomes
        // "pos3".
        String strTmpl = "{\"PtzPreset\":{\"channel\":0,\"enable\":1,\"id\":%1$d,\"name\":\"pos%2$d\"}}";
        String str = String.format(strTmpl, iIndex, iIndex);
        return sendCmd("SetPtzPreset", 0, str);
    }

    boolean sendPtzCmd(String strCmd)
    {
        // Every PTZ operation targets channel 0 at speed 32.
        String strTmpl = "{\"channel\":0,\"op\":\"%1$s\",\"speed\":32}";
        String str = String.format(strTmpl, strCmd);
        return sendCmd("PtzCtrl", 0, str);
    }


    public boolean panKeyDown(PanDirection dir)
    {
        boolean bSuccess = false;

        String strDir = null;
        // Directions other than these four leave strDir null, so false is returned without a
        // request.
        switch(dir)
        {
            case Left: strDir = "Left"; break;
            case Right: strDir = "Right"; break;
            case Up: strDir = "Up"; break;
            case Down: strDir = "Down"; break;
        }
        if(null != strDir)
        {
            bSuccess = sendPtzCmd(strDir);
        }

        return bSuccess;
    }

    public boolean panKeyUp(PanDirection dir)
    {
        boolean bSuccess;

        // Movement continues until key-up, and the direction is ignored because Stop ends any
        // motion.
        bSuccess = sendPtzCmd("Stop");

        return bSuccess;
    }


    public boolean zoomKeyDown(CameraInterface.ZOOM dir)
    {
        boolean bSuccess = false;

        String strZoom = null;
        // Any other zoom value returns false with no request sent.
        switch(dir)
        {
            case IN: strZoom = "ZoomInc"; break;
            case OUT: strZoom = "ZoomDec"; break;
        }
        if(null != strZoom)
        {
            bSuccess = sendPtzCmd(strZoom);
        }

        return bSuccess;
    }

    public boolean zoomKeyUp(CameraInterface.ZOOM dir)
    {
        // Stop ends the zoom started by zoomKeyDown.
        boolean bSuccess = sendPtzCmd("Stop");
        return bSuccess;
    }


    /**
     * Main button row, indexed through ExtraButtons.getExtraButtonLabel. PATROL_OPTIONS opens the
     * submenu below.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[]
    {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.IRIS_DECR,
        ExtraButtons.EXTRA_LABEL.IRIS_INCR,
        ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
        ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
        ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
    };

    /**
     * Submenu for PATROL_OPTIONS: PATROL sends "Auto" and STOP sends "Stop".
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = new ExtraButtons.EXTRA_LABEL[]
    {
        ExtraButtons.EXTRA_LABEL.PATROL,
        ExtraButtons.EXTRA_LABEL.STOP,
    };

    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }

    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
    {
        ExtraButtons.EXTRA_LABEL[] out = null;
        // Any other label, including null, gets null and so no submenu.
        if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
        {
            out = g_extraLabelsPatrol;
        }
        return out;
    }

    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
    {
        boolean bSuccess = false;

        // The IR light buttons use SetIrLights instead of PtzCtrl. Labels not handled here, such
        // as PATROL_OPTIONS, return false.
        switch(label)
        {
            case FOCUS_DECR: bSuccess = sendPtzCmd("FocusDec"); break;
            case FOCUS_INCR: bSuccess = sendPtzCmd("FocusInc"); break;
            case IRIS_DECR: bSuccess = sendPtzCmd("IrisDec"); break;
            case IRIS_INCR: bSuccess = sendPtzCmd("IrisInc"); break;
            case PATROL: bSuccess = sendPtzCmd("Auto"); break;
            case STOP: bSuccess = sendPtzCmd("Stop"); break;

            case LIGHT_OFF: bSuccess = sendCmd("SetIrLights", 0, "{\"IrLights\":{\"state\":\"Off\"}}"); break;
            case LIGHT_AUTO: bSuccess = sendCmd("SetIrLights", 0, "{\"IrLights\":{\"state\":\"Auto\"}}"); break;
        }
        return bSuccess;
    }

    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label)
    {
        boolean bSuccess = false;
        // Only focus and iris run until release, so only they send Stop. Patrol and light buttons
        // act once and return false on release.
        switch(label)
        {
            case FOCUS_DECR:
            case FOCUS_INCR:
            case IRIS_DECR:
            case IRIS_INCR:
            {
                bSuccess = sendPtzCmd("Stop");
                break;
            }
        }
        return bSuccess;
    }

    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
        return true;
    }

}
