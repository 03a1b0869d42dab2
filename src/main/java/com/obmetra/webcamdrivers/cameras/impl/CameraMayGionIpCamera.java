/*
 * Drives cameras that take their credentials as URL query parameters: getBitmap fetches one
 * snapshot, and panKeyDown sends one pan/tilt step per call. After the first snapshot requested
 * with a scale-down above 1, a setvga command is sent once, and _enabledHighRes records this for
 * the life of the object.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMayGionIpCamera extends CameraInterface.Stub{	
	public static final String CAMERA_MAYGION_IPCAM = "MayGion IP Camera";
	public static final String CAMERA_IP402B = "IP-402B";
	
	public static final String CAMERA_EASYSE_M1 = "EasySE M1";

	
	static final int CAPABILITIES = 9;
	
	/**
	 * The URL-encoded username and password go into the query, and the raw values are also passed
	 * to the loader.
	 */
	static final String URL_PATH_IMAGE = "/snap.jpg?usr=%1$s&pwd=%2$s";
	
	/**
	 * Set after the first setvga request whatever its outcome, so the command is never repeated.
	 */
	boolean _enabledHighRes;
		
	/**
	 * Maps another seller's listing to the IP-402B make-model.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
		CameraProviderInterface.CompatibleMakeModel[] cmms = new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("DealExtreme", "DealExtreme sku29919", CAMERA_IP402B),
		};
		return cmms;
	}
	
	public CameraMayGionIpCamera(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bIsVisible) {
		Bitmap bmp = null;	
		
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		int imageScaling = getScaleState().getScaleDown(bIsVisible);
		bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), imageScaling);
				
		// Sent after the snapshot is loaded, so it can only affect later frames.
		if (imageScaling > 1 && !_enabledHighRes){
			strUrl = m_strUrlRoot + String.format("/cgi.cmd?cmd=setvga&9&usr=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			_enabledHighRes = true;
		}

		return bmp;
	}

	@Override
	public boolean panKeyDown(PanDirection e) {
		boolean success = false;
		String strUrl = null;
		// Only these four directions build a URL; any other PanDirection leaves strUrl null and
		// the method returns false without a request.
		switch (e){
		case Left:
			strUrl = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzLeft&usr=%1$s&pwd=%2$s";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzUp&usr=%1$s&pwd=%2$s";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzRight&usr=%1$s&pwd=%2$s";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzDown&usr=%1$s&pwd=%2$s";
			break;
		}
		
		if (strUrl != null)
		{
			// The %1$s and %2$s placeholders are filled in only after the switch, so each case
			// string stays a template.
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Any non-null reply counts as success; the body is not inspected.
			if (strRet != null )
				success = true;
		}
		
		return success;
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "May require admin username/password.";
		}
	}
}
