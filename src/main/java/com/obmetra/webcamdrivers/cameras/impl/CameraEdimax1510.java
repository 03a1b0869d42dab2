/*
 * Sends HTTP requests to a network camera under m_strUrlRoot to pick an indoor 60 Hz, indoor 50 Hz
 * or outdoor mode, or to step brightness, contrast and saturation. The first step fetches
 * /camera_left.asp once and caches all three values in fields. Later steps change those cached
 * values without reading the page again. The top row of extra buttons ends with a more-options
 * entry, and getExtraButtonList maps that entry to the three mode buttons.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraEdimax1510 extends CameraHamaEdimaxLogilink
{
	public static final String CAMERA_EDIMAX_IC1510 = "Edimax IC-1510";
	
	// Controls
	//	Indoor 60Hz Mode - /form/camera?frequency=60&autoexposure=ON
	//	Indoor 50Hz Mode - /form/camera?frequency=50&autoexposure=ON
	//	Outdoor Mode - /form/camera?frequency=0&autoexposure=ON

	final static int CAPABILITIES = 20481;
	
	/**
	 * Main extra-button row; its last entry opens g_extraLabelsMore through getExtraButtonList.
	 */
	static final EXTRA_LABEL[] g_extraLabels = {
												EXTRA_LABEL.BRIGHTNESS_DECR,
												EXTRA_LABEL.BRIGHTNESS_INCR,
												EXTRA_LABEL.SATURATION_DECR,
												EXTRA_LABEL.SATURATION_INCR,
												EXTRA_LABEL.CONTRAST_DECR,
												EXTRA_LABEL.CONTRAST_INCR,
												EXTRA_LABEL.MORE_OPTIONS,
												}; 
	
	static final EXTRA_LABEL[] g_extraLabelsMore = {
			EXTRA_LABEL.INDOOR_60HZ_MODE,
			EXTRA_LABEL.INDOOR_50HZ_MODE,
			EXTRA_LABEL.OUTDOOR_MODE
	}; 

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		// Index lookups only use the main row, never the mode list.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strButtonLabel) {
		// Any label other than the more-options label gives null, meaning it opens no submenu.
		EXTRA_LABEL[] out = null;
		if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strButtonLabel))
			out = g_extraLabelsMore;
		return out;
	}
	
	

	/**
	 * Cached control values on a 0 to 100 scale, with -1 meaning not read yet; the camera is
	 * re-read only while brightness is -1, so a failed contrast or saturation parse can stay -1 in
	 * the cache.
	 */
	int _iBrightness = -1;
	int _iSaturation = -1;
	int _iContrast = -1;

	public CameraEdimax1510(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {

		super(provider, strUrlRoot, strUsername, strPassword);
	}

	// Reads the current brightness, contrast and saturation from /camera_left.asp
	boolean getCurrentValues() {
		boolean fSuccess = true;
		
		// While brightness is unknown, each press retries the fetch; once it is known, the cached
		// values are reused.
		if (_iBrightness < 0)
		{
			String strUrl = m_strUrlRoot + "/camera_left.asp";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				// Each value is the text after the field's value attribute up to the next quote,
				// with -1 passed to toint as its fallback.
				String strValue = StringUtils.getValueBetween(strHtml, "\"b_value\" value=\"", "\"");
				_iBrightness = StringUtils.toint(strValue, -1);

				strValue = StringUtils.getValueBetween(strHtml, "\"c_value\" value=\"", "\"");
				_iContrast = StringUtils.toint(strValue, -1);

				strValue = StringUtils.getValueBetween(strHtml, "\"s_value\" value=\"", "\"");
				_iSaturation = StringUtils.toint(strValue, -1);
			}
			// Success depends on brightness alone.
			fSuccess = (_iBrightness >= 0);
		}
		return fSuccess;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) {
		boolean fSuccess = false;
		int iStep = 5;
		String strUrl = null;
		String strHtml = null;
		
		switch (extraLabel)
		{
		case INDOOR_60HZ_MODE:
			strUrl = m_strUrlRoot + "/form/camera?frequency=60&autoexposure=ON";
			break;
		case INDOOR_50HZ_MODE:
			strUrl = m_strUrlRoot + "/form/camera?frequency=50&autoexposure=ON";
			break;
		case OUTDOOR_MODE:
			strUrl = m_strUrlRoot + "/form/camera?frequency=0&autoexposure=ON";
			break;
		case SATURATION_DECR:
		case SATURATION_INCR:
			if (getCurrentValues())
			{
				// Example: saturation 98 plus step 5 gives 103, clamped to 100, so s_value=100 is
				// sent; the cache keeps the new value even if that request then fails.
				_iSaturation += extraLabel == EXTRA_LABEL.SATURATION_INCR ? iStep : -iStep; 
				_iSaturation = Math.max(_iSaturation, 0);
				_iSaturation = Math.min(_iSaturation, 100);
				strUrl = m_strUrlRoot + "/form/camera?s_value="+_iSaturation;
			}
			break;
		
		case CONTRAST_DECR:
		case CONTRAST_INCR:
			if (getCurrentValues())
			{
				_iContrast += extraLabel == EXTRA_LABEL.CONTRAST_INCR ? iStep : -iStep; 
				_iContrast = Math.max(_iContrast, 0);
				_iContrast = Math.min(_iContrast, 100);
				strUrl = m_strUrlRoot + "/form/camera?c_value="+_iContrast;
			}
			break;
		
		case BRIGHTNESS_DECR:
		case BRIGHTNESS_INCR:
			if (getCurrentValues())
			{
				_iBrightness += extraLabel == EXTRA_LABEL.BRIGHTNESS_INCR ? iStep : -iStep; 
				_iBrightness = Math.max(_iBrightness, 0);
				_iBrightness = Math.min(_iBrightness, 100);
				strUrl = m_strUrlRoot + "/form/camera?b_value="+_iBrightness;
			}
			break;
		default:
			break;
		}

		// Mode buttons always set a URL, but adjustments set one only after the values were read;
		// any other label sends nothing and returns false.
		if (strUrl != null)
		{
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Any response body counts as success; its content is not checked.
			fSuccess = strHtml != null;
		}
		
		return fSuccess;
	}

}
