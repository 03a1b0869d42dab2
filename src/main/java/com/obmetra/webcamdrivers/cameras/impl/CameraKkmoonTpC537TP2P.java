/*
 * Drives a network camera reached over UDP through peer-to-peer lookup servers. WanLookup parses
 * the camera ID from the URL host and asks a set of lookup servers for the camera's UDP endpoint.
 * WanUdpProxy opens a connected socket to that endpoint, logs in, and sends HTTP-style GET
 * requests as datagrams. It also reassembles numbered fragments into HTTP responses, video frames
 * and audio blocks on three channels. getBitmap creates and connects the proxy lazily, then either
 * starts the live stream and decodes frames or fetches one snapshot, and a null result or
 * cancellation tears the proxy down through disconnect. PTZ methods send their commands over the
 * same proxy, opening and closing it around each command in PTZ-only mode.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class CameraKkmoonTpC537TP2P extends CameraStubMpeg4 {

	/**
	 * Fixed slots that hold fragments which arrived ahead of the one the reader expects. A slot is
	 * free when its id is -1. Every slot reserves 64 KiB, so a 10-slot buffer holds 640 KiB.
	 */
	static class UdpPacketBuffer {
		byte[][] _bufHttpUdpPackets;
		int[] _bufHttpUdpPacketIds;
		int[] _bufHttpUdpPacketLength;
		int _iCount;

		UdpPacketBuffer(int iCount) {
			_iCount = iCount;
			_bufHttpUdpPackets = new byte[_iCount][65536];
			_bufHttpUdpPacketIds = new int[_iCount];
			_bufHttpUdpPacketLength = new int[_iCount];
			clear();
		}

		/**
		 * Only the ids are reset; slot bytes are left in place and overwritten by the next save.
		 */
		void clear() {
			for (int i = 0; i < _bufHttpUdpPacketIds.length; i++) {
				_bufHttpUdpPacketIds[i] = -1;
			}
		}

		/**
		 * Stores the fragment in the first free slot and returns that index, or -1 when every slot
		 * is taken; callers treat -1 as the signal to abandon the message and restart at iMsgId.
		 * Ids are not checked for duplicates, so one id can occupy two slots.
		 */
		int tryToSaveUdpPacket(int iMsgId, byte[] buf, int iOffset, int iLength) {
			int iOpen = -1;
			for (int i = 0; i < _bufHttpUdpPacketIds.length; i++) {
				if (_bufHttpUdpPacketIds[i] < 0) {
					iOpen = i;
					break;
				}
			}

			if (iOpen >= 0) {
				_bufHttpUdpPacketIds[iOpen] = iMsgId;
				_bufHttpUdpPacketLength[iOpen] = iLength;
				System.arraycopy(buf, iOffset, _bufHttpUdpPackets[iOpen], 0, iLength);
			}

			return iOpen;
		}

		/**
		 * Slots met before the match whose id is lower than iMsgId are freed as stale. For
		 * example, with ids {3, 7, 5} and a request for 5, slot 0 is freed, slot 1 is kept and
		 * slot 2 matches. Returns the copied length and frees the slot, or -1 when the id is
		 * absent.
		 */
		int fetchUdpPacket(int iMsgId, byte[] buf, int iOffset) {
			int iFound = -1;
			for (int i = 0; i < _bufHttpUdpPacketIds.length; i++) {
				if (_bufHttpUdpPacketIds[i] == iMsgId) {
					iFound = i;
					break;
				} else if (_bufHttpUdpPacketIds[i] < iMsgId) {
					_bufHttpUdpPacketIds[i] = -1;
				}
			}

			int output = -1;
			if (iFound >= 0) {
				output = _bufHttpUdpPacketLength[iFound];
				System.arraycopy(_bufHttpUdpPackets[iFound], 0, buf, iOffset, output);
				_bufHttpUdpPacketIds[iFound] = -1;
			}
			return output;
		}

	}

	/**
	 * Lookup server lists, chosen in getCameraUdpIpPort by _iVersion: 1 picks the first list, 2
	 * the second, and any other value the third.
	 */
	static final String[] WAN_IP_LOOKUP_SERVERS_P2PCAMHD = {"182.92.103.41", "182.92.68.225", "58.96.175.203"};
	static final String[] WAN_IP_LOOKUP_SERVERS_P2PWIFICAM = {"54.221.213.97", "52.221.17.158", "52.221.17.159", "52.8.0.180", "58.96.170.32", "123.56.143.155", "123.56.143.156", "121.42.208.86", "120.24.37.48"};
	static final String[] WAN_IP_LOOKUP_SERVERS_EYE4 = {"52.8.110.102", "114.55.218.176", "47.91.90.222", "107.20.134.235", "50.16.197.146", "54.223.48.100"};

	/**
	 * Resolves the camera's reachable UDP endpoint. The parsed ID parts stay in fields because
	 * connect writes them into its hello packet.
	 */
	static class WanLookup {
		int _iClientUdpPort;
		byte[] _clientUdpIp = new byte[4];
		String _strRouterUdpIp;
		int _iRouterUdpPort;
		String _strCameraWanIp;
		int _iCameraWanPort;
		String _strCameraLanIp;
		int _iCameraLanPort;
		/**
		 * Set when the camera's WAN address equals our own public address as reported by the
		 * lookup servers, meaning both sit behind the same router; the LAN endpoint is then used
		 * instead.
		 */
		boolean _bUseCameraLanIpPort;
		String _strUid;
		String _strIdPrefix;
		int _iIdMiddle;
		String _strIdPostfix;
		int _iVersion;

		/**
		 * Splits the host into prefix, numeric middle and postfix. "HZD-123456-ABCDE" gives "HZD",
		 * 123456 and "ABCDE". A 14-character host splits 3+6+5, and a 15-character one splits
		 * 4+6+5, so "VSTC123456ABCDE" gives "VSTC", 123456 and "ABCDE". Any other shape, or a
		 * leading dash, leaves _strIdPrefix null, and the lookup then returns null.
		 */
		WanLookup(String strUrlRoot, int iVersion) {
			_strUid = strUrlRoot;
			Ptr<String> pHost = new Ptr<String>();
			WebCamUtils.getHostAndPortFromUrl(strUrlRoot, -1, pHost, null, null);
			String strUid = pHost.get();
			if (strUid.contains("-")) {
				int iDashFirst = strUid.indexOf('-');
				int iDashLast = strUid.lastIndexOf('-');
				if (iDashFirst > 0 && iDashLast > 0) {
					_strIdPrefix = pHost.get().substring(0, iDashFirst);
					String strIdMiddle = pHost.get().substring(iDashFirst + 1, iDashLast);
					_iIdMiddle = StringUtils.toint(strIdMiddle);
					_strIdPostfix = pHost.get().substring(iDashLast + 1);
				}
			} else if (strUid.length() == 14) {
				_strIdPrefix = pHost.get().substring(0, 3);
				String strIdMiddle = pHost.get().substring(3, 9);
				_iIdMiddle = StringUtils.toint(strIdMiddle);
				_strIdPostfix = pHost.get().substring(9);
			} else if (strUid.length() == 15) {
				_strIdPrefix = pHost.get().substring(0, 4);
				String strIdMiddle = pHost.get().substring(4, 10);
				_iIdMiddle = StringUtils.toint(strIdMiddle);
				_strIdPostfix = pHost.get().substring(10);
			}
			_iVersion = iVersion;
		}

		/**
		 * Works in two phases on one socket. First it sends a bare probe to every server and waits
		 * for a type 1 reply carrying our own public address and port. Then it sends the ID query
		 * to every server and collects type 64 replies until both a LAN and a WAN endpoint are
		 * known or 15 seconds pass. An IOException, including a receive timeout, is logged and the
		 * method falls through to whatever was collected.
		 */
		String getCameraUdpIpPort(Ptr<Integer> pPort) {
			String strCameraUdpIpPort = null;
			if (_strIdPrefix != null) {
				DatagramSocket socket = null;
				String[] LOOKUP_SERVERS;
				if (_iVersion == 1) {
					LOOKUP_SERVERS = WAN_IP_LOOKUP_SERVERS_P2PCAMHD;
				} else if (_iVersion == 2) {
					LOOKUP_SERVERS = WAN_IP_LOOKUP_SERVERS_P2PWIFICAM;
				} else {
					LOOKUP_SERVERS = WAN_IP_LOOKUP_SERVERS_EYE4;
				}
				byte[] buf = ResourceUtils.getReadBuf();
				try {
					socket = new DatagramSocket();
					// One-second socket timeout; recv retries across these timeouts up to its own
					// ten-second limit.
					socket.setSoTimeout(1000);
					for (int i = 0; i < LOOKUP_SERVERS.length && !WebCamUtils.isThreadCancelled(); i++) {
						String strLookupIp = LOOKUP_SERVERS[i];
						InetAddress inet = InetAddress.getByName(strLookupIp);
						// The probe is only the 4-byte header with no payload, sent to port 32100.
						int iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(buf, (byte) 0x00, 0);
						DatagramPacket packetUdp = new DatagramPacket(buf, iOffset + 0, inet, 32100);
						socket.send(packetUdp);
					}
					long lStart = System.currentTimeMillis();
					do {
						Ptr<Integer> pLength = new Ptr<Integer>();
						int iOffset = readUntilRawResponse(socket, buf, 1, pLength);
						if (iOffset > 0) {
							_strRouterUdpIp = String.format("%1$d.%2$d.%3$d.%4$d", (int) buf[11] & 0xff, (int) buf[10] & 0xff, (int) buf[9] & 0xff, (int) buf[8] & 0xff);
							_iRouterUdpPort = ByteUtils.convert2BytesLittleEndianToInt(buf, 6);
							// Our own socket address and port are kept because versions 2 and 3
							// write them into the ID query.
							byte[] localIp = socket.getLocalAddress().getAddress();
							System.arraycopy(localIp, 0, _clientUdpIp, 0, 4);
							_iClientUdpPort = socket.getLocalPort();
							break;
						}
					} while ((System.currentTimeMillis() - lStart < 10000 && !WebCamUtils.isThreadCancelled()));

					if (_strRouterUdpIp != null && !WebCamUtils.isThreadCancelled()) {
						for (int i = 0; i < LOOKUP_SERVERS.length && !WebCamUtils.isThreadCancelled(); i++) {
							InetAddress inet = InetAddress.getByName(LOOKUP_SERVERS[i]);
							byte[] GET_IP;
							if (_iVersion == 1) {
								GET_IP = GET_WAN_IP_PORT;
							} else {
								GET_IP = GET_WAN_IP_PORT_V2;
							}
							// Query layout: the header, then the template, with the ID prefix
							// written at 4, the middle big-endian at 12 and the postfix at 16, all
							// over the template's zero bytes.
							int iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(buf, (byte) 0x20, GET_IP.length);
							System.arraycopy(GET_IP, 0, buf, iOffset, GET_IP.length);
							byte[] bufField = _strIdPrefix.getBytes();
							System.arraycopy(bufField, 0, buf, 4, bufField.length);
							ByteUtils.writeIntTo4BytesBigEndian(_iIdMiddle, buf, 12);
							bufField = _strIdPostfix.getBytes();
							System.arraycopy(bufField, 0, buf, 16, bufField.length);
							// Version 1 adds nothing. Version 2 adds our port little-endian at 26
							// and our IPv4 address reversed at 28-31. Other versions add only the
							// port.
							if (_iVersion == 1) {
								// nothing
							} else if (_iVersion == 2) {
								ByteUtils.writeIntTo2BytesLittleEndian(_iClientUdpPort, buf, 26);
								buf[28] = _clientUdpIp[3];
								buf[29] = _clientUdpIp[2];
								buf[30] = _clientUdpIp[1];
								buf[31] = _clientUdpIp[0];
							} else {
								ByteUtils.writeIntTo2BytesLittleEndian(_iClientUdpPort, buf, 26);
							}
							DatagramPacket packetUdp = new DatagramPacket(buf, iOffset + GET_IP.length, inet, 32100);
							socket.send(packetUdp);
						}
						lStart = System.currentTimeMillis();
						do {
							Ptr<Integer> pLength = new Ptr<Integer>();
							if (readUntilRawResponse(socket, buf, 64, pLength) > 0) {
								String strIp = String.format("%1$d.%2$d.%3$d.%4$d", (int) buf[11] & 0xff, (int) buf[10] & 0xff, (int) buf[9] & 0xff, (int) buf[8] & 0xff);
								int iPort = ByteUtils.convert2BytesLittleEndianToInt(buf, 6);
								int iAddr0 = (int) buf[11] & 0xff;
								int iAddr1 = (int) buf[10] & 0xff;
								// An address whose first byte is 10 or 192, or that falls in
								// 172.16 to 172.31, is kept as the LAN endpoint; any other address
								// is a WAN candidate.
								if (iAddr0 == 10 || iAddr0 == 192 || (iAddr0 == 172 && iAddr1 >= 16 && iAddr1 < 32)) {
									_strCameraLanIp = strIp;
									_iCameraLanPort = iPort;
								} else {
									// A reply carrying this literal address never sets the WAN
									// endpoint.
									if (!StringUtils.equals("12.34.56.78", strIp)) {
										_strCameraWanIp = strIp;
										_iCameraWanPort = iPort;
										if (StringUtils.equals(_strRouterUdpIp, strIp)) {
											_bUseCameraLanIpPort = true;
										}
									}
								}
							}
						} while ((_strCameraLanIp == null || _strCameraWanIp == null) && System.currentTimeMillis() - lStart < 15000 && !WebCamUtils.isThreadCancelled());

					} else {
						// Without our own public address there is nothing to compare against. The
						// finally block still closes the socket on this return.
						return null;
					}
				} catch (IOException e) {
					Log.e(TAG, "get wan ip error", e);
				} finally {
					CloseUtils.close(socket);
				}

				// When the LAN endpoint is not preferred, the WAN endpoint is returned, which is
				// still null if no WAN reply arrived; connect checks for that null.
				if (_bUseCameraLanIpPort) {
					strCameraUdpIpPort = _strCameraLanIp;
					pPort.set(_iCameraLanPort);
				} else {
					strCameraUdpIpPort = _strCameraWanIp;
					pPort.set(_iCameraWanPort);
				}
			}
			return strCameraUdpIpPort;
		}

		/**
		 * Reads up to 50 datagrams and returns offset 4 for the first one of the expected type. A
		 * datagram without the marker, or one shorter than 4 bytes, ends the search with -1. A
		 * receive timeout propagates as an IOException. Pings (0xe0) are answered with 0xe1 only
		 * on a connected socket, because the reply packet carries no address.
		 */
		static int readUntilRawResponse(DatagramSocket socket, byte[] buf, int iTypeExpected, Ptr<Integer> pLength) throws IOException {
			int output = -1;
			Ptr<Integer> pType = new Ptr<Integer>();
			int iMaxTries = 50;
			for (int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
				int iOffset = readRawResponse(socket, buf, pType, pLength);
				if (iOffset < 0) {
					break;
				} else {
					int iType = pType.get();
					if (iType == iTypeExpected) {
						output = iOffset;
						break;
					} else if (iType == 0xe0) {
						if (socket.isConnected()) {
							iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(buf, (byte) 0xe1, 0);
							DatagramPacket packetUdp = new DatagramPacket(buf, iOffset + 0);
							socket.send(packetUdp);
						}
					}
				}
			}

			return output;
		}

	}

	/**
	 * One connected socket carries three reassembly channels keyed by byte 5 of a data packet: 0
	 * for HTTP responses, 1 for video and 2 for audio. Each channel keeps an expected message id,
	 * a total length (-1 while no message is in progress), a fill offset, a destination buffer and
	 * early-fragment slots. Video and audio storage is allocated on the first fragment of that
	 * channel.
	 */
	static class WanUdpProxy {

		DatagramSocket _s;
		int _iNextMsgId = 0;
		/**
		 * Scratch buffer for every received datagram, saved-fragment fetches, acks and pings; a
		 * fragment's data must be copied out before the next send rebuilds this buffer.
		 */
		byte[] _bufTemp;

		int _iHttpResponseMsgId = 0;
		int _iHttpResponseTotalLength = -1;
		int _iHttpResponseOffset = 0;
		byte[] _bufHttp;
		byte[] _bufSendHttp;
		UdpPacketBuffer _httpBuffers;

		int _iStreamMsgId = 0;
		int _iStreamPacketTotalLength = -1;
		int _iStreamPacketOffset = 0;
		byte[] _bufStream;
		UdpPacketBuffer _streamBuffers;

		int _iAudioMsgId = 0;
		int _iAudioPacketTotalLength = -1;
		int _iAudioPacketOffset = 0;
		byte[] _bufAudio;
		UdpPacketBuffer _audioBuffers;

		/**
		 * Times of the last ping sent and the last pong received. disconnect sets _lLastPong to -1
		 * as a stop flag that ends readUntilCompleteResponse and blocks further pong updates.
		 */
		long _lLastPing;
		long _lLastPong;
		String _strUsername;
		String _strPassword;
		/**
		 * Credentials under two pairs of parameter names, ending in '&', appended to every request
		 * without escaping.
		 */
		String _strAuthPostfix;
		WanLookup _wanLookup;
		int _iVersion;

		/**
		 * No network activity happens here; connect must succeed before any request is sent.
		 */
		WanUdpProxy(String strUrlRoot, String strUsername, String strPassword, int iVersion) {
			_iVersion = iVersion;
			_wanLookup = new WanLookup(strUrlRoot, iVersion);

			_strUsername = strUsername;
			_strPassword = strPassword;
			_strAuthPostfix = String.format("loginuse=%1$s&loginpas=%2$s&user=%3$s&pwd=%4$s&", strUsername, strPassword, strUsername, strPassword);
			_bufSendHttp = new byte[65536];
			_bufTemp = new byte[65536];
			_bufHttp = new byte[65536];
			_httpBuffers = new UdpPacketBuffer(5);
			_bufStream = null;
			_streamBuffers = null;
			_bufAudio = null;
			_audioBuffers = null;
		}

		/**
		 * Builds a type 0xd0 packet: 0xd1 at 4, our big-endian id at 6, bytes 1 and 10 at 8-9, the
		 * request length little-endian at 12 and the text at 16. Byte 5 stays 0 from the fill,
		 * which selects the HTTP channel. A 20-byte request gives a 36-byte datagram. Repeated
		 * sends reuse the same id. Nothing is sent when no socket is open.
		 */
		void sendHttpRequest(String strRequest, int iNumberOfTimes) throws IOException {
			if (_s != null) {
				synchronized (this) {
					int iMsgId = _iNextMsgId;
					_iNextMsgId++;

					byte[] bufRequest = strRequest.getBytes();
					int iDataLength = 12 + bufRequest.length;
					int iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(_bufSendHttp, (byte) 0xd0, iDataLength);
					Arrays.fill(_bufSendHttp, iOffset, iOffset + iDataLength, (byte) 0x00);
					_bufSendHttp[4] = (byte) 0xd1;
					ByteUtils.writeIntTo2BytesBigEndian(iMsgId, _bufSendHttp, 6);
					_bufSendHttp[8] = 1;
					_bufSendHttp[9] = 10;
					ByteUtils.writeIntTo2BytesLittleEndian(bufRequest.length, _bufSendHttp, 12);
					System.arraycopy(bufRequest, 0, _bufSendHttp, 16, bufRequest.length);
					DatagramPacket packetUdp = new DatagramPacket(_bufSendHttp, iOffset + iDataLength);

					for (int i = 0; i < iNumberOfTimes; i++) {
						_s.send(packetUdp);
					}
				}
			}
		}

		void sendHttpRequest(String strRequest) throws IOException {
			sendHttpRequest(strRequest, 1);
		}

		/**
		 * Complete once the collected bytes reach the total taken from the first fragment; a total
		 * of zero or less never counts.
		 */
		boolean isHttpResponseComplete() {
			return _iHttpResponseTotalLength > 0 && _iHttpResponseOffset >= _iHttpResponseTotalLength;
		}

		boolean isStreamPacketComplete() {
			return _iStreamPacketTotalLength > 0 && _iStreamPacketOffset >= _iStreamPacketTotalLength;
		}

		boolean isAudioPacketComplete() {
			return _iAudioPacketTotalLength > 0 && _iAudioPacketOffset >= _iAudioPacketTotalLength;
		}

		/**
		 * Returns the shared buffer itself and resets the counters, so the data stays valid only
		 * until the next HTTP fragment is written. The length reported is the total from the first
		 * fragment.
		 */
		byte[] getHttpResponse(Ptr<Integer> pLength) {
			byte[] output = _bufHttp;
			if (pLength != null) {
				pLength.set(_iHttpResponseTotalLength);
			}
			resetHttpResponse();
			return output;
		}

		synchronized void resetHttpResponse() {
			_iHttpResponseTotalLength = -1;
			_iHttpResponseOffset = 0;
		}

		/**
		 * Returns the shared video buffer; same rules as getHttpResponse.
		 */
		byte[] getStreamPacket(Ptr<Integer> pLength) {
			byte[] output = _bufStream;
			if (pLength != null) {
				pLength.set(_iStreamPacketTotalLength);
			}
			resetStreamPacket();
			return output;
		}

		synchronized void resetStreamPacket() {
			_iStreamPacketTotalLength = -1;
			_iStreamPacketOffset = 0;
		}

		/**
		 * Returns the shared audio buffer; same rules as getHttpResponse.
		 */
		byte[] getAudioPacket(Ptr<Integer> pLength) {
			byte[] output = _bufAudio;
			if (pLength != null) {
				pLength.set(_iAudioPacketTotalLength);
			}
			resetAudioPacket();
			return output;
		}

		synchronized void resetAudioPacket() {
			_iAudioPacketTotalLength = -1;
			_iAudioPacketOffset = 0;
		}

		/**
		 * The 6-byte ack payload is 0xd1, the channel, a big-endian count of 1 and the big-endian
		 * message id. Creating the packet before filling the buffer works because the packet
		 * refers to the same array.
		 */
		void sendAck(DatagramSocket socket, byte bSubType, int iMsgId) throws IOException {
			int iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(_bufTemp, (byte) 0xd1, 6);
			DatagramPacket packetUdp = new DatagramPacket(_bufTemp, iOffset + 6);
			_bufTemp[4] = (byte) 0xd1;
			_bufTemp[5] = bSubType;
			ByteUtils.writeIntTo2BytesBigEndian(1, _bufTemp, 6);
			ByteUtils.writeIntTo2BytesBigEndian(iMsgId, _bufTemp, 8);
			socket.send(packetUdp);
		}

		/**
		 * Takes the saved packet iMsgId out of buffers into _bufTemp and sets its type and payload
		 * length; the header length (4), or 0 when no such packet is saved.
		 */
		int fetchSavedPacket(UdpPacketBuffer buffers, int iMsgId, Ptr<Integer> pType, Ptr<Integer> pLength) {
			int iLength = buffers.fetchUdpPacket(iMsgId, _bufTemp, 0);
			if (iLength <= 0)
				return 0;
			pType.set(_bufTemp[1] & 0xff);
			pLength.set(iLength - 4);
			return 4;
		}

		/**
		 * Runs up to 200 steps. Each step takes the expected fragment from the saved slots, in the
		 * order video, HTTP, audio, or else reads one datagram. An ahead fragment is parked and
		 * acked. The expected fragment is appended and acked, and the expected id advances. A
		 * fragment behind the expected one is dropped without an ack. Returns true once any
		 * channel completes. It returns false on a timeout, a bad datagram, cancellation, the stop
		 * flag, a dead link or exhausted tries.
		 */
		boolean readUntilCompleteResponse() {
			boolean output = false;

			try {
				Ptr<Integer> pType = new Ptr<Integer>();
				Ptr<Integer> pLength = new Ptr<Integer>();
				int iMaxTries = 200;
				for (int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled() && _lLastPong >= 0; i++) {
					int iOffset = 0;
					if (_streamBuffers != null)
						iOffset = fetchSavedPacket(_streamBuffers, _iStreamMsgId, pType, pLength);
					if (iOffset == 0)
						iOffset = fetchSavedPacket(_httpBuffers, _iHttpResponseMsgId, pType, pLength);
					if (iOffset == 0 && _audioBuffers != null)
						iOffset = fetchSavedPacket(_audioBuffers, _iAudioMsgId, pType, pLength);
					if (iOffset == 0) {
						iOffset = readRawResponse(_s, _bufTemp, pType, pLength);
					}
					if (iOffset < 0) {
						break;
					} else {
						int iType = pType.get();
						if (iType == 0xd0) {
							// A datagram whose declared length exceeds the scratch buffer is
							// skipped unacked, keeping later offsets inside the buffer.
							if (iOffset + pLength.get() > _bufTemp.length) {
								continue;
							}
							int iChannel = _bufTemp[5];
							int iMsgId = ByteUtils.convert2BytesBigEndianToInt(_bufTemp, 6);
							if (iChannel == 0) {
								// Fragment ahead of the expected one: it is parked and acked at
								// once. When no slot is free, the current message is abandoned,
								// the expected id jumps to this fragment's id and the slots are
								// emptied.
								if (iMsgId > _iHttpResponseMsgId) {
									int iIndex = _httpBuffers.tryToSaveUdpPacket(iMsgId, _bufTemp, 0, iOffset + pLength.get());
									if (iIndex < 0) {
										resetHttpResponse();
										_iHttpResponseMsgId = iMsgId;
										_httpBuffers.clear();
									}
									sendAck(_s, (byte) 0x00, iMsgId);
									continue;
								} else if (iMsgId == _iHttpResponseMsgId) {
									synchronized (this) {
										if (_iHttpResponseTotalLength < 0) {
											// The first fragment of a response has 1,10 at 8-9, a
											// little-endian total at 12 and data from 16, so the
											// data is the payload minus 12 bytes (a 112-byte
											// payload gives 100 data bytes). Without that marker
											// the fragment is still acked and the id still
											// advances, while the total stays -1.
											if (_bufTemp[8] == 1 && _bufTemp[9] == 10) {
												_iHttpResponseTotalLength = ByteUtils.convert2BytesLittleEndianToInt(_bufTemp, 12);
												iOffset = 16;
												int iDataLength = pLength.get() - 12;
												// A declared length that would overflow either
												// buffer resets the message instead of throwing.
												if (CameraKkmoonTpC537TP2P.canCopy(_bufTemp, iOffset, _bufHttp, _iHttpResponseOffset, iDataLength)) {
													System.arraycopy(_bufTemp, iOffset, _bufHttp, _iHttpResponseOffset, iDataLength);
													_iHttpResponseOffset += iDataLength;
												} else {
													resetHttpResponse();
												}
											}
										} else {
											// A continuation fragment carries data right after the
											// 4-byte data header at offset 8, so the data is the
											// payload minus 4 bytes.
											iOffset = 8;
											int iDataLength = pLength.get() - 4;
											if (CameraKkmoonTpC537TP2P.canCopy(_bufTemp, iOffset, _bufHttp, _iHttpResponseOffset, iDataLength)) {
												System.arraycopy(_bufTemp, iOffset, _bufHttp, _iHttpResponseOffset, iDataLength);
												_iHttpResponseOffset += iDataLength;
											} else {
												resetHttpResponse();
											}
										}
										sendAck(_s, (byte) 0x00, _iHttpResponseMsgId);
										// The expected id wraps at 16 bits, so 65535 is followed
										// by 0.
										_iHttpResponseMsgId = ((_iHttpResponseMsgId + 1) & 0xffff);
									}
								}
							} else if (iChannel == 1) {
								// The 200 KiB frame buffer and 10 slots are allocated on the first
								// video fragment.
								if (_bufStream == null) {
									_bufStream = ResourceUtils.getArrayMinSize(200 * 1024);
									_streamBuffers = new UdpPacketBuffer(10);
								}
								if (iMsgId > _iStreamMsgId) {
									int iIndex = _streamBuffers.tryToSaveUdpPacket(iMsgId, _bufTemp, 0, iOffset + pLength.get());
									if (iIndex < 0) {
										resetStreamPacket();
										_iStreamMsgId = iMsgId;
										_streamBuffers.clear();
									}
									sendAck(_s, (byte) 0x01, iMsgId);
									continue;
								} else if (iMsgId == _iStreamMsgId) {
									synchronized (this) {
										if (_iStreamPacketTotalLength < 0) {
											// The first video fragment has 0x55 0xaa at 8-9 and a
											// 32-bit total built from little-endian halves at 24
											// and 26. Halves 0x1000 and 0x0001 give 0x11000, which
											// is 69632 bytes. Data starts at 40, so 36 payload
											// bytes are header.
											if (_bufTemp[8] == (byte) 0x55 && _bufTemp[9] == (byte) 0xaa) {
												_iStreamPacketTotalLength = ByteUtils.convert2BytesLittleEndianToInt(_bufTemp, 24) | (ByteUtils.convert2BytesLittleEndianToInt(_bufTemp, 26) << 16);
												iOffset = 40;
												int iDataLength = pLength.get() - 36;
												if (CameraKkmoonTpC537TP2P.canCopy(_bufTemp, iOffset, _bufStream, _iStreamPacketOffset, iDataLength)) {
													System.arraycopy(_bufTemp, iOffset, _bufStream, _iStreamPacketOffset, iDataLength);
													_iStreamPacketOffset += iDataLength;
												} else {
													resetStreamPacket();
												}
											}
										} else {
											iOffset = 8;
											int iDataLength = pLength.get() - 4;
											if (CameraKkmoonTpC537TP2P.canCopy(_bufTemp, iOffset, _bufStream, _iStreamPacketOffset, iDataLength)) {
												System.arraycopy(_bufTemp, iOffset, _bufStream, _iStreamPacketOffset, iDataLength);
												_iStreamPacketOffset += iDataLength;
											} else {
												resetStreamPacket();
											}
										}
										sendAck(_s, (byte) 0x01, _iStreamMsgId);
										_iStreamMsgId = ((_iStreamMsgId + 1) & 0xffff);
									}
								}
							} else if (iChannel == 2) {
								if (_bufAudio == null) {
									_bufAudio = ResourceUtils.getArrayMinSize(32 * 1024 * 2);
									_audioBuffers = new UdpPacketBuffer(10);
								}
								if (iMsgId > _iAudioMsgId) {
									int iIndex = _audioBuffers.tryToSaveUdpPacket(iMsgId, _bufTemp, 0, iOffset + pLength.get());
									if (iIndex < 0) {
										resetAudioPacket();
										_iAudioMsgId = iMsgId;
										_audioBuffers.clear();
									}
									sendAck(_s, (byte) 0x02, iMsgId);
									continue;
								} else if (iMsgId == _iAudioMsgId) {
									synchronized (this) {
										if (_iAudioPacketTotalLength < 0) {
											if (_bufTemp[8] == (byte) 0x55 && _bufTemp[9] == (byte) 0xaa) {
												// Unlike video, the audio total is only the 16-bit
												// value at 24; the buffer is 64 KiB.
												_iAudioPacketTotalLength = ByteUtils.convert2BytesLittleEndianToInt(_bufTemp, 24);
												iOffset = 40;
												int iDataLength = pLength.get() - 36;
												if (CameraKkmoonTpC537TP2P.canCopy(_bufTemp, iOffset, _bufAudio, _iAudioPacketOffset, iDataLength)) {
													System.arraycopy(_bufTemp, iOffset, _bufAudio, _iAudioPacketOffset, iDataLength);
													_iAudioPacketOffset += iDataLength;
												} else {
													resetAudioPacket();
												}
											}
										} else {
											iOffset = 8;
											int iDataLength = pLength.get() - 4;
											if (CameraKkmoonTpC537TP2P.canCopy(_bufTemp, iOffset, _bufAudio, _iAudioPacketOffset, iDataLength)) {
												System.arraycopy(_bufTemp, iOffset, _bufAudio, _iAudioPacketOffset, iDataLength);
												_iAudioPacketOffset += iDataLength;
											} else {
												resetAudioPacket();
											}
										}
										sendAck(_s, (byte) 0x02, _iAudioMsgId);
										_iAudioMsgId = ((_iAudioMsgId + 1) & 0xffff);
									}
								}
							}
						} else if (iType == 0xe0) {
							iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(_bufTemp, (byte) 0xe1, 0);
							DatagramPacket packetUdp = new DatagramPacket(_bufTemp, iOffset + 0);
							_s.send(packetUdp);
						} else if (iType == 0xe1) {
							// Skipped once disconnect has set -1, so the stop flag survives.
							if (_lLastPong >= 0) {
								_lLastPong = System.currentTimeMillis();
							}
						}
						// Every five seconds the link is checked. If a ping is outstanding and no
						// pong has arrived since, the link is treated as dead and the call returns
						// false; otherwise a new ping goes out. Since connect zeroes _lLastPing,
						// the first step after connecting always sends one.
						if (System.currentTimeMillis() - _lLastPing > 5000) {
							if (_lLastPing > 0 && _lLastPong - _lLastPing < 0) {
								break;
							} else {
								iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(_bufTemp, (byte) 0xe0, 0);
								DatagramPacket packetUdp = new DatagramPacket(_bufTemp, iOffset + 0);
								_s.send(packetUdp);
								_lLastPing = System.currentTimeMillis();
							}
						}
						// The caller must take or reset the finished message; otherwise the next
						// call returns after a single datagram.
						if (isHttpResponseComplete() || isStreamPacketComplete() || isAudioPacketComplete()) {
							output = true;
							break;
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "readUntilCompleteResponse error", e);
			}

			return output;
		}

		/**
		 * Resolves the endpoint, which can block for many seconds, then opens a connected socket
		 * with a 1-second timeout. It sends the type 0x41 hello carrying the ID, waits for 0x42,
		 * sends a ping and logs in through check_user.cgi. Success requires result 0; any other
		 * result records a 401 as the last URL response. Every failure path closes the socket in
		 * finally.
		 */
		synchronized boolean connect() {
			boolean output = false;
			try {
				Ptr<Integer> pPort = new Ptr<Integer>();
				String strIp = _wanLookup.getCameraUdpIpPort(pPort);
				if (strIp != null) {
					InetAddress inet = InetAddress.getByName(strIp);
					_s = new DatagramSocket();
					_s.setSoTimeout(1000);
					_s.connect(inet, pPort.get());
					_lLastPing = 0;
					_lLastPong = 0;
					Ptr<Integer> pLength = new Ptr<Integer>();
					// Hello payload: 20 bytes with the prefix at 4, the middle big-endian at 12
					// and the postfix at 16.
					int iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(_bufHttp, (byte) 0x41, 20);
					Arrays.fill(_bufHttp, 4, 20, (byte) 0x00);
					byte[] bufField = _wanLookup._strIdPrefix.getBytes();
					System.arraycopy(bufField, 0, _bufHttp, 4, bufField.length);
					ByteUtils.writeIntTo4BytesBigEndian(_wanLookup._iIdMiddle, _bufHttp, 12);
					bufField = _wanLookup._strIdPostfix.getBytes();
					System.arraycopy(bufField, 0, _bufHttp, 16, bufField.length);
					DatagramPacket packetUdp = new DatagramPacket(_bufHttp, iOffset + 20);
					_s.send(packetUdp);
					_s.send(packetUdp);
					if (WanLookup.readUntilRawResponse(_s, _bufHttp, 0x42, pLength) >= 0) {
						iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(_bufHttp, (byte) 0xe0, 0);
						packetUdp = new DatagramPacket(_bufHttp, iOffset + 0);
						_s.send(packetUdp);
						String strUrl = String.format("/check_user.cgi?%1$s", _strAuthPostfix);
						String strResponse = loadHttpText(strUrl);
						// The value between "result=" and ";" is trimmed and parsed, and -1 is
						// used when it is absent or not a number.
						String strValue = StringUtils.getValueBetween(strResponse, "result=", ";");
						if (strValue != null) {
							strValue = strValue.trim();
						}
						int iResult = StringUtils.toint(strValue, -1);
						if (iResult == 0) {
							output = true;
						} else {
							WebCamUtils.getLastUrlResponse().set(null, 401, null);
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
			} finally {
				if (!output) {
					close();
				}
			}
			return output;
		}

		/**
		 * Returns null when the loop ended on a video or audio message instead of the HTTP reply.
		 * The text is decoded with the platform default charset.
		 */
		String loadHttpText(String strUrl) throws IOException {
			String text = null;
			String strRequest = "GET " + strUrl;
			sendHttpRequest(strRequest);
			if (readUntilCompleteResponse() && isHttpResponseComplete()) {
				Ptr<Integer> pLength = new Ptr<Integer>();
				byte[] buf = getHttpResponse(pLength);
				if (buf != null) {
					text = new String(buf, 0, pLength.get());
				}
			}
			return text;
		}

		/**
		 * A send failure yields null without reading anything.
		 */
		Bitmap loadHttpBitmap(String strUrl) {
			Bitmap bitmap = null;
			String strRequest = "GET " + strUrl;
			try {
				sendHttpRequest(strRequest);
			} catch (Exception ignore) {
				return bitmap;
			}

			if (readUntilCompleteResponse() && isHttpResponseComplete()) {
				Ptr<Integer> pLength = new Ptr<Integer>();
				byte[] buf = getHttpResponse(pLength);
				if (buf != null) {
					bitmap = WebCamUtils.decodeBitmapFromBuf(buf, 0, 1);
				}
			}

			return bitmap;
		}

		/**
		 * streamid=10 starts video, and version 3 also passes the substream index; streamid=16
		 * stops it.
		 */
		void sendStartVideoStream(int iSubStream) throws IOException {
			String strRequest;
			if (_iVersion < 3) {
				strRequest = String.format("GET /livestream.cgi?streamid=10&%1$s", _strAuthPostfix);
			} else {
				strRequest = String.format("GET /livestream.cgi?streamid=10&substream=%1$d&%2$s", iSubStream, _strAuthPostfix);
			}
			sendHttpRequest(strRequest);
		}

		void sendStopVideoStream() throws IOException {
			String strRequest = String.format("GET /livestream.cgi?streamid=16&%1$s", _strAuthPostfix);
			sendHttpRequest(strRequest);
		}

		void sendStartAudioStream() throws IOException {
			String strRequest = String.format("GET /audiostream.cgi?streamid=1&%1$s", _strAuthPostfix);
			sendHttpRequest(strRequest);
		}

		void sendStopAudioStream() throws IOException {
			String strRequest = String.format("GET /audiostream.cgi?streamid=16&%1$s", _strAuthPostfix);
			sendHttpRequest(strRequest);
		}

		/**
		 * Sends a type 0xf0 packet as best effort, then closes. Repeat calls do nothing because _s
		 * becomes null.
		 */
		synchronized void close() {
			if (_s != null) {
				try {
					int iOffset = CameraKkmoonTpC537TP2P.getUdpHeader(_bufHttp, (byte) 0xf0, 0);
					DatagramPacket packetUdp = new DatagramPacket(_bufHttp, iOffset + 0);
					_s.send(packetUdp);
				} catch (Exception ignore) {
				}
				_s.close();
				_s = null;
			}
		}
	}

	/**
	 * Shared by the frame and PTZ methods; it is created under the camera's lock and is null while
	 * disconnected.
	 */
	WanUdpProxy _udpProxy;
	/**
	 * In PTZ-only mode, each PTZ command opens its own proxy and closes it afterwards.
	 */
	boolean _bUseAsPtzDriverOnly;
	boolean _bVideoStreamStarted;
	boolean _bAudioStreamStarted;
	/**
	 * Set to 1, 2 or 3 from the make/model. It selects the lookup servers, the ID query template
	 * and its extra fields, and the request forms.
	 */
	int _iVersion;


	// @formatter:off
	static final byte[] GET_WAN_IP_PORT = {
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x2a, (byte) 0xcd, 0x0f, 0x02, 0x00, 0x0a,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};

	/**
	 * Query templates written after the header, with the ID fields and client address written over
	 * their zeros; version 1 uses the first template and all other versions use this one.
	 */
	static final byte[] GET_WAN_IP_PORT_V2 = {
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	// @formatter:on

	public CameraKkmoonTpC537TP2P(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		// The URL is uppercased so the ID parse sees uppercase letters; a null URL stays null.
		super(cameraProvider, (strUrlRoot == null ? null : strUrlRoot.toUpperCase()), strUsername, strPassword);
		setCodec(0, 0);
		String strMakeModel = cameraProvider.getCameraMakeModel();
		// The third cloud-ID constant gives version 3 and the second gives 2; any other
		// make/model, including this driver's own model entry, gives 1.
		if (CAMERA_P2P_EYE4.equals(strMakeModel)) {
			_iVersion = 3;
		} else if (CAMERA_P2P_P2PWIFICAM.equals(strMakeModel)) {
			_iVersion = 2;
		} else {
			_iVersion = 1;
		}
	}

	/**
	 * Bounds are checked by subtraction so no sum can overflow. For example, a 65536-byte source
	 * at offset 40 fails for a length of 65500, because 65500 > 65496.
	 */
	private static boolean canCopy(byte[] src, int iSrcOffset, byte[] dest, int iDestOffset, int iLength) {
		return iLength >= 0 && iSrcOffset >= 0 && iDestOffset >= 0 && iLength <= src.length - iSrcOffset && iLength <= dest.length - iDestOffset;
	}

	/**
	 * Every packet starts with marker 0xf1, the type and a big-endian payload length, and the
	 * method returns the header size.
	 */
	static int getUdpHeader(byte[] buf, byte bType, int iLength) {
		buf[0] = (byte) 0xf1;
		buf[1] = bType;
		ByteUtils.writeIntTo2BytesBigEndian(iLength, buf, 2);
		return 4;
	}

	/**
	 * Retries the receive across socket timeouts until a datagram arrives, the thread is cancelled
	 * or lTimeoutMillis elapses, then rethrows the last timeout. With a 1-second socket timeout
	 * and 10000 ms, that is about ten attempts. When lTimeoutMillis is 0 or less, lStart stays 0,
	 * so only one attempt is made.
	 */
	static void recv(DatagramSocket socket, DatagramPacket packetUdp, long lTimeoutMillis) throws IOException {
		SocketTimeoutException lastTimeoutException = null;
		long lStart = 0;
		if (lTimeoutMillis > 0) {
			lStart = System.currentTimeMillis();
		}
		do {
			try {
				socket.receive(packetUdp);
				lastTimeoutException = null;
				break;
			} catch (SocketTimeoutException e) {
				lastTimeoutException = e;
			}
		} while (!WebCamUtils.isThreadCancelled() && System.currentTimeMillis() - lStart < lTimeoutMillis);

		if (lastTimeoutException != null) {
			throw lastTimeoutException;
		}
	}

	/**
	 * Returns 4 and reports the type and declared length from the header. A datagram shorter than
	 * 4 bytes or without the marker returns -1 and leaves pType and pLength untouched. The
	 * reported length comes from the header, not from the datagram size.
	 */
	static int readRawResponse(DatagramSocket socket, byte[] buf, Ptr<Integer> pType, Ptr<Integer> pLength) throws IOException {
		int output = -1;
		int iType = -1;
		int iLength = -1;
		DatagramPacket packetUdp = new DatagramPacket(buf, buf.length);
		recv(socket, packetUdp, 10000);
		if (packetUdp.getLength() >= 4 && buf[0] == (byte) 0xf1) {
			output = 4;
			iType = (int) buf[1] & 0xff;
			if (pType != null) {
				pType.set(iType);
			}
			iLength = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
			if (pLength != null) {
				pLength.set(iLength);
			}
		}
		return output;
	}

	/**
	 * Creates the proxy with double-checked locking. When visible, it starts video once, runs up
	 * to 50 rounds and returns the first decoded frame. In those rounds HTTP replies are discarded
	 * and audio blocks go to the player. When not visible, it fetches one snapshot. A null result
	 * or cancellation disconnects, so the next call reconnects.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		if (_udpProxy == null) {
			synchronized (this) {
				if (_udpProxy == null) {
					_udpProxy = new WanUdpProxy(m_strUrlRoot, getUsername(), getPassword(), _iVersion);
					if (!_udpProxy.connect()) {
						// The failed connect has already closed its socket; clearing the reference
						// lets the next call retry.
						_udpProxy = null;
						return null;
					}
					if (bIsVisible) {
						try { // start video connection
							_udpProxy.sendStartVideoStream(1);
							_bVideoStreamStarted = true;
						} catch (IOException e) {
							return null;
						}
					}
				}
			}
		}
		if (_udpProxy != null && bIsVisible) {
			int iMaxTries = 50;
			for (int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
				if (!_udpProxy.readUntilCompleteResponse()) {
					break;
				}
				if (_udpProxy.isStreamPacketComplete()) {
					Ptr<Integer> pLength = new Ptr<Integer>();
					byte[] buf = _udpProxy.getStreamPacket(pLength);
					// A frame that fails to decode keeps the loop reading.
					output = decodeVideoFrame(buf, 0, pLength.get(), iScreenWidth, iScreenHeight);
					if (output != null) {
						break;
					}
				} else if (_udpProxy.isHttpResponseComplete()) {
					// Replies to requests sent over the shared proxy, such as PTZ commands, end up
					// here and are dropped.
					_udpProxy.resetHttpResponse();
				} else if (_udpProxy.isAudioPacketComplete()) {
					Ptr<Integer> pLength = new Ptr<Integer>();
					byte[] buf = _udpProxy.getAudioPacket(pLength);
					// _audio is checked again under its lock before a block is pushed.
					if (_audio != null) {
						synchronized (_audioLock) {
							if (_audio != null && _audio instanceof AudioPushBlocks) {
								AudioPushBlocks audioPushBlocks = (AudioPushBlocks) _audio;
								audioPushBlocks.addPlaybackBlock(buf, 0, pLength.get());
							}
						}
					}
				}
			}
		} else if (_udpProxy != null && !bIsVisible) { // send get snapshot request
			String strUrl;
			if (_iVersion < 3) {
				strUrl = "/snapshot.cgi?" + _udpProxy._strAuthPostfix;
			} else {
				strUrl = "/snapshot.cgi?res=1&" + _udpProxy._strAuthPostfix;
			}
			output = _udpProxy.loadHttpBitmap(strUrl);
		}
		if (output == null || WebCamUtils.isThreadCancelled()) {
			disconnect();
		}

		return output;
	}

	/**
	 * Sets the stop flag first so a running read loop exits. It then sends stop requests for the
	 * streams started and closes the socket, with errors ignored.
	 */
	synchronized void disconnect() {
		if (_udpProxy != null) {
			try {
				_udpProxy._lLastPong = -1;
				if (_bVideoStreamStarted) {
					_udpProxy.sendStopVideoStream();
				}
				if (_bAudioStreamStarted) {
					_udpProxy.sendStopAudioStream();
				}
				_udpProxy.close();
			} catch (Exception ignore) {
			}
		}
		_udpProxy = null;
	}

	@Override
	public void lostFocus() {
		if (_udpProxy != null) {
			disconnect();
			if (!WebCamUtils.isThreadCancelled()) {
				ThreadUtils.sleep(1000);
			}
		}
		super.lostFocus();
	}

	void setUseAsPtzDriverOnly() {
		_bUseAsPtzDriverOnly = true;
	}

	/**
	 * In PTZ-only mode, creates and connects a proxy; otherwise it relies on the one from
	 * getBitmap. Returns whether a proxy exists.
	 */
	synchronized boolean initPtzIfNeeded() {
		if (_bUseAsPtzDriverOnly && _udpProxy == null) {
			_udpProxy = new WanUdpProxy(m_strUrlRoot, getUsername(), getPassword(), _iVersion);
			if (!_udpProxy.connect()) {
				_udpProxy = null;
				return false;
			}
		}
		return (_udpProxy != null);
	}

	synchronized void closePtzIfNeeded() {
		if (_bUseAsPtzDriverOnly && _udpProxy != null) {
			disconnect();
		}
	}

	/**
	 * Command 25 is sent without reading a reply, so true means only that the send did not throw.
	 */
	@Override
	public boolean gotoHomePosition() {
		boolean output = false;
		if (initPtzIfNeeded()) {
			String strUrl = "GET /decoder_control.cgi?command=25";
			strUrl += "&onestep=0&" + _udpProxy._strAuthPostfix;
			try {
				_udpProxy.sendHttpRequest(strUrl);
				output = true;
			} catch (IOException e) {
			} finally {
				closePtzIfNeeded();
			}
		}
		return output;
	}


	@Override
	public boolean gotoPreset(int iPreset) {
		boolean output = false;
		if (initPtzIfNeeded()) {
			// 31, 33, 35, 37, ...
			int iCommand = 31 + (iPreset - 1) * 2;
			String strUrl = "GET /decoder_control.cgi?command=" + iCommand;
			strUrl += "&onestep=0&" + _udpProxy._strAuthPostfix;
			try {
				_udpProxy.sendHttpRequest(strUrl);
				output = true;
			} catch (IOException e) {
			} finally {
				closePtzIfNeeded();
			}
		}
		return output;
	}

	@Override
	public boolean setPreset(int iPreset) {
		boolean output = false;
		if (initPtzIfNeeded()) {
			// 30, 32, 34, 36, ...
			int iCommand = 30 + (iPreset - 1) * 2;
			String strUrl = "GET /decoder_control.cgi?command=" + iCommand;
			strUrl += "&onestep=0&" + _udpProxy._strAuthPostfix;
			try {
				_udpProxy.sendHttpRequest(strUrl);
				output = true;
			} catch (IOException e) {
			} finally {
				closePtzIfNeeded();
			}
		}
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		if (initPtzIfNeeded()) {
			String strUrl = null;
			switch (pan) {
				case Left:
					strUrl = "/decoder_control.cgi?command=4&onestep=0";
					break;
				case Right:
					strUrl = "/decoder_control.cgi?command=6&onestep=0";
					break;
				case Up:
					strUrl = "/decoder_control.cgi?command=0&onestep=0";
					break;
				case Down:
					strUrl = "/decoder_control.cgi?command=2&onestep=0";
					break;
			}
			if (strUrl != null) {
				strUrl = String.format("GET %1$s&%2$s", strUrl, _udpProxy._strAuthPostfix);
				try {
					_udpProxy.sendHttpRequest(strUrl);
					output = true;
				} catch (IOException e) {
				} finally {
					closePtzIfNeeded();
				}
			}
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean output = false;
		if (initPtzIfNeeded()) {
			String strUrl = null;
			switch (pan) {
				case Left:
					strUrl = "/decoder_control.cgi?command=5&onestep=0";
					break;
				case Right:
					strUrl = "/decoder_control.cgi?command=7&onestep=0";
					break;
				case Up:
					strUrl = "/decoder_control.cgi?command=1&onestep=0";
					break;
				case Down:
					strUrl = "/decoder_control.cgi?command=3&onestep=0";
					break;
			}
			if (strUrl != null) {
				strUrl = String.format("GET %1$s&%2$s", strUrl, _udpProxy._strAuthPostfix);
				try {
					_udpProxy.sendHttpRequest(strUrl, 2);
					output = true;
				} catch (IOException e) {
				} finally {
					closePtzIfNeeded();
				}
			}
		}
		return output;
	}

	/**
	 * Only works while connected. Audio blocks then arrive on channel 2 and getBitmap pushes them
	 * into this player, which is returned even if the start request failed.
	 */
	@Override
	public AudioStub createAudio() {
		AudioPushBlocks output = null;
		if (_udpProxy != null) {
			output = new AudioPushBlocks(AudioPushBlocks.ENCODING.ADPCM_ORIG, 2048);
			try {
				_udpProxy.sendStartAudioStream();
				_bAudioStreamStarted = true;
			} catch (IOException e) {
			}
		}
		return output;
	}

	public static final String CAMERA_KKMOON_TP_C537T_P2P = "TP-C517/537 (p2p)";
	public static final String CAMERA_P2P_P2PCAMHD = " P2P Cloud ID (P2PCam_HD)";
	public static final String CAMERA_P2P_P2PWIFICAM = " P2P Cloud ID (P2PWIFICAM)";
	public static final String CAMERA_P2P_EYE4 = " P2P Cloud ID (Eye4)";
	static final int CAPABILITIES = 36879;

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return true;
	}

	/**
	 * The provider uses the P2P protocol, and its comment shows a sample UID in each accepted ID
	 * form.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strName, String strBrand) {
			super(strName, strBrand, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.P2P;
		}

		@Override
		public String getComment() {
			return "Sample UID: HZD-123456-ABCDE, VSTC123456ABCDE";
		}
	}

	/**
	 * A single compatible entry that points to this driver's model constant.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel("KKMOON", "KKMOON " + CAMERA_KKMOON_TP_C537T_P2P, CAMERA_KKMOON_TP_C537T_P2P)};
	}
}
