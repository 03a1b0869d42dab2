package com.obmetra.h264;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;

/**
 * Still pictures out of H.264 streams: cutting one key frame (SPS, PPS, IDR slices) out of a
 * byte stream, and the temp file names the native still decoder reads and writes.
 */
public class H264Utils
{
	private static final String TAG = H264Utils.class.getSimpleName();

	/**
	 * Drivers use their newer, persistent connection code unless option bit 32 is set.
	 */
	public static boolean g_bUseNewerQseeCode = true;

	/**
	 * End-of-stream NAL unit, written after a cut-out frame so the last NAL unit is complete.
	 */
	public static final byte[] NAL_END = new byte[] { 0, 0, 0, 1, 11 };

	static final String TEMP_NAME = "h264still";
	static int g_iTempDirectory = 0;
	static int g_iTempNamesCreated = 0;
	static final ArrayList<String> g_listFreeTempNames = new ArrayList<String>();

	//-------------------------------------------------
	/**
	 * The app's temp directory, or external storage after a switch.
	 */
	static File getTempDirectory()
	{
		File fDir = (g_iTempDirectory == 0) ? new File(System.getProperty("java.io.tmpdir"))
			: new File(Environment.getExternalStorageDirectory(), "." + TEMP_NAME);
		fDir.mkdirs();
		return fDir;
	}

	//-------------------------------------------------
	/**
	 * A path without extension that no other caller holds; callers add ".raw" and ".bmp".
	 */
	public static synchronized String borrowTempCacheBitmapFilename()
	{
		if (!g_listFreeTempNames.isEmpty())
			return g_listFreeTempNames.remove(g_listFreeTempNames.size() - 1);
		return new File(getTempDirectory(), TEMP_NAME + (g_iTempNamesCreated++)).getPath();
	}

	//-------------------------------------------------
	/**
	 * Names from a directory given up by switchTempDirectory are not reused.
	 */
	public static synchronized void returnTempCacheBitmapFilename(String strFilename)
	{
		if (strFilename != null && strFilename.startsWith(getTempDirectory().getPath()) && !g_listFreeTempNames.contains(strFilename))
			g_listFreeTempNames.add(strFilename);
	}

	//-------------------------------------------------
	/**
	 * Called when a temp file can't be written: later names come from the other directory.
	 */
	public static synchronized void switchTempDirectory()
	{
		g_iTempDirectory = 1 - g_iTempDirectory;
		g_listFreeTempNames.clear();
	}

	//-------------------------------------------------
	public static boolean readAndWriteH264StillFragment(InputStream bin, OutputStream bo)
	{
		return readAndWriteH264StillFragment(bin, bo, 10000, 0);
	}

	//-------------------------------------------------
	/**
	 * iStartByte is the NAL header byte the frame starts with; 0 means any SPS.
	 */
	public static boolean readAndWriteH264StillFragment(InputStream bin, OutputStream bo, int iMaxBytesBeforeStart, int iStartByte)
	{
		return readAndWriteStill(bin, bo, iMaxBytesBeforeStart, iStartByte, null, 0);
	}

	//-------------------------------------------------
	/**
	 * Also drops the device's packet headers from the stream: wherever the bytes
	 * nalBytePossiblyInvalid0..3 appear (nalBytePossiblyInvalid3 == -1 matches any byte),
	 * countInvalidBytes bytes, the pattern included, are left out.
	 */
	public static boolean readAndWriteH264StillFragment(InputStream bin, OutputStream bo, int iMaxBytesBeforeStart, int iStartByte
			, byte nalBytePossiblyInvalid0, byte nalBytePossiblyInvalid1, byte nalBytePossiblyInvalid2, byte nalBytePossiblyInvalid3, int countInvalidBytes)
	{
		byte[] arrInvalid = new byte[] { nalBytePossiblyInvalid0, nalBytePossiblyInvalid1, nalBytePossiblyInvalid2, nalBytePossiblyInvalid3 };
		return readAndWriteStill(bin, bo, iMaxBytesBeforeStart, iStartByte, arrInvalid, countInvalidBytes);
	}

