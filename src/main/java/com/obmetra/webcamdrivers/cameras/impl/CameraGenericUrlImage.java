/*
 * Fetches frames from a user-entered URL, treating it either as a still image downloaded afresh on
 * each call or as an MJPEG stream held open across calls. getBitmap resolves a 302 redirect once
 * and applies an optional refresh-rate throttle through LastBitmapCache. It then branches on
 * _iAccessMethod: 0 probes a persistent socket stream, and 1 to 3 do one-shot downloads with more
 * request headers at each step. What a probe finds (content length, status 403, a lone frame,
 * status 505) changes _iAccessMethod and _iHttp10NotSupported, and several branches retry by
 * recursion. lostFocus releases the shared stream and socket, and findSpecificDriverIfPossible
 * lets the provider send recognizable URLs to more specific drivers first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.jsputils.ParamUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CameraGenericUrlImage extends CameraInterface.Stub {
	public static final String	CAMERA_MAKE_MODEL	= " Generic URL (e.g. http://x.com/image.jpg)";
	static final int CAPABILITIES = 1;
	/**
	 * 0 means read from a persistent stream connection; 1 means a plain one-shot download; 2 adds
	 * an empty Referer header; 3 also adds a browser User-Agent.
	 */
	int		_iAccessMethod		= 0;
	/**
	 * Minimum seconds between fresh fetches; -1 or any value of 0 or less disables throttling.
	 */
	int		_iRefreshRate		= -1;
	boolean	_bIsTl=false;
	/**
	 * -1 means not yet known, 1 means the server answered 505 so requests switch to HTTP/1.1, and
	 * 0 means HTTP/1.0 works.
	 */
	int _iHttp10NotSupported=-1;
	/**
	 * Redirect-resolved URL, computed lazily in getBitmap; while it stays null each call tries the
	 * resolution again.
	 */
	String _strRealUrlRoot=null;
	
	public CameraGenericUrlImage(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		// Still-image extensions skip the stream probe; ".jpg" is not listed, so JPEG URLs start
		// on the stream path.
		if (m_strUrlRoot.contains(".gif") ||
				m_strUrlRoot.contains(".png") ||
				m_strUrlRoot.contains(".tif")
				)
			_iAccessMethod=1;
		
		// For example "?refreshrate=30" gives min(30, 10) = 10 seconds, and a non-numeric value
		// becomes -1, which turns throttling off; throttled URLs start with initial scale-down
		// (1,1) instead of (2,4).
		String strRefreshRate = ParamUtils.getParameterValue(m_strUrlRoot, "refreshrate");
		if (strRefreshRate!=null) {
			_iRefreshRate=StringUtils.toint(strRefreshRate, -1);
			_iRefreshRate = Math.min(_iRefreshRate, 10);
			getScaleState().setInitialScaleDown(1,1);
		}
		else
			getScaleState().setInitialScaleDown(2,4);

		
		
		String strUrl = getUrlRoot();
		// A URL containing this encoded marker sets _bIsTl and forces a 2-second refresh,
		// overriding any refreshrate parameter.
		if (StringUtils.contains(strUrl, EncodingUtils.decodeVar("_.-*fOVT/mBS47MV0MSDskNUkLDyw6NUEJSCw5OQ==")))
		{
			_bIsTl=true;
			_iRefreshRate = 2;
		}
	}

	/**
	 * Returns null when the redirect can't be resolved, when the thread is interrupted during the
	 * throttle wait, or when every access method fails.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		Bitmap bitmap = null;
		Bitmap output=null;
		if (_strRealUrlRoot==null) {
			String strUrl = getUrlRoot();
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(strUrl);
		}
		
		if (_strRealUrlRoot==null) {
			// nothing to do here
		} else {
		String strUrl=_strRealUrlRoot;
		// If the cached frame for this URL is younger than the refresh rate, sleep for the rest of
		// the interval and check again; with rate 5 and last update 2 s ago it sleeps 3000 ms.
		// After a full sleep the age has usually reached the rate, so a fresh fetch follows; the
		// cached frame comes back mostly when a cancelled thread skips the sleep.
		if (_iRefreshRate>0) {
			long lLastUpdate = LastBitmapCache.getLastBitmapTime(strUrl);
			long lDuration = System.currentTimeMillis()-lLastUpdate;
			if (lDuration < _iRefreshRate*1000 && LastBitmapCache.getLastBitmap(strUrl)!=null) {
				long lRemaining = (_iRefreshRate*1000)-lDuration;
				if (lRemaining>10000)
					lRemaining=10000;
				if (!WebCamUtils.isThreadCancelled())
					ThreadUtils.sleep(lRemaining);
				if (Thread.currentThread().isInterrupted())
					return null;
				lDuration = System.currentTimeMillis()-lLastUpdate;
				if (lDuration < _iRefreshRate*1000) {
					bitmap = LastBitmapCache.getLastBitmap(strUrl);
					if (bitmap!=null)
						return bitmap;
				}
			}
		}
		
		if (_bIsTl) {
			// The id must parse as a positive integer, or the URL is used unchanged. strUrl is a
			// local copy, so the splice is redone on each call with a freshly fetched token.
			String strCamId = StringUtils.getValueBetween(strUrl, "&webid=", "&pubtoken=");
			int camId=StringUtils.toint(strCamId, -1);
			if (camId>0) {
				String strPubToken = TrafficLandUtils.getPubToken(camId);
				if (strPubToken!=null) {
					int iStart = StringUtils.indexOf(strUrl, "?system=", 0, true);
					if (iStart>0) {
					int iEnd = StringUtils.indexOf(strUrl, "&webid=", iStart, false);
					if (iEnd>0) {
						// The segment from "?system=" up to "&webid=" becomes "pub", and
						// everything after "&pubtoken=" is replaced by the new token.
						strUrl=strUrl.substring(0,iStart)+"pub"+strUrl.substring(iEnd);
						iEnd = StringUtils.indexOf(strUrl, "&pubtoken=", 0, true);
						strUrl=strUrl.substring(0,iEnd)+strPubToken;
					}
					}
				}
			}
		}

		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		if (_iAccessMethod>0) {
			// Closes any stream left over from the stream path before the one-shot download.
			lostFocus();
			ArrayList<Header> headers=null;
			if (_iAccessMethod>=2) {
				headers = new ArrayList<Header>();
				headers.add(new Header("Referer",""));

				if (_iAccessMethod>=3) {
					headers.add(new Header("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
				}
			}
			// The HTTP version is thread-local and is restored to 1.0 in finally, so other
			// requests on this thread are not affected.
			try {
				if (_iHttp10NotSupported==1)
					WebCamUtils.setThreadLocalHttpVersion("1.1");
			output = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),iScaleDown, END_MARKER_NONE, headers);
			} finally {
				if (_iHttp10NotSupported==1)
					WebCamUtils.setThreadLocalHttpVersion("1.0");
			}
			
			// Only the first failure checks for status 505; once the flag is 0 or 1 this test
			// never runs again, so the recursion happens at most once.
			if (output==null && _iHttp10NotSupported<0) {
				_iHttp10NotSupported = WebCamUtils.getLastUrlResponse().getStatusCode()==505?1:0;
				if (_iHttp10NotSupported==1) {
					return getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
				}
			}
			
			// if null and thread not cancelled then go to different access method and try again
			if (output==null && !WebCamUtils.isThreadCancelled() && (_iAccessMethod==1 || _iAccessMethod==2)) {
				// Method 3 is the last step: a failure at 3 doesn't match this condition, which
				// ends the recursion.
				_iAccessMethod=3;
				bitmap = getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
				if (bitmap!=null) {
					output=bitmap;
				}
			}
		} else {
			
			// Only a new connection probes headers and the trailing data; a stream reused from an
			// earlier call just reads its next frame.
			boolean bNewConn = (_is==null)?true:false;
			int iJpegSize=-1;
			if (_is==null) {
				try {
					if (_iHttp10NotSupported==1)
						WebCamUtils.setThreadLocalHttpVersion("1.1");
					
					// The first connection also records whether the server rejects HTTP/1.0, and
					// on 505 it closes the socket and retries.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,WebCamUtils.READ_TIMEOUT,null, true);
					_is = _s.getInputStream();
					if (_iHttp10NotSupported<0) {
						_iHttp10NotSupported = WebCamUtils.getLastUrlResponse().getStatusCode()==505?1:0;
						if (_iHttp10NotSupported==1) {
							lostFocus();
							return getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
						}
					}
					
					List<Header> headers = _s.getResponseHeadersMap();
					// Stored in a field so later frames on the same stream use the same end
					// marker.
					endMarker=CameraUtils.getEndMarkerFromHeaders(headers,END_MARKER_BINARY);
					iJpegSize=_s.getContentLength();
					
					// A positive Content-Length marks a single image, so later calls download it
					// one-shot, but this response is still read below.
					if (iJpegSize>0)
						_iAccessMethod=1;
					
					// A 403 switches later attempts to method 2, which sends the Referer header.
					if (_s.getStatusCode()==403)
						_iAccessMethod=2;
					
				} catch (Exception exc) {
					Log.d(TAG,"create mjpeg connection failed",exc);
					// Any connection failure falls back to one-shot downloads.
					_iAccessMethod=1;
				} finally {
					if (_iHttp10NotSupported==1)
						WebCamUtils.setThreadLocalHttpVersion("1.0");
				}
			}
			if (_is!=null) {
				try {
					// iJpegSize stays -1 for a reused stream, so only the first frame of a
					// connection passes a known length.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker,null,iJpegSize);
					if (output!=null && bNewConn) {
						// if no more data follows the first image, treat it as a single image url
						try {
							_is.mark(1);
							int x=_is.read();
							if (x<0 || _is.available()<=0)
								_iAccessMethod=1;
							_is.reset();
						} catch (Exception exc) {
							_iAccessMethod=1;
						}
					}
				} catch (Exception exc) {
					Log.d(TAG,"read mjpeg bitmap failed",exc);
				}
			}
			
			// The stream stays open for the next call only when a frame was read and the refresh
			// rate is 2 seconds or less.
			if (output==null || _iRefreshRate>2) {
				lostFocus();
			}
			// A failed first connection moves to at least method 1, so the recursive call takes
			// the one-shot branch instead of reconnecting.
			if (output==null && bNewConn) {
				if (_iAccessMethod==0)
					_iAccessMethod=1;
				if (!Thread.currentThread().isInterrupted())
					return getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
			}
		}
		
		bitmap = output;
		}
		
		return bitmap;
	}

	/**
	 * endMarker, _is and _s are shared across calls on the stream path; only that path sets _is
	 * and _s, and lostFocus closes both.
	 */
	byte[] endMarker;
	InputStream _is = null;
	WebCamUtils.CreateSocketResponse _s = null;
	/**
	 * Sets both to null after closing, so the next stream-path call opens a new connection.
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is=null;
		WebCamUtils.close(_s);
		_s=null;
	}
	


	/**
	 * Returns a more specific driver for rtsps URLs, for streaming schemes or file extensions (via
	 * the ffmpeg driver), and for known HTTP paths. It returns null when nothing matches or when
	 * an exception occurs before a driver is assigned, for example on a malformed URL.
	 */
	static CameraInterface findSpecificDriverIfPossible(String strCameraMakeModel, String strUrlRoot,String strUsername, String strPassword, String strCamInstance) {
		CameraInterface output=null;
		try {
			if (strUrlRoot.startsWith("rtsps://")) {
				CameraProviderInterface cameraProvider = CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
				output = new CameraStubRtspManualOverTcp(cameraProvider,strUrlRoot,strUsername,strPassword);
			} else if (strUrlRoot.startsWith("mmsh://") ||
					strUrlRoot.endsWith(".asf")  ||
					strUrlRoot.startsWith("rtsp://") ||
					strUrlRoot.startsWith("rtmp://") ||
					strUrlRoot.endsWith(".m3u8") ||
					strUrlRoot.endsWith(".flv") ||
					strUrlRoot.endsWith(".ogg") ||
			        strUrlRoot.endsWith(".wmv")
					) {
				CameraProviderInterface cameraProvider = CameraFactory.getSingleton().getProvider(CameraGenericUrlRtsp.CAMERA_GENERIC_RTSP);
				output = new CameraGenericUrlFfmpeg(cameraProvider,strUrlRoot,strUsername,strPassword);
			}
				
			if (output==null) {
			if (StringUtils.startsWith(strUrlRoot, "http")) {
				URL url = new URL(strUrlRoot);
				String strPath = url.getPath();
				if (strPath!=null) {
					String strQuery = url.getQuery();
					String strBaseUrl = strUrlRoot.substring(0,strUrlRoot.indexOf(strPath));
					
					// Taken only when there is no query, or when the query has "resolution=" and
					// doesn't contain "704x576".
					if ((strPath.startsWith("/axis-cgi/") || strPath.startsWith("/mjpg/video.mjpg")) && (strQuery==null || (strQuery.contains("resolution=") && !strQuery.contains("704x576")))) {
							CameraProviderInterface cameraProvider = CameraFactory.getSingleton().getProvider("Axis Web Cam");
							output = new CameraAxis(cameraProvider,strBaseUrl,strUsername,strPassword);
					} else if (strPath.startsWith("/nphMotionJpeg") || strPath.startsWith("/SnapshotJPEG")) { 
						CameraProviderInterface cameraProvider = CameraFactory.getSingleton().getProvider("Panasonic BL Series");
						output = new CameraPanasonicBlKxSeries(cameraProvider,strBaseUrl,strUsername,strPassword);

					} else if (strPath.toLowerCase().startsWith("/-wvhttp-01-/getoneshot")) {
						CameraProviderInterface cameraProvider = CameraFactory.getSingleton().getProvider("Canon Public WebCam");
						output = new CameraCanonSharedCam(cameraProvider,strBaseUrl,strUsername,strPassword);
					} else if (strPath.toLowerCase().startsWith("/-wvhttp-01-/getstillimage")) {
						CameraProviderInterface cameraProvider = CameraFactory.getSingleton().getProvider("Canon Public WebCam");
						output = new CameraCanonSharedCam(cameraProvider,strBaseUrl,strUsername,strPassword).useGetStillImage();
					} else if (strPath.startsWith("/oneshotimage.jpg") || (strPath.startsWith("/image") && strQuery!=null && strQuery.contains("speed="))) {
						CameraProviderInterface cameraProvider = CameraFactory.getSingleton().getProvider("Sony Web Cam");
						output = new CameraSony(cameraProvider,strBaseUrl,strUsername,strPassword);
					} else if (strPath.toLowerCase().startsWith("/vid.cgi")) {
						CameraProviderInterface cameraProvider = CameraFactory.getSingleton().getProvider("NuSpectra Type 3");
						output = new CameraNuSpectraType3(cameraProvider,strBaseUrl,strUsername,strPassword);
						// This is the only branch here that passes the camera instance on to the
						// driver.
						output.setCamInstance(strCamInstance);
					}
				}
			}
				
			}
		} catch (Exception exc) {
			Log.e(TAG,"exception trying to determine better driver for generic url",exc);
		}
		return output;
	}
	

	
	/**
	 * Provider for the generic URL entry; createCamera tries a specific driver first and falls
	 * back to this class.
	 */
	public static class CameraProvider extends CameraProviderInterface.Stub {
		@Override
		public String getCategory() {
			return " Generic URL";
		}

		@Override
		public String getCameraMakeModel() { return CAMERA_MAKE_MODEL; }
		
		@Override
		public boolean supportsCamera(String strCameraMakeModel) {
			// Matches when the argument equals CAMERA_MAKE_MODEL or any trailing part of it, e.g.
			// the same text without its leading space.
			boolean output = CAMERA_MAKE_MODEL.endsWith(strCameraMakeModel);
			return output;
		}

		@Override
		public CameraInterface createCamera(Context context,String strCameraMakeModel, String strUrlRoot,String strUsername, String strPassword,String strCamInstance) {
		    // The assert runs only when the JVM has assertions enabled.
		    assert(supportsCamera(strCameraMakeModel));
			CameraInterface cameraDriver=CameraGenericUrlImage.findSpecificDriverIfPossible(strCameraMakeModel,strUrlRoot,strUsername,strPassword,strCamInstance);
			if (cameraDriver==null)
				cameraDriver = new CameraGenericUrlImage(this, strUrlRoot, strUsername, strPassword);
			return cameraDriver;
		}
		
		@Override
		public String getComment() {
			return "Enter the full URL to an image or mjpeg stream (eg. http://x.com:9000/image.jpg). Add 'refreshrate' parameter to slow update (eg. '.../image.jpg?refreshrate=2' for 2 second updates).";
		}

		@Override
		public boolean hasCapability(int checkCapability) {
			return CameraCapability.hasCapability(CAPABILITIES, checkCapability );
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.GENERIC_URL;}

		@Override
		public String getDriverProblemString() {
			return null;
		}

		@Override
		public int getPortOverrideCount() {
			return 0;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return null;
		}
	}
}
