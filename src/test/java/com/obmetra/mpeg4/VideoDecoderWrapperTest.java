/*
 * Runs Mpeg4Utils.VideoDecoderWrapper on real encoded frames of a known picture. picture builds
 * the YUV 4:2:0 planes of a 176x144 image. encodeH264 turns them into an H.264 key frame with
 * jcodec, and encodeMpeg4 into an MPEG-4 frame through an ffmpeg process fed on stdin.
 * assertRedLeftBlueRight then checks each decoded bitmap for size and for colour in the middle of
 * each half. A corrupt frame must decode to null and leave the decoder able to decode the next
 * frame.
 */
package com.obmetra.mpeg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obmetra.common.ByteBufferUtils;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderWrapperTest
{
	static final int W = 176, H = 144;

	//-------------------------------------------------
	/** YUV 4:2:0 planes (BT.601, limited range): left half red, right half blue. */
	static byte[][] picture()
	{
		// Each chroma plane has a quarter of the luma samples, at half the width and half the
		// height.
		byte[][] planes = { new byte[W * H], new byte[W * H / 4], new byte[W * H / 4] };
		for (int p = 0; p < 3; p++)
		{
			int iW = p == 0 ? W : W / 2;
			int[] red = { 81, 90, 240 }, blue = { 41, 240, 110 };
			// The colour is chosen by column, i % iW: in the luma plane, columns 0 to 87 are red
			// and columns 88 to 175 are blue.
			for (int i = 0; i < planes[p].length; i++)
				planes[p][i] = (byte) (i % iW < iW / 2 ? red[p] : blue[p]);
		}
		return planes;
	}

	//-------------------------------------------------
	/** One H.264 key frame (SPS, PPS, IDR) from jcodec's encoder, whose samples are value - 128. */
	static byte[] encodeH264()
	{
		byte[][] planes = picture();
		// picture() returns fresh arrays on each call, so the shift does not reach encodeMpeg4.
		// Byte arithmetic wraps: 240, stored as -16, becomes 112, which is 240 - 128.
		for (byte[] plane : planes)
			for (int i = 0; i < plane.length; i++)
				plane[i] -= 128;
		Picture pic = Picture.createPicture(W, H, planes, ColorSpace.YUV420J);
		H264Encoder encoder = H264Encoder.createH264Encoder();
		// The output buffer is sized by the encoder's own estimate; getData gives the encoded
		// bytes, and remaining gives their count.
		ByteBuffer bb = encoder.encodeFrame(pic, ByteBuffer.allocate(encoder.estimateBufferSize(pic))).getData();
		byte[] frame = new byte[bb.remaining()];
		bb.get(frame);
		return frame;
	}

	//-------------------------------------------------
	/** One MPEG-4 Part 2 frame (VOL header and I-VOP) from Debian's ffmpeg program. */
	static byte[] encodeMpeg4() throws Exception
	{
		Process process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "rawvideo", "-pix_fmt", "yuv420p",
				"-s", W + "x" + H, "-i", "pipe:0", "-c:v", "mpeg4", "-f", "m4v", "pipe:1").start();
		// Closing stdin ends ffmpeg's input, so it can finish and its output can be read to the
		// end.
		try (OutputStream os = process.getOutputStream())
		{
			for (byte[] plane : picture())
				os.write(plane);
		}
		return process.getInputStream().readAllBytes();
	}

	//-------------------------------------------------
	static void assertRedLeftBlueRight(Bitmap bitmap)
	{
		assertNotNull(bitmap);
		assertEquals(W, bitmap.getWidth());
		assertEquals(H, bitmap.getHeight());
		// The two sample points sit at a quarter and three quarters of the width, at mid-height,
		// well away from the colour edge at column 88.
		int iLeft = bitmap.getPixel(W / 4, H / 2), iRight = bitmap.getPixel(3 * W / 4, H / 2);
		// The limits of 220 and 40 leave room for encoding loss.
		assertTrue(Integer.toHexString(iLeft), Color.red(iLeft) > 220 && Color.green(iLeft) < 40 && Color.blue(iLeft) < 40);
		assertTrue(Integer.toHexString(iRight), Color.red(iRight) < 40 && Color.green(iRight) < 40 && Color.blue(iRight) > 220);
	}

	//-------------------------------------------------
	@Test
	public void h264AndMpeg4FramesDecodeToTheirSizeAndColours() throws Exception
	{
		byte[] frame = encodeH264();
		Mpeg4Utils.VideoDecoderWrapper h264 = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
		// The bitmap must keep the frame's 176x144 size, even though 640 and 480 are passed.
		assertRedLeftBlueRight(h264.decodeVideoFrame(frame, 0, frame.length, 640, 480));

		// the drivers' video buffers, and the default codec MPEG-4
		frame = encodeMpeg4();
		ByteBuffer bb = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(frame.length);
		// put leaves the buffer position at its end, so the call passes offset 0 and the length
		// explicitly.
		bb.put(frame);
		Mpeg4Utils.VideoDecoderWrapper mpeg4 = new Mpeg4Utils.VideoDecoderWrapper();
		assertRedLeftBlueRight(mpeg4.decodeVideoFrame(bb, 0, frame.length, 640, 480));
		h264.discard();
		mpeg4.discard();
	}

	//-------------------------------------------------
	@Test
	public void corruptFrameGivesNoPictureAndTheNextFrameDecodes()
	{
		byte[] frame = encodeH264();
		// Half of the frame is kept, and every third byte from offset 40 onward is flipped with
		// XOR 0x5a; the first 40 bytes stay as they were.
		byte[] corrupt = Arrays.copyOf(frame, frame.length / 2);
		for (int i = 40; i < corrupt.length; i += 3)
			corrupt[i] ^= 0x5a;
		Mpeg4Utils.VideoDecoderWrapper decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
		assertNull(decoder.decodeVideoFrame(corrupt, 0, corrupt.length, 640, 480));
		// After the failed decode, grabCurrentFrame has no picture to return.
		assertNull(decoder.grabCurrentFrame());
		// The same decoder then decodes a whole frame, so the failure has not broken it.
		assertRedLeftBlueRight(decoder.decodeVideoFrame(frame, 0, frame.length, 640, 480));
		decoder.discard();
	}
}
