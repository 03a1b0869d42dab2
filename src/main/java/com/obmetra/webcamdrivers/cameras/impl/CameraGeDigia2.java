/*
 * Drives a networked camera over two TCP sockets: a control socket for a binary login handshake
 * and a data socket that streams framed packets for up to 16 channels. getBitmap connects lazily,
 * holding a lock on the HostInfo shared by every instance with the same URL root. It logs in, asks
 * for the data port, starts video, then reads data packets until it can decode a frame for this
 * instance's channel. Frames for other channels are kept in their per-channel buffers for their
 * own later calls, and audio for the visible channel goes to the audio player. Any call that ends
 * without a bitmap tears the connection down through disconnect, which first sends a logout
 * packet.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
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
import java.util.Arrays;

public class CameraGeDigia2 extends CameraStubMpeg4 {
	public static final String CAMERA_GE_DIGIA_2 = "GE Digia 2";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {return "Enter 'User' as username and Network Pass Code as password. The default " + getPortLabel() + " is " + getDefaultPort();}
		public CameraProviderInterface.PROTOCOL getProtocol() {return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;}
		public String getPortLabel() {return "Control Port";}
		public int getDefaultPort() {return DEFAULT_PORT;}
		/**
		 * Exactly one override, named "Data"; getBitmap uses its value in place of the data port
		 * the camera reports.
		 */
		public int getPortOverrideCount() {return 1;}
		public String getPortOverrideName(int iIndex) {return "Data";}
	}

	static final int CAPABILITIES = 4113;

	static final int DEFAULT_PORT = 1600;
	/**
	 * Bounds the channel byte of data packets and sizes the per-channel table; getBitmap also
	 * allows up to three times this (48) frames for other channels per call.
	 */
	static final int MAX_CHANNELS = 16;
	
	int _iCamInstance;
	
	public CameraGeDigia2(CameraProviderInterface classProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(classProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Stored zero-based, so a camera instance of "1" selects channel 0 in the data stream.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	/**
	 * Reads a 28-byte reply header whose bytes 20 to 22 must be ASCII '0', then reads a payload of
	 * up to 255 bytes, its length taken from header byte 0, into bufSrc at iOffset. Returns -2 for
	 * a short header, -3 for a bad marker, otherwise the payload read count.
	 */
	int getControlPacket(InputStream is, byte[] bufSrc, int iOffset) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();

		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 28);
		if (iRead < 28)
			return -2;
		if (buf[20] != '0' || buf[21] != '0' || buf[22] != '0')
			return -3;
		
		int iLength = buf[0] & 0xff;
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
		return iRead;
	}
	
	/**
	 * Reads a 74-byte header that must start with the fixed four-byte marker, then reads the
	 * payload into the channel's own buffer. The big-endian length in bytes 10 and 11 includes 28
	 * bytes already consumed, e.g. 0x01,0x2C gives 300, so 272 bytes are read. The channel comes
	 * from byte 5 and the type from signed byte 71. Returns -2 or -3 for a bad header and -9 for a
	 * negative length, an out-of-range channel or a payload that would overflow the buffer.
	 */
	int getDataPacket(InputStream is, HostInfo hostInfo, int iOffset, Ptr<Integer> pChannel, Ptr<Integer> pType) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();

		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 74);
		if (iRead < 74)
			return -2;
		if (buf[0] != (byte)0xa7 || buf[1] != 'O' || buf[2] != (byte)0x80 || buf[3] != (byte)0xe6)
			return -3;
		
		int iLength = (buf[11] & 0xff) | ((buf[10] & 0xff) << 8);
		pChannel.set(new Integer(buf[5]));
		pType.set(new Integer(buf[71]));

		iLength -= 28;
		if (iLength < 0) {
			return -9;
		}

		int iChannel = pChannel.get();
		if (iChannel < 0 || iChannel >= MAX_CHANNELS) {
			return -9;
		}

		HostInfo.PerChannel pc = hostInfo.getPerChannel(MAX_CHANNELS, iChannel);

		if (pc._data == null) {
			// Each channel gets a 100 KiB buffer once; a later payload larger than that is
			// rejected with -9 instead of growing it.
			pc._dataDirect = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
			pc._data = pc._dataDirect.array();
		}

		if (iOffset + iLength > pc._data.length) {
			return -9;
		}

		// Reading replaces any frame buffered for this channel, so its stored length is cleared.
		pc._dataLength = 0;
		iRead = ResourceUtils.readIntoBuffer(is, pc._data, iOffset, iLength);
		return iRead;
	}
	
	/**
	 * Sent as is. getBitmap copies it and replaces byte 0 with the username length, then sends the
	 * raw username bytes straight after it.
	 */
	static final byte[] LOGIN_USER_PACKET = new byte[] {
		4,0,4,2,
		(byte)234,(byte)192,(byte)41,(byte)226,(byte)243,(byte)130,55,(byte)133,(byte)214,15,124,(byte)178,(byte)211,(byte)139,99,92,
		'0','0','0','1',
		0,0,0,0
	};

	/**
	 * Followed on the wire by a 14-byte zero-padded password block.
	 */
	static final byte[] LOGIN_PASSWORD_PACKET = new byte[] {
		14,0,5,2,
		(byte)226,(byte)238,(byte)202,10,118,25,(byte)165,(byte)164,(byte)130,37,42,10,(byte)146,103,(byte)140,(byte)240,
		'0','0','0','1',
		0,0,0,0
	};
	
	static final byte[] SET_SOCKET_MODE = new byte[] {
		1,0,13,2,
		(byte)67,(byte)180,(byte)117,(byte)65,(byte)54,2,126,0,
		(byte)188,(byte)189,(byte)147,(byte)43,(byte)120,(byte)140,(byte)196,(byte)206,
		'0','0','0','1',
		0,0,0,0,0
	};

	static final byte[] GET_DATA_PORT = new byte[] {
		4,0,1,1,
		(byte)251,(byte)225,114,(byte)240,123,(byte)206,57,(byte)210,(byte)245,(byte)137,(byte)193,(byte)148,51,97,4,(byte)226,
		'0','0','0','1',
		0,0,0,0,
		(byte)255,(byte)255,(byte)255,(byte)255
	};
	
	static final byte[] START_VIDEO = new byte[] {
		0,0,11,2,
		9,(byte)208,(byte)198,19,21,19,16,36,65,(byte)209,33,74,(byte)213,24,51,45,
		'0','0','0','1',
		0,0,0,0
	};

	static final byte[] LOGOUT = new byte[] {
		0,0,6,2,
		15,(byte)245,78,(byte)225,(byte)220,(byte)219,(byte)175,74,(byte)177,(byte)201,104,(byte)243,(byte)184,(byte)151,44,(byte)182,
		'0','0','0','1',
		0,0,0,0
	};
	
	/**
	 * Always ends by closing every connection in the shared HostInfo. A failure to send the logout
	 * packet is swallowed so that the close still happens.
	 */
	void disconnect() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		synchronized (hostInfo) {
			if (hostInfo._sControl != null) {
				try {
					// Switched on only around the logout write and always reset in finally.
					WebCamUtils.setIgnoreThreadCancelled(true);
					OutputStream os = hostInfo._sControl.getOutputStream();
		
					os.write(LOGOUT);
				} catch (Exception ex) {
					
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}

			hostInfo.close();
		}
	}

	
	@Override
	public void logout() {
		// Ends the camera session before the base class releases its own resources.
		disconnect();
		super.logout();
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		synchronized (hostInfo) {
			try {
				// A frame stored for this channel by another instance's read loop is used first.
				// Its length is cleared even if decoding fails, so it is never decoded twice.
				HostInfo.PerChannel pc = hostInfo.getPerChannel(MAX_CHANNELS, _iCamInstance);
				if (pc._data != null && pc._dataLength > 0) {
					// try use existing (probably read in last use of this function)
					bm = decodeVideoFrame(pc._dataDirect, 0, pc._dataLength, iScreenWidth, iScreenHeight);
					pc._dataLength = 0;
					if (bm != null)
						return bm;
				}

				// Set only when this call opens the control socket; the read loop then skips
				// leading partial frames.
				boolean bNewConn = false;

				if (hostInfo._sControl == null) {
					bNewConn = true;
				}

				if (hostInfo._sControl == null) {
					Ptr<String> pHost = new Ptr<String>();
					Ptr<Integer> pPort = new Ptr<Integer>();
					Ptr<Boolean> pSecure = new Ptr<Boolean>();
					int iDefPort = getProvider().getDefaultPort();
					
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefPort, pHost, pPort, pSecure);
					
					hostInfo._sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSecure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					InputStream isControl = hostInfo._sControl.getInputStream();
					OutputStream osControl = hostInfo._sControl.getOutputStream();
					
					// A single greeting byte must arrive before the login packets; end of stream
					// aborts.
					int iRead = isControl.read();
					if (iRead < 0)
						return null;
					if (iRead == -1) {
						WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
						return null;
					}
					
					String strUsername = getUsername().toLowerCase();
		
					byte[] buf = ResourceUtils.getReadBuf();

				    System.arraycopy(LOGIN_USER_PACKET, 0, buf, 0, LOGIN_USER_PACKET.length);
					buf[0] = (byte)strUsername.length();
	
					osControl.write(buf, 0, LOGIN_USER_PACKET.length);
					osControl.write(strUsername.getBytes());
	
					// A user reply that does not begin with 'H' is recorded as a 401 response.
					if (getControlPacket(isControl, buf, 0) < 0 || buf[0] != 'H') {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}

				    // Only the first 14 password bytes are sent; shorter passwords are padded with
				    // zeros.
				    Arrays.fill(buf, 0, 14, (byte)0);
					byte[] bytes = getPassword().getBytes();
					System.arraycopy(bytes, 0, buf, 0, bytes.length);

					osControl.write(LOGIN_PASSWORD_PACKET);
					osControl.write(buf, 0, 14);

					int iRead2 = getControlPacket(isControl, buf, 0);
					// Password acceptance requires at least 3 payload bytes with byte 0 equal to
					// zero.
					if (iRead2 < 3 || buf[0] != 0) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}
					
					osControl.write(SET_SOCKET_MODE);
					
					iRead2 = getControlPacket(isControl, buf, 0);
					// The socket-mode reply must be at least 27 bytes with 'P' at byte 26.
					if (iRead2 < 27 || buf[26] != 'P') {
						return null;
					}

					osControl.write(GET_DATA_PORT);
					
					iRead2 = getControlPacket(isControl, buf, 0);
					if (iRead2 < 13) {
						return null;
					}

					// The reply is treated as text with the port number from character 10 on.
					// Non-digit text makes parseInt throw, which the generic catch logs before the
					// connection is dropped.
					String strPort = new String(buf, 0, iRead2);
					
					int iDataPort = Integer.parseInt(strPort.substring(10));
					
					iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);
					
					iDataPort = WebCamUtils.getRealPort(iDataPort, pSecure);

					hostInfo._sData = WebCamUtils.createSocketAndConnect(pHost.get(), iDataPort, pSecure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					OutputStream os2 = hostInfo._sData.getOutputStream();
					// The data socket receives "1" before START_VIDEO is sent on the control
					// socket.
					os2.write("1".getBytes());
					
					osControl.write(START_VIDEO);

					iRead2 = getControlPacket(isControl, buf, 0);
					if (iRead2 < 0) {
						return null;
					}
				} //conn == null
				
				// Leaving this block without a bitmap, e.g. on a failed packet read, leaves bm
				// null so finally disconnects.
				bAnotherFrame: {
					if (hostInfo._sData == null) {
						break bAnotherFrame;
					}

					bLoadMore : { // in case failed or none for right channel, but there was one anyway
						InputStream is = hostInfo._sData.getInputStream();
						Ptr<Integer> pChannel = new Ptr<Integer>();
						Ptr<Integer> pType = new Ptr<Integer>();
						int i, iMax = MAX_CHANNELS * 3;
						// only frames for other channels count towards the limit
						for (i = 0; i < iMax; ) {
							if (WebCamUtils.isThreadCancelled()) {
								break;
							}
	
							int iRead = getDataPacket(is, hostInfo, 0, pChannel, pType);
	
							if (iRead < 0)
								break bAnotherFrame;
							
							int iChannel = pChannel.get();
							HostInfo.PerChannel pc2 = hostInfo.getPerChannel(MAX_CHANNELS, iChannel);
							
							// Type byte 0xff reads as -1 because Java bytes are signed.
							if (pType.get() == -1) { // video packet
	
								if (bNewConn || !bIsVisible) {
									// the very first frame from the camera may be a partial iframe from before the camera and client were in sync
									if (pc2._data[3] != 0) {
										continue;
									}
								}
	
								// Stored for that channel's next getBitmap call; overwriting drops
								// any older unread frame there.
								if (iChannel != _iCamInstance) {
									pc2._dataLength = iRead;
									bm = null;
									i++;
									continue;
								}
								
								// A decoded frame ends the loop through the bLoadMore break; a
								// null result keeps reading.
								bm = decodeVideoFrame(pc2._dataDirect, 0, iRead, iScreenWidth, iScreenHeight);
								pc2._dataLength = 0;
								if (bm != null)
									break bLoadMore;
							} else {
								// Audio is type 1, is played only for this visible channel, and
								// leaves the last 28 payload bytes out. _audio is checked again
								// under the lock because it can change between checks.
								if (pType.get() == 1 && iChannel == _iCamInstance && bIsVisible && _audio != null && iRead > 28) {
									synchronized (_audioLock) {
										if (_audio != null)
											((AudioPushBlocks)_audio).addPlaybackBlock(pc2._data, 0, iRead - 28);
									}
								}
							}
						} //loop

						// Reached only after 48 frames for other channels; the cached last bitmap
						// for the URL stands in.
						if (i >= iMax && bm == null) { //exit without break
							bm = LastBitmapCache.getLastBitmap(getUrlRoot());
							if (bm != null)
								break bLoadMore;
						}
					} // break bLoadMore
				} //bAnotherFrame
			} catch (OutOfMemoryError ex) {
				// Dropping cached bitmaps before logging frees memory for the next attempt.
				LastBitmapCache.clearCache();
				// garbage collect to free up memory from caches
				System.gc();
				Log.e(TAG, "OutOfMemoryError", ex);
			} catch (Exception ex) {
				Log.d(TAG, "failed to get frame", ex);
			} finally {
				// An interrupted thread keeps its connection; any other call without a bitmap
				// drops it, so the next call logs in again.
				if (bm == null && !Thread.currentThread().isInterrupted())
					disconnect();
			}
		} // synchronized
		// sleep so other threads have turn
		if (bm != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(500);
		return bm;
	}

	@Override
	public AudioStub createAudio() {
		// Audio packets are handed to this player as G711 blocks through addPlaybackBlock.
		AudioStub ret = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 2560);
		return ret;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// The reachability probe targets the default control port 1600, not a user-entered port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
