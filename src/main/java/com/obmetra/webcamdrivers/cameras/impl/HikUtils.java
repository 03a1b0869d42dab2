package com.obmetra.webcamdrivers.cameras.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Login helpers of the binary DVR protocol on port 8000 (CameraHikDvr84).
 */
public class HikUtils
{
	//-------------------------------------------------
	/** A user name or password as the step-1 login carries it: the bytes with a closing zero. */
	public static byte[] createStringBytes(byte[] aby)
	{
		return Arrays.copyOf(aby, aby.length + 1);
	}

	/**
	 * Step-2 login: the user name and password are sent as an HMAC-MD5 keyed with the challenge of
	 * the step-1 reply. Some firmware xors the outer pad with another byte (_bOpadXor).
	 */
	public static class Login2Encoder
	{
		public byte _bOpadXor = 0x5c;
		static final byte IPAD_XOR = 0x36;
		static final int BLOCK = 64;

		//-------------------------------------------------
		/** HMAC-MD5 of abyData[0, iDataLen) with the key abyKey[0, iKeyLen); 16 bytes. */
		public byte[] hmacMd5(byte[] abyData, int iDataLen, byte[] abyKey, int iKeyLen)
		{
			try
			{
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] abyBlock = new byte[BLOCK];
				if (iKeyLen > BLOCK)
				{
					md5.update(abyKey, 0, iKeyLen);
					byte[] abyHash = md5.digest();
					System.arraycopy(abyHash, 0, abyBlock, 0, abyHash.length);
				}
				else
					System.arraycopy(abyKey, 0, abyBlock, 0, iKeyLen);
				md5.update(xor(abyBlock, IPAD_XOR));
				md5.update(abyData, 0, iDataLen);
				byte[] abyInner = md5.digest();
				md5.update(xor(abyBlock, _bOpadXor));
				return md5.digest(abyInner);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new IllegalStateException(e);
			}
		}

		//-------------------------------------------------
		static byte[] xor(byte[] aby, byte bXor)
		{
			byte[] abyOut = new byte[aby.length];
			for (int i = 0; i < aby.length; i++)
				abyOut[i] = (byte) (aby[i] ^ bXor);
			return abyOut;
		}
	}
}
