/*
 * Drives a network camera that shows live video over RTSP and falls back to HTTP snapshots, and
 * sends pan, tilt, zoom, focus, iris and preset commands as SOAP posts. The camera provider
 * supplies the capability mask, a single RTSP port override and the hint that the channel field
 * selects the stream. getBitmap chooses between the RTSP path in the base class (fed by
 * getRtspUrl) and getSnapshot, and remembers whether RTSP worked on the first try. Every control
 * method builds a small XML command and hands it to sendCmd, which wraps it with DES-encoded
 * credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Arrays;

public class CameraInesunIns360 extends CameraStubRtsp {
	
	public static final String CAMERA_INESUN_INS_360AE = "Inesun INS-360AE";   
	
	
	static final int CAPABILITIES = 37149;

	/**
	 * Placeholders are the zero-based stream index, the username and the MD5 hex of the password,
	 * in that order.
	 */
	static final String URL_PATH_RTSP = "/stream%1$d?username=%2$s&password=%3$s";
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?stream=1";

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field." ;
		}
		
		/**
		 * Exposes one port override, named "RTSP", which getRtspUrl reads back by that same name.
		 */
		public int getPortOverrideCount() {
			return 1;
		}
		public String getPortOverrideName(int iIndex) {
			return "RTSP" ;
		}
		
		@Override
		public boolean isDvr() {
			return false ;
		}
	}	
	
	/**
	 * Tri-state: -1 means RTSP not yet tried, 1 means the first RTSP frame arrived, 0 means it
	 * failed and only snapshots are used from then on.
	 */
	int _iHasRtsp = -1 ;
	
	public CameraInesunIns360(CameraProviderInterface provider, 
			String strUrlRoot, 
			String strUsername, 
			String strPassword
			) {
		super(provider, strUrlRoot, strUsername, strPassword) ;
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String rtspUrl = null ;
		// Falls back to port 554 when no override is set; a negative override turns RTSP off and
		// makes this method return null.
		final int iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), 554) ;
		if (iRtspPort<0)
			return rtspUrl ;

		String strUsername = getUsername() ;
		String strPassword = EncodingUtils.md5EncodeHex(getPassword()) ;
		
		// The Ch.# field is one-based and defaults to 1, so "2" gives stream1 in the path and an
		// empty field gives stream0.
		final int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1 ;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP , iCamInstance, strUsername, strPassword) ;
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort) ;
		rtspUrl = convertHttpUrlToRtsp(strUrl, null, null, true, false);
		
		return rtspUrl;
	}
	
	
	public Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		// The scale-down factor depends on whether the view is visible, so hidden previews can
		// load smaller images.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE) ;
		
		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl
				, getUsername()
				, getPassword()
				, iScaleDown
				);
		
		return bmp;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null ;
		
		if (bIsVisible && _iHasRtsp!=0) {
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible) ;
			// Only the first RTSP attempt sets the flag, so a later RTSP failure still falls back
			// to a snapshot but keeps RTSP in use.
			if (_iHasRtsp<0)
				_iHasRtsp = (bmp!=null?1:0) ;
			// No snapshot is fetched once the worker thread is cancelled, so shutdown is not held
			// up by a second request.
			if (bmp==null && !WebCamUtils.isThreadCancelled()) {
				bmp = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible) ;
			}
		}
		else {
			bmp = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible) ;
		}

		return bmp;
	}

	
	static final String CMD_SOAP = "<?xml version=\"1.0\"?>" +
			"<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\">" +
				"<soap:Header>" +
					".<userid>%1$s</userid>"+
					".<passwd>%2$s</passwd>"+
				"</soap:Header>" +
				"<soap:Body>" +
					"%3$s" +
				"</soap:Body>" +
			"</soap:Envelope>" ;
	
	// DES-encrypts the first 8 bytes of the value with a fixed key, returned as lowercase hex
	String encodeUserPass(String strPlain) {
		// Stays null if the cipher cannot be set up or fails, and sendCmd then formats that null
		// into the header.
		String strEncoded = null ;
		try {
			if (strPlain==null)
				strPlain = "" ;
			byte[] bufKey = "WebLogin".getBytes() ;
			javax.crypto.SecretKey keySpec = new javax.crypto.spec.SecretKeySpec(
					bufKey, 
					0, 
					8, 
					"DES");
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec);
			

			// The value is cut or zero-padded to one 8-byte DES block; "admin" becomes 5 bytes
			// plus 3 zeros, so the output is always 8 bytes, or 16 hex characters.
			byte[] bufPlain = new byte[8] ;
			Arrays.fill(bufPlain, (byte)0);
			int iLen = Math.min(bufPlain.length, strPlain.length()) ;
			System.arraycopy(strPlain.getBytes(), 0, bufPlain, 0, iLen) ;
			int iCryptedLength = cipher.getOutputSize(bufPlain.length);
			byte[] bufEncrypted = new byte[iCryptedLength];
			int iCryptorLen = cipher.update(bufPlain, 0, bufPlain.length, bufEncrypted, 0);
			cipher.doFinal(bufEncrypted, iCryptorLen);
			strEncoded = HexUtils.bytesToHexStr(
					bufEncrypted, 0, bufEncrypted.length, false
					).toLowerCase()  ;
		}
		catch(Exception e) {}
		return strEncoded;
	}
	
	boolean sendCmd(String strPath, String strContent) {
		// Both the username and the password are encoded the same way and go in the SOAP header,
		// not in HTTP authentication, which is why nulls are passed to the post call.
		String strUsername = encodeUserPass(getUsername()) ;
		String strPassword = encodeUserPass(getPassword()) ;

		String strPost = String.format(CMD_SOAP, strUsername, strPassword, strContent) ;
		
		WebCamUtils.postWebCamTextManual(
				m_strUrlRoot+strPath, null, null, 15000, strPost);

		// Returns true once the post has been made; the reply is not examined.
		return true ;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Calling a preset and storing one (with flag 1) both go to /PresetList and differ only in
		// the cmd element.
		String strContent = String.format("<xml><cmd>callpreset</cmd><preset>%1$d</preset></xml>", iPreset) ;
		return sendCmd("/PresetList", strContent);
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strContent = String.format("<xml><cmd>setpreset</cmd><preset>%1$d</preset><flag>1</flag></xml>", iPreset) ;
		return sendCmd("/PresetList", strContent);
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bHandled = false ;
		
		String strPanCmd = null ;
		// Only the four plain directions map to a command; any other direction sends nothing and
		// returns false.
		switch(pan) {
		case Left:
			strPanCmd = "left" ;
			break;
		case Right:
			strPanCmd = "right" ;
			break;
		case Up:
			strPanCmd = "up" ;
			break;
		case Down:
			strPanCmd = "down" ;
			break;
		default:
			break;
		}
		if (strPanCmd!=null) {
			String strContent = String.format("<xml><cmd>%1$s</cmd><panspeed>5</panspeed><tiltspeed>5</tiltspeed></xml>", strPanCmd) ;
			bHandled = sendCmd("/setPTZCmd", strContent);
		}
		return bHandled ;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		// A single stop command ends any movement, so the direction released is ignored; the zoom
		// and extra-button releases send the same stop.
		String strContent = "<xml><cmd>stop</cmd></xml>" ;
		return sendCmd("/setPTZCmd", strContent);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
		boolean bHandled = false ;
		
		String strZoom = null ;
		switch(direction) {
		case IN:
			strZoom = "zoomtele" ;
			break;
		case OUT:
			strZoom = "zoomwide" ;
			break;
		default:
			break;
		}
		if (strZoom!=null) {
			String strContent = String.format("<xml><cmd>%1$s</cmd></xml>", strZoom) ;
			bHandled = sendCmd("/setPTZCmd", strContent);
		}
		return bHandled ;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM direction) {
		String strContent = "<xml><cmd>stop</cmd></xml>" ;
		return sendCmd("/setPTZCmd", strContent);
	}
	
	
	/**
	 * The order of this array sets the button index that getExtraButtonLabel resolves through the
	 * shared helper.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	} ;

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex) ;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean bHandled = false ;
		
		String strCmd = null ;
		// Each focus or iris command name carries AutoOff, as the camera expects; labels outside
		// these four send nothing.
		switch(label) {
		case FOCUS_DECR:
			strCmd = "FocusFarAutoOff" ;
			break;
		case FOCUS_INCR:
			strCmd = "FocusNearAutoOff" ;
			break;
		case IRIS_DECR:
			strCmd = "IrisCloseAutoOff" ;
			break;
		case IRIS_INCR:
			strCmd = "IrisOpenAutoOff" ;
			break;
		default:
			break;
		}
		if (strCmd!=null) {
			String strContent = String.format("<xml><cmd>%1$s</cmd></xml>", strCmd) ;
			bHandled = sendCmd("/setPTZCmd", strContent);
		}

		return bHandled ;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		String strContent = "<xml><cmd>stop</cmd></xml>" ;
		return sendCmd("/setPTZCmd", strContent);
	}

	
}
