/*
 * Runs the game's main menu activity. On creation it seeds the friends-code secret from device
 * identifiers, migrates stored settings and loads display preferences. After a short delay it
 * initialises achievements, score extras, music and a ringer-mode receiver. Touch, keyboard,
 * gamepad and external-controller input all feed handleControllerKey, which either passes keys to
 * the open choice dialog or moves a wrapping focus index over views tagged focus1 to focus6 and
 * clicks the focused one. onClick handles both the menu entries and the dialog button ids. A quit
 * sets exitRequested, so onStop then releases music and kills the process.
 */
package com.daltalix.menu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.daltalix.R;
import com.daltalix.game.Game;
import com.daltalix.utils.AchievementSync;
import com.daltalix.utils.BackgroundMusic;
import com.daltalix.utils.ChoiceDialog;
import com.daltalix.utils.FriendsCode;
import com.daltalix.utils.GameConfig;
import com.daltalix.utils.IntArrayCodec;
import com.daltalix.utils.KeyMapping;
import com.daltalix.utils.PrefsHolder;
import com.daltalix.utils.TextViewPlus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.List;

public class WelcomeScreen extends BaseGameActivity implements View.OnClickListener {
	/**
	 * Width in pixels that the menu is laid out for: the screen width in portrait, three quarters
	 * of the screen height in landscape.
	 */
	private int menuWidth;
	/**
	 * Share of menuWidth that each menu entry is given in setupMenuItem.
	 */
	private float menuWidthRatio = 0.65f;
	/**
	 * Once set, onStop tears down music and the receiver and kills the process instead of just
	 * stopping.
	 */
	private boolean exitRequested = false;
	private Handler handler;
	private RingerModeReceiver ringerReceiver;
	private ChoiceDialog rateDialog;
	private ChoiceDialog upgradeDialog;
	private ChoiceDialog disclaimerDialog;
	private ChoiceDialog signInDialog;
	/**
	 * Set when an upgrade dialog opens a store or web link, so onResume can recheck the unlock
	 * state and refresh the logo after the user comes back.
	 */
	private boolean returnedFromStore = false;

	private LinearLayout welcomeLayout;

	private Controller controller = null;
	private final ControllerInputListener controllerListener = new ControllerInputListener();
	/**
	 * Index of the highlighted entry, matched to views tagged "focus" plus the index; 0 means no
	 * entry is highlighted, which is the state after a touch.
	 */
	private int focusIndex = 0;
	/**
	 * Previously highlighted index, whose highlight updateFocusHighlight removes.
	 */
	private int lastFocusIndex = 0;
	/**
	 * Highest focus tag; navigation wraps between 1 and this value.
	 */
	private int maxFocusIndex = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		exitRequested = false;

		// Window features must be requested before any content view is set, so this comes before
		// super.onCreate and setupLayout.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// If no Android ID is available, a fixed fallback string is used so the secret below can
		// still be built.
		ANDROID_ID = (ANDROID_ID != null) ? ANDROID_ID : "1234567890";
		FriendsCode.setSecret( ANDROID_ID + Build.PRODUCT + Build.DEVICE + Build.BRAND );

		// Migration runs before the settings below are read, so they come from the migrated store.
		migrateSettings();

