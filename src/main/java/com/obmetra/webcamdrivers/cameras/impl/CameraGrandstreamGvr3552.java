/*
 * Supplies the RTSP stream address for one DVR model by inserting the camera instance into a fixed
 * monitor path and converting the result to an RTSP URL that carries the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGrandstreamGvr3552 extends CameraStubRtsp {
  public static final String CAMERA_GRANDSTREAM_GVR3552 = "Grandstream GVR3552";

  static final String TAG = CameraGrandstreamGvr3552.class.getSimpleName();

  public static class CameraProvider extends CameraStubRtsp.CameraProvider {
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }

  }

  final static int CAPABILITIES = 4113;

  public CameraGrandstreamGvr3552(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
  }

  /**
   * The instance text goes between a literal 0 and 1, so an instance that formats as "2" gives
   * "/monitor/021".
   */
  static final String URL_PATH_RTSP = "/monitor/0%1$s1";

  @Override
  protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    String strUrl;

    strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
    // Both flags are false here, unlike the playback URL in the other Grandstream driver, which
    // passes true first.
    strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, false);

    return strUrl;
  }

}
