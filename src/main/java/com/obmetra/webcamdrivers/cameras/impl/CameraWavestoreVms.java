/*
 * Builds the RTSP-over-HTTP URL for a Wavestore VMS camera from a five-character stream ID. The ID
 * comes from the Ch.# value itself, from that value written as hex, or from the server's camera
 * list when the value is not a number. convertHttpUrlToRtspHttp then rewrites the finished HTTP
 * URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraWavestoreVms extends CameraStubRtspManualOverHttp {
	public static final String
		CAMERA_WAVESTORE_VMS = "Wavestore VMS";
	static final int
		CAPABILITIES = 4113;
	static final String
		URL_PATH_VIDEO = "/rtsp/%1$s";
	
	public CameraWavestoreVms(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		_iRetryType = 1;
	}
	
	@Override
	protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;
		String strRtspId;
		
		// A five-character value starting with '0', such as "0001A", is taken as a ready-made
		// stream ID and used unchanged.
		if (m_strCamInstance != null && m_strCamInstance.length() == 5 && m_strCamInstance.charAt(0) == '0') {
			strRtspId = m_strCamInstance;
		} else {
			// A non-numeric value, or a literal -1, ends up as -1, and the first camera listed by
			// the server is used instead.
			int iCameraId = StringUtils.toint(m_strCamInstance, -1);
			if (iCameraId == -1) {
				strUrl = m_strUrlRoot + "/simple/Cameras";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml == null)
					return null;
				
				// The list is CRLF-separated and the ID is the first five characters of its first
				// line; a first line shorter than that gives no URL.
				String[] arrLines = strHtml.split("\r\n");
				if (arrLines == null || arrLines.length < 1 || arrLines[0].length() < 5)
					return null;
				
				strRtspId = arrLines[0].substring(0, 5);
			} else {
				// Numeric values are written as upper-case hex and filled out with '0' to five
				// characters, e.g. 26 gives "1A" and then "0001A".
				strRtspId = String.format("%1$X", iCameraId);
				strRtspId = StringUtils.toStringMinPlaces(strRtspId, 5, '0');
			}
		}
		
		strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, strRtspId);
		strUrl = convertHttpUrlToRtspHttp(strUrl);
		return strUrl;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter camera ID into Ch.# field.";
		}
	}
}
