/*
 * Stand-in for the native audio library (JNI class com.obmetra.audio.NativeLib: G.711, G.726,
 * VOX ADPCM, GSM 06.10 and G.722 codecs, native memory blocks, crash signal handler), which
 * can't be had. Only the members the app calls.
 * All in Java: G.711 mu-law/A-law here, G.726, VOX/IMA ADPCM, GSM 06.10 and the G.722 decoder in
 * the files beside this one, the native memory blocks (a Java-side table) and sighandler_init.
 * Codec states are kept in a table under their handles.
 */
package com.obmetra.audio;

import java.util.HashMap;

public class NativeLib
{
	// codec states, shared by every caller (X = lib.init(X, ...), 0 = none)
	public static long _g726DecoderState;
	public static long _g726EncoderState;
	public static long _voxDecoderState;
	public static long _voxEncoderState;
	public static long _gsm0610DecoderState;
	public static long _gsm0610EncoderState;
	public static long _g722DecoderState;

	static final NativeLib g_nativeLib = new NativeLib();

	// native memory blocks by handle; 0 is never a handle
	static final HashMap<Long, byte[]> g_mapNdkBuffers = new HashMap<Long, byte[]>();
	static long g_lNextNdkHandle = 1;
	// codec states by handle; 0 is never a handle
	static final HashMap<Long, Object> g_mapStates = new HashMap<Long, Object>();
	static long g_lNextStateHandle = 1;

	// loaded: the app's listener is told, as the native library does on load
	static
	{
		com.obmetra.libffmpeg.NativeLibListener.loaded("audio");
	}

	//-------------------------------------------------
	public static NativeLib getNativeLib()
	{
		return g_nativeLib;
	}

	//-------------------------------------------------
	public int sighandler_init()
	{
		// from now on a crash inside a stand-in is reported to the listener
		com.obmetra.libffmpeg.NativeLibListener.installCrashHandler();
		return 0;
	}

