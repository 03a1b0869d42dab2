/*
 * Builds a live-stream URL for a camera hosted on a public site. The constructor fixes the URL
 * root to that site and ignores the address passed in. The channel value supplies the camera
 * alias. For each stream request, the alias's player page is fetched without credentials, and the
 * server address and stream id are cut out of its script to form an .m3u8 playlist URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamLive extends CameraStubRtsp {

	public final static String CAMERA_IPCAMLIVE = "ipcamlive.com webcam";

	final static int CAPABILITIES = 4113;

	public CameraIpCamLive(CameraProviderInterface clsCameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(clsCameraProvider, "https://www.ipcamlive.com", strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

		String strCamInstance = getCamInstance();

		// getCamInstance gives the alias, which the provider comment tells users to enter in the
		// Ch.# field.
		String strUrl = String.format("http://ipcamlive.com/player/player.php?alias=%1$s", strCamInstance);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

		// The player page holds the stream server address and stream id in script variables.
		String strServer = StringUtils.getValueBetween(strHtml, "var address = '", "/'");
		String strStreamId = StringUtils.getValueBetween(strHtml, "var streamid = '", "'");

		String strStreamUrl = strServer + String.format("/streams/%1$s/stream.m3u8", strStreamId);

		return strStreamUrl;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Put www.ipcamlive.com in IP field. Put camera alias in Ch.# field.";
		}
		
		@Override
		public boolean isDvr() { return false; }
	}

}
