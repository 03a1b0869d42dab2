/*
 * Stand-in for a camera's audio (part of the stand-in camera, StandInCamera): serves a 1000 Hz
 * tone as the audio streams the drivers ask for, takes their talk uploads and prints what came
 * (format, bytes, and whether the samples are the 700 Hz tone the host runner's microphone sends).
 * Plain JDK plus the codecs of the audio-library stand-in (com.obmetra.audio), so it is found on
 * the class path of the build: java -cp target/classes stubs/standin/camera/StandInCamera.java ...
 *
 * Table kinds: audio-ulaw (audio/basic), audio-g726 (audio/G726-32, right packing), audio-wav
 * (a WAV header, then 16-bit PCM), audio-g726-parts (multipart parts of G.726-32; bytes the client
 * sends on the same connection are taken as talk in G.726-32), talk (a POST body: G.726-32,
 * mu-law, WAV or raw 16-bit PCM by its Content-Type). Connections that start with "MO_O"/"MO_V"
 * get the binary audio protocol of the Foscam MJPEG cameras (IMA ADPCM).
 */
package standin.camera;

import com.obmetra.audio.NativeLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

public class StandInAudio
{
	public static final int RATE = 8000;
	public static final double SERVE_HZ = 1000, TALK_HZ = 700, AMPLITUDE = 8000;
	static final int BLOCK_SAMPLES = 400;
	static final String BOUNDARY = "standinaudio";

