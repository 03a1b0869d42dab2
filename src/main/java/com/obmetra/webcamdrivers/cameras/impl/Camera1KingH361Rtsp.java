/*
 * Streams video over RTSP through CameraStubRtsp, choosing the main, sub or 2sub stream from the
 * camera instance. Pan, zoom, preset, relay and extra-button requests go to a Camera1KingH361H264
 * driver on the data port, 3000 unless the "DATA" override is set. That driver is built lazily and
 * thrown away whenever its control connection cannot be made, and again on lostFocus, so each
 * later request tries again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Vector;

public class Camera1KingH361Rtsp extends CameraStubRtsp 
{
	public static final String CAMERA_LTS_IP85PW_RTSP="LTS IP85PW RTSP";
	
	static final String TAG=Camera1KingH361Rtsp.class.getSimpleName();
	
	static final String URL_PATH_RTSP="/0/%1$s:%2$s/%3$s"; // /0/username:password/[main|sub|2sub]

	static final int CAPABILITIES=4893;
	
	/**
	 * Lazily built control driver; null until a control request arrives, and reset to null after
	 * any failure or lostFocus.
	 */
	Camera1KingH361H264 _driverPtz;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() 
	{
		Vector<CameraProviderInterface.CompatibleMakeModel> v=new Vector<CameraProviderInterface.CompatibleMakeModel>();
		v.add(new CameraProviderInterface.CompatibleMakeModel("VideoComm","VideoComm IP720IDVRW",CAMERA_LTS_IP85PW_RTSP));
		return v.toArray(new CameraProviderInterface.CompatibleMakeModel[] {});
	}
	
	public Camera1KingH361Rtsp(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
	}
	
	/**
	 * The camera instance picks the stream from a 1-based number with 1 as the fallback: "1" gives
	 * main, "2" gives sub, "3" gives 2sub, and any other number falls back to main.
	 */
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		String strStream="main";
		int iCamInstance=StringUtils.toint(m_strCamInstance,1)-1;
		if (iCamInstance==1)
			strStream="sub";
		else if (iCamInstance==2)
			strStream="2sub";
		
		// Credentials go into the path itself, for example root + "/0/admin:pw/sub" for user
		// admin, password pw, instance 2.
		String strUrl=m_strUrlRoot+String.format(URL_PATH_RTSP,getUsername(),getPassword(),strStream);
		strUrl=convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),true,false);
		return(strUrl);
	}

	/**
	 * Returns a connected control driver or null; the caller must be ready for null on each call.
	 */
	Camera1KingH361H264 getDriverPtz() {
		Camera1KingH361H264 output=null;
		boolean bFailed=true;
		
		try
		{
			if (_driverPtz==null)
			{
				// The PTZ driver is pointed at the data port, not the RTSP port, and uses the
				// provider registered as "LTS IP85PW".
				int iPort=StringUtils.toint(getPortOverrides().get("DATA"),Camera1KingH361.DEFAULT_PORT);
				String strUrl=WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot,iPort);
				CameraProviderInterface provider=CameraFactory.getSingleton().getProvider("LTS IP85PW");
				
				_driverPtz=new Camera1KingH361H264(provider,strUrl,getUsername(),getPassword());
			}
			
			// The driver is handed out only when its control connection exists or can be created
			// now.
			if (_driverPtz!=null && _driverPtz.createControlIfNeeded())
				output=_driverPtz;
			
			bFailed=(output==null);
			return(output);
		}
	    catch(Exception e)
	    {
			
	    }
		finally
		{
			// On a failed connection, or an exception swallowed by the empty catch, the half-built
			// driver is torn down so the next request starts fresh.
			if (bFailed && _driverPtz!=null)
			{
				_driverPtz.lostFocus();		
				_driverPtz=null;
			}
		}
	    
	    return(output);
	}
	
	/**
	 * Closes the PTZ driver's sockets together with the RTSP stream, so the next control request
	 * reconnects.
	 */
	@Override
	public void lostFocus() {
		super.lostFocus();
		
		if (_driverPtz!=null)
		{
			_driverPtz.lostFocus();		
			_driverPtz=null;
		}
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Every control method calls getDriverPtz twice, once to test and once to use, and returns
		// false when no driver can be connected.
		return getDriverPtz()==null?false:getDriverPtz().gotoPreset(iPreset);
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		return getDriverPtz()==null?false:getDriverPtz().panKeyDown(pan);
	}
		 
	@Override
	public boolean panKeyUp(PanDirection pan) {
		return getDriverPtz()==null?false:getDriverPtz().panKeyUp(pan);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		return getDriverPtz()==null?false:getDriverPtz().zoomKeyDown(dir);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		return getDriverPtz()==null?false:getDriverPtz().zoomKeyUp(dir);
	}

	@Override
	public boolean setRelay(int iRelay,boolean value) {
		return(getDriverPtz()==null?false:getDriverPtz().setRelay(iRelay,value));
	}

	/**
	 * Two extra buttons, patrol and stop, whose presses go to the PTZ driver.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels=new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PATROL,ExtraButtons.EXTRA_LABEL.STOP };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels,buttonIndex));
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		return getDriverPtz()==null?false:getDriverPtz().extraButtonKeyDown(extra);
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// The reachability probe checks the standard RTSP port 554 only, not the data port.
		return(canConnectPort(tcpProbeInfo,554,false,false,true));
	}

	/**
	 * Adds one port override, named "DATA" at every index, which getDriverPtz reads for the PTZ
	 * port.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}

		@Override
		public String getComment() {
			return("Uses data port 3000 for ptz.");
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public int getPortOverrideCount() {
			return(1);
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return("DATA");
		}
	}
	

}
