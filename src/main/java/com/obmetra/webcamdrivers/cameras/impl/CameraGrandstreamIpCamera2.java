/*
 * Adds a Grandstream camera variant that keeps the parent's video and control behaviour but builds
 * its audio with AudioGrandstreamCmdTalk, aimed at the camera's data port. It also registers one
 * make/model under its own display name and gives setup hints through its provider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGrandstreamIpCamera2 extends CameraGrandstreamIpCamera {

    public static final String CAMERA_GRANDSTREAM_IP_CAMERA_2 = "Grandstream IP Camera (2)";

    /**
     * The single entry binds the GXV3611IR_HD model to this driver's name, so choosing that model
     * in setup creates this class.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Grandstream", "Grandstream GXV3611IR_HD", CAMERA_GRANDSTREAM_IP_CAMERA_2)
        };
    }    
    
    public static class CameraProvider extends CameraGrandstreamIpCamera.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel);
        }

        public String getComment() {
            return "Enter stream in Ch.# field. Select MJPEG/PCMU for stream in camera settings. Data port must be accessible for ptz or audio.";
        }
    }
    
    public CameraGrandstreamIpCamera2(CameraProviderInterface provider,
            String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    public AudioStub createAudio() {
        AudioStub output;
        getDataPort();
        // A null host means getDataPort could not read the root URL, so no audio driver is
        // offered.
        if (_strIp == null)
            output = null;
        else {
            // The talk driver targets the derived data port rather than the web port used for
            // video.
            String strUrlData = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iDataPort);
            output = new AudioGrandstreamCmdTalk(strUrlData);
        }
        
        return output;
    }

}
