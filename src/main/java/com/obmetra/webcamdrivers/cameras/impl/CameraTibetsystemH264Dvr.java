/*
 * Grabs one still frame from an H.264 DVR over two TCP sockets and decodes it to a Bitmap.
 * getBitmap logs in on the control port, then opens a data port, where it logs in again with text
 * commands, gets a session key, sets up a subsession and requests realtime streaming for one
 * channel. It saves one H.264 fragment to a borrowed temp file, stops streaming and has the native
 * library convert that file to a BMP. The BMP is then decoded at the current scale-down.
 * _hexCamInstance, set by setCamInstance, selects the channel in the streaming command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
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
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Arrays;

public class CameraTibetsystemH264Dvr extends CameraInterface.Stub {

    public static final String CAMERA_HR_DVR = "Tibetsystem H.264 DVR";
    public static final String CAMERA_SWANN_DVR16_8900 = "Swann DVR16-8900";
    public static final String CAMERA_EYEMAX_HX16 = "EYEMAX HX-16 DVR";
    public static final String CAMERA_LG_LE1004 = "LG LE1004";
    
    /**
     * Set by setCamInstance and sent as the video channel flags in the streaming_realtime command.
     */
    String _hexCamInstance;
    
    @Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		_hexCamInstance = CameraHr04Dvr2.getCamInstanceHex(strCamInstance);
	}    
    
    static final int CAPABILITIES = 17;
    /**
     * Provider metadata: the user sets a control port that defaults to 9091, plus one port
     * override named "Data" whatever index is asked for.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return "The default Control Port is " + DEFAULT_PORT + ".";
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
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
        @Override
        public int getPortOverrideCount() {
            return 1;
        }
        @Override
        public String getPortOverrideName(int i) {
            return "Data";
        }
    };

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
    
    static final String TAG = CameraTibetsystemH264Dvr.class.getSimpleName(); 
    static final int DEFAULT_PORT = 9091;
    
    public CameraTibetsystemH264Dvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
    }
    
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}        

    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        
        Bitmap bm = null;
        
        Socket sControl = null;
        Socket sData = null;
        OutputStream osRawFile = null;
        String strRawFilepath = null;
        String strTempBmpFilename = null;
        
        try {
            
            Ptr<String> pHost = new Ptr<String>();
            Ptr<Integer> pPort = new Ptr<Integer>();
            Ptr<Boolean> pUsessl = new Ptr<Boolean>();
            // Host, port and SSL flag come from the URL root, with the provider's default port
            // used when the URL has none.
            int iDefPort = getProvider().getDefaultPort();
            WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefPort, pHost, pPort, pUsessl);

            // Holding the class lock lets only one instance of this driver run the socket session
            // at a time.
            synchronized (CameraTibetsystemH264Dvr.class) {

                sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pUsessl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream isControl = sControl.getInputStream();
                OutputStream osControl = sControl.getOutputStream();
                
                byte[] buf = ResourceUtils.getReadBuf();
                // The control port must send a greeting of at least 8 bytes before anything is
                // written.
                int iNumRead = isControl.read(buf);
                if (iNumRead < 8) {
                    return null;
                }

                Arrays.fill(buf, 0, 8, (byte) 0);
                buf[3] = 2;
                buf[6] = 1;
                osControl.write(buf, 0, 8);
                
                // Credential record: each string's length goes in one byte, followed by three zero
                // bytes and then the string's bytes. For example, user "admin" puts 5 at offset 0
                // and the name at 4..8, so the password length goes at 9 and its bytes start at
                // 13; a 4-byte password makes 17 bytes in all.
                Arrays.fill(buf, 0, 64, (byte) 0);
                byte[] abStr = getUsername().getBytes();
                buf[0] = (byte) abStr.length;
                System.arraycopy(abStr, 0, buf, 4, abStr.length);
                int iOffset = 4 + abStr.length;
                abStr = getPassword().getBytes();
                buf[iOffset] = (byte) abStr.length;
                System.arraycopy(abStr, 0, buf, iOffset + 4, abStr.length);
                iOffset += (4 + abStr.length);
                
                osControl.write(buf, 0, iOffset);

                // The reply to the credentials only has to be non-empty; its content is not
                // checked.
                iNumRead = isControl.read(buf);
                if (iNumRead <= 0) {
                    return null;
                }
                
                // acknowledge with a single zero byte and read the reply
                buf[0] = 0;
                osControl.write(buf, 0, 1);
                iNumRead = isControl.read(buf);
                
                // The data port defaults to the control port plus one (9091 gives 9092), unless
                // the "Data" override holds a number.
                int iDataPort = pPort.get() + 1;
                iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);
                iDataPort = WebCamUtils.getRealPort(iDataPort, pUsessl);
                sData = WebCamUtils.createSocketAndConnect(pHost.get(), iDataPort, pUsessl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                
                InputStream isData = sData.getInputStream();
                OutputStream osData = sData.getOutputStream();
                
                iNumRead = isData.read(buf);
                
                // the data port greeting must be at least 8 bytes and start with "N"
                if (iNumRead < 8 || buf[0] != 'N') {
                    return null;
                }
                
                // The length+1 write sends the zero byte left by the fill as a terminator, as long
                // as the command is shorter than the 64 zeroed bytes.
                Arrays.fill(buf, 0, 64, (byte) 0);
                String strCmd = "login" + '\n' + "id=" + getUsername() + '\n' + "pw=" + getPassword();
                System.arraycopy(strCmd.getBytes(), 0, buf, 0, strCmd.getBytes().length);
                osData.write(buf, 0, strCmd.getBytes().length + 1);
                
                iNumRead = isData.read(buf);
                
                // we expect a "0\n" not sure what it indicates
                if (iNumRead <= 0 || buf[8] != '0') { 
                    return null;
                }
                
                // the session key starts at offset 14 and ends at the next newline
                String strCmdResp = new String(buf, 0, iNumRead);
                // If no newline follows offset 14, substring throws and the catch below turns this
                // into a null result. A key of "0" is reported as HTTP 401.
                int iIdx2 = strCmdResp.indexOf('\n', 14);
                String strKey = strCmdResp.substring(14, iIdx2);
                if (strKey.equals("0")) {
                    WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
                    return null;
                }

                Arrays.fill(buf, 0, 64, (byte) 0);
                strCmd = "subsession_setup" + '\n' + "key=" + strKey;
                System.arraycopy(strCmd.getBytes(), 0, buf, 0, strCmd.length());
                osData.write(buf, 0, strCmd.length() + 1);
                
                iNumRead = isData.read(buf);
                if (iNumRead <= 0 || buf[8] != '0') { 
                    return null;
                }
                
                Arrays.fill(buf, 0, 64, (byte) 0);
                
                // there's a bit mask for each channel
                // channel 0 = 0x1
                // channel 1 = 0x2,
                // channel 2 = 0x4, etc...
                int iDeviceNum = StringUtils.toint(m_strCamInstance,1) - 1;
                int iChanBitmask = 0x1 << iDeviceNum;
                
                strCmd = "streaming_realtime" + '\n' 
                        + "chflags=v0x" + _hexCamInstance + ",a0x0,t0xffffffff,";
                System.arraycopy(strCmd.getBytes(), 0, buf, 0, strCmd.length());
                osData.write(buf, 0, strCmd.length() + 1);

                iNumRead = isData.read(buf);
                if (iNumRead <= 0 || buf[8] != '0') { 
                    return null;
                }
                
                // The borrowed base name must be handed back in finally. The raw H.264 data goes
                // to name.raw and the decoded image to name.bmp.
                strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
                strRawFilepath = strTempBmpFilename + ".raw";
                osRawFile = new FileOutputStream(strRawFilepath);
                if (!H264Utils.readAndWriteH264StillFragment(isData, osRawFile)) {
                    return null;
                }

                // Closing the raw file first makes all fragment bytes reach disk before the native
                // converter reads the file.
                CloseUtils.close(osRawFile);
                osRawFile = null;
                
                Arrays.fill(buf, 0, 64, (byte) 0);
                // Streaming is stopped only after a fragment has been captured; early returns skip
                // this and just close the sockets in finally.
                strCmd = "streaming_stop";
                System.arraycopy(strCmd.getBytes(), 0, buf, 0, strCmd.length());
                osData.write(buf, 0, strCmd.length() + 1);
                
                CloseUtils.close(sData);
                sData = null;
                CloseUtils.close(sControl);
                sControl = null;
            }

            String strBitmapFilepath = strTempBmpFilename + ".bmp";
            File fBitmap = new File(strBitmapFilepath);
            // Deleting any earlier BMP makes the exists() check below depend only on this
            // conversion.
            fBitmap.delete();
            BitmapFactory.Options bmpOptions = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
            // Native decoding is serialized on WebCamUtils.class, a lock separate from the socket
            // session lock above.
            synchronized (WebCamUtils.class) {
                NativeLib nativeLib = NativeLib.getNativeLib();
                int iRet = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
                // The BMP is decoded only when the native call returns 0 and the output file
                // exists; otherwise bm stays null.
                if (iRet == 0) {
                    if (fBitmap.exists()) {
                        bm = BitmapFactory.decodeFile(strBitmapFilepath, bmpOptions);
                    }
                }
            }    
            
        } catch (OutOfMemoryError e) {
            // On out-of-memory the shared bitmap cache is emptied and a GC requested, and the
            // method returns null.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get tibetsystem dvr image", e);
            
        } finally {
            // Releases whatever an early return or exception left open, and gives back the temp
            // filename only if one was borrowed.
            CloseUtils.close(sData);
            CloseUtils.close(sControl);
            CloseUtils.close(osRawFile);
            if (strTempBmpFilename != null) {
                H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
            }
        }
        
        return bm;
    }    

}
