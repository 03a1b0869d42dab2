/*
 * Part of the stand-in for the native ffmpeg library (see NativeLib): the audio decoder behind
 * initAudioDecoder ... deallocAudioDecoder. AAC only, through the AAC decoder bundled with jcodec
 * (net.sourceforge.jaad.aac); its output is mixed to mono and resampled to 8 kHz 16-bit. Frames
 * come raw (with the AudioSpecificConfig given at init, or one made from the init's rate and
 * channels) or behind an ADTS header, which then gives the configuration.
 */
package com.obmetra.libffmpeg;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import java.util.Arrays;
import java.util.HashMap;

class AacAudioDecoder
{
	static final int OUT_RATE = 8000;
	static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	// decoders by handle; 0 is never a handle
	static final HashMap<Long, AacAudioDecoder> g_mapDecoders = new HashMap<Long, AacAudioDecoder>();
	static long g_lNextHandle = 1;

	final int _iSampleRate;
	final int _iChannels;
	Decoder _decoder;
	final SampleBuffer _buffer = new SampleBuffer();
	/** Where the next output sample falls, in input samples from the start of the next block (-1 = the last one kept). */
	double _dPos;
	int _iLast;
	int _iResampled;

	//-------------------------------------------------
	AacAudioDecoder(int iSampleRate, int iChannels)
	{
		_iSampleRate = iSampleRate;
		_iChannels = iChannels;
	}

	//-------------------------------------------------
	/** A decoder for the AudioSpecificConfig (may be null); its handle, 0 when the config is not one. */
	static long create(int iSampleRate, int iChannels, byte[] config)
	{
		AacAudioDecoder decoder = new AacAudioDecoder(iSampleRate, iChannels);
		try
		{
			if (config != null && config.length > 0)
				decoder._decoder = new Decoder(config);
		}
		catch (Exception e)
		{
			return 0;
		}
		synchronized (g_mapDecoders)
		{
			g_mapDecoders.put(g_lNextHandle, decoder);
			return g_lNextHandle++;
		}
	}

	//-------------------------------------------------
	static AacAudioDecoder get(long lHandle)
	{
		synchronized (g_mapDecoders)
		{
			return g_mapDecoders.get(lHandle);
		}
	}

	//-------------------------------------------------
	static void free(long lHandle)
	{
		synchronized (g_mapDecoders)
		{
			g_mapDecoders.remove(lHandle);
		}
	}

	//-------------------------------------------------
	/** A two-byte AudioSpecificConfig: object type, sampling frequency index, channel configuration. */
	static byte[] makeConfig(int iObjectType, int iRateIndex, int iChannelConfig)
	{
		return new byte[] { (byte) ((iObjectType << 3) | (iRateIndex >> 1)), (byte) (((iRateIndex & 1) << 7) | (iChannelConfig << 3)) };
	}

	//-------------------------------------------------
	/**
	 * Decodes one frame at in[iOffset] into out (8 kHz mono, from iOutOffset, at most iOutShorts);
	 * returns the bytes used, -1 on a failure. getResampled() then tells the samples written.
	 */
	int decode(byte[] in, int iOffset, int iLength, short[] out, int iOutOffset, int iOutShorts)
	{
		_iResampled = 0;
		int iUsed = iLength;
		int iStart = iOffset;
		try
		{
			if (iLength >= 7 && (in[iOffset] & 0xFF) == 0xFF && (in[iOffset + 1] & 0xF6) == 0xF0)
			{
				int iHeader = ((in[iOffset + 1] & 1) != 0) ? 7 : 9;
				iUsed = ((in[iOffset + 3] & 3) << 11) | ((in[iOffset + 4] & 0xFF) << 3) | ((in[iOffset + 5] & 0xFF) >> 5);
				if (iUsed < iHeader || iUsed > iLength)
					return -1;
				if (_decoder == null)
					_decoder = new Decoder(makeConfig(((in[iOffset + 2] & 0xFF) >> 6) + 1, (in[iOffset + 2] >> 2) & 0x0F,
							((in[iOffset + 2] & 1) << 2) | ((in[iOffset + 3] & 0xFF) >> 6)));
				iStart = iOffset + iHeader;
			}
			else if (_decoder == null)
			{
				int iRateIndex = 0;
				while (iRateIndex < SAMPLE_RATES.length - 1 && SAMPLE_RATES[iRateIndex] > _iSampleRate)
					iRateIndex++;
				// AAC LC
				_decoder = new Decoder(makeConfig(2, iRateIndex, Math.max(1, _iChannels)));
			}
			_decoder.decodeFrame(Arrays.copyOfRange(in, iStart, iOffset + iUsed), _buffer);
		}
		catch (Exception e)
		{
			return -1;
		}
		resample(out, iOutOffset, iOutShorts);
		return iUsed;
	}

	//-------------------------------------------------
	/** Mixes the decoded block (16-bit big-endian, interleaved) to mono and resamples it linearly to 8 kHz. */
	void resample(short[] out, int iOutOffset, int iOutShorts)
	{
		byte[] data = _buffer.getData();
		int iChannels = Math.max(1, _buffer.getChannels());
		int iFrames = data.length / (2 * iChannels);
		if (iFrames == 0 || _buffer.getSampleRate() <= 0)
			return;
		int[] mono = new int[iFrames];
		for (int i = 0; i < iFrames; i++)
		{
			int iSum = 0;
			for (int c = 0; c < iChannels; c++)
			{
				int iByte = 2 * (i * iChannels + c);
				iSum += (short) ((data[iByte] << 8) | (data[iByte + 1] & 0xFF));
			}
			mono[i] = iSum / iChannels;
		}
		double dStep = _buffer.getSampleRate() / (double) OUT_RATE;
		while (_dPos <= iFrames - 1 && _iResampled < iOutShorts)
		{
			int i0 = (int) Math.floor(_dPos);
			double dFrac = _dPos - i0;
			int iS0 = (i0 < 0) ? _iLast : mono[i0];
			int iS1 = mono[Math.min(i0 + 1, iFrames - 1)];
			out[iOutOffset + _iResampled++] = (short) Math.round(iS0 + (iS1 - iS0) * dFrac);
			_dPos += dStep;
		}
		_dPos -= iFrames;
		_iLast = mono[iFrames - 1];
	}
}
