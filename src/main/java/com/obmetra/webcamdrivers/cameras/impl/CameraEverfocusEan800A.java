/*
 * Pulls single frames from a live stream: a session id is obtained by scraping a connect command
 * from the live page and posting it back, then a streaming HTTP connection is opened with that id
 * and kept in _s between calls. Each getBitmap reads framed packets through getPacket, hands H.264
 * or MPEG-4 payloads to the video decoder and JPEG payloads to the bitmap decoder, and returns the
 * first frame that decodes.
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

public class CameraEverfocusEan800A extends CameraStubMpeg4 {
	public static final String CAMERA_EVERFOCUS_SAMSUNG_EAN_800A = "EverFocus EAN-800A";

	final static int CAPABILITIES = 1;

	public CameraEverfocusEan800A(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	// reads a 48-byte header, then the payload whose length is at offset 4, then skips a 4-byte trailer
	int getPacket(InputStream is, byte[] bufSrc) throws IOException {
		// Returns the payload count from readIntoBuffer, -1 when fewer than 48 header bytes
		// arrive, or -9 when the declared length exceeds bufSrc; the caller stops on any negative.
		// Example: header bytes 4..7 of 00 00 10 00 give 4096, so a full read consumes 48 + 4096 +
		// 4 = 4148 bytes.
		int output;
		
		// The header goes into the shared read buffer, so only bufSrc keeps the payload.
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead;

		iRead = 48;
		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iRead);
		if (iRead < 48)
			output = -1;
		else {
			int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
			if (iLength > bufSrc.length) {
				output = -9;
			}
			else {
				output = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
				// The trailer is skipped only after the payload read, which keeps the next header
				// aligned.
				ResourceUtils.skipBytes(is, 4);
			}
		}
		
		return output;
	}

	/**
	 * Returns null when the live page lacks the connect command or the reply holds no non-empty
	 * CID; both requests use a 15-second timeout.
	 */
	String getSessionId() {
        String output = null;
        
    	String strUrl = m_strUrlRoot + "/liveScreen.htm";
    	String strPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);

		String strCmdConnect = StringUtils.getValueBetween(strPage, "var gCmdConnect=\"", "\"");

		if (strCmdConnect != null) {
	    	strUrl = m_strUrlRoot + "/cgi-bin/cgiStream";
	    	// The scraped command is posted as is inside a CMD element, and the CID in the reply
	    	// becomes the session id of the stream URL.
	    	String strPost = String.format("video=2&xml=<CMD>%1$s</CMD>", strCmdConnect);
	    	strPage = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000, strPost);
	    	
	    	String strCid = StringUtils.getValueBetween(strPage, "<CID>", "<");
	    	if (!StringUtils.isEmpty(strCid))
	    		output = strCid;
		}

        return output;
	}
	
	/**
	 * Stream kept open across calls; null makes the next call fetch a new session id and
	 * reconnect.
	 */
	WebCamUtils.CreateSocketResponse _s;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
        try {
        	// Captured before connecting, because the startup skipping below applies only to reads
        	// on a fresh stream.
        	boolean bNewConn = _s == null;
        	
        	if (_s == null) {
        		String strSessionId = getSessionId();
        		if (strSessionId == null)
    				output = null;
        		else {
	            	String strUrl = m_strUrlRoot + String.format("/cgi-bin/cgiStream?sessionid=%1$s&video=1", strSessionId);
	        		_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
        		}
        	}
        	
        	if (_s != null) {
				InputStream isData = _s.getInputStream();
				
	    		// Packets longer than this buffer's array make getPacket return -9, which ends the
	    		// loop.
	    		ByteBuffer bbSrc = getVideoByteBuffer(100 * 1024);
	            byte[] buf = bbSrc.array();
	
	            int iMaxTries = 50;
	            // Skipped packets still use up tries, since continue advances iTry.
	            for (int iTry = 0 ; iTry < iMaxTries && !WebCamUtils.isThreadCancelled() ; ++iTry) {
	                int iLength = getPacket(isData, buf);
	                if (iLength < 0) {
	                	break;
	                }
	            
	                // H.264 start code; on a new connection skip frames until a key frame arrives
	                if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 1) {
	                	if (bNewConn && buf[4] == 65)
	                		continue;
	                	
                		// The codec is set up lazily, and only on the H.264 path.
                		if (!isCodecInited())
    						setCodec(0, 0);
        
	    				output = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
	                }
	                // MPEG-4 start code
	                else if (buf[0] == 0 && buf[1] == 0 && buf[2] == 1) {
	                	if (bNewConn && buf[3] == (byte)0xb6)
	                		continue;
	                	
	    				output = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
	                }
	                // JPEG
	                else if (buf[0] == (byte)0xff && buf[1] == (byte)0xd8 && buf[2] == (byte)0xff) {
                  	    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    					output = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
	                }

                    if (output != null)
                    	break;
	            }
        	}
        }
        catch (OutOfMemoryError e) {
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
        finally {
            // Dropping the stream on failure or when hidden makes the next call start over with a
            // new session and the startup skipping.
            if (output == null || !bIsVisible)
            	disconnect();
        }
		
		return output;
	}

	void disconnect() {
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public void lostFocus() {
		// The stream is closed before the superclass handles the focus loss.
		disconnect();

		super.lostFocus();
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
