/*
 * Streams video and audio from a camera over a binary TCP protocol and returns one decoded frame
 * per getBitmap call. On first use getBitmap connects to the port, sends a 128-byte login block
 * carrying username, channel and password, and checks the 128-byte reply. It then reads packets
 * through getDataPacket, which strips each type's sub-header and reports the type through a Ptr.
 * Video types are decoded, and audio types are fed into the AudioPushBlocks object made by
 * createAudio. The socket in _sData stays open across calls and is closed by lostFocus when no
 * frame was produced or when focus is lost.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.PROTOCOL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraActiAcm1431 extends CameraStubMpeg4
{
    static final String TAG=CameraActiAcm1431.class.getSimpleName();

    public static final String      CAMERA_ACTI_ACM1431="ACTI ACM1431";
    public static final String      CAMERA_ACTI_CAM7200="ACTI CAM-7200";
    public static final String      CAMERA_TOPICA_TIP303EZ="Topica TIP-303EZ";
    
    /**
     * Lists another make and model served by the Topica TIP-303EZ driver.
     */
    public static CompatibleMakeModel[] getCompatibleMakeModels() {
        return(new CompatibleMakeModel[]{
                new CompatibleMakeModel("GE","GE GEC-IPDM-1500",CAMERA_TOPICA_TIP303EZ),
                });
    }

    static final int CAPABILITIES=4113;
    
    /**
     * Single port used for login, streaming, the canConnect probe and the provider's default.
     */
    static final int DEFAULT_PORT=6002;
    
    /**
     * Persistent streaming socket; null forces a new login on the next getBitmap.
     */
    Socket _sData;

    public CameraActiAcm1431(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
        super(provider,strUrlRoot,strUsername,strPassword);
    }

    /**
     * Reads a 12-byte header with the 00 00 01 B2 prefix, takes the type from byte 4 and the total
     * length from little-endian bytes 8-11, skips the type's sub-header, and reads the rest into
     * bufSrc at offset 0. For example, type 1 with length 1032 skips 32 bytes and reads 1000.
     * Returns -1 for a bad header, -3 if the sub-header is cut short, -9 if the payload exceeds
     * iLength, and otherwise the readIntoBuffer result.
     */
    int getDataPacket(InputStream is,byte[] bufSrc,int iLength,Ptr<Integer> pType) throws IOException {
        byte[] buf=ResourceUtils.getReadBuf();
        int n=ResourceUtils.readIntoBuffer(is,buf,0,12);
        if (n<12||buf[0]!=0||buf[1]!=0||buf[2]!=1||buf[3]!=(byte)0xb2) {
            return -1;
        }
        int iFrameLength=ByteUtils.convert4BytesLittleEndianToInt(buf,8);
        // buf[4] is a signed byte, so values above 127 give negative types that match no case.
        int iType=buf[4];
        pType.set(iType);
            //  video frames (1, 5) carry a 32 byte header, audio frames (2, 6, 7) a 16 byte header
        int iHeaderBytesUsed=0;
        switch(iType) {
        case 1:
        case 5:
            iHeaderBytesUsed=32;
            break;
        case 2:
        case 6:
        case 7:
            iHeaderBytesUsed=16;
            break;
        }
        // Unlisted types skip nothing, so their whole length is read as payload.
        if (iHeaderBytesUsed>0) {
            n=ResourceUtils.skipBytes(is,iHeaderBytesUsed);
            if (n<iHeaderBytesUsed) {
                return -3;
            }
            iFrameLength-=n;
        }
        if (iFrameLength>iLength) {
            return -9;
        }
        return ResourceUtils.readIntoBuffer(is,bufSrc,0,iFrameLength);
    }
    
    /**
     * Reads at most 75 packets and stops at the first decoded frame; audio packets met on the way
     * are queued for playback.
     */
    @Override public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
        Bitmap output=null;
        try {
            if (_sData==null) {
                _sData=WebCamUtils.createSocketAndConnect(m_strUrlRoot,DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);

                InputStream isData=_sData.getInputStream();
                OutputStream osData=_sData.getOutputStream();
                         // Send HELLO & receive HELLO
                byte[] buf=ResourceUtils.getReadBuf();
                        //  username at offset 0, channel at offset 60, password at offset 64
                Arrays.fill(buf,0,128,(byte)0);
                byte[] bytesUsername=getUsername().getBytes();
                byte[] bytesPassword=getPassword().getBytes();
                // The buffer was zeroed first, so shorter credentials end up zero-padded within
                // their fields.
                System.arraycopy(bytesUsername,0,buf,0,bytesUsername.length);
                System.arraycopy(bytesPassword,0,buf,64,bytesPassword.length);
                int iCamInstance=StringUtils.toint(m_strCamInstance,1)-1;
                // The channel is sent 0-based: a Ch.# of "1", or toint's fallback of 1, sends 0.
                buf[60]=(byte)iCamInstance;
                osData.write(buf,0,128);
    
                int n=ResourceUtils.readIntoBuffer(isData,buf,0,128);
                // Only bytes 0, 1 and 3 of the reply must be zero; byte 2 is not checked.
                if (n<128||buf[0]!=0||buf[1]!=0||buf[3]!=0) {
                    return null;
                }
            }
            if (_sData!=null) {
                final InputStream isData=_sData.getInputStream();
                // 640*480 = 307200 bytes are requested; a payload larger than the array makes
                // getDataPacket return -9 and the call give null.
                int iMaxSize=640*480;
                ByteBuffer bbSrc=getVideoByteBuffer(iMaxSize);
        
                byte[] bufSrc=bbSrc.array();
                Ptr<Integer> pType=new Ptr<Integer>();
                for (int i=0;i<75&&!WebCamUtils.isThreadCancelled();i++) {
                    int n=getDataPacket(isData,bufSrc,bufSrc.length,pType);
                    if (n<0) {
                        return null;
                    }
                    int iType=pType.get();
                    if (iType==1) {
                        output=decodeVideoFrame(bbSrc,0,n,iScreenWidth,iScreenHeight);
                        if (output!=null) {
                            break;
                        }
                    } else if (iType==5) {
                        // Type 5 packets call setCodec the first time they arrive; type 1 packets
                        // are decoded without that call.
                        if (!isCodecInited()) {
                            setCodec(0,0);
                        }
                        output=decodeVideoFrame(bbSrc,0,n,iScreenWidth,iScreenHeight);
                        if (output!=null) {
                            break;
                        }
                    } else if (iType==2) {
                        if (_audio!=null) {
    	                    // _audio is rechecked under _audioLock, so a change made between the
    	                    // outer test and taking the lock is seen.
    	                    synchronized (_audioLock) {
    	                        if (_audio!=null) {
    		                        final AudioPushBlocks audioPushBlocks=(AudioPushBlocks)_audio;
    		                         if (!audioPushBlocks.isInitialized()) {
    		                             // The first audio packet fixes the player's encoding,
    		                             // here 16-bit PCM, with a block size of 1024.
    		                             audioPushBlocks.initialize(AudioPushBlocks.ENCODING.PCM_16BIT,1024);
    		                         }
    		                         audioPushBlocks.addPlaybackBlock(bufSrc,0,n);
    	                        }
    	                    }
                        }
                    } else if (iType==6||iType==7) {
                        if (_audio!=null) {
                            synchronized(_audioLock) {
                                if (_audio!=null) {
                                    final AudioPushBlocks audioPushBlocks=(AudioPushBlocks)_audio;
                                    if (!audioPushBlocks.isInitialized()) {
                                        // Type 6 selects G711a and type 7 G711; a player already
                                        // initialized by an earlier packet keeps its encoding.
                                        audioPushBlocks.initialize(iType==6?AudioPushBlocks.ENCODING.G711a:AudioPushBlocks.ENCODING.G711,1024);
                                    }
                                    audioPushBlocks.addPlaybackBlock(bufSrc,0,n);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG,"failed to get frame",ex);
        } finally {
            // A successful frame leaves the socket open for the next call.
            if (output==null) {
                lostFocus();
            }
        }
        return output;
    }

    @Override public void lostFocus() {
        CloseUtils.close(_sData);
        _sData=null;
    }

    @Override public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Probes only DEFAULT_PORT.
        return(canConnectPort(tcpProbeInfo,DEFAULT_PORT,false,false,true));
    }

    /**
     * getBitmap casts _audio to AudioPushBlocks, so that cast depends on the type created here.
     */
    @Override public AudioStub createAudio() {
        AudioPushBlocks output=new AudioPushBlocks();
        return output;
    }

	/**
	 * Presents the model in setup as a custom-port camera that is not a DVR, with its port label
	 * and default taken from this class.
	 */
	public static class CameraProvider extends ClassStub 
	{
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}

        @Override public String getComment() {
            // Yields, for example, "The default Streaming Port is 6002. Enter stream number in
            // Ch.# field."
            return String.format("The default %1$s is %2$d. Enter stream number in Ch.# field.",getPortLabel(),getDefaultPort());
        }
        @Override public PROTOCOL getProtocol() {
            return PROTOCOL.CUSTOM_PORT;
        }
        @Override public String getPortLabel() {
            return "Streaming Port";
        }
        @Override public int getDefaultPort() {
            return DEFAULT_PORT;
        }

		@Override public boolean isDvr() {
			return(false);
		}
	}
}
