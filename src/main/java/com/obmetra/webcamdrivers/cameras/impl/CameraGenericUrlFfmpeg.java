/*
 * Adapts the shared RTSP/stream base class to an arbitrary user-entered video URL. The constructor
 * sets a 300 KB image buffer and a larger analyze-duration multiplier, and tunes start-up frame
 * handling by the URL's scheme.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlFfmpeg extends CameraStubRtsp
{
	static final String TAG = CameraGenericUrlFfmpeg.class.getSimpleName();

	public CameraGenericUrlFfmpeg(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);

		_iImageBufferKiloBytes = 300;

		if (strUrlRoot != null)
		{
			if (strUrlRoot.startsWith("mmsh://"))
				_bIgnoreInitialNonKeyFrames = false;
			if (strUrlRoot.startsWith("rtsp://"))
				_iSkipInitialVisibleFrames = 2;
		}
		_fMaxAnalyzeDurationMultiplier = 3.0f;
	}

	static final int CAPABILITIES = 4097;

    public static final String CAMERA_GENERIC_FFMPEG = " Generic Video URL";

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCategory, String strModel)
    	{
    		super(strCategory, strModel, CAPABILITIES);
    	}

    	@Override
    	public PROTOCOL getProtocol()
    	{
    		return PROTOCOL.GENERIC_URL;
    	}

    	@Override
    	public String getComment()
    	{
    		return "Enter the full URL (eg. http://xxx.yyy.com:80/stream.asf).";
    	}
    }
}
