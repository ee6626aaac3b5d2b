/*
 * Shows the game's options menu, loading each setting from the "GameSettings" preferences, cycling
 * a value on each item click and writing everything back when the menu is left. Input arrives by
 * touch, by hardware keys in onKeyUp, by joystick motion events and by the Controller SDK
 * listener. Key and axis input all end in handleNavigationKey, which moves the focus highlight or
 * clicks the focused item, unless a ChoiceDialog is recording keys, in which case bindKeyEvent
 * takes it. Recording is active while keyBindIndex is 0 to 9 and customizeDialog is set; it fills
 * ten key slots in order. Orientation and full-screen choices are also written to GameConfig,
 * which applyFullScreen reads.
 */
package com.daltalix.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.daltalix.R;
import com.daltalix.utils.BackgroundMusic;
import com.daltalix.utils.ChoiceDialog;
import com.daltalix.utils.GameConfig;
import com.daltalix.utils.KeyMapping;
import com.daltalix.utils.TextViewPlus;

public class OptionsScreen extends Activity implements View.OnClickListener {

	/**
	 * Sound cycles 0 → 1 → 2 → 0 in onClick; refreshLabels shows any value other than 1 or 2 with
	 * the third label.
	 */
	private int soundType = 1;
	/**
	 * Music cycles 0 → 1 → 2 → 0; 0 means the track is released.
	 */
	private int musicType = 1;
	/**
	 * Ranges over 1..skinCount and names the string resource "skinName" plus this number.
	 */
	private int skinStyle = 1;
	private int flipMode = 1;
	private boolean fullScreen = true;
	private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	/**
	 * True while the controls layout replaces the options layout; it changes what back does and
	 * which focus indexes navigation visits.
	 */
	private boolean inSubMenu = false;
	/**
	 * Cycles 0 → 2 → 1 → 0.
	 */
	private int doubleTapAction = 0;
	private boolean longTapEnabled = true;
	/**
	 * Width basis for menu items, set in setupViews before any item is sized.
	 */
	private int screenWidth;
	/**
	 * Each item is screenWidth * 0.7 wide, so a 540 px column gives 378 px items.
	 */
	private float menuScale = 0.7f;
	/**
	 * Read from resources in onCreate; it is the upper end of the skinStyle cycle.
	 */
	private int skinCount = 1;

	private LinearLayout optionsLayout;
	private TextView musicLabel;
	private TextView soundLabel;
	private TextView skinLabel;
	private TextView flipLabel;
	private TextView orientationLabel;
	private TextView fullScreenLabel;
	private TextView doubleTapLabel;
	private TextView longTapLabel;
	private TextView hardwareLabel;

	// Keyboard/gamepad key remapping
	private int hardwareControlsType = 1;
	/**
	 * Ten key codes in the order saved by saveSettings (keyRotateLeft through keySpecial); -1 is
	 * read when no value was stored.
	 */
	private int[] keyBindings = new int[10];
	/**
	 * Filled one slot per recorded key and copied into keyBindings only after the tenth, so a
	 * cancel leaves keyBindings as it was.
	 */
	private int[] pendingKeyBindings = new int[10];
	/**
	 * -1 means not recording; 0..9 is the slot the next key fills.
	 */
	private int keyBindIndex = -1;
	private ChoiceDialog customizeDialog;

	// Controller SDK
	private Controller controller = null;
	private final ControllerEvents controllerListener = new ControllerEvents();

