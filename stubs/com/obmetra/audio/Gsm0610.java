/*
 * Part of the stand-in for the native audio library (see NativeLib): one GSM 06.10 full-rate coder
 * state (RPE-LTP, 160 samples of 8 kHz 16-bit linear audio a frame) in 33-byte frames that start
 * with the 0xD signature nibble (the packing used on IP networks). Written from the
 * specification's fixed-point blocks: preprocessing, LPC analysis, short-term analysis and
 * synthesis filters, long-term prediction, RPE grid selection and APCM quantization.
 */
package com.obmetra.audio;

class Gsm0610
{
	static final int FRAME_BYTES = 33;
	static final int FRAME_SAMPLES = 160;
	static final int MIN_WORD = -32768, MAX_WORD = 32767;

	static final int[] DLB = { 6554, 16384, 26214, 32767 };
	static final int[] QLB = { 3277, 11469, 21299, 32767 };
	static final int[] NRFAC = { 29128, 26215, 23832, 21846, 20165, 18725, 17476, 16384 };
	static final int[] FAC = { 18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767 };
	static final int[] H = { -134, -374, 0, 2054, 5741, 8192, 5741, 2054, 0, -374, -134 };
	// per LAR: A, B, MAC, MIC of the quantizer and INVA of the decoder
	static final int[] LAR_A = { 20480, 20480, 20480, 20480, 13964, 15360, 8534, 9036 };
	static final int[] LAR_B = { 0, 0, 2048, -2560, 94, -1792, -341, -1144 };
	static final int[] LAR_MAC = { 31, 31, 15, 15, 7, 7, 3, 3 };
	static final int[] LAR_MIC = { -32, -32, -16, -16, -8, -8, -4, -4 };
	static final int[] LAR_INVA = { 13107, 13107, 13107, 13107, 19223, 17476, 31454, 29708 };
	static final int[] LAR_BITS = { 6, 6, 5, 5, 4, 4, 3, 3 };

	// state shared by both directions (a state codes one way only)
	final int[][] _larpp = new int[2][8];
	int _j;
	final int[] _dp0 = new int[280];
	// encoder
	int _z1, _lz2, _mp;
	final int[] _u = new int[8];
	final int[] _e = new int[50];
	// decoder
	final int[] _v = new int[9];
	int _nrp = 40, _msr;

	//-------------------------------------------------
	// fixed-point basics
	static int sat(long l)
	{
		return (int) Math.max(MIN_WORD, Math.min(MAX_WORD, l));
	}

	static int add(int a, int b)
	{
		return sat((long) a + b);
	}

	static int sub(int a, int b)
	{
		return sat((long) a - b);
	}

	static int multR(int a, int b)
	{
		return (a == MIN_WORD && b == MIN_WORD) ? MAX_WORD : (short) ((a * b + 16384) >> 15);
	}

	static int mult(int a, int b)
	{
		return (a == MIN_WORD && b == MIN_WORD) ? MAX_WORD : (a * b) >> 15;
	}

	static int abs(int a)
	{
		return (a == MIN_WORD) ? MAX_WORD : Math.abs(a);
	}

