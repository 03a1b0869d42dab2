/*
 * Connects to Hikvision-style network video recorders, and the makes listed as compatible, by RTSP
 * video from the base class, with HTTP snapshots as a fallback and PSIA PTZ commands. Most public
 * entry points first resolve the real URL root through getRealUrlRootIfNeeded and return null or
 * false while it cannot be resolved. getBitmap chooses between getBitmapSnapshot and the
 * base-class RTSP frame using the tri-state fields _iHasImage, _iSnapshotType and
 * _bRtspPortNotForwarded. getRtspUrl discovers the RTSP port from status pages and shares it with
 * other instances through HostInfo. panKeyUp and zoomKeyUp use _strRealUrlRoot as an earlier call
 * left it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import java.net.HttpURLConnection;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;


public class CameraHikvisionDs2Cd8153FeNvr extends CameraStubRtsp
{
	/**
	 * Supplies the shared capability mask and the text shown to the user, and declares a single
	 * port override slot whose name getRtspUrl reads back.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			// The "3,2" form matches what CameraUtils.getChannelAndStream parses for both snapshot
			// and RTSP paths: channel 3, stream 2.
			return("Enter 3,2 in Ch.# field for ch.3 and stream 2. Try stream 1 if default (2) does not work." +
					" Select Prefer Quality over Speed in More Options if matrix view does not select channel correctly.");
		}
		
		@Override
		public int getPortOverrideCount()
		{
			return(1);
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			// The index is not checked, because getPortOverrideCount declares only one slot, the
			// "RTSP" key read in getRtspUrl.
			return("RTSP");
		}
	}

	
	public static final String CAMERA_LTS_LTD8508 = "LTS LTD8508";
	public static final String CAMERA_LTS_PLATINUM_DVR_NVR = "LTS Platinum DVR/NVR";
	public static final String CAMERA_HIKVISION_DS76xx = "Hikvision DS-76xx NVR";
	public static final String CAMERA_INTERLOGIX_TRUVISION_DVR11 = "Interlogix TruVision DVR 11";
	public static final String CAMERA_HIKVISION_DS72xx = "Hikvision DS-72xx Series";
	public static final String CAMERA_SWANN_DVR16_1500 = "Swann DVR16-1500";
	public static final String CAMERA_SWANN_HDR8_8200 = "Swann HDR8-8200";
	public static final String CAMERA_SWANN_NVR8_7200 = "Swann nvr8-7200";
	public static final String CAMERA_LOREX_LNR300 = "Lorex LNR300";
	public static final String CAMERA_HONEYWELL_HRGX81 = "Honeywell HRGX81";
	
	/**
	 * Each entry maps another vendor's model to one of the constants above, whose behaviour it
	 * shares.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return(new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("LTS", "LTS LTN7604-P4", CAMERA_SWANN_NVR8_7200),
			new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-7216HFI-SH/A", CAMERA_HIKVISION_DS72xx),
			new CameraProviderInterface.CompatibleMakeModel("LaView", "LaView LV-KDV1404B6", CAMERA_HIKVISION_DS72xx),
			new CameraProviderInterface.CompatibleMakeModel("MAZi", "MAZi IMVR-04A", CAMERA_HIKVISION_DS72xx),
			new CameraProviderInterface.CompatibleMakeModel("Security Camera Warehouse", "SCW EC1008", CAMERA_HIKVISION_DS72xx),
			new CameraProviderInterface.CompatibleMakeModel("Alibi", "Alibi ALI-HVR3008H", CAMERA_HIKVISION_DS72xx),
			new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR16-4500", CAMERA_SWANN_DVR16_1500),
			new CameraProviderInterface.CompatibleMakeModel("SuperCircuits", "SuperCircuits WL-T4H", CAMERA_SWANN_DVR16_1500),
	  });
	}

	static final String TAG = CameraHikvisionDs2Cd8153FeNvr.class.getSimpleName();

	
	/**
	 * The channel and stream are joined with a literal 0 between them, so channel 3 stream 2 gives
	 * "/Streaming/channels/302/picture".
	 */
	final static String URL_PATH_IMAGE = "/Streaming/channels/%1$d0%2$d/picture";
	final static String URL_PATH_IMAGE2 = "/ISAPI/Streaming/channels/%1$d0%2$d/picture";
	final static String URL_PATH_RTSP = "/PSIA/streaming/channels/%1$d0%2$d";

	static final int CAPABILITIES = 37149;

	String _strRealUrlRoot;
	
	/**
	 * -1 means snapshots not yet tried, 0 means they fail or are turned off, 1 means they have
	 * worked; only the first snapshot attempt sets it from -1.
	 */
	int _iHasImage = -1;		// -1, 0, 1
	/**
	 * Snapshot URL form: 0 is URL_PATH_IMAGE, 1 is URL_PATH_IMAGE2, 2 builds no URL, and -1 means
	 * not yet found.
	 */
	int _iSnapshotType = -1;	// -1, 0, 1, 2
	int _iRtspPort = -1;		// -1 for not yet gotten, 0 for not available
	/**
	 * Passed to every sendCmd call, so whatever sendCmd stores in it carries across PTZ commands
	 * on this instance.
	 */
	Ptr<Integer> _pUseIsapiPath = new Ptr<Integer>(-1);

	boolean _bRtspPortNotForwarded;								// set when _iRtspPort > 0 after determining could not port forward
			
	
	
	public CameraHikvisionDs2Cd8153FeNvr(CameraProviderInterface Provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(Provider, strUrlRoot, strUsername, strPassword);
		
		String strMakeModel = Provider.getCameraMakeModel();
		// This model starts with snapshots marked unavailable, so getBitmap goes straight to RTSP.
		if (CAMERA_LTS_LTD8508.equals(strMakeModel))
			_iHasImage = 0;
	}

	
	@Override
	public void setBitOptions(long Options)
	{
		super.setBitOptions(Options);
		
		// Setting bit 32 marks snapshots unavailable, the same as the LTD8508 case in the
		// constructor.
		if (isOptionSet(32L))
			_iHasImage = 0;
	}
	
	
	void getRealUrlRootIfNeeded()
	{
		// The root is cached only once it resolves; a null result is tried again on the next call,
		// and callers stop while it stays null.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
	}
	
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strRtspUrl = null;
		
		Ptr<Integer> pStream = new Ptr<Integer>();
       	// Parses the Ch.# text into the channel, returned, and the stream, put in pStream, with 1
       	// and 2 passed as the fallbacks.
       	int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2);
       	
		// Channel 3 stream 2 gives "/PSIA/streaming/channels/302" on the resolved root.
		strRtspUrl = _strRealUrlRoot + String.format(URL_PATH_RTSP, iCamInstance, pStream.get());

   		// Reuses a port already stored in HostInfo for this root and class, which skips the status
   		// queries. A positive override that differs from the current port forces the lookup below.
   		int iRtspOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
   		if (iRtspOverride > 0 && iRtspOverride != _iRtspPort)
   			_iRtspPort = 0;
   		if (_iRtspPort < 0)
   		{
   			HostInfo hostInfo = HostInfo.getHostInfo(_strRealUrlRoot, getClass());
   			_iRtspPort = hostInfo._iMediaPort;
   		}

   		// Probes three status pages in turn, each with a 15 second timeout, and stops at the first
   		// one that yields a parsable port.
   		if (_iRtspPort <= 0)
   		{
   			_bRtspPortNotForwarded = false;
   			String strUrl = null;
   			String strResponse = null;
   			
   			strUrl = _strRealUrlRoot + "/PSIA/Custom/SelfExt/UPnP/ports/status";
   			strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
   			// First cuts the reply down to the text after "rtsp", then reads the externalPort
   			// element; any missing piece gives -1.
   			_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(StringUtils.getValueBetween(strResponse, "rtsp", null), "<externalPort>", "<"), -1);

   			// didn't get port from first option; try the other options
   			if (_iRtspPort < 0)
   			{
   	   			strUrl = _strRealUrlRoot + "/PSIA/Streaming/channels";
   	   			strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
   	   			_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strResponse, "<rtspPortNo>", "<"), -1);
   				
   				if (_iRtspPort < 0)
   				{
   		   			strUrl = _strRealUrlRoot + "/ISAPI/System/Network/UPnP/ports/status";
   		   			strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
   		   			_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(StringUtils.getValueBetween(strResponse, "rtsp", null), "<externalPort>", "<"), -1);
   				}
   			}
   			
   			// A positive override always replaces whatever port the probes found.
   			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
   	        if (iPortOverride > 0)
   	        	_iRtspPort = iPortOverride;

   	        if (_iRtspPort > 0)
   	        {
	        	Ptr<String> pIp = new Ptr<String>();
	        	WebCamUtils.getHostAndPortFromUrl(_strRealUrlRoot, -1, pIp, null, null);
				// A bare TCP connect to the recorder's host on that port; failure sets the flag
				// that makes getBitmap use snapshots first.
				if (!WebCamUtils.canConnectToHostPort(pIp.get(), _iRtspPort, false, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST))
				{
					_bRtspPortNotForwarded = true;
				}
   	        }

   			// Shares the result with later instances for this root and class; a stored value of 0
   			// or less sends them through these probes again.
   			HostInfo hostInfo = HostInfo.getHostInfo(_strRealUrlRoot, getClass());
   			hostInfo._iMediaPort = _iRtspPort;
   		}

   		if (_iRtspPort <= 0 || _bRtspPortNotForwarded)
   		{
   	        // A known port of 0 or above that is unusable ends here with error -9303; a port of -1
   	        // still builds a URL when the root itself accepts a connection.
   	        if (_iRtspPort >= 0)
   	        {
   	        	WebCamUtils.getLastUrlResponse().set(null, -9303, null);		// RTSP port not available or not forwarded, so return custom error code
   	        	return(null);
   	        }
   	        // else _iRtspPort negative, so use it only if the camera can be reached
   	        else if (!WebCamUtils.canConnectToUrl(_strRealUrlRoot, -1, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST))
   	        {
	        	return(null);
   	        }
   		}

		// Puts the port into the URL before the scheme becomes rtsp and the credentials are
		// embedded.
		strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strRtspUrl, _iRtspPort);
   		strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);

		return(strRtspUrl);
	}


	/**
	 * Fetches one snapshot in the given URL form and remembers that form when it returns a bitmap,
	 * so later calls skip probing.
	 */
	Bitmap getBitmapSnapshotInternal(int iSnapshotType, boolean bIsVisible)
	{
		Bitmap bmRet = null;
		String strUrl = null;
		
		Ptr<Integer> pStream = new Ptr<Integer>();
       	int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2);
       	
    	switch (iSnapshotType)
    	{
    		case 0:
    			strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance, pStream.get());
    			break;
    		case 1:
    			strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE2, iCamInstance, pStream.get());
    			break;
    		case 2:
    			break;
    	}
    	
    	if (strUrl != null)
    	{
			// The scale factor depends on whether the view is visible.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		    bmRet = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		    if (bmRet != null)
		    	_iSnapshotType = iSnapshotType;
    	}
    	
	    return(bmRet);
	}
	
	Bitmap getBitmapSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmRet = null;
		
		// snapshot type has not been determined yet
		if (_iSnapshotType == -1)
		{
			// Tries forms 0, 1 and 2 in order and stops at the first bitmap; if all fail,
			// _iSnapshotType stays -1 and the next call probes again.
			for (int iSnapshotType = 0; iSnapshotType <= 2 && bmRet == null; iSnapshotType++)
				bmRet = getBitmapSnapshotInternal(iSnapshotType, bIsVisible);
		}
		else
			bmRet = getBitmapSnapshotInternal(_iSnapshotType, bIsVisible);
 
		// Only the first result decides snapshot support; later failures do not reset it to 0.
		if (_iHasImage < 0)
			_iHasImage = bmRet != null ? 1 : 0;
		
	    return(bmRet);   
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmRet = null;
		
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
		{
			return(null);
		}
		else if (((!bIsVisible) && (_iHasImage < 0 || _iHasImage == 1)) || _bRtspPortNotForwarded)
		{
			bmRet = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
			if (bmRet != null)
				return(bmRet);
		}

		// RTSP frame from the base class, which calls getRtspUrl.
		if (bmRet == null)
	    	bmRet = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

		
		if (bmRet == null)
		{
			// A 401 from the last request skips the snapshot retry, since the same credentials
			// would be refused again.
			if (WebCamUtils.getLastUrlResponse().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
				bmRet = null;
			else if (_iHasImage < 0 || _iHasImage == 1)
				bmRet = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		}

		return(bmRet);
	}


	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean bRet = false;
		
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
		{
		}
		else
		{
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/presets/%2$d/goto", getCamInstance(), iPreset);
		
			String strCmd = null;

			// The goto request sends no body; the preset number is in the URL.
			bRet = CameraHikvisionDs2Cd8153Fe.sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}
		
		return(bRet);
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		boolean bRet = false;
		
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
		{
		}
		else
		{
			// The body sets only the id and a generated name, so preset 4 sends id 4 and name
			// "Preset 4".
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/presets/%2$d", getCamInstance(), iPreset);
		
			// only set preset id and name
			String strCmd = String.format("<PTZPreset><id>%1$d</id><presetName>Preset %2$d</presetName></PTZPreset>",
						iPreset, iPreset);
			
			bRet = CameraHikvisionDs2Cd8153Fe.sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}
		
		return(bRet);
	}
	
	@Override
	public boolean panKeyDown(PanDirection iPan)
	{
		boolean bRet = false;
		
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
		{
		}
		else
		{
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getCamInstance());
		
			String strCmd = null;

			// Continuous move at speed 60: positive tilt is Up and positive pan is Right; any
			// other direction leaves strCmd null and returns false without a request.
			switch(iPan)
			{
			case Up:
				strCmd = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", 60);
				break;
			case Down:
				strCmd = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", -60);
				break;
			case Left:
				strCmd = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", -60);
				break;
			case Right:
				strCmd = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", 60);
				break;
			}
			if (strCmd != null)
				bRet = CameraHikvisionDs2Cd8153Fe.sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}
		
		return(bRet);
	}

	@Override
	public boolean panKeyUp(PanDirection iPan)
	{
		// Any key release stops motion by sending zero pan and tilt to the same continuous
		// endpoint.
		String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getCamInstance());

		String strCmd = null;
		strCmd = "<PTZData><pan>0</pan><tilt>0</tilt></PTZData>";
		
		return(CameraHikvisionDs2Cd8153Fe.sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath));
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM iZoom)
	{
		boolean bRet = false;
		
		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
		{
		}
		else
		{
			String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getCamInstance());
		
			String strCmd = null;

			// Zoom speed is +60 for IN and -60 for OUT.
			switch(iZoom)
			{
			case IN:
				strCmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", 60);
				break;
			case OUT:
				strCmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", -60);
				break;
			}
			if (strCmd != null)
				bRet = CameraHikvisionDs2Cd8153Fe.sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath);
		}
		
		return(bRet);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM iZoom)
	{
		// A zoom of 0 stops zooming whichever key was released.
		String strUrl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getCamInstance());

		String strCmd = null;
		strCmd = "<PTZData><zoom>0</zoom></PTZData>";
		
		return(CameraHikvisionDs2Cd8153Fe.sendCmd(strUrl, getUsername(), getPassword(), strCmd, _pUseIsapiPath));
	}
}
