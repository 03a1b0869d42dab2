/*
 * Part of the stand-in for the native audio library (see NativeLib): one G.722 decoder state
 * (ITU-T G.722 sub-band ADPCM at 64, 56 or 48 kbit/s, one code a byte, 16 kHz 16-bit output, or
 * the low band alone at 8 kHz with option bit 1). Written from the recommendation's blocks.
 */
package com.obmetra.audio;

class G722
{
	static final int[] QM2 = { -7408, -1616, 7408, 1616 };
	static final int[] QM4 = { 0, -20456, -12896, -8968, -6288, -4240, -2584, -1200, 20456, 12896, 8968, 6288, 4240, 2584, 1200, 0 };
	static final int[] QM5 = { -280, -280, -23352, -17560, -14120, -11664, -9752, -8184, -6864, -5712, -4696, -3784, -2960, -2208, -1520,
			-880, 23352, 17560, 14120, 11664, 9752, 8184, 6864, 5712, 4696, 3784, 2960, 2208, 1520, 880, 280, -280 };
	static final int[] QM6 = { -136, -136, -136, -136, -24808, -21904, -19008, -16704, -14984, -13512, -12280, -11192, -10232, -9360,
			-8576, -7856, -7192, -6576, -6000, -5456, -4944, -4464, -4008, -3576, -3168, -2776, -2400, -2032, -1688, -1360, -1040, -728,
			24808, 21904, 19008, 16704, 14984, 13512, 12280, 11192, 10232, 9360, 8576, 7856, 7192, 6576, 6000, 5456, 4944, 4464,
			4008, 3576, 3168, 2776, 2400, 2032, 1688, 1360, 1040, 728, 432, 136, -432, -136 };
	static final int[] QMF = { 3, -11, 12, 32, -210, 951, 3876, -805, 362, -156, 53, -11 };
	static final int[] ILB = { 2048, 2093, 2139, 2186, 2233, 2282, 2332, 2383, 2435, 2489, 2543, 2599, 2656, 2714, 2774, 2834, 2896, 2960,
			3025, 3091, 3158, 3228, 3298, 3371, 3444, 3520, 3597, 3676, 3756, 3838, 3922, 4008 };
	static final int[] WL = { -60, -30, 58, 172, 334, 538, 1198, 3042 };
	static final int[] RL42 = { 0, 7, 6, 5, 4, 3, 2, 1, 7, 6, 5, 4, 3, 2, 1, 0 };
	static final int[] WH = { 0, -214, 798 };
	static final int[] RH2 = { 2, 1, 2, 1 };

	/** The adaptive predictor of one band. */
	static class Band
	{
		int s, sp, sz, nb, det;
		final int[] r = new int[3], a = new int[3], ap = new int[3], p = new int[3];
		final int[] d = new int[7], b = new int[7], bp = new int[7];

		Band(int iDet)
		{
			det = iDet;
		}
	}

	final int _iBitsPerSample;
	final boolean _bEightK;
	final Band _low = new Band(32), _high = new Band(8);
	final int[] _x = new int[24];

	//-------------------------------------------------
	G722(int iBitRate, int iOptions)
	{
		_iBitsPerSample = (iBitRate == 48000) ? 6 : (iBitRate == 56000) ? 7 : 8;
		_bEightK = (iOptions & 1) != 0;
	}

	//-------------------------------------------------
	static int saturate(int iValue)
	{
		return Math.max(-32768, Math.min(32767, iValue));
	}

