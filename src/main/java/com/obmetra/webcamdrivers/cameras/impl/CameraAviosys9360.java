/*
 * Extends CameraCip06Series, so frame fetching comes from that class while home, pan and zoom are
 * replaced with requests to ptz.html. Every request repeats the same fixed query, and only the
 * Action value changes: 0 for home, 1 up, 2 down, 4 left, 8 right, 16 zoom out and 32 zoom in.
 * Each method returns true when any response text comes back within the 15000 timeout; the content
 * is not checked.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAviosys9360 extends CameraCip06Series {

	public static final String CAMERA_AVIOSYS_9360 = "AVIOSYS 9360" ;
	static final int CAPABILITIES = 267 ;

	/**
	 * Adds one compatible make/model entry that resolves to this driver's model name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] output = new CameraProviderInterface.CompatibleMakeModel[1] ;
		
		output[0] = new CameraProviderInterface.CompatibleMakeModel( "AVIOSYS" , "AVIOSYS 9310" , CAMERA_AVIOSYS_9360 ) ;

		return output ;
	}


	
	/**
	 * Registers this driver with its own CAPABILITIES value instead of the parent's.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES) ;
		}

	}			

	
	public CameraAviosys9360(CameraProviderInterface iface, String host, String username, String password) {
		super(iface, host, username, password);
	}

	
	@Override
	public boolean gotoHomePosition() {
		// Action=0 is the home command; the other parameters are identical in every request.
		String strUrl = m_strUrlRoot+"/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=0&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
		String text = WebCamUtils.loadWebCamTextManual( strUrl, getUsername(), getPassword() , 15000 ) ;
		return text != null ;

	}

	@Override
	public boolean panKeyDown(PanDirection dd) {
		boolean handled = false ;
		String strUrl = null ;
		// Directions outside the four cases leave strUrl null and return false with no request
		// sent.
		switch (dd) {
			case Down:
				strUrl = m_strUrlRoot+"/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=2&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
				break ;
			case Up:
				strUrl = m_strUrlRoot+"/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=1&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
				break ;
			case Left:
				strUrl = m_strUrlRoot+"/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=4&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
				break ;
			case Right:
				strUrl = m_strUrlRoot+"/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=8&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
				break ;
		}
		if( strUrl != null ) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword() , 15000 );
			handled = text != null ;
		}
		return handled ;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String strUrl = null ;
		boolean handled = false ;

		// The ZOOM values not listed fall through with strUrl null, so the method returns false.
		switch( zoom ) {
		case IN:
			strUrl = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=32&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/ptz.html?V_PTZ1=0&V_PTZ2=0&Action=16&UpTime=1&DownTime=1&LeftTime=1&RightTime=1&FocusITime=1&FocusDTime=1&ZoomITime=1&ZoomDTime=1&AutoTime=1&StopTime=1&Run_Step_Set=0&Run_Step=0";
			break;
		}
		// Success is reported when the request returns any text, whatever its content.
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000);
			handled = text != null ;
		}
		return handled ;
	}

}
