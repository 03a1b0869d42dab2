/*
 * Streams MJPEG frames from a DVR over two TCP connections. A control socket on the configured
 * port gets a binary login. A data socket, by default on the next port, gets the text commands
 * login, subsession_setup and streaming_realtime. The sockets and the data stream live in fields
 * and are rebuilt only when null; lostFocus closes them and runs whenever a call yields no frame.
 * The streaming request uses _hexCamInstance, which setCamInstance fills. Setup and frame reads
 * run while holding a per-host HostInfo lock, so instances talking to the same host take turns.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraHr04Dvr2 extends CameraInterface.Stub {	
	public static final String CAMERA_TIBETSYSTEM_MAGICRADAR54 = "Tibetsystem MagicRadar 5.4";
	public static final String CAMERA_IMOTION_DVR_2 = "imotion DVR v5.5.4+";
	public static final String CAMERA_HR04_DVR_2 = "HR04 DVR v5.5.4+";
	public static final String CAMERA_EYEMAX_9000_2 = "EYEMAX 9000 v5.5.4+";

	static final String TAG = CameraHr04Dvr2.class.getSimpleName();
	
	static final int CAPABILITIES = 17;
	
	static final int DEFAULT_PORT = 9091;	
	
	Socket _sControl;
	Socket _sData;
	InputStream _isData;
	String _hexCamInstance;

	public CameraHr04Dvr2(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1,1);
	}
	
	/**
	 * Turns a one-based channel number into a bitmask in hex with leading zeros dropped. Channel 1
	 * gives 1<<0, which is "1". Channel 5 gives 0x10, which is "10". A missing value counts as
	 * channel 1.
	 */
	public static String getCamInstanceHex(String strCamInstance)
	{
		int iCamInstance = 1<<(StringUtils.toint(strCamInstance, 1)-1);
		StringBuilder bufHexCamInstance = new StringBuilder();
		HexUtils.appendHex(bufHexCamInstance, (byte)(iCamInstance>>24));
		HexUtils.appendHex(bufHexCamInstance, (byte)(iCamInstance>>16));
		HexUtils.appendHex(bufHexCamInstance, (byte)(iCamInstance>>8));
		HexUtils.appendHex(bufHexCamInstance, (byte)(iCamInstance));
		iCamInstance = 0;
		while(iCamInstance < 8 && bufHexCamInstance.charAt(iCamInstance) == '0')
		{
			++iCamInstance;
		}
		String strHexCamInstance;
		if(iCamInstance < 8)
		{
			strHexCamInstance = bufHexCamInstance.substring(iCamInstance);
		}
		else
		{
			strHexCamInstance = "1";
		}
		
		return strHexCamInstance;
	}
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		_hexCamInstance = getCamInstanceHex(strCamInstance);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		Bitmap output = null;
		
		while(true)
		{
			try
			{
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				
				synchronized(hostInfo)
				{
					Ptr<String> pHost = new Ptr<String>();
					Ptr<Integer> pPort = new Ptr<Integer>();
					Ptr<Boolean> pSsl = new Ptr<Boolean>();
					
					int iDefaultPort = getProvider().getDefaultPort();
					// Splits m_strUrlRoot into host, port and SSL flag, using the provider's
					// default port when the URL has none.
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pHost, pPort, pSsl);
					
					if(_sControl == null)
					{
						_sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), 
								pSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isControl = _sControl.getInputStream();
						OutputStream osControl = _sControl.getOutputStream();
						
						byte[] buf = ResourceUtils.getReadBuf();
						// The control greeting is 8 bytes and must have 1 in byte 2.
						int iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
						if(iRead < 8 || buf[2] != 1)
						{
							lostFocus();
							break;
						}
						
						byte[] bUsername = getUsername().getBytes();
						byte[] bPassword = getPassword().getBytes();
						
						// Each credential goes into a 4-byte slot holding its one-byte length,
						// followed by its bytes. "admin"/"1234" gives 05 00 00 00 admin 04 00 00
						// 00 1234, which is 17 bytes. Clearing the first 48 bytes keeps the pad
						// bytes zero.
						Arrays.fill(buf, 0, 48, (byte)0);
						buf[0] = (byte)bUsername.length;
						System.arraycopy(bUsername, 0, buf, 4, bUsername.length);
						int iStart = 4+bUsername.length;
						buf[iStart] = (byte)bPassword.length;
						System.arraycopy(bPassword, 0, buf, iStart+4, bPassword.length);
						iStart+=4+bPassword.length;
						byte[] bsHeader = new byte[8];
						
						bsHeader[3] = 2;
						bsHeader[6] = 1;
						
						osControl.write(bsHeader);
						osControl.write(buf, 0, iStart);
						
						// Only a failed read counts as an error; the content of the login reply is
						// not checked.
						if(ResourceUtils.readIntoBuffer(isControl, buf, 0, 8) < 0)
						{
							lostFocus();
							break;
						}
					}
					
					// start data connection
					if(_sData == null)
					{
						// The data port is the control port plus one unless a "Data" override is
						// set; for example, control port 9091 gives 9092.
						iDefaultPort = pPort.get()+1;
						iDefaultPort = StringUtils.toint(getPortOverrides().get("Data"), iDefaultPort);
						iDefaultPort = WebCamUtils.getRealPort(iDefaultPort, pSsl);
						
						_sData = WebCamUtils.createSocketAndConnect(pHost.get(), iDefaultPort, 
								pSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						
						_isData = _sData.getInputStream();
						// Wrapping in BufferedInputStream guarantees mark support on the stream
						// handed to the MJPEG reader.
						if(!_isData.markSupported())
						{
							_isData = new BufferedInputStream(_isData, ResourceUtils.READBUF_SIZE);
						}
						
						OutputStream osData = _sData.getOutputStream();
						byte[] buf = ResourceUtils.getReadBuf();
						int iRead = ResourceUtils.readIntoBuffer(_isData, buf, 0, 8);
						
						if(iRead < 8 || buf[0] != 'N' || buf[1] != 'S')
						{
							break;
						}
						
						// send login
						String strLogin = "login\nid="+getUsername()+"\npw="+getPassword()+"\n";
						byte[] bufLogin = strLogin.getBytes();
						// Each command is newline-separated text whose final newline is replaced
						// by a zero byte.
						bufLogin[bufLogin.length-1] = 0;
						osData.write(bufLogin);
						
						// Each reply is taken from a single read, and its ninth byte must be '0'.
						if(_isData.read(buf) <= 0 || buf[8] != '0')
						{
							break;
						}
						
						String strResponse = new String(buf);
						int iStart = strResponse.indexOf("key=");
						if(iStart < 0)
						{
							break;
						}
						iStart += "key=".length();
						int iEnd = strResponse.indexOf('\n', iStart);
						// If no newline follows the key, substring throws and the catch below ends
						// the attempt. A key of "0" is refused.
						String strKey = strResponse.substring(iStart, iEnd);
						if("0".equals(strKey))
						{
							break;
						}
						
						// send subsession
						String strSubsession = "subsession_setup\nkey="+strKey+"\n";
						
						byte[] bufSubsession = strSubsession.getBytes();
						bufSubsession[bufSubsession.length-1] = 0;
						osData.write(bufSubsession);
						
						if(_isData.read(buf) <= 0 || buf[8] != '0')
						{
							break;
						}
												
						// chflags carries the channel mask from setCamInstance, such as "j0x10"
						// for channel 5, along with a fixed t value.
						String strStreaming = "streaming_realtime\nchflags=j0x"+_hexCamInstance+",t0x28ffac8ffffffff\n";
						byte[] bufStreaming = strStreaming.getBytes();
						bufStreaming[bufStreaming.length-1] = 0;
						osData.write(bufStreaming);
						
						if(_isData.read(buf) <= 0 || buf[8] != '0')
						{
							break;
						}
						
					}
					
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					// Reads one JPEG up to END_MARKER_BINARY, scaled down by a factor that depends
					// on visibility.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_isData, false, iScaleDown, END_MARKER_BINARY, null, 0);
				}
				
				break;
			}
			catch(Exception e)
			{
				Log.d(TAG, "failed to get hr04 (2)", e);
				break;
			}
			finally
			{
				// A failed frame closes both connections, so the next call redoes both logins.
				if(output == null)
				{
					lostFocus();
				}
			}
		}
		
		// Connections stay open when the view is hidden, but each hidden frame is followed by a
		// 500 ms pause unless the thread is cancelled.
		if(output != null && !bIsVisible)
		{
			if(!WebCamUtils.isThreadCancelled())
			{
				ThreadUtils.sleep(500);
			}
		}
		
		return output;		
	}
	
	@Override
	public void lostFocus() {
		// _isData is not nulled, but it is replaced whenever the data socket is recreated.
		CloseUtils.close(_isData);		
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, -1, true, false, true);
	}
	
	/**
	 * The provider declares one port override and names it "Data" for every index.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Default Control Port is "+DEFAULT_PORT+".";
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
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return "Data";
		}
		
	}
}
