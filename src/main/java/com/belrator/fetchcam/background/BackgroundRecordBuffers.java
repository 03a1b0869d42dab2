package com.belrator.fetchcam.background;

import android.graphics.Bitmap;

import com.belrator.fetchcam.RecordSettings;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NativeLibUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/*
 * Holds recorded JPEG frames in native memory buffers while motion detection
 * is on and no motion has been detected, falling back to writing files directly.
 */
public class BackgroundRecordBuffers {

    /**
     * Slots reserved per camera.
     */
    static final int NDK_BUFFER_FRAMES_PER_CAMERA = 5;

    /**
     * Per-slot capacity, 640*480 = 307200 bytes; a compressed frame larger than this skips the
     * pool and is written to a file instead.
     */
    static final int NDK_BUFFER_MAX_JPEG_BYTES = 640*480;
    /**
     * Public and non-final, so it can be changed before the pool is allocated; 40 on API 11 and
     * above, otherwise 20.
     */
    public static int NDK_BUFFER_MAX_CAMERAS = FragmentationUtils.getSdkInt() >= 11 ? 40 : 20;
    
    /**
     * For example, 40 cameras give 200 slots, and 200 * 307200 bytes reserve about 61 MB of native
     * memory up front.
     */
    static int getDefaultNdkBufferCount() {
        return NDK_BUFFER_MAX_CAMERAS * NDK_BUFFER_FRAMES_PER_CAMERA;
    }
    static final boolean NDK_BUFFER_ENABLE = true;
    /**
     * Holds native addresses from ndk_malloc, indexed by slot number in parallel with the two
     * arrays below.
     */
    static long[] g_arrNdkBufferPointers;
    static String[] g_arrNdkBufferRealFilepaths;
    /**
     * Byte length stored in each slot; 0 marks the slot as free, and the slot search relies on
     * this.
     */
    static int[] g_arrNdkBufferCountUsed;
    /**
     * -1 means allocation not yet attempted, 0 means the pool is unavailable, and a positive value
     * is the number of usable slots.
     */
    static int g_iNdkBufferCount = -1;
    
    public static final String BUFFER_SCHEME = "buffer://";
    
    /**
     * Running total of bytes made final by commitFileOrBuffer, counting both written slots and
     * renamed files.
     */
    public static long g_lBytesWritten;
    