	//-------------------------------------------------
	/** Block 4: reconstruction, pole and zero predictor update, next prediction. */
	static void block4(Band s, int d)
	{
		s.d[0] = d;
		s.r[0] = saturate(s.s + d);
		s.p[0] = saturate(s.sz + d);

		// UPPOL2
		int sg0 = s.p[0] >> 15, sg1 = s.p[1] >> 15, sg2 = s.p[2] >> 15;
		int wd1 = saturate(s.a[1] << 2);
		int wd2 = Math.min(32767, (sg0 == sg1) ? -wd1 : wd1);
		int wd3 = (wd2 >> 7) + ((sg0 == sg2) ? 128 : -128) + ((s.a[2] * 32512) >> 15);
		s.ap[2] = Math.max(-12288, Math.min(12288, wd3));

		// UPPOL1
		s.ap[1] = saturate(((sg0 == sg1) ? 192 : -192) + ((s.a[1] * 32640) >> 15));
		wd3 = saturate(15360 - s.ap[2]);
		s.ap[1] = Math.max(-wd3, Math.min(wd3, s.ap[1]));

		// UPZERO
		wd1 = (d == 0) ? 0 : 128;
		int sgd = d >> 15;
		for (int i = 1; i < 7; i++)
			s.bp[i] = saturate((((s.d[i] >> 15) == sgd) ? wd1 : -wd1) + ((s.b[i] * 32640) >> 15));

		// DELAYA
		for (int i = 6; i > 0; i--)
		{
			s.d[i] = s.d[i - 1];
			s.b[i] = s.bp[i];
		}
		for (int i = 2; i > 0; i--)
		{
			s.r[i] = s.r[i - 1];
			s.p[i] = s.p[i - 1];
			s.a[i] = s.ap[i];
		}

		// FILTEP, FILTEZ, PREDIC
		s.sp = saturate(((s.a[1] * saturate(s.r[1] + s.r[1])) >> 15) + ((s.a[2] * saturate(s.r[2] + s.r[2])) >> 15));
		int iSz = 0;
		for (int i = 6; i > 0; i--)
			iSz += (s.b[i] * saturate(s.d[i] + s.d[i])) >> 15;
		s.sz = saturate(iSz);
		s.s = saturate(s.sp + s.sz);
	}

	//-------------------------------------------------
	/** Scale factor adaptation (blocks 3L/3H): the new log scale factor and its linear step. */
	static void scale(Band s, int iWeight, int iMax, int iShift)
	{
		s.nb = Math.max(0, Math.min(iMax, ((s.nb * 127) >> 7) + iWeight));
		int iWd1 = (s.nb >> 6) & 31;
		int iWd2 = iShift - (s.nb >> 11);
		s.det = ((iWd2 < 0) ? ILB[iWd1] << -iWd2 : ILB[iWd1] >> iWd2) << 2;
	}

	//-------------------------------------------------
	/** Decodes iLength codes into out; returns the number of samples. */
	int decode(short[] out, byte[] in, int iOffset, int iLength)
	{
		int iOut = 0;
		for (int j = 0; j < iLength && iOut + (_bEightK ? 1 : 2) <= out.length; j++)
		{
			int iCode = in[iOffset + j] & 0xFF;
			int iLow, iHigh, iWd2;
			if (_iBitsPerSample == 8)
			{
				iWd2 = QM6[iCode & 0x3F];
				iLow = (iCode & 0x3F) >> 2;
				iHigh = (iCode >> 6) & 3;
			}
			else if (_iBitsPerSample == 7)
			{
				iWd2 = QM5[iCode & 0x1F];
				iLow = (iCode & 0x1F) >> 1;
				iHigh = (iCode >> 5) & 3;
			}
			else
			{
				iWd2 = QM4[iCode & 0x0F];
				iLow = iCode & 0x0F;
				iHigh = (iCode >> 4) & 3;
			}
			// low band: the output uses all code bits, the predictor the 4-bit core
			int iRlow = Math.max(-16384, Math.min(16383, _low.s + ((_low.det * iWd2) >> 15)));
			int iDlowt = (_low.det * QM4[iLow]) >> 15;
			scale(_low, WL[RL42[iLow]], 18432, 8);
			block4(_low, iDlowt);

			if (_bEightK)
			{
				out[iOut++] = (short) (iRlow << 1);
				continue;
			}
			int iDhigh = (_high.det * QM2[iHigh]) >> 15;
			int iRhigh = Math.max(-16384, Math.min(16383, iDhigh + _high.s));
			scale(_high, WH[RH2[iHigh]], 22528, 10);
			block4(_high, iDhigh);

			// receive QMF
			System.arraycopy(_x, 2, _x, 0, 22);
			_x[22] = iRlow + iRhigh;
			_x[23] = iRlow - iRhigh;
			int iXout1 = 0, iXout2 = 0;
			for (int i = 0; i < 12; i++)
			{
				iXout2 += _x[2 * i] * QMF[i];
				iXout1 += _x[2 * i + 1] * QMF[11 - i];
			}
			out[iOut++] = (short) saturate(iXout1 >> 11);
			out[iOut++] = (short) saturate(iXout2 >> 11);
		}
		return iOut;
	}
}
