/*
 * Fetches video frames from a DVR over a custom TCP protocol, using two connections to port 9998
 * on the same host. A short-lived control connection carries the username/password login. A data
 * connection, kept in _sData across calls, selects a channel and then streams framed packets that
 * go to the inherited decodeVideoFrame. Calls to getBitmap are serialized through the HostInfo
 * lock for this URL root. The data connection is dropped when no frame is produced, when the view
 * is not visible, or when focus is lost.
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
import java.util.Arrays;

public class CameraDaliDvr404D extends CameraStubMpeg4 {
	public static final String CAMERA_DALI_DVR404D = "Dali DVR40xD"; 

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 9998;
	static final byte[] CONTROL_LOGIN_PREFIX = {0,0,0x10,1};
	static final byte[] DATA_SET_CHANNEL = {0,0,0x10,3,0,0,0,0,1,0,0};
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public PROTOCOL getProtocol() {return PROTOCOL.CUSTOM_PORT;}
		public String getPortLabel() {return "Server Port";}
		public int getDefaultPort() {return DEFAULT_PORT;}
		
		public String getComment() {
			return String.format(
					"The default %1$s is %2$d.", 
					getPortLabel(), 
					getDefaultPort());
		}
	}
	public CameraDaliDvr404D(
			CameraProviderInterface cameraProvider, 
			String strUrlRoot, 
			String strUsername, 
			String strPassword) {
        super(cameraProvider,  strUrlRoot, strUsername, strPassword);
	
        setCodec(0, 0);
    }
	
	Socket _sData;
	
	/**
	 * Reads one framed packet: a 24-byte header whose first four bytes must match a fixed
	 * signature and whose bytes 20..23 hold the payload length as a big-endian int, then that many
	 * payload bytes into bufSrc from offset 0. Returns the payload length, -1 for a short or
	 * mismatched header, -9 if the length exceeds bufSrc, and -10 if the stream ends early; e.g. a
	 * header ending 00 00 01 F4 reads 500 payload bytes.
	 */
	int getPacket(InputStream is, byte[] bufSrc) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead;
		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 24);
		if (iRead < 24 
				|| 
				buf[0] != 0x55
				||
				buf[1] != -0x56
				||
				buf[2] != -0x56
				||
				buf[3] != 0x55) {
			return -1;
		}
		int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 20);
		if (iLength > bufSrc.length) {
			return -9;
		}
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
		if (iRead < iLength)
			return -10;
		return iLength;
	}
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Callers that get the same HostInfo object for this URL root and class cannot interleave
		// handshakes or packet reads on one host.
		synchronized(hostInfo) {
			Socket sControl = null;
			
			try {
				// Captured before the handshake so the packet loop knows this call opened a fresh
				// data stream.
				boolean bNewConn = _sData == null;
				if (_sData == null) {
					byte[] buf = ResourceUtils.getReadBuf();
					sControl = WebCamUtils.createSocketAndConnect(
							m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = sControl.getInputStream();
					OutputStream osControl = sControl.getOutputStream();
					
					// login
					Arrays.fill(buf, 0, 52, (byte) 0);
					System.arraycopy(CONTROL_LOGIN_PREFIX, 0, buf, 0, CONTROL_LOGIN_PREFIX.length);
					byte[] bytes = getUsername().getBytes();
					System.arraycopy(bytes, 0, buf, 4, bytes.length);
					bytes = getPassword().getBytes();
					System.arraycopy(bytes, 0, buf, 36, bytes.length);
					osControl.write(buf, 0, 52);
					int iRead;
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 84);
					// An early return here still runs the finally block, which closes the control
					// socket and, since output is null, the data socket.
					if (iRead < 0 || buf[0] != 0 || buf[1] != 0 || buf[2] != 0x10) 
						return null;
					if (buf[3] != -0x38)
						return null;
					
					// The data connection is opened only after the login reply passes its checks.
					_sData = WebCamUtils.createSocketAndConnect(
							m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();
					
					// set channel
					System.arraycopy(DATA_SET_CHANNEL, 0, buf, 0, DATA_SET_CHANNEL.length);
					// The channel byte is the one-based camera instance minus one, with 1 as the
					// fallback, so instance "3" sends 2.
					buf[7] = (byte) (StringUtils.toint(m_strCamInstance, 1) - 1);
					osData.write(buf, 0, DATA_SET_CHANNEL.length);
					iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 23);
					if (iRead < 23 || buf[0] != 0 || buf[1] != 0 || buf[2] != 0x10) 
						return null;
					if (buf[3] != -0x38)
						return null;
				}
				if (_sData != null) {
					InputStream isData = _sData.getInputStream();
					ByteBuffer bbSrc = getVideoByteBuffer(100*1024);
					byte[] bufSrc = bbSrc.array();
					// Reads at most 20 packets per call; a negative getPacket result ends the loop
					// at once.
					for (int iTry = 0;  iTry < 20;  iTry++) {
						if (WebCamUtils.isThreadCancelled())
							break;
						int iLength = getPacket(isData, bufSrc);
						if (iLength < 0)
							break;
						// Only packets whose fourth payload byte is 1 are decoded, and on a fresh
						// connection those whose fifth byte is 'a' are skipped.
						if (bufSrc[3] == 1) {
							if (bNewConn && bufSrc[4] == 'a')
								continue;
							output = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
							if (output != null)
								break;
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// Empties the bitmap cache and requests a collection so the next attempt has room;
				// this call still returns null.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
		    } catch (Exception e) {
		    	Log.d(TAG, "failed to get frame", e);
		    } finally {
		    	// The control socket exists only for the duration of a handshake and is closed
		    	// here; it is null when the data connection was reused.
		    	CloseUtils.close(sControl);
		    	
				// _sData stays open only after a visible success, so the next call can reuse the
				// stream without logging in again.
				if (output == null || !bIsVisible)
					disconnect();
			}
		}
		// After a success while not visible, the call pauses 500 ms outside the lock, which slows
		// polling without blocking other callers on this host.
		if (output != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(500);
		return output;
	}
	
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}
	/**
	 * Drops the data connection before delegating, so the next frame request starts with a fresh
	 * login.
	 */
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
