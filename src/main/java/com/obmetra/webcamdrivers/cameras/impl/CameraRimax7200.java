/*
 * Drives a camera that serves JPEG snapshots and motor CGI commands over HTTP. getBitmap fetches
 * one snapshot, scaled according to the shared scale state. gotoHomePosition and panKeyDown each
 * send a single motor request and report success when any response text comes back. All URLs are
 * built on m_strUrlRoot.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraRimax7200 extends CameraInterface.Stub {
	public CameraRimax7200(CameraProviderInterface cameraProvider,
			String camIp, String name, String pass) {
		super(cameraProvider, camIp, name, pass);
	}

    public static final String CAMERA_AVIOSYS_9060_IOMP = "AVIOSYS Kamera 9060 I/O/MP";
    public static final String CAMERA_RIMAX_7200 = "Rimax 7200";	

	/**
	 * Credentials are sent twice: URL-encoded in this query string, and as plain username and
	 * password handed to the loader with the URL.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.jpg?account=%1$s&password=%2$s";
	
	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean highPriority) {
		
		String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		// The scale factor comes from the shared scale state and can differ for high-priority
		// requests.
		int scaleDown = getScaleState().getScaleDown(highPriority);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scaleDown);
		return bitmap;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String url = m_strUrlRoot + "/cgi-bin/Motor-center";
		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15 * 1000);
		
		// Success means only that some text came back within the 15 s timeout; the body is not
		// checked.
		boolean worked = result != null;
		return worked;
	}
	
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String panUrl = null;
		switch (panDirection) {
		case Left:
			panUrl = m_strUrlRoot + "/cgi-bin/Motor-left";
			break;
		case Right:
			panUrl = m_strUrlRoot + "/cgi-bin/Motor-right";
			break;
		case Up:
			panUrl = m_strUrlRoot + "/cgi-bin/Motor-up";
			break;
		case Down:
			panUrl = m_strUrlRoot + "/cgi-bin/Motor-down";
			break;
		}
		
		// A direction outside the four cases leaves panUrl null, so no request is sent and false
		// is returned.
		boolean worked = false;
		if (panUrl != null)
		{
			String result = WebCamUtils.loadWebCamTextManual(panUrl, getUsername(), getPassword(), 15 * 1000);
			worked = result != null;
		}
		return worked;
	}		
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String cameraCategory, String cameraMakeModel) { super(cameraCategory, cameraMakeModel, CAPABILITIES); }	    
		public String getComment() { return "May require admin username/password."; }
	}		
	
	static final int CAPABILITIES = 11;
}
