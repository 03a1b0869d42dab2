/*
 * Driver for a network camera that gets frames from an MJPEG stream or, failing that, from one of
 * three JPEG snapshot URLs, and also switches a light and opens two-way audio. getBitmap first
 * reuses the last frame decoded by the audio's ffmpeg, then resolves the real URL root once after
 * any HTTP 302 redirect. The first stream attempt sets _iUseMjpeg for good, and a working snapshot
 * URL is kept in _iSnapType. The light and audio URLs are built from the root that getBitmap
 * resolves. lostFocus closes the stream so that the next frame request reconnects.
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

import java.io.InputStream;
import java.util.List;

public class CameraLevelOne0030 extends CameraInterface.Stub
{
    static final byte[] END_MARKER;
	static final int CAPABILITIES;

	static final String URL_PATH_JPEG = "/snapshot.jpg";
	static final String URL_PATH_JPEG2 = "/snapshot2.jpg";
	static final String URL_PATH_IMAGE_ADMIN = "/cgi-bin/media.cgi?action=getSnapshot";
    static final String URL_PATH_MJPEG = "/channel2";

	public static final String CAMERA_LEVELONE_0030="LevelOne 0030";
    public static final String CAMERA_LINKSYS_LCAD03FLN="Linksys LCAD03FLN";
    public static final String CAMERA_LEVELONE_0050="LevelOne FCS-0050";
    public static final String CAMERA_LEVELONE_TYPE4="LevelOne 0031/1121/3061/5041";
    public static final String CAMERA_BRICKCOM_CB100="BrickCom CB-100";

    /**
     * Both Brickcom models map to the same driver name, CAMERA_BRICKCOM_CB100.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom xx-100", CAMERA_BRICKCOM_CB100), new CameraProviderInterface.CompatibleMakeModel("Brickcom", "Brickcom xx-101", CAMERA_BRICKCOM_CB100)}; }

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels=new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS};

	/**
	 * -1 means the stream is untried, 0 means use snapshots, and 1 means the stream gave a frame.
	 */
	int _iUseMjpeg=-1;
	String _strRealUrlRoot;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Stays -1 until a snapshot loads, then holds the type (0 to 2) that worked.
	 */
	int _iSnapType=-1;
	/**
	 * The boundary for the open stream, taken from its response headers, with END_MARKER passed as
	 * the default.
	 */
	byte[] endMarker;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Must enable MJPEG and HTTP Transport for Stream 2 in camera settings. Uses RTSP for audio.";
		}
	}

	public CameraLevelOne0030(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Type 0 is the admin CGI, 1 is snapshot.jpg and 2 is snapshot2.jpg. Any other type returns
	 * null without a request.
	 */
	Bitmap getSnapshot(int iType, boolean bIsVisible)
	{
		Bitmap bmRet=null;
		String strUrl=null;
		switch (iType)
		{
			case 0:
				strUrl=_strRealUrlRoot+URL_PATH_IMAGE_ADMIN;
				break;
			case 1:
				strUrl=_strRealUrlRoot+URL_PATH_JPEG;
				break;
			case 2:
				strUrl=_strRealUrlRoot+URL_PATH_JPEG2;
				break;
		}

		if (strUrl!=null)
		{
			int iScaleDown=getScaleState().getScaleDown(bIsVisible);
			bmRet=WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			if (bmRet!=null)
				_iSnapType=iType;
		}
		return bmRet;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmRet=getLastFrameFromAudioFfmpeg();
		if (bmRet==null)
		{
	        // The root is cached once found. If it stays null, nothing is fetched and the next
	        // call tries again.
	        if (_strRealUrlRoot==null)
	            _strRealUrlRoot=RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

			if (_strRealUrlRoot!=null)
			{
				// If mjpeg works, great.
				// Otherwise use snapshot.jpg
				if (_iUseMjpeg==0)
				{
					if (_iSnapType==-1)
					{
						// Tries types 0 to 2 in turn and stops at the first frame. If the admin
						// CGI fails and snapshot.jpg works, _iSnapType becomes 1 and later calls
						// go straight to it.
						for (int i=0,iLen=2; i<=iLen&&bmRet==null; i++)
							bmRet=getSnapshot(i, bIsVisible);
					}
					else
						bmRet=getSnapshot(_iSnapType, bIsVisible);
				}
				else
				{
					// The connection is opened only when none exists, and it stays open so that
					// each call reads the next frame.
					if (_s==null)
					{
	                    String strUrl=_strRealUrlRoot+URL_PATH_MJPEG;
	                    try
	                    {
	                        _s= WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
	                        _is=_s.getInputStream();
	                        List<Header> listHeaders=_s.getResponseHeadersMap();
	                        endMarker=CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER);
	                    }
	                    catch (Exception e)
	                    {
	                        // A failure here leaves bmRet null, which feeds the fallback choice
	                        // below.
	                        Log.d(TAG, "create mjpeg connection failed", e);
	                    }
					}

					if (_s!=null)
					{
						int iScaleDown=getScaleState().getScaleDown(bIsVisible);
						try
						{
							// Read errors are swallowed, so a failed read just gives a null frame.
							bmRet=WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
						}
						catch (Exception e)
						{
						}
						// Closing when the view is hidden, no frame came or the thread was
						// interrupted makes the next call open a new connection.
						if (!bIsVisible||bmRet==null||Thread.currentThread().isInterrupted())
							lostFocus();
					}

					// The choice is made once. A first frame fixes MJPEG, and a first failure not
					// caused by interruption switches to snapshots and recurses once through the
					// snapshot branch. After an interruption the value stays -1, so the stream is
					// tried again.
					if (_iUseMjpeg==-1)
					{
						if (bmRet!=null)
							_iUseMjpeg=1;
						else if (!Thread.currentThread().isInterrupted())
						{
							_iUseMjpeg=0;
							bmRet=getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						}
					}
				}
			}
		}
		return bmRet;
	}

	@Override
	public void lostFocus()
	{
		// Both are set to null so that getBitmap sees no connection and reopens it.
		CloseUtils.close(_is);
		_is=null;
		WebCamUtils.close(_s);
		_s=null;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] ret=null;
		// Gives the light sub-buttons only for the LIGHT_OPTIONS label, and null for any other
		// label.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			ret=ExtraButtons.g_extraLabelsLight;
		return ret;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bRet=false;
		String strUrl=null;
		String strPost=null;

		switch (extra)
		{
            case LIGHT_ON:
			case LIGHT_OFF:
				strUrl=_strRealUrlRoot+"/cgi-bin/wledctl.cgi";
				// LIGHT_ON posts level=10 and LIGHT_OFF posts level=0. Other labels send nothing
				// and return false.
				strPost="action=set&method=1&apply=1&level="+(extra==ExtraButtons.EXTRA_LABEL.LIGHT_ON ? 10 : 0);
				break;
		}

		if (strUrl!=null)
		{
			String strHtml;
			if (strPost==null)
				strHtml=WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			else
				strHtml=WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			// Any returned text counts as success, whatever it says.
			bRet=strHtml!=null;
		}
		return bRet;
	}

    @Override
    public AudioStub createAudio()
    {
        String strUrlPlayback=_strRealUrlRoot+"/stream/bidirect/channel1";
        String strUrlRecord=_strRealUrlRoot+"/cgi-bin/instream.cgi";
        // Playback and recording use separate paths on the resolved root.
        AudioBrickComIpCam audio=new AudioBrickComIpCam(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
        audio.setRetrieveVideo(true);
        return audio;
    }

    static
    {
        END_MARKER="--bo".getBytes();
        CAPABILITIES=20481;
    }
}
