/*
 * Fetches frames, audio and pan/tilt commands from a network camera over HTTP. getBitmap tries up
 * to four URL schemes (two packet streams, then two single-snapshot URLs) and keeps the first that
 * yields a frame. The stream connection stays open in _s across calls: internalGetBitmap reads
 * framed packets through getDataPacket, decodes video packets and pushes audio packets into the
 * AudioPushBlocks made by createAudio. lostFocus closes that connection and clears the
 * audio-listen flag, so the next frame reconnects and sends the audio switch again. Preset, pan,
 * relay and extra-button commands go through loadWebCamTextManual against the root URL that frame
 * fetching resolves.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraEasyNF2611B extends CameraInterface.Stub {
	static final String TAG = CameraEasyNF2611B.class.getSimpleName();
	
	public static final String CAMERA_EASYN_F2_611B = "EasyN F2-611B";
	public static final String CAMERA_EASYN_F2_M137 = "EasyN F2-M137";
	public static final String CAMERA_EASYN_F2_M176 = "EasyN F2-M176";
	public static final String CAMERA_TENVIS_JPT3815W_2014 = "Tenvis JPT3815W 2014";
	
	static final String URL_PATH_MJPEG = "/videostream.cgi?user=%1$s&pwd=%2$s";
	static final String URL_PATH_MJPEG_NOAUTH = "/vjpeg.v";
	static final String URL_PATH_IMAGE = "/snapshot.cgi?user=%1$s&pwd=%2$s";
	static final String URL_PATH_IMAGE_NOAUTH = "/snapshot0.cgi?1";
	
	static final byte [] END_MARKER = {-1, -39, 0, 0};
	
	static final int PACKET_TYPE_VIDEO = 8;
	static final int PACKET_TYPE_AUDIO = 9;
	
	/**
	 * Open stream connection shared between successive internalGetBitmap calls; null means the
	 * next stream call must reconnect, and only lostFocus closes it.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Whether the audio "on" request has been sent over the current connection; lostFocus resets
	 * it so a new connection asks again.
	 */
	boolean _bSentListenToCamera;
	/**
	 * Index of the URL scheme that last produced a frame, or -1 while getBitmap still has to probe
	 * all four.
	 */
	int _iPathIndex = -1;
	/**
	 * Root URL resolved from m_strUrlRoot through RedirectUtils on first use; while it stays null,
	 * frame fetching returns null and retries the resolution on the next call.
	 */
	String _strRealUrlRoot;
	
	public CameraEasyNF2611B(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	/**
	 * Reads one framed packet into bufSrc and stores its type byte in pType. Returns the payload
	 * length, -1 when fewer than 16 header bytes arrive or the signature does not match, -9 when
	 * the declared length is larger than bufSrc, and -10 when the stream ends before the full
	 * payload. All 16 header bytes are consumed, so the next read starts at the payload.
	 */
	int getDataPacket(final InputStream is, 
			byte [] bufSrc, 
			final Ptr<Integer> pType) throws IOException {
		byte [] buf = ResourceUtils.getReadBuf();
		final int HEADER_SIZE = 16;
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, HEADER_SIZE);
		
		// 00 00 01 A5 TT LL LL ...
		// 4 byte signature
		// TT is 0x08 for video, 0x09 for audio
		// 2 bytes for length (little endian)
		int iResult = -1;
		if (iRead >= HEADER_SIZE
			&& buf[0] == 0
			&& buf[1] == 0
			&& buf[2] == 1
			&& buf[3] == (byte) 0xA5) {
			int iType = buf[4];
			pType.set(iType);
			int iLen = ByteUtils.convert2BytesLittleEndianToInt(buf, 5);
			// With the 51200-byte buffer from internalGetBitmap, a declared length of 60000 gives
			// -9 and the payload is left unread in the stream.
			if (iLen > bufSrc.length) {
				iResult = -9;
			} else {
				iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLen);
				if (iRead < iLen) {
					iResult = -10;
				} else {
					iResult = iRead;
				}
			}
		}
		return iResult;
	}
	
	public Bitmap internalGetBitmap(int iPathIndex,
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bResult = null;
		// Resolution is attempted on every call until it succeeds, and never again after that.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot != null) {
			if (iPathIndex == 0 || iPathIndex == 1) {
				try {
					// Connects only when no stream is already open; otherwise reading continues on
					// the existing connection.
					if (_s==null) {
						String strPathTemp;
						if (iPathIndex == 0)
							strPathTemp = URL_PATH_MJPEG; 
						else
							strPathTemp = URL_PATH_MJPEG_NOAUTH;
						
						String strPath = _strRealUrlRoot + String.format(strPathTemp,
								getUsernameUrlEncoded(),
								getPasswordUrlEncoded());
						
						try {
							_s = WebCamUtils.createSocketResponse(strPath, 
									getUsername(),
									getPassword(),
									null,
									WebCamUtils.READ_TIMEOUT,
									null,
									true);
						} catch (Exception e2) {
							Log.d(TAG, "create mjpeg connection failed", e2);
						}
					}
					
					if (_s != null) {
						final int READ_TIMEOUT = 15000;
						InputStream is = _s.getInputStream();
						
						final int MAX_ATTEMPTS = 10;
						int iMaxAttempts = MAX_ATTEMPTS;
						
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						
						// both stream paths deliver raw packets, so the jpeg stream reader is not used for them
						boolean bUseMultipart = (iPathIndex != 0 && iPathIndex != 1);
						if (bUseMultipart) {
							bResult = WebCamUtils.readBitmapFromInputStream(is, 
									false,
									iScaleDown, 
									END_MARKER, 
									null,
									-1);
						} else {
							// Reads at most 10 packets per call, so a run of audio-only packets
							// returns null instead of blocking until a video packet comes.
							for (int i = 0; i < iMaxAttempts
									&& !WebCamUtils.isThreadCancelled();
									i++) {
								// A fresh 51200-byte buffer per packet caps the accepted payload
								// size at that length.
								ByteBuffer bbSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(51200);
								byte [] bufSrc = bbSrc.array();
								
								Ptr<Integer> pType = new Ptr<Integer>();
								int iLen = getDataPacket(is, bufSrc, pType);
								
								// Returning here still runs the finally block; bResult is null at
								// this point, so the connection is closed and the next call
								// reconnects.
								if (iLen < 0) {
									// bad error
									return null;
								}
									
								int iDataOffset = 0;
								int iDataSize = iLen;
								
								int iType = (int) pType.get();
								switch (iType) {
								case PACKET_TYPE_VIDEO:
									bResult = WebCamUtils.decodeBitmapFromBuf(
											bufSrc,
											iScaleDown);
									break;
								
								case PACKET_TYPE_AUDIO:
									// Audio is delivered only when the current _audio object is an
									// AudioPushBlocks, such as the one createAudio returns;
									// otherwise the packet is dropped.
									synchronized (_audioLock) {
										if (_audio != null && (_audio instanceof AudioPushBlocks)) {
											AudioPushBlocks audio = (AudioPushBlocks) _audio;
											audio.addPlaybackBlock(bufSrc, iDataOffset, iDataSize);
										}
									} 
									
									break;
								}
								
								// Stops at the first decoded video frame, leaving any later
								// packets in the stream for the next call.
								if (bResult != null) {
									break;
								}
							}
						}
						
						// tell the camera to start or stop sending audio
						if (!_bSentListenToCamera && isMicrophoneOn()) {
							// Sends "onoff=1" once per connection while the microphone is on, and
							// "onoff=0" once after it is switched off; the flag keeps each request
							// from repeating every frame.
							String strUrl = _strRealUrlRoot + "/cgi-bin/audio.cgi";
							String strPost = "channel=0&onoff=1";
							WebCamUtils.postWebCamTextManual(strUrl,
									getUsername(),
									getPassword(),
									READ_TIMEOUT,
									strPost);
							_bSentListenToCamera = true;
						} else if (_bSentListenToCamera && !isMicrophoneOn()) {
							String strUrl = _strRealUrlRoot + "/cgi-bin/audio.cgi";
							String strPost = "channel=0&onoff=0";
							WebCamUtils.postWebCamTextManual(strUrl,
									getUsername(),
									getPassword(),
									READ_TIMEOUT,
									strPost);
							_bSentListenToCamera = false;
						}
					}
				} catch (Exception e) {
					// keep whatever was decoded before the error
				} finally {
					// Closing on a missed frame also ends the stream after a bad packet or a read
					// error, so a broken connection is not reused.
					if (!bIsVisible || bResult == null || Thread.currentThread().isInterrupted()) {
						// lost focus for good or no more actual data
						lostFocus();
					}
				}
				
			} else if (iPathIndex == 2 || iPathIndex == 3) {
				try {
					String str;
					if (iPathIndex == 2)
						str = URL_PATH_IMAGE;
					else
						str = URL_PATH_IMAGE_NOAUTH;
					
					String strPath = _strRealUrlRoot + String.format(str,
							getUsernameUrlEncoded(), getPasswordUrlEncoded());
					
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					bResult = WebCamUtils.loadWebCamBitmapManual(strPath, 
							getUsername(),
							getPassword(),
							iScaleDown);
				} catch (Exception e) {
					// Unlike the stream path, any error here discards the image.
					bResult = null;
				} finally {
					if (!bIsVisible || bResult == null || Thread.currentThread().isInterrupted()) {
						// lost focus for good or no more actual data
						lostFocus();
					}
				}
			} else {
				// unknown path, no image
				lostFocus();
			}
		}
		
		return bResult;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap result = null;
		// Probes schemes 0 to 3 in order: stream with credentials in the URL, stream without them,
		// snapshot with credentials, snapshot without them. The first success is remembered and
		// returned at once.
		if (_iPathIndex == -1) {
			for (int i = 0; i < 4 && !WebCamUtils.isThreadCancelled(); i++) {
				result = internalGetBitmap(i, 
						iScreenWidth, 
						iScreenHeight, 
						bIsVisible);
				if (result != null) {
					_iPathIndex = i;
					return result;
				}
			}
		}
		
		// Reached when no scheme succeeded; _iPathIndex stays -1, so the next call probes all four
		// again.
		if (_iPathIndex < 0) {
			result = null;
		} else {
			result = internalGetBitmap(_iPathIndex, 
					iScreenWidth,
					iScreenHeight, 
					bIsVisible);
		}
		return result;
	}
	
	@Override
    public void lostFocus() {
		// release the stream connection
		WebCamUtils.close(_s);
		// Clearing the reference is what makes the next stream call open a new connection.
		_s = null;
		_bSentListenToCamera = false;
    }
	
    @Override
    public boolean gotoPreset(int iPreset) {
    	// Relies on _strRealUrlRoot having been resolved by an earlier frame fetch; the request
    	// result is ignored and true is returned.
    	String strPath = "/PTZ+Position" + StringUtils.toStringMinDecimalPlaces(iPreset, 2);
    	String strUrl = _strRealUrlRoot + strPath;
		WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(),
				getPassword(),
				15000);
    	return true;
    }

    @Override
    public boolean panKeyDown(PanDirection direction) {
    	String strPath = null;
		
		boolean bResult = false;
		
		// Any other direction leaves strPath null, so nothing is sent, downCmdStart is not called
		// and false is returned.
		switch (direction) {
		case Left:
    		strPath = "/PTZ+left";
    		break;
    		
    	case Right:
    		strPath = "/PTZ+right";
    		break;
    		
    	case Up:
    		strPath = "/PTZ+up";
    		break;
    		
    	case Down:
    		strPath = "/PTZ+down";
    		break;
		}
		
		if (strPath != null) {
			String strUrl = _strRealUrlRoot + strPath;
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(),
					getPassword(),
					15000);
			bResult = true;
			downCmdEnd(bResult);
		}
		return bResult;
    }
    
    @Override
    public boolean panKeyUp(PanDirection direction) {
		// Sends the same stop request whichever direction was released.
		upCmdStart(50);
		String strUrl = _strRealUrlRoot + "/PTZ+stop";
		WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(),
				getPassword(),
				15000);
    	return true;
    }
    
    @Override
    public boolean setRelay(int iRelay, boolean bOn) {
    	// The request carries only bOn, as value 1 or 0 in setgpioa29value.
    	String strPath = "/cgi-bin/almevent.cgi?channel=0"
                + "&" + "alarmgpioin=1"
                + "&" + "setgpioa29value=" + (bOn ? "1" : "0");
		String strUrl = _strRealUrlRoot + strPath;
		WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(),
				getPassword(),
				15000);
		return true;
    }

	@Override
	public AudioStub createAudio() {
		// Returns the type that the audio packet branch of internalGetBitmap checks for before
		// pushing blocks.
		AudioPushBlocks audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 1024);
		return audio;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	/**
	 * Array order fixes the button index passed to getExtraButtonLabel: 0 horizontal pan, 1
	 * patrol, 2 stop.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels [] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		ExtraButtons.EXTRA_LABEL label = ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
		return label;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bResult = false;
		String strPath = null;
		
		// Each label maps to one PTZ request; a label outside these three sends nothing and
		// returns false.
		switch (extraLabel) {
		case PAN_HORZ:
			strPath = "/PTZ+leftright";
			break;
			
		case PATROL:
			strPath = "/PTZ+auto";
			break;
			
		case STOP:
			strPath = "/PTZ+stop";
			break;
		}
		
		if (strPath != null) { 
			String strUrl = _strRealUrlRoot + strPath;
			WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(),
					getPassword(),
					15000);
			bResult = true;
		}
		
		return bResult;
	}
	
	final static int CAPABILITIES = 4621;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strProduct) {
			// Registers this camera type under the given category and product with the fixed
			// CAPABILITIES value.
			super(strCategory, strProduct, CAPABILITIES);
		}
	}
}
