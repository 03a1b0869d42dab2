/*
 * Talks to a Geovision-style DVR server. It logs in to get a session key (IDKey), caches the key
 * in the HostInfo shared by this class and URL root, and builds JPEG, MJPEG and RTSP URLs from it.
 * JPEG and MJPEG lookups try the /webcam_login form first and fall back to /phoneinfo. Pan, zoom
 * and auto focus POST numeric ptz_cmd codes to /CommandData.cgi: a start code on key down, and the
 * same code plus 100 on key up. JPEG and PTZ requests use a zero-based camera index taken from the
 * one-based instance string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGeovisionServer extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
  {
  /**
   * Provider for this driver; it reports one port override, and getPortOverrideName answers RTSP
   * for any index, which is the key getRtspPlaybackUrl reads.
   */
  public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    public CameraProvider(String strCategory, String strModel)
      {
      super(strCategory, strModel, CAPABILITIES);
      }

    @Override
    public String getComment()
      {
      return "You must enable Mobile Phone access and JPEG viewer (Create JPG pictures) in DVR setups. Enable Quality over Speed option in More Options if image is frozen.";
      }

    @Override
    public int getPortOverrideCount()
      {
      return 1;
      }

    @Override
    public String getPortOverrideName(int iIndex)
      {
      return "RTSP";
      }
    }

  /**
   * Passed to every CameraProvider of this class through its constructor.
   */
  static final int CAPABILITIES = 4377;
  public static final String CAMERA_GEOVISION = "Geovision Server";
  public static final String CAMERA_GEOVISION_8X = "Geovision 8.x";
  public static final String CAMERA_ACTIVE_VISION_SX500 = "Active Vision SX-500";
  public static final String CAMERA_DTT = "Dtt Surveillance";
  public static final String CAMERA_NETZEYE = "NetZeye DVR System";
    
  /**
   * Arguments are the session key and the zero-based camera; key ab12 with camera 0 gives
   * /ab12/cam0.jpg.
   */
  static final String URL_PATH_IMAGE = "/%1$s/cam%2$d.jpg"; 
  /**
   * Arguments are channel and stream, so channel 1 stream 1 gives /cam1_stream1.
   */
  static final String URL_PATH_RTSP = "/cam%1$d_stream%2$d"; 
  /**
   * Unlike the JPEG path, this takes the instance string unchanged, with the session key second.
   */
  static final String URL_PATH_MJPEG = "/mjpeg?cam=%1$s&IDKey=%2$s";

  /**
   * The only extra button; extraButtonKeyDown maps it to ptz_cmd 16.
   */
  static final ExtraButtons.EXTRA_LABEL g_extraLabels[] =
    {ExtraButtons.EXTRA_LABEL.AUTO_FOCUS};

  
  public CameraGeovisionServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
    {
    super(provider, strUrlRoot, strUsername, strPassword);
    
    getScaleState().setInitialScaleDown(1, 1);
    }

  @Override
  void resetPaths(boolean bResetJpeg, boolean bResetMjpeg)
    {
    // Clears the shared HostInfo for this root before the base reset, so data cached for the host
    // is not reused.
    HostInfo.clear(m_strUrlRoot);

    resetAudioPathsFfmpeg();
    super.resetPaths(bResetJpeg, bResetMjpeg);
    }

  /**
   * Called before each login; a key cached more than 300 s ago (300*1000 ms) forces a full reset,
   * so a key stored at t=0 is dropped on the first call after t=300 s; with no key cached nothing
   * happens.
   */
  void resetPathsIfNeeded()
    {
    HostInfo host = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    // HostInfo is looked up by root and class, so this lock serialises key handling for all
    // cameras on one server.
    synchronized(host)
      {
      if (host._strSessionKey!=null)
        {
        long now = System.currentTimeMillis();
        if (now-host._miscTime > 300*1000)
          resetPaths(true, true);
        }
      }
    }  
  
  /**
   * Logs in through /webcam_login and caches the IDKey session key for this host.
   * 
   * @return the session key, or null if login failed
   */
  String getAuthKeyNew()
    {
    resetPathsIfNeeded();

    HostInfo host = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    synchronized(host)
      {
      // Logs in only when no key is cached; callers waiting on the lock reuse a key once it is
      // set.
      if (host._strSessionKey == null)
        {
        String strPostInfo = "id="+getUsernameUrlEncoded()+"&pwd="+getPasswordUrlEncoded();
        String strUrl = m_strUrlRoot + "/webcam_login";
        
        // A null response leaves iIdKey at -1, so nothing is stored and null is returned.
        String strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15*1000, strPostInfo);
        int iIdKey = 
          strResponse!=null?
            strResponse.indexOf("?IDKey=")
          :
            -1;
            
        // Tested as >0, so a match at index 0 counts as not found.
        if (iIdKey>0)
          {
          iIdKey += "?IDKey=".length();
          // The key runs up to the next double quote, e.g. ...?IDKey=ab12" yields ab12.
          int iEnd = strResponse.indexOf("\"", iIdKey);
          String strIdKey = strResponse.substring(iIdKey, iEnd);
          
          // empty IDKey: take the key from the following value="..." attribute
          if (strIdKey.length()==0)
            {
            // Searches from just past ?IDKey=, so the first value attribute after it is used; if
            // none is found the empty string is stored as the key.
            iIdKey = strResponse.indexOf("value=\"", iIdKey);
            if (iIdKey>0)
              {
              iIdKey += "value=\"".length();
              iEnd = strResponse.indexOf("\"", iIdKey);
              strIdKey = strResponse.substring(iIdKey, iEnd);
              }
            }
          
          host._strSessionKey = strIdKey;
          // Timestamp read by resetPathsIfNeeded for the five-minute expiry.
          host._miscTime = System.currentTimeMillis();
          }
        }
      }

    return host._strSessionKey;
    }
  
  /**
   * Logs in through /phoneinfo and caches the session key taken from the first href.
   */
  String getAuthKeyOld()
    {
    resetPathsIfNeeded();

    HostInfo host = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    synchronized(host)
      {
      // Shares the same _strSessionKey slot as getAuthKeyNew, so a key from either login is reused
      // by both.
      if (host._strSessionKey == null)
        {
        String strPostInfo = "id="+getUsernameUrlEncoded()+"&pwd="+getPasswordUrlEncoded();
        String strUrl = m_strUrlRoot + "/phoneinfo";
        
        String strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15*1000, strPostInfo);
        int iHref = 
          strResponse!=null?
            strResponse.indexOf("href=\"")
          :
            -1;
            
        if (iHref>0)
          {
          // get href
          iHref = iHref + "href=\"".length();
          // The key is the text from just after href=" up to the next slash, e.g. href="k9/..."
          // yields k9.
          int iEndHref = strResponse.indexOf("/", iHref);
          String strHref = strResponse.substring(iHref, iEndHref);
          
          host._strSessionKey = strHref;
          host._miscTime = System.currentTimeMillis();
          }
        }
      }

    return host._strSessionKey;
    }
  
  @Override
  public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
    String strJpegUrl = null;

    // Old-style login runs only when the new one yields no key.
    String strAuthKey = getAuthKeyNew();
    if (strAuthKey==null)
      strAuthKey = getAuthKeyOld();
    
    if (strAuthKey!=null)
      {
      /**
       * Geovision renumbers devices starting at 0, so subtract 1, assuming >= 1
       */
      int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
      // Instance 2 gives cam1; a value StringUtils.toint cannot read falls back to 1, giving cam0.
      strJpegUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strAuthKey, iCamInstance);

      HostInfo host = HostInfo.getHostInfo(m_strUrlRoot, getClass());
      // The status is probed once per host and kept in _miscData; a missing value or one of 0 or
      // less triggers the probe.
      int iStatus = host._miscData==null?-1:(Integer)host._miscData;
      if (iStatus<=0)
        {
        iStatus = WebCamUtils.getStatusCode(strJpegUrl, getUsername(), getPassword());
        host._miscData = new Integer(iStatus);
        }
      
      // A 404 makes this return null; the status stays cached, so later calls return null without
      // a new probe until the host info is cleared.
      if (iStatus == 404)
        strJpegUrl = null;
      }

    return strJpegUrl;
    }

  @Override
  public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
    String strMjpegUrl = null;

    String strAuthKey = getAuthKeyNew();
    if (strAuthKey==null)
      strAuthKey = getAuthKeyOld();

    if (strAuthKey!=null)
      {
      // Passes getCamInstance() as it is, not the zero-based index used for JPEG.
      strMjpegUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), strAuthKey);
      }

    return strMjpegUrl;
    }

  @Override
  public String getUrlWebAdmin()
    {
    return m_strUrlRoot + "/phoneinfo";
    }

  @Override
  public boolean panKeyDown(PanDirection pan)
    {
    /**
     * ptz_cmd codes: 1-4 start left/right/up/down, 5/6 zoom in/out,
     * 16 auto focus; the same code plus 100 stops the movement.
     */

    boolean bOk = false;

    // Zero-based camera index, computed the same way as in getJpegUrl.
    int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
    int iPtzCmd = -1;

    // Directions not listed leave iPtzCmd at -1, so nothing is sent and false is returned.
    switch(pan)
      {
      case Up: iPtzCmd = 3; break;
      case Down: iPtzCmd = 4; break;
      case Left: iPtzCmd = 1; break;
      case Right: iPtzCmd = 2; break;
      default: break;
      }

    if (iPtzCmd>=0)
      {
      // Uses only the new-style key, with no fallback to getAuthKeyOld.
      String strAuthKey = getAuthKeyNew();
      String strUrl = m_strUrlRoot + "/CommandData.cgi";

      String strPostInfo = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuthKey, iCamInstance, iPtzCmd);

      String strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000, strPostInfo);

      // Any non-null response body counts as success; the status code is not checked.
      bOk = strResponse!=null;
      }

    return bOk;
    }

  @Override
  public boolean panKeyUp(PanDirection pan)
    {
    boolean bOk = false;

    int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
    int iPtzCmd = -1;

    switch(pan)
      {
      // Stop codes are the start codes from panKeyDown plus 100, e.g. Up 3 becomes 103.
      case Up: iPtzCmd = 103; break;
      case Down: iPtzCmd = 104; break;
      case Left: iPtzCmd = 101; break;
      case Right: iPtzCmd = 102; break;
      default: break;
      }

    if (iPtzCmd>=0)
      {
      String strAuthKey = getAuthKeyNew();
      String strUrl = m_strUrlRoot + "/CommandData.cgi";

      String strPostInfo = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuthKey, iCamInstance, iPtzCmd);

      String strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000, strPostInfo);

      bOk = strResponse!=null;
      }

    return bOk;
    }

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM dir)
    {
    boolean bOk = false;

    int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
    int iPtzCmd = -1;

    switch(dir)
      {
      // Zoom in and out are 5 and 6; panKeyUp-style stop codes 105 and 106 are sent by zoomKeyUp.
      case IN: iPtzCmd = 5; break;
      case OUT: iPtzCmd = 6; break;
      }

    if (iPtzCmd>=0)
      {
      String strAuthKey = getAuthKeyNew();
      String strUrl = m_strUrlRoot + "/CommandData.cgi";

      String strPostInfo = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuthKey, iCamInstance, iPtzCmd);

      String strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000, strPostInfo);

      bOk = strResponse!=null;
      }

    return bOk;
    }

  @Override
  public boolean zoomKeyUp(CameraInterface.ZOOM dir)
    {
    boolean bOk = false;

    int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
    int iPtzCmd = -1;

    switch(dir)
      {
      // Stop codes are the zoomKeyDown codes plus 100.
      case IN: iPtzCmd = 105; break;
      case OUT: iPtzCmd = 106; break;
      }

    if (iPtzCmd>=0)
      {
      String strAuthKey = getAuthKeyNew();
      String strUrl = m_strUrlRoot + "/CommandData.cgi";

      String strPostInfo = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuthKey, iCamInstance, iPtzCmd);

      String strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000, strPostInfo);

      bOk = strResponse!=null;
      }

    return bOk;
    }

  @Override
  public String getRtspPlaybackUrl()
    {
    // e.g. rtsp://host:8554/cam1_stream1
    Ptr<Integer> streamPtr = new Ptr<Integer>();
    // Splits the instance string into a channel, returned, and a stream, written to streamPtr,
    // passing 1 and 1 as the fallback values.
    int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, streamPtr, 1, 1);
    Integer iStream = streamPtr.get();
    
    String strResult = m_strUrlRoot + String.format(URL_PATH_RTSP, iChannel, iStream);
    
    // RTSP port may be different from normal HTTP port
    int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), 8554);
    strResult = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strResult, iRtspPort);

    // Converts the http URL to an rtsp one carrying the username and password.
    strResult = CameraStubRtsp.convertHttpUrlToRtsp(strResult, getUsername(), getPassword(), true, false);

    return strResult;
    }
  
  @Override
  public AudioStub createAudio()
    {
    // Passes this object as the AudioFfmpeg.PlaybackUrlCallback, along with the credentials.
    AudioStub audio = new AudioFfmpeg(this, getUsername(), getPassword());
    
    ((AudioFfmpeg)audio).setRetrieveVideo(true);

    return audio;
    }
  
  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
    {
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
  
  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
    {
    boolean bOk = false;

    int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
    int iPtzCmd = -1;

    switch(extra)
      {
      // Auto focus is code 16; no matching key-up handler is defined here.
      case AUTO_FOCUS: iPtzCmd = 16; break;
      default: break;
      }

    if (iPtzCmd>=0)
      {
      String strAuthKey = getAuthKeyNew();
      String strUrl = m_strUrlRoot + "/CommandData.cgi";

      String strPostInfo = String.format("method=set_ptz_cmd&IDKey=%1$s&cam_index=%2$d&ptz_cmd=%3$d", strAuthKey, iCamInstance, iPtzCmd);

      String strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000, strPostInfo);

      bOk = strResponse!=null;
      }

    return bOk;
    }
  
  }
