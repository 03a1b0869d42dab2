/*
 * Encodes bytes as base64 text by passing them to EncodingUtils.
 */
package com.obmetra.jsputils;

public class Base64
{
	//-------------------------------------------------
	public static String encodeBytes(byte[] buf)
	{
		return EncodingUtils.base64Encode(buf);
	}
}
