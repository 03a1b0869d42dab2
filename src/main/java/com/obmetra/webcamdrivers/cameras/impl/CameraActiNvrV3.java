/*
 * Pulls video frames from a long-lived HTTP streaming connection to an NVR and decodes them into a
 * Bitmap. getBitmap opens the socket on first use and reads the block end marker from the response
 * headers. It then reads boundary-delimited blocks until one decodes. The connection and end
 * marker live in fields across calls, and lostFocus closes and clears them so the next call
 * reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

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

public class CameraActiNvrV3 extends CameraStubMpeg4
{
	static final int CAPABILITIES = 17;

	public CameraActiNvrV3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		// bNewConn is true only when this call opened the socket. In that case the first-byte
		// checks below can skip a block; on a reused connection every matching block is decoded.
		boolean bNewConn = _socketResponse == null;
		if (_socketResponse == null)
		{
			// The device id from getCamInstance fills the %1$s placeholder in URL_PATH_VIDEO.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, getCamInstance());
			try
			{
				_socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				List<Header> headers = _socketResponse.getResponseHeadersMap();
				// This end marker splits every later block read on this connection, so it is only
				// fetched when the socket is created.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
			}
			catch (Exception e)
			{
				// If the socket could not be created, _socketResponse stays null, the read section
				// is skipped and null is returned.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_socketResponse != null)
		{
			try
			{
				InputStream is = _socketResponse.getInputStream();
				ByteBuffer bbSrc = getVideoByteBuffer(153600);
				byte buf[] = bbSrc.array();
				Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();

				// Each call reads at most 20 blocks. The loop stops early on cancellation, on a
				// block length of zero or less, or at the first decoded frame.
				int iMaxTries = 20;
				for (int i = 0; i < iMaxTries; i++)
				{
					// 0x0000, flag:0x1461, time:0x0000:02595234, seq:0x01, len:147014

					// Content-Type: video/h264
					// stream.id: 0
					// vGroup: 1
					// seq: 0
					// time length: 102400000
					// get buffer size: 0

					if (WebCamUtils.isThreadCancelled())
						break;
					// Reads the block body into buf, which backs bbSrc, and its header text into
					// pBlockHeaders.
					int iLength = MjpegUtils.getNextBoundaryBlock(is, endMarker, buf, 1024 * 1024 * 2, pBlockHeaders);
					if (iLength <= 0)
						break;
					String strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");
					if (strMimeType.startsWith("video/h264"))
					{
						// The payload starts 44 bytes into the block, so a 147014-byte block
						// passes 146970 bytes to the decoder.
						int iOffset = 44;
						if (!bNewConn || buf[48] == 0x67 || buf[48] == '\'')
						{
							// The codec is set up lazily, on the first H.264 block that passes the
							// check.
							if (!isCodecInited())
							{
								setCodec(0, 0);
							}
							output = decodeVideoFrame(bbSrc, iOffset, iLength - iOffset, iScreenWidth, iScreenHeight);
						}
					}
					else if (strMimeType.startsWith("application/octet-stream") && iLength > 44)
					{
						// first frame is bogus the rest look pretty good
						int iOffset = 44;
						if (!bNewConn || buf[47] != -74)
						{
							output = decodeVideoFrame(bbSrc, iOffset, iLength - iOffset, iScreenWidth, iScreenHeight);
						}
					}

					if (output != null)
						break;
				}
			}
			catch (Exception e)
			{
				;
			}

			// Swallowed exceptions also leave output null. Then the connection is torn down, and
			// the next call starts fresh with bNewConn true.
			if (output == null || Thread.currentThread().isInterrupted())
				this.lostFocus();
		}
		return output;
	}

	static final String URL_PATH_VIDEO = "/Media/Streaming?deviceid=%1$s&streamid=1";

	public static final String CAMERA_ACTI_NVR_V30 = "ACTi NVR v3.0";

	/**
	 * Closes and nulls the socket before the superclass cleanup, so the next getBitmap reconnects.
	 */
	@Override public void lostFocus()
	{
		WebCamUtils.close(_socketResponse);
		_socketResponse = null;
		super.lostFocus();
	}

	byte endMarker[];
	WebCamUtils.CreateSocketResponse _socketResponse;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
