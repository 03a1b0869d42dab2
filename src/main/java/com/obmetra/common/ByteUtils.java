/*
 * Reads and writes integers at an offset of a byte array; each 4-byte form is built from two
 * 2-byte halves, so both orders share one masking and shifting scheme.
 */
package com.obmetra.common;

/**
 * 2- and 4-byte integers in big- and little-endian order.
 */
public class ByteUtils
{
	//-------------------------------------------------
	public static int convert2BytesBigEndianToInt(byte[] buf, int iOffset)
	{
		// Masking with 0xff keeps Java's signed bytes from sign-extending: bytes 01 FF give 0x01FF
		// = 511, not -1.
		return ((buf[iOffset] & 0xff) << 8) | (buf[iOffset + 1] & 0xff);
	}

	//-------------------------------------------------
	public static int convert2BytesLittleEndianToInt(byte[] buf, int iOffset)
	{
		return ((buf[iOffset + 1] & 0xff) << 8) | (buf[iOffset] & 0xff);
	}

	//-------------------------------------------------
	public static int convert4BytesBigEndianToInt(byte[] buf, int iOffset)
	{
		// The high half shifted by 16 can set bit 31, so 4-byte results may be negative: FF FF FF
		// FE gives -2.
		return (convert2BytesBigEndianToInt(buf, iOffset) << 16) | convert2BytesBigEndianToInt(buf, iOffset + 2);
	}

	//-------------------------------------------------
	public static int convert4BytesLittleEndianToInt(byte[] buf, int iOffset)
	{
		return (convert2BytesLittleEndianToInt(buf, iOffset + 2) << 16) | convert2BytesLittleEndianToInt(buf, iOffset);
	}

	//-------------------------------------------------
	public static void writeIntTo2BytesBigEndian(int iValue, byte[] buf, int iOffset)
	{
		// Only the low 16 bits are stored; the byte casts drop higher bits.
		buf[iOffset] = (byte) (iValue >> 8);
		buf[iOffset + 1] = (byte) iValue;
	}

	//-------------------------------------------------
	public static void writeIntTo2BytesLittleEndian(int iValue, byte[] buf, int iOffset)
	{
		buf[iOffset] = (byte) iValue;
		buf[iOffset + 1] = (byte) (iValue >> 8);
	}

	//-------------------------------------------------
	public static void writeIntTo4BytesBigEndian(int iValue, byte[] buf, int iOffset)
	{
		writeIntTo2BytesBigEndian(iValue >> 16, buf, iOffset);
		writeIntTo2BytesBigEndian(iValue, buf, iOffset + 2);
	}

	//-------------------------------------------------
	public static void writeIntTo4BytesLittleEndian(int iValue, byte[] buf, int iOffset)
	{
		// Little-endian puts the low half first: 0x01020304 is written 04 03 02 01.
		writeIntTo2BytesLittleEndian(iValue, buf, iOffset);
		writeIntTo2BytesLittleEndian(iValue >> 16, buf, iOffset + 2);
	}
}
