/*
 * Fetches frames from a networked video encoder and drives its pan, zoom, focus and iris controls.
 * The video TCP port is read from a status page, with a login form posted if one comes back, and a
 * per-camera "VIDEO" override can replace it. A raw socket is then opened, sent a binary login and
 * a start-video packet, and read for frames ending at "FRME". getBitmap chooses between that
 * stream and a single-image CGI, remembering whether the stream worked. The socket, its stream and
 * the discovered port stay cached across calls until lostFocus or a failed frame closes them.
 * Every control action is one HTTP GET through doPtzCmd with the credentials in the query.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraCynixIvs100
extends CameraInterface.Stub {

	public static final String CAMERA_CYNIX_IVS100 = "IVS-100";
	public static final String CAMERA_AGILEMESH_G1 = "AgileMesh G1";

	/**
	 * Capability mask handed unchanged to every CameraProvider built here.
	 */
	static final int CAPABILITIES = 33037;

	/**
	 * Template for the socket login request: 27 bytes, with only the header and the terminator set
	 * and the username and password slots left zero.
	 */
	static final byte[] LOGIN_PACKET = new byte[27];
	static {
		// 00-05 CTRL0
		// 06-15 login
		// 16-25 password
		// 26-26 terminator
		LOGIN_PACKET[ 0] = 'C';
		LOGIN_PACKET[ 1] = 'T';
		LOGIN_PACKET[ 2] = 'R';
		LOGIN_PACKET[ 3] = 'L';
		LOGIN_PACKET[ 4] = (byte) 0x30;
		LOGIN_PACKET[ 5] = (byte) 0x14;
		LOGIN_PACKET[26] = (byte) 0xFF;
	}
	/**
	 * Sent once per connection, right after a successful login, so the stream starts delivering
	 * frames.
	 */
	static final byte[] START_VIDEO = new byte[]{ 'C', 'T', 'R', 'L', (byte) 0x14, 0x01, 0x01, (byte) 0xFF };

	/**
	 * Passed to readBitmapFromInputStream as the frame delimiter in the raw stream.
	 */
	static final byte[] END_MARKER = "FRME".getBytes();

	public static com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(
		) {
		return new com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel[ ] {
			new CameraProviderInterface.CompatibleMakeModel("Cynix", "Cynix IVS-100", "IVS-100"),
			new CameraProviderInterface.CompatibleMakeModel("BlueNet", "BlueNet Video Encoder", "IVS-100")
		};
	}

	/**
	 * Declares a single port override named "VIDEO", which getBitmapInternal reads through
	 * getPortOverrides().get("VIDEO").
	 */
	public static class CameraProvider
	extends CameraProviderInterface.ClassStub {
		public CameraProvider(
				String strCategory,
				String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment(
				) {
			return "Video port must be same on LAN and WAN side. Set Video Quality to Normal in NVR if video is truncated.";
		}
		public int getPortOverrideCount(
				) {
			return 1;
		}
		/**
		 * The override count is 1, so any index yields the same name.
		 */
		public String getPortOverrideName(
				int iIndex) {
			return "VIDEO";
		}
	}

	public CameraCynixIvs100(
			CameraProviderInterface providerBase,
			String strUrlBase,
			String strUsername,
			String strPassword) {

		super(providerBase, strUrlBase, strUsername, strPassword);
	}

	/**
	 * Kept open between calls so each frame continues the same logged-in stream; null means no
	 * connection.
	 */
	Socket _s;
	InputStream _is;
	static final String URL_PATH_IMAGE = "/cgi-bin/image.cgi?id=%1$s&passwd=%2$s&control=0";
	/**
	 * Stays -1 until discovery succeeds; discovery and the override lookup run only while it is
	 * negative.
	 */
	int _iVideoPort = -1;
	/**
	 * -1 means not yet tried, 0 means the first stream attempt failed, 1 means it succeeded; it is
	 * set once, in getBitmap.
	 */
	int _iUseMjpeg = -1;

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[ ] {
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};

	public Bitmap getBitmapInternal(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible
				) {
		Bitmap output = null;
		
		// Find video port
		if (_iVideoPort < 0) {
			String strUrl =
					m_strUrlRoot +
					"/cgi-bin/client_execute.cgi?tUD=0";
			
			String strHtml =
					WebCamUtils.loadWebCamTextManual(
							strUrl,
							getUsername(),
							getPassword(),
							15000);
			
			// A page containing "ServerPort = 5000;" yields 5000; if the text is absent, toint
			// falls back to -1.
			String strPorts =
					StringUtils.getValueBetween(strHtml, "ServerPort = ", ";");
			_iVideoPort =
					StringUtils.toint(strPorts, -1);
			// Credentials are posted only when no port was found and the page is a login form; the
			// reply is parsed the same way.
			if (_iVideoPort < 0 &&
					StringUtils.contains(strHtml, "login_form")) {
				
				// login page returned, post the credentials
				strUrl =
						m_strUrlRoot +
						"/cgi-bin/client_execute.cgi";
				
				String strPost =
						String.format("tUD=1&tUI=%1$s&tUP=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				
				strHtml =
						WebCamUtils.postWebCamTextManual(
								strUrl,
								getUsername(),
								getPassword(),
								15000,
								strPost);
				
				strPorts =
						StringUtils.getValueBetween(strHtml, "ServerPort = ", ";");
				_iVideoPort =
						StringUtils.toint(strPorts, -1);
			}

			int iOverridePort = StringUtils.toint(getPortOverrides().get("VIDEO"), -1);
			// A positive override wins even when discovery failed, so a set port still lets
			// streaming proceed.
			if (iOverridePort > 0) {
				_iVideoPort = iOverridePort;
			}
		}

		// Without a port no socket is attempted, and the next call repeats discovery.
		if (_iVideoPort < 0) {
			return null;
		}
		
		try {
			if (_s == null) {
				int iPort = _iVideoPort;

				Ptr<String> pHost = new Ptr<String>();
				Ptr<Boolean> pSsl = new Ptr<Boolean>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, pSsl);
				iPort = WebCamUtils.getRealPort(iPort, pSsl);
				
				_s = WebCamUtils.createSocketAndConnect(pHost.get(), iPort, pSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_is = _s.getInputStream();
				// Makes sure the stream supports mark/reset before frames are read from it.
				if (!_is.markSupported()) {
					_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
				}
				OutputStream os = _s.getOutputStream();

				// Login ---
				byte[] buf = ResourceUtils.getReadBuf();
				// Copying the whole template first zeroes bytes 6–25 in the shared buffer, so
				// shorter credentials end in zero padding.
				System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);

				byte[] btemp = getUsername().getBytes();
				System.arraycopy(btemp, 0, buf, 6, btemp.length);

				btemp = getPassword().getBytes();
				System.arraycopy(btemp, 0, buf, 16, btemp.length);

				os.write(buf, 0, LOGIN_PACKET.length);
				
				// The camera answers with two 8-byte blocks; a short read, or a zero at byte 6 of
				// the second block, ends the attempt, and finally then closes the socket because
				// output is null.
				int iRead =	ResourceUtils.readIntoBuffer(_is, buf, 0, 8);
				if (iRead < 8) {
					// failed to login
					return null;
				}
				
				iRead =	ResourceUtils.readIntoBuffer(_is, buf, 0, 8);
				if (iRead < 8) {
					// failed to login
					return null;
				}
				
				if (buf[6] == 0) {
					// failed to login
					return null;
				}

				os.write(START_VIDEO);
			}
			
			int iReduceBy = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.readBitmapFromInputStream(_is, false, iReduceBy, END_MARKER, null, -1);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get mjpeg", e);
		}
		finally {
			// A null socket here means the connection never opened; the error code -9302 is
			// recorded, and the media port is stored in the HostInfo for this URL.
			if (_s == null) {
				WebCamUtils.getLastUrlResponse().set(null, -9302, null);
				HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				int iPort = _iVideoPort;
				iPort = WebCamUtils.getRealPort(iPort, null);
				hi._iMediaPort = iPort;
			}
			// Any failed frame drops the connection, so the next call reconnects and logs in
			// again.
			if (output == null) {
				lostFocus();
			}
		}
		
		return output;
	}
	
	static final String TAG = CameraCynixIvs100.class.getSimpleName();

	@Override
	public void lostFocus(
			) {
		CloseUtils.close(_is); _is = null;
		CloseUtils.close(_s); _s = null;
	}

	/**
	 * Single image over HTTP, with the credentials in the query string as well as passed for
	 * authentication.
	 */
	public Bitmap getBitmapSnapshot(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible) {

		String strUrl =
			m_strUrlRoot +
			String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		int iReduceBy = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iReduceBy);
		return output;
	}

	public Bitmap getBitmap(
			int iScreenWidth,
			int iScreenHeight,
			boolean bIsVisible
				) {
		Bitmap output = null;
		// Hidden view with _iUseMjpeg -1 or 0: snapshot, then stream. Visible view, or a stream
		// known to work: stream, then snapshot.
		boolean bTrySnapshot = !bIsVisible && _iUseMjpeg != 1;  // snapshot first when not visible, unless mjpeg is known to work
		if (bTrySnapshot) {
			output = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		if (output == null && !WebCamUtils.isThreadCancelled()) {
			output = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
			// Only the first stream attempt is recorded; a later value of 0 still allows streaming
			// and only keeps snapshot first for hidden views.
			if (_iUseMjpeg < 0) {
				_iUseMjpeg = (output == null) ? 0 : 1;
			}
		}
		
		// Skipped when the snapshot was already tried, so no image request is sent twice in one
		// call.
		if (output == null && !bTrySnapshot && !WebCamUtils.isThreadCancelled()) {
			output = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return output;
	}
	
	// Return false on failure.
	//
	boolean doPtzCmd(
			int iControl,
			int iValue) {
		
		String strUrl =
				m_strUrlRoot +
				String.format("/cgi-bin/ptz.cgi?id=%1$s&passwd=%2$s&control=%3$d&value=%4$d", getUsernameUrlEncoded(), getPasswordUrlEncoded(), iControl, iValue);
		String strText = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword());
		
    	return StringUtils.contains(strText, "success");
	}

	@Override
	public boolean gotoPreset(
			int iPreset
				) {
		return doPtzCmd(75, iPreset);
	}

	@Override
	public boolean setPreset(
			int iPreset
				) {
		return doPtzCmd(74, iPreset);
	}

	@Override
	public boolean panKeyDown(
			PanDirection pan) {
		
		boolean output = false;

		// A direction other than these four returns false without sending a request.
		switch (pan) {
		case Down: { output = doPtzCmd(21, 0); break; }
		case Left: { output = doPtzCmd(22, 0); break; }
		case Right: { output = doPtzCmd(23, 0); break; }
		case Up: { output = doPtzCmd(20, 0); break; }
		}
		
		return output;
	}

	@Override
	public boolean panKeyUp(
			PanDirection unused) {
		// The same release code is sent whatever the direction, so one command ends any pan.
		boolean output = doPtzCmd(41, 0);
		return output;
	}

	@Override
	public boolean zoomKeyDown(
			CameraInterface.ZOOM dir) {
		boolean output = false;
    	switch (dir) {
    	case IN: { output = doPtzCmd(24, 0); break; }
    	case OUT: { output = doPtzCmd(25, 0); break; }
    	}
		return output;
	}

	@Override
	public boolean zoomKeyUp(
			CameraInterface.ZOOM dir) {
		// One release code ends both zoom directions.
		boolean output = doPtzCmd(45, 0);
		return output;
	}	

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(
			int iButtonIndex
				) {
		// Maps the button index into g_extraLabels, whose order is iris −, iris +, focus −, focus
		// +.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(
			ExtraButtons.EXTRA_LABEL extra) {

		boolean output = false;
		int iCmd = -1;
		// A label outside these four leaves iCmd at -1, so nothing is sent and false is returned.
		switch (extra) {
		case FOCUS_DECR: { iCmd = 27; break; }
		case FOCUS_INCR: { iCmd = 26; break; }
		case IRIS_DECR: { iCmd = 29; break; }
		case IRIS_INCR: { iCmd = 28; break; }
		}

		if (iCmd >= 0) {
			output = doPtzCmd(iCmd, 0);
		}
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyUp(
			ExtraButtons.EXTRA_LABEL extra) {

		boolean output = false;
		int iCmd = -1;
		// Only focus buttons send a release command; iris releases return false without a request.
		switch (extra) {
		case FOCUS_DECR:
		case FOCUS_INCR:
		{ iCmd = 47; break; }
		}

		if (iCmd >= 0) {
			output = doPtzCmd(iCmd, 0);
		}
		
		return output;
	}


}
