/*
 * Pulls live video from a networked recorder or camera over one raw socket. getBitmap sends a GET
 * with a 44-byte binary body that picks channel and stream, and skips the reply preamble. It then
 * reads framed packets through getPacket, which getVideoPacket turns into start-code-prefixed
 * H.264 or H.265 units for the inherited processFrame and grabCurrentFrame. Audio packets in the
 * same stream fix the playback codec and feed the shared AudioPushBlocks. Pan, zoom, presets and
 * extra buttons go to a second driver. RecordPart opens a two-way-audio session with PUT requests
 * and streams encoded microphone audio.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementing SetupCallback lets the AudioPushBlocks built in createAudio call back into
 * setupAudioPushBlocks when it still has no encoding.
 */
public class CameraHikvisionSdkPlay extends CameraStubMpeg4 implements AudioPushBlocks.SetupCallback {
	
	/**
	 * These model strings are compared in getBitmap to choose how the channel byte of the request
	 * body is built.
	 */
	public static final String CAMERA_ABUS_TVIP82900 = "ABUS TVIP82900";
	public static final String CAMERA_KTC_OMNI960 = "KT&C OMNI960";
	public static final String CAMERA_ABUS_IPCB72500 = "ABUS IPCB7250";
	
	public static final String CAMERA_LTS_LTD8516 = "LTS LTD8516";
	public static final String CAMERA_ABUS_TVIP61560 = "ABUS TVIP61560";
	public static final String CAMERA_CELIUS_IN1_SERIES = "Celius CEL-iN Series A";	
	public static final String CAMERA_ANNKE_DU_L81A = "Annke DU-L81A";
	
	public static final String CAMERA_HIKVISION_SDKPLAY_CAM = "Hikvision IP Camera (active-x)";
	public static final String CAMERA_HIKVISION_SDKPLAY_NVR = "Hikvision NVR (active-x)";
	
