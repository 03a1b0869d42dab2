package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraDahuaDvr extends CameraStubMpeg4
{
	static final String TAG = CameraDahuaDvr.class.getSimpleName(); 
	static final int DEFAULT_PORT = 37777; 
	
	public static final String CAMERA_ROBOT_AGILITY_DVR_TCPPORT = "Robox Agility DVR";
	public static final String CAMERA_QSEE_QC444_TCPPORT = "Q-See QC444 DVR";
	public static final String CAMERA_QSEE_DVR_TCP = "Q-See DVR w/ TCP Port";
	public static final String CAMERA_WEBSERVICE2_DVR_TCPPORT = "WebService v2.0 DVR";
	public static final String CAMERA_ADATA_APOLLO_HD_TCPPORT = "AData Apollo HD DVR";
	public static final String CAMERA_DAHUA_DH_DVR_TCPPORT = "Dahua DH DVR";
	public static final String CAMERA_XTS_DVR720_TCPPORT = "XTS DVR720";
	public static final String CAMERA_DAHUA_DH_IPC_HFW = "Dahua DH-IPC-HFW Camera";
	public static final String CAMERA_DAHUA_NVR42XX = "Dahua NVR42xx";
	public static final String CAMERA_AMCREST_NV4108E = "Amcrest NV4108E";
	public static final String CAMERA_DAHUA_HCVR7208AN = "Dahua HCVR7208AN";
	
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return(new CompatibleMakeModel[] {
				new CompatibleMakeModel("Q-See", "Q-See QC40108", CAMERA_QSEE_QC444_TCPPORT),
				
				new CompatibleMakeModel("Casey", "Casey 16ch dvr", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
				new CompatibleMakeModel("Security Camera World", "Security Camera World DVR04N", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
				new CompatibleMakeModel("CCTVSecurityPros", "CCTVSecurityPros CSP-BCGEN8", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
				new CompatibleMakeModel("CP Plus", "CP Plus CP-0402H-U", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
				new CompatibleMakeModel("VisioTech", "VisioTech DVR04LFA/DVR08LFA/DVR16LFA", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
				
				new CompatibleMakeModel("Q-See", "Q-See QC408", CAMERA_QSEE_QC444_TCPPORT),
				new CompatibleMakeModel("Intelbras", "Intelbras VD16E 480", CAMERA_QSEE_QC444_TCPPORT),
				new CompatibleMakeModel("Digimerge", "Digimerge DN204P1V4", CAMERA_ADATA_APOLLO_HD_TCPPORT),
				new CompatibleMakeModel("Q-See", "Q-See QC448 DVR", CAMERA_QSEE_QC444_TCPPORT),
				
				new CompatibleMakeModel("RVi", "RVi R04LB-PRO", CAMERA_DAHUA_DH_DVR_TCPPORT),
				new CompatibleMakeModel("FLIR", "FLIR DNR300", CAMERA_DAHUA_DH_DVR_TCPPORT),
				new CompatibleMakeModel("Lorex", "Lorex LHV2000 Series", CAMERA_DAHUA_DH_DVR_TCPPORT),
				new CompatibleMakeModel("Videotrend", "Videotrend VDK Series", CAMERA_WEBSERVICE2_DVR_TCPPORT),
				new CompatibleMakeModel("Owltech", "Owltech TVR8081C-MS", CAMERA_DAHUA_DH_DVR_TCPPORT),
				new CompatibleMakeModel("Q-See", "Q-See QC918", CAMERA_QSEE_DVR_TCP),
		});
	}
	
	public CameraDahuaDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);

		String strMakeModel = provider.getCameraMakeModel();

		// This model uses the newer login with "user&&password" after the header.
		if(CAMERA_DAHUA_HCVR7208AN.equals(strMakeModel)) {
			_iControlKeyType = 1;
		}
	}
	
	int m_iCamInstance;
	int m_iStreamId;
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		
		Ptr<Integer> pStream = new Ptr<Integer>();
		int iDefaultStream = 1;
		
		String strMakeModel = getProvider().getCameraMakeModel();
		// These models use stream 2 when only a channel is entered.
		if("Q-See QC444 DVR".equals(strMakeModel) || CAMERA_DAHUA_NVR42XX.equals(strMakeModel) || CAMERA_DAHUA_HCVR7208AN.equals(strMakeModel)) {
			iDefaultStream = 2;
		}

		// Channel and stream are entered 1-based and stored 0-based, e.g. "3,2" gives channel
		// index 2 and stream index 1.
		m_iCamInstance = CameraUtils.getChannelAndStream(strCamInstance, pStream, 1, iDefaultStream) - 1;
		m_iStreamId = pStream.get() - 1;
	}

	
	static final int CAPABILITIES = 797;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}			
		@Override public String getComment() {
			return(String.format("The default %1$s is %2$d but enter WEB port for ptz control. Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.", getPortLabel(), getDefaultPort()));
		}
		
		@Override public CameraProviderInterface.PROTOCOL getProtocol() { return(CameraProviderInterface.PROTOCOL.CUSTOM_PORT); }
		@Override public String getPortLabel() { return("TCP Port"); }
		@Override public int getDefaultPort() { return(DEFAULT_PORT); }
	}

	@Override public boolean needsPossibleDeinterlace() { return(true); }
	
	
	/**
	 * Resolves once which URL serves the web service and which serves the TCP stream, caching per
	 * host in hostInfo._miscData: -1 unknown, 0 TCP only, 1 web service. Returns true without
	 * network access once either URL is set.
	 */
	boolean getPortInfo() {
		boolean output = true;
		
		if(_strUrlWeb == null && _strUrlTcp == null) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized(hostInfo) {
				// cached port type: 0 = tcp port only, 1 = web service port
				int iPortType = -1;
				if(hostInfo._miscData != null && hostInfo._miscData instanceof Integer) {
					iPortType = (Integer)hostInfo._miscData;
				}
				
				// An unknown host is probed with a web login first; only a failed non-401 probe
				// falls back to treating the root URL as the TCP port.
				if(iPortType == -1 || iPortType == 1) {
					_headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword());
					if(_headers != null) {
						_strUrlWeb = m_strUrlRoot;
						
						int iTcpPort = CameraDahuaDvrRtsp.WebService30Helper.postGetTcpPort(_strUrlWeb, _headers);
						// The port reported by the web service replaces the port in the root URL
						// for the TCP connection.
						_strUrlTcp = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iTcpPort); 
						hostInfo._miscData = new Integer(1);
					} else {
						// A 401, or a failed login on a host already known as a web service, fails
						// instead of falling back to raw TCP.
						if(WebCamUtils.getLastUrlResponse().getStatusCode() == 401 || iPortType == 1) {
							output = false;
							hostInfo._miscData = new Integer(1);
						} else {
							_strUrlWeb = null;
							_strUrlTcp = m_strUrlRoot;
							if(iPortType == -1) {
								hostInfo._miscData = new Integer(0);
							}
						}	
					}
				} else {
					_strUrlWeb = null;
					_strUrlTcp = m_strUrlRoot;
					if(iPortType == -1) {
						hostInfo._miscData = new Integer(0);
					}
				}
			}
		}
		
		return(output);
	}

	
	Socket m_controlSocket;
	byte[] m_controlKey;
	byte _bLoginMarker = (byte)0xa0;
	
	String _strUrlWeb, _strUrlTcp;
	ArrayList<Header> _headers;

	int _iControlKeyType;
	
	/**
	 * Linger reset is disabled only while connecting and restored in finally, even when connecting
	 * throws.
	 */
	Socket createSocket() throws IOException {
		Socket socket;
		try {
			WebCamUtils.setLingerResetConnection(false);
			String strUrl = _strUrlTcp != null? _strUrlTcp : m_strUrlRoot;
			int iDefaultPort = getProvider().getDefaultPort();
			socket = WebCamUtils.createSocketAndConnect(strUrl, iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		} finally {
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
		}
		return(socket);
	}

	static final int OLD_VERSION_HEADER_LEN = 32;

	/**
	 * Key type 0 uses the older login, 1 the newer one; any other value yields no key.
	 */
	byte[] getControlKey() {
		byte[] output;
		switch (_iControlKeyType) {
		case 0: output = getControlKeyOld(); break;
		case 1: output = getControlKeyNew(); break;
		default: output = null; break;
		}
		return(output);
	}
	
	byte[] getControlKeyNew() {
		byte[] output = null;
		// Only a root URL with a colon past index 5, an explicit port after "http:" or "https:",
		// goes through getPortInfo.
		if(m_strUrlRoot.lastIndexOf(':') <= 5 || getPortInfo()) {
			// The key is cached in m_controlKey; the control socket stays open on success because
			// stream and PTZ requests write to it.
			if(m_controlKey == null) {
				try {
					m_controlSocket = createSocket();
					InputStream is = m_controlSocket.getInputStream();
					OutputStream out = m_controlSocket.getOutputStream();

					byte[] buf = ResourceUtils.getReadBuf();
					
					Arrays.fill(buf, 0, 32, (byte)0);
					
					// login "user&&password" follows the 32 byte header
					String strAuth = getUsername() + "&&" + getPassword();
					byte[] field = strAuth.getBytes();
					System.arraycopy(field, 0, buf, 32, field.length);
					// Byte 4 carries the length of the appended login text; the write sends the
					// header plus that many bytes.
					buf[4] = (byte)field.length;

					buf[0] = (byte)0xa0;
					buf[24] = 4;
					buf[25] = 1;
					buf[3] = 0x60;
					buf[30] = (byte)0xa1;
					buf[31] = (byte)0xaa;
					
					out.write(buf, 0, field.length + OLD_VERSION_HEADER_LEN);

					int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, OLD_VERSION_HEADER_LEN);
					// The reply must be a full 32 byte header starting with 0xb0; a nonzero byte 8
					// is a rejected login and is recorded as 401.
					if(iRead != OLD_VERSION_HEADER_LEN || buf[0] != (byte)0xb0) {
						return(output);
					}
					if(buf[8] != 0) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return(output);
					}
					m_controlKey = new byte[4];
					// Bytes 16 to 19 of the reply are kept as the 4 byte session key.
					System.arraycopy(buf, 16, m_controlKey, 0, m_controlKey.length);
				} catch(Exception e) {
					m_controlKey = null;
				} finally {
					// Any failure closes the control socket, so a null key never leaves it open.
					if(m_controlKey == null) {
						CloseUtils.close(m_controlSocket);
						m_controlSocket = null;
					}
				}
			}
			output = m_controlKey;
		}
		return(output);
	}
	
	byte[] getControlKeyOld() {
		byte[] output = null;
		if(m_strUrlRoot.lastIndexOf(':') <= 5 || getPortInfo()) {
			// Unlike the new login, this one is cached by the socket, so a socket left from a
			// failed key is never reused.
			if(m_controlSocket == null) {
				try {
					m_controlSocket = createSocket();
					InputStream is = m_controlSocket.getInputStream();
					OutputStream out = m_controlSocket.getOutputStream ();

					byte[] buf = ResourceUtils.getReadBuf();
					
					Arrays.fill(buf, 0, 32, (byte)0);
					
					byte[] field = getUsername().getBytes();
					System.arraycopy(field, 0, buf, 8, field.length);
					field = getPassword().getBytes();
					System.arraycopy(field, 0, buf, 16, field.length);

					// The fixed header bytes are written after the name and password fields, so
					// they take precedence.
					buf[0] = _bLoginMarker;
					buf[24] = 4;
					buf[25] = 1;
					buf[3] = 0x60;
					buf[30] = (byte)0xa1;
					buf[31] = (byte)0xaa;
					
					out.write(buf, 0, OLD_VERSION_HEADER_LEN);

					// read ...
					int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, OLD_VERSION_HEADER_LEN);
					if(iRead != OLD_VERSION_HEADER_LEN || buf[0] != (byte)0xb0) {
						return(output);
					}
					if(buf[8] != 0) {
						// Only a status of 1 is recorded as 401; other nonzero values just fail.
						if(buf[8] == 1) {
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						}
						return(output);
					}
					m_controlKey = new byte[4];
					System.arraycopy(buf, 16, m_controlKey, 0, m_controlKey.length);
				} catch(Exception e) {
					m_controlKey = null;
				} finally {
					if(m_controlKey == null) {
						CloseUtils.close(m_controlSocket);
						m_controlSocket = null;
					}
				}
			}
			output = m_controlKey;
		}
		return(output);
	}
	
	/**
	 * Fetches one still per call: a fresh data socket, and in finally the control socket and key
	 * are dropped, so every call logs in again. The host lock serializes callers sharing the
	 * control connection.
	 */
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			byte[] key = getControlKey();
			if(key == null) {
				return(null);
			}
			
			Socket socket = null;
			OutputStream os = null;
			String strTempBmpFilename = null;
			
			try {
				
				socket = createSocket();
				InputStream is = socket.getInputStream();
				OutputStream out = socket.getOutputStream ();
				

				byte[] buf = ResourceUtils.getReadBuf();
				
				Arrays.fill(buf, 0, 32, (byte)0);
				// The data connection presents the session key at offset 8 and the 1-based channel
				// at offset 13.
				System.arraycopy(key, 0, buf, 8, key.length);
				
				buf[0] = (byte)0xf1;
				buf[12] = 1;
				buf[13] = (byte)(m_iCamInstance+1);
				out.write(buf, 0, OLD_VERSION_HEADER_LEN);

				OutputStream osControl = m_controlSocket.getOutputStream();
				
				// request the channel on the control connection
				Arrays.fill(buf, 0, 48, (byte)0);
				buf[0] = 0x11;
				buf[4] = 0x10;
				// One byte per channel from offset 8; the chosen channel's byte is set to 1.
				buf[8+m_iCamInstance] = 1;
				osControl.write(buf, 0, 48);

				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, OLD_VERSION_HEADER_LEN);
				if(iRead != OLD_VERSION_HEADER_LEN) {
					// drop frame
				} else {
					strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
					String strRawFilepath = strTempBmpFilename + ".raw";
					os = new FileOutputStream(strRawFilepath);
					// The still is written to a temp .raw file, then the native decoder converts
					// it to .bmp; the native call is serialized on WebCamUtils.class.
					if(H264Utils.readAndWriteH264StillFragment(is, os, MAX_BYTES_BEFORE_NAL_START, 0, (byte)0xbc, (byte)0, (byte)0, (byte)0, OLD_VERSION_HEADER_LEN)) {
						CloseUtils.close(os);
						os = null;
						CloseUtils.close(socket);
						socket = null;
						
						String strBitmapFilepath = strTempBmpFilename + ".bmp";
						File fBitmap = new File(strBitmapFilepath);
						// The old .bmp is deleted first so exists() only reflects this decode.
						fBitmap.delete();
						
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);

						BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown);
						
						synchronized(WebCamUtils.class) {
							NativeLib nativeLib = NativeLib.getNativeLib();
							int iResult = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
							if(iResult == 0 && fBitmap.exists()) {
								output = BitmapFactory.decodeFile(strBitmapFilepath, options);
							}
						}
					}
				}
			} catch(OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch(Exception e) {
				Log.d(TAG, "failed to get dahua dvr image", e);
			} finally {
				CloseUtils.close(socket);
				CloseUtils.close(os);
				if(strTempBmpFilename != null) {
					H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
				}
					
				CloseUtils.close(m_controlSocket);
				m_controlSocket = null;
				m_controlKey = null;
			}

		}

		
		// A background refresh pauses 500 ms after a frame to slow polling.
		if(output != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(500);
		}
		
		return(output);
	}
	
	int MAX_BYTES_BEFORE_NAL_START = 10000;
	int m_iBufSrcSize = 300 * 1024;
	boolean _bIFrame;
	Socket _sData = null;

	int _eVideoType = -1;
	
	/**
	 * Bytes of the current frame still expected; it carries over between getDataPacket calls.
	 */
	int _iFrameLeft;
	/**
	 * Reads one packet into bufSrc at iOffset and returns its byte count, or a negative code: -1
	 * short header, -2 unknown marker, -3 or -5 short sub-header, -9 no room in bufSrc, -10 short
	 * payload. An iOffset of 0 starts a new frame; any other offset continues the frame tracked in
	 * _iFrameLeft.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Boolean> pVideoFrame, Ptr<Boolean> pIFrame, Ptr<Boolean> pEndFrame) throws IOException
	{
		int output = 0;
		
		byte[] buf = ResourceUtils.getReadBuf();
		
		if(ResourceUtils.readIntoBuffer(is, buf, 0, 32) < 32) {
			output = -1;
		} else if(buf[0] == (byte)0xf1 && ResourceUtils.readIntoBuffer(is, buf, 0, 32) < 32) {
			output = -1;
		} else if(buf[0] != (byte)0xbc || buf[1] != 0) {
			output = -2;
		} else {
			int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			int iSkip = 0;
			int iTrimEnd = 0;
			
			int iLengthOrig = iLength;
			pVideoFrame.set(false);
			
			if(iOffset == 0) {

				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
				if(iRead < 8) {
					return(-3);
				}
				// From here iLength counts only the payload still unread in this packet.
				iLength -= iRead;
			
				if(buf[2] == 1) {
					if(buf[3] == (byte)0xfb) {
						_eVideoType = 1;
	
						pVideoFrame.set(true);
						pIFrame.set(true);
						
						iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
						if(iRead < 8) {
							return(-5);
						}
						iLength -= iRead;
						// _iFrameLeft is the frame's total size minus this packet's remaining
						// payload, e.g. total 50000 with 8176 left in this packet leaves 41824 for
						// later packets; zero or less marks the frame as ended.
						_iFrameLeft = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
						_iFrameLeft -= iLength;
						pEndFrame.set(_iFrameLeft <= 0);
					} else if(buf[3] == (byte)0xfa) {
						_eVideoType = 1;
						
						pVideoFrame.set(true);
						pIFrame.set(false);
						pEndFrame.set(true);
					} else if(buf[3] == (byte)0xfd) {
						_eVideoType = 0;
	
						pVideoFrame.set(true);
						pIFrame.set(true);
	
						iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
						if(iRead < 8) {
							return(-5);
						}
						iLength -= iRead;
						_iFrameLeft = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
						_iFrameLeft -= iLength;
						pEndFrame.set(_iFrameLeft <= 0);
					} else if(buf[3] == (byte)0xfc) {
						_eVideoType = 0;
						
						pVideoFrame.set(true);
						pIFrame.set(false);
						pEndFrame.set(true);
					}
				} else if(buf[0] == 0x44 || buf[0] == 0x48) { // 'D' or 'H'
					if(buf[4] == (byte)0xfd) {
						
						_eVideoType = 0;

						pVideoFrame.set(true);
						pIFrame.set(true);

						iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
						if(iRead < 8) {
							return(-5);
						}
						iLength -= iRead;
						_iFrameLeft = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
						// This form caps the total at bufSrc.length and subtracts the packet's
						// original length, sub-headers included, rather than the remaining
						// payload.
						_iFrameLeft = Math.min(bufSrc.length, _iFrameLeft);
						_iFrameLeft -= iLengthOrig;
						pEndFrame.set(_iFrameLeft <= 0);

						// The 16 bytes after these sub-headers are skipped and not copied into the
						// frame.
						iSkip = 16;
					} else if(buf[4] == (byte)0xfc) {
						
						pVideoFrame.set(true);
						pIFrame.set(false);
						pEndFrame.set(true);

						iSkip = 16;
					} else if(buf[4] == (byte)0xfb) { // mjpeg
						
						_eVideoType = 10001;

						pVideoFrame.set(true);
						pIFrame.set(true);

						iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
						if(iRead < 8) {
							return(-5);
						}
						iLength -= iRead;
						_iFrameLeft = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
						_iFrameLeft = Math.min(bufSrc.length, _iFrameLeft);
						_iFrameLeft -= iLengthOrig;
						pEndFrame.set(_iFrameLeft <= 0);

						iSkip = 16;
					}
				} else if(buf[0] == 0x5a) { // 'Z'
					_eVideoType = 0;

					if(buf[4] == (byte)0xfd) {
						
						pVideoFrame.set(true);
						pIFrame.set(true);

						iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
						if(iRead < 8) {
							return(-5);
						}
						iLength -= iRead;
						_iFrameLeft = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
						_iFrameLeft = Math.min(bufSrc.length, _iFrameLeft);
						_iFrameLeft -= iLengthOrig;
						pEndFrame.set(_iFrameLeft <= 0);

						iSkip = 16;
					} else if(buf[4] == (byte)0xfc) {
						
						pVideoFrame.set(true);
						pIFrame.set(false);
						pEndFrame.set(true);

						iSkip = 16;
					}
				} else if(buf[3] == 1) {
					_eVideoType = 0;
					pVideoFrame.set(true);
					pIFrame.set(true);
					pEndFrame.set(true);

					if(iLength < 0 || iOffset+8+iLength > bufSrc.length) {
						return(-9);
					}
					// keep the 8 byte header in front of the data
					System.arraycopy(buf, 0, bufSrc, iOffset, 8);

					iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset+8, iLength);
					if(iRead < iLength) {
						return(-10);
					}
					output = 8 + iLength;
					
					return(output);
				}
				
			} else {
				// A packet under 1024 bytes while more than 1024 bytes of the frame are still due
				// is reported as non-video, which makes the caller drop the partial frame and
				// restart at offset 0.
				if(_iFrameLeft-iLengthOrig > 1024 && iLengthOrig < 1024) {
					pVideoFrame.set(false);
					pIFrame.set(false);
					pEndFrame.set(false);
				} else {
					int iFrameLeftOrig = _iFrameLeft;
					_iFrameLeft -= iLengthOrig;
					pVideoFrame.set(true);
					pIFrame.set(true);
					pEndFrame.set(_iFrameLeft <= 0);
					
					// When the last packet runs past the frame, the excess is trimmed, e.g. 300
					// left with a 1000 byte packet reads 300 and skips the other 700.
					if(iFrameLeftOrig > 0 && iFrameLeftOrig < iLengthOrig) {
						iTrimEnd = iLengthOrig - iFrameLeftOrig;
					}
				}
			}

			ResourceUtils.skipBytes(is, iSkip);
			iLength -= iSkip;

			// A trim is only applied if it leaves payload to read; otherwise the whole packet is
			// read.
			if(iTrimEnd > 0 && iTrimEnd < iLength) {
				iLength -= iTrimEnd;
			} else {
				iTrimEnd = 0;
			}
			
			// The payload must fit in bufSrc after iOffset or the packet is rejected without
			// reading it.
			if(iLength < 0 || iOffset+iLength > bufSrc.length) {
				iLength = -9;
			} else {
				int iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
				if(iRead < iLength) {
					iLength = -10;
				} else {
					if(iTrimEnd > 0) {
						ResourceUtils.skipBytes(is, iTrimEnd);
					}						
					
					// drop a trailing 8 byte block that starts with "dh"
					if(pVideoFrame.get() && pEndFrame.get() && iOffset+iLength >= 8) {
						if(bufSrc[iOffset+iLength-8] == 0x64 && bufSrc[iOffset+iLength-8+1] == 0x68) {
							iLength -= 8;
						}
					}
				}
			}
			output = iLength;
		}

		return(output);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// option bit 32 selects the older still image code
		if(!H264Utils.g_bUseNewerQseeCode || isOptionSet(32L)) {
			return(getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible));
		}
		
		Bitmap greaterUseBitmap = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			try {
				boolean bNewConn;
											
				byte[] key = getControlKey();
				if(key == null) {
					return(null);
				}
				
				// A fresh data connection discards frames until the first I-frame.
				bNewConn = _sData == null;
				
				// The data socket persists across calls; finally disconnects unless a bitmap was
				// produced while visible.
				if(_sData == null) {
					_sData = createSocket();
					_sData.getInputStream();
					OutputStream out = _sData.getOutputStream ();
					
					byte[] buf = ResourceUtils.getReadBuf();
					
					Arrays.fill(buf, 0, 32, (byte)0);
					System.arraycopy(key, 0, buf, 8, key.length);
					
					buf[0] = (byte)0xf1;
					buf[12] = 1;
					buf[13] = (byte)(m_iCamInstance+1);
					out.write(buf, 0, OLD_VERSION_HEADER_LEN);

					OutputStream osControl = m_controlSocket.getOutputStream();
					if(m_iCamInstance >= 16) {
						// channels beyond the 16 byte mask are requested by text command
						String strCmd = String.format(
								"ChannelName:%1$d\r\n" + 
								"Stream:%2$d\r\n" + 
								"Operate:1\r\n" + 
								"Protocol:tcp\r\n" + 
								"\r\n",
								m_iCamInstance, m_iStreamId
								);

						Arrays.fill(buf, 0, 32, (byte)0);
						buf[0] = (byte)0x11;
						// The text command's length is sent in a single byte at offset 4.
						buf[4] = (byte)strCmd.length();
						buf[26] = 8;
						byte[] bytes = strCmd.getBytes();
						System.arraycopy(bytes, 0, buf, 32, strCmd.length());
						osControl.write(buf, 0, OLD_VERSION_HEADER_LEN+strCmd.length());
					} else {
						Arrays.fill(buf, 0, 48, (byte)0);
						buf[0] = 0x11;
						buf[4] = 0x10;
						buf[8+m_iCamInstance] = 1;
						// The stream id goes at offset 32 plus the channel index, beside the
						// channel mask.
						buf[32+m_iCamInstance] = (byte)m_iStreamId;
						osControl.write(buf, 0, 48);
					}
				}
				
				if(_sData != null) {
					InputStream is = _sData.getInputStream();

					ByteBuffer bbSrc = getVideoByteBuffer(m_iBufSrcSize);
					byte[] bufSrc = bbSrc.array();
					int iOffset = 0;
					Ptr<Boolean> pVideoFrame = new Ptr<Boolean>();
					Ptr<Boolean> pIFrame = new Ptr<Boolean>();
					Ptr<Boolean> pEndFrame = new Ptr<Boolean>();
					int iEndTrim = 0;
					
					// At most 300 packets per call, stopping early on cancel or when bufSrc is
					// full.
					for(int i = 0; i < 300 && !WebCamUtils.isThreadCancelled() && iOffset < bufSrc.length; i++) {
						_frameDropper.markBeforeNetworkRead();
						int iLength = getDataPacket(is, bufSrc, iOffset, pVideoFrame, pIFrame, pEndFrame);
						_frameDropper.markAfterNetworkRead();
						if(iLength < 0) {
							break;
						} 
						if(!pVideoFrame.get()) {
							// A non-video packet discards any partly assembled frame.
							iOffset = 0;
						} else {
							iOffset += iLength;
							if(pEndFrame.get()) {
								iLength = iOffset;
								iOffset = 0;
								
								// a new connection waits for an I-frame
								if(bNewConn && !pIFrame.get()) {
									continue;
								} 
								
								// MJPEG frames skip the codec: the JPEG start must lie within the
								// first 256 bytes.
								if(_eVideoType == 10001) {
									int iScaleDown = getScaleState().getScaleDown(bIsVisible); 
									int iStartByte = ResourceUtils.findBytes(bufSrc, 0, 256, CameraInterface.JPEG_START);
									if(iStartByte >= 0) {
										greaterUseBitmap = WebCamUtils.decodeBitmapFromBuf(bufSrc, iStartByte, iScaleDown);
									}
									break;
								}
									
								if(!isCodecInited()) {
									setCodec(_eVideoType, 0);
								}
								
								// Once a gray I-frame has been seen, later I-frames in this call
								// are decoded with their last 128 bytes trimmed.
								if(iEndTrim > 0 && iLength > iEndTrim && pIFrame.get()) {
									iLength -= iEndTrim;
								}
								
								// The H.264 start code must lie within the first 256 bytes,
								// otherwise the call gives up.
								int iStartByte = ResourceUtils.findBytes(bufSrc, 0, 256, Mpeg4Utils.H264_NAL_PREFIX);
								if(iStartByte < 0) {
									break;
								}
								
								if(processFrame(bbSrc, iStartByte, iLength-iStartByte, iScreenWidth, iScreenHeight)) {
									greaterUseBitmap = grabCurrentFrame();
									if(greaterUseBitmap != null) {
										// gray I-frame: decode again with the last 128 bytes trimmed
										if(iEndTrim == 0 && pIFrame.get() && Mpeg4Utils.isFfmpegGray(greaterUseBitmap)) {
											iEndTrim = 128;
											if(iLength > iEndTrim && processFrame(bbSrc, iStartByte, iLength-iEndTrim-iStartByte, iScreenWidth, iScreenHeight)) {
												greaterUseBitmap = grabCurrentFrame();
											}
										}
										break;
									}
								}
							}
						}
					}
				}
			} catch(OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch(Exception e) {
				Log.d(TAG, "failed to get dahua dvr image", e);
			} finally {
				if(greaterUseBitmap == null || !bIsVisible) {
					disconnect();
				}
			}
		}
		
		if(greaterUseBitmap != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(500);
		}
		
		return(greaterUseBitmap);
	}
	
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(m_controlSocket);
		m_controlSocket = null;
		m_controlKey = null;
	}
	
	/**
	 * Losing focus closes both the data and control connections and drops the key.
	 */
	@Override public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	/**
	 * Thread cancellation is ignored during the logout post so it completes even while cancelling.
	 */
	@Override public void logout() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			if(_headers != null && _strUrlWeb != null) {
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					CameraDahuaDvrRtsp.WebService30Helper.postLogout(_strUrlWeb, _headers);
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				_strUrlWeb = null;
				_strUrlTcp = null;
				_headers = null;
			}
		}
		super.logout();
	}
	
	/**
	 * Parses the whole camera instance string with a default of 1 and makes it 0-based.
	 */
	int getChannelIndex() {
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		return(iCamInstance);
	}

	/**
	 * Sends a 32 byte PTZ command on the open control socket: byte 8 is 0 to start and 1 to stop.
	 * Any exception, including no open control socket, returns false.
	 */
	boolean send20Ptz(boolean bStart, byte bCmdPtz, byte bParam) {
		boolean output = false;

		try {
			byte[] buf = new byte[256];
			Arrays.fill(buf, 0, 32, (byte)0);
			buf[0] = 0x12;
			buf[8] = (byte)(bStart? 0 : 1);
			buf[9] = (byte)getChannelIndex();
			buf[10] = bCmdPtz;
			buf[12] = bParam;
			m_controlSocket.getOutputStream().write(buf, 0, OLD_VERSION_HEADER_LEN);
			InputStream is = m_controlSocket.getInputStream();

			// drain pending data from the control connection
			while(is.available() > 128) {
				is.read(buf);
			}
			
			output = true;
		} catch(Exception e) {
			;
		}
		return(output);
	}
	
	@Override public boolean gotoPreset(int iPreset) {
		getPortInfo();

		boolean output;
		// Without a web session PTZ goes over the TCP control connection; otherwise over the web
		// service.
		if(_strUrlWeb == null || _headers == null) {
			
			output = send20Ptz(true, (byte)0x10, (byte)iPreset);
		} else {	
			int iCamInstance = getChannelIndex();
			
			output = CameraDahuaDvrRtsp.WebService30Helper.gotoPreset(_strUrlWeb, _headers, 
					"{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}", 
					iCamInstance, iPreset);
			
			// A failed web request logs out, which clears both URLs so the next call resolves the
			// ports again.
			if(!output) {
				logout();
			}
		}

		return(output);
	}

	@Override public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		getPortInfo();
		if(_strUrlWeb == null || _headers == null) {
			// An unmapped direction leaves bCmdPtz at -1, sends nothing and returns false.
			byte bCmdPtz = -1;
			switch(pan) {
			case Left: bCmdPtz = 2; break;
			case Right: bCmdPtz = 3; break;
			case Up: bCmdPtz = 0; break;
			case Down: bCmdPtz = 1; break;
			}
			if(bCmdPtz != -1) {
				output = send20Ptz(true, bCmdPtz, (byte)5);
			}
		} else {
			int iCamInstance = getChannelIndex();
			output = CameraDahuaDvrRtsp.WebService30Helper.panKey(_strUrlWeb, _headers, 
					"{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}", 
					iCamInstance, pan, 3);
			if(!output) {
				logout();
			}
		}
		return(output);
	}
	
	@Override public boolean panKeyUp(PanDirection pan) {
		boolean output = false;
		getPortInfo();
		if(_strUrlWeb == null || _headers == null) {
			byte bCmdPtz = -1;
			switch(pan) {
			case Left: bCmdPtz = 2; break;
			case Right: bCmdPtz = 3; break;
			case Up: bCmdPtz = 0; break;
			case Down: bCmdPtz = 1; break;
			}
			if(bCmdPtz != -1) {
				output = send20Ptz(false, bCmdPtz, (byte)0);
			}
		} else {
			int iCamInstance = getChannelIndex();
			output = CameraDahuaDvrRtsp.WebService30Helper.panKey(_strUrlWeb, _headers, 
					"{\"method\" : \"ptz.stop\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}", 
					iCamInstance, pan, 3);
			if(!output) {
				logout();
			}
		}
		return(output);
	}
	
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;

		getPortInfo();
		if(_strUrlWeb == null || _headers == null) {
			byte bCmdPtz = -1;
			switch(dir) {
			case IN: bCmdPtz = 4; break;
			case OUT: bCmdPtz = 5; break;
			}
			if(bCmdPtz != -1) {
				output = send20Ptz(true, bCmdPtz, (byte)5);
			}
		} else {
			int iCamInstance = getChannelIndex();
			output = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(_strUrlWeb, _headers, 
					"{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}", 
					iCamInstance, dir, 1);
			if(!output) {
				logout();
			}
		}
		return(output);
	}
	
	@Override public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean output = false;
		getPortInfo();
		if(_strUrlWeb == null || _headers == null) {
			byte bCmdPtz = -1;
			switch(dir) {
			case IN: bCmdPtz = 4; break;
			case OUT: bCmdPtz = 5; break;
			}
			if(bCmdPtz != -1) {
				output = send20Ptz(false, bCmdPtz, (byte)0);
			}
		} else {
			int iCamInstance = getChannelIndex();
			output = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(_strUrlWeb, _headers, 
					"{\"method\" : \"ptz.stop\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}", 
					iCamInstance, dir, 1);
			if(!output) {
				logout();
			}
		}
		return(output);
	}
	
	/**
	 * Relays are only driven through the web service; on TCP alone this returns false.
	 */
	@Override public boolean setRelay(int iRelay, boolean value) {
		boolean output = false;
		getPortInfo();
		if(_strUrlWeb != null && _headers != null) {
			output = CameraDahuaDvrRtsp.WebService30Helper.setRelay(_strUrlWeb, _headers, 
					"{\"method\" : \"configManager.setConfig\", \"params\":{\"name\":\"AlarmOut\",\"table\":[{\"Mode\":%1$d,\"Name\":\"Noname\"}],\"options\":\"\"}, \"session\" : %2$s, \"id\" : 44}", 
					iRelay, value);
			if(!output) {
				logout();
			}
		}
		return(output);
	}
	
	@Override public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return(canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true));
	}

}
