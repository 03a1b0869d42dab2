/*
 * Drives an MJPEG camera through HTTP CGI endpoints under /api/. The video URL takes the Ch.#
 * value as its stream number. Pan, tilt, zoom, preset, home and relay commands are each one
 * authenticated request to ptz.cgi for PTZ unit 1, counted as successful when loadWebCamTextManual
 * returns non-null text within its 15000 timeout. Pan and zoom keep moving at a fixed speed until
 * a key-up call sends zero speed for all three axes. Audio comes from a separate RTSP path read by
 * AudioRtspFfmpeg.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraCellinxNVSIPCamera extends CameraStubMjpeg
{
    final static String TAG = CameraCellinxNVSIPCamera.class.getSimpleName();

    public static final String CAMERA_CELLINX_NVR = "Cellinx NVR IP Camera";

    final static int CAPABILITIES = 4895;

    final static String URL_PATH_MJPEG = "/api/mjpegvideo.cgi?InputNumber=1&StreamNumber=%1$s";

    /**
     * Maps two makes and models from other vendors to this driver's name, CAMERA_CELLINX_NVR.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        CameraProviderInterface.CompatibleMakeModel[] output = new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Pumatronix", "Pumatronix ITSCAM", CAMERA_CELLINX_NVR),
                new CameraProviderInterface.CompatibleMakeModel("Digital Watchdog", "Digital Watchdog DWC-MV421TIR", CAMERA_CELLINX_NVR)
        };

        return(output);
    }

    public CameraCellinxNVSIPCamera(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
    {
        super(prov, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        String output;
        // InputNumber is fixed at 1 and StreamNumber is the Ch.# text inserted through %s without
        // any numeric check; for example, Ch.# 2 gives StreamNumber=2.
        output = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
        return(output);
    }

    @Override
    public boolean gotoHomePosition()
    {
        String strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&GoHome=do";
        String text;
        text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        return(text != null);
    }

    @Override
    public boolean gotoPreset(int iPreset)
    {
        // The preset number is appended as given, so 3 gives GotoPreset=3.
        String strUrl =  m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&GotoPreset=" + iPreset;
        String text;
        text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        return(text != null);
    }

    @Override
    public boolean panKeyDown(PanDirection pan)
    {
        boolean output = false;
        String strUrl = null;

        // The sign of the speed picks the direction: pan uses plus or minus 40 and tilt plus or
        // minus 30. Any other direction leaves strUrl null and returns false without sending
        // anything.
        switch (pan)
        {
            case Left:
                strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=-40";
                break;

            case Right:
                strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=40";
                break;

            case Up:
                strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&TiltSpeed=30";
                break;

            case Down:
                strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&TiltSpeed=-30";
                break;
        }

        if (strUrl != null)
        {
            // downCmdStart and downCmdEnd wrap only a request that is actually sent, and
            // downCmdEnd receives its outcome.
            downCmdStart();
            String text;
            text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

            if (text != null)
            {
                output = true;
            }
            else
            {
                output = false;
            }

            downCmdEnd(output);
        }

        return(output);
    }

    @Override
    public boolean panKeyUp(PanDirection pan)
    {
        // upCmdStart(200) runs before the stop request. The stop URL zeroes pan, tilt and zoom
        // together, so it ends all motion, not just the released direction.
        upCmdStart(200);
        String strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=0&TiltSpeed=0&ZoomSpeed=0";
        String text;
        text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return(text != null);
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir)
    {
        boolean output = false;
        String strUrl = null;

        switch (dir)
        {
            case IN:
                strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&ZoomSpeed=15";
                break;

            case OUT:
                strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&ZoomSpeed=-15";
                break;
        }

        // Unlike panKeyDown, zoom requests are not wrapped in downCmdStart and downCmdEnd.
        if (strUrl != null)
        {
            String text;
            text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

            if (text != null)
            {
                output = true;
            }
            else
            {
                output = false;
            }
        }

        return(output);
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir)
    {
        // Sends the same stop request as panKeyUp but without upCmdStart, so releasing zoom also
        // halts any pan or tilt.
        String strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=0&TiltSpeed=0&ZoomSpeed=0";
        String text;
        text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return(text != null);
    }

    @Override
    public boolean setRelay(int iRelay, boolean bOn)
    {
        // iRelay is not used; bOn only chooses the parameter, so true gives SetAuxOn=1 and false
        // gives SetAuxOff=1.
        String strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&SetAux" +
                        (bOn ? "On=1" : "Off=1");

        String text;
        text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return(text != null);
    }

    @Override
    public AudioStub createAudio()
    {
        String strUrl = m_strUrlRoot.replace("http://", "rtsp://");
        strUrl += "/audio1";
        AudioRtspFfmpeg output = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
        return (output);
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
            return("Enter stream number in Ch.# field. Must select MJPEG for stream in camera settings.");
        }

        @Override
        public boolean isDvr()
        {
            return (false);
        }
    }
}
