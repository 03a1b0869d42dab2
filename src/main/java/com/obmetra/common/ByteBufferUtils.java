package com.obmetra.common;

import java.nio.ByteBuffer;

public class ByteBufferUtils
{
	//-------------------------------------------------
	/**
	 * A direct buffer (for native code) when it also gives array access, as on Android; else a
	 * heap buffer, so callers can always use array().
	 */
	public static ByteBuffer allocateDirectWithArrayAccessIfPossible(int iSize)
	{
		ByteBuffer buf = ByteBuffer.allocateDirect(iSize);
		if (!buf.hasArray())
			buf = ByteBuffer.allocate(iSize);
		return buf;
	}
}
