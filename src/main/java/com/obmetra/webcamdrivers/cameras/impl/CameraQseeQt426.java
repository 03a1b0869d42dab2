/*
 * Fetches one still frame from a networked video recorder over raw TCP. getBitmap connects, waits
 * for a greeting, sends a fixed-layout login packet holding the username and password, checks the
 * reply, then sends a video-start request carrying the channel bitmask that setCamInstance stored
 * in four byte fields. setCamInstance should run first; until it does, the mask bytes stay zero.
 * One H.264 fragment is written to a borrowed temp file, and the native library converts it to a
 * BMP that BitmapFactory decodes with the current scale-down. The static byte arrays are templates
 * copied into the read buffer before each send.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraQseeQt426 extends CameraInterface.Stub {
	static final String TAG = CameraQseeQt426.class.getSimpleName();

	/**
	 * Several make and model pairs map onto the same model constant, so one driver covers them
	 * all.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("LTS", "LTS LTD2316", CameraQseeQt426.CAMERA_LTS_LTD2308), new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QT428", CameraQseeQt426.CAMERA_QSEE_QT426),
				new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QT526", CameraQseeQt426.CAMERA_QSEE_QT528), new CameraProviderInterface.CompatibleMakeModel("TVT Digital", "TVT Digital TD-2308ME", CameraQseeQt426.CAMERA_TVT_TD2500HE),
				new CameraProviderInterface.CompatibleMakeModel("TVG", "TD-23xxSE", CameraQseeQt426.CAMERA_TVT_TD2500HE), new CameraProviderInterface.CompatibleMakeModel("CP Plus", "CP Plus CP-0804H-T", CameraQseeQt426.CAMERA_ACTIVE_VISION_SX414),
				new CameraProviderInterface.CompatibleMakeModel("CNM", "CNM SEC D8SERVO-WB", CameraQseeQt426.CAMERA_ACTIVE_VISION_SX414), new CameraProviderInterface.CompatibleMakeModel("SEC", "SEC D8SERVO-WB", CameraQseeQt426.CAMERA_ACTIVE_VISION_SX414),
				new CameraProviderInterface.CompatibleMakeModel("CCTV Outlet", "CCTV Outlet MAX-PLEX8S", CameraQseeQt426.CAMERA_ACTIVE_VISION_SX414),

				new CameraProviderInterface.CompatibleMakeModel("TechSon", "TechSon SS30xx/MM30xx Series", CameraQseeQt426.CAMERA_TVT_TD2500HE),

				new CameraProviderInterface.CompatibleMakeModel("Android", "Supercam", CameraQseeQt426.CAMERA_TVT_TD2500HE), new CameraProviderInterface.CompatibleMakeModel("Android", "SuperLivePro", CameraQseeQt426.CAMERA_TVT_TD2500HE),

				new CameraProviderInterface.CompatibleMakeModel("TecVoz", "TECVOZ TV-TD2316SS", CameraQseeQt426.CAMERA_TVT_TD2500HE),

				new CameraProviderInterface.CompatibleMakeModel("TechSon", "TechSon MN3024", CameraQseeQt426.CAMERA_TVT_TD2500HE),

				new CameraProviderInterface.CompatibleMakeModel("Visar", "Visar VSD 804H", CameraQseeQt426.CAMERA_TVT_TD2500HE),

				new CameraProviderInterface.CompatibleMakeModel("Elvox", "Elvox 46840", CameraQseeQt426.CAMERA_QSEE_QT528) };
	}

	public static final String CAMERA_ACTIVE_VISION_SX414 = "Active Vision SX-414";
	public static final String CAMERA_ACTIVE_VISION_SX461_471 = "Active Vision SX-461/471";
	public static final String CAMERA_APPRO_DVR_8116M = "Appro DVR-8116M";
	public static final String CAMERA_DVR_C264_16ME = "COP-USA DVR C264-16ME";
	public static final String CAMERA_LTS_LTD2308 = "LTS LTD2308";
	public static final String CAMERA_LTS_LTD2516 = "LTS LTD2516";
	public static final String CAMERA_QSEE_QT426 = "Q-See QT426 DVR";
	public static final String CAMERA_QSEE_QT504 = "Q-See QT504 DVR";
	public static final String CAMERA_QSEE_QT528 = "Q-See QT528 DVR";
	public static final String CAMERA_TVT_TD2500HE = "TVT TD-2500HE";

	/**
	 * Passed unchanged to the provider base class by CameraProvider's constructor.
	 */
	static final int CAPABILITIES = 17;

	/**
	 * Advertises a custom-port protocol, so getComment yields "The default Server Port is 6036".
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strManufacturer, String strProductCode) {
			super(strManufacturer, strProductCode, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "The default " + getPortLabel() + " is " + getDefaultPort() + "";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Server Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

	/**
	 * Used as the advertised default and also directly by getBitmap and canConnect.
	 */
	static final int DEFAULT_PORT = 6036;

	/**
	 * The four bytes of the channel bitmask, lowest byte first, as placed into the video-start
	 * request.
	 */
	byte m_iCamInstance1;
	byte m_iCamInstance2;
	byte m_iCamInstance3;
	byte m_iCamInstance4;

	public CameraQseeQt426(CameraProviderInterface cpClass, String strUrlRoot, String strUsername, String strPassword) {
		super(cpClass, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// The one-based instance becomes a zero-based bit index, with 1 as the fallback passed to
		// StringUtils.toint. For "3": index 2, bitmask 4, so m_iCamInstance1 is 4 and the rest are
		// 0. For "10": index 9, bitmask 512, so m_iCamInstance2 is 2.
		final int iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
		int bitmask = 1 << iCamInstance;
		m_iCamInstance1 = (byte) ((bitmask >> 0) & 0xff);
		m_iCamInstance2 = (byte) ((bitmask >> 8) & 0xff);
		m_iCamInstance3 = (byte) ((bitmask >> 16) & 0xff);
		m_iCamInstance4 = (byte) ((bitmask >> 24) & 0xff);
	}

	/**
	 * A 32-byte header copied to the start of the login packet; positions skipped by ii stay zero.
	 */
	static final byte[] LOGIN_BLOCK_START = new byte[32];
	static {
		int ii = 0;

		LOGIN_BLOCK_START[ii++] = 0x31;
		LOGIN_BLOCK_START[ii++] = 0x31;
		LOGIN_BLOCK_START[ii++] = 0x31;
		LOGIN_BLOCK_START[ii++] = 0x31;

		LOGIN_BLOCK_START[ii++] = (byte) 0x88;
		ii += 3;

		LOGIN_BLOCK_START[ii++] = 0x01;
		LOGIN_BLOCK_START[ii++] = 0x01;
		ii += 2;

		LOGIN_BLOCK_START[ii++] = (byte) 0xff;
		LOGIN_BLOCK_START[ii++] = (byte) 0xff;
		LOGIN_BLOCK_START[ii++] = (byte) 0xff;
		LOGIN_BLOCK_START[ii++] = (byte) 0xff;

		LOGIN_BLOCK_START[ii++] = 0x04;
		ii += 3;

		LOGIN_BLOCK_START[ii++] = 0x78;
		ii += 3;

		LOGIN_BLOCK_START[ii++] = 0x03;
		ii += 7;
	}

	/**
	 * Copied at offset 128, so the 144-byte login packet (9 * 16) ends exactly with these 16
	 * bytes.
	 */
	static final byte[] LOGIN_BLOCK_END = new byte[16];
	static {
		int ii = 0;

		ii += 5;

		LOGIN_BLOCK_END[ii++] = 0x25;
		LOGIN_BLOCK_END[ii++] = (byte) 0xd3;
		LOGIN_BLOCK_END[ii++] = (byte) 0x88;
		LOGIN_BLOCK_END[ii++] = (byte) 0xaf;
		LOGIN_BLOCK_END[ii++] = (byte) 0x82;
		ii += 2;

		LOGIN_BLOCK_END[ii++] = 0x04;
	}

	/**
	 * A header copied to the start of the 60-byte video-start request; the remaining fields are
	 * set in getBitmap.
	 */
	static final byte[] START_VIDEO_START = new byte[16];
	static {
		int ii = 0;

		START_VIDEO_START[ii++] = 0x31;
		START_VIDEO_START[ii++] = 0x31;
		START_VIDEO_START[ii++] = 0x31;
		START_VIDEO_START[ii++] = 0x31;

		START_VIDEO_START[ii++] = 0x34;
		ii += 3;

		START_VIDEO_START[ii++] = 0x01;
		START_VIDEO_START[ii++] = 0x02;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;

		Socket s = null;
		OutputStream os_ = null;
		String strTempBmpFilename = null;
		FileOutputStream fos = null;
		try {
			String strRawFilepath;
			// Serializes the whole network exchange across every instance of this class.
			synchronized (CameraQseeQt426.class) {
				// Turned off only for this exchange; the finally block restores the global
				// default.
				WebCamUtils.setLingerResetConnection(false);

				s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream is = s.getInputStream();
				os_ = s.getOutputStream();

				byte[] sz = ResourceUtils.getReadBuf();

				/*
				 * wait for "heres a bunch of data you don't care about"
				 */
				int iRead = ResourceUtils.readIntoBuffer(is, sz, 0, 8 * 8);
				// The greeting must fill all 64 bytes and begin with 'h' and 'e'; otherwise the
				// method gives up before sending credentials.
				if ((iRead < 8 * 8) || (sz[0] != 'h') || (sz[1] != 'e')) {
					return null;
				}

				// The buffer still holds the greeting, so all 144 bytes are zeroed to leave the
				// padding between fields at zero.
				Arrays.fill(sz, 0, 9 * 16, (byte) 0);
				System.arraycopy(LOGIN_BLOCK_START, 0, sz, 0, LOGIN_BLOCK_START.length);

				/*
				 * username
				 */
				byte[] szTmp = getUsername().getBytes();
				// The username starts at offset 32, and the password below starts at offset 68 (8
				// * 8 + 4).
				System.arraycopy(szTmp, 0, sz, 4 * 8, szTmp.length);

				/*
				 * password
				 */
				szTmp = getPassword().getBytes();
				System.arraycopy(szTmp, 0, sz, 8 * 8 + 4, szTmp.length);

				// Sets the byte at offset 104 (13 * 8).
				sz[13 * 8] = 0x72;

				System.arraycopy(LOGIN_BLOCK_END, 0, sz, 16 * 8, LOGIN_BLOCK_END.length);

				os_.write(sz, 0, 9 * 16);

				/*
				 * read acknowledgement that login was OK
				 */
				iRead = ResourceUtils.readIntoBuffer(is, sz, 0, 8);
				// Only 8 reply bytes are read; byte 4 must then be at least 32. Because Java bytes
				// are signed, values of 0x80 and above count as negative and are rejected too.
				if (iRead <= 0) {
					return null;
				}

				if (sz[4] < 4 * 8) {
					return null;
				}

				// Clears the 60-byte request, so fields not set below are zero.
				Arrays.fill(sz, 0, 60, (byte) 0);
				System.arraycopy(START_VIDEO_START, 0, sz, 0, START_VIDEO_START.length);

				sz[20] = 0x24;

				// The full mask goes at offsets 36 to 39; its two low bytes are repeated at
				// offsets 52 and 53.
				sz[4 * 8 + 4] = m_iCamInstance1;
				sz[4 * 8 + 5] = m_iCamInstance2;
				sz[4 * 8 + 6] = m_iCamInstance3;
				sz[4 * 8 + 7] = m_iCamInstance4;

				sz[6 * 8 + 4] = m_iCamInstance1;
				sz[6 * 8 + 5] = m_iCamInstance2;

				os_.write(sz, 0, 60);

				/*
				 * read top edge of H264
				 */
				ResourceUtils.readIntoBuffer(is, sz, 0, 124);

				// The borrowed name is returned in the finally block whenever it is non-null,
				// including on early returns.
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();

				strRawFilepath = strTempBmpFilename + ".raw";
				fos = new FileOutputStream(strRawFilepath);
				// Copies one fragment into the .raw file; the framing bytes passed here match the
				// request header and the 0x24 set at offset 20.
				boolean bHaveFrame = H264Utils.readAndWriteH264StillFragment(is, fos, 10000, 0, (byte) 0x31, (byte) 0x31, (byte) 0x31, (byte) 0x31, 0x24);
				if (bHaveFrame == false) {
					return null;
				}

				/*
				 * close file
				 */
				CloseUtils.close(fos);
				fos = null;

				/*
				 * close socket
				 */
				CloseUtils.close(s);
				s = null;
			}

			final String strBitmapFilepath = strTempBmpFilename + ".bmp";
			final File fBitmap = new File(strBitmapFilepath);
			// Removes any leftover BMP so the exists check below reflects only this conversion.
			fBitmap.delete();

			// The scale-down factor depends on whether the view is visible.
			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			/*
			 * decode and convert
			 */
			final BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown);
			// The native conversion and decode are serialized on the WebCamUtils class lock,
			// separately from the network lock.
			synchronized (WebCamUtils.class) {
				NativeLib nativeLib = NativeLib.getNativeLib();
				int iResult = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);

				// A frame is decoded only when the converter returns 0 and the BMP exists;
				// otherwise bitmap stays null.
				if ((iResult == 0) && (fBitmap.exists())) {
					bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
				}
			}
		} catch (OutOfMemoryError e) {
			// On memory exhaustion the bitmap cache is cleared and a collection is requested; the
			// method then returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);

			CloseUtils.close(s);
			CloseUtils.close(fos);
			if (strTempBmpFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}

		return bitmap;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// The probe targets DEFAULT_PORT; the three flags are forwarded as given.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	@Override
	public com.obmetra.webcamdrivers.WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		// The connection test sends no request of its own.
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
}
