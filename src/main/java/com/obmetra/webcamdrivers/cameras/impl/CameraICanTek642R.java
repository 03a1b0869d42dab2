/*
 * Reads a camera's video as an HTTP stream of framed packets and decodes one frame per getBitmap
 * call. getBitmap opens the stream once and keeps it in socketResponse across calls. getPacket
 * strips each packet's header and appends its payload into the shared video buffer until a packet
 * with the end marker completes the frame, which then goes to decodeVideoFrame. disconnect closes
 * the stream whenever no frame came back or the view is hidden, and also on lostFocus, so the next
 * call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraICanTek642R extends CameraStubMpeg4 {

	public static final String CAMERA_ICANTEK_642R = "ICanTek iCanServer642R";

	static final int CAPABILITIES = 17;

    static final String URL_PATH_VIDEO = "/stream.cgi?Ch%1$s";

    /**
     * Capacity asked of getVideoByteBuffer, 102400 bytes; a frame whose payloads would run past
     * the end of the buffer array makes getPacket return -9.
     */
    static final int PACKET_SIZE = 100*1024;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/**
	 * Open stream kept between getBitmap calls; null means the next call connects anew.
	 */
	WebCamUtils.CreateSocketResponse socketResponse = null;

	public CameraICanTek642R(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	/**
	 * Reads one packet, copies its payload into bufSrc at iOffset and returns the payload length.
	 * It returns a negative code instead when something fails: -1 short or unrecognised header, -2
	 * type 12, -3 any other unknown type, -4 or -5 header skip impossible, -9 payload would
	 * overflow bufSrc, -10 stream ended mid-payload. The type and the end-marker bit go back
	 * through pType and pEndMarker.
	 */
	int getPacket(InputStream inputStream, byte[] bufSrc, int iOffset, Ptr<Integer> pType, Ptr<Boolean> pEndMarker) throws IOException {
		final byte buf[] = ResourceUtils.getReadBuf();

		int iRead = ResourceUtils.readIntoBuffer(inputStream, buf, 0, 20);
		if(iRead < 20 || buf[0] != (byte)0x80) {
			// In this short form the type byte sits at index 3, so after the 12-byte shift it
			// lands at buf[15] as '(', which is 40. The 0x7F marker has bit 0x80 clear, so such a
			// packet never counts as an end marker.
			if(iRead == 20 && buf[0] == (byte)0x7E && buf[3] == (byte)'(') {
				// Header without the leading 12 bytes; shift it into place and mark it.
				System.arraycopy(buf, 0, buf, 12, 20);
				buf[1] = (byte)0x7F;
			} else {
				return(-1);
			}
		}

		int iType = buf[15];
		if(pType != null) {
			pType.set(iType);
		}

		boolean bEndMarker = (buf[1] & 0x80) != 0;

		if(pEndMarker != null) {
			pEndMarker.set(bEndMarker);
		}

		int iSkip;
		if(iType == 40) {
			iSkip = 32;
		} else if(iType == 10) {
			iSkip = 2;
		} else if(iType == 12) {
			return(-2);
		} else {
			return(-3);
		}

		// A shifted type-40 header skips 20 bytes instead of 32, while a shifted type-10 header
		// fails with -4 because 2 is less than 12.
		if(buf[1] == (byte)0x7F) {
			// We already read 12 bytes previous header.
			if(iSkip < 12) {
				return(-4);
			}
			iSkip -= 12;
		}

		if(iSkip > 0) {
			if(ResourceUtils.skipBytes(inputStream, iSkip) < iSkip) {
				return(-5);
			}
		}

		// The payload length is taken from header bytes 18 and 19, little-endian.
		int iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 18);

		if(iOffset + iLength > bufSrc.length) {
			return(-9);
		}
		if(ResourceUtils.readIntoBuffer(inputStream, bufSrc, iOffset, iLength) < iLength) {
			return(-10);
		}

		return(iLength);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		Bitmap output = null;

	  try {

	  	// Captured before connecting, so the frame-drop rule below only applies to frames read on
	  	// a freshly opened stream.
	  	boolean bNewConn = socketResponse == null;

	  	if(socketResponse == null) {
	  		String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, getCamInstance());

	  		socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);

	  		int iStatus = socketResponse.getStatusCode();
	  		// Returning here still runs the finally block, which closes the rejected connection
	  		// because output is null.
	  		if(iStatus != 200) {
	  			return(null);
	  		}
	  	}

	  	if(socketResponse != null) {

	  		InputStream isData = socketResponse.getInputStream();

	  		ByteBuffer bbSrc = getVideoByteBuffer(PACKET_SIZE);
	  		byte abVideo[] = bbSrc.array();

		  	int iOffset = 0;
		  	int iLength = 0;
		  	Ptr<Integer> pType = new Ptr<Integer>();
		  	Ptr<Boolean> pEndMarker = new Ptr<Boolean>();

		  	// Each continuation packet resets the counter, so only 20 end packets in a row that
		  	// fail to decode can exhaust it; any negative code from getPacket ends the attempt at
		  	// once.
		  	for(int iPktCount = 0 ; iPktCount < 20 && !WebCamUtils.isThreadCancelled() ; ++iPktCount) {
		  		int iRead = getPacket(isData, abVideo, iOffset, pType, pEndMarker);
		  		if(iRead < 0) {
		  			break;
		  		} else {
		  			iLength += iRead;
		  		}

		  		int iType = pType.get();
		  		if(iType == 40 || iType == 10) {
		  			if(!pEndMarker.get()) {
		  				iOffset += iRead;
		  				iPktCount = 0;
		  			} else {
		  				// On a new connection, drop a frame whose byte 4 is 'a'.
		  				if(bNewConn && abVideo[4] == (byte)97) {
		  					iOffset = iPktCount = iLength = 0;
		  					continue;
		  				}
					  	// The frame spans abVideo from 0 to iLength, including this final packet
					  	// read at iOffset; if decoding fails, the buffer is reset and the next
					  	// frame is tried.
					  	output = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
					  	if(output != null) {
					  		break;
					  	}
		  				iOffset = iLength = 0;
		  			}
		  		} else {
		  			iOffset = iLength = 0;
		  		}

		  	}

	  	}

	  } catch(java.lang.OutOfMemoryError oome) {
		// Cached bitmaps are freed so later calls have room; output stays null, so the finally
		// block disconnects.
		LastBitmapCache.clearCache();
		System.gc();
		Log.e(TAG, "OutOfMemoryError", oome);
	  } catch (Exception e) {
	  	Log.d(TAG, "failed to get frame", e);
	  } finally {
	    // The stream stays open only after a decoded frame for a visible view, so the next call
	    // keeps reading from it.
	    if(output == null || !bIsVisible) {
	    	disconnect();
	    }
	  }

		return(output);
	}

	void disconnect() {
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}

	@Override
	public void lostFocus() {
		// Closes the stream before the superclass handles the loss of focus.
		disconnect();
		super.lostFocus();
	}

}
