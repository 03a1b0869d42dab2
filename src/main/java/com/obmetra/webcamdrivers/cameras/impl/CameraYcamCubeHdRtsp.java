/*
 * Drives an RTSP camera whose streams are numbered by the channel field. Live video comes from an
 * H.264 RTSP path built on the HTTP root. Hidden refreshes try a cheaper JPEG snapshot first and
 * fall back to a stream frame. One extra button opens a light submenu whose three choices are each
 * sent as a single HTTP form request, and the nested provider registers the model with a fixed
 * capability mask.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraYcamCubeHdRtsp extends CameraStubRtsp
{
	static final String TAG = CameraYcamCubeHdRtsp.class.getSimpleName();

    static final int CAPABILITIES = 4113;

    public static final String CAMERA_TRIVISION_BULLET_HD_RTSP_V2 =	  "TriVision Bullet HD RTSP (v2)";
    public static final String CAMERA_SHARX_HD_RTSP_V2 =			  "Sharx HD RTSP (v2)";
    public static final String CAMERA_YCAM_BULLET_HD_RTSP_V2 =		  "Y-Cam Bullet HD RTSP (v2)";
    
    /**
     * Both paths take a zero-based stream index, computed as the channel field minus one.
     */
    static final String URL_PATH_VIDEO = "/live/%1$d/h264.sdp";
    static final String URL_PATH_IMAGE = "/live/%1$d/jpeg.jpg";

	static final EXTRA_LABEL[] g_extraLabels = {
		EXTRA_LABEL.LIGHT_OPTIONS,
	};	

	static final EXTRA_LABEL[] g_extraLabelsLight = {
		EXTRA_LABEL.LIGHT_OFF,
		EXTRA_LABEL.LIGHT_ON,
		EXTRA_LABEL.LIGHT_AUTO,
	};	

	public CameraYcamCubeHdRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// With fallback 2, an empty or unparseable channel gives stream 1, and a channel of "3"
		// gives /live/2/h264.sdp; that HTTP URL is then converted to RTSP together with the
		// credentials.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
        String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, iCamInstance);
        strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;

		// Visible views, or option bit 32, always use a decoded stream frame; otherwise a snapshot
		// is tried first.
		if (bIsVisible || isOptionSet(32L)) {
			output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible); 
		}
		else {
			
			// Here the fallback is 1, so an empty channel gives /live/0/jpeg.jpg, while channel
			// "3" gives /live/2/jpeg.jpg.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
	        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance);

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown, null, null);
			
			// A failed snapshot still falls back to a stream frame, so null comes back only if
			// both fail.
			if (output == null) {
				output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible); 
			}
		}

		return output;
	}	

	// Extra button operations

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] output = null;
		
		// Only the light-options label opens a submenu; any other label returns null.
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsLight; 
		}
		
		return output;
	}


	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean output = false;

		String strAction = null;
		// Light choices map to 0 for off, 1 for on and 2 for auto; any other label leaves the
		// action null, sends nothing and returns false.
		switch (extra) {
		case LIGHT_ON:
			strAction = "1";
			break;
		case LIGHT_AUTO:
			strAction = "2";
			break;
		case LIGHT_OFF:
			strAction = "0";
			break;
		default:
			break;
		}

		
		if (strAction != null) {
			// The same value goes to both BWCTRL and LEDCTRL, and any non-null response counts as
			// success.
			String strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=" + strAction + "&LEDCTRL=" + strAction;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		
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

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field. Select AMR audio codec and lower resolution / frame rate for faster refresh.";
		}
	}
}
