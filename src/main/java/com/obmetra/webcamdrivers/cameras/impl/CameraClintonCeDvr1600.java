/*
 * Pulls single video frames from a networked DVR over a raw TCP protocol on port 7000 and hands
 * them to the inherited MPEG-4 decoder. getBitmap opens the socket once, sends a login packet
 * built from LOGIN_PREFIX plus the credentials, then sends START_VIDEO patched with the channel
 * mask, and reads typed packets until one decodes. getDataPacket parses each length-and-type
 * framed packet and drops the header of video packets. The socket field stays open between calls
 * only while frames keep arriving for the main view; otherwise disconnect closes it.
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
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraClintonCeDvr1600 extends CameraStubMpeg4 {
	public static final String CAMERA_CLINTON_CE_DVR1600 = "Clinton CE-DVR1600";
	
	final static int DEFAULT_PORT = 7000;
	final static int PACKET_SIZE = 100*1024;
	final static int CAPABILITIES = 17;
	final static byte[] LOGIN_PREFIX;
	final static byte[] START_VIDEO;
	
	/**
	 * Open stream shared by successive getBitmap calls; null means the next call must log in and
	 * start video again.
	 */
	Socket socket;
	
	public CameraClintonCeDvr1600(CameraProviderInterface controller, String urlRoot, String loginName, String password) {
		super(controller, urlRoot, loginName, password);
		
		socket = null;
	}
	
	public boolean needsPossibleDeinterlace() {
		return true;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String category, String model) {
			super(category, model, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel() {
			return "SMS Port";
		}
		@Override 
		public int getDefaultPort()	 {
			return DEFAULT_PORT;
		}
	}	
	

	static {
		LOGIN_PREFIX = new byte[] {
		/* 00 */	0, 0, 0, 22, 0, (byte)0xa1, 1, 0, (byte)1, 26, 0, 0, 0
		};
		
		START_VIDEO = new byte[] {
		/* 00 */	0, 0, 0, 10,
		/* 04 */	0, (byte)0xa1, 4, 0,
		/* 08 */	21, 14, 0, 0,
		/* 12 */	0, 2, 0, 0,
		/* 16 */	0, 8, 0, (byte)0xa1,
		/* 20 */	0x3e, 0, 22, 12,
		/* 24 */	0, 0, 0, 0,
		/* 28 */	0, 16, 0, (byte)0xa1,
		/* 32 */	(byte)0x87, 0, 23, 20,
		/* 36 */	0, 0, 0, 2,
		/* 40 */	6, 0, 1, 0,
		/* 44 */	0, 3
		};
	}
	
	/**
	 * Reads one packet: a 4-byte big-endian length that counts the 4-byte type word after it, then
	 * the payload. It returns the payload byte count, -2 if the length word is short or below 4,
	 * -3 if the type cannot be read or differs from a non-negative expectedType, and -9 if the
	 * payload would not fit frameBuf.
	 */
	int getDataPacket(InputStream inputStream, byte[] frameBuf, int dstOff, int expectedType, Ptr<Integer> ckType) throws IOException {
		int actualLen = -2;
		byte[] readBuf = ResourceUtils.getReadBuf();
		int numRead = ResourceUtils.readIntoBuffer(inputStream, readBuf, 0, 4);
		
		if (numRead >= 4) {
			int dataLen = ByteUtils.convert4BytesBigEndianToInt(readBuf, 0);
			if (dataLen >= 4) {
				numRead = ResourceUtils.readIntoBuffer(inputStream, readBuf, 0, 4);
				if (numRead < 4) {
					actualLen = -3;
				} else {
					int type = ByteUtils.convert4BytesBigEndianToInt(readBuf, 0);
					if (expectedType >= 0 && type != expectedType) {
						actualLen = -3;
					} else {
						// Example: a length of 40 with type 0xa12900 leaves 36 bytes here and 4
						// after the 32-byte skip below.
						dataLen-= 4;
						
						if (ckType != null)
							ckType.set(type);
						int videoHeaderLen = 0;
						if (type == 0xa12900) {
							videoHeaderLen = 32;
						}
						
						int dataSkip = videoHeaderLen;
						if (dataSkip > 0) {
							numRead = ResourceUtils.skipBytes(inputStream, dataSkip);
							dataLen-= numRead;
						}
						if (dstOff + dataLen > frameBuf.length) {
							actualLen = -9;
						} else {
							numRead = ResourceUtils.readIntoBuffer(inputStream, frameBuf, 0, dataLen);
							actualLen = numRead;
						}
					}
				}
			}
		}
		return actualLen;
	}


	@Override
	public Bitmap getBitmap(int maxWidth, int maxHeight, boolean isMain) {
		Bitmap bm = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		// All instances for the same host and class share this lock, so only one of them speaks on
		// the connection at a time.
		synchronized (hostInfo) {
			try {
				if (socket == null) {
					if (!isCodecInited())
						setCodec(0, 0);
					
					socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, 
							WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream inputStream = socket.getInputStream();
					OutputStream socketOutputStream = socket.getOutputStream();
					int loginRet;
					int dataLen = 0;
					byte[] readBuf = ResourceUtils.getReadBuf();
					{
						// Zeroes the area the login packet is built in, so no bytes from an
						// earlier read leak into it.
						Arrays.fill(readBuf, 0, 64, (byte)0);
						System.arraycopy(LOGIN_PREFIX, 0, readBuf, 0, LOGIN_PREFIX.length);
						
						byte[] usernameBytes = this.getUsername().getBytes();
						// Username starts at offset 15 with the password right after it; their
						// lengths go in bytes 13 and 14.
						System.arraycopy(usernameBytes, 0, readBuf, 15, usernameBytes.length);
						readBuf[13] = (byte)usernameBytes.length;
						
						byte[] passwordBytes = this.getPassword().getBytes();
						System.arraycopy(passwordBytes, 0, readBuf, 15 + usernameBytes.length, passwordBytes.length);
						readBuf[14] = (byte)passwordBytes.length;
						// Byte 3 holds the packet length not counting the 4-byte length word,
						// which is why the write below sends readBuf[3]+4 bytes.
						readBuf[3] = (byte)(11 + usernameBytes.length + passwordBytes.length);

						socketOutputStream.write(readBuf, 0, readBuf[3]+4);
						loginRet = getDataPacket(inputStream, readBuf, 0, 0xa10200, null);
						
						if (loginRet >= 0) {
							// A zero little-endian value at offset 18 of the reply is handled as a
							// rejected login.
							dataLen = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 18);	
						}
					}
						
					if (loginRet < 0) {
						// no valid login response
						return null;
					} else if (dataLen == 0){
						// login rejected
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
						return null;
					} else {
						// Turns the channel number into a one-bit mask, so channel 3 gives 1 << 2
						// = 4, and writes it at both patched offsets of START_VIDEO.
						int reqVideo = 1 << StringUtils.toint(m_strCamInstance, 1)-1;
						
						System.arraycopy(START_VIDEO, 0, readBuf, 0, START_VIDEO.length);
						ByteUtils.writeIntTo2BytesLittleEndian(reqVideo, readBuf, 12);
						ByteUtils.writeIntTo2BytesLittleEndian(reqVideo, readBuf, 38);
						socketOutputStream.write(readBuf, 0, START_VIDEO.length);

						int videoStartResponse = getDataPacket(inputStream, readBuf, 0, -1, null);
						if (videoStartResponse < 0) {
							return null;
						}
					}
				}
				if (socket != null) {
					InputStream inputStream = socket.getInputStream();
					ByteBuffer src = getVideoByteBuffer(PACKET_SIZE);
					byte[] frameBuf = src.array();
					
					// Reads at most 20 packets per call and skips any that are not video, so a
					// stream without a decodable frame cannot hold the lock forever.
					for (int i = 0; i < 20;i++) {
						if (WebCamUtils.isThreadCancelled())
							break;
						Ptr<Integer> ckType = new Ptr<Integer>();
						int datalen = getDataPacket(inputStream, frameBuf, 0, -1, ckType);
						if (datalen < 0)
							break;
						if (ckType.get() == 0xa12900) {
							bm = decodeVideoFrame(src, 0, datalen, maxWidth, maxHeight);
							if (bm != null)
								break;
						}
					}				
				}
			} catch (OutOfMemoryError ex) {
				// Clears the bitmap cache and asks for garbage collection before logging, so later
				// calls have memory to work with.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", ex);
			} catch (Exception ex1) {
				Log.d(TAG, "failed to get frame", ex1);

			} finally {
				// The socket stays open only after a main-view frame succeeds; every failure, and
				// every non-main call, forces a fresh login next time.
				if (bm == null || !isMain)
					disconnect();
			}
		}
		// Non-main callers are slowed to about two frames per second after a successful frame.
		if (bm != null && !isMain && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(500);
		return bm;
	}
	/**
	 * Setting socket to null makes the next getBitmap reconnect.
	 */
	void disconnect() {
		CloseUtils.close(socket);
		socket = null;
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
}
