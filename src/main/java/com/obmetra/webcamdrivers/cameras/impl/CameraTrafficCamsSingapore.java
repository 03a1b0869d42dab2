/*
 * Loads Singapore traffic camera stills in two steps. The root's value names a camera page, and
 * that page's HTML reveals the current numbered image file for the selected camera. The image is
 * then downloaded and scaled down. A failure at any step returns null, and the provider always
 * creates this class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsSingapore extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsSingapore(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		// Both templates are filled by String.format: the page by the root URL value, and the
		// image by the camera id and the scraped number.
		final String cs_strVidelHtmlRoot = "https://www.onemotoring.com.sg/content/onemotoring/en/on_the_roads/traffic_cameras0/%1$s.html";
		final String cs_strVideoImageRoot = "https://www.mytransport.sg/trafficsmart/images/%1$s_%2$s.jpg";

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
		} else {			
	        String strUrl = String.format(cs_strVidelHtmlRoot, rootInfo._strRootUrl);
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (strHtml == null) {
			} else {
				String strCamId = rootInfo._camInstances.get(getCamInstance());
				// The search finds the first reference of the form /images/<id>_<number>.jpg; with
				// id 12 and page text /images/12_345.jpg, strNum is 345 and the image URL ends in
				// 12_345.jpg.
				String strTarget = "/images/" + strCamId + "_";
				String strEndTarget = ".jpg";
				String strNum = StringUtils.getValueBetween(strHtml, strTarget, strEndTarget);
				if (strNum == null) {
				} else {
					strUrl = String.format(cs_strVideoImageRoot, strCamId, strNum);

					int iScaleDown =  getScaleState().getScaleDown(bIsVisible);
					// Unlike the page request, the image request carries the camera's username and
					// password.
					bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

					delayIfNeeded(bitmap, bIsVisible);
				}
			}
		}
		
		return bitmap;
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

			CameraInterface output = new CameraTrafficCamsSingapore(context, this, strUrlRoot);
			
			return output;
		}
	}
}
