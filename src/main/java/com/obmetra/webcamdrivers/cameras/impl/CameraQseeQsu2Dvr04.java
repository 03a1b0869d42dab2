/*
 * Fetches single frames from a networked recorder over two TCP sockets: a data socket on a port
 * one below the command port (unless overridden) and a control socket on the command port.
 * getBitmap opens both while holding the HostInfo object for the URL root, exchanges fixed
 * welcome, login and channel-select packets, then reads up to 20 video packets and hands each
 * completed frame for the selected channel to the inherited decoder. The sockets are kept between
 * calls only when a frame was decoded and the camera is visible; otherwise disconnect closes both
 * and the next call reconnects. getControlPacket and getVideoPacket parse the two packet header
 * formats.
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

/**
 * Relies on the MPEG-4 stub for codec setup (isCodecInited, setCodec) and for the frame buffer and
 * decoder (getVideoByteBuffer, decodeVideoFrame).
 */
public class CameraQseeQsu2Dvr04 extends CameraStubMpeg4 {
	/////////////////////////////////////////////////////////////////////////////
	public static final String
		CAMERA_QSEE_QSU2DVR04							= "Q-See QSU2DVR04";
	/**
	 * DEFAULT_PORT is the command port, so the default data port is 1160 - 1 = 1159.
	 */
	static final int
		CAPABILITIES = 17,
		DEFAULT_PORT = 1160;
	/**
	 * Templates sent as-is, except that getBitmap copies the login packet into a buffer and writes
	 * the username at offset 80 and the password at offset 104, each followed by a zero byte, and
	 * sets bytes 108 and 128 of the channel packet.
	 */
	static final byte[]
		CONTROL_LOGIN_PACKET = {
			0x33,	0x00,	0x01,	0x03,	0x00,	0x00,	0x06,	0x00,	
			0x7c,	0x00,	0x00,	0x00,	(byte) 0xa8,	(byte) 0xe0,	0x00,	0x00,	
			
			0x31,	0x30,	0x2e,	0x31,	0x2e,	0x31,	0x2e,	0x35,
			0x32,	0x00,	(byte) 0x8e,	0x03,	(byte) 0xbc,	0x01,	(byte) 0x8e,	0x03,
			
			0x6d,	0x61,	0x72,	0x6b,	0x2d,	0x50,	0x43,	0x00,
			0x00,	0x00,	0x00,	0x00,	(byte) 0x94,	(byte) 0xea,	0x18,	0x00,
			0x50,	0x01,	(byte) 0x8e,	0x03,	0x60,	0x53,	0x09,	0x01,
			(byte) 0x90,	(byte) 0xe9,	0x18,	0x00,	0x05,	0x00,	0x00,	0x00,
			0x01,	0x00,	0x00,	0x00,	0x10,	0x00,	0x00,	0x00,
			0x50,	0x01,	(byte) 0x8e,	0x03,	(byte) 0xe0,	0x2f,	(byte) 0xdf,	0x01,
			
			// username field starts at offset 80, password field at offset 104
			0x43,	0x68,	0x6f,	0x75,	0x00,	0x3c,	(byte) 0x9f,	0x77,
			0x08,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,
			0x07,	0x00,	0x00,	0x00,	0x60,	(byte) 0xeb,	0x18,	0x00,
			0x34,	0x33,	0x32,	0x31,	0x00,	0x00,	0x69,	0x00,
			0x70,	0x24,	(byte) 0xdf,	0x01,	0x00,	0x00,	0x00,	0x00,
			
			0x08,	0x00,	0x00,	0x08,	0x3c,	(byte) 0xeb,	0x18,	0x00,
			0x01,	0x00,	0x00,	0x00,	0x00,	0x0a,	(byte) 0xdd,	0x01
		},
		DATA_WELCOME = {
			0x33,	0x00,	0x0a,	0x03,	0x00,	0x00,	0x06,	0x00,
			0x44,	0x00,	0x00,	0x00,	(byte) 0xa8,	(byte) 0xe0,	0x00,	0x00,
			
			0x31,	0x30,	0x2e,	0x31,	0x2e,	0x31,	0x2e,	0x35,
			0x32,	0x00,	(byte) 0x8e,	0x03,	(byte) 0xbc,	0x01,	(byte) 0x8e,	0x03,
			
			0x6d,	0x61,	0x72,	0x6b,	0x2d,	0x50,	0x43,	0x00,
			0x00,	0x00,	0x00,	0x00,	(byte) 0x94,	(byte) 0xea,	0x18,	0x00,
			0x50,	0x01,	(byte) 0x8e,	0x03,	0x60,	0x53,	0x09,	0x01,
			(byte) 0x90,	(byte) 0xe9,	0x18,	0x00,	0x05,	0x00,	0x00,	0x00,
			0x01,	0x00,	0x00,	0x00,	0x10,	0x00,	0x00,	0x00,
			0x50,	0x01,	(byte) 0x8e,	0x03,	(byte) 0xe0,	0x2f,	(byte) 0xdf,	0x01
		},
	CONTROL_SET_CHANNEL = {
			0x33,	0x00,	0x05,	0x00,	0x00,	0x00,	0x06,	0x00,
			0x7c,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,
			
			(byte) 0x88,	(byte) 0xed,	0x18,	0x00,	(byte) 0xfa,	0x62,	0x77,	0x75,
			(byte) 0xb6,	0x04,	0x04,	0x00,	0x15,	0x02,	0x00,	0x00,
			0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,
			(byte) 0xff,	0x0b,	(byte) 0xa3,	0x77,	(byte) 0xcd,	(byte) 0xab,	(byte) 0xba,	(byte) 0xdc,
			
			0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,
			(byte) 0xff,	0x0b,	(byte) 0xa3,	0x77,	(byte) 0x98,	(byte) 0xed,	0x18,	0x00,
			(byte) 0xb4,	(byte) 0xed,	0x18,	0x00,	0x68,	(byte) 0xf6,	0x18,	0x00,
			0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,
			
			0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,	0x00,
			0x68,	(byte) 0xf6,	0x18,	0x00,	0x00,	0x00,	0x00,	0x00,
			0x26,	(byte) 0xb1,	0x40,	0x00,	(byte) 0x9c,	(byte) 0xf7,	0x18,	0x00,
			0x00,	(byte) 0xed,	0x18,	0x00,	0x03,	0x00,	0x00,	0x00,
			
			0x68,	(byte) 0xf6,	0x18,	0x00,	(byte) 0x98,	(byte) 0xee,	0x18,	0x00,
			0x11,	0x01,	0x00,	0x00,	(byte) 0xff,	(byte) 0xff,	(byte) 0xff,	0x01,
			0x08,	0x00,	0x00,	0x00,	0x01,	0x00,	0x00,	0x00
		};
	/////////////////////////////////////////////////////////////////////////////
	int																_iCamInstance;
	/**
	 * A null _sControl means no session; getBitmap and disconnect always set or clear both sockets
	 * together.
	 */
	Socket															_sControl,
																		_sData;
																		

