/*
 * Gets one still image from an H.264 DVR for each call. It opens "/cgi-bin/net_video.cgi", copies
 * one still fragment into a borrowed temporary ".raw" file, and has the native library turn that
 * file into a ".bmp". The result is decoded with the current scale-down options. Network reading
 * is serialized over all instances, and native conversion is serialized on WebCamUtils.class. The
 * finally block always closes the connection and the file stream and returns the borrowed
 * filename.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class CameraAposonicADvr extends CameraInterface.Stub {
    public static final String CAMERA_A_H264_DVR = "Aposonic A H.264 DVR";
    static final int CAPABILITIES = 1;
    
    static final String URL_PATH_H264 = "/cgi-bin/net_video.cgi";
    
	/**
	 * The byte limit passed to the fragment reader while it searches for the start of a NAL unit.
	 */
	int MAX_BYTES_BEFORE_NAL_START = 10000;
	static final String TAG = CameraAposonicADvr.class.getSimpleName();

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
	}

	public CameraAposonicADvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;
		WebCamUtils.CreateSocketResponse response;
		InputStream fin;
		FileOutputStream fout;
		String strRawFilepath, strBitmapFilepath;
		String strTempBmpFilename;
		
		strRawFilepath = strBitmapFilepath = strTempBmpFilename = null;
		response = null;
		fin = null;
		fout = null;
		Bitmap bmp = null;
		try {
			// Locking on the class lets only one instance read a stream at a time.
			synchronized (CameraAposonicADvr.class) {
				// do this for only one stream of video at a time.
				
				strUrl = m_strUrlRoot + URL_PATH_H264;
				
				response = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, false);
				
				fin = response.getInputStream();
				
				// A non-OK status returns null, but the finally block still closes the response.
				if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				
				// Borrowed here and handed back in the finally block, whether or not a bitmap is
				// produced.
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				strRawFilepath = strTempBmpFilename + ".raw";
				fout = new FileOutputStream(strRawFilepath);
				
				if (!H264Utils.readAndWriteH264StillFragment(fin, fout, MAX_BYTES_BEFORE_NAL_START, 0, (byte)0x44, (byte)0x44, (byte)0x00, (byte)0x00, 28)) {
					return null;
				}
				
				// The raw file is closed here, before the native conversion reads it.
				CloseUtils.close(fout);
				fout = null;
				
				WebCamUtils.close(response);
				response = null;
			}
			
			strBitmapFilepath = strTempBmpFilename + ".bmp";
			File fBitmap = new File(strBitmapFilepath);
			// An old ".bmp" from an earlier use of the same temporary name is removed, so the
			// exists check below only finds output from this conversion.
			fBitmap.delete();
			
			int iScale = getScaleState().getScaleDown(bIsVisible);
			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(iScale);
			synchronized (WebCamUtils.class) {
				NativeLib nllib = NativeLib.getNativeLib();
				int iRet = nllib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
				// The bitmap is decoded only when the native call returns 0 and the output file
				// exists. Otherwise the method returns null.
				if (iRet == 0) {
					if (fBitmap.exists()) {
						bmp = BitmapFactory.decodeFile(strBitmapFilepath, opts);
					}
				}
			}
		}
		catch (OutOfMemoryError e) {
			// After running out of memory, the shared bitmap cache is cleared before returning
			// null.
			LastBitmapCache.clearCache();
			System.gc();
			bmp = null;
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
			bmp = null;
			Log.d(TAG, "failed to get aposonic dvr image", e);
		}
		finally {
			WebCamUtils.close(response);
			CloseUtils.close(fout);
			if (strTempBmpFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
		
		return bmp;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, -1, true, false, true); 
	}
	
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

}
