package com.obmetra.jsputils;

/**
 * Stands where the Apache HTTP client's types used to be: a request or response header.
 */
public class ApacheHttpCompat
{
	//-------------------------------------------------
	public static class Header
	{
		final String _strName;
		final String _strValue;

		//-------------------------------------------------
		public Header(String strName, String strValue)
		{
			_strName = strName;
			_strValue = strValue;
		}

		//-------------------------------------------------
		public String getName()
		{
			return _strName;
		}

		//-------------------------------------------------
		public String getValue()
		{
			return _strValue;
		}

		//-------------------------------------------------
		@Override
		public String toString()
		{
			return _strName + ": " + _strValue;
		}
	}
}
