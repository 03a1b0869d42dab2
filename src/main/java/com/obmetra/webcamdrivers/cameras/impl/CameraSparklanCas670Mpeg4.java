/*
 * Streams video from a camera that needs a web form login and then two raw TCP connections, one
 * for control and one for video. getClientId logs in once for each host and stores the session key
 * in the shared HostInfo. getBitmap first scrapes the control and video ports from the main menu
 * page, then sends an init packet on the control socket and a start packet on the video socket. It
 * then reads length-prefixed packets until one decodes into a bitmap. The sockets are kept open
 * between calls only while frames keep arriving and bStart is true. Pan and preset commands are
 * separate authenticated HTTP requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraSparklanCas670Mpeg4 extends CameraStubMpeg4 {
	final static int CAPABILITIES = 15;
	
    public static final String CAMERA_SPARKLAN_CAS670_MPEG4 = "SparkLan CAS-670 (2)";
    public static class CameraProvider extends ClassStub {	
        public CameraProvider(String category, String strModel)
        	{ super(category, strModel, CAPABILITIES); }
    	
    	public String getComment()
    		{ return "Camera's AV Control and Streaming Ports must be accessible."; }

    	public int getPortOverrideCount()
    		{ return 2; }
    	
    	/**
    	 * Index 1 names the video port and every other index names the control port. These names
    	 * are the keys that getBitmap reads from getPortOverrides().
    	 */
    	public String getPortOverrideName(int index) {
    		String s = "Control";
    		switch (index) {
    		case 1: s = "Video"; break;
    		}
    		return s;
    	}
    	
    }
    
    public static CompatibleMakeModel[] getCompatibleMakeModels()
    	{ return new CompatibleMakeModel[] { new CompatibleMakeModel("Aragorn", "Aragorn Server (2)", CAMERA_SPARKLAN_CAS670_MPEG4) }; }
    
    byte[] _bufAuth = null;
    
    /**
     * The credential string is "user", or "user:password" when a password is set. It is encoded
     * once and reused for both the form login and the control socket's init packet.
     */
    public CameraSparklanCas670Mpeg4(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
    	super(cp, strUrlRoot, strUsername, strPassword);

    	String strAuth = StringUtils.toString(getUsername(),"");
    	if (!StringUtils.isEmpty(getPassword()))
    		strAuth += ":" + getPassword();
    	_bufAuth = PasswordUtils.encodeCellvision(strAuth);
    }

    /**
     * Locks on the HostInfo shared by every instance with the same URL root and class, so
     * concurrent callers share one session. The client id is the current time in milliseconds and
     * becomes the session key only if the reply links to main_menu.asp. A login_error reply
     * records status 401. Any other reply leaves the key null, so the next call retries the login.
     */
    String getClientId() {
    	HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	synchronized (hi) {
	    	if (hi._strSessionKey == null) {
	    		String strUrl = m_strUrlRoot + "/goform/formLogin";
	    		String strClientId = Long.toString(System.currentTimeMillis());
	    		String strAuth = PasswordUtils.escapeCellvision(_bufAuth);
	    		String strPost = String.format("f_CookieValue=%1$s&f_LOGIN=%2$s", strClientId, strAuth);
	        	try {
	        		// Redirects are turned off for the POST so the reply page itself can be
	        		// inspected. The finally block turns them back on even if the request throws.
	        		WebCamUtils.setAllowRedirect(false);
	    			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
	    			
	    			if (strHtml != null && strHtml.contains("main_menu.asp"))	// success
	    				hi._strSessionKey = strClientId;
	    			else if (strHtml != null && strHtml.contains("login_error"))
	    				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
				} finally {
					WebCamUtils.setAllowRedirect(true);
				}
	    	}
    	}
    	return hi._strSessionKey;
    }

    int _iControlPort = -1;
    int _iVideoPort = -1;
    Socket _sControl;
    Socket _sData;
    long _lastFrameMillis;

    /**
     * Reads a 40-byte header that must start with the ASCII bytes "Cell". It then takes the
     * payload length from the little-endian 16-bit value at offset 0x18 and reads that many bytes
     * into buf. It returns -1 for a short or unrecognised header and -9 when the payload is larger
     * than buf. Otherwise it returns the number of bytes actually read.
     */
    int getPacket(InputStream is, byte[] buf)
    	throws IOException
    {
    	int length = -1;
    	byte[] bufLocal = ResourceUtils.getReadBuf();
    	int iTmpLen = ResourceUtils.readIntoBuffer(is, bufLocal, 0, 40);
    	if (iTmpLen >= 40 && bufLocal[0] == 'C' && bufLocal[1] == 'e' && bufLocal[2] == 'l' && bufLocal[3] == 'l') {
    		length = ByteUtils.convert2BytesLittleEndianToInt(bufLocal, 0x18);
    		if (length > buf.length) {
        		// packet does not fit into the destination buffer
        		length = -9;
    		} else {
    			iTmpLen = ResourceUtils.readIntoBuffer(is, buf, 0, length);
    			length = iTmpLen;
    		}
    	}
		return length;
    }

    @Override
    public Bitmap getBitmap(int screenWidth, int screenHeight, boolean bStart) {
    	Bitmap bm = null;
    	
    	String strClientId = getClientId();
		if (strClientId != null) {
	    	try {
	    		// The ports are parsed only once per instance and then kept across reconnects. For
	    		// example, if the value is "x','4000','4001", the last quote is at index 10, so
	    		// the video port is "4001". Moving back two characters gives 8, the previous quote
	    		// is at 3, and the control port is substring(4,8), which is "4000".
	    		if (_iControlPort < 0) {
		    		String strCookie = String.format("AGID=%1$s", strClientId);
		    		ArrayList<Header> alHeaders = new ArrayList<Header>();
		    		alHeaders.add(new Header("Cookie", strCookie));
		    		String strUrl = m_strUrlRoot + "/web/main_menu.asp";
		    		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, alHeaders, 15000);
		    		String strValue = StringUtils.getValueBetween(strHtml, "javascript:start('", "')");
		    		if (strValue != null) {
		    	    	int iIdx = strValue.lastIndexOf("'");
		    	    	String strVideoPort = strValue.substring(iIdx+1);
		    	    	_iVideoPort = StringUtils.toint(strVideoPort, -1);
		    	    	
				    	int iOverride = StringUtils.toint(getPortOverrides().get("Video"), -1);
				    	if (iOverride > 0)
				    		_iVideoPort = iOverride;
				    	
				    	if (_iVideoPort < 0)
				    		return null;

		    	    	// control port is the quoted value before the video port
		    	    	iIdx -= 2;
		    	    	String strControlPort = strValue.substring(strValue.lastIndexOf("'",iIdx-1) + 1, iIdx);
		    	    	_iControlPort = StringUtils.toint(strControlPort, -1);
		    	    	
				    	iOverride = StringUtils.toint(getPortOverrides().get("Control"), -1);
				    	if (iOverride > 0)
				    		_iControlPort = iOverride;
				    	
				    	if (_iControlPort < 0)
				    		return null;
		    		} else {
		    			return null;
		    		}
	    		}

	    		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		    	// A null control socket means the handshake has not been done, or a disconnect has
		    	// cleared it, so both sockets are opened again here.
		    	if (_sControl == null) {
		    		String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iControlPort);
		    		_sControl = WebCamUtils.createSocketAndConnect(strUrl, _iControlPort, WebCamUtils.CONN_TIMEOUT, 15000);
		    		InputStream isCtl = _sControl.getInputStream();
		    		OutputStream osCtl = _sControl.getOutputStream();
		    		// Each message is a 64-byte zero-padded block, and only its first 64 bytes are
		    		// written. The same buffer is later overwritten by the reply packets.
		    		byte[] buf = ResourceUtils.getReadBuf();
					java.util.Arrays.fill(buf, 0, 64, (byte)0x00);
					byte[] bufTmp = "ARAGORN_INIT#11#".getBytes();
					System.arraycopy(bufTmp, 0, buf, 0, bufTmp.length);
					System.arraycopy(_bufAuth, 0, buf, bufTmp.length, _bufAuth.length);
					osCtl.write(buf, 0, 64);
					
					// The two reply packets that follow the init message are only checked for
					// failure, and their contents are discarded.
					int length = getPacket(isCtl, buf);
		    		if (length < 0)
		    			return null;
					
		    		length = getPacket(isCtl, buf);
		    		if (length < 0)
		    			return null;
		    		
		    		strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iVideoPort);
		    		_sData = WebCamUtils.createSocketAndConnect(strUrl, _iVideoPort, WebCamUtils.CONN_TIMEOUT, 15000);
		    		OutputStream osData = _sData.getOutputStream();
					java.util.Arrays.fill(buf, 0, 64, (byte)0x00);
					// The start message carries the same client id that served as the login
					// session key.
					String strWelcome = String.format("ARAGORN_START#%1$s#0#1#1", strClientId);
					bufTmp = strWelcome.getBytes();
					System.arraycopy(bufTmp, 0, buf, 0, bufTmp.length);
					osData.write(buf, 0, 64);
		    	}
		    	
		    	if (_sData != null) {
		    		InputStream isData = _sData.getInputStream();
		    		ByteBuffer bb = getVideoByteBuffer(102400);
		    		byte[] buf = bb.array();
		    		
		    		// Reads at most 20 packets per call and stops early on a read failure, a
		    		// cancelled thread, or the first packet that decodes into a bitmap.
		    		int iMaxTries = 20;
		
		    		for (int i=0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
						final int length = getPacket(isData, buf);
			    		if (length < 0)
			    			break;
			    		
			    		bm = decodeVideoFrame(bb, 0, length, screenWidth, screenHeight);
			    		if (bm != null) {
			    			// _lastFrameMillis starts at zero, so the first decoded frame always
			    			// triggers a keep-alive. After that, one is sent at most once every
			    			// two seconds. The message reuses the video buffer, so it must be
			    			// built only after the decode.
			    			if (System.currentTimeMillis() - _lastFrameMillis > 2 * 1000L) {
			    	    		OutputStream osData = _sData.getOutputStream();
			    	    		Arrays.fill(buf, 0, 64, (byte)0x00);
			    	    		byte[] bufTmp = "ARAGORN_KEEP_ALIVE".getBytes();
			    		    	System.arraycopy(bufTmp, 0, buf, 0, bufTmp.length);
			    	    		osData.write(buf, 0, 64);
		    	    			_lastFrameMillis = System.currentTimeMillis();
		    				}
			    			break;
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
				// When no frame was produced, the port of whichever socket is still null is stored
				// as the host's media port, with the control socket checked first.
				if (bm == null && _sControl == null) {
					WebCamUtils.getLastUrlResponse().set(null, -9302, null);
					HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
					hi._iMediaPort = _iControlPort;
				} else if (bm == null && _sData == null) {
					WebCamUtils.getLastUrlResponse().set(null, -9302, null);
					HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
					hi._iMediaPort = _iVideoPort;
				}

				// Dropping the sockets here makes the next call repeat the full handshake, while
				// the ports parsed earlier are reused.
				if (bm == null || !bStart)
	    			disconnect();
			}
		}
		
		return bm;
    }
    
    /**
     * Nulls both fields after closing them, so that getBitmap treats the stream as not connected.
     */
    void disconnect() {
    	CloseUtils.close(_sData);
    	_sData = null;
    	CloseUtils.close(_sControl);
    	_sControl = null;
    }
    
    @Override
    public void lostFocus() {
    	disconnect();
    	super.lostFocus();
    }
    
    @Override
    public void logout() {
    	// Thread cancellation is ignored for the logout request so that it is still sent when the
    	// calling thread has been cancelled. The shared session key is then cleared and the
    	// HostInfo closed, and the next getClientId logs in again.
    	HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
	    	if (hi._strSessionKey != null) {
	    		String strUrl = m_strUrlRoot + String.format("/goform/formLogout?f_CookieValue=%1$s", hi._strSessionKey);
	        	try {
	        		WebCamUtils.setIgnoreThreadCancelled(true);
	    			WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
	        	} finally {
	        		WebCamUtils.setIgnoreThreadCancelled(false);
	        	}
	        	hi._strSessionKey = null;
	        	hi.close();
	    	}
		}
		
    	super.logout();
	}


	@Override
    public boolean gotoHomePosition() {
		// Location number 0 is used as the home position.
		String strUrl = m_strUrlRoot + "/goform/CfgPT_SetPos?f_LOCATION_NUM=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}
	
    @Override
    public boolean gotoPreset(int iPreset) {
		// The preset number is sent unchecked as the location number. As with every command here,
		// success means only that some response text came back.
		String strUrl = m_strUrlRoot + "/goform/CfgPT_SetPos?f_LOCATION_NUM=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}
	
    @Override	
    public boolean panKeyDown(PanDirection nCmd) {
		boolean bSuccess = false;
		String strUrl = null;
		// Only the four listed directions build a URL. Any other value sends no request and
		// returns false.
		switch (nCmd) {
		case Left: strUrl = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=left&PanDegree=&DegreeFlag=pan"; break;
		case Right: strUrl = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=right&PanDegree=&DegreeFlag=pan"; break;
		case Up: strUrl = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=up&PanDegree=&DegreeFlag=pan"; break;
		case Down: strUrl = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=down&PanDegree=&DegreeFlag=pan"; break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = text != null;
		}
		return bSuccess;
	}

}
