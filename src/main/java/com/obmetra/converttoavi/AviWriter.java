package com.obmetra.converttoavi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes frames that are already JPEG (MJPEG) into an AVI file with one video stream. The headers
 * are written last, at close(), so frame rate, time scale and size may be set after frames.
 */
public class AviWriter
{
	public enum VideoFormat { JPG }

	// RIFF header and hdrl list (avih, strl list with strh and strf); the movi list header follows
	static final int HEADER_BYTES = 12 + 8 + 4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40));
	static final int AVIF_HASINDEX = 0x10;
	static final int AVIIF_KEYFRAME = 0x10;

	RandomAccessFile _file;
	final int _iBitDepth;
	float _fQuality = 1f;
	int _iFrameRate = 1, _iTimeScale = 1;
	int _iWidth, _iHeight;
	int _iMaxFrameBytes;
	ByteArrayOutputStream _index = new ByteArrayOutputStream();
	int _iFrames;

	//-------------------------------------------------
	public AviWriter(File file, VideoFormat format, int iBitDepth) throws IOException
	{
		_iBitDepth = iBitDepth;
		_file = new RandomAccessFile(file, "rw");
		_file.setLength(0);
		_file.write(new byte[HEADER_BYTES + 12]);
	}

	//-------------------------------------------------
	/** 0 - 1, kept in the stream header. */
	public void setVideoCompressionQuality(float fQuality)
	{
		_fQuality = fQuality;
	}

	//-------------------------------------------------
	/** Frames a second are frame rate / time scale. */
	public void setFrameRate(int iFrameRate)
	{
		_iFrameRate = iFrameRate;
	}

	//-------------------------------------------------
	public void setTimeScale(int iTimeScale)
	{
		_iTimeScale = iTimeScale;
	}

	//-------------------------------------------------
	public void setVideoDimension(int iWidth, int iHeight)
	{
		_iWidth = iWidth;
		_iHeight = iHeight;
	}

	//-------------------------------------------------
	/** Appends the JPEG the stream holds (read to its end) as the next frame. */
	public void writeFrame(InputStream is) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		is.transferTo(buf);
		long lOffset = _file.getFilePointer();
		_file.write(chunkHeader("00dc", buf.size()));
		_file.write(buf.toByteArray());
		if ((buf.size() & 1) != 0)
			_file.write(0);
		// index offsets count from the "movi" fourcc
		_index.write(le(16).put("00dc".getBytes()).putInt(AVIIF_KEYFRAME).putInt((int) (lOffset - (HEADER_BYTES + 8)))
				.putInt(buf.size()).array());
		_iMaxFrameBytes = Math.max(_iMaxFrameBytes, buf.size());
		_iFrames++;
	}

	//-------------------------------------------------
	public void writeFrame(File file) throws IOException
	{
		try (InputStream is = new FileInputStream(file))
		{
			writeFrame(is);
		}
	}

	//-------------------------------------------------
	/** Bytes written to the file so far. */
	public long getRelativeStreamPosition() throws IOException
	{
		return (_file == null) ? 0 : _file.getFilePointer();
	}

	//-------------------------------------------------
	/** Appends the index, writes the final headers and closes the file; later calls do nothing. */
	public void close() throws IOException
	{
		if (_file == null)
			return;
		try
		{
			long lMoviEnd = _file.getFilePointer();
			_file.write(chunkHeader("idx1", _index.size()));
			_file.write(_index.toByteArray());
			long lEnd = _file.getFilePointer();
			_file.seek(0);
			_file.write(headers(lMoviEnd, lEnd));
		}
		finally
		{
			_file.close();
			_file = null;
		}
	}

	//-------------------------------------------------
	byte[] headers(long lMoviEnd, long lEnd)
	{
		ByteBuffer buf = le(HEADER_BYTES + 12);
		buf.put("RIFF".getBytes()).putInt((int) (lEnd - 8)).put("AVI ".getBytes());
		buf.put("LIST".getBytes()).putInt(HEADER_BYTES - 20).put("hdrl".getBytes());
		buf.put("avih".getBytes()).putInt(56);
		buf.putInt((int) (1000000L * _iTimeScale / _iFrameRate));
		buf.putInt((int) ((long) _iMaxFrameBytes * _iFrameRate / _iTimeScale));
		buf.putInt(0).putInt(AVIF_HASINDEX).putInt(_iFrames).putInt(0).putInt(1);
		buf.putInt(_iMaxFrameBytes).putInt(_iWidth).putInt(_iHeight).put(new byte[16]);
		buf.put("LIST".getBytes()).putInt(4 + (8 + 56) + (8 + 40)).put("strl".getBytes());
		buf.put("strh".getBytes()).putInt(56).put("vids".getBytes()).put("MJPG".getBytes());
		buf.putInt(0).putInt(0).putInt(0).putInt(_iTimeScale).putInt(_iFrameRate).putInt(0).putInt(_iFrames);
		buf.putInt(_iMaxFrameBytes).putInt((int) (_fQuality * 10000)).putInt(0);
		buf.putShort((short) 0).putShort((short) 0).putShort((short) _iWidth).putShort((short) _iHeight);
		buf.put("strf".getBytes()).putInt(40).putInt(40).putInt(_iWidth).putInt(_iHeight).putShort((short) 1)
				.putShort((short) _iBitDepth).put("MJPG".getBytes()).putInt(_iWidth * _iHeight * _iBitDepth / 8)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		buf.put("LIST".getBytes()).putInt((int) (lMoviEnd - HEADER_BYTES - 8)).put("movi".getBytes());
		return buf.array();
	}

	//-------------------------------------------------
	static byte[] chunkHeader(String strFourCc, int iSize)
	{
		return le(8).put(strFourCc.getBytes()).putInt(iSize).array();
	}

	//-------------------------------------------------
	static ByteBuffer le(int iSize)
	{
		return ByteBuffer.allocate(iSize).order(ByteOrder.LITTLE_ENDIAN);
	}
}