		SharedPreferences preferences = getSharedPreferences("GameSettings", MODE_PRIVATE);
		GameConfig.tutorialShown = preferences.getBoolean("tutorialShown", false);
		GameConfig.screenOrientation = preferences.getInt("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		GameConfig.fullscreen = preferences.getBoolean("fullScreen", true);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};

		// This work runs 200 ms after creation; onPause and onStop remove pending callbacks, so it
		// is skipped if the activity leaves within that window.
		handler.postDelayed(new Runnable() {
			public void run() {
                if (AchievementSync.store == null) {
                    AchievementSync.init(getApplicationContext());
                }
                final SharedPreferences preferences = getSharedPreferences("GameSettings", MODE_PRIVATE);
                // The sign-in offer is shown at most once per install: the flag is committed
                // before the dialog appears, whatever the user picks.
                boolean googleSignInOffered = preferences.getBoolean("googleSignInOffered", false);
                if (!googleSignInOffered) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("googleSignInOffered", true);
                    editor.commit();
                    int gmsAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(WelcomeScreen.this);
                    // The dialog is offered only when Play services are not missing, disabled or
                    // invalid; other results, such as an update being required, still allow it.
                    if (gmsAvailability != ConnectionResult.SERVICE_MISSING &&
                            gmsAvailability != ConnectionResult.SERVICE_DISABLED &&
                            gmsAvailability != ConnectionResult.SERVICE_INVALID) {
                        signInDialog = new ChoiceDialog(WelcomeScreen.this, R.string.googleSignInMessage,
                                R.string.googleSignInOk, 0, R.string.cancel, false, true, 1, 3);
                        signInDialog.show();
                    }
                }

                PrefsHolder.prefs = getApplicationContext().getSharedPreferences("GameScores", MODE_PRIVATE);
                PrefsHolder.extras = IntArrayCodec.fromEncodedString(PrefsHolder.prefs.getString("secextras", ""), "secextras");
                // If the stored extras cannot be decoded (for example an empty string on first
                // run), seven entries of 1 are used instead.
                if (PrefsHolder.extras == null) {
                    PrefsHolder.extras = new int[]{1, 1, 1, 1, 1, 1, 1};
                }
				BackgroundMusic.play(getApplicationContext());
				ringerReceiver = new RingerModeReceiver();
				// Registered here rather than in onCreate, so it is unregistered only if this
				// runnable actually ran; both onStop and onDestroy guard on null.
				registerReceiver(ringerReceiver, new IntentFilter("android.media.RINGER_MODE_CHANGED"));
			}
		}, 200);

        KeyMapping.loadControlsOfType(getApplicationContext(), -1);
        // getInstance may return null, so every later use of controller is guarded.
        controller = Controller.getInstance( this );
        if (controller != null) {
            controller.init();
            controller.setListener(controllerListener, null);
        }

		// A valid stored friends code or a matching unlocker package makes a friends code get
		// built into GameConfig.
		if (isUnlockerInstalled()) {
			GameConfig.friendsCode = FriendsCode.buildCode(GameConfig.friendsSeed, 1);
		}

