package com.obmetra.webcamdrivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obmetra.common.CloseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * The device's network state, host name resolution, and probing which protocol a camera's TCP
 * port speaks.
 */
public class NetworkUtils
{
	static final int PROBE_TIMEOUT = 3000;

	static volatile boolean g_bWasHasSpeed = true;
	static volatile boolean g_bWasWifiOrWired = true;

	/** What a probe of one TCP port found. */
	public static class TcpProtocolProbeInfo
	{
		boolean _bCanConnect;
		boolean _bHttp;
		boolean _bRtspOverHttp;
		boolean _bRtspOverTcpUdp;
		boolean _bBinary;

		public boolean canConnect() { return _bCanConnect; }
		/** The port answers HTTP requests. */
		public boolean isHttp() { return _bHttp; }
		/** The port answers an RTSP-over-HTTP tunnel request (x-rtsp-tunnelled). */
		public boolean isRtspOverHttp() { return _bRtspOverHttp; }
		/** The port answers RTSP requests. */
		public boolean isRtspOverTcpUdp() { return _bRtspOverTcpUdp; }
		/** The port accepts connections but answers neither HTTP nor RTSP. */
		public boolean isBinary() { return _bBinary; }
	}

	/** Probes the ports of one host; each port is probed once and its result kept. */
	public static class TcpPortProbeInfo
	{
		final String _strHost;
		final boolean _bSsl;
		final HashMap<Integer, TcpProtocolProbeInfo> _mapProbed = new HashMap<Integer, TcpProtocolProbeInfo>();

		public TcpPortProbeInfo(String strHost, boolean bSsl)
		{
			_strHost = strHost;
			_bSsl = bSsl;
		}

		//-------------------------------------------------
		/** A port of 0 or less means the scheme's default (80, or 443 with SSL). */
		public TcpProtocolProbeInfo tcpProbePort(int iPort)
		{
			int iRealPort = (iPort > 0) ? iPort : (_bSsl ? 443 : 80);
			synchronized (_mapProbed)
			{
				TcpProtocolProbeInfo info = _mapProbed.get(iRealPort);
				if (info == null)
				{
					info = probe(iRealPort);
					_mapProbed.put(iRealPort, info);
				}
				return info;
			}
		}

		//-------------------------------------------------
		TcpProtocolProbeInfo probe(int iPort)
		{
			TcpProtocolProbeInfo info = new TcpProtocolProbeInfo();
			String strHostPort = _strHost + ":" + iPort;
			String strReply = exchange(iPort, "OPTIONS rtsp://" + strHostPort + "/ RTSP/1.0\r\nCSeq: 1\r\n\r\n");
			if (strReply == null)
			{
				return info;
			}
			info._bCanConnect = true;
			if (strReply.startsWith("RTSP/"))
			{
				info._bRtspOverTcpUdp = true;
			}
			// a later connection may be refused (the device went away): no answer
			else if (strReply.startsWith("HTTP/") || Objects.toString(exchange(iPort, "GET / HTTP/1.0\r\nHost: " + strHostPort + "\r\n\r\n"), "").startsWith("HTTP/"))
			{
				info._bHttp = true;
				String strTunnel = Objects.toString(exchange(iPort, "GET / HTTP/1.0\r\nHost: " + strHostPort
						+ "\r\nx-sessioncookie: probe" + System.currentTimeMillis()
						+ "\r\nAccept: application/x-rtsp-tunnelled\r\nPragma: no-cache\r\n\r\n"), "");
				info._bRtspOverHttp = strTunnel.matches("HTTP/1\\.[01] 200[\\s\\S]*")
						&& strTunnel.toLowerCase(Locale.US).contains("application/x-rtsp-tunnelled");
			}
			else
			{
				info._bBinary = true;
			}
			return info;
		}

		//-------------------------------------------------
		/**
		 * Connects, sends strRequest and returns the start of the reply ("" when nothing readable
		 * came), or null when the port could not be connected.
		 */
		String exchange(int iPort, String strRequest)
		{
			Socket s = null;
			try
			{
				s = WebCamUtils.createSocketAndConnect(_strHost, iPort, _bSsl, PROBE_TIMEOUT, PROBE_TIMEOUT);
			}
			catch (IOException e)
			{
				return null;
			}
			try
			{
				s.getOutputStream().write(strRequest.getBytes(StandardCharsets.ISO_8859_1));
				InputStream is = s.getInputStream();
				byte[] buf = new byte[1024];
				int iTotal = 0;
				int iRead;
				// headers end with an empty line; enough of them is read to see the content type
				while (iTotal < buf.length && (iRead = is.read(buf, iTotal, buf.length - iTotal)) > 0)
				{
					iTotal += iRead;
					if (new String(buf, 0, iTotal, StandardCharsets.ISO_8859_1).contains("\r\n\r\n"))
					{
						break;
					}
				}
				return new String(buf, 0, iTotal, StandardCharsets.ISO_8859_1);
			}
			catch (IOException e)
			{// timed out or reset: connected, but no answer
				return "";
			}
			finally
			{
				CloseUtils.close(s);
			}
		}
	}

	//-------------------------------------------------
	/**
	 * Whether the device has a network; remembers its kind for wasWifiOrWired and wasHasSpeed.
	 * @param bRequireConnected true: only a connected network counts; false: connecting counts too
	 */
	public static boolean hasNetwork(Context context, boolean bRequireConnected)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (ni == null || !(bRequireConnected ? ni.isConnected() : ni.isConnectedOrConnecting()))
		{
			return false;
		}
		int iType = ni.getType();
		boolean bWifiOrWired = iType == ConnectivityManager.TYPE_WIFI || iType == ConnectivityManager.TYPE_ETHERNET;
		int iSubtype = ni.getSubtype();
		g_bWasWifiOrWired = bWifiOrWired;
		g_bWasHasSpeed = bWifiOrWired || iSubtype == TelephonyManager.NETWORK_TYPE_LTE || iSubtype == TelephonyManager.NETWORK_TYPE_NR
				|| iSubtype == TelephonyManager.NETWORK_TYPE_HSPAP || iSubtype == TelephonyManager.NETWORK_TYPE_HSPA
				|| iSubtype == TelephonyManager.NETWORK_TYPE_HSDPA || iSubtype == TelephonyManager.NETWORK_TYPE_EVDO_B;
		return true;
	}

	//-------------------------------------------------
	/** Whether the network seen by the last hasNetwork was fast (Wi-Fi, wired, 3.5G or better); true before any check. */
	public static boolean wasHasSpeed()
	{
		return g_bWasHasSpeed;
	}

	//-------------------------------------------------
	/** Whether the network seen by the last hasNetwork was Wi-Fi or wired; true before any check. */
	public static boolean wasWifiOrWired()
	{
		return g_bWasWifiOrWired;
	}

	//-------------------------------------------------
	/**
	 * The IP address of a host name; an address (also a bracketed IPv6 one) comes back as it is,
	 * and so does a name that does not resolve.
	 */
	public static String resolveIpAddressIfNeeded(String strHost)
	{
		if (strHost == null || strHost.startsWith("[") || strHost.matches("[0-9.]+"))
		{
			return strHost;
		}
		try
		{
			String strIp = InetAddress.getByName(strHost).getHostAddress();
			return (strIp.indexOf(':') >= 0) ? "[" + strIp + "]" : strIp;
		}
		catch (IOException e)
		{
			return strHost;
		}
	}
}
