/*
 * Pulls still frames from an Avermedia DVR over a raw TCP protocol. The login is a 128-byte block
 * holding "GET_VIDEO_OPEN", the user name and the password as base64 without padding, with a 1 at
 * offset 64+channel to pick the channel. getBitmap chooses between two paths. getBitmapOld opens a
 * connection per call and hands an H.264 fragment to a native converter through temporary files.
 * The newer path keeps _sData open across calls under a per-host lock, reads framed packets with
 * getVideoPacket, and decodes them with a long-lived decoder. lostFocus drops that socket, and
 * discard frees the decoder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAvermediaSebDvr extends CameraAvermediaEbEhSeries
{
    final static String TAG = CameraAvermediaSebDvr.class.getSimpleName();
    public final static String CAMERA_AVERMEDIA_SEB_DVR = "Avermedia SEB DVR";
    final static int CAPABILITIES = 17;

    /**
     * Maps both listed DVR models to this driver's display name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Avermedia", "Avermedia EB3004NET", CAMERA_AVERMEDIA_SEB_DVR),
                                                                                                       new CameraProviderInterface.CompatibleMakeModel("Avermedia", "Avermedia EB1004", CAMERA_AVERMEDIA_SEB_DVR) }; }
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModelName)
        {
            super(strMake, strModelName, CAPABILITIES);
        }
    }
    
    public CameraAvermediaSebDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUserName, String strPassword)
    {
        super(cameraProvider, strUrlRoot, strUserName, strPassword);
    }

    /**
     * The instance string is a 1-based channel number stored 0-based, so "3" gives 2 and an
     * unparsable value gives the default 1, which becomes 0; null or empty keeps the previous
     * channel.
     */
    @Override
    public void setCamInstance(String strCamInstance)
    {
        super.setCamInstance(strCamInstance);
        if (strCamInstance != null && strCamInstance.length() > 0)
            m_iChannel = StringUtils.toint(strCamInstance, 1) - 1;
    }
    
    /**
     * Zero-based channel, used both as the login flag offset and to filter packets; only 0 to 63
     * land inside the 128 bytes sent.
     */
    int m_iChannel;
    
    /**
     * Per-call path: connect, log in, save the still fragment to a raw file, convert it to BMP
     * natively, decode it with the current downscale, and always release the socket, stream and
     * temp name in finally.
     */
    public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bmp=null;
        
        InputStream is=null;
        OutputStream os=null;
        Socket sData=null;
        
        String strTempBmpFilename=null;
        String strRawFilepath=null;
        String strBitmapFilepath=null;
        File fBitmap=null;
        
        try
        {
            sData=WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            is=sData.getInputStream();
            OutputStream out=sData.getOutputStream();

            int iRead;
            String str=EncodingUtils.base64Encode(getPassword().getBytes());
            // Strips trailing '=' padding from the encoded password.
            while(str.length()>0 && str.charAt(str.length()-1)=='=')
                str=str.substring(0,str.length()-1);

            byte[] buf=ResourceUtils.getReadBuf();
            // Zeroing first terminates the login string and clears every channel flag except the
            // one set below.
            Arrays.fill(buf,0,128,(byte)0);
            str = "GET_VIDEO_OPEN " + getUsername() + " " + str;
            System.arraycopy(str.getBytes(),0,buf,0,str.length());
            buf[64+m_iChannel]=1;
            out.write(buf,0,128);
            
            // The reply's second byte must be 'K'; any other reply leaves bmp null.
            iRead=ResourceUtils.readIntoBuffer(is,buf,0,5);
            if(iRead>=2)
            {
                if(buf[1]=='K')
                {
                    strTempBmpFilename=H264Utils.borrowTempCacheBitmapFilename();
                    strRawFilepath=strTempBmpFilename+".raw";
                    os=new FileOutputStream(strRawFilepath);
                    // If the fragment can't be read the method returns null, and finally still
                    // releases the temp name.
                    if(!H264Utils.readAndWriteH264StillFragment(is,os))
                        return null;
                    // The raw file must be closed before the native code reads it, and the socket
                    // is no longer needed.
                    CloseUtils.close(os);
                    os=null;
                    CloseUtils.close(sData);
                    sData=null;
                    
                    strBitmapFilepath=strTempBmpFilename+".bmp";
                    fBitmap=new File(strBitmapFilepath);
                    // Removes any stale BMP so the exists() check below reflects only this
                    // conversion.
                    fBitmap.delete();
                    int iDownScale=getScaleState().getScaleDown(bIsVisible);
                    
                    BitmapFactory.Options optsDecode=WebCamUtils.getScaleDownOptions(iDownScale);

                    // Native conversion and decode run one at a time across all cameras that lock
                    // WebCamUtils.class.
                    synchronized (WebCamUtils.class)
                    {
                        NativeLib nativeLib=NativeLib.getNativeLib();
                        int iRc=nativeLib.extractRawH264StillToBmp(strRawFilepath,strBitmapFilepath,0);
                        if(iRc==0 && fBitmap.exists())
                        {
                            bmp=BitmapFactory.decodeFile(strBitmapFilepath,optsDecode);
                        }
                    }
                    // Frames 480 pixels or taller are passed through removeBottomHalfOfFrame.
                    if(bmp!=null && bmp.getHeight()>=480)
                        bmp=WebCamUtils.removeBottomHalfOfFrame(bmp,true);
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            // On out-of-memory, clear the shared bitmap cache and request GC, then return null.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch(Exception e)
        {
            Log.d(TAG,"failed to get avermedia seb image",e);
        }
        finally
        {
            CloseUtils.close(sData);
            CloseUtils.close(os);

            if(strTempBmpFilename!=null)
                H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
        }

        return bmp;
    }

    /**
     * State for the persistent stream: a reused 100 KiB direct buffer, a decoder built on the
     * first decodable packet, and the open connection, reset by lostFocus.
     */
    ByteBuffer _bufSrc;
    Mpeg4Utils.VideoDecoderWrapper _decoder;
    Socket _sData;
    
    
    /**
     * Reads a 132-byte header whose bytes 0-1 are "DA", bytes 4-9 a decimal total length including
     * the header, and byte 16 the channel, then reads the payload into bufSrc. A total of 5132
     * gives 5000 payload bytes. It returns the payload length, or -1 for a short or wrong header,
     * -2 for an unparsable length, -9 if the payload exceeds bufSrc, or -4 if the payload is
     * truncated.
     */
    int getVideoPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pChannel) throws IOException
    {
        int iLength=-1;

        byte[] buf=ResourceUtils.getReadBuf();
        int iRead=ResourceUtils.readIntoBuffer(is, buf, 0, 132);
        if(iRead>=132)
        {
            if(buf[0]=='D' && buf[1]=='A')
            {
                String str=new String(buf,4,6).trim();
                iLength=StringUtils.toint(str, -1);
                if(iLength<0)
                    iLength=-2;
                else
                {
                    iLength-=132;
                    // The channel byte is signed, so values above 127 come out negative.
                    pChannel.set((int)buf[16]);
                    if(iLength>bufSrc.length)
                        iLength=-9;
                    else
                    {
                        iRead=ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
                        // incomplete frame
                        if(iRead<iLength)
                            iLength=-4;
                    }
                }
            }
        }
        return iLength;
    }
    
    /**
     * Streams from the persistent connection, reconnecting when needed, and returns the first
     * usable decoded frame within the packet budget.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bmpReturn=null;

        // Option bit 32, or the global flag being off, selects the per-call path instead.
        if(H264Utils.g_bUseNewerQseeCode && !isOptionSet(32L))
        {
            // Locking on the host's shared info serialises every stream of this driver on one DVR.
            // If another instance opened a stream there since ours, our socket is closed and
            // reopened for our channel.
            HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot, getClass());
            synchronized (hostInfo)
            {
                try
                {
                    if(_sData!=null)
                    {
                        if(!StringUtils.equals(hostInfo._strLastChannel, m_strCamInstance))
                            lostFocus();
                    }
                    
                    boolean bSkipFirstFrames=false;
                    int iMaxFrames=20;
                    
                    // A fresh connection allows 50 packets and skips early frames; a reused one
                    // allows 20 and returns the first frame.
                    if(_sData==null)
                    {
                        bSkipFirstFrames=true;
                        iMaxFrames=50;
                        
                        hostInfo._strLastChannel=m_strCamInstance;

                        _sData=WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream is=_sData.getInputStream();
                        OutputStream os=_sData.getOutputStream();

                        int iRead;
                        String str=EncodingUtils.base64Encode(getPassword().getBytes());
                        while(str.length()>0 && str.charAt(str.length()-1)=='=')
                            str=str.substring(0,str.length()-1);

                        byte[] buf=ResourceUtils.getReadBuf();
                        Arrays.fill(buf,0,128,(byte)0);
                        str = "GET_VIDEO_OPEN " + getUsername() + " " + str;
                        System.arraycopy(str.getBytes(),0,buf,0,str.length());
                        buf[64+m_iChannel]=1;
                        os.write(buf,0,128);
                        
                        // Here a full 128-byte reply is required before streaming.
                        iRead=ResourceUtils.readIntoBuffer(is,buf,0,128);
                        if(iRead<128 || buf[1]!='K')
                            return null;
                    }

                    if(_sData!=null)
                    {
                        InputStream is=_sData.getInputStream();
                        OutputStream os=_sData.getOutputStream();
                        
                        if(_bufSrc==null)
                            _bufSrc=ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
                        byte[] bufSrc=_bufSrc.array();
                        
                        Ptr<Integer> pChannel=new Ptr<Integer>();
                        // a new connection discards its first decoded frames
                        int iFrameSkip=bSkipFirstFrames ? 5 : 0;
                        for(int i=0 ; i<iMaxFrames && !WebCamUtils.isThreadCancelled() ; i++)
                        {
                            int iLength=getVideoPacket(is, bufSrc, pChannel);
                            if(iLength<0)
                                break;

                            // A 4-byte start code creates decoder type 0 and is decoded whatever
                            // the packet's channel. A 3-byte start code creates type 1 and only
                            // packets for m_iChannel are decoded. The decoder type is fixed by the
                            // first kind of packet seen.
                            if(bufSrc[0]==0 && bufSrc[1]==0 && bufSrc[2]==0 && bufSrc[3]==1)
                            {
                                if(_decoder==null)
                                    _decoder=new Mpeg4Utils.VideoDecoderWrapper(0, 0);
                                bmpReturn=_decoder.decodeVideoFrame(_bufSrc,0,iLength,iScreenWidth,iScreenHeight); 
                            }
                            else if(bufSrc[0]==0 && bufSrc[1]==0 && bufSrc[2]==1)
                            {
                                if(pChannel.get()!=m_iChannel)
                                    continue;
                                if(_decoder==null)
                                    _decoder=new Mpeg4Utils.VideoDecoderWrapper(1, 0);
                                bmpReturn=_decoder.decodeVideoFrame(_bufSrc,0,iLength,iScreenWidth,iScreenHeight);
                            }

                            if(bmpReturn!=null)
                            {
                                // With a skip count of 5, the first five decoded frames are
                                // dropped and the sixth is returned.
                                if(iFrameSkip-- > 0)
                                    continue;
                                if(bmpReturn.getHeight()>=480)
                                    bmpReturn=WebCamUtils.removeBottomHalfOfFrame(bmpReturn,true);
                                break;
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
                    // Dropping the connection when nothing was decoded, the view is hidden, or the
                    // thread is interrupted makes the next call reconnect.
                    if(bmpReturn==null || !bIsVisible || Thread.currentThread().isInterrupted())
                        lostFocus();
                }
            }
            // A hidden camera that got a frame pauses 500 ms, outside the host lock.
            if(bmpReturn!=null && !bIsVisible && !WebCamUtils.isThreadCancelled())
                ThreadUtils.sleep(500);
        }
        else
            return getBitmapOld(iScreenWidth,iScreenHeight,bIsVisible);
        
        return bmpReturn;
    }

    /**
     * Closing and nulling the socket makes the next getBitmap log in again and skip its first
     * frames.
     */
    @Override
    public void lostFocus()
    {
        CloseUtils.close(_sData);
        _sData=null;
        super.lostFocus();
    }

    /**
     * Releases the native decoder before the base class cleans up.
     */
    @Override
    public void discard()
    {
        if(_decoder!=null)
            _decoder.discard();
        super.discard();
    }
}
