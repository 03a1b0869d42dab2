package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraOpenipCam extends CameraStubRtsp {
  final static String TAG = CameraOpenipCam.class.getSimpleName();
  public final static String CAMERA_OPENIPC = "OpenIPC";
  final static int CAPABILITIES = 4097;

  static final String URL_PATH_RTSP = "/unicast";
  static final String URL_PATH_RTSP2 = "/media/stream1";
  
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    
    return new CameraProviderInterface.CompatibleMakeModel[] {
            new CameraProviderInterface.CompatibleMakeModel("Wyzecam", "Wyzecam (OpenIPC)", CAMERA_OPENIPC),
    };
  }  

  public CameraOpenipCam(CameraProviderInterface creator,
      String strUrlRoot, String strUsername, String strPassword) {
    super(creator, strUrlRoot, strUsername, strPassword);
    // 300 KB of image buffer and a multiplier of 3 replace the base-class defaults for this
    // camera's streams.
    _iImageBufferKiloBytes = 300;
    _fMaxAnalyzeDurationMultiplier = 3;
  }
  
  // Without a username the unauthenticated unicast stream is used.
  protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    String strRet = null;
    String strUrl;
    if (StringUtils.isEmpty(getUsername())) {
      strUrl = m_strUrlRoot + URL_PATH_RTSP;
    }
    else {
      // With a username, the /media/stream1 path is used and the credentials go into the converted
      // URL.
      strUrl = m_strUrlRoot + URL_PATH_RTSP2;
    }
    // A missing or non-numeric "RTSP" override falls back to 554; an override of "8554" gives port
    // 8554.
    int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), 554);
    strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
    strRet = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    return strRet;
  }  

  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModelName) {
      super(
              strCategory,
              strModelName,
              CAPABILITIES);
    }    
    /**
     * The one override, named "RTSP", is the key getRtspUrl reads.
     */
    public int getPortOverrideCount() {
      return 1;
    }
    public String getPortOverrideName(int iIndex) {
      return "RTSP";
    }
  }
}