    //-------------------------------------------------------------------------
    static synchronized String saveToFileOrBuffer(String strFilepath, Bitmap image, boolean bMdOn, boolean bMdDetected, RecordSettings rs, Ptr<Boolean> pTriedWrite, RecordStatus rstat ) throws FileNotFoundException, IOException {
        
        // If already initialized or not applicable to use the native buffer stuff, go to the next block
        if (NDK_BUFFER_ENABLE && bMdOn && g_iNdkBufferCount < 0 && NativeLibUtils._bNativeLoaded) {
            
            // Set to 0 before allocating, so a failed allocation is not retried on later calls and
            // the buffer path stays disabled.
            g_iNdkBufferCount = 0;
        
            boolean bOk = true;
            {
                g_arrNdkBufferPointers = new long[getDefaultNdkBufferCount()];
                Arrays.fill(g_arrNdkBufferPointers, 0);
                
                // Stops at the first ndk_malloc call that returns 0.
                for (int i = 0 ; i < getDefaultNdkBufferCount(); i++) {
                    g_arrNdkBufferPointers[i] = NativeLib.getNativeLib().ndk_malloc(NDK_BUFFER_MAX_JPEG_BYTES);
                    
                    if (g_arrNdkBufferPointers[i] == 0) {
                        bOk = false;
                        break;
                    }
                }
                
                // On failure, frees every nonzero entry; entries never reached are still 0 from
                // the fill above, so they are skipped.
                if (!bOk) {
                    for (int i = 0 ; i < getDefaultNdkBufferCount(); i++) {
                        if (g_arrNdkBufferPointers[i] != 0) {
                            NativeLib.getNativeLib().ndk_free(g_arrNdkBufferPointers[i]);
                        }
                    }
                    
                    g_arrNdkBufferPointers = null;
                    rstat.getLogger().logError("RecordMode", "alloc native buffers failed ("+getDefaultNdkBufferCount()+")", null);
                }
            }
            
            // The tracking arrays are created and the slot count published only when every slot
            // was allocated.
            if (g_arrNdkBufferPointers != null) {
                g_arrNdkBufferCountUsed = new int[getDefaultNdkBufferCount()];
                Arrays.fill(g_arrNdkBufferCountUsed, 0);
                
                g_arrNdkBufferRealFilepaths = new String[getDefaultNdkBufferCount()];
                Arrays.fill(g_arrNdkBufferRealFilepaths, null);
                
                g_iNdkBufferCount = getDefaultNdkBufferCount();
            }
        }
        
        //------------------------
        // ATTEMPT SAVE TO BUFFER
        //------------------------

        String strFilepathSave = null;
        ByteArrayOutputStream baBufToSdcard = null;
        
        final int iRecordQuality = rs.getRecordQuality();
        
        // Motion detection in use
        if (bMdOn) {
            // No motion detected
            if (!bMdDetected) {
                // First-fit search for a free slot; if none is free, or the pool is unavailable,
                // the frame falls through to a direct file write.
                if (g_iNdkBufferCount > 0) {
                    // Find empty slot
                    int iBufferNum = -1;
                    
                    for (int i = 0 ; i < g_iNdkBufferCount; i++) {
                        if (g_arrNdkBufferCountUsed[i] == 0) {
                            iBufferNum = i;
                            break;
                        }
                    }
                    
                    if (iBufferNum >= 0) {
                        
                        ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
                        // If compression fails, both strFilepathSave and baBufToSdcard stay null,
                        // so the file path below compresses the image again straight into the
                        // file.
                        boolean bOkStage1 = image.compress(Bitmap.CompressFormat.JPEG, iRecordQuality, baBuf);
                        
                        if (bOkStage1) {
                            byte[] buf = baBuf.toByteArray();
                            final int iLength = buf.length;
                            
                            // If too big skip the buffers and write it out directly
                            if (iLength > NDK_BUFFER_MAX_JPEG_BYTES) {
                                // Keeps the compressed bytes so the file write reuses them instead
                                // of compressing a second time.
                                baBufToSdcard = baBuf;
                            }
                            else {
                                NativeLib.getNativeLib().ndk_copyToNdk(g_arrNdkBufferPointers[iBufferNum], 0, buf, 0, iLength);
                                g_arrNdkBufferRealFilepaths[iBufferNum] = strFilepath;
                                
                                g_arrNdkBufferCountUsed[iBufferNum] = iLength;
                                
                                strFilepathSave = BUFFER_SCHEME + iBufferNum;
                            }
                        }
                    }
                }
            }
        }

        //---------------------------
        // FAILED BUFFER ... GO NAKED
        //---------------------------
        
        if (strFilepathSave == null) {
            
            // Tells the caller a storage write was attempted; this is set even when the directory
            // cannot be created.
            pTriedWrite.set(true);
            
            {
                final File fDir = (new File(strFilepath)).getParentFile();
                if (!fDir.exists()) {
                    if (!fDir.mkdirs()) {
                        // Returns null without throwing when the parent directory cannot be
                        // created.
                        return null;
                    }
                }
            }
            
            
            OutputStream osFile = null;
            
            try {
                osFile = new FileOutputStream(strFilepath);
                
                // Write from byte array
                if (baBufToSdcard != null) {
                    byte[] buf = baBufToSdcard.toByteArray();
                    osFile.write(buf);                        
                    strFilepathSave = strFilepath;
                }
                // Write directly
                else {
                    // If compress returns false, no exception is raised and the method returns
                    // null.
                    if (image.compress(Bitmap.CompressFormat.JPEG, iRecordQuality, osFile)) {
                        strFilepathSave = strFilepath;
                    }
                }
            }
            catch (IOException e) {
                // Closes the stream and deletes the partial file before rethrowing, so a truncated
                // file is not left behind.
                rstat.getLogger().logError("RecordMode", "write temp file failed: "+strFilepath, e);
                
                CloseUtils.close(osFile); osFile = null;
                try { (new File(strFilepath)).delete(); } catch (Exception e2) {}
                
                throw e;
            }
            finally {
                CloseUtils.close(osFile);
            }
            
        }
        
        
        
        return strFilepathSave;
    }
    
