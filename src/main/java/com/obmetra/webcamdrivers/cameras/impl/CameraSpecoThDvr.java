/*
 * Fetches one still frame from a DVR over HTTP by logging in for a thread ID, opening a live H.264
 * stream for the chosen channel, saving one still fragment to a temp raw file and decoding it
 * natively to a bitmap. getThreadId caches the ID per URL root in a static map shared by every
 * instance, and lostFocus logs that ID out and drops it. getBitmap resolves the redirected root
 * first because both of those build their URLs from it. All three work under the class lock, so
 * only one instance at a time talks to any of these DVRs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

public class CameraSpecoThDvr extends CameraInterface.Stub
{
	static final int CAPABILITIES = 17;

	public static final String CAMERA_SPECO_TH_OLDER = "Speco Tech TH(older) DVR";
	
	public static final String CAMERA_SPECO_DVR4TL250 = "Speco Tech DVR4TL250";

	public static final String CAMERA_OKINA_ECO = "Okina Eco H.264 DVR";
	public static final String CAMERA_GE_TRUVISION_30 = "GE Truvision 30 DVR";
	public static final String CAMERA_Y3K_XVISION_X8D = "y3k XVision X8D";
	public static final String CAMERA_DYNAMIC_CCTV_EZH = "Dynamic CCTV EZH/D DVR";
	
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
	 * Root after following any HTTP 302 redirect; it stays null until getBitmap resolves it, and
	 * the login, video and logout URLs are built from it.
	 */
	String _strRealUrlRoot;

	public CameraSpecoThDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		this.getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Thread IDs keyed by the configured URL root, not the redirected one; shared by all instances
	 * and guarded by the class lock.
	 */
	static HashMap<String, String> m_hostInfo;

	/**
	 * Returns the cached thread ID, or logs in to get one; returns null when the login reply has
	 * no usable ID. Must run after _strRealUrlRoot is set.
	 */
	String getThreadId() throws InterruptedException
	{
		synchronized (CameraSpecoThDvr.class)
		{
			if (m_hostInfo == null)
			{
				m_hostInfo = new HashMap<String, String>();
			}
			String strThreadId = m_hostInfo.get(m_strUrlRoot);
			if (strThreadId == null)
			{
				// authentication
				String strUrl = _strRealUrlRoot + "/auth/login";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), WebCamUtils
						.getFirefoxRequestHeader(), 15000);
				if (strHtml != null)
				{
					final String ID = "ID=[";
					int iStart = strHtml.indexOf(ID);
					// An index of 0 also counts as missing, so only a marker after the start of
					// the reply is accepted; a "connecting full" reply additionally records an
					// error code on the last URL response.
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
					// For a reply containing "ID=[4711]", the text between the marker and the next
					// ']' gives "4711".
					strThreadId = strHtml.substring(iStart, iEnd);
					m_hostInfo.put(m_strUrlRoot, strThreadId);
				}
			}
			return strThreadId;
		}
	}

	@Override
	public void lostFocus()
	{
		if (m_hostInfo == null)
		{
			return;
		}
		synchronized (CameraSpecoThDvr.class)
		{
			String strThreadId = m_hostInfo.get(m_strUrlRoot);
			if (strThreadId != null)
			{
				// Logs the session out on the DVR, then forgets it so the next getThreadId logs in
				// again.
				String strUrl = _strRealUrlRoot + "/Forcekick.set?ITSELF&THREAD_ID=" + strThreadId + "&Logout=Logout";
				try
				{
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				} finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				m_hostInfo.remove(m_strUrlRoot);
			}
		}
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
		
		Socket s = null;
		String strTempBmpFilename = null;
		OutputStream os = null;
		// getThreadId and lostFocus take this same class lock, and Java monitors are reentrant, so
		// the nested calls do not block.
		synchronized (CameraSpecoThDvr.class)
		{
			try
			{
				String strThreadId = getThreadId();
				if (strThreadId == null)
				{
					return null;
				}
				
				String strUrl = _strRealUrlRoot + "/video.vdo?action=live&ch" + getCamInstance() + "=1&THREAD_ID="
						+ strThreadId;
				s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), (List) null,
						WebCamUtils.READ_TIMEOUT, (String) null);
				InputStream is = s.getInputStream();
				WebCamUtils.readStatusCode(is);
				WebCamUtils.readResponseHeaders(is);

				final int TIMEOUT_MS = 10000;
	
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				String strRawFilepath = strTempBmpFilename + ".raw";
				os = new FileOutputStream(strRawFilepath);
				// Reads one still fragment within 10 seconds; on failure the finally block still
				// closes the stream and file and logs out.
				boolean bIsRead = H264Utils.readAndWriteH264StillFragment(is, os, TIMEOUT_MS, 0);
				if (!bIsRead)
				{
					return null;
				}
				// The raw file must be closed before the native decoder reads it by path.
				CloseUtils.close(os);
				os = null;
				
				CloseUtils.close(s);
				s = null;
				this.logout();
				
				// a little time to decode
				long lStartTime = System.currentTimeMillis();

				String strBitmapFilepath = strTempBmpFilename + ".bmp";
				File fBitmap = new File(strBitmapFilepath);
				// Removing any leftover bitmap first means the exists check below only sees output
				// from this decode.
				fBitmap.delete();
				BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
				// Holding the WebCamUtils lock serialises the native decode with other code that
				// locks the same class.
				synchronized (WebCamUtils.class)
				{
					NativeLib lib = NativeLib.getNativeLib();
					final int START_OFFSET = 0;
					int iRet = lib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, START_OFFSET);
					if (iRet == 0 && fBitmap.exists())
					{
						bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
					}
				}
				
				// make sure decode took a little time
				final long DECODING_TIME_MS = 2000;
				// Pads the time since the stream closed to at least 2000 ms unless the thread is
				// cancelled; a decode taking 500 ms leads to a 1500 ms sleep.
				long lElapsed = System.currentTimeMillis() - lStartTime;
				if (lElapsed < DECODING_TIME_MS && !WebCamUtils.isThreadCancelled())
				{
					ThreadUtils.sleep(DECODING_TIME_MS - lElapsed);
				}
			} catch (OutOfMemoryError e)
			{
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e)
			{
				Log.d(TAG, "failed to get speco dvr image", e);
			} finally
			{
				CloseUtils.close(s);
				CloseUtils.close(os);

				// temp files
				if (strTempBmpFilename != null)
				{
					H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
				}
				
				// Runs on every exit path, so each call logs in, fetches one frame and logs out,
				// and the temp filename is always handed back.
				lostFocus();
			}
		} // synchronized

		return bitmap;
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}
}
