/*
 * Grabs one frame from a DVR through a binary TCP exchange on a fixed data port. getBitmap first
 * sends a fixed header followed by a zeroed block that holds the username and password, and checks
 * the reply. It then sends a second fixed header and a request patched with the channel mask
 * bytes, and copies one H.264 still fragment into a temporary raw file. The native library
 * converts that file to a BMP, which is decoded at the current scale-down. The mask comes from
 * setCamInstance, and both bytes stay zero until it is called; a class-wide lock serializes the
 * exchange across all instances.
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

public class CameraHtmlAnvViewDvr extends CameraInterface.Stub {

    static final String TAG = CameraHtmlAnvViewDvr.class.getSimpleName();

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "The default Data Port is " + DEFAULT_PORT + ".";
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
        	return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
        	return "Data Port";
        }

        @Override
        public int getDefaultPort() {
        	return DEFAULT_PORT;
        }

    }

    public final static String CAMERA_HTMLADVVIEW_DVR = "HtmlAnvView DVR"; 
    public final static String CAMERA_SST_JES_K8004 = "SST-JES-K8004"; 
    
    final static int CAPABILITIES = 17;
    
    final static int DEFAULT_PORT = 2002;

    public CameraHtmlAnvViewDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    	super(provider, strUrlRoot, strUsername, strPassword);
    	
        getScaleState().setInitialScaleDown(1, 1);    	
    }
    
    int m_iCamInstanceLow;
    int m_iCamInstanceHigh;

    @Override
	public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);
    	
    	// channel N selects bit (N - 1) of a 16-bit channel mask,
    	// which is split into a low and a high byte
    	int i = StringUtils.toint(strCamInstance, 1) - 1;
    	// E.g. Ch.# 10 gives i = 9 and mask 0x200, so the low byte is 0x00 and the high byte is
    	// 0x02; a missing or non-numeric value gives channel 1, mask 0x01.
    	i = (1 << i);
    	
    	m_iCamInstanceLow = i & 0xff;
    	m_iCamInstanceHigh = (i >> 8) & 0xff;
	}
    
    final static byte[] LOGIN_BLOCK = {
    	 /*0*/  0x12, 0x00, 0x00, 0x00,
         /*4*/  0x14, 0x00, 0x00, 0x00,
         /*8*/  (byte)0xe4, (byte)0xd1, (byte)0xea, 0x04,
         /*12*/ 0x00, 0x00, 0x00, 0x00,
         /*16*/ (byte)0xd2, 0x07, 0x00, 0x00
    };
    
    final static byte[] PACKET1 = {
    	 /*0*/ 0x0f, 0x00, 0x00, 0x00,
         /*4*/ (byte)0xe0, 0x01, 0x00, 0x00,
         /*8*/ 0x10, 0x00, 0x00, 0x00,
         /*12*/ 0x00, 0x00, 0x00, 0x00,
         /*16*/ 0x28, (byte)0xcf, (byte)0xea, 0x04
    };
    
    final static byte[] PACKET2 = {
    	 /*0x00*/  0x0b, 0x00, 0x00, 0x00,
         /*0x04*/  0x01, 0x00, 0x05, 0x00,
         /*0x08*/  0x00, 0x00, 0x00, 0x00,
         /*0x0c*/  (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
         /*0x10*/  0x31, (byte)0xdf, 0x04, 0x10,
         /*0x14*/  0x0c, 0x00, 0x00, 0x00,
         /*0x18*/  (byte)0xe0, 0x60, (byte)0xa7, 0x05,
         /*0x1c*/  (byte)0xa8, 0x3f, 0x77, 0x06,
         /*0x20*/  0x50, 0x6f, 0x77, 0x06,
         /*0x24*/  0x25, (byte)0xd9, 0x04, 0x10,
         /*0x28*/  0x0b, 0x00, 0x00, 0x00,
         /*0x2c*/  0x10, (byte)0xd0, (byte)0xea, 0x04,
         /*0x30*/  0x00, 0x00, 0x00, 0x00,
         /*0x34*/  (byte)0xff, (byte)0xff, 0x00, 0x00,
         /*0x38*/  (byte)0xa8, 0x3f, 0x77, 0x06,
         /*0x3c*/  0x13, 0x00, 0x00, 0x00,
         /*0x40*/  0x00, 0x00, 0x00, 0x00,
         /*0x44*/  (byte)0xa8, 0x3f, 0x77, 0x06,
         /*0x48*/  0x4d, (byte)0xd9, 0x04, 0x10,
         /*0x4c*/  (byte)0xff, (byte)0xff, 0x00, 0x00
    };

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		Bitmap bmp = null;
		
		// The class lock allows only one DVR connection at a time across every instance.
		synchronized (CameraHtmlAnvViewDvr.class) {

			Socket s = null;
			String strTempBmpFilename = null;
			InputStream is = null;
			OutputStream os;
			try {
				s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				is = s.getInputStream();
				os = s.getOutputStream();
				
				byte[] buf = ResourceUtils.getReadBuf();

				// form text authentication block
				Arrays.fill(buf, 0, LOGIN_BLOCK.length, (byte)0);
				byte[] username = getUsername().getBytes();
				// The block is 20 bytes: the username starts at offset 0 and the password at
				// offset 10 (20 - 10), and the zero fill ends each shorter string.
				System.arraycopy(username, 0, buf, 0, username.length);
				byte[] password = getPassword().getBytes();
				System.arraycopy(password, 0, buf, LOGIN_BLOCK.length - 10, password.length);
				
				// send authentication block
				os.write(LOGIN_BLOCK);
				// The credentials block is sent with the same length as the fixed header that
				// precedes it.
				os.write(buf, 0, LOGIN_BLOCK.length);
				int iRead = is.read(buf);
				// A reply shorter than 20 bytes or without 1 at byte 4 counts as refused; the
				// finally block still closes the socket.
				if (iRead < LOGIN_BLOCK.length) {
					return null;
				}
				if (buf[4] != 1) {
					return null;
				}

				// Copying PACKET2 into the buffer lets the channel bytes be patched without
				// altering the static template.
				System.arraycopy(PACKET2, 0, buf, 0, PACKET2.length);
				// APPLY CHANNELS
				buf[12] = (byte)m_iCamInstanceLow;
				buf[52] = (byte)m_iCamInstanceLow;
				buf[76] = (byte)m_iCamInstanceLow;
				
				buf[13] = (byte)m_iCamInstanceHigh;
				buf[53] = (byte)m_iCamInstanceHigh;
				buf[77] = (byte)m_iCamInstanceHigh;
				
				os.write(PACKET1);
				os.write(buf, 0, PACKET2.length);
				iRead = is.read(buf);
				// Only end of stream aborts here; the contents of this reply are not checked.
				if (iRead < 0) {
					return null;
				}
								

				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				String strRawFilepath = strTempBmpFilename + ".raw";
				OutputStream bos = new FileOutputStream(strRawFilepath);

				boolean bRead;
				try {
					// The raw file is closed in the finally block, so it is complete before the
					// native conversion reads it.
					bRead = H264Utils.readAndWriteH264StillFragment(is, bos, 50000, 0);
				} finally {
					bos.close();
				}
				if (bRead) {
					
					// The socket is closed as soon as the fragment is read, before the slower
					// conversion, and the variable is nulled so the finally block does not close
					// it again.
					CloseUtils.close(s);
					s = null;
					
					String strBitmapFilepath = strTempBmpFilename + ".bmp";
					File fBitmap = new File(strBitmapFilepath);
					// Deleting any old BMP first ensures the exists check below reflects only this
					// conversion.
					fBitmap.delete();
					int iMode = 0;
					
					BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
					
					// only 1 NativeLib is supported at a time.
					synchronized (WebCamUtils.class) {
						NativeLib nativeLib = NativeLib.getNativeLib();
						int iRet = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, iMode);
						// Decoding needs both a zero return code and a BMP that now exists;
						// otherwise bmp stays null.
						if (iRet == 0 && fBitmap.exists()) {
							bmp = BitmapFactory.decodeFile(strBitmapFilepath, options);
						}
					}						
				}

			} catch (OutOfMemoryError e) {
				// On out-of-memory the bitmap cache is cleared and null is returned.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get h.264 frame", e);
			} finally {

				CloseUtils.close(s);
				
				// The temp name is handed back only if one was borrowed, i.e. the exchange got
				// past both checks.
				if (strTempBmpFilename != null) {
					H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
				}
			}
		}
		
		return bmp;
	}	
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probing uses the same fixed data port that getBitmap connects to.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