	//-------------------------------------------------
	/** iCount samples of a tone from sample lStart. */
	public static short[] tone(double dHz, long lStart, int iCount)
	{
		short[] samples = new short[iCount];
		for (int i = 0; i < iCount; i++)
			samples[i] = (short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * dHz * (lStart + i) / RATE));
		return samples;
	}

	//-------------------------------------------------
	/**
	 * Fits a tone of dHz to samples[iFrom..iTo): { amplitude, the rest's RMS relative to the tone's
	 * RMS in dB }.
	 */
	public static double[] fitTone(short[] samples, int iFrom, int iTo, int iRate, double dHz)
	{
		double dCos = 0, dSin = 0, dEnergy = 0;
		int n = Math.max(1, iTo - iFrom);
		for (int i = iFrom; i < iTo; i++)
		{
			double w = 2 * Math.PI * dHz * i / iRate;
			dCos += samples[i] * Math.cos(w);
			dSin += samples[i] * Math.sin(w);
			dEnergy += (double) samples[i] * samples[i];
		}
		double dAmp = 2 * Math.hypot(dCos, dSin) / n;
		double dRest = Math.sqrt(Math.max(dEnergy / n - dAmp * dAmp / 2, 1e-9));
		return new double[] { dAmp, 20 * Math.log10(dRest / Math.max(dAmp / Math.sqrt(2), 1e-9)) };
	}

	//-------------------------------------------------
	/** Whether samples (after the first 160, a codec's start) are the tone of dHz, within 25% and with the rest 12 dB below. */
	public static String describe(short[] samples, int n, int iRate, double dHz)
	{
		double[] fit = fitTone(samples, Math.min(160, n), n, iRate, dHz);
		boolean bMatch = n > 320 && Math.abs(fit[0] - AMPLITUDE) < AMPLITUDE / 4 && fit[1] < -12;
		return String.format("%d samples, %.0f Hz tone amplitude %.0f, rest %.0f dB: %s", n, dHz, fit[0], fit[1],
				bMatch ? "matches" : "does not match");
	}

	//-------------------------------------------------
	/** Codes samples in the kind's format (the G.726 state goes on from call to call). */
	static byte[] encode(String strKind, Object[] state, short[] samples)
	{
		NativeLib lib = NativeLib.getNativeLib();
		byte[] out = new byte[samples.length * 2];
		switch (strKind)
		{
		case "audio-ulaw":
			lib.g711_linear2ulawBlock(samples, 0, samples.length, out);
			return java.util.Arrays.copyOf(out, samples.length);
		case "audio-wav":
			for (int i = 0; i < samples.length; i++)
			{
				out[2 * i] = (byte) samples[i];
				out[2 * i + 1] = (byte) (samples[i] >> 8);
			}
			return out;
		case "adpcm":
			return java.util.Arrays.copyOf(out, lib.vox_linear2adpcmOrig((Long) state[0], samples, 0, samples.length, out, 0));
		default:
			return java.util.Arrays.copyOf(out, lib.g726_encode((Long) state[0], out, samples, 0, samples.length));
		}
	}

	//-------------------------------------------------
	/** The answer for an audio kind of the table, or the reading of a talk upload; runs until the client goes. */
	public static void serve(String strKind, String strRequest, Map<String, String> mapHeaders, InputStream is, OutputStream os,
			String strStatusVersion, Consumer<String> log) throws Exception
	{
		if (strKind.equals("talk"))
		{
			String strType = mapHeaders.getOrDefault("content-type", "");
			log.accept("talk " + strRequest + ": " + readTalk(strType, is));
			os.write((strStatusVersion + " 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			return;
		}
		boolean bParts = strKind.equals("audio-g726-parts");
		String strType = bParts ? "multipart/x-mixed-replace; boundary=" + BOUNDARY
				: strKind.equals("audio-ulaw") ? "audio/basic" : strKind.equals("audio-wav") ? "audio/wav" : "audio/G726-32";
		os.write((strStatusVersion + " 200 OK\r\nContent-Type: " + strType + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		if (strKind.equals("audio-wav"))
			os.write(waveHeader());
		if (bParts)
		{
			// what the client sends on this connection is its talk
			Thread thread = new Thread(() -> {
				String strTalk = readTalk("audio/G726-32", is);
				if (!strTalk.contains(" 0 bytes"))
					log.accept("talk " + strRequest + ": " + strTalk);
			}, "StandInAudio-talk");
			thread.setDaemon(true);
			thread.start();
		}
		Object[] state = { NativeLib.getNativeLib().g726_init(0, 32000, 0, 2) };
		long lStart = System.currentTimeMillis();
		// runs until the client closes and the write fails
		for (long lSample = 0;; lSample += BLOCK_SAMPLES)
		{
			byte[] block = encode(strKind.replace("-parts", ""), state, tone(SERVE_HZ, lSample, BLOCK_SAMPLES));
			if (bParts)
				os.write(("--" + BOUNDARY + "\r\nContent-Type: audio/G726-32\r\nContent-Length: " + block.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
			os.write(block);
			if (bParts)
				os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			os.flush();
			// real time, a little ahead
			Thread.sleep(Math.max(0, lStart + (lSample * 1000 / RATE) - System.currentTimeMillis()));
		}
	}

	//-------------------------------------------------
	/** A WAV header of 8 kHz 16-bit mono whose lengths are left open. */
	static byte[] waveHeader()
	{
		byte[] header = "RIFF____WAVEfmt ____________________data____".getBytes(StandardCharsets.US_ASCII);
		int[][] fields = { { 4, -1, 4 }, { 16, 16, 4 }, { 20, 1, 2 }, { 22, 1, 2 }, { 24, RATE, 4 }, { 28, RATE * 2, 4 }, { 32, 2, 2 },
				{ 34, 16, 2 }, { 40, -1, 4 } };
		for (int[] field : fields)
			for (int i = 0; i < field[2]; i++)
				header[field[0] + i] = (byte) (field[1] >> (8 * i));
		return header;
	}

	//-------------------------------------------------
	/** Reads talk to the end of the stream and tells what it was. */
	static String readTalk(String strType, InputStream is)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try
		{
			int n;
			while ((n = is.read(buf)) > 0)
				baos.write(buf, 0, n);
		}
		catch (IOException e)
		{
			// the client went away: what came is kept
		}
		byte[] body = baos.toByteArray();
		NativeLib lib = NativeLib.getNativeLib();
		String strLower = strType.toLowerCase();
		short[] samples;
		String strFormat;
		if (strLower.contains("g726") || strLower.contains("32kadpcm"))
		{
			strFormat = "G.726-32";
			samples = new short[body.length * 2];
			lib.g726_decode(lib.g726_init(0, 32000, 0, 2), samples, body, 0, body.length);
		}
		else if (strLower.contains("basic") || strLower.contains("ulaw"))
		{
			strFormat = "G.711 mu-law";
			samples = new short[body.length];
			lib.g711_ulaw2linearBlock(body, 0, body.length, samples);
		}
		else
		{
			boolean bWave = body.length >= 44 && new String(body, 0, 4, StandardCharsets.US_ASCII).equals("RIFF");
			strFormat = bWave ? "WAV 16-bit PCM" : "16-bit PCM";
			int iStart = bWave ? 44 : 0;
			samples = new short[Math.max(0, (body.length - iStart) / 2)];
			for (int i = 0; i < samples.length; i++)
				samples[i] = (short) ((body[iStart + 2 * i] & 0xFF) | (body[iStart + 2 * i + 1] << 8));
		}
		return strFormat + " (" + strType + "), " + body.length + " bytes, " + describe(samples, samples.length, RATE, TALK_HZ)
				+ " the " + (int) TALK_HZ + " Hz tone sent";
	}

	//-------------------------------------------------
	/**
	 * The Foscam MJPEG cameras' protocol, as far as listening asks: on a "MO_O" connection the
	 * login (op 0 -> 1), the user check (op 2 -> 3, name at 23, password at 36) and the audio start
	 * (op 8 -> 9, with a connection id); on a "MO_V" connection (op 0 with that id) audio packets
	 * (op 2: a 17-byte header, then 160 bytes of IMA ADPCM, 320 samples). Other ops are read and
	 * dropped.
	 */
	public static void serveFoscam(InputStream is, OutputStream os, String strUser, String strPass, Consumer<String> log) throws Exception
	{
		byte[] header = new byte[23];
		if (readFully(is, header) < 23)
			return;
		if (header[3] == 'V')
		{
			log.accept("MO_V data connection: sending IMA ADPCM audio");
			long lState = NativeLib.getNativeLib().vox_init(0);
			long lStart = System.currentTimeMillis();
			for (long lSample = 0;; lSample += 320)
			{
				byte[] adpcm = encode("adpcm", new Object[] { lState }, tone(SERVE_HZ, lSample, 320));
				os.write(foscamPacket('V', 2, new byte[17 + adpcm.length], adpcm));
				os.flush();
				Thread.sleep(Math.max(0, lStart + (lSample * 1000 / RATE) - System.currentTimeMillis()));
			}
		}
		while (true)
		{
			byte[] body = new byte[Math.max(0, littleEndian(header, 15))];
			if (readFully(is, body) < body.length)
				return;
			int iOp = header[4] & 0xFF;
			byte[] reply = null;
			if (iOp == 0)
				reply = new byte[27];
			else if (iOp == 2)
			{
				String strName = new String(body, 0, 13, StandardCharsets.ISO_8859_1).trim();
				String strPassword = new String(body, 13, Math.min(13, body.length - 13), StandardCharsets.ISO_8859_1).trim();
				boolean bOk = strUser == null || (strUser.equals(strName) && strPass.equals(strPassword));
				log.accept("MO_O login " + strName + (bOk ? " ok" : " refused"));
				reply = new byte[] { (byte) (bOk ? 0 : 1), 0, 0 };
			}
			else if (iOp == 8)
				reply = new byte[] { 0, 0, 1, 2, 3, 4 };
			if (reply != null)
			{
				os.write(foscamPacket('O', iOp + 1, reply, null));
				os.flush();
			}
			if (readFully(is, header) < 23)
				return;
		}
	}

	//-------------------------------------------------
	static byte[] foscamPacket(char cKind, int iOp, byte[] body, byte[] data)
	{
		int iLength = body.length;
		byte[] packet = new byte[23 + iLength];
		System.arraycopy(("MO_" + cKind).getBytes(StandardCharsets.US_ASCII), 0, packet, 0, 4);
		packet[4] = (byte) iOp;
		for (int i = 0; i < 4; i++)
			packet[15 + i] = packet[19 + i] = (byte) (iLength >> (8 * i));
		System.arraycopy(body, 0, packet, 23, iLength);
		if (data != null)
			System.arraycopy(data, 0, packet, 23 + iLength - data.length, data.length);
		return packet;
	}

	//-------------------------------------------------
	static int littleEndian(byte[] buf, int iOffset)
	{
		return (buf[iOffset] & 0xFF) | (buf[iOffset + 1] & 0xFF) << 8 | (buf[iOffset + 2] & 0xFF) << 16 | (buf[iOffset + 3] & 0xFF) << 24;
	}

	//-------------------------------------------------
	static int readFully(InputStream is, byte[] buf) throws IOException
	{
		int iTotal = 0;
		while (iTotal < buf.length)
		{
			int n = is.read(buf, iTotal, buf.length - iTotal);
			if (n < 0)
				break;
			iTotal += n;
		}
		return iTotal;
	}
}
