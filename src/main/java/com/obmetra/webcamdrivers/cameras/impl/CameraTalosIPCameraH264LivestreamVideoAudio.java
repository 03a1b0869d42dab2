/*
 * Pulls live H.264 video and audio from a camera over one TCP socket that carries RTP packets
 * after an HTTP-style GET handshake. getBitmap resolves the real URL root once, connects, and then
 * reads packets in a loop. Video payloads sharing a timestamp are gathered into one frame and
 * decoded when a packet with another timestamp or type arrives. Audio payloads are batched and
 * pushed to the AudioPushBlocks object that createAudio builds once the audio encoding has been
 * seen. The socket and the buffer offsets persist between calls, so a frame can span calls;
 * disconnect drops the socket after a failed or invisible call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraTalosIPCameraH264LivestreamVideoAudio extends CameraTalosIPCameraH264
{
	/**
	 * Open stream socket; while it is null, the next visible getBitmap call reconnects and resets
	 * all parsing offsets and the audio encoding.
	 */
	Socket _s = null;

	/**
	 * The stream number fills %1$d after a literal 1, so stream 2 gives
	 * "/livestream/12?action=play&media=video_audio".
	 */
	static final String URL_PATH_VIDEO = "/livestream/1%1$d?action=play&media=video_audio";
	static final int CAPABILITIES = 53535;
	/**
	 * Upper bound for one accumulated video frame; a frame whose payloads would exceed it ends the
	 * call with null.
	 */
	static final int VIDEO_SIZE = 150 * 1024;
	static final int AUDIO_SIZE = 1024;
	AudioPushBlocks.ENCODING _audioEncoding;
	/**
	 * Bytes of the current video frame gathered so far, all carrying the timestamp in
	 * _iLastTimestamp.
	 */
	int _bufVideoOffset;
	int _iLastTimestamp;
	/**
	 * Bytes of audio waiting in _bufAudio; flushed to playback once it passes 682.
	 */
	int _bufAudioOffset;
	boolean _bSkipPFramesIfAudioOn;
	ByteBuffer _bufAudio;

	public CameraTalosIPCameraH264LivestreamVideoAudio(CameraProviderInterface driver, String strUrlRoot, String strUsername, String strPassword)
	{
		super(driver, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int sWidth, int sHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		// The redirect lookup runs only until it yields a root; a null result is retried on the
		// next call.
		if (_strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			if (_strRealUrlRoot != null)
			{
				_strRealUrlRoot = WebCamUtils.replaceDefaultPort(_strRealUrlRoot, -1);
			}
		}
		if (_strRealUrlRoot == null)
		{
			return null;
		}
		// An invisible call drops the stream and falls back to the superclass method.
		if (!bIsVisible)
		{
			lostFocus();
			return super.getBitmap(sWidth, sHeight, bIsVisible);
		}
		try
		{
			if (_s == null)
			{
				// The audio buffer is allocated once and reused across reconnects.
				if (_bufAudio == null) 
				{
					_bufAudio = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(AUDIO_SIZE);
				}
				if (!isCodecInited()) setCodec(0, 0);
				_bufVideoOffset = 0;
				_iLastTimestamp = 0;
				_bufAudioOffset = 0;
				_audioEncoding = null;
				// Setting option 32 turns off the dropping of frames while the microphone is on.
				_bSkipPFramesIfAudioOn = !isOptionSet(32);

				InputStream is = null;
				OutputStream os = null;
					
				// Stream number from the channel field, defaulting to 2 when it can't be parsed.
				int iStream = StringUtils.toint(m_strCamInstance, 2);
				
				String strRequestParams = "Cseq: 1\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";
				StringBuilder bufRequest = new StringBuilder();
				bufRequest.append("GET ").append(_strRealUrlRoot).append(String.format(URL_PATH_VIDEO, iStream)).append(" HTTP/1.1\r\n");
				bufRequest.append("User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n");
				bufRequest.append("Connection: Keep-Alive\r\n");
				bufRequest.append("Cache-Control: no-cache\r\n");
				bufRequest.append("Authorization: ").append(getUsername()).append(" ").append(getPassword()).append("\r\n");
				bufRequest.append("Content-Length: ").append(strRequestParams.length()).append("\r\n");
				bufRequest.append("\r\n");
				bufRequest.append(strRequestParams);

				_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);

				is = _s.getInputStream();
				os = _s.getOutputStream();

				os.write(bufRequest.toString().getBytes());
					
				// Anything but status 200, or a missing header block, aborts before any packet is
				// read.
				int iStatusCode = WebCamUtils.readStatusCode(is);
				if (iStatusCode == 200)
				{
					String strHeaders = WebCamUtils.readResponseHeaders(is);
					if (strHeaders == null)
					{
						return null;
					}
					// the RTSP headers follow the HTTP response headers
					strHeaders = WebCamUtils.readResponseHeaders(is);
					if (strHeaders == null)
					{
						return null;
					}
				}
				else
				{
					return null;
				}
			}
			if (_s != null)
			{
				InputStream is = _s.getInputStream();
				
				ByteBuffer bufVideoFrame = getVideoByteBuffer(VIDEO_SIZE);		
				byte[] bufVideo = bufVideoFrame.array();
				byte[] buf = ResourceUtils.getReadBuf();
				byte[] bufAudio = _bufAudio.array();
				
				int iReadTry = 0;
				int iMaxTries = 1000;
				// At most 1000 packets are read per call; the loop ends early when a bitmap is
				// decoded or the thread is interrupted.
				for (;iReadTry < iMaxTries && !Thread.currentThread().isInterrupted();)
				{
					iReadTry++;
					
					// interleaved RTP over TCP: '$', channel, then the packet length
					int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
					// Any framing mismatch or short read gives up on the whole stream; the finally
					// block then disconnects.
					if (iRead < 8 || buf[0] != '$' || buf[1] != 0)
					{
						return null;
					}
					int iHeaderLen = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
					if (iHeaderLen < 12)
					{
						return null;
					}
					// The length includes the 12-byte RTP header, so a length of 1400 leaves 1388
					// payload bytes to read after it.
					iHeaderLen -= 12;
					iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 12);
					// The RTP payload type sits in the low seven bits of the second header byte;
					// masking drops the marker bit.
					byte by = buf[1];
					by &= 0x7f;
					int iTimestamp = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
					
					// a new timestamp or a non-video packet completes the buffered video frame
					if (_bufVideoOffset > 0 && (by != 96 || (iTimestamp != _iLastTimestamp)))
					{
						// With skipping enabled and the microphone on, only frames with 0x67 at
						// offset 4 are decoded; others are dropped and the try counter restarts,
						// so reading goes on until such a frame appears.
						if (!_bSkipPFramesIfAudioOn || bufVideo[4] == 0x67 || !isMicrophoneOn())
						{
							bmp = decodeVideoFrame(bufVideoFrame, 0, _bufVideoOffset, sWidth, sHeight);
						}
						else
						{
							iReadTry = 0;
						}
						
						_bufVideoOffset = 0;
					}

					if (by == 97 || by == 8)
					{
						// The first audio packet fixes the encoding for this connection; later
						// packets of the other type don't change it.
						if (_audioEncoding == null)
						{
							if (by == 97)
							{
								_audioEncoding = AudioPushBlocks.ENCODING.G726_16K_LEFT;
							}
							else
							if (by == 8)
							{
								_audioEncoding = AudioPushBlocks.ENCODING.G711a;
							}
						}
						// Four more bytes are skipped and counted against the payload length
						// before the audio data is copied.
						iRead = ResourceUtils.skipBytes(is, 4);
						if (iRead < 4)
						{
							return null;
						}
						iHeaderLen -= iRead;
						// The payload must fit the free space, e.g. offset 680 with 340 bytes
						// gives 1020 of 1024 and fits.
						if (iHeaderLen < 0 || iHeaderLen > bufAudio.length - _bufAudioOffset)
						{
							return null;
						}
						iRead = ResourceUtils.readIntoBuffer(is, bufAudio, _bufAudioOffset, iHeaderLen);
						if (iRead < iHeaderLen)
						{
							return null;
						}
						_bufAudioOffset += iRead;
						if (_bufAudioOffset > 682)
						{
							if (_audio != null)
							{
								// The audio object is rechecked inside the lock so a block isn't
								// pushed to an object that became null after the first check.
								synchronized (_audioLock)
								{
									if (_audio != null)
									{
										((AudioPushBlocks)_audio).addPlaybackBlock(bufAudio, 0, _bufAudioOffset);
									}
								}
							}
							_bufAudioOffset = 0;
						}
					}
					else
					if (by == 96)
					{
						// A video payload is appended only if it fits the remaining space of the
						// frame buffer.
						if (iHeaderLen > bufVideo.length - _bufVideoOffset)
						{
							return null;
						}
						iRead = ResourceUtils.readIntoBuffer(is, bufVideo, _bufVideoOffset, iHeaderLen);
						if (iRead < iHeaderLen)
						{
							return null;
						}
						_bufVideoOffset += iRead;
						_iLastTimestamp = iTimestamp;
					}
					else
					{
						// Packets of any other payload type are read past and discarded.
						ResourceUtils.skipBytes(is, iHeaderLen);
					}
					
					if (bmp != null)
					{
						break;
					}
				}
			}
		}		
		catch (OutOfMemoryError ex)
		{
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
		}
		catch (Exception ex)
		{
			Log.d(TAG, "failed to get frame", ex);
		}
		finally 
		{
			// The socket stays open only after a decoded, visible frame, so the next call resumes
			// mid-stream.
			if (bmp == null || !bIsVisible)
			{
				disconnect();
			}
		}
		return bmp;
	}
	
	void disconnect()
	{
		CloseUtils.close(_s);
		_s = null;
	}
	@Override
	public void lostFocus()
	{
		disconnect();
	}
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strManufacturer)
		{
			super(strCategory, strManufacturer, CAPABILITIES);
		}
		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field. Lower framerate video is delayed or audio stutters.";
		}
		@Override
		public boolean isDvr()
		{
			return false;
		}
	}	
	@Override
	public AudioStub createAudio()
	{
		AudioPushBlocks audio = null;
		
		// Returns null until getBitmap has seen an audio packet and set the encoding.
		if (_audioEncoding != null)
		{
			audio = new AudioPushBlocks(_audioEncoding, AUDIO_SIZE);
			RecordPart recordPart = new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), audio);
			audio.setRecordOnlyDelegate(recordPart);
		}
		return audio;
	}
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true; //bitmap() disconnects socket
	}

}
