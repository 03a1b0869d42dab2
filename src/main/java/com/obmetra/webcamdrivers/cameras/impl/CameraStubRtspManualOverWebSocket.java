package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebSocketUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * RTSP over a WebSocket: getRtspUrl names the WebSocket (http or https); the requests go out as
 * text messages, the answers and the interleaved RTP come back in binary messages. The session is
 * the one of CameraStubRtspManualOverTcp; a forced describe path names the stream.
 */
public class CameraStubRtspManualOverWebSocket extends CameraStubRtspManualOverTcp
{
	WebSocketUtils.WebSocketConn _webSocket;
	InputStream _isWebSocket;

	public CameraStubRtspManualOverWebSocket(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	@Override
	boolean openTransport(int iWidth, int iHeight, boolean bIsVisible) throws IOException
	{
		String strUrl = getRtspUrl(iWidth, iHeight, bIsVisible);
		if (strUrl == null)
			return false;
		_strRtspUrl = (_strForceDescribePath != null && _strForceDescribePath.contains("://")) ? _strForceDescribePath : convertHttpUrlToRtspTcp(strUrl);
		_webSocket = WebSocketUtils.connect(strUrl, getUsername(), getPassword(), "binary");
		if (_webSocket == null)
			return false;
		_isWebSocket = new WebSocketUtils.WebSocketInputStream(_webSocket);
		return true;
	}

	//-------------------------------------------------
	@Override
	InputStream getRtspInputStream()
	{
		return _isWebSocket;
	}

	//-------------------------------------------------
	@Override
	void writeRtsp(String strRequest) throws IOException
	{
		_webSocket.sendMessageString(strRequest);
	}

	//-------------------------------------------------
	@Override
	void closeRtsp()
	{
		super.closeRtsp();
		WebSocketUtils.close(_webSocket);
		_webSocket = null;
	}

	//-------------------------------------------------
	@Override
	public void unsynchronizedInterruptToStop(int iOperationCode)
	{
		if (iOperationCode != 0 || !_bKeepConnectionUntilLogout)
			WebSocketUtils.close(_webSocket);
	}
}
