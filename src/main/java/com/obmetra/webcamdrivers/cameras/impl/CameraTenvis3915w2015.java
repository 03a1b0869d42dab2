/*
 * Drives a Tenvis MJPEG camera whose real URL root is only resolved by getBitmap, through an HTTP
 * 302 redirect lookup. Every snapshot, stream, preset, pan and extra-button URL here is built on
 * that root, so these methods rely on getBitmap having run first. getMjpegUrl also finds the audio
 * port, from the Audio override or the camera's monitor page. createAudio uses that port to open
 * an audio stream that also carries video, and getBitmap reads frames from it while it runs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

// Indoor IP Camera | TENVIS TR3818-P2P
public class CameraTenvis3915w2015 extends CameraStubMjpeg
{
	static final String TAG = CameraTenvis3915w2015.class.getSimpleName();	

   public static final String CAMERA_TENVIS_JPT3815W_2015 = "Tenvis JPT3815W 2015";
   public static final String CAMERA_TENVIS_TR3818_P2P = "Tenvis TR3818-P2P";

	static final int CAPABILITIES = 53261;
	
	static final String URL_PATH_IMAGE = "/snapshot.cgi?user=%1$s&pwd=%2$s";
	static final String URL_PATH_MJPEG = "/vjpeg.v?user=%1$s&pwd=%2$s";
	
	/**
	 * Set only in getBitmap; the other methods read it without a check, so they expect getBitmap
	 * to have resolved it first.
	 */
	String _strRealUrlRoot;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment()
		{
			return "For audio, camera 'web port' must be accessible from WAN.";
		}
      /**
       * The single override is named "Audio", and getMjpegUrl reads it ahead of the port parsed
       * from the monitor page; the name ignores iPort because there is only one override.
       */
      public int getPortOverrideCount()
      {
         return 1;
      }
      public String getPortOverrideName(int iPort)
      {
         return "Audio";
      }
	}	

	public CameraTenvis3915w2015(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				
		return strUrl;
	}
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		
		// the audio port is read from the camera's monitor page, unless the Audio override gives it
		String strManage = _strRealUrlRoot + "/monitor.asp";
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strManage, getUsername(), getPassword(), 15000);
		
		// Example: a page holding "cam_port[0]=8081;" yields 8081 when no override is set. An
		// "Audio" override of "9000" wins over the page. If neither gives a number, the fallback
		// is -1, which makes createAudio return null.
		String strBetween = StringUtils.getValueBetween(strHtml, "cam_port[0]=", ";");
		_iAudioPort =  StringUtils.toint(getPortOverrides().get("Audio"), StringUtils.toint(strBetween, -1));
		
		return strUrl;
	}
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// A null result is retried on the next call, and until it resolves, no frame is returned.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null)
			return null;
		
		if (_audio != null)
		{			
			lostFocus();
			
			// while audio is running, take frames from the audio stream and fall back to a snapshot
			synchronized(_audioLock)
			{
				// Checked again under the lock, since _audio may change between the outer check
				// and taking the lock.
				if (_audio != null)
				{
					AudioFoscamIpcamSeries audio = (AudioFoscamIpcamSeries)_audio;					
					Bitmap bmStream = audio.getLastVideoFrame();
					
					if (bmStream == null && Thread.currentThread().isInterrupted() == false)
					{
						// Polls every 200 ms for about one second, so roughly five tries, and
						// stops early on a frame or a thread interrupt.
						long lStart = System.currentTimeMillis();
						
						while (true)
						{
							ThreadUtils.sleep(200);
							
							bmStream = audio.getLastVideoFrame();	

							if (bmStream != null)
								break;

							if (Thread.currentThread().isInterrupted())
								break;

							if (System.currentTimeMillis() - lStart >= 1000)
								break;
						}							
					}					
			
					// With still no frame from the audio stream, a plain snapshot is used instead,
					// requested with bIsVisible set to false.
					if (bmStream == null && Thread.currentThread().isInterrupted() == false)
						bmStream = super.getBitmap(iScreenWidth, iScreenHeight, false);

					return bmStream;
				}
			}
		}

		return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	}	
	public boolean gotoPreset(int iIndex)
	{		
		// Code 13 moves to the preset and code 11 stores it, each with iIndex sent unchanged;
		// success only means the camera returned some text.
		String strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=13&value=" + iIndex;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);		
	}
	public boolean setPreset(int iIndex)
	{
		String strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=11&value=" + iIndex;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);		
	}		
	public boolean panKeyDown(PanDirection pan)
	{
		String strUrl = null;
		
		switch (pan)
		{
		// Every direction uses code 2, with value 4 for left, 3 for right, 1 for up and 2 for
		// down; any other direction builds no URL and returns false.
		case Left: strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=4"; break;
		case Right: strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=3"; break;
		case Up: strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=1"; break;
		case Down: strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=2"; break;			
		}
		
		if (strUrl != null)
		{
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd is told whether text
			// came back.
			downCmdStart();
			
			boolean bSuccess = false;			

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

			if (strHtml != null)
				bSuccess = true;
			
			downCmdEnd(bSuccess);
			
			return bSuccess;
		}
		
		return false;
	}
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// The same stop command as the STOP extra button is sent whatever the direction.
		String strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=3&value=8";
				
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}	
	
	/**
	 * Stays 0 until getMjpegUrl sets it; a negative value means no audio.
	 */
	int _iAudioPort;
	
   public AudioStub createAudio()
   {
		if (_iAudioPort < 0)
			return null;
		
		String strUrl = WebCamUtils.changeToOptionalHttpAndPort(_strRealUrlRoot, _iAudioPort);
		
		AudioFoscamIpcamSeries audio = new AudioFoscamIpcamSeries(strUrl, getUsername(), getPassword());
		
		audio.setClientId((byte)0xAA);
		// Asks the audio stream for video as well, which is what getBitmap reads through
		// getLastVideoFrame.
		audio.setStartVideo(true);

		return audio;
   }	
   
   @Override
   public EXTRA_LABEL getExtraButtonLabel(int iIndex)
   {
   	// The top-level extra buttons are the two menu entries in g_extraLabels, and each one opens a
   	// submenu through getExtraButtonList.
   	return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex); 
   }
   
   static final EXTRA_LABEL[] g_extraLabels = 
   {
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,
   };
   
   static final EXTRA_LABEL[] g_extraLabelsPatrol = 
   {
		EXTRA_LABEL.PAN_HORZ,
		EXTRA_LABEL.PATROL,
		EXTRA_LABEL.STOP,
   }; 

	@Override
   public EXTRA_LABEL[] getExtraButtonList(String strLabel)
   {
   	EXTRA_LABEL[] labels = null;

   	// The label text picks the submenu; any other label gives null.
   	if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel) == true)
   		labels = g_extraLabelsPatrol;   	
   	else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel) == true)
   		labels = ExtraButtons.g_extraLabelsLight;

   	return labels;
   }   
   
	public boolean extraButtonKeyDown(EXTRA_LABEL label)
   {
   	String strUrl = null;

   	switch (label)
   	{
   	case PAN_HORZ: strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=9"; break;  
   	case PATROL: strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=2&value=10"; break;   	
   	case STOP: strUrl = _strRealUrlRoot + "/cgi-bin/control.cgi?action=cmd&code=3&value=8"; break;
   	
   	// Both light labels share one request, with chkir set to 1 for on and 0 for off.
   	case LIGHT_ON:
   	case LIGHT_OFF:
   		boolean bOn = (label == EXTRA_LABEL.LIGHT_ON);
   		strUrl = _strRealUrlRoot + "/goform/formSetMiscCfg?chkir=" + (bOn ? "1" : "0"); 
   		break;   	
   	}
   	
   	if (strUrl != null)
   	{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if (strHtml != null)
				return true;
   	}
   	
   	return false;
   }
}
