/*
 * Grabs frames from a camera whose live-view port is first read over HTTP. It then opens a raw
 * socket to that port and sends a PLAY request for the chosen channel. It checks the "VID" reply
 * and a 64-byte stream header that picks one of three decode paths, then reads packets until one
 * decodes. The socket stays open between calls while frames keep arriving and the view is visible,
 * so the handshake is skipped on the next call. Zoom commands go to CGI URLs with a cookie that is
 * fetched once from a login POST and then cached.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CameraSurveonCam3365 extends CameraStubMpeg4
{
	static final String TAG = CameraSurveonCam3365.class.getSimpleName();
	public static final String CAMERA_SURVEON_CAM3365 = "Surveon CAM3365"; 
	static final int CAPABILITIES = 273;
	
	public CameraSurveonCam3365(CameraProviderInterface providerInterface, String strUrlWithoutCamInstance, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlWithoutCamInstance, strUsername, strPassword);
	}

	/**
	 * Decode path chosen from the stream header: 0, 1 or 2. It keeps its value for as long as the
	 * socket stays open.
	 */
	int _iVideoType; 
	
	/**
	 * Reads into buf until the marker bytes 0x40,0,1,0, then discards the next 0x3c (60) bytes.
	 * Returns the count from the read, or -1 when the marker is not found or fewer than 60 bytes
	 * could be skipped.
	 */
	int getPacket(InputStream is, byte[] buf, int iSize) throws IOException 
	{
		int iActual = ResourceUtils.readIntoBufferUntilBytes(is, buf, 0, (byte)0x40, (byte)0, (byte)01, (byte)0);
		if (iActual < 0) {
			iActual = -1; 
		} else {
			int iRead = ResourceUtils.skipBytes(is, 0x3c); 
			if (iRead < 0x3c) {
				iActual = -1; 
			}
		}
		
		return iActual; 
	}
	
	byte[] endMarker; 
	/**
	 * A value of -1 means the port is not yet known. Once found, it is kept for the life of this
	 * object.
	 */
	int _iLiveViewPort = -1; 
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmpRet = null;  
		
		// Discovery is tried again on every call until it succeeds. The reply must split into
		// exactly four comma fields, so "0,554,88,5" gives 554, and any positive "LIVE" override
		// replaces that value.
		if (_iLiveViewPort < 0) {
			String strUrl = m_strUrlRoot+"/cgi-bin/liveview/GetCameraParameter.cgi?type=1";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			if (null == strText) {
				return null; 
			}
			
			// e.g. 0,554,88,5 - the second field is the live view port
			String[] arrRet =  strText.split(","); 
			if (null == arrRet || arrRet.length != 4) {
				return null; 
			}
			_iLiveViewPort = StringUtils.toint(arrRet[1], -1); 
			
			
			int iPortLive = StringUtils.toint(getPortOverrides().get("LIVE"), -1); 
			 
			if (iPortLive > 0) {
				_iLiveViewPort = iPortLive;
			}
			
			if (_iLiveViewPort < 0) {
				return null; 
			}
		}
		
		try {
			// connect and log in when there is no open connection
			if (null == _s) {
				String strUrlRoot = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iLiveViewPort);				
				_s = WebCamUtils.createSocketAndConnect(strUrlRoot, _iLiveViewPort, WebCamUtils.CONN_TIMEOUT, 15 * 1000);
				InputStream is = _s.getInputStream();
				OutputStream os = _s.getOutputStream(); 

				
				byte[] buf = ResourceUtils.getReadBuf();
				
				// The channel number is made zero-based, with 2 as the default, so "3" gives 2 and
				// an empty field gives 1.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 2)-1; 
				
				String strUrl = String.format("PLAY /video?ch=%1$d user=%2$s password=%3$s", iCamInstance, getUsername(), getPassword()); 
				
				os.write(strUrl.getBytes()); 
				
				// The reply to PLAY must start with "VID".
				int iActual = ResourceUtils.readIntoBuffer(is, buf, 0, 512);
				
				// VIDH0
				
				if (iActual < 0 || !(buf[0] == 'V' && buf[1] == 'I' && buf[2] == 'D')) {
					// A rejection with 'U', 'A' and 'E' at offsets 9, 14 and 22 is recorded as a
					// 401 in the last URL response.
					if (buf[9] == 'U' && buf[14] == 'A' && buf[22] == 'E') {
						WebCamUtils.getLastUrlResponse().set((String)null, 401, -1, (String)null); 
					}
					return null; 
				}
				// stream header tells the video type: H, P or J
				
				iActual = ResourceUtils.readIntoBuffer(is, buf, 0, 0x40);
				
				if (iActual < 0x40) {
					return null; 
				}

				// 'H' at offset 14 selects type 0. Otherwise 'P' at offset 15 selects 1 and 'J' at
				// offset 15 selects 2. Any other header returns null.
				if (buf[14] == 'H') {
					_iVideoType = 0;
				} else {
					if (buf[15] == 'P') {
						_iVideoType = 1; 
					} else {
						if (buf[15] == 'J') {
							_iVideoType = 2;
						} else {
							return null; 
						}
					}
				}
			}

				
			if (null != _s) {
				InputStream is = _s.getInputStream();
				
				// A 150 KiB buffer (153600 bytes). Packets read into its backing array are what
				// decodeVideoFrame sees through bb.
				ByteBuffer bb = getVideoByteBuffer(1024*150); 
				byte[] buf = bb.array();
			
				int iActual;
				
				// Reads at most 20 packets per call and stops at the first bitmap, on thread
				// interrupt or when a read fails.
				for (int iPacket = 0; iPacket < 20; iPacket++) 
				{
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					
						iActual = getPacket(is, buf, buf.length); 
						if (iActual < 0) {
							break;
						}
					
					if (_iVideoType == 0) {
						// Type 0 sets the codec once before its first decode; type 1 decodes
						// without setting it here.
						if (!isCodecInited()) {
							setCodec(0,0); 
						}
						// this is H264 - prb mpeg4
						bmpRet = decodeVideoFrame(bb, 0, iActual, iScreenWidth, iScreenHeight);
					} else {
						if (_iVideoType == 1) {
							bmpRet = decodeVideoFrame(bb, 0, iActual, iScreenWidth, iScreenHeight);
						} else {
							if (_iVideoType == 2) {
								// probably mjpeg
								int iScaleDown = getScaleState().getScaleDown(bIsVisible); 
								// Type 2 decodes the whole buffer as an image at the current
								// scale-down.
								bmpRet = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
							}
						}
					}
					
					if (null != bmpRet) {
						break; 
					}
				}
			}
		} catch (OutOfMemoryError oome) {
			// On running out of memory, the bitmap cache is cleared and garbage collection is
			// requested before the error is logged.
			LastBitmapCache.clearCache();
        	System.gc();					
			Log.e(TAG, "OutOfMemoryError", oome);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// Keeping the socket only after a frame while visible lets the next call go straight
			// to reading packets; otherwise the next call reconnects and repeats the handshake.
			if (null == bmpRet || !bIsVisible) {
				disconnect(); 
			}
		}
		
		return bmpRet; 
	}
	
	Socket _s; 
	
	void disconnect() {
		// Clearing _s makes the next getBitmap reconnect.
		CloseUtils.close(_s);
		_s = null; 
	}
	
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}
	
	// /cgi-bin/checkLogin.cgi
	ArrayList<Header> _headersPtz; 
	/**
	 * POSTs the login once and caches the returned cookie as a header list. When no cookie comes
	 * back, it returns null and the login is tried again on the next call.
	 */
	ArrayList<Header> getPtzSession() {
		if (null == _headersPtz) {
			String strUrl = m_strUrlRoot+"/cgi-bin/checkLogin.cgi"; 
			String strPostData = String.format("username=%1$s&password=%2$s&localDate=2013-10-6&localTime=21:6:35", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, strPostData);
			if (null != strCookie) {
				_headersPtz = new ArrayList<Header>();
				_headersPtz.add(new Header("Cookie", strCookie));
			}
		}
		return _headersPtz; 
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;
		ArrayList<Header> headers = getPtzSession(); 
		
		if (null == headers) {
			return bRet; 
		}
		
		String strUrl = null; 
		
		// IN sends move=15 and OUT sends move=16. Other directions send nothing and return false.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot+"/cgi-bin/liveview/controlCamera.cgi?move=15"; 
			break;
		case OUT:
			strUrl = m_strUrlRoot+"/cgi-bin/liveview/controlCamera.cgi?move=16"; 
			break;
		default:
			break;
		}

		if (null != strUrl) {			
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15*1000);
			// Returns true once the request has been sent, whatever the camera replies.
			bRet = true; 
		}
		return bRet;
	}
	
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean bRet = false;
		ArrayList<Header> headers = getPtzSession(); 
		
		if (null == headers) {
			return bRet; 
		}

		// The same move=31 request is sent for every direction.
		String strUrl =  m_strUrlRoot+"/cgi-bin/liveview/controlCamera.cgi?move=31"; 

		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15*1000);
		bRet = true; 
		
		return bRet;
	}

	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Lower framerate if video is delayed. Enter stream number in Ch.# field.";
		}
		@Override
		public boolean isDvr() {
			return false; 
		}
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String  getPortOverrideName(int iIndex) {
			// The index is ignored, because the single override is named "LIVE", the key that
			// getBitmap reads.
			return "LIVE";
		}
		
	}

}
