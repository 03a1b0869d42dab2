/*
 * Reads video from a long-lived HTTP response made of ACVS-framed packets. getBitmap opens the
 * connection once and keeps it in _s across calls, dropping it if the status is not 200 or the
 * Content-Type is not ACVS-H264. Each call reads at most 20 packets until one yields a bitmap.
 * Frame ids 10 and 11 go to the inherited video decoder, and id 5 goes to
 * WebCamUtils.decodeBitmapFromBuf. A null result, an exception or an interrupted thread calls
 * lostFocus, which closes the stream so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraDlinkDcsAcvsH264 extends CameraDlinkDcs2121Series
{
	public static final String CAMERA_TRENDNET_DCS745 = "TRENDnet TV-IP745";
	
	static final int CAPABILITIES = 37663;

	static final String URL_PATH_H264 = "/video/ACVS-H264.cgi?profileid=%1$d";	
	
	public CameraDlinkDcsAcvsH264(CameraProviderInterface cp,String url,String username, String password)
	{
		super(cp, url, username, password);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
		public boolean isDvr()
		{
			return false;
		}		
	}		
	
	// reads one ACVS packet payload into bufSrc; returns its length or a negative error code
	int getPacket(InputStream is,byte[] bufSrc,Ptr<Integer> type) throws IOException
	{
		int iLength = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		int read = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
		// The 8-byte prefix must start with bytes 0, 0, 1; anything else, including a short read,
		// returns -1. The first little-endian word is the packet type and the second is the header
		// size.
		if (read >= 8 && buf[0] == 0 && buf[1] == 0 && buf[2] == 1)
		{
			int iType = ByteUtils.convert4BytesLittleEndianToInt(buf,0);
			if (type!= null)
				type.set(iType);
			int hdrSize = ByteUtils.convert4BytesLittleEndianToInt(buf,4);
			int dataSize = 0;
			boolean isMetaHeader = false;
			// Types f5 and f6 carry an extra 0x14-byte meta header holding the payload size. Type
			// fe has a fixed 0x60-byte payload, and any other type returns -3.
			switch (iType)
			{
				case 0xf5010000:
				case 0xf6010000:
					isMetaHeader = true;
					break;
				case 0xfe010000:
					dataSize = 0x60;
					break;
				default:
					return -3;
			}
			if (isMetaHeader)
			{
				read = ResourceUtils.readIntoBuffer(is, buf, 8, 0x14);
				if (read < 0x14)
					return -2;
				dataSize = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
				// The payload includes any header bytes beyond the 8-byte prefix and the 0x14
				// extension. For example, hdrSize 0x24 with a declared size of 1000 gives 1000 +
				// 36 - 8 - 20 = 1008.
				dataSize += hdrSize - 8 - 0x14;
			}
			// A payload too large for bufSrc returns -9 without being read, which leaves the
			// stream mid-packet. The caller then stops reading and drops the connection.
			if (dataSize > bufSrc.length)
				iLength = -9;
			else
			{
				if (ResourceUtils.readIntoBuffer(is, bufSrc, 0, dataSize) < dataSize)
					iLength = -10;
				else
					iLength = dataSize;
			}
		}
		return iLength;
	}	
	
	/**
	 * Open stream response kept between getBitmap calls; null means no connection is open.
	 */
	WebCamUtils.CreateSocketResponse _s;	
	byte[] endMarker;
	
	public Bitmap getBitmap(int width, int height, boolean maxDetail)
	{
		Bitmap bitmap = null;
		
		Ptr<Integer> pType = new Ptr<Integer>();
		
		try
		{
			// True only on the call that opens the connection.
			boolean firstFrame = _s == null;		
			if (_s == null)
			{
				int i = StringUtils.toint(m_strCamInstance, 2);
				String url = m_strUrlRoot + String.format(URL_PATH_H264, i);				
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				List<Header> headers = _s.getResponseHeadersMap();
				if (_s.getStatusCode() != 200)
				{
					lostFocus();
				}
				else
				{
					String ct = WebCamUtils.getHeaderValue(headers, "Content-Type");
					if (!StringUtils.startsWith(ct,"video/ACVS-H264"))
						lostFocus();
				}
			}
	
			if (_s != null)
			{
				InputStream is = _s.getInputStream();
				// The 640 * 480-byte buffer caps the payload size; getPacket rejects anything
				// larger with -9.
				ByteBuffer bbSrc = getVideoByteBuffer(640 * 480);
				byte[] bufSrc = bbSrc.array();
				final int MAX_PACKET_READ_COUNT = 20;
				for (int i = 0; i < MAX_PACKET_READ_COUNT && (!WebCamUtils.isThreadCancelled()); i++)
				{
					int iLength = getPacket(is,bufSrc,pType);
					
					if (iLength < 0)
						break;
					
					int iType = pType.get();
					// -184483840 is 0xf5010000 as a signed int, so only type-f5 meta packets are
					// treated as video.
					boolean isVideo = iType == -184483840;
					if (isVideo)
					{
						// The first two payload bytes, read little-endian, give the frame id that
						// selects the decoder.
						int id = ByteUtils.convert2BytesLittleEndianToInt(bufSrc,0);
						
						switch (id)
						{
							case 10:
							case 11:
								if (!isCodecInited())
									setCodec(0,0);
								// on a new connection skip frames of type 11
								if (firstFrame && id == 11)
								{
									// Resetting i restarts the 20-packet budget, so skipped id-11
									// frames on a new connection do not use it up.
									i = 0;
									continue;
								}
								// The frame data starts after a 12-byte prefix, so 12 bytes are
								// dropped from the length.
								bitmap = decodeVideoFrame(bbSrc,12,iLength - 12, width, height); 
								break;
							case 5:
								int scaleDown = getScaleState().getScaleDown(maxDetail);
								bitmap = WebCamUtils.decodeBitmapFromBuf(bufSrc, 12, scaleDown);
								break;
						}
					}
					if (bitmap != null)
						break;
				}
			}
		}
		catch (Exception ex) 
		{
			Log.d(TAG, "get frame failed",ex);
			
		}
		
		// Any call that ends without a bitmap drops the connection, so the next call opens a fresh
		// one.
		if (bitmap == null || Thread.currentThread().isInterrupted())
			lostFocus();
	
		return bitmap;
	}

	public void lostFocus()
	{
		// _s is cleared before the base class runs, so the next getBitmap call reconnects.
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}	
}
