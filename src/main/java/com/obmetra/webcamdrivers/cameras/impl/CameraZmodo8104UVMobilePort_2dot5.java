/*
 * Builds the login packet for a variant of the parent Zmodo driver. getLoginHeader copies an
 * 88-byte fixed template into the caller's buffer. It then writes the username bytes at offset 60
 * and the password bytes at offset 92, sets byte 84 to the zero-based stream number, and returns
 * the template length.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZmodo8104UVMobilePort_2dot5 extends CameraZmodo8104UVMobilePort {
	public static final String CAMERA_JN_6108AR_A = "JN-6108AR-A";
	final static int CAPABILITIES = 17;
	final static int DEFAULT_PORT = 15961;
	final static byte[] LOGIN_HEADER;
    static {
    	byte[] aby = 
            new byte[] {
                0,0,0,(byte)'T',0,0,0,0,// header
                40,0,4,0,5,0,0,0, // header
                41,0,68,0,0,104,97,114, // header
                111,108,100,111,54,57,0,0,
                0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,
                0,0,0,0,0,104,97,100,
                115,0,0,0,0,0,0,0, // username gets placed at 60
                0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,
                1,0,0,0,1,2,0,0, // byte 84 overwritten with cam number (from Ch.# field)
            };
    	LOGIN_HEADER = aby;
    }
    /**
     * Initialised here and set again in the constructor, after the parent constructor has run.
     */
    int _iDefaultPort = DEFAULT_PORT;

	public CameraZmodo8104UVMobilePort_2dot5(
		CameraProviderInterface cameraProvider,
		String strUrlRoot,
		String strUsername,
		String strPassword 
	) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	    _iDefaultPort = DEFAULT_PORT;
	}
	@Override
	int getLoginHeader(byte[] abyBuf) {
	    System.arraycopy(LOGIN_HEADER, 0, abyBuf, 0, LOGIN_HEADER.length);
	    byte[] aby;
	    aby = getUsername().getBytes();
	    System.arraycopy(aby, 0, abyBuf, 60, aby.length);
	    aby = getPassword().getBytes();
	    System.arraycopy(aby, 0, abyBuf, 92, aby.length);
	    // The parsed instance number minus one: a Ch.# value of 1 writes 0 and a value of 3 writes
	    // 2.
	    abyBuf[84] = (byte)(StringUtils.toint(m_strCamInstance, 2) - 1);
	    return LOGIN_HEADER.length;
	}
	
	/**
	 * Registers the model with capability value 17, reports it as a non-DVR camera, and tells the
	 * user to enter the stream number in Ch.#.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(
			String strCategory,
			String strModel
		) { 
			super(strCategory, strModel, CAPABILITIES); 
		}
		@Override public boolean isDvr() { return false; }
		@Override public String getComment() { return "Enter stream number in Ch.# field."; }
	}
	static final String TAG = CameraZmodo8104UVMobilePort_2dot5.class.getSimpleName();
}
