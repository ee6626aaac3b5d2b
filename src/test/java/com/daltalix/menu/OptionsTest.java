/*
 * Exercises the Options screen. One click moves an item to its next value, and the hardware
 * controls item opens a dialog that records ten keys in slot order. Two Backs first leave the
 * controls submenu, then save everything to GameSettings. The first test starts a game to check
 * that the key recorded for rotate right turns the grid. The second feeds keys from a controller
 * thread and then cancels a second recording.
 */
package com.daltalix.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.daltalix.AppTestSupport;
import com.daltalix.R;
import com.daltalix.game.Game;
import com.daltalix.utils.GameConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * KEY_NAMES and KEYS are parallel: the i-th recorded key is expected under the i-th preference
	 * name, so W lands in keyRotateRight.
	 */
	private static final String[] KEY_NAMES = { "keyRotateLeft", "keyRotateRight", "keyFlipUp", "keyFlipDown",
			"keyFlipLeft", "keyFlipRight", "keyMoveLeft", "keyMoveRight", "keyLaunch", "keySpecial" };
	private static final int[] KEYS = { KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_R,
			KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_O,
			KeyEvent.KEYCODE_P };

	/**
	 * Saved options can leave these static GameConfig fields changed, so they are restored after
	 * each test.
	 */
	@After
	public void restoreScreenSettings() {
		GameConfig.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		GameConfig.fullscreen = true;
	}

	@Test
	public void itemsCycleAndCustomKeysAreSavedOnBackAndUsedByTheGame() {
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", 0);
		settings.edit().clear().commit();
		OptionsScreen options = Robolectric.buildActivity(OptionsScreen.class).setup().get();
		int[] items = { R.id.gameMusic, R.id.gameSound, R.id.gameBackgroundStyle, R.id.gameFlip, R.id.optionsControls,
				R.id.gameOrientation, R.id.gameFullScreen, R.id.gameDoubleTap, R.id.gameLongTap };
		for (int id : items) {
			// From cleared settings, one click per item moves each to its next value. The saved
			// asserts below read these as 2, portrait and false.
			options.findViewById(id).performClick();
		}
		TextView hardware = options.findViewById(R.id.gameHardwareControls);
		hardware.performClick();
		assertEquals(options.getString(R.string.controlsHardware2), hardware.getText().toString());
		// The second click, made from the second hardware type, opens the recording dialog.
		hardware.performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Each key goes in as a down and an up. After the tenth the dialog closes by itself and
		// the type reads 3.
		for (int key : KEYS) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertFalse(dialog.isShowing());
		assertEquals(options.getString(R.string.controlsHardware3), hardware.getText().toString());

		// Back leaves the controls submenu, the second Back saves and closes.
		AppTestSupport.key(options, KeyEvent.KEYCODE_BACK);
		assertFalse(options.isFinishing());
		AppTestSupport.key(options, KeyEvent.KEYCODE_BACK);
		assertTrue(options.isFinishing());
		assertEquals(2, settings.getInt("musicType", 0));
		assertEquals(2, settings.getInt("soundType", 0));
		assertEquals(2, settings.getInt("skinStyle", 0));
		assertEquals(2, settings.getInt("flipMode", 0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getInt("screenOrientation", -1));
		assertFalse(settings.getBoolean("fullScreen", true));
		assertEquals(2, settings.getInt("doubleTapAction", 0));
		assertFalse(settings.getBoolean("longTapEnabled", true));
		assertEquals(3, settings.getInt("controlsHardwareType", 0));
		int[] saved = new int[KEY_NAMES.length];
		for (int i = 0; i < saved.length; i++) {
			saved[i] = settings.getInt(KEY_NAMES[i], -1);
		}
		assertArrayEquals(KEYS, saved);

		// A started game takes the recorded rotate-right key.
		GameConfig.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		// These are reset because the save above changed them before the game reads them.
		GameConfig.fullscreen = true;
		Game game = AppTestSupport.startGame(AppTestSupport.gameIntent(7, 7, 0));
		int[][] grid = game.gridView.grid;
		int n = grid.length - 1;
		// expected[i][j] = grid[n - j][i] is the grid turned a quarter clockwise. With n = 7, the
		// bottom-left cell grid[7][0] becomes expected[0][0]. The grid must be square for this
		// indexing.
		int[][] expected = new int[n + 1][n + 1];
		for (int i = 0; i <= n; i++) {
			for (int j = 0; j <= n; j++) {
				expected[i][j] = grid[n - j][i];
			}
		}
		// actionSequence rises by one for each accepted action, so W must count as exactly one
		// move.
		int sequence = game.actionSequence;
		AppTestSupport.key(game, KeyEvent.KEYCODE_W);
		AppTestSupport.settle(game);
		assertEquals(sequence + 1, game.actionSequence);
		assertArrayEquals(expected, game.gridView.grid);
	}

	@Test
	public void controllerKeysFillTheSlotsInOrderAndACancelledRecordingKeepsThem() throws Exception {
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", 0);
		settings.edit().clear().commit();
		OptionsScreen options = Robolectric.buildActivity(OptionsScreen.class).setup().get();
		options.findViewById(R.id.optionsControls).performClick();
		TextView hardware = options.findViewById(R.id.gameHardwareControls);
		hardware.performClick();
		hardware.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();

		// The controller hands its keys in on its own thread, all before the screen gets to them.
		Thread controller = new Thread(() -> {
			for (int key : KEYS) {
				Controller.send(new com.bda.controller.KeyEvent(com.bda.controller.KeyEvent.ACTION_UP, key));
			}
		});
		// The thread is joined before the main looper runs, so all ten keys are queued by then.
		// idle(20) lets the screen handle them, and the final asserts show that they fill the
		// slots in the order sent.
		controller.start();
		controller.join();
		AppTestSupport.idle(20);
		assertFalse(dialog.isShowing());

		// A second recording, cancelled after two keys.
		for (int i = 0; i < 3; i++) {
			// Three more clicks bring the item round to a new recording dialog.
			hardware.performClick();
		}
		Dialog second = ShadowDialog.getLatestDialog();
		assertTrue(second != dialog && second.isShowing());
		// BACK after A and S closes the dialog without saving. The slots keep the ten keys from
		// the controller.
		for (int key : new int[] { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_BACK }) {
			second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertFalse(second.isShowing());

		AppTestSupport.key(options, KeyEvent.KEYCODE_BACK);
		AppTestSupport.key(options, KeyEvent.KEYCODE_BACK);
		assertTrue(options.isFinishing());
		int[] saved = new int[KEY_NAMES.length];
		for (int i = 0; i < saved.length; i++) {
			saved[i] = settings.getInt(KEY_NAMES[i], -1);
		}
		assertArrayEquals(KEYS, saved);
	}
}
