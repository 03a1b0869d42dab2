package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.Ptr;

import java.io.InputStream;

/**
 * Buffers for the audio drivers and reading audio sent as the parts of a multipart stream.
 * "Microphone" is the camera's sound played here, "record" the phone's sound sent to the camera.
 */
public class AudioUtils
{
	/** Ends a part that has no Content-Length: the line break before the next boundary line. */
	static final byte[] BOUNDARY_LINE_START = "\r\n--".getBytes();

	//-------------------------------------------------
	/** Bytes received from the camera. */
	public static byte[] getMicrophoneInputBuffer(int iSize)
	{
		return new byte[iSize];
	}

	//-------------------------------------------------
	/** Samples decoded for playback. */
	public static short[] getMicrophoneOutputBuffer(int iSize)
	{
		return new short[iSize];
	}

	//-------------------------------------------------
	/** Samples read from the microphone. */
	public static short[] getRecordInputBuffer(int iSize)
	{
		return new short[iSize];
	}

	//-------------------------------------------------
	/** Bytes encoded for the camera. */
	public static byte[] getRecordOutputBuffer(int iSize)
	{
		return new byte[iSize];
	}

	//-------------------------------------------------
	public static byte[] getNextBoundaryBlock(InputStream is, Ptr<Integer> pLength)
	{
		return getNextBoundaryBlock(is, 0, pLength, null);
	}

	//-------------------------------------------------
	/**
	 * The body of the next part without its first iSkipBytes bytes; pLength gets its length (-1
	 * and null returned on a failure or end of stream). The array may be longer than the data.
	 * sbHeaders, when given, is replaced by the part's header lines.
	 */
	public static byte[] getNextBoundaryBlock(InputStream is, int iSkipBytes, Ptr<Integer> pLength, StringBuilder sbHeaders)
	{
		StringBuilder sbBlockHeaders = new StringBuilder();
		MjpegUtils.Block block = MjpegUtils.readBlock(is, BOUNDARY_LINE_START, Integer.MAX_VALUE, sbBlockHeaders);
		if (sbHeaders != null)
		{
			sbHeaders.setLength(0);
			sbHeaders.append(sbBlockHeaders);
		}
		byte[] output = null;
		int iLength = -1;
		if (block != null)
		{
			output = block.getBuf();
			iLength = Math.max(block.size() - iSkipBytes, 0);
			if (iSkipBytes > 0)
				System.arraycopy(output, iSkipBytes, output, 0, iLength);
		}
		pLength.set(iLength);
		return output;
	}

	//-------------------------------------------------
	/**
	 * Reads the next part into buf keeping only whole units of iMultiple bytes: the bytes in front
	 * of them (a part header) are dropped, and no more than buf holds is kept. Returns the length
	 * kept, or -1 on a failure or end of stream.
	 */
	public static int getNextBoundaryBlockFixedMultipleLength(InputStream is, byte[] buf, int iMultiple)
	{
		MjpegUtils.Block block = MjpegUtils.readBlock(is, BOUNDARY_LINE_START, Integer.MAX_VALUE, new StringBuilder());
		if (block == null)
			return -1;
		int iPrefix = block.size() % iMultiple;
		int iLength = Math.min(block.size() - iPrefix, buf.length - buf.length % iMultiple);
		System.arraycopy(block.getBuf(), iPrefix, buf, 0, iLength);
		return iLength;
	}
}
