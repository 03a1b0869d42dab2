/*
 * Part of the stand-in camera (StandInCamera): the device side of binary TCP camera protocols,
 * spoken in place of HTTP on the stand-in's port (its SocketHandler). Written from what the
 * drivers send and read:
 *   digiit  Digi-IT WebRMS (CameraDigiItWebRms): a control and a data connection on the one port;
 *           after the login and start the data connection carries JPEG frames each ending "IJLM".
 *   anxin   GOING/Anxin data port (CameraAnxinMjpeg, its Ptz, CameraAnxinH264Alternate's PTZ): a
 *           112-byte login with user and password encoded as the driver does, JPEG frames in
 *           packets with 32-byte headers, commands in packets with 28-byte headers.
 *   mobile  H.264 DVR mobile port (CameraZmodo8104UVMobilePort): a length-prefixed login packet,
 *           two replies, then H.264 I-frames of the stand-in's picture (encoded by jcodec) in
 *           packets with 10-byte headers.
 * A refused login gets the answer the protocol has for it (none for anxin), then the connection
 * is closed. Commands are logged as the bytes that came. Built with the project (jcodec, the
 * driver's name encoding); after mvn compile:
 *
 *   java -cp target/classes:JCODEC_JAR standin.camera.StandInTcpProtocols digiit|anxin|mobile
 *        --port 9871 --user admin --pass secret
 */
package standin.camera;

import com.obmetra.webcamdrivers.cameras.impl.PasswordUtils;

