package com.obmetra.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Null-safe string helpers: a null string is "empty", contains and starts with nothing, and
 * converts to the default number.
 */
public class StringUtils
{
	//-------------------------------------------------
	public static boolean isEmpty(String str)
	{
		return (str == null || str.length() == 0);
	}

	//-------------------------------------------------
	public static boolean contains(String str, String strFind)
	{
		return (str != null && strFind != null && str.contains(strFind));
	}

	//-------------------------------------------------
	public static boolean startsWith(String str, String strPrefix)
	{
		return (str != null && strPrefix != null && str.startsWith(strPrefix));
	}

	//-------------------------------------------------
	public static boolean equals(String str1, String str2)
	{
		return (str1 == null ? str2 == null : str1.equals(str2));
	}

	//-------------------------------------------------
	/**
	 * Index of strFind in str from iFrom, -1 when not found or either is null. With bAfter the
	 * index just past the match: indexOf("http://x/y", "://", 0, true) gives 7.
	 */
	public static int indexOf(String str, String strFind, int iFrom, boolean bAfter)
	{
		if (str == null || strFind == null)
			return -1;
		int iIndex = str.indexOf(strFind, iFrom);
		if (iIndex >= 0 && bAfter)
			iIndex += strFind.length();
		return iIndex;
	}

	//-------------------------------------------------
	/**
	 * The text after the first strStart and before the next strEnd; null when str is null or a
	 * tag is missing. A null strStart starts at the beginning, a null strEnd runs to the end.
	 */
	public static String getValueBetween(String str, String strStart, String strEnd)
	{
		return getValueBetween(str, strStart, strEnd, null);
	}

	//-------------------------------------------------
	/**
	 * As above, searching from pIndex (when given) and moving it past strEnd when found, so
	 * repeated calls walk through the text.
	 */
	public static String getValueBetween(String str, String strStart, String strEnd, Ptr<Integer> pIndex)
	{
		if (str == null)
			return null;
		int iStart = (pIndex != null && pIndex.get() != null) ? Math.max(0, pIndex.get()) : 0;
		if (strStart != null)
		{
			iStart = str.indexOf(strStart, iStart);
			if (iStart < 0)
				return null;
			iStart += strStart.length();
		}
		int iEnd = str.length();
		int iNext = iEnd;
		if (strEnd != null)
		{
			iEnd = str.indexOf(strEnd, iStart);
			if (iEnd < 0)
				return null;
			iNext = iEnd + strEnd.length();
		}
		if (pIndex != null)
			pIndex.set(iNext);
		return str.substring(iStart, iEnd);
	}

	//-------------------------------------------------
	public static int toint(String str)
	{
		return toint(str, 0);
	}

	//-------------------------------------------------
	public static int toint(String str, int iDefault)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return iDefault;
		}
	}

	//-------------------------------------------------
	public static Integer toInteger(String str, Integer iDefault)
	{
		try
		{
			return Integer.valueOf(str.trim());
		}
		catch (Exception e)
		{
			return iDefault;
		}
	}

	//-------------------------------------------------
	public static long tolong(String str)
	{
		return tolong(str, 0);
	}

	//-------------------------------------------------
	public static long tolong(String str, long lDefault)
	{
		try
		{
			return Long.parseLong(str.trim());
		}
		catch (Exception e)
		{
			return lDefault;
		}
	}

	//-------------------------------------------------
	public static float tofloat(String str)
	{
		return tofloat(str, 0f);
	}

	//-------------------------------------------------
	public static float tofloat(String str, float fDefault)
	{
		try
		{
			return Float.parseFloat(str.trim());
		}
		catch (Exception e)
		{
			return fDefault;
		}
	}

	//-------------------------------------------------
	/**
	 * Never null: "" for null.
	 */
	public static String toString(String str)
	{
		return toString(str, "");
	}

	//-------------------------------------------------
	public static String toString(String str, String strDefault)
	{
		return (str != null ? str : strDefault);
	}

	//-------------------------------------------------
	/**
	 * String.valueOf, but "" for null.
	 */
	public static String toString(Object obj)
	{
		return (obj != null ? obj.toString() : "");
	}

	//-------------------------------------------------
	/**
	 * The bytes as text in the platform charset; "" for null.
	 */
	public static String toString(byte[] buf)
	{
		return (buf != null ? new String(buf) : "");
	}

	//-------------------------------------------------
	/**
	 * The number with at least iPlaces digits, zero-padded: (7, 2) gives "07".
	 */
	public static String toStringMinDecimalPlaces(int iValue, int iPlaces)
	{
		return toStringMinPlaces(Integer.toString(iValue), iPlaces, '0');
	}

	//-------------------------------------------------
	public static String toStringMinPlaces(String str, int iPlaces, char chPad)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = (str != null ? str.length() : 0); i < iPlaces; i++)
			buf.append(chPad);
		return buf.append(toString(str)).toString();
	}

	//-------------------------------------------------
	/**
	 * Appends strValue, with strSeparator in front unless the buffer is still empty.
	 */
	public static void appendWithSeparator(StringBuilder buf, String strSeparator, String strValue)
	{
		if (buf.length() > 0)
			buf.append(strSeparator);
		buf.append(strValue);
	}

	//-------------------------------------------------
	/**
	 * Length of a NUL-terminated string at buf[iOffset], at most iMaxLength.
	 */
	public static int strlen(byte[] buf, int iOffset, int iMaxLength)
	{
		int iLength = 0;
		while (iLength < iMaxLength && iOffset + iLength < buf.length && buf[iOffset + iLength] != 0)
			iLength++;
		return iLength;
	}

	//-------------------------------------------------
	public static String dateTimeToString(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}
}
