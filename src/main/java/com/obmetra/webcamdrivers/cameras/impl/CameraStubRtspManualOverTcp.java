package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.common.HexUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

/**
 * RTSP client in Java with RTP interleaved on the RTSP connection, plain or TLS (rtsps:). Used
 * where the native container is not: rtsps, IPv6 hosts, when forced, and by devices that need
 * extra commands in the session (the doCmdSetup, doCmdPlay and sendKeepAlive hooks). H.264,
 * H.265 and MPEG-4 video go through Mpeg4Utils.VideoDecoderWrapper; G.711, G.726 and AAC audio go
 * to an AudioPushBlocks.
 */
public class CameraStubRtspManualOverTcp extends CameraStubRtsp implements RtspUtils.RtspAudioCallback
{
	static final String TAG = CameraStubRtspManualOverTcp.class.getSimpleName();

	public static final String CAMERA_GENERIC_RTSP_TCP_SSL = " Generic RTSP over TCP (w/SSL)";
	static final int CAPABILITIES = 4097;

	static final int AUDIO_BLOCK_SIZE = 2048;
	static final byte[] MPEG4_VOP_START = new byte[] { 0, 0, 1, (byte) 0xb6 };

	/**
	 * The RTSP connection; RTP arrives on it interleaved, video on channel 0, audio on 2.
	 */
	Socket _sData;
	/**
	 * URL the RTSP requests go to.
	 */
	String _strRtspUrl;
	String _strContentBase;
	RtspUtils.RtspState _rtspState;
	/**
	 * Sent with every request: the Basic authorization once the server asked for it.
	 */
	ArrayList<Tuple<String, String>> _requestHeaders;
	/**
	 * How a 401 is answered: 0 as the challenge asks (Digest when offered), 1 Basic, 2 Digest.
	 */
	int _iRetryType;
	String _strDigestRealm;
	String _strDigestNonce;

	/**
	 * Period of sendKeepAlive while the session is open; 0 = never.
	 */
	int _iKeepAliveMillis = 30000;
	long _lLastKeepAliveMillis;

	HostInfo _trueHostInfo;
	/**
	 * Driven by an audio player: the session stays open, and video is set up only when asked for.
	 */
	boolean _bAudioMode;
	boolean _bAudioModeVideo;

	RtspUtils.VIDEO_FORMAT _videoFormat;
	byte _bVideoPayloadType;
	/**
	 * Parameter sets (or the MPEG-4 configuration) from the SDP, put in front of the first frame.
	 */
	byte[] _bufVideoConfig;
	Mpeg4Utils.VideoDecoderWrapper _videoDecoder;
	byte[] _bufFrame;
	boolean _bNeedKeyFrame;
	/**
	 * After a frame is returned, this many P frames are decoded but not returned.
	 */
	int _iSkipPFrames;
	int _iSkipPFramesLeft;

	AudioPushBlocks.ENCODING _audioEncoding;
	byte _bAudioPayloadType;
	int _iAudioSampleRate;
	int _iAudioChannels;
	byte[] _bufAudioConfig;
	boolean _bAudioSetup;

