/*
 * Pulls single video frames from a DVR over a raw TCP connection (default port 9000). getBitmap
 * opens the socket lazily, sends a login packet with the username and password, and checks the
 * reply with getPacket. It then sends a channel-select packet and reads packets into the video
 * buffer with getPacket until one decodes to a bitmap. The open socket in _sData carries over
 * between calls, and calls for one URL root and class are serialized on the shared HostInfo lock.
 * The connection is dropped after any failure, when the view is hidden, and on lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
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

public class CameraSwannDvr83000 extends CameraStubMpeg4 {

	public static final String CAMERA_SWANN_DVR8_3000 = "Swann DVR8-3000";
	public static final String CAMERA_SWANN_DVR8_4000 = "Swann DVR8-4000";

	/**
	 * Open connection reused by successive getBitmap calls; null means the next call must connect
	 * and log in again.
	 */
	Socket _sData;

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 9000;

	// login packet; username goes at offset 20, password at offset 52.
	static final byte[] DATA_LOGIN_PACKET;
	static {
		byte[] bytes = new byte[88];
		bytes[0] = (byte) 0xf0;
		bytes[1] = (byte) 0xde;
		bytes[2] = (byte) 0xbc;
		bytes[3] = (byte) 0x0a;
		bytes[4] = 0x01;
		bytes[8] = 0x44;
		bytes[16] = 0x39;
		bytes[18] = 0x37;
		DATA_LOGIN_PACKET = bytes;
	}

	// set channel packet; zero-based channel goes at offset 20.
	static final byte[] DATA_SET_CHANNEL;
	static {
		byte[] bytes = new byte[32];
		bytes[0] = (byte) 0xf0;
		bytes[1] = (byte) 0xde;
		bytes[2] = (byte) 0xbc;
		bytes[3] = (byte) 0x0a;
		bytes[4] = 0x03;
		bytes[8] = 0x0c;
		bytes[12] = 0x0b;
		bytes[16] = (byte) 0xf0;
		bytes[17] = (byte) 0xde;
		bytes[18] = (byte) 0xbc;
		bytes[19] = (byte) 0x0a;
		bytes[20] = 0x03;
		bytes[24] = 0x7a;
		bytes[25] = 0x01;
		bytes[26] = 0x06;
		DATA_SET_CHANNEL = bytes;
	}

	public CameraSwannDvr83000(CameraProviderInterface cp, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Reads one framed message: a 20-byte header with a four-byte marker, a big-endian type at
	 * offset 4 and a little-endian payload length at offset 8, followed by the payload into
	 * bufSrc. Returns the payload byte count. It returns -1 for a short or unmarked header, -2 for
	 * a type other than iExpectedType (-1 accepts any), -3 for a short read, and -9 when the
	 * payload would overrun bufSrc.
	 */
	int getPacket(InputStream isData, byte[] bufSrc, int iExpectedType) throws IOException {
		int iRet, iType, iLen, iLen2, iTotal;
		byte[] buf = ResourceUtils.getReadBuf();

		iRet = ResourceUtils.readIntoBuffer(isData, buf, 0, 20);
		if (iRet < 20 || buf[0] != (byte) 0xf0 || buf[1] != (byte) 0xde || buf[2] != (byte) 0xbc
				|| buf[3] != (byte) 0x0a)
			return -1;

		iType = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
		if (iExpectedType != -1 && iType != iExpectedType)
			return -2;

		iLen = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
		iLen2 = iLen;
		iTotal = 0;

		// Payloads longer than 256 bytes carry 32 more header bytes that are counted in the
		// length; shorter ones are read straight after the header.
		if (iLen > 256) {
			iRet = ResourceUtils.readIntoBuffer(isData, buf, 0, 32);
			if (iRet < 32)
				return -3;

			// Example: a first length of 40000 leaves 39968 here. That chunk goes to bufSrc at
			// offset 0, the next header gives 12000 and the loop ends, and the final read puts
			// 12000 bytes at offset 39968, returning 51968.
			iLen -= iRet;

			// payload split across multiple packets of length 40000
			while (iLen2 == 40000) {
				if (iLen < 0 || iTotal + iLen > bufSrc.length)
					return -9;

				iRet = ResourceUtils.readIntoBuffer(isData, bufSrc, iTotal, iLen);
				if (iRet < 0)
					return -3;

				iTotal += iRet;

				iRet = ResourceUtils.readIntoBuffer(isData, buf, 0, 20);
				if (iRet < 20)
					return -3;

				// A continuation header is not checked for the marker; only its length is used,
				// and any value other than 40000 marks the last piece.
				iLen2 = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
				iLen = iLen2;
			}
		}

		if (iLen < 0 || iTotal + iLen > bufSrc.length)
			return -9;

		iRet = ResourceUtils.readIntoBuffer(isData, bufSrc, iTotal, iLen);
		if (iRet < iLen)
			return -3;

		return iTotal + iLen;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmapRet = null;

		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		synchronized (hi) {
			try {
				byte[] b;
				byte[] field;
				ByteBuffer bbFrame;
				InputStream isData;
				OutputStream osData;
				boolean bNew;
				int iRet;

				// Records whether this call opened the connection, so the packet filter below can
				// treat its first frames differently.
				bNew = _sData == null;

				if (_sData == null) {
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
							WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					isData = _sData.getInputStream();
					osData = _sData.getOutputStream();

					// Scratch buffer of at least 4000 bytes that holds the 88-byte login packet
					// and then the login reply.
					b = ResourceUtils.getArrayMinSize(4000);

					System.arraycopy(DATA_LOGIN_PACKET, 0, b, 0, DATA_LOGIN_PACKET.length);

					field = getUsername().getBytes();
					System.arraycopy(field, 0, b, 20, field.length);

					field = getPassword().getBytes();
					System.arraycopy(field, 0, b, 52, field.length);

					osData.write(b, 0, DATA_LOGIN_PACKET.length);

					// The login reply must have the expected type and a payload longer than 68
					// bytes; otherwise no frame is returned and the finally block disconnects.
					iRet = getPacket(isData, b, 0x01000000);
					if (iRet < 0)
						return null;

					if (iRet <= 68)
						return null;

					System.arraycopy(DATA_SET_CHANNEL, 0, b, 0, DATA_SET_CHANNEL.length);
					// The channel field is one-based with a default of 1, so an empty or
					// unparsable field gives byte 0 and "3" gives 2.
					b[20] = (byte) (StringUtils.toint(m_strCamInstance, 1) - 1);
					osData.write(b, 0, DATA_SET_CHANNEL.length);

					// Decoder setup runs only while isCodecInited reports false, so a reconnect
					// reuses it.
					if (!isCodecInited()) {
						setCodec(0, 0);
					}
				}

				if (_sData != null) {
					isData = _sData.getInputStream();
					// Packets are read into the frame buffer's backing array, so decodeVideoFrame
					// sees the same bytes through bbFrame; a payload larger than this array fails
					// with -9.
					bbFrame = getVideoByteBuffer(153600);
					b = bbFrame.array();

					// At most 40 packets are read per call; a packet without the start code, or
					// one that does not decode, just moves on to the next.
					int iTries = 40;
					for (int iTry = 0; iTry < iTries; iTry++) {
						if (WebCamUtils.isThreadCancelled())
							break;

						iRet = getPacket(isData, b, -1);
						if (iRet < 0)
							return null;

						// only decode NAL units; skip 0x21 frames right after connecting
						if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1) {
							if (bNew && b[4] == 0x21)
								continue;

							bitmapRet = decodeVideoFrame(bbFrame, 0, iRet, iScreenWidth, iScreenHeight);
						}

						if (bitmapRet != null)
							break;
					}
				}
			} catch (OutOfMemoryError oome) {
				// Frees cached bitmaps before logging so later frames have room to decode.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", oome);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			}

			finally {
				// The socket stays open only after a frame was decoded for a visible view; a
				// failure or a hidden view forces a fresh login on the next call.
				if (bitmapRet == null || !bIsVisible)
					disconnect();
			}
		}

		// Outside the lock, a hidden view waits 500 ms after a frame to slow background polling,
		// unless the thread is cancelled.
		if (bitmapRet != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(500);
		}

		return bitmapRet;
	}

	/**
	 * Closing and nulling _sData makes the next getBitmap reconnect and log in.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the default port 9000.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

	/**
	 * Registers the driver as a custom-port protocol whose port field is labelled Server Port and
	 * defaults to 9000; getComment renders "The default Server Port is 9000."
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strOem) {
			super(strCategory, strOem, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Server Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

	}
}
