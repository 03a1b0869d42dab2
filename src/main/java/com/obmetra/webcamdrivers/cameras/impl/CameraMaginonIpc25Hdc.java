/*
 * Drives a camera that streams FLV video over HTTP and hands stills, pan, zoom, presets, relays
 * and extra buttons to a helper driver built from another registered provider. On the first
 * getBitmap it resolves the real URL root by following an HTTP 302 redirect and gives that root to
 * the helper as well. getRtspUrl builds its URL from that resolved root, so streaming depends on
 * getBitmap having run. Visible frames come from the stream unless isOptionSet(32L) is true; all
 * other frames come from the helper.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMaginonIpc25Hdc extends CameraStubRtsp
{
	public static final String CAMERA_MAGINON_SUPRA_IPC_25HDC = "Maginon Supra IPC-25HDC";
	public static final String CAMERA_MAGINON_IPC_100HD = "Maginon IPC-100HD";
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	static final int CAPABILITIES = 37647;

	static final String TAG = CameraMaginonIpc25Hdc.class.getSimpleName();

	static final String URL_PATH_VIDEO = "/videostream.flv";

	/**
	 * URL root after the redirect. It stays null until getBitmap resolves it and remains null
	 * after a failed resolution, so the next call tries again.
	 */
	String _strRealUrlRoot;
	CameraFoscamFiSeries _driverSnapshotPtz;

	public CameraMaginonIpc25Hdc(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);
		// The helper is built with the provider registered under that older model name rather than
		// this camera's own provider.
		CameraProviderInterface oldProvider = CameraFactory.getSingleton().getProvider("Maginon Supra IPC-1/10/100");
		_driverSnapshotPtz = new CameraFoscamFiSeries(oldProvider, strUrlRoot, getUsername(), getPassword());
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Uses the redirected root set in getBitmap rather than m_strUrlRoot.
		String strCombinedUrl = _strRealUrlRoot + URL_PATH_VIDEO;
		// The stream is plain HTTP, so credentials go into the HTTP URL and no RTSP conversion is
		// done.
		return addAuthToHttpUrl(strCombinedUrl, getUsername(), getPassword());
	}

	/**
	 * True because visible and background frames come from different drivers.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Resolution is retried on each call until it succeeds. The helper receives the same root
		// so that its snapshot and control requests reach the redirected host.
		if (_strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			_driverSnapshotPtz._strRealUrlRoot = _strRealUrlRoot;
		}
		// Resolution failed, so no frame is attempted this time.
		if (_strRealUrlRoot == null)
			return null;

        Bitmap bitmap;
        // Example: a visible view with option 32 clear uses the FLV stream, while a hidden view
        // always uses the helper's snapshot.
        if (bIsVisible && (!isOptionSet(32L)))
        	bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
        else
            bitmap = _driverSnapshotPtz.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

        return bitmap;
	}

	@Override
	public void lostFocus()
	{
		// Both drivers release their connections, with the helper first.
		_driverSnapshotPtz.lostFocus();
		super.lostFocus();
	}

	@Override
	public void logout()
	{
		_driverSnapshotPtz.logout();
		super.logout();
	}

	/**
	 * The control calls below are forwarded unchanged to the helper, which receives the redirected
	 * root only once getBitmap has run.
	 */
	@Override
	public boolean gotoHomePosition() { return _driverSnapshotPtz.gotoHomePosition(); }

	@Override
	public boolean gotoPreset(int iPreset) { return _driverSnapshotPtz.gotoPreset(iPreset); }

	@Override
	public boolean setPreset(int iPreset) { return _driverSnapshotPtz.setPreset(iPreset); }

    @Override
    public boolean panKeyDown(PanDirection direction) { return _driverSnapshotPtz.panKeyDown(direction); }

    @Override
    public boolean panKeyUp(PanDirection direction) { return _driverSnapshotPtz.panKeyUp(direction); }

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) { return _driverSnapshotPtz.zoomKeyDown(direction); }

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM direction) { return _driverSnapshotPtz.zoomKeyUp(direction); }

    @Override
    public boolean setRelay(int index, boolean bOn) { return _driverSnapshotPtz.setRelay(index, bOn); }

    @Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) { return _driverSnapshotPtz.getExtraButtonLabel(buttonIndex); }

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strCamInstance) { return _driverSnapshotPtz.getExtraButtonList(strCamInstance); }

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) { return _driverSnapshotPtz.extraButtonKeyDown(extra); }
}
