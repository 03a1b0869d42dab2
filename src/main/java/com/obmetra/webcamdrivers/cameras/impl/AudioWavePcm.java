package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Plays a camera's WAV stream: a RIFF header, then PCM samples. setExtraSkip gives bytes that come
 * in front of each wave header. With setIgnoreWaveLength(false) the data chunk's length is kept
 * and another header (with its extra bytes) follows it; otherwise (the default) the data runs to
 * the end of the stream. The track takes the first header's format. Talking needs a RecordPart
 * (setRecordOnlyDelegate); without one recording reports failure. Half duplex unless
 * setFullDuplex: playback pauses while recording.
 */
public class AudioWavePcm extends AudioStub
{
	static final String TAG = AudioWavePcm.class.getPackage().getName();

	/** Bytes read and played per block, a whole number of frames for every PCM layout. */
	static final int PLAYBACK_BLOCK_SIZE = 2048;

	String _strUrl;
	String _strUsername;
	String _strPassword;
	int _iExtraSkip;
	boolean _bIgnoreWaveLength = true;

	int _iSampleRate = 8000;
	int _iChannels = 1;
	int _iBitsPerSample = 16;

	AudioStub.RecordOnlyDelegate _recordPart;

	//-------------------------------------------------
	public AudioWavePcm(String strUrl, String strUsername, String strPassword)
	{
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	//-------------------------------------------------
	public void setExtraSkip(int iExtraSkip)
	{
		_iExtraSkip = iExtraSkip;
	}

	//-------------------------------------------------
	public void setIgnoreWaveLength(boolean bIgnoreWaveLength)
	{
		_bIgnoreWaveLength = bIgnoreWaveLength;
	}

	//-------------------------------------------------
	public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate recordOnlyDelegate)
	{
		_recordPart = recordOnlyDelegate;
	}

	//-------------------------------------------------
	/** The next piece of the stream that starts with a wave header: here the stream itself. */
	InputStream nextSegment(InputStream is) throws IOException
	{
		return is;
	}

