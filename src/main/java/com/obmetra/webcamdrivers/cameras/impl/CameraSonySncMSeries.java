/*
 * Drives the camera through HTTP CGI commands. Snapshots come from one fixed JPEG URL. Pan, zoom,
 * preset and alarm-output actions each build one command URL and send it with the stored
 * credentials and a 15-second timeout; the reply text is ignored. The audio source is chosen by
 * probing an MJPEG URL once and caching the result in a field, so later calls reuse that choice.
 * The nested provider supplies the capability value and a setup hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSonySncMSeries extends CameraInterface.Stub {

    public final static String CAMERA_SONY_SNC_M1M3 = "Sony SNC-M1/M3 Series";
    public final static String CAMERA_SONY_SNC_P5 = "Sony SNC-P5";

    static final int CAPABILITIES = 4367;
    static final String URL_PATH_IMAGE = "/oneshotimage.jpg";
 
    public CameraSonySncMSeries(CameraProviderInterface iface, String strUrlRoot, String userName, String password) {
        super(iface, strUrlRoot, userName, password);
    }
 
  
    public Bitmap getBitmap(int width, int height, boolean bIsVisible) {
        String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
        // The scale-down factor comes from the shared scale state and depends on whether the view
        // is visible; it is handed to the loader along with the credentials.
        int scaleDown = getScaleState().getScaleDown(bIsVisible);
        return WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), scaleDown);
    }

    public boolean gotoHomePosition() {
        // This is the same request gotoPreset(0) sends, so home is treated as preset 0.
        String printUrl = m_strUrlRoot + "/command/presetposition.cgi?PresetCall=0,10";
        WebCamUtils.loadWebCamTextManual(printUrl, getUsername(), getPassword(), 15 * 1000);
        // The method reports success without looking at the reply, since the returned text is
        // discarded.
        return true;
    }
    
    public boolean gotoPreset(int presetIndex) {                                  
        // The index is inserted unchecked, so 3 gives "PresetCall=3,10"; range limits are left to
        // the camera.
        String printUrl = m_strUrlRoot + "/command/presetposition.cgi?PresetCall=" + presetIndex + ",10";
        WebCamUtils.loadWebCamTextManual(printUrl, getUsername(), getPassword(), 15 * 1000);
        return true;
    }
 
    public boolean panKeyDown(PanDirection pan) {
        boolean output = false;
        String printUrl = null;
        
        // Left and Right send opposite-signed values in the first field, and Up and Down do the
        // same in the second field. Any other direction leaves the URL null, so no request is sent
        // and false is returned.
        switch(pan) {
            case Left:
                printUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=-200,0,0,0";
                break;
            case Right:
                printUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=200,0,0,0";
                break;
            case Up:
                printUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=0,150,0,0";
                break;
            case Down:
                printUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=0,-150,0,0";
                break;
        }    
        
        if (printUrl != null) {
            WebCamUtils.loadWebCamTextManual(printUrl, getUsername(), getPassword(), 15 * 1000);
            output = true;
        }
            
        return output;
    }

    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
      boolean output = false;
      String printUrl = null;
      
      // Only IN and OUT build a command; any other zoom value sends nothing and returns false.
      switch(zoom) {
      case IN:
          printUrl = m_strUrlRoot + "/command/ptzf.cgi?RelativeZoom=0200";
          break;
      case OUT:
          printUrl = m_strUrlRoot + "/command/ptzf.cgi?RelativeZoom=FE00";
          break;
      }    
      
      if (printUrl != null) {
          WebCamUtils.loadWebCamTextManual(printUrl, getUsername(), getPassword(), 15 * 1000);
          output = true;
      }
          
      return output;
  }

    
    // -1 = not yet probed, 0 = mjpeg audio, 1 = asf audio
    int _iUseAudioAsf = -1;
    
    public AudioStub createAudio() {
        String urlPlayback = m_strUrlRoot +  "/img/mjpeg.cgi?Speed=1";
        
        // The probe runs only while the field is still -1. A 200 status selects MJPEG audio, and
        // any other status selects ASF; the choice then holds for the life of this object.
        if (_iUseAudioAsf < 0)
            _iUseAudioAsf = WebCamUtils.getStatusCode(urlPlayback, getUsername(), getPassword()) == 200 ? 0 : 1; 
        
        AudioStub output = null;
        if (_iUseAudioAsf == 0) {
            output = new AudioLinksysWvcMjpeg(urlPlayback, null, getUsername(), getPassword(), false);
        }
        else
        {
            // The ASF branch replaces the probed MJPEG URL entirely, so that URL is used only for
            // probing.
            urlPlayback = m_strUrlRoot + "/img/video.asf";
            output = new AudioFfmpeg(urlPlayback, getUsername(), getPassword());
        }
      
        return output;
    }

    /**
     * Array order sets button order: index 0 resolves to TRIGGER_ON and index 1 to TRIGGER2_ON
     * through getExtraButtonLabel.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
        ExtraButtons.EXTRA_LABEL.TRIGGER2_ON};
    
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean output = false;
        String printUrl = null;
        // Each trigger label fires its own numbered alarm output, while any other label sends
        // nothing and returns false.
        switch(extra) {
        case TRIGGER_ON:
            printUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout1";
            break;
        case TRIGGER2_ON:
            printUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout2";
            break;
        }    
        
        if (printUrl != null) {
            WebCamUtils.loadWebCamTextManual(printUrl, getUsername(), getPassword(), 15 * 1000);
            output = true;
        }
            
        return output;
    }

    
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        
        public CameraProvider(String category, String driverName) {
            // The provider passes the same CAPABILITIES constant that the camera class declares,
            // so the two agree.
            super(category, driverName, CAPABILITIES);
        }
        
      public String getComment() {
          return "You must change Video Mode to JPEG in the camera settings.";
      }
    }
    
}
