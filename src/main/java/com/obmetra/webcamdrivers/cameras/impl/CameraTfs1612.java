/*
 * Fetches one MPEG-4 frame per getBitmap call through a handshake over three sockets. A control
 * socket carries the login, an RTSP-style socket carries the SETUP, SET_PARAMETER, PLAY and
 * OPTIONS requests, and a data socket carries packets with 44-byte headers, which the superclass
 * decodes. The finally block calls disconnect on every path, so every call repeats the whole
 * handshake. _iVersion adds one extra exchange to the login, and _iCamInstance picks the channel.
 * The "RTP" and "Video" port overrides replace the ports derived during the handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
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
import java.util.Arrays;

public class CameraTfs1612 extends CameraStubMpeg4 {
	public final static String CAMERA_EYEMAX_9120 = "EYEMAX 9120";
	public final static String CAMERA_TFS_1612 = "TFS-1612";
	final static int CAPABILITIES = 17;
	final static int DEFAULT_PORT = 9091;

	int _iCamInstance;
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getPortLabel() {return "Server Port";}
		@Override
		public int getDefaultPort() {return DEFAULT_PORT;}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;}
		@Override
		public String getComment() {return "Experimental driver because it has problems. The default "+getPortLabel()+" is "+getDefaultPort();}
		@Override public int getPortOverrideCount() {return 2;}
		/**
		 * The names at indexes 0 and 1 are the keys getBitmap looks up in getPortOverrides(). Any
		 * other index yields null.
		 */
		@Override public String getPortOverrideName(int iIdx) {
			String strName = null;
			switch (iIdx) {
			case 0:
				strName = "RTP";
				break;
			case 1:
				strName = "Video";
				break;
			default:
				break;
			}
			return strName;
		}
    }

	
	public CameraTfs1612(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		// The version is 1 only for the make/model equal to CAMERA_EYEMAX_9120, and 0 for all
		// others.
		_iVersion = CAMERA_EYEMAX_9120.equals(cameraProvider.getCameraMakeModel()) ? 1 : 0;
	}
	
	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);
		// Stored zero-based: "1" gives 0, and the fallback of 1 also gives 0.
		_iCamInstance = StringUtils.toint(camInstance, 1) - 1;
	}
	

	Socket _sControl;
	Socket _sControl2;
	int _iVersion;
	final static byte[] DATA_WELCOME_1 = new byte[] {0, 1, 0, 0};
	final static byte[] DATA_WELCOME_2 = new byte[] {0, 1, 0, 0,  '*','*','*','D','H','1','8','7','5','3','7','5','6','4','5','$',  0, 0, 0, 0};
	Socket _sData;
	
	/**
	 * Reads one 44-byte packet header, then the payload into bufData at offset iDataLen. Returns
	 * -2 for a short header, -9 if the payload would overflow bufData, and otherwise the result of
	 * readIntoBuffer.
	 */
	int getDataPacket(InputStream isControl, byte[] bufData, int iDataLen) throws IOException {
		int iResult = -2;
		byte[] buf = ResourceUtils.getReadBuf();
		int iReadAck = ResourceUtils.readIntoBuffer(isControl, buf, 0, 44);
		if (iReadAck >= 44) {
			// The length is 16-bit little-endian and includes 40 bytes beyond the payload. For
			// example, buf[4]=0x68 and buf[5]=0x01 give 360, so 320 bytes are read.
			int payloadLen = (buf[4] & 0xFF) | (buf[5] & 0xFF) << 8;
			if ((iDataLen+payloadLen-40) > bufData.length) {
				return -9;
			}
			
			payloadLen -= 40;
			iResult = ResourceUtils.readIntoBuffer(isControl,  bufData, iDataLen, payloadLen);
		}
		return iResult;
	}
	
	@Override public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bRequestWidthAndHeight) {
		Bitmap bitmap = null;
		try {
			try {
			if (_sData == null) {
				byte[] buf = ResourceUtils.getReadBuf();
				
				InputStream isControl;
				OutputStream osControl;
				
				Ptr<String> oStrHost = new Ptr<String>();
				Ptr<Integer> oPort = new Ptr<Integer>();
				Ptr<Boolean> oSsl = new Ptr<Boolean>();
				int iDefaultPort = getProvider().getDefaultPort();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, oStrHost, oPort, oSsl);
				
				_sControl = WebCamUtils.createSocketAndConnect(oStrHost.get(), oPort.get(), oSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				isControl = _sControl.getInputStream();
				osControl = _sControl.getOutputStream();
				
				// The greeting must be at least 8 bytes long. It is answered with an 8-byte reply
				// that is all zero except for bytes 3 and 6.
				int iReadSize = isControl.read(buf);
				if (iReadSize < 8) {
					return null;
				}
				
				Arrays.fill(buf, 0, 8, (byte)0);
				buf[3] = 2;
				buf[6] = 1;
				osControl.write(buf, 0, 8);
	
	
				Arrays.fill(buf, 0, 64, (byte)0);
				int bufOffset = 0;
				// Each credential is written as a 4-byte field holding its length in the first
				// byte, followed by its bytes. The user "admin" sets buf[0]=5, fills bytes 4–8,
				// and the password field starts at offset 9.
				byte[] bytesUsername = getUsername().getBytes();
				buf[bufOffset+0] = (byte)bytesUsername.length;
				System.arraycopy(bytesUsername, 0, buf, bufOffset+4, bytesUsername.length);
				bufOffset += 4+bytesUsername.length;
				
				byte[] bytesPassword = getPassword().getBytes();
				buf[bufOffset] = (byte)bytesPassword.length;
				System.arraycopy(bytesPassword, 0, buf, bufOffset+4, bytesPassword.length);
				bufOffset += 4+bytesPassword.length;
				
				osControl.write(buf, 0, bufOffset);
				int iReadAck = ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
				if (iReadAck >= 8 && (buf[4] & ~0x7f) <= 0) {
				}
				else {
					// A failed acknowledgement is recorded as status 401, so the failure is
					// reported as bad credentials rather than a network error.
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				
				// The version byte is sent, and the reply is read and discarded.
				buf[0] = (byte)_iVersion;
				osControl.write(buf, 0, 1);
				isControl.read(buf);
				
				if (_iVersion == 1) {
					byte[] buf4 = new byte[4];
					buf4[0] = 0x66;
					buf4[1] = 0x0E;
					System.arraycopy(buf4, 0, buf, 0, 4);
					// The extra message is the two fixed bytes plus two zero bytes from buf4.
					osControl.write(buf, 0, 4);
					isControl.read(buf);
				}
				
				// The RTP socket uses the control port plus one (9091 gives 9092) unless an "RTP"
				// override is set.
				int iRtpPort = oPort.get() + 1;
				iRtpPort = StringUtils.toint(getPortOverrides().get("RTP"), iRtpPort);
				iRtpPort = WebCamUtils.getRealPort(iRtpPort, oSsl);
				_sControl2 = WebCamUtils.createSocketAndConnect(oStrHost.get(), iRtpPort, oSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isControl2 = _sControl2.getInputStream();
				OutputStream osControl2 = _sControl2.getOutputStream();
				
				String strMsg = "SETUP rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\nCSeq: 1\r\nTransport: RTP/AVP/TCP;unicast;bandwidth=52218;client_port=10000-10001\r\n\r\n";
				osControl2.write(strMsg.getBytes());
				
				iReadAck = isControl2.read(buf);
				// Any reply that is shorter than 8 bytes or does not begin with 'R' ends the
				// attempt.
				if (iReadAck < 8 || buf[0] != 'R') {
					return null;
				}
				
				String strResult = new String(buf, 0, iReadAck);
				int iStart = StringUtils.indexOf(strResult, "Session: ", 0, true);
				if (iStart < 0) {
					return null;
				}
				// The session value runs up to the next carriage return. With no "\r", substring
				// throws, the outer catch handles it, and null is returned.
				int iEnd = strResult.indexOf("\r", iStart);
				String strSessionId = strResult.substring(iStart, iEnd);
				
				iStart = StringUtils.indexOf(strResult, "server_port=", iStart, true);
				if (iStart < 0) {
					return null;
				}
				// Only the first port of the server_port range is kept. 9100 is used when it
				// doesn't parse, and a "Video" override wins over both.
				iEnd = strResult.indexOf("-", iStart);
				strResult = strResult.substring(iStart, iEnd);
				int iDataPort = StringUtils.toint(strResult, 9100);
				iDataPort = StringUtils.toint(getPortOverrides().get("Video"), iDataPort);
				iDataPort = WebCamUtils.getRealPort(iDataPort, oSsl);
				_sData = WebCamUtils.createSocketAndConnect(oStrHost.get(), iDataPort, oSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				
				osData.write(DATA_WELCOME_1);
	
	
				// The second greeting is always a 256-byte block: DATA_WELCOME_2 followed by zero
				// padding.
				Arrays.fill(buf, 0, 256, (byte)0);
				System.arraycopy(DATA_WELCOME_2, 0, buf, 0, DATA_WELCOME_2.length);
				osData.write(buf, 0, 256);
				
				// The body is ASCII, so its String length equals the byte count sent as
				// Content-length.
				strResult = "vchannel: "+_iCamInstance+"\r\n\r\n";
				strMsg = "SET_PARAMETER rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\nCSeq: 2\r\nSession: "+strSessionId+"\r\nContent-length: "+strResult.length()+"\r\nContent-type: text/parameters\r\n\r\n"+strResult;
				osControl2.write(strMsg.getBytes());
	
				iReadAck = isControl2.read(buf);
	
				strMsg = "PLAY rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\nCSeq: 3\r\nSession: "+strSessionId+"\r\nRange: clock=20120301T081019Z-\r\n\r\n";
				osControl2.write(strMsg.getBytes());
				// The PLAY reply is read and ignored. The data socket must then deliver 4 bytes
				// before the channel is selected.
				isControl2.read(buf);
				
				iReadAck = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);
				if (iReadAck < 4) {
					return null;
				}
	
				// The channel is selected by bitmask. _iCamInstance 2 gives "@4,0,ffffffff".
				strResult = "@"+(1 << _iCamInstance)+",0,ffffffff\r\n\r\n";
				strMsg = "OPTIONS rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\nCSeq: 4\r\nContent-length: "+strResult.length()+"\r\nContent-type: text/parameters\r\n\r\n"+strResult;
				osControl2.write(strMsg.getBytes());
				
				iReadAck = ResourceUtils.readIntoBuffer(isData, buf, 0, 256);
				if (iReadAck < 256) {
					return null;
				}
				
				// The first data packet after the 256-byte block is read and dropped, and the
				// frame loop below starts on the next one.
				iReadAck = getDataPacket(isData, buf, 0);
				if (iReadAck < 0) {
					return null;
				}
			}

			if (_sData != null) {
				InputStream isData = _sData.getInputStream();
				// Every packet is read at offset 0 of this 100 KB buffer, so each one replaces the
				// previous packet and is decoded on its own.
				ByteBuffer bbVideo = getVideoByteBuffer(100*1024);
				byte[] buf = bbVideo.array();
				// At most 120 packets are tried. The loop stops at the first decoded bitmap, at
				// thread cancellation, or at a packet error, which returns null.
				for (int i=0; i<120; i++) {
					if (WebCamUtils.isThreadCancelled()) {
						break;
					}
					
					int lenResponse = getDataPacket(isData, buf, 0);
					if (lenResponse < 0) {
						return null;
					}
					else if (buf[0] == 0 && buf[1] == 0 && buf[2] == 1 && (buf[3] == 0 || buf[3] == 0x20)) { // MPEG4 Frame
						bitmap = decodeVideoFrame(bbVideo, 0, lenResponse, iMaxWidth, iMaxHeight);
						if (bitmap != null) {
							break;
						}
					}
					else if (buf[0] == 0 && buf[1] == 0 && buf[2] == 1 && buf[3] == -0x4A) { //MPEG4Packet
						bitmap = decodeVideoFrame(bbVideo, 0, lenResponse, iMaxWidth, iMaxHeight);
						if (bitmap != null) {
							break;
						}
					}
				}
			}
			} 
			catch (OutOfMemoryError e) {
				// On OutOfMemoryError the cached bitmaps are cleared and a collection is
				// requested. A bitmap that is still null is returned.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} 
			catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			}
		} finally {
			disconnect();
		}
		return bitmap;
	}
	
	/**
	 * Closes all three sockets and nulls them, so the next getBitmap starts again from the login.
	 */
	void disconnect() {
		CloseUtils.close(_sControl);
		_sControl = null;
		CloseUtils.close(_sControl2);
		_sControl2 = null;
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo oTcpPortProbeInfo) {
			// The probe targets only the fixed default port, not a port the user configured.
			return canConnectPort(oTcpPortProbeInfo, DEFAULT_PORT, true, false, true);	
	}
	
	@Override public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;}
}
