/*
 * Part of the stand-in for the native ffmpeg library (JNI class com.obmetra.libffmpeg.NativeLib):
 * the stream container behind initContainerPath ... deallocContainer. Debian's ffmpeg program
 * opens the URL (credentials in the URL; a "?tcp" / "?http" hint picks the RTSP transport) and
 * decodes it: video comes out of its stdout as RGB565 (little-endian, as Android's
 * Bitmap.Config.RGB_565 holds it), audio as 8 kHz mono s16 over a loopback TCP connection.
 */
package com.obmetra.libffmpeg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StreamContainer
{
	static final int ERROR_AUTH = -826143872;
	static final int ERROR_END_OF_STREAM = -9990032;
	static final int ERROR_HOST = -901005;
	static final int ERROR_NETWORK = -901110;
	// stream select value that leaves the stream out
	static final int SELECT_NONE = -9999;
	static final int CONNECT_MILLIS = 20000;
	static final int READ_MILLIS = 15000;
	// audio kept while nobody takes it: one second
	static final int MAX_AUDIO_QUEUED = 16000;
	static final Pattern VIDEO_SIZE = Pattern.compile("Stream #0:\\d+.*Video: rawvideo.*?, (\\d+)x(\\d+)");

	static final Map<Long, StreamContainer> g_mapContainers = new ConcurrentHashMap<Long, StreamContainer>();
	// apart from the decoders' handles
	static final AtomicLong g_lNextHandle = new AtomicLong(1L << 32);

	static
	{
		// ffmpeg does not end with the program
		Runtime.getRuntime().addShutdownHook(new Thread(() -> g_mapContainers.values().forEach(StreamContainer::stop)));
	}

	final String _strUrl;
	final String _strTransport;
	boolean _bVideo, _bAudio;
	boolean _bDelayVideoUntilAudioEmptied;
	float _fAnalyzeMultiplier = 1.0f;

	Process _process;
	ServerSocket _serverAudio;
	volatile Socket _sAudio;
	final List<String> _lstErrors = new ArrayList<String>();
	volatile boolean _bStopped, _bInterrupted;
	boolean _bEnded;
	int _iWidth, _iHeight;
	byte[] _bufFrame;
	volatile boolean _bFrameNew;
	byte[] _bufAudio = new byte[MAX_AUDIO_QUEUED];
	int _iAudioQueued;
	long _lPackets, _lPacketsSeen;

	//-------------------------------------------------
	StreamContainer(String strUrl, int iVideoSelect, int iAudioSelect)
	{
		String strTransport = null;
		Matcher m = Pattern.compile("[?&](tcp|http)$").matcher(strUrl);
		if (m.find())
		{
			strTransport = m.group(1);
			strUrl = strUrl.substring(0, m.start());
		}
		_strUrl = strUrl;
		_strTransport = strTransport;
		_bVideo = iVideoSelect != SELECT_NONE;
		_bAudio = iAudioSelect != SELECT_NONE;
	}

	//-------------------------------------------------
	static long create(String strUrl, int iVideoSelect, int iAudioSelect)
	{
		if (strUrl == null)
			return 0;
		long lHandle = g_lNextHandle.getAndIncrement();
		g_mapContainers.put(lHandle, new StreamContainer(strUrl, iVideoSelect, iAudioSelect));
		return lHandle;
	}

	//-------------------------------------------------
	static StreamContainer get(long lCtx)
	{
		return g_mapContainers.get(lCtx);
	}

	//-------------------------------------------------
	/**
	 * Starts ffmpeg; a stream the source does not have is dropped and ffmpeg started again once.
	 * Bit 0 video, bit 1 audio; negative on failure.
	 */
	int connect()
	{
		for (int iTry = 0; iTry < 2; iTry++)
		{
			if (!_bVideo && !_bAudio)
				return -1;
			int iRet = start();
			if (iRet >= 0 || _bInterrupted)
				return iRet;
			String strErrors = getErrors();
			boolean bNoVideo = strErrors.contains("'0:v:0' matches no streams");
			boolean bNoAudio = strErrors.contains("'0:a:0' matches no streams");
			if (!bNoVideo && !bNoAudio)
				return iRet;
			_bVideo &= !bNoVideo;
			_bAudio &= !bNoAudio;
		}
		return -1;
	}

	//-------------------------------------------------
	int start()
	{
		stop();
		synchronized (this)
		{
			_bStopped = _bEnded = _bFrameNew = false;
			_iWidth = _iHeight = _iAudioQueued = 0;
		}
		List<String> lstCmd = new ArrayList<String>(List.of("ffmpeg", "-hide_banner", "-nostdin", "-nostats"));
		if (_strTransport != null)
			lstCmd.addAll(List.of("-rtsp_transport", _strTransport));
		// the frame rate is not needed: frames pass through as they come
		lstCmd.addAll(List.of("-fpsprobesize", "0", "-analyzeduration", String.valueOf((long) (5000000 * _fAnalyzeMultiplier)), "-i", _strUrl));
		try
		{
			if (_bVideo)
				lstCmd.addAll(List.of("-map", "0:v:0", "-fps_mode", "passthrough", "-f", "rawvideo", "-pix_fmt", "rgb565le", "pipe:1"));
			if (_bAudio)
			{
				_serverAudio = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				_serverAudio.setSoTimeout(CONNECT_MILLIS);
				lstCmd.addAll(List.of("-map", "0:a:0", "-ac", "1", "-ar", "8000", "-f", "s16le", "tcp://127.0.0.1:" + _serverAudio.getLocalPort()));
			}
			synchronized (_lstErrors)
			{
				_lstErrors.clear();
			}
			_process = new ProcessBuilder(lstCmd).redirectInput(ProcessBuilder.Redirect.PIPE).start();
			Process process = _process;
			Thread threadErrors = startThread(() -> readErrors(process));
			if (_bAudio)
			{
				// ffmpeg connects once its input is open
				startThread(() -> acceptAudio());
			}
			long lDeadline = System.currentTimeMillis() + (long) (CONNECT_MILLIS * Math.max(1.0f, _fAnalyzeMultiplier));
			if (!waitForStreams(process, lDeadline))
			{
				stop();
				threadErrors.join(2000);
				return getErrorCode();
			}
			if (_bVideo)
				startThread(() -> readVideo(process.getInputStream()));
			return (_bVideo ? 1 : 0) | (_bAudio ? 2 : 0);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (IOException e)
		{
		}
		stop();
		return -1;
	}

	//-------------------------------------------------
	synchronized boolean waitForStreams(Process process, long lDeadline) throws InterruptedException
	{
		while ((_bVideo && _iWidth == 0) || (_bAudio && _sAudio == null))
		{
			if (_bStopped || _bInterrupted || !process.isAlive() || System.currentTimeMillis() > lDeadline)
				return false;
			wait(100);
		}
		return true;
	}

	//-------------------------------------------------
	static Thread startThread(Runnable runnable)
	{
		Thread thread = new Thread(runnable, "ffmpeg-container");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	//-------------------------------------------------
	/**
	 * Keeps ffmpeg's messages; the size of the video it writes comes from its output description.
	 */
	void readErrors(Process process)
	{
		try (InputStream is = process.getErrorStream())
		{
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = is.read()) >= 0)
			{
				if (c != '\n' && c != '\r')
				{
					sb.append((char) c);
					continue;
				}
				String strLine = sb.toString();
				sb.setLength(0);
				synchronized (_lstErrors)
				{
					if (_lstErrors.size() < 200)
						_lstErrors.add(strLine);
				}
				Matcher m = VIDEO_SIZE.matcher(strLine);
				if (m.find())
				{
					synchronized (this)
					{
						_iWidth = Integer.parseInt(m.group(1));
						_iHeight = Integer.parseInt(m.group(2));
						notifyAll();
					}
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	//-------------------------------------------------
	String getErrors()
	{
		synchronized (_lstErrors)
		{
			return String.join("\n", _lstErrors);
		}
	}

	//-------------------------------------------------
	int getErrorCode()
	{
		String strErrors = getErrors();
		if (strErrors.contains("401 Unauthorized") || strErrors.contains("authorization failed"))
			return ERROR_AUTH;
		if (strErrors.contains("resolve host") || strErrors.contains("not known"))
			return ERROR_HOST;
		if (strErrors.contains("Connection refused") || strErrors.contains("timed out") || strErrors.contains("No route to host"))
			return ERROR_NETWORK;
		return -1;
	}

	//-------------------------------------------------
	void acceptAudio()
	{
		try
		{
			Socket s = _serverAudio.accept();
			synchronized (this)
			{
				_sAudio = s;
				notifyAll();
			}
			InputStream is = s.getInputStream();
			byte[] buf = new byte[1024];
			int iRead;
			while ((iRead = is.read(buf)) > 0)
			{
				synchronized (this)
				{
					// the oldest audio goes when nobody takes it
					int iDrop = Math.max(0, _iAudioQueued + iRead - MAX_AUDIO_QUEUED);
					System.arraycopy(_bufAudio, iDrop, _bufAudio, 0, _iAudioQueued - iDrop);
					System.arraycopy(buf, 0, _bufAudio, _iAudioQueued - iDrop, iRead);
					_iAudioQueued += iRead - iDrop;
					_lPackets++;
					notifyAll();
				}
			}
		}
		catch (IOException e)
		{
		}
		if (!_bVideo)
			setEnded();
	}

	//-------------------------------------------------
	void readVideo(InputStream is)
	{
		byte[] buf = new byte[_iWidth * _iHeight * 2];
		try
		{
			DataInputStream dis = new DataInputStream(is);
			while (true)
			{
				dis.readFully(buf);
				synchronized (this)
				{
					byte[] bufLast = _bufFrame;
					_bufFrame = buf;
					buf = (bufLast != null) ? bufLast : new byte[buf.length];
					_bFrameNew = true;
					_lPackets++;
					notifyAll();
				}
			}
		}
		catch (IOException e)
		{
		}
		setEnded();
	}

	//-------------------------------------------------
	synchronized void setEnded()
	{
		_bEnded = true;
		notifyAll();
	}

	//-------------------------------------------------
	/**
	 * Waits for the next video frame or audio block: 0, or negative when stopped, failed or at the
	 * end of the stream.
	 */
	synchronized int readNextPacket()
	{
		long lDeadline = System.currentTimeMillis() + READ_MILLIS;
		while (_lPackets == _lPacketsSeen)
		{
			if (_bStopped || _process == null || System.currentTimeMillis() > lDeadline)
				return -1;
			if (_bEnded)
				return (_lPackets > 0) ? ERROR_END_OF_STREAM : -1;
			try
			{
				wait(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		_lPacketsSeen = _lPackets;
		return 0;
	}

	//-------------------------------------------------
	synchronized int getAudioQueued()
	{
		return _iAudioQueued;
	}

	//-------------------------------------------------
	/**
	 * Takes up to iMax bytes (whole samples) of the queued audio.
	 */
	synchronized byte[] takeAudio(int iMax)
	{
		int iLength = Math.min(iMax, _iAudioQueued) & ~1;
		byte[] buf = new byte[iLength];
		System.arraycopy(_bufAudio, 0, buf, 0, iLength);
		System.arraycopy(_bufAudio, iLength, _bufAudio, 0, _iAudioQueued - iLength);
		_iAudioQueued -= iLength;
		return buf;
	}

	//-------------------------------------------------
	synchronized void clearAudio()
	{
		_iAudioQueued = 0;
	}

	//-------------------------------------------------
	synchronized boolean isVideoReady()
	{
		return _bFrameNew && !(_bDelayVideoUntilAudioEmptied && _iAudioQueued > 0);
	}

	//-------------------------------------------------
	/**
	 * The newest frame into buf from its start (the position is left alone); bytes written.
	 */
	synchronized int takeFrame(ByteBuffer buf)
	{
		if (_bufFrame == null || buf.capacity() < _bufFrame.length)
			return -1;
		ByteBuffer bufOut = buf.duplicate();
		bufOut.position(0);
		bufOut.put(_bufFrame);
		_bFrameNew = false;
		return _bufFrame.length;
	}

	//-------------------------------------------------
	/**
	 * Stops for good: a waiting connect or readNextPacket returns.
	 */
	void interrupt()
	{
		_bInterrupted = true;
		stop();
	}

	//-------------------------------------------------
	/**
	 * Ends ffmpeg; a waiting readNextPacket returns.
	 */
	void stop()
	{
		Process process;
		synchronized (this)
		{
			_bStopped = true;
			process = _process;
			_process = null;
			notifyAll();
		}
		if (process != null)
			process.destroyForcibly();
		try
		{
			if (_serverAudio != null)
				_serverAudio.close();
			if (_sAudio != null)
				_sAudio.close();
		}
		catch (IOException e)
		{
		}
		_serverAudio = null;
		_sAudio = null;
	}
}
