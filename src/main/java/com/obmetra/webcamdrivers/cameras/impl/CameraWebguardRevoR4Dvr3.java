/*
 * Fetches one still frame from a recorder over a raw TCP socket on port 8016 and returns it as a
 * scaled Bitmap. getBitmap sends two welcome packets, logs in with the username and the inherited
 * m_hashPassword, and selects a channel. It then copies H.264 fragments to a borrowed temp file,
 * which the native library turns into a BMP for BitmapFactory. Requests to the same host are
 * serialized through a shared HostInfo object. That object also remembers the last channel
 * requested, so a channel switch reads an extra fragment. The nested CameraProvider describes the
 * Data Port setup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static com.obmetra.webcamdrivers.cameras.impl.CameraWebguard.readResponse;
import static com.obmetra.webcamdrivers.cameras.impl.CameraWebguard.setChannel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraWebguardRevoR4Dvr3 extends CameraWebguard2
{
	static final String TAG = CameraWebguardRevoR4Dvr3.class.getSimpleName();
	
	public static final String CAMERA_REVO_R4DVR3 = "Revo R4DVR3";
	public static final String CAMERA_REVO_R16DVR4 = "Revo R16DVR4";
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 8016;

	static final byte[] WELCOME_PACKET_1 = new byte[] { 
	  10, 16,
	  0, 0, 0,
	  20,
	  -116, -116,
	  25,
	  6,
    0, 0, 0,
    56, 74,
    0, 0,
    48, 0,
    51, 0
	};

	static final byte[] WELCOME_PACKET_2 = new byte[] {
	  40, 54,
    24, 0,
    4, 0, 0, 0,
    56, 74,
    0, 0
	};

	public CameraWebguardRevoR4Dvr3(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		// Both initial scale-down values are 1; getScaleDown later supplies the factor for the
		// decoder options.
		getScaleState().setInitialScaleDown(1, 1);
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
			
			// HostInfo is looked up by host root and this driver class. Locking on it serializes
			// requests to the same recorder, and its _strLastChannel carries over between calls.
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			
			String strRawFilepath;
			synchronized (hostInfo)
			{
        s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
        inData = s.getInputStream();
        outData = s.getOutputStream();
				
				outData.write(WELCOME_PACKET_1);
				if (readResponse(inData, buf) < 0) { return null; }

        outData.write(WELCOME_PACKET_2);
        if (readResponse(inData, buf) < 0) { return null; }
				
				// buf is reused, so the login template overwrites the welcome replies. The
				// username goes at offset 8 and the password bytes at offset 24.
				System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
				byte[] bytARGS;
				bytARGS = getUsername().getBytes();
				System.arraycopy(bytARGS, 0, buf, 8, bytARGS.length);

				bytARGS = m_hashPassword.getBytes();
				System.arraycopy(bytARGS, 0, buf, 24, bytARGS.length);

				outData.write(buf, 0, LOGIN_PACKET.length);
				int iRead = readResponse(inData, buf);
				// A reply shorter than 12 bytes, or one with a zero at offset 8, counts as a
				// rejected login.
				if (iRead < 12 || buf[8] == 0)
				{
					// denied
					return null;
				}
				
				// Channel selection happens only after a successful login, using the inherited
				// channel count and instance fields.
				setChannel(outData, buf, _iNumberOfChannels, _iCamInstance);
				
				// after a channel change an extra fragment is read
				String strCamInstance = getCamInstance();
				boolean bChannelChanged;
				// String.equals(null) is false, so the first request for a host always counts as a
				// change. For example, a last channel of "1" and a current one of "2" gives true
				// and therefore two reads.
				if (strCamInstance.equals(hostInfo._strLastChannel))
				{
				  bChannelChanged = false;
				}
				else
				{
				  bChannelChanged = true;
				}
				// Stored before any frame is read, so even if a read fails, the next call treats
				// this channel as already current.
				hostInfo._strLastChannel = strCamInstance;
				
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				strRawFilepath = strTempBmpFilename + ".raw";
				
		    int iTries = 0;
		    int iMaxTries = 1;
		    if (bChannelChanged)
		    {
		      iMaxTries = 2;
		    }

		    // Each pass reopens the raw file, which truncates it, so only the last fragment read
		    // is kept and the first one after a channel change is discarded. A cancelled thread
		    // stops the loop early.
		    while (iTries < iMaxTries && !WebCamUtils.isThreadCancelled())
		    {
		      out = new FileOutputStream(strRawFilepath);

		      // read one H.264 still fragment into the raw file
		      if (!H264Utils.readAndWriteH264StillFragment(inData, out, 50000, 0)) { return null; }
	        CloseUtils.close(out);
	        out = null;
		      
		      iTries++;
		    }
		    
				// The socket is closed inside the lock, so the next request to this host starts on
				// a fresh connection.
				CloseUtils.close(s);
				s = null;
			}

			String strBitmapFilepath = strTempBmpFilename + ".bmp";
			File f = new File(strBitmapFilepath);
			// A stale BMP from an earlier use of the borrowed name is removed, so the exists check
			// only sees this decode's output.
			f.delete();

			int iScaleDown = getScaleState().getScaleDown(bIsBitmapForViewing);
			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(iScaleDown);

			// native decoding is serialized
			synchronized (WebCamUtils.class)
			{
				NativeLib nativeLib = NativeLib.getNativeLib();
				int iRet = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
				// bm stays null unless the native call returns 0 and the BMP exists.
				if (iRet == 0 && f.exists())
				{
					bm = BitmapFactory.decodeFile(strBitmapFilepath, opts);
				}
			}
		} catch (OutOfMemoryError e)
		{
			// On memory exhaustion the shared bitmap cache is emptied and a collection is
			// requested; bm is returned as it stands.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e)
		{
			Log.d(TAG, "failed to get h264 image", e);
		} finally
		{
			// Runs on every exit path, including the early null returns, closing the stream and
			// socket and giving back the borrowed temp name.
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
   * the default Data Port.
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
			return "Data Port";
		}
		
    @Override
    public int getDefaultPort() {
      return DEFAULT_PORT;
    }		
	}
}
