package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The audio of the D-Link cameras with /audio/ACAS.cgi: packets framed as the ACVS video ones (8
 * bytes 00 00 01 type and the header's length, the data length at byte 8 of the header, then the
 * data), carrying 8 kHz G.711 mu-law, played as AudioWavePcm plays PCM. Talking goes through
 * RecordPart to speaker.cgi, or, when that cannot be reached, through AudioDlinkDcs6815's
 * RecordPart to speakstream.cgi.
 */
public class AudioDlinkAcasSeries extends AudioWavePcm
{
	static final int MAX_HEADER = 64;
	static final int MAX_DATA = 65536;

	//-------------------------------------------------
	public AudioDlinkAcasSeries(String strUrlPlayback, String strUrlRecord, String strUrlRecordAlt, String strUsername, String strPassword)
	{
		super(strUrlPlayback, strUsername, strPassword);
		setRecordOnlyDelegate(new EitherRecordPart(new RecordPart(this, strUrlRecord, strUsername, strPassword),
				new AudioDlinkDcs6815.RecordPart(strUrlRecordAlt, strUsername, strPassword, this)));
	}

	//-------------------------------------------------
	/** No wave header: the decoded packets are 8 kHz 16-bit mono. */
	@Override
	int readWaveHeader(InputStream is)
	{
		return Integer.MAX_VALUE;
	}

	//-------------------------------------------------
	/** The next packet's samples as 16-bit little-endian PCM; null at the end or on a packet that is not one. */
	@Override
	InputStream nextSegment(InputStream is) throws IOException
	{
		byte[] header = new byte[MAX_HEADER];
		if (ResourceUtils.readIntoBuffer(is, header, 0, 8) < 8 || header[0] != 0 || header[1] != 0 || header[2] != 1)
			return null;
		int iHeader = ByteUtils.convert4BytesLittleEndianToInt(header, 4);
		if (iHeader < 12 || iHeader > MAX_HEADER || ResourceUtils.readIntoBuffer(is, header, 8, iHeader - 8) < iHeader - 8)
			return null;
		int iData = ByteUtils.convert4BytesLittleEndianToInt(header, 8);
		byte[] data = new byte[Math.max(0, Math.min(iData, MAX_DATA))];
		if (iData != data.length || ResourceUtils.readIntoBuffer(is, data, 0, iData) < iData)
			return null;
		short[] samples = new short[iData];
		NativeLib.getNativeLib().g711_ulaw2linearBlock(data, 0, iData, samples);
		byte[] pcm = new byte[iData * 2];
		for (int i = 0; i < iData; i++)
			ByteUtils.writeIntTo2BytesLittleEndian(samples[i], pcm, i * 2);
		return new ByteArrayInputStream(pcm);
	}

	//-------------------------------------------------
	/** The microphone's sound POSTed to speaker.cgi as 8 kHz G.711 mu-law. */
	public static class RecordPart extends AudioWavePcm.UploadPart
	{
		//-------------------------------------------------
		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword)
		{
			super(parent, strUrlRecord, strUsername, strPassword, "audio/basic", null, true);
		}
	}

	//-------------------------------------------------
	/** The first record part until it fails to connect, then the second one. */
	static class EitherRecordPart implements AudioStub.RecordOnlyDelegate
	{
		AudioStub.RecordOnlyDelegate _first;
		AudioStub.RecordOnlyDelegate _second;
		boolean _bSecond;

		//-------------------------------------------------
		EitherRecordPart(AudioStub.RecordOnlyDelegate first, AudioStub.RecordOnlyDelegate second)
		{
			_first = first;
			_second = second;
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
			if (!_bSecond)
			{
				try
				{
					return _first.recordSocketPlay();
				}
				catch (IOException e)
				{
					_first.recordSocketStop();
					_first.recordAudioDispose();
					_bSecond = true;
				}
			}
			return _second.recordSocketPlay();
		}

		//-------------------------------------------------
		@Override
		public void recordSocketStop()
		{
			(_bSecond ? _second : _first).recordSocketStop();
		}

		//-------------------------------------------------
		@Override
		public void recordAudioDispose()
		{
			(_bSecond ? _second : _first).recordAudioDispose();
		}
	}
}
