/*
 * Streams live video over RTSP and hands PTZ, presets, relays, extra buttons and background
 * snapshots to a companion CameraBrickComIpCam. The first getRtspUrl call resolves the real root
 * through an HTTP 302 redirect lookup, passes it to the companion and builds the two-way audio
 * helper. The audio methods read that helper, so they return false or do nothing until a stream
 * URL has been requested with a resolved root.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraLevelOne0030Rtsp extends CameraStubRtsp
{
	public static final String	CAMERA_BRICKCOM_100_RTSP = "BrickCom xx-100 RTSP";

	/**
	 * The %1$s is filled with getCamInstance(), the Ch.# field, so stream 2 gives
	 * "/stream/bidirect/channel2".
	 */
	static final String			URL_PATH_RTSP	= "/stream/bidirect/channel%1$s";
	
	static final int		CAPABILITIES = 21279;
	/**
	 * Root after any HTTP 302 redirect from m_strUrlRoot; it stays null while the lookup returns
	 * null, so each getRtspUrl call tries again.
	 */
	String _strRealUrlRoot;
	/**
	 * Two-way audio helper built from the resolved root; null until then, which every audio method
	 * checks.
	 */
	AudioBrickComIpCam _audioRecord;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
	}
	
	/**
	 * Companion driver that does the HTTP work this class delegates: PTZ, presets, relays, extra
	 * buttons and background snapshots.
	 */
	CameraBrickComIpCam _cameraPtz;
	
	public  CameraLevelOne0030Rtsp(CameraProviderInterface camInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camInterface, strUrlRoot, strUsername, strPassword);
		
		_bIgnoreInitialNonKeyFrames = false;
		_iPacketsBeforeGivingUpOnVideo = 150;

		_cameraPtz = new CameraBrickComIpCam(camInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		if (_strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			_cameraPtz.setRealUrlRoot(_strRealUrlRoot);

			// Audio playback always uses channel 1 and recording posts to instream.cgi, whatever
			// the Ch.# field holds.
			String strUrlPlayback = _strRealUrlRoot + "/stream/bidirect/channel1";
			String strUrlRecord = _strRealUrlRoot + "/cgi-bin/instream.cgi";
			_audioRecord = (_strRealUrlRoot == null) ? null : new AudioBrickComIpCam(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		}
		
		String strUrl;
		if (_strRealUrlRoot == null)
			strUrl = null;
		else
		{
			strUrl = _strRealUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
			strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		}

		return strUrl;
	}
	
	@Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp;
		// Background requests go to the companion's snapshot path, and visible ones take frames
		// from the RTSP stream in CameraStubRtsp.
		if (!bIsVisible) // background bitmap, so doesn't use quality path
			bmp = _cameraPtz.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		else
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		
		return bmp;
	}
	
	@Override
	public void lostFocus()
	{
		_cameraPtz.lostFocus();
		
		super.lostFocus();
	}

	@Override
	public boolean gotoHomePosition()
	{
		return _cameraPtz.gotoHomePosition();
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		return _cameraPtz.gotoPreset(iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		return _cameraPtz.panKeyDown(dir);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		return _cameraPtz.zoomKeyDown(dir);
	}
	
	@Override
	public boolean setRelay(int iIndex, boolean bOn)
	{
		return _cameraPtz.setRelay(iIndex, bOn);
	}
	
	@Override
	public void recordAudioInitialize(AudioStub audioStub)
	{
		// Nothing to initialize here; recording goes through _audioRecord.
	}
	
	/** Play audio from mic out speaker */
	@Override
	public boolean recordSocketPlay() throws Exception
	{
		boolean bResult;
		if (_audioRecord == null)
			bResult = false;
		else
			bResult = _audioRecord.recordSocketPlay();
		return bResult;
	}
	
	/** Called to stop recordSocket(). Usually thru interrupt. */
	@Override
	public void recordSocketStop()
	{
		if (_audioRecord != null)
			_audioRecord.recordSocketStop();
	}
	
	@Override
	public void recordAudioDispose()
	{
		if (_audioRecord != null)
			_audioRecord.recordAudioDispose();
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return _cameraPtz.getExtraButtonLabel(iIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		return _cameraPtz.extraButtonKeyDown(extra);
	}
	
	/**
	 * True because getBitmap picks a different source for background and visible requests.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
