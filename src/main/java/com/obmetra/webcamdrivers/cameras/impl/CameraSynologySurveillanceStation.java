/*
 * Logs in to a Synology Surveillance Station host and returns camera frames as bitmaps.
 * getSessionId queries the web API to find service paths and the DSM flavour, RSA-encrypts the
 * credentials, posts them to login.cgi and stores the returned cookie in a HostInfo shared per URL
 * root and class, so instances pointing at the same host reuse one session under its lock.
 * getBitmap needs that session first, resolves a camera id, then either fetches a single snapshot
 * or, with the microphone on, reads a multipart live stream carrying H264 video, PCMU audio or
 * JPEG. A failed frame triggers a session probe that clears the shared key so the next call logs
 * in again; lostFocus closes the stream so the next call reconnects.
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

public class CameraSynologySurveillanceStation extends CameraStubMpeg4 {
	static final int CAPABILITIES = 4113;

	public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION = "Synology Surveillance Station";

	/////////////////////
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		/**
		 * Every provider instance reports the same CAPABILITIES value.
		 */
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "May require a Spectator user account. Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.";
		}

	}
	
	//////////////////////////////////////////

	public CameraSynologySurveillanceStation(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Returns the session cookie, or null when a needed field is missing, the login result is not
	 * "success", or no cookie comes back. The whole login runs while holding the shared HostInfo,
	 * so one caller logs in and the others wait, then reuse the stored key.
	 */
	public String getSessionId() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			if (hostInfo._strSessionKey == null) {
				ExtraData extraData = new ExtraData();
				// ExtraData is installed before the login finishes, so a failed attempt still
				// leaves the new object in place, with fields not yet filled.
				hostInfo._miscData = extraData;
				String strUrl;
				String strHtml;
				
				strUrl = m_strUrlRoot + "/webapi/query.cgi?api=SYNO.API.Info&method=query&version=1&query=all";
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

				String strEncryptionPath = StringUtils.getValueBetween(strHtml, "SYNO.API.Encryption", "}");
				strEncryptionPath = StringUtils.getValueBetween(strEncryptionPath, "path\":\"", "\"");

				String strSurveillanceStationPath = StringUtils.getValueBetween(strHtml, "SYNO.SurveillanceStation.Info", "}");
				strSurveillanceStationPath = StringUtils.getValueBetween(strSurveillanceStationPath, "path\":\"", "\"");
				// Both service paths are required; without either one, no login is attempted and
				// no session is stored.
				if (strEncryptionPath == null || strSurveillanceStationPath == null) {
					return null;
				}
				
				// DSM 4.0 or 4.1?
				final int iDsmVersion;
				// The presence of SYNO.API.Auth in the API list selects the 4.1 login flow;
				// otherwise the 4.0 flow through index.cgi is used.
				if (strHtml.contains("SYNO.API.Auth")) {
					iDsmVersion = 41;
				} else {
					iDsmVersion = 40;
				}
				
				strUrl = m_strUrlRoot + String.format("/webapi/%1$s?api=SYNO.SurveillanceStation.Info&method=GetInfo&version=1", strSurveillanceStationPath);
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

				String str3rdPartyPath = StringUtils.getValueBetween(strHtml, "path\":\"", "\"");
				// A trailing slash is removed because later URLs append "/cgi/…"; for example
				// "/x/SurveillanceStation/" becomes "/x/SurveillanceStation".
				if (str3rdPartyPath != null && str3rdPartyPath.endsWith("/")) {
					str3rdPartyPath = str3rdPartyPath.substring(0, str3rdPartyPath.length() - 1);
				}
				if (str3rdPartyPath == null) {
					str3rdPartyPath = "/webman/3rdparty/SurveillanceStation";
				}

				final String strAuthPost;
				
				if (iDsmVersion == 40) {
					// 4.0
					extraData._strWebMan = "";
					// The 4.0 flow takes the camera id straight from the configured instance, so
					// getBitmap skips its camera enumeration for this instance.
					_strCamId = getCamInstance();
					
					strUrl = m_strUrlRoot + "/index.cgi";
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
					String strCipherKey = StringUtils.getValueBetween(strHtml, "cipherKey\" : \"", "\"");
					String strCipherToken = StringUtils.getValueBetween(strHtml, "cipherToken\" : \"", "\"");
					String strPublicKey = StringUtils.getValueBetween(strHtml, "publicKey\" : \"", "\"");
					String strServerTime = StringUtils.getValueBetween(strHtml, "server_time\" : ", "\n");
					if (strCipherKey == null || strCipherToken == null || strPublicKey == null || strServerTime == null) {
						return null;
					}

					// The token value is shifted to server time: with server_time 1000 and local
					// seconds 990, the bias is 10, and the token field gets 990 + 10 = 1000.
					long lTimeBias = Long.valueOf(strServerTime) - (System.currentTimeMillis() / 1000);
					long lClientTime = (System.currentTimeMillis() / 1000);

					final String strAuth = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d",
							EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()),
							lClientTime,
							strCipherToken,
							(System.currentTimeMillis() / 1000) + lTimeBias);

					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					// The 4.0 page supplies the modulus as a hex string; the exponent is fixed.
					BigInteger modulus = new BigInteger(strPublicKey, 16);
					BigInteger pubExp = new BigInteger("10001", 16);
					RSAPublicKeySpec ks = new RSAPublicKeySpec(modulus, pubExp);
					RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(ks);

					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.ENCRYPT_MODE, pubKey);
					final String cipherText = EncodingUtils.base64Encode(cipher.doFinal(strAuth.getBytes()));

					// The encrypted credentials are posted under the server-chosen cipherKey
					// parameter name, together with action=login.
					strAuthPost = String.format("%1$s=%2$s&action=login", strCipherKey, EncodingUtils.urlEncode(cipherText));
				} else {
					// 4.1
					extraData._strWebMan = "/webman";
					_strCamId = null;

					strUrl = m_strUrlRoot + String.format("/webapi/%1$s?format=module&api=SYNO.API.Encryption&method=getinfo&version=1", strEncryptionPath);
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
					String strCipherKey = StringUtils.getValueBetween(strHtml, "cipherkey\":\"", "\"");
					String strCipherToken = StringUtils.getValueBetween(strHtml, "ciphertoken\":\"", "\"");
					String strPublicKey = StringUtils.getValueBetween(strHtml, "public_key\":\"", "\"");
					String strServerTime = StringUtils.getValueBetween(strHtml, "server_time\":", "}");
					if (strCipherKey == null || strCipherToken == null || strPublicKey == null || strServerTime == null) {
						return null;
					}
					long lTimeBias = Long.valueOf(strServerTime) - (System.currentTimeMillis() / 1000);
					long lClientTime = (System.currentTimeMillis() / 1000);

					final String strAuth = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d",
							EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()),
							lClientTime,
							strCipherToken,
							(System.currentTimeMillis() / 1000) + lTimeBias);

					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					final BigInteger modulus;
					// A 1024-character key is read as a hex modulus; any other length is
					// base64-decoded and 512 bytes from offset 33 are taken as an unsigned
					// modulus, since signum 1 keeps the value positive.
					if (strPublicKey.length() == 1024) {
						modulus = new BigInteger(strPublicKey, 16);
					} else {
						byte[] bufPublicKeyInfo = EncodingUtils.base64Decode(strPublicKey);
						byte[] bufPublicKey = new byte[512];
						System.arraycopy(bufPublicKeyInfo, 33, bufPublicKey, 0, bufPublicKey.length);
						modulus = new BigInteger(1, bufPublicKey);
					}

					BigInteger pubExp = new BigInteger("10001", 16);
					RSAPublicKeySpec ks = new RSAPublicKeySpec(modulus, pubExp);
					RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(ks);

					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.ENCRYPT_MODE, pubKey);
					final String cipherText = EncodingUtils.base64Encode(cipher.doFinal(strAuth.getBytes()));

					// Unlike 4.0, the 4.1 post also sends client_time in plain text next to the
					// ciphertext.
					strAuthPost = String.format("%1$s=%2$s&client_time=%3$d",
							strCipherKey,
							EncodingUtils.urlEncode(cipherText),
							lClientTime);
				}

				List<Header> responseHeaders = new ArrayList<Header>();
				// _strWebMan puts login.cgi at the root for 4.0 and under /webman for 4.1.
				strUrl = m_strUrlRoot + extraData._strWebMan + "/login.cgi";
				strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strAuthPost, responseHeaders);
				String strValue = StringUtils.getValueBetween(strHtml, "result\" : \"", "\"");
				
				if (!StringUtils.equals(strValue, "success")) {
					// Recording 401 as the last URL response lets callers tell a rejected login
					// apart from a network failure.
					WebCamUtils.getLastUrlResponse().set(null, 401/*Unauthorized*/, -1, null);
					return null;
				}

				// If the login succeeds but no cookie is found, the session key stays null and the
				// method returns null.
				final String strCookie = WebCamUtils.getCookie(responseHeaders);
				if (strCookie != null) {
					hostInfo._strSessionKey = strCookie;
					hostInfo._miscString = str3rdPartyPath;
					extraData._strSurveillanceStationPath = strSurveillanceStationPath;
					// Clearing _headers makes the block below rebuild them with the new cookie.
					_headers = null;
				}
			}		
			// Instances that find a key already stored by another instance build their own Cookie
			// header here without logging in.
			if (hostInfo._strSessionKey != null && _headers == null) {
				_headers = new ArrayList<Header>();
				_headers.add(new Header("Cookie", hostInfo._strSessionKey));
			}
			String strSessionKey = hostInfo._strSessionKey;
			return hostInfo._strSessionKey;
		}
	}

	//////////////////////////////

	String _strCamId;
	
	/**
	 * Needs a session first, then resolves the camera id once per instance, then picks snapshot or
	 * stream mode by the microphone state. Returns null on any failure, after probing the session
	 * when the thread was not cancelled.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		try {
			String strSessionKey = getSessionId();
			if (strSessionKey == null) {
				return null;
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "get session failed", e);
			return null;
		}

		///////////////////

		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		if (_strCamId == null) {
			// The response of this first request is discarded; only the enum request below is
			// parsed.
			String strUrl = m_strUrlRoot + String.format("%1$s/cgi/", hostInfo._miscString);
			@SuppressWarnings("unused")
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);

			strUrl = m_strUrlRoot + String.format("%1$s/cgi/camera.cgi?action=enum&UserId=1027", hostInfo._miscString);
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);

			// An empty camera list from camera.cgi switches to the SurveillanceStation.Camera List
			// web API, using the path saved at login.
			if (StringUtils.contains(strHtml, "\"camera\":[]")) {
				// surveillance station
				ExtraData extraData = (ExtraData) hostInfo._miscData;
				strUrl = m_strUrlRoot + String.format("/webapi/%1$s?start=0&limit=100&needMask=true&blSkipLoadGblStore=null&blFromCamList=true&blIncludeDeletedCam=false&privCamType=3&basic=true&streamInfo=true&blPrivilege=false&camStm=1&blServerChecked=true&ownerDsId=0&blIncludeCamList=true&api=SYNO.SurveillanceStation.Camera&method=List&version=8", extraData._strSurveillanceStationPath);
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
			}

            if (strHtml != null) {
    			// {"total": 2, "data": {"camera": [ { blIsIpDirty:false, description :"foo", deleted:false, ip:... }, ...]}}
            	strHtml = strHtml.replaceAll(" ", "");
            	// The channel minus one is a zero-based index: the loop reads "id" values in order
            	// and keeps the one read on that iteration, so channel 3 keeps the third id. With
            	// fewer ids, the loop breaks early and the fallback below applies.
            	int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
            	Ptr<Integer> pStart = new Ptr<Integer>(0);
            	for (int iIter=0; iIter<=iCamInstance; iIter++) {
                	String strValue = StringUtils.getValueBetween(strHtml, "\"id\":", ",", pStart);
                	if (strValue == null) {
                		break;
                	} else if (iIter == iCamInstance) {
                		_strCamId = strValue;
                	}
            	}
            }
			if (_strCamId == null) {
				_strCamId = getCamInstance();
			}
		}

		// Snapshot mode first closes any open stream, so switching away from audio leaves no
		// socket open.
		if (!isMicrophoneOn()) {
			lostFocus();
			
			Ptr<Integer> pStreamId = new Ptr<Integer>();
			CameraUtils.getChannelAndStream(m_strCamInstance, pStreamId, 1, 2);
			// pStreamId is filled by getChannelAndStream and passed as camStm, so "3,2" selects
			// stream 2 of the third camera.
			String strUrl = m_strUrlRoot + String.format("%1$s/cgi/snapshot.cgi?cam_id=%2$s&preview=1&camStm=%3$d", hostInfo._miscString, _strCamId, pStreamId.get());			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, _headers);
			if (bmp == null && !WebCamUtils.isThreadCancelled()) {
				logoutIfSessionIsInvalid();
			}
		} else {
			///////////////////////////////////////////////////////////////////////////////////////////

			boolean bNewConn = false;

			// bNewConn marks a stream opened in this call, whose H264 frames are skipped until a
			// start frame appears.
			if (_is == null) {
				bNewConn = true;
			}
			
			if (_is == null) {
				// The session cookie goes in the query string as well as in the Cookie header.
				String strUrl = m_strUrlRoot + String.format("%1$s/cgi/liveview_src.cgi?isFromPlugin=1&camera=%2$s&cookie_cms=%3$s&isCrossSite=0", hostInfo._miscString, _strCamId, hostInfo._strSessionKey);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The block boundary comes from the response headers, with END_MARKER_BINARY
					// as the default.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
		        } catch (Exception e) {
		        	Log.d(TAG, "create mjpeg connection failed", e);
		        }
			}
			
			// on a new connection, H264 decoding only starts at a starting frame
			
			if (_is != null) {
				final ByteBuffer bbSrc = getVideoByteBuffer(640 * 480 * 2);
				final byte[] buf = bbSrc.array();

				try {
					int iTries = 0;
					int iMaxTries = 60;
					// At most 60 blocks are read per call; the loop also stops when the thread is
					// cancelled or the "Cont" marker is no longer found.
					while (iTries < iMaxTries && !WebCamUtils.isThreadCancelled() && ResourceUtils.skipUntilMarker(_is, 512, (byte) 'C', (byte) 'o', (byte) 'n', (byte) 't')) {
				    	Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
						final int iLength = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, 2097152, pBlockHeaders);
						if (iLength < 0) {
							break;
						}
						// The key omits the "Cont" bytes that the marker search looked for.
						String strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "ent-Type: ", "\n");
						if (strMimeType.startsWith("image/H264")) {
							if (!isCodecInited()) {
								setCodec(0, 0);
							}
							// buf[4] is 0x67 for a usable frame or 0x27 for a garbled starting frame
							if (!bNewConn || buf[4] == 0x67 || buf[4] == 0x27) {
								int iLengthToUse = 0;
								// some blocks have 6 extra bytes at start of H264 block
								if (buf[4] == 0x09) {
									iLengthToUse = 6;
								}
								// A decoded bitmap ends the loop; an undecodable frame just moves
								// on to the next block, within the try limit.
								bmp = decodeVideoFrame(bbSrc, iLengthToUse, iLength - iLengthToUse, iScreenWidth, iScreenHeight);
								if (bmp != null) {
									break;
								}
							}
						} else if (strMimeType.startsWith("audio/PCMU")) {
							if (_audio != null) {
								// _audio is checked again inside the lock, because it may be
								// cleared between the first check and acquiring the lock.
								synchronized (_audioLock) {
									if (_audio != null) {
										AudioPushBlocks audioPushBlocks = (AudioPushBlocks) _audio;
										if (!audioPushBlocks.isInitialized()) {
											// The player is set up lazily on the first PCMU block
											// as G711 with a 2048 block size.
											audioPushBlocks.initialize(AudioPushBlocks.ENCODING.G711, 2048);
										}
										audioPushBlocks.addPlaybackBlock(buf, 0, iLength);
									}
								}
							}
						} else if (strMimeType.startsWith("image/jpeg")) {
							int iScaleDown = getScaleState().getScaleDown(bIsVisible);
							bmp = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
							if (bmp != null) {
								break;
							}
						}
						iTries++;
					}
				} catch (Exception e) {
					Log.d(TAG, "read frame failed", e);
				}
				// Closing on failure or interrupt makes the next call reconnect, with bNewConn set
				// again.
				if (bmp == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			if (bmp == null && !WebCamUtils.isThreadCancelled()) {
				logoutIfSessionIsInvalid();
			}
			///////////////////////////////////////////////////////////////////////////////////////////
		}
		return bmp;
	}
	
	/**
	 * Stream state persists across getBitmap calls so that consecutive frames reuse one
	 * connection; lostFocus is what closes it.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
    @Override
    public void lostFocus() {
    	// Both the stream and its socket are closed and nulled before the base class runs, so the
    	// next getBitmap opens a fresh connection.
    	CloseUtils.close(_is);
    	_is = null;
    	WebCamUtils.close(_s);
    	_s = null;
        super.lostFocus();
    }

	/**
	 * Probes initdata.cgi with the current cookie; a missing reply or a reply without
	 * "external_ip" clears the shared key and this instance's headers, so the next getSessionId
	 * logs in again. Instances without headers skip the probe.
	 */
	void logoutIfSessionIsInvalid() {
		if (_headers != null) {
			// test if session is still valid
			// if not valid, then clear it so we can redo it next time

			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized(hostInfo) {
				 ExtraData extraData = (ExtraData) hostInfo._miscData;
				 String strUrl = m_strUrlRoot + extraData._strWebMan + "/initdata.cgi?action=external_ip";
				 String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
				 if (strHtml == null || !strHtml.contains("external_ip")) {
					 hostInfo._strSessionKey = null;
					 _headers = null;
				 }
			}
		}
	}

	//////////////////////
	
	@Override
    public void logout() {
		// The logout request is sent even on a cancelled thread, and the session is dropped only
		// when the request call returned normally; the base logout always runs.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			if (hostInfo._strSessionKey != null) {
				boolean bSuccess = false;
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					
					String strUrl = m_strUrlRoot + String.format("%1$s/cgi/logout.cgi", hostInfo._miscString);
					@SuppressWarnings("unused")
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
					bSuccess = true;
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
					
					if (bSuccess) {
						hostInfo._strSessionKey = null;
						_headers = null;
					}
				}
			}
		}
		super.logout();
    }

	//////////////////////
	// AUDIO

	@Override
	public AudioStub createAudio() {
		// The stream loop casts _audio to AudioPushBlocks and pushes PCMU blocks into it, so this
		// type must match that cast.
		AudioPushBlocks output = new AudioPushBlocks();
		return output;
	}

	//////////////////////

	protected List<Header> _headers;

	/////////////////
	
	class ExtraData {
		/**
		 * "" for DSM 4.0 and "/webman" for 4.1; it prefixes login.cgi and initdata.cgi.
		 */
		String _strWebMan;
		/**
		 * The SurveillanceStation.Info path from the API list, reused for the Camera List fallback
		 * in getBitmap.
		 */
		String _strSurveillanceStationPath;
	}
	
}
