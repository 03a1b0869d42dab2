/*
 * Streams FlexWatch DVR and SmartNVR video over one long-lived HTTP connection whose body is a
 * series of marker-separated parts, each carrying a binary packet of video or audio. getBitmap
 * opens the connection lazily, then calls getDataPacket repeatedly, hands audio packets to the
 * audio player and decodes the first accepted video packet into a bitmap. The socket and its
 * stream are set together on connect and cleared together by lostFocus. Any failure, loss of
 * visibility or interrupt therefore makes the next getBitmap reconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraFlexWatchNvr extends CameraFlexWatch {

	public CameraFlexWatchNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
	    super(provider, strUrlRoot, strUsername, strPassword);

	    setCodec(0, 0);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
	    super.setCamInstance(strCamInstance);
	    
	    // For SmartNVR the Ch.# text is "module,channel" or just "channel". "1,2" gives
	    // m_iCamInstance 1 and m_iModInstance 1, and "3" gives m_iCamInstance 1 and m_iModInstance
	    // 2.
	    String strMakeModel = getProvider().getCameraMakeModel();
	    if (CAMERA_FLEXWATCH_SMARTNVR.equals(strMakeModel)) {
	    	m_iCamInstance = 1;
	    	
	    	if (strCamInstance.contains(",")) {
	    		int i = strCamInstance.indexOf(",");
	    		String strModule = strCamInstance.substring(0, i);
	    		m_iCamInstance = StringUtils.toint(strModule, 1);
	    		strCamInstance = strCamInstance.substring(i + 1);
	    	}
	    	
	    	m_iModInstance = StringUtils.toint(strCamInstance, 1) - 1;
	    } else {
	    	super.setCamInstance(strCamInstance);
	    }
	}
	
	public static final String CAMERA_FLEXWATCH_DVR_H264 = "FlexWatch DVR (h264)";
	public static final String CAMERA_FLEXWATCH_SMARTNVR = "FlexWatch SmartNVR";
	static final int CAPABILITIES = 4895;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() { return "In Ch.# field: Enter 0,1 for Module 0 Channel 1. Enter 1,2 for Module 1 Channel 2."; }
	}

	static final String URL_PATH_VIDEO_H264 = "/cgi-bin/fwstream.cgi?ServerId=%1$d&AppKey=0x00004ae1&PortId=%2$d&PauseTime=0&FwCgiVer=0x0001";
	static final String URL_PATH_VIDEO_SMARTNVR = "/cgi-bin/fwstream.cgi?ServerId=%1$d&AppKey=0x00006784&PortId=%2$d&PauseTime=0&BoundaryType=1&FwCgiVer=0x0001";	
	
    /**
     * _s and _is are null until a successful connect and again after lostFocus. endMarker keeps
     * its last value and is replaced on each reconnect.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;
	
	/**
	 * Reads one packet into bufSrc from offset 0 and returns its length, or a negative code for
	 * the step that failed: -1 no marker, -2 part not image/jpeg, -3 bad prefix, -4 bad header
	 * length, -5 short header or wrong tag, -6 negative payload, -9 payload bigger than bufSrc,
	 * -10 stream ended early. endMarker must hold at least three bytes, and pAudio is set only
	 * once the 6-byte prefix is valid.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, byte[] endMarker, Ptr<Boolean> pAudio) throws IOException {
        // Read data from the stream
		
		int iRead;
		
		boolean bFound = ResourceUtils.skipUntilMarker(is, 256, endMarker[0], endMarker[1], endMarker[2]);
		if (!bFound)
			{ iRead = -1; }
		
		else if (!StringUtils.contains(WebCamUtils.readResponseHeaders(is), "image/jpeg"))
			{ iRead = -2; }
		
		else {
			byte[] buf = ResourceUtils.getReadBuf();
			
			// In the 6-byte prefix, byte 0 flags audio when it is 0x92 and bytes 2 and 3 must be
			// 0xff 0xfe. Bytes 4 and 5 hold a big-endian length that counts those two bytes
			// themselves.
			iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 6);
			if (iRead < 6
					||
				(buf[2] != (byte) 0xff || buf[3] != (byte) 0xfe))
				{ iRead = -3; }
			
			else {
				boolean bAudio = false;
				if (buf[0] == (byte) 0x92) {
					bAudio = true;
				}
				pAudio.set(bAudio);
				
				// Removing the two length bytes leaves the size of the rest of the header, e.g.
				// 0x003A (58) means 56 more bytes to read.
				int iRestOfHeaderLength = ByteUtils.convert2BytesBigEndianToInt(buf, 4);
				iRestOfHeaderLength -= 2;
				
				if (iRestOfHeaderLength < 0)
					{ iRead = -4; } 
				
				else {
					// The rest of the header overwrites the prefix in the same scratch buffer and
					// must begin with "Fle" or "FWS".
					iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iRestOfHeaderLength);
					if (iRead < iRestOfHeaderLength 
							||
						!((buf[0] == 'F' && buf[1] == 'l' && buf[2] == 'e')
						  	||
						  (buf[0] == 'F' && buf[1] == 'W' && buf[2] == 'S')))
							{ iRead = -5; }
					
					else {
						// The 4-byte value at offset 42 is the whole packet size, so the payload
						// is what remains after both header pieces: a total of 10062 with 56
						// rest-of-header bytes gives 10062 - 62 = 10000 payload bytes.
						int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 42);
						iLength -= iRestOfHeaderLength + 6;
						
						if (iLength < 0) 
							{ iRead = -6; }
						
						else if (iLength > bufSrc.length) 
							{ iRead = -9; }	// packet larger than the destination buffer
						
						else {
							iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
							
							if (iRead < iLength) 
								{ iRead = -10; }
						}
					}
				}
			}
		}
		
	    return iRead;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// Connects only when no connection is open; m_iModInstance fills ServerId and
		// m_iCamInstance fills PortId. On failure _s stays null and the method returns null.
		if (_s == null) {
            String strUrl;
	    	String strMakeModel = getProvider().getCameraMakeModel();
            
			if (CAMERA_FLEXWATCH_SMARTNVR.equals(strMakeModel)) {
		        strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO_SMARTNVR, m_iModInstance, m_iCamInstance);
			} else {
		        strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO_H264, m_iModInstance, m_iCamInstance);				
			}
	    	
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (_s != null) {
			try {
				// The 300 KB buffer (307200 bytes) caps the payload; a larger packet makes
				// getDataPacket return -9, which ends this attempt.
				ByteBuffer bbSrc = getVideoByteBuffer(300 * 1024);

	        	byte[] bufSrc = bbSrc.array();
	        	Ptr<Boolean> pAudio = new Ptr<Boolean>();	        	
				// At most ten packets are read per call while looking for a frame, and any read
				// error ends the loop with no bitmap.
				for (int i = 0; i < 10; i++) {
					
				    int iRead = getDataPacket(_is, bufSrc, endMarker, pAudio);
				    if (iRead < 0) {
						output = null;
						break;
				    }
				    
				    if (pAudio.get()) {
				        if (_audio != null) {
				            synchronized (_audioLock) {
				                // Rechecked under _audioLock, and the block is handed on only when
				                // the player is an AudioPushBlocks.
				                if (_audio != null && _audio instanceof AudioPushBlocks) {
				                    ((AudioPushBlocks) _audio).addPlaybackBlock(bufSrc, 0, iRead);
				                }
				            }
				        }
				        // Restarting the counter means audio packets do not use up the ten-packet
				        // allowance, so an audio-heavy stream keeps reading until video arrives or
				        // a read fails.
				        i = 0;
				        
				    } else if (bufSrc[0] != 0 || bufSrc[1] != 0) {
				    }
				    
				    else {
					    // Reached only when the first two payload bytes are both zero; other video
					    // packets fall through unused. A packet that fails to decode also just
					    // moves the loop on.
					    output = decodeVideoFrame(bbSrc, 0, iRead, iScreenWidth, iScreenHeight);
					    if (output != null) {
					    	break;
					    }
				    }
				}
			} catch (Exception e) {
				Log.d(TAG, "read mjpeg frame failed", e);
			}
			
			// drop the connection when not visible, on failure or when interrupted
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
				// Closing here means the next call starts on a new stream instead of continuing
				// this one.
				lostFocus();
			}
		}
		
	    return output;
	}
	
	@Override
	public void lostFocus() {
		// Both fields are nulled, which is what makes getBitmap reconnect on its next call.
		CloseUtils.close(_is); 
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
    
    @Override
    public AudioStub createAudio() {
        // getBitmap feeds audio packets to _audio only when it is an AudioPushBlocks, so this
        // G.711 player is what receives them.
        AudioPushBlocks output = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
        return output;
    }
}
