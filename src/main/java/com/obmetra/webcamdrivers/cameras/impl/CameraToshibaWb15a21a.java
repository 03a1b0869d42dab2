/*
 * Drives two Toshiba network camera models over HTTP: a provider registers the model with fixed
 * capability flags, and the camera object builds each request URL from a normalized URL root plus
 * the stored credentials. Frames come from one long-lived MJPEG response whose socket, stream and
 * frame boundary are kept in fields; getBitmap opens them on demand and lostFocus closes them, so
 * the next getBitmap reconnects. Pan, preset, home, zoom and extra-button actions each send one
 * blocking request with a 15-second timeout, and audio uses a separate stream object that is
 * configured before it is returned.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraToshibaWb15a21a extends CameraInterface.Stub
{

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	};

	final static int CAPABILITIES = 4367;

	public final static String CAMERA_WB15A = "Toshiba IK-WB15A";
	public final static String CAMERA_WB21A = "Toshiba IK-WB21A";
	final static String URL_PATH_MJPEG = "/user/cgi-bin/getstream.cgi?10&&&&0&0&0&0&0";
	final static String URL_PATH_LISTEN = "/user/cgi-bin/getstream.cgi?1S005056C000089&000001288693199&cm9vdA&aWt3Yg&1&1&1&0&60000";
	/**
	 * Default boundary handed to CameraUtils.getEndMarkerFromHeaders together with the response
	 * headers when the stream is opened.
	 */
	final static byte[] END_MARKER = "--TOS".getBytes();

	public CameraToshibaWb15a21a(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)

	{
		super(provider, null, strUsername, strPassword, 2);
		// The root is normalized once here, so every later URL is built by plain concatenation
		// with a path that starts with a slash.
		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);

	}

	/**
	 * Connection state shared by getBitmap and lostFocus: a null _s means no stream is open, and
	 * all three fields are set together when one opens.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;

		// Opens the stream lazily; if opening throws, _s stays null, no frame is read and null is
		// returned, so the next call tries again.
		if (_s == null)
		{
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

			try
			{
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
						null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null)
		{
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			try
			{
				// Any read error is swallowed and leaves output null, which the check below turns
				// into a disconnect.
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch (Exception e)
			{
			}

			// Closing here when hidden, when no frame was decoded, or when the thread is
			// interrupted means a stale or broken stream is never reused.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}

		return output;
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=16";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return (text != null);
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Camera presets are offset by 256, so preset 0 sends cont_4=256 and preset 3 sends
		// cont_4=259.
		String strUrl = m_strUrlRoot + "/user/cgi-bin/presetapi.cgi?cont_4=" + (iPreset + 256);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return (text != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String strUrl = null;
		switch (pan)
		{
			case Left:
				strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=1";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=2";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=4";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=8";
				break;
		}

		// Returns true for any mapped direction even if the request fails, since the response text
		// is ignored; any other direction gives false without a request.
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}

		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		String strUrl = null;
		switch (dir)
		{
			case IN:
				strUrl = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Tele";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Wide";
				break;
		}

		if (strUrl != null)
		{
			// Unlike panKeyDown, success here depends on getting response text back.
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null)
				return true;
			else
				return false;
		}

		return false;
	}

	@Override
	public AudioStub createAudio()
	{
		String strUrl = m_strUrlRoot + URL_PATH_LISTEN;
		// The casts are needed because the setters are not on AudioStub; the stream is configured
		// before the caller receives it.
		AudioStub output = new AudioToshibaIkWb15(strUrl, getUsername(), getPassword());

		((AudioToshibaIkWb15) output).setExtraSkip(14);
		((AudioToshibaIkWb15) output).setIgnoreWaveLength(false);

		return output;
	}

	/**
	 * ExtraButtons maps a button index to a label through this array, so the order here fixes
	 * which button shows patrol and which shows horizontal pan.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] =
	{ ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.PAN_HORZ };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int button)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, button);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		switch (extra)
		{
			case PATROL:
			{
				String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=64";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml != null)
					return true;
			}
				break;

			case PAN_HORZ:
			{
				String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=32";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml != null)
					return true;
			}
				break;

		}

		// Reached when the request for a handled label returned no text, or when the label is not
		// handled here.
		return false;
	}

}
