package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The roots of the traffic cameras. Each traffic provider names a data file in the app's assets
 * that lists its root URLs, how the cameras of each root are called, and the cameras:
 *
 *   # a comment
 *   IMAGE http://site/cams/            a root: its CALL, then its URL (the rest of the line)
 *       Main St at 1st Ave|cam12.jpg   a camera of the root above (indented): its name, '|', its
 *                                      id, path or whole URL
 *
 * The user's URL root is the root URL, the camera instance the camera's name.
 */
public class TrafficCamUtils
{
	static final String TAG = TrafficCamUtils.class.getSimpleName();

	/** How the cameras of a root are called. */
	public enum CALL
	{
		/** the root URL followed by the camera's value (or the value, when a whole URL) is a picture */
		IMAGE,
		/** the driver reads the site its own way */
		CUSTOM
	}

	/** One root of a data file. */
	public static class RootUrlInfo
	{
		public String _strRootUrl;
		public CALL _call;
		/** camera name to its id, path or URL, in the file's order */
		public Map<String, String> _camInstances = new LinkedHashMap<String, String>();
	}

	//-------------------------------------------------
	/** The roots of the data file strFilename by root URL, in the file's order; empty when it cannot be read. */
	public static Map<String, RootUrlInfo> loadRootUrls(Context context, String strFilename)
	{
		Map<String, RootUrlInfo> output = new LinkedHashMap<String, RootUrlInfo>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(strFilename), StandardCharsets.UTF_8)))
		{
			RootUrlInfo rootInfo = null;
			String strLine;
			while ((strLine = reader.readLine()) != null)
			{
				String strTrimmed = strLine.trim();
				if (strTrimmed.isEmpty() || strTrimmed.startsWith("#"))
					continue;
				if (Character.isWhitespace(strLine.charAt(0)))
				{
					int iBar = strTrimmed.indexOf('|');
					rootInfo._camInstances.put(strTrimmed.substring(0, iBar).trim(), strTrimmed.substring(iBar + 1).trim());
				}
				else
				{
					String[] parts = strTrimmed.split("\\s+", 2);
					rootInfo = new RootUrlInfo();
					rootInfo._call = CALL.valueOf(parts[0]);
					rootInfo._strRootUrl = parts[1];
					output.put(rootInfo._strRootUrl, rootInfo);
				}
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "cannot read " + strFilename, e);
		}
		return output;
	}
}
