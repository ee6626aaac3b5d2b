/*
 * Drives the welcome menu with controller key-ups sent through Controller.send and with joystick
 * motion events, and reads the focus from the highlighted text color. The first DPAD_DOWN focuses
 * Play and the second moves the focus to Upgrade. A stick push then reaches Options, and BUTTON_A
 * starts the Options screen.
 */
package com.daltalix.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.daltalix.R;
import com.daltalix.utils.GameConfig;
import com.daltalix.utils.KeyMapping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControllerInputTest {

	@Test
	public void controllerKeysAndJoystickMoveTheWelcomeMenuFocus() {
		// The settings are preset to version 38, the version the welcome screen migrates older
		// settings up to, so no migration runs when it starts; friendsCode is a static field and
		// is reset here.
		GameConfig.friendsCode = "0";
		RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", 0).edit().clear()
				.putInt("applicationVersion", 38).putBoolean("googleSignInOffered", true).commit();
		// KeyMapping is set through static calls, so its analog and axis mapping are reset before
		// the screen reads them.
		KeyMapping.setAnalogMode(-1);
		KeyMapping.mapAxesToKeys(0, 0, 0, 0, 0, 0);
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		TextView play = welcome.findViewById(R.id.gamePlayText);
		int highlighted = welcome.getColor(R.color.menu_text_highlighted);

		Controller.send(new com.bda.controller.KeyEvent(com.bda.controller.KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(highlighted, play.getCurrentTextColor());
		Controller.send(new com.bda.controller.KeyEvent(com.bda.controller.KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		// Only key-ups are sent, and each one moves the focus, so two downs leave Play
		// unhighlighted.
		assertTrue(highlighted != play.getCurrentTextColor());

		// The stick pushed down moves the focus from Upgrade to Options.
		assertTrue(welcome.dispatchGenericMotionEvent(joystick(1f)));
		// Centering the axis releases the stick, so only one step is taken before the focus is
		// checked.
		welcome.dispatchGenericMotionEvent(joystick(0f));
		assertEquals(highlighted, ((TextView) welcome.findViewById(R.id.gameOptionsText)).getCurrentTextColor());
		Controller.send(new com.bda.controller.KeyEvent(com.bda.controller.KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(OptionsScreen.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Builds a one-pointer ACTION_MOVE from a joystick source with only AXIS_Y set. On Android
	 * axes positive y points down, so 1f pushes the stick down and 0f centers it.
	 */
	private static MotionEvent joystick(float y) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1f, 1f, 0, 0,
				InputDevice.SOURCE_JOYSTICK, 0);
	}
}
