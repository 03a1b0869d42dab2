/*
 * Stand-in for the native ffmpeg library (JNI class com.obmetra.libffmpeg.NativeLib: stream
 * containers, video and audio decoders, MP4 encoder), which can't be had. Only the members the
 * app calls; handles are longs, 0 = failure. The work is done by:
 * - the stream container (initContainerPath ... deallocContainer): StreamContainer, through Debian's ffmpeg program;
 * - the elementary video decoder (initVideoDecoder ... deallocVideoDecoder): VideoDecoderContext (jcodec; MPEG-4 and HEVC through ffmpeg);
 * - the audio decoder (initAudioDecoder ... deallocAudioDecoder): AacAudioDecoder (jcodec's AAC decoder);
 * - the encoder (initContainerEncoderPath ... deallocEncoder): ContainerEncoder (H.264 in MP4 through jcodec).
 */
package com.obmetra.libffmpeg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class NativeLib
{
	public static boolean _bNativeLoaded = true;

	// largest decoded audio block in bytes (s16, 8 kHz mono)
	static final int MAX_AUDIO_BUF_LEN = 8192;
	// output buffer of the audio decoder in bytes
	static final int OUTPUT_BUF_BYTE_SIZE = 8192;

	// loaded: the app's listener is told, as the native library does on load
	static
	{
		NativeLibListener.loaded("libffmpeg");
	}

	public NativeLib()
	{
	}

	//-------------------------------------------------
	// container: a stream URL ("?tcp" / "?http" hint the RTSP transport)
	public long initContainerPath(String strUrl, int iWidth, int iHeight, int iVideoSelect, int iAudioSelect)
	{
		return StreamContainer.create(strUrl, iVideoSelect, iAudioSelect);
	}

	//-------------------------------------------------
	public void setImageBufferKiloBytes(long lCtx, int iKiloBytes)
	{
		// ffmpeg hands over whole frames: no buffer to size
	}

	//-------------------------------------------------
	public void setDelayVideoUntilAudioEmptied(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		if (ctx != null)
			ctx._bDelayVideoUntilAudioEmptied = true;
	}

	//-------------------------------------------------
	public void setIgnoreInitialNonKeyFrames(long lCtx)
	{
		// ffmpeg's decoders already give no picture before the first key frame
	}

	//-------------------------------------------------
	public void setContainerDestVideoColorSpace(long lCtx, int iColorSpace)
	{
		// the output is always RGB565 (3), the only space the callers ask for
	}

	//-------------------------------------------------
	public void setMaxAnalyzeDurationMultiplier(long lCtx, float fMultiplier)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		if (ctx != null)
			ctx._fAnalyzeMultiplier = fMultiplier;
	}

	//-------------------------------------------------
	public void forceHttp10(long lCtx)
	{
		// ffmpeg's HTTP client has no HTTP/1.0 mode
	}

	//-------------------------------------------------
	/**
	 * Bit 0 video found, bit 1 audio found; negative on failure (-826143872 authentication).
	 */
	public int connectContainer(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		return (ctx == null) ? -1 : ctx.connect();
	}

	//-------------------------------------------------
	/**
	 * Negative on failure, -9990032 at the end of the stream.
	 */
	public int readNextPacket(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		return (ctx == null) ? -1 : ctx.readNextPacket();
	}

	//-------------------------------------------------
	public int isAudioReady(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		return (ctx == null) ? 0 : ctx.getAudioQueued();
	}

	//-------------------------------------------------
	public boolean isAudioConnected(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		return ctx != null && ctx._sAudio != null;
	}

	//-------------------------------------------------
	public int getMaxAudioBufLen()
	{
		return MAX_AUDIO_BUF_LEN;
	}

	//-------------------------------------------------
	public int getDecodedAudio(long lCtx, byte[] buf, int iLength)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		if (ctx == null)
			return -1;
		byte[] bufAudio = ctx.takeAudio(Math.min(iLength, MAX_AUDIO_BUF_LEN));
		System.arraycopy(bufAudio, 0, buf, 0, bufAudio.length);
		return bufAudio.length;
	}

	//-------------------------------------------------
	public int getDecodedAudioDirect(long lCtx, ByteBuffer buf)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		if (ctx == null)
			return -1;
		byte[] bufAudio = ctx.takeAudio(Math.min(buf.capacity(), MAX_AUDIO_BUF_LEN));
		buf.duplicate().put(bufAudio);
		return bufAudio.length;
	}

	//-------------------------------------------------
	public void clearDecodedAudio(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		if (ctx != null)
			ctx.clearAudio();
	}

	//-------------------------------------------------
	public boolean isVideoReady(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		return ctx != null && ctx.isVideoReady();
	}

	//-------------------------------------------------
	public boolean isContainerVideoStale(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		return ctx == null || !ctx._bFrameNew;
	}

	//-------------------------------------------------
	public boolean isContainerVideoFramePorB(long lCtx)
	{
		// ffmpeg only hands over whole decoded pictures
		return false;
	}

	//-------------------------------------------------
	public int getDecodedVideoWidth(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		return (ctx == null) ? 0 : ctx._iWidth;
	}

	//-------------------------------------------------
	public int getDecodedVideoHeight(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		return (ctx == null) ? 0 : ctx._iHeight;
	}

	//-------------------------------------------------
	// RGB565 into buf; bytes written, 0 or less on failure
	public int getDecodedVideoRGBDirect(long lCtx, ByteBuffer buf)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		return (ctx == null) ? -1 : ctx.takeFrame(buf);
	}

	//-------------------------------------------------
	public void interruptToStopContainer(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		if (ctx != null)
			ctx.interrupt();
	}

	//-------------------------------------------------
	public void disconnectContainer(long lCtx)
	{
		StreamContainer ctx = StreamContainer.get(lCtx);
		if (ctx != null)
			ctx.stop();
	}

	//-------------------------------------------------
	public void deallocContainer(long lCtx)
	{
		StreamContainer ctx = StreamContainer.g_mapContainers.remove(lCtx);
		if (ctx != null)
			ctx.stop();
	}

	//-------------------------------------------------
	// elementary video decoder (VideoDecoderContext): codec 0 H.264, 1 MPEG-4, 4 HEVC
	public long initVideoDecoder(int iCodec, int iColorSpace, int iWidth, int iHeight, byte[] bufExtraData, int iExtraDataLength)
	{
		return VideoDecoderContext.create(iCodec);
	}

	//-------------------------------------------------
	public int getInitVideoResult(long lCtx)
	{
		return VideoDecoderContext.get(lCtx) != null ? 0 : -1;
	}

	//-------------------------------------------------
	// the output is always RGB565 (3), the only space the callers ask for
	public void setDestVideoColorSpace(long lCtx, int iColorSpace)
	{
	}

	//-------------------------------------------------
	// bytes consumed, 0 or less on failure
	public int decodeFrame(long lCtx, byte[] buf, long lOffset, long lLength)
	{
		VideoDecoderContext ctx = VideoDecoderContext.get(lCtx);
		return ctx == null ? -1 : ctx.decode(buf, (int) lOffset, (int) lLength);
	}

	//-------------------------------------------------
	public int decodeFrameDirect(long lCtx, ByteBuffer buf, long lOffset, long lLength)
	{
		byte[] bufCopy = new byte[(int) lLength];
		buf.duplicate().position((int) lOffset).get(bufCopy);
		return decodeFrame(lCtx, bufCopy, 0, lLength);
	}

	//-------------------------------------------------
	public boolean isFrameReady(long lCtx)
	{
		VideoDecoderContext ctx = VideoDecoderContext.get(lCtx);
		return ctx != null && ctx._bFrameReady;
	}

	//-------------------------------------------------
	// stale: the last data fed gave no new picture
	public boolean isVideoStale(long lCtx)
	{
		return !isFrameReady(lCtx);
	}

	//-------------------------------------------------
	public int getDecodedFrameWidth(long lCtx)
	{
		VideoDecoderContext ctx = VideoDecoderContext.get(lCtx);
		return ctx == null ? 0 : ctx._iWidth;
	}

	//-------------------------------------------------
	public int getDecodedFrameHeight(long lCtx)
	{
		VideoDecoderContext ctx = VideoDecoderContext.get(lCtx);
		return ctx == null ? 0 : ctx._iHeight;
	}

	//-------------------------------------------------
	public int getDecodedFrameRGB(long lCtx, byte[] buf, int iLength)
	{
		return getDecodedFrameRGBDirect(lCtx, ByteBuffer.wrap(buf, 0, iLength).slice());
	}

	//-------------------------------------------------
	// RGB565 written from the start of buf, its position untouched
	public int getDecodedFrameRGBDirect(long lCtx, ByteBuffer buf)
	{
		VideoDecoderContext ctx = VideoDecoderContext.get(lCtx);
		return ctx == null ? -1 : ctx.copyRgb(buf);
	}

	//-------------------------------------------------
	public void deallocVideoDecoder(long lCtx)
	{
		VideoDecoderContext.dealloc(lCtx);
	}

	//-------------------------------------------------
	// audio decoder: codec 0 AAC, 1 AMR-NB, 2 AMR-WB
	public long initAudioDecoder(int iCodec, int iOptions, int iSampleRate, int iBitsPerSample, int iChannels, boolean bPlanar)
	{
		return initAudioDecoder(iCodec, iOptions, iSampleRate, iBitsPerSample, iChannels, bPlanar, null);
	}

	//-------------------------------------------------
	public long initAudioDecoder(int iCodec, int iOptions, int iSampleRate, int iBitsPerSample, int iChannels, boolean bPlanar, byte[] bufExtraData)
	{
		// AAC (AacAudioDecoder.java); the AMR codecs are not had
		return (iCodec == 0) ? AacAudioDecoder.create(iSampleRate, iChannels, bufExtraData) : 0;
	}

	//-------------------------------------------------
	// bytes of input consumed, 0 or less on failure; the samples go to out
	public int decodeAudio(long lCtx, byte[] in, int iOffset, int iLength, short[] out, long lOutOffset, int iOutBytes)
	{
		AacAudioDecoder decoder = AacAudioDecoder.get(lCtx);
		return (decoder == null) ? -1 : decoder.decode(in, iOffset, iLength, out, (int) lOutOffset, iOutBytes / 2);
	}

	//-------------------------------------------------
	public int getResampledShortSize(long lCtx)
	{
		AacAudioDecoder decoder = AacAudioDecoder.get(lCtx);
		return (decoder == null) ? 0 : decoder._iResampled;
	}

	//-------------------------------------------------
	public int getOutputBufByteSize()
	{
		return OUTPUT_BUF_BYTE_SIZE;
	}

	//-------------------------------------------------
	public void deallocAudioDecoder(long lCtx)
	{
		AacAudioDecoder.free(lCtx);
	}

	//-------------------------------------------------
	// MP4 encoder
	public long initContainerEncoderPath(String strPath, int iWidth, int iHeight, int iEncoding, int iSrcFormat)
	{
		return ContainerEncoder.init(strPath, iWidth, iHeight);
	}

	//-------------------------------------------------
	public int encoderCreate(long lCtx, int iFps)
	{
		return ContainerEncoder.get(lCtx).create(iFps);
	}

	//-------------------------------------------------
	public int encodeSrcFrameBuffer(long lCtx, int iPts, Bitmap bitmap)
	{
		return ContainerEncoder.get(lCtx).encode(iPts, bitmap);
	}

	//-------------------------------------------------
	public long getBytesWrittenApproximate(long lCtx)
	{
		return ContainerEncoder.get(lCtx).getBytesWritten();
	}

	//-------------------------------------------------
	public int encoderClose(long lCtx)
	{
		return ContainerEncoder.get(lCtx).close();
	}

	//-------------------------------------------------
	public void deallocEncoder(long lCtx)
	{
		ContainerEncoder.dealloc(lCtx);
	}
}
