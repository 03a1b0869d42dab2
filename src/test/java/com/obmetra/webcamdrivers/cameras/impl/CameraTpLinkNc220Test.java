/*
 * connect starts a local server that answers the .fcgi requests with the brand's JSON replies and
 * serves an H.264 multipart stream, then creates the driver through the factory singleton. The
 * first test decodes a frame, checks a bright pixel, then pans and checks the command body; the
 * second checks that a wrong password ends after the login. tearDown calls lostFocus on the driver
 * before stopping the server.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.camera.StandInCamera;

/**
 * Video over HTTP: a TP-Link camera's login and JSON steps, then H.264 frames in a multipart
 * stream, against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTpLinkNc220Test
{
	/**
	 * Both are kept in fields so tearDown can release them whatever the test did.
	 */
	StandInCamera _camera;
	CameraInterface _driver;

	//-------------------------------------------------
	CameraInterface connect(String strPassword) throws Exception
	{
		// the camera gets the password base64 ("secret")
		_camera = new StandInCamera(0, "admin", "c2VjcmV0", "any", Arrays.asList("~\\.fcgi tplink", "/stream/video/h264* h264 video/x-h264"));
		_camera.start();
		_driver = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), "TP-Link NC220",
				"http://127.0.0.1:" + _camera.getPort(), "admin", strPassword, null);
		return _driver;
	}

	//-------------------------------------------------
	@After
	public void tearDown()
	{
		// The driver may be null if connect failed before or at createCamera.
		if (_driver != null)
			_driver.lostFocus();
		_camera.stop();
	}

	//-------------------------------------------------
	@Test
	public void showsDecodedFramesAndPans() throws Exception
	{
		Bitmap bitmap = connect("secret").getBitmap(640, 480, true);
		// The frame comes back at the requested 640x480.
		assertEquals(640, bitmap.getWidth());
		assertEquals(480, bitmap.getHeight());
		// the first frame's white bar, at x 16 to 56
		int iPixel = bitmap.getPixel(36, 470);
		// All three channels above 230 counts as white, which allows for decoding loss; the
		// pixel's hex goes into the failure message.
		assertTrue(Integer.toHexString(iPixel), Color.red(iPixel) > 230 && Color.green(iPixel) > 230 && Color.blue(iPixel) > 230);

		// the command carries the session's token
		assertTrue(_driver.panKeyDown(PanDirection.Left));
		String strLast = _camera.getRequests().get(_camera.getRequests().size() - 1);
		// The last logged entry is the pan body; \w+ accepts any token the login gave, and the
		// reply must carry errorCode 0.
		assertTrue(strLast, strLast.matches("  body: operation=start&direction=w&token=\\w+ -> \\{\"errorCode\":0}"));
	}

	//-------------------------------------------------
	@Test
	public void refusedLoginShowsNoPicture() throws Exception
	{
		assertNull(connect("wrong").getBitmap(640, 480, true));
		// Exactly two entries are logged: the login POST with no session and its body with the
		// refusal code; no stream request follows.
		assertEquals("[POST /login.fcgi [missing] -> tplink, "
				+ "  body: Username=admin&Password=d3Jvbmc%3D -> {\"errorCode\":-40401}]", _camera.getRequests().toString());
	}
}
