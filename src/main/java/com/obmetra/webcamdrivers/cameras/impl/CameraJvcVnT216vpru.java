/*
 * Reads a multipart stream from the camera whose parts may be H.264, MPEG-4 or JPEG, and returns
 * the first part that decodes to a bitmap. The connection, its stream and the boundary marker
 * persist across getBitmap calls. They are torn down only by lostFocus, which getBitmap calls
 * itself when no frame is produced or the thread is interrupted. The constructor sets the initial
 * scale-down used for JPEG parts. Two model names share this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraJvcVnT216vpru extends CameraStubMpeg4 {

	public static final String CAMERA_JVC_VN_T216VPRU = "JVC-VN-T216VPRU";
	public static final String CAMERA_SIEMENS_CVMS2025 = "Siemens CVMS2025-IR";

	static final int CAPABILITIES = 17;

	static final String URL_PATH_VIDEO = "/cgi-bin/getstream.cgi?VideoType=%1$s";

	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary that separates parts, taken from the response headers when the connection opens.
	 */
	byte endMarker[];
	InputStream _is;

	public CameraJvcVnT216vpru(CameraProviderInterface cam, String strUrlRoot, String strUsername, String strPassword) {
		super(cam, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmOutput = null;
		// Remembered before connecting, so that only a fresh stream waits for a part that begins
		// with SPS.
		boolean bNewConn = (_is == null);

		if (_is == null) {
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_VIDEO, getCamInstance());
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				// The boundary comes from the response headers, with END_MARKER_BINARY as the
				// fallback.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_is != null) {
			try {
				ByteBuffer bbSrc = getVideoByteBuffer(307200);
				byte[] buf = bbSrc.array();
				Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();

				int iLength;
				
				// Up to 20 parts are read per call. The loop stops early on cancellation, at end
				// of stream, or at the first decoded bitmap.
				int iMaxTries = 20;
				for (int iTry=0; iTry<iMaxTries; iTry++) {

					if (WebCamUtils.isThreadCancelled())
						break;

					WebCamUtils.readResponseHeaders(_is);

					// Fills buf with the next part up to the boundary and returns its length; the
					// part's own headers go into pBlockHeaders.
					iLength = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, 2097152, pBlockHeaders);
					if (iLength <= 0)
						break;

					// Takes the text between "Content-Type: " and the line end of the part headers
					// to choose a decoder.
					String strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");

					int iOffset = 0;
					if (strMimeType.startsWith("video/h264")) {
						// Video payloads start 36 bytes into the part, so a 5000-byte part is
						// decoded as 4964 bytes starting at offset 36.
						iOffset = 36;
						
						if (bNewConn) {
							// on a new connection, skip frames until one starts with an SPS NAL (0x67)
							byte c = buf[iOffset + 4];
							// A skipped part still counts as one of the 20 tries.
							if (c != 0x67)
								continue;
						}

						if (!isCodecInited())
							setCodec(0, 0);

						bmOutput = decodeVideoFrame(bbSrc, iOffset, iLength - iOffset, iScreenWidth, iScreenHeight);
					} else if (strMimeType.startsWith("image/mpeg4")) {
						iOffset = 36;
						bmOutput = decodeVideoFrame(bbSrc, iOffset, iLength - iOffset, iScreenWidth, iScreenHeight);
					} else if (strMimeType.startsWith("image/jpeg")) {
						// JPEG parts are decoded from the start of buf, with a scale-down that
						// depends on visibility.
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						bmOutput = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
					}

					if (bmOutput != null)
						break;
				}
			} catch (Exception e) {
			}

			// Closing here makes the next call reconnect, and the fresh stream again waits for an
			// SPS part.
			if (bmOutput == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return bmOutput;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}

	public static class CameraProvider extends
			CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in the Ch.# field.";
		}

	}

}
