/*
 * Starts a local RTSP server before each test; tearDown releases the driver with lostFocus, logout
 * and discard, in that order, before stopping the server. getPicture creates a driver through the
 * factory singleton and asks for a picture up to three times; assertPicture then needs a 320-wide
 * picture and a line in the server log that shows which transport was used. The tests cover TLS
 * over TCP, an HTTP tunnel, WebSocket, UDP, an MJPEG URL and a wrong password.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.StandInRtspCamera;

/**
 * The live picture of the RTSP drivers, each transport through a driver as the app creates it,
 * against the stand-in RTSP camera (H.264 320x240).
 */
@RunWith(RobolectricTestRunner.class)
public class RtspTransportsTest
{
	StandInRtspCamera _camera;
	CameraInterface _driver;

	//-------------------------------------------------
	@Before
	public void setUp() throws Exception
	{
		_camera = new StandInRtspCamera(0, "admin", "secret", "any", null);
		_camera.start();
	}

	//-------------------------------------------------
	@After
	public void tearDown()
	{
		if (_driver != null)
		{
			_driver.lostFocus();
			_driver.logout();
			_driver.discard();
		}
		_camera.stop();
	}

	//-------------------------------------------------
	Bitmap getPicture(String strMakeModel, String strUrl, String strPassword)
	{
		// No instance is passed, so the driver's default instance applies.
		_driver = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), strMakeModel, strUrl, "admin", strPassword, null);
		Bitmap bmp = null;
		// The loop ends at the first non-null picture or after three tries; if all three fail,
		// null is returned.
		for (int i = 0; i < 3 && bmp == null; i++)
			bmp = _driver.getBitmap(640, 480, true);
		return bmp;
	}

	//-------------------------------------------------
	void assertPicture(String strMakeModel, String strUrl, String strLogged)
	{
		Bitmap bmp = getPicture(strMakeModel, strUrl, "secret");
		assertNotNull(strMakeModel, bmp);
		// The width stays at the stream's 320 even though 640 was requested.
		assertEquals(320, bmp.getWidth());
		// The full request log goes into the failure message.
		assertTrue(_camera.getRequests().toString(), _camera.getRequests().toString().contains(strLogged));
	}

	//-------------------------------------------------
	@Test
	public void javaClientOverTlsTcp() throws Exception
	{
		// TLS listens on a port of its own, returned by startTls, and the URL uses the rtsps
		// scheme.
		int iTlsPort = _camera.startTls(0);
		assertPicture(CameraStubRtspManualOverTcp.CAMERA_GENERIC_RTSP_TCP_SSL, "rtsps://127.0.0.1:" + iTlsPort + "/live", "/live/trackID=1 interleaved [digest ok]");
	}

	//-------------------------------------------------
	@Test
	public void javaClientOverHttpTunnel()
	{
		assertPicture(CameraStubRtspManualOverHttp.CAMERA_GENERIC_RTSP_HTTPS, "http://127.0.0.1:" + _camera.getPort() + "/live", "POST /live [tunnel");
	}

	//-------------------------------------------------
	@Test
	public void javaClientOverWebSocket()
	{
		// The URL has no path, so the driver supplies the stream path itself.
		assertPicture(CameraAxisCompanionDomeVws.CAMERA_AXIS_COMPANION_DOME_Vws, "http://127.0.0.1:" + _camera.getPort(), "-> websocket");
	}

	//-------------------------------------------------
	@Test
	public void ffmpegOverUdp()
	{
		// The setup line must show UDP and an accepted digest login.
		assertPicture(CameraGenericUrlRtsp.CAMERA_GENERIC_RTSP, "rtsp://127.0.0.1:" + _camera.getPort() + "/live", "/live/trackID=1 udp [digest ok]");
	}

	//-------------------------------------------------
	@Test
	public void ffmpegOnAnMjpegStreamUrl()
	{
		Bitmap bmp = getPicture(CameraGenericUrlFfmpeg.CAMERA_GENERIC_FFMPEG, "http://127.0.0.1:" + _camera.getPort() + "/video.cgi", "secret");
		assertNotNull(bmp);
		// This URL gives a 640-wide picture, not the 320 of the RTSP stream.
		assertEquals(640, bmp.getWidth());
	}

	//-------------------------------------------------
	@Test
	public void wrongPasswordThroughFfmpegIsAnAuthFailure()
	{
		assertNull(getPicture(CameraGeniusSmartCam220.CAMERA_GENIUS_SMARTCAM220, "http://127.0.0.1:" + _camera.getPort(), "wrong"));
		// The last URL response held by WebCamUtils carries the 401 after all three tries fail.
		assertEquals(401, WebCamUtils.getLastUrlResponse().getStatusCode());
		// The log shows the digest refused on the path the driver asked for.
		assertTrue(_camera.getRequests().toString().contains("/channel1 [digest bad] -> 401"));
	}
}
