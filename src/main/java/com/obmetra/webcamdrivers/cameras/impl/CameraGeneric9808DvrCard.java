/*
 * Pulls video from a DVR card over a separate data socket that uses a fixed binary framing, and
 * decodes one bitmap per getBitmap call. The first call resolves host and port from the URL, picks
 * the data port, sends a 12-byte join request holding the channel number, and checks a 28-byte
 * reply header. Each call then reads up to 20 length-prefixed packets through getVideoPacket until
 * one decodes. _sData is kept between calls and is closed by disconnect when no frame results,
 * when the view is hidden, or on lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraGeneric9808DvrCard extends CameraStubMpeg4
{
	public CameraGeneric9808DvrCard(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	static final int DEFAULT_PORT = 9000;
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
    		// Yields, with the values below, "The default Connection Port is 9000."
    		return "The default " + getPortLabel() + " is " + getDefaultPort() + ".";
    	}

    	@Override
    	public PROTOCOL getProtocol()
    	{
    		return PROTOCOL.CUSTOM_PORT;
    	}

		@Override
		public String getPortLabel()
		{
			return "Connection Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}

		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "Data";
		}
    }
	
    public static final String CAMERA_GENERIC_9808 = "9404/9808 DVR PC Card";
	
	Socket _sData;

	/**
	 * Reads a 12-byte header into the shared read buffer, then reads the payload into buf at
	 * offset 0. Byte 0 goes to pBoolIsKeyFrame, and the payload length is little-endian at bytes
	 * 2–3 (bytes 0x10 0x27 give 10000). Returns -1 on a short header, -9 if the payload would not
	 * fit buf, and otherwise the count from readIntoBuffer.
	 */
	int getVideoPacket(InputStream is, byte[] buf, Ptr<Integer> pBoolIsKeyFrame) throws IOException
	{
		byte[] bufRead = ResourceUtils.getReadBuf();
		int iBytesRead = ResourceUtils.readIntoBuffer(is, bufRead, 0, 12);
		if (iBytesRead < 12)
			return -1;

		if (pBoolIsKeyFrame != null)
			pBoolIsKeyFrame.set(new Integer(bufRead[0]));

		int iPayloadLen = ByteUtils.convert2BytesLittleEndianToInt(bufRead, 2);
		if (iPayloadLen > buf.length)
			return -9;

		iBytesRead = ResourceUtils.readIntoBuffer(is, buf, 0, iPayloadLen);
		return iBytesRead;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpOutput = null;

		try
		{
			if (_sData == null)
			{
				Ptr<String> pHost = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				Ptr<Boolean> pboolUseSSL = new Ptr<Boolean>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pHost, pPort, pboolUseSSL);

				// data port defaults to the connection port + 1
				int iPortData = pPort.get() + 1;
				// With URL port 9000 the data port is 9001, unless a "Data" override parses to a
				// number.
				iPortData = StringUtils.toint(getPortOverrides().get("Data"), iPortData);

				int iDataPortRemapped = WebCamUtils.getRealPort(iPortData, pboolUseSSL);

	            _sData = WebCamUtils.createSocketAndConnect(pHost.get(), iDataPortRemapped, pboolUseSSL.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT + 10000);
	            InputStream isData = _sData.getInputStream();
	            OutputStream osData = _sData.getOutputStream();
            
	            byte[] buf = ResourceUtils.getReadBuf();
	            // The read buffer is shared, so the 12 request bytes are zeroed before the channel
	            // bytes are set.
	            Arrays.fill(buf, 0, 12, (byte)0);
            
	            // channel number goes in bytes 2 and 4
	            buf[2] = buf[4] = (byte)StringUtils.toint(m_strCamInstance, 1);
	            osData.write(buf, 0, 12); // join channel request

	            // begin video stream response
	            int iLen = isData.read(buf, 0, 28);
	            // A single read returning fewer than 28 bytes counts as failure, and the header
	            // must begin 0, 1, 0, 0.
	            if (iLen < 28 || buf[0] != 0 || buf[1] != 1 || buf[2] != 0 || buf[3] != 0)
	            	return null;

	            if (!isCodecInited())
	            	setCodec(1, 0);
			}

			if (_sData != null)
			{
	            InputStream isData = _sData.getInputStream();

				// Payloads larger than this 100 KB buffer make getVideoPacket return -9, which
				// ends the loop with no frame.
				ByteBuffer bb = getVideoByteBuffer(100 * 1024);
				byte[] buf = bb.array();

				int iTries = 20;

				for (int iPacket = 0; iPacket < iTries; iPacket++)
				{
					if (WebCamUtils.isThreadCancelled()) break;

					Ptr<Integer> pBoolIsKeyFrame = new Ptr<Integer>();
					int iByteCount = getVideoPacket(isData, buf, pBoolIsKeyFrame);
					if (iByteCount < 0)
						break;

					// Every packet goes to the decoder; a null result means more data is needed,
					// until the 20 tries run out.
					bmpOutput = decodeVideoFrame(bb, 0, iByteCount, iScreenWidth, iScreenHeight);
					if (bmpOutput != null)
						break;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			LastBitmapCache.clearCache();
			System.gc();	
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
		}
		finally
		{
			// Any failure, exception or hidden view closes the data socket, so the next call
			// rejoins the channel from scratch.
			if (bmpOutput == null || !bIsVisible)
			{
				disconnect();
			}
		}

		return bmpOutput;
	}

	/**
	 * Safe to call repeatedly: it closes _sData and nulls it so getBitmap reconnects.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus()
	{
		disconnect();
		// Closes this class's data socket before running the superclass's own lost-focus handling.
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
