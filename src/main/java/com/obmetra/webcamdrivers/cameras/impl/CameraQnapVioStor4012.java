/*
 * Reads frames and audio from one channel of a networked video recorder that streams without a
 * separate login step. getBitmap opens a getstream.cgi connection on first use and picks the
 * stream number from visibility. If the server refuses with a non-200 status, it retries on
 * progressively lower stream numbers. The connection then yields 56-byte tagged blocks: JPEG and
 * QMP4 blocks produce the returned bitmap, and G726/G711 audio goes to an AudioPushBlocks player.
 * The first audio block sets _audioEncoding, which createAudio needs before it can build that
 * player. lostFocus closes the connection; that happens after every hidden-view frame or failed
 * read.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class CameraQnapVioStor4012 extends CameraStubMpeg4 {
	
	//--------------------------------------------------------------------------------------------
	//
	static final public String	CAMERA_QNAP_VIOSTOR_4012 = "QNAP VioStor 4012";

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel)	{super(strCategory, strModel, CAPABILITIES);}
	}

	/**
	 * Handed to the base provider stub by CameraProvider's constructor.
	 */
	static final int CAPABILITIES = 4113;

	/**
	 * ch takes the zero-based channel index, and stream_id takes _iStream.
	 */
	static final String	URL_PATH_STREAM = 	 	 "/cgi-bin/getstream.cgi?ch=%1$d&stream_id=%2$d";

	//--------------------------------------------------------------------------------------------
	//
	int							_iCamInstance;
	/**
	 * -1 means no stream chosen yet. After a refusal it keeps the stepped-down value, and later
	 * connections use it even after lostFocus.
	 */
	int							_iStream = -1;
	
	WebCamUtils.CreateSocketResponse	_s;

	AudioPushBlocks.ENCODING	_audioEncoding;

	//--------------------------------------------------------------------------------------------
	//
	public CameraQnapVioStor4012(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//--------------------------------------------------------------------------------------------
	//
	@Override public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// A plain 1-based channel number becomes zero-based; "1" gives 0.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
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
			// The header is 56 bytes, with the tag in bytes 0–3 and a little-endian block length
			// at offset 52.
			int iBlockLength = ByteUtils.convert4BytesLittleEndianToInt(ab, 52);
			pLength.set(iBlockLength);
		}
		
		return ab;
	}


	//--------------------------------------------------------------------------------------------
	//
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;

		if (_s == null) {
			// The first connection uses stream 2 for a visible view and stream 1 for a hidden one.
			if (_iStream < 0)
				_iStream = (bIsVisible) ? 2 : 1;
			
			String strUrl  = m_strUrlRoot + String.format(URL_PATH_STREAM, _iCamInstance, _iStream);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				if (_s.getStatusCode() != 200) {
					lostFocus();
					//	Retry with the next lower stream.
					if (_iStream != 0) {
						// The recursive retry steps down one stream per failure: 2 to 1, then 1 to
						// 0. A refusal at 0 returns null and leaves _iStream at 0.
						_iStream = (_iStream == 2) ? 1 : 0;
						// An interrupted thread stops the retry chain, so no further connection is
						// attempted.
						if (Thread.currentThread().isInterrupted() == false) {
							bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
							return bmp;
						}
					}
					return null;
				}
			} catch (Exception e) {
				Log.d(TAG, "create connection failed", e);
			}
		}

		if (_s != null) {
			try {
				InputStream is = _s.getInputStream();

				Ptr<Integer> pLength = new Ptr<Integer>();
				int iVideoSizeRead = 0;
				// Limits how many non-video blocks one call will consume before giving up on a
				// frame.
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
						//	JPEG
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						// Here the whole block length is treated as JPEG data, with no 48-byte
						// parameter skip.
						bmp = WebCamUtils.readBitmapFromInputStream(is, false, 
																	iScaleDown, null, null,										 
																	pLength.get());
						break;			//	Received Video frame block.
					}
					else if (ab[0] == 'G' && ab[1] == '7' && ab[2] == '2' && ab[3] == '6') {

						//--------------------------------------------------------------------
						//	Read the sub-block header.
						int iRead = ResourceUtils.readIntoBuffer(is, ab, 0, 8);
						if (iRead < 8)
							break;
						
						// The audio payload is the block length minus the 8-byte sub-header just
						// read; byte 4 of that sub-header picks the encoding.
						int iSizeToRead = pLength.get() - 8;
						
						if (_audioEncoding == null) {
							if (ab[4] == 3)
								_audioEncoding = AudioPushBlocks.ENCODING.G726_24K;
							else if (ab[4] == 4)
								_audioEncoding = AudioPushBlocks.ENCODING.G726_32K;
							else if (ab[4] == 0x10)
								_audioEncoding = AudioPushBlocks.ENCODING.PCM_16BIT;
						}

						// Holding the lock keeps _audio from being swapped mid-read. Without a
						// push-block player, the payload is skipped so the next read starts at a
						// header.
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
								if (iReadAudio != iSizeToRead) {
									break;
								}
								pb.addPlaybackBlock(ab2, 0, iReadAudio);
							}
						}
					}
					else if (ab[0] == 'Q' && ab[1] == 'M' && ab[2] == 'P' && ab[3] == '4') {

						// The codec is set once, from the first QMP4 block.
						if (isCodecInited() == false)
							setCodec(1, 0);
					
						ByteBuffer bb = getVideoByteBuffer(100*1024);
						byte[] 	   ab2 = bb.array();
						
						// The entire block length must fit in the 100 KB video buffer; otherwise
						// the loop stops without decoding.
						if (pLength.get() < 0 || pLength.get() > ab2.length)
							break;
						int iRead = ResourceUtils.readIntoBuffer(is, ab2, 0, pLength.get());
						if (iRead > 0) {
							iVideoSizeRead = iRead;
							bmp = decodeVideoFrame(bb, 0, iVideoSizeRead, iScreenWidth, iScreenHeight); 
						}
						
						break;
					}
					else if (ab[0] == 'F' && ab[1] == 'A' && ab[2] == 'A' && ab[3] == 'C') {
						// FAAC blocks are skipped whole.
						long lSkip = ResourceUtils.skipBytes(is, pLength.get());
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
						// Any other tag is skipped by its length, and a short skip ends the loop.
						long lSkip = ResourceUtils.skipBytes(is, pLength.get());
						if (lSkip < pLength.get())
							break;		//	Problem skipping blocks.
					}
				}
			} catch (Exception ex) {
			}
			
			// A hidden view reads one frame and then disconnects, so each background call opens a
			// fresh connection.
			if (bmp == null || bIsVisible == false || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return bmp;
	}
	
	//--------------------------------------------------------------------------------------------
	//
	@Override public void lostFocus() {
		// Only the connection is released; _iStream and _audioEncoding survive for the next
		// connect.
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}


	//--------------------------------------------------------------------------------------------
	//
	@Override public AudioStub createAudio() {
		AudioStub as = null;

		// This returns null until a stream audio block has set the encoding.
		if (_audioEncoding != null) {
			as = new AudioPushBlocks(_audioEncoding, 4132);
		}

		return as;
	}

}
