/*
 * Supplies frames, PTZ control and audio for a family of web cameras that share one HTTP
 * interface. getBitmap prefers, in order: a snapshot when the view is hidden, the last frame
 * decoded by an AudioFfmpeg player, and frames read from a multipart AVC stream. It then falls
 * back to the full feed and finally to a snapshot. The open stream lives in _is, _s and endMarker
 * until lostFocus closes it. Audio blocks found in that stream are pushed into an AudioPushBlocks
 * player, whose codec createAudio picks from the stream headers. Pan, zoom and extra-button
 * methods send one HTTP GET chosen by _iPtzType and report success when the reply contains "OK".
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
import com.obmetra.mpeg4.Mpeg4Utils;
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

/**
 * Acts as the AudioFfmpeg.PlaybackUrlCallback itself, so an AudioFfmpeg built in createAudio asks
 * this object for its RTSP address through getRtspPlaybackUrl.
 */
public class CameraWisonA5P201 extends CameraStubMpeg4 implements AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_WISON_A5P201 = "WS-A5P201";
	public static final String CAMERA_IPCX_HD20M410 = "IPCX-HD20M410";
	public static final String CAMERA_PLANET_ICA_4130S = "Planet ICA-4130S";

	public static final String CAMERA_MILESIGHT_CAMERA = "Milesight Camera";


	public static final String CAMERA_SHANY_SNC218 = "Shany SNC-218";
	public static final String CAMERA_AMOVISION_AM_Q15324 = "Amovision AM-Q15324";
	public static final String CAMERA_JETVIEW_M820T1A = "Jetview M820T1A";

	public static final String CAMERA_ARLOTTO_AR = "arlotto AR series";



	/**
	 * Lists two extra make/display names that resolve to internal model constants, so they reuse
	 * this driver. Wision maps to the WS-A5P201 behaviour and Recovision to the Milesight
	 * behaviour, which selects PTZ set 1 in the constructor.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return
			new CameraProviderInterface.CompatibleMakeModel[]{
					new CameraProviderInterface.CompatibleMakeModel("Wision", "Wision WS-C5V12", CAMERA_WISON_A5P201),
					new CameraProviderInterface.CompatibleMakeModel("Recovision", "Recovision Camera", CAMERA_MILESIGHT_CAMERA)
			};
	}

	/**
	 * Describes the model to the camera list with the shared CAPABILITIES value, and declares that
	 * it is not a DVR.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory, _strModel;
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Lower resolution if video fails. Select g711 / 8bit audio codec in camera's settings.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}

		/**
		 * Exposes a single overridable port, labelled RTSP; getPortOverrides feeds these values
		 * into the RTSP URL helpers in getRtspPlaybackUrl.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}

	}


	/**
	 * Passed unchanged to every CameraProvider through its super constructor.
	 */
	final static int CAPABILITIES = 4361;


	/**
	 * Feed index 0 (the default) uses the low path and feed index 1 uses the full path. Both
	 * request audiostream=1, so audio blocks arrive interleaved with video blocks in the same
	 * multipart stream.
	 */
	final static String URL_PATH_VIDEO_LOW = "/ipcam/avccif.cgi?audiostream=1";
	final static String URL_PATH_VIDEO = "/ipcam/avc.cgi?audiostream=1";
	/**
	 * Kept in encoded form and passed through EncodingUtils.decodeVar on every snapshot request
	 * before being appended to the URL root.
	 */
	final static String URL_PATH_IMAGE = "_.-*JfmudCZQUKHEkhIwhCGhQmOAcZGhZsOQgMBRcrJRJDFgMqdRUYFxc3OAMMGA==";


	public CameraWisonA5P201(CameraProviderInterface cameras,
			String urlRoot, String username, String password) {
		super(cameras, urlRoot, username, password);

		setCodec(0, 0);

		// pick the PTZ command set for the make/model
		final String cameraMakeModel = cameras.getCameraMakeModel();
		// The chosen value is read by every pan, zoom and extra-button method. Any model with no
		// match here, such as CAMERA_WISON_A5P201 or CAMERA_JETVIEW_M820T1A, gets set 0.
		if (CAMERA_PLANET_ICA_4130S.equals(cameraMakeModel) || CAMERA_MILESIGHT_CAMERA.equals(cameraMakeModel)) {
			_iPtzType = 1;
		}else if (CAMERA_IPCX_HD20M410.equals(cameraMakeModel)) { 
			_iPtzType = 2;
		}else if (CAMERA_SHANY_SNC218.equals(cameraMakeModel)) {
			_iPtzType = 3;
		}else if (CAMERA_AMOVISION_AM_Q15324.equals(cameraMakeModel)) {
			_iPtzType = 4;
		}else {
			_iPtzType = 0;
		}
	}
	
	
	/**
	 * Fetches one still image over HTTP with the camera credentials. The scale-down factor depends
	 * on whether the view is visible; a null return means the download or decode failed.
	 */
	Bitmap getSnapshot(boolean bIsVisible) {
		int iSizeDown = getScaleState().getScaleDown(bIsVisible);
		String strUrl = m_strUrlRoot+EncodingUtils.decodeVar(URL_PATH_IMAGE);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iSizeDown);
		return bitmap;

	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap;
		// A hidden view only needs a cheap still, so the stream is not opened when the snapshot
		// works.
		if (!bIsVisible) {
			if ((bitmap=getSnapshot(bIsVisible))!=null)
				return bitmap;
		}
		
		// When createAudio built an AudioFfmpeg with video retrieval, its latest frame takes
		// priority over the HTTP stream.
		bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap!=null)
			return bitmap;
		
		boolean bNewConn = false;



		// Remembers whether this call opened the stream. Gray frames on a fresh connection are
		// tolerated and read past, whereas a gray frame on a reused connection triggers
		// drop-each-frame mode.
		if (_is==null) {
			bNewConn = true;
		}

		if (_is==null) {
			// Option bit 32 forces the connection to be closed after every frame from the start.
			if (isOptionSet(32L)) {
				_bDropConnectionEachFrame = true;
			}
			String strUrl = m_strUrlRoot+((_iFeedIndex==1)?URL_PATH_VIDEO:URL_PATH_VIDEO_LOW);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();

				List<Header> headers = _s.getResponseHeadersMap();

				// The boundary marker comes from the response headers, defaulting to
				// END_MARKER_BINARY; MjpegUtils.getNextBoundaryBlock splits the stream with it.
				endMarker=CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				
				// A 500 on the low feed closes this socket and retries the whole method on the
				// full feed (index 1).
				if (_s.getStatusCode()==500 && _iFeedIndex==0) {
					lostFocus();
					_iFeedIndex=1;
					return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}

			}catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}



		if (_is!=null) {
			try {
				// One reusable buffer holds each block; the same backing array is also handed to
				// the audio player, so audio bytes are consumed before the next read overwrites
				// them.
				ByteBuffer bb = getVideoByteBuffer(327680);

				final byte[] bytes = bb.array();

				Ptr<String> pHeaders = ThreadLocalVariables.getPtrString();
				// Up to 50 blocks are read looking for a usable video frame before the loop gives
				// up.
				final int LOOPS_TO_WAIT = 50;
				for (int i = 0; i<LOOPS_TO_WAIT; i++) {
					if (WebCamUtils.isThreadCancelled())
						break;
					
					int iNextSize = MjpegUtils.getNextBoundaryBlock(_is, endMarker, bytes, 0x200000, pHeaders);
					// A negative size ends the read with no frame, so the connection is closed
					// and the fallbacks below are tried.
					if (iNextSize<0) {
						bitmap = null;
						break;
					}

					final String strMimeType = StringUtils.getValueBetween(pHeaders.get(), "Content-Type: ", "\n");

					// Video blocks are decoded to screen size. A non-gray frame ends the loop at
					// once; a null decode just moves on to the next block.
					if (strMimeType.startsWith("image/avc")) {
						bitmap = decodeVideoFrame(bb, 0, iNextSize, iScreenWidth, iScreenHeight);
						if (bitmap!=null) {
							// A gray frame on a reused connection switches to drop-each-frame mode
							// once and restarts on a fresh connection. If that mode was already
							// on, the gray frame is returned as is.
							if (Mpeg4Utils.isFfmpegGray(bitmap)) {

								if (!bNewConn) {
									if (!_bDropConnectionEachFrame) {
										_bDropConnectionEachFrame = true;
										lostFocus();
										if (!WebCamUtils.isThreadCancelled())
											return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
									}
									break;
								}
							} else {
								break;
							}
						}
					}else
					if (strMimeType.startsWith("audio/wav")) {
						// audio blocks do not count against the frame wait limit
						i = -1;

						
						// The codec name from the first audio block's X-Codec header is kept for
						// the life of this object. createAudio reads it, so audio created before
						// any stream block was seen falls back to AudioFfmpeg.
						if (_strInlineAudioCodec==null) {
							_strInlineAudioCodec = StringUtils.getValueBetween(pHeaders.get(), "X-Codec: ", "\r");
						}

						// The unlocked check skips locking when there is no player; the check is
						// repeated under _audioLock because another thread may replace or clear
						// _audio between the two.
						if (_audio!=null) {
							synchronized(_audioLock) {
								if (_audio!=null && _audio instanceof AudioPushBlocks)
									((AudioPushBlocks)_audio).addPlaybackBlock(bytes, 0, iNextSize);
							}
						}
					}
				}
			}catch (Exception e) {
			}

			// The stream is closed when no frame was found, the thread was interrupted, or drop
			// mode is on. In drop mode every frame therefore costs a new HTTP connection.
			if (bitmap==null || Thread.currentThread().isInterrupted() || _bDropConnectionEachFrame) {
				lostFocus();
				// A failed low feed gets one retry on the full feed; a failed full feed falls
				// through to the snapshot.
				if (bitmap==null && _iFeedIndex==0) {
					_iFeedIndex = 1;
					if (!WebCamUtils.isThreadCancelled())
						return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		
		if (bitmap==null && !WebCamUtils.isThreadCancelled()) {
			bitmap = getSnapshot(bIsVisible);
		}
		return bitmap;
	}
	/**
	 * Open stream state shared between getBitmap calls; null _is means no connection, and
	 * lostFocus resets all three.
	 */
	InputStream _is ;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;


	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}


	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null; 
		switch(_iPtzType) {
		case 0:
			switch(pan) {
			default:
				break;
			case Left:
				strUrl = String.format("%1$s/vb.htm?setptz=FF010004200025", m_strUrlRoot);
				break;
			case Right:
				strUrl = String.format("%1$s/vb.htm?setptz=FF010002200023", m_strUrlRoot);
				break;
			case Up:
				strUrl = String.format("%1$s/vb.htm?setptz=FF010008002029", m_strUrlRoot);
				break;
			case Down:
				strUrl = String.format("%1$s/vb.htm?setptz=FF010010002031", m_strUrlRoot);
				break;
			}
			break;
		case 1:
			switch(pan) {
			default:
				break;
			case Left:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=left%%000.8407668485306203&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			case Right:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=right%%000.8407668485306203&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			case Up:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=up%%000.8407668485306203&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			case Down:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=down%%000.8407668485306203&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			}
			break;
		case 2:
			switch(pan) {
			default:
				break;
			case Left:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=pleft03000%%000.7228703310247511", m_strUrlRoot);
				break;
			case Right:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=right03000%%000.5509865037599825", m_strUrlRoot);
				break;
			case Up:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=ptzup03000%%000.7110823638899615", m_strUrlRoot);
				break;
			case Down:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=pdown03000%%000.9663286704250091", m_strUrlRoot);
				break;
			}
			break;
		case 3:
			switch(pan) {
			default:
				break;
			case Left:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=3&_=1428105619659", m_strUrlRoot);
				break;
			case Right:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=4&_=1428105619659", m_strUrlRoot);
				break;
			case Up:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=1&_=1428105619659", m_strUrlRoot);
				break;
			case Down:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=2&_=1428105619659", m_strUrlRoot);
				break;
			}
			break;
		case 4:
			switch(pan) {
			default:
				break;
			case Left:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF0100041C0021", m_strUrlRoot);
				break;
			case Right:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF0100021C001F", m_strUrlRoot);
				break;
			case Up:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF010008001C25", m_strUrlRoot);
				break;
			case Down:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF010010001C2D", m_strUrlRoot);
				break;
			}
			break;

		}

		boolean bSuccess = false;
		// The request is bracketed by downCmdStart and downCmdEnd(result), with a 15000 timeout,
		// and success means the reply text contains "OK".
		if (strUrl!=null) {
			downCmdStart();
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = StringUtils.contains(strText, "OK");
			downCmdEnd(bSuccess);
		}
		return bSuccess;
	}


	@Override
	public boolean panKeyUp(PanDirection dir) {
		String strUrl = null; 

		// Called before the URL is chosen, so it runs even when no stop request follows.
		upCmdStart(100);

		switch(_iPtzType) {
		case 0:
			strUrl = String.format("%1$s/vb.htm?setptz=FF010000000001", m_strUrlRoot);
			break;
		case 1:
			strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=stop&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case 2:
			strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=pstop00000", m_strUrlRoot);
			break;
		case 3:
			strUrl = String.format("%1$s/vb.htm?ipncptzcmd=0&_=1428105620041", m_strUrlRoot);
			break;
		case 4:
			strUrl = String.format("%1$s/vb.htm?ipncptz=FF010000000001", m_strUrlRoot);
			break;
		}
		

		boolean bSuccess = false;
		if (strUrl!=null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = StringUtils.contains(strText, "OK");
		}
		return bSuccess;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null; 
		switch(_iPtzType) {
		case 0:
			switch(dir) {
			default:
				break;
			case IN:
				strUrl = String.format("%1$s/vb.htm?setptz=ff010020000021", m_strUrlRoot);
				break;
			case OUT:
				strUrl = String.format("%1$s/vb.htm?setptz=ff010040000041", m_strUrlRoot);
				break;
			}
			break;
		case 1:
			switch(dir) {
			default:
				break;
			case IN:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=zoomin%%000.9450765401124954&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			case OUT:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=zoomout%%000.9450765401124954&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			}
			break;
		case 2:
			switch(dir) {
			default:
				break;
			case IN:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=zoomi00000%%000.08688861893895572", m_strUrlRoot);
				break;
			case OUT:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=zoomo00000%%000.7006434608589847", m_strUrlRoot);
				break;
			}
			break;
		case 3:
			switch(dir) {
			default:
				break;
			case IN:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=11&_=1428106024330", m_strUrlRoot);
				break;
			case OUT:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=12&_=1428106024330", m_strUrlRoot);
				break;
			}
			break;
			
		case 4:
			switch(dir) {
			default:
				break;
			case IN:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF010020000021", m_strUrlRoot);
				break;
			case OUT:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF010040000041", m_strUrlRoot);
				break;
			}
			break;
		}
		


		boolean bSuccess = false;
		if (strUrl!=null) {
			downCmdStart();
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = StringUtils.contains(strText, "OK");
			downCmdEnd(bSuccess);
		}
		return bSuccess;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = null; 

		upCmdStart(100);

		switch(_iPtzType) {
		case 0:
			strUrl = String.format("%1$s/vb.htm?setptz=FF010000000001", m_strUrlRoot);
			break;
		case 2:
			strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=pstop00000", m_strUrlRoot);
			break;
		case 3:
			strUrl = String.format("%1$s/vb.htm?ipncptzcmd=0&_=1428105620041", m_strUrlRoot);
			break;
		case 4:
			strUrl = String.format("%1$s/vb.htm?ipncptz=FF010000000001", m_strUrlRoot);
			break;
		}
		
		boolean bSuccess = false;
		if (strUrl!=null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = StringUtils.contains(strText, "OK");
		}
		return bSuccess;
	}

	
	@Override
	public String getRtspPlaybackUrl() {
		String strUrl = null;
		strUrl =  CameraMilesightBSeries.getRtspUrl(m_strUrlRoot, getUsername(), getPassword(), m_strCamInstance, 1, getPortOverrides());
		if (strUrl==null) {
			strUrl = CameraJetviewCamera.getRtspUrl(m_strUrlRoot, getUsername(), getPassword(), m_strCamInstance, 1, getPortOverrides());
		}
		return strUrl ;
	}
	
	
	
	@Override
	public AudioStub createAudio() {
		AudioStub ss = null;
		if ("U-LAW".equals(_strInlineAudioCodec)) {
			ss = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 1024);
		}else {
			
			AudioFfmpeg ffmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
			ss = ffmpeg;
			ffmpeg.setRetrieveVideo(true);
		}
		
		return ss;
	}


	/**
	 * Order defines button indices: 0 focus down, 1 focus up, 2 iris down, 3 iris up.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = 
		{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null; 
		switch(_iPtzType) {
		case 0:
			switch(extra) {
			default:
				break;
			case FOCUS_DECR:
				strUrl = String.format("%1$s/vb.htm?setptz=ff010100000002", m_strUrlRoot);
				break;
			case FOCUS_INCR:
				strUrl = String.format("%1$s/vb.htm?setptz=ff010080000081", m_strUrlRoot);
				break;
			case IRIS_DECR:
				strUrl = String.format("%1$s/vb.htm?setptz=ff010400000005", m_strUrlRoot);
				break;
			case IRIS_INCR:
				strUrl = String.format("%1$s/vb.htm?setptz=ff010200000003", m_strUrlRoot);
				break;
			}
			break;
		case 1:
			switch(extra) {
			default:
				break;
			case FOCUS_DECR:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=focusout%%000.13413983047939837&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			case FOCUS_INCR:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=focusin%%000.13413983047939837&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			case IRIS_DECR:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=irisout%%000.13413983047939837&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			case IRIS_INCR:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=irisin%%000.13413983047939837&user=%2$s&pwd=%3$s&", m_strUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				break;
			}
			break;
		case 2:
			switch(extra) {
			default:
				break;
			case FOCUS_DECR:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=fnear00000%%000.11842226044490606", m_strUrlRoot);
				break;
			case FOCUS_INCR:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=fcfar00000%%000.007947531538914531", m_strUrlRoot);
				break;
			case IRIS_DECR:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=apsub00000%%000.5910507046674223", m_strUrlRoot);
				break;
			case IRIS_INCR:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=apadd00000%%000.8336788545362366", m_strUrlRoot);
				break;
			}
			break;
		case 3:
			switch(extra) {
			default:
				break;
			case FOCUS_DECR:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=10&_=1428106165155", m_strUrlRoot);
				break;
			case FOCUS_INCR:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=9&_=1428106135314", m_strUrlRoot);
				break;
			case IRIS_DECR:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=13&_=1428106224683", m_strUrlRoot);
				break;
			case IRIS_INCR:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=14&_=1428106197532", m_strUrlRoot);
				break;
			}
			break;
		case 4:
			switch(extra) {
			default:
				break;
			case FOCUS_DECR:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF010100000002", m_strUrlRoot);
				break;
			case FOCUS_INCR:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF010080000081", m_strUrlRoot);
				break;
			case IRIS_DECR:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF010400000005", m_strUrlRoot);
				break;
			case IRIS_INCR:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF010200000003", m_strUrlRoot);
				break;
			}
			break;
		}
		

		boolean bSuccess = false;
		if (strUrl!=null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = StringUtils.contains(strText, "OK");
		}
		return bSuccess;

	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null; 

		switch(_iPtzType) {
		case 0:
			switch(extra) {
			default:
				break;
			case FOCUS_DECR:
			case FOCUS_INCR:
			case IRIS_DECR:
			case IRIS_INCR:
				strUrl = String.format("%1$s/vb.htm?setptz=FF010000000001", m_strUrlRoot);
				break;
			}
			break;
		case 2:
			switch(extra) {
			default:
				break;
			case FOCUS_DECR:
			case FOCUS_INCR:
			case IRIS_DECR:
			case IRIS_INCR:
				strUrl = String.format("%1$s/vb.htm?language=ie&ipncptz=pstop00000", m_strUrlRoot);
				break;
			}
			break;
		case 3:
			switch(extra) {
			default:
				break;
			case FOCUS_DECR:
			case FOCUS_INCR:
			case IRIS_DECR:
			case IRIS_INCR:
				strUrl = String.format("%1$s/vb.htm?ipncptzcmd=0&_=1428105620041", m_strUrlRoot);
				break;
			}
			break;
		case 4:
			switch(extra) {
			default:
				break;
			case FOCUS_DECR:
			case FOCUS_INCR:
			case IRIS_DECR:
			case IRIS_INCR:
				strUrl = String.format("%1$s/vb.htm?ipncptz=FF010000000001", m_strUrlRoot);
				break;
			}
			break;
		}
		

		boolean bSuccess = false;
		if (strUrl!=null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = StringUtils.contains(strText, "OK");
		}
		return bSuccess;

	}

	/**
	 * PTZ command set from 0 to 4, fixed in the constructor from the make/model.
	 */
	int _iPtzType;
	
	/**
	 * Null until the first audio block of the HTTP stream arrives.
	 */
	String _strInlineAudioCodec;
	/**
	 * Once true, it stays true for this object, and getBitmap closes the stream after every frame.
	 */
	boolean _bDropConnectionEachFrame;
	/**
	 * 0 selects the low-resolution stream and 1 the full one; getBitmap only ever moves it from 0
	 * to 1.
	 */
	int _iFeedIndex;
	
}
