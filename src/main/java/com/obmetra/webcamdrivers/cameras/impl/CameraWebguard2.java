/*
 * Variant of the WebGuard still-frame driver that logs in with a SHA-256 hex digest of the
 * password. It reuses CameraWebguard's readResponse and setChannel for packet framing. The
 * constructor computes the digest once, and setCamInstance derives the channel index and the
 * device's channel count. getBitmap then runs a single welcome exchange, login, channel selection
 * and one H.264 fragment read. It decodes the still through the native library exactly as
 * CameraWebguard does.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * <pre>
 * WebGuard variant that logs in with a SHA-256 hashed password.
 *
 * </pre>
 */
public class CameraWebguard2 extends CameraInterface.Stub
{
	static final String TAG = CameraWebguard2.class.getSimpleName();
	static final int DEFAULT_PORT = 8016;
	static final int CAPABILITIES = 17;
	
	public static final String CAMERA_SYSCOM_EDCDHDNC = "SYSCOM ED/CD/HD/NC";
	
	/**
	 * Hex string of the SHA-256 digest of the password, computed once in the constructor and
	 * pasted into every login packet.
	 */
	String m_hashPassword;
	
	static final byte WELCOME_PACKET_1[] = new byte[]
	{
	  10, 16, 0, 0,
	  0, 20, -116, -116,
	  25, 6, 0, 0,
	  0, -40, 89, 0,
	  0, 48, 49, 48,
	  48
	};

	
	//these fields need username, and hashpassword
	static final byte LOGIN_PACKET[] = new byte[]
	{
	  40, 54, 1, 0,
	  80, 0, 0, 0,
	  
	  //username 16 bytes, pad 0
	  0, 0, 0, 0,
	  0, 0, 0, 0,
	  0, 0, 0, 0,
	  0, 0, 0, 0,
	  
	  //hashpassword 64 bytes ascii, replaced by the hashed password
	  70, 69, 50, 53,
	  57, 50, 66, 52,
	  50, 65, 55, 50,
	  55, 69, 57, 55,
	  55, 70, 48, 53,
	  53, 57, 52, 55,
	  51, 56, 53, 66,
	  55, 48, 57, 67,
	  67, 56, 50, 66,
	  49, 54, 66, 57,
	  65, 56, 55, 70,
	  56, 56, 67, 54,
	  65, 66, 70, 51,
	  57, 48, 48, 68,
	  54, 53, 68, 48,
	  67, 68, 67, 51
	};
	
	/**
	 * Channel count sent in the select packet (4, 8 or 16) and the zero-based channel index, both
	 * set by setCamInstance.
	 */
	int _iNumberOfChannels;
	int _iCamInstance;
	
    public CameraWebguard2(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
    {
	    super(parent, strUrlRoot, strUsername, strPassword);
	    
	    // The digest is 32 bytes, so its hex form is 64 ASCII characters, which exactly fills the
	    // login template from offset 24 to its end (24+64=88).
	    byte data[] = EncodingUtils.sha256Encode(strPassword);
	    m_hashPassword = HexUtils.bytesToHexStr(data,0,data.length,false);
    }
    
    @Override
    public void setCamInstance(String strCamInstance)
    {
    	super.setCamInstance(strCamInstance);
    	// The channel count is inferred from the highest instance: "3" gives index 2 and 4
    	// channels, "6" gives index 5 and 8 channels, and "12" gives index 11 and 16 channels.
    	// Indexes above 15 are capped at 15. A missing or unparsable value counts as 1.
    	_iCamInstance = StringUtils.toint(strCamInstance,1) - 1;
    	if (_iCamInstance>7)
    	{
    		_iCamInstance = Math.min(_iCamInstance,15);
    		_iNumberOfChannels = 16;
    	}
    	else if (_iCamInstance>3)
    		_iNumberOfChannels = 8;
    	else
    		_iNumberOfChannels = 4;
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

	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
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
			String strRawFilepath;
			
			// Lock per driver class; it is distinct from CameraWebguard's lock, so the two drivers
			// can connect at the same time.
			synchronized (CameraWebguard2.class)
			{
				sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
				InputStream isData = sData.getInputStream();
				OutputStream osData = sData.getOutputStream();
				
				//connection welcome
				osData.write(WELCOME_PACKET_1);
				
				// Unlike CameraWebguard, only one welcome packet is exchanged before login.
				int iLen = CameraWebguard.readResponse(isData, buf);
				if (iLen<0)
					return null;
				
				//fill login packet with username and hash password
				System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
				
				//write username field
				byte data[] = getUsername().getBytes();
				System.arraycopy(data, 0, buf, 8, data.length);
				
				//write hash encoded password
				data = m_hashPassword.getBytes();
				// The 64 hex characters of the password digest are written over the template's
				// password field at offset 24.
				System.arraycopy(data, 0, buf, 24, data.length);
				
				//send login packet
				osData.write(buf,0,LOGIN_PACKET.length);
				
				//read login response
				iLen = CameraWebguard.readResponse(isData, buf);
				// Same acceptance rule as CameraWebguard: the reply must reach byte 8 and that
				// byte must be non-zero.
				if (iLen<12 || buf[8]==0)
					return null;
				
				// Uses the count and index from setCamInstance, so the select packet is 12, 16 or
				// 24 bytes long.
				CameraWebguard.setChannel(osData, buf, _iNumberOfChannels, _iCamInstance);
				
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				strRawFilepath = strTempBmpFilename+".raw";
				FileOutputStream fos = new FileOutputStream(strRawFilepath);
				try
				{
					// Only one fragment is read here, and that fragment is what gets converted.
					if (H264Utils.readAndWriteH264StillFragment(isData, fos) == false)
						return null;
				}
				finally
				{
					CloseUtils.close(fos);
				}
				
				// Closing inside the lock frees the device for the next caller, and nulling sData
				// prevents a second close in finally.
				CloseUtils.close(sData);
				sData = null;
			}
				
			String strBitmapFilepath = strTempBmpFilename+".bmp";
			File fBitmap = new File(strBitmapFilepath);
			// Removing the old .bmp ensures exists() below only succeeds if this conversion wrote
			// the file.
			fBitmap.delete();
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown); 
			// Native conversion shares the WebCamUtils lock with the other drivers shown.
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
			// Runs on every exit path, including the early null returns inside the lock, so the
			// socket is closed and the temp name is returned.
			CloseUtils.close(sData);
			if (strTempBmpFilename!=null)
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
		}
		
		return bitmap;
	}
}
