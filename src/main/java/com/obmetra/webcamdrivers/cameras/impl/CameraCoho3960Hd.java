/*
 * ONVIF driver for the Cohu 3960HD that forces the PTZ token and adjusts how the RTSP stream is
 * chosen. getRtspUrl builds and caches a TCP RTSP URL only for camera instance 2 when the root URL
 * has no port of its own, taking the port from the profile's stream URI or the RTSP override.
 * getBitmap turns RTSP video off for instance 3 before handing over to the superclass.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraCoho3960Hd extends CameraOnvif
{
	static final String TAG = CameraCoho3960Hd.class.getSimpleName();
	
	public static final String CAMERA_COHU_3960HD = "Cohu 3960HD";

	static final int CAPABILITIES = 37663;

    /**
     * Lets one other make and model be served by this driver under the Cohu name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
    	return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("provision-isr", "provision-isr I4-390IPVF", CAMERA_COHU_3960HD),
    	};
    }

    public CameraCoho3960Hd(CameraProviderInterface cp, String strUrlRoot,String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
		_bForcePtzToken = 1;
	}
		

	@Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        // Once built, the URL is cached; when the conditions below fail, the null field is
        // returned rather than the superclass URL.
        if (_strStreamUrl == null)
        {
			String strRtspUrlOld = super.getRtspUrl(iScreenWidth, iScreenHeight, bIsVisible);
			if (strRtspUrlOld != null)
			{
				// A missing or unparsable instance counts as 2.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
				if (iCamInstance == 2)
				{
					Ptr<Integer> pPort = new Ptr<Integer>();
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, 99999, null, pPort, null);
					// The branch runs only when the port comes back as the 99999 default passed
					// in.
					if (pPort.get() == 99999)
					{
						int iProfileIndex = getProfileIndex(iScreenWidth, iScreenHeight, false);
						Profile profile = _arrProfiles.get(iProfileIndex);
						// The port of the profile's HTTP-tunnelled stream URI, or 554, is used
						// unless an RTSP port override is set.
						WebCamUtils.getHostAndPortFromUrl(getStreamUrl(profile._strToken, "RTP-Unicast", "HTTP"), 554, null, pPort, null);
						int iPort = StringUtils.toint(getPortOverrides().get("RTSP"), pPort.get());
						String strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strRtspUrlOld, iPort);
						
						// Switches the first "?http" in the URL to "?tcp".
						strRtspUrl = strRtspUrl.replaceFirst("\\?http", "\\?tcp");

						
						_strStreamUrl = strRtspUrl;
					}
				}
			}

        }
		
		
		return _strStreamUrl;
    }

	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Only decided while still unset; instance 3 gets 0 before the superclass runs, others are
		// left to it.
		if (_iUseRtspVideo < 0)
		{
					
			int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
			if (iCamInstance == 3)
				_iUseRtspVideo = 0;
		}

		Bitmap output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		return output;
	}
	
	

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}
		
		
		/**
		 * The single override is named RTSP, which getRtspUrl reads through getPortOverrides().
		 */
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
