/*
 * Pulls frames from a DVR over one TCP socket per driver; requests are a 4-byte binary prefix
 * followed by ASCII hex text. When no socket is open, getBitmap connects, logs in and selects the
 * channel as a bit mask. It then reads packets through getDataPacket and decodes those of the
 * video types. Calls are serialized on the HostInfo lock for the URL root and class. The socket
 * stays open between visible frames and is closed after a background frame, any failure, or
 * lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraMantisH4BA extends CameraStubMpeg4 {
	public static final String CAMERA_MANTIS_H4BA = "Mantis H4BA";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Android", "SecuViewer", CAMERA_MANTIS_H4BA),
				new CameraProviderInterface.CompatibleMakeModel("Atlantis", "Atlantis netDVR T410", CAMERA_MANTIS_H4BA),
				};
	}


	static final int CAPABILITIES = 17;
	/**
	 * Fixed 4 bytes that begin every request and that the login reply must repeat.
	 */
	static final byte[] DATA_PACKET_PREFIX = new byte[] {
		0,0,1,-2
	};
	
	/**
	 * Data socket owned by this driver; null makes the next getBitmap connect and log in again.
	 */
	Socket _sData;

	public CameraMantisH4BA(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);

		setCodec(0, 0);
	}
	
	/**
	 * Reads one packet. The 32-byte header must have byte 3 at zero, a 4-byte little-endian total
	 * length at offset 0 that includes the header, and a 2-byte type at 0x18. Type 0x0801 also
	 * drops 20 bytes, and the rest lands at bufSrc[0]; for example, length 0x1000 with that type
	 * leaves 4096 - 32 - 20 = 4044 bytes. It returns the byte count, or -1 for a short or
	 * mismatched header, -2 for a length under 32, -3 for a short skip, -9 when bufSrc is too
	 * small and -10 for a short read.
	 */
	int getDataPacket(InputStream inputStream, byte[] bufSrc, Ptr<Integer> pType) throws IOException {
		int iResult = -1;
		
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(inputStream, buf, 0, 0x20);
		if (iRead >= 0x20) {
			if (buf[3] == 0x00) {
				int iType = ByteUtils.convert2BytesLittleEndianToInt(buf, 0x18);
				if (pType != null) {
					pType.set(iType);
				}
				
				int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
				iLength -= 0x20;
				if (iLength >= 0) {
					int iBytesToSkip = 0;
					if (iType == 0x0801) {
						iBytesToSkip = 0x14;
					}
					if (iBytesToSkip > 0) {
						iRead = ResourceUtils.skipBytes(inputStream, iBytesToSkip);
						if (iRead >= iBytesToSkip) {
							iLength -= iRead;
						} else {
							return -3;
						}
					}
					if (iLength > bufSrc.length) {
						iResult = -9;
					} else {
						iRead = ResourceUtils.readIntoBuffer(inputStream, bufSrc, 0, iLength);
						if (iRead >= iLength) {
							iResult = iRead;
						} else {
							iResult = -10;
						}
					}
				} else {
					iResult = -2;
				}
			}
		}
		
		return iResult;
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			try {
				boolean bNewConn = (_sData == null);
				
				if (_sData == null) {
					// The linger-reset setting is turned off only around this connection and is
					// restored to g_bDefaultLingerResetConnection in finally.
					WebCamUtils.setLingerResetConnection(false);
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();

					// The login text is the MD5 hex of username and password joined with no
					// separator, placed after the fixed text "002C0081".
					String strLogin = getUsername() + getPassword();
					strLogin = EncodingUtils.md5EncodeHex(strLogin);

					strLogin = "002C0081" + strLogin;
					byte[] buf = ResourceUtils.getReadBuf();
					System.arraycopy(DATA_PACKET_PREFIX, 0, buf, 0, DATA_PACKET_PREFIX.length);
					byte[] bufLogin= strLogin.getBytes();
					System.arraycopy(bufLogin, 0, buf, DATA_PACKET_PREFIX.length, bufLogin.length);
					osData.write(buf, 0, DATA_PACKET_PREFIX.length + bufLogin.length);
					
					// The reply is read as a bare 32-byte block and only its first 4 bytes are
					// checked; getDataPacket would reject it, because the prefix's byte 3 is
					// nonzero.
					int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 0x20);
					if (iRead < 0x20) {
						return null;
					}
					for (int ii = 0; ii < DATA_PACKET_PREFIX.length; ++ii) {
						if (buf[ii] != DATA_PACKET_PREFIX[ii]) {
							return null;
						}
					}

					// The channel is sent as a one-bit mask in two big-endian bytes rendered as
					// hex: instance "3" gives 1 << 2 = 4, bytes 00 04, and the text
					// "001000940004".
					int iChannel = (StringUtils.toint(m_strCamInstance, 1) - 1);
					iChannel = (1 << iChannel);
					ByteUtils.writeIntTo2BytesBigEndian(iChannel, buf, 0);
					String strSelected = HexUtils.bytesToHexStr(buf, 0, 2, false);
					strSelected = "00100094" + strSelected;
					// The prefix is copied again because writing the mask overwrote the start of
					// buf.
					System.arraycopy(DATA_PACKET_PREFIX, 0, buf, 0, DATA_PACKET_PREFIX.length);
					bufLogin = strSelected.getBytes();
					System.arraycopy(bufLogin, 0, buf, DATA_PACKET_PREFIX.length, bufLogin.length);
					osData.write(buf, 0, DATA_PACKET_PREFIX.length + bufLogin.length);
				}

				if (_sData != null) {
					InputStream isData = _sData.getInputStream();
					ByteBuffer bbSrc = getVideoByteBuffer(200*1024);
					byte[] bufSrc = bbSrc.array();
					
					int iCountIFrames = 0;
					
					Ptr<Integer> pType = new Ptr<Integer>();
					int iCount = 20;
					// Each skipped 0x0800, 0x0400 or 0x0801 packet sets ii back to 0, so the
					// 20-packet limit counts only other packets since the last such one. A long
					// run of them ends only on cancellation or a read failure.
					for (int ii = 0; ii < iCount && !WebCamUtils.isThreadCancelled(); ++ii) {
						int iRead = getDataPacket(isData, bufSrc, pType);
						if (iRead < 0) {
							return null;
						}
						
						int iType = pType.get();
						// On a new connection or in the background, 0x0800 and 0x0400 packets are
						// passed over, so only 0x0802 and 0x0402 are decoded then.
						if ((bNewConn || !bIsVisible) && (iType == 0x0800 || iType == 0x0400)) {
							ii = 0;
							continue;
						}
						if (iType == 0x0801) {
							ii = 0;
							continue;
						}
						if (!(iType == 0x0802 || iType == 0x0800 || iType == 0x0402 || iType == 0x0400)) {
							continue;
						}
						bitmap = decodeVideoFrame(bbSrc, 0, iRead, iScreenWidth, iScreenHeight);
						if (bitmap != null) {
							// Gray bitmaps also raise this count.
							++iCountIFrames;
							// skip gray frames; in the background wait for a second decoded frame
							if (!Mpeg4Utils.isFfmpegGray(bitmap) && (bIsVisible || iCountIFrames >= 2)) {
								break;
							}
						}
					}
				}
			} catch (OutOfMemoryError oom) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", oom);
			} catch (Exception ex) {
				Log.d(TAG, "failed to get frame", ex);
			} finally {
				WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
				// Background calls always drop the socket, so each one starts with a new
				// connection and login.
				if (bitmap == null || !bIsVisible) {
					disconnect();
				}
			}
		}
		
		if (bitmap != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(500);
		}
		
		return bitmap;
	}
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
}
