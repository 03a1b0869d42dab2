/*
 * Builds this camera's RTSP address straight from the HTTP root, without reading any page from the
 * camera. It appends "?skip_options", sets 554 as the default port, and converts the result to an
 * RTSP URL with the credentials. The provider only passes the capability value on to the RTSP base
 * provider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraMicrosevenHsDdn720Phd extends CameraStubRtsp {
	public final static String CAMERA_MICROSEVEN_M7_HSDDN720PHD = "Microseven M7-HSDDN720PHD";
	final static String TAG = CameraMicrosevenHsDdn720Phd.class.getSimpleName();

	static final int CAPABILITIES = 4097;

	static public class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraMicrosevenHsDdn720Phd(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String output = null;
		final int DEFAULT_PORT = 554;

		// The URL is rebuilt on every call and nothing is cached, so a changed root or new
		// credentials apply at once.
		String strUrl = m_strUrlRoot + "?skip_options";
		strUrl = WebCamUtils.replaceDefaultPort(strUrl, DEFAULT_PORT);
		output = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

		return output;
	}
}
