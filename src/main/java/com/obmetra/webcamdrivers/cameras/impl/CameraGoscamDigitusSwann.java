/*
 * Drives one family of IP cameras over plain HTTP, building each request from m_strUrlRoot plus a
 * fixed path and treating any non-null response text as success. Snapshots embed the URL-encoded
 * credentials in the query string and also pass the raw credentials to the loader. Pan commands
 * bracket a directional motor request with downCmdStart/downCmdEnd, and key-up calls upCmdStart
 * before sending a stop request. A single extra button posts to the infrared page to toggle night
 * mode.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGoscamDigitusSwann extends CameraInterface.Stub {
  public static final String CAMERA_GOSCAM = "Goscam IP Camera";
  public static final String CAMERA_SWANN = "Swann IP Camera";
  public static final String CAMERA_EDIMAX = "Edimax IP Camera";
  public static final String CAMERA_RIMAX_7100 = "Rimax 7100";
  public static final String CAMERA_GADSPOT_NC800 = "Gadspot NC800";
  public static final String CAMERA_BLUEPIX_BLUESTORK = "BluePix Bluestork IPCAM";
  public static final String CAMERA_DIGITUS = "Digitus IP Camera";

  /**
   * Maps other makes and models onto the CAMERA_DIGITUS entry, so they are driven by this same
   * class.
   */
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    return new CameraProviderInterface.CompatibleMakeModel[] {
        new CameraProviderInterface.CompatibleMakeModel("Digitus", "Digitus DN16032", CAMERA_DIGITUS),
        new CameraProviderInterface.CompatibleMakeModel("Konig", "Konig CMP-NWIPCAM10", CAMERA_DIGITUS) };
  }

  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }

    @Override
    public String getComment() {
      return "May require admin username/password.";
    }

  }

  /**
   * Passed to the provider's base constructor as its capability value.
   */
  final static int CAPABILITIES = 11;

  public CameraGoscamDigitusSwann(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
  }

  /**
   * The first placeholder takes the URL-encoded username and the second takes the URL-encoded
   * password, in that order.
   */
  static final String URL_PATH_IMAGE = "/snapshot.jpg?account=%1$s&password=%2$s";

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    String strUrl;
    int iScaleDown;

    strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());

    // The scale-down factor depends on whether the view is visible, and the loader uses it to
    // shrink the decoded bitmap.
    iScaleDown = getScaleState().getScaleDown(bIsVisible);
    Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

    return output;
  }

  @Override
  public boolean gotoHomePosition() {
    String strUrl;
    String strHtml;

    strUrl = m_strUrlRoot + "/motor_control_center?webcamPWD=RootCookie00000";
    // Success only means that some text came back within 15000 ms, not that the camera actually
    // moved.
    strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return strHtml != null;
  }

  @Override
  public boolean panKeyDown(PanDirection pan) {
    boolean output;
    String strUrl;
    String strHtml;

    output = false;
    strUrl = null;
    // Any direction other than these four leaves strUrl null, so no request is sent and false is
    // returned.
    switch (pan) {
    case Left:
      strUrl = m_strUrlRoot + "/motor_control_left?webcamPWD=RootCookie00000";
      break;
    case Right:
      strUrl = m_strUrlRoot + "/motor_control_right?webcamPWD=RootCookie00000";
      break;
    case Up:
      strUrl = m_strUrlRoot + "/motor_control_up?webcamPWD=RootCookie00000";
      break;
    case Down:
      strUrl = m_strUrlRoot + "/motor_control_down?webcamPWD=RootCookie00000";
      break;
    }

    if (strUrl != null) {
      // downCmdStart and downCmdEnd wrap only the request itself, and downCmdEnd receives whether
      // it succeeded.
      downCmdStart();

      strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      output = (strHtml != null);

      downCmdEnd(output);
    }

    return output;
  }

  @Override
  public boolean panKeyUp(PanDirection pan) {

    upCmdStart(200);

    // Always send stop command
    String strHtml;
    String strUrl;

    strUrl = m_strUrlRoot + "/motor_control_stop?webcamPWD=RootCookie00000";
    // The same stop URL is used whatever direction was pressed, so the pan argument is ignored
    // here.
    strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return strHtml != null;
  }

  /**
   * Only one extra button is exposed, and index 0 is night mode.
   */
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.NIGHT_MODE };

  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    // Looks up the label by index in g_extraLabels through the shared helper.
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
  }

  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    boolean output;
    String strUrl;
    String strHtml;
    String strPost;

    output = false;
    strUrl = null;
    strPost = null;
    // Only NIGHT_MODE produces a URL; any other label returns false without contacting the camera.
    switch (extra) {
    case NIGHT_MODE:
      strUrl = m_strUrlRoot + "/ir_set.html";
      strPost = "";
      break;
    }

    if (strUrl != null) {
      // Sends a POST with an empty body, and a non-null reply counts as success.
      strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
      output = (strHtml != null);
    }

    return output;
  }

}
