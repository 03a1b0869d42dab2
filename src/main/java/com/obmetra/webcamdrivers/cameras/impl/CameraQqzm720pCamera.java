/*
 * Camera driver that fetches MJPEG frames from the camera's video stream CGI and drives pan/tilt,
 * presets and patrol modes through ptzCtrl.cgi requests. The first getJpegUrl call follows an HTTP
 * 302 redirect from the configured root and caches the result in _strRealUrlRoot. Every control
 * method builds its URL from that cached root, so those methods rely on getJpegUrl having resolved
 * it first. Each control call reports success when the text load returns non-null. The patrol
 * commands sit in a submenu behind a single patrol-options extra button.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraQqzm720pCamera extends CameraStubMjpeg
{
	public static final String CAMERA_QQZM_720P = "QQZM 720p camera";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("QQZM", "QQZM IPA01-308NP", CAMERA_QQZM_720P)
		};
	}
	
	public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}	
	}
	
	final static String URL_PATH_IMAGE = "/goform/videostream.cgi";
	final static int CAPABILITIES = 32781;

	
	/**
	 * Stays null until the redirect resolves; because getJpegUrl only checks for null, a failed
	 * resolution is retried on the next frame request.
	 */
	String _strRealUrlRoot;
	    
	public CameraQqzm720pCamera(com.obmetra.webcamdrivers.cameras.CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		//resolve the real url root once through the http redirect and reuse it for later requests
		if( _strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);			
		}
		// A null root yields a null frame URL rather than a path with no host.
		return _strRealUrlRoot == null ? null : _strRealUrlRoot + URL_PATH_IMAGE;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number goes into the _position parameter. Success only means some text came
		// back, not that the camera moved.
		String strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzTurnDefaule&speed=3&lastTime=5&_position=" + iPreset;
		String text = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
		return text != null;
	}
	
	@Override
	public boolean setPreset(int iPreset)
	{
		// This uses the same parameters as gotoPreset but sends the ptzSetDefault command, which
		// stores the preset slot instead of recalling it.
		String strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzSetDefault&speed=3&lastTime=5&_position=" + iPreset;
		String text = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
		return text != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bSuccess = false;
			
		String strUrl = null;
		
		// Any direction other than these four leaves strUrl null, so no request is sent and false
		// is returned.
		switch(pan)
		{
		case Left:
			//turn left
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzLeft&speed=1&step=15";
			break;
		case Right:
			//turn right
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzRight&speed=1&step=15";
			break;
		case Up:
			//turn up
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzUp&speed=1&step=15";
			break;
		case Down:
			//turn down
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzDown&speed=1&step=15";
			break;
		}
				
		if( strUrl != null )
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = text != null;
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		boolean bSuccess = false;
				
		String strUrl;
		
		// Key release stops all motion whatever direction was pressed, so pan is not consulted.
		strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzStop&speed=3&step=15";
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = text != null;
		}
		
		return bSuccess;
	}
	 
	/////////////////
	// extra buttons
	//////////////
		
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS
	};
	
	/**
	 * Submenu returned by getExtraButtonList when the patrol-options label is asked for.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		// Indexes into the one-entry top-level list, which holds only the patrol-options button.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] list = null;
		
		// The constant's label is the receiver, so a null strLabel simply fails the match and null
		// is returned.
		if( ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel) )
			list = g_extraLabelsPatrol;
		
		return list;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bResult = false;

		String strUrl = null;
		
		// Labels outside these four, including PATROL_OPTIONS itself, send nothing and return
		// false.
		switch( extra )
		{
		case PAN_HORZ:
			//Patrol Horizontal
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzCruiseH&speed=3&lastTime=5&_position=1";
			break;
		case PAN_VERT:
			//Patrol Vertical
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzCruiseV&speed=3&lastTime=5&_position=1";
			break;
		case PATROL:
			//Patrol Horizontal and Vertical
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzCruiseA&speed=3&lastTime=5&_position=1";
			break;
		case STOP:
			//Stop
			strUrl = _strRealUrlRoot + "/cgi-bin/ptzCtrl.cgi?cmd=ptzStop&speed=3&step=15";
			break;
		}
		
		if( strUrl != null )
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = strHtml != null;
		}
	
		return bResult;
	}

}
