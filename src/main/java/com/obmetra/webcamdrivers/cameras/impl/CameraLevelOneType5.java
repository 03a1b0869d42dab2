/*
 * Drives a family of network cameras that share one CGI layout, reached over HTTP with the stored
 * username and password. getBitmap tries, in order, the last frame decoded by the RTSP audio
 * object from createAudio, then a persistent MJPEG stream, then single JPEG snapshots. The MJPEG
 * port and the RTSP port are read once from the camera's /cgi-bin/ret.cgi page, and createAudio
 * reuses that RTSP port. Pan, zoom, preset, relay and extra-button methods each send one GET and
 * report success when any text comes back. The nested CameraProvider supplies the capability flags
 * and the two port override names that getBitmap looks up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraLevelOneType5 extends CameraInterface.Stub {
	/**
	 * Built once from ret.cgi and kept for the instance; while null, getBitmap repeats the
	 * discovery request.
	 */
	String m_strMjpegUrl;
	/**
	 * Cleared after MJPEG discovery or a frame read fails, and never set again in this class, so
	 * later calls go straight to snapshots.
	 */
	boolean m_bUseMjpeg = true;
	
	static final int CAPABILITIES = 37647;

	static final String URL_PATH_IMAGE = "/cgi-bin/jpg/image.cgi";
	/**
	 * Handed, with the stream's response headers, to CameraUtils.getEndMarkerFromHeaders, which
	 * yields the frame marker kept in endMarker.
	 */
	static final byte[] END_MARKER = "--nes".getBytes();

	public static final String CAMERA_LEVELONE_TYPE5 = "LevelOne 1131/1141/3071/3081/5051";
	public static final String CAMERA_ALLNET_2295 = "Allnet ALL2295";
	public static final String CAMERA_BEWARD_BD_SERIES = "Beward BD Series";
	public static final String CAMERA_BRICKCOM_OSD_200A = "BrickCom OSD-200A";
	public static final String CAMERA_NOVUS_NVIP_2DN4001V = "NOVUS NVIP-2DN4001V";
	public static final String CAMERA_OPTICA_BD_SERIES = "Optica B/D Series";
	
	public static final String CAMERA_PLANET_ICA_H652 = "Planet ICA-H652";
	public static final String CAMERA_PLANET_ICA_HM620 = "Planet ICA-HM620";
	public static final String CAMERA_GRUNDIG_GCI_MJPEG = "Grundig GCI (mjpeg)";

	/**
	 * Each of the three entries maps another maker's model onto CAMERA_ALLNET_2295.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] out = {new CameraProviderInterface.CompatibleMakeModel("PROCCTV", "PROCCTV CamView FH Series", CAMERA_ALLNET_2295),
				new CameraProviderInterface.CompatibleMakeModel("OpenEye", "OpenEye VS-201", CAMERA_ALLNET_2295),
				new CameraProviderInterface.CompatibleMakeModel("Ernitec", "Ernitec SX Series", CAMERA_ALLNET_2295)
				};
		return out;
	}

	boolean _bPtzContinuous;

	byte[] endMarker;

	/**
	 * The socket and its stream form one open MJPEG connection; lostFocus closes and nulls both
	 * together.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Stays 0 until getBitmap has parsed ret.cgi, so createAudio gets port 0 if called before
	 * that.
	 */
	int _iRtspPort;

	public CameraLevelOneType5(CameraProviderInterface cp, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
		String strMakeModel = cp.getCameraMakeModel();

		// only this model uses the continuous pan/tilt/zoom commands
		_bPtzContinuous = CAMERA_PLANET_ICA_H652.equals(strMakeModel);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth,
			int iScreenHeight, boolean bIsVisible) {
		// Uses the frame from the RTSP audio object when there is one, and skips all HTTP work.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap == null) {

			// Hidden views, disabled MJPEG and option bit 32L all take the snapshot path; the open
			// stream is closed first so it doesn't sit unread.
			if (!bIsVisible || !m_bUseMjpeg || isOptionSet(32L)) {
				lostFocus();
				
				// URL_PATH_IMAGE has no format specifiers, so the width and height leave the path
				// unchanged.
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	
			} else {
				if (m_strMjpegUrl == null) {
					String strUrl = m_strUrlRoot + "/cgi-bin/ret.cgi";
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					if (strHtml != null) {
						String strPort = StringUtils.getValueBetween(strHtml, "jpegoverhttpport\" value=\"", "\"");
						// If the page lacks the field, the port defaults to 8008; e.g. a page
						// value of 8010 gives 8010 unless the "JPEG" override converts to a number
						// above zero, such as 9000, which then wins.
						int iPort = StringUtils.toint(strPort, 8008);
						
						// allow port twiddling
						String strPortOverride = getPortOverrides().get("JPEG");
						int iPortOverride = StringUtils.toint(strPortOverride, -1);
						if (iPortOverride > 0)
							iPort = iPortOverride;
						
						m_strMjpegUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);

						// Same pattern for RTSP: the page value, or 554 by default, unless the
						// "RTSP" override is positive.
						strPort = StringUtils.getValueBetween(strHtml, "reconnectRTSPport\" value=\"", "\"");
						iPort = StringUtils.toint(strPort, 554);
						strPortOverride = getPortOverrides().get("RTSP");
						iPortOverride = StringUtils.toint(strPortOverride, -1);
						if (iPortOverride > 0)
							iPort = iPortOverride;
						_iRtspPort = iPort;
						
					}
					// Discovery failed; MJPEG is turned off and one retry runs. Since m_bUseMjpeg
					// is now false, the retry takes the snapshot branch and can't recurse again.
					if (m_strMjpegUrl == null) {
						if (m_bUseMjpeg) {
							m_bUseMjpeg = false;
							if (!Thread.currentThread().isInterrupted())
								bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						}
						return bitmap;
					}
				}
	
				if (_is == null) {
					String strUrl = m_strMjpegUrl;
					try {
						// A failed connection is only logged; _is stays null and the fallback
						// below switches to snapshots.
						_s = WebCamUtils.createSocketResponse(strUrl,
								getUsername(),
								getPassword(),
								null,
								WebCamUtils.READ_TIMEOUT,
								null,
								true);
						_is = _s.getInputStream();
						
						List<Header> headers = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
						
					} catch (Exception ex) {
						Log.d(TAG, "create mjpeg connection failed", ex);
					}
				}
	
				if (_is != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	
					try {
						// Reads the next frame from the open stream, scaled down by the same
						// factor the snapshot path uses.
						bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception ex) {
						bitmap = null;
					}
					// On a failed read or an interrupt the connection is dropped so the next call
					// reconnects; an interrupted call still returns any frame it read.
					if (bitmap == null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
				}
				// Any MJPEG failure in this call disables MJPEG for the instance and retries once
				// through snapshots, unless the thread was interrupted.
				if (bitmap == null && m_bUseMjpeg) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
	
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=home";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?gotoserverpresetno=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}
	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptzconfig.cgi?setserverpresetno=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bOut = false;
		String strUrl = null;
		
		// Continuous mode sends a signed pan/tilt speed (±30 on one axis) that runs until panKeyUp
		// sends 0,0; otherwise each key press sends one discrete move step.
		if (_bPtzContinuous) {
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=-30,0";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=30,0";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,30";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,-30";
				break;
			}
		} else {
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=down";
				break;
			}
		}
		// A direction with no case leaves the URL null, and the method returns false without a
		// request.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				bOut = true;
			}
		}
		return bOut;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bOut = false;
		String strUrl = null;
		
		// Only continuous mode has a stop command; in step mode this sends nothing and returns
		// false.
		if (_bPtzContinuous) {
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,0";
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				bOut = true;
			}
		}
		return bOut;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bOut = false;
		String strUrl = null;
		
		// Continuous mode sends a zoom speed of ±10 that runs until zoomKeyUp; otherwise a
		// relative zoom of ±1000 is sent once.
		if (_bPtzContinuous) {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=10";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=-10";
				break;
			}
		} else {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=1000";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=-1000";
				break;
			}
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				bOut = true;
			}
		}
		return bOut;
	}


	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean bOut = false;
		String strUrl = null;
		
		// Stops continuous zoom with speed 0; in relative mode nothing is sent and false is
		// returned.
		if (_bPtzContinuous) {
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=0";
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				bOut = true;
			}
		}
		return bOut;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bChecked) {
		// Note, url below does not take onto consideration iRelay
		String strUrl = m_strUrlRoot + "/cgi-bin/io/output.cgi?action=1:" + (bChecked?"/":"\\");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/h264_2";
		// Uses the RTSP port found by getBitmap, then converts the URL to rtsp with the
		// credentials.
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, _iRtspPort);
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

		AudioFfmpeg out = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		// Video is requested unless option bit 32L is set, the same bit that sends getBitmap
		// straight to snapshots.
		if (!isOptionSet(32L)) {
			out.setRetrieveVideo(true);
		}
		return out;
	}

	/**
	 * Button indexes 0 to 4 map to these labels in this order through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) { 
		ExtraButtons.EXTRA_LABEL out = ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
		return out;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bOut = false;
		String strUrl = null;
		// Each label sends one request: focus steps of ±2500, autofocus, or an IR choice. Any
		// other label sends nothing and returns false.
		switch (extra) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=-2500";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=2500";
			break;
		case AUTO_FOCUS:
			strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&autofocus=on";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=3";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=4";
			break;
		default:
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				bOut = true;
			}
		}
		return bOut;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		/**
		 * CAPABILITIES is the flag set reported for every model this provider registers.
		 */
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory,
					strModel,
					CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "In camera settings, select 'h264+h264+mjpeg', RTP over RTSP(TCP), framerate=3, GOV Length=10 for stream 2.";
		}

		@Override
		public int getPortOverrideCount() {
			// Matches the two indexes getPortOverrideName handles.
			return 2;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			String out;
			// Index 0 and any unknown index give "RTSP", index 1 gives "JPEG"; these names are the
			// keys getBitmap reads from getPortOverrides().
			switch (iIndex) {
			case 0:
			default:
				out = "RTSP";
				break;
			case 1:
				out = "JPEG";
				break;
			}
			return out;
		}


	}

}
