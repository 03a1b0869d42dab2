/*
 * Streams video from the camera over a raw TCP socket on port DEFAULT_PORT: after connecting it
 * sends the fixed 12-byte DATA_WELCOME_PACKET, then reads framed packets. Each packet has an
 * 8-byte header that starts with 0x11 0x11, with a little-endian 2-byte type at offset 2 and a
 * 2-byte length at offset 6. getDataPacket reads one payload, getVideoPacket joins payloads into
 * one frame, and getBitmap passes that frame to the inherited decodeVideoFrame. The socket in
 * _sData is kept between getBitmap calls and is closed by disconnect, which getBitmap calls when
 * no bitmap came out or the view is not visible, and which lostFocus also calls.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class Camera1KingH361v2 extends CameraStubMpeg4 {
	public static final String CAMERA_540TVL_10X_PTZ = "540TVL 10X PTZ";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }

		public String getComment() { return "The default " + getPortLabel() + " is " + getDefaultPort(); }
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		public String getPortLabel() { return "Media Port"; }
		public int getDefaultPort() { return DEFAULT_PORT; };	
	}
	
	final static int CAPABILITIES = 1;
	final static int DEFAULT_PORT = 7012;
	final static byte[] CONTROL_LOGIN_PACKET = new byte[0];
	final static byte[] DATA_WELCOME_PACKET = new byte[12];
	static {
		byte[] welcomePacket = DATA_WELCOME_PACKET;
		welcomePacket[0] = (byte)0x11; welcomePacket[1] = (byte)0x11;
		welcomePacket[2] = (byte)0x02; welcomePacket[3] = (byte)0x02;
		welcomePacket[4] = (byte)0x09;
		welcomePacket[6] = (byte)0x04;
	}

	Socket _sData;
	
	public Camera1KingH361v2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super (provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Reads one packet and copies its payload into bufSrc starting at iOffset. Returns -1 for a
	 * short or unrecognised header, -9 when the payload would run past bufSrc, or 0 for an empty
	 * payload without reading further. Otherwise it returns the count from readIntoBuffer. For
	 * type 0x0301 packets, the first 24 payload bytes are skipped: a length of 1024 skips 24 and
	 * reads 1000.
	 */
	int getDataPacket(InputStream is, Ptr<Integer> pType, byte[] bufSrc, int iOffset) throws IOException
	{
		final byte[] buf = ResourceUtils.getReadBuf();
		
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
		int iLength;
		if (iRead >= 8 && buf[0] == (byte)0x11 && buf[1] == (byte)0x11) {
			final int iType = ByteUtils.convert2BytesLittleEndianToInt(buf, 2);
			if (pType != null) pType.set(iType);
			iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 6);
			if (iLength > 0) {
				if (iType == 0x0301 && iLength > 24) {
					ResourceUtils.skipBytes(is, 24);
					iLength -= 24;
				}
				
				if (iOffset +iLength > bufSrc.length) {
					iLength = -9;
				}
				else {
					iLength = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
				}
			}
		}
		else {
			iLength = -1;
		}

		return iLength;
	}
	
	/**
	 * Appends the payloads of type 0x0301 packets one after another in bufSrc, reading at most
	 * five packets. It stops at the first chunk whose byte 4 is 'e' or 'a', setting pIFrame true
	 * only for 'e'. Packets of other types are read at the current offset but do not advance it,
	 * so the next read overwrites them. Returns the total byte count, or the negative error from
	 * getDataPacket.
	 */
	int getVideoPacket(InputStream is, Ptr<Boolean> pIFrame, byte[] bufSrc) throws IOException
	{
		Ptr<Integer> pType = new Ptr<Integer>();
		int iOffset = 0;
		for (int i=0; i<5 && ! Thread.currentThread().isInterrupted(); ++i) {
			int iLength = getDataPacket(is, pType, bufSrc, iOffset);
			if (iLength < 0) {
				iOffset = iLength;
				break;
			}
			else if (pType.get() == 0x0301) {
				int iOffsetOrig = iOffset;
				iOffset += iLength;
				if (bufSrc[iOffsetOrig +4] == (byte)'e' || bufSrc[iOffsetOrig +4] == (byte)'a') {
					if (pIFrame != null) pIFrame.set(bufSrc[iOffsetOrig +4] == (byte)'e');
					break;
				}
			}
		}
		
		return iOffset;
	}
	
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) 
	{
		Bitmap output = null;
		try
		{
			// Taken before connecting, so it stays true for the whole call that opened the socket:
			// every frame in that call must carry the 'e' marker to be decoded.
			boolean bNewConn = _sData == null;
			if (_sData == null) {
				
				// The decoder is set up before the first connection whenever isCodecInited reports
				// false.
				if ( ! isCodecInited()) setCodec(0, 0);

				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				osData.write(DATA_WELCOME_PACKET);
			}
			
			if (_sData != null) {
				InputStream isData = _sData.getInputStream();
				Ptr<Boolean> pIFrame = new Ptr<Boolean>();
				final ByteBuffer bbSrc = getVideoByteBuffer(1024*100);
				final byte[] bufSrc = bbSrc.array();
				
				final int iMaxTries = 20;
				// Tries up to 20 frames; pIFrame keeps its previous value when a frame ends after
				// five packets without a marker.
				for (int i=0; i<iMaxTries && ! WebCamUtils.isThreadCancelled(); ++i) {
					int iLength = getVideoPacket(isData, pIFrame, bufSrc);
					if (iLength < 0) break;
					// on a new connection, skip frames until a keyframe arrives
					if (bNewConn && ! Boolean.TRUE.equals(pIFrame.get())) { }
					else {
						output = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
						if (output != null) break;
					}
				}
			}
		}
		catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// Closing here means the next call reconnects, resends the welcome packet and again
			// waits for an 'e' frame.
			if (output == null || ! bIsVisible) {
				disconnect();
			}
		}
		
		return output;
	}
	
	void disconnect()
	{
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
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

}
