/*
 * Serves Korean traffic cameras whose streams are resolved at connect time. When the built URL for
 * a root points at one hard-coded host, the provider returns a CameraGenericUrlFfmpeg driver
 * instead of this class. It attaches a resolver that finds the camera's RTMP address in an XML
 * camera list and caches it by root URL. Other roots, and roots missing from the provider's table,
 * get this class, which adds nothing to the generic traffic-cam driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsKorea extends CameraTrafficCamsGeneric {

	// http://www.roadplus.co.kr/flash/data/cctvlist.xml

	public CameraTrafficCamsKorea(Context context, CameraProviderInterface provider, String strUrlRoot) {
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
			
			// The root table is keyed by the root URL string; a missing entry skips the stream
			// path and falls through to this class below.
			TrafficCamUtils.RootUrlInfo rootInfo = getRootUrls(context).get(strUrlRoot);
			if (rootInfo != null) {
				String strUrlFinal = buildUrlRoot(rootInfo, strVideoUrl);
				if (StringUtils.contains(strUrlFinal, "www.roadplus.co.kr")) {
					// strVideoUrl also serves as the key into the root's instance table, giving
					// the camera id the resolver searches for.
					final String strCamId = rootInfo._camInstances.get(strVideoUrl);
					CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
					output = new CameraGenericUrlFfmpeg(provider, strUrlFinal, strUsername, strPassword);					
					((CameraGenericUrlFfmpeg) output).setInterfaceGetRealUrl(new GetRealUrlKorea(strCamId));
				}
			}
			
			// Null here means no stream driver was built for this root.
			if (output == null) {
				output = new CameraTrafficCamsKorea(context, this, strUrlRoot);				
			}

			return output;
		}
	}

	public static class GetRealUrlKorea implements CameraStubRtsp.GetRealUrl {
		
		/**
		 * Matched against the CAMID attribute of the camera list entries.
		 */
		String _strCamId;
		
		public GetRealUrlKorea(String strCamId) {
			this._strCamId = strCamId;
		}

		@Override
		public String getRtspUrl(CameraInterface camera, String strUrlRoot) {
			// A cached address is reused, so the list is downloaded only when no entry exists for
			// this root URL.
			String strRealUrl = LastBitmapCache.getRealUrl(strUrlRoot);
			if (strRealUrl == null) {
				String strUrl = "http://www.roadplus.co.kr/flash/data/cctvlist.xml";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				String strCctvTarget = String.format("<CCTV CAMID=\"%1$s\"", _strCamId);
				String strCctv = StringUtils.getValueBetween(strHtml, strCctvTarget, "/>");
				String strRtmp = StringUtils.getValueBetween(strCctv, "rtmp=\"", "\"");
				String strAppName = StringUtils.getValueBetween(strCctv, "kt_cctv=\"", "\"");
				String strStream = StringUtils.getValueBetween(strCctv, "stream=\"", "\"");
				// Only a complete triple is formatted and cached; otherwise null is returned, and
				// the next call downloads the list again.
				if (strRtmp != null & strAppName != null & strStream!= null) {
					strRealUrl = String.format("rtmp://%1$s/%2$s/%3$s", strRtmp, strAppName, strStream); 
					LastBitmapCache.putRealUrl(strUrlRoot, strRealUrl);
				}
			}
			return strRealUrl;
		}
	}
}
