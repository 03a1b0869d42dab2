/*
 * Speaks the client side of RTSP over TCP and unpacks the interleaved RTP media that follows.
 * RtspRequest builds request text, stamping Session and CSeq from a shared RtspState.
 * RtspResponse.readResponse parses a reply and SdpResponse.parseSdp turns an SDP body into streams
 * and attributes. During playback the getRtspOverTcp* methods strip the '$' framing and, through a
 * reused RtpHeader, the RTP header. The video variant rebuilds H.264/H.265 fragments and
 * aggregates into start-code-prefixed NAL units in the caller's buffer and hands matching audio to
 * an RtspAudioCallback.
 */
package com.obmetra.mpeg4;

import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class RtspUtils
{
	public static final String HEADER_CSEQ = "CSeq";
	public static final String HEADER_SESSION = "Session";

	/**
	 * MPEG-4 audio sampling rates in the order of the 4-bit sampling frequency index that
	 * getAacConfigInfo extracts; e.g. index 4 gives 44100.
	 */
	static final int[] ff_mpeg4audio_sample_rates = {
			96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
			16000, 12000, 11025,  8000,  7350
	};


	/**
	 * Per-connection state shared by every request sent on it: the session id stays null until
	 * setSessionId is called and is then added to each request, and CSeq numbers are drawn from
	 * _iCSeq.
	 */
	public static class RtspState
	{
		String _strSessionId;
		/**
		 * Next CSeq to hand out; getRequestAsString reads it and then increments it, so the first
		 * request carries 1, the next 2.
		 */
		int _iCSeq = 1;


		public RtspState()
		{
		}

		public void setSessionId(String strValue)
		{
			_strSessionId = strValue;
		}

		public String getSessionId()
		{
			return(_strSessionId);
		}
	}

	public static class RtspResponse
	{
		int _iStatusCode;
		String _strStatusDescr;
		ArrayList<Tuple<String, String>> _responseHeaders;
		String _strContent;


		public RtspResponse()
		{
		}

		public int getStatusCode()
		{
			return(_iStatusCode);
		}

		public ArrayList<Tuple<String, String>> getResponseHeaders()
		{
			return(_responseHeaders);
		}

		/**
		 * readResponse stores names upper-cased, so upper-casing strName makes the lookup
		 * case-insensitive; returns the first match's value or null.
		 */
		public String getFirstResponseHeader(String strName)
		{
			String strOutput = null;

			Tuple<String, String> tuple = getFirstHeader(_responseHeaders, strName.toUpperCase());
			if (tuple != null)
				strOutput = tuple.get2();

			return(strOutput);
		}

		public String getContent()
		{
			return(_strContent);
		}

		/**
		 * Reads one reply byte by byte: status line, headers up to the blank line, then a body of
		 * Content-Length bytes. Returns null if the stream ends early, the reply does not start
		 * with RTSP, or the status code is not a number.
		 */
		public static RtspResponse readResponse(InputStream inputStream) throws IOException
		{
			// The last-response record gets -1 first and the parsed code once known, so it shows
			// -1 when the reply is not RTSP.
			WebCamUtils.getLastUrlResponse().set(null, -1, null);

			byte[] buf = ResourceUtils.getReadBuf();
			// Only the first four of the five bytes are checked; the fifth is consumed unchecked.
			int len = ResourceUtils.readIntoBuffer(inputStream, buf, 0, 5);
			if (len < 5 || buf[0] != 'R' || buf[1] != 'T' || buf[2] != 'S' || buf[3] != 'P')
				return(null);

			// Consumes the version token up to and including its space; buf is scratch and its
			// contents are not kept.
			int b;
			int i = 0;
			while (true)
			{
				b = inputStream.read();
				if (b < 0)
					return(null);

				buf[i++] = (byte)b;

				if (b == ' ' || i >= buf.length)
					break;
			}
			// Reads the status code up to a space, or up to a newline when no description follows;
			// e.g. 'RTSP/1.0 200 OK' yields "200".
			int j = 0;
			while (true)
			{
				b = inputStream.read();
				if (b < 0)
					return(null);

				buf[j++] = (byte)b;

				if (b == ' ' || b == '\n' || j >= buf.length)
					break;
			}

			String strStatusCode = new String(buf, 0, j).trim();
			int iStatusCode = StringUtils.toint(strStatusCode, -1);

			WebCamUtils.getLastUrlResponse().set(null, iStatusCode, null);
			if (iStatusCode < 0)
				return(null);


			RtspResponse output = new RtspResponse();
			output._iStatusCode = iStatusCode;

			// b still holds the status loop's last byte, so if that was '\n' this loop stops at
			// once and the description is empty.
			j = 0;
			while (true)
			{
				if (b == '\n')
					break;

				b = inputStream.read();
				if (b < 0)
					return(null);

				buf[j++] = (byte)b;

				if (j >= buf.length)
					break;
			}
			String strStatusDescr = new String(buf, 0, j).trim();
			output._strStatusDescr = strStatusDescr;


			// Collects header text until two line ends follow with only '\r' between them (the
			// blank line) or 2048 bytes are read.
			StringBuilder buf2 = new StringBuilder();
			int iTotalRead = 0;
			// Starts at 1 because the status line's newline was just consumed, so an immediately
			// empty line means no headers.
			int iEmptyLinesFound = 1;
			while (iTotalRead < 2048 && iEmptyLinesFound < 2)
			{
				b = inputStream.read();
				if (b < 0)
					return(null);

				buf2.append((char)b);
				++iTotalRead;

				if (b == '\r')
					continue;

				if (b == '\n')
				{
					++iEmptyLinesFound;
					continue;
				}

				// a NUL byte also counts as a line end
				if (b == 0)
				{
					++iEmptyLinesFound;
					continue;
				}

				iEmptyLinesFound = 0;
			}
			String strResponseHeaders = buf2.toString();

			output._responseHeaders = createRtspHeaders();
			// Each line splits at its first colon; lines with no colon or a leading one are
			// skipped, names are upper-cased, values trimmed, and repeated names all kept in
			// order.
			String[] arr = strResponseHeaders.split("\r?\n");
			for (String strLine : arr)
			{
				int iColon = strLine.indexOf(":");
				if (iColon <= 0)
					continue;

				String strName = strLine.substring(0, iColon).toUpperCase();
				String strValue = strLine.substring(iColon + 1).trim();

				Tuple<String, String> tuple = new Tuple<String, String>(strName, strValue);
				output._responseHeaders.add(tuple);
			}

			output._strContent = null;

			// An absent or unparsable Content-Length leaves content null, 0 gives an empty string,
			// and a positive value reads that many bytes.
			Tuple<String, String> tupleContentLength = getFirstHeader(output._responseHeaders, "CONTENT-LENGTH");
			if (tupleContentLength != null)
			{
				int iContentLength = StringUtils.toint(tupleContentLength.get2(), -1);
				if (iContentLength == 0)
					output._strContent = "";
				else if (iContentLength > 0)
					output._strContent = ResourceUtils.readAsStringFromInputStream(inputStream, iContentLength, iContentLength);
			}

			return(output);
		}
	}

	public static class SdpResponse
	{
		ArrayList<Tuple<String, String>> _attributes;
		ArrayList<Stream> _streams;
		
		public SdpResponse()
		{
			_attributes = new ArrayList<Tuple<String,String>>();
			_streams = new ArrayList<Stream>();
		}

		public String getFirstAttribute(String strName)
		{
			String strOutput = null;

			Tuple<String, String> tuple = getFirstHeader(_attributes, strName.toUpperCase());
			if (tuple != null)
				strOutput = tuple.get2();

			return(strOutput);
		}
		
		public ArrayList<Stream> getStreams()
		{
			return(_streams);
		}
		
		/**
		 * Returns the list position of the first stream that is audio when bAudio is set or video
		 * when bVideo is set, or -1; with both flags false it returns -1.
		 */
		public int getFirstStreamIndex(boolean bAudio, boolean bVideo)
		{
			int iIndexOutput = -1;
			
			int i = 0;
			for (Stream stream : _streams)
			{
				if ( (bAudio && stream._bAudio) || (bVideo && stream._bVideo) )
				{
					iIndexOutput = i;
					break;
				}
				++i;
			}
			
			return(iIndexOutput);
		}
				
		/**
		 * Only m= and a= lines are used. An m= line opens a new current Stream; later a= lines
		 * belong to it until the next m=, and those before any m= are session attributes.
		 */
		public static SdpResponse parseSdp(String strContent)
		{
			SdpResponse output = new SdpResponse();
			
			int iStreamIndexCurr = -1;
			Stream streamCurr = null;
			
			String[] arr = strContent.split("\r?\n");
			for (String strLine : arr)
			{
				// Parses space-separated type, port, format and payload type; e.g. 'm=video 0
				// RTP/AVP 96' gives video, port 0, format RTP/AVP, payload type 96. Each of the
				// first three fields must be followed by a space.
				if (strLine.startsWith("m="))
				{
					++iStreamIndexCurr;
					
					streamCurr = new Stream(iStreamIndexCurr);
					
					int iStart = 2;
					int iEnd = 0;
					
					streamCurr._strFieldM = strLine.substring(iStart);
					
					iEnd = strLine.indexOf(" ", iStart);
					String strType = strLine.substring(iStart, iEnd).toUpperCase();
					streamCurr._bAudio = StringUtils.equals("AUDIO", strType);
					streamCurr._bVideo = StringUtils.equals("VIDEO", strType);
					
					iStart = iEnd + 1;
					iEnd = strLine.indexOf(" ", iStart);
					String strPort = strLine.substring(iStart, iEnd);
					streamCurr._iDataPort = StringUtils.toint(strPort, -1);
					
					iStart = iEnd + 1;
					iEnd = strLine.indexOf(" ", iStart);
					streamCurr._strDataFormat = strLine.substring(iStart, iEnd);
					
					// If no space follows the payload type, the rest of the line is trimmed; a
					// non-number gives -1.
					iStart = iEnd + 1;
					iEnd = strLine.indexOf(" ", iStart);
					String strPayloadType = null;
					if (iEnd > 0)
						strPayloadType = strLine.substring(iStart, iEnd);
					else
						strPayloadType = strLine.substring(iStart).trim();
					streamCurr._iPayloadType = StringUtils.toint(strPayloadType, -1);
					
					output._streams.add(streamCurr);
					continue;
				}
				
				// Splits at the first colon; an attribute with no colon leaves strKey null and is
				// dropped, while 'a=key:' keeps an empty value.
				if (strLine.startsWith("a="))
				{
					String strAttribute = strLine.substring(2);
					
					String strKey = null;
					String strValue = null;
					
					do
					{
						int iColon = strAttribute.indexOf(":");
						if (iColon <= 0)
							break;
						
						strKey = strAttribute.substring(0, iColon);
						strValue = "";
						if (iColon + 1 < strAttribute.length())
							strValue = strAttribute.substring(iColon + 1);
					}
					while (false);

					if (StringUtils.isEmpty(strKey) || strValue == null)
						continue;

					// Keys are stored upper-cased so the getFirstAttribute lookups, which
					// upper-case their argument, are case-insensitive.
					if (streamCurr != null)
						streamCurr.addAttribute(strKey, strValue);
					else
					{
						Tuple<String, String> tuple = new Tuple<String, String>(strKey.toUpperCase(), strValue);
						output._attributes.add(tuple);
					}
					continue;
				}
			}
			
			return(output);
		}
		
		public static class Stream
		{
			int _iStreamIndex;
			String _strFieldM;
			boolean _bAudio;
			boolean _bVideo;
			int _iDataPort;
			String _strDataFormat;
			int _iPayloadType;
			ArrayList<Tuple<String, String>> _attributes;
			
			public Stream(int iStreamIndex)
			{
				_iStreamIndex = iStreamIndex;
				_attributes = new ArrayList<Tuple<String, String>>();
			}
			
			public boolean isAudio()
			{
				return(_bAudio);
			}
			
			public boolean isVideo()
			{
				return(_bVideo);
			}
			
			public int getPayloadType()
			{
				return(_iPayloadType);
			}
			
			public ArrayList<Tuple<String, String>> getAttributes()
			{
				return(_attributes);
			}
			
			public String getFirstAttribute(String strName)
			{
				String strOutput = null;
				
				Tuple<String, String> tuple = getFirstHeader(_attributes, strName.toUpperCase());
				if (tuple != null)
					strOutput = tuple.get2();
				
				return(strOutput);
			}
			
			public Stream addAttribute(String strName, String strValue)
			{
				Tuple<String, String> tuple = new Tuple<String, String>(strName.toUpperCase(), strValue);
				_attributes.add(tuple);
				
				return(this);
			}
		}
	}

	/**
	 * The request line is fixed at construction as method, URI and RTSP/1.0; headers keep
	 * insertion order and duplicates are all written.
	 */
	public static class RtspRequest
	{
		String _strVersion = "1.0";
		String _strRequestLine;

		ArrayList<Tuple<String, String>> _requestHeaders;

		public RtspRequest(String strRequestType, String strUri)
		{
			_strRequestLine = strRequestType+" "+strUri+" RTSP/"+_strVersion;

			_requestHeaders = createRtspHeaders();
		}

		public ArrayList<Tuple<String, String>> getRequestHeaders()
		{
			return(_requestHeaders);
		}

		public RtspRequest addRequestHeader(String strName, String strValue)
		{
			RtspUtils.addRequestHeader(_requestHeaders, strName, strValue);
			return(this);
		}

		public RtspRequest addRequestHeaders(ArrayList<Tuple<String, String>> requestHeaders)
		{
			if (requestHeaders == null)
				return(this);

			for (Tuple<String, String> tuple : requestHeaders)
				_requestHeaders.add(tuple);

			return(this);
		}

		/**
		 * Inserts Session (when the state has one) and CSeq at the head of the header list if they
		 * are absent; CSeq goes in second and so ends up first. A second call on the same object
		 * reuses the stored CSeq rather than drawing a new number.
		 */
		public String getRequestAsString(RtspState state)
		{
			if (state.getSessionId() != null)
			{
				Tuple<String, String> tuple = RtspUtils.getFirstHeader(_requestHeaders, RtspUtils.HEADER_SESSION);
				if (tuple == null)
				{
					tuple = new Tuple<String, String>(RtspUtils.HEADER_SESSION, state.getSessionId());
					_requestHeaders.add(0, tuple);
				}
			}

			// A caller-supplied CSeq header under this exact name wins and leaves state._iCSeq
			// unchanged.
			Tuple<String, String> tuple = RtspUtils.getFirstHeader(_requestHeaders, RtspUtils.HEADER_CSEQ);
			if (tuple == null)
			{
				int iCSeq = state._iCSeq;
				++state._iCSeq;

				tuple = new Tuple<String, String>(RtspUtils.HEADER_CSEQ, Integer.toString(iCSeq));
				_requestHeaders.add(0, tuple);
			}
			
			StringBuilder buf = new StringBuilder();

			buf.append(_strRequestLine);
			buf.append("\r\n");

			for (Tuple<String, String> tupleRequestHeader : _requestHeaders)
			{
				buf.append(tupleRequestHeader.get()+": "+tupleRequestHeader.get2()+"\r\n");
			}

			buf.append("\r\n");

			return(buf.toString());
		}

		/**
		 * Encodes with String.getBytes in the platform default charset; the stream is not flushed
		 * here.
		 */
		public void sendRequest(RtspState state, OutputStream outputStream) throws IOException
		{
			String strRequest = getRequestAsString(state);

			outputStream.write(strRequest.getBytes());
		}
	}

	
	/**
	 * pBuf holds one audio RTP payload from iOffset for iLength bytes; the next packet read into
	 * the buffer may overwrite it.
	 */
	public static interface RtspAudioCallback
	{
		void handleAudio(byte[] pBuf, int iOffset, int iLength, byte bRtpChannel, byte bRtpPayloadType);
	}

	
	public static ArrayList<Tuple<String, String>> createRtspHeaders()
	{
		return(new ArrayList<Tuple<String, String>>());
	}

	public static ArrayList<Tuple<String, String>> addRequestHeader(ArrayList<Tuple<String, String>> requestHeaders, String strName, String strValue)
	{
		Tuple<String, String> tuple = new Tuple<String, String>(strName, strValue);
		requestHeaders.add(tuple);

		return(requestHeaders);
	}

	/**
	 * Linear search on exact name equality; lists that store upper-cased names must be searched
	 * with an upper-cased name. Returns null when absent.
	 */
	public static Tuple<String, String> getFirstHeader(ArrayList<Tuple<String, String>> headers, String strName)
	{
		Tuple<String, String> tupleOutput = null;

		for (Tuple<String, String> tuple : headers)
		{
			if (StringUtils.equals(strName, tuple.get()))
			{
				tupleOutput = tuple;
				break;
			}
		}

		return(tupleOutput);
	}

	/**
	 * Reads one interleaved frame: '$', a channel byte, a 2-byte big-endian length, then data into
	 * pBuf from 0. Returns the data length, -1 for missing or short framing, and -9 when the frame
	 * exceeds iBufLen, leaving its data unread.
	 */
	public static int getRtspOverTcpDataPacket(InputStream inputStream, byte[] pBuf, int iBufLen, Ptr<Integer> pTransportId) throws IOException
	{
		int iLengthRead = -1;

		byte[] pIntermBuf = ResourceUtils.getReadBuf();

		iLengthRead = ResourceUtils.readIntoBuffer(inputStream, pIntermBuf, 0, 4);
		if (iLengthRead < 4 || pIntermBuf[0] != '$')
			return(-1);

		int iTransportId = pIntermBuf[1];

		if (pTransportId != null)
			pTransportId.set(iTransportId);

		int iLengthForRead = ByteUtils.convert2BytesBigEndianToInt(pIntermBuf, 2);
		if (iLengthForRead > iBufLen)
		{
			iLengthRead = -9;
		}
		else
			iLengthRead = ResourceUtils.readIntoBuffer(inputStream, pBuf, 0, iLengthForRead);

		return(iLengthRead);
	}

	/**
	 * Appends interleaved RTP payloads to pBuf from iBufOffset and returns the bytes appended.
	 * Other channels and payload types differing from the first accepted packet are skipped whole.
	 * With bStopOnMarker false it returns after one accepted packet, otherwise it continues to the
	 * marker bit. Negative results name the failing step: -1 framing, -2, -4 or -5 short skip, -3
	 * bad RTP header, -9 too large, -10 short payload, -11 failed response skip or limit reached.
	 */
	public static int getRtspOverTcpRtpPacket(InputStream inputStream, byte[] pBuf, int iBufOffset, int iBufLen, int iAllowedExtensionLimit, byte bExpectedTransportId, int iSkipAfterTransportId, boolean bStopOnMarker, Ptr<Byte> pFoundTransportId, Ptr<RtpHeader> pExistingRtpHeader) throws IOException
	{
		int iTotalLength = 0;

		int iStartLength = iBufOffset;

		// Filling the caller's header object lets the caller read the last packet's marker and
		// payload type afterwards.
		RtpHeader rtpHeader = (pExistingRtpHeader != null) ? pExistingRtpHeader.get() : new RtpHeader(); 

		byte bPayloadType_Goal = -1;

		while (!WebCamUtils.isThreadCancelled())
		{
			byte[] pIntermBuf = ResourceUtils.getReadBuf();

			int iLengthRead = ResourceUtils.readIntoBuffer(inputStream, pIntermBuf, 0, 4);

			// skip interleaved RTSP responses
			while (iLengthRead == 4 && pIntermBuf[0] == 'R' && pIntermBuf[1] == 'T' && pIntermBuf[2] == 'S' && pIntermBuf[3] == 'P')
			{
				// An RTSP reply can arrive between media frames; its headers and Content-Length
				// body are consumed and the next 4 bytes read as a fresh frame prefix.
				String strHeaders = WebCamUtils.readResponseHeaders(inputStream);
				if (strHeaders == null)
					return(-11);

				int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaders, "Content-Length"), 0);
				if (iContentLength > 0)
				{
					int iLengthSkipped = ResourceUtils.skipBytes(inputStream, iContentLength);
					if (iLengthSkipped < iContentLength)
						return(-11);
				}

				iLengthRead = ResourceUtils.readIntoBuffer(inputStream, pIntermBuf, 0, 4);
			}

			if (iLengthRead < 4 || pIntermBuf[0] != '$')
				return(-1);

			int iLengthForRead = ByteUtils.convert2BytesBigEndianToInt(pIntermBuf, 2);

			byte bTransportId = pIntermBuf[1];

			if (bExpectedTransportId != -1 && bTransportId != bExpectedTransportId)
			{
				int iLengthSkipped = ResourceUtils.skipBytes(inputStream, iLengthForRead);
				if (iLengthSkipped < iLengthForRead)
					return(-2);

				continue;
			}

			if (pFoundTransportId != null)
				pFoundTransportId.set(bTransportId);

			iLengthRead = rtpHeader.readHeader(inputStream);
			if (iLengthRead < 0)
				return(-3);

			// The frame length includes the RTP header (12 bytes plus CSRC and extension), which
			// is subtracted to leave the payload length.
			iLengthForRead -= iLengthRead;

			// The payload-type filter lives only for this call, so each call starts accepting the
			// first type it meets.
			if (bPayloadType_Goal == -1)
				bPayloadType_Goal = rtpHeader._payloadType;
			else if (bPayloadType_Goal != rtpHeader._payloadType)
			{
				int iLengthSkipped = ResourceUtils.skipBytes(inputStream, iLengthForRead);
				if (iLengthSkipped < iLengthForRead)
					return(-4);

				continue;
			}

			if (iSkipAfterTransportId > 0)
			{
				iLengthRead = ResourceUtils.skipBytes(inputStream, iSkipAfterTransportId);
				if (iLengthRead < iSkipAfterTransportId)
					return(-5);

				iLengthForRead -= iLengthRead;
			}

			// Rejected before reading, so the payload stays unread in the stream.
			if (iBufOffset + iLengthForRead > iBufLen)
			{
				Log.d(RtspUtils.class.getSimpleName(), "frame too large for buffer: "+(iBufOffset + iLengthForRead));
				return(-9);
			}

			iLengthRead = ResourceUtils.readIntoBuffer(inputStream, pBuf, iBufOffset, iLengthForRead);
			if (iLengthRead < iLengthForRead)
				return(-10);

			iBufOffset += iLengthRead;

			if (!bStopOnMarker || rtpHeader._marker)
				break;

			// Post-decrement: with a limit of 1, two packets without a marker are appended before
			// -11 is returned.
			if (iAllowedExtensionLimit-- <= 0)
				return(-11);
		}

		iTotalLength = iBufOffset - iStartLength;

		return(iTotalLength);
	}

	/**
	 * Each NAL unit in src is preceded by a 2-byte big-endian size; units are written to buf from
	 * buf_offset behind 00 00 00 01, skipping skip_between bytes after each. src must not overlap
	 * the output. Returns bytes written or -9. Example: src 00 03 a b c 00 02 d e (length 9)
	 * writes 7 then 6 bytes, returning 13.
	 */
	public static int h264_handle_aggregated_packet(byte[] src, int src_len, byte[] buf, int buf_offset, int buf_len, int skip_between)
	{
		int iSrcCurr = 0;
		int iTotalLength = 0;
		int iBufCurr = buf_offset;

		/* each aggregated NAL unit is preceded by its 2-byte size; write it out with a start code */
		while (src_len > 2) 
		{
			int iNalSize = ByteUtils.convert2BytesBigEndianToInt(src, iSrcCurr);
			iTotalLength += (iNalSize + 4);
			// The >= test needs the output to end at least one byte before buf_len; it is checked
			// before this unit is written.
			if (buf_offset + iTotalLength >= buf_len)
				return(-9);

			iSrcCurr += 2;

			/* consume the 2 bytes holding the nal unit size */
			src_len -= 2; 

			// A size larger than the remaining source bytes gives -9; a final lone size field is
			// ignored because the loop needs more than two bytes.
			if (iNalSize > src_len)
				return(-9);

			buf[iBufCurr++] = 0;
			buf[iBufCurr++] = 0;
			buf[iBufCurr++] = 0;
			buf[iBufCurr++] = 1;
			System.arraycopy(src, iSrcCurr, buf, iBufCurr, iNalSize);
			iBufCurr += iNalSize;

			/* skip to the next nal unit */
			iSrcCurr += (iNalSize + skip_between);


			/* decrement the remaining length by the consumed bytes */
			src_len -= (iNalSize + skip_between);
		}

		return(iTotalLength);
	}

	/**
	 * Collects one video access unit into pBuf from iBufOffset and returns its length. Each pass
	 * reads one packet; matching video packets are rewritten in place, H.264/H.265 fragments
	 * joined and units prefixed with start codes, while other formats run to the RTP marker.
	 * Matching audio goes to audioCallback and all other packets are dropped. Negative values come
	 * from getRtspOverTcpRtpPacket, -9 from rewriting, -11 when the limit runs out.
	 */
	public static int getRtspOverTcpRtpPacketVideo(InputStream inputStream, byte[] pBuf, int iBufOffset, int iBufLen, int iAllowedExtensionLimit, byte bVideoTransportId, byte bVideoPayloadType, VIDEO_FORMAT videoFormat, byte bAudioTransportId, byte bAudioPayloadType, RtspAudioCallback audioCallback) throws IOException
	{
		int iTotalLength = 0;

		int iStartLength = iBufOffset;

		Ptr<Byte> pFoundTransportId = new Ptr<Byte>();

		Ptr<RtpHeader> pExistingRtpHeader = new Ptr<RtpHeader>(new RtpHeader());

		while (!WebCamUtils.isThreadCancelled())
		{
			// Any channel, no skip, stop-on-marker off: returns after exactly one packet of any
			// payload type, written at iBufOffset.
			iTotalLength = getRtspOverTcpRtpPacket(inputStream, pBuf, iBufOffset, iBufLen, 1, (byte)-1, 0, false, pFoundTransportId, pExistingRtpHeader);

			if (iTotalLength < 0)
				return(iTotalLength);

			byte bRtpChannel_Packet = pFoundTransportId.get();
			byte bRtpPayloadType_Packet = pExistingRtpHeader.get()._payloadType;

			// Video-channel packets of another payload type leave iBufOffset unchanged and are
			// overwritten by the next read.
			if (bRtpChannel_Packet == bVideoTransportId)
			{
				if (bRtpPayloadType_Packet == bVideoPayloadType)
				{
					// special code that reconstructs video packets and leave the audio out

					if (videoFormat == VIDEO_FORMAT.VIDEO_H264)
					{
						// iBufStart marks this packet's payload; iBufOffset moves past it and each
						// case below adjusts it for bytes added or removed.
						int iBufStart = iBufOffset;
						iBufOffset += iTotalLength;

						byte b0 = pBuf[iBufStart];
						byte bNalUnitType = (byte)(b0 & 0x1f);

						// FU-A: indicator byte, FU header, then data. The shift of a signed byte
						// makes start_bit -1 when set; only the nonzero test matters.
						if (bNalUnitType == 28)
						{
							// FU-A: skip initial NAL byte
							int iBufSrc = iBufStart + 1;

							byte fu_header = pBuf[iBufSrc];

							byte start_bit = (byte)(fu_header >> 7);
							byte end_bit   = (byte)((fu_header & 0x40) >> 6);

							if (start_bit != 0)
							{
								// A start fragment must be first in the buffer; if data is already
								// collected, both it and this fragment are dropped and collection
								// restarts with the next packet.
								if (iBufStart > iStartLength)
								{
									iBufOffset = iStartLength;
									continue;
								}

								// Skip the FU header byte
								++iBufSrc;

								// Move the payload to make room for the start code and the reconstructed NAL byte
								System.arraycopy(pBuf, iBufSrc, pBuf, iBufSrc + 3, iTotalLength - 2);

								// Data moved from +2 to +5 (arraycopy handles the overlap) grows
								// the packet by 3: a 1000-byte packet becomes 4 start-code bytes,
								// 1 header byte and 998 data bytes.
								iBufOffset += 3;

								pBuf[iBufStart++] = 0;
								pBuf[iBufStart++] = 0;
								pBuf[iBufStart++] = 0;
								pBuf[iBufStart++] = 1;

								// Add reconstructed NAL byte
								byte reconstructed_nal = (byte)(fu_header & 0x1f);

								// Keeps F and NRI from the indicator and the type from the FU
								// header; e.g. indicator 0x7C with FU header 0x85 gives 0x65.
								byte reconstructed_byte = (byte)(b0 & 0xe0);
								reconstructed_byte |= reconstructed_nal;
								pBuf[iBufStart++] = reconstructed_byte;
							}
							else
							{
								// A continuation with nothing collected means its start was
								// missed, so it is dropped.
								if (iBufStart == iStartLength)
								{
									iBufOffset = iStartLength;
									continue;
								}

								// Cut 2 bytes (1 FU header byte + 1 NAL byte)
								System.arraycopy(pBuf, iBufSrc + 1, pBuf, iBufStart, iTotalLength - 2);
								// Data slides over its 2 FU bytes to follow the previous fragment
								// directly.
								iBufOffset -= 2;
							}

							// The end bit completes the access unit; the RTP marker is not
							// consulted in this path.
							if (end_bit != 0)
							{
								byte b = pBuf[iStartLength + 4];
								break;
							}

							continue;
						}

						// FU-B adds a 2-byte decoding order number, so data starts at +4: a start
						// fragment grows by 1, a continuation shrinks by 4.
						if (bNalUnitType == 29)
						{
							// FU-B: skip NAL byte, FU header and 16-bit DON
							int iBufSrc = iBufStart + 4;

							byte fu_header = pBuf[iBufStart + 1];

							byte start_bit = (byte)(fu_header >> 7);
							byte end_bit   = (byte)((fu_header & 0x40) >> 6);

							if (start_bit != 0)
							{
								if (iBufStart > iStartLength)
								{
									iBufOffset = iStartLength;
									continue;
								}

								// Move the payload to make room for the start code and the reconstructed NAL byte
								System.arraycopy(pBuf, iBufSrc, pBuf, iBufStart + 5, iTotalLength - 4);

								++iBufOffset;

								pBuf[iBufStart++] = 0;
								pBuf[iBufStart++] = 0;
								pBuf[iBufStart++] = 0;
								pBuf[iBufStart++] = 1;

								// Add reconstructed NAL byte
								byte reconstructed_nal = (byte)(fu_header & 0x1f);

								byte reconstructed_byte = (byte)(b0 & 0xe0);
								reconstructed_byte |= reconstructed_nal;
								pBuf[iBufStart++] = reconstructed_byte;
							}
							else
							{
								if (iBufStart == iStartLength)
								{
									iBufOffset = iStartLength;
									continue;
								}

								// Cut 4 bytes (NAL byte, FU header and DON)
								System.arraycopy(pBuf, iBufSrc, pBuf, iBufStart, iTotalLength - 4);
								iBufOffset -= 4;
							}

							if (end_bit != 0)
							{
								byte b = pBuf[iStartLength + 4];
								break;
							}

							continue;
						}

						if (bNalUnitType == 24)
						{
							// Copied out because h264_handle_aggregated_packet writes its output
							// over the region of pBuf it would read from.
							byte[] pSrc = new byte[iTotalLength - 1];
							System.arraycopy(pBuf, iBufStart + 1, pSrc, 0, iTotalLength - 1);


							/* the STAP-A header byte is not part of the aggregated data */
							int iSrcLength = iTotalLength - 1;

							int ret = RtspUtils.h264_handle_aggregated_packet(pSrc, iSrcLength, pBuf, iBufStart, iBufLen, 0);
							if (ret >= 0)
							{
								// Mark this packet as processed
								iBufOffset = iBufStart + ret;
								iTotalLength = ret;
								break;
							}

							return(ret);
						}

						// STAP-B (type 25) is kept as received
						if (bNalUnitType != 25)
						{
							/* Prefix the NAL unit with a start code (0x00000001) */
							int iBufSrc = iBufStart + 0;

							// A single NAL unit is shifted right by 4 for the start code,
							// bounds-checked first; this, like aggregates, ends the unit
							// regardless of the marker.
							if (iBufSrc + 4 + iTotalLength > iBufLen)
								return(-9);

							System.arraycopy(pBuf, iBufSrc, pBuf, iBufSrc + 4, iTotalLength);

							iBufOffset += 4;

							pBuf[iBufStart++] = 0;
							pBuf[iBufStart++] = 0;
							pBuf[iBufStart++] = 0;
							pBuf[iBufStart++] = 1;
						}

						break;
					}
					else if (videoFormat == VIDEO_FORMAT.VIDEO_H265)
					{
						int iBufStart = iBufOffset;
						iBufOffset += iTotalLength;

						// False throughout this method, so off keeps its base value and
						// skip_between is 0.
						boolean using_donl_field = false;

						byte b0 = pBuf[iBufStart];
						// H.265 headers are 2 bytes, with the type in bits 1 to 6 of the first
						// byte.
						byte bNalUnitType = (byte)((b0 >> 1) & 0x3f);

						if (bNalUnitType == 48)
						{
							int off = 2;

							if (using_donl_field)
								off += 2;

							byte[] pSrc = new byte[iTotalLength];
							System.arraycopy(pBuf, iBufStart + off, pSrc, 0, iTotalLength - off);

							int iSrcLength = iTotalLength - off;

							int ret = RtspUtils.h264_handle_aggregated_packet(pSrc, iSrcLength, pBuf, iBufStart, iBufLen, using_donl_field ? 2 : 0);

							if (ret >= 0)
							{
								iBufOffset = iBufStart + ret;
								iTotalLength = ret;

								break;
							}

							return(ret);
						}
						else if (bNalUnitType == 49)
						{
							// Skip initial NAL bytes (2 bytes)
							int iBufSrc = iBufStart + 2;

							// PayloadHdr (16 bit), FU header (8 bit), optional DONL (16 bit)

							byte fu_header = pBuf[iBufSrc++];

							// Initial FU header
							byte start_bit = (byte)(fu_header & (byte)0x80);
							// Last FU header
							byte end_bit   = (byte)(fu_header & (byte)0x40);
							// Original NAL unit type
							int nal_type  = (fu_header & (byte)0x3f);
							// Bytes in front of the payload
							int off = 3;

							if (using_donl_field)
							{
								iBufSrc += 2;
								off += 2;
							}

							if (start_bit != 0)
							{
								if (iBufStart > iStartLength)
								{
									iBufOffset = iStartLength;
									continue;
								}

								// Reconstruct the NAL header with the original type
								byte[] pNewNalHeader = new byte[2];

								// Reached only when iBufStart equals iStartLength, so these are
								// this packet's own header bytes. Mask 0x81 clears the type bits
								// and the FU type is shifted in; e.g. 0x62 with FU type 19 gives
								// 0x26.
								pNewNalHeader[0] = pBuf[iStartLength + 0];
								pNewNalHeader[0] &= (byte)0x81;
								pNewNalHeader[0] |= (nal_type << 1);

								pNewNalHeader[1] = pBuf[iStartLength + 1];

								System.arraycopy(pBuf, iBufSrc, pBuf, iBufStart + 6, iTotalLength - off);

								// Data (length minus 3) moves from +3 to +6 behind the start code
								// and 2-byte header, growing the packet by 3.
								iBufOffset += (6 - off);

								// Write start code and NAL header
								pBuf[iBufStart++] = 0;
								pBuf[iBufStart++] = 0;
								pBuf[iBufStart++] = 0;
								pBuf[iBufStart++] = 1;

								pBuf[iBufStart++] = pNewNalHeader[0];
								pBuf[iBufStart++] = pNewNalHeader[1];
							}
							else
							{
								if (iBufStart == iStartLength)
								{
									iBufOffset = iStartLength;
									continue;
								}

								System.arraycopy(pBuf, iBufSrc, pBuf, iBufStart, iTotalLength - off);

								// Continuation data slides over its 3 overhead bytes.
								iBufOffset -= off;
							}

							if (end_bit != 0)
							{
								byte b = pBuf[iStartLength + 4];
								break;
							}

							continue;
						}

						// PACI packets (type 50) are kept as received
						if (bNalUnitType != 50)
						{
							/* Prefix the NAL unit with a start code (0x00000001) */
							int iBufSrc = iBufStart + 0;

							if (iBufSrc + 4 + iTotalLength > iBufLen)
								return(-9);

							System.arraycopy(pBuf, iBufSrc, pBuf, iBufSrc + 4, iTotalLength);

							iBufOffset += 4;

							pBuf[iBufStart++] = 0;
							pBuf[iBufStart++] = 0;
							pBuf[iBufStart++] = 0;
							pBuf[iBufStart++] = 1;
						}

						break;
					}
					else
						iBufOffset += iTotalLength;

					// IF FLAG MARKER IS SIGNALED, THIS IS THE LAST PACKET OF A SERIES AND THUS OF A VIDEO FRAME
					if (pExistingRtpHeader.get()._marker)
						break;
				}
			}
			else if (bRtpChannel_Packet == bAudioTransportId && bRtpPayloadType_Packet == bAudioPayloadType)
			{
				if (audioCallback != null)
				{
					// iBufOffset is not advanced, so the next packet overwrites this audio; the
					// callback must copy what it keeps before returning.
					audioCallback.handleAudio(pBuf, iBufOffset, iTotalLength, bRtpChannel_Packet, bRtpPayloadType_Packet);

					// no video payload type given, so one audio packet is enough
					if (bVideoPayloadType == -1)
						return(0);
				}
			}

			// Only passes that fall through count: audio, unmatched packets, and other formats
			// without the marker; H.264/H.265 fragments use continue and are not counted.
			if (iAllowedExtensionLimit-- <= 0)
				return(-11);
		}

		// Reached by break or thread cancellation; the result covers the bytes now in pBuf from
		// iStartLength.
		iTotalLength = iBufOffset - iStartLength;

		return(iTotalLength);
	}

	/**
	 * Decodes the leading 16 bits of a hex AAC config: 5 bits object type, 4 bits sampling
	 * frequency index, 4 bits channels, 3 unused. Example '1210': 0x1210 >> 3 is 0x242, so 2
	 * channels, index 4 (44100), object type 2. Returns the original string's bytes, or null for
	 * null.
	 */
	public static byte[] getAacConfigInfo(String strConfigOrig, Ptr<Integer> pChannels, Ptr<Integer> pSampleRate, Ptr<Integer> pObjectType)
	{
		if (strConfigOrig == null)
			return(null);

		String strConfig = StringUtils.toStringMinPlaces(strConfigOrig, 4, '0');

		// first 2 bytes: object type, sampling frequency index, channel configuration
		int iConfig = ByteUtils.convert2BytesBigEndianToInt(HexUtils.hexStrToBytes(strConfig.substring(0, 4)), 0);

		iConfig >>= 3;
		int iChannels = iConfig & 0x0F;
		if (pChannels != null)
			pChannels.set(iChannels);
		
		iConfig >>= 4;
		int nSampleRate = iConfig & 0x0F;
		nSampleRate = ff_mpeg4audio_sample_rates[nSampleRate];
		if (pSampleRate != null)
			pSampleRate.set(nSampleRate);

		iConfig >>= 4;
		int iObjectType = iConfig;
		if (pObjectType != null)
			pObjectType.set(iObjectType);

		byte[] bytes = HexUtils.hexStrToBytes(strConfigOrig);
		return(bytes);
	}

	/**
	 * Grows the last size by half, at most 50, then rounds up to 100, 150, 200, 250, 300, 350 or
	 * 400. E.g. 40 gives 60 and then 100, 120 gives 170 and then 200, 380 gives 430 and then the
	 * ceiling of 400.
	 */
	public static int getVideoPacketAllocKiloLength(int iLastKiloLength)
	{
		int iIncrease = (int)((double)iLastKiloLength * 0.5);
		if (iIncrease > 50)
			iIncrease = 50;

		iLastKiloLength += iIncrease;

		int iNewKiloLength = (iLastKiloLength < 100) ? 100 : (iLastKiloLength > 350) ? 400 : (iLastKiloLength > 300) ? 350 : (iLastKiloLength > 250) ? 300 : (iLastKiloLength > 200) ? 250 : (iLastKiloLength > 150) ? 200 : 150;

		return(iNewKiloLength);
	}

	/**
	 * One instance is reused across packets: readHeader overwrites the fields and keeps the byte
	 * arrays.
	 */
	public static class RtpHeader
	{
		public byte _version;
		public boolean _padding;
		public boolean _extension;
		public int _contributingSourceIdCount;
		public boolean _marker;
		public byte _payloadType;
		public int _sequenceNumber;
		public int _timestamp;
		public int _sourceId;
		public byte[] _contributingSourceIdBytes;
		public int _extensionDataCount;
		public int _extensionProfileId;
		public byte[] _extensionDataBytes;
		
		public byte[] _rawRtpHeader;
		public byte[] _rawExtensionHeader;

		
		public RtpHeader()
		{
		}

		/**
		 * Returns the total header size, or -1 if the stream runs short or the version is not 2;
		 * e.g. 2 CSRCs and a 3-word extension give 12 + 8 + 4 + 12 = 36.
		 */
		public int readHeader(InputStream inputStream) throws IOException
		{
			int iLengthTotal = 0;

			if (_rawRtpHeader == null)
				_rawRtpHeader = new byte[12];

			int iLengthRead = ResourceUtils.readIntoBuffer(inputStream, _rawRtpHeader, 0, 12);
			if (iLengthRead != 12)
				return(-1);

			iLengthTotal += iLengthRead;
			
			byte bByte0 = _rawRtpHeader[0];
			_version = (byte)((bByte0 >> 6) & 0x03);
			if (_version != 2)
				return(-1);
			
			_padding = ((bByte0 >> 5) & 0x01) > 0;
			_extension = ((bByte0 >> 4) & 0x01) > 0;
			_contributingSourceIdCount = (byte)(bByte0 & 0x0F);

			byte bByte1 = _rawRtpHeader[1];
			_marker = ((bByte1 >> 7) & 0x01) > 0;
			_payloadType = (byte)(bByte1 & 0x7f);

			_sequenceNumber = ((_rawRtpHeader[2] & 0xFF) << 8) | (_rawRtpHeader[3] & 0xFF);
			_timestamp = ((_rawRtpHeader[4] & 0xFF) << 24) | ((_rawRtpHeader[5] & 0xFF) << 16) | ((_rawRtpHeader[6] & 0xFF) << 8) | (_rawRtpHeader[7] & 0xFF);
			_sourceId = ((_rawRtpHeader[8] & 0xFF) << 24) | ((_rawRtpHeader[9] & 0xFF) << 16) | ((_rawRtpHeader[10] & 0xFF) << 8) | (_rawRtpHeader[11] & 0xFF);

			if (_contributingSourceIdCount > 0)
			{
				int iLength = _contributingSourceIdCount * 4;
				// These arrays only grow, so use the counts rather than the array lengths.
				if (_contributingSourceIdBytes == null || _contributingSourceIdBytes.length < iLength)
					_contributingSourceIdBytes = new byte[iLength];

				iLengthRead = ResourceUtils.readIntoBuffer(inputStream, _contributingSourceIdBytes, 0, iLength);
				if (iLengthRead != iLength)
					return(-1);

				iLengthTotal += iLengthRead;
			}

			if (!_extension)
			{
				_extensionProfileId = 0;
				_extensionDataCount = 0;
			}
			else
			{
				if (_rawExtensionHeader == null)
					_rawExtensionHeader = new byte[4];

				iLengthRead = ResourceUtils.readIntoBuffer(inputStream, _rawExtensionHeader, 0, 4);
				if (iLengthRead != 4)
					return(-1);

				iLengthTotal += iLengthRead;
				
				_extensionProfileId = ((_rawExtensionHeader[0] & 0xFF) << 8) | (_rawExtensionHeader[1] & 0xFF);
				_extensionDataCount = ((_rawExtensionHeader[2] & 0xFF) << 8) | (_rawExtensionHeader[3] & 0xFF);

				// The extension length counts 32-bit words: 3 means 12 bytes.
				int iLength = _extensionDataCount * 4;
				if (_extensionDataBytes == null || _extensionDataBytes.length < iLength)
					_extensionDataBytes = new byte[iLength];
					
				iLengthRead = ResourceUtils.readIntoBuffer(inputStream, _extensionDataBytes, 0, iLength);
				if (iLengthRead != iLength)
					return(-1);

				iLengthTotal += iLengthRead;
			}
			
			return(iLengthTotal);
		}

		/**
		 * Reads a header, then a payload whose length is a 32-bit little-endian value at
		 * iExtensionPayloadOffset in the extension data; e.g. DC 05 00 00 gives 1500. Returns
		 * readIntoBuffer's result, -1 on header failure, -9 without extension data, -10 past
		 * pBuf's end.
		 */
		public int readHeaderAndPayload(InputStream inputStream, int iExtensionPayloadOffset, byte[] pBuf, int iBufOffset) throws IOException
		{
			int iRtpPayloadLength = -1;

			int iLength = readHeader(inputStream);
			if (iLength > 0)
			{
				if (!_extension || _extensionDataCount == 0)
					iRtpPayloadLength = -9;
				else
				{
					// payload size is stored little endian in the extension data
					int iStart = iExtensionPayloadOffset;
					iRtpPayloadLength = ((_extensionDataBytes[iStart + 3] & 0xFF) << 24) | ((_extensionDataBytes[iStart + 2] & 0xFF) << 16) | ((_extensionDataBytes[iStart + 1] & 0xFF) << 8) | (_extensionDataBytes[iStart + 0] & 0xFF);
					if (iBufOffset + iRtpPayloadLength > pBuf.length)
						iRtpPayloadLength = -10;
					else
					{
						iRtpPayloadLength = ResourceUtils.readIntoBuffer(inputStream, pBuf, iBufOffset, iRtpPayloadLength);
					}
				}
			}

			return(iRtpPayloadLength);
		}

		/**
		 * Appends payloads until a marker packet, returning the total, or the total so far if the
		 * thread is interrupted. Packets of a type other than the first are read into pBuf but
		 * iBufOffset is not advanced, so the next packet overwrites them.
		 */
		public int readPayloadsUntilMarker(InputStream inputStream, int iExtensionPayloadOffset, byte[] pBuf, int iBufOffset) throws IOException
		{
			int iRtpPayloadLength = 0;
			
			int iTotalLength = 0;

			// the first payload type found is the one kept
			byte bPayloadType_Goal = 0;

			while (!Thread.currentThread().isInterrupted())
			{
				iRtpPayloadLength = readHeaderAndPayload(inputStream, iExtensionPayloadOffset, pBuf, iBufOffset);
				if (iRtpPayloadLength < 0)
					return(iRtpPayloadLength);

				if (bPayloadType_Goal == 0)
					bPayloadType_Goal = _payloadType;
				else if (bPayloadType_Goal != _payloadType)
				{
					continue;
				}

				iTotalLength += iRtpPayloadLength;
				iBufOffset += iRtpPayloadLength;

				if (_marker)
					break;
			}

			return(iTotalLength);
		}
		
		/**
		 * Like the other overload but with the wanted payload type given, and any read failure
		 * returned as -1.
		 */
		public int readPayloadsUntilMarker(InputStream inputStream, byte bPayloadType_Goal, int iExtensionPayloadOffset, byte[] pBuf, int iBufOffset) throws IOException
		{
			int iRtpPayloadLength = 0;
			
			int iTotalLength = 0;

			while (!Thread.currentThread().isInterrupted())
			{
				iRtpPayloadLength = readHeaderAndPayload(inputStream, iExtensionPayloadOffset, pBuf, iBufOffset);
				if (iRtpPayloadLength < 0)
					return(-1);

				if (_payloadType != bPayloadType_Goal)
				{
					continue;
				}

				iTotalLength += iRtpPayloadLength;
				iBufOffset += iRtpPayloadLength;

				if (_marker)
					break;
			}

			return(iTotalLength);
		}
	}

	public static enum VIDEO_FORMAT { VIDEO_JPEG, VIDEO_H264, VIDEO_MPEG4, VIDEO_H265 };
}
