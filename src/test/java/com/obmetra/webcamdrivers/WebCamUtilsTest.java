/*
 * Tests WebCamUtils' HTTP helpers against a StandInCamera and against bare loopback ServerSockets.
 * The camera-based tests cover basic and digest credentials, JPEG decoding with a scale factor,
 * and reading an MJPEG stream one part at a time. The socket-based tests write raw responses to
 * check chunked and empty bodies, and to check that a request that times out closes its
 * connection. _camera holds the running camera so that tearDown can stop it.
 */
package com.obmetra.webcamdrivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class WebCamUtilsTest
{
	StandInCamera _camera;

	//-------------------------------------------------
	String startCamera(String strAuth) throws Exception
	{
		// The password contains a space, so each call must send the credentials through unchanged.
		_camera = new StandInCamera(0, "admin", "se cret", strAuth, null);
		_camera.start();
		return "http://127.0.0.1:" + _camera.getPort();
	}

	//-------------------------------------------------
	@After
	public void tearDown()
	{
		if (_camera != null)
			_camera.stop();
	}

	//-------------------------------------------------
	@Test
	public void basicAndDigestAuthGetAJpegDecoded() throws Exception
	{
		String strRoot = startCamera("basic");
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strRoot + "/jpg/image.jpg", "admin", "se cret", 1);
		assertEquals(640, bitmap.getWidth());
		// scaled down by two
		assertEquals(320, WebCamUtils.loadWebCamBitmapManual(strRoot + "/jpg/image.jpg", "admin", "se cret", 2).getWidth());
		// A wrong password gives null rather than an exception.
		assertNull(WebCamUtils.loadWebCamBitmapManual(strRoot + "/jpg/image.jpg", "admin", "wrong", 1));
		// The first camera is stopped by hand, because startCamera replaces _camera and tearDown
		// stops only the last one.
		_camera.stop();

		strRoot = startCamera("digest");
		assertEquals("OK", WebCamUtils.loadWebCamTextManual(strRoot + "/cgi-bin/ptz?move=left", "admin", "se cret", 5000).trim());
		assertNull(WebCamUtils.loadWebCamTextManual(strRoot + "/cgi-bin/ptz?move=left", "admin", "wrong", 5000));
		// The camera's "digest ok" log line shows that the OK above was obtained through digest
		// authentication.
		assertTrue(_camera.getRequests().toString().contains("digest ok"));
	}

	//-------------------------------------------------
	@Test
	public void mjpegStreamIsReadPartByPart() throws Exception
	{
		String strRoot = startCamera("any");
		WebCamUtils.CreateSocketResponse response = WebCamUtils.createSocketResponse(strRoot + "/mjpg/video.cgi", "admin", "se cret",
				null, WebCamUtils.READ_TIMEOUT, null, true);
		try
		{
			assertEquals(200, response.getStatusCode());
			// The multipart boundary is taken from the response headers, with
			// CameraInterface.END_MARKER passed as the default.
			byte[] endMarker = CameraUtils.getEndMarkerFromHeaders(response.getResponseHeadersMap(), CameraInterface.END_MARKER);
			InputStream is = response.getInputStream();
			// Both reads use one InputStream, so the second read starts where the first part
			// ended.
			Bitmap first = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false, 1, endMarker, null, 0);
			Bitmap second = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false, 1, endMarker, null, 0);
			assertEquals(640, first.getWidth());
			assertNotNull(second);
			// the stand-in's frames change, so two parts are two pictures
			assertNotEquals(first.getPixel(5, 5), second.getPixel(5, 5));
		}
		finally
		{
			// Closing in finally releases the connection even when an assertion fails.
			WebCamUtils.close(response);
		}
	}

	//-------------------------------------------------
	@Test
	public void chunkedAndEmptyBodiesAreRead() throws Exception
	{
		// Port 0 lets the system pick a free port, which getLocalPort reads back; the socket is
		// bound to loopback only.
		try (final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			Thread thread = new Thread() {
				public void run() {
					// The first response is a chunked body of 5 and 7 bytes, "Hello" and ",
					// world", closed by the zero-length chunk; the second has Content-Length 0.
					String[] arrResponses = { "Transfer-Encoding: chunked\r\nContent-Type: text/plain\r\n\r\n"
							+ "5\r\nHello\r\n7\r\n, world\r\n0\r\n\r\n", "Content-Length: 0\r\n\r\n" };
					for (String strResponse : arrResponses)
					{
						try (Socket s = server.accept())
						{
							InputStream is = s.getInputStream();
							while (is.available() == 0) Thread.sleep(10);
							// Once bytes have arrived, a single read of up to 4096 bytes is taken
							// as the whole request.
							is.read(new byte[4096]);
							OutputStream os = s.getOutputStream();
							os.write(("HTTP/1.1 200 OK\r\n" + strResponse).getBytes());
							os.flush();
							// kept open, as keep-alive does, until the client closes
							s.setSoTimeout(5000);
							// Reads until the client closes or 5 s pass; the time-out exception is
							// caught, and the loop moves on to the next response.
							while (is.read() >= 0)
							{
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			};
			thread.start();
			String strUrl = "http://127.0.0.1:" + server.getLocalPort() + "/status";
			assertEquals("Hello, world", WebCamUtils.loadWebCamTextManual(strUrl, null, null, 5000));
			// an empty body at once, not after the read time-out
			assertArrayEquals(new byte[0], WebCamUtils.loadBytes(strUrl, null, null, null, 2000, null, null));
			// Waits for the server thread to finish both exchanges before try-with-resources
			// closes the server socket.
			thread.join(5000);
		}
	}

	//-------------------------------------------------
	@Test
	public void timedOutRequestClosesItsConnection() throws Exception
	{
		// No accept runs before the request, so the connection sits in the backlog with no reply
		// until the 500 ms time-out gives null.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			// accepted by the backlog and never answered
			assertNull(WebCamUtils.loadBytes("http://127.0.0.1:" + server.getLocalPort() + "/view.shtml", null, null, null, 500, null, null));
			// Accepting afterwards picks up the client's connection, so its state after the
			// time-out can be checked.
			try (Socket s = server.accept())
			{
				// A connection left open hits this 5 s time-out, and the resulting
				// SocketTimeoutException is not a SocketException, so the catch below lets it fail
				// the test.
				s.setSoTimeout(5000);
				InputStream is = s.getInputStream();
				// the request, then the end of the stream or a reset (a time-out here throws)
				while (is.read(new byte[4096]) >= 0)
				{
				}
			}
			catch (SocketException e)
			{// closed by the client, resetting as it lingers 0
			}
		}
	}
}
