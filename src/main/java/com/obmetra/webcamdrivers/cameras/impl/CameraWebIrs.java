/*
 * Streams video frames from a WebIRS DVR over two TCP connections to the media port: a control
 * socket for the greeting, login and stream request, and a data socket that carries the frames.
 * getBitmap runs the full handshake only when no control socket is open, then reads data packets
 * through getPacket until a type-1555 packet decodes into a bitmap. The sockets and the camera
 * number they were set up for are kept in fields between calls. disconnect drops the sockets, so
 * the next call starts over. Every packet starts with a 32-byte header beginning "DVR", whose
 * little-endian length at offset 16 includes the header itself.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraWebIrs extends CameraStubMpeg4 {
	public static final String
		CAMERA_WEBIRS = "WebIRS DVR";
	static final int
		CAPABILITIES = 17;
	static final int
		DEFAULT_PORT = 50000;

	/**
	 * Sent at the start of a 60-byte greeting padded with 0xFF; the reply must repeat the first
	 * three of these bytes.
	 */
	static final byte[]
		CONTROL_WELCOME_PREFIX = new byte[] {
			1, '[', '^', '!', '#', '*', '$', 'S', 'Y', 'S', 'T', 'E', 'K', ' ', 2, 0};
	/**
	 * Start of every packet sent on either socket; the packet length follows at offset 16.
	 */
	static final byte[]
		CONTROL_PREFIX = new byte[] {
			'D', 'V', 'R', 'M', ' ', 'P', 'A', 'C', 'K', 'E', 'T', '1', '.', '0', 0, 0};
	
	Socket _sControl;
	Socket _sData;
	int _iCamInstance = -1;

	public CameraWebIrs(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		setCodec(0, 0);
	}
	
	/**
	 * Reads one packet and puts its payload at bufSrc[0]. It stores the big-endian type from
	 * header offset 24 in pType and returns the payload length. Failures return a negative code:
	 * -1 bad or short header, -2 length under 32, -3 short skip, -9 payload larger than bufSrc,
	 * -10 short payload.
	 */
	int getPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType)
		throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();

		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
		if (iRead < 32 || buf[0] != 'D' || buf[1] != 'V' || buf[2] != 'R')
			return -1;
		
		int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 16);
		
		iLength -= 32;
		if (iLength < 0)
			return -2;
		
		int iType = ByteUtils.convert2BytesBigEndianToInt(buf, 24);
		if (pType != null) pType.set(iType);
		
		int iSkip = 0;
		// Type 1555 carries 112 more bytes before the frame data, and these are skipped. E.g. a
		// length field of 1144 leaves 1112 bytes after the header and 1000 frame bytes.
		if (iType == 1555) {
			iSkip = 112;
		}
		
		if (iSkip > 0) {
			iRead = ResourceUtils.skipBytes(is, iSkip);
			if (iRead < iSkip)
				return -3;
			iLength -= iRead;
		}

		if (iLength > bufSrc.length)
			return -9;
		
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
		if (iRead < iLength)
			return -10;
		
		return iRead;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmRet = null;
		
		// The HostInfo for this URL root and driver class is the lock, so calls holding it use the
		// shared socket fields one at a time.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			try {
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
				// A different Ch.# value needs a new stream request, so the old sockets are
				// dropped and the handshake below runs again.
				if (iCamInstance != _iCamInstance)
					disconnect();
				
				// Remembered so that the black-frame check below applies only after a fresh
				// handshake.
				boolean bNewConn = (_sControl == null);
				
				if (_sControl == null) {
					_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();
					
					byte[] buf = ResourceUtils.getReadBuf();
					Arrays.fill(buf, 0, 60, (byte)0xFF);
					System.arraycopy(CONTROL_WELCOME_PREFIX, 0, buf, 0, CONTROL_WELCOME_PREFIX.length);
					osControl.write(buf, 0, 60);
					int iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 60);
					if (iRead < 60 || buf[0] != CONTROL_WELCOME_PREFIX[0] || buf[1] != CONTROL_WELCOME_PREFIX[1] || buf[2] != CONTROL_WELCOME_PREFIX[2])
						return null;
					
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					_sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();
	
					Arrays.fill(buf, 0, 300, (byte)0);
					System.arraycopy(CONTROL_PREFIX, 0, buf, 0, CONTROL_PREFIX.length);
					buf[16] = 44; // packet length
					buf[17] = 1;
					buf[20] = 2;
					buf[24] = 1;
					buf[25] = 16;
					byte[] field = getUsername().getBytes();
					System.arraycopy(field, 0, buf, 16 + 12, field.length);
					field = getPassword().getBytes();
					System.arraycopy(field, 0, buf, 156, field.length);
					osControl.write(buf, 0, 300);
					// getPacket leaves the reply payload at buf[0], so a zero first byte is
					// recorded as status 401 for the caller.
					if (getPacket(isControl, buf, null) < 0 || buf[0] == 0) {
						if (buf[0] == 0) // authentication failed
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}
					
					// keep 4 bytes of the login reply for the data connection
					System.arraycopy(buf, 16 + 4, buf, 128 + 4, 4);
					
					// The four reply bytes were first saved at offsets 132-135 because this fill
					// clears bytes 20-23.
					Arrays.fill(buf, 0, 60, (byte)0);
					System.arraycopy(CONTROL_PREFIX, 0, buf, 0, CONTROL_PREFIX.length);
					buf[16] = 60; // packet length
					buf[20] = 1;
					buf[24] = 2;
					buf[25] = 19;
					// The saved bytes go at offset 28 of the data-socket packet, where the
					// username sat in the login packet.
					System.arraycopy(buf, 128 + 4, buf, 16 + 12, 4);
					osData.write(buf, 0, 60);

					// request video
					Arrays.fill(buf, 0, 112, (byte)0);
					System.arraycopy(CONTROL_PREFIX, 0, buf, 0, CONTROL_PREFIX.length);
					buf[16] = 112; // packet length
					buf[20] = 5;
					buf[24] = 0;
					buf[25] = 19;
					buf[28] = 2;
					buf[32] = 3;
					// Only the low eight bits of the camera number are sent, so values above 255
					// lose their upper bits.
					buf[33] = (byte)iCamInstance; // current device
					osControl.write(buf, 0, 112);
					_iCamInstance = iCamInstance;
					
					// The first reply to the video request must parse. The second reply is read
					// only to drain it, and its result is ignored.
					if (getPacket(isControl, buf, null) < 0)
						return null;
	
					getPacket(isControl, buf, null);
					
					// One more fixed command on the control socket; its reply is also read and
					// ignored.
					Arrays.fill(buf, 0, 60, (byte)0);
					System.arraycopy(CONTROL_PREFIX, 0, buf, 0, CONTROL_PREFIX.length);
					buf[16] = 60; // packet length
					buf[20] = 1;
					buf[24] = 4;
					buf[25] = 19;
					buf[28] = 1;
					buf[32] = (byte)0xAB;
					buf[33] = (byte)0x8E;
					buf[34] = (byte)0x42;
					buf[35] = 0x7E;
					osControl.write(buf, 0, 60);
					
					getPacket(isControl, buf, null);
				}
				
				if (_sData != null) {
					InputStream isData = _sData.getInputStream();
					// Payloads larger than this buffer's array make getPacket return -9, and the
					// call then returns null.
					ByteBuffer bb = getVideoByteBuffer(100 * 1024);
					byte[] buf = bb.array();
					int iLength;
					int iMaxTries = 20;
					Ptr<Integer> pType = new Ptr<Integer>();
					// Up to 20 packets are read per call, and packets of other types are skipped.
					// Any read error returns null, and the finally block then disconnects.
					for (int i = 0 ; i < iMaxTries ; i++) {
						if (WebCamUtils.isThreadCancelled())
							break;
						
						iLength = getPacket(isData, buf, pType);
						if (iLength < 0)
							return null;
						if (pType.get() == 1555) {
							bmRet = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
							// on a new connection skip frames that start black
							if (bmRet != null && (!bNewConn || (bmRet.getPixel(0, 0) & 0xFFFFFF) != 0)) {
								break;
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				// The sockets stay open only while frames arrive and the view is visible.
				// Otherwise they are closed, and the next call handshakes again.
				if (bmRet == null || !bIsVisible)
					disconnect();
			}
		}

		// A hidden view pauses half a second after each successful frame, which spaces out its
		// reconnecting polls.
		if (bmRet != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(500);
		
		return bmRet;
	}
	
	/**
	 * Leaves _sControl null, which makes the next getBitmap redo the whole handshake;
	 * _iCamInstance keeps its value.
	 */
	void disconnect() {
		CloseUtils.close(_sControl);
		_sControl = null;
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Gives e.g. "The default Media Port is 50000.".
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Media Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