	//-------------------------------------------------
	// G.711 (the ITU reference formulas); out is filled from index 0
	public void g711_ulaw2linearBlock(byte[] in, int iOffset, int iLength, short[] out)
	{
		for (int i = 0; i < iLength; i++)
		{
			int u = ~in[iOffset + i] & 0xff;
			int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
			out[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
		}
	}

	//-------------------------------------------------
	public void g711_alaw2linearBlock(byte[] in, int iOffset, int iLength, short[] out)
	{
		for (int i = 0; i < iLength; i++)
		{
			int a = (in[iOffset + i] ^ 0x55) & 0xff;
			int t = (a & 0x0f) << 4;
			int iSeg = (a & 0x70) >> 4;
			t += (iSeg == 0) ? 8 : 0x108;
			if (iSeg > 1)
				t <<= iSeg - 1;
			out[i] = (short) ((a & 0x80) != 0 ? t : -t);
		}
	}

	//-------------------------------------------------
	public void g711_linear2ulawBlock(short[] in, int iOffset, int iLength, byte[] out)
	{
		for (int i = 0; i < iLength; i++)
		{
			int iPcm = in[iOffset + i] >> 2;
			int iMask = 0xff;
			if (iPcm < 0)
			{
				iPcm = -iPcm;
				iMask = 0x7f;
			}
			iPcm = Math.min(iPcm, 8159) + 0x21;
			int iSeg = 0;
			while (iSeg < 8 && iPcm >= (0x40 << iSeg))
				iSeg++;
			int u = (iSeg >= 8) ? 0x7f : (iSeg << 4) | ((iPcm >> (iSeg + 1)) & 0x0f);
			out[i] = (byte) (u ^ iMask);
		}
	}

	//-------------------------------------------------
	public void g711_linear2alawBlock(short[] in, int iOffset, int iLength, byte[] out)
	{
		for (int i = 0; i < iLength; i++)
		{
			int iPcm = in[iOffset + i] >> 3;
			int iMask = 0xd5;
			if (iPcm < 0)
			{
				iPcm = -iPcm - 1;
				iMask = 0x55;
			}
			int iSeg = 0;
			while (iSeg < 8 && iPcm >= (0x20 << iSeg))
				iSeg++;
			int a = (iSeg >= 8) ? 0x7f : (iSeg << 4) | ((iPcm >> (iSeg < 2 ? 1 : iSeg)) & 0x0f);
			out[i] = (byte) (a ^ iMask);
		}
	}

	//-------------------------------------------------
	/** Keeps a codec state under lState (or a new handle when it is 0) and returns its handle. */
	static long putState(long lState, Object state)
	{
		synchronized (g_mapStates)
		{
			if (lState == 0)
				lState = g_lNextStateHandle++;
			g_mapStates.put(lState, state);
			return lState;
		}
	}

	//-------------------------------------------------
	static Object getState(long lState)
	{
		synchronized (g_mapStates)
		{
			return g_mapStates.get(lState);
		}
	}

	//-------------------------------------------------
	// G.726 at 16000/24000/32000 bit/s; packing 1 left, 2 right (G726.java); -1 without a state
	public long g726_init(long lState, int iBitRate, int iExtCoding, int iPacking)
	{
		return putState(lState, new G726(iBitRate, iPacking));
	}

	//-------------------------------------------------
	public int g726_decode(long lState, short[] out, byte[] in, int iOffset, int iLength)
	{
		Object state = getState(lState);
		return (state instanceof G726) ? ((G726) state).decode(out, in, iOffset, iLength) : -1;
	}

	//-------------------------------------------------
	public int g726_encode(long lState, byte[] out, short[] in, int iOffset, int iSamples)
	{
		Object state = getState(lState);
		return (state instanceof G726) ? ((G726) state).encode(out, in, iOffset, iSamples) : -1;
	}

	//-------------------------------------------------
	// VOX / IMA ADPCM (VoxAdpcm.java): "Orig" high nibble first, vox_linear2adpcm low nibble first
	public long vox_init(long lState)
	{
		return putState(lState, new VoxAdpcm());
	}

	//-------------------------------------------------
	public int vox_adpcm2linearOrig(long lState, byte[] in, int iOffset, int iLength, short[] out)
	{
		Object state = getState(lState);
		return (state instanceof VoxAdpcm) ? ((VoxAdpcm) state).decode(in, iOffset, iLength, out) : -1;
	}

	//-------------------------------------------------
	public int vox_linear2adpcm(long lState, short[] in, int iOffset, int iSamples, byte[] out, int iOutOffset)
	{
		Object state = getState(lState);
		return (state instanceof VoxAdpcm) ? ((VoxAdpcm) state).encode(in, iOffset, iSamples, out, iOutOffset, false) : -1;
	}

	//-------------------------------------------------
	public int vox_linear2adpcmOrig(long lState, short[] in, int iOffset, int iSamples, byte[] out, int iOutOffset)
	{
		Object state = getState(lState);
		return (state instanceof VoxAdpcm) ? ((VoxAdpcm) state).encode(in, iOffset, iSamples, out, iOutOffset, true) : -1;
	}

	//-------------------------------------------------
	// GSM 06.10 in 33-byte frames of 160 samples (Gsm0610.java); whole frames only
	public long gsm0610_init(long lState, int iPacking)
	{
		return putState(lState, new Gsm0610());
	}

	//-------------------------------------------------
	public int gsm0610_decode(long lState, short[] out, byte[] in, int iOffset, int iLength)
	{
		Object state = getState(lState);
		if (!(state instanceof Gsm0610))
			return -1;
		int iFrames = Math.min(iLength / Gsm0610.FRAME_BYTES, out.length / Gsm0610.FRAME_SAMPLES);
		for (int i = 0; i < iFrames; i++)
			((Gsm0610) state).decodeFrame(in, iOffset + i * Gsm0610.FRAME_BYTES, out, i * Gsm0610.FRAME_SAMPLES);
		return iFrames * Gsm0610.FRAME_SAMPLES;
	}

	//-------------------------------------------------
	public int gsm0610_encode(long lState, byte[] out, short[] in, int iOffset, int iSamples)
	{
		Object state = getState(lState);
		if (!(state instanceof Gsm0610))
			return -1;
		int iFrames = Math.min(iSamples / Gsm0610.FRAME_SAMPLES, out.length / Gsm0610.FRAME_BYTES);
		for (int i = 0; i < iFrames; i++)
			((Gsm0610) state).encodeFrame(in, iOffset + i * Gsm0610.FRAME_SAMPLES, out, i * Gsm0610.FRAME_BYTES);
		return iFrames * Gsm0610.FRAME_BYTES;
	}

	//-------------------------------------------------
	// G.722 decoder at 64000/56000/48000 bit/s, one code a byte; option 1: 8 kHz output (G722.java)
	public long g722_init(long lState, int iBitRate, int iOptions)
	{
		return putState(lState, new G722(iBitRate, iOptions));
	}

	//-------------------------------------------------
	public int g722_decode(long lState, short[] out, byte[] in, int iOffset, int iLength)
	{
		Object state = getState(lState);
		return (state instanceof G722) ? ((G722) state).decode(out, in, iOffset, iLength) : -1;
	}

	//-------------------------------------------------
	// native memory blocks: 0 = allocation failed
	public long ndk_malloc(int iSize)
	{
		try
		{
			byte[] buf = new byte[iSize];
			synchronized (g_mapNdkBuffers)
			{
				long lHandle = g_lNextNdkHandle++;
				g_mapNdkBuffers.put(lHandle, buf);
				return lHandle;
			}
		}
		catch (OutOfMemoryError e)
		{
			return 0;
		}
	}

	//-------------------------------------------------
	public void ndk_free(long lHandle)
	{
		synchronized (g_mapNdkBuffers)
		{
			g_mapNdkBuffers.remove(lHandle);
		}
	}

	//-------------------------------------------------
	static byte[] getNdkBuffer(long lHandle)
	{
		synchronized (g_mapNdkBuffers)
		{
			return g_mapNdkBuffers.get(lHandle);
		}
	}

	//-------------------------------------------------
	public void ndk_copyToNdk(long lHandle, int iNdkOffset, byte[] src, int iSrcOffset, int iLength)
	{
		System.arraycopy(src, iSrcOffset, getNdkBuffer(lHandle), iNdkOffset, iLength);
	}

	//-------------------------------------------------
	public void ndk_copyFromNdk(byte[] dst, int iDstOffset, long lHandle, int iNdkOffset, int iLength)
	{
		System.arraycopy(getNdkBuffer(lHandle), iNdkOffset, dst, iDstOffset, iLength);
	}
}
