/*
 * Adapts the MJPEG camera base to a network camera controlled through its wap2.cgi page. Frames
 * are fetched only after that page has loaded once, and this state is kept in _bStartedWap.
 * getBitmap clears the flag after a failure or while the view is hidden, so the page is opened
 * again on a later frame. Pan and light commands load the same page with a different cmd value,
 * and any non-null reply counts as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSamsungSncL200 extends CameraStubMjpeg{
	static final int CAPABILITIES = 9;
	
	public static final String CAMERA_SAMSUNG_SNCL200 = "Samsung SNC-L200";
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS };
	
	/**
	 * Set once the WAP page load returns text, and cleared by getBitmap so that a later frame
	 * opens the page again.
	 */
	boolean _bStartedWap;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraSamsungSncL200(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	// the camera only serves images after the WAP page has been opened
	boolean startWap(){
		// A failed load leaves the flag false, so every later call tries the page again; a success
		// is reused until getBitmap clears it.
		if(!_bStartedWap){
			{
				String strPath1 = "/cgi-bin/wap/wap2.cgi?brow=1&page=1&imgsize=2&ptmovetime=400000";
				String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append(strPath1).toString();
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				_bStartedWap = (strHtml != null);
			}
		}
		return _bStartedWap;
	}
	static final String URL_PATH_IMAGE = "/camimg.jpg";
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		// Ignores the screen size and visibility; a null root becomes the text "null" through
		// String.valueOf.
		String strUrl = new StringBuilder(String.valueOf(this.m_strUrlRoot)).append(URL_PATH_IMAGE).toString();
		return strUrl;
	}

	static final String URL_PATH_MJPEG = "/cgi-bin/fwstream.cgi?ServerId=0&AppKey=0x00007207&CameraId=1&PauseTime=0&BoundaryType=1&FwCgiVer=0x0101";
	
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		String strUrl = new StringBuilder(String.valueOf(this.m_strUrlRoot)).append(URL_PATH_MJPEG).toString();
		return strUrl;
	}

	/**
	 * Records whether the previous frame loaded, so that a failure right after a success gets one
	 * immediate retry.
	 */
	boolean _bLastImageOk;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		Bitmap bitmap = null;
		if(startWap()){
			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			// For example, if frame N loaded and frame N+1 returns null, the flags are cleared and
			// the fetch is repeated at once; if the retry also fails, _bLastImageOk stays false
			// and the next failure is returned without a retry.
			if((bitmap == null) && _bLastImageOk){
				_bLastImageOk = false;
				_bStartedWap = false;
				bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}else if((bitmap != null) && !bIsVisible){
				_bStartedWap = false;
			}
			_bLastImageOk = (bitmap != null);
		}
		return bitmap;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan){
		boolean bOk = false;
		String strPath = null;
		// Only the four directions below map to cmd values 2 to 5; any other direction sends
		// nothing and returns false.
		switch(pan){
			case Left:
				strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=2&ptmovetime=400000";
				break;
			case Right:
				strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=3&ptmovetime=400000";
				break;
			case Up:
				strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=4&ptmovetime=400000";
				break;
			case Down:
				strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=5&ptmovetime=400000";
				break;
		}
		if(strPath != null){
			String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append(strPath).toString();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Any non-null response text counts as success; the page content is not checked.
			bOk = (strHtml != null);
		}
		return bOk;
	}
	
	
	
    @Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex){
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel){
		ExtraButtons.EXTRA_LABEL extras[] = null;
		// Only the light options label yields a submenu; every other label, including null, gets
		// null.
		if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)){
			extras = ExtraButtons.g_extraLabelsLight;
		}
		return extras;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra){
		boolean bOk = false;
		String strPath = null;
		// Light on and off load the WAP page with cmd 6 and 7; any other extra sends nothing and
		// returns false.
		switch(extra){
			case LIGHT_ON:
				strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=6&ptmovetime=400000";
				break;
			case LIGHT_OFF:
				strPath = "/cgi-bin/wap/wap2.cgi?page=1&userid=&brow=1&imgsize=2&imgf=&cmd=7&ptmovetime=400000";
				break;
		}
		if(strPath != null){
			String strUrl = new StringBuilder(String.valueOf(m_strUrlRoot)).append(strPath).toString();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOk = (strHtml != null);
		}
		return bOk;
	}
}
