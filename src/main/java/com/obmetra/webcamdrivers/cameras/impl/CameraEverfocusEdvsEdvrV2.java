/*
 * Logs in to a DVR over a command socket, opens a second media socket, and decodes the selected
 * channel's video and audio blocks into bitmaps. The first getBitmap call after a disconnect runs
 * the handshake in a fixed order: login, a key read from the media socket and echoed on the
 * command socket, then the start-video request. Later calls reuse both sockets and only read data
 * packets. The two sockets are the shared state, and disconnect clears both, so any failure or
 * invisible frame makes the next call redo the handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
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

public class CameraEverfocusEdvsEdvrV2 extends CameraStubMpeg4 {
	public static final String CAMERA_COPUK_INSPIRE = "COP Security Inspire DVR";
	static final int CAPABILITIES = 4113;
	static final int DEFAULT_PORT = 5050;

	static final byte[] CONTROL_LOGIN_PACKET_PREFIX = new byte[4];
	static {
		CONTROL_LOGIN_PACKET_PREFIX[1] = 24;
		CONTROL_LOGIN_PACKET_PREFIX[2] = 100;
	}

	static final byte[] CONTROL_SET_DATA = new byte[4];
	static {
		CONTROL_SET_DATA[1] = 99;
		CONTROL_SET_DATA[2] = 4;
	}

	static final byte[] CONTROL_START_VIDEO = new byte[28];
	static {
		CONTROL_START_VIDEO[1] = 101;
		// 8-11 = channel
		CONTROL_START_VIDEO[2] = 24;
		CONTROL_START_VIDEO[24] = (byte) 0x4C;
		CONTROL_START_VIDEO[25] = (byte) 0x25;
		CONTROL_START_VIDEO[26] = (byte) 0x74;
		CONTROL_START_VIDEO[27] = (byte) 0x05;
	}

	Socket _sControl;
	Socket _sData;

	public CameraEverfocusEdvsEdvrV2(CameraProviderInterface parent, String strUrlRoot, String strUsername,
			String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	/**
	 * Reads one command-socket reply: a 4-byte header with the type in bytes 0-1 big-endian and
	 * the body size in bytes 2-3 little-endian, then the body into buf from offset 0, overwriting
	 * the header. For example, header bytes 01 18 08 00 give type 280 and an 8-byte body. Returns
	 * the body length, or -1 for a short header, -2 for a negative size, -9 if the body would not
	 * fit in buf, and -10 for a short body.
	 */
	int getControlPacket(InputStream isControl, byte[] buf, Ptr<Integer> pType) throws IOException {
		int iResult = ResourceUtils.readIntoBuffer(isControl, buf, 0, 4);
		if (iResult < 4) {
			iResult = -1;
		} else {
			int iType = ByteUtils.convert2BytesBigEndianToInt(buf, 0);
			if (pType != null) {
				pType.set(iType);
			}

			int iSize = ByteUtils.convert2BytesLittleEndianToInt(buf, 2);
			if (iSize < 0)
				iResult = -2;
			else if (iSize > buf.length)
				iResult = -9;
			else {
				iResult = ResourceUtils.readIntoBuffer(isControl, buf, 0, iSize);
				if (iResult < iSize) {
					iResult = -10;
				}
			}

		}
		return iResult;
	}

	/**
	 * Reads one media-socket packet: a 24-byte header that must start 2,0,0,0,84 and carries the
	 * total size in bytes 20-23, then a 16-byte subheader with the channel and type. Video types
	 * 16 and 64 carry 22 more bytes, which are skipped. Only the payload is left at buf offset 0.
	 * For a header size of 1038 and type 16, 1038-16-22 = 1000 bytes are read. Negative results
	 * mean a bad or short header, or a payload that does not fit.
	 */
	int getDataPacket(InputStream isData, byte[] buf, Ptr<Integer> pChannel,
			Ptr<Integer> pType) throws IOException {
		int iResult;
		if (ResourceUtils.readIntoBuffer(isData, buf, 0, 24) < 24 || buf[0] != 2 || buf[1] != 0 || buf[2] != 0
				|| buf[3] != 0 || buf[4] != 84)
			iResult = -1;
		else {
			int iSize = ByteUtils.convert4BytesLittleEndianToInt(buf, 20);

			if (ResourceUtils.readIntoBuffer(isData, buf, 0, 16) < 16)
				iResult = -2;
			else {
				iSize -= 16;

				int iChannel = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
				if (pChannel != null) {
					pChannel.set(iChannel);
				}

				int iType = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
				if (pType != null) {
					pType.set(iType);
				}

				if (iType == 16 || iType == 64) {
					if (ResourceUtils.skipBytes(isData, 22) < 22) {
						return -3;
					}
					iSize -= 22;
				}

				if (iSize > buf.length) {
					iResult = -9;
				} else {
					iResult = ResourceUtils.readIntoBuffer(isData, buf, 0, iSize);
					if (iResult < iSize) {
						iResult = -10;
					}
				}
			}

		}

		return iResult;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;

		try {

			if (_sControl == null) {
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				// Locking the shared per-host object keeps two instances from running this
				// handshake against the same host at once.
				synchronized (hostInfo) {
					byte[] buf = ResourceUtils.getReadBuf();

					Ptr<String> pHost = new Ptr<String>();
					Ptr<Integer> pPort = new Ptr<Integer>();
					Ptr<Boolean> pSsl = new Ptr<Boolean>();

					int iPort = getProvider().getDefaultPort();
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iPort, pHost, pPort, pSsl);

					_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(),
							WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();

					// login packet: username at offset 4, password at offset 54
					Arrays.fill(buf, 0, 104, (byte) 0);

					// The prefix is copied only after the zero fill, so bytes 4-103 hold the
					// NUL-padded username and password.
					System.arraycopy(CONTROL_LOGIN_PACKET_PREFIX, 0, buf, 0, CONTROL_LOGIN_PACKET_PREFIX.length);

					byte[] nameBytes = getUsername().getBytes();
					System.arraycopy(nameBytes, 0, buf, 4, nameBytes.length);

					nameBytes = getPassword().getBytes();
					System.arraycopy(nameBytes, 0, buf, 54, nameBytes.length);

					osControl.write(buf, 0, 104);

					Ptr<Integer> pType = new Ptr<Integer>();
					int iResponse = getControlPacket(isControl, buf, pType);
					// A login reply is accepted only if it has a body and type 280. A first body
					// byte other than 1 is recorded as an HTTP-style 401, so callers can report
					// bad credentials.
					if (iResponse < 1 || pType.get() != 280)
						return null;
					else if (buf[0] != 1) {
						WebCamUtils.getLastUrlResponse().set(null, 401, null);
						return null;
					} else {
						// The media port defaults to the command port plus 1000 (5050 gives 6050),
						// unless the "Stream" port override holds a number.
						int iMediaPort = pPort.get() + 1000;
						iMediaPort = StringUtils.toint(getPortOverrides().get("Stream"), iMediaPort);
						iMediaPort = WebCamUtils.getRealPort(iMediaPort, pSsl);

						_sData = WebCamUtils.createSocketAndConnect(pHost.get(), iMediaPort, pSsl.get(),
								WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

						InputStream isData = _sData.getInputStream();

						// the media connection greets with a 4-byte key at offset 8, sent back over the control connection
						int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 12);
						if (iRead < 12) {
							return null;
						} else {
							byte[] key = new byte[4];
							System.arraycopy(buf, 8, key, 0, key.length);

							// Builds the 8-byte set-data packet: the 4-byte CONTROL_SET_DATA
							// prefix, then the key from the media greeting in bytes 4-7. Only the
							// reply's success is checked, not its type.
							Arrays.fill(buf, 0, 8, (byte) 0);

							System.arraycopy(CONTROL_SET_DATA, 0, buf, 0, CONTROL_SET_DATA.length);

							System.arraycopy(key, 0, buf, 4, key.length);

							osControl.write(buf, 0, 8);

							iResponse = getControlPacket(isControl, buf, pType);
							if (iResponse < 0) {
								return null;
							} else {
								System.arraycopy(CONTROL_START_VIDEO, 0, buf, 0, CONTROL_START_VIDEO.length);

								// The camera instance is 1-based and defaults to 1, so channel 1
								// sets byte 8 of the start-video request.
								int iCh = StringUtils.toint(m_strCamInstance, 1) - 1;
								buf[8 + iCh] = 1;

								osControl.write(buf, 0, CONTROL_START_VIDEO.length);

								iResponse = getControlPacket(isControl, buf, pType);
								if (iResponse < 0) {
									return null;
								}
							}
						}
					}
				}
			}

			if (_sData != null) {
				InputStream isData = _sData.getInputStream();

				ByteBuffer bbSrc = getVideoByteBuffer(320 * 480);
				byte[] bufSrc = bbSrc.array();

				int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;

				Ptr<Integer> pChannel = new Ptr<Integer>();
				Ptr<Integer> pType = new Ptr<Integer>();

				// Reads at most 50 packets per call. It stops early on the first decoded frame of
				// the wanted channel that is not the decoder's plain gray output. Packets from
				// other channels are read and dropped.
				for (int i = 0; i < 50 && !WebCamUtils.isThreadCancelled(); ++i) {
					int iSize = getDataPacket(isData, bufSrc, pChannel, pType);
					if (iSize < 0) {
						return null;
					}
					int iType = pType.get();

					if (pChannel.get() == iCamInstance) {
						if (iType == 16 || iType == 64) {
							bitmap = decodeVideoFrame(bbSrc, 0, iSize, iScreenWidth, iScreenHeight);
							if (bitmap != null && !Mpeg4Utils.isFfmpegGray(bitmap)) {
								break;
							}
						} else if (iType == 8) {
							if (_audio != null) {
								synchronized (_audioLock) {
									if (_audio != null) {
										AudioPushBlocks pushBlocks = ((AudioPushBlocks) _audio);
										int iOffset = 0;
										// An audio payload is a run of blocks, each with an
										// 18-byte header whose bytes 14-17 give the sample length.
										// The loop stops at a length that is negative or runs past
										// the payload end. _audio is checked again under the lock
										// because another thread may clear it.
										while (iOffset + 18 <= iSize) {
											int iAudioSize = ByteUtils.convert4BytesLittleEndianToInt(bufSrc,
													iOffset + 14);
											iOffset += 18;
											if (iAudioSize < 0 || iAudioSize > iSize - iOffset)
												break;
											if (iOffset + iAudioSize <= iSize)
												pushBlocks.addPlaybackBlock(bufSrc, iOffset, iAudioSize);
											iOffset += iAudioSize;
										}
									}
								}
							}
						}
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
			// Any null result, including the early returns during the handshake, closes both
			// sockets, so the next call starts over from login.
			if (bitmap == null || !bIsVisible) {
				disconnect();
			}
		}

		return bitmap;
	}

	/**
	 * Closes the media socket first, then the command socket. Nulling both is what tells getBitmap
	 * to reconnect.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;

		CloseUtils.close(_sControl);
		_sControl = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	@Override
	public AudioStub createAudio() {
		AudioPushBlocks audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 2048);
		return audio;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the default command port 5050, not any configured or media port.
		return super.canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strMakeModel) {
			super(strCategory, strMakeModel, CAPABILITIES);
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Command Port";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		/**
		 * The single override is named "Stream" and is read by getBitmap as the media port.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "Stream";
		}
		
		@Override
		public String getComment() {
			return "Default Command Port is 5050. Assumes Media Port is Command Port + 1000.";
		}
	}
}
