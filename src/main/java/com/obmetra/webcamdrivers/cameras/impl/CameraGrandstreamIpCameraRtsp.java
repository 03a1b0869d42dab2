/*
 * Gets Grandstream camera video over RTSP on TCP by wrapping a CameraGenericUrlRtspTcp driver,
 * which the first frame request builds from the data-port RTSP URL. After that, frames come from
 * the inner driver, and the lostFocus, logout and discard calls reach it before the parent's own
 * handling. Audio also comes from the inner driver once it exists; before that the parent's audio
 * is used.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGrandstreamIpCameraRtsp extends CameraGrandstreamIpCamera {

    public static final String CAMERA_GRANDSTREAM_IP_CAMERA_RTSP = "Grandstream IP Camera (RTSP)";

    public static class CameraProvider extends CameraGrandstreamIpCamera.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel);
        }

        public String getComment() {
            return "Select H264 for stream in camera settings. Data port must be accessible.";
        }
    }
    
    public CameraGrandstreamIpCameraRtsp(CameraProviderInterface provider,
            String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
    
    /**
     * Stays null until a getBitmap call resolves a host; each lifecycle override forwards to it
     * only when it exists.
     */
    CameraGenericUrlRtspTcp _videoDriver;
    
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
            boolean bIsVisible) {

        if (_videoDriver == null) {
            // getDataPort must run first because getRtspPlaybackUrl builds its URL from the data
            // port it sets; with no host this call returns null and creation is retried on the
            // next frame.
            getDataPort();
            if (_strIp == null)
                return null;
            
            String strRtsp = getRtspPlaybackUrl();
            _videoDriver = new CameraGenericUrlRtspTcp(getProvider(),
                    strRtsp, getUsername(), getPassword());
        }

        Bitmap output = null;
        if (_videoDriver != null)
            output = _videoDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
        
        return output;
    }

    @Override
    public void lostFocus() {
        // The inner RTSP driver is released first, then the parent's state.
        if (_videoDriver != null)
            _videoDriver.lostFocus();
        super.lostFocus();
    }

    @Override
    public void logout() {
        if (_videoDriver != null)
            _videoDriver.logout();
        super.logout();
    }
    
    @Override
    public void discard() {
        if (_videoDriver != null)
            _videoDriver.discard();
        super.discard();
    }

    @Override
    public AudioStub createAudio() {
        AudioStub output;
        // Once video runs, audio comes from the same RTSP driver; its result is cast to
        // AudioPushBlocks and given this camera as record-only delegate, so microphone callbacks
        // arrive here.
        if (_videoDriver != null) {
            output = _videoDriver.createAudio();
            if (output != null)
                ((AudioPushBlocks)output).setRecordOnlyDelegate(this);
        } else
            output = super.createAudio();
        
        return output;
    }
    
}
