/*
 * Signs and checks short codes with MD5: a signed code is 20 hex digits of the hash of field plus
 * payload, followed by the payload. Each hash input gets a fixed string appended, and in all but
 * the outer hash of checkFriendsCode the secret from setSecret too, so codes verify only under the
 * secret they were made with. verifyHash accepts any leading part of the hash of at least five
 * characters.
 */
package com.daltalix.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FriendsCode {
	
	private static String secret;
	
	public static void setSecret(String secret) {
		FriendsCode.secret = secret;
	}

	private static String computeHash(String text, Boolean verifyCallerFile) {
		String input = text + "MIIBIjANBgkqhkiG9w0CKFQMFOOAUL3NFNPBWvBQTBUYuO921AxWLMEFMKVRNpc/1TvjxsokF7ndxkWTGlh/8Na3WbpX7S6xXiJXsI/6hJ8QIkFwgYhaJa078WvIyB+XU1A0in+JI3m0kENz6Rk02RwHlnHx9VyExLsPaTnpyF/EG1SmmjyrNb6jGYye21UrKg0YfMj5IPUEmKUq0L46KP98ovHA7MkSrG80E7gv/cWjHxMXG2D6Me8D7VWKjrwJ1iR62Cr/GCDH3M0UtyZoF5daSM3n6QnPnBQIqMXBsIJgIKTcKK3DEhKmqsQCVEwHunEaRc5aeMAFiPcnCe5dhJl9XEORNZb625CXaj4LNQiDMOZc/Stsvyp4oxUTk4gIHcTOENUO" + (verifyCallerFile ? secret : "");
		String result = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.update(input.getBytes(), 0, input.length());
			BigInteger bigInteger = new BigInteger(1, messageDigest.digest());
			String hashString = bigInteger.toString(16);

			// Keeps 20 hex digits starting at index 2 of the digest's hex text.
			result = hashString.substring(2, 2 + 20);
		} catch (NoSuchAlgorithmException ex) {
		}
		
		return result;
	}

	private static boolean verifyHash(String text, String inputHash, Boolean verifyCallerFile) {
		if (inputHash.length() >= 5) {
			String hash = computeHash(text, verifyCallerFile);
			if (hash.startsWith(inputHash)) {
				return true;
			}
		}

		return false;
	}
	
	public static int verifyCodeNumber(String field, String message) {
		return parseCodeNumber(field, message, true);
	}
	
	private static int parseCodeNumber(String field, String message, Boolean verifyCallerFile) {
		int v = 0;
		// Example: buildCode("f", 7) gives the 20-digit hash of "f7" then "7"; parsing reads 7
		// back and checks the hash of "f7". A payload that is not a number is read as 0, and 0 is
		// also the failure result.
		if (message.length() > 20) {
			try {
				v = Integer.parseInt(message.substring(20));
			} catch (NumberFormatException ex) {
			}
			String mixInHash = message.substring(0, 20);

			String input = field + v;
			if (verifyHash(input, mixInHash, verifyCallerFile)) {
				return v;
			}
		}
		return 0;
	}
	
	public static String createCode(String field, int n) {
		return buildCode(field, n);
	}

	public static String buildCode(String field, int n) {
		// create signed friend code with code n
		String input = field + n;
		return computeHash(input, true) + n;
	}

	public static String extractSuffix(String field, String message) {
		String string = "";

		if (message.length() > 20) {
			string = message.substring(20, message.length());
			String mixInHash = message.substring(0, 20);

			String input = field + string;
			// A bad signature yields an empty string rather than null.
			if (!verifyHash(input, mixInHash, true)) {
				string = "";
			}
		}

		return string;
	}

	public static String signCode(String field, String suffix) {
		String input = field + suffix;
		return computeHash(input, true) + suffix;
	}
	
	public static String makeFriendsPrefix() {
		return computeHash("friendsCodeSeedOne", true).substring(0, 6);
	}

	public static boolean checkFriendsCode(String code) {
		return verifyHash("friendsCodeSeedTwo" + makeFriendsPrefix(), code, false);
	}
	
	public static boolean isFriendsCodeValid() {
		// Valid only when friendsCode is a code signed for the number 1 under friendsSeed.
		return parseCodeNumber(GameConfig.friendsSeed, GameConfig.friendsCode, true) == 1;
	}
}
