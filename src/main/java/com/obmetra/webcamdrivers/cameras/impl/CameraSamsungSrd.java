/*
 * Pulls frames from a DVR over three sockets, which getBitmap opens in order and keeps in fields
 * between calls. The first is an auth socket on the RTSP port plus one: it carries binary packets
 * framed with "SV" for login and for an authority string, and later carries keep-alives. The
 * second is an RTSP control socket: it sends DESCRIBE, SETUP and PLAY, each with that authority.
 * The third is a data socket on the port named in the SETUP reply, from which RTP payloads are
 * reassembled and decoded into a Bitmap. lostFocus sends TEARDOWN and closes all three sockets,
 * and getBitmap calls it whenever a call ends without an image or the view is hidden.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Each stage of getBitmap runs only while its socket field is null, so after lostFocus nulls them
 * the next call repeats the whole handshake.
 */
public class CameraSamsungSrd extends CameraStubMpeg4 {
	public final static String CAMERA_SAMSUNG_SRD_DVR = "Samsung SRD DVR";
	public final static String CAMERA_SAMSUNG_SDE_DVR = "Samsung SDE DVR";
	public final static String CAMERA_SAMSUNG_SHR_DVR = "Samsung SHR DVR";
	
	/**
	 * Passed unchanged to the provider base class by CameraProvider.
	 */
	static final int CAPABILITIES = 17;
	
	/**
	 * Offers a single make/model entry, whose last argument is the CAMERA_SAMSUNG_SDE_DVR
	 * constant.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SDR DVR", CAMERA_SAMSUNG_SDE_DVR),
				};
	}
	
	/**
	 * RTSP control port used when the URL gives none; the auth socket defaults to this plus one.
	 */
	final static int DEFAULT_PORT = 554;

	final static public String TAG = CameraSamsungSrd.class.getSimpleName();
	
