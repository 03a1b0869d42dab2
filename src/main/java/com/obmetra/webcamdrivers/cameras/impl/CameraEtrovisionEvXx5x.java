/*
 * Streams images and audio from a camera over a raw TCP socket that uses a binary login and tagged
 * blocks. getBitmap opens the socket when none is open. It tries up to two login variants,
 * starting from the one stored in _iVersion, and acknowledges the control replies. It then reads
 * blocks through readBlockHeader: video blocks are decoded into a Bitmap, and audio blocks are
 * routed to the shared _audio object under _audioLock. The socket and its streams are shared
 * fields that lostFocus closes, so the next getBitmap call reconnects and logs in again.
 * createAudio returns an audio object only after an audio block has set _audioEncoding.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraEtrovisionEvXx5x extends CameraStubMpeg4
{
	public static final String CAMERA_XTS_IPCAMERA = "XTS IPCAMERA";
	public static final String CAMERA_DLINK_DCS6818A1 = "DLink DCS-6818/A1";
	public static final String CAMERA_ETROVISION_EVxx5x = "Etrovision EVxx5x";
	
	/**
	 * Used both as the provider's default port and as the port that canConnect probes.
	 */
	final static int DEFAULT_PORT = 554;
	final static int PACKET_SIZE = 153600;
	final static int CAPABILITIES = 20481;
	
	static byte[] DATA_LOGIN;
	/**
	 * Three bytes written over the login template at offset 13 when the second login variant is
	 * tried.
	 */
	final static byte[] DATA_LOGIN_MPEG4_DIFF = 
		new byte[] {0x45, 0x59, (byte)0xED};
	static final byte[] DATA_ACK;
	/**
	 * A custom stream port; it replaces the URL's port only when it is positive, so -1 means none
	 * was given.
	 */
	int _iStreamPort = -1;
	
	/**
	 * When true, getBitmap expects a second control block after the first one and acknowledges it
	 * too.
	 */
	boolean _bSendAck = true;
	
	static
	{
		DATA_LOGIN = new byte[70];
		DATA_LOGIN[0] = 'C';
		DATA_LOGIN[1] = 'T';
		DATA_LOGIN[2] = 'R';
		DATA_LOGIN[3] = 'L';
		DATA_LOGIN[4] = 20;
		DATA_LOGIN[8] = 50;
		DATA_LOGIN[12] = 4;
		DATA_LOGIN[15] = (byte)224;
		DATA_LOGIN[16] = 'L';
		DATA_LOGIN[17] = 'O';
		DATA_LOGIN[18] = 'G';
		DATA_LOGIN[19] = 'I';
		DATA_LOGIN[20] = 3;
		DATA_LOGIN[21] = 4;
		DATA_LOGIN[38] = 41;
		DATA_LOGIN[39] = 41;
		DATA_LOGIN[40] = 41;
		DATA_LOGIN[41] = 41;
		DATA_LOGIN[42] = 41;
		DATA_LOGIN[43] = 41;
		DATA_LOGIN[44] = 41;
		DATA_LOGIN[45] = 41;
		DATA_LOGIN[46] = 41;
		DATA_LOGIN[47] = 41;
		DATA_LOGIN[48] = 41;
		DATA_LOGIN[49] = 41;
		DATA_LOGIN[50] = 41;
		DATA_LOGIN[51] = 41;
		DATA_LOGIN[52] = 41;
		DATA_LOGIN[53] = 41;
		DATA_LOGIN[68] = (byte)214;
		DATA_LOGIN[69] = 41;
	}
	
	static
	{
		DATA_ACK = new byte[20];
		DATA_ACK[0] = 'C';
		DATA_ACK[1] = 'T';
		DATA_ACK[2] = 'R';
		DATA_ACK[3] = 'L';
		DATA_ACK[4] = 20;
		DATA_ACK[12] = 4;
		DATA_ACK[15] = (byte)224;
		DATA_ACK[16] = 'A';
		DATA_ACK[17] = 'C';
		DATA_ACK[18] = 'K';
		DATA_ACK[19] = '_';
	}
	
	Socket _sData;
	InputStream _isData;
	OutputStream _osData;
	
	AudioPushBlocks.ENCODING _audioEncoding = null;
	
	/**
	 * Index of the login variant that last succeeded (0 or 1). Reconnects start from it, so once
	 * variant 1 works, variant 0 is no longer tried.
	 */
	int _iVersion = 0;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Stream Port";
		}
		
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("EyeView", "EyeView ptz mpeg-4", CAMERA_XTS_IPCAMERA)};
	}

	public CameraEtrovisionEvXx5x(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	// reads a block header; returns null on failure, otherwise the buffer with the payload length in pLength
	byte[] readBlockHeader(InputStream inStream, Ptr<Integer> pLength) throws IOException
	{
		// The header length is a little-endian int at offset 4 and must lie between 8 and 512 and
		// fit the buffer. For example, 20 means 12 more bytes are read. The payload length is the
		// int at offset 8, and a negative value fails the read.
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(inStream, buf, 0, 8);
		if(iRead < 8)
		{
			buf = null;
		}
		else
		{
			int headerLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			if(8 <= headerLength && headerLength <= 512 && headerLength <= buf.length)
			{
				int iToRead = headerLength-8;
				if(ResourceUtils.readIntoBuffer(inStream, buf, 8, iToRead) < iToRead)
				{
					buf = null;
				}
				else
				{
					int length = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
					if(length < 0)
					{
						buf = null;
					}
					else
					{
						pLength.set(length);
					}
				}
			}
			else
			{
				buf = null;
			}
		}
		
		return buf;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		Ptr<Integer> pLength = new Ptr<Integer>(Integer.valueOf(0));
		
		try
		{
			// Recorded before connecting so that the first frame after a fresh login can get a
			// second decode attempt.
			boolean bNewConn = _sData == null;
			
			byte[] buf;
			
			if(_sData == null)
			{
				Ptr<String> pHost = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				Ptr<Boolean> pSsl = new Ptr<Boolean>();
				
				int iDefaultPort = getProvider().getDefaultPort();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pHost, pPort, pSsl);
	
				// use the custom stream port if one was given
				if(_iStreamPort > 0)
				{
					pPort.set(WebCamUtils.getRealPort(_iStreamPort, pSsl));
				}
				
				buf = ResourceUtils.getReadBuf();
	
				// try the login variants, starting with the last one that worked
				for(int i = _iVersion; i < 2; ++i)
				{
					try
					{
						_sData = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get().intValue(), pSsl.get().booleanValue(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						
						_isData = _sData.getInputStream();
						_osData = _sData.getOutputStream();
	
						// The template goes into the shared read buffer. The username is copied in
						// at offset 22, and the encoded password is right-aligned so that it ends
						// at offset 54.
						System.arraycopy(DATA_LOGIN, 0, buf, 0, DATA_LOGIN.length);
						
						if(i == 1)
						{
							System.arraycopy(DATA_LOGIN_MPEG4_DIFF, 0, buf, 13, DATA_LOGIN_MPEG4_DIFF.length);
						}
						
						byte[] buftmp = getUsername().getBytes();
						System.arraycopy(buftmp, 0, buf, 22, buftmp.length);
						
						// The encoding key is byte 48 of the buffer, which holds the template's
						// value at that point.
						buftmp = PasswordUtils.encodeXtsXx5x(getPassword(), buf[48]);
						System.arraycopy(buftmp, 0, buf, 54-buftmp.length, buftmp.length);
	
						_osData.write(buf, 0, DATA_LOGIN.length);
						
						// A readable reply header counts as a successful login. A failure closes
						// the socket and moves on to the next variant, and an exception also skips
						// to the next variant.
						buf = readBlockHeader(_isData, pLength);
						if(buf != null)
						{
							_iVersion = i;
							break;
						}
						
						CloseUtils.close(_sData);
						_sData = null;
						buf = ResourceUtils.getReadBuf();
					}
					catch(Exception ex)
					{
						CloseUtils.close(_sData);
						_sData = null;
					}
				}
				
				// buf is null when every variant failed. Otherwise the reply must start with the
				// control tag and carry a payload longer than 4 bytes.
				if(buf == null || !(pLength.get().intValue() > 4 && buf[0] == 'C' && buf[1] == 'T' && buf[2] == 'R' && buf[3] == 'L'))
				{
					return output;
				}
				
				// buf[4] is the low byte of the header length, so the payload is read right after
				// the header. For example, a 20-byte header puts the payload at offset 20. A
				// negative byte or an overrun of the buffer aborts the call.
				if(buf[4] < 0 || buf[4] + pLength.get().intValue() > buf.length)
				{
					return output;
				}
				
				int iRead = ResourceUtils.readIntoBuffer(_isData, buf, buf[4], pLength.get().intValue());
				if(iRead < pLength.get().intValue())
				{
					return output;
				}
				
				// Each control block is acknowledged with the fixed acknowledgement block before
				// streaming continues.
				_osData.write(DATA_ACK);
	
				if(_bSendAck)
				{
					buf = readBlockHeader(_isData, pLength);
					if(buf != null && buf[0] == 'C' && buf[1] == 'T' && buf[2] == 'R' && buf[3] == 'L')
					{
						if(buf[4] < 0 || buf[4] + pLength.get().intValue() > buf.length)
						{
							return output;
						}
						
						iRead = ResourceUtils.readIntoBuffer(_isData, buf, buf[4], pLength.get().intValue());
						if(iRead < pLength.get().intValue())
						{
							return output;
						}
						
						_osData.write(DATA_ACK);
					}
					else
					{
						return output;
					}
				}
			}
	
			if(_sData != null)
			{
				ByteBuffer bbSrc = getVideoByteBuffer(PACKET_SIZE);
				byte[] bufSrc = bbSrc.array();
				
				// At most 20 blocks are read per call. Audio and unknown blocks use up tries too,
				// so a call can end with no frame.
				int iMaxTries = 20;
				for(int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); ++i)
				{
					buf = readBlockHeader(_isData, pLength);
					
					if(buf == null)
					{
						// A broken header ends the call. The finally block then closes the
						// connection because output is null.
						return null;
					}
	
					if(buf[0] == 'V' && buf[1] == 'I' && buf[2] == 'D' && buf[3] == 'E')
					{
						// H2 and DX tags at offset 16 pick the MPEG decoder mode (0 or 1). The
						// mode is set only the first time, so a camera that switches codecs later
						// keeps the first mode.
						if(buf[16] == 'H' && buf[17] == '2' || buf[16] == 'D' && buf[17] == 'X')
						{
							// A payload larger than the video buffer cannot be read in place, so
							// the loop stops and leaves the rest of the stream unread.
							if(pLength.get().intValue() > bufSrc.length)
								break;
							int iRead1 = ResourceUtils.readIntoBuffer(_isData, bufSrc, 0, pLength.get().intValue());
							if(iRead1 < pLength.get().intValue())
							{
								break;
							}
	
							if(!isCodecInited())
							{
								int mode = buf[16] == 'H' ? 0 : 1;
								setCodec(mode, 0);
							}
							
							output = decodeVideoFrame(bbSrc, 0, iRead1, iScreenWidth, iScreenHeight);
							if(bNewConn && output == null)
							{
								output = decodeVideoFrame(bbSrc, 0, iRead1, iScreenWidth, iScreenHeight);
							}
							
							if(output != null)
								break;
						}
						else
						{
							// any other video payload is read as a still image
							int iScaleDown = getScaleState().getScaleDown(bIsVisible);
							output = WebCamUtils.readBitmapFromInputStream(_isData, false, iScaleDown, null, null, pLength.get().intValue());
							break;
						}
					}
					else if(buf[0] == 'A' && buf[1] == 'U' && buf[2] == 'D' && buf[3] == 'I')
					{
						// Only the first recognised tag sets the encoding. An unknown tag leaves
						// it null, so later audio blocks are checked again.
						if(_audioEncoding == null)
						{
							if(buf[16] == 'M' && buf[17] == 'P' && buf[18] == 'C' && buf[19] == 'M')
							{
								_audioEncoding = AudioPushBlocks.ENCODING.PCM_16BIT;
							}
							else if(buf[16] == 'G' && buf[17] == '7' && buf[18] == '1' && buf[19] == '1')
							{
								_audioEncoding = AudioPushBlocks.ENCODING.G711;
							}
							else if(buf[16] == 'G' && buf[17] == '7' && buf[18] == '2' && buf[19] == '6')
							{
								_audioEncoding = AudioPushBlocks.ENCODING.G726_16K;
							}
						}
						
						synchronized(_audioLock)
						{
							// With no audio object the payload is still skipped, so the next
							// header is read at the correct stream position.
							if(_audio == null)
							{
								int iSkipped = ResourceUtils.skipBytes(_isData, pLength.get().intValue());
								if(iSkipped < pLength.get().intValue())
								{
									break;
								}
							}
							else
							{
								AudioPushBlocks audioPushBlocks = (AudioPushBlocks)_audio;
								
								byte[] playback_in_buf = audioPushBlocks.getPlaybackInBuf();
								
								// Oversized audio blocks stop the loop rather than overflow the
								// playback buffer.
								if(pLength.get().intValue() > playback_in_buf.length)
								{
									break;
								}
								
								int iRead1 = ResourceUtils.readIntoBuffer(_isData, playback_in_buf, 0, pLength.get().intValue());
								if(iRead1 < pLength.get().intValue())
								{
									break;
								}
								
								audioPushBlocks.addPlaybackBlock(playback_in_buf, 0, pLength.get().intValue());
							}
						}
					}
					else
					{
						// Block types that are neither video nor audio are skipped in full to keep
						// the stream aligned.
						int iSkipped = ResourceUtils.skipBytes(_isData, pLength.get().intValue());
						if(iSkipped < pLength.get().intValue())
						{
							break;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(getClass().getSimpleName(), "failed to get frame", ex);
		}
		finally
		{
			// The connection is dropped whenever the view is hidden, no frame was produced or the
			// thread was interrupted. The next call then logs in again from scratch.
			if(!bIsVisible || output == null || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}
		
		return output;
	}

	@Override
	public void lostFocus()
	{
		// Each stream and the socket are nulled after closing, and getBitmap checks _sData to
		// decide whether it must reconnect.
		CloseUtils.close(_isData);
		_isData = null;
		CloseUtils.close(_osData);
		_osData = null;
		CloseUtils.close(_sData);
		_sData = null;
	
		super.lostFocus();
	}
	
	@Override
	public AudioStub createAudio()
	{
		AudioStub output;
		
		// Null until getBitmap has seen an audio block with a recognised encoding tag, so calling
		// this before streaming yields no audio.
		if(_audioEncoding == null)
		{
			output = null;
		}
		else
		{
			AudioPushBlocks audioPushBlocks = new AudioPushBlocks(_audioEncoding, 4132);
			
			// Playback comes from the video stream, while recording goes through the delegate,
			// which targets a path under the URL root with the same credentials.
			final String strUrlRecord = m_strUrlRoot + "/dev/speaker.cgi";
			audioPushBlocks.setRecordOnlyDelegate(new AudioDlinkAcasSeries.RecordPart(audioPushBlocks, strUrlRecord, getUsername(), getPassword()));
			
			output = audioPushBlocks;
		}
		
		return output;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes the fixed default port rather than any custom stream port.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
