/*
 * Fetches video frames from a recorder over a binary TCP protocol on port 4000. On the first call
 * of a session, getBitmap runs a fixed handshake: welcome, nonce reply, login with the encoded
 * password, channel selection, then the start-video request. That call and every later call then
 * read packets through getPacket until one decodes as an MPEG-4, H.264 or JPEG frame. The socket
 * in _sData is the state shared between calls. It survives a call only when that call produced a
 * frame while visible; otherwise disconnect drops it and the next call repeats the handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraSamsungSvr extends CameraStubMpeg4 {
	public static final String CAMERA_SAMSUNG_SVR_DVR = "Samsung SVR DVR";

	/**
	 * Passed unchanged to the provider base class.
	 */
	static final int CAPABILITIES = 17;
	
	/**
	 * Used both to open the socket and as the default port the provider reports.
	 */
	static final int DEFAULT_PORT = 4000;
	
	/**
	 * First bytes written after connecting; the reply must have type 0xA2010001 and carries the
	 * login nonce.
	 */
	static final byte[] DATA_WELCOME_PACKET = new byte[] {
		(byte) 0xa0, (byte) 0x01, 0x00, (byte) 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	};
	
	/**
	 * The outgoing header put in front of the login fields; byte 11 is overwritten with the length
	 * of the fields that follow.
	 */
	static final byte[] DATA_LOGIN_PACKET_PREFIX = new byte[] {
		(byte) 0xa3, (byte) 0x01, 0x00, (byte) 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	};
	
	/**
	 * Byte 12 is replaced with the camera instance before sending.
	 */
	static final byte[] DATA_SET_CHANNEL = new byte[] {
		(byte) 0xa0, (byte) 0x01, 0x00, (byte) 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 
		(byte) 0x04, 
	};
	
	/**
	 * Byte 19 is replaced with the camera instance; bytes 17 and 0x35 are set to 6 when _bUseH264
	 * is true.
	 */
	static final byte[] DATA_START_VIDEO_MPEG4 = new byte[] {
		(byte) 0xa0, (byte) 0x01, 0x00, (byte) 0x06, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, (byte) 0x2c, 0x00, 0x00, 0x00, 0x01,
		0x00, (byte) 0x04, 0x00, (byte) 0x05, 0x00, 0x00, 0x00, 0x20, //0x05=channel
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x05, 0x00,
		0x00, 0x00, 0x04, 0x05, 0x00, 0x00, 0x00, 0x04,
		(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,  
		0x00, 0x00, 0x00, 0x00, 0x0a, 0x04, 0x0a, 0x00,
	};
	
	/**
	 * Copied in front of the payload when the image header flags it, so the buffer starts with
	 * these 28 bytes.
	 */
	static final byte[] MISSING_JPEG_HEADER = new byte[] {
		(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xfe, 0x00, 0x1a, 0x00, 0x11, 
		0x00, 0x0c, 0x50, 0x3f, 0x1a, 0x57, 0x01, 0x06, 
		0x00, 0x01, 0x00, 0x12, 0x00, 0x08, 0x00, 0x48, 
		0x00, 0x00, 0x00, 0x00, 
	};
					
	/**
	 * Null means no session; any early return or failed frame also nulls it through disconnect in
	 * the finally block.
	 */
	Socket _sData;
	boolean _bUseH264 = false;
		
	public CameraSamsungSvr(CameraProviderInterface cp, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Reads a 12-byte header, taking the type from bytes 0..3 and the payload length from bytes
	 * 8..11, both big-endian. It returns the payload byte count, or -1 for a short header, -2 for
	 * a type other than iExpectedType, -3 for a short image header, and -9 when the payload will
	 * not fit. Passing -1 as the expected type accepts any packet.
	 */
	int getPacket(InputStream in, byte[] bufSrc, int iExpectedType)
		throws IOException
	{
		final int iLEN_PACKET_HEADER = 12;
		final int iLEN_IMAGE_HEADER = 67;
		
		int iLength = -1;
		final byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(in, buf, 0, iLEN_PACKET_HEADER);
		if (iRead >= iLEN_PACKET_HEADER) {
			final int iIncomingType = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
			if (iExpectedType == -1 || iIncomingType == iExpectedType) {
				iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 8);
				int iIxBufSrc = 0;
				// Packets of this type carry a 67-byte image header before the data, and its size
				// comes off the stated length. For example, a stated length of 1067 leaves 1000
				// payload bytes.
				if (iIncomingType == -1576992762) {
					iRead = ResourceUtils.readIntoBuffer(in, buf, 0, iLEN_IMAGE_HEADER);
					if (iRead < iLEN_IMAGE_HEADER) {
						return -3;
					}
					iLength -= iRead;
					// When byte 19 of the image header is 0xf, the payload is written at offset
					// 28, after the copied prefix; the returned count excludes the prefix.
					if (buf[19] != 0) {
						if (buf[19] == 0xf) {
							//skew to slide in jpeg header
							iIxBufSrc = MISSING_JPEG_HEADER.length;
							System.arraycopy(MISSING_JPEG_HEADER, 0, bufSrc, 0, iIxBufSrc);
						}
					}
				}
				// The check counts the prefix offset, so 28 plus the payload must fit in bufSrc.
				if ((iIxBufSrc + iLength) > bufSrc.length) {
					iLength = -9;
				} else {
					iLength = ResourceUtils.readIntoBuffer(in, bufSrc, iIxBufSrc, iLength);							
				}
			} else {
				//unexpected packet type
				iLength = -2;
			}
		}
		return iLength;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {		
        Bitmap b = null;
        boolean bNewConn = false;
        
        try {            	
        	bNewConn = _sData == null;
        	if (_sData == null) {
        		//init connection
        		_sData = WebCamUtils.createSocketAndConnect(
        				m_strUrlRoot, DEFAULT_PORT,
        				WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
        		InputStream in = _sData.getInputStream();
        		OutputStream out = _sData.getOutputStream();
        		
        		out.write(DATA_WELCOME_PACKET);
        		
        		byte[] buf = ResourceUtils.getReadBuf();
        		// The payload must be at least 8 bytes; the nonce is everything from byte 6 on, so
        		// a 20-byte payload yields a 14-character nonce.
        		int iRead = getPacket(in, buf, 0xA2010001);
        		if (iRead < 8) {
            		return b;
            	}
        		final String strNounce = new String(buf, 6, iRead - 6); 

        		//create login packet
        		System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, buf, 0,
        				DATA_LOGIN_PACKET_PREFIX.length);
        		int iIxBuf = DATA_LOGIN_PACKET_PREFIX.length;
        		// Zeroing keeps the first three bytes of each field's 4-byte prefix at zero. Each
        		// field is that prefix, with its length in the last byte, followed by the bytes.
        		// For example, the username "admin" becomes 0,0,0,5 then the five characters.
        		Arrays.fill(buf, iIxBuf, iIxBuf + 64, (byte) 0);
        		int iDataType = 3;
        		byte[] bData = getUsername().getBytes();
        		buf[iIxBuf + iDataType] = (byte) bData.length;
        		iIxBuf += 4;
        		System.arraycopy(bData, 0, buf, iIxBuf, bData.length);
        		iIxBuf += bData.length;
        		bData = PasswordUtils.encodeWebGateInc(strNounce, 
        				getPassword()).getBytes();
        		buf[iIxBuf + iDataType] = (byte) bData.length;
        		iIxBuf += 4;
        		System.arraycopy(bData, 0, buf, iIxBuf, bData.length);
        		iIxBuf += bData.length;
        		
        		//set login packet length
        		buf[11] = (byte) (iIxBuf - DATA_LOGIN_PACKET_PREFIX.length);
        		
        		out.write(buf, 0, iIxBuf);           		
        		
        		iRead = getPacket(in, buf, 0xA1010001);
        		if (iRead < 4) {
    	        	return b;
    	        }
        		// A reply starting 1,1 is taken as rejected credentials and recorded as status 401
        		// for the caller to report.
        		if (buf[0] == 1 && buf[1] == 1) {
        			WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
        			return b;
        		}
        		
        		//set channel packet
        		System.arraycopy(DATA_SET_CHANNEL, 0, buf, 0,
        				DATA_SET_CHANNEL.length);
        		// Parsed with 1 as the fallback; the same value is also written into the
        		// start-video request.
        		int iCamInst = StringUtils.toint(m_strCamInstance, 1);
        		buf[12] = (byte) iCamInst;
        		
        		out.write(buf, 0, DATA_SET_CHANNEL.length);           		
        		
        		// Only a negative result aborts; the reply's contents are not inspected.
        		iRead = getPacket(in, buf, 0xA101000A);
        		if (iRead < 0) {
    	        	return b;
    	        }             		
        		
        		//start streaming packet
        		System.arraycopy(DATA_START_VIDEO_MPEG4, 0, buf, 0,
        				DATA_START_VIDEO_MPEG4.length);
        		buf[19] = (byte) iCamInst;
        		if (_bUseH264) {
        			buf[17] = (byte) 6;
        			buf[0x35] = (byte) 6;
        		}
        		out.write(buf, 0, DATA_START_VIDEO_MPEG4.length);           		
        		
        		iRead = getPacket(in, buf, 0xA1010006);
        		if (iRead < 0) {
    	        	return b;
    	        }        			 
        	}
        	
        	if (_sData != null) {
        		//read packets from connection until we get a frame         		
        		final InputStream dataIn = _sData.getInputStream();
        		//get a buffer
        		ByteBuffer bbData = getVideoByteBuffer(102400);
        		byte[] bufData = bbData.array();
	            //loop so frames can be skipped on a new connection
	            final int LOOP_TRIES = 20;
	            // Reads at most 20 packets per call; packets skipped or not decodable just use up
	            // tries.
	            for (int iTry = 0; iTry < LOOP_TRIES; iTry++) {
	            	if (WebCamUtils.isThreadCancelled()) {
                        break;
                    }
	            	int iFrameLen = getPacket(dataIn, bufData, -1);
	            	if (iFrameLen < 0) {
	            		break;
	            	}
	            	// MPEG-4 data is recognised by bytes 0 and 2 only. On a new connection,
	            	// packets whose fourth byte is 0xb6 are passed over, and the next packet is
	            	// read instead.
	            	if (bufData[0] == 0 && bufData[2] == 1) {
	            		if (bNewConn && bufData[3] == (byte) 0xb6) {
	                    	continue;
	                    }
	            		
	            		b = decodeVideoFrame(bbData, 0, iFrameLen, iScreenWidth, iScreenHeight);	            		
	            	} else if (bufData[0] == 0 && bufData[3] == 1) {
	            		//h.264
	            		if (!isCodecInited()) {
	            			// Runs once, on the first H.264 packet seen, before any H.264 frame is
	            			// decoded.
	            			setCodec(0, 0);
	            		}
	            		if (bNewConn && bufData[4] == (byte) 0x41) {
	                    	continue;
	                    }
	            		
	            		b = decodeVideoFrame(bbData, 0, iFrameLen, iScreenWidth, iScreenHeight);	            		
	            	} else if (bufData[0] == (byte) 255) {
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
        	// Frees cached bitmaps and requests a collection; control then falls through to the
        	// final return null.
        	LastBitmapCache.clearCache();
	    	System.gc();
	    	
        	Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
        	Log.d(TAG, "failed to get frame", e);
        } finally {
        	// Runs after the early returns inside the handshake too, so any failed step closes the
        	// socket and the next call starts over.
        	if (b == null || !bIsVisible) {
        		disconnect();
        	}
        }
        return null;		
	}
	
	/**
	 * Nulling the field is what makes the next getBitmap reconnect and repeat the handshake.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		
		super.lostFocus();
	}		

	/**
	 * Reports a custom-port protocol labelled "Web Port"; the comment text reads "The default Web
	 * Port is 4000."
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format(
					"The default %1$s is %2$d.",  
					getPortLabel(),
					getDefaultPort());
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;			
		}

		@Override
		public String getPortLabel() {
			return "Web Port";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