	public CameraSamsungSrd(CameraProviderInterface cameraProvider, String strUrl, String strUsername, String strPassword) {
		super(cameraProvider, strUrl, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		
		String strCamInstance2 = getCamInstance();
		
		// Pads a one-character instance with a leading zero, so "3" becomes "03" and the stream
		// path ends in /live.003.
		if (strCamInstance2.length() == 1) {
			super.setCamInstance("0" + strCamInstance2);
		}
	}
	
	/**
	 * Created on first login and reused to reassemble RTP payloads; after each read it also holds
	 * the payload type that picks the decoder.
	 */
	RtspUtils.RtpHeader _rtpHeader;
	
	/**
	 * Control socket carries RTSP text requests, each ended by one zero byte.
	 */
	Socket _sControl;
	/**
	 * Auth socket carries the binary login, the authority request and the keep-alives.
	 */
	Socket _sAuth;
	
	/**
	 * Data socket delivers the RTP stream; while it is null, no frame is read.
	 */
	Socket _sData;
	
	/**
	 * Login variants: encoded credentials first, a command sequence byte at 0x29, and an
	 * uppercased username; nothing in this class changes them.
	 */
	boolean _bTryObfuscatedLogin = true;
	boolean _bCmdSeqCount = false;
	boolean _bUppercaseUsername = false;
	
	/**
	 * Time in ms of the last keep-alive; 0 means none has been sent on this auth connection, so no
	 * reply is read before the next one.
	 */
	long _lastHeartBeat;
	/**
	 * Set from the SETUP reply; while non-null, lostFocus sends TEARDOWN.
	 */
	String _strSessionId;
	/**
	 * Taken from the auth reply and sent as the Authorization header on every RTSP request.
	 */
	String _strAuthId;
	String _strRtspUrl;
	
	/**
	 * Each 0x2c-byte template is copied into a work buffer before sending; byte 4 holds the packet
	 * length, which internalReadResponse reads back from bytes 4-5.
	 */
	static final byte[] LOGIN_HEADER;
	static final byte[] AUTH_PACKET;
	static final byte[] KEEP_ALIVE_PACKET; 
	
	static {
		// The login packet appends the credential text directly after these 0x2c header bytes.
		LOGIN_HEADER = new byte[0x2c];
		LOGIN_HEADER[0] = 0x53; //S
		LOGIN_HEADER[1] = 0x56; //V
		
		LOGIN_HEADER[4] = 0x3e; //length of packet
		
		LOGIN_HEADER[8] =  0x41; //A
		LOGIN_HEADER[9] =  0x55; //U
		LOGIN_HEADER[10] = 0x54; //T
		LOGIN_HEADER[11] = 0x48; //H
		LOGIN_HEADER[12] = 0x45; //E
		LOGIN_HEADER[13] = 0x4e; //N
		LOGIN_HEADER[14] = 0x54; //T
		LOGIN_HEADER[15] = 0x49; //I
		LOGIN_HEADER[16] = 0x43; //C
		LOGIN_HEADER[17] = 0x41; //A
		LOGIN_HEADER[18] = 0x54; //T
		LOGIN_HEADER[19] = 0x45; //E
		
		LOGIN_HEADER[0x22] = 0x54; //T
		LOGIN_HEADER[0x23] = 0x45; //E
		LOGIN_HEADER[0x24] = 0x58; //X
		LOGIN_HEADER[0x25] = 0x54; //T
		
		AUTH_PACKET = new byte[0x2c];
		AUTH_PACKET[0] = 0x53; //S
		AUTH_PACKET[1] = 0x56; //V
		
		AUTH_PACKET[4] = 0x2c; //length of packet
		
		AUTH_PACKET[8] =  0x44; //D
		AUTH_PACKET[9] =  0x45; //E
		AUTH_PACKET[10] = 0x53; //S
		AUTH_PACKET[11] = 0x43; //C
		AUTH_PACKET[12] = 0x52; //R
		AUTH_PACKET[13] = 0x49; //I
		AUTH_PACKET[14] = 0x42; //B
		AUTH_PACKET[15] = 0x45; //E

		AUTH_PACKET[0x22] = 0x54; //T
		AUTH_PACKET[0x23] = 0x45; //E
		AUTH_PACKET[0x24] = 0x58; //X
		AUTH_PACKET[0x25] = 0x54; //T
		
		KEEP_ALIVE_PACKET = new byte[0x2c];
		KEEP_ALIVE_PACKET[0] = 0x53; //S
		KEEP_ALIVE_PACKET[1] = 0x56; //V
		
		KEEP_ALIVE_PACKET[4] = 0x2c; //length of packet
		
		KEEP_ALIVE_PACKET[8] =  0x48; //H
		KEEP_ALIVE_PACKET[9] =  0x45; //E
		KEEP_ALIVE_PACKET[10] = 0x41; //A
		KEEP_ALIVE_PACKET[11] = 0x52; //R
		KEEP_ALIVE_PACKET[12] = 0x54; //T
		KEEP_ALIVE_PACKET[13] = 0x42; //B
		KEEP_ALIVE_PACKET[14] = 0x45; //E
		KEEP_ALIVE_PACKET[15] = 0x41; //A
		KEEP_ALIVE_PACKET[16] = 0x54; //T
		
		KEEP_ALIVE_PACKET[0x22] = 0x42; //B
		KEEP_ALIVE_PACKET[0x23] = 0x49; //I
		KEEP_ALIVE_PACKET[0x24] = 0x4e; //N
		KEEP_ALIVE_PACKET[0x25] = 0x41; //A
		KEEP_ALIVE_PACKET[0x26] = 0x52; //R
		KEEP_ALIVE_PACKET[0x27] = 0x59; //Y
	}
	
	// login, auth, setup, play

	int readResponse(InputStream is, byte[] aTmp) throws IOException { 
		// Same as the three-argument form, with heartbeat messages skipped.
		return readResponse(is, aTmp, true);
	}
	
	int readResponse(InputStream is, byte[] aTmp, boolean ignoreHeartbeats) throws IOException { 
		int iLength = -1;
		
		// Messages with "HE" or "SY" at bytes 8-9 are dropped and the next one is read; a failed
		// read (-1) or any other message ends the loop.
		while (true) {
			iLength = internalReadResponse(is, aTmp);
			
			if (iLength >= 0) {
				if (ignoreHeartbeats) {
					if (aTmp[8] == 'H' && aTmp[9] == 'E') {
						continue;
					} else if (aTmp[8] == 'S' && aTmp[9] == 'Y') {
						continue;
					}
				}
			}
			
			break;
		}
		
		return iLength;
	}
	
	/**
	 * Returns the full message length, header included; it returns -1 for a short header, a
	 * missing SV marker, a length that does not fit aTmp, or a short body.
	 */
	int internalReadResponse(InputStream is, byte[] aTmp) throws IOException { 
		int iRead = ResourceUtils.readIntoBuffer(is, aTmp, 0, 8);
		int iLength = -1;
		
		if (iRead >= 8 && aTmp[0] == 'S' && aTmp[1] == 'V') {
			// The little-endian length counts the 8 header bytes; for example, 0x3e 0x00 gives 62,
			// so 54 body bytes follow.
			int iMessageLength = ((aTmp[4] & 0xff) | ((aTmp[5] & 0xff) << 8));

			iMessageLength -= 8;
			
			// Lengths below 8, and bodies that would overrun aTmp, are refused before any further
			// read.
			if (iMessageLength < 0 || iMessageLength > aTmp.length - 8) {
				return -1;
			}
			
			iRead = ResourceUtils.readIntoBuffer(is, aTmp, 8, iMessageLength);
			
			if (iRead >= iMessageLength) {
				iLength = iMessageLength + 8;
			}
		}
		
		return iLength;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean isVisible) {
		Bitmap result = null;
		
		// With option 32L set, the call counts as hidden: no keep-alive is sent and the session
		// closes after this frame.
		if (isOptionSet(32L)) {
			isVisible = false;
		}
		
		try {
			// Recorded before login so that the marker-byte skip below applies only to frames read
			// on a freshly opened session.
			boolean isLoginConn = (_sAuth == null);
			
			// make sure we got AUTH connection; this is used for heartbeat
				
			if (_sAuth == null) {
				if (_rtpHeader == null) {
					_rtpHeader = new RtspUtils.RtpHeader();
				}
				
				Ptr<String> hostPtr = new Ptr<String>();
				Ptr<Integer> portPtr = new Ptr<Integer>();
				Ptr<Boolean> sslPtr = new Ptr<Boolean>();
				
				int iDefaultPort = getProvider().getDefaultPort();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, hostPtr, portPtr, sslPtr);
				
				_strRtspUrl = "rtsp://" + hostPtr.get() + "/live.0" + getCamInstance();
				
				// Defaults to the RTSP port plus one (554 gives 555); a Control override replaces
				// it.
				int iAuthPort = portPtr.get() + 1;
				
				iAuthPort = StringUtils.toint(getPortOverrides().get("Control"), iAuthPort);
				
				iAuthPort = WebCamUtils.getRealPort(iAuthPort, sslPtr);
				
				// Authentication: try obfuscated login first; if rejected, try standard auth
				_sAuth = WebCamUtils.createSocketAndConnect(hostPtr.get(), iAuthPort, sslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream isAuth = _sAuth.getInputStream();
				OutputStream osAuth = _sAuth.getOutputStream();
				
				// One buffer is reused for each packet and its reply, so every packet is rebuilt
				// from its template before it is sent.
				byte[] aTmp = ResourceUtils.getReadBuf();
				
				System.arraycopy(LOGIN_HEADER, 0, aTmp, 0, LOGIN_HEADER.length);
				
				if (_bCmdSeqCount) {
					aTmp[0x29] = 0x01; //set command seq to 1
				}
				
				boolean bLoggedIn = false;
				
				if (_bTryObfuscatedLogin) {
					aTmp[0x21] = 0x01; // obfuscated login flag
					
					String strUsername = getUsername();
					
					if (_bUppercaseUsername && strUsername != null) {
						strUsername = strUsername.toUpperCase();
					}
					// The username goes through PasswordUtils encoding, and the password is sent
					// as a lowercase hex MD5 digest.
					strUsername = PasswordUtils.encodeSamsungSrd(strUsername);
					String strPassword = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase();
					
					String strLogin = "ID:" + strUsername + "\r\nPW:" + strPassword + "\r\n"; //PW md5 hash must be in lowercase
					
					System.arraycopy(strLogin.getBytes(), 0, aTmp, LOGIN_HEADER.length, strLogin.length());
					
					int iLength = LOGIN_HEADER.length + strLogin.length();
					// Only the low byte of the total length is written; byte 5 keeps its earlier
					// value.
					aTmp[4] = (byte)iLength;
					
					osAuth.write(aTmp, 0, iLength);
					
					int iRead = readResponse(isAuth, aTmp);
					
					// A reply shorter than 0x35 bytes, or without 0x4f at 0x15, ends the call with
					// null. Otherwise byte 44 decides acceptance; if it is not 0x53, the plain
					// login below is tried on the same socket.
					if (iRead < 0x35 || aTmp[0x15] != 0x4f) {
						return null;
					}
					
					if (aTmp[44] == 0x53) {
						bLoggedIn = true;
					}
				}
				
				// The retry sends the stored username and password as plain text.
				if (bLoggedIn == false) {
					aTmp[0x21] = 0x00;
					
					String strUsername = getUsername();
					
					if (_bUppercaseUsername && strUsername != null) {
						strUsername = strUsername.toUpperCase();
					}
					String strLogin = "ID:" + strUsername + "\r\nPW:" + getPassword() + "\r\n";
					System.arraycopy(strLogin.getBytes(), 0, aTmp, LOGIN_HEADER.length, strLogin.length());
					
					int iLength = LOGIN_HEADER.length + strLogin.length();
					aTmp[4] = (byte)iLength;
					
					osAuth.write(aTmp, 0, iLength);

					int iRead2 = readResponse(isAuth, aTmp);
					
					// Acceptance uses the same test as the encoded login: at least 0x35 bytes,
					// with 0x53 at offset 0x2c.
					if (iRead2 < 0x35 || aTmp[0x2c] != 0x53) {
						return null;
					}
				}
				
				System.arraycopy(AUTH_PACKET, 0, aTmp, 0, AUTH_PACKET.length);
				
				if (_bCmdSeqCount) {
					aTmp[0x29] = 0x02; //set cmd seq to 2
				}
				
				// The reply to this request holds the authority line that every RTSP request
				// needs.
				osAuth.write(aTmp, 0, AUTH_PACKET.length);

				int iRead3 = readResponse(isAuth, aTmp);
				
				if (iRead3 < 0) {
					return null;
				}
				
				// The body text starts after the 0x2c-byte header; without an "authority:" match,
				// the call returns null.
				String strResponse = new String(aTmp, 0x2c, iRead3 - 0x2c);
	
				int iStart = StringUtils.indexOf(strResponse, "authority:", 0, true);
				
				if (iStart < 0) {
					return null;
				}
				
				int iEnd = strResponse.indexOf('\r', iStart);
				
				// Ends at the first carriage return after the match and is kept until the sockets
				// are reset.
				_strAuthId = strResponse.substring(iStart, iEnd);
			}
			
			// setup control socket
			
			if (_sControl == null && _sAuth != null) {
				// With 0, the heartbeat check below sends a keep-alive on the first frame but
				// reads no reply, because only a positive value triggers that read.
				_lastHeartBeat = 0; // dont try heartbeat this time
				
				Ptr<String> hostPtr = new Ptr<String>();
				Ptr<Integer> portPtr = new Ptr<Integer>();
				Ptr<Boolean> sslPtr = new Ptr<Boolean>();
				
				int iDefaultPort = getProvider().getDefaultPort();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, hostPtr, portPtr, sslPtr);

				_sControl = WebCamUtils.createSocketAndConnect(hostPtr.get(), portPtr.get(), sslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();
				
				byte[] aTmp = ResourceUtils.getReadBuf();

				StringBuilder strBuf = new StringBuilder();
				
				strBuf.append("DESCRIBE " + _strRtspUrl + " RTSP/1.0\r\n");
				strBuf.append("CSeq: 1\r\n");
				strBuf.append("Accept: application/sdp, application/rtsl\r\n");
				strBuf.append("Authorization: " + _strAuthId + "\r\n\r\n");
				
				byte[] aResult = strBuf.toString().getBytes();
				
				System.arraycopy(aResult, 0, aTmp, 0, aResult.length);
				// The trailing zero byte is part of each write, hence the length + 1.
				aTmp[aResult.length] = 0;
				
				osControl.write(aTmp, 0, aResult.length + 1);
				
				// A single read takes what has arrived, and byte 9 is the first status digit of
				// "RTSP/1.0 2xx". If DESCRIBE or SETUP fails, _sData stays null, no frame is read,
				// and the finally block tears down.
				int iRead = isControl.read(aTmp);
				
				if (iRead >= 16 && aTmp[9] == '2') {
					strBuf = new StringBuilder();
					
					strBuf.append("SETUP " + _strRtspUrl + " RTSP/1.0\r\n");
					strBuf.append("CSeq: 2\r\n");
					strBuf.append("Transport: RTP/AVP/TCP;unicast\r\n");
					strBuf.append("Authorization: " + _strAuthId + "\r\n\r\n");
					
					aResult = strBuf.toString().getBytes();
					
					System.arraycopy(aResult, 0, aTmp, 0, aResult.length);
					aTmp[aResult.length] = 0;
					
					osControl.write(aTmp, 0, aResult.length + 1);
					
					iRead = isControl.read(aTmp);
					
					if (iRead >= 16 && aTmp[9] == '2') {
						String strResponse = new String(aTmp, 0, iRead);
						
						int iStart = StringUtils.indexOf(strResponse, "Session: ", 0, true);
						
						if (iStart >= 0) {
							int iEnd = strResponse.indexOf('\r', iStart);
							
							_strSessionId = strResponse.substring(iStart, iEnd);
							
							// The search starts after the Session line.
							iStart = StringUtils.indexOf(strResponse, "server_port=", iEnd, true);
							
							if (iStart >= 0) {
								iEnd = strResponse.indexOf('\r', iStart);
								
								// If parsing fails, the port falls back to the RTSP port plus two;
								// a Server override wins over both.
								int iDataPort = StringUtils.toint(strResponse.substring(iStart, iEnd), portPtr.get() + 2);
								
								iDataPort = StringUtils.toint(getPortOverrides().get("Server"), iDataPort);
								
								iDataPort = WebCamUtils.getRealPort(iDataPort, sslPtr);
								
								_sData = WebCamUtils.createSocketAndConnect(hostPtr.get(), iDataPort, sslPtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
								_sData.getInputStream();
								OutputStream osData = _sData.getOutputStream();
								
								// send session id on data connection
								
								strBuf = new StringBuilder();
								
								// The data socket receives the session line before PLAY is sent on
								// the control socket.
								strBuf.append("Session: " + _strSessionId + "\r\n");
								
								aResult = strBuf.toString().getBytes();
								
								System.arraycopy(aResult, 0, aTmp, 0, aResult.length);
								aTmp[aResult.length] = 0;

								osData.write(aTmp, 0, aResult.length + 1);
								
								strBuf = new StringBuilder();
								
								strBuf.append("PLAY " + _strRtspUrl + " RTSP/1.0\r\n");
								strBuf.append("CSeq: 3\r\n");
								strBuf.append("Session: " + _strSessionId + "\r\n");
								strBuf.append("Range: clock=20110606T123956Z-\r\n");
								strBuf.append("Speed: +1.0\r\n");
								strBuf.append("Bandwidth: 2048\r\n");
								strBuf.append("Authorization: " + _strAuthId + "\r\n\r\n");
								
								aResult = strBuf.toString().getBytes();
								
								System.arraycopy(aResult, 0, aTmp, 0, aResult.length);
								aTmp[aResult.length] = 0;
								
								osControl.write(aTmp, 0, aResult.length + 1);
								
								iRead = isControl.read(aTmp);
								
								// PLAY must also answer 2xx; otherwise the call returns null and
								// the finally block closes everything.
								if (iRead < 0x10 || aTmp[9] != '2') {
									return null;
								}
							}
						}
					}
				}
			}
			
			// repeat over reading nal and decoding until we get an image or attempts exceeded
			
			if (_sData != null) {
				InputStream isData = _sData.getInputStream();
				
				// Reads at most 20 frames per call and stops early when the thread is cancelled.
				final int MAX_RETRIES = 20;
				
				ByteBuffer bbSrc = getVideoByteBuffer(100 * 1024);
	
				// Payloads are reassembled into this backing array at offset 0, so bbSrc and
				// aDecoderTmp see the same bytes.
				byte[] aDecoderTmp = bbSrc.array();
		
				for (int iTry = 0; iTry < MAX_RETRIES && !WebCamUtils.isThreadCancelled(); iTry++) {
					// A negative length reaches the break below and ends the loop with no image.
					int iVideoKeyLength = _rtpHeader.readPayloadsUntilMarker(isData, 0, aDecoderTmp, 0);
		
					if (iVideoKeyLength >= 0) {
						// Type 93 is decoded as a still image. Types 95, 96 and 97 go to the video
						// decoder, configured by the first such frame; for type 97, decoding
						// starts 32 bytes into the payload.
						if (_rtpHeader._payloadType == 93) { // jpeg
							int iScaleDown = getScaleState().getScaleDown(isVisible);
							result = WebCamUtils.decodeBitmapFromBuf(aDecoderTmp, iScaleDown);
						} else if (_rtpHeader._payloadType == 95) {
							// skip this frame on a new connection when it carries these marker bytes
							if (isLoginConn && aDecoderTmp[0x33] == 0x01 && aDecoderTmp[0x34] == 0x41) {
								continue;
							}
							
							if (!isCodecInited()) {
								setCodec(0, 0);
							}

							result = decodeVideoFrame(bbSrc, 0, iVideoKeyLength, iScreenWidth, iScreenHeight);
						} else if (_rtpHeader._payloadType == 96) {
							if (!isCodecInited()) {
								setCodec(1, 0);
							}

							result = decodeVideoFrame(bbSrc, 0, iVideoKeyLength, iScreenWidth, iScreenHeight);
						} else if (_rtpHeader._payloadType == 97) {
							if (!isCodecInited()) {
								setCodec(1, 0);
							}
							
							result = decodeVideoFrame(bbSrc, 32, iVideoKeyLength, iScreenWidth, iScreenHeight);
						}
						
						// A frame that decodes to nothing is passed over and the next one is read;
						// an unlisted payload type also leaves result null and is passed over.
						if (result == null) {
							continue;
						}
					}
					
					break;
				}
			
				// check if its time to send heartbeat
				
				if (result != null && isVisible && System.currentTimeMillis() - _lastHeartBeat > 10000) {
					// A reply is read for the previous keep-alive, with heartbeat skipping off so
					// that reply is consumed rather than passed over.
					if (_lastHeartBeat > 0) {
						InputStream isAuth = _sAuth.getInputStream();
						
						// get and ignore heartbeat response
						readResponse(isAuth, aDecoderTmp, false);
					}
					
					OutputStream osAuth = _sAuth.getOutputStream();
					
					// The frame is already decoded, so its buffer is reused to build the
					// keep-alive.
					System.arraycopy(KEEP_ALIVE_PACKET, 0, aDecoderTmp, 0, KEEP_ALIVE_PACKET.length);
					
					if (_bCmdSeqCount) {
						aDecoderTmp[0x29] = 0x03; //set cmd seq to 3
					}
					
					osAuth.write(aDecoderTmp, 0, KEEP_ALIVE_PACKET.length);
					
					_lastHeartBeat = System.currentTimeMillis();
				}
			}
		} catch (Exception ex) {
			Log.d(TAG, "get samsung srd", ex);
		} finally {
			if (result == null || !isVisible) {
				lostFocus();
			}
		}
		
		return result;
	}

	@Override
	public void lostFocus() {
		if (_sControl != null && _strSessionId != null) {
			try {
				// teardown connection nicely with goodbye
				
				WebCamUtils.setIgnoreThreadCancelled(true);
				
				byte[] aTmp = ResourceUtils.getReadBuf();
				OutputStream osControl = _sControl.getOutputStream();
		
				String strTearDown = "TEARDOWN " + _strRtspUrl + " RTSP/1.0\r\n";
				
				String strSession = "Session: " + _strSessionId + "\r\n";
				
				String strAuth = "Authorization: " + _strAuthId + "\r\n\r\n";
						
				StringBuilder strBuf = new StringBuilder();
				
				strBuf.append(strTearDown);
				strBuf.append("CSeq: 4\r\n");
				strBuf.append(strSession);
				strBuf.append(strAuth);
				
				byte[] aResult = strBuf.toString().getBytes();
				
				System.arraycopy(aResult, 0, aTmp, 0, aResult.length);
				aTmp[aResult.length] = 0;
				
				osControl.write(aTmp, 0, aResult.length + 1);
				
				// Cleared only after the write succeeds; an exception there is dropped, and the
				// sockets still close below.
				_strSessionId = null;
			} catch (Exception ex) {
				
			} finally {
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
		}
		
		CloseUtils.close(_sData); 
		_sData = null;
		
		CloseUtils.close(_sControl); 
		_sControl = null;
		
		CloseUtils.close(_sAuth); 
		_sAuth = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the default RTSP port, 554.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	/**
	 * Tells the provider layer the capability bits, a custom-port protocol, the port label and
	 * default, and the two named overrides.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return String.format("The default %1$s Port is %2$d. This driver has problem and may drop connections.", getPortLabel(), getDefaultPort());
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "RTSP Port";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public int getPortOverrideCount() {
			// The names Control and Server are the keys getBitmap looks up in getPortOverrides().
			return 2;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			String result = null;
			
			// Any index other than 0 or 1 yields null.
			switch (iIndex) {
			case 0:
				result = "Control";
				break;
			case 1:
				result = "Server";
				break;
			}
			
			return result;
		}
	}
}
