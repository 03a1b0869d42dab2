package com.obmetra.common;

/**
 * Bytes to and from upper-case hex text.
 */
public class HexUtils
{
	static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	//-------------------------------------------------
	public static void appendHex(StringBuilder buf, byte b)
	{
		buf.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
	}

	//-------------------------------------------------
	/**
	 * iLength bytes from iOffset, two digits each, separated by a space when bSpaced.
	 */
	public static String bytesToHexStr(byte[] buf, int iOffset, int iLength, boolean bSpaced)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = iOffset; i < iOffset + iLength; i++)
		{
			if (bSpaced && i > iOffset)
				sb.append(' ');
			appendHex(sb, buf[i]);
		}
		return sb.toString();
	}

	//-------------------------------------------------
	public static byte[] hexStrToBytes(String strHex)
	{
		byte[] buf = new byte[strHex.length() / 2];
		for (int i = 0; i < buf.length; i++)
		{
			buf[i] = (byte) Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
		}
		return buf;
	}
}
