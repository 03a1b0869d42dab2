/*
 * connect starts a local server with the account admin/secret and installs the socket handler of
 * the named binary protocol, then creates the named driver through the factory singleton with
 * _strCamInstance as its instance and fetches one 640x480 picture. The tests check picture widths
 * and look for the lines each protocol handler writes to the request log. tearDown calls lostFocus
 * on the driver and then stops the server; one test also calls it between two connects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.StandInCamera;
import standin.camera.StandInTcpProtocols;

/**
 * The binary TCP drivers as the app creates them, against the stand-in camera speaking their protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpProtocolDriversTest
{
	StandInCamera _standIn;
	CameraInterface _camera;
	/**
	 * Defaults to "1"; a test sets it before connect to ask for another channel.
	 */
	String _strCamInstance = "1";

	//-------------------------------------------------
	Bitmap connect(String strProtocol, String strMakeModel, String strPassword) throws Exception
	{
		_standIn = new StandInCamera(0, "admin", "secret", null, null);
		// The protocol handler is installed before the server starts.
		_standIn._socketHandler = StandInTcpProtocols.handler(strProtocol);
		_standIn.start();
		_camera = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), strMakeModel,
				"http://127.0.0.1:" + _standIn.getPort(), "admin", strPassword, _strCamInstance);
		// The picture is returned as is, null when none could be fetched.
		return _camera.getBitmap(640, 480, true);
	}

	//-------------------------------------------------
	@After
	public void tearDown()
	{
		if (_camera != null)
			_camera.lostFocus();
		// The server may be null if a test never reached connect.
		if (_standIn != null)
			_standIn.stop();
	}

	//-------------------------------------------------
	@Test
	public void digiItWebRmsShowsTheJpegFramesOfItsDataConnection() throws Exception
	{
		assertEquals(640, connect("digiit", "Digi-IT WebRMS Compatible", "secret").getWidth());
		// The handler logs that the driver started video on channel 1.
		assertTrue(_standIn.getRequests().contains("digiit control: start video channel 1"));
	}

	//-------------------------------------------------
	@Test
	public void anxinShowsJpegPacketsAndSendsPtzOnItsControlLogin() throws Exception
	{
		assertEquals(640, connect("anxin", "GOING GT-NMS-D2W", "secret").getWidth());
		assertTrue(_camera.panKeyDown(PanDirection.Left));
		// The whole PTZ command is pinned byte for byte as the handler logs it.
		assertTrue(_standIn.getRequests().contains("anxin control: command 67 45 00 00 05 04 00 00 00 00 00 00 03 00 00 00 "
				+ "00 00 00 00 00 00 00 00 06 00 00 00 00 00 ff 03 32 00"));
	}

	//-------------------------------------------------
	@Test
	public void anxinSendsTheChannelOnlyToADvr() throws Exception
	{
		_strCamInstance = "3";
		connect("anxin", "GOING GT-NMS-D2W", "secret");
		// This single-camera model reports channel 1 even though instance 3 was set.
		assertTrue(_standIn.getRequests().contains("anxin video: login ok, channel 1"));
		// The first connection is released so the second connect starts a fresh server; the fields
		// are then overwritten.
		tearDown();
		connect("anxin", "GOING GT-DVS-WH900", "secret");
		// The DVR model passes instance 3 on as its channel.
		assertTrue(_standIn.getRequests().contains("anxin video: login ok, channel 3"));
	}

	//-------------------------------------------------
	@Test
	public void mobilePortDecodesH264IFrames() throws Exception
	{
		assertEquals(640, connect("mobile", "GOING GT-NMS-D2W Alternate", "secret").getWidth());
	}

	//-------------------------------------------------
	@Test
	public void mobilePortRefusedLoginGivesNoPictureAnd401() throws Exception
	{
		// A second model name that also speaks the mobile-port protocol; the wrong password yields
		// no picture.
		assertNull(connect("mobile", "3rd Eye NC6200 w/ P2P Port", "wrong"));
		assertEquals(401, WebCamUtils.getLastUrlResponse().getStatusCode());
		// The refusal is logged with channel 1, the default instance.
		assertTrue(_standIn.getRequests().contains("mobile: login admin refused, channel 1"));
	}
}
