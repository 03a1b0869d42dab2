/*
 * Supplies still frames through a companion MJPEG stub and streams microphone audio to the camera
 * over UDP. getBitmap resolves the real URL root through a 302-redirect lookup and hands off to
 * _cameraStubMjpeg, which calls back into getJpegUrl and getMjpegUrl through the PathProvider link
 * set in the constructor. recordSocketPlay sets up the recorder, the packet buffer and a connected
 * socket on its first call. After that, each call sends one header-prefixed datagram of A-law
 * audio. createAudio builds an RTSP audio stub whose recording side is handed back to this class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;

public class CameraTenvisIpRobot3 extends CameraShixin109HRtsp implements CameraStubMjpeg.PathProvider {
	final static String URL_PATH_MJPEG = "/pushpic?username=%1$s&userpwd=%2$s&strm=%3$d";
	final static String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";
	public final static String CAMERA_TENVIS_IPROBOT3 = "Tenvis IPROBOT3";
	public final static String CAMERA_VSTARCAM_E7839WI = "Vstarcam E7839WI";
	final static int CAPABILITIES = 54045;
	AudioRecord _record = null;
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-31HRW3A0Z3R1", CAMERA_TENVIS_IPROBOT3),
			new CameraProviderInterface.CompatibleMakeModel("SA Technology", "SA Technology SAT-2100", CAMERA_TENVIS_IPROBOT3),
			new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-20", CAMERA_TENVIS_IPROBOT3),
			new CameraProviderInterface.CompatibleMakeModel("WatchMeIp", "WatchMeIp Indoor Pro Plus V2", CAMERA_TENVIS_IPROBOT3),
			new CameraProviderInterface.CompatibleMakeModel("SafeHome", "SafeHome IPROBOT3 / 391W-HD", CAMERA_TENVIS_IPROBOT3),
		};
	}	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
    }
	
	public CameraStubMjpeg _cameraStubMjpeg;
	public CameraTenvisIpRobot3(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		// The stub receives the same credentials and URL root, and the setPathProvider call below
		// makes it ask this object for its request paths.
		_cameraStubMjpeg = new CameraStubMjpeg(cameraProvider, strUrlRoot, strUsername, strPassword);
		_cameraStubMjpeg.setPathProvider(this);
	}
	@Override
	public String getJpegUrl(int iMaxWidth, int iMaxHeight, boolean bRequestWidthAndHeight) {
		// Small requests use the second stream: a width of 320 gives strm=2, while 640 gives
		// strm=1.
		int strm = (iMaxWidth <= 320) ? 2 : 1;
		
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded(), strm);
		return strUrl;		
	}
	
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bCameraSupportsSpecifyingSize) {
		// The stream is the channel instance minus one, so "3" selects stream 2, and the fallback
		// of 2 selects stream 1.
		int strm = StringUtils.toint(m_strCamInstance, 2) - 1;
		
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded(), strm);
		return strUrl;		
	}

	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bRequestWidthAndHeight) {
		// The resolved root is cached in _strRealUrlRoot. A failed lookup leaves it null, so the
		// next call tries again.
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		
		if (_strRealUrlRoot == null) {
			return null;
		}
		// setup() runs before every delegation to the MJPEG stub.
		setup();
		return _cameraStubMjpeg.getBitmap(iMaxWidth, iMaxHeight, bRequestWidthAndHeight);
	}
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {return true;}
	
	@Override
	public void lostFocus() {
		// The stub is released before the superclass so that both sets of connections are dropped.
		_cameraStubMjpeg.lostFocus();
		super.lostFocus();
	}
	
	@Override
	public void logout() {
		_cameraStubMjpeg.logout();
		super.logout();
	}
	
	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
	}
	
	NativeLib _recordNativeLib;
	DatagramSocket _recordSocket = null;
	/**
	 * Number of samples read per datagram. A-law gives one byte per sample, so this also equals
	 * the payload size declared in AUDIO_HEADER.
	 */
	static final int PACKET_BYTE_SIZE = 480;
	byte[] _bufUdp;
	DatagramPacket _packetUdp;
	int _recMinSize;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	static final String AUDIO_HEADER = "CMD playaudio CTP/1.0\r\n" +
			"Content-Length: "+PACKET_BYTE_SIZE+"\r\n\r\n";

	@Override
	public boolean recordSocketPlay() throws Exception {
		if (_recordNativeLib == null) {
			_recordNativeLib = NativeLib.getNativeLib();
		}
		
		if (_recordSocket == null) {
			if (_record == null) {
				_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The buffer is never smaller than one packet. A device minimum of 320 becomes
				// 480, and a negative error result from getMinBufferSize also becomes 480.
				_recMinSize = Math.max(PACKET_BYTE_SIZE, _recMinSize);
				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
				// If the recorder fails to initialize, it is released and left null, so a later
				// call can retry. Returning false tells the caller that nothing was sent.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					_record.release();
					_record = null;
					return false;
				}
				_record.startRecording();
			}
			
			URL url = new URL(_strRealUrlRoot);
			String strIp = url.getHost();
			boolean bSsl = url.getProtocol().startsWith("https");
			int port = url.getPort();
			// When the URL has no explicit port, getPort returns -1, and the scheme's default is
			// used instead (443 for https, 80 otherwise).
			if (port < 0) {
				port = bSsl ? 443 : 80;
			}
			InetAddress inet = InetAddress.getByName(strIp);
			
			// The buffer and packet are built once, and the header is copied in only here. Later
			// sends overwrite just the payload area after it, and the packet keeps the address
			// from this first setup.
			if (_bufUdp == null) {
				_bufUdp = new byte[AUDIO_HEADER.getBytes().length + PACKET_BYTE_SIZE];
				
				byte[] bytesHeader = AUDIO_HEADER.getBytes();
				System.arraycopy(bytesHeader, 0, _bufUdp, 0, bytesHeader.length);
				
				_packetUdp = new DatagramPacket(_bufUdp, _bufUdp.length, inet, port);
			}
			
			// A fresh socket is created after each recordSocketStop, while the recorder keeps
			// running. connect limits the socket to the camera's address and port.
			_recordSocket = new DatagramSocket();
			_recordSocket.setSoTimeout(15000);
			_recordSocket.connect(inet, port);
		}

		int iOutSize = AudioStub.audioRecordReadShort(_record, _audio, _record_in_buf, PACKET_BYTE_SIZE);
		if (iOutSize > 0) {
			// Each 16-bit sample becomes one A-law byte, written straight after the header before
			// the whole buffer is sent.
			_recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, iOutSize, _record_out_buf);
			System.arraycopy(_record_out_buf, 0, _bufUdp, AUDIO_HEADER.getBytes().length, iOutSize);
			_recordSocket.send(_packetUdp);
		}
		
		return true;
	}
	
	@Override
	public void recordSocketStop() {
		// Only the socket is closed here. The recorder is released separately in
		// recordAudioDispose.
		if (_recordSocket != null) {
			_recordSocket.disconnect();
			_recordSocket.close();
			_recordSocket = null;
		}
	}
	
	@Override
	public void recordAudioDispose() {
		if (_record != null) {
			// Exceptions from stop or release are swallowed, so _record is still cleared and a
			// later call to recordSocketPlay builds a new recorder.
			try {
				_record.stop();
				_record.release();
			} catch (Exception e) {
			}
			_record = null;
		}
	}
	
	@Override
	public AudioStub createAudio() {
		AudioStub audioStub = null;
		
		// Both branches make this object the record-only delegate, so outgoing audio always goes
		// through recordSocketPlay.
		if (isOptionSet(32L)) {
			String strAudioUrl = _strRealUrlRoot + "/0/audio";
			audioStub = new AudioRtspFfmpeg(strAudioUrl, getUsername(), getPassword());
			((AudioRtspFfmpeg)audioStub).setRecordOnlyDelegate(this);
		}
		else {
			// The channel follows the MJPEG stream numbering: instance "2" gives the path
			// "/0/av1", and in this branch video is fetched as well.
			int iAudioChannel = StringUtils.toint(m_strCamInstance, 2) - 1;
			String strAudioUrl = _strRealUrlRoot + String.format("/0/av%1$d", iAudioChannel);
	
			audioStub = new AudioRtspFfmpeg(strAudioUrl, getUsername(), getPassword());
			((AudioRtspFfmpeg)audioStub).setRetrieveVideo(true);
			((AudioRtspFfmpeg)audioStub).setRecordOnlyDelegate(this);
		}
		
		return audioStub;
	}
}
