/*
 * A help menu activity with four buttons: start a tutorial game, open a support page, toggle a
 * credits panel, and go back. The buttons can be driven by touch, by key presses, by joystick or
 * gamepad axes, or by an external controller's listener. Key, axis and controller input all funnel
 * into dispatchMenuKey, which moves a wrapping focus index and redraws the highlight through
 * updateFocusHighlight. The controller is initialised in onCreate, paused and resumed with the
 * activity, and exited in onDestroy. A configuration change tears the view tree down and rebuilds
 * it with setupLayout.
 */
package com.daltalix.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.daltalix.R;
import com.daltalix.game.Game;
import com.daltalix.utils.BackgroundMusic;
import com.daltalix.utils.FriendsCode;
import com.daltalix.utils.GameConfig;
import com.daltalix.utils.KeyMapping;
import com.daltalix.utils.TextViewPlus;

/**
 * The help menu screen
 */
public class HelpMenuScreen extends Activity implements View.OnClickListener {
	/**
	 * Pixel width of the menu column, set in setupLayout before the buttons are sized from it.
	 */
	private int menuWidth;
	/**
	 * Each button's width is menuWidth times this; for example, a landscape screen 800 px high
	 * gives menuWidth 600 and buttons 390 px wide.
	 */
	private float buttonWidthRatio = 0.65f;

	private Controller controller = null;
	private final ControllerHandler controllerListener = new ControllerHandler();

	private LinearLayout menuLayout;

	// Focus index 0 means no button has key focus
	private int focusIndex = 0;
	/**
	 * Focus index to un-highlight on the next updateFocusHighlight call.
	 */
	private int previousFocusIndex = 0;
	/**
	 * Focus cycles through 1..maxFocusIndex, one index per button.
	 */
	private int maxFocusIndex = 4;

	/**
	 * Together with lastVersionTapTime, counts rapid taps on the version text.
	 */
	private int versionTapCount = 0; // Used in friendscode unlock
	private long lastVersionTapTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		// The controller may be null, so every later use of it is guarded.
		controller = Controller.getInstance(this);
		if( controller != null ) {
			controller.init();
			controller.setListener(controllerListener, null);
		}
		
