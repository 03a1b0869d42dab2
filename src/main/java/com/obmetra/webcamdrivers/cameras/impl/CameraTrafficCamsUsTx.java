/*
 * Loads Texas traffic camera stills for custom-call roots in one of two forms. A camera id that is
 * already an http URL is loaded directly with the camera's credentials. Otherwise the root page is
 * fetched and the first inline base64 JPEG on it is decoded. Non-custom roots use the generic
 * traffic-cam driver, and the provider always creates this class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsTx extends CameraTrafficCamsGeneric {
	
	public CameraTrafficCamsUsTx(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
		} else {			
			if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
				// One scale factor serves both the direct load and the inline decode.
				int iScaleDown =  getScaleState().getScaleDown(bIsVisible);
					
				String strCamId = rootInfo._camInstances.get(getCamInstance());
				if (strCamId.startsWith("http://")) {
					bitmap = WebCamUtils.loadWebCamBitmapManual(strCamId, getUsername(), getPassword(), iScaleDown);
				} else {
					// image is embedded in the page as base64 data
					String strHtml = WebCamUtils.loadWebCamTextManual(getUrlRoot().replace(" ", "%20"),  null, null, 15000);
					// Spaces in the root URL are sent as %20. The data runs from after this prefix
					// to the next double quote, so src="data:image/jpeg;base64,<data>" yields
					// <data>.
					String strTrg = "data:image/jpeg;base64,";
					String strEndTarget = "\"";
					String strData = StringUtils.getValueBetween(strHtml, strTrg, strEndTarget);
					if (strData != null) {
						// The decoded bytes are scaled like a downloaded image; missing data or a
						// null buffer leaves bitmap null.
						byte[] buf = EncodingUtils.base64Decode(strData);
						if (buf != null) {
							bitmap = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
						}

					}
				}
				// Pacing runs on both branches, including when no image was found.
				delayIfNeeded(bitmap, bIsVisible);
			} else {
				bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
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

			CameraInterface output = new CameraTrafficCamsUsTx(context, this, strUrlRoot);
			
			return output;
		}
	}
}
