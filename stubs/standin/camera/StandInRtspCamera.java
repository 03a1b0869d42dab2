/*
 * Stand-in for an RTSP/ONVIF camera device on loopback, built on StandInCamera (whose HTTP answers
 * it keeps). Plain JDK and jcodec, no Android classes.
 *
 *   JCODEC=$HOME/.m2/repository/org/jcodec/jcodec/0.2.5/jcodec-0.2.5.jar
 *   mvn -B -q compile    (builds the stand-ins into target/classes with the app)
 *   java -cp target/classes:$JCODEC standin.camera.StandInRtspCamera --port 8554 --user admin --pass secret
 *        [--tls-port 8322] [--auth basic|digest|any] [--table FILE]
 *
 * The port takes RTSP (OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN; any path) with RTP
 * interleaved on the connection or over UDP, RTSP tunnelled over HTTP (a GET leg with
 * x-sessioncookie carries the answers and the RTP, a POST leg with the same cookie the base64
 * requests), RTSP over a WebSocket (/axis-cgi/rtsp-over-websocket: requests in text messages,
 * answers and RTP in binary ones), the ONVIF SOAP calls CameraOnvif makes (the stream URI points
 * here), and every other HTTP request as StandInCamera. --tls-port adds the same behind TLS (rtsps,
 * https) with a self-signed certificate made by the JDK's keytool. RTSP and the HTTP legs of the
 * tunnel check the credentials inside RTSP (Basic and/or Digest); the WebSocket is checked at
 * its HTTP upgrade; ONVIF checks the WS-Security UsernameToken.
 * The video is H.264 encoded here by jcodec: 320x240, 5 frames a second, a frame counter on a
 * changing background.
 */
package standin.camera;

