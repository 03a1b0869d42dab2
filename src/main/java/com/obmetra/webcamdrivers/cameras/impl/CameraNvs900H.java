/*
 * Drives an IP camera through its HTTP web interface and an RTSP stream handled by the base class.
 * getRtspUrl builds the stream URL from a port scraped from the camera's root page, or from the
 * "RTSP" port override. The base class and AudioFfmpeg (through getRtspPlaybackUrl) both use that
 * URL. getBitmap uses the last AudioFfmpeg frame, else an HTTP snapshot; if snapshots fail before
 * any has succeeded, _bIgnoreSnapshot switches getBitmap and createAudio to the base class for
 * good. Pan, zoom, preset, home and relay each send one GET carrying a URL-encoded command, with
 * %20 for spaces and %2F for the slash.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.Socket;
import java.util.List;

/**
 * createAudio passes this object to AudioFfmpeg as its PlaybackUrlCallback, so the audio pipeline
 * can ask for the stream URL.
 */
public class CameraNvs900H extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback {
  final static int CAPABILITIES = 4879;
  public static final String CAMERA_UNKNOWN_NVS900H = "NVS-900H";
  public static final String CAMERA_UNKNOWN_NVS_365_V01 = "NVS-365-V01";
  final static String URL_PATH_IMAGE = "/?action=snapshot&n=1";
  final static String URL_PATH_RTSP_HIGH = "/1/d1";

