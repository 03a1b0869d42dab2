package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.camera.StandInCamera;

/**
 * The H.264 still path: one key frame cut from the stream (H264Utils), turned into a BMP by the
 * native still decoder and read back with BitmapFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPinetronPdrXmDvrTest
{
	//-------------------------------------------------
	@Test
	public void showsAStillCutFromTheStream() throws Exception
	{
		StandInCamera camera = new StandInCamera(0, "admin", "secret", "any", Arrays.asList("/monitor.cgi* h264"));
		camera.start();
		try
		{
			Bitmap bitmap = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), "Pinetron PDR-XM DVR",
					"http://127.0.0.1:" + camera.getPort(), "admin", "secret", null).getBitmap(640, 480, true);
			assertEquals(640, bitmap.getWidth());
			assertEquals(480, bitmap.getHeight());
		}
		finally
		{
			camera.stop();
		}
	}
}
