/*
 * Part of the stand-in for the native audio library (see NativeLib): one G.726 ADPCM coder state
 * (ITU-T G.726 at 16, 24 or 32 kbit/s, 8 kHz 16-bit linear samples), with the code words packed
 * into bytes left (first code in the high bits, packing 1) or right (first code in the low bits,
 * packing 2). Written from the recommendation's blocks (adaptive quantizer, scale factor, speed
 * control, tone detector, adaptive predictor).
 */
package com.obmetra.audio;

class G726
{
	// per rate (index 0: 16, 1: 24, 2: 32 kbit/s): decision levels, inverse quantizer, scale factor
	// multipliers (already times 32) and speed control weights, indexed by code word
	static final int[][] QTAB = { { 261 }, { 8, 218, 331 }, { -124, 80, 178, 246, 300, 349, 400 } };
	static final int[][] DQLNTAB = { { 116, 365, 365, 116 }, { -2048, 135, 273, 373, 373, 273, 135, -2048 },
			{ -2048, 4, 135, 213, 273, 323, 373, 425, 425, 373, 323, 273, 213, 135, 4, -2048 } };
	static final int[][] WITAB = { { -704, 14048, 14048, -704 }, { -128, 960, 4384, 18624, 18624, 4384, 960, -128 },
			{ -384, 576, 1312, 2048, 3584, 6336, 11360, 35904, 35904, 11360, 6336, 3584, 2048, 1312, 576, -384 } };
	static final int[][] FITAB = { { 0, 0xE00, 0xE00, 0 }, { 0, 0x200, 0x400, 0xE00, 0xE00, 0x400, 0x200, 0 },
			{ 0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00, 0xE00, 0x600, 0x200, 0x200, 0x200, 0, 0, 0 } };

	final int _iBits;
	final boolean _bPackLeft;
	final int[] _qtab, _dqlntab, _witab, _fitab;

	// coder state
	int _iYl = 34816, _iYu = 544, _iDms, _iDml, _iAp, _iTd;
	final int[] _a = new int[2], _pk = new int[2], _sr = { 32, 32 };
	final int[] _b = new int[6], _dq = { 32, 32, 32, 32, 32, 32 };

	// bits carried between calls by the packing
	int _iInBuffer, _iInBits, _iOutBuffer, _iOutBits;

	//-------------------------------------------------
	G726(int iBitRate, int iPacking)
	{
		int iRate = (iBitRate <= 16000) ? 0 : (iBitRate <= 24000) ? 1 : 2;
		_iBits = iRate + 2;
		_bPackLeft = (iPacking == 1);
		_qtab = QTAB[iRate];
		_dqlntab = DQLNTAB[iRate];
		_witab = WITAB[iRate];
		_fitab = FITAB[iRate];
	}

	//-------------------------------------------------
	/** Position of the highest set bit plus one (0 for 0), at most 15: the recommendation's exponent. */
	static int quan(int iValue)
	{
		return Math.min(15, 32 - Integer.numberOfLeadingZeros(iValue));
	}

	//-------------------------------------------------
	/** Multiplies a predictor coefficient by a value in the floating format of the recommendation. */
	static int fmult(int an, int srn)
	{
		int iAnmag = (an > 0) ? an : ((-an) & 0x1FFF);
		int iAnexp = quan(iAnmag) - 6;
		int iAnmant = (iAnmag == 0) ? 32 : (iAnexp >= 0) ? iAnmag >> iAnexp : iAnmag << -iAnexp;
		int iWanexp = iAnexp + ((srn >> 6) & 0xF) - 13;
		int iWanmant = (iAnmant * (srn & 077) + 0x30) >> 4;
		int iRet = (iWanexp >= 0) ? ((iWanmant << iWanexp) & 0x7FFF) : (iWanmant >> -iWanexp);
		return ((an ^ srn) < 0) ? -iRet : iRet;
	}

	//-------------------------------------------------
	/** The value in the 11-bit floating format kept for the predictor (sign, 4-bit exponent, 6-bit mantissa). */
	static int toFloat(int iValue)
	{
		int iMag = Math.abs(iValue);
		if (iMag == 0)
			return (iValue >= 0) ? 0x20 : -992;
		int iExp = quan(iMag);
		int iFloat = (iExp << 6) + ((iMag << 6) >> iExp);
		return (iValue >= 0) ? iFloat : iFloat - 0x400;
	}

