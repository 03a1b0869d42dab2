/*
 * Reads camera frames as single JPEG snapshots or from a long-lived MJPEG stream, and sends pan,
 * home and preset commands as GET requests whose success means only that some response text came
 * back. getBitmap and lostFocus share the stream state in _s, _is and endMarker. getBitmap opens
 * the stream on demand, and lostFocus closes it and clears the fields so the next visible call
 * reconnects. If the first frame after a fresh connection fails, m_bUseMjpeg is turned off for
 * good and snapshots are used. Audio comes from a raw PCM URL on the same host.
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
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraAviosys9000n9100Series extends CameraInterface.Stub {

	public static final String CAMERA_SVAT_IPCAM = "SVAT Ip Camera" ;

	public static final String CAMERA_AVIOSYS_9x00 = "AVIOSYS 9000/9100 Series" ;
	public static final String CAMERA_PLANET_ICA500 = "Planet ICA-500" ;
	public static final String CAMERA_UNKNOWN_IPC201 = "IPC-201" ;
	static final int CAPABILITIES = 4111;

	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=false";
	/**
	 * Passed with the response headers to getEndMarkerFromHeaders; the returned value is the frame
	 * separator used when reading the stream.
	 */
	static final byte[] END_MARKER = "--WIN".getBytes() ;
	
	/**
	 * Returns one extra make/model entry that maps to the CAMERA_UNKNOWN_IPC201 model name of this
	 * driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] output = new CameraProviderInterface.CompatibleMakeModel[1] ;
		
		output[0] = new CameraProviderInterface.CompatibleMakeModel( "Wirepath" , "Wirepath 750 Series" , CAMERA_UNKNOWN_IPC201 ) ;

		return output ;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES) ;
		}
		
		@Override
		public String getComment() {
			return "For 9100a, set channels fails so just set dvr to auto rotate channels." ;
				
		}

	}			

	/**
	 * Starts true, and no shown code sets it back to true, so once streaming fails this instance
	 * stays on snapshots.
	 */
	boolean m_bUseMjpeg = true ;
	/**
	 * _s and _is are either both open or both null, and lostFocus keeps them that way.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s ;
	byte[] endMarker ;
	
	public CameraAviosys9000n9100Series(CameraProviderInterface iface, String host, String username,
			String password) {
		super(iface, host, username, password);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bIsVisible) {

		Bitmap bmp = null ;
		// A hidden view or disabled streaming closes any open stream first, so no idle connection
		// stays open while snapshots are fetched.
		if( !bIsVisible || !m_bUseMjpeg ) {
			lostFocus() ;
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE ;
			int scaleDown = getScaleState().getScaleDown(bIsVisible) ;
			bmp = WebCamUtils.loadWebCamBitmapManual( strUrl , getUsername() , getPassword() , scaleDown ) ;
		}
		else {
			
			boolean noGoodReconnect = false ;
			if( _s == null ) {
				// Set only when this call opens the connection, so a bad frame on a stream that
				// was already running just drops it and retries next call.
				noGoodReconnect = true ; // this is only a failed reconnect if it fails
			 	String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse( strUrl, getUsername(), getPassword(), null ,WebCamUtils.READ_TIMEOUT, null, true ) ;
					_is = _s.getInputStream() ;
					final List<Header> headers = _s.getResponseHeadersMap() ;
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER ) ;
				} catch (Exception e1) {
					Log.d( TAG , "create mjpeg connection failed" , e1 ) ;
					// _s normally stays null here, so this call returns null and later calls go
					// straight to snapshots.
					m_bUseMjpeg = false ;
				}
			}
			if( _s != null ) {
				int scaleDown = getScaleState().getScaleDown(bIsVisible) ;
				try {
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker , null, 0);
				} catch (Exception e) {
					Log.d(TAG, "read mjpeg frame failed", e);
				}
				// Dropping the connection on a null frame or an interrupt makes the next visible
				// call reopen the stream from scratch.
				if( bmp == null || Thread.currentThread().isInterrupted() ) 
					lostFocus() ;
				// Example: the first call connects but reads a null frame, so the stream is closed
				// and the flag is cleared. The recursive call then takes the snapshot branch,
				// which limits recursion to one level.
				if( noGoodReconnect && bmp == null ) {
					m_bUseMjpeg = false ;
					if( !Thread.currentThread().isInterrupted() )
						bmp = getBitmap(width, height, bIsVisible) ;
				}
			}
		}		
		return bmp;
	}
	
	@Override
	public void lostFocus() {
		// Closes the stream before the socket, then nulls both so getBitmap sees _s == null and
		// reconnects.
		CloseUtils.close(_is);
		_is = null ;
		WebCamUtils.close(_s) ;
		_s = null ;
	}


	@Override
	public boolean gotoHomePosition() {
		// The response content is not checked; any non-null text within the 15000 timeout counts
		// as success.
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Home&CameraParam=";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword() , null , 15000);
		return text != null ;

	}

	@Override
	public boolean gotoPreset(int i) {
		// The preset index is appended to the URL unchanged.
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Recall&CameraParam=" + i ;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword() , null , 15000);
		return text != null ;
	}

	@Override
	public boolean panKeyDown(PanDirection dd) {
		boolean handled = false ;
		String strUrl = null ;
		// Any direction other than the four cases leaves strUrl null, so the method returns false
		// without sending a request.
		switch (dd) {
			case Down:
				strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Down&CameraParam=";
				break ;
			case Up:
				strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Up&CameraParam=";
				break ;
			case Left:
				strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Left&CameraParam=";
				break ;
			case Right:
				strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=Right&CameraParam=";
				break ;
		}
		if( strUrl != null ) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword() , null , 15000);
			handled = text != null ;
		}
		return handled ;
	}


	@Override
	public AudioStub createAudio() {
		AudioStub output = null ;
    	// Only builds the audio object with the PCM URL and credentials; nothing is read here.
    	String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm" ;		
		AudioRawPcm rtsp = new AudioRawPcm( strUrl , this.getUsername() , this.getPassword() ) ;
		output = rtsp ;
		return output ;
	}
}
