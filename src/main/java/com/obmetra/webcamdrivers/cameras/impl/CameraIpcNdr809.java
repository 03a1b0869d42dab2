/*
 * Drives an RTSP network camera. Live view comes from an RTSP stream built from the root URL and
 * the channel field, while hidden views fetch one HTTP snapshot per call. Pan, zoom, focus, iris,
 * presets and patrol are sent as numeric operation codes to a PTZ CGI, and success is judged by
 * the reply containing a quoted OK. Pan, zoom, focus and iris key-down calls start a motion and
 * their key-up calls send operation 0 to stop it, so callers must pair them. The _eLastExtra field
 * lets STOP end whichever of patrol or horizontal pan was started.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIpcNdr809 extends CameraStubRtsp
{
	public final static String	CAMERA_IPC_NDR_809 = "NDR-809";

	final static String TAG		= CameraIpcNdr809.class.getSimpleName();
	final static int CAPABILITIES		= 37149;

	/**
	 * The %1$d is filled by getRtspUrl with the zero-based stream index.
	 */
	final static String		URL_PATH_RTSP		= "/type=%1$d&id=1";
	final static String		URL_PATH_IMAGE		= "/snapshot_ch=1";

	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels= 
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
	};

	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol= 
	{
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	/////////////////////////

	ExtraButtons.EXTRA_LABEL		_eLastExtra;
		
	/////////////////////////


	public CameraIpcNdr809(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		_iImageBufferKiloBytes	= 300;
	}



	/////////////////////////


	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		// The Ch.# field is one-based and the URL index is zero-based, so Ch.# "1" gives type=0,
		// and the fallback of 2 gives type=1.
		int iCamInstance= StringUtils.toint(m_strCamInstance, 2) - 1;
		String strUrl	= m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		
		// Uses the single RTSP port override declared by the provider below, with 554 as the
		// fallback.
		int iRtspPort	= StringUtils.toint(getPortOverrides().get("RTSP"), 554);
		strUrl			= WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		// The port is applied while the URL is still in HTTP form, and the scheme is converted and
		// credentials are added afterwards.
		strUrl			= convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		
		return (strUrl);
	}

	/////////////////////////


	Bitmap		getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl		= m_strUrlRoot + URL_PATH_IMAGE;
		// The scale-down factor depends on visibility, so a hidden view can load a smaller bitmap.
		int iScaleDown		= getScaleState().getScaleDown(bIsVisible);
		Bitmap bitmap		= WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		return bitmap;
	}



	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap ret;

		// A hidden view polls snapshots rather than using the stream, which is why
		// isBackgroundForegroundBitmapMethodsDifferent returns true.
		if (!bIsVisible)
			ret		= getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		else
			ret		= super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

		return ret;
	}
	
	/////////////////////////


	// sends a PTZ operation; true when the reply contains "OK"
	boolean		sendCmd(int iOperation, int iSpeed, int iValue)
	{
		// The channel number is fixed at 0, and the reply is read with a timeout of 15000.
		String strUrl	= m_strUrlRoot + String.format("/merlin/PtzCtrl.cgi?operation=%1$d&speed=%2$d&channelno=0&value=%3$d", iOperation, iSpeed, iValue);
		String str		= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bOK		= StringUtils.contains(str, "\"OK\"");
		return (bOK);
	}

	///
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Operation 0x14 recalls a preset at speed 4, with the preset number passed as the value.
		boolean bOK		= sendCmd(0x14, 4, iPreset);

		return bOK;
	}

	///

	@Override
	public boolean setPreset(int iPreset)
	{
		//preset is sent as posted data (not in url)

		String strUrl	= m_strUrlRoot + "/merlin/ModPTZPresetCfg.cgi";
		// The preset number also serves as its name, so preset 3 is stored with PresetName "3".
		String strPost = String.format("{\"cmd\":0,\"Channel\":0,\"PresetId\":%1$d,\"Speed\":0,\"DWellTime\":0,\"PresetName\":\"%2$d\"}", iPreset, iPreset);
		String str		= WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		boolean bOK		= StringUtils.contains(str, "\"OK\"");
		return (bOK);
	}


	/////////////////////////

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		// The -1 marks a direction with no mapping, and such a direction returns false without
		// contacting the camera.
		int iOperation	= -1;

		switch (pan)
		{
		case Left:
			iOperation	= 4;
			break;
		case Right:
			iOperation	= 5;
			break;
		case Up:
			iOperation	= 2;
			break;
		case Down:
			iOperation	= 7;
			break;
		}
		
		boolean bOK	= false;
		if (iOperation >= 0)
			bOK	= sendCmd(iOperation, 1, 0);
			
		return bOK;
	}
	
	///

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// The stop command is the same for every direction, so pan is ignored.
		boolean bOK	= sendCmd(0x00, 1, 0);
		return (bOK);
	}


	//////////////////////////

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		int iOperation	= -1;

		switch (dir)
		{
			case IN:
				iOperation	= 10;
				break;
				
			case OUT:
				iOperation	= 9;
				break;
		}
		
		boolean bOK		= false;
		
		if (iOperation >= 0)
			bOK	= sendCmd(iOperation, 1, 0);
			
		return bOK;
	}


	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		boolean bOK	= sendCmd(0, 1, 0);
		return bOK;
	}


	//////////////////////////


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] ret		= null;

		// Only the PATROL_OPTIONS label opens the patrol submenu, and any other label returns
		// null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			ret		= g_extraLabelsPatrol;
		
		return (ret);
	}
	

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		int iOperation		= -1;
		int iSpeed			= 1;
		int iValue			= 0;
		
		switch (extra)
		{
			case FOCUS_DECR:
				iOperation	= 0x0c;
				break;

			case FOCUS_INCR:
				iOperation	= 0x0b;
				break;

			case IRIS_DECR:
				iOperation	= 0x0e;
				break;

			case IRIS_INCR:
				iOperation	= 0x0d;
				break;

			case PAN_HORZ:
				iOperation	= 0x15; 
				_eLastExtra	= extra;
				break;
				
			case PATROL:
				iOperation	= 0x1d; 
				_eLastExtra	= extra;
				break;

			// If neither patrol nor horizontal pan was pressed before, iOperation stays -1, so
			// nothing is sent and false is returned.
			case STOP:
				// stop whichever of patrol / horizontal pan was started last
				if (_eLastExtra == ExtraButtons.EXTRA_LABEL.PATROL)
					iOperation	= 0x1e; 
				else if (_eLastExtra == ExtraButtons.EXTRA_LABEL.PAN_HORZ)
					iOperation	= 0x16; 
				break;
		}
		
		boolean bOK	= false;
		
		if (iOperation >= 0)
			bOK		= sendCmd(iOperation, iSpeed, iValue);
			
		return bOK;
	}


	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra)
	{
		// Patrol, pan and stop act on press only, so their release returns true without a request.
		boolean bOK		= true;
		int iOperation	= -1;
		int iSpeed		= 1;
		int iValue		= 0;

		switch (extra)
		{
			case FOCUS_DECR:
			case FOCUS_INCR:
			case IRIS_DECR:
			case IRIS_INCR:
				iOperation	= 0x00;
				break;
		}
		
		if (iOperation >= 0)
			bOK	= sendCmd(iOperation, iSpeed, iValue);
						
		return bOK;

	}

	//////////////


	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() 
	{
		return true;
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public int getPortOverrideCount()
		{
			// There is one override, and every index reports the name "RTSP", which getRtspUrl
			// uses as its lookup key.
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "RTSP";
		}


	}

	
}
