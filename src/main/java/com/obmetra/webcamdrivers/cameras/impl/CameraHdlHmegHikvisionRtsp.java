/*
 * Supplies the RTSP address for HDL HMEG-70/70W units. Streaming is left to CameraStubRtsp, which
 * calls getRtspUrl.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHdlHmegHikvisionRtsp extends CameraStubRtsp {
    static final String TAG = CameraHdlHmegHikvisionRtsp.class.getSimpleName();
    
    public static final String CAMERA_HDL_HMEG_70_70W_RTSP = "HDL HMEG-70/70W (rtsp)";

    static final String URL_PATH_RTSP =
            "/H264"; 

    static final int CAPABILITIES = 4097;

    static public class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
    
    public CameraHdlHmegHikvisionRtsp(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Every instance uses the same path: m_strUrlRoot + "/H264", converted to rtsp with the stored
     * credentials. The result is null when convertHttpUrlToRtsp returns null.
     */
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strRes = null;
        String strUrlRoot = m_strUrlRoot + URL_PATH_RTSP;
        String strUrl = convertHttpUrlToRtsp(strUrlRoot, getUsername(), getPassword(), true, false);
        if (strUrl != null) {
            strRes = strUrl;
        }
        return strRes;
    }
}
