package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Everfocus DVRs that log in on a control port and send every channel's video and audio on one
 * data socket: the shared packet reading, channel and audio. The sockets and per-channel buffers
 * live in the HostInfo of the URL root and class; the subclass does the login and picture.
 */
public abstract class CameraEverfocusEdvr9di extends CameraStubMpeg4
{
	static final String TAG = CameraEverfocusEdvr9di.class.getSimpleName();
	/** The channel byte of a data packet serves up to 16 channels. */
	static final int MAX_CHANNELS = 16;
	static final int DEFAULT_PORT = 1600;

	/** Zero-based channel of this camera. */
	int _iCamInstance;

	//-------------------------------------------------
	public CameraEverfocusEdvr9di(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	//-------------------------------------------------
	/**
	 * Reads one data packet: a 74-byte header (A7 4F 80 E6, channel in byte 5, big-endian total
	 * length in bytes 10-11 that counts 28 bytes not sent, type in byte 71: -1 video, 1 audio),
	 * then its payload into the channel's buffer at iOffset. Returns the payload length, -2 for a
	 * short header, -3 for a bad signature and -9 for a bad length or channel.
	 */
	int getDataPacket(InputStream is, HostInfo hostInfo, int iOffset, Ptr<Integer> pChannel, Ptr<Integer> pType) throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(is, buf, 0, 74) < 74)
			return -2;
		if (buf[0] != (byte) 0xa7 || buf[1] != 'O' || buf[2] != (byte) 0x80 || buf[3] != (byte) 0xe6)
			return -3;
		int iLength = (((buf[10] & 0xff) << 8) | (buf[11] & 0xff)) - 28;
		int iChannel = buf[5];
		pChannel.set(iChannel);
		pType.set((int) buf[71]);
		if (iLength < 0 || iChannel < 0 || iChannel >= MAX_CHANNELS)
			return -9;
		HostInfo.PerChannel pc = hostInfo.getPerChannel(MAX_CHANNELS, iChannel);
		if (pc._data == null)
		{
			pc._dataDirect = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
			pc._data = pc._dataDirect.array();
		}
		if (iOffset + iLength > pc._data.length)
			return -9;
		return ResourceUtils.readIntoBuffer(is, pc._data, iOffset, iLength);
	}

	//-------------------------------------------------
	/** Closes the shared sockets and buffers, so the next picture logs in again. */
	void disconnect()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			hostInfo.close();
		}
	}

	//-------------------------------------------------
	@Override
	public void logout()
	{
		disconnect();
		super.logout();
	}

	//-------------------------------------------------
	/** The DVR's G.711 audio arrives in the data packets of type 1. */
	@Override
	public AudioStub createAudio()
	{
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 2560);
	}

	//-------------------------------------------------
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
