/*
 * Adapts the Grandstream video server driver to single cameras by turning the 1-based Ch.# field
 * into the camera's 0-based stream numbers. JPEG and MJPEG URLs share a visibility rule for
 * choosing the stream, and two models get no JPEG URL at all. The RTSP playback URL uses the same
 * conversion, can be forced to stream 4 by an option bit, and carries the data port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGrandstreamIpCamera extends CameraGrandstreamVideoServer {
  public static final String CAMERA_HUACAM_HCV = "Huacam HCV IP Camera";
  public static final String CAMERA_GRANDSTREAM_GXV3611 = "Grandstream GXV3611";
  public static final String CAMERA_GRANDSTREAM_GXV3610_FHD_v2 = "Grandstream GXV3610_FHD v2";
  public static final String CAMERA_GRANDSTREAM_IP_CAMERA_3 = "Grandstream IP Camera (3)";
  public static final String CAMERA_GRANDSTREAM_IP_CAMERA = "Grandstream IP Camera";
  public static final String CAMERA_LEGRAND_CM7100 = "Legrand CM7100";

  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("INESUN", "INESUN INS-HDIPCAM04", CAMERA_HUACAM_HCV),
        new CameraProviderInterface.CompatibleMakeModel("Wi8", "Wi8 OM13", CAMERA_HUACAM_HCV) };
  }

  public static class CameraProvider extends CameraGrandstreamVideoServer.CameraProvider {
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel);
    }

    @Override
    public String getComment() {
      return "Enter stream in Ch.# field. Select MJPEG for stream in camera settings. Lower resolution/framerate if video/audio stutters. Data port must be accessible for ptz or audio.";
    }

    /**
     * Overrides the parent provider so these entries are reported as cameras, not DVRs.
     */
    @Override
    public boolean isDvr() {
      return false;
    }
  }

  public CameraGrandstreamIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
  }

  /**
   * Converts Ch.# to a 0-based index, with 5 as the fallback passed to toint; when not visible the
   * result is always 4. When visible, "5" gives 4, while "3" gives 2, which is then mapped to 0.
   */
  int getJpegMjpegCamInstance(boolean bIsVisible) {
    int iCamInstance;
    iCamInstance = StringUtils.toint(m_strCamInstance, 5) - 1;
    if (!bIsVisible) {
      iCamInstance = 4;
    } else {
      // when visible, only stream 4 is kept; all others map to stream 0
      if (iCamInstance != 4) {
        iCamInstance = 0;
      }
    }

    return iCamInstance;
  }

  @Override
  protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    int iCamInstance;
    String strUrl;
    String strCamMakeModel;

    strCamMakeModel = getProvider().getCameraMakeModel();
    // These two models return null, so no snapshot URL is built for them.
    if (CAMERA_GRANDSTREAM_IP_CAMERA_3.equals(strCamMakeModel) || CAMERA_GRANDSTREAM_GXV3610_FHD_v2.equals(strCamMakeModel)) {
      strUrl = null;
    } else {
      iCamInstance = getJpegMjpegCamInstance(bIsVisible);
      strUrl = m_strUrlRoot + String.format("/snapshot/view%1$d.jpg", iCamInstance);
    }

    return strUrl;
  }

  @Override
  protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    int iCamInstance;
    String strUrl;

    iCamInstance = getJpegMjpegCamInstance(bIsVisible);
    // For example, a visible view with Ch.# "2" maps to stream 0 and gives channel=0.
    strUrl = m_strUrlRoot + String.format("/goform/stream?cmd=get&channel=%1$d", iCamInstance);

    return strUrl;
  }

  @Override
  public String getRtspPlaybackUrl() {
    int iCamInstance;
    String strUrl;
    String output;

    // Uses the same 1-based to 0-based conversion but without the visibility mapping, so "3" stays
    // 2 unless option bit 32 is set.
    iCamInstance = StringUtils.toint(m_strCamInstance, 5) - 1;
    if (isOptionSet(32L)) {
      iCamInstance = 4;
    }

    strUrl = m_strUrlRoot + String.format("/%1$d", iCamInstance);
    // Applies the data port before the scheme is converted, since the field comment says the data
    // port must be reachable.
    strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, _iDataPort);
    output = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

    return output;
  }

}
