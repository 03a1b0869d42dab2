/*
 * Drives a camera behind a matrix switcher over one raw TCP control connection, by wrapping short
 * fixed command byte sequences in a framed packet. Every public action picks or builds a command
 * array and hands it to sendBinary. On first use sendBinary opens the socket and logs in, keeping
 * the connection in m_socket and the session byte in m_key. It closes the socket on any failure,
 * so the next call starts a fresh handshake. Extra buttons expose focus, iris, a patrol pattern
 * and a menu of monitor and camera selections, whose shared label constants get description
 * overrides until discard clears them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraPelcoNetWithMatrixSwitcher extends CameraPelcoNetWithSpectra {
	public final static String CAMERA_PELCO_MATRIX_SWITCHER="PelcoNet w/ Matrix Switcher";

	final static int CAPABILITIES = 783;
	
	final static byte[] PAN_STOP= new byte[] { 10,115,97 };
	final static byte[] PAN_LEFT = new byte[] { 10,52,48,76,97 };
	final static byte[] PAN_RIGHT = new byte[] { 10,52,48,82,97 };

	final static byte[] TILT_UP = new byte[] { 10,51,50,85,97 };
	final static byte[] TILT_DOWN = new byte[] { 10,51,50,68,97 };

	final static byte[] ZOOM_IN = new byte[] { 10,84,97 };
	final static byte[] ZOOM_OUT = new byte[] { 10,87,97 };
	/**
	 * Template for preset commands: gotoPreset writes the preset number as four ASCII digits over
	 * bytes 1 to 4 of a copy, while gotoHomePosition sends it unchanged.
	 */
	final static byte[] PRESET_0 = new byte[] { 10,48, 48, 48, 48, 92, 97 };

	/**
	 * Templates whose bytes 1 to 4 extraButtonKeyDown replaces, in a copy, with a four-digit
	 * monitor or camera number.
	 */
	final static byte[] SET_MONITOR = new byte[] { 10,48, 48, 48, 49, 77, 97 };
	final static byte[] SET_CAMERA = new byte[] { 10,48, 48, 48, 50, 35, 97 };
	
	final static byte[] PATTERN_1 = new byte[] { 10,48, 48, 48, 49, 112, 97 };
	final static byte[] PATTERN_1_STOP = new byte[] { 10,48, 48, 48, 49, 72, 97 };
	final static byte[] FOCUS_IN = new byte[] { 10,78, 97 };
	final static byte[] FOCUS_OUT = new byte[] { 10,70, 97 };
	final static byte[] IRIS_PLUS = new byte[] { 10,79, 97 };
	final static byte[] IRIS_MINUS = new byte[] { 10,67, 97 };

	/**
	 * setRelay copies this and replaces byte 5 to choose the on or off form.
	 */
	final static byte[] RELAY_ONOFF = new byte[] { 10, 48,48,48,49,65, 97 };

    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = { 
    		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
    		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
    		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
    		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
    		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
    		ExtraButtons.EXTRA_LABEL.MORE_OPTIONS
    };

    final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = { 
    		ExtraButtons.EXTRA_LABEL.PATROL,
    		ExtraButtons.EXTRA_LABEL.STOP
    };


    /**
     * Entry i becomes the description of entry i of ExtraButtons.g_extraLabelsSounds, and
     * extraButtonKeyDown reads back only the final character of a description as the number to
     * send.
     */
    final static String[] g_modeLabels= {
    	"Monitor 1",
    	"Monitor 2",
    	"Camera 1",
    	"Camera 2",
    	"Camera 3",
    	"Camera 4",
    	"Camera 5"
    };
    
    /**
     * Built lazily by getMoreLabels; non-null means the shared label constants currently carry
     * overrides that discard must undo.
     */
    ExtraButtons.EXTRA_LABEL[] _moreLabels;
    
	/**
	 * Session byte taken from offset 11 of the login reply; sendBinary writes it at offset 11 of
	 * every later packet.
	 */
	byte m_key;
	/**
	 * Control connection reused across calls; null means the next sendBinary must reconnect and
	 * log in again.
	 */
	Socket m_socket;

	public CameraPelcoNetWithMatrixSwitcher(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public boolean gotoHomePosition() {
		boolean output = false;

		output = sendBinary(m_strUrlRoot, getUsername(), getPassword(), PRESET_0);
        
        return output;
	}

	/**
	 * Example: iPreset 7 formats as "0007", whose four bytes replace bytes 1 to 4 of a copy of
	 * PRESET_0, leaving the shared template as it was. Values 0 to 9999 fill exactly those four
	 * bytes.
	 */
	public boolean gotoPreset(int iPreset) {
		boolean output=false;

		byte[] buf = new byte[PRESET_0.length];
		System.arraycopy(PRESET_0, 0, buf, 0, PRESET_0.length);
		String strPreset = String.format("%04d", iPreset);
		byte[] bufPreset = strPreset.getBytes();
		System.arraycopy(bufPreset, 0, buf, 1, bufPreset.length);
		
		output = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);
        
        return output;
	}

	/**
	 * Directions other than these four leave buf null, so nothing is sent and false is returned.
	 */
	public boolean panKeyDown(PanDirection pan) {
    	boolean output = false;
    	byte[] buf = null;

        switch (pan) {
        case Left:
        	buf = PAN_LEFT;
            break;
            
        case Right:
        	buf = PAN_RIGHT;
            break;
            
        case Up:
        	buf = TILT_UP;
            break;
            
        case Down:
        	buf = TILT_DOWN;
            break;
            
        default:
        	break;
        }

        if (buf != null) {
        	output = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);
        }

        return output;
	}

	/**
	 * The direction is ignored, since one stop command ends any pan or tilt.
	 */
	public boolean panKeyUp(PanDirection pan) {
		boolean output = false;

        output = sendBinary(m_strUrlRoot, getUsername(), getPassword(), PAN_STOP);

        return output;
	}

	public boolean zoomKeyDown(ZOOM dir) {
    	boolean output = false;
    	byte[] buf = null;

        switch (dir) {
        case IN:
        	buf = ZOOM_IN;
            break;
            
        case OUT:
        	buf = ZOOM_OUT;
            break;
            
        default:
            break;
        }

        if (buf != null) {
        	output = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);
        }

        return output;
	}

	/**
	 * Zoom is stopped with the same PAN_STOP command used for pan and tilt.
	 */
	public boolean zoomKeyUp(ZOOM dir) {
    	boolean output = false;

        output = sendBinary(m_strUrlRoot, getUsername(), getPassword(), PAN_STOP);
        
        return output;
	}

	public boolean setRelay(int iRelay, boolean value) {
    	boolean output = false;
    	// The copy keeps the shared RELAY_ONOFF template unchanged; true writes 'A' and false
    	// writes 'B' at byte 5.
    	byte[] buf = new byte[RELAY_ONOFF.length];
    	System.arraycopy(RELAY_ONOFF, 0, buf, 0, RELAY_ONOFF.length);
    	buf[5] = value ? (byte) 'A' : (byte) 'B';
    	output = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);
    	return output;
	}
	
	/**
	 * Resetting m_socket to null is what makes sendBinary run the login handshake again on its
	 * next call.
	 */
	void closeControl() {
		CloseUtils.close(m_socket);
		m_socket = null;
	}

	public void lostFocus() {
		closeControl();
		super.lostFocus();
	}
	
	/**
	 * The label constants are shared, so their description overrides are cleared before the cached
	 * menu is dropped; a later getMoreLabels reapplies them.
	 */
	public void discard() {
		if (_moreLabels != null) {
			for (ExtraButtons.EXTRA_LABEL label : _moreLabels) {
				label.setDescriptionOverride(null);
			}
			_moreLabels = null;
		}
		super.discard();
	}

	public boolean sendBinary(String strUrl, String strUsername, String strPassword, byte[]bufCmd) {
        byte[] buf = new byte[1024];

        boolean output = false;

		// The handshake runs only while no connection is held: LOGIN, then HEADER, then HEADER2
		// carrying the key, each answered by a 24-byte reply; any short reply closes the socket
		// and returns false.
		if (m_socket == null) {
			try {
		        m_socket = WebCamUtils.createSocketAndConnect(strUrl, -1, WebCamUtils.CONN_TIMEOUT, 15000);
		        InputStream is = m_socket.getInputStream();
		        OutputStream os = m_socket.getOutputStream();
		        os.write(LOGIN);
	            // The login reply must be 24 bytes starting with 3, 0, 0, and its byte 11 becomes
	            // the session key.
	            if (ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24 || 
	            	buf[0] != 3 || buf[1] != 0 || buf[2] != 0) {
	            	closeControl();
	            	return output;
	            }
	            m_key = buf[11];

	            os.write(HEADER);
	            if (ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24) {
	            	closeControl();
	            	return output;
	            }
	            
	            // buf is reused for the outgoing packet, so the key overwrites byte 11 of the
	            // copied HEADER2 bytes while HEADER2 itself stays unchanged.
	            System.arraycopy(HEADER2, 0, buf, 0, HEADER2.length);
	            buf[4+7] = m_key;
	            os.write(buf, 0, HEADER2.length);
	            if (ResourceUtils.readIntoBuffer(is, buf, 0, 24) < 24) {
	            	closeControl();
	            	return output;
	            }
			} catch (Exception e) {
				// An exception leaves m_socket null, so the send block below is skipped and false
				// is returned.
				closeControl();
			}
		}
		
		if (m_socket != null) {
			try {
		        InputStream is = m_socket.getInputStream();
		        OutputStream os = m_socket.getOutputStream();
	            // Packet layout: CMD_PREFIX, key at byte 11, command from byte 23, total length at
	            // byte 3, command length plus 3 at byte 19. Example: PAN_STOP has 3 bytes, so 26
	            // bytes are written and byte 19 holds 6.
	            System.arraycopy(CMD_PREFIX, 0, buf, 0, CMD_PREFIX.length);
	            buf[4+7] = m_key;
	            System.arraycopy(bufCmd, 0, buf, 23, bufCmd.length);
	            buf[3] = (byte) (bufCmd.length+23);
	            buf[16+3] = (byte) (bufCmd.length+3);
	            // The write length is read back from byte 3 as a signed byte; commands here are at
	            // most 7 bytes, so it stays at most 30.
	            os.write(buf, 0, buf[3]);
	            
	            if (ResourceUtils.readIntoBuffer(is, buf, 0, 24) == 24) {
	            	output = true;
	            }
			} catch (Exception e) {
			} finally {
				// Any failed send, including an exception, drops the connection so the next
				// command reconnects rather than writing on a broken session.
				if (!output) {
					closeControl();
				}
			}
		}
		
        return output;
    }

    /**
     * Maps the button index into g_extraLabels through ExtraButtons.
     */
    public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    /**
     * Returns the patrol submenu or the monitor and camera menu for the two menu buttons, and null
     * for any other label.
     */
    public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
    	EXTRA_LABEL[] output = null;
    	if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
    		output = g_extraLabelsPatrol;
    	} else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel)) {
    		output = getMoreLabels();
    	}
    	return output;
    }
    
    /**
     * Each handled label maps to one command, and unhandled labels send nothing and return false.
     */
    public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
    	boolean output=false;
    	byte[] buf = null;

        switch (extra) {
        case FOCUS_INCR:
        	buf = FOCUS_IN;
            break;
            
        case FOCUS_DECR:
        	buf = FOCUS_OUT;
            break;
            
        case IRIS_INCR:
        	buf = IRIS_PLUS;
            break;
            
        case IRIS_DECR:
        	buf = IRIS_MINUS;
            break;

        case PATROL:
        	buf = PATTERN_1;
            break;
            
        // The stop command is sent first to halt motion and its result is ignored, so only the
        // pattern stop command decides the return value.
        case STOP:
        	sendBinary(m_strUrlRoot, getUsername(), getPassword(), PAN_STOP);
        	buf = PATTERN_1_STOP;
            break;
            
        case SOUND1:
        case SOUND2:
        {
        	// Only the last character of the description is parsed, defaulting to 1; the override
        	// "Monitor 2" gives 2, sent as "0002" in bytes 1 to 4 of a copy of SET_MONITOR.
        	String strLabel = extra.getDescription(null, null);
        	int iCamera = StringUtils.toint(strLabel.substring(strLabel.length()-1, strLabel.length()), 1);
        	buf = new byte[SET_MONITOR.length];
        	System.arraycopy(SET_MONITOR, 0, buf, 0, SET_MONITOR.length);
    		String strCamera = String.format("%04d", iCamera);
    		byte[] bufCamera = strCamera.getBytes();
    		System.arraycopy(bufCamera, 0, buf, 1, bufCamera.length);
    		break;
        }
        
        case SOUND3:
        case SOUND4:
        case SOUND5:
        case SOUND6:
        case SOUND7:
        {
        	// Same as the monitor case but with SET_CAMERA: "Camera 5" gives 5 and the bytes
        	// "0005".
        	String strLabel = extra.getDescription(null, null);
        	int iCamera = StringUtils.toint(strLabel.substring(strLabel.length()-1, strLabel.length()), 1);
        	buf = new byte[SET_CAMERA.length];
        	System.arraycopy(SET_CAMERA, 0, buf, 0, SET_CAMERA.length);
    		String strCamera = String.format("%04d", iCamera);
    		byte[] bufCamera = strCamera.getBytes();
    		System.arraycopy(bufCamera, 0, buf, 1, bufCamera.length);
    		break;
        }
        
        default:
            break;
        }

        if (buf != null) {
        	output = sendBinary(m_strUrlRoot, getUsername(), getPassword(), buf);
        }
        
        return output;
    }

    /**
     * Takes the leading entries of ExtraButtons.g_extraLabelsSounds in order, so that array must
     * hold at least as many entries as g_modeLabels, and sets their descriptions; the result is
     * cached until discard.
     */
    EXTRA_LABEL[] getMoreLabels() {
		if (_moreLabels == null) {
	        EXTRA_LABEL[] defaultLabels = ExtraButtons.g_extraLabelsSounds;
	        
			_moreLabels = new EXTRA_LABEL[g_modeLabels.length];

			int i = 0;
			for (String strLabel : g_modeLabels) {
				_moreLabels[i] = defaultLabels[i];
				_moreLabels[i].setDescriptionOverride(strLabel);
 
    			i++;
			}
		}

		return _moreLabels;
    }

	/**
	 * Registers this camera class with the capability value CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory,strModel, CAPABILITIES);
		}
	}

}
