package com.belrator.fetchcam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import standin.host.HostAudio;

/** Listening and talking through the viewer's toggles, against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class AudioTest
{
	StandInCamera _camera;
	ActivityController<WebCamViewerActivity> _controller;
	WebCamViewerActivity _activity;

	//-------------------------------------------------
	void connect(String strMakeModel, List<String> table) throws Exception
	{
		HostAudio.setUp();
		HostAudio.takeReceived();
		_camera = new StandInCamera(0, "admin", "secret", "any", table);
		_camera.start();
		_controller = Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		_activity = _controller.get();
		Spinner spinner = (Spinner) _activity.findViewById(R.id.make_model);
		for (int i = 0; i < spinner.getCount(); i++)
			if (strMakeModel.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
		((EditText) _activity.findViewById(R.id.url)).setText("http://127.0.0.1:" + _camera.getPort());
		((EditText) _activity.findViewById(R.id.user)).setText("admin");
		((EditText) _activity.findViewById(R.id.password)).setText("secret");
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
		_controller = null;
		_camera = null;
	}

	//-------------------------------------------------
	void runFor(long lMillis) throws InterruptedException
	{
		for (long lEnd = System.currentTimeMillis() + lMillis; System.currentTimeMillis() < lEnd;)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	//-------------------------------------------------
	/** The stand-in's log line containing strText, waiting for it a while. */
	String waitForLog(String strText) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			for (String strLine : _camera.getRequests())
				if (strLine.contains(strText))
					return strLine;
			runFor(50);
		}
		return "";
	}

	//-------------------------------------------------
	@Test
	public void listenPlaysTheCamerasWaveAudio() throws Exception
	{
		connect("IP Webcam for Android", null);
		_activity.findViewById(R.id.listen).performClick();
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
		connect("Axis IP Camera", null);
		ToggleButton toggleTalk = (ToggleButton) _activity.findViewById(R.id.talk);
		toggleTalk.performClick();
		runFor(1500);
		toggleTalk.performClick();
		String strLine = waitForLog("talk POST /axis-cgi/audio/transmit.cgi");
		assertTrue(strLine, strLine.contains("G.726-32") && strLine.contains(": matches"));
	}

	//-------------------------------------------------
	@Test
	public void cameraWithoutAudioReportsFailure() throws Exception
	{
		// a driver without audio, and an audio driver whose camera has no audio stream
		for (String[] camera : new String[][] { { "AVS Systems MPix 2.0", "* text" }, { "IP Webcam for Android", "/audio.wav 404" } })
		{
			connect(camera[0], Arrays.asList(camera[1]));
			// every status shown, since the picture's status follows soon after
			List<String> listStatus = new java.util.concurrent.CopyOnWriteArrayList<String>();
			((TextView) _activity.findViewById(R.id.status)).addTextChangedListener(new android.text.TextWatcher()
			{
				public void beforeTextChanged(CharSequence s, int iStart, int iCount, int iAfter) {}
				public void onTextChanged(CharSequence s, int iStart, int iBefore, int iCount) { listStatus.add(s.toString()); }
				public void afterTextChanged(android.text.Editable s) {}
			});
			ToggleButton toggleListen = (ToggleButton) _activity.findViewById(R.id.listen);
			toggleListen.performClick();
			for (int i = 0; i < 100 && !listStatus.contains("Audio not available"); i++)
				runFor(50);
			assertTrue(camera[0] + ": " + listStatus, listStatus.contains("Audio not available"));
			assertFalse(toggleListen.isChecked());
			tearDown();
		}
	}
}
