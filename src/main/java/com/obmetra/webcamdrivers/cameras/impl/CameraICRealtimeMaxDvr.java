/*
 * Adapts the Dahua DVR driver to the ICRealtime MAX DVR without changing any camera behaviour.
 * Only its provider differs, and only in the default port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraICRealtimeMaxDvr extends CameraDahuaDvr {
    static final String TAG = CameraICRealtimeMaxDvr.class.getSimpleName();

    public static final String CAMERA_ICREALTIME_MAX_DVR = "ICRealtime MAX DVR"; 
    static final int DEFAULT_PORT = 32789;

    public static class CameraProvider extends CameraDahuaDvr.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel);
        }
        /**
         * This override changes only the default port to 32789, so the protocol and port label are
         * inherited from the Dahua provider.
         */
        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }

    public CameraICRealtimeMaxDvr(CameraProviderInterface cp,
            String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }
}
