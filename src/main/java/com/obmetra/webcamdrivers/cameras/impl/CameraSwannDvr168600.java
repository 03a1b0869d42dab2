/*
 * Fetches a single frame from a family of networked DVRs over a raw TCP protocol and returns it as
 * a Bitmap. getBitmap connects when no socket is held, reads the greeting to choose dvrVersion and
 * the command start byte, logs in, then calls setChannel. Every outgoing command is prefixed by
 * sendHeader and every incoming one is framed by getPacket. Variants 4 and up decode H.264 packets
 * in memory, lower ones convert a raw fragment through a temp file. Socket, variant and start byte
 * persist between calls, and disconnect deselects channels before closing.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Driver for DVRs of several makes that share one binary protocol; the display names below are the
 * model strings that getCompatibleMakeModels and the provider compare against.
 */
public class CameraSwannDvr168600 extends CameraStubMpeg4
{
	public static final String CAMERA_DVR16_8600="Swann DVR16-8600";
	public static final String CAMERA_DVR_C264="COP-USA DVR C264";
	public static final String CAMERA_LTS_HS8308="LTS HS8308 DVR";
	public static final String CAMERA_LTS_LTD2508="LTS LTD2508 DVR";
	public static final String CAMERA_TIGERSECU_TS_TVI1080P="Tigersecu TS-TVI1080P";
	public static final String CAMERA_QSDT8DP="Q-See QSDT8DP";
	public static final String CAMERA_QSD2316L="Q-See QSD2316L";
	public static final String CAMERA_TVT_TD23_TD24="TVT Digital TD-23xx/24xx";
	public static final String CAMERA_TALOS_DR04="Talos DR04/08";
	public static final String CAMERA_ZOSI_HD_TVI="Zosi HD-TVI DVR";
	/**
	 * Capability flags handed to the provider base class by CameraProvider's constructor.
	 */
	static final int CAPABILITIES = 17;
	static final String TAG=CameraSwannDvr168600.class.getSimpleName();
    /**
     * Each entry maps another make and model onto one of the model names declared above, e.g. the
     * Q-See QSTD2416 is handled as "Q-See QSD2316L".
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
    	CameraProviderInterface.CompatibleMakeModel[] list = new CameraProviderInterface.CompatibleMakeModel[] {
    	    	new CameraProviderInterface.CompatibleMakeModel("ELKRON","ELKRON HL/M Series","TVT Digital TD-23xx/24xx"),
    	    	new CameraProviderInterface.CompatibleMakeModel("Eyecom","Eyecom H.264-4/8/16","TVT Digital TD-23xx/24xx"),
    	    	new CameraProviderInterface.CompatibleMakeModel("Q-See","Q-See QSTD2416","Q-See QSD2316L"),
    	    	new CameraProviderInterface.CompatibleMakeModel("Qihan","Qihan DVR 16","TVT Digital TD-23xx/24xx"),
    	    	new CameraProviderInterface.CompatibleMakeModel("Anlapus","Anlapus 8CH 960H","TVT Digital TD-23xx/24xx"),
    	    	new CameraProviderInterface.CompatibleMakeModel("Tigersecu","Tigersecu TS-AHD960P","TVT Digital TD-23xx/24xx"),
    	    	new CameraProviderInterface.CompatibleMakeModel("Uniden","Uniden GDVR8T80","TVT Digital TD-23xx/24xx"),
    	};
    	return list;
    }
	public CameraSwannDvr168600(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
		setCodec(0,0);
	}

    /**
     * Reads an 8-byte header and then its payload into bufSrc at iOffset. Each of the header's
     * first three bytes must have low nibble 1, which accepts both start bytes sendHeader can use,
     * '1' (0x31) and 'A' (0x41). The payload length is little-endian at bytes 4 to 7. Returns -1
     * for a short header or wrong marker, -9 for a length that is negative or does not fit, else
     * the count from ResourceUtils.readIntoBuffer; callers treat a negative result as a dead
     * connection.
     */
    int getPacket(InputStream is,byte[] bufSrc,int iOffset) throws IOException
    {
    	int iErrReturnType = -1;
    	byte[] buf = ResourceUtils.getReadBuf();
    	int iRead = ResourceUtils.readIntoBuffer(is,buf,0,8);
    	if(iRead>=8)
    	{
    		if((buf[0]&0xf)==1 && (buf[1]&0xf)==1 && (buf[2]&0xf)==1)
    		{
    			int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
    			// With bufSrc of 1000 bytes and iOffset 900, a length of 101 is refused with -9
    			// while 100 is read.
    			if(iLength < 0 || iOffset < 0 || iLength > bufSrc.length - iOffset)
    			{
    				iErrReturnType = -9;
    				iRead=iErrReturnType;
    			}
    			else
    				iRead = ResourceUtils.readIntoBuffer(is,bufSrc,iOffset,iLength);
    		}
    		else
    			iRead=iErrReturnType;
    	}
    	else
    		iRead=iErrReturnType;
    	
    	return iRead;
    }
    /**
     * Protocol variant from 1 to 7 chosen by getBitmap from the greeting. It picks the login and
     * channel-command layouts, and whether frames are decoded in memory (4 and up) or through a
     * temp file.
     */
    int dvrVersion;
	
