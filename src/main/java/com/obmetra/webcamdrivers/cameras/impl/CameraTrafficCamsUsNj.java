/*
 * Serves New Jersey traffic cameras. When the built URL for a root is on one hard-coded host, the
 * provider returns a CameraGenericUrlFfmpeg driver. Its resolver scrapes the camera page for an
 * RTMP address and caches it by root URL. Other roots, and roots missing from the provider's
 * table, get this class, which keeps the generic traffic-cam behaviour unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsNj extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsUsNj(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	//
	// CameraProvider
	//

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {

		public CameraProvider(String strModel, String filenameRootUrls) {
			super(strModel, filenameRootUrls);
		}

		@Override
		public CameraInterface createCamera(Context context, String strModel, String strUrlRoot,
				String strUsername, String strPassword, String strVideoUrl) {
			assert supportsCamera(strModel);

			CameraInterface output = null;
			
			// The root table is keyed by the root URL string; the video URL is joined onto the
			// root entry to get the page URL tested below.
			TrafficCamUtils.RootUrlInfo rootInfo = getRootUrls(context).get(strUrlRoot);
			if (rootInfo != null) {
				String strUrlFinal = buildUrlRoot(rootInfo, strVideoUrl);
				if (StringUtils.contains(strUrlFinal, "www.511nj.org")) {
					CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
					output = new CameraGenericUrlFfmpeg(provider, strUrlFinal, strUsername, strPassword);					
					((CameraGenericUrlFfmpeg) output).setInterfaceGetRealUrl(new GetRealUrlUsNj());
				}
			}
			
			if (output == null) {
				output = new CameraTrafficCamsUsNj(context, this, strUrlRoot);				
			}

			return output;
		}
	}
		
	public static class GetRealUrlUsNj implements CameraStubRtsp.GetRealUrl {
		
		@Override
		public String getRtspUrl(CameraInterface camera, String strUrlRoot) {
			// A cached address avoids refetching the page when the stream reconnects.
			String strRealUrl = LastBitmapCache.getRealUrl(strUrlRoot);
			if (strRealUrl == null) {
		    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrlRoot, camera.getUsername(), camera.getPassword(), WebCamUtils.getFirefoxRequestHeader(), 15000);
		    	String strRtmp = StringUtils.getValueBetween(strHtml, "= \"rtmp://", "\"");
		    	if (strRtmp != null) {
		    		strRealUrl = "rtmp://" + strRtmp;
		    		LastBitmapCache.putRealUrl(strUrlRoot, strRealUrl);
		    	}
			}
			return strRealUrl;
		}
	}
}
