/*
 * Drives a recorder with numbered channels through two CGI URLs that carry the channel and
 * URL-encoded credentials in the query: view.cgi is handed to the RTSP base class as the stream
 * URL and snapshot.cgi serves still images. getBitmap chooses between them and remembers in
 * _iSnapshotOnly once live video has failed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUnknownJa7216nc extends CameraStubRtsp {
    public static final String CAMERA_UNKNOWN_JA7216NC = "JA7216NC DVR";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return(new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("Sunluxy", "Sunluxy JA72xx", CAMERA_UNKNOWN_JA7216NC),
                new CameraProviderInterface.CompatibleMakeModel("Defeway", "Defeway D5010WH4", CAMERA_UNKNOWN_JA7216NC),
                new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "TV-8108HE", CAMERA_UNKNOWN_JA7216NC)
        });
    }
    static final String URL_PATH_VIDEO = "/cgi-bin/view.cgi?chn=%1$d&u=%2$s&p=%3$s";
    static final String URL_PATH_JPEG = "/cgi-bin/snapshot.cgi?chn=%1$d&u=%2$s&p=%3$s";

    static final int CAPABILITIES = 4113;


    public static class CameraProvider extends CameraProviderInterface.ClassStub {


        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    public CameraUnknownJa7216nc(CameraProviderInterface cameraProvider,String strUrlRoot, String strUsername, String strPassword)
    {
        super(cameraProvider,strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Channels in the URL count from zero: instance 1, the default, gives chn=0 and instance 4
        // gives chn=3.
        int iCamIndex = StringUtils.toint(m_strCamInstance, 1)-1;
        String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, iCamIndex, getUsernameUrlEncoded(), getPasswordUrlEncoded());

        return(strUrl);

    }

    /**
     * -1 until the first getBitmap reads option 32; then 0 for live video or 1 for snapshots only.
     */
    int _iSnapshotOnly = -1;

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        if( _iSnapshotOnly < 0 ) {
            // option 32 forces snapshot only.
            _iSnapshotOnly = isOptionSet(32L) ? 1 : 0;
        }
        Bitmap temp = null;
        // Snapshots serve hidden views, snapshot-only mode and the case where native code is not
        // loaded.
        if (!bIsVisible || _iSnapshotOnly == 1 || !isNativeLoaded()) {
            int iCamIndex = StringUtils.toint(m_strCamInstance, 1) - 1;
            String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, iCamIndex, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            int iScale = getScaleState().getScaleDown(bIsVisible);
            temp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
        } else {
            temp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
            // The first live failure switches to snapshots for good and retries once unless the
            // thread was cancelled; the recursive call sees 1 and takes the snapshot branch, so it
            // goes one level deep.
            if( temp == null && _iSnapshotOnly == 0 )
            {
                _iSnapshotOnly = 1;
                if( !WebCamUtils.isThreadCancelled() ) {
                    temp = getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
                }
            }
        }
        return(temp);
    }
}
