/*
 * Pulls frames from a DVR whose binary protocol uses 32-byte headers followed by bodies. getBitmap
 * finds the media port from the device's web page or the MEDIA port override, and probes the next
 * port for a second stream. It keeps both ports in a HostInfo looked up by URL root and class, and
 * locks that HostInfo around each use. In the foreground, or when no second stream answered, it
 * logs in over one shared socket, selects the channel and decodes packets read by getDataPacket;
 * in the background it hands off to a second driver on the probed port. disconnect drops the
 * socket and the cached HostInfo, so discovery runs again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

public class CameraMammothTechH264DvrCard2 extends CameraStubMpeg4 {
	public static final String CAMERA_WATCHNET_WTE_DVR_H264 = "WatchNET WTE DVR H.264";
	
	/**
	 * Declares one port override, MEDIA; a positive value replaces the port that getBitmap parses
	 * from the web page.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "MEDIA";
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("eDigitalDeals", "eDigitalDeals Hybrid nDVR (web port)", CAMERA_WATCHNET_WTE_DVR_H264)
				};
	}


	static final int CAPABILITIES = 17;
	/**
	 * Login request template of 120 bytes, a 32-byte header followed by 88 fixed body bytes;
	 * getBitmap copies it into a buffer, appends the encoded username and password, and rewrites
	 * the length byte at index 10.
	 */
	static final byte[] DATA_LOGIN_PACKET_PREFIX = new byte[] {
		// N e t F l a g 2
		(byte)0x4e, (byte)0x65, (byte)0x74, (byte)0x46, (byte)0x6c, (byte)0x61, (byte)0x67, (byte)0x32,
		0x00, 0x00, (byte)0x60, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		(byte)0x01, (byte)0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, (byte)0x0b, (byte)0x9c, (byte)0x9a, 0x4e, 0x05, 0x00,
		
		0x00, 0x00, 0x33, 0x32, 0x32, 0x33, 0x33, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x04, 0x00, 0x08, 0x00, 0x0c, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x00, 0x00, 0x04, 0x00, 0x04, 0x00, 0x04, 0x00,
		0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,

		// encoded username and password are appended after this prefix
	};
	/**
	 * Channel request of 132 bytes; the 0x64 at index 10 equals its 100 body bytes after the
	 * 32-byte header, the same length rule that getDataPacket reads back.
	 */
	static final byte[] DATA_SET_CHANNEL = new byte[] {
		// N e t F l a g 2
		(byte)0x4e, (byte)0x65, (byte)0x74, (byte)0x46, (byte)0x6c, (byte)0x61, (byte)0x67, (byte)0x32,
		0x00, 0x00, (byte)0x64, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x0c, (byte)0x9c, (byte)0x9a, 0x4e, 0x05, 0x00,
		
		0x00, 0x00, 0x32, 0x32, 0x32, 0x32, 0x32, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00,
		
		0x08, 0x00, 0x0c, 0x00, 0x10, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x04, 0x00, 0x04, 0x00, 0x04, 0x00, 0x04, 0x00,
		0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		// index 112 holds the channel
		0x2d, 0x00, 0x00, 0x00, 0x6b, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		
		0x00, 0x00, 0x00, 0x00,
	};
	/**
	 * Driver for the probed stream port, created by getBitmapPda on first use and reused on later
	 * background calls.
	 */
	CameraInterface _driverBackground;

	public CameraMammothTechH264DvrCard2(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Reads one packet. The 32-byte header must have 'N' at byte 0 and '2' at byte 7, and its
	 * little-endian length at index 10 counts the bytes after the header. An 8-byte sub-header
	 * follows, and its first byte is the type. Video packets (type 9) also carry 80 bytes whose
	 * last byte, 0xfb, marks an I-frame, then 22 or 4 skipped bytes; only the remaining payload
	 * lands at bufSrc[0] and its read count is returned. Other packets keep the sub-header in
	 * bufSrc[0..7] and return the full body length. Negative results mean a short or malformed
	 * packet.
	 */
	int getDataPacket(InputStream inputStream, byte[] bufSrc, Ptr<Boolean> pVideoFrame, Ptr<Boolean> pIFrame) throws IOException {
		int iResult = -1;
		boolean bIsVideoFrame = false;
		
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(inputStream, buf, 0, 32);
		if (iRead >= 32) {
			if (buf[0] == 'N' && buf[7] == '2') {
				int iIndex = 10;
				int iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, iIndex);
				if (iLength >= 8) {
					iRead = ResourceUtils.readIntoBuffer(inputStream, bufSrc, 0, 8);
					if (iRead >= 8) {
						int iType = bufSrc[0];
						bIsVideoFrame = (iType == 9);
						if (pVideoFrame != null) {
							pVideoFrame.set(bIsVideoFrame);
						}
						if (bIsVideoFrame) {
							iLength -= 8;
							iRead = ResourceUtils.readIntoBuffer(inputStream, bufSrc, 0, 80);
							if (iRead >= 80) {
								boolean bIsIFrame = (bufSrc[79] == (byte)0xfb);
								if (pIFrame != null) {
									pIFrame.set(bIsIFrame);
								}
								iLength -= 80;
								// Worked example: a header length of 1000 on an I-frame leaves
								// 1000 - 8 - 80 - 22 = 890 payload bytes; on another video frame
								// it leaves 1000 - 8 - 80 - 4 = 908.
								int iExtra = (bIsIFrame ? 22 : 4);
								iRead = ResourceUtils.skipBytes(inputStream, iExtra);
								if (iRead >= iExtra) {
									iLength -= iExtra;
									// A payload larger than bufSrc returns -10 and leaves its
									// bytes unread on the stream.
									if (iLength > bufSrc.length) {
										iResult = -10;
									} else {
										iRead = ResourceUtils.readIntoBuffer(inputStream, bufSrc, 0, iLength);
										iResult = iRead;
									}
								} else {
									iResult = -9;
								}
							} else {
								iResult = -9;
							}
						} else {
							// The body continues at offset 8, so the sub-header already read stays
							// in front of it.
							iRead = ResourceUtils.readIntoBuffer(inputStream, bufSrc, 8, iLength - 8);
							if (iRead >= iLength - 8) {
								iResult = iLength;
							} else {
								iResult = -9;
							}
						}
					} else {
						iResult = -3;
					}
				} else {
					iResult = -2;
				}
			}
		}
		
		return iResult;
	}
	/**
	 * Builds a second driver through CameraFactory once, on the port stored in hostInfo._miscData,
	 * with the same credentials and instance. It takes one frame with the visible flag off and
	 * calls lostFocus on that driver after every frame.
	 */
	Bitmap getBitmapPda(int iScreenWidth, int iScreenHeight) {
		if (_driverBackground == null) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			int iPort = (Integer)hostInfo._miscData;
			String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
			_driverBackground = CameraFactory.getSingleton().createCamera(
					null, "Mammoth Tech h.264 DVR Card", strUrl, getUsername(), getPassword(), m_strCamInstance);
		}
		Bitmap bitmap = _driverBackground.getBitmap(iScreenWidth, iScreenHeight, false);
		_driverBackground.lostFocus();
		return bitmap;
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Discovery runs under the HostInfo lock and only while no media port is known, so
		// instances sharing the HostInfo fetch the page once.
		synchronized (hostInfo) {
			if (hostInfo._iMediaPort <= 0) {
				String strUrl = m_strUrlRoot + "/";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				if (strHtml == null) {
					return null;
				}
				
				// The port is the number between the first `",` and the next comma after
				// "m_WebClient"; for example, text such as m_WebClient("x",9000,... gives 9000,
				// and non-numeric text gives -1.
				int iStart = strHtml.indexOf("m_WebClient");
				if (iStart < 0) {
					return null;
				}
				strHtml = strHtml.substring(iStart);
				
				String strPort = StringUtils.getValueBetween(strHtml, "\",", ",");
				hostInfo._iMediaPort = StringUtils.toint(strPort, -1);
				
				// A positive MEDIA override wins, even when parsing failed.
				int iPort = StringUtils.toint(getPortOverrides().get("MEDIA"), -1);
				if (iPort > 0) {
					hostInfo._iMediaPort = iPort;
				}
				// The probe runs only while _miscData is null. _miscData stays null when the port
				// after the media port refuses a connection, and background calls then use the
				// socket path below.
				if (hostInfo._iMediaPort > 0 && hostInfo._miscData == null) {
					// probe the port after the media port for the PDA stream
					int iPda = hostInfo._iMediaPort + 1;
					String strPdaUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPda);
					if (WebCamUtils.canConnectToUrl(strPdaUrl, iPda, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST)) {
						hostInfo._miscData = iPda;
					}
				}
			}
			if (hostInfo._iMediaPort < 0) {
				return null;
			}
		}
		
		// Background calls use the second stream once one was found; visible calls always use the
		// shared media socket.
		if (!bIsVisible && hostInfo._miscData != null) {
			bitmap = getBitmapPda(iScreenWidth, iScreenHeight);
		} else {
			synchronized (hostInfo) {
				// The socket is held in the shared HostInfo, so a request for another channel
				// closes it and forces a fresh login on that channel.
				if (!StringUtils.equals(m_strCamInstance, hostInfo._strLastChannel)) {
					CloseUtils.close(hostInfo._sData);
					hostInfo._sData = null;
					hostInfo._strLastChannel = m_strCamInstance;
				}
				try {
					boolean bNewConn = (hostInfo._sData == null);
					
					if (hostInfo._sData == null) {
						String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, hostInfo._iMediaPort);
						hostInfo._sData = WebCamUtils.createSocketAndConnect(strUrl, hostInfo._iMediaPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isData = hostInfo._sData.getInputStream();
						OutputStream osData = hostInfo._sData.getOutputStream();
						
						byte[] buf = ResourceUtils.getReadBuf(); 
						System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, buf, 0, DATA_LOGIN_PACKET_PREFIX.length);
						int iPos = 0;
						byte[] bufByte = PasswordUtils.encodeDahuaNetflag2(getUsername());
						System.arraycopy(bufByte, 0, buf, iPos + DATA_LOGIN_PACKET_PREFIX.length, bufByte.length);
						iPos += bufByte.length;
						bufByte = PasswordUtils.encodeDahuaNetflag2(getPassword());
						System.arraycopy(bufByte, 0, buf, iPos + DATA_LOGIN_PACKET_PREFIX.length, bufByte.length);
						iPos += bufByte.length;
						// The length byte is 0x58, the prefix's 88 body bytes, plus the credential
						// bytes; for example, 16 encoded bytes give 0x68 and a 136-byte write.
						buf[10] = (byte)(0x58 + iPos);
						osData.write(buf, 0, DATA_LOGIN_PACKET_PREFIX.length + iPos);
						int iRead = getDataPacket(isData, buf, null, null);
						if (iRead < 0) {
							return null;
						}
						// a short login reply means authentication failed
						if (iRead <= 40+44) {
							WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
							return null;
						}
						// One more packet after the login reply is read and discarded before the
						// channel is selected.
						iRead = getDataPacket(isData, buf, null, null);
						if (iRead < 0) {
							return null;
						}
						// Instances count from 1 (default 1) and the protocol counts from 0, so
						// instance "3" puts 2 at index 112.
						int iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
						System.arraycopy(DATA_SET_CHANNEL, 0, buf, 0, DATA_SET_CHANNEL.length);
						buf[112] = (byte)iChannel;
						osData.write(buf, 0, DATA_SET_CHANNEL.length);
						iRead = getDataPacket(isData, buf, null, null);
						if (iRead < 0) {
							return null;
						}
						// The codec is set once per driver, not on each reconnect.
						if (!isCodecInited()) {
							setCodec(1, 0);
						}
					}

					// on a new connection wait for an I-frame before decoding
					if (hostInfo._sData != null) {
						InputStream isData = hostInfo._sData.getInputStream();
						ByteBuffer bbSrc = getVideoByteBuffer(100*1024);
						byte[] bufSrc = bbSrc.array();

						Ptr<Boolean> pVideoFrame = new Ptr<Boolean>();
						Ptr<Boolean> pIFrame = new Ptr<Boolean>();
						int iCount = 20;
						// At most 20 packets are read per call; non-video packets and failed
						// decodes count against that limit.
						for (int ii = 0; ii < iCount && !WebCamUtils.isThreadCancelled(); ++ii) {
							int iRead = getDataPacket(isData, bufSrc, pVideoFrame, pIFrame);
							if (iRead < 0) {
								return null;
							}
							
							if (pVideoFrame.get() && (!bNewConn || pIFrame.get())) {
								bitmap = decodeVideoFrame(bbSrc, 0, iRead, iScreenWidth, iScreenHeight);
								if (bitmap != null) {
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
					// A call that yields no bitmap tears down the shared socket and the cached
					// HostInfo, so the next call rediscovers the port and logs in again.
					// Successful calls keep the socket open for the next frame.
					if (bitmap == null) {
						disconnect();
					}
				}
			}
			
			// Background frames on this path are followed by a 500 ms pause unless the thread was
			// cancelled.
			if (bitmap != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
				ThreadUtils.sleep(500);
			}
		}
		return bitmap;
	}
	/**
	 * Closes the HostInfo and removes the entry for this URL root, so the media and stream ports
	 * are found again on the next call.
	 */
	public void disconnect() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			hostInfo.close();
			
			HostInfo.clear(m_strUrlRoot);
		}
	}
	/**
	 * Drops the shared connection before the base logout runs.
	 */
	@Override
	public void logout() {
		disconnect();
		super.logout();
	}
	/**
	 * getBitmap branches on bIsVisible and uses the second stream in the background.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