import org.jcodec.codecs.h264.H264Encoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInRtspCamera extends StandInCamera
{
	static final int WIDTH = 320, HEIGHT = 240, FPS = 5, MAX_PAYLOAD = 1400;
	static final String WS_PATH = "/axis-cgi/rtsp-over-websocket";
	static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	/** GET legs of the HTTP tunnels by their x-sessioncookie. */
	final Map<String, Conn> _mapTunnels = new ConcurrentHashMap<String, Conn>();
	final String _strSpropSets, _strProfileLevel;
	ServerSocket _serverTls;

	//-------------------------------------------------
	public StandInRtspCamera(int iPort, String strUser, String strPass, String strAuth, List<String> lstTable)
	{
		super(iPort, strUser, strPass, strAuth, lstTable);
		// the parameter sets of the SDP: those of the first encoded frame
		List<byte[]> lstNals = splitNals(encode(H264Encoder.createH264Encoder(), 0));
		_strSpropSets = Base64.getEncoder().encodeToString(lstNals.get(0)) + "," + Base64.getEncoder().encodeToString(lstNals.get(1));
		_strProfileLevel = String.format("%02x%02x%02x", lstNals.get(0)[1], lstNals.get(0)[2], lstNals.get(0)[3]);
	}

	//-------------------------------------------------
	public static void main(String[] args) throws Exception
	{
		Map<String, String> mapArgs = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			mapArgs.put(args[i], args[i + 1]);
		String strTable = mapArgs.get("--table");
		StandInRtspCamera camera = new StandInRtspCamera(Integer.parseInt(mapArgs.getOrDefault("--port", "8554")),
				mapArgs.get("--user"), mapArgs.get("--pass"), mapArgs.get("--auth"),
				strTable == null ? null : Files.readAllLines(Paths.get(strTable)));
		camera.start();
		System.out.println("stand-in RTSP camera on rtsp://127.0.0.1:" + camera.getPort() + "/ and http://127.0.0.1:" + camera.getPort() + "/");
		if (mapArgs.containsKey("--tls-port"))
			System.out.println("TLS on rtsps://127.0.0.1:" + camera.startTls(Integer.parseInt(mapArgs.get("--tls-port"))) + "/");
		Thread.currentThread().join();
	}

	//-------------------------------------------------
	/** Listens for TLS on iPort (0 picks one) with a fresh self-signed certificate; returns the port. */
	public synchronized int startTls(int iPort) throws Exception
	{
		_serverTls = createTlsServer(iPort);
		acceptAll(_serverTls, "StandInRtspCamera-tls");
		return _serverTls.getLocalPort();
	}

	//-------------------------------------------------
	@Override
	public synchronized void stop()
	{
		super.stop();
		try
		{
			if (_serverTls != null)
				_serverTls.close();
		}
		catch (IOException e)
		{
		}
	}

	//-------------------------------------------------
	@Override
	boolean serveMore(Socket sock, String strMethod, String strTarget, String strVersion, Map<String, String> mapHeaders) throws Exception
	{
		String strCookie = mapHeaders.get("x-sessioncookie");
		if (strVersion.startsWith("RTSP/"))
		{
			// a session may go without requests while it streams
			sock.setSoTimeout(0);
			runRtsp(sock.getInputStream(), new Conn(sock, false), strMethod + " " + strTarget, mapHeaders, false);
		}
		else if (strCookie != null && strMethod.equals("GET"))
			serveTunnelGet(sock, strTarget, strCookie);
		else if (strCookie != null && strMethod.equals("POST"))
			serveTunnelPost(sock, strTarget, strCookie);
		else if (strTarget.startsWith(WS_PATH) && "websocket".equalsIgnoreCase(mapHeaders.get("upgrade")))
			serveWebSocket(sock, strMethod, strTarget, mapHeaders);
		else if (strMethod.equals("POST") && strTarget.startsWith("/onvif/"))
			serveOnvif(sock, strTarget, mapHeaders);
		else
			return false;
		return true;
	}

	/** Where RTSP answers and RTP go: the connection, or binary WebSocket messages on it. */
	static class Conn
	{
		final Socket _sock;
		final OutputStream _os;
		final boolean _bWebSocket;
		volatile boolean _bClosed;

		Conn(Socket sock, boolean bWebSocket) throws IOException
		{
			_sock = sock;
			_os = sock.getOutputStream();
			_bWebSocket = bWebSocket;
		}

		//-------------------------------------------------
		synchronized void write(byte[] buf, int iLength) throws IOException
		{
			try
			{
				if (_bWebSocket)
				{
					// Only the 7-bit and 16-bit payload length forms are written. RFC 6455 uses a
					// 64-bit length (marker 127) for payloads of 65536 bytes or more, and this
					// stub never writes that form.
					if (iLength < 126)
						_os.write(new byte[] { (byte) 0x82, (byte) iLength });
					else
						_os.write(new byte[] { (byte) 0x82, 126, (byte) (iLength >> 8), (byte) iLength });
				}
				_os.write(buf, 0, iLength);
				_os.flush();
			}
			catch (IOException e)
			{
				close();
				throw e;
			}
		}

		//-------------------------------------------------
		synchronized void close()
		{
			_bClosed = true;
			notifyAll();
		}
	}

	/** One RTSP session: its transport and the thread that sends the video. */
	class Session
	{
		final Conn _conn;
		final String _strId = Long.toHexString(_random.nextLong() & Long.MAX_VALUE);
		int _iChannel;
		DatagramSocket _udp;
		InetSocketAddress _udpTarget;
		volatile Thread _thread;

		Session(Conn conn)
		{
			_conn = conn;
		}

		//-------------------------------------------------
		void send(byte[] bufRtp) throws IOException
		{
			if (_udp != null)
			{
				_udp.send(new DatagramPacket(bufRtp, bufRtp.length, _udpTarget));
				return;
			}
			byte[] buf = new byte[bufRtp.length + 4];
			buf[0] = '$';
			buf[1] = (byte) _iChannel;
			buf[2] = (byte) (bufRtp.length >> 8);
			buf[3] = (byte) bufRtp.length;
			System.arraycopy(bufRtp, 0, buf, 4, bufRtp.length);
			_conn.write(buf, buf.length);
		}

		//-------------------------------------------------
		void stop()
		{
			Thread thread = _thread;
			_thread = null;
			if (thread != null)
				thread.interrupt();
			if (_udp != null)
				_udp.close();
		}
	}

	//-------------------------------------------------
	/**
	 * Answers RTSP requests read from is until it ends; strFirst and mapFirst are the request line
	 * and headers already read. bAuthorized: the credentials were checked before (WebSocket).
	 */
	void runRtsp(InputStream is, Conn conn, String strFirst, Map<String, String> mapFirst, boolean bAuthorized) throws IOException
	{
		Map<String, Session> mapSessions = new HashMap<String, Session>();
		try
		{
			String strLine = strFirst;
			Map<String, String> mapHeaders = mapFirst;
			while (strLine != null && !conn._bClosed)
			{
				answerRtsp(strLine, mapHeaders, conn, mapSessions, bAuthorized);
				String strHead = readRtspHead(is);
				if (strHead == null)
					break;
				String[] strLines = strHead.split("\r?\n");
				strLine = strLines[0].trim();
				mapHeaders = new HashMap<String, String>();
				for (int i = 1; i < strLines.length; i++)
				{
					int iColon = strLines[i].indexOf(':');
					if (iColon > 0)
						mapHeaders.put(strLines[i].substring(0, iColon).trim().toLowerCase(), strLines[i].substring(iColon + 1).trim());
				}
			}
		}
		finally
		{
			for (Session session : mapSessions.values())
				session.stop();
			conn.close();
		}
	}

	//-------------------------------------------------
	/** The next request head; interleaved data the client sends ('$' frames, e.g. RTCP) is skipped. */
	static String readRtspHead(InputStream is) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = is.read()) >= 0)
		{
			if (c == '$' && sb.length() == 0)
			{
				is.read();
				int iLength = (is.read() << 8) | is.read();
				is.readNBytes(iLength);
				continue;
			}
			if (sb.length() == 0 && (c == '\r' || c == '\n'))
				continue;
			sb.append((char) c);
			if (sb.indexOf("\r\n\r\n") >= 0 || sb.indexOf("\n\n") >= 0)
				return sb.toString();
		}
		return null;
	}

	//-------------------------------------------------
	void answerRtsp(String strLine, Map<String, String> mapHeaders, Conn conn, Map<String, Session> mapSessions, boolean bAuthorized) throws IOException
	{
		String[] strParts = strLine.split(" ");
		String strMethod = strParts[0];
		String strUrl = strParts.length > 1 ? strParts[1] : "";
		String strAuthResult = bAuthorized || strMethod.equals("OPTIONS") ? "none" : checkAuth(strMethod, mapHeaders.get("authorization"));
		StringBuilder sbHeaders = new StringBuilder("CSeq: " + mapHeaders.getOrDefault("cseq", "0") + "\r\n");
		String strBody = "";
		int iStatus = 200;
		String strSessionId = mapHeaders.getOrDefault("session", "").split(";")[0].trim();
		Session session = mapSessions.get(strSessionId);
		if (!strAuthResult.endsWith("ok") && !strAuthResult.equals("none"))
		{
			iStatus = 401;
			String strNonce = Long.toHexString(_random.nextLong()) + Long.toHexString(System.nanoTime());
			_setNonces.add(strNonce);
			if (!_strAuth.equals("basic"))
				sbHeaders.append("WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + strNonce + "\"\r\n");
			if (!_strAuth.equals("digest"))
				sbHeaders.append("WWW-Authenticate: Basic realm=\"" + REALM + "\"\r\n");
		}
		else if (strMethod.equals("OPTIONS"))
			sbHeaders.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n");
		else if (strMethod.equals("DESCRIBE"))
		{
			sbHeaders.append("Content-Base: " + strUrl + (strUrl.endsWith("/") ? "" : "/") + "\r\nContent-Type: application/sdp\r\n");
			strBody = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=stand-in camera\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n"
					+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id="
					+ _strProfileLevel + ";sprop-parameter-sets=" + _strSpropSets + "\r\na=control:trackID=1\r\n";
		}
		else if (strMethod.equals("SETUP"))
		{
			String strTransport = mapHeaders.getOrDefault("transport", "");
			Matcher mInterleaved = Pattern.compile("interleaved=(\\d+)").matcher(strTransport);
			Matcher mPorts = Pattern.compile("client_port=(\\d+)(-\\d+)?").matcher(strTransport);
			session = (session != null) ? session : new Session(conn);
			if (mInterleaved.find())
			{
				session._iChannel = Integer.parseInt(mInterleaved.group(1));
				sbHeaders.append("Transport: RTP/AVP/TCP;unicast;interleaved=" + session._iChannel + "-" + (session._iChannel + 1) + "\r\n");
			}
			else if (mPorts.find())
			{
				session._udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				session._udpTarget = new InetSocketAddress(conn._sock.getInetAddress(), Integer.parseInt(mPorts.group(1)));
				sbHeaders.append("Transport: RTP/AVP/UDP;unicast;" + mPorts.group() + ";server_port=" + session._udp.getLocalPort() + "-" + (session._udp.getLocalPort() + 1) + "\r\n");
			}
			else
				iStatus = 461;
			if (iStatus == 200)
			{
				mapSessions.put(session._strId, session);
				// The session announces timeout=60, but the stub never expires it. A session ends
				// only on TEARDOWN or when its connection ends, whereas RFC 2326 lets a server
				// drop a session that stays silent past its timeout.
				sbHeaders.append("Session: " + session._strId + ";timeout=60\r\n");
			}
		}
		else if (strMethod.equals("PLAY") && session != null)
		{
			sbHeaders.append("Session: " + session._strId + "\r\nRange: npt=0.000-\r\n");
			if (session._thread == null)
			{
				Session sessionPlay = session;
				session._thread = new Thread(() -> sendVideo(sessionPlay), "StandInRtspCamera-video");
				session._thread.setDaemon(true);
			}
		}
		else if ((strMethod.equals("TEARDOWN") || strMethod.equals("GET_PARAMETER")) && session != null)
		{
			sbHeaders.append("Session: " + session._strId + "\r\n");
			if (strMethod.equals("TEARDOWN"))
				mapSessions.remove(strSessionId).stop();
		}
		else
			iStatus = strMethod.matches("PLAY|TEARDOWN|GET_PARAMETER") ? 454 : 405;
		String strTransport = (strMethod.equals("SETUP") && iStatus == 200) ? (session._udp != null ? " udp" : " interleaved") : "";
		log("RTSP " + strMethod + " " + strUrl + strTransport + " [" + strAuthResult + "] -> " + iStatus);
		byte[] bufBody = strBody.getBytes(StandardCharsets.US_ASCII);
		// Only 200 gets an RTSP reason phrase here. For 454 and 461, reason() falls back to its
		// default and gives "Status 454" and "Status 461", not RFC 2326's "Session Not Found" and
		// "Unsupported Transport".
		byte[] buf = ("RTSP/1.0 " + iStatus + " " + (iStatus == 200 ? "OK" : reason(iStatus)) + "\r\n" + sbHeaders
				+ (bufBody.length > 0 ? "Content-Length: " + bufBody.length + "\r\n" : "") + "\r\n" + strBody).getBytes(StandardCharsets.US_ASCII);
		conn.write(buf, buf.length);
		// the video starts once PLAY is answered
		if (strMethod.equals("PLAY") && session != null && session._thread != null && !session._thread.isAlive())
			session._thread.start();
	}

	//-------------------------------------------------
	/** Encodes and sends frames to the session (RTP, H.264 single NAL units and FU-A) until it stops. */
	void sendVideo(Session session)
	{
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(FPS * 2);
		int iSeq = _random.nextInt(0x10000), iTimestamp = _random.nextInt(), iSsrc = _random.nextInt();
		try
		{
			for (int iFrame = 0; session._thread == Thread.currentThread(); iFrame++)
			{
				long lStart = System.currentTimeMillis();
				List<byte[]> lstNals = splitNals(encode(encoder, iFrame));
				for (int iNal = 0; iNal < lstNals.size(); iNal++)
				{
					byte[] bufNal = lstNals.get(iNal);
					for (int iOffset = 1; iOffset < bufNal.length; )
					{
						boolean bSingle = bufNal.length <= MAX_PAYLOAD;
						int iLength = bSingle ? bufNal.length - 1 : Math.min(MAX_PAYLOAD, bufNal.length - iOffset);
						boolean bEnd = iOffset + iLength >= bufNal.length;
						byte[] bufRtp = new byte[12 + (bSingle ? 1 : 2) + iLength];
						ByteBuffer bb = ByteBuffer.wrap(bufRtp);
						bb.put((byte) 0x80).put((byte) (96 | (bEnd && iNal == lstNals.size() - 1 ? 0x80 : 0)));
						bb.putShort((short) iSeq++).putInt(iTimestamp + iFrame * (90000 / FPS)).putInt(iSsrc);
						if (bSingle)
							bb.put(bufNal[0]);
						else
							bb.put((byte) ((bufNal[0] & 0xe0) | 28)).put((byte) ((iOffset == 1 ? 0x80 : 0) | (bEnd ? 0x40 : 0) | (bufNal[0] & 0x1f)));
						bb.put(bufNal, iOffset, iLength);
						session.send(bufRtp);
						iOffset += iLength;
					}
				}
				Thread.sleep(Math.max(1, 1000 / FPS - (System.currentTimeMillis() - lStart)));
			}
		}
		catch (Exception e)
		{
			// stopped, or the client went away
		}
	}

	//-------------------------------------------------
	/** One Annex-B frame of the picture: background hue, a moving bar and the frame number. */
	static ByteBuffer encode(H264Encoder encoder, int iFrame)
	{
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((iFrame % 50) / 50f, 0.6f, 0.7f));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		g.fillRect((iFrame * 8) % WIDTH, 190, 30, 50);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 36));
		g.drawString("RTSP " + iFrame, 20, 80);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));
		g.drawString("stand-in camera", 20, 130);
		g.dispose();
		return encoder.encodeFrame(StandInVideo.toYuv(image), ByteBuffer.allocate(WIDTH * HEIGHT * 3)).getData();
	}

	//-------------------------------------------------
	/** The NAL units of an Annex-B buffer, without start codes. */
	static List<byte[]> splitNals(ByteBuffer buf)
	{
		byte[] bufData = new byte[buf.remaining()];
		buf.get(bufData);
		List<byte[]> lstNals = new ArrayList<byte[]>();
		int iStart = -1;
		for (int i = 0; i + 2 < bufData.length; i++)
		{
			if (bufData[i] == 0 && bufData[i + 1] == 0 && bufData[i + 2] == 1)
			{
				if (iStart >= 0)
					lstNals.add(java.util.Arrays.copyOfRange(bufData, iStart, (bufData[i - 1] == 0) ? i - 1 : i));
				iStart = i + 3;
			}
		}
		lstNals.add(java.util.Arrays.copyOfRange(bufData, iStart, bufData.length));
		return lstNals;
	}

	//-------------------------------------------------
	/** The GET leg: answered with 200, then it carries the tunnel's RTSP answers and RTP until it ends. */
	void serveTunnelGet(Socket sock, String strTarget, String strCookie) throws Exception
	{
		log("GET " + strTarget + " [tunnel " + strCookie + "] -> 200");
		sock.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: application/x-rtsp-tunnelled\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"
				.getBytes(StandardCharsets.US_ASCII));
		Conn conn = new Conn(sock, false);
		_mapTunnels.put(strCookie, conn);
		sock.setSoTimeout(0);
		try
		{
			synchronized (conn)
			{
				while (!conn._bClosed)
					conn.wait();
			}
		}
		finally
		{
			_mapTunnels.remove(strCookie);
		}
	}

	//-------------------------------------------------
	/** The POST leg: base64 RTSP requests, answered on the GET leg of the same cookie. */
	void serveTunnelPost(Socket sock, String strTarget, String strCookie) throws Exception
	{
		Conn conn = null;
		for (int i = 0; i < 50 && (conn = _mapTunnels.get(strCookie)) == null; i++)
			Thread.sleep(100);
		log("POST " + strTarget + " [tunnel " + strCookie + "] -> " + (conn == null ? "no GET leg" : "RTSP"));
		if (conn == null)
			return;
		sock.setSoTimeout(0);
		InputStream is = new Base64Input(sock.getInputStream());
		String strHead = readRtspHead(is);
		if (strHead == null)
			return;
		String[] strLines = strHead.split("\r?\n");
		Map<String, String> mapHeaders = new HashMap<String, String>();
		for (int i = 1; i < strLines.length; i++)
		{
			int iColon = strLines[i].indexOf(':');
			if (iColon > 0)
				mapHeaders.put(strLines[i].substring(0, iColon).trim().toLowerCase(), strLines[i].substring(iColon + 1).trim());
		}
		runRtsp(is, conn, strLines[0].trim(), mapHeaders, false);
	}

	/** Decodes base64 four characters at a time, so each request may end in its own padding. */
	static class Base64Input extends InputStream
	{
		final InputStream _is;
		byte[] _buf = new byte[0];
		int _iPos;

		Base64Input(InputStream is)
		{
			_is = is;
		}

		//-------------------------------------------------
		@Override
		public int read() throws IOException
		{
			while (_iPos >= _buf.length)
			{
				StringBuilder sb = new StringBuilder();
				while (sb.length() < 4)
				{
					int c = _is.read();
					if (c < 0)
						return -1;
					if (!Character.isWhitespace(c))
						sb.append((char) c);
				}
				_buf = Base64.getDecoder().decode(sb.toString());
				_iPos = 0;
			}
			return _buf[_iPos++] & 0xff;
		}
	}

	//-------------------------------------------------
	/** The HTTP upgrade (credentials checked here), then RTSP in its messages. */
	void serveWebSocket(Socket sock, String strMethod, String strTarget, Map<String, String> mapHeaders) throws Exception
	{
		String strAuthResult = checkAuth(strMethod, mapHeaders.get("authorization"));
		boolean bOk = strAuthResult.endsWith("ok") || strAuthResult.equals("none");
		log(strMethod + " " + strTarget + " [" + strAuthResult + "] -> " + (bOk ? "websocket" : "401"));
		OutputStream os = sock.getOutputStream();
		if (!bOk)
		{
			String strNonce = Long.toHexString(_random.nextLong()) + Long.toHexString(System.nanoTime());
			_setNonces.add(strNonce);
			writeResponse(os, "HTTP/1.1 401 Unauthorized", (_strAuth.equals("basic") ? "" : "WWW-Authenticate: Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + strNonce + "\"\r\n")
					+ (_strAuth.equals("digest") ? "" : "WWW-Authenticate: Basic realm=\"" + REALM + "\"\r\n"), "text/plain", "Unauthorized".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String strAccept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((mapHeaders.get("sec-websocket-key") + WS_GUID).getBytes(StandardCharsets.US_ASCII)));
		// The client's whole Sec-WebSocket-Protocol value is echoed back as it stands. RFC 6455
		// has the server pick a single one of the offered subprotocols.
		String strProtocol = mapHeaders.get("sec-websocket-protocol");
		os.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + strAccept + "\r\n"
				+ (strProtocol != null ? "Sec-WebSocket-Protocol: " + strProtocol + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
		sock.setSoTimeout(0);
		InputStream is = new WebSocketInput(sock.getInputStream());
		String strHead = readRtspHead(is);
		if (strHead == null)
			return;
		String[] strLines = strHead.split("\r?\n");
		Map<String, String> mapRtspHeaders = new HashMap<String, String>();
		for (int i = 1; i < strLines.length; i++)
		{
			int iColon = strLines[i].indexOf(':');
			if (iColon > 0)
				mapRtspHeaders.put(strLines[i].substring(0, iColon).trim().toLowerCase(), strLines[i].substring(iColon + 1).trim());
		}
		runRtsp(is, new Conn(sock, true), strLines[0].trim(), mapRtspHeaders, true);
	}

	/** The payloads of the client's (masked) WebSocket messages as one stream; ends at a close message. */
	static class WebSocketInput extends InputStream
	{
		final InputStream _is;
		byte[] _buf = new byte[0];
		int _iPos;

		WebSocketInput(InputStream is)
		{
			_is = is;
		}

		//-------------------------------------------------
		@Override
		public int read() throws IOException
		{
			while (_iPos >= _buf.length)
			{
				int b0 = _is.read(), b1 = _is.read();
				// A close message just ends the stream here, without the close reply RFC 6455 asks
				// for. Pings are dropped below with no pong sent back. The FIN bit is ignored, so
				// fragments are simply joined.
				if (b1 < 0 || (b0 & 0x0f) == 8)
					return -1;
				long lLength = b1 & 0x7f;
				if (lLength == 126)
					lLength = (_is.read() << 8) | _is.read();
				else if (lLength == 127)
					lLength = ByteBuffer.wrap(_is.readNBytes(8)).getLong();
				// An unmasked client message is accepted here by XOR-ing it with zeros. RFC 6455
				// requires a server to close the connection when a client frame is not masked.
				byte[] bufMask = (b1 & 0x80) != 0 ? _is.readNBytes(4) : new byte[4];
				_buf = _is.readNBytes((int) lLength);
				for (int i = 0; i < _buf.length; i++)
					_buf[i] ^= bufMask[i % 4];
				_iPos = 0;
				// pings and pongs carry no RTSP
				if ((b0 & 0x0f) >= 9)
					_buf = new byte[0];
			}
			return _buf[_iPos++] & 0xff;
		}
	}

	//-------------------------------------------------
	/**
	 * The ONVIF calls of CameraOnvif: device information, capabilities, profiles and the stream
	 * URI; others get a SOAP fault, as does a UsernameToken with wrong credentials.
	 */
	void serveOnvif(Socket sock, String strTarget, Map<String, String> mapHeaders) throws Exception
	{
		String strBody = new String(sock.getInputStream().readNBytes(Integer.parseInt(mapHeaders.getOrDefault("content-length", "0").trim())), StandardCharsets.UTF_8);
		String strAction = between(strBody, "<v:Body><", " ");
		String strAuthResult = checkUsernameToken(strBody);
		String strHost = "127.0.0.1:" + sock.getLocalPort();
		String strScheme = (sock instanceof javax.net.ssl.SSLSocket) ? "s" : "";
		String strAnswer = null;
		if (!strAuthResult.endsWith("ok") && !strAuthResult.equals("none"))
			;
		else if ("GetDeviceInformation".equals(strAction))
			strAnswer = "<tds:GetDeviceInformationResponse><tds:Manufacturer>StandIn</tds:Manufacturer><tds:Model>RTSP Camera</tds:Model></tds:GetDeviceInformationResponse>";
		else if ("GetCapabilities".equals(strAction))
			strAnswer = "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:System><tt:SupportedVersions><tt:Major>2</tt:Major></tt:SupportedVersions></tt:System></tt:Device>"
					+ "<tt:Media><tt:XAddr>http" + strScheme + "://" + strHost + "/onvif/media_service</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>";
		else if ("GetProfiles".equals(strAction))
			strAnswer = "<trt:GetProfilesResponse><trt:Profiles token=\"profile1\" fixed=\"true\"><tt:Name>main</tt:Name><tt:VideoEncoderConfiguration token=\"enc1\">"
					+ "<tt:Encoding>H264</tt:Encoding><tt:Resolution><tt:Width>" + WIDTH + "</tt:Width><tt:Height>" + HEIGHT + "</tt:Height></tt:Resolution>"
					+ "</tt:VideoEncoderConfiguration></trt:Profiles></trt:GetProfilesResponse>";
		else if ("GetStreamUri".equals(strAction))
			strAnswer = "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp" + strScheme + "://" + strHost + "/onvif/media1</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse>";
		log("POST " + strTarget + " " + strAction + " [" + strAuthResult + "] -> " + (strAnswer != null ? "soap" : "fault"));
		// faults come with 200, so the client reads them
		if (strAnswer == null)
			strAnswer = "<SOAP-ENV:Fault><SOAP-ENV:Code><SOAP-ENV:Value>SOAP-ENV:Sender</SOAP-ENV:Value><SOAP-ENV:Subcode><SOAP-ENV:Value>"
					+ (strAuthResult.endsWith("ok") || strAuthResult.equals("none") ? "ter:ActionNotSupported" : "ter:NotAuthorized") + "</SOAP-ENV:Value></SOAP-ENV:Subcode></SOAP-ENV:Code></SOAP-ENV:Fault>";
		String strXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tt=\"http://www.onvif.org/ver10/schema\""
				+ " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"><SOAP-ENV:Body>" + strAnswer + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		writeResponse(sock.getOutputStream(), "HTTP/1.1 200 OK", "", "application/soap+xml; charset=utf-8", strXml.getBytes(StandardCharsets.UTF_8));
	}

	//-------------------------------------------------
	/** WS-Security: Password = base64(sha1(nonce + created + password)); none, missing, token ok or token bad. */
	String checkUsernameToken(String strBody) throws Exception
	{
		if (_strUser == null)
			return "none";
		String strNonce = between(strBody, "<Nonce>", "<");
		String strDigest = between(strBody, "#PasswordDigest\">", "<");
		if (strNonce == null || strDigest == null)
			return "missing";
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(Base64.getDecoder().decode(strNonce));
		sha1.update(String.valueOf(between(strBody, "utility-1.0.xsd\">", "<")).getBytes(StandardCharsets.UTF_8));
		sha1.update(_strPass.getBytes(StandardCharsets.UTF_8));
		boolean bOk = _strUser.equals(between(strBody, "<Username>", "<")) && Base64.getEncoder().encodeToString(sha1.digest()).equals(strDigest);
		return bOk ? "token ok" : "token bad";
	}

	//-------------------------------------------------
	static String between(String str, String strStart, String strEnd)
	{
		int iStart = str.indexOf(strStart);
		int iEnd = iStart < 0 ? -1 : str.indexOf(strEnd, iStart + strStart.length());
		return iEnd < 0 ? null : str.substring(iStart + strStart.length(), iEnd);
	}
}
