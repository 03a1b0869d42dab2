/*
 * Pulls H.264 frames from an NVR over RTSP, with RTP interleaved on one TCP socket, and optionally
 * plays its G.711 audio. getBitmap opens the socket on the first call: it resolves the RTSP port
 * through getRtspPort, builds the URL in getRtspPath, then sends DESCRIBE, SETUP for video and
 * possibly audio, and PLAY. It then reads RTP packets into a reused buffer until a decodable frame
 * yields a bitmap, and audio packets met on the way go to handleAudio. The socket and session live
 * in fields between calls, and lostFocus tears them down, so the next getBitmap starts over.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.mpeg4.RtspUtils.RtspAudioCallback;
import com.obmetra.mpeg4.RtspUtils.RtspRequest;
import com.obmetra.mpeg4.RtspUtils.RtspResponse;
import com.obmetra.mpeg4.RtspUtils.RtspState;
import com.obmetra.mpeg4.RtspUtils.SdpResponse;
import com.obmetra.mpeg4.RtspUtils.VIDEO_FORMAT;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.impl.AudioPushBlocks.ENCODING;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraAceSeeNvr extends CameraStubMpeg4 implements RtspAudioCallback {
	public static final String CAMERA_ACESEE_NVR = "ACESEE AS-Nxxxx NVR";
	
	/**
	 * Lists the other make and model that this driver also serves, under the CAMERA_ACESEE_NVR
	 * name.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Cantonk", "Cantonk CK-PM9104", CAMERA_ACESEE_NVR),
		};
	}
	/**
	 * Declares a single user-settable port override named "RTSP", which getRtspPort reads by that
	 * exact name.
	 */
	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	static final int CAPABILITIES = 4113;
	
    public CameraAceSeeNvr(CameraProviderInterface provider, String strUrlRoot,
    		String strUsername, String strPassword) {
    	super(provider, strUrlRoot, strUsername, strPassword);
    }

	/**
	 * Uses the port cached in HostInfo when it is positive; otherwise it fetches ini.htm with a
	 * 15000 ms timeout and takes the text between ">rtspserverport=" and "<", so
	 * ">rtspserverport=554<" gives 554. A positive "RTSP" override replaces the parsed value, and
	 * only a positive result is cached. The override is consulted only on a cache miss. The method
	 * returns -1 when nothing parses.
	 */
	int getRtspPort() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iRtspPort = hostInfo._iMediaPort;
		if (iRtspPort <= 0) {
			String strUrl = m_strUrlRoot + "/ini.htm";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		    final String STR_MAR = ">rtspserverport=";
		    String strRtspPort = StringUtils.getValueBetween(strText, STR_MAR, "<");
		    iRtspPort = StringUtils.toint(strRtspPort, -1);
		    
			int iOverridePort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iOverridePort > 0) {
				iRtspPort = iOverridePort;
			}
			if (iRtspPort > 0) {
				hostInfo._iMediaPort = iRtspPort;
			}
		}
	    return iRtspPort;
	}

	/**
	 * The camera instance is 1-based. "3" gives offset 2 and path part "21", and a missing or
	 * unparsable instance defaults to 1, giving "01".
	 */
	String getRtspChannelStreamPart() {
		int iCamOffset = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strPart = String.valueOf(iCamOffset) + "1";
		return strPart;
	}
	
	/**
	 * Returns null without touching the pointers when no port is known. Otherwise it fills
	 * pRtspPort, and fills pHost and pSsl from the root URL, then appends the channel part to the
	 * root rewritten for RTSP on that port.
	 */
	String getRtspPath(Ptr<String> pHost, Ptr<Integer> pRtspPort, Ptr<Boolean> pSsl) {
		String strRtspUrl = null;
		
		int iRtspPort = getRtspPort();
		
	    if(iRtspPort > 0) {
	    	if (pRtspPort != null) {
	    		pRtspPort.set(iRtspPort);
	    	}
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, pSsl);

			String strRtspPath = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iRtspPort);
			strRtspUrl = strRtspPath + "/" + getRtspChannelStreamPart();
	    }
	    return strRtspUrl;
	}

	/**
	 * Session state kept across getBitmap calls. A null _s means no session, and the next call
	 * rebuilds everything.
	 */
	VIDEO_FORMAT _videoFormat;
	SdpResponse.Stream _videoSdp;
	ENCODING _audioFormat;
	SdpResponse.Stream _audioSdp;
	String _strRtspHttpUrl;
	RtspState _rtspState;
	Socket _s = null;

	/**
	 * A 200 KB buffer that collects the packets of one frame before decoding.
	 */
	static final int VIDEO_SIZE = 1024*200;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		
		try {

			// On a fresh session, leading P-slices are thrown away, because they cannot decode
			// before parameter sets or a keyframe arrive.
			boolean bNewlyCreated = false;
			if (_s == null) {
				bNewlyCreated = true;
			}
				
			if (_s == null) {
				Ptr<String> pHost = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				Ptr<Boolean> pSsl = new Ptr<Boolean>();

				_strRtspHttpUrl = getRtspPath(pHost, pPort, pSsl);
				if (_strRtspHttpUrl == null) {
					return null;
				}
				int iPort = pPort.get();
				_s = WebCamUtils.createSocketAndConnect(pHost.get(), iPort, pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
		
				InputStream in = _s.getInputStream();
				OutputStream out = _s.getOutputStream();
		
				_rtspState = new RtspState();
				
				String strControlPath = null;
				String strAudioControlPath = null;
				{ //  send DESCRIBE
					RtspRequest rtspReq = new RtspRequest("DESCRIBE", _strRtspHttpUrl);
					rtspReq.addRequestHeader("Accept", "application/sdp");
					rtspReq.addRequestHeader("User-Agent", "Client");
					String strAuth = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (strAuth != null) {
						rtspReq.addRequestHeader("Authorization", "Basic " + strAuth);
					}
					
					rtspReq.sendRequest(_rtspState, out);
		
					RtspResponse resp = RtspResponse.readResponse(in);
					// Each early return below leads to the finally block, which calls lostFocus
					// and closes the half-built session.
					if (resp == null || resp.getStatusCode() != 200) {
						return null;
					}
					String strContent = resp.getContent();
					if (strContent == null) {
						return null;
					}
					SdpResponse sdp = SdpResponse.parseSdp(strContent);
					if (sdp == null) {
						return null;
					}
					int iVideoStream = sdp.getFirstStreamIndex(false, true);
					if (iVideoStream < 0) {
						return null;
					}
					_videoSdp = sdp.getStreams().get(iVideoStream);
					strControlPath = _videoSdp.getFirstAttribute("CONTROL");
					if (strControlPath == null) {
						return null;
					}
					// RTP static payload types end at 34, so larger numbers are dynamic and the
					// codec comes from the rtpmap attribute. Only H264 is accepted; any other
					// codec returns null.
					int mpegType = _videoSdp.getPayloadType();
					if (mpegType > 34) {
						String strPayload = _videoSdp.getFirstAttribute("RTPMAP");
						if (StringUtils.contains(strPayload, "H264")) {
							_videoFormat = VIDEO_FORMAT.VIDEO_H264;
							if (!isCodecInited()) {
								setCodec(0, 0);
							}
						}
					}
					if (_videoFormat == null) {
						return null;
					}

					_audioSdp = null;
					_audioFormat = null;
					// Audio is negotiated only when the view is visible and capability 4096 is
					// set, and only for static types 0 and 8.
					if (bIsVisible && hasCapability(4096)) {
						int iAudioStream = sdp.getFirstStreamIndex(true, false);
						if (iAudioStream >= 0) {
							SdpResponse.Stream audioStrm = sdp.getStreams().get(iAudioStream);
							int iAudioPayloadType = audioStrm.getPayloadType();
							if (iAudioPayloadType == 0) { // ulaw
								_audioSdp = audioStrm;
								_audioFormat = ENCODING.G711;
								strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
							} else if (iAudioPayloadType == 8) { // alaw
								_audioSdp = audioStrm;
								_audioFormat = ENCODING.G711a;
								strAudioControlPath = _audioSdp.getFirstAttribute("CONTROL");
							}
						}
		            }
				}

				// The control attribute is appended to the DESCRIBE URL as a relative path.
				String strUrl = _strRtspHttpUrl + "/" + strControlPath;
				{ // send SETUP
					RtspRequest rtspReq = new RtspRequest("SETUP", strUrl);
					// Video uses interleaved channels 0-1 and audio uses 2-3. These channel ids
					// are passed as 0 and 2 to the packet reader in the loop below.
					rtspReq.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=0-1");
					rtspReq.addRequestHeader("User-Agent", "Client");
	            
					String strAuth = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (strAuth != null) {
						rtspReq.addRequestHeader("Authorization", "Basic " + strAuth);
					}
	            
					rtspReq.sendRequest(_rtspState, out);
		
					RtspResponse resp = RtspResponse.readResponse(in);
					if (resp == null || resp.getStatusCode() != 200) {
						return null;
					}
					String strSessionId = resp.getFirstResponseHeader("SESSION");
					if (strSessionId == null) {
						return null;
					}
					// Stored so that later requests carry the session, and so that lostFocus knows
					// a TEARDOWN is due.
					_rtspState.setSessionId(strSessionId);
				}
				
	            if (_audioSdp != null) {
	            	// With no audio player yet, audio is dropped for this session. After the first
	            	// frame, the finally block then tears the session down so that the next call
	            	// repeats SETUP with audio.
	            	if (_audio == null) {
	            		_audioSdp = null;
	            	} else {
						strUrl = _strRtspHttpUrl + "/" + strAudioControlPath;
		                { // send SETUP of audio stream
		                    RtspRequest rtspReq = new RtspRequest("SETUP", strUrl);
		                    rtspReq.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=2-3");
		                    rtspReq.addRequestHeader("User-Agent", "Client");
		                    
		                    String strAuth = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
		                    if (strAuth != null) {
		                        rtspReq.addRequestHeader("Authorization", "Basic " + strAuth);
		                    }
		                    
		                    rtspReq.sendRequest(_rtspState, out);
		                    // The audio SETUP response is read to keep the stream in step but is
		                    // not checked.
		                    RtspResponse.readResponse(in);
		                }
	            	}
	            }

				{ //  send PLAY
					RtspRequest rtspReq = new RtspRequest("PLAY", _strRtspHttpUrl);
					rtspReq.addRequestHeader("Rang", "npt=0.000-");
					rtspReq.addRequestHeader("User-Agent", "Client");
		
					String strAuth = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (strAuth != null) {
						rtspReq.addRequestHeader("Authorization", "Basic " + strAuth);
					}
					
					rtspReq.sendRequest(_rtspState, out);
		
					RtspResponse resp = RtspResponse.readResponse(in);
					if (resp == null || resp.getStatusCode() != 200) {
						return null;
					}
				}
			}


			if (_s != null) {
				InputStream inStream = _s.getInputStream();
	        
				ByteBuffer bbSrc = getVideoByteBuffer(VIDEO_SIZE);
				byte[] buf = bbSrc.array();
	        	
				// Reads at most 50 packets per call. Audio packets are passed to this.handleAudio,
				// and 0xFF is passed as the audio payload type when no audio stream was set up. A
				// negative count ends the loop.
				int iTryCount = 50;
				int iBufPos = 0;
				int iBufSize = 0;
				for (int iTry=0; iTry<iTryCount; iTry++) {
					if (WebCamUtils.isThreadCancelled()) {
						break;
					}
					int iCnt = RtspUtils.getRtspOverTcpRtpPacketVideo(inStream, buf, iBufPos, buf.length, 100, (byte)0, (byte)_videoSdp.getPayloadType(), 
							_videoFormat, (byte)2, _audioSdp == null ? (byte)0xFF : (byte)_audioSdp.getPayloadType(), this);
					if (iCnt < 0) {
						break;
					}
					iBufSize += iCnt;

					if (_videoFormat == VIDEO_FORMAT.VIDEO_H264) {
						// NAL unit type of the received packet
						byte bType = (byte)(buf[iBufPos + 4] & 0x1F);
						if (bNewlyCreated && bType == 1) {
							iBufPos = 0;
							iBufSize = 0;
							continue;
						}
						// SPS, PPS and SEI packets are kept at the front while under 200 bytes in
						// total, and the next packet is appended after them. For example, a
						// 20-byte SPS and an 8-byte PPS followed by a 5000-byte IDR decode as 5028
						// bytes from offset 0.
						if ((bType == 7 || bType == 8 || bType == 6) && iBufSize < 200) {
							iBufPos += iCnt;
							continue;
						}
						
						if (bType == 7 || bType == 5 || bType == 1) {
							bm = decodeVideoFrame(bbSrc, 0, iBufSize, iScreenWidth, iScreenHeight);
						}
					}
					if (bm != null) {
						break;
					}
					// After a failed decode or an unused NAL type, the buffer restarts at 0 for
					// the next packet.
					iBufPos = 0;
					iBufSize = 0;
				}
			}
	        
        } catch (OutOfMemoryError e) {
        	// Frees cached bitmaps and requests garbage collection so that a later call has room
        	// to decode.
        	bm = null;
        	LastBitmapCache.clearCache();
			System.gc();
			android.util.Log.e(TAG, "OutOfMemoryError", e);
	        	
        } catch (Exception e) {
        	bm = null;
        	android.util.Log.d(TAG, "failed to get frame", e);

        } finally {
    		// Tears down when no frame was produced or the view is hidden, so a hidden camera does
    		// not hold a stream open.
    		if (bm == null || !bIsVisible) {
            	lostFocus();
    		} else if (bm != null && _audio != null && _audioFormat != null && _audioSdp == null) {
        		lostFocus();
    		}
        }

    	return bm;
	}

	@Override
	public void lostFocus() {
		// TEARDOWN is sent only once SETUP has set a session id, and its errors are ignored. The
		// socket is closed in every case.
		if (_s != null && _rtspState != null && _rtspState.getSessionId() != null) {
			try {
	            InputStream in = _s.getInputStream();
	            OutputStream out = _s.getOutputStream();
	            
            	if (_strRtspHttpUrl != null) {
                    RtspRequest rtspReq = new RtspRequest("TEARDOWN", _strRtspHttpUrl);
                    
                    rtspReq.addRequestHeader("User-Agent", "Client");
                    
                    rtspReq.sendRequest(_rtspState, out);
	            
                    RtspResponse.readResponse(in);
	            }
			} catch (Exception e) {
				
			}
            _rtspState = null;
		}
		CloseUtils.close(_s);
		_s = null;
	}

	@Override
	public AudioStub createAudio() {
		AudioPushBlocks audio = null;
		// Returns null when the last DESCRIBE chose no audio format, so no audio player is
		// created.
		if (_audioFormat != null) {
			audio = new AudioPushBlocks(_audioFormat, 2048);
		}
		return audio;
	}

   	@Override
	public void handleAudio(byte[] inBuf, int iBufOffset, int iBufLength, byte bTransportId, byte bPayloadType) {
		// Called from the packet reader for each audio payload. _audio is checked again under
		// _audioLock because the unlocked check may be stale, and only an AudioPushBlocks player
		// receives blocks.
		if ((iBufLength > 0) & (inBuf != null)) {
			if (_audio != null) {
				synchronized (_audioLock) {
					if (_audio != null && _audio instanceof AudioPushBlocks) {
						AudioPushBlocks audio = (AudioPushBlocks)_audio;
						audio.addPlaybackBlock(inBuf, iBufOffset, iBufLength);
					}
				}
			}
		}
	}
}