	/**
	 * Sends the command that selects which channel the DVR streams, laid out per dvrVersion behind
	 * an 8-byte sendHeader prefix. The channel is a bit mask over two bytes: bit iChannel of the
	 * low byte for channels 0 to 7, bit iChannel-8 of the next byte for 8 to 15. For example,
	 * channel 10 sets the second byte to 1<<2 = 4. A negative iChannel leaves the mask all zero,
	 * which disconnect uses to stop the stream.
	 */
	void setChannel(OutputStream os,int iChannel,int iStream) throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();
		
		if(dvrVersion==1)
		{
			Arrays.fill(buf, 0, 44, (byte)0);
			buf[0] = 1;
			buf[1] = 2;
			buf[12] = 28;
			if(iChannel>=0)
			{
				if(iChannel<8)
					buf[28] = (byte)(1<<iChannel);
				else
					buf[29] = (byte)(1<<(iChannel-8));
			}
			sendHeader(os, (byte)44);
			os.write(buf, 0, 44);
			os.flush();
		}
		else if(dvrVersion==2)
		{
			Arrays.fill(buf, 0, 36, (byte)0);
			buf[0] = 1;
			buf[1] = 2;
			buf[4] = 28;
			if(iChannel>=0)	{
				if(iChannel<8)
					buf[20] = (byte)(1<<iChannel);
				else
					buf[21] = (byte)(1<<(iChannel-8));
			}
			sendHeader(os, (byte)36);
			os.write(buf, 0, 36);
			os.flush();
		}
		else if(dvrVersion==3)
		{
			Arrays.fill(buf, 0, 32, (byte)0);
			buf[0] = (byte)'f';
			buf[1] = (byte)'g';
			buf[4] = 1;
			buf[5] = 5;
			buf[8] = 20;
			if(iChannel>=0)	
			{
				if(iChannel<8)
					buf[12] = (byte)(1<<iChannel);
				else
					buf[13] = (byte)(1<<(iChannel-8));
			}
			sendHeader(os, (byte)32);
			os.write(buf, 0, 32);
			os.flush();
		}
		else if(dvrVersion==4)
		{
			Arrays.fill(buf, 0, 56, (byte)0);
			buf[0] = 1;
			buf[1] = 2;
			buf[8] = 4;
			buf[12] = 40;
			buf[16] = 5;
			if(iChannel>=0)	
			{
				if(iChannel<8)
				{
					buf[32] = (byte)(1<<iChannel);
					buf[48] = (byte)(1<<iChannel);
				}
				else
				{
					buf[33] = (byte)(1<<(iChannel-8));
					buf[49] = (byte)(1<<(iChannel-8));
				}
			}
			sendHeader(os, (byte)56);
			os.write(buf, 0, 56);
			os.flush();
			// For the main stream (iStream 0) variant 4 sends a second command carrying a 16-bit
			// little-endian mask at offsets 24 and 48; channel 9 writes 512 there as bytes 0 and
			// 2.
			if(iChannel>=0 && iStream==0)
			{
				Arrays.fill(buf, 0, 56, (byte)0);
				buf[0] = 2;
				buf[1] = 2;
				buf[8] = 4;
				buf[12] = 40;
				buf[16] = 5;
				int iChannelBits = 1<<iChannel;
				ByteUtils.writeIntTo2BytesLittleEndian(iChannelBits, buf, 24);
				ByteUtils.writeIntTo2BytesLittleEndian(iChannelBits, buf, 48);
				sendHeader(os, (byte)56);
				os.write(buf, 0, 56);
				os.flush();
			}
		}
		else if(dvrVersion==5 || dvrVersion==6)
		{
			Arrays.fill(buf, 0, 52, (byte)0);
			buf[0] = 1;
			buf[1] = (byte)'\022';
			buf[12] = 36;
			if(iChannel>=0)	{
				if(iChannel<8)
					buf[28] = (byte)(1<<iChannel);
				else
					buf[29] = (byte)(1<<(iChannel-8));
			}
			sendHeader(os, (byte)52);
			os.write(buf, 0, 52);
			os.flush();
			// For the main stream, variants 5 and 6 send two more commands: a type 2 one with the
			// mask at offsets 20 and 44, then a type 1 one with it at offset 20 only.
			if(iChannel>=0 && iStream==0)
			{
				Arrays.fill(buf, 0, 52, (byte)0);
				buf[0] = 2;
				buf[1] = (byte)'\022';
				buf[12] = 36;
				if(iChannel>=0)	{
					if(iChannel<8)
					{
						buf[20] = (byte)(1<<iChannel);
						buf[44] = (byte)(1<<iChannel);
					}
					else
					{
						buf[21] = (byte)(1<<(iChannel-8));
						buf[45] = (byte)(1<<(iChannel-8));
					}
				}
				sendHeader(os, (byte)52);
				os.write(buf, 0, 52);
				os.flush();

				Arrays.fill(buf, 0, 52, (byte)0);
				buf[0] = 1;
				buf[1] = (byte)'\022';
				buf[12] = 36;
				if(iChannel>=0)	{
					if(iChannel<8)
					{
						buf[20] = (byte)(1<<iChannel);
					}
					else
					{
						buf[21] = (byte)(1<<(iChannel-8));
					}
				}
				sendHeader(os, (byte)52);
				os.write(buf, 0, 52);
				os.flush();
			}
		}
		else
		{
			// Variant 7, and 0 before any greeting, use this layout; it differs from variant 1
			// only in the length byte at offset 12 and the 52-byte body.
			Arrays.fill(buf, 0, 52, (byte)0);
			buf[0] = 1;
			buf[1] = 2;
			buf[12] = 36;
			if(iChannel>=0)	{
				if(iChannel<8)
					buf[28] = (byte)(1<<iChannel);
				else
					buf[29] = (byte)(1<<(iChannel-8));
			}
			sendHeader(os, (byte)52);
			os.write(buf, 0, 52);
			os.flush();
		}

		
	}

	/**
	 * Returns one frame from the configured channel, or null on any failure. When the host has a
	 * semaphore in HostInfo._miscData, calls are serialized through it, and an acquired permit is
	 * released on every exit. With no socket the call does the full handshake first: greeting,
	 * login, response, channel select, then its reply. The finally block closes the connection
	 * unless it is continuous and a bitmap was obtained, so a failed frame forces a fresh
	 * handshake next time.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpRet = null;
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	Semaphore s = (Semaphore) hostInfo._miscData;
		if(s!=null)
		{
			try
			{
				s.acquire();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so callers still see it; acquire failed, so there is
				// no permit to release.
				Thread.currentThread().interrupt();
				return bmpRet;
			}
	    	if(WebCamUtils.isThreadCancelled())
	     	{
    			s.release();
	    		return null;
	     	}
		}
		String strTempBmpFilename = null;
		try
		{
			// Only a connection made by this call requires its first accepted frame to begin with
			// an SPS.
			boolean bNewConn = false;
	    	if(_s==null)
	    		bNewConn=true;
	    	if(_s==null)
	    	{
	    		// Changes the linger setting for the socket created here; the finally block
	    		// restores the default.
	    		WebCamUtils.setLingerResetConnection(false);
	    		_s = WebCamUtils.createSocketAndConnect(
	    				m_strUrlRoot
	    				,getProvider().getDefaultPort()
	    				,WebCamUtils.CONN_TIMEOUT
	    				,WebCamUtils.READ_TIMEOUT
	    				);
	    		if(true) {
		    		InputStream is = _s.getInputStream();
					if(!is.markSupported())
						is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
					OutputStream os = _s.getOutputStream();
	    			byte[] buf = ResourceUtils.getReadBuf();

					// A single read of whatever the DVR sends first; its first byte and a few
					// fixed positions identify the variant.
					int iRead = is.read(buf);

					// identify the protocol variant from the greeting packet
					if(iRead > 0 && buf[0] == (byte)'h')
					{
						// Variants are told apart by the byte pairs at 8 and 9 or at 8 and 12, or
						// by byte 14 for variant 3. An 'h' greeting that matches none falls back
						// to variant 1.
						if(
								(buf[8] == (byte)250 && buf[9] == (byte)17) ||
								(buf[8] == (byte)182 && buf[9] == (byte)29)
								)
						{
							dvrVersion = 4;
							// Keeps the socket open between frames unless option 32 is set; a
							// greeting that does not assign this leaves the previous value in
							// place.
							_bContinuousConn =(!isOptionSet(32L));
						}
						else if(buf[8] == (byte)177 && buf[9]==54)
						{
							dvrVersion = 4;

				    		// For this greeting the host gets one fair single-permit semaphore,
				    		// created under a lock on hostInfo so concurrent first connections
				    		// cannot each install their own; later calls for the host take turns
				    		// through it.
				    		synchronized(hostInfo) {
					    		if(hostInfo._miscData==null) {
					    			Semaphore sHost = new Semaphore(1,true);
				    				hostInfo._miscData=sHost;
					    		}
				    		}
						}
						else if(buf[14] == (byte)9)
						{
							dvrVersion = 3;
						}
						else if(buf[8] == (byte)105 && buf[12] == (byte)10)
						{
							dvrVersion = 5;
							bCmdStartByte = (byte) 'A';
							_bContinuousConn =(!isOptionSet(32L));
						}
						else if(
								(buf[8] == (byte)108 && buf[12] == (byte)10)
								)
						{
							dvrVersion = 6;
							bCmdStartByte = (byte) 'A';
							_bContinuousConn =(!isOptionSet(32L));
						}
						else if(buf[8] == (byte)118 && buf[12] == (byte)10)
						{
							dvrVersion = 6;
							bCmdStartByte = (byte) 'A';
							_bContinuousConn =(!isOptionSet(32L));
						}
						else if(buf[8] == (byte)135 && buf[12] == (byte)10)
						{
							dvrVersion = 6;
							bCmdStartByte = (byte) 'A';
							_bContinuousConn =(!isOptionSet(32L));
						}
						else if(buf[8] == (byte)134 && buf[12] == (byte)10)
						{
							dvrVersion = 6;
							bCmdStartByte = (byte) 'A';
							_bContinuousConn =(!isOptionSet(32L));
						}
						else if(
								buf[8] == (byte)100 && buf[12] == 4
								)
						{
							dvrVersion = 7;
							_bContinuousConn =(!isOptionSet(32L));
						}
						else
							dvrVersion = 1;
					}
					else if(iRead > 0 && buf[0] == (byte)'1')
					{
						// Variant 2 greets with '1'; a greeting shorter than 16 bytes is followed
						// by one more read whose contents are discarded.
						dvrVersion = 2;

						if(iRead < 16)
							is.read(buf);
					}
					else
						return null;

					// login request with username and password
					if(dvrVersion == 1)
					{

						// Each login body is zero-filled, then the username and password, encoded
						// with the platform default charset, are copied at variant-specific
						// offsets (20 and 52 here).
						Arrays.fill(buf, 0, 132, (byte)0);
						buf[1] = (byte)1;
						buf[0] = (byte)1;
						buf[12] = 116;

						buf[112] = 4;
						buf[113] = (byte)128;
						buf[114] = 1;
						buf[115] = (byte)1;
						buf[116] = (byte)0xa;
						byte[] username = getUsername().getBytes();
						System.arraycopy(username, 0, buf, 20, username.length);
						byte[] password = getPassword().getBytes();
						System.arraycopy(password, 0, buf, 52, password.length);
						sendHeader(os, (byte)132);
						os.write(buf, 0, 132);
						os.flush();
					}
					else if(dvrVersion == 2)
					{
						Arrays.fill(buf, 0, 120, (byte)0);
						buf[1] = (byte)1;
						buf[0] = (byte)1;
						buf[4] = 112;
						buf[104] = 4;
						buf[105] = (byte)128;
						buf[106] = 1;
						buf[107] = (byte)1;
						buf[108] = (byte)0xa;
						byte[] username = getUsername().getBytes();
						System.arraycopy(username, 0, buf, 12, username.length);
						byte[] password = getPassword().getBytes();
						System.arraycopy(password, 0, buf, 44, password.length);

						// The header's size byte counts the whole body, here 112+8 = 120 bytes.
						sendHeader(os, (byte)(112+8));
						os.write(buf, 0, 120);
						os.flush();
					}
					else if(dvrVersion == 3)
					{
						Arrays.fill(buf, 0, 96, (byte)0);
						buf[0] = (byte)'f';
						buf[1] = (byte)'g';
						buf[5] = 1;
						buf[4] = 1;
						buf[6] = (byte)0x7b;
						buf[7] = 2;
						buf[8] = 0x54;

						buf[104] = 4;
						buf[105] = (byte)0xa;
						buf[106] = (byte)1;
						buf[107] = (byte)1;
						buf[108] = (byte)0x80;

						byte[] username = getUsername().getBytes();
						System.arraycopy(username, 0, buf, 28, username.length);
						byte[] password = getPassword().getBytes();
						System.arraycopy(password, 0, buf, 44, password.length);
						sendHeader(os, (byte)(92+4));
						os.write(buf, 0, 96);
						os.flush();
					}
					else if(dvrVersion == 4)
					{
						Arrays.fill(buf, 0, 136, (byte)0);
						buf[1] = (byte)1;
						buf[0] = (byte)1;
						buf[8] = 4;
						buf[12] = 120;
						buf[16] = 1;

						buf[125] = 12;
						buf[126] = 41;
						buf[127] = (byte) 87;
						buf[128] = (byte) 114;
						buf[129] = (byte) 161;
						buf[132] = 4;
						byte[] username = getUsername().getBytes();
						System.arraycopy(username, 0, buf, 32, username.length);
						byte[] password = getPassword().getBytes();
						System.arraycopy(password, 0, buf, 64, password.length);

						// 136 does not fit a signed byte and becomes -120, but OutputStream.write
						// sends its low 8 bits, so the DVR receives 0x88 = 136.
						sendHeader(os, (byte)(124+12));
						os.write(buf, 0, 136);
						os.flush();
					}
					else if(dvrVersion == 5)
					{
						Arrays.fill(buf, 0, 136, (byte)0);
						buf[0] = (byte)1;
						buf[1] = (byte)17;
						buf[4] = 120;
						buf[5] = (byte)1;
						buf[6] = 70;
						buf[7] = 3;
						buf[12] = 120;
						buf[16] = 3;
						byte[] username = getUsername().getBytes();
						System.arraycopy(username, 0, buf, 24, username.length);
						byte[] password = getPassword().getBytes();
						System.arraycopy(password, 0, buf, 56, password.length);

						sendHeader(os, (byte)(124+12));
						os.write(buf, 0, 136);
						os.flush();
					}
					else if(dvrVersion == 6)
					{
						Arrays.fill(buf, 0, 136, (byte)0);
						buf[0] = (byte)1;
						buf[1] = (byte)17;
						buf[5] = (byte)4;
						buf[6] = 120;
						buf[7] = (byte)3;
						buf[12] = 120;
						buf[16] = 3;
						byte[] username = getUsername().getBytes();
						System.arraycopy(username, 0, buf, 24, username.length);
						byte[] password = getPassword().getBytes();
						System.arraycopy(password, 0, buf, 60, password.length);

						sendHeader(os, (byte)(124+12));
						os.write(buf, 0, 136);
						os.flush();
					}
					else
					{
						Arrays.fill(buf, 0, 136, (byte)0);
						buf[0] = (byte)1;
						buf[1] = (byte)1;
						buf[4] = 120;
						buf[5] = (byte)1;
						buf[6] = 118;
						buf[7] = 4;
						buf[12] = 120;
						buf[16] = 3;
						byte[] username = getUsername().getBytes();
						System.arraycopy(username, 0, buf, 24, username.length);
						byte[] password = getPassword().getBytes();
						System.arraycopy(password, 0, buf, 60, password.length);
						
						sendHeader(os, (byte)(124+12));
						os.write(buf, 0, 136);
						os.flush();
					}
				
					
		    		// Reads the login response; an empty first packet is skipped once, and
		    		// anything under 32 bytes or an error abandons the call.
		    		iRead = getPacket(is, buf, 0);

		    		if(iRead == 0)
		    			iRead = getPacket(is, buf, 0);
					
					if(iRead<32)
						return null;
					if(true)
					{
						Ptr<Integer> pStream = new Ptr<Integer>();
						String strMakeModel = getProvider().getCameraMakeModel();
						// The channel field is parsed with a per-digit value of 1 for the
						// Tigersecu TS-TVI1080P and 2 for every other model.
						int iChannelBitsPerDigit = StringUtils.equals("Tigersecu TS-TVI1080P",strMakeModel)?1:2;
						// Both numbers come back 1-based and are made 0-based, so "3,2" gives
						// iChannel 2 and iStream 1; only iStream 0 triggers the extra commands in
						// setChannel.
						int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream,1,iChannelBitsPerDigit) - 1;
						setChannel(os,iChannel,pStream.get() - 1);
					}
		    		// Reads the reply to the channel command; only a negative result aborts.
		    		iRead = getPacket(is, buf, 0);
		    		if(iRead < 0)
		    			return null;
	    		}
	    	}
			if(_s!=null)
			{
				// Variants 4 to 7 read framed H.264 packets straight from the socket into the
				// decoder's buffer.
				if(dvrVersion>=4)
				{
					InputStream isData = _s.getInputStream();
					
					// The buffer is requested for 640*480 = 307200 bytes. getPacket refuses a
					// packet that would run past the array's end with -9, which ends the call.
					ByteBuffer bbSrc = getVideoByteBuffer(640*480);
					byte[] buf = bbSrc.array();
					// At most 20 packets are examined, but every skipped or gray frame resets the
					// count. The loop ends only on a kept frame, a read error, cancellation, or 20
					// packets in a row that do not reset it (other types or failed decodes).
					int iMaxTries = 20;
					for(int i=0;i<iMaxTries;i++)
					{
						if(WebCamUtils.isThreadCancelled())
							break;
						int iLength = getPacket(isData, buf, 0);

						if(iLength<0)
							return null;
						// Single-packet frame: type bytes 1 and 10 at offsets 0 and 3, subtype 1
						// at offset 20. Data starts 80 bytes in (76 for variants 5 and 6), and the
						// byte 4 past that is tested as the NAL header: 103 (0x67) is an SPS, 97
						// (0x61) a non-IDR slice.
						if(iLength>96 && buf[0] == 1 && buf[3] == 10 && buf[20] == 1 )
						{
							int iOffsetAvc = 80;
							if(dvrVersion==5 || dvrVersion==6)
								iOffsetAvc-=4;
							// a new connection waits for a frame starting with SPS (NAL 0x67); skipped frames restart the try count
							if(bNewConn && buf[iOffsetAvc+4]!=103 )
							{
								i=0;
								continue;
							}

							// On a continuing connection an SPS frame or a 0x61 slice is accepted;
							// any other NAL type is skipped.
							if(buf[iOffsetAvc+4]!=103 && buf[iOffsetAvc+4]!=103 && buf[iOffsetAvc+4]!=97)  
							{
								i=0;
								continue;
							}
							
							bmpRet=decodeVideoFrame(bbSrc, iOffsetAvc, iLength-iOffsetAvc, iScreenWidth, iScreenHeight);
							if(bmpRet!=null)
							{
								// A gray picture on a new connection is discarded and another
								// frame awaited.
								if(bNewConn && Mpeg4Utils.isFfmpegGray(bmpRet))
								{
									i=0;
									continue;
								}
								// A new connection stops at its first good frame, as does any
								// non-SPS frame. An SPS frame on a continuing connection is
								// decoded again if gray, then answered with a zero-size header
								// before leaving.
								if(bNewConn || buf[iOffsetAvc+4]!=103)
									break;
								if(Mpeg4Utils.isFfmpegGray(bmpRet))
								{
									bmpRet=decodeVideoFrame(bbSrc, iOffsetAvc, iLength-iOffsetAvc, iScreenWidth, iScreenHeight);
								}
								sendHeader(_s.getOutputStream(), (byte)0);
								break;
							}
						}
						else if(iLength>96 && buf[0] == (byte)'P' && buf[1] == (byte)'A' && buf[2] == (byte)'C')
						{
							// "PAC" packets split one frame over several packets; data begins 28
							// bytes further in than the single-packet layout, and here variant 7
							// also takes the 4-byte shorter offset.
							int iOffsetAvc = 80;
							if(dvrVersion>=5 && dvrVersion<=7)
								iOffsetAvc-=4;
							iOffsetAvc+=28;
							// Offset 12 holds the total to collect excluding fragment headers: a
							// total of 3000 with a first packet of 1000 bytes leaves
							// 3000-(1000-28) = 2028, and a next fragment of 1028 bytes adds 1000,
							// leaving 1028.
							int iTotalRead = ByteUtils.convert4BytesLittleEndianToInt(buf, 12);
							iTotalRead -= iLength - 28;
							boolean bError = false;
							// append the following fragments, dropping their 28 byte headers
							while(iTotalRead>0)
							{
								// Each fragment is read right after the data so far, then slid 28
								// bytes left over its own header; a fragment under 28 bytes or a
								// read error abandons the frame and the call.
								int iRead = getPacket(isData, buf, iLength);
								if(iRead<28)
								{
									bError = true;
									break;
								}
				    			System.arraycopy(
				    				buf, iLength+28,
				    				buf, iLength,
				    				iRead-28
				    				);
								iLength += iRead-28;
								iTotalRead-=iRead-28;
							}

							if(bError)
								return null;
							
							if(bNewConn && buf[iOffsetAvc+4]!=103 )
							{
								i=0;
								continue;
							}

							if(buf[iOffsetAvc+4]!=103 && buf[iOffsetAvc+4]!=103 && buf[iOffsetAvc+4]!=97)  
							{
								i=0;
								continue;
							}
							
							bmpRet=decodeVideoFrame(bbSrc, iOffsetAvc, iLength-iOffsetAvc, iScreenWidth, iScreenHeight);
							if(bmpRet!=null)
							{
								if(bNewConn && Mpeg4Utils.isFfmpegGray(bmpRet))
								{
									i=0;
									continue;
								}
								if(bNewConn || buf[iOffsetAvc+4]!=103)
									break;
								if(Mpeg4Utils.isFfmpegGray(bmpRet))
								{
									bmpRet=decodeVideoFrame(bbSrc, iOffsetAvc, iLength-iOffsetAvc, iScreenWidth, iScreenHeight);
								}
								sendHeader(_s.getOutputStream(), (byte)0);
								break;
							}
						}
						else if(iLength>96 && buf[0] == 1 && buf[3] == 10)
						{
							// Type 1/10 packets with any other subtype are read and ignored, and
							// they count toward the 20 tries.
							byte bSubType = buf[20];
						}
					}
				}
				else
				{

					// Variants 1 to 3 write the H.264 fragment to a borrowed temp name plus
					// ".raw", then convert it natively to a ".bmp" beside it.
					strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
					String strRawFilepath = strTempBmpFilename + ".raw";
					
					_osBmp = new FileOutputStream(strRawFilepath);
					InputStream is = _s.getInputStream();
					if(H264Utils.readAndWriteH264StillFragment(is, _osBmp, 110000
							, 103
							, (byte)'1',(byte)'1',(byte)'1',(byte)'1'
							,32
							))
					{
						
						// A successful capture ends the connection at once, so these variants
						// reconnect for every frame.
						disconnect();
						String strBitmapFilepath = strTempBmpFilename + ".bmp";
						File fBitmap = new File(strBitmapFilepath);
						// Removes any bitmap left under the same borrowed name, so a failed
						// conversion cannot return an old image.
						fBitmap.delete();
						BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
						// Conversion runs under a lock on WebCamUtils.class, so threads using that
						// lock convert one at a time.
						synchronized (WebCamUtils.class)
						{
							NativeLib nativeLib = NativeLib.getNativeLib();
							int iResult = 0;
							iResult= nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, iResult);
							if(iResult==0)
							{
								if(fBitmap.exists())
									bmpRet = BitmapFactory.decodeFile(strBitmapFilepath,options);
							}
						}	
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, "failed to get swann dvr16-8600 image"
					,e
					);
		}
		finally
		{
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
			// On a one-shot connection or a failed frame, the socket and raw-file stream are
			// closed and any borrowed temp filename is handed back.
			if(!_bContinuousConn || bmpRet==null)
			{
				disconnect();
				if(strTempBmpFilename!=null)
    				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
				
			}
			if(s!=null)
				s.release();
		}
		return bmpRet;
	}

	/**
	 * Stream to the raw file of the temp-file path, closed by disconnect.
	 */
	OutputStream _osBmp = null;
	/**
	 * Socket kept across getBitmap calls; null makes the next call perform the full handshake.
	 */
	Socket _s = null;
	/**
	 * Byte repeated four times at the start of every command header; starts as '1' (49), is set to
	 * 'A' for variants 5 and 6, and stays so for later connections of this instance.
	 */
	byte bCmdStartByte = 49;
	/**
	 * True when the socket should survive a successful frame; set from option 32 during the
	 * handshake by the variant 4 to 7 greetings other than the 177/54 one.
	 */
	boolean _bContinuousConn = false;

	/**
	 * Sends a zero-mask channel command so the DVR stops streaming, with thread cancellation
	 * ignored so the write can still go out, and swallows any error. Then it closes the socket and
	 * raw-file stream and clears both fields.
	 */
	void disconnect()
	{
		if(_s!=null)
		{
			try
			{
				WebCamUtils.setIgnoreThreadCancelled(true);
				OutputStream os = _s.getOutputStream();
				setChannel(os, -1, -1);
			}
			catch (Exception e)
			{
			}
			finally
			{
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
		}
		CloseUtils.close(_s);
		_s = null;
		CloseUtils.close(_osBmp);
		_osBmp = null;
	}

	/**
	 * Drops the connection when the view loses focus, before the base class handles it.
	 */
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}

	/**
	 * Writes the 8-byte command header: the start byte four times, the body size in one byte, then
	 * three zero bytes. getPacket reads the same shape from the DVR with a full 4-byte size, but
	 * here the byte parameter limits sizes to 0 to 255.
	 */
	void sendHeader(OutputStream os,byte iSize) throws IOException
	{
		os.write(bCmdStartByte);
		os.write(bCmdStartByte);
		os.write(bCmdStartByte);
		os.write(bCmdStartByte);
		os.write(iSize);
		os.write(0);
		os.write(0);
		os.write(0);
	}

	/**
	 * Probes the fixed port 2000 even for models whose getDefaultPort returns another port.
	 */
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT,false,false,true);
	}

	static final int DEFAULT_PORT = 2000;
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		/**
		 * Hint shown for the channel field; getBitmap parses it with
		 * CameraUtils.getChannelAndStream.
		 */
		@Override
		public String getComment()
		{
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Server Port";
		}
		/**
		 * Zosi HD-TVI DVR uses port 5000 by default; every other model uses 2000.
		 */
		@Override
		public int getDefaultPort()
		{
			String strMakeModel = getCameraMakeModel();
			if(CameraSwannDvr168600.CAMERA_ZOSI_HD_TVI.equals(strMakeModel))
				return 5000;
			return DEFAULT_PORT;
		}
	}
}
