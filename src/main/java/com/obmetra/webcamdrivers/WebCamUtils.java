package com.obmetra.webcamdrivers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTP engine of the drivers, over plain sockets (SSL sockets for https): requests in HTTP/1.0
 * or 1.1 (per thread), Basic and Digest authentication, redirects, cookies, POST and multipart
 * POST, response parsing, chunked bodies, MJPEG parts and JPEG decoding, plus the URL, host and
 * port helpers.
 *
 * Ports: a port at or above SSL_PORT_OFFSET is a "save port", the real port plus the flag that the
 * connection uses SSL (getSavePort / getRealPort). A port of 0 or less means the scheme's default.
 */
public class WebCamUtils
{
	static final String LOG_TAG = WebCamUtils.class.getSimpleName();

	public static final String BROWSER_USERAGENT_DEFAULT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0";
	public static final int CONN_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 15000;
	/** Whether sockets reset (SO_LINGER 0) instead of closing gracefully, unless a thread says otherwise. */
	public static boolean g_bDefaultLingerResetConnection = true;

	static final int SSL_PORT_OFFSET = 100000;
	static final int MAX_REDIRECTS = 5;
	static final int MAX_BODY_SIZE = 16 * 1024 * 1024;
	static final byte[] JPEG_SOI = { (byte) 0xFF, (byte) 0xD8 };
	static final byte[] JPEG_EOI = { (byte) 0xFF, (byte) 0xD9 };

	static final ThreadLocal<String> g_strHttpVersion = ThreadLocal.withInitial(() -> "1.0");
	static final ThreadLocal<Boolean> g_bAllowRedirect = ThreadLocal.withInitial(() -> Boolean.TRUE);
	static final ThreadLocal<Boolean> g_bLingerReset = ThreadLocal.withInitial(() -> g_bDefaultLingerResetConnection);
	static final ThreadLocal<Boolean> g_bIgnoreCancelled = ThreadLocal.withInitial(() -> Boolean.FALSE);
	static final ThreadLocal<LastUrlResponse> g_lastUrlResponse = ThreadLocal.withInitial(LastUrlResponse::new);

	static SSLSocketFactory g_sslFactory;

	/** How canConnectToHostPort / canConnectToUrl test a port. */
	public enum TEST_CAMERA_TYPE
	{
		/** A TCP connection is enough. */
		SEND_NO_REQUEST,
		/** A request for a made-up path must get some answer. */
		SEND_JUNK_URL_REQUEST
	}

	/** The outcome of the calling thread's last request (drivers also record their own codes). */
	public static class LastUrlResponse
	{
		String _strUrl;
		int _iStatusCode;
		int _iContentLength = -1;
		String _strContentType;

		public void set(String strUrl, int iStatusCode, int iContentLength, String strContentType)
		{
			_strUrl = strUrl;
			_iStatusCode = iStatusCode;
			_iContentLength = iContentLength;
			_strContentType = strContentType;
		}

		public void set(String strUrl, int iStatusCode, String strContentType)
		{
			set(strUrl, iStatusCode, -1, strContentType);
		}

		public int getStatusCode() { return _iStatusCode; }
	}

	/** Rotates (clockwise degrees) and mirrors frames. */
	public static class RotateMirror
	{
		final int _iRotate;
		final boolean _bMirror;

		public RotateMirror(int iRotate, boolean bMirror)
		{
			_iRotate = ((iRotate % 360) + 360) % 360;
			_bMirror = bMirror;
		}

		//-------------------------------------------------
		/** The turned bitmap (bmp itself when nothing is to be done); bRecycleSource recycles bmp. */
		public Bitmap rotateAndMirror(Bitmap bmp, boolean bRecycleSource)
		{
			if (bmp == null || (_iRotate == 0 && !_bMirror))
			{
				return bmp;
			}
			Matrix matrix = new Matrix();
			if (_bMirror)
			{
				matrix.preScale(-1, 1);
			}
			matrix.postRotate(_iRotate);
			Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			if (bRecycleSource && out != bmp)
			{
				bmp.recycle();
			}
			return out;
		}
	}

	/** A piece of a POST body (written as given, one after the other). */
	public static class PostPart
	{
		final byte[] _buf;
		final int _iOffset;
		final int _iLength;

		public PostPart(byte[] buf, int iLength)
		{
			this(buf, 0, iLength);
		}

		public PostPart(byte[] buf, int iOffset, int iLength)
		{
			_buf = buf;
			_iOffset = iOffset;
			_iLength = iLength;
		}
	}

	/** Lets a driver take over MJPEG parts that are not pictures (audio) and adjust picture bytes. */
	public interface BitmapPreDecoder
	{
		/** The bytes to decode, given the bytes read. */
		byte[] preDecode(byte[] buf);

		/**
		 * Called with each part's header before its data is read; returns null to leave the part to
		 * the picture reader, or a bitmap after consuming the part itself.
		 */
		Bitmap customReadBitmapFromInputStream(String strHeader, int iMaxSize, InputStream is, boolean bCloseOnRead,
				int iSubSample, byte[] endMarker) throws IOException;
	}

	/** An open HTTP connection after its status line and headers: the body comes from getInputStream(). */
	public static class CreateSocketResponse
	{
		Socket _socket;
		InputStream _is;
		OutputStream _os;
		String _strUrl;
		int _iStatusCode = -1;
		List<Header> _responseHeaders = new ArrayList<Header>();

		void attach(Socket socket) throws IOException
		{
			_socket = socket;
			_is = new BufferedInputStream(socket.getInputStream(), ResourceUtils.READBUF_SIZE);
			_os = socket.getOutputStream();
		}

		public int getStatusCode() { return _iStatusCode; }
		public List<Header> getResponseHeadersMap() { return _responseHeaders; }
		/** The raw (buffered) stream after the headers; a chunked body is left chunked. */
		public InputStream getInputStream() { return _is; }
		public OutputStream getOutputStream() { return _os; }
		/** Content-Length, or -1. */
		public int getContentLength() { return toInt(getHeaderValue(_responseHeaders, "Content-Length"), -1); }
		public String getContentType() { return getHeaderValue(_responseHeaders, "Content-Type"); }