	//-------------------------------------------------
	int stepSize()
	{
		if (_iAp >= 256)
			return _iYu;
		int y = _iYl >> 6;
		int iDif = _iYu - y;
		int iAl = _iAp >> 2;
		if (iDif > 0)
			y += (iDif * iAl) >> 6;
		else if (iDif < 0)
			y += (iDif * iAl + 0x3F) >> 6;
		return y;
	}

	//-------------------------------------------------
	int quantize(int d, int y)
	{
		int iDqm = Math.abs(d);
		int iExp = quan(iDqm >> 1);
		int iMant = ((iDqm << 7) >> iExp) & 0x7F;
		int iDln = (iExp << 7) + iMant - (y >> 2);
		int i = 0;
		while (i < _qtab.length && iDln >= _qtab[i])
			i++;
		int iCodes = 1 << _iBits;
		if (d < 0)
			return iCodes - 1 - i;
		// the all-ones code is the positive smallest step where zero would mean "minus zero"
		return (i == 0 && _iBits > 2) ? iCodes - 1 : i;
	}

	//-------------------------------------------------
	static int reconstruct(boolean bSign, int iDqln, int y)
	{
		int iDql = iDqln + (y >> 2);
		if (iDql < 0)
			return bSign ? -0x8000 : 0;
		int iDex = (iDql >> 7) & 15;
		int iDqt = 128 + (iDql & 127);
		int iDq = (iDqt << 7) >> (14 - iDex);
		return bSign ? iDq - 0x8000 : iDq;
	}

	//-------------------------------------------------
	/** One code word through the decoder half shared by both directions; returns the reconstructed signal. */
	int step(int iCode, int se, int sez, int y)
	{
		int dq = reconstruct((iCode & (1 << (_iBits - 1))) != 0, _dqlntab[iCode], y);
		int sr = (dq < 0) ? se - (dq & 0x3FFF) : se + dq;
		update(y, _witab[iCode], _fitab[iCode], dq, sr, sr + sez - se);
		return sr;
	}

	//-------------------------------------------------
	void update(int y, int wi, int fi, int dq, int sr, int dqsez)
	{
		int iPk0 = (dqsez < 0) ? 1 : 0;
		int iMag = dq & 0x7FFF;
		int iYlint = _iYl >> 15;
		int iYlfrac = (_iYl >> 10) & 0x1F;
		int iThr1 = (32 + iYlfrac) << iYlint;
		int iThr2 = (iYlint > 9) ? 31 << 10 : iThr1;
		int iDqthr = (iThr2 + (iThr2 >> 1)) >> 1;
		boolean bTr = _iTd != 0 && iMag > iDqthr;

		_iYu = Math.max(544, Math.min(5120, y + ((wi - y) >> 5)));
		_iYl += _iYu + ((-_iYl) >> 6);

		int a2p = 0;
		if (bTr)
		{
			_a[0] = _a[1] = 0;
			for (int i = 0; i < 6; i++)
				_b[i] = 0;
		}
		else
		{
			int iPks1 = iPk0 ^ _pk[0];
			a2p = _a[1] - (_a[1] >> 7);
			if (dqsez != 0)
			{
				int fa1 = (iPks1 != 0) ? _a[0] : -_a[0];
				if (fa1 < -8191)
					a2p -= 0x100;
				else if (fa1 > 8191)
					a2p += 0xFF;
				else
					a2p += fa1 >> 5;
				if ((iPk0 ^ _pk[1]) != 0)
					a2p = (a2p <= -12160) ? -12288 : (a2p >= 12416) ? 12288 : a2p - 0x80;
				else
					a2p = (a2p <= -12416) ? -12288 : (a2p >= 12160) ? 12288 : a2p + 0x80;
			}
			_a[1] = a2p;
			_a[0] -= _a[0] >> 8;
			if (dqsez != 0)
				_a[0] += (iPks1 == 0) ? 192 : -192;
			int a1ul = 15360 - a2p;
			_a[0] = Math.max(-a1ul, Math.min(a1ul, _a[0]));
			for (int i = 0; i < 6; i++)
			{
				_b[i] -= _b[i] >> 8;
				if ((dq & 0x7FFF) != 0)
					_b[i] += ((dq ^ _dq[i]) >= 0) ? 128 : -128;
			}
		}

		System.arraycopy(_dq, 0, _dq, 1, 5);
		_dq[0] = (iMag == 0) ? ((dq >= 0) ? 0x20 : -992) : toFloat(dq >= 0 ? iMag : -iMag);
		_sr[1] = _sr[0];
		_sr[0] = (sr <= -32768) ? -992 : toFloat(sr);
		_pk[1] = _pk[0];
		_pk[0] = iPk0;

		_iTd = (!bTr && a2p < -11776) ? 1 : 0;
		_iDms += (fi - _iDms) >> 5;
		_iDml += ((fi << 2) - _iDml) >> 7;
		if (bTr)
			_iAp = 256;
		else if (y < 1536 || _iTd == 1 || Math.abs((_iDms << 2) - _iDml) >= (_iDml >> 3))
			_iAp += (0x200 - _iAp) >> 4;
		else
			_iAp += (-_iAp) >> 4;
	}

