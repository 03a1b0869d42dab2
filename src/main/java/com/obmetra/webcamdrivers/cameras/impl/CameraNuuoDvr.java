/*
 * Drives a DVR that speaks a text-header protocol over raw TCP and returns one JPEG frame per
 * getBitmap call. The first call logs in on a control socket, sends SETUP on a second data socket
 * and PLAY on a short-lived third socket. The control and data sockets and both session strings
 * are kept in fields across calls, so later calls only ask the data socket for the next frame. Any
 * failure, interrupt, missing frame or invisible view runs lostFocus, which tears the session down
 * and clears those fields so the next call starts again from login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraNuuoDvr extends CameraInterface.Stub
{
   public static final String TAG = CameraNuuoDvr.class.getSimpleName();

   public static final String CAMERA_NUUO_DVR = "NUUO DVR";
   public static final String CAMERA_DLINK_DNS722 = "DLink DNS-722";

   static final int CAPABILITIES = 17;

   /**
    * Written to the data socket before each frame read to request the next frame; its bytes are
    * sent exactly as given.
    */
   static final byte[] NEXT_FRAME_BLOCK = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};

   /**
    * Reaches getBitmap through CameraProvider.getDefaultPort when the URL has no port, and is the
    * port handed to the probe in canConnect.
    */
   static final int DEFAULT_PORT = 5150;

   //
   // Public methods
   //
   public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
   {
      return new CameraProviderInterface.CompatibleMakeModel[] {
         new CameraProviderInterface.CompatibleMakeModel("EZWatch", "EZWatch Pro", CAMERA_NUUO_DVR),
         new CameraProviderInterface.CompatibleMakeModel("Hesavision", "HESA Mini NVR", CAMERA_NUUO_DVR)
      };
   }

   public CameraNuuoDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
   {
      super(provider, strUrlRoot, strUsername, strPassword);

      getScaleState().setInitialScaleDown(1, 1);
   }

   //
   // CameraInterface protocol
   //
   @Override
   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
   {
      Bitmap bmp = null;
      Socket sPlay = null;
      try
      {
         //
         // If the control connection hasn't already been established, log in on the
         // control connection, set up the data connection and start playback.
         //
         if (_sControl == null)
         {
            // Turns the 1-based camera instance into the 0-based channel used in the stream path,
            // with 1 as the fallback: instance "3" gives 2 and the path live#2_Low.
            _iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;

            Ptr<String> pHost = new Ptr<String>();
            Ptr<Integer> pPort = new Ptr<Integer>();
            Ptr<Boolean> pSsl = new Ptr<Boolean>();
            int iDefaultPort = getProvider().getDefaultPort();
            // Fills host, port and SSL flag from the URL root, using the provider's default port
            // when the URL gives none.
            WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pHost, pPort, pSsl);

            // The encoded password bytes follow the text header directly, while Password-Length
            // carries the character count of the plain password.
            byte[] bytesPassword = PasswordUtils.encodeNuuo(getPassword());

            StringBuilder strBuf = new StringBuilder();
            strBuf.append("USERLOGIN nusp://" + pHost.get() + " NUSP/1.0\r\n");
            strBuf.append("CSeq: 0\r\n");
            strBuf.append("Username: " + getUsername() + "\r\n");
            strBuf.append("Password-Length: " + getPassword().length() + "\r\n");
            strBuf.append("HasTextSession:1\r\n");
            strBuf.append("NUSP-Version: 2.0\r\n");
            strBuf.append("ClientCodepageCap: 65001\r\n");
            strBuf.append("Client-GUID: 78636027-6216-6216-6216-001056693003\r\n\r\n");

            _sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
               pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
            InputStream is = _sControl.getInputStream();
            OutputStream os = _sControl.getOutputStream();
            byte[] buf = ResourceUtils.getReadBuf();
            os.write(strBuf.toString().getBytes());
            os.write(bytesPassword);

            // A single read is treated as the whole reply; fewer than 24 bytes or a different
            // status byte at offset 9 abandons the attempt and closes what was opened.
            int iRead = is.read(buf);
            if ((iRead < 24) || (buf[9] != (byte)0x32))
            {
               lostFocus();
               return null;
            }
            String strResponse = new String(buf, 0, iRead);
            // Without a User-Session-No header there is no session to set up, so the attempt is
            // dropped.
            int iStart = StringUtils.indexOf(strResponse, "User-Session-No:", 0, true);
            if (iStart < 0)
            {
               lostFocus();
               return null;
            }
            int iEnd = strResponse.indexOf('\n', iStart);
            // The trimmed text from the header match to the line end is sent back in SETUP; if
            // there is no newline, substring throws and the outer catch tears everything down.
            _strUserSession = strResponse.substring(iStart, iEnd).trim();

            _sData = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
               pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
            _isData = _sData.getInputStream();
            // Frames are read through this stream on every later call, so it is wrapped once in a
            // buffer when it lacks mark support.
            if (!_isData.markSupported()) {
               _isData = new BufferedInputStream(_isData, ResourceUtils.READBUF_SIZE);
            }
            OutputStream osData = _sData.getOutputStream();

            strBuf.setLength(0);
            // A visible view asks for the Low stream and a hidden one for Minimum; the profile
            // stays fixed until the session is torn down.
            String strProfile = (bIsVisible ? "Low" : "Minimum");
            strBuf.append("SETUP nusp://" + pHost.get() + "/live#" + _iCamInstance + "_" + strProfile + " NUSP/2.0\r\n");
            strBuf.append("User-Session-No: " + _strUserSession + "\r\n");
            strBuf.append("Transport: TCP\r\n");
            strBuf.append("EnableAudio: 0\r\n");
            strBuf.append("EnableVideo: 1\r\n");
            strBuf.append("Client-GUID: 78636027-6216-6216-6216-001056693003\r\n\r\n");
            osData.write(strBuf.toString().getBytes());

            iRead = _isData.read(buf);
            if ((iRead < 24) || (buf[9] != (byte)0x32))
            {
               lostFocus();
               return null;
            }

            String strDataResponse = new String(buf, 0, iRead);
            // If Session: is missing, the substring call below throws and the outer catch runs
            // lostFocus.
            iStart = StringUtils.indexOf(strDataResponse, "Session:", 0, true);
            iEnd = strDataResponse.indexOf('\n', iStart);
            _strDataSession = strDataResponse.substring(iStart, iEnd).trim();

            // Play
            sPlay = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(),
               pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
            // The PLAY socket is needed only to start the stream; the finally block closes it on
            // every call, while the control and data sockets stay open.
            InputStream isPlay = sPlay.getInputStream();
            OutputStream osPlay = sPlay.getOutputStream();

            strBuf.setLength(0);
            strBuf.append("PLAY nusp://" + pHost.get() + "/live#" + _iCamInstance + "_" + strProfile + " NUSP/2.0\r\n");
            strBuf.append("CSeq: 2\r\n");
            strBuf.append("Session: " + _strDataSession + "\r\n\r\n");
            osPlay.write(strBuf.toString().getBytes());

            iRead = isPlay.read(buf);
            if ((iRead < 24) || (buf[9] != (byte)0x32))
            {
               lostFocus();
               return null;
            }
         }

         //
         // Connection established. Now read a frame
         //
         if (_sControl != null)
         {
            // The scale factor is chosen on each call from visibility and passed to the JPEG
            // reader.
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            try
            {
               byte[] buf = ResourceUtils.getReadBuf();
               OutputStream os = _sData.getOutputStream();
               // Frames are pulled by writing the request block first, so each call yields at most
               // one frame.
               os.write(NEXT_FRAME_BLOCK);

               // Skip the 60-byte frame header
               _isData.read(buf, 0, 60);
               // Reads JPEG data up to END_MARKER_BINARY; errors here are only logged and leave
               // bmp null, so the check below tears the session down.
               bmp = WebCamUtils.readBitmapFromInputStream(_isData, false,
                  iScaleDown, END_MARKER_BINARY, null, -1);
            }
            catch (Exception ex)
            {
               Log.d(TAG, "read nuuo bitmap failed", ex);
            }

            // The session is kept only while a visible view keeps getting frames; an invisible
            // view, a failed frame or an interrupted thread closes everything, and the next call
            // logs in afresh.
            if (!bIsVisible || (bmp == null)
               || Thread.currentThread().isInterrupted())
            {
               lostFocus();
            }
         }
      }
      catch (Exception e) {
         // Lost focus either due to error or an interrupt rendering the socket
         // (data socket) unusable so it needs to be recreated.
         lostFocus();
      }
      finally {
         CloseUtils.close(sPlay);
      }

      return bmp;
   }

   /**
    * Shuts the session down in order: TEARDOWN on the data socket, USERLOGOUT on the control
    * socket, then closing both sockets and nulling every session field. Write errors are swallowed
    * so the closing step always runs. Clearing _sControl is what makes getBitmap reconnect.
    */
   @Override
   public void lostFocus()
   {
      // TEARDOWN
      try
      {
         // The ignore-thread-cancelled flag is set only around this write and always cleared in
         // finally, even when the write throws.
         WebCamUtils.setIgnoreThreadCancelled(true);
         if ((_sData != null) && !_sData.isOutputShutdown() && (_strUserSession != null))
         {
            Ptr<String> pHost = new Ptr<String>();
            // Only the host is needed here, so the port and SSL outputs are passed as null.
            WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pHost, null, null);
            OutputStream os = _sData.getOutputStream();
            String strTeardown = "TEARDOWN nusp://" + pHost.get() + "/live#" + _iCamInstance + "_Minimum NUSP/2.0\r\n";
            String strSessionLine = "Session: " + _strDataSession + "\r\n\r\n";
            os.write((strTeardown + "CSeq: 3\r\n" + strSessionLine).getBytes());
         }
      }
      catch (Exception e) {}
      finally {
         WebCamUtils.setIgnoreThreadCancelled(false);
      }

      // USERLOGOUT
      try
      {
         WebCamUtils.setIgnoreThreadCancelled(true);
         if ((_sControl != null) && !_sControl.isOutputShutdown())
         {
            OutputStream os = _sControl.getOutputStream();
            String strLogout = "USERLOGOUT NUTEXTSESSION/1.0\r\n"
               + "Content-Length:0\r\n\r\n";
            os.write(strLogout.getBytes());
         }
      }
      catch (Exception e) {}
      finally {
         WebCamUtils.setIgnoreThreadCancelled(false);
      }

      // Close
      CloseUtils.close(_sData);
      // Returns the object to its unconnected state; getBitmap decides whether to reconnect only
      // by whether _sControl is null.
      _sData = null;
      CloseUtils.close(_sControl);
      _sControl = null;

      _isData = null;
      _strUserSession = null;
      _strDataSession = null;
   }

   @Override
   public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
   {
      // Hands DEFAULT_PORT to the shared port probe.
      return canConnectPort(tcpProbeInfo,
         DEFAULT_PORT, true, false, true);
   }

   //
   // Private members
   //
   Socket _sControl;
   /**
    * Second connection; it carries SETUP, the frame requests, the frame data and TEARDOWN.
    */
   Socket _sData;
   /**
    * The 0-based channel, set at login and reused in the TEARDOWN path.
    */
   int _iCamInstance;
   /**
    * Null until login succeeds; lostFocus sends TEARDOWN only while it is set.
    */
   String _strUserSession;
   String _strDataSession;
   /**
    * Input side of _sData, possibly wrapped in a buffer, kept so every frame is read through the
    * same stream.
    */
   InputStream _isData;

   //
   // Classes
   //
   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCategory, String strModel)
      {
         super(strCategory, strModel, CAPABILITIES);
      }
      @Override
      public String getComment() {
         // Shown to the user; the driver decodes JPEG frames, so the Low and Minimum streams that
         // SETUP requests must produce them.
         return "Must set Low/Minimum streams to MJPEG for channel in NVR. The default Server Port is " + DEFAULT_PORT + ".";
      }
      @Override
      public CameraProviderInterface.PROTOCOL getProtocol() {
         // Custom-port protocol, so the user supplies a port under the label below, with
         // DEFAULT_PORT as its default.
         return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
      }
      @Override
      public String getPortLabel() {
         return "Server Port";
      }
      @Override
      public int getDefaultPort() {
         return DEFAULT_PORT;
      }
   }
}
