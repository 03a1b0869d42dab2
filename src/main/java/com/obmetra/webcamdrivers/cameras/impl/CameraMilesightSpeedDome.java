/*
 * Provides a camera driver whose JPEG snapshots and RTSP audio playback both use a port read from
 * the device's configuration service. getOnvifPort asks the device for that port and caches it.
 * getJpegUrl and getRtspPlaybackUrl build their URLs on the port and return null while it is
 * unknown. createAudio builds an AudioFfmpeg player that calls back into this object for the
 * playback URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraMilesightSpeedDome extends CameraStubMjpeg
    implements AudioFfmpeg.PlaybackUrlCallback
{

    public static final String CAMERA_MILESIGHT_SPEEDDOME = "Milesight SpeedDome";
    static final int CAPABILITIES = 4113;
    final static String TAG = CameraMilesightSpeedDome.class.getSimpleName();
    final static String URL_PATH_RTSP = "/channel=%1$d;stream=%2$d";
    final static String URL_PATH_JPEG = "_.-*QyVbMXfhY4FCQ+fio4Az0SIRwx ";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
			public CameraProvider(String strCategory, String strMakeModel) {
				super(strCategory, strMakeModel, CAPABILITIES);
			}
        public String getComment() {
            return "Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters.";
        }
        public boolean isDvr() {
            return false;
        }
        public int getPortOverrideCount() {
            return 1;
        }
        public String getPortOverrideName(int iIndex) {
            return "ONVIF";
        }
    }

    /**
     * Cached port. -1 means it is not yet discovered, so getOnvifPort queries the device again on
     * the next call.
     */
    int _iOnvifPort;

    public CameraMilesightSpeedDome(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        _iOnvifPort = -1;
    }

    int getOnvifPort() {
        if (_iOnvifPort < 0) {
            String strPasswordEncoded = EncodingUtils.md5EncodeHex(getPassword());
            // The password is sent as an MD5 hex digest, and the current millisecond time is added
            // as the date parameter, so each request URL differs.
            String strUrl = m_strUrlRoot + String.format("/AipstarWebService?824ec5=%1$s&5aa765=%2$s&date=%3$d",
                    getUsername(), strPasswordEncoded, System.currentTimeMillis());
            String strPost = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<Envelope>" +
                "<Header>" +
                "<cmd>ExtraCfg</cmd>" +
                "<cmd_type>get</cmd_type>" +
                "<err_flag>0</err_flag>" +
                "</Header>" +
                "</Envelope>";
            String strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
            // The port is the text between iCenterPort> and the next <; a missing or non-numeric
            // value leaves -1.
            strResponse = StringUtils.getValueBetween(strResponse, "iCenterPort>", "<");
            _iOnvifPort = StringUtils.toint(strResponse, -1);

            // Only a positive override replaces the discovered port, and it does so even when
            // discovery succeeded. The device is still queried first whenever the cache holds -1.
            int iPortOverride = StringUtils.toint(getPortOverrides().get("ONVIF"), -1);
            if (iPortOverride > 0)
                _iOnvifPort = iPortOverride;
        }
        return _iOnvifPort;
    }

    @Override
    public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        int iPort = getOnvifPort();
        if (iPort < 0)
            return null;
        // The path is produced by decoding the stored constant with EncodingUtils.decodeVar, and
        // the cached port is then applied to the URL.
        String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_JPEG);
        strUrl = WebCamUtils.changeToOptionalHttpAndPort(strUrl, iPort);
        return strUrl;
    }

    @Override
    public String getRtspPlaybackUrl() {
        int iPort = getOnvifPort();
        if (iPort < 0)
            return null;
        Ptr<Integer> pStream = new Ptr<Integer>();
        // Both numbers are made zero-based. If getChannelAndStream returns 2 and sets pStream to
        // 1, the path is /channel=1;stream=0.
        int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream) - 1;
        int iStream = pStream.get() - 1;
        String strPath = String.format(URL_PATH_RTSP, iChannel, iStream);
        String strUrl = m_strUrlRoot + strPath;
        strUrl = WebCamUtils.changeToOptionalHttpAndPort(strUrl, iPort);
        strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
        return strUrl;
    }

    @Override
    public AudioStub createAudio() {
        AudioStub ret = new AudioFfmpeg(this, getUsername(), getPassword());
        // Video retrieval is turned on for the player unless option bit 32 is set.
        if (!isOptionSet(32L))
            ((AudioFfmpeg) ret).setRetrieveVideo(true);
        return ret;
    }
}