	/**
	 * The Ch.# hint describes the "channel,stream" form that getBitmap's recorder branch parses.
	 */
	public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
		public CameraProviderDvr(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2." +
				   " Select G711 or G726 audio codec and set stream Video Type to Video&Audio.";
		}
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override public String getComment() {
			return "Enter stream number in Ch.# field." +
				   " Select G711 or G726 audio codec and set stream Video Type to Video&Audio.";
		}
		/**
		 * Returning false sends getBitmap down the single-device branch, where Ch.# holds only a
		 * stream number.
		 */
		@Override public boolean isDvr() { return false; }
	}
	
	/**
	 * Shared by both provider classes.
	 */
	static final int CAPABILITIES = 53533;
	
	/**
	 * Maps other makes and models onto this class's model strings so they reuse this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			(new CameraProviderInterface.CompatibleMakeModel("Alibi", "Alibi ALI-IPV3030R", CAMERA_HIKVISION_SDKPLAY_CAM)),
			(new CameraProviderInterface.CompatibleMakeModel("Security Camera Warehouse", "SCW NWP5816P16", CAMERA_HIKVISION_SDKPLAY_NVR)),
			(new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-7616", CAMERA_HIKVISION_SDKPLAY_NVR)),
			(new CameraProviderInterface.CompatibleMakeModel("LTS", "LTS LTD8308T", CAMERA_LTS_LTD8516)),
			(new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-2CD4665F", CAMERA_HIKVISION_SDKPLAY_CAM)),
			(new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-9016", CAMERA_LTS_LTD8516)),
		};
	}
	
	/**
	 * Built in the constructor with the same URL root and credentials; every pan, zoom, preset and
	 * extra-button call is forwarded to it.
	 */
	CameraHikvisionDs2Cd8153Fe _ptzDriver;
	
	/**
	 * Stays null until the first getBitmap resolves the redirect; the audio code reads it from
	 * here.
	 */
	String _strRealUrlRoot;
	
	public CameraHikvisionSdkPlay(CameraProviderInterface provider,
                                  String strUrlRoot, String strUsername, String strPassword) {
		
		super(provider, strUrlRoot, strUsername, strPassword);
		
		CameraProviderInterface ptzProvider = CameraFactory.getSingleton().getProvider("Hikvision DS-2CD2432F-I");
		_ptzDriver = new CameraHikvisionDs2Cd8153Fe(ptzProvider, strUrlRoot, strUsername, strPassword);
		
		setCodec(0,0);
	}
	
	static final String URL_PATH_VIDEO = "/SDK/play";
	
	/**
	 * Selects H.265 rather than H.264 unpacking in getVideoPacket and getBitmap; it starts false.
	 */
	boolean _bH265;
	
	/**
	 * 0xFF means no valid header has been seen yet; after that the first two header bytes become
	 * the marker used to resync.
	 */
	byte _bHeader1 = (byte)0xFF;
	byte _bHeader2 = (byte)0xFF;
	
	/**
	 * Reads one framed packet: a 16-byte header whose bytes 12 to 15 must match a fixed marker,
	 * then its payload into bufSrc at iOffset. The length is the little-endian 16-bit value at
	 * offset 2 minus the 16 header bytes, and pType gets the big-endian 16-bit value at offset 4.
	 * Example: header bytes 2 and 3 of 0x10 0x02 give 0x0210 = 528, so 512 payload bytes. Returns
	 * -1 when no resync is possible, -2 for a bad header after resync, -9 if the payload would
	 * overflow bufSrc, -10 on a short read.
	 */
	int getPacket(InputStream inStream,byte[] bufSrc,int iOffset,Ptr<Integer> pType) throws IOException {
		
		int iLength = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		// A short read or wrong marker means the stream is out of step.
		if ((ResourceUtils.readIntoBuffer(inStream,buf,0,16) < 16) || buf[12] != (byte)0x55 || buf[13] != (byte)0x66 || buf[14] != (byte)0x77 || buf[15] != (byte)0x88) {
			if (_bHeader1 != (byte)0xFF) {
				// Resync needs a learned marker: the stream is scanned for up to 50000 bytes, the
				// two marker bytes are put back as buf[0..1], and the other 14 header bytes are
				// read behind them.
				if (ResourceUtils.skipUntilMarker(inStream,50000,_bHeader1,_bHeader2)) {
					buf[0] = _bHeader1;
					buf[1] = _bHeader2;
					if ((ResourceUtils.readIntoBuffer(inStream,buf,2,14) < 14) || buf[12] != (byte)0x55 || buf[13] != (byte)0x66 || buf[14] != (byte)0x77 || buf[15] != (byte)0x88) return -2;
				}
				else return iLength;
			}
			else return iLength;
		}
		
		// Learned only from the first valid header and never refreshed, not even on reconnect.
		if (_bHeader1 == (byte)0xFF) {
			_bHeader1 = buf[0];
			_bHeader2 = buf[1];
		}
		
		iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 2) - 16;
		pType.set(ByteUtils.convert2BytesBigEndianToInt(buf, 4));
		
		// The payload must fit between iOffset and the end of bufSrc.
		if ((iOffset + iLength) > bufSrc.length) {
			iLength = -9;
		}
		else if (ResourceUtils.readIntoBuffer(inStream,bufSrc,iOffset,iLength) < iLength) {
			iLength = -10;
		}
		
		return iLength;
	}
	
	/**
	 * Counts bitmaps grabbed since the connection opened; every 50th one sends a keepalive.
	 */
	int iFrameCount;
	
	/**
	 * Reads packets into bufSrc from iBufDstOffset until one complete unit is there and returns
	 * its length, or a negative error from getPacket. Video payloads are rewritten in place:
	 * single units get a 00 00 00 01 start code, and fragments are joined behind one start code
	 * and a rebuilt NAL header. pType holds the type of the last packet read, which getBitmap uses
	 * to route it.
	 */
	int getVideoPacket(InputStream inStream,byte[] bufSrc,int iBufDstOffset,Ptr<Integer> pType) throws IOException {
		int iLength = -1;
		int iBufferFrameStart = iBufDstOffset;
		
		while (!WebCamUtils.isThreadCancelled()) {
			iLength = getPacket(inStream,bufSrc,iBufDstOffset,pType);
			if (iLength < 0) return iLength;
			
			int iType = pType.get().intValue();
			
			// Packets with these type bits, the three audio types and 0x801A are passed back raw,
			// with no start code.
			if ((iType & 0x1010) != 0) {
				iBufDstOffset += iLength;
				break;
			}
			else if ((iType == 0x8080) || (iType == 0x8088) || (iType == 0x80E6)) {
				iBufDstOffset += iLength;
				break;
			}
			else if (iType == 0x801A) {
				iBufDstOffset += iLength;
				break;
			}
			
			// The H.265 NAL type is bits 1 to 6 of the first byte; for example 0x62 gives (0x62 >>
			// 1) & 0x3f = 49, a fragmentation unit.
			if (_bH265) {
				int iBufStartOffset = iBufDstOffset;
				iBufDstOffset += iLength;
				byte bNal = (byte)((bufSrc[iBufStartOffset + 0] >> 1) & 0x3f);
				if (bNal == 48) {
				}
				else if (bNal == 49) {

					// FU header

					int iBytesToSkip = 2;
					// The FU header follows the 2-byte payload header: 0x80 marks the first
					// fragment, 0x40 the last, and the low six bits carry the real NAL type.
					byte start_bit = (byte)(bufSrc[iBufStartOffset + iBytesToSkip] & 0x80);
					byte end_bit = (byte)(bufSrc[iBufStartOffset + iBytesToSkip] & 0x40);
					int fu_type = bufSrc[iBufStartOffset + iBytesToSkip] & 0x3f;

					++iBytesToSkip;
					boolean using_donl_field = false;
					if (using_donl_field) iBytesToSkip += 2;
					
					if (start_bit != 0) {

						// A first fragment after data has been gathered means the earlier unit was
						// cut off, so everything is dropped, this fragment too. Middle fragments
						// that follow are then dropped by the check below until a first fragment
						// lands at the frame start.
						if (iBufStartOffset > iBufferFrameStart) {
							iBufDstOffset = iBufferFrameStart;
							continue;
						}

						// reconstruct NAL unit header byte from the last 6 bits of FU header
						byte[] new_nal_header = new byte[] { (byte)( (bufSrc[iBufferFrameStart + 0] & 0x81) | (fu_type << 1) ), (bufSrc[iBufferFrameStart + 1]) };
						
						// move the FU payload behind a start code and the rebuilt 2-byte NAL header
						System.arraycopy(bufSrc, iBufStartOffset + iBytesToSkip, bufSrc, iBufStartOffset + 6, iLength - iBytesToSkip);
						// The 3 header bytes are replaced by a 4-byte start code plus the 2-byte
						// rebuilt header, so the unit grows by 3: a 1000-byte packet becomes 997
						// payload bytes at +6, 1003 in all. The header is computed first because
						// the writes below overwrite those bytes.
						iBufDstOffset += 6 - iBytesToSkip;
						
						bufSrc[iBufStartOffset + 0] = 0;
						bufSrc[iBufStartOffset + 1] = 0;
						bufSrc[iBufStartOffset + 2] = 0;
						bufSrc[iBufStartOffset + 3] = 1;
						bufSrc[iBufStartOffset + 4] = new_nal_header[0];
						bufSrc[iBufStartOffset + 5] = new_nal_header[1];
					}
					else {

						// A later fragment with nothing before it lacks its first fragment and is
						// discarded.
						if (iBufStartOffset == iBufferFrameStart) {
							iBufDstOffset = iBufferFrameStart;
							continue;
						}
						
						// Later fragments lose their 3 header bytes so their payload joins the
						// earlier data without a gap.
						System.arraycopy(bufSrc, iBufStartOffset + iBytesToSkip, bufSrc, iBufStartOffset, iLength - iBytesToSkip);
						iBufDstOffset -= iBytesToSkip;
					}

					// keep collecting fragments until the end of the frame
					if (end_bit == 0) continue;
				}
				else if (bNal == 50) {
				}
				else {
					// Any other unit is shifted right by 4 (arraycopy handles the overlap) to make
					// room for the start code.
					System.arraycopy(bufSrc, iBufStartOffset + 0, bufSrc, iBufStartOffset + 4, iLength);
					iBufDstOffset += 4;
					bufSrc[iBufStartOffset + 0] = 0;
					bufSrc[iBufStartOffset + 1] = 0;
					bufSrc[iBufStartOffset + 2] = 0;
					bufSrc[iBufStartOffset + 3] = 1;
				}
				
			}
			else {
				int iBufStartOffset = iBufDstOffset;
				iBufDstOffset += iLength;
				// The H.264 NAL type is the low 5 bits; type 28 is an FU-A fragment whose second
				// byte is the FU header.
				byte bNalHeader = bufSrc[iBufStartOffset + 0];
				byte bNal = (byte)(bNalHeader & 0x1f);
				if (bNal == (byte)28) {
					byte fu_header = bufSrc[iBufStartOffset + 1];
					// Shifting the signed byte gives -1, not 1, when the bit is set, but only the
					// test against zero matters.
					byte start_bit = (byte)((fu_header >> 7));
					byte end_bit = (byte)((fu_header & 0x40) >> 6);
					if (start_bit != 0) {
						
						// Same recovery as the H.265 path: a new first fragment after gathered
						// data drops the incomplete unit.
						if (iBufStartOffset > iBufferFrameStart) {
							iBufDstOffset = iBufferFrameStart;
							continue;
						}
						
						// The 2 indicator and header bytes become a 4-byte start code plus 1
						// rebuilt header byte, so the length grows by 3: 1400 bytes become 1398 of
						// payload at +5, 1403 in all.
						System.arraycopy(bufSrc, iBufStartOffset + 2, bufSrc, iBufStartOffset + 5, iLength - 2);
						iBufDstOffset += 3;
						bufSrc[iBufStartOffset + 0] = 0;
						bufSrc[iBufStartOffset + 1] = 0;
						bufSrc[iBufStartOffset + 2] = 0;
						bufSrc[iBufStartOffset + 3] = 1;
						
						// reconstruct nal header byte
						byte nal = (byte)(fu_header & 0x1f);
						// F and NRI bits come from the indicator and the type from the FU header:
						// indicator 0x7C with FU header 0x85 gives 0x60 | 0x05 = 0x65.
						byte buffer_head = (byte)(bNalHeader & 0xe0);
						nal |= buffer_head;
						bufSrc[iBufStartOffset + 4] = nal;
					}
					else {
						
						if (iBufStartOffset == iBufferFrameStart) {
							iBufDstOffset = iBufferFrameStart;
							continue;
						}
						
						// Later fragments lose their 2-byte prefix and join the gathered data.
						System.arraycopy(bufSrc, iBufStartOffset + 2, bufSrc, iBufStartOffset, iLength - 2);
						iBufDstOffset -= 2;
					}
					// keep collecting fragments until the end of the frame
					if (end_bit == 0) continue;
				}
				else {
					System.arraycopy(bufSrc, iBufStartOffset + 0, bufSrc, iBufStartOffset + 4, iLength);
					iBufDstOffset += 4;
					bufSrc[iBufStartOffset + 0] = 0;
					bufSrc[iBufStartOffset + 1] = 0;
					bufSrc[iBufStartOffset + 2] = 0;
					bufSrc[iBufStartOffset + 3] = 1;
				}
			}
			// Reached once per complete unit; fragments without the end bit have already looped
			// back.
			break;
		}
		
		// Example: a first fragment of 1403, a middle one of 1398 and a last one of 500 - 2 = 498
		// return 3299.
		return iBufDstOffset - iBufferFrameStart;
	}
	
	/**
	 * Resolves the URL root once, opens and primes the stream socket if there is none, then reads
	 * up to 75 units looking for a frame that decodes to a bitmap. The socket lives across calls;
	 * the finally block closes it whenever no bitmap comes back or the view is not visible.
	 */
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		// A null result leaves the field null, so the next call tries again.
		if (_strRealUrlRoot == null) _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		
		if (_strRealUrlRoot == null) return null;
		
		Bitmap bm = null;
		
		try {
			
			// On a fresh connection every type-1 unit is dropped for the rest of this call, so the
			// first bitmap comes from a frame that starts with parameter sets or a key slice.
			boolean bNewConn = (_s == null);
			
			if (_s == null) {

				iFrameCount = 0;

				byte[] buf = ResourceUtils.getReadBuf();
				// The request body is 44 zeroed bytes with byte 3 = 44, byte 13 = 3, byte 35 =
				// channel, byte 39 = zero-based stream and byte 42 = 4.
				Arrays.fill(buf,0,44,(byte)0);
				buf[3] = (byte)44;
				buf[13] = (byte)3;
				if (!getProvider().isDvr()) {
					// Ch.# is the one-based stream with a default of 2, so an empty field gives
					// index 1 and "1" gives 0.
					int iStream = StringUtils.toint(m_strCamInstance,2) - 1;
					buf[35] = (byte)1;
					buf[39] = (byte)iStream;
				}
				else {
					String strMakeModel = getProvider().getCameraMakeModel();
					Ptr<Integer> pStream = new Ptr<Integer>();
					// The CAMERA_LTS_LTD8516 model passes 2 instead of 1 as the last argument; the
					// stream comes back through pStream.
					int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance,pStream,1,(StringUtils.equals(CAMERA_LTS_LTD8516,strMakeModel) ? 2 : 1));
					// These two models take the raw channel; the rest add 32, so channel 3 is sent
					// as 35.
					if ((StringUtils.equals(CAMERA_KTC_OMNI960,strMakeModel)) || (StringUtils.equals(CAMERA_LTS_LTD8516,strMakeModel))) {
						buf[35] = (byte)iCamInstance;
					}
					else {
						buf[35] = (byte)(iCamInstance + 32);
					}
					buf[39] = (byte)(pStream.get().intValue() - 1);
				}
				buf[42] = (byte)4;
				
				StringBuilder bufRequestWithoutAuth = new StringBuilder();
				
				bufRequestWithoutAuth.append("GET ").append(URL_PATH_VIDEO).append(" HTTP/1.1\r\n");
				bufRequestWithoutAuth.append("HOST: 10.1.1.2\r\n");
				bufRequestWithoutAuth.append("User-Agent: HIKVISION-HTTP/1.0\r\n");
				bufRequestWithoutAuth.append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*.*;q=0.8\r\n");
				bufRequestWithoutAuth.append("Accept-Language: ZH-cn;zh;q=0.5\r\n");
				bufRequestWithoutAuth.append("Accept-Charset: gb2312,utf8;q=0.7,*;q=0.7\r\n");
				bufRequestWithoutAuth.append("Connection: keep-alive\r\n");
				bufRequestWithoutAuth.append("Content-Type: application/octet-stream\r\n");
				bufRequestWithoutAuth.append("Content-Length: 44\r\n");
				
				StringBuilder bufRequestWithAuth = new StringBuilder();
				bufRequestWithAuth.append(bufRequestWithoutAuth);
				String encoding = WebCamUtils.getBasicAuthString(getUsername(),getPassword());
				// The Authorization header is added only when getBasicAuthString returns non-null;
				// the blank line then ends the headers.
				if (encoding != null) bufRequestWithAuth.append("Authorization: Basic ").append(encoding).append("\r\n");
				bufRequestWithAuth.append("\r\n");

				_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot,-1,WebCamUtils.CONN_TIMEOUT,15000);
				
				InputStream inStream = _s.getInputStream();
				OutputStream outStream = _s.getOutputStream();
				byte[] byte_buf = bufRequestWithAuth.toString().getBytes();
				outStream.write(byte_buf);
				// The body follows the headers at once; its 44 bytes match the declared
				// Content-Length.
				outStream.write(buf,0,44);
				
				int iStatusCode = WebCamUtils.readStatusCode(inStream);
				if (iStatusCode != 200) {
					return null;
				}
				
				String strResponseHeaders = WebCamUtils.readResponseHeaders(inStream);
				if (strResponseHeaders == null) return null;
				
				// The reply preamble length comes from Content-Length, or for binary content types
				// from a 4-byte big-endian prefix that counts itself. For example, a prefix of 40
				// leaves 36 more bytes.
				String strValue = WebCamUtils.getHeaderValueFromHeaderBlock(strResponseHeaders,"Content-Length");
				int iLength = StringUtils.toint(strValue,-1);
				if ((iLength < 0) && (StringUtils.contains(strResponseHeaders,"Opaque/data") || StringUtils.contains(strResponseHeaders,"application/octet-stream"))) {
					int iRead = ResourceUtils.readIntoBuffer(inStream,buf,0,4);
					if (iRead == 4) iLength = ByteUtils.convert4BytesBigEndianToInt(buf,0) - 4;
				}
				if (iLength < 0) return null;
				
				// The preamble is read and thrown away so that the next read starts at the first
				// framed packet.
				int iRead = ResourceUtils.readIntoBuffer(inStream,buf,0,iLength);
				if (iRead < iLength) return null;
				
			}

			if (_s != null) {
				InputStream inStream = _s.getInputStream();
				// Each frame is built from offset 0 of this inherited 358400-byte video buffer.
				ByteBuffer bbSrc = getVideoByteBuffer(358400);

				// Bounds the packets read per call, audio included; running out without a bitmap
				// calls super.discard.
				final int MAX_TRIES = 75;
				
				byte[] buf = bbSrc.array();
				Ptr<Integer> pType = new Ptr<Integer>();
				int iFrameLength = 0;
				int iBufOffset = 0;
				int iTries = 0;
				
				int iSkipPFrames = 0;
				
				// iBufOffset is where the next unit goes, so short parameter sets pile up ahead of
				// the slice and reach processFrame in one block.
				while ((iTries++ < MAX_TRIES) && !Thread.currentThread().isInterrupted()) {
					int iLength = getVideoPacket(inStream,buf,iBufOffset,pType);
					if (iLength < 0) {
						return null;
					}

					iFrameLength += iLength;
					int iType = pType.get().intValue();
					
					if ((iType & 0x1010) != 0) {
					}
					else if ((iType == 0x8080) || (iType == 0x8088) || (iType == 0x80E6)) {
						// The first audio type seen fixes the codec (0x8080 G711, 0x8088 G711a,
						// 0x80E6 G726), and createAudio uses it later.
						if (_audioEncoding == null) {
							_audioEncoding = (iType == 0x8080) ? AudioPushBlocks.ENCODING.G711 : ((iType == 0x8088) ? AudioPushBlocks.ENCODING.G711a : AudioPushBlocks.ENCODING.G726_16K_LEFT);
						}
						if (_audio != null) {
							// The instance is checked again under _audioLock so the object tested
							// is the one written to.
							synchronized(_audioLock) {
								if (_audio != null && (_audio instanceof AudioPushBlocks)) {
									((AudioPushBlocks)_audio).addPlaybackBlock(buf,iBufOffset,iLength);
								}
							}
						}
						// Anything buffered ahead of this audio packet stays for the next frame.
						iFrameLength -= iLength;
						// iBufOffset is not advanced, so the next unit overwrites the audio bytes.
						continue;
					}
					else {
						
						if (_bH265) {
							// Offset 4 skips the start code getVideoPacket prepended; bytes 0x40
							// 0x01 give (0x40 >> 1) & 0x3f = 32, a VPS.
							byte bNal = (byte)((buf[iBufOffset + 4] >> 1) & 0x3f);
							
							if (bNewConn && (bNal == (byte)1)) {
								iFrameLength = 0;
								iBufOffset = 0;
								continue;
							}
							else if (!bNewConn && (bNal == (byte)1) && (iSkipPFrames-- > 0)) {
								processFrame(bbSrc,0,iFrameLength,iScreenWidth,iScreenHeight);
								iFrameLength = 0;
								iBufOffset = 0;
								continue;
							}
		
							// keep accumulating short packets with type:
							// 32:VPS
							// 33:SPS
							// 34:PPS
							// 39:SEI_PREFIX
							if (((bNal == (byte)32) || (bNal == (byte)33) || (bNal == (byte)34) || (bNal == (byte)39)) && (iFrameLength < 500)) {
								iBufOffset += iLength;
								continue;
							}
							
							// Decoding runs only when the gathered data starts with a VPS, type 19
							// or type 1; other units are discarded by the reset below.
							if ((bNal == (byte)32) || (bNal == (byte)19) || (bNal == (byte)1)) {
								boolean bGrabFrame = processFrame(bbSrc,0,iFrameLength,iScreenWidth,iScreenHeight);
								// When processFrame reports a frame but isVideoStale holds,
								// nothing is grabbed and reading goes on.
								if (bGrabFrame && isVideoStale()) {
									iFrameLength = 0;
									iBufOffset = 0;
									continue;
								}
								bm = grabCurrentFrame();
								if (bm != null) {
									iFrameCount++;
									// Every 50th bitmap sends a 32-byte keepalive on the same
									// socket: byte 3 = 32, byte 13 = 3, byte 15 = 6.
									if (iFrameCount % 50 == 0) {
										byte[] keepalive = ResourceUtils.getReadBuf();
										Arrays.fill(keepalive,0,32,(byte)0);
										keepalive[3] = (byte)32;
										keepalive[13] = (byte)3;
										keepalive[15] = (byte)6;
										_s.getOutputStream().write(keepalive,0,32);
									}
								}
							}
						}
						else {
							// H.264 equivalent: the type is the low 5 bits after the start code,
							// and 7, 5 and 1 trigger decoding.
							byte bNal = (byte)(buf[iBufOffset + 4] & 0x1f);
							
							if (bNewConn && (bNal == (byte)1)) {
								iFrameLength = 0;
								iBufOffset = 0;
								continue;
							}
							else if (!bNewConn && (bNal == (byte)1) && (iSkipPFrames-- > 0)) {
								processFrame(bbSrc,0,iFrameLength,iScreenWidth,iScreenHeight);
								iFrameLength = 0;
								iBufOffset = 0;
								continue;
							}
		
							// keep accumulating short packets with type:
							// 7:SPS
							// 8:PPS
							// 6:SEI
							if (((bNal == (byte)7) || (bNal == (byte)8) || (bNal == (byte)6)) && (iFrameLength < 200)) {
								iBufOffset += iLength;
								continue;
							}
							
							if ((bNal == (byte)7) || (bNal == (byte)5) || (bNal == (byte)1)) {
								boolean bGrabFrame = processFrame(bbSrc,0,iFrameLength,iScreenWidth,iScreenHeight);
								if (bGrabFrame && isVideoStale()) {
									iFrameLength = 0;
									iBufOffset = 0;
									continue;
								}
								bm = grabCurrentFrame();
								if (bm != null) {
									iFrameCount++;
									if (iFrameCount % 50 == 0) {
										byte[] keepalive = ResourceUtils.getReadBuf();
										Arrays.fill(keepalive,0,32,(byte)0);
										keepalive[3] = (byte)32;
										keepalive[13] = (byte)3;
										keepalive[15] = (byte)6;
										_s.getOutputStream().write(keepalive,0,32);
									}
								}
							}
						}
						
					}
					
					// Without a bitmap, whatever was gathered is dropped and the next unit starts
					// at offset 0.
					if (bm != null) break;
					
					iBufOffset = 0;
					iFrameLength = 0;
				}
				if (bm == null && iTries >= MAX_TRIES) {
					super.discard();
				}

				return bm;

			}
			
			return null;
		}
		catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			return bm;
		}
		catch (Exception e) {
			Log.d(TAG,"failed to get frame",e);
			return bm;
		}
		finally {
			// Keeping the socket only after a visible success means the next call reuses it with
			// bNewConn false.
			if ( (bm == null) || !bIsVisible) {
				disconnect();
			}
		}
	}
	
	Socket _s = null;
	/**
	 * Closing and nulling _s makes the next getBitmap reconnect, resend the request and reset
	 * iFrameCount.
	 */
	void disconnect() {
		CloseUtils.close(_s); _s = null;
	}
	
	/**
	 * The video socket is closed first, then the PTZ driver and the superclass are told.
	 */
	@Override public void lostFocus() {
		disconnect();
		_ptzDriver.lostFocus();
		super.lostFocus();
	}
	
	@Override public void logout() {
		_ptzDriver.logout();
		super.logout();
	}
	
	@Override public boolean gotoPreset(int iPreset) { return _ptzDriver.gotoPreset(iPreset); }
    @Override public boolean setPreset(int iPreset) { return _ptzDriver.setPreset(iPreset); }
	@Override public boolean panKeyDown(PanDirection pan) { return _ptzDriver.panKeyDown(pan); }
	@Override public boolean panKeyUp(PanDirection pan) { return _ptzDriver.panKeyUp(pan); }
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir) { return _ptzDriver.zoomKeyDown(dir); }
	@Override public boolean zoomKeyUp(CameraInterface.ZOOM dir) { return _ptzDriver.zoomKeyUp(dir); }
	
	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) { return _ptzDriver.getExtraButtonLabel(buttonIndex); }
	@Override public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) { return _ptzDriver.getExtraButtonList(strLabel); }
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eExtra) { return _ptzDriver.extraButtonKeyDown(eExtra); }
	@Override public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL eExtra) { return _ptzDriver.extraButtonKeyUp(eExtra); }
	
	AudioPushBlocks.ENCODING _audioEncoding;
 	/**
 	 * Called back by AudioPushBlocks. If it is not yet initialized, loads the two-way-audio
 	 * channel list, takes the first <id> and audioCompressionType, and maps "G.711ulaw",
 	 * "G.711alaw" or "G.726" to an encoding. It then initializes with a block size of 1024 and
 	 * hands the id to RecordPart. Returns false when a field is missing or the codec is not one of
 	 * those three.
 	 */
 	@Override public boolean setupAudioPushBlocks() {
        // The cast relies on _audio having been made by createAudio.
        AudioPushBlocks pushBlocks = (AudioPushBlocks) _audio;
        if (!pushBlocks.isInitialized()) {
        	String strUrl = _strRealUrlRoot + "/ISAPI/System/TwoWayAudio/channels";
        	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
        	String strId = StringUtils.getValueBetween(strHtml, "<id>", "<");
        	String strEncoding = StringUtils.getValueBetween(strHtml, "audioCompressionType>", "<");
        	if ((strId == null) || (strEncoding == null)) return false;
        	AudioPushBlocks.ENCODING encoding = null;
        	if (strEncoding.equals("G.711ulaw")) encoding = AudioPushBlocks.ENCODING.G711;
        	else if (strEncoding.equals("G.711alaw")) encoding = AudioPushBlocks.ENCODING.G711a;
        	else if (strEncoding.equals("G.726")) encoding = AudioPushBlocks.ENCODING.G726_16K_LEFT;
        	if (encoding == null) return false;
        	pushBlocks.initialize(encoding, 1024);
        	RecordPart recordPart = (RecordPart)pushBlocks.getRecordOnlyDelegate();
        	recordPart.setAudioId(strId);
        }
        return true;
    }
	/**
	 * Uses the codec already learned from the stream if there is one; otherwise the blocks stay
	 * uninitialized until setupAudioPushBlocks runs. The RecordPart gets the URL root as it stands
	 * right now.
	 */
	@Override public AudioStub createAudio() {
		AudioPushBlocks output;
		if (_audioEncoding != null) output = new AudioPushBlocks(_audioEncoding, 1024);
		else output = new AudioPushBlocks();
		output.setSetupCallback(this);
		
        // the delegate will need access to the audio instance..
        output.setRecordOnlyDelegate(new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), output));
        
		return output;
	}
	
	/**
	 * Talk-back path, with recordSocketPlay called over and over. The first call opens the
	 * microphone (8 kHz, mono, 16-bit) and the session: open, check sessionId, then an audioData
	 * PUT whose socket stays open. Every call then reads samples, encodes them and writes them to
	 * that socket. recordSocketStop ends the session and recordAudioDispose frees the microphone.
	 */
	public static class RecordPart implements AudioStub.RecordOnlyDelegate {
		
		String _strUrlRoot, _strUsername, _strPassword;
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioPushBlocks _parent;
		AudioRecord _record = null;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		int _iSampleSize;
		NativeLib _recordNativeLib;
		String _strAudioId;
		
		public RecordPart(String strUrlRoot, String strUsername, String strPassword,AudioPushBlocks parent) {
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_parent = parent;
			// Used until setupAudioPushBlocks supplies the id it read.
			_strAudioId = "1";
		}
		
		public void setAudioId(String strAudioId) { _strAudioId = strAudioId; }
		
		/**
		 * Opens a new connection on each call and overwrites _recordSocket and
		 * _recordOutputStream, leaving the socket open for the caller. Sends a header-only PUT,
		 * copies the reply headers into bufResponse and returns the status code.
		 */
		int doRequest(String strPath, String strContentType,StringBuilder bufResponse) throws Exception {
			
			_recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot,-1,WebCamUtils.CONN_TIMEOUT,15000);
			InputStream inStream = _recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();
			StringBuilder bufRequest = new StringBuilder();
			
			bufRequest.append("PUT ").append(strPath).append(" HTTP/1.1\r\n");
			bufRequest.append("User-Agent: HIKVISION-HTTP/1.0\r\n");
	        String encoding = WebCamUtils.getBasicAuthString(_strUsername,_strPassword);
	        if (encoding != null) bufRequest.append("Authorization: Basic ").append(encoding).append("\r\n");
	        bufRequest.append("Connection: keep-alive\r\n");
			bufRequest.append("Content-Length: 0\r\n");
			
			if (strContentType != null) bufRequest.append("Content-Type: ").append(strContentType).append("\r\n");

			bufRequest.append("\r\n");
			_recordOutputStream.write(bufRequest.toString().getBytes());
			int iStatusCode = WebCamUtils.readStatusCode(inStream);
			String strResponseHeaders = WebCamUtils.readResponseHeaders(inStream);
			if (bufResponse != null) {
				bufResponse.setLength(0);
				bufResponse.append(strResponseHeaders);
			}
			return iStatusCode;
			
		}
		
		/**
		 * Returns false so callers can write "return closeFailedRequest()"; _recordOutputStream is
		 * left set.
		 */
		private boolean closeFailedRequest() {
			CloseUtils.close(_recordSocket); _recordSocket = null;
			return false;
		}
		
		@Override public void recordAudioInitialize(AudioStub audioStub) {
		}
		@Override public boolean recordSocketPlay() throws Exception{
			if (_recordNativeLib == null) _recordNativeLib = NativeLib.getNativeLib();
			// A null socket means no session is open, so the setup and handshake run; the
			// microphone is created only once.
			if (_recordSocket == null) {
				if (_record == null) {
					
					AudioPushBlocks.ENCODING encoding = _parent.getEncoding();
		            if ((encoding == null) || (_strAudioId == null)) return false;
		            
		            // The minimum buffer size, in bytes, is used as the sample count per read.
		            _iSampleSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
		            _record_in_buf = AudioUtils.getRecordInputBuffer(_iSampleSize);
		            switch (encoding) {
		            case G711: case G711a:
		            	_record_out_buf = AudioUtils.getRecordOutputBuffer(_iSampleSize);
		            	break;
		            case G726_16K_LEFT:
						// G726 at 16 kbit/s from 8 kHz samples is 2 bits per sample, a quarter
						// byte, so 640 samples encode to 160 bytes; G711 uses one byte per sample.
						_record_out_buf = AudioUtils.getRecordOutputBuffer(_iSampleSize / 4);
			            // The encoder state is kept in a static field on NativeLib, not in this
			            // object.
			            NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 16000, 0, 1);
			            break;
		            default:
		            	return false;
		            }

					_record = new AudioRecord(MediaRecorder.AudioSource.MIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,_iSampleSize);
					_record.startRecording();
					// AudioRecord reports 1 (STATE_INITIALIZED) only when it was set up correctly.
					if (_record.getState() != 1) return false;
				}
				
				StringBuilder bufResponse = new StringBuilder();
				
				if (doRequest("/ISAPI/System/TwoWayAudio/channels/" + _strAudioId + "/open",null,bufResponse) != 200) return closeFailedRequest();
				
				// The open reply body is read by its Content-Length; the sessionId in it is only
				// checked for presence.
				int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(bufResponse.toString(), "Content-Length"),0);
				if (iContentLength <= 0) return closeFailedRequest();
				String strHtml = ResourceUtils.readAsStringFromInputStream(_recordSocket.getInputStream(), iContentLength, iContentLength);
				String strSessionId = StringUtils.getValueBetween(strHtml, "<sessionId>", "<");
				if (strSessionId == null) return closeFailedRequest();
				// The open socket must close before the next doRequest replaces the field.
				CloseUtils.close(_recordSocket); _recordSocket = null;
				
				// This socket stays open and its output stream receives the encoded audio; because
				// _recordSocket is now non-null, later calls skip the setup.
				if (doRequest("/ISAPI/System/TwoWayAudio/channels/" + _strAudioId + "/audioData","application/octet-stream",bufResponse) != 200) return closeFailedRequest();
				
			}
			
            int iSamples = AudioStub.audioRecordReadShort(_record,_parent,_record_in_buf,_iSampleSize);
            if (iSamples > 0) {
            	int bytes = 0;
            	// G711 variants give one byte per sample; the G726 encoder returns how many bytes
            	// it produced.
            	switch (_parent.getEncoding()) {
            	case G711:
                	_recordNativeLib.g711_linear2ulawBlock(_record_in_buf,0,iSamples,_record_out_buf);
                	bytes = iSamples;
                	break;
            	case G711a:
            		_recordNativeLib.g711_linear2alawBlock(_record_in_buf,0,iSamples,_record_out_buf);
            		bytes = iSamples;
            		break;
            	case G726_16K_LEFT:
            		bytes = _recordNativeLib.g726_encode(NativeLib._g726EncoderState,_record_out_buf,_record_in_buf,0,iSamples);
            		break;
            	default:
            		break;
            	}
            	if (bytes > 0) {
            		_recordOutputStream.write(_record_out_buf,0,bytes);
            	}
            }
            
			return true;
		}
		
		/**
		 * Runs only when a session is open: it closes the data stream, then sends the close
		 * request on a new connection. WebCamUtils' ignore-thread-cancelled switch is on during
		 * the request and always turned off in finally.
		 */
		@Override public void recordSocketStop() {
			if ((_recordOutputStream != null) || (_recordSocket != null)) {
				CloseUtils.close(_recordOutputStream); _recordOutputStream = null;
				CloseUtils.close(_recordSocket); _recordSocket = null;
				
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					StringBuilder bufResponse = new StringBuilder();
					doRequest("/ISAPI/System/TwoWayAudio/channels/" + _strAudioId + "/close",null,bufResponse);
				}
				catch (Exception e) {}
				finally {
					CloseUtils.close(_recordSocket); _recordSocket = null;
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
		}
		
		/**
		 * Stops and releases the microphone; the next recordSocketPlay creates a new one.
		 */
		@Override public void recordAudioDispose() {
			if (_record != null) {
				try { _record.stop(); _record.release(); } catch (Exception dont_care) {}
				_record = null;
			}
		}
		
	}
	
}
