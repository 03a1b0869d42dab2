package com.obmetra.webcamdrivers.cameras;

import android.util.Log;

import com.obmetra.common.Ptr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads the parts of a multipart (x-mixed-replace) stream one at a time: the part headers, then
 * the body, whose size comes from Content-Length or, without one, from the end marker.
 */
public class MjpegUtils
{
	static final String TAG = MjpegUtils.class.getSimpleName();

	/** A body read by readBlock; buf and count are the data without copying. */
	static class Block extends ByteArrayOutputStream
	{
		Block(int iCapacity) { super(iCapacity); }
		byte[] getBuf() { return buf; }
		void setSize(int iSize) { count = iSize; }
	}

	//-------------------------------------------------
	/**
	 * Reads the next part into buf (at most iMaxLength bytes and the size of buf) and returns its
	 * length, or -1 on a failure or end of stream. pBlockHeaders, when given, gets the part's
	 * header lines, each ending in "\n".
	 */
	public static int getNextBoundaryBlock(InputStream is, byte[] endMarker, byte[] buf, int iMaxLength, Ptr<String> pBlockHeaders)
	{
		StringBuilder sbHeaders = new StringBuilder();
		Block block = readBlock(is, endMarker, Math.min(iMaxLength, buf.length), sbHeaders);
		if (pBlockHeaders != null)
			pBlockHeaders.set(sbHeaders.toString());
		if (block == null)
			return -1;
		System.arraycopy(block.getBuf(), 0, buf, 0, block.size());
		return block.size();
	}

	//-------------------------------------------------
	/**
	 * Reads the next part (at most iMaxLength bytes); null on a failure or end of stream.
	 * pContentType, when given, gets the part's Content-Type value.
	 */
	public static ByteArrayOutputStream getNextBoundaryBlock(InputStream is, byte[] endMarker, int iMaxLength, Ptr<String> pContentType)
	{
		StringBuilder sbHeaders = new StringBuilder();
		Block block = readBlock(is, endMarker, iMaxLength, sbHeaders);
		if (pContentType != null)
			pContentType.set(getHeaderValue(sbHeaders, "content-type"));
		return block;
	}

	//-------------------------------------------------
	/**
	 * Reads the part headers into sbHeaders and then the body. A text end marker (a boundary
	 * line start such as "--myboundary", or "\r\n--") is not part of the body, nor is a line break
	 * before "--", and the rest of its line is skipped; a binary one (the JPEG end 0xFF 0xD9) is
	 * kept.
	 * Null on a failure, end of stream, or a body over iMaxLength.
	 */
	static Block readBlock(InputStream is, byte[] endMarker, int iMaxLength, StringBuilder sbHeaders)
	{
		Block block = null;
		try
		{
			if (!readHeaders(is, sbHeaders))
				return null;
			String strLength = getHeaderValue(sbHeaders, "content-length");
			if (strLength != null)
			{
				int iLength = Integer.parseInt(strLength);
				if (iLength > iMaxLength)
					return null;
				block = new Block(iLength);
				block.setSize(iLength);
				int iRead = 0;
				while (iRead < iLength)
				{
					int n = is.read(block.getBuf(), iRead, iLength - iRead);
					if (n < 0)
						return null;
					iRead += n;
				}
			}
			else if (endMarker != null && endMarker.length > 0)
			{
				block = new Block(8192);
				int iMarker = endMarker.length;
				while (true)
				{
					int c = is.read();
					if (c < 0 || block.size() - iMarker >= iMaxLength)
						return null;
					block.write(c);
					int iSize = block.size();
					if ((byte) c == endMarker[iMarker - 1] && iSize >= iMarker && matches(block.getBuf(), iSize - iMarker, endMarker))
						break;
				}
				if (endMarker[0] != (byte) 0xFF)
				{
					int iSize = block.size() - iMarker;
					byte[] data = block.getBuf();
					if (endMarker[0] == '-')
					{
						if (iSize > 0 && data[iSize - 1] == '\n') iSize--;
						if (iSize > 0 && data[iSize - 1] == '\r') iSize--;
					}
					block.setSize(iSize);
					int c;
					while ((c = is.read()) >= 0 && c != '\n')
					{
						// rest of the boundary line
					}
				}
				if (block.size() > iMaxLength)
					return null;
			}
		}
		catch (IOException | NumberFormatException ex)
		{
			Log.d(TAG, "reading a block failed", ex);
			block = null;
		}
		return block;
	}

	//-------------------------------------------------
	/**
	 * Skips blank lines and boundary lines ("--..."), then collects header lines up to the blank
	 * line that ends them. False at end of stream.
	 */
	static boolean readHeaders(InputStream is, StringBuilder sbHeaders) throws IOException
	{
		StringBuilder sbLine = new StringBuilder();
		boolean bInHeaders = false;
		while (true)
		{
			int c = is.read();
			if (c < 0)
				return false;
			if (c != '\n')
			{
				sbLine.append((char) c);
				continue;
			}
			int iLength = sbLine.length();
			if (iLength > 0 && sbLine.charAt(iLength - 1) == '\r')
				sbLine.setLength(iLength - 1);
			if (sbLine.length() == 0)
			{
				if (bInHeaders)
					return true;
			}
			else if (bInHeaders || sbLine.charAt(0) != '-' || sbLine.length() < 2 || sbLine.charAt(1) != '-')
			{
				bInHeaders = true;
				sbHeaders.append(sbLine).append('\n');
			}
			sbLine.setLength(0);
		}
	}

	//-------------------------------------------------
	/** The trimmed value of a header line (name given in lower case), or null. */
	static String getHeaderValue(CharSequence headers, String strNameLower)
	{
		for (String strLine : headers.toString().split("\n"))
		{
			int iColon = strLine.indexOf(':');
			if (iColon > 0 && strLine.substring(0, iColon).trim().toLowerCase(Locale.US).equals(strNameLower))
				return strLine.substring(iColon + 1).trim();
		}
		return null;
	}

	//-------------------------------------------------
	static boolean matches(byte[] data, int iOffset, byte[] pattern)
	{
		for (int i = 0; i < pattern.length; i++)
			if (data[iOffset + i] != pattern[i])
				return false;
		return true;
	}
}
