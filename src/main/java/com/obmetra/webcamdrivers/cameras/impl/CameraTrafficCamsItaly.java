/*
 * Fetches Italian traffic camera frames, with a special path for roots on one hard-coded highway
 * site. When the root URL is on that site and the camera's instance value is not itself an http
 * URL, that value is treated as a camera code. A popup page is scraped for a still-image path. If
 * none is found, a second popup is scraped for a video source, and one frame is grabbed from it
 * through a short-lived CameraGenericUrlFfmpeg driver. Every other root falls through to the
 * generic traffic-cam driver, and the nested provider always creates this class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.List;

public class CameraTrafficCamsItaly extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsItaly(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
		} else {
			// The selected camera instance picks this camera's value from the root's instance
			// table; on the special site it is either a full http URL or a bare camera code.
			String strCamInstance = rootInfo._camInstances.get(getCamInstance());
			if (rootInfo._strRootUrl.startsWith("http://www.autostrade.it/") && !strCamInstance.startsWith("http://")) {
				List<Header> headers = null;
				
				String strTlc = strCamInstance;
				String strUrl = "http://www.autostrade.it/autostrade-gis/popupTelecamera.do?tlc=" + strTlc;
				
				// Both page requests use a 15000 ms timeout, and headers stays null, so no extra
				// request headers are sent.
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000, null);
				// The image path is the quoted text after the first preload call; a page
				// containing preloadImg('1',"/a/b.jpg") yields /a/b.jpg.
				String strImagePath = StringUtils.getValueBetween(strHtml, "preloadImg('1',\"", "\"");
				if (strImagePath == null) {
					// no still image, fall back to the video stream page
					strUrl = "http://www.autostrade.it/autostrade-gis/popupVideocam.do?tlc=" + strTlc;
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000, null);
					strImagePath = StringUtils.getValueBetween(strHtml, "<source src=\"", "\"");
					if (strImagePath == null) {
					} else {
						// The RTSP driver's provider is fetched from the factory singleton by its
						// exact registered name.
						CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
						// The video driver lives only for this call: it grabs one frame, and the
						// finally block disconnects and logs it out even when capture throws,
						// leaving bitmap null.
						CameraGenericUrlFfmpeg videoDriver = new CameraGenericUrlFfmpeg(provider, strImagePath, null, null);
						try {
							bitmap = videoDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						} catch (Exception e) {
						} finally {
							CameraUtils.disconnect(videoDriver, true, true);
							CameraUtils.logout(videoDriver);
						}
					}
				} else {
					// The scraped path is site-relative, so the host is prefixed before the image
					// is loaded.
					strImagePath = "http://www.autostrade.it" + strImagePath;
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					bitmap = WebCamUtils.loadWebCamBitmapManual(strImagePath, null, null, iScaleDown, null, headers);
					// Pacing after the still load gets the loaded bitmap; the video fallback does
					// not call it.
					delayIfNeeded(bitmap, bIsVisible);
				}
			} else {
				// Other sites, and instances already given as http URLs, use the generic driver
				// unchanged.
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
			CameraInterface output = null;

			output = new CameraTrafficCamsItaly(context, this, strUrlRoot);
			
			return output;
		}
	}
}
