/*
 * Camera driver that fetches JPEG snapshots from a fixed path under the URL root and sends camera
 * controls as "cmmd=" URLs with a 15-second timeout. When a snapshot fails, it sends "cmmd=1801"
 * and retries once, using the per-instance _bTry320x240 flag to remember that it already tried.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraUnknownFoscamLookalike1 extends CameraInterface.Stub	{
	public final static String CAMERA_UNKNOWN_FOSCAM_LOOKALIKE1 = "WPA Wifi P/T IP Cam";
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] list = {
				new CameraProviderInterface.CompatibleMakeModel("EasyN","EasyN F1",CAMERA_UNKNOWN_FOSCAM_LOOKALIKE1),
				};
		return list;
	}
	final static int CAPABILITIES = 11;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}	
	}
	public CameraUnknownFoscamLookalike1(CameraProviderInterface prov,String strUrlRoot, String strUsername, String strPassword)	{
		super(prov, strUrlRoot, strUsername, strPassword);
	}
	final static String URL_PATH_IMAGE = "/image.jpg";

	/**
	 * Set on the first failed snapshot and never cleared, so the 320x240 fallback runs at most
	 * once per instance.
	 */
	boolean _bTry320x240;
	@Override
	public Bitmap getBitmap(int desiredWidth, int desiredHeight,boolean bOnlyVisibilityChanged)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		int sampleSize = getScaleState().getScaleDown(bOnlyVisibilityChanged);
		Bitmap bmOriginal = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),sampleSize);
		// A null caused by thread cancellation skips the fallback, so a cancelled load never
		// triggers a camera command.
		if(null == bmOriginal && ! WebCamUtils.isThreadCancelled()){
			
			//On failure, send "cmmd=1801" (switch to 320x240) once and retry the image.
			if(! _bTry320x240){
				_bTry320x240 = true;
				strUrl = m_strUrlRoot + "/cmmd=1801";
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);

				// The recursion ends because the flag is already true, so a second failure returns
				// null.
				bmOriginal = getBitmap(desiredWidth, desiredHeight,bOnlyVisibilityChanged);
			}


		}
		return bmOriginal;
	}
	/**
	 * Array order defines button positions: position 0 is PAN_HORZ, position 4 is NIGHT_MODE.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
			ExtraButtons.EXTRA_LABEL.PAN_HORZ,
			ExtraButtons.EXTRA_LABEL.PAN_VERT,
			ExtraButtons.EXTRA_LABEL.OUTDOOR_MODE,
			ExtraButtons.EXTRA_LABEL.INDOOR_MODE,
			ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
			};	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int position) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, position);
	}
	@Override
	public boolean gotoHomePosition() {
		// The response is not inspected, so true only means the request was sent.
		String strUrl = m_strUrlRoot + "/cmmd=290301";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
		return true;
	}
	@Override
	public boolean panKeyDown(PanDirection dir) {
		String strUrl= null;
		// Any direction other than the four listed leaves strUrl null, so nothing is sent and
		// false is returned.
		switch(dir)	{
		case Left: strUrl = m_strUrlRoot + "/cmmd=290001"; break;
		case Right: strUrl = m_strUrlRoot + "/cmmd=290002"; break;
		case Up: strUrl = m_strUrlRoot + "/cmmd=290003"; break;
		case Down: strUrl = m_strUrlRoot + "/cmmd=290004"; break;
		}
		if(strUrl != null)	{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);	
			return true;
		}
		return false;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL btn) {
		String strUrl = null;
		String strCmd= null;
		switch(btn)	{

		// Indoor mode sends two codes, 1E00 and 1D00, joined by '&' in a single request.
		case INDOOR_MODE: strCmd = "/cmmd=1E00&1D00"; break;
		case OUTDOOR_MODE: strCmd = "/cmmd=1E01"; break;
		case NIGHT_MODE: strCmd = "/cmmd=1D01"; break;
		case PAN_HORZ: strCmd = "/cmmd=290404"; break;
		case PAN_VERT: strCmd = "/cmmd=290405"; break;
		}
		// Labels not handled in the switch leave strCmd null and return false.
		if(strCmd != null)
		{
			strUrl = m_strUrlRoot + strCmd;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);	
			return true;
		}
		return false;
	}
}
