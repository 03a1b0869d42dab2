package com.obmetra.crypto;

import com.obmetra.common.HexUtils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtils
{
	//-------------------------------------------------
	/**
	 * HMAC-MD5 of the password under the key, as lower-case hex; null on failure.
	 */
	public static String generateHmacMd5ForPassword(String strKey, String strPassword)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(strKey.getBytes(), "HmacMD5"));
			byte[] buf = mac.doFinal(strPassword.getBytes());
			return HexUtils.bytesToHexStr(buf, 0, buf.length, false).toLowerCase();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