  /**
   * The listed brand and model resolve to CAMERA_UNKNOWN_NVS900H, so that camera is driven by this
   * class.
   */
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {    
    return new CameraProviderInterface.CompatibleMakeModel[] {
      new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "IMP-HC8062LV", CAMERA_UNKNOWN_NVS900H)
    };
  }

  /**
   * Once set, this stays true for the object's lifetime; getBitmap and createAudio then defer to
   * the base class.
   */
  boolean _bIgnoreSnapshot;
  /**
   * Set by the first successful snapshot; after that, a failed snapshot returns null instead of
   * tripping the fallback.
   */
  boolean _bSnapshotOk;

  public CameraNvs900H(CameraProviderInterface creator,
          String strUrlRoot, String strUsername, String strPassword) {
    super(creator, strUrlRoot, strUsername, strPassword);
    String strMakeModel = creator.getCameraMakeModel();
    // Only the NVS-365-V01 make/model clears the inherited _bIgnoreInitialNonKeyFrames flag; every
    // other model keeps the base default.
    if (CAMERA_UNKNOWN_NVS_365_V01.equals(strMakeModel)) {
      _bIgnoreInitialNonKeyFrames = false;
    }
  }

  // Reads the RTSP port from the camera's root web page unless overridden.
  int getRtspPort() {
    int iRet = -1;
    String strUrl = m_strUrlRoot + "/";
    // The root page is fetched without credentials and with a 15-second timeout.
    String strWebPage = WebCamUtils.loadWebCamTextManual(strUrl,
            null,
            null,
            15000);
    // Example: a page containing .value="rtsp=554; yields "554" and then 554; a missing page, a
    // missing marker or a non-number yields -1.
    String strRtsp = StringUtils.getValueBetween(strWebPage, ".value=\"rtsp=", ";");
    iRet = StringUtils.toint(strRtsp, -1);

    // The page is always scraped, but a positive override replaces its value: an override of
    // "8554" wins over a scraped 554, while "0" or garbage keeps the scraped port.
    String strPortOverride = getPortOverrides().get("RTSP");
    int iPortOverride = StringUtils.toint(strPortOverride, -1);
    if (iPortOverride > 0) {
      iRet = iPortOverride;
    }

    return iRet;
  }

  protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    String strRet = null;
    int iRtspPort = getRtspPort();
    // A negative port means none was found, so no stream URL is built and null is returned.
    if (iRtspPort < 0) {
      return strRet;
    }

    String strUrl = m_strUrlRoot + URL_PATH_RTSP_HIGH;
    strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
    strRet = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

    return strRet;
  }

  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    Bitmap ret = null;
    if (_bIgnoreSnapshot) {
      ret = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    }
    else {
      ret = getLastFrameFromAudioFfmpeg();
      // The snapshot socket is opened only when AudioFfmpeg has no frame to offer.
      if (ret == null) {
        Socket sock = null;
        try {
          String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
          sock = WebCamUtils.createSocketManual(strUrl,
                  getUsername(), getPassword(), (List) null,
                  15000, (String) null);
          InputStream istream = sock.getInputStream();
          // The scale-down factor comes from the shared scale state and depends on visibility, so
          // hidden views can decode smaller bitmaps.
          int iScaleDown = getScaleState().getScaleDown(bIsVisible);
          ret = WebCamUtils.readBitmapFromInputStream(istream, true, iScaleDown,
                  null, null, -1);
        }
        catch (Exception ex) {
          Log.d(TAG, "failed to get frame", ex);
        }
        finally {
          // The socket is closed on both success and exception.
          CloseUtils.close(sock);
        }
        // Trace: if the first call succeeds, _bSnapshotOk becomes true and later failures simply
        // return null. If the first call fails, _bIgnoreSnapshot is set and this call already
        // returns the base-class bitmap.
        if (!_bSnapshotOk && ret != null) {
          _bSnapshotOk = true;
        }
        if (!_bSnapshotOk && ret == null) {
          _bIgnoreSnapshot = true;
          ret = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
        }
      }
    }
    return ret;
  }

  public boolean gotoHomePosition() {
    String strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%209%20-step%200%20-speed%2063";
    String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
            getUsername(), getPassword(),
            null,
            15000);
    // Any non-null response counts as success; its content is not checked.
    boolean bGood = strResult != null;
    return bGood;
  }

  public boolean gotoPreset(int iPreset) {
    // jcpcmd=ptz%20-cmd%2032%20-chn%201/D1%20-preset%200
    String strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-cmd%2032%20-chn%201%2FD1%20-preset%20"
       + iPreset;
    String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
            getUsername(), getPassword(),
            15000);
    boolean bGood = strResult != null;
    return bGood;
  }

  public boolean panKeyDown(PanDirection direction) {
    boolean bRet = false;
    String strUrl = null;
    // Each direction's stop command in panKeyUp is its start number plus one (Left 5→6, Right 7→8,
    // Up 1→2, Down 3→4). A change here must be mirrored there.
    switch (direction) {
      case Left:
        strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%205%20-step%201%20-speed%2013";
        break;
      case Right:
        strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%207%20-step%201%20-speed%2013";
        break;
      case Up:
        strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%201%20-step%201%20-speed%2013";
        break;
      case Down:
        strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%203%20-step%201%20-speed%2013";
        break;
    }

    // A direction not handled by the switch leaves the URL null, so nothing is sent and false is
    // returned.
    if (strUrl != null) {
      String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
              getUsername(), getPassword(),
              15000);
      bRet = strResult != null;
    }
    return bRet;
  }

  public boolean panKeyUp(PanDirection direction) {
    boolean bRet = false;
    String strUrl = null;
    switch (direction) {
      case Left:
        strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%206%20-step%201%20-speed%2013";
        break;
      case Right:
        strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%208%20-step%201%20-speed%2013";
        break;
      case Up:
        strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%202%20-step%201%20-speed%2013";
        break;
      case Down:
        strUrl = m_strUrlRoot + "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%204%20-step%201%20-speed%2013";
        break;
    }

    if (strUrl != null) {
      String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
              getUsername(), getPassword(),
              15000);
      bRet = strResult != null;
    }
    return bRet;
  }

  // Zoom commands: 19 = in start, 20 = in stop, 21 = out start, 22 = out stop.
  public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
    boolean bRet = false;
    String strUrl = null;
    switch (zoom) {
      case IN:
        strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2019%20-step%201%20-speed%2063";
        break;
      case OUT:
        strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2021%20-step%201%20-speed%2063";
        break;
    }

    // A zoom value other than IN or OUT sends nothing and returns false.
    if (strUrl != null) {
      String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
              getUsername(), getPassword(),
              15000);
      bRet = strResult != null;
    }
    return bRet;
  }

  public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
    boolean bRet = false;
    String strUrl = null;
    switch (zoom) {
      case IN:
        strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2020%20-step%201%20-speed%2063";
        break;
      case OUT:
        strUrl = m_strUrlRoot + "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2022%20-step%201%20-speed%2063";
        break;
    }

    if (strUrl != null) {
      String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
              getUsername(), getPassword(),
              15000);
      bRet = strResult != null;
    }
    return bRet;
  }

  // Relay alarm name is ao0; "0" switches it on, "1" switches it off.
  public boolean setRelay(int iRelay, boolean bRelayOn) {
    boolean bRet = false;
    String strUrl = m_strUrlRoot + "/asp/alarmlinkattr.asp?jcpcmd=alarmoutcfg%20-act%20set%20-chn%201%2FD1%20-ao0%20" + (bRelayOn ? "0" : "1");

    String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
            getUsername(), getPassword(),
            15000);
    // Unlike the PTZ calls, success here also requires the word "Success" in the response body.
    bRet = (strResult != null) && strResult.contains("Success");
    return bRet;
  }

  public String getRtspPlaybackUrl() {
    int iScreenWidth = 640;
    int iScreenHeight = 480;
    boolean bIsVisible = true;
    // getRtspUrl builds the URL only from the port and the fixed path. Each call re-fetches the
    // camera's root page.
    String strRet = getRtspUrl(iScreenWidth, iScreenHeight, bIsVisible);
    return strRet;
  }

  public AudioStub createAudio() {
    AudioStub ret = null;
    // If the snapshot fallback was already triggered, the base-class audio is used.
    if (_bIgnoreSnapshot) {
      ret = super.createAudio();
    }
    else {
      AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this,
              getUsername(), getPassword());
      // The AudioFfmpeg instance is asked to retrieve video too, alongside being handed this
      // object for the playback URL.
      audioFfmpeg.setRetrieveVideo(true);
      ret = audioFfmpeg;
    }
    return ret;
  }

  /**
   * Adds nothing to CameraProvider; only its type differs.
   */
  public static class CameraProviderNoSnapshot extends CameraProvider {
    public CameraProviderNoSnapshot(String strCategory, String strModelName) {
      super(strCategory, strModelName);
    }
  }

  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModelName) {
      super(
              strCategory,
              strModelName,
              CAPABILITIES);
    }

    @Override
    public String getComment() {
      return "Uses slave stream with D1 resolution. Lower framerate if video is delayed. Newer F/W required for PTZ.";
    }

    /**
     * The single override is named "RTSP", the key getRtspPort reads from getPortOverrides.
     */
    public int getPortOverrideCount() {
      return 1;
    }

    public String getPortOverrideName(int iIndex) {
      return "RTSP";
    }

  }
}
