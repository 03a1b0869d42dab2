/*
 * Drives a family of D-Link, TRENDnet and SparkLan network cameras over HTTP, extending the Appro
 * LC74xx camera base. Each command is a CGI URL built on m_strUrlRoot and sent with the user's
 * credentials. Models are told apart only by comparing getProvider().getCameraMakeModel() with the
 * name constants below, and several actions send a primary request and then an alternate one so
 * that either firmware variant responds. Preset names, pan/tilt step sizes and the audio transport
 * choice are fetched from the camera on first use and cached in instance fields, so later calls
 * skip those round trips. Several command methods report success once a request was sent, whatever
 * the camera replied.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.net.Uri;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDlinkDcs2121Series extends CameraApproLc74xx
{
    /**
     * Model name strings that the provider's getCameraMakeModel() is compared against throughout
     * this class; changing a string's text changes which branches that model takes.
     */
    public final static String CAMERA_DLINK_2121 = "DLink DCS-2121 Series";
    public final static String CAMERA_DLINK_2102 = "DLink DCS-2102 Series";
    public final static String CAMERA_DLINK_1130 = "DLink DCS-1130 Series";
    public final static String CAMERA_DLINK_5009 = "DLink DCS-5009";
    public final static String CAMERA_DLINK_5230 = "DLink DCS-5230 Series";
    public final static String CAMERA_DLINK_942 = "DLink DCS-942";
    public final static String CAMERA_DLINK_3410 = "DLink DCS-3410 Series";
    public final static String CAMERA_DLINK_DCS936 = "DLink DCS-936L";
    public final static String CAMERA_DLINK_7010 = "DLink DCS-7010";
    public final static String CAMERA_DLINK_5605 = "DLink DCS-5605";
    public final static String CAMERA_DLINK_5635 = "DLink DCS-5635";
    public final static String CAMERA_DLINK_3430 = "DLink DCS-3430";
    public final static String CAMERA_DLINK_5029 = "DLink DCS-5029";
    public final static String CAMERA_DLINK_5222L = "DLink DCS-5222L";
    public final static String CAMERA_DLINK_2630L = "DLink DCS-2630L";
    public final static String CAMERA_DLINK_DVS310 = "DLink DVS-310";

    public final static String CAMERA_SPARKLAN_673 = "SparkLan CS-673";
    public final static String CAMERA_TRENDNET_612 = "TRENDnet TV-IP612";
    public final static String CAMERA_TRENDNET_512 = "TRENDnet TV-IP512";
    public final static String CAMERA_TRENDNET_TVIP762 = "TRENDnet TV-IP762";
    public final static String CAMERA_TRENDNET_602 = "TRENDnet TV-IP602";
    public final static String CAMERA_TRENDNET_TVIP562 = "TRENDnet TV-IP562/572";
    public final static String CAMERA_TRENDNET_TVIP672 = "TRENDnet TV-IP672";
    public final static String CAMERA_TRENDNET_TVIP862 = "TRENDnet TV-IP862";

    /**
     * Lists extra model names that reuse the settings of an already listed model; for example, a
     * "DLink DCS-820L" entry is handled exactly like CAMERA_DLINK_2102.
     */
    public static CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CompatibleMakeModel[] { 
                new CompatibleMakeModel("DLink", "DLink DCS-2112", CAMERA_DLINK_2102), 
                new CompatibleMakeModel("DLink", "DLink DCS-1100", CAMERA_DLINK_1130), 
                new CompatibleMakeModel("TRENDnet", "TRENDnet TV-IP662", CAMERA_TRENDNET_TVIP672), 
                new CompatibleMakeModel("DLink", "DLink DCS-820L", CAMERA_DLINK_2102)
                };
    }

    /**
     * Provider entry for these models: it is not a DVR, and it tells the user that the Ch.# field
     * holds the stream number read by getMjpegUrl.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            // The DCS-5222L and DCS-2630L get their own capability value; every other model gets
            // the class default CAPABILITIES.
            super(strCategory, strModel, (CAMERA_DLINK_5222L.equals(strModel) || CAMERA_DLINK_2630L.equals(strModel)) ? 53791 : CAPABILITIES);
        }

        @Override
        public boolean isDvr()
        {
            return false;
        }

        @Override
        public String getComment()
        {
            return "Enter stream number in Ch.# field.";
        }
    }

    /**
     * Capability value used for every model except the two singled out in the CameraProvider
     * constructor.
     */
    static final int CAPABILITIES = 54047;
    
    /**
     * Preset names read from the camera, indexed by preset number minus one. The array stays null
     * until a fetch succeeds, so a failed fetch is retried on the next gotoPreset or setPreset
     * call. setPreset writes into this array.
     */
    String[] _presetNames;
    
    final static String URL_PATH_IMAGE = "/image/jpeg.cgi";
    
    /**
     * The %1$d placeholder takes the stream or profile number resolved in getMjpegUrl.
     */
    final static String URL_PATH_MJPEG = "/video/mjpg.cgi?profileid=%1$d";
    final static String URL_PATH_MJPEG_DCS5222 = "/ipcam/stream.cgi?nowprofileid=%1$d";

    public CameraDlinkDcs2121Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
        return strUrl;
    }

    @Override
    protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        String strCameraProviderName = getProvider().getCameraMakeModel();
        boolean bDcs5222 = CAMERA_DLINK_5222L.equals(strCameraProviderName) || CAMERA_DLINK_2630L.equals(strCameraProviderName);
        int iCamInstance = StringUtils.toint(m_strCamInstance, bDcs5222 ? 2 : 3);
        String strUrl = m_strUrlRoot + String.format(bDcs5222 ? URL_PATH_MJPEG_DCS5222 : URL_PATH_MJPEG, iCamInstance);
        
        // For the two DCS-5222-style models, the stream.cgi URL is probed with a live request on
        // every call. If it returns 404, the code falls back to the generic mjpg.cgi path, so an
        // unparsable channel gives /ipcam/stream.cgi?nowprofileid=2 first and then
        // /video/mjpg.cgi?profileid=3.
        if (bDcs5222)
        {
            int iStatusCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
            if (iStatusCode == 404)
            {
                // The fallback parses the channel again with a default of 3, because the default
                // of 2 only applies to the stream.cgi path.
                iCamInstance = StringUtils.toint(m_strCamInstance, 3);
                strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iCamInstance);
            }
        }
        
        return strUrl;
    }
    
    @Override
    public boolean gotoHomePosition()
    {
        final String URL_PATH_HOME = "/cgi/ptdc.cgi?command=go_home"; 
        String strUrl = m_strUrlRoot + URL_PATH_HOME;
        // The reply is not inspected, so this reports true even when the camera rejected the
        // command or could not be reached.
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
    }

    @Override
    public boolean gotoPreset(int iPreset)
    {
        boolean rc = false;
        
        final String URL_PATH_GOTO_PRESET_DCS2121 = "/cgi/ptdc.cgi?command=goto_preset_position&presetName=%1$s";

        if (_presetNames == null)
            _presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML);

        if (_presetNames != null)
        {
            // Preset numbers are 1-based. With names {"Door", "", "Gate"}, preset 3 sends "Gate",
            // preset 2 sends "2" because its name is empty, and preset 5 sends "5" because it lies
            // past the end of the list.
            String strPresetName = (_presetNames == null || iPreset > _presetNames.length) ? null : _presetNames[iPreset-1];
            String strPresetValue = strPresetName == null || strPresetName.length() ==0 ? Integer.toString(iPreset) : strPresetName;
            // The name is URI-encoded, so spaces and other reserved characters in a preset name
            // survive inside the query string.
            String strUrl = m_strUrlRoot + String.format(URL_PATH_GOTO_PRESET_DCS2121, Uri.encode(strPresetValue));
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            rc = true;
        }
        else
        {
            String strCameraProviderName = getProvider().getCameraMakeModel();
            if (CAMERA_TRENDNET_TVIP672.equals(strCameraProviderName) ||
                CAMERA_DLINK_5222L.equals(strCameraProviderName) ||
                CAMERA_DLINK_5029.equals(strCameraProviderName) ||
                CAMERA_DLINK_DVS310.equals(strCameraProviderName))
            {
                // The same index fills both presetId and index, and it is zero-based, so preset 1
                // is sent as 0.
                final String URL_PATH_GOTO_PRESET = "/cgi/ptdc.cgi?command=goto_preset_position&presetId=%1$d&index=%1$d";
                String strUrl = m_strUrlRoot + String.format(URL_PATH_GOTO_PRESET, iPreset-1);
                WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                
                // A second, one-based request for the longcctvpst interface follows
                // unconditionally. Whichever interface the camera lacks simply ignores its
                // request.
                final String URL_PATH_GOTO_PRESET_DCS5222 = "/cgi-bin/longcctvpst.cgi?action=goto&number=%1$d";
                strUrl = m_strUrlRoot + String.format(URL_PATH_GOTO_PRESET_DCS5222, iPreset);
                WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                
                rc = true;
            }
        }
        return rc;
    }

    @Override
    public boolean setPreset(int iPreset)
    {
        boolean rc = false;
        
        final String URL_PATH_SETPRESET_DCS2121 = "/eng/admin/cam_control.cgi?presetName=%1$s&command=add";

        if (_presetNames == null)
            _presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML);
        
        if (_presetNames != null)
        {
            String strPresetName = (_presetNames == null || iPreset > _presetNames.length) ? null : _presetNames[iPreset-1];
            // When a preset has no name yet, its number becomes its name. The name is also written
            // into the cached list so a later gotoPreset for that slot sends the same name.
            if (strPresetName == null || strPresetName.length() == 0)
            {
                strPresetName = Integer.toString(iPreset);
                // A preset number beyond the cached list is still sent to the camera but is not
                // recorded, because the array cannot grow.
                if (iPreset <= _presetNames.length)
                    _presetNames[iPreset-1] = strPresetName;
            }
            
            String strUrl = m_strUrlRoot + String.format(URL_PATH_SETPRESET_DCS2121, Uri.encode(strPresetName));
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            rc = true;
        }
        else
        {
            String strCameraProviderName = getProvider().getCameraMakeModel();
            if (CAMERA_TRENDNET_TVIP672.equals(strCameraProviderName) ||
                CAMERA_DLINK_5222L.equals(strCameraProviderName) ||
                CAMERA_DLINK_5029.equals(strCameraProviderName) ||
                CAMERA_DLINK_DVS310.equals(strCameraProviderName))
            {
                // Name and number both take the one-based preset value, so preset 4 is stored as
                // name 4, number 4.
                final String URL_PATH_SETPRESET_DCS5222 = "/cgi-bin/longcctvpst.cgi?action=add&name=%1$d&number=%1$d";
                String strUrl = m_strUrlRoot + String.format(URL_PATH_SETPRESET_DCS5222, iPreset);
                WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                
                rc = true;
            }
        }
        return rc;
    }
    
    /**
     * Audio transport chosen by createAudio: -1 means not yet probed, 0 means use ACAS playback, 1
     * means use RTSP.
     */
    int _iUseRstp = -1;
    /**
     * Relative step sizes for pan and tilt; -1 means they have not been read from the camera yet.
     */
    int _iSpeedPan = -1;
    int _iSpeedTilt = -1;
    
    @Override
    public boolean panKeyDown(PanDirection pan)
    {
        boolean rc = false;

        String strUrl = null;
        final String URL_PATH_PTZ_DCS2121 = "/cgi/ptdc.cgi?command=set_relative_pos&posX=%1$s%2$d&posY=0";
        final String URL_PATH_PTZ_TRENDNET672 = "/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=%1$s%2$d";

        // The step sizes are loaded once per instance, on the first key press.
        if (_iSpeedPan < 0)
        {
            // smaller default step for these models
            String strCameraProviderName = getProvider().getCameraMakeModel();
            // The fallback step is 20, or 10 for the four models listed, and is used when the
            // camera's script does not yield a number.
            int iSpeedDefault = 20;
            if (CAMERA_DLINK_5222L.equals(strCameraProviderName) ||
                CAMERA_TRENDNET_TVIP672.equals(strCameraProviderName) ||
                CAMERA_DLINK_5635.equals(strCameraProviderName) ||
                CAMERA_TRENDNET_612.equals(strCameraProviderName))
                iSpeedDefault = 10;

            // get pan/tilt values from ptz_dlink.js
            String strUrl2 = m_strUrlRoot + "/ptz_dlink.js";
            String strText = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
            // Only the script text after the %conttiltspeed% marker is searched. The quoted
            // argument of GV(...) that follows each speed variable is taken as that axis's step.
            String strContHtml = StringUtils.getValueBetween(strText, "%conttiltspeed%", null);
            
            String strSpeedPan = StringUtils.getValueBetween(strContHtml, "g_longpanspeed=parseInt(GV(\"", "\"");
            String strSpeedTilt = StringUtils.getValueBetween(strContHtml, "g_longtiltspeed=parseInt(GV(\"", "\"");
            
            _iSpeedPan = StringUtils.toint(strSpeedPan, iSpeedDefault);
            _iSpeedTilt = StringUtils.toint(strSpeedTilt, iSpeedDefault);
        }
            
        switch (pan)
        {
        case Up:
            {
                // An empty sign prefix gives a positive offset, so with a tilt step of 10 Up sends
                // posY=10 and Down sends posY=-10.
                strUrl = m_strUrlRoot + String.format(URL_PATH_PTZ_TRENDNET672, "", _iSpeedTilt);
            }
            break;
        case Down:
            {
                strUrl = m_strUrlRoot + String.format(URL_PATH_PTZ_TRENDNET672, "-", _iSpeedTilt);
            }
            break;
        case Left:
            strUrl = m_strUrlRoot + String.format(URL_PATH_PTZ_DCS2121, "-", _iSpeedPan);
            break;
        case Right:
            strUrl = m_strUrlRoot + String.format(URL_PATH_PTZ_DCS2121, "", _iSpeedPan);
            break;
        }

        if (strUrl != null)
        {
            String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            // Unlike most commands here, success depends on getting any text reply back from the
            // camera.
            rc = strText != null;
        }

        return rc;
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
    {
        boolean rc = false;

        String strUrl = null;
        // The %s slot takes only a sign, so IN sends zoom_mag=0.3 and OUT sends zoom_mag=-0.3 on
        // every press.
        final String URL_PATH_ZOOM = "/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=%s0.3";
        
        switch (zoom)
        {
        case IN:
            strUrl = m_strUrlRoot + String.format(URL_PATH_ZOOM, "");
            break;
        case OUT:
            strUrl = m_strUrlRoot + String.format(URL_PATH_ZOOM, "-");
            break;
        }

        if (strUrl != null)
        {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            rc = true;
        }

        return rc;
        
    }

    @Override
    public boolean setRelay(int iRelay, boolean bOn)
    {
        boolean success = false; 

        boolean bOk = false;
        String strCameraProviderName = getProvider().getCameraMakeModel();
        if (CAMERA_TRENDNET_TVIP672.equals(strCameraProviderName) ||
                CAMERA_DLINK_5222L.equals(strCameraProviderName) ||
                CAMERA_DLINK_5029.equals(strCameraProviderName) ||
                CAMERA_DLINK_DVS310.equals(strCameraProviderName))
        {
            String strUrl = m_strUrlRoot + "/vb.htm?language=ie&giooutalwayson=1:" + (bOn ? "1" : "0");
            String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,  15000);
            // Only a reply beginning with "OK" counts as confirmed; a null reply counts as
            // failure.
            bOk = strText != null && strText.startsWith("OK"); 

            // The DCS-5222L is excluded, so even a confirmed vb.htm change on that model is
            // followed by the gpioCtrl request.
            if (bOk && !CAMERA_DLINK_5222L.equals(strCameraProviderName))
            {
                success = bOk;
            }
        }

        if (!success)
        {
            // The fallback's reply is not checked, so whenever this request is sent the method
            // returns true.
            String strUrl = m_strUrlRoot + "/dev/gpioCtrl.cgi?out1=" + (bOn ? "1" : "0");
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bOk = true;
            success = bOk;
        }
        
        return success;
    }
    
    @Override
    public AudioStub createAudio()
    {
        String strUrlP = m_strUrlRoot + "/audio/ACAS.cgi";
        String strUrlR = m_strUrlRoot + "/dev/speaker.cgi";
        String strUrlRAlt = m_strUrlRoot + "/ipcam/speakstream.cgi"; 

        AudioStub audio = null;

        if (_eHasAudioInVideoStream != null)
        {
            // When the video stream already carries audio, playback comes from that stream. Only
            // recording goes out separately, through speakstream.cgi.
            AudioPushBlocks provider = new AudioPushBlocks(_eHasAudioInVideoStream, 2048);
            audio = provider; 

            AudioDlinkDcs6815.RecordPart recordDelegate = new AudioDlinkDcs6815.RecordPart(strUrlRAlt, getUsername(), getPassword(), audio);
            recordDelegate.setDataBytes(120);
            provider.setRecordOnlyDelegate(recordDelegate);
        }
        else
        {
            // Looks up the digest challenge cached for the MJPEG URL, falling back to the snapshot
            // URL. getMjpegUrl may make a network probe here on the DCS-5222-style models.
            String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(getMjpegUrl(640, 480, true), getUsername(), getPassword(), "GET");
            if (strDigestCacheKey == null)
                strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(getJpegUrl(640, 480, false), getUsername(), getPassword(), "GET");
            
            String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
            if (strDigestHeaderValue != null)
            {
                // A response header is assembled from the cached challenge and stored for each
                // audio URL. This lets the first POST to those URLs answer the digest challenge
                // straight away.
                String strFakeResponseHeader = "WWW-Authenticate: Digest " + strDigestHeaderValue + "\r\n\r\n";
                DigestAuthUtils.storeDigestCacheForResponse(strUrlP, getUsername(), getPassword(), "POST", strFakeResponseHeader);
                DigestAuthUtils.storeDigestCacheForResponse(strUrlR, getUsername(), getPassword(), "POST", strFakeResponseHeader);
                DigestAuthUtils.storeDigestCacheForResponse(strUrlRAlt, getUsername(), getPassword(), "POST", strFakeResponseHeader);
            }
                
            // The ACAS probe runs once per instance. Any status other than 200, including a failed
            // request, switches this instance to RTSP for good.
            if (_iUseRstp < 0)
            {
                _iUseRstp = 0;
                
                int iPlaybackStatusCode = WebCamUtils.getStatusCode(strUrlP, getUsername(), getPassword());
                if (iPlaybackStatusCode != 200)
                    _iUseRstp = 1;
            }
            
            // use RTSP when the ACAS playback URL is not available
            if (_iUseRstp == 1)
            {
                String strUrl = m_strUrlRoot + "/play1.sdp";
                AudioRtspFfmpeg aRtsp = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
                audio = aRtsp;
                // Video is also pulled over RTSP unless option 32 is set on this camera.
                if (!isOptionSet(32L))
                    aRtsp.setRetrieveVideo(true);
                
                AudioDlinkAcasSeries.RecordPart recordDelegate = new AudioDlinkAcasSeries.RecordPart(audio, strUrlR, getUsername(), getPassword());
                aRtsp.setRecordOnlyDelegate(recordDelegate);
            }
            else
            {
                String strUrlPlayBack = strUrlP;
                audio = new AudioDlinkAcasSeries(strUrlPlayBack, strUrlR, strUrlRAlt, getUsername(), getPassword());
            }
        }

        return audio;
    }
    
    @Override
    public EXTRA_LABEL getExtraButtonLabel(int iIndex)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }
    
    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strLabel)
    {
        EXTRA_LABEL[] list = null;
        
        if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
            list = g_extraLabelsPatrol;
        else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
            list = ExtraButtons.g_extraLabelsLight;
        else if (EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
            list = g_extraLabelsAcMode;
        else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
            list = ExtraButtons.g_extraLabelsMotion;
        
        return list;
    }

    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL e)
    {
        boolean rc = false;
        String strUrl = null;
        String strUrlAlt = null; 
        
        String strCameraProviderName = getProvider().getCameraMakeModel();
        // This flag covers a different set of models from the one with the same name in
        // getMjpegUrl, and it only selects the pan and patrol alternates.
        boolean bDcs5222 = 
                CAMERA_DLINK_5605.equals(strCameraProviderName) ||
                CAMERA_TRENDNET_612.equals(strCameraProviderName) ||
                CAMERA_TRENDNET_602.equals(strCameraProviderName) ||
                CAMERA_DLINK_5222L.equals(strCameraProviderName);
        
        final String URL_PATH_DAYNIGHT_DCS5222 = "/eng/admin/adv_audiovideo.cgi?irMode=%d";
        final String URL_PATH_DAYNIGHT_DCS5222_ALT = "/vb.htm?dncontrolmode=%d";
        final String URL_PATH_DAYNIGHT_DCS2121 = "/eng/admin/adv_icr.cgi?ICRMode=%d";
        final String URL_PATH_LIGHT_DCS2121 = "/dev/ir_ctrl.cgi?ir=%d";
        final String URL_PATH_LIGHT_DCS2121_ALT = "/vb.htm?irledmode=%d";
        final String URL_PATH_PAN_DCS2121 = "/cgi/ptdc.cgi?command=single_pan";
        final String URL_PATH_PAN_DCS2121_ALT = "/cgi/ptdc.cgi?command=pan-pan";
        final String URL_PATH_PATROL_DCS2121 = "/cgi/ptdc.cgi?command=single_patrol";
        final String URL_PATH_PATROL_DCS2121_ALT = "/cgi/ptdc.cgi?command=pan_patrol";
        final String URL_PATH_PAN_DCS5222 = "/cgi/ptdc.cgi?command=pan_patrol";
        final String URL_PATH_PATROL_DCS5222 = "/cgi/ptdc.cgi?command=user_patrol";
        final String URL_PATH_STOP = "/cgi/ptdc.cgi?command=stop";
        final String URL_PATH_MOTION_DCS2121 = "/eng/admin/mot_detect.cgi?enable=%d&pirEnable=%d";
        final String URL_PATH_MOTION_DCS2121_ALT = "/vb.htm?motionenable=%d&pirenable=%d";
        switch (e)
        {
        case MODE_DEFAULT:
            // The three day/night buttons use different numeric codes for each interface. Default,
            // day and night send irMode 0, 2 and 3, and ICRMode 0, 1 and 2. The four vb.htm models
            // instead send dncontrolmode 0 (with irledmode 2), 1 and 2.
            strUrl = m_strUrlRoot + String.format(URL_PATH_DAYNIGHT_DCS5222, 0);
            if ("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-5029".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DVS-310".equals(getProvider().getCameraMakeModel()))
                strUrlAlt = m_strUrlRoot + "/vb.htm?dncontrolmode=0&irledmode=2"; 
            else
                strUrlAlt = m_strUrlRoot + String.format(URL_PATH_DAYNIGHT_DCS2121, 0);    
            break;
        case DAY_MODE:
            strUrl = m_strUrlRoot + String.format(URL_PATH_DAYNIGHT_DCS5222, 2);
            if ("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-5029".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DVS-310".equals(getProvider().getCameraMakeModel()))
                strUrlAlt = m_strUrlRoot + String.format(URL_PATH_DAYNIGHT_DCS5222_ALT, 1); 
            else
                strUrlAlt = m_strUrlRoot + String.format(URL_PATH_DAYNIGHT_DCS2121, 1);    
            break;
        case NIGHT_MODE:
            strUrl = m_strUrlRoot + String.format(URL_PATH_DAYNIGHT_DCS5222, 3);
            if ("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-5029".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DVS-310".equals(getProvider().getCameraMakeModel()))
                strUrlAlt = m_strUrlRoot + String.format(URL_PATH_DAYNIGHT_DCS5222_ALT, 2); 
            else
                strUrlAlt = m_strUrlRoot + String.format(URL_PATH_DAYNIGHT_DCS2121, 2);    
            break;
        case LIGHT_ON:
            // IR light on and off always goes to ir_ctrl.cgi. Only the four vb.htm models also get
            // the irledmode alternate; other models get no second request.
            strUrl = m_strUrlRoot + String.format(URL_PATH_LIGHT_DCS2121, 1);
            if ("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-5029".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DVS-310".equals(getProvider().getCameraMakeModel()))
                strUrlAlt = m_strUrlRoot + String.format(URL_PATH_LIGHT_DCS2121_ALT, 1); 
            break;
        case LIGHT_OFF:
            strUrl = m_strUrlRoot + String.format(URL_PATH_LIGHT_DCS2121, 0);
            if ("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-5029".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) ||
                    "DLink DVS-310".equals(getProvider().getCameraMakeModel()))
                strUrlAlt = m_strUrlRoot + String.format(URL_PATH_LIGHT_DCS2121_ALT, 0); 
            break;
        case PAN_HORZ:
            strUrl = m_strUrlRoot + URL_PATH_PAN_DCS2121;
            if (bDcs5222)
                strUrlAlt = m_strUrlRoot + URL_PATH_PAN_DCS5222;
            else
                strUrlAlt = m_strUrlRoot + URL_PATH_PAN_DCS2121_ALT;
            break;
        case PATROL:
            strUrl = m_strUrlRoot + URL_PATH_PATROL_DCS2121;
            if (bDcs5222)
                strUrlAlt = m_strUrlRoot + URL_PATH_PATROL_DCS5222;
            else
                strUrlAlt = m_strUrlRoot + URL_PATH_PATROL_DCS2121_ALT;
            break;
        case STOP:
            // Stop has no alternate, so it is one request for every model.
            strUrl = m_strUrlRoot + URL_PATH_STOP;
            break;

        case MOTION_ON:
        case MOTION_OFF:
            {
                // Motion detection and PIR detection are always switched together, on the vb.htm
                // interface for the four listed models and on mot_detect.cgi for all others.
                boolean bOn = EXTRA_LABEL.MOTION_ON.equals(e);
                if ("DLink DCS-5222L".equals(getProvider().getCameraMakeModel()) ||
                        "DLink DCS-5029".equals(getProvider().getCameraMakeModel()) ||
                        "DLink DCS-2630L".equals(getProvider().getCameraMakeModel()) ||
                        "DLink DVS-310".equals(getProvider().getCameraMakeModel()))
                    strUrl = m_strUrlRoot + String.format(URL_PATH_MOTION_DCS2121_ALT, bOn ? 1 : 0, bOn ? 1 : 0);
                else
                    strUrl = m_strUrlRoot + String.format(URL_PATH_MOTION_DCS2121, bOn ? 1 : 0, bOn ? 1 : 0);
            }
            break;
        }
        
        // Any button not handled above leaves strUrl null and returns false. Handled buttons
        // return true without any reply being checked.
        if (strUrl != null)
        {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strUrlAlt != null)
            {
                WebCamUtils.loadWebCamTextManual(strUrlAlt, getUsername(), getPassword(), 15000);
            }
            
            rc = true;
        }
        
        return rc;
    }

	/**
	 * Top-level extra buttons, in display order. Each entry is a submenu label that
	 * getExtraButtonList resolves.
	 */
	final static EXTRA_LABEL g_extraLabels[] = 
    {
	    EXTRA_LABEL.PATROL_OPTIONS,
	    EXTRA_LABEL.LIGHT_OPTIONS,
	    EXTRA_LABEL.AC_MODE_OPTIONS,
	    EXTRA_LABEL.MOTION_OPTIONS
    };

    /**
     * Patrol submenu: continuous horizontal pan, preset patrol, and stop.
     */
    static final EXTRA_LABEL g_extraLabelsPatrol[] = new EXTRA_LABEL[] 
    {
            EXTRA_LABEL.PAN_HORZ,
            EXTRA_LABEL.PATROL,
            EXTRA_LABEL.STOP
    };
    
    /**
     * Day/night submenu. Its order matches the MODE_DEFAULT, DAY_MODE and NIGHT_MODE cases in
     * extraButtonKeyDown.
     */
    static final EXTRA_LABEL g_extraLabelsAcMode[] = new EXTRA_LABEL[] 
    {
        EXTRA_LABEL.MODE_DEFAULT,
        EXTRA_LABEL.DAY_MODE,
        EXTRA_LABEL.NIGHT_MODE
    };
}
