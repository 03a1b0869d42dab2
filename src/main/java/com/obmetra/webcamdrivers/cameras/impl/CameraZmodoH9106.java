/*
 * Grabs still frames from DVRs over a single TCP media port, logging in with a 500-byte packet
 * that carries a channel bit mask, username and password. getBitmap either falls back to
 * getBitmapOld or keeps a logged-in socket in _sData across calls. getBitmapOld opens a fresh
 * socket per frame, writes the raw H.264 still to a temp file and converts it natively to a
 * bitmap. The kept-socket path reads typed packets until a video packet decodes, passing audio
 * packets to an AudioPushBlocks player along the way. disconnect closes the kept socket, and
 * lostFocus calls it, so the next getBitmap logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadUtils;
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
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraZmodoH9106 extends CameraQseeDvrMediaPort
{
	public static final String CAMERA_ZMODO_H9106_MEDIA = "Zmodo H9106 w/ Media Port";
	public static final String CAMERA_SWANN_DVR4_2500 = "Swann DVR4-2550";
	public static final String CAMERA_KGUARD_KG_V2_MEDIA = "KGuard KG-SHA108 V2 w/ Media Port";
	public static final String CAMERA_DEFENDER_SN502_002_MEDIA = "Defender SN502-4CH-002 w/ Media Port";
	public static final String CAMERA_SVAT_DVR_MEDIA_2 = "SVAT DVR w/ Media Port (2)";
	public static final String CAMERA_QSEE_DVR_MEDIA_2 = "Q-See DVR w/ Media Port (2)";
	public static final String CAMERA_RAYSHARP_D9104B = "Raysharp D9104B";
	public static final String CAMERA_NIGHTOWL_ZEUS_MEDIA = "Night Owl Zeus w/ Media Port";
	public static final String CAMERA_NIGHTOWL_POSEIDON_MEDIA = "Night Owl Poseidon w/ Media Port";
	public static final String CAMERA_DEFENDER_SN300_MEDIA = "Defender SN300 DVR";
	public static final String CAMERA_LOREX_ECO_LH116000_MEDIA = "Lorex ECO LH116000";

	final static String TAG = CameraZmodoH9106.class.getSimpleName();
	/**
	 * Capability set passed by this provider, and by the subclass provider, which inherits it.
	 */
	final static int CAPABILITIES = 285;
	
	/**
	 * Registers the models above as a custom-port protocol with the port labelled Media Port and
	 * default 9000, so getComment yields "The default Media Port is 9000."
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Media Port";
		}

		@Override
		public int getDefaultPort()
		{
			return 9000;
		}
	}
	
	/**
	 * Other makes, models and apps that can use this driver; the third argument picks which of the
	 * model names above each one borrows.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("KGuard", "KGuard CA104/108 w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("WolfCom", "WolfCom WL8DVR w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("ALBION", "ALBION A2106 w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl 4BL-45GB w/ Media Port", CAMERA_NIGHTOWL_ZEUS_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Defender", "Defender SN301-8CH", CAMERA_DEFENDER_SN300_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo H9104U", CAMERA_ZMODO_H9106_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo 9216UVDH", CAMERA_ZMODO_H9106_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo H9105", CAMERA_ZMODO_H9106_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("SVAT", "SVAT CV301", CAMERA_SVAT_DVR_MEDIA_2),
				new CameraProviderInterface.CompatibleMakeModel("KGuard", "KGuard SHA104/108 w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA),
				
				new CameraProviderInterface.CompatibleMakeModel("iOS", "ASee", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Android", "Meye (3)", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Lorex", "Lorex ECO LH114000", CAMERA_LOREX_ECO_LH116000_MEDIA),
		};
	}

	/**
	 * When true, START_HEADER is written ahead of the login packet on every new connection; the _2
	 * subclass sets it false.
	 */
	boolean _bSendStartHeader = true;

	public CameraZmodoH9106(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);
		String strMakeModel = providerInterface.getCameraMakeModel();
		// Only the Swann model switches to PTZ type 1; every other model keeps the inherited
		// value.
		if (CAMERA_SWANN_DVR4_2500.equals(strMakeModel))
			_iPtzType = 1;
	}
	
	
	
	
	static final byte[] START_HEADER = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36 };

	
	
	
	
	
	/**
	 * Fixed 24 bytes copied into the login packet at offsets 48 to 71, between the username and
	 * password fields.
	 */
	static final byte[] LOGIN_BLOCK = {
			0, 0, 0, 0,
			0, 0, 0, 0,
			(byte) 0xcc, (byte) 0xd2, 0x0b, 0x03,
			0x20, (byte) 0xee, (byte) 0xba, 0x08,
			(byte) 0xb8, 0x12, (byte) 0xb8, 0x08,
			0x68, (byte) 0xd2, 0x0b, 0x03
	};








	/**
	 * Opens a new connection for each frame, logs in, streams the H.264 still to <temp>.raw,
	 * converts it natively to <temp>.bmp and decodes that file with scale-down options. It returns
	 * null if any step fails, and the finally block releases the socket, the file stream and the
	 * borrowed temp name.
	 */
	@Override
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpOut = null;
		Socket sock = null;
		OutputStream os = null;
		String strTempBmpFilename = null;

		try
		{
			// Linger reset is turned off for this connection and restored to the default in
			// finally.
			WebCamUtils.setLingerResetConnection(false);
			sock = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = sock.getInputStream();

			OutputStream soos = sock.getOutputStream();
			
			if (_bSendStartHeader)
				soos.write(START_HEADER);

			// The login packet is built in this shared buffer: 500 zero bytes with fixed command
			// fields and one channel bit, e.g. instance 2 sets byte 31 to 4, instance 9 sets byte
			// 30 to 2.
			byte[] byaBuf = ResourceUtils.getReadBuf();
			
			//
			// clear the login packet
			//
			Arrays.fill(byaBuf, 0, 500, (byte) 0);
			
			//
			// command
			//
			byaBuf[3] = 1;
			
			//
			// sub command
			//
			byaBuf[7] = 3;
			
			//
			// addr
			//
			byaBuf[19] = 104;
			
			//
			// results
			//
			byaBuf[23] = 1;
			
			//
			// status
			//
			byaBuf[27] = 16;

			//
			// channel bit mask
			// 
			if (m_iCamInstance > 7)
				byaBuf[30] = (byte)(1 << (m_iCamInstance - 8));
			else
				byaBuf[31] = (byte)(1 << m_iCamInstance);
			
			//
			// when zero cam shuts down
			//
			byaBuf[35] = 1;
			
			
			String strUserName = getUsername();
			if (strUserName == null || strUserName.length() == 0)
				strUserName = "admin";

			// The username goes at offset 40 and the password at 72, encoded with the platform
			// default charset.
			byte[] byaWork = strUserName.getBytes();
			System.arraycopy(byaWork, 0, byaBuf, 40, byaWork.length);
			System.arraycopy(LOGIN_BLOCK, 0, byaBuf, 48, LOGIN_BLOCK.length);
			byaWork = getPassword().getBytes();
			System.arraycopy(byaWork, 0, byaBuf, 72, byaWork.length);
			
			// All 500 bytes are sent, however short the fields are.
			soos.write(byaBuf, 0, 500);
			
			int iRead = ResourceUtils.readIntoBuffer(is, byaBuf, 0, 8);
			// Only an 8-byte reply starting with 0x10 goes on to read image data; any other reply
			// leaves bmpOut null.
			if (iRead == 8 && byaBuf[0] == 0x10)
			{
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				String strRawFilepath = strTempBmpFilename + ".raw";
				os = new FileOutputStream(strRawFilepath);
				
				// The file stream and socket are closed before conversion, so the raw file is
				// complete and the connection is not held while decoding.
				if (H264Utils.readAndWriteH264StillFragment(is, os))
				{
					CloseUtils.close(os);
					os = null;
					CloseUtils.close(sock);
					sock = null;
					
					String strBitmapFilepath = strTempBmpFilename + ".bmp";
					File fileBitmap = new File(strBitmapFilepath);
					// Removes any .bmp left from an earlier use of this temp name, so the exists
					// check below reflects only this conversion.
					fileBitmap.delete();
					
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					BitmapFactory.Options bfo = WebCamUtils.getScaleDownOptions(iScaleDown);

					// Native conversion is serialized on WebCamUtils.class, so other code holding
					// that lock waits.
					synchronized (WebCamUtils.class)
					{
						NativeLib nativeLib = NativeLib.getNativeLib();
						int iExtractResult = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
						if (iExtractResult == 0)
						{
							if (fileBitmap.exists())
								bmpOut = BitmapFactory.decodeFile(strBitmapFilepath, bfo);
						}
					}
				}
			}
		}
		catch (OutOfMemoryError oom)
		{
			// On out-of-memory, the cached last bitmaps are dropped and a collection is requested
			// before logging; null is returned.
			LastBitmapCache.clearCache();
			System.gc();

			Log.e(TAG, "OutOfMemoryError", oom);
		}
		catch (Exception exp)
		{
			Log.d(TAG, "failed to get zmodo dvr image", exp);
		}
		finally
		{
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
			CloseUtils.close(sock);
			CloseUtils.close(os);
			if (strTempBmpFilename != null)
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
		}
				
		return bmpOut;
	}
	
	
	
	
	/**
	 * Uses getBitmapOld when the newer code path is globally off or option 32 is set. Otherwise it
	 * reuses the socket in _sData, logging in only when that is null, then reads packets until a
	 * video frame decodes.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpOut = null;
		
		if (!H264Utils.g_bUseNewerQseeCode || isOptionSet(32))
			return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);


		try
		{
			// _sData holds the logged-in connection between calls; null means a new login is
			// needed.
			Socket sock = _sData;
			if (sock == null)
			{
				WebCamUtils.setLingerResetConnection(false);

				_sData = sock = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream is = sock.getInputStream();

				OutputStream soos = sock.getOutputStream();

				if (_bSendStartHeader)
					soos.write(START_HEADER);

				byte[] byaBuf = ResourceUtils.getReadBuf();

				//
				// clear the login packet
				//
				Arrays.fill(byaBuf, 0, 500, (byte) 0);

				//
				// command
				//
				byaBuf[3] = 1;

				//
				// sub command
				//
				byaBuf[7] = 3;

				//
				// addr
				//
				byaBuf[19] = 104;

				//
				// results
				//
				byaBuf[23] = 1;

				//
				// status
				//
				byaBuf[27] = 16;

				//
				// channel bit mask
				//
				if (m_iCamInstance > 7)
					byaBuf[30] = (byte) (1 << (m_iCamInstance - 8));
				else
					byaBuf[31] = (byte) (1 << m_iCamInstance);

				//
				// when zero cam shuts down
				//
				byaBuf[35] = 1;

				String strUserName = getUsername();
				if (strUserName == null || strUserName.length() == 0)
					strUserName = "admin";

				byte[] byaWork = strUserName.getBytes();
				System.arraycopy(byaWork, 0, byaBuf, 40, byaWork.length);
				System.arraycopy(LOGIN_BLOCK, 0, byaBuf, 48, LOGIN_BLOCK.length);
				byaWork = getPassword().getBytes();
				System.arraycopy(byaWork, 0, byaBuf, 72, byaWork.length);

				soos.write(byaBuf, 0, 500);

				int iRead = ResourceUtils.readIntoBuffer(is, byaBuf, 0, 8);
				// Unlike getBitmapOld, byte 4 must also be 0, and 8 more bytes are skipped before
				// packets are read; if fewer arrive, null is returned and finally disconnects.
				if (iRead == 8 && byaBuf[0] == 0x10 && byaBuf[4] == 0)
				{
					iRead = ResourceUtils.skipBytes(is, 8);
					if (iRead < 8)
						return null;
				}
				else
				{
					// login rejected
					if (iRead == 8 && byaBuf[0] == 8)
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					// A reply starting with 8 is recorded as a 401 in the last URL response; every
					// other failure just returns null.
					return null;
				}
			}
			
			if (sock != null)
			{
				InputStream is = sock.getInputStream();
				
				// getDataPacket fills this buffer from offset 0 and reports each packet's type
				// through ptrType.
				ByteBuffer bb = getVideoByteBuffer(100 * 1024);
				byte[] byaBuf = bb.array();
				
				Ptr<Byte> ptrType = new Ptr<Byte>();
				int iLength;
				// Up to 50 packets are read per call; the loop stops early on cancellation, a
				// negative length or a decoded frame.
				int iNumTries = 50;
				for (int zz=0; zz<iNumTries;zz++)
				{
					if (WebCamUtils.isThreadCancelled())
						break;
					
					iLength = getDataPacket(is, byaBuf, 0, ptrType);
					if (iLength < 0)
						break;
					else
					{
						if (ptrType.get() == 0x48)
						{
							bmpOut = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
							if (bmpOut != null)
								break;
						}
						else if (ptrType.get() == 0x77)
						{
							// An audio packet resets the counter, so while audio keeps arriving
							// the loop can read well past 50 packets.
							zz = 0;
							if (_audio == null)
								continue;
	
							//
							// playback audio
							//
							synchronized (_audioLock)
							{
								// Rechecked under _audioLock because the earlier check ran without
								// it; only an AudioPushBlocks player receives the block.
								if (_audio != null)
								{
									if (_audio instanceof AudioPushBlocks)
									{
										AudioPushBlocks ap = (AudioPushBlocks) _audio;
										ap.addPlaybackBlock(byaBuf, 0, iLength);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (OutOfMemoryError oom)
		{
			LastBitmapCache.clearCache();
			System.gc();

			Log.e(TAG, "OutOfMemoryError", oom);
		}
		catch (Exception exp)
		{
			Log.d(TAG, "failed to get frame", exp);
		}
		finally
		{
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
			// The socket is dropped after a failure or when the view is hidden; only a visible
			// success keeps it for the next call.
			if (bmpOut == null || !bIsVisible)
				disconnect();
			
			// After a hidden success, pauses 500 ms unless the thread is interrupted.
			if (bmpOut != null && !bIsVisible && !Thread.currentThread().isInterrupted())
			{
				ThreadUtils.sleep(500);
			}
		}
		
		return bmpOut;
	}




	/**
	 * Closes the kept media socket before the parent's own cleanup, so the next getBitmap logs in
	 * again.
	 */
	@Override
	void disconnect()
	{
		if (_sData != null)
		{
			CloseUtils.close(_sData);
			_sData = null;
		}
		
		super.disconnect();
	}




	/**
	 * Dropping the connection here means the next getBitmap call starts with a fresh login.
	 */
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}




	/**
	 * Audio packets read in getBitmap are pushed into this G.726 16K player, created with 1024 as
	 * its second argument.
	 */
	@Override
	public AudioStub createAudio()
	{
		AudioPushBlocks audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_16K, 1024);
		return audio;
	}
	



	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}
}
