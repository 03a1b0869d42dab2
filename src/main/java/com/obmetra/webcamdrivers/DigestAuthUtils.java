/*
 * Answers HTTP Digest challenges without another 401 round trip. storeDigestCacheForResponse
 * parses a Digest challenge and stores it with the credentials, method and request path under a
 * key built from all of them. getDigestCacheKeyMethod reports whether that key is cached, and
 * getDigestCache turns the stored challenge into an Authorization value, counting the nonce up on
 * each call. All three share one map, locked on itself and bounded by MAX_CACHE, so store and
 * lookup must be given the same URL, user, password and method.
 */
package com.obmetra.webcamdrivers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP Digest authentication (RFC 2617/7616) with a cache of the challenges servers sent, per URL,
 * user and method, so later requests answer without another 401 round trip.
 */
public class DigestAuthUtils
{
	static final int MAX_CACHE = 200;

	/**
	 * The third argument orders entries by access, so get and put move an entry to the end, and
	 * removeEldestEntry drops the least recently used challenge once a put takes the size past
	 * 200.
	 */
	static final Map<String, Challenge> g_cache = new LinkedHashMap<String, Challenge>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Challenge> eldest)
		{
			return size() > MAX_CACHE;
		}
	};

	/**
	 * Supplies the 64-bit client nonce (cnonce) for each answer.
	 */
	static final SecureRandom g_random = new SecureRandom();

	/** A stored challenge and what is needed to answer it. */
	static class Challenge
	{
		/**
		 * Names are lower-cased by parseParams, for example realm, nonce, qop, algorithm and
		 * opaque.
		 */
		Map<String, String> _params;
		String _strUsername;
		String _strPassword;
		String _strMethod;
		/**
		 * Path and query of the request URL, or "/" when it has none; it is hashed into HA2 and
		 * sent as uri.
		 */
		String _strUri;
		/**
		 * Raised under the cache lock on each getDigestCache call, so the first answer sends nc
		 * 00000001.
		 */
		int _iNonceCount;
	}

	//-------------------------------------------------
	static String makeKey(String strUrl, String strUsername, String strPassword, String strMethod)
	{
		// The password is part of the key, so changed credentials never reuse a challenge stored
		// for the old ones; a null part becomes the text "null".
		return strMethod + " " + strUsername + ":" + strPassword + " " + strUrl;
	}

	//-------------------------------------------------
	/** The cache key for this request, or null when no challenge is cached for it. */
	public static String getDigestCacheKeyMethod(String strUrl, String strUsername, String strPassword, String strMethod)
	{
		if (strUrl == null)
		{
			return null;
		}
		String strKey = makeKey(strUrl, strUsername, strPassword, strMethod);
		synchronized (g_cache)
		{
			return g_cache.containsKey(strKey) ? strKey : null;
		}
	}

	//-------------------------------------------------
	/**
	 * Parses the "WWW-Authenticate: Digest ..." challenge out of a response header block and
	 * caches it for this URL, user and method.
	 * @return the cache key, or null when the block holds no Digest challenge
	 */
	public static String storeDigestCacheForResponse(String strUrl, String strUsername, String strPassword, String strMethod, String strResponseHeaders)
	{
		if (strUrl == null || strResponseHeaders == null)
		{
			return null;
		}
		// Lines may end in CRLF or LF; the first WWW-Authenticate line whose value starts with
		// "Digest " in any case wins, so a Basic challenge listed earlier is skipped.
		for (String strLine : strResponseHeaders.split("\r?\n"))
		{
			int iColon = strLine.indexOf(':');
			if (iColon > 0 && strLine.substring(0, iColon).trim().equalsIgnoreCase("WWW-Authenticate"))
			{
				String strValue = strLine.substring(iColon + 1).trim();
				if (strValue.regionMatches(true, 0, "Digest ", 0, 7))
				{
					Challenge challenge = new Challenge();
					challenge._params = parseParams(strValue.substring(7));
					challenge._strUsername = strUsername;
					challenge._strPassword = strPassword;
					challenge._strMethod = strMethod;
					String strPath = WebCamUtils.getUrlPathAndBeyond(strUrl);
					challenge._strUri = (strPath == null) ? "/" : strPath;
					String strKey = makeKey(strUrl, strUsername, strPassword, strMethod);
					synchronized (g_cache)
					{
						// Replaces any earlier challenge under this key, which also restarts its
						// nonce count at 0.
						g_cache.put(strKey, challenge);
					}
					return strKey;
				}
			}
		}
		return null;
	}

	//-------------------------------------------------
	/**
	 * The value of an "Authorization: Digest ..." header answering the cached challenge (each
	 * call counts the nonce up), or null when nothing is cached under strKey.
	 */
	public static String getDigestCache(String strKey)
	{
		if (strKey == null)
		{
			return null;
		}
		Challenge c;
		int iNc;
		synchronized (g_cache)
		{
			c = g_cache.get(strKey);
			if (c == null)
			{
				return null;
			}
			// The count is taken inside the lock so two threads answering one challenge never send
			// the same nc; the hashing below runs unlocked.
			iNc = ++c._iNonceCount;
		}
		Map<String, String> p = c._params;
		String strRealm = nonNull(p.get("realm"));
		String strNonce = nonNull(p.get("nonce"));
		String strAlgorithm = p.get("algorithm");
		// SHA-256 and SHA-256-sess select SHA-256; any other or missing algorithm falls back to
		// MD5.
		String strDigest = (strAlgorithm != null && strAlgorithm.toUpperCase(Locale.US).startsWith("SHA-256")) ? "SHA-256" : "MD5";
		String strQop = null;
		// Only auth is chosen as qop; a challenge offering just auth-int is answered as if it had
		// no qop.
		if (p.get("qop") != null)
		{
			for (String s : p.get("qop").split(","))
			{
				if (s.trim().equalsIgnoreCase("auth"))
				{
					strQop = "auth";
				}
			}
		}
		// The third call, for example, sends nc 00000003; the cnonce is 16 hex digits, a negative
		// long printed as its two's-complement bits.
		String strNc = String.format(Locale.US, "%08x", iNc);
		String strCnonce = String.format(Locale.US, "%016x", g_random.nextLong());

		String strHa1 = hash(strDigest, nonNull(c._strUsername) + ":" + strRealm + ":" + nonNull(c._strPassword));
		// The -sess variants hash HA1 again with the nonce and this call's cnonce.
		if (strAlgorithm != null && strAlgorithm.toLowerCase(Locale.US).endsWith("-sess"))
		{
			strHa1 = hash(strDigest, strHa1 + ":" + strNonce + ":" + strCnonce);
		}
		String strHa2 = hash(strDigest, c._strMethod + ":" + c._strUri);
		// With qop the response also covers nc, cnonce and qop; without it the hash is
		// HA1:nonce:HA2.
		String strResponse = (strQop != null)
				? hash(strDigest, strHa1 + ":" + strNonce + ":" + strNc + ":" + strCnonce + ":" + strQop + ":" + strHa2)
				: hash(strDigest, strHa1 + ":" + strNonce + ":" + strHa2);

		StringBuilder sb = new StringBuilder();
		sb.append("username=\"").append(nonNull(c._strUsername)).append("\", realm=\"").append(strRealm)
			.append("\", nonce=\"").append(strNonce).append("\", uri=\"").append(c._strUri)
			.append("\", response=\"").append(strResponse).append('"');
		// The algorithm token is sent back unquoted, exactly as the server wrote it.
		if (strAlgorithm != null)
		{
			sb.append(", algorithm=").append(strAlgorithm);
		}
		if (p.get("opaque") != null)
		{
			sb.append(", opaque=\"").append(p.get("opaque")).append('"');
		}
		if (strQop != null)
		{
			sb.append(", qop=").append(strQop).append(", nc=").append(strNc).append(", cnonce=\"").append(strCnonce).append('"');
		}
		return sb.toString();
	}

	//-------------------------------------------------
	/** name=value and name="value" pairs separated by commas. */
	static Map<String, String> parseParams(String str)
	{
		Map<String, String> params = new HashMap<String, String>();
		int i = 0;
		int iLen = str.length();
		while (i < iLen)
		{
			// Skips commas, spaces and tabs before each name.
			while (i < iLen && (str.charAt(i) == ',' || str.charAt(i) == ' ' || str.charAt(i) == '\t'))
			{
				i++;
			}
			// A token with no '=' after it ends parsing and is dropped.
			int iEq = str.indexOf('=', i);
			if (iEq < 0)
			{
				break;
			}
			String strName = str.substring(i, iEq).trim().toLowerCase(Locale.US);
			i = iEq + 1;
			StringBuilder sbValue = new StringBuilder();
			if (i < iLen && str.charAt(i) == '"')
			{
				// Inside quotes a backslash keeps the next character, so an escaped quote stays in
				// the value; an unclosed quote runs to the end of the text.
				for (i++; i < iLen && str.charAt(i) != '"'; i++)
				{
					if (str.charAt(i) == '\\' && i + 1 < iLen)
					{
						i++;
					}
					sbValue.append(str.charAt(i));
				}
				// Steps past the closing quote.
				i++;
			}
			else
			{
				// An unquoted value runs to the next comma.
				for (; i < iLen && str.charAt(i) != ','; i++)
				{
					sbValue.append(str.charAt(i));
				}
			}
			// A repeated name keeps its last value; qop="auth, auth-int" stores "auth, auth-int",
			// which getDigestCache splits on commas.
			params.put(strName, sbValue.toString().trim());
		}
		return params;
	}

	//-------------------------------------------------
	static String hash(String strAlgorithm, String str)
	{
		try
		{
			// The input is encoded as UTF-8 and the digest bytes become lower-case hex, two digits
			// each.
			byte[] digest = MessageDigest.getInstance(strAlgorithm).digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	//-------------------------------------------------
	static String nonNull(String str)
	{
		// A missing realm, nonce, user or password is hashed and sent as empty text.
		return (str == null) ? "" : str;
	}
}
