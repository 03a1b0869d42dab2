/*
 * Reads video frames from a DVR over one streaming connection that stays open across getBitmap
 * calls. The stream is a series of packets, each with a 28-byte header tagged "HUNT" that holds
 * the frame size, and each frame is passed to the base class decoder. The Ch.# value chooses the
 * zero-based video index in the request path. The connection is closed and set to null whenever no
 * frame is decoded or the view is not visible, so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraAposonicAS0401R1 extends CameraStubMpeg4 {
    public static final String CAMERA_ASTAK_CM818DVR4V = "Astak CM-818DVR4V";
    public static final String CAMERA_APOSONIC_AS0401R1 = "Aposonic A-S0401R1";
	static final String URL_PATH_IMAGE = "/GetStream.cgi?Video=%1$d";
    static final int CAPABILITIES = 17;
	static final String TAG = CameraAposonicAS0401R1.class.getSimpleName();

	/**
	 * The zero-based video index, so Ch.# "1" or an empty value gives 0 and "4" gives 3.
	 */
	int _iCamInstance;
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
    }

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] compat = new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Life Electronics", "Life Electronics 75.KR2014", CAMERA_ASTAK_CM818DVR4V), 				
				new CameraProviderInterface.CompatibleMakeModel("Hunt Electronics", "Hunt HDR04-DE/VGA", CAMERA_ASTAK_CM818DVR4V), 				
		};
		
		return compat;
    }
    
    public CameraAposonicAS0401R1(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    	super(provider, strUrlRoot, strUsername, strPassword);
	}
    
    @Override
    public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);
    	_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }
	
    /**
     * Shared across calls, so one open stream serves many frames. It is set back to null by
     * lostFocus.
     */
    WebCamUtils.CreateSocketResponse response = null;
    
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp;
		
		bmp = null;
		try {
			InputStream is;
			
			if (response == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance);
				
				response = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				
				response.getInputStream();
			}
			
			if (response != null) {
				is = response.getInputStream();
				
				// Holds 100 << 10 = 102400 bytes, and a frame that reports a larger size ends the
				// loop.
				ByteBuffer bb = getVideoByteBuffer(100 << 10);
				byte[] buf = bb.array();
	
				// Up to 20 packets are read looking for a frame that decodes, and the loop stops
				// early if the thread is cancelled.
				int iMaxTries = 20;
				for (int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
					
					/*
					 * packet header fields (28 bytes)
					 * [0x00 - 0x03]       header string:   "HUNT"
					 * [0x12 - 0x15]       frame size, little-endian
					 * frame data follows the header
					 */
					
					int iRead = 0;
					iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 28);
					// A short header read means the stream has ended or broken, so the loop stops.
					if (iRead < 28) break;
					
					String strId = new String(buf, 0, 4);
					if (!"HUNT".equals(strId)) break;
					
					// Bytes 18 to 21 form the size in little-endian order. For example, 0x00,
					// 0x10, 0x00, 0x00 gives 4096.
					int iFrameSize = (((buf[19])&0xff)<<8) | ((buf[18])&0xff) |
							(((buf[20])&0xff)<<16) | (((buf[21])&0xff)<<24);
					
					if (iFrameSize > bb.capacity()) break;
					
					// The frame body is read into the start of the buffer, over the header that is
					// no longer needed.
					iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iFrameSize);
					
					// A frame that does not decode leaves bmp null, so the loop goes on to the
					// next packet.
					if (iRead > 0) bmp = decodeVideoFrame(bb, 0, iRead, iScreenWidth, iScreenHeight);
					
					if (bmp != null) break;
					
				}
			}
		}
		catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			bmp = null;
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
			bmp = null;
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// Dropping the connection after a failure or while hidden makes the next call open a
			// new stream.
			if (bmp == null || !bIsVisible) {
				lostFocus();
			}
		}
		
		return bmp;
	}
	
	@Override
	public void lostFocus() {
		WebCamUtils.close(response);
		response = null;
	    super.lostFocus();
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
