/*
 * Covers background recording into a camera directory. One test records a camera using the Axis
 * driver through BackgroundService and expects only finished JPEG files, each with a full-size
 * 640-pixel picture. The other drives a BackgroundRecord directly in motion-only mode. There,
 * still frames must wait in native buffers, counted through BackgroundRecordBuffers' static
 * arrays, until a frame with motion writes them out.
 */
package com.belrator.fetchcam.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.CheckBox;

import com.belrator.fetchcam.PlaybackTracker;
import com.belrator.fetchcam.R;
import com.belrator.fetchcam.WebCamViewerActivity;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRecordTest
{
	//-------------------------------------------------
	static long countFiles(File fDir, String strSuffix) throws Exception
	{
		// A directory that does not exist yet counts as zero files; Files.walk would throw on a
		// missing start path.
		if (!fDir.exists())
			return 0;
		try (Stream<java.nio.file.Path> paths = Files.walk(fDir.toPath()))
		{
			// The count goes by ending, so .tttemppp.jpg files are also counted under ".jpg".
			return paths.filter(p -> p.toString().endsWith(strSuffix)).count();
		}
	}

	//-------------------------------------------------
	@Test
	public void serviceRecordsTheCameraAsCommittedJpegFiles() throws Exception
	{
		StandInCamera standIn = new StandInCamera(0, "admin", "secret", "any", null);
		standIn.start();
		Application app = RuntimeEnvironment.getApplication();
		CameraInterface camera = CameraFactory.getSingleton().createCamera(app, "Axis IP Camera",
				"http://127.0.0.1:" + standIn.getPort(), "admin", "secret", "1");
		File fDir = BackgroundRecord.getCameraDir(app, BackgroundService.getCameraDirName(camera));
		BackgroundService.startRecording(app, camera);
		// Recording is requested first; then the service is created and given one start command
		// with flags 0 and start id 1.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
		// Up to 200 waits of 50 ms for at least three JPEG files.
		for (int i = 0; i < 200 && countFiles(fDir, ".jpg") < 3; i++)
			Thread.sleep(50);
		BackgroundService.stopRecording(app);
		// The recording thread is fetched before destroy and joined for up to 5 s after it, so
		// file writing has ended before the files are counted.
		Thread thread = service.get()._record._thread;
		service.destroy();
		thread.join(5000);
		standIn.stop();

		assertTrue(countFiles(fDir, ".jpg") >= 3);
		// No temporary names may remain, so each counted .jpg is a finished file.
		assertEquals(0, countFiles(fDir, ".tttemppp.jpg"));
		PlaybackTracker tracker = new PlaybackTracker(fDir);
		assertEquals(640, BitmapFactory.decodeFile(tracker.getCurrentImageFile().getPath()).getWidth());
	}

	//-------------------------------------------------
	@Test
	public void withMotionDetectionFramesWaitInNativeBuffersUntilMotion() throws Exception
	{
		// "Record motion only" set on the viewer, and back off for the other tests
		CheckBox checkMotionOnly = (CheckBox) Robolectric.buildActivity(WebCamViewerActivity.class).setup().get().findViewById(R.id.record_motion_only);
		checkMotionOnly.performClick();
		File fDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cam");
		// The record is created between the two clicks, so it takes the motion-only setting, which
		// the second click then clears for later tests.
		BackgroundRecord record = new BackgroundRecord(RuntimeEnvironment.getApplication(), null, fDir, new RecordStatus());
		checkMotionOnly.performClick();
		Bitmap still = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		still.eraseColor(Color.GRAY);
		// Frames are 250 ms apart from a fixed start, so frame i has time lStart + 250 * i, and
		// each of the seven still frames must be accepted.
		long lStart = 1700000000000L;
		for (int i = 0; i < 7; i++)
			assertTrue(record.recordFrame(still, lStart + 250 * i));
		// no motion: nothing on storage, the last 5 frames in native buffers
		assertEquals(0, countFiles(fDir, ".jpg"));
		// Seven still frames and five buffers: the first two, at lStart and lStart + 250, are not
		// kept.
		assertEquals(5, usedBuffers());

		Bitmap moving = still.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// White over the left 160 of 320 columns is the change that counts as motion.
		new Canvas(moving).drawRect(0, 0, 160, 240, paint);
		assertTrue(record.recordFrame(moving, lStart + 250 * 7));
		// motion: the waiting frames are written with their own times, then the motion frame
		assertEquals(0, usedBuffers());
		PlaybackTracker tracker = new PlaybackTracker(fDir);
		// The earliest file is the third still frame, so its modification time is lStart + 500.
		assertEquals(lStart + 250 * 2, tracker.getCurrentImageFile().lastModified());
		// Five steps pass the other four waiting frames and reach the motion frame; five waiting
		// frames plus one motion frame gives the six files.
		assertTrue(tracker.imageStepForward(5));
		assertTrue(tracker.getCurrentImageFile().getName().endsWith(MotionEventMarkers.MOTION_MARKER + ".jpg"));
		assertEquals(6, countFiles(fDir, ".jpg"));
	}

	//-------------------------------------------------
	static int usedBuffers()
	{
		int iUsed = 0;
		// Counts the buffers whose use count is above zero, out of the g_iNdkBufferCount buffers.
		for (int i = 0; i < BackgroundRecordBuffers.g_iNdkBufferCount; i++)
			iUsed += (BackgroundRecordBuffers.g_arrNdkBufferCountUsed[i] > 0) ? 1 : 0;
		return iUsed;
	}
}
