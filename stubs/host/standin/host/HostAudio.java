/*
 * Stand-in for the Android device's speaker and microphone (a Robolectric shadow of AudioTrack,
 * and Robolectric's AudioRecord source), for the host runner and the tests: keeps the samples
 * AudioTrack is given (written as shorts or as 16-bit bytes) and feeds AudioRecord the 700 Hz tone
 * of StandInAudio in real time. Use with @Config(shadows = HostAudio.class) and setUp().
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

import standin.camera.StandInAudio;

@Implements(AudioTrack.class)
public class HostAudio extends ShadowAudioTrack
{
	static short[] g_samples = new short[0];
	static int g_iCount;
	static int g_iRate;
	static long g_lMicSample;

	@RealObject
	AudioTrack _track;

	//-------------------------------------------------
	/** The device has a microphone, which hears the talk tone. */
	public static void setUp()
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] audioData, int iOffset, int iSize, boolean bBlocking)
			{
				try
				{
					Thread.sleep(iSize * 1000L / StandInAudio.RATE);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return 0;
				}
				synchronized (HostAudio.class)
				{
					System.arraycopy(StandInAudio.tone(StandInAudio.TALK_HZ, g_lMicSample, iSize), 0, audioData, iOffset, iSize);
					g_lMicSample += iSize;
				}
				return iSize;
			}
		});
	}

	//-------------------------------------------------
	static synchronized void keep(short[] samples, int iOffset, int iCount, int iRate)
	{
		if (g_iCount + iCount > g_samples.length)
			g_samples = Arrays.copyOf(g_samples, Math.max(2 * g_samples.length, g_iCount + iCount));
		System.arraycopy(samples, iOffset, g_samples, g_iCount, iCount);
		g_iCount += iCount;
		g_iRate = iRate;
	}

	//-------------------------------------------------
	@Implementation
	protected int native_write_short(short[] audioData, int iOffset, int iSize, int iFormat, boolean bBlocking)
	{
		keep(audioData, iOffset, iSize, _track.getSampleRate());
		return iSize;
	}

	//-------------------------------------------------
	@Implementation
	protected int native_write_byte(byte[] audioData, int iOffset, int iSize, int iFormat, boolean bBlocking)
	{
		boolean b8Bit = iFormat == AudioFormat.ENCODING_PCM_8BIT;
		short[] samples = new short[b8Bit ? iSize : iSize / 2];
		for (int i = 0; i < samples.length; i++)
			samples[i] = b8Bit ? (short) (((audioData[iOffset + i] & 0xFF) - 128) << 8)
					: (short) ((audioData[iOffset + 2 * i] & 0xFF) | (audioData[iOffset + 2 * i + 1] << 8));
		keep(samples, 0, samples.length, _track.getSampleRate());
		return iSize;
	}

	//-------------------------------------------------
	/** The samples played since the last call. */
	public static synchronized short[] takeReceived()
	{
		short[] samples = Arrays.copyOf(g_samples, g_iCount);
		g_iCount = 0;
		return samples;
	}

	//-------------------------------------------------
	/** What AudioTrack was given since the last call, against the stand-in camera's 1000 Hz tone. */
	public static String describeReceived()
	{
		int iRate = g_iRate;
		short[] samples = takeReceived();
		return (samples.length == 0) ? "nothing" : "at " + iRate + " Hz, " + StandInAudio.describe(samples, samples.length, iRate, StandInAudio.SERVE_HZ)
				+ " the stand-in's tone";
	}
}