	/////////////////////////////////////////////////////////////////////////////
	public CameraQseeQsu2Dvr04(CameraProviderInterface intProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(intProvider, strUrlRoot, strUsername, strPassword);
	}
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Turns the 1-based instance string into a 0-based index, falling back to 1 (index 0); "3"
		// gives 2, which getBitmap sends as byte 108 and as mask 1 << 2 = 4 in byte 128.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	/**
	 * Reads a 12-byte header, checks that it starts with 0x33 0x00, takes the type from bytes 2-3
	 * (big-endian) and the body length from bytes 8-11 (little-endian), then reads the body into
	 * bufSrc at offset 0. Returns -2 for a short header, -3 for a bad prefix, -4 for an unexpected
	 * type (-1 accepts any), -9 if the body would not fit, otherwise readIntoBuffer's count.
	 */
	int getControlPacket(InputStream isControl, byte[] bufSrc, int iExpectedType) throws IOException {
		byte[] bufRead = ResourceUtils.getReadBuf();
		int iRet = ResourceUtils.readIntoBuffer(isControl, bufRead, 0, 12);
		if (iRet < 12)
			iRet = -2;
		else if (bufRead[0] != 0x33 || bufRead[1] != 0)
			iRet = -3;
		else {
			// Bytes 0x03 0x00 read as 0x300, the type getBitmap waits for after login.
			int iType = ByteUtils.convert2BytesBigEndianToInt(bufRead, 2);
			if (iExpectedType != -1 && iType != iExpectedType)
				iRet = -4;
			else {
				int iLength = ByteUtils.convert4BytesLittleEndianToInt(bufRead, 8);
				if (iLength > bufSrc.length)
					iRet = -9;
				else
					iRet = ResourceUtils.readIntoBuffer(isControl, bufSrc, 0, iLength);
			}
		}
		return iRet;
	}
	/**
	 * Reads a 20-byte header that must start with "DAEH", takes the body length from bytes 4-7
	 * (little-endian) and the channel from byte 16, then appends the body to bufSrc at iOffset. A
	 * body under 10000 bytes marks the end of a frame: 12000 then 3000 bytes gives a two-packet
	 * frame. Returns -9 when the body would run past the buffer.
	 */
	int getVideoPacket(InputStream isData, byte[] bufSrc, int iOffset, Ptr<Integer> pChannel, Ptr<Boolean> pEndFrame) throws IOException {
		byte[] bufRead = ResourceUtils.getReadBuf();
		int
			iPacketHeaderLen = 20,
			iRet = ResourceUtils.readIntoBuffer(isData, bufRead, 0, iPacketHeaderLen);
		if (iRet < iPacketHeaderLen)
			iRet = -2;
		else if (bufRead[0] != 'D' || bufRead[1] != 'A' || bufRead[2] != 'E' || bufRead[3] != 'H')
			iRet = -3;
		else{
			int iLength = ByteUtils.convert4BytesLittleEndianToInt(bufRead, 4);
			pEndFrame.set(iLength >= 10000 ? false : true);
			int iCamInstance = bufRead[16] & 0xff;
			pChannel.set(iCamInstance);
			if (iOffset + iLength > bufSrc.length)
				iRet = -9;
			else
				iRet = ResourceUtils.readIntoBuffer(isData, bufSrc, iOffset, iLength);
		}
		return iRet;
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			try {
				// Recorded before connecting so the packet loop knows this call started a fresh
				// session.
				boolean bNewConn = _sControl == null;

				if (_sControl == null) {
					Ptr<String> stHost = new Ptr<String>();
					Ptr<Integer> piPort = new Ptr<Integer>();
					Ptr<Boolean> pbUseSsl = new Ptr<Boolean>();
					
					int iDefaultPort = getProvider().getDefaultPort();
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, stHost, piPort, pbUseSsl);
					
					// data port defaults to one below the command port
					int iPort = piPort.get() - 1;
					// The computed port is passed as the fallback, so a missing "Data" override
					// keeps it.
					iPort = StringUtils.toint(getPortOverrides().get("Data"), iPort);
					String strUrlData = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
					
					// Linger reset is turned off only while these sockets are created; the finally
					// block restores the default.
					WebCamUtils.setLingerResetConnection(false);
					_sData = WebCamUtils.createSocketAndConnect(strUrlData, iPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();
					
					_sControl = WebCamUtils.createSocketAndConnect(stHost.get(), piPort.get(), pbUseSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();
					
					byte[] bufRead = ResourceUtils.getReadBuf();

					// Only the data header is checked here; the data socket is read before any
					// control packet.
					int iRet = ResourceUtils.readIntoBuffer(isData, bufRead, 0, 20);
					if (iRet < 20 || bufRead[0] != 'D' || bufRead[1] != 'A' || bufRead[2] != 'E' || bufRead[3] != 'H')
						return null;
					// Any reply type is accepted, but fewer than 4 body bytes ends the attempt.
					iRet = getControlPacket(isControl, bufRead, -1);
					if (iRet < 4)
						return null;
					osData.write(DATA_WELCOME);

					// bufRead is reused as the outgoing buffer once the replies have been read.
					System.arraycopy(CONTROL_LOGIN_PACKET, 0, bufRead, 0, CONTROL_LOGIN_PACKET.length);

					byte[] bufToWrite;
					bufToWrite = getUsername().getBytes();
					System.arraycopy(bufToWrite, 0, bufRead, 80, bufToWrite.length);
					bufRead[80 + bufToWrite.length] = 0;
					bufToWrite = getPassword().getBytes();
					System.arraycopy(bufToWrite, 0, bufRead, 104, bufToWrite.length);
					bufRead[104 + bufToWrite.length] = 0;

					osControl.write(bufRead, 0, CONTROL_LOGIN_PACKET.length);
					// Overwrites the login bytes already sent with the channel request for this
					// instance.
					System.arraycopy(CONTROL_SET_CHANNEL, 0, bufRead, 0, CONTROL_SET_CHANNEL.length);
					bufRead[108] = (byte) _iCamInstance;
					bufRead[128] = (byte) (1 << _iCamInstance);
					osControl.write(bufRead, 0, CONTROL_SET_CHANNEL.length);

					// A negative result returns null, and the finally block then closes both
					// sockets.
					if (getControlPacket(isControl, bufRead, 0x300) < 0)
						return null;

					if (!isCodecInited())
						setCodec(1, 0);
				}
				// Also reached on later calls that reuse an open session.
				if (_sData != null) {
					InputStream isData = _sData.getInputStream();
					
					final int MAX_BUF = 100 * 1024;
					
					// bufToWrite is the backing array of bbSrc, so packets appended to it are what
					// decodeVideoFrame reads; a frame over 100 KB makes getVideoPacket return -9.
					ByteBuffer bbSrc = getVideoByteBuffer(MAX_BUF);
					byte[] bufToWrite = bbSrc.array();
					
					int iWriteIdx = 0;
					
					Ptr<Integer> piChannel = new Ptr<Integer>();
					Ptr<Boolean> pbEndFrame = new Ptr<Boolean>();
					int iPacketIdx = 0;
					// Packets for other channels and skipped frames count toward the 20, so a busy
					// stream can end the call with no bitmap and a disconnect.
					int iMaxPackets = 20;
					while (iPacketIdx < iMaxPackets && !WebCamUtils.isThreadCancelled()) {
						iPacketIdx++;
						
						int iLenPacketRead = getVideoPacket(isData, bufToWrite, iWriteIdx, piChannel, pbEndFrame);
						if (iLenPacketRead < 0)
							return null;
						// The packet is still consumed from the stream but leaves iWriteIdx
						// unchanged, so the next packet overwrites it.
						if (piChannel.get() != _iCamInstance)
							continue;
						
						iWriteIdx += iLenPacketRead;
						
						if (pbEndFrame.get()) {
							// on a new connection, skip frames with 0xb6 at offset 3
							if (bNewConn && bufToWrite[3] == (byte) 0xb6) {
								iWriteIdx = 0;
								continue;
							}
							
							// A frame that fails to decode is dropped and reading resumes at
							// offset 0.
							bm = decodeVideoFrame(bbSrc, 0, iWriteIdx, iScreenWidth, iScreenHeight);
							if (bm != null)
								break;
							iWriteIdx = 0;
						}
					}
				}
			} catch (OutOfMemoryError ex) {
				// Clearing the bitmap cache frees memory before the next attempt.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", ex);
			} catch (Exception ex) {
				Log.d(TAG, "failed to get frame", ex);
			} finally {
				WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
				// Any failure or a hidden camera tears the session down, so the next call logs in
				// again.
				if (bm == null || !bIsVisible)
					disconnect();
			}
		}
		// Throttles polling for hidden cameras; the sleep runs after the lock is released, so
		// other cameras on the same host are not blocked.
		if (bm != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(500);
		}
		
		return bm;
	}
	/**
	 * Nulling both fields makes the next getBitmap call treat the session as new.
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
		// Probes only the default command port, 1160.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override // ClassStub
		public String getComment() {
			// With the values below this yields "The default CMD Port is 1160."
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
		@Override // ClassStub
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override // ClassStub
		public String getPortLabel() {
			return "CMD Port";
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		@Override
		public int getPortOverrideCount() {
			// The single override is the data port, read under the name "Data" in getBitmap.
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "Data";
		}
	}
}
