package com.obmetra.audio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.camera.StandInAudio;

/**
 * Each codec of the native-library stand-ins takes a 1000 Hz tone and gives it back within its
 * error. G.722 and AAC, which the app only decodes, are encoded by Debian's ffmpeg.
 */
public class NativeLibCodecTest
{
	static final int N = 8000;

	//-------------------------------------------------
	static void check(String strCodec, short[] samples, int iFrom, int iTo, int iRate, double dMaxRestDb)
	{
		double[] fit = StandInAudio.fitTone(samples, iFrom, iTo, iRate, 1000);
		assertTrue(strCodec + ": amplitude " + fit[0] + ", rest " + fit[1] + " dB",
				Math.abs(fit[0] - StandInAudio.AMPLITUDE) < StandInAudio.AMPLITUDE / 10 && fit[1] < dMaxRestDb);
	}

	//-------------------------------------------------
	/** ffmpeg's encoding of the 16 kHz tone to the format given. */
	static byte[] ffmpeg(String... args) throws Exception
	{
		File in = File.createTempFile("tone", ".raw"), out = File.createTempFile("tone", ".out");
		byte[] pcm = new byte[2 * 2 * N];
		for (int i = 0; i < 2 * N; i++)
		{
			short s = (short) Math.round(StandInAudio.AMPLITUDE * Math.sin(2 * Math.PI * 1000 * i / 16000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		Files.write(in.toPath(), pcm);
		String[] command = { "ffmpeg", "-v", "error", "-y", "-f", "s16le", "-ar", "16000", "-ac", "1", "-i", in.getPath() };
		command = Arrays.copyOf(command, command.length + args.length + 1);
		System.arraycopy(args, 0, command, 12, args.length);
		command[command.length - 1] = out.getPath();
		assertTrue(new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
		byte[] output = Files.readAllBytes(out.toPath());
		in.delete();
		out.delete();
		return output;
	}

	//-------------------------------------------------
	@Test
	public void eachCodecRoundTripsAToneWithinItsError() throws Exception
	{
		NativeLib lib = NativeLib.getNativeLib();
		short[] tone = StandInAudio.tone(1000, 0, N);
		short[] out = new short[4 * N];
		byte[] coded = new byte[2 * N];

		lib.g711_linear2ulawBlock(tone, 0, N, coded);
		lib.g711_ulaw2linearBlock(coded, 0, N, out);
		check("mu-law", out, 0, N, 8000, -30);
		lib.g711_linear2alawBlock(tone, 0, N, coded);
		lib.g711_alaw2linearBlock(coded, 0, N, out);
		check("A-law", out, 0, N, 8000, -30);

		// G.726: the rest allowed grows as the bits a sample fall; both packings
		for (int iBitRate = 16000; iBitRate <= 32000; iBitRate += 8000)
			for (int iPacking = 1; iPacking <= 2; iPacking++)
			{
				int iBytes = lib.g726_encode(lib.g726_init(0, iBitRate, 0, iPacking), coded, tone, 0, N);
				int iSamples = lib.g726_decode(lib.g726_init(0, iBitRate, 0, iPacking), out, coded, 0, iBytes);
				check("G.726 " + iBitRate + "/" + iPacking, out, 800, iSamples, 8000, 2 - iBitRate / 1000);
			}
		// the packings differ: left puts the first code in the high bits
		int iBytes = lib.g726_encode(lib.g726_init(0, 32000, 0, 1), coded, tone, 0, N);
		lib.g726_decode(lib.g726_init(0, 32000, 0, 2), out, coded, 0, iBytes);
		assertTrue(StandInAudio.fitTone(out, 800, N, 8000, 1000)[1] > -10);

		iBytes = lib.vox_linear2adpcmOrig(lib.vox_init(0), tone, 0, N, coded, 0);
		check("VOX", out, 800, lib.vox_adpcm2linearOrig(lib.vox_init(0), coded, 0, iBytes, out), 8000, -18);
		// vox_linear2adpcm puts the first sample in the low nibble
		iBytes = lib.vox_linear2adpcm(lib.vox_init(0), tone, 0, N, coded, 0);
		for (int i = 0; i < iBytes; i++)
			coded[i] = (byte) (((coded[i] & 0x0F) << 4) | ((coded[i] >> 4) & 0x0F));
		check("VOX low nibble first", out, 800, lib.vox_adpcm2linearOrig(lib.vox_init(0), coded, 0, iBytes, out), 8000, -18);

		iBytes = lib.gsm0610_encode(lib.gsm0610_init(0, 2), coded, tone, 0, N);
		check("GSM 06.10", out, 800, lib.gsm0610_decode(lib.gsm0610_init(0, 2), out, coded, 0, iBytes), 8000, -20);

		byte[] g722 = ffmpeg("-c:a", "g722", "-f", "g722");
		check("G.722", out, 1600, lib.g722_decode(lib.g722_init(0, 64000, 0), out, g722, 0, g722.length), 16000, -30);

		// AAC in ADTS frames, decoded to 8 kHz mono; the first frames are the encoder's start
		byte[] aac = ffmpeg("-c:a", "aac", "-b:a", "32k", "-f", "adts");
		com.obmetra.libffmpeg.NativeLib ffmpegLib = new com.obmetra.libffmpeg.NativeLib();
		long lCtx = ffmpegLib.initAudioDecoder(0, 0, 8000, 16, 1, false);
		int iSamples = 0;
		for (int iOffset = 0, iUsed; iOffset < aac.length; iOffset += iUsed)
		{
			iUsed = ffmpegLib.decodeAudio(lCtx, aac, iOffset, aac.length - iOffset, out, iSamples, 2 * (out.length - iSamples));
			assertTrue(iUsed > 0);
			iSamples += ffmpegLib.getResampledShortSize(lCtx);
		}
		ffmpegLib.deallocAudioDecoder(lCtx);
		check("AAC", out, 4000, iSamples - 1000, 8000, -20);
	}
}
