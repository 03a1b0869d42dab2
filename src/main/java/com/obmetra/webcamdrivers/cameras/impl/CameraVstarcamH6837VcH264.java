/*
 * Driver that pulls single video frames from a network camera and routes pan, zoom, preset, relay
 * and extra-button commands to a helper driver. getBitmap works in stages: it resolves the URL
 * root behind any HTTP 302 redirect, may ask the helper for a snapshot while the view is hidden,
 * sets the camera frame rate to 5 once, then reads and decodes one packet from a live-stream
 * socket. That socket stays open between calls only while the view is visible and frames arrive,
 * and createAudio hands the same socket to the talk-back audio object.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraVstarcamH6837VcH264 extends CameraStubMpeg4 {
  final static String TAG = CameraVstarcamH6837VcH264.class.getSimpleName();

  static final int CAPABILITIES = 54031;

  public static final String
    CAMERA_VSTARCAM_C7816 = "Vstarcam C7816",
    CAMERA_VSTARCAM_C7837 = "Vstarcam C7837",
    CAMERA_SUNEYES_T_SERIES_HD = "SunEyes T Series (hd)",
    CAMERA_SPY_CAMERAS_WF_100PCX_720P = "Spy Cameras WF-100PCX 720P",
    CAMERA_ZILINK_DH43S = "ZiLink DH43S";

  /**
   * Maps other makes and models onto this driver's model names, which decide the snapshot fallback
   * and zoom settings in the constructor.
   */
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    return new CameraProviderInterface.CompatibleMakeModel[] {
      new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C7824", CAMERA_VSTARCAM_C7816),
        new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C25", CAMERA_VSTARCAM_C7837), 
        new CameraProviderInterface.CompatibleMakeModel("VESKYS", "VESKYS 720P", CAMERA_VSTARCAM_C7837), 
        new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C22", CAMERA_VSTARCAM_C7837), 
      };
  }    

  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strCategory, String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }
    public String getComment() {
      return "talk-to-camera may be poor.";
    }        
  }    
  
  static final String URL_PATH_VIDEO = "/livestream.cgi?%1$s&streamid=0&audio=0";
  
  /**
   * Two forms of the encoded credentials: user/pwd goes on the stream and audio URLs,
   * loginuse/loginpas on the parameter CGI calls.
   */
  String strPostfix1 = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
  String strPostfix2 = String.format("loginuse=%1$s&loginpas=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
  
  /**
   * Stays -1 until the first header that passes the 0x55 0xaa check, then fixes the codec for the
   * rest of the session.
   */
  int _iVideoType = -1;
  //reads a 32-byte header starting with 0x55 0xaa, then the payload whose length is at offset 16
  int getPacket(InputStream is, byte []bufSrc, int iExpectedType) throws IOException {
    byte[] buf = ResourceUtils.getReadBuf();
    int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
    // Java bytes are signed, so 0xaa read from the stream becomes -86, which equals the int
    // 0xffffffaa.
    if (iRead < 32 || (buf[0] != 0x55) || (buf[1] != 0xffffffaa)) {      
      iRead = -1;
    } else {
      // The codec is chosen before the flag check below, so a header later rejected with -2 can
      // still set it.
      if (_iVideoType < 0) {
        if ((buf[4]&0x10) == 0x10) {//h264
          _iVideoType=1;
          setCodec(4, 0);
        } else {//jpeg
          _iVideoType = 0;
          setCodec(0, 0);
        }
      }
      // Only bits 0x01 and 0x10 may be set in byte 4, and byte 5 must be zero: 0x11 passes as
      // H.264, while 0x12 gives -2.
      if (((buf[4]&(~0x11)) != 0) || (buf[5] != 0)) {
        iRead = -2;
      } else {
        int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 16);
        if (iLength > bufSrc.length) {
          iRead = -3;
        } else {
          iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
        }
      }
    }
    return iRead;
  }      

  boolean _bCheckedFramerate;
  boolean _bUseJpegSnapshot;
  boolean _bAvoidJpegMjpeg;

  String _strRealUrlRoot;
  public CameraVstarcamH6837VcH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
    _ptzDriver = new CameraVstarcamH6837V2FoscamClone(provider, strUrlRoot, strUsername, strPassword);
    String strMakeModel = provider.getCameraMakeModel();
    // Only these two models fall back to the helper's snapshot when the stream yields no frame.
    _bUseJpegSnapshot = CAMERA_VSTARCAM_C7816.equals(strMakeModel) || CAMERA_VSTARCAM_C7837.equals(strMakeModel);

    if (CAMERA_ZILINK_DH43S.equals(strMakeModel)) {
      _ptzDriver._iZoomType = 2;
    }

    // C7837 starts out skipping the helper snapshot for hidden views; option bit 32 turns this off
    // in setBitOptions.
    _bAvoidJpegMjpeg = CAMERA_VSTARCAM_C7837.equals(strMakeModel);
  }

  @Override
  public void setBitOptions(long bitOptions) {    
    super.setBitOptions(bitOptions);
    if (_bAvoidJpegMjpeg) {
      if (isOptionSet(32)) {
        _bAvoidJpegMjpeg = false;
      }
    }
  }
  
  public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, boolean bIsVisible) {    
    if (_strRealUrlRoot == null) {
      //resolve the real url root behind a http 302 redirect
      _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
    }    
    // With no root, nothing is fetched; the field stays null, so the next call tries the redirect
    // again.
    if (_strRealUrlRoot == null) {
      return null;
    }  
    
    Bitmap bm = null;
    // While hidden, the helper's snapshot is tried first so that no live stream has to be opened.
    if (_bAvoidJpegMjpeg == false && (bIsVisible == false)) {
      long lStart = System.currentTimeMillis();
      bm = _ptzDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);        
      if (WebCamUtils.isThreadCancelled()) {
        return bm;
      }
      // A small, quick snapshot makes the driver use the stream from then on. Example: a
      // 160-pixel-wide image in 1 s with option 32 clear sets the flag and falls through. A wider
      // or slower image is returned at once, and a null one falls through.
      if (bm != null && bm.getWidth() < 320 && (System.currentTimeMillis()-lStart < 3000) && (isOptionSet(32) == false)) {
        _bAvoidJpegMjpeg = true;
      } else if (bm != null) {
        return bm;      
      }
    }
    
    
    // Runs once per instance: the flag is set even when the request fails, and it stays clear only
    // if cancellation returns early.
    if (_bCheckedFramerate == false) {
      String strUrl;
      {
        strUrl = _strRealUrlRoot + "/get_camera_params.cgi?"+strPostfix2;      
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if (strHtml != null) {
          if (strHtml.contains("var enc_framerate=")) {
            // Any reported rate other than 5 is overwritten with control parameter 6 set to 5.
            if (strHtml.contains("var enc_framerate=5") == false) {
              strUrl = _strRealUrlRoot + "/camera_control.cgi?"+strPostfix2+"&param=6&value=5";
              WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
              if (WebCamUtils.isThreadCancelled()) {
                return null;
              }
            }
          }
        }
        _bCheckedFramerate = true;
      }
    }
    try {              
      if (_sData == null) {
        String strUrl = _strRealUrlRoot + String.format(URL_PATH_VIDEO, strPostfix1);;          
        _sData = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null);
      }
      
      if (_sData != null) {
        InputStream isData = _sData.getInputStream();
        // The payload must fit in 640*480 bytes, or getPacket returns -3 and no frame is decoded.
        ByteBuffer bb = getVideoByteBuffer(640*480);
        byte []buf = bb.array();
        // Only one packet is read per call, and the call decodes it as one frame.
        int iLength = getPacket(isData, buf, -1);
        if (iLength > 0) {
          bm = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
        }
      }      

    } catch (OutOfMemoryError err) {
      LastBitmapCache.clearCache();
      System.gc();
      Log.e(TAG, "OutOfMemoryError", err);
    } catch (Exception err) {
      Log.d(TAG, "failed to get frame", err);
    } finally {      
      // The socket is kept only after a successful frame while visible, so a hidden view or a
      // failure forces a new connection next time.
      if (bm == null || (bIsVisible == false)) {
        disconnect();
      }
    }    
    
    // The helper is logged out after the fallback snapshot so it holds no session between calls.
    if (bm == null && _bUseJpegSnapshot && (WebCamUtils.isThreadCancelled() == false)) {
      bm = _ptzDriver.getBitmap(iScreenWidth, iScreenHeight, false);
      CameraUtils.logout(_ptzDriver);
    }
    return bm;
  }
  
  /**
   * Does all pan, zoom, preset, relay and extra-button work; ZiLink DH43S gets zoom type 2 in the
   * constructor.
   */
  CameraVstarcamH6837V2FoscamClone _ptzDriver;
  /**
   * Live-stream socket, also passed to the talk-back audio in createAudio.
   */
  Socket _sData;
  void disconnect() {
    CloseUtils.close(_sData);
    _sData = null;
  }
  @Override
  public void lostFocus() {
    // The stream is closed before the helper and the superclass give up focus.
    disconnect();    
    _ptzDriver.lostFocus();
    super.lostFocus();
  }
  @Override
  public void logout() {
    _ptzDriver.logout();
    super.logout();
  }  
  public boolean gotoHomePosition() {
    return _ptzDriver.gotoHomePosition();
  }
  public boolean gotoPreset(int iPreset) {
    return _ptzDriver.gotoPreset(iPreset);
  }
  public boolean setPreset(int iPreset) {
    return _ptzDriver.setPreset(iPreset);
  }
  public boolean panKeyDown(PanDirection pan) {
    return _ptzDriver.panKeyDown(pan);
  }
  public boolean panKeyUp(PanDirection pan) {
    return _ptzDriver.panKeyUp(pan);
  }
    
  public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
    return _ptzDriver.zoomKeyDown(dir);
  }
  public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
    return _ptzDriver.zoomKeyUp(dir);
  }    
  public boolean setRelay(int iRelay, boolean value) {
    return _ptzDriver.setRelay(iRelay, value);
  }    
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    return _ptzDriver.getExtraButtonLabel(buttonIndex);
  }
  public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
    return _ptzDriver.getExtraButtonList(strLabel);
  }   
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    return _ptzDriver.extraButtonKeyDown(extra);
  }      
  public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
    return _ptzDriver.extraButtonKeyUp(extra);
  }    
  
  public AudioStub createAudio() {
    // Uses the root resolved by getBitmap, with stream id 2 and the user/pwd credentials.
    String strUrlPlayback = _strRealUrlRoot + "/audiostream.cgi?streamid=2&"+strPostfix1;  
    AudioVstarcamH6837V2FoscamClone output = new AudioVstarcamH6837V2FoscamClone(strUrlPlayback, null, getUsername(), getPassword());
    // Passes the current stream socket, which is null whenever getBitmap last closed it.
    output.setTalkToCameraSocket(_sData);
    return output;
  }    

}
