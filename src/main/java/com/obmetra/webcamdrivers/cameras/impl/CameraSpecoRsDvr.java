/*
 * Streams a multi-channel DVR through the base RTSP stub, with frame requests serialized per
 * HostInfo object. getRtspUrl maps the one-based channel setting to the zero-based Channel
 * parameter and adds the credentials during the RTSP conversion. getBitmap locks the HostInfo
 * returned for the URL root and this class, then delegates to the base getBitmap. In the
 * foreground, once any frame has succeeded, a later failed frame tears the session down and pauses
 * for one second.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraSpecoRsDvr extends CameraStubRtsp {

	static final int CAPABILITIES = 4113;

	public static final String CAMERA_SPECO_RS_DVR = "Speco Tech RS DVR";
	public static final String CAMERA_VONNIC_VVR4008HM = "Vonnic VVR4008HM";
	public static final String CAMERA_NADATEL_SDVR = "Nadatel SDVR-4500/9000/16000";

	/**
	 * Maps four further make/model entries onto this driver: three onto the RS model string and
	 * one onto the second model constant.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("VisionQuest", "VisionQuest HD Series", CAMERA_SPECO_RS_DVR),
				new CameraProviderInterface.CompatibleMakeModel("Microcam", "Microcam WebViewer v2.0.5.1", CAMERA_SPECO_RS_DVR),
				new CameraProviderInterface.CompatibleMakeModel("LG", "LG LE4016D-NH", CAMERA_VONNIC_VVR4008HM),
				new CameraProviderInterface.CompatibleMakeModel("Speco Tech", "Speco Tech D8/16VT", CAMERA_SPECO_RS_DVR),
		};
	}

	static final String TAG = CameraSpecoRsDvr.class.getSimpleName();

	static final String URL_PATH_RTSP = "/Live/Channel=%1$d";

	/**
	 * Counts foreground frames that decoded. It only grows, and while it is zero a failed
	 * foreground frame leaves the connection in place.
	 */
	int _iForegroundFrameCount;

	public CameraSpecoRsDvr(CameraProviderInterface parentProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(parentProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// channels in the URL are zero-based
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		// For example, a setting of "1" gives Channel=0 and "4" gives Channel=3.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);

		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Locking on the HostInfo keeps concurrent getBitmap calls that receive the same object
		// from running the RTSP session at the same time.
		synchronized (hostInfo) {
			Bitmap bmpResult = null;

			// A hidden view goes straight to the base class, with no frame counting or reset.
			if (!bIsVisible) {
				bmpResult = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			else {
				bmpResult = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				// after a failed frame in the foreground, reset the connection and back off briefly
				_iForegroundFrameCount += bmpResult != null ? 1 : 0;
				// A failure before the first successful foreground frame returns null without a
				// reset. After one success, every later failure disconnects, calls lostFocus and
				// logout, then sleeps 1000 ms unless the thread is cancelled.
				if (bmpResult == null && _iForegroundFrameCount > 0) {
					disconnect();
					lostFocus();
					logout();
					if (!WebCamUtils.isThreadCancelled()) ThreadUtils.sleep(1000);
				}
			}

			return bmpResult;
		}
	}

	/**
	 * Registers this driver with the CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

	}

}
