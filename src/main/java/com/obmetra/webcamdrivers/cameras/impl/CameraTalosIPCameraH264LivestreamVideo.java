/*
 * Pulls live H.264 video from an IP camera over one long-lived TCP socket. getBitmap resolves the
 * real URL root, then getBitmapInternal connects with an HTTP-style GET that asks for interleaved
 * RTP, checks the status and reads two header blocks. It then reads packets, collecting
 * payload-type-96 chunks that share a timestamp into one frame buffer, and decodes that buffer
 * when the timestamp or type changes. The socket, buffer offset and last timestamp persist between
 * calls so a visible camera keeps streaming; disconnect clears the socket and the next call
 * reconnects. Snapshots from the parent class serve hidden cameras and are the final fallback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraTalosIPCameraH264LivestreamVideo extends CameraTalosIPCameraH264 {
	public static final String CAMERA_ACROMEDIA_IN009 = "Acromedia IN-009";
	public static final String CAMERA_AMOVISION_AMQ1039 = "Amovision AM-Q1039";
	public static final String CAMERA_DERICAM_P2 = "Dericam P2";
	public static final String CAMERA_DIGITUS_DN16029 = "Digitus DN-16029";
	public static final String CAMERA_EASYN_H3_V10D = "EasyN H3-V10D";
	public static final String CAMERA_EASYN_MINI_20W = "EasyN Mini 20W";
	public static final String CAMERA_ESCAM_QD900 = "Escam QD900";
	public static final String CAMERA_FLOUREON_SD27W = "Floureon SD27W";
	public static final String CAMERA_FOSCAM_FI86XX_H264 = "Foscam FI86XX (h264)";
	public static final String CAMERA_FOSCAM_FI9820_H264 = "Foscam FI9820 (h264)";
	public static final String CAMERA_HEDEN_CAMHD05MD0 = "Heden CAMHD05MD0";
	public static final String CAMERA_HOOTOO_HT_IP008HDP = "HooToo HT-IP008HDP";
	public static final String CAMERA_HOOTOO_HT_IP211HDP = "HooToo HT-IP211HDP";
	public static final String CAMERA_IPCC_7210W_V2 = "IPCC-7210W v2";
	public static final String CAMERA_IPC_B12D13 = "IPCC-B12/D13";
	public static final String CAMERA_IPS_EA1824 = "IPS EA1824";
	public static final String CAMERA_MICROSEVEN_M7_V2 = "Microseven M7 (v2)";
	public static final String CAMERA_PROCCTV_H202W = "PROCCTV H202w";
	public static final String CAMERA_SUNEYES_P_SERIES = "SunEyes P Series";
	public static final String CAMERA_TENVIS_IPROBOT3_H264 = "Tenvis IPROBOT3 H.264";
	public static final String CAMERA_TENVIS_JPT3815W_HD = "Tenvis JPT3815W-HD";
	public static final String CAMERA_TENVIS_TH661 = "Tenvis TH661";
	public static final String CAMERA_WANSCAM_HW0023 = "Wanscam HW0023";
	public static final String CAMERA_WANSCAM_HW0025_V2 = "Wanscam HW0025 v2";
	public static final String CAMERA_WANSCAM_HW0038 = "Wanscam HW0038";
	public static final String CAMERA_WANSCAM_HW0045 = "Wanscam HW0045";
	public static final String CAMERA_WANSVIEW_NCM629W = "Wansview NCM-629W";
	public static final String CAMERA_ZILINK_DH43H = "ZiLink DH43H";
	public static final String CAMERA_ZONEWAY_NC6XX = "Zoneway NC6xx";
	public static final String CAMERA_ZONEWAY_NC8XX = "Zoneway NC8xx";

	/**
	 * Maps further makes and models onto one of the model names above, so those devices get the
	 * per-model settings chosen for that name in the constructor and in stream selection.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("KAYS Tech", "KAYS Tech BB-1M", CAMERA_IPS_EA1824),
			new CameraProviderInterface.CompatibleMakeModel("Sunco", "Sunco N-512A", CAMERA_IPS_EA1824),
			new CameraProviderInterface.CompatibleMakeModel("Falcon Eye", "Falcon Eye FE-MTR1300", CAMERA_IPS_EA1824),
			new CameraProviderInterface.CompatibleMakeModel("Zoelink", "Zoelink ZL6/8 Series", CAMERA_FOSCAM_FI9820_H264),
			new CameraProviderInterface.CompatibleMakeModel("IPS", "IPS-Ki-E", CAMERA_IPS_EA1824),
			new CameraProviderInterface.CompatibleMakeModel("IPCC", "IPCC-B14", CAMERA_IPC_B12D13),
			new CameraProviderInterface.CompatibleMakeModel("SunEyes", "SunEyes SP-P1802SWPTZ", CAMERA_AMOVISION_AMQ1039),
			new CameraProviderInterface.CompatibleMakeModel("Conceptronic", "Conceptronic CIPCAM720OD", CAMERA_FOSCAM_FI86XX_H264),
			new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-25", CAMERA_WANSCAM_HW0038),
			new CameraProviderInterface.CompatibleMakeModel("Bayit", "Bayit BH-1818", CAMERA_IPCC_7210W_V2),
			new CameraProviderInterface.CompatibleMakeModel("HawkCam", "HawkCam Pro", CAMERA_AMOVISION_AMQ1039),
			new CameraProviderInterface.CompatibleMakeModel("EasyN", "EasyN 187V", CAMERA_EASYN_H3_V10D),
			new CameraProviderInterface.CompatibleMakeModel("Dynamode", "Dynamode DYN-631", CAMERA_IPCC_7210W_V2),
			new CameraProviderInterface.CompatibleMakeModel("Digitus", "Digitus DN-16048", CAMERA_DIGITUS_DN16029),
			new CameraProviderInterface.CompatibleMakeModel("TECHView", "TECHView QC3836", CAMERA_PROCCTV_H202W),
			new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam G02", "EasyN H3-P1D3"),
			new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam HW0041", CAMERA_WANSCAM_HW0038),
			new CameraProviderInterface.CompatibleMakeModel("SV3C", "SV3C SV-B01W-960P", CAMERA_FOSCAM_FI9820_H264),
			new CameraProviderInterface.CompatibleMakeModel("Floureon", "Floureon SD37W", CAMERA_FLOUREON_SD27W),
			new CameraProviderInterface.CompatibleMakeModel("Tenvis", "Tenvis TH8810", CAMERA_TENVIS_TH661),
			new CameraProviderInterface.CompatibleMakeModel("Tenvis", "Tenvis TH661 (v2)", CAMERA_TENVIS_JPT3815W_HD),
			new CameraProviderInterface.CompatibleMakeModel("FDT", "FDT FD7903", CAMERA_IPCC_7210W_V2)
		};
	}

	static final int CAPABILITIES = 54047;
	/**
	 * Provider with fixed capability flags; the Ch.# field its comment mentions is read as
	 * m_strCamInstance when choosing the stream number.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Use stream 2 with lower framerate if video/audio stutters.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}


	public CameraTalosIPCameraH264LivestreamVideo(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {

		super(provider, strUrlRoot, strUsername, strPassword);
		
		String strMakeModel = provider.getCameraMakeModel();
		// Models in this group use type 2 for PTZ and snapshots, and get an auth query suffix
		// carrying the plain username and the password Base64-encoded, then URL-encoded.
		if (CAMERA_IPS_EA1824.equals(strMakeModel) || CAMERA_AMOVISION_AMQ1039.equals(strMakeModel)
				|| CAMERA_HOOTOO_HT_IP211HDP.equals(strMakeModel) || CAMERA_ZONEWAY_NC8XX.equals(strMakeModel)
				|| CAMERA_HOOTOO_HT_IP008HDP.equals(strMakeModel) || CAMERA_SUNEYES_P_SERIES.equals(strMakeModel)
				|| CAMERA_DIGITUS_DN16029.equals(strMakeModel) || CAMERA_TENVIS_TH661.equals(strMakeModel)
				|| CAMERA_ESCAM_QD900.equals(strMakeModel)) {
			_iPtzType = _iSnapType = 2;
			_strAuthPostfix = String.format("-checkname=%1$s&-checkpasswd=%2$s", getUsername(), EncodingUtils.urlEncode(EncodingUtils.base64Encode(getPassword().getBytes())));
		}
		else if (CAMERA_TENVIS_IPROBOT3_H264.equals(strMakeModel)) {
			// Preset numbering starts at 1 for this model instead of 0.
			_bPreset1Based = true;
		}
		else if (CAMERA_IPCC_7210W_V2.equals(strMakeModel) || CAMERA_FLOUREON_SD27W.equals(strMakeModel)
				|| CAMERA_DERICAM_P2.equals(strMakeModel)) {
			// These models use type 1 for both PTZ and snapshots; any model in no branch keeps the
			// parent's settings.
			_iPtzType = _iSnapType = 1;
		}
		
		getScaleState().setInitialScaleDown(1, 1);
	}


	/**
	 * The stream number is appended after a literal 1, so stream 1 requests /livestream/11 and
	 * stream 2 requests /livestream/12.
	 */
	static final String URL_PATH_VIDEO = "/livestream/1%1$d?action=play&media=video";
	
	/********* Video */
	
	static final int VIDEO_SIZE = 358400;
	/**
	 * Open stream socket; null means the next getBitmapInternal call must connect first.
	 */
	Socket _s = null;
	/**
	 * Bytes of the frame currently collected in the video buffer, kept across calls while the
	 * socket stays open.
	 */
	int _bufVideoOffset;
	/**
	 * RTP timestamp of the chunks now in the buffer, used to detect where a new frame starts.
	 */
	int _iLastTimestamp;
	boolean _bSkipPFramesIfAudioOn;
	
	/**
	 * Returns the first frame decoded from the stream, or null. A positive iForceStream overrides
	 * the stream choice. The finally block keeps the socket open only when a frame was decoded for
	 * a visible camera.
	 */
	public Bitmap getBitmapInternal(int iForceStream, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		try {
			if (_s == null) {
				if (!isCodecInited())
					setCodec(0, 0);
				// A new connection starts with an empty buffer, so a partial frame from an earlier
				// socket is never merged with new data.
				_bufVideoOffset = 0;
				_iLastTimestamp = 0;
				_bSkipPFramesIfAudioOn = !isOptionSet(32L);
				// Stream comes from the Ch.# field, defaulting to 1. Hidden cameras always use
				// stream 2, and the listed models default to 2 when the field does not parse.
				int iStream = StringUtils.toint(m_strCamInstance, 1);
				if (iForceStream > 0)
					iStream = iForceStream;
				else if (!bIsVisible)
					iStream = 2;
				else {
					String strMakeModel = getProvider().getCameraMakeModel();
					if (CAMERA_AMOVISION_AMQ1039.equals(strMakeModel) || CAMERA_WANSVIEW_NCM629W.equals(strMakeModel)
							|| CAMERA_ZONEWAY_NC6XX.equals(strMakeModel) || CAMERA_TENVIS_JPT3815W_HD.equals(strMakeModel)
							|| CAMERA_HOOTOO_HT_IP008HDP.equals(strMakeModel) || CAMERA_IPCC_7210W_V2.equals(strMakeModel)
							|| CAMERA_DIGITUS_DN16029.equals(strMakeModel) || CAMERA_MICROSEVEN_M7_V2.equals(strMakeModel)
							|| CAMERA_TENVIS_TH661.equals(strMakeModel) || CAMERA_WANSCAM_HW0038.equals(strMakeModel)
							|| CAMERA_ESCAM_QD900.equals(strMakeModel))
						iStream = StringUtils.toint(m_strCamInstance, 2);
				}
				// Body asking for RTP over the same TCP connection; Content-Length counts its
				// characters.
				String strRequestParams = "Cseq: 1\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";
				StringBuilder bufRequest = new StringBuilder();
				bufRequest.append("GET ").append(_strRealUrlRoot).append(String.format(URL_PATH_VIDEO, iStream)).append(" HTTP/1.1\r\n");
				bufRequest.append("User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n");
				bufRequest.append("Connection: Keep-Alive\r\n");
				bufRequest.append("Cache-Control: no-cache\r\n");
				bufRequest.append("Authorization: ").append(getUsername()).append(" ").append(getPassword()).append("\r\n");
				bufRequest.append("Content-Length: ").append(strRequestParams.length()).append("\r\n");
				bufRequest.append("\r\n");
				bufRequest.append(strRequestParams);
				
				_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream is = _s.getInputStream();
				OutputStream os = _s.getOutputStream();
				os.write(bufRequest.toString().getBytes());

				int iStatusCode = WebCamUtils.readStatusCode(is);
				if (iStatusCode != 200) {
					// A 500 on stream 2 retries once with stream 1 forced; because iForceStream is
					// then 1, the retry cannot reach this branch again.
					if (iStatusCode == 500 && iStream == 2) {
						disconnect();
						bmp = getBitmapInternal(1, iScreenWidth, iScreenHeight, bIsVisible);
						return bmp;
					}
					return null;
				}
				// Two header blocks are read in turn, and a missing one ends the call with null.
				String strResponseHeaders = WebCamUtils.readResponseHeaders(is);
				if (strResponseHeaders == null)
					return null;
				strResponseHeaders = WebCamUtils.readResponseHeaders(is);
				if (strResponseHeaders == null)
					return null;
			}
			if (_s != null) {
				InputStream is = _s.getInputStream();
				// Chunks are written straight into the buffer's backing array and decoded through
				// the ByteBuffer.
				ByteBuffer bbVideo = getVideoByteBuffer(VIDEO_SIZE);
				byte[] bufVideo = bbVideo.array();
				int iLen, iTry=0, iMaxTries = 50;
				byte[] buf = ResourceUtils.getReadBuf();
				// At most 50 packets per call, but non-video packets reset the counter, so only
				// consecutive video packets without a decoded frame count toward the limit.
				while (iTry++ < iMaxTries && !Thread.currentThread().isInterrupted()) {
					// interleaved packet: '$', channel, then length at offset 4
					iLen = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
					if (iLen < 8 || buf[0] != '$' || buf[1] != 0) // bad data
						return null;
					int iTotLen = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
					if (iTotLen < 12) // bad data
						return null;
					// What remains after the 12-byte RTP header is payload.
					iTotLen -= 12;
					ResourceUtils.readIntoBuffer(is, buf, 0, 12);
					// The low 7 bits of the second header byte are the RTP payload type, and bytes
					// 4 to 7 are the timestamp.
					int iPayloadType = ((int)buf[1]) & 0x7F;
					int iTimestamp = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
					// A frame ends when data is buffered and the new packet is either non-video or
					// carries another timestamp. For example, chunks with timestamps 100, 100 and
					// then 200 decode the two 100 chunks, and the 200 chunk starts the next frame.
					if (_bufVideoOffset > 0 && (iPayloadType != 96 || (iPayloadType == 96 && _iLastTimestamp != iTimestamp))) {
						bmp = decodeVideoFrame(bbVideo, 0, _bufVideoOffset, iScreenWidth, iScreenHeight);
						_bufVideoOffset = 0;
					}
					if (iPayloadType == 96) {
						// Reject a chunk that does not fit in the remaining buffer space rather
						// than overrun it.
						if (iTotLen > bufVideo.length - _bufVideoOffset) // frame too large
							return null;
						iLen = ResourceUtils.readIntoBuffer(is, bufVideo, _bufVideoOffset, iTotLen);
						if (iLen < iTotLen)
							return null;
						_bufVideoOffset += iLen;
						_iLastTimestamp = iTimestamp;
					}
					else {
						// Non-video data is discarded, and the retry counter restarts.
						iTry = 0;
						ResourceUtils.skipBytes(is, iTotLen);
					}
					// The packet that ended the frame is already buffered and stays for the next
					// call, which continues on the same socket.
					if (bmp != null)
						break;
				}
			}
		} catch (OutOfMemoryError e) {
			// On memory exhaustion, cached bitmaps are dropped and collection requested; bmp stays
			// null, so the finally block disconnects.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// Keep the socket only when a frame was decoded for a visible camera; any failure or
			// hidden use closes it.
			if (bmp != null && bIsVisible) {
				// don't disconnect here
			}
			else
				disconnect();
		}
		
		return bmp;
	}
	
	/********  get Bitmap **********/
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	// The real root is resolved once through any HTTP 302 redirect, with the default port
    	// replaced, and then cached.
    	if (_strRealUrlRoot == null) {
 			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
 			if (_strRealUrlRoot != null)
 				_strRealUrlRoot = WebCamUtils.replaceDefaultPort(_strRealUrlRoot, -1);
 		}
    	
    	if (_strRealUrlRoot == null)
    		return null;
    	Bitmap bmp = null;
    	boolean bTriedSnapshot = false;
    	// Hidden cameras try a snapshot first and stream only if it fails.
    	if (!bIsVisible) {
    		bTriedSnapshot = true;
    		bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    		if (bmp != null)
    			return bmp;
    	}
    	// A reused socket may have gone stale. Failure closes it in getBitmapInternal, so one
    	// retry then connects afresh.
    	boolean bHadSocket = (_s != null);
		bmp = getBitmapInternal(-1, iScreenWidth, iScreenHeight, bIsVisible);
		if (bmp == null && !WebCamUtils.isThreadCancelled() && bHadSocket)
			bmp = getBitmapInternal(-1, iScreenWidth, iScreenHeight, bIsVisible);
		// A snapshot is the last resort, unless one was already tried above.
		if (bmp == null && !WebCamUtils.isThreadCancelled() && !bTriedSnapshot)
	    	bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    	return bmp;
    }
    
    void disconnect() {
    	// Nulling the field makes the next getBitmapInternal reconnect and reset its buffer state.
    	CloseUtils.close(_s);
    	_s = null;
    }
    
    @Override
    public void lostFocus() {
    	// Dropping the stream on focus loss stops reading while the camera is not shown.
    	disconnect();
    }
    
    @Override
    public AudioStub createAudio() {
    	// Audio and its recording delegate share the resolved root and credentials, and the
    	// delegate is attached to the audio object.
    	AudioFoscam9820 audio = new AudioFoscam9820(_strRealUrlRoot, getUsername(), getPassword());
         RecordPart recordPart = new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), audio);
         audio.setRecordOnlyDelegate(recordPart);            
         return audio;
    }
}
