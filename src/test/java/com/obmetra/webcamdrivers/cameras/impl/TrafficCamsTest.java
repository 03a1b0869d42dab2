/*
 * Checks the traffic-camera listings and one picture fetch. The first test needs the regional
 * entries in the make/model list, "Traffic Cams" among the categories, and the location
 * descriptions grouped under sorted headings. The second looks up a provider's root URL entry,
 * points its host at a local server through the webcamdrivers.hosts system property, creates the
 * camera with the root URL and a location name as instance, and checks the one request made.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class TrafficCamsTest
{
	StandInCamera _camera;

	//-------------------------------------------------
	@After
	public void tearDown()
	{
		// System properties are process-wide, so the redirect is cleared after each test to keep
		// it from reaching the next one.
		System.clearProperty("webcamdrivers.hosts");
		// Only the fetch test starts a server, so _camera may be null here.
		if (_camera != null)
			_camera.stop();
	}

	//-------------------------------------------------
	@Test
	public void webCamsAreListedUnderTheirLocationHeadings()
	{
		CameraFactory factory = CameraFactory.getSingleton();
		assertTrue(Arrays.asList(factory.getCameraMakeModels(true)).containsAll(Arrays.asList("Europe Italy Traffic Cams",
				"Asia Korea Traffic Cams", "Asia Singapore Traffic Cams", "USA MD Traffic Cams", "USA MO Traffic Cams",
				"USA NJ Traffic Cams", "USA TX Traffic Cams")));
		assertTrue(Arrays.asList(factory.getCameraCategories(true)).contains("Traffic Cams"));
		// sorted, each heading once before its entries
		String strDescriptions = factory.getWebCamLocationDescriptions();
		// Each heading ends with a colon, its entry follows on a tab-indented line, and a blank
		// line separates the groups; Asia comes before Europe in sorted order.
		assertTrue(strDescriptions, strDescriptions.contains("\nAsia Korea:\n\tTraffic Cams\n\nAsia Singapore:\n\tTraffic Cams\n\nEurope Italy:\n"));
		assertTrue(strDescriptions, strDescriptions.contains("\nUSA MD:\n\tTraffic Cams\n\nUSA MO:\n\tTraffic Cams\n\nUSA NJ:\n\tTraffic Cams\n\nUSA TX:\n\tTraffic Cams\n"));
	}

	//-------------------------------------------------
	@Test
	public void trafficCameraShowsThePictureOfItsDataFileEntry() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		CameraFactory factory = CameraFactory.getSingleton();
		// The provider registered under this name must be this provider class, or the cast fails.
		CameraTrafficCamsGeneric.CameraProvider provider = (CameraTrafficCamsGeneric.CameraProvider) factory.getProvider("USA TX Traffic Cams");
		// The root URL entries are keyed by their URL string.
		TrafficCamUtils.RootUrlInfo rootInfo = provider.getRootUrls(context).get("http://its.txdot.gov/ITS_WEB/FrontEnd/snapshots/");
		assertEquals(TrafficCamUtils.CALL.IMAGE, rootInfo._call);

		_camera = new StandInCamera(0, null, null, null, null);
		_camera.start();
		System.setProperty("webcamdrivers.hosts", "its.txdot.gov=127.0.0.1:" + _camera.getPort());
		// The credentials are empty and the instance is a location name, which becomes the file
		// name of its data file entry.
		CameraInterface camera = factory.createCamera(context, "USA TX Traffic Cams", rootInfo._strRootUrl, "", "", "IH-35 at 51st St");
		assertNotNull(camera.getBitmap(640, 480, true));
		// The first request must be a plain GET of that entry's .jpg with no authentication.
		assertEquals("GET /ITS_WEB/FrontEnd/snapshots/IH35_51st.jpg [none] -> snapshot", _camera.getRequests().get(0));
	}
}
