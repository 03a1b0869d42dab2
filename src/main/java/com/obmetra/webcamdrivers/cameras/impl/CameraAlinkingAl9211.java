/*
 * Drives a pan/tilt network camera through HTTP CGI requests built under m_strUrlRoot and streams
 * its video over RTSP. Each control method sends one request with the stored credentials and a
 * 15-second timeout, and treats any returned text as success. Brightness and contrast steps work
 * from values cached on first use by updateCustomState, which must succeed before an update is
 * sent. The nested provider registers the driver with the CAPABILITIES value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Alinking AL-9211
 * Gadspot UNC-9211
 *
 */
public class CameraAlinkingAl9211 extends CameraStubRtsp
{
	static final String TAG = CameraAlinkingAl9211.class.getSimpleName();

	public static final String CAMERA_ALINKING_AL9211="Alinking AL-9211";
	public static final String CAMERA_GADSPOT_UNC9211="Gadspot UNC-9211";


	static final int CAPABILITIES = 36879;
	/**
	 * getExtraButtonLabel picks from this array by position, so index 0 is PATROL and index 5 is
	 * CONTRAST_INCR; reordering it changes which button does what.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, ExtraButtons.EXTRA_LABEL.CONTRAST_DECR, ExtraButtons.EXTRA_LABEL.CONTRAST_INCR };

	public CameraAlinkingAl9211(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot;
		
		// The root URL is converted unchanged, keeping its directories and asking for TCP
		// transport.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false/*bRemoveLast2Directories*/, true/*bIsTcp*/);
	}


	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/ptz.cgi?move=home";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return strHtml!=null;
	}
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The caller's preset number is shifted down by one, so preset 1 sends
		// gotoserverpresetno=0; setPreset uses the same mapping so both agree.
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + (iPreset-1);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return strHtml!=null;
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/ptzconfig.cgi?setserverpresetno=" + (iPreset-1);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return strHtml!=null;
	}

	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bSuccess = false;
		String strUrl = null;

		// Any direction other than the four handled leaves strUrl null, so no request is sent and
		// false is returned.
		switch (pan)
		{
			case Left: strUrl = m_strUrlRoot + "/ptz.cgi?move=left"; break;
			case Right: strUrl = m_strUrlRoot + "/ptz.cgi?move=right"; break;
			case Up: strUrl = m_strUrlRoot + "/ptz.cgi?move=up"; break;
			case Down: strUrl = m_strUrlRoot + "/ptz.cgi?move=down"; break;
			default:
				break;
		}
		
		if (strUrl!=null)
		{
			// assuming this is synchronous
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml!=null)
			{
				// success
				bSuccess = true;
			}
		}

		return bSuccess;
	}

	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	

	public static String getConfigValue(String strConfig, String strKey)
	{
		String strVal = null;

		// Reads the quoted value after key=, so for text containing Contrast="60" and key Contrast
		// it returns 60.
		strVal = StringUtils.getValueBetween(strConfig, strKey + "=\"", "\"");

		return strVal;
	}
	
	/**
	 * -1 means not yet loaded; nothing here resets these fields, so after the first successful
	 * read every step works from the cached values rather than re-reading the camera.
	 */
	int m_iContrast = -1; // set to -1 until we first get the data
	int m_iBrightness = -1;


	public boolean updateCustomState()
	{						
		if (m_iContrast==-1)
		{
			String strUrl = m_strUrlRoot + "/param.cgi?action=list&group=ImageSource.I0.Sensor.*";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			if (strHtml!=null)
			{
				String strTemp;
				
				strTemp = getConfigValue(strHtml, "Brightness");
				// 50 is given to toint as the fallback when the value is absent or not a number.
				m_iBrightness = StringUtils.toint(strTemp, 50);

				strTemp = getConfigValue(strHtml, "Contrast");
				m_iContrast = StringUtils.toint(strTemp, 50);
			}

			// If the request returned nothing, contrast is still -1, so the caller sends no update
			// and the next call tries the fetch again.
			if (m_iContrast==-1)
			{
				// nothing loaded, dont proceed
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel)
	{
		String strUrl = null;
		boolean bSuccess = false;
		
		switch (eLabel)
		{
		case BRIGHTNESS_DECR:
			if (updateCustomState())
			{
				// floor of 10
				m_iBrightness = Math.max(10, m_iBrightness - 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
			}
			break;

		case BRIGHTNESS_INCR:
			if (updateCustomState())
			{				
				// ceiling of 90
				m_iBrightness = Math.min(90, m_iBrightness + 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
			}
			break;
		case CONTRAST_DECR:
			if (updateCustomState())
			{
				// floor of 10
				m_iContrast = Math.max(10, m_iContrast - 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
			}
			break;

		case CONTRAST_INCR:
			if (updateCustomState())
			{
				// ceiling of 90
				m_iContrast = Math.min(90, m_iContrast + 10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
			}
			break;

		case PATROL:
			// The patrol and stop buttons need no cached state; they switch the autopan tour on
			// and off.
			strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.Type=autopan&PTZ.Tour.Active=enable";
			break;
		
		case STOP:
			strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.Type=autopan&PTZ.Tour.Active=disable";
			break;

		default:
			break;
		}
		
		// strUrl is still null for an unhandled label or when loading the cached state failed, and
		// then false is returned without a request.
		if (strUrl!=null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml!=null)
			{
				// success
				bSuccess = true;
			}
		}
		
		return bSuccess;
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strDesc, String strMngfrModel)
		{
			super(strDesc, strMngfrModel, CAPABILITIES);
		}
	}
}
