/*
 * Gets video from a DVR over a binary TCP protocol. It logs in on the control port with a
 * fixed-size packet holding the username and password, and takes a two-byte session id from the
 * reply. It then opens a data port, logs in there with that session id and asks for video from one
 * channel. getPacket reads packets that start with a 6-byte header (0x28 0x18, a 2-byte type, a
 * 2-byte total length). getBitmap joins the payloads of video packets and decodes each finished
 * frame. The two sockets stay in fields between calls and are closed when a call yields no bitmap
 * or the view is not visible.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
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

public class CameraFulixFxr3008 extends CameraStubMpeg4
{
	public static final String	CAMERA_FULIX_FXR3008	= "Fulix FXR-3004/8/16";
	/**
	 * Control port; the data port defaults to the resolved control port plus one.
	 */
	static final int DEFAULT_PORT = 7621;
	static final int CAPABILITIES = 17;
	
	/**
	 * The full login packet is this prefix plus 64 zero-padded bytes, so the length field 0x46 =
	 * 70 = 6 + 64, matching what getBitmap writes.
	 */
	static final byte[] CONTROL_LOGIN_PACKET_PREFIX = {
		(byte)0x28, 0x18, 0x10, 0x13,
		0, 0x46		// bytes 4-5 are packet length
	};

	/**
	 * Bytes 6-7 are overwritten with the session id from the control login reply before sending.
	 */
	static final byte[] DATA_LOGIN_PACKET = {
		(byte)0x28, 0x18, 0x10, 0x21,
		0, 8,
		0, 0x16,
	};

	/**
	 * The -1,-1 at bytes 6-7 is replaced by a channel bitmask before sending; the length field
	 * 0x0a matches the 10-byte array.
	 */
	static final byte[] DATA_START_VIDEO = {
		(byte)0x28,0x18,0x41,0x00,
		0x00,0x0a,
		-1,-1,
		0x00,0x01,
	};
	
	public CameraFulixFxr3008(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Returns the number of payload bytes copied into bufSrc at iOffset, or a negative code: -1
	 * bad or short header, -2 length field under 6, -3 short video sub-header, -9 payload would
	 * overrun bufSrc, -10 short payload read. For example, a length field of 1040 gives 1034
	 * payload bytes, or 1010 for type 0x4104 once its 24-byte sub-header is dropped.
	 */
	int getPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType, Ptr<Boolean> pEndFrame) throws IOException
	{
		int iReturn = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 6);
		
		if (iRead < 6 || buf[0] != 0x28 || buf[1] != 0x18)
			iReturn = -1;
		else {
			int iType = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
			if (pType != null)
				pType.set(iType);
			iReturn = ByteUtils.convert2BytesBigEndianToInt(buf, 4);
			// The length field counts the 6 header bytes.
			iReturn -= 6;

			if (iReturn < 0) {
				iReturn = -2;
			} else {
				int iSkipLength = 0;
				// Video packets carry a 24-byte sub-header that is read and dropped. Its bytes at
				// 0xe give the frame's total length. With a frame length of 3000, iOffset 2000 and
				// 1010 new bytes, 3010 >= 3000 marks the end of the frame.
				if (iType == 0x4104) {
					iSkipLength = 24;
					iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iSkipLength);
					if (iRead < iSkipLength)
						return -3;	// couldn't get header
					iReturn -= iSkipLength;
					
					/*
					 * we need to find out if this is the last packet of a frame
					 */
					if (pEndFrame != null) {
						int iFrameLength = ByteUtils.convert2BytesBigEndianToInt(buf, 0xe);
						pEndFrame.set((iOffset + iReturn) >= iFrameLength);
					}
				}
				
				// Checked before reading, so an oversized packet returns -9 and its payload is
				// left unread on the stream.
				if (iOffset + iReturn > bufSrc.length) {
					iReturn = -9;
				} else {
					iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iReturn);
					if (iRead < iReturn)
						iReturn = -10;
				}
			}
		}
		
		return iReturn;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		try {
			// Taken before connecting, so the keyframe wait in the read loop applies only to a
			// fresh connection.
			boolean bNewConn = (_sControl == null);
			if (_sControl == null) {
				_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();
				
				// login to control port
				byte[] buf = ResourceUtils.getReadBuf();
				
				System.arraycopy(CONTROL_LOGIN_PACKET_PREFIX, 0, buf, 0, CONTROL_LOGIN_PACKET_PREFIX.length);
				// Zero-fills both 32-byte fields so that shorter credentials are null-padded:
				// username at offset 6, password at offset 38.
				Arrays.fill(buf, CONTROL_LOGIN_PACKET_PREFIX.length, CONTROL_LOGIN_PACKET_PREFIX.length + 64, (byte)0);
				byte[] field = getUsername().getBytes();
				System.arraycopy(field, 0, buf, CONTROL_LOGIN_PACKET_PREFIX.length + 0, field.length);
				field = getPassword().getBytes();
				System.arraycopy(field, 0, buf, CONTROL_LOGIN_PACKET_PREFIX.length + 32, field.length);

				osControl.write(buf, 0, CONTROL_LOGIN_PACKET_PREFIX.length + 64);
	
				// see if we got a good login. bytes 0 and 1 should be 00 01 and bytes 2 and 3 will be session id
				int iRead = getPacket(isControl, buf, 0, null, null);
				// A good reply payload has status 00 01 in bytes 0-1 and the session id in bytes
				// 2-3.
				if (iRead < 4)
					return null;	// read error
				if (buf[0] != 0 || buf[1] != 1) {
					// A first byte of -16 is recorded as a 401 in the last URL response, so
					// callers see it as a failed login.
					if (buf[0] == -16)
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				byte bSessionId0 = buf[2], bSessionId1 = buf[3];
				
				// now we have the control port and session id. open the data port
				Ptr<String> pServerName = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				Ptr<Boolean> pIsSsl = new Ptr<Boolean>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pServerName, pPort, pIsSsl);
				// For example, control port 7621 gives data port 7622, unless a "Stream" port
				// override is set.
				int iDataPort = pPort.get() + 1;
				iDataPort = StringUtils.toint(getPortOverrides().get("Stream"), iDataPort);
				iDataPort = WebCamUtils.getRealPort(iDataPort, pIsSsl);
				_sData = WebCamUtils.createSocketAndConnect(pServerName.get(), iDataPort, pIsSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				
				System.arraycopy(DATA_LOGIN_PACKET, 0, buf, 0, DATA_LOGIN_PACKET.length);
				buf[6] = bSessionId0;
				buf[7] = bSessionId1;
				
				osData.write(buf, 0, DATA_LOGIN_PACKET.length);

				iRead = getPacket(isData, buf, 0, null, null);
				if (iRead < 2 || buf[0] != 0 || buf[1] != 1)
					return null;	// login failed
				
				System.arraycopy(DATA_START_VIDEO, 0, buf, 0, DATA_START_VIDEO.length);
				// m_strCamInstance is 1-based and defaults to 1 (bit 0); instance 3 gives mask
				// 0x0004 in bytes 6-7.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
				ByteUtils.writeIntTo2BytesBigEndian(1 << iCamInstance, buf, 6);
				osData.write(buf, 0, DATA_START_VIDEO.length);
				
				// The reply to the start request is read and not checked.
				iRead = getPacket(isData, buf, 0, null, null);
				
				if (!isCodecInited()) {
					// initialize the decoder
					setCodec(0,0);
				}
			}
			
			if (_sData != null) {
				InputStream isData = _sData.getInputStream();
				
				// 256*600 = 153600 bytes; a frame larger than this makes getPacket return -9,
				// which ends the loop.
				ByteBuffer bb = getVideoByteBuffer(256*600);
				byte[] buf = bb.array();
				
				int iOffset = 0, iLength;
				Ptr<Integer> pType = new Ptr<Integer>();
				Ptr<Boolean> pEndFrame = new Ptr<Boolean>();
				
				// Reads at most 20 packets per call, and non-video packets count toward the 20.
				for (int iTries = 0 ; iTries < 20 && !WebCamUtils.isThreadCancelled() ; iTries++) {
					iLength = getPacket(isData, buf, iOffset, pType, pEndFrame);
					if (iLength < 0)
						break;
					
					if (pType.get() != 0x4104)
						continue;
					
					// Only the byte at buffer offset 36 is tested. Once a packet that passes is
					// kept at offset 0, later packets of that frame pass too, because that byte
					// stays in place.
					if (bNewConn && buf[36] != (byte)0x67) {	// wait until we see a keyframe before we process the stream
						iOffset = 0;
						continue;	
					}
					
					iOffset += iLength;
					
					// Decodes the whole frame from offset 0 and starts the next frame at 0. If
					// decoding fails, the loop goes on to the next frame.
					if (pEndFrame.get()) {
						bmp = decodeVideoFrame(bb, 0, iOffset, iScreenWidth, iScreenHeight);
						iOffset = 0;
						if (bmp != null)
							break;
					}
				}
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The connection is kept only when a frame was decoded and the view is visible;
			// otherwise the next call logs in again from the start.
			if (bmp == null || !bIsVisible)
				disconnect();
		}
		
		return bmp;
	}
	
	void disconnect()
	{
		// Nulling both fields makes the next getBitmap run the full login sequence.
		CloseUtils.close(_sControl);
		_sControl = null;
		
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes only the control port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
	/**
	 * Set together during login; a non-null _sControl is what tells getBitmap to skip the login.
	 */
	Socket	_sControl, _sData;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			// For example, "The default Control Port is 7621."
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "Control Port";
		}
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex)
		{
			// Returns the same name for any index; it is the key getBitmap reads for the data-port
			// override.
			return "Stream";
		}
	}
}
