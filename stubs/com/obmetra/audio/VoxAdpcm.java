/*
 * Part of the stand-in for the native audio library (see NativeLib): one IMA/DVI ADPCM coder
 * state (4-bit codes, the 89-step table, 16-bit linear samples). The original order ("Orig") puts
 * the first sample of a byte in its high nibble; vox_linear2adpcm puts it in the low nibble.
 */
package com.obmetra.audio;

class VoxAdpcm
{
	static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
			66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658,
			724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428,
			4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
			27086, 29794, 32767 };

	int _iPredicted;
	int _iIndex;

	//-------------------------------------------------
	/** The new sample for one code; updates the predictor and the step index. */
	int decodeCode(int iCode)
	{
		int iStep = STEP_TABLE[_iIndex];
		int iDiff = iStep >> 3;
		if ((iCode & 4) != 0)
			iDiff += iStep;
		if ((iCode & 2) != 0)
			iDiff += iStep >> 1;
		if ((iCode & 1) != 0)
			iDiff += iStep >> 2;
		_iPredicted = Math.max(-32768, Math.min(32767, _iPredicted + (((iCode & 8) != 0) ? -iDiff : iDiff)));
		_iIndex = Math.max(0, Math.min(88, _iIndex + INDEX_TABLE[iCode]));
		return _iPredicted;
	}

	//-------------------------------------------------
	int encodeSample(int iSample)
	{
		int iStep = STEP_TABLE[_iIndex];
		int iDiff = iSample - _iPredicted;
		int iCode = (iDiff < 0) ? 8 : 0;
		iDiff = Math.abs(iDiff);
		for (int iBit = 4; iBit > 0; iBit >>= 1, iStep >>= 1)
		{
			if (iDiff >= iStep)
			{
				iCode |= iBit;
				iDiff -= iStep;
			}
		}
		// the decoder's own step keeps both sides in line
		decodeCode(iCode);
		return iCode;
	}

	//-------------------------------------------------
	/** Two samples a byte, high nibble first; returns the number of samples. */
	int decode(byte[] in, int iOffset, int iLength, short[] out)
	{
		int iSamples = Math.min(iLength, out.length / 2);
		for (int i = 0; i < iSamples; i++)
		{
			out[2 * i] = (short) decodeCode((in[iOffset + i] >> 4) & 0x0F);
			out[2 * i + 1] = (short) decodeCode(in[iOffset + i] & 0x0F);
		}
		return iSamples * 2;
	}

	//-------------------------------------------------
	/** Codes the samples, two a byte, into out from iOutOffset; returns the number of bytes (an odd last sample fills a byte alone). */
	int encode(short[] in, int iOffset, int iSamples, byte[] out, int iOutOffset, boolean bHighFirst)
	{
		for (int i = 0; i < iSamples; i += 2)
		{
			int iFirst = encodeSample(in[iOffset + i]);
			int iSecond = (i + 1 < iSamples) ? encodeSample(in[iOffset + i + 1]) : 0;
			out[iOutOffset + i / 2] = (byte) (bHighFirst ? (iFirst << 4) | iSecond : (iSecond << 4) | iFirst);
		}
		return (iSamples + 1) / 2;
	}
}
