/*
 * Fetches one still frame from a camera over a raw TCP connection. It connects to the configured
 * host on a fixed port and sends a fixed-size login block with the username, password and camera
 * index written into it. It then checks the first reply and copies an H.264 still fragment into a
 * temporary ".raw" file. A native decoder turns that file into a ".bmp", which BitmapFactory loads
 * with a scale-down that depends on visibility. The socket exchange is serialized across all
 * instances by locking the class, and native decoding by locking WebCamUtils.class. The temporary
 * name is borrowed from H264Utils and handed back in the finally block on every path that borrowed
 * it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraEavsPhonePort extends CameraInterface.Stub 
{
    final static int    CAPABILITIES    = 17;
    static final String TAG             = CameraEavsPhonePort.class.getSimpleName();
    static final int    DEFAULT_PORT    = 2003;

    public final static String CAMERA_EAVS            = "EAVS-1204/1208 Phone Port";


    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[]
        {
            new CameraProviderInterface.CompatibleMakeModel("Android", "QQEye", CAMERA_EAVS),
        };
    }

    /**
     * Template for the 116-byte login request. getBitmap copies it into the read buffer and then
     * writes the username from offset 60, the password from offset 92 and the camera index at byte
     * 113; the template bytes from 60 to 91 are zero, so the username lands in blank space.
     */
    static final byte[] LOGIN_BLOCK =  new byte[116];
    static
    {
        LOGIN_BLOCK[3]  = 112;
        LOGIN_BLOCK[4]  = 1;
        LOGIN_BLOCK[8]  = 40;
        LOGIN_BLOCK[10] = 4;
        LOGIN_BLOCK[12] = 3;
        LOGIN_BLOCK[14] = 7;
        LOGIN_BLOCK[16] = 72;
        LOGIN_BLOCK[18] = 36;
        LOGIN_BLOCK[20] = 48;
        LOGIN_BLOCK[21] = 48;
        LOGIN_BLOCK[22] = 48;
        LOGIN_BLOCK[23] = 49;
        LOGIN_BLOCK[24] = 48;
        LOGIN_BLOCK[25] = 48;
        LOGIN_BLOCK[26] = 48;
        LOGIN_BLOCK[36] = 77;
        LOGIN_BLOCK[37] = 79;
        LOGIN_BLOCK[38] = 66;
        LOGIN_BLOCK[39] = 73;
        LOGIN_BLOCK[40] = 76;
        LOGIN_BLOCK[41] = 69;
        LOGIN_BLOCK[56] = 41;
        LOGIN_BLOCK[58] = 56;
        LOGIN_BLOCK[108] = 1;
    }
    
    /**
     * Zero-based camera index that is sent in byte 113 of the login block; setCamInstance sets it.
     */
    int m_iCamInstance;
    
    
    public CameraEavsPhonePort(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);

        // initial scaling
        getScaleState().setInitialScaleDown(1, 1);
    }
    
    public void setCamInstance(String strCamInstance)
    {
        super.setCamInstance(strCamInstance);
        // Converts the 1-based instance string to a 0-based index, so "2" becomes 1.
        m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }
    
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Socket          s           = null;
        Bitmap          bitmap      = null;
        String          strTempFilenameRef = null;
        String          strRawFilepath = null;
        
        try
        {
            // Serializes connect, login and read across every instance, so only one exchange with
            // this protocol runs at a time.
            synchronized (CameraEavsPhonePort.class)
            {
                s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream     is = s.getInputStream();
                OutputStream    os = s.getOutputStream();
                
                // The same buffer holds the outgoing login block and then the incoming reply; only
                // the first 116 bytes are written to the socket.
                byte[] bufReadSend = ResourceUtils.getReadBuf();
                System.arraycopy(LOGIN_BLOCK, 0, bufReadSend, 0, LOGIN_BLOCK.length);
                byte[] bufUsername = getUsername().getBytes();
                System.arraycopy(bufUsername, 0, bufReadSend, 60, bufUsername.length);
                byte[] bufPassword = getPassword().getBytes();
                System.arraycopy(bufPassword, 0, bufReadSend, 92, bufPassword.length);
                bufReadSend[113] = (byte)m_iCamInstance;
    
                // send login block
                os.write(bufReadSend, 0, LOGIN_BLOCK.length);

                // read first command
                byte[] bufReadRecv = bufReadSend;
                
                // Reads up to 144 bytes of the first reply. Fewer than 4 bytes, or a zero at byte
                // 2, returns null, and the finally block still closes the socket.
                int iRead = ResourceUtils.readIntoBuffer(is, bufReadRecv, 0, 144);
                if (iRead < 4 || bufReadRecv[2] == 0)
                    return null;
                
                // The borrowed name is the base for both the ".raw" input and the ".bmp" output of
                // the native decoder.
                strTempFilenameRef = H264Utils.borrowTempCacheBitmapFilename();
                strRawFilepath = strTempFilenameRef + ".raw";
                OutputStream os2 = new FileOutputStream(strRawFilepath);
                // Copies one H.264 still fragment from the socket into the raw file; a false
                // result returns null.
                boolean bRet = H264Utils.readAndWriteH264StillFragment(is, os2);
                if (!bRet)
                    return null;
                
                // Closes the socket while still holding the lock, so the next caller can connect.
                // Nulling s stops finally from closing it a second time.
                CloseUtils.close(s);
                s = null;
            }

            String strWriteBmpFileRef = strTempFilenameRef + ".bmp";
            File fileBmp = new File(strWriteBmpFileRef);
            // Deletes any bitmap left from an earlier use of the same borrowed name, so the
            // exists() check below only sees output from this decode.
            fileBmp.delete();
            
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown);
            synchronized (WebCamUtils.class)
            {
                NativeLib nativeLib = NativeLib.getNativeLib();
                // Success needs both a 0 return and an existing output file; otherwise bitmap
                // stays null.
                int iRet = nativeLib.extractRawH264StillToBmp(strRawFilepath, strWriteBmpFileRef, 0);
                if (iRet == 0 && fileBmp.exists())
                {
                    bitmap = BitmapFactory.decodeFile(strWriteBmpFileRef, options);
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            // Drops cached bitmaps and requests garbage collection so that later frames have
            // memory; this call returns null.
            LastBitmapCache.clearCache();
            System.gc();
            
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch (Exception e)
        {
            Log.d(TAG, "failed to get h.264 frame", e);
        }
        finally
        {
            CloseUtils.close(s);

            if (strTempFilenameRef != null)
            {
                H264Utils.returnTempCacheBitmapFilename(strTempFilenameRef);
            }
        }
        
        return bitmap;
    }

    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
    {
        // Probes only the fixed phone port.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        public String getComment() { return "The default Phone Port is " + CameraEavsPhonePort.DEFAULT_PORT + "."; }
        public CameraProviderInterface.PROTOCOL getProtocol()                            { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;                  }
        public String getPortLabel()                                                     { return "Phone Port"; }
        public int getDefaultPort()                                                      { return CameraEavsPhonePort.DEFAULT_PORT;   }
    }
}
