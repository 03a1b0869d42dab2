/*
 * Streams video from a camera over two TCP connections to the same port. A control socket logs in
 * with a fixed login packet that carries the encoded username and password. A data socket then
 * sends a startup request that marks the channel and stream, and delivers length-prefixed video
 * packets. getBitmap calls getBitmapInternal, which connects and logs in when no control socket
 * exists, then reads packets into the video buffer until one completes a frame and decodes it. The
 * sockets and the last keep-alive time stay on the instance between calls, and logout also drops
 * any control socket kept for this URL root in a static map.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class CameraZmodoH9106_4 extends CameraStubMpeg4
{
	static final String TAG = CameraZmodoH9106_4.class.getSimpleName();
	/**
	 * Both the control and the data sockets connect to this port, and the provider reports it as
	 * the default.
	 */
	static final int DEFAULT_PORT = 9000;
	
	public static final String CAMERA_ZMODO_H9106_4 = "y3k XVision X2R8N";
	public static final String CAMERA_NIGHTOWL_HDA10 = "Night Owl HDA10";

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "Client Port";
		}
		
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		
		@Override
		public String getComment()
		{
			// The format fills %1$s with the port label and %2$d with the default port, giving
			// "The default Client Port is 9000. ...".
			return String.format("The default %1$s is %2$d. Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.", getPortLabel(), getDefaultPort());
		}
	}

	/**
	 * Shared by every instance and keyed by the URL root; the first constructor creates it, and
	 * logout removes and closes the entry for its own URL root.
	 */
	static HashMap<String, Socket> g_mapControlSockets;

	/**
	 * Both are 0-based once setCamInstance has run, and the frame loop and startup packet use
	 * them.
	 */
	int m_iCamInstance, m_iStreamId;

	// username is encoded at offset 16, password at offset 28
	static final byte[] LOGIN_PACKET;
	static
	{
		final byte[] fixedLoginPacket =
		{0x02, 0x00, 0x06, 0x01, 0x00, 0x00, 0x00, 0x40, 0x00, 0x00, 0x04, 0x00, (byte)0x80, 0x01, 0x00, 0x01
		, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00
		, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, (byte)0xbe, 0x40, 0x00, 0x00, 0x00
		, 0x00, 0x00, 0x04, (byte)0xbe, 0x58, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x1e, 0x60, 0x00, 0x00
		, 0x00, 0x00, (byte)0x9c, 0x00, 0x00, 0x00, 0x00, 0x00, 0x07, 0x00, 0x00, 0x01, 0x30, 0x00, 0x00, 0x00
		, 0x68, 0x00, 0x0f, 0x00, 0x00, 0x04, 0x00, 0x60, 0x00, (byte)0x80, 0x40, 0x10, (byte)0x81, 0x00, 0x00, 0x00
		};
		
		LOGIN_PACKET = fixedLoginPacket;
	}

	static final byte[] LOGIN_PACKET_NIGHTOWL_HDA10;
	static
	{
		final byte[] fixedLoginPacket =
		{0x02, 0x00, 0x06, 0x01, 0x00, 0x00, 0x00, 0x40, 0x00, 0x00, 0x04, 0x00, (byte)0x80, 0x01, 0x00, 0x01
		, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00
		, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xe0, 0x00, 0x00, 0x00, 0x00
		, 0x00, 0x00, 0x04, (byte)0xbe, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x1a, (byte)0x80, 0x00, 0x00
		, 0x00, 0x00, (byte)0x9c, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x01, 0x30, 0x00, 0x00, 0x00
		, 0x60, 0x00, 0x0f, 0x00, 0x00, 0x08, 0x00, 0x60, 0x00, 0x00, 0x40, 0x00, (byte)0x81, 0x00, 0x00, 0x00
		};
		
		LOGIN_PACKET_NIGHTOWL_HDA10 = fixedLoginPacket;
	}

	static final byte[] KEEP_ALIVE =
	{0x02, 0x00, 0x00, 0x0, 0x0, 0x20, 0x00, 0x00, 0x0, 0x0, (byte)0x80, 0x20, 0x0, 0x0, 0x0, 0x0
	};
	static final byte[] DATA_STARTUP =
	{0x02, 0x00, 0x02, 0x0, (byte)0x80, 0x10, 0x00, (byte)0xc0, (byte)0x80, 0x0, 0x0, 0x20, 0x0, 0x01, 0x00, 0x01
		, 0x00, 0x00, 0x08, 0x40, 0x00, 0x02, 0x00, 0x00, 0x00, 0x01, 0x40, 0x00
	};
	byte[] _arrSessionId  = new byte[4];
	byte[] _arrHeaderMarker = new byte[3];
	/**
	 * Time of the last keep-alive sent on the control socket, compared against a 5-second interval
	 * after each decoded frame.
	 */
	long _lastKeepAliveMillis;
	/**
	 * A non-null value means a logged-in session exists; getBitmapInternal logs in again only
	 * while this is null.
	 */
	Socket _sControl;
	Socket _sData;
	

	public CameraZmodoH9106_4(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// The result is used as the socket host and as the key into g_mapControlSockets.
		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);

		getScaleState().setInitialScaleDown(1, 1);
		
		if (g_mapControlSockets == null)
			g_mapControlSockets = new HashMap<String, Socket>();

	}
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		Ptr<Integer> pStream = new Ptr<Integer>();
		// Example: "3,2" yields channel 3 and stream 2, stored as m_iCamInstance 2 and m_iStreamId
		// 1.
		m_iCamInstance = CameraUtils.getChannelAndStream(strCamInstance, pStream) - 1;	// 0-based
		m_iStreamId = pStream.get() - 1;
	}
	
	@Override
	public void logout()
	{
		Socket sControl;
		// The lock is needed because the map is static and shared across instances; the entry is
		// removed before its socket is closed.
		synchronized (g_mapControlSockets)
		{
			sControl = g_mapControlSockets.get(m_strUrlRoot);
			if (sControl != null)
			{
				g_mapControlSockets.remove(m_strUrlRoot);
				CloseUtils.close(sControl);
			}
		}
		super.logout();
	}
	
	/**
	 * Reads one 12-byte header, needing byte 1 to be zero, and takes the payload length from bytes
	 * 10-11 little-endian. A packet ends the frame unless it is full-size: 1400 or more when byte
	 * 0 is zero, otherwise 8192 or more. So a 900-byte packet with byte 0 zero ends the frame. The
	 * payload is appended at iOffset. The return is the payload length or a negative code: -1 for
	 * a short or rejected header, -8 for a short skip, -9 if the payload won't fit, -10 for a
	 * short payload.
	 */
	int getVideoPacket(InputStream is, byte [] bufSrc, int iOffset, Ptr<Boolean> pEndFrame) throws IOException
	{
		int iLength = -1, iRead;
		boolean bEndFrame = true;
		byte[] buf = ResourceUtils.getReadBuf();

		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 12);
		if (iRead >= 12 && buf[1] == 0)
		{
			iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 10);
			
			if (buf[0] == 0)
			{
				if (iLength >= 1400)
					bEndFrame = false;
			}
			else
			{
				if (iLength >= 8192)
					bEndFrame = false;

			}
			
			if (pEndFrame != null)
				pEndFrame.set(bEndFrame);
			
			int iSkip = 0;
			// When header bytes 8 and 9 are both zero, 40 more header bytes follow and count
			// inside the length. A length of 1440 then leaves 1400 payload bytes.
			if (buf[8] == 0 && buf[9] == 0)
				iSkip = 40;
				
			if (iSkip > 0)
			{
				iRead = ResourceUtils.skipBytes(is, iSkip);
				if (iRead < iSkip)
					return -8;
					
				iLength -= iRead;
			}
			
			// Example: with a 307200-byte buffer, offset 306000 plus length 1400 exceeds it and
			// yields -9.
			if (iOffset + iLength > (bufSrc.length))
			{
				// buffer overflow
				iLength = -9;
			}
			else if ((iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength)) < iLength)
			{
				iLength = -10;
			}
		}
		
		return iLength;
	}
	
	/**
	 * Connects and runs the login exchange; it returns the logged-in socket, or null after closing
	 * it when the reply is rejected.
	 */
	Socket createControlSocket(byte[] loginPacket, int iLoginPacketLength) throws IOException
	{
		try
		{
			WebCamUtils.setLingerResetConnection(false);

			// create socket
			final Socket sNew;
			sNew = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT,
					WebCamUtils.READ_TIMEOUT);
			InputStream isControl = sNew.getInputStream();
			OutputStream osControl = sNew.getOutputStream();
			byte[] buf = ResourceUtils.getReadBuf();

			// The template goes into the read buffer so that encoding the credentials never
			// changes the static packet.
			System.arraycopy(loginPacket, 0, buf, 0, iLoginPacketLength);

			PasswordUtils.encodeXVisionX2r8n(this.getUsername(), buf, 16);
			PasswordUtils.encodeXVisionX2r8n(this.getPassword(), buf, 28);

			osControl.write(buf, 0, iLoginPacketLength);
			
			int iRead = isControl.read(buf);
			// A reply is accepted only if it is at least 16 bytes long and starts 2, 0, 6.
			if (iRead < 16 || buf[0] != 2 || buf[1] != 0 || buf[2] != 6)
			{
				if (iRead > 2 && buf[2] == -(0x3a))
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
				
				CloseUtils.close(sNew);
				return null;
			}
			
			return sNew;
		}
		finally
		{
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
		}
	}
	
	public Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		final String strMakeModel = this.getProvider().getCameraMakeModel();

		try
		{
			boolean bNewConn;

			// Recorded before connecting, so the frame loop knows whether this call began the
			// session.
			bNewConn = _sControl == null;

			if ( _sControl == null)
			{
				WebCamUtils.setLingerResetConnection(false);

				// create socket
				_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT,
						WebCamUtils.READ_TIMEOUT);
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				int iBufLength;
				
				// The login template is chosen by the exact make/model string; any other model
				// uses LOGIN_PACKET.
				if (CAMERA_NIGHTOWL_HDA10.equals(strMakeModel))
				{
					iBufLength = LOGIN_PACKET_NIGHTOWL_HDA10.length;
					System.arraycopy(LOGIN_PACKET_NIGHTOWL_HDA10, 0, buf, 0, iBufLength);
				}
				else
				{
					iBufLength = LOGIN_PACKET.length;
					System.arraycopy(LOGIN_PACKET, 0, buf, 0, iBufLength);
				}

				PasswordUtils.encodeXVisionX2r8n(this.getUsername(), buf, 16);
				PasswordUtils.encodeXVisionX2r8n(this.getPassword(), buf, 28);

				osControl.write(buf, 0, iBufLength);
				
				int iRead = isControl.read(buf);
				if (iRead < 16 || buf[0] != 2 || buf[1] != 0 || buf[2] != 6)
				{
					// login failed; this response code is reported as bad credentials
					if (iRead > 2 && buf[2] == -(0x3a))
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					
					// Returning null here makes the finally block disconnect, which closes the
					// control socket just opened.
					return null;
				}
				
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT,
						WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

				// data startup
				System.arraycopy(DATA_STARTUP , 0, buf, 0, DATA_STARTUP.length);
				
				// Only the low four bits of the channel are used, and each sets its own bit in the
				// startup packet. Channel index 5 (binary 101) sets buf[16] |= 0x40 and buf[20] |=
				// 0x80.
				if ( ((m_iCamInstance >> 0) & 1) > 0)
					buf[16] |= 0x40;

				if ( ((m_iCamInstance >> 1) & 1) > 0)
					buf[26] |= 0x10;

				if ( ((m_iCamInstance >> 2) & 1) > 0)
					buf[20] |= 0x80;

				if ( ((m_iCamInstance >> 3) & 1) > 0)
					buf[16] |= 0x80;
				
				// main stream only when visible and the first stream is selected
				boolean bMainStream = bIsVisible ? m_iStreamId == 0 : false;
				
				buf[18] = (byte)(bMainStream ? 12 : 8);
				
				osData.write(buf, 0, DATA_STARTUP.length);
				
				int iRead1;
				// The 16-byte reply is not inspected; a shorter read aborts the frame.
				iRead1 = isData.read(buf, 0, 16);
				if (iRead1 < 16)
					return null;

				if (!isCodecInited())
					this.setCodec(0, 0);

				// The first keep-alive is sent right after data startup, which starts the 5-second
				// interval.
				osControl.write(KEEP_ALIVE);
				_lastKeepAliveMillis = System.currentTimeMillis();
			}
			
			if (_sData != null)
			{
				InputStream isData = _sData.getInputStream();
				// The frame buffer holds 640*480 = 307200 bytes; a frame built from more packets
				// than fit makes getVideoPacket return -9.
				ByteBuffer bbSrc = getVideoByteBuffer(640*480*1);
				byte [] buf = bbSrc.array();
				int iOffset = 0, iLength;
				Ptr<Boolean> pEndFrame = new Ptr<Boolean>();
				// At most 30 packets are read per call; if no frame decodes within them, output
				// stays null and the sockets are closed.
				int iMaxTries = 30;
				
				for (int iTry = 0; iTry < iMaxTries; iTry++)
				{
					if (WebCamUtils.isThreadCancelled())
						break;
					
					iLength = getVideoPacket(isData, buf, iOffset, pEndFrame);
					if (iLength < 0)
					{
						return null;
					}
					
					iOffset += iLength;
					
					if (!pEndFrame.get())
						continue;

					// frame done						
					iLength = iOffset;
					iOffset = 0;
					
					if (bNewConn)
					{
						// on a new connection, skip frames until one starts with 0x67 (H.264 SPS)
						if (buf[4] != 0x67)
							continue;
					}
					
					output = this.decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
					if (output != null)
					{
						// ping if five seconds have passed
						if (System.currentTimeMillis() - _lastKeepAliveMillis > 5*1000)
						{
							InputStream isControl = _sControl.getInputStream();
							OutputStream osControl = _sControl.getOutputStream();
							
							// Reads up to 16 bytes from the control socket, blocking until they
							// arrive or the read times out, then sends the next keep-alive.
							isControl.read(buf, 0, 16);
							osControl.write(KEEP_ALIVE);
							_lastKeepAliveMillis = System.currentTimeMillis();
						}

						break;
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// Clearing the bitmap cache and requesting collection frees memory before the next
			// attempt.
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
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);

			// Any failure, or any call made while not visible, closes both sockets, so the next
			// call logs in again from the start.
			if (output == null || !bIsVisible)
				disconnect();
		}
					
		return output;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// A failed call is retried once, but only if a data session existed beforehand. The failed
		// attempt's disconnect clears the stale sockets, and the retry does a fresh login.
		boolean bHadData = _sData != null;
		Bitmap output = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);

		if (output == null)
		{
			if (bHadData)
			{
				if (!WebCamUtils.isThreadCancelled())
					output = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}

		return output;
	}

	/**
	 * Nulling the fields after closing is what makes getBitmapInternal reconnect on its next call.
	 */
	void disconnect()
	{
		CloseUtils.close(_sControl);
		_sControl = null;
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// The reachability probe targets the fixed port used for both connections.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType()
	{
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
}
