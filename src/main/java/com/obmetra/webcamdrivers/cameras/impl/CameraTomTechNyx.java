/*
 * Fetches snapshots from a DVR through a two-step CGI exchange. A session id is requested once and
 * cached in m_strSessionKey. Each frame asks the server for an image path for the channel, then
 * loads that path relative to the URL root. Any failure clears the cached id, so the next call
 * opens a new session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraTomTechNyx extends CameraInterface.Stub {

    static final int CAPABILITIES = 17;

    public static final String CAMERA_TOMTECH_NYX = "TomTech NYX DVR";
 
    /**
     * Maps one other make and model onto the CAMERA_TOMTECH_NYX driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
            new CameraProviderInterface.CompatibleMakeModel("Gravo", "Gravo GSA-4P00", CAMERA_TOMTECH_NYX)};
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    };
    
    /**
     * Cached session id. Null means none has been obtained yet, or the last request failed.
     */
    String m_strSessionKey;
    
    public CameraTomTechNyx(CameraProviderInterface provider, String strUrlRoot, String strUsername,
            String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
    public void setCamInstance(String strCamInstance) {
        // The instance is stored after CameraUtils.decrementInteger, and getBitmap sends that
        // stored value as the ch parameter.
        super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
    }

    /**
     * Requests a session only while none is cached, so a failed request leaves null and is retried
     * on the next call. Whitespace is trimmed before the id is used in URLs.
     */
    String getSessionKey() {
        if (m_strSessionKey == null) {
            String strUrl = m_strUrlRoot + "/cgi-bin/jpeg.fcgi?action=session";
            m_strSessionKey = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (m_strSessionKey != null) {
                m_strSessionKey = m_strSessionKey.trim();
            }
        }
        return m_strSessionKey;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        
        final String strSessionKey = getSessionKey();
        if (strSessionKey == null) {
            return null;
        }
        
        String strUrl = m_strUrlRoot + "/cgi-bin/jpeg.fcgi?action=get&sid=" + strSessionKey + "&ch=" + getCamInstance();
        // The reply text is a server path that is appended to the URL root after trimming.
        strUrl = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if (strUrl == null) {
            m_strSessionKey = null;
            return null;
        }
        
        strUrl = strUrl.trim();
        strUrl = m_strUrlRoot + strUrl;

        final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        // A failed image load also drops the session so a stale id is not reused.
        if (bm == null) {
            m_strSessionKey = null;
            return null;
        }
        
        return bm;
    }   
    
}
