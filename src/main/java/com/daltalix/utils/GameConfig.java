/*
 * Global static settings shared across the app; FriendsCode.isFriendsCodeValid checks friendsCode
 * against friendsSeed, and the default code fails that check.
 */
package com.daltalix.utils;

import android.content.pm.ActivityInfo;

public final class GameConfig {

	public static boolean fullscreen = true; 
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR; 
	public static boolean tutorialShown = true; 
	public static boolean soundMuted = false; 
	
	// Dynamic
	public static boolean isPaused = false;
	
	public static String friendsCode = "0";
	public static String friendsSeed = "h03jgjhfkj2h4hgf";
	
}