import org.jcodec.codecs.h264.H264Encoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class StandInTcpProtocols
{
	/** Digi-IT sessions handed out on control connections: session -> started channel (0 = not yet). */
	static final Map<String, Integer> g_mapDigiItSessions = new ConcurrentHashMap<String, Integer>();

	//-------------------------------------------------
	public static void main(String[] args) throws Exception
	{
		Map<String, String> mapArgs = new HashMap<String, String>();
		for (int i = 1; i + 1 < args.length; i += 2)
			mapArgs.put(args[i], args[i + 1]);
		StandInCamera camera = new StandInCamera(Integer.parseInt(mapArgs.getOrDefault("--port", "8081")),
				mapArgs.get("--user"), mapArgs.get("--pass"), null, null);
		camera._socketHandler = handler(args[0]);
		camera.start();
		System.out.println("stand-in camera (" + args[0] + ") on 127.0.0.1:" + camera.getPort());
		Thread.currentThread().join();
	}

	//-------------------------------------------------
	/** The handler speaking a protocol: digiit, anxin or mobile. */
	public static StandInCamera.SocketHandler handler(String strProtocol)
	{
		if (!Arrays.asList("digiit", "anxin", "mobile").contains(strProtocol))
			throw new IllegalArgumentException("protocol must be digiit, anxin or mobile: " + strProtocol);
		return (camera, sock) -> {
			// control connections stay idle between commands
			sock.setSoTimeout(0);
			DataInputStream is = new DataInputStream(sock.getInputStream());
			OutputStream os = sock.getOutputStream();
			switch (strProtocol)
			{
			case "digiit": digiIt(camera, is, os); break;
			case "anxin": anxin(camera, is, os); break;
			default: mobilePort(camera, is, os); break;
			}
		};
	}

	//-------------------------------------------------
	static boolean loginOk(StandInCamera camera, String strUser, String strPass)
	{
		return camera._strUser == null || (camera._strUser.equals(strUser) && camera._strPass.equals(strPass));
	}

	//-------------------------------------------------
	static byte[] read(DataInputStream is, int iLength) throws IOException
	{
		byte[] aby = new byte[iLength];
		is.readFully(aby);
		return aby;
	}

	//-------------------------------------------------
	/** The zero-terminated text of a fixed-size field. */
	static String field(byte[] aby, int iOffset, int iLength)
	{
		int iEnd = iOffset;
		while (iEnd < iOffset + iLength && aby[iEnd] != 0)
			iEnd++;
		return new String(aby, iOffset, iEnd - iOffset, StandardCharsets.ISO_8859_1);
	}

	//-------------------------------------------------
	static String hex(byte[] aby)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : aby)
			sb.append(sb.length() > 0 ? " " : "").append(String.format("%02x", b));
		return sb.toString();
	}

	//-------------------------------------------------
	// Digi-IT WebRMS
	//-------------------------------------------------
	static void digiIt(StandInCamera camera, DataInputStream is, OutputStream os) throws Exception
	{
		byte[] abyHello = read(is, 8);
		String strSession = hex(Arrays.copyOfRange(abyHello, 4, 8));
		if (abyHello[1] == 0)
		{
			// data connection: 18 00 00 00 and the session of its control connection
			if (!g_mapDigiItSessions.containsKey(strSession))
			{
				camera.log("digiit data: unknown session " + strSession);
				return;
			}
			os.write(new byte[] { 0x18, 0, 0, 0, 0, 0, 0, 0 });
			os.flush();
			// frames once the control connection has started the video
			for (int i = 0; i < 200 && g_mapDigiItSessions.getOrDefault(strSession, 0) == 0; i++)
				Thread.sleep(50);
			camera.log("digiit data: frames of channel " + g_mapDigiItSessions.get(strSession));
			while (g_mapDigiItSessions.getOrDefault(strSession, 0) > 0)
			{
				os.write(camera.makeJpeg());
				os.write("IJLM".getBytes(StandardCharsets.US_ASCII));
				os.flush();
				Thread.sleep(StandInCamera.FRAME_MILLIS);
			}
			return;
		}

		// control connection: welcome with the session, server info, login, start video
		byte[] abySession = new byte[4];
		camera._random.nextBytes(abySession);
		strSession = hex(abySession);
		byte[] abyWelcome = { 0x18, 1, 0, 0, abySession[0], abySession[1], abySession[2], abySession[3] };
		byte[] abyInfo = "StandInCamera WebRMS".getBytes(StandardCharsets.US_ASCII);
		byte[] abyHeader = new byte[32];
		abyHeader[31] = (byte) abyInfo.length;
		os.write(abyWelcome);
		os.write(abyHeader);
		os.write(abyInfo);
		os.flush();

		byte[] abyLogin = read(is, 56);
		String strUser = field(abyLogin, 16, 16);
		boolean bOk = loginOk(camera, strUser, field(abyLogin, 32, 16));
		camera.log("digiit control: login " + strUser + (bOk ? " ok" : " refused"));
		if (bOk)
			g_mapDigiItSessions.put(strSession, 0);
		byte[] abyAnswer = new byte[32];
		abyAnswer[0] = (byte) 0x80;
		abyAnswer[19] = (byte) (bOk ? 1 : 2);
		os.write(abyAnswer);
		os.flush();
		if (!bOk)
			return;
		try
		{
			byte[] abyStart = read(is, 48);
			int iChannel = 1;
			while (iChannel < 28 && abyStart[19 + iChannel] == 0)
				iChannel++;
			camera.log("digiit control: start video channel " + iChannel);
			os.write(new byte[16]);
			os.flush();
			g_mapDigiItSessions.put(strSession, iChannel);
			// kept until the driver closes it; that ends the data connection's frames too
			while (is.read() >= 0)
			{
			}
		}
		finally
		{
			g_mapDigiItSessions.remove(strSession);
		}
	}

	//-------------------------------------------------
	// GOING/Anxin data port
	//-------------------------------------------------
	/** A packet header: 67 45, payload length little-endian in its last 4 bytes' first two. */
	static byte[] anxinHeader(int iHeaderLength, int iPayloadLength)
	{
		byte[] aby = new byte[iHeaderLength];
		aby[0] = 0x67;
		aby[1] = 0x45;
		aby[iHeaderLength - 4] = (byte) iPayloadLength;
		aby[iHeaderLength - 3] = (byte) (iPayloadLength >> 8);
		return aby;
	}

	//-------------------------------------------------
	/** A user name or password field of the login as the driver fills it: encoded, zero-padded to 17 bytes. */
	static byte[] anxinField(String str)
	{
		return Arrays.copyOf(PasswordUtils.encodeSzGoingCn(str == null ? "" : str), 17);
	}

	//-------------------------------------------------
	static void anxin(StandInCamera camera, DataInputStream is, OutputStream os) throws Exception
	{
		byte[] abyLogin = read(is, 112);
		if (abyLogin[0] != 0x67 || abyLogin[1] != 0x45)
			return;
		boolean bStream = abyLogin[4] == 1;
		String strKind = bStream ? "anxin video" : "anxin control";
		boolean bOk = camera._strUser == null
				|| (Arrays.equals(Arrays.copyOfRange(abyLogin, 12, 29), anxinField(camera._strUser))
						&& Arrays.equals(Arrays.copyOfRange(abyLogin, 29, 46), anxinField(camera._strPass)));
		camera.log(strKind + ": login" + (bOk ? " ok" : " refused") + (bStream ? ", channel " + (abyLogin[8] + 1) : ""));
		// a refused login gets no answer
		if (!bOk)
			return;
		os.write(anxinHeader(28, 0));
		os.flush();

		if (!bStream)
		{
			// commands: 28-byte header (type and payload length in bytes 24-25), then the payload
			while (true)
			{
				byte[] abyHeader;
				try
				{
					abyHeader = read(is, 28);
				}
				catch (IOException e)
				{
					return;
				}
				byte[] abyPayload = read(is, (abyHeader[24] & 0xff) | ((abyHeader[25] & 0xff) << 8));
				byte[] abyCommand = Arrays.copyOf(abyHeader, 28 + abyPayload.length);
				System.arraycopy(abyPayload, 0, abyCommand, 28, abyPayload.length);
				camera.log(strKind + ": command " + hex(abyCommand));
				os.write(anxinHeader(28, 0));
				os.flush();
			}
		}

		// frames: 44 bytes of frame info then the JPEG, in at least two packets of at most 8000
		while (true)
		{
			byte[] abyJpeg = camera.makeJpeg();
			byte[] abyFrame = new byte[44 + abyJpeg.length];
			System.arraycopy(abyJpeg, 0, abyFrame, 44, abyJpeg.length);
			int iPackets = Math.max(2, (abyFrame.length + 7999) / 8000);
			int iSize = (abyFrame.length + iPackets - 1) / iPackets;
			for (int iOffset = 0; iOffset < abyFrame.length; iOffset += iSize)
			{
				int iLength = Math.min(iSize, abyFrame.length - iOffset);
				os.write(anxinHeader(32, iLength));
				os.write(abyFrame, iOffset, iLength);
			}
			os.flush();
			Thread.sleep(StandInCamera.FRAME_MILLIS);
		}
	}

	//-------------------------------------------------
	// H.264 DVR mobile port
	//-------------------------------------------------
	/** A packet: 10-byte header (big-endian length of 6 + payload in bytes 2-3, type in byte 8), then the payload. */
	static void mobilePacket(OutputStream os, int iType, byte[] abyPayload) throws IOException
	{
		int iLength = abyPayload.length + 6;
		os.write(new byte[] { 0, 0, (byte) (iLength >> 8), (byte) iLength, 0, 0, 0, 0, (byte) iType, 0 });
		os.write(abyPayload);
		os.flush();
	}

	//-------------------------------------------------
	static void mobilePort(StandInCamera camera, DataInputStream is, OutputStream os) throws Exception
	{
		// login: 4-byte big-endian length, then records; user at 20, password at 52, channel at 73
		byte[] abyLogin = read(is, is.readInt());
		String strUser = field(abyLogin, 16, 32);
		boolean bOk = loginOk(camera, strUser, field(abyLogin, 48, 16));
		camera.log("mobile: login " + strUser + (bOk ? " ok" : " refused") + ", channel " + (abyLogin[69] + 1));
		mobilePacket(os, 0, "SIDVR001".getBytes(StandardCharsets.US_ASCII));
		// byte 2 of the second reply: 1 accepted, 2 refused
		mobilePacket(os, 0, new byte[] { 0, 0, (byte) (bOk ? 1 : 2), 0, 0, 0, 0, 0 });
		if (!bOk)
			return;

		// I-frames: 18 bytes of frame info, then SPS, PPS and IDR slice
		H264Encoder encoder = H264Encoder.createH264Encoder();
		while (true)
		{
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(camera.makeJpeg()));
			ByteBuffer bb = encoder.encodeIDRFrame(StandInVideo.toYuv(image), ByteBuffer.allocate(image.getWidth() * image.getHeight() * 3));
			byte[] abyPayload = new byte[18 + bb.remaining()];
			bb.get(abyPayload, 18, bb.remaining());
			mobilePacket(os, 0x63, abyPayload);
			Thread.sleep(StandInCamera.FRAME_MILLIS);
		}
	}
}
