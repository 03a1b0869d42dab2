package com.obmetra.webcamdrivers.cameras;

import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the drivers: URL roots, multipart boundaries, "channel,stream" camera
 * instances, preset names, and closing a helper driver.
 */
public class CameraUtils
{
	static final String TAG = CameraUtils.class.getSimpleName();

	/** Preset slots returned at least by getPresetNames, indexed by preset number - 1. */
	static final int PRESET_SLOTS = 20;

	/** The camera page that lists all preset names. */
	public enum PRESETNAMES_TYPE
	{
		LIVEVIEW_CGI_XML("/cgi/liveview.cgi"),
		PTZ_DLINK_JS("/ptz_dlink.js"),
		MAIN_VSPX("/main.vspx"),
		LEFTMAIN_VSPX("/leftmain.vspx"),
		LEFTMAIN_PZ_VSPX("/leftmain_pz.vspx"),
		MAIN_HTML("/main.html"),
		LEFTMAIN_HTML("/leftmain.html"),
		PUBINFO_CGI("/cgi-bin/pubinfo.cgi");

		final String _strPath;

		//-------------------------------------------------
		PRESETNAMES_TYPE(String strPath) { _strPath = strPath; }
	}

	/** The camera request that gives the name of one preset. */
	public enum PRESETNAME_TYPE
	{
		CAMCTRL_C0_PRESET
	}

	//-------------------------------------------------
	/**
	 * A URL root as the drivers append paths to it: trimmed, "http://" added when no scheme is
	 * given, trailing slashes removed. Null stays null.
	 */
	public static String fixUrlRoot(String strUrl)
	{
		String output = strUrl;
		if (output != null)
		{
			output = output.trim();
			if (!output.contains("://"))
				output = "http://" + output;
			while (output.endsWith("/"))
				output = output.substring(0, output.length() - 1);
		}
		return output;
	}

	//-------------------------------------------------
	/**
	 * The multipart boundary named by the Content-Type response header, as the bytes that start a
	 * boundary line ("--" + boundary); endMarkerDefault when the headers name none.
	 */
	public static byte[] getEndMarkerFromHeaders(List<Header> headers, byte[] endMarkerDefault)
	{
		byte[] output = endMarkerDefault;
		String strContentType = (headers == null) ? null : WebCamUtils.getHeaderValue(headers, "Content-Type");
		if (strContentType != null)
		{
			int iStart = strContentType.toLowerCase(Locale.US).indexOf("boundary=");
			if (iStart >= 0)
			{
				String strBoundary = strContentType.substring(iStart + 9);
				int iEnd = strBoundary.indexOf(';');
				if (iEnd >= 0)
					strBoundary = strBoundary.substring(0, iEnd);
				strBoundary = strBoundary.trim();
				if (strBoundary.length() > 1 && strBoundary.startsWith("\"") && strBoundary.endsWith("\""))
					strBoundary = strBoundary.substring(1, strBoundary.length() - 1);
				if (strBoundary.length() > 0)
				{
					// Some cameras already put the leading "--" into the header's boundary.
					if (!strBoundary.startsWith("--"))
						strBoundary = "--" + strBoundary;
					output = strBoundary.getBytes();
				}
			}
		}
		return output;
	}

	//-------------------------------------------------
	public static int getChannelAndStream(String strCamInstance, Ptr<Integer> pStream)
	{
		return getChannelAndStream(strCamInstance, pStream, 1, 1);
	}

	//-------------------------------------------------
	/**
	 * Parses a camera instance "channel[,stream]", e.g. "3,2". Returns the channel (iDefaultChannel
	 * when missing or not a number) and sets pStream, when given, to the stream (iDefaultStream
	 * likewise).
	 */
	public static int getChannelAndStream(String strCamInstance, Ptr<Integer> pStream, int iDefaultChannel, int iDefaultStream)
	{
		String strChannel = strCamInstance;
		String strStream = null;
		if (strCamInstance != null)
		{
			int iComma = strCamInstance.indexOf(',');
			if (iComma >= 0)
			{
				strChannel = strCamInstance.substring(0, iComma);
				strStream = strCamInstance.substring(iComma + 1);
			}
		}
		if (pStream != null)
			pStream.set(toInt(strStream, iDefaultStream));
		return toInt(strChannel, iDefaultChannel);
	}

	//-------------------------------------------------
	static int toInt(String strValue, int iDefault)
	{
		return (strValue == null) ? iDefault : StringUtils.toint(strValue.trim(), iDefault);
	}

