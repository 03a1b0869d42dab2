/*
 * Builds an RTSP URL that selects both a channel and a stream from the channel field, in the form
 * shown by the sample comment. The provider's hint tells users to enter the channel, a comma, then
 * the stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

//sample:
//rtsp://192.168.0.22/h264Preview_08_sub
public class CameraSwannDvr83000RtspV2 extends CameraStubRtsp {

	public static final String CAMERA_AMCREST_NV3108E = "Amcrest NV3108E";

	static final int CAPABILITIES = 4113;
	static final String URL_PATH_RTSP = "/h264Preview_%1$s_%2$s";

	static final String TAG = CameraSwannDvr83000RtspV2.class.getSimpleName();

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR4-3250",
				CAMERA_AMCREST_NV3108E), };
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strCategory, String strOem) {
			super(strCategory, strOem, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
	}

	public CameraSwannDvr83000RtspV2(CameraProviderInterface cp, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Ptr<Integer> ptrStream = new Ptr<Integer>();
		// Channel and stream come from one field such as "3,2"; the stream is written into
		// ptrStream and made zero-based on the next line.
		int iCamInstance = CameraUtils.getChannelAndStream(m_strCamInstance, ptrStream, 1, 2);
		int iStream = ptrStream.get() - 1;

		// The channel is padded to two digits, as in the sample's 08, and stream 1 maps to main
		// while any other maps to sub. If the field yields channel 3 and stream 2, the path is
		// /h264Preview_03_sub.
		String strUrl = m_strUrlRoot
				+ String.format(URL_PATH_RTSP, StringUtils.toStringMinDecimalPlaces(iCamInstance, 2),
						iStream == 0 ? "main" : "sub");
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
