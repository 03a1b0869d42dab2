/*
 * Builds an RTSP URL for a stream whose path carries both the stream number and the credentials,
 * then has the RTSP base class convert the root into an RTSP address. Each credential is passed
 * through PasswordUtils.encodeSunellSn and then base64-encoded. The two providers differ only in
 * isDvr.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSunellSnIpr54 extends CameraStubRtsp
{
	public final static String CAMERA_SUNELL_IPR54      = "Sunell SN-IPR54";
	public final static String CAMERA_DIGIMERGE_DND13TL2= "Digimerge DND13TL2";
	static final int CAPABILITIES = 4113;
	/**
	 * %1$s is the stream number and %2$s is the encoded credentials.
	 */
	static final String URL_PATH_RTSP = "/snl/live/1/%1$s/%2$s";
	
	public CameraSunellSnIpr54(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super( provider, strUrlRoot, strUsername, strPassword );
	}

	@Override
    protected String getRtspUrl( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
    {
        String strUsernameEncoded = EncodingUtils.base64Encode( PasswordUtils.encodeSunellSn( getUsername() ) );
        String strPasswordEncoded = EncodingUtils.base64Encode( PasswordUtils.encodeSunellSn( getPassword() ) );
        // Credentials go into the path as base64(encoded username), a dash, then base64(encoded
        // password).
        String strAuth            = strUsernameEncoded + "-" + strPasswordEncoded ;
        // Stream 2 is used when Ch.# is empty; otherwise the entered value gives a path such as
        // /snl/live/1/<Ch.#>/<auth>.
        String strCamInstance = "2";
        if( !StringUtils.isEmpty( m_strCamInstance ) ) {
        	strCamInstance = getCamInstance();
        }		        
        String strUrl = m_strUrlRoot + String.format( URL_PATH_RTSP, strCamInstance, strAuth);
    	return convertHttpUrlToRtsp( strUrl, getUsername(), getPassword(), true, false );
    }

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

        public CameraProvider( String strCategory, String strModel ) {
            super( strCategory, strModel, CAPABILITIES );
        }
        
        @Override
        public String getComment()
        { 
        	return "Enter stream number in Ch.# field.";
        }
                
        @Override
        public boolean isDvr() 
        {
            return false;
        }     
		
	}
	
	/**
	 * Inherits the capabilities and comment, and only reports itself as a DVR.
	 */
	public static class DvrProvider extends CameraSunellSnIpr54.CameraProvider {

        public DvrProvider( String strCategory, String strModel ) {
            super( strCategory, strModel );
        }
        
        @Override
        public String getComment()
        { 
        	return "Enter stream number in Ch.# field.";
        }
                
        @Override
        public boolean isDvr() 
        {
            return true;
        }     
		
	}
}
