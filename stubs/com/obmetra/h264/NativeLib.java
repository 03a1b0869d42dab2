/*
 * Stand-in for the native H.264 still decoder (JNI class com.obmetra.h264.NativeLib), which can't
 * be had. Only the members the app calls. The picture is decoded through the libffmpeg
 * stand-in's H.264 decoder (jcodec) and written as a 24-bit BMP.
 */
package com.obmetra.h264;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NativeLib
{
	static final NativeLib g_nativeLib = new NativeLib();

	//-------------------------------------------------
	public static NativeLib getNativeLib()
	{
		return g_nativeLib;
	}

	//-------------------------------------------------
	/**
	 * Decodes the first picture of the Annex-B file strRawPath, starting iStartOffset bytes in,
	 * into the BMP file strBmpPath. 0 = success.
	 */
	public int extractRawH264StillToBmp(String strRawPath, String strBmpPath, int iStartOffset)
	{
		com.obmetra.libffmpeg.NativeLib lib = new com.obmetra.libffmpeg.NativeLib();
		long lCtx = lib.initVideoDecoder(0, 0, 0, 0, null, 0);
		try
		{
			byte[] buf = Files.readAllBytes(Paths.get(strRawPath));
			if (lib.decodeFrame(lCtx, buf, iStartOffset, buf.length - iStartOffset) <= 0 || !lib.isFrameReady(lCtx))
				return -1;
			int iWidth = lib.getDecodedFrameWidth(lCtx), iHeight = lib.getDecodedFrameHeight(lCtx);
			byte[] bufRgb = new byte[iWidth * iHeight * 2];
			lib.getDecodedFrameRGB(lCtx, bufRgb, bufRgb.length);
			try (OutputStream os = new FileOutputStream(strBmpPath))
			{
				writeBmp(os, bufRgb, iWidth, iHeight);
			}
			return 0;
		}
		catch (IOException | RuntimeException e)
		{
			return -2;
		}
		finally
		{
			lib.deallocVideoDecoder(lCtx);
		}
	}

	//-------------------------------------------------
	/** RGB565 (little-endian) to a bottom-up 24-bit BMP. */
	static void writeBmp(OutputStream os, byte[] bufRgb, int iWidth, int iHeight) throws IOException
	{
		int iRowBytes = (iWidth * 3 + 3) & ~3;
		int iImageBytes = iRowBytes * iHeight;
		byte[] bmp = new byte[54 + iImageBytes];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, bmp.length);
		putInt(bmp, 10, 54);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, iWidth);
		putInt(bmp, 22, iHeight);
		putInt(bmp, 26, 1 | (24 << 16));
		putInt(bmp, 34, iImageBytes);
		for (int y = 0; y < iHeight; y++)
		{
			int o = 54 + (iHeight - 1 - y) * iRowBytes;
			for (int x = 0; x < iWidth; x++, o += 3)
			{
				int i = (y * iWidth + x) * 2;
				int iPixel = (bufRgb[i] & 0xff) | ((bufRgb[i + 1] & 0xff) << 8);
				bmp[o] = (byte) ((iPixel & 0x1f) << 3);
				bmp[o + 1] = (byte) (((iPixel >> 5) & 0x3f) << 2);
				bmp[o + 2] = (byte) ((iPixel >> 11) << 3);
			}
		}
		os.write(bmp);
	}

	//-------------------------------------------------
	static void putInt(byte[] buf, int iOffset, int iValue)
	{
		for (int i = 0; i < 4; i++)
			buf[iOffset + i] = (byte) (iValue >> (8 * i));
	}
}
