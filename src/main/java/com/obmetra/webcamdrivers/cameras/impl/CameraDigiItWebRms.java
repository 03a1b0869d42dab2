/*
 * Reads MJPEG frames from a WebRMS-compatible recorder over two TCP connections to port 9871. The
 * first getBitmap call runs the whole handshake on the control socket: welcome, login, then start
 * video for the selected channel. In between, it opens the data socket, which identifies itself to
 * the server with bytes taken from the control welcome. Later calls only read the next frame from
 * the data stream. Any failure closes both sockets through lostFocus, so the next call repeats the
 * handshake from the start.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraDigiItWebRms extends CameraInterface.Stub { 
	public static final String CAMERA_DIGIIT_WEBRMS = "Digi-IT WebRMS Compatible"; 
	
	static final String TAG = CameraDigiItWebRms.class.getSimpleName();
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 9871;
	static final byte[] END_MARKER = "IJLM".getBytes();
	static final byte[] CONTROL_WELCOME = {0x18,1,0,0,0,0,0,0};
	static final byte[] CONTROL_LOGIN = {(byte)0x80,0,0,0x28,0x41,0,0,0, 0,0,0,0, 0,0,0,1, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, -1,-1,-1,-1, -1,-1,-1,-1};
	static final byte[] CONTROL_START_VIDEO = 
		{(byte)0x80,0,0,0x24,0x29,0,0,0, 0,0,0,1, 0,0,0,1, 0,0,0,0x20, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0 };
	static final byte[] DATA_WELCOME = {0x18,0,0,0};

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public PROTOCOL getProtocol() {return PROTOCOL.CUSTOM_PORT;}
		public String getPortLabel() {return "Server Port";}
		public int getDefaultPort() {return DEFAULT_PORT;}
		
		public String getComment() {
			return "Default " + getPortLabel() + " is " + DEFAULT_PORT;
		}
	}
	public CameraDigiItWebRms(
			CameraProviderInterface cameraProvider, 
			String strUrlRoot, 
			String strUsername, 
			String strPassword) {
		super(cameraProvider,  strUrlRoot, strUsername, strPassword);
	}
	
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Stores a zero-based channel index: instance "2" gives 1, and the fallback value 1 gives
		// 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	/**
	 * Selects which byte of the start-video frame is set; it stays 0 until setCamInstance is
	 * called.
	 */
	int m_iCamInstance;

    /**
     * _sControl being null is what triggers a new handshake; lostFocus nulls both sockets
     * together.
     */
    Socket _sControl;
    Socket _sData;
    /**
     * These streams are kept across calls, and isData may be a buffered wrapper around the socket
     * stream.
     */
    InputStream isData;
    OutputStream osData;
    
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	Bitmap output = null;
		try {
			byte[] buf = ResourceUtils.getReadBuf();

			if (_sControl == null) {
				_sControl = WebCamUtils.createSocketAndConnect(
						m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();
				
				osControl.write(CONTROL_WELCOME);
				
				int iRead;
				
				// server welcome
				iRead = ResourceUtils.readIntoBuffer(isControl, buf, 1024, 8);
				if (iRead < 8)
					return output;
				
				iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 32);
				if (iRead < 32)
					return output;
				// Reads and discards a block whose length is the unsigned value of byte 31 of the
				// previous 32-byte read, e.g. 0xC8 means 200 bytes.
				iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, buf[31] & 0xFF);
				if (iRead < 0)
					return output;
				
				// login
				System.arraycopy(CONTROL_LOGIN, 0, buf, 0, CONTROL_LOGIN.length);
				byte[] bytes = getUsername().getBytes();
				System.arraycopy(bytes, 0, buf, 16, bytes.length);
				bytes = getPassword().getBytes();
				System.arraycopy(bytes, 0, buf, 32, bytes.length);
				osControl.write(buf, 0, CONTROL_LOGIN.length);
				// The reply comes from a single read call and must hold at least 32 bytes before
				// byte 19 is checked.
				iRead = isControl.read(buf);
				if (iRead < 32)
					return output;
				if (buf[19] == 2) { // error
					return output;
				}
				
				// connect data
				_sData = WebCamUtils.createSocketAndConnect(
						m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				isData = _sData.getInputStream();
				// Ensures that the stream handed to the MJPEG reader supports mark/reset.
				if (!isData.markSupported()) {
					isData = new BufferedInputStream(
						isData, ResourceUtils.READBUF_SIZE);
				}
				osData = _sData.getOutputStream();
				osData.write(DATA_WELCOME);
				// Identifies the data connection by echoing bytes 4..7 of the server welcome after
				// the fixed data prefix.
				osData.write(buf, 1024 + 4, 4);
				
				iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 8);
				if (iRead < 8)
					return output;
				
				// start video
				System.arraycopy(CONTROL_START_VIDEO, 0, buf, 0, CONTROL_START_VIDEO.length);
				// Marks the chosen channel in the 48-byte start-video frame: index 0 sets byte 20,
				// and index 1 sets byte 21.
				buf[20 + m_iCamInstance] = 1;
				osControl.write(buf, 0, CONTROL_START_VIDEO.length);
				
				iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 16);
				if (iRead < 16)
					return output;
			}
			
			// Each call reads one frame, ending at the IJLM marker and scaled down according to
			// visibility.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.readBitmapFromInputStreamMjpeg(
					isData, false, iScaleDown, 
					END_MARKER, null, 0);
	    } catch (Exception e) {
	    	Log.d(TAG, "failed to get WebRMS mjpeg", e);
	    } finally {
	    	// Early returns during the handshake also reach here with null, so a partial handshake
	    	// is torn down.
	    	if (output == null)
	    		lostFocus();
		}
        return output;
    }

    /**
     * isData and osData are closed but not nulled; the next handshake reassigns them.
     */
    public void lostFocus() {
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}
	
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
