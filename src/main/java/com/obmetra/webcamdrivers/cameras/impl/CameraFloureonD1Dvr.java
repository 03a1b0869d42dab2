/*
 * Finds the RTSP URL for a Floureon-style DVR channel by asking the device's jvsweb.cgi for its
 * video list and picking that channel's stream0 or stream1 entry. The URL is then rewritten to the
 * configured host, an optional RTSP port override and query-string credentials. The provider
 * declares one port override named "RTSP", which getRtspUrl reads back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraFloureonD1Dvr extends CameraStubRtsp {
	public CameraFloureonD1Dvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("ELEC", "ELEC CVD-SRxx", CAMERA_FLOUREON_D1_DVR),
				new CameraProviderInterface.CompatibleMakeModel("HOSAFE", "HOSAFE 2MB2G", CAMERA_FLOUREON_D1_DVR),
		};				
	}
	
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	String output = null;
    	
    	String strUrl = m_strUrlRoot
    			+ String.format("/cgi-bin/jvsweb.cgi?cmd=yst&username=%1$s&password=%2$s&action=get_video", getUsernameUrlEncoded(), getPasswordUrlEncoded());
    	// A null response leaves output null, so no RTSP URL is returned.
    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
    	if (strHtml != null) {           		    		
    		Ptr<Integer> pStreamId = new Ptr<Integer>();
    		// The Ch.# text "3,2" gives channel 3 and stream 2, and iCamInstance becomes the
    		// zero-based 2.
    		int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStreamId, 1, 1) - 1;
    		
    		String strStream = null;
    		
    		// the response lists a "stream0" and "stream1" rtsp url for each channel
    		int i = 0;
    		int iStart = 0;
    		// Finds the nth "stream0" key, moving one character past each hit so that the next
    		// search reaches the following channel. For "3,2" two entries are skipped and the
    		// third is used, and with fewer entries the loop ends with no stream and null is
    		// returned.
    		while (true) {
        		iStart = StringUtils.indexOf(strHtml, "\"stream0\"", iStart, true);
        		if (iStart <= 0)
        			break;
        		
        		if (i == iCamInstance) {
        			String strSection = strHtml.substring(iStart);
        			
        			String strStream0 = "rtsp://" + StringUtils.getValueBetween(strSection, "\"rtsp://", "\"");
        			strSection = StringUtils.getValueBetween(strSection, "\"stream1\"", null);
        			String strStream1 = "rtsp://" + StringUtils.getValueBetween(strSection, "\"rtsp://", "\"");
        			
        			// Stream 1 selects the stream0 URL, and every other stream number selects
        			// stream1.
        			if (pStreamId.get() == 1)
        				strStream = strStream0;
        			else
        				strStream = strStream1;
        		
        			break;
        		}
        	
        		++i;
        		++iStart;
    		}
        	
    		if (strStream == null)
    			return null;
    		
    		Ptr<String> pHost = new Ptr<String>();
        	WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, null);
        	
        	// The host in the listed URL is replaced by the host of the configured root, so the
        	// stream is fetched from the same address used for the HTTP query.
        	strStream = WebCamUtils.changeHost(strStream, pHost.get());

    		// An unset or non-numeric override parses to -1 and is passed on as it is.
    		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
    		strStream = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strStream, iPortOverride);

    		strUrl = strStream + String.format("?user=%1$s&passwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
    		
			// The credentials are already in the query string, so none are passed here.
			output = convertHttpUrlToRtsp(strUrl, null, null, true, false);
    	}
    	
        return output;
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
		@Override
		public String getComment() { return "Enter 3,2 in Ch.# field for ch.3 and stream 2."; }
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}	

	static final String TAG = CameraFloureonD1Dvr.class.getSimpleName();
	public static final String CAMERA_FLOUREON_D1_DVR = "Floureon D1 DVR";	

	static final int CAPABILITIES = 4113;
}
