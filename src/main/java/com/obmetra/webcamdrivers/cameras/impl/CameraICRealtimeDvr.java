/*
 * Adapts the Dahua DVR driver to the ICRealtime Flex DVR and inherits all of its camera behaviour.
 * Its provider changes only the connection settings: a custom-port protocol, a "TCP Port" field
 * label and a default port of 32791. The constructor raises MAX_BYTES_BEFORE_NAL_START to 50000.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraICRealtimeDvr extends CameraDahuaDvr {
    public static final String CAMERA_ICREALTIME = "ICRealtime Flex DVR";

    public static class CameraProvider extends CameraDahuaDvr.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel);
        }
        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        @Override
        public String getPortLabel() {
            return "TCP Port";
        }
        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("ICRealtime", "ICRealtime eco4", CAMERA_ICREALTIME) };
    }

    static final int DEFAULT_PORT = 32791;

    public CameraICRealtimeDvr(CameraProviderInterface cp,
            String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
        // The field is assigned after super(), so this value replaces whatever the CameraDahuaDvr
        // constructor left there.
        MAX_BYTES_BEFORE_NAL_START = 50000;
    }
}
