/*
 * Grabs still frames by polling instead of streaming: it loads iMode.asp with the credentials,
 * takes the first src="..." attribute as a path relative to the URL root, and loads that image as
 * a bitmap. The image is scaled down according to the current scale state and visibility, and this
 * getBitmap fully replaces the inherited one. A provider and a list of compatible make/model names
 * map other camera names onto this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSparklanCas670 extends CameraSparklanCas670Mpeg4 {
    public static final String CAMERA_CAS_670 = "SparkLan CAS-670";
    public static final String CAMERA_UNKNOWN_IPCAM1W = "IP-CAM1W";
    
    static final int CAPABILITIES = 15;

    /**
     * Both alternative names map to CAMERA_CAS_670, so selecting either one creates this driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Aragorn", "Aragorn Server", CAMERA_CAS_670),
                new CameraProviderInterface.CompatibleMakeModel("SparkLan", "SparkLan CAS-630 (i)", CAMERA_CAS_670),
        };
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            // The hint is needed because image resolution is taken from whatever the iMode page
            // references.
            return "Set resolution in camera's iMode setting.";
        }
    }

    /***********************************************************************/
    public CameraSparklanCas670(CameraProviderInterface provider, String strUrlRoot,
            String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /***********************************************************************/
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strUrl = m_strUrlRoot + "/iMode.asp";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                15000);
        if (strHtml != null) {
            String strSearch = "src=\"";
            // A page containing <img src="img/snap.jpg"> gives the URL root + "/img/snap.jpg".
            int iStart = strHtml.indexOf(strSearch);
            if (iStart >= 0) {
                iStart += strSearch.length();
                int iEnd = strHtml.indexOf("\"", iStart);
                strUrl = strHtml.substring(iStart, iEnd);
                strUrl = m_strUrlRoot + "/" + strUrl;
                // The scale-down factor depends on whether the view is visible.
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
                        getPassword(), iScaleDown);
                if (bmp != null) {
                    // After a successful frame the call pauses 500 ms unless the thread is
                    // cancelled, which limits the polling rate; a failure returns at once.
                    if (!WebCamUtils.isThreadCancelled())
                        ThreadUtils.sleep(500);
                }
                return bmp;
            }
        }
        // Reached when the page cannot be loaded or contains no src attribute.
        return null;
    }
}
