/*
 * Streams video by RTSP from the /blinkhd path, on default port 6667, and pans through HTTP
 * command URLs on a separate web root. The constructor derives that web port from the RTSP port
 * unless a "WEB" port override is set. panKeyDown sends a move command for the direction and
 * panKeyUp sends the matching stop. Both send the camera's fixed credentials and report success
 * when any text response comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMotorolaMBP854CONNECT extends CameraStubRtsp
{
	static final String TAG=CameraMotorolaMBP854CONNECT.class.getSimpleName();
	public static final String CAMERA_MOTOROLA_MBP854CONNECT = "Motorola MBP854CONNECT";
	static final String URL_PATH_RTSP="/blinkhd";
	static final int CAPABILITIES=4105;
	
	static final int DEFAULT_PORT=6667;
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory,String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
		@Override
		public int getDefaultPort() { return DEFAULT_PORT; }
		@Override
		public String getComment()
		{
			return "Assumes Web Port is RTSP Port-6587 (ie. 80 if RTSP port is 6667).";
		}
		@Override
		public int getPortOverrideCount() { return 1; }
		@Override
		public String getPortOverrideName(int iIndex) { return "WEB"; }
	}
	
	String _strWebRoot;
	
	public CameraMotorolaMBP854CONNECT(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword)
	{
		// The given username and password are not passed on; the fixed credentials "user" and
		// "pass" are used instead.
		super(provider,strUrlRoot,"user","pass");
		
		Ptr<Integer> pPort=new Ptr<Integer>();
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,DEFAULT_PORT,null,pPort,null);
		
		// The web port is the RTSP port minus 6587, so 6667 gives 80 and 7667 gives 1080.
		int iWebPort=pPort.get()-(DEFAULT_PORT-80);
		
		// A positive "WEB" override replaces the derived port; -1 is passed to toint as the
		// default, which keeps the derived port.
		int iPortOverride=StringUtils.toint(getPortOverrides().get("WEB"),-1);
		if (iPortOverride>0) iWebPort=iPortOverride;
		
		_strWebRoot=WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot,iWebPort);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		String strUrl=WebCamUtils.replaceDefaultPort(m_strUrlRoot+URL_PATH_RTSP,DEFAULT_PORT);
		// The RTSP URL is built from the stream path and the fixed credentials.
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),true,false);
	}


	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bResult=false;
		String strUrl=null;
		switch (pan)
		{
		// Up maps to move_backward and Down to move_forward; other directions leave strUrl null,
		// so no request is sent and false is returned.
		case Left:									strUrl="/?action=command&command=move_left1.0"; break;
		case Right:									strUrl="/?action=command&command=move_right1.0"; break;
		case Up:										strUrl="/?action=command&command=move_backward1.0"; break;
		case Down:									strUrl="/?action=command&command=move_forward1.0"; break;
		}
		if (strUrl!=null)
		{
			strUrl=_strWebRoot+strUrl;
			// A null response after the 15 s timeout counts as failure.
			String strRespone=WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			if (strRespone!=null)
				bResult=true;
		}
		return bResult;
	}
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		boolean bResult=false;
		String strUrl=null;
		switch (pan)
		{
		// Left and Right share lr_stop, and Up and Down share fb_stop, so releasing either key of
		// an axis stops motion on that axis.
		case Left:
		case Right:									strUrl="/?action=command&command=lr_stop"; break;
		case Up:
		case Down:									strUrl="/?action=command&command=fb_stop"; break;
		}
		if (strUrl!=null)
		{
			strUrl=_strWebRoot+strUrl;
			String strRespone=WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			if (strRespone!=null)
				bResult=true;
		}
		return bResult;
	}	

}
