/*
 * Builds the live RTSP stream URL for a multi-channel recorder driver. The provider exposes one
 * port override, named RTSP. getRtspUrl first resolves the RTSP port, either from the device's
 * device_info.xml or from that override, and stores it in the shared HostInfo under a lock so
 * later calls skip the request. It then formats the channel into the stream path, applies the
 * port, and converts the result to an rtsp URL with credentials. It returns null when no port can
 * be found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraCopSecurityHdSdi extends CameraStubRtsp
{
	/* ---------------------------------------------------------------- */
	
	public static final String CAMERA_COPSECURITY_HDSDI8 = "COP Security HD-SDI";
	
	/* ---------------------------------------------------------------- */
	
	final static int CAPABILITIES = 4113;
	
	/* ---------------------------------------------------------------- */
	
	final static String URL_PATH_RTSP = "/ch%1$s/1/live.3gp";

	/* ---------------------------------------------------------------- */
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("HST", "HST HC-MIT", CAMERA_COPSECURITY_HDSDI8),
		};
	}
	
	/* ---------------------------------------------------------------- */

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public int getPortOverrideCount()
		{
			// One override slot is offered, and its name is "RTSP" for any index; getRtspUrl reads
			// that same key from getPortOverrides().
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "RTSP";
		}
	}

	/* ---------------------------------------------------------------- */
	
	public CameraCopSecurityHdSdi(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	/* ---------------------------------------------------------------- */
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl;
		
		// The HostInfo is looked up by root URL and driver class, and its _iMediaPort field
		// carries the resolved port between calls.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		// look up the RTSP port once per host, from the device info or a user override
		if(hostInfo._iMediaPort <= 0)
		{
			synchronized(hostInfo)
			{
				// The check is repeated inside the lock so that a thread which waited does not
				// query the device again once another thread has stored a port.
				if(hostInfo._iMediaPort <= 0)
				{
					strUrl = m_strUrlRoot+"/device_info.xml";
					
					// The page is loaded with a 15000 timeout, and the text between the RTSP_PORT
					// tags is parsed; a missing or non-numeric value falls back to -1.
					hostInfo._iMediaPort = StringUtils.toint(StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000), "<RTSP_PORT>", "</RTSP_PORT>"), -1);
					
					// A user override for "RTSP" replaces the device value; when the override is
					// absent or not a number, the device value is kept.
					hostInfo._iMediaPort = StringUtils.toint(getPortOverrides().get("RTSP"), hostInfo._iMediaPort);
					
					// The field stays non-positive on this path, so the next call queries the
					// device again.
					if(hostInfo._iMediaPort <= 0)
						return null;
				}
			}
		}
		
		// channel number is zero based with two digits
		String strCamInstance = StringUtils.toStringMinDecimalPlaces(StringUtils.toint(m_strCamInstance, 1)-1, 2);

		// For example, an instance of "1", or a missing or unparsable one, becomes "00", giving
		// the path "/ch00/1/live.3gp".
		strUrl = String.format(URL_PATH_RTSP, strCamInstance);
		
		strUrl = m_strUrlRoot + strUrl;
		
		// The port is applied while the URL still has its original scheme; only afterwards is it
		// converted to rtsp with credentials.
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, hostInfo._iMediaPort);
		
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		
		return strUrl;
	}
	
	/* ---------------------------------------------------------------- */
}
