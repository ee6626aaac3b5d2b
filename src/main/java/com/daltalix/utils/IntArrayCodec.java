/*
 * Writes an int array as Arrays.toString text, such as [1, 2, 3], signed through FriendsCode when
 * encodeId is given, and parses it back.
 */
package com.daltalix.utils;

import java.util.Arrays;

public final class IntArrayCodec {

	public static String toEncodedString(int[] array, String encodeId) {
		String delimited = Arrays.toString(array);
		return encodeId != null ? FriendsCode.signCode(encodeId, delimited) : delimited;
	}
	
	public static int[] fromEncodedString(String encodedString, String encodeId) {
		// A failed signature check gives an empty string and so null; "[]" gives an empty array,
		// and unparsable items stay 0.
		encodedString = encodeId != null ? FriendsCode.extractSuffix(encodeId, encodedString) : encodedString;
		
		if (encodedString != null && encodedString.length() > 0) {
			String items = encodedString.replace("[", "").replace("]", "");
			String[] tokens = items.length() > 0 ? items.split(", ") : new String[0];
			int[] array = new int[tokens.length];
			
			for (int i = 0; i < array.length; i++) {
				try {
					array[i] = Integer.parseInt(tokens[i]);
				} catch (NumberFormatException ex) {
				}
			}

			return array;
		}
		
		return null;
	}
}
