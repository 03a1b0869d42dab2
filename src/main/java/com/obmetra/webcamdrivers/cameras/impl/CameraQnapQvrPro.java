/*
 * Pulls frames and audio for one channel of a networked video recorder that needs a session login
 * first. doLogin obtains a session id, either a cached HostInfo key or a fresh authLogin.cgi call,
 * and then looks up the channel's guid; both are cached until lostFocus or a failed snapshot
 * clears them. getBitmap fetches a single JPEG snapshot when the view is hidden. When it is
 * visible, it keeps one streaming connection open and reads 56-byte tagged blocks until a video
 * frame decodes, passing audio blocks to an AudioPushBlocks player along the way. The first audio
 * block also fixes _audioEncoding, and createAudio needs that value before it can build a player.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class CameraQnapQvrPro extends CameraStubMpeg4 {

	//--------------------------------------------------------------------------------------------
	//
	static final public String	CAMERA_QNAP_QVR_PRO = "QNAP QVR Pro";

	//--------------------------------------------------------------------------------------------
	//
	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		//--------------------------------------------------------------------------------------------
		public CameraProvider(String strCategory, String strModel)	{super(strCategory, strModel, CAPABILITIES);}

		//--------------------------------------------------------------------------------------------
		@Override public String getComment() {
			// Both numbers are 1-based here; setCamInstance converts them to zero-based indexes.
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}

	}

	//--------------------------------------------------------------------------------------------
	//
	static final int		CAPABILITIES = 4113;

	//--------------------------------------------------------------------------------------------
	//
	static final String	URL_PATH_IMAGE = 		 "/qvrpro/apis/getliveimage.cgi?sid=%1$s&guid=%2$s";
	/**
	 * stream_id receives _iStream, which is already zero-based, so "3,2" requests stream_id=1.
	 */
	static final String	URL_PATH_STREAM = 	 	 "/qvrpro/streaming/getstream.cgi?sid=%1$s&ch_sid=%2$s&stream_id=%3$d&audio=0&utc=1";

	//--------------------------------------------------------------------------------------------
	//
	String						_strAuthId;
	/**
	 * Null means no login yet. doLogin, lostFocus and a failed snapshot all rely on this test, and
	 * lostFocus and a failed snapshot reset it to force a fresh login.
	 */
	String						_strCamGuid;
	int							_iCamInstance;
	int							_iStream = -1;
	
	/**
	 * Open stream connection, kept across getBitmap calls while the view is visible and closed by
	 * lostFocus.
	 */
	WebCamUtils.CreateSocketResponse	_s;

	/**
	 * Learned from the first G726/G711 block and never reset; createAudio returns null until it is
	 * set.
	 */
	AudioPushBlocks.ENCODING	_audioEncoding;

	//--------------------------------------------------------------------------------------------
	//
	public CameraQnapQvrPro(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//--------------------------------------------------------------------------------------------
	//
	@Override public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		//-------------------------------------------------------
		//	Decode channel and stream number if encoded.  Use "," and the 
		//	two values will be sent as the cam instance.  Channel first.
		Ptr<Integer> pStream = new Ptr<Integer>();
		// Both values become zero-based: if "3,2" yields channel 3 and stream 2, the fields become
		// 2 and 1.
		_iCamInstance = CameraUtils.getChannelAndStream(strCamInstance, pStream, 1, 1) - 1;
		_iStream = (int) pStream.get() - 1;
	}


	//--------------------------------------------------------------------------------------------
	//
	boolean doLogin() {
		boolean bOkay = true;
		
		// Once a guid is cached, no network calls are made and the method simply reports success.
		if (_strCamGuid == null) {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// A session key already held for this host is reused, which avoids a new login
			// request.
			String strAuthId = hi._strSessionKey;

			if (strAuthId == null) {
				// The password is base64-encoded and then URL-encoded so that it can travel as a
				// query value.
				String strPasswordEncoded = EncodingUtils.urlEncode(EncodingUtils.base64Encode(getPassword().getBytes()));

				String strUrl;
				strUrl = m_strUrlRoot + 
							String.format("/cgi-bin/authLogin.cgi?user=%1$s&pwd=%2$s&serviceKey=1&service=1&force_to_check_2sv=1",
									getUsernameUrlEncoded(), strPasswordEncoded);

				String strMsg = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				// The session id is the text inside the authSid CDATA section; it stays null if
				// the reply lacks it.
				strAuthId = StringUtils.getValueBetween(strMsg, "<authSid><![CDATA[", "]]>");
			}
			
			if (strAuthId != null) {
				String strUrl = m_strUrlRoot + String.format("/qvrpro/cfg/Config?section=channel&sid=%1$s", strAuthId);

				String strMsg = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

				// The key uses the zero-based index, so channel 3 is looked up as "guid2=", and
				// the value runs up to the next "&".
				String strCamId = String.format("guid%1$d=", _iCamInstance);

				strMsg = StringUtils.getValueBetween(strMsg, strCamId, "&");
				
				// The session id is stored only when the channel guid was also found, keeping the
				// two fields consistent.
				if (strMsg != null) {
					_strAuthId = strAuthId;
					_strCamGuid = strMsg;
				}
			}
		}

		if (_strCamGuid == null)
			bOkay = false;
		return bOkay;
	}
	
	//--------------------------------------------------------------------------------------------
	//
	byte[] readBlockHeader(InputStream is, Ptr<Integer> pLength) throws IOException {
		// Shared buffer; the caller must use the tag and length before another read overwrites it.
		byte[] ab = ResourceUtils.getReadBuf();

		int iSizeToRead = 56;
		int iRead = ResourceUtils.readIntoBuffer(is, ab, 0, iSizeToRead);
		if (iRead < iSizeToRead)
			ab = null;
		else {
			// The header is 56 bytes, with the tag in bytes 0–3 and the block length as a
			// little-endian int at offset 52; bytes 34 12 00 00 give 4660.
			int iBlockLength = ByteUtils.convert4BytesLittleEndianToInt(ab, 52);
			pLength.set(iBlockLength);
		}
		
		return ab;
	}


	//--------------------------------------------------------------------------------------------
	//
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;

		if (doLogin()) {
			// The hidden view takes a one-off snapshot instead of holding the stream open.
			if (bIsVisible == false) {
				String strUrl  = m_strUrlRoot +	String.format(URL_PATH_IMAGE, _strAuthId, _strCamGuid);			
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
				// A failed snapshot drops the guid and the cached host session, so the next call
				// logs in again.
				if (bmp == null) {
					_strCamGuid = null;
					HostInfo.clear(m_strUrlRoot);
				}
			}
			else {
				// The stream URL and boundary skip happen only when a new connection is opened;
				// later calls continue reading blocks.
				if (_s == null) {
					String strUrl  = m_strUrlRoot + String.format(URL_PATH_STREAM, _strAuthId, _strCamGuid, _iStream);

					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						if (_s.getStatusCode() != 200) {
							lostFocus();
							return null;
						}

						InputStream is = _s.getInputStream();

						//-------------------------------------
						//	Read the boundary line.
						for (int i=0; i<256; i++) {
							int iByte = is.read();
							if (iByte < 0 || WebCamUtils.isThreadCancelled()) {
								lostFocus();
								return null;
							}
							else if (iByte == '\n')
								break;	
						}
						
					} catch (Exception e) {
						Log.d(TAG, "create connection failed", e);
					}
				}
				
				if (_s != null) {
					try {
						InputStream is = _s.getInputStream();

						Ptr<Integer> pLength = new Ptr<Integer>();
						int iVideoSizeExpected = 0;
						int iVideoSizeRead = 0;
						// Limits how many non-video blocks, such as audio, one call will consume
						// before giving up on a frame.
						int iReadTries = 50;

						for (int i=0; i<iReadTries; i++) {
//Always read a block header back.
							if (WebCamUtils.isThreadCancelled())
								break;

							byte[] ab = readBlockHeader(is, pLength);

							//--------------------------------------------------------------------
							//	Image block, tag may begin with either 'q' or 'Q'.
							if (		(ab[0] == 'q' || ab[0] == 'Q') && 
										ab[1] == 'I' && ab[2] == 'V' &&
										ab[3] == 'G')	//	Video frame next.
							{
								//	Skip remaining block params.
								int iRead = ResourceUtils.skipBytes(is, 48);
								// After the 56-byte header come 48 more parameter bytes, which are
								// counted in the block length: a length of 10048 leaves 10000
								// bytes of JPEG.
								if (iRead < 48)
									break;

								//	JPEG
								int iSizeToRead = pLength.get() - iRead;
								int iScaleDown = getScaleState().getScaleDown(bIsVisible);
								bmp = WebCamUtils.readBitmapFromInputStream(is, false, 
																			iScaleDown, null, null,										 
																			iSizeToRead);

								break;			//	Received Video frame block.
							}
							else if (ab[0] == 'G' && ab[1] == '7' && ab[2] == '2' && ab[3] == '6') {

								//--------------------------------------------------------------------
								//	Read the sub-block header.
								int iRead = ResourceUtils.readIntoBuffer(is, ab, 0, 8);
								if (iRead < 8)
									break;
								
								int iSizeToRead = pLength.get() - 8;
								
								// Only the first G726 block sets the encoding; byte 4 of its
								// 8-byte sub-header selects the variant.
								if (_audioEncoding == null) {
									if (ab[4] == 3)
										_audioEncoding = AudioPushBlocks.ENCODING.G726_24K;
									else if (ab[4] == 4)
										_audioEncoding = AudioPushBlocks.ENCODING.G726_32K;
									else if (ab[4] == 0x10)
										_audioEncoding = AudioPushBlocks.ENCODING.PCM_16BIT;
								}

								// Holding the lock keeps _audio from being swapped while this
								// block is read into its buffer.
								synchronized (_audioLock) {
									if (_audio == null || !(_audio instanceof AudioPushBlocks)) {
										// With no push-block player attached, the payload is still
										// skipped so that the next read starts at a block header.
										long lSkip = ResourceUtils.skipBytes(is, iSizeToRead);
									}
									else {
										AudioPushBlocks pb = (AudioPushBlocks) _audio;
										byte[] ab2 = pb.getPlaybackInBuf();

										// A payload that does not fit the playback buffer ends the
										// loop instead of being read.
										if (iSizeToRead < 0 || iSizeToRead > ab2.length)
											break;
										int iReadAudio = ResourceUtils.readIntoBuffer(is, ab2, 0, iSizeToRead);
										if (iReadAudio != iSizeToRead)
											break;
										pb.addPlaybackBlock(ab2, 0, iReadAudio);
									}
								}
							}
							else if (ab[0] == 'Q' && ab[1] == 'M' && ab[2] == 'P' && ab[3] == '4') {

								// The codec is chosen from the first video block's tag: QMP4 uses
								// setCodec(1, 0) and q264 uses setCodec(0, 0).
								if (isCodecInited() == false)
									setCodec(1, 0);
							
								ByteBuffer bb = getVideoByteBuffer(100*1024);
								byte[] 	   ab2 = bb.array();
								// The payload, which is the length minus 48 parameter bytes, must
								// fit in the buffer after any bytes already gathered; otherwise
								// the loop stops.
								if (pLength.get() < 48 || pLength.get() - 48 > ab2.length - iVideoSizeExpected)
									break;
								
								//	Skip remaining block params
								int iRead = ResourceUtils.skipBytes(is, 48);
								if (iRead != 48)
									return null;

								// With a length of 20048, iVideoSizeExpected becomes 20000, and
								// that many bytes are read from the start of the buffer.
								iVideoSizeExpected += (int) pLength.get() - iRead;

//Should really loop to gather all frame parts.
								iRead = ResourceUtils.readIntoBuffer(is, ab2, 0, iVideoSizeExpected);
								if (iRead > 0) {
									iVideoSizeRead = iRead;
									bmp = decodeVideoFrame(bb, 0, iVideoSizeRead, iScreenWidth, iScreenHeight); 
								}
								
								break;
							}
							else if (ab[0] == 'F' && ab[1] == 'A' && ab[2] == 'A' && ab[3] == 'C') {
								// FAAC blocks are skipped whole, and reading continues with the
								// next header.
								long lSkip = ResourceUtils.skipBytes(is, pLength.get());
							}
							else if ((ab[0] == 'q' || ab[0] == 'Q') && ab[1] == '2' && ab[2] == '6' && ab[3] == '4') {
								if (isCodecInited() == false)
									setCodec(0, 0);
								
								// This uses a larger buffer than the QMP4 branch: 150 KB against
								// 100 KB.
								ByteBuffer bb = getVideoByteBuffer(150*1024);
								byte[] 	   ab2 = bb.array();
								if (pLength.get() < 48 || pLength.get() - 48 > ab2.length - iVideoSizeExpected)
									break;
								
								//	Skip remaining block params
								int iRead = ResourceUtils.skipBytes(is, 48);
								if (iRead != 48)
									return null;

								iVideoSizeExpected += (int) pLength.get() - iRead;

//Should really loop to gather all frame parts.
								iRead = ResourceUtils.readIntoBuffer(is, ab2, 0, iVideoSizeExpected);
								if (iRead > 0) {
									iVideoSizeRead = iRead;
									bmp = decodeVideoFrame(bb, 0, iVideoSizeRead, iScreenWidth, iScreenHeight); 
								}
								
								break;
							}
							else if (ab[0] == 'G' && ab[1] == '7' && ab[2] == '1' && ab[3] == '1') {

								int iRead = ResourceUtils.readIntoBuffer(is, ab, 0, 8);
								if (iRead < 8)
									break;
								
								int iSizeToRead = pLength.get() - 8;
								
								if (_audioEncoding == null)		//	May have already be set by G726.
									_audioEncoding = AudioPushBlocks.ENCODING.G711;

								synchronized (_audioLock) {
									if (_audio == null || !(_audio instanceof AudioPushBlocks)) {
										long lSkip = ResourceUtils.skipBytes(is, iSizeToRead);
									}
									else {
										AudioPushBlocks pb = (AudioPushBlocks) _audio;
										byte[] ab2 = pb.getPlaybackInBuf();

										if (iSizeToRead < 0 || iSizeToRead > ab2.length)
											break;
										int iReadAudio = ResourceUtils.readIntoBuffer(is, ab2, 0, iSizeToRead);
										if (iReadAudio != iSizeToRead)
											break;
										pb.addPlaybackBlock(ab2, 0, iReadAudio);
									}
								}
							}
							else {
								// Unknown blocks are skipped by their length, and a short skip
								// means the stream ended, so the loop stops.
								long lSkip = ResourceUtils.skipBytes(is, pLength.get());
								if (lSkip < pLength.get())
									break;		//	Problem skipping blocks.
							}
						}
					} catch (Exception ex) {
						Log.d(TAG, "read stream failed", ex);
					}
				}
				
				// A hidden view, a missing frame or an interrupted thread closes the stream and
				// clears the session, so the next visible call reconnects and logs in again.
				if (bmp == null || bIsVisible == false || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}

		return bmp;
	}
	
	//--------------------------------------------------------------------------------------------
	//
	@Override public void lostFocus() {
		// Besides closing the stream, this clears the host's cached session and the guid, so the
		// next getBitmap call repeats doLogin.
		WebCamUtils.close(_s);
		_s = null;
		HostInfo.clear(m_strUrlRoot);
		_strCamGuid = null;
		super.lostFocus();
	}


	//--------------------------------------------------------------------------------------------
	//
	@Override public AudioStub createAudio() {
		AudioStub as = null;

		// This returns null until a stream audio block has revealed the encoding.
		if (_audioEncoding != null)
			as = new AudioPushBlocks(_audioEncoding, 4132);

		return as;
	}


	//--------------------------------------------------------------------------------------------
	//
	@Override public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because getBitmap uses a snapshot URL when hidden and the block stream when
		// visible.
		return true;
	}

}
