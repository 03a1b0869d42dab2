/*
 * Reads video from a Goscam GD2805 over a raw TCP data socket and decodes one frame per getBitmap
 * call. On first use the socket is opened and sent a six-byte GSCOC greeting. getPacket then reads
 * a header that starts with 'vid' and holds a little-endian payload length at offset 8, and copies
 * the payload into the video buffer. Payloads are appended until a boundary packet arrives, and
 * the buffered bytes are then decoded. A boundary packet of type 0x67 is held in _bufPacket67 to
 * start the next frame.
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

public class CameraGoscam2805 extends CameraStubMpeg4 {
	static final String TAG = CameraGoscam2805.class.getSimpleName();
	
	public static final String CAMERA_GOSCAM_GD2805 = "Goscam GD2805";

	static final int CAPABILITIES = 1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strManufacturer, String strMake) {
			super(strManufacturer,strMake,CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Data Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
	
	static final int DEFAULT_PORT = 5000;
	
	Socket _sData = null;
	public CameraGoscam2805(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
		setCodec(0,0);
	}
	
	/**
	 * Returns the payload length, -1 if the header is short or lacks 'vid', -2 if the length does
	 * not fit after iOff, or -10 if the payload ends early; the payload byte at offset 4 is
	 * reported as the packet type.
	 */
	int getPacket(InputStream is, byte[] buf, int iOff, Ptr<Integer> pptrIsIFrame) throws IOException {
		int bytes;
		int error = -1;
		byte[] buf2 = ResourceUtils.getReadBuf();
		bytes = ResourceUtils.readIntoBuffer(is, buf2, 0, 32);
		if (bytes >= 16 && buf2[0] == 'v' && buf2[1] == 'i' && buf2[2] == 'd') {
			int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf2, 8);
			// Example: a length of 5000 at iOff 100000 in a 102400-byte buffer gives -2, since
			// only 2400 bytes remain.
			if (iLength >= 0 && iLength <= buf.length - iOff) {
				bytes = ResourceUtils.readIntoBuffer(is, buf, iOff, iLength);
				if (bytes >= iLength) {
					pptrIsIFrame.set((int)buf[iOff+4]);
					return iLength;
				}
				else {
					error = -10;
				}
			}
			else {
				error = -2;
			}
		}
		return error;
	}

	/**
	 * Length of a held-back 0x67 packet in _bufPacket67, or 0 when there is none; it is consumed
	 * at the start of the next getBitmap.
	 */
	int _iPacket67Length = 0;

	byte[] _bufPacket67;
	@Override
	public Bitmap getBitmap(int scalew, int scaleh, boolean bForEventReset) {
		Bitmap bitmap = null;
		InputStream is;
		try {
			if (_sData == null) {
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
				is = _sData.getInputStream();
				OutputStream os = _sData.getOutputStream();
				os.write(WELCOME_PACKET);
			}
			if (_sData != null) {
				is = _sData.getInputStream();
	
				ByteBuffer bbVid = getVideoByteBuffer(1024*100);
				byte[] buf = bbVid.array();
	
				int iIFrameOff = 0;
	
				// A 0x67 packet held from the previous call becomes the first bytes of this frame.
				if (_iPacket67Length > 0) {
					System.arraycopy(_bufPacket67, 0, buf, 0, _iPacket67Length);
					iIFrameOff = _iPacket67Length;
					_iPacket67Length = 0;
				}
				Ptr<Integer> pptrType = new Ptr<Integer>();
				while (iIFrameOff < buf.length && !Thread.currentThread().isInterrupted()) {
					int iLength = getPacket(is, buf, iIFrameOff, pptrType);
					if (iLength < 0) {
						break;
					}
					int iType = pptrType.get();
					// A 0x61, or a 0x67 arriving after data, marks a boundary and the bytes
					// gathered so far are decoded. A 0x61 with nothing buffered is dropped, while
					// a 0x67 with nothing buffered starts the frame.
					if (iType == 0x67 && iIFrameOff > 0 || iType == 0x61) {
						// full IFrame complete
						if (iIFrameOff > 0) {
							bitmap = decodeVideoFrame(bbVid,0,iIFrameOff, scalew,scaleh);
							if (bitmap != null && iType == 0x67) {
								// The reused buffer grows to the larger of 256 bytes and the
								// packet length.
								if (_bufPacket67 == null || _bufPacket67.length < iLength) {
									_bufPacket67 = new byte[Math.max(256, iLength)];
								}
								System.arraycopy(buf, iIFrameOff, _bufPacket67, 0, iLength);
								_iPacket67Length = iLength;
							}
							break;
						}
						continue;
					}
					// Other packets are appended; the loop also stops when the buffer is full, the
					// thread is interrupted, or getPacket reports an error.
					iIFrameOff += iLength;
				}
			}
		}
		catch (java.lang.OutOfMemoryError ex) {
			// On memory exhaustion the bitmap cache is emptied and a collection requested, and
			// null is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG,"OutOfMemoryError",ex);
		}
		catch (Exception ex) {
			Log.d(TAG,"failed to get image", ex);
		}
		finally {
			// The socket stays open only after a successful event-reset grab; every other outcome
			// closes it, and the next call reconnects and resends the greeting.
			if (bitmap == null || !bForEventReset) {
				disconnect();
			}
		}
		
		return bitmap;
	}
	
	
	@Override
	public void lostFocus() {
		disconnect();
		
		super.lostFocus();
	}

	public void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	static final byte[] WELCOME_PACKET = { 'G','S','C','O','C',0 };
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpinfo) {
		// Reachability is probed on the fixed data port 5000.
		return super.canConnectPort(tcpinfo, DEFAULT_PORT, false, false,true);
	}
}
