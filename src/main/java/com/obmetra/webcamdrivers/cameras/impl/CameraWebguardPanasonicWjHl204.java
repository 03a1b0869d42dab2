/*
 * Fetches one still frame from a four-channel recorder over a raw TCP socket on port 8016 and
 * returns it as a scaled Bitmap. getBitmap runs a fixed exchange in order: first it sends two
 * welcome packets, then a login packet built from the inherited LOGIN_PACKET template, then a
 * channel selection through the inherited setChannel. After that, one H.264 fragment is copied to
 * a borrowed temp file. The native library converts that raw file to a BMP, which BitmapFactory
 * decodes. The nested CameraProvider describes the port setup shown to users.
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
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraWebguardPanasonicWjHl204 extends CameraWebguard
{
	static final String TAG = CameraWebguardPanasonicWjHl204.class.getSimpleName();
	
	public static final String CAMERA_PANASONIC_WJ_HL204 = "Panasonic WJ-HL204";
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 8016;

  /**
   * Sent first after connecting, and its reply must be read before WELCOME_PACKET_2 goes out.
   */
  static final byte[] WELCOME_PACKET_1 = new byte[] {
      10, 16,
      0, 0, 0,
      20,
      -116, -116,
      25,
      6,
      0, 0, 0,
      8, 82,
      0, 0,
      48, 49, 48, 48
  };

  static final byte[] WELCOME_PACKET_2 = new byte[] {
      40, 54,
      24, 0,
      4, 0, 0, 0,
      8, 82,
      0, 0
  };

	public CameraWebguardPanasonicWjHl204(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	  // Passed to setChannel as the channel count on every request.
	  _iNumberOfChannels = 4;
	}

	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight, boolean bIsBitmapForViewing)
	{
		Bitmap bm = null;

		Socket s = null;
		InputStream inData;
		OutputStream outData;

		String strTempBmpFilename = null;
		OutputStream out = null;
		try
		{
			byte[] buf = ResourceUtils.getReadBuf();
			String strRawFilepath;
			// The whole network exchange runs under one class-wide lock, so requests that use this
			// lock reach a recorder one at a time, and the socket is closed before the lock is
			// released.
			synchronized (CameraWebguard2.class)
			{
				s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				inData = s.getInputStream();
				outData = s.getOutputStream();

				outData.write(WELCOME_PACKET_1);
				if (readResponse(inData, buf) < 0) { return null; }

        outData.write(WELCOME_PACKET_2);
        if (readResponse(inData, buf) < 0) { return null; }
				
				// buf is reused, so the login template overwrites whatever the welcome replies
				// left. The username bytes then go at offset 8 and the encoded password at offset
				// 24, and exactly LOGIN_PACKET.length bytes are sent.
				System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
				byte[] bytARGS;
				bytARGS = getUsername().getBytes();
				System.arraycopy(bytARGS, 0, buf, 8, bytARGS.length);

				bytARGS = PasswordUtils.encodeWebguardPanasonic(getPassword());
				System.arraycopy(bytARGS, 0, buf, 24, bytARGS.length);

				outData.write(buf, 0, LOGIN_PACKET.length);
				int iRead = readResponse(inData, buf);
				// A reply shorter than 12 bytes, or one with a zero at offset 8, is treated as a
				// rejected login and gives a null bitmap.
				if (iRead < 12 || buf[8] == 0)
				{
					// denied
					return null;
				}

				// camera instance is 1-based in settings, 0-based on the wire
				if (_iCamInstance < 0) {
				  // Computed only while the field is still negative. For example, a setting of "3"
				  // becomes 2, while "12" becomes 11 and is then capped at 7.
				  _iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
				  _iCamInstance = Math.min(_iCamInstance, 7);
        }
				
				setChannel(outData, buf, _iNumberOfChannels, _iCamInstance);
				
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				strRawFilepath = strTempBmpFilename + ".raw";
				// The raw file is closed before the lock is left, so the native decoder below
				// reads the complete fragment.
				out = new FileOutputStream(strRawFilepath);
				// read one H.264 still fragment into the raw file
				if (!H264Utils.readAndWriteH264StillFragment(inData, out)) { return null; }
				CloseUtils.close(out);
				out = null;
				CloseUtils.close(s);
				s = null;
			}

			String strBitmapFilepath = strTempBmpFilename + ".bmp";
			File f = new File(strBitmapFilepath);
			// A stale BMP left under the same borrowed name is removed, so the exists check below
			// only sees output from this decode.
			f.delete();

			int iScaleDown = getScaleState().getScaleDown(bIsBitmapForViewing);
			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(iScaleDown);

			// native decoding is serialized
			synchronized (WebCamUtils.class)
			{
				NativeLib nativeLib = NativeLib.getNativeLib();
				int iRet = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
				// The file is decoded only when the native call returns 0 and the BMP was written;
				// otherwise bm stays null.
				if (iRet == 0 && f.exists())
				{
					bm = BitmapFactory.decodeFile(strBitmapFilepath, opts);
				}
			}
		} catch (OutOfMemoryError e)
		{
			// On memory exhaustion the shared bitmap cache is emptied and a collection is
			// requested, and bm is returned as it stands.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e)
		{
			Log.d(TAG, "failed to get h264 image", e);
		} finally
		{
			// Runs on every exit path, including the early null returns inside the lock. It closes
			// the stream and socket and always gives back the borrowed temp name.
			CloseUtils.close(out);
			CloseUtils.close(s);

			if (strTempBmpFilename != null)
			{
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
		return bm;
	}
  
  @Override
  public boolean needsPossibleDeinterlace()
  {
    return true;
  }

  /**
   * Registers the model with capability value 17 and a custom-port protocol, and tells the user
   * the default Watch Port.
   */
  public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strManuf)
		{
			super(strCategory, strManuf, CAPABILITIES);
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
			return "Watch Port";
		}
		
		@Override
		public int getDefaultPort() {
		  return DEFAULT_PORT;
		}

	}

}
