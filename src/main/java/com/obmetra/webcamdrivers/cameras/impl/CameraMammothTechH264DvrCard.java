/*
 * Reads image frames from a DVR card over a raw TCP protocol on its data port, which defaults to
 * 5101. getBitmap opens the socket when needed, logs in, selects the channel prepared by
 * setCamInstance and starts video. It then reads framed packets through getDataPacket until a
 * video frame decodes or 20 packets have been read. The socket stays open between calls only when
 * the view is visible and a frame decoded; every other outcome goes through lostFocus, which
 * closes it so the next call reconnects. setCamInstance must run before the first connect, because
 * the channel command reads _strFinalCamInstance.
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
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraMammothTechH264DvrCard extends CameraInterface.Stub
{
	public static final String CAMERA_DVR_IE_VIDEO = "DVR IE Video";
	public static final String CAMERA_WATCHNET_WTE_DVR = "WatchNET WTE DVR Card";
	public static final String CAMERA_MAMMOTH_TECH_H264_DVR_CARD = "Mammoth Tech h.264 DVR Card";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "The default Data Port is " + DEFAULT_PORT + ".";
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		@Override
		public String getPortLabel() { return "PDA Port"; }
		@Override
		public int getDefaultPort() { return DEFAULT_PORT; }
	}
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel arCompatibles[] = new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("NetVision", "NetVision DG4116HC", CAMERA_WATCHNET_WTE_DVR),
				new CameraProviderInterface.CompatibleMakeModel("Android", "myasee2", CAMERA_WATCHNET_WTE_DVR),
				new CameraProviderInterface.CompatibleMakeModel("iOS", "WatchNET E", CAMERA_WATCHNET_WTE_DVR),
				new CameraProviderInterface.CompatibleMakeModel("eDigitalDeals", "eDigitalDeals Hybrid nDVR", CAMERA_DVR_IE_VIDEO),
		};

		return arCompatibles;
	}
	static final int CAPABILITIES = 17;

	static final String TAG = CameraMammothTechH264DvrCard.class.getSimpleName();

	/**
	 * Passed both to the socket connect in getBitmap and to the port probe in canConnect.
	 */
	static final int DEFAULT_PORT = 5101;

	// channel select command; the channel digit(s) go at index 3 (and 4)
	static final byte SET_CHANNEL[] = { 'p', 'c', 9, '0', 9, '2', '3', '0', 9, '2', '0', '0', 9, '5', '0', 9, '2', '0', '3', '.', '0', '.', '1', '1', '3', '.', '1', '1', 10 };
	/**
	 * "dr" followed by LF, sent after the channel reply to start the frame stream.
	 */
	static final byte START_VIDEO[] = { 'd', 'r', 10 };

	/**
	 * Connection kept across getBitmap calls; lostFocus closes both and sets both back to null
	 * together.
	 */
	Socket s = null;
	InputStream is = null;
	/**
	 * Zero-based channel as decimal text, e.g. instance "12" becomes "11". Only its first two
	 * characters go into the channel command.
	 */
	String _strFinalCamInstance;

	public CameraMammothTechH264DvrCard(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);

		// An unparsable instance counts as 1, which gives channel "0".
		int iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
		_strFinalCamInstance = Integer.toString(iCamInstance);
	}

	// 8-byte header: "MCM" (control) or "MJP" (video frame), little-endian payload length at offset 4
	int getDataPacket(InputStream is, byte arData[], Ptr<Boolean> pVideoFrame) throws IOException
	{
		// Returns the payload length on success. It returns -1 for a short header or a payload
		// larger than arData, -2 for an unknown header, and -10 for a short payload; callers treat
		// any negative value as failure.
		int iLen = -1;

		// If this is the same array as arData, the header is fully parsed before the payload read
		// overwrites it.
		byte arHeaderStream[] = ResourceUtils.getReadBuf();

		do
		{
			int iHeaderStreamLen = 8;
			if (ResourceUtils.readIntoBuffer(is, arHeaderStream, 0, iHeaderStreamLen) < iHeaderStreamLen)
				break;

			if ((arHeaderStream[0] == 'M') && (arHeaderStream[1] == 'C') && (arHeaderStream[2] == 'M'))
			{
				if (pVideoFrame != null)
					pVideoFrame.set(false);
			}
			else if ((arHeaderStream[0] == 'M') && (arHeaderStream[1] == 'J') && (arHeaderStream[2] == 'P'))
			{
				if (pVideoFrame != null)
					pVideoFrame.set(true);
			}
			else
			{
				iLen = -2;
				break;
			}

			// Example: header bytes 4 to 7 of 00 10 00 00 give a length of 4096.
			iLen = ByteUtils.convert4BytesLittleEndianToInt(arHeaderStream, 4);
			if (iLen > arData.length)
			{
				iLen = -1;
				break;
			}

			// The payload always starts at index 0 of arData, so callers decode from the start of
			// the buffer.
			if (ResourceUtils.readIntoBuffer(is, arData, 0, iLen) < iLen)
				iLen = -10;
		}
		while (false);

		return iLen;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
        Bitmap output = null;

		try
		{
            for (;;)
            {
            	// The handshake runs only when no socket is open. A socket left open by an earlier
            	// visible call goes straight to reading frames.
            	if (s == null)
            	{
	        		s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	    			is = s.getInputStream();
	    			OutputStream out = s.getOutputStream();

	    			// login command: "gc" TAB username TAB password LF
	    			byte[] buf = ResourceUtils.getReadBuf();
	    			buf[0] = 'g';
	    			buf[1] = 'c';
	    			buf[2] = 9;
	    			int iCurr = 3;
	    			byte[] bufTemp = getUsername().getBytes();
	    			System.arraycopy(bufTemp, 0, buf, iCurr, bufTemp.length);
	    			iCurr += bufTemp.length;
	    			buf[iCurr++] = 9;
	    			bufTemp = getPassword().getBytes();
	    			System.arraycopy(bufTemp, 0, buf, iCurr, bufTemp.length);
	    			iCurr += bufTemp.length;
	    			buf[iCurr++] = 10;
	    			out.write(buf, 0, iCurr);

        			// Login reply. A negative length aborts, and the finally block then closes the
        			// socket.
        			int iLen = getDataPacket(is, buf, null);
    				if (iLen < 0)
    					break;

    				// a 6-byte reply means the login was rejected
    				if (iLen == 6)
    				{
    					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
    					break;
    				}

    				// The channel command is copied in and the placeholder at index 3 is
    				// overwritten. For a two-digit channel, the tail from index 4 shifts right by
    				// one and the length grows by one, e.g. "11" puts '1','1' at indexes 3 and 4.
    				iCurr = SET_CHANNEL.length;
    				System.arraycopy(SET_CHANNEL, 0, buf, 0, iCurr);
    				buf[3] = (byte)_strFinalCamInstance.charAt(0);
    				if (_strFinalCamInstance.length() > 1)
    				{
    					++iCurr;
    					buf[4] = (byte)_strFinalCamInstance.charAt(1);
    					System.arraycopy(SET_CHANNEL, 4, buf, 5, SET_CHANNEL.length - 4);
    				}
    				out.write(buf, 0, iCurr);

    				// The reply to the channel command is read and ignored; only a failed read
    				// aborts.
    				iLen = getDataPacket(is, buf, null);
    				if (iLen < 0)
    					break;

    				System.arraycopy(START_VIDEO, 0, buf, 0, START_VIDEO.length);
    				out.write(buf, 0, START_VIDEO.length);
            	}

            	if (s != null)
            	{
            		// A frame larger than this buffer, which holds at least 50 KB, makes
            		// getDataPacket return -1 and ends the read loop.
            		byte[] buf = ResourceUtils.getArrayMinSize(50 * 1024);
            		Ptr<Boolean> pVideoFrame = new Ptr<Boolean>();

        			int iMaxTries = 20;
        			// Reads at most 20 packets, skipping control packets, and stops early if the
        			// thread is cancelled.
        			for (int i = 0; i < iMaxTries && (!WebCamUtils.isThreadCancelled()); ++i)
                	{
        				int iLen = getDataPacket(is, buf, pVideoFrame);
        				if (iLen < 0)
        					break;

                        // getDataPacket sets pVideoFrame whenever it returns a non-negative
                        // length, so the flag is set here.
                        if (pVideoFrame.get())
                        {
                            int iScaleDownPower = getScaleState().getScaleDown(bIsVisible);

                            // A frame that fails to decode is skipped and the next packet is read.
                            output = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDownPower);
                            if (output != null)
                            {
                                break;
                            }
                        }
                	}
            	}

                // The outer loop runs once, so that handshake failures can break out to the shared
                // exit path.
                break;
            }
		}
		catch (OutOfMemoryError e)
		{
			// Clears cached bitmaps and requests garbage collection; output stays null, so the
			// finally block disconnects.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get pdvr image", e);
		}
		finally
		{
            // The connection is kept only for a decoded visible frame. Background use or any
            // failure closes it, e.g. after a rejected login.
            if (output != null && bIsVisible)
            	;
            else
            	lostFocus();
		}

		return output;
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(is);
		is = null;
		CloseUtils.close(s);
		s = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes the default data port, the same constant getBitmap passes when connecting.
		return (canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true));
	}
}
