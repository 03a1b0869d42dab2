/*
 * Fetches still frames from a camera or DVR that streams H.264 over a raw TCP data port, and sends
 * pan, zoom, presets, relays and extra buttons through a separate CameraAnxinMjpeg.Ptz. getBitmap
 * keeps one logged-in socket in _sData across calls. It connects, sends a 112-byte login, reads a
 * 28-byte reply, then uses getVideoPacket to join length-prefixed packets into one frame and hands
 * it to the inherited decoder. When that path is switched off, getBitmapOld instead connects, logs
 * in, reads one frame and closes the socket on every call. disconnect or lostFocus clears _sData
 * so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAnxinH264 extends CameraStubMpeg4 {
	final static String TAG = CameraAnxinH264.class.getSimpleName();

    static final int CAPABILITIES = 33549;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel("GOING", "GOING GT-NMS-DIR80W", CAMERA_GT_NMS_D2W_H264 ),
		};
	}
	public static final String CAMERA_GOSCAM_GD2807_H264 = "Goscam GD2807";
	public static final String CAMERA_GT_NMS_D2W_H264 = "GOING GT-NMS-D2W H.264";
	public static final String CAMERA_GT_DVS_WH900_H264 = "GOING GT-DVS-WH900 H.264";
	public static final String CAMERA_HISTREAM_HH9802C = "HiStream HH9802C";
	public static final String CAMERA_BEWARD_B_SERIES_H264 = "Beward B Series (H.264)";
	
	/**
	 * Provider for the non-DVR entries: a custom TCP port labelled Data Port with default 5000.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
        @Override
		public String getComment() {
			return "Select H.264 in camera settings for stream 1. Default Data Port is 5000.";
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
	
	/**
	 * DVR variant: ORs bit 0x10 into the capability mask set by CameraProvider.
	 */
	public static class DvrProvider extends CameraProvider {
		public DvrProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
			_iCapabilities |= 0x10;
		}
		@Override
		public String getDriverProblemString() {
			return "Lower resolution and framerate if video is delayed or gray." ;
		}
	}
	
	/**
	 * Data socket kept between getBitmap calls; null means the next call must connect and log in
	 * again.
	 */
	Socket _sData = null;
	
	CameraAnxinMjpeg.Ptz _ptz;
	
	static final int DEFAULT_PORT = 5000;
	
    public CameraAnxinH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    	super(provider, strUrlRoot, strUsername, strPassword);    	
		_ptz = new CameraAnxinMjpeg.Ptz(strUrlRoot, strUsername, strPassword);
    }		

	/**
	 * Copied to offset 0 of the login packet; its first two bytes, 0x67 0x45, are also the marker
	 * getVideoPacket checks at the start of every video packet header.
	 */
	static final byte[] LOGIN_PART1 = { 
		0x67, 0x45, 0, 0, 1 
	};
	/**
	 * Fixed bytes copied to offset 46 (28+18) of the login packet.
	 */
	static final byte[] LOGIN_PART2 = { 
		0x64,0x7e,0x72,0x76, 0x15, 0x15, 0x13,0x6d 
	};

	/**
	 * Single-shot path: connects to port 5000, logs in, collects one frame into baBuf, closes the
	 * socket and decodes the frame. Returns null if the reply or frame read falls short, and logs
	 * and returns null on any exception.
	 */
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		
		ByteArrayOutputStream baBuf = null;
		try {
			baBuf = ResourceUtils.getBaBuf();
			
			if (!isCodecInited())
				setCodec(0, 0);
			
			_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
			InputStream isData = _sData.getInputStream();
			OutputStream osData = _sData.getOutputStream();
			
			byte[] buf = ResourceUtils.getReadBuf();
			
			// 112-byte login packet: header, username, password, trailer and optional channel
			Arrays.fill(buf, 0, 112, (byte)0);
			System.arraycopy(LOGIN_PART1, 0, buf, 0, LOGIN_PART1.length);
			// Layout: LOGIN_PART1 at 0, the channel byte at 8 for DVRs, the username at 12, the
			// password at 29, LOGIN_PART2 at 46, and zeros elsewhere. The username has bytes
			// 12..28 and the password bytes 29..45 before the next field starts.
			int iIdx = 28+18;
			System.arraycopy(LOGIN_PART2, 0, buf, iIdx, LOGIN_PART2.length);

			byte[] bufUsername = PasswordUtils.encodeSzGoingCn(getUsername());
			iIdx = 12;
			System.arraycopy(bufUsername, 0, buf, iIdx, bufUsername.length);
			
			byte[] bufPassword = PasswordUtils.encodeSzGoingCn(getPassword());
			iIdx = 29;
			System.arraycopy(bufPassword, 0, buf, iIdx, bufPassword.length);
			
			if (getProvider().isDvr()) {
				iIdx = 8;
				// The camera instance is 1-based text with a default of 1, so the byte is 0 when
				// it is unset, and instance 3 becomes 2.
				buf[iIdx] = (byte) (StringUtils.toint(m_strCamInstance, 1) - 1);
			}

			osData.write(buf, 0, 112);
			// The camera answers with a 28-byte header; a shorter read gives null.
			int iRead = CameraAnxinMjpeg.getPacket(isData, 28, buf, 0);
			if (iRead < 28)
				return null;
			
			// Reads packets marked 0x67 0x45 0 0 with a 28+4 byte header, the layout
			// getVideoPacket parses, and writes the still frame's data into baBuf.
			if (!H264Utils.readAndWriteH264StillFragment(isData, baBuf, 10000, 0, (byte)0x67, (byte)0x45, (byte)0, (byte)0,
					28+4))
				return null;
			
			CloseUtils.close(_sData);
			_sData = null;
			
			byte[] bufSrc = baBuf.toByteArray();
	    	bm = decodeVideoFrame(
					bufSrc, 
					0, 
					bufSrc.length,
	    			iScreenWidth, 
	    			iScreenHeight);
			
		} catch (Exception e) {
			Log.d(TAG, "failed to get anxin h264", e);
		} finally {
			// Runs on every exit, so the parent's discard runs and the socket is closed even after
			// a failure; each call starts from a new connection.
			super.discard();
			
	    	disconnect();
		}
		
		return bm;
		
	}
	/**
	 * Joins one frame into bufSrc from consecutive packets. Each packet has a 32-byte header whose
	 * first two bytes are 0x67 0x45 and whose bytes 28-29 hold the little-endian payload length. A
	 * 1024-byte payload means more follows, so payloads of 1024, 1024 and 300 give 2348. Returns
	 * the byte count, or -1 for a short or unmarked header, -3 if the frame would pass maxLength,
	 * or -4 for a short payload. A bad header after earlier packets still returns -1, dropping
	 * them. Cancellation ends the loop and returns the bytes joined so far.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc, int maxLength) 
	throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		
		int iDataOffset = 0;
		while (!WebCamUtils.isThreadCancelled()) {
			int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 28+4);
			if (iRead < 28+4)  {
				iDataOffset = -1;
				break;
			}

			if ((buf[0] != 0x67) || (buf[1] != 0x45)) {
				iDataOffset = -1;
				break;
			}

			int iOrigLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 28);
			int iLength = iOrigLength;
			if ((iDataOffset + iLength)  > maxLength) {
				iDataOffset = -3;
				break;
			}
				
			iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iDataOffset, iLength);
			if (iRead < iLength)  {
				iDataOffset = -4;
				break;
			}
			
			iDataOffset += iRead;
			// a full 1024-byte packet means the frame continues in the next packet
			if (iOrigLength != 1024)  {
				break;
			}
		}

		return iDataOffset;
	}
	
	/**
	 * Once set, every frame is preceded by super.discard() and followed by disconnect, so each
	 * frame comes from a new login; nothing in this class clears it.
	 */
	boolean _bNeedNewDecoder;
	/**
	 * Frames decoded on the current connection; reset whenever a new socket is opened.
	 */
	int _iFrameCount;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		// The persistent-socket path runs only when the H264Utils flag is on and option 32 is not
		// set; otherwise each call uses getBitmapOld.
		if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(32L)) {
			try {
				if (_sData == null) {
					_iFrameCount = 0;
					
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();
					
					byte[] buf = ResourceUtils.getReadBuf();
					
					Arrays.fill(buf, 0, 112, (byte)0);
					System.arraycopy(LOGIN_PART1, 0, buf, 0, LOGIN_PART1.length);
					int iIdx = 28+18;
					System.arraycopy(LOGIN_PART2, 0, buf, iIdx, LOGIN_PART2.length);

					byte[] bufUsername = PasswordUtils.encodeSzGoingCn(getUsername());
					iIdx = 12;
					System.arraycopy(bufUsername, 0, buf, iIdx, bufUsername.length);
					
					byte[] bufPassword = PasswordUtils.encodeSzGoingCn(getPassword());
					iIdx = 29;
					System.arraycopy(bufPassword, 0, buf, iIdx, bufPassword.length);
					
					if (getProvider().isDvr()) {
						iIdx = 8;
						buf[iIdx] = (byte) (StringUtils.toint(m_strCamInstance, 1) - 1);
					}
		
					osData.write(buf, 0, 112);
					int iRead = CameraAnxinMjpeg.getPacket(isData, 28, buf, 0);
					if (iRead < 28)
						return null;
				}
				
				if (_sData != null) {
					InputStream is = _sData.getInputStream();
		
					// A frame larger than this 512,000-byte buffer makes getVideoPacket return -3,
					// which ends the loop.
					ByteBuffer bbSrc = getVideoByteBuffer(512*1000);		
					byte[] buf = bbSrc.array();
					
			    	if (!isCodecInited())
			    		setCodec(0, 0);
			    	
					int iLength = -1;
					int iTries = 0;
					// Reads up to 50 frames and stops at the first that decodes; a negative packet
					// result ends the loop with bm still null.
					while (iTries++ < 50 && !Thread.currentThread().isInterrupted()) {
						
						iLength = getVideoPacket(is, buf, buf.length);
						if (iLength < 0)
							break;
						
						if (_bNeedNewDecoder)
							super.discard();
						
						bm = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
						if (bm == null && !WebCamUtils.isThreadCancelled()) {
							// second frame failed to decode: reconnect with a fresh decoder per frame
							if (!_bNeedNewDecoder && _iFrameCount == 1)  {
								_bNeedNewDecoder = true;
								disconnect();
								return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
							}
						}		
						
						if (_bNeedNewDecoder)
							disconnect();
						
						if (bm != null) {
							_iFrameCount++;
							break;
						}
					}
				}
			}
			
			catch (OutOfMemoryError e) {
				// Frees cached bitmaps so a later call has room; bm stays null, so the finally
				// block disconnects.
				LastBitmapCache.clearCache();
				System.gc();

				Log.e(TAG, "OutOfMemoryError", e);
			}
			
			catch (Exception e) {
				Log.d(TAG, "failed to get image", e);
			}
			
			finally {
				// A failed frame or a hidden view drops the connection, and the next call logs in
				// again.
				if (bm == null || !bIsVisible)
					disconnect();
			}
		}
		else {
			bm = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return bm;
	}
	
	/**
	 * Leaves _sData null so the next getBitmap reconnects and sends the login again.
	 */
	public void disconnect() {
    	CloseUtils.close(_sData);
    	_sData = null;
	}
		
	@Override
	public void lostFocus() {
		disconnect();
		_ptz.close();
		
		super.lostFocus();
	}
	/**
	 * This and each control method below forward to _ptz, which is built from the same URL root
	 * and credentials and never uses _sData.
	 */
	@Override
	public boolean gotoPreset(int iPresetNumber) {
		return _ptz.gotoPreset(iPresetNumber);
	}
	@Override
	public boolean setPreset(int iPresetNumberOneBased) {
		return _ptz.setPreset(iPresetNumberOneBased);
	}
	@Override
	public boolean panKeyDown(PanDirection pan) {
		return _ptz.panKeyDown(pan);
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		return _ptz.panKeyUp(pan);
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		return _ptz.zoomKeyDown(dir);
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		return _ptz.zoomKeyUp(dir);
	}
	@Override
	public boolean setRelay(int iRelayNumberOneBased, boolean bOn) {
		return _ptz.setRelay(iRelayNumberOneBased, bOn);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return _ptz.getExtraButtonLabel(buttonIndex);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strDirection) {
		return _ptz.getExtraButtonList(strDirection);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		return _ptz.extraButtonKeyDown(extra);
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		return _ptz.extraButtonKeyUp(extra);
	}
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
