/*
 * Computes the standard CRC-32 of a byte range, returned unsigned in a long.
 */
package com.obmetra.common;

import java.util.zip.CRC32;

public class ChecksumUtils
{
	//-------------------------------------------------
	public static long calculateCrc32(byte[] buf, int iOffset, int iLength)
	{
		CRC32 crc = new CRC32();
		crc.update(buf, iOffset, iLength);
		return crc.getValue();
	}
}
