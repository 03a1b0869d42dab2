/*
 * Streams video and audio from a recorder over one raw TCP socket, and sends pan, zoom, focus and
 * iris commands over the same socket. On its first call, getBitmap connects and writes a login
 * packet built from DATA_LOGIN_PACKET. Reading continues only if the reply is a packet of type
 * 262184. It then reads framed packets through getPacket, decodes video packets into a bitmap and
 * pushes sound packets into AudioPushBlocks. _sData is shared state: sendCmd writes to it, so
 * commands succeed only while a connection is open, and disconnect drops it after any call that
 * yields no bitmap or is not visible.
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

public class CameraHdClientDvr extends CameraStubMpeg4 {

	public static final String CAMERA_HD_CLIENT_H264_DVR = "hd client H.264 DVR";
	public static final String CAMERA_AMOVISION_AM_NVR6209 = "Amovision AM-NVR6209";
	public static final String CAMERA_IPS_NX1XX = "IPS NX1xx NVR";
		
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel	("Anko-tech", "Anko-tech AK-DVR5816M-02A", CAMERA_HD_CLIENT_H264_DVR),
			new CameraProviderInterface.CompatibleMakeModel	("Sunluxy", "Sunluxy AK-DVR5108E", CAMERA_HD_CLIENT_H264_DVR),
			new CameraProviderInterface.CompatibleMakeModel	("Sinocam", "Sinocam SN-NVK-8004W10", CAMERA_HD_CLIENT_H264_DVR),
			new CameraProviderInterface.CompatibleMakeModel	("Relicam", "Relicam RC-RH14/18", CAMERA_HD_CLIENT_H264_DVR),
		};
	}
	
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, 
		ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};
	
	final static int CAPABILITIES = 4377;

	boolean _bLargerDataPackets;
	Socket _sData;
	
	public CameraHdClientDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	final static int DEFAULT_PORT = 6003;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// Yields for example "The default Mobile Port is 6003.".
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override 
		public String getPortLabel() {
			return "Mobile Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
	
	final static byte[] DATA_LOGIN_PACKET;
	static {
		DATA_LOGIN_PACKET = new byte[88];
		// Bytes 0..3 form a big-endian length of everything after them, here 88 - 4 = 84, which is
		// what getPacket reads back.
		DATA_LOGIN_PACKET[3] = (byte)(DATA_LOGIN_PACKET.length - 4);
		DATA_LOGIN_PACKET[8] = 40;	// cmd
		DATA_LOGIN_PACKET[10] = 4;
		DATA_LOGIN_PACKET[12] = 5;
		DATA_LOGIN_PACKET[16] = 41;	// sub cmd
		// 88 - 20 = 68 bytes follow the 20-byte header; the username and password slots and the
		// channel mask at 80 are filled in by getBitmap.
		DATA_LOGIN_PACKET[18] = (byte)(DATA_LOGIN_PACKET.length - 20);	// pkt len
		//[20] = type
		//[21] username
		//[53] password
		DATA_LOGIN_PACKET[80] = 1;	// chan mask (low byte)
		DATA_LOGIN_PACKET[84] = 1;	// resolution
		DATA_LOGIN_PACKET[85] = 2;	// bit rate
	}

	final static byte[] DATA_PTZ_PACKET;
	static {
		DATA_PTZ_PACKET = new byte[20];
		// Length field 20 - 4 = 16, following the same framing as the login packet.
		DATA_PTZ_PACKET[3] = (byte)(DATA_PTZ_PACKET.length - 4);
		DATA_PTZ_PACKET[8] = 51;	// cmd_ptz high byte
		DATA_PTZ_PACKET[10] = 8;	// cmd_ptz low byte
		DATA_PTZ_PACKET[12] = 1;	// channel
		DATA_PTZ_PACKET[16] = 8;	//sub cmd ?
		
		// [17] = ptz cmd:
		/*
		  0 : STOP PTZ
		  5 : Zoom -
		  6 : Zoom +
		  11 : PT-Left
		  12 : PT-Right
		  9 : PT-Up
		  10 : PT-Down
		*/
	}
	
	/**
	 * Reads one framed packet: a 4-byte big-endian length, then 20 header bytes into buf[4..23]
	 * with the type at offset 8 (little-endian), then length - 20 payload bytes into bufSrc. It
	 * returns the payload byte count, or -1 for a short header, -7 for a negative payload, -8 for
	 * a failed skip or -9 for a payload larger than bufSrc.
	 */
	int getPacket(InputStream isData, byte[] bufSrc, Ptr<Integer> pType) throws IOException {
		int iRead, iResult;
		byte[] buf = ResourceUtils.getReadBuf();
		
		for (;;) {
			iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);
			if (iRead < 4) {
				iResult = -1;
				break;
			}
			
			int iPktLen = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
			// A length of 12 marks a block that is skipped whole; the real length is read from the
			// next 4 bytes.
			if (iPktLen == 12) {
				// skip 12 bytes
				ResourceUtils.skipBytes(isData, 12);
				
				iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);
				if (iRead < 4) {
					return -1;
				}
				iPktLen = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
			}
			
			iRead = ResourceUtils.readIntoBuffer(isData, buf, 4, 20);
			if (iRead < 20) {
				iResult = -1;
				break;
			}
			iRead += 4;
			
			int iType = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
			if (pType != null) {
				pType.set(iType);
			}
			
			// Example: a length of 140 gives a payload of 120. A type-262184 packet of that size
			// sets _bLargerDataPackets, which disconnect does not clear.
			int iPayloadLen = iPktLen - 20;
			if (iPayloadLen < 0) {
				iResult = -7;
				break;
			}
			
			int iPrePayloadSkip = 0;
			if (iType == 262184 && iPayloadLen == 120) {
				_bLargerDataPackets = true;
			}
			// Only a type-262184 packet whose bytes 20..23 are 2,0,0,0 can keep its first 4
			// payload bytes, and only while _bLargerDataPackets is false; every other packet drops
			// them.
			if (iType != 262184 || (buf[20] != 2) || (buf[21] != 0) || (buf[22] != 0) || (buf[23] != 0)) {
				// normal packet
				// skip 4 bytes
				iPrePayloadSkip = 4;
			}
			else {
				if (_bLargerDataPackets) {
					// skip 4 bytes
					iPrePayloadSkip = 4;
				}
			}
			// Clamps the skip so the payload never goes negative; a payload of 2 skips 2 and then
			// reads 0 bytes.
			if (iPrePayloadSkip > iPayloadLen) {
				iPrePayloadSkip = iPayloadLen;
			}
			if (iPrePayloadSkip > 0) {
				if (ResourceUtils.skipBytes(isData, iPrePayloadSkip) < iPrePayloadSkip) {
					return -8;
				}
				iPayloadLen -= iPrePayloadSkip;
			}
			
			if (iPayloadLen > bufSrc.length) {
				iResult = -9;
				break;
			}
			iResult = ResourceUtils.readIntoBuffer(isData, bufSrc, 0, iPayloadLen);
			break;
		}
		
		return iResult;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;

		try {
			// On a fresh connection, video packets are passed over until one arrives with byte 4
			// equal to 103.
			boolean bNewConn = (_sData == null);
			
			if (_sData == null) {
				// Always uses DEFAULT_PORT, with the host taken from m_strUrlRoot.
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();
				// The template goes into the shared read buffer; the username is written from
				// offset 21, the password from 53.
				System.arraycopy(DATA_LOGIN_PACKET, 0, buf, 0, DATA_LOGIN_PACKET.length);
				{
					byte[] arr = getUsername().getBytes();
					System.arraycopy(arr, 0, buf, 21, arr.length);
				}
				{
					byte[] arr = getPassword().getBytes();
					System.arraycopy(arr, 0, buf, 53, arr.length);
				}
				
				{
					// Builds a one-bit channel mask from the instance number, defaulting to 1:
					// instance 1 gives 1<<0 = 1, instance 3 gives 4. It is written as 2
					// little-endian bytes over the template's 1.
					int iChan = (1 << (StringUtils.toint(m_strCamInstance, 1) - 1));
					ByteUtils.writeIntTo2BytesLittleEndian(iChan, buf, 80);
				}
				
				osData.write(buf, 0, DATA_LOGIN_PACKET.length);
				
				Ptr<Integer> ptrType = new Ptr<Integer>();
				int iRead = getPacket(isData, buf, ptrType);
				// A reply with zero payload is recorded as a 401 response. Returning null here
				// still runs the finally block, which disconnects.
				if (iRead <= 0 || ptrType.get() != 262184) {
					if (iRead == 0) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					return null;
				}
			}
			
			if (_sData != null) {

				InputStream isData = _sData.getInputStream();
				
				// Its backing array becomes bufSrc for getPacket, so a payload larger than the
				// array makes getPacket return -9.
				ByteBuffer bbSrc = getVideoByteBuffer(100*1024);
				
				byte[] buf = bbSrc.array();

				Ptr<Integer> ptrType = new Ptr<Integer>();

				// Reads at most 100 packets per call and stops early if the thread is cancelled;
				// any negative getPacket result ends the loop.
				for (int i = 0; i < 100 && WebCamUtils.isThreadCancelled() == false; ++i) {
					int iRead = getPacket(isData, buf, ptrType);
					if (iRead < 0) {
						// error
						break;
					}
					
					int iType = ptrType.get();
					
					if (iType == 786531) {
						// video
						
						if (bNewConn && buf[4] != 103) {
							continue;
						}
					  	
						// The payload starts at offset 0 because getPacket has already removed the
						// header and any skipped bytes.
						bmp = decodeVideoFrame(bbSrc, 0, iRead, iScreenWidth, iScreenHeight);
					}
					else if (iType == 524385) {
						// sound; restart the try count so audio keeps flowing
						
						i = 0;

						if (_audio != null) {
							// _audio is checked again under the lock because it can change between
							// the first check and the lock. Only an AudioPushBlocks instance, as
							// createAudio builds, receives the samples.
							synchronized (_audioLock) {
								if (_audio != null) {
									if (_audio instanceof AudioPushBlocks) {
										AudioPushBlocks audio = ((AudioPushBlocks)_audio);
										audio.addPlaybackBlock(buf, 0, iRead);
									}
								}
							}							
						}
					}
					
					if (bmp != null) {
						// got a pic.
						break;
					}
				}
			}
		}
		catch (OutOfMemoryError err) {
			// Clears the bitmap cache and asks for garbage collection, so that a later call can
			// try again with memory freed.
			bmp = null;
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", err);
		}
		catch (Exception err) {
			bmp = null;
			Log.d(TAG, "failed to get frame", err);
		}
		finally {
			// The socket stays open only when a frame was produced and the view is visible; the
			// next call then reuses it without logging in again.
			if (bmp == null || bIsVisible == false) {
				disconnect();
			}
		}
		
		
		return bmp;
	}

	
	/**
	 * Setting _sData to null makes the next getBitmap connect and log in again, and makes sendCmd
	 * fail until then.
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

	/**
	 * Copies the PTZ template and sets byte 17 to the command. Any exception, including a null
	 * _sData while disconnected, makes it return false.
	 */
	boolean sendCmd(byte bCmd) {
		boolean bResult = false;
		try {
			OutputStream osData = _sData.getOutputStream();
			byte[] buf = ResourceUtils.getReadBuf();
			System.arraycopy(DATA_PTZ_PACKET, 0, buf, 0, DATA_PTZ_PACKET.length);
			buf[17] = bCmd;
			osData.write(buf, 0, DATA_PTZ_PACKET.length);
			bResult = true;
		}
		catch (Exception err) {
		}
		return bResult;
	}
	
	
	
	/// pan & zoom
	
	
	@Override
	public boolean panKeyDown(PanDirection dir) {
		// 0 stays as "unsupported", so other directions send nothing and return false.
		byte bCmd = 0;
		
		switch (dir) {
		case Left:
			bCmd = 11;
			break;
		case Right:
			bCmd = 12;
			break;
		case Up:
			bCmd = 9;
			break;
		case Down:
			bCmd = 10;
			break;
			
		default:
			// not supported
			break;
		}
		
		boolean bResult = false;
		if (bCmd > 0) {
			bResult = sendCmd(bCmd);
		}
		
		
		return bResult;
	}
	
	
	@Override
	public boolean panKeyUp(PanDirection dir) {
		// Sends code 0, the stop command, whatever the direction.
		boolean bResult = sendCmd((byte)0);
		return bResult;
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		byte bCmd = 0;
		
		switch (dir) {
		case IN:
			// Zoom in is 6, zoom out is 5.
			bCmd = 6;
			break;
		case OUT:
			bCmd = 5;
			break;
		}
		
		boolean bResult = false;
		if (bCmd > 0) {
			bResult = sendCmd(bCmd);
		}
		
		return bResult;
	}




	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean bResult = sendCmd((byte)0);
		return bResult;
	}

	
	
	
	
	/// audio
	


	@Override
	public AudioStub createAudio() {
		AudioStub audio;
		audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 512);
		return audio;
	}
	
	
	
	/// extra btns
	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int extraBtnIndex) {
		// The order of g_extraLabels decides which label each button index gets.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, extraBtnIndex);
	}


	
	
	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		// Focus uses 8 (decrease) and 7 (increase); iris uses 14 and 13. Unmatched labels leave 0
		// and send nothing.
		byte bCmd = 0;
		
		switch (label) {
		case FOCUS_DECR:
			bCmd = 8;
			break;
		case FOCUS_INCR:
			bCmd = 7;
			break;
		case IRIS_DECR:
			bCmd = 14;
			break;
		case IRIS_INCR:
			bCmd = 13;
			break;
		}
		
		boolean bResult = false;
		if (bCmd > 0) {
			bResult = sendCmd(bCmd);
		}
		
		return bResult;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo prbInfo) {
		return canConnectPort(prbInfo, DEFAULT_PORT, false, false, true);
	}
}
