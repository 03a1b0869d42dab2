/*
 * Drives a networked pan/tilt camera by sending HTTP CGI requests under m_strUrlRoot, each with
 * the camera credentials and a timeout value of 15000. It fetches snapshots from a JPEG endpoint
 * and handles movement, zoom, preset recall and a digital output. Control calls report success
 * whenever any response text comes back; the content is not checked. The RTSP playback URL is
 * built from a getparam query for the camera's RTSP port and stream access names. createAudio
 * passes this object to AudioFfmpeg as its PlaybackUrlCallback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDlinkDcs5610 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{	
	public static final String DLINK_5610 = "DLink DCS-5610";
	public static final String TOSHIBA_IKWB16A = "Toshiba IK-WB16A";

	/**
	 * Cache of preset names indexed by preset id minus one, so only ids 1 to 20 fit. A null slot
	 * means the name has not been found yet, so a lookup that returns null is tried again on the
	 * next recall.
	 */
	String _presetNames[] = new String[20];
	
	static final int CAPABILITIES = 4895;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";
	
	public CameraDlinkDcs5610(CameraProviderInterface cp,String url, String username, String password)
	{
		super(cp, url, username, password,2);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
		
		/**
		 * The single override is named RTSP, and getRtspPlaybackUrl reads it back through
		 * getPortOverrides().get("RTSP").
		 */
		public int getPortOverrideCount()
		{
			return 1;
		}
		
		public String getPortOverrideName(int index)
		{
			return "RTSP";
		}			
	}	
	
	public Bitmap getBitmap(int width,int height,boolean maxDetail)
	{
		String urlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		// The scale-down factor comes from the shared scale state and depends on maxDetail.
		int scaleDown = getScaleState().getScaleDown(maxDetail);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(urlSmallImage,getUsername(),getPassword(),scaleDown);
		return bitmap;
	}

	public boolean gotoHomePosition()
	{	
		String url;
		url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=home";
		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return result != null;
	}
	
	public boolean gotoPreset(int id)
	{
		// preset names are looked up once from the camera and cached
		String presetName = _presetNames[id - 1];
		// Only the first recall of each id asks the camera for its name, and the answer is stored
		// for later calls.
		if (presetName == null)
			_presetNames[id - 1] = presetName = CameraUtils.getPresetName(m_strUrlRoot,getUsername(),getPassword(), CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, id);

		String newPosition = presetName;
		// With no name known, the numeric id is sent, so id 3 gives recall=3.
		if (newPosition == null)
			newPosition = Integer.toString(id);
		String url = m_strUrlRoot + "/cgi-bin/viewer/recall.cgi?channel=0&camid=1&recall=" + newPosition;
		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return result != null;
	}	
	
	public boolean panKeyDown(PanDirection pan)
	{
		String url = null;
		boolean res = false;
		
		// Only these four directions build a URL. Any other PanDirection leaves url null and
		// returns false without sending a request.
		switch (pan)
		{
			case Left:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=left";
				break;
			case Right:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=right";
				break;
			case Up:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=up";
				break;
			case Down:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=down";
				break;
		}
		if (url != null)
		{
			String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			res = result != null;
		}
		return res;
	}	
	
	public boolean zoomKeyDown(ZOOM dir)
	{
		String url = null;
		boolean res = false;
		
		// Any value other than IN or OUT sends nothing and returns false.
		switch (dir)
		{
			case IN:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&zoom=tele";
				break;
				
			case OUT:
				url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&zoom=wide";
				break;
		}
		
		if (url != null)
		{
			String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			res = result != null;
		}
		
		return res;		
	}
	
	public boolean setRelay(int relay, boolean value)
	{
		boolean res = false;
		// The request always targets do0; true sends 1 and false sends 0.
		String url = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0=" + (value ? "1" : "0");
		
		String result = WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
		res = result != null;
		
		return res;
	}	
	
	public String getRtspPlaybackUrl()
	{				
		// A non-numeric instance counts as 1. Instance 1 gives /live.sdp and instance 2 gives
		// /live2.sdp.
		int i = StringUtils.toint(getCamInstance(),1);
		String camNumber = i == 1 ? "" : i + "";
		String url = m_strUrlRoot + String.format("/live%1$s.sdp",camNumber);
		
		String urlPath = m_strUrlRoot + "/cgi-bin/viewer/getparam.cgi?network_rtsp_port&network_rtsp_s0_accessname&network_rtsp_s1_accessname";
		String strRes = WebCamUtils.loadWebCamTextManual(urlPath,getUsername(),getPassword(),15000);
		if (strRes != null)
		{
			// The access-name key uses the instance minus one, so instance 2 reads
			// network_rtsp_s1_accessname. A non-empty value replaces the default sdp path.
			String accessName = StringUtils.getValueBetween(strRes, String.format("network_rtsp_s%1$d_accessname='", i-1), "'");
			if (!StringUtils.isEmpty(accessName))
				url = m_strUrlRoot + "/" + accessName;
			// For https roots, the port comes from the camera's reply and defaults to 554. A
			// numeric user RTSP override takes precedence over it.
			if (m_strUrlRoot.startsWith("https"))
			{
				int iPort = StringUtils.toint(StringUtils.getValueBetween(strRes, "network_rtsp_port='", "'"),554);
				String strPort = getPortOverrides().get("RTSP");
				iPort = StringUtils.toint(strPort,iPort);
				url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, iPort);
				url = CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(),true,false);
			}
			else 
				url = CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), false, true);
		}
		else
			url = CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), false, true);
		return url;
	}	
	
	public AudioStub createAudio()
	{
		AudioFfmpeg afs = new AudioFfmpeg(this,getUsername(), getPassword());
		// The audio object also retrieves video unless option flag 32 is set.
		if (!isOptionSet(32L))
			afs.setRetrieveVideo(true);
		return afs;
	}
}