	static int lAdd(int a, int b)
	{
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) a + b));
	}

	/** Left shifts that put the highest significant bit of a (a 32-bit value, not 0) at bit 30. */
	static int norm(int a)
	{
		if (a < 0)
			a = (a <= -1073741824) ? 0x40000000 : ~a;
		return Integer.numberOfLeadingZeros(a) - 1;
	}

	static int asr(int a, int n)
	{
		return (n >= 16) ? -(a < 0 ? 1 : 0) : (n <= -16) ? 0 : (n < 0) ? (short) (a << -n) : a >> n;
	}

	/** num/denum (0 <= num <= denum) as a 15-bit fraction. */
	static int div(int iNum, int iDenum)
	{
		int iDiv = 0;
		for (int k = 0; k < 15; k++)
		{
			iDiv <<= 1;
			iNum <<= 1;
			if (iNum >= iDenum)
			{
				iNum -= iDenum;
				iDiv++;
			}
		}
		return iDiv;
	}

	//-------------------------------------------------
	// encoder
	//-------------------------------------------------
	/** Codes 160 samples from in[iOffset] into a 33-byte frame at out[iOutOffset]. */
	void encodeFrame(short[] in, int iOffset, byte[] out, int iOutOffset)
	{
		int[] so = new int[FRAME_SAMPLES];
		preprocess(in, iOffset, so);
		int[] larc = lpcAnalysis(so);
		shortTermFilter(larc, so, so, true);

		int[] nc = new int[4], bc = new int[4], mc = new int[4], xmaxc = new int[4];
		int[][] xmc = new int[4][13];
		for (int k = 0; k < 4; k++)
		{
			int iDp = 120 + k * 40;
			int[] ltp = ltpParameters(so, k * 40, iDp);
			nc[k] = ltp[0];
			bc[k] = ltp[1];
			int[] dpp = new int[40];
			for (int i = 0; i < 40; i++)
			{
				dpp[i] = multR(QLB[bc[k]], _dp0[iDp + i - nc[k]]);
				_e[5 + i] = sub(so[k * 40 + i], dpp[i]);
			}
			int[] rpe = rpeEncode(xmc[k]);
			mc[k] = rpe[0];
			xmaxc[k] = rpe[1];
			for (int i = 0; i < 40; i++)
				_dp0[iDp + i] = add(_e[5 + i], dpp[i]);
		}
		System.arraycopy(_dp0, 160, _dp0, 0, 120);

		Bits bits = new Bits(out, iOutOffset);
		bits.put(0xD, 4);
		for (int i = 0; i < 8; i++)
			bits.put(larc[i], LAR_BITS[i]);
		for (int k = 0; k < 4; k++)
		{
			bits.put(nc[k], 7);
			bits.put(bc[k], 2);
			bits.put(mc[k], 2);
			bits.put(xmaxc[k], 6);
			for (int i = 0; i < 13; i++)
				bits.put(xmc[k][i], 3);
		}
	}

	//-------------------------------------------------
	/** Downscaling, offset compensation and preemphasis. */
	void preprocess(short[] in, int iOffset, int[] so)
	{
		for (int k = 0; k < FRAME_SAMPLES; k++)
		{
			int iSo = (in[iOffset + k] >> 3) << 2;
			int s1 = iSo - _z1;
			_z1 = iSo;
			int lS2 = s1 << 15;
			int msp = _lz2 >> 15;
			int lsp = _lz2 - (msp << 15);
			lS2 += multR(lsp, 32735);
			_lz2 = lAdd(msp * 32735, lS2);
			int lTemp = lAdd(_lz2, 16384);
			int iMsp = multR(_mp, -28180);
			_mp = (short) (lTemp >> 15);
			so[k] = add(_mp, iMsp);
		}
	}

	//-------------------------------------------------
	/** Autocorrelation, reflection coefficients, log area ratios and their coding; scales s as the specification does. */
	static int[] lpcAnalysis(int[] s)
	{
		int iSmax = 0;
		for (int k = 0; k < FRAME_SAMPLES; k++)
			iSmax = Math.max(iSmax, abs(s[k]));
		int iScalauto = (iSmax == 0) ? 0 : 4 - norm(iSmax << 16);
		if (iScalauto > 0)
			for (int k = 0; k < FRAME_SAMPLES; k++)
				s[k] = multR(s[k], 16384 >> (iScalauto - 1));
		int[] lAcf = new int[9];
		for (int k = 0; k <= 8; k++)
		{
			for (int i = k; i < FRAME_SAMPLES; i++)
				lAcf[k] += s[i] * s[i - k];
			lAcf[k] <<= 1;
		}
		if (iScalauto > 0)
			for (int k = 0; k < FRAME_SAMPLES; k++)
				s[k] = (short) (s[k] << iScalauto);

		// Schur recursion
		int[] r = new int[8];
		if (lAcf[0] != 0)
		{
			int iTemp = norm(lAcf[0]);
			int[] p = new int[9], kk = new int[9];
			for (int i = 0; i <= 8; i++)
				p[i] = kk[i] = (lAcf[i] << iTemp) >> 16;
			for (int n = 1; n <= 8; n++)
			{
				iTemp = abs(p[1]);
				if (p[0] < iTemp)
					break;
				r[n - 1] = div(iTemp, p[0]);
				if (p[1] > 0)
					r[n - 1] = -r[n - 1];
				if (n == 8)
					break;
				p[0] = add(p[0], multR(p[1], r[n - 1]));
				for (int m = 1; m <= 8 - n; m++)
				{
					p[m] = add(p[m + 1], multR(kk[m], r[n - 1]));
					kk[m] = add(kk[m], multR(p[m + 1], r[n - 1]));
				}
			}
		}

		// log area ratios, quantized and coded
		for (int i = 0; i < 8; i++)
		{
			int iTemp = abs(r[i]);
			iTemp = (iTemp < 22118) ? iTemp >> 1 : (iTemp < 31130) ? iTemp - 11059 : (iTemp - 26112) << 2;
			int iLar = (r[i] < 0) ? -iTemp : iTemp;
			iTemp = add(add(mult(LAR_A[i], iLar), LAR_B[i]), 256) >> 9;
			r[i] = (iTemp > LAR_MAC[i]) ? LAR_MAC[i] - LAR_MIC[i] : (iTemp < LAR_MIC[i]) ? 0 : iTemp - LAR_MIC[i];
		}
		return r;
	}

	//-------------------------------------------------
	/**
	 * Decodes the coded log area ratios, interpolates them with the previous frame's over the four
	 * parts of the frame and runs the short-term analysis (encoder) or synthesis (decoder) filter.
	 */
	void shortTermFilter(int[] larc, int[] in, int[] out, boolean bAnalysis)
	{
		int[] larppJ = _larpp[_j];
		_j ^= 1;
		int[] larppJ1 = _larpp[_j];
		for (int i = 0; i < 8; i++)
		{
			int iTemp = (add(larc[i], LAR_MIC[i]) << 10) - (LAR_B[i] << 1);
			iTemp = multR(LAR_INVA[i], sat(iTemp));
			larppJ[i] = add(iTemp, iTemp);
		}
		int[] larp = new int[8];
		int[][] parts = { { 0, 13 }, { 13, 27 }, { 27, 40 }, { 40, 160 } };
		for (int iPart = 0; iPart < 4; iPart++)
		{
			for (int i = 0; i < 8; i++)
			{
				int iOld = larppJ1[i], iNew = larppJ[i];
				switch (iPart)
				{
				case 0: larp[i] = add(add(iOld >> 2, iNew >> 2), iOld >> 1); break;
				case 1: larp[i] = add(iOld >> 1, iNew >> 1); break;
				case 2: larp[i] = add(add(iOld >> 2, iNew >> 2), iNew >> 1); break;
				default: larp[i] = iNew; break;
				}
				// to reflection coefficients
				int iTemp = abs(larp[i]);
				iTemp = (iTemp < 11059) ? iTemp << 1 : (iTemp < 20070) ? iTemp + 11059 : add(iTemp >> 2, 26112);
				larp[i] = (larp[i] < 0) ? -iTemp : iTemp;
			}
			for (int k = parts[iPart][0]; k < parts[iPart][1]; k++)
			{
				if (bAnalysis)
				{
					int di = in[k], sav = di;
					for (int i = 0; i < 8; i++)
					{
						int ui = _u[i];
						_u[i] = sav;
						sav = add(ui, multR(larp[i], di));
						di = add(di, multR(larp[i], ui));
					}
					out[k] = di;
				}
				else
				{
					int sri = in[k];
					for (int i = 7; i >= 0; i--)
					{
						sri = sub(sri, multR(larp[i], _v[i]));
						_v[i + 1] = add(_v[i], multR(larp[i], sri));
					}
					out[k] = _v[0] = sri;
				}
			}
		}
	}

	//-------------------------------------------------
	/** The long-term lag Nc and gain code bc for the 40 samples of d from iD, against _dp0 before iDp. */
	int[] ltpParameters(int[] d, int iD, int iDp)
	{
		int iDmax = 0;
		for (int k = 0; k < 40; k++)
			iDmax = Math.max(iDmax, abs(d[iD + k]));
		int iTemp = (iDmax == 0) ? 0 : norm(iDmax << 16);
		int iScal = (iTemp > 6) ? 0 : 6 - iTemp;
		int[] wt = new int[40];
		for (int k = 0; k < 40; k++)
			wt[k] = d[iD + k] >> iScal;

		int lMax = 0, iNc = 40;
		for (int iLambda = 40; iLambda <= 120; iLambda++)
		{
			int lResult = 0;
			for (int k = 0; k < 40; k++)
				lResult += wt[k] * _dp0[iDp + k - iLambda];
			if (lResult > lMax)
			{
				iNc = iLambda;
				lMax = lResult;
			}
		}
		lMax = (lMax << 1) >> (6 - iScal);
		int lPower = 0;
		for (int k = 0; k < 40; k++)
		{
			int lTemp = _dp0[iDp + k - iNc] >> 3;
			lPower += lTemp * lTemp;
		}
		lPower <<= 1;
		if (lMax <= 0)
			return new int[] { iNc, 0 };
		if (lMax >= lPower)
			return new int[] { iNc, 3 };
		iTemp = norm(lPower);
		int r = (lMax << iTemp) >> 16, s = (lPower << iTemp) >> 16;
		int iBc = 0;
		while (iBc <= 2 && r > mult(s, DLB[iBc]))
			iBc++;
		return new int[] { iNc, iBc };
	}

	//-------------------------------------------------
	/** Weighting filter, grid selection and APCM coding of _e[5..44] into xmc; returns Mc and xmaxc and puts the decoded residual back into _e. */
	int[] rpeEncode(int[] xmc)
	{
		int[] x = new int[40];
		for (int k = 0; k < 40; k++)
		{
			int lResult = 4096;
			for (int i = 0; i < 11; i++)
				lResult += _e[k + i] * H[i];
			x[k] = sat(lResult >> 13);
		}
		int iMc = 0, lEm = 0;
		for (int m = 0; m < 4; m++)
		{
			int lResult = 0;
			for (int i = 0; i < 13; i++)
			{
				int iTemp = x[m + 3 * i] >> 2;
				lResult += iTemp * iTemp;
			}
			if (lResult > lEm)
			{
				iMc = m;
				lEm = lResult;
			}
		}
		int[] xm = new int[13];
		int iXmax = 0;
		for (int i = 0; i < 13; i++)
		{
			xm[i] = x[iMc + 3 * i];
			iXmax = Math.max(iXmax, abs(xm[i]));
		}

		int iExp = 0;
		int iTemp = iXmax >> 9;
		boolean bItest = false;
		for (int i = 0; i <= 5; i++)
		{
			bItest |= (iTemp <= 0);
			iTemp >>= 1;
			if (!bItest)
				iExp++;
		}
		int iXmaxc = add(iXmax >> (iExp + 5), iExp << 3);
		int[] expMant = expMant(iXmaxc);
		int iTemp1 = 6 - expMant[0];
		int iTemp2 = NRFAC[expMant[1]];
		for (int i = 0; i < 13; i++)
			xmc[i] = (mult((short) (xm[i] << iTemp1), iTemp2) >> 12) + 4;

		int[] erp = rpeDecode(iXmaxc, iMc, xmc);
		System.arraycopy(erp, 0, _e, 5, 40);
		return new int[] { iMc, iXmaxc };
	}

	//-------------------------------------------------
	// decoder
	//-------------------------------------------------
	/** Exponent and mantissa of a coded block maximum. */
	static int[] expMant(int iXmaxc)
	{
		int iExp = (iXmaxc > 15) ? (iXmaxc >> 3) - 1 : 0;
		int iMant = iXmaxc - (iExp << 3);
		if (iMant == 0)
			return new int[] { -4, 7 };
		while (iMant <= 7)
		{
			iMant = iMant << 1 | 1;
			iExp--;
		}
		return new int[] { iExp, iMant - 8 };
	}

	//-------------------------------------------------
	/** APCM inverse quantization and RPE grid positioning: the 40-sample residual. */
	static int[] rpeDecode(int iXmaxc, int iMc, int[] xmc)
	{
		int[] expMant = expMant(iXmaxc);
		int iTemp1 = FAC[expMant[1]];
		int iTemp2 = sub(6, expMant[0]);
		int iTemp3 = (iTemp2 < 1) ? 0 : 1 << (iTemp2 - 1);
		int[] erp = new int[40];
		for (int i = 0; i < 13; i++)
		{
			int iTemp = multR(iTemp1, ((xmc[i] << 1) - 7) << 12);
			erp[iMc + 3 * i] = asr(add(iTemp, iTemp3), iTemp2);
		}
		return erp;
	}

	//-------------------------------------------------
	/** Decodes the 33-byte frame at in[iOffset] into 160 samples at out[iOutOffset]. */
	void decodeFrame(byte[] in, int iOffset, short[] out, int iOutOffset)
	{
		Bits bits = new Bits(in, iOffset);
		bits.get(4);
		int[] larc = new int[8];
		for (int i = 0; i < 8; i++)
			larc[i] = bits.get(LAR_BITS[i]);
		int[] wt = new int[FRAME_SAMPLES];
		for (int j = 0; j < 4; j++)
		{
			int iNc = bits.get(7), iBc = bits.get(2), iMc = bits.get(2), iXmaxc = bits.get(6);
			int[] xmc = new int[13];
			for (int i = 0; i < 13; i++)
				xmc[i] = bits.get(3);
			int[] erp = rpeDecode(iXmaxc, iMc, xmc);

			// long-term synthesis into drp = _dp0[120..159]
			int iNr = (iNc < 40 || iNc > 120) ? _nrp : iNc;
			_nrp = iNr;
			for (int k = 0; k < 40; k++)
				_dp0[120 + k] = add(erp[k], multR(QLB[iBc], _dp0[120 + k - iNr]));
			System.arraycopy(_dp0, 120, wt, j * 40, 40);
			System.arraycopy(_dp0, 40, _dp0, 0, 120);
		}
		int[] s = new int[FRAME_SAMPLES];
		shortTermFilter(larc, wt, s, false);
		// deemphasis, truncation and upscaling
		for (int k = 0; k < FRAME_SAMPLES; k++)
		{
			_msr = add(s[k], multR(_msr, 28180));
			out[iOutOffset + k] = (short) (add(_msr, _msr) & 0xFFF8);
		}
	}

	//-------------------------------------------------
	/** Fields of a frame, most significant bit first. */
	static class Bits
	{
		final byte[] _buf;
		int _iBit;

		Bits(byte[] buf, int iOffset)
		{
			_buf = buf;
			_iBit = iOffset * 8;
		}

		void put(int iValue, int iBits)
		{
			for (int i = iBits - 1; i >= 0; i--, _iBit++)
			{
				int iMask = 0x80 >> (_iBit & 7);
				_buf[_iBit >> 3] = (byte) (((iValue >> i) & 1) != 0 ? _buf[_iBit >> 3] | iMask : _buf[_iBit >> 3] & ~iMask);
			}
		}

		int get(int iBits)
		{
			int iValue = 0;
			for (int i = 0; i < iBits; i++, _iBit++)
				iValue = (iValue << 1) | ((_buf[_iBit >> 3] >> (7 - (_iBit & 7))) & 1);
			return iValue;
		}
	}
}
