package com.daltalix.utils;

import static org.junit.Assert.assertArrayEquals;

import android.view.KeyEvent;

import org.junit.Test;

public class KeyMappingTest {

	private static void assertKeys(int[] expected, float lx, float ly, float rx, float ry, float hx, float hy) {
		assertArrayEquals(expected, KeyMapping.mapAxesToKeys(lx, ly, rx, ry, hx, hy));
	}

	@Test
	public void axesBecomeKeyPressesAndReleases() {
		KeyMapping.setAnalogMode(-1);
		KeyMapping.mapAxesToKeys(0, 0, 0, 0, 0, 0);
		// Slots: left released, left pressed, right released, right pressed, hat released, hat pressed.
		assertKeys(new int[] { -1, 8804, -1, -1, -1, -1 }, 0, 1, 0, 0, 0, 0);
		assertKeys(new int[] { -1, -1, -1, -1, -1, -1 }, 0.1f, 0.9f, 0, 0, 0, 0);
		assertKeys(new int[] { 8804, 8801, -1, 8807, -1, -1 }, -1, 0, 0, -1, 0, 0);
		// Inside the dead zone the sticks are released; a diagonal presses nothing.
		assertKeys(new int[] { 8801, -1, 8807, -1, -1, -1 }, 0.3f, 0.2f, 0.1f, 0, 0, 0);
		assertKeys(new int[] { -1, -1, -1, -1, -1, -1 }, 0.8f, 0.7f, 0, 0, 0, 0);
		assertKeys(new int[] { -1, -1, -1, 8806, -1, -1 }, 0, 0, 1, 0, 0, 0);
		// The hat releases the sticks and presses a d-pad key until it is centred again.
		assertKeys(new int[] { -1, -1, 8806, -1, -1, KeyEvent.KEYCODE_DPAD_UP }, 0, 0, 1, 0, 0, -1);
		assertKeys(new int[] { -1, -1, -1, -1, -1, -1 }, 0, 0, 0, 0, 0, -1);
		assertKeys(new int[] { -1, -1, -1, -1, KeyEvent.KEYCODE_DPAD_UP, -1 }, 0, 0, 0, 0, 0, 0);
		// A controller without analog sticks (mode 0) ignores the left stick.
		KeyMapping.setAnalogMode(0);
		assertKeys(new int[] { -1, -1, -1, -1, -1, -1 }, 0, 1, 0, 0, 0, 0);
		KeyMapping.setAnalogMode(-1);
		assertKeys(new int[] { -1, 8804, -1, -1, -1, -1 }, 0, 1, 0, 0, 0, 0);
		KeyMapping.mapAxesToKeys(0, 0, 0, 0, 0, 0);
	}
}
