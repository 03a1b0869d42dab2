/*
 * Fetches one still image from a DVR channel over a raw TCP protocol. getBitmap connects to the
 * data port and sends a 64-byte login packet that carries a channel bit mask, the password and a
 * CRC32. If the reply is accepted, it saves the H.264 still fragment to a temp raw file, converts
 * it to BMP with the native library and decodes it scaled. setCamInstance sets the zero-based
 * channel index that getBitmap reads; until it is called the index stays 0. The nested provider
 * declares the control port default and the single "Data" port override that getBitmap looks up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ChecksumUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraSumasSmDv16Gn11 extends CameraInterface.Stub
{
	final static String TAG = CameraSumasSmDv16Gn11.class.getSimpleName();
	
	public final static String CAMERA_SUMAS_SM_DV16GN11       = "Sumas SM-DV16GN11";
	public final static String CAMERA_ACTIVE_VISION_SX360_2   = "Active Vision SX-360(2)";
	
	static final int DEFAULT_PORT = 3357;
	static final int CAPABILITIES = 17;
	
	/**
	 * Fixed first four bytes of every login packet; the int literals are narrowed to bytes, so
	 * only each low byte is sent.
	 */
	static final byte LOGIN_PREFIX[] = { 0x03, 0xffffffcf, 0xfffffffa , 0xffffffdb };
	
	/**
	 * Zero-based channel index taken from the one-based Ch.# text.
	 */
	int          m_iCamInstance;
	
	public CameraSumasSmDv16Gn11(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super( provider, strUrlRoot, strUsername, strPassword );
		getScaleState().setInitialScaleDown( 1, 1 );
	}

    @Override
    public void setCamInstance( String strCamInstance )
    {
    	super.setCamInstance( strCamInstance );
        // The text is parsed as one-based; the toint fallback of 1 maps to index 0.
        m_iCamInstance = StringUtils.toint( strCamInstance, 1 ) -1; 
    }
	
    @Override
	public Bitmap getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible )
	{
        Socket s              = null;
        OutputStream osRaw    = null;
        String strTempBmpFilename = null;
        try {
        	Ptr<String> pHost = new Ptr();
        	Ptr<Integer> pPort = new Ptr();
        	Ptr<Boolean> pSsl = new Ptr();

        	final int iDefaultPort = getProvider().getDefaultPort();
	    	WebCamUtils.getHostAndPortFromUrl( m_strUrlRoot, iDefaultPort, pHost, pPort, pSsl );
	    	// Data port defaults to one below the control port from the URL, so control port 3357
	    	// gives data port 3356.
	    	int iDataPort = pPort.get() -1;
	    	
	    	// explicit override for DATA port
	        iDataPort = StringUtils.toint( getPortOverrides().get( "Data" ), iDataPort );
	        
	        // map to real port if ssl
	        iDataPort = WebCamUtils.getRealPort( iDataPort, pSsl );
	        	
    		s = WebCamUtils.createSocketAndConnect( pHost.get(), iDataPort, pSsl.get().booleanValue(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT );
    		InputStream is = s.getInputStream();
    		OutputStream os = s.getOutputStream();
    		// The shared buffer serves both the outgoing packet and the reply, so it must hold at
    		// least 64 bytes.
    		byte buf[] = ResourceUtils.getReadBuf();
    		
            // The shared buffer may still hold earlier data, and every unset field must be zero
            // before the CRC is computed.
            Arrays.fill( buf, 0, 64, (byte) 0 );
            System.arraycopy( LOGIN_PREFIX, 0, buf, 0, LOGIN_PREFIX.length );
            // The channel is a one-hot 16-bit mask: byte 0xA covers indexes 8-15 and byte 0xB
            // covers 0-7. For example, index 9 sets bit 1 of 0xA and leaves 0xB zero. At index 16
            // or more the shifted bit falls outside the byte, so no bit is set.
            buf[0xA] = (m_iCamInstance >= 8) ? (byte) ( 0x01 << (m_iCamInstance-8)) : 0x00;
            buf[0xB] = (m_iCamInstance  < 8) ? (byte) ( 0x01 <<  m_iCamInstance   ) : 0x00;
            buf[0x13] = 0x03;
            // Password bytes start at 0x24 in the platform default charset and are written before
            // the CRC is computed.
            byte[] passwordBytes = getPassword().getBytes();
            System.arraycopy( passwordBytes, 0, buf, 0x24, passwordBytes.length );
            
            // CRC32 covers bytes 0 to 0x3b and is stored little-endian in 0x3c to 0x3f, so a CRC
            // of 0x11223344 is sent as 44 33 22 11.
            long l = ChecksumUtils.calculateCrc32( buf, 0, 0x3c );
            l >>= 0 ;
            buf[0x3c] = (byte) ( l & 0xff );
            l >>= 8;
            buf[0x3d] = (byte) ( l & 0xff );
            l >>= 8;
            buf[0x3e] = (byte) ( l & 0xff );
            l >>= 8;
            buf[0x3f] = (byte) ( l & 0xff );
            
            os.write( buf, 0, 0x40 );
           
            // Only a full 4-byte reply whose third byte is 1 goes on; anything else falls through
            // to return null.
            int iRc = ResourceUtils.readIntoBuffer( is, buf, 0, 4 );
            if( iRc >= 4 && buf[2] == 1 ) {
            	    	
                // The borrowed temp name is the base for both the .raw and .bmp files, and the
                // finally block returns it on every path.
                strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
                final String strRawFilepath = strTempBmpFilename + ".raw";
                
                osRaw = new FileOutputStream( strRawFilepath );
                // If copying the fragment fails, null is returned; finally still closes the socket
                // and the raw file.
                if( ! H264Utils.readAndWriteH264StillFragment( is, osRaw, 40000, 0 ) ) {
                    return null;
                }
                CloseUtils.close( osRaw);
                osRaw = null;

                // The connection is released once the fragment is on disk, before the slower
                // native conversion.
                CloseUtils.close( s );
                s = null;
                
	            String strBitmapFilepath = strTempBmpFilename + ".bmp";
	            
	            File fBitmap = new File( strBitmapFilepath );
	            // Removing any stale BMP makes the exists() check below reflect only this
	            // conversion.
	            fBitmap.delete();
	            
	            
	            BitmapFactory.Options options = WebCamUtils.getScaleDownOptions( getScaleState().getScaleDown( bIsVisible ) );
	            Bitmap bm = null;
	            // Native conversion and decoding are serialized on WebCamUtils.class, so
	            // concurrent callers never enter the native library at once.
	            synchronized( WebCamUtils.class ) {
	                NativeLib nl = NativeLib.getNativeLib();
	                int irc = nl.extractRawH264StillToBmp( strRawFilepath, strBitmapFilepath, 0 );
	                if( irc == 0 && fBitmap.exists() ) {
	                    bm = BitmapFactory.decodeFile( strBitmapFilepath, options );
	                }
	            }
	            
	            return bm;
            }
        }
        catch (OutOfMemoryError e) {
    		// After an out-of-memory error, cached bitmaps are dropped and a GC is requested; the
    		// method then returns null.
    		LastBitmapCache.clearCache();
    		System.gc();
            Log.e( TAG, "OutOfMemoryError", e );
        }
    	catch (Exception e) {
            Log.d( TAG, "failed to get h264 dvr image", e);
    	}
        finally {
        	CloseUtils.close( s );
        	CloseUtils.close( osRaw );
        	
            if( strTempBmpFilename != null ) {
                H264Utils.returnTempCacheBitmapFilename( strTempBmpFilename );
            }
        }
        
        return null;
    }
    
    @Override
    public boolean canConnect( NetworkUtils.TcpPortProbeInfo tcpProbeInfo )
    {
    	return canConnectPort( tcpProbeInfo, DEFAULT_PORT, false, false, true );
    }
    
    /**
     * Describes this driver to the app: a custom control port labelled "Ctrl Port" with default
     * 3357, plus the one "Data" override that getBitmap reads through getPortOverrides().
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider( String strCategory, String strModel) {
            super( strCategory, strModel, CAPABILITIES );
        }
        
        @Override
        public String getComment() { 
        	return "Default CtrlPort is " + DEFAULT_PORT;
        }
        
        @Override
        public PROTOCOL getProtocol() 
        { 
			return PROTOCOL.CUSTOM_PORT; 
        }
        
        @Override
        public String getPortLabel() 
        { 
			return "Ctrl Port"; 
        }

        @Override
        public int getDefaultPort() 
        { 
			return DEFAULT_PORT; 
        }
        
        // one override: the data port
        @Override
        public int getPortOverrideCount() 
        { 
        	return 1; 
        }
        @Override
        public String getPortOverrideName( int iIndex ) 
        {
        	// The count is 1, so every index gets the same name, which must match the "Data" key
        	// used in getBitmap.
        	return "Data";
        }
    }     
}
