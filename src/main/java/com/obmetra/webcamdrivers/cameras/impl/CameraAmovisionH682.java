package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAmovisionH682 extends CameraStubRtsp
{
	static final String TAG = CameraAmovisionH682.class.getSimpleName();

	public static final String CAMERA_AMOVISION_H682="AM/CM/QJ-H682 H.264 Camera";


	static final int CAPABILITIES = 4113;
	/**
	 * %1$s takes the camera instance. For example, instance 2 gives /ch1-s2.
	 */
	static final String URL_PATH_RTSP = "/ch1-s%1$s";


	/**
	 * Lets us try both ways of building the RTSP url, and use whichever one works.
	 * 0 = default port, 1 = RTSP port reported by the camera, -1 = undetermined
	 */
	// first time, this is -1
	int _iTryingPortType = -1;
	int _iWorkingPortType = -1;

	// queried from the camera on first use
	int _iRtspPort = -1;
	
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] cmms = new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("CCTV DISCOVER", "CCTV DISCOVER MP-13104", CAMERA_AMOVISION_H682),
				new CameraProviderInterface.CompatibleMakeModel("Ginsin", "Ginsin GS-HG70", CAMERA_AMOVISION_H682)
		};	

		return cmms;
	}

	public CameraAmovisionH682(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strLocalRtsp = null;

		// until one way works, alternate between them; once one succeeds, stick with it
		
		if (_iTryingPortType<=0)
		{
			// convert the http url straight to rtsp
			_iTryingPortType = 0;
			
			String strSuffix = String.format(URL_PATH_RTSP, getCamInstance());

			String strUrl = m_strUrlRoot + strSuffix;
			strLocalRtsp = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false/*bRemoveLast2Directories*/, true/*bIsTcp*/);
		}
		else
		// use the RTSP port reported by the camera
		{
			// The session query runs only while no port is known. If the reply can't be parsed and
			// there is no override, it stays -1 and is asked again next time.
			if (_iRtspPort<0)
			{
				// response contains a line like RtspPort=554
				String strUrl = m_strUrlRoot + "/cgi-bin/param.cgi?action=getsession";

				String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000); 

				_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strResult, "RtspPort=", "\r"), -1);
 
 				// apply RTSP port override, if any
 				_iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), _iRtspPort);
 			}

			// Without a positive port, no URL is built and null is returned.
			if (_iRtspPort>0)
			{
				String strSuffix = String.format(URL_PATH_RTSP, getCamInstance());

				String strTempHttpUrl = m_strUrlRoot + strSuffix;
				
				// replace the port
				strTempHttpUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strTempHttpUrl, _iRtspPort);

				// Unlike the direct form, this drops the last two directories and does not request
				// TCP.
				strLocalRtsp = convertHttpUrlToRtsp(strTempHttpUrl, getUsername(), getPassword(), true/*bRemoveLast2Directories*/, false/*bIsTcp*/);
			}
		}
		
		return strLocalRtsp;
	}
	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Each call starts from the last working type. While none has worked, -1 makes getRtspUrl
		// try the direct conversion first.
		_iTryingPortType = _iWorkingPortType;
		
		// first try the one that last worked
		Bitmap bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		
		// success?		
		if (bmp!=null)
		{
			// success! nail down the way we were trying
			_iWorkingPortType = _iTryingPortType;
		}
		else
		// fail?
		{
			// if we havent worked a port type yet, try the other port type
			if (_iWorkingPortType<0)
			{
				// The fallback to the reported port is tried only before any type has worked. Once
				// a type is fixed, a failure returns null without switching.
				_iTryingPortType = 1;

				// retry
				bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

				// success?		
				if (bmp!=null)
				{
					// success! nail down the way we were trying
					_iWorkingPortType = _iTryingPortType;
				}
			}
		}
		
		// if both failed, nothing to return...
		return bmp;
	}


	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strDesc, String strMngfrModel)
		{
			super(strDesc, strMngfrModel, CAPABILITIES);
		}


		@Override
		public String getComment() 
		{
			return "Enter stream number in Ch.# field.";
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
			return "RTSP";
		}
	}
}
