/*
 * Driver for a DVR reached over a raw TCP socket on port 6036 that exchanges binary packets, each
 * with an 8-byte header. getBitmap reads the server greeting, sends a 144-byte login block and
 * then a 60-byte start-video request for one channel, and keeps the socket in _sData across calls.
 * Each call then pulls video packets through getVideoPacket into one buffer until a whole frame is
 * assembled, and hands it to the inherited MPEG-4 decoder. The marker and command bits set in the
 * constructor and the channel bitmask set by setCamInstance shape every request and every header
 * check. lostFocus closes the socket, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Codec setup, frame decoding, scale state and the video buffer all come from CameraStubMpeg4;
 * this class supplies only the socket protocol.
 */
public class CameraQseeQt426v2 extends CameraStubMpeg4
{
    static final String	TAG = CameraQseeQt426v2.class.getSimpleName();

    /**
     * The same port is used for the connection, for the probe in canConnect and as the provider's
     * default port.
     */
    final static int DEFAULT_PORT = 6036;
    final static int CAPABILITIES = 17;

    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    //---------------------------------------------------------------------

	public final static String CAMERA_QSEE_QT4516 = "Q-See QT4516";
	public final static String CAMERA_CCTVFACTORY_HDR04RT = "CCTVFACTORY HDR-04RT, 8308RT, 8016RT";
	public final static String CAMERA_TV25HE = "TV25HE";
	public final static String CAMERA_ZOSI_16QK00 = "Zosi 16QK00";

	/**
	 * Two of the three entries, Q-See and HDView, map to the same CAMERA_QSEE_QT4516 key, so they
	 * get identical behaviour.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
		    new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QT5024/5516", CAMERA_QSEE_QT4516),
			new CameraProviderInterface.CompatibleMakeModel("TecVoz", "TECVOZ TV-TD23/24/25 v2", CAMERA_TV25HE),
		    new CameraProviderInterface.CompatibleMakeModel("HDView", "HDView HD-AHD", CAMERA_QSEE_QT4516),
		};
	}

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------

    static public class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        { return "The default "+getPortLabel()+" is "+(getDefaultPort()); }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }

        @Override
        public String getPortLabel()
        { return "Server Port"; }

        @Override
        public int getDefaultPort()
        { return DEFAULT_PORT; }
    }

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------

    int 	_iFrameLeft;
    boolean	_bIFrame;

	/**
	 * Written into bytes 0-3 of each request, and checked at bytes 0-1 of each reply header by
	 * getPacket and getVideoPacket.
	 */
	byte m_bMarkerByte = '1';	// default is '1' but there's at least one
								// camera "Zosi 16QK00" (see below)
								// that is 'A'
	byte m_bCmdOrBits = 0x00;	// again for Zosi. If it's a Zosi then
								// this gets 0x10 OR'ed in.

	// 4 bytes form a 32-bit channel bitmask, least significant byte first.
	byte m_iCamInstance1;
	byte m_iCamInstance2;
	byte m_iCamInstance3;
	byte m_iCamInstance4;

    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    //---------------------------------------------------------------------

    public CameraQseeQt426v2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(1, 1);

