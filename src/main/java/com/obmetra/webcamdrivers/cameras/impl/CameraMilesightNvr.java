/*
 * Builds an RTSP stream address for one recorder channel. getRtspUrl reads the RTSP port from an
 * HTTP response, lets a user port override replace it, and builds a channel/stream path from the
 * Ch.# field. It then passes that path to the inherited RTSP conversion.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraMilesightNvr extends CameraStubRtsp {

    public static final String CAMERA_MILESIGHT_NVR = "Milesight NVR";
    static final int CAPABILITIES = 4113;
    /**
     * The first argument is the stream number and the second is the formatted zero-based channel
     * text, so the stream digit comes directly before the channel.
     */
    static final String URL_PATH_RTSP = "/ch_%1$d%2$s";
    final static String TAG = CameraMilesightNvr.class.getSimpleName();

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strMakeModel) {
            super(strCategory, strMakeModel, CAPABILITIES);
        }

        public String getComment() {
            return "For example: enter 2,1 into Ch.# field for channel 2 and stream 1.";
        }
        public int getPortOverrideCount() {
            return 1;
        }
        public String getPortOverrideName(int iIndex) {
            return "RTSP";
        }
    }

    public CameraMilesightNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strUrl = m_strUrlRoot + "/cgi/main/4018";
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        String strRtspAddr = StringUtils.getValueBetween(strResponse, "\"rtspaddr\"", "} }");
        // The port is the text after "mainPort": inside the rtspaddr section; -1 is used when any
        // piece is missing.
        int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strRtspAddr, "mainPort\": ", ","), -1);
        // An RTSP override that parses as an integer replaces the discovered port; otherwise the
        // discovered value, possibly -1, is kept.
        iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), iRtspPort);
        if (iRtspPort < 0) {
            return null;
        }
        Ptr<Integer> pStream = new Ptr<Integer>();
        // The value returned by getChannelAndStream is made zero-based, while pStream receives the
        // other number. Following the provider hint, 2,1 puts 1 into %1$d and channel 1 into %2$s,
        // so the path starts /ch_1.
        String strChannel = StringUtils.toStringMinDecimalPlaces(CameraUtils.getChannelAndStream(m_strCamInstance, pStream) - 1, 2);
        strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, pStream.get(), strChannel);

        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);

        strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        return strUrl;
    }

}
