package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * State shared by every driver instance of one class on one URL root: the channels of a DVR share
 * its login, its sockets and its per-channel frame buffers. Drivers lock the instance itself
 * (synchronized (hostInfo)) while they use it.
 */
public class HostInfo
{
	static final ConcurrentHashMap<String, HostInfo> g_mapHostInfo = new ConcurrentHashMap<String, HostInfo>();

	/** A frame buffered for one channel by whichever instance read it from the shared socket. */
	public static class PerChannel
	{
		public ByteBuffer _dataDirect;
		public byte[] _data;
		public int _dataLength;
	}

	final String _strUrlRoot;
	volatile long _lLastUsedMillis;

	public Semaphore _hostMutex;
	public String _strSessionKey;
	public List<Header> _headers;
	public Socket _sControl;
	public Socket _sData;
	public int _iMediaPort;
	public String _strLastChannel;
	public String _miscString;
	public Object _miscData;
	public long _miscTime;
	PerChannel[] _perChannels;

	//-------------------------------------------------
	HostInfo(String strUrlRoot)
	{
		_strUrlRoot = strUrlRoot;
	}

	//-------------------------------------------------
	/** The entry of urlRoot and the driver class, created on first use. */
	public static HostInfo getHostInfo(String strUrlRoot, Class<?> driverClass)
	{
		String strKey = strUrlRoot + "|" + driverClass.getName();
		HostInfo output = g_mapHostInfo.get(strKey);
		if (output == null)
		{
			HostInfo hostInfoNew = new HostInfo(strUrlRoot);
			output = g_mapHostInfo.putIfAbsent(strKey, hostInfoNew);
			if (output == null)
				output = hostInfoNew;
		}
		output._lLastUsedMillis = System.currentTimeMillis();
		return output;
	}

	//-------------------------------------------------
	/**
	 * Forgets the entries of urlRoot for every driver class, so the next getHostInfo starts
	 * afresh (new login). Open sockets are left to their holders.
	 */
	public static void clear(String strUrlRoot)
	{
		for (String strKey : g_mapHostInfo.keySet())
		{
			HostInfo hostInfo = g_mapHostInfo.get(strKey);
			if (hostInfo != null && Objects.equals(strUrlRoot, hostInfo._strUrlRoot))
				g_mapHostInfo.remove(strKey);
		}
	}

	//-------------------------------------------------
	/** Forgets the entries not asked for within the last lMaxAgeMillis. */
	public static void clearOld(long lMaxAgeMillis)
	{
		long lNow = System.currentTimeMillis();
		for (String strKey : g_mapHostInfo.keySet())
		{
			HostInfo hostInfo = g_mapHostInfo.get(strKey);
			if (hostInfo != null && lNow - hostInfo._lLastUsedMillis > lMaxAgeMillis)
				g_mapHostInfo.remove(strKey);
		}
	}

	//-------------------------------------------------
	/** The buffer of a 0-based channel, in a table of iMaxChannels made on first use. */
	public PerChannel getPerChannel(int iMaxChannels, int iChannel)
	{
		if (_perChannels == null)
			_perChannels = new PerChannel[iMaxChannels];
		if (_perChannels[iChannel] == null)
			_perChannels[iChannel] = new PerChannel();
		return _perChannels[iChannel];
	}

	//-------------------------------------------------
	/**
	 * Closes the shared sockets and drops the session (key, headers, ports, cached values and
	 * buffered frames), so the next use connects and logs in again. The mutex stays.
	 */
	public void close()
	{
		CloseUtils.close(_sControl);
		CloseUtils.close(_sData);
		_sControl = null;
		_sData = null;
		_strSessionKey = null;
		_headers = null;
		_iMediaPort = 0;
		_strLastChannel = null;
		_miscString = null;
		_miscData = null;
		_miscTime = 0;
		_perChannels = null;
	}
}
