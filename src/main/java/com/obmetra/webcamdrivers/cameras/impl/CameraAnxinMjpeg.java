/*
 * Streams MJPEG frames from a camera and sends it pan, tilt, zoom, preset, relay, focus, iris and
 * light commands over a binary TCP protocol, on port 5000 by default. getBitmap opens a data
 * socket on first use and sends a 112-byte login. It then reads framed packets through getPacket
 * into _bufImage until a whole JPEG is gathered and decoded. The data socket and its streams are
 * kept in fields across calls and are dropped by disconnect whenever no bitmap results, so the
 * next call logs in again. Control commands go through the nested Ptz on a separate socket with
 * its own login, and lostFocus closes both connections.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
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
import java.util.Arrays;

public class CameraAnxinMjpeg extends CameraInterface.Stub
{
	static final String TAG = CameraAnxinMjpeg.class.getSimpleName();


	static final byte[] END_MARKER = {0x67, 0x45, 0x00, 0x00};

	/**
	 * Reassembly buffer for one JPEG frame, reused on every getBitmap call. Its length is the hard
	 * cap on frame size: the loop stops when it is full, and getPacket refuses payloads that would
	 * not fit.
	 */
	byte[] _bufImage = new byte[153600];

	public final static String CAMERA_GT_NMS_D2W = "GOING GT-NMS-D2W";

	public final static String CAMERA_BEWARD_B_SERIES_MJPEG = "Beward B Series (MJPEG)";

	public final static String CAMERA_GT_DVS_WH900 = "GOING GT-DVS-WH900";

	public CameraAnxinMjpeg( CameraProviderInterface providerInterface,
		String strUrlRoot,
		String strUsername,
		String strPassword )
	{
		super( providerInterface,
			strUrlRoot,
			strUsername,
			strPassword );

		// The Ptz helper keeps its own copy of the address and credentials and opens its own
		// control socket, separate from the data socket.
		_ptz = new Ptz( strUrlRoot, strUsername, strPassword );
	}

	/**
	 * Header bytes shared by every outgoing packet. The first two match the 0x67 0x45 prefix that
	 * getPacket requires on incoming packets, and Ptz.sendCmd overwrites byte 4 for each kind of
	 * packet.
	 */
	static final byte[] LOGIN_PART1 = {0x67, 0x45, 0, 0, 1};
	static final byte[] LOGIN_PART2 = {0x64, 0x7e, 0x72, 0x76, 0x15, 0x15, 0x13, 0x6d};

	@Override
	public Bitmap getBitmap(
		int iScreenWidth,
		int iScreenHeight,
		boolean bIsVisible )
	{
		Bitmap bmp = null;
		boolean bOk = false;
		try
		{
			// A null socket means the driver is not logged in, so it connects and sends the login
			// before reading any frames.
			if ( _sData == null )
			{
				_sData = WebCamUtils.createSocketAndConnect(
					m_strUrlRoot,
					DEFAULT_PORT,
					WebCamUtils.CONN_TIMEOUT,
					WebCamUtils.READ_TIMEOUT );
				isData = _sData.getInputStream();
				osData = _sData.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				// The login packet is 112 bytes: zeroed, then LOGIN_PART1 at 0, the encoded
				// username at 12, the encoded password at 29 and LOGIN_PART2 at 46; every byte not
				// written stays zero.
				Arrays.fill(
					buf,
					0,
					112,
					(byte)0 );
				System.arraycopy(
					LOGIN_PART1,
					0,
					buf,
					0,
					LOGIN_PART1.length );

				System.arraycopy(
					LOGIN_PART2,
					0,
					buf,
					46,
					LOGIN_PART2.length );

				byte[] bufUsername = PasswordUtils.encodeSzGoingCn( getUsername() );
				System.arraycopy(
					bufUsername,
					0,
					buf,
					12,
					bufUsername.length );
				byte[] bufPassword = PasswordUtils.encodeSzGoingCn( getPassword() );
				System.arraycopy(
					bufPassword,
					0,
					buf,
					29,
					bufPassword.length );

				// For DVR providers, byte 8 carries a zero-based channel taken from
				// m_strCamInstance, with 1 passed to StringUtils.toint as the fallback; for
				// example, instance "3" sends 2.
				if ( getProvider().isDvr() )
				{
					buf[8] = (byte)(StringUtils.toint( m_strCamInstance, 1 ) - 1);
				}

				osData.write(
					buf,
					0,
					112 );

				// Reads the login reply, which has a 28-byte header. On a bad or short reply the
				// method returns null with bOk still false, so the finally block disconnects and
				// the next call retries the login.
				int iRead = getPacket(
					isData,
					28,
					buf,
					0 );
				if ( iRead < 0 )
				{
					return bmp;
				}
			}


			int iScaleDown = getScaleState().getScaleDown( bIsVisible );
			byte[] buf = ResourceUtils.getReadBuf();

			int iSkipTotal = 0;
			int iReadTotal = 0;
			// Each pass reads one packet with a 32-byte header and appends its payload to
			// _bufImage at iReadTotal.
			while ( true )
			{
				int iRead = getPacket(
					isData,
					32,
					_bufImage,
					iReadTotal );
				if ( iRead < 0 ) break;
				boolean bIsFirstJpegPacket = false;
				if ( iReadTotal == 0 )
				{
					// skip packets until one whose data at offset 44 starts a JPEG
					if ( _bufImage[44] != (byte)0xff
					|| _bufImage[45] != (byte)0xd8 )
					{
						// iSkipTotal counts the payload bytes of packets that do not start a JPEG.
						// Past 10000 the loop gives up with no bitmap, which leads to a disconnect
						// below.
						iSkipTotal += iRead;
						if ( iSkipTotal > 10000 )
						{
							break;
						}
						continue;
					}
					bIsFirstJpegPacket = true;
					// Drops the 44-byte prefix of the first JPEG packet so the image starts at
					// offset 0. Subtracting 44 first makes the addition below leave iReadTotal at
					// iRead-44; for example, a 1024-byte payload gives 980.
					System.arraycopy(
						_bufImage,
						44,
						_bufImage,
						0,
						iRead-44 );
					iReadTotal -= 44;
				}

				iReadTotal += iRead;
				// A frame ends on a later packet whose last two bytes are the JPEG end marker FF
				// D9, or on any packet shorter than 1024 bytes. The first packet never ends a
				// frame, so every decoded frame spans at least two packets.
				if ( !bIsFirstJpegPacket
					&& ( (_bufImage[iReadTotal-2] == (byte)0xff
						&& _bufImage[iReadTotal-1] == (byte)0xd9 )
					|| iRead < 1024 )
				)
				{
					bmp = WebCamUtils.decodeBitmapFromBuf(
						_bufImage,
						iScaleDown );
					break;
				}
				// Stops on thread interruption or when the buffer is full; bmp stays null in both
				// cases.
				if ( Thread.currentThread().isInterrupted() ||
					iReadTotal >= _bufImage.length )
				{
					break;
				}
			}

			// Any pass with no bitmap drops the connection, so the next call logs in again. That
			// covers a failed decode, too many skipped bytes, a full buffer and a bad packet
			// alike.
			if ( bmp == null )
			{
				disconnect();
			}

			// bOk is set only on a normal return. An exception thrown anywhere above therefore
			// reaches the finally block with bOk false and disconnects.
			bOk = true;
			return bmp;
		}
		catch ( Exception e )
		{
			Log.d(TAG, "failed to get anxin mjpeg", e );
			return bmp;
		}
		finally
		{
			if ( !bOk )
			{
				disconnect();
			}
		}
	}

	Socket _sData;
	InputStream isData;
	OutputStream osData;
	Ptz _ptz;

	static final int CAPABILITIES = 33549;

	static final int DEFAULT_PORT = 5000;

	/**
	 * Nulling _sData is what makes getBitmap reconnect. isData and osData keep their closed
	 * streams until the next login replaces them.
	 */
	void disconnect()
	{
		CloseUtils.close( isData );
		CloseUtils.close( osData );
		CloseUtils.close( _sData );
		_sData = null;
	}

	@Override
	public void lostFocus()
	{
		// Drops both connections; each is reopened and logged in again on its next use.
		disconnect();
		_ptz.close();
	}

	@Override
	public boolean gotoPreset( int iPreset )
	{
		// All PTZ, relay and extra-button calls forward to the Ptz helper, which works over its
		// own control socket.
		return _ptz.gotoPreset( iPreset );
	}

	@Override
	public boolean setPreset( int iPreset )
	{
		return _ptz.setPreset( iPreset );
	}

	@Override
	public boolean panKeyDown( PanDirection dir )
	{
		return _ptz.panKeyDown( dir );
	}

	@Override
	public boolean panKeyUp( PanDirection dir )
	{
		return _ptz.panKeyUp( dir );
	}

	@Override
	public boolean zoomKeyDown( CameraInterface.ZOOM dir )
	{
		return _ptz.zoomKeyDown( dir );
	}

	@Override
	public boolean zoomKeyUp( CameraInterface.ZOOM dir )
	{
		return _ptz.zoomKeyUp( dir );
	}

	@Override
	public boolean setRelay( int iRelay, boolean bIsOn )
	{
		return _ptz.setRelay( iRelay, bIsOn );
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(
		int buttonIndex )
	{
		return _ptz.getExtraButtonLabel(
			buttonIndex );
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(
		String strLabel )
	{
		return _ptz.getExtraButtonList(
			strLabel );
	}

	@Override
	public boolean extraButtonKeyDown(
		ExtraButtons.EXTRA_LABEL label )
	{
		return _ptz.extraButtonKeyDown(
			label );
	}

	@Override
	public boolean extraButtonKeyUp(
		ExtraButtons.EXTRA_LABEL label )
	{
		return _ptz.extraButtonKeyUp(
			label );
	}

	@Override
	public boolean canConnect(
		NetworkUtils.TcpPortProbeInfo tcpProbeInfo )
	{
		return canConnectPort(
			tcpProbeInfo,
			DEFAULT_PORT,
			false,
			false,
			true );
	}

	/**
	 * Describes the driver to the app: a custom-port protocol whose default is DEFAULT_PORT, with
	 * the bits in CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider( String strCategory, String strModel )
		{
			super( strCategory, strModel, CAPABILITIES );
		}

		@Override
		public String getComment()
		{
			return "Must use MJPEG coding in camera settings for stream 1. Default Data Port is 5000.";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel()
		{
			return "Data Port";
		}
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}

	public static class DvrProvider extends CameraProvider
	{
		public DvrProvider( String strCategory, String strModel )
		{
			super( strCategory, strModel );
			// The DVR variant differs only by adding bit 0x10 to the inherited capabilities.
			_iCapabilities |= 0x10;
		}
	}

	/**
	 * Each listed make and model maps to the CAMERA_GT_NMS_D2W model entry.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel( "Anxin", "AX-HD420SIR/HD520SIR", CAMERA_GT_NMS_D2W ),
			new CameraProviderInterface.CompatibleMakeModel( "Kong Electronics", "Kong Electronics CMP-NWIPCAM11", CAMERA_GT_NMS_D2W ),
			new CameraProviderInterface.CompatibleMakeModel( "GOING", "GOING GT-NMS-DIR80W", CAMERA_GT_NMS_D2W ),
		};
	}

	/**
	 * Every command goes through sendCmd. sendCmd opens and logs in the control socket on first
	 * use and closes it after an exception.
	 */
	public static class Ptz
	{
		/**
		 * Three-byte payloads for type-6 packets, placed at offset 31; the preset templates carry
		 * the preset number in byte 1. RELAY_ON and RELAY_OFF are two-byte payloads for type-2
		 * packets, placed at offset 28.
		 */
		static final byte[] PRESET_GOTO = {0x14, 0x01, 0x00};
		static final byte[] PRESET_SET = {0x13, 0x01, 0x00};
		static final byte[] PTZ_LEFT = {0x03, 0x32, 0x00};
		static final byte[] PTZ_LEFT_STOP = {0x20, 0x00, 0x00};
		static final byte[] PTZ_RIGHT = {0x04, 0x32, 0x00};
		static final byte[] PTZ_RIGHT_STOP = {0x21, 0x00, 0x00};
		static final byte[] PTZ_UP = {0x01, 0x00, 0x32};
		static final byte[] PTZ_UP_STOP = {0x1e, 0x00, 0x00};
		static final byte[] PTZ_DOWN = {0x02, 0x00, 0x32};
		static final byte[] PTZ_DOWN_STOP = {0x1f, 0x00, 0x00};
		static final byte[] PTZ_ZOOMIN = {0x09, 0x00, 0x00};
		static final byte[] PTZ_ZOOMIN_STOP = {0x26, 0x00, 0x00};
		static final byte[] PTZ_ZOOMOUT = {0x0a, 0x00, 0x00};
		static final byte[] PTZ_ZOOMOUT_STOP = {0x27, 0x00, 0x00};
		static final byte[] LIGHT_ON = {0x0d, 0x00, 0x00};
		static final byte[] LIGHT_OFF = {0x0e, 0x00, 0x00};
		static final byte[] FOCUS_PLUS = {0x05, 0x00, 0x00};
		static final byte[] FOCUS_PLUS_STOP = {0x22, 0x00, 0x00};
		static final byte[] FOCUS_MINUS = {0x06, 0x00, 0x00};
		static final byte[] FOCUS_MINUS_STOP = {0x23, 0x00, 0x00};
		static final byte[] IRIS_PLUS = {0x07, 0x00, 0x00};
		static final byte[] IRIS_PLUS_STOP = {0x24, 0x00, 0x00};
		static final byte[] IRIS_MINUS = {0x08, 0x00, 0x00};
		static final byte[] IRIS_MINUS_STOP = {0x25, 0x00, 0x00};
		static final byte[] RELAY_ON = {0x00, 0x01};
		static final byte[] RELAY_OFF = {0x00, 0x00};


		/**
		 * Returns true only when the login (if one is needed), the command and its reply all
		 * succeed. A type other than 2 or 6 returns false without sending anything.
		 */
		boolean sendCmd( byte bType, byte[] bufCmd )
		{
			boolean bOk = false;
			try
			{
				if ( _sControl == null )
				{
					_sControl = WebCamUtils.createSocketAndConnect(
						_strUrlRoot,
						DEFAULT_PORT,
						WebCamUtils.CONN_TIMEOUT,
						WebCamUtils.READ_TIMEOUT );
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();

					byte[] buf = new byte[1024];
					Arrays.fill(
						buf,
						0,
						112,
						(byte)0 );
					System.arraycopy(
						LOGIN_PART1,
						0,
						buf,
						0,
						LOGIN_PART1.length );
					// Clears the last LOGIN_PART1 byte, so the control login differs from the data
					// login in byte 4. It also carries no LOGIN_PART2 and no channel byte.
					buf[4] = 0;

					byte[] bufUsername = PasswordUtils.encodeSzGoingCn( _strUsername );
					System.arraycopy(
						bufUsername,
						0,
						buf,
						12,
						bufUsername.length );
					byte[] bufPassword = PasswordUtils.encodeSzGoingCn( _strPassword );
					System.arraycopy(
						bufPassword,
						0,
						buf,
						29,
						bufPassword.length );

					osControl.write(
						buf,
						0,
						112 );

					int iRead = getPacket(
						isControl,
						28,
						buf,
						0 );
					// A bad login reply closes the control socket, so the next command logs in
					// again.
					if ( iRead < 0 )
					{
						close();
						return bOk;
					}
				}

				if ( _sControl != null )
				{
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();

					byte[] buf = new byte[1024];
					// Command packet layout: the LOGIN_PART1 header, byte 5 = 4, byte 12 = 3 and
					// the type in byte 24.
					Arrays.fill(
						buf,
						0,
						48,
						(byte)0 );
					System.arraycopy(
						LOGIN_PART1,
						0,
						buf,
						0,
						LOGIN_PART1.length );

					buf[5] = 4;
					buf[12] = 3;
					buf[24] = bType;
					// Type 2 sets byte 4 to 9 and places its payload at offset 28. Type 6 sets
					// byte 4 to 5 and byte 30 to 0xff, then places its payload at 31.
					if ( bType == 2 )
					{
						buf[4] = 9;
						System.arraycopy(
							bufCmd,
							0,
							buf,
							28,
							bufCmd.length );
					}
					else if ( bType == 6 )
					{
						buf[4] = 5;
						buf[30] = (byte)0xff;
						System.arraycopy(
							bufCmd,
							0,
							buf,
							31,
							bufCmd.length );
					}
					else
					{
						return bOk;
					}

					// The length is 28 plus the type. For type 2 that gives 30 bytes, covering a
					// two-byte payload at 28; for type 6 it gives 34, covering a three-byte
					// payload at 31.
					osControl.write(
						buf,
						0,
						28+bType );

					int iRead = getPacket(
						isControl,
						28,
						buf,
						0 );
					// A bad reply to a command returns false but keeps the socket open for the
					// next command.
					if ( iRead < 0 ) return bOk;
				}

				bOk = true;
			}
			catch ( Exception e )
			{
				// Any I/O error drops the control socket, so the next call reconnects and logs in.
				CloseUtils.close( _sControl );
				_sControl = null;
			}
			return bOk;
		}

		public Ptz(
			String strUrlRoot,
			String strUsername,
			String strPassword )
		{
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}

		public void close()
		{
			CloseUtils.close( _sControl );
			_sControl = null;
		}

		String _strUrlRoot;
		String _strUsername;
		String _strPassword;
		Socket _sControl;

		public boolean gotoPreset( int iPreset )
		{
			// Copies the template so the shared static array is never changed. The preset number
			// is truncated to a byte in slot 1; for example, preset 3 sends {0x14, 3, 0}.
			byte[] buf = new byte[PRESET_GOTO.length];
			System.arraycopy(
				PRESET_GOTO,
				0,
				buf,
				0,
				PRESET_GOTO.length );
			buf[1] = (byte)iPreset;
			return sendCmd( (byte)6, buf );
		}

		public boolean setPreset( int iPreset )
		{
			byte[] buf = new byte[PRESET_SET.length];
			System.arraycopy(
				PRESET_SET,
				0,
				buf,
				0,
				PRESET_SET.length );
			buf[1] = (byte)iPreset;
			return sendCmd( (byte)6, buf );
		}

		public boolean panKeyDown( PanDirection dir )
		{
			boolean bOk = false;
			switch ( dir )
			{
			case Left: bOk = sendCmd( (byte)6, PTZ_LEFT ); break;
			case Right: bOk = sendCmd( (byte)6, PTZ_RIGHT ); break;
			case Up: bOk = sendCmd( (byte)6, PTZ_UP ); break;
			case Down: bOk = sendCmd( (byte)6, PTZ_DOWN ); break;
			default:
				break;
			}
			return bOk;
		}

		public boolean panKeyUp( PanDirection dir )
		{
			boolean bOk = false;
			switch ( dir )
			{
			case Left: bOk = sendCmd( (byte)6, PTZ_LEFT_STOP ); break;
			case Right: bOk = sendCmd( (byte)6, PTZ_RIGHT_STOP ); break;
			case Up: bOk = sendCmd( (byte)6, PTZ_UP_STOP ); break;
			case Down: bOk = sendCmd( (byte)6, PTZ_DOWN_STOP ); break;
			default:
				break;
			}
			return bOk;
		}

		public boolean zoomKeyDown( CameraInterface.ZOOM dir )
		{
			boolean bOk = false;
			switch ( dir )
			{
			case IN: bOk = sendCmd( (byte)6, PTZ_ZOOMIN ); break;
			case OUT: bOk = sendCmd( (byte)6, PTZ_ZOOMOUT ); break;
			default: break;
			}
			return bOk;
		}

		public boolean zoomKeyUp( CameraInterface.ZOOM dir )
		{
			boolean bOk = false;
			switch ( dir )
			{
			case IN: bOk = sendCmd( (byte)6, PTZ_ZOOMIN_STOP ); break;
			case OUT: bOk = sendCmd( (byte)6, PTZ_ZOOMOUT_STOP ); break;
			default: break;
			}
			return bOk;
		}

		public boolean setRelay( int iRelay, boolean bIsOn )
		{
			// Sends a type-2 packet whose payload is RELAY_ON or RELAY_OFF.
			return sendCmd(
				(byte)2,
				bIsOn ? RELAY_ON : RELAY_OFF );
		}

		/**
		 * Buttons offered beyond pan and zoom. LIGHT_OPTIONS opens the sub-list returned by
		 * getExtraButtonList.
		 */
		static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
		{
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		};

		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(
			int buttonIndex )
		{
			return ExtraButtons.getExtraButtonLabel( g_extraLabels, buttonIndex );
		}

		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(
			String strLabel )
		{
			ExtraButtons.EXTRA_LABEL[] output = null;
			// Only the LIGHT_OPTIONS label has a sub-list; any other label, including null, gives
			// null.
			if ( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals( strLabel ) )
			{
				output = ExtraButtons.g_extraLabelsLight;
			}
			return output;
		}

		public boolean extraButtonKeyDown(
			ExtraButtons.EXTRA_LABEL label )
		{
			// Starts true, so labels with no command, such as LIGHT_OPTIONS, report success
			// without sending anything.
			boolean bOk = true;
			switch ( label )
			{
			case FOCUS_INCR: bOk = sendCmd( (byte)6, FOCUS_PLUS ); break;
			case FOCUS_DECR: bOk = sendCmd( (byte)6, FOCUS_MINUS ); break;
			case IRIS_INCR: bOk = sendCmd( (byte)6, IRIS_PLUS ); break;
			case IRIS_DECR: bOk = sendCmd( (byte)6, IRIS_MINUS ); break;
			case LIGHT_ON: bOk = sendCmd( (byte)6, LIGHT_ON ); break;
			case LIGHT_OFF: bOk = sendCmd( (byte)6, LIGHT_OFF ); break;
			default: break;
			}
			return bOk;
		}

		public boolean extraButtonKeyUp(
			ExtraButtons.EXTRA_LABEL label )
		{
			// Light on and off are one-shot commands sent on key down. Key up sends nothing for
			// them and returns true.
			boolean bOk = true;
			switch ( label )
			{
			case FOCUS_INCR: bOk = sendCmd( (byte)6, FOCUS_PLUS_STOP ); break;
			case FOCUS_DECR: bOk = sendCmd( (byte)6, FOCUS_MINUS_STOP ); break;
			case IRIS_INCR: bOk = sendCmd( (byte)6, IRIS_PLUS_STOP ); break;
			case IRIS_DECR: bOk = sendCmd( (byte)6, IRIS_MINUS_STOP ); break;
			default: break;
			}
			return bOk;
		}
	};

	/**
	 * Reads one packet: a header of iHeaderLen bytes, then a payload copied into bufPacket at
	 * iOffsetDest. Returns the payload byte count, or -1 if the header is short, does not start
	 * with 0x67 0x45, or declares more than 16000 bytes or more than bufPacket has room for.
	 */
	public static int getPacket(
		InputStream isData,
		int iHeaderLen,
		byte[] bufPacket,
		int iOffsetDest )
	throws IOException
	{
		// The header goes into the buffer from ResourceUtils.getReadBuf. Only its first two bytes
		// and its two length bytes are examined.
		byte[] bufHeader = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(
			isData,
			bufHeader,
			0,
			iHeaderLen );
		if ( iRead < iHeaderLen
			|| bufHeader[0] != (byte)0x67
			|| bufHeader[1] != (byte)0x45 )
		{
			return -1;
		}

		iRead = 0;
		// The payload length is a little-endian 16-bit value in the 4th- and 3rd-last header
		// bytes. With a 32-byte header, bytes 28 = 0x00 and 29 = 0x04 give 0x0400 = 1024.
		int iLength = (0x000000ff&(int)bufHeader[iHeaderLen-4])
			| ((0x000000ff&(int)bufHeader[iHeaderLen-3])<<8)
			;
		// A payload over 16000 bytes, or one that would overrun bufPacket from iOffsetDest, is
		// refused without being read. The stream is then left inside that packet, and getBitmap
		// disconnects on the -1.
		if ( iLength <= 16000
			&& iOffsetDest + iLength <= bufPacket.length )
		{
 			iRead = ResourceUtils.readIntoBuffer(
				isData,
				bufPacket,
				iOffsetDest,
				iLength ); 
		}
		else
		{
			iRead = -1;
		}

		return iRead;
	}
}
