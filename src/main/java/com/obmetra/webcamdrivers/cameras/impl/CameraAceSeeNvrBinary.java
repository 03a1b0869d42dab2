/*
 * Pulls single video frames from a networked recorder over a raw binary TCP protocol and decodes
 * them with the inherited MPEG-4 decoder. getBitmap gets the media port from getRtspPort, then
 * connects and sends the welcome block with the channel patched in. It checks one control reply
 * with getControlPacket and skips ahead to the first 01 00 5B 00 marker. It then joins three
 * marker-delimited chunks per frame in the shared video buffer and decodes them, retrying up to
 * five times. The socket is kept in _s only during the call, because lostFocus closes it before
 * getBitmap returns.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraAceSeeNvrBinary extends CameraStubMpeg4
{
    static final int             CAPABILITIES = 17;
    public static final String      CAMERA_AHD_DVR="AHD DVR";
    /**
     * Handshake block sent once per new connection; its 36-byte length also sets how much of the
     * read buffer is written.
     */
    static final byte[]         DATA_WELCOME;
    static {
                 //  0  1  2  3  4  5  6  7   8  9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35
        DATA_WELCOME= new byte[]{0, 0, 1, 1, 2, 1, 0, 0,-36, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        		,1, 1, 0, 0
                 };
                 //  byte 32 is replaced by the channel before sending
    }
    
    /**
     * Open media connection; null makes getBitmap redo the port lookup and handshake.
     */
    Socket _s = null;

    public CameraAceSeeNvrBinary(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
        super(provider,strUrlRoot,strUsername,strPassword);
        setCodec(0,0);
    }

    /**
     * Returns the cached HostInfo port if it is positive, otherwise reads the device's ini.htm
     * page; a page holding >rtspserverport=554< yields 554, which is cached so later calls skip
     * the HTTP request. Returns -1 when no positive port is found.
     */
    int getRtspPort() {
        HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
    	int iRtspPort=hostInfo._iMediaPort;
    	if (iRtspPort<=0) {
	        String strUrl=m_strUrlRoot+"/ini.htm";
	        String strResult=WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
	        iRtspPort=StringUtils.toint(StringUtils.getValueBetween(strResult,">rtspserverport=","<"),-1);
	        if (iRtspPort>0) {
	        	hostInfo._iMediaPort=iRtspPort;
	        }
    	}
        return iRtspPort;
    }

    /**
     * Reads a 32-byte header, checks its 00 00 01 01 prefix, then reads the body, whose
     * little-endian length is at offset 12, into the same buffer from offset 0, overwriting the
     * header. Returns the body length, -1 for a short or bad header, -9 when the body exceeds
     * bufSrc, and -10 when the stream ends early.
     */
    int getControlPacket(InputStream is,byte[] bufSrc) throws IOException {
        int iResult=ResourceUtils.readIntoBuffer(is,bufSrc,0,32); // head(8)+type(4)+length(4)+p1(8)+p2(8)  
        if (iResult<32||bufSrc[0]!=0||bufSrc[1]!=0||bufSrc[2]!=1||bufSrc[3]!=1) {
            return -1;
        }
        int iLength=ByteUtils.convert4BytesLittleEndianToInt(bufSrc,12);
        if (iLength>bufSrc.length) {
            return -9;
        }
        iResult=ResourceUtils.readIntoBuffer(is,bufSrc,0,iLength);
        if (iResult<iLength) {
            return -10;
        }
        return iResult;
    }

    @Override public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
        Bitmap output=null;
        try {
            // Records whether this call performed the handshake, so the gray-frame retry below
            // applies only to new connections.
            boolean bNewConn=(_s==null);
            if (_s==null) {
                int iRtspPort=getRtspPort();
                if (iRtspPort<=0) {
                    return null;
                }
                String strUrl=WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot,iRtspPort);
                _s=WebCamUtils.createSocketAndConnect(strUrl,iRtspPort,WebCamUtils.CONN_TIMEOUT,15000);
                InputStream is=_s.getInputStream(); 
                OutputStream os=_s.getOutputStream();
                byte[] buf=ResourceUtils.getReadBuf();
                System.arraycopy(DATA_WELCOME,0,buf,0,DATA_WELCOME.length);
                // The channel is 1-based in m_strCamInstance and 0-based on the wire: "3" sends 2,
                // and toint's fallback of 1 sends 0.
                int iCamInstance=StringUtils.toint(m_strCamInstance,1)-1;
                buf[32]=(byte)iCamInstance;
                os.write(buf,0,DATA_WELCOME.length);
    
                // Only the reply header is validated; the body is not inspected.
                int iResult=getControlPacket(is,buf);
                if (iResult<0) {
                	return null;
                }
                //  Check for <01 00 5B 00> only the 1st time
                boolean bFound=ResourceUtils.skipUntilMarker(is,0x100,(byte)1,(byte)0,(byte)0x5B,(byte)0);
                if (!bFound) {
                	return null;
                }
                
            }
    
            if (_s!=null) {
    			final InputStream isData=_s.getInputStream();
    			// Video buffer requested with size 153600; its backing array is filled directly,
    			// so decodeVideoFrame sees the same bytes.
    			ByteBuffer bbSrc=getVideoByteBuffer(153600);
    			byte[] bufSrc=bbSrc.array();
    	        for (int i=0;i<5&&!WebCamUtils.isThreadCancelled();i++) {
    	            int iLength=0;
    	            //  Each frame is built from 3 consecutive chunks
    	            for (int j=0;j<3&&!WebCamUtils.isThreadCancelled();j++) {
    	                // Each chunk begins with 28 bytes that are dropped, and the data up to the
    	                // next 01 00 5B 00 marker is appended at iLength.
    	                ResourceUtils.skipBytes(isData,28);
    	                int n=ResourceUtils.readIntoBufferUntilBytes(isData,bufSrc,iLength,(byte)1,(byte)0,(byte)0x5B,(byte)0);
    	                // The 00 00 00 01 test looks at offsets 0-3, the start of the first chunk;
    	                // a negative count or a missing prefix abandons the frame with null.
    	                if (n<0||bufSrc[0]!=0||bufSrc[1]!=0||bufSrc[2]!=0||bufSrc[3]!=1) {
    	                	return null;
    	                }
    	                iLength+=n;
    	            }
    	
    	            // iLength is the sum of the three chunk lengths.
    	            output=decodeVideoFrame(bbSrc,0,iLength,iScreenWidth,iScreenHeight);
    	            //  On a new connection retry while the decoder still gives a gray frame
    	            if (output!=null&&bNewConn&&Mpeg4Utils.isFfmpegGray(output)) {
	                    continue;
    	            }
    	            break;
    	        }
            }
            return output;
        } catch (OutOfMemoryError ex) {
            // Empties the bitmap cache and requests a GC, then falls through to return null.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG,"OutOfMemoryError",ex);
        } catch (Exception ex) {
            Log.d(TAG,"failed to get frame",ex);
        } finally {
            if (output==null||!bIsVisible) {
                lostFocus();
            }
            //  The connection is always closed after each call
            lostFocus();
        }
        return output;
    }

    /**
     * Closes and forgets the socket so the next getBitmap reconnects, then lets the parent release
     * its own state.
     */
    @Override public void lostFocus() {
        CloseUtils.close(_s);
        _s=null;
        super.lostFocus();
    }

	/**
	 * Registers the driver for a category and model with the CAPABILITIES flags.
	 */
	public static class CameraProvider extends ClassStub 
	{
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}
	}
}
