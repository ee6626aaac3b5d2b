/*
 * Full-screen dialog showing a message and up to three buttons, all of whose clicks go to the
 * owning activity as its View.OnClickListener. Touch, key and controller input all end in
 * handleKeyEvent, which moves a highlight among the visible buttons or clicks the focused, default
 * or back-mapped button. Touch and key handling share focusIndex: a touch sets it to 0, and
 * confirm then falls back to the default button. The view fields are only set in onCreate, so
 * navigation needs the dialog to have been created.
 */
package com.daltalix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalix.R;
import com.daltalix.menu.OptionsScreen;

public final class ChoiceDialog extends Dialog
{
	
	/**
	 * When set, every key is handed to its bindKeyEvent and the dialog does no navigation of its
	 * own.
	 */
	public OptionsScreen optionsScreen;
	public Activity activity;
	public TextView messageView, button1, button2, button3;

	/**
	 * String resource ids; a zero id for button 2 or 3 keeps the layout's own text.
	 */
	private int messageResId, button1TextId, button2TextId, button3TextId; 
	private boolean showButton2, showButton3;
	/**
	 * focusIndex 0 means no key focus; 1 to 3 match the button tags focusDialog1 to focusDialog3.
	 */
	private int focusIndex = 0, previousFocus = 0, buttonCount = 3;
	private LinearLayout buttonLayout;
	/**
	 * Both hold a button number from 1 to 3; any other value clicks nothing.
	 */
	private int backButtonAction;
	private int defaultButton; 

	public ChoiceDialog(Activity activity, int message, int button1Text, int button2Text, int button3Text, boolean showButton2, boolean showButton3, int defaultButton, int backButtonAction)
	{
		super(activity,android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = activity;
		this.messageResId = message;
		this.button1TextId = button1Text;
		this.button2TextId = button2Text;
		this.button3TextId = button3Text;
		this.showButton2 = showButton2;
		this.showButton3 = showButton3;
		this.backButtonAction = backButtonAction;
		this.defaultButton = defaultButton;
	}

	/** Called when the dialog is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.custom_dialog);
		// Back does not dismiss the dialog by itself; it is routed through backButtonAction
		// instead.
		setCancelable(false);
		
		messageView = (TextView) findViewById(R.id.dialogText);
		button1 = (TextView) findViewById(R.id.dialogButton1);
		button2 = (TextView) findViewById(R.id.dialogButton2);
		button3 = (TextView) findViewById(R.id.dialogButton3);
		
		messageView.setText(messageResId);
		button1.setText(button1TextId);
		if (button2TextId != 0) {
			button2.setText(button2TextId);
		}
		if (button3TextId != 0) {
			button3.setText(button3TextId);
		}
		button2.setVisibility(showButton2 ? View.VISIBLE : View.GONE);
		button3.setVisibility(showButton3 ? View.VISIBLE : View.GONE);
		
		setupButton(button1);
		setupButton(button2);
		setupButton(button3);
		
		buttonLayout = (LinearLayout) findViewById(R.id.dialogLinearLayout);

        TextViewPlus.scaleView(messageView);
        TextViewPlus.scaleView(buttonLayout);
		
		// The fullscreen flag set above is kept or cleared here to follow GameConfig.fullscreen.
		if (GameConfig.fullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && buttonLayout != null) {
                buttonLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && buttonLayout != null) {
            	buttonLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
		}
	}
	
	private void setupButton(TextView button) {
		// The cast requires the activity to implement View.OnClickListener, or a
		// ClassCastException is thrown.
		button.setOnClickListener((View.OnClickListener)activity);
		button.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent m) {
				// A touch drops key focus: the key-focused button gets its normal style back and
				// focusIndex becomes 0.
				if (m.getAction() == MotionEvent.ACTION_DOWN) {
					if (focusIndex != 0) {
						previousFocus = focusIndex;
						focusIndex = 0;
						TextView oldButton = ((TextView) buttonLayout.findViewWithTag("focusDialog" + previousFocus));
						if (oldButton != null) {
							oldButton.setBackgroundResource(R.drawable.end_menu_button_selector);
						}
						if (oldButton != null) {
							oldButton.setTextColor(activity.getResources().getColorStateList(R.color.menu_item));
						}
						TextView newButton = ((TextView) buttonLayout.findViewWithTag("focusDialog" + focusIndex));
						if (newButton != null) {
							newButton.setTextColor(activity.getResources().getColorStateList(R.color.menu_text_highlighted));
						}
						if (newButton != null) {
							newButton.setBackgroundResource(R.drawable.end_menu_button_selected_selector);
						}
					}
				}
				// Returning false lets the touch go on to produce the normal click.
				return false;
			}
		});

        TextViewPlus.scaleView(button);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Canceled key-ups go straight to Dialog without triggering an action.
		if ((event.getFlags() & KeyEvent.FLAG_CANCELED) > 0) {
			return super.onKeyUp(keyCode, event);
		} else if (handleKeyEvent(keyCode, event)) {
			return true;
		} else {
		    // Unhandled keys still reach Dialog.onKeyUp, but false is returned whatever it
		    // answers.
		    super.onKeyUp(keyCode, event);
		}
		
		return false;
	}

	/**
	 * Runs the same handling without a KeyEvent, so a caller can inject a bare key code.
	 */
	public boolean handleKey(int keyCode) {
		return handleKeyEvent(keyCode, null);
	}
	
	private boolean handleKeyEvent(int keyCode, KeyEvent event) {
	
		boolean handled = false;
		
	    if (optionsScreen != null) {
	        optionsScreen.bindKeyEvent(keyCode, event);
	        return true;
        }

        if (KeyMapping.containsKey(keyCode, KeyMapping.upKeys) || KeyMapping.containsKey(keyCode, KeyMapping.downKeys)) {
            
            previousFocus = focusIndex;
            
            int direction = KeyMapping.containsKey(keyCode, KeyMapping.downKeys) ? 1 : -1;
            
            // Steps through 1..buttonCount with wraparound, skipping buttons that are not visible.
            // Example: down from 3 gives 4, which wraps to 1; up from 0 gives -1, which wraps to
            // 3, and if button 3 is gone the loop moves on to 2. All three tags must exist in
            // buttonLayout, and the loop ends because onCreate leaves button1 visible.
            do {
            	focusIndex += direction;
                focusIndex = focusIndex > buttonCount ? 1 : focusIndex;
                focusIndex = focusIndex <= 0 ? buttonCount : focusIndex;
            } while (buttonLayout.findViewWithTag("focusDialog" + focusIndex).getVisibility() != View.VISIBLE);
            
            // Restyling goes through runOnUiThread so it happens on the UI thread even when
            // handleKey is called from another thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    
                	TextView previousView = ((TextView) buttonLayout.findViewWithTag("focusDialog" + previousFocus));
                	if (previousView != null) {
                		previousView.setBackgroundResource(R.drawable.end_menu_button_selector);
    				}
                	if (previousView != null) {
                		previousView.setTextColor(activity.getResources().getColorStateList(R.color.menu_item));
    				}

                	TextView focusedView = ((TextView) buttonLayout.findViewWithTag("focusDialog" + focusIndex));
                	if (focusedView != null) {
                		focusedView.setTextColor(activity.getResources().getColorStateList(R.color.menu_text_highlighted));
                	}
                	if (focusedView != null) {
                        focusedView.setBackgroundResource(R.drawable.end_menu_button_selected_selector);
                	}
                }
            });
            
