package com.obmetra.webcamdrivers;

import com.obmetra.common.Ptr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Byte and stream buffer helpers shared by the drivers: a per-thread read buffer, a per-thread
 * reusable ByteArrayOutputStream, and exact-length / until-marker reads.
 */
public class ResourceUtils
{
	public static final int READBUF_SIZE = 32 * 1024;

	static final ThreadLocal<byte[]> g_readBuf = ThreadLocal.withInitial(() -> new byte[READBUF_SIZE]);
	static final ThreadLocal<ByteArrayOutputStream> g_baBuf = ThreadLocal.withInitial(ByteArrayOutputStream::new);

	/** Bytes still to come of the current HTTP chunk, per stream (readFromInputStreamChunked). */
	static final Map<InputStream, int[]> g_mapChunkLeft = new WeakHashMap<InputStream, int[]>();

	//-------------------------------------------------
	/** The calling thread's scratch buffer of READBUF_SIZE bytes; its contents are not kept. */
	public static byte[] getReadBuf()
	{
		return g_readBuf.get();
	}

	//-------------------------------------------------
	/** The calling thread's reusable ByteArrayOutputStream, always handed back empty. */
	public static ByteArrayOutputStream getBaBuf()
	{
		ByteArrayOutputStream baBuf = g_baBuf.get();
		baBuf.reset();
		return baBuf;
	}

	//-------------------------------------------------
	/** Drops the thread's ByteArrayOutputStream, so memory it grew to is released. */
	public static void resetBaBuf()
	{
		g_baBuf.set(new ByteArrayOutputStream());
	}

	//-------------------------------------------------
	/** A new array of at least iMinSize bytes (never smaller than READBUF_SIZE). */
	public static byte[] getArrayMinSize(int iMinSize)
	{
		return new byte[Math.max(iMinSize, READBUF_SIZE)];
	}

	//-------------------------------------------------
	/**
	 * Reads until iLength bytes are in buf at iOffset or the stream ends.
	 * @return bytes read, or -1 when the stream ended before the first byte
	 */
	public static int readIntoBuffer(InputStream is, byte[] buf, int iOffset, int iLength) throws IOException
	{
		int iTotal = 0;
		while (iTotal < iLength)
		{
			int iRead = is.read(buf, iOffset + iTotal, iLength - iTotal);
			if (iRead < 0)
			{
				return (iTotal == 0) ? -1 : iTotal;
			}
			iTotal += iRead;
		}
		return iTotal;
	}

	//-------------------------------------------------
	public static int readIntoBufferUntilBytes(InputStream is, byte[] buf, int iOffset, byte b1, byte b2, byte b3) throws IOException
	{
		return readIntoBufferUntilMarker(is, buf, iOffset, new byte[] { b1, b2, b3 });
	}

	//-------------------------------------------------
	public static int readIntoBufferUntilBytes(InputStream is, byte[] buf, int iOffset, byte b1, byte b2, byte b3, byte b4) throws IOException
	{
		return readIntoBufferUntilMarker(is, buf, iOffset, new byte[] { b1, b2, b3, b4 });
	}

	//-------------------------------------------------
	/**
	 * Reads into buf from iOffset up to and including the marker; trailing (byte)0xFF marker bytes
	 * are unused ("\r\n", 0xFF waits for "\r\n").
	 * @return bytes read including the marker, or -1 when the stream ends or buf fills first
	 */
	static int readIntoBufferUntilMarker(InputStream is, byte[] buf, int iOffset, byte[] marker) throws IOException
	{
		int iMarkerLen = marker.length;
		while (iMarkerLen > 1 && marker[iMarkerLen - 1] == (byte) 0xFF)
		{
			--iMarkerLen;
		}
		int iPos = iOffset;
		while (iPos < buf.length)
		{
			int iByte = is.read();
			if (iByte < 0)
			{
				return -1;
			}
			buf[iPos++] = (byte) iByte;
			if (iPos - iOffset >= iMarkerLen && matchesAt(buf, iPos - iMarkerLen, marker, iMarkerLen))
			{
				return iPos - iOffset;
			}
		}
		return -1;
	}

	//-------------------------------------------------
	static boolean matchesAt(byte[] buf, int iPos, byte[] marker, int iMarkerLen)
	{
		for (int i = 0; i < iMarkerLen; i++)
		{
			if (buf[iPos + i] != marker[i])
			{
				return false;
			}
		}
		return true;
	}

	//-------------------------------------------------
	/** Reads and drops iLength bytes; returns how many were dropped (fewer when the stream ends). */
	public static int skipBytes(InputStream is, int iLength) throws IOException
	{
		byte[] buf = new byte[Math.min(Math.max(iLength, 1), 8192)];
		int iTotal = 0;
		while (iTotal < iLength)
		{
			int iRead = is.read(buf, 0, Math.min(buf.length, iLength - iTotal));
			if (iRead < 0)
			{
				break;
			}
			iTotal += iRead;
		}
		return iTotal;
	}

	//-------------------------------------------------
	public static boolean skipUntilMarker(InputStream is, int iMaxBytes, byte b1, byte b2) throws IOException
	{
		return skipUntilMarker(is, iMaxBytes, new byte[] { b1, b2 });
	}

