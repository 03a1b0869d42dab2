/*
 * Fetches frames from cameras that offer both a JPEG snapshot path and a multipart MJPEG stream
 * path, and keeps the inherited driver's other behaviour. getBitmap holds one MJPEG connection
 * open across calls in _s and _is and reads one frame per call. lostFocus closes and nulls both,
 * so the next call reconnects. If a stream opened by the current call fails or gives no frame,
 * m_bUseMjpeg is switched off for the life of the object. Every later call, including an immediate
 * retry, then uses single snapshot requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

// <li>http://192.168.0.1/cgi/mjpg/mjpeg.cgi</li>
// <li>http://192.168.0.1/cgi/jpg/image.cgi</li>
public class CameraMarmitekRobocam21 extends CameraTrendNetIp410n422Series{
	public static final String CAMERA_MARMITEK_ROBOCAM_1011_X41 = "Marmitek IP RoboCam 10/11/541/641";
	
	public static final String CAMERA_ALINK_IPC1 = "A-Link IPC1";	
	public static final String CAMERA_ALINK_IPC2 = "A-Link IPC2";	
	public static final String CAMERA_ALLNET_2281 = "Allnet 2281";
	public static final String CAMERA_MICRONET_SP5521 = "Micronet SP5521";
	public static final String CAMERA_DLINK_DCS_935 = "DLink DCS-935";
	public static final String CAMERA_TRENDNET_TV_VS1P = "TRENDnet TV-VS1P";
	public static final String CAMERA_SWANN_IP3G_1000 = "Swann IP-3G ConnectCam 1000";
	public static final String CAMERA_AIRLINK_500 = "Airlink AICN500 Series";
	public static final String CAMERA_AIRLINK_747 = "Airlink SkyIPCam 747 Series";
	public static final String CAMERA_FITI_CS1300 = "Fitivision CS1300";
	public static final String CAMERA_DIGICOM_100W = "Digicom 100W";
	public static final String CAMERA_MARMITEK_IP_EYE_ANYWHERE = "Marmitek IP Eye Anywhere";
	public static final String CAMERA_C54NETCAM2 = "Conceptronic C54NETCAM2";
		
	public static final String CAMERA_MARMITEK_ROBOCAM21 = "Marmitek IP RoboCam 21";
	
	static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";
	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	static final int CAPABILITIES = 21007;
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame boundary bytes worked out from the stream's response headers and END_MARKER when the
	 * connection opens, then reused for each frame read on it.
	 */
	byte[] endMarker;
	/**
	 * Starts true and is only ever set to false, so once the stream is abandoned this object never
	 * tries MJPEG again.
	 */
	boolean m_bUseMjpeg = true;
	
	public CameraMarmitekRobocam21(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword){
		super(cameraProvider, strUrlRoot, strUsername, strPassword);	
		String strMakeModel = getProvider().getCameraMakeModel();
		// The provider's make-model string decides whether the inherited _iMdOnOffType is changed;
		// every other model keeps the value left by the superclass constructor.
		if (CAMERA_DLINK_DCS_935.equals(strMakeModel))
		{
			_iMdOnOffType = 1;
		}
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bIsVisible) {
		Bitmap bmp = null;
		if (!m_bUseMjpeg)
		{
			// Closes any open stream first, so a stale MJPEG socket is not left open while
			// snapshots are used.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int imageScaling = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), imageScaling);
		}else{
			boolean bNewConn = false;
			// A null _is means no stream is open, either on the first call or after lostFocus;
			// bNewConn records that this call opened it.
			if (_is == null)
			{
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> listHeaders = _s.getResponseHeadersMap();
					
					endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER);
				}catch(Exception e){
					Log.d(TAG, "create mjpeg connection failed", e);
					// If createSocketResponse throws, _is stays null, the read block below is
					// skipped and this call returns null; the next call takes the snapshot path.
					m_bUseMjpeg = false;
				}
			}
			
			if (_is != null)
			{
				int imageScaling = getScaleState().getScaleDown(bIsVisible);
				try{
					// Exceptions are swallowed; a failed read just leaves bmp null, which the
					// checks below handle.
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, imageScaling, endMarker, null, 0);
				}catch(Exception e){
				}
				// Closing on a failed read or on interruption makes the next call reopen the
				// stream instead of reading from a broken one.
				if (bmp == null || Thread.currentThread().isInterrupted())
					lostFocus();
				
				// Only a failure on a connection opened by this call marks the stream as unusable;
				// a failure on a reused connection just reconnects next time. The recursive call
				// takes the snapshot branch because m_bUseMjpeg is now false, so it recurses at
				// most once.
				if (bNewConn && bmp == null)
				{
					m_bUseMjpeg = false;
					
					if (!Thread.currentThread().isInterrupted())
						bmp = getBitmap(width, height, bIsVisible);
				}
			}
		}
		return bmp;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return false;
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub{
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
