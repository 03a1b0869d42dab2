/*
 * Stand-in for the third-party Android GIF encoder GifEncoder.AnimatedGifEncoder, which is not
 * served: the members the app calls, handing each Bitmap on to com.madgag:animated-gif-lib.
 */
package GifEncoder;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

public class AnimatedGifEncoder
{
	final com.madgag.gif.fmsware.AnimatedGifEncoder _encoder = new com.madgag.gif.fmsware.AnimatedGifEncoder();

	//-------------------------------------------------
	/** 1 is the best colour quantizing and the slowest; 10 and more are faster. */
	public void setQuality(int iQuality)
	{
		_encoder.setQuality(iQuality);
	}

	//-------------------------------------------------
	/** 0 = loop for ever, -1 = play once, n = repeat n times. */
	public void setRepeat(int iRepeat)
	{
		_encoder.setRepeat(iRepeat);
	}

	//-------------------------------------------------
	/** Delay of the frames added from now on, in milliseconds. */
	public void setDelay(int iMillis)
	{
		_encoder.setDelay(iMillis);
	}

	//-------------------------------------------------
	public boolean start(OutputStream os)
	{
		return _encoder.start(os);
	}

	//-------------------------------------------------
	public boolean addFrame(Bitmap bitmap)
	{
		int iWidth = bitmap.getWidth(), iHeight = bitmap.getHeight();
		int[] arrPixels = new int[iWidth * iHeight];
		bitmap.getPixels(arrPixels, 0, iWidth, 0, 0, iWidth, iHeight);
		BufferedImage image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, iWidth, iHeight, arrPixels, 0, iWidth);
		return _encoder.addFrame(image);
	}

	//-------------------------------------------------
	/** Ends the GIF and flushes the stream. */
	public boolean finish()
	{
		return _encoder.finish();
	}
}
