/*
 * Drives a camera whose live video comes over RTSP and whose pan, tilt, zoom and presets go over a
 * separate TCP server port that speaks framed XML. getPorts finds both ports, from the cache in
 * HostInfo, from a web login page or, when that page is missing, from a CGI call plus a config
 * query on the server port, and writes them back to HostInfo. createControlIfNeeded opens and logs
 * in the control socket that sendReceiveServerPort, the preset commands and the PTZ commands use,
 * and lostFocus closes it. getBitmap picks between base-class RTSP frames and HTTP snapshots and
 * remembers the choice in _iForceSnapshot, which also decides where createAudio gets sound.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Implements PlaybackUrlCallback so an AudioFfmpeg created by createAudio can ask
 * getRtspPlaybackUrl for a stream.
 */
public class CameraUnknownIpq1658X extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback {
    public static final String CAMERA_UNKNOWN_IPQ1658X = "IPQ1658X";

    static final int CAPABILITIES = 37151;

    static final String TAG = CameraUnknownIpq1658X.class.getSimpleName();

    /**
     * -1 means not yet found; getPorts fills it from HostInfo or the camera, and it is cached in
     * HostInfo's _iMediaPort.
     */
    int _iRtspPort =-1;
    /**
     * Port of the XML control server, cached as text in HostInfo's _miscString; any value above
     * zero also makes getPorts return early.
     */
    int _iServerPort =-1;
    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);

        // Stream 3 fixes getBitmap on snapshots from the start and makes createAudio use
        // AudioFfmpeg, matching the provider comment that suggests stream 3 when RTSP has issues.
        if( "3".equals(strCamInstance) )
        {
            _iForceSnapshot = 1;
        }

    }

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("SaferGuard", "SaferGuard SG-8150", CAMERA_UNKNOWN_IPQ1658X),
                new CameraProviderInterface.CompatibleMakeModel("AOTE", "AOTE W6409G-B", CAMERA_UNKNOWN_IPQ1658X),
        };
    }

    public CameraUnknownIpq1658X(CameraProviderInterface cameraProvider,String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider,strUrlRoot, strUsername, strPassword);
        
        
    }

    boolean getPorts()
    {
        // use the ports cached in HostInfo when they're already known.
        if( _iRtspPort < 0 ) {
            HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            if( hi._iMediaPort > 0 )
            {
                _iRtspPort = hi._iMediaPort;
                _iServerPort = StringUtils.toint(hi._miscString, -1);
            }
        }
        // The server-port check matters during discovery: the 404 path sets _iServerPort and then
        // calls createControlIfNeeded, which calls back into getPorts and must return here instead
        // of probing the web pages a second time.
        if( _iRtspPort > 0 )
            return true;
        if( _iServerPort > 0 )
            return true;

        try {
            // Redirects stay off for every request in the try block, and the finally block turns
            // them back on whichever way the method returns.
            WebCamUtils.setAllowRedirect(false);
            String strUrl = m_strUrlRoot + "/index.asp";
            ArrayList<Header> respHeaders = new ArrayList<Header>();
            String strWebSession = null;
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, respHeaders);
            // A null page splits on the last HTTP status: 404 means there is no web login, so
            // ports come from the CGI and the control server; any other failure falls back to the
            // port in the root URL.
            if( strHtml == null )
            {
                if( WebCamUtils.getLastUrlResponse().getStatusCode() == 404 )
                {
                    strUrl = m_strUrlRoot + "/cgi-bin/getptzport.cgi?t=1415274598621";
                    strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                    _iServerPort = StringUtils.toint(strHtml, -1);
                    
                    // Overrides, keyed RTSP and SERVER as named by CameraProvider, replace
                    // whatever the camera reported.
                    int iPortOverride = StringUtils.toint(getPortOverrides().get("SERVER"), -1);
                    if (iPortOverride > 0) {
                        _iServerPort = iPortOverride;
                    }
                    
                    
                   // ask the server port for the video port.
                   if(_iServerPort > 0 && createControlIfNeeded()) {
                        String strRequestXML = "<?xml version=\"1.0\" encoding=\"GB2312\" ?><XML_TOPSEE><MESSAGE_HEADER Msg_type=\"SYSTEM_CONFIG_GET_MESSAGE\" Msg_code=\"600\" Msg_flag=\"0\"/><MESSAGE_BODY/></XML_TOPSEE>";
                        // Up to three config queries, stopping at the first VideoPort attribute
                        // (or RTSP override) that gives a positive port.
                        for (int r = 0; r < 3; r++) {
                            String strResponseXML = sendReceiveServerPort(strRequestXML);
                            String strPort = StringUtils.getValueBetween(strResponseXML, "VideoPort=\"", "\"");
                            _iRtspPort = StringUtils.toint(strPort, -1);

                            iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
                            if (iPortOverride > 0) {
                                _iRtspPort = iPortOverride;
                            }
                            
                            if( _iRtspPort > 0 )
                                break;
                        }
                    }

                    return(_iRtspPort > 0);
                }
                else
                {
                    // Takes the port written in m_strUrlRoot itself, with -1 as the default, and
                    // reports success.
                    Ptr<Integer> rPort = new Ptr<Integer>();
                    WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, null, rPort, null);
                    _iRtspPort = rPort.get();
                    return(true);
                }
            }
            // The index page must set a cookie, because the login POST below carries it; without
            // one discovery fails.
            strWebSession = WebCamUtils.getCookie(respHeaders);
            if( StringUtils.isEmpty(strWebSession) )
                return(false);

            strUrl = m_strUrlRoot + "/html/login.asp?lang=en_us";
            String strPost = String.format("checkname=d&user=%1$s&password=%2$s&sub=Login", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            ArrayList<Header> postRequestHeaders = new ArrayList<Header>();
            postRequestHeaders.add(new Header("Cookie", strWebSession));
            respHeaders.clear();
            strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), postRequestHeaders, 15000, strPost, respHeaders);
            String strSession = WebCamUtils.getCookie(respHeaders);

            // No session cookie means the login failed; a page containing Wrong Password is
            // recorded as status 401 so callers reading the last response see an auth error.
            if( StringUtils.isEmpty(strSession) )
            {
                if( StringUtils.contains(strHtml, "Wrong Password") )
                {
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                }
                return(false);
            }
            strUrl = m_strUrlRoot + "/html/vlcplayer.asp?lang=en_us";
            postRequestHeaders.clear();
            // The player page needs both cookies, joined with "; ".
            postRequestHeaders.add(new Header("Cookie",strWebSession+"; "+strSession));
            strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), postRequestHeaders, 15000, null);
            // portmsg carries the RTSP port and the ServerPort input carries the control port; a
            // missing value parses to -1.
            String strPort = StringUtils.getValueBetween(strHtml, "portmsg=\"", "\"");
            _iRtspPort = StringUtils.toint(strPort, -1);
            
            int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"),-1);
            if( iPortOverride > 0 )
                _iRtspPort = iPortOverride;
            
            strPort = StringUtils.getValueBetween(strHtml, "ServerPort\" VALUE=\"", "\"");
            _iServerPort = StringUtils.toint(strPort, -1);
            
            iPortOverride = StringUtils.toint(getPortOverrides().get("SERVER"),-1);
            if( iPortOverride > 0 )
                _iServerPort = iPortOverride;
            
            // Only the RTSP port decides success; the server port may stay -1, which leaves video
            // working but makes createControlIfNeeded return false.
            return(_iRtspPort > 0);
        }
        finally
        {
            WebCamUtils.setAllowRedirect(true);
            // Caches only when an RTSP port was found, storing the server port as text even when
            // it is -1, so the next getPorts call skips discovery.
            if( _iRtspPort > 0 )
            {
                HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
                hi._iMediaPort = _iRtspPort;
                hi._miscString = Integer.toString(_iServerPort);
            }

        }
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        if( !getPorts() || _iRtspPort < 0)
            return(null);

        String strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, _iRtspPort);

        // Instance 1 gives the path /mpeg4 and every other instance /mpeg4cif, through
        // URL_PATH_RTSP.
        String strRes = "cif"; // stream "1" has no resolution suffix, others use cif
        if( StringUtils.equals(m_strCamInstance, "1") )
            strRes = "";
        strUrl += String.format(URL_PATH_RTSP, strRes);
        strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(),true,false);


        return(strUrl);
    }

    static final String URL_PATH_RTSP = "/mpeg4%1$s";
    static final String URL_PATH_IMAGE = "_.-*kpknNNRBMMB2MsAh5EHSAvGwMDATpgCBcCUX8=";
    /**
     * Starts every control frame sent; replies are checked against only the first two bytes.
     */
    static final byte[] PTZ_PACKET_PREFIX = {(byte) 0x58, (byte) 0x91, (byte) 0x58, (byte) 0x51};

    /**
     * Control socket shared by port discovery, presets and PTZ; null while closed, opened only by
     * createControlIfNeeded.
     */
    Socket _sControl;

    void closeControl() {
        if (_sControl != null) {
            CloseUtils.close(_sControl);
            _sControl = null;
        }
    }

    /**
     * Sends one request and returns the reply body as text, or null. A frame is the 4-byte prefix,
     * a 4-byte little-endian length, then the XML; a 200-byte request goes out as 208 bytes with
     * C8 00 00 00 at offsets 4 to 7.
     */
    String sendReceiveServerPort(String strSendXML) {
        String strOk = null;
        if (_sControl == null || strSendXML == null) {
            return (null);
        }

        try {
            InputStream sIn = _sControl.getInputStream();
            OutputStream sOut = _sControl.getOutputStream();
            // Request and reply share this 1024-byte buffer, so more than 1016 bytes of XML throws
            // in arraycopy and ends in the catch, and a reply body above 1024 bytes is refused
            // below.
            byte[] byBuf = new byte[1024];

            System.arraycopy(PTZ_PACKET_PREFIX, 0, byBuf, 0, PTZ_PACKET_PREFIX.length);
            byte[] byXml = strSendXML.getBytes();
            ByteUtils.writeIntTo4BytesLittleEndian(byXml.length, byBuf, 4);
            System.arraycopy(byXml, 0, byBuf, 8, byXml.length);
            sOut.write(byBuf, 0, byXml.length + 8);
            // A short header or wrong prefix returns null and drops the socket.
            if (ResourceUtils.readIntoBuffer(sIn, byBuf, 0, 8) < 8) {
                closeControl();
                return (null);
            }

            if (byBuf[0] != PTZ_PACKET_PREFIX[0] || byBuf[1] != PTZ_PACKET_PREFIX[1]) {
                closeControl();
                return (null);
            }

            int iSize = ByteUtils.convert4BytesLittleEndianToInt(byBuf, 4);
            if (iSize < 0 || iSize > byBuf.length) {
                closeControl();
                return (null);
            }

            if (ResourceUtils.readIntoBuffer(sIn, byBuf, 0, iSize) < iSize) {
                closeControl();
                return (null);
            }

            // The body is read over the header from offset 0; both directions use the platform
            // default charset.
            strOk = new String(byBuf, 0, iSize);
        } catch (Exception e) {
            closeControl();
        }

        return (strOk);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {


        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public int getPortOverrideCount() {
            return (2);
        }

        /**
         * Indexes 0 and 1 give the override keys that getPorts reads; any other index gives null.
         */
        @Override
        public String getPortOverrideName(int iIndex) {
            String strOk = null;
            switch (iIndex) {
                case 0:
                    strOk = "RTSP";
                    break;
                case 1:
                    strOk = "SERVER";
                    break;
            }
            return (strOk);
        }

        @Override
        public String getComment() {
            return("Enter stream number in Ch.# field. Use stream 3 if rtsp has issues.");
        }

    }


    /**
     * Reuses an open socket; otherwise needs the server port from getPorts, connects, and logs in
     * with XML-escaped credentials. A reply with a Sessionid attribute counts as success, tried up
     * to three times; on failure the finally block closes the socket so the next call starts over.
     */
    boolean createControlIfNeeded() {
        if (_sControl != null) {
            return (true);
        }
        if ( !getPorts() || _iServerPort < 0) {
            return (false);
        }
        boolean bOk = false;

        try {
            String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iServerPort);
            _sControl = WebCamUtils.createSocketAndConnect(strUrl, _iServerPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

            String strRequestXML = String.format("<?xml version=\"1.0\" encoding=\"GB2312\" ?><XML_TOPSEE><MESSAGE_HEADER Msg_type=\"USER_AUTH_MESSAGE\" Msg_code=\"CMD_USER_AUTH\" Msg_flag=\"0\"/><MESSAGE_BODY><USER_AUTH_PARAM Username=\"%1$s\" Password=\"%2$s\"/></MESSAGE_BODY></XML_TOPSEE>", EncodingUtils.xmlEscape(getUsername(), true), EncodingUtils.xmlEscape(getPassword(), true));
            for (int r = 0; r < 3; r++) {
                String strResponseXML = sendReceiveServerPort(strRequestXML);
                String strSession = StringUtils.getValueBetween(strResponseXML, "Sessionid=\"", "\"");
                bOk = (strSession != null);
                if (bOk) break;
            }

        } catch (Exception e) {
        } finally {
            if (!bOk) closeControl();
        }
        return (bOk);
    }

    Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        int iScale = getScaleState().getScaleDown(bIsVisible);

        // The image path is stored encoded and decoded on each call.
        String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
        Bitmap temp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
        return (temp);
    }

    // if visible or _iForceSnapshot is 0 then receive from rtsp
    // if not visible and _iForceSnapshot != 0 then get snapshot
    // if _iForceSnapshot is 1 then get snapshot.
    int _iForceSnapshot = -1;

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap temp = null;

        // -1 is undecided, 0 live RTSP, 1 snapshots. This branch serves visible views and live
        // mode; in snapshot mode a visible view gets a snapshot, otherwise the base-class frame is
        // tried first.
        if (bIsVisible || _iForceSnapshot == 0) {
            if (_iForceSnapshot == 1) {
                temp = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
            } else {
                temp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                // While undecided, a live frame settles on 0; a live failure tries a snapshot and
                // settles on 1 if it worked, else 0. For example -1, no frame, good snapshot gives
                // 1.
                if (temp != null && _iForceSnapshot < 0) // skip snapshots if doing live.
                {
                    _iForceSnapshot = 0;
                } else if (temp == null && _iForceSnapshot != 0) {

                    temp = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
                    if (_iForceSnapshot < 0) {
                        _iForceSnapshot = (temp == null ? 0 : 1);
                    }
                }
            }
        } else {

            // Hidden and not live: snapshot first, and an undecided state settles on its result.
            // For example -1 with a failed snapshot becomes 0, so the base-class frame is tried
            // next; in mode 1 no live fallback is made.
            temp = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
            if (!bIsVisible && _iForceSnapshot < 0) {
                _iForceSnapshot = (temp != null ? 1 : 0);
            }

            if (temp == null && _iForceSnapshot != 1) {
                temp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
            }
        }
        return (temp);
    }

    @Override
    public void lostFocus() {
        super.lostFocus();
        closeControl();
        // Closing the socket makes the next PTZ command reconnect and log in; clearing the server
        // port when no RTSP port is known removes the early return in getPorts, so the next call
        // probes the camera again.
        if( _iRtspPort <= 0 && _iServerPort > 0 ) {
            _iServerPort = 0;
        }
    }

    /**
     * Success means any reply frame came back; the reply text is not examined.
     */
    boolean sendPresetCommand(String strCommand, int iPresetNum) {
        boolean bOk = false;

        if (createControlIfNeeded()) {
            String strRequestXML = String.format("<?xml version=\"1.0\" encoding=\"GB2312\" ?><XML_TOPSEE><MESSAGE_HEADER Msg_type=\"PTZ_CONTROL_MESSAGE\" Msg_code=\"PTZ_CMD\" Msg_flag=\"0\"/><MESSAGE_BODY><xml><cmd>%1$s</cmd><preset>%2$d</preset><flag>1</flag></xml></MESSAGE_BODY></XML_TOPSEE>", strCommand, iPresetNum);
            String strResponse = sendReceiveServerPort(strRequestXML);
            bOk = (strResponse != null);
        }

        return (bOk);
    }

    @Override
    public boolean setPreset(int iPresetNum) {
        return (sendPresetCommand("setpreset", iPresetNum));
    }

    @Override
    public boolean gotoPreset(int iPresetNum) {
        return (sendPresetCommand("callpreset", iPresetNum));
    }

    boolean sendPtzCommand(String strCommand, int iSpeed) {
        boolean bOk = false;
        if (createControlIfNeeded()) {
            // One speed fills both pan and tilt; callers pass 5 for moves, home and pan stop, and
            // 3 for zoom.
            String strRequestXML = String.format("<?xml version=\"1.0\" encoding=\"GB2312\" ?><XML_TOPSEE><MESSAGE_HEADER Msg_type=\"PTZ_CONTROL_MESSAGE\" Msg_code=\"PTZ_CMD\" Msg_flag=\"0\"/><MESSAGE_BODY><xml><cmd>%1$s</cmd><panspeed>%2$d</panspeed><tiltspeed>%2$d</tiltspeed></xml></MESSAGE_BODY></XML_TOPSEE>", strCommand, iSpeed);
            String strReplyXML = sendReceiveServerPort(strRequestXML);
            bOk = (strReplyXML != null);
        }
        return (bOk);
    }

    @Override
    public boolean gotoHomePosition() {
        return (sendPtzCommand("back", 5));
    }

    @Override
    public boolean panKeyDown(PanDirection direction) {
        boolean bOk = false;
        String strCmd = null;
        switch (direction) {
            case Left:
                strCmd = "left";
                break;
            case Right:
                strCmd = "right";
                break;
            case Up:
                strCmd = "up";
                break;
            case Down:
                strCmd = "down";
                break;
        }

        if (strCmd != null) {
            bOk = sendPtzCommand(strCmd, 5);
        }
        return (bOk);
    }

    @Override
    public boolean panKeyUp(PanDirection direction) {
        // Stop ignores the direction and ends whatever move is running.
        boolean bOk = sendPtzCommand("stop", 5);
        return (bOk);
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        boolean bOk = false;
        String strCmd = null;
        switch (zoom) {
            case IN:
                strCmd = "zoomtele";
                break;
            case OUT:
                strCmd = "zoomwide";
                break;
        }

        if (strCmd != null) {
            bOk = sendPtzCommand(strCmd, 3);
        }
        return (bOk);
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        boolean bOk = sendPtzCommand("stop", 3);
        return (bOk);
    }

    // rtsp url for ffmpeg with the username and password set directly in the URL.
    @Override
    public String getRtspPlaybackUrl() {
        // Same port lookup as getRtspUrl but ignores the camera instance, so the audio callback
        // always gets the /mpeg4cif stream.
        if( !getPorts() || _iRtspPort < 0)
            return(null);

        String strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, _iRtspPort);


        String strRes = "cif"; // always the cif stream
        strUrl += String.format(URL_PATH_RTSP, strRes);
        strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(),true,false);

        return(strUrl);
    }


    @Override
    public AudioStub createAudio() {
        // In snapshot mode (1) audio comes from AudioFfmpeg, given this object as its playback URL
        // callback; otherwise the base-class audio is used.
        AudioStub temp = (_iForceSnapshot != 1) ? super.createAudio() : new AudioFfmpeg(this, getUsername(), getPassword());
        return (temp);
    }


}
