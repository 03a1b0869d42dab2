/*
 * Shows frames from an MPEG4 DVR that sends video over a separate binary data port. getBitmap
 * finds that port from a web page, logs in with a fixed-size packet, and asks for a frame with a
 * short text command. getVideoPacket then strips the two packet headers and copies the frame
 * payload into the decode buffer. After each decoded frame the request is sent again, so the next
 * call reads a fresh frame on the same socket. Any failure or invisible call closes the socket,
 * forcing the whole handshake again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraTecVozMpeg4Dvr extends CameraStubMpeg4
{
	public final static String CAMERA_TECVOZ_MPEG4_DVR = "TECVOZ MPEG4 DVR";
	public final static String CAMERA_TALON_MPEG4_NVR = "Talon MPEG4 NVR";
	static final int CAPABILITIES = 17; 
	Socket _sData;
	/**
	 * The request strings are built on first login and kept across reconnects.
	 */
	String _strGetIFrame;
	String _strGetPFrame;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "DATA";
		}

	}
	public CameraTecVozMpeg4Dvr(CameraProviderInterface driver, String strUrlRoot, String strUsername, String strPassword)
	{
		super(driver, strUrlRoot, strUsername, strPassword);
	}
	/**
	 * Reads a 40-byte header starting "DG" and a 10-byte header starting "M4", whose big-endian
	 * int at offset 4 is the payload size. Returns -1 on a header mismatch, -9 when the size is
	 * negative or exceeds bufSrc, and otherwise the bytes actually read.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc) throws IOException
	{
		int iFrameSize = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 40);
		if (iRead >= 40 && buf[0] == 'D' && buf[1] == 'G' && ResourceUtils.readIntoBuffer(is, buf, 0, 10) >= 10 && buf[0] == 'M' && buf[1] == '4')
		{
			int iNameInt = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
			if (iNameInt < 0 || iNameInt > bufSrc.length)
			{
				iFrameSize = -9;
			}
			else
			{
				iFrameSize = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iNameInt);
				// Three bytes follow each payload and are skipped so the next header starts
				// aligned.
				ResourceUtils.skipBytes(is, 3);
			}
		}
		return iFrameSize;
	}
	@Override
	public Bitmap getBitmap(int sWidth, int sHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		try
		{
			// The port comes first from "g_nImage = " in /void.html, then from the GeneralPort
			// input of the root page.
			if (_sData == null)
			{
				String strUrl = m_strUrlRoot + "/void.html";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);				
				String strValue = StringUtils.getValueBetween(strHtml, "g_nImage = ", ";");
				int iPort = StringUtils.toint(strValue, -1);

				if (iPort < 0)
				{
					strUrl = m_strUrlRoot + "/";
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);				
					strValue = StringUtils.getValueBetween(strHtml, "GeneralPort\" VALUE=\"", "\"");
					iPort = StringUtils.toint(strValue, -1);
					
					// The DATA override is consulted only when /void.html gave no port, and then
					// replaces the page value.
					int iPortOverride = StringUtils.toint(getPortOverrides().get("DATA"), -1);
					if (iPortOverride > 0)
					{
						iPort = iPortOverride;
					}
				}
				if (iPort < 0)
				{
					return null;
				}
				
				
				strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
				_sData = WebCamUtils.createSocketAndConnect(strUrl, iPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

					// login packet: "FA", username at offset 2, password at offset 22
					byte[] buf = ResourceUtils.getReadBuf();
					// The packet is zeroed first, so the username and password fields end padded
					// with zero bytes.
					Arrays.fill(buf, 0, 42, (byte)0);
					buf[0] = 'F';
					buf[1] = 'A';
					byte[] field = getUsername().getBytes();
					System.arraycopy(field, 0, buf, 2, field.length);
					field = getPassword().getBytes();
					System.arraycopy(field, 0, buf, 22, field.length);
					osData.write(buf, 0, 42);
					
					int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 64);
					// The reply is 64 bytes starting "FA" or "FZ"; the "FZ" form has 2 more bytes
					// that are skipped.
					if (iRead < 64 || buf[0] != 'F' || (buf[1] != 'A' && buf[1] != 'Z'))
					{
						return null;
					}
					if (buf[1] == 'Z') ResourceUtils.skipBytes(isData, 2);
					if (buf[2] != 'O')
					{
						// A third reply byte other than 'O' is treated as failed login and
						// recorded as status 401.
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}
					if (_strGetIFrame == null)
					{
						// The channel field is one-based and the command is zero-padded, e.g. "3"
						// gives "DG02SS" and the default gives "DG00SS".
						int iCh = StringUtils.toint(m_strCamInstance, 1) - 1;
						String strCh = Integer.toString(iCh);
						if (strCh.length() < 2) strCh = "0" + strCh;
						_strGetIFrame = "DG" + strCh + "SS";
						_strGetPFrame = "DG" + strCh + "11";
					}
					osData.write(_strGetIFrame.getBytes());
			}
			if (_sData != null)
			{
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

				{
					// Up to 20 packets are read per call until one decodes; a malformed packet
					// ends the call.
					int nFrames = 20;
					ByteBuffer bufSrc = getVideoByteBuffer(100 * 1024);
					byte[] buf = bufSrc.array();
					for (int i = 0; i < nFrames; i++)
					{
						if (WebCamUtils.isThreadCancelled()) break;
						int iFrameSize = getVideoPacket(isData, buf);
						if (iFrameSize < 0)
						{
							return null;
						}
						bmp = decodeVideoFrame(bufSrc, 0, iFrameSize, sWidth, sHeight);
						if (bmp != null)
						{
							// The next I-frame is requested right away, so the following call
							// finds it waiting.
							osData.write(_strGetIFrame.getBytes());
							break;
						}
					}
				}
			}
		}		
		catch (OutOfMemoryError ex)
		{
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
		}
		catch (Exception ex)
		{
			Log.d(TAG, "failed to get frame", ex);
		}
		finally 
		{
			if (bmp == null || !bIsVisible)
			{
				disconnect();
			}
		}
		return bmp;
	}
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}
	@Override
	public void lostFocus()
	{
		// Closes the data socket before the superclass handles focus loss.
		disconnect();
		super.lostFocus();
	}
	
}