    //-------------------------------------------------------------------------
    static synchronized void discardFileOrBuffer(String strFilepath) {
        
        // Parses the slot number after the scheme; a non-numeric suffix yields -1 and is ignored.
        // Discarding only marks the slot free, and its native memory stays allocated for reuse.
        if (StringUtils.startsWith(strFilepath, BUFFER_SCHEME)) {
            String strIndex = (strFilepath.substring(BUFFER_SCHEME.length()));
            int iIndex = StringUtils.toint(strIndex, -1);
            if (iIndex >= 0) {
                g_arrNdkBufferCountUsed[iIndex] = 0;
            }
        }
        // Delete from SD
        else if (strFilepath != null){

            final File f = new File(strFilepath);
            File fDir = f.getParentFile();
            
            // The parent directory is handed to FileUtils.deleteEmptyDirectoryAndUp only after the
            // file itself was deleted.
            if (f.delete()) {
                FileUtils.deleteEmptyDirectoryAndUp(fDir, 3);
            }
        }
        
    }
    
    //-------------------------------------------------------------------------
    static synchronized boolean commitFileOrBuffer(String strFilepath, RecordStatus rstat) throws Exception {
        
        boolean bOk = false;
        
        if (StringUtils.startsWith(strFilepath, BUFFER_SCHEME)) {
            String strIndex = (strFilepath.substring(BUFFER_SCHEME.length()));
            int iIndex = StringUtils.toint(strIndex, -1);
            if (iIndex >= 0) {
                // A length of 0 means the slot was already freed or committed, so the method
                // returns false.
                final int iLength = g_arrNdkBufferCountUsed[iIndex];
                if (iLength > 0) {
                    String strFilepathOrig = g_arrNdkBufferRealFilepaths[iIndex];
                    // The final path is the stored path with ".tttemppp" removed, for example
                    // "clip/001.tttemppp.jpg" becomes "clip/001.jpg".
                    String strFilePathOld = strFilepathOrig.replace(".tttemppp", "");
                    
                    OutputStream os = null;
                    try {
                        // The scratch array is at least the slot capacity, so any stored length
                        // fits.
                        byte[] buf = ResourceUtils.getArrayMinSize(NDK_BUFFER_MAX_JPEG_BYTES);
                        NativeLib.getNativeLib().ndk_copyFromNdk(buf, 0, g_arrNdkBufferPointers[iIndex], 0, iLength);
                        
                        
                        // Make sure out folder exists
                        {
                            final File fDir = (new File(strFilePathOld)).getParentFile();
                            if (!fDir.exists()) {
                                if (!fDir.mkdirs()) {
                                    bOk = false;
                                    // Returns false from inside the try block; the finally block
                                    // still frees the slot, so this frame is lost.
                                    return bOk;
                                }
                            }
                        }
                        
                        os = new FileOutputStream(strFilePathOld);
                        os.write(buf, 0, iLength);
                        
                        // Counted only after the write call has completed without throwing.
                        g_lBytesWritten += iLength;
                        
                        bOk = true;
                    }
                    catch (Exception e) {
                        rstat.getLogger().logError("RecordMode", "write final file failed"+strFilePathOld, e);
                        
                        CloseUtils.close(os); os = null;
                        try { (new File(strFilePathOld)).delete(); } catch (Exception e2) {}
                        
                        throw e;
                    }
                    finally {
                        CloseUtils.close(os);
                        
                        
                        // Runs on success, on exception and on early return, so a slot is never
                        // committed twice and is always reusable afterwards.
                        g_arrNdkBufferCountUsed[iIndex] = 0;
                    }
                }
            }
        }
        // Rename on SD
        else if (strFilepath != null){

            final File f = new File(strFilepath);
            String strFilePathOld = strFilepath.replace(".tttemppp", "");
            File fNew = new File(strFilePathOld);
            
            // Temp files written directly are finalized by renaming them; the byte total grows
            // only when the rename succeeds.
            bOk = f.renameTo(fNew);
            
            if (!bOk) {
                rstat.getLogger().logError("RecordMode", "rename final file failed"+strFilePathOld, null);
            }
            else {
                g_lBytesWritten += fNew.length();
            }
        }
        
        
        return bOk;
    }

}
