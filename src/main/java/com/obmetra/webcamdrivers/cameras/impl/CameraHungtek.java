/*
 * Drives a WiFi pan-tilt camera that serves JPEG snapshots over HTTP and takes movement and relay
 * commands over a raw TCP socket. getBitmap fetches a still from the root URL with the credentials
 * in the query string. The home, pan, relay and extra-button methods each turn into a one-byte
 * command that they pass to sendBinary. sendBinary owns the shared socket and its streams. Its
 * first call builds the login packet, connects and runs a three-packet handshake, and later calls
 * reuse that connection. lostFocus, which is also called on any socket error, closes the socket so
 * that the next command reconnects and repeats the handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraHungtek extends CameraInterface.Stub {
    public static final String CAMERA_WIFI_CAM = "Hungtek WiFi Cam";

    /**
     * The provider registers this driver under the given category and model, with the fixed
     * CAPABILITIES value.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
            new CameraProviderInterface.CompatibleMakeModel("TriVision", "TriVision NC-306W", CAMERA_WIFI_CAM) };
    }

    final static int CAPABILITIES = 523;

    static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s";

    static final byte CMD_UP = 0;
    static final byte CMD_STOP = 1;
    static final byte CMD_DOWN = 2;
    static final byte CMD_LEFT = 4;
    static final byte CMD_RIGHT = 6;
    static final byte CMD_CENTER = 25;
    static final byte CMD_PAN_VERT = 26;
    static final byte CMD_PAN_HORZ = 28;
    static final byte CMD_RELAY_ON = 94;
    static final byte CMD_RELAY_OFF = 95;

    static final byte[] CONN_START = {
            0x4D,0x4F,0x5F,0x4F,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00 };

    // username is written at offset 23, password at offset 36
    static final byte[] CONN_LOGIN = {
            0x4D,0x4F,0x5F,0x4F,0x02,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x1A,
            0x00,0x00,0x00,0x1A,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x03,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
            0x00 };

    static final byte[] CONN_SET = {
            0x4D,0x4F,0x5F,0x4F,0x10,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00 };

    // the command byte goes at offset 23
    static final byte[] CMD_PTZ = {
            0x4D,0x4F,0x5F,0x4F,0x0E,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01,
            0x00,0x00,0x00,0x01,0x00,0x00,0x00,0x00 };

    Socket m_socket;
    InputStream m_in;
    OutputStream m_out;
    /**
     * Holds a copy of CONN_LOGIN with the credentials written in. It is filled on the first
     * sendBinary call and kept for the object's life, because nothing sets it back to null.
     */
    byte[] m_connLogin;

    public CameraHungtek(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The credentials go into the query string URL-encoded, and are also handed raw to the
        // loader.
        String strUrl = m_strUrlRoot + 
                String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        return bitmap;
    }
    @Override
    public boolean gotoHomePosition() {
        boolean result = false;
        String strUrl = m_strUrlRoot;
        result = sendBinary(strUrl, getUsername(), getPassword(), CMD_CENTER);
        return result;
    }
    @Override
    public boolean panKeyDown(PanDirection panDirection) {
        boolean result = false;
        String strUrl = m_strUrlRoot;
        // A cmd of -1 marks a direction with no command, so nothing is sent and the method returns
        // false.
        int cmd = -1;
        switch (panDirection) {
            case Left: cmd = CMD_LEFT; break;
            case Right: cmd = CMD_RIGHT; break;
            case Up: cmd = CMD_UP; break;
            case Down: cmd = CMD_DOWN; break;
        }
        if (cmd != -1) {
            downCmdStart();
            result = sendBinary(strUrl, getUsername(), getPassword(), (byte) cmd);
            downCmdEnd(result);
        }
        return result;
    }
    @Override
    public boolean panKeyUp(PanDirection panDirection) {
        boolean result = false;
        // The released direction is ignored, so every key-up sends the same stop command.
        upCmdStart(500);
        result = sendBinary(m_strUrlRoot, getUsername(), getPassword(), CMD_STOP);
        return result;
    }
    @Override
    public boolean setRelay(int iIndex, boolean bIsOn) {
        boolean result = false;
        String strUrl = m_strUrlRoot;
        // iIndex is not used, so on and off always map to the two fixed relay command bytes.
        result = sendBinary(strUrl, getUsername(), getPassword(), bIsOn ? CMD_RELAY_ON : CMD_RELAY_OFF);
        return result;
    }
    @Override
    public void lostFocus() {
        CloseUtils.close(m_socket);
        m_socket = null;
    }
    public boolean sendBinary(String strUrl, String strUsername, String strPassword, byte cmd) {
        boolean result = false;
        // Up to 7 username bytes are written from offset 23 and up to 11 password bytes from
        // offset 36, each followed by a zero, and longer values are cut off. For example, "admin"
        // fills offsets 23 to 27 and puts 0 at 28.
        if (m_connLogin == null) {
            m_connLogin = new byte[CONN_LOGIN.length];
            System.arraycopy(CONN_LOGIN, 0, m_connLogin, 0, CONN_LOGIN.length);
            byte[] n = strUsername.getBytes();
            for (int i=0; (n != null) && (i < n.length) && (i < 7); i++) {
                m_connLogin[i + 23] = n[i];
                m_connLogin[i + 23+1] = 0;
            }
            n = strPassword.getBytes();
            for (int i=0; (n != null) && (i < n.length) && (i < 11); i++) {
                m_connLogin[i + 36] = n[i];
                m_connLogin[i + 36+1] = 0;
            }
        }
        // The buffer receives each handshake reply, which is read but never examined, and is then
        // reused to build the command packet.
        byte readBuf[] = new byte[1024];
        if (m_socket == null) {
            try {
                m_socket = WebCamUtils.createSocketAndConnect(strUrl, -1, WebCamUtils.CONN_TIMEOUT, 15000);
                m_in = m_socket.getInputStream();
                m_out = m_socket.getOutputStream();
                // The handshake order is fixed: the start packet, then the login packet, then the
                // set packet, with one read after each write before the next packet goes out.
                m_out.write(CONN_START);
                m_in.read(readBuf);
                m_out.write(m_connLogin);
                m_in.read(readBuf);
                m_out.write(CONN_SET);
                m_in.read(readBuf);
            } catch (Exception e) {
                lostFocus();
            }
        }
        if (m_socket != null) {
            try {
                // The command packet is built in readBuf, and only its first CMD_PTZ.length bytes
                // are written.
                System.arraycopy(CMD_PTZ, 0, readBuf, 0, CMD_PTZ.length);
                readBuf[23] = cmd;
                // Only the 24-byte PTZ packet is sent, with the command at offset 23. For example,
                // CMD_LEFT puts the value 4 there.
                m_out.write(readBuf, 0, CMD_PTZ.length);
                m_out.flush();
                result = true;
            } catch (Exception e) {
                // A failed write drops the socket and leaves result false, so the next call
                // reconnects.
                lostFocus();
            }
        }
        return result;
    }
    /**
     * ExtraButtons.getExtraButtonLabel looks up buttonIndex in this array, so the array order sets
     * which label each button index gets.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
            ExtraButtons.EXTRA_LABEL.PAN_HORZ,
            ExtraButtons.EXTRA_LABEL.PAN_VERT,
            ExtraButtons.EXTRA_LABEL.STOP,
    };
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
        boolean result = false;
        String strUrl = m_strUrlRoot;
        int cmd = -1;
        // Any label other than these three leaves cmd at -1 and returns false without touching the
        // socket.
        switch (extraLabel) {
            case PAN_HORZ: cmd = CMD_PAN_HORZ; break;
            case PAN_VERT: cmd = CMD_PAN_VERT; break;
            case STOP: cmd = CMD_STOP; break;
        }
        if (cmd != -1) {
            result = sendBinary(strUrl, getUsername(), getPassword(), (byte) cmd);
        }
        return result;
    }
}
