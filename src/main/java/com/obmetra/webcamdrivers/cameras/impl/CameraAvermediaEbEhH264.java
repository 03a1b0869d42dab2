/*
 * Fetches still frames and sends pan and zoom commands for a camera that speaks a raw TCP protocol
 * of text commands. On first use, getBitmap sends NEW_AUTH_PROTOCOL on a throwaway connection to
 * choose between two logins, then keeps one streaming connection in _sData. Each later call sends
 * GET_FRAME on it and decodes the JPEG or H.264 packets that getVideoPacket reads. When the newer
 * path is off, getBitmapOld does the probe and login on a fresh connection per frame and turns the
 * raw payload into a BMP through a temp file and the native library. lostFocus closes _sData, so
 * the next getBitmap repeats the probe and login, and each pan or zoom command uses its own
 * short-lived connection through sendCmd.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Relies on getVideoByteBuffer, setCodec, isCodecInited and decodeVideoFrame inherited from the
 * superclass for the H.264 path.
 */
public class CameraAvermediaEbEhH264 extends CameraStubMpeg4 {
	public static final String CAMERA_AVERMEDIA_EH1008H = "Avermedia EH1008H";
	public static final String CAMERA_AVERMEDIA_IWH5416 = "Avermedia IWH5416";

	/**
	 * Lists a single make/model pairing, which maps to the EH1008H name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Android", "AVer iViewer", CAMERA_AVERMEDIA_EH1008H),
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/**
	 * Capability flags that every CameraProvider of this class hands to the provider stub.
	 */
	final static int CAPABILITIES = 281;
    final static String TAG = CameraAvermediaEbEhH264.class.getSimpleName();

    /**
     * Streaming connection reused across getBitmap calls on the newer path; null means the next
     * call must probe and log in again.
     */
    Socket _sData;
    
    public CameraAvermediaEbEhH264(CameraProviderInterface iface, String strUrlRoot, String strUsername, String strPassword) {
        super(iface, strUrlRoot, strUsername, strPassword);
    }
    
    public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	Bitmap output = null;
        Socket s = null;
        String strTempBmpFilename = null;
        OutputStream osRaw = null;
        try {
        	// probe whether the new auth protocol is supported
        	if (true) {
        		// The probe result picks the login exchange used on the second connection.
        		boolean bNewAuth = false;
        		if (true) {
		            s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		            InputStream is = s.getInputStream();
		            OutputStream os = s.getOutputStream();
		            byte[] buf = ResourceUtils.getReadBuf();
		        	os.write("NEW_AUTH_PROTOCOL".getBytes());
		            int iRead = is.read(buf);
		            // A reply of at least 22 bytes starting with 'O' selects the CLIENT_AUTH
		            // login; any other reply uses the plain GET_VIDEO_START login.
		            if (iRead >= 22 && buf[0] == 'O') {
		            	bNewAuth = true;
		            }
		            CloseUtils.close(s);
		            s = null;
        		}
	            
	            s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	            InputStream is = s.getInputStream();
	            OutputStream os = s.getOutputStream();
	            byte[] buf = ResourceUtils.getReadBuf();
	            // With an empty username or password no login command is sent, and GET_FRAME is
	            // the first command on the connection.
	            if (getUsername().length() > 0 && getPassword().length() > 0) {
		            String basePsw = getPassword();
		            basePsw = EncodingUtils.base64Encode(basePsw.getBytes());
		            // Strips base64 padding: password "abcd" encodes to "YWJjZA==" and is sent as
		            // "YWJjZA". A nonempty password always encodes with some non-'=' character, so
		            // the loop stops before the string is empty.
		            while (basePsw.charAt(basePsw.length() - 1) == '=') {
		            	basePsw = basePsw.substring(0, basePsw.length() - 1);
		            }
		            if (bNewAuth) {
		            	String strCmd = "GET_VIDEO_START " + getUsername() + " " + basePsw + " CLIENT_AUTH";
		            	os.write(strCmd.getBytes());
			            int iRead = is.read(buf);
			            if (iRead >= 14) {
			            	String strChallenge = new String(buf, 0, iRead);
			            	String strResponse = "CLIENT_AUTH_SENDCODE ";
				            // Builds a 37-byte reply: zeroes 48 bytes, copies the 21-character
				            // CLIENT_AUTH_SENDCODE prefix, so the last 16 bytes sent are zeros.
				            Arrays.fill(buf, (byte)0, 32 + 16, (byte)0);
				            System.arraycopy(strResponse.getBytes(), 0, buf, 0, strResponse.length());
			            	os.write(buf, 0, 32 + 5);
			            	iRead = is.read(buf);
			            	// Either 'O' first or 'K' second counts as acceptance; anything else,
			            	// or end of stream, ends with null.
			            	if (iRead >= 0 && (buf[0] == 'O' || buf[1] == 'K')) {
			            		
			            	} else {
					            return null;	            		
			            	}
			            } else {
				            return null;
			            }
		            } else {
		            	String strCmd = "GET_VIDEO_START " + getUsername() + " " + basePsw + " ";
		            	os.write(strCmd.getBytes());
			            int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 128);
			            // Rejects only when readIntoBuffer reports a negative count or when
			            // neither 'O' first nor 'K' second matches.
			            if (iRead < 0 || buf[0] != 'O' && buf[1] != 'K') {
				            return null;
			            }
		            }
	            }
	            // The configured instance is 1-based and the command is 0-based: "3" sends 2, and
	            // the default of 1 sends 0.
	            int iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
            	String strCmd = "GET_FRAME " + iCamInstance + " 0 0 MP w=720 h=576";
            	os.write(strCmd.getBytes());
	            // The 16-byte reply header must have 'M' first or 'P' second; its five characters
	            // from offset 3 hold the length field.
	            int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 16);
	            if (iRead < 0 || buf[0] != 'M' && buf[1] != 'P') {
	            	return null;
	            }
	            String strLength = new String(buf, 3, 5);
	            
