/*
 * Shows per-game score values read from shared preferences, plus buttons that open Google Play
 * Games leaderboards, achievements and settings, or start sign-in when the player isn't signed in.
 * initScreen inflates and fills the layout, and it runs again after recycleViews tears the old
 * views down on a configuration change. Hardware keys, Android joystick motion and the Controller
 * library's callbacks all feed handleKey, which moves a tag-based focus highlight, clicks the
 * focused button or scrolls the scores. A held stick direction scrolls through a self-reposting
 * handler tick that stops once heldKeyCode is back at -1.
 */
package com.daltalix.menu;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.daltalix.R;
import com.daltalix.utils.AchievementSync;
import com.daltalix.utils.BackgroundMusic;
import com.daltalix.utils.FriendsCode;
import com.daltalix.utils.GameConfig;
import com.daltalix.utils.IntArrayCodec;
import com.daltalix.utils.KeyMapping;
import com.daltalix.utils.TextViewPlus;
import com.google.example.games.basegameutils.BaseGameActivity;

public class ScoresScreen extends BaseGameActivity implements OnClickListener {
	/**
	 * Pixel width used for button sizing and the scroll step; in landscape it is 3/4 of the screen
	 * height rather than the real width.
	 */
	private int screenWidth;
	private float widthRatio = 0.65f;
	private Controller controller = null;
	private final ControllerEventHandler controllerListener = new ControllerEventHandler();
	private LinearLayout scoresLayout;
	/**
	 * Number n in the "focus" + n view tag that is highlighted; 0 means nothing is highlighted,
	 * which touch input sets.
	 */
	private int focusIndex = 0;
	/**
	 * Tag number whose highlight is cleared on the next updateFocusHighlight call.
	 */
	private int lastFocusIndex = 0;
	/**
	 * Navigation wraps between 1 and this value.
	 */
	private int maxFocusIndex = 5;
	/**
	 * True while the Google layout replaces the local scores; it changes what Back does, which
	 * tags navigation stops on, and it disables stick scrolling.
	 */
	private boolean showingGoogleScores = false;
	private Handler handler;
	/**
	 * Stick key currently held, or -1 when none is held; the repeat tick in handleKey runs only
	 * while this is positive.
	 */
	private int heldKeyCode = -1;

	@Override
	public void onCreate(Bundle b) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(b);

		// A restored instance closes itself instead of rebuilding the screen.
		if (b != null) {
			finish();
		} else {
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);

			/* Set up a Controller instance */
			controller = Controller.getInstance(this);
			// The controller may be null, so every later use is guarded.
			if (controller != null) {
				controller.init();
				/* Set up a listener for Controller events */
				controller.setListener(controllerListener, null);
			}

			// The handler is only used for postDelayed repeat ticks, which therefore run on the
			// thread that created it here.
			handler = new Handler() {
				public final void handleMessage(Message msg) {

				};
			};

