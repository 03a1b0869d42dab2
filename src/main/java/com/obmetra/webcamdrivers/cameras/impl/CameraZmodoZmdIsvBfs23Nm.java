/*
 * Pulls single frames from a camera over a raw TCP stream. On first use it opens a socket to
 * DEFAULT_PORT, sends a 12-byte welcome packet carrying the camera instance, and checks the marker
 * in the 16-byte reply. It then reads packets with 32-byte headers through getDataPacket until one
 * that starts with an H.264 start code decodes into a Bitmap. The socket stays in _sData between
 * calls only while the view is visible and a frame was decoded; otherwise it is closed and the
 * next call reconnects. Hidden-view fetches for one host are serialized through a shared HostInfo
 * lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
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

public class CameraZmodoZmdIsvBfs23Nm extends CameraStubMpeg4 {
	public static final String CAMERA_ZMODO_ZMD_DX_SAN8
		= "Zmodo ZMD-DX-SAN8";

	public static final String CAMERA_ZMODO_ZMD_ISV_BFS23NM
			= "Zmodo ZMD-ISV-BFS23NM";
    public static final String CAMERA_ZMODO_ZP_NE14_S = "Zmodo ZP-NE14-S";

	static final int DEFAULT_PORT = 8000;
	
	/**
	 * Fixed part of the handshake: bytes 0 to 3 are the marker the reply must repeat, bytes 10 and
	 * 11 are set here, byte 9 is filled per connection with the camera instance, and all other
	 * bytes stay 0.
	 */
	static final byte [] DATA_WELCOME_PACKET;

	static {
		byte [] abWelcome = new byte [12];
		abWelcome[0] = 0x55;
		abWelcome[1] = 0x55;
		abWelcome[2] = (byte)0xaa;
		abWelcome[3] = (byte)0xaa;
		abWelcome[10] = 2;
		abWelcome[11] = (byte)0x90;

		DATA_WELCOME_PACKET = abWelcome;
	}

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo Mini Wifi", CAMERA_ZMODO_ZP_NE14_S),
        };
    }

	Socket _sData;

	static final int CAPABILITIES = (1<<0);
	
	public CameraZmodoZmdIsvBfs23Nm(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	/**
	 * Reads one packet: a 32-byte header whose bytes 4 to 7 hold the payload length as a
	 * little-endian int, then that many payload bytes into bufSrc from offset 0. Returns -1 on a
	 * short header, -9 when the length exceeds bufSrc, else readIntoBuffer's result for the
	 * payload; callers treat any negative value as failure.
	 */
	int getDataPacket(InputStream isData, byte [] bufSrc) throws IOException 
	{
		int iStatus = 0;
		byte [] bufHeader = ResourceUtils.getReadBuf();
		int iSrcLength = 0;
		
		if ((iSrcLength = ResourceUtils.readIntoBuffer(isData, bufHeader, 0, 32)) < 32) {
			iStatus = -1;
		}
		else {
			// read length from 4th byte, little endian

			iSrcLength = ByteUtils.convert4BytesLittleEndianToInt(bufHeader, 4);

			if (iSrcLength > bufSrc.length) {
				iStatus = -9;
			}
			else {
				iStatus = ResourceUtils.readIntoBuffer(isData, 
										bufSrc, 0, iSrcLength);
			}
		}
		
		return iStatus;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub 
	{
		public CameraProvider(String strBrand, String strModel, int iCapabilities) {
			super(strBrand, strModel, iCapabilities);
		}
		public CameraProvider(String strBrand, String strModel) {
			this(strBrand, strModel, CAPABILITIES);
		}
		
		public String getComment() {
			return String.format(
						"The default %1$s is %2$d.", 
			    		getPortLabel(),
			    	    getDefaultPort()
			        );				
		}
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		public String getPortLabel() {
			return "Video Port";
		}
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
	
	/**
	 * Same as CameraProvider but with capability mask 17, which sets bit 4 as well as the bit 0 in
	 * CAPABILITIES.
	 */
	public static class CameraProviderDvr extends CameraProvider {
		public CameraProviderDvr(String strBrand, String strModel) {
			super(strBrand, strModel, 17);
		}
	}
	
	/**
	 * Returns the first frame decoded within MAX_TRIES packets, or null. Exceptions are logged and
	 * swallowed, and the finally block closes the socket whenever no frame was produced or the
	 * view is hidden, including the early return after a failed handshake.
	 */
	public Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		int iStatus = 0;
		Bitmap bmp = null;
		final int MAX_TRIES = 20;

		try {
			boolean bNewConn = false;
			
			if (_sData == null) {
				bNewConn = true;
			}
			
			if (_sData == null) {
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream is = _sData.getInputStream();
				OutputStream os = _sData.getOutputStream();
				
				byte [] bufTemp = ResourceUtils.getReadBuf();
				// The packet is built in a scratch read buffer so byte 9 can be set without
				// changing DATA_WELCOME_PACKET; instance "3" gives byte 9 = 2, and the fallback 1
				// passed to toint gives 0.
				System.arraycopy(DATA_WELCOME_PACKET, 0, bufTemp, 0, DATA_WELCOME_PACKET.length);
	            // set the 10th byte to the zero-based camera instance
	            bufTemp[9] = (byte)(StringUtils.toint(m_strCamInstance, 1) - 1);
				os.write(bufTemp, 0, DATA_WELCOME_PACKET.length);
	            // A single read returning fewer than 16 bytes, or a reply without the 55 55 aa aa
	            // marker, aborts the frame; bmp stays null, so finally disconnects.
	            if (is.read(bufTemp, 0, 16) < 16
	            		|| bufTemp[0] != 0x55
	            		|| bufTemp[1] != 0x55
	            		|| bufTemp[2] != (byte)0xaa
	            		|| bufTemp[3] != (byte)0xaa) {
	            	// handshake failed
	            	return null;
	            }
			}
						
			if (_sData != null) {
				InputStream is = _sData.getInputStream();
				
				// Payload buffer of 153600 bytes; a packet announcing more makes getDataPacket
				// return -9 and ends the loop.
				ByteBuffer bufSrc = getVideoByteBuffer(153600);
				byte[] bufTemp = bufSrc.array();
				int iSrcLength = 0;
			
				for (int i = 0 ; i < MAX_TRIES && !WebCamUtils.isThreadCancelled(); i++) {
	
					if ((iSrcLength = getDataPacket(is, bufTemp)) < 0) {
						iStatus = -1;
						break;
					}
					// only process packets starting with an h264 start code
					else if (bufTemp[0] != 0
							 || bufTemp[1] != 0
							 || bufTemp[2] != 0
							 || bufTemp[3] != 1) {
						; // don't process it
					}					
					else if (bNewConn && bufTemp[4] == 0x61) {
						; // don't process it when cam session is first established
						continue;
					}		
					// Try render image buffer
					else if ((bmp = decodeVideoFrame(bufSrc, 0, iSrcLength, iScreenWidth,
										iScreenHeight)) == null) {
						; // cannot decode?
					}
					
					if (bmp != null) {
						break;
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
			// Only a visible view that got a frame keeps the socket open for the next call.
			if (bmp == null || !bIsVisible) {
				disconnect();
			}
		}	
		
		return bmp;
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		
		if (bIsVisible) {
			bmp = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else {
			// Hidden views lock one HostInfo per host and driver class, so only one background
			// fetch per host runs at a time; visible requests skip this lock.
			HostInfo hostInfo = HostInfo.getHostInfo(
					m_strUrlRoot, 
					this.getClass()
				);

			// only allow one
			synchronized (hostInfo) {
				bmp = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		
		return bmp;
	}

	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	public void lostFocus() {
		disconnect();
		
		super.lostFocus();
	}

	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
