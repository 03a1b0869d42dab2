/*
 * Drives Axis M-series cameras by reusing the Axis base driver, with two additions. The first is
 * choosing RTSP from the configured make-model string. The second is sending light on/off commands
 * to the camera's light-control CGI. Every other extra button is handled by the base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraAxisMSeries extends CameraAxis {
    public static final String CAMERA_AXIS_M_SERIES = "Axis M Series IP Cam";
    public static final String CAMERA_AXIS_M_RTSP = "Axis M Series RTSP";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1031", CAMERA_AXIS_M_SERIES),
                new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1054", CAMERA_AXIS_M_SERIES),
                new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M1065", CAMERA_AXIS_M_SERIES),
        };
    }

    public CameraAxisMSeries(CameraProviderInterface camdef, String strUrlRoot,
            String strUsername, String strPassword) {
        super(camdef, strUrlRoot, strUsername, strPassword);

        String strMakeModel = camdef.getCameraMakeModel();
        // This is true only when the definition's make-model string exactly equals
        // CAMERA_AXIS_M_RTSP. The three models listed above map to CAMERA_AXIS_M_SERIES, so they
        // get false.
        _bUseRtsp = CAMERA_AXIS_M_RTSP.equals(strMakeModel);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL buttonSlot) {
        String strUrl = null;
        // Only LIGHT_OFF and LIGHT_ON set a URL here. Any other slot leaves strUrl null and falls
        // through to the parent's handling below.
        switch(buttonSlot) {
          case LIGHT_OFF:
            strUrl = m_strUrlRoot + "/axis-cgi/io/lightcontrol.cgi?action=L1:-0";
            break;

          case LIGHT_ON:
            strUrl = m_strUrlRoot + "/axis-cgi/io/lightcontrol.cgi?action=L1:-100";
            break;
        }

        boolean bKeyDownSucceeded;
        if (strUrl != null) {
            // This sends an authenticated request with a 15-second timeout. The returned text is
            // not examined, so success is reported once the call returns.
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bKeyDownSucceeded = true;
        }
        else
            bKeyDownSucceeded = super.extraButtonKeyDown(buttonSlot);
        return bKeyDownSucceeded;
    }
    
    public static class CameraProvider extends CameraAxis.CameraProvider {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel);
        }

    }
    
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

}