	// D-pad/keyboard focus navigation
	private int focusIndex = 0;
	private int lastFocusIndex = 0;
	/**
	 * Last focus index; both the options and controls menus include it, and it stops the skip loop
	 * in handleNavigationKey.
	 */
	private int focusCount = 11;
	private long lastEventTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes itself instead of rebuilding from saved state.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		// Window features must be requested before setContentView, which setupViews calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		// Stored values replace the field defaults; the keys match those written by saveSettings.
		SharedPreferences prefs = getSharedPreferences("GameSettings", MODE_PRIVATE);
		musicType = prefs.getInt("musicType", musicType);
		soundType = prefs.getInt("soundType", soundType);
		flipMode = prefs.getInt("flipMode", flipMode);
		skinStyle = prefs.getInt("skinStyle", skinStyle);
		doubleTapAction = prefs.getInt("doubleTapAction", doubleTapAction);
		longTapEnabled = prefs.getBoolean("longTapEnabled", longTapEnabled);
		screenOrientation = prefs.getInt("screenOrientation", screenOrientation);
		fullScreen = prefs.getBoolean("fullScreen", fullScreen);
		hardwareControlsType = prefs.getInt("controlsHardwareType", 1);
		keyBindings[0] = prefs.getInt("keyRotateLeft", -1);
		keyBindings[1] = prefs.getInt("keyRotateRight", -1);
		keyBindings[2] = prefs.getInt("keyFlipUp", -1);
		keyBindings[3] = prefs.getInt("keyFlipDown", -1);
		keyBindings[4] = prefs.getInt("keyFlipLeft", -1);
		keyBindings[5] = prefs.getInt("keyFlipRight", -1);
		keyBindings[6] = prefs.getInt("keyMoveLeft", -1);
		keyBindings[7] = prefs.getInt("keyMoveRight", -1);
		keyBindings[8] = prefs.getInt("keyLaunch", -1);
		keyBindings[9] = prefs.getInt("keySpecial", -1);
		skinCount = getResources().getInteger(R.integer.skinCount);

		// The controller may be null, so every use below checks it; init here pairs with exit in
		// onDestroy.
		controller = Controller.getInstance(this);

		if (controller != null) {
			controller.init();
			controller.setListener(controllerListener, null);
		}

