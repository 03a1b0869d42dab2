/*
 * Fetches single JPEG snapshots over HTTP from a DVR that needs a session key in each image URL.
 * The key comes from a login request and is cached in the HostInfo shared by every instance of
 * this class with the same URL root, with access guarded by locking that HostInfo. A failed image
 * fetch clears the shared key through logout, so the next call from any of those instances logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraNuvicoEdDvr extends CameraInterface.Stub
{
   public static final String CAMERA_NUVICO_EASYNET = "Nuvico EasyNet DVR";

   static final int CAPABILITIES = 17;

   /**
    * The format arguments are the session key and then the channel: key "abc" with instance "2"
    * gives /getjpeg.cgi?abc&ch2.
    */
   static final String URL_PATH_IMAGE = "/getjpeg.cgi?%1$s&ch%2$s";

   //
   // Public methods
   //
   public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
   {
      return new CameraProviderInterface.CompatibleMakeModel[] {
         new CameraProviderInterface.CompatibleMakeModel("Nuvico", "Nuvico ED-U1600", CAMERA_NUVICO_EASYNET),
         new CameraProviderInterface.CompatibleMakeModel("Nuvico", "Nuvico EDP-1600", CAMERA_NUVICO_EASYNET)
      };
   }

   public CameraNuvicoEdDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
   {
      super(provider, strUrlRoot, strUsername, strPassword);
   }

   //
   // CameraInterface protocol
   //
   @Override
   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
      Bitmap bmp = null;

      String strSessionId = getSessionId();
      // When login yields no key, no image is requested and null is returned; the key stays null,
      // so the next call retries the login.
      if (strSessionId != null)
      {
         String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strSessionId, getCamInstance());
         int iScaleDown = getScaleState().getScaleDown(bIsVisible);
         bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);

         if (bmp == null) {
            // Any null image clears the shared key, which forces a fresh login on the next call.
            logout();
         }
      }

      return bmp;
   }

   @Override
   public void logout()
   {
      HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
      synchronized(hostInfo) {
         hostInfo._strSessionKey = null;
      }
      super.logout();
   }

   //
   // Private methods
   //
   String getSessionId()
   {
      HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
      synchronized(hostInfo)
      {
         // Only the first caller after a clear logs in; other callers waiting on the lock find the
         // key already set.
         if (hostInfo._strSessionKey == null)
         {
            // Log in with base64-encoded credentials; the session key follows "GRANT&" in the response
            String strUser = EncodingUtils.base64Encode(getUsername().getBytes());
            String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());

            // The Base64 credentials go both into the query string and into the user and password
            // arguments of the POST, which is sent with an empty body and a 15000 timeout.
            String strUrl = m_strUrlRoot + String.format("/login.cgi?username=%1$s&password=%2$s", strUser, strPassword);
            String strResponse = WebCamUtils.postWebCamTextManual(strUrl, strUser, strPassword, 15000, "");
            // For example, a response containing GRANT&abc& stores abc as the key.
            hostInfo._strSessionKey = StringUtils.getValueBetween(strResponse, "GRANT&", "&");
         }
      }
      return hostInfo._strSessionKey;
   }

   //
   // Classes
   //
   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }
   }
}