	//-------------------------------------------------
	/**
	 * The number one lower, as text: a 1-based channel made 0-based. Null or empty counts as the
	 * default instance "1"; other text that is not a number is returned unchanged.
	 */
	public static String decrementInteger(String strValue)
	{
		String output = strValue;
		if (strValue == null || strValue.trim().length() == 0)
			output = "0";
		else
		{
			try
			{
				output = Integer.toString(Integer.parseInt(strValue.trim()) - 1);
			}
			catch (NumberFormatException ex)
			{
				// not a number
			}
		}
		return output;
	}

	//-------------------------------------------------
	public static CameraInterface.ZOOM invertZoom(CameraInterface.ZOOM dir)
	{
		return (dir == CameraInterface.ZOOM.IN) ? CameraInterface.ZOOM.OUT : CameraInterface.ZOOM.IN;
	}

	//-------------------------------------------------
	/**
	 * Preset names from the camera page of the given type; slot i holds preset i+1 (an empty slot
	 * has no name). At least PRESET_SLOTS slots. Null when the page cannot be loaded.
	 */
	public static String[] getPresetNames(String strUrlRoot, String strUsername, String strPassword, PRESETNAMES_TYPE type)
	{
		String strText = WebCamUtils.loadWebCamTextManual(strUrlRoot + type._strPath, strUsername, strPassword, WebCamUtils.READ_TIMEOUT);
		if (strText == null)
			return null;

		ArrayList<String> names = new ArrayList<String>();
		Matcher matcher;
		switch (type)
		{
		case MAIN_VSPX:
		case LEFTMAIN_VSPX:
		case LEFTMAIN_PZ_VSPX:
		case MAIN_HTML:
		case LEFTMAIN_HTML:
			// the options of the page's preset drop-down list
			matcher = Pattern.compile("(?is)<select[^>]*preset[^>]*>(.*?)</select>").matcher(strText);
			if (matcher.find())
			{
				Matcher option = Pattern.compile("(?is)<option[^>]*>([^<]*)").matcher(matcher.group(1));
				while (option.find())
					names.add(option.group(1).trim());
			}
			break;
		case LIVEVIEW_CGI_XML:
			// <...preset...name...>NAME</...>
			matcher = Pattern.compile("(?i)<(\\w*preset\\w*name\\w*)[^>]*>([^<]*)</\\1>").matcher(strText);
			while (matcher.find())
				names.add(matcher.group(2).trim());
			break;
		case PTZ_DLINK_JS:
		case PUBINFO_CGI:
			// ...preset...name...[N] = "NAME" or ...preset...name...N='NAME'
			matcher = Pattern.compile("(?i)\\w*preset\\w*name\\w*(?:\\[\\s*\\d+\\s*\\])?\\s*=\\s*[\"']([^\"']*)[\"']").matcher(strText);
			while (matcher.find())
				names.add(matcher.group(1).trim());
			break;
		}

		String[] output = new String[Math.max(PRESET_SLOTS, names.size())];
		for (int i = 0; i < names.size(); i++)
			output[i] = names.get(i);
		return output;
	}

	//-------------------------------------------------
	/**
	 * The name of preset iPreset (1-based), or null when it has none or the request fails.
	 */
	public static String getPresetName(String strUrlRoot, String strUsername, String strPassword, PRESETNAME_TYPE type, int iPreset)
	{
		// CAMCTRL_C0_PRESET: the camera's parameters are numbered from 0, answered as NAME='VALUE'.
		String strUrl = strUrlRoot + String.format(Locale.US, "/cgi-bin/viewer/getparam.cgi?camctrl_c0_preset_i%1$d_name", iPreset - 1);
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, WebCamUtils.READ_TIMEOUT);
		String output = StringUtils.getValueBetween(strText, "='", "'");
		if (output != null && output.length() == 0)
			output = null;
		return output;
	}

	//-------------------------------------------------
	/**
	 * Stops a helper driver's transfer: bInterrupt interrupts a blocked operation (stage 1, which
	 * also ends a connection kept until logout), bLostFocus closes its streams. Null is ignored.
	 */
	public static void disconnect(CameraInterface camera, boolean bInterrupt, boolean bLostFocus)
	{
		if (camera == null)
			return;
		try
		{
			if (bInterrupt)
				camera.unsynchronizedInterruptToStop(1);
			if (bLostFocus)
				camera.lostFocus();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "disconnect failed", ex);
		}
	}

	//-------------------------------------------------
	/** Logs a helper driver out; null is ignored and a failure only logged. */
	public static void logout(CameraInterface camera)
	{
		if (camera == null)
			return;
		try
		{
			camera.logout();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "logout failed", ex);
		}
	}

	//-------------------------------------------------
	/** Releases a helper driver; null is ignored and a failure only logged. */
	public static void discard(CameraInterface camera)
	{
		if (camera == null)
			return;
		try
		{
			camera.discard();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "discard failed", ex);
		}
	}
}
