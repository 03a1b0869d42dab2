/*
 * Streams video and audio from a DVR over one long-lived HTTP response. getBitmap opens the
 * request once, with a base64 user/password record and a base64 channel-bitmask block in the URL.
 * It then reads boundary-delimited packets through getDataPacket: type 2 packets are decoded into
 * a Bitmap, type 3 packets go to the AudioPushBlocks player, and types 1 and 5 are passed over.
 * The open response and its stream stay in _s and _is between calls. lostFocus closes both, and
 * the failure paths call it so the next getBitmap logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraUnitekUkWmDvr extends CameraStubMpeg4 {
    public static final String CAMERA_UNITEK_UK_WM_DVR = "Unitek UK-WMHD";
    static final int CAPABILITIES = 0x1011;
    static final String TAG = CameraUnitekUkWmDvr.class.getSimpleName();
    /**
     * The first argument receives the base64 user record built in getBitmap, and the second the
     * base64 copy of LOGIN_DATA with the channel bits filled in.
     */
    static final String URL_PATH_H264 = "/cgi-bin/webapp.cgi?MODE=0&USER=%1$s&DATA=%2$s";
    /**
     * Template for the DATA parameter; getBitmap copies it and overwrites bytes 3 and 4 of the
     * copy with the channel bitmask, so this array itself is left as is.
     */
    static final byte[] LOGIN_DATA = new byte[] {
        (byte) 0x08, 1, 0x10, 1, 0, 3, (byte) 0x18, 0, (byte) 0x20, 0
    };
    /**
     * Fallback boundary handed to CameraUtils.getEndMarkerFromHeaders when the response headers
     * give none.
     */
    static final byte[] END_MARKER = "--Da".getBytes();

    public CameraUnitekUkWmDvr(CameraProviderInterface cam,
                               String strUrlRoot, String strUsername, String strPassword) {
        super(cam, strUrlRoot, strUsername, strPassword);
        setCodec(0, 0);
    }
    
    /**
     * Connection state shared across getBitmap calls; a null _is is what makes getBitmap open a
     * new request.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;
    
    /**
     * Reads one part of the multipart stream in three steps: the part header, then a 14-byte
     * packet header whose byte 5 is the type and whose bytes 6 and 7 hold the little-endian
     * payload length, then the payload into bufSrc from index 0. For example, length bytes 0x10,
     * 0x02 give 528. It returns -1 when the part header or the 14 bytes are missing, -9 when the
     * payload would not fit in bufSrc, and -10 when the stream ends mid-payload.
     */
    int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType) throws IOException {
        int iLength = -1;
        String strMjpegBoundary = WebCamUtils.readMjpegHeader(is);
        if (strMjpegBoundary == null)
            return iLength;
        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 14);
        if (iRead < 14)
            return iLength;
        if (pType != null)
            pType.set((int) buf[5]);
        iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 6);
        if (iLength > bufSrc.length)
            iLength = -9;
        else if (ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength) < iLength)
            iLength = -10;
        return iLength;
    }
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;
        
        // Captured before connecting because _is is set below; only on a freshly opened stream are
        // video packets with 'a' at byte 36 skipped.
        boolean bNewConn = _is == null;
        if (_is == null) {
            // user and password fields, each as tag, length, bytes
            byte[] userBytes = getUsername().getBytes();
            byte[] passBytes = getPassword().getBytes();
            // With a 5-byte user name and a 4-byte password the record is 2 + 5 + 2 + 4 = 13
            // bytes; each length goes into a single byte.
            byte[] buf = new byte[2 + userBytes.length + 2 + passBytes.length];
            int i = 0;
            buf[i++] = 0x0A;
            buf[i++] = (byte) userBytes.length;
            System.arraycopy(userBytes, 0, buf, i, userBytes.length);
            i += userBytes.length;
            buf[i++] = 0x12;
            buf[i++] = (byte) passBytes.length;
            System.arraycopy(passBytes, 0, buf, i, passBytes.length);
            i += passBytes.length;
            
            String strEncodedUser = EncodingUtils.base64Encode(buf);
            
            // The camera instance is a 1-based channel number that defaults to 1. Channel 3 gives
            // index 2 and bit value 4, written as bytes 0x04, 0x00 at offsets 3 and 4 of the copy.
            int iCamIndex = StringUtils.toint(m_strCamInstance, 1) - 1;
            int iCamBit = 1 << iCamIndex;
            byte[] data = new byte[LOGIN_DATA.length];
            System.arraycopy(LOGIN_DATA, 0, data, 0, LOGIN_DATA.length);
            ByteUtils.writeIntTo2BytesLittleEndian(iCamBit, data, 3);
            String strData = EncodingUtils.base64Encode(data);
            String strUrl = m_strUrlRoot + String.format(URL_PATH_H264, strEncodedUser, strData);
            try {
                _s = WebCamUtils.createSocketResponse(strUrl, null, null, null, WebCamUtils.READ_TIMEOUT, null, false);
                _is = _s.getInputStream();
                String strContentType = _s.getContentType();
                // A text/html reply means no stream was granted. When its first two bytes are both
                // 0xfb, a 401 status is recorded in the last URL response. Either way the
                // connection is closed and null returned.
                if (StringUtils.equals(strContentType, "text/html")) {
                    int b1 = _is.read();
                    int b2 = _is.read();
                    if ((byte) b1 == (byte) 0xfb && (byte) b2 == (byte) 0xfb) {
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    }
                    lostFocus();
                    return null;
                }
                
                List<Header> headers = _s.getResponseHeadersMap();
                // Taken from the response headers, with END_MARKER as the fallback.
                endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
            } catch (Exception e) {
                Log.d(TAG, "create h264 connection failed", e);
            }
        }
        if (_is != null) {
            try {
                // 320 * 240 * 2 = 153600 bytes are requested. A payload longer than the buffer
                // makes getDataPacket return -9, and the connection is closed.
                final int MAX_VIDEO_SIZE = 320 * 240 * 2;
                ByteBuffer bbSrc = getVideoByteBuffer(MAX_VIDEO_SIZE);
                byte[] bufSrc = bbSrc.array();
                Ptr<Integer> pType = new Ptr<Integer>();
                // Allows 20 consecutive packets that yield no bitmap. Audio, type 1, type 5 and
                // skipped 'a' video packets reset iTry to 0 (1 after the loop increment), so only
                // failed decodes and other types use up the budget.
                int iSkipTries = 20;
                for (int iTry = 0; iTry < iSkipTries; iTry++) {
                    if (WebCamUtils.isThreadCancelled())
                        return output;
                    int iLength = getDataPacket(_is, bufSrc, pType);
                    // Covers the negative error codes from getDataPacket as well as payloads too
                    // short to hold the 4 trailing bytes dropped below.
                    if (iLength < 4) {
                        lostFocus();
                        return null;
                    }
                    iLength -= 4;
                    int iType = pType.get();
                    if (iType == 2) {
                        if (bNewConn && bufSrc[36] == 'a') {
                            iTry = 0;
                            continue;
                        }
                        // Video data starts 32 bytes into the payload: a 1000-byte payload leaves
                        // 996 after the trim, and 964 bytes are decoded from offset 32.
                        output = decodeVideoFrame(bbSrc, 32, iLength - 32, iScreenWidth, iScreenHeight);
                        if (output != null)
                            return output;
                    } else if (iType == 3) {
                        // Audio data starts at byte 36. _audio is checked again under _audioLock,
                        // so the block is pushed only to an AudioPushBlocks instance held at that
                        // moment.
                        if (_audio != null) {
                            synchronized (_audioLock) {
                                if (_audio != null && _audio instanceof AudioPushBlocks) {
                                    AudioPushBlocks audioPushBlocks = (AudioPushBlocks) _audio;
                                    audioPushBlocks.addPlaybackBlock(bufSrc, 36, iLength - 36);
                                }
                            }
                        }
                        iTry = 0;
                    } else if (iType == 1) {
                        iTry = 0;
                    } else if (iType == 5) {
                        iTry = 0;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "failed to get frame", e);
                lostFocus();
            }
        }
        // Null when the budget runs out or the connection attempt failed; an open stream stays
        // open for the next call.
        return output;
    }

    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }
    
    @Override
    public AudioStub createAudio() {
        // Its G711 blocks come from the type 3 packets read in getBitmap.
        AudioPushBlocks output = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
        return output;
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}
