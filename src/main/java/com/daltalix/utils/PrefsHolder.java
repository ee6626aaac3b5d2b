/*
 * Two public static slots, a SharedPreferences and an int array, with no logic.
 */
package com.daltalix.utils;

import android.content.SharedPreferences;

public final class PrefsHolder {
	
	public static SharedPreferences prefs;
	
	public static int[] extras;
}
