/*
 * Adapts the Dahua DVR driver to WatchNET units by replacing the login that gets the control key.
 * getControlKey sends a model-specific login packet on the control socket and, when the reply
 * accepts it, keeps 4 key bytes from it. The key and its socket are cached in the parent's fields,
 * so later calls reuse them without logging in again. The socket is closed whenever no key
 * results. The provider reports TCP port 4000 as the default.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CameraDahuaWatchnet extends CameraDahuaDvr {

	static final int DEFAULT_PORT = 4000;
	
	
	static final String TAG = CameraDahuaWatchnet.class.getSimpleName();

	public static final String CAMERA_WATCHNET_E96032RT = "WatchNET E-96032RT";
	public static final String CAMERA_WATCHNET_ENC04POE = "WatchNET ENC-04POE";
	
	static final int CAPABILITIES = 285;
	 
	 
	public CameraDahuaWatchnet(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}


	@Override
	byte[] getControlKey() {
    	
    	if (m_strUrlRoot.lastIndexOf(':') > 5) {
    		// user might have entered port already
    		if (!getPortInfo()) {
    			return null;
    		}
    	}
    	
    	if (m_controlKey == null) {
    		try {
	            m_controlSocket = createSocket();
	            InputStream isIn = m_controlSocket.getInputStream();
	            OutputStream osOut = m_controlSocket.getOutputStream();
	            byte[] buf = ResourceUtils.getReadBuf();
	            
	            // log in, the reply carries the control key
	            String strMake = getProvider().getCameraMakeModel();
	            // The ENC-04POE packet is variable length. The encoded username starts at 0x20
	            // over a run of 8 bytes of 3, "&&" sits at 0x28, and the password starts at 0x2a.
	            // Byte 4 holds the password length plus 10, so a 3-character password gives 13 and
	            // a 45-byte write.
	            if (CAMERA_WATCHNET_ENC04POE.equals(strMake)) {
	            	
	    			Arrays.fill(buf, 0, 0x20, (byte)0);
	    			Arrays.fill(buf, 0x20, 0x20+8, (byte)3);
	    			byte[] buf2 = PasswordUtils.encodeDahuaWatchnet(getUsername());
	    			System.arraycopy(buf2, 0, buf, 0x20, buf2.length);
	    			buf[0x29] = '&';
	    			buf[0x28] = '&';
	    			buf2 = getPassword().getBytes();
	    			System.arraycopy(buf2, 0, buf, 0x2a, buf2.length);
	    			buf[0] = (byte)0xa0;
	    			buf[0x18] = 4;
	    			buf[0x19] = 1;
	    			buf[30] = (byte)0xa1;
	    			buf[31] = (byte)0xaa;

	    			buf[3] = 0x60;
	    			
	    			buf[30] = (byte)0xa1;
	    			buf[31] = (byte)0xaa;
	    			buf[4] = (byte)(buf2.length+10);
	    			int iLen = buf[4] + 0x20;
	    			osOut.write(buf, 0, iLen);
	            }
	            else {
	            	// Other models use a fixed 32-byte packet with the encoded username at offset
	            	// 8 and the plain password at 0x10.
	            	Arrays.fill(buf, 0, 0x20, (byte)0);
	            	byte[] buf2 = PasswordUtils.encodeDahuaWatchnet(getUsername());
	    			System.arraycopy(buf2, 0, buf, 8, buf2.length);
	    			buf2 = getPassword().getBytes();
	    			System.arraycopy(buf2, 0, buf, 0x10, buf2.length);
	    			buf[0] = (byte)0xa0;
	    			buf[0x18] = 4;
	    			buf[0x19] = 1;
	    			buf[0x03] = 0x60;
	    			
	    			buf[30] = (byte)0xa1;
	    			buf[31] = (byte)0xaa;
	    	            
	    			osOut.write(buf, 0, 0x20);
	            }
    			
	    		int iRead = isIn.read(buf);
	    		// A single read must return exactly 0x20 bytes beginning 0xb0; anything else
	    		// leaves the key null, so the finally block closes the socket.
	    		if (iRead != 0x20 || buf[0] != (byte)0xb0) {
	    			// unexpected reply
	    		}
	    		else if (buf[8] != 0x00) {
	    			
	    			WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
	    		}
	    		else {
	    			// The key is the 4 reply bytes starting at offset 16.
	    			m_controlKey = new byte[4];
	    			System.arraycopy(buf, 16, m_controlKey, 0, m_controlKey.length);
	    		}
	    	}
    		catch(Exception e) {
    			m_controlKey = null;
    		}
    		finally {
				// The socket is kept open only together with a valid key, so a failed login never
				// leaves a half-open control connection cached.
				if (m_controlKey == null) {
					CloseUtils.close(m_controlSocket);
					m_controlSocket = null;
				}
    		}
    	}
    	
    	return m_controlKey;
    }				

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpParam) {
		return canConnectPort(tcpParam, DEFAULT_PORT, false, false, true);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d but enter WEB port for ptz control.", getPortLabel(), getDefaultPort());
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "TCP Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

}
