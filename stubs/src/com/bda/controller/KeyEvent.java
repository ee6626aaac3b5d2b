// Stand-in for the MOGA controller library (com.bda.controller): a button press or release of the
// controller, carrying the action and the (Android) key code it was made with.
package com.bda.controller;

public class KeyEvent {

	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;

	private final int action;
	private final int keyCode;

	public KeyEvent(int action, int keyCode) {
		this.action = action;
		this.keyCode = keyCode;
	}

	public final int getAction() {
		return action;
	}

	public final int getKeyCode() {
		return keyCode;
	}
}
