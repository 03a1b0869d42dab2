/*
 * Streams a camera over RTSP by handing the RTSP base class a URL made from the root address plus
 * "/mpeg4". The credentials are embedded by the shared conversion helper.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHoneywellHd3MdIp extends CameraStubRtsp {

  static final String TAG = CameraHoneywellHd3MdIp.class.getSimpleName();

  public CameraHoneywellHd3MdIp(final CameraProviderInterface _provider, final String _strUrlRoot, final String strUsername,
      final String strPassword) {
    super(_provider, _strUrlRoot, strUsername, strPassword);
  }

  public static final String CAMERA_HONEYWELL_HD3MDIP = "Honeywell HDxMDIP (rtsp)";

  /**
   * Passed unchanged to the RTSP provider base.
   */
  static final int CAPABILITIES = 4097;

  static final String URL_PATH_RTSP = "/mpeg4";

  public static class CameraProvider extends CameraStubRtsp.CameraProvider {

    public CameraProvider(final String strCategory, final String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }
  }

  @Override
  protected String getRtspUrl(final int desiredWidth, final int desiredHeight, final boolean bIsVisible) {
    // The requested size and visibility are ignored; the same path is used for every request.
    final String strUrl = m_strUrlRoot + URL_PATH_RTSP;
    final String strRtspUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    return strRtspUrl;
  }
}
