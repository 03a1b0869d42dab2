/*
 * Supplies an RTSP stream URL for multi-channel recorders. getRtspUrl turns the camera instance
 * string into a channel number, formats it into the live path under m_strUrlRoot, and hands the
 * result with the credentials to convertHttpUrlToRtsp. getCompatibleMakeModels maps one more model
 * name onto this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvc791	extends CameraStubRtsp
{
	static final String TAG = CameraAvTechAvc791.class.getSimpleName();

	static final int CAPABILITIES = 4113;
	
	public static final String CAMERA_AVTECH_AVC791 = "AVTECH AVC791 DVR";
	public static final String CAMERA_AVTECH_DVR_RTSP = "AVTECH DVR (rtsp)";
	public static final String CAMERA_CCTVFACTORY_DVR083 = "CCTVFACTORY DVR083";


	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
	return new CameraProviderInterface.CompatibleMakeModel[] {
		new CameraProviderInterface.CompatibleMakeModel("AVTECH", "AVTECH AVC792", CAMERA_AVTECH_AVC791),		
    };
}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
  		public CameraProvider(String strCategory, String strModel)
  		{
  			super(strCategory, strModel, CAPABILITIES);
  		}
	}

	public CameraAvTechAvc791(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword )
	{
		super( provider, strUrlRoot, strUsername, strPassword);
		
		// Set after super() returns, so this value replaces whatever the base constructor left in
		// _fMaxAnalyzeDurationMultiplier.
		_fMaxAnalyzeDurationMultiplier = 3.0f;
	}

	static final String URL_PATH_RTSP = "/live/h264_ulaw/ch%1$d";

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The channel comes from m_strCamInstance, with 1 passed to StringUtils.toint as the
		// default; an instance of "3" gives root + "/live/h264_ulaw/ch3".
		int iCamInstance = StringUtils.toint(m_strCamInstance,1);
		
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP,iCamInstance);
		strUrl = convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),false,true);
		return strUrl;
	}

}
