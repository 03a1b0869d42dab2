/*
 * Drives the Orite PT-300 on top of the Aviosys camera base by sending pan, patrol, stop and
 * preset commands as HTTP GETs to MoveCam.cgi under the camera's root URL. Each command method
 * builds one URL and fetches it with the stored credentials through
 * WebCamUtils.loadWebCamTextManual with a 15000 limit. Success means only that some text came
 * back; the reply's content is never checked. The label table below supplies the extra buttons
 * that extraButtonKeyDown acts on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraOritePt300 extends CameraAviosys9000n9100Series{
	
	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";

	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=false";

	/**
	 * Byte form of the delimiter text, encoded with the platform default charset that getBytes()
	 * uses.
	 */
	static final byte END_MARKER[] = "--WIN".getBytes();

	static final int CAPABILITIES = 4111;

	public static final String CAMERA_ORITE_PT300 = "Orite PT-300";

	/**
	 * Registers this model under its category and model name with the CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
												
	/**
	 * The order here is the order getExtraButtonLabel uses when it maps a button index to a label.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PAN_VERT, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP
	};

	public CameraOritePt300(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// This is assigned after super() returns, so it is the value in effect once construction
		// ends.
		m_bUseMjpeg = true;
	}
	
	public boolean gotoHomePosition(){
		boolean bResult = false;
		
		String strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Home&Step=0";
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null){
			bResult = true;
		}
		
		return bResult;
	}
	
	public boolean gotoPreset(int iPreset){
		boolean bResult = false;
		
		// The preset number is appended as is with no range check; for example, 3 gives Num=3.
		String strUrl = m_strUrlRoot + "/MoveCam.cgi?PresetPoint&Move&Num=" + iPreset;
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null){
			bResult = true;
		}
		
		return bResult;
	}

 	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra){
		boolean bResult = false;
		
		String strUrl = null;
		
		// Any label other than these four leaves strUrl null, so no request is sent and false is
		// returned.
		switch(extra){
			case PAN_HORZ:strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolX&Step=0";break;
			case PAN_VERT:strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolY&Step=0";break;
			case PATROL:strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolP&Step=0";break;
			case STOP:strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Stop&Step=0";break;
			default:break;
		}
		
		if (strUrl != null){
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null){
				bResult = true;
			}
		}
		
		return bResult;
	}

	public boolean panKeyDown(PanDirection pan){
		boolean bResult = false; 
		
		String strUrl = null;
		switch(pan){
			// Each press moves the camera by a fixed Step=10.
			case Left:strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Left&Step=10";break;
			case Right:strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Right&Step=10";break;
			case Up:strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Up&Step=10";break;
			case Down:strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Down&Step=10";break;
			default:break;
		}

		if (strUrl != null){		
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null){
				bResult = true;
			}
		}
		
		return bResult;
	}

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex){
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	public boolean isBackgroundForegroundBitmapMethodsDifferent(){
		return true;
	}
}
