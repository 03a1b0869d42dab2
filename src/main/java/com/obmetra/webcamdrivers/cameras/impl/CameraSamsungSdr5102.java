package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.OutputStream;

public class CameraSamsungSdr5102 extends CameraStubRtspManualOverHttp {
	public CameraSamsungSdr5102(CameraProviderInterface cameraProvider, String camIp, String name,
			String pass) {
		super(cameraProvider, camIp, name, pass);
		
		setImageBufferKiloBytes(100);
		setPacketsBeforeGivingUpOnVideo(200);
		setSkipPFrames(3);
		
	    _bSendHost = false;
	}

    public static final String CAMERA_SAMSUNG_SDR5102 = "Samsung SDR-5102";
    public static final String CAMERA_SAMSUNG_SDR3100 = "Samsung SDR-3100";
    public static final String CAMERA_SAMSUNG_SDR_ALT = "Samsung SDR (alt)";
    public static final String CAMERA_SAMSUNG_SDS_SERIES = "Samsung SDS Series";
    
    @Override
    public boolean needsPossibleDeinterlace() {
    	return true;
    }

	/**
	 * Returns the cached key without locking when one is present. Otherwise it locks the HostInfo
	 * and checks again, so threads racing past the first check create only one session. It returns
	 * null when the DVR reply holds no 'rnd_skey = ' line ending in CRLF; nothing is cached then,
	 * so the next call retries.
	 */
	String getSessionKey()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		String sessionKey = hostInfo._strSessionKey;
		if (sessionKey == null) {
			synchronized (hostInfo) {
				{
					if (hostInfo._strSessionKey == null)
					{
						String url;
						//@URL mobileSession "/cgi-bin/sdk/system.cgi?msubmenu=mobilesession&action=add&id=@username&key=12345"
						url = m_strUrlRoot + String.format("/cgi-bin/sdk/system.cgi?msubmenu=mobilesession&action=add&id=%1$s&key=12345", getUsername());
						String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15 * 1000);

						String strSessionKey = StringUtils.getValueBetween(result, "rnd_skey = ", "\r\n");
						if (strSessionKey != null) {
							hostInfo._strSessionKey = strSessionKey;
						}
					}
					sessionKey = hostInfo._strSessionKey;
				}
			}
		}
		
		return sessionKey;
	}
	
	@Override
	protected String getRtspHttpUrl(int screenWidth, int screenHeight, boolean highPriority) {
		String ret = null;

		String rtspPath = null;
		String sessionKey = getSessionKey();
		if (sessionKey != null)
		{
	    	// Ch.# counts from 1 but the DVR's ch parameter counts from 0: Ch.# 1, or the default
	    	// of 1, gives ch=0.
	    	int ch = StringUtils.toint(m_strCamInstance, 1) - 1;

			rtspPath = m_strUrlRoot + String.format("/media.smp?ch=%1$d&type=live&sessionkey=%2$s&iframeonly=false", ch, sessionKey);
			
			String camDvrBrand = getProvider().getCameraMakeModel();
			// Only the alt model swaps the host name in the stream URL for its resolved IP
			// address; an empty resolution result keeps the name.
			if (CAMERA_SAMSUNG_SDR_ALT.equals(camDvrBrand))
			{
				Ptr<String> ppHostStr = new Ptr<String>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, ppHostStr, null, null);

				String hostName = ppHostStr.get();

				// use the resolved IP address in place of the host name
				String realIp = NetworkUtils.resolveIpAddressIfNeeded(hostName);
				if (!StringUtils.isEmpty(realIp))
					rtspPath = WebCamUtils.changeHost(rtspPath, realIp);
			}
			
			ret = rtspPath;
		}
		return ret;
	}

	@Override
	protected String getRtspOptionsPath(String rtspHttpUrl) {
		String strRtspUrl = rtspHttpUrl;
		strRtspUrl = WebCamUtils.replaceDefaultPort(strRtspUrl, 554);	// if no port specified yet, add default rtsp port
		strRtspUrl = WebCamUtils.replaceUrlScheme(strRtspUrl, "rtsp");
		return strRtspUrl;
	}

	@Override
	protected String getRtspDescribePath(String rtspHttpUrl) {
		String ret = getRtspOptionsPath(rtspHttpUrl);
		return ret;
	}

	@Override
	protected String getRtspSetupPath(String rtspHttpUrl, boolean useFullNameAsBaseForTrackId, String liveModeStr, String trackId) {
		String ret;
		ret = getRtspOptionsPath(rtspHttpUrl);
		// The track id is appended after the whole URL, query string included, giving
		// ...&iframeonly=false/<trackId>.
		ret += "/" + trackId;
		return ret;
	}

	@Override
	protected String getRtspPlayPath(String rtspHttpUrl, boolean useFullNameAsBaseForTrackId, String liveModeStr) {
		String ret = getRtspOptionsPath(rtspHttpUrl);
		return ret;
	}

    @Override
	protected void sendKeepAlive(String rtspUrlBase) {
		try {
			String rtspPath = getRtspOptionsPath(rtspUrlBase);
			// GET_PARAMETER keeps the RTSP session alive. It is base64-encoded because
			// RTSP-over-HTTP tunnelling sends client commands that way, and it is written straight
			// to the control socket's stream. Any exception is discarded, so a failed keep-alive
			// never reaches the caller.
			RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest("GET_PARAMETER", rtspPath);
			String rtspStr = rtspRequest.getRequestAsString(_rtspState);
			rtspStr = EncodingUtils.base64Encode(rtspStr.getBytes());

			OutputStream os = _sControl.getOutputStream();
			os.write(rtspStr.getBytes());
		}
		catch (Exception e) {
		}
    }

	@Override
	public void logout() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// The unlocked check skips the delete request when no session key is cached; under the
		// lock the key is read again to build the URL.
		if (hostInfo._strSessionKey != null) {
			synchronized (hostInfo) {
				try {
					// Thread-cancel handling is switched off around the delete request and
					// restored in the finally block, where the HostInfo is also closed whatever
					// the request's outcome.
					WebCamUtils.setIgnoreThreadCancelled(true);
					
					String url = m_strUrlRoot + String.format("/cgi-bin/sdk/system.cgi?msubmenu=mobilesession&action=del&sid=%1$s", hostInfo._strSessionKey);
					WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15 * 1000);
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
					hostInfo.close();
				}
			}
		}
		
		// The base logout runs whether or not a session existed.
		super.logout();
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String cameraCategory, String cameraMakeModel) { super(cameraCategory, cameraMakeModel, CAPABILITIES); }	    
	}		
	
	public static final String TAG = CameraSamsungSdr5102.class.getSimpleName();


	static final int CAPABILITIES = 4113;
}
