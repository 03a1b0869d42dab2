/*
 * Supplies the RTSP address for HDL DVR-HM / NVR-HM recorders, and lists the SnapAV LUM-500 as a
 * compatible model that maps to the same driver. Streaming itself is left to CameraStubRtsp, which
 * calls getRtspUrl.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHdlHmDvrNvr extends CameraStubRtsp {
    
    static final String TAG = CameraHdlHmDvrNvr.class.getSimpleName();
    
    public static final String CAMERA_HDL_DVRHM_NVRHM = "HDL DVR-HM / NVR-HM";

    static final String URL_PATH_RTSP =
            "/h264/ch%1$s/main/av_stream";

    static final int CAPABILITIES = 4113;

    static public class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("SnapAV", "SnapAV LUM-500", CAMERA_HDL_DVRHM_NVRHM)
        };
    }
    
    public CameraHdlHmDvrNvr(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
        // Clears the base class flag _bIgnoreInitialNonKeyFrames for this model.
        _bIgnoreInitialNonKeyFrames = false;
    }

    /**
     * Inserts the camera instance into the path, so instance "2" gives m_strUrlRoot +
     * "/h264/ch2/main/av_stream". That URL is converted to rtsp with the stored credentials. The
     * result is null when convertHttpUrlToRtsp returns null.
     */
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strRes = null;
        String strCamInstance = getCamInstance();
        String strSuffix = String.format(URL_PATH_RTSP, strCamInstance);
        String strUrlRoot = m_strUrlRoot + strSuffix;
        String strUrl = convertHttpUrlToRtsp(strUrlRoot, getUsername(), getPassword(), true, false);
        if (strUrl != null) {
            strRes = strUrl;
        }
        return strRes;
    }
}
