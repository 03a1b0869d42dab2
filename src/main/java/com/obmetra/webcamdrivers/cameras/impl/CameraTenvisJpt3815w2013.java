/*
 * Serves one network camera over HTTP. On the first getBitmap call it follows an HTTP 302 redirect
 * from the configured root and parses the channel number. Those two values are stored in
 * _strRealUrlRoot and _iCamInstance, and the URL builders, commands and createAudio all read them,
 * so getBitmap must run first. Channel 2, when visible, streams RTSP through the superclass. Every
 * other case takes the last ffmpeg audio frame or falls back to an MJPEG helper that asks this
 * object for its path. Pan, preset, patrol and light commands are GET requests on the resolved
 * root. Motion detection reads the alarm page and posts its settings back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTenvisJpt3815w2013 extends CameraStubRtsp implements CameraStubMjpeg.PathProvider {
	final static String TAG = CameraTenvisJpt3815w2013.class.getSimpleName();
	public final static String CAMERA_MUSTCAM_H80x = "Mustcam H80x";
	public final static String CAMERA_TENVIS_JPT3815W_2013 = "Tenvis JPT3815W 2013";

	/**
	 * The Ch.# value this comment asks for is what getBitmap parses into _iCamInstance; 2 selects
	 * RTSP and anything else selects MJPEG.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// All three make/model entries map to the same model-name constant of this driver.
		CameraProviderInterface.CompatibleMakeModel[] compatible = {
				new CameraProviderInterface.CompatibleMakeModel("OmniVision", "OmniVision OV9712", CAMERA_TENVIS_JPT3815W_2013),
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "Spy Module CM332C", CAMERA_TENVIS_JPT3815W_2013),
				new CameraProviderInterface.CompatibleMakeModel("FREDI", "FREDI Mini WLAN Kamera", CAMERA_TENVIS_JPT3815W_2013),
		};
		return compatible;
	}
	
	static final int CAPABILITIES = 53277;
	
	public CameraTenvisJpt3815w2013(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;
			
		strUrl = _strRealUrlRoot + "/videostream.asf";
		strUrl = addAuthToHttpUrl(strUrl, getUsername(), getPassword());

		return strUrl;
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return null;
	}

	final static String URL_PATH_MJPEG = "/media/?action=stream";
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = _strRealUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	/**
	 * Stays null until a redirect lookup succeeds. Each getBitmap call retries the lookup while it
	 * is null, and a null result is treated as offline.
	 */
	String _strRealUrlRoot;
	CameraStubMjpeg _videoDriver;
	
	/**
	 * -1 means not yet parsed. The value is set once from m_strCamInstance, defaulting to 1 when
	 * that text is not a number.
	 */
	int _iCamInstance = -1;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		if(_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		
		if(_strRealUrlRoot == null) {
			// Offline.
		} else {
			if(_iCamInstance < 0) {
				_iCamInstance = StringUtils.toint(m_strCamInstance, 1);
			}
			
			// Example: Ch.# "2" while visible takes the RTSP superclass path. An empty field, "1"
			// or any text gives 1 and takes the MJPEG branch, and so does channel 2 when not
			// visible.
			if(bIsVisible && _iCamInstance == 2) {
				bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			} else {
				if(_videoDriver == null) {
					// The helper is created once, on first need, with the resolved root and this
					// driver's credentials, and it is reused afterwards.
					_videoDriver = new CameraStubMjpeg(getProvider(), _strRealUrlRoot, getUsername(), getPassword());
					_videoDriver.setPathProvider(this);
					
					String strMakeModel = getProvider().getCameraMakeModel();
					// Only the make/model named by CAMERA_MUSTCAM_H80x gets single-image closing
					// on the helper.
					if(CAMERA_MUSTCAM_H80x.equals(strMakeModel)) {
						_videoDriver.setCloseMjpegIfSingleImage(true);
					}
				}
				
				// A frame taken from the ffmpeg audio stream is preferred, since createAudio may
				// ask ffmpeg to retrieve video. MJPEG is only fetched when no such frame exists.
				bitmap = getLastFrameFromAudioFfmpeg();
				if(bitmap == null) {
					bitmap = _videoDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		
		return bitmap;
	}

	/**
	 * lostFocus, logout and discard forward to the helper, if it was created, before the
	 * superclass runs its own cleanup.
	 */
	public void lostFocus() {
		if(_videoDriver != null) {
			_videoDriver.lostFocus();
		}
		
		super.lostFocus();
	}
	
	public void logout() {
		if(_videoDriver != null) {
			_videoDriver.logout();
		}
		
		super.logout();
	}
	
	public void discard() {
		if(_videoDriver != null) {
			_videoDriver.discard();
		}
		
		super.discard();
	}
	
	/**
	 * Sends command code 13 with the preset number. Success only means some response text arrived
	 * within 15 seconds; its content is not checked.
	 */
	public boolean gotoPreset(int iPreset) {
		boolean success = false;
		
		String strUrl = _strRealUrlRoot + String.format("/media/?action=cmd&code=13&value=%1$d", iPreset);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		if(strHtml != null) {
			success = true;
		}

		return success;	
	}

	/**
	 * Sends command code 11 with the preset number and judges success the same way as gotoPreset.
	 */
	public boolean setPreset(int iPreset) {
		boolean success = false;
		
		String strUrl = _strRealUrlRoot + String.format("/media/?action=cmd&code=11&value=%1$d", iPreset);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		if(strHtml != null) {
			success = true;
		}
		
		return success;
	}

	boolean internalPanKey(PanDirection dir, boolean bDown) {
		boolean success = false;

		// Key down sends code 2 and key up sends code 3, while value picks the direction. Example:
		// Left pressed gives code=2&value=4. Any other direction leaves the format null and
		// returns false without a request.
		int iAction= (bDown ? 2 : 3);
		
		String strPathFormat = null;
		if(dir == PanDirection.Up) {
			strPathFormat = "/media/?action=cmd&code=%1$d&value=1";
		} else if(dir == PanDirection.Down) {
			strPathFormat = "/media/?action=cmd&code=%1$d&value=2";
		} else if(dir == PanDirection.Right) {
			strPathFormat = "/media/?action=cmd&code=%1$d&value=3";
		} else if(dir == PanDirection.Left) {
			strPathFormat = "/media/?action=cmd&code=%1$d&value=4";
		}

		if(strPathFormat != null) {
			String strUrl = _strRealUrlRoot + String.format(strPathFormat, iAction);
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if(strHtml != null) {
				success = true;
			}
		}
		
		return success;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		return internalPanKey(dir, true);
	}
	
	@Override
	public boolean panKeyUp(PanDirection dir) {
		return internalPanKey(dir, false);
	}

	@Override
	public AudioStub createAudio() {
		AudioStub audio = null;
		
		if(_iCamInstance == 2) {
			audio = super.createAudio();
		} else {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			// AudioFoscamIpcamSeries is used when the root is not plain http. It is also used when
			// option bit 32 is unset and playbackFailed has not yet flagged this host. Otherwise
			// ffmpeg reads the ASF stream.
			if((hostInfo._miscData == null && !isOptionSet(32L)) || !_strRealUrlRoot.startsWith("http://")) {
				audio = new AudioFoscamIpcamSeries(_strRealUrlRoot, getUsername(), getPassword());
			} else {
				// Example: http://192.168.1.1:8089/videostream.asf
				String strUrl = _strRealUrlRoot + "/videostream.asf";
				audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
				((AudioFfmpeg)audio).setRetrieveVideo(true);
			}
		}

		return audio;
	}
	
	@Override
	public void playbackFailed() {
		super.playbackFailed();
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		if(hostInfo._miscData == null) {
			hostInfo._miscData = true;
		}
	}
	
	/**
	 * The top-level buttons; each one opens the sublist that getExtraButtonList returns for its
	 * label.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	};
	
	final static ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}	
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// An unrecognised label yields null.
		ExtraButtons.EXTRA_LABEL[] labels = null;

		if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			labels = g_extraLabelsPatrol;
		} else if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			labels = ExtraButtons.g_extraLabelsLight;
		} else if(ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			labels = ExtraButtons.g_extraLabelsMotion;
		} 

		return labels;
	}
	
	/**
	 * Returns false when the page fails to load or mv_det cannot be parsed, because the -1 default
	 * fails the check. A value of 2 is read as enabled, and a matching state sends nothing.
	 * Otherwise the whole form is rebuilt from the page's current values so that only the
	 * detection flag changes. Example: mv_det 0 with bNewState true sends chkmove_det=2 and copies
	 * the other fields.
	 */
	static boolean turnMotionDetectionOnOff(String strRealUrlRoot, String strUsername, String strPassword, boolean bNewState) {
		boolean success = false;
		
		String strUrl = strRealUrlRoot + "/alarm_cfg.asp";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15 * 1000);
		
		int iCurrState = StringUtils.toint(StringUtils.getValueBetween(strHtml, "var mv_det =", ";"), -1);
		if(iCurrState >= 0) {
			if(bNewState == (iCurrState == 2)) {
				success = true; // Already set.
			} else {
				String strMvDetLev = StringUtils.getValueBetween(strHtml, "var mvdet_lev_cur = ", ";");

				String strAlmEmail = "off";
				if(StringUtils.getValueBetween(strHtml, "name=\"alm_email\"", ">").contains("checked")) {
					strAlmEmail = "on";
				}
				
				// Get current Alarm Linkage PTZ Preset ID.
				String strTmp = StringUtils.getValueBetween(strHtml, "<select name=\"almptz_pos\"", "</select>");
				int iValuePos = strTmp.indexOf("selected");
				// The value attribute is taken from up to 12 characters just before "selected" in
				// the preset list. With no selected option the first option's value is used.
				String strAlmPtzPos = (iValuePos < 0) ? StringUtils.getValueBetween(strTmp, "value=\"", "\"")
						: StringUtils.getValueBetween(strTmp.substring(Math.max(0, iValuePos - 12), iValuePos), "value=\"", "\"");
				
				String strAlmIntervalTag = StringUtils.getValueBetween(strHtml, "name=\"alm_interval\"", ">");
				String strAlmInterval = StringUtils.getValueBetween(strAlmIntervalTag, "value=\"", "\"");
				// A blank interval is sent as 15 rather than as an empty field.
				if(StringUtils.isEmpty(strAlmInterval)) strAlmInterval = "15";
				
				String strAlmSchValue = StringUtils.getValueBetween(strHtml, "var alm_sch_vlu ='", "'");
				
				strUrl = strRealUrlRoot + String.format("/goform/formSetAlarmCfg?chkmove_det=%1$d&mvdet_level=%2$s&alm_email=%3$s&almptz_pos=%4$s&alm_interval=%5$s&sch_value=%6$s", (bNewState ? 2 : 0), strMvDetLev, strAlmEmail, strAlmPtzPos, strAlmInterval, strAlmSchValue);
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15 * 1000);
				if(strHtml != null) {
					success = true;
				}
			}
		}
		
		return success;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		// Motion labels return early with the form result. STOP sends two stop requests, and its
		// result reflects only the second one.
		boolean success = false;
		String strUrl = null, strUrlOff = null;
		
		if(label == ExtraButtons.EXTRA_LABEL.PAN_HORZ) {
			strUrl = _strRealUrlRoot + "/media/?action=cmd&code=2&value=9"; // PTZ Action: Start Horizontal Patrol
		} else if(label == ExtraButtons.EXTRA_LABEL.PAN_VERT) {
			strUrl = _strRealUrlRoot + "/media/?action=cmd&code=2&value=10"; // PTZ Action: Start Vertical Patrol
		} else if(label == ExtraButtons.EXTRA_LABEL.STOP) {
			strUrl = _strRealUrlRoot + "/media/?action=cmd&code=3&value=9"; // PTZ Action: Stop Horizontal Patrol.
			strUrlOff = _strRealUrlRoot + "/media/?action=cmd&code=3&value=10"; // PTZ Action: Stop Vertical Patrol.
		} else if(label == ExtraButtons.EXTRA_LABEL.LIGHT_OFF || label == ExtraButtons.EXTRA_LABEL.LIGHT_ON) {
			boolean bNewState = (label == ExtraButtons.EXTRA_LABEL.LIGHT_ON);
			strUrl = _strRealUrlRoot + String.format("/media/?action=cmd&code=16&value=%1$d", (bNewState ? 3 : 4));
		} else if(label == ExtraButtons.EXTRA_LABEL.MOTION_ON || label == ExtraButtons.EXTRA_LABEL.MOTION_OFF) {
			boolean bNewState = (label == ExtraButtons.EXTRA_LABEL.MOTION_ON);
			success = turnMotionDetectionOnOff(_strRealUrlRoot, getUsername(), getPassword(), bNewState);
			return success;
		}
		
		if(strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			if(strHtml != null) {
				success = true;
			}

			if(strUrlOff != null) {
				String strHtml2 = WebCamUtils.loadWebCamTextManual(strUrlOff, getUsername(), getPassword(), 15 * 1000);
				if(strHtml2 != null) {
					success = true;
				} else {
					success = false;
				}
			}
		}
		
		return success;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return (StringUtils.toint(m_strCamInstance, 1) == 2);
	}
}
