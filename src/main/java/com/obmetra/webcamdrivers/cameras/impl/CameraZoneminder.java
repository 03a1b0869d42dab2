/*
 * A camera driver for a ZoneMinder-style server that works over plain HTTP. getAuthKey logs in
 * through index.php, trying the "/zm" base path first and then the root. It stores the results in
 * the HostInfo returned for the URL root: the base path, the stream path prefix, an auth key
 * parsed from the page and any cookie. getBitmap builds nph-zms URLs from that data. When not
 * visible it fetches one still per call; when visible it keeps an MJPEG connection in _is and _s
 * until lostFocus closes it. The preset, pan, zoom and focus/iris methods send control requests
 * under the saved base path, with the saved cookie headers.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraZoneminder extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "Zoneminder Camera Server";
	public static final String CAMERA_ZONEMINDER_ARCH_LINUX_DISTRO = "Zoneminder Distro Arch Linux";
	
	/**
	 * Returns a single entry that lists an AViaLLe video server under this driver's
	 * CAMERA_MAKE_MODEL string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		
		CameraProviderInterface.CompatibleMakeModel camCompat[] = new CameraProviderInterface.CompatibleMakeModel[]{
				// same as CAMERA_MAKE_MODEL
			new CameraProviderInterface.CompatibleMakeModel("AViaLLe", "AViaLLe Video Server", CAMERA_MAKE_MODEL),
		};
		
		return camCompat;
	}
	
	// capability bit flags
	static final int CAPABILITIES = 287;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// The value typed into the channel field is what getCamInstance supplies as the
			// monitor, mid or id parameter in every URL built below.
			return "Enter camera 'mid' into Ch.# field. Use 'plain' authentication.";
		}
	}
	
	/**
	 * In these templates %1$s is the camera instance. In the plain forms %2$s and %3$s are the
	 * URL-encoded user and password; in the _AUTH forms %2$s is the session key. getBitmap puts
	 * _strBitmapPrefix in front, so a prefix of "/cgi-bin" with monitor 3 gives
	 * "/cgi-bin/nph-zms?mode=single&monitor=3&...". mode=single serves the background still and
	 * mode=jpeg the foreground stream.
	 */
	static final String URL_PATH_IMAGE = "/nph-zms?mode=single&monitor=%1$s&user=%2$s&pass=%3$s";
	static final String URL_PATH_IMAGE_AUTH = "/nph-zms?mode=single&monitor=%1$s&auth=%2$s";
	static final String URL_PATH_MJPEG = "/nph-zms?mode=jpeg&monitor=%1$s&user=%2$s&pass=%3$s";
	static final String URL_PATH_MJPEG_AUTH = "/nph-zms?mode=jpeg&monitor=%1$s&auth=%2$s";

	public CameraZoneminder(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * The login runs only while the shared HostInfo has no session key. Locking on that object
	 * makes a second caller for the same host wait and then see the stored key. If the page has no
	 * "auth=", the key stays null and the next call logs in again.
	 */
	HostInfo getAuthKey() {
		HostInfo output = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		synchronized (output) {
			// has key already been obtained?
			if (output._strSessionKey == null) {
		
				// get page and parse
				try {
					// disable redirection
					WebCamUtils.setAllowRedirect(false);
					
					List<Header> responseHeaders = new ArrayList<Header>();
					
					// try the /zm path first
					output._miscString = "/zm";
					String strUrl = m_strUrlRoot + String.format("/zm/index.php?view=watch&mid=%1$s&username=%2$s&password=%3$s&action=login", getCamInstance(),
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
							getUsername(), getPassword(), null, 15*1000, responseHeaders);
					// A null reply or a page titled 302 means /zm did not answer. The headers from
					// that attempt are cleared so the cookie is taken only from the root attempt.
					if (strHtml==null || strHtml.contains("<title>302")) {
						responseHeaders.clear();
						// then try the root path
						output._miscString = "";
						strUrl = m_strUrlRoot + String.format("/index.php?view=watch&mid=%1$s&username=%2$s&password=%3$s&action=login", getCamInstance(),
								getUsernameUrlEncoded(), getPasswordUrlEncoded());
						strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
								getUsername(), getPassword(), null, 15*1000, responseHeaders);
					}
					
						
					if (strHtml!=null) {
						// streamSrc is the stream URL the watch page uses. An absolute URL is
						// first cut down by getUrlPathAndBeyond; then everything before
						// "/nph-zms?" becomes the prefix. For example,
						// "/cgi-bin/nph-zms?mode=jpeg" gives iStart 8 and the prefix "/cgi-bin".
						String str = StringUtils.getValueBetween(strHtml, "var streamSrc = \"", "\"");
						
						// if begins with 'http' then just extract path
						if (StringUtils.startsWith(str, "http"))
							str = WebCamUtils.getUrlPathAndBeyond(str);
						int iStart = StringUtils.indexOf(str, "/nph-zms?", 0, false);
						// A match at index 0 (an empty prefix) or no match leaves the prefix
						// unset, so getBitmap falls back to its make-model default.
						if (iStart>0) {
							_strBitmapPrefix = str.substring(0, iStart);
							// The prefix is also kept in HostInfo._miscData so that other
							// instances for this host pick it up in getBitmap.
							output._miscData = _strBitmapPrefix;
						}
						
				
						// The key is the text after the first "auth=" up to the next "&";
						// "...&auth=ab12&..." yields "ab12".
						iStart = strHtml.indexOf("auth=");
						if (iStart>0) {
							iStart += "auth=".length();
							int iEnd = strHtml.indexOf("&", iStart);
							output._strSessionKey = strHtml.substring(iStart, iEnd);
						}
						
						// save COOKIE
						String strCookie = WebCamUtils.getCookie(responseHeaders);
						if (strCookie != null) {
							output._headers = new ArrayList<Header>();
							output._headers.add(new Header("Cookie", strCookie));
						}
					}
				}
				finally {
					// re-enable
					WebCamUtils.setAllowRedirect(true);
				}
			}
		}

		return output;
	}
	
	/**
	 * This is the default frame end marker. getEndMarkerFromHeaders combines it with the stream's
	 * response headers, and the result is stored in endMarker.
	 */
	static final byte END_MARKER[] = "Zone".getBytes();
	/**
	 * This prefix is set only once per instance, by the login or by the first getBitmap call, and
	 * is not recomputed afterwards.
	 */
	String _strBitmapPrefix;
	byte endMarker[];
	/**
	 * _is and _s hold the open MJPEG connection across visible getBitmap calls; lostFocus releases
	 * both.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;
		HostInfo hostInfo = getAuthKey();

		// model "Zoneminder Distro Arch Linux" needs "/cgi-zm" prefix in URL, others "/cgi-bin",
		// unless a prefix was parsed from the login page
		if (_strBitmapPrefix==null) {
			String strMakeModel = getProvider().getCameraMakeModel();
			_strBitmapPrefix = (CAMERA_ZONEMINDER_ARCH_LINUX_DISTRO.equals(strMakeModel)) ?
						"/cgi-zm" : "/cgi-bin"; 
			if (hostInfo._miscData != null)
				_strBitmapPrefix = (String)hostInfo._miscData;
		}
		
		if (!bIsVisible) {
			// Closes any stream left open from a foreground phase before fetching the still.
			lostFocus();
			
			String strUrl;
			// Without a session key the credentials go in the query string; with one, only auth=
			// is sent.
			if (hostInfo._strSessionKey == null) {
				strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_IMAGE, getCamInstance(), 
					getUsernameUrlEncoded(), getPasswordUrlEncoded());
			}
			else {
				strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_IMAGE_AUTH, getCamInstance(), 
						hostInfo._strSessionKey);
			}
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl,
						getUsername(), getPassword(), iScaleDown);
			
			// An interrupted load does not clear the cached host data, so a cancelled fetch keeps
			// the login for the next call.
			if (output == null && !Thread.currentThread().isInterrupted())
				synchronized(hostInfo){
					HostInfo.clear(m_strUrlRoot);
				}
		}
		else {
			// The connection opens only when none is held; later visible calls reuse it and read
			// just the next frame.
			if (_is == null) {
				String strUrl;
				if (hostInfo._strSessionKey == null) {
					strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_MJPEG, getCamInstance(), 
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
				}
				else
					strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_MJPEG_AUTH, getCamInstance(), 
							hostInfo._strSessionKey);
	
				try {
					
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), 
							null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				} 
			}
			
			if (_is != null) {
				
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
					Log.d(TAG, "read mjpeg frame failed", e);
				} 
			
				// give up
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			
			if (output == null && !Thread.currentThread().isInterrupted())
				synchronized(hostInfo){
					HostInfo.clear(m_strUrlRoot);
				}
		}
		
		return output;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		// Nulling both fields is what makes getBitmap's _is==null check open a new connection next
		// time.
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * The array order sets the button indexes, from 0 for FOCUS_DECR to 5 for IRIS_INCR.
	 * extraButtonKeyDown maps each label to a control request.
	 */
	static final ExtraButtons.EXTRA_LABEL extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR, 
		ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(extraLabels, buttonIndex);
	}	
		
	@Override
	public boolean gotoHomePosition() {
		HostInfo h = getAuthKey();
		// The request goes to the URL root, then the base path ("/zm" or ""), then
		// "/?view=request" with the login cookie. A null reply or one containing "Error" counts as
		// failure.
		String strUrl = m_strUrlRoot + h._miscString + String.format("/?view=request&request=control&id=%1$s&control=presetHome", getCamInstance());
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), h._headers, 15000, null);
		return !(text==null || text.contains("Error"));
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		HostInfo h = getAuthKey();
		// The preset number is joined into the template before String.format. As an int it adds no
		// format specifiers.
		String strUrl = m_strUrlRoot + h._miscString + String.format("/?view=request&request=control&id=%1$s&control=presetGoto&preset=" + iPreset, getCamInstance());
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), h._headers, 15000, null);
		return !(text==null || text.contains("Error"));
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		HostInfo h = getAuthKey();
		
		String strUrl = null;
		
		// A direction not listed here leaves strUrl null, so no request is sent and the method
		// returns false.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=moveConLeft&xge=75&yge=75&user=%2$s&pass=%3$s";
			break;
		case Right:
			strUrl = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=moveConRight&xge=75&yge=75&user=%2$s&pass=%3$s";
			break;	
		case Up:
			strUrl = m_strUrlRoot + h._miscString +"/?view=request&request=control&id=%1$s&control=moveConUp&xge=75&yge=75&user=%2$s&pass=%3$s";
			break;
		case Down:
			strUrl = m_strUrlRoot + h._miscString +"/?view=request&request=control&id=%1$s&control=moveConDown&xge=75&yge=75&user=%2$s&pass=%3$s";
			break;
		}
		if (strUrl != null) {
		 	// The credentials go into the query string even though the cookie header is sent as
		 	// well.
		 	strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
		 	String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(), getPassword(), h._headers, 15000, null);
		 	if (text==null || text.contains("Error"))
		 		output = false;
		 	else
		 		output = true;
		}
			
		return output;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		HostInfo h = getAuthKey();
		
		// moveStop is sent whatever the direction. Only a null reply counts as failure; unlike
		// key-down, "Error" in the reply is not checked.
		String strUrl = m_strUrlRoot + h._miscString + String.format("/?view=request&request=control&id=%1$s&control=moveStop&xge=75&yge=75&user=%2$s&pass=%3$s",
				getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
	 	String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(), getPassword(), h._headers, 15000, null);
	 	if (text==null)
	 		return false;
	 	else
	 		return true;
	}	
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		
		HostInfo h = getAuthKey();
		
		String strUrl1 = null;
		String strUrl2 = null;
		
		// Each direction sends two requests in order, a relative step (yge=30) and then a
		// continuous move (yge=75). The second result overwrites output, so the return value
		// reflects only the continuous request. An unlisted direction sends nothing and returns
		// false.
		switch (dir) {
		case IN:
			strUrl1 = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=zoomRelTele&yge=30&user=%2$s&pass=%3$s";
			strUrl2 = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=zoomConTele&yge=75&user=%2$s&pass=%3$s";
			break;
		case OUT:
			strUrl1 = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=zoomRelWide&yge=30&user=%2$s&pass=%3$s";
			strUrl2 = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=zoomConWide&yge=75&user=%2$s&pass=%3$s";
			break;	
		}
		if (strUrl1 != null) {
		 	strUrl1 = String.format(strUrl1, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
		 	String text = WebCamUtils.loadWebCamTextManual(strUrl1,getUsername(), getPassword(), h._headers, 15000, null);
		 	if (text==null)
		 		output = false;
		 	else
		 		output = true;
		}
		if (strUrl2 != null) {
		 	strUrl2 = String.format(strUrl2, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
		 	String text = WebCamUtils.loadWebCamTextManual(strUrl2,getUsername(), getPassword(), h._headers, 15000, null);
		 	if (text==null)
		 		output = false;
		 	else
		 		output = true;
		}
			
		return output;
	}
    
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    	boolean output = false;
    	HostInfo h = getAuthKey();
    	
    	String strUrl = null;
    	
    	// All six actions use yge=20. A label not listed here sends nothing and returns false.
    	switch (extra) {
    	case FOCUS_DECR:
    		strUrl = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=focusRelNear&yge=20&user=%2$s&pass=%3$s";
    		break;
    	case FOCUS_INCR:
    		strUrl = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=focusRelFar&yge=20&user=%2$s&pass=%3$s";
    		break;
    	case AUTO_FOCUS:
    		strUrl = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=focusAuto&yge=20&user=%2$s&pass=%3$s";
    		break;
    	case IRIS_DECR:
    		strUrl = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=irisRelClose&yge=20&user=%2$s&pass=%3$s";
    		break;
    	case IRIS_INCR:
    		strUrl = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=irisRelOpen&yge=20&user=%2$s&pass=%3$s";
    		break;
    	case AUTO_IRIS:
    		strUrl = m_strUrlRoot + h._miscString + "/?view=request&request=control&id=%1$s&control=irisAuto&yge=20&user=%2$s&pass=%3$s";
    		break;
    	}
    	if (strUrl != null) {
	     	strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
	     	String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(), getPassword(), h._headers, 15000, null);
	     	if (text==null || text.contains("Error"))
	     		output = false;
	     	else
	     		output = true;
    	}
        		
		return output;
    }

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// getBitmap handles the two cases differently: stills with mode=single when not visible,
		// and a held MJPEG stream when visible.
		return true;
	}
}
