/*
 * Fetches camera frames over a raw socket by sending an HTTP GET with a 44-byte binary body that
 * selects channel and stream, skipping the reply's header block and first body block, then reading
 * a stream of length-prefixed packets. getPacket reads one packet, getVideoPacket joins
 * consecutive video packets into one buffer with their prefixes stripped, and getBitmap passes
 * that buffer to the inherited processFrame and grabs the decoded bitmap. The socket _s is kept
 * between calls, so the request is sent only when _s is null, and disconnect resets it to force a
 * new request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraHikvisionSdkPlayOld extends CameraStubMpeg4 {
	public static final String CAMERA_HIKVISION_SDKPLAY_OLD = "Hikvision DS-7108 NVR";

	static final String URL_PATH_VIDEO = "/SDK/play";
	static final int CAPABILITIES = 17;

	String _strRealUrlRoot;
	Socket _s;

	public CameraHikvisionSdkPlayOld(CameraProviderInterface pc,
			String strUrlRoot, String strUsername, String strPassword) {
		super(pc, strUrlRoot, strUsername, strPassword);
		_s = null;
		setCodec(0, 0);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
	}

	/**
	 * Reads one packet into bufSrc at iOffset and reports its type through pType. It returns the
	 * payload length, or -1 for a short header or one whose first two bytes are not zero, -2 for a
	 * short length field, -9 if the payload would not fit, and -10 if the stream ends early. For
	 * example, header bytes 00 00 01 e0 followed by 00 20 give type 0x1e0 and a 32-byte payload.
	 */
	int getPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType) throws IOException {
		int iType;
		int iLength;
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
		if (iRead < 4 || buf[0] != 0 || buf[1] != 0) {
			return -1;
		}
		iType = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
		pType.set(iType);
		// Type 0x1ba has no length field and a fixed 16-byte payload.
		if (iType == 0x1ba) {
			iLength = 16;
		} else {
			iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 2);
			if (iRead < 2) {
				return -2;
			}
			iLength = ByteUtils.convert2BytesBigEndianToInt(buf, 0);
		}
		// Checked before reading, so an oversized length fails here instead of overrunning bufSrc.
		if (iOffset + iLength > bufSrc.length) {
			return -9;
		}
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
		if (iRead < iLength) {
			return -10;
		}
		return iLength;
	}

	/**
	 * Returns the number of video payload bytes packed from offset 0, or getPacket's negative
	 * code. Non-video packets before the first video packet are skipped, and the first one after
	 * it ends the frame.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc) throws IOException {
		Ptr<Integer> pType = new Ptr<Integer>();
		int iOffset = 0;
		while (!WebCamUtils.isThreadCancelled()) {
			int iRead = getPacket(is, bufSrc, iOffset, pType);
			if (iRead < 0) {
				// The error code replaces the offset, so any partly collected data is dropped and
				// the caller sees a negative result.
				iOffset = iRead;
				break;
			}
			if (pType.get() == 0x1e0) {
				// Video type (PES header prefix is 00 00 01 e0)
				int iPrefixLength = bufSrc[iOffset + 2] + 3;
				iRead -= iPrefixLength;
				System.arraycopy(bufSrc, iOffset + iPrefixLength, bufSrc,
						iOffset, iRead);
				iOffset += iRead;
			} else if (iOffset > 0) {
				break;
			}
		}
		return iOffset;
	}

	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;

		// The redirect lookup runs once and is cached. If it fails, it is retried on the next
		// call.
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils
					.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if (_strRealUrlRoot == null) {
			return null;
		}

		try {
			InputStream is;
			OutputStream os;
			// Recorded before _s is set, because the P-frame skip below applies only to a fresh
			// connection.
			boolean bNewConn = (_s == null);
			if (_s == null) {
				byte[] buf = ResourceUtils.getReadBuf();
				// Byte 35 is 32 plus getChannelAndStream's result, and byte 39 is the reported
				// stream minus 1. Both default to 1.
				Arrays.fill(buf, 0, 44, (byte) 0);
				buf[3] = 44;
				buf[13] = 3;
				Ptr<Integer> pStream = new Ptr<Integer>();
				buf[35] = (byte) (32 + CameraUtils.getChannelAndStream(
						m_strCamInstance, pStream, 1, 1));
				buf[39] = (byte) (pStream.get() - 1);
				buf[42] = 4;

				StringBuilder bufRequestWithoutAuth = new StringBuilder();
				bufRequestWithoutAuth.append("GET ").append(URL_PATH_VIDEO)
						.append(" HTTP/1.1\r\n");
				bufRequestWithoutAuth.append("HOST: 10.1.1.2\r\n");
				bufRequestWithoutAuth.append("User-Agent: HIKVISION-HTTP/1.0\r\n");
				bufRequestWithoutAuth.append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*.*;q=0.8\r\n");
				bufRequestWithoutAuth.append("Accept-Language: ZH-cn;zh;q=0.5\r\n");
				bufRequestWithoutAuth.append("Accept-Charset: gb2312,utf8;q=0.7,*;q=0.7\r\n");
				bufRequestWithoutAuth.append("Connection: keep-alive\r\n");
				bufRequestWithoutAuth
						.append("Content-Type: application/octet-stream\r\n");
				bufRequestWithoutAuth.append("Content-Length: 44\r\n");

				StringBuilder bufRequestWithAuth = new StringBuilder();
				bufRequestWithAuth.append(bufRequestWithoutAuth);
				String encoding = WebCamUtils.getBasicAuthString(getUsername(),
						getPassword());
				if (encoding != null) {
					bufRequestWithAuth.append("Authorization: Basic ")
							.append(encoding).append("\r\n");
				}

				bufRequestWithAuth.append("\r\n");
				_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1,
						WebCamUtils.CONN_TIMEOUT, 15000);
				is = _s.getInputStream();
				os = _s.getOutputStream();
				// The headers end with a blank line and are followed by the 44-byte body that
				// Content-Length declares.
				os.write(bufRequestWithAuth.toString().getBytes());
				os.write(buf, 0, 44);
				int iStatusCode = WebCamUtils.readStatusCode(is);
				if (iStatusCode != 200) {
					return null;
				}
				String strResponseHeaders = WebCamUtils.readResponseHeaders(is);
				if (strResponseHeaders == null) {
					return null;
				}
				String strValue = WebCamUtils.getHeaderValueFromHeaderBlock(
						strResponseHeaders, "Content-Length");
				int iLength = StringUtils.toint(strValue, -1); // -1 if value is
																// not defined.
				if (iLength < 0
						&& (StringUtils.contains(strResponseHeaders,
								"Opaque/data") || StringUtils.contains(
								strResponseHeaders, "application/octet-stream"))) {
					// No Content-Length: the first 4 bytes of the body hold
					// the block length, including those 4 bytes
					if (ResourceUtils.readIntoBuffer(is, buf, 0, 4) == 4) {
						iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 0) - 4;
					}
				}
				// The first body block must fit in the read buffer. It is read and then discarded.
				if (iLength < 0 || iLength > buf.length) {
					return null;
				}
				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iLength);
				if (iRead < iLength) {
					return null;
				}
			}
			if (_s != null) {
				is = _s.getInputStream();
				final ByteBuffer bbSrc = getVideoByteBuffer(350 * 1024);
				byte[] buf = bbSrc.array();
				final int iMaxTries = 75;
				boolean bGrabFrame;
				int iTry = 0;
				while (iTry++ < iMaxTries
						&& !Thread.currentThread().isInterrupted()) {
					int iRead = getVideoPacket(is, buf);
					if (iRead < 0) {
						return null;
					}
					// The low five bits of the byte after a 4-byte start code give the H.264 NAL
					// type: 7 is SPS, 5 is IDR slice and 1 is non-IDR slice.
					int iNALType = (buf[4] & 0x1F);
					// on a new connection, skip P-frames until a key frame arrives
					if (bNewConn && iNALType == 1) {
						continue;
					}
					if (iNALType == 7 || iNALType == 5 || iNALType == 1) {
						bGrabFrame = processFrame(bbSrc, 0, iRead,
								iScreenWidth, iScreenHeight);
						if (bGrabFrame) {
							// Stale video is not grabbed, and the loop reads the next packet
							// instead.
							if (isVideoStale()) {
								continue;
							}
						}
						output = grabCurrentFrame();
					}
					if (output != null) {
						break;
					}
				}
				// After all 75 tries fail, the base discard is called.
				if (output == null && iTry >= iMaxTries) {
					super.discard();
				}
			}
		} catch (OutOfMemoryError e) {
			// Free cached bitmaps to recover from low memory.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The socket stays open only when a frame was returned and the view is visible.
			// Otherwise the next call reconnects and resends the request.
			if (output == null || !bIsVisible) {
				disconnect();
			}
		}
		return output;
	}

	/**
	 * Clearing _s makes the next getBitmap build a new connection and request.
	 */
	void disconnect() {
		CloseUtils.close(_s);
		_s = null;
	}

	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
}
