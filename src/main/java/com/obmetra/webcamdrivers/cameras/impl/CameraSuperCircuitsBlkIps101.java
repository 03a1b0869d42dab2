/*
 * Controls a network camera through HTTP CGI requests built on m_strUrlRoot: sized JPEG snapshots,
 * preset recall, continuous pan, tilt, zoom and focus moves, iris steps, and lookup of the RTSP
 * stream URL. Each key-down handler picks a URL for its direction, wraps the request in
 * downCmdStart and downCmdEnd, and treats any non-null response as success. Key-up handlers call
 * upCmdStart(200) and then send a zero-speed move. Audio comes from an AudioRtspFfmpeg that is
 * given this instance, which implements the playback-URL callback interface.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSuperCircuitsBlkIps101 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String CAMERA_GANZ_GXI = "GANZ GXi Series";
	public static final String CAMERA_SC_BLK_IPS101 = "SuperCircuits BLK-IPS101";

	/**
	 * Registers one category and model pair with the shared CAPABILITIES value, so every model
	 * listed through this provider gets the same capability set.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}	

	/**
	 * Every argument goes unchanged to the MJPEG base class, which supplies the m_strUrlRoot and
	 * credentials used by every request here.
	 */
	public CameraSuperCircuitsBlkIps101(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
    	super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	static final int CAPABILITIES = 4365;
	
	/**
	 * The template takes %1$d as the width and %2$d as the height, with JPEG quality fixed at 70.
	 */
	static final String URL_PATH_IMAGE = "/nvc-cgi/operator/snapshot.fcgi?channel=0&name=snapshot&resolution=CUSTOM&quality=70&width=%1$d&height=%2$d";
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// if wider than 640, cap at 640x480
		if(iScreenWidth > 640)
		{
			iScreenWidth = 640;
			iScreenHeight = 480;
		}
		// Only the width is checked. A 1024x768 request becomes width=640&height=480, while
		// 600x900 passes through unchanged.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
		return strUrl;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is appended as given. The response body is never parsed, so any
		// non-null reply counts as success.
		String strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&gotodevicepreset=" + iPreset;							
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		
		return strHtml != null;
	}

	/**
	 * cpantiltmove takes a "pan,tilt" pair, so Left sends "-100,0" and Down sends "0,-100".
	 */
	private static final int PAN_INCREMENT = 100;
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		// A direction outside these four cases leaves strUrl null, so no request is sent and the
		// method returns false.
		switch(pan)
		{
			case Left:
			{
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=-" + PAN_INCREMENT + ",0";
				break;
			}
			case Right:
			{
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=" + PAN_INCREMENT + ",0";
				break;
			}
			case Up:
			{
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0," + PAN_INCREMENT;
				break;
			}
			case Down:
			{
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,-" + PAN_INCREMENT;
				break;
			}
		}			

		if(strUrl != null)
		{
			downCmdStart();

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
			// downCmdEnd receives the outcome of the request that downCmdStart opened, including
			// when it failed.
			downCmdEnd(output);
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection dir)
	{
		upCmdStart(200);
		
		// The direction is ignored here, and "0,0" halts both axes whichever key was released.
		String strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,0"; 							
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	private static final int ZOOM_INCREMENT = 100; 
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		String strUrl = null;
		switch(dir)
		{
			case IN:
			{
				// IN sends a positive speed (100) and OUT a negative one (-100).
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=" + ZOOM_INCREMENT;
				break;
			}
			case OUT:
			{
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=-" + ZOOM_INCREMENT;
				break;
			}
		}

		if(strUrl != null)
		{
			downCmdStart();

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
			downCmdEnd(output);
		}
		return output;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		upCmdStart(200);
		
		// czoommove=0 stops zooming in either direction.
		String strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=0"; 							
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public String getRtspPlaybackUrl()
	{
		String strRtspUrl = null;
		String strUrl = m_strUrlRoot + "/nvc-cgi/admin/param.fcgi?action=list&group=server.rtsp.s0.Unicast.rtp0.url";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);				
		// The reply is read as "key=value" text ending at a carriage return. If the value is empty
		// or missing, the block is skipped and the method returns null.
		String strValue = StringUtils.getValueBetween(strHtml, "Server.RTSP.S0.Unicast.RTP0.url=", "\r");
		if(!StringUtils.isEmpty(strValue))
		{
			Ptr<String> pHost = new Ptr<String>();
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, null);
			
			// camera reports its own host; use the host we connect to instead
			strUrl = WebCamUtils.changeHost(strValue, pHost.get());
			strUrl = WebCamUtils.replaceDefaultPort(strUrl, -1);
			// m_strCamInstance is parsed with 2 as the fallback. Instance 2 turns
			// ".../firststream" into ".../secondstream" in the reported URL.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 2);			
			if(iCamInstance == 2)
				strUrl = strUrl.replace("firststream", "secondstream");
			// The stream URL is converted to RTSP form together with the camera credentials.
			strRtspUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);			
		}
		return strRtspUrl;
	}
		
	@Override
	public AudioStub createAudio()
	{
		AudioStub output = new AudioRtspFfmpeg(this, getUsername(), getPassword());
		((AudioRtspFfmpeg)output).setRetrieveVideo(true);
		return output;
	}

	/**
	 * Array position is the button index: 0 is FOCUS_DECR, 1 FOCUS_INCR, 2 IRIS_DECR and 3
	 * IRIS_INCR.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
    {
  		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
    	ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
    	ExtraButtons.EXTRA_LABEL.IRIS_DECR,
    	ExtraButtons.EXTRA_LABEL.IRIS_INCR,
    };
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
		String strUrlUp = null;
		// Only the focus cases set a stop URL. The iris cases send a single stepmove, so no
		// follow-up request is made for them.
		switch(extra)
		{
			case FOCUS_DECR:
			{
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=100";
				strUrlUp = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";
				break;				
			}
			case FOCUS_INCR:
			{
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=-100";
				strUrlUp = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";
				break;				
			}
			case IRIS_DECR:
			{
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisclose";
				break;				
			}
			case IRIS_INCR:
			{	
				strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisopen";
				break;				
			}
		}

		if(strUrl != null)
		{
			downCmdStart();

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
			downCmdEnd(output);
			
			// focus moves continuously until stopped
			if(strUrlUp != null)
			{
				upCmdStart(200);			
				// The stop reply is discarded, so the result reflects only the move request.
				strHtml = WebCamUtils.loadWebCamTextManual(strUrlUp, getUsername(), getPassword(), 15000);
			}
		}
		return output;
	}
}
