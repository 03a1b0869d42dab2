/*
 * Fetches frames from DVRs and NVRs that stream through a session-based HTTP video URL.
 * getThreadId logs in once per URL root and driver class and keeps the session key in a shared
 * HostInfo, whose monitor serialises login, streaming and logout across instances. getBitmap opens
 * the live stream, uses getVideoPacketLength to walk 32-byte packet headers to the next video
 * payload, and decodes it as JPEG or through the inherited MPEG-4 decoder. lostFocus closes the
 * stream and logs out, and getBitmap calls it on every exit, so each frame uses a fresh login and
 * connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraSpecoThMpeg4 extends CameraStubMpeg4
{
	public static final String CAMERA_SPECO_TN_MPEG4 = "Speco Tech TN(mpeg4) DVR";
	public static final String CAMERA_AVERTX_HDIP_NVR = "AvertX HDIP NVR";
	public static final String CAMERA_DYNACOLOR_DYNAGUARD100 = "DynaColor DynaGuard 100";
	public static final String CAMERA_ARM_ELECTRONICS_DVR16640CD120 = "Arm Electronics DVR16640CD120";

	static final int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Don't use admin account because only 1 admin accout is allowed online at a time.";
		}
	}

	/**
	 * Lists the other makes and models this driver serves, each mapped to one of the model names
	 * above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Speco Tech", "Speco Tech TL", CAMERA_SPECO_TN_MPEG4),
			new CameraProviderInterface.CompatibleMakeModel("AvertX", "Averx Go Camera", CAMERA_AVERTX_HDIP_NVR),
		};
	}
	
	/**
	 * Paths appended to the redirected root; the video and logout requests also carry the session
	 * key parsed at login.
	 */
	String _strUrlLoginPath = "/auth/login";
	String _strUrlVideoPath = "/video.vdo";		// &THREAD_ID=
	String _strUrlLogoutPath = "/Forcekick.set";
	
	
	String _strRealUrlRoot;

	public CameraSpecoThMpeg4(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		this.getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * The text between "ID=[" and the next ']' in the login reply becomes the session key, stored
	 * in the shared HostInfo so other instances for this root reuse it. A reply naming another
	 * administrator, or lacking the marker, gives null; those two cases, and a "connecting full"
	 * reply, also record an error code.
	 */
	String getThreadId() throws InterruptedException
	{
		String strThreadId = null;
		
		// one at a time
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			strThreadId = hostInfo._strSessionKey;
			if (strThreadId == null)
			{
				// authentication
				String strUrl = _strRealUrlRoot + _strUrlLoginPath;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), WebCamUtils
						.getFirefoxRequestHeader(), 15000);
				if (strHtml != null)
				{
					if (strHtml.contains("another administrator"))
					{
						WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
						return null;
					}
					final String ID = "ID=[";
					int iStart = strHtml.indexOf(ID);
					if (iStart <= 0)
					{
						if (strHtml.contains("connecting full"))
						{
							WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
						}
						return null;
					}
					iStart += ID.length();
					int iEnd = strHtml.indexOf(']', iStart);
					strThreadId = strHtml.substring(iStart, iEnd);
					hostInfo._strSessionKey = strThreadId;
				}
			}
		}		
		return strThreadId;
	}
	
	/**
	 * Open stream connection, reused within one getBitmap call and cleared by lostFocus.
	 */
	WebCamUtils.CreateSocketResponse s = null;
	
	// returns < 0 on error, length of video otherwise
	int getVideoPacketLength(InputStream is) throws IOException
	{
		final int PACKET_SIZE = 32;
		byte [] buf = ResourceUtils.getReadBuf();

		final int MAX_PACKETS = 32;	// give up after this many packets without video
		int iLength = 0;
		for (int i = 0; i < MAX_PACKETS; i++)
		{								
			int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, PACKET_SIZE);
			if (iRead < PACKET_SIZE)
			{
				logout();
				iLength = -1;
				break;
			}
			
			// big endian if the high bytes look small, little endian otherwise
			if (buf[4] == 0 && buf[5] < 16)
			{
				iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
			}
			else
			{
				iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			}
			if (buf[0] == 60 && buf[13] == 65)
			{
				logout();
				iLength = -1;
				break;
			}
			else if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == (byte) 0xF0)
			{
				ResourceUtils.skipBytes(is, iLength);
			}
			else if (buf[0] == 64)
			{
				// A video header with zero length is ignored and the loop reads the next header;
				// otherwise the announced length includes the second header, so 5000 leaves 4968
				// bytes of payload.
				if (iLength != 0)
				{
					int iRead2 = ResourceUtils.readIntoBuffer(is, buf, 0, PACKET_SIZE);
					if (iRead2 < PACKET_SIZE)
					{
						return -1;
					}
					iLength = iLength - PACKET_SIZE;
					return iLength;
				}
			}
			else
			{
				iLength = -1;
				break;
			}
		}
		return -1;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		if (_strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if (_strRealUrlRoot == null)
		{
			return bitmap;
		}
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			try
			{
				String strThreadId = getThreadId();
				if (strThreadId == null)
				{
					return null;
				}
				
				// lostFocus clears s, so each call opens a new connection here and bNewConn is
				// true.
				boolean bNewConn = (s == null);
				if (s == null)
				{
					String strUrl = _strRealUrlRoot + _strUrlVideoPath + "?action=live&ch"
							+ getCamInstance() + "=1&THREAD_ID="
							+ strThreadId;
					s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
							null, WebCamUtils.READ_TIMEOUT, null, true);
				}
				
				if (s == null)
				{
					return null;
				}
					
				InputStream is = s.getInputStream();
	
				// The buffer holds 320*240*2 = 153600 bytes; a longer payload ends the call with
				// no frame instead of being read.
				ByteBuffer bb = getVideoByteBuffer(320 * 240 * 2);
				byte[] buf = bb.array();
	
				final int MAX_TRIES = 20;		// limits tries when skipping gray frames
				// Each try consumes one packet; the loop stops at the first decoded bitmap, after
				// 20 packets, or when the thread is cancelled.
				for (int i = 0; i < MAX_TRIES && !WebCamUtils.isThreadCancelled(); i++)
				{
					int iLength = getVideoPacketLength(is);
					if (iLength < 0)
					{
						return null;
					}
					if (iLength > bb.capacity())
					{
						return null;
					}
					
					int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iLength);
					if (iRead < iLength)
					{
						return null;
					}
	
					final int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
					// jpeg frame
					if (buf[0] == (byte) 0xFF)
					{
						bitmap = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
					}
					// skip gray frames on a new connection
					else if (buf[2] == 1)
					{
						bitmap = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
						if (bitmap != null && bNewConn && Mpeg4Utils.isFfmpegGray(bitmap))
						{
							continue;
						}
					}
					else if (buf[3] == 1)
					{
						 // The codec is set up lazily the first time a packet of this kind
						 // arrives.
						 if (!isCodecInited())
						 {
							 setCodec(0, 0);
						 }
						 bitmap = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
					}
					if (bitmap != null)
					{
						break;
					}
				}
	
			} catch (OutOfMemoryError e)
			{
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e)
			{
				Log.d(TAG, "failed to get frame", e);
			} finally
			{
				// Logs out and closes the stream even after an error or early return, releasing
				// the session for other instances.
				lostFocus();
			}
		}

		// This runs after the HostInfo lock is released, so the sleep does not hold up other
		// instances on the same root.
		if (bitmap != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
		{
			// throttle when not visible
			ThreadUtils.sleep(500);
		}
		return bitmap;
	}
	
	/**
	 * Closes the stream outside the lock, then logs out the shared session if there is one and
	 * clears the key so the next getThreadId logs in again.
	 */
	@Override
	public void lostFocus()
	{
		WebCamUtils.close(s);
		s = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			if (hostInfo._strSessionKey != null)
			{
				String strUrl = _strRealUrlRoot + _strUrlLogoutPath + "?ITSELF&THREAD_ID=" + hostInfo._strSessionKey + "&Logout=Logout";
				try
				{
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				} finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				hostInfo._strSessionKey = null;
			}
		}
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}
}
