/*
 * Supports the GoPro HD2 on a custom web port (default 8080), returning the fixed HLS playlist
 * /live/amba.m3u8 under the root as the stream URL for the inherited stream player.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGoProHd2 extends CameraStubRtsp {
	public static final String CAMERA_GOPRO_HD2 = "GoPro HD2"; 

	static final int CAPABILITIES = 4097;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strManufacturer, String strMake) {
			super(strManufacturer,strMake,CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Web Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public String getComment() {
			return "Default IP is 10.5.5.9 and port is 8080.";
		}
	}
	
	static final int DEFAULT_PORT = 8080;

	public CameraGoProHd2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	@Override
	protected String getRtspUrl(int scalew, int scaleh, boolean bForEventReset) {
		// No credentials, channel or scale are used; every call returns the same playlist URL.
		String str = m_strUrlRoot + "/live/amba.m3u8";
		return str;
	}
}
