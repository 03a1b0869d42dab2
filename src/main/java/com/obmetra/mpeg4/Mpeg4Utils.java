/*
 * Extracts one MPEG-4 still from a byte stream and decodes it to an RGB565 Bitmap through the
 * native NativeLib decoder. The readAndWriteMpeg4StillFragment overloads scan the input for a 00
 * 00 01 start code followed by a chosen start byte. They copy from there to the output and stop at
 * a 00 00 01 code followed by the end byte, writing MPEG4_END as the closing marker; two of them
 * also drop runs of bytes that begin with a given four-byte pattern. VideoDecoderWrapper keeps one
 * lazily created decoder context behind a lock on its NativeLib, decodes with processFrame and
 * reads pixels with grabCurrentFrame into a StillBuffer that caches the output buffer and Bitmap.
 * The static extractRawMpeg4Still overloads do the same with a context created and freed for one
 * call, and ContainerEncoderWrapper serializes calls to a native encoder context.
 */
package com.obmetra.mpeg4;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Mpeg4Utils {
    private static final String TAG = Mpeg4Utils.class.getSimpleName();

    /**
     * Uses a 10000-byte limit on data read before the start marker, and 32 as both the start and
     * the end marker byte.
     */
    public static boolean readAndWriteMpeg4StillFragment(InputStream bin, OutputStream bo) {
        return Mpeg4Utils.readAndWriteMpeg4StillFragment(bin, bo, 10000, 32, 32);
    }
    
    public static final byte[] H264_NAL_PREFIX = new byte[] { 0, 0, 0, 1 };
    public static final byte[] H264_START_IFRAME = new byte[] { 0, 0, 0, 1, 103 };
    /**
     * Written as the closing marker of every fragment that completes: 00 00 01 followed by 32, the
     * same value the two-argument overload passes as its end byte.
     */
    public static final byte[] MPEG4_END = new byte[] { 0, 0, 1, 32 };
    
    /**
     * Returns true only when both markers were found and MPEG4_END was written; EOF, the byte
     * limit or an exception returns false, with any bytes already copied left in bo. A zero or
     * negative iMaxBytesBeforeStart turns the limit off here. The start byte must be in the same
     * read as the 01 before it, because left > 1 guards the look-ahead to bufRead[i+1].
     */
    public static boolean readAndWriteMpeg4StillFragment(InputStream bin, OutputStream bo, int iMaxBytesBeforeStart, int iStartByte, int iEndByte) {
        byte[] bufRead = ResourceUtils.getReadBuf();
        int c, left;
        int bytesRead = 0;
        // stage counts the bytes of a 00 00 01 prefix matched so far and survives across reads, so
        // prefix zeros split between two reads are still matched.
        int stage = 0;
        try {
            while ((c=bin.read(bufRead)) >= 0) {
                left = c;
                int i=0;
                while (i<c) {
                    byte b = bufRead[i];
                    switch (stage) {
                        case 0:
                            if (b == 0) stage++;
                            else {
                                // A start code begins with zero bytes, so after a nonzero byte the
                                // scan also skips up to two following nonzero bytes; left > 2
                                // guarantees bufRead[i+1] and bufRead[i+2] exist. Example: bytes 7
                                // 8 9 0 starting at i advance i by two here and by one at the loop
                                // end, landing on the 0.
                                if (left > 2 && bufRead[i+1] != 0) {
                                    i++;
                                    left--;
                                    if (bufRead[i+1] != 0) {
                                        i++;
                                        left--;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (b == 0) stage++;
                            else stage = 0;
                            break;
                        case 2:
                            // Matches 00 00 01 followed by iStartByte. The two zeros are written
                            // by hand because the prefix zeros may belong to an earlier read, and
                            // the copy then starts at the 01 byte. Extra zeros keep stage at 2
                            // through the else branch, so 00 00 00 01 also matches.
                            if (b == 1 && left > 1 && (byte)iStartByte == bufRead[i+1]) {
                                bo.write(0);
                                bo.write(0);
                                bo.write(bufRead, i, c - i);
                                
                                // copy at least 6144 more bytes before looking for the end marker
                                int remaining = 6144;
                                // A read only reduces remaining by what it returned, so more than
                                // 6144 bytes may be copied; these bytes are not searched for the
                                // end marker, and EOF here returns false.
                                while (remaining > 0) {
                                    if ((c=bin.read(bufRead)) < 0) {
                                        return false;
                                    }
                                    bo.write(bufRead, 0, c);
                                    remaining -= c;
                                }
                                // The end search starts from a fresh stage after the bulk copy.
                                stage = 0;
                                // Each read is scanned for 00 00 01 iEndByte first and written
                                // whole only after its scan finds no end marker, so a read is
                                // never written twice.
                                while ((c = bin.read(bufRead)) >= 0) {
                                    left = c;
                                    i=0;
                                    while (i<c) {
                                        b = bufRead[i];
                                        switch (stage) {
                                            case 0:
                                                if (b == 0) stage++;
                                                else {
                                                    if (left > 2 && bufRead[i+1] != 0) {
                                                        i++;
                                                        left--;
                                                        if (bufRead[i+1] != 0) {
                                                            i++;
                                                            left--;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 1:
                                                if (b == 0) stage++;
                                                else stage = 0;
                                                break;
                                            case 2:
                                                if (b == 1) stage++;
                                                else
                                                    if (b != 0) stage = 0;
                                                break;
                                            case 3:
                                                if ((byte)iEndByte == b) {
                                                    // i -= 2 steps back from the end byte; bytes before
                                                    // that index are written, then MPEG4_END. Example:
                                                    // an end byte at index 10 writes bytes 0 to 7. When
                                                    // the prefix began in an earlier read, i can drop to
                                                    // zero or below, nothing of this read is written,
                                                    // and the earlier read was already written whole.
                                                    i -= 2;
                                                    if (i>0) {
                                                        bo.write(bufRead, 0, i);
                                                    }
                                                    bo.write(MPEG4_END);
                                                    return true;
                                                }
                                                stage = 0;
                                                break;
                                        }
                                        i++;
                                        left--;
                                    }
                                    bo.write(bufRead, 0, c);
                                }
                                // EOF before the end marker returns false.
                                return false;
                            }
                            else {
                                if (b != 0) stage = 0;
                            }
                            break;
                    }
                    i++;
                    left--;
                }
                // The limit counts whole reads that held no start marker; a read in which the
                // marker is found returns from inside the loop and is never counted.
                if (iMaxBytesBeforeStart > 0 && (bytesRead+=c) > iMaxBytesBeforeStart) {
                    return false;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
            try {
                bo.write(0);
            } catch (IOException e2) {
                H264Utils.switchTempDirectory();
            }
        }
        return false;
    }
    
    /**
     * Work around invalid NALs: wherever the bytes nalBytePossiblyInvalid0..3 appear
     * (nalBytePossiblyInvalid3 == -1 matches any byte), countInvalidBytes bytes are dropped.
     */
    public static boolean readAndWriteMpeg4StillFragment(InputStream bin, OutputStream bo, int iMaxBytesBeforeStart, int iStartByte, int iEndByte
            , byte nalBytePossiblyInvalid0, byte nalBytePossiblyInvalid1, byte nalBytePossiblyInvalid2, byte nalBytePossiblyInvalid3, int countInvalidBytes) {
        // Unlike the first overload, the start marker is matched through stage 3, so all four
        // bytes of 00 00 01 iStartByte may span reads; the first phase reads at most 1024 bytes at
        // a time and no bulk copy comes before the end search.
        byte[] bufRead = ResourceUtils.getReadBuf();
        int c, left;
        int bytesRead = 0;
        int stage = 0;
        try {
            while ((c=bin.read(bufRead, 0, 1024)) >= 0) {
                left = c;
                int i=0;
                while (i<c) {
                    byte b = bufRead[i];
                    switch (stage) {
                        case 0:
                            if (b == 0) stage++;
                            else {
                                if (left > 2 && bufRead[i+1] != 0) {
                                    i++;
                                    left--;
                                    if (bufRead[i+1] != 0) {
                                        i++;
                                        left--;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (b == 0) stage++;
                            else stage = 0;
                            break;
                        case 2:
                            if (b == 1) stage++;
                            else
                                if (b != 0) stage = 0;
                            break;
                        case 3:
                            if ((byte)iStartByte == b) {
                                // The full 00 00 01 prefix is written by hand, then the read from
                                // the start byte onward, so the output begins with the start code
                                // however it was split across reads.
                                bo.write(0); bo.write(0); bo.write(1);
                                bo.write(bufRead, i, c - i);
                                
                                stage = 0;
                                int n, start;
                                // n is the first byte of the current read not yet written to bo;
                                // start is nonzero only when a dropped run ran past the end of the
                                // previous read, and the next read is handled from that index.
                                start = 0;
                                while ((c = bin.read(bufRead)) >= 0) {
                                    n = start; left = c - start; start = 0;
                                    i=n;
                                    while (i<c) {
                                        b = bufRead[i];
                                        switch (stage) {
                                            case 0:
                                                // The drop test runs only in stage 0 and needs all
                                                // four pattern bytes in this read (left >= 4), so a
                                                // pattern split across reads is copied through;
                                                // nalBytePossiblyInvalid3 of -1 matches any fourth
                                                // byte.
                                                if (b == nalBytePossiblyInvalid0 && left >= 4 && bufRead[i+1] == nalBytePossiblyInvalid1 && bufRead[i+2] == nalBytePossiblyInvalid2 && (-1 == nalBytePossiblyInvalid3 || bufRead[i+3] == nalBytePossiblyInvalid3)) {
                                                    bo.write(bufRead, n, i-n);
                                                    // the invalid run continues into the next read
                                                    if (left < countInvalidBytes) {
                                                        // Example: a count of 10 with left 6 sets start to
                                                        // 4, so the next read is handled from index 4;
                                                        // nothing more of this read is written, since n now
                                                        // exceeds c.
                                                        start = countInvalidBytes - left;
                                                    }
                                                    // The dropped bytes start at the pattern's first
                                                    // byte and number countInvalidBytes; the byte at the
                                                    // new n is kept in the output, but the i++ below
                                                    // skips scanning it. Example: a pattern at 20 with
                                                    // count 6 drops 20 to 25, keeps 26 and resumes
                                                    // scanning at 27.
                                                    i += countInvalidBytes;
                                                    left -= countInvalidBytes;
                                                    n = i;
                                                    break;
                                                }
                                                if (b == 0) stage++;
                                                break;
                                            case 1:
                                                if (b == 0) stage++;
                                                else stage = 0;
                                                break;
                                            case 2:
                                                if (b == 1) stage++;
                                                else
                                                    if (b != 0) stage = 0;
                                                break;
                                            case 3:
                                                if (b == (byte)iEndByte) {
                                                    // As in the first overload, bytes before i-2 are
                                                    // written, here counted from n so that a dropped run
                                                    // is not written.
                                                    i -= 2;
                                                    if (i>0) {
                                                        bo.write(bufRead, n, i-n);
                                                    }
                                                    bo.write(MPEG4_END);
                                                    return true;
                                                }
                                                stage = 0;
                                                break;
                                        }
                                        i++;
                                        left--;
                                    }
                                    // Writes what follows the last dropped run; when n ran past c,
                                    // the rest of this read was dropped.
                                    if (n < c) {
                                        bo.write(bufRead, n, c-n);
                                    }
                                }
                                return false;
                            }
                            else {
                                if (b != 0) stage = 0;
                            }
                            break;
                    }
                    i++;
                    left--;
                }
                // There is no > 0 guard here, so a limit of 0 ends the search after the first
                // non-empty read without a start marker.
                if ((bytesRead+=c) > iMaxBytesBeforeStart) {
                    return false;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
            try {
                bo.write(0);
            } catch (IOException e2) {
                H264Utils.switchTempDirectory();
            }
        }
        return false;
    }

    /**
     * Work around invalid NALs: each run starting with the bytes nalBytePossiblyInvalid0..3
     * is dropped up to and including the bytes nalEb0..3.
     */
    public static boolean readAndWriteMpeg4StillFragment(InputStream bin, OutputStream bo, int iMaxBytesBeforeStart, int iStartByte, int iEndByte
            , byte nalBytePossiblyInvalid0, byte nalBytePossiblyInvalid1, byte nalBytePossiblyInvalid2, byte nalBytePossiblyInvalid3
            , byte nalEb0, byte nalEb1, byte nalEb2, byte nalEb3) {
        // Same flow as the overload above, except that a dropped run has no fixed length: it ends
        // after the nalEb0..3 bytes, and the fourth pattern byte has no wildcard. Nothing carries
        // into the next read, so n restarts at 0 for every read.
        byte[] bufRead = ResourceUtils.getReadBuf();
        int c, left;
        int bytesRead = 0;
        int stage = 0;
        try {
            while ((c=bin.read(bufRead, 0, 1024)) >= 0) {
                left = c;
                int i=0;
                while (i<c) {
                    byte b = bufRead[i];
                    switch (stage) {
                        case 0:
                            if (b == 0) stage++;
                            else {
                                if (left > 2 && bufRead[i+1] != 0) {
                                    i++;
                                    left--;
                                    if (bufRead[i+1] != 0) {
                                        i++;
                                        left--;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (b == 0) stage++;
                            else stage = 0;
                            break;
                        case 2:
                            if (b == 1) stage++;
                            else
                                if (b != 0) stage = 0;
                            break;
                        case 3:
                            if ((byte)iStartByte == b) {
                                bo.write(0); bo.write(0); bo.write(1);
                                bo.write(bufRead, i, c - i);

                                stage = 0;
                                int n, j;
                                while ((c = bin.read(bufRead)) >= 0) {
                                    n = 0; left = c;
                                    i=n;
                                    while (i<c) {
                                        b = bufRead[i];
                                        switch (stage) {
                                            case 0:
                                                if (b == nalBytePossiblyInvalid0 && left >= 4 && bufRead[i+1] == nalBytePossiblyInvalid1 && bufRead[i+2] == nalBytePossiblyInvalid2 && bufRead[i+3] == nalBytePossiblyInvalid3) {
                                                    bo.write(bufRead, n, i-n);
                                                    j=4;
                                                    // The end pattern is searched from 4 bytes past the
                                                    // run's start while j < left - 8, which keeps all
                                                    // four bytes compared inside this read. If none is
                                                    // found, j stops at left - 8, or stays 4 when left
                                                    // is 12 or less, and that many bytes are dropped.
                                                    // Example: left 100 with no end pattern drops 92
                                                    // bytes and scans the last 8.
                                                    while (j<left-4-4) {
                                                        b = bufRead[i+j];
                                                        if (b == nalEb0 && bufRead[i+j+1] == nalEb1 && bufRead[i+j+2] == nalEb2 && bufRead[i+j+3] == nalEb3) {
                                                            // Moving j past the end pattern drops the pattern as
                                                            // well.
                                                            j+=4;
                                                            break;
                                                        }
                                                        j++;
                                                    }
                                                    // As in the overload above, the byte at the new n is
                                                    // written, but the i++ below skips scanning it.
                                                    i += j;
                                                    left -= j;
                                                    n = i;
                                                    break;
                                                }
                                                if (b == 0) stage++;
                                                break;
                                            case 1:
                                                if (b == 0) stage++;
                                                else stage = 0;
                                                break;
                                            case 2:
                                                if (b == 1) stage++;
                                                else
                                                    if (b != 0) stage = 0;
                                                break;
                                            case 3:
                                                if (b == (byte)iEndByte) {
                                                    i -= 2;
                                                    if (i>0) {
                                                        bo.write(bufRead, n, i-n);
                                                    }
                                                    bo.write(MPEG4_END);
                                                    return true;
                                                }
                                                stage = 0;
                                                break;
                                        }
                                        i++;
                                        left--;
                                    }
                                    if (n < c) {
                                        bo.write(bufRead, n, c-n);
                                    }
                                }
                                return false;
                            }
                            else {
                                if (b != 0) stage = 0;
                            }
                            break;
                    }
                    i++;
                    left--;
                }
                if ((bytesRead+=c) > iMaxBytesBeforeStart) {
                    return false;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
            try {
                bo.write(0);
            } catch (IOException e2) {
                H264Utils.switchTempDirectory();
            }
        }
        return false;
    }
    
    /**
     * Shared count of decoder instances; the decrement in DisconnectDisposeDecoderThread holds the
     * Mpeg4Utils.class lock.
     */
    public static int g_decoderInstanceCount;
    
    /**
     * Output storage for grabCurrentFrame: _bufImage receives the RGB565 bytes and _tempBitmap
     * receives them as pixels. Both are created once, from the size of the first ready frame, and
     * reused by later grabs.
     */
    public static class StillBuffer {
        Bitmap _tempBitmap;
        ByteBuffer _bufImage;
    };
    
    /**
     * Owns one native decoder context in _ctx, where 0 means none. Decoding, grabbing and discard
     * run under the lock on lib, and the context is created by the first processFrame or
     * decodeVideoFrame call.
     */
    public static class VideoDecoderWrapper {
        NativeLib lib;
        long _ctx;
        int _enumVideoCodecType, _enumVideoColorSpace;
        StillBuffer _stillBuffer;
        
        public VideoDecoderWrapper(int enumVideoCodecType, int enumVideoColorSpace) {
            lib = new NativeLib(); _ctx = 0;
            setCodec(enumVideoCodecType, enumVideoColorSpace);
        }
        public VideoDecoderWrapper() {
            // Codec 1 and color space 0 are the same values the one-shot extractRawMpeg4Still
            // overloads use.
            this(1, 0);
        }
        
        /**
         * Read only by initIfNeeded while _ctx is 0, so a change takes effect before the first
         * decode or after discard.
         */
        public void setCodec(int enumVideoCodecType, int enumVideoColorSpace) {
            _enumVideoCodecType = enumVideoCodecType;
            _enumVideoColorSpace = enumVideoColorSpace;
        }
        
        public boolean isCodecInited() {
            return _ctx != 0;
        }
        
        /**
         * The outer check skips the lock once a context exists; the inner one stops a thread that
         * waited on the lock from creating a second context. Callers here already hold the lock,
         * and Java monitors are reentrant. On failure any partial context is freed and _ctx stays
         * 0, so the next call tries again. Width and height matter only for the call that creates
         * the context.
         */
        protected boolean initIfNeeded(int iScreenWidth, int iScreenHeight) {
            if (_ctx == 0) {
                synchronized (lib) {
                    if (_ctx == 0) {
                        _ctx = lib.initVideoDecoder(_enumVideoCodecType, _enumVideoColorSpace, iScreenWidth, iScreenHeight, null, 0);
                        if (_ctx == 0 || lib.getInitVideoResult(_ctx) < 0) {
                            int iResult = lib.getInitVideoResult(_ctx);
                            Log.e(TAG, "init decoder failed: "+iResult);
                            if (_ctx != 0) {
                                lib.deallocVideoDecoder(_ctx);
                                _ctx = 0;
                            }
                            return false;
                        }
                        // RGB565 output
                        lib.setDestVideoColorSpace(_ctx, 3);
                        // Each new context gets a fresh StillBuffer, so output buffers sized for
                        // an earlier context are not reused.
                        _stillBuffer = new StillBuffer();
                    }
                }
            }
            return true;
        }
        
        /**
         * Reads _ctx without the lock; returns false while no context exists.
         */
        public boolean isVideoStale() {
            return Mpeg4Utils.isVideoStale(lib, _ctx);
        }
        
        public Bitmap grabCurrentFrame() {
            synchronized (lib) {
                // With no context, _ctx is 0 and the static grab returns null before touching the
                // null _stillBuffer.
                return Mpeg4Utils.grabCurrentFrame(lib, _ctx, _stillBuffer);
            }
        }
        
        /**
         * Returns true only when the bytes produced a ready frame; grabCurrentFrame then fetches
         * it.
         */
        public boolean processFrame(byte[] buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight) {
            synchronized (lib) {
                boolean processed = false;
                if (initIfNeeded(iScreenWidth, iScreenHeight)) {
                    processed = Mpeg4Utils.processFrame(lib, _ctx, buf, iOffset, iLength);
                }
                return processed;
            }
        }
        
        /**
         * The Bitmap returned is _stillBuffer's cached instance, overwritten by the next
         * successful grab.
         */
        public Bitmap decodeVideoFrame(byte[] buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight) {
            synchronized (lib) {
                Bitmap bitmap = null;
                if (initIfNeeded(iScreenWidth, iScreenHeight)) {
                    bitmap = Mpeg4Utils.extractRawMpeg4Still(lib, _ctx, buf, iOffset, iLength, _stillBuffer);
                }
                return bitmap;
            }
        }
        
        public boolean processFrame(ByteBuffer buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight) {
            // Direct buffers with no positive array offset go to the native direct path; any other
            // buffer goes through buf.array() and the byte-array overload, which takes the lock
            // itself. iOffset is passed unchanged on both paths.
            if (buf.isDirect() && (buf.arrayOffset() <= 0)) {
                boolean processed = false;
                synchronized (lib) {
                    if (initIfNeeded(iScreenWidth, iScreenHeight)) {
                        processed = Mpeg4Utils.processFrame(lib, _ctx, buf, iOffset, iLength);
                    }
                }
                return processed;
            }
            byte[] bufInternal = buf.array();
            return processFrame(bufInternal, iOffset, iLength, iScreenWidth, iScreenHeight);
        }
        
        public Bitmap decodeVideoFrame(ByteBuffer buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight) {
            if (buf.isDirect() && (buf.arrayOffset() <= 0)) {
                Bitmap bitmap = null;
                synchronized (lib) {
                    if (initIfNeeded(iScreenWidth, iScreenHeight)) {
                        bitmap = Mpeg4Utils.extractRawMpeg4Still(lib, _ctx, buf, iOffset, iLength, _stillBuffer);
                    }
                }
                return bitmap;
            }
            byte[] bufInternal = buf.array();
            return decodeVideoFrame(bufInternal, iOffset, iLength, iScreenWidth, iScreenHeight);
        }
        
        /**
         * Frees the context and its StillBuffer; a second call does nothing, and a later decode
         * call creates a new context.
         */
        public void discard() {
            synchronized (lib) {
                if (_ctx != 0) {
                    lib.deallocVideoDecoder(_ctx);
                    _ctx = 0;
                    _stillBuffer = null;
                }
            }
        }
    };
    
    /**
     * False for a null lib or a zero context, otherwise the native staleness result.
     */
    public static boolean isVideoStale(NativeLib lib, long ctx) {
        if (lib != null) {
            if (ctx != 0) {
                return lib.isVideoStale(ctx);
            }
        }
        return false;
    }
    
    /**
     * Returns null unless the decoder has a frame ready and the native copy into the buffer
     * returns a positive result; exceptions are logged and also give null.
     */
    public static Bitmap grabCurrentFrame(NativeLib lib, long ctx, StillBuffer buffer) {
        Bitmap bitmap = null;
        if (lib != null) {
            if (ctx != 0) {
                try {
                    if (lib.isFrameReady(ctx)) {
                        ByteBuffer buf = buffer._bufImage;
                        if (buf == null) {
                            int w = lib.getDecodedFrameWidth(ctx), h = lib.getDecodedFrameHeight(ctx);
                            // two bytes per RGB565 pixel
                            int bytesLookFor = w * h * 2;
                            // Example: a 640 by 480 frame needs 640 * 480 * 2 = 614400 bytes. The
                            // buffer and Bitmap keep this size for later frames.
                            buffer._bufImage = buf = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(bytesLookFor);
                            buffer._tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        }
                        ((Buffer) buf).position(0);
                        int iResult;
                        // A direct buffer is filled in place; otherwise the native call fills the
                        // backing array, passed with its full length.
                        if (buf.isDirect())
                            iResult = lib.getDecodedFrameRGBDirect(ctx, buf);
                        else {
                            byte[] bufLc = buf.array();
                            iResult = lib.getDecodedFrameRGB(ctx, bufLc, bufLc.length);
                        }
                        if (iResult > 0) {
                            // Every successful grab with this StillBuffer returns the same Bitmap
                            // object, so a caller that keeps a frame must copy it before the next
                            // grab.
                            Bitmap frame = buffer._tempBitmap;
                            frame.copyPixelsFromBuffer(buf);
                            bitmap = frame;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "failed to grab mpeg4 frame", e);
                }
            }
        }
        return bitmap;
    }
    
    /**
     * Feeds the bytes to the decoder in a loop, each call starting where the previous consumed
     * count ended, until a frame is ready. Returns false when a call consumes nothing, when all
     * bytes are consumed with no frame ready, or on an exception. Example: 1000 bytes where the
     * first call consumes 600 and the second 400 with a frame ready give true; the same calls with
     * no frame ready give false.
     */
    public static boolean processFrame(NativeLib lib, long ctx, byte[] bufSrc, int iOffset, long lLength) {
        boolean processed = false;
        
        if (lib != null) {
            if (ctx != 0) {
                int iResult;
                long lProcessed = 0, lPos, lLeft;
                while (true) {
                    lPos = lProcessed + iOffset;
                    lLeft = lLength - lProcessed;
                    try {
                        iResult = lib.decodeFrame(ctx, bufSrc, lPos, lLeft);
                        if (iResult > 0) {
                            lProcessed += (iResult > 0 ? iResult : lLength-lProcessed);
                            if (iResult > 0 && lib.isFrameReady(ctx)) break;
                            if (lProcessed < lLength) {
                                continue;
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "failed to decode mpeg4 frame", e);
                    }
                    // Reached on every path except the ready-frame break, so processed is still
                    // false here.
                    return processed;
                }
                processed = true;
            }
        }
        
        return processed;
    }
    
    /**
     * Null when decoding yields no ready frame or the grab fails.
     */
    public static Bitmap extractRawMpeg4Still(NativeLib lib, long ctx, byte[] bufSrc, int iOffset, long lLength, StillBuffer buffer) {
        if (processFrame(lib, ctx, bufSrc, iOffset, lLength)) {
            return grabCurrentFrame(lib, ctx, buffer);
        }
        return null;
    }

    /**
     * One-shot decode with its own context, using codec 1 and color space 0 as the wrapper's
     * default constructor does. The finally block frees any nonzero context, including one whose
     * init result was negative. The Bitmap returned belongs to buffer, so it stays usable after
     * the context is freed.
     */
    public static Bitmap extractRawMpeg4Still(byte[] frame, int offset, long length, int width, int height, StillBuffer buffer) {
        NativeLib lib = new NativeLib();
        long ctx = 0;
        try {
            int iEnumVideoCodec = 1, iEnumVideoColorSpace = 0;

            ctx = lib.initVideoDecoder(iEnumVideoCodec, iEnumVideoColorSpace, width, height, null, 0);
            if (ctx == 0 || lib.getInitVideoResult(ctx) < 0) {
                int iResult = lib.getInitVideoResult(ctx);
                Log.e(TAG, "init decoder failed: "+iResult);
                return null;
            }
            // RGB565 output
            lib.setDestVideoColorSpace(ctx, 3);
            
            return extractRawMpeg4Still(lib, ctx, frame, offset, length, buffer);
        }
        catch (Exception e) {
            Log.e(TAG, "failed to decode mpeg4 frame", e);
        } finally {
            if (ctx != 0) {
                lib.deallocVideoDecoder(ctx);
            }
        }
        return null;
    }
    
    /**
     * Same loop and return rules as the byte-array overload, calling the direct native decode;
     * other buffers fall back to their backing array.
     */
    public static boolean processFrame(NativeLib lib, long ctx, ByteBuffer bufSrc, int iOffset, long lLength) {
        boolean processed = false;
        if (bufSrc.isDirect() && (bufSrc.arrayOffset() <= 0)) {
            int iResult;
            long lProcessed = 0, lPos, lLeft;
            while (true) {
                lPos = lProcessed + iOffset;
                lLeft = lLength - lProcessed;
                try {
                    iResult = lib.decodeFrameDirect(ctx, bufSrc, lPos, lLeft);
                    if (iResult > 0) {
                        lProcessed += (iResult > 0 ? iResult : lLength-lProcessed);
                        if (iResult > 0 && lib.isFrameReady(ctx)) break;
                        if (lProcessed < lLength) {
                            continue;
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "failed to decode mpeg4 frame", e);
                }
                return processed;
            }
            processed = true;
            return processed;
        }
        return processFrame(lib, ctx, bufSrc.array(), iOffset, lLength);
    }
    
    public static Bitmap extractRawMpeg4Still(NativeLib lib, long ctx, ByteBuffer bufSrc, int iOffset, long lLength, StillBuffer buffer) {
        if (processFrame(lib, ctx, bufSrc, iOffset, lLength)) {
            return grabCurrentFrame(lib, ctx, buffer);
        }
        return null;
    }
    
    /**
     * Direct buffers get their own one-shot context, as in the byte-array overload; others are
     * handed over as their backing array.
     */
    public static Bitmap extractRawMpeg4Still(ByteBuffer bufSrc, int iOffset, long lLength, int width, int height, StillBuffer buffer) {
        if (bufSrc.isDirect() && (bufSrc.arrayOffset() <= 0)) {
            NativeLib lib = new NativeLib();
            long ctx = 0;
            try {
                int iEnumVideoCodec = 1, iEnumVideoColorSpace = 0;

                ctx = lib.initVideoDecoder(iEnumVideoCodec, iEnumVideoColorSpace, width, height, null, 0);
                if (ctx == 0 || lib.getInitVideoResult(ctx) < 0) {
                    int iResult = lib.getInitVideoResult(ctx);
                    Log.e(TAG, "init decoder failed: "+iResult);
                    return null;
                }
                // RGB565 output
                lib.setDestVideoColorSpace(ctx, 3);
                
                return extractRawMpeg4Still(lib, ctx, bufSrc, iOffset, lLength, buffer);
            }
            catch (Exception e) {
                Log.e(TAG, "failed to decode mpeg4 frame", e);
            } finally {
                if (ctx != 0) {
                    lib.deallocVideoDecoder(ctx);
                }
            }
            return null;
        }
        byte[] bufInternal = bufSrc.array();
        return extractRawMpeg4Still(bufInternal, iOffset, lLength, width, height, buffer);
    }
    
    /**
     * The interrupt runs on the caller's thread; disconnecting and freeing the context run on a
     * daemon thread, so the caller does not wait for them and the thread does not keep the JVM
     * alive. ctx must not be used after this call.
     */
    public static void disconnectDisposeDecoderLater(NativeLib nativeLib, long ctx) {
        nativeLib.interruptToStopContainer(ctx);
        DisconnectDisposeDecoderThread t = new DisconnectDisposeDecoderThread(nativeLib, ctx);
        t.setDaemon(true);
        t.start();
    }
    
    /**
     * Disconnects and then frees one container context, in that order, then decrements
     * g_decoderInstanceCount under the class lock.
     */
    public static class DisconnectDisposeDecoderThread extends Thread {
        NativeLib _nativeLib;
        long _ctx;
        public DisconnectDisposeDecoderThread(NativeLib nativeLib, long ctx) {
            _nativeLib = nativeLib;
            _ctx = ctx;
        }
        @Override
        public void run() {
            _nativeLib.disconnectContainer(_ctx);
            _nativeLib.deallocContainer(_ctx);
            synchronized (Mpeg4Utils.class) {
                Mpeg4Utils.g_decoderInstanceCount--;
            }
        }
    };
    
    /**
     * Returns the mean distance of the pixel's red, green and blue from 128, ignoring alpha, in
     * the range 0 to 128. Example: color (130, 125, 128) gives (2 + 3 + 0) / 3 = 1 with integer
     * division.
     */
    public static int getPixelFromGray(Bitmap b, int x, int y) {
        int sum = 0, c = b.getPixel(x, y);
        int r = (c>>16) & 0xff, g = (c>>8) & 0xff, b1 = (c & 0xff);
        sum += (r >= 128 ? r-128 : 128-r);
        sum += (g >= 128 ? g-128 : 128-g);
        sum += (b1 >= 128 ? b1-128 : 128-b1);
        sum = sum/3;
        return sum;
    }
    
    /**
     * True only when pixel (1, 1), the center pixel and (width-2, height-2) are each within 10 of
     * mid-gray by getPixelFromGray. Null bitmaps and bitmaps of 10 pixels or less in either
     * dimension return false.
     */
    public static boolean isFfmpegGray(Bitmap b) {
        if (b != null) {
            if (b.getWidth() > 10 && b.getHeight() > 10) {
                boolean isGray = true;
                isGray &= (getPixelFromGray(b, 1, 1) <= 10);
                isGray &= (getPixelFromGray(b, b.getWidth()/2, b.getHeight()/2) <= 10);
                isGray &= (getPixelFromGray(b, b.getWidth()-2, b.getHeight()-2) <= 10);
                return isGray;
            }
        }
        return false;
    }
    
    /**
     * Wraps one native encoder context opened for strPath, with every call serialized on lib. The
     * calls pass _ctx without checking it, so after discard they receive 0; a repeated discard
     * does nothing.
     */
    public static class ContainerEncoderWrapper {
        NativeLib lib = null;
        long _ctx = 0;
        int _enumContainerEncoding, _enumContainerSrcFormat;
        
        public ContainerEncoderWrapper(String strPath, int width, int height, int encoding, int srcFormat) {
            lib = new NativeLib();
            // The context is created only here; its value is not checked.
            _ctx = lib.initContainerEncoderPath(strPath, width, height, encoding, srcFormat);
        }
        
        public int create(int fps) {
            synchronized (lib) {
                return lib.encoderCreate(_ctx, fps);
            }
        }
        
        public int encodeSrcFrameBuffer(int pts, Bitmap b) {
            synchronized (lib) {
                return lib.encodeSrcFrameBuffer(_ctx, pts, b);
            }
        }
        
        public long getBytesWrittenApproximate() {
            synchronized (lib) {
                return lib.getBytesWrittenApproximate(_ctx);
            }
        }
        
        public int close() {
            synchronized (lib) {
                return lib.encoderClose(_ctx);
            }
        }
        
        public void discard() {
            synchronized (lib) {
                if (_ctx != 0) {
                    lib.deallocEncoder(_ctx);
                    _ctx = 0;
                }
            }
        }
    };
}
