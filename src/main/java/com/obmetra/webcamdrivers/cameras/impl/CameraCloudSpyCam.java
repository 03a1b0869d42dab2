/*
 * Streams a Cloud Spy Cam from fixed JPEG and MJPEG paths under the root URL, and drives zoom,
 * focus and torch by posting configuration forms to the camera's /update page. The zoom level is
 * read once from the /config HTML into _iCurrZoom, then changed locally in steps of 10 within 0 to
 * 59 and posted on each press. The provider class registers the driver with its capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraCloudSpyCam extends CameraStubMjpeg
{
	public static final String CAMERA_CLOUD_SPY_CAM = "Cloud Spy Cam";
	
	/**
	 * Capability value handed to the provider stub by CameraProvider below.
	 */
	static final int CAPABILITIES = 257;

	static final String URL_PATH_IMAGE = "/jpeg";
	static final String URL_PATH_MJPEG = "/mjpeg";
	
    /**
     * Order here sets the button index resolved by getExtraButtonLabel; LIGHT_OPTIONS opens the
     * submenu returned by getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
    	ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
    	ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
    	ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
    };

	/**
	 * -1 means not read yet; once the config page yields a value it is kept and updated locally,
	 * so later presses skip the /config request.
	 */
	int _iCurrZoom = -1;
	
	public CameraCloudSpyCam(CameraProviderInterface cp, String strUrlRoot,String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Screen size and visibility are ignored; every JPEG request goes to the same path.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		
		// read the current zoom level from the config page once
		if (_iCurrZoom < 0)
		{
			String strUrl = m_strUrlRoot + "/config";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				// A match at index 0 is treated the same as no match.
				int iStart = strHtml.indexOf("<select name=\"z\"");
				if (iStart > 0)
				{
					String strVal;
					int iEnd;
					iEnd = strHtml.indexOf("\"selected=selected>", iStart);
					if (iEnd > 0)
					{
						// Only the five characters before the selected marker are kept and the
						// value after their quote is parsed; toint yields -1 on unparsable text,
						// which leads to the early return below.
						iStart = iEnd - 5;
						strVal = strHtml.substring(iStart,iEnd);
						strVal = StringUtils.getValueBetween(strVal, "\"", null);
						_iCurrZoom = StringUtils.toint(strVal, -1);
					}
				}
			}
			
			// Nothing is posted when the level is still unknown, and the next press tries /config
			// again.
			if (_iCurrZoom < 0)
				return false;
		}
		
		String strStuffToPost = null;
		// Directions other than IN and OUT leave strStuffToPost null, so the method returns false
		// without posting.
		switch (dir)
		{
			case IN:
				// For example 45 becomes 55, and 55 becomes 65 and is clamped to 59; OUT from 5
				// gives -5, clamped to 0.
				_iCurrZoom += 10;
				if (_iCurrZoom > 59)
					_iCurrZoom = 59;
				strStuffToPost = String.format("z=%1$d&name=UpdateCameraConfiguration", _iCurrZoom);
				break;
			case OUT:
				_iCurrZoom -= 10;
				if (_iCurrZoom < 0)
					_iCurrZoom = 0;
				strStuffToPost = String.format("z=%1$d&name=UpdateCameraConfiguration", _iCurrZoom);
				break;
		}
		
		if (strStuffToPost != null)
		{
			String strUrl = m_strUrlRoot + "/update";
			// The post's result is not checked; true only means a request was sent.
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strStuffToPost);
			output = true;
		}
		
		return output;
	}


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;
		// Only LIGHT_OPTIONS has a submenu; any other label gives null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsLight;
        return output;
	}
	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strStuffToPost = null;
		// Any label without a case here posts nothing and returns false.
		switch (extra)
		{
			case FOCUS_DECR:
				strStuffToPost = "afo=turn-off&name=UpdateCameraConfiguration";
				break;
			case AUTO_FOCUS:
				strStuffToPost = "afo=force-focus&name=UpdateCameraConfiguration";
				break;
			case LIGHT_OFF:
				strStuffToPost = "tm=off&name=UpdateCameraConfiguration";
				break;
			case LIGHT_ON:
				strStuffToPost = "tm=torch&name=UpdateCameraConfiguration";
				break;
		}
		
		if (strStuffToPost != null)
		{
			String strUrl = m_strUrlRoot + "/update";
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strStuffToPost);
			output = true;
		}
		
		return output;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
