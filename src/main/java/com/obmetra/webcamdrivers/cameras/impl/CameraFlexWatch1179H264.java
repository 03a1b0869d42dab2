/*
 * Adapts the NVR driver for an H.264 camera by changing only how the instance string maps to
 * indices, and by making its provider report that it is not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFlexWatch1179H264 extends CameraFlexWatchNvr {
	public static final String CAMERA_FLEXWATCH_FW11XX_H264 = "FlexWatch FW11xx (h264)";
	public static final String CAMERA_FLEXWATCH_FW7500_H264 = "FlexWatch FW7500 (h264)";

	static final int CAPABILITIES = 4895;

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// super runs first, so these assignments replace whatever it set. The instance is
		// one-based with 2 passed as the default, so "1" gives index 0 and the default gives index
		// 1.
		m_iModInstance = 0; // mod instance is fixed at its default value
		m_iCamInstance = StringUtils.toint(strCamInstance, 2) - 1;
	}

	public CameraFlexWatch1179H264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return (false);
		}
	}

}
