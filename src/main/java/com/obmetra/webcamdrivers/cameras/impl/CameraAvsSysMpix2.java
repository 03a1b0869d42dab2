/*
 * Drives a network camera over HTTP by building request URLs from m_strUrlRoot and sending them
 * with the stored credentials through WebCamUtils, treating any non-null reply as success. Frames
 * come from one fixed JPEG path, loaded with a scale-down factor that the inherited scale state
 * picks from visibility. Pan and zoom presses wrap their request in downCmdStart and downCmdEnd,
 * while releases call upCmdStart and then send one shared stop command. The nested provider
 * registers the model with a fixed capability value, and g_extraLabels maps six focus and iris
 * buttons to commands.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvsSysMpix2 extends CameraInterface.Stub {

	public static final String		CAMERA_AVS_MPIX2		= "AVS Systems MPix 2.0";
	public static final String		CAMERA_CNB_NETWORK_CAMERA		= "CNB Network Camera";
													
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			// Every provider built here gets the same CAPABILITIES value, whatever category and
			// model strings are passed.
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment()
		{
			return "In the camera settings, enable Dual-Codec and MJPEG.";
		}
	}	

	static final String		URL_PATH_IMAGE		=		"/jpg/image.jpg";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Each entry pairs a make and model with CAMERA_CNB_NETWORK_CAMERA as the name this driver
		// answers to.
		return new CameraProviderInterface.CompatibleMakeModel[]	{
				new CameraProviderInterface.CompatibleMakeModel("CNB", "CNB ISMC1063N", CAMERA_CNB_NETWORK_CAMERA),
				};
	}

	static final int			CAPABILITIES = 271;
	
	/**
	 * Array order sets the button index: index 0 is FOCUS_DECR and index 5 is IRIS_INCR, resolved
	 * by getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR
	};
	
	public CameraAvsSysMpix2( CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword )
	{
		super( provider, strUrlRoot, strUsername, strPassword );
	}
	
	/**
	 * The screen width and height are not used; only bIsVisible affects the scale-down passed to
	 * the loader.
	 */
	public Bitmap getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
	{
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual( strUrlSmallImage, getUsername(), getPassword(), iScaleDown );
		return bitmap;
	}

	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=44&id=1";		
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        // The reply body is ignored, and only its presence counts as success.
        if (strHtml != null)
        	return true;
    	return false;
	}

	public boolean gotoPreset( int iPreset )
	{
		// The preset number is appended in decimal, so iPreset 3 yields pr=3.
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=43&id=1&pr=" + Integer.toString(iPreset);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			return true;
		return false;
	}
	
	public boolean panKeyDown( PanDirection pan )
	{
		String strUrl = null;
		// A direction other than the four listed leaves strUrl null, so the method returns false
		// with no request and no downCmdStart call.
		switch (pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=69&id=1";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=71&id=1";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=65&id=1";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=67&id=1";
			break;
		}
		boolean bSuccess = false;
		if (strUrl != null)
		{
			downCmdStart();
		    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = strHtml != null;
			// The outcome is passed back to downCmdEnd, so it runs after every started request,
			// whether it succeeded or not.
			downCmdEnd(bSuccess);
		}
		return bSuccess;	
	}

	/**
	 * The direction is ignored because every release sends the same cmd=255 request, which
	 * zoomKeyUp sends as well.
	 */
	public boolean panKeyUp( PanDirection dir )
	{
		// upCmdStart runs before the request, whatever the request's outcome.
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=255&id=1";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
        	return true;
    	return false;
	}
	
	public boolean zoomKeyDown( CameraInterface.ZOOM dir )
	{
		String strUrl = null;
		// Only IN and OUT produce a URL; any other value returns false without a request.
		switch (dir)
		{
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=55&id=1";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=53&id=1";
			break;
		}
		boolean bSuccess = false;
		if (strUrl != null)
		{
			downCmdStart();
		    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = strHtml != null;
			downCmdEnd(bSuccess);
		}
		return bSuccess;
	}

	public boolean zoomKeyUp( CameraInterface.ZOOM dir )
	{
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=255&id=1";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
        	return true;
    	return false;
	}
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel( int buttonIndex )
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	/**
	 * Unlike pan and zoom, these requests are not wrapped in downCmdStart and downCmdEnd.
	 */
	public boolean extraButtonKeyDown( ExtraButtons.EXTRA_LABEL extra )
	{
		String strUrl = null;
		switch (extra)
		{
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=59&id=1"; 
			break;
		case AUTO_FOCUS:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=34&id=1"; 
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=57&id=1"; 
			break;
		case IRIS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=63&id=1"; 
			break;
		case AUTO_IRIS:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=36&id=1"; 
			break;
		case IRIS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=61&id=1"; 
			break;
		}
		// A label outside the six cases leaves strUrl null and returns false without contacting
		// the camera.
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strHtml != null
					? true
					: false; 
		}
		else
		{
			return false;
		}
	}
}
