/*
 * Checks that values signed with a key read back only when unchanged and checked under the same
 * key: single numbers, suffix strings and encoded int arrays. It also checks that made-up friends
 * codes unlock nothing.
 */
package com.daltalix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Signed values (saves, scores) and the friends-code check the free version rests on. */
public class FriendsCodeTest {

	@Test
	public void signedValuesVerifyOnlyUnchanged() {
		String code = FriendsCode.createCode("secscore", 470);
		assertEquals(470, FriendsCode.verifyCodeNumber("secscore", code));
		// The first 20 characters are kept and the number after them becomes 475, so the signature
		// no longer matches and 0 comes back.
		assertEquals(0, FriendsCode.verifyCodeNumber("secscore", code.substring(0, 20) + "475"));
		// The same code checked under another key also yields 0.
		assertEquals(0, FriendsCode.verifyCodeNumber("seccounter", code));
		assertEquals(0, FriendsCode.verifyCodeNumber("secscore", flip(code, 3)));

		String grid = FriendsCode.signCode("secgrid", "0101" + 7);
		assertEquals("01017", FriendsCode.extractSuffix("secgrid", grid));
		// A trailing extra character, like a changed signature digit, makes extractSuffix answer
		// the empty string.
		assertEquals("", FriendsCode.extractSuffix("secgrid", grid + "1"));
		assertEquals("", FriendsCode.extractSuffix("secgrid", flip(grid, 0)));

		int[] scores = { 155, 0, 30, 9 };
		String encoded = IntArrayCodec.toEncodedString(scores, "secscore7");
		assertArrayEquals(scores, IntArrayCodec.fromEncodedString(encoded, "secscore7"));
		// Editing a value inside the encoded text gives null rather than a wrong array.
		assertNull(IntArrayCodec.fromEncodedString(encoded.replace("155", "955"), "secscore7"));
		assertNull(IntArrayCodec.fromEncodedString(flip(encoded, 5), "secscore7"));
		assertNull(IntArrayCodec.fromEncodedString(encoded, "secscore4"));
		assertNull(IntArrayCodec.fromEncodedString("", "secscore7"));
	}

	@Test
	public void madeUpCodeUnlocksNothing() {
		assertFalse(FriendsCode.checkFriendsCode("12345"));
		assertFalse(FriendsCode.checkFriendsCode("abc"));
		// longer than the 20-character hash: refused, not a crash at every start
		assertFalse(FriendsCode.checkFriendsCode("0123456789abcdef0123456789"));
		String saved = GameConfig.friendsCode;
		try {
			// GameConfig.friendsCode is a shared static, so restoring it in finally keeps other
			// tests unaffected.
			GameConfig.friendsCode = "0123456789abcdef01231";
			assertFalse(FriendsCode.isFriendsCodeValid());
		} finally {
			GameConfig.friendsCode = saved;
		}
	}

	/** The code with one hex digit of its signature changed. */
	private static String flip(String code, int at) {
		char c = code.charAt(at);
		// '0' becomes '1' and every other character becomes '0', so the result always differs at
		// that index.
		return code.substring(0, at) + (c == '0' ? '1' : '0') + code.substring(at + 1);
	}
}
