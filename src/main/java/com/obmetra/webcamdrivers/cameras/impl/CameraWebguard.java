/*
 * Fetches one still frame from a WebGuard-style DVR over a raw TCP data port and turns it into an
 * Android Bitmap. getBitmap connects, sends two welcome packets, logs in with the username and an
 * encoded password, then selects one channel with setChannel. It saves the H.264 still the device
 * streams back to a borrowed temp ".raw" file, which the native library converts to a ".bmp" that
 * BitmapFactory decodes. readResponse and setChannel are static so CameraWebguard2 can reuse them
 * for the same packet framing.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * <pre>
 * WebGuard DVR driver, reads an H.264 still from the data port.
 * 
 * A-ADT8H/16H
 * 
 * </pre>
 */
public class CameraWebguard extends CameraInterface.Stub
{
	static final String TAG = CameraWebguard.class.getSimpleName();
	static final int DEFAULT_PORT = 8016;
	static final int CAPABILITIES = 17;
	
	public static final String CAMERA_ADT_ADT8H = "ADT A-ADT8H/16H";
	public static final String CAMERA_ADT_ADT4HS2 = "ADT A-ADT4HS2";
	
	/**
	 * Sent verbatim as the first handshake step; readResponse must accept a reply before
	 * WELCOME_PACKET_2 is sent.
	 */
	static final byte WELCOME_PACKET_1[] = new byte[]
	{
	  10, 16, 0, 0,
	  0, 20, -116, -116,
	  25, 6, 0, 0,
	  0, -16, 85, 0,
	  0, 48, 49, 48,
	  48
	};
	static final byte WELCOME_PACKET_2[] = new byte[]
	{
	  40, 54, 24, 0,
	  4, 0, 0, 0,
	-16, 85, 0, 0
	};
	
	//these fields need username, password
	static final byte LOGIN_PACKET[] = new byte[]
	{
	  40, 54, 0, 0,
	  26, 0, 0, 0,
	  0, 0, 0, 0,
	  0, 0, 0, 0,
	  0, 0, 0, 0,
	  0, 0, 0, 0,
	  97, -80, -1, 78,
	  -99, -20, -38, 41,
	  120, -57
	};
	
	/**
	 * Only the first three bytes of the channel-select packet; setChannel zero-fills the rest and
	 * adds the channel count and the selected-channel flag.
	 */
	static final byte SET_CHANNEL_PACKET[] = new byte[] {(byte)0x28,0x36,(byte)0x07};
	
	int _iNumberOfChannels = 8;
	/**
	 * Zero-based channel index, computed lazily on the first getBitmap call; -1 means not yet
	 * computed.
	 */
	int _iCamInstance = -1;
	
