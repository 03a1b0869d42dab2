/*
 * Fetches single still images from a recorder's CGI over HTTP, one request per frame, with
 * credentials and a scale-down power passed to WebCamUtils. The camera instance is adjusted by
 * CameraUtils.decrementInteger when set, and that stored value fills the query of the image URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraRifatronMmDvr extends CameraInterface.Stub
{
    final static String      TAG            = CameraRifatronMmDvr.class.getSimpleName();

    /**
     * The %1$s slot receives getCamInstance(), that is, the value stored by setCamInstance below.
     */
    static final String      URL_PATH_IMAGE = "/cgi-bin/animate.cgi?%1$s";

    static final int         CAPABILITIES   = 17;

    public final static String CAMERA_RIFATRON_MM_DVR = "Rifatron MM Series DVR";
    public final static String CAMERA_RIFATRON_MH_DVR = "Rifatron MH Series DVR";
    public final static String CAMERA_DIGITAL_WATCHDOG_VMAX_D1 = "Digital Watchdog VMAX-D1 Mobile";
    public final static String CAMERA_RIFATRON_HD1_DVR = "Rifatron HD1 Series DVR";

    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Vectus", "Vectus VTDVR04G", CAMERA_RIFATRON_MM_DVR),
                new CameraProviderInterface.CompatibleMakeModel("Veilux", "Veilux SVR-1648D1", CAMERA_RIFATRON_MM_DVR),
        };
    }

    public CameraRifatronMmDvr(CameraProviderInterface cameraClass, String sUrlRoot, String sUsername, String sPassword)
    {
        super(cameraClass, sUrlRoot, sUsername, sPassword);
    }

    @Override
    public void setCamInstance(String sCamInstance)
    {
        // The instance goes through CameraUtils.decrementInteger before storage, so getBitmap
        // builds its URL from the adjusted value.
        super.setCamInstance(CameraUtils.decrementInteger(sCamInstance));
    }

    @Override
    public Bitmap getBitmap(int iSizeX, int iSizeY, boolean bForceLatest)
    {
        String sUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
        // The scale-down power comes from the shared scale state and can depend on bForceLatest.
        int iScaleDownPower = getScaleState().getScaleDown(bForceLatest);
        // END_MARKER_BINARY from the base stub is passed as the end marker for reading the image
        // response.
        return WebCamUtils.loadWebCamBitmapManual(sUrl, getUsername(), getPassword(), iScaleDownPower, END_MARKER_BINARY, null, null);
    }

    @Override
    public boolean needsPossibleDeinterlace()
    {
        return true;
    }

    /**
     * Provider that only passes the shared capability flags, 17, to the base stub.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {

        public CameraProvider(String sCategoryId, String sId)
        {
            super(sCategoryId, sId, CAPABILITIES);
        }

    }

}
