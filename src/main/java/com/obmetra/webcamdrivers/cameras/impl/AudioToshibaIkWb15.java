package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The WAV audio of the IK-WB15A/21A: as AudioWavePcm, but each wave header with its samples (and
 * the extra bytes in front of it) comes as one part of a multipart stream.
 */
public class AudioToshibaIkWb15 extends AudioWavePcm
{
	//-------------------------------------------------
	public AudioToshibaIkWb15(String strUrl, String strUsername, String strPassword)
	{
		super(strUrl, strUsername, strPassword);
	}

	//-------------------------------------------------
	@Override
	InputStream nextSegment(InputStream is) throws IOException
	{
		Ptr<Integer> pLength = new Ptr<Integer>();
		byte[] block = AudioUtils.getNextBoundaryBlock(is, pLength);
		return (block == null) ? null : new ByteArrayInputStream(block, 0, pLength.get());
	}
}
