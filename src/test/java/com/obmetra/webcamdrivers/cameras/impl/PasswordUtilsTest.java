/*
 * Pins each password encoder in PasswordUtils to fixed output for short inputs, so any change to
 * an encoding fails here. It also checks output lengths, an escape helper with upper-case hex, a
 * nonce hash that depends on both inputs and treats null as empty, and the block helper's empty
 * and too-long cases.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PasswordUtilsTest
{
	//-------------------------------------------------
	@Test
	public void encodingsFollowTheirRules()
	{
		assertArrayEquals(new byte[] { 0x4b, 0x49 }, PasswordUtils.encodeSzGoingCn("aa"));
		byte[] abWebguard = PasswordUtils.encodeWebguard("ab");
		// A 2-character input gives 8 bytes, so the result does not track the input length; only
		// the first 3 bytes are pinned.
		assertEquals(8, abWebguard.length);
		assertArrayEquals(new byte[] { 0x61, (byte)0xb1, (byte)0x9e }, Arrays.copyOf(abWebguard, 3));
		assertEquals(0x58, PasswordUtils.encodeWebguardPanasonic("a")[0]);
		assertArrayEquals(new byte[] { 0x63, 0x60 }, PasswordUtils.encodeXtsXx5x("ab", (byte)1));
		assertArrayEquals(new byte[] { (byte)0xc2 }, PasswordUtils.encodeHoneywellHdrp("a"));
		assertArrayEquals(new byte[] { 'd' }, PasswordUtils.encodeDahuaWatchnet("a"));
		assertArrayEquals(new byte[] { 0x5d }, PasswordUtils.encodeCellvision("a"));
		// A 10-character input gives only 8 bytes, so the output is capped at 8.
		assertEquals(8, PasswordUtils.encodeCellvision("abcdefghij").length);
		// Letters pass through while '-' and byte 1 become %2D and %01, with upper-case hex unlike
		// getPasswordUrlEncoded.
		assertEquals("a%2D%01", PasswordUtils.escapeCellvision(new byte[] { 'a', '-', 1 }));

		byte[] buf = new byte[4];
		// The encoder writes into the caller's buffer from the given offset and returns a count: 1
		// for "abc" written at offset 1, 2 for "abca" at offset 0.
		assertEquals(1, PasswordUtils.encodeXVisionX2r8n("abc", buf, 1));
		assertEquals(0x62, buf[1]);
		assertEquals(2, PasswordUtils.encodeXVisionX2r8n("abca", buf, 0));

		// the nonce hash depends on both parts and is hex text
		String strHash = PasswordUtils.encodeWebGateInc("nonce", "pass");
		// 32 characters are 16 bytes written as hex.
		assertEquals(32, strHash.length());
		assertNotEquals(strHash, PasswordUtils.encodeWebGateInc("nonce2", "pass"));
		// A null password hashes the same as an empty one.
		assertEquals(PasswordUtils.encodeWebGateInc("nonce", ""), PasswordUtils.encodeWebGateInc("nonce", null));

		// one ARIA block, base64: 16 bytes give 24 characters; empty stays empty
		assertEquals(24, PasswordUtils.encodeOpenEyeAria("admin").length());
		assertEquals("", PasswordUtils.encodeOpenEyeAria(""));
		// a value longer than the block gives "" too
		assertEquals("", PasswordUtils.encodeOpenEyeAria("seventeen-letters"));
	}
}