	            // get the frame through a temp file
 	            int iLength = StringUtils.toint(strLength) - 16;
	            if (iLength >= 0) {
	            	ResourceUtils.skipBytes(is, 4 + 64 + 64);
	            	iLength -= 4 + 64 + 64;
		            strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
		            String strRawFilepath = strTempBmpFilename + ".raw";
		            osRaw = new FileOutputStream(strRawFilepath);
		            while (iLength > 0) {
		            	iRead = is.read(buf);
		            	if (iRead >= 0) {
		            		osRaw.write(buf, 0, iRead);
		            		iLength -= iRead;
		            	} else {
		            		return null;
		            	}
		            }
		            // The raw file and socket are closed before the native call, so the file is
		            // complete and the connection is not held during conversion.
		            CloseUtils.close(osRaw);
		            osRaw = null;
		            CloseUtils.close(s);
		            s = null;
		            String strBitmapFilepath = strTempBmpFilename + ".bmp";
		            File fBitmap = new File(strBitmapFilepath);
		            // Deleting any earlier BMP ensures that exists() below sees only this
		            // conversion's output.
		            fBitmap.delete();
			        BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
		            // Extraction and decoding run under the WebCamUtils class lock, serialising
		            // them with other code that locks on that class.
		            synchronized (WebCamUtils.class) {
			            NativeLib nativeLib = NativeLib.getNativeLib();
			            int iRet = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
			            if (0 == iRet && fBitmap.exists()) {
			            	output = BitmapFactory.decodeFile(strBitmapFilepath, options);
			            }
		            }
	            }
        	}
        } catch (Exception ex) {
        	Log.d(TAG, "failed to get avermedia eb/eh h.264", ex);
        } finally {
            CloseUtils.close(s);
            CloseUtils.close(osRaw);
            // The temp name is returned whenever it was borrowed, including after early null
            // returns and exceptions.
            if (null != strTempBmpFilename) {
            	H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
            }
        }
        return output;
    }

    /**
     * Reads one reply packet into bufSrc and returns its payload length or a negative code: -1 for
     * a short header or one not starting "OK"/"MP", -2 for an unparsable length, -3 for a failed
     * skip, -9 when the payload exceeds bufSrc, -4 when the payload is cut short. The length field
     * counts the 132-byte header, so an "OK" packet whose field reads "  900" yields 768.
     */
    int getVideoPacket(InputStream is, byte[] bufSrc) throws IOException {
    	int iLength = -1;
        byte[] buf = ResourceUtils.getReadBuf();
    	int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 132);
    	if (iRead < 132 || (!(buf[0] == 'O' && buf[1] == 'K') && !(buf[0] == 'M' && buf[1] == 'P'))) {
    		// invalid header, length stays -1
    	} else {
    		String strLength = new String(buf, 3, 5).trim();
    		iLength = StringUtils.toint(strLength, -1);
    		if (iLength < 0) {
    			// invalid length
    			iLength = -2;
    		} else {
    			iLength -= 132;
    			if (buf[0] == 'M' && buf[1] == 'P') {
    				iRead = ResourceUtils.skipBytes(is, 20 + 26);
    				if (iRead < 0) {
    					return -3;
    				}
    				// Subtracts what skipBytes reports, so an "MP" packet with field 900 leaves
    				// 722 when all 46 bytes are skipped.
    				iLength -= iRead;
    			}
    			if (iLength > bufSrc.length) {
    				// frame too big
	    			iLength = -9;
    			} else {
            		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
            		if (iRead < iLength) {
            			// incomplete frame
            			iLength = -4;
            		}
    			}
    		}
    	}
    	return iLength;
    }

    /**
     * Uses the streaming path when the global flag is on and option bit 32 is clear; otherwise
     * delegates to getBitmapOld.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	Bitmap output = null;
    	if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(32L)) {
	    	try {
				// The probe and login run only while no streaming socket exists; later calls reuse
				// the open connection.
				if (null == _sData) {
		            _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		            InputStream is = _sData.getInputStream();
		            OutputStream os = _sData.getOutputStream();
		            int iRead;
		            byte[] buf = ResourceUtils.getReadBuf();
		            boolean bNewAuth;
		            String strResponse;
		        	
		            os.write("NEW_AUTH_PROTOCOL".getBytes());
		            iRead = is.read(buf);
		            bNewAuth = true;
		            if (iRead >= 22 && buf[0] == 'O') {
		            	bNewAuth = true;
		            } else {
		            	bNewAuth = false;
		            }
		            // Closes the probe connection before the login connection replaces it in
		            // _sData.
		            CloseUtils.close(_sData);
		            
		            _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		            is = _sData.getInputStream();
		            os = _sData.getOutputStream();
		            if (getUsername().length() > 0 && getPassword().length() > 0) {
			            String basePsw = getPassword();
			            basePsw = EncodingUtils.base64Encode(basePsw.getBytes());
			            while (basePsw.charAt(basePsw.length() - 1) == '=') {
			            	basePsw = basePsw.substring(0, basePsw.length() - 1);
			            }
			        	
			            if (bNewAuth) {
			            	String strCmd = "GET_VIDEO_START " + getUsername() + " " + basePsw + " CLIENT_AUTH";
			            	os.write(strCmd.getBytes());
				            iRead = is.read(buf);
				            if (iRead >= 14) {
				            	strResponse = new String(buf, 0, iRead);
				            	strResponse = "CLIENT_AUTH_SENDCODE ";
					            Arrays.fill(buf, (byte)0, 32 + 16, (byte)0);
					            System.arraycopy(strResponse.getBytes(), 0, buf, 0, strResponse.length());
				            	os.write(buf, 0, 32 + 5);
				            	iRead = is.read(buf);
				            	if (iRead >= 0 && (buf[0] == 'O' || buf[1] == 'K')) {
				            		
				            	} else {
						            return null;	            		
				            	}
				            } else {
					            return null;
				            }
			            } else {
			            	String strCmd = "GET_VIDEO_START " + getUsername() + " " + basePsw + " ";
			            	os.write(strCmd.getBytes());
				            iRead = is.read(buf);
				            if (iRead < 12 || buf[0] != 'O' && buf[1] != 'K') {
					            // A reply with 'L' first and 'F' at index 6 records an HTTP 401 in
					            // the last URL response.
					            if (buf[0] == 'L' && buf[6] == 'F') {
					                WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					            }
					            // The finally block still runs; with output null it calls
					            // lostFocus, closing _sData so the next call starts over.
					            return null;
				            }
			            }
			            
		            }
				}
				if (null != _sData) {
		            InputStream is = _sData.getInputStream();
		            OutputStream os = _sData.getOutputStream();
		            // The payload size limit in getVideoPacket is the length of this buffer's
		            // backing array.
		            ByteBuffer bbSrc = getVideoByteBuffer(102400);
		            byte[] bufSrc = bbSrc.array();
		        	
		            int iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
	            	String strCmd = "GET_FRAME " + iCamInstance + " 0 0 MP w=720 h=576";
	            	os.write(strCmd.getBytes());

		            // Reads at most 20 packets for this request. It stops at the first decoded
		            // bitmap, a negative packet result or thread cancellation, and skips packets
		            // whose first bytes match none of the signatures.
		            int iMaxTries = 20;
		            for (int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); ++i) {
		            	int iLength = getVideoPacket(is, bufSrc);
		            	if (iLength < 0) {
		            		break;
		            	}
                        // FF D8 FF marks a JPEG, which is decoded directly at the current
                        // scale-down.
                        if (bufSrc[0] == (byte)0xFF && bufSrc[1] == (byte)0xD8 && bufSrc[2] == (byte)0xFF) {
                        	int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                        	output = WebCamUtils.decodeBitmapFromBuf(bufSrc, iScaleDown);
                        } else if (bufSrc[0] == 0 && bufSrc[1] == 0 && bufSrc[2] == 0 && bufSrc[3] == 1) {
    	        			if (!isCodecInited()) {
    	        				setCodec(0, 0);
    	        			}
                            output = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
                        } else if (bufSrc[0] == 0 && bufSrc[1] == 0 && bufSrc[2] == 1) {
    	        			if (!isCodecInited()) {
    	        				setCodec(1, 0);
    	        			}
                            output = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
                        }
                        if (null != output) {
                        	break;
                        }
		            }
				}
			} catch (Exception ex) {
				Log.d(TAG, "failed to get frame", ex);
			} finally {
				// Drops the streaming socket when no frame came back, the view is hidden or the
				// thread is interrupted; otherwise the connection stays open for the next
				// GET_FRAME.
				if (null == output || !bIsVisible || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
    	} else {
    		// The old path opens and closes its own connections, so _sData is untouched.
    		output = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
    	}
    	return output;
    }

    /**
     * Closing and nulling _sData before the superclass cleanup makes the next getBitmap probe and
     * log in on a new connection.
     */
    @Override
    public void lostFocus() {
    	CloseUtils.close(_sData);
    	_sData = null;
		super.lostFocus();
    }

    /**
     * Writes exactly the first 32 bytes of the command on a new connection and closes it without
     * reading a reply. A command shorter than 32 bytes makes the write throw, which is only
     * logged.
     */
    void sendCmd(String strCmd) {
    	Socket s = null;
    	try {
            s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

            InputStream is = s.getInputStream();
            OutputStream os = s.getOutputStream();
            os.write(strCmd.getBytes(), 0, 32);
            os.flush();
    	} catch (Exception ex) {
    		Log.d(TAG, "failed to command avermedia eb/eh: " + strCmd, ex);
    	} finally {
            CloseUtils.close(s);
    	}
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean output = false;
        String strCmd = null;
        switch (pan) {
        case Left:
        	// The 32 trailing spaces keep the command at least 32 bytes long, so sendCmd's fixed
        	// write fits: "PTZ_Left 1" plus padding is 42 bytes, of which the first 32 are sent.
        	// The instance goes out as configured, not 0-based.
        	strCmd = "PTZ_Left " + getCamInstance() + "                                ";
        	break;
        case Right:
        	strCmd = "PTZ_Right " + getCamInstance() + "                                ";
        	break;
        case Up:
        	strCmd = "PTZ_Up " + getCamInstance() + "                                ";
        	break;
        case Down:
        	strCmd = "PTZ_Down " + getCamInstance() + "                                ";
        	break;
        }
        // A direction without a case leaves strCmd null, so nothing is sent and false is returned.
        if (null != strCmd) {
            sendCmd(strCmd);
            output = true;
        }
        return output;
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean output = false;
        String strCmd = null;
        switch (dir) {
        case IN:
        	// Padded like the pan commands so that sendCmd's 32-byte write fits.
        	strCmd = "PTZ_ZoomIn " + getCamInstance() + "                                ";
        	break;
        case OUT:
        	strCmd = "PTZ_ZoomOut " + getCamInstance() + "                                ";
        	break;
        }
        if (null != strCmd) {
            sendCmd(strCmd);
            output = true;
        }
        return output;
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Passes port -1, the same port value the socket connections in this class use.
        return canConnectPort(tcpProbeInfo, -1, true, false, true) ;
    }

    @Override
    public boolean needsPossibleDeinterlace() {
    	// Every frame from this camera is offered for deinterlacing.
    	return true;
    }

}
