/*
 * Fetches one still frame from a DVR that speaks a binary-framed JSON protocol over TCP. Every
 * message starts with a 20-byte header whose first byte is 0xff, followed by a JSON body. The
 * constructor builds the login JSON once. getBitmap then opens a control and a data socket, logs
 * in, and records the session identifiers in fields. It claims and starts the channel stored by
 * setCamInstance, reads one H.264 still fragment from the data socket, removes embedded 0xfa
 * blocks and decodes the rest. getPacket parses the same header to skip reply packets, and the
 * nested providers give the framework the port settings and user-facing text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraHisung3016B extends CameraStubMpeg4 {

  public static final String CAMERA_HISUNG_DVR = "HISUNG 3016B DVR";

  public static final String CAMERA_ZMODO_DVRH8008 = "Zmodo DVR-H8008";

  public static final String CAMERA_HISUNG_R5003 = "HISUNG R5003";

  public static final String CAMERA_ANNKE_AU_N81NB1 = "Annke AU-N81NB1";

  public static final String CAMERA_AVSISTEMI_61XX = "A.V. Sistemi 61xx DVR";

  public static final String CAMERA_DVR9008HV = "DVR-9008HV";

  public CameraHisung3016B(final CameraProviderInterface _provider, final String _strUrlRoot, final String strUsername,
      final String strPassword) {
    super(_provider, _strUrlRoot, strUsername, strPassword);

    // A labelled block lets a password match break out before the plaintext fallback below runs,
    // so exactly one branch sets both fields.
    if_fixed: {
      for (final String[] fixedPassword : FIXED_PASSWORDS) {
        if (fixedPassword[0].equals(strPassword)) {
          m_hashPassword = fixedPassword[1];
          // A listed password sends its pre-hashed form, and the login body's EncryptType is
          // switched from None to MD5.
          m_strLoginData = LOGIN_DATA.replace("None", "MD5");
          break if_fixed;
        }
      }

      // not fixed password.
      m_hashPassword = getPassword();
      m_strLoginData = LOGIN_DATA;
    }

    // Username fills %1$s and the chosen password form fills %2$s; the result is reused unchanged
    // by every getBitmap call.
    m_strLoginData = String.format(m_strLoginData, getUsername(), m_hashPassword);
  }

  static final String TAG = CameraHisung3016B.class.getSimpleName();

  /**
   * Passed unchanged to the provider base class.
   */
  static final int CAPABILITIES = 17;

  static final int DEFAULT_PORT = 34567;

  static final String LOGIN_DATA = "{ \"EncryptType\" : \"None\", \"LoginType\" : \"DVRIP-Web\", \"PassWord\" : \"%2$s\", \"UserName\" : \"%1$s\" }\n";

  /**
   * Formatted with the action name, the channel from m_strChannel0Based and the session ID text
   * from the login reply.
   */
  static final String START_DATA = "{ \"Name\" : \"OPMonitor\", \"OPMonitor\" : { \"Action\" : \"%1$s\", \"Parameter\" : { \"Channel\" : %2$s, \"CombinMode\" : \"NONE\", \"StreamType\" : \"Main\", \"TransMode\" : \"TCP\" } }, \"SessionID\" : \"%3$s\" }\n";

  // known passwords and the pre-hashed forms sent with MD5 login.
  static final String[][] FIXED_PASSWORDS = { { "admin", "6QNMIQGe" }, { "111111", "9kwf1kHJ" }, { "L33ch", "B3XDHsgI" } };

  String m_strLoginData;

  String m_hashPassword;

  /**
   * Set from the login reply in getBitmap and copied into the Claim and Start bodies.
   */
  String m_strSessionId;

  /**
   * Bytes 4 to 7 of the login reply header, written back into bytes 4 to 7 of the headers on the
   * data socket.
   */
  byte[] m_byteSessionId;

  public static class CameraProvider extends CameraProviderInterface.ClassStub {

    public CameraProvider(final String strCategory, final String strModel) {
      super(strCategory, strModel, CAPABILITIES);
    }

    @Override
    public String getComment() {
      return "Default TCP Port is 34567. Newer models *MUST* set DVR password to '111111' or 'admin' or 'L33ch'. Username can be anything.";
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

  public static class CameraProvider2 extends CameraProvider {

    public CameraProvider2(final String strCategory, final String strModel) {
      super(strCategory, strModel);
    }

    @Override
    public boolean isDvr() {
      return false;
    }
  }

  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo 9108", CAMERA_ZMODO_DVRH8008),
        new CameraProviderInterface.CompatibleMakeModel("CCDCAM", "CCDCAM EDR-6604", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("WMG", "WMG DVR 8016W", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("Dawson", "Dawson KR7008", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("LuxVision", "LuxVision LVDVR16N", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("ArmorView", "ArmorView ADR-8303", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("ESP", "ESP Digiview4i", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS LX ZEUSHD", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "DVR-9218V / DVR-9318LV", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS SHANGRI-LA", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "IPC-8800", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("CCTV DISCOVER", "CCTV DISCOVER MP-13104 (2)", CAMERA_HISUNG_R5003),
        new CameraProviderInterface.CompatibleMakeModel("Digital ID View", "Digital ID View IV-DE*", CAMERA_DVR9008HV),
        new CameraProviderInterface.CompatibleMakeModel("Wodsee", "Wodsee WIP-FC100", CAMERA_DVR9008HV),
        new CameraProviderInterface.CompatibleMakeModel("Anran", "Anran AR-24NB-IP20", CAMERA_DVR9008HV),
        new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo ZMD-DT-SCN8", CAMERA_ZMODO_DVRH8008),
        new CameraProviderInterface.CompatibleMakeModel("Defeway", "Defeway D7113WH16", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("Venetian", "Venetian VNT7016", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QD300/310/320/520 Camera", CAMERA_HISUNG_DVR),
        new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QF001/002", CAMERA_HISUNG_R5003),
        new CameraProviderInterface.CompatibleMakeModel("Phoenix", "Phoenix PH208S", CAMERA_DVR9008HV),
        new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER VA0092", CAMERA_HISUNG_R5003),
        new CameraProviderInterface.CompatibleMakeModel("Golbong", "Golbong Bird Box", CAMERA_HISUNG_R5003),
        new CameraProviderInterface.CompatibleMakeModel("IMATEK", "IMATEK X126", CAMERA_HISUNG_R5003) };
  }

  @Override
  public void setCamInstance(final String _strCamInstance) {
    super.setCamInstance(_strCamInstance);
    // The value derived by CameraUtils.decrementInteger fills the Channel field of the OPMonitor
    // requests.
    m_strChannel0Based = CameraUtils.decrementInteger(_strCamInstance);
  }

  String m_strChannel0Based;

  static final byte[] INNER_PACKET_MARKER;

  static {
    INNER_PACKET_MARKER = new byte[3];
    // The array ends up as bytes 00 00 01, followed in the stream by a type byte that the strip
    // loop in getBitmap inspects.
    INNER_PACKET_MARKER[2] = 0x01;
  }

  /**
   * Reads one framed reply: a 20-byte header, then a body whose length is taken from the header.
   * Returns the body byte count. Returns -1 when fewer than 20 header bytes arrive or the first
   * byte is not 0xff, and -9 when the body would not fit in ret.
   */
  int getPacket(final InputStream is, final byte[] ret, final Ptr<Integer> packetType) throws IOException {
    int contentLen = -1;
    final byte[] bufRead = ResourceUtils.getReadBuf();

    final int HEADER_SIZE = 8 + 4 + 4 + 4;

    final int dataRead = ResourceUtils.readIntoBuffer(is, bufRead, 0, HEADER_SIZE);

    if (dataRead >= 20) {
      if ((byte) 0xff == bufRead[0]) {
        // The type is read big-endian from bytes 0 to 3, so the 0xff marker byte is part of the
        // stored value.
        final int packetTypeInt = ByteUtils.convert4BytesBigEndianToInt(bufRead, 0);
        if (packetType != null) {
          packetType.set(packetTypeInt);
        }
        // The body length is little-endian at offset 16, the same place getBitmap writes the
        // length of outgoing bodies.
        contentLen = ByteUtils.convert4BytesLittleEndianToInt(bufRead, 16);
        if (contentLen > ret.length) {
          contentLen = -9;
        } else {
          contentLen = ResourceUtils.readIntoBuffer(is, ret, 0, contentLen);
        }
      }
    }

    return contentLen;
  }

  String _strDoDirection;

  @Override
  public Bitmap getBitmap(final int w, final int h, final boolean bIsVisible) {
    Bitmap ret = null;
    Socket sControl = null;
    Socket sData = null;

    try {

      final ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();

      if (!isCodecInited()) {
        setCodec(0, 0);
      }

      // Linger-reset is turned off only for this fetch; the finally block restores the shared
      // default.
      WebCamUtils.setLingerResetConnection(false);
      sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

      final InputStream isControl = sControl.getInputStream();
      final OutputStream out = sControl.getOutputStream();

      // login
      final byte[] byteBuf = m_strLoginData.getBytes();
      final byte[] buf = ResourceUtils.getReadBuf();
      // Header layout as built here: byte 0 is 0xff, bytes 14 and 15 differ per request, and byte
      // 16 holds the body length. Only that one length byte is set, so the header is right only
      // for bodies of at most 255 bytes.
      Arrays.fill(buf, 0, 20, (byte) 0);
      buf[0] = (byte) 0xff;
      buf[14] = (byte) 0xe8;
      buf[15] = (byte) 0x03;
      buf[16] = (byte) byteBuf.length;
      System.arraycopy(byteBuf, 0, buf, 20, byteBuf.length);

      out.write(buf, 0, 20 + byteBuf.length);

      // A reply shorter than a full 20-byte header ends the attempt with no image.
      int dataRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 20);

      if (dataRead < 20) {
        return null;
      }

      // check login response
      if ((buf[16] & 0xff) < 112) {
        return null;
      }
      // Only the low byte of the reply length is read, and the check above requires at least 112
      // bytes of body.
      final int contentLen = buf[16] & 0xff;

      m_byteSessionId = new byte[] { buf[4], buf[5], buf[6], buf[7] };

      dataRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, contentLen);

      final String strBuf = new String(buf, 0, dataRead);

      // Without the ": 100," value in the reply body, the login counts as rejected and is reported
      // as HTTP 401.
      if (!strBuf.contains(": 100,")) {
        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
        return null;
      }
      // The offset skips the 9 characters of SessionID plus the 5 characters of quote, space,
      // colon, space, quote. Exactly 10 characters are then taken as the ID.
      int iStart = strBuf.indexOf("SessionID") + 12 + 2;
      m_strSessionId = strBuf.substring(iStart, iStart + 10);

      // The second connection goes to the same host and port, and it carries the video data.
      sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

      final InputStream isData = sData.getInputStream();
      final OutputStream outData = sData.getOutputStream();

      // claim stream
      String strData = String.format(START_DATA, "Claim", m_strChannel0Based, m_strSessionId);
      final byte[] byteBuf1 = strData.getBytes();

      // The header is rebuilt for the data socket with the session bytes at offsets 4 to 7.
      Arrays.fill(buf, 0, 20, (byte) 0);
      buf[0] = (byte) 0xff;
      System.arraycopy(m_byteSessionId, 0, buf, 4, m_byteSessionId.length);
      buf[14] = (byte) 0x85;
      buf[15] = (byte) 0x05;
      buf[16] = (byte) byteBuf1.length;
      System.arraycopy(byteBuf1, 0, buf, 20, byteBuf1.length);

      outData.write(buf, 0, 20 + byteBuf1.length);

      // start stream
      strData = String.format(START_DATA, "Start", m_strChannel0Based, m_strSessionId);
      final byte[] tempBuf = strData.getBytes();

      // "Claim" and "Start" are both five characters long, so the length byte left in buf[16] by
      // the claim request still matches this body.
      System.arraycopy(tempBuf, 0, buf, 20, tempBuf.length);
      buf[14] = (byte) 0x82;
      out.write(buf, 0, tempBuf.length + 20);

      // read out response packets
      getPacket(isData, buf, null);
      // One reply is read and discarded from each socket before the video starts. The return
      // values are ignored, so a missing or malformed reply does not stop the fetch.
      getPacket(isControl, buf, null);

      final byte bAnyByte = (byte) 0xFF;
      final byte bIFrameAboveEquiv = (byte) 0x01;
      final byte bPFrameAboveEquiv = (byte) 0x00;
      final byte bPFrameBelowEquiv = bAnyByte;
      // A false return means no usable still fragment arrived, and the method yields null.
      if (!H264Utils.readAndWriteH264StillFragment(isData, baBuf, 70000, 0, bAnyByte, bIFrameAboveEquiv,
          bPFrameAboveEquiv, bPFrameBelowEquiv, 20)) {
        return null;
      }

      // Both sockets are closed before the stripping and decoding below; the finally block closes
      // whatever is still open on failure.
      CloseUtils.close(sData);
      sData = null;

      CloseUtils.close(sControl);
      sControl = null;

      byte[] bufSrc = baBuf.toByteArray();
      int bufSrcLength = bufSrc.length;
      // strip out inner packets of type 0xfa.
      if (!isOptionSet(32L)) {
        // Option bit 32 turns this pass off; otherwise every 00 00 01 FA block is cut out of the
        // fragment in place.
        int iBlockTypeLength = 2;
        iStart = 0;
        do {
          iStart = ResourceUtils.findBytes(bufSrc, iStart, bufSrcLength, INNER_PACKET_MARKER);
          // The loop stops when no marker is left or fewer than 8 bytes remain for the block
          // header and its 2-byte length.
          if (iStart < 0 || iStart + 8 > bufSrcLength) {
            break;
          }
          if ((bufSrc[iStart + 3]) == (byte) 0xfa) {
            // The skip is the 8-byte block header plus the little-endian length at offset 6.
            // Example: a marker at 100 with bytes 106 and 107 set to 10 00 gives a skip of 24.
            int iSkipLength = 8 + ByteUtils.convert2BytesLittleEndianToInt(bufSrc, (iStart + 4 + iBlockTypeLength));
            final int iNewStart = iStart + iSkipLength;
            if (iSkipLength < 8 || iNewStart > bufSrcLength) {
              break;
            }
            // Following the example, the tail from offset 124 moves down to offset 100 and the
            // length shrinks by 24. iStart stays at 100, so a block that directly follows is
            // checked next.
            System.arraycopy(bufSrc, iNewStart, bufSrc, iStart, bufSrcLength - iNewStart);
            bufSrcLength -= iSkipLength;
          } else {
            // Any other type byte is stepped past, and the search resumes after the marker.
            iStart += INNER_PACKET_MARKER.length;
          }
        } while (iStart < bufSrcLength);
      }

      // Only the first bufSrcLength bytes are decoded, since the tail of bufSrc is left over from
      // the in-place shifts.
      ret = decodeVideoFrame(bufSrc, 0, bufSrcLength, w, h);

    } catch (final OutOfMemoryError err) {
      // On memory exhaustion, the cached bitmaps are dropped and a collection is requested before
      // null is returned.
      LastBitmapCache.clearCache();
      System.gc();
      Log.e(TAG, "OutOfMemoryError", err);
    } catch (final Exception err) {
      Log.d(TAG, "failed to get hisung dvr image", err);
    } finally {
      WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);

      CloseUtils.close(sData);

      CloseUtils.close(sControl);
    }

    return ret;
  }

  @Override
  public boolean panKeyDown(final PanDirection pan) {
    // Records the direction name in _strDoDirection and always returns true. A direction other
    // than the four listed leaves the previous value unchanged.
    switch (pan) {
    case Left:
      _strDoDirection = "DirectionLeft";
      break;
    case Right:
      _strDoDirection = "DirectionRight";
      break;
    case Up:
      _strDoDirection = "DirectionUp";
      break;
    case Down:
      _strDoDirection = "DirectionDown";
      break;
    default:
      break;
    }

    return true;
  }

  @Override
  public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tpi) {
    // Probes the fixed default TCP port with the given probe flags.
    return canConnectPort(tpi, DEFAULT_PORT, false, false, true);
  }

  @Override
  public boolean needsPossibleDeinterlace() {
    return true;
  }
}
