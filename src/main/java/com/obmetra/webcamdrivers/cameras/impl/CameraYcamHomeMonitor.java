/*
 * Drives a camera reached only through a hosted monitoring service. The constructor replaces the
 * entered address with the service host, and requests are authenticated with a session cookie got
 * by posting the account credentials to its login page. The cookie and the camera MAC address
 * scraped from the main page live on a HostInfo looked up by host, username and class; they are
 * filled lazily under that object's lock and closed by logout. The MAC keys both the snapshot URL
 * used for hidden refreshes and the live-view lookup that returns the RTSP URL for visible ones.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraYcamHomeMonitor extends CameraStubRtsp
{
	static final String TAG = CameraYcamHomeMonitor.class.getSimpleName();
	
    public static final String CAMERA_YCAM_HOME_MONITOR = "Y-Cam HomeMonitor";
    
    static final String URL_PATH_IMAGE = "_.-*bpIKiaTREjKhFOBRU9GAcAEgMhJB1PEhg5dAQAAU0="; // + MAC address
    
    static final int CAPABILITIES = 4113;

	public CameraYcamHomeMonitor(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		// The passed root is ignored, and the fixed service host is used instead.
		super(provider, "https://monitor.y-cam.com", strUsername, strPassword);
	}
	
	@Override
	public String getUrlRoot() {
		// Built once and cached in m_strCamHash from host, channel and username, e.g. host/2/
		// followed by the username, so two channels on one account give different roots.
		if (m_strCamHash == null) {
			m_strCamHash = m_strUrlRoot + "/" + getCamInstance() + "/" + getUsername();
		}
		return m_strCamHash;
	}

	// ----------------------------------------------------
	// | HostInfo routines                                |
	// ----------------------------------------------------

	HostInfo getHostInfo() {
		// Unlike getUrlRoot, the lookup key omits the channel, so channels on one account pass the
		// same key.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot + "/" + getUsername(),
				getClass());
		return hostInfo;
	}
	
	// ----------------------------------------------------
	// | HTTPS request headers                            |
	// ----------------------------------------------------

	List<Header> getRequestHeaders()  {
		HostInfo hostInfo = getHostInfo();
		// The unlocked test skips the lock once a cookie exists, and the second test inside the
		// lock stops two threads from both logging in.
		if (hostInfo._headers == null) {
			synchronized (hostInfo) {
				if (hostInfo._headers == null) {
			        String strUrl = "https://monitor.y-cam.com/login.php";
			        // Credentials are URL-encoded into the form body along with a fixed time-zone
			        // name.
			        String strData = String.format("uname=%1$s&password=%2$s&tzname=%3$s",
			        		getUsernameUrlEncoded(), getPasswordUrlEncoded(),
			        		"America/Los_Angeles");
			        String strCookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(),
			        		strData);
					// An empty cookie leaves _headers null, so login is retried on the next call
					// and the MAC lookup is skipped until then.
					if (! StringUtils.isEmpty(strCookie)) {
				        ArrayList<Header> headers = new ArrayList<Header>();
				        headers.add(new Header("Cookie", strCookie));
						hostInfo._headers = headers; 
					}
				}
			}
		}
		return hostInfo._headers;
	}

	// ----------------------------------------------------
	// | MAC address used as key in other calls           |
	// ----------------------------------------------------

	String getMacAddress()  {
		HostInfo hostInfo = getHostInfo();
		// Log in first so the session cookie is available
		getRequestHeaders();
		// The lookup needs the cookie; without it, or once a MAC is cached, the stored key
		// (possibly null) is returned directly.
		if (hostInfo._headers != null && hostInfo._strSessionKey == null) {
			synchronized (hostInfo) {
				if (hostInfo._headers != null && hostInfo._strSessionKey == null) {
					String strUrl = "https://monitor.y-cam.com/main.php";
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
							hostInfo._headers, 15000);
					// Channel "2" looks for id="mac1" value=" in the page and reads up to the next
					// quote; an empty channel falls back to mac0.
					int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
					String strBefore = String.format("id=\"mac%1$d\" value=\"", iCamInstance);
					String strMac = StringUtils.getValueBetween(strHtml, strBefore, "\"");
					// Only a non-empty match is cached, so a failed scrape is tried again on the
					// next call.
					if (! StringUtils.isEmpty(strMac)) {
						hostInfo._strSessionKey = strMac;
					}
				}
			}
		}
		return hostInfo._strSessionKey;
	}

	// ----------------------------------------------------
	// | Snapshot routine                                 |
	// ----------------------------------------------------

	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		String strMac = getMacAddress();
		if (strMac != null) {
			// The path is stored encoded and decoded on each call, and the MAC is appended as its
			// last segment.
			String strUrl = "https://monitor.y-cam.com" +
					EncodingUtils.decodeVar(URL_PATH_IMAGE) +
					strMac;
			// Scale-down depends on visibility, and the cached cookie header authenticates the
			// image request.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			HostInfo hostInfo = getHostInfo();
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown, null, hostInfo._headers);
		}
		
		return output;
	}	
	
	// ----------------------------------------------------
	// | RTSP URL routine                                 |
	// ----------------------------------------------------

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strOutput = null;
		
		String strMac = getMacAddress(); 
		if (strMac != null) {
			// The service, not the camera, hands out the stream address: the first "LiveView"
			// string value in the reply is returned, or null if it is absent or no MAC is known.
			String strUrl = "https://monitor.y-cam.com/ajax/getLiveview.php?mac=" + strMac;

			HostInfo hostInfo = getHostInfo();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
					hostInfo._headers, 15000);
			strOutput = StringUtils.getValueBetween(strHtml, "{\"LiveView\":\"", "\"");
		}
		
		return strOutput;
	}	

	// ----------------------------------------------------
	// | Overridden camera routines                       |
	// ----------------------------------------------------

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		// Hidden refreshes take a service snapshot, while visible ones decode a stream frame
		// through the base class.
		if (! bIsVisible) {
			output = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else {
			output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible); 
		}
		
		// Cancellation is excluded so that an interrupted refresh does not drop a working session.
		if (output == null && ! WebCamUtils.isThreadCancelled()) {
			// Reset the session so the next request logs in again
			logout();
		}

		return output;
	}

	@Override
	public void logout()
	{
		HostInfo hostInfo = getHostInfo();
		// Closed under the same lock the login and MAC lookups use, so it cannot interleave with
		// them.
		synchronized(hostInfo) {
			hostInfo.close();
		}

		super.logout();
	}
	
	
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Put monitor.y-cam.com into IP field.";
		}
	}
}
