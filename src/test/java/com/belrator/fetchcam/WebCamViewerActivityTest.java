package com.belrator.fetchcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.webcamdrivers.LastBitmapCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class WebCamViewerActivityTest
{
	StandInCamera _camera;
	ActivityController<WebCamViewerActivity> _controller;
	WebCamViewerActivity _activity;

	//-------------------------------------------------
	void connect(String strMakeModel, String strPassword) throws Exception
	{
		_camera = new StandInCamera(0, "admin", "secret", "any", null);
		_camera.start();
		_controller = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		_activity = _controller.get();

		Spinner spinner = (Spinner) _activity.findViewById(R.id.make_model);
		String[] arrMakeModels = new String[spinner.getCount()];
		for (int i = 0; i < arrMakeModels.length; i++)
			arrMakeModels[i] = (String) spinner.getItemAtPosition(i);
		spinner.setSelection(Arrays.asList(arrMakeModels).indexOf(strMakeModel));
		((EditText) _activity.findViewById(R.id.url)).setText("http://127.0.0.1:" + _camera.getPort());
		((EditText) _activity.findViewById(R.id.user)).setText("admin");
		((EditText) _activity.findViewById(R.id.password)).setText(strPassword);
		_activity.findViewById(R.id.connect).performClick();
	}

	//-------------------------------------------------
	@After
	public void tearDown()
	{
		if (_controller != null)
			_controller.pause().stop().destroy();
		if (_camera != null)
			_camera.stop();
	}

	//-------------------------------------------------
	/**
	 * Runs the main looper until the status text contains strText.
	 */
	String waitForStatus(String strText) throws InterruptedException
	{
		TextView textStatus = (TextView) _activity.findViewById(R.id.status);
		for (int i = 0; i < 200 && !textStatus.getText().toString().contains(strText); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return textStatus.getText().toString();
	}

	//-------------------------------------------------
	/**
	 * Runs the main looper until the stand-in has logged a request containing strPath.
	 */
	boolean waitForRequest(String strPath) throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			for (String strRequest : _camera.getRequests())
				if (strRequest.contains(strPath))
					return true;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return false;
	}

	//-------------------------------------------------
	void press(int iButtonId)
	{
		View button = _activity.findViewById(iButtonId);
		long lNow = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 100, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	//-------------------------------------------------
	@Test
	public void snapshotCameraShowsFramesAndTakesCommands() throws Exception
	{
		connect("AVS Systems MPix 2.0", "secret");
		assertTrue(waitForStatus("frames from 640x480"), waitForStatus("frames").contains("640x480"));
		ImageView image = (ImageView) _activity.findViewById(R.id.picture);
		assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		press(R.id.pan_left);
		assertTrue(waitForRequest("/cgi-bin/ptzCtl?cmd=69"));
		assertTrue(waitForRequest("/cgi-bin/ptzCtl?cmd=255"));

		((EditText) _activity.findViewById(R.id.preset)).setText("3");
		_activity.findViewById(R.id.preset_go).performClick();
		assertTrue(waitForRequest("cmd=43&id=1&pr=3"));

		// the camera's extra buttons: focus and iris
		LinearLayout layoutExtra = (LinearLayout) _activity.findViewById(R.id.extra_buttons);
		assertEquals(6, layoutExtra.getChildCount());
		layoutExtra.getChildAt(1).performClick();
		assertTrue(waitForRequest("cmd=34"));
	}

	//-------------------------------------------------
	@Test
	public void mjpegCameraShowsFramesAndSwitchesItsRelay() throws Exception
	{
		connect("Axis IP Camera", "secret");
		assertTrue(waitForStatus("frames from").contains("frames from"));
		assertTrue(waitForRequest("/axis-cgi/mjpg/video.cgi"));

		_activity.findViewById(R.id.relay_on).performClick();
		assertTrue(waitForRequest("/axis-cgi/io/output.cgi?action=1:/"));
		assertTrue(waitForStatus("relay on: OK").contains("OK"));
	}

	//-------------------------------------------------
	@Test
	public void wrongPasswordShowsNotAvailable() throws Exception
	{
		connect("AVS Systems MPix 2.0", "wrong");
		assertEquals("Camera not available", waitForStatus("not available"));
		ImageView image = (ImageView) _activity.findViewById(R.id.picture);
		assertEquals(LastBitmapCache.getBitmapNotAvailable(null), ((BitmapDrawable) image.getDrawable()).getBitmap());
	}
}
