/*
 * Part of the stand-in for the native ffmpeg library (JNI class com.obmetra.libffmpeg.NativeLib):
 * the elementary video decoder behind initVideoDecoder ... deallocVideoDecoder. H.264 is decoded
 * by jcodec, MPEG-4 Part 2 and HEVC by Debian's ffmpeg program; pictures come out as RGB565
 * (little-endian, as Android's Bitmap.Config.RGB_565 holds them) at the size of the first picture.
 */
package com.obmetra.libffmpeg;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.logging.LogLevel;
import org.jcodec.common.logging.Logger;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class VideoDecoderContext
{
	static final int CODEC_H264 = 0;
	static final int CODEC_MPEG4 = 1;
	static final int CODEC_HEVC = 4;

	static final Map<Long, VideoDecoderContext> g_mapContexts = new ConcurrentHashMap<Long, VideoDecoderContext>();
	static final AtomicLong g_lNextHandle = new AtomicLong(1);

	static
	{
		// like ffmpeg's default log level: errors only
		Logger.setLevel(LogLevel.ERROR);
	}

	final int _iCodec;
	VideoDecoder _decoder;
	byte[][] _bufYuv;
	Size _sizeYuv;
	FfmpegProcess _ffmpeg;

	// RGB565 of the last picture; its size is fixed by the first picture
	byte[] _bufRgb;
	int _iWidth, _iHeight;
	boolean _bFrameReady;

	//-------------------------------------------------
	VideoDecoderContext(int iCodec) throws IOException
	{
		_iCodec = iCodec;
		if (iCodec == CODEC_H264)
			_decoder = new H264Decoder();
		else if (iCodec == CODEC_MPEG4)
			_ffmpeg = new FfmpegProcess("m4v", FfmpegProcess.USER_DATA);
		else
			_ffmpeg = new FfmpegProcess("hevc", FfmpegProcess.AUD);
	}

	//-------------------------------------------------
	/** A handle, 0 for a codec not served or a decoder that can't start. */
	static long create(int iCodec)
	{
		if (iCodec != CODEC_H264 && iCodec != CODEC_MPEG4 && iCodec != CODEC_HEVC)
			return 0;
		try
		{
			long lHandle = g_lNextHandle.getAndIncrement();
			g_mapContexts.put(lHandle, new VideoDecoderContext(iCodec));
			return lHandle;
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	//-------------------------------------------------
	static VideoDecoderContext get(long lCtx)
	{
		return g_mapContexts.get(lCtx);
	}

	//-------------------------------------------------
	static void dealloc(long lCtx)
	{
		VideoDecoderContext ctx = g_mapContexts.remove(lCtx);
		if (ctx != null && ctx._ffmpeg != null)
			ctx._ffmpeg.close();
	}

	//-------------------------------------------------
	/**
	 * Decodes all of buf[iOffset, iOffset+iLength) as one frame's data (parameter sets may come
	 * with it). Returns iLength, or -1 when the data can't be decoded; isFrameReady tells whether a
	 * picture came out.
	 */
	int decode(byte[] buf, int iOffset, int iLength)
	{
		_bFrameReady = false;
		try
		{
			if (_ffmpeg != null)
			{
				byte[] bufFrame = _ffmpeg.decode(buf, iOffset, iLength);
				if (bufFrame != null)
					setPicture(bufFrame, _ffmpeg._iWidth, _ffmpeg._iHeight);
				return iLength;
			}
			ByteBuffer bb = ByteBuffer.wrap(buf, iOffset, iLength).slice();
			try
			{
				// the parameter sets (SPS) give the picture size
				Size size = _decoder.getCodecMeta(bb.duplicate()).getSize();
				if (size.getWidth() > 0 && (_sizeYuv == null || size.getWidth() != _sizeYuv.getWidth() || size.getHeight() != _sizeYuv.getHeight()))
				{
					_sizeYuv = size;
					_bufYuv = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15, ColorSpace.YUV444).getData();
				}
			}
			catch (RuntimeException e)
			{
				// no parameter sets in this data
			}
			if (_bufYuv == null)
				return -1;
			Picture pic = _decoder.decodeFrame(bb, _bufYuv);
			if (pic != null)
				setPicture(pic);
			return iLength;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	//-------------------------------------------------
	void setPicture(Picture pic)
	{
		Picture rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
		int iW = pic.getCroppedWidth(), iH = pic.getCroppedHeight(), iStride = pic.getWidth();
		int iX0 = pic.getCrop() == null ? 0 : pic.getStartX(), iY0 = pic.getCrop() == null ? 0 : pic.getStartY();
		byte[] data = rgb.getPlaneData(0);
		byte[] bufFrame = new byte[iW * iH * 2];
		for (int y = 0, o = 0; y < iH; y++)
		{
			for (int x = 0, i = ((y + iY0) * iStride + iX0) * 3; x < iW; x++, i += 3, o += 2)
			{
				// jcodec keeps samples as value - 128
				int r = data[i] + 128, g = data[i + 1] + 128, b = data[i + 2] + 128;
				int iPixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				bufFrame[o] = (byte) iPixel;
				bufFrame[o + 1] = (byte) (iPixel >> 8);
			}
		}
		setPicture(bufFrame, iW, iH);
	}

	//-------------------------------------------------
	/** A picture of another size than the first is scaled to it (nearest pixel). */
	void setPicture(byte[] bufFrame, int iW, int iH)
	{
		if (_bufRgb == null)
		{
			_iWidth = iW;
			_iHeight = iH;
		}
		if (iW == _iWidth && iH == _iHeight)
			_bufRgb = bufFrame;
		else
		{
			byte[] bufScaled = new byte[_iWidth * _iHeight * 2];
			for (int y = 0, o = 0; y < _iHeight; y++)
			{
				for (int x = 0; x < _iWidth; x++, o += 2)
				{
					int i = ((y * iH / _iHeight) * iW + x * iW / _iWidth) * 2;
					bufScaled[o] = bufFrame[i];
					bufScaled[o + 1] = bufFrame[i + 1];
				}
			}
			_bufRgb = bufScaled;
		}
		_bFrameReady = true;
	}

	//-------------------------------------------------
	/** Copies the picture to the start of buf (its position is left alone); bytes written, -1 without a picture or room. */
	int copyRgb(ByteBuffer buf)
	{
		if (_bufRgb == null || buf.capacity() < _bufRgb.length)
			return -1;
		ByteBuffer bb = buf.duplicate();
		bb.position(0);
		bb.put(_bufRgb);
		return _bufRgb.length;
	}

	//-------------------------------------------------
	/**
	 * MPEG-4 Part 2 or HEVC through Debian's ffmpeg program: one process per decoder, the data goes
	 * in on stdin and RGB565 frames come out on stdout. A start code after each frame's data (an
	 * HEVC access unit delimiter, an empty MPEG-4 user data) lets ffmpeg's parser end the frame at once.
	 */
	static class FfmpegProcess
	{
		static final byte[] AUD = new byte[] { 0, 0, 0, 1, 0x46, 0x01, 0x50 };
		static final byte[] USER_DATA = new byte[] { 0, 0, 1, (byte) 0xB2 };
		static final Pattern SIZE = Pattern.compile("Video: rawvideo.*?, (\\d+)x(\\d+)");

		final Process _process;
		final OutputStream _os;
		final byte[] _bufFrameEnd;
		volatile int _iWidth, _iHeight;
		byte[] _bufLast;
		int _iFrames, _iFramesTaken;

		//-------------------------------------------------
		FfmpegProcess(String strFormat, byte[] bufFrameEnd) throws IOException
		{
			_bufFrameEnd = bufFrameEnd;
			// one thread each for decoder and encoder: more would hold frames back
			_process = new ProcessBuilder("ffmpeg", "-hide_banner", "-nostdin", "-probesize", "32", "-analyzeduration", "0",
					"-flags", "low_delay", "-threads", "1", "-f", strFormat, "-i", "pipe:0",
					"-threads", "1", "-f", "rawvideo", "-pix_fmt", "rgb565le", "pipe:1").start();
			_os = _process.getOutputStream();
			startThread(this::readSize);
			startThread(this::readFrames);
		}

		//-------------------------------------------------
		static void startThread(Runnable r)
		{
			Thread t = new Thread(r, "ffmpeg-decoder");
			t.setDaemon(true);
			t.start();
		}

		//-------------------------------------------------
		// ffmpeg's log names the output size before the first frame comes out
		void readSize()
		{
			try
			{
				InputStream is = _process.getErrorStream();
				StringBuilder sb = new StringBuilder();
				int c;
				while ((c = is.read()) >= 0)
				{
					if (c != '\n')
					{
						sb.append((char) c);
						continue;
					}
					Matcher m = SIZE.matcher(sb);
					if (m.find())
					{
						synchronized (this)
						{
							_iWidth = Integer.parseInt(m.group(1));
							_iHeight = Integer.parseInt(m.group(2));
							notifyAll();
						}
					}
					sb.setLength(0);
				}
			}
			catch (IOException e)
			{
			}
		}

		//-------------------------------------------------
		void readFrames()
		{
			try
			{
				DataInputStream is = new DataInputStream(_process.getInputStream());
				synchronized (this)
				{
					while (_iWidth == 0)
						wait();
				}
				while (true)
				{
					byte[] buf = new byte[_iWidth * _iHeight * 2];
					is.readFully(buf);
					synchronized (this)
					{
						_bufLast = buf;
						_iFrames++;
						notifyAll();
					}
				}
			}
			catch (Exception e)
			{
				// the process ended
			}
		}

		//-------------------------------------------------
		/** Feeds one frame's data; the picture it gives, or null when none comes out within a second. */
		byte[] decode(byte[] buf, int iOffset, int iLength) throws IOException, InterruptedException
		{
			_os.write(buf, iOffset, iLength);
			_os.write(_bufFrameEnd);
			_os.flush();
			long lEnd = System.currentTimeMillis() + 1000;
			synchronized (this)
			{
				long lWait;
				while (_iFrames == _iFramesTaken && (lWait = lEnd - System.currentTimeMillis()) > 0)
					wait(lWait);
				if (_iFrames == _iFramesTaken)
					return null;
				_iFramesTaken = _iFrames;
				return _bufLast;
			}
		}

		//-------------------------------------------------
		void close()
		{
			_process.destroy();
		}
	}
}
