/*
 * Drives a DVR that streams live video over RTSP and takes still images from a second driver
 * pointed at the web port. The constructor works out that web port from the RTSP URL's port, or
 * from a WEB override, and builds the snapshot driver on it. Channel changes, losing focus and
 * logout are passed to both drivers. getBitmap tries the snapshot driver only when the view is not
 * visible, and falls back to the RTSP stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraMagicDvrXvst extends CameraStubRtsp
{
	public static final String CAMERA_MAGIV_DVR_XVST = "Magic DVR XVST";

	static final String TAG = CameraMagicDvrXvst.class.getSimpleName();

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Assumes Web Port is RTSP Port+334 (ie. 8888 if RTSP port is 8554).";
		}

		@Override
		public int getDefaultPort()
		{
			return 8554;
		}

		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
		@Override
		public String getPortOverrideName(int iPortOverride)
		{
			return "WEB";
		}
	}

	static final int CAPABILITIES = 4113;

	/**
	 * The %1$s placeholder is filled in getRtspUrl with the zero-based channel, formatted by
	 * StringUtils.toStringMinDecimalPlaces with a minimum of 2.
	 */
	static final String URL_PATH_RTSP = "/live%1$s";

	CameraExelonSt4Dvr _snapshotDriver;

	public CameraMagicDvrXvst(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);

		// web port defaults to RTSP port + 334, or 80 when the RTSP port is 554
		Ptr<Integer> pPort = new Ptr<Integer>();
		WebCamUtils.getHostAndPortFromUrl(strUrlRoot, providerInterface.getDefaultPort(), null, pPort, null);
		// Example: RTSP port 8554 gives web port 8888, while port 554 maps to 80 instead of 888.
		int iWebPortDefault = (pPort.get() == 554) ? 80 : pPort.get() + 334;

		// A WEB override that is missing or not positive, including the -1 fallback from toint,
		// leaves the derived default in place.
		int iWebPort = StringUtils.toint(getPortOverrides().get("WEB"), -1);
		if (iWebPort <= 0)
			iWebPort = iWebPortDefault;

		// The snapshot driver gets the same host, rewritten to the web port, with the same
		// credentials.
		strUrlRoot = WebCamUtils.changeToOptionalHttpAndPort(strUrlRoot, iWebPort);
		_snapshotDriver = new CameraExelonSt4Dvr(providerInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// Keeps the snapshot driver on the same channel as the RTSP stream.
		_snapshotDriver.setCamInstance(strCamInstance);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Channels are 1-based in the instance string but 0-based in the path; an unparsable
		// instance counts as 1 and becomes channel 0.
		int iCamInstanceInt = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strCamInstance = StringUtils.toStringMinDecimalPlaces(iCamInstanceInt, 2);

		String strCombinedUrl = this.m_strUrlRoot + String.format(URL_PATH_RTSP, strCamInstance);
		strCombinedUrl = WebCamUtils.replaceDefaultPort(strCombinedUrl, getProvider().getDefaultPort());

		return convertHttpUrlToRtsp(strCombinedUrl, getUsername(), getPassword(), true, false);
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap;
        do
        {
        	// A visible view skips the snapshot driver and uses the RTSP stream.
        	if (bIsVisible)
        		break;

        	bitmap = _snapshotDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
        	if (bitmap == null)
        		break;

            return bitmap;
        }
        while (false);

    	// Reached when the view is visible or the snapshot driver returned null.
    	bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    	return bitmap;
	}

	@Override
	public void lostFocus()
	{
		// Both drivers release their connections, with the snapshot driver first.
		_snapshotDriver.lostFocus();
		super.lostFocus();
	}

	@Override
	public void logout()
	{
		_snapshotDriver.logout();
		super.logout();
	}
}
