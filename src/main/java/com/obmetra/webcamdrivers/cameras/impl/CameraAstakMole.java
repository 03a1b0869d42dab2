/*
 * Drives a pan/tilt camera with a switchable light over HTTP CGI commands, taking frames either
 * from an ffmpeg audio stream or from a JPEG snapshot. createAudio opens an RTSP/ffmpeg stream on
 * /iphone.mov and, unless option 32 is set, also asks it for video. getBitmap tries the last frame
 * from that stream first and only falls back to the snapshot URL when none is available. Presets,
 * panning and the extra buttons each build one command URL and send it with the stored
 * credentials, reporting success as a boolean.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAstakMole extends CameraInterface.Stub {
	static final String URL_PATH_IMAGE = "/tmpfs/auto.jpg";
	static final int CAPABILITIES = 36879;	
	public static final String CAMERA_ASTAK_MOLE = "Astak Mole";
	
	/**
	 * ExtraButtons.getExtraButtonLabel maps a button index into this array, so reordering it
	 * changes which command each button sends in extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
    	ExtraButtons.EXTRA_LABEL.PAN_VERT, 
    	ExtraButtons.EXTRA_LABEL.STOP, 
    	ExtraButtons.EXTRA_LABEL.LIGHT_OFF, 
    	ExtraButtons.EXTRA_LABEL.LIGHT_ON};
	
	public CameraAstakMole(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A null result here, for example before the audio stream has produced video, triggers the
		// HTTP snapshot below.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap == null) {
			String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		}
		return bitmap;		
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bRet = false;
		// Home is preset number 0, so this sends the same request as gotoPreset(0).
		String strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=0";
		String page = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Any non-null response counts as success; the page content is not inspected.
		if (page != null) {
			bRet = true;
		}
		return bRet;
	}    				
	
    @Override
	public boolean gotoPreset(int iIndex) {
		boolean bRet = false;
		String strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + iIndex;
		String page = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (page != null) {
			bRet = true;
		}
		return bRet;
	}    	

    @Override
	public boolean setPreset(int iIndex) {
		boolean bRet = false;
		String strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + iIndex;
		// Unlike the goto requests, saving uses loadWebCamText with a null extra argument; success
		// again means only that a response came back.
		String page = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
		if (page != null) {
			bRet = true;
		}
		return bRet;
	}      
	
	@Override
	public boolean panKeyDown(PanDirection ePanDirection) {
		boolean bRet = false;
		String strUrl = null;
        // Only the four basic directions have URLs; any other PanDirection leaves strUrl null, so
        // no request is sent and false is returned.
        switch (ePanDirection) {
        case Left:
        	strUrl = m_strUrlRoot + "/cgi-bin/ptzctrlleft.cgi";
        	break;
        case Right:
        	strUrl = m_strUrlRoot + "/cgi-bin/ptzctrlright.cgi";
        	break;
        case Up:
        	strUrl = m_strUrlRoot + "/cgi-bin/ptzctrlup.cgi";
        	break;
        case Down:
        	strUrl = m_strUrlRoot + "/cgi-bin/ptzctrldown.cgi";
        	break;
        }     
        
        if (strUrl != null) {
    		String page = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		if (page != null) {
    			bRet = true;
    		}
        }
		return bRet;
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/iphone.mov";
		final AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// HTTP 1.0 is forced on this stream before the caller receives it.
		audio.forceHttp10();
		// also retrieve video frames unless option 32 is set
		if (!isOptionSet(32L)) {
			audio.setRetrieveVideo(true);
		}
		return audio;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtra) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtra);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bRet = false;
		String strUrl = null;
		// Every label in g_extraLabels has a case here; any other label leaves strUrl null and
		// returns false.
		switch (extraLabel) {
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/ptzctrl.cgi?-step=0&-act=hscan";
			break;
		case PAN_VERT:
			strUrl = m_strUrlRoot + "/ptzctrl.cgi?-step=0&-act=vscan";
			break;
		case LIGHT_OFF:	
			strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=close";
			break;
		case LIGHT_ON:	
			strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=open";
			break;
		case STOP:	
			strUrl = m_strUrlRoot + "/ptzctrl.cgi?-step=0&-act=stop";
			break;
		}
		
		if (strUrl != null) {
    		// The response is ignored, so true means only that a command URL existed for this
    		// label and was requested.
    		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		bRet = true;
        }	
		return bRet;
	}
	
	//-------------------------------------------------------------------------
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	
    	@Override
		public String getComment() {
    		// The delay refers to the ffmpeg stream built in createAudio, which getBitmap also
    		// uses for frames.
    		return "Audio may take some time to start.";
		}
    }
}
