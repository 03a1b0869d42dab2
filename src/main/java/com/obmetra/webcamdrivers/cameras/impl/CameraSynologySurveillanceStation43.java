/*
 * Logs in to a Synology DiskStation web API and fetches Surveillance Station camera images, either
 * as single snapshots or from a live stream carrying H.264 or JPEG frames plus PCMU audio.
 * getSessionId does an RSA-encrypted login once per host, caching the session cookie, SynoToken
 * and user id in the shared HostInfo, and builds this instance's request headers. getBitmap calls
 * it first, resolves the camera id, then polls snapshots while the microphone is off or reads the
 * stream while it is on. The stream stays open across calls in _is and _s until lostFocus closes
 * it; failed reads trigger a session probe that may log out.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CameraSynologySurveillanceStation43 extends CameraStubMpeg4 {
	
	public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION_43 = "Synology 4.3 Surveillance Station";
	public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION_5X = "Synology 5.x Surveillance Station";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
	}
	
	static final int CAPABILITIES = 4113;
	
	/**
	 * Per-instance request headers: the session Cookie plus X-SYNO-TOKEN once getSessionId
	 * finishes; null means they must be rebuilt before the next request.
	 */
	protected List<Header> _headers;
	
	/**
	 * Resolved once by getBitmap and reused; never cleared here.
	 */
	String _strCamId;
	
	/**
	 * Boundary marker of the live stream, taken from its response headers, with END_MARKER_BINARY
	 * as the fallback.
	 */
	byte[] endMarker;
	
	public CameraSynologySurveillanceStation43(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
			
	/**
	 * Returns the cached session cookie or null on failure; the lock on the per-host HostInfo lets
	 * instances for the same host share one login instead of each logging in.
	 */
	public String getSessionId() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());				
		synchronized (hostInfo) {			
			if (hostInfo._strSessionKey == null) {
				/*
				 * get Enc Key
				 */
				String strUrl = m_strUrlRoot + "/webapi/encryption.cgi";
				
				String strPost = "format=module&api=SYNO.API.Encryption&method=getinfo&version=1";
				
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
				
				String strCipherKey = StringUtils.getValueBetween(strHtml, "cipherkey\":\"", "\"");
				String strCipherToken = StringUtils.getValueBetween(strHtml, "ciphertoken\":\"", "\"");
				String strPublicKey = StringUtils.getValueBetween(strHtml, "public_key\":\"", "\"");
				// All four values are needed for the encrypted login; a missing one means the
				// reply was not the expected JSON, so the method gives up without a session.
				String strServerTime = StringUtils.getValueBetween(strHtml, "server_time\":", "}");
				if (strCipherKey == null || strCipherToken == null || strPublicKey == null || strServerTime == null)
					return null;
				
				// Offset between server and client clocks in seconds, so the token parameter
				// carries server time: server 1000 and client 990 give a bias of 10 and a value of
				// 990 + 10 = 1000.
				long iTimeBias = Long.valueOf(strServerTime) - System.currentTimeMillis()/1000;
				
				long lClientTime = System.currentTimeMillis() / 1000;
				String strAuth = String.format("username=%1$s&passwd=%2$s&OTPcode=&client_time=%3$d&rememberme=1&%4$s=%5$d"
						, EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()), lClientTime, strCipherToken, System.currentTimeMillis()/1000 + iTimeBias);
				
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");		    
			    BigInteger modulus = new BigInteger(strPublicKey, 16);
			    // The exponent is fixed rather than read from the reply; only the hex modulus
			    // comes from the server.
			    BigInteger pubExp = new BigInteger("10001", 16);
			    RSAPublicKeySpec ks = new RSAPublicKeySpec(modulus, pubExp);
			    RSAPublicKey pubKey = (RSAPublicKey)keyFactory.generatePublic(ks);
			    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			    String cipherText = EncodingUtils.base64Encode(cipher.doFinal(strAuth.getBytes()));
			    // Only the encrypted blob, under the server-chosen field name, carries the
			    // credentials; client_time is repeated in clear.
			    String strAuthPost = String.format("OTPcode=&%1$s=%2$s&client_time=%3$d", strCipherKey, EncodingUtils.urlEncode(cipherText), lClientTime);
			    
			    ArrayList<Header> responseHeaders = new ArrayList<Header>();
			    
			    strUrl = m_strUrlRoot + "/webman/login.cgi?enable_syno_token=yes";
			    strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strAuthPost, responseHeaders);			    
			    
			    // Anything but "success" is reported as HTTP 401 through the last-response record,
			    // so callers see it as an authentication failure.
			    String strValue = StringUtils.getValueBetween(strHtml, "result\" : \"", "\"");
			    if (!StringUtils.equals(strValue, "success")) {
			    	WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
			    	return null;
			    }			    
			    
			    /*
				 * get session cookie
				 */			   
			    strValue = WebCamUtils.getCookie(responseHeaders);
			    String strSynoToken = StringUtils.getValueBetween(strHtml, "SynoToken\" : \"", "\"");
			    // The session is cached only when both cookie and SynoToken were found; otherwise
			    // the key stays null and the next call logs in again.
			    if (strValue != null && strSynoToken != null) {
				    hostInfo._strSessionKey = strValue;
				    hostInfo._miscString = strSynoToken;
				    
				    // A new login invalidates this instance's old headers, forcing the block below
				    // to rebuild them with the new cookie.
				    _headers = null;
			    }
			}
			
			// Also runs when another instance already logged in to this host but this one has no
			// headers yet.
			if (hostInfo._strSessionKey != null && _headers == null) {
				_headers = new ArrayList<Header>();
				_headers.add(new Header("Cookie", hostInfo._strSessionKey));
				
				String strSurveillanceStationPath = "/webman/3rdparty/SurveillanceStation/cgi/";
				
				/*** FIND USER ID **/

				String strUrl = m_strUrlRoot + String.format("/webman/initdata.cgi?SynoToken=%1$s", hostInfo._miscString);
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
				// Takes the Surveillance Station entry's URL from initdata if present, else keeps
				// the default path.
				String strValue = StringUtils.getValueBetween(strHtml, "3rdparty/SurveillanceStation", null);
				String strPath = StringUtils.getValueBetween(strValue, "\"url\" : \"", "\"");
				if (strPath != null)
					strSurveillanceStationPath = strPath;
					
				strUrl = m_strUrlRoot + strSurveillanceStationPath;
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);					
				
				// The app page may hand off through a script redirect or a plain "302 Found" page
				// whose link must be followed first.
				String strRedirectPath = StringUtils.getValueBetween(strHtml, "referLink.href = \"", "\"");
				if (strRedirectPath == null && StringUtils.contains(strHtml, "302 Found")) {
					strUrl = StringUtils.getValueBetween(strHtml, "a href=\"", "\"");
					
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
					strRedirectPath = StringUtils.getValueBetween(strHtml, "referLink.href = \"", "\"");					
				}
				if (strRedirectPath != null) {
					strUrl = m_strUrlRoot + strRedirectPath;
					// A copy, so the Referer header is sent only on this request and never stored
					// in _headers.
					List<Header> headers = new ArrayList<Header>(_headers);
					
					String strReferer = m_strUrlRoot + strSurveillanceStationPath + String.format("?SynoToken=%1$s", hostInfo._miscString);
					headers.add(new Header("Referer", strReferer));
					
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
				}
				
				// The user id appears either as a script assignment or as a JSON field; the second
				// form is tried only when the first is empty.
				String strUserId = StringUtils.getValueBetween(strHtml, "USER_ID=", ";");
				if (StringUtils.isEmpty(strUserId))
					strUserId = StringUtils.getValueBetween(strHtml, "USER_ID\" : ", ",");
				hostInfo._miscData = strUserId;				
				
				// Added last, so the discovery requests above go out with only the cookie.
				_headers.add(new Header("X-SYNO-TOKEN", hostInfo._miscString));
			}			
						
			return hostInfo._strSessionKey;
		}
	}	
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Returns null when no session, no frame or a cancelled read; the bitmap is scaled down per
	 * the current scale state.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;		

		try {
			if (getSessionId() == null)
				return null;			
		}
		catch (Exception exc) {
			Log.e(getClass().getSimpleName(), "get session failed", exc);
			return null;
		}			

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				
		/*** RESOLVE CAM ID ***/				
		if (_strCamId == null) {
			// Lists cameras visible to the cached user id so the configured instance number can be
			// mapped to a real camera id.
			String strUrl = m_strUrlRoot + String.format("/webman/3rdparty/SurveillanceStation/cgi/camera.cgi?action=enum&UserId=%1$s&statusOnly=true", hostInfo._miscData);
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);			
			
			if (strHtml != null) {
				// Spaces are stripped so the "id": key matches however the JSON is spaced.
				strHtml = strHtml.replaceAll(" ", "");
				// The instance setting is 1-based and defaults to 1; "3" gives index 2, so the
				// loop reads three ids and keeps the third.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
				String strValue;
				Ptr<Integer> pStart = new Ptr<Integer>(0);
				for (int i = 0; i <= iCamInstance; i++) {
					strValue = StringUtils.getValueBetween(strHtml, "\"id\":", ",", pStart);
					if (strValue == null)
						break;
					if (i == iCamInstance)
						_strCamId = strValue;
				}
			}
			// Fewer ids than the wanted index, or no reply, falls back to the raw instance setting
			// as the id.
			if (_strCamId == null)
				_strCamId = getCamInstance();
		}
		
		// Without the microphone, plain snapshots are enough; any stream left open from audio mode
		// is closed first.
		if (!isMicrophoneOn()) {			
			lostFocus();
			
			String strUrl = m_strUrlRoot + String.format("/webman/3rdparty/SurveillanceStation/cgi/snapshot.cgi?cam_id=%1$s&preview=1", _strCamId);

			int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, _headers);
			
			// A failed load that was not a cancellation may mean the session expired, so it is
			// checked.
			if (output == null && !WebCamUtils.isThreadCancelled())	{			
				logoutIfSessionIsInvalid();
			}
		}			
		else {			
			// A stream opened on this call must start at an SPS block before H.264 frames can be
			// decoded.
			boolean bNewConn = _is == null ? true : false;					
			
			if (_is == null) {
				// The session cookie travels in the query as well as in the headers.
				String strUrl = m_strUrlRoot + String.format("/webman/3rdparty/SurveillanceStation/cgi/liveview_src.cgi?isFromPlugin=1&camera=%1$s&cookie_cms=%2$s&isCrossSite=0", _strCamId, hostInfo._strSessionKey);				
				
				try {											
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, null, true);							
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);					
				}
				catch (Exception exc) {
					Log.d(TAG, "create mjpeg connection failed", exc);
				}
			}
			
			if (_is != null) {									
				// One 2 MiB buffer holds a whole block; getNextBoundaryBlock is given the same
				// limit.
				ByteBuffer bbSrc = getVideoByteBuffer(2097152);
				byte[] buf = bbSrc.array();
				
				int iLength, i = 0;
				// At most 60 blocks are read per call, so a stream carrying only audio or skipped
				// blocks still returns.
				int iMaxTries = 60;
				String strMimeType;
				
				try {
					while (i++ < iMaxTries) {							
						// each block starts with a "Content-Type" header
						if (WebCamUtils.isThreadCancelled() 
								|| !ResourceUtils.skipUntilMarker(_is, 512, (byte) 'C', (byte) 'o', (byte) 'n', (byte) 't'))
							break;
							
						Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
						// A negative length means the stream ended or the block could not be read,
						// which ends the loop.
						iLength = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, 2097152, pBlockHeaders);
						
						if (iLength < 0)
							break;
						
						strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "ent-Type: ", "\n");											
		
						if (strMimeType.startsWith("image/H264")) {						
							if (!isCodecInited()) {
								setCodec(0, 0);
							}												
							// on a new connection, wait for an SPS block
							if (bNewConn && buf[4] != 0x67)
								continue;
							
							// The decoder gets the block from iOffset on; blocks whose first NAL
							// header byte is 0x9 are passed with their first 6 bytes skipped.
							int iOffset = 0;
							if (buf[4] == 0x9) 
								iOffset = 6;
							
							output = decodeVideoFrame(bbSrc, iOffset, iLength-iOffset, iScreenWidth, iScreenHeight);
							if (output != null)
								break;
						}
						else if (strMimeType.startsWith("audio/PCMU")) {														
							// Checked again under _audioLock because another thread may clear
							// _audio between the outer test and the lock.
							if (_audio != null) {
								synchronized (_audioLock) {
									if (_audio != null) {
										AudioPushBlocks audioPushBlocks = (AudioPushBlocks)_audio;
										// The playback format is set once, on the first audio
										// block; _audio must be an AudioPushBlocks, which
										// createAudio provides.
										if (!audioPushBlocks.isInitialized())
											audioPushBlocks.initialize(AudioPushBlocks.ENCODING.G711, 2048);
										audioPushBlocks.addPlaybackBlock(buf, 0, iLength);							
									}
								}
							}
						}
						else if (strMimeType.startsWith("image/jpeg")) {
							
							int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
							
							output = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
							
							if (output != null) {														
								break;								
							}
						}
					}					
				}
				catch (Exception exc) {
					Log.d(TAG, "read frame failed", exc);
				}
				
				// A stream that gave no frame is closed so the next call reconnects rather than
				// reading a possibly broken stream.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();					
				}
			}			
			
			if (output == null && !WebCamUtils.isThreadCancelled())	{			
				logoutIfSessionIsInvalid();
			}
		}
		
		return output;
	}
	
	/**
	 * Closes the live stream and socket and nulls them, so the next streaming call opens a new
	 * connection.
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		
		super.lostFocus();
	}
	
	/**
	 * Probes the camera list with the current headers; no reply or a privilege error means the
	 * session is gone, so the stream is closed and the session logged out.
	 */
	void logoutIfSessionIsInvalid() {
		if (_headers != null) {

			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());				
			synchronized (hostInfo) {			
			
				String strUrl = m_strUrlRoot + String.format("/webman/3rdparty/SurveillanceStation/cgi/camera.cgi?action=enum&UserId=%1$s&statusOnly=true", hostInfo._miscData);
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
				
				if (strHtml == null || strHtml.contains("error_noprivilege")) {			
					lostFocus();
					logout();
				}
				
			}
		}
	}
	
	/**
	 * Sends the logout request only when this instance has headers, then drops them so
	 * getSessionId must rebuild them.
	 */
	@Override
	public void logout() {
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());				
		synchronized (hostInfo) {
		
			if (_headers != null) {
				try {
					// The request must go out even on a cancelled thread and without following
					// redirects; the finally block restores both settings even if the request
					// throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.setAllowRedirect(false);
						
			        String strUrl = m_strUrlRoot + "/webman/logout.cgi";
			        WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);													
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
					WebCamUtils.setAllowRedirect(true);
				}
				
				_headers = null;
				
				hostInfo.close();
			}
		}
		
		super.logout();
	}
	
	/**
	 * getBitmap casts _audio to AudioPushBlocks, so this must keep returning that type.
	 */
	@Override
	public AudioStub createAudio() {
		AudioPushBlocks output = new AudioPushBlocks();
		
		return output;
	}
	
}
