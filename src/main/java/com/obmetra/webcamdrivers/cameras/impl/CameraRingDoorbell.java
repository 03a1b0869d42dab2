/*
 * Logs in to the Ring cloud API and picks one doorbell from the account's device list. The token
 * and the device id are cached in a HostInfo keyed by the API root plus the username. The
 * constructor ignores camIp and always uses the fixed api.ring.com root. getRtspUrl runs the login
 * only while no session key is cached, holding a lock on the shared HostInfo so that concurrent
 * callers share one login. A failure at any step leaves the cache empty, so the next call tries
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.ParamUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraRingDoorbell extends CameraStubRtsp {
	public CameraRingDoorbell(CameraProviderInterface camProvider, String camIp, String name, String pass) {
		super(camProvider, "https://api.ring.com", name, pass);
	}

    public static final String CAMERA_RING_DOORBELL = "Ring Doorbell";
	
    static final String g_urlSession = "/clients_api/session";
    static final String g_urlDevices = "/clients_api/ring_devices";
    static final String g_urlDings = "/clients_api/dings/active";

	static final String g_urlDingConnect = "/clients_api/dings/%1$s/keep-alive";
	static final String g_urlDingStart = "/clients_api/dings/%1$s";
	static final String g_urlDingDisconnect = "/clients_api/dings/%1$s/hang-up";

	@Override 
	protected String getRtspUrl(int screenWidth, int screenHeight, boolean highPriority) {
		String rtspUrl = null;
		
		String strHostIndex = m_strUrlRoot + "/" + getUsername();
		HostInfo hostInfo = HostInfo.getHostInfo(strHostIndex, getClass());
		synchronized (hostInfo) {
			if (hostInfo._strSessionKey == null)
			{
				ArrayList<Header> requestHeaders = null;
				{
					String url;
					//@URL ringSession "https://api.ring.com/clients_api/session"
					url = m_strUrlRoot + g_urlSession;
					
					ArrayList<Tuple> arrParams = new ArrayList<Tuple>();
					arrParams.add(new Tuple("device[os]", "android"));
					// The hardware id is the current time in milliseconds, so each login presents
					// a different id.
					arrParams.add(new Tuple("device[hardware_id]", Long.toString(System.currentTimeMillis())));
					arrParams.add(new Tuple("api_version", "9"));
					
					String postParams = ParamUtils.toQueryString(arrParams);
					
					ArrayList<Header> responseHeaders = null;
					String result = WebCamUtils.postWebCamTextManual(url, getUsername(), getPassword(), requestHeaders, 15 * 1000, postParams, responseHeaders);
					String strToken_ = "\"authentication_token\":\"";
					// The token is cut from the JSON text between the authentication_token key and
					// the next quote; if it is missing, the call ends with null and nothing is
					// cached.
					String strToken = StringUtils.getValueBetween(result, strToken_, "\"");
					if (strToken == null)
						return null;					

					//@URL ringDevices "https://api.ring.com/clients_api/ring_devices"
					url = m_strUrlRoot + g_urlDevices;
					arrParams = new ArrayList<Tuple>();

					arrParams.add(new Tuple("api_version", "9"));
					arrParams.add(new Tuple("auth_token", strToken));
					postParams = ParamUtils.toQueryString(arrParams);

					// The device list is fetched with a GET that carries api_version and the token
					// in the query string, with no username or password.
					url += "?" + postParams;
					
					result = WebCamUtils.loadWebCamTextManual(url, null, null, requestHeaders, 15 * 1000, responseHeaders);

					// parse the device list to find the id of the requested camera instance
					int reqId = StringUtils.toint(m_strCamInstance, 1) - 1;

					// Only the text from the doorbots array up to the first '}],' is searched, so
					// ids in later device groups are not read.
					String devices_ = "\"doorbots\":[";
					String strDevices = StringUtils.getValueBetween(result, devices_, "}],");					

					String camId = null;

					Ptr<Integer> posId = new Ptr<Integer>(0);
					// reqId is the Ch.# field minus one, with the field defaulting to 1. posId is
					// passed to every lookup, and the id found on pass number reqId is chosen. For
					// example, Ch.# 2 gives reqId 1 and takes the value from the second pass. If
					// no id is found first, camId stays null.
					for (int id = 0; id <= reqId; id++) {
						String tid = StringUtils.getValueBetween(strDevices, "\"id\":", ",", posId);
						if (tid == null)
							break;

						if (id == reqId) {
							camId = tid;
							break;
						}
					}
					
					// Token and device id are cached only together, so a later call never finds a
					// token without a device id.
					if (camId != null)
					{
						hostInfo._strSessionKey = strToken;
						hostInfo._miscString = camId;
					}
				}
			}

			String strSessionKey = hostInfo._strSessionKey;
			return rtspUrl;
		}
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String cameraCategory, String cameraMakeModel) { super(cameraCategory, cameraMakeModel, CAPABILITIES); }	    
		public String getComment() { return "Enter 'api.ring.com' in IP field. Enter stream number in Ch.# field."; }
		public boolean isDvr() { return false; }
	}		
	
	static final int CAPABILITIES = 4113;
}
