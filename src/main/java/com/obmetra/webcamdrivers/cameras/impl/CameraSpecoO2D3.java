/*
 * Pulls video from an HTTP stream of packets, each preceded by text headers that give its
 * DataSize, and decodes them through the MPEG-4 stub. Audio packets are pushed to an
 * AudioPushBlocks player. getBitmap opens the stream once into socketResponse, then reads up to 20
 * packets through getDataPacket until one decodes into a frame. For a hidden view it first tries a
 * single JPEG snapshot. The connection is kept between calls only while the view is visible and
 * frames succeed; otherwise disconnect closes it, and lostFocus also closes it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraSpecoO2D3 extends CameraStubMpeg4 {

	public static final String CAMERA_SPECO_TECH_O2D3 = "Speco Tech O2D3";

	static final int CAPABILITIES = 4113;

	static final String URL_PATH_IMAGE = "/stillimg.jpg";
	static final String URL_PATH_VIDEO = "/stream.cgi?Ch%1$s";

	static final int PACKET_SIZE = 100*1024;


	public CameraSpecoO2D3(CameraProviderInterface parentProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(parentProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * The open video stream, shared across getBitmap calls; null means the next call connects and
	 * treats the stream as new.
	 */
	WebCamUtils.CreateSocketResponse socketResponse = null;

	/**
	 * Parses one header block, copies MediaInfo into pMediaInfo if one is given, then reads
	 * DataSize bytes into bufSrc. It returns the count from readIntoBuffer, or -1 when there are
	 * no headers, -2 when MediaInfo was requested but is absent, -3 when the size is missing or
	 * negative, and -9 when the size exceeds the buffer (102400 bytes from PACKET_SIZE in
	 * getBitmap).
	 */
	int getDataPacket(InputStream isData, byte[] bufSrc, StringBuilder pMediaInfo) throws IOException {

		String strHeaders = WebCamUtils.readResponseHeaders(isData);

		if (strHeaders != null) {
			if (pMediaInfo != null) {
				String strMediaInfo = StringUtils.getValueBetween(strHeaders, "MediaInfo: ", "\r");
				if (strMediaInfo == null) return -2;
				pMediaInfo.setLength(0);
				pMediaInfo.append(strMediaInfo);
			}
			String strDataSize = StringUtils.getValueBetween(strHeaders, "DataSize: ", "\r");
			if (strDataSize == null) return -3;
			strDataSize = strDataSize.trim();
			int iLength = StringUtils.toint(strDataSize, -1);
			if (iLength < 0) {
				return -3;
			}
			else if (iLength > bufSrc.length) return -9;
			iLength = ResourceUtils.readIntoBuffer(isData, bufSrc, 0, iLength);
			return iLength;
		}

		return -1;
	}

	/**
	 * Fetches the still JPEG with the credentials, scaled down by the factor the scale state gives
	 * for the current visibility.
	 */
	Bitmap getSnapshot(boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bmpResult = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		return bmpResult;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmpResult = null;

		// A hidden view tries the snapshot first and returns it without opening the stream; a
		// cancelled thread also returns here, even with a null result.
		if (!bIsVisible) {
			bmpResult = getSnapshot(bIsVisible);
			if (bmpResult != null || WebCamUtils.isThreadCancelled()) return bmpResult;
		}

		try {
			boolean bNewConn = false;
			if (socketResponse == null) {
				bNewConn = true;
			}

			// With an empty camera instance, stream 2 is requested; otherwise the instance is
			// used, so instance 1 gives /stream.cgi?Ch1.
			if (socketResponse == null) {
				if (!isCodecInited()) setCodec(0, 0);
				String strCamInstance = "2";
				if (!StringUtils.isEmpty(m_strCamInstance)) strCamInstance = getCamInstance();
				String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, strCamInstance);
				socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);

				// A non-200 reply returns null, and the finally block then closes the response and
				// clears socketResponse, so the next call reconnects.
				if (socketResponse.getStatusCode() != 200) {
					return bmpResult;
				}
			}

			if (socketResponse != null) {
				InputStream isData = socketResponse.getInputStream();
				ByteBuffer bbSrc = getVideoByteBuffer(PACKET_SIZE);
				byte[] bufSrc = bbSrc.array();
				// At most 20 packets are read per call. A negative size from getDataPacket ends
				// the loop with no frame, which makes finally close the stream.
				int iMaxTries = 20;
				for(int i = 0; i < iMaxTries; i++) {
					if (WebCamUtils.isThreadCancelled()) break;
					int iSize = getDataPacket(isData, bufSrc, null);
					if (iSize < 0) break;
					// Packets with the prefix 00 00 00 01 are video. bNewConn stays true for every
					// packet of the call that opened the connection, and a decode that yields no
					// bitmap moves on to the next packet.
					if (bufSrc[0] == 0 && bufSrc[1] == 0 && bufSrc[2] == 0 && bufSrc[3] == 1) {
						if (bNewConn && bufSrc[4] == 0x61) {
							// skip 0x61 frames on a new connection
							continue;
						}
						bmpResult = decodeVideoFrame(bbSrc, 0, iSize, iScreenWidth, iScreenHeight);
						if (bmpResult != null) {
							break;
						}
					}
					// now check for audio here
					else if (bufSrc[0] == 0 && bufSrc[1] == 1 && bufSrc[2] == 80 && bufSrc[3] == 0 && _audio != null) {
						// Audio packets have the prefix 00 01 50 00 and are handled only while a
						// player exists; _audio is checked again under _audioLock before the cast
						// and push.
						synchronized(_audioLock) {
							if (_audio != null) {
								((AudioPushBlocks) _audio).addPlaybackBlock(bufSrc, 4, iSize - 4);		// strip off 4 bytes at front (0x00,0x01,0x50,0x00)
							}
						}
					}
				}
			}

		}
		catch (OutOfMemoryError oome) {
			// On memory exhaustion, the shared bitmap cache is emptied and a collection is
			// requested; the null result then triggers disconnect in finally.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oome);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// The stream stays open only for a visible view that got a frame, so the next visible
			// call keeps reading from it without reconnecting.
			if (bmpResult == null || !bIsVisible) disconnect();
		}

		return bmpResult;
	}

	/**
	 * Closing and clearing socketResponse makes the next getBitmap open a new connection, which
	 * again skips packets whose fifth byte is 0x61.
	 */
	void disconnect() {
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	@Override
	public AudioStub createAudio() {
		// The player is created with G726_32K and 512, and it receives the raw audio packets from
		// getBitmap minus their 4-byte prefix.
		AudioStub audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_32K, 512);
		return audio;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		/**
		 * Reported as not a DVR; the comment tells users to enter the stream number, which
		 * getBitmap places after Ch in the URL.
		 */
		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

	}

}
