/*
 * Fetches one still frame from a DVR's live H.264 monitor stream and returns it as a Bitmap.
 * getBitmap builds a monitor URL from the root URL's host and port plus a hex channel mask, and
 * saves an H.264 fragment to a .raw file under a borrowed temp name. The native library then
 * converts that fragment to a .bmp, which is decoded with scale-down options. The channel mask is
 * set only in setCamInstance, so that call must come before getBitmap. The download holds a lock
 * on this class, the conversion holds a lock on WebCamUtils, and the temp name is always handed
 * back in finally.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class CameraPinetronPdrXmDvr extends CameraInterface.Stub {

	/**
	 * Model-name strings; two of them are the targets of the compatible make/model pairs below.
	 */
	public static final String CAMERA_NUVICO_EVL400N                      = "Nuvico EVL-400N";
       public static final String CAMERA_TELVIEW_SWB1612                     = "TelView SWB1612";	
	public static final String CAMERA_PINETRON_PDR_XM_DVR                 = "Pinetron PDR-XM DVR";
	public static final String CAMERA_DIGIMERGE_DH200                     = "Digimerge DH200 DVR";	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strManufacturer, String strModel) {
			super(strManufacturer, strModel, CAPABILITIES);
		}
		
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		public String getComment() {
			 return "The default Port is " + DEFAULT_PORT;
		 }
		 
		public PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		public String getPortLabel() {
			return "Web Port";
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// Each pair maps a make and model to one of the model-name constants; for example, "True-H
		// SSA-0812H" maps to the Pinetron PDR-XM DVR name.
		CameraProviderInterface.CompatibleMakeModel[] compatibleMakeModels = {new CameraProviderInterface.CompatibleMakeModel("Nuvico", "Nuvico EVL-800", CAMERA_NUVICO_EVL400N), new CameraProviderInterface.CompatibleMakeModel("True-H", "True-H SSA-0812H", CAMERA_PINETRON_PDR_XM_DVR)}; 
		return compatibleMakeModels;
	}
	
	static final String 
		TAG                = CameraPinetronPdrXmDvr.class.getSimpleName()
	;
	
	/**
	 * Used when the root URL carries no explicit port, and quoted in the provider's comment text.
	 */
	static final int    DEFAULT_PORT  = 7000;
	static final int    CAPABILITIES  = 17;
	/**
	 * %1$s is filled with the hex channel mask built in setCamInstance.
	 */
	static final String URL_PATH_H264 = "/monitor.cgi?Channel=%1$s&Audio=0000&Live=1"; 
	
	String m_strChannelHex;
	int MAX_BYTES_BEFORE_NAL_START = 10000;
	
	
	public CameraPinetronPdrXmDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);	
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		
		// Channel N becomes bit N-1: instance "1" gives 1 and hex "1", "3" gives 1<<2 = 4 and hex
		// "4", and "5" gives 16 and hex "10".
		int iCamIndex = 1 << (StringUtils.toint(getCamInstance())-1);
		m_strChannelHex = Integer.toHexString(iCamIndex);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		WebCamUtils.CreateSocketResponse httpResponse = null;
		InputStream httpInputStream = null;
		OutputStream outRawStream = null;
		String strTempBmpFilename  = null;
    	try {
    		String strRawFilepath;
    		// only the download of the raw stream is serialized across instances
    		synchronized(CameraPinetronPdrXmDvr.class) {
	    		// Only the host and port of the root URL are used, and any path on it is dropped.
	    		URL url = new URL(m_strUrlRoot);
	    		
	    		String strIp = url.getHost();
	    		// URL.getPort returns -1 when no port is written, so DEFAULT_PORT 7000 is used
	    		// instead.
	    		int iPort = url.getPort();
	    		if(iPort < 0)
	    			iPort = DEFAULT_PORT;
	    	
	    		String strUrl = "http://" + strIp + ":" + iPort + String.format(URL_PATH_H264, m_strChannelHex);
	
				
	    		httpResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	    		
	    		httpInputStream = httpResponse.getInputStream();
	
	    		
	    		// The borrowed name is the base for both the .raw and the .bmp file, and finally
	    		// returns it.
	    		strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
	    		strRawFilepath = strTempBmpFilename + ".raw";
	    		
	    		outRawStream = new FileOutputStream(strRawFilepath);
	    		
	    		// If no fragment can be read, this returns null, and finally still closes the
	    		// streams and returns the temp name.
	    		if(H264Utils.readAndWriteH264StillFragment(httpInputStream, outRawStream) == false)
	    			return null;
	    		
	    		// The raw file is closed before the native converter reads it; setting each field
	    		// to null stops finally from closing it a second time.
	    		CloseUtils.close(outRawStream);
	    		outRawStream = null;
	    		CloseUtils.close(httpInputStream);
				httpInputStream = null;
				WebCamUtils.close(httpResponse);
				httpResponse = null;
    		} //sync
    		
    		String strBitmapFilepath = strTempBmpFilename + ".bmp";
    		
    		File fileBitmap = new File(strBitmapFilepath);
			// Deletes a .bmp left from an earlier use of the same name, so the exists check below
			// only sees this conversion's output.
			fileBitmap.delete();
    		
			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
			
			synchronized(WebCamUtils.class) {
				NativeLib nativelib = NativeLib.getNativeLib();
	    		// A result of 0 is treated as success, and decoding also requires that the .bmp
	    		// file exists.
	    		if(nativelib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0) == 0) {
	    			if(fileBitmap.exists()) 
	    				bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);

	    		}
			}
    		
    	} catch(OutOfMemoryError outofmemoryerror) {
    		// The cached bitmaps are dropped and a collection is requested to free memory, and the
    		// call returns null.
    		LastBitmapCache.clearCache();
    		System.gc();
    		Log.e(TAG, "OutOfMemoryError", outofmemoryerror);
    		bitmap = null;
    	} catch(Exception exception) {
    		// Any other failure, such as a bad URL, a network error or a file error, is logged at
    		// debug level and returns null.
    		Log.d(TAG, "failed to get pinetron dvr image", exception);
    		bitmap = null;
    	} finally {
    		CloseUtils.close(httpInputStream);
			CloseUtils.close(outRawStream);
			WebCamUtils.close(httpResponse);
			if(strTempBmpFilename != null)
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
    	}		
		
		return bitmap;
	}
	
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
}
