/*
 * Controls a family of network cameras through HTTP CGI requests, while video comes over RTSP
 * through the inherited stub. The first getRtspUrl call reads the RTSP port from a settings page,
 * lets a configured "RTSP" port override replace it, and caches the result in _iRtspPort for later
 * calls. Each PTZ, preset, relay, focus and IR action sends one authenticated GET with a 15-second
 * timeout and reports success when the request returns non-null text. The make/model read in the
 * constructor decides whether pan and zoom use continuous moves, which need a stop on key release,
 * or fixed relative steps.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMicronetSp55xxHtm extends CameraStubRtsp
{
	public static final String CAMERA_MICRONET_SP5923 = "Micronet SP5923";
	public static final String CAMERA_MICRONET_SP55XXHTM = "Micronet SP55xxHTM";
	public static final String CAMERA_ENEO_PXD_2018PTZ1080 = "eneo PXD-2018PTZ1080";
	public static final String CAMERA_GRUNDIG_GCI_RTSP = "Grundig GCI (rtsp)";
	public static final String CAMERA_NOVUS_NVIP_2DN7030SD = "NOVUS NVIP-2DN7030SD";

	/**
	 * Passed unchanged to the provider base class as its capability value.
	 */
	static final int CAPABILITIES = 37663;
	
	/**
	 * Appended to the URL root; URL_PATH_RTSP_2 is used only when the camera instance is "2".
	 */
	static final String URL_PATH_RTSP = "/h264";
	static final String URL_PATH_RTSP_2 = "/h264_2";
	

	/**
	 * Button indexes map to these labels in this order, and extraButtonKeyDown sends one request
	 * for each label listed here.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{ ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON };
	
	/**
	 * Negative means not yet resolved, so every getRtspUrl call repeats the port lookup until a
	 * port is found.
	 */
	int _iRtspPort = -1;
	
	/**
	 * True only for the NOVUS model, which switches pan and zoom to continuous move commands.
	 */
	boolean _bPtzContinuous;
	
	/**
	 * Declares one further make/model pair as compatible, tied to the eneo PXD model name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] arr = new CameraProviderInterface.CompatibleMakeModel[]
		{
				new CameraProviderInterface.CompatibleMakeModel("DINACOLOR", "DINACOLOR NV030", CAMERA_ENEO_PXD_2018PTZ1080),
		};
		return arr;
	}

	public CameraMicronetSp55xxHtm(CameraProviderInterface campro,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(campro, strUrlRoot, strUsername, strPassword);
		
		_bIgnoreInitialNonKeyFrames = false;
		
		_iSkipInitialVisibleFrames = 10;
		
		String strMakeModel = campro.getCameraMakeModel();
		// Calling equals on the constant means a null make/model simply gives false.
		_bPtzContinuous = CAMERA_NOVUS_NVIP_2DN7030SD.equals(strMakeModel);
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bQuickButUgly)
	{
		String strUrlRtspToUse = null;
		
		if (_iRtspPort<0)
		{
			String strUrl = m_strUrlRoot + "/cgi-bin/ret.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			// Takes the text between the value attribute's quotes, e.g. a page containing
			// reconnectRTSPport" value="554" yields "554".
			String strSub = StringUtils.getValueBetween(strHtml,
					"reconnectRTSPport\" value=\"", "\"");
			// A missing page or unparsable value gives -1.
			_iRtspPort = StringUtils.toint(strSub, -1);
			
			// Allow override to be used
			int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"),-1);			
			// Only a positive override replaces the port read from the page, and it is read only
			// while the port is still unresolved.
			if (iRtspPort>0)
				_iRtspPort = iRtspPort;
		}
		
		// With no positive port the method returns null.
		if (_iRtspPort>0)
		{
			String strRtsp;
	
			// Any other instance value, including null, selects the first stream path.
			if ("2".equals(m_strCamInstance))
				strRtsp = URL_PATH_RTSP_2;
			else
				strRtsp = URL_PATH_RTSP;
			strUrlRtspToUse = m_strUrlRoot + strRtsp;
			// The HTTP-form URL is handed to the helpers that apply the RTSP port and then produce
			// the RTSP form with the credentials.
			strUrlRtspToUse = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrlRtspToUse,
					_iRtspPort);
			strUrlRtspToUse = convertHttpUrlToRtsp(strUrlRtspToUse,
					getUsername(), getPassword(), true, false);
		}
		return strUrlRtspToUse;
	}


	@Override
	public boolean gotoHomePosition()
	{
		boolean bSuccess = false;
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=home";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strHtml != null)
		{
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean bSuccess = false;
		// The preset number is inserted as given, e.g. 3 gives gotoserverpresetno=3.
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?gotoserverpresetno="
				+ iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strHtml != null)
			bSuccess = true;
		return bSuccess;
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		boolean bSuccess = false;
		// Storing a preset goes through ptzconfig.cgi, while recalling one goes through ptz.cgi.
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptzconfig.cgi?setserverpresetno="
				+ iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strHtml != null)
			bSuccess = true;
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bSuccess = false;
		String strUrl = null;
		// Continuous mode sends a unit pan/tilt velocity; step mode sends a relative move, with
		// pan steps of 4 and tilt steps of 2.
		if (_bPtzContinuous)
		{
			switch (pan)
			{
				case Left:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=-1,0";
					break;
				case Right:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=1,0";
					break;
				case Up:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,1";
					break;
				case Down:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,-1";
					break;
			}
		}
		else
		{
			switch (pan)
			{
				case Left:
					// In step mode Left sends a positive pan (4) and Right a negative one (-4),
					// the reverse of the continuous signs.
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rpan=4";
					break;
				case Right:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rpan=-4";
					break;
				case Up:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rtilt=2";
					break;
				case Down:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rtilt=-2";
					break;
			}
		}
		// A direction outside the four cases leaves the URL null, so no request is sent and false
		// is returned.
		if (strUrl!=null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		boolean bSuccess = false;
		String strUrl = null;
		// Only continuous moves need a stop; in step mode nothing is sent and false is returned.
		if (_bPtzContinuous)
		{
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,0";
		}
		if (strUrl!=null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bSuccess = true;
		}
		return bSuccess;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM inout)
	{
		boolean bSuccess = false;
		String strUrl = null;
		// Continuous zoom sends a direction of 1 or -1; step mode sends a relative zoom of 100 or
		// -100.
		if (_bPtzContinuous)
		{
			switch (inout)
			{
				case IN:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=1";
					break;
				case OUT:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=-1";
					break;
			}
		}
		else
		{
			switch (inout)
			{
				case IN:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=100";
					break;
				case OUT:
					strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=-100";
					break;
			}
		}
		if (strUrl!=null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bSuccess = true;
		}
		return bSuccess;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM inout)
	{
		boolean bSuccess = false;
		String strUrl = null;
		// Sends zero zoom speed to end a continuous zoom; step mode sends nothing and returns
		// false.
		if (_bPtzContinuous)
		{
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=0";
		}
		if (strUrl!=null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean setRelay(int i, boolean on)
	{
		boolean bSuccess = false;

		// The index i is not used; on appends "/" and off appends "\" after "action=1:".
		String strUrl = m_strUrlRoot + "/cgi-bin/io/output.cgi?action=1:"
				+ (on?"/":"\\");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);

		if (strHtml != null)
			bSuccess = true;

		return bSuccess;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bSuccess = false;
		String strUrl = null;
		switch (extra)
		{
			case FOCUS_DECR:
			{
				// rfocus - relative focus change.
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=-2500";
				break;
			}
			case AUTO_FOCUS:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&autofocus=on";
				break;
			}
			case FOCUS_INCR:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=2500";
				break;
			}
			case LIGHT_OFF:
			case LIGHT_ON:
			{
				// ir_choice=3: manually turn off ir
				// ir_choice=4: manually turn on ir

				int iLightCmd = 0;
				switch (extra)
				{
					case LIGHT_OFF:
						iLightCmd=3;
						break;
					case LIGHT_ON:
						iLightCmd=4;
						break;
				}
				strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice="+iLightCmd;
				break;
			}

		}
		
		// Labels with no case above leave the URL null, giving false without a request.
		if (strUrl!=null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			
			if (strHtml != null)
				bSuccess = true;
		}
		
		return bSuccess;
	}
	
	
	/**
	 * Supplies the settings for this driver: host/port protocol, default port 80, not a DVR, and
	 * one port override named "RTSP", which getRtspUrl reads back through getPortOverrides().
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
		}

		@Override
		public int getDefaultPort()
		{
			return 80;
		}

		@Override
		public String getComment()
		{
			return "In camera settings, select RTP over RTSP(TCP), framerate=3, GOV Length=10 for stream. Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
		
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			// With only one override the index is not checked.
			return "RTSP";
		}
	}

}