	//-------------------------------------------------
	/**
	 * Skips the extra bytes and reads a wave header up to its data chunk, keeping its format.
	 * Returns the data length (Integer.MAX_VALUE when it is ignored), or -1 when there is no PCM
	 * wave header.
	 */
	int readWaveHeader(InputStream is) throws IOException
	{
		byte[] buf = new byte[16];
		ResourceUtils.skipBytes(is, _iExtraSkip);
		if (ResourceUtils.readIntoBuffer(is, buf, 0, 12) < 12 || !new String(buf, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
				|| !new String(buf, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
			return -1;
		boolean bPcm = false;
		while (ResourceUtils.readIntoBuffer(is, buf, 0, 8) == 8)
		{
			String strId = new String(buf, 0, 4, StandardCharsets.US_ASCII);
			int iSize = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			if (strId.equals("data"))
				return !bPcm ? -1 : (_bIgnoreWaveLength ? Integer.MAX_VALUE : iSize);
			if (strId.equals("fmt ") && iSize >= 16)
			{
				if (ResourceUtils.readIntoBuffer(is, buf, 0, 16) < 16)
					return -1;
				// format tag 1 is PCM
				bPcm = ByteUtils.convert2BytesLittleEndianToInt(buf, 0) == 1;
				_iChannels = ByteUtils.convert2BytesLittleEndianToInt(buf, 2);
				_iSampleRate = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
				_iBitsPerSample = ByteUtils.convert2BytesLittleEndianToInt(buf, 14);
				iSize -= 16;
			}
			// chunks are padded to an even length
			ResourceUtils.skipBytes(is, iSize + (iSize & 1));
		}
		return -1;
	}

	//-------------------------------------------------
	@Override
	public void run()
	{
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse response = null;
		InputStream is = null;
		InputStream segment = null;
		int iLeft = 0;
		AudioTrack track = null;
		byte[] buf = null;
		Thread currThread = Thread.currentThread();

		if (_recordPart != null)
			_recordPart.recordAudioInitialize(this);
		do
		{
			try
			{
				while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted())
				{
					if (!_bIsRecordOn || _bFullDuplex)
					{
						if (_recordPart != null && !_bFullDuplex)
							_recordPart.recordSocketStop();
						if (_bIsPlaybackOn && response == null)
						{
							response = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT,
									null, false);
							if (response.getStatusCode() != 200)
								break;
							is = response.getInputStream();
							segment = null;
						}
						if (response != null)
						{
							if (segment == null || iLeft <= 0)
							{
								segment = nextSegment(is);
								iLeft = (segment == null) ? -1 : readWaveHeader(segment);
								if (iLeft < 0)
									break;
								if (track == null)
								{
									int iChannelConfig = (_iChannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
									int iEncoding = (_iBitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
									int iMinSize = AudioTrack.getMinBufferSize(_iSampleRate, iChannelConfig, iEncoding);
									track = new AudioTrack(AudioManager.STREAM_MUSIC, _iSampleRate, iChannelConfig, iEncoding,
											Math.max(iMinSize, 8000), AudioTrack.MODE_STREAM);
									track.play();
									buf = AudioUtils.getMicrophoneInputBuffer(PLAYBACK_BLOCK_SIZE);
								}
								bInitialPlayFailed = false;
							}
							int iRead = ResourceUtils.readIntoBuffer(segment, buf, 0, Math.min(buf.length, iLeft));
							if (iRead <= 0)
							{
								// the end of a part moves on to the next one, the end of the stream reconnects
								if (segment == is)
									break;
								segment = null;
								continue;
							}
							iLeft -= iRead;
							if (_bIsPlaybackOn && _bAudioFocusGained)
								track.write(buf, 0, iRead);
						}
					}

					if (_bIsRecordOn)
					{
						if (_recordPart == null)
						{
							notifyRecordFailed();
							continue;
						}
						if (!_bFullDuplex && response != null)
						{
							WebCamUtils.close(response);
							response = null;
						}
						if (!_recordPart.recordSocketPlay())
							break;
						bInitialPlayFailed = false;
					}
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception", ex);
			}
			finally
			{
				WebCamUtils.close(response);
				response = null;
				if (_recordPart != null)
				{
					try
					{
						WebCamUtils.setIgnoreThreadCancelled(true);
						_recordPart.recordSocketStop();
					}
					finally
					{
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
			}
		}
		while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		CloseUtils.close(track);
		if (_recordPart != null)
			_recordPart.recordAudioDispose();
		if (bInitialPlayFailed)
		{
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else
		{
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	//-------------------------------------------------
	/** Sends the microphone's sound to strUrlRecord as one long POST of a WAV file: 8 kHz 16-bit mono, its lengths left open. */
	public class RecordPart extends UploadPart
	{
		//-------------------------------------------------
		public RecordPart(String strUrlRecord, String strUsername, String strPassword)
		{
			super(AudioWavePcm.this, strUrlRecord, strUsername, strPassword, "audio/wav", getWaveHeader(), false);
		}
	}

	//-------------------------------------------------
	/** A 44-byte header of 8 kHz 16-bit mono PCM whose lengths are the largest there are. */
	static byte[] getWaveHeader()
	{
		byte[] header = new byte[44];
		System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
		ByteUtils.writeIntTo4BytesLittleEndian(-1, header, 4);
		System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, header, 8, 8);
		ByteUtils.writeIntTo4BytesLittleEndian(16, header, 16);
		ByteUtils.writeIntTo2BytesLittleEndian(1, header, 20);
		ByteUtils.writeIntTo2BytesLittleEndian(1, header, 22);
		ByteUtils.writeIntTo4BytesLittleEndian(8000, header, 24);
		ByteUtils.writeIntTo4BytesLittleEndian(16000, header, 28);
		ByteUtils.writeIntTo2BytesLittleEndian(2, header, 32);
		ByteUtils.writeIntTo2BytesLittleEndian(16, header, 34);
		System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, header, 36, 4);
		ByteUtils.writeIntTo4BytesLittleEndian(-1, header, 40);
		return header;
	}

	//-------------------------------------------------
	/**
	 * The microphone's sound sent to a URL as one long POST: the header (may be null), then blocks
	 * of 8 kHz samples as they are recorded, 16-bit little-endian PCM or G.711 mu-law.
	 */
	static class UploadPart implements AudioStub.RecordOnlyDelegate
	{
		static final int RECORD_SAMPLES = 320;

		AudioStub _parent;
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;
		String _strContentType;
		byte[] _header;
		boolean _bUlaw;
		AudioRecord _record;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		Socket _recordSocket;
		OutputStream _recordOutputStream;

		//-------------------------------------------------
		UploadPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword, String strContentType, byte[] header,
				boolean bUlaw)
		{
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_strContentType = strContentType;
			_header = header;
			_bUlaw = bUlaw;
		}

		//-------------------------------------------------
		@Override
		public void recordAudioInitialize(AudioStub audioStub)
		{
		}

		//-------------------------------------------------
		@Override
		public boolean recordSocketPlay() throws Exception
		{
			if (_record == null)
			{
				int iMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				_record_in_buf = AudioUtils.getRecordInputBuffer(RECORD_SAMPLES);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(RECORD_SAMPLES * 2);
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
						Math.max(iMinSize, RECORD_SAMPLES * 2));
				if (_record.getState() != AudioRecord.STATE_INITIALIZED)
				{
					CloseUtils.close(_record);
					_record = null;
					return false;
				}
				_record.startRecording();
			}
			if (_recordSocket == null)
			{
				Ptr<String> pHost = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				Ptr<Boolean> pSsl = new Ptr<Boolean>();
				ArrayList<Header> headers = new ArrayList<Header>();
				headers.add(new Header("Content-Type", _strContentType));
				// the length is not known: a large one keeps the body open while samples come
				headers.add(new Header("Content-Length", "9995999"));
				StringBuilder sbRequest = WebCamUtils.getHttpRequestAndHeaders(_strUrlRecord, pHost, pPort, pSsl, _strUsername, _strPassword,
						"POST", "1.1", headers, null);
				_recordSocket = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_recordOutputStream = _recordSocket.getOutputStream();
				_recordOutputStream.write(sbRequest.toString().getBytes(StandardCharsets.UTF_8));
				if (_header != null)
					_recordOutputStream.write(_header);
			}
			int iSamples = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, RECORD_SAMPLES);
			// a short read (recording stopped) sends nothing
			if (iSamples == RECORD_SAMPLES)
			{
				if (_bUlaw)
					NativeLib.getNativeLib().g711_linear2ulawBlock(_record_in_buf, 0, iSamples, _record_out_buf);
				else
					for (int i = 0; i < iSamples; i++)
						ByteUtils.writeIntTo2BytesLittleEndian(_record_in_buf[i], _record_out_buf, i * 2);
				_recordOutputStream.write(_record_out_buf, 0, _bUlaw ? iSamples : iSamples * 2);
			}
			return true;
		}

		//-------------------------------------------------
		@Override
		public void recordSocketStop()
		{
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}

		//-------------------------------------------------
		@Override
		public void recordAudioDispose()
		{
			CloseUtils.close(_record);
			_record = null;
		}
	}
}
