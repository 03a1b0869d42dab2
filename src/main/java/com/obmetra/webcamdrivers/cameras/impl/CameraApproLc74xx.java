/*
 * Reads frames, audio and controls from network cameras over HTTP. getBitmap opens a multipart
 * stream at the stream.cgi URL and decodes H.264, MPEG-4 or JPEG parts into a frame. Audio parts
 * from that stream go to the playback object. Once the stream fails, getBitmap falls back to
 * single-image requests. The open connection _s and its boundary marker are kept between calls
 * until lostFocus closes them. The audio codec seen in the stream is remembered so that a later
 * createAudio can push those blocks instead of opening a separate audio source.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class CameraApproLc74xx extends CameraStubMpeg4 {

public static final String CAMERA_APPRO_LC74XX = "Appro LC-74xx";

public static final String CAMERA_DLINK_DCS_2310 = "DLink DCS-2310";
public static final String CAMERA_DLINK_DCS_3710 = "DLink DCS-3710";
public static final String CAMERA_DLINK_DCS_4602 = "DLink DCS-4602";
public static final String CAMERA_DLINK_DCS_6513 = "DLink DCS-6513";
public static final String CAMERA_DLINK_DCS_6815 = "DLink DCS-6815";

public static final String CAMERA_HDL_HMS1 = "HDL HMS1 Video Server";
public static final String CAMERA_HDL_HMEG_70P_70DVIR = "HDL HMEG-70P/70DVIR";
public static final String CAMERA_HDL_HMEG_80PIR = "HDL HMEG-80PIR";

public static final String CAMERA_ENEO_GXC_1606M = "eneo GXC-1606M-IR";

/**
 * Capability value passed unchanged to each provider built from CameraProvider.
 */
final static int CAPABILITIES = 21279;

public static class CameraProvider extends CameraProviderInterface.ClassStub {
	public CameraProvider(String strCategory, String strModel) {
		super(strCategory, strModel, CAPABILITIES);
	}
	/**
	 * The Ch.# text mentioned here is what setCamInstance parses into the stream profile number.
	 */
	public String getComment() { return "Select g726 audio codec in camera settings. Enter stream number in Ch.# field."; }
    public boolean isDvr() { return false; }
}
    
/**
 * Maps further marketed models onto the driver names above, so "DLink DCS-4701/3" uses the
 * DCS-4602 entry.
 */
public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
	return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Appro", "Appro AP-HD7411", CAMERA_APPRO_LC74XX),
			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-4701/3", CAMERA_DLINK_DCS_4602)
	};
}

/**
 * %1$d is filled with m_iCamInstance, so instance 2 gives "/dms?nowprofileid=2".
 */
final static String URL_PATH_IMAGE  = "/dms?nowprofileid=%1$d";
final static String URL_PATH_MJPEG  = "/ipcam/stream.cgi?nowprofileid=%1$d&audiostream=1";

/**
 * Array order is the button index order read by getExtraButtonLabel; MOTION_OPTIONS opens the
 * sub-list returned by getExtraButtonList.
 */
final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
	ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
	ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, 
	ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
};
	
public CameraApproLc74xx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
	super(provider, strUrlRoot, strUsername, strPassword);
}
public void setCamInstance(String strCamInstance) {
	super.setCamInstance(strCamInstance);
	// Both image URLs use this number, with 2 as the default value given to toint.
	m_iCamInstance = StringUtils.toint(strCamInstance, 2);
}
protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
	String strUrl = m_strUrlRoot 
			+ String.format(URL_PATH_IMAGE, m_iCamInstance);
	return strUrl;
}
protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
	String strUrl = m_strUrlRoot 
			+ String.format(URL_PATH_MJPEG, m_iCamInstance);
	return strUrl;
}
int m_iCamInstance;
/**
 * Only ever set to false in this class, so once the stream fails this object keeps using single
 * images.
 */
boolean m_bUseMjpeg = true;
/**
 * Stays null until an audio part is seen in the video stream; createAudio reads it.
 */
