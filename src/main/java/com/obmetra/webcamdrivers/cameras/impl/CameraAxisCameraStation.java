/*
 * Talks to an Axis Camera Station server's SOAP developer API to choose a camera source, a
 * resolution and an encoding, then fetches frames from the stream the server returns. getBitmap
 * first tries the stream that is already configured. When that gives no frame and sData is null,
 * it opens one control socket and runs four calls in order on it: getCameraToken,
 * getCameraCapability, setCameraStreamProfile and getCameraStreamId. Each later call needs the
 * token from the first. The setup leaves _iVideoType and _streamUrl behind. The URL getters and
 * getBitmapInternal read these to route frames either to the MJPEG handler or to the inherited
 * RTSP-over-HTTP code.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraAxisCameraStation extends CameraStubRtspManualOverHttp
implements CameraStubMjpeg.PathProvider
{		
	/**
	 * Capability flags handed to the provider base class by CameraProvider.
	 */
	static final int CAPABILITIES = 4113;
    
    /**
     * Parsed result of GetSourceCapability; width and height stay -1 until a resolution is chosen.
     */
    class SourceCapability
    {
    	boolean _bHasAudio;
    	boolean _bHasPtz;
    	boolean _bHasJpeg;
    	boolean _bHasH264;
    	int _iWidth;
    	int _iHeight;
    }
    
	public static final String CAMERA_AXIS_CAMERA_STATION = "Axis Camera Station";
	
	public CameraAxisCameraStation(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		setImageBufferKiloBytes(200);
		// Registering this object as the path provider makes the MJPEG handler fetch from
		// getMjpegUrl, so it follows _streamUrl once setup has set it.
		_mjpegHandler = new CameraStubMjpeg(camProvider, strUrlRoot, strUsername, strPassword);
		_mjpegHandler.setPathProvider(this);
	}
	
	/**
	 * Null until setup succeeds; a plain http(s) URL for JPEG, or the RTSP-over-HTTP form for
	 * H264.
	 */
	String _streamUrl;		
	/**
	 * Returns null, so this class offers no still-image path; frames come only from the stream.
	 */
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return null;
	}
	
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return _streamUrl;
	}
	
	CameraStubMjpeg _mjpegHandler;
	
	protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return _streamUrl;
	}
	
	/**
	 * OPTIONS, DESCRIBE and PLAY all use the full stream URL unchanged, because the server's
	 * stream ID already forms the whole path.
	 */
	protected String getRtspOptionsPath(String strRtspHttpUrl) {
		return strRtspHttpUrl; 
	}
	
	protected String getRtspDescribePath(String strRtspHttpUrl) {
		return getRtspOptionsPath(strRtspHttpUrl);
	}
	
	protected String getRtspPlayPath(String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase) {
		return getRtspOptionsPath(strRtspHttpUrl);
	}
	
	/**
	 * Placeholders: 1 is the POST path, 2 is the SOAPAction suffix after the axis.com prefix, 3 is
	 * the body length, and 4 and 5 are host and port. The blank line ending the headers is added
	 * after the optional Authorization line.
	 */
	static final String REQUEST_HDR = 
			"POST %1$s HTTP/1.1\r\n" +
            "Content-Type: text/xml; charset=utf-8\r\n" +
            "User-Agent: neurospeech.wsclient.android\r\n" +			
            "SOAPAction: http://www.axis.com%2$s\r\n" +
            "Content-Length: %3$d\r\n" +
            "Host: %4$s:%5$d\r\n" +
            "Connection: Keep-Alive\r\n"; 
	
	static final String SOAP_ENV = "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			"<soap12:Body>%1$s</soap12:Body>" +
			"</soap12:Envelope>";
	
	/**
	 * Writes one request and reads one response on the streams passed in, so callers can chain
	 * several calls over one keep-alive socket. Returns null on a missing status code or a missing
	 * Content-Length.
	 */
	String getSoapResponse(InputStream is, OutputStream os, String strPostPath, String strSoapActionPath, String strBody) throws Exception
	{
		String strRet = null;
		String strSoapMsg = String.format(SOAP_ENV, strBody); 
		
		Ptr<String> pIp = new Ptr<String>();
		Ptr<Integer> pPort = new Ptr<Integer>();
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pIp, pPort, null);
		
		String strRequestHdr = String.format(REQUEST_HDR, 
				strPostPath,			
                strSoapActionPath,
				strSoapMsg.length(),
				pIp.get(), pPort.get());
		if (!StringUtils.isEmpty(getUsername()))
			strRequestHdr += "Authorization: Basic " + WebCamUtils.getBasicAuthString(getUsername(), getPassword()) + "\r\n";
		
		// The empty line ends the header block, and the SOAP envelope follows it directly.
		strRequestHdr += "\r\n";
		byte[] bufOut = (strRequestHdr + strSoapMsg).getBytes();
		os.write(bufOut);
		
		int iStatusCode = WebCamUtils.readStatusCode(is);
		if (iStatusCode <= 0) 
			return null;
		// A 401 is recorded in the shared last-response holder, but the body is still read so the
		// stream stays aligned for the next request.
		if (iStatusCode == 401) {
			WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
		}
		
		String strHeaders = WebCamUtils.readResponseHeaders(is);
		// The body is read by Content-Length alone; a response without that header gives null.
		int iLen = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaders, "Content-Length"), -1);
		if (iLen < 0) 			
			return null;
		byte[] bufIn = ResourceUtils.readFromInputStream(is, iLen); 
		if (bufIn == null)
			return null;
		strRet = new String(bufIn);		
		return strRet;
	}
	
	final static int DEFAULT_PORT = 50333;
	
	final static String BODY_LIST_SOURCES = "" +
			"<ListSources xmlns=\"http://www.axis.com/webservice/storage\">" +
			"<Skip>0</Skip>" +
			"<Take>100</Take>" +
			"</ListSources>";
	
	String getCameraToken(InputStream is, OutputStream os) throws Exception {
		String strRet = null;
		String strBody = BODY_LIST_SOURCES; 
		String strResult = getSoapResponse(is, os, 
		    "/webservice/Storage/StorageBasic", 
		    "/webservice/storage/ListSources", 
		    strBody);

		Ptr<Integer> pStream = new Ptr<Integer>();		
		// The camera instance setting is split into channel and stream, each defaulting to 1, and
		// the channel is made zero-based; channel 2 gives index 1, which selects the second
		// RecordingSources element.
		int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 1) - 1;
		
		int iStart = 0;
		int iIndex = 0;
		// Counts each RecordingSources element until the wanted index is reached, then reads the
		// token attribute found from that point on; if too few elements are present, the result
		// stays null.
		while (true) {
			iStart = StringUtils.indexOf(strResult, "<RecordingSources ", iStart, true);
			if (iStart > 0) {
				if (iIndex == iCamInstance) {
					strResult = strResult.substring(iStart);						
					strRet = StringUtils.getValueBetween(strResult, "token=\"", "\"");										
					break;
				}
				iIndex++;
			}
			else
				break;
		}
		
		return strRet;
	}

	/**
	 * Takes the text from the opening tag up to the next '<', then keeps what follows the first
	 * '>'; "<HasPtz>true</HasPtz>" gives "true".
	 */
	String getNodeValue(String strContent, String strNodeName) {
		strContent = StringUtils.getValueBetween(strContent, "<" + strNodeName, "<");
		if (strContent == null)
			return null;
		strContent = StringUtils.getValueBetween(strContent, ">", null);
		return strContent;
	}
	
	final static String BODY_GET_SOURCE_CAPABILITY = "" +
		"<GetSourceCapability xmlns=\"http://www.axis.com/webservice/camerastation\">" +				
			"<SourceToken>%1$s</SourceToken>" +
		"</GetSourceCapability>";
	SourceCapability getCameraCapability(InputStream is, OutputStream os, String strCameraToken, int iScreenWidth, int iScreenHeight) throws Exception {
		SourceCapability cap = null;
		String strBody = String.format(BODY_GET_SOURCE_CAPABILITY, strCameraToken);		
		String strResult = getSoapResponse(is, os, 
			"/webservice/CameraStation/DeviceManagement", 			
			"/webservice/camerastation/GetSourceCapability",
			strBody);		
		String strContent = StringUtils.getValueBetween(strResult, "<GetSourceCapabilityResult>", "</GetSourceCapabilityResult>");
		if (strContent != null) {
			cap = new SourceCapability();
			String strTemp = getNodeValue(strContent, "HasAudioIn"); 
			cap._bHasAudio = "true".equals(strTemp);
			strTemp = getNodeValue(strContent, "HasPtz");
			cap._bHasPtz = "true".equals(strTemp);
			// Encodings are detected by the value text right before a closing VideoEncodings tag.
			cap._bHasJpeg = StringUtils.contains(strContent, ">JPEG</VideoEncodings");
			cap._bHasH264 = StringUtils.contains(strContent, ">H264</VideoEncodings");
			cap._iWidth = -1;
			cap._iHeight = -1;
			int iStart = 0;
			while (true) {
				iStart = StringUtils.indexOf(strContent, "<VideoResolutions", iStart, true);
				if (iStart <= 0)
					break;
				
				strTemp = StringUtils.getValueBetween(strContent.substring(iStart), ">", "<");
				if (strTemp != null) {
					int iSep = strTemp.indexOf('x');
					if (iSep > 0) {
						int iW = StringUtils.toint(strTemp.substring(0, iSep), -1);
						int iH = StringUtils.toint(strTemp.substring(iSep + 1), -1);
						
						// The first resolution listed is always taken, then replaced only by a
						// wider one that is still narrower than the screen. With screen width 1280
						// and the list 640x480, 1920x1080, 800x600, the result is 800x600. If the
						// first entry is already wider than the screen, it stays.
						if (cap._iWidth < 0 || (iW > cap._iWidth && iW < iScreenWidth)) {
							cap._iWidth = iW;	
							cap._iHeight = iH;
						}
					}
				}
			}								
		}
		return cap;
	}

	final static String BODY_SET_STREAM_PROFILE = ""+
		"<SetStreamProfile xmlns=\"http://www.axis.com/webservice/camerastation\">" +
			"<info>" +
                 "<SourceToken xmlns=\"http://www.axis.com/webservice/camerastation/schema\">%1$s</SourceToken>" +
                 "<VideoEncoding xmlns=\"http://www.axis.com/webservice/camerastation/schema\">%2$s</VideoEncoding>" +
                 "<Framerate xmlns=\"http://www.axis.com/webservice/camerastation/schema\">2.0</Framerate>" +
                 "<Compression xmlns=\"http://www.axis.com/webservice/camerastation/schema\">30</Compression>" +
                 "<Resolution xmlns=\"http://www.axis.com/webservice/camerastation/schema\">%3$dx%4$d</Resolution>" +
             "</info>" +
		"</SetStreamProfile>";
	
	/**
	 * -1 means not configured, 0 means JPEG through the MJPEG handler, and 1 means H264 through
	 * RTSP over HTTP; each setup resets it to -1.
	 */
	int _iVideoType = -1;
	
	/**
	 * Asks for the chosen encoding and resolution at 2 fps and compression 30; success is judged
	 * only by the presence of the response element.
	 */
	boolean setCameraStreamProfile(InputStream is, OutputStream os, String strCameraToken, SourceCapability sourceCapability) throws Exception {
		boolean bRet = false;
		String strBody = String.format(BODY_SET_STREAM_PROFILE, 
				strCameraToken,
				_iVideoType == 0 ? "JPEG" : "H264",
				sourceCapability._iWidth, sourceCapability._iHeight);
		String strResult = getSoapResponse(is, os, 
			"/webservice/CameraStation/MediaConfiguration",
			"/webservice/camerastation/SetStreamProfile",
			strBody);
		bRet = StringUtils.contains(strResult, "<SetStreamProfileResponse");
		return bRet;
	}
	
	final static String BODY_GET_MJPEG_ID= "" +
		"<GetStreamUri xmlns=\"http://www.axis.com/webservice/camerastation\">" +
			"<SourceToken>%1$s</SourceToken>" +			
			"<Transport>" +
            	"<Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">HTTP</Protocol>" +
            	"<Tunnel>" +
            		"<Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">TCP</Protocol>" +
            	"</Tunnel>" +
        	"</Transport>" +
		"</GetStreamUri>";
	
	final static String BODY_GET_RTSP_ID= "" +
		"<GetStreamUri xmlns=\"http://www.axis.com/webservice/camerastation\">" +
			"<SourceToken>%1$s</SourceToken>" +			
			"<Transport>" +
            	"<Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">RTSP</Protocol>" +
            	"<Tunnel>" +
            		"<Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">HTTP</Protocol>" +
            		"<Tunnel>" +
            			"<Protocol xmlns=\"http://www.axis.com/webservice/camerastation/schema\">TCP</Protocol>" +
            		"</Tunnel>" +
            	"</Tunnel>" +
        	"</Transport>" +
		"</GetStreamUri>";
	
	/**
	 * The MJPEG body asks for HTTP over TCP and the RTSP body asks for RTSP tunnelled in HTTP over
	 * TCP; the stream ID is the text of the Uri element.
	 */
	String getCameraStreamId(InputStream is, OutputStream os, String strCameraToken) throws Exception {
		String strRet = null;
		String strResult = getSoapResponse(is, os, 
			"/webservice/CameraStation/MediaConfiguration",			
			"/webservice/camerastation/GetStreamUri", 
			String.format(_iVideoType == 0 ? BODY_GET_MJPEG_ID : BODY_GET_RTSP_ID, strCameraToken));
				
		strResult = StringUtils.getValueBetween(strResult, "<Uri ", "<");
		strResult = StringUtils.getValueBetween(strResult, ">", null);		
		strRet = strResult;		
		return strRet;
	}
	
	/**
	 * Returns null while _iVideoType is -1, which makes getBitmap run setup.
	 */
	Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		if (_iVideoType == 0)
			bmp = _mjpegHandler.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		else
		if (_iVideoType == 1)
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		return bmp;
	}
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap bmp = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
		if (bmp != null)
			return bmp;
		
		try {					
			// Setup runs only when there is no data socket; otherwise the failed fast path just
			// falls through to the finally block.
			if (sData == null) {
				_iVideoType = -1;
				
				Ptr<String> pIp = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				Ptr<Boolean> pSsl = new Ptr<Boolean>();				
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pIp, pPort, pSsl);
				
				// One control socket carries all four SOAP calls in sequence.
				sControl = WebCamUtils.createSocketAndConnect(pIp.get(), pPort.get(), pSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isControl = sControl.getInputStream();
				OutputStream osControl = sControl.getOutputStream();
				
				String strCameraToken = getCameraToken(isControl, osControl);
				if (strCameraToken == null)
					return null;
				SourceCapability camCap = getCameraCapability(isControl, osControl, strCameraToken, iScreenWidth, iScreenHeight);
				if (camCap == null)
					return null;
				if (!camCap._bHasJpeg && !camCap._bHasH264)
					return null;				
				if (camCap._iWidth < 0)
					return null;
				
				Ptr<Integer> pStream = new Ptr<Integer>();		
				int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 1) - 1;				
				// Stream 2 selects H264 when the source offers it; any other stream number, or no
				// H264, falls back to JPEG, and with neither available setup stops.
				if (pStream.get() - 1 == 1 && camCap._bHasH264)
					_iVideoType = 1;
				else
				if (camCap._bHasJpeg)
					_iVideoType = 0;
				else
					return null;
				
				boolean bOk = setCameraStreamProfile(isControl, osControl, strCameraToken, camCap);				
				if (!bOk)
					return null;
				String strStreamId = getCameraStreamId(isControl, osControl, strCameraToken);
				if (strStreamId == null)
					return null;
				// The control socket is closed before streaming starts; frames go through the
				// handlers, not through this socket.
				CloseUtils.close(sControl);
				sControl = null;
				
				// video stream is served on the API port + 1 unless overridden
				int iPort = pPort.get() + 1;
				iPort = StringUtils.toint(getPortOverrides().get("Video"), iPort);
				iPort = WebCamUtils.getRealPort(iPort, pSsl);
				
				if (_iVideoType == 0) {
					_streamUrl = (pSsl.get() ? "https://" : "http://") + pIp.get() + ":" + iPort + "/" + strStreamId;
					bmp = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
				} else 				
				if (_iVideoType == 1) {
					String strUrl = (pSsl.get() ? "https://" : "http://") + pIp.get() + ":" + iPort + "/" + strStreamId;
					// The inherited helper turns the http(s) URL into the form getRtspHttpUrl must
					// return.
					_streamUrl = convertHttpUrlToRtspHttp(strUrl);					
					bmp = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
				}				
			}
		} catch(OutOfMemoryError e) {
			// Frees cached bitmaps and asks for garbage collection so the next attempt has memory.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch(Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The early returns inside try also pass through here, so a failed setup still closes
			// the control socket; a hidden view also disconnects after a frame.
			if (bmp == null || !bIsVisible)
				disconnect();
		}

		return bmp;
	}

	Socket sControl = null;
	Socket sData = null;	
	/**
	 * Nulls both sockets after closing them, so the next getBitmap sees sData as null and can run
	 * setup again.
	 */
	void disconnect() {
		CloseUtils.close(sData);
		sData = null;
		CloseUtils.close(sControl);
		sControl = null;
	}
	
	/**
	 * Closes this class's sockets, then both stream paths, because either may be active depending
	 * on _iVideoType.
	 */
	public void lostFocus() {
		disconnect();
		_mjpegHandler.lostFocus();
		super.lostFocus();
	}
	
	/**
	 * Describes the driver settings: a custom port defaulting to 50333, with one port override
	 * named "Video" for the stream port.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public String getComment() {
			return String.format("The default %1$s is %2$d. Assumes Video stream port is Dev port+1. Must enable Developer API in server.", getPortLabel(), getDefaultPort());
		}
			
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		public String getPortLabel() {
			return "Developer API port"; 
		}
		
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		public int getPortOverrideCount() {
			return 1;
		}

		/**
		 * The index is ignored because getPortOverrideCount reports a single override.
		 */
		public String getPortOverrideName(int iIndex) {
			return "Video";
		}
		
	}
}
