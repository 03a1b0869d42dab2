/*
 * Pulls frames from a DVR over a custom TCP protocol on a single server port and decodes them with
 * the inherited codec methods. Each getBitmap call holds a lock shared per host and opens three
 * sockets. It sends an opening block, then a login block carrying the password, then a
 * channel-select block, and reads packets from the data socket until one completes a frame that
 * decodes. The finally block always closes all three sockets, so every frame begins with a fresh
 * login. _iDefaultPort is the only port used, both for these connections and for the probe in
 * canConnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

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

public class CameraVitekVTH160 extends CameraStubMpeg4 {

	public final static String CAMERA_VITEK_VTH160 = "Vitek VT-H160";
	static final String TAG = CameraVitekVTH160.class.getSimpleName();

	static final int DEFAULT_PORT = 2433;
	static final int CAPABILITIES = 17;
	
	// 32-byte login block; the password is placed at offset 12
	static final byte[] LOGIN_BLOCK = { (byte) 20, 0, 0, 0, 0, 0, (byte) 12, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Channel-select block; getBitmap overwrites bytes 0 and 2 with the channel bit mask before
	 * sending it.
	 */
	static final byte[] SET_CHANNEL = { (byte) 1, 0, (byte) 1, 0, 0, 0, (byte) 15, 0, 0, 0, 0, 0 };
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return String.format("Experimental driver. The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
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
	

	/**
	 * Zero-based channel index, taken from the one-based instance string; it picks the bit set in
	 * the channel mask.
	 */
	int m_iCamInstance;
	
	/**
	 * Server port for all three sockets and for canConnect; a subclass constructor may replace it
	 * before any connection is made.
	 */
	int _iDefaultPort = DEFAULT_PORT;
	public CameraVitekVTH160(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Unparsable text falls back to 1, so the default is index 0; for example "3" gives index
		// 2 and a mask of 4.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	/**
	 * A null sControl2 is what triggers the connect and login sequence in getBitmap.
	 */
	Socket sControl2 = null;
	Socket sControl = null;
	Socket sData = null;
	
	/**
	 * Reads one packet into bufSrc at iOffset and returns the payload length. It returns -1 for a
	 * header shorter than 20 bytes, -9 when the payload would not fit, and -10 for a short
	 * payload. The size is the little-endian 16-bit value in header bytes 8 and 9, and header byte
	 * 16 equal to 12 gives video type 0, anything else 1.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pVideoType, Ptr<Boolean> pEndFrame) throws IOException {
		final byte[] start = ResourceUtils.getReadBuf();
		int n = ResourceUtils.readIntoBuffer(is, start, 0, 20);
		if (n < 20)
			return -1;
		
		pVideoType.set( (start[16] == 12) ? 0 : 1);
		int iSize = (start[8] & 0xFF) | (start[9] & 0xFF) << 8;
				
		int iHeaderLen;
		// The first packet of a frame (offset 0) carries 8 more header bytes, which are skipped
		// and subtracted, and it never ends the frame; for example, size 1000 stores 992 bytes.
		// Later packets end the frame when their size is below 1980.
		if (iOffset == 0) {
			iHeaderLen = 8;
			pEndFrame.set(false);
		}
		else {
			iHeaderLen = 0;
			pEndFrame.set(iSize < 1980);
		}
		
		ResourceUtils.skipBytes(is, iHeaderLen);
		iSize -= iHeaderLen;
		
		if (iOffset + iSize > bufSrc.length)
			return -9;
		
		if (ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iSize) < iSize)
			return -10;

		return iSize;
	}
	
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap b = null;
		

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		// The lock is per host and driver class, so instances on one DVR do not interleave their
		// logins.
		synchronized(hostInfo) {
			try {
				if (sControl2 == null) {
					sControl2 = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					OutputStream os2 = sControl2.getOutputStream();
					
					// The next two sockets get this socket's local port plus one and plus two,
					// e.g. 40001 and 40002 after 40000.
					int nextPort = sControl2.getLocalPort() + 1;
					
					sControl = WebCamUtils.createSocketAndConnect(nextPort++, m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT, true);
					InputStream isControl = sControl.getInputStream();
					OutputStream osControl = sControl.getOutputStream();

					sData = WebCamUtils.createSocketAndConnect(nextPort++, m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT, true);
					sData.getInputStream();
					sData.getOutputStream();
					
					final byte[] buf = ResourceUtils.getReadBuf();
					Arrays.fill(buf, 0, 12, (byte) 0);
					os2.write(buf, 0, 12);
					
					System.arraycopy(LOGIN_BLOCK, 0, buf, 0, LOGIN_BLOCK.length);
					byte[] bufTemp = getPassword().getBytes();
					System.arraycopy(bufTemp, 0, buf, 12, bufTemp.length);
					osControl.write(buf, 0, LOGIN_BLOCK.length);
					
					// A reply shorter than 4 bytes or starting with 0xFF rejects the login;
					// returning here still runs finally, closing the sockets and waiting a second.
					int n = ResourceUtils.readIntoBuffer(isControl, buf, 0, 4);
					if (n < 4 || buf[0] == ((byte) -1))
						return null;
					
					// set channel
					System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
					buf[0] = buf[2] = (byte)(1 << m_iCamInstance);
					osControl.write(buf, 0, SET_CHANNEL.length);
				}
					
				if (sData != null) {
					final int MAX_BUFFER_SIZE = 100 * 1024;
					InputStream is = sData.getInputStream();
					ByteBuffer bufSrc1 = this.getVideoByteBuffer(MAX_BUFFER_SIZE);
					final byte[] bufSrc = bufSrc1.array();
					int iOffset = 0;
					Ptr<Integer> pVideoType = new Ptr<Integer>();
					Ptr<Boolean> pEndFrame = new Ptr<Boolean>();
					
					// Packets accumulate in the 100 KB buffer until one ends a frame; at most 50
					// are read per call, and cancellation or a full buffer stops early.
					for (int i = 0, iMax = 50; i < iMax && !WebCamUtils.isThreadCancelled() && iOffset < bufSrc.length; ++i) {
						int ret = getVideoPacket(is, bufSrc, iOffset, pVideoType, pEndFrame);
						if (ret < 0)
							return null;

						iOffset += ret;

						if (pEndFrame.get()) {
							int iSize = iOffset;
							iOffset = 0;

							// The codec is set once, from the type reported by the packet that
							// ended the first frame.
							if (!isCodecInited()) {
								setCodec(pVideoType.get(), 0);
							}
							
							// A frame that fails to decode is dropped, and reading continues at
							// offset 0.
							b = decodeVideoFrame(bufSrc1, 0, iSize, iScreenWidth, iScreenHeight);
							if (b != null)
								break;
						}
					}
				}
			}
			catch(OutOfMemoryError ooe) {
				LastBitmapCache.clearCache();
				System.gc();
				b = null;
				Log.e(TAG, "OutOfMemoryError", ooe);
			}
			catch(Exception e) {
				Log.d(TAG, "failed to get vitek dvr image", e);
			}
			finally {
				// Always closes the sockets, so the next call logs in again; a call that failed
				// waits a second before returning.
				lostFocus();
				if (b == null && !Thread.currentThread().isInterrupted()) {
					ThreadUtils.sleep(1000);
				}
			}
		}		
		
		// A camera that is not visible is slowed by another half second per frame.
		if (b != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(500);
		
		return b;
	}

	public void lostFocus() {
		CloseUtils.close(sData);
		sData = null;
		CloseUtils.close(sControl);
		sControl = null;
		CloseUtils.close(sControl2);
		sControl2 = null;
	}
	
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, _iDefaultPort, false, false, true);
	}
	
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
}
