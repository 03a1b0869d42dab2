/*
 * Implements a small WebSocket client on top of the program's HTTP socket helpers. connect sends
 * an HTTP/1.1 upgrade request and keeps the socket only when the reply is 101 with a non-empty
 * Sec-WebSocket-Accept header. WebSocketConn then sends each message as one masked frame and reads
 * messages by gathering frames until one has the final bit, answering pings and skipping pongs
 * along the way. WebSocketFrame encodes and decodes the header, length and mask and reuses its
 * buffer between reads. WebSocketInputStream turns consecutive binary messages into a plain byte
 * stream; connect must succeed before any send or read.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class WebSocketUtils
{
	public static final String LOG_TAG = WebSocketUtils.class.getSimpleName();

	/**
	 * Masking key placed in every frame this code sends; the same four bytes also XOR the payload.
	 */
	static final byte[] g_arrMask = new byte[] { (byte)0xAA, (byte)0xE8, (byte)0xF3, (byte)0xD4 };

	/**
	 * Returns a connected WebSocketConn, or null after closing any socket a failed handshake left
	 * open.
	 */
	public static WebSocketConn connect(String strUrl, String strUsername, String strPassword, String strProtocol)
	{
		WebSocketConn webSocketConn = null;

		WebSocketConn web = new WebSocketConn();
		boolean bOk = web.connect(strUrl, strUsername, strPassword, strProtocol);
		if (bOk)
		{
			webSocketConn = web;
		}
		else if (web._socketResponse != null)
		{
			web.close();
		}

		return(webSocketConn);
	}

	public static void close(WebSocketConn webSocketConn)
	{
		if (webSocketConn != null)
		{
			webSocketConn.close();
		}
	}

	public static class WebSocketConn
	{
		WebCamUtils.CreateSocketResponse _socketResponse;
		String _strUrl;
		String _strUsername;
		String _strPassword;
		String _strProtocol;

		/**
		 * Takes the URL up to the slash found by the second search; with no such slash the whole
		 * URL is used, and a URL without "://" after its first character gives null.
		 */
		public static String getOrigin(String strUrl)
		{
			String strOrigin = null;

			int iStart = StringUtils.indexOf(strUrl, "://", 0, true);
			if (iStart > 0)
			{
				iStart = StringUtils.indexOf(strUrl, "/", iStart, false);
				if (iStart > 0)
				{
					strOrigin = strUrl.substring(0, iStart);
				}
				else
				{
					strOrigin = strUrl;
				}
			}

			return(strOrigin);
		}

		public boolean connect(String strUrl, String strUsername, String strPassword, String strProtocol)
		{
			_strUrl = strUrl;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_strProtocol = strProtocol;

			boolean bConnected = false;

			ArrayList<Header> arrRequestHeaders = new ArrayList<Header>();
			arrRequestHeaders.add(new Header("Connection", "Upgrade"));
			arrRequestHeaders.add(new Header("Upgrade", "websocket"));

			String strOrigin = WebSocketConn.getOrigin(_strUrl);
			arrRequestHeaders.add(new Header("Origin", strOrigin));

			arrRequestHeaders.add(new Header("Sec-WebSocket-Version", "13"));

			// The same key is sent on every handshake; the reply's Sec-WebSocket-Accept is only
			// checked for being non-empty.
			String strKey="yEyJHDhF+For8XxCb1Vd2Q==";
			arrRequestHeaders.add(new Header("Sec-WebSocket-Key", strKey));

			arrRequestHeaders.add(new Header("Sec-WebSocket-Protocol", _strProtocol));

			try
			{
				// The Upgrade request is made as HTTP/1.1; the finally block puts this thread back
				// to 1.0 even when the request throws.
				WebCamUtils.setThreadLocalHttpVersion("1.1");
				_socketResponse = WebCamUtils.createSocketResponse(null, _strUrl, _strUsername, _strPassword,
						arrRequestHeaders, 15000, null, false);
				// Any other status, or an empty accept header, leaves bConnected false with the
				// socket still held in _socketResponse for WebSocketUtils.connect to close.
				if (_socketResponse.getStatusCode() == 101)
				{//good to go!  (101: switching protocols)
					String strSecWebSocketAccept = WebCamUtils.getHeaderValue(_socketResponse.getResponseHeadersMap(),
							"Sec-WebSocket-Accept");
					if (!StringUtils.isEmpty(strSecWebSocketAccept))
					{
						bConnected = true;
					}
				}
			}
			catch (IOException e)
			{
				Log.d(LOG_TAG, "failed to get connect to url: " + _strUrl, e);
			}
			finally
			{
				WebCamUtils.setThreadLocalHttpVersion("1.0");
			}

			return(bConnected);
		}

		public void close()
		{
			WebCamUtils.close(_socketResponse);
		}

		/**
		 * Sends the whole payload as one final, masked frame; bDataModifiable true lets masking
		 * XOR buf in place, so the caller's bytes are altered.
		 */
		protected void sendMessage(int iOpCode, byte []buf, int iOffset, int iLength, boolean bDataModifiable)
				throws IOException
		{
			WebSocketFrame frame = new WebSocketFrame();
			frame.setHeaderInfo(true, iOpCode, true, g_arrMask);
			frame.setDataFrom(buf, iOffset, iLength, bDataModifiable);

			OutputStream os = _socketResponse.getOutputStream();
			frame.writeFrame(os);
		}

		protected void sendMessageBinary(byte []buf, int iOffset, int iLength, boolean bDataModifiable)
				throws IOException
		{
			sendMessage(2, buf, iOffset, iLength, bDataModifiable);
		}

		public void sendMessageString(String strMsg)
				throws IOException
		{
			// getBytes uses the platform default charset; the array is fresh, so masking it in
			// place alters no caller data.
			byte []buf = strMsg.getBytes();
			sendMessage(1, buf, 0, buf.length, true);
		}

		/**
		 * Returns null when any frame can't be read in full; otherwise the joined payloads, with
		 * pOpCode set from the last frame whose opcode isn't 0.
		 */
		protected ByteArrayOutputStream readMessage(Ptr<Integer> pOpCode)
			throws IOException
		{
			ByteArrayOutputStream baBuf = null;

			InputStream is = _socketResponse.getInputStream();

			ByteArrayOutputStream os = ResourceUtils.getBaBuf();
			WebSocketFrame frame = new WebSocketFrame();

			while (true)
			{
				boolean b = frame.readFrame(is);
				if (!b)
				{//failed to read a frame
					return(baBuf);
				}

				// The ping payload is echoed in a pong; continue keeps control frames out of the
				// message data.
				if (frame._iOpCode == 9)
				{//ping - answer with a pong
					OutputStream osNet = _socketResponse.getOutputStream();
					WebSocketFrame pong = new WebSocketFrame();
					pong.setHeaderInfo(true, 0x0a, true, g_arrMask);
					pong.setDataFrom(frame._bufData,  frame._iDataOffset, frame._iDataLength, true);
					pong.writeFrame(osNet);
					continue;
				}
				else
				if (frame._iOpCode == 10)
				{//pong - just ignore
					continue;
				}

				// Opcode 0 marks a continuation frame, which keeps the opcode of the frame that
				// started the message.
				if (frame._iOpCode != 0)
				{//not a continuation frame, so get the opcode (binary, text, etc)
					pOpCode.set(frame._iOpCode);
				}

				frame.appendDataTo(os);

				if (frame._bFinal)
				{
					break;
				}
			}

			baBuf = os;

			return(baBuf);
		}

		public ByteArrayOutputStream readMessageBinary()
			throws IOException
		{
			ByteArrayOutputStream baBuf = null;

			Ptr<Integer> pOpCode = new Ptr<Integer>();
			ByteArrayOutputStream os = readMessage(pOpCode);
			if (os != null)
			{
				// Only binary (opcode 2) is accepted; a text or other message is read and dropped,
				// and null is returned.
				if (pOpCode.get() == 2)
				{
					baBuf = os;
				}
			}

			return(baBuf);
		}

		public String readMessageString()
			throws IOException
		{
			String strData = null;

			Ptr<Integer> pOpCode = new Ptr<Integer>();
			ByteArrayOutputStream os = readMessage(pOpCode);
			if (os != null)
			{
				// Only text (opcode 1) becomes a string; other messages give null.
				if (pOpCode.get() == 1)
				{
					byte []buf = os.toByteArray();
					strData = StringUtils.toString(buf);
				}
			}

			return(strData);
		}
	}

	/**
	 *
	 * implements RFC6455
	 *
	 */
	static class WebSocketFrame
	{
		boolean _bFinal;
		int		_iOpCode;
		boolean _bMasked;
		byte  _bufMask[];
		int   _iDataLength;
		byte  _bufData[];
		int		_iDataOffset;
		byte []_bufAllocated;
		boolean _bDataModifiable;

		void setHeaderInfo(boolean bFinal, int iOpCode, boolean bMasked, byte []bufMask)
		{
			_bFinal = bFinal;
			_iOpCode = iOpCode;
			_bMasked = bMasked;
			_bufMask = bufMask;
		}

		void setDataFrom(byte []bufData, int iOffset, int iLength, boolean bDataModifiable)
		{
			// Keeps a reference to the caller's array, not a copy, so it must stay unchanged until
			// writeFrame runs.
			_bufData = bufData;
			_iDataOffset = iOffset;
			_iDataLength = iLength;
			_bDataModifiable = bDataModifiable;
		}

		/**
		 *
		 * @param os
		 * @return bytes of data written, or -1 if there wasn't any.  not manipulating masked byte count
		 * @throws IOException
		 */
		private int writeEncodedIfNeededData(OutputStream os)
			throws IOException
		{
			// Returns -1 and writes nothing when there is no data, the length is 0, or masking is
			// asked for without a key; otherwise byte i is XORed with mask[i % 4].
			int nWritten = -1;
			if (_bufData != null)
			{//write any data there might be

				if (_iDataLength > 0)
				{
					if (!_bMasked)
					{
						os.write(_bufData, _iDataOffset, _iDataLength);
						nWritten = _iDataLength;
					}
					else
					{//mask it, in place if the data is modifiable
						if (_bufMask != null)
						{
							byte []bufOut;
							if (_bDataModifiable)
							{
								bufOut = _bufData;
							}
							else
							{
								// The scratch buffer only grows when too small and is reused by
								// later writes on the same frame object.
								if (_bufAllocated == null || _bufAllocated.length < _iDataLength)
								{
									_bufAllocated = new byte[_iDataLength];
								}
								bufOut = _bufAllocated;
							}

							for (int i = 0; i < _iDataLength; ++i)
							{
								bufOut[i] = (byte)(_bufData[_iDataOffset + i] ^ _bufMask[i % 4]);
							}
							os.write(bufOut, 0, _iDataLength);
							nWritten = _iDataLength;
						}
					}
				}
			}

			return(nWritten);
		}

		void writeFrame(OutputStream os)
			throws IOException
		{
			byte []bufHeader = ResourceUtils.getReadBuf();
			int iHeaderOffset = 0;

			// Final bit on top, opcode in the low four bits; a final text frame gives 0x81.
			byte bFirst = (byte)(_iOpCode | ((_bFinal) ? 0b10000000 : 0));
			bufHeader[iHeaderOffset++] = bFirst;

			byte bFourth = (byte)(((_bMasked) ? 0b10000000 : 0));
			// Length encoding: up to 125 fits in 7 bits, 126 to 65535 uses marker 126 plus 2
			// bytes, larger uses marker 127 plus 8 bytes. Example: masked 300 bytes gives 0xFE
			// then 0x01 0x2C.
			if (_iDataLength <= 125)
			{
				bFourth |= (byte)_iDataLength;
			}
			else
			{
				if (_iDataLength <= 65535)
				{
					bFourth |= 126; //2-byte var size
				}
				else
				{
					bFourth |= 127; // 8-byte var size
				}
			}
			bufHeader[iHeaderOffset++] = bFourth;

			// extended payload length, if payload len == 126/127
			if (_iDataLength > 125)
			{
				if (_iDataLength <= 65535)
				{
					ByteUtils.writeIntTo2BytesBigEndian(_iDataLength, bufHeader, iHeaderOffset);
					iHeaderOffset += 2;
				}
				else
				{// 8 bytes, the upper 4 are always 0
					// An int length always fits in the low four bytes, so the high four are
					// written as zero.
					bufHeader[iHeaderOffset] = 0;
					bufHeader[iHeaderOffset + 1] = 0;
					bufHeader[iHeaderOffset + 2] = 0;
					bufHeader[iHeaderOffset + 3] = 0;
					ByteUtils.writeIntTo4BytesBigEndian(_iDataLength, bufHeader, iHeaderOffset + 4);
					iHeaderOffset += 8;
				}
			}

			// masking key, if MASK set to 1
			if (_bMasked)
			{
				// The masking key follows the length bytes when the mask bit is set.
				System.arraycopy(_bufMask, 0, bufHeader, iHeaderOffset, 4);
				iHeaderOffset += 4;
			}

			os.write(bufHeader, 0, iHeaderOffset);

			//now write the data (if there is any)
			writeEncodedIfNeededData(os);
		}

		/**
		 *
		 * @param is
		 * @return bytes read
		 * @throws IOException
		 */
		private int readData(InputStream is)
				throws IOException
		{
			// read the data
			if (_bufAllocated == null || _bufAllocated.length < _iDataLength)
			{
				_bufAllocated = new byte[_iDataLength];
			}

			// The payload now lives in the reused buffer and stays valid only until the next
			// readFrame on this frame.
			_bufData = _bufAllocated;
			_iDataOffset = 0;
			_bDataModifiable = true;

			// On a short read the data is left masked, and the short count makes readFrame return
			// false.
			int nRead = ResourceUtils.readIntoBuffer(is, _bufData, 0, _iDataLength);
			if (nRead == _iDataLength)
			{
				if (_bMasked)
				{
					for (int i = 0; i < _iDataLength; ++i)
					{
						_bufData[i] = (byte)(_bufData[i] ^ _bufMask[i % 4]);
					}
				}
			}

			return(nRead);
		}

		/**
		 * Returns false on a short read of the header, length, key or payload, or on an 8-byte
		 * length whose high four bytes aren't zero or whose low four bytes give a negative int;
		 * fields may be partly updated by then.
		 */
		boolean readFrame(InputStream is)
			throws IOException
		{
			boolean bRead = true;

			byte []buf = ResourceUtils.getReadBuf();
			int iHeaderOffset = 0;

			// 2-bytes
			int nRead = ResourceUtils.readIntoBuffer(is, buf, iHeaderOffset, 2);
			if (nRead == 2)
			{
				_bFinal = (buf[iHeaderOffset] & 0b10000000) != 0;
				_iOpCode = buf[iHeaderOffset] & 0xf;
				++iHeaderOffset;

				_bMasked = (buf[iHeaderOffset] & 0b10000000) != 0;
				// The low 7 bits hold the length itself, or marker 126 or 127 for the longer
				// forms.
				_iDataLength = buf[iHeaderOffset] & 0b01111111;
				++iHeaderOffset;

				//check for variable sizes. + on last field for frame data length
				if (_iDataLength == 126)
				{//2-byte len
					// read a short -2 bytes
					nRead = ResourceUtils.readIntoBuffer(is, buf, iHeaderOffset, 2);
					if (nRead == 2)
					{
						_iDataLength = ByteUtils.convert2BytesBigEndianToInt(buf, iHeaderOffset);
					}
					else
					{
						bRead = false;
					}
				}
				else
				if (_iDataLength == 127)
				{//8-byte
					// read 8 bytes, only the lower 4 are used
					nRead = ResourceUtils.readIntoBuffer(is, buf, iHeaderOffset, 8);
					if (nRead == 8 &&
						buf[iHeaderOffset] == 0 && buf[iHeaderOffset + 1] == 0 &&
						buf[iHeaderOffset + 2] == 0 && buf[iHeaderOffset + 3] == 0)
					{
						// Example: low bytes 0x80000000 convert to a negative int and the frame is
						// rejected.
						_iDataLength = ByteUtils.convert4BytesBigEndianToInt(buf, iHeaderOffset + 4);
						if (_iDataLength < 0)
						{
							bRead = false;
						}
					}
					else
					{
						bRead = false;
					}
				}

				if (bRead)
				{
					if (_bMasked)
					{
						if (_bufMask == null)
						{
							// Created only when absent; later masked frames read their key into
							// the same array.
							_bufMask = new byte[4];
						}
						nRead = ResourceUtils.readIntoBuffer(is, _bufMask, 0, 4);
						if (nRead != 4)
						{
							bRead = false;
						}
					}

					if (bRead)
					{
						nRead = readData(is);
						if (nRead == _iDataLength)
						{//all is good
						}
						else
						{
							bRead = false;
						}
					}
				}
			}
			else
			{
				bRead = false;
			}

			return(bRead);
		}

		/**
		 * Returns -1 and writes nothing for an empty payload or a null stream; otherwise the
		 * payload length.
		 */
		int appendDataTo(ByteArrayOutputStream os)
		{
			int nWritten = -1;
			if (_bufData != null && _iDataLength > 0 && os != null)
			{
				os.write(_bufData, _iDataOffset, _iDataLength);
				nWritten = _iDataLength;
			}
			return(nWritten);
		}
	}

	/**
	 * Message boundaries are hidden: bytes of one binary message run straight into the next.
	 */
	public static class WebSocketInputStream extends InputStream
	{
		WebSocketConn _ws;
		byte []_bufLast;
		int _iBufOffset;
		int _iBufBytesLeft;

		public WebSocketInputStream(WebSocketConn ws)
		{
			_ws = ws;
			_bufLast = null;
			_iBufOffset = 0;
			_iBufBytesLeft = 0;
		}

		/*
		 * whenever the buffered message is used up, the next binary message is read in
		 */
		boolean readFrameIfNeeded()
			throws IOException
		{
			boolean bNew = false;

			// Throws IOException when the next message can't be read or isn't binary; an empty
			// binary message returns false.
			if (_iBufBytesLeft == 0)
			{//out of bytes in the buffer, read in a new one
				ByteArrayOutputStream baBuf = _ws.readMessageBinary();
				if (baBuf != null)
				{
					byte []buf = baBuf.toByteArray();

					// _bufLast grows only for a larger message and is reused otherwise;
					// _iBufBytesLeft, not its length, bounds the valid bytes.
					if (_bufLast == null || _bufLast.length < buf.length)
					{
						_bufLast = new byte[buf.length];
					}
					System.arraycopy(buf, 0, _bufLast, 0, buf.length);

					_iBufOffset = 0;
					_iBufBytesLeft = buf.length;
					bNew = _iBufBytesLeft > 0;
				}
				else
				{
					throw new IOException("stream error");
				}
			}
			else
			{//still bytes there, just return true;
				bNew = true;
			}

			return(bNew);
		}


		/**
		 * Reads the next byte of the current message.
		 *
		 * @return the byte (0-255), or -1 if there is none
		 * @exception IOException
		 *                if the next message can't be read
		 */
		@Override
		public int read()
				throws IOException
		{
			int bRet = -1;
			// -1 comes only from an empty binary message; a failed or non-binary message throws.
			if (readFrameIfNeeded())
			{
				bRet = _bufLast[_iBufOffset] & 0xff;
				++_iBufOffset;
				--_iBufBytesLeft;
			}

			return(bRet);
		}

		/**
		 * Reads <code>length</code> bytes, reading further messages as needed.
		 *
		 * @return the number of bytes read, or -1 if no further message data is there
		 * @exception IOException
		 *                if the next message can't be read
		 */
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int nRet = 0;
			// Example: asking for 10 bytes with 4 buffered and a 20-byte next message copies 4,
			// then 6, returns 10 and leaves 14 buffered; an empty message ends the loop early.
			while (readFrameIfNeeded())
			{
				int nRead = Math.min(length, _iBufBytesLeft);
				System.arraycopy(_bufLast, _iBufOffset, buffer, offset, nRead);
				offset += nRead;
				length -= nRead;
				_iBufOffset += nRead;
				_iBufBytesLeft -= nRead;
				nRet += nRead;
				if (length == 0)
				{//all done
					return(nRet);
				}
			}

			if (nRet == 0)
			{
				nRet = -1;
			}

			return(nRet);
		}
	}
}