        setupLayout();
	}

    /**
     * Builds the menu for the current orientation; onCreate calls it and onConfigurationChanged
     * calls it again after the old views are released.
     */
    private void setupLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The text scale is set before setContentView, so it is already in place when the layout
        // is inflated.
        TextViewPlus.setScreenScale(dm.widthPixels, dm.heightPixels, getResources().getInteger(R.integer.languageScaleFactor));
        setContentView(R.layout.welcome);

        welcomeLayout = (LinearLayout)this.findViewById(R.id.welcomeLinearLayout);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)welcomeLayout.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            menuWidth = dm.widthPixels;
        }
        else {
            // Example: on a 1920x1080 landscape screen, menuWidth is 3 * 1080 / 4 = 810, and each
            // entry then gets (int)(810 * 0.65) = 526 pixels.
            menuWidth = 3 * dm.heightPixels / 4;
            layoutParams.width = menuWidth;
        }

        TextView gamePlayTextview = (TextView)this.findViewById(R.id.gamePlayText);
        TextView gameQuitTextview = (TextView)this.findViewById(R.id.gameQuitText);
        TextView gameOptionsTextview = (TextView)this.findViewById(R.id.gameOptionsText);
        TextView gameUpgradeTextview = (TextView) this.findViewById(R.id.gameUpgradeText);
        TextView gameScoresTextview = (TextView) this.findViewById(R.id.gameScoresText);
        TextView gameHelpTextview = (TextView) this.findViewById(R.id.gameHelpText);

        setupMenuItem(gamePlayTextview);
        setupMenuItem(gameUpgradeTextview);
        setupMenuItem(gameOptionsTextview);
        setupMenuItem(gameScoresTextview);
        setupMenuItem(gameHelpTextview);
        setupMenuItem(gameQuitTextview);

		applySystemUiSettings();
        updateLogo();

		updateFocusHighlight();
		// This runs on every rebuild. If a rate dialog is open at that point, dismissDialogs
		// resets the rate counter to 1 and finishes the activity.
		dismissDialogs();
    }

	@SuppressLint("NewApi")
	private void applySystemUiSettings() {
        // Runs from setupLayout and again on every onResume, so orientation and fullscreen values
        // in GameConfig that changed while the menu was hidden take effect on return.
        setRequestedOrientation(GameConfig.screenOrientation);

		if (GameConfig.fullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// System UI visibility flags exist only from Honeycomb on. Low profile dims the system
			// bars, while VISIBLE restores them.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				if (welcomeLayout != null) {
					welcomeLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			}
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				if (welcomeLayout != null) {
					welcomeLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}
	}

    private void updateLogo() {
        // With a valid friends code, the upgrade entry and its frame are hidden and the full logo
        // replaces the free one. Otherwise only the logos are switched, and the upgrade entry
        // keeps whatever visibility it had.
        if (FriendsCode.isFriendsCodeValid()) {
            findViewById(R.id.gameUpgradeFrame).setVisibility(TextView.GONE);
            findViewById(R.id.gameUpgradeText).setVisibility(TextView.GONE);
            findViewById(R.id.logo_free).setVisibility(TextView.GONE);
            findViewById(R.id.logo).setVisibility(TextView.VISIBLE);
        }
        else {
            findViewById(R.id.logo_free).setVisibility(TextView.VISIBLE);
            findViewById(R.id.logo).setVisibility(TextView.GONE);
        }
    }

    @Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.gamePlayText:
				// The first Play starts the tutorial and records it first, so it runs only once.
				if (!GameConfig.tutorialShown) {
					Intent intent = new Intent(view.getContext(), Game.class);
					intent.putExtra("gameRestore", false);
					intent.putExtra("tutorialMode", true);
					intent.putExtra("gameMode", 1);
					intent.putExtra("gridSize", 7);

					SharedPreferences preferences = getSharedPreferences("GameSettings", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("tutorialShown", true);
					editor.commit();
					GameConfig.tutorialShown = true;

					startActivity(intent);
				}
				else {
					startActivity(new Intent(view.getContext(), PlayGameScreen.class));
				}
				break;
			case R.id.gameQuitText:
				onQuitPressed();
				break;
			case R.id.gameOptionsText:
				startActivity(new Intent(view.getContext(), OptionsScreen.class));
				break;
			case R.id.gameScoresText:
				startActivity(new Intent(view.getContext(), ScoresScreen.class));
				break;
			case R.id.gameHelpText:
				startActivity(new Intent(view.getContext(), HelpMenuScreen.class));
				break;
			case R.id.gameUpgradeText:
				upgradeDialog = new ChoiceDialog(this, R.string.marketMessage, R.string.marketOpen, 0, R.string.cancel,
						false, true, 1, 3);
				upgradeDialog.show();
				break;
			// Each dialog field is checked in turn, so the first button acts on whichever dialog
			// is currently set. Each branch clears its field, so later checks see the updated
			// state.
			case R.id.dialogButton1:
				if (rateDialog != null) {
					rateDialog.dismiss();
					rateDialog = null;
					Intent launchIntent = new Intent(Intent.ACTION_VIEW);
					launchIntent.setData(Uri.parse(getString(R.string.rateLink)));
					try {
						startActivity(launchIntent);
					}
					catch (RuntimeException ex) {
						exitRequested = true;
						finish();
					}
				}
				if (upgradeDialog != null) {
					upgradeDialog.dismiss();
					upgradeDialog = null;
					// Set before launching, so onResume rechecks the unlock state even if the
					// store could not be opened and the exception was swallowed.
					returnedFromStore = true;
					Intent launchIntent = new Intent(Intent.ACTION_VIEW);
					launchIntent.setData(Uri.parse(getString(R.string.marketLink)));
					try {
						startActivity(launchIntent);
					}
					catch (RuntimeException ex) {
					}
				}
				if (disclaimerDialog != null) {
					disclaimerDialog.dismiss();
					disclaimerDialog = null;
					SharedPreferences.Editor editor = getSharedPreferences("GameSettings", MODE_PRIVATE).edit();
					editor.putBoolean("disclaimerConfirmed", true);
					editor.commit();
				}
				if (signInDialog != null) {
                    signInDialog.dismiss();
                    signInDialog = null;
                    beginUserInitiatedSignIn();
                }
				break;
			case R.id.dialogButton3:
				if (rateDialog != null) {
					// Saving 10 puts the counter above 5, so onQuitPressed never increments it
					// again and the rate dialog never returns.
					saveRateCounter(10);
					exitRequested = true;
					finish();
				}
				else if (disclaimerDialog != null) {
					exitRequested = true;
					finish();
				}
				else {
					dismissDialogs();
				}
				break;
			case R.id.dialogButton2:
				// The "later" choice goes through dismissDialogs, which resets the counter to 1
				// and exits; four more quits bring the dialog back.
				if (rateDialog != null) {
					dismissDialogs();
				}
				if (upgradeDialog != null) {
					upgradeDialog.dismiss();
					upgradeDialog = null;
					returnedFromStore = true;
					Intent launchIntent = new Intent(Intent.ACTION_VIEW);
					launchIntent.setData(Uri.parse(getString(R.string.webLink)));
					try {
						startActivity(launchIntent);
					}
					catch (RuntimeException ex) {
					}
				}
				break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// A key release that the system marked as canceled is not treated as a press and goes to
		// the default handling.
		if ((event.getFlags() & KeyEvent.FLAG_CANCELED) > 0) {
			consumed = super.onKeyUp(keyCode, event);
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK) {
			onQuitPressed();
        }
        else if (!handleControllerKey(keyCode)) {
            super.onKeyUp(keyCode, event);
            consumed = false;
        }
		return consumed;
	}

	private void saveRateCounter(int value) {
		SharedPreferences.Editor editor = getSharedPreferences("GameSettings", MODE_PRIVATE).edit();
		editor.putInt("rateCounter", value);
		editor.commit();
	}

	private void setupMenuItem(TextView item) {
		// The width is written into the existing layout params; the item picks it up when the
		// layout is next measured.
		item.getLayoutParams().width = (int)(menuWidth * menuWidthRatio);
		item.setOnClickListener(this);
        item.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching any entry clears the keyboard/controller highlight by moving focus to
                // 0. Returning false lets the normal click still fire.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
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

	/**
	 * Counts quits in the stored rateCounter, and the rate dialog appears on the quit that brings
	 * it to 5. Example: stored 4 becomes 5 and the dialog shows. Stored 5 becomes 6 and the app
	 * exits. Once the counter is 6 or above it no longer changes.
	 */
	private void onQuitPressed() {
		SharedPreferences preferences = getSharedPreferences("GameSettings", MODE_PRIVATE);
		int rateCounter = preferences.getInt("rateCounter", 0);
		if (rateCounter <= 5) {
			saveRateCounter(rateCounter + 1);
			rateCounter++;
		}

		if (rateCounter == 5) {
			rateDialog = new ChoiceDialog(this, R.string.rateMessage, R.string.rateOk, R.string.rateLater, R.string.rateNo,
					true, true, 1, 2);
			rateDialog.show();
		}
		else {
			exitRequested = true;
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the delayed start-up work if it has not run yet.
		handler.removeCallbacksAndMessages(null);
		if (exitRequested) {
			BackgroundMusic.release();
			if (ringerReceiver != null) {
				unregisterReceiver(ringerReceiver);
				ringerReceiver = null;
			}
			// Because the process is killed here, onDestroy may never run, which is why music and
			// the receiver are released first. The receiver field is nulled so a later onDestroy
			// does not unregister it twice, which would throw.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ringerReceiver != null) {
			unregisterReceiver(ringerReceiver);
			ringerReceiver = null;
		}
        if (controller != null) {
            controller.exit();
        }
	}

    /**
     * Returns true when the key was used, either by a dialog or by menu navigation. While any
     * dialog field is set, all keys go to that dialog, in the order rate, upgrade, disclaimer,
     * sign-in.
     */
    private boolean handleControllerKey(int keyCode) {
        boolean handled = true;
        if (rateDialog != null) {
            rateDialog.handleKey(keyCode);
        }
        else if (upgradeDialog != null) {
            upgradeDialog.handleKey(keyCode);
        }
        else if (disclaimerDialog != null) {
            disclaimerDialog.handleKey(keyCode);
        }
        else if (signInDialog != null) {
            signInDialog.handleKey(keyCode);
        }
        else if (KeyMapping.containsKey(keyCode, KeyMapping.upKeys) || KeyMapping.containsKey(keyCode, KeyMapping.downKeys) ) {
            int step;
            lastFocusIndex = focusIndex;
            step = KeyMapping.containsKey(keyCode, KeyMapping.downKeys) ? 1 : -1;
            // wrap around and skip hidden menu items
            do {
                focusIndex += step;
                focusIndex = (focusIndex > maxFocusIndex) ? 1 : focusIndex;
                focusIndex = (focusIndex <= 0) ? maxFocusIndex : focusIndex;
            } while (welcomeLayout.findViewWithTag("focus" + focusIndex).getVisibility() != View.VISIBLE);
            // The focus index changes here directly, while view updates are posted to the UI
            // thread because this method is also called from controller listener callbacks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFocusHighlight();
                }
            });
        }
        else if (KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys)) {
            // Confirm reuses the click path on the focused entry. With focus 0 no view has tag
            // focus0, so nothing happens.
            runOnUiThread(new Runnable() {
                public void run() {
                    TextView item;
                    item = (TextView) welcomeLayout.findViewWithTag("focus" + focusIndex);
                    if (item != null) {
                        onClick(item);
                    }
                }
            });
        }
        else {
            handled = false;
        }
        return handled;
    }

	private void updateFocusHighlight() {
		// The old highlight is cleared first, so if lastFocusIndex equals focusIndex, the second
		// half still leaves that entry highlighted.
		TextView item = (TextView) welcomeLayout.findViewWithTag("focus" + lastFocusIndex);
		if (item != null) {
			item.setBackgroundResource(R.drawable.menubutton);
		}
		if (item != null) {
			item.setTextColor(getResources().getColorStateList(R.color.menu_item));
		}

		item = (TextView) welcomeLayout.findViewWithTag("focus" + focusIndex);
		if (item != null) {
			item.setTextColor(getResources().getColorStateList(R.color.menu_text_highlighted));
		}
		if (item != null) {
			item.setBackgroundResource(R.drawable.menubutton_selected);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onGenericMotionEvent( MotionEvent event ) {
		boolean handled;
		// Only joystick or gamepad movement events are handled here; everything else, including
		// button presses, goes to the default handler.
		if ((((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0) ||
				((event.getSource() & InputDevice.SOURCE_GAMEPAD) != 0)) && (event.getAction() == MotionEvent.ACTION_MOVE)) {
			// Marks the analog input as coming from a standard Android gamepad, where the external
			// controller passes its product version instead.
			KeyMapping.setAnalogMode(-1);
			handleMotionAxes(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
					event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ), event.getAxisValue(MotionEvent.AXIS_HAT_X),
					event.getAxisValue(MotionEvent.AXIS_HAT_Y));
			handled = true;
		}
		else {
			handled = super.onGenericMotionEvent(event);
		}
		return handled;
	}

	private void handleMotionAxes(float axisX, float axisY, float axisZ, float axisRZ, float axisHatX, float axisHatY) {
		// Only positions 1, 3 and 5 of the returned array are used; each positive entry is handled
		// as if that key had been released.
		int[] keyCodes = KeyMapping.mapAxesToKeys(axisX, axisY, axisZ, axisRZ, axisHatX, axisHatY);
		if (keyCodes[1] > 0) {
			handleControllerKey(keyCodes[1]);
		}
		if (keyCodes[3] > 0) {
			handleControllerKey(keyCodes[3]);
		}
		if (keyCodes[5] > 0) {
			handleControllerKey(keyCodes[5]);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
        // Rechecks the unlock state only after an upgrade link was opened, then refreshes the logo
        // and upgrade entry to match.
        if (returnedFromStore) {
            returnedFromStore = false;
            if (isUnlockerInstalled()) {
                GameConfig.friendsCode = FriendsCode.buildCode(GameConfig.friendsSeed, 1);
            }
            updateLogo();
        }
        applySystemUiSettings();
    }
	
	@Override
	protected void onPause() {
        // The controller is paused before super.onPause, the reverse of onResume, where it resumes
        // after.
        if (controller != null) {
            controller.onPause();
        }
		super.onPause();
		handler.removeCallbacksAndMessages(null);
		BackgroundMusic.fadeOut();
	}

    /**
     * Recursively detaches background drawable callbacks and image drawables, then empties each
     * ViewGroup, so the old view tree can be dropped before setupLayout inflates a new one.
     */
    private void releaseViews(View view) {
        if( view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
            // AdapterView does not support removeAllViews and throws if it is called, so adapter
            // views are left as they are.
            if(view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    releaseViews( ((ViewGroup) view).getChildAt(i) );
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The content root is released and the layout is rebuilt, so the menu width is recomputed
        // for the new orientation.
        releaseViews(findViewById(android.R.id.content));
        setupLayout();
    }

	/**
	 * Dismisses the upgrade and sign-in dialogs. An open rate dialog is not dismissed; instead the
	 * rate counter is reset to 1 and the activity exits.
	 */
	private void dismissDialogs() {
		if (rateDialog != null) {
			saveRateCounter(1);
			exitRequested = true;
			finish();
		}
		if (upgradeDialog != null) {
			upgradeDialog.dismiss();
			upgradeDialog = null;
		}
        if (signInDialog != null) {
            signInDialog.dismiss();
            signInDialog = null;
        }
	}

	/**
	 * Returns true if the stored friends code passes the check. Otherwise it returns true only if
	 * one of two specific packages is installed and signed with the same key as this app.
	 */
	private boolean isUnlockerInstalled() {
		boolean installed = false;
		SharedPreferences preferences = getSharedPreferences("GameSettings", 0);
		String friendsCode = preferences.getString("friendsCode", "");
		if (FriendsCode.checkFriendsCode(friendsCode)) {
			installed = true;
		}
		else {
			PackageManager packageManager = getPackageManager();
			// GET_DISABLED_COMPONENTS makes the list include packages that are installed but
			// disabled.
			List<PackageInfo> packs = packageManager.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);
			for (PackageInfo pi : packs) {
				if (pi.packageName.equals("com.doptrixunlocker") || pi.packageName.equals("com.doptrixevounlocker")) {
					if (packageManager.checkSignatures(getPackageName(), pi.packageName) == PackageManager.SIGNATURE_MATCH) {
						installed = true;
						break;
					}
				}
			}
		}
		return installed;
	}

	private void migrateSettings() {
		SharedPreferences preferences = getSharedPreferences("GameSettings", MODE_PRIVATE);
		int applicationVersion = preferences.getInt( "applicationVersion", 0 );
		// 38 is the current stored version. Stores at 36 or 37 only get their control hardware
		// type remapped, while older or missing values, read as 0, get a full reset that keeps
		// only selected keys.
		if (applicationVersion != 38) {
			SharedPreferences.Editor editor = preferences.edit();
			if (applicationVersion >= 36) {
				int hardwareType = preferences.getInt("controlsHardwareType", 1);
				// Example: 2 stays 2, 4 becomes 3, and any other value, including the default 1,
				// becomes 1.
				hardwareType = (hardwareType == 2 ? 2 : (hardwareType == 4 ? 3 : 1));
				editor.putInt("controlsHardwareType", hardwareType);
				editor.putInt("applicationVersion", 38);
				editor.commit();
			} else {
				int rateCounter = preferences.getInt("rateCounter", 0);
				String friendsCode = preferences.getString("friendsCode", null);
				Boolean tutorialShown = preferences.getBoolean("tutorialShown", false);
				Boolean disclaimerConfirmed = preferences.getBoolean("disclaimerConfirmed", false);

				// Only the five keys read above survive the clear. controlsHardwareType is reset
				// to 1, and friendsCode is written back only if it existed.
				editor.clear();
				editor.putInt("controlsHardwareType", 1);
				editor.putInt("rateCounter", rateCounter);
				editor.putInt("applicationVersion", 38);
				editor.putBoolean("tutorialShown", tutorialShown);
				editor.putBoolean("disclaimerConfirmed", disclaimerConfirmed);
				if (friendsCode != null) {
					editor.putString("friendsCode", friendsCode);
				}
				editor.commit();

				SharedPreferences saveSettings = getSharedPreferences("GameSave", MODE_PRIVATE);
				editor = saveSettings.edit();
				editor.clear();
				editor.commit();

				SharedPreferences scores = getSharedPreferences("GameScores", MODE_PRIVATE);
				editor = scores.edit();

				int key7[] = new int[4];
				int key2[] = new int[4];

				// Each old score string is checked against its own key name, and the four results
				// for a group are packed into one encoded entry under the new group key.
				key7[0] = FriendsCode.verifyCodeNumber("secscore15", scores.getString("secscore15", ""));
				key7[1] = FriendsCode.verifyCodeNumber("secscore17", scores.getString("secscore17", ""));
				key7[2] = FriendsCode.verifyCodeNumber("secscore19", scores.getString("secscore19", ""));
				key7[3] = FriendsCode.verifyCodeNumber("secscore111", scores.getString("secscore111", ""));
				editor.putString("secscore7", IntArrayCodec.toEncodedString(key7, "secscore7"));

				key2[0] = FriendsCode.verifyCodeNumber("secscore25", scores.getString("secscore25", ""));
				key2[1] = FriendsCode.verifyCodeNumber("secscore27", scores.getString("secscore27", ""));
				key2[2] = FriendsCode.verifyCodeNumber("secscore29", scores.getString("secscore29", ""));
				key2[3] = FriendsCode.verifyCodeNumber("secscore211", scores.getString("secscore211", ""));
				editor.putString("secscore2", IntArrayCodec.toEncodedString(key2, "secscore2"));

				// maps old puzzle positions to their new indices
				int[] puzzlesSolved = new int[50];
				int[] solveOrder = new int[50];
				solveOrder[1] = 4;
				solveOrder[2] = 1;
				solveOrder[3] = 3;
				solveOrder[4] = 14;
				solveOrder[5] = 12;
				solveOrder[6] = 15;
				solveOrder[7] = 6;
				solveOrder[8] = 7;
				solveOrder[9] = 8;
				solveOrder[10] = 11;
				solveOrder[11] = 23;
				solveOrder[12] = 25;
				solveOrder[13] = 26;
				solveOrder[14] = 18;
				solveOrder[15] = 30;
				solveOrder[16] = 5;
				solveOrder[17] = 31;
				solveOrder[18] = 46;
				solveOrder[19] = 47;
				solveOrder[20] = 20;
				solveOrder[21] = 2;
				solveOrder[22] = 13;
				solveOrder[23] = 9;
				solveOrder[24] = 10;
				solveOrder[25] = 16;
				solveOrder[26] = 29;
				solveOrder[27] = 17;
				solveOrder[28] = 21;
				solveOrder[29] = 19;
				solveOrder[30] = 22;
				solveOrder[31] = 24;
				solveOrder[32] = 27;
				solveOrder[33] = 28;
				solveOrder[34] = 32;
				solveOrder[35] = 33;
				solveOrder[36] = 34;
				solveOrder[37] = 35;
				solveOrder[38] = 36;
				solveOrder[39] = 37;
				solveOrder[40] = 38;
				solveOrder[41] = 39;
				solveOrder[42] = 40;
				solveOrder[43] = 41;
				solveOrder[44] = 42;
				solveOrder[45] = 43;
				solveOrder[46] = 44;
				solveOrder[47] = 45;
				solveOrder[48] = 48;
				solveOrder[49] = 49;
				String oldPuzzlesString = FriendsCode.extractSuffix("secpuzzlesSolved", scores.getString("secpuzzlesSolved", ""));
				// The old string needs at least 50 characters. Position i holding '1' marks new
				// index solveOrder[i]; for example, a '1' at position 1 sets puzzlesSolved[4].
				// Position 0 has no entry in the table, so it maps to index 0.
				if (oldPuzzlesString != null && oldPuzzlesString.length() > 49) {
					for (int i = 0; i <= 49; i++) {
						if (oldPuzzlesString.charAt(i) == '1') {
							puzzlesSolved[solveOrder[i]] = 1;
						}
					}
					editor.putString("secpuzzles", IntArrayCodec.toEncodedString(puzzlesSolved, "secpuzzles"));
				}

				editor.clear();
				editor.commit();
			}
		}
	}

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
        // After sign-in, achievements are synced through the games client provided by the base
        // activity.
        AchievementSync.sync(getGamesClient());
    }

    private final class RingerModeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
			// Both silent and vibrate count as muted; any other ringer mode unmutes, and the music
			// volume is then reapplied.
			if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                GameConfig.soundMuted = true;
			} else {
                GameConfig.soundMuted = false;
			}
			BackgroundMusic.applyVolume();
		}
	}

    final class ControllerInputListener implements ControllerListener {
        @Override
        public void onKeyEvent(final com.bda.controller.KeyEvent event) {
            // Only key releases are forwarded, which matches onKeyUp, so each press moves focus or
            // confirms once.
            if (event.getAction() == com.bda.controller.KeyEvent.ACTION_UP) {
                handleControllerKey(event.getKeyCode());
            }
        }

        @Override
        public void onMotionEvent(final com.bda.controller.MotionEvent event) {
            // This controller reports no hat axes, so they are passed as 0.
            handleMotionAxes(event.getAxisValue(com.bda.controller.MotionEvent.AXIS_X),
                    event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y),
                    event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Z),
                    event.getAxisValue(com.bda.controller.MotionEvent.AXIS_RZ),
                    0,
                    0);
        }

        @Override
        public void onStateEvent(StateEvent event) {
            if (event.getState() == StateEvent.STATE_CONNECTION) {
                final boolean connected = (event.getAction() == StateEvent.ACTION_CONNECTED);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The screen is kept on only while a controller is connected, since
                        // controller input alone does not keep it awake.
                        welcomeLayout.setKeepScreenOn(connected);
                    }
                });
                if (connected) {
                    // On connect, the controller's product version is passed to KeyMapping as its
                    // analog mode.
                    KeyMapping.setAnalogMode(controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION));
                }
            }
        }
    }

}
