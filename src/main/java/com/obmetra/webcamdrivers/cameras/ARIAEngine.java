package com.obmetra.webcamdrivers.cameras;

import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * The ARIA block cipher (RFC 5794), handing on to BouncyCastle's engine.
 */
public class ARIAEngine
{
	final int _iKeyBytes;
	final org.bouncycastle.crypto.engines.ARIAEngine _engine = new org.bouncycastle.crypto.engines.ARIAEngine();

	//-------------------------------------------------
	/**
	 * iKeyBits is 128, 192 or 256.
	 */
	public ARIAEngine(int iKeyBits)
	{
		_iKeyBytes = iKeyBits / 8;
	}

	//-------------------------------------------------
	/**
	 * The first iKeyBits of the key are used.
	 */
	public void setKey(byte[] key)
	{
		_engine.init(true, new KeyParameter(Arrays.copyOf(key, _iKeyBytes)));
	}

	//-------------------------------------------------
	/**
	 * Encrypts one 16-byte block.
	 */
	public void encrypt(byte[] in, int iInOffset, byte[] out, int iOutOffset)
	{
		_engine.processBlock(in, iInOffset, out, iOutOffset);
	}
}
