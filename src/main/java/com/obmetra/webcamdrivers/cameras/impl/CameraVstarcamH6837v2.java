/*
 * Drives an MJPEG network camera over HTTP CGI requests. It builds snapshot and stream URLs, sends
 * pan, preset, relay, image-setting, light, patrol and AC-mode commands, and picks an audio
 * source. The stream URL getters resolve the real URL root through RedirectUtils and cache it in
 * _strRealUrlRoot. Every other request starts with that root, so one of those getters has to run
 * before the command methods. Most requests append the strPostfix credentials and call
 * WebCamUtils.loadWebCamTextManual with a 15 second timeout, treating any non-null reply as
 * success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837v2 extends CameraStubMjpeg {

    final static String TAG = CameraVstarcamH6837v2.class.getSimpleName();    
    
    /**
     * Hands CAPABILITIES to ClassStub together with the category and model, and returns a fixed
     * note about audio as its comment.
     */
    static public class CameraProvider extends ClassStub {
        public CameraProvider(final String strCategory, final String strModel) {
            super(strCategory, strModel, CAPABILITIES); }
        @Override public String getComment(){
            return "Audio requires newer firmware and maybe poor quality."; } }
    
    public final static String CAMERA_VSTARCAM_H6837WI_V2 = "H6837WI (2)";
    public final static String CAMERA_EASYN_H6_837 = "EasyN H6-837";
    public final static String CAMERA_EASYSE_H3E = "EasySE H3e";
    public final static String CAMERA_POLAROID_IP810W = "Polaroid IP810W";
    public final static String CAMERA_VSTARCAM_F6836W_2 = "Vstarcam F6836W (2)";
    public final static String CAMERA_VSTARCAM_H3867WI_2 = "Vstarcam H3867WI (2)";
    public final static String CAMERA_WANSCAM_AH_C2WA_B168 = "Wanscam AH-C2WA-B168";
    final static String URL_PATH_IMAGE = "/snapshot.cgi?";
    final static String URL_PATH_MJPEG = "/videostream.cgi?";
    
    /**
     * Top-level extra buttons. The three *_OPTIONS entries stand for sub-lists, which
     * getExtraButtonList resolves by label.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
        EXTRA_LABEL.BRIGHTNESS_DECR,
        EXTRA_LABEL.BRIGHTNESS_INCR,
        EXTRA_LABEL.CONTRAST_DECR,
        EXTRA_LABEL.CONTRAST_INCR,
        EXTRA_LABEL.PATROL_OPTIONS,
        EXTRA_LABEL.LIGHT_OPTIONS,
        EXTRA_LABEL.AC_MODE_OPTIONS
    };
    
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
        EXTRA_LABEL.PAN_HORZ,
        EXTRA_LABEL.PATROL,
        EXTRA_LABEL.STOP
    };
    
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = {
        EXTRA_LABEL.INDOOR_50HZ_MODE,
        EXTRA_LABEL.INDOOR_60HZ_MODE,
        EXTRA_LABEL.OUTDOOR_MODE
    };
    
    final static int CAPABILITIES = 21005;

    /**
     * Each entry pairs a make and model with one of the model constants above. A new array is
     * built on every call.
     */
    public static CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CompatibleMakeModel[] {
            new CompatibleMakeModel("ESKY", "ESKY C5900", CAMERA_EASYN_H6_837),
            new CompatibleMakeModel("EasyN", "EasyN H6-186B", CAMERA_EASYN_H6_837),
            new CompatibleMakeModel("TPE Cam", "TPE Cam H6-837", CAMERA_EASYN_H6_837),
            new CompatibleMakeModel("ATZ Tech", "ATZ Tech ATZ-CH007", CAMERA_EASYN_H6_837),
            new CompatibleMakeModel("Alecto", "Alecto DVP/IVM-150", CAMERA_VSTARCAM_H6837WI_V2),
            new CompatibleMakeModel("SunEyes", "SunEyes SP-H01W", CAMERA_VSTARCAM_H6837WI_V2),
            new CompatibleMakeModel("Ducki", "Ducki MIPC2-H", CAMERA_VSTARCAM_H6837WI_V2),
        };
    }
    
    /**
     * The real root stays null until a stream URL getter resolves it. The RTSP user, password and
     * port are filled only by updateCustomState from get_params.cgi.
     */
    String _strRealUrlRoot,
        _strRtspUsername, _strRtspPassword;
    int _iRtspPort;    
    
    public CameraVstarcamH6837v2(final CameraProviderInterface parentClass,
            final String strUrlRoot, final String strUsername,
            final String strPassword) {        
        super(parentClass, strUrlRoot, strUsername, strPassword);
    }

    
    /**
     * The value -1 means not yet read from the camera. updateCustomState treats m_iContrast == -1
     * as its "not loaded" flag.
     */
    boolean m_bUseMjpeg = true;
    int m_iMode = -1;
    int m_iBrightness = -1;
    int m_iContrast = -1;
    
    /**
     * Field initialisers run after the superclass constructor, so the encoded credentials are read
     * once at construction and reused for every request.
     */
    String strPostfix = String.format(
        "user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
    @Override
    protected String getJpegUrl(final int iScreenWidth, final int iScreenHeight, 
            final boolean bIsVisible){
        // The root is resolved lazily. If the redirect lookup yields null, this returns null and
        // the lookup is tried again on the next call.
        if( _strRealUrlRoot == null )
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        return _strRealUrlRoot == null ? null : _strRealUrlRoot + URL_PATH_IMAGE + strPostfix; }
    
    @Override protected String getMjpegUrl(final int iScreenWidth, final int iScreenHeight, 
            final boolean bIsVisible){
        // Shares the _strRealUrlRoot cache with getJpegUrl, so whichever getter runs first fills
        // it for both.
        if( _strRealUrlRoot == null )
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        return _strRealUrlRoot == null ? null : _strRealUrlRoot + URL_PATH_MJPEG + strPostfix; }
    
    @Override public boolean gotoPreset(int iPreset){
        // The preset number goes out as the sit parameter with command 15. The result only reports
        // whether the camera sent any reply.
        String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=15&sit=" + iPreset;
        strUrl += "&" + strPostfix;
        final String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return text != null; }

    @Override public boolean panKeyDown(final PanDirection pan) {
        boolean output = false;
        String strUrl = null;
        // Only these four directions map to a command, for example Left sends command=3. Any other
        // direction leaves strUrl null, so no request is made and false is returned.
        switch( pan ){
            case Left:{
                strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=3"; break; }
            case Right:{
                strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=6"; break; }
            case Up:{
                strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=1"; break; }
            case Down:{
                strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=2"; break; }}        
        if( strUrl != null ){
            strUrl += "&" + strPostfix;
            final String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = text != null; }
        return output; }
    
    @Override public boolean setRelay(int iRelay, boolean value) {
        // A true value sends command 94 and false sends 95. Success needs the reply to begin with
        // "ok", which is stricter than the other commands, where any reply counts.
        String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + (value ? 94 : 95);
        strUrl += "&" + strPostfix;
        final String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return text != null && text.startsWith("ok"); }

    static final int AUDIO_TYPE_RTSP = 0;
    static final int AUDIO_TYPE_SPEECH_TRANSMIT = 1;
    int _iAudioType = -1;
    @Override public AudioStub createAudio() {
        AudioStub output = null;
        String strUrl = _strRealUrlRoot + "/videostream.asf?" + strPostfix;
        // The camera is probed only once. A 404 on videostream.asf switches to the speech-transmit
        // source, and any other status keeps RTSP. The choice is cached in _iAudioType, so later
        // calls skip the probe.
        if( _iAudioType == -1 ) {
            _iAudioType = AUDIO_TYPE_RTSP;
            final int iStatusCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
            if( iStatusCode == 404 ) _iAudioType = AUDIO_TYPE_SPEECH_TRANSMIT;
        }
        if( _iAudioType == AUDIO_TYPE_RTSP ) {
            final AudioFfmpeg audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
            audio.setRetrieveVideo(true);
            output = audio;
        } else if( _iAudioType == AUDIO_TYPE_SPEECH_TRANSMIT ) {
            // The fallback plays audiostream.cgi with streamid 2. It also passes a livestream.cgi
            // URL with streamid 3, audio=0 and an empty filename as the record URL.
            strUrl = _strRealUrlRoot + "/audiostream.cgi?streamid=2&" + strPostfix;
            final String strUrlRecord = _strRealUrlRoot + "/livestream.cgi?" + strPostfix +
                "&streamid=3&audio=0&filename=";
            output = new AudioVstarcamH6837V2FoscamClone(strUrl, strUrlRecord, getUsername(), getPassword());
        }
        return output;
    }

    /**
     * Index lookup is delegated to ExtraButtons over the top-level g_extraLabels list.
     */
    @Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex); }
    
    @Override public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(final String strLabel) {
        EXTRA_LABEL[] output = null;
        // Matches on label text. A null or unknown label fails every equals check and returns
        // null.
        if( EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel) )
            output = g_extraLabelsPatrol;
        else if( EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel) )
            output = ExtraButtons.g_extraLabelsLight;
        else if( EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel) )
            output = g_extraLabelsAcMode;
        return output; }
    
    /**
     * Finds the first "key=" and returns the text up to the next ';', or up to the end if there is
     * none. For example, "vbright=96;vcontrast=128" with key "vbright" starts at index 8, stops at
     * the ';' at index 10 and returns "96". A missing key gives null.
     */
    public static String getConfigValue(final String strConfig, final String strKey) {
        String output = null;
        final String strFind = strKey + "=";
        int iStart = strConfig.indexOf(strFind);
        if( iStart >= 0 ) {
            iStart += strFind.length();
            final int iEnd = strConfig.indexOf(';', iStart);
            output = iEnd < 0 ? strConfig.substring(iStart) : strConfig.substring(iStart, iEnd);
        }
        return output; }
    
    /** @return true if able to read state */
    public boolean updateCustomState() {
        // The camera is contacted only while contrast is still unread. After one successful read
        // the cached values are reused. A failed read leaves -1, returns false and retries on the
        // next call.
        if( m_iContrast == -1 ) {
            String strUrl = _strRealUrlRoot + "/get_params.cgi";
            strUrl += "?" + strPostfix;        
            final String strHtml =
                WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if( strHtml != null ) {
                final String strValue = getConfigValue(strHtml, "vbright");
                // The second argument to StringUtils.toint is the fallback: 0x60 (96) for
                // brightness and contrast, 0 for mode and 554 for the RTSP port.
                m_iBrightness = StringUtils.toint(strValue, 0x60);
                m_iContrast = StringUtils.toint(getConfigValue(strHtml, "vcontrast"), 0x60);
                m_iMode = StringUtils.toint(getConfigValue(strHtml, "mode"), 0);
                _strRtspUsername = getConfigValue(strHtml, "rtsp_user");
                _strRtspPassword = getConfigValue(strHtml, "rtsp_pwd");
                _iRtspPort = StringUtils.toint(getConfigValue(strHtml, "rtspport"), 554);
            } }
        return m_iContrast != -1; }
    
    @Override public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra) {
        boolean output = false;
        String strUrl = null;
        switch( extra ){
            case BRIGHTNESS_DECR:{
                // Brightness and contrast are stepped from cached values, so the state must be
                // readable first. If it is not, strUrl stays null and the key press returns false.
                if( updateCustomState() ){
                    // Brightness steps down by 0x10 (16) with a floor of 0x10. From 96 it goes to
                    // 80, and from 16 it stays at 16 because max(16, 0) is 16.
                    m_iBrightness = Math.max(0x10, m_iBrightness-0x10); 
                    strUrl  = _strRealUrlRoot + 
                        "/cgi-bin/camera_control.cgi?param=1&value=" + 
                            m_iBrightness;
                    strUrl += "&" + strPostfix; } 
                break; }
            case BRIGHTNESS_INCR:{
                if( updateCustomState() ){
                    // Steps up by 16 with a ceiling of 0xf0 (240). From 96 it goes to 112, and
                    // from 240 it stays at 240 because min(240, 256) is 240.
                    m_iBrightness = Math.min(0xf0, m_iBrightness+0x10); 
                    strUrl  = _strRealUrlRoot + 
                        "/cgi-bin/camera_control.cgi?param=1&value=" + 
                        m_iBrightness;
                    strUrl += "&" + strPostfix; } 
                break; }
            case CONTRAST_DECR:{
                if( updateCustomState() ){
                    // Contrast is sent as param=2 with the same 16-step, 16 to 240 clamping as
                    // brightness.
                    m_iContrast = Math.max(0x10, m_iContrast-0x10);
                    strUrl  = _strRealUrlRoot + 
                        "/cgi-bin/camera_control.cgi?param=2&value=" + 
                            m_iContrast;
                    strUrl += "&" + strPostfix; } 
                break; }
            case CONTRAST_INCR:{
                if( updateCustomState() ){
                    m_iContrast = Math.min(0xf0, m_iContrast+0x10); 
                    strUrl  = _strRealUrlRoot + 
                        "/cgi-bin/camera_control.cgi?param=2&value=" + 
                            m_iContrast;
                    strUrl += "&" + strPostfix; } 
                break; }
            // The light cases need no cached state and build their request directly.
            case LIGHT_OFF:{
                strUrl = _strRealUrlRoot + 
                    "/cgi-bin/set_ir_gpio.cgi?val=0"; 
                // The light switch authenticates with loginuse/loginpas built from the URL-encoded
                // username and password, not with strPostfix.
                strUrl += String.format("&loginuse=%1$s&loginpas=%2$s", 
                    getUsernameUrlEncoded(), getPasswordUrlEncoded());
                break; }
            case LIGHT_ON:{
                strUrl = _strRealUrlRoot +
                    "/cgi-bin/set_ir_gpio.cgi?val=1";
                strUrl += String.format("&loginuse=%1$s&loginpas=%2$s", 
                    getUsernameUrlEncoded(), getPasswordUrlEncoded());
                break; }
            case PAN_HORZ:{
                // Patrol-menu commands send fixed decoder_control command numbers: 10, 11, 12, and
                // 0 for STOP.
                strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=10";
                strUrl += "&" + strPostfix;
                break; }
            case PAN_VERT:{
                strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=11";
                strUrl += "&" + strPostfix;
                break; }
            case PATROL:{
                strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=12";
                strUrl += "&" + strPostfix;
                break; }
            case STOP:{
                strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command=0";
                strUrl += "&" + strPostfix;
                break; }
            case INDOOR_50HZ_MODE:
            {
                // The mode cases overwrite the cached m_iMode without reading state first, sending
                // 0, 1 or 2 as param=3.
                m_iMode = 0;
                strUrl  = _strRealUrlRoot + 
                    "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
                strUrl += "&" + strPostfix;
                break; }
            case INDOOR_60HZ_MODE:
            {
                m_iMode = 1;
                strUrl  = _strRealUrlRoot + 
                    "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
                strUrl += "&" + strPostfix;
                break; }
            case OUTDOOR_MODE:
            {
                m_iMode = 2;
                strUrl  = _strRealUrlRoot + 
                    "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
                strUrl += "&" + strPostfix;
                break; }
                }
        // Labels with no case here, such as the *_OPTIONS entries, leave strUrl null and return
        // false. Otherwise any reply counts as success.
        if( strUrl != null ){
            final String strHtml =
                WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = strHtml != null; }
        return output; }

}
