/*
 * Supplies snapshot and MJPEG CGI URLs to the MJPEG base driver, inserting the channel from
 * getCamInstance into each with String.format, and marks frames for possible deinterlacing. For
 * example, channel "2" gives root + "/cgi-bin/Streaming.cgi?channel=2".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraLorexLhv2008 extends CameraStubMjpeg {

	public static final String CAMERA_LOREX_LHV2008 = "Lorex LHV2008";
	public static final String CAMERA_LOREX_LHV162C8D4B = "Lorex LHV162C8D4B";

	static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE  = "/cgi-bin/snapshot.cgi?channel=%1$s";
	static final String URL_PATH_MJPEG = "/cgi-bin/Streaming.cgi?channel=%1$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

	}

	public CameraLorexLhv2008 ( CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword ) {
		super ( prov, strUrlRoot, strUsername, strPassword );
	}

	/**
	 * Screen size and visibility are ignored, so every call builds the same URL for a given
	 * channel.
	 */
	@Override protected String getJpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl;
		
		strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		return strUrl;
	}


	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		String strUrl;
		
		strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
		return strUrl;
	}

	/**
	 * Tells the base driver that frames from this camera may be interlaced.
	 */
	@Override public boolean needsPossibleDeinterlace() {
		return true;
	}
	
}
