/*
 * Handles Maryland traffic cameras, adding two special paths to the generic traffic-cam driver.
 * Custom-call roots on one county host are fetched as stills. The root page is scraped for a
 * capture key, which is combined with the camera id into an image URL and loaded with browser-like
 * headers kept in the inherited header list. For roots whose built URL is on one state host, the
 * provider returns a CameraGenericUrlFfmpeg driver whose resolver scrapes the page for an RTSP
 * address and caches it per root URL. Everything else keeps the generic behaviour.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraTrafficCamsUsMd extends CameraTrafficCamsGeneric {
	
	public CameraTrafficCamsUsMd(Context context, CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
		} else {			
			if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
				String strUrlSrc = getUrlRoot(); 
				// Only this host uses the custom still flow; other custom roots fall to the
				// generic driver below.
				if (strUrlSrc.contains("atms.montgomerycountymd.gov")) {
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrlSrc, null, null, 15000);
					// The key is the text between the capture path and the next dot, so a
					// reference /jpgcap/capture/K7.5.jpg gives K7, and the image URL becomes
					// capture/K7.<camId>.jpg.
					String strKey = StringUtils.getValueBetween(strHtml, "/jpgcap/capture/", ".");

					String strCamId = rootInfo._camInstances.get(m_strCamInstance);
					String strUrl = String.format("http://atms.montgomerycountymd.gov/jpgcap/capture/%1$s.%2$s.jpg", strKey, strCamId);

					int iScaleDown =  getScaleState().getScaleDown(bIsVisible);

					// The headers are built on the first frame and reused afterwards; the Referer
					// is the root page the key was scraped from.
					if (m_headers == null) {
						m_headers = new ArrayList<Header>();
						m_headers.add(new Header("Accept", "image/webp,*/*;q=0.8"));
						m_headers.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
						m_headers.add(new Header("Referer", strUrlSrc));						
					}
					bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, m_headers, null);
					delayIfNeeded(bitmap, bIsVisible);
					
					// The early return means the generic fallback below runs only when this host
					// did not match.
					return bitmap;
				}
			}

			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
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
		public CameraInterface createCamera(Context context, String strModel, String strUrlRoot,
				String strUsername, String strPassword, String strVideoUrl) {
			assert supportsCamera(strModel);

			CameraInterface output = null;
			
			TrafficCamUtils.RootUrlInfo rootInfo = getRootUrls(context).get(strUrlRoot);
			if (rootInfo != null) {
				String strUrlFinal = buildUrlRoot(rootInfo, strVideoUrl);
				if (StringUtils.contains(strUrlFinal, "www.chart.state.md.us")) {
					CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
					output = new CameraGenericUrlFfmpeg(provider, strUrlFinal, strUsername, strPassword);					
					((CameraGenericUrlFfmpeg) output).setInterfaceGetRealUrl(new GetRealUrlUsMd());
				}
			}
			
			if (output == null) {
				output = new CameraTrafficCamsUsMd(context, this, strUrlRoot);				
			}

			return output;
		}
	}
		
	public static class GetRealUrlUsMd implements CameraStubRtsp.GetRealUrl {
		
		@Override
		public String getRtspUrl(CameraInterface camera, String strUrlRoot) {
			String strRealUrl = LastBitmapCache.getRealUrl(strUrlRoot);
			if (strRealUrl == null) {
		    	// The page is requested with the camera's credentials and a browser header set;
		    	// the address follows "src:", a tab and a single quote.
		    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrlRoot, camera.getUsername(), camera.getPassword(), WebCamUtils.getFirefoxRequestHeader(), 15000);
		    	String strRtsp = StringUtils.getValueBetween(strHtml, "src:\t'rtsp://", "'");
		    	if (strRtsp != null) {
		    		strRealUrl = "rtsp://" + strRtsp + "?tcp";
		    		// The result is cached by root URL so later connects skip the page fetch; a
		    		// page without a match returns null and is fetched again next time.
		    		LastBitmapCache.putRealUrl(strUrlRoot, strRealUrl);
		    	}
			}
			return strRealUrl;
		}
	}
		
}
