/*
 * Drives one network camera model. It chooses RTSP or MJPEG video once from the channel field, and
 * MJPEG video is delegated to a helper driver created on first use. Pan, zoom and preset commands
 * are posted to a CGI endpoint with a TOKEN header, and that header needs a fresh token built from
 * a status page before each command. Relay, day/night, motion and IR-light actions are plain
 * authenticated GET requests. A nested provider class registers the model with its fixed
 * capability flags.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraDLinkDcs960 extends CameraStubRtsp implements CameraStubMjpeg.PathProvider
{
	public static final String CAMERA_DLINK_DCS960 = "DLink DCS-960";
	/**
	 * Passed to the provider stub as the capability set of this model.
	 */
	static final int CAPABILITIES = 54047;

	/**
	 * Created lazily in getBitmap, and only when MJPEG is chosen; the lifecycle methods forward to
	 * it when it exists.
	 */
	CameraStubMjpeg _videoDriver;

	/**
	 * -1 means the transport has not been chosen yet, 0 means MJPEG and 1 means RTSP. createAudio
	 * reads it too, so audio depends on getBitmap having run first.
	 */
	int _iUseRtsp = -1;

	/**
	 * Random integer from 1 to 200 fixed per instance, for example a random value of 0.5 gives
	 * 101. It is sent as the query of the status page request and as the prefix of the TOKEN
	 * header.
	 */
	String _strGlobalToken;

	public CameraDLinkDcs960(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		_strGlobalToken = "" + ( (int)(Math.random()*200.0 + 1.0));
	}

	static final String URL_PATH_RTSP = "/play%1$s.sdp";
	@Override
	protected String getRtspUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		// The channel field fills the stream number, for example "2" gives "/play2.sdp", before
		// the URL is rewritten to rtsp form with the credentials.
		String strUrl = this.m_strUrlRoot + String.format(URL_PATH_RTSP, this.m_strCamInstance);
		strUrl = convertHttpUrlToRtsp(strUrl, this.getUsername(), this.getPassword(), false, true);
		return(strUrl);
	}
	
	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = this.m_strUrlRoot + URL_PATH_IMAGE;
		return(strUrl);
	}

	static final String URL_PATH_MJPEG="/cgi/mjpg/mjpg.cgi";
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = this.m_strUrlRoot + URL_PATH_MJPEG;
		return(strUrl);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Decided once per instance: a channel of "2" gives 1 (RTSP), while "", "0" or non-numeric
		// text parse to -1 or 0 and give 0 (MJPEG).
		if (_iUseRtsp < 0)
		{
			// a stream number in the channel field selects RTSP, otherwise MJPEG is used
			boolean bUseStaticUrl = (StringUtils.toint(m_strCamInstance, -1) > 0);
			_iUseRtsp = bUseStaticUrl ? 1 : 0;
		}

		Bitmap bitmap;
		if (_iUseRtsp == 0)
		{
		if (_videoDriver == null)
		{
			_videoDriver = new CameraStubMjpeg(getProvider(), m_strUrlRoot, getUsername(), getPassword());
			// Registers this camera as the helper's path provider, so the helper asks this class
			// which paths to use.
			_videoDriver.setPathProvider(this);
		}

		bitmap = _videoDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else
		{
			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}

		return(bitmap);
	}
	
	@Override
	public void lostFocus() {
		// Each lifecycle call stops the helper before the superclass, because the helper holds its
		// own connection apart from the RTSP stream.
		if (_videoDriver != null)
		{
			_videoDriver.lostFocus();
		}

		super.lostFocus();
	}

	@Override
	public void logout() {
		if (_videoDriver != null)
		{
			_videoDriver.logout();
		}

		super.logout();
	}

	@Override
	public void discard() {
		if (_videoDriver != null)
		{
			_videoDriver.discard();
		}

		super.discard();
	}


	// takes every fourth of the first 32 bytes, starting at offset key
	String jmd5(byte[] encode, int key)
	{
		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < 32; i++) {
			if (i % 4 == key)
				buf.append((char)encode[i]);
		}

		return(buf.toString());
	}
	
	// builds the PTZ token by interleaving the four decoded token parts from home_data.asp
	String getToken()
	{
		String output = null;

		// The instance's random number is sent as the query, and the same value prefixes the TOKEN
		// header later.
		String strUrl = this.m_strUrlRoot + "/home_data.asp?" + _strGlobalToken;
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		String val;
		ArrayList<String> listTokens = new ArrayList<String>();
		
		val = StringUtils.getValueBetween(strText, "Token1=decodeBase64(\"", "\"");
 		if (val != null)
 		{
			byte[] buf = EncodingUtils.base64Decode(val);
			listTokens.add(jmd5(buf, 0));
 		}

		val = StringUtils.getValueBetween(strText, "Token2=decodeBase64(\"", "\"");
 		if (val != null)
 		{
			byte[] buf = EncodingUtils.base64Decode(val);
			listTokens.add(jmd5(buf, 1));
 		}

		val = StringUtils.getValueBetween(strText, "Token3=decodeBase64(\"", "\"");
 		if (val != null)
 		{
			byte[] buf = EncodingUtils.base64Decode(val);
			listTokens.add(jmd5(buf, 2));
 		}

		val = StringUtils.getValueBetween(strText, "Token4=decodeBase64(\"", "\"");
 		if (val != null)
 		{
			byte[] buf = EncodingUtils.base64Decode(val);
			listTokens.add(jmd5(buf, 3));
 		}


 		// A token missing from the page leaves fewer than four parts, and the method then returns
 		// null so no command is sent.
 		if (listTokens.size() == 4 &&
 			listTokens.get(0) != null &&
 			listTokens.get(1) != null &&
 			listTokens.get(2) != null &&
 			listTokens.get(3) != null)
		{
			StringBuilder buf = new StringBuilder();

			for (int i = 0; i < 32; i++) {
				// Takes characters round-robin: i=0..3 take character 0 of parts 0..3, i=4 takes
				// character 1 of part 0, and so on to 32 characters.
				buf.append(listTokens.get(i % 4).charAt(i / 4));
			}

			output = buf.toString();
		}

		return(output);
	}
	
	/**
	 * Fetches a new token for every command, so each PTZ action costs one GET and one POST. The
	 * result is true when any response text comes back, whatever the camera reports in it.
	 */
	public boolean sendPtzCmd(String strUser, String strPost)
	{
		boolean output = false;

		String strToken = getToken();
		if (strToken != null)
		{
			ArrayList<Header> requestHeaders = new ArrayList<Header>();
			requestHeaders.add(new Header("TOKEN", _strGlobalToken + "@" + strToken));

			String strUrl = this.m_strUrlRoot + "/" + strUser + "/ptctl.cgi";
			String text = WebCamUtils.postWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), requestHeaders, 15000, strPost);
			
				
				if (text != null)
				{
				output = true;
				}
		}
		
		return(output);
	}

	public boolean sendPtzCmd(String strPost)
	{
		// The default path segment is "users"; the extra buttons pass "admin" when logged in as
		// admin.
		boolean success = sendPtzCmd("users", strPost);
		
		return(success);
}

	
	@Override
	public boolean gotoHomePosition()
	{
		String strPost = "move=h";
		boolean success = sendPtzCmd(strPost);
		return(success);
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Callers count presets from 1 and the camera from 0, so preset 1 posts "move=p0".
		String strPost = "move=p" + (iPreset-1);
		boolean success = sendPtzCmd(strPost);
		return(success);
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		// Preset 3 posts "position=2&positionname=3": a 0-based slot with the 1-based number as
		// its name.
		String strPost = "position=" + (iPreset-1) + "&positionname=" + iPreset;
		boolean success = sendPtzCmd(strPost);
		return(success);
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
	
		String strPost = null;
		// Directions without a case leave the body null, and false is returned with no request.
		switch (pan)
		{
		case Left:
			strPost = "move=left";
			break;
			
		case Right:
			strPost = "move=right";
			break;
			
		case Up:
			strPost = "move=up";
			break;
			
		case Down:
			strPost = "move=down";
			break;
		}

		if (strPost != null)
		{
			output = sendPtzCmd(strPost);
		}
		
		return(output);
	}

	@Override
	public boolean zoomKeyDown(final CameraInterface.ZOOM dir)
	{
		boolean output = false;
	
		String strPost = null;
		switch (dir)
		{
		case IN:
			strPost = "Zoom=1";
			break;
			
		case OUT:
			strPost = "Zoom=0";
			break;
		}

		if (strPost != null)
		{
			output = sendPtzCmd(strPost);
		}
		
		return(output);
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		String strUser = "users";
		// The path segment follows the login name: only the exact name "admin" uses the admin
		// path. The relay index is not part of the URL.
		if (StringUtils.equals(this.getUsername(), "admin"))
		{
			strUser = "admin";
		}
		
		String strUrl = this.m_strUrlRoot + "/" + strUser + "/trigger.cgi?alarm=" + (value ? "1" : "0");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		
		boolean output = text != null;
		
		return(output);
	}

	@Override
	public AudioStub createAudio()
	{
		// Uses the HTTP audio helper only when MJPEG was chosen; while the choice is still -1 or
		// RTSP, the superclass audio is used.
		return(_iUseRtsp == 0 ? new AudioTrendNet422Series(m_strUrlRoot, getUsername(), getPassword()) : super.createAudio());
	}



	//////////////////////////////////////////////
	// extra buttons
	//////////////////////////////////////////////
	static final EXTRA_LABEL[] g_extraLabels={EXTRA_LABEL.PATROL,EXTRA_LABEL.STOP,
		EXTRA_LABEL.AC_MODE_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS,
	};

	/**
	 * Submenu shown for the AC mode options button.
	 */
	static final EXTRA_LABEL[] g_extraLabelsAcMode={EXTRA_LABEL.DAY_MODE,EXTRA_LABEL.NIGHT_MODE,};

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		EXTRA_LABEL[] output = null;

	    // Labels other than the three option groups return null, meaning no submenu.
	    if (EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
	    {
	    	output = g_extraLabelsAcMode;
	    }
	    else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
	    {
	    	output = ExtraButtons.g_extraLabelsLight;
	    }
	    else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
	    {
	    	output = ExtraButtons.g_extraLabelsMotion;
	    }
	    
	    return(output);
	}

	@Override
	public boolean extraButtonKeyDown(final EXTRA_LABEL extra)
	{
		boolean output = false;

		String strUser = "users";
		if (StringUtils.equals(this.getUsername(), "admin"))
		{
			strUser = "admin";
		}
		
		String strUrl = null;
		switch (extra)
		{
		// STOP and PATROL return at once through the PTZ path with the token header; the other
		// cases build a URL and fall through to the shared GET below.
		case STOP:
			String strPost = "move=stop";
			output = sendPtzCmd(strUser, strPost);
			return(output);

		case PATROL:
			strPost = "move=patrol";
			output = sendPtzCmd(strUser, strPost);
			return(output);

		case DAY_MODE:
		case NIGHT_MODE:
		{
			boolean bNightMode = (extra == EXTRA_LABEL.NIGHT_MODE);
			strUrl = this.m_strUrlRoot + "/" + strUser + "/trigger.cgi?night=" + (bNightMode ? "1" : "0");
		}
		break;

		case MOTION_ON:
		case MOTION_OFF:
		{
			strUrl = this.m_strUrlRoot + String.format("/config/motion.cgi?enable=%1$s", (extra == EXTRA_LABEL.MOTION_ON ? "yes" : "no"));
		}
		break;

		case LIGHT_ON:
		case LIGHT_OFF:
		{
			// LIGHT_ON sends irled=0 and LIGHT_OFF sends irled=1, each with a schedule from 00:01
			// to 23:59.
			strUrl = this.m_strUrlRoot + String.format("/admin/system.cgi?irled=%d&start_hr=00&start_min=01&end_hr=23&end_min=59", (extra == EXTRA_LABEL.LIGHT_ON ? 0 : 1));
		}
		break;
		}

		// Labels with no case leave the URL null, and the method returns false without a request.
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			if (strHtml != null)
				{
				output = true;
				}
				else
				{
				output = false;
				}
		}

		return(output);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Users put the stream number in the channel field, which makes getBitmap choose RTSP.
			return("Enter stream number in Ch.# field.");
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}
}
