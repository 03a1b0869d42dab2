/*
 * Pulls still frames from a DVR over a custom TCP protocol. On a call with no open socket,
 * getBitmap connects, reads a 64-byte greeting and sends a 260-byte login holding the username and
 * password. If the reply passes its check, it sends a 172-byte start-video request naming the
 * channel and stream. getBitmap then reads video packets until one decodes to a bitmap. Every
 * packet starts with an 8-byte header whose first two bytes are '1','1' and whose bytes 4..7 hold
 * the little-endian body length. The socket lives in _sData between calls and is dropped by
 * lostFocus whenever no frame was produced or the view is hidden.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraQseeQt426v3 extends CameraStubMpeg4 {
	final static String TAG = CameraQseeQt426v3.class.getSimpleName();
	final static int CAPABILITIES = 17;
	/**
	 * Used for the connection, the port probe and the provider's default port.
	 */
	final static int DEFAULT_PORT = 6036;
	
	/**
	 * An open socket reused across getBitmap calls; null means the next call performs the full
	 * handshake again.
	 */
	Socket _sData = null;
	public static final String CAMERA_QSEE_QT878 = "Q-See QT878";
	public static final String CAMERA_QSEE_QTH85 = "Q-See QTH85";


	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel(
					"Sibell",
					"Sibell QDVR-SBE16M",
					CAMERA_QSEE_QT878
			)
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getComment() {
			// The Ch.# text is parsed by CameraUtils.getChannelAndStream in getBitmap.
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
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
	public CameraQseeQt426v3(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Reads the 8-byte header into the shared read buffer, then reads the body into bufSrc from
	 * offset 0. For example, header bytes 4..7 of 0x34 0 0 0 give a 52-byte body. A bad header
	 * gives -1 and a body larger than bufSrc gives -9; otherwise the count from readIntoBuffer is
	 * returned.
	 */
	int getPacket(InputStream is, byte[] bufSrc) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();

		// get length and type
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
		if (iRead < 8 || buf[0] != '1' || buf[1] != '1') {
			iRead = -1;	// connection failed
		} else {
			final int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			if (iLength > bufSrc.length) {	// too large
				iRead = -9;
			} else {
				iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
			}
		}
					
		return iRead;	// data length if success: -1 = connection failed, -9 = not enough room (too large), else = packet length
	}
	
	/**
	 * Returns the payload length, or 0 when the payload is shorter than 32 bytes or lacks "SHFL"
	 * at offsets 16..19. The codes are -1 for a bad header, -2 for a short extra header, -9 when
	 * the payload will not fit and -10 for a short body.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iTotalRead = 0;
		int iLength;
		
		// get length and type
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
		if (iRead < 8 || buf[0] != '1' || buf[1] != '1') {
			iLength = -1;	// connection failed
		} else {
			iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			// A length of -1 marks a frame split over several packets. Each piece carries a
			// 24-byte extra header with the frame's total length at offset 8 and the piece's own
			// length at offset 16.
			if (iLength == -1) {	// long video response, get additional info
				if (ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24) {
					return -2;	// error getting extra video info
				}
				iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
				if (iLength > bufSrc.length) {	// too large
					return -9;
				}
				// Pieces are appended at iTotalRead. For a 5000-byte total sent as 3000 + 2000,
				// the first pass leaves 3000. The next 8 + 24 header bytes are read, and the
				// second piece lands at offset 3000, reaching 5000 and ending the loop.
				while (true) {
					final int iSubLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 16);
					// The bound is the room still left after earlier pieces, so appended data
					// always stays inside bufSrc.
					if (iSubLength < 0 || iSubLength > bufSrc.length - iTotalRead) {	// too large
						return -9;
					}
					final int iNumRead = ResourceUtils.readIntoBuffer(is, bufSrc, iTotalRead, iSubLength);
					if (iNumRead < iSubLength) {
						return -10;
					}
					iTotalRead += iSubLength;
					if (iTotalRead >= iLength) {
						break;	// got all bytes
					}

					// another packet of same UID coming?
					if (ResourceUtils.readIntoBuffer(is, buf, 0, 8) < 8 || buf[0] != '1' || buf[1] != '1') {
						return -1;	// connection failed
					}

					if (ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24) {
						return -2;	// error getting extra video info
					}
					
					// Cancellation is checked only between pieces.
					if (WebCamUtils.isThreadCancelled()) {
						break;
					}
				}
			} else {
				if (iLength > bufSrc.length) {	// too large
					return -9;
				}
				if (ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength) < iLength) {
					return -10;
				}
			}

			// The marker check covers both the split and the single-packet paths; getBitmap skips
			// a 0 result.
			if (iLength < 32 || bufSrc[16] != 'S' || bufSrc[17] != 'H' || bufSrc[18] != 'F' || bufSrc[19] != 'L') {
				iLength = 0;
			}
		}
		
		return iLength;
	}
	
	
	
	// Login block
	static final byte[] LOGIN_BLOCK_START = new byte[] {
		'1', '1', '1', '1', (byte) 0xfc, 0x00, 0x00, 0x00, 
		0x04, 0x00, 0x00, 0x01, 0x01, 0x01, 0x00, 0x00, 
		0x11, 0x01, 0x00, 0x00, (byte) 0xec, 0x00, 0x00, 0x00, 
		0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	};

	/**
	 * Copied into the login block at offset 0xb0.
	 */
	static final byte[] LOGIN_BLOCK_B0 = new byte[] {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x0a, (byte) 0xc9, 
		(byte) 0xc0, (byte) 0xa8, (byte) 0xcd, (byte) 0x9a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	};


	// Start Video
	static final byte[] START_VIDEO_START = new byte[] {
		'1', '1', '1', '1', (byte) 0xa4, 0x00, 0x00, 0x00, 0x04, 0x00, 0x02, 0x01, 0x01, 0x05, 0x00, 0x00,
		0x65, 0x01, 0x00, 0x00, 0x4c, 0x00, 0x00, 0x00, 0x26, 0x0d, 0x4b, (byte) 0xbc, 0x16, 0x11, (byte) 0xee, 0x41,
		(byte) 0xb1, 0x4b, (byte) 0xf4, (byte) 0x8c, 0x1e, 0x6e, (byte) 0xec, (byte) 0xb4, 0x2b, (byte) 0xa3, (byte) 0xec, 0x14, (byte) 0xae, (byte) 0xd5, 0x48, 0x03,
		(byte) 0x9c, (byte) 0xb3, 0x74, (byte) 0xe0, (byte) 0xe9, (byte) 0x89, (byte) 0x91, 0x4c, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x59, 0x25, (byte) 0xea, 0x3a,
		0x62, (byte) 0xcd, 0x51, 0x49, (byte) 0xb0, 0x5f, (byte) 0xa6, (byte) 0xeb, 0x2a, (byte) 0x91, 0x44, (byte) 0xa0, 0x01, 0x00, 0x00, 0x00,
	};
	


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap ret = null;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Serializes calls that resolve to the same host and driver class.
		synchronized(hostInfo) {
			try {
				if (_sData == null) {
					// Linger is turned off while connecting; finally restores the default.
					WebCamUtils.setLingerResetConnection(false);
			        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	    		    InputStream is = _sData.getInputStream();
	    		    OutputStream out = _sData.getOutputStream();

	    		    byte[] buf = ResourceUtils.getReadBuf();
	    		    int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 64);;
	    		    // The server speaks first; a short greeting or one not starting with 'h','e'
	    		    // aborts, and finally then drops the socket.
	    		    if (iRead < 64 || buf[0] != 'h' || buf[1] != 'e') {
	    		    	return null;	// connection failed
	    		    }
	    		    
		    		// Zeroing first leaves all unused login bytes at zero. The username sits at
		    		// 0x3c (60) and the password at 0x7c (124).
		    		Arrays.fill(buf, 0, 260, (byte) 0);
		    		System.arraycopy(LOGIN_BLOCK_START, 0,  buf, 0, LOGIN_BLOCK_START.length);

		    		byte[] bufTemp = getUsername().getBytes();
		    		System.arraycopy(bufTemp, 0,  buf, 0x3c, bufTemp.length);

		    		bufTemp = getPassword().getBytes();
		    		System.arraycopy(bufTemp, 0,  buf, 0x7c, bufTemp.length);

		    		System.arraycopy(LOGIN_BLOCK_B0, 0,  buf, 0xb0, LOGIN_BLOCK_B0.length);
	    		    out.write(buf, 0, 260);
	    		    
				    // login?
				    int iRead1 = getPacket(is, buf);
				    // The login reply is accepted only if it is at least 52 bytes long with byte 3
				    // zero. Byte 3 equal to 1 with bytes 12,13 equal to 0x0c,0x01 is recorded as
				    // status 401 so it is reported as an authentication failure.
				    if (iRead1 < 52 || buf[3] != 0) {
				    	// authentication failure, !!!!
				    	// or just give up for now
				    	if (iRead1 > 16 && buf[3] == 1 && buf[12] == 0x0c && buf[13] == 0x01) {
				    		WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
				    	}
				    	
				    	return null;
				    }
				    
				    String strMakeModel = getProvider().getCameraMakeModel();
				    // Stream type 1 is used for the QTH85 model and 2 for every other model. Both
				    // are passed with 1 to getChannelAndStream; the channel is returned and the
				    // stream comes back through pStream.
				    int iStreamType = CAMERA_QSEE_QTH85.equals(strMakeModel) ? 1 : 2;
				    Ptr<Integer> pStream = new Ptr<Integer>();
				    int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, iStreamType);

				    // start video
		    		Arrays.fill(buf, 0, 172, (byte) 0);
		    		System.arraycopy(START_VIDEO_START, 0,  buf, 0, START_VIDEO_START.length);
		    		// The channel goes at 0x38 and 0x60, the stream at 0xa4 and the channel minus
		    		// one at 0xa8. Channel 3, stream 2 writes 3, 3, 2, 2.
		    		buf[0x38] = (byte) iCamInstance;
		    		buf[0x60] = (byte) iCamInstance;
		    		buf[0xa4] = (byte) (int) pStream.get();
		    		buf[0xa8] = (byte) (iCamInstance - 1);
	    		    out.write(buf, 0, 172);

				    // ack start video
					if (getPacket(is, buf) < 0) {
						return null;
					}
				}
				
    		    // Runs both straight after the handshake and on later calls that reuse the socket.
    		    if (_sData != null) {
				    InputStream is = _sData.getInputStream();
				    // A frame larger than this 307200-byte buffer makes getVideoPacket return -9,
				    // and the call returns null.
				    ByteBuffer bufSrc = getVideoByteBuffer(307200);
				    byte[] buf = bufSrc.array();

				    // get initial packets in buf
					int iTryMax = 200;
					int iLength = 0;
					
					// Reads at most 200 packets per call; any negative code ends the call with
					// null.
					for (int iTry = 0; iTry < iTryMax && !WebCamUtils.isThreadCancelled(); ++iTry) {
					    iLength = getVideoPacket(is, buf);
						if (iLength < 0) {
							return null;
						}
						
						if (iLength == 0) {
							continue;	// timeout and nothing to do
						}

						// look for initialization packet
						if (iLength > 112 && buf[88] == 'H' && buf[89] == '2' && buf[90] == '6' && buf[91] == '4') {
							if (!isCodecInited()) {
								setCodec(0, 0);
							}

							// get bitmap into buf
							ret = decodeVideoFrame(bufSrc, 96, iLength - 96, iScreenWidth, iScreenHeight);
						} else if (iLength > 112 && buf[88] == 'H' && buf[89] == 'E' && buf[90] == 'V' && buf[91] == 'C') {
							if (!isCodecInited()) {
								setCodec(4, 0);
							}

							// get bitmap into buf
							ret = decodeVideoFrame(bufSrc, 96, iLength - 96, iScreenWidth, iScreenHeight);
						} else if (iLength > 96 && buf[84] == 0 && buf[85] == 0 && buf[86] == 0 && buf[87] == 1) {
							if (!isCodecInited()) {
								continue;	// drop if no initialization packet
							}

							// decode frame
							ret = decodeVideoFrame(bufSrc, 24, iLength - 24, iScreenWidth, iScreenHeight);
						}
						
						// When decodeVideoFrame returns null, the loop moves on to the next
						// packet.
						if (ret != null) {
							break;	// got a frame
						}
					}
    		    }
			} catch (OutOfMemoryError e) {
				// Frees cached bitmaps and asks for a collection; the call then returns null.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get qsee dvr image", e);
			} finally {
				WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
				// Dropping the socket forces a fresh login and start-video on the next call.
				if (ret == null || !bIsVisible) {
					lostFocus();
				}
			}
		}
		
		// throttle when not visible
		if (ret != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(500L);
		}
		
		return ret;
	}
	
	@Override
	public void lostFocus() {
		// Nulling the field makes the next getBitmap reconnect; the superclass cleanup follows.
		CloseUtils.close(_sData);
		_sData = null;
		
		super.lostFocus();
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
}
