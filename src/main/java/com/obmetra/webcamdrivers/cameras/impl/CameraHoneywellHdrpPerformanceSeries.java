/*
 * Fetches single video frames from a DVR over one raw TCP socket. On first use, getBitmap connects
 * and sends a login packet: LOGIN, then the encoded username and password as length-prefixed
 * fields. It checks two replies, then sends SET_CHANNEL with the channel byte patched in and
 * checks that reply too. Every packet begins with a 12-byte header whose bytes 8 to 11 carry a
 * big-endian payload length, parsed by getPacketHeader. Later calls scan incoming packets for a
 * large video packet and pass its payload to decodeVideoFrame. The socket field keeps the session
 * open between calls, and disconnect closes it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraHoneywellHdrpPerformanceSeries extends
		CameraStubMpeg4 {
	public static final String CAMERA_HONEYWELL_HDRP_PERFORMANCE_SERIES = "Honeywell HDRP Performance Series";
	
	static final int CAPABILITIES = 17;	

	Socket socket = null;

	public CameraHoneywellHdrpPerformanceSeries(CameraProviderInterface cpi,String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}
	
	static final int DEFAULT_PORT = 4000;
	static final byte[] LOGIN = new byte[]{
		0x0a, 0x00, 0x00, 0x01,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x10};
	static final byte[] SET_CHANNEL = new byte[]{
		0x0a, 0x00, 0x00, 0x02,
		0x00, 0x00, 0x00, 0x01,
		0x00, 0x00, 0x00, 0x17,
		0x00, 0x09, 0x53, 0x44, 0x4b, 0x20, 0x53, 0x69, 0x74, 0x65,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00};
		
	static final int PACKET_SIZE = 100*1024;
	
	/**
	 * Reads exactly 12 header bytes into buf and returns bytes 8 to 11 as a big-endian length, so
	 * 00 00 01 02 gives 258. It returns -2 when fewer than 12 bytes arrive. The header stays in
	 * buf so callers can test its type bytes.
	 */
	int getPacketHeader(InputStream is, byte[] buf) throws IOException {
		int iLength = 0;
		
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 
				0, 12);
		if(iRead < 12)
		{
			iLength = -2;
		}
		else
		{
			iLength = buf[11]&0xff;
			iLength |= (buf[10]&0xff)<<8;
			iLength |= (buf[9]&0xff)<<16;
			iLength |= (buf[8]&0xff)<<24;
		}
		
		return iLength;
	}
	
	/**
	 * Picks the credential encoding from getLoginVersion; any version other than the two handled
	 * here yields null.
	 */
	byte[] encodeValue(String str)
	{
		byte[] output = null;
		byte bVersion = getLoginVersion();
		if(bVersion == 0x0b)
		{
			output = PasswordUtils.encodeHoneywellHdrp(str);
		}
		else if(bVersion == 0x0c)
		{
			String strEncodedPassword = PasswordUtils.encodeOpenEyeAria(str);
			output = strEncodedPassword.getBytes();
		}
		return output;
	}
	
	/**
	 * This value both selects the HDRP encoder in encodeValue and is sent as the final byte of the
	 * login packet.
	 */
	byte getLoginVersion()
	{
		return 0x0b;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		Bitmap output = null;
		while(true)
		{
			try
			{
				// The login handshake runs only while no socket is open, so a visible stream
				// reuses one session across calls.
				if(socket == null)
				{
					socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, 
							getProvider().getDefaultPort(), 
							WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					
					InputStream is = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					
					byte[] buf = ResourceUtils.getReadBuf();
					System.arraycopy(LOGIN, 0, buf, 0, LOGIN.length);
					int iPos;
					iPos = 12;
										
					byte[] bUsername = encodeValue(getUsername());
					buf[iPos++] = 0;
					// Each credential field is a two-byte length that counts the zero byte written
					// after the field; a 5-byte username becomes 00 06, then the 5 bytes, then 00.
					// Only the low byte of the length is filled.
					buf[iPos++] = (byte)(bUsername.length+1);
					System.arraycopy(bUsername, 0, buf, iPos, bUsername.length);
					iPos += bUsername.length;
					
					buf[iPos++] = 0;
					
					byte[] bPassword = encodeValue(getPassword());
					buf[iPos++] = 0;
					buf[iPos++] = (byte)(bPassword.length+1);
					System.arraycopy(bPassword, 0, buf, iPos, bPassword.length);
					iPos += bPassword.length;
										
					buf[iPos++] = 0;
					buf[iPos++] = getLoginVersion();
					// Only the low byte of the payload length is patched in. With two 5-byte
					// credentials, iPos ends at 12+8+8+1 = 29, so byte 11 becomes 17.
					buf[11] = (byte)(iPos-12);

					out.write(buf, 0, iPos);
					
					int iDataLength = getPacketHeader(is, buf);
					// Any break leaves output null, so the finally block closes the socket and the
					// next call logs in again.
					if(iDataLength < 0 
							|| buf[0] != (byte)0xaa
							|| buf[1] != 0x00
							|| buf[3] != 0x01)
					{
						break;
					}
					
					// A login reply whose length bytes 10 and 11 are both zero counts as rejected
					// credentials and is recorded as status 401.
					if(buf[10] == 0 && buf[11] == 0)
					{
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						break;
					}
										
					ResourceUtils.skipBytes(is, iDataLength);
					iDataLength = getPacketHeader(is, buf);
					if(iDataLength < 0 
							|| buf[0] != (byte)0xaa)
					{
						break;
					}					
					
					ResourceUtils.skipBytes(is, iDataLength);
					
					System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
					// Byte 24 carries the zero-based channel: m_strCamInstance "3" gives 2, and a
					// missing or non-numeric value defaults to 1, giving 0.
					buf[24] = (byte)(StringUtils.toint(m_strCamInstance, 1)-1);
					out.write(buf, 0, SET_CHANNEL.length);
					
					iDataLength = getPacketHeader(is, buf);
					if(iDataLength < 0 
							|| buf[0] != (byte)0xaa
							|| buf[1] != 0x00
							|| buf[3] != 0x02)
					{
						break;
					}
					
					ResourceUtils.skipBytes(is, iDataLength);
				}
					
				if(socket != null)
				{
					InputStream is = socket.getInputStream();
					byte[] buf = ResourceUtils.getReadBuf();
					// Reads at most 20 packets per call; if none decodes, the call returns null.
					final int NO_MORE_HEADER_TRIES = 20;
					for(int i=0; i<NO_MORE_HEADER_TRIES; i++)
					{
						if(WebCamUtils.isThreadCancelled())
						{
							break;
						}
						
						int iDataLength = getPacketHeader(is, buf);
						
						if(iDataLength < 0)
						{
							break;
						}
	
						// Video packets start with 0xaa 0x02. Those under 512 bytes are skipped.
						// For larger ones, a 13-byte prefix is dropped and the rest is read into a
						// shared buffer of at least PACKET_SIZE bytes.
						if(buf[0] == (byte)0xaa
								&& buf[1] == 0x02)
						{
							if(iDataLength < 512)
							{
								ResourceUtils.skipBytes(is, iDataLength);
							}
							else
							{
								ResourceUtils.skipBytes(is, 13);
								iDataLength -= 13;
								byte[] bufSrc = ResourceUtils.getArrayMinSize(PACKET_SIZE);
								// A payload larger than that buffer ends the attempt instead of
								// growing the buffer.
								if(iDataLength > bufSrc.length)
								{
									break;
								}
								
								int iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 
										0, iDataLength);
								
								if(iRead < iDataLength)
								{
									break;
								}
								
								output = decodeVideoFrame(bufSrc, 0, iDataLength, iScreenWidth, iScreenHeight);
								if(output != null)
								{
									break;
								}
							}
						}
						else
						{
							ResourceUtils.skipBytes(is, iDataLength);
						}
					}
				}
						
				// Every path through the body breaks, so the loop runs once and exists only to
				// allow early exits by break.
				break;
			}
			catch(OutOfMemoryError e)
			{
				// Clears the bitmap cache and requests a collection so the next frame has memory
				// to decode into.
				LastBitmapCache.clearCache();
				System.gc();

				Log.e(TAG, "OutOfMemoryError", e);
				break;
			}
			catch(Exception e)
			{
				Log.d(TAG, "failed to get frame", e);
				break;
			}
			finally
			{
				// The socket stays open only when a frame decoded and the view is visible;
				// otherwise it is closed here.
				if(output == null || !bIsVisible)
				{
					disconnect();
				}
			}
		}
		
		return output;
	}
	
	void disconnect()
	{
		CloseUtils.close(socket);
		socket = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		
		super.lostFocus();
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, getProvider().getDefaultPort(), false, false, true);
	}

	/**
	 * getComment fills in the port label and default port, giving "The default Media Port is
	 * 4000."
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Media Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
	}

}
