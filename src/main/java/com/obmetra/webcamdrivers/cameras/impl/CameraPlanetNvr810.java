/*
 * Fetches video frames from an NVR over two TCP sockets to the same port: a control connection and
 * a data connection. On the first call, getBitmap takes the port from the DATA override or from a
 * script on the device and sends a welcome on the control socket. It then opens the data socket,
 * tagging it with the session byte from the control reply, and sends control requests that select
 * the camera instance. Control replies pass through getControlPacketAndHandleNvrRequests, which
 * answers type-512 requests inline. Later calls reuse both sockets, read framed packets from the
 * data socket and decode them through the superclass, sending a keep-alive on the control socket
 * at most every five seconds. Socket fields and the keep-alive timestamp are shared state that
 * disconnect resets.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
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

public class CameraPlanetNvr810 extends CameraStubMpeg4 {
	public static final String CAMERA_PLANET_NVR810 = "Planet NVR-810";

	static final int CAPABILITIES = 17;

	/**
	 * Maps the Seenergy SVR-508 onto this driver's model string.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Seenergy", "Seenergy SVR-508", CAMERA_PLANET_NVR810) };
	}

	/**
	 * The single override port, named "DATA", replaces the port parsed from the device page in
	 * getBitmap.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strSubclassMake, String strSubclassModel) {
			super(strSubclassMake, strSubclassModel, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "DATA";
		}
	}

	public CameraPlanetNvr810(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	static final byte[] CONTROL_WELCOME = { 0, 11, 0, 0, 0, 24, 0, 0, 0, 1, 0, 0, 0, 0, 0, 4, 'O', 'g', '=', '=', 0, 8, (byte) 0xFF, 1, 0, 0, 0, 0, 0, 0 };

	/**
	 * Reads a 2-byte big-endian type and a 2-byte sequence, stored in the optional pointers even
	 * if later reads fail, then for other types a 2-byte length and the payload into src. Returns
	 * payload bytes read, 0 for payload-free types, -1, -2 or -3 for a short header read, or -9
	 * when the payload exceeds src.
	 */
	int getControlPacket(InputStream is, byte[] src, Ptr<Integer> packetType, Ptr<Integer> sequence) throws IOException {
		int iRet = 0;
		byte[] buf = ResourceUtils.getReadBuf();

		int iData = ResourceUtils.readIntoBuffer(is, buf, 0, 2);
		if (iData < 2)
			iRet = -1;
		else {
			int iPacketType = ByteUtils.convert2BytesBigEndianToInt(buf, 0);
			if (packetType != null)
				packetType.set(iPacketType);

			iData = ResourceUtils.readIntoBuffer(is, buf, 0, 2);
			if (iData < 2)
				iRet = -2;
			else {
				int iSequence = ByteUtils.convert2BytesBigEndianToInt(buf, 0);
				if (sequence != null)
					sequence.set(iSequence);

				// packet types 512 and 1536 have no payload
				if (iPacketType == 512 || iPacketType == 1536)
					iRet = 0;
				else {
					iData = ResourceUtils.readIntoBuffer(is, buf, 0, 2);
					if (iData < 2)
						iRet = -3;
					else {
						// Only the second length byte counts: bytes 0x01 0x20 give 32, so a
						// payload never exceeds 255 bytes.
						int iBytes = buf[1] & 0xFF;
						if (iBytes > src.length)
							iRet = -9;
						else
							iRet = ResourceUtils.readIntoBuffer(is, src, 0, iBytes);
					}
				}
			}
		}

		return iRet;
	}

	/**
	 * Keeps reading while type 512 arrives, answering each with CONTROL_2, and returns the result
	 * of the first packet of any other type or of a failed read. Null pointers are replaced by
	 * locals, so callers may pass null.
	 */
	int getControlPacketAndHandleNvrRequests(InputStream is, OutputStream os, byte[] src, Ptr<Integer> packetType, Ptr<Integer> sequence) throws IOException {
		int iRet = 0;
		byte[] buf = ResourceUtils.getReadBuf();
		if (packetType == null)
			packetType = new Ptr<Integer>();
		if (sequence == null)
			sequence = new Ptr<Integer>();
		for (;;) {
			iRet = getControlPacket(is, src, packetType, sequence);
			if (iRet < 0)
				break;
			if (packetType.get() == 512) {
				System.arraycopy(CONTROL_2, 0, buf, 0, CONTROL_2.length);
				// The reply echoes the request's sequence in bytes 2-3, e.g. sequence 5 gives
				// bytes 0, 5.
				ByteUtils.writeIntTo2BytesBigEndian(sequence.get(), buf, 2);
				os.write(buf, 0, CONTROL_2.length);
				continue;
			}
			break;
		}
		return iRet;
	}

	final static byte[] CONTROL_1 = { 0, 41, 0, 1, 0, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, (byte) 0x90, 1, 0, 0, 0, 0, 0 };
	final static byte[] DATA_WELCOME = { 0, 11, 0, 0, 0, 24, 1, 0, 21, 0, 0, 0, 0, 0, 0, 4, 'O', 'g', '=', '=', 0, 8, (byte) 0xFF, 1, 0, 0, 0, 0, 0, 0 };

	final static byte[] CONTROL_2 = { 3, 0, 0, 1 };
	final static byte[] CONTROL_3 = { 7, 0, 0, 2, 14, (byte) 0xE4 };
	final static byte[] CONTROL_4 = { 7, 1, 0, 3, 14, (byte) 0xE4 };

	final static byte[] CONTROL_KEEP_ALIVE = { 0, 21, 0, 9 };

	Socket _sControl;
	Socket _sData;

	/**
	 * Requires a 58-byte header starting with bytes 14, 15; its 4-byte big-endian length at offset
	 * 40 sets how many frame bytes go into src. Returns bytes read, -1 for a short header or wrong
	 * marker, -9 if the frame is larger than src.
	 */
	int getVideoPacket(InputStream is, byte[] src) throws IOException {
		int iRet = -1;
		byte[] buf = ResourceUtils.getReadBuf();

		int iData = ResourceUtils.readIntoBuffer(is, buf, 0, 58);
		if (iData >= 58) {
			if (buf[0] == 14 && buf[1] == 15) {
				int iBytes = ByteUtils.convert4BytesBigEndianToInt(buf, 40);
				if (iBytes > src.length)
					iRet = -9;
				else
					iRet = ResourceUtils.readIntoBuffer(is, src, 0, iBytes);
			} else
				iRet = -1;
		} else
			iRet = -1;
		return iRet;
	}

	/**
	 * Zero means no keep-alive has been sent since connecting, so no reply is waiting to be read.
	 */
	long _lLastKeepAliveMillis;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap ret = null;
		InputStream is = null;
		OutputStream os;

		try {

			// Setup runs only without a control socket; any failed step returns null and the
			// finally block disconnects, so the next call starts over.
			if (_sControl == null) {
				String strUrl = m_strUrlRoot + "/PublicConst.js";
				String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				String strComport = StringUtils.getValueBetween(str, "var_comport=\"", "\"");
				int iDataPort = StringUtils.toint(strComport, -1);

				// A positive override wins; if no port is found, no connection is tried.
				int iOverrideVal = StringUtils.toint(getPortOverrides().get("DATA"), -1);
				if (iOverrideVal > 0) {
					iDataPort = iOverrideVal;
				}

				if (iDataPort < 0)
					return (null);

				strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iDataPort);
				_sControl = WebCamUtils.createSocketAndConnect(strUrl, iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				is = _sControl.getInputStream();
				os = _sControl.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();

				os.write(CONTROL_WELCOME);
				if (getControlPacket(is, buf, null, null) < 0)
					return (null);

				// The third payload byte of the control welcome reply is the session value copied
				// into offset 8 of DATA_WELCOME.
				int iSession = buf[2];
				_sData = WebCamUtils.createSocketAndConnect(strUrl, iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				is = _sData.getInputStream();
				os = _sData.getOutputStream();

				System.arraycopy(DATA_WELCOME, 0, buf, 0, DATA_WELCOME.length);
				buf[8] = (byte) iSession;
				os.write(buf, 0, DATA_WELCOME.length);

				if (getControlPacket(is, buf, null, null) < 0)
					return (null);

				// The camera instance defaults to 1 and goes into byte 24 of CONTROL_1.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1);

				os = _sControl.getOutputStream();
				is = _sControl.getInputStream();

				System.arraycopy(CONTROL_1, 0, buf, 0, CONTROL_1.length);
				buf[24] = (byte) iCamInstance;
				os.write(buf, 0, CONTROL_1.length);

				Ptr<Integer> packetType = new Ptr<Integer>();
				Ptr<Integer> sequence = new Ptr<Integer>();
				if (getControlPacketAndHandleNvrRequests(is, os, buf, packetType, sequence) < 0)
					return (null);

				// Payload bytes 18 and 19 are saved swapped before buf is overwritten, then reused
				// at offsets 4 and 5 of CONTROL_3 and CONTROL_4.
				byte[] packet1504 = new byte[2];
				packet1504[1] = buf[18];
				packet1504[0] = buf[19];
				System.arraycopy(CONTROL_3, 0, buf, 0, CONTROL_3.length);
				buf[4] = packet1504[0];
				buf[5] = packet1504[1];
				os.write(buf, 0, CONTROL_3.length);

				if (getControlPacketAndHandleNvrRequests(is, os, buf, packetType, sequence) < 0)
					return (null);

				System.arraycopy(CONTROL_4, 0, buf, 0, CONTROL_4.length);
				buf[4] = packet1504[0];
				buf[5] = packet1504[1];
				os.write(buf, 0, CONTROL_4.length);

				if (getControlPacketAndHandleNvrRequests(is, os, buf, packetType, sequence) < 0)
					return (null);
			}

			if (_sData != null) {
				is = _sData.getInputStream();
				ByteBuffer bb = getVideoByteBuffer(153600);
				byte[] src = bb.array();

				// Reads up to 20 packets per call, stopping at the first decoded frame or when the
				// thread is cancelled.
				for (int iBail = 0; iBail < 20 && !WebCamUtils.isThreadCancelled(); iBail++) {
					int iRet = getVideoPacket(is, src);
					if (iRet < 0)
						return (null);

					ret = decodeVideoFrame(bb, 0, iRet, iScreenWidth, iScreenHeight);

					if (ret != null) {
						long lMillis = System.currentTimeMillis();
						// Keep-alives are sent only after a decoded frame and only once five
						// seconds have passed.
						if (lMillis - _lLastKeepAliveMillis > 5 * 1000) {
							is = _sControl.getInputStream();
							os = _sControl.getOutputStream();

							// consume the reply to the previous keep-alive
							if (_lLastKeepAliveMillis > 0) {
								// The 4-byte reply to the earlier keep-alive is read here so it
								// does not stay queued on the control stream.
								iRet = is.read(src, 0, 4);
								if (iRet < 4)
									return (null);
							}

							os.write(CONTROL_KEEP_ALIVE);
							_lLastKeepAliveMillis = lMillis;
						}
						break;
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// Frees cached bitmaps after running out of memory; ret stays null, so the sockets are
			// closed.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// Closes both sockets when no frame was decoded or the view is hidden, forcing a full
			// reconnect next time.
			if (ret == null || !bIsVisible)
				disconnect();
		}
		return ret;
	}

	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
		// Reset so the first keep-alive after reconnecting does not wait for a reply.
		_lLastKeepAliveMillis = 0;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
}