		public void close()
		{
			if (_socket != null)
			{
				try
				{
					_socket.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/** scheme://[user:pass@]host[:port][path]; the user part is kept in rewritten URLs, never sent. */
	static class UrlParts
	{
		String _strScheme;
		String _strUserInfo;
		String _strHost;
		int _iPort = -1;
		String _strPath = "";

		//-------------------------------------------------
		/** null when there is no host */
		static UrlParts parse(String strUrl)
		{
			if (strUrl == null)
			{
				return null;
			}
			UrlParts url = new UrlParts();
			int iStart = strUrl.indexOf("://");
			url._strScheme = (iStart > 0) ? strUrl.substring(0, iStart).toLowerCase(Locale.US) : "http";
			iStart = (iStart > 0) ? iStart + 3 : 0;
			int iEnd = iStart;
			while (iEnd < strUrl.length() && "/?#".indexOf(strUrl.charAt(iEnd)) < 0)
			{
				iEnd++;
			}
			url._strPath = strUrl.substring(iEnd);
			String strAuthority = strUrl.substring(iStart, iEnd);
			int iAt = strAuthority.lastIndexOf('@');
			url._strUserInfo = (iAt >= 0) ? strAuthority.substring(0, iAt) : null;
			strAuthority = strAuthority.substring(iAt + 1);
			int iColon = strAuthority.startsWith("[") ? strAuthority.indexOf(':', strAuthority.indexOf(']')) : strAuthority.lastIndexOf(':');
			if (iColon >= 0)
			{
				url._iPort = toInt(strAuthority.substring(iColon + 1), -1);
				strAuthority = strAuthority.substring(0, iColon);
			}
			url._strHost = strAuthority;
			return strAuthority.isEmpty() ? null : url;
		}

		boolean isSecure() { return _strScheme.equals("https") || _strScheme.equals("rtsps") || _strScheme.equals("wss"); }

		int getDefaultPort()
		{
			switch (_strScheme)
			{
				case "https": case "wss": return 443;
				case "rtsp": return 554;
				case "rtsps": return 322;
				case "rtmp": return 1935;
				default: return 80;
			}
		}

		int getPortOrDefault() { return (_iPort > 0) ? _iPort : getDefaultPort(); }

		String getRequestPath() { return _strPath.startsWith("/") ? _strPath : "/" + _strPath; }

		@Override
		public String toString()
		{
			return _strScheme + "://" + ((_strUserInfo != null) ? _strUserInfo + "@" : "") + _strHost + ((_iPort > 0) ? ":" + _iPort : "") + _strPath;
		}
	}

	//-------------------------------------------------
	// thread state
	//-------------------------------------------------
	/** True when the thread was interrupted, unless the thread set setIgnoreThreadCancelled(true). */
	public static boolean isThreadCancelled()
	{
		return !g_bIgnoreCancelled.get() && Thread.currentThread().isInterrupted();
	}

	//-------------------------------------------------
	/** Lets this thread's requests go out (e.g. logouts in cleanup) although it was interrupted. */
	public static void setIgnoreThreadCancelled(boolean bIgnore)
	{
		g_bIgnoreCancelled.set(bIgnore);
	}

	//-------------------------------------------------
	/** Whether this thread's requests follow redirects (default true). */
	public static void setAllowRedirect(boolean bAllow)
	{
		g_bAllowRedirect.set(bAllow);
	}

	//-------------------------------------------------
	/** Whether this thread's new sockets reset (SO_LINGER 0) when closed. */
	public static void setLingerResetConnection(boolean bLingerReset)
	{
		g_bLingerReset.set(bLingerReset);
	}

	//-------------------------------------------------
	/** "1.0" (default) or "1.1" for this thread's requests. */
	public static void setThreadLocalHttpVersion(String strVersion)
	{
		g_strHttpVersion.set((strVersion == null) ? "1.0" : strVersion);
	}

	//-------------------------------------------------
	public static String getThreadLocalHttpVersion()
	{
		return g_strHttpVersion.get();
	}

	//-------------------------------------------------
	public static LastUrlResponse getLastUrlResponse()
	{
		return g_lastUrlResponse.get();
	}

	//-------------------------------------------------
	// URL, host and port helpers
	//-------------------------------------------------
	/**
	 * Splits a URL: the host (IPv6 keeps its brackets), the port written in the URL or else
	 * iDefaultPort, and whether the scheme is a secure one. Any of the Ptrs may be null.
	 * @return false when the URL has no host
	 */
	public static boolean getHostAndPortFromUrl(String strUrl, int iDefaultPort, Ptr<String> pHost, Ptr<Integer> pPort, Ptr<Boolean> pSsl)
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (pHost != null)
		{
			pHost.set((url == null) ? null : url._strHost);
		}
		if (pPort != null)
		{
			pPort.set((url == null || url._iPort <= 0) ? iDefaultPort : url._iPort);
		}
		if (pSsl != null)
		{
			pSsl.set(url != null && url.isSecure());
		}
		return url != null;
	}

	//-------------------------------------------------
	/** Path, query and fragment of a URL ("/" when it has none). */
	public static String getUrlPathAndBeyond(String strUrl)
	{
		UrlParts url = UrlParts.parse(strUrl);
		return (url == null) ? null : url.getRequestPath();
	}

	//-------------------------------------------------
	public static String changeHost(String strUrl, String strHost)
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (url == null || strHost == null)
		{
			return strUrl;
		}
		url._strHost = strHost;
		return url.toString();
	}

	//-------------------------------------------------
	/** Sets the URL's port; 0 or less removes it. */
	public static String changePort(String strUrl, int iPort)
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (url == null)
		{
			return strUrl;
		}
		url._iPort = iPort;
		return url.toString();
	}

	//-------------------------------------------------
	/**
	 * Gives a URL without a port an explicit one: iPort, or with iPort <= 0 the scheme's default,
	 * so the port stays when the scheme is changed later (http to rtsp).
	 */
	public static String replaceDefaultPort(String strUrl, int iPort)
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (url == null || url._iPort > 0)
		{
			return strUrl;
		}
		url._iPort = (iPort > 0) ? iPort : url.getDefaultPort();
		return url.toString();
	}

