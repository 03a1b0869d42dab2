/*
 * Driver for a family of IP cameras that serves snapshots and MJPEG through a helper MJPEG stub,
 * and switches to the parent's RTSP-over-TCP path once a numeric stream number of 1 or more is
 * set. Pan, zoom, presets, relay, focus, iris and motion detection are driven by HTTP GET requests
 * to CGI pages, with credentials sent both in the query string and to the loader. Each control
 * method counts a request as successful when the loader returns non-null text; the response
 * content is not checked. The RTSP port is read from the camera's status page unless an "RTSP"
 * port override above zero replaces it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Acts as the path provider for its own MJPEG stub and as the playback URL callback for the ffmpeg
 * audio it creates.
 */
public class CameraApexisApmH804Ws extends CameraStubRtspManualOverTcp implements CameraStubMjpeg.PathProvider, AudioFfmpeg.PlaybackUrlCallback {
  /**
   * Make/model keys; of these, only the S610 constant is compared in this class, in zoomKeyDown.
   */
  public static final String CAMERA_APEXIS_APM_H804_WS = "Apexis APM-H804-WS";
  public static final String CAMERA_APEXIS_H_SERIES = "Apexis H Series";
  public static final String CAMERA_X10_XX69A = "X10 AirSight XX69A";
  public static final String CAMERA_X10_AIRSIGHT_XX39 = "X10 AirSight XX39";
  public static final String CAMERA_APEXIS_AH9063CW = "Apexis AH9063CW";
  public static final String CAMERA_HOOTOO_HT_IP306 = "HooToo HT-IP306";
  public static final String CAMERA_7LINKS_IPC770HD = "7Links IPC-770HD";
  public static final String CAMERA_LOGILINK_WC0048 = "Logilink WC0048";
  public static final String CAMERA_ALLNET_ALL2212 = "Allnet ALL2212";
  public static final String CAMERA_LOFTEK_AEGIS = "Loftek Aegis";
  public static final String CAMERA_SUMMPLE_S610 = "Sumpple S610";

