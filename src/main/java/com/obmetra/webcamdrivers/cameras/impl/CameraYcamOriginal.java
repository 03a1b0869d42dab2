/*
 * Drives a camera whose video endpoint sends packets, each a 32-byte header followed by a payload,
 * mixing JPEG frames and G.726 audio. When the view is hidden, getBitmap fetches one snapshot over
 * HTTP. Otherwise it reads packets from a persistent socket through getDataPacket until one JPEG
 * decodes, feeding audio packets to the AudioPushBlocks player built by createAudio along the way.
 * The socket lives in _s across calls, and disconnect drops it whenever no frame was produced or
 * the view is hidden, so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraYcamOriginal extends CameraStubMpeg4 {
	public final static String CAMERA_YCAM_ORIGINAL = "Y-Cam Original";
	public final static String CAMERA_SHARX_ORIGINAL = "Sharx SCNC-2601";
	
	final static int CAPABILITIES = 4097;
	
	final static String URL_PATH_IMAGE = "/snapshot.jpg";
	final static String URL_PATH_VIDEO = "/stream.av";
	
	final static int PACKET_SIZE = 100 * 1024;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public String getComment(){
			return "Set G.726 audio to 32kbps in camera settings.";
		}
	}
	
	/**
	 * Open stream connection shared across getBitmap calls; null means the next call that reaches
	 * the stream path opens a new one.
	 */
	WebCamUtils.CreateSocketResponse _s = null;

	public CameraYcamOriginal(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword){
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Type is bytes 0-1 little-endian (bytes 0x50,0x01 give 0x150), payload length is bytes 4-7
	 * little-endian, and bytes 2-3 must be zero. Returns -2 for a short or malformed header, or -9
	 * when the payload would run past bufSrc (offset 0 and length 102401 against a 102400-byte
	 * buffer). Otherwise it returns the result of reading the payload into bufSrc at iOffset.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType) throws IOException {
		int iResult = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
		if (iRead < 32 || buf[2] != 0 || buf[3] != 0) {
			iResult = -2;
		} else {
			int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			int iType = (buf[0] & 0xff) | ((buf[1] & 0xff) << 8);
			pType.set(iType);
			
			if (iOffset + iLength > bufSrc.length) {
				iResult = -9;
			} else {
				iResult = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
			}
		}
		
		return iResult;
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		Bitmap bm = null;
		
		// A hidden view takes a snapshot instead of holding the stream; if the snapshot fails, the
		// stream path below is tried.
		if (!bIsVisible) {
			// use jpeg
			lostFocus();
			
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			if (bm != null) {
				return bm;
			}
		}
		
		try {
			if (_s == null) {
				String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_s.getInputStream();
			}
			if (_s != null) {
				InputStream isData = _s.getInputStream();
				
				ByteBuffer bbSrc = getVideoByteBuffer(PACKET_SIZE);
				byte []buf = bbSrc.array();

				Ptr<Integer> pType = new Ptr<Integer>();
				int iLength;
				int iTypeAudio = 0x150;
				int iTypeJpeg1 = 0x50;
				int iTypeJpeg2 = 0x10;
				
				// At most 75 packets are read per call, so a long run of audio packets cannot keep
				// the call from returning.
				int iTries = 75;
				for(int i = 0; i < iTries; i++) {
					if (WebCamUtils.isThreadCancelled()) {
						break;
					}
					
					iLength = getDataPacket(isData, buf, 0, pType);
					if (iLength < 0) {
						break;
					} else {
						int iType = pType.get();
						if (iType == iTypeJpeg1 || iType == iTypeJpeg2) {
							bm = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
							if (bm != null) {
								break;
							}
						} else if (iType == iTypeAudio && _audio != null) {
							// _audio is checked again under the lock because another thread may
							// clear it between the unlocked test and here.
							synchronized (_audioLock) {
								if (_audio != null) {
									AudioPushBlocks apb = (AudioPushBlocks)_audio;
									apb.addPlaybackBlock(buf, 0, iLength);
								}
							}
						}
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// Cached bitmaps are released before returning null, so the next decode has memory to
			// work with.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			bm = null;
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// Dropping the socket on failure forces a fresh connection next time, and a hidden
			// view never leaves the stream open.
			if (bm == null || !bIsVisible) {
				disconnect();
			}
		}

		return bm;
	}
	
	void disconnect(){
		WebCamUtils.close(_s);
		_s = null;
	}
	
	public void lostFocus(){
		disconnect();
		super.lostFocus();
	}
	
	public AudioStub createAudio() {
		AudioStub as = new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_32K, 512);
		return as;
	}
}
