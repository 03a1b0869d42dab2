/*
 * Pulls frames from a DVR over a raw TCP connection on a configurable port instead of HTTP. On the
 * first call getBitmap connects and sends a login packet carrying the password. If the reply
 * accepts it, getBitmap sends a packet that selects one channel, and the socket then stays in
 * _sData across calls. Each call reads up to 20 framed packets through getPacket and hands each
 * payload to the inherited video decoder until one gives a bitmap. lostFocus closes the socket, so
 * the next call logs in again.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraMaxstandDvr16 extends CameraStubMpeg4 {
	public static final String CAMERA_MAXSTAND_DVR16 = "Maxstand DVR16";
	
	static final int CAPABILITIES = 17;
	
	/**
	 * Used to connect, to probe in canConnect and as the default port the provider shows.
	 */
	static final int DEFAULT_PORT = 2000;

	static final byte[] DATA_LOGIN;
	
	static final byte[] DATA_SET_CHANNEL;
	
	static{
		// login packet: "Tq" header, the password is copied in at offset 20
		byte[] data = new byte[28];
		data[0] = (byte)0x54;
		data[1] = (byte)0x71;
		data[2] = (byte)0x02;
		data[3] = (byte)0x01;
		data[7] = (byte)0x14;
		data[8] = (byte)0x01;
		DATA_LOGIN = data;
		
		// set channel packet: "Tq" header, the channel bit mask is written at offset 10
		byte[] data2 = new byte[20];
		data2[0] = (byte)0x54;
		data2[1] = (byte)0x71;
		data2[2] = (byte)0x03;
		data2[3] = (byte)0x01;
		data2[7] = (byte)0x0c;
		data2[12] = (byte)100;
		data2[13] = (byte)222;
		data2[14] = (byte)0x11;
		data2[16] = (byte)0x11;
		data2[17] = (byte)0x01;
		data2[19] = (byte)0x01;
		DATA_SET_CHANNEL = data2;
	}

	/**
	 * Data socket shared between calls; null means the next getBitmap must connect and log in
	 * again.
	 */
	Socket _sData;
	
	public CameraMaxstandDvr16(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	/**
	 * Reads an 8-byte header, requires 'T','q' as its first two bytes and takes the payload length
	 * from the big-endian int at offset 4. Lengths above 255 are reduced by 8, so 300 becomes 292
	 * while 200 stays 200. Returns readIntoBuffer's result for the payload, -9 if the payload
	 * would not fit in bufSrc, or -1 for a short header or a wrong magic.
	 */
	int getPacket(InputStream isData, byte[] bufSrc)throws IOException{
		int iRet = -1;
		
		byte[] destBuf = ResourceUtils.getReadBuf();
		int total_read = ResourceUtils.readIntoBuffer(isData, destBuf, 0, 8);
		if (total_read >= 8 && destBuf[0] == (byte)'T' && destBuf[1] == (byte)'q')
		{
			int iLen = ByteUtils.convert4BytesBigEndianToInt(destBuf, 4);
			if (iLen > 255)
				iLen -= 8;
			
			if (iLen > bufSrc.length)
				iRet = -9;
			else
				iRet = ResourceUtils.readIntoBuffer(isData, bufSrc, 0, iLen);
		}
		
		return iRet;
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bIsVisible) {
		Bitmap bmp = null;
		
		try{	
			if (_sData == null){

			}
			
			if (_sData == null){
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				
				byte[] data = ResourceUtils.getReadBuf();
				
				System.arraycopy(DATA_LOGIN, 0, data, 0, DATA_LOGIN.length);
				byte[] temp = getPassword().getBytes();
				// The password bytes use the platform default charset and start at offset 20;
				// because only 28 bytes are written, at most the first 8 of them are sent.
				System.arraycopy(temp, 0, data, 20, temp.length);
				osData.write(data, 0, 28);
				
				int iLen = getPacket(isData, data);
				// A reply shorter than 16 bytes or with a zero at byte 8 ends the call with null.
				// Only the zero case is reported as a 401, and the finally block closes the
				// socket.
				if (iLen < 16 || data[8] == 0){	
					if (data[8] == 0)
					{
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					return null;
				}else{
					System.arraycopy(DATA_SET_CHANNEL, 0, data, 0, DATA_SET_CHANNEL.length);
					// m_strCamInstance is 1-based and parsed with fallback 1. For channel 3, iCh
					// is 2 and the mask 1 << 2 = 4 is written as two big-endian bytes at offset
					// 10.
					int iCh = StringUtils.toint(m_strCamInstance, 1) - 1;
					ByteUtils.writeIntTo2BytesBigEndian(1 << iCh, data, 10);
					osData.write(data, 0, DATA_SET_CHANNEL.length);
				}
			}
			
			if (_sData != null){
				InputStream isData = _sData.getInputStream();
				// Payload buffer requested with a 100 KB size; a packet larger than it makes
				// getPacket return -9, which ends the loop.
				ByteBuffer bbSrc = getVideoByteBuffer(1024 * 100);
				byte[] bufSrc = bbSrc.array();

				// Several packets may be needed before one decodes to a picture; a negative length
				// or thread cancellation ends the loop early.
				int tries = 20;
				for (int i = 0; i < tries; i++){
					if (WebCamUtils.isThreadCancelled())
						break;
					
					int iLen = getPacket(isData, bufSrc);
					if (iLen < 0)
					{
						break;
					}else{
						bmp = decodeVideoFrame(bbSrc, 0, iLen, width, height);
						if (bmp != null)
							break;
					}
				}
			}
		}catch(OutOfMemoryError e){
			// Clears the shared bitmap cache and requests a collection so later frames have room;
			// the error is logged, not rethrown.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}catch(Exception e){
			Log.d(TAG, "failed to get frame", e);
		}finally{
			// Closing on failure forces a fresh login next time; closing when not visible avoids
			// holding the socket between background updates.
			if (bmp == null || !bIsVisible)
				lostFocus();
		}
		
		return bmp;
	}
	
	@Override
	public void lostFocus() {			
		CloseUtils.close(_sData);
		_sData = null;
		
		// The superclass lostFocus still runs, so inherited cleanup happens too.
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the fixed DEFAULT_PORT rather than an HTTP port.
		boolean bRet = canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);	
		return bRet;
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub{
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// Produces "The default TCP Port is 2000. Username is ignored." from the overrides
			// below; getBitmap does send only the password.
			String strCmt = String.format("The default %1$s is %2$d. Username is ignored.", 
					getPortLabel(), getDefaultPort());
			return strCmt;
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
