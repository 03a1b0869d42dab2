/*
 * Drives a network camera over raw TCP sockets. A control connection logs in with the username and
 * password. Separate video and audio connections on the same data port each send a fixed greeting.
 * A short-lived second control connection, on the next port or an override, repeats the login.
 * getBitmap opens all of this on its first call, then moves buffered audio into the push-block
 * player and reads framed video packets until one decodes. It closes every socket when no frame
 * results or the view is hidden. Pan, zoom, preset, patrol and relay actions patch fixed templates
 * and write them to the persistent control socket, so they work only while a connection from
 * getBitmap is open.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class Camera1KingH361H264 extends CameraStubMpeg4 {
	public static final String CAMERA_LTS_IP85PW = "LTS IP85PW";
	
	/**
	 * Passed to the provider superclass constructor in CameraProvider.
	 */
	static final int CAPABILITIES = 781;
	
	final static int DEFAULT_PORT = 3000;
	
	/**
	 * Login template of 88 bytes. createControlIfNeeded copies it into a scratch buffer, writes
	 * the username from offset 48 and the password from offset 68, then sends exactly the template
	 * length.
	 */
	final static byte[] CONTROL1_LOGIN_PACKET = new byte[] {
		0x78, (byte)0xb6, 0x3a, 0x12, 0x76, 0x69, 0x64, 0x65, 0x6f, 0x20, 0x73, 0x65, 0x72, 0x76, 0x65, 0x72,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x33, 0x00, 0x00, 0x54, 0x41, (byte)0xdd, 0x73, 0x01, 0x00, 0x32, 0x35,
		(byte)0xa6, 0x57, (byte)0xb8, 0x0b, 0x00, 0x00, 0x00, 0x00, 0x28, 0x00, 0x00, 0x00, 0x21, (byte)0xd3, 0x6c, (byte)0x87,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x72, 0x76, 0x65, 0x72,
		(byte)0xa4, (byte)0xff, (byte)0x82, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		(byte)0xce, (byte)0xc3, (byte)0xc2, 0x77, (byte)0xe7, (byte)0xc3, (byte)0xc2, 0x77,
	};
	
	/**
	 * Sent verbatim on the video socket. It differs from AUDIO_WELCOME_PACKET only in bytes 30–31
	 * and 52.
	 */
	final static byte[] VIDEO_WELCOME_PACKET = new byte[] {
		0x78, (byte)0xb6, 0x3a, 0x12, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xad, 0x45, (byte)0xab, 0x71, 0x33, (byte)0xbb, 0x5b, 0x02,
		0x28, 0x07, 0x00, 0x00, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x01, 0x10, 0x00, 0x00, 0x02, 0x00, (byte)0x82, 0x02,
		0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x21, (byte)0xd3, 0x6c, (byte)0x87,
		0x4c, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 
	};
	
	final static byte[] AUDIO_WELCOME_PACKET = new byte[] {
		0x78, (byte)0xb6, 0x3a, 0x12, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xad, 0x45, (byte)0xab, 0x71, 0x33, (byte)0xbb, 0x5b, 0x02,
		0x28, 0x07, 0x00, 0x00, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x01, 0x10, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00,
		0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x21, (byte)0xd3, 0x6c, (byte)0x87,
		0x4c, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 
	};
		
	/**
	 * Second login template of 104 bytes. getBitmap writes the password at offsets 20 and 48 and
	 * the username at offset 28 before sending it.
	 */
	final static byte[] CONTROL2_LOGIN_PACKET = new byte[]{
		0x78, (byte)0xb6, 0x3a, 0x12, 0x76, 0x69, 0x64, 0x65, 0x6f, 0x20, 0x73, 0x65, 0x72, 0x76, 0x65, 0x72,
		0x00, (byte)0xff, (byte)0x82, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x78, (byte)0xb6, 0x3a, 0x12, 0x76, 0x69, 0x64, 0x65,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x33, 0x00, 0x00,
		0x54, 0x41, (byte)0xdd, 0x73, 0x78, 0x00, 0x01, 0x00, (byte)0xa6, 0x57, (byte)0xb8, 0x0b, 0x00, 0x00, 0x00, 0x00,
		0x10, 0x00, 0x00, 0x00, 0x21, (byte)0xd3, 0x6c, (byte)0x87, 0x03, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,
		0x4c, 0x00, 0x00, 0x00, (byte)0xb8, 0x0b, (byte)0xb8, 0x0b, 
	};
	
	/**
	 * 48-byte command template. sendPtzCommand overwrites byte 30 with the command code and byte
	 * 32 with its parameter.
	 */
	final static byte[] CONTROL_PTZ = new byte[] {
		0x78, (byte)0xb6, 0x3a, 0x12,
		(byte)0xe8, 0x05, 0x00, 0x00,
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
		0x00, 0x00, 0x00, 0x00,
		
		(byte)0xe8, 0x73, (byte)0x93, 0x0b,
		0x50, (byte)0x99, (byte)0x9a, 0x05,
		0x48, 0x11, (byte)0xf1, 0x76,
		0x06, 0x00, 0x01, 0x00,	
		
		0x05, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x21, (byte)0xd3, 0x6c, (byte)0x87,
	};
	
	/**
	 * 48-byte template for setRelay, which overwrites byte 30 with 1 for on or 0 for off.
	 */
	final static byte[] CONTROL_RELAY = new byte[] {
		0x78, (byte)0xb6, 0x3a, 0x12,
		(byte)0xe8, 0x71, (byte)0x93, 0x0b,
		(byte)0xb8, 0x14, 0x3a, 0x08,
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
		
		0x00, 0x00, 0x00, 0x00,
		(byte)0xe8, 0x71, (byte)0x93, 0x0b,
		0x00, 0x00, 0x00, 0x00,
		0x08, 0x00, 0x01, 0x00,	
		
		(byte)0xfc, (byte)0x9a, (byte)0x9a, 0x05,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x21, (byte)0xd3, 0x6c, (byte)0x87,
	};
	
	/**
	 * Persistent control socket used by every command method. It is assigned before the login
	 * reply is checked, and getBitmap's finally block clears it through disconnect when no frame
	 * is produced.
	 */
	Socket _sControl;
	Socket _sVideo;
	Socket _sAudio;

	public Camera1KingH361H264(CameraProviderInterface factory,
			String strUrlRoot, String strUsername, String strPassword) {
		super(factory, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}
	
	/**
	 * Reads one 28-byte header that must start with 00 00 01 B3. The payload length is
	 * little-endian at offset 20. When header byte 26 is 0x20, 60 more bytes are skipped before
	 * the payload is read into bufSrc from index 0. Returns the payload length, or -1 for a bad
	 * header, -2 for a failed skip, -9 for a length outside bufSrc, or -10 for a short read.
	 * Example: bytes 20..23 = 00 10 00 00 give 4096.
	 */
	int getVideoPacket(InputStream in, byte[] bufSrc) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(in, buf, 0, 28);
		if (iRead < 28							
				|| buf[0] != 0
				|| buf[1] != 0
				|| buf[2] != 1
				|| buf[3] != (byte)0xb3
				) {
			return -1;
		}

		int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 20);
	
		if (buf[26] == 0x20) {
			if (ResourceUtils.skipBytes(in, 60) < 0) {
				return -2;
			}
		}
		if (iLength < 0 || iLength > bufSrc.length) {
			return -9;
		}
		iRead = ResourceUtils.readIntoBuffer(in, bufSrc, 0, iLength); 
		if (iRead < iLength) {
			return -10;
		}
		return iRead;
	}	
	
	/**
	 * Same header check as getVideoPacket, but the length is at offset 24 and counts 4 bytes that
	 * are skipped before the payload. Example: a length of 164 skips 4 bytes and reads 160 into
	 * bufSrc.
	 */
	int getAudioPacket(InputStream in, byte[] bufSrc) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(in, buf, 0, 28);
		if (iRead < 28							
				|| buf[0] != 0
				|| buf[1] != 0
				|| buf[2] != 1
				|| buf[3] != (byte)0xb3
				) {
			return -1;
		}
	
		int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 24);

		int iSkip = ResourceUtils.skipBytes(in, 4);
		if (iSkip < 4) {
			return -2;
		}
		iLength -= 4;
		
		if (iLength < 0 || iLength > bufSrc.length) {
			return -9;
		}
		iRead = ResourceUtils.readIntoBuffer(in, bufSrc, 0, iLength); 
		if (iRead < iLength) {
			return -10;
		}
		return iRead;
	}
	
	/**
	 * Does nothing and returns true if the control socket already exists. Otherwise it sends the
	 * first login and expects a 56-byte reply that starts like the templates. A zero at reply byte
	 * 40 is recorded as status 401 in the last URL response before false is returned.
	 */
	public boolean createControlIfNeeded() throws IOException {
		if (_sControl == null) {
			_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
					WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream inControl = _sControl.getInputStream();
			OutputStream outControl = _sControl.getOutputStream();
			byte[] buf = ResourceUtils.getReadBuf();		    
			System.arraycopy(CONTROL1_LOGIN_PACKET, 0, buf, 0, CONTROL1_LOGIN_PACKET.length);
			// username
			byte[] data = getUsername().getBytes();
			System.arraycopy(data, 0, buf, 48, data.length);
			// password
			data = getPassword().getBytes();
			System.arraycopy(data, 0, buf, 68, data.length);			
			outControl.write(buf, 0, CONTROL1_LOGIN_PACKET.length);
		    int iRead = inControl.read(buf, 0, 56);
			if (iRead < 56
					|| buf[0] != (byte)0x78
					|| buf[1] != (byte)0xb6
					|| buf[40] == 0) {
				if (buf[40] == 0) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1,
						null);
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Records whether this call opens the connection. The frame filter below uses this.
		boolean bNewConn = (_sControl == null);
		Bitmap bmp = null;
		Socket sControl2 = null;
		try {
			if (_sControl == null) {
				// first connection
				if (!createControlIfNeeded()) {
					return null;
				}
			    // Video uses the same host and data port as control. Its greeting reply must be 48
			    // bytes starting with 0x78 0xb6.
			    _sVideo = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, 
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			    InputStream inVideo = _sVideo.getInputStream();
			    OutputStream outVideo = _sVideo.getOutputStream();
			    outVideo.write(VIDEO_WELCOME_PACKET);
			    byte[] buf = ResourceUtils.getReadBuf();
			    int iRead = inVideo.read(buf, 0, 48);
				if (iRead < 48
						|| buf[0] != (byte)0x78
						|| buf[1] != (byte)0xb6) {
					return null;
				}
				
			    _sAudio = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			    InputStream inAudio = _sAudio.getInputStream();
			    OutputStream outAudio = _sAudio.getOutputStream();
			    outAudio.write(AUDIO_WELCOME_PACKET);
			    iRead = inAudio.read(buf, 0, 48);
				if (iRead < 48
						|| buf[0] != (byte)0x78
						|| buf[1] != (byte)0xb6) {
					return null;
				}

				Ptr<String> pHost = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				// Splits the URL into host and port, with DEFAULT_PORT when none is given.
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pHost, pPort, null);
			    
			    // second control login goes to the data port + 1 unless overridden
			    int iControlPort = pPort.get().intValue() + 1;
	    		// With the default data port, control is 3001. The "Control" port override is
	    		// passed through StringUtils.toint with the computed port as the fallback.
	    		iControlPort = StringUtils.toint(getPortOverrides().get("Control"), iControlPort);
	    		Ptr<Boolean> pSsl = new Ptr<Boolean>();
	    		// getRealPort also fills pSsl, which decides whether the second control socket
	    		// uses SSL.
	    		iControlPort = WebCamUtils.getRealPort(iControlPort, pSsl);
	    		sControl2 = WebCamUtils.createSocketAndConnect(pHost.get(), iControlPort, pSsl.get().booleanValue(),
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			    InputStream inControl2 = sControl2.getInputStream();
			    OutputStream outControl2 = sControl2.getOutputStream();
			    System.arraycopy(CONTROL2_LOGIN_PACKET, 0, buf, 0, CONTROL2_LOGIN_PACKET.length);
			    // passwords
			    byte[] data = getPassword().getBytes();
			    System.arraycopy(data, 0, buf, 20, data.length);
			    System.arraycopy(data, 0, buf, 48, data.length);
			    // username
			    data = getUsername().getBytes();
			    System.arraycopy(data, 0, buf, 28, data.length);
			    outControl2.write(buf, 0, CONTROL2_LOGIN_PACKET.length);
			    // The reply's content is not checked. Only end of stream (-1) counts as failure,
			    // and the socket is closed right away.
			    iRead = inControl2.read(buf);
			    CloseUtils.close(sControl2);
			    // Cleared so the finally block's close acts only on a socket left open by an
			    // exception.
			    sControl2 = null;
			    if (iRead < 0) {
			    	return null;
			    }
			}
			if (_sVideo != null) {
				InputStream inVideo = _sVideo.getInputStream();

				// The buffer holds 320*240*2 = 153600 bytes. A packet announcing more makes
				// getVideoPacket return -9, which ends the call.
				ByteBuffer bbSrc = getVideoByteBuffer(320 * 240 * 2);
				final byte[] bufSrc = bbSrc.array();
				final int iMaxTries = 20;
				// At most 20 video packets are read per call. A cancelled thread stops the loop
				// early.
				for (int iTry = 0; iTry < iMaxTries && !WebCamUtils.isThreadCancelled(); ++iTry) {
					// Before each video packet, audio is moved into the player while more than 512
					// bytes are waiting. bufSrc is reused for audio and then overwritten by the
					// next video packet.
					while (_sAudio != null
							&& _sAudio.getInputStream().available() > 512
							&& !WebCamUtils.isThreadCancelled()) {
						int iLength = getAudioPacket(_sAudio.getInputStream(), bufSrc);
						if (_audio != null && iLength > 0) {
							// _audio is checked again inside the lock, because the check outside
							// it can go stale.
							synchronized (_audioLock) {
								if (_audio != null) {
									if (_audio instanceof AudioPushBlocks) {
										((AudioPushBlocks)_audio).addPlaybackBlock(bufSrc, 0, iLength);
									}
								}
							}
						}
					}
					
					int iLength = getVideoPacket(inVideo, bufSrc);
					// Any framing error ends the call with no bitmap, so the finally block
					// disconnects.
					if (iLength < 0) {
						return null;
					}
					// On a connection opened by this call, packets whose fifth byte is 'a' are not
					// decoded. On a reused connection, every packet is offered to the decoder.
					if (!bNewConn || bufSrc[4] != 'a') {
						bmp = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
						if (bmp != null) {
							break;
						}
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError, clears the bitmap cache and asks for garbage collection before
			// logging.
			LastBitmapCache.clearCache();
            System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG,"failed to get frame",e);
		} finally {
			CloseUtils.close(sControl2);
			// Sockets stay open only when a frame was decoded and the view is visible, so the next
			// call reuses the logged-in streams.
			if (bmp == null || !bIsVisible) {
				disconnect();
			}
		}
		return bmp;
	}
	
	/**
	 * Closes audio, then video, then control, and nulls each one. The next getBitmap then logs in
	 * again, and command methods return false until it does.
	 */
	void disconnect() {
		CloseUtils.close(_sAudio);
		_sAudio = null;
		CloseUtils.close(_sVideo);
		_sVideo = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
	/**
	 * Sends the patched template and reads no reply. Returns false when there is no control socket
	 * or the write throws. The 256-byte buffer is larger than needed; only the template length is
	 * written.
	 */
	boolean sendPtzCommand(byte cmdByte, byte paramByte) {
		boolean bRet = false;
		if (_sControl != null) {
			byte[] buf = new byte[256];
			System.arraycopy(CONTROL_PTZ, 0, buf, 0, CONTROL_PTZ.length);
			// cmd
			buf[30] = cmdByte;
			// param
			buf[32] = paramByte;
			
			try {
				_sControl.getOutputStream().write(buf, 0, CONTROL_PTZ.length);
				bRet = true;
			} catch (Exception e) {
			}
		}
		return bRet;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Command 0x0a with the preset truncated to one byte; for example, 300 becomes 44.
		return sendPtzCommand((byte) 0xa, (byte) iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		// Pressing left, right, up or down sends codes 0–3 with parameter 5.
		byte bCmd = 0;
		switch (pan) {
		case Left: bCmd = 0; break;
		case Right: bCmd = 1; break;
		case Up: bCmd = 2; break;
		case Down: bCmd = 3; break;
		}
		downCmdStart();
		boolean bRet = sendPtzCommand(bCmd, (byte)5);
		downCmdEnd(bRet);
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Releasing a key sends the matching code 0x0e–0x11, so each direction's down and up codes
		// differ by 0x0e.
		byte bCmd = 0;
		switch (pan) {
		case Left: bCmd = 0xe; break;
		case Right: bCmd = 0xf; break;
		case Up: bCmd = 0x10; break;
		case Down: bCmd = 0x11; break;
		}
		upCmdStart(200);
		return sendPtzCommand(bCmd, (byte)5);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		// Zoom press sends 8 for OUT or 9 for IN. Release sends 0x16 or 0x17, again 0x0e higher.
		byte bCmd = 0;
		switch (dir) {
		case OUT: bCmd = 8; break;
		case IN: bCmd = 9; break;
		}
		downCmdStart();
		boolean bRet = sendPtzCommand(bCmd, (byte)5);
		downCmdEnd(bRet);
		return bRet;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		byte bCmd = 0;
		switch (dir) {
		case OUT: bCmd = 0x16; break;
		case IN: bCmd = 0x17; break;
		}
		upCmdStart(200);
		return sendPtzCommand(bCmd, (byte)5);
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean bRet = false;
		if (_sControl != null) {
			byte[] buf = ResourceUtils.getReadBuf();
			System.arraycopy(CONTROL_RELAY, 0, buf, 0, CONTROL_RELAY.length);
			// on/off
			buf[30] = (byte)(value ? 1 : 0);
			
			try {
				_sControl.getOutputStream().write(buf, 0, CONTROL_RELAY.length);
				bRet = true;
			} catch (Exception e) {
			}
		}
		return bRet;
	}

	@Override
	public AudioStub createAudio() {
		// G711 push-block player with a 512-byte block argument. getBitmap feeds it with
		// addPlaybackBlock.
		AudioStub audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
		return audio;
	}
	
	/**
	 * Array order maps button index 0 to PATROL and 1 to STOP.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		// patrol
		ExtraButtons.EXTRA_LABEL.PATROL,
		// stop
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;
		// PATROL sends command 0x0c and STOP sends 0x20, both with parameter 0. Any other label
		// returns false.
		switch (extra) {
		case PATROL:
			bRet = sendPtzCommand((byte) 0xc, (byte) 0);	
			break;
		case STOP:
			bRet = sendPtzCommand((byte) 0x20, (byte) 0);			
			break;
		}
		return bRet;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the data port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
	/**
	 * Reports one configurable data port, defaulting to 3000, and one port override named
	 * "Control", which getBitmap reads through getPortOverrides.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// With the values below, this yields "The default Data Port is 3000."
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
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
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "Control";
		}

	}
}
