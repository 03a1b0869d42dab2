/*
 * Plays FLIR FX and similar cameras over RTSP. The HTTP root plus "/stream" and the Ch.# text are
 * turned into an RTSP URL with the stored credentials, and the parent streams it into a 300 KB
 * image buffer.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFlirFx extends CameraStubRtsp {
    public CameraFlirFx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        
        _iImageBufferKiloBytes = 300;
    }
    
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("TP-Link", "TP-Link TL-IPC42A", CAMERA_TPLINK_TL_IPC22A),
        };
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String output;

        // The Ch.# text is inserted as it is, so "2" gives root + "/stream2" and an empty field
        // gives root + "/stream".
        String strUrl = m_strUrlRoot + String.format("/stream%1$s", getCamInstance());
        
        output = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        
        return output;
    }

    /**
     * Declares the model as a single camera rather than a DVR, with this class's capability flags.
     */
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) { 
            super(strCategory, strModel, CAPABILITIES); 
        }
        @Override
        public String getComment() { return "Enter stream number in Ch.# field."; }
        @Override
        public boolean isDvr() { return false; }
    }
    
    public static final String CAMERA_FLIR_FX = "FLIR FX";
    public static final String CAMERA_TPLINK_TL_IPC22A = "TP-Link TL-IPC22A";    

    static final String TAG = CameraFlirFx.class.getSimpleName();
    
    static final int CAPABILITIES = 4113;
}
