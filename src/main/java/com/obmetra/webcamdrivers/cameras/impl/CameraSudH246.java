/*
 * Grabs one still frame from a networked camera's H.264 stream and drives its pan, zoom, preset
 * and home moves through GET requests to a PTZ CGI. getBitmap opens the stream and calls
 * readMjpegBlock repeatedly to read length-prefixed blocks. It writes the frame's blocks, from the
 * SPS unit on, to a temp raw file that a native library converts to a BMP, which is then decoded
 * with scaling. readMjpegBlock reports each block's declared length through the field
 * _readMjpegBlockLength, which getBitmap reads right after every call. Each motion key-down sends
 * a move command and the matching key-up sends Stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// SUD-H246
// SUD-H246 Camera
public class CameraSudH246 extends CameraInterface.Stub
{
	public static final String CAMERA_SUD_H246 = "SUD-H246 Camera";
	static final String TAG = CameraSudH246.class.getSimpleName();
	
	static final int CAPABILITIES = 271;

	public CameraSudH246(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{	
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}

	static final String URL_PATH_H264 = "/cgi-bin/video_post.cgi";
	
	
	int MAX_BYTES_BEFORE_NAL_START = 10000;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap output = null;
		
		OutputStream fosRaw = null;
		WebCamUtils.CreateSocketResponse csr = null;

		String strTempBmpFilename = null;
		
		try
		{
			String strUrl = this.m_strUrlRoot + URL_PATH_H264;
			
			csr = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
			
			if(csr.getStatusCode() == 200)
			{
				InputStream is = csr.getInputStream();
				
				// The borrowed temp name is the base for both the .raw and .bmp files, and the
				// finally block hands it back.
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				String strRawFilepath = strTempBmpFilename + ".raw";
				fosRaw = new FileOutputStream(strRawFilepath);
				
				// The counter drops only for blocks that are not SPS, so after 20 such blocks the
				// method gives up with null; the finally block still cleans up.
				for(int i = 20;i > 0;)
				{
					byte[] bData = readMjpegBlock(is);

					if(bData == null)
					{
						return null;
					}
					
					if(isNalType(bData, 0x67)) // 0x67 is an SPS NAL unit
					{
						// Byte 0 of each block is skipped, so the raw file receives the start code
						// and NAL payload only.
						fosRaw.write(bData, 1, _readMjpegBlockLength-1);
						// This copies every block up to and including the first IDR slice (NAL
						// type 0x65).
						do
						{
							bData = readMjpegBlock(is);
							if(bData == null)
							{
								return null;
							}
							fosRaw.write(bData, 1, _readMjpegBlockLength-1);
						}
						while(!isNalType(bData, 0x65));    // 0x65 is an IDR slice NAL unit
						
						// copy blocks until the start of the next frame
						for(bData = readMjpegBlock(is);;bData = readMjpegBlock(is))
						{
							if(bData == null)
							{
								return null;
							}
							// A block starting 00 00 00 00 01 is taken as the next frame's start;
							// it is not written, and NAL_END closes the file's stream instead.
							if(bData.length > 4 && bData[0] == 0 && bData[1] == 0 && bData[2] == 0 && bData[3] == 0 && bData[4] == 1)
							{
								fosRaw.write(H264Utils.NAL_END);
								break;
							}
							fosRaw.write(bData, 1, _readMjpegBlockLength-1);
						}
						
						// The raw file is closed here so the native converter can read complete
						// data.
						ResourceUtils.resetBaBuf();
						CloseUtils.close(fosRaw);
						fosRaw = null;
						break;
					}
					i--;
					if(i == 0)
					{
						return null;
					}
				}

				// The camera connection is released before the slow conversion step.
				WebCamUtils.close(csr);
				csr = null;
				
				// make the actual bmp
				String strBitmapFilepath = strTempBmpFilename + ".bmp";
				File fBitmap = new File(strBitmapFilepath);
				// Deleting any stale .bmp first means the exists() check below reflects this
				// conversion only.
				fBitmap.delete();

				
				BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(this.getScaleState().getScaleDown(bIsVisible));
				
				// Conversion and decode are serialised on WebCamUtils.class, and the 250 ms sleep
				// keeps that lock held a little longer unless the thread was cancelled.
				synchronized(WebCamUtils.class)
				{
					NativeLib nl = NativeLib.getNativeLib();
					
					int iError = nl.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
					if(iError == 0 && fBitmap.exists())
					{
						output = BitmapFactory.decodeFile(strBitmapFilepath, options);
						
						if(!WebCamUtils.isThreadCancelled())
						{
							Thread.sleep(250);
						}
					}
				}

				
			}
		}
		catch(OutOfMemoryError oome)
		{
			// On memory exhaustion the cached bitmaps are dropped and a GC is requested, and the
			// method returns null.
			LastBitmapCache.clearCache();

			System.gc();

			Log.e(TAG, "OutOfMemoryError", oome);
		}
		catch(Exception e)
		{
			Log.d(TAG, "failed to get sud image", e);
		}
		finally
		{
			WebCamUtils.close(csr);

			CloseUtils.close(fosRaw);
			
			if(strTempBmpFilename != null)
			{
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
		
		return output;
	}

	/**
	 * Byte 5 is the NAL header because byte 0 is a prefix byte and bytes 1 to 4 hold 00 00 00 01.
	 * For example, an SPS block has 0x67 there.
	 */
	private static boolean isNalType(byte[] bData, int iType)
	{
		return bData != null && bData.length > 5 && bData[5] == iType;
	}

	int _readMjpegBlockLength = 0;
	/**
	 * A block is an 8-byte header that must begin with 'L' and end with a space, then an ASCII
	 * decimal length ended by a non-digit, then three discarded bytes, then that many payload
	 * bytes.
	 */
	byte[] readMjpegBlock(InputStream is) throws Exception
	{
		byte[] output = null;
		
		_readMjpegBlockLength = 0;

		ByteArrayOutputStream baosBytes = ResourceUtils.getBaBuf();
		byte[] bBuffer = ResourceUtils.getReadBuf();
		int iBufferLength = bBuffer.length;
		int iReadStart = 0;
		int iToRead = 8;
		int iRead = ResourceUtils.readIntoBuffer(is, bBuffer, iReadStart, iToRead);
		
		
		if(iRead < 0)
		{
			return null;
		}
		// A header that fails this check, such as a stream that is out of sync, ends the read with
		// null.
		if(bBuffer[0] != 'L' || bBuffer[7] != 32)
		{
			return null;
		}
	
		iRead = 0;
		int iLength = 0;
		while(true)
		{
			iRead = is.read();
			byte b = (byte)iRead;
			if(iRead < 0 || b < '0' || b > '9')
			{
				break;
			}
			// This guard runs before the multiply, so iLength * 10 + 9 never passes
			// Integer.MAX_VALUE. For example, 214748364 already exceeds 214748363 and is rejected.
			if(iLength > (Integer.MAX_VALUE - 9) / 10)
			{
				return null;
			}
			iLength *= 10;
			iLength += (b - '0');
		}
		
		// A missing or zero length yields null, so callers never see an empty block.
		if(iLength == 0)
		{
			return null;
		}
		
		// clear \r and \n
		ResourceUtils.readIntoBuffer(is, bBuffer, 0, 3);


		_readMjpegBlockLength = iLength;
		int iBytesLeftToRead = iLength;
		while(true)
		{
			// An interrupted thread ends the loop early, and only the bytes read so far are
			// returned.
			if(iBytesLeftToRead <= 0 || Thread.currentThread().isInterrupted())
			{
				break;
			}
			
			// Reads are capped at the shared read buffer's size and appended chunk by chunk.
			iToRead = iBytesLeftToRead;
			if(iToRead > iBufferLength)
			{
				iToRead = iBufferLength;
			}
			
			iRead = ResourceUtils.readIntoBuffer(is, bBuffer, 0, iToRead);
			if(iRead < 0)
			{
				return null;
			}
			baosBytes.write(bBuffer, 0, iRead);
			iBytesLeftToRead -= iRead;
		}
		
		output = baosBytes.toByteArray();
		return output;
	}

	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Reset";
		final int READ_TIMEOUT = 15000;

		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), READ_TIMEOUT);
		// Success means only that some response text came back; the body is not inspected.
		return strResult != null;
	}

	@Override
	public boolean gotoPreset(int iPresetIndex)
	{	
		boolean bSuccessful = false;
		
		final int READ_TIMEOUT = 15000;
		// The preset index is put into the query exactly as given.
		String strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=PresetCall&PresetNo=" + iPresetIndex;
		
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), READ_TIMEOUT);
		bSuccessful = strResult != null;
		
		return bSuccessful;
	}
	

	
	@Override
	public boolean panKeyDown(PanDirection direction)
	{
		boolean output = false;
		String strUrl = null;
		
		// Only the four named directions map to a command; any other direction returns false
		// without a request.
		switch(direction)
		{
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Left&Speed=5";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Right&Speed=5";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Up&Speed=5";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Down&Speed=5";
			break;
		default:
			break;
		}
		if(strUrl != null)
		{
			// The move request is bracketed by downCmdStart and downCmdEnd, which receives the
			// outcome.
			downCmdStart();
			final int READ_TIMEOUT = 15000;

			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), READ_TIMEOUT);
			
			output = strResult != null;
			
			downCmdEnd(output);
		}
		
		return output;
	}
	
	@Override
	public boolean panKeyUp(PanDirection direction)
	{
		// Key-up sends the same Stop command whatever the direction, after calling
		// upCmdStart(200).
		upCmdStart(200);
		
		String strUrl = null;
		
		strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Stop";
		final int READ_TIMEOUT = 15000;

		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), READ_TIMEOUT);
		
		
		return strResult != null;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		boolean output = false;
		
		String strUrl = null;

		switch(zoom)
		{
		case IN:
			// IN maps to ZoomTele and OUT to ZoomWide, at speed 3 rather than the pan speed of 5.
			strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=ZoomTele&Speed=3";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=ZoomWide&Speed=3";
			break;
		default:
			break;
		}
		
		if(strUrl != null)
		{
			final int READ_TIMEOUT = 15000;
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), READ_TIMEOUT);
			output = strResult != null;
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		// Zoom stop reuses the pan Stop command but skips the upCmdStart call.
		String strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Stop";
		final int READ_TIMEOUT = 15000;
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), READ_TIMEOUT);
		return strResult != null;
	}
}
