/*
 * Drives a family of network cameras through CGI URLs on the camera's web server. Still images
 * come either from the latest video frame of an RTSP stream or from a JPEG endpoint. Home, preset,
 * pan, zoom, relay and extra-button actions each load one URL and count any returned text as
 * success. The root URL after an HTTP 302 redirect is resolved in getBitmap and cached in
 * _strRealUrlRoot, and most control methods and createAudio build on that cache, so getBitmap must
 * succeed before them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDlinkDcs2kTo5kSeries extends CameraInterface.Stub
{
/**
 * Lists extra models served by this driver, each mapped to the make/model key whose behaviour it
 * shares.
 */
public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
	CameraProviderInterface.CompatibleMakeModel[] m = {
		new CameraProviderInterface.CompatibleMakeModel("PheeNet","PheeNet MCAS-300PTW", CAMERA_HAWKING_HNC720G),
	};
	return m;
	}

public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
	/**
	 * The model string picks the extra capability bit: only the two models that createAudio opens
	 * an RTSP stream for get it.
	 */
	public CameraProvider(String strCategory, String strModel)
		{
		super(strCategory, strModel, CAPABILITIES);
		if (strModel.equals(CameraDlinkDcs2kTo5kSeries.CAMERA_2120)
				|| strModel.equals(CameraDlinkDcs2kTo5kSeries.CAMERA_5220_V2))
			{
			// audio capability for models with RTSP audio
			_iCapabilities	|= 0x1000;
			}
		}
	
	@Override
	public String getComment()
		{
		return "If audio is slow, lower audio quality in camera settings. Setup RTSP path '/live.sdp'."; 
		}
	}


public static final String	CAMERA_2000					="DLink DCS-2000 Series";
public static final String	CAMERA_2100					="DLink DCS-2100 Series";
public static final String	CAMERA_2120					="DLink DCS-2120 Series";
public static final String	CAMERA_3420					="DLink DCS-3420 Series";
public static final String	CAMERA_3220					="DLink DCS-3220 Series";
public static final String	CAMERA_5220_V2				="DLink DCS-5220 v2";
public static final String	CAMERA_5300					="DLink DCS-5300 Series";
public static final String	CAMERA_6620					="DLink DCS-6620 Series";
public static final String	CAMERA_301					="DLink DVS-301 Series";
public static final String	CAMERA_HAWKING_HNC720G		="Hawking Tech HNC720G";
public static final String	CAMERA_VIVOTEK_PT3122		="Vivotek PT3122";
public static final String	CAMERA_VIVOTEK_FD6122V		="Vivotek FD6122V";
public static final String	CAMERA_LEVELONE_1010_2010	="LevelOne 1010/2010";
/**
 * Base capability mask for every model this provider creates; the constructor may OR in more bits.
 */
static final int			CAPABILITIES				=783;
															

static final String	URL_PATH_IMAGE				="/cgi-bin/video.jpg?size=2";

/**
 * Redirect-resolved root, filled lazily by getBitmap and left null until a resolution succeeds.
 */
String _strRealUrlRoot;
CameraUtils.PRESETNAMES_TYPE _presetType;
/**
 * Preset names cached on the first gotoPreset call that loads them successfully; a null result is
 * retried on the next call.
 */
String[] _presetNames;

//-----------------------------------------------------------------
static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP
		};


//-----------------------------------------------------------------
public CameraDlinkDcs2kTo5kSeries(CameraProviderInterface provider,
		String strUrlRoot, String strUsername, String strPassword)
	{
	super(provider,strUrlRoot, strUsername, strPassword);
	String strMakeModel = provider.getCameraMakeModel();
	// Chooses which page CameraUtils.getPresetNames reads preset names from. The first model
	// constant uses MAIN_HTML, the second uses LEFTMAIN_HTML, and every other model falls back to
	// LEFTMAIN_VSPX.
	if (CAMERA_5300.equals(strMakeModel))
		{
		_presetType = CameraUtils.PRESETNAMES_TYPE.MAIN_HTML;
		}
	else
		{
		if (CAMERA_VIVOTEK_PT3122.equals(strMakeModel))
			{
			_presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_HTML;
			}
		else
			{
			_presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_VSPX;
			}
		}
	}

//-----------------------------------------------------------------
public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
	Bitmap bitmap		=null;
	// A frame decoded from the RTSP stream opened by createAudio takes priority, so the JPEG
	// endpoint is polled only when no such frame exists.
	bitmap=getLastFrameFromAudioFfmpeg();
	if (bitmap==null)
		{
		// Resolution is cached, so the redirect check runs once per successful lookup rather than
		// on every frame.
		if (_strRealUrlRoot==null) _strRealUrlRoot=RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
	
		if (_strRealUrlRoot==null)
			{
			bitmap=null;
			}
		else
			{
			String strUrlSmallImage = _strRealUrlRoot+URL_PATH_IMAGE;
			// The scale-down factor depends on whether the view is visible, letting hidden views
			// fetch smaller images.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			}
		
		}
	
	return bitmap;
	}

