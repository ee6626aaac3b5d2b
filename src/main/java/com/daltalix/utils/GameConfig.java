package com.daltalix.utils;

public final class GameConfig {

	public static boolean fullscreen = true; 
	public static int controlLayout = 4; 
	public static boolean showHints = true; 
	public static boolean soundMuted = false; 
	
	// Dynamic
	public static boolean isPaused = false;
	
	public static String friendsCode = "0";
	public static String friendsSeed = "h03jgjhfkj2h4hgf";
	
}
