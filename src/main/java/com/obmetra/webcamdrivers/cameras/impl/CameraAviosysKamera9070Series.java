/*
 * Builds snapshot and MJPEG URLs for the CameraStubMjpeg base class and sends pan and preset
 * commands through vb.htm aptz requests. It finds an RTSP playback URL by reading the RTSP port
 * from the nrtsp.htm page, and a user-set port override named "RTSP" takes its place. createAudio
 * passes this object, which implements PlaybackUrlCallback, to AudioRtspFfmpeg so the audio player
 * can get that URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAviosysKamera9070Series extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_MAKE_MODEL = "AVIOSYS Kamera 9070 Series" ;
	static final int CAPABILITIES = 36879;

	static final String URL_PATH_IMAGE = "/snapshot.cgi" ;
	static final String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] output = new CameraProviderInterface.CompatibleMakeModel[1] ;
		
		output[0] = new CameraProviderInterface.CompatibleMakeModel( "AVIOSYS" , "AVIOSYS Kamera 9077" , CAMERA_MAKE_MODEL ) ;

		return output ;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES) ;
		}
		/**
		 * Offers one override slot, and it is named "RTSP" whatever index is asked for, which
		 * matches the key getRtspPlaybackUrl reads.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1 ;
		}
		@Override
		public String getPortOverrideName(int i) {
			return "RTSP" ;
		}
	}
	
	@Override
	protected String getJpegUrl(int width, int height , boolean bIsVisible ) {
		final String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl ;
	}

	@Override
	protected String getMjpegUrl(int width, int height , boolean bIsVisible ) {
		final String strUrl = m_strUrlRoot + URL_PATH_MJPEG ;
		return strUrl ;
	}

	@Override
	public String getRtspPlaybackUrl() {
		
		String output = null ;
    	String strUrl = m_strUrlRoot + "/nrtsp.htm" ;
    	final String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 ) ;
		// If the page fails to load, the method returns null even when a port override is set.
		if( text != null ) {
			// read the RTSP port listed after rtspport2 on the page
			int inx = StringUtils.indexOf( text , "rtspport2\",\"" , 0 , true ) ;
			// Moves the search to the separator after the rtspport2 key; pInx carries that start
			// index into getValueBetween, which takes the text up to the next quote.
			inx = StringUtils.indexOf( text , "\",\"" , inx , true ) ;
			Ptr<Integer> pInx = new Ptr<Integer>() ;
			pInx.set(inx) ;
			final String port = StringUtils.getValueBetween(text, "\",\"", "\"" , pInx ) ;
			// A missing or non-numeric port gives -1.
			int portNum = StringUtils.toint(port, -1) ;
			int portOverride = StringUtils.toint(getPortOverrides().get("RTSP") , -1 ) ;
			// A positive override wins over the page value. Example: the page gives 9000 and the
			// override is 9100, so 9100 is used. With no page port and no override, portNum stays
			// -1 and null is returned.
			if( portOverride > 0 ) 
				portNum = portOverride ;
			if( portNum > 0 ) {
				strUrl = m_strUrlRoot +  "/mpeg4" ;				
				// The path is fixed at /mpeg4; only the transport option and port are adjusted by
				// changeToOptionalRtspTcpUdpAndPort.
				strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort( strUrl , portNum );
				output = strUrl ;
			}
		}
		return output ;
	}
	
	public CameraAviosysKamera9070Series(CameraProviderInterface iface, String host, String username, String password) {
		super(iface, host , username , password );
	}

	@Override
	public boolean gotoHomePosition() {
		final String strUrl = m_strUrlRoot+"/vb.htm?aptz=Zero:1";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword() , 15000 ) ;
		return text != null ;
	}

	@Override
	public boolean gotoPreset(int i) {
		// Go recalls the preset; setPreset sends Add with the same raw index.
		final String strUrl = m_strUrlRoot+"/vb.htm?aptz=Go:"+i;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword() , 15000 ) ;
		return text != null ;
	}

	@Override
	public boolean setPreset(int i) {
		final String strUrl = m_strUrlRoot+"/vb.htm?aptz=Add:"+i;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword() , 15000 ) ;
		return text != null ;
	}

	@Override
	public boolean panKeyDown(PanDirection dd) {
		boolean handled = false ;
		String strUrl = null ;
		switch (dd) {
		case Down:
			// The :0 suffix is the same for all four directions; directions not listed return
			// false without a request.
			strUrl = m_strUrlRoot+"/vb.htm?aptz=Down:0" ;
			break ;
		case Up:
			strUrl = m_strUrlRoot+"/vb.htm?aptz=Up:0" ;
			break ;
		case Left:
			strUrl = m_strUrlRoot+"/vb.htm?aptz=Left:0" ;
			break ;
		case Right:
			strUrl = m_strUrlRoot+"/vb.htm?aptz=Right:0" ;
			break ;
		}
		if( strUrl != null ) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword() , 15000 ) ;
			handled = text != null ;
		}
		return handled ;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output = new AudioRtspFfmpeg( this , getUsername() , getPassword() ) ;
		
		((AudioRtspFfmpeg)output).setRetrieveVideo(true) ;
		return output;
	}


}