		setupLayout();
	}

	/**
	 * Builds the whole screen; also called again from onConfigurationChanged after the old view
	 * tree is released.
	 */
	private void setupLayout() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		TextViewPlus.setScreenScale(metrics.widthPixels, metrics.heightPixels,
				getResources().getInteger(R.integer.languageScaleFactor));
		setContentView(R.layout.helpmenu);

		// Display version number
		TextView versionTextView = (TextView) findViewById(R.id.versionNumberText);

		// If the package lookup fails, the version text keeps its layout default.
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionTextView.setText("v " + pinfo.versionName + " ");
		} catch (PackageManager.NameNotFoundException e) {
		}
		versionTextView.setOnClickListener(this);

		menuLayout = (LinearLayout) findViewById(R.id.helpmenuLinearLayout);
		
		// Full screen width in portrait mode, 3/4 of screen height in landscape mode
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuLayout.getLayoutParams();
		if (getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.width = FrameLayout.LayoutParams.MATCH_PARENT;
			menuWidth = metrics.widthPixels;
		} else {
			// In landscape the menu is three quarters of the screen height wide; for example, 1080
			// px high gives 810 px.
			menuWidth = 3 * metrics.heightPixels / 4;
			params.width = menuWidth;
		}

		// Configure buttons
		TextView tutorialButton = (TextView) findViewById(R.id.helpMenuTutorial);
		TextView supportButton = (TextView) findViewById(R.id.helpMenuSupport);
		TextView creditsButton = (TextView) findViewById(R.id.helpMenuCredits);
		TextView backButton = (TextView) findViewById(R.id.helpMenuBack);
		
		styleMenuButton(tutorialButton);
		styleMenuButton(supportButton);
		styleMenuButton(creditsButton);
		styleMenuButton(backButton);
		
		// Applies the highlight for the current focus index, so a rebuilt layout keeps the key
		// focus it had before.
		updateFocusHighlight();

		setRequestedOrientation(GameConfig.screenOrientation); // Set layout to the
															// configured
															// orientation

		// Enable fullscreen mode and dim the system bars when possible
		if (GameConfig.fullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// System UI visibility flags are only set on Honeycomb or later.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				if (menuLayout != null)
					menuLayout.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				if (menuLayout != null)
					menuLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	/**
	 * Sizes a button relative to menuWidth, so menuWidth must already be set.
	 */
	private void styleMenuButton(TextView button) {
		ViewGroup.LayoutParams params = button.getLayoutParams();
		params.width = (int) (menuWidth * buttonWidthRatio);
		button.setOnClickListener(this);
		// A touch down drops key focus, so no button stays highlighted while the user is touching.
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (focusIndex != 0) {
						previousFocusIndex = focusIndex;
						focusIndex = 0; // Clear key focus on touch down
						updateFocusHighlight();
					}
				}
				// Returning false leaves the event unconsumed, so the click still reaches onClick.
				return false;
			}
		});
	}
	
	/**
	 * Open the corresponding screen on button press
	 * 
	 * @param v the clicked view
	 */
	@Override
	public void onClick(View v) {
		// Handles clicks on the buttons and the version text; dispatchMenuKey also calls this for
		// the focused button when a confirm key is pressed.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.helpMenuTutorial:
			// Records that the tutorial has been shown, both in stored settings and in the
			// in-memory GameConfig flag.
			SharedPreferences.Editor editor = getSharedPreferences("GameSettings", MODE_PRIVATE).edit();
			editor.putBoolean("tutorialShown", true);
			editor.commit();
			GameConfig.tutorialShown = true;
			// Starts a fresh 7x7 tutorial game instead of restoring a saved one.
			intent = new Intent(v.getContext(), Game.class);
			intent.putExtra("gameRestore", false); // Start new game
			intent.putExtra("tutorialMode", true);
			intent.putExtra("gameMode", 1);
			intent.putExtra("gridSize", 7); // 7x7 grid
			setResult(21);
			startActivity(intent);
			break;
		case R.id.helpMenuSupport:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example"));
			startActivity(intent);
			break;
		case R.id.helpMenuCredits:
			// Credits and the button list replace each other; Back and any menu key switch them
			// back.
			findViewById(R.id.helpCreditsText).setVisibility(View.VISIBLE);
			findViewById(R.id.helpButtons).setVisibility(View.GONE);
			break;
		case R.id.helpMenuBack:
			// Back closes the credits panel if it is open; otherwise it finishes the activity.
			if (findViewById(R.id.helpCreditsText).getVisibility() == View.VISIBLE) {
				findViewById(R.id.helpCreditsText).setVisibility(View.GONE);
				findViewById(R.id.helpButtons).setVisibility(View.VISIBLE);
			} else {
				finish();
			}
			break;
		case R.id.versionNumberText:
			// Unlock friendsCode if version number is clicked five times
			if (System.currentTimeMillis() - lastVersionTapTime < 500) {
				// A tap within 500 ms of the previous one extends the streak, and a slower tap
				// restarts it at 1. The fifth quick tap and each quick tap after it open the
				// dialog.
				versionTapCount++;
			} else {
				versionTapCount = 1;
			}
			if(versionTapCount >= 5) {
				showFriendsCodeDialog();
			}
			// The time is stored after the check, so each tap is measured against the tap before
			// it.
			lastVersionTapTime = System.currentTimeMillis();
			break;
		}
	}

	/**
	 * Cancelled key events go to the default handling. When the credits panel is open, Back falls
	 * through to dispatchMenuKey, which closes the panel instead of finishing.
	 */
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		boolean result = true;
		if( (event.getFlags() & KeyEvent.FLAG_CANCELED) > 0 ) // pass cancelled key events on
			result = super.onKeyUp(keyCode, event);
		else if (keyCode == KeyEvent.KEYCODE_BACK && findViewById(R.id.helpCreditsText).getVisibility() != View.VISIBLE) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens the friends-code dialog directly, without the tap sequence.
			showFriendsCodeDialog();
		} else {
			// Keys the menu does not map are passed on to the default handling.
			if(!dispatchMenuKey(keyCode)) {
				result = super.onKeyUp(keyCode, event);
			}
		}
		return result;
	}
	
	/**
	 * Restores the normal style on the previously focused button, then highlights the current one.
	 * No view matches index 0, so focus 0 shows no highlight.
	 */
	private void updateFocusHighlight() {
		TextView textView;
		textView = (TextView) menuLayout.findViewWithTag("focus"+previousFocusIndex);
		if (textView != null) textView.setBackgroundResource(R.drawable.menubutton);
		if (textView != null) textView.setTextColor(getResources().getColorStateList(R.color.menu_item));
		textView = (TextView) menuLayout.findViewWithTag("focus"+focusIndex);
		if (textView != null) textView.setTextColor(getResources().getColorStateList(R.color.menu_text_highlighted));
		if (textView != null) textView.setBackgroundResource(R.drawable.menubutton_selected);
	}
	
	/**
	 * Shared handler for key, axis and controller input; it returns false only for keys it does
	 * not use. UI changes go through runOnUiThread because controller callbacks may arrive off the
	 * UI thread.
	 */
	private boolean dispatchMenuKey(int keyCode) {
		boolean result = true;
		// While the credits panel is showing, any key closes it and consumes the key.
		if (findViewById(R.id.helpCreditsText).getVisibility() == View.VISIBLE) {
			// If credits are shown close it on any key press
			runOnUiThread( new Runnable() {
				public void run() {
					findViewById(R.id.helpCreditsText).setVisibility(View.GONE);
					findViewById(R.id.helpButtons).setVisibility(View.VISIBLE);
				}
			});
		} else if (KeyMapping.containsKey(keyCode, KeyMapping.upKeys)
				|| KeyMapping.containsKey(keyCode, KeyMapping.downKeys)) {
			// Saved before changing so the old button can be un-highlighted.
			previousFocusIndex = focusIndex;
			
			// Down adds 1 and up subtracts 1, then the value wraps around. From 4, down gives 5,
			// which wraps to 1. From 1 or from 0 (no focus), up gives 0 or -1, which wraps to 4.
			focusIndex += KeyMapping.containsKey(keyCode, KeyMapping.downKeys) ? 1 : -1;
			focusIndex = focusIndex > maxFocusIndex ? 1 : focusIndex;
			focusIndex = focusIndex <= 0 ? maxFocusIndex : focusIndex;
			runOnUiThread( new Runnable() {
				public void run() {
					updateFocusHighlight();
				}
			});
		} else if (KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys)) {
			// Confirm clicks whichever button holds focus; with focus 0 no view is found, so
			// nothing happens.
			runOnUiThread( new Runnable() {
				public void run() {
					TextView textView = (TextView) menuLayout.findViewWithTag("focus"+focusIndex);
					if (textView != null) onClick(textView);
				}
			});
		} else {
			result = false;
		}
		return result;
	}
	
    // Ask for a friends code and store it in the game settings
    private void showFriendsCodeDialog() {
		// The generated prefix is shown as the dialog message, and the typed text is stored as
		// friendsCode when Ok is pressed.
		final String codeStr = FriendsCode.makeFriendsPrefix();
		final EditText codeInput;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Enter code");
		alert.setMessage(codeStr);
		alert.setIcon(R.drawable.ic_launcher);
		
		// Set an EditText view to get user input 
		codeInput = new EditText(this);
		alert.setView(codeInput);
		
		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Writes to the same settings file as the tutorial flag; mode 0 is the
						// same as MODE_PRIVATE.
						SharedPreferences.Editor editor = getSharedPreferences("GameSettings", 0).edit();
						editor.putString("friendsCode", codeInput.getText().toString());
						editor.commit();
					}
		});
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

	/**
	 * Music fades in whenever the window regains focus and fades out in onPause.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			BackgroundMusic.fadeIn();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The old views are released before setContentView replaces them in setupLayout.
		releaseViewTree(findViewById(android.R.id.content));
		setupLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if( controller != null )
			controller.onResume();
	}

	@Override
	protected void onPause() {
		// The controller is paused before the activity's own pause handling runs.
		if( controller != null )
			controller.onPause();
		
		super.onPause();
		
		BackgroundMusic.fadeOut();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if( controller != null )
			controller.exit();
		
		releaseViewTree(findViewById(android.R.id.content));

		// Requests a garbage collection once the views and drawables have been released.
		System.gc();
	}

	/**
	 * Walks the tree depth-first, detaching drawable callbacks and image drawables so the views no
	 * longer hold them.
	 */
	private void releaseViewTree(View view) {
		if (view == null)
			return;

		// Unbinding managed drawables from the view tree
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}

		// AdapterView is skipped because it does not support removeAllViews and throws if it is
		// called.
		if (view instanceof ViewGroup
				&& !(view instanceof AdapterView<?>))
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				releaseViewTree(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

    @SuppressLint("NewApi")
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
    	boolean result = true;
    	// Only joystick or gamepad move events are handled here; everything else goes to the
    	// default handling.
    	if(((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0 ||
    			(event.getSource() & 
    					InputDevice.SOURCE_GAMEPAD) != 0) &&
    		event.getAction() == MotionEvent.ACTION_MOVE) {
        	KeyMapping.setAnalogMode(-1);
        	handleMotionAxes(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
        			event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ), 
        			event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
        } else {
        	result = super.onGenericMotionEvent(event);
        }
        return result;
    }
    
    /**
     * Converts axis values into key codes through KeyMapping and dispatches each positive entry at
     * indexes 1, 3 and 5. Entries that are zero or negative are ignored.
     */
    private void handleMotionAxes(float x, float y, float z, float rz, float hatX, float hatY) {
    	int[] eventKeys = KeyMapping.mapAxesToKeys(x, y, z, rz, hatX, hatY);

    	if( eventKeys[1] > 0 ) {
    		dispatchMenuKey(eventKeys[1]);
    	}
    	if( eventKeys[3] > 0 ) {
    		dispatchMenuKey(eventKeys[3]);
    	}
    	if( eventKeys[5] > 0 ) {
    		dispatchMenuKey(eventKeys[5]);
    	}
    }
    
	/**
	 * Receives callbacks from the external controller and forwards them to the same menu logic
	 * used for on-device keys.
	 */
	final class ControllerHandler implements ControllerListener {
		@Override
		public final void onKeyEvent( com.bda.controller.KeyEvent event ) {
			// Acts on key release only, matching onKeyUp, so one press moves focus once.
			if(event.getAction() == com.bda.controller.KeyEvent.ACTION_UP) {
				dispatchMenuKey(event.getKeyCode());
			}
		}
	
		@Override
		public final void onMotionEvent( com.bda.controller.MotionEvent event ) {
	    	// The controller reports no hat axes, so zeros are passed for them.
	    	handleMotionAxes(event.getAxisValue(com.bda.controller.MotionEvent.AXIS_X), event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y),
	    			event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Z), event.getAxisValue(com.bda.controller.MotionEvent.AXIS_RZ), 0, 0);
		}
	
		@Override
		public final void onStateEvent( StateEvent event ) {
			if( event.getState() == StateEvent.STATE_CONNECTION ) {
				// Keeps the screen on while a controller is connected and allows it to sleep again
				// after a disconnect.
				final boolean keepScreenOn = event.getAction() == StateEvent.ACTION_CONNECTED;
				
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						menuLayout.setKeepScreenOn(keepScreenOn);
					}
				});
				
				if( keepScreenOn ) {
					// On connect, the analog mode is set from the product version the controller
					// reports.
					KeyMapping.setAnalogMode(controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION));
				}
			}
		}
	}
}