		setupViews();
	}

	/**
	 * Runs from onCreate and again from onConfigurationChanged after the old views are released,
	 * so it re-inflates the layout, re-sizes items and returns to the main options list.
	 */
	private void setupViews() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		TextViewPlus.setScreenScale(dm.widthPixels, dm.heightPixels, getResources().getInteger(R.integer.languageScaleFactor));

		setContentView(R.layout.options);

		optionsLayout = (LinearLayout) findViewById(R.id.optionsLinearLayout);
		// The cast requires the options column to sit in a FrameLayout.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) optionsLayout.getLayoutParams();

		// Portrait uses the full width; landscape uses a 3:4 column, so a 720 px tall screen gives
		// 540 px.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			screenWidth = dm.widthPixels;
		} else {
			screenWidth = dm.heightPixels * 3 / 4;
			layoutParams.width = screenWidth;
		}

		TextView controlsButton = (TextView) findViewById(R.id.optionsControls);
		TextView backButton = (TextView) findViewById(R.id.optionsBack);

		musicLabel = (TextView) findViewById(R.id.gameMusic);
		soundLabel = (TextView) findViewById(R.id.gameSound);
		skinLabel = (TextView) findViewById(R.id.gameBackgroundStyle);
		flipLabel = (TextView) findViewById(R.id.gameFlip);
		orientationLabel = (TextView) findViewById(R.id.gameOrientation);
		fullScreenLabel = (TextView) findViewById(R.id.gameFullScreen);
		doubleTapLabel = (TextView) findViewById(R.id.gameDoubleTap);
		longTapLabel = (TextView) findViewById(R.id.gameLongTap);
		hardwareLabel = (TextView) findViewById(R.id.gameHardwareControls);

		// Sizing uses screenWidth, so these calls must follow the orientation branch above.
		setupMenuItem(musicLabel);
		setupMenuItem(soundLabel);
		setupMenuItem(flipLabel);
		setupMenuItem(skinLabel);
		setupMenuItem(orientationLabel);
		setupMenuItem(fullScreenLabel);
		setupMenuItem(controlsButton);
		setupMenuItem(doubleTapLabel);
		setupMenuItem(longTapLabel);
		setupMenuItem(hardwareLabel);
		setupMenuItem(backButton);

		// Labels must be assigned before refreshLabels; applyFullScreen(false) also re-requests
		// the stored orientation.
		inSubMenu = false;
		refreshLabels();
		updateFocusHighlight();
		applyFullScreen(false);
	}

	/**
	 * Reads GameConfig rather than this activity's fields; isRotation true only skips the
	 * orientation request, as the full-screen toggle does.
	 */
	@SuppressLint("NewApi")
	private void applyFullScreen(boolean isRotation) {
		if (!isRotation) setRequestedOrientation(GameConfig.screenOrientation);
		if (GameConfig.fullscreen) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// System UI visibility flags exist from Honeycomb on, so older devices get only the
			// window flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && optionsLayout != null) {
				optionsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && optionsLayout != null) {
				optionsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}

	/**
	 * The touch listener returns false, so the click still reaches onClick; a touch first drops
	 * keyboard focus to 0 and restores the style of the item that had it.
	 */
	private void setupMenuItem(TextView textView) {
		textView.getLayoutParams().width = (int) (screenWidth * menuScale);
		textView.setOnClickListener(this);
		textView.setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && focusIndex != 0) {
					lastFocusIndex = focusIndex;
					focusIndex = 0;
					updateFocusHighlight();
				}
				return false;
			}
		});
	}

	/**
	 * Cases ending in break fall through to refreshLabels; cases that return leave the labels
	 * unchanged.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.gameMusic:
			// 0 → 1 → 2 → 0; a nonzero value plays that track at once, 0 releases playback.
			musicType = (musicType + 1 <= 2) ? musicType + 1 : 0;
			if (musicType > 0) BackgroundMusic.playTrack(this, musicType);
			else BackgroundMusic.release();
			break;

		case R.id.gameSound:
			soundType = (soundType == 0) ? 1 : (soundType == 1) ? 2 : 0;
			break;

		case R.id.gameBackgroundStyle:
			// With skinCount 3 the order is 1 → 2 → 3 → 1.
			skinStyle = (skinStyle + 1 <= skinCount) ? skinStyle + 1 : 1;
			break;

		case R.id.gameFlip:
			flipMode = (flipMode == 1) ? 2 : 1;
			break;

		// A click with this dialog button id ends key recording without storing anything.
		case R.id.dialogButton1:
			cancelKeyBinding();
			return;

		case R.id.gameHardwareControls:
			// 1 → 2 → 3 → 1; reaching 3 opens the prompt for the first key and starts recording at
			// slot 0.
			hardwareControlsType = (hardwareControlsType + 1 <= 3) ? hardwareControlsType + 1 : 1;
			if (hardwareControlsType == 3) {
				keyBindIndex = 0;
				customizeDialog = new ChoiceDialog(this, R.string.controlsCustomizeKey1, R.string.cancel, 0, 0, false, false, 0, 0);
				customizeDialog.show();
				customizeDialog.optionsScreen = this;
			}
			break;

		case R.id.optionsControls:
			findViewById(R.id.controlsLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.optionsLayout).setVisibility(View.GONE);
			inSubMenu = true;
			// Setting lastFocusIndex to 5 and focusIndex to 0 makes updateFocusHighlight clear the
			// style of item 5 and highlight nothing.
			lastFocusIndex = 5;
			focusIndex = 0;
			updateFocusHighlight();
			return;

		case R.id.gameOrientation:
			// Sensor → portrait → landscape → sensor; the copy in GameConfig is what
			// applyFullScreen requests.
			screenOrientation = (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			GameConfig.screenOrientation = screenOrientation;
			break;

		case R.id.gameFullScreen:
			fullScreen = !fullScreen;
			GameConfig.fullscreen = fullScreen;
			TextViewPlus.landscapeDirty = true;
			TextViewPlus.portraitDirty = true;
			// Passing true applies the window flags without re-requesting orientation.
			applyFullScreen(true);
			break;

		case R.id.gameDoubleTap:
			doubleTapAction = (doubleTapAction == 0) ? 2 : (doubleTapAction == 2) ? 1 : 0;
			break;

		case R.id.gameLongTap:
			longTapEnabled = !longTapEnabled;
			break;

		// From the controls submenu this only returns to the options list; from the main list it
		// saves, then closes.
		case R.id.optionsBack:
			if (inSubMenu) {
				findViewById(R.id.controlsLayout).setVisibility(View.GONE);
				findViewById(R.id.optionsLayout).setVisibility(View.VISIBLE);
				inSubMenu = false;
				return;
			}
			saveSettings();
			finish();
			return;
		}
		refreshLabels();
	}

	/**
	 * Each value maps to a string, any unlisted value taking the last one (musicType 0 shows
	 * optionsMusic3).
	 */
	private void refreshLabels() {
		musicLabel.setText(musicType == 1 ? R.string.optionsMusic1 : (musicType == 2) ? R.string.optionsMusic2 : R.string.optionsMusic3);
		soundLabel.setText(soundType == 1 ? R.string.optionsSound1 : (soundType == 2) ? R.string.optionsSound2 : R.string.optionsSound3);
		flipLabel.setText(flipMode == 1 ? R.string.optionsFlip1 : R.string.optionsFlip2);
		orientationLabel.setText(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? R.string.optionsOrientation1
				: (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ? R.string.optionsOrientation2 : R.string.optionsOrientation3);
		fullScreenLabel.setText(fullScreen ? R.string.optionsFullScreen1 : R.string.optionsFullScreen2);
		// getIdentifier returns 0 when no "skinName" plus skinStyle exists, and getString then
		// throws, so every style 1..skinCount needs a string.
		int skinNameId = getResources().getIdentifier("skinName" + skinStyle, "string", getPackageName());
		skinLabel.setText(getString(R.string.optionsSkinStyle) + " " + getResources().getString(skinNameId));
		doubleTapLabel.setText(doubleTapAction == 1 ? R.string.controlsDoubleTap1 : (doubleTapAction == 2) ? R.string.controlsDoubleTap2 : R.string.controlsDoubleTap3);
		longTapLabel.setText(longTapEnabled ? R.string.controlsLongTap1 : R.string.controlsLongTap2);
		hardwareLabel.setText(hardwareControlsType == 1 ? R.string.controlsHardware1 : hardwareControlsType == 2 ? R.string.controlsHardware2 : R.string.controlsHardware3);
	}

	/**
	 * Keys act on release. Order: canceled events go to default handling; during recording every
	 * key goes to bindKeyEvent, back included; otherwise back closes the submenu or saves and
	 * finishes; the rest go to navigation.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Canceled key events go to the default handling
		if ((event.getFlags() & KeyEvent.FLAG_CANCELED) > 0) {
			return super.onKeyUp(keyCode, event);
		}

		// Recording mode for key rebinding
		if (keyBindIndex >= 0 && customizeDialog != null) {
			handled = bindKeyEvent(keyCode, event);
		}
		// Back button
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inSubMenu) {
				findViewById(R.id.controlsLayout).setVisibility(View.GONE);
				findViewById(R.id.optionsLayout).setVisibility(View.VISIBLE);
				inSubMenu = false;
			} else {
				saveSettings();
				finish();
			}
		}
		// D-pad/keyboard navigation
		else if (!handleNavigationKey(keyCode)) {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	/**
	 * commit writes synchronously, so KeyMapping.loadControls runs after the stored values have
	 * been updated.
	 */
	private void saveSettings() {
		SharedPreferences.Editor editor = getSharedPreferences("GameSettings", MODE_PRIVATE).edit();
		editor.putInt("musicType", musicType);
		editor.putInt("soundType", soundType);
		editor.putInt("skinStyle", skinStyle);
		editor.putInt("flipMode", flipMode);
		editor.putInt("screenOrientation", screenOrientation);
		editor.putBoolean("fullScreen", fullScreen);
		editor.putInt("doubleTapAction", doubleTapAction);
		editor.putBoolean("longTapEnabled", longTapEnabled);
		editor.putInt("controlsHardwareType", hardwareControlsType);
		editor.putInt("keyRotateLeft", keyBindings[0]);
		editor.putInt("keyRotateRight", keyBindings[1]);
		editor.putInt("keyFlipUp", keyBindings[2]);
		editor.putInt("keyFlipDown", keyBindings[3]);
		editor.putInt("keyFlipLeft", keyBindings[4]);
		editor.putInt("keyFlipRight", keyBindings[5]);
		editor.putInt("keyMoveLeft", keyBindings[6]);
		editor.putInt("keyMoveRight", keyBindings[7]);
		editor.putInt("keyLaunch", keyBindings[8]);
		editor.putInt("keySpecial", keyBindings[9]);
		editor.commit();
		KeyMapping.loadControls(getApplicationContext());
	}

	/**
	 * Does nothing when no dialog is open; only pending slots were touched, so keyBindings keeps
	 * its previous keys.
	 */
	private void cancelKeyBinding() {
		if (customizeDialog != null) {
			customizeDialog.dismiss();
			customizeDialog = null;
			keyBindIndex = -1;
			Toast.makeText(this, getString(R.string.controlsCustomizeToastCancel), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Music fades in whenever the window regains focus, matching the fade-out in onPause.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) BackgroundMusic.fadeIn();
	}

	// Key rebinding during recording mode
	public final boolean bindKeyEvent(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event != null && !event.isAltPressed()) {
			cancelKeyBinding();
		}
		// Reject excluded keys (system, volume and start/select keys)
		else if (keyCode == KeyEvent.KEYCODE_CALL
				|| keyCode == KeyEvent.KEYCODE_HOME
				|| keyCode == KeyEvent.KEYCODE_ENDCALL
				|| keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_POWER
				|| keyCode == KeyEvent.KEYCODE_SEARCH
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_BUTTON_START
				|| keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
		}
		else {
			// Written in the posted runnable, so keys handed in off the UI thread fill one slot
			// each, in order, and none lands after recording ended.
			runOnUiThread(new Runnable() {
				public final void run() {
					// Recording may have been cancelled or finished before this runnable ran.
					if (keyBindIndex < 0) return;
					pendingKeyBindings[keyBindIndex] = keyCode;
					// Slot 9 is the tenth key, so recording ends and the full set replaces
					// keyBindings; it reaches preferences only on saveSettings.
					if (keyBindIndex == 9) {
						keyBindings = pendingKeyBindings.clone();
						Toast.makeText(OptionsScreen.this, getString(R.string.controlsCustomizeToastSaved), Toast.LENGTH_SHORT).show();
						customizeDialog.dismiss();
						keyBindIndex = -1;
					} else {
						// After slot 0 is filled the index becomes 1 and the prompt switches to
						// controlsCustomizeKey2.
						keyBindIndex++;
						TextView tv = (TextView) customizeDialog.findViewById(R.id.dialogText);
						int nextKeyId = getResources().getIdentifier(
								"controlsCustomizeKey" + (keyBindIndex + 1), "string", getPackageName());
						tv.setText(nextKeyId);
					}
				}
			});
		}
		return true;
	}

	/**
	 * Looks views up by tag inside optionsLayout; index 0 or an absent tag gives null and is
	 * skipped. The old item is reset before the new one is styled, so equal indexes stay
	 * highlighted.
	 */
	private void updateFocusHighlight() {
		TextView lastView = (TextView) optionsLayout.findViewWithTag("focus" + lastFocusIndex);
		if (lastView != null) lastView.setBackgroundResource(R.drawable.menubutton);
		if (lastView != null) lastView.setTextColor(getResources().getColorStateList(R.color.menu_item));
		TextView currentView = (TextView) optionsLayout.findViewWithTag("focus" + focusIndex);
		if (currentView != null) currentView.setTextColor(getResources().getColorStateList(R.color.menu_text_highlighted));
		if (currentView != null) currentView.setBackgroundResource(R.drawable.menubutton_selected);
	}

	/**
	 * Returns false for keys in none of the up, down or confirm lists, so onKeyUp passes them on.
	 */
	private boolean handleNavigationKey(int keyCode) {
		boolean handled = true;
		if (KeyMapping.containsKey(keyCode, KeyMapping.upKeys) || KeyMapping.containsKey(keyCode, KeyMapping.downKeys)) {
			lastFocusIndex = focusIndex;
			int delta = KeyMapping.containsKey(keyCode, KeyMapping.downKeys) ? 1 : -1;
			// Skip items of the hidden menu; the last item is shared by both menus
			do {
				focusIndex += delta;
				focusIndex = focusIndex > focusCount ? 1 : focusIndex;
				focusIndex = focusIndex <= 0 ? focusCount : focusIndex;
			} while ((inSubMenu || focusIndex > 5) && (!inSubMenu || focusIndex <= 5) && focusIndex != focusCount);
			// runOnUiThread runs at once on the UI thread and posts otherwise, so view changes
			// stay on the UI thread.
			runOnUiThread(new Runnable() {
				public final void run() {
					updateFocusHighlight();
				}
			});
		} else if (KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys)) {
			// Confirm clicks the focused item through onClick; with focusIndex 0 no view matches
			// and nothing happens.
			runOnUiThread(new Runnable() {
				public final void run() {
					TextView currentView = (TextView) optionsLayout.findViewWithTag("focus" + focusIndex);
					if (currentView != null) onClick(currentView);
				}
			});
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Releasing the controller pairs with init in onCreate; the view tree is then detached from
	 * its drawables.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (controller != null) controller.exit();
		releaseViews(findViewById(android.R.id.content));
		System.gc();
	}

	/**
	 * Clears drawable callbacks and image drawables depth first, then removes children.
	 * AdapterView is skipped because it rejects removeAllViews.
	 */
	private void releaseViews(View view) {
		if (view == null) return;
		if (view.getBackground() != null) view.getBackground().setCallback(null);
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				releaseViews(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Saves first, then rebuilds the views for the new configuration; the submenu closes because
	 * setupViews resets inSubMenu.
	 */
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		saveSettings();
		releaseViews(findViewById(android.R.id.content));
		setupViews();
	}

	protected void onResume() {
		super.onResume();
		if (controller != null) controller.onResume();
	}

	/**
	 * The controller is paused before the activity, and music fades out.
	 */
	protected void onPause() {
		if (controller != null) controller.onPause();
		super.onPause();
		BackgroundMusic.fadeOut();
	}

	// Handle joystick/gamepad axis motion events for navigation and key binding
	@SuppressLint("NewApi")
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0
				|| (event.getSource() & InputDevice.SOURCE_GAMEPAD) != 0)
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			KeyMapping.setAnalogMode(-1);
			handleMotionAxes(event.getAxisValue(MotionEvent.AXIS_X),
					event.getAxisValue(MotionEvent.AXIS_Y),
					event.getAxisValue(MotionEvent.AXIS_Z),
					event.getAxisValue(MotionEvent.AXIS_RZ),
					event.getAxisValue(MotionEvent.AXIS_HAT_X),
					event.getAxisValue(MotionEvent.AXIS_HAT_Y));
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	// Shared axis-to-navigation handler
	private void handleMotionAxes(float axisX, float axisY, float axisZ, float axisRz, float axisHatX, float axisHatY) {
		final int[] keys = KeyMapping.mapAxesToKeys(axisX, axisY, axisZ, axisRz, axisHatX, axisHatY);

		// Recording mode: use mapped axis keys as key codes
		if (keyBindIndex >= 0 && customizeDialog != null) {
			// During recording each positive entry fills one slot, so a single motion can record
			// several keys in a row.
			if (keys[1] > 0) bindKeyEvent(keys[1], null);
			if (keys[3] > 0) bindKeyEvent(keys[3], null);
			if (keys[5] > 0) bindKeyEvent(keys[5], null);
		}
		// Normal navigation
		else {
			if (keys[1] > 0) handleNavigationKey(keys[1]);
			if (keys[3] > 0) handleNavigationKey(keys[3]);
			if (keys[5] > 0) handleNavigationKey(keys[5]);
		}
	}

	// Controller SDK listener
	final class ControllerEvents implements ControllerListener {

		/**
		 * Reacts on ACTION_UP only, as onKeyUp does; key codes arrive without a platform KeyEvent.
		 */
		public final void onKeyEvent(com.bda.controller.KeyEvent event) {
			if (event.getAction() == com.bda.controller.KeyEvent.ACTION_UP) {
				if (keyBindIndex >= 0 && customizeDialog != null) {
					bindKeyEvent(event.getKeyCode(), null);
				} else {
					handleNavigationKey(event.getKeyCode());
				}
			}
		}

		public final void onMotionEvent(com.bda.controller.MotionEvent event) {
			// The hat axes are passed as 0.
			handleMotionAxes(event.getAxisValue(com.bda.controller.MotionEvent.AXIS_X),
					event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y),
					event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Z),
					event.getAxisValue(com.bda.controller.MotionEvent.AXIS_RZ),
					0, 0);
		}

		/**
		 * Keeps the screen on while a controller is connected; the view change is posted to the UI
		 * thread, and the analog mode is set from the controller's product version only on
		 * connect.
		 */
		public final void onStateEvent(StateEvent event) {
			if (event.getState() == StateEvent.STATE_CONNECTION) {
				final boolean connected = (event.getAction() == StateEvent.ACTION_CONNECTED);
				runOnUiThread(new Runnable() {
					public final void run() {
						optionsLayout.setKeepScreenOn(connected);
					}
				});
				if (connected) {
					KeyMapping.setAnalogMode(controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION));
				}
			}
		}
	}
}
