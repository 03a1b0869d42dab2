package com.obmetra.webcamdrivers.cameras;

/**
 * Capability bits of a provider, e.g. 16 multi-channel/DVR, 2048 web cam, 4096 audio.
 */
public class CameraCapability
{
	//-------------------------------------------------
	public static boolean hasCapability(int iCapabilities, int iCheckCapability)
	{
		return (iCapabilities & iCheckCapability) != 0;
	}
}