            handled = true;
        } else if (KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys)) {
        	
        	activity.runOnUiThread(new Runnable() {
        		@Override
				public void run() {
        		    // Example: with defaultButton 2, confirm after a touch clicks button2; after
        		    // one down press it clicks the button tagged focusDialog1.
        		    if (focusIndex == 0) {
        		    	//0 is set when actual touch occurs
        		    	if (defaultButton == 1) {
        		    		button1.performClick();
        		    	}
        		    	if (defaultButton == 2) {
        		    		button2.performClick();
        		    	}
        		    	if (defaultButton == 3) {
        		    		button3.performClick();
        		    	}
	        	    } else {
	            		TextView button = ((TextView) buttonLayout.findViewWithTag("focusDialog" + focusIndex));
	            		if (button != null) {
	            			button.performClick();
	            		}
        		    }
        		}
        	});

        	handled = true;
        } else if (KeyMapping.containsKey(keyCode, KeyMapping.backKeys) || keyCode == KeyEvent.KEYCODE_BACK) {
        	activity.runOnUiThread(new Runnable() {
        		@Override
				public void run() {
        		    if (backButtonAction == 1) {
        		    	button1.performClick();
        		    }
        		    if (backButtonAction == 2) {
        		    	button2.performClick();
		    	    }
        		    if (backButtonAction == 3) {
        		    	button3.performClick();
		    	    }
        		}
        	});
        	
        	// The key is reported handled even when backButtonAction names no button.
        	handled = true;
        }

		return handled;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		
		boolean handled = false;
		
		// Only joystick and gamepad events get the axis-to-key handling below.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == 0 && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == 0) {
			return super.onGenericMotionEvent(event);
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int[] keys = KeyMapping.mapAxesToKeys(
					event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y), 
					event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ),
					event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
			// Only the press slots 1, 3 and 5 (left stick, right stick, hat) are acted on;
			// releases in slots 0, 2 and 4 are ignored. Left stick and hat up/down codes are in
			// upKeys and downKeys, so they move the focus.
			if (keys[1] > 0) {
				handleKeyEvent(keys[1], null);
			}
			if (keys[3] > 0) {
				handleKeyEvent(keys[3], null);
			}
			if (keys[5] > 0) {
				handleKeyEvent(keys[5], null);
			}

			// Every controller move is reported handled, even when it produced no key.
			handled = true;
		} else {
			handled = super.onGenericMotionEvent(event);
		}
		
		return handled;
	}
	
}