	//-------------------------------------------------
	/** The same scheme, host and port with another path (and query). */
	public static String replaceUrlPath(String strUrl, String strPath)
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (url == null)
		{
			return strUrl;
		}
		url._strPath = (strPath == null) ? "" : (strPath.startsWith("/") ? strPath : "/" + strPath);
		return url.toString();
	}

	//-------------------------------------------------
	public static String replaceUrlScheme(String strUrl, String strScheme)
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (url == null)
		{
			return strUrl;
		}
		url._strScheme = strScheme;
		return url.toString();
	}

	//-------------------------------------------------
	/**
	 * The URL as http or https (https when the URL was secure or the port is a save port with SSL)
	 * on the given port; a port of 0 or less leaves the scheme's default.
	 */
	public static String changeToOptionalHttpAndPort(String strUrl, int iPort)
	{
		return changeToSchemeAndPort(strUrl, iPort, false);
	}

	//-------------------------------------------------
	/**
	 * As changeToOptionalHttpAndPort for an RTSP port: rtsp/rtsps URLs stay RTSP, others become
	 * http/https for the RTSP conversion; a port of 0 or less leaves the scheme's default (554 once
	 * the URL becomes rtsp).
	 */
	public static String changeToOptionalRtspTcpUdpAndPort(String strUrl, int iPort)
	{
		return changeToSchemeAndPort(strUrl, iPort, true);
	}

	//-------------------------------------------------
	static String changeToSchemeAndPort(String strUrl, int iPort, boolean bKeepRtsp)
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (url == null)
		{
			return strUrl;
		}
		boolean bSsl = url.isSecure() || iPort >= SSL_PORT_OFFSET;
		boolean bRtsp = bKeepRtsp && url._strScheme.startsWith("rtsp");
		url._strScheme = (bRtsp ? "rtsp" : "http") + (bSsl ? "s" : "");
		url._iPort = (iPort >= SSL_PORT_OFFSET) ? iPort - SSL_PORT_OFFSET : iPort;
		return url.toString();
	}

	//-------------------------------------------------
	/**
	 * The real port of a (save) port. A save port with SSL sets pSsl to true; otherwise pSsl keeps
	 * its value (false when it had none).
	 */
	public static int getRealPort(int iPort, Ptr<Boolean> pSsl)
	{
		boolean bSsl = iPort >= SSL_PORT_OFFSET;
		if (pSsl != null && (bSsl || pSsl.get() == null))
		{
			pSsl.set(bSsl);
		}
		return bSsl ? iPort - SSL_PORT_OFFSET : iPort;
	}

	//-------------------------------------------------
	/** A port with its SSL flag in one number (a port of 0 or less becomes 80 or 443). */
	public static int getSavePort(int iPort, boolean bSsl)
	{
		if (iPort <= 0)
		{
			iPort = bSsl ? 443 : 80;
		}
		return bSsl ? iPort + SSL_PORT_OFFSET : iPort;
	}

	//-------------------------------------------------
	// sockets
	//-------------------------------------------------
	public static Socket createSocketAndConnect(String strHost, int iPort, boolean bSsl, int iConnTimeout, int iReadTimeout) throws IOException
	{
		return connect(-1, false, strHost, iPort, bSsl, iConnTimeout, iReadTimeout);
	}

	//-------------------------------------------------
	/** Connects to the URL's host and port (iDefaultPort when it has none, else the scheme's). */
	public static Socket createSocketAndConnect(String strUrl, int iDefaultPort, int iConnTimeout, int iReadTimeout) throws IOException
	{
		return createSocketAndConnect(-1, strUrl, iDefaultPort, iConnTimeout, iReadTimeout, false);
	}

	//-------------------------------------------------
	/** As above, bound to iLocalPort when it is above 0. */
	public static Socket createSocketAndConnect(int iLocalPort, String strUrl, int iDefaultPort, int iConnTimeout, int iReadTimeout, boolean bReuseAddress) throws IOException
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (url == null)
		{
			throw new MalformedURLException(strUrl);
		}
		int iPort = (url._iPort > 0) ? url._iPort : iDefaultPort;
		return connect(iLocalPort, bReuseAddress, url._strHost, (iPort > 0) ? iPort : url.getDefaultPort(), url.isSecure(),
				iConnTimeout, iReadTimeout);
	}

	//-------------------------------------------------
	static Socket connect(int iLocalPort, boolean bReuseAddress, String strHost, int iPort, boolean bSsl, int iConnTimeout, int iReadTimeout) throws IOException
	{
		if (isThreadCancelled())
		{
			throw new InterruptedIOException("thread cancelled");
		}
		if (iPort >= SSL_PORT_OFFSET)
		{
			iPort -= SSL_PORT_OFFSET;
			bSsl = true;
		}
		if (iPort <= 0)
		{
			iPort = bSsl ? 443 : 80;
		}
		String strAddress = (strHost != null && strHost.startsWith("[") && strHost.endsWith("]")) ? strHost.substring(1, strHost.length() - 1) : strHost;
		String strPointed = getPointedHost(strHost);
		if (strPointed != null)
		{
			strAddress = strPointed.substring(0, strPointed.lastIndexOf(':'));
			iPort = Integer.parseInt(strPointed.substring(strPointed.lastIndexOf(':') + 1));
		}
		Socket socket = new Socket();
		try
		{
			if (bReuseAddress)
			{
				socket.setReuseAddress(true);
			}
			if (iLocalPort > 0)
			{
				socket.bind(new InetSocketAddress(iLocalPort));
			}
			socket.connect(new InetSocketAddress(strAddress, iPort), iConnTimeout);
			socket.setSoTimeout(iReadTimeout);
			socket.setTcpNoDelay(true);
			if (g_bLingerReset.get())
			{
				socket.setSoLinger(true, 0);
			}
			if (!bSsl)
			{
				return socket;
			}
			SSLSocket sslSocket = (SSLSocket) getSslFactory().createSocket(socket, strAddress, iPort, true);
			sslSocket.setSoTimeout(iReadTimeout);
			sslSocket.startHandshake();
			return sslSocket;
		}
		catch (IOException | RuntimeException e)
		{
			socket.close();
			throw e;
		}
	}

	//-------------------------------------------------
	/**
	 * The "host:port" that a run or test points strHost at, e.g. a stand-in on this machine for a
	 * host the code names: the setting (system property) webcamdrivers.hosts holds
	 * "name=host:port" entries separated by commas. Null when strHost is not among them.
	 */
	static String getPointedHost(String strHost)
	{
		for (String strEntry : System.getProperty("webcamdrivers.hosts", "").split(","))
		{
			int iEquals = strEntry.indexOf('=');
			if (iEquals > 0 && strEntry.substring(0, iEquals).trim().equalsIgnoreCase(strHost))
			{
				return strEntry.substring(iEquals + 1).trim();
			}
		}
		return null;
	}

	//-------------------------------------------------
	/** Cameras mostly have self-signed certificates: every certificate is accepted. */
	static synchronized SSLSocketFactory getSslFactory() throws IOException
	{
		if (g_sslFactory == null)
		{
			try
			{
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager()
				{
					public void checkClientTrusted(X509Certificate[] chain, String strAuthType) {}
					public void checkServerTrusted(X509Certificate[] chain, String strAuthType) {}
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				} }, null);
				g_sslFactory = context.getSocketFactory();
			}
			catch (Exception e)
			{
				throw new IOException("no SSL", e);
			}
		}
		return g_sslFactory;
	}

	//-------------------------------------------------
	public static void close(CreateSocketResponse response)
	{
		if (response != null)
		{
			response.close();
		}
	}

	//-------------------------------------------------
	/** Whether host:port accepts a connection (and answers a request for a made-up path, if asked). */
	public static boolean canConnectToHostPort(String strHost, int iPort, boolean bSsl, TEST_CAMERA_TYPE type)
	{
		Socket socket = null;
		try
		{
			socket = connect(-1, false, strHost, iPort, bSsl, CONN_TIMEOUT, CONN_TIMEOUT);
			if (type == TEST_CAMERA_TYPE.SEND_JUNK_URL_REQUEST)
			{
				socket.getOutputStream().write(("GET /junk" + System.currentTimeMillis() + ".html HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				return socket.getInputStream().read() >= 0;
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			closeSocket(socket);
		}
	}

	//-------------------------------------------------
	/** canConnectToHostPort for the URL's host on iPort (the URL's port when iPort <= 0). */
	public static boolean canConnectToUrl(String strUrl, int iPort, TEST_CAMERA_TYPE type)
	{
		UrlParts url = UrlParts.parse(strUrl);
		return url != null && canConnectToHostPort(url._strHost, (iPort > 0) ? iPort : url.getPortOrDefault(), url.isSecure(), type);
	}

	//-------------------------------------------------
	static void closeSocket(Socket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	//-------------------------------------------------
	// requests
	//-------------------------------------------------
	/** The value for "Authorization: Basic ...", or null without a username. */
	public static String getBasicAuthString(String strUsername, String strPassword)
	{
		if (strUsername == null || strUsername.isEmpty())
		{
			return null;
		}
		String str = strUsername + ":" + ((strPassword == null) ? "" : strPassword);
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	//-------------------------------------------------
	/** Request headers as a desktop Firefox sends them (a new list each call). */
	public static List<Header> getFirefoxRequestHeader()
	{
		List<Header> headers = new ArrayList<Header>();
		headers.add(new Header("User-Agent", BROWSER_USERAGENT_DEFAULT));
		headers.add(new Header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
		headers.add(new Header("Accept-Language", "en-US,en;q=0.5"));
		return headers;
	}

	//-------------------------------------------------
	/**
	 * The request line and headers for strUrl, ending with the empty line, then strPost when given;
	 * the Ptrs (may be null) receive the host, port and SSL flag to connect to.
	 */
	public static StringBuilder getHttpRequestAndHeaders(String strUrl, Ptr<String> pHost, Ptr<Integer> pPort, Ptr<Boolean> pSsl,
			String strUsername, String strPassword, String strMethod, String strHttpVersion, List<Header> headers, String strPost)
			throws MalformedURLException
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (url == null)
		{
			throw new MalformedURLException(strUrl);
		}
		getHostAndPortFromUrl(strUrl, url.getDefaultPort(), pHost, pPort, pSsl);
		byte[] post = (strPost == null) ? null : strPost.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = buildRequest(strUrl, url, strUsername, strPassword, strMethod, strHttpVersion, headers, (post == null) ? -1 : post.length);
		if (strPost != null)
		{
			sb.append(strPost);
		}
		return sb;
	}

	//-------------------------------------------------
	static StringBuilder buildRequest(String strUrl, UrlParts url, String strUsername, String strPassword, String strMethod,
			String strHttpVersion, List<Header> headers, int iBodyLength)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(strMethod).append(' ').append(url.getRequestPath()).append(" HTTP/").append((strHttpVersion == null) ? "1.0" : strHttpVersion).append("\r\n");
		sb.append("Host: ").append(url._strHost);
		if (url._iPort > 0 && url._iPort != url.getDefaultPort())
		{
			sb.append(':').append(url._iPort);
		}
		sb.append("\r\n");
		if (getHeaderValue(headers, "Authorization") == null && strUsername != null && !strUsername.isEmpty())
		{
			String strDigest = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, strUsername, strPassword, strMethod));
			sb.append("Authorization: ").append((strDigest != null) ? "Digest " + strDigest : "Basic " + getBasicAuthString(strUsername, strPassword)).append("\r\n");
		}
		if (getHeaderValue(headers, "User-Agent") == null)
		{
			sb.append("User-Agent: ").append(BROWSER_USERAGENT_DEFAULT).append("\r\n");
		}
		if (headers != null)
		{
			for (Header header : headers)
			{
				sb.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
			}
		}
		if (iBodyLength >= 0)
		{
			if (getHeaderValue(headers, "Content-Type") == null)
			{
				sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
			}
			if (getHeaderValue(headers, "Content-Length") == null)
			{
				sb.append("Content-Length: ").append(iBodyLength).append("\r\n");
			}
		}
		sb.append("\r\n");
		return sb;
	}

	//-------------------------------------------------
	/**
	 * Sends one request and reads the status and headers, answering a Digest challenge and
	 * following redirects (when this thread allows them). A live connection of reuse is used for
	 * the first try; reuse itself is updated and returned when given.
	 */
	static CreateSocketResponse request(CreateSocketResponse reuse, String strUrl, String strUsername, String strPassword,
			List<Header> headers, int iTimeout, byte[] body, List<PostPart> postParts, boolean bSetLastUrlResponse) throws IOException
	{
		CreateSocketResponse response = (reuse != null) ? reuse : new CreateSocketResponse();
		boolean bReuse = reuse != null && reuse._socket != null && !reuse._socket.isClosed();
		boolean bDigestAnswered = false;
		int iRedirects = 0;
		String strMethod = (body != null || postParts != null) ? "POST" : "GET";
		try
		{
			while (true)
			{
				UrlParts url = UrlParts.parse(strUrl);
				if (url == null)
				{
					throw new MalformedURLException(strUrl);
				}
				if (!bReuse)
				{
					response.close();
					int iConnTimeout = (iTimeout > 0) ? Math.min(CONN_TIMEOUT, iTimeout) : CONN_TIMEOUT;
					response.attach(connect(-1, false, url._strHost, url.getPortOrDefault(), url.isSecure(), iConnTimeout, iTimeout));
				}
				bReuse = false;

				int iBodyLength = (body != null) ? body.length : -1;
				if (postParts != null)
				{
					iBodyLength = 0;
					for (PostPart part : postParts)
					{
						iBodyLength += part._iLength;
					}
				}
				StringBuilder sb = buildRequest(strUrl, url, strUsername, strPassword, strMethod, g_strHttpVersion.get(), headers, iBodyLength);
				OutputStream os = response._os;
				os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				if (body != null)
				{
					os.write(body);
				}
				if (postParts != null)
				{
					for (PostPart part : postParts)
					{
						os.write(part._buf, part._iOffset, part._iLength);
					}
				}
				os.flush();

				int iStatusCode = readStatusCode(response._is);
				String strHeaders = readResponseHeaders(response._is);
				while (iStatusCode == 100)
				{// 100 Continue comes before the real status
					iStatusCode = readStatusCode(response._is);
					strHeaders = readResponseHeaders(response._is);
				}
				if (iStatusCode < 0)
				{
					throw new IOException("no HTTP response from " + url._strHost);
				}
				response._strUrl = strUrl;
				response._iStatusCode = iStatusCode;
				response._responseHeaders = getHeaders(strHeaders);

				String strLocation = getHeaderValue(response._responseHeaders, "Location");
				if (iStatusCode == 401 && !bDigestAnswered && strUsername != null && !strUsername.isEmpty()
						&& DigestAuthUtils.storeDigestCacheForResponse(strUrl, strUsername, strPassword, strMethod, strHeaders) != null)
				{// answer the (new) challenge once
					bDigestAnswered = true;
					continue;
				}
				if (iStatusCode >= 301 && iStatusCode <= 308 && iStatusCode != 304 && iStatusCode != 305 && strLocation != null
						&& g_bAllowRedirect.get() && iRedirects++ < MAX_REDIRECTS)
				{
					strUrl = resolveLocation(url, strLocation);
					if (iStatusCode == 303 || ((iStatusCode == 301 || iStatusCode == 302) && strMethod.equals("POST")))
					{
						strMethod = "GET";
						body = null;
						postParts = null;
					}
					bDigestAnswered = false;
					continue;
				}
				if (bSetLastUrlResponse)
				{
					getLastUrlResponse().set(strUrl, iStatusCode, response.getContentLength(), response.getContentType());
				}
				return response;
			}
		}
		catch (IOException e)
		{// a connection opened here is not handed on; reuse stays the caller's to close
			if (reuse == null)
			{
				response.close();
			}
			throw e;
		}
	}

	//-------------------------------------------------
	static String resolveLocation(UrlParts base, String strLocation)
	{
		if (strLocation.contains("://"))
		{
			return strLocation;
		}
		String strRoot = base._strScheme + "://" + base._strHost + ((base._iPort > 0) ? ":" + base._iPort : "");
		if (strLocation.startsWith("/"))
		{
			return strRoot + strLocation;
		}
		String strPath = base.getRequestPath();
		int iQuery = strPath.indexOf('?');
		if (iQuery >= 0)
		{
			strPath = strPath.substring(0, iQuery);
		}
		return strRoot + strPath.substring(0, strPath.lastIndexOf('/') + 1) + strLocation;
	}

	//-------------------------------------------------
	/** The body of a response: chunked, Content-Length or up to the end of the stream. */
	static byte[] readBody(CreateSocketResponse response) throws IOException
	{
		if (response._iStatusCode == 204 || response._iStatusCode == 304)
		{
			return new byte[0];
		}
		if (containsIgnoreCase(getHeaderValue(response._responseHeaders, "Transfer-Encoding"), "chunked"))
		{
			byte[] buf = ResourceUtils.readFromInputStreamChunked(response._is, MAX_BODY_SIZE, null);
			if (buf == null)
			{
				throw new IOException("broken chunked body");
			}
			return buf;
		}
		int iContentLength = response.getContentLength();
		return (iContentLength == 0) ? new byte[0] : readData(response._is, null, iContentLength, null);
	}

	//-------------------------------------------------
	/**
	 * Opens a connection, sends the request (GET, or POST of strPost) and reads status and headers.
	 * @param bSetLastUrlResponse record the outcome in getLastUrlResponse()
	 */
	public static CreateSocketResponse createSocketResponse(String strUrl, String strUsername, String strPassword, List<Header> headers,
			int iTimeout, String strPost, boolean bSetLastUrlResponse) throws IOException
	{
		return request(null, strUrl, strUsername, strPassword, headers, iTimeout,
				(strPost == null) ? null : strPost.getBytes(StandardCharsets.UTF_8), null, bSetLastUrlResponse);
	}

	//-------------------------------------------------
	/**
	 * As above with a POST body of parts (GET when null); with reuse, the request goes out on
	 * reuse's connection while it is open (HTTP/1.1 keep-alive) and reuse is updated and returned.
	 */
	public static CreateSocketResponse createSocketResponse(CreateSocketResponse reuse, String strUrl, String strUsername, String strPassword,
			List<Header> headers, int iTimeout, List<PostPart> postParts, boolean bSetLastUrlResponse) throws IOException
	{
		return request(reuse, strUrl, strUsername, strPassword, headers, iTimeout, null, postParts, bSetLastUrlResponse);
	}

	//-------------------------------------------------
	/**
	 * Connects and sends the request (GET, or POST of strPost) without reading anything: the
	 * caller reads the status, headers and body from the socket.
	 */
	public static Socket createSocketManual(String strUrl, String strUsername, String strPassword, List<Header> headers, int iTimeout,
			String strPost) throws IOException
	{
		UrlParts url = UrlParts.parse(strUrl);
		if (url == null)
		{
			throw new MalformedURLException(strUrl);
		}
		Socket socket = connect(-1, false, url._strHost, url.getPortOrDefault(), url.isSecure(), (iTimeout > 0) ? Math.min(CONN_TIMEOUT, iTimeout) : CONN_TIMEOUT, iTimeout);
		try
		{
			byte[] post = (strPost == null) ? null : strPost.getBytes(StandardCharsets.UTF_8);
			StringBuilder sb = buildRequest(strUrl, url, strUsername, strPassword, (post == null) ? "GET" : "POST",
					g_strHttpVersion.get(), headers, (post == null) ? -1 : post.length);
			OutputStream os = socket.getOutputStream();
			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			if (post != null)
			{
				os.write(post);
			}
			os.flush();
			return socket;
		}
		catch (IOException e)
		{
			closeSocket(socket);
			throw e;
		}
	}

	//-------------------------------------------------
	/**
	 * Requests strUrl and returns its body (null on failure or a status of 400 and above); a
	 * redirect that is not followed gives its own body. responseHeaders (may be null) receives the
	 * response headers.
	 */
	static byte[] loadBytes(String strUrl, String strUsername, String strPassword, List<Header> headers, int iTimeout, byte[] body,
			List<Header> responseHeaders)
	{
		CreateSocketResponse response = null;
		try
		{
			response = request(null, strUrl, strUsername, strPassword, headers, iTimeout, body, null, true);
			if (responseHeaders != null)
			{
				responseHeaders.addAll(response._responseHeaders);
			}
			if (response._iStatusCode < 200 || response._iStatusCode >= 400)
			{
				return null;
			}
			return readBody(response);
		}
		catch (IOException e)
		{
			Log.d(LOG_TAG, "request failed: " + e);
			if (response == null)
			{
				getLastUrlResponse().set(strUrl, -1, null);
			}
			return null;
		}
		finally
		{
			close(response);
		}
	}

	//-------------------------------------------------
	static String loadText(String strUrl, String strUsername, String strPassword, List<Header> headers, int iTimeout, byte[] body,
			List<Header> responseHeaders)
	{
		List<Header> received = new ArrayList<Header>();
		byte[] buf = loadBytes(strUrl, strUsername, strPassword, headers, iTimeout, body, received);
		if (responseHeaders != null)
		{
			responseHeaders.addAll(received);
		}
		if (buf == null)
		{
			return null;
		}
		Charset charset = StandardCharsets.UTF_8;
		String strContentType = getHeaderValue(received, "Content-Type");
		int iCharset = (strContentType == null) ? -1 : strContentType.toLowerCase(Locale.US).indexOf("charset=");
		if (iCharset >= 0)
		{
			try
			{
				charset = Charset.forName(strContentType.substring(iCharset + 8).split(";")[0].replace("\"", "").trim());
			}
			catch (RuntimeException e)
			{
			}
		}
		return new String(buf, charset);
	}

	//-------------------------------------------------
	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, int iTimeout)
	{
		return loadText(strUrl, strUsername, strPassword, null, iTimeout, null, null);
	}

	//-------------------------------------------------
	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> headers, int iTimeout)
	{
		return loadText(strUrl, strUsername, strPassword, headers, iTimeout, null, null);
	}

	//-------------------------------------------------
	/** The page text, or null; responseHeaders (may be null) receives the response headers. */
	public static String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> headers, int iTimeout,
			List<Header> responseHeaders)
	{
		return loadText(strUrl, strUsername, strPassword, headers, iTimeout, null, responseHeaders);
	}

	//-------------------------------------------------
	public static String loadWebCamText(String strUrl, String strUsername, String strPassword)
	{
		return loadText(strUrl, strUsername, strPassword, null, READ_TIMEOUT, null, null);
	}

	//-------------------------------------------------
	public static String loadWebCamText(String strUrl, String strUsername, String strPassword, List<Header> headers, int iTimeout)
	{
		return loadText(strUrl, strUsername, strPassword, headers, iTimeout, null, null);
	}

	//-------------------------------------------------
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, int iTimeout, String strPost)
	{
		return postWebCamTextManual(strUrl, strUsername, strPassword, null, iTimeout, strPost, null);
	}

	//-------------------------------------------------
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> headers, int iTimeout,
			String strPost)
	{
		return postWebCamTextManual(strUrl, strUsername, strPassword, headers, iTimeout, strPost, null);
	}

	//-------------------------------------------------
	/** POSTs strPost (form-urlencoded unless headers name a Content-Type) and returns the reply text, or null. */
	public static String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> headers, int iTimeout,
			String strPost, List<Header> responseHeaders)
	{
		byte[] body = ((strPost == null) ? "" : strPost).getBytes(StandardCharsets.UTF_8);
		return loadText(strUrl, strUsername, strPassword, headers, iTimeout, body, responseHeaders);
	}

	//-------------------------------------------------
	/** POSTs params as multipart/form-data and returns the reply text, or null. */
	public static String postWebCamTextManualMultipartFormData(String strUrl, String strUsername, String strPassword,
			Map<String, String> params, List<Header> headers, int iTimeout)
	{
		String strBoundary = "----FormBoundary" + Long.toHexString(System.nanoTime());
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			sb.append("--").append(strBoundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n")
				.append((entry.getValue() == null) ? "" : entry.getValue()).append("\r\n");
		}
		sb.append("--").append(strBoundary).append("--\r\n");
		List<Header> allHeaders = new ArrayList<Header>();
		if (headers != null)
		{
			allHeaders.addAll(headers);
		}
		allHeaders.add(new Header("Content-Type", "multipart/form-data; boundary=" + strBoundary));
		return loadText(strUrl, strUsername, strPassword, allHeaders, iTimeout, sb.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	//-------------------------------------------------
	/** The body bytes, or null. */
	public static byte[] loadWebCamBinaryManual(String strUrl, String strUsername, String strPassword)
	{
		return loadBytes(strUrl, strUsername, strPassword, null, READ_TIMEOUT, null, null);
	}

	//-------------------------------------------------
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown)
	{
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown, null, null, null);
	}

	//-------------------------------------------------
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown, byte[] endMarker,
			List<Header> headers)
	{
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown, endMarker, headers, null);
	}

	//-------------------------------------------------
	/**
	 * One picture from strUrl, decoded with sample size iScaleDown, or null. A multipart (MJPEG)
	 * answer gives its first part, read up to endMarker (the response's boundary when endMarker is
	 * null or empty). responseHeaders (may be null) receives the response headers.
	 */
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iScaleDown, byte[] endMarker,
			List<Header> headers, List<Header> responseHeaders)
	{
		CreateSocketResponse response = null;
		try
		{
			response = request(null, strUrl, strUsername, strPassword, headers, READ_TIMEOUT, null, null, true);
			if (responseHeaders != null)
			{
				responseHeaders.addAll(response._responseHeaders);
			}
			if (response._iStatusCode < 200 || response._iStatusCode >= 300)
			{
				return null;
			}
			if (containsIgnoreCase(response.getContentType(), "multipart"))
			{
				byte[] marker = (endMarker == null || endMarker.length == 0) ? CameraUtils.getEndMarkerFromHeaders(response._responseHeaders, JPEG_EOI) : endMarker;
				return readBitmapFromInputStreamMjpeg(response._is, false, iScaleDown, marker, null, 0);
			}
			byte[] buf = readBody(response);
			return (buf == null) ? null : decodeFrame(buf, buf.length, iScaleDown);
		}
		catch (IOException e)
		{
			Log.d(LOG_TAG, "bitmap request failed: " + e);
			if (response == null)
			{
				getLastUrlResponse().set(strUrl, -1, null);
			}
			return null;
		}
		finally
		{
			close(response);
		}
	}

	//-------------------------------------------------
	/** The status code of a GET of strUrl, or -1 when it could not be made. */
	public static int getStatusCode(String strUrl, String strUsername, String strPassword)
	{
		CreateSocketResponse response = null;
		try
		{
			response = request(null, strUrl, strUsername, strPassword, null, READ_TIMEOUT, null, null, true);
			return response._iStatusCode;
		}
		catch (IOException e)
		{
			getLastUrlResponse().set(strUrl, -1, null);
			return -1;
		}
		finally
		{
			close(response);
		}
	}

	//-------------------------------------------------
	/** The response headers of a GET (POST of strPost when given) of strUrl, or null. */
	public static List<Header> getHeaders(String strUrl, String strUsername, String strPassword, List<Header> headers, String strPost)
	{
		CreateSocketResponse response = null;
		try
		{
			response = request(null, strUrl, strUsername, strPassword, headers, READ_TIMEOUT,
					(strPost == null) ? null : strPost.getBytes(StandardCharsets.UTF_8), null, true);
			return response._responseHeaders;
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			close(response);
		}
	}

	//-------------------------------------------------
	/** The cookie ("a=1; b=2") the server sets for a GET (POST of strPost when given), or null. */
	public static String getCookieManual(String strUrl, String strUsername, String strPassword, String strPost)
	{
		return getCookie(getHeaders(strUrl, strUsername, strPassword, null, strPost));
	}

	//-------------------------------------------------
	/** The name=value pairs of all Set-Cookie headers, joined with "; ", or null. */
	public static String getCookie(List<Header> headers)
	{
		StringBuilder sb = new StringBuilder();
		if (headers != null)
		{
			for (Header header : headers)
			{
				if ("Set-Cookie".equalsIgnoreCase(header.getName()) && header.getValue() != null)
				{
					if (sb.length() > 0)
					{
						sb.append("; ");
					}
					sb.append(header.getValue().split(";")[0].trim());
				}
			}
		}
		return (sb.length() == 0) ? null : sb.toString();
	}

	//-------------------------------------------------
	// response parsing
	//-------------------------------------------------
	/** Reads the status line ("HTTP/1.1 200 OK", also RTSP/1.0); returns the code, or -1. */
	public static int readStatusCode(InputStream is) throws IOException
	{
		String strLine = ResourceUtils.readLine(is);
		for (int i = 0; i < 3 && strLine != null && strLine.isEmpty(); i++)
		{
			strLine = ResourceUtils.readLine(is);
		}
		if (strLine == null || !(strLine.startsWith("HTTP/") || strLine.startsWith("RTSP/")))
		{
			return -1;
		}
		String[] parts = strLine.split(" +");
		return (parts.length > 1) ? toInt(parts[1], -1) : -1;
	}

	//-------------------------------------------------
	/** Reads header lines up to the empty line; returns them, each ending with CRLF. */
	public static String readResponseHeaders(InputStream is) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		String strLine;
		while ((strLine = ResourceUtils.readLine(is)) != null && !strLine.isEmpty())
		{
			sb.append(strLine).append("\r\n");
		}
		return sb.toString();
	}

	//-------------------------------------------------
	/** The "Name: value" lines of a header block as Headers. */
	public static List<Header> getHeaders(String strHeaders)
	{
		List<Header> headers = new ArrayList<Header>();
		if (strHeaders != null)
		{
			for (String strLine : strHeaders.split("\r?\n"))
			{
				int iColon = strLine.indexOf(':');
				if (iColon > 0 && !strLine.startsWith("HTTP/"))
				{
					headers.add(new Header(strLine.substring(0, iColon).trim(), strLine.substring(iColon + 1).trim()));
				}
			}
		}
		return headers;
	}

	//-------------------------------------------------
	/** The first header of that name (case ignored), or null. */
	public static String getHeaderValue(List<Header> headers, String strName)
	{
		if (headers != null)
		{
			for (Header header : headers)
			{
				if (strName.equalsIgnoreCase(header.getName()))
				{
					return header.getValue();
				}
			}
		}
		return null;
	}

	//-------------------------------------------------
	/** The value of the first "Name: value" line of that name (case ignored) in a header block, or null. */
	public static String getHeaderValueFromHeaderBlock(String strHeaders, String strName)
	{
		return getHeaderValue(getHeaders(strHeaders), strName);
	}

	//-------------------------------------------------
	// MJPEG and pictures
	//-------------------------------------------------
	/** The header block of the next multipart part (boundary line and headers), or null. */
	public static String readMjpegHeader(InputStream is) throws IOException
	{
		return readPartHeader(is, null);
	}

	//-------------------------------------------------
	/**
	 * Reads a part header up to its empty line, skipping empty lines before it. With pJpegStarted,
	 * a JPEG start (FF D8) at a line start also ends the header (pJpegStarted[0] = true, the two
	 * bytes are consumed): parts without headers.
	 */
	static String readPartHeader(InputStream is, boolean[] pJpegStarted) throws IOException
	{
		StringBuilder sbHeader = new StringBuilder();
		StringBuilder sbLine = new StringBuilder();
		for (int i = 0; i < 16384; i++)
		{
			int iByte = is.read();
			if (iByte < 0)
			{
				return null;
			}
			if (iByte == 0xFF && pJpegStarted != null && sbLine.length() == 0)
			{
				int iNext = is.read();
				if (iNext == 0xD8)
				{
					pJpegStarted[0] = true;
					return sbHeader.toString();
				}
				if (iNext < 0)
				{
					return null;
				}
				sbLine.append((char) iByte).append((char) iNext);
			}
			else if (iByte == '\n')
			{
				if (sbLine.length() > 0)
				{
					sbHeader.append(sbLine).append("\r\n");
					sbLine.setLength(0);
				}
				else if (sbHeader.length() > 0)
				{
					return sbHeader.toString();
				}
			}
			else if (iByte != '\r')
			{
				sbLine.append((char) iByte);
			}
		}
		return null;
	}

	//-------------------------------------------------
	/**
	 * Reads data: iLength bytes when above 0, else up to endMarker (kept when it is a JPEG end
	 * FF.., dropped when it is a boundary), else to the end of the stream. prefix bytes come first.
	 * @return the data, or null when the stream ended short
	 */
	static byte[] readData(InputStream is, byte[] prefix, int iLength, byte[] endMarker) throws IOException
	{
		int iUsed = (prefix == null) ? 0 : prefix.length;
		byte[] buf = new byte[(iLength > 0) ? Math.max(iLength, iUsed) : Math.max(64 * 1024, iUsed)];
		if (prefix != null)
		{
			System.arraycopy(prefix, 0, buf, 0, iUsed);
		}
		if (iLength > 0)
		{
			int iRead = ResourceUtils.readIntoBuffer(is, buf, iUsed, iLength - iUsed);
			return (iUsed + Math.max(iRead, 0) == iLength) ? buf : null;
		}
		boolean bMarker = endMarker != null && endMarker.length > 0;
		while (true)
		{
			if (iUsed == buf.length)
			{
				if (buf.length >= MAX_BODY_SIZE)
				{
					throw new IOException("data too large");
				}
				buf = Arrays.copyOf(buf, buf.length * 2);
			}
			if (!bMarker)
			{
				int iRead = is.read(buf, iUsed, buf.length - iUsed);
				if (iRead < 0)
				{
					return Arrays.copyOf(buf, iUsed);
				}
				iUsed += iRead;
				continue;
			}
			int iByte = is.read();
			if (iByte < 0)
			{
				return null;
			}
			buf[iUsed++] = (byte) iByte;
			if (iUsed >= endMarker.length && ResourceUtils.matchesAt(buf, iUsed - endMarker.length, endMarker, endMarker.length))
			{
				return Arrays.copyOf(buf, (endMarker[0] == (byte) 0xFF) ? iUsed : iUsed - endMarker.length);
			}
		}
	}

	//-------------------------------------------------
	/**
	 * Reads the next part of an MJPEG stream and decodes its picture. With iJpegSize above 0 the
	 * stream holds just one picture of that size (no part header). preDecoder (may be null) may take
	 * over parts that are not pictures.
	 */
	public static Bitmap readBitmapFromInputStreamMjpeg(InputStream is, boolean bCloseOnRead, int iScaleDown, byte[] endMarker,
			BitmapPreDecoder preDecoder, int iJpegSize) throws IOException
	{
		try
		{
			int iLength = iJpegSize;
			byte[] prefix = null;
			if (iJpegSize <= 0)
			{
				boolean[] pJpegStarted = new boolean[1];
				String strHeader = readPartHeader(is, pJpegStarted);
				if (strHeader == null)
				{
					return null;
				}
				iLength = toInt(getHeaderValueFromHeaderBlock(strHeader, "Content-Length"), -1);
				if (pJpegStarted[0])
				{
					prefix = JPEG_SOI;
				}
				else if (preDecoder != null)
				{
					Bitmap bitmap = preDecoder.customReadBitmapFromInputStream(strHeader, iLength, is, bCloseOnRead, iScaleDown, endMarker);
					if (bitmap != null)
					{
						return bitmap;
					}
				}
			}
			byte[] buf = readData(is, prefix, iLength, endMarker);
			if (buf != null && preDecoder != null)
			{
				buf = preDecoder.preDecode(buf);
			}
			return (buf == null) ? null : decodeFrame(buf, buf.length, iScaleDown);
		}
		finally
		{
			if (bCloseOnRead)
			{
				is.close();
			}
		}
	}

	//-------------------------------------------------
	/**
	 * Reads one picture (iLength bytes when above 0, else up to endMarker, else to the end of the
	 * stream) and decodes it from its JPEG start, so headers before it do no harm.
	 */
	public static Bitmap readBitmapFromInputStream(InputStream is, boolean bCloseOnRead, int iScaleDown, byte[] endMarker,
			BitmapPreDecoder preDecoder, int iLength) throws IOException
	{
		try
		{
			byte[] buf = readData(is, null, iLength, endMarker);
			if (buf != null && preDecoder != null)
			{
				buf = preDecoder.preDecode(buf);
			}
			return (buf == null) ? null : decodeFrame(buf, buf.length, iScaleDown);
		}
		finally
		{
			if (bCloseOnRead)
			{
				is.close();
			}
		}
	}

	//-------------------------------------------------
	/** Decodes buf[0, iLength) from its first JPEG start (from 0 when there is none, e.g. PNG). */
	static Bitmap decodeFrame(byte[] buf, int iLength, int iScaleDown)
	{
		int iStart = Math.max(ResourceUtils.findBytes(buf, 0, iLength, JPEG_SOI), 0);
		return (iLength - iStart <= 0) ? null : BitmapFactory.decodeByteArray(buf, iStart, iLength - iStart, getScaleDownOptions(iScaleDown));
	}

	//-------------------------------------------------
	public static Bitmap decodeBitmapFromBuf(byte[] buf, int iScaleDown)
	{
		return decodeBitmapFromBuf(buf, 0, iScaleDown);
	}

	//-------------------------------------------------
	/** Decodes the picture from buf[iOffset] to the end of buf. */
	public static Bitmap decodeBitmapFromBuf(byte[] buf, int iOffset, int iScaleDown)
	{
		if (buf == null || iOffset < 0 || iOffset >= buf.length)
		{
			return null;
		}
		return BitmapFactory.decodeByteArray(buf, iOffset, buf.length - iOffset, getScaleDownOptions(iScaleDown));
	}

	//-------------------------------------------------
	/** Decode options for sample size iScaleDown (1 = full size, 2 = half, ...). */
	public static BitmapFactory.Options getScaleDownOptions(int iScaleDown)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(iScaleDown, 1);
		return options;
	}

	//-------------------------------------------------
	/** The top half of a frame (two fields stacked); bRecycleSource recycles bmp. */
	public static Bitmap removeBottomHalfOfFrame(Bitmap bmp, boolean bRecycleSource)
	{
		if (bmp == null || bmp.getHeight() < 2)
		{
			return bmp;
		}
		Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight() / 2);
		if (bRecycleSource && out != bmp)
		{
			bmp.recycle();
		}
		return out;
	}

	//-------------------------------------------------
	static int toInt(String str, int iDefault)
	{
		try
		{
			return (str == null) ? iDefault : Integer.parseInt(str.trim());
		}
		catch (NumberFormatException e)
		{
			return iDefault;
		}
	}

	//-------------------------------------------------
	static boolean containsIgnoreCase(String str, String strFind)
	{
		return str != null && str.toLowerCase(Locale.US).contains(strFind);
	}
}
