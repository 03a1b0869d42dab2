/*
 * Fetches H.264 frames from a DVR over a raw TCP connection on port 10101 and decodes them into a
 * Bitmap. When no socket is open, getBitmap connects and runs a handshake: it sends the welcome
 * packet, takes a 4-byte nonce from the type-1 reply, sends a login with the username and encoded
 * password, checks the type-3 reply, then sends a channel mask. Each call then reads up to 20
 * packets through getPacket until one decodes. The socket in _sData is reused across calls, and it
 * is closed whenever a call returns no frame or the view is not visible.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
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

public class CameraIndigoSecurityHdxxP10101 extends CameraStubMpeg4
{
	static final int DEFAULT_PORT = 10101;
	
	/**
	 * Stays open between getBitmap calls; null means the next call must run the full handshake
	 * again.
	 */
	Socket _sData;
	
	/**
	 * Header layout shared by every packet: bytes 0x06 0x17, a 2-byte big-endian type, then a
	 * 4-byte big-endian payload length (here type 1 with an 8-byte payload).
	 */
	static final byte[] DATA_WELCOME_PACKET = new byte[] {
		0x06, 0x17, 0, 0x01, 0, 0, 0, 0x08,
		'I', 'S', 'N', 'P',	0x01, 0x01, 0x01, 0x01,
	};
	
	/**
	 * Type-2 login header; its length byte at index 7 is overwritten in getBitmap with the real
	 * payload length.
	 */
	static final byte[] DATA_LOGIN_PACKET_PREFIX = new byte[] {
		0x06, 0x17, 0, 0x02, 0, 0, 0, 0x1F,
	};

	/**
	 * Type 0x0103 with a 4-byte payload; getBitmap replaces its last byte with the channel
	 * bitmask.
	 */
	static final byte[] DATA_SET_CHANNEL = new byte[] {
		0x06, 0x17, 0x01, 0x03, 0, 0, 0, 0x04,
		0, 0, 0, 0x02,
	};

	public static final String CAMERA_HDXXP_NETWORK = "HD04/08/16P DVR";

	public static final String CAMERA_CNB_HDS4848DV = "CNB HDS4848DV DVR";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider (String strCategory, String strModel)
		{
			super (strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment ()
		{
			return String.format ("The default %1$s is %2$d.", getPortLabel (), getDefaultPort ());
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol ()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel ()
		{
			return "Network Port";
		}
		
		@Override
		public int getDefaultPort ()
		{
			return DEFAULT_PORT;
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels ()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel ("Android", "iMon (2)", CAMERA_HDXXP_NETWORK),
		};
	}
	
	public CameraIndigoSecurityHdxxP10101 (CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super (provider, strUrlRoot, strUsername, strPassword);
	}
	
	static final int CAPABILITIES = 17;
	
	// Reads one DVR packet (8-byte header 0x06 0x17, type, length) into bufSrc.
	// Returns the payload length read, or a negative error code.
	int getPacket (InputStream inputStream, byte[] bufSrc, int iExpectedType)
		throws IOException
	{
		int iResult = -1;
		
		byte[] buf = ResourceUtils.getReadBuf ();
		int iRead;
		iRead = ResourceUtils.readIntoBuffer (inputStream, buf, 0, 8);
		if (iRead < 8) {
			return iResult;
		}
		// A packet that lacks the 0x06 0x17 marker returns -1, but its 8 header bytes have already
		// been consumed.
		if (	buf[0] == (byte)0x06 && buf[1] == (byte)0x17
			) {
			int iType = ByteUtils.convert2BytesBigEndianToInt (buf, 2);
			if (iExpectedType != -1 && iType != iExpectedType) {
				iResult = -2;
			} else {
				int iLength = ByteUtils.convert4BytesBigEndianToInt (buf, 4);
				int iOffset = 0;
				// For type 0x0101, the code skips a 0x44-byte sub-header and scans the next 128
				// bytes for the NAL start prefix. Only the bytes from the prefix onward are copied
				// to the start of bufSrc. For example, a prefix at index 20 copies 108 bytes, and
				// the rest is read at offset 108.
				if (iType == 0x0101) {
					iRead = ResourceUtils.readIntoBuffer (inputStream, buf, 0, 0x44);
					if (iRead < 0x44) {
						return -3;
					}
					// The declared length covers the skipped bytes, so they are subtracted before
					// the remaining payload is read.
					iLength -= iRead;
					
					iRead = ResourceUtils.readIntoBuffer (inputStream, buf, 0, 128);
					if (iRead < 128) {
						return -3;
					}
					iLength -= iRead;
					
					int iStart = ResourceUtils.findBytes (buf, 0, iRead, Mpeg4Utils.H264_NAL_PREFIX);
					if (iStart < 0 ) {
						return -3;
					}
					
					iOffset = iRead - iStart;
					System.arraycopy (buf, iStart, bufSrc, 0, iOffset);
				}
				// This returns -9 instead of overrunning the caller's buffer.
				if (iOffset + iLength > bufSrc.length) {
					iResult = -9;
				} else {
					iRead = ResourceUtils.readIntoBuffer (inputStream, bufSrc, iOffset, iLength);
					iResult = iRead;
				}
			}
		}
		return iResult;
	}
	
	@Override
	public Bitmap getBitmap (int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmapResult = null;
		
		try {
			// This marks that the handshake runs on this call, so the read loop drops frames until
			// an SPS arrives.
			boolean bNewConn = false;
			if (_sData == null) {
				bNewConn = true;
			}
			if (_sData == null) {
				_sData = WebCamUtils.createSocketAndConnect (m_strUrlRoot, DEFAULT_PORT, 
										WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream ();
				OutputStream osData = _sData.getOutputStream ();
				
				osData.write (DATA_WELCOME_PACKET);
				
				byte[] buf = ResourceUtils.getReadBuf ();
				int iRead = getPacket (isData, buf, 1);
				if (iRead < 4) {
					return bitmapResult;
				}
				byte[] bufNounce = new byte[4];
				// The nonce is the last 4 bytes of the welcome reply's payload.
				System.arraycopy (buf, iRead - bufNounce.length, bufNounce, 0, bufNounce.length);
				
				System.arraycopy (DATA_LOGIN_PACKET_PREFIX, 0, buf, 0, DATA_LOGIN_PACKET_PREFIX.length);
				int iOffset = DATA_LOGIN_PACKET_PREFIX.length;
				
				// The 64 bytes are zeroed so the high byte of each 2-byte length field stays 0.
				Arrays.fill (buf, iOffset, iOffset + 64, (byte)0);
					
				byte[] field = getUsername ().getBytes ();
				// Each field is a 2-byte length (only the low byte is set) followed by its bytes.
				// For example, "admin" sets buf[9]=5, fills buf[10..14] and leaves the offset at
				// 15.
				buf[iOffset + 1] = (byte)field.length;
				iOffset += 2;
				System.arraycopy (field, 0, buf, iOffset, field.length);
				iOffset += field.length;
				
				field = PasswordUtils.encodeIngidoSecurity (getPassword (), bufNounce);
				buf[iOffset + 1] = (byte)field.length;
				iOffset += 2;
				System.arraycopy (field, 0, buf, iOffset, field.length);
				iOffset += field.length;
				
				// The payload length is the offset minus the 8-byte header, stored in a single
				// byte.
				buf[7] = (byte)(iOffset - DATA_LOGIN_PACKET_PREFIX.length);
				
				osData.write (buf, 0, iOffset);
				 
				iRead = getPacket (isData, buf, 3);
				if (iRead < 1) {
					return bitmapResult;
				}
				
				// A first payload byte of 1 means the login was accepted; anything else is
				// recorded as a 401 response.
				if (buf[0] != 1) {
					WebCamUtils.getLastUrlResponse ().set (null, 401, -1, null);
					return null;
				}

				System.arraycopy (DATA_SET_CHANNEL, 0, buf, 0, DATA_SET_CHANNEL.length);
				
				// The instance is 1-based with a default of 1. Instance 3 gives 1<<2 = 0x04.
				int iCamInstance = StringUtils.toint (m_strCamInstance, 1) - 1;
				
				buf[11] = (byte)(1 << iCamInstance);
				
				osData.write (buf, 0, DATA_SET_CHANNEL.length);
				
				// The codec is set up once; its dimensions are passed as 0,0.
				if (! isCodecInited ()) {
					setCodec (0, 0);
				}
			}
			if (_sData != null) {
				InputStream isData = _sData.getInputStream ();
				
				ByteBuffer bb = getVideoByteBuffer (100 * 1024);
				byte[] buf = bb.array ();
				
				int iLength;
				// Each call reads at most 20 packets before giving up.
				int iCount = 20;
				int i;
				for (i = 0; i < iCount && !WebCamUtils.isThreadCancelled (); i++) {
					iLength= getPacket (isData, buf, -1);
					if (iLength < 0) {
						return null;
					}
					// The check looks for a 00 xx xx 01 start-code pattern at the head of the
					// payload.
					if (buf[0] == 0x00 && buf[3] == 0x01) {
						// on a new connection, wait for the H.264 SPS before decoding
						if (bNewConn && buf[4] != (byte)0x67) {
							continue;
						}
						bNewConn = false;
						bitmapResult = decodeVideoFrame (bb, 0, iLength, iScreenWidth, iScreenHeight);
					}
					if (bitmapResult != null) {
						break;
					}
				}
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache ();
			System.gc ();
			Log.e (TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d (TAG, "failed to get frame", e);
		} finally {
			// Any failed or hidden fetch drops the connection, so the next call runs a fresh
			// handshake.
			if (bitmapResult == null || !bIsVisible) {
				disconnect ();
			}
		}
		return bitmapResult;
	}
	
	void disconnect ()
	{
		// _sData is nulled so that getBitmap reconnects on its next call.
		CloseUtils.close (_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus ()
	{
		disconnect ();
	}
	
	@Override
	public boolean canConnect (NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// The probe uses the same fixed port as getBitmap.
		return canConnectPort (tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
	@Override
	public boolean needsPossibleDeinterlace ()
	{
		return true;
	}
}
