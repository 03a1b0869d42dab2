/*
 * Drives WebCamViewerActivity under Robolectric against a StandInCamera on a loopback port, with
 * HostAudio shadowing the audio. Each test goes through choose, which starts the camera and the
 * activity and fills in the make/model, URL, user and password fields, and most go through
 * connect, which also clicks Connect. Results arrive from background threads, so the helpers poll:
 * runFor, waitForText and waitForRequest sleep and idle the main looper until a view's text or the
 * camera's request log shows what is expected. waitForText and waitForRequest give up after about
 * ten seconds. The fields _camera, _controller and _activity hold the current run, and tearDown
 * releases them.
 */
package com.belrator.fetchcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obmetra.webcamdrivers.LastBitmapCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import standin.camera.StandInAudio;
import standin.camera.StandInCamera;
import standin.camera.StandInRtspCamera;
import standin.host.HostAudio;

/** The viewer against a stand-in camera; HostAudio is the device's speaker and microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class WebCamViewerActivityTest
{
	StandInCamera _camera;
	ActivityController<WebCamViewerActivity> _controller;
	WebCamViewerActivity _activity;

	//-------------------------------------------------
	void connect(String strMakeModel, String strPassword) throws Exception
	{
		connect(strMakeModel, strPassword, null);
	}

	//-------------------------------------------------
	/** Starts a stand-in camera answering table first, and connects the viewer to it. */
	void connect(String strMakeModel, String strPassword, List<String> table) throws Exception
	{
		// The URL is built from whatever port getPort reports, and the user and password set in
		// choose must match the ones given to the camera here.
		choose(new StandInCamera(0, "admin", "secret", "any", table), strMakeModel, strPassword);
		_activity.findViewById(R.id.connect).performClick();
	}

	//-------------------------------------------------
	/** Starts the stand-in camera and fills the viewer's fields for it, up to Connect. */
	void choose(StandInCamera camera, String strMakeModel, String strPassword) throws Exception
	{
		// takeReceived is called only to discard samples left over from an earlier test, so a
		// listen test hears only its own run.
		HostAudio.setUp();
		HostAudio.takeReceived();
		_camera = camera;
		_camera.start();
		_controller = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		_activity = _controller.get();

		// The spinner is selected by item text: its entries are copied into an array and the index
		// of strMakeModel is looked up there.
		Spinner spinner = (Spinner) _activity.findViewById(R.id.make_model);
		String[] arrMakeModels = new String[spinner.getCount()];
		for (int i = 0; i < arrMakeModels.length; i++)
			arrMakeModels[i] = (String) spinner.getItemAtPosition(i);
		spinner.setSelection(Arrays.asList(arrMakeModels).indexOf(strMakeModel));
		((EditText) _activity.findViewById(R.id.url)).setText("http://127.0.0.1:" + _camera.getPort());
		((EditText) _activity.findViewById(R.id.user)).setText("admin");
		((EditText) _activity.findViewById(R.id.password)).setText(strPassword);
		// the make/model's port override fields
		runFor(0);
	}

	//-------------------------------------------------
	@After
	public void tearDown()
	{
		// The null checks and the cleared fields let tearDown run in the middle of
		// cameraWithoutAudioReportsFailure and again from JUnit afterwards, with the second call
		// doing nothing.
		if (_controller != null)
			_controller.pause().stop().destroy();
		if (_camera != null)
			_camera.stop();
		_controller = null;
		_camera = null;
	}

	//-------------------------------------------------
	void runFor(long lMillis) throws InterruptedException
	{
		// Idles the main looper every 20 ms until lMillis of wall time have passed, so results
		// that worker threads post are handled. The final idle also runs when lMillis is 0.
		for (long lEnd = System.currentTimeMillis() + lMillis; System.currentTimeMillis() < lEnd;)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	//-------------------------------------------------
	/**
	 * Runs the main looper until the text of the view contains strText.
	 */
	String waitForText(int iTextId, String strText) throws InterruptedException
	{
		TextView textView = (TextView) _activity.findViewById(iTextId);
		// At most 200 rounds of 50 ms, about ten seconds. The text is returned whether or not it
		// matched, so callers must assert on it.
		for (int i = 0; i < 200 && !textView.getText().toString().contains(strText); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return textView.getText().toString();
	}

	//-------------------------------------------------
	/**
	 * Runs the main looper until the stand-in has logged a line containing strText; that line, or null.
	 */
	String waitForRequest(String strText) throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			// The whole log is scanned each round, so a line logged before the call also matches;
			// when several lines match, the earliest is returned.
			for (String strRequest : _camera.getRequests())
				if (strRequest.contains(strText))
					return strRequest;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return null;
	}

	//-------------------------------------------------
	void press(int iButtonId)
	{
		View button = _activity.findViewById(iButtonId);
		// A real down and up pair 100 ms apart reaches the button's touch handling, which
		// performClick would bypass.
		long lNow = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 100, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	//-------------------------------------------------
	@Test
	public void snapshotCameraShowsFramesAndTakesCommands() throws Exception
	{
		connect("AVS Systems MPix 2.0", "secret");
		// The first waitForText supplies the failure message; the second reads the status again
		// for the check.
		assertTrue(waitForText(R.id.status, "frames from 640x480"), waitForText(R.id.status, "frames").contains("640x480"));
		ImageView image = (ImageView) _activity.findViewById(R.id.picture);
		assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		press(R.id.pan_left);
		assertNotNull(waitForRequest("/cgi-bin/ptzCtl?cmd=69"));
		// Both ptzCtl requests must appear after a single press.
		assertNotNull(waitForRequest("/cgi-bin/ptzCtl?cmd=255"));

		((EditText) _activity.findViewById(R.id.preset)).setText("3");
		_activity.findViewById(R.id.preset_go).performClick();
		assertNotNull(waitForRequest("cmd=43&id=1&pr=3"));

		// the camera's extra buttons: focus and iris
		LinearLayout layoutExtra = (LinearLayout) _activity.findViewById(R.id.extra_buttons);
		// This driver is expected to add six extra buttons; the second one must log cmd=34.
		assertEquals(6, layoutExtra.getChildCount());
		layoutExtra.getChildAt(1).performClick();
		assertNotNull(waitForRequest("cmd=34"));
	}

	//-------------------------------------------------
	@Test
	public void mjpegCameraShowsFramesAndSwitchesItsRelay() throws Exception
	{
		connect("Axis IP Camera", "secret");
		assertTrue(waitForText(R.id.status, "frames from").contains("frames from"));
		assertNotNull(waitForRequest("/axis-cgi/mjpg/video.cgi"));

		_activity.findViewById(R.id.relay_on).performClick();
		assertNotNull(waitForRequest("/axis-cgi/io/output.cgi?action=1:/"));
		assertEquals("relay on: OK", waitForText(R.id.command_status, "relay on: OK"));
	}

	//-------------------------------------------------
	@Test
	public void homeThatTheCameraRefusesReportsFailure() throws Exception
	{
		// The table makes api.cgi answer 500 and action.cgi answer text. With home refused, the
		// viewer must report failure and must not send the motor_vcalibrate request afterwards.
		connect("Xiaomi Dafang Hacks", "secret", Arrays.asList("/cgi-bin/api.cgi* 500", "/cgi-bin/action.cgi* text"));
		_activity.findViewById(R.id.home).performClick();
		assertEquals("home: failed", waitForText(R.id.command_status, "home:"));
		assertFalse(_camera.getRequests().toString().contains("motor_vcalibrate"));
	}

	//-------------------------------------------------
	@Test
	public void wrongPasswordShowsNotAvailable() throws Exception
	{
		connect("AVS Systems MPix 2.0", "wrong");
		assertEquals("Camera not available", waitForText(R.id.status, "not available"));
		ImageView image = (ImageView) _activity.findViewById(R.id.picture);
		// The picture must be the not-available placeholder that the cache holds.
		assertEquals(LastBitmapCache.getBitmapNotAvailable(null), ((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	//-------------------------------------------------
	@Test
	public void listenPlaysTheCamerasWaveAudio() throws Exception
	{
		connect("IP Webcam for Android", "secret");
		_activity.findViewById(R.id.listen).performClick();
		// 1.5 s of listening collects samples. describe compares them with the tone served at
		// SERVE_HZ, and its full text becomes the failure message when it does not end in ":
		// matches".
		runFor(1500);
		_activity.findViewById(R.id.listen).performClick();
		short[] samples = HostAudio.takeReceived();
		assertTrue(StandInAudio.describe(samples, samples.length, StandInAudio.RATE, StandInAudio.SERVE_HZ),
				StandInAudio.describe(samples, samples.length, StandInAudio.RATE, StandInAudio.SERVE_HZ).endsWith(": matches"));
	}

	//-------------------------------------------------
	@Test
	public void talkSendsTheMicrophoneAsG726() throws Exception
	{
		connect("Axis IP Camera", "secret");
		ToggleButton toggleTalk = (ToggleButton) _activity.findViewById(R.id.talk);
		toggleTalk.performClick();
		runFor(1500);
		toggleTalk.performClick();
		String strLine = waitForRequest("talk POST /axis-cgi/audio/transmit.cgi");
		// The camera's log line for the talk POST must name G.726-32 and report a match for the
		// audio it received.
		assertTrue(strLine, strLine != null && strLine.contains("G.726-32") && strLine.contains(": matches"));
	}

	//-------------------------------------------------
	@Test
	public void cameraWithoutAudioReportsFailure() throws Exception
	{
		// a driver without audio, and an audio driver whose camera has no audio stream
		for (String[] camera : new String[][] { { "AVS Systems MPix 2.0", "* text" }, { "IP Webcam for Android", "/audio.wav 404" } })
		{
			connect(camera[0], "secret", Arrays.asList(camera[1]));
			ToggleButton toggleListen = (ToggleButton) _activity.findViewById(R.id.listen);
			toggleListen.performClick();
			assertEquals(camera[0], "Audio not available", waitForText(R.id.command_status, "Audio not available"));
			assertFalse(toggleListen.isChecked());
			// connect overwrites _camera and _activity, so this camera and activity must be
			// stopped before the next pair starts.
			tearDown();
		}
	}

	//-------------------------------------------------
	@Test
	public void probeTellsWhetherTheCameraAnswers() throws Exception
	{
		connect("AVS Systems MPix 2.0", "secret");
		_activity.findViewById(R.id.probe).performClick();
		assertEquals("probe: answers", waitForText(R.id.command_status, "probe:"));
		// With the camera stopped, the next probe cannot reach it.
		_camera.stop();
		_activity.findViewById(R.id.probe).performClick();
		assertEquals("probe: does not answer", waitForText(R.id.command_status, "does not"));
	}

	//-------------------------------------------------
	@Test
	public void optionsReachTheDriverAndTurnThePicture() throws Exception
	{
		// bit 32 makes the ACTi driver ask for snapshots instead of its stream
		choose(new StandInCamera(0, "admin", "secret", "any", Arrays.asList("~SNAPSHOT snapshot")), "ACTi IP Camera", "secret");
		((CheckBox) _activity.findViewById(R.id.jpeg_only)).setChecked(true);
		((Spinner) _activity.findViewById(R.id.rotate)).setSelection(1);
		_activity.findViewById(R.id.connect).performClick();
		waitForText(R.id.status, "frames from");
		assertNotNull(waitForRequest("&SNAPSHOT"));
		// No stream request may appear, so snapshots are the only source of frames.
		assertFalse(_camera.getRequests().toString().contains("GET_STREAM"));
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) _activity.findViewById(R.id.picture)).getDrawable()).getBitmap();
		// The rotate choice at index 1 must leave the picture taller than it is wide.
		assertTrue(bitmap.getWidth() + "x" + bitmap.getHeight(), bitmap.getHeight() > bitmap.getWidth());
	}

	//-------------------------------------------------
	@Test
	public void portOverrideReachesTheDriver() throws Exception
	{
		// 2N Helios plays its audio from RTSP, port 554 unless overridden
		choose(new StandInRtspCamera(0, "admin", "secret", "any", null), "2N Helios IP", "secret");
		((EditText) ((LinearLayout) _activity.findViewById(R.id.port_overrides)).getChildAt(0)).setText(String.valueOf(_camera.getPort()));
		// The first port-override field was set to the camera's own port, so the RTSP DESCRIBE
		// below can reach it.
		_activity.findViewById(R.id.connect).performClick();
		_activity.findViewById(R.id.listen).performClick();
		assertNotNull(waitForRequest("RTSP DESCRIBE rtsp://127.0.0.1:" + _camera.getPort()));
	}

	//-------------------------------------------------
	@Test
	public void lastFrameStaysWhenTheCameraStopsAnswering() throws Exception
	{
		connect("AVS Systems MPix 2.0", "secret");
		waitForText(R.id.status, "frames from");
		_camera.stop();
		assertEquals("Camera not available", waitForText(R.id.status, "not available"));
		ImageView image = (ImageView) _activity.findViewById(R.id.picture);
		// _activity._camera is the activity's own camera, and its URL root is the cache key; the
		// shown bitmap must be that exact cached object.
		Bitmap bitmapLast = LastBitmapCache.getLastBitmap(_activity._camera.getUrlRoot());
		assertSame(bitmapLast, ((BitmapDrawable) image.getDrawable()).getBitmap());

		// and comes first at the next Connect
		_activity.findViewById(R.id.connect).performClick();
		// Right after the click, before any waiting, the cached last frame is already on screen.
		assertSame(bitmapLast, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	//-------------------------------------------------
	@Test
	public void supportedCamerasPageHoldsModelsAliasesAndPorts() throws Exception
	{
		// No camera is needed here. The button starts WebActivity, which is built from the intent
		// that was started, and the HTML is read from the WebView that is the first child of its
		// content view.
		_controller = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		_controller.get().findViewById(R.id.supported_cameras).performClick();
		WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(_controller.get()).getNextStartedActivity()).setup().get();
		String strHtml = shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(strHtml.contains("<td width=290>AVS Systems MPix 2.0</td>"));
		assertTrue(strHtml.contains("<td width=290>ACTi ACM-1231</td><td colspan=6 width=108>compatible with 'ACTi IP Camera'</td></tr>"));
		assertTrue(strHtml.contains("<td>1025</td><td>Mobile Port</td><td>Lorex ECO LH11x Mobile Port</td>"));
	}
}