//-----------------------------------------------------------------
public boolean gotoHomePosition()
	{
	String strUrl = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=home";
	// The response body is ignored; a non-null result within the 15000 timeout argument is the
	// only success test.
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return (strHtml!=null);
	}

//-----------------------------------------------------------------
public boolean gotoPreset(int iPreset)
	{
	if (_presetNames==null)
		{
		_presetNames = CameraUtils.getPresetNames(_strRealUrlRoot, getUsername(), getPassword(), _presetType);
		}
	
	String preset;
	if (_presetNames==null)
		{
		preset=null;
		}
	else
		{
		// Presets are 1-based. With names {"Door","","Gate"}, preset 3 gives "Gate", preset 2
		// gives "" and preset 4 exceeds the length and gives null.
		preset = iPreset > _presetNames.length ? null : _presetNames[iPreset-1];
		}
	
	// Empty or missing names fall back to the number itself, so preset 2 above is recalled as "2".
	if (preset==null || preset.length()==0)
		{
		preset = Integer.toString(iPreset);
		}
	
	// The name is URL-encoded because names read from the camera may contain spaces or reserved
	// characters.
	String strUrl = _strRealUrlRoot+"/cgi-bin/recall.cgi?recall="+Uri.encode(preset);
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return (strHtml!=null);
	}


//-----------------------------------------------------------------
public boolean panKeyDown(PanDirection eDir)
	{
	boolean bRet			=false;
	String strUrl			=null;
	
	// Any direction other than these four leaves strUrl null, so no request is sent and false is
	// returned.
	switch (eDir)
		{
		case Left:strUrl = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=left"; break;
		case Right:strUrl = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=right"; break;
		case Down:strUrl = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=down"; break;
		case Up:strUrl = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?move=up"; break;
		}
	
	
	if (strUrl!=null)
		{
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bRet=(strHtml!=null);
		}
	
	return bRet;
	}


//-----------------------------------------------------------------
public boolean zoomKeyDown(CameraInterface.ZOOM eDir)
	{
	boolean bRet				=false;
	String strUrl				=null;
	
	switch(eDir)
		{
		case IN:strUrl = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?zoom=tele"; break;
		case OUT:strUrl = _strRealUrlRoot+"/cgi-bin/camctrl.cgi?zoom=wide"; break;
		}
	
	if (strUrl!=null)
		{
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bRet = (strHtml!=null);
		}
	
	return bRet;
	}
//-----------------------------------------------------------------
public boolean setRelay(int iRelay, boolean bState)
	{
	// Only the state goes into the URL, h for on and l for off; iRelay is not sent.
	String strUrl = _strRealUrlRoot+"/cgi-bin/setdo.cgi?do="+(bState?"h":"l");
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return (strHtml!=null);
	}
//-----------------------------------------------------------------
public AudioStub createAudio()
	{
	AudioStub audio				=null;
	
	String strMakeModel = getProvider().getCameraMakeModel();
	// Only these two models get an RTSP source, which matches the capability bit the provider sets
	// for them.
	if (strMakeModel.equals(CAMERA_2120) || strMakeModel.equals(CAMERA_5220_V2))
		{
		String strUrlMjpeg = this._strRealUrlRoot+"/live.sdp";
		AudioRtspFfmpeg audioFfmpeg = new AudioRtspFfmpeg(strUrlMjpeg,getUsername(),getPassword());
		// Asking for video lets getBitmap take frames from the same stream instead of polling
		// JPEGs.
		audioFfmpeg.setRetrieveVideo(true);
		audio=audioFfmpeg;
		}
	return audio;
	}

@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
		{
		// Maps a button position to a label from g_extraLabels, whose order fixes the layout.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
		}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
		{
		boolean bRet=false;
		String strUrl=null;
		
		// These URLs build on the configured m_strUrlRoot, not the redirect-resolved root, so they
		// do not depend on getBitmap having run.
		switch (extra)
			{
			case FOCUS_DECR:strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?focus=near"; break;
			case FOCUS_INCR:strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?focus=far"; break;
			case IRIS_DECR:strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?iris=close"; break;
			case IRIS_INCR:strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?iris=open"; break;
			case PATROL:strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?auto=patrol"; break;
			case PAN_HORZ:strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?auto=pan"; break;
			case STOP:strUrl=m_strUrlRoot+"/cgi-bin/camctrl.cgi?auto=stop"; break;
			}
	
		// Labels outside the seven handled cases send nothing and report false.
		if (strUrl!=null)
			{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = (strHtml!=null);
			}
		
		return bRet;
		}
	

}
