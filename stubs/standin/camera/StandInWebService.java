/*
 * Stand-in for the Blink camera cloud service (its login host and region hosts), so CameraBlink can
 * be run against this machine: HTTPS on loopback with a self-signed key made by the JDK's keytool
 * (the drivers accept every certificate). The driver's fixed hosts are pointed here by the setting
 * webcamdrivers.hosts (README). Plain JDK, no Android classes.
 *
 *   mvn -B -q compile    (builds the stand-ins into target/classes with the app; JCODEC as in the README)
 *   java -cp target/classes:$JCODEC standin.camera.StandInWebService --port 8443 --user me@example.com --pass secret
 *
 * The account (--user and --pass as e-mail and password) has one onboarded network with one camera:
 *   POST /login                            {"email", "password"} JSON: a new token and region "prod",
 *                                          or the message "Invalid credentials"
 *   GET  /networks                         the account's network summary
 *   GET  /network/N/homescreen             its devices, the camera with its thumbnail path
 *   POST /network/N/camera/C/thumbnail     a command that takes a new thumbnail (a new path)
 *   POST /network/N/arm, /disarm           a command
 *   GET  /network/N/command/ID             the command's state: complete and succeeded
 *   GET  <thumbnail path>.jpg              a generated JPEG
 * Every request but the login needs a token of a login in its TOKEN_AUTH header, else 401. Other
 * paths are answered as StandInCamera answers them.
 */
package standin.camera;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInWebService extends StandInCamera
{
	static final String NETWORK = "/network/1";
	static final String CAMERA = NETWORK + "/camera/1";

	final Set<String> _setTokens = ConcurrentHashMap.newKeySet();
	final Set<String> _setCommands = ConcurrentHashMap.newKeySet();
	final AtomicInteger _iCommand = new AtomicInteger(100);
	volatile String _strThumbnail = "/media/production/account/1" + CAMERA + "/clip_100";

	//-------------------------------------------------
	/** iPort 0 picks a free port; strUser and strPass are the account's e-mail and password. */
	public StandInWebService(int iPort, String strUser, String strPass)
	{
		super(iPort, strUser, strPass, "any", null);
	}

	//-------------------------------------------------
	public static void main(String[] args) throws Exception
	{
		Map<String, String> mapArgs = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			mapArgs.put(args[i], args[i + 1]);
		StandInWebService service = new StandInWebService(Integer.parseInt(mapArgs.getOrDefault("--port", "8443")), mapArgs.get("--user"), mapArgs.get("--pass"));
		service.start();
		System.out.println("stand-in web service on https://127.0.0.1:" + service.getPort() + "/ account " + service._strUser);
		Thread.currentThread().join();
	}

	//-------------------------------------------------
	@Override
	ServerSocket createServer() throws IOException
	{
		return createTlsServer(_iPort);
	}

	//-------------------------------------------------
	@Override
	boolean answer(OutputStream os, String strMethod, String strTarget, Map<String, String> mapHeaders, byte[] body) throws IOException
	{
		String strPath = strTarget.split("\\?")[0];
		boolean bPost = strMethod.equals("POST");
		if (bPost && strPath.equals("/login"))
		{
			String strBody = new String(body, StandardCharsets.UTF_8);
			if (_strUser.equals(jsonValue(strBody, "email")) && _strPass.equals(jsonValue(strBody, "password")))
			{
				String strToken = Long.toHexString(_random.nextLong());
				_setTokens.add(strToken);
				return json(os, strMethod, strTarget, 200, "{\"authtoken\":{\"authtoken\":\"" + strToken + "\",\"message\":\"auth\"},\"region\":{\"prod\":\"Production\"}}");
			}
			return json(os, strMethod, strTarget, 200, "{\"message\":\"Invalid credentials\"}");
		}
		String strCommand = null;
		if (bPost && (strPath.equals(CAMERA + "/thumbnail") || strPath.equals(NETWORK + "/arm") || strPath.equals(NETWORK + "/disarm")))
			strCommand = Integer.toString(_iCommand.incrementAndGet());
		boolean bCommandState = !bPost && strPath.startsWith(NETWORK + "/command/");
		boolean bThumbnail = !bPost && strPath.startsWith("/media/") && strPath.endsWith(".jpg");
		if (strCommand == null && !bCommandState && !bThumbnail && !strPath.equals("/networks") && !strPath.equals(NETWORK + "/homescreen"))
			return false;
		if (!_setTokens.contains(mapHeaders.getOrDefault("token_auth", "")))
			return json(os, strMethod, strTarget, 401, "{\"message\":\"Unauthorized Access\"}");

		if (strCommand != null)
		{
			_setCommands.add(strCommand);
			if (strPath.endsWith("/thumbnail"))
				_strThumbnail = "/media/production/account/1" + CAMERA + "/clip_" + strCommand;
			return json(os, strMethod, strTarget, 200, "{\"id\":" + strCommand + ",\"network_id\":1,\"state\":\"new\"}");
		}
		if (bCommandState)
		{
			String strId = strPath.substring(strPath.lastIndexOf('/') + 1);
			return _setCommands.contains(strId) ? json(os, strMethod, strTarget, 200, "{\"id\":" + strId + ",\"complete\":true,\"status_msg\":\"Command succeeded\"}")
					: json(os, strMethod, strTarget, 404, "{\"message\":\"Command not found\"}");
		}
		if (bThumbnail)
		{
			log(strMethod + " " + strTarget + " [token ok] -> snapshot");
			writeResponse(os, "HTTP/1.1 200 OK", "", "image/jpeg", makeJpeg());
			return true;
		}
		if (strPath.equals("/networks"))
			return json(os, strMethod, strTarget, 200, "{\"summary\":{\"1\":{\"name\":\"Home\",\"onboarded\":true}},\"networks\":[{\"id\":1,\"name\":\"Home\"}]}");
		return json(os, strMethod, strTarget, 200, "{\"devices\":[{\"device_type\":\"camera\",\"device_id\":1,\"name\":\"Front\",\"thumbnail\":\""
				+ _strThumbnail + "\"}]}");
	}

	//-------------------------------------------------
	/** The JSON string value of strName in strJson (its escapes undone), or null. */
	static String jsonValue(String strJson, String strName)
	{
		Matcher m = Pattern.compile("\"" + strName + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(strJson);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	//-------------------------------------------------
	boolean json(OutputStream os, String strMethod, String strTarget, int iStatus, String strJson) throws IOException
	{
		log(strMethod + " " + strTarget + " -> " + iStatus + " " + strJson);
		writeResponse(os, "HTTP/1.1 " + iStatus + " " + reason(iStatus), "", "application/json", strJson.getBytes(StandardCharsets.UTF_8));
		return true;
	}
}
