/*
 * Drives a family of network cameras over HTTP CGI commands. Video comes from a long-lived
 * multipart stream that can carry JPEG, H.264, MPEG-4 and audio blocks, or from single snapshots
 * when streaming is off or has failed. The open socket and its input stream are shared between
 * getBitmap and lostFocus: lostFocus closes them, and the next getBitmap call reconnects.
 * getBitmap sets _bHasAudioInVideoStream when it meets an audio block, and createAudio reads that
 * flag, so the audio object chosen depends on whether a frame was fetched first. Pan, zoom,
 * presets, relay and image adjustments are one-shot GET requests whose reply must contain "OK".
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
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraActi extends CameraStubMpeg4 {
	public static final String CAMERA_ACTI_IP_CAMERA = "ACTi IP Camera";
	public static final String CAMERA_LEVELONE_FCS5053 = "LevelOne FCS-5053";
	public static final String CAMERA_SPECO_TECH_IP_CAMERA = "Speco Tech IP Camera";

	/**
	 * Provider registered under a category and model name, always advertising this class's
	 * CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "Lower resolution/framerate if video/audio stutters. Enter stream number in Ch.# field.";
		}
		public boolean isDvr() {
			return false;
		}
	}
	
	/**
	 * All three entries map to the first category constant, so they share one provider.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi ACM-1231", CAMERA_ACTI_IP_CAMERA),
			new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTI ACM 3401", CAMERA_ACTI_IP_CAMERA),
			new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi TCM-7811", CAMERA_ACTI_IP_CAMERA),
		};
	}
	
	/**
	 * Format templates: %1$s is the URL-encoded user, %2$s the password, and %3$d the stream
	 * number, which fills both MEDIA and Channel.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/cmd/system?GET_STREAM&USER=%1$s&PWD=%2$s";
	static final String URL_PATH_MJPEG2 = "/cgi-bin/cmd/encoder?GET_STREAM&USER=%1$s&PWD=%2$s&MEDIA=%3$d&Channel=%3$d";
	static final String URL_PATH_IMAGE = "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&SNAPSHOT";

	public CameraActi(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Sets the initial scale-down pair that getScaleState().getScaleDown later uses for
		// decoding in getBitmap.
		getScaleState().setInitialScaleDown(2, 4);
	}
	
	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		// Option bit 32 switches the camera to snapshot-only mode. Clearing the bit turns
		// streaming back on, which also undoes a fallback that getBitmap made earlier.
		m_bUseMjpeg = !isOptionSet(32L);
	}
	
	/**
	 * Cleared permanently by getBitmap when a fresh stream connection yields no frame, and reset
	 * only through setBitOptions.
	 */
	boolean m_bUseMjpeg = true;
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		// Snapshot path: it closes any open stream first so a hidden or snapshot-only camera does
		// not keep the socket open.
		if (!bIsVisible || !m_bUseMjpeg) {
			lostFocus();
			
			String strUrl = this.m_strUrlRoot +
				String.format(URL_PATH_IMAGE, 
						getUsernameUrlEncoded(),
						getPasswordUrlEncoded());
			
			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
		} else {
			boolean bNewConn = false;
			// Records whether this call opened the connection, so that only a failure on a
			// brand-new connection triggers the snapshot fallback further down.
			if (_is == null) {
				bNewConn = true;
			}
			
			if (_is == null) {
				String strUrl = null;
				// A non-negative number in the channel field selects the per-stream encoder URL. A
				// missing or unparsable value (-1) selects the default system stream.
				int iCamInstance = StringUtils.toint(this.m_strCamInstance, -1);
				if (iCamInstance < 0) {
					strUrl = this.m_strUrlRoot +
						String.format(URL_PATH_MJPEG, 
								getUsernameUrlEncoded(),
								getPasswordUrlEncoded());
				} else {
					strUrl = this.m_strUrlRoot +
						String.format(URL_PATH_MJPEG2, 
								getUsernameUrlEncoded(),
								getPasswordUrlEncoded(),
								iCamInstance);
				}
		
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The block delimiter comes from the response headers, with END_MARKER_BINARY
					// as the default, and stays valid for this connection only.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					
					// skip the first 2 bytes of the stream
					ResourceUtils.skipBytes(_is, 2);
					
				} catch (Exception e) {
					// On failure _is stays null, so the block below is skipped and bitmap remains
					// null, which leads to the snapshot fallback.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null) {
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	
				try {
					ByteBuffer bb = getVideoByteBuffer(307200);
					byte[] buf = bb.array();
					final Ptr<String> pOutHeaders = ThreadLocalVariables.getPtrString();
					// It reads up to 20 blocks looking for one that decodes to a bitmap. It stops
					// early on cancellation, on a negative read, or as soon as a frame decodes.
					for (int i = 0; i < 20; i++) {
						if (WebCamUtils.isThreadCancelled())
							break;
						// Reads the next block into buf and returns its length. The block's part
						// headers go into pOutHeaders, from which Content-Type is taken.
						final int bytesRead = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, 0x200000, pOutHeaders);
						if (bytesRead < 0)
							break;
			
						final String mime = StringUtils.getValueBetween(pOutHeaders.get(), "Content-Type: ", "\n");
						final String contentType = mime != null ? mime.toLowerCase() : "";
						int offset = 0;
		
						// skip any headers
						if (bytesRead > 44 && buf[0] == 0 && buf[1] == 0 && buf[2] == 1 && buf[3] == (byte) 0xb2) {
							if (!contentType.startsWith("audio/pcm")) {
								offset = 44;
							}
						}
		
						if (contentType != null && contentType.startsWith("image/jpeg")) {
							bitmap = WebCamUtils.decodeBitmapFromBuf(buf, offset, iScaleDown);
							
						} else if (contentType.startsWith("video/h264")) {
							// Initializes the decoder lazily from the first video block. The
							// selector is 0 for H.264 and 1 for MPEG-4, and a stream is assumed
							// not to switch codecs mid-connection.
							if (!isCodecInited())
								setCodec(0, 0);
							bitmap = decodeVideoFrame(bb, offset, bytesRead - offset, iScreenWidth, iScreenHeight);
							
						} else if (contentType.startsWith("video/mpeg4")) {
							if (!isCodecInited())
								setCodec(1, 0);
							bitmap = decodeVideoFrame(bb, offset, bytesRead - offset, iScreenWidth, iScreenHeight);
							
						} else if (contentType.startsWith("audio/pcm")) {
							// Marks the stream as carrying audio so createAudio builds a push-fed
							// player instead of opening a separate audio URL.
							_bHasAudioInVideoStream = true;
							// audio blocks don't count as tries
							i = 0;
							
							if (_audio != null) {
								// _audio can be replaced from another thread, so it is checked
								// again under _audioLock before the cast.
								synchronized (_audioLock
										) {
									if (_audio != null && _audio instanceof AudioPushBlocks) {
										AudioPushBlocks audio = (AudioPushBlocks) _audio;
										// The first block fixes the encoding and block size, and
										// the same pattern repeats below for G.711 µ-law and
										// A-law. The first 28 bytes of each audio block are not
										// passed to playback.
										if (!audio.isInitialized())
											audio.initialize(AudioPushBlocks.ENCODING.PCM_16BIT, 1024);
										audio.addPlaybackBlock(buf, 28, bytesRead - 28);
									}
								}
							}
							
						} else if (contentType.startsWith("audio/g711u")) {
							_bHasAudioInVideoStream = true;
							i = 0;
							
							if (_audio != null) {
								synchronized (_audioLock
										) {
									if (_audio != null && _audio instanceof AudioPushBlocks) {
										AudioPushBlocks audio = (AudioPushBlocks) _audio;
										if (!audio.isInitialized())
											audio.initialize(AudioPushBlocks.ENCODING.G711, 1024);
										audio.addPlaybackBlock(buf, 28, bytesRead - 28);
									}
								}
							}
							
						} else if (contentType.startsWith("audio/g711a")) {
							_bHasAudioInVideoStream = true;
							i = 0;
							
							if (_audio != null) {
								synchronized (_audioLock
										) {
									if (_audio != null && _audio instanceof AudioPushBlocks) {
										AudioPushBlocks audio = (AudioPushBlocks) _audio;
										if (!audio.isInitialized())
											audio.initialize(AudioPushBlocks.ENCODING.G711a, 1024);
										audio.addPlaybackBlock(buf, 28, bytesRead - 28);
									}
								}
							}
						}
						
						if (bitmap != null)
							break;
					}
					
				} catch (Exception e) {
				}
				// Decode or read exceptions are swallowed above. Closing the connection here on no
				// frame or on interrupt makes the next call start a fresh stream.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			
			//Try the picture-based if the MJPEG connection failed on the first try.
			if (bNewConn && bitmap == null) {
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted())
					bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return bitmap;
	}
	
	/**
	 * Set only by getBitmap and never cleared, so once audio has been seen in the stream every
	 * later createAudio call uses the push-fed player.
	 */
	boolean _bHasAudioInVideoStream;
	byte[] endMarker;
	/**
	 * Socket and stream are owned together: lostFocus closes and nulls both, and getBitmap treats
	 * a null _is as "needs reconnect".
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
		
		// The parent's lostFocus runs last, after this class has released its own stream
		// resources.
		super.lostFocus();
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = this.m_strUrlRoot +
			String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=HOME", 
					getUsernameUrlEncoded(),
					getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success is judged only by the reply body containing "OK". A null reply (request failed)
		// gives false.
		boolean bRet = strHtml != null && strHtml.contains("OK");
		return bRet;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is appended unformatted after PTZ_PRESET_GO=.
		String strUrl = this.m_strUrlRoot +
			String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_GO=", 
					getUsernameUrlEncoded(),
					getPasswordUrlEncoded()) + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		boolean bRet = strHtml != null && strHtml.contains("OK");
		return bRet;
	}
	
	String[] _arrPresetNames;
	/**
	 * Fetches and caches up to 10 preset names on first use. For each n it takes the value of
	 * PTZ_PRESET_GET='n,...' and keeps the text after its last comma, so
	 * "PTZ_PRESET_GET='3,a,b,Door'" gives "Door". Parsing stops at the first slot that is missing
	 * or has no usable comma. A failed fetch leaves the cache null, returns null, and is retried
	 * on the next call. iPreset is 1-based and must be 1–10.
	 */
	String getPresetName(int iPreset) {
		if (_arrPresetNames == null) {
			String strUrl = this.m_strUrlRoot +
				String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_GET",
						getUsernameUrlEncoded(),
						getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			if (strHtml != null) {
				_arrPresetNames = new String[10];
				for (int i=0; i < 10; i++) {
					String strValue = StringUtils.getValueBetween(strHtml, "PTZ_PRESET_GET='" + (i+1) + ",", "'");
					int iComma = strValue == null ? -1 : strValue.lastIndexOf(',');
					if (iComma <= 0)
						break;
					String strName = strValue.substring(iComma + 1);
					_arrPresetNames[i] = strName;
				}
			}
		}
		
		String strName = null;
		if (_arrPresetNames != null) {
			strName = _arrPresetNames[iPreset-1];
			if (strName == null) {
				// A slot with no name gets a placeholder such as "Entry_4" for preset 4. The
				// placeholder is cached so later calls give the same name.
				strName = "Entry_" + iPreset;
				_arrPresetNames[iPreset-1] = strName;
			}
		}
		return strName;
	}

	@Override
	public boolean setPreset(int preset) {
		boolean bRet = false;
		String strName = getPresetName(preset);
		if (strName != null) {
			String strUrl = this.m_strUrlRoot +
				String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_SET=%3$d,1,0,0,65535,5,5,7,10,%4$s", 
						getUsernameUrlEncoded(),
						getPasswordUrlEncoded(), preset, strName);
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			bRet = strHtml != null && strHtml.contains("OK");
		}
		return bRet;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bRet = false;
		String strUrl = null;
		// Each direction selects a MOVE command with the argument 2. Direction values outside
		// these four leave strUrl null and return false.
		switch (dir) {
			case Left:
				strUrl = this.m_strUrlRoot +
					"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=LEFT,2";
				break;
			case Right:
				strUrl = this.m_strUrlRoot +
					"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=RIGHT,2";
				break;
				
			case Up:
				strUrl = this.m_strUrlRoot +
					"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=UP,2";
				break;
				
			case Down:
				strUrl = this.m_strUrlRoot +
					"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=DOWN,2";
				break;
		}
		if (strUrl != null) {
			// The whole URL, including the root, is used as the format string to fill in the
			// credentials.
			strUrl = String.format(strUrl,
					getUsernameUrlEncoded(),
					getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strHtml != null && strHtml.contains("OK");
		}
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		// A single STOP command ends motion whatever direction was pressed.
		String strUrl = this.m_strUrlRoot +
			String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=STOP,5,5", 
					getUsernameUrlEncoded(),
					getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bRet = strHtml != null && strHtml.contains("OK");
		return bRet;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bRet = false;
		String strUrl = null;
		String strUrlCont = null;
		// Each zoom direction prepares two commands: a stepped zoom, and a continuous zoom used as
		// a fallback.
		switch (zoom) {
			case IN:
				strUrl = this.m_strUrlRoot +
					String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=TELE,200", 
						getUsernameUrlEncoded(),
						getPasswordUrlEncoded());
				strUrlCont = this.m_strUrlRoot +
					String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=TELE,0x2", 
						getUsernameUrlEncoded(),
						getPasswordUrlEncoded());
				break;
				
			case OUT:
				strUrl = this.m_strUrlRoot +
					String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=WIDE,200", 
					getUsernameUrlEncoded(),
					getPasswordUrlEncoded());
				strUrlCont = this.m_strUrlRoot +
					String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=WIDE,0x2", 
					getUsernameUrlEncoded(),
					getPasswordUrlEncoded());
				break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strHtml != null && strHtml.contains("OK");
			
			// The continuous command is sent only if the stepped one got no "OK" and the thread
			// was not cancelled.
			if (!bRet && !WebCamUtils.isThreadCancelled()) {
				strHtml = WebCamUtils.loadWebCamTextManual(strUrlCont, getUsername(), getPassword(), 15000);
				bRet = strHtml != null && strHtml.contains("OK");
			}
		}
		return bRet;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		String strUrl = this.m_strUrlRoot +
			String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=STOP", 
						getUsernameUrlEncoded(),
						getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			Boolean bRet = strHtml != null && strHtml.contains("OK");
			return bRet;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// The on/off digit is appended straight after "0x1", so the value sent is 0x11 for on and
		// 0x10 for off. Unlike the other commands, the reply must start with "OK".
		String strUrl = this.m_strUrlRoot +
			String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&DIO_OUTPUT=0x1", 
					getUsernameUrlEncoded(),
					getPasswordUrlEncoded()) + 
					(bOn ? "1" : "0");
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			boolean bRet = strHtml != null && strHtml.startsWith("OK");
			return bRet;
	}

	static final int CAPABILITIES = 54047;
	
	@Override
	public AudioStub createAudio() {
		AudioStub audio;
		
		// When audio arrives inside the video stream, the player is fed by getBitmap, and only
		// recording goes through a separate delegate. Otherwise a dedicated audio stream URL is
		// opened for playback.
		if (_bHasAudioInVideoStream) {
			AudioPushBlocks p = new AudioPushBlocks();
			audio = p;
			AudioActiCamera.RecordPart r = new AudioActiCamera.RecordPart(audio, this.m_strUrlRoot, getUsername(), getPassword());
			p.setRecordOnlyDelegate(r);
			
		} else {
			String strUrlPlayback = this.m_strUrlRoot + "/cgi-bin/cmd/system?GET_STREAM=AUDIO";
		
			AudioActiCamera p = new AudioActiCamera(strUrlPlayback, getUsername(), getPassword());
			audio = p;
			AudioActiCamera.RecordPart r = new AudioActiCamera.RecordPart(audio, this.m_strUrlRoot, getUsername(), getPassword());
			p.setRecordOnlyDelegate(r);
		}
		return audio;
	}
	
	boolean _bAutoScanOn;
	
	/**
	 * Returns the text between name=' and the next single quote, so "VIDEO_BRIGHTNESS='60'" gives
	 * "60". It returns null when the marker is not found.
	 */
	public static String getConfigValue(String strHtml, String strName) {
		String ret = null;
		String str = strName + "='";
		int i = strHtml.indexOf(str);
		if (i > 0) {
			i += str.length();
			int iEnd = strHtml.indexOf('\'', i);
			ret = strHtml.substring(i, iEnd);
		}
		return ret;
	}
	
	/**
	 * -1 means "not yet read from the camera". m_iContrast alone serves as the initialized flag in
	 * extraButtonKeyDown.
	 */
	int m_iBrightness = -1;
	int m_iSaturation = -1;
	int m_iContrast = -1;
	String _strImageAdjustmentPath;

	/**
	 * Button numbers index into this array through ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.AUTO_SCAN,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
	};
	
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int iButtonNumber) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels,iButtonNumber);
    }

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButton) {
		boolean bRet = false;
		
		// Every button, including AUTO_SCAN, first needs the image settings loaded. If both query
		// URLs fail, contrast stays -1, the press returns false, and the next press tries again.
		if (m_iContrast == -1) {
			//We need to initialize the values.
			_strImageAdjustmentPath = String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&CHANNEL=1", 
					getUsernameUrlEncoded(),
					getPasswordUrlEncoded());
			String strUrl = m_strUrlRoot + _strImageAdjustmentPath + 
					"&VIDEO_BITRATE&VIDEO_RESOLUTION&VIDEO_FPS_NUM&VIDEO_BRIGHTNESS&VIDEO_CONTRAST&VIDEO_HUE&VIDEO_SATURATION";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml == null) {
				//Try the second URL.
				_strImageAdjustmentPath = String.format("/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1", 
						getUsernameUrlEncoded(),
						getPasswordUrlEncoded());
				strUrl = m_strUrlRoot + _strImageAdjustmentPath + 
						"&VIDEO_BITRATE&VIDEO_RESOLUTION&VIDEO_FPS_NUM&VIDEO_BRIGHTNESS&VIDEO_CONTRAST&VIDEO_HUE&VIDEO_SATURATION";
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			}
			
			// A setting missing from the reply falls back to 50, so a single successful fetch is
			// enough to initialize all three values.
			if (strHtml != null) {
				String strBrightness = getConfigValue(strHtml,"VIDEO_BRIGHTNESS");
				m_iBrightness = StringUtils.toint(strBrightness, 50);
				m_iSaturation = StringUtils.toint(getConfigValue(strHtml,"VIDEO_SATURATION"), 50);
				m_iContrast = StringUtils.toint(getConfigValue(strHtml,"VIDEO_CONTRAST"), 50);
			}
			//Cannot figure it out, fail.
			if (m_iContrast == -1) {
				return bRet;
			}
		}
		
		String strPath = null;
		switch (extraButton) {
			case BRIGHTNESS_DECR:
				// Values move in steps of 10, clamped to 0–100. For example, brightness 95 becomes
				// 100 on increase, and 5 becomes 0 on decrease.
				m_iBrightness = Math.max(0, m_iBrightness-10);
				strPath = _strImageAdjustmentPath + "&VIDEO_BRIGHTNESS=" + m_iBrightness;
				break;
			case BRIGHTNESS_INCR:
				m_iBrightness = Math.min(100, m_iBrightness+10);
				strPath = _strImageAdjustmentPath + "&VIDEO_BRIGHTNESS=" + m_iBrightness;
				break;
				
			case CONTRAST_DECR:
				m_iContrast = Math.max(0, m_iContrast-10);
				strPath = _strImageAdjustmentPath + "&VIDEO_CONTRAST=" + m_iContrast;
				break;
			case CONTRAST_INCR:
				m_iContrast = Math.min(100, m_iContrast+10);
				strPath = _strImageAdjustmentPath + "&VIDEO_CONTRAST=" + m_iContrast;
				break;
				
			case SATURATION_DECR:
				m_iSaturation = Math.max(0, m_iSaturation-10);
				strPath = _strImageAdjustmentPath + "&VIDEO_SATURATION=" + m_iSaturation;
				break;
			case SATURATION_INCR:
				m_iSaturation = Math.min(100, m_iSaturation+10);
				strPath = _strImageAdjustmentPath + "&VIDEO_SATURATION=" + m_iSaturation;
				break;
				
			case AUTO_SCAN:
				// The local flag flips before the request is sent, so it flips even when the
				// camera does not reply "OK".
				_bAutoScanOn = !_bAutoScanOn;
				strPath = String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_TOUR_STATE=",
						getUsernameUrlEncoded(),
						getPasswordUrlEncoded()) +
						(_bAutoScanOn ? "SCAN" : "DISABLE");
				break;

		}

		// Buttons not handled in the switch leave strPath null and return false without sending a
		// request.
		if (strPath != null) {
			String strUrl = m_strUrlRoot + strPath;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strHtml != null && strHtml.contains("OK");
		}
	
		return bRet;
	}
}
