/*
 * Streams video from a recorder by first fetching its camera configuration over HTTP and then
 * using a binary protocol on a single data socket. getBitmap posts a query and cuts out the record
 * for this camera instance. It then connects to the streaming port from that record, or to an
 * override, and logs in. Next it sends a set-camera request built from the record's address,
 * credentials and ports, and starts video. Packets are then read through getDataPacket, and the
 * first one whose payload starts with 00 00 00 01 and decodes is returned; the socket stays open
 * between calls only while frames succeed and the view is visible.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraActiNvrH264 extends CameraStubMpeg4{
	public static final String CAMERA_ACTI_NVR_H264 = "ACTi NVR H.264";
    Socket _sData;
    
    
    public CameraActiNvrH264(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

    final static byte[] DATA_LOGIN_PACKET_PREFIX = new byte[]{
		0x13,0x00,0x00,0x00,0x02,0x00,0x00,0x00,
		0x01,0x00,0x00,0x10,
    };
    
    final static byte[] DATA_SET_CAMERA_PREFIX = new byte[]{
		(byte)0xd8,0x01,0x00,0x00,0x02,0x00,0x00,0x00,
		0x02,0x00,0x00,0x10,
    };

    final static byte[] DATA_START_VIDEO = new byte[]{
    	0x01,0x00,0x00,0x00,0x02,0x00,0x00,0x00,
    	0x04,0x00,0x00,0x30,
    	0x01,
    };
    
    
    /**
     * Reads a 12-byte header and accepts it when byte 4 is 3 or bytes 1 to 3 are zero. The length
     * is the little-endian int at 0 and the type is byte 4. For type 3, another 44 bytes are
     * skipped and counted against the length, so a header length of 1044 yields 1000 payload
     * bytes. The payload always lands at offset 0 of bufSrc. Returns -1 for a short header, -2 for
     * an unrecognised one, -3 if the skip falls short and -9 if the length is negative or exceeds
     * bufSrc; otherwise returns readIntoBuffer's result.
     */
    int getDataPacket(InputStream is,byte[] bufSrc,Ptr<Integer> pType) throws IOException{
    		byte[] buf = ResourceUtils.getReadBuf();
    		
    		int iRead = ResourceUtils.readIntoBuffer(is,buf,0,12);
    		
    		int iOut = -1;
    		if(iRead>=12){
    			iOut = -2;
    			if( (buf[4]==0x03) || ((buf[1]==0) && (buf[2]==0) && (buf[3]==0)) ){
    				if(pType!=null){
    					pType.set(new Integer(buf[4]));
    				}
    				iOut = ByteUtils.convert4BytesLittleEndianToInt(buf,0);
    				
        			
        			if(buf[4]==0x03){
        				iRead = ResourceUtils.skipBytes(is,44);
        				if(iRead<44){
        					return -3;
        				}
        				iOut -= iRead;
        			}
        			if(iOut<0 || iOut>bufSrc.length){
        				iOut = -9;
        			}else{
        				iOut = ResourceUtils.readIntoBuffer(is,bufSrc,0,iOut);
        			}
    			}
    		}
    		return iOut;
    }
    
	
    final static int CAPABILITIES = 17;
	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible){
		Bitmap bmpOut = null;

		
		try{
			// True only during the call that opened the socket; the frame filter below depends on
			// it.
			boolean bNewConn = false;
			if(_sData==null){
				bNewConn = true;
				
			
				String strUrl2 = m_strUrlRoot + "/customization/asp/utility_get_setting_data_xml.asp?SQL=Select%20*%20From%20CAMERA_CONFIGURATION%20Where%20CAMERA_ID%20%3D%20CAMERA_ID%20Order%20By%20CAMERA_ID";
				
				String strPost = "SQL=undefined&CURPAGE=1&PAGESIZE=0&FORMAT=XML&TITLE=";
				String strInfo = WebCamUtils.postWebCamTextManual(strUrl2,null,null,15000,strPost);
				
				// Keeps the text from this instance's CAMERA_ID entry up to the next '</DATA>', so
				// later tag lookups read only this camera's record. With no match nothing
				// connects, and the finally block disconnects.
				strInfo = StringUtils.getValueBetween(strInfo,String.format("<CAMERA_ID><![CDATA[%1$s]]>",getCamInstance()),"</DATA>");

				if(strInfo!=null){
					
					String strNewUrl = null;
					
					int iDataPort = StringUtils.toint(StringUtils.getValueBetween(strInfo,"<STREAMING_ENGINE_VIDEO_PORT><![CDATA[","]]>"), -1);
						
					// A positive 'DATA' override replaces the port from the record. The key must
					// match the name that CameraProvider reports.
					int iPortOverride = StringUtils.toint(getPortOverrides().get("DATA"), -1);
					if(iPortOverride>0){
						iDataPort = iPortOverride;
					}

					
					
					if(iDataPort>0){
						strUrl2 = m_strUrlRoot;
						strNewUrl = WebCamUtils.changeToOptionalHttpAndPort(strUrl2,iDataPort);
						_sData = WebCamUtils.createSocketAndConnect(strNewUrl,iDataPort,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
					}

					if(_sData!=null){
						InputStream isData = _sData.getInputStream();
						OutputStream osData = _sData.getOutputStream();
						
						byte[] buf = ResourceUtils.getReadBuf();
						
						// Builds the login payload: the username length byte at 12 and the
						// username from 16, then the password length in the 4-byte slot right
						// after it, then the password. iOffStr tracks the payload size, which
						// replaces byte 0 of the copied prefix. Example: 'admin' and '123456' put
						// the lengths at 12 and 21 and the password at 25, giving a payload of 19
						// and writing 31 bytes.
						System.arraycopy(DATA_LOGIN_PACKET_PREFIX,0,buf,0,DATA_LOGIN_PACKET_PREFIX.length);
						Arrays.fill(buf,12,64,(byte)0);
						int iOffStr = 0;
						int iOffVal = 12;
						
						byte[] field = getUsername().getBytes();
						
						
						
						buf[iOffVal] = (byte)field.length;
						iOffVal += 4;
						iOffStr += 4;
						
						System.arraycopy(field,0,buf,iOffVal,field.length);
						iOffStr += field.length;
						
						iOffVal = iOffStr + 12;
						
						field = getPassword().getBytes();
						buf[iOffVal] = (byte)field.length;
						iOffVal += 4;
						iOffStr += 4;
						
						System.arraycopy(field,0,buf,iOffVal,field.length);
						iOffStr += field.length;

						buf[0] = (byte)iOffStr;
						
						osData.write(buf,0,12 + iOffStr);
						
						// receive reply
						
						int iLen = getDataPacket(isData,buf,null);
						
						// Returning inside the try still runs the finally block, which closes the
						// socket because bmpOut is null.
						if(iLen<1){
							return null;
						}
						// A non-zero first reply byte is treated as rejected credentials and
						// recorded as status 401.
						if(buf[0]!=0){
							// login fail
							WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
							return null;
						}
						
						// set camera (if NVR)
						
						
						System.arraycopy(DATA_SET_CAMERA_PREFIX,0,buf,0,DATA_SET_CAMERA_PREFIX.length);
						// Builds the set-camera request: fixed bytes at 12 and 16, then the
						// record's server IP in a 288-byte field at 20, and the username and
						// password in 64-byte fields at 308 and 372, each truncated to fit. The
						// register, streaming and control ports follow as little-endian ints at
						// 436, 440 and 444. Byte 476 is set, and 484 bytes are sent.
						Arrays.fill(buf,12,512,(byte)0);

						
						buf[12] = 0x05;

						
						
						
						buf[16] = 0x01;	// channel #1
						iOffVal = 20;
						
						String strValue = StringUtils.getValueBetween(strInfo,"<SERVER_IP><![CDATA[","]]>");
						
						field = strValue.getBytes();
						System.arraycopy(field,0,buf,iOffVal,Math.min(field.length,288));
						iOffVal += 288;
						
						strValue = StringUtils.getValueBetween(strInfo,"<USERNAME><![CDATA[","]]>");

						field = strValue.getBytes();
						System.arraycopy(field,0,buf,iOffVal,Math.min(field.length,64));
						iOffVal += 64;
						
						strValue = StringUtils.getValueBetween(strInfo,"<PASSWORD><![CDATA[","]]>");

						field = strValue.getBytes();
						System.arraycopy(field,0,buf,iOffVal,Math.min(field.length,64));
						iOffVal += 64;
						
						
						// Integer.valueOf throws if the tag is missing or not a number. The
						// exception is logged and the socket closed.
						int iValue = Integer.valueOf(StringUtils.getValueBetween(strInfo,"<REGISTER_PORT><![CDATA[","]]>"));
						ByteUtils.writeIntTo4BytesLittleEndian(iValue,buf,iOffVal);
						iOffVal += 4;
						
						iValue = Integer.valueOf(StringUtils.getValueBetween(strInfo,"<STREAMING_PORT><![CDATA[","]]>"));
						ByteUtils.writeIntTo4BytesLittleEndian(iValue,buf,iOffVal);
						iOffVal += 4;
						
						iValue = Integer.valueOf(StringUtils.getValueBetween(strInfo,"<CONTROL_PORT><![CDATA[","]]>"));
						ByteUtils.writeIntTo4BytesLittleEndian(iValue,buf,iOffVal);
						iOffVal += 4;
						
						iOffVal = 0x1dc;
						buf[iOffVal] = 0x05;
						
						osData.write(buf,0,484);
						
						
						// Only a negative result aborts; the reply content is not checked before
						// video is started.
						iLen = getDataPacket(isData,buf,null);
						
						if(iLen<0){
							return null;
						}
						osData.write(DATA_START_VIDEO);
						if(!isCodecInited()){
							setCodec(0,0);
						}
					}
				}
			}
			
			if(_sData!=null){

				InputStream isData = _sData.getInputStream();
				ByteBuffer bbVideo = getVideoByteBuffer(640*480/2);
				byte[] bufVideo = bbVideo.array();
				Ptr<Integer> pType = new Ptr<Integer>(); 
				
				int maxTries = 20;
				// Reads at most 20 packets per call. A read error ends the loop, and with no frame
				// the finally block disconnects.
				for(int i = 0;i < maxTries && !WebCamUtils.isThreadCancelled();++i){
					int iLen = getDataPacket(isData,bufVideo,pType);
					if(iLen<0){
						break;
					}
					
					int iType = pType.get().intValue();
					
					// Only type 3 packets whose payload starts with 00 00 00 01 are decoded, and
					// the payload length from getDataPacket is used as the frame length.
					if( (iType==0x3) && (bufVideo[0]==0x00) && (bufVideo[1]==0x00) && (bufVideo[2]==0x00) && (bufVideo[3]==0x01) ){
						// On the call that opened the connection, packets whose fifth byte is 0x41
						// are skipped.
						if(bNewConn && (bufVideo[4]==(byte)0x41)){
							// ignore frame
							continue;
						}
						
		        		bmpOut = decodeVideoFrame(bbVideo,0,iLen,iScreenWidth,iScreenHeight);
		        		if(bmpOut!=null){
		        			break;
		        		}
					}
				}
			}
		}catch(OutOfMemoryError ex){
			// On running out of memory, the bitmap cache is cleared and a collection is requested;
			// no frame is returned for this call.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG,"OutOfMemoryError",ex);
		}catch(Exception ex){
			Log.d(TAG,"failed to get frame",ex);
		}finally{
			// Runs on every exit. The socket is closed after a failed call and after any call
			// while not visible, so polling while invisible reconnects each time.
			if(bmpOut==null || !bIsVisible){
				disconnect();
			}	
		}
		
		return bmpOut;
	}
    
	void disconnect(){
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus(){
		// Closes the data socket before the inherited cleanup runs.
		disconnect();
		super.lostFocus();
	}
	
	
	public static class CameraProvider extends ClassStub{
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "DATA";
		}
	}
}
