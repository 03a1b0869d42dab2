/*
 * Fetches frames from an Axis-style video server and sends it pan/tilt/zoom, relay, audio and
 * virtual-input trigger requests as HTTP CGI calls. getBitmap chooses each call between RTSP from
 * the parent class, a long-lived MJPEG stream and single JPEG snapshots, based on visibility and
 * on what earlier calls learned. It keeps state across calls: the open MJPEG stream and its end
 * marker, a three-state flag for whether the resolution query suffix works, and a flag that moves
 * to RTSP after a 503 reply. lostFocus releases the stream and runs on every snapshot call and
 * after every failed stream read. PTZ calls share a session cookie fetched on first use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraAxis2400Server extends CameraStubRtsp {
  public static final String CAMERA_MAKE_MODEL = "Axis 2400 Server Series";
  public static final String CAMERA_AXIS_2401PLUS = "Axis 2401+ Video Server";
  public static final String CAMERA_HESA_GALILEO = "Hesa Galileo 4RTX";

  /**
   * Passed unchanged to the provider stub in CameraProvider.
   */
  final static int CAPABILITIES = 21279;

  /**
   * Appended to either path below, whose %1$s takes the camera instance; a 640x480 screen yields
   * "&resolution=640x480".
   */
  final static String RESOLUTION_POSTFIX = "&resolution=%2$dx%3$d";
  /**
   * Null until the first snapshot answers it: true if the URL with the resolution suffix returned
   * a bitmap, false otherwise. While null the MJPEG branch is skipped, so a snapshot always runs
   * the probe first.
   */
  Boolean _bUseResolutionPostfix = null;
  static final String URL_PATH_IMAGE = "/axis-cgi/jpg/image.cgi?date=1&clock=1&camera=%1$s";
  static final String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi?fps=3&date=1&clock=1&camera=%1$s";
  
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
    ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS
  };
  
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsTrigger = {
    ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
    ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
  };

  boolean _bUseRtsp;
  /**
   * Set after a snapshot gets a 503 while RTSP is enabled; from then on RTSP is used even for
   * background calls, and nothing in this class clears it.
   */
  boolean _bForceRtspCauseJpegMjpegMaxxedOut;
  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  /**
   * Frame boundary for the MJPEG reader, taken from the stream's response headers with END_MARKER
   * as the default argument.
   */
  byte[] endMarker;
  
  public CameraAxis2400Server(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword) {
    super(providerInterface, strUrlRoot, strUsername, strPassword);
  }

  @Override
  protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    // The RTSP address is built as an HTTP URL first, then rewritten with the credentials
    // embedded.
    String strUrl = m_strUrlRoot + String.format("/axis-media/media.amp?camera=%1$s", getCamInstance());
    strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
    return strUrl;
  }

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    Bitmap bitmap = null;
    // RTSP serves visible frames, or all frames once forced, but only when the native decoder is
    // loaded.
    if( (bIsVisible || _bForceRtspCauseJpegMjpegMaxxedOut) && _bUseRtsp && isNativeLoaded() ) {
      bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    } else if(bIsVisible && _bUseResolutionPostfix != null) {
      // The stream is opened once and reused on later calls until lostFocus clears _is.
      if(_is == null) {
        String strUrl = URL_PATH_MJPEG;
        if( _bUseResolutionPostfix != null && _bUseResolutionPostfix == false ) {
          //use URL without screen resolution
        } else {
          strUrl += RESOLUTION_POSTFIX;
        }
        strUrl = m_strUrlRoot + String.format(strUrl, 
                                              getCamInstance(), 
                                              iScreenWidth, 
                                              iScreenHeight
                                              );
        try {
          _s = WebCamUtils.createSocketResponse(strUrl, 
                                                getUsername(), 
                                                getPassword(),
                                                null,  
                                                WebCamUtils.READ_TIMEOUT,
                                                null,
                                                true
                                                );
          _is = _s.getInputStream();
          List<Header> headers = _s.getResponseHeadersMap();
          endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
        } catch(Exception e) {
          Log.d(TAG, "create mjpeg connection failed", e);
        }
      }
      if(_is != null) {
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        try {
          bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, 
                                                              false, 
                                                              iScaleDown,
                                                              endMarker,
                                                              null,
                                                              0
                                                              );
        } catch(Exception e) {
          //a failed read leaves bitmap null and closes the stream below
        }

        // Closing the stream after a failed read or an interrupt makes the next call open a fresh
        // connection.
        if( bitmap == null || Thread.currentThread().isInterrupted() ) {
          lostFocus();
        }
      }
    } else {
      // Snapshots don't use the MJPEG stream, so any open one is closed here.
      lostFocus();

      String strUrl = URL_PATH_IMAGE;
      if( _bUseResolutionPostfix != null && _bUseResolutionPostfix == false ) {
        //use URL without screen resolution
      } else {
        strUrl += RESOLUTION_POSTFIX;
      }
      strUrl = m_strUrlRoot + String.format(strUrl, 
                                            getCamInstance(), 
                                            iScreenWidth, 
                                            iScreenHeight
                                            );

      int iScaleDown = getScaleState().getScaleDown(bIsVisible);
      // The lock object is shared per root URL and class, so cameras on the same server take
      // snapshots one at a time.
      HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
      //one image request per host at a time
      synchronized(hostInfo) {
        bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, 
                                                    getUsername(), 
                                                    getPassword(), 
                                                    iScaleDown
                                                    );
      }
      //throttle background polling
      if( bitmap != null && !bIsVisible && !WebCamUtils.isThreadCancelled() ) {
        ThreadUtils.sleep(500);
      }
      // A 503 on a snapshot with RTSP enabled sets the force flag once and calls getBitmap again,
      // which now takes the RTSP branch. The flag check stops the retry from repeating.
      if(bitmap == null && _bUseRtsp && !_bForceRtspCauseJpegMjpegMaxxedOut && WebCamUtils.getLastUrlResponse().getStatusCode() == 503) {
        _bForceRtspCauseJpegMjpegMaxxedOut = true;
        if( !Thread.currentThread().isInterrupted() ) {
          bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
          return bitmap;
        }
      }
      // First snapshot with the suffix: on failure the flag becomes false and one retry runs
      // without the suffix. Recursion stops because the flag is no longer null.
      if(_bUseResolutionPostfix == null) {
        //whether or not screen resolution should be added is not known yet
        _bUseResolutionPostfix = (bitmap != null);
        if(bitmap == null && !Thread.currentThread().isInterrupted() ) {
          bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
          return bitmap;
        }
      }
      // A snapshot that still fails with 503 has its recorded status replaced with -9301.
      if(bitmap == null && WebCamUtils.getLastUrlResponse().getStatusCode() == 503) {
        //replace the 503 status with a custom error code
        WebCamUtils.getLastUrlResponse().set(null, -9301, null);
      }
    }
    return bitmap;
  }

  @Override
  public void lostFocus() {
    // Both the stream and its socket response are closed and nulled, so the next MJPEG call
    // reconnects from scratch.
    super.lostFocus();
    CloseUtils.close(_is);
    _is = null;
    WebCamUtils.close(_s);
    _s = null;
  }

  //session cookie for PTZ requests, fetched only once
  ArrayList<Header> _headersPtz;
  /**
   * Allows one cookie fetch only. If that fetch returns null, _headersPtz stays null and every PTZ
   * request is sent without a cookie.
   */
  boolean _bGetHeadersPtz = true;

  List<Header> getHeadersPtz() {
    if(_bGetHeadersPtz) {
      _bGetHeadersPtz = false;
      if(_headersPtz == null) {
        String strUrl = m_strUrlRoot + String.format(
                "/axis-cgi/com/ptz.cgi?query=position,limits&camera=%1$s&html=no&imagerotation=0",
                getCamInstance());
        // The cookie comes from a position/limits query against the same camera instance.
        String strCookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), null);
        if(strCookie != null) {
          _headersPtz = new ArrayList<Header>();
          _headersPtz.add(new Header("Cookie", strCookie));
        }
      }
    }
    return _headersPtz;
  }

  @Override
  public boolean gotoHomePosition() {
    List<Header> headers = getHeadersPtz();
    String strUrl = m_strUrlRoot + String.format(
        "/axis-cgi/com/ptz.cgi?camera=%1$s&move=home",
        getCamInstance());
    // Returns true whatever the server answers; the response text is not checked.
    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
    return true;
  }


  @Override
  public boolean gotoPreset(int iPreset) {
    List<Header> headers = getHeadersPtz();
    String strUrl = m_strUrlRoot + String.format(
        "/axis-cgi/com/ptz.cgi?camera=%1$s&gotoserverpresetno=" + iPreset,
        getCamInstance());
    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
    return true;
  }

  @Override
  public boolean panKeyDown(PanDirection dir) {
    boolean bRet = false;
    String strUrl = null;
    // Only the four listed directions build a URL; any other value leaves strUrl null and the
    // method returns false.
    switch(dir) {
    case Down:
      strUrl = m_strUrlRoot + String.format(
          "/axis-cgi/com/ptz.cgi?camera=%1$s&move=down",
          getCamInstance());
      break;
    case Up:
      strUrl = m_strUrlRoot + String.format(
          "/axis-cgi/com/ptz.cgi?camera=%1$s&move=up",
          getCamInstance());
      break;
    case Left:
      strUrl = m_strUrlRoot + String.format(
          "/axis-cgi/com/ptz.cgi?camera=%1$s&move=left",
          getCamInstance());
      break;
    case Right:
      strUrl = m_strUrlRoot + String.format(
          "/axis-cgi/com/ptz.cgi?camera=%1$s&move=right",
          getCamInstance());
      break;
    }
    if(strUrl != null) {
      List<Header> headers = getHeadersPtz();
      WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
      bRet = true; 
    }
    return bRet;
  }

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM zoomDir) {
    boolean bRet = false;
    String strUrl = null;
    switch(zoomDir) {
    case IN:
      strUrl = m_strUrlRoot + String.format(
          "/axis-cgi/com/ptz.cgi?camera=%1$s&rzoom=1000",
          getCamInstance());
      break;
    case OUT:
      strUrl = m_strUrlRoot + String.format(
          "/axis-cgi/com/ptz.cgi?camera=%1$s&rzoom=-1000",
          getCamInstance());
      break;
    }
    if(strUrl != null) {
      List<Header> headers = getHeadersPtz();
      WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
      bRet = true; 
    }
    return bRet;
  }

  @Override
  public boolean setRelay(int iRelay, boolean b) {
    // With instance "1", switching on gives "action=1:/&monitor=1" and switching off uses "1:\".
    // iRelay is not used. The result is true only for HTTP 200.
    String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=" + getCamInstance() + ":" + (b ? "/" : "\\") + "&monitor=" + getCamInstance();
    return WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword()) == 200;
  }


  @Override
  public void recordAudioInitialize(AudioStub audio) {
    String strUrlRecord = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi?camera="+getCamInstance();
    // Stores the recorder in the parent's _recordPart, pointing at the same transmit URL that
    // createAudio builds.
    _recordPart = new AudioAxisSeries.RecordPart(strUrlRecord, getUsername(), getPassword(), audio);
  }


  @Override
  public AudioStub createAudio() {
    AudioStub ret = null;
    String strUrlRecord = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi?camera="+getCamInstance();
    // RTSP mode uses the parent's audio. Otherwise playback and recording both go through HTTP CGI
    // endpoints.
    if(_bUseRtsp) {
      ret = super.createAudio();
    } else {
      String strUrlPlayback = m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart&camera="+getCamInstance();
      ret = new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
    }
    return ret;
  }

  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtraButton) {
    // A single extra button, the trigger-options menu, is exposed; ExtraButtons maps the index
    // into g_extraLabels.
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraButton);
  }
  
  @Override
  public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
    ExtraButtons.EXTRA_LABEL[] stubs = null;
    // Only the trigger-options label opens a submenu (off/on); any other label returns null.
    if( ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel) ) {
      stubs = g_extraLabelsTrigger;
    }
    return stubs;
  }

  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButton) {
    boolean bRet = false;
    String strUrl = null;
    switch(extraButton) {
      case TRIGGER_OFF:
        // Virtual input 6 is set with "\" for off and "/" for on. Any non-null response text
        // counts as success.
        strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:\\";
        break;
      case TRIGGER_ON:
        strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:/";
        break;
    }
    if(strUrl != null) {
      String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      if(strHtml != null) {
        bRet = true;
      } else {
        bRet = false;
      }
    }
    return bRet;
  }
  
  @Override
  public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    // getBitmap really behaves differently by visibility: MJPEG or RTSP when visible, throttled
    // snapshots when not.
    return true;
  }

  
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel) {
      // Registers the category and model together with the CAPABILITIES value.
      super(strCategory, strModel, CAPABILITIES);
    }
  }
}