			initScreen();
		}
	}

	private void initScreen() {
		DisplayMetrics d = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(d);
		screenWidth = d.widthPixels;
		TextViewPlus.setScreenScale(d.widthPixels, d.heightPixels,
				getResources().getInteger(R.integer.languageScaleFactor));

		setContentView(R.layout.scores);

		scoresLayout = (LinearLayout) findViewById(R.id.scoresLinearLayout);
		FrameLayout.LayoutParams linearLayoutParams;
		linearLayoutParams = (LayoutParams) scoresLayout.getLayoutParams();

		// Portrait uses the full width; landscape builds a centred column 3/4 of the height wide,
		// so a 1080 px high screen gives an 810 px column.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			linearLayoutParams.width = LayoutParams.MATCH_PARENT;
			screenWidth = d.widthPixels;
		} else {
			screenWidth = (int) (d.heightPixels * 3 / 4.0);
			linearLayoutParams.width = screenWidth;
		}

		TextView tvBack = (TextView) findViewById(R.id.scoresBack);
		TextView tvGoogleGames = (TextView) findViewById(R.id.scoresGoogleGames);
		TextView tvLeaderboards = (TextView) findViewById(R.id.scoresLeaderboards);
		TextView tvAchievements = (TextView) findViewById(R.id.scoresAchievements);
		TextView tvSettings = (TextView) findViewById(R.id.scoresSettings);

		// styleButton sizes buttons from screenWidth, so it must run after screenWidth is set
		// above.
		styleButton(tvBack);
		styleButton(tvGoogleGames);
		styleButton(tvLeaderboards);
		styleButton(tvAchievements);
		styleButton(tvSettings);

		// Load data from shared preferences
		SharedPreferences settings = getSharedPreferences("GameScores", MODE_PRIVATE);

		int[] secondaryScores;

		String storeStr = "";

		boolean isFree = FriendsCode.isFriendsCodeValid();

		// The order of this array sets the order of the score blocks in the text.
		int[] secondaryGames = new int[] { 7, 3, 4, 5, 6, 2 };

		for (int m = 0; m <= 5; m++) {
			// Game 3 is stored as 50 ints, read as 5 panels of 10, with one "total / 10" line per
			// panel. Unless isFree is true, every panel after the first shows 0; a panel with
			// seven 1s and three 0s shows "7 / 10".
			if (secondaryGames[m] == 3) {
				int[] puzzleScores = IntArrayCodec.fromEncodedString(settings.getString(
						"secpuzzles", ""), "secpuzzles");
				if (puzzleScores == null) {
					// Missing or undecodable data shows as zeros.
					puzzleScores = new int[50];
				}

				int k = 0;
				int panelTotal = 0;
				int[][] panelScores = new int[5][10];
				for (int i = 0; i <= 4; i++) {
					panelTotal = 0;
					for (int j = 0; j <= 9; j++) {
						panelScores[i][j] = puzzleScores[k++];
						panelTotal += panelScores[i][j];
					}
					if (!isFree && i != 0) {
						panelTotal = 0;
					}
					storeStr += panelTotal + " / 10\n";
				}
			} else {
				secondaryScores = IntArrayCodec.fromEncodedString(
						settings.getString("secscore" + secondaryGames[m], ""),
						"secscore" + secondaryGames[m]);
				if (secondaryScores == null) {
					secondaryScores = new int[4];
				}

				// Every other game shows its first four stored ints, one per line, with zeros when
				// nothing is stored.
				storeStr += secondaryScores[0] + "\n";
				storeStr += secondaryScores[1] + "\n";
				storeStr += secondaryScores[2] + "\n";
				storeStr += secondaryScores[3] + "\n";
			}
			// A blank line separates blocks, with none after the last.
			if (m < 5) {
				storeStr += "\n";
			}
		}

		TextView scoreValues = (TextView) findViewById(R.id.scoreValues);
		scoreValues.setText(storeStr);

		// A rebuilt layout shows the local scores, so the flag is reset to match.
		showingGoogleScores = false;
		updateFocusHighlight();

		setRequestedOrientation(GameConfig.screenOrientation);

		if (GameConfig.fullscreen) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (scoresLayout != null)) {
				scoresLayout.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
			}
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (scoresLayout != null)) {
				scoresLayout.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scoresBack:
			// Back returns from the Google panel to the local scores and closes the screen only
			// from the local view.
			if (showingGoogleScores) {
				findViewById(R.id.googleScoresLayout)
						.setVisibility(View.GONE);
				findViewById(R.id.localScoresLayout).setVisibility(
						View.VISIBLE);
				showingGoogleScores = false;
			} else {
				finish();
			}
			break;

		case R.id.scoresGoogleGames:
			if (isSignedIn()) {
				findViewById(R.id.googleScoresLayout)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.localScoresLayout).setVisibility(View.GONE);
				showingGoogleScores = true;
				// Clears the highlight on tag focus1; focusIndex 0 leaves nothing highlighted.
				lastFocusIndex = 1;
				focusIndex = 0;
				updateFocusHighlight();
			} else {
				// Sign-in starts instead; the player has to press the button again afterwards.
				beginUserInitiatedSignIn();
			}
			break;

		case R.id.scoresLeaderboards:
			if (isSignedIn()) {
				startActivityForResult(
						getGamesClient().getAllLeaderboardsIntent(), 5001);
			} else {
				beginUserInitiatedSignIn();
			}
			break;

		case R.id.scoresAchievements:
			if (isSignedIn()) {
				startActivityForResult(
						getGamesClient().getAchievementsIntent(), 5001);
			} else {
				beginUserInitiatedSignIn();
			}
			break;

		case R.id.scoresSettings:
			if (isSignedIn()) {
				startActivityForResult(
						getGamesClient().getSettingsIntent(), 5001);
			} else {
				beginUserInitiatedSignIn();
			}
			break;
		}
	}

	private void styleButton(TextView tv) {
		// Buttons take 65% of screenWidth, so an 810 px column gives 526 px buttons.
		tv.getLayoutParams().width = (int) (this.screenWidth * widthRatio);

		tv.setOnClickListener(this);

		/* Track touch events for keyboard support */
		tv.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				int action = m.getAction();

				// Touching a button drops the key-driven highlight by moving focus to 0; returning
				// false lets the click still reach onClick.
				if (action == MotionEvent.ACTION_DOWN) {
					if (focusIndex != 0) {
						lastFocusIndex = focusIndex;
						focusIndex = 0;
						updateFocusHighlight();
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			BackgroundMusic.fadeIn();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends any held-stick repeat chain, since handleKey(0) does nothing while this is -1.
		heldKeyCode = -1;
		if (controller != null) {
			controller.exit();
		}
		recycleViews(findViewById(android.R.id.content));
		System.gc();
	}

	/**
	 * Walks the view tree, detaching background callbacks, clearing image drawables and removing
	 * children. AdapterViews are not emptied because AdapterView rejects removeAllViews.
	 */
	private void recycleViews(View v) {
		if (v == null)
			return;

		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if (v instanceof ImageView)
			((ImageView) v).setImageDrawable(null);

		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				recycleViews(((ViewGroup) v).getChildAt(i));

			((ViewGroup) v).removeAllViews();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The screen is rebuilt instead of adjusted; focus indices carry over but
		// showingGoogleScores is reset by initScreen.
		recycleViews(findViewById(android.R.id.content));

		initScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (controller != null) {
			/* Update the controller state */
			controller.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (controller != null) {
			/* Update the controller state */
			controller.onPause();
		}
		super.onPause();

		// Music fades out here and fades back in from onWindowFocusChanged.
		BackgroundMusic.fadeOut();
	}

	/**
	 * Restores the normal look on lastFocusIndex, then highlights focusIndex; missing tags such as
	 * focus0 are skipped. If both numbers match, the highlight wins because it is applied second.
	 */
	private void updateFocusHighlight() {
		TextView text;

		text = (TextView) scoresLayout
				.findViewWithTag("focus" + lastFocusIndex);
		if (text != null) {
			text.setBackgroundResource(R.drawable.menubutton);
		}
		if (text != null) {
			text.setTextColor(getResources().getColorStateList(R.color.menu_item));
		}

		text = (TextView) scoresLayout.findViewWithTag("focus" + focusIndex);
		if (text != null) {
			text.setTextColor(getResources().getColorStateList(
					R.color.menu_text_highlighted));
		}
		if (text != null) {
			text.setBackgroundResource(R.drawable.menubutton_selected);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int flags = event.getFlags();

		// Cancelled key presses are passed on untouched.
		if ((flags & KeyEvent.FLAG_CANCELED) > 0) {
			return super.onKeyUp(keyCode, event);
		}

		/* Handle the back button */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		boolean handled = handleKey(keyCode);

		if (!handled) {
			return super.onKeyUp(keyCode, event);
		}
		return true;

	}

	private boolean handleKey(int keyCode) {
		boolean handled = true;

		final int scrollAmount;

		// A keyCode of 0 is the repeat tick for a held stick direction. It scrolls the local
		// scores and then reposts itself every 10 ms. The chain stops when handleMotion resets
		// heldKeyCode to -1 on release, or onDestroy does. The step is screenWidth / 60, so an
		// 810 px layout scrolls 13 px per tick.
		if (!showingGoogleScores && (keyCode == 0) && (heldKeyCode > 0)
				&& (KeyMapping.containsKey(heldKeyCode, KeyMapping.stickLeftKeys) || KeyMapping
						.containsKey(heldKeyCode, KeyMapping.stickRightKeys))) {

			if (KeyMapping.containsKey(heldKeyCode, KeyMapping.stickRightKeys)) {
				scrollAmount = screenWidth / 60;
			} else {
				scrollAmount = -screenWidth / 60;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					((ScrollView) findViewById(R.id.scoresScrollView)).scrollBy(0,
							scrollAmount);
				}
			});

			/* Check again in 10 milliseconds */
			handler.postDelayed(new Runnable() {
				public void run() {
					handleKey(0);
				}
			}, 10);

		}

		else if (KeyMapping.containsKey(keyCode, KeyMapping.upKeys)
				|| KeyMapping.containsKey(keyCode, KeyMapping.downKeys)) {
			// The loop steps in the chosen direction, wraps between 1 and maxFocusIndex, and skips
			// tags that don't belong to the current view. In the local view only 1 and 5 are
			// stops, so down from 1 goes to 5 and down from 5 wraps to 1. In the Google view 1 is
			// skipped, so up from 2 goes through 1 and 0 to 5.
			lastFocusIndex = focusIndex;
			final int direction = (KeyMapping.containsKey(keyCode, KeyMapping.downKeys)) ? +1
					: -1;
			do {
				focusIndex += direction;
				focusIndex = (focusIndex > maxFocusIndex) ? 1 : focusIndex;
				focusIndex = (focusIndex <= 0) ? maxFocusIndex : focusIndex;
			} while ((((!showingGoogleScores) && (focusIndex > 1))
					|| ((showingGoogleScores) && (focusIndex <= 1)))
					&& (focusIndex != maxFocusIndex));
			// View work goes through runOnUiThread so it runs on the main thread whichever thread
			// called handleKey.
			runOnUiThread(new Runnable() {

				public void run() {
					updateFocusHighlight();
				}
			});
		}

		else if (KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys)) {
			// Confirm clicks the view tagged with the current focus number; with focus 0 nothing
			// happens.
			runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) scoresLayout
							.findViewWithTag("focus" + focusIndex);
					if (tv != null) {
						onClick(tv);
					}
				}
			});
		} else {
			// Unhandled keys make onKeyUp fall back to the default handling.
			handled = false;
		}

		return handled;
	}

	@Override
	public void onSignInFailed() {
	}

	@Override
	public void onSignInSucceeded() {
		// Once signed in, achievements are synced through the games client.
		AchievementSync.sync(getGamesClient());
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Only joystick or gamepad move events are consumed; everything else goes to the default
		// handler.
		if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0 || (event
				.getSource() & InputDevice.SOURCE_GAMEPAD) != 0)
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			KeyMapping.setAnalogMode(-1);
			handleMotion(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
					event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ),
					event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
			return true;
		} else {
			return super.onGenericMotionEvent(event);
		}
	}


	private void handleMotion(float axisX, float axisY, float axisZ,
			float axisRZ, float axisHatX, float axisHatY) {
		// The returned array reports a pressed key at 1, a released key at 2, a held key at 3 and
		// another key at 5; zero or less means no key.
		int[] results = KeyMapping.mapAxesToKeys(axisX, axisY, axisZ, axisRZ, axisHatX, axisHatY);

		if (results[1] > 0) {
			// pressed
			handleKey(results[1]);
		}

		// Storing the held key before calling handleKey(0) lets the tick scroll at once and start
		// reposting itself.
		if (results[3] > 0) {
			// held
			heldKeyCode = results[3];
			handleKey(0);
		}

		// The release check runs after the held one, so a release in the same event stops the
		// chain after a single tick.
		if (results[2] > 0) {
			// released
			heldKeyCode = -1;
		}

		if (results[5] > 0) {
			handleKey(results[5]);
		}
	}

	final class ControllerEventHandler implements ControllerListener {

		@Override
		public final void onStateEvent(StateEvent event) {
			boolean keepScreenOn = false;

			// Keeps the screen on while a controller is connected and lets it turn off again after
			// a disconnect.
			if (event.getState() == StateEvent.STATE_CONNECTION) {
				if (event.getAction() == StateEvent.ACTION_CONNECTED) {
					keepScreenOn = true;
				}

				final boolean keep = keepScreenOn;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						scoresLayout.setKeepScreenOn(keep);
					}
				});

				if (keepScreenOn) {
					// The analog mode follows the connected controller's product version.
					KeyMapping.setAnalogMode(controller
							.getState(Controller.STATE_CURRENT_PRODUCT_VERSION));
				}
			}

		}

		@Override
		public final void onKeyEvent(com.bda.controller.KeyEvent event) {
			// Keys act only on release, matching onKeyUp for hardware keys.
			if (event.getAction() == com.bda.controller.KeyEvent.ACTION_UP) {
				handleKey(event.getKeyCode());
			}

		}

		@Override
		public final void onMotionEvent(com.bda.controller.MotionEvent event) {
			// This controller reports no hat axes, so zeros are passed for them.
			handleMotion(event.getAxisValue(com.bda.controller.MotionEvent.AXIS_X), event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y),
					event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Z), event.getAxisValue(com.bda.controller.MotionEvent.AXIS_RZ), 0, 0);
		}
	}

}
