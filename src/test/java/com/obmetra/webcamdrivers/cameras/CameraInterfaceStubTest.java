/*
 * Exercises the behaviour CameraInterface.Stub gives every driver, through a small subclass that
 * records its key events. The tests cover URL-encoding of credentials, the camera instance
 * default, pan as key-down then key-up, rotate and mirror driven by per-camera bit options, and
 * the static TCP port probe.
 */
package com.obmetra.webcamdrivers.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraInterfaceStubTest
{
	//-------------------------------------------------
	static class RecordingCamera extends CameraInterface.Stub
	{
		/**
		 * Records each key event in order, so a test can check the exact sequence pan produces.
		 */
		final List<String> _calls = new ArrayList<String>();
		/**
		 * Set to false to make panKeyDown fail and see that pan then sends no key-up.
		 */
		boolean _bDownResult = true;

		RecordingCamera(String strUser, String strPass)
		{
			// The provider is an anonymous ClassStub subclass whose names exist only for these
			// tests.
			super(new CameraProviderInterface.ClassStub("Test", "Test Camera", 0) {}, "http://cam.test", strUser, strPass);
		}

		/**
		 * No picture is ever fetched here, so getBitmap only returns null.
		 */
		public Bitmap getBitmap(int iWidth, int iHeight, boolean bOneHundredPercent) { return null; }
		public boolean panKeyDown(PanDirection pan) { _calls.add("down " + pan); return _bDownResult; }
		public boolean panKeyUp(PanDirection pan) { _calls.add("up " + pan); return true; }
	}

	//-------------------------------------------------
	@Test
	public void credentialsAndInstanceRules()
	{
		RecordingCamera camera = new RecordingCamera("a b%", "p?&=#@");
		// A space becomes %20 rather than +, and the percent sign itself is escaped to %25.
		assertEquals("a%20b%25", camera.getUsernameUrlEncoded());
		// Each reserved character is escaped with lower-case hex digits, for example ? as %3f.
		assertEquals("p%3f%26%3d%23%40", camera.getPasswordUrlEncoded());
		assertEquals("a b%", camera.getUsername());

		// With no instance given the stub reports "1", and setting an empty string falls back to
		// "1" as well.
		assertEquals("1", camera.getCamInstance());
		camera.setCamInstance("");
		assertEquals("1", camera.getCamInstance());
		camera.setCamInstance("3");
		assertEquals("3", camera.getCamInstance());
	}

	//-------------------------------------------------
	@Test
	public void panSendsKeyUpOnlyAfterASuccessfulKeyDown()
	{
		RecordingCamera camera = new RecordingCamera(null, null);
		// A successful key-down is followed by key-up for the same direction, and pan returns
		// true.
		assertTrue(camera.pan(PanDirection.Left));
		camera._bDownResult = false;
		// A failed key-down makes pan return false and sends no key-up, as the recorded list below
		// shows.
		assertFalse(camera.pan(PanDirection.Up));
		assertEquals("[down Left, up Left, down Up]", camera._calls.toString());
		// zoom has no key-down of its own here, so nothing is sent
		assertFalse(camera.zoom(CameraInterface.ZOOM.IN));
	}

	//-------------------------------------------------
	@Test
	public void bitOptionsGiveRotateAndMirror()
	{
		RecordingCamera camera = new RecordingCamera(null, null);
		// The picture is 40x20; the loop below paints columns 0 to 9 red.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff0000ff);
		// the left quarter red, the rest blue
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 10; x++)
				bitmap.setPixel(x, y, 0xffff0000);
		// by default frames are left as they are
		assertEquals(bitmap, camera.getRotateMirror().rotateAndMirror(bitmap, false));

		// With bit 512 set the picture comes back flipped left to right, so the red band moves to
		// columns 30 to 39 and x 35 is red.
		camera.setBitOptions(PerCameraBitOptions.setOption(camera.getBitOptions(), 512L, true));
		assertTrue(camera.isOptionSet(512L));
		Bitmap mirrored = camera.getRotateMirror().rotateAndMirror(bitmap, false);
		assertEquals(0xffff0000, mirrored.getPixel(35, 10));

		// Starting from 0 clears bit 512, so only ROTATE_90 applies: the result is 20 wide and 40
		// high, the red band lands in rows 0 to 9, and (10, 5) is red.
		camera.setBitOptions(PerCameraBitOptions.setOption(0, PerCameraBitOptions.ROTATE_90, true));
		Bitmap rotated = camera.getRotateMirror().rotateAndMirror(bitmap, false);
		assertEquals(20, rotated.getWidth());
		assertEquals(0xffff0000, rotated.getPixel(10, 5));
	}

	//-------------------------------------------------
	@Test
	public void canConnectStaticProbesARealPort() throws Exception
	{
		NetworkUtils.TcpPortProbeInfo probe = new NetworkUtils.TcpPortProbeInfo("127.0.0.1", false);
		// Port 0 lets the system pick a free port; binding to loopback keeps the probe local.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			assertTrue(CameraInterface.Stub.canConnectStatic(probe, server.getLocalPort(), false, false, false));
		}
		int iClosedPort;
		// The port is taken from a socket that is then closed, so normally nothing listens there
		// and the probe must fail.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			iClosedPort = server.getLocalPort();
		}
		assertFalse(CameraInterface.Stub.canConnectStatic(probe, iClosedPort, false, false, false));
	}
}
