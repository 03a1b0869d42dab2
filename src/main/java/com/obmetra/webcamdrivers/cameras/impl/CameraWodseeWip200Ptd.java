/*
 * Drives a family of IP cameras that share one binary video protocol and an HTTP control
 * interface. getBitmap opens a socket to the camera's video port, logs in, selects a stream, then
 * reads framed packets: video packets are decoded into a Bitmap and audio packets are pushed to
 * the playback object. If the socket cannot be opened on the first try, the class switches for
 * good to fetching JPEG snapshots over HTTP. The video socket is kept open between calls while
 * frames keep arriving and is closed on failure or loss of focus. Pan, zoom, focus, iris, patrol
 * and presets are sent as HTTP GET requests whose form depends on the PTZ type chosen in the
 * constructor, and RecordPart sends microphone audio to the camera over a second socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

// seems to be MPEG4, Wodsee WIP-200-PTD
public class CameraWodseeWip200Ptd extends CameraStubMpeg4 {
	/**
	 * Passed unchanged to the provider stub as the capability value for every model this class
	 * serves.
	 */
	final static int CAPABILITIES = 53533;
    public final static String CAMERA_WODSEE_WIP200 = "Wodsee WIP200-PTD";

    /**
     * The constructor compares the configured make/model against these strings; only three of them
     * select the newer PTZ URL set.
     */
    public final static String CAMERA_FLOUREON_BT_IPD = "Floureon BT-HD51F/IPD-L26Y02";
	public final static String CAMERA_ZONEWAY_NC740 = "Zoneway NC740";
    public final static String CAMERA_IPCC_9610_V2 = "IPCC-9610 v2";
    public final static String CAMERA_IPCC_9610 = "IPCC-20xx/23xx/96xx";
    public final static String CAMERA_IPCX_57S = "IPCX-57S";

	/**
	 * Declares one user-editable port override named VIDEO, which getVideoPort reads to replace
	 * the port scraped from the camera's web pages.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
        public boolean isDvr() {
            return false;
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field. Video port must be same on LAN and WAN side.";
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int iIndex) {
            return "VIDEO";
        }
	}
	
	/**
	 * Each entry maps another vendor's model onto one of the model strings above, so that model
	 * gets the same PTZ type and protocol handling.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Zoneway", "Zoneway NC870", CAMERA_ZONEWAY_NC740),
            new CameraProviderInterface.CompatibleMakeModel("HaiwVision", "HaiwVision HWV-PTZ08-1080P", CAMERA_IPCC_9610_V2),
            new CameraProviderInterface.CompatibleMakeModel("iSeetec", "iSeetec INP6C10XC20", CAMERA_IPCC_9610_V2),
            new CameraProviderInterface.CompatibleMakeModel("Cantonk", "Cantonk IPD-L23Y02-BS", CAMERA_IPCC_9610_V2),
		};
	}
	
    final static String URL_PATH_IMAGE = EncodingUtils
            .decodeVar("_.-*U2I4Yfelg5UzALNFUsG2hJPF8oUzxIP0Iu");
	
	/**
	 * Video socket reused across getBitmap calls; it is null whenever no session is open, and a
	 * null value makes the next call log in again.
	 */
	Socket _sData;

	public CameraWodseeWip200Ptd(CameraProviderInterface context,
			String strUrlRoot, String strUser, String strPass) {
		super(context, strUrlRoot, strUser, strPass);
		
		setCodec(0, 0);

        String strCam = context.getCameraMakeModel();

        // Only these three models use the setPTZCfg URLs; every other model, including the default
        // Wodsee one, uses PTZSet.
        if (CAMERA_IPCX_57S.equals(strCam) || CAMERA_IPCC_9610_V2.equals(strCam) || CAMERA_FLOUREON_BT_IPD.equals(strCam)) {
            _iPtzType = PTZ_TYPE_NEW_PTZ_CAM;
        } else {
            _iPtzType = PTZ_TYPE_OLD_PTZ_CAM;
        }
	}
	
	/**
	 * Reads one framed packet: a 12-byte header starting with 'I','N','F', the packet type in byte
	 * 3 and the payload length as a big-endian int at offset 8, followed by the payload read into
	 * bufSrc from index 0. It returns -1 if the header is short or the magic is missing, -2 for a
	 * zero or negative length, -9 if the payload would not fit in bufSrc, and otherwise the count
	 * from readIntoBuffer.
	 */
	static int getPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType) throws IOException {
        byte[] readBuf = ResourceUtils.getReadBuf();
        
    	int iRealRead = ResourceUtils.readIntoBuffer(is, readBuf, 0, 12);
    	if(iRealRead >= 12 && readBuf[0] == 'I' && readBuf[1] == 'N' && readBuf[2] == 'F') {
    		int iType = readBuf[3];
    		// The type is reported before the length is checked, so a caller can see the type even
    		// when the method returns -2 or -9.
    		if(pType != null) {
    			pType.set(iType);
    		}

    		int iTotalLen = ByteUtils.convert4BytesBigEndianToInt(readBuf, 8);
    		if(iTotalLen <= 0) {
    			return -2;
    		} else if(iTotalLen > bufSrc.length) {
    			return -9;
    		} else {
    			return ResourceUtils.readIntoBuffer(is, bufSrc, 0, iTotalLen);
    		}
    	}
    	
    	return -1;
	}
	
	// bType is the packet type: 1 login, 3 stream selection, 7 audio config, 4 audio, 6 video
	static int initPacket(byte[] buf, byte bType, int iDataLength) {
		// Builds a request in buf as the 12-byte template header with the type and payload length
		// written over it, then zeroes the payload so only the bytes the caller sets are non-zero.
		// The return value is the number of bytes to send; for example, a login with 128 payload
		// bytes gives 12 + 128 = 140.
		System.arraycopy(DATA_HEADER_TEMPLATE, 0, buf, 0, DATA_HEADER_TEMPLATE.length);
		buf[3] = bType;
		ByteUtils.writeIntTo4BytesBigEndian(iDataLength, buf, 8);
		Arrays.fill(buf, DATA_HEADER_TEMPLATE.length, DATA_HEADER_TEMPLATE.length + iDataLength, (byte) 0);
		
		return DATA_HEADER_TEMPLATE.length + iDataLength;
	}

	/**
	 * Zero-based stream index taken from the Ch.# field; it is set when a session is opened and
	 * later sizes the receive buffer.
	 */
	int _iCamInstance;
	/**
	 * -1 means not yet decided, 1 means always use the HTTP snapshot path, 0 means use the video
	 * socket; it is only changed after the first failed connect.
	 */
	int _iForceJpeg = -1;

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bVideo) {
		Bitmap bmpFrame = null;

        // A forced-JPEG camera skips the socket path entirely and falls through to the snapshot
        // request below.
        if(bVideo && _iForceJpeg != 1) {
			bmpFrame = getLastFrameFromAudioFfmpeg();
			if(bmpFrame != null) {
				return bmpFrame;
			}

            try {
            	// Captured before connecting so that the loop below knows this is the first read
            	// after a fresh login.
            	boolean bIsNewConnection = (_sData == null);
                if (_sData == null) {
                    int iVideoPort = getVideoPort();
                    if (iVideoPort <= 0) {
                        return null;
                    }

                    Ptr<String> pHost = new Ptr<String>();
                    Ptr<Boolean> pUseSsl = new Ptr<Boolean>();
                    WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, pUseSsl);
                    // The video port is resolved through getRealPort together with the SSL flag
                    // parsed from the root URL, so that TLS is used if the root URL uses it.
                    iVideoPort = WebCamUtils.getRealPort(iVideoPort, pUseSsl);
                    
                    try {
                    	_sData = WebCamUtils.createSocketAndConnect(pHost.get(), iVideoPort, pUseSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT); // not sure why READ_TIMEOUT vs CONN_TIMEOUT
                    }
                    catch(Exception e) {
                    	// The failed connect leaves _sData null, so the first failure sets
                    	// _iForceJpeg to 1 and the recursive call goes straight to the snapshot
                    	// path. Later failures return null because the flag is no longer negative.
                    	if(_iForceJpeg < 0) {
	                    	_iForceJpeg = (_sData == null) ? 1 : 0;
	                    	if(_iForceJpeg == 1) {
	                    		return getBitmap(iWidth, iHeight, bVideo);
	                    	}
                    	}
                    	return null;
                    }
                    
                    // send 2 packets to receive video frames

                    InputStream isData = _sData.getInputStream();
                    OutputStream osData = _sData.getOutputStream();

                    byte[] readBuf = ResourceUtils.getReadBuf();

                    int iRealRead;
                    // send login packet
                    int iTotalLen = initPacket(readBuf, (byte) 0x1, 128);

                    // creds for initial packet
                    byte[] dat = getUsername().getBytes();
                    // Login payload layout: username bytes start at offset 12 with their length
                    // stored at 28, and password bytes start at 44 with their length stored at 60,
                    // leaving 16 bytes for each.
                    System.arraycopy(dat, 0, readBuf, 12, dat.length);
                    readBuf[28] = (byte) dat.length;

                    dat = getPassword().getBytes();
                    System.arraycopy(dat, 0, readBuf, 44, dat.length);
                    readBuf[60] = (byte) dat.length;
                    
                    readBuf[64] = (byte) 0x0F; 

                    osData.write(readBuf, 0, iTotalLen);
                    // Any positive payload length in the reply counts as a successful login; a
                    // missing, malformed or empty reply ends the attempt, and the finally block
                    // closes the socket.
                    iRealRead = getPacket(isData, readBuf, null);
                    if (iRealRead > 0) {
                        // login successful
                    } else {
                        return null;
                    }

                    iTotalLen = initPacket(readBuf, (byte) 0x3, 24);

                   // An empty or non-numeric Ch.# field defaults to 2, giving instance 1, so byte
                   // 14 below becomes 5.
                   _iCamInstance = StringUtils.toint(m_strCamInstance, 0x2) - 1;

                    if(!bVideo) {
                    	_iCamInstance = 1;
                    }
                    
                    // choose base stream
                    readBuf[12] = (byte)0x4; // not sure where else will be... base stream id ex. 4, 5
                    readBuf[13] = (byte)0x3;
                    readBuf[14] = (byte) ((_iCamInstance + 4) & 0xff); // offset instance to stream # ex 1 ->  5, 2 -> 6
                    readBuf[15] = 0x1;
                    
                    osData.write(readBuf, 0, iTotalLen);
                }
                
                if (_sData != null) {
                    InputStream inputStream = _sData.getInputStream();

                    // Instance 1 gets a 150 KB (153600-byte) frame buffer and every other instance
                    // gets 200 KB; a packet larger than the buffer makes getPacket return -9 and
                    // ends the loop.
                    int iBufLen = ((_iCamInstance == 1) ? 150 : 200) * 1024;
                    
                    ByteBuffer bbSrc = getVideoByteBuffer(iBufLen);
                    byte[] bufSrc = bbSrc.array();
                    Ptr<Integer> pType = new Ptr<Integer>();

                    int iRealRead;
                	final int MAX_TRIES = 50;
                // At most 50 packets are read per call, so a run of audio or skipped packets
                // cannot block the caller forever; the loop also stops when the worker thread is
                // cancelled.
                for (int iFrame = 0; iFrame < MAX_TRIES && !WebCamUtils.isThreadCancelled(); iFrame++) {
                	iRealRead = getPacket(inputStream, bufSrc, pType);
                    if (iRealRead < 0) {
                        break;
                    } else {
                        int iType = pType.get();
                        if (iType == 6) {
                            // on a new connection, frames flagged with 0x61 are skipped
                        	if(bIsNewConnection && bufSrc[4] == 0x61) {
                        		;
                        	} else {
                        		// The video payload starts 0x18 bytes into the packet, so the
                        		// decoder gets iRealRead - 24 bytes starting at that offset.
                        		bmpFrame = decodeVideoFrame(bbSrc, 0x18, iRealRead - 0x18, iWidth, iHeight);
                        		if(bmpFrame != null) {
                        			break;
                        		}
                        	}
                        } else if (iType == 4) {
    						// Audio packets arriving on the video socket are forwarded under the
    						// audio lock, and only when the current audio object is an
    						// AudioPushBlocks, such as the one createAudio builds.
    						synchronized (_audioLock) {
    							if (_audio != null && _audio instanceof AudioPushBlocks) {
    								AudioPushBlocks audio = (AudioPushBlocks) _audio;
    								audio.addPlaybackBlock(bufSrc, 0x18, iRealRead - 0x18);
    							}
    						}
                        }
                    }
                }
                }
            } catch (OutOfMemoryError e) {
            	LastBitmapCache.clearCache();
            	System.gc();
                Log.e(TAG, "OutOfMemoryError", e);
            } catch (Exception e) {
                Log.d(TAG, "failed to get frame", e);
            } finally {
                // The socket stays open only after a successful video frame, so the next call
                // continues reading the same stream without logging in again; an error or an empty
                // result closes it.
                if (!(bmpFrame != null && bVideo)) {
                    disconnect();
                }
            }

            return bmpFrame;
        }
        
    	// Snapshot path, used when a still image is requested or when _iForceJpeg is 1: an
    	// authenticated HTTP fetch of the image URL, scaled down according to the current scale
    	// state.
    	final String strAction = URL_PATH_IMAGE;
    	String strUrlImage = m_strUrlRoot + strAction;

    	int iQualityScale = getScaleState().getScaleDown(bVideo);
    	
        bmpFrame = WebCamUtils.loadWebCamBitmapManual(strUrlImage, getUsername(), getPassword(), iQualityScale);
        return bmpFrame;
	}
    
    /**
     * Safe to call repeatedly, because the field is cleared after closing.
     */
    void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
    }
    
    int _iPtzType;

    final static int PTZ_TYPE_OLD_PTZ_CAM = 1;
    final static int PTZ_TYPE_NEW_PTZ_CAM = 2;
    
    /**
     * Returns the video port cached in HostInfo for this URL root and class, and fills the cache
     * on the first call or while the cached value is zero or negative.
     */
    int getVideoPort() {
		int iVideoPort;
        HostInfo host = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	if(host._iMediaPort <= 0){
			{
				// The port is scraped from the network settings page, and the root page is tried
				// if that returns nothing.
				String strUrlInfo = m_strUrlRoot + "/browse/settings/network.asp";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrlInfo, getUsername(), getPassword(), 15000);
	
                if (StringUtils.isEmpty(strHtml)) {
    				strUrlInfo = m_strUrlRoot + "/browse/top/roottop.asp";
    				strHtml = WebCamUtils.loadWebCamTextManual(strUrlInfo, getUsername(), getPassword(), 15000);
                }
	
				// First narrows the HTML to the text after id="videoPort" up to the next '/', then
				// takes the value="..." attribute from it; any failure yields -1.
				String str = StringUtils.getValueBetween(strHtml, "id=\"videoPort\"", "/");
				str = StringUtils.getValueBetween(str, "value=\"", "\"");
				iVideoPort = StringUtils.toint(str, -1);
			}
			
			{
				// A positive user override always replaces the scraped value.
				int iUserVideoPort = StringUtils.toint(getPortOverrides().get("VIDEO"), -1);
				if (iUserVideoPort > 0) {
					iVideoPort = iUserVideoPort;
				}
				
				// A -1 result is cached as well, but because the check above tests for <= 0, the
				// next call scrapes again.
				host._iMediaPort = iVideoPort;
			}
		}
    	
    	return host._iMediaPort;
    }
    
	@Override
	public boolean gotoPreset(int iPreset1Based) {
		// The camera numbers presets from zero, so preset 1 is sent as presetNum=0; flag=4 recalls
		// a preset and flag=3 in setPreset stores one. Any non-null response counts as success.
		String strGetUrl = m_strUrlRoot + "/form/presetSet?flag=4&existFlag=1&language=cn&presetNum=" + (iPreset1Based - 1);
		String strHtml = WebCamUtils.loadWebCamTextManual(strGetUrl, getUsername(), getPassword(), 15000);
		
		return strHtml != null;
	}
	
	@Override
	public boolean setPreset(int iPreset1Based) {
		String strUrl = m_strUrlRoot + "/form/presetSet?flag=3&existFlag=1&language=cn&presetNum=" + (iPreset1Based - 1);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return strHtml != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean ret = false;

        String strUrl = null;
        
        // Command codes: 1 up, 2 down, 3 left, 4 right. The newer URL set uses speed 1 and the
        // older one uses speed 2; any other direction leaves strUrl null and returns false.
        if (_iPtzType == PTZ_TYPE_NEW_PTZ_CAM) {
            switch (pan) {
                case Left: {
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
                    break;
                }
                case Right: {
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
                    break;
                }
                case Up: {
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
                    break;
                }
                case Down: {
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
                    break;
                }
            }
        } else {
            switch (pan) {
                case Left: {
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
                }
                case Right: {
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
                }
                case Up: {
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
                }
                case Down: {
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
                }
            }
        }

        if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = strHtml != null;
		}

		return ret;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
	    String strUrl = null;
        // Releasing any direction sends command 0, which stops motion, in the URL form that
        // matches the PTZ type.
        if (_iPtzType == PTZ_TYPE_NEW_PTZ_CAM) {
            strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
        } else {
            strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
        }

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		boolean ret = false;
		if(strHtml != null) {
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean ret = false;

        String strUrl = null;
        // Zoom in is command 13 and zoom out is command 14, sent on the same endpoints as pan.
        if (_iPtzType == PTZ_TYPE_NEW_PTZ_CAM) {
            switch (dir) {
                case IN:
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                    break;
                case OUT:
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                    break;
            }
        } else {
            switch (dir) {
                case IN:
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
                case OUT:
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
            }
        }

        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            ret = strHtml != null;
        }

		return ret;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        String strUrl = null;
        if (_iPtzType == PTZ_TYPE_NEW_PTZ_CAM) {
            // The stop request for zoom is command 0, the same as pan key-up.
            strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=3&tiltSpeed=3&focusSpeed=2&zoomSpeed=0";
        } else {
            strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
        }

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		boolean ret = false;
		if(strHtml != null) {
			ret = true;
		}
		
		return ret;
	}
	
	///
	
    final static byte DATA_HEADER_TEMPLATE[] = { 'I', 'N', 'F', (byte) 0x01, 0x00, (byte) 0x01, 0x00, (byte) 0x01, 0x00, 0x00,
        0x00, (byte) 0x80 };
    
    @Override
    public void lostFocus() {
    	// The video socket is closed before the base class handles loss of focus, so the next
    	// getBitmap logs in again.
    	disconnect();
    	super.lostFocus();
    }
    
    /**
     * Captures microphone audio and streams it to the camera on its own socket to the video port.
     * Each recordSocketPlay call opens the recorder and the session if needed, then sends one
     * block of 256 samples.
     */
    public static class RecordPart implements AudioStub.RecordOnlyDelegate {
		/**
		 * Samples read and sent per call; it is also the lower limit for the AudioRecord buffer
		 * size.
		 */
		final static int PACKET_SIZE = 256;
    	AudioStub _parent;
    	String _strIp;
    	int _iVideoPort;
		String _strUsername;
		String _strPassword;
		
		public RecordPart(AudioStub parent, String strIp, int iVideoPort, String strUsername, String strPassword) {
			_parent = parent;
			_strIp = strIp;
			_iVideoPort = iVideoPort;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}
    	
		Socket _recordSocket = null;
		InputStream _recordInputStream = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;

		@Override
		public void recordAudioInitialize(AudioStub audio) {
			
		}
		
		short[] _record_in_buf;
		byte[] _record_out_buf;
		int _recMinSize;
		NativeLib _recordNativeLib;
		
		/**
		 * Header sent unchanged in front of every 256-byte encoded block, so each write to the
		 * socket is 36 + 256 = 292 bytes.
		 */
		final static byte[] AUDIO_PREFIX = {
            'I', 'N', 'F', 0x07, 0x00, 0x01, 0x00, 0x01,
            0x00, 0x00, 0x01, 0x18, (byte) 0xd3, 0x02, 0x01, 0x00, 
            0x1f, 0x40, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 
            0x00, 0x00, 0x01, 0x00, (byte)0xfc, (byte)0xda, 0x19, 0x1a, 
            0x00, 0x00, 0x00, 0x00
		};

		@Override
		public boolean recordSocketPlay() throws Exception {
			// The recorder is set up only while no socket exists, so a reconnect after
			// recordSocketStop reuses an AudioRecord that is still running.
			if (_recordNativeLib == null) {
				_recordNativeLib = NativeLib.getNativeLib();
			}

			if (_recordSocket == null) {
				if (_record == null) {
					// The recorder runs at 8000 Hz, mono, 16-bit PCM, with a buffer of at least
					// 256 bytes; if it fails to initialise it is released and the call returns
					// false.
					_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					_recMinSize = Math.max(PACKET_SIZE, _recMinSize);

					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
				}
			}
			
			if(_recordSocket == null) {
				Ptr<Boolean> pUseSsl = new Ptr<Boolean>();
				int iRealPort = WebCamUtils.getRealPort( _iVideoPort, pUseSsl);
				// The same username/password login as the video path is performed, with a 15 s
				// read timeout.
				_recordSocket = WebCamUtils.createSocketAndConnect(_strIp, iRealPort, pUseSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
				_recordInputStream = _recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();
				
				final int AUTH_LEN = 128;
                byte[] readBuf = ResourceUtils.getReadBuf();
                int iTotalLen = initPacket(readBuf, (byte) 0x1, AUTH_LEN);

                byte[] dat = _strUsername.getBytes();
                System.arraycopy(dat, 0, readBuf, 12, dat.length);
                readBuf[28] = (byte) dat.length;

                dat = _strPassword.getBytes();
                System.arraycopy(dat, 0, readBuf, 44, dat.length);
                readBuf[60] = (byte) dat.length;
                
                readBuf[64] = (byte) 0x0F;
                
                _recordOutputStream.write(readBuf, 0, iTotalLen);
                int iRealRead = getPacket(_recordInputStream, readBuf, null);
                if (iRealRead > 0) {
                    // login successful
                } else {
                	return false;
                }

                // After login, a type-7 packet with payload bytes 04 02 01 00 is sent, and a reply
                // with a positive length is required before any audio is sent.
                final int AUDIO_CONFIG_LEN = 24;
				iTotalLen = initPacket(readBuf, (byte) 0x7, AUDIO_CONFIG_LEN);

                readBuf[12] = 0x04;
                readBuf[13] = 0x02;
                readBuf[14] = 0x01;
                readBuf[15] = 0x00;
                
                _recordOutputStream.write(readBuf, 0, iTotalLen);
                iRealRead = getPacket(_recordInputStream, readBuf, null);
                if (iRealRead > 0) {
                    // reply received
                } else {
                	return false;
                }
			}

            // Reads up to 256 samples; a short read sends nothing but still returns true, so the
            // caller keeps calling.
            int r = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);

            if(r == PACKET_SIZE) {
	            // G.711 µ-law encoding gives one byte per sample, so 256 samples become 256 bytes
	            // in _record_out_buf.
	            _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, r, _record_out_buf);
	            _recordOutputStream.write(AUDIO_PREFIX);
	            _recordOutputStream.write(_record_out_buf, 0, r);
            }
            
            return true;
		}
		
		@Override
		public void recordSocketStop() {
			// Closes the output stream and the socket and clears them, so the next
			// recordSocketPlay performs the full login and configuration again.
			if(_recordOutputStream != null || _recordSocket != null) {
	            CloseUtils.close(_recordOutputStream); _recordOutputStream = null;
	            CloseUtils.close(_recordSocket); _recordSocket = null;
			}
		}
		

		@Override
		public void recordAudioDispose() {
			// Exceptions from stop and release are ignored, so dispose always clears _record.
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				}
				catch (Exception ex) {

				}
				_record = null;
			}
		}
    }
    
	@Override
	public AudioStub createAudio() {
		// Playback takes G.711 blocks that getBitmap pushes from type-4 packets; the record
		// delegate is attached only if the root URL parses.
		AudioStub audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 1024);

		try {
			URL url = new URL(m_strUrlRoot);
			String strIp = url.getHost();

			// getVideoPort may load camera web pages here if the port is not yet cached.
			RecordPart part = new RecordPart(audio, strIp, getVideoPort(), getUsername(), getPassword());
			((AudioPushBlocks)audio).setRecordOnlyDelegate(part);
		}
		catch (Exception ex) {

		}

		return audio;
	}
	
	///////////////////////////////////////////
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
        ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS
	};
	
	/**
	 * Submenu returned by getExtraButtonList when the PATROL_OPTIONS button is pressed; any other
	 * label returns null.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]{
        ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] ret = null;
		
		if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			ret = g_extraLabelsPatrol;
		}

		return ret;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;
		String strUrl = null;

		switch (extra) {
			case FOCUS_DECR: {
			    // Focus and iris use commands 9 to 12 on the same endpoints and speed values as
			    // pan, chosen by the PTZ type.
			    if (_iPtzType == PTZ_TYPE_NEW_PTZ_CAM) {
    				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=11&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			    } else {
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=11&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }
				break;
			}
			case FOCUS_INCR: {
                if (_iPtzType == PTZ_TYPE_NEW_PTZ_CAM) {
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=12&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=12&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }

				break;
			}
			case IRIS_DECR: {
                if (_iPtzType == PTZ_TYPE_NEW_PTZ_CAM) {
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=10&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=10&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }

				break;
			}
			case IRIS_INCR: {
                if (_iPtzType == PTZ_TYPE_NEW_PTZ_CAM) {
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=9&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=9&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }

				break;
			}
			// Patrol uses one URL for both PTZ types; STOP sends command 0 to halt it.
			case PATROL: {
                strUrl = m_strUrlRoot + "/form/setSpecialFunc?flag=2&command=1";
				break;
			}
            case STOP: {
                if (_iPtzType == PTZ_TYPE_NEW_PTZ_CAM) {
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }

                break;
            }
		}
		
		// A label with no case leaves strUrl null and returns false without any request.
		if(strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strHtml != null) {
				bRet = true;
			}
		}

		return bRet;
	}
}
