/*
 * Streams video from a camera that speaks a binary protocol over three TCP sockets: a control
 * socket on the configured port, a second control socket on that port plus one, and a data socket
 * on that port plus two. The last two ports can be overridden. getBitmap opens all three sockets
 * and runs the handshake on first use. It then reads framed packets from the data socket, joins
 * fragments into one frame and passes the frame to the inherited decoder. Every packet is read
 * through getPacket, which checks the shared 12-byte header. The sockets and the keep-alive
 * counter are fields kept between calls, and lostFocus closes them so that the next call runs the
 * handshake again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.PROTOCOL;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraActiAcm51x0 extends CameraStubMpeg4{
	public static final String CAMERA_ACTI_ACM51x0 = "ACTi CAM-51x0";
	final static String TAG = CameraActiAcm51x0.class.getSimpleName();

	/**
	 * The first four bytes are the magic that getPacket checks, and every outgoing request copies
	 * them into its header. The remaining bytes stay zero, so writing the whole array sends a
	 * header with type 0 and no payload.
	 */
	final static byte[] CONTROL_WELCOME_PACKET = new byte[] {'A','C','T','i',0,0,0,0,0,0,0,0};
	
    Socket _sControl;
    Socket _sControl2;
    Socket _sData;
    /**
     * Counts data packets read since the last keep-alive. The value persists across getBitmap
     * calls and is reset to 0 after each handshake.
     */
    int _iFramesWithoutKeepAlive;
    
    final static int CAPABILITIES = 1;
    final static int DEFAULT_PORT = 6000;
    
	public CameraActiAcm51x0(CameraProviderInterface provider, String strUrlRoot,String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Reads one packet: a 12-byte header with the magic at bytes 0 to 3, a little-endian type at 4
	 * and a little-endian payload length at 8, then the payload into bufSrc at iOffset. Returns -1
	 * for a short header or a wrong magic, and -9 when the length is negative or larger than
	 * iMaxLength-iOffset; otherwise returns what readIntoBuffer gives. pType is set before the
	 * length check, so it is set even when -9 is returned. Example: iOffset 1000, iMaxLength
	 * 153600 and length 200 read into bytes 1000 to 1199.
	 */
	int getPacket(InputStream is,byte[] bufSrc,int iOffset,int iMaxLength,Ptr<Integer> pType)throws IOException{
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is,buf,0,12);
		
		int iLength = -9;
		
		if(iRead<12){
			// too short
			iLength = -1;
		}else{
			if( (buf[0]=='A') && (buf[1]=='C') && (buf[2]=='T') && (buf[3]=='i') ){
				iLength = ByteUtils.convert4BytesLittleEndianToInt(buf,8);
				int iType = ByteUtils.convert4BytesLittleEndianToInt(buf,4);
				if(pType!=null){
					pType.set(iType);
				}
				if(iLength<0 || iLength>iMaxLength-iOffset){
					iLength = -9;
				}else{
					iLength = ResourceUtils.readIntoBuffer(is,bufSrc,iOffset,iLength);
				}
			}else{
				// not a ACTi packet
				iLength = -1;
			}
		}
		
		return iLength;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible){
		Bitmap bmpOut = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Locks on the HostInfo for this URL and class, so calls against the same host cannot
		// interleave on the sockets. The idle sleep further down runs after this lock is released.
		synchronized(hostInfo){
			try{
				// Only _sControl is checked here, so every failure path must go through lostFocus,
				// which nulls all three sockets together.
				if(_sControl==null){
					_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot,DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
					
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();
					
					Ptr<String> pHost = new Ptr<String>();
					Ptr<Integer> pPort = new Ptr<Integer>();
					Ptr<Boolean> pSsl = new Ptr<Boolean>();
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,DEFAULT_PORT,pHost,pPort,pSsl);

					// The second control port defaults to the control port plus one, for example
					// 6001 for 6000, unless the 'Control 2' override supplies a value.
					int iPort2 = pPort.get() + 1;
					iPort2 = StringUtils.toint(getPortOverrides().get("Control 2"), iPort2);
					
					
					iPort2 = WebCamUtils.getRealPort(iPort2,pSsl);
					_sControl2 = WebCamUtils.createSocketAndConnect(pHost.get(),iPort2,pSsl.get(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
					InputStream isControl2 = _sControl2.getInputStream();
					OutputStream osControl2 = _sControl2.getOutputStream();
					
					int iDataPort = pPort.get() + 2;
					iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);
					iDataPort = WebCamUtils.getRealPort(iDataPort,pSsl);
					_sData = WebCamUtils.createSocketAndConnect(pHost.get(),iDataPort,pSsl.get(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();

					osControl.write(CONTROL_WELCOME_PACKET);
					
					
					byte[] buf = ResourceUtils.getReadBuf();
					Ptr<Integer> pType = new Ptr<Integer>();
					int iLength = getPacket(isControl,buf,0,buf.length,pType);
					// The welcome reply must have type 0x10000 and at least 4 payload bytes. Those
					// first 4 bytes are the session id that every later request echoes.
					if(iLength<4 || pType.get()!=0x10000){
						lostFocus();
						return null;
					}
					byte[] bufSession = new byte[4];
					System.arraycopy(buf,0,bufSession,0,bufSession.length);
					
					
					// Builds the login request: a 12-byte header with type 1 and payload length
					// 120, followed by 120 zeroed bytes, for 132 bytes in all. The payload holds
					// the lowercase hex MD5 of the username at 12 and of the password at 52, the
					// session id at 116, and fixed bytes at 109, 120 to 123 and 128.
					Arrays.fill(buf,0,132,(byte)0);
					// set up request header
					System.arraycopy(CONTROL_WELCOME_PACKET,0,buf,0,4);
					buf[4] = 1;		// command
					buf[8] = 120;	// payload length
					
					// username (md5)
					byte[] field = EncodingUtils.md5EncodeHex(getUsername()).toLowerCase().getBytes();
					System.arraycopy(field,0,buf,12,field.length);
					
					// password (md5)
					field = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase().getBytes();
					System.arraycopy(field,0,buf,52,field.length);
					
					buf[109] = 2;
					
					// session id from the welcome reply
					System.arraycopy(bufSession,0,buf,116,bufSession.length);
					
					buf[120] = 'Y';
					buf[121] = 'J';
					buf[122] = '=';
					buf[123] = 'y';
					
					buf[128] = 1;
					
					osControl.write(buf,0,132);
					
					iLength = getPacket(isControl,buf,0,buf.length,pType);
					if(iLength<8 || pType.get()!=0x10001){
						lostFocus();
						return null;
					}
					// A first payload byte other than 1 is treated as rejected credentials and
					// recorded as status 401.
					if(buf[0]!=1){
						// login fail
						WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
						lostFocus();
						return null;
					}
					
					// Registers the data socket under the session with a header of type 2 and
					// payload length 4, followed by the session id, 16 bytes in all. The reply
					// must have type 0x10002 and a first byte of 1.
					Arrays.fill(buf,0,16,(byte)0);
					int iWriteOffset2 = 0;
					System.arraycopy(CONTROL_WELCOME_PACKET,0,buf,iWriteOffset2,CONTROL_WELCOME_PACKET.length);
					iWriteOffset2 = 4;
					
					buf[iWriteOffset2] = 2;
					iWriteOffset2 += 4;
					
					buf[iWriteOffset2] = 4;		// payload length
					iWriteOffset2 += 4;
					
					System.arraycopy(bufSession,0,buf,iWriteOffset2,bufSession.length);
					iWriteOffset2 += 4;
					
					
					osData.write(buf,0,iWriteOffset2);
					
					iLength = getPacket(isData,buf,0,buf.length,pType);
					if(iLength<8 || pType.get()!=0x10002 || buf[0]!=1){
						lostFocus();
						return null;
					}
					
					// control2 is the keep-alive
					Arrays.fill(buf,0,16,(byte)0);
					int iWriteOffset3 = 0;
					System.arraycopy(CONTROL_WELCOME_PACKET,0,buf,iWriteOffset3,CONTROL_WELCOME_PACKET.length);
					iWriteOffset3 += 4;
					
					buf[iWriteOffset3] = 2;
					iWriteOffset3 += 4;
					
					buf[iWriteOffset3] = 4;		// payload length
					iWriteOffset3 += 4;
					
					System.arraycopy(bufSession,0,buf,iWriteOffset3,bufSession.length);
					iWriteOffset3 += 4;
					
					
					osControl2.write(buf,0,iWriteOffset3);
					
					iLength = getPacket(isControl2,buf,0,buf.length,pType);
					if(iLength<8 || pType.get()!=0x10002 || buf[0]!=1){
						lostFocus();
						return null;
					}
					
					// Sends a header-only request of type 0x21 on the second control socket; no
					// reply is read here.
					Arrays.fill(buf,0,12,(byte)0);
					int iWriteOffset4 = 0;
					System.arraycopy(CONTROL_WELCOME_PACKET,0,buf,iWriteOffset4,CONTROL_WELCOME_PACKET.length);
					iWriteOffset4 += 4;
					buf[iWriteOffset4] = 0x21;
					iWriteOffset4 += 8;
					
					osControl2.write(buf,0,iWriteOffset4);
					
					_iFramesWithoutKeepAlive = 0;
				}
				
				
				if(_sData!=null){
					InputStream isData = _sData.getInputStream();
					// Asks for 640*480/2 = 153600 bytes. Whatever bufVideo.length turns out to be,
					// it bounds the assembled frame through getPacket's length check.
					ByteBuffer bbVideo = getVideoByteBuffer(640*480/2);
					byte[] bufVideo = bbVideo.array();
					Ptr<Integer> pType = new Ptr<Integer>();
					int iOffVideo = 0;
					boolean bAppendFrame = false;
					
					// Reads at most 20 packets per call and stops early if the thread is
					// cancelled. Leaving the loop without a frame drops the connection.
					int maxTries = 20;
					for(int i = 0;i < maxTries && !WebCamUtils.isThreadCancelled();++i){
						// Once more than 10 data packets have been read, a header-only request of
						// type 3 goes out on the second control socket before the next read. Its
						// reply is read, and the counter reset, right after that data packet.
						if(_iFramesWithoutKeepAlive>10){
							byte[] buf = ResourceUtils.getReadBuf();
							// send keep-alive
							Arrays.fill(buf,0,12,(byte)0);
							System.arraycopy(CONTROL_WELCOME_PACKET,0,buf,0,CONTROL_WELCOME_PACKET.length);
							buf[4] = 0x03;
							_sControl2.getOutputStream().write(buf,0,12);
						}
						
						
						
						int iLength = getPacket(isData,bufVideo,iOffVideo,bufVideo.length,pType);
						// Any negative result closes all sockets and ends the call.
						if(iLength<0){
							lostFocus();
							return null;
						}
						
						if(_iFramesWithoutKeepAlive>10){
							_iFramesWithoutKeepAlive = 0;
							byte[] buf = ResourceUtils.getReadBuf();
							InputStream isControl2 = _sControl2.getInputStream();
							getPacket(isControl2,buf,0,buf.length,null);
						}
						_iFramesWithoutKeepAlive++;
						
						
						
						
						// Fragments are joined in place. A start packet appends and sets
						// bAppendFrame, the next continuation appends and clears the flag, and a
						// continuation arriving with the flag clear completes the frame. Example:
						// a 1000-byte start gives offset 1000, an 800-byte continuation gives
						// 1800, and a 500-byte continuation decodes 2300 bytes from 0. Packets of
						// other types are read at the current offset without advancing it, so the
						// next packet overwrites them.
						final int FRAGTYPE_START = 0x10021;
						final int FRAGTYPE_CONT = 0x10022;
						
						int iType = pType.get().intValue();
						if(iType==FRAGTYPE_START){
							iOffVideo += iLength;
							bAppendFrame = true;
						}else if(iType==FRAGTYPE_CONT){
							if(bAppendFrame){
								iOffVideo += iLength;
								bAppendFrame = false;
							}else{
								int iFrameLength = iOffVideo + iLength;
								// The offset is reset before decoding, so a frame the decoder
								// rejects is dropped and assembly restarts within the remaining
								// tries.
								iOffVideo = 0;
								bmpOut = decodeVideoFrame(bbVideo,0,iFrameLength,iScreenWidth,iScreenHeight);
								if(bmpOut!=null){
									break;
								}
							}
						}
					}
				}
				
			}catch(Exception ex){
				Log.d(TAG,"failed to get frame",ex);
			}

			if(bmpOut==null){
				lostFocus();
			}
		}
		// When the view is not visible, a successful call pauses 500 ms outside the lock, unless
		// the thread has been cancelled.
		if(bmpOut!=null && !bIsVisible && !WebCamUtils.isThreadCancelled()){
			ThreadUtils.sleep(500);
		}
		return bmpOut;
	}
	
	@Override
	public void lostFocus(){
		CloseUtils.close(_sData);
		_sData = null;
		
		CloseUtils.close(_sControl2);
		_sControl2 = null;

        CloseUtils.close(_sControl);
        _sControl = null;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the main control port.
		return canConnectPort(tcpProbeInfo,DEFAULT_PORT,false,false,true);
	}
	
	public static class CameraProvider extends ClassStub{
		
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d.",getPortLabel(),getDefaultPort());
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Control Port";
		}
		@Override
		public int getDefaultPort(){
			return DEFAULT_PORT;
		}
		@Override
		public int getPortOverrideCount() {
			return 2;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			String strOut = null;
			switch(iIndex){
			case 0:
				strOut = "Control 2";
				break;
			case 1:
				strOut = "Data";
				break;
			}
			return strOut;
		}
		
		
	}
}
