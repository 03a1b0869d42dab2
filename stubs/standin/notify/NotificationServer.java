/*
 * Stand-in for the app maker's notification server (RecreationManager's URLs), which can't be had:
 * a loopback HTTP server with Basic auth that answers the motion e-mail status of an address
 * (GET /get_motion_email?email=ADDRESS) as the XML MotionNotificationSettingsActivity reads, from
 * its own small store of addresses. Wrong credentials get 401, an unknown address 404. Plain JDK.
 *
 *   java stubs/standin/notify/NotificationServer.java --port 8090 --user reg --pass secret --store FILE
 *
 * Store lines: "<address> <verified 0|1> <enabled 0|1> <credits left> <last date-time|-> [last status]",
 * the date-time as 2026-07-30T14:02:11; '#' starts a comment. Every request is printed.
 */
package standin.notify;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationServer
{
	public static final String PATH_STATUS = "/get_motion_email";

	final int _iPort;
	final String _strUser, _strPass;
	final Map<String, String[]> _mapStore = new HashMap<String, String[]>();
	HttpServer _server;

	//-------------------------------------------------
	/** iPort 0 picks a free port; lstStore holds the store lines. */
	public NotificationServer(int iPort, String strUser, String strPass, List<String> lstStore)
	{
		_iPort = iPort;
		_strUser = strUser;
		_strPass = strPass;
		for (String strLine : lstStore)
		{
			strLine = strLine.trim();
			if (strLine.isEmpty() || strLine.startsWith("#"))
				continue;
			String[] strParts = strLine.split("\\s+", 6);
			if (strParts.length < 5)
				throw new IllegalArgumentException("store line needs <address> <verified> <enabled> <credits> <date-time|-> [status]: " + strLine);
			_mapStore.put(strParts[0], strParts);
		}
	}

	//-------------------------------------------------
	public static void main(String[] args) throws Exception
	{
		Map<String, String> mapArgs = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			mapArgs.put(args[i], args[i + 1]);
		NotificationServer server = new NotificationServer(Integer.parseInt(mapArgs.getOrDefault("--port", "8090")),
				mapArgs.get("--user"), mapArgs.get("--pass"), Files.readAllLines(Paths.get(mapArgs.get("--store"))));
		server.start();
		System.out.println("stand-in notification server on http://127.0.0.1:" + server.getPort() + "/, " + server._mapStore.size() + " addresses");
	}

	//-------------------------------------------------
	public void start() throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _iPort), 50);
		HttpContext context = _server.createContext("/", this::serve);
		context.setAuthenticator(new BasicAuthenticator("notify") {
			public boolean checkCredentials(String strUser, String strPass)
			{
				boolean bOk = strUser.equals(_strUser) && strPass.equals(_strPass);
				if (!bOk)
					System.out.println("refused credentials of " + strUser + " -> 401");
				return bOk;
			}
		});
		_server.start();
	}

	//-------------------------------------------------
	public void stop()
	{
		_server.stop(0);
	}

	//-------------------------------------------------
	public int getPort()
	{
		return _server.getAddress().getPort();
	}

	//-------------------------------------------------
	void serve(HttpExchange exchange) throws IOException
	{
		String strQuery = exchange.getRequestURI().getRawQuery();
		String strEmail = (strQuery != null && strQuery.startsWith("email="))
				? URLDecoder.decode(strQuery.substring(6), StandardCharsets.UTF_8) : null;
		String[] strEntry = (strEmail == null) ? null : _mapStore.get(strEmail);
		int iStatus = 404;
		String strBody = "unknown address";
		if (exchange.getRequestURI().getPath().equals(PATH_STATUS) && strEntry != null)
		{
			iStatus = 200;
			strBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MotionEmail>"
					+ "<Email>" + xml(strEntry[0]) + "</Email>"
					+ "<Verified>" + xml(strEntry[1]) + "</Verified>"
					+ "<Enabled>" + xml(strEntry[2]) + "</Enabled>"
					+ "<CountAvailable>" + xml(strEntry[3]) + "</CountAvailable>"
					+ "<LastMotionDatetime>" + (strEntry[4].equals("-") ? "" : xml(strEntry[4].replace('T', ' '))) + "</LastMotionDatetime>"
					+ "<LastEmailStatusDescr>" + (strEntry.length > 5 ? xml(strEntry[5]) : "") + "</LastEmailStatusDescr>"
					+ "</MotionEmail>\n";
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + iStatus);
		byte[] body = strBody.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", iStatus == 200 ? "text/xml; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(iStatus, body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	//-------------------------------------------------
	static String xml(String str)
	{
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
