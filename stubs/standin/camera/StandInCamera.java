/*
 * Stand-in for an IP camera device (a loopback HTTP server), so the drivers can be run against it.
 * Plain JDK, no Android classes.
 *
 *   mvn -B -q compile    (builds the stand-ins into target/classes with the app; JCODEC as in the README)
 *   java -cp target/classes:$JCODEC standin.camera.StandInCamera --port 8081 --user admin --pass secret
 *        [--auth basic|digest|any] [--table FILE]
 *
 * HTTP/1.0 and 1.1, one thread per connection, every answer ends with Connection: close.
 * Auth: Basic and/or Digest (RFC 2617, MD5, qop=auth; RFC 2069 without qop is accepted too);
 * without --user nothing is asked. Every request line is printed with its auth result and answer.
 *
 * Which path gets which answer: table lines "<pattern> <kind> [text]", tried in order, the
 * --table file's lines first, then the built-in ones (DEFAULT_TABLE). The pattern is matched
 * against path+query, case-insensitively: "~regex" matches anywhere (find), anything else is a
 * glob over the whole string where only '*' is a wildcard. Kind: snapshot (one generated JPEG),
 * mjpeg (multipart/x-mixed-replace stream), text (200 with the text, default "OK") or a status
 * code number (that status with the text, default its reason phrase). Lines starting with '#' are comments.
 * With a SocketHandler set, each connection is handed to it instead (binary protocols, StandInTcpProtocols).
 * Video kinds (h264, mpeg4, ycam, tplink): see StandInVideo.
 * Audio kinds (audio-ulaw, audio-g726, audio-g726-parts, audio-wav, talk) and Foscam "MO_O"/"MO_V"
 * connections are served by StandInAudio when it is on the class path.
 */
