/*
 * Streams camera frames over a raw TCP video socket and sends pan, zoom, iris, focus and preset
 * commands over a second control socket. getBitmap connects on demand and sends a 21-byte
 * credential block, then reads FRME-framed packets through getDataPacket and decodes each one
 * either as a still image or through the inherited video decoder. Control commands go through
 * sendControlPayload, which connects and logs in on demand, frames each command with
 * wrapControlPayload and checks the login reply with readResponse. Both sockets live in fields
 * that are reset to null on failure, so the next call reconnects. calculatePorts runs before
 * either socket is opened, and lostFocus closes both.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAgileMeshG2 extends CameraStubMpeg4 {
    static final int DEFAULT_PORT = 7000;
    /**
     * Size of the video buffer requested from the parent; getDataPacket rejects any packet whose
     * declared length exceeds it.
     */
    static final int PACKET_SIZE = 100 * 1024;

    static final int CAPABILITIES = 37133;

    /**
     * Array order sets which label each extra button index shows; extraButtonKeyDown and
     * extraButtonKeyUp map these same four labels to commands.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR, ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR };
    public static final String CAMERA_AGILEMESH_G2 = "AgileMesh G2";

    /**
     * Video socket; null means getBitmap must reconnect and log in again before reading packets.
     */
    Socket s = null;
    /**
     * Stay zero until calculatePorts fills them, so a non-positive video port doubles as the "not
     * yet computed" flag.
     */
    int _iVideoPort, _iControlPort, _iAudioPort;
    Socket _sControl;

    public CameraAgileMeshG2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    void calculatePorts() {
        // control and audio ports are derived from the last two digits of the video port
        if (_iVideoPort <= 0) {
            Ptr<String> pHost = new Ptr<String>();
            Ptr<Integer> pPort = new Ptr<Integer>();
            WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pHost, pPort, null);
            _iVideoPort = pPort.get();
            // Example: video port 7012 gives node 12, so control defaults to 7412 and audio to
            // 7612 unless the "Control" or "Audio" override parses to a number.
            int iNode = pPort.get() % 100;
            _iControlPort = 7400 + iNode;
            _iControlPort = StringUtils.toint(getPortOverrides().get("Control"), _iControlPort);
            _iAudioPort = 7600 + iNode;
            _iAudioPort = StringUtils.toint(getPortOverrides().get("Audio"), _iAudioPort);
        }
    }

    /**
     * Reads one packet into bufDecode starting at offset 0. The 8-byte header holds the ASCII
     * marker FRME and a 4-byte big-endian length. Returns the byte count, -1 if the marker can't
     * be found or the stream ends early, and -9 if the length exceeds bufDecode.
     */
    int getDataPacket(InputStream in, byte[] bufDecode) throws IOException {
        int iNumBytes = -1;
        byte[] buf = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(in, buf, 0, 8);
        if (iRead < 8 || buf[0] != 'F' || buf[1] != 'R' || buf[2] != 'M' || buf[3] != 'E') {
            // Header was misaligned, so scan at most 8192 bytes for the marker before giving up.
            boolean bSync = ResourceUtils.skipUntilMarker(in, 8192, (byte)'F', (byte)'R', (byte)'M', (byte)'E');
            if (!bSync) {
                return iNumBytes;
            }
            iRead = ResourceUtils.readIntoBuffer(in, buf, 4, 4);
            if (iRead < 4) {
                return iNumBytes;
            }
        }

        int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
        if (iLength > bufDecode.length) {
            iNumBytes = -9;
        } else {
            iNumBytes = ResourceUtils.readIntoBuffer(in, bufDecode, 0, iLength);
        }

        return iNumBytes;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;

        try {
            if (s == null) {
                if (!isCodecInited()) {
                    // Codec is initialised with zero dimensions before the first connection.
                    setCodec(0,0);
                }
                
                calculatePorts();
                s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream sin = s.getInputStream();
                OutputStream sos = s.getOutputStream();
                byte[] buf = ResourceUtils.getReadBuf();
                // Credential block: username at offset 0, password at offset 10, and a flag byte
                // of 1 at offset 20, zero-filled elsewhere.
                Arrays.fill(buf, 0, 21, (byte)0);
                byte[] bufUsername = getUsername().getBytes();
                System.arraycopy(bufUsername, 0, buf, 0, bufUsername.length);
                byte[] bufPassword = getPassword().getBytes();
                System.arraycopy(bufPassword, 0, buf, 10, bufPassword.length);
                buf[20] = 1;
                sos.write(buf, 0, 21);
                // Server answers with one byte: 0 continues, 1 records a 401 response, 2 records
                // -9301, and anything else or end of stream fails.
                int iRead = sin.read();
                if (iRead < 0) {
                    return null;
                } else if (iRead == 1) {
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    return null;
                } else if (iRead == 2) {
                    WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
                    return null;
                } else if (iRead != 0) {
                    return null;
                }
            }

            if (s != null) {
                InputStream in = s.getInputStream();
                ByteBuffer bb = getVideoByteBuffer(PACKET_SIZE);
                byte[] bufDecode = bb.array();

                // Reads at most 20 packets per call and stops at the first decoded frame, a read
                // error or thread cancellation; packets matching neither check below are skipped.
                for (int i = 0; i < 20 && !WebCamUtils.isThreadCancelled(); ++i) {
                    int iLength = getDataPacket(in, bufDecode);
                    if (iLength < 0) {
                        break;
                    } else if (bufDecode[0] == (byte)0x00FF) {
                        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                        output = WebCamUtils.decodeBitmapFromBuf(bufDecode, iScaleDown);
                    } else if (bufDecode[0] == 0x00 && bufDecode[3] == 0x01) {
                        output = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
                    }

                    if (output != null) {
                        break;
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            output = null;
            // Frees cached bitmaps and requests garbage collection so the next attempt has memory
            // to work with.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
            output = null;
        } finally {
            // Socket stays open only while frames arrive for a visible view; a hidden view
            // reconnects on every call.
            if (output == null || !bIsVisible) {
                disconnect();
            }
        }

        return output;
    }

    void disconnect() {
        CloseUtils.close(s);
        s = null;
    }

    /**
     * Sends command type 3, command 18 with no payload before closing, and ignores failures so the
     * socket is still closed.
     */
    void closeControl() {
        if (_sControl != null) {
            try {
                byte[] buf = ResourceUtils.getReadBuf();
                sendControlPayload(3, 18, 0, buf);
            } catch (Exception e) {
                // gulp
            }
            CloseUtils.close(_sControl);
            _sControl = null;
        }
    }

    @Override
    public void lostFocus() {
        disconnect();
        closeControl();
        super.lostFocus();
    }

    /**
     * Moves the payload 8 bytes right in place, so bufPayload must hold iPayloadSize + 8 bytes.
     * Example: gotoPreset(3) with video port 7000 yields 00 05 00 16 1B 58 00 01 03 and returns 9.
     */
    int wrapControlPayload(int iCmdType, int iCmd, int iPayloadSize, byte[] bufPayload) {
	    // prepend an 8-byte header: command type, command, video port, payload size
	    System.arraycopy(bufPayload, 0, bufPayload, 8, iPayloadSize);
	    ByteUtils.writeIntTo2BytesBigEndian(iCmdType, bufPayload, 0);
	    ByteUtils.writeIntTo2BytesBigEndian(iCmd, bufPayload, 2);
	    ByteUtils.writeIntTo2BytesBigEndian(_iVideoPort, bufPayload, 4);
        ByteUtils.writeIntTo2BytesBigEndian(iPayloadSize, bufPayload, 6);
	    iPayloadSize += 8;

        return iPayloadSize;
    }

    /**
     * Reads an 8-byte header whose bytes 6–7 give the payload length, then reads the payload after
     * it. Returns header plus payload length, or -1 on no socket, a short read, or a payload over
     * 1016 bytes, which keeps the total within 1024.
     */
    int readResponse(byte[] buf) throws IOException {
        int iLength = -1;
        if (_sControl != null) {
            InputStream in = _sControl.getInputStream();
            int iRead = ResourceUtils.readIntoBuffer(in, buf, 0, 8);
            if (iRead == 8) {
                iLength = ByteUtils.convert2BytesBigEndianToInt(buf, 6);
                if (iLength > 1016) {
                    iLength = -1;
                } else {
                    iRead = ResourceUtils.readIntoBuffer(in, buf, 8, iLength);
                    if (iRead < iLength) {
                        iLength = -1;
                    } else {
                        iLength += 8;
                    }
                }
            }
        }

        return iLength;
    }

    /**
     * Returns true once the command bytes are written; no reply is read for regular commands, only
     * for the login.
     */
    boolean sendControlPayload(int iCmdType, int iCmd, int iPayloadSize, byte[] bufPayload) {
        boolean bOK = false;
        try {
            if (_sControl == null) {
                calculatePorts();
                String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iControlPort);
                _sControl = WebCamUtils.createSocketAndConnect(strUrl, _iControlPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                _sControl.getInputStream();
                OutputStream sos = _sControl.getOutputStream();
                byte[] buf = ResourceUtils.getReadBuf();
                Arrays.fill(buf, 0, 21, (byte)0);
                byte[] bufUsername = getUsername().getBytes();
                System.arraycopy(bufUsername, 0, buf, 0, bufUsername.length);
                byte[] bufPassword = getPassword().getBytes();
                System.arraycopy(bufPassword, 0, buf, 10, bufPassword.length);
                // Control login uses flag 0 where the video login uses 1.
                buf[20] = 0;

                // Login block goes out as type 1, command 1: 21 bytes plus the header, 29 in all.
                int iSize = wrapControlPayload(1, 1, 21, buf);
                sos.write(buf, 0, iSize);
                iSize = readResponse(buf);
                // Reply must carry '!' at byte 1, 1 at byte 3 and a one-byte payload; that payload
                // byte holds the same result codes as the video login.
                if (iSize < 0 || buf[1] != '!' || buf[3] != 1 || buf[7] != 1) {
                    return false;
                } else if (buf[8] == 1) {
                    WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    return false;
                } else if (buf[8] == 2) {
                    WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
                    return false;
                } else if (buf[8] != 0) {
                    return false;
                }
            }

            if (_sControl != null) {
                OutputStream sos = _sControl.getOutputStream();

                int iSize = wrapControlPayload(iCmdType, iCmd, iPayloadSize, bufPayload);
                sos.write(bufPayload, 0, iSize);
                bOK = true;
            }
        } catch (Exception e) {
            // gulp
        } finally {
            // Any failure, including a rejected login, closes the control socket so the next
            // command starts a fresh login.
            if (!bOK) {
                CloseUtils.close(_sControl);
                _sControl = null;
            }
        }

        return bOK;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        byte[] buf = ResourceUtils.getReadBuf();
        // Preset number travels as a single byte, so only its low 8 bits are sent.
        buf[0] = (byte)iPreset;
        return sendControlPayload(5, 22, 1, buf);
    }

    @Override
    public boolean setPreset(int iPreset) {
        byte[] buf = ResourceUtils.getReadBuf();
        buf[0] = (byte)iPreset;
        return sendControlPayload(5, 20, 1, buf);
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean bOK = false;
        int iCmd = -1;
        // Directions not listed leave iCmd at -1, so nothing is sent and false is returned.
        switch (pan) {
            case Left:
                iCmd = 3;
                break;
            case Right:
                iCmd = 4;
                break;
            case Up:
                iCmd = 1;
                break;
            case Down:
                iCmd = 2;
                break;
        }

        if (iCmd >= 0) {
            byte[] buf = ResourceUtils.getReadBuf();
            bOK = sendControlPayload(5, iCmd, 0, buf);
        }

        return bOK;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        byte[] buf = ResourceUtils.getReadBuf();
        // The same release command is sent for every direction.
        return sendControlPayload(5, 23, 0, buf);
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bOK = false;
        int iCmd = -1;
        switch (dir) {
            case IN:
                iCmd = 10;
                break;
            case OUT:
                iCmd = 11;
                break;
        }

        if (iCmd >= 0) {
            byte[] buf = ResourceUtils.getReadBuf();
            bOK = sendControlPayload(5, iCmd, 0, buf);
        }

        return bOK;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        byte[] buf = ResourceUtils.getReadBuf();
        // The same release command is sent for both zoom directions.
        return sendControlPayload(5, 24, 0, buf);
    }

    @Override
    public AudioStub createAudio() {
        Ptr<String> pHost = new Ptr<String>();
        WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, null);
        // Audio connects to the URL host on the audio port, derived from the video port or taken
        // from the "Audio" override.
        calculatePorts();
        return new AudioAgileMeshG2(pHost.get(), _iAudioPort, getUsername(), getPassword());
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean bOK = false;
        int iCmd = -1;
        switch (extra) {
            case IRIS_DECR:
                iCmd = 17;
                break;
            case IRIS_INCR:
                iCmd = 16;
                break;
            case FOCUS_DECR:
                iCmd = 13;
                break;
            case FOCUS_INCR:
                iCmd = 12;
                break;
        }

        if (iCmd >= 0) {
            byte[] buf = ResourceUtils.getReadBuf();
            bOK = sendControlPayload(5, iCmd, 0, buf);
        }

        return bOK;
    }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
        boolean bOK = false;
        int iCmd = -1;
        // Each pair shares one release command: 26 for iris and 25 for focus.
        switch (extra) {
            case IRIS_DECR:
            case IRIS_INCR:
                iCmd = 26;
                break;
            case FOCUS_DECR:
            case FOCUS_INCR:
                iCmd = 25;
                break;
        }

        if (iCmd >= 0) {
            byte[] buf = ResourceUtils.getReadBuf();
            bOK = sendControlPayload(5, iCmd, 0, buf);
        }

        return bOK;
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Reachability is probed on the default video port, not the port given in the URL.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            // Example: "The default Video Port is 7000."
            return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        
        @Override
        public String getPortLabel() {
            return "Video Port";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }

        @Override
        public int getPortOverrideCount() {
            return 2;
        }

        @Override
        public String getPortOverrideName(int iIndex) {
            // Names match the override keys read in calculatePorts; any other index returns null.
            String output = null;
            switch (iIndex) {
                case 0:
                    output = "Control";
                    break;
                case 1:
                    output = "Audio";
                    break;
            }
            return output;
        }
    }
}