        // make it work with Zosi 16QK00
        final String strMakeModel = getProvider().getCameraMakeModel();
        // An exact match on the make-model string is needed; every other model keeps the '1'
        // marker and no extra command bits.
        if (CAMERA_ZOSI_16QK00.equals(strMakeModel))
        {
            m_bMarkerByte = 'A';
            m_bCmdOrBits = 0x10;
        }
    }

    @Override
    public void setCamInstance(String strCamInstance)
    {
        super.setCamInstance(strCamInstance);

        // The 1-based channel string becomes a single bit. For example, "3" gives index 2 and i =
        // 4, while "9" gives i = 256, which lands in the second byte.
        int iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
        int i = 1 << iCamInstance;

        // Bytes are stored least significant first so they can be copied straight into the
        // start-video request at offsets 36-39.
        m_iCamInstance1 = (byte)((i >> 0*8) & 0xff);
        m_iCamInstance2 = (byte)((i >> 1*8) & 0xff);
        m_iCamInstance3 = (byte)((i >> 2*8) & 0xff);
        m_iCamInstance4 = (byte)((i >> 3*8) & 0xff);
    }

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	//---------------------------------------------------------------------

	static final byte[] LOGIN_BLOCK_START = {
		'1', '1', '1', '1', // 0
		(byte)0x88, 0, 0, 0,    // 4
		1, 1, 0, 0, // 8
		0x78, 1, 13, 2, // 12
		0, 0, 0, 0, // 16
		0x78, 0, 0, 0, // 20
		3, 0, 0, 0, // 24
		0, 0, 0, 0, // 28 Username follows at 32...
	};

	/**
	 * Fills offsets 128-143, the last 16 bytes of the 144-byte login block; LOGIN_BLOCK_START
	 * fills offsets 0-31.
	 */
	static final byte[] LOGIN_BLOCK_END = {
		0, 0, 0, 0, 	// 128
		0, 12, 41, 40,
		-23, 31, 0, 0, // 136
		4, 0, 0, 0, // 140
	};

	/**
	 * Returns -1 if the 8-byte header is short or lacks the marker, -9 if the payload would not
	 * fit in bufSrc, and otherwise the count read into bufSrc from offset 0. The header itself is
	 * discarded.
	 */
	int getPacket(InputStream strmr, byte[] bufSrc)
	throws IOException
	{
		int iRet = -1;
		byte[] bufHeader = ResourceUtils.getReadBuf();
		int iBytesReadHeader = ResourceUtils.readIntoBuffer(strmr, bufHeader, 0, 8);
		if (iBytesReadHeader >= 8 &&
				bufHeader[0] == m_bMarkerByte &&
				bufHeader[1] == m_bMarkerByte)
		{
			// This is a 16-bit little-endian payload length that does not include the 8 header
			// bytes. The login block's 0x88 (136 = 144 - 8) at offset 4 follows the same rule.
			int iPacketLen = (bufHeader[4] & 0xff) | ((bufHeader[5] & 0xff) << 8);
			if (iPacketLen > bufSrc.length)
			{ iRet = -9; }
			else
			{ iRet = ResourceUtils.readIntoBuffer(strmr, bufSrc, 0, iPacketLen); }
		}

		return iRet;
	}

	/**
	 * The '4' at offset 4 is 52, which is 60 - 8, the payload length of the 60-byte request built
	 * from this block.
	 */
	final static byte[] START_VIDEO_START = {
		'1', '1', '1', '1', 	// 0
		'4', 0, 0, 0,	 		// 4
		1, 2, 0, 0,		 		// 8
		0, 0, 0, 0,		 		// 12
	};

	// return value:
	//	< 0: Error
	//	0: Ignore, get another packet
	//  > 0: the useful number of bytes read such that the layer above
	//       can stuff bytes sequentually into a eg 80k buffer
	//          if *pIFrame == null then the caller ignores it. Need more packets
	//          if *pIFrame == Boolean.FALSE then it is a complete non I-frame
	//          if *pIFrame == Boolean.TRUE then is an iframe
	//  *pEndFrame indicates true of the piece returned is the end of a frame
    int	getVideoPacket(
    	InputStream strmr,
    	byte[] bufSrc, int iOffset,
        Ptr<Boolean> pIFrame,
        Ptr<Boolean> pEndFrame)
    throws IOException
	{
        int iRet = -1;
        if (true)
		{
			byte[] bufHeader = ResourceUtils.getReadBuf();
			// The header layout matches the one in getPacket: marker bytes at 0-1 and payload
			// length at 4-5.
			int iBytesReadHeader = ResourceUtils.readIntoBuffer(strmr, bufHeader, 0, 8);
			if (iBytesReadHeader >= 8 &&
					bufHeader[0] == m_bMarkerByte &&
					bufHeader[1] == m_bMarkerByte)
			{
                int iPacketLen = (bufHeader[4] & 0xff) | ((bufHeader[5] & 0xff) << 8);

                // A payload under 36 bytes cannot hold the 28-byte sub-header plus any frame data,
                // so it is skipped whole.
                if (iPacketLen < 36)
				{
                    pIFrame.set(null);
                    ResourceUtils.skipBytes(strmr, iPacketLen);
                    iRet = 0;	// 0 => means it was valid but ret 0 => get another packet 
                }
				else
				{
                    // The 28-byte sub-header overwrites the header buffer. Its first bytes tell an
                    // I-frame chunk ('P','A') from a complete non-I frame.
                    int iRead = ResourceUtils.readIntoBuffer(strmr, bufHeader, 0, 28);
                    if (iRead < 28)
					{ iRet = -2; }
					else
					{
						iPacketLen -= iRead;
						// A frame can only start when the caller's buffer is empty. Once a frame
						// is partly stored, only 'PA' continuation chunks are accepted.
						if (iOffset == 0)
						{
							if (bufHeader[0] == 'P' && bufHeader[1] == 'A')
							{
								pIFrame.set(Boolean.TRUE);

								// Seems we get a full frame in various sized chunks
								_iFrameLeft = (bufHeader[12] & 0xff) | ((bufHeader[13] & 0xff) << 8);
								// Byte 12-13 of the sub-header gives the frame total. For example,
								// a header length of 1000 leaves 972 bytes; with a total of 3000,
								// _iFrameLeft becomes 2028, so the end has not been reached.
								_iFrameLeft -= iPacketLen;
								pEndFrame.set(_iFrameLeft <= 0);

								// This first chunk carries 76 more bytes ahead of the frame data.
								// In the example above, 972 - 76 = 896 bytes reach bufSrc.
								iRead = 76;
							}
							else if (bufHeader[0] == 1 && bufHeader[3] == 10)
							{
								pIFrame.set(Boolean.FALSE);

								pEndFrame.set(Boolean.TRUE);

                                // A non-I frame arrives in one packet, with 48 extra header bytes
                                // to drop.
                                iRead = 48;
                            }
							else
							{
								pIFrame.set(null);
								ResourceUtils.skipBytes(strmr, iPacketLen);
								// An unrecognised packet is consumed so the stream stays aligned
								// on the next header.
								return 0;
							}
						}
						else
						{
                            if (bufHeader[0] == 'P' && bufHeader[1] == 'A')
							{
								_iFrameLeft -= iPacketLen;
								pIFrame.set(Boolean.TRUE);
								pEndFrame.set(_iFrameLeft <= 0);

								// continuation chunks have no extra header to skip
								iRead = 0;
							}
							else
							{
                                pIFrame.set(null);
								ResourceUtils.skipBytes(strmr, iPacketLen);
								return 0;
							}
						}

						// The payload is stored at iOffset, so chunks land back to back in the
						// caller's buffer.
						ResourceUtils.skipBytes(strmr, iRead);
						iPacketLen -= iRead;

						// If the packet won't fit then report an error
						if (iOffset + iPacketLen > bufSrc.length)
						{ iRet = -9; }
						else
						{
							// A short read gives -10 and stops the caller's loop, which leaves the
							// stream out of step until the socket is closed.
							iRead = ResourceUtils.readIntoBuffer(strmr, bufSrc, iOffset, iPacketLen);
							if (iRead < iPacketLen)
							{ iRet = -10; }
							else
							{ iRet = iPacketLen; }
						}
					}
				}
			}
		}

		return iRet;
	}

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bmRet = null;

        // Locking on the object for this URL root and class serialises the login and frame reads
        // for the host.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        synchronized (hostInfo)
        {
            try
            {
            	// Remembered so that gray frames are skipped only on a fresh connection.
            	boolean bNewConn = (_sData == null);

                if (_sData == null)
                {
					// Linger is turned off for this connect and put back to the default in the
					// finally block.
					WebCamUtils.setLingerResetConnection(false);
                    _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					InputStream strmr = _sData.getInputStream();
			        OutputStream strmw = _sData.getOutputStream();

					// The server greets with a 64 byte block starting with "he".
			        byte[] buf = ResourceUtils.getReadBuf();
					// Returning null here leaves the socket open, but the finally block calls
					// lostFocus because bmRet is null, so it is closed.
					int iLen = ResourceUtils.readIntoBuffer(strmr, buf, 0, 64);
					if (iLen < 64 ||
							buf[0] != 'h' ||
							buf[1] != 'e')
					{ return null; }

					// Build the 144 byte login block.
					Arrays.fill(buf, 0, 144, (byte)0);

					// The block is zero-filled first, so the username and password come out
					// null-padded.
					System.arraycopy(LOGIN_BLOCK_START, 0, buf, 0, LOGIN_BLOCK_START.length);

					byte[] bufTemp = getUsername().getBytes();
					// Username bytes start at offset 32, directly after LOGIN_BLOCK_START.
					System.arraycopy(bufTemp, 0, buf, 28+4, bufTemp.length);

					bufTemp = getPassword().getBytes();
					// Password bytes start at offset 68.
					System.arraycopy(bufTemp, 0, buf, 64+4, bufTemp.length);

					buf[104] = (byte)'r';

					System.arraycopy(LOGIN_BLOCK_END, 0, buf, 128, LOGIN_BLOCK_END.length);
					// The template's '1' markers are replaced so the Zosi variant gets 'A'.
					buf[3] = buf[2] = buf[1] = buf[0] = m_bMarkerByte;
					buf[9] |= m_bCmdOrBits;

					strmw.write(buf, 0, 144);

					// Read the login response; its header carries its length.
					iLen = getPacket(strmr, buf);
					// A login reply under 32 payload bytes, or an error code from getPacket, ends
					// the attempt.
					if (iLen < 32)
					{ return null; }

					// MUST ZERO THIS OUT NOW
					Arrays.fill(buf, 0, 60, (byte)0);

					System.arraycopy(START_VIDEO_START, 0, buf, 0, START_VIDEO_START.length);

					// Only receving one stream for now.
					buf[20] = 36;
					// The channel bitmask goes at 36-39, and its low two bytes are repeated at
					// 52-53.
					buf[36] = buf[36+16] = m_iCamInstance1;
					buf[37] = buf[36+17] = m_iCamInstance2;
					buf[38] = m_iCamInstance3;
					buf[39] = m_iCamInstance4;

					buf[3] = buf[2] = buf[1] = buf[0] = m_bMarkerByte;
					buf[9] |= m_bCmdOrBits;

					// The 60 bytes sent are 8 header bytes plus the 52-byte payload declared at
					// offset 4.
					strmw.write(buf, 0, 60);

					// Only failure matters; the reply content is not examined.
					iLen = getPacket(strmr, buf);
					if (iLen < 0)
					{ return null; }
                }

				if (_sData != null)
                {
                	InputStream strmr = _sData.getInputStream();
                	// The requested size is 320*240*2 = 153600 bytes, which caps one assembled
                	// frame, because the loop stops when iOffset reaches buf.length.
                	ByteBuffer bb = getVideoByteBuffer(320 * 240 * 2);
                    byte[] buf = bb.array();
                    if (!isCodecInited())
                    { setCodec(0, 0); }

                    // iOffset counts the bytes of the current frame. It goes back to 0 after each
                    // decode, which makes getVideoPacket look for a new frame start.
                    int iOffset = 0;
                    Ptr<Boolean> pIFrame = new Ptr<>();
                    Ptr<Boolean> pEndFrame = new Ptr<>();
                    for (int iNumTries = 0;
                            iNumTries < 200 &&
                                    !WebCamUtils.isThreadCancelled() &&
                                    iOffset < buf.length;
                            iNumTries++)
                    {
                        // Any negative result, whether a bad header, an overflow or a short read,
                        // abandons this call.
                        int iRead = getVideoPacket(strmr, buf, iOffset, pIFrame, pEndFrame);
                        if (iRead < 0)
                        { break; }

						// A null flag marks a skipped packet, which still counts as one of the 200
						// tries.
						if (pIFrame.get() != null)
                        {
                            iOffset += iRead;
							if (iRead == 0)
							{ continue; }

                            // pEndFrame is set on every path where pIFrame is non-null, so the
                            // unboxing here has a value.
                            if (!pEndFrame.get())
							{ continue; }

                            int iNumEncodedBytes = iOffset;
                            iOffset = 0;
                            bmRet = decodeVideoFrame(bb, 0, iNumEncodedBytes, iScreenWidth, iScreenHeight);

                            if (bmRet != null)
                            {
                                // The first decoded frame is kept unless this is a new connection
                                // and the frame is an ffmpeg gray frame. In that case reading goes
                                // on with a fresh budget of 200 tries.
                                if (!bNewConn || !Mpeg4Utils.isFfmpegGray(bmRet))
                                { break; }

                                // The first frames on a new connection may be gray,
                                // so keep reading.
                                iNumTries = 0;	// restart the try count
                            }
                        }
                    }
                }
            }
            catch (OutOfMemoryError e)
            {
                // The bitmap cache is cleared and a collection requested before logging, so the
                // next call has memory to retry.
                LastBitmapCache.clearCache();
                System.gc();
                Log.e(TAG, "OutOfMemoryError", e);
            }
            catch (Exception e)
            {
                Log.d(TAG, "failed to get dahua dvr image", e);
            }
			finally
			{
				WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);

				// Closing the socket when no bitmap was produced, or when the view is not visible,
				// makes the next call log in again from scratch.
				if (bmRet == null || !bIsVisible)
				{ lostFocus(); }
			}
        }

        // Pause between background requests unless the thread is being cancelled.
        if (bmRet != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
        { ThreadUtils.sleep(500); }

        return bmRet;
    }

	/**
	 * The connection stays open between getBitmap calls, so later frames skip the login.
	 */
	Socket _sData = null;

	@Override
	public void lostFocus()
	{
		// Nulling the field makes getBitmap see a new connection on its next call.
		CloseUtils.close(_sData);
		_sData = null;
		super.lostFocus();
	}

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
    {
        // Only the TCP port is probed; the three flags go unchanged to the inherited
        // canConnectPort.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

    /**
     * No request is sent when testing, which matches a protocol that opens with a server greeting.
     */
    @Override
    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType()
    { return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST; }
}
