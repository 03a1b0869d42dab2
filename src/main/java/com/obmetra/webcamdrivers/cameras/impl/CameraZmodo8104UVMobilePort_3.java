/*
 * Fetches MPEG-4 frames from a camera over a raw TCP socket that stays open between calls. Under a
 * per-host lock, getBitmap connects on first use and sends a 76-byte login packet. It checks two
 * replies, then reads packets through getDataPacket until an I-frame decodes. The socket in _sData
 * is shared state: disconnect closes it and sets it to null, so the next getBitmap logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraZmodo8104UVMobilePort_3 extends CameraStubMpeg4 {
	public static final String CAMERA_ASC_K9104 = "ASC K9104";
	public static final String CAMERA_ZMODO_ZMD_DT_SFN6 = "Zmodo ZMD-DT-SFN6";
	final static int CAPABILITIES = 17;
	final static byte[] LOGIN_HEADER;
    static {
    	byte[] aby = 
            new byte[] {
                0,0,0,(byte)'H',0,0,0,0,// header     0,         4
                40,0,4,0,5,0,0,0, // header            8,         12
                41,0,56,0,0,0,0,0, // header, username gets placed at 20        16,         20
                0,0,0,0,0,0,0,0,                   //24,         28
                0,0,0,0,0,0,0,0,                   //32,         36
                0,0,0,0,0,0,0,0,                   //40,         44
                0,0,0,0,0,0,0,0,                   //48,         52
                0,0,0,0,0,0,0,0,                   //56,         60
                0,0,0,0,1,0,0,0,                   //64,         68
                0,0,0,0,                           //72, instance id - 73
            };
    	LOGIN_HEADER = aby;
    }
    int _iTrimIFrame;
    /**
     * The open data connection, or null when not connected and logged in.
     */
    Socket _sData = null;
    
	public CameraZmodo8104UVMobilePort_3(
		CameraProviderInterface cameraProvider,
		String strUrlRoot,
		String strUsername,
		String strPassword
	) {
		super(
			cameraProvider,
			strUrlRoot,
			strUsername,
			strPassword
		);

		getScaleState().setInitialScaleDown(1, 1);
		setCodec(0, 0);
	}
	/**
	 * Reads one packet and returns its payload length, or a negative code. -1 means a short header
	 * or bad marker bytes, -2 means a negative length or a payload bigger than abyBuf, and -10
	 * means a short payload read. For example, header bytes 2 and 3 of 0x01 0x00 give 256, so the
	 * payload is 250. If byte 8 is 0x63 and pIsIFrame is given, 18 bytes are skipped first and 232
	 * are read.
	 */
	int getDataPacket(
	    InputStream is,
	    byte[] abyBuf,
	    Ptr<Boolean> pIsIFrame
	) throws IOException {
	    int iRet = -1;
	    byte[] abyCmd = ResourceUtils.getReadBuf();
	    int iToRead = 10;
	    if(ResourceUtils.readIntoBuffer(is, abyCmd, 0, iToRead) >= iToRead) {
	        if(
	            abyCmd[0] == 0
	            && abyCmd[1] == 0
	            && abyCmd[5] == 0
	        ) {
	            // Big-endian 16-bit length from header bytes 2 and 3.
	            int iLen = (((int)abyCmd[2]&0xff) << 8) | (((int)abyCmd[3]&0xff) << 0);
	            iRet = iLen - 6;
	            if(iRet < 0) {
	                iRet = -2;
	            } else {
	                int iSkip = 0;
	                int iDataType = abyCmd[8];
	                // With a null pIsIFrame, as during login, no bytes are skipped and the whole
	                // payload is read.
	                if(pIsIFrame != null) {
	                    pIsIFrame.set(iDataType == 0x63);
	                    if(pIsIFrame.get()) {
	                        iSkip = 18;
	                    }
	                }
	                if(iSkip > 0) {
	                    ResourceUtils.skipBytes(is, iSkip);
	                    iRet -= iSkip;
	                }
	                if(iRet > abyBuf.length) {
	                    iRet = -2;
	                } else if(ResourceUtils.readIntoBuffer(is, abyBuf, 0, iRet) < iRet) {
	                    iRet = -10;
	                }
	            }
	        }
	    }
	    return iRet;
	}

    @Override
    public Bitmap getBitmap(
        int iWidth,
        int iHeight,
        boolean bIsVisible
    ) {
        Bitmap bmp = null;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // The lock is per host, so cameras on the same host do not use their connections at once.
        synchronized(hostInfo) {
            try {
                if(_sData == null) {
                    // Linger-reset is turned off only while connecting and reading; the finally
                    // block restores the default.
                    WebCamUtils.setLingerResetConnection(false);
                    _sData = WebCamUtils.createSocketAndConnect(
                        m_strUrlRoot,
                        -1,
                        WebCamUtils.CONN_TIMEOUT,
                        WebCamUtils.READ_TIMEOUT
                    );
                    InputStream is = _sData.getInputStream();
                    OutputStream os = _sData.getOutputStream();
                    byte[] aby = ResourceUtils.getReadBuf();

                    // send login request
                    System.arraycopy(LOGIN_HEADER, 0, aby, 0, LOGIN_HEADER.length);
                    // copy username and password into place
                    byte[] aby2;
                    aby2 = getUsername().getBytes();
                    System.arraycopy(aby2, 0, aby, 20, aby2.length);
                    aby2 = getPassword().getBytes();
                    System.arraycopy(aby2, 0, aby, 52, aby2.length);
                    // Instance id byte: Ch.# of 1 gives 0, and the default of 1 also gives 0.
                    aby[73] = (byte)(StringUtils.toint(m_strCamInstance, 1) - 1);
                    os.write(aby, 0, LOGIN_HEADER.length);
                    
                    // read back 2 response packets of at least length 6
                    if(
                        getDataPacket(is, aby, null) < 6
                        || getDataPacket(is, aby, null) < 6
                    ) {
                        // A short or failed reply returns null, and the finally block then closes
                        // the socket so the next call retries the login.
                        return null;
                    } else if(aby[2] == 2) {
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                        return null;
                    }
                }
                if(_sData != null) {
                    InputStream is = _sData.getInputStream();
                    // The 0x19000-byte (102400) buffer caps the payload size; a larger packet
                    // returns -2 and ends the loop.
                    ByteBuffer bb = getVideoByteBuffer(0x19000);
                    byte[] aby = bb.array();
                    Ptr<Boolean> pIsIFrame = new Ptr<Boolean>();
                    // At most 20 packets are read per call. Packets that are not I-frames are read
                    // and discarded, because only I-frames are decoded.
                    int iMaxTries = 20;
                    for(int iTry = 0; iTry < iMaxTries && !WebCamUtils.isThreadCancelled(); iTry++) {
                        int iLen;
                        // Any negative result ends reading with bmp still null, which makes the
                        // finally block disconnect.
                        if((iLen = getDataPacket(is, aby, pIsIFrame)) < 0) {
                            break;
                        } else {
                            if(
                                pIsIFrame.get()
                                && (bmp = decodeVideoFrame(bb, 0, iLen, iWidth, iHeight)) != null
                            ) {
                                break;
                            }
                        }
                    }
                }
            } catch(OutOfMemoryError e) {
                LastBitmapCache.clearCache();
                System.gc(); // Hail mary pass
                Log.e(TAG, "OutOfMemoryError", e);
            } catch(Exception e) {
                Log.d(TAG, "failed to get frame", e);
            } finally{
                WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
                // disconnect
                if(
                    bmp == null
                    || !bIsVisible
                ) { 
                    disconnect();
                }
            }
        }
        // When the view is hidden, a 500 ms pause after a successful frame slows down background
        // polling.
        if(
            bmp != null
            && !bIsVisible
            && !WebCamUtils.isThreadCancelled()
        ) {
            ThreadUtils.sleep(500);
        }
        return(bmp);
    }
    void disconnect() {
        CloseUtils.close(_sData); 
        _sData = null; 
    }
	/**
	 * Closes the socket before the parent's focus handling, so the next getBitmap reconnects and
	 * logs in.
	 */
	@Override public void lostFocus() {
	    disconnect();
	    super.lostFocus();
	}
    /**
     * Camera testing sends no request of its own, since frames arrive only after this driver's
     * socket login.
     */
    @Override public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() { 
        return(WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST);
    }

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(
			String strCategory,
			String strModel
		) { 
			super(strCategory, strModel, CAPABILITIES); 
		}
	}
	
	static final String TAG = CameraZmodo8104UVMobilePort_3.class.getSimpleName();
}