package standin.camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInCamera
{
	/** Built-in rules: stream paths before snapshot paths ("/mjpg/" contains "jpg"); only the path part is looked at. */
	public static final String[] DEFAULT_TABLE = {
		// audio paths of the Axis, Android webcam and Panasonic drivers (StandInAudio)
		"/axis-cgi/audio/receive.cgi* audio-ulaw",
		"/axis-cgi/audio/transmit.cgi* talk",
		"/audio.wav audio-wav",
		"/audioin.wav talk",
		"/nphAudio* audio-g726-parts",
		"~^[^?]*(mjpg|mjpeg|video|stream) mjpeg",
		"~^[^?]*(jpg|jpeg|snap|image) snapshot",
		"* text",
	};

	static final String REALM = "StandInCamera";
	static final String BOUNDARY = "standinframe";
	static final int FRAME_MILLIS = 200;

	int _iPort;
	final String _strUser, _strPass, _strAuth;
	final List<String[]> _lstRules = new ArrayList<String[]>();
	final List<String> _lstRequests = Collections.synchronizedList(new ArrayList<String>());
	final Set<String> _setNonces = ConcurrentHashMap.newKeySet();
	final AtomicInteger _iFrame = new AtomicInteger();
	final SecureRandom _random = new SecureRandom();
	ServerSocket _server;
	/** Speaks another protocol on each connection instead of HTTP when set. */
	public volatile SocketHandler _socketHandler;

	public interface SocketHandler
	{
		void serve(StandInCamera camera, Socket sock) throws Exception;
	}

	//-------------------------------------------------
	/**
	 * iPort 0 picks a free port; strUser null asks no auth; strAuth basic, digest or any (null = any);
	 * lstTable rules go before the defaults (null = defaults only).
	 */
	public StandInCamera(int iPort, String strUser, String strPass, String strAuth, List<String> lstTable)
	{
		_iPort = iPort;
		_strUser = strUser;
		_strPass = strPass == null ? "" : strPass;
		_strAuth = strAuth == null ? "any" : strAuth.toLowerCase();
		List<String> lstLines = new ArrayList<String>();
		if (lstTable != null)
			lstLines.addAll(lstTable);
		Collections.addAll(lstLines, DEFAULT_TABLE);
		for (String strLine : lstLines)
		{
			strLine = strLine.trim();
			if (strLine.isEmpty() || strLine.startsWith("#"))
				continue;
			String[] strParts = strLine.split("\\s+", 3);
			if (strParts.length < 2)
				throw new IllegalArgumentException("table line needs <pattern> <kind> [text]: " + strLine);
			String strKind = strParts[1].toLowerCase();
			if (!strKind.matches("snapshot|mjpeg|text|\\d{3}|talk|audio-(ulaw|g726|g726-parts|wav)") && !StandInVideo.KINDS.contains(strKind))
				throw new IllegalArgumentException("kind must be snapshot, mjpeg, text or a status code: " + strLine);
			_lstRules.add(new String[] { strParts[0], strKind, strParts.length > 2 ? strParts[2] : null });
		}
	}

	//-------------------------------------------------
	public static void main(String[] args) throws Exception
	{
		Map<String, String> mapArgs = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			mapArgs.put(args[i], args[i + 1]);
		String strTable = mapArgs.get("--table");
		StandInCamera camera = new StandInCamera(Integer.parseInt(mapArgs.getOrDefault("--port", "8081")),
				mapArgs.get("--user"), mapArgs.get("--pass"), mapArgs.get("--auth"),
				strTable == null ? null : Files.readAllLines(Paths.get(strTable)));
		camera.start();
		System.out.println("stand-in camera on http://127.0.0.1:" + camera.getPort() + "/ auth " + (camera._strUser == null ? "none" : camera._strAuth));
		Thread.currentThread().join();
	}

	//-------------------------------------------------
	public synchronized void start() throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		_server = createServer();
		_iPort = _server.getLocalPort();
		acceptAll(_server, "StandInCamera");
	}

	//-------------------------------------------------
	/** Serves each connection the server accepts on a thread of its own, until the server is closed. */
	void acceptAll(ServerSocket server, String strName)
	{
		Thread thread = new Thread(() -> {
			while (!server.isClosed())
			{
				try
				{
					Socket s = server.accept();
					if (server.isClosed())
					{// accepted as it stopped: a stopped stand-in answers nothing
						s.close();
						continue;
					}
					Thread t = new Thread(() -> serve(s), strName + "-conn");
					t.setDaemon(true);
					t.start();
				}
				catch (IOException e)
				{
				}
			}
		}, strName + "-accept");
		thread.setDaemon(true);
		thread.start();
	}

	//-------------------------------------------------
	/** A TLS listening socket on loopback port iPort (0 picks one) with a fresh self-signed certificate. */
	static ServerSocket createTlsServer(int iPort) throws IOException
	{
		try
		{
			File fileStore = File.createTempFile("standin", ".p12");
			fileStore.delete();
			Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
					"-validity", "365", "-storetype", "PKCS12", "-keystore", fileStore.getPath(), "-storepass", "standin")
					.redirectErrorStream(true).start();
			process.getInputStream().readAllBytes();
			process.waitFor();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream is = new FileInputStream(fileStore))
			{
				keyStore.load(is, "standin".toCharArray());
			}
			fileStore.delete();
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, "standin".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context.getServerSocketFactory().createServerSocket(iPort, 50, InetAddress.getLoopbackAddress());
		}
		catch (java.security.GeneralSecurityException | InterruptedException e)
		{
			throw new IOException("no TLS key", e);
		}
	}

	//-------------------------------------------------
	/** The listening socket (a web service of a subclass answers over TLS). */
	ServerSocket createServer() throws IOException
	{
		return new ServerSocket(_iPort, 50, InetAddress.getLoopbackAddress());
	}

	//-------------------------------------------------
	/** Hook for a web service of a subclass: answers the request itself and returns true, else false. */
	boolean answer(OutputStream os, String strMethod, String strTarget, Map<String, String> mapHeaders, byte[] body) throws IOException
	{
		return false;
	}

	//-------------------------------------------------
	public synchronized void stop()
	{
		try
		{
			if (_server != null)
				_server.close();
		}
		catch (IOException e)
		{
		}
	}

	//-------------------------------------------------
	public int getPort()
	{
		return _iPort;
	}

	//-------------------------------------------------
	/** The logged request lines so far, e.g. "GET /cgi-bin/ptzCtl?cmd=69&id=1 [digest ok] -> text". */
	public List<String> getRequests()
	{
		synchronized (_lstRequests)
		{
			return new ArrayList<String>(_lstRequests);
		}
	}

	//-------------------------------------------------
	void serve(Socket s)
	{
		try (Socket sock = s)
		{
			sock.setSoTimeout(30000);
			if (_socketHandler != null)
			{
				_socketHandler.serve(this, sock);
				return;
			}
			OutputStream os = sock.getOutputStream();
			// a binary Foscam audio connection (StandInAudio); the first bytes are put back unbuffered,
			// so that what a stand-in built on this one reads from the socket after the head is all there
			byte[] start = sock.getInputStream().readNBytes(4);
			InputStream is = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(start), sock.getInputStream());
			boolean bFoscam = new String(start, StandardCharsets.ISO_8859_1).matches("MO_[OV]");
			if (bFoscam)
			{
				audio("serveFoscam", is, os, _strUser, _strPass, (java.util.function.Consumer<String>) this::log);
				return;
			}
			String strHead = readHead(is);
			if (strHead == null)
				return;
			String[] strLines = strHead.split("\r?\n");
			String[] strRequest = strLines[0].trim().split(" ");
			if (strRequest.length < 2)
				return;
			String strMethod = strRequest[0];
			String strTarget = strRequest[1].replaceFirst("^[a-zA-Z]+://[^/]*", "");
			String strVersion = strRequest.length > 2 ? strRequest[2] : "HTTP/1.0";
			Map<String, String> mapHeaders = new HashMap<String, String>();
			for (int i = 1; i < strLines.length; i++)
			{
				int iColon = strLines[i].indexOf(':');
				if (iColon > 0)
					mapHeaders.put(strLines[i].substring(0, iColon).trim().toLowerCase(), strLines[i].substring(iColon + 1).trim());
			}
			if (serveMore(sock, strMethod, strTarget, strVersion, mapHeaders))
				return;
			// a request body is read (and dropped unless a web service or the video answers look at it);
			// a talk upload is left in the stream for the audio answers
			boolean bTalk = findRule(strTarget)[1].equals("talk");
			byte[] body = bTalk ? new byte[0] : is.readNBytes(Integer.parseInt(mapHeaders.getOrDefault("content-length", "0").trim()));
			if (answer(os, strMethod, strTarget, mapHeaders, body))
				return;

			String strAuthResult = checkAuth(strMethod, mapHeaders.get("authorization"));
			String[] rule = findRule(strTarget);
			boolean bOk = strAuthResult.endsWith("ok") || strAuthResult.equals("none") || StandInVideo.hasOwnAuth(rule[1]);
			log(strMethod + " " + strTarget + " [" + strAuthResult + "] -> " + (bOk ? rule[1] : "401"));
			String strStatusVersion = strVersion.equals("HTTP/1.0") ? "HTTP/1.0" : "HTTP/1.1";
			if (!bOk)
			{
				String strNonce = Long.toHexString(_random.nextLong()) + Long.toHexString(System.nanoTime());
				_setNonces.add(strNonce);
				StringBuilder sb = new StringBuilder();
				if (!_strAuth.equals("basic"))
					sb.append("WWW-Authenticate: Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + strNonce + "\", opaque=\"" + md5(REALM) + "\", algorithm=MD5\r\n");
				if (!_strAuth.equals("digest"))
					sb.append("WWW-Authenticate: Basic realm=\"" + REALM + "\"\r\n");
				writeResponse(os, strStatusVersion + " 401 Unauthorized", sb.toString(), "text/plain", "Unauthorized".getBytes(StandardCharsets.US_ASCII));
			}
			else if (StandInVideo.KINDS.contains(rule[1]))
				StandInVideo.serve(this, rule, strTarget, mapHeaders, body, os, strStatusVersion);
			else if (rule[1].equals("snapshot"))
				writeResponse(os, strStatusVersion + " 200 OK", "", "image/jpeg", makeJpeg());
			else if (rule[1].startsWith("audio") || bTalk)
				audio("serve", rule[1], strMethod + " " + strTarget, mapHeaders, is, os, strStatusVersion, (java.util.function.Consumer<String>) this::log);
			else if (rule[1].equals("mjpeg"))
			{
				os.write((strStatusVersion + " 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
						+ "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				// runs until the client closes and the write fails
				while (true)
				{
					byte[] jpeg = makeJpeg();
					os.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					os.write(jpeg);
					os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
					os.flush();
					Thread.sleep(FRAME_MILLIS);
				}
			}
			else
			{
				int iStatus = rule[1].equals("text") ? 200 : Integer.parseInt(rule[1]);
				String strBody = rule[2] != null ? rule[2] : reason(iStatus);
				writeResponse(os, strStatusVersion + " " + iStatus + " " + reason(iStatus), "", "text/plain", strBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (Exception e)
		{
			// client went away or sent something unreadable
		}
	}

	//-------------------------------------------------
	/** Audio answers come from StandInAudio, found on the class path (java -cp target/classes ...). */
	static void audio(String strMethod, Object... args) throws Exception
	{
		for (java.lang.reflect.Method method : Class.forName("standin.camera.StandInAudio").getMethods())
			if (method.getName().equals(strMethod))
				method.invoke(null, args);
	}

	//-------------------------------------------------
	/** For stand-ins built on this one: answers the request (its head is read) and returns true, or leaves it here. */
	boolean serveMore(Socket sock, String strMethod, String strTarget, String strVersion, Map<String, String> mapHeaders) throws Exception
	{
		return false;
	}

	//-------------------------------------------------
	static String readHead(InputStream is) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;
		while ((c = is.read()) >= 0)
		{
			baos.write(c);
			String str = baos.toString(StandardCharsets.ISO_8859_1);
			if (str.endsWith("\r\n\r\n") || str.endsWith("\n\n"))
				return str.trim().isEmpty() ? null : str.replaceFirst("^\\s+", "");
		}
		return null;
	}

	//-------------------------------------------------
	static void writeResponse(OutputStream os, String strStatus, String strHeaders, String strType, byte[] body) throws IOException
	{
		os.write((strStatus + "\r\n" + strHeaders + "Content-Type: " + strType + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		os.write(body);
		os.flush();
	}

	//-------------------------------------------------
	static String reason(int iStatus)
	{
		switch (iStatus)
		{
		case 200: return "OK";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 500: return "Internal Server Error";
		case 503: return "Service Unavailable";
		default: return "Status " + iStatus;
		}
	}

	//-------------------------------------------------
	String[] findRule(String strTarget)
	{
		for (String[] rule : _lstRules)
		{
			String strPattern = rule[0];
			boolean bMatch = strPattern.startsWith("~")
					? Pattern.compile(strPattern.substring(1), Pattern.CASE_INSENSITIVE).matcher(strTarget).find()
					: Pattern.compile(("\\Q" + strPattern + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(strTarget).matches();
			if (bMatch)
				return rule;
		}
		return new String[] { "", "404", null };
	}

	//-------------------------------------------------
	/** Returns none (no auth asked), missing, basic ok/bad, digest ok/bad or scheme not accepted. */
	String checkAuth(String strMethod, String strAuthorization)
	{
		if (_strUser == null)
			return "none";
		if (strAuthorization == null)
			return "missing";
		String strLower = strAuthorization.toLowerCase();
		if (strLower.startsWith("basic ") && !_strAuth.equals("digest"))
		{
			String strDecoded;
			try
			{
				strDecoded = new String(Base64.getDecoder().decode(strAuthorization.substring(6).trim()), StandardCharsets.ISO_8859_1);
			}
			catch (IllegalArgumentException e)
			{
				return "basic bad";
			}
			return strDecoded.equals(_strUser + ":" + _strPass) ? "basic ok" : "basic bad";
		}
		if (strLower.startsWith("digest ") && !_strAuth.equals("basic"))
		{
			Map<String, String> map = new HashMap<String, String>();
			Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").matcher(strAuthorization.substring(7));
			while (m.find())
				map.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
			String strNonce = map.get("nonce");
			if (!_strUser.equals(map.get("username")) || strNonce == null || !_setNonces.contains(strNonce) || map.get("response") == null)
				return "digest bad";
			String strHa1 = md5(_strUser + ":" + REALM + ":" + _strPass);
			String strHa2 = md5(strMethod + ":" + map.get("uri"));
			String strQop = map.get("qop");
			String strExpected = strQop == null
					? md5(strHa1 + ":" + strNonce + ":" + strHa2)
					: md5(strHa1 + ":" + strNonce + ":" + map.get("nc") + ":" + map.get("cnonce") + ":" + strQop + ":" + strHa2);
			return strExpected.equalsIgnoreCase(map.get("response")) ? "digest ok" : "digest bad";
		}
		return "scheme not accepted";
	}

	//-------------------------------------------------
	static String md5(String str)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.ISO_8859_1)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	//-------------------------------------------------
	/** A 640x480 frame: background hue, a moving bar, four colour blocks and the frame number all change per frame. */
	byte[] makeJpeg() throws IOException
	{
		int iFrame = _iFrame.incrementAndGet();
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((iFrame % 60) / 60f, 0.5f, 0.6f));
		g.fillRect(0, 0, 640, 480);
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		for (int i = 0; i < 4; i++)
		{
			g.setColor(colors[(i + iFrame) % 4]);
			g.fillRect(20 + i * 150, 300, 140, 80);
		}
		g.setColor(Color.WHITE);
		g.fillRect((iFrame * 16) % 640, 400, 40, 80);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 64));
		g.drawString("FRAME " + iFrame, 40, 120);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 24));
		g.drawString("stand-in camera", 40, 180);
		g.dispose();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", baos);
		return baos.toByteArray();
	}

	//-------------------------------------------------
	void log(String strLine)
	{
		_lstRequests.add(strLine);
		System.out.println(strLine);
	}
}
