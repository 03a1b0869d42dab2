/*
 * Connects to one DVR channel over RTSP, with RTP carried inside the same TCP connection, and
 * decodes one bitmap per getBitmap call. The first call with no socket runs the handshake:
 * DESCRIBE (a second DESCRIBE with credentials when a username is set), SDP parsing, SETUP of the
 * stream's control path, storing the session ID, PLAY, and codec selection. That call and every
 * later one then read up to 50 RTP packets from the kept socket until one decodes. The socket and
 * _rtspState persist between calls. The finally block calls lostFocus, which sends TEARDOWN and
 * closes the socket, whenever no frame comes out or the view is hidden, so the next call starts
 * the handshake over.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.mpeg4.RtspUtils.RtpHeader;
import com.obmetra.mpeg4.RtspUtils.RtspRequest;
import com.obmetra.mpeg4.RtspUtils.RtspResponse;
import com.obmetra.mpeg4.RtspUtils.RtspState;
import com.obmetra.mpeg4.RtspUtils.SdpResponse;
import com.obmetra.mpeg4.RtspUtils.SdpResponse.Stream;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraGeDigia4 extends CameraStubMpeg4
{
	public CameraGeDigia4(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	static final int DEFAULT_PORT = 554;
	static final int CAPABILITIES = 17;

    public static final String CAMERA_GE_DIGIA_4 = "GE Digia 4 DVR";
	static final int VIDEO_SIZE = 640 * 240;
    static final String URL_PATH_RTSP = "%1$s/ch%2$s";

	/**
	 * Open RTSP connection reused across getBitmap calls; null means the next call must redo the
	 * whole handshake.
	 */
	Socket _s = null;
	/**
	 * Holds the session ID that sendRequest uses after SETUP; lostFocus nulls it after sending
	 * TEARDOWN.
	 */
	RtspState _rtspState;
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCategory, String strModel)
    	{
    		super(strCategory, strModel, CAPABILITIES);
    	}

    	@Override
    	public PROTOCOL getProtocol()
    	{
    		return PROTOCOL.CUSTOM_PORT;
    	}

		@Override
		public String getPortLabel()
		{
			return "RTSP Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
    }


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpOutput = null;

		try
		{
			if (_s == null)
			{
	            _s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, 15000);
	            InputStream is = _s.getInputStream();
	            OutputStream os = _s.getOutputStream();
	            _rtspState = new RtspState();
            
	            String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, "", getCamInstance());
	            strUrl = strUrl.replaceAll("http://", "rtsp://");
	            RtspRequest rtspRequest = new RtspRequest("DESCRIBE", strUrl);
	            rtspRequest.addRequestHeader("Accept", "application/sdp");
	            rtspRequest.sendRequest(_rtspState, os);
	            RtspResponse rtspResponse = RtspResponse.readResponse(is);
	            // Every early return null still passes through the finally block, so a
	            // half-finished handshake closes the socket and the next call starts again.
	            if (rtspResponse == null || rtspResponse.getStatusCode() != 200 || rtspResponse.getContent() == null)
	            	return null;

	            // with a username, describe again with the username in the path and the credentials in If-Match
	            String strSdp = rtspResponse.getContent();
				if (!StringUtils.isEmpty(getUsername()))
				{
		            strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, "/" + getUsername(), getCamInstance());
		            strUrl = strUrl.replaceAll("http://", "rtsp://");
		            rtspRequest = new RtspRequest("DESCRIBE", strUrl);
		            rtspRequest.addRequestHeader("Accept", "application/sdp");
		            // The If-Match value is the username and password joined by "::" and wrapped
		            // in double quotes, e.g. "\"user::pass\"".
		            String strAuth = "\"" + getUsername() + "::" + getPassword() + "\"";
		            rtspRequest.addRequestHeader("If-Match", strAuth);
		            rtspRequest.sendRequest(_rtspState, os);
		            rtspResponse = RtspResponse.readResponse(is);
		            if (rtspResponse == null || rtspResponse.getStatusCode() != 200 || rtspResponse.getContent() == null)
		            {
		            	// A 401 is recorded as the last URL response so callers can report bad
		            	// credentials rather than a generic failure.
		            	if (rtspResponse != null && rtspResponse.getStatusCode() == 401)
		                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null); // fake an auth failure
		            	return null;
		            }

		            strSdp = rtspResponse.getContent();
				}

	            SdpResponse sdp = SdpResponse.parseSdp(strSdp);
	            if (sdp == null) return null;

	            // The returned index must be non-negative before it is used to index getStreams.
	            int iVideoStream = sdp.getFirstStreamIndex(false, true);
	            if (iVideoStream < 0) return null;
	            Stream videoStream = sdp.getStreams().get(iVideoStream);
	            
	            String strControlPath = videoStream.getFirstAttribute("CONTROL");
	            if (strControlPath == null) return null;

	            strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, "", getCamInstance());
	            strUrl += "/" + strControlPath;
	            strUrl = strUrl.replaceAll("http://", "rtsp://");
	            rtspRequest = new RtspRequest("SETUP", strUrl);
	            // Asks for RTP inside the RTSP TCP connection, which is why the packet reads below
	            // use the same InputStream.
	            rtspRequest.addRequestHeader("Transport", "RTP/AVP/TCP;unicast");
	            rtspRequest.sendRequest(_rtspState, os);
	            rtspResponse = RtspResponse.readResponse(is);
	            if (rtspResponse == null || rtspResponse.getStatusCode() != 200)
	            	return null;
	            
            	String strSessionId = rtspResponse.getFirstResponseHeader("SESSION");
            	if (strSessionId == null)
            		return null;

            	_rtspState.setSessionId(strSessionId);
	            
	            strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, "", getCamInstance());
	            strUrl = strUrl.replaceAll("http://", "rtsp://");

	            rtspRequest = new RtspRequest("PLAY", strUrl);
	            rtspRequest.sendRequest(_rtspState, os);
	            rtspResponse = RtspResponse.readResponse(is);
	            if (rtspResponse == null || rtspResponse.getStatusCode() != 200)
	            	return null;

	            byte[] buf = ResourceUtils.getReadBuf();
	            // Reads one data packet after PLAY into the shared read buffer; its content is not
	            // used here, but a negative result aborts setup.
	            if (RtspUtils.getRtspOverTcpDataPacket(is, buf, buf.length, null) < 0)
	            	return null;

	        	// The codec is set only once per instance, and only SDP payload type 98 is
	        	// accepted; any other type returns null, and the finally block then disconnects.
	        	if (!isCodecInited())
	        	{
		        	switch (videoStream.getPayloadType())
		        	{
		        		case 98:
		        			setCodec(1, 0);
		        			break;
		        		default:
		        			// unsupported payload type
		        			return null;
		        	}
	        	}
			}

			if (_s != null)
			{
	            InputStream is = _s.getInputStream();

				// The ByteBuffer's backing array is the receive buffer, so decodeVideoFrame sees
				// exactly the bytes just read at offset 0.
				ByteBuffer bb = getVideoByteBuffer(VIDEO_SIZE);
				byte[] buf = bb.array();
				Ptr<RtpHeader> pRtpHeader = new Ptr<RtpHeader>(new RtpHeader());

				int iTries = 50;

				for (int iPacket = 0; iPacket < iTries; iPacket++)
				{
					if (WebCamUtils.isThreadCancelled()) break;

		            // Writes the packet at offset 0 of buf and fills pRtpHeader with its RTP
		            // header; a negative length ends the loop with no frame.
		            int iPacketLen = RtspUtils.getRtspOverTcpRtpPacket(is, buf, 0, buf.length, 50, (byte)0, 6, true, null, pRtpHeader);
		            if (iPacketLen < 0)
		            	break;

		            // Packets with another payload type are skipped but still count toward the 50
		            // tries.
		            if (pRtpHeader.get()._payloadType == 98)
		            	bmpOutput = decodeVideoFrame(bb, 0, iPacketLen, iScreenWidth, iScreenHeight);

					if (bmpOutput != null)
						break;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			LastBitmapCache.clearCache();
			System.gc();	
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
		}
		finally
		{
			// Runs on success, early return and exception alike: a failed read or a hidden view
			// drops the session instead of keeping it open.
			if (bmpOutput == null || !bIsVisible)
			{
				lostFocus();
			}
		}

		return bmpOutput;
	}

	@Override
	public void lostFocus()
	{
		// TEARDOWN is sent only once a session ID exists; failures are ignored and no response is
		// read, since the socket is closed right after.
		if (_s != null && _rtspState != null && _rtspState.getSessionId() != null)
		{
			try
			{
				OutputStream os = _s.getOutputStream();
				
				String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, "", getCamInstance());
				strUrl = strUrl.replaceAll("http://", "rtsp://");

				RtspRequest rtspRequest = new RtspRequest("TEARDOWN", strUrl);
				rtspRequest.sendRequest(_rtspState, os);
			}
			catch (Exception e) {}

			_rtspState = null;
		}

		CloseUtils.close(_s);
		_s = null;
	}
}
