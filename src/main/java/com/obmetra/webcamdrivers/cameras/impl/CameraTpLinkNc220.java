/*
 * Drives a TP-Link NC-series camera over HTTP. getToken logs in through CameraTpLinkNc200 and
 * keeps the session key and media address in a HostInfo looked up by URL root and class. getBitmap
 * either fetches a JPEG snapshot or reads H.264 parts from a long-lived multipart stream that it
 * decodes with the inherited codec. Pan, LED and motion commands are form POSTs to .fcgi endpoints
 * that carry the cached token. lostFocus and logout close the stream and clear the cached host
 * state, so the next request logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CameraTpLinkNc220 extends CameraStubMpeg4 {

   static final String TAG = CameraTpLinkNc220.class.getSimpleName();

   /**
    * Both paths are requested from the media host and port stored in HostInfo, not from
    * m_strUrlRoot; %1$s takes a resolution name such as hd, vga or qvga.
    */
   static final String URL_PATH_IMAGE = "/stream/snapshot.jpg";
   static final String URL_PATH_VIDEO = "/stream/video/h264?resolution=%1$s";

   /**
    * Boundary bytes taken from the stream's response headers, falling back to END_MARKER; they are
    * set only when _s is opened and stay valid only while that stream is open.
    */
   byte[] endMarker;
   /**
    * Open video stream shared across getBitmap calls; null means the next call must connect again.
    */
   WebCamUtils.CreateSocketResponse _s = null;

   public static final String CAMERA_TPLINK_NC220 = "TP-Link NC220";
   public static final String CAMERA_TPLINK_NC250 = "TP-Link NC250";
   public static final String CAMERA_TPLINK_NC450_H264 = "TP-Link NC450 (h264)";

   static final int CAPABILITIES = 4097;

   /**
    * Only one entry: the TP-Link NC230 (h264) model is mapped onto the NC250 name.
    */
   public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
      return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel(
                                                                 "TP-Link", "TP-Link NC230 (h264)", CAMERA_TPLINK_NC250)};
   }

   public CameraTpLinkNc220(CameraProviderInterface cpi, String strLocalhost, String strUsername, String strPassword) {
      super(cpi, strLocalhost, strUsername, strPassword);
   }

   void resetPaths() {
      HostInfo.clear(m_strUrlRoot);
   }

   /**
    * Does nothing if no key is cached; otherwise it clears the entry once more than five minutes
    * have passed since _miscTime, which makes getToken log in again.
    */
   void resetPathsIfNeeded() {
      final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
      synchronized (hostInfo) {

         if (hostInfo._strSessionKey == null) {
            return;
         }

         // NOTE: drop the cached token after 5 minutes
         final int REFRESH_INTERVAL = 1000 * 60 * 5;
         if ((System.currentTimeMillis() - hostInfo._miscTime) > REFRESH_INTERVAL) {
            resetPaths();
         }
      }
   }

   /**
    * Stale entries are dropped first, so the delegated login sees either a fresh cache or none; a
    * null HostInfo gives a null token.
    */
   public String getToken() {

      resetPathsIfNeeded();

      final HostInfo hostInfo = CameraTpLinkNc200.getToken(m_strUrlRoot, getUsername(), getPassword(), this);
      return (hostInfo == null) ? null : hostInfo._strSessionKey;
   }

   /**
    * Every caller here, including login, snapshot, stream and audio, therefore sends the encoded
    * form and never the raw password.
    */
   @Override
   public String getPassword() {
      final String strPassword = super.getPassword();
      return CameraTpLinkNc200.getPasswordEncoded(strPassword);
   }

   @Override
   public Bitmap getBitmap(int iWidth, int iHeight, boolean bIsVisible) {

      getToken();
      final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
      // Without _miscData the media host and port are unknown, so no frame can be fetched.
      if (hostInfo._miscData == null) {
         return null;
      }

      Bitmap bitmap = null;
      // In the background the stream is closed and one snapshot is tried; if it fails, control
      // falls through and opens a stream.
      if (false == bIsVisible) {
         lostFocus();

         final String strCamUrl = "http://" +
                                  hostInfo._miscString +
                                  ":" +
                                  hostInfo._iMediaPort +
                                  URL_PATH_IMAGE;

         final int iOptions = getScaleState().getScaleDown(bIsVisible);
         bitmap = WebCamUtils.loadWebCamBitmapManual(strCamUrl, getUsername(), getPassword(), iOptions);

         if (bitmap != null) {
            return bitmap;
         }
      }

      try {
         // The stream is opened only once and then reused, so later calls just read the next parts
         // from it.
         if (_s == null) {

            String strQualityLinks = getProvider().getCameraMakeModel();
            String strQualityFinal;
            // An NC250 always gets hd; other models get vga when visible and qvga otherwise, e.g.
            // "/stream/video/h264?resolution=qvga".
            if (CAMERA_TPLINK_NC250.equals(strQualityLinks)) {
               strQualityFinal = "hd";
            }
            else {
               strQualityFinal = bIsVisible ? "vga" : "qvga";
            }
            String strVideoPath = String.format(URL_PATH_VIDEO, strQualityFinal);
            final String strCamUrl = "http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort + strVideoPath;

            try {
               _s = WebCamUtils.createSocketResponse(strCamUrl, getUsername(), getPassword(), null,
                                                     WebCamUtils.READ_TIMEOUT, null, true);
            }
            catch (IOException e) {
               // Records -9302 as the last URL response before rethrowing; the outer catch logs
               // the error and finally logs out.
               WebCamUtils.getLastUrlResponse().set(null,
                                                    -9302,
                                                    null);
               throw e;
            }

            final List<Header> listHeaders = _s.getResponseHeadersMap();
            endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER);
         }

         if (_s != null) {

            final InputStream is = _s.getInputStream();
            final Ptr<String> pHeaders = new Ptr<>();

            // Reads at most 20 parts, each capped at 320*480 = 153600 bytes, and stops at the
            // first decoded frame, at end of stream (null) or on cancellation; parts whose headers
            // lack video/x-h264 are skipped.
            for (int i = 0; i < 20 && !WebCamUtils.isThreadCancelled(); i++) {

               final ByteArrayOutputStream baos = MjpegUtils.getNextBoundaryBlock(is,
                                                                                  endMarker,
                                                                                  320 * 480,
                                                                                  pHeaders);
               if (baos == null) {
                  break;
               }

               final byte[] ba = baos.toByteArray();
               if (pHeaders.get().contains("video/x-h264")) {
                  // The codec is set up lazily with 0,0 on the first H.264 part.
                  if (!isCodecInited()) {
                     setCodec(0, 0);
                  }
                  bitmap = decodeVideoFrame(ba, 0, ba.length, iWidth, iHeight);
               }

               if (bitmap == null) {
                  continue;
               }

               break;
            }

            if (bitmap != null && !Thread.currentThread().isInterrupted()) {
               return bitmap;
            }

            // No frame came from 20 parts, so the stream is dropped and the next call reconnects.
            lostFocus();
         }
      }
      catch (OutOfMemoryError e) {
         // The bitmap cache is freed before the error is logged so that later frames have memory
         // to decode into.
         LastBitmapCache.clearCache();
         System.gc();
         Log.e(TAG, "OutOfMemoryError", e);
      }
      catch (Exception e) {
         Log.d(TAG, "failed to get frame", e);
      }
      finally {
         // Any failed attempt that was not interrupted logs out, which forces a new login and a
         // new stream on the next call.
         if ((bitmap == null) && (!Thread.currentThread().isInterrupted())) {
            logout();
         }
      }

      return bitmap;
   }

   @Override
   public void lostFocus() {
      // Closing before clearing the field keeps a socket from leaking, and the null makes
      // getBitmap reopen the stream.
      WebCamUtils.close(_s);
      _s = null;
      super.lostFocus();
   }

   @Override
   public void logout() {

      // Logs out on the camera while the session key is still cached, then drops the HostInfo
      // entry, then runs the superclass cleanup.
      CameraTpLinkNc200.internalLogout(m_strUrlRoot, this.getClass());
      resetPaths();
      super.logout();
   }

   public static class CameraProvider extends CameraProviderInterface.ClassStub {

      public CameraProvider(String strMake, String strModel) {

         // The NC450 (h264) model gets 4105; every other model gets CAPABILITIES.
         super(strMake, strModel, CAMERA_TPLINK_NC450_H264.equals(strModel)
               ? 4105
               : CAPABILITIES);
      }

      @Override
      public String getComment() {
         return "Must enable UPnP in camera's settings. UPnP may fail so check setup using IE Browser from outside WAN.";
      }

      @Override
      public int getPortOverrideCount() {
         return 1;
      }

      @Override
      public String getPortOverrideName(int iIndex) {
         return "Stream";
      }
   }

   /**
    * Maps the direction to n, s, e or w; any other direction returns false without a request. It
    * reads the cached session key without calling getToken, so an earlier login must have filled
    * it.
    */
   boolean sendPtCmd(String strMotion, PanDirection pd) {
      String strDir = null;
      switch (pd) {
         case Down: {
            strDir = "s";
            break;
         }

         case Left: {
            strDir = "w";
            break;
         }

         case Right: {
            strDir = "e";
            break;
         }

         case Up: {
            strDir = "n";
            break;
         }

         default: {
            break;
         }
      }

      if (strDir == null) {
         return false;
      }

      final String strCamUrl = m_strUrlRoot + "/" + "setTurnDirection.fcgi";
      final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
      final String strParams = "operation=" + strMotion + "&direction=" + strDir + "&token=" +
                               hostInfo._strSessionKey;

      final String strResult = WebCamUtils.postWebCamTextManual(strCamUrl,
                                                                null,
                                                                null,
                                                                hostInfo._headers,
                                                                15000,
                                                                strParams);
      // Any non-null response counts as success; the body is not checked.
      return (strResult != null);
   }

   /**
    * A press sends start and a release sends stop, so movement lasts as long as the key is held.
    */
   @Override
   public boolean panKeyDown(PanDirection pd) {
      return sendPtCmd("start", pd);
   }

   @Override
   public boolean panKeyUp(PanDirection pd) {
      return sendPtCmd("stop", pd);
   }

   /**
    * Logs in first; returns null when the media address is unknown, like getBitmap does.
    */
   @Override
   public AudioStub createAudio() {
      getToken();
      final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
      if (hostInfo._miscData == null) {
         return null;
      }

      final String strUrl = "http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort +
                            "/stream/audio/mpegaacblock";
      return new AudioWavePcmMjpegBoundaries(strUrl, getUsername(), getPassword());
   }

   /**
    * Two top-level buttons, each of which opens a sub-list through getExtraButtonList.
    */
   static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
      ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
      ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
   };

   @Override
   public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int n) {
      return ExtraButtons.getExtraButtonLabel(g_extraLabels, n);
   }

   @Override
   public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label) {
      // A label that matches neither group gives null.
      ExtraButtons.EXTRA_LABEL[] result = null;
      if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label)) {
         result = ExtraButtons.g_extraLabelsLight;
      }
      else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label)) {
         result = ExtraButtons.g_extraLabelsMotion;
      }

      return result;
   }

   /**
    * Like sendPtCmd, this uses the cached key without logging in. For example, LIGHT_ON posts
    * enable=1&token=<key> to ledsetting.fcgi.
    */
   @Override
   public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {

      final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
      String strUrl = null;
      String strPost = null;
      switch (label) {

         case LIGHT_ON:
         case LIGHT_OFF: {
            final boolean bOn = ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(label);
            strUrl = m_strUrlRoot + "/ledsetting.fcgi";
            strPost = String.format("enable=%1$d&token=%2$s", bOn ? 1 : 0, hostInfo._strSessionKey);
            break;
         }

         case MOTION_ON:
         case MOTION_OFF: {
            final boolean bOn = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(label);
            strUrl = m_strUrlRoot + "/mdconf.fcgi";
            strPost = String.format("is_enable=%1$d&token=%2$s", bOn ? 1 : 0, hostInfo._strSessionKey);
            break;
         }

         default: {
            break;
         }
      }

      // Labels outside the light and motion pairs send nothing and return false.
      if (strUrl == null) {
         return false;
      }

      final String strResult = WebCamUtils.postWebCamTextManual(strUrl,
                                                                null,
                                                                null,
                                                                hostInfo._headers,
                                                                15000,
                                                                strPost);
      // Success needs the JSON reply to contain errorCode":0; a null or different reply gives
      // false.
      return StringUtils.contains(strResult, "errorCode\":0");
   }
}
