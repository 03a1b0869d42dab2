/*
 * Stand-in for the MP4 encoder of the native ffmpeg library (the encoder members of
 * com.obmetra.libffmpeg.NativeLib, initContainerEncoderPath ... deallocEncoder): bitmaps are
 * encoded to H.264 and written in an MP4 file through jcodec.
 */
package com.obmetra.libffmpeg;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class ContainerEncoder
{
	static final Map<Long, ContainerEncoder> g_mapEncoders = new ConcurrentHashMap<Long, ContainerEncoder>();
	static final AtomicLong g_lNextHandle = new AtomicLong(1);

	final String _strPath;
	final int _iWidth, _iHeight;
	RandomAccessFileChannel _channel;
	SequenceEncoder _encoder;

	//-------------------------------------------------
	ContainerEncoder(String strPath, int iWidth, int iHeight)
	{
		_strPath = strPath;
		_iWidth = iWidth;
		_iHeight = iHeight;
	}

	//-------------------------------------------------
	/** A handle for the encoder of the file; nothing is written before create. */
	static long init(String strPath, int iWidth, int iHeight)
	{
		long lHandle = g_lNextHandle.getAndIncrement();
		g_mapEncoders.put(lHandle, new ContainerEncoder(strPath, iWidth, iHeight));
		return lHandle;
	}

	//-------------------------------------------------
	static ContainerEncoder get(long lHandle)
	{
		return g_mapEncoders.get(lHandle);
	}

	//-------------------------------------------------
	static void dealloc(long lHandle)
	{
		ContainerEncoder encoder = g_mapEncoders.remove(lHandle);
		if (encoder != null)
			encoder.close();
	}

	//-------------------------------------------------
	/** Opens the file at iFps frames a second; 0 = ok, -1 = failed. */
	int create(int iFps)
	{
		try
		{
			_channel = new RandomAccessFileChannel(new RandomAccessFile(_strPath, "rw"));
			_encoder = new SequenceEncoder(_channel, Rational.R(iFps, 1), Format.MOV, Codec.H264, null);
			return 0;
		}
		catch (IOException e)
		{
			close();
			return -1;
		}
	}

	//-------------------------------------------------
	/** Encodes the bitmap as the next frame; each frame lasts 1/fps, so iPts only keeps the order. */
	int encode(int iPts, Bitmap bitmap)
	{
		if (_encoder == null)
			return -1;
		int[] arrPixels = new int[_iWidth * _iHeight];
		bitmap.getPixels(arrPixels, 0, _iWidth, 0, 0, _iWidth, _iHeight);
		Picture picture = Picture.create(_iWidth, _iHeight, ColorSpace.RGB);
		byte[] arrRgb = picture.getPlaneData(0);
		// jcodec keeps samples as value - 128
		for (int i = 0; i < arrPixels.length; i++)
		{
			arrRgb[3 * i] = (byte) (((arrPixels[i] >> 16) & 0xff) - 128);
			arrRgb[3 * i + 1] = (byte) (((arrPixels[i] >> 8) & 0xff) - 128);
			arrRgb[3 * i + 2] = (byte) ((arrPixels[i] & 0xff) - 128);
		}
		try
		{
			_encoder.encodeNativeFrame(picture);
			return 0;
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	//-------------------------------------------------
	long getBytesWritten()
	{
		try
		{
			return (_channel == null) ? 0 : _channel.size();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	//-------------------------------------------------
	/** Writes the MP4 headers and closes the file; a second call does nothing. */
	int close()
	{
		int iResult = 0;
		try
		{
			if (_encoder != null)
				_encoder.finish();
		}
		catch (IOException e)
		{
			iResult = -1;
		}
		_encoder = null;
		try
		{
			if (_channel != null)
				_channel.close();
		}
		catch (IOException e)
		{
			iResult = -1;
		}
		_channel = null;
		return iResult;
	}

	//-------------------------------------------------
	/**
	 * jcodec's channel over a RandomAccessFile: unlike a java.nio FileChannel it is not closed when
	 * the writing thread is interrupted, so an export that is cancelled still ends its file.
	 */
	static class RandomAccessFileChannel implements SeekableByteChannel
	{
		final RandomAccessFile _file;
		boolean _bOpen = true;

		RandomAccessFileChannel(RandomAccessFile file)
		{
			_file = file;
		}

		public long position() throws IOException { return _file.getFilePointer(); }
		public SeekableByteChannel setPosition(long lPos) throws IOException { _file.seek(lPos); return this; }
		public long size() throws IOException { return _file.length(); }
		public SeekableByteChannel truncate(long lSize) throws IOException { _file.setLength(lSize); return this; }
		public boolean isOpen() { return _bOpen; }
		public void close() throws IOException { _bOpen = false; _file.close(); }

		public int read(ByteBuffer buf) throws IOException
		{
			byte[] arr = new byte[buf.remaining()];
			int iRead = _file.read(arr);
			if (iRead > 0)
				buf.put(arr, 0, iRead);
			return iRead;
		}

		public int write(ByteBuffer buf) throws IOException
		{
			byte[] arr = new byte[buf.remaining()];
			buf.get(arr);
			_file.write(arr);
			return arr.length;
		}
	}
}
