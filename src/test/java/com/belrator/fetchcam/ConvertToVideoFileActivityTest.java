/*
 * Exercises the export screen end to end under Robolectric. open writes FRAMES gray JPEGs into a
 * temporary camera folder, starts ConvertToVideoFileActivity on them, picks the format by spinner
 * index and fills in the output folder and name. export taps the button, and waitForEnd runs the
 * main looper until _exportThread is null, then returns the status text. Each test then reads the
 * output file back with jcodec, as raw little-endian AVI bytes, or with ImageIO, and checks the
 * frame count and content.
 */
package com.belrator.fetchcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrator.fetchcam.background.BackgroundRecord;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class ConvertToVideoFileActivityTest
{
	static final int FRAMES = 6;

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	ConvertToVideoFileActivity _activity;

	//-------------------------------------------------
	/** Opens the export screen on FRAMES recorded 320x240 gray frames, 500 ms apart, in the format at iFormat. */
	void open(int iFormat, String strFilename) throws Exception
	{
		File fCameraDir = _tmp.newFolder("cam");
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		long lStart = 1700000000000L;
		for (int i = 0; i < FRAMES; i++)
		{
			// Each frame's file name and last-modified time come from the same instant, so frames
			// are 500 ms apart whichever of the two the screen reads.
			File f = new File(fCameraDir, BackgroundRecord.imageNameDateFormat.format(new Date(lStart + 500 * i)) + ".jpg");
			try (FileOutputStream fos = new FileOutputStream(f))
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			}
			f.setLastModified(lStart + 500 * i);
		}
		_activity = Robolectric.buildActivity(ConvertToVideoFileActivity.class,
				ConvertToVideoFileActivity.createIntent(RuntimeEnvironment.getApplication(), new PlaybackTracker(fCameraDir))).setup().get();
		((Spinner) _activity.findViewById(R.id.exportFormat)).setSelection(iFormat);
		// Runs the work queued on the main looper by setup and the spinner change before the path
		// and file fields are filled in.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) _activity.findViewById(R.id.exportPath)).setText(_tmp.getRoot().getPath());
		((EditText) _activity.findViewById(R.id.exportFile)).setText(strFilename);
	}

	//-------------------------------------------------
	/** Taps Export and runs the main looper until the export thread has reported its end. */
	String export() throws Exception
	{
		_activity.findViewById(R.id.btnExport).performClick();
		return waitForEnd();
	}

	//-------------------------------------------------
	String waitForEnd() throws Exception
	{
		// The i == 0 term makes the loop sleep and idle at least once. After that it stops as soon
		// as the thread is gone, or after 400 passes of 50 ms, about 20 s. Idling on each pass
		// lets the status updates the thread posts reach txtStatus.
		for (int i = 0; i == 0 || (i < 400 && _activity._exportThread != null); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ((TextView) _activity.findViewById(R.id.txtStatus)).getText().toString();
	}

	//-------------------------------------------------
	@Test
	public void exportsMp4() throws Exception
	{
		open(0, "clip");
		assertTrue(export().startsWith("Export completed"));
		FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(_tmp.getRoot(), "clip.mp4")));
		int iFrames = 0;
		// getNativeFrame gives null after the last frame, so iFrames ends at the number of decoded
		// frames.
		for (Picture picture; (picture = grab.getNativeFrame()) != null; iFrames++)
			assertEquals(320, picture.getWidth());
		assertEquals(FRAMES, iFrames);
	}

	//-------------------------------------------------
	@Test
	public void exportsAviWithTheFirstFrameRepeated() throws Exception
	{
		open(1, "clip");
		assertTrue(export().startsWith("Export completed"));
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(new File(_tmp.getRoot(), "clip.avi").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF's size field at offset 4 counts the whole file except its first 8 bytes, the id and
		// the size itself.
		assertEquals(buf.capacity() - 8, buf.getInt(4));
		// avih: frames under a second apart play at 4 a second, the first shown 8 times
		assertEquals(250000, buf.getInt(32));
		// 250000 microseconds per frame is 4 frames a second. Six frames with the first shown 8
		// times gives 6 + 7 = 13 frames in all.
		assertEquals(FRAMES + 7, buf.getInt(48));
		assertEquals(320, buf.getInt(64));
		// the first chunk of the movi list is a JPEG
		assertEquals("movi00dc", new String(buf.array(), 220, 8));
		assertEquals(0xd8ff, buf.getShort(232) & 0xffff);
	}

	//-------------------------------------------------
	@Test
	public void exportsGifWithTimestamp() throws Exception
	{
		open(2, "clip");
		assertTrue(export().startsWith("Export completed"));
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new File(_tmp.getRoot(), "clip.gif")));
		assertEquals(FRAMES, reader.getNumImages(true));
		// the green timestamp at the top left of a gray frame
		BufferedImage image = reader.read(0);
		boolean bGreen = false;
		// A pixel counts as green only with green above 200 and red below 100. The gray background
		// has equal channels, so it never passes.
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 20; y++)
				bGreen |= new java.awt.Color(image.getRGB(x, y)).getGreen() > 200 && new java.awt.Color(image.getRGB(x, y)).getRed() < 100;
		assertTrue(bGreen);
	}

	//-------------------------------------------------
	@Test
	public void cancelStopsTheExportAndAnEmptyNameDoesNothing() throws Exception
	{
		// With an empty file name the first tap must start no export thread.
		open(0, "");
		Button button = (Button) _activity.findViewById(R.id.btnExport);
		button.performClick();
		assertEquals(null, _activity._exportThread);

		((EditText) _activity.findViewById(R.id.exportFile)).setText("clip");
		button.performClick();
		assertEquals("Cancel", button.getText().toString());
		button.performClick();
		assertEquals("Export cancelled.", waitForEnd());
		assertEquals("Export", button.getText().toString());
		// The file the empty name would have made, just ".mp4", must not exist.
		assertFalse(new File(_tmp.getRoot(), ".mp4").exists());
	}
}
