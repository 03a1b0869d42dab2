/*
 * Drives a network camera whose stream and audio come from a media host and port that are found at
 * login. The static getToken posts the credentials to login.fcgi, reads the token and the cookie,
 * asks netconf_get.fcgi for the stream address, and caches all of it in the HostInfo shared per
 * url root and class. URL builders, LED and motion switches and logout all read that cached state.
 * Writes to it are guarded by locking the HostInfo, and cached sessions are reset once they are
 * five minutes old.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraTpLinkNc200 extends CameraStubMjpeg {
    final static String TAG = CameraTpLinkNc200.class.getSimpleName();
    public static final String CAMERA_TPLINK_NC200 = "TP-Link NC200";
    /**
     * Handed unchanged to the provider's base class in CameraProvider's constructor.
     */
    final static int CAPABILITIES = 4097;
    
    /************************************************************************************************/
    public CameraTpLinkNc200(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(camProvider, strUrlRoot, strUsername, strPassword);
    }
    
    /************************************************************************************************/
    final static String URL_PATH_MJPEG = "/stream/getvideo";

    /************************************************************************************************/
    
    @Override
    void resetPaths(boolean bResetJpeg, boolean bResetMjpeg) {
        // The shared host cache and the ffmpeg audio paths are cleared before the base class
        // resets its own paths, so the next getToken logs in again.
        HostInfo.clear(m_strUrlRoot);
        resetAudioPathsFfmpeg();
        super.resetPaths(bResetJpeg, bResetMjpeg);
    }
    
    /**
     * resets the cached session once it is older than 5 minutes.
     */
    void resetPathsIfNeeded()
    {
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hi) {
            // Only sessions that hold a key can expire, so hosts in mode "2" (no login page) are
            // never reset here; 5 * 60 * 1000 = 300000 ms.
            if ( hi._strSessionKey != null && System.currentTimeMillis() - hi._miscTime > (5 * 60 * 1000))
                resetPaths(true, true);
        }
    }

    /**
     * logs in and caches session key and stream host/port in the host info.
     */
    static public HostInfo getToken(String strUrlRoot, String strUsername, String strPassword, CameraInterface cam)
    {
        HostInfo hi = HostInfo.getHostInfo(strUrlRoot, cam.getClass());
        // Lock-free fast path: mode "2" or an existing key returns the cached info at once, even
        // though mode "2" has a null key.
        if ( StringUtils.equals((String)hi._miscData, "2") || hi._strSessionKey != null )
            return hi;

        synchronized (hi) {
            // Checked again under the lock, because another thread may have finished logging in
            // while this one waited.
            if ( hi._strSessionKey != null )
                return hi;

            String strSessionKey = null;
            ArrayList<Header> listHeaders = null;
            String strUrl = strUrlRoot + "/login.fcgi";
            // When called from the instance getToken, the password is already base64 through the
            // getPassword override, so "abc" is sent as Password=YWJj.
            String strPostData = String.format("Username=%1$s&Password=%2$s", EncodingUtils.urlEncode(strUsername), EncodingUtils.urlEncode(strPassword));  
            ArrayList<Header> listHeadersUrl = new ArrayList<Header>();
            String strPageHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strPostData, listHeadersUrl);
            String strUrlRootMedia;
            int iPortMedia;
            // A null page together with a 404 status means the camera has no login page, and it
            // streams from the url root's own host and port.
            if ( strPageHtml == null && 
                    WebCamUtils.getLastUrlResponse().getStatusCode() == 404 ) {
                // no login page, stream from the url root host and port
                Ptr<String> hostOnly = new Ptr<String>();
                Ptr<Integer> port = new Ptr<Integer>();
                WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, hostOnly, port, null);
                strUrlRootMedia = hostOnly.get();
                iPortMedia = port.get();
                // Mode "2" marks a host without login; the session key stays null, so the media
                // fields are used without a token.
                hi._miscData = "2";
            } else {
                strSessionKey = StringUtils.getValueBetween(strPageHtml, "\"token\":\"", "\"");
                // Returning null caches nothing, so the next call tries to log in again.
                if ( StringUtils.isEmpty(strSessionKey) )
                    return null;

                String strCookie = WebCamUtils.getHeaderValue(listHeadersUrl, "Set-Cookie");
                if ( StringUtils.isEmpty(strCookie) )
                    return null;

                // Mode "1" marks a session with a token and a cookie, and it is set only after
                // both were found.
                hi._miscData = "1";
                
                listHeaders = new ArrayList<Header>();
                // The cookie from the login reply authenticates the later requests, including the
                // LED, motion and logout posts, through hi._headers.
                listHeaders.add( new Header("Cookie", strCookie) );

                // fetch network config for the stream ip and port.
                strUrl = strUrlRoot + "/netconf_get.fcgi";
                strPostData = "";
                strPageHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, listHeaders, 15000, strPostData);
                
                String strIp = StringUtils.getValueBetween(strPageHtml, "\"wlan_ip\":\"", "\"");
                // The device returns wlan_ip base64-encoded, so it is decoded before use as a host
                // name.
                strUrlRootMedia = StringUtils.toString(EncodingUtils.base64Decode(strIp));
                if ( StringUtils.isEmpty(strUrlRootMedia) ) {
                    // no wlan ip returned, fall back to the host of the url root.
                    Ptr<String> ip = new Ptr<String>();
                    WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, ip, null, null);
                    strUrlRootMedia = ip.get();
                }
                strIp = StringUtils.getValueBetween(strPageHtml, "\"stream_wlan_port\":\"", "\"");
                strIp = StringUtils.toString(EncodingUtils.base64Decode(strIp));
                // The stream port is base64-encoded as well, and 8080 is the default passed to
                // toint.
                iPortMedia = StringUtils.toint(strIp, 8080);
                
                // allow input portOverrides to change default.
                int iPortOverride = StringUtils.toint(cam.getPortOverrides().get("Stream"), -1);
                // Only a positive "Stream" override from the provider replaces the port, since -1
                // is the value used when none is set.
                if ( iPortOverride > 0 )
                    iPortMedia = iPortOverride;
            }

            // All session fields are written together under the lock, and _miscTime starts the
            // five-minute age that resetPathsIfNeeded checks.
            hi._headers = listHeaders;
            hi._strSessionKey = strSessionKey;
            hi._miscString = strUrlRootMedia;
            hi._iMediaPort = iPortMedia;
            hi._miscTime = System.currentTimeMillis();
        }
        
        return hi;
    }
    
    /**
     * Expires an old session first, then logs in or reuses the cache, and returns the token, which
     * is null in mode "2" or on failure.
     */
    public String getToken()
    {
        resetPathsIfNeeded();
        HostInfo hi = getToken(m_strUrlRoot, getUsername(), getPassword(), this);
        if ( hi == null )
            return null;
        // use the session cookie headers for requests.
        if ( hi._strSessionKey != null && _headers == null )
            _headers = hi._headers;
        return hi._strSessionKey;
    }
    
    /************************************************************************************************/
    @Override
    public String getMjpegUrl(int iScreenResX, int iScreenResY, boolean bCachedOnly) // override
    {
        // Called for its side effect of filling the cache; the resolution and bCachedOnly
        // arguments are not used.
        getToken();
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // A null mode means login failed, so there is no media host to stream from.
        if ( hi._miscData == null )
            return null;
        return "http://" + hi._miscString + ":" + hi._iMediaPort + URL_PATH_MJPEG;
    }
    
    /************************************************************************************************/
    static public String getPasswordEncoded(String strPassword)
    {
        // A null password is encoded as the base64 of an empty string.
        String strPwdB64 = EncodingUtils.base64Encode((strPassword == null ? "" : strPassword).getBytes());
        return strPwdB64;
    }
    
    @Override
    public String getPassword()
    {
        // Every caller of getPassword, including login and audio, receives the base64 form, never
        // the raw password.
        String strPwdB64 = getPasswordEncoded(super.getPassword());
        return strPwdB64;
    }
    
    /************************************************************************************************/
    /**
     * logs out the cached session and closes the host info.
     */
    static public void internalLogout(String strUrlRoot, Class classType)
    {
        HostInfo hi = HostInfo.getHostInfo(strUrlRoot, classType);
        // Without a session key there is nothing to log out, so mode "2" hosts are not closed
        // here.
        if ( hi._strSessionKey == null )
            return;
        synchronized (hi) {
            // The flag is set around the logout post, and the finally block clears it and closes
            // hi even if the post throws.
            WebCamUtils.setIgnoreThreadCancelled(true);
            try {
                String strUrl = strUrlRoot + "/logout.fcgi";
                String strPostData = "token=" + hi._strSessionKey;  
                WebCamUtils.postWebCamTextManual(strUrl, null, null, hi._headers, 15000, strPostData);
            } finally {
                WebCamUtils.setIgnoreThreadCancelled(false);
                hi.close();
            }
        }
    }
    
    @Override
    public void logout() {
        internalLogout(m_strUrlRoot, getClass());
        // The device session is ended before the base class's own logout runs.
        super.logout();
    }

    /************************************************************************************************/
    @Override
    public AudioStub createAudio() { // override
        getToken();
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        // Same guard as getMjpegUrl: audio needs a mode set by a successful getToken.
        if ( hi._miscData == null )
            return null;

         final String URL_PATH = "/stream/getaudioblock";
        String strAudioUrl = "http://" + hi._miscString + ":" + hi._iMediaPort + URL_PATH;
        // The credentials passed here are the base64 password from the getPassword override.
        AudioWavePcmMjpegBoundaries audioStub = new AudioWavePcmMjpegBoundaries(strAudioUrl, getUsername(), getPassword());
        return audioStub;
    }

    
    /***************************************************************************/
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
        ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
        ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
    };
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
        // Resolves the index against the two top-level groups, light and motion.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
    }
    
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strKey) {
        // Maps a group label to its submenu; any other key returns null.
        ExtraButtons.EXTRA_LABEL[] output = null;
        if ( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strKey) ) {
            output = ExtraButtons.g_extraLabelsLight;
        } else if ( ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strKey) ) {
            output = ExtraButtons.g_extraLabelsMotion;
        }
        return output;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraEnum) {
        boolean output = false;
        String strPageHtml = null;

        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        String strUrl = null;
        String strPostData = null;
        // Labels other than the four handled here leave strUrl null, so nothing is posted and
        // false is returned.
        switch (extraEnum) {
        case LIGHT_OFF:
        case LIGHT_ON: {
            boolean bLightOn = ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(extraEnum);
            strUrl = m_strUrlRoot + "/ledsetting.fcgi";
            // Uses the session key already cached in hi; it does not call getToken first. For
            // example, LIGHT_ON posts enable=1.
            strPostData = String.format("enable=%1$d&token=%2$s", (bLightOn ? 1 : 0), hi._strSessionKey);  
            break;
        }
        case MOTION_OFF:
        case MOTION_ON: {
            boolean bMotionOn = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(extraEnum);
            strUrl = m_strUrlRoot + "/mdconf.fcgi";
            strPostData = String.format("is_enable=%1$d&token=%2$s", (bMotionOn ? 1 : 0), hi._strSessionKey);  
            break;
        }
        }
        if ( strUrl != null ) {
            strPageHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, hi._headers, 15000, strPostData);
            // A switch counts as successful only when the reply contains errorCode":0.
            if ( StringUtils.contains(strPageHtml, "errorCode\":0") )
                output = true;
        }
        
        return output;
    }
    
    
    /***********************************************************************************************/
    /***********************************************************************************************/
    /***********************************************************************************************/
    static public class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String category, String friendlyName) {
            // Passes the fixed CAPABILITIES value to the base class.
            super(category, friendlyName, CAPABILITIES);
        }

        /************************************************************************************************/
        @Override
        public String getComment() {
            return "Must enable UPnP in camera's settings. UPnP may fail so check setup using IE Browser from outside WAN.";
        }

        /************************************************************************************************/
        @Override
        public int getPortOverrideCount() {
            // A single override slot, whose "Stream" value getToken reads as the media port.
            return 1;
        }
        
        @Override
        public String getPortOverrideName(int iIndex) {
            // Returns the same name for any index, which matches the single slot counted above.
            String strOutput = "Stream";
            return strOutput;
        }
        
        /************************************************************************************************/
    }
    /***********************************************************************************************/
    /***********************************************************************************************/

}
