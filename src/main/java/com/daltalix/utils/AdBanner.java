/*
 * Ad banner view that keeps game-controller input from reaching the ad: key and generic motion
 * events from a joystick or gamepad source skip AdView and are reported as unhandled, while other
 * input is dispatched as usual.
 */
package com.daltalix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.ads.AdSize;
import com.google.ads.AdView;

public final class AdBanner extends AdView {
	
	public AdBanner(Activity activity, AdSize targetSize, String id) {
		super(activity, targetSize, id);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Input source flags are only checked from Gingerbread on, so older devices pass every key
		// event to the ad.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || 
				(event.getSource() & InputDevice.SOURCE_JOYSTICK) == 0 && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == 0) {
			return super.dispatchKeyEvent(event);
		}
		
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {

		boolean supressed = false;

		//suppress joystick and gamepad motion events
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0 || (event.getSource() & InputDevice.SOURCE_GAMEPAD) != 0) {
			supressed = true;
		}
		
		return supressed ? false : super.dispatchGenericMotionEvent(event);
	}
}
