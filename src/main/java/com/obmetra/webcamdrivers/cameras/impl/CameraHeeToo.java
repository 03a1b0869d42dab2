/*
 * Drives a network camera whose live video comes over a socket as framed binary packets, while
 * pan, tilt, zoom, focus, iris, preset and scan controls are sent as HTTP GET requests. getBitmap
 * keeps one socket in the field s across calls and reads packets through getPacket into the shared
 * video buffer until a short packet of type 0x65 or 0x29 lets decodeVideoFrame produce a bitmap.
 * lostFocus closes that socket so the next getBitmap reconnects. Every control method first calls
 * getPtzType, which probes the camera once, caches which of four URL styles it answers to, and
 * picks the request from that.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraHeeToo extends CameraStubMpeg4 {
	final static String TAG = CameraHeeToo.class.getSimpleName();
	/**
	 * Model string that both entries in getCompatibleMakeModels point to.
	 */
	static public final String CAMERA_HEETOO_HT8260 = "HeeToo HT8260";

	/**
	 * Appended to the root URL to open the video socket in getBitmap.
	 */
	final static String URL_PATH_MPEG4 = "/vdata.v";

	final static int CAPABILITIES = 33037;

	// These are the extra buttons on the UI interface.
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.AUTO_SCAN,
		ExtraButtons.EXTRA_LABEL.STOP
		};

	/**
	 * Registers a model under a category with the CAPABILITIES flags of this driver.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	/**
	 * Maps two other make and model names onto this driver's model string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Longse", "Longse LNBIR24",
						CAMERA_HEETOO_HT8260),
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "STR9100",
						CAMERA_HEETOO_HT8260),

		};
	}

	public CameraHeeToo(CameraProviderInterface callback, String strUrlRoot, String strUsername, String strPassword) {
		super(callback, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Reads one packet: a 16-byte header, then its payload appended to bufSrc at iOffset. It
	 * returns the payload length or a negative code: -1 short header, -2 the first four bytes are
	 * not 00 00 01 A5, -9 the payload would overrun bufSrc, -3 short payload. On -9 the payload is
	 * left unread in the stream, so the caller must not read again from the same position.
	 */
	int getPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType) throws IOException {
		int iReturn = 0;
		final byte[] buf = ResourceUtils.getReadBuf();
		int iHdrSize = 16;
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0,  iHdrSize);
		if (iRead < iHdrSize)
			iReturn = -1;
		else if (buf[0] != 0 || buf[1] != 0 || buf[2] != 1 || buf[3] != (byte)0xA5)
			iReturn = -2;
		else {
			// Little-endian 16-bit length from header bytes 5 and 6, so 0 to 65535; bytes 0x34 and
			// 0x12 give 0x1234 = 4660.
			int iLength = ((buf[5]&0xFF) | ((buf[6]&0xFF) << 8));
			// The type is set before the length check, so it is updated even when -9 is returned.
			// Byte values above 0x7F become negative ints.
			pType.set(new Integer((int)buf[8]));
			if (iOffset+iLength > bufSrc.length)
				iReturn = -9;
			else {
				iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset,  iLength);
				if (iRead < iLength)
					iReturn = -3;
				else {
					iReturn = iLength;
				}
			}
		}
		return iReturn;
	}

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		Bitmap bitmap = null;
		int iOffset = 0;
		try {
			// The socket is reused from the previous call while frames keep decoding; it is only
			// null on the first call or after lostFocus.
			if ( s == null ) {
				String strUrl = m_strUrlRoot + URL_PATH_MPEG4;
				s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,  WebCamUtils.READ_TIMEOUT, null, true);
			}
			if ( s != null ) {
				InputStream is = s.getInputStream();
				// 1024*100 = 102400 bytes; payloads accumulate from offset 0 so a decode sees
				// every packet since the last reset.
				ByteBuffer bbSrc = getVideoByteBuffer(1024*100);
				byte[] buf = bbSrc.array();

				Ptr<Integer> pType = new Ptr<Integer>();

				// Exits when the buffer is full, the thread is interrupted, getPacket returns a
				// negative code, or a bitmap is decoded.
				while (iOffset < buf.length  &&  !Thread.currentThread().isInterrupted()) {
					int iLength = getPacket(is, buf, iOffset, pType);
					if (iLength < 0)
						break;
					iOffset += iLength;
					// Only a packet of type 0x65 or 0x29 shorter than 1024 bytes triggers a decode
					// of everything gathered so far; a failed decode sets the offset back to 0 and
					// drops that data.
					if (pType.get() == 0x65  ||  pType.get() == 0x29) {
						if (iLength < 1024) {
							if (Thread.currentThread().isInterrupted())
								break;
							bitmap = decodeVideoFrame(bbSrc, 0, iOffset, iScreenWidth, iScreenHeight);
							if (bitmap != null)
								break;
							else
								iOffset = 0;
						}
					}
				}
			}
			// The bitmap is returned whether or not it is visible; visibility only decides, in
			// finally, whether the socket stays open.
			if (bitmap != null  &&  bIsVisible)
				return bitmap;
		} catch (OutOfMemoryError e) {
			// On memory exhaustion the bitmap cache is cleared and a collection requested before
			// any bitmap already decoded is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			if (bitmap != null  &&  bIsVisible)
				return bitmap;
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
			if (bitmap != null  &&  bIsVisible)
				return bitmap;
		} finally {
			// Runs on every return path, so a failed read or an invisible view always closes the
			// socket and the next call reconnects.
			if (bitmap == null  ||  !bIsVisible)
				lostFocus();
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Also used by getBitmap's finally block; setting s to null is what makes the next
		// getBitmap open a new socket.
		WebCamUtils.close(s);
		s = null;
	}

	// ---

	WebCamUtils.CreateSocketResponse s = null;
	/**
	 * -1 means not yet probed; getPtzType stores 0 to 3 once probing is done.
	 */
	int _iPtzType = -1;

	/**
	 * Probes three pages in order and stops at the first that contains its marker text, giving 1,
	 * 2 or 3; if none matches the result is 0. The value is cached, so at most three requests,
	 * each with a 15000 ms timeout, are made per instance.
	 */
	int getPtzType() {
		if (_iPtzType < 0) {
			_iPtzType = 0;
			//#1:
			String strUrl = m_strUrlRoot + "/ptz_en.html";
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (StringUtils.contains(str, "\"ptzcmd=\" + ")) {
				_iPtzType = 1;
			} else {
				//#2:
				strUrl = m_strUrlRoot + "/ptz_ptz.html";
				str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (StringUtils.contains(str, "wiwa&kyup")) {
					_iPtzType = 2;
				} else {
					//#3:
					strUrl = m_strUrlRoot + "/";
					str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					if (StringUtils.contains(str, "\"ptzcmd&baud=\" + BAUDRATE + \"n81&cmd=\" + PTZCmd")) {
						_iPtzType = 3;
					}
				}
			}
		}

		return _iPtzType;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bOK = false;
		String strUrl = null;
		// Type 3 commands are the fixed prefix followed by five bytes; the last byte is the low
		// byte of the sum of the four before it plus 0x01, so here it is preset+8. Preset 2 gives
		// the bytes 0x02 and 0x0A.
		if (getPtzType() == 3) {
			byte[] b = new byte[2];
			b[0] = (byte)(iPreset);
			b[1] = (byte)(iPreset+8);
			String strValue = HexUtils.bytesToHexStr(b, 0, b.length, false).toLowerCase();
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "0700" + strValue;
		} else if (getPtzType() == 2) {
			// Type 2 names the preset in the path, formatted by StringUtils with 2 as the second
			// argument.
			strUrl = m_strUrlRoot + "/wiwa&psgo" + StringUtils.toStringMinDecimalPlaces(iPreset, 2);
		} else {
			// Types 0 and 1 share this param1=165 request.
			strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (165) + "&param2=" + iPreset;
		}
		// strUrl is always set here, so true is returned once the request is sent; the response
		// text is not examined.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOK = true;
		}
		return (bOK);
	}

	@Override
	public boolean setPreset(int iPreset) {
		boolean bOK = false;
		String strUrl = null;
		// Same byte rule as gotoPreset with command 03, so the final byte is preset+4.
		if (getPtzType() == 3) {
			byte[] b = new byte[2];
			b[0] = (byte)(iPreset);
			b[1] = (byte)(iPreset+4);
			String strValue = HexUtils.bytesToHexStr(b, 0, b.length, false).toLowerCase();
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "0300" + strValue;
		} else if (getPtzType() == 2) {
			strUrl = m_strUrlRoot + "/wiwa&pset" + StringUtils.toStringMinDecimalPlaces(iPreset, 2);
		}
		// Types 0 and 1 build no URL, so setPreset returns false for them.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOK = true;
		}
		return (bOK);
	}

	@Override
	public boolean panKeyDown(com.obmetra.webcamdrivers.cameras.PanDirection pan) {
		boolean bOK = false;
		String strUrl = null;
		if (getPtzType() == 3) {
			// Each final byte follows the rule in gotoPreset: 0x01+0x00+0x04+0x3F+0x00 = 0x44 for
			// Left. Any new direction string must keep that sum.
			switch (pan) {
				case Left:
					strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "043f00"+"44";
					break;
				case Right:
					strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "023f00"+"42";
					break;
				case Up:
					strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "08003f"+"48";
					break;
				case Down:
					strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "10003f"+"50";
					break;
			}
		} else if (getPtzType() == 2) {
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/wiwa&kylf";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/wiwa&kyrt";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/wiwa&kyup";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/wiwa&kydn";
				break;
			}
		} else if (getPtzType() == 1) {
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/ptzcmd=4";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/ptzcmd=8";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/ptzcmd=1";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/ptzcmd=2";
				break;
			}
		} else if (getPtzType() == 0) {
			switch (pan) {
				case Left:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (146) + "&param2=" + (8);
					break;
				case Right:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (148) + "&param2=" + (8);
					break;
				case Up:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (142) + "&param2=" + (8);
					break;
				case Down:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (144) + "&param2=" + (8);
					break;
			}
		}

		// Key-down requests are bracketed by downCmdStart and downCmdEnd, and true is returned
		// once a request is sent.
		if (strUrl != null) {
			// ptz type 1 gets the command sent twice.
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (getPtzType() == 1)
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOK = true;
			downCmdEnd(bOK);
		}
		return (bOK);
	}

	@Override
	public boolean panKeyUp(com.obmetra.webcamdrivers.cameras.PanDirection pan) {
		boolean bOK = false;
		String strUrl = null;
		// Types 1, 2 and 3 stop every direction with one request; only type 0 needs a stop code
		// per direction.
		if (getPtzType() == 3) {
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "000000" + "01"; // same command for all directions to stop.
		} else if (getPtzType() == 2) {
			strUrl = m_strUrlRoot + "/wiwa&kyst";
		} else if (getPtzType() == 1) {
			strUrl = m_strUrlRoot + "/ptzcmd=0";
		} else if (getPtzType() == 0) {
			switch (pan) {
				case Left:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (147) + "&param2=" + (8);
					break;
				case Right:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (149) + "&param2=" + (8);
					break;
				case Up:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (143) + "&param2=" + (8);
					break;
				case Down:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (145) + "&param2=" + (8);
					break;
			}
		}
		if (strUrl != null) {
			// upCmdStart is called before the stop request is sent, here with 250.
			upCmdStart(250);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOK = true;
		}
		return (bOK);
	}

	@Override
	public boolean zoomKeyDown(com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM dir) {
		boolean bOK = false;
		String strUrl = null;
		// Same final-byte rule: 0x01+0x20 = 0x21 for IN and 0x01+0x40 = 0x41 for OUT.
		if (getPtzType() == 3) {
			switch (dir) {
				case IN:
					strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "200000"+"21";
					break;
				case OUT:
					strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "400000"+"41";
					break;
			}
		} else if (getPtzType() == 2) {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/wiwa&zadd";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/wiwa&zsub";
				break;
			}
		} else if (getPtzType() == 1) {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/ptzcmd=16";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/ptzcmd=32";
				break;
			}
		} else if (getPtzType() == 0) {
			// The type 0 stop codes in zoomKeyUp are these values plus one.
			switch (dir) {
				case IN:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (150) + "&param2=" + (8);
					break;
				case OUT:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (152) + "&param2=" + (8);
					break;
			}
		}
		if (strUrl != null) {
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOK = true;
			downCmdEnd(bOK);
		}
		return (bOK);
	}
	@Override
	public boolean zoomKeyUp(com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM dir) {
		boolean bOK = false;
		String strUrl = null;
		// Reuses the same stop requests as panKeyUp, so zoom and pan stop alike on types 1 to 3.
		if (getPtzType() == 3) {
			strUrl = m_strUrlRoot + "/ptzcmd&baud=9600n81&cmd=0xff0100" + "000000" + "01"; // same command for all directions to stop.
		} else if (getPtzType() == 2) {
			strUrl = m_strUrlRoot + "/wiwa&kyst";
		} else if (getPtzType() == 1) {
			strUrl = m_strUrlRoot + "/ptzcmd=0";
		} else if (getPtzType() == 0) {
			switch (dir) {
				case IN:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (151) + "&param2=" + (8);
					break;
				case OUT:
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (153) + "&param2=" + (8);
					break;
			}
		}
		if (strUrl != null) {
			upCmdStart(250);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOK = true;
		}
		return (bOK);
	}

	// ---

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// The button index selects from g_extraLabels in its declared order.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bOK = false;
		String strUrl = null;
		// No branch handles type 3, so every extra button returns false on such cameras; type 1
		// only supports focus. Unlike pan and zoom, these requests are not bracketed by
		// downCmdStart and downCmdEnd.
		switch (extra) {
			case FOCUS_DECR:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&fsub";
				} else if (getPtzType() == 1) {
					strUrl = m_strUrlRoot + "/ptzcmd=64";
				} else if (getPtzType() == 0) {
					// Type 0 focus, iris, scan and stop codes run from 154 to 163;
					// extraButtonKeyUp sends code plus one for focus and iris.
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (160) + "&param2=" + (8);
				}
				break;
			case FOCUS_INCR:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&fadd";
				} else if (getPtzType() == 1) {
					strUrl = m_strUrlRoot + "/ptzcmd=128";
				} else if (getPtzType() == 0) {
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (158) + "&param2=" + (8);
				}
				break;
			case IRIS_DECR:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&isub";
				} else if (getPtzType() == 0) {
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (156) + "&param2=" + (8);
				}
				break;
			case IRIS_INCR:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&iadd";
				} else if (getPtzType() == 0) {
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (154) + "&param2=" + (8);
				}
				break;
			case AUTO_SCAN:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&auto";
				} else if (getPtzType() == 0) {
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (162) + "&param2=" + (8);
				}
				break;
			case STOP:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&kyst";
				} else if (getPtzType() == 0) {
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (163) + "&param2=" + (8);
				}
				break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOK = true;
		}
		return (bOK);
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean bOK = false;
		String strUrl = null;
		switch (extra) {
			case FOCUS_DECR:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&kyst";
				} else 	if (getPtzType() == 1) {
					strUrl = m_strUrlRoot + "/ptzcmd=0";
				} else 	if (getPtzType() == 0) {
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (161) + "&param2=" + (8);
				}
				break;
			case FOCUS_INCR:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&kyst";
				} else 	if (getPtzType() == 1) {
					strUrl = m_strUrlRoot + "/ptzcmd=0";
				} else 	if (getPtzType() == 0) {
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (159) + "&param2=" + (8);
				}
				break;
			case IRIS_DECR:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&kyst";
				} else if (getPtzType() == 0) {
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (157) + "&param2=" + (8);
				}
				break;
			case IRIS_INCR:
				if (getPtzType() == 2) {
					strUrl = m_strUrlRoot + "/wiwa&kyst";
				} else 	if (getPtzType() == 0) {
					strUrl = m_strUrlRoot + "/ptzcmd&param1=" + (155) + "&param2=" + (8);
				}
				break;
			// AUTO_SCAN falls through to STOP; neither sends a request, so both return false.
			case AUTO_SCAN:
				// no up (stop)

			case STOP:
				// no up.
				break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOK = true;
		}
		return (bOK);
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Connectivity check is delegated to canConnectPort with fixed arguments.
		return canConnectPort(tcpProbeInfo, -1, true, false, true);
	}

}
