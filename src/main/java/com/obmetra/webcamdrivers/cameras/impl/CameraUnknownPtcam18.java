/*
 * Drives a network camera by building still-image and MJPEG URLs under the root URL and sending
 * pan, zoom, preset, relay, focus, iris, light and patrol commands as authenticated HTTP GETs to
 * its CGI scripts. Most commands count as successful when the text load returns non-null.
 * createAudio pairs an RTSP audio stub for the chosen stream with RecordPart, which captures 8 kHz
 * mono microphone PCM, encodes it to G.711 u-law and pushes it over a raw socket. RecordPart keeps
 * its recorder and socket between calls: recordSocketPlay opens whichever is missing and then
 * sends one packet per call, recordSocketStop drops only the socket, and recordAudioDispose frees
 * the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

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
import java.net.URL;

public class CameraUnknownPtcam18 extends CameraStubMjpeg {
	public static final String CAMERA_PTCAM18 = "PTCam-18";
	public static final String CAMERA_TCLINK_ANC808_818 = "TCLINK ANC-808/818";
	public static final String CAMERA_TCLINK_ADC3008_3018 = "TCLINK ADC-3008/3018";
	public static final String CAMERA_OVISLINK_OC700 = "OvisLink OC-700";
	public static final String AFREEY_ANC_SERIES = "Afreey ANC Series";
	public static final String HIQVIEW_AFREEY = "hiQview HIQ-A series";
	public static final String CAMERA_LEVELONE_WCS6020 = "LevelOne WCS-6020/6050";
	public static final String EDIMAX_MD111E = "Edimax MD-111E";
	
	/**
	 * Maps two other make/model names onto this driver's own model strings, so those cameras reuse
	 * this URL and command set.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("GTC","GTC x82",CAMERA_PTCAM18),
				new CameraProviderInterface.CompatibleMakeModel("LevelOne","LevelOne FCS-1041/4101",CAMERA_LEVELONE_WCS6020)
					    };
	}
    
	static final String URL_PATH_MJPEG = "/video4.mjpg";
	static final String URL_PATH_IMAGE = "/imagep/picture.jpg";
	
  	/**
  	 * Talk-back sender used as the record delegate of the audio stub; its fields persist across
  	 * the repeated recordSocketPlay calls.
  	 */
  	public static class RecordPart implements AudioStub.RecordOnlyDelegate {
		static final int PACKET_SIZE = 512;
		
		AudioRecord _record;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		
		String _strUrlRecord;
	    NativeLib _recordNativeLib;
	    int _recMinSize;
	    String _strUsername;
	    String _strPassword;
		AudioStub _parent;

	    public RecordPart(AudioStub parent,String strUrlRecord,String strUsername,String strPassword) {
	    	_record = null;
	    	
	    	_parent = parent;
	    	_strUrlRecord = strUrlRecord;
	    	_strUsername = strUsername;
	    	_strPassword = strPassword;
	    }
	    
		@Override
		public void recordAudioInitialize(AudioStub audioStub) {
		}
		
		@Override
		public boolean recordSocketPlay() throws Exception {
			
	    	// The native encoder is fetched once and reused for every packet.
	    	if (_recordNativeLib == null)
	    		_recordNativeLib = NativeLib.getNativeLib();
	    	
	    	if (_recordSocket == null) {
	    		
				// The recorder outlives recordSocketStop, so a reconnect reuses the running
				// recorder and only reopens the socket.
				if (_record == null) {
					
					_recMinSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
					// Reads below ask for PACKET_SIZE samples, so the size is never under 512; if
					// getMinBufferSize returns a negative error code such as -2, this still yields
					// 512.
					_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
					
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,_recMinSize);
					
					// The state is checked before startRecording; returning false here happens
					// before any socket is opened, so only the recorder is released.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
			    		return false;
			    	}
					
					_record.startRecording();
				}
				
		    	URL url = new URL(_strUrlRecord);

		    	// A URL with no explicit port gives getPort() of -1, so the default becomes 443
		    	// for https and 80 otherwise.
		    	boolean bSsl = url.getProtocol().startsWith("https");
		    	
				String strIp = url.getHost();
				int iPort = url.getPort();
				if (iPort < 0)
					iPort = bSsl ? 443 : 80;
				
				String query = url.getQuery();
				// The query is re-attached with its "?" so the request path keeps any parameters;
				// "/goform/2WayAudio" has none, so the path stays as is.
				query = (query != null) ? ("?" + query) : "";
				
	    		String strPath = url.getPath() + query;
	    			    	
	            _recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
	            _recordSocket.getInputStream();
	            
	            _recordOutputStream = _recordSocket.getOutputStream();
	            
	            // open the upload stream with a raw HTTP request
	            StringBuilder request = new StringBuilder();
	            // The request ends with the blank line at the end of this block, and every later
	            // u-law write goes out on this same connection after that header.
	            request.append("GET " + strPath + " HTTP/1.0\r\n");
	            request.append("User-Agent: ai2wa-1.0.1\r\n");
	            // The Authorization header is added only when the helper returns a non-null
	            // encoding.
	            String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
	            if (encoding != null)
	            	request.append("Authorization: Basic ").append(encoding).append("\r\n");
	            request.append("\r\n");
	            
	            _recordOutputStream.write(request.toString().getBytes());
	    	}
	    	
			// Runs on every call, including the one that just connected, reading at most
			// PACKET_SIZE samples from the recorder.
			int iSamples = AudioStub.audioRecordReadShort(_record,_parent,_record_in_buf,PACKET_SIZE);
			
			// encode PCM samples to G.711 u-law, one byte per sample
			if (iSamples > 0) {
				// u-law gives one byte per sample, so iSamples bytes are written; a full
				// 512-sample read sends 512 bytes, 64 ms of audio at 8000 Hz.
				_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iSamples, _record_out_buf);
				_recordOutputStream.write(_record_out_buf,0,iSamples);
			}

			// A read of zero samples still returns true; false comes only from a recorder that
			// failed to initialise, while connection and write errors propagate as exceptions.
			return true;
		}
		
		@Override
		public void recordSocketStop() {
			// Both references are nulled so the next recordSocketPlay reconnects; the recorder
			// keeps running.
			if ((_recordOutputStream != null) || (_recordSocket != null)) {
				 CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}
		
		@Override
		public void recordAudioDispose() {
			
			if (_record != null) {
				try {
					// Exceptions from stop or release are swallowed so _record is cleared in every
					// case.
					_record.stop();
					_record.release();
				}
				catch (Exception e) {
				}
				
				_record = null;
			}
		}
		
	}
    
  	public CameraUnknownPtcam18(CameraProviderInterface prov,String strUrlRoot,String strUsername,String strPassword) {
  		super(prov,strUrlRoot,strUsername,strPassword);
  	}
  	
	@Override
	public String getJpegUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		// Screen size and visibility are ignored; the still image always comes from one fixed
		// path.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
	
	@Override
	public String getMjpegUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		return m_strUrlRoot + URL_PATH_MJPEG;
	}
	
	/**
	 * Registers this driver with the fixed CAPABILITIES value, reports it as not a DVR, and
	 * supplies the setup hint shown to the user.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory,String strModuleId) {
			super(strCategory,strModuleId, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in the Ch.# field. Audio can be slow to start.";
		}
		
	}

	static final int CAPABILITIES = 21279;

	
	@Override
	public boolean gotoHomePosition() {
		// move=3 sends the camera to its home position through the same camctrl.cgi used for
		// panning.
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=3";
        String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
        return (text != null);
	}
	
	/**
	 * The preset number goes straight into the recall parameter without any range check.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?recall=" + iPreset;
        String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
        return (text != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {

		boolean bOutput = false;
		String strUrl = null;
		
		// Only the four basic directions map to move codes; any other value leaves strUrl null, so
		// no request is sent and false is returned.
		switch(pan) {
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=2";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=4";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=1";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=5";
				break;
			default:
				break;
		}
		
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			bOutput = (text != null);
		}
		
		return bOutput;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		
		boolean bOutput = false;
		String strUrl = null;
		
		// Unlike the pan and extra-button methods, the load result is not checked, so true is
		// returned whenever IN or OUT picked a URL.
		switch(dir) {
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=1";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=2";
				break;
			default:
				break;
		}
		
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			bOutput = true;
		}

		return bOutput;
	}
	
	@Override
	public boolean setRelay(int iRelay,boolean value) {

		String strUrl;
		// iRelay is not used; true sends Digital=14 and false sends Digital=15 to the one output.
		strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?Digital=" + (value ? "14" : "15");
        String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
        return (text != null);
	}
	
	@Override
	public AudioStub createAudio() {
		
		AudioRtspFfmpeg output;
		
		// The stream number comes from the channel field with 2 as the fallback passed to toint; a
		// value of 3 builds root + "/live3.sdp".
		int iCamInstance = StringUtils.toint(m_strCamInstance,2);

		String strUrl = m_strUrlRoot + String.format("/live%1$d.sdp",iCamInstance);
		
		output = new AudioRtspFfmpeg(strUrl,getUsername(),getPassword());
		
		// Video is pulled along with the audio unless option bit 32 is set.
		if (!isOptionSet(32L))
			output.setRetrieveVideo(true);
		
		String strUrlRecord = m_strUrlRoot + "/goform/2WayAudio";
		// The stub is passed to RecordPart as its parent so that each recorder read can report to
		// it.
		output.setRecordOnlyDelegate(new RecordPart(output,strUrlRecord,getUsername(),getPassword()));
		
		return output;
	}
	
	/**
	 * Labels for the main extra-button row; PATROL_OPTIONS and LIGHT_OPTIONS open the sub-lists
	 * that getExtraButtonList returns.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.IRIS_DECR,
			ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
			ExtraButtons.EXTRA_LABEL.IRIS_INCR,
			ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS
			};
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = {
		 	ExtraButtons.EXTRA_LABEL.PAN_HORZ,
			ExtraButtons.EXTRA_LABEL.PATROL,
			ExtraButtons.EXTRA_LABEL.STOP
			};
	
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsLight[] = {
		 	ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
			ExtraButtons.EXTRA_LABEL.LIGHT_ON,
			ExtraButtons.EXTRA_LABEL.LIGHT_OFF
			};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {

		ExtraButtons.EXTRA_LABEL[] output = null;
		

		// Matches the given text against each option label; any other text, including null,
		// returns null, meaning no sub-list.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)){
			output = g_extraLabelsPatrol;
		}
		else
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)){
			output = g_extraLabelsLight;
		}
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {

		boolean bOutput = false;
		String strUrl = null;
		
		// PATROL_OPTIONS and LIGHT_OPTIONS have no case here, since they only open sub-lists, so
		// pressing them sends nothing and returns false.
		switch (extra) {
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=3";
				break;
			case AUTO_FOCUS:
				strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=7";
				break;
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=4";
				break;
			case IRIS_DECR:
				strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=6";
				break;
			case AUTO_IRIS:
				strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=8";
				break;
			case IRIS_INCR:
				strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=5";
				break;
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/cgi-bin/setaudvid.cgi?ir-mode=manual&led-mode=off&dark-mode=off";
				break;
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/cgi-bin/setaudvid.cgi?ir-mode=manual&led-mode=on&dark-mode=on";
				break;
			case LIGHT_AUTO:
				strUrl = m_strUrlRoot + "/cgi-bin/setaudvid.cgi?ir-mode=auto";
				break;
			case PAN_HORZ:
				strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=6";
				break;
			case PATROL:
				strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=8";
				break;
			case STOP:
				strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=7";
				break;
			default:
				break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			bOutput = (strHtml != null);
		}

		return bOutput;
	}
	
}
