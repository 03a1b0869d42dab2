/*
 * Builds this camera's RTSP address by formatting a stream number into a path under the root URL,
 * then passes it with the stored credentials to the inherited RTSP conversion. The nested provider
 * registers the capability value and tells the user that the channel field picks the stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSnooperscope extends CameraStubRtsp {

  public final static String CAMERA_SNOOPERSCOPE_V1 = "Snooperscope v1";
  
  static final int CAPABILITIES = 4113;
  
  /**
   * The stream number follows a literal 1, so stream 2 gives "/12" and stream 1 gives "/11".
   */
  static final String URL_PATH_RTSP = "/1%1$d";

  public CameraSnooperscope(CameraProviderInterface iface, String strUrlRoot,
      String userName, String password) {
    super(iface, strUrlRoot, userName, password);
  }

  protected String getRtspUrl(int screenWidth, int screenHeight, boolean bIsVisible) {
    // stream 1 for large screens, stream 2 otherwise, unless a Ch.# is given
    int iCamInstance = StringUtils.toint(m_strCamInstance, (screenWidth > 640 ? 1 : 2));
    String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
    return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
  }
  
  public static class CameraProvider extends CameraStubRtsp.CameraProvider {

    public CameraProvider(String category, String driverName) {
      super(category, driverName, CAPABILITIES);
    }
    
    public String getComment() {
      String comment = "Enter stream number in Ch.# field.";
      return comment;
    }
    
    public boolean isDvr() {
      return false;
    }

  }
  

}
