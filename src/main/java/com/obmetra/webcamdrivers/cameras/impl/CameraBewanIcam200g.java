/*
 * Builds the request addresses for one camera family and drives its pan motor and audio. Snapshots
 * come from a fixed path. Motion-JPEG uses a profile path filled from the channel field, or "auto"
 * when that field is empty. RTSP playback converts an HTTP profile path into an RTSP address
 * carrying the credentials. Pan key-down sends a signed step and key-up sends a stop; each is an
 * authenticated text request whose non-null reply counts as success. Audio comes from an
 * ffmpeg-based player that gets this object as its callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraBewanIcam200g extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
    static final String TAG = CameraBewanIcam200g.class.getSimpleName();

    public static final String CAMERA_BEWAN_ICAM_200G = "Bewan iCam 200g";
    public static final String CAMERA_BEWAN_ICAM_300N = "Bewan iCam 300n";

    static final int CAPABILITIES = 4121;

    static final String URL_PATH_JPEG = "/snapshot?reso=640";
    static final String URL_PATH_MJPEG = "/video?profile=%1$s";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            // The 200g model constant gets its own capability value; any other model name,
            // including the 300n constant, gets CAPABILITIES.
            super(strCategory, strModel, CAMERA_BEWAN_ICAM_200G.equals(strModel) ? 4113 : CAPABILITIES);
        }

        public boolean isDvr() {
            return false;
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters.";
        }
    }

    public CameraBewanIcam200g(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The snapshot resolution is fixed in the path, so the screen size and visibility
        // arguments have no effect here.
        String strUrl = m_strUrlRoot + URL_PATH_JPEG;
        return strUrl;
    }

    @Override
    public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strCamInstance = m_strCamInstance;
        // An empty channel field becomes "auto". A channel of "2" yields the root followed by
        // "/video?profile=2".
        if (StringUtils.isEmpty(strCamInstance))
            strCamInstance = "auto";

        String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strCamInstance);
        return strUrl;
    }

    public boolean panKeyDown(PanDirection dir) {
        boolean bRet = false;

        String strUrl = null;
        int iStep;

        // Left and right put -20 or 20 in the first coordinate; up and down put 10 or -10 in the
        // second. Any other direction leaves the URL null, so nothing is sent and false is
        // returned.
        switch (dir) {
            case Left:
                iStep = -20;

                strUrl = m_strUrlRoot + "/motor?movedirection=" + iStep + ",0,0";
                break;

            case Right:
                iStep = 20;

                strUrl = m_strUrlRoot + "/motor?movedirection=" + iStep + ",0,0";
                break;

            case Up:
                iStep = 10;

                strUrl = m_strUrlRoot + "/motor?movedirection=0," + iStep + ",0";
                break;

            case Down:
                iStep = -10;

                strUrl = m_strUrlRoot + "/motor?movedirection=0," + iStep + ",0";
                break;

            default:
                break;
        }

        if (strUrl != null) {
            // The request waits up to 15000 ms. Any non-null reply counts as success; its content
            // is not checked.
            String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strRet != null)
                bRet = true;
        }

        return bRet;
    }

    public boolean panKeyUp(PanDirection dir) {
        // The same stop command is sent whatever direction was released.
        String strUrl = m_strUrlRoot + "/motor?stop";
        String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRet;

        if (strRet != null)
            bRet = true;
        else
            bRet = false;

        return bRet;
    }

    @Override
    public String getRtspPlaybackUrl() {
        // Unlike the motion-JPEG path, the channel is used as it stands, with no "auto" fallback,
        // before the address is turned into an RTSP one with the credentials.
        String strUrl = m_strUrlRoot + String.format("/profile_%1$s", getCamInstance());
        return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
    }

    @Override
    public AudioStub createAudio() {
        AudioStub audio = new AudioFfmpeg(this, getUsername(), getPassword());
        // Option 32 decides whether the audio player also retrieves video; when the option is not
        // set, setRetrieveVideo(true) is called.
        if (!isOptionSet(32L))
            ((AudioFfmpeg) audio).setRetrieveVideo(true);

        return audio;
    }
}
