package com.obmetra.jsputils;

import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;

import java.util.List;

public class ParamUtils
{
	//-------------------------------------------------
	/**
	 * name=value pairs, URL-encoded and joined with '&'.
	 */
	public static String toQueryString(List<Tuple> arrParams)
	{
		StringBuilder buf = new StringBuilder();
		for (Tuple tuple : arrParams)
		{
			StringUtils.appendWithSeparator(buf, "&", EncodingUtils.urlEncode(String.valueOf(tuple.get()))
					+ "=" + EncodingUtils.urlEncode(String.valueOf(tuple.get2())));
		}
		return buf.toString();
	}

	//-------------------------------------------------
	/**
	 * The value of a query parameter of the URL, or null when it has none.
	 */
	public static String getParameterValue(String strUrl, String strName)
	{
		int iQuery = (strUrl != null) ? strUrl.indexOf('?') : -1;
		if (iQuery < 0)
			return null;
		for (String strPair : strUrl.substring(iQuery + 1).split("&"))
		{
			int iEquals = strPair.indexOf('=');
			if (iEquals > 0 && strPair.substring(0, iEquals).equals(strName))
				return strPair.substring(iEquals + 1);
		}
		return null;
	}
}
