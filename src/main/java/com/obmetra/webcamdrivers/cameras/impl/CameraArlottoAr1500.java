/*
 * Streams H.264 video over RTSP from a PSIA-style channel path. getRtspUrl converts the user's
 * Ch.# value into the channel number in the path. It then hands the HTTP-style URL to the
 * inherited convertHttpUrlToRtsp with the stored credentials. The nested provider supplies the
 * capability value, reports the device as not a DVR, and shows a hint that the channel field holds
 * the stream number.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraArlottoAr1500 extends CameraStubRtsp {
	static final String TAG = CameraArlottoAr1500.class.getSimpleName();
	static final int CAPABILITIES = 4113;	
	static final String URL_PATH_RTSP = "/PSIA/Streaming/channels/%1$d?videoCodecType=H.264";
	public static final String CAMERA_ARLOTTO_AR1500 = "arlotto AR1500";
	
	public CameraArlottoAr1500(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Ch.# "3" yields channel 2 in the path; when parsing falls back to the supplied default
		// 1, the path uses channel 0.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP,iCamInstance);
		// The root-plus-path URL is rewritten into an RTSP URL that carries the username and
		// password.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	
	//-------------------------------------------------------------------------
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public boolean isDvr() {
			return false;
		}
		@Override
		public String getComment() {
			// This text tells users that the Ch.# value is the stream number getRtspUrl places in
			// the path.
			return "Enter stream number in Ch.# field.";
		}
	}

	
}
