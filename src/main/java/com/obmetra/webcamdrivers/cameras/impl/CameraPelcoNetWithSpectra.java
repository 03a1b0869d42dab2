package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * PelcoNet video server: the picture is a JPEG from the web server; commands for the attached
 * devices go over a binary control connection on the same port, packets in a TPKT frame (03 00,
 * big-endian length in bytes 2-3), the message type in byte 4 and the session key the server hands
 * out in byte 11. The subclass keeps that connection and sends its commands.
 */
public abstract class CameraPelcoNetWithSpectra extends CameraInterface.Stub
{
	static final String TAG = CameraPelcoNetWithSpectra.class.getSimpleName();
	static final String URL_PATH_IMAGE = "/jpeg";

	/** Opens a session; the 24-byte answer (03 00 00 ..) carries the session key in byte 11. */
	static final byte[] LOGIN = { 3, 0, 0, 24, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** Asks for the serial port of the attached device. */
	static final byte[] HEADER = { 3, 0, 0, 24, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** Binds that port to the session (key in byte 11). */
	static final byte[] HEADER2 = { 3, 0, 0, 24, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Serial data: the total length goes in byte 3, the key in byte 11, the length from byte 20 in
	 * byte 19, then port, 0, 0 and the command bytes from byte 23.
	 */
	static final byte[] CMD_PREFIX = { 3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0 };

	//-------------------------------------------------
	public CameraPelcoNetWithSpectra(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bIsVisible)
	{
		return WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + URL_PATH_IMAGE, getUsername(), getPassword(), getScaleState().getScaleDown(bIsVisible));
	}
}
