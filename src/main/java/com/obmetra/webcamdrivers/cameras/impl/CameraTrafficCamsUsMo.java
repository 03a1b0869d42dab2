/*
 * Serves Missouri traffic cameras whose custom-call roots deliver video. On the first frame
 * request, the root page is scraped for the selected camera's loadVideo URL. A
 * CameraGenericUrlFfmpeg driver is created for that URL and kept in a field. Later frames,
 * lostFocus and logout are forwarded to that driver. Non-custom roots use the generic traffic-cam
 * driver, and the provider always creates this class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMo extends CameraTrafficCamsGeneric {
	
	/**
	 * Created lazily by getBitmap and only when still null, so once set, later frames no longer
	 * read the root page.
	 */
	CameraGenericUrlFfmpeg _videoDriver;

	public CameraTrafficCamsUsMo(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		if (_videoDriver != null) {
			bitmap = _videoDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		} else {
			TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
			if (rootInfo == null) {
			} else {			
				if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {

					String strUrl = rootInfo._strRootUrl;
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

					String strCamId = rootInfo._camInstances.get(getCamInstance());
					// The player for a camera is marked by its quoted id; camera 12 looks for
					// 'plr12', and the slice up to "');</script>" is then searched for the text
					// after loadVideo('.
					String strTarget = String.format("'plr%1$s'", strCamId);
					String strTemp = StringUtils.getValueBetween(strHtml, strTarget, "');</script>");
					String strVideoUrl = StringUtils.getValueBetween(strTemp, "loadVideo('", null);

					if (strVideoUrl != null) {
						CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic Video URL");
						_videoDriver = new CameraGenericUrlFfmpeg(provider, strVideoUrl, null, null);
						
						bitmap = _videoDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					} else {
						// With no URL found the driver stays null, so the next call scrapes the
						// page again; pacing still runs with a null bitmap.
						delayIfNeeded(bitmap, bIsVisible);
					}
				} else {
					bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		
		return bitmap;
	}
	
	@Override
	public void lostFocus() {
		if (_videoDriver != null) {
			_videoDriver.lostFocus();
		}
		// The video driver is released before the inherited state.
		super.lostFocus();
	}
	
	@Override
	public void logout() {
		if (_videoDriver != null) {
			_videoDriver.logout();
		}
		// As in lostFocus, the stream driver is closed first, and only when one was created.
		super.logout();
	}

	//
	// CameraProvider
	//

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		
		public CameraProvider(String strModel, String filenameRootUrls) {
			super(strModel, filenameRootUrls);
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel,
				String strUrlRoot, String strUsername, String strPassword, String strCamId) {
			assert supportsCamera(strCameraMakeModel);

			CameraInterface output = new CameraTrafficCamsUsMo(context, this, strUrlRoot);
			
			return output;
		}
	}	
}
