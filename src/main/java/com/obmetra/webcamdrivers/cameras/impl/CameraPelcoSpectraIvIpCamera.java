/*
 * Drives a Pelco Spectra IV camera over HTTP by fetching JPEG frames and posting pan, zoom, preset
 * and relay commands to the camera's PHP endpoints. Only getBitmap calls login, which first
 * fetches a session cookie and then posts the login form once. It keeps the results in m_headers
 * and m_bLoggedIn, which every command method also reuses. Commands therefore carry the cookie
 * only after a frame request has obtained one. A failed frame load clears both fields so that the
 * next frame starts a full login again. Each command reports success as nothing more than a
 * non-null response.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraPelcoSpectraIvIpCamera extends CameraInterface.Stub {
  public final static String CAMERA_PELCO_SPECTRA_IV = "Pelco Spectra IV";
  final static int CAPABILITIES = 783;
  final static String URL_PATH_IMAGE = "/jpeg";
  /**
   * Order matters: button index 0 maps to TRIGGER_OFF and index 1 to TRIGGER_ON.
   */
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =  { ExtraButtons.EXTRA_LABEL.TRIGGER_OFF, ExtraButtons.EXTRA_LABEL.TRIGGER_ON }; 

  /**
   * Holds the single Cookie header from the login page. It is null until a cookie is obtained and
   * again after a failed frame, and it is passed to every POST.
   */
  List<Header> m_headers;
  /**
   * Cleared together with m_headers, so a fresh cookie is always followed by a fresh form post.
   */
  boolean m_bLoggedIn;

  public CameraPelcoSpectraIvIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
  }

  /**
   * Returns false, and tries again on the next call, when the cookie fetch returns null or when
   * the form post fails. Once both stages succeed, later calls return true without any network
   * traffic.
   */
  boolean login() {
    String strResponse;
    String strUrl;
    
    //Fetch the session cookie if necessary
    if (m_headers == null) {
      strUrl = m_strUrlRoot+"/content/login.php";
      
      String strCookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), null);
      if (strCookie != null) {
        m_headers = new ArrayList<Header>();
        m_headers.add(new Header("Cookie",    strCookie));
      }
    }

    //Post the login form once per session; no password means no login needed.
    if (m_headers != null && !m_bLoggedIn) {
      // An empty or null password skips the form post and counts as logged in, as long as a cookie
      // was obtained.
      if (getPassword() != null && getPassword().length() > 0) { 
        strUrl = m_strUrlRoot+"/content/login.php";
        String strPostText = "username="+EncodingUtils.urlEncode(getUsername())+"&password="+EncodingUtils.urlEncode(getPassword())+"&remember-me=on&language=eng";
        
        strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, m_headers, 15*1000, strPostText);
        
        // If the response still contains "Log In", the login page was served again, so the
        // credentials are treated as rejected.
        if (strResponse != null && !strResponse.contains("Log In") )
          m_bLoggedIn = true;
      } else
        m_bLoggedIn = true;
    }
    
    return m_bLoggedIn;
  }
  
  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    Bitmap bitmap = null;

    if (login()) {
      int iScaleDown;
      
      String strUrl = m_strUrlRoot;

      strUrl += URL_PATH_IMAGE;

      // The scale-down factor comes from the shared scale state and depends on whether the view is
      // visible.
      iScaleDown = getScaleState().getScaleDown(bIsVisible);
      bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, m_headers);
      if (bitmap == null) {
        // force a fresh login on the next request
        m_headers = null;
        m_bLoggedIn = false;
      }
    }
    return bitmap;
  }
  
  @Override
  public boolean gotoHomePosition() {
    boolean bMoved;
    String strUrl = m_strUrlRoot+"/content/ptz/inc.ptz.php";
    // The home position is stored as preset 30 on the camera.
    String strPostText = "action=gopreset&preset=30";
    String strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15*1000, strPostText);
    bMoved = (strResponse != null);
    return bMoved;
  }
  
  @Override
  public boolean gotoPreset(int iPreset) {
    boolean bMoved;
    String strUrl = m_strUrlRoot+"/content/ptz/inc.ptz.php";
    // The preset number is sent exactly as given, with no range check.
    String strPostText = "action=gopreset&preset="+iPreset;
    String strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15*1000, strPostText);
    bMoved = (strResponse != null);
    return bMoved;
  }

  @Override
  public boolean panKeyDown(PanDirection pan) {
    boolean bMoved;
    String strResponse;
    
    String strUrl = m_strUrlRoot+"/content/ptz/inc.ptz.php";
    String strPostText = null; 

    // Any direction other than these four leaves the post text null, so the method returns false
    // without sending a request. For example, Left sends xaxis=-50 and yaxis=0, a fixed step of 50
    // along the negative x axis.
    switch (pan) {
      case Left:
        strPostText = "action=objectview&xaxis=-50&yaxis=0";
        break;
      case Right:
        strPostText = "action=objectview&xaxis=50&yaxis=0";
        break;
      case Up:
        strPostText = "action=objectview&xaxis=0&yaxis=50";
        break;
      case Down:
        strPostText = "action=objectview&xaxis=0&yaxis=-50";
        break;
    }
    
    if (strPostText != null) {
      strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15*1000, strPostText);
      bMoved = (strResponse != null);
    } else
      bMoved = false;
    
    return bMoved;
  }

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
    boolean bZoomed;
    String strResponse;
    
    String strUrl = m_strUrlRoot+"/content/ptz/inc.ptz.php";
    String strPostText = null;

    switch (dir) { 
      case IN:
        // IN sends zoom=2 and OUT sends zoom=1. The lens keeps moving until zoomKeyUp posts
        // lensstop.
        strPostText = "action=lenszoom&zoom=2";
        break;
      case OUT:
        strPostText = "action=lenszoom&zoom=1";
        break;
    }
  
    if (strPostText != null) {
      strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15*1000, strPostText);
      bZoomed = (strResponse != null);
    } else
      bZoomed = false;
    
    return bZoomed;
  }

  @Override
  public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
    boolean bZoomed;
    String strResponse;
    
    String strUrl = m_strUrlRoot+"/content/ptz/inc.ptz.php";
    // The same stop command is sent whatever the zoom direction was.
    String strPostText = "action=lensstop";

    strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15*1000, strPostText);
    bZoomed = (strResponse != null);
    
    return bZoomed;
  }
  
  @Override
  public boolean setRelay(int iRelay, boolean bValue) {
    boolean bSuccess;
    String strUrl = m_strUrlRoot+"/content/ptz/inc.ptzalarms.php";
    // The request targets relayID 0, with mode 1 when bValue is true and mode 0 otherwise.
    String strPostText = "action=triggerrelay&relayID=0&mode="+(bValue ? "1" : "0");
    String strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15*1000, strPostText);
    bSuccess = (strResponse != null);
    return bSuccess;
  }

  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    // Delegates the index lookup to ExtraButtons, using the two-entry label array.
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
  }
  
  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    boolean bSuccess;
    String strResponse;
    String strUrl = m_strUrlRoot+"/content/ptz/inc.ptzalarms.php";
    String strPostText = null;
    
    // The extra buttons switch relay 1, while setRelay posts to relay 0.
    switch (extra) {
      case TRIGGER_OFF:
        strPostText = "action=triggerrelay&relayID=1&mode=0";
        break;
      case TRIGGER_ON:
        strPostText = "action=triggerrelay&relayID=1&mode=1";
        break;
    }
    
    if (strUrl != null) {
      strResponse = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15*1000, strPostText);
      bSuccess = (strResponse != null);
    } else
      bSuccess = false;
    
    return bSuccess;
  }     

  public static class CameraProvider extends CameraProviderInterface.ClassStub  {
    /**
     * Registers the model with the fixed CAPABILITIES value so the base provider can report what
     * this driver supports.
     */
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }
  }  
}
