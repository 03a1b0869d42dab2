/*
 * Builds an RTSP URL for a camera that offers a main and a sub stream, taking the stream number
 * from the channel field. The provider reports it as not a DVR and lists two compatible models
 * that share one entry.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

//h264Preview_01_sub
public class CameraSwannDvr83000Rtsp extends CameraStubRtsp {

	public static final String CAMERA_REOLINK_RC410_RTSP = "Reolink RLC-410 (rtsp)";

	static final int CAPABILITIES = 4113;
	static final String URL_PATH_RTSP = "/h264Preview_01_%1$s";

	static final String TAG = CameraSwannDvr83000Rtsp.class.getSimpleName();

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-423 (rtsp)", CAMERA_REOLINK_RC410_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-411 (rtsp)", CAMERA_REOLINK_RC410_RTSP), };
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strCategory, String strOem) {
			super(strCategory, strOem, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraSwannDvr83000Rtsp(CameraProviderInterface cp, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// defaults to stream 2 (sub).
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;

		// Only stream 1 selects main, so "1" yields root + /h264Preview_01_main. An empty field
		// defaults to 2 and gives sub, as does any number other than 1.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance == 0 ? "main" : "sub");
		// The HTTP-style root is turned into an RTSP URL carrying the credentials; the 01 in the
		// path never changes here.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
