/*
 * Driver for a DVR/NVR that pulls frames over HTTP. It reads either MJPEG split on a
 * header-derived end marker or, for the SDA NVR model, a binary stream of length-prefixed packets
 * decoded by the inherited MPEG-4 path. The stream, its socket and the end marker stay in fields
 * across getBitmap calls; lostFocus closes and clears them, so the next call reconnects. If the
 * binary stream reports MJPEG content, _bUseMp4 is cleared and getBitmap calls itself to continue
 * in JPEG mode. Pan, zoom and preset commands go out as UDP datagrams to port 1025. Each datagram
 * starts with a prefix carrying a two-digit camera number, and the command set depends on
 * _iPtzType, which the constructor picks from the make/model.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraEcoDvr extends CameraStubMpeg4 
{
    /**
     * Only %1$s is used; the width and height that getBitmapJpeg also passes to format are
     * ignored.
     */
    static final String  URL_PATH_MJPEG = "/display_pic.cgi?cam=%1$s&res=hi";
    /**
     * %2$s is "hi" when the view is visible and "lo" otherwise.
     */
    static final String  URL_PATH_MP4   = "/display_pic.cgi?cam=%1$s&res=%2$s&format=mp4";
    final static int     CAPABILITIES     = 285;
    static final String  TAG              = CameraEcoDvr.class.getSimpleName();
    /**
     * sendPtz overwrites bytes 2 and 3 of this prefix with the two-digit camera number.
     */
    final static String  PTZ_PREFIX       = "*201~~";

    public final static String CAMERA_MAKE_MODEL   = "Dedicated Micros Eco DVR";
    public final static String CAMERA_DM_DS2       = "Dedicated Micros DS2";
    public final static String CAMERA_DM_SDA_NVR   = "Dedicated Micros SDA NVR";
    
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[]
        {
            new CameraProviderInterface.CompatibleMakeModel("Dedicated Micros", "Dedicated Micros ECS108", CAMERA_MAKE_MODEL),
        };
    }
    
    /**
     * True only for the SDA NVR model; getBitmap clears it at runtime when the stream turns out to
     * be MJPEG.
     */
    boolean _bUseMp4;
    /**
     * Open frame stream reused across calls; null means the next getBitmap must reconnect.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    DatagramSocket _sPtz;
    /**
     * Frame boundary marker taken from the MJPEG response headers, with END_MARKER_BINARY as the
     * fallback argument.
     */
    byte[] endMarker;
    
    public CameraEcoDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        
        String strMakeModel = cameraProvider.getCameraMakeModel();
        _bUseMp4 = CAMERA_DM_SDA_NVR.equals(strMakeModel);
        
        // SDA NVR uses the "~~"-terminated command set (type 1); every other model uses type 0.
        _iPtzType = CAMERA_DM_SDA_NVR.equals(strMakeModel) ? 1 : 0;
    }

    public Bitmap getBitmapJpeg(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bitmap = null;
        String strUrl = null;
        
        // Connects only when no stream is open. If connecting throws, _is stays null and this call
        // returns null.
        if (_is == null)
        {
            strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iScreenWidth, iScreenHeight);
            try
            {
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                _is = _s.getInputStream();
                List<Header> listHeaders = _s.getResponseHeadersMap();
                endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER_BINARY);
            }
            catch (Exception e) { Log.d(TAG, "create mjpeg connection failed", e); }
        }
        
        if (_is != null)
        {
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);

            try
            {
                bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                // Frames more than twice as wide as they are tall are halved in width; for
                // example, 1408x288 becomes 704x288. A null bitmap throws here and the exception
                // is swallowed, so bitmap stays null.
                if (bitmap.getWidth() > bitmap.getHeight() * 2)
                {
                    Bitmap oldbitmap = bitmap;
                    bitmap = Bitmap.createScaledBitmap(bitmap, oldbitmap.getWidth() / 2, oldbitmap.getHeight(), true);
                    oldbitmap.recycle();
                }
            }
            catch (Exception e) { }
            
            // failed
            if (!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted())
            {
                lostFocus();
            }
        }
        
        return bitmap;
    }
    
    /**
     * Reads a 6-byte header whose bytes 2 to 5 give a big-endian payload length, then reads that
     * payload into bufSrc starting at offset 0. For example, header bytes 2 to 5 of 00 00 01 00
     * read 256 bytes. Returns the length, -1 for a short header, -9 if the payload exceeds bufSrc,
     * or -10 for a short payload.
     */
    int getPacket(InputStream is, byte[] bufSrc)
    throws IOException
    {
        int iLength;
        
        // read header
        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 6);
        if (iRead < 6)
            iLength = -1;
        else
        {
            iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 2);
            if (iLength > bufSrc.length)
                iLength = -9;
            else if (ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength) < iLength)
                iLength = -10;
        }   
        return iLength;
    }
    
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
    {
        Bitmap bitmap = null;

        if (!_bUseMp4)
        {
            bitmap = getBitmapJpeg(iScreenWidth, iScreenHeight, bIsVisible);
        }
        else
        {
            // establish connection
            String strUrl = null;
            if (_is == null)
            {
                strUrl = m_strUrlRoot + String.format(URL_PATH_MP4, getCamInstance(), bIsVisible ? "hi" : "lo");
                try
                {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();

                    // grab the first chunk, if not video/adhbinary NOT supported
                    String strHeaderContentType = WebCamUtils.getHeaderValue(_s.getResponseHeadersMap(), "Content-type");
                    // Only a Content-type containing video/adhbinary is accepted; anything else
                    // disconnects and returns null.
                    if (!StringUtils.contains(strHeaderContentType, "video/adhbinary"))
                    {
                        lostFocus();
                        return null;
                    }
                    
                    byte[] buf = ResourceUtils.getReadBuf();
                    // The first packet is read and discarded; it only has to be at least 6 bytes
                    // long.
                    int iHeaderSize = getPacket(_is, buf);
                    if (iHeaderSize < 6)
                    {
                        lostFocus();
                        return null;
                    }
                }
                catch (Exception e) { Log.d(TAG, "create mp4 connection failed", e); }
            }
            
            if (_is != null)
            {
                try
                {
                    int iLength;
                    
                    // Packets longer than this buffer make getPacket return -9, which ends the
                    // loop.
                    ByteBuffer bb = getVideoByteBuffer(640 * 480);
                    byte[] bufSrc = bb.array();

                    // Reads at most 20 packets per call and stops at the first decoded frame, on
                    // cancellation or on a read error.
                    for (int i = 0, n = 20; i < n && !WebCamUtils.isThreadCancelled(); ++i)
                    {
                        iLength = getPacket(_is, bufSrc);
                        if (iLength < 0)
                            break;

                        // Payload bytes 9, 8 and 7 act as flags. Bytes 9 and 8 choose
                        // setCodec(0,0) or setCodec(1,0), but only on the first decodable packet,
                        // because the codec stays initialized. Decoding skips the first 6 payload
                        // bytes.
                        if (bufSrc[9] == 1)
                        {
                            if (!isCodecInited())
                                setCodec(0, 0);
                            bitmap = decodeVideoFrame(bb, 6, iLength - 6, iScreenWidth, iScreenHeight);
                        }
                        else if (bufSrc[8] == 1)
                        {
                            if (!isCodecInited())
                                setCodec(1, 0);
                            bitmap = decodeVideoFrame(bb, 6, iLength - 6, iScreenWidth, iScreenHeight);
                        }
                        else if (bufSrc[7] == 1)
                        {
                            // mjpeg stream, fall back to jpeg mode
                            _bUseMp4 = false;
                            break;
                        }
                        
                        if (bitmap != null)
                            break;
                    }
                }
                catch (Exception e)
                {
                }
            
                // failed
                if (bitmap == null || Thread.currentThread().isInterrupted())
                {
                    lostFocus();
                }
                // retry in jpeg mode
                if (bitmap == null && !Thread.currentThread().isInterrupted() && !_bUseMp4)
                {
                    // With _bUseMp4 now false and the stream closed by lostFocus, this call takes
                    // the JPEG branch and reconnects with the MJPEG URL; it cannot return to the
                    // MP4 branch.
                    bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                }
            }
        }
        
        return bitmap;
    }
    
    /**
     * Also closes the PTZ socket, so the next PTZ command creates a new one.
     */
    public void lostFocus()
    {
        super.lostFocus();

        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
        
        CloseUtils.close(_sPtz);
        _sPtz = null;
    }

    /**
     * Creates the UDP socket on first use, connected to the URL root's host on port 1025 with a 15
     * s timeout. The datagram is the prefix with the camera digits followed by bufLength bytes of
     * bufData. For example, camera 3 with "#s4" sends "*203~~#s4". Callers pass String.length() as
     * bufLength, which matches the byte count only for single-byte characters.
     */
    boolean sendPtz(byte[] bufData, int bufLength)
    {
        boolean bSuccess = false;
        
        try
        {
            if (_sPtz == null)
            {
                URL url = new URL(m_strUrlRoot);
                String strRootIp = url.getHost();
                InetAddress inetAddressRemote = InetAddress.getByName(strRootIp);
                _sPtz = new DatagramSocket();
                _sPtz.setSoTimeout(15000);
                _sPtz.connect(inetAddressRemote, 1025);
            }
            
            if (_sPtz != null)
            {
                byte[] bufUdp = new byte[PTZ_PREFIX.length() + bufLength];
                byte[] bufPrefix = PTZ_PREFIX.getBytes();
                System.arraycopy(bufPrefix, 0, bufUdp, 0, bufPrefix.length);
                String strInstance = StringUtils.toStringMinPlaces(getCamInstance(), 2, '0');
                bufUdp[2] = (byte) strInstance.charAt(0);
                bufUdp[3] = (byte) strInstance.charAt(1);
                System.arraycopy(bufData, 0, bufUdp, PTZ_PREFIX.length(), bufLength);
                DatagramPacket packetUdp = new DatagramPacket(bufUdp, bufUdp.length);
                _sPtz.send(packetUdp);

                bSuccess = true;
            }
        }
        catch (Exception e)
        {
            // Any failure discards the socket, so the next command rebuilds it.
            CloseUtils.close(_sPtz);
            _sPtz = null;
        }
        
        return bSuccess;
    }

    
    public boolean gotoPreset(int iPreset)
    {
        // Preset 5 produces "*905".
        String strData = String.format("*90%1$d" , iPreset);
        boolean bSuccess = sendPtz(strData.getBytes(), strData.length());
        return bSuccess;
    }
    
    /**
     * PTZ command set: 0 or 1, set in the constructor. A direction or type with no matching case
     * leaves strData null and sends nothing.
     */
    int _iPtzType;
    
    public boolean panKeyDown(PanDirection panDirection)
    {
        boolean bSuccess = false;
        
        String strData = null;
        if (_iPtzType == 0)
        {
            switch (panDirection)
            {
                case Left    : strData = "#s4" ; break;
                case Right   : strData = "#s6" ; break;
                case Up      : strData = "#s2" ; break;
                case Down    : strData = "#s8" ; break;
            }
        }
        else if (_iPtzType == 1)
        {
            switch (panDirection)
            {
                case Left    : strData = "u4~~" ; break;
                case Right   : strData = "u6~~" ; break;
                case Up      : strData = "R2~~" ; break;
                case Down    : strData = "R8~~" ; break;
            }
        }
        
        if (strData != null)
        {
            bSuccess = sendPtz(strData.getBytes(), strData.length());
        }
        
        return bSuccess;
    }

    public boolean panKeyUp(PanDirection panDirection)
    {
        boolean bSuccess = false;
        String strData = null;
        
        if (_iPtzType == 0)
        {
            // Type 0 sends a single stop code for every direction; type 1 sends one stop for
            // horizontal moves and another for vertical moves.
            strData = "##";
        }
        else if (_iPtzType == 1)
        {
            switch (panDirection)
            {
            case Left    :
            case Right   : strData = "B~~" ; break;
            case Up      :
            case Down    : strData = "A~~" ; break;
            }
        }
        
        if (strData != null)
        {
            bSuccess = sendPtz(strData.getBytes(), strData.length());
        }
        
        return bSuccess;
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
    {
        boolean bSuccess = false;
        String strData = null;
        
        switch (zoom)
        {
            case IN  : strData = "H1"; break;
            case OUT : strData = "H3"; break;
        }
        
        if (strData != null)
        {
            // Type 1 commands end with "~~".
            if (_iPtzType == 1)
                strData += "~~";
            bSuccess = sendPtz(strData.getBytes(), strData.length());
        }
        
        return bSuccess;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
    {
        // The same stop code ends zooming in either direction.
        String strData = "C";
        if (_iPtzType == 1)
            strData += "~~";
        boolean bSuccess = sendPtz(strData.getBytes(), strData.length());
        return bSuccess;
    }

    @Override
    public boolean needsPossibleDeinterlace() { return true; }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        /**
         * Capabilities and the user-facing note on account rights and the UDP port used for PTZ.
         */
        public String getComment() { return "Use user account with Web Viewer access. PTZ sent via port 1025 UDP."; }
    }
}