	//-------------------------------------------------
	/**
	 * Copies from the start NAL unit up to the next picture: after a slice, the first NAL unit of
	 * type 6 to 12 (SEI, SPS, PPS, delimiter, end, filler), or a slice with first_mb_in_slice 0.
	 * Then NAL_END is added and true returned.
	 * False when more than iMaxBytesBeforeStart bytes pass without a start, at the end of the
	 * stream (bytes already cut out are still written), or on an exception (then one zero byte is
	 * written, and the temp directory is switched if even that fails).
	 */
	static boolean readAndWriteStill(InputStream bin, OutputStream bo, int iMaxBytesBeforeStart, int iStartByte, byte[] arrInvalid, int iCountInvalidBytes)
	{
		PushbackInputStream is = new PushbackInputStream(new BufferedInputStream(bin), 3);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bufLook = new byte[3];
		int b, iZeros = 0, iBytesBeforeStart = 0;
		boolean bStarted = false, bSlice = false, bDone = false;
		try
		{
			while (!bDone && (b = is.read()) >= 0)
			{
				if (arrInvalid != null && (byte) b == arrInvalid[0] && isInvalidPattern(is, arrInvalid, bufLook))
				{
					for (int i = 4; i < iCountInvalidBytes && is.read() >= 0; i++)
						;
					continue;
				}
				if (!bStarted && ++iBytesBeforeStart > iMaxBytesBeforeStart)
					return false;
				if (b == 0)
				{
					iZeros++;
					continue;
				}
				if (b == 1 && iZeros >= 2)
				{
					int iNal = is.read();
					if (iNal < 0)
						break;
					int iType = iNal & 0x1f;
					int iNext = -1;
					if (!bStarted)
					{
						bStarted = (iStartByte == 0) ? iType == 7 : (byte) iNal == (byte) iStartByte;
						bSlice = bStarted && (iType == 1 || iType == 5);
					}
					else if (bSlice)
					{
						if (iType == 1 || iType == 5)
						{
							// first_mb_in_slice 0 (a 1 bit) starts the next picture
							iNext = is.read();
							if (iNext < 0)
								break;
							bDone = (iNext & 0x80) != 0;
						}
						else
							bDone = iType >= 6 && iType <= 12;
					}
					else
						bSlice = iType == 1 || iType == 5;
					if (bStarted && !bDone)
					{
						for (; iZeros > 0; iZeros--)
							baos.write(0);
						baos.write(1);
						baos.write(iNal);
						if (iNext >= 0)
							baos.write(iNext);
					}
					iZeros = 0;
					continue;
				}
				if (bStarted)
				{
					for (; iZeros > 0; iZeros--)
						baos.write(0);
					baos.write(b);
				}
				iZeros = 0;
			}
			if (bDone)
				baos.write(NAL_END);
			baos.writeTo(bo);
			return bDone;
		}
		catch (Exception e)
		{
			Log.e(TAG, "readAndWriteH264StillFragment exception", e);
			try
			{
				bo.write(0);
			}
			catch (IOException e2)
			{
				switchTempDirectory();
			}
		}
		return false;
	}

	//-------------------------------------------------
	/**
	 * After arrInvalid[0] has been read: true when the next three bytes complete the pattern,
	 * else they are pushed back.
	 */
	static boolean isInvalidPattern(PushbackInputStream is, byte[] arrInvalid, byte[] bufLook) throws IOException
	{
		int iRead = 0, c;
		while (iRead < 3 && (c = is.read()) >= 0)
			bufLook[iRead++] = (byte) c;
		boolean bMatch = iRead == 3 && bufLook[0] == arrInvalid[1] && bufLook[1] == arrInvalid[2] && (arrInvalid[3] == -1 || bufLook[2] == arrInvalid[3]);
		if (!bMatch)
			is.unread(bufLook, 0, iRead);
		return bMatch;
	}
}