	public CameraWebguard(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
    {
	    super(parent, strUrlRoot, strUsername, strPassword);
    }

	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Default " + getPortLabel() + " is " + DEFAULT_PORT;
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Data Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	/**
	 * Reads an 8-byte header into buf, then as many more bytes as header bytes 4–5 give as a
	 * little-endian length, and returns the total length. It returns -1 if the header is short,
	 * its first byte is not 0x28, or the body is truncated. Example: header bytes 4=0x1A, 5=0x00
	 * give 26 body bytes read at offset 8, so the result is 34. buf must hold 8 plus up to 65535
	 * bytes.
	 */
	public static int readResponse(InputStream isData, byte buf[]) throws IOException
	{
		int iRet = -1;
		int iLen = ResourceUtils.readIntoBuffer(isData, buf, 0, 8);
		if (iLen<8 || buf[0]!=0x28)
			return -1;
		int iLeft = (buf[4]&0xFF)|((buf[5]&0xFF)<<8);
		if (ResourceUtils.readIntoBuffer(isData, buf, 8, iLeft)>=iLeft) 
			iRet = iLeft+8;
		return iRet;
	}

	public static void setChannel(OutputStream osData, byte buf[], int iChannels, int iChannel) throws IOException
	{
		// Packet is an 8-byte header plus one flag byte per channel. Example: 8 channels with
		// channel 2 gives 16 bytes, buf[4]=8 and buf[10]=1. iChannel must be within 0..iChannels-1
		// for its flag to land inside the written bytes.
		int iLen = iChannels + 8;
		Arrays.fill(buf, 0, iLen, (byte)0);
		System.arraycopy(SET_CHANNEL_PACKET, 0, buf, 0, SET_CHANNEL_PACKET.length);
		buf[4] = (byte)iChannels;
		buf[iChannel+8] = 1;
		osData.write(buf,0,iLen);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Socket sData = null;
		Bitmap bitmap = null;
		byte buf[] = null;
		String strTempBmpFilename = null;
		
		try
		{
			buf = ResourceUtils.getReadBuf();
			int iLen;
			String strRawFilepath;
			
			// Class-wide lock, so only one connection from any instance of this driver talks to a
			// device at a time. The socket is closed before leaving the lock.
			synchronized (CameraWebguard.class)
			{
				sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
				InputStream isData = sData.getInputStream();
				OutputStream osData = sData.getOutputStream();
				
				//connection welcome
				osData.write(WELCOME_PACKET_1);
				
				iLen = readResponse(isData, buf);
				if (iLen<0)
					return null;
	
				osData.write(WELCOME_PACKET_2);
				
				iLen = readResponse(isData, buf);
				if (iLen<0)
					return null;
				
				//login
				System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
				
				//write username field
				byte data[] = getUsername().getBytes();
				// The username bytes overwrite the zeroed field that starts at offset 8 of the
				// login template copied into buf.
				System.arraycopy(data, 0, buf, 8, data.length);
				
				//write password field encoded
				data = PasswordUtils.encodeWebguard(getPassword());
				// The encoded password goes in at offset 24, replacing the template bytes from
				// there on.
				System.arraycopy(data, 0, buf, 24, data.length);
				
				osData.write(buf,0,LOGIN_PACKET.length);
				
				iLen = readResponse(isData, buf);
				// Login counts as accepted only if the reply reaches byte 8 and that byte is
				// non-zero.
				if (iLen<12 || buf[8]==0)
					return null;
				
				if (_iCamInstance<0)
				{
					// Camera instance "1" maps to index 0, and a missing or unparsable value falls
					// back to 1. Indexes above 7 are capped so the flag stays inside the 8-channel
					// packet.
					_iCamInstance = StringUtils.toint(getCamInstance(),1) - 1;
					_iCamInstance = Math.min(_iCamInstance,7);
				}
				
				setChannel(osData, buf, _iNumberOfChannels, _iCamInstance);

				// The borrowed base name must be handed back, which the finally block does
				// whenever it was obtained.
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				strRawFilepath = strTempBmpFilename+".raw";
				FileOutputStream fos = new FileOutputStream(strRawFilepath);
				try
				{
					if (H264Utils.readAndWriteH264StillFragment(isData, fos) == false)
						return null;
				}
				finally
				{
					CloseUtils.close(fos);
				}
				
				//read a second fragment, overwriting the first one
				fos = new FileOutputStream(strRawFilepath);
				try
				{
					// A second fragment is read after the first and truncates the same raw file,
					// so only the second fragment is converted.
					if (H264Utils.readAndWriteH264StillFragment(isData, fos, 100000, 0) == false)
						return null;
				}
				finally
				{
					CloseUtils.close(fos);
				}
				
				// Nulling sData after closing keeps the finally block from closing it again.
				CloseUtils.close(sData);
				sData = null;
			}
				
			String strBitmapFilepath = strTempBmpFilename+".bmp";
			File fBitmap = new File(strBitmapFilepath);
			// Deleting any stale .bmp first makes the exists() check below reflect only this
			// conversion.
			fBitmap.delete();
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown);
			
			// Native conversion and decoding are serialized under the shared WebCamUtils lock.
			synchronized (WebCamUtils.class)
			{
				//create bmp from raw h264 still
				NativeLib nativeH264Lib = NativeLib.getNativeLib();
				int iRet = nativeH264Lib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
				if (iRet!=0 || !fBitmap.exists())
					bitmap = null; //bad image
				else
					bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
			}
		}
		catch (final OutOfMemoryError e)
		{
			// On OutOfMemoryError the cached bitmaps are dropped and a GC is requested, and the
			// method returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get h264 image", e);
		}
		finally
		{
			CloseUtils.close(sData);
			if (strTempBmpFilename!=null)
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
		}
		
		return bitmap;
	}
}
