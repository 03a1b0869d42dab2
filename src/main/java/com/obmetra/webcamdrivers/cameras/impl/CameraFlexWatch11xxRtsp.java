/*
 * Drives FlexWatch-style network cameras by building an RTSP stream URL from the configured root
 * and a camera instance, and by sending home, preset, pan, zoom and focus commands as
 * authenticated requests to a fwptzctr.cgi endpoint. Every command URL starts from getWebRoot,
 * which moves the root onto HTTP and a web port taken from the provider's "HTTP" port override.
 * Each command reports success when loadWebCamTextManual returns non-null text within its
 * 15-second timeout. The nested provider marks the device as not a DVR and exposes one port
 * override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraFlexWatch11xxRtsp extends CameraStubRtsp
{

	public static final String MICRODIGITAL_IP_CAMERA_RTSP = "MicroDigital IP Camera RTSP";
	
	public static final String CAMERA_FLEXWATCH_FW7500_RTSP = "FlexWatch FW7500 RTSP";	

	public static final String CAMERA_ENEO_PTB_SERIES = "eneo PTB Series";
	
	public static final String CAMERA_ENEO_PXBD_20202080 = "eneo PXB/PXD-2020/2080";
	
	public static final String CAMERA_FLEXWATCH_FW11XX_RTSP = "FlexWatch FW11xx RTSP";
	
	/**
	 * The %1$d slot takes the zero-based camera instance, so instance 1 becomes /cam0_0.
	 */
	static final String URL_PATH_RTSP = "/cam0_%1$d";
	
    public static class CameraProvider extends CameraStubRtsp.CameraProvider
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
		
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex)
		{
			// The name is the same for every index, and it is the key getWebRoot reads from
			// getPortOverrides.
			return "HTTP";
		}
		
    }

    static final int CAPABILITIES = 4383;
        
    /**
     * Each entry pairs a make and model with one of the model constants declared above.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] 
        { 
        	new CameraProviderInterface.CompatibleMakeModel("Polixel", "Polixel CPLX4220TDN", CAMERA_ENEO_PTB_SERIES),
        	new CameraProviderInterface.CompatibleMakeModel("eneo", "eneo PXB1080Z03IR", CAMERA_ENEO_PXBD_20202080),
        };
    }    
    
	public CameraFlexWatch11xxRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes = 300;
	}

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
		String strMakeModel = getProvider().getCameraMakeModel();
		// FW7500 streams default to the second camera instance
		int defaultCamInstance;
		if (CAMERA_FLEXWATCH_FW7500_RTSP.equals(strMakeModel))
		{
			defaultCamInstance = 2;
		}
		else
		{
			defaultCamInstance = 1;
		}

		// m_strCamInstance is read as a one-based number, with defaultCamInstance as the fallback,
		// and then shifted to zero-based. For example, an FW7500 with no setting gives 2 - 1 = 1,
		// which yields /cam0_1.
		int iCamInstance = StringUtils.toint(m_strCamInstance, defaultCamInstance) - 1;
		
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
        // The path is built on the HTTP root and then converted to an RTSP URL that carries the
        // camera's credentials.
        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }
	
    
    String getWebRoot()
    {
    	int iWebPort = 80;
    		
		// Only a positive override replaces port 80. For example, "8080" gives 8080, while -1, 0
		// or a missing entry leaves 80.
		int iPortOverride = StringUtils.toint(getPortOverrides().get("HTTP"), -1);
		if (iPortOverride > 0)
		{
			iWebPort = iPortOverride;
		}
		
		String output = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iWebPort);
		return output;
    }
    
	@Override
	public boolean gotoHomePosition()
	{
		// Home is sent with PortId=0, while pan, zoom and focus use PortId=1.
		String strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=0&PtzCode=260&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return text != null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Presets are one-based for callers but zero-based on the device, so preset 1 is sent as
		// PtzParm=0.
		String strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=0&PtzCode=274&PtzParm=" + (iPreset - 1) + "&RcvData=NO&FwCgiVer=0x0001";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return text != null;
	}


	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		// Only the four listed directions build a URL. Any other value leaves strUrl null, so no
		// request is sent and the method returns false.
		switch (pan)
		{
		case Left:
			strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=52&PtzParm=1&RcvData=NO&FwCgiVer=0x0001";
			break;
		case Right:
			strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=54&PtzParm=1&RcvData=NO&FwCgiVer=0x0001";
			break;
		case Up:
			strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=56&PtzParm=1&RcvData=NO&FwCgiVer=0x0001";
			break;
		case Down:
			strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=50&PtzParm=1&RcvData=NO&FwCgiVer=0x0001";
			break;
		default:
			break;
		}

		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
			{
				output = true;
			}
			else
			{
				output = false;
			}
		}

		return output;
	}
    
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		String strUrl = null;
		// A direction other than IN or OUT sends nothing and returns false.
		switch (dir)
		{
		case IN:
			strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=73&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";
			break;
		case OUT:
			strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=79&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";
			break;
		default:
			break;
		}


		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
			{
				output = true;
			}
			else
			{
				output = false;
			}
		}

		return output;
	}	
	
	/**
	 * This array's order is what getExtraButtonLabel uses to map a button index to a label.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR };        
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
		
		// Labels other than the two focus buttons leave strUrl null, so no request is made.
		switch (extra)
		{
		case FOCUS_DECR:
			strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=78&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";	
			break;
		case FOCUS_INCR:
			strUrl = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=70&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";
			break;
		default:
			break;
		}
				
		if (strUrl != null)
		{
			// Any non-null body counts as success. Its content is not examined.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if (strHtml != null)
			{
				output = true;
			}
			else 
			{
				output = false;
			}
		}
		
		return output;		
	}
    
}
