/*
 * Drives a network camera over HTTP: JPEG stills for video, pan, zoom and relay commands, and an
 * RTSP URL for audio playback through AudioFfmpeg. getBitmap first asks for the last frame from
 * the ffmpeg player and only then fetches a still. createAudio builds that player with this object
 * as its PlaybackUrlCallback, through which the player can obtain getRtspPlaybackUrl. Pan commands
 * take one of two forms, chosen in the constructor from the make and model, while zoom and relay
 * always post text to a page.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.net.Socket;

public class CameraICanTekICanView extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_ICANTEK_ICANVIEW_CAMERA = "ICanTek iCanView Camera";
	public static final String CAMERA_INSCAPE_DATA_NVC3026 = "Inscape Data NVC3018/3026";
	public static final String CAMERA_INSCAPE_DATA_NVC910H = "Inscape Data NVC910H";

	static final int CAPABILITIES = 4877;

	/**
	 * Still paths: stillimg1 for views wider than 320 pixels, stillimg2 otherwise, and the backup
	 * path once a fetch has failed.
	 */
	static final String URL_PATH_IMAGE = "/stillimg1.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/stillimg2.jpg";
	static final String URL_PATH_IMAGE_BACKUP = "/stillimg.jpg";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel arr[] = new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("ICanTek", "ICanTek 290", CAMERA_ICANTEK_ICANVIEW_CAMERA),
		};
		return(arr);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() { return("For audio, RTSP port needs to be accessible."); }

		/**
		 * One port override, named RTSP, which getRtspPlaybackUrl prefers over the port read from
		 * the camera page.
		 */
		@Override
		public int getPortOverrideCount() { return(1); };
		@Override
		public String getPortOverrideName(int iIndex) { return("RTSP"); };

	}

	/**
	 * Set after the first failed still fetch and never cleared here, so from then on every fetch
	 * uses the backup path.
	 */
	boolean _bUseImageBackup;
	/**
	 * 0 posts pan text to ptz.htm; 1 sends ptz.cgi requests and a stop request on key up.
	 */
	int _iPtzType = 0;

	public CameraICanTekICanView(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		// Inscape Data NVC3018/3026 uses the ptz.cgi commands.
		String strMakeModel = provider.getCameraMakeModel();
		if(CAMERA_INSCAPE_DATA_NVC3026.equals(strMakeModel)) {
			_iPtzType = 1;
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A frame from the ffmpeg player, when there is one, saves an HTTP still fetch.
		Bitmap output = getLastFrameFromAudioFfmpeg();

		if(output == null) {
			String strUrl;
			// For example, width 640 selects stillimg1.jpg and width 320 selects stillimg2.jpg.
			if(iScreenWidth > 320) {
				strUrl = URL_PATH_IMAGE;
			} else {
				strUrl = URL_PATH_IMAGE_SMALL;
			}

			if(_bUseImageBackup) {
				strUrl = URL_PATH_IMAGE_BACKUP;
			}

			strUrl = m_strUrlRoot + strUrl;

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			// The thread-local HTTP version is forced to 1.1 for this request and restored in
			// finally, so later requests on the same thread keep their own setting even if loading
			// throws.
			String strOldHttpVersion = WebCamUtils.getThreadLocalHttpVersion();
			try {
				WebCamUtils.setThreadLocalHttpVersion("1.1");

				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

			} finally {

				WebCamUtils.setThreadLocalHttpVersion(strOldHttpVersion);

			}
			// Retries once with the backup path; the recursive call sees the flag already set and
			// cannot recurse again, and an interrupted thread skips the retry.
			if(output == null && !_bUseImageBackup && !Thread.currentThread().isInterrupted()) {
				_bUseImageBackup = true;
				output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}

		return(output);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = this.m_strUrlRoot + "/ptz.cgi?cmd=presetgoto&id=" + iPreset;
		// Success means the response text contains OK.
		boolean output = StringUtils.contains(WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000), "OK");
		return(output);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {

		if(_iPtzType == 1) {

			String strPath = null;
			// Directions other than the four listed leave strPath null and return false without
			// sending a request.
			switch(pan) {
			case Left:
				strPath = "/ptz.cgi?cmd=movecont&dir=-1,0";
				break;
			case Right:
				strPath = "/ptz.cgi?cmd=movecont&dir=1,0";
				break;
			case Up:
				strPath = "/ptz.cgi?cmd=movecont&dir=0,1";
				break;
			case Down:
				strPath = "/ptz.cgi?cmd=movecont&dir=0,-1";
				break;
			}

			boolean output = false;
			if(strPath != null) {
				String strUrl = m_strUrlRoot + strPath;
				output = StringUtils.contains(WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000), "OK");
			}
			return(output);

		} else {

			String strUrl = m_strUrlRoot + "/ptz.htm";

			String strPostText = null;
			switch(pan) {
			case Left:
				strPostText = "Ch1 left5";
				break;
			case Right:
				strPostText = "Ch1 right5";
				break;
			case Up:
				strPostText = "Ch1 up5";
				break;
			case Down:
				strPostText = "Ch1 down5";
				break;
			}
			boolean output = false;
			if(strPostText != null) {
				try {
					// Success only means the socket was created; the reply is never read, and any
					// exception yields false.
					Socket socket = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, strPostText);
					output = socket != null;
					CloseUtils.close(socket);
				} catch(Exception e) {}
			}
			return(output);

		}
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Only the ptz.cgi form sends a stop request; the ptz.htm form sends nothing and reports
		// true.
		if(_iPtzType == 1) {
		  String strUrl = m_strUrlRoot + "/ptz.cgi?cmd=movecont&dir=0,0";
		  boolean output = StringUtils.contains(WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000), "OK");
		  return(output);
		}

		return(true);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {

		// Zoom always uses the ptz.htm post, whatever _iPtzType is: IN posts z+5 and OUT posts z-5
		// on channel 1.
		String strUrl = m_strUrlRoot + "/ptz.htm";

		String strPostText = null;
		switch(dir) {
		case IN:
			strPostText = "Ch1 z+5";
			break;
		case OUT:
			strPostText = "Ch1 z-5";
			break;
		}
		boolean output = false;
		if(strPostText != null) {
			try {
				Socket socket = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, strPostText);
				output = socket != null;
				CloseUtils.close(socket);
			} catch(Exception e) {}
		}
		return(output);
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean output = false;
		String strUrl = m_strUrlRoot + "/ext_device.htm";
		// Posts on or off for extDevice01-00 on channel 1; success uses the same socket-created
		// test as panning.
		String strPostText = "Ch1 extDevice01-00 " + (value ? "on" : "off");
		try {
			Socket socket = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, strPostText);
			output = socket != null;
			CloseUtils.close(socket);
		} catch(Exception e) {}
		return(output);
	}

  @Override
  public String getRtspPlaybackUrl() {
  	String output = null;

	  // The RTSP port is read from the camera's root page.
    String strUrl = m_strUrlRoot + "/";
    // The page is read again on every call and nothing is cached; a failed load returns null.
    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    if(strHtml != null) {
  		int iStart = StringUtils.indexOf(strHtml, "RtspPort\" value=\"", 0, true);
  		if(iStart > 0) {
  			int iEnd = strHtml.indexOf("\"", iStart);
  			// The text from iStart up to the next quote is parsed as the port, falling back to -1
  			// when it is not numeric.
  			int iPort = StringUtils.toint(strHtml.substring(iStart, iEnd), -1);

  			// A numeric RTSP override replaces the page value: an override of 8554 wins over a
  			// page value of 554. A port of 0 or less gives null.
  			iPort = StringUtils.toint(getPortOverrides().get("RTSP"), iPort);
  			if(iPort > 0) {
  				// The HTTP root plus /Ch1 is moved to the chosen port, then rewritten as an rtsp
  				// URL carrying the credentials.
  				output = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + "/Ch1", iPort);
  				output = CameraStubRtsp.convertHttpUrlToRtsp(output, getUsername(), getPassword(), true, false);
  			}
  		}
    }

  	return(output);
  }

	@Override
	public AudioStub createAudio() {
    // The player is created with this camera as its callback, and video retrieval is switched on.
    AudioStub output = new AudioFfmpeg(this, getUsername(), getPassword());
    ((AudioFfmpeg)output).setRetrieveVideo(true);
  	return(output);
	}

}
