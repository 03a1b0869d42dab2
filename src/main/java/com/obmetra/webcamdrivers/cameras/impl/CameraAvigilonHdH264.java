/*
 * Returns frames for an Avigilon HD camera. It prefers the latest frame from its ffmpeg
 * audio/video stream and falls back to JPEG stills from two known paths, remembering whichever
 * path first worked. The stream calls back into getRtspPlaybackUrl. That method reads the RTSP
 * port from the camera's network JSON, lets a user "RTSP" port override win, and builds an
 * authenticated RTSP URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvigilonHdH264 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{
    public final static String CAMERA_AVIGILON_HD_H264_CAM = "Avigilon HD H.264 Camera";
    final static String URL_PATH_IMAGE="/media/still.jpg";
    final static String URL_PATH_IMAGE2="/media/cam0/still.jpg";
    final static int CAPABILITIES=4097;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModelName)
        {
            super(strMake, strModelName, CAPABILITIES);
        }
        
        /**
         * The single override slot is the one read under the key "RTSP" in getRtspPlaybackUrl.
         */
        @Override public int getPortOverrideCount() { return 1; }
        @Override public String getPortOverrideName(int iIndex) { return "RTSP"; }
    }
    
    public CameraAvigilonHdH264(CameraProviderInterface cameraProvider, String strUrlRoot, String strUserName, String strPassword) { super(cameraProvider,strUrlRoot, strUserName, strPassword); }
    
    /**
     * -1 until a snapshot succeeds; after that only that path is requested.
     */
    int _iSnapType=-1;
    /**
     * Types 0 and 1 map to the two still URLs; any other type yields null without a request.
     */
    Bitmap getSnapshot(int iType,boolean bIsVisible)
    {
        Bitmap bmp=null;
        String strUrl=null;
        switch(iType)
        {
            case 0:
                strUrl=m_strUrlRoot+URL_PATH_IMAGE;
                break;
            case 1:
                strUrl=m_strUrlRoot+URL_PATH_IMAGE2;
                break;
        }

        if(strUrl!=null)
        {
            int iDownScale=getScaleState().getScaleDown(bIsVisible);
            bmp=WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),iDownScale);
            if(bmp!=null)
                _iSnapType=iType;
        }
        
        return bmp;
    }
  
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bmp=getLastFrameFromAudioFfmpeg();
        if(bmp==null)
        {
            if(_iSnapType==-1)
            {
                // i=2 has no URL, so in practice the two paths are probed in order.
                for(int i=0 ; i<=2 && bmp==null ; i++)
                    bmp=getSnapshot(i,bIsVisible);
            }
            else
                bmp=getSnapshot(_iSnapType,bIsVisible);
        }

        return bmp;
    }


    @Override
    public String getRtspPlaybackUrl()
    {
        String strUrl=m_strUrlRoot+"/cgi-x/get-network";
        // JSON response holds the RTSP port, e.g. ..."rtspPort":554}
        String strJson=WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15*1000);
        // From ..."rtspPort":554,... this yields "554". If the port is the last field, the comma
        // search fails and the closing brace is used. Without a parsable number the port defaults
        // to 554.
        strUrl=StringUtils.getValueBetween(strJson, "\"rtspPort\":", ",");
        if(StringUtils.toint(strUrl, -1)<0)
            strUrl=StringUtils.getValueBetween(strJson, "\"rtspPort\":", "}");
        int iPort=StringUtils.toint(strUrl, 554);
        
        // A positive override port replaces the one reported by the camera.
        int iPort2=StringUtils.toint(getPortOverrides().get("RTSP"),-1);
        if(iPort2>0) iPort=iPort2;

        strUrl=m_strUrlRoot+"/defaultPrimary?streamType=u";
        strUrl=WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl,iPort);
        strUrl=CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(),getPassword(), true,false);
        
        return strUrl;
    }

    @Override
    public AudioStub createAudio()
    {
        // Video retrieval is enabled on the audio stream too.
        AudioFfmpeg audio=new AudioFfmpeg(this,getUsername(),getPassword());
        audio.setRetrieveVideo(true);
        return audio;
    }
}