	//-------------------------------------------------
	public static boolean skipUntilMarker(InputStream is, int iMaxBytes, byte b1, byte b2, byte b3) throws IOException
	{
		return skipUntilMarker(is, iMaxBytes, new byte[] { b1, b2, b3 });
	}

	//-------------------------------------------------
	public static boolean skipUntilMarker(InputStream is, int iMaxBytes, byte b1, byte b2, byte b3, byte b4) throws IOException
	{
		return skipUntilMarker(is, iMaxBytes, new byte[] { b1, b2, b3, b4 });
	}

	//-------------------------------------------------
	/** Reads at most iMaxBytes until the marker has been read; true when it was found. */
	static boolean skipUntilMarker(InputStream is, int iMaxBytes, byte[] marker) throws IOException
	{
		byte[] window = new byte[marker.length];
		for (int i = 0; i < iMaxBytes; i++)
		{
			int iByte = is.read();
			if (iByte < 0)
			{
				return false;
			}
			System.arraycopy(window, 1, window, 0, window.length - 1);
			window[window.length - 1] = (byte) iByte;
			if (i + 1 >= marker.length && Arrays.equals(window, marker))
			{
				return true;
			}
		}
		return false;
	}

	//-------------------------------------------------
	/** Index of the first find within buf[iStart, iEnd), or -1. */
	public static int findBytes(byte[] buf, int iStart, int iEnd, byte[] find)
	{
		if (buf == null || find == null || find.length == 0)
		{
			return -1;
		}
		int iLast = Math.min(iEnd, buf.length) - find.length;
		for (int i = Math.max(iStart, 0); i <= iLast; i++)
		{
			if (matchesAt(buf, i, find, find.length))
			{
				return i;
			}
		}
		return -1;
	}

	//-------------------------------------------------
	/** Exactly iLength bytes, or null when the stream ends first. */
	public static byte[] readFromInputStream(InputStream is, int iLength) throws IOException
	{
		byte[] buf = new byte[iLength];
		return (readIntoBuffer(is, buf, 0, iLength) == iLength || iLength == 0) ? buf : null;
	}

	//-------------------------------------------------
	/** The whole rest of the stream as text. */
	public static String readAsStringFromInputStream(InputStream is) throws IOException
	{
		return readAsStringFromInputStream(is, Integer.MAX_VALUE, -1);
	}

	//-------------------------------------------------
	/**
	 * Text of iLength bytes (the rest of the stream when iLength < 0), never more than iMaxBytes.
	 */
	public static String readAsStringFromInputStream(InputStream is, int iMaxBytes, int iLength) throws IOException
	{
		int iWant = (iLength < 0) ? iMaxBytes : Math.min(iLength, iMaxBytes);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int iTotal = 0;
		while (iTotal < iWant)
		{
			int iRead = is.read(buf, 0, Math.min(buf.length, iWant - iTotal));
			if (iRead < 0)
			{
				break;
			}
			os.write(buf, 0, iRead);
			iTotal += iRead;
		}
		return new String(os.toByteArray(), StandardCharsets.UTF_8);
	}

	//-------------------------------------------------
	/**
	 * Reads the body data of an HTTP chunked stream: chunk after chunk until iMaxSize bytes are
	 * had or the last (0) chunk ends the body. A chunk cut off by iMaxSize goes on at the next call
	 * on the same stream.
	 * @return the bytes (exact length, also in pBytesRead), or null when the stream broke
	 */
	public static byte[] readFromInputStreamChunked(InputStream is, int iMaxSize, Ptr<Integer> pBytesRead) throws IOException
	{
		int[] left;
		synchronized (g_mapChunkLeft)
		{
			left = g_mapChunkLeft.computeIfAbsent(is, k -> new int[1]);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = getReadBuf();
		while (os.size() < iMaxSize)
		{
			if (left[0] <= 0)
			{
				String strLine = readLine(is);
				while (strLine != null && strLine.trim().isEmpty())
				{// CRLF after the previous chunk's data
					strLine = readLine(is);
				}
				if (strLine == null)
				{
					return null;
				}
				int iSemi = strLine.indexOf(';');
				try
				{
					left[0] = Integer.parseInt(((iSemi >= 0) ? strLine.substring(0, iSemi) : strLine).trim(), 16);
				}
				catch (NumberFormatException e)
				{
					return null;
				}
				if (left[0] == 0)
				{// last chunk: drop the trailer up to its empty line
					while ((strLine = readLine(is)) != null && !strLine.isEmpty())
					{
					}
					break;
				}
			}
			int iRead = is.read(buf, 0, Math.min(Math.min(buf.length, left[0]), iMaxSize - os.size()));
			if (iRead < 0)
			{
				return null;
			}
			os.write(buf, 0, iRead);
			left[0] -= iRead;
		}
		byte[] out = os.toByteArray();
		if (pBytesRead != null)
		{
			pBytesRead.set(out.length);
		}
		return out;
	}

	//-------------------------------------------------
	/** One line without its CR/LF (ISO-8859-1), or null at the end of the stream. */
	static String readLine(InputStream is) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int iByte;
		while ((iByte = is.read()) >= 0)
		{
			if (iByte == '\n')
			{
				break;
			}
			if (iByte != '\r')
			{
				sb.append((char) iByte);
			}
		}
		return (iByte < 0 && sb.length() == 0) ? null : sb.toString();
	}
}
