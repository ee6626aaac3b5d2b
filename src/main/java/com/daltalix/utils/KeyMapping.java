/*
 * Holds the key-code tables that map physical buttons and virtual stick codes to menu and game
 * actions, and turns controller axis readings into key press and release events.
 * loadControlsOfType rebuilds the tables for a control scheme, and callers test a code against a
 * table with containsKey. mapAxesToKeys keeps the last direction of each stick and the hat in
 * static fields, so it must see successive motion events in order to report each direction change
 * once.
 */
package com.daltalix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

// Codes 8801-8808 are virtual key codes produced by mapAxesToKeys for analog stick directions
public final class KeyMapping {
	
	public static int[] menuKeys;
	public static int[] confirmKeys;
	public static int[] backKeys;
	
	public static int[] upKeys;
	public static int[] downKeys;
	public static int[] leftKeys;
	public static int[] rightKeys;
	/**
	 * 8805 and 8806 come from the right stick's negative and positive X, 8807 and 8808 from its
	 * negative and positive Y.
	 */
	public static int[] stickLeftKeys;
	public static int[] stickRightKeys;
	public static int[] stickUpKeys;
	public static int[] stickDownKeys;
	
	public static int[] rotateLeftKeys; 
	public static int[] rotateRightKeys;
	public static int[] flipUpKeys;
	public static int[] flipDownKeys;
	public static int[] flipLeftKeys;
	public static int[] flipRightKeys;
	public static int[] moveLeftKeys;
	public static int[] moveRightKeys;
	public static int[] launchKeys;
	public static int[] specialKeys;
	
	/**
	 * Used both as the minimum stick deflection and as the gap by which one axis must exceed the
	 * other.
	 */
	public static float deadZone = 0.4f;
	
	/**
	 * Code currently held on each control, or -1 for none; they start at 0, which the > 0 checks
	 * also treat as nothing held.
	 */
	private static int lastHatKey;
	private static int lastLeftStickKey;
	private static int lastRightStickKey;
	
	/**
	 * Set by setAnalogMode(0); it zeroes only the left stick in mapAxesToKeys.
	 */
	private static boolean analogDisabled = false;
	
	public static boolean controlsSet = false;
	
	public static synchronized void setAnalogMode(int mode) {
		controlsSet = true;
		analogDisabled = mode == 0;
	}
	
	public static synchronized void loadControls(Context context) {
		loadControlsOfType(context, 0);
	}
	
