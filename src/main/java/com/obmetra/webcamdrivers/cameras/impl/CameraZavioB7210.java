/*
 * Drives a family of IP cameras through HTTP CGI requests: snapshots, pan/tilt, presets, a relay
 * output, IR light, motion detection, reboot, and an RTSP stream object for audio and video.
 * getBitmap takes the latest frame from the audio stream first and only then falls back to still
 * images, whose stream index is found by probing once and is then kept in _iSnapType.
 * getRealCamInstance turns the user's 1-based camera instance into a 0-based stream index, and
 * both the snapshot path and createAudio use it. Extra buttons form a two-level menu: top labels,
 * then submenus from getExtraButtonList, then the action in extraButtonKeyDown.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraZavioB7210 extends CameraInterface.Stub
{
	public static final String CAMERA_ZAVIO_B7210 = "Zavio B7210";
	public static final String CAMERA_ZAVIO_F3110 = "Zavio F3110";
	public static final String CAMERA_ZAVIO_F3210 = "Zavio F3210";
	
	
	public static final String CAMERA_ZAVIO_F3206 = "Zavio F3206";
	public static final String CAMERA_ZAVIO_V1100 = "Zavio V1100";

	
	public static final String CAMERA_BEWARD_N500 = "Beward N500";
	public static final String CAMERA_AIRLIVE_BU720 = "AirLive BU/DM-720";
	static final int CAPABILITIES = 21023;
	
	static final EXTRA_LABEL[] g_extraLabels = {
		EXTRA_LABEL.LIGHT_OPTIONS, 
		EXTRA_LABEL.MOTION_OPTIONS, 
		EXTRA_LABEL.MORE_OPTIONS                                            
	};
	static final EXTRA_LABEL[] g_extraLabelsMore = {
		EXTRA_LABEL.REBOOT                                          
	};
	static final EXTRA_LABEL[] g_extraLabelsLight = {
		EXTRA_LABEL.LIGHT_OFF, 
		EXTRA_LABEL.LIGHT_ON, 
		EXTRA_LABEL.LIGHT_AUTO
	};
	
	/**
	 * Pairs additional model names with one of this class's model constants, so that for example
	 * an F3201 is listed against CAMERA_ZAVIO_F3206.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[]{
			new CompatibleMakeModel("Zavio", "Zavio F3201", CAMERA_ZAVIO_F3206),
			new CompatibleMakeModel("Zavio", "Zavio F3115", CAMERA_ZAVIO_F3110),
		};
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) 
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		/**
		 * Tells the user that the Ch.# field chooses the stream, which getRealCamInstance reads as
		 * a 1-based number.
		 */
		public String getComment() {return "Enter stream number in Ch.# field. Default is stream 4.";}
		@Override
		public boolean isDvr() {return false;}
	}

	public CameraZavioB7210(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
 	/**
 	 * The format argument is the 0-based stream index, so index 3 requests pro_3.
 	 */
 	static final String URL_PATH_IMAGE = "/cgi-bin/view/image?pro_%1$d";
	/**
	 * Filled with the 1-based stream number as a string, for example "4" gives /video.pro4.
	 */
	static final String URL_PATH_RTSP = "/video.pro%1$s";
	/**
	 * Holds the stream index that last returned a snapshot; -1 means none has been found yet and
	 * the next getBitmap call probes again.
	 */
	int _iSnapType = -1;
	Bitmap getSnapshot(int iType, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iType);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		// Only a successful load records the index, so a failed probe never fixes a bad stream.
		if (output != null)
			_iSnapType = iType;
		return output;
	}
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// A frame from the running audio/video stream takes priority; snapshots are fetched only
		// when it yields null.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		if (output == null)
		{
			if (_iSnapType == -1)
			{
				if (!StringUtils.isEmpty(m_strCamInstance))
				{
					// With a user-set instance the index is cached before the snapshot is tried,
					// so it is kept even if that load fails and no probing follows.
					_iSnapType = getRealCamInstance(bIsVisible); 
					output = getSnapshot(_iSnapType, bIsVisible);
				}
				else
				{
					if (!bIsVisible)
					{ // try streams from the highest index down
						// Probes 3, 2, 1, 0 and stops at the first stream that returns an image;
						// getSnapshot then caches that index.
						for (int ii = 3; ii >= 0 && output == null; ii--)
						{
							output = getSnapshot(ii, bIsVisible);
						}
					}
					else
					{
						// preferred stream order when visible
						int[] arrStreams = {2, 1, 0, 3};
						
						for (int ii = 0; ii < arrStreams.length && output == null; ii++)
						{ 
							output = getSnapshot(arrStreams[ii], bIsVisible);
						}
					}
				}
			}
			else
			{
				output = getSnapshot(_iSnapType, bIsVisible);
			}
		}
		return output;
	}
	
	/**
	 * Maps the instance text to a stream index. For the Beward N500 and F3210, "3" gives 2. For
	 * other models an empty instance gives 3, "1" gives 0, and "3" gives 2, which is then moved to
	 * 3.
	 */
	int getRealCamInstance(boolean bIsVisible)
	{
		int output = 0;
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_BEWARD_N500.equals(strMakeModel) || CAMERA_ZAVIO_F3210.equals(strMakeModel))
		{
			output = StringUtils.toint(m_strCamInstance, 2) - 1;
		}
		else
		{
			output = 3;
			if (!StringUtils.isEmpty(m_strCamInstance))
			{
				// 1-based instance to 0-based stream index
				output = StringUtils.toint(m_strCamInstance, 4) - 1;
				if (output == 2)
					output = 3; // skip
			}
		}
		return output;
	}
	
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=home";
		boolean output = false;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			output = true;
		return output;
	}
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&gotoserverpresetno="+iPreset;
		boolean output = false;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			output = true;
		return output;
	}
	/**
	 * Starts continuous movement with move=repeat; the camera keeps moving until panKeyUp sends
	 * move=stop. Any direction other than the four listed sends nothing and returns false.
	 */
	public boolean panKeyDown(PanDirection pan)
	{
		String strUrl = null;
		boolean output = false;
    	switch (pan)
    	{
	    	case Up:
	    		strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=up&move=repeat";
	    		break;
    		case Down:
	    		strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=down&move=repeat";
	    		break;
	    	case Left:
	    		strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=left&move=repeat";
	    		break;
	    	case Right:
	    		strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=right&move=repeat";
	    		break;
    	}
    	if (strUrl != null)
    	{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		return output;
	}
	
	/**
	 * Sends the stop command whatever the direction, because a single stop ends any movement
	 * started by panKeyDown.
	 */
	public boolean panKeyUp(PanDirection pan)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=stop";
		boolean output = false;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			output = true;
		return output;
	}
	
	/**
	 * Always switches output O0 whatever iRelay is: "H" when opening, "L" when closing. A non-null
	 * response counts as success.
	 */
	public boolean setRelay(int iRelay, boolean bOpen)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=update&Output.O0.DO=" + (bOpen ? "H" : "L");
		boolean output = false;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			output = true;
		return output;
	}
	
	public AudioStub createAudio()
	{
		// When no instance is set this gives 3, so playback uses /video.pro4, the stream the
		// provider comment calls the default.
		int iCamInstance = getRealCamInstance(true);
		String strCamInstance = Integer.toString(iCamInstance + 1);
		String strUrlPlayback = m_strUrlRoot + String.format(URL_PATH_RTSP, strCamInstance) + "?skip_options";
		String strUrlRecord = m_strUrlRoot + "/cgi-bin/operator/transmit";
		AudioZavioMp4 output = new AudioZavioMp4(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		// Asks the stream to deliver video as well, which is where getBitmap's
		// getLastFrameFromAudioFfmpeg gets its frames.
		output.setRetrieveVideo(true);
		return output;
	}

	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	/**
	 * Returns the submenu for a top-level label, or null when the label matches none of the three
	 * option groups.
	 */
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		EXTRA_LABEL[] output = null;
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsLight;
		}
		else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsMotion;
		}
		else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsMore;
		}
		return output;
	}
	
	public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	{
		String strUrl = null;
		boolean output = false;
		
		switch (extra)
		{
		case LIGHT_OFF:
        	strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=update&ImageSource.I0.IR.Type=off";
			break;
		case LIGHT_ON:
        	strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=update&ImageSource.I0.IR.Type=on";
			break;
		case LIGHT_AUTO:
        	strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=update&ImageSource.I0.IR.Type=auto";
			break;
		case MOTION_OFF:
		// Both motion labels share one request and differ only in the Enabled value, yes for
		// MOTION_ON and no for MOTION_OFF.
		case MOTION_ON:
			strUrl = m_strUrlRoot + String.format("/cgi-bin/admin/param?action=update&Motion.M0.Enabled=%1$s", extra == EXTRA_LABEL.MOTION_ON ? "yes" : "no");
			break;
		case REBOOT:
			strUrl = m_strUrlRoot + "/cgi-bin/admin/reboot";
			break;
		}
		// Labels that have no case leave the URL null, so nothing is sent and the method returns
		// false.
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		return output;
	}

}
