/*
 * Drives a Blink camera account through its REST service: it logs in with email and password to
 * get an auth token and a regional host, resolves a network id and camera id from user-entered
 * indexes, then downloads the camera's thumbnail as a bitmap. The token, regional host and token
 * time live in a HostInfo shared per account root, guarded by synchronizing on it. A per-username
 * lock string keeps login, commands and image loads sequential across all instances for the same
 * user. After the first image, each load asks the service for a fresh snapshot, polls until that
 * command completes, rereads the homescreen for the new thumbnail path, then downloads it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraBlink extends CameraInterface.Stub 
{
	public static final String CAMERA_BLINK_CAMERA = "Blink Camera";
	static final String TAG = CameraBlink.class.getSimpleName();
	/**
	 * Holds one canonical String per username, so every CameraBlink of the same user synchronizes
	 * on the same object.
	 */
	static HashMap<String,String> g_mapPerUserLock = new HashMap<String,String>();
	
	/**
	 * Both indexes are 0-based; the ids stay null until doLogin or getHomescreen resolve them, and
	 * once set they are reused without another lookup.
	 */
	int _iNetworkIndex;
	int _iCameraIndex;
	String _strNetworkId;
	String _strCameraId;

    String _strPhotoUrl;
    /**
     * Set false when getHomescreen reads a fresh thumbnail path and true after each image load, so
     * the next load first requests a new snapshot.
     */
    boolean _bNeedUpdateImage;
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	};
	
	/**
	 * Last good bitmap and when it was stored; getBitmap returns it to hidden views for up to 15
	 * minutes.
	 */
	Bitmap _bitmapCache;
	long _lLastCacheUpdate;
	
	public CameraBlink(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		// The given URL root is ignored: login always goes to this fixed host, and later requests
		// use the regional host returned by login.
		super(provider, "https://rest.prod.immedia-semi.com", strUsername, strPassword);
	}
	
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		
		Ptr<Integer> pSecond = new Ptr<Integer>();
		// When no second number is given (pSecond stays negative) the number picks a camera on the
		// first network; "3,2" gives network index 2 and camera index 1.
		int iFirst = CameraUtils.getChannelAndStream(m_strCamInstance, pSecond, 1, -1);
		iFirst--;		// make it 0-based
		if (pSecond.get() < 0) 
		{
			_iNetworkIndex = 0;
			_iCameraIndex = iFirst;
		}
		else
		{
			_iNetworkIndex = iFirst;
			_iCameraIndex = pSecond.get()-1;
		}
	}
	public String getUrlRoot()
	{
		// Built lazily once from the fixed root, username and instance, so each camera of an
		// account gets a distinct key.
		if (m_strCamHash == null)
			m_strCamHash = m_strUrlRoot + "/" + getUsername() + "/" + getCamInstance();

		return m_strCamHash;
	}

	HostInfo getHostInfo()
	{
		// Keyed by root plus username, so every camera of one account shares one token and
		// regional host.
		String strAccountRoot = m_strUrlRoot + "/" + getUsername();
		HostInfo hostInfo = HostInfo.getHostInfo(strAccountRoot, getClass());
		return hostInfo;
	}
	
	static String jsonEscape(String str)
	{
		if (str == null)
			return null;
		// Backslashes are doubled before quotes are escaped so the backslashes added for quotes
		// are not doubled again; a"b\ becomes a\"b\\.
		return str.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	boolean getHomescreen(HostInfo hostInfo)
	{
        boolean output = false;
		if (_strNetworkId != null)
    	{
			List<Header> requestHeaders = new ArrayList<Header>();
			requestHeaders.add(new Header("TOKEN_AUTH", hostInfo._strSessionKey));
			
			String strJson = WebCamUtils.loadWebCamTextManual(hostInfo._miscString + String.format("/network/%1$s/homescreen", _strNetworkId), null, null, requestHeaders, 15000);
    	    
			if (StringUtils.contains(strJson, "\"devices\":["))
    	    {
				// The device list is taken up to the first closing bracket, and each {...} object
				// is read in turn, with pIndex advancing past it.
				String strDevices = StringUtils.getValueBetween(strJson, "\"devices\":[", "]");
				Ptr<Integer> pIndex = new Ptr<Integer>(0);
				
				// only devices of type camera are counted
				for (int i = 0; i <= _iCameraIndex; )
    	        {
					String strCamera = StringUtils.getValueBetween(strDevices, "{", "}", pIndex);
			        if (strCamera == null)
			        	break;
			        if (StringUtils.contains(strCamera, "\"device_type\":\"camera\""))
		            {
		                if (i == _iCameraIndex)
		                {
		                	// The id is the raw text between the key and the next comma.
		                	_strCameraId = StringUtils.getValueBetween(strCamera, "\"device_id\":", ",");

		                	String strThumb = StringUtils.getValueBetween(strCamera, "\"thumbnail\":\"", "\"");
		                	// The thumbnail path is relative, so the regional host is prefixed and
		                	// ".jpg" appended.
		                	_strPhotoUrl = hostInfo._miscString + strThumb + ".jpg";

		                	_bNeedUpdateImage = false;

		                	output = true;
		                    break;
		                }
		                i++;
		            }
    	        }
    	    }
        }
		
        return output;
	}
	
	boolean doLogin()
	{
		HostInfo hostInfo = getHostInfo();
		synchronized (hostInfo) 
		{
		    // A token is treated as expired 24 hours after it was stored, which forces a fresh
		    // login below.
		    boolean bTokenValid = (System.currentTimeMillis() - hostInfo._miscTime < 24L * 60 * 60 * 1000);
		    if (!bTokenValid) 
		    {
		    	hostInfo._strSessionKey = null;
		    }
		    
			if (hostInfo._strSessionKey == null)
			{
				String strToken;
			    {
			    	List<Header> requestHeaders = new ArrayList<Header>();
					requestHeaders.add(new Header("Content-Type", "application/json"));

					String strUrl = m_strUrlRoot + "/login";
					String strPost = String.format(
						"{ \"password\" : \"%1$s\", \"client_specifier\" : \"iPhone 9.2 | 2.2 | 222\", \"email\" : \"%2$s\" }",
						jsonEscape(getPassword()), jsonEscape(getUsername())
						);
					String strJson = WebCamUtils.postWebCamTextManual(strUrl, null, null, requestHeaders, 15000, strPost);

					strToken = StringUtils.getValueBetween(strJson, "\"authtoken\":\"", "\"");
			    	if (strToken == null)
					{
			    		// An "Invalid credentials" reply is recorded as HTTP 401 in the last URL
			    		// response before failing.
			    		if (StringUtils.contains(strJson, "Invalid credentials"))
			    			WebCamUtils.getLastUrlResponse().set(null, 401, null);
			    		return false;
					}
			    	String strPrefix = StringUtils.getValueBetween(strJson, "\"region\":{\"", "\"");
			    	if (strPrefix == null)
			    		return false;
			    	hostInfo._miscString = String.format("https://rest.%1$s.immedia-semi.com", strPrefix);
			    }
	
			    // Token and time are stored only after the region is parsed, so a partial login
			    // leaves the key null and the next call retries.
			    hostInfo._strSessionKey = strToken;
			    hostInfo._miscTime = System.currentTimeMillis();
			}
	
			if (_strNetworkId == null)
	    	{
				List<Header> requestHeaders = new ArrayList<Header>();
				requestHeaders.add(new Header("TOKEN_AUTH", hostInfo._strSessionKey));
				
				String strUrl = hostInfo._miscString + "/networks";
				String strJson = WebCamUtils.loadWebCamTextManual(strUrl, null, null, requestHeaders, 15000);
	
				if (!StringUtils.contains(strJson, "\"summary\""))
					return false;
	
				// Entries inside the summary are read as a quoted id followed by its onboarded
				// flag; pIndex moves past both, so only networks with onboarded true are counted
				// toward _iNetworkIndex.
				String strSummary = StringUtils.getValueBetween(strJson, "\"summary\"", "\"networks\"");
				Ptr<Integer> pIndex = new Ptr<Integer>(0);
				// only onboarded networks are counted
				for (int i = 0; i <= _iNetworkIndex; )
	    	    {
					String strId = StringUtils.getValueBetween(strSummary, "\"", "\"", pIndex);
			        if (strId == null)
			        	break;
	    	        if (StringUtils.equals(StringUtils.getValueBetween(strSummary, "\"onboarded\":", "}", pIndex), "true"))
	    	        {
	    	            if (i == _iNetworkIndex)
	                    {
	    	                _strNetworkId = strId;
	                        break;
	                    }
	    	            i++;
	                }
	    	    }
	    	    
				if (_strNetworkId == null)
	    	        return false;
	            	
	    	}

	    	// The camera is looked up only once; later calls skip the homescreen request here.
	    	if (_strCameraId == null && !getHomescreen(hostInfo))
	            return false;
		}
	    
	    return (_strCameraId != null);
	}

	/**
	 * Polls the command every 500 ms until the service marks it complete, the timeout passes or
	 * the thread is cancelled; only a complete reply with "Command succeeded" counts as success.
	 */
	boolean waitForCommandToFinish(List<Header> requestHeaders, String strCmdId, long lTimeoutMillis)
	{
	    long lStartMillis = System.currentTimeMillis();
	    boolean output =  false;
	    while (true)
	    {
	    	if (WebCamUtils.isThreadCancelled())
	    		break;
	        if (System.currentTimeMillis() - lStartMillis >= lTimeoutMillis)
	            break;

	        ThreadUtils.sleep(500);
			if (WebCamUtils.isThreadCancelled())
				break;
	    	
	    	HostInfo hostInfo = getHostInfo();
			String strJson = WebCamUtils.loadWebCamTextManual(hostInfo._miscString + String.format("/network/%1$s/command/%2$s", _strNetworkId, strCmdId), null, null, requestHeaders, 15000);
	        if (StringUtils.contains(strJson, "\"complete\":true"))
	        {
	        	output = StringUtils.contains(strJson, "\"Command succeeded\"");
	            break;
	        }
	    }
	    
	    return output;
	}

	String getPerUserLock()
	{
		// The class lock makes get-or-insert atomic, so two threads cannot store different String
		// objects for one username.
		synchronized (CameraBlink.class) 
		{
			String strUsername = getUsername();
			String output = g_mapPerUserLock.get(strUsername);
			if (output == null)
			{
				g_mapPerUserLock.put(strUsername, strUsername);
				output = strUsername;
			}
			return output;
		}
	}
	
	/**
	 * Posts an empty body to the command URL, reads the returned command id and waits up to 10
	 * seconds for it, all under the per-user lock so one user's commands never overlap.
	 */
	boolean serializeCommand(HostInfo hostInfo, String strUrl)
	{
		String strLock = getPerUserLock();
		synchronized (strLock) 
		{
		    // No login is attempted here; a session key must already exist from doLogin.
		    if (hostInfo._strSessionKey == null)
		    	return false;
		    
	    	List<Header> requestHeaders = new ArrayList<Header>();
			requestHeaders.add(new Header("TOKEN_AUTH", hostInfo._strSessionKey));
	    	
	    	String strJson = WebCamUtils.postWebCamTextManual(strUrl, null, null, requestHeaders, 15000, "");
	    	
		    String strId = StringUtils.getValueBetween(strJson, "\"id\":", ",");
		    if (strId == null)
		    	return false;
		    
		    if (WebCamUtils.isThreadCancelled())
		    	return false;
		    
		    if (!waitForCommandToFinish(requestHeaders, strId, 10000))
		    	return false;
		    
			if (WebCamUtils.isThreadCancelled())
			    return false;
		    
		    return true;
		}
	}
	
	Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;

		String strUsername = getUsername();
		if (strUsername == null)
			return output;

		String strLock = getPerUserLock();

		// Login, snapshot command and download share the per-user lock so cameras of the same
		// account don't interleave requests.
		synchronized (strLock) 
		{
			if (!doLogin())
				return null;

			HostInfo hostInfo = getHostInfo();

	    	// Rereading the homescreen after the snapshot command picks up the new thumbnail path
	    	// and clears the flag.
	    	if (_bNeedUpdateImage)
	        {
	            String strUrl = hostInfo._miscString + String.format("/network/%1$s/camera/%2$s/thumbnail", _strNetworkId, _strCameraId);
	            if (!serializeCommand(hostInfo, strUrl))
	                return null;

				if (WebCamUtils.isThreadCancelled())
				    return null;
	            
	            if (!getHomescreen(hostInfo))
	            	return null;
	        }
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

        	List<Header> requestHeaders = new ArrayList<Header>();
			requestHeaders.add(new Header("TOKEN_AUTH", hostInfo._strSessionKey));
	
			output = WebCamUtils.loadWebCamBitmapManual(_strPhotoUrl, null, null, iScaleDown, null, requestHeaders);

    	    // Set even when the download fails, so the next call requests a fresh snapshot again.
    	    _bNeedUpdateImage = true;

        	if (output != null)
        	{
        		_bitmapCache = output;
        		_lLastCacheUpdate = System.currentTimeMillis();
        	}
		}
		
		// The pause happens after the lock is released and only on success: 500 ms when hidden,
		// 1000 ms when visible, so a failed load returns without waiting.
		if (output != null && !bIsVisible)
			ThreadUtils.sleep(500);
		else if (output != null && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(1000);

		return output;
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap output;
        // Visible views always fetch; hidden views reuse a cache younger than 15 minutes (900000
        // ms).
        if (bIsVisible || _bitmapCache == null || System.currentTimeMillis() - _lLastCacheUpdate >= 1000 * 60 * 15)
        	output = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
        else
        	output = _bitmapCache;
		return output;
	}

	@Override
	public void logout() 
	{
		// Clearing the cache makes the next getBitmap fetch from the service.
		_bitmapCache = null;
		_lLastCacheUpdate = 0;
		super.logout();
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) 
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;
		// Only the motion options label opens a submenu; any other label returns null.
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsMotion;
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) 
	{
		boolean output = false;
		
		String strUrl = null;
		switch (extra)
		{
		case MOTION_ON:
		case MOTION_OFF:
			// MOTION_ON arms and MOTION_OFF disarms the network; any other label leaves strUrl
			// null and returns false.
			boolean bOn = (extra == ExtraButtons.EXTRA_LABEL.MOTION_ON);
			HostInfo hostInfo = getHostInfo();
			strUrl = hostInfo._miscString +  String.format("/network/%1$s/%2$s", _strNetworkId, bOn ? "arm" : "disarm");
			break;
		default:
			break;
		}
		if (strUrl != null)
		{
			HostInfo hostInfo = getHostInfo();
			output = serializeCommand(hostInfo, strUrl);
		}
		
		return output;
	}

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment()
		{
			// Text shown to the user describing how to fill in the host and channel fields.
			return "Enter blinkforhome.com into IP field. Matrix view Will update every 15 minutes. Enter 2 in Ch.# field for camera 2. Enter 3,2 for network 3, camera 2.";
		}
	}

}
