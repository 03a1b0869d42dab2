/*
 * Builds RTSP URLs for several camera and recorder makes by scraping their web pages for the RTSP
 * port and path layout. The instance getRtspUrl picks a default channel of 2 for the TEKNA CAM and
 * 3S camera models and 1 otherwise, then delegates to the static getRtspUrl. That method tries
 * port sources in a fixed order, lets a positive "RTSP" port override win, and builds the path
 * from a 0-based channel and, for one layout, a stream number. Both provider classes declare that
 * single "RTSP" override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.Map;

public class CameraJetviewCamera extends CameraStubRtsp {

	public static final String CAMERA_JETVIEW_RTSP =	"Jetview Camera";
	public static final String CAMERA_TEKNA_CAM_TKIPxxx ="TEKNA CAM TKIPxxx";
	public static final String CAMERA_3S_SECURITY_CAMERA ="3S Security Camera";
	public static final String CAMERA_ACESEE_NVR_2 =	"ACESEE AS-Nxxxx NVR (2)";
	public static final String CAMERA_3S_SECURITY_NVR =	"3S Security NVR";

	static final String URL_PATH_RTSP =	"/%1$d";

	static final int CAPABILITIES = 4113;

	public CameraJetviewCamera(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		_bIgnoreInitialNonKeyFrames = false;
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		int iDefaultChannel = 1;
		String strMakeModel = getProvider().getCameraMakeModel();
		if(StringUtils.equals(CAMERA_TEKNA_CAM_TKIPxxx, strMakeModel) ||
				StringUtils.equals(CAMERA_3S_SECURITY_CAMERA, strMakeModel))
			iDefaultChannel = 2;
		String output = getRtspUrl(m_strUrlRoot, getUsername(), getPassword(), m_strCamInstance, iDefaultChannel, getPortOverrides());
		return output;
	}


	public static String getRtspUrl(String strUrlRoot, String strUsername, String strPassword, String strCamInstance, int iDefaultChannel, Map<String, String> portOverrides) {

		String strUrl;

		String strHtml;
		int iRtspPort;
		int iRtspPathType = 0;

		strUrl = strUrlRoot+"/";
		// The root page is loaded without credentials; the port is the text between
		// ".value=\"rtsp=" and ";".
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		String strRtspUrl = StringUtils.getValueBetween(strHtml, ".value=\"rtsp=", ";");
		iRtspPort = StringUtils.toint(strRtspUrl, -1);

		// ini.htm is read with credentials only when the root page gave no port; its keys are
		// tried in order and each later one runs only while the port is still negative.
		if(iRtspPort < 0) {
			strUrl = strUrlRoot+"/ini.htm";
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);

			iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "rtspport=", "<"), -1);

			if(iRtspPort > 0) {
				// On these cameras, the RTSP port can be the same as the HTTP port. In this case, remap the port based on the URL and SSL.
				int iHttpPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "httpport=", "<"), -1);
				// A port equal to the HTTP port is replaced by one derived from the URL's own port
				// and SSL flag.
				if(iHttpPort == iRtspPort) {
					Ptr<Integer> pHostPort = new Ptr<Integer>();
					Ptr<Boolean> pSsl = new Ptr<Boolean>();
					WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, null, pHostPort, pSsl);
					iRtspPort = WebCamUtils.getSavePort(pHostPort.get().intValue(), pSsl.get().booleanValue());
				}
			}

			if(iRtspPort < 0) {
				// Ports from "rtspserverport=" select the layout with the stream number appended
				// after the channel.
				iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "rtspserverport=", "<"), -1);
				if(iRtspPort > 0)
					iRtspPathType = 1;	// One integer specified after "/".
			}

			if(iRtspPort < 0) {
				strRtspUrl = StringUtils.getValueBetween(strHtml, "rtsp://", "<");
				iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strRtspUrl, ":", "/"), -1);
				if(iRtspPort > 0)
					iDefaultChannel = 2;
			}
		}

		// A positive override wins over any scraped port and even lets the URL be built when
		// scraping found none.
		int iPortOverride = StringUtils.toint(portOverrides.get("RTSP"), -1);
		if(iPortOverride > 0)
			iRtspPort = iPortOverride;

		if(iRtspPort < 0)
			return null;

		Ptr<Integer> pStream = new Ptr<Integer>();
		// The helper's 1-based channel is made 0-based, so channel 3 gives the path "/2".
		int iChannel = CameraUtils.getChannelAndStream(strCamInstance, pStream, iDefaultChannel, 2)-1;	// 0-based channel index.

		strUrl = strUrlRoot + String.format(URL_PATH_RTSP, iChannel);
		// With the appended layout, channel 3 stream 2 gives "/2" plus "1", i.e. "/21".
		if(iRtspPathType == 1)
			strUrl += pStream.get().intValue()-1;

		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);

		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, strUsername, strPassword, true, false);
		return strUrl;
	}

	/**
	 * Maps other makes' models onto the two constant names whose URL rules they share.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] compatibleList = new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Jetview", 	"Jetview NVS-900L-WX27R", CAMERA_JETVIEW_RTSP),
			new CameraProviderInterface.CompatibleMakeModel("YCX", 		"YCX YC-W822AHZ09A", CAMERA_JETVIEW_RTSP),
			new CameraProviderInterface.CompatibleMakeModel("Ixtrima", 	"Ixtrima XT-IPDGS20", CAMERA_JETVIEW_RTSP),
			new CameraProviderInterface.CompatibleMakeModel("Cantonk", 	"Cantonk AHD-A9708T", CAMERA_JETVIEW_RTSP),
			new CameraProviderInterface.CompatibleMakeModel("TEKNA", 	"TEKNA XVR TKXHxxx", CAMERA_ACESEE_NVR_2),
			new CameraProviderInterface.CompatibleMakeModel("TEKNA", 	"TEKNA NVR TK4Kxxx", CAMERA_ACESEE_NVR_2),
			new CameraProviderInterface.CompatibleMakeModel("Atlantis", "Atlantis A15-TX800", CAMERA_ACESEE_NVR_2),
		};
		return compatibleList;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		@Override public boolean isDvr() {
			return false;
		}

		@Override public int getPortOverrideCount() {
			return 1;
		}
		@Override public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}

	public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
		public CameraProviderDvr(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		/**
		 * The channel,stream hint is shown only when isDvr reports true.
		 */
		@Override public String getComment() {
			return isDvr() ? "Enter 3,2 in Ch.# field for ch.3 and stream 2." : null;
		}

		@Override public int getPortOverrideCount() {
			return 1;
		}
		@Override public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
}
