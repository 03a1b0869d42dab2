/*
 * Streams a DVR channel over RTSP by trying two URL path layouts and keeping the first one that
 * yields a frame. getRtspUrl builds the path from the channel and stream parsed from the camera
 * instance, in the layout picked by _iUseRtspPath, which getBitmap sets while probing. The Samsung
 * SDR model uses a channel number one lower in the URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraHiSiliconRtspTcpDvr extends CameraStubRtsp {
    final static String TAG = CameraHiSiliconRtspTcpDvr.class.getSimpleName();

   
    public static final String CAMERA_HISILICON_RTSP_TCP_DVR = "HiSilicon RTSP(TCP) DVR";
    public static final String CAMERA_SWANN_RTSP_TCP_DVR = "Swann RTSP(TCP) DVR";
    public static final String CAMERA_NIGHTOWL_RTSP_TCP_DVR = "Night Owl RTSP(TCP) DVR";
    public static final String CAMERA_ZMODO_RTSP_TCP_DVR = "Zmodo RTSP(TCP) DVR";
    public static final String CAMERA_SAMSUNG_SDR_RTSP = "Samsung SDR-75300";
    public static final String CAMERA_QSEE_RTSP_TCP_DVR = "Q-See RTSP(TCP) DVR";

    static final String URL_PATH_RTSP = "/%1$d";
    /**
     * The second layout takes the channel as text and the zero-based stream number.
     */
    static final String URL_PATH_RTSP_2 = "/ch%1$s/%2$d";

    static final int CAPABILITIES = 4113;

    static public class CameraProvider extends CameraStubRtsp.CameraProvider {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        @Override
        public String getComment() {
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2." ;
        }
    }

  
    public CameraHiSiliconRtspTcpDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    // -1 = not yet detected, otherwise index of the working rtsp path format
    int _iUseRtspPath = -1;
  
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Ptr<Integer> pStream = new Ptr<Integer>();
        int channel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1,2);
        // Made zero-based; following the provider comment, entering 3,2 asks for stream 2, which
        // this path writes as 1.
        int stream = pStream.get()-1;
        
        String strMakeModel = getProvider().getCameraMakeModel() ; 
        if ( CAMERA_SAMSUNG_SDR_RTSP.equals(strMakeModel) ) {
            // For the Samsung SDR model, channel 3 becomes /2 in the first layout.
            channel-- ;
        }
              
        String strPath = null ;
        switch(_iUseRtspPath) {
        case 0:
            strPath = String.format(URL_PATH_RTSP, channel) ;  
            break ;
        case 1:
            // Layout 1 yields /ch<channel>/<stream>, with the channel passed through
            // toStringMinDecimalPlaces with 2.
            String strChannel = StringUtils.toStringMinDecimalPlaces(channel, 2) ; 
            strPath = String.format(URL_PATH_RTSP_2, strChannel, stream) ;  
            break ;
        }
        
        String strUrl = m_strUrlRoot + strPath;
        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bitmap = null ;
        // While probing, getRtspUrl reads _iUseRtspPath, so each pass asks the base class for a
        // frame with the next layout and stops at the first bitmap that is not null.
        if ( _iUseRtspPath < 0 ) {
            _iUseRtspPath = 0 ;
            for (; _iUseRtspPath < 2; _iUseRtspPath++) {
                bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible) ; 
                if ( bitmap != null ) {
                    break ;
                }
            }
            // Both layouts failed, so detection resets and runs again on the next call; a layout
            // that worked is kept for all later calls.
            if ( bitmap == null ) {
                _iUseRtspPath = -1 ;
            }
        }
        else {
            bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible) ;
        }
        
        return bitmap ;
    }


}
