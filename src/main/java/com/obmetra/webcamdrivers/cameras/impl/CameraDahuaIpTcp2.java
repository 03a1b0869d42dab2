/*
 * Fetches single frames from a D-7116 DVR by logging in and reading an H.264 stream over one TCP
 * port, then decoding with the MPEG-4 stub's decoder. getBitmap opens the socket, logs in and
 * requests a channel when `_sData` is null. It then calls getDataPacket repeatedly, first to find
 * an I-frame start and then to append packets until enough frame data is buffered. The socket in
 * `_sData` is shared between calls under a per-host lock. It is closed by disconnect() when a
 * frame fails or the view is hidden, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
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

/*
 * Video is read as H.264 from a private TCP stream after logging in on the same port.
 */
public class CameraDahuaIpTcp2 extends CameraStubMpeg4 {

	static final String TAG = CameraDahuaIpTcp2.class.getSimpleName();
	
	public static final String CAMERA_D7116_TCP = "D-7116 DVR";
	
	static final int CAPABILITIES = 17;
	
	static final int DEFAULT_PORT = 9001;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Android", "iMEye", CAMERA_D7116_TCP)
				};
	}

	/**
	 * Open connection that stays logged in between getBitmap calls; null means the next call must
	 * connect and log in first.
	 */
	Socket _sData = null;
	
	
	public CameraDahuaIpTcp2(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		setCodec(0,0);
		
	}

	
	/**
	 * Reads one packet: a 32-byte header that must start with 0xbc and three zero bytes, then a
	 * payload whose little-endian length sits at header offset 4. The payload is written into
	 * bufSrc at iOffset. Returns the payload size, or -1 for a short or bad header, -9 if offset
	 * plus length would pass the end of bufSrc, and -10 for a short payload. For example, iOffset
	 * 8000 and a length of 4000 need bufSrc to hold at least 12000 bytes.
	 */
	int getDataPacket(InputStream isIn, byte[] bufSrc, int iOffset) throws IOException {
		
		int iLength = -100;
		
		// The loop body runs once; every path leaves by return or break.
		for (;;) {

			// header is 32 bytes
			byte[] buf = ResourceUtils.getReadBuf();
			int iRead_ = ResourceUtils.readIntoBuffer(isIn, buf, 0, 32);
			
			if (iRead_ < 32 || buf[0] != (byte)0xbc || buf[1] != 0 || buf[2] != 0 || buf[3] != 0) {
				iLength = -1;
				break;
			}
			
			iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);

			if (iOffset + iLength > bufSrc.length) {
				iLength = -9;
				break;
			}
			
			// read the payload
			int iRead = ResourceUtils.readIntoBuffer(isIn, bufSrc, iOffset, iLength);
			if (iRead < iLength) {
				iLength = -10;
				break;
				
			}
		
			return iRead;
		}
		
		return iLength;
		
	}
	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		Bitmap bmpRet = null;
		
		// The lock object is keyed on the URL root and this class, so concurrent callers for the
		// same host never use `_sData` at the same time.
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		synchronized(hi) {

			int iError = 0;
			
			try {

				// connect and log in
				if (_sData == null) {

					// Turned off only while this call runs; the finally block restores the global
					// default.
					WebCamUtils.setLingerResetConnection(false);
					
					int iPort = getProvider().getDefaultPort();
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, iPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isIn = _sData.getInputStream();
					OutputStream osOut = _sData.getOutputStream();
					
					byte[] buf = ResourceUtils.getReadBuf();
					
					// Only the 32-byte header is zeroed; the auth text is copied in after it at
					// offset 32 and its length is stored in byte 4.
					Arrays.fill(buf, 0, 0x20, (byte)0);
					String strAuth = EncodingUtils.base64Encode(getUsername().getBytes()) 
							+ "&&" + EncodingUtils.base64Encode(getPassword().getBytes());
					byte[] buf2 = strAuth.getBytes();
					System.arraycopy(buf2, 0, buf, 32, buf2.length);
					buf[4] = (byte)buf2.length;
					buf[0] = (byte)0xf6;
					buf[0x18] = 1;
					buf[0x19] = 1;
					buf[0x1a] = 0x23;
					buf[0x1b] = 1;
					osOut.write(buf, 0, 32 + buf2.length);

					int iRead = ResourceUtils.readIntoBuffer(isIn, buf, 0, 32);
					// The reply must be a full 32-byte header echoing 0xf6; a nonzero byte 8 is
					// recorded as a 401 response so the caller can report bad credentials.
					if (iRead < 32 || buf[0] != (byte)0xf6) {
						iError = 1;
					}
					else if (buf[8] != 0x00) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						iError = 1;
					}
					else {
						// request the video of the selected channel
						int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
						Arrays.fill(buf, 0, 0x30, (byte)0);
						buf[0] = 0x11;
						buf[4] = 0x10;
						buf[iCamInstance + 8] = 1;
						buf[iCamInstance +32] = 1;
						
						osOut.write(buf, 0, 0x30);
						
					}
				}

				// read in data
				if (_sData != null && iError == 0) {

					InputStream isIn = _sData.getInputStream();
					
					ByteBuffer bb = getVideoByteBuffer(100*1024);
					byte[] bufSrc = bb.array();
					
					// Gives up after 20 packets with no I-frame start, so a stream of only
					// P-frames cannot keep the call busy forever.
					int iMax = 20;
					int iLength = -1;
					for (int i=0; i<iMax && !WebCamUtils.isThreadCancelled(); i++) {
					
						int iRead = getDataPacket(isIn, bufSrc, 0);
						if (iRead < 0) {
							break;
						}
					
						int iPos = ResourceUtils.findBytes(bufSrc, 0, iRead, Mpeg4Utils.H264_START_IFRAME);
						
						if (iPos >= 0) {
							
							iLength = iRead - iPos;
							// Moves the frame start to offset 0 so the following packets are
							// appended right after it.
							System.arraycopy(bufSrc, iPos, bufSrc, 0, iLength);
							
							break;
						}
					}
				
					if (iLength > 0) {

							// read more packets until there are at least 8K of frame data
							while (iLength < 8*1024) {
								int iRead_ = getDataPacket(isIn, bufSrc, iLength);
								if (iRead_ < 0) {
									return null;
								}
								iLength += iRead_;
							}
							
							bmpRet = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
							if (bmpRet == null) {
								// try again to be sure
								super.discard();
								bmpRet = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
							}
							
					
					}
				}
			}
			catch(OutOfMemoryError e) {
				bmpRet = null;
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			}
			catch(Exception e) {
				Log.d(TAG, "failed to get frame", e);
			}
			finally {
				
				// clean up
				WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);

				// The connection is only kept for the next call after a successful, visible frame.
				if (bmpRet == null || !bIsVisible)
					disconnect();

			}
		}
		
			
        // Sleeps 500 ms after a frame is delivered while hidden, which slows background polling.
        if (bmpRet != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
        	ThreadUtils.sleep(500);
        }
        
		return bmpRet;		
	}

	/**
	 * Closing and nulling the socket makes the next getBitmap log in again from scratch.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}
	

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}



	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpParam) {
		return canConnectPort(tcpParam, DEFAULT_PORT, false, false, true);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "The default " + getPortLabel() + " is " + getDefaultPort() + ".";
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "TCP Port";
		}


		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		
		
	}

}