AudioPushBlocks.ENCODING _eHasAudioInVideoStream = null;
@Override
public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
	Bitmap bmpOutput = null;
	// A frame from the ffmpeg audio path takes precedence, and the stream is read only when that
	// returns null.
	bmpOutput = this.getLastFrameFromAudioFfmpeg();
	if (bmpOutput == null) {
	if (bIsVisible && m_bUseMjpeg) {
		// Records whether this call opened the connection, so that a fresh connection giving no
		// frame can be treated as unusable.
		boolean bNewConn = _s == null ? true : false;
		try {
			if (_s == null) {
				String strUrl = getMjpegUrl(iScreenWidth, iScreenHeight, bIsVisible);
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				List<Header> headers = _s.getResponseHeadersMap();
				// The part boundary comes from the response headers, with END_MARKER as the
				// fallback.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			if (_s != null) {
				InputStream isData = _s.getInputStream();
				Ptr<String> pBlockHeader = new Ptr<String>();
				// Up to 20 parts are read per call, and a video part that decodes to null uses up
				// a try. Because audio parts reset the counter, a stream carrying steady audio
				// keeps being read until a frame arrives or the thread is cancelled.
				int iMaxTries = 20;
				for (int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
					// Each part is capped at 512000 bytes, and a null block ends the loop.
					ByteArrayOutputStream baBuf = MjpegUtils.getNextBoundaryBlock(isData, endMarker, 512000, pBlockHeader);
					if (baBuf == null) {
						break;
					}
					byte[] buf = baBuf.toByteArray();
					if (pBlockHeader.get().contains("video/x-h264")) {
						// The codec is set only if not yet initialised: 0 is passed for H.264
						// parts and 1 for MPEG-4 parts.
						if (!isCodecInited()) {
							setCodec(0, 0);
						}
						bmpOutput = decodeVideoFrame(buf, 0, buf.length, iScreenWidth, iScreenHeight);
					}
					else if (pBlockHeader.get().contains("image/mpeg4")) {
						if (!isCodecInited()) {
							setCodec(1, 0);
						}
						bmpOutput = decodeVideoFrame(buf, 0, buf.length, iScreenWidth, iScreenHeight);
					}
					else if (pBlockHeader.get().contains("audio/x-mulaw")) {
						_eHasAudioInVideoStream = AudioPushBlocks.ENCODING.G711;
						// audio blocks don't count as failed tries
						i = 0;
						// _audio is tested again inside _audioLock before the push, and only an
						// AudioPushBlocks instance accepts the raw block.
						if (_audio != null) {
							synchronized(_audioLock) {
								if (_audio != null && _audio instanceof AudioPushBlocks) {
									((AudioPushBlocks)_audio).addPlaybackBlock(buf, 0, buf.length);
								}
							}
						}
					}
					else if (pBlockHeader.get().contains("X-Codec: G726")) {
						_eHasAudioInVideoStream = AudioPushBlocks.ENCODING.G726_32K;
						i = 0;
						if (_audio != null) {
							synchronized(_audioLock) {
								if (_audio != null && _audio instanceof AudioPushBlocks) {
									((AudioPushBlocks)_audio).addPlaybackBlock(buf, 0, buf.length);
								}
							}
						}
					}
					else if (pBlockHeader.get().contains("image/jpeg")) {
						// JPEG parts are decoded directly with the current scale-down factor
						// rather than through the video codec.
						int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
						bmpOutput = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
					}
					if (bmpOutput != null) {
						break;
					}
				}
				// Closing the connection here when no frame came, or when the thread was
				// interrupted, makes the next call reconnect.
				if (bmpOutput == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		catch (Exception ex) {
			Log.d(TAG, "get frame failed", ex);
			// Any exception switches this object to single-image mode for later calls.
			m_bUseMjpeg = false;
		}
		// a new stream connection that gave no frame falls back to single images
		if (bNewConn && bmpOutput == null) {
			m_bUseMjpeg = false;
			if (!Thread.currentThread().isInterrupted()) {
				// This recursion goes only one level: m_bUseMjpeg is now false, so the nested call
				// takes the single-image branch.
				bmpOutput = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
	}
	else {
		// Any open stream is closed before a single image is fetched, so an invisible view or
		// image mode holds no stream connection.
		lostFocus();
		String strUrl = getJpegUrl(iScreenWidth, iScreenHeight, bIsVisible);
		int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
		bmpOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}}
	return bmpOutput;
}
/**
 * Null means no stream is open; getBitmap reconnects and re-reads endMarker when it finds it null.
 */
WebCamUtils.CreateSocketResponse _s;
byte[] endMarker;
@Override
public void lostFocus() {
	WebCamUtils.close(_s);
	_s = null;
	super.lostFocus();
}

@Override
public boolean gotoHomePosition() {
	String strUrl = m_strUrlRoot 
			+ "/cgi-bin/viscahome.cgi?action=gohome";
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
	// Any reply text counts as success; it is not checked for "OK".
	return strHtml != null;
}
String[] _presetNames;
@Override
public boolean gotoPreset(int iPreset) {
	// Names are fetched once and cached, but a null result leaves the field null, so the fetch is
	// retried on the next call.
	if (_presetNames == null) {
		_presetNames = CameraUtils.getPresetNames(
				m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.PTZ_DLINK_JS);
	}
	// Presets are numbered from 1, so iPreset 3 reads _presetNames[2]. A missing or blank name
	// falls back to the number text, such as "3".
	String strPresetName =  (_presetNames == null || iPreset > _presetNames.length) ? null : _presetNames[iPreset - 1];
	if (strPresetName == null || strPresetName.length() == 0) {
		strPresetName = Integer.toString(iPreset);
	}
	String strUrl = m_strUrlRoot 
			+ "/cgi-bin/viscapreset.cgi?action=goto&name=" + Uri.encode(strPresetName) + "&number="+iPreset;
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	return strHtml != null;
}

@Override
public boolean panKeyDown(PanDirection pan)
{
	boolean b = false;
	String strUrl = null;
	switch (pan) {
		// Each direction has its own ipncvisca code, and success needs a reply starting with "OK".
		case Left: strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5e00040400"; break;
		case Right: strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5f00040400"; break;
		case Up: strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5c00040400"; break;
		case Down: strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5d00040400"; break;
	}
	if (strUrl != null) {
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		b = strHtml != null && strHtml.startsWith("OK") ? true : false;
	}
	return b;
}
@Override
public boolean panKeyUp(PanDirection pan)
{
	boolean b = true;
	// A single stop code ends movement whatever the direction was.
	String strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=6400000000";
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	b = strHtml != null && strHtml.startsWith("OK") ? true : false;
	return b;
}
@Override
public boolean zoomKeyDown(CameraInterface.ZOOM z)
{
	boolean b = false;
	String strUrl = null;
	switch (z) {
		case IN: strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0100000000"; break;
		case OUT: strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0200000000"; break;
	}
	if (strUrl != null) {
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		b = strHtml != null && strHtml.startsWith("OK") ? true : false;
	}
	return b;
}
@Override
public boolean zoomKeyUp(CameraInterface.ZOOM z)
{
	// One stop code ends both zoom directions.
	String strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0000000000";
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	boolean b = strHtml != null && strHtml.startsWith("OK") ? true : false;
	return b;
}
@Override
public boolean setRelay(int iRelay, boolean on)
{
	// The on flag becomes 1 or 0 after "1:" in giooutalwayson.
	String strUrl = m_strUrlRoot + "/vb.htm?language=ie&giooutalwayson=1:" + (on ? "1" : "0");
	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
	boolean b = strHtml != null && strHtml.startsWith("OK") ? true : false;
	return b;
}
/**
 * -1 means not yet probed, 0 means HTTP audio and 1 means RTSP audio; the probe runs once per
 * object.
 */
int _bUseRtsp = -1;
@Override
public AudioStub createAudio()
{
	AudioStub audio;
	// This branch applies only if getBitmap has already seen an audio part before createAudio is
	// called. The blocks are then pushed from getBitmap, and talk-back goes to speakstream.cgi in
	// 120-byte pieces.
	if (_eHasAudioInVideoStream != null)  {
		AudioPushBlocks audioPushBlocks = new AudioPushBlocks(_eHasAudioInVideoStream, 8 * 256);
		audio = audioPushBlocks;
		String strUrlRecord = m_strUrlRoot + "/ipcam/speakstream.cgi";
		AudioDlinkDcs6815.RecordPart part = new AudioDlinkDcs6815.RecordPart(strUrlRecord, getUsername(), getPassword(), audio);
		part.setDataBytes(120);
		audioPushBlocks.setRecordOnlyDelegate(part);
	}
	else {
		if (_bUseRtsp < 0) {
			_bUseRtsp = 0;
			String strUrl = m_strUrlRoot + "/ipcam/audio.cgi";
			// use rtsp when the http audio url isn't available or the option asks for it
		    int iStatusCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		    // Any status but 200 from audio.cgi, for example 401 or 404, or option flag 32 selects
		    // RTSP.
		    if (iStatusCode != 200 || this.isOptionSet(32L))
		    	_bUseRtsp = 1;
		}
		if (_bUseRtsp == 1) {
			String strUrl = m_strUrlRoot + "/live2.sdp";
			AudioRtspFfmpeg audioPushBlocks = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
			audio = audioPushBlocks;
			String strUrlRecord = m_strUrlRoot + "/ipcam/speakstream.cgi";
			AudioDlinkDcs6815.RecordPart part = new AudioDlinkDcs6815.RecordPart(strUrlRecord, getUsername(), getPassword(), audio);
			part.setDataBytes(120);
			audioPushBlocks.setRecordOnlyDelegate(part);
		}
		else {
			String strUrlRecord = m_strUrlRoot + "/ipcam/speakstream.cgi";
			// With no in-stream audio and no RTSP, both listening and talk-back use separate HTTP
			// URLs.
			audio = new AudioDlinkDcs6815(m_strUrlRoot, "/ipcam/audio.cgi", strUrlRecord, getUsername(), getPassword());
		}
	}
	return audio;
}
@Override
public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
	return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
}
@Override
public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
	ExtraButtons.EXTRA_LABEL[] extraLabels = null;
	// Only the MOTION_OPTIONS label has a sub-list; any other label gives null.
	if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
		extraLabels = ExtraButtons.g_extraLabelsMotion;
	}
	return extraLabels;
}
@Override
public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
	boolean b = false;
	String strUrl = null;
	String strUrlKeyUp = null;
	switch (extra) {
		// The focus steps also set a stop URL that is sent after the step; auto focus and the
		// motion switches send one request.
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0d00000000"; strUrlKeyUp = m_strUrlRoot + "/vb.htm?ipncvisca=0c00000000"; break;
		case AUTO_FOCUS: strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=1200000000"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0e00000000"; strUrlKeyUp = m_strUrlRoot + "/vb.htm?ipncvisca=0c00000000"; break;
		case MOTION_ON:
		case MOTION_OFF:
			boolean bOn = extra == ExtraButtons.EXTRA_LABEL.MOTION_ON;
			// Motion and PIR detection are switched together, so MOTION_ON sends
			// motionenable=1&pirenable=1.
			strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&motionenable=%1$d&pirenable=%2$d", bOn?1:0, bOn?1:0);
			break;
	}
	if (strUrl != null) {
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Any reply counts as success here, unlike pan and zoom, which need "OK".
		b = strHtml != null ? true : false;
	}
	// focus moves until the stop command is sent
	if (strUrlKeyUp != null && b) {
		// The 200 ms pause is skipped when the thread is cancelled, but the stop request is still
		// sent.
		if (!WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(200);
		WebCamUtils.loadWebCamTextManual(strUrlKeyUp, getUsername(), getPassword(), 15000);
	}
	return b;
}

}
