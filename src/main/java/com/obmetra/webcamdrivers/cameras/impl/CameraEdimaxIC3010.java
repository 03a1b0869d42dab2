/*
 * Drives Edimax IC-3010-style cameras over HTTP: getBitmap either pulls single JPEG snapshots or
 * keeps an MJPEG stream open across calls, and lostFocus tears that stream down. The fields _s,
 * _is and endMarker hold the open connection between getBitmap calls and are set and cleared
 * together. Extra buttons map to camera CGI or form URLs sent by extraButtonKeyDown, with the
 * light submenu supplied by getExtraButtonList. createAudio builds an audio channel from two fixed
 * CGI paths under the same root and credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.io.InputStream;
import java.util.List;

public class CameraEdimaxIC3010 extends CameraInterface.Stub
{
	/** Some cameras that may or may not be compatible.
	 * */
	public static final String CAMERA_EDIMAX_3010 = "Edimax IC-3010";
	public static final String CAMERA_BAUDISCH_CPCAM = "Baudisch CP-CAM";
	public static final String CAMERA_SITECOM_WL405 = "Sitecom 150N WL-405";
	public static final String CAMERA_SAVIMICRO_IP350W = "Savitmicro IP350W";
	public static final String CAMERA_HAWKING_TECH_HNC290 = "Hawking Tech HNC290";
	public static final String CAMERA_AIRLIVE_WL1200 = "AirLive WL-1200CAM";
	public static final String CAMERA_ROSEWILL_RXS3211 = "Rosewill RXS-3211";
	public static final String CAMERA_AIRLINK_AIC600W = "Airlink AIC600W";

	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Edimax",
						                "Edimax IC-3030IWN",
						                "Edimax IC-3010"),
				new CompatibleMakeModel("Edimax",
										"Edimax IC-3110W",
										"Edimax IC-3010"),
				};
	}
	
	/**
	 * Paths appended to m_strUrlRoot; neither contains format specifiers, so the credentials
	 * passed to String.format in getBitmap leave them unchanged and reach the camera only through
	 * the separate username and password arguments.
	 */
	static final String URL_PATH_MJPEG = "/mjpg/video.mjpg";
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";
	
	public static class CameraProvider extends ClassStub
    {
        public CameraProvider(String strCategory, String strMakeModel)
        {
            // Models other than the IC-3010 itself get the extra capability bit.
            super(strCategory, strMakeModel, CAMERA_EDIMAX_3010.equals(strMakeModel) ?
                CAPABILITIES : 20481);
        }
    } 

	static final int CAPABILITIES = 4097;

	/**
	 * Top-level button order; getExtraButtonLabel indexes into this array, and LIGHT_OPTIONS opens
	 * the submenu that getExtraButtonList returns.
	 */
	final static EXTRA_LABEL g_extraLabels[] = {
		EXTRA_LABEL.BRIGHTNESS_DECR,
		EXTRA_LABEL.BRIGHTNESS_INCR,
		EXTRA_LABEL.SATURATION_DECR,
		EXTRA_LABEL.SATURATION_INCR,
		EXTRA_LABEL.SHARPNESS_DECR,
		EXTRA_LABEL.SHARPNESS_INCR,
		EXTRA_LABEL.LIGHT_OPTIONS,
	};

	/**
	 * Light submenu; extraButtonKeyDown maps these to enet_avs_ir_type values 0, 1 and 2 in this
	 * order.
	 */
	final static EXTRA_LABEL g_extraLabelsLight[] = {
		EXTRA_LABEL.LIGHT_OFF,
		EXTRA_LABEL.LIGHT_ON,
		EXTRA_LABEL.LIGHT_AUTO
	};

	public CameraEdimaxIC3010(CameraProviderInterface cameraProvider,
			String strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Open MJPEG connection, its stream and the frame end marker taken from its response headers;
	 * getBitmap sets them on connect and lostFocus nulls them, which is what makes the next
	 * visible call reconnect.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte endMarker[];

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
		Bitmap output = null;

		// In the background each call drops any open stream and fetches one JPEG snapshot instead
		// of holding a connection.
		if (!bIsVisible)
		{
		    lostFocus();

	        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
	        
	        int iScale = getScaleState().getScaleDown(bIsVisible);
	
	        output = WebCamUtils.loadWebCamBitmapManual(strUrl,
	                                          getUsername(), getPassword(),
	                                          iScale);
		}
		else
		{
		    // Keep open with mjpeg.

		    if (_s == null)
		    {
	            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());

	            try
	            {
	                // If createSocketResponse throws, _s stays null, the failure is only logged,
	                // no frame is read, and the next visible call tries to connect again.
	                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	                _is = _s.getInputStream();
	                List<Header> listHeaders = _s.getResponseHeadersMap(); 
	                // The marker is worked out once per connection, with END_MARKER_BINARY passed
	                // in, and reused for every frame read from this stream.
	                endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER_BINARY); 
	            }
	            catch (Exception e)
	            {
	                Log.d(TAG, "create mjpeg connection failed", e);
	            }
		    }
            if (_s != null)
            {
                int iScale = getScaleState().getScaleDown(bIsVisible);
                try
                {
                    // Read exceptions are swallowed and leave output null, which the check below
                    // turns into a closed stream.
                    output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
                }
                catch (Exception e)
                {
                }
                
                // Closing on a failed read or an interrupted thread means the next visible call
                // opens a fresh MJPEG connection instead of reading from a broken or abandoned
                // stream.
                if (output == null || Thread.currentThread().isInterrupted())
                {
                    lostFocus();
                }
            }
		}
		
        return output;
    }


    @Override
    public void lostFocus()
    {
        // The stream is closed before the socket response, and both fields are nulled so getBitmap
        // sees _s == null and reconnects.
        CloseUtils.close(_is);
        _is = null;
        
        WebCamUtils.close(_s);
        _s = null;
    }
   
    @Override
    public AudioStub createAudio()
    {
    	// Playback and record use separate CGI endpoints; both go to AudioEdimaxGsm0610 along with
    	// the camera credentials.
    	String strUrlPlayback = m_strUrlRoot + "/camera-cgi/audio/receive.cgi";
    	String strUrlRecord = m_strUrlRoot + "/camera-cgi/audio/transmit.cgi";
    	AudioStub output = new AudioEdimaxGsm0610(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
    	return output;
    }

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int i)
	{
	    return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Light options give g_extraLabelsLight, motion options the shared
		// ExtraButtons.g_extraLabelsMotion, and any other label string returns null.
		EXTRA_LABEL output[] = null;
		
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsLight;
		}
		else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsMotion;
		}
		
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) 
	{
		boolean output = false;
		String strUrl = null;
		
		// Labels without a case leave strUrl null, so no request is sent and false is returned.
		switch (extraLabel)
		{
		case BRIGHTNESS_DECR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusBrightness=1";
			break;
		case BRIGHTNESS_INCR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusBrightness=1";
			break;
		case SATURATION_DECR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSaturation=1";
			break;
		case SATURATION_INCR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSaturation=1";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=0";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=1";
			break;
		case LIGHT_AUTO:
			strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=2";
			break;
		case SHARPNESS_DECR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSharpness=1";
			break;
		case SHARPNESS_INCR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSharpness=1";
			break;
		default:
			break;
		}
		
		if (strUrl != null)
		{
			// Success means only that some text came back within the 15000 timeout; the response
			// body itself is not inspected.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
			                           getUsername(), getPassword(),
			                           15000);
			if (strHtml != null)
			{
				output = true;
			}
			else
			{
				output = false;
			}
		}
		
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// True because getBitmap uses one-shot JPEG snapshots when not visible and a persistent
		// MJPEG stream when visible.
		return true;
	}

}
