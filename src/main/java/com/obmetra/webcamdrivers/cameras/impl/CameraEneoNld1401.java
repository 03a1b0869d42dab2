/*
 * Drives a family of network cameras over HTTP and RTSP. Video comes from an RTSP stream chosen by
 * channel number, and falls back to a lazily created MJPEG delegate when MJPEG is forced, the view
 * is hidden, the native library is absent or RTSP returns no frame. Pan, zoom, focus, iris,
 * patrol, presets and the relay are each one authenticated request to a fixed path on the camera
 * with a 15-second timeout, and success means only that the response text was non-null. Microphone
 * audio is read at 8000 Hz mono 16-bit, encoded to u-law and written to a raw socket, each block
 * preceded by a fixed 16-byte header. recordSocketPlay opens what it needs on first use,
 * recordSocketStop closes the socket, and recordAudioDispose releases the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.OutputStream;
import java.net.Socket;

public class CameraEneoNld1401 extends CameraStubRtsp implements CameraStubMjpeg.PathProvider
{
	public static final String CAMERA_ENEO_N_SERIES = "eneo NLD/NXC/NXD camera";

	public static final String CAMERA_VISTA_VK2_1080 = "Vista VK2-1080BIR37e";

	public static final String CAMERA_SPECO_TECH_VIP2PTZ12X = "Speco Tech VIP2PTZ12X";

	/**
	 * Returns a single entry, whose third argument equals CAMERA_ENEO_N_SERIES, so the
	 * Norbain-branded model resolves to the eneo series entry.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{ new CameraProviderInterface.CompatibleMakeModel("Norbain", "Norbain VK2-1080BIR37e", "eneo NLD/NXC/NXD camera") };
	}

	static final String TAG = CameraEneoNld1401.class.getSimpleName();

	/**
	 * %1$d receives the stream number in getRtspUrl, so stream 2 yields "/1/stream2" after the URL
	 * root.
	 */
	static final String URL_PATH_RTSP = "/1/stream%1$d";

	static final String URL_PATH_MJPEG = "/api/mjpegvideo.cgi?InputNumber=1&StreamNumber=3";

	static final String URL_PATH_IMAGE = "/snapshot/1/snapshot.jpg";

	/**
	 * Stays null until the first MJPEG fetch in getBitmap and is then reused, which is why every
	 * lifecycle override null-checks it before forwarding.
	 */
	CameraStubMjpeg _videoDriver;
	/**
	 * Nothing in this class sets it back to false, so after option bit 32 or a single RTSP failure
	 * every later frame comes from MJPEG.
	 */
	boolean _bUseMjpeg = false;

	static final int CAPABILITIES = 54045;

	/**
	 * The array order fixes which label each extra-button index maps to. PATROL has a key-down
	 * request only, so extraButtonKeyUp returns false for it.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.IRIS_DECR,
			ExtraButtons.EXTRA_LABEL.IRIS_INCR,
			ExtraButtons.EXTRA_LABEL.PATROL,
	};

	public CameraEneoNld1401(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * This override can only switch MJPEG on. Clearing bit 32 later leaves an earlier true value
	 * in place.
	 */
	@Override public void setBitOptions(long bitOptions)
	{
		super.setBitOptions(bitOptions);

		// option bit 32: use MJPEG only
		if (isOptionSet(32L)) {
			_bUseMjpeg = true;
		}
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		final int iDefCh;
		// Speco VIP2PTZ12X units default to stream 3 and every other model to stream 1.
		if (StringUtils.equals(getProvider().getCameraMakeModel(), CAMERA_SPECO_TECH_VIP2PTZ12X)) {
			iDefCh = 3;
		} else {
			iDefCh = 1;
		}

		// A numeric channel field overrides that default, with iDefCh passed as the fallback. For
		// example "2" gives stream2, and an empty field on a Speco unit gives stream3.
		final int iCamInstance = StringUtils.toint(m_strCamInstance, iDefCh);
		final String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) { return m_strUrlRoot + URL_PATH_IMAGE; }

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)	{ return m_strUrlRoot + URL_PATH_MJPEG; }

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap ret;
		// MJPEG is used when the view is hidden, when MJPEG is forced, or when the native library
		// needed for RTSP is not loaded.
		if (!bIsVisible || _bUseMjpeg || !isNativeLoaded()) {
			// lostFocus runs before every MJPEG fetch. It forwards to the delegate and then to the
			// superclass's lostFocus.
			lostFocus();

			if (_videoDriver == null) {
				_videoDriver = new CameraStubMjpeg(getProvider(), m_strUrlRoot, getUsername(), getPassword());
				_videoDriver.setPathProvider(this);
			}
			ret = _videoDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		} else {
			ret = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			if (ret == null) {
				// A null frame from an interrupted thread is not treated as an RTSP failure. The
				// method returns null and keeps RTSP enabled.
				final boolean bInterrupted = Thread.currentThread().isInterrupted();
				if (!bInterrupted) {
					// RTSP failed, fall back to MJPEG
					_bUseMjpeg = true;
					// Since _bUseMjpeg is now true, this call takes the MJPEG branch, so the
					// recursion goes only one level deep.
					ret = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		return ret;
	}

	@Override
	public void lostFocus()
	{
		// The delegate is notified before the superclass in lostFocus, logout and discard alike.
		if (_videoDriver != null) {
			_videoDriver.lostFocus();
		}

		super.lostFocus();
	}

	@Override
	public void logout()
	{
		if (_videoDriver != null) {
			_videoDriver.logout();
		}
		super.logout();
	}

	@Override
	public void discard()
	{
		if (_videoDriver != null) {
			_videoDriver.discard();
		}
		super.discard();
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number goes into the query unchanged, and the result depends only on whether
		// a reply arrived.
		String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&preset=" + iPreset;
		final String strCmd = strUrl;

		final String strHtml = WebCamUtils.loadWebCamTextManual(strCmd, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&presetsave=" + iPreset;
		final String strCmd = strUrl;

		final String strHtml = WebCamUtils.loadWebCamTextManual(strCmd, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean ret = false;
		String strUrl = null;

		switch (pan) {
			case Up:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=down";
				break;
			case Left:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=right";
				break;
			default: break;
		}

		// Only the four listed directions build a URL. Any other direction returns false without
		// sending a request or calling downCmdStart.
		if (strUrl != null) {
			downCmdStart();
			final String strCmd = strUrl;
			final String strHtml = WebCamUtils.loadWebCamTextManual(strCmd, getUsername(), getPassword(), 15000);
			ret = (strHtml != null) ? true : false;
			downCmdEnd(ret);
		}

		return ret;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// upCmdStart(100) runs before the stop request is sent, and the same order is used in
		// zoomKeyUp.
		upCmdStart(100);
		String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=stop";

		final String strCmd = strUrl;
		final String strHtml = WebCamUtils.loadWebCamTextManual(strCmd, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean ret = false;
		String strUrl = null;

		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=tele";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=wide";
				break;
			default: break;
		}

		if (strUrl != null) {
			downCmdStart();
			final String strCmd = strUrl;
			final String strHtml = WebCamUtils.loadWebCamTextManual(strCmd, getUsername(), getPassword(), 15000);
			ret = (strHtml != null) ? true : false;
			downCmdEnd(ret);
		}
		return ret;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		upCmdStart(100);
		String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=stop";
		String strCmd = strUrl;
		String strHtml = WebCamUtils.loadWebCamTextManual(strCmd, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
/*
 /event/trigger.php?app=set&make_trigger=%1$d
 	[0-1] output
 */
		String strUrl = m_strUrlRoot + String.format("/event/trigger.php?app=set&make_trigger=%1$d", value ? 1 : 0);
		// make_trigger is 1 when value is true and 0 otherwise.
		String strCmd = strUrl;
		String strHtml = WebCamUtils.loadWebCamTextManual(strCmd, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) { return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex); }

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean ret = false;
		String strUrl = null;

		switch (extra) {
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=near";
				break;
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=far";
				break;
			case IRIS_DECR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=close";
				break;
			case IRIS_INCR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=open";
				break;
			case PATROL:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&tour=1";
				break;
			default:
				break;
		}

		if (strUrl != null) {
			// Unlike pan and zoom, these requests are not bracketed by downCmdStart and
			// downCmdEnd.
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = (strHtml != null) ? true : false;
		}

		return ret;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean ret = false;
		String strUrl = null;

		// Both focus directions end with the same focus stop request, and both iris directions
		// with the same iris stop request.
		switch (extra) {
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
				break;
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
				break;
			case IRIS_DECR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
				break;
			case IRIS_INCR:
				strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
				break;
			default:
				break;
		}

		if (strUrl != null) {
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = (strHtml != null) ? true : false;
		}
		return ret;
	}

	/**
	 * Serves as the lower bound for the recorder buffer and as the read size passed for each
	 * packet.
	 */
	static final int PACKET_BYTE_SIZE = 256;

	/**
	 * Fixed at class load and written unchanged ahead of every encoded audio block.
	 */
	static final byte[] AUDIO_HEADER;

	static
	{
		AUDIO_HEADER = new byte[16];
		AUDIO_HEADER[ 0] = 0x24;
		AUDIO_HEADER[ 2] = 0x01;
		AUDIO_HEADER[ 3] = 0x0c;
		AUDIO_HEADER[ 4] = (byte)0x80;
		AUDIO_HEADER[ 5] = 0x61;
		AUDIO_HEADER[12] = 0x4f;
		AUDIO_HEADER[13] = 0x04;
		AUDIO_HEADER[14] = 0x47;
		AUDIO_HEADER[15] = 0x30;
	}

	/**
	 * Obtained on the first recordSocketPlay call and reused after that.
	 */
	NativeLib _recordNativeLib;

	int _recMinSize;

	/**
	 * Both buffers are sized from _recMinSize, which is set just before they are allocated.
	 */
	short[] _record_in_buf;

	byte[] _record_out_buf;

	Socket _recordSocket = null;

	OutputStream _recordOutputStream = null;

	AudioRecord _record = null;

	@Override
	public void recordAudioInitialize(AudioStub audioStub)
	{
	}

	/**
	 * getComment gives the user-facing hint about where to enter the stream number.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() { return false; }
	}

	@Override
	public boolean recordSocketPlay() throws Exception
	{
		boolean ret = true;

		if (_recordNativeLib == null) {
			_recordNativeLib = NativeLib.getNativeLib();
		}

		// When recordSocketStop has run but the recorder is still alive, only the socket is
		// reopened and the existing recorder is reused.
		if (_recordSocket == null) {
			if (_record == null) {
				_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// For example, a platform minimum of 640 bytes stays 640, while a minimum below
				// 256 is raised to 256.
				_recMinSize = Math.max(PACKET_BYTE_SIZE, _recMinSize);
				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, _recMinSize);

				// A recorder that fails to initialise is released and cleared, and ret becomes
				// false. The socket is then not opened, so the next call tries again.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					_record.release();
					_record = null;
					ret = false;
				} else {
					_record.startRecording();
				}
			}

			if (ret) {
				// Any exception from connecting propagates to the caller, and _recordSocket stays
				// null for a later retry.
				_recordSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordOutputStream = _recordSocket.getOutputStream();
			}
		}

		if (ret) {
			final int iSamples = AudioStub.audioRecordReadShort(_record, _audio, _record_in_buf, PACKET_BYTE_SIZE);
			// When no samples are read, nothing is sent, not even the header, and the method still
			// returns true.
			if (iSamples > 0) {
				// encode as G.711 u-law and send with packet header
				_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iSamples, _record_out_buf);

				_recordOutputStream.write(AUDIO_HEADER);
				// u-law yields one byte per sample, so iSamples is also the byte count to send.
				_recordOutputStream.write(_record_out_buf, 0, iSamples);
			}
		}

		return ret;
	}

	@Override
	public void recordSocketStop()
	{
		// The output stream is closed before the socket. Both are cleared so that the next
		// recordSocketPlay reconnects, while the recorder is left running.
		if (_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}

	@Override
	public void recordAudioDispose()
	{
		// Errors from stop or release are ignored, and the field is cleared anyway so the next
		// play creates a new recorder.
		if (_record != null) {
			try { _record.stop(); _record.release(); } catch (Exception e) {}
			_record = null;
		}
	}
}
