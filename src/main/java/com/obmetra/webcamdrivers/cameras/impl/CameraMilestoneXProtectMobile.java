/*
 * Streams still frames from a video management server over a long-lived HTTP connection. getBitmap
 * gets a video id from getVideoId, which runs under a per-host HostInfo lock: it connects with a
 * Diffie-Hellman exchange, logs in with AES-encrypted credentials, caches the camera list and
 * requests a push stream. getBitmap then opens a socket to the video URL and reads frames
 * separated by a 4-byte marker. The shared HostInfo session lets instances on one host reuse it.
 * lostFocus closes the stream and logout ends the session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CameraMilestoneXProtectMobile extends CameraInterface.Stub {

	public static final String CAMERA_MILESTONE_XPROTECT_MOBILE = "Milestone XProtect Mobile";
	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
			public CameraProvider(String strCategory, String strMakeModel) {
				super(strCategory, strMakeModel, CAPABILITIES);
			}
	}

	/**
	 * Returns one compatibility entry that maps another make/model onto this driver's name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] ret = { new CameraProviderInterface.CompatibleMakeModel("Milestone", "Milestone Essentials 2.1a", CAMERA_MILESTONE_XPROTECT_MOBILE) };
		return ret;
	}

	/**
	 * Open video socket. Null means getBitmap must request a stream and reconnect.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Id of the stream requested by getVideoId. lostFocus sends CloseStream for it and then clears
	 * it.
	 */
	String _strVideoId;
	/**
	 * Frame delimiter, filled from the first 4 bytes of each new video connection.
	 */
	byte[] endMarker = new byte[4];

	public CameraMilestoneXProtectMobile(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}


	/* Diffie-Hellman key exchange and AES encryption of the login credentials */
	static public class EncryptUtils {
		// Diffie-Hellman modulus
		static byte[] bufModulus = new byte[] {
			-12,-120,-3,88,78,73,-37,-51,32,-76,-99,-28,-111,7,54,107,51,108,56,13,
	        69,29,15,124,-120,-77,28,124,91,45,-114,-10,-13,-55,35,-64,67,-16,-91,
	        91,24,-115,-114,-69,85,-116,-72,93,56,-45,52,-3,124,23,87,67,-93,29,24,
	        108,-34,51,33,44,-75,42,-1,60,-31,-79,41,64,24,17,-115,124,-124,-89,10,
	        114,-42,-122,-60,3,25,-56,7,41,122,-54,-107,12,-39,-106,-97,-85,-48,10,
	        80,-101,2,70,-45,8,61,102,-92,93,65,-97,-100,124,-67,-119,75,34,25,38,
	        -70,-85,-94,94,-61,85,-23,47,120,-57
        };

		/**
		 * The IV and AES key stay null until setServerPublicKeyString derives them from the shared
		 * secret.
		 */
		byte[] bufIv;
		byte[] bufSecret;
		/**
		 * The modulus is read from bufModulus as an unsigned big-endian number.
		 */
		BigInteger biMod = new BigInteger(1, bufModulus);
		BigInteger biRandom;
		BigInteger bi2ModPow;
		
		public EncryptUtils() {

			BigInteger bi2 = BigInteger.valueOf(2);

			SecureRandom sr = new SecureRandom();
			byte buf[] = new byte[20];
			sr.nextBytes(buf);
			// The private exponent comes from 20 random bytes read as a signed two's-complement
			// number, and the public value is 2 raised to it modulo biMod.
			biRandom = new BigInteger(buf);

			bi2ModPow = bi2.modPow(biRandom, biMod);
		}

		/**
		 * Reverses the array in place and returns the same array, so {1,2,3} becomes {3,2,1}. It
		 * converts between BigInteger's big-endian bytes and the reversed order exchanged with the
		 * server.
		 */
		static byte[] mirror(byte[] buf) {
			for (int i = 0; i < buf.length / 2; ++i) {
				int tmp = buf[i];
				buf[i] = buf[buf.length - i - 1];
				buf[buf.length - i - 1] = (byte) tmp;
			}
			return buf;
		}

		public String getPublicKeyString() {
			// toByteArray may add a leading zero sign byte, which ends up as the last byte sent
			// after mirroring.
			byte[] buf = bi2ModPow.toByteArray();
			mirror(buf);
			String strEncoded = EncodingUtils.base64Encode(buf);
			return strEncoded;
		}

		public void setServerPublicKeyString(String strServerPublicKey) {

			byte[] bufServerPublicKey = EncodingUtils.base64Decode(strServerPublicKey);
			mirror(bufServerPublicKey);

			// After mirroring, the bytes are read as a signed big-endian value, and raising that
			// value to the private exponent gives the shared secret.
			BigInteger biServerPublicKey = new BigInteger(bufServerPublicKey);
			BigInteger biServerIvSecret = biServerPublicKey.modPow(biRandom, biMod);
			byte[] bufServerBiIvSecret = biServerIvSecret.toByteArray();

			byte bufServerIvSecret[] = new byte[48];
			// Fills 48 bytes from the least significant end of the shared secret and wraps to it
			// again when it is shorter. With a 40-byte secret, output bytes 0..39 are its bytes
			// 39..0, and bytes 40..47 repeat its bytes 39..32.
			for (int i = 0, y = bufServerBiIvSecret.length - 1; i < bufServerIvSecret.length; ++i, --y) {
				if (y < 0)
					y = bufServerBiIvSecret.length - 1;
				bufServerIvSecret[i] = bufServerBiIvSecret[y];
			}

			// Extract Iv and secret from the shared value
			bufIv = new byte[16];
			// The first 16 bytes become the CBC IV, and the following 32 bytes become the 256-bit
			// AES key.
			System.arraycopy(bufServerIvSecret, 0, bufIv, 0, bufIv.length);

			// AES secret
			bufSecret = new byte[32];
			System.arraycopy(bufServerIvSecret, bufIv.length , bufSecret, 0, bufSecret.length);
		}

		public Cipher createCipher(int cipherMode) {
			// Returns null when anything fails, including when setServerPublicKeyString has not
			// run yet and the key bytes are still null.
			Cipher cipher = null;
			try {
				SecretKey key = new SecretKeySpec(bufSecret, "AES");
				IvParameterSpec iv = new IvParameterSpec(bufIv);

				// BouncyCastle provider for PKCS7Padding
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				cipher.init(cipherMode, key, iv);
			} catch (Exception e) {
			}
			return cipher;
		}

		public String encryptAndEscape(String strValue) {
			// An empty value yields an empty string rather than ciphertext.
			if (StringUtils.isEmpty(strValue))
				return "";

			String ret = null;
			try {
				Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);

				byte[] bufValue = strValue.getBytes();

				// The output is padded to whole 16-byte blocks, so a 5-byte value becomes 16 bytes
				// and 24 Base64 characters. Any failure, including a null cipher, makes the method
				// return null.
				byte[] bufOut = new byte[cipher.getOutputSize(bufValue.length)];
				int iBytes = cipher.update(bufValue, 0, bufValue.length, bufOut, 0);
				cipher.doFinal(bufOut, iBytes);

				ret = EncodingUtils.base64Encode(bufOut);
			} catch (Exception e) {
			}
			return ret;
		}

		public String decryptString(String strBase64Encrypted)  {
			String ret = null;
			try {
				Cipher cipher = createCipher(Cipher.DECRYPT_MODE);

				byte[] bufEncrypted = EncodingUtils.base64Decode(strBase64Encrypted);
				// getOutputSize is only an upper bound for the plaintext, so the string is built
				// from the byte counts that update and doFinal actually wrote. Failures return
				// null.
				byte[] bufOut = new byte[cipher.getOutputSize(bufEncrypted.length)];
				int iBytesOutputSoFar = cipher.update(bufEncrypted, 0, bufEncrypted.length, bufOut, 0);
				int iBytesOutputSoFar2 = cipher.doFinal(bufOut, iBytesOutputSoFar);

				ret = new String(bufOut, 0, iBytesOutputSoFar + iBytesOutputSoFar2);
			} catch (Exception e) { }
			return ret;
		}

	}


	String getVideoId(int iScreenWidth, int iScreenHeight) {

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Locking the host's shared HostInfo stops concurrent instances for one host from running
		// connect, login and view requests at the same time.
		synchronized (hostInfo) {

				String strUrl = m_strUrlRoot + "/XProtectMobile/Communication";
				if (hostInfo._strSessionKey == null) {

				// A new key pair is made for each new session. The Connect reply supplies the
				// connection id and the server's public value.
				EncryptUtils encryptUtils = new EncryptUtils();
				String strClientPublicKey = encryptUtils.getPublicKeyString();
				String strPost = String.format("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
					"<Communication><Command><Type>Request</Type><Name>Connect</Name><InputParams>" +
					"<Param Name=\"PublicKey\" Value=\"%1$s\" /></InputParams></Command></Communication>\r\n\r\n", strClientPublicKey);
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);

				// parse connection id and server public key
				String strConnectionId = StringUtils.getValueBetween(strHtml, "ConnectionId\" Value=\"", "\"");
				String strServerPublicKey = StringUtils.getValueBetween(strHtml, "PublicKey\" Value=\"", "\"");
				if (strConnectionId == null || strServerPublicKey == null)
					return null;
				// The connection id is stored before login because the LogIn request reads it from
				// hostInfo. Each failure path below resets it to null, so the next call connects
				// again.
				hostInfo._strSessionKey = strConnectionId;
				encryptUtils.setServerPublicKeyString(strServerPublicKey);

				// log in with encrypted credentials
				String strEncryptedUserName = encryptUtils.encryptAndEscape(getUsername());
				String strEncryptedPassword = encryptUtils.encryptAndEscape(getPassword());
				if (strEncryptedUserName == null || strEncryptedPassword == null) {
					Log.d(TAG, "credential encryption failed");
					hostInfo._strSessionKey = null;
					return null;
				}

				strPost = String.format("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
						"<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>LogIn</Name>" +
						"<InputParams><Param Name=\"Password\" Value=\"%2$s\" /><Param Name=\"Username\" Value=\"%3$s\" />" +
						"</InputParams></Command></Communication>\r\n\r\n", hostInfo._strSessionKey, strEncryptedPassword, strEncryptedUserName);
				strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
				// Login counts only if the reply contains <Result>OK</Result>. An error code
				// starting with 15 is recorded as HTTP 401 in the last URL response.
				if (strHtml == null || !strHtml.contains("<Result>OK</Result>")) {
					if (strHtml != null && strHtml.contains("<ErrorCode>15")) {
						// report error code 15 as HTTP 401
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					hostInfo._strSessionKey = null;
					return null;
				}

			}

			// The camera list is fetched once per session and kept raw in hostInfo._miscString
			// until logout. If the All Cameras view is missing, null is returned and the next call
			// tries again.
			if (hostInfo._strSessionKey != null && hostInfo._miscString == null) {
				String strPost = String.format("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
            "<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>GetViews</Name><InputParams>" +
            "<Param Name=\"ViewId\" Value=\"1926418B-893E-4AD6-A258-FB4A9AB57453\" /></InputParams></Command></Communication>\r\n\r\n",
					hostInfo._strSessionKey);
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);

				// get Id of the view named "All Cameras"
				String strAllView = StringUtils.getValueBetween(strHtml, "All Cameras\" Id=\"", "\"");
				if (strAllView == null)
					return null;

				strPost = String.format("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
            "<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>GetViews</Name><InputParams>" +
            "<Param Name=\"ViewId\" Value=\"%2$s\" /></InputParams></Command></Communication>\r\n\r\n", hostInfo._strSessionKey, strAllView);
				strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
				hostInfo._miscString = strHtml;
			}

			if (hostInfo._miscString != null) {
				// Ch.# picks a camera by its 1-based position among the Type="Camera entries and
				// defaults to 1, so 3 selects the third entry. pStart starts at 0 and is passed to
				// each search so the scan moves through the list.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
				int iCam = 0;
				Ptr<Integer> pStart = new Ptr<Integer>();
				pStart.set(0);
				for (;;) {
					String strCamera = StringUtils.getValueBetween(hostInfo._miscString, "Type=\"Camera", "/>", pStart);
					if (strCamera == null)
						break;
					if (iCam == iCamInstance) {
						String strCameraId = StringUtils.getValueBetween(strCamera, "Id=\"", "\"");

						// Requests a pushed live stream of key frames only at 3 fps, sized to the
						// given screen width and height.
						String strPost = String.format("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Communication><ConnectionId>%1$s</ConnectionId>" +
            "<Command><Type>Request</Type><Name>RequestStream</Name><InputParams><Param Name=\"KeyFramesOnly\" Value=\"Yes\" />" +
            "<Param Name=\"CameraId\" Value=\"%2$s\" /><Param Name=\"MethodType\" Value=\"Push\" /><Param Name=\"SignalType\" Value=\"Live\" />" +
            "<Param Name=\"ComprLevel\" Value=\"73\" /><Param Name=\"Fps\" Value=\"3.0\" /><Param Name=\"DestWidth\" Value=\"%3$d\" />" +
            "<Param Name=\"DestHeight\" Value=\"%4$d\" /></InputParams></Command></Communication>\r\n\r\n",
							hostInfo._strSessionKey, strCameraId, iScreenWidth, iScreenHeight);
						String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
		
						// parse video id
						_strVideoId = StringUtils.getValueBetween(strHtml, "VideoId\" Value=\"", "\"");
						break;
					}
					++iCam;
				}
			}

		}
		// If the camera index is past the last entry, no stream is requested and the current
		// _strVideoId is returned unchanged.
		return _strVideoId;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap ret = null;

		// A new connection is built only when no socket is open. After that, each call reads the
		// next frame from the same stream.
		if (_s == null) {
			String strVideoId = getVideoId(iScreenWidth, iScreenHeight);
			if (strVideoId == null)
				return null;
			String strUrl = m_strUrlRoot + String.format("/XProtectMobile/Video/%1$s/", strVideoId);
			String strPost = "1\r\n\r\n";
			try {
				// The video URL carries the video id, and the socket opened here stays open so
				// later calls can read frames from it.
				_s = WebCamUtils.createSocketResponse(strUrl, null, null, null, WebCamUtils.READ_TIMEOUT, strPost, true);
				// A non-200 status tears the stream down through lostFocus.
				if (_s.getStatusCode() != 200)
					lostFocus();

				// first 4 bytes are used as the frame end marker
				_s.getInputStream().read(endMarker);
			} catch (Exception e) {
				Log.d(TAG, "create connection failed", e);
			}
		}

		if (_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				InputStream is = _s.getInputStream();
				// Frames are read up to the end marker and scaled down by the factor for the
				// current visibility.
				ret = WebCamUtils.readBitmapFromInputStream(is, false, iScaleDown, endMarker, null, -1);
			} catch (Exception e) {
				Log.d(TAG, "read frame failed", e);
			}
		}

		// A failed read or an interrupted thread closes the stream, so the next call requests a
		// new one.
		if (ret == null || Thread.currentThread().isInterrupted())
			lostFocus();

		return ret;
	}

	@Override
	public void lostFocus() {

		// The socket is closed first, and the server is then told to close the stream. This runs
		// under the host lock, so it cannot overlap another instance's session setup.
		WebCamUtils.close(_s);
		_s = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			if (_strVideoId != null && hostInfo._strSessionKey != null) {
				try {
					// The ignore-cancel flag is set only around this request and is reset in
					// finally, which also runs when the post throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					String strUrl = m_strUrlRoot + "/XProtectMobile/Communication";
					String strPost = String.format("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
            "<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>CloseStream</Name><InputParams><Param " +
            "Name=\"VideoId\" Value=\"%2$s\" /></InputParams></Command></Communication>\r\n\r\n", hostInfo._strSessionKey, _strVideoId);
					WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
				} catch (Exception e) {
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				// _strVideoId is cleared only when a session key exists.
				_strVideoId = null;
			}
		}
	}

	@Override
	public void logout() {
		// global session
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Disconnect ends the session shared by every instance on this host. Clearing the session
		// key and camera list makes the next getVideoId connect and log in again.
		synchronized (hostInfo) {
			if (hostInfo._strSessionKey != null) {
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					String strUrl = m_strUrlRoot + "/XProtectMobile/Communication";
					String strPost = String.format("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
            "<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>Disconnect</Name><InputParams />" +
            "</Command></Communication>\r\n\r\n", hostInfo._strSessionKey);
					WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
				} catch (Exception e) {
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				hostInfo._strSessionKey = null;
				hostInfo._miscString = null; // camera list
			}
		}
		super.logout();
	}
}
