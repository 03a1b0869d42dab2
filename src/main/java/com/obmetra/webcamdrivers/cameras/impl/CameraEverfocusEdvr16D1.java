/*
 * Reads one channel of a multi-channel recorder over two raw TCP sockets kept in the HostInfo
 * looked up by resolved root and class. The call that finds no control socket logs in on the
 * control port with a fixed sequence of 1308-byte messages, each needing a full 1308-byte reply;
 * the fourth reply names the data port, which is then opened before a fifth message completes the
 * login. Data packets carry a channel and a type: video for this instance's channel is decoded,
 * video for other channels is left in that channel's buffer where a call for that channel picks it
 * up first, and audio goes to playback. All socket and buffer access happens while holding the
 * HostInfo monitor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CameraEverfocusEdvr16D1 extends CameraEverfocusEdvr9di {
	public static final String CAMERA_EVERFOCUS_EDVR16D1 = "Everfocus EDVR16D1";
	
	final static int CAPABILITIES = 4113;

	final static int DEFAULT_PORT = 1600;
	final static int MAX_CHANNELS = 16;

	public CameraEverfocusEdvr16D1(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Resolved once through the HTTP 302 redirect and cached; it keys the HostInfo lookup, while
	 * the sockets still connect to m_strUrlRoot.
	 */
	String _strRealUrlRoot;
	
	/**
	 * Created on first use and kept per instance, so each channel has its own decoder while socket
	 * state lives in HostInfo.
	 */
	Mpeg4Utils.VideoDecoderWrapper _decoder;

	// trailers placed at offset 1280 of each 1308-byte control message
	static final byte[] LOGIN_USERNAME_POSTFIX = new byte[] { 0,0, 4,2, -68,-48,-114,-36,-101,122,78,-8,-16,124,-29,31,-14,20,-116,101, '0','7','1','6','2','1','0','4' };
	static final byte[] LOGIN_PASSWORD_POSTFIX = new byte[] { 0,0, 5,2, -100,-93,57,-5,96,-6,58,54,105,-29,98,-110,-116,-71,-79,14, '0','7','1','6','2','1','0','4' };
	static final byte[] CONTROL_MISC_1_POSTFIX = new byte[] { 0,0, 13,2, 76,-21,-120,38,123,50,30,-110,16,100,127,34,-121,-46,-102,49, '0','0','0','0','1', 0,0,0 };
	/**
	 * Each postfix is 28 bytes, so when written at offset 1280 it ends exactly at byte 1308; apart
	 * from the credentials, this prefix is the only field placed at offset 0.
	 */
	static final byte[] CONTROL_MISC_2_PREFIX = new byte[] { -1,-1,-1,-1 };
	static final byte[] CONTROL_MISC_2_POSTFIX = new byte[] { 0,0, 1,1, 59,102,-121,-68,64,11,-17,-9,112,-23,-5,69,-26,-69,116,105, '0','7','1','6','2','1','0','4' };
	static final byte[] CONTROL_MISC_3_POSTFIX = new byte[] { 0,0, 3,2, 28,-61,95,8,-89,39,-104,82,-56,77,102,1,-116,84,-74,-128, '0','0','0','0','1', 0,0,0 };
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		
		if (_strRealUrlRoot == null)
			output = null;
		else {
			HostInfo hi = HostInfo.getHostInfo(_strRealUrlRoot, getClass());
    		
        	synchronized (hi) {
                try {
                	if (_decoder == null)
                		_decoder = new Mpeg4Utils.VideoDecoderWrapper();
                	
                	// use a frame already buffered for this channel by another camera's read
                	HostInfo.PerChannel pc = hi.getPerChannel(MAX_CHANNELS, _iCamInstance);
                	
                	// The length is cleared whatever the decode result, so a buffered frame is
                	// never decoded twice; on failure the call falls through to the sockets. The
                	// early return still passes through finally, which does not disconnect because
                	// output is set.
                	if (pc._data != null && pc._dataLength > 0) {
    					output = _decoder.decodeVideoFrame(pc._dataDirect, 0, pc._dataLength, iScreenWidth, iScreenHeight);
                    	pc._dataLength = 0;
                    	if (output != null)
                    		return output;
                	}
                	
                	// Also gates the startup packet filter below, so that filter applies to the
                	// call that logs in.
                	boolean bNewConn = hi._sControl == null;
                	if (hi._sControl == null) {
		            	hi._sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		            	
		            	InputStream  isControl = hi._sControl.getInputStream();
		            	OutputStream osControl = hi._sControl.getOutputStream();
		            	
		            	// A single byte arrives before any 1308-byte message: end of stream fails
		            	// the call, and a 0xFF byte records status -9301 in the last URL response
		            	// before failing.
		            	int iFirstByte = isControl.read();
		            	if (iFirstByte < 0)
		            		return null;
		            	
		            	if ((byte)iFirstByte == (byte)-1) {
		            		WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
		            		return null;
		            	}

		            	byte[] buf = ResourceUtils.getReadBuf();
		            	int iReadCount;
		            	
		            	// Each control message is zero-filled first; the credential starts at
		            	// offset 0 and must end before offset 1280, where the trailer is copied
		            	// next.
		            	Arrays.fill(buf, 0, 1308, (byte)0);
		            	byte[] field = getUsername().getBytes();
		            	System.arraycopy(field, 0, buf, 0, field.length);
		            	System.arraycopy(LOGIN_USERNAME_POSTFIX, 0, buf, 1280, LOGIN_USERNAME_POSTFIX.length);
		    	    	osControl.write(buf, 0, 1308);
		
		    			iReadCount = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
		            	// Login replies are checked only by their first two bytes: the username
		            	// reply must start with He, and the password reply must not start with Wr.
		            	if (iReadCount < 1308 || buf[0] != 'H' || buf[1] != 'e')
		            		return null;
		            	
		            	Arrays.fill(buf, 0, 1308, (byte)0);
		            	field = getPassword().getBytes();
		            	System.arraycopy(field, 0, buf, 0, field.length);
		            	System.arraycopy(LOGIN_PASSWORD_POSTFIX, 0, buf, 1280, LOGIN_PASSWORD_POSTFIX.length);
		    	    	osControl.write(buf, 0, 1308);
		
		    			iReadCount = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
		            	if (iReadCount < 1308 || (buf[0] == 'W' && buf[1] == 'r'))
		            		return null;
		            	
		            	Arrays.fill(buf, 0, 1308, (byte)0);
		            	System.arraycopy(CONTROL_MISC_1_POSTFIX, 0, buf, 1280, CONTROL_MISC_1_POSTFIX.length);
		    	    	osControl.write(buf, 0, 1308);
		
		    			iReadCount = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
		            	// Each failed step returns null, and finally then calls disconnect()
		            	// unless the thread is interrupted.
		            	if (iReadCount < 1308)
		            		return null;
		            	
		            	Arrays.fill(buf, 0, 1308, (byte)0);
		            	System.arraycopy(CONTROL_MISC_2_PREFIX, 0, buf, 0, CONTROL_MISC_2_PREFIX.length);
		            	System.arraycopy(CONTROL_MISC_2_POSTFIX, 0, buf, 1280, CONTROL_MISC_2_POSTFIX.length);
		    	    	osControl.write(buf, 0, 1308);
		
		    			iReadCount = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
		            	if (iReadCount < 1308)
		            		return null;
		            	
		            	// reply starts with "data port <n>"
		            	String strValue = new String(buf, 0, 15);
		            	strValue = StringUtils.getValueBetween(strValue, "data port ", null);
		            	int iDataPort = StringUtils.toint(strValue, -1);
		            	if (iDataPort < 0)
		            		return null;

		            	// A Data port override, the single override the provider declares,
		            	// replaces the advertised port when it parses.
		            	iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPort);
		            	
		            	String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iDataPort);
		            	hi._sData = WebCamUtils.createSocketAndConnect(strUrl, iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		            	OutputStream out = hi._sData.getOutputStream();
		            	// The data socket is opened and sent 1 before the fifth control message,
		            	// whose full reply completes the login.
		            	out.write("1".getBytes());
		            	
		            	Arrays.fill(buf, 0, 1308, (byte)0);
		            	System.arraycopy(CONTROL_MISC_3_POSTFIX, 0, buf, 1280, CONTROL_MISC_3_POSTFIX.length);
		    	    	osControl.write(buf, 0, 1308);
		
		    			iReadCount = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
		            	if (iReadCount < 1308)
		            		return null;
                	}
                	
                	if (hi._sData != null) {
                		InputStream is = hi._sData.getInputStream();
	                	
                        Ptr<Integer> pChannel = new Ptr<Integer>();
                        Ptr<Integer> pType = new Ptr<Integer>();
                		
                        // only video packets for other channels count as tries
                        int iTry = 0;
		            	// Skipped startup packets, audio and own-channel frames that fail to
		            	// decode leave iTry unchanged, so the loop also ends on a negative length,
		            	// a decoded frame or cancellation.
		            	int iMaxTries = 48;
	                    while (iTry < iMaxTries && !WebCamUtils.isThreadCancelled()) {
	                        int iLength = getDataPacket(is, hi, 0, pChannel, pType);
	                        if (iLength < 0)
	                        	break;
	                        
                        	int iGotChannel = pChannel.get();
                        	HostInfo.PerChannel pcOther = hi.getPerChannel(MAX_CHANNELS, iGotChannel);

                        	if (pType.get() == -1) {
			                    // On a fresh login or while hidden, video packets with a nonzero
			                    // byte 3 are dropped for every channel and nothing is recorded for
			                    // them.
			                    if ((bNewConn || !bIsVisible) && pcOther._data[3] != 0)
	                                continue;
	                        
		                    	// The other channel's packet stays in its buffer with its length
		                    	// recorded, so that channel's next call decodes it through the
		                    	// early path instead of reading the socket.
		                    	if (iGotChannel != _iCamInstance) {
		        	                pcOther._dataLength = iLength;
		        	                output = null;
		        	                ++iTry;
		        	                continue;
		        	            }
		                    	
		    					output = _decoder.decodeVideoFrame(pcOther._dataDirect, 0, iLength, iScreenWidth, iScreenHeight);
		                    	pcOther._dataLength = 0;
	                    	}
                        	else if (pType.get() == 1) {
                                if (iGotChannel == _iCamInstance && bIsVisible && _audio != null) {
	                            	// The second null check runs under _audioLock, so the test and
	                            	// the call see the same _audio; the last 28 bytes of the
	                            	// packet are left out of playback.
	                            	synchronized (_audioLock) {
		                                if (_audio != null)
		                                	((AudioPushBlocks)_audio).addPlaybackBlock(pcOther._data, 0, iLength - 28);
	                            	}
                                }
                        	}

	                        if (output != null)
	                        	break;
	                    }
                    
                        // After 48 other-channel packets the last cached bitmap for this root is
                        // returned; a non-null result also keeps finally from disconnecting.
                        if (iTry >= iMaxTries && output == null)
                        	output = LastBitmapCache.getLastBitmap(getUrlRoot());
                	}
                }
                catch (OutOfMemoryError e) {
                    LastBitmapCache.clearCache();
                    System.gc();
                    Log.e(TAG, "OutOfMemoryError", e);
        		}
        		catch (Exception e) {
        			Log.d(TAG, "failed to get frame", e);
        		}
                finally {
                    if (output == null && !Thread.currentThread().isInterrupted())
        				disconnect();
                }
            }

            // The 500 ms pause after a hidden refresh runs outside the lock, so other instances
            // can use the HostInfo meanwhile.
            if (output != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
                ThreadUtils.sleep(250 * 2);
	    }
		
		return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Built from the port label and default, giving "The default Control Port is 1600".
			return "Username/password must be admin/11111111. " + 
			"The default " + getPortLabel() + " is " + getDefaultPort();
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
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
			// The one override, named Data, matches the key read at the data-port step of the
			// login.
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return "Data";
		}
	}
}