  /**
   * Maps further make/model names onto one of the constants above, so those cameras are handled
   * with the listed model's settings.
   */
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    return new CameraProviderInterface.CompatibleMakeModel[]{
        new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Dvrcamx", CAMERA_HOOTOO_HT_IP306),
        new CameraProviderInterface.CompatibleMakeModel("TMEZON", "TMEZON 720P Onvif", CAMERA_HOOTOO_HT_IP306),
        new CameraProviderInterface.CompatibleMakeModel("Pyle", "Pyle PIPCAM8", CAMERA_ALLNET_ALL2212),
        new CameraProviderInterface.CompatibleMakeModel("Apexis", "Apexis AH8034BW", CAMERA_APEXIS_AH9063CW),
        new CameraProviderInterface.CompatibleMakeModel("Mi Casa Verde", "Mi Casa Verde Vistacam HD", CAMERA_7LINKS_IPC770HD),
    };
  }

  static final String TAG = CameraApexisApmH804Ws.class.getSimpleName();
  /**
   * Capability flags handed to the provider constructor in CameraProvider.
   */
  static final int CAPABILITIES = 37663;
  /**
   * The array order fixes which label each extra-button index resolves to in getExtraButtonLabel;
   * every label here has a case in extraButtonKeyDown.
   */
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR, ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PAN_VERT, ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.MOTION_OFF, ExtraButtons.EXTRA_LABEL.MOTION_ON};

  /**
   * Both templates take %1$s as the URL-encoded username and %2$s as the URL-encoded password.
   */
  static final String URL_PATH_IMAGE = "/cgi-bin/video_snapshot.cgi?user=%1$s&pwd=%2$s";
  static final String URL_PATH_MJPEG = "/cgi-bin/videostream.cgi?user=%1$s&pwd=%2$s";

  /**
   * Second stub built with the same root and credentials; it owns the snapshot/MJPEG connection,
   * so lostFocus and logout are forwarded to it as well as to the parent.
   */
  CameraStubMjpeg _cameraStubMjpeg;
  /**
   * Starts true in the constructor and is only ever cleared, by setCamInstance; nothing in this
   * class sets it back to true.
   */
  boolean _bUseMjpeg;

  public CameraApexisApmH804Ws(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
    _cameraStubMjpeg = new CameraStubMjpeg(provider, strUrlRoot, strUsername, strPassword);
    // Registering this object makes the MJPEG stub build its URLs from getJpegUrl and getMjpegUrl
    // below.
    _cameraStubMjpeg.setPathProvider(this);
    _bUseMjpeg = true;
  }

  @Override
  public void setCamInstance(String strCamInstance) {
    // A non-numeric or empty instance parses to -1 and keeps MJPEG mode; "1" or "2" switches to
    // RTSP for the rest of this object's life.
    if (StringUtils.toint(strCamInstance, -1) >= 1) {
      _bUseMjpeg = false;
    }
    super.setCamInstance(strCamInstance);
  }

  @Override
  public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    return strUrl;
  }

  @Override
  public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    return strUrl;
  }

  @Override
  protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    String strUrl = m_strUrlRoot + "/cgi-bin/get_status.cgi";
    String strPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    // A page containing "var ret_rtsp_port=554;" gives "554"; a missing page or missing marker
    // leaves a value that parses to -1.
    String strValue = StringUtils.getValueBetween(strPage, "var ret_rtsp_port=", ";");
    int iRtspPort = StringUtils.toint(strValue, -1);
    // An override above zero wins even when the status page could not be read, so an unreachable
    // status page does not block streaming if a port was entered.
    int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
    if (iPortOverride > 0) {
      iRtspPort = iPortOverride;
    }
    // With neither a reported port nor an override, null is returned and no RTSP URL is offered.
    if (iRtspPort < 0) {
      strUrl = null;
    }
    else {
      // The Ch.# field is 1-based while the stream path is 0-based: instance "1" selects /live/av0
      // and "2" selects /live/av1.
      int iCamInstance = StringUtils.toint(m_strCamInstance, -1) - 1;
      strUrl = m_strUrlRoot + String.format("/live/av%1$d?user=%2$s&passwd=%3$s", iCamInstance, getUsernameUrlEncoded(), getPasswordUrlEncoded());
      // The http-form URL first gets the RTSP port put into it, then is converted into the TCP
      // RTSP form used by the parent class.
      strUrl = convertHttpUrlToRtspTcp(WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort));
    }
    return strUrl;
  }

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    // The MJPEG stub serves frames in MJPEG mode and whenever the view is not visible, so RTSP
    // decoding in the parent only runs for a visible camera with a stream number set.
    return (_bUseMjpeg || !bIsVisible) ? _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible) : super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
  }

  @Override
  public void lostFocus() {
    _cameraStubMjpeg.lostFocus();
    super.lostFocus();
  }

  @Override
  public void logout() {
    _cameraStubMjpeg.logout();
    super.logout();
  }

  @Override
  public boolean gotoHomePosition() {
//    http://192.168.5.108/cgi-bin/decoder_control.cgi?type=0&cmd=11&user=admin&pwd=
    String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=11&user=%1$s&pwd=%2$s";
    // The root is joined before formatting, so the %1$s/%2$s placeholders in the template receive
    // the encoded credentials.
    strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    // The reply body is ignored; any non-null text counts as success.
    return text != null;
  }

  @Override
  public boolean gotoPreset(int iPreset) {
//    http://192.168.5.108/cgi-bin/decoder_control.cgi?type=2&cmd=9&user=admin&pwd=
    String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=2&cmd=" + (iPreset - 1) + "&user=%1$s&pwd=%2$s";
    strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return text != null;
  }

  @Override
  public boolean setPreset(int iPreset) {
//    http://192.168.5.108/cgi-bin/decoder_control.cgi?type=1&cmd=0&user=admin&pwd=
    String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=1&cmd=" + (iPreset - 1) + "&user=%1$s&pwd=%2$s";
    strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return text != null;
  }

  @Override
  public boolean panKeyDown(PanDirection pan) {
//    http://192.168.5.108/cgi-bin/decoder_control.cgi?type=0&cmd=0&user=admin&pwd=
    String strUrl = null;
    // A direction not listed leaves strUrl null, so no request is sent and false is returned.
    switch (pan) {
      case Left:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=2&user=%1$s&pwd=%2$s";
        break;
      case Right:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=3&user=%1$s&pwd=%2$s";
        break;
      case Up:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=0&user=%1$s&pwd=%2$s";
        break;
      case Down:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=1&user=%1$s&pwd=%2$s";
        break;
    }
    boolean output = false;
    if (strUrl != null) {
      strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
      // The request is bracketed by downCmdStart and downCmdEnd, and the request's success is
      // passed to downCmdEnd.
      downCmdStart();
      String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      output = text != null;
      downCmdEnd(output);
    }
    return output;
  }

  @Override
  public boolean panKeyUp(PanDirection pan) {
    // Pan and zoom key-up both send the same cmd=10 request after upCmdStart(100).
    upCmdStart(100);
    String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s";
    strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return text != null;
  }

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
//    http://192.168.5.108/cgi-bin/decoder_control.cgi?type=0&cmd=6&user=admin&pwd=
//    http://192.168.5.108/cgi-bin/decoder_control.cgi?type=0&cmd=7&user=admin&pwd=
    String strMakeModel = getProvider().getCameraMakeModel();
    // For the S610 make/model the zoom direction is inverted before mapping, so IN sends cmd=6 and
    // OUT sends cmd=7 on that model.
    if (CameraApexisApmH804Ws.CAMERA_SUMMPLE_S610.equals(strMakeModel)) {
      if (dir == CameraInterface.ZOOM.IN) {
        dir = CameraInterface.ZOOM.OUT;
      }
      else {
        dir = CameraInterface.ZOOM.IN;
      }
    }
    String strUrl = null;
    switch (dir) {
      case IN:
        // Without inversion, IN maps to cmd=7 and OUT to cmd=6.
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=7&user=%1$s&pwd=%2$s";
        break;
      case OUT:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=6&user=%1$s&pwd=%2$s";
        break;
    }
    boolean output = false;
    if (strUrl != null) {
      strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
      downCmdStart();
      String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      output = text != null;
      downCmdEnd(output);
    }
    return output;
  }

  @Override
  public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
    upCmdStart(100);
    String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s";
    strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return text != null;
  }

  @Override
  public boolean setRelay(int iRelay, boolean bOn) {
//    http://192.168.5.108/cgi-bin/decoder_control.cgi?type=3&cmd=1&user=admin&pwd=
    String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=3&cmd=" + (bOn ? 1 : 0) + "&user=%1$s&pwd=%2$s";
    strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return text != null;
  }

  @Override
  public String getRtspPlaybackUrl() {
    String strUrl = m_strUrlRoot + "/cgi-bin/get_status.cgi";
    String strPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    String strValue = StringUtils.getValueBetween(strPage, "var ret_rtsp_port=", ";");
    int iRtspPort = StringUtils.toint(strValue, -1);
    int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
    if (iPortOverride > 0) {
      iRtspPort = iPortOverride;
    }
    if (iRtspPort < 0) {
      strUrl = null;
    }
    else {
      // The playback stream is /live/av1 whatever the Ch.# field holds.
      int iCamInstance = 1;
      strUrl = m_strUrlRoot + String.format("/live/av%1$d?user=%2$s&passwd=%3$s", iCamInstance, getUsernameUrlEncoded(), getPasswordUrlEncoded());
      strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
      strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }
    return strUrl;
  }

  @Override
  public AudioStub createAudio() {
    // In MJPEG mode audio comes from ffmpeg using getRtspPlaybackUrl through the callback; in RTSP
    // mode the parent's audio is used.
    return _bUseMjpeg ? new AudioFfmpeg(this, getUsername(), getPassword()) : super.createAudio();
  }

  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    // Indices are resolved against g_extraLabels, so reordering that array changes which button
    // maps to which label.
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
  }

  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    boolean output = false;
    String strUrl = null;
    String strUrl2 = null;
    // Each case chooses one URL, and STOP chooses two, which are sent in order after the switch.
    switch (extra) {
      case FOCUS_DECR:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=4&user=%1$s&pwd=%2$s";
        break;
      case FOCUS_INCR:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=5&user=%1$s&pwd=%2$s";
        break;
      case IRIS_DECR:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=8&user=%1$s&pwd=%2$s";
        break;
      case IRIS_INCR:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=9&user=%1$s&pwd=%2$s";
        break;
      case PAN_HORZ:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=17&user=%1$s&pwd=%2$s";
        break;
      case PAN_VERT:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=18&user=%1$s&pwd=%2$s";
        break;
      case STOP:
        strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=19&user=%1$s&pwd=%2$s";
        // The second request's result overwrites output, so the value returned for STOP reflects
        // only the cmd=20 request.
        strUrl2 = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=20&user=%1$s&pwd=%2$s";
        break;
      case MOTION_OFF:
      case MOTION_ON:
        // Motion changes start by reading the current motion settings; this URL is formatted
        // immediately, because its text is needed before the switch ends.
        strUrl = m_strUrlRoot + String.format("/cgi-bin/get_params.cgi?type=16&user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        String byMotionSensitive = StringUtils.getValueBetween(strText, "byMotionSensitive=", ";");
        // When the settings page reports a sensitivity, the extended motion page is used and the
        // values just read are sent back, so that only the enable flag changes; otherwise the
        // plain set_motion_alarm page is called.
        if (!StringUtils.isEmpty(byMotionSensitive)) {
          String mtimeout = StringUtils.getValueBetween(strText, "mtimeout=", ";");
          String msdrec_enable = StringUtils.getValueBetween(strText, "msdrec_enable=", ";");
          String mmail_enable = StringUtils.getValueBetween(strText, "mmail_enable=", ";");
          String mftp_enable = StringUtils.getValueBetween(strText, "mftp_enable=", ";");
          String mcloud_enable = StringUtils.getValueBetween(strText, "mcloud_enable=", ";");
          String malarmout_enable = StringUtils.getValueBetween(strText, "malarmout_enable=", ";");
//          /cgi-bin/hisi_set_motion_alarm.cgi?motion_enable=0&motion_level=0&start_x0=0&start_y0=0&end_x0=320&end_y0=240&start_x1=0&start_y1=240&end_x1=640&end_y1=240&start_x2=0&start_y2=480&end_x2=0&end_y2=480&mtimeout=0&msdrec_enable=0&mmail_enable=0&mftp_enable=1&mcloud_enable=0&malarmout_enable=0&user=admin&pwd=&motion_trigger_0=120&motion_trigger_1=90&motion_trigger_2=60&motion_trigger_3=30&motion_trigger_4=10
          //http://192.168.5.108/cgi-bin/get_params.cgi?type=16&user=admin&pwd=
          //http://192.168.5.108/cgi-bin/hisi_set_motion_alarm.cgi?motion_enable=1&motion_level=7&start_x0=0&start_y0=0&end_x0=320&end_y0=240&start_x1=0&start_y1=240&end_x1=640&end_y1=240&start_x2=0&start_y2=480&end_x2=0&end_y2=480&mtimeout=0&msdrec_enable=0&mmail_enable=0&mftp_enable=1&mcloud_enable=0&malarmout_enable=0&user=admin&pwd=&motion_trigger_0=120&motion_trigger_1=90&motion_trigger_2=60&motion_trigger_3=30&motion_trigger_4=10&motion_start_date=&motion_end_date=
          strUrl = String.format("/cgi-bin/hisi_set_motion_alarm.cgi?motion_enable=%1$d&motion_level=%2$s&start_x0=0&start_y0=0&end_x0=320&end_y0=240&start_x1=0&start_y1=0&end_x1=0&end_y1=0&start_x2=0&start_y2=0&end_x2=0&end_y2=0&mtimeout=%3$s&msdrec_enable=%4$s&mmail_enable=%5$s&mftp_enable=%6$s&mcloud_enable=%7$s&malarmout_enable=%8$s", (extra == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? 1 : 0, byMotionSensitive, mtimeout, msdrec_enable, mmail_enable, mftp_enable, mcloud_enable, malarmout_enable);
          // The credential placeholders are appended only after the first format, so the shared
          // format step below can fill them.
          strUrl = m_strUrlRoot + strUrl + "&user=%1$s&pwd=%2$s&motion_trigger_0=120&motion_trigger_1=90&motion_trigger_2=60&motion_trigger_3=30&motion_trigger_4=10";
        }
        else {
          strUrl = m_strUrlRoot + "/cgi-bin/set_motion_alarm.cgi?motion_enable=" + ((extra == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? "1" : "0") + "&user=%1$s&pwd=%2$s";
        }
        break;
    }
    // For the motion cases strUrl has already been replaced with the set URL, so only that request
    // is formatted and sent here.
    if (strUrl != null) {
      strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
      String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      output = strHtml != null;
    }
    if (strUrl2 != null) {
      strUrl2 = String.format(strUrl2, getUsernameUrlEncoded(), getPasswordUrlEncoded());
      String strHtml = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
      // The output from the first request is replaced by this one, so the result depends only on
      // the second request.
      output = strHtml != null;
    }
    return output;
  }

  /**
   * Describes this driver to the app: capabilities, a user hint, non-DVR status and a single port
   * override.
   */
  public static class CameraProvider extends CameraProviderInterface.ClassStub {

    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }

    @Override
    public String getComment() {
      // This hint matches setCamInstance, where a stream number of 1 or more moves the camera from
      // MJPEG to RTSP.
      return "Enter stream number in Ch.# field.";
    }

    @Override
    public boolean isDvr() {
      return false;
    }

    @Override
    public int getPortOverrideCount() {
      // The one override is labelled "RTSP", which is the key getRtspUrl and getRtspPlaybackUrl
      // read from getPortOverrides().
      return 1;
    }

    @Override
    public String getPortOverrideName(int iIndex) {
      return "RTSP";
    }
  }
}