	public static synchronized void loadControlsOfType(Context context, int controlType) {
		
		SharedPreferences prefs = context.getSharedPreferences("GameSettings", Context.MODE_PRIVATE);
		// controlType 0 uses the saved controlsHardwareType, default 1.
		int controlsType = controlType == 0 ? prefs.getInt("controlsHardwareType", 1) : controlType;
		
		menuKeys = new int[] { KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_SELECT };
		// -1 marks an empty slot, which containsKey never matches; scheme 2 leaves DPAD_CENTER out
		// of confirm.
		confirmKeys = new int[] { KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_A, controlsType == 2 ? -1 : KeyEvent.KEYCODE_DPAD_CENTER };
        backKeys = new int[] { KeyEvent.KEYCODE_BUTTON_B };

        upKeys = new int[] { 8803, KeyEvent.KEYCODE_DPAD_UP };
        downKeys = new int[] { 8804, KeyEvent.KEYCODE_DPAD_DOWN };
        leftKeys = new int[] { 8801, KeyEvent.KEYCODE_DPAD_LEFT };
        rightKeys = new int[] { 8802, KeyEvent.KEYCODE_DPAD_RIGHT };
        // Slot 3 stays -1 except in scheme 2, which fills it; the arrays are rebuilt on every
        // load, so those writes never carry over.
        stickLeftKeys = new int[] { 8807, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2, -1 };
        stickRightKeys = new int[] { 8808, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2, -1 };
        stickUpKeys = new int[] { 8805, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2 };
        stickDownKeys = new int[] { 8806, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2 };
		
		switch (controlsType) {
		
		// Scheme 1: the left stick and d-pad rotate and flip, the right stick's X moves, and face
		// and shoulder buttons launch or trigger special.
		case 1:
			rotateLeftKeys = new int[] { 8801, KeyEvent.KEYCODE_DPAD_LEFT };
	        rotateRightKeys = new int[] { 8802, KeyEvent.KEYCODE_DPAD_RIGHT };
			flipUpKeys = new int[] { -1 };
	        flipDownKeys = new int[] { 8803, KeyEvent.KEYCODE_DPAD_UP };
	        flipLeftKeys = new int[] { 8804, KeyEvent.KEYCODE_DPAD_DOWN };
	        flipRightKeys = new int[] { -1 };
	        moveLeftKeys = new int[] { 8805 };
	        moveRightKeys = new int[] { 8806 };
	        launchKeys = new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2 };
	        specialKeys = new int[] { 8808, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2 };
	        
			break;
			
		case 2:
			rotateLeftKeys = new int[] { KeyEvent.KEYCODE_BUTTON_L1 };
	        rotateRightKeys = new int[] { KeyEvent.KEYCODE_BUTTON_R1 };
	        flipUpKeys = new int[] { KeyEvent.KEYCODE_DPAD_UP };
	        flipDownKeys = new int[] { KeyEvent.KEYCODE_DPAD_DOWN };
	        flipLeftKeys = new int[] { KeyEvent.KEYCODE_DPAD_LEFT };
	        flipRightKeys = new int[] { KeyEvent.KEYCODE_DPAD_RIGHT };
	        
	        // Scheme 2 swaps the face-button roles for move, launch and special between portrait
	        // and other orientations.
	        if (GameConfig.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
	        	moveLeftKeys = new int[] { KeyEvent.KEYCODE_DPAD_CENTER };
	        	moveRightKeys = new int[] { KeyEvent.KEYCODE_BUTTON_Y };
	        	launchKeys = new int[] { KeyEvent.KEYCODE_BUTTON_X };
	        	specialKeys = new int[] { KeyEvent.KEYCODE_BACK };

		        stickLeftKeys[3] = KeyEvent.KEYCODE_BUTTON_Y;
		        stickRightKeys[3] = KeyEvent.KEYCODE_DPAD_CENTER;
	        } else {
	        	moveLeftKeys = new int[] { KeyEvent.KEYCODE_BUTTON_X };
	        	moveRightKeys = new int[] { KeyEvent.KEYCODE_BACK };
	        	launchKeys = new int[] { KeyEvent.KEYCODE_BUTTON_Y };
	        	specialKeys = new int[] { KeyEvent.KEYCODE_DPAD_CENTER };

		        stickLeftKeys[3] = KeyEvent.KEYCODE_BUTTON_Y;
		        stickRightKeys[3] = KeyEvent.KEYCODE_DPAD_CENTER;
	        }
        
			break;

		case 3:
			// Scheme 3 takes one user-chosen code per action from preferences, -1 when unset.
			rotateLeftKeys = new int[] { prefs.getInt("keyRotateLeft", -1) };
	        rotateRightKeys = new int[] { prefs.getInt("keyRotateRight", -1) };
			flipUpKeys = new int[] { prefs.getInt("keyFlipUp", -1) };
	        flipDownKeys = new int[] { prefs.getInt("keyFlipDown", -1) };
	        flipLeftKeys = new int[] { prefs.getInt("keyFlipLeft", -1) };
	        flipRightKeys = new int[] { prefs.getInt("keyFlipRight", -1) };
	        moveLeftKeys = new int[] { prefs.getInt("keyMoveLeft", -1) };
	        moveRightKeys = new int[] { prefs.getInt("keyMoveRight", -1) };
	        launchKeys = new int[] { prefs.getInt("keyLaunch", -1) };
	        specialKeys = new int[] { prefs.getInt("keySpecial", -1) };
	        
			break;
			
		// Any other scheme keeps the action arrays from the previous load.
		default:
			break;
		}

		
	}
	
	/**
	 * Returns true if key is not -1 and is contained in keys
	 */
	public static boolean containsKey(int key, int[] keys) {
		if (key != -1) {
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] == key) {
					return true;
				}
			}
		}
		
		return false;
	}
	
    /**
     * Turns one motion reading into up to six key events: slots 0 and 1 are the left stick's
     * released and newly pressed codes, 2 and 3 the right stick's, 4 and 5 the hat's, and -1 means
     * none; a held direction is pressed only on the event where it starts.
     */
    public static int[] mapAxesToKeys(float leftX, float leftY, float rightX, float rightY, float hatX, float hatY) {
        
    	int[] result = new int[]{ -1, -1, -1, -1, -1, -1 };
    	
    	if (analogDisabled) {
    		leftX = 0;
    		leftY = 0;
    	}
    	
        int previousHatKey = lastHatKey;
        // With the hat centered the sticks are read, and any hat code still held is reported
        // released.
        if (hatX == 0 && hatY == 0) {
        	lastHatKey = -1;
        	if (previousHatKey > 0) {
	        	result[4] = previousHatKey;
	        }
        	
        	int previousLeftKey = lastLeftStickKey;
        	//return left if first, return new if new one pressed
            if (Math.max(Math.abs(leftX), Math.abs(leftY)) < deadZone) {
            	lastLeftStickKey = -1;
            	if (previousLeftKey > 0) {
            		result[0] = previousLeftKey;
            	}
            } else if (Math.abs(Math.abs(leftX) - Math.abs(leftY)) > deadZone) {
                if (Math.abs(leftX) > Math.abs(leftY)) {
                    // Because the dominant axis exceeds the other by more than deadZone, it is
                    // itself past deadZone, so the else here means the positive side.
                    if (leftX < -deadZone) {
                        lastLeftStickKey = 8801;
                    } else {
                    	lastLeftStickKey = 8802;
                    }
                } else {
                    if (leftY < -deadZone) {
                    	lastLeftStickKey = 8803;
                    } else {
                    	lastLeftStickKey = 8804;
                    }
                }
                // On a direction change the old code is released in the same event that presses
                // the new one.
                if (lastLeftStickKey != previousLeftKey) {
                	result[0] = previousLeftKey;
                }
            }
            result[1] = lastLeftStickKey == previousLeftKey ? -1 : lastLeftStickKey;
            
            int previousRightKey = lastRightStickKey;
            //return right if first, return new if new one pressed
            if (Math.max(Math.abs(rightX), Math.abs(rightY)) < deadZone) {
            	lastRightStickKey = -1;
            	if (previousRightKey > 0) {
            		result[2] = previousRightKey;
            	}
            } else if (Math.abs(Math.abs(rightX) - Math.abs(rightY)) > deadZone) {
                if (Math.abs(rightX) > Math.abs(rightY)) {
                    if (rightX < -deadZone) {
                    	lastRightStickKey = 8805;
                    } else {
                    	lastRightStickKey = 8806;
                    }
                } else {
                    if (rightY < -deadZone) {
                    	lastRightStickKey = 8807;
                    } else {
                    	lastRightStickKey = 8808;
                    }
                }
                if (lastRightStickKey != previousRightKey) {
                	result[2] = previousRightKey;
                }
            }
            result[3] = lastRightStickKey == previousRightKey ? -1 : lastRightStickKey; 
            
    	} else {
    		//return old sticks
    		result[0] = lastLeftStickKey;
    		result[2] = lastRightStickKey;
    		
    		lastLeftStickKey = -1;
    		lastRightStickKey = -1;
    		// Only a straight hat direction is mapped; with both axes non-zero the held hat code
    		// stays as it was.
    		if (hatX == 0 || hatY == 0) {
                if (Math.abs(hatX) > Math.abs(hatY)) {
                    if (hatX < 0) {
                    	lastHatKey = KeyEvent.KEYCODE_DPAD_LEFT;
                    } else {
                    	lastHatKey = KeyEvent.KEYCODE_DPAD_RIGHT;
                    }
                } else {
                    if (hatY < 0) {
                    	lastHatKey = KeyEvent.KEYCODE_DPAD_UP;
                    } else {
                    	lastHatKey = KeyEvent.KEYCODE_DPAD_DOWN;
                    }
                }

                // Slot 5 is set only when the hat direction changed.
                result[5] = lastHatKey == previousHatKey ? -1 : lastHatKey;
            }
    	}
        
        return result;
    }
}
