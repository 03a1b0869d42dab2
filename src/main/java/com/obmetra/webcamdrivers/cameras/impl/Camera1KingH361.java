/*
 * Drives a camera over its own binary TCP protocol and returns JPEG frames with optional audio. On
 * the first getBitmap call, while _sControl is null, it logs in on a control socket and opens
 * video and audio sockets, each greeted with a fixed block. It then logs in on a second control
 * socket, by default one port above the data port. Each call that has a video socket reads one
 * frame ending at the MJPG marker and forwards up to four buffered audio blocks to the player.
 * Whenever a call yields no bitmap it ends in lostFocus, which here also closes the second control
 * socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Camera1KingH361 extends Camera1KingH361H264
{
	public static final String CAMERA_1KING_H361="1King H361";
	public static final String CAMERA_3RDEYE_NC6200="3rd Eye NC6200";
	
	static final String TAG=Camera1KingH361.class.getSimpleName();
	/**
	 * Frames on the video socket are read up to and including these four bytes.
	 */
	static final byte[] END_MARKER="MJPG".getBytes();  // 4d 4a 50 47
	static final int CAPABILITIES=4877;
	static final int DEFAULT_PORT=3000;
	// username is copied in at offset 48, password at offset 68
	static final byte[] CONTROL1_LOGIN_PACKET= new byte[] 
	{
		(byte)0x78,(byte)0xb6,0x3a,0x12, 'v','i','d','e','o',' ','s','e','r','v','e','r', 0,0,0,0,
		0x14,(byte)0xfb,7,8, (byte)0x96,(byte)0xff,0x3e,0x72,  1,0,   0x7c,0x2b,0x1a,0x12, (byte)0xb8,0xb, 0,0,0,0,
		0x28,0,0,0,  0x21,(byte)0xd3,0x6c,(byte)0x87,
		0,0,0,0, 0,0,0,0, 0,0, 0x73,0x65,3,0,
		0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,
		0x45,(byte)0x9d,0x73,0x76, 0,0,(byte)0x80,0
	};
	static final byte[] VIDEO_WELCOME_BLOCK=new byte[]
	{
		(byte)0x78,(byte)0xb6,(byte)0x3a,0x12,
		(byte)0xfe, (byte)0xff, (byte)0xff, (byte)0xff,
		0x3f, 'B', 'X', 'v', 
		(byte)0xd7, (byte)0xab, (byte)0xa8, 0x7,
		8,8,0,0,
		(byte)0xff,(byte)0xff,0,0, 1, 0x10,0,0,
		2,0,7,8, 4,0,0,0,
		0,0,0,0, 8,0,0,0,
		0x21, (byte)0xd3, 0x6c,(byte)0x87,
		0x4a,0,0,0,  1,0,0,0,
	};
	static final byte[] AUDIO_WELCOME_BLOCK= new byte[]
	{
		(byte)0x78,(byte)0xb6,0x3a,0x12,
		(byte)0xfe,(byte)0xff,(byte)0xff,(byte)0xff,
		0x3f, 'B', 'X', 'v',
		(byte)0xd7, (byte)0xab, (byte)0xa8, 0x07,
		8,8,0,0,
		(byte)0xff, (byte)0xff, 0, 0,
		1,0x10,0,0,
		2,0,0,0,
		4,0,0,0,
		0,0,0,0,
		8,0,0,0,
		0x21, (byte)0xd3, 0x6c, (byte)0x87,
		0x4a,0,0,0,
		2,0,0,0
	};
	// password is copied in at offsets 20 and 48, username at offset 28
	static final byte[] CONTROL2_LOGIN_PACKET= new byte[]
	{
			/* 0*/	(byte)0x78,(byte)0xb6,0x3a,0x12, 0x76,0x69,0x64,0x65,	0x6f,0x20,0x73,0x65,0x72,0x76,0x65,0x72, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
			/*24*/  0,0,0,0,0,0,0,0,0,0,0,0,0,0, (byte)0x80,0, (byte)0x78,(byte)0xb6,0x3a,0x12, 0x76,0x69,0x64,0x65,
			/*48*/	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, 0x14,(byte)0xfb,0x07,0x08, (byte)0x96,(byte)0xff,0x3e,0x72, 0x78,0x00,0x01,0x00,
			/*72*/  0x1a,0x12,(byte)0xb8,0x0b, 0x00,0x00,0x00,0x00, 0x10,0x00,0x00,0x00, 0x21,(byte)0xd3,0x6c,(byte)0x87, 0x03,0x00,0x00,0x00, 0x01,0x00,0x00,0x00,
			/*96*/  0x4a,0x00,0x00,0x00, (byte)0xb8,0x0b,(byte)0xb8,0x0b
	};

	/**
	 * Second control connection, opened after login on a separate port; only this class closes it,
	 * in lostFocus.
	 */
	Socket _sControl2;
	
	public Camera1KingH361(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap bitmap=null;
		
		try
   	   {
   		   // The full handshake runs only while no control socket exists, so a call after a
   		   // teardown repeats it.
   		   if (_sControl==null)
   	       {
   		      int iPort;

   		      Ptr<String> pHost=new Ptr<String>();
   		      Ptr<Integer> pPort=new Ptr<Integer>();
   		      Ptr<Boolean> pSsl=new Ptr<Boolean>();
   		      int iDefaultPort=getProvider().getDefaultPort();
   		      
   		      WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,iDefaultPort,pHost,pPort,pSsl);
   		      
   		      _sControl=WebCamUtils.createSocketAndConnect(pHost.get(),pPort.get(),pSsl.get(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
   		      InputStream isControl=_sControl.getInputStream();
   		      OutputStream osControl=_sControl.getOutputStream();
   		      int iRead;
   		      boolean bLoggedIn;
	          // One shared buffer both builds each outgoing packet and receives each reply, so
	          // every packet is written before the buffer is read into again.
	          byte[] buf=ResourceUtils.getReadBuf();
   		      byte[] temp;

   		      System.arraycopy(CONTROL1_LOGIN_PACKET,0,buf,0,CONTROL1_LOGIN_PACKET.length);
   		      temp=getUsername().getBytes();
   		      System.arraycopy(temp,0,buf,48,temp.length);
   		      temp=getPassword().getBytes();
   		      System.arraycopy(temp,0,buf,68,temp.length);
   		      
   		      // Only the template length is sent, so any credential bytes copied past that length
   		      // are not transmitted.
   		      osControl.write(buf,0,CONTROL1_LOGIN_PACKET.length);
   		      iRead=isControl.read(buf);
   		      // A reply counts as valid only if it has at least 56 bytes and starts with 0x78
   		      // 0xb6, the same two bytes that open the sent packets; -0x4a is 0xb6 as a signed
   		      // Java byte.
   		      bLoggedIn=(iRead>=56 && buf[0]==0x78 && buf[1]==- 0x4a);   		      
   		      if (bLoggedIn)
   		      {
   		    	 // A zero at reply offset 40 marks a rejected login even when the header is valid.
   		    	 if (buf[40]==0)
   		    		 bLoggedIn=false;
   		      }
   
   		      if (!bLoggedIn)
   		      {
   		         // Only a zero at offset 40 records a 401 response; a short or malformed reply
   		         // just returns null, and the finally block then tears everything down.
   		         if (buf[40]==0)
   		         {
   		        	 WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
   		         }
   		         return(null);
   		      }
               
   		      _sVideo=WebCamUtils.createSocketAndConnect(pHost.get(),pPort.get(),pSsl.get(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
               InputStream isVideo=_sVideo.getInputStream();
               
               // Gives the video stream mark and reset support when the socket stream lacks it;
               // this wrapped stream serves only the greeting reply below.
               if (!isVideo.markSupported())
				    isVideo=new BufferedInputStream(isVideo,ResourceUtils.READBUF_SIZE);
               
               OutputStream os=_sVideo.getOutputStream();
   		       
               os.write(VIDEO_WELCOME_BLOCK);
   		       
   		       iRead=isVideo.read(buf);
   		       // The video and audio greetings need only 48 reply bytes with the same 0x78 0xb6
   		       // header.
   		       if (iRead<48 || buf[0]!=0x78 || buf[1]!=- 0x4a)
   		    	   return(null);
   		       
               _sAudio=WebCamUtils.createSocketAndConnect(pHost.get(),pPort.get(),pSsl.get(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
   		       InputStream isAudio=_sAudio.getInputStream();
   		       
               os=_sAudio.getOutputStream();
               os.write(AUDIO_WELCOME_BLOCK);
   		       iRead=isAudio.read(buf);
   		       if (iRead<48 || buf[0]!=0x78 || buf[1]!=- 0x4a)
   		    	   return(null);
   		       
   		   	   // With the default data port 3000 this gives 3001, unless the "Control" port
   		   	   // override holds a value.
   		   	   iPort=pPort.get()+1;
   		   	   iPort=StringUtils.toint(getPortOverrides().get("Control"),iPort);
   		   	   
 		   	   iPort=WebCamUtils.getRealPort(iPort,pSsl);
   		       _sControl2=WebCamUtils.createSocketAndConnect(pHost.get(),iPort,pSsl.get(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
   		       InputStream isControl2=_sControl2.getInputStream();
   		       OutputStream osControl2=_sControl2.getOutputStream();
   		   
   		       // Password and username each go in twice or once at the offsets noted on the
   		       // template, overwriting the zero bytes there.
   		       System.arraycopy(CONTROL2_LOGIN_PACKET,0,buf,0,CONTROL2_LOGIN_PACKET.length);
   		       temp=getPassword().getBytes();
   		       System.arraycopy(temp,0,buf,20,temp.length);
   		       System.arraycopy(temp,0,buf,48,temp.length);
   		       temp=getUsername().getBytes();
   		       System.arraycopy(temp,0,buf,28,temp.length);
   		       
   		       osControl2.write(buf,0,CONTROL2_LOGIN_PACKET.length);
               
   		       iRead=isControl2.read(buf);
   		       // The reply is not inspected; only end of stream (-1) fails the setup, and that
   		       // path calls lostFocus directly as well as through finally.
   		       if (iRead<0)
   		       {
   		    	  lostFocus();
   		    	  return(null);
   		       }
   	       }
   		   
   		   // Frame reading is skipped when no video socket is open, which leaves the bitmap null
   		   // and triggers lostFocus.
   		   boolean bCanSkip=_sVideo!=null;
   		   if (bCanSkip)
   		   {
               InputStream isVideo=_sVideo.getInputStream();
	           int i,iScaleDown;
              
	           // The scale-down factor depends on whether the view is visible and is passed to the
	           // JPEG decode.
	           iScaleDown=getScaleState().getScaleDown(bIsVisible);
               bitmap=WebCamUtils.readBitmapFromInputStream(isVideo,false,iScaleDown,END_MARKER,null,-1);
              
               // drain up to 4 pending audio blocks per frame
               for (i=0;_sAudio!=null && _sAudio.getInputStream().available()>512 && i<4;i++)
               {
            	   int c;
     	 	       InputStream isAudio=_sAudio.getInputStream();
               
            	   if (_sAudio==null || _sAudio.getInputStream().available()<=512)
            	       continue;
            	   
            	   // With no audio player, a whole 512-byte block is discarded so the audio socket
            	   // does not back up.
            	   if (_audio==null)
            	   {
            		   c=ResourceUtils.skipBytes(isAudio,512);
            	   }
            	   else
            	   {
            		   // The lock keeps _audio from being replaced or cleared while a block is
            		   // pushed into it.
            		   synchronized(_audioLock)
         	           {
            			   if (_audio!=null && _audio instanceof AudioPushBlocks)
         		           {
            				   AudioPushBlocks audioPushBlocks=((AudioPushBlocks)_audio);
            				   byte[] playback_in_buf=audioPushBlocks.getPlaybackInBuf();

            				   // Each 512-byte block is a 32-byte header, which is skipped,
            				   // followed by 480 bytes of audio: 32 + 480 = 512.
            				   c=ResourceUtils.skipBytes(isAudio,32);
                         
                               c=ResourceUtils.readIntoBuffer(isAudio,playback_in_buf,0,480);
                               // A short read is dropped rather than played, so only whole
                               // 480-byte blocks reach the player.
                               if (c==480)
                            	   audioPushBlocks.addPlaybackBlock(playback_in_buf,0,c);
         		           }
         	           }
                   }
    		   }
    	   }
       }
       catch(Exception e)
       {
    	  Log.d(TAG,"failed to get frame",e);
       }
		finally
		{
			// Any path without a frame, including the early returns during the handshake and any
			// exception, resets the connection.
			if (bitmap==null)
				lostFocus();
		}
		
		return bitmap;
	}   
 
	
	
	/**
	 * Runs the base teardown first, then closes and clears the second control socket, which the
	 * base class does not own.
	 */
	@Override
	public void lostFocus() 
	{
		super.lostFocus();
		CloseUtils.close(_sControl2);
		_sControl2=null;
	}

	/**
	 * Describes this driver to the camera list: a custom-port protocol on data port 3000 with one
	 * port override, named "Control" for every index, which getBitmap reads.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Must use MJPEG coding in camera settings for stream 1. Default "+getPortLabel()+" is "+getDefaultPort()+". Will not work if also logged in using active-x browser.";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return(CameraProviderInterface.PROTOCOL.CUSTOM_PORT);
		}
		
		@Override
		public String getPortLabel() {
			return("Data Transfer Port");
		}
		
		@Override
		public int getDefaultPort() {
			return(DEFAULT_PORT);
		}

		@Override
		public int getPortOverrideCount() {
			return(1);
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return("Control");
		}
	}
	
	@Override
	public AudioStub createAudio() {
		// G.711 audio in 512-byte blocks, the same block size that getBitmap waits for before it
		// drains audio.
		AudioPushBlocks output=new AudioPushBlocks(AudioPushBlocks.ENCODING.G711,512);
		return(output);
	}

}