	//-------------------------------------------------
	int predictZero()
	{
		int iSezi = 0;
		for (int i = 0; i < 6; i++)
			iSezi += fmult(_b[i] >> 2, _dq[i]);
		return iSezi;
	}

	//-------------------------------------------------
	/** The samples of iLength bytes of code words into out; returns the number of samples. */
	int decode(short[] out, byte[] in, int iOffset, int iLength)
	{
		int iSamples = 0;
		int iMask = (1 << _iBits) - 1;
		int i = 0;
		while (iSamples < out.length)
		{
			if (_iInBits < _iBits)
			{
				if (i >= iLength)
					break;
				int iByte = in[iOffset + i++] & 0xFF;
				_iInBuffer = _bPackLeft ? (_iInBuffer << 8) | iByte : _iInBuffer | (iByte << _iInBits);
				_iInBits += 8;
			}
			int iCode;
			if (_bPackLeft)
				iCode = (_iInBuffer >> (_iInBits - _iBits)) & iMask;
			else
			{
				iCode = _iInBuffer & iMask;
				_iInBuffer >>= _iBits;
			}
			_iInBits -= _iBits;
			_iInBuffer &= (1 << _iInBits) - 1;

			int iSezi = predictZero();
			int se = (iSezi + fmult(_a[1] >> 2, _sr[1]) + fmult(_a[0] >> 2, _sr[0])) >> 1;
			int sr = step(iCode, se, iSezi >> 1, stepSize());
			out[iSamples++] = (short) Math.max(-32768, Math.min(32767, sr << 2));
		}
		return iSamples;
	}

	//-------------------------------------------------
	/** Codes iSamples samples from in[iOffset] into out from 0; returns the number of bytes. */
	int encode(byte[] out, short[] in, int iOffset, int iSamples)
	{
		int iBytes = 0;
		for (int i = 0; i < iSamples; i++)
		{
			int iSezi = predictZero();
			int se = (iSezi + fmult(_a[1] >> 2, _sr[1]) + fmult(_a[0] >> 2, _sr[0])) >> 1;
			int y = stepSize();
			// 14-bit samples
			int iCode = quantize((in[iOffset + i] >> 2) - se, y);
			step(iCode, se, iSezi >> 1, y);

			if (_bPackLeft)
				_iOutBuffer = (_iOutBuffer << _iBits) | iCode;
			else
				_iOutBuffer |= iCode << _iOutBits;
			_iOutBits += _iBits;
			if (_iOutBits >= 8)
			{
				out[iBytes++] = (byte) (_bPackLeft ? _iOutBuffer >> (_iOutBits - 8) : _iOutBuffer);
				_iOutBits -= 8;
				_iOutBuffer = _bPackLeft ? _iOutBuffer & ((1 << _iOutBits) - 1) : _iOutBuffer >> 8;
			}
		}
		return iBytes;
	}
}
