/*
 * Runs the cloud-account camera driver against a local web service that records each request.
 * connect starts the service with one account, points the driver's login host at it through the
 * webcamdrivers.hosts system property, and creates the driver through the factory singleton. One
 * test reads the request log for login, thumbnail fetch and thumbnail refresh; the other checks
 * that a refused login ends after one request with a 401. tearDown clears the property and stops
 * the service after each test.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.camera.StandInWebService;

@RunWith(RobolectricTestRunner.class)
public class CameraBlinkTest
{
	StandInWebService _service;

	//-------------------------------------------------
	/** The service with the account strUser/secret, Blink's login host pointed at it. */
	CameraInterface connect(String strUser, String strPassword) throws Exception
	{
		// Port 0 picks a free port; the account password is always "secret", so any other password
		// is refused.
		_service = new StandInWebService(0, strUser, "secret");
		_service.start();
		System.setProperty("webcamdrivers.hosts", "rest.prod.immedia-semi.com=127.0.0.1:" + _service.getPort());
		return CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), CameraBlink.CAMERA_BLINK_CAMERA,
				"blinkforhome.com", strUser, strPassword, "1");
	}

	//-------------------------------------------------
	@After
	public void tearDown()
	{
		System.clearProperty("webcamdrivers.hosts");
		_service.stop();
	}

	//-------------------------------------------------
	@Test
	public void logsInAndShowsTheCamerasThumbnail() throws Exception
	{
		CameraInterface camera = connect("me@example.com", "secret");
		// The first picture needs the login and then a fetch of the existing thumbnail.
		assertNotNull(camera.getBitmap(640, 480, true));
		// the next picture is a new thumbnail, taken by a command first
		assertNotNull(camera.getBitmap(640, 480, true));
		List<String> listRequests = _service.getRequests();
		// The first request must be the login, answered with a token.
		assertTrue(listRequests.get(0), listRequests.get(0).startsWith("POST /login -> 200 {\"authtoken\""));
		assertTrue(listRequests.contains("GET /media/production/account/1/network/1/camera/1/clip_100.jpg [token ok] -> snapshot"));
		// Request 4 must be the thumbnail command sent between the two pictures; requests 1 to 3
		// are not pinned.
		assertTrue(listRequests.get(4), listRequests.get(4).startsWith("POST /network/1/camera/1/thumbnail -> 200"));
		// The last request fetches clip 101, one past the 100 fetched for the first picture.
		assertEquals("GET /media/production/account/1/network/1/camera/1/clip_101.jpg [token ok] -> snapshot", listRequests.get(listRequests.size() - 1));
	}

	//-------------------------------------------------
	@Test
	public void refusedLoginIsAnAuthenticationFailure() throws Exception
	{
		CameraInterface camera = connect("you@example.com", "wrong");
		assertNull(camera.getBitmap(640, 480, true));
		// The last URL response is kept by WebCamUtils, so the login's 401 can be read after
		// getBitmap returns null.
		assertEquals(401, WebCamUtils.getLastUrlResponse().getStatusCode());
		// Only the login reached the service; the driver made no further requests after the
		// refusal.
		assertEquals(1, _service.getRequests().size());
	}
}
