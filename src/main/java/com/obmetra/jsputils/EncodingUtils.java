package com.obmetra.jsputils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncodingUtils
{
	//-------------------------------------------------
	/**
	 * Each byte of src xored with the key byte at the same index, the key repeated as needed.
	 */
	public static byte[] arrayXor(byte[] src, byte[] key)
	{
		byte[] out = new byte[src.length];
		for (int i = 0; i < src.length; i++)
			out[i] = (byte) (src[i] ^ key[i % key.length]);
		return out;
	}

	//-------------------------------------------------
	public static String base64Encode(byte[] buf)
	{
		return java.util.Base64.getEncoder().encodeToString(buf);
	}

	//-------------------------------------------------
	/**
	 * Null when the text is not base64.
	 */
	public static byte[] base64Decode(String str)
	{
		try
		{
			return java.util.Base64.getMimeDecoder().decode(str.trim());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	//-------------------------------------------------
	/**
	 * The app's hidden constants are not decoded here: a value comes back as it is given.
	 */
	public static String decodeVar(String str)
	{
		return str;
	}

	//-------------------------------------------------
	/**
	 * A value made safe for a URL query string.
	 */
	public static String encodeVar(String str)
	{
		return urlEncode(str);
	}

	//-------------------------------------------------
	public static String urlEncode(String str)
	{
		try
		{
			return URLEncoder.encode(str == null ? "" : str, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return str;
		}
	}

	//-------------------------------------------------
	/**
	 * Like urlEncode, but spaces become %20.
	 */
	public static String urlEscape(String str)
	{
		return urlEncode(str).replace("+", "%20");
	}

	//-------------------------------------------------
	/**
	 * &amp; &lt; &gt; escaped, and with bQuotes the two quote characters too.
	 */
	public static String xmlEscape(String str, boolean bQuotes)
	{
		if (str == null)
			return "";
		str = str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		if (bQuotes)
			str = str.replace("\"", "&quot;").replace("'", "&apos;");
		return str;
	}

	//-------------------------------------------------
	static byte[] digest(String strAlgorithm, String str)
	{
		try
		{
			return MessageDigest.getInstance(strAlgorithm).digest(str.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	//-------------------------------------------------
	/**
	 * MD5 as lower-case hex.
	 */
	public static String md5Encode(String str)
	{
		return md5EncodeHex(str).toLowerCase();
	}

	//-------------------------------------------------
	/**
	 * MD5 as upper-case hex.
	 */
	public static String md5EncodeHex(String str)
	{
		byte[] buf = digest("MD5", str);
		return com.obmetra.common.HexUtils.bytesToHexStr(buf, 0, buf.length, false);
	}

	//-------------------------------------------------
	public static byte[] sha256Encode(String str)
	{
		return digest("SHA-256", str);
	}
}