	public CameraStubRtspManualOverTcp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		_requestHeaders = RtspUtils.createRtspHeaders();
	}

	//-------------------------------------------------
	/**
	 * http: becomes rtsp:, https: becomes rtsps:; the port stays.
	 */
	public static String convertHttpUrlToRtspTcp(String strUrl)
	{
		return strUrl.replaceFirst("^http", "rtsp");
	}

	//-------------------------------------------------
	/**
	 * The HostInfo of the driver this one works for; handshakes to that host take turns on it.
	 */
	public void setTrueHostInfo(HostInfo hostInfo)
	{
		_trueHostInfo = hostInfo;
	}

	//-------------------------------------------------
	public void setImageBufferKiloBytes(int iImageBufferKiloBytes)
	{
		_iImageBufferKiloBytes = iImageBufferKiloBytes;
		_bufFrame = null;
	}

	//-------------------------------------------------
	public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate recordOnlyDelegate)
	{
		_recordPart = recordOnlyDelegate;
	}

	//-------------------------------------------------
	public void setAudioMode(boolean bRetrieveVideo)
	{
		_bAudioMode = true;
		_bAudioModeVideo = bRetrieveVideo;
	}

	//-------------------------------------------------
	public void setPacketsBeforeGivingUpOnVideo(int iPackets)
	{
		_iPacketsBeforeGivingUpOnVideo = iPackets;
	}

	//-------------------------------------------------
	@Override
	protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForegroundPriority)
	{
		return convertHttpUrlToRtspTcp(getUrlRoot());
	}

	//-------------------------------------------------
	/**
	 * Opens the connection and runs OPTIONS, DESCRIBE, SETUP and PLAY. False on any failure, with
	 * everything closed again.
	 */
	public boolean connect(int iWidth, int iHeight, boolean bIsVisible)
	{
		closeRtsp();
		boolean bOk = false;
		HostInfo hostInfo = (_trueHostInfo != null) ? _trueHostInfo : HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			try
			{
				bOk = openTransport(iWidth, iHeight, bIsVisible) && doHandshake();
			}
			catch (Exception e)
			{
				Log.d(TAG, "rtsp connect failed", e);
			}
		}
		if (!bOk)
			closeRtsp();
		return bOk;
	}

	//-------------------------------------------------
	boolean openTransport(int iWidth, int iHeight, boolean bIsVisible) throws IOException
	{
		String strUrl = getRtspUrl(iWidth, iHeight, bIsVisible);
		if (strUrl == null)
			return false;
		if (strUrl.endsWith("?tcp") || strUrl.endsWith("&tcp"))
			strUrl = strUrl.substring(0, strUrl.length() - 4);
		_strRtspUrl = strUrl;
		_sData = openSocket(strUrl, false);
		return true;
	}

	//-------------------------------------------------
	/**
	 * Connects to the host of an rtsp(s) or http(s) URL, with TLS for rtsps and https. Without a
	 * port: 554 for rtsp and 322 for rtsps, or the HTTP ports when tunnelling.
	 */
	static Socket openSocket(String strUrl, boolean bTunnel) throws IOException
	{
		URL url = new URL(strUrl.replaceFirst("^rtsp", "http"));
		boolean bSsl = "https".equals(url.getProtocol());
		int iPort = url.getPort();
		if (iPort <= 0)
			iPort = bTunnel ? url.getDefaultPort() : (bSsl ? 322 : DEFAULT_PORT);
		return WebCamUtils.createSocketAndConnect(url.getHost(), iPort, bSsl, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	}

	//-------------------------------------------------
	boolean doHandshake() throws IOException
	{
		_rtspState = new RtspUtils.RtspState();
		_strContentBase = null;
		RtspUtils.RtspResponse response = doRtspRequest("OPTIONS", getOptionsUrl(), null, null);
		if (response == null)
			return false;
		response = doRtspRequest("DESCRIBE", getDescribeUrl(), "Accept", "application/sdp");
		if (response == null || response.getStatusCode() != 200 || response.getContent() == null)
			return false;
		_strContentBase = response.getFirstResponseHeader("CONTENT-BASE");

		RtspUtils.SdpResponse sdp = RtspUtils.SdpResponse.parseSdp(response.getContent());
		String strVideoControl = parseVideo(sdp);
		if (_bAudioMode && !_bAudioModeVideo)
		{
			strVideoControl = null;
			_videoFormat = null;
		}
		String strAudioControl = parseAudio(sdp);
		// audio is set up for an audio player, or when listening already started
		_bAudioSetup = strAudioControl != null && (_bAudioMode || _audio != null);
		if (strVideoControl == null && !_bAudioSetup)
			return false;

		_bNeedKeyFrame = true;
		_iSkipPFramesLeft = 0;
		_lLastKeepAliveMillis = System.currentTimeMillis();
		return doCmdSetup(strVideoControl, _bAudioSetup ? strAudioControl : null) && doCmdPlay(getPlayUrl(), sdp);
	}

	//-------------------------------------------------
	/**
	 * One SETUP per stream given (null = not set up): video on channels 0-1, audio on 2-3.
	 */
	boolean doCmdSetup(String strVideoControlPath, String strAudioControlPath) throws IOException
	{
		String[] arrControl = new String[] { strVideoControlPath, strAudioControlPath };
		for (int i = 0; i < arrControl.length; i++)
		{
			if (arrControl[i] == null)
				continue;
			RtspUtils.RtspResponse response = doRtspRequest("SETUP", getSetupUrl(arrControl[i]), "Transport", "RTP/AVP/TCP;unicast;interleaved=" + (2 * i) + "-" + (2 * i + 1));
			String strSession = (response == null || response.getStatusCode() != 200) ? null : response.getFirstResponseHeader("SESSION");
			if (strSession == null)
				return false;
			// the id without ";timeout=..."
			_rtspState.setSessionId(strSession.split(";")[0].trim());
		}
		return true;
	}

	//-------------------------------------------------
	boolean doCmdPlay(String strRtspQueryPath, RtspUtils.SdpResponse sdp) throws IOException
	{
		RtspUtils.RtspResponse response = doRtspRequest("PLAY", strRtspQueryPath, "Range", "npt=0.000-");
		return response != null && response.getStatusCode() == 200;
	}

	//-------------------------------------------------
	protected void sendKeepAlive() throws IOException
	{
		sendRtspRequest("GET_PARAMETER", _strRtspUrl, null, null);
	}

	//-------------------------------------------------
	String getOptionsUrl()
	{
		return _strRtspUrl;
	}

	//-------------------------------------------------
	String getDescribeUrl()
	{
		// a forced path may be a whole URL, as the device names it
		if (_strForceDescribePath == null)
			return _strRtspUrl;
		return _strForceDescribePath.contains("://") ? _strForceDescribePath : WebCamUtils.replaceUrlPath(_strRtspUrl, _strForceDescribePath);
	}

	//-------------------------------------------------
	String getSetupUrl(String strControl)
	{
		return joinControl((_strContentBase != null) ? _strContentBase : _strRtspUrl, strControl);
	}

	//-------------------------------------------------
	String getPlayUrl()
	{
		return (_strContentBase != null) ? _strContentBase : _strRtspUrl;
	}

	//-------------------------------------------------
	/**
	 * A track's control attribute: an absolute URL as it is, else relative to strBase.
	 */
	static String joinControl(String strBase, String strControl)
	{
		if (strControl.contains("://"))
			return strControl;
		return strBase.endsWith("/") ? strBase + strControl : strBase + "/" + strControl;
	}

	//-------------------------------------------------
	/**
	 * Sends a request and reads its answer; a 401 is answered once with the credentials.
	 */
	RtspUtils.RtspResponse doRtspRequest(String strMethod, String strUrl, String strHeader, String strValue) throws IOException
	{
		RtspUtils.RtspResponse response = null;
		for (int iTry = 0; iTry < 2; iTry++)
		{
			sendRtspRequest(strMethod, strUrl, strHeader, strValue);
			response = RtspUtils.RtspResponse.readResponse(getRtspInputStream());
			if (response == null || response.getStatusCode() != 401 || iTry > 0 || !setAuthChallenge(response))
				break;
		}
		return response;
	}

	//-------------------------------------------------
	void sendRtspRequest(String strMethod, String strUrl, String strHeader, String strValue) throws IOException
	{
		RtspUtils.RtspRequest request = new RtspUtils.RtspRequest(strMethod, strUrl);
		if (strHeader != null)
			request.addRequestHeader(strHeader, strValue);
		request.addRequestHeaders(_requestHeaders);
		if (_strDigestNonce != null)
		{
			// RFC 2617 without qop
			String strHa1 = md5(getUsername() + ":" + _strDigestRealm + ":" + getPassword());
			String strResponse = md5(strHa1 + ":" + _strDigestNonce + ":" + md5(strMethod + ":" + strUrl));
			request.addRequestHeader("Authorization", String.format("Digest username=\"%1$s\", realm=\"%2$s\", nonce=\"%3$s\", uri=\"%4$s\", response=\"%5$s\"",
					getUsername(), _strDigestRealm, _strDigestNonce, strUrl, strResponse));
		}
		writeRtsp(request.getRequestAsString(_rtspState));
	}

	//-------------------------------------------------
	/**
	 * Where the RTSP answers and the interleaved RTP come from.
	 */
	InputStream getRtspInputStream() throws IOException
	{
		return _sData.getInputStream();
	}

	//-------------------------------------------------
	void writeRtsp(String strRequest) throws IOException
	{
		_sData.getOutputStream().write(strRequest.getBytes());
	}

	//-------------------------------------------------
	static String md5(String strValue)
	{
		return EncodingUtils.md5EncodeHex(strValue).toLowerCase();
	}

	//-------------------------------------------------
	/**
	 * Takes the credentials for the challenge of a 401; false when there is nothing to answer with.
	 */
	boolean setAuthChallenge(RtspUtils.RtspResponse response)
	{
		String strBasic = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
		if (strBasic == null)
			return false;
		String strDigest = null;
		for (Tuple<String, String> tuple : response.getResponseHeaders())
		{
			if ("WWW-AUTHENTICATE".equals(tuple.get()) && StringUtils.startsWith(tuple.get2(), "Digest"))
				strDigest = tuple.get2();
		}
		if (_iRetryType == 1 || (strDigest == null && _iRetryType != 2))
		{
			for (int i = _requestHeaders.size() - 1; i >= 0; i--)
			{
				if ("Authorization".equals(_requestHeaders.get(i).get()))
					_requestHeaders.remove(i);
			}
			RtspUtils.addRequestHeader(_requestHeaders, "Authorization", "Basic " + strBasic);
			return true;
		}
		if (strDigest == null)
			return false;
		_strDigestRealm = StringUtils.getValueBetween(strDigest, "realm=\"", "\"");
		_strDigestNonce = StringUtils.getValueBetween(strDigest, "nonce=\"", "\"");
		return _strDigestNonce != null;
	}

	//-------------------------------------------------
	/**
	 * One parameter of an SDP fmtp line ("96 a=1;b=2"), null when missing.
	 */
	static String getFmtpValue(String strFmtp, String strName)
	{
		String strValue = StringUtils.getValueBetween(strFmtp, strName + "=", null);
		if (strValue != null && strValue.indexOf(';') >= 0)
			strValue = strValue.substring(0, strValue.indexOf(';'));
		return (strValue == null) ? null : strValue.trim();
	}

	//-------------------------------------------------
	/**
	 * The video stream of the SDP: format, payload type, decoder and configuration. Returns its
	 * control, or null when there is no video in a supported format.
	 */
	String parseVideo(RtspUtils.SdpResponse sdp)
	{
		_videoFormat = null;
		int iStream = sdp.getFirstStreamIndex(false, true);
		if (iStream < 0)
			return null;
		RtspUtils.SdpResponse.Stream stream = sdp.getStreams().get(iStream);
		String strMap = StringUtils.toString(stream.getFirstAttribute("RTPMAP"), "").toUpperCase();
		String strFmtp = stream.getFirstAttribute("FMTP");
		// codec numbers of VideoDecoderWrapper: 0 H.264, 1 MPEG-4, 4 HEVC
		int iCodec;
		String[] arrParameterSets;
		if (strMap.contains("H264"))
		{
			_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H264;
			iCodec = 0;
			arrParameterSets = new String[] { "sprop-parameter-sets" };
		}
		else if (strMap.contains("H265") || strMap.contains("HEVC"))
		{
			_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H265;
			iCodec = 4;
			arrParameterSets = new String[] { "sprop-vps", "sprop-sps", "sprop-pps" };
		}
		else if (strMap.contains("MP4V-ES"))
		{
			_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_MPEG4;
			iCodec = 1;
			arrParameterSets = null;
		}
		else
			return null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (arrParameterSets == null)
		{
			String strConfig = getFmtpValue(strFmtp, "config");
			byte[] bufConfig = (strConfig == null) ? null : HexUtils.hexStrToBytes(strConfig);
			if (bufConfig != null)
				baos.write(bufConfig, 0, bufConfig.length);
		}
		else
		{
			for (String strName : arrParameterSets)
			{
				String strSets = getFmtpValue(strFmtp, strName);
				if (strSets == null)
					continue;
				for (String strSet : strSets.split(","))
				{
					byte[] bufSet = EncodingUtils.base64Decode(strSet);
					baos.write(Mpeg4Utils.H264_NAL_PREFIX, 0, Mpeg4Utils.H264_NAL_PREFIX.length);
					baos.write(bufSet, 0, bufSet.length);
				}
			}
		}
		_bufVideoConfig = baos.toByteArray();
		_bVideoPayloadType = (byte) stream.getPayloadType();
		_videoDecoder = new Mpeg4Utils.VideoDecoderWrapper(iCodec, 0);
		return stream.getFirstAttribute("CONTROL");
	}

	//-------------------------------------------------
	/**
	 * The audio stream of the SDP when AudioPushBlocks plays its format; returns its control.
	 */
	String parseAudio(RtspUtils.SdpResponse sdp)
	{
		_audioEncoding = null;
		int iStream = sdp.getFirstStreamIndex(true, false);
		if (iStream < 0)
			return null;
		RtspUtils.SdpResponse.Stream stream = sdp.getStreams().get(iStream);
		String strMap = StringUtils.toString(stream.getFirstAttribute("RTPMAP"), "").toUpperCase();
		int iPayloadType = stream.getPayloadType();
		AudioPushBlocks.ENCODING encoding = null;
		_iAudioSampleRate = 8000;
		_iAudioChannels = 1;
		_bufAudioConfig = null;
		if (iPayloadType == 0 || strMap.contains("PCMU"))
			encoding = AudioPushBlocks.ENCODING.G711;
		else if (iPayloadType == 8 || strMap.contains("PCMA"))
			encoding = AudioPushBlocks.ENCODING.G711a;
		else if (strMap.contains("G726-16"))
			encoding = AudioPushBlocks.ENCODING.G726_16K;
		else if (strMap.contains("G726-24"))
			encoding = AudioPushBlocks.ENCODING.G726_24K;
		else if (strMap.contains("G726-32"))
			encoding = AudioPushBlocks.ENCODING.G726_32K;
		else if (strMap.contains("MPEG4-GENERIC"))
		{
			Ptr<Integer> pChannels = new Ptr<Integer>();
			Ptr<Integer> pSampleRate = new Ptr<Integer>();
			_bufAudioConfig = RtspUtils.getAacConfigInfo(getFmtpValue(stream.getFirstAttribute("FMTP"), "config"), pChannels, pSampleRate, null);
			if (_bufAudioConfig != null)
			{
				encoding = AudioPushBlocks.ENCODING.AAC;
				_iAudioChannels = pChannels.get();
				_iAudioSampleRate = pSampleRate.get();
			}
		}
		if (encoding == null)
			return null;
		_audioEncoding = encoding;
		_bAudioPayloadType = (byte) iPayloadType;
		return stream.getFirstAttribute("CONTROL");
	}

	//-------------------------------------------------
	/**
	 * Reads RTP until a frame decodes. Parameter sets and SEI are kept in front of the next slice;
	 * after connecting, slices are dropped until a key frame. Null when the packet budget
	 * (_iPacketsBeforeGivingUpOnVideo slices or audio packets) runs out; an IOException when the
	 * stream fails.
	 */
	Bitmap readRtpFrame(int iWidth, int iHeight) throws IOException
	{
		if (_bufFrame == null)
			_bufFrame = new byte[_iImageBufferKiloBytes * 1024];
		byte[] buf = _bufFrame;
		InputStream is = getRtspInputStream();
		int iLength = 0;
		int iPackets = 0;
		while (iPackets < _iPacketsBeforeGivingUpOnVideo && !WebCamUtils.isThreadCancelled())
		{
			if (iLength == 0 && _bNeedKeyFrame && _bufVideoConfig != null)
			{
				System.arraycopy(_bufVideoConfig, 0, buf, 0, _bufVideoConfig.length);
				iLength = _bufVideoConfig.length;
			}
			int iRead = RtspUtils.getRtspOverTcpRtpPacketVideo(is, buf, iLength, buf.length, 100,
					(byte) 0, (_videoFormat == null) ? (byte) -1 : _bVideoPayloadType, _videoFormat,
					(byte) 2, _bAudioSetup ? _bAudioPayloadType : (byte) -1, this);
			if (iRead == -9)
			{
				// a frame larger than the buffer: the next connection gets a bigger one
				setImageBufferKiloBytes(RtspUtils.getVideoPacketAllocKiloLength(_iImageBufferKiloBytes));
			}
			if (iRead < 0)
				throw new IOException("rtp read failed: " + iRead);
			if (_videoFormat == null || iRead == 0)
			{
				iPackets++;
				continue;
			}

			boolean bSlice = true, bKey = true;
			if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H264)
			{
				int iType = buf[iLength + 4] & 0x1f;
				bSlice = iType >= 1 && iType <= 5;
				bKey = iType == 5;
			}
			else if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H265)
			{
				int iType = (buf[iLength + 4] >> 1) & 0x3f;
				bSlice = iType < 32;
				bKey = iType >= 16 && iType <= 21;
			}
			else
			{
				// MPEG-4: an I-VOP has coding type 0
				int iVop = ResourceUtils.findBytes(buf, iLength, iLength + iRead, MPEG4_VOP_START);
				bKey = iVop >= 0 && iVop + 4 < iLength + iRead && (buf[iVop + 4] & 0xc0) == 0;
			}
			iLength += iRead;
			if (!bSlice)
				continue;
			iPackets++;
			if (_bNeedKeyFrame && !bKey)
			{
				iLength = 0;
				continue;
			}

			Bitmap bmp = _videoDecoder.decodeVideoFrame(buf, 0, iLength, iWidth, iHeight);
			iLength = 0;
			if (bmp == null)
				continue;
			_bNeedKeyFrame = false;
			if (!bKey && _iSkipPFramesLeft > 0)
			{
				_iSkipPFramesLeft--;
				continue;
			}
			_iSkipPFramesLeft = _iSkipPFrames;
			return bmp;
		}
		return null;
	}

	//-------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		boolean bFailed = true;
		try
		{
			if (_rtspState == null && !connect(iWidth, iHeight, bIsVisible))
				return null;
			bmp = readRtpFrame(iWidth, iHeight);
			long lNow = System.currentTimeMillis();
			if (_iKeepAliveMillis > 0 && lNow - _lLastKeepAliveMillis >= _iKeepAliveMillis)
			{
				_lLastKeepAliveMillis = lNow;
				sendKeepAlive();
			}
			bFailed = false;
		}
		catch (Exception e)
		{
			Log.d(TAG, "get rtsp frame failed", e);
		}
		finally
		{
			// An audio player keeps the session while the stream works. Otherwise, as in
			// CameraStubRtsp, no frame, or a background frame without a persistent connection,
			// closes it; so does listening that started after a session without audio.
			if (bFailed || (!_bAudioMode && (bmp == null || (!bIsVisible && !_bKeepConnectionUntilLogout)
					|| (_audio != null && !_bAudioSetup && _audioEncoding != null))))
				closeRtsp();
		}
		return bmp;
	}

	//-------------------------------------------------
	/**
	 * TEARDOWN when a session exists (unanswered), then closes. Calling it twice is harmless.
	 */
	void closeRtsp()
	{
		if (_rtspState != null && _rtspState.getSessionId() != null)
		{
			try
			{
				sendRtspRequest("TEARDOWN", getPlayUrl(), null, null);
			}
			catch (Exception e)
			{
			}
		}
		CloseUtils.close(_sData);
		_sData = null;
		_rtspState = null;
		if (_videoDecoder != null)
		{
			_videoDecoder.discard();
			_videoDecoder = null;
		}
	}

	//-------------------------------------------------
	@Override
	public void lostFocus()
	{
		if (!_bKeepConnectionUntilLogout)
			closeRtsp();
		super.lostFocus();
	}

	//-------------------------------------------------
	@Override
	public void logout()
	{
		closeRtsp();
		super.logout();
	}

	//-------------------------------------------------
	@Override
	public void discard()
	{
		closeRtsp();
		super.discard();
	}

	//-------------------------------------------------
	@Override
	public void unsynchronizedInterruptToStop(int iOperationCode)
	{
		// closing the socket ends a blocked read; operation 0 leaves a persistent connection alone
		if (iOperationCode != 0 || !_bKeepConnectionUntilLogout)
			CloseUtils.close(_sData);
	}

	//-------------------------------------------------
	/**
	 * Exists once a DESCRIBE has found audio in a format AudioPushBlocks plays.
	 */
	@Override
	public AudioStub createAudio()
	{
		if (_bDisableListenToCamera || _audioEncoding == null)
			return null;
		AudioPushBlocks audio = new AudioPushBlocks(_audioEncoding, _iAudioSampleRate, 16, _iAudioChannels, AUDIO_BLOCK_SIZE, _bufAudioConfig);
		audio.setRecordOnlyDelegate(this);
		return audio;
	}

	//-------------------------------------------------
	@Override
	public void handleAudio(byte[] buf, int iOffset, int iLength, byte bRtpChannel, byte bRtpPayloadType)
	{
		if (_audioEncoding == AudioPushBlocks.ENCODING.AAC && iLength > 2)
		{
			// RFC 3640: skip the AU header section (its length in bits comes first)
			int iSkip = 2 + ((((buf[iOffset] & 0xff) << 8) | (buf[iOffset + 1] & 0xff)) + 7) / 8;
			iOffset += iSkip;
			iLength -= iSkip;
		}
		if (iLength <= 0 || _audio == null)
			return;
		synchronized (_audioLock)
		{
			if (_audio instanceof AudioPushBlocks)
				((AudioPushBlocks) _audio).addPlaybackBlock(buf, iOffset, iLength);
		}
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.GENERIC_URL;
		}

		@Override
		public String getComment()
		{
			return "Enter the full RTSP URL (eg. rtsps://x.com:322/video.mp4).";
		}
	}
}
