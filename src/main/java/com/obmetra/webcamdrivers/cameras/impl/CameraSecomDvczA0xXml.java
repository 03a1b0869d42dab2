/*
 * Fetches frames from a recorder over HTTP in two stages. getSessionId posts an XML live-view
 * command and pulls out the returned session id. getBitmap then opens a streaming request that
 * carries that id as a cookie and reads length-framed packets through getPacket until one decodes
 * as H.264, MPEG-4 or JPEG. The open response in _s is kept between calls only after a successful,
 * visible frame; otherwise disconnect drops it, and the next call requests a fresh session id.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraSecomDvczA0xXml extends CameraStubMpeg4 {
	public static final String CAMERA_SECOM_LR_AR_VS401_XML = "Secom LR/AR/VS401";
		
	static final int CAPABILITIES = 17;
			
	/**
	 * Null means no stream; set only in getBitmap and cleared only by disconnect.
	 */
	WebCamUtils.CreateSocketResponse _s;
	
	public CameraSecomDvczA0xXml(CameraProviderInterface cp, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}
		
	/**
	 * Each packet is a 48-byte header, with the payload length little-endian at offset 4, then the
	 * payload, then 4 trailing bytes that are skipped. It returns the payload count, -1 for a
	 * short header, or -9 when the payload exceeds bufSrc.
	 */
	int getPacket(InputStream in, byte[] bufSrc)
		throws IOException
	{
		final int iLEN_PACKET_HEADER = 48;
		int iLength;
		final byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(in, buf, 0, iLEN_PACKET_HEADER);
		if (iRead < iLEN_PACKET_HEADER) {
			iLength = -1;
		} else {
			iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			if (iLength > bufSrc.length) {
				iLength = -9;
			} else {
				iLength = ResourceUtils.readIntoBuffer(in, bufSrc, 0,
						iLength);   
				ResourceUtils.skipBytes(in, 4);
			}
		}
		return iLength;
	}
	
	/**
	 * Returns the text between "<CID>" and the next "<" in the reply, or null when the reply has
	 * none.
	 */
	String getSessionId() {
		String strSid = null;
		String strUrl = m_strUrlRoot + "/cgi-bin/cgistream";
		int iCamInst = StringUtils.toint(m_strCamInstance, 1);
		// The instance becomes a one-bit channel mask. Instance 1 gives 1 << 0, sent as
		// "00000001"; instance 3 gives 1 << 2, sent as "00000004".
		iCamInst--;
		iCamInst = 0x00000001 << iCamInst;
		String strData = "function=2&xml=<CMD>01010002<TYPE>LIVE</TYPE>" +
				String.format("<MAIN_STREAM>%08X", iCamInst) + 
					"</MAIN_STREAM><SUB1_STREAM>0</SUB1_STREAM><AUDIO_STREAM>" +
					"0</AUDIO_STREAM></CMD>";
		String strTxt = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), 
				getPassword(), 15000, strData);		
		String strFound = StringUtils.getValueBetween(strTxt, "<CID>", "<");
		if (!StringUtils.isEmpty(strFound)) {
			strSid = strFound;
		}
		return strSid;
	}
					
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {		
        Bitmap b = null;
        boolean bNewConn = false;
        
        try {            	
        	// Recorded before connecting, so frames are skipped only during the first call of a
        	// session.
        	bNewConn = _s == null;
        	if (_s == null) {
        		// A new session id is requested for every new stream; failing to get one returns
        		// null, and the finally block still runs.
        		String strSid = getSessionId();
        		if (strSid == null) {
        			return b;
        		}
        		
        		String strUrl = m_strUrlRoot + 
        				String.format("/cgi-bin/cgistream?function=1&cookie=%1$s",
        						strSid);
        		_s = WebCamUtils.createSocketResponse(strUrl, 
        				getUsername(), getPassword(), null,
        				WebCamUtils.READ_TIMEOUT, null, true);
        	}
        	if (_s != null) {
        		//read packets from connection until we get a frame         		
        		final InputStream dataIn = _s.getInputStream();
        		//get a buffer
        		ByteBuffer bbData = getVideoByteBuffer(102400);
        		byte[] bufData = bbData.array();
	            //loop so frames can be skipped on a new connection
	            final int LOOP_TRIES = 20;
	            // Reads at most 20 packets per call; skipped or undecodable packets still use up
	            // tries.
	            for (int iTry = 0; iTry < LOOP_TRIES; iTry++) {
	            	if (WebCamUtils.isThreadCancelled()) {
                        break;
                    }
	            	int iFrameLen = getPacket(dataIn, bufData);
	            	if (iFrameLen < 0) {
	            		break;
	            	}
	            	// A four-byte start code marks H.264. On a new connection, packets whose byte
	            	// after the start code is 0x41 are skipped before the codec is set up.
	            	if (bufData[0] == 0 && bufData[1] == 0 && bufData[2] == 0
	            			&& bufData[3] == 1	            			
	            			) {
	            		//h.264 vid
	            		if (bNewConn && bufData[4] == (byte) 0x41) {
	                    	continue;
	                    }
	            		
	            		if (!isCodecInited()) {
	            			setCodec(0, 0);
	            		}
	                               
	            		b = decodeVideoFrame(bbData, 0, iFrameLen, iScreenWidth, iScreenHeight);	            		
	            	} else if (bufData[0] == 0 && bufData[1] == 0 && bufData[2] == 1
	            			) {
	            		if (bNewConn && bufData[3] == (byte) 0xb6) {
	                    	continue;
	                    }                     	
	            		b = decodeVideoFrame(bbData, 0, iFrameLen, iScreenWidth, iScreenHeight);	            		
	            	} else if (bufData[0] == (byte) 255 && bufData[1] == (byte) 0xd8
	            			&& bufData[2] == (byte) 0xff
	            			) {
	            		//jpg frame
	            		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	            		b = WebCamUtils.decodeBitmapFromBuf(bufData, iScaleDown);
	            	}
	            	if (b != null) {
	            		//we found a frame
	            		break;
	            	}            	
	            }
        	}
        	
            return b;
        } catch (OutOfMemoryError e) {
        	// Frees cached bitmaps and requests a collection, then falls through to return null.
        	LastBitmapCache.clearCache();
	    	System.gc();
	    	
        	Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
        	Log.d(TAG, "failed to get frame", e);
        } finally {
        	// Closing whenever no frame came back, or the view is hidden, makes the next call
        	// start a new session.
        	if (b == null || !bIsVisible) {
        		disconnect();
        	}
        }
        return null;		
	}
	
	void disconnect() {
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		
		super.lostFocus();
	}		

	/**
	 * Supplies only the capability value; every other provider setting comes from ClassStub.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
