// Stand-in for the MOGA controller library (com.bda.controller). No controller service runs here,
// so this class is also the device side: Controller.send(...) hands in an event (from a test)
// and passes it to the listener of the screen in front, i.e. the controller resumed last and not
// paused since. State events also set what getState() answers.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public final class Controller {

	public static final int STATE_CURRENT_PRODUCT_VERSION = 4;

	/** The device's state values by state number, shared by all screens; unset states read 0. */
	private static final Map<Integer, Integer> deviceState = new HashMap<Integer, Integer>();
	private static Controller foreground;

	private ControllerListener listener;
	private Handler handler;
	private boolean initialized;

	private Controller() {
	}

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	public boolean init() {
		initialized = true;
		return true;
	}

	/** Events reach the listener through the handler if one is given, else on the sender's thread. */
	public void setListener(ControllerListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	/** Brings this controller to the front. */
	public void onResume() {
		if (!initialized) return;
		synchronized (Controller.class) {
			foreground = this;
		}
	}

	public void onPause() {
		synchronized (Controller.class) {
			if (foreground == this) foreground = null;
		}
	}

	public void exit() {
		onPause();
		initialized = false;
		listener = null;
		handler = null;
	}

	public int getState(int state) {
		return initialized ? readState(state) : 0;
	}

	/** Hands in a button event; returns whether a listener got it. */
	public static boolean send(KeyEvent event) {
		return deliver(front(), event);
	}

	/** Hands in a stick event; returns whether a listener got it. */
	public static boolean send(MotionEvent event) {
		return deliver(front(), event);
	}

	/** Sets the device state (getState(state) answers the action) and hands the event in. */
	public static boolean send(StateEvent event) {
		synchronized (deviceState) {
			deviceState.put(event.getState(), event.getAction());
		}
		return deliver(front(), event);
	}

	private static synchronized Controller front() {
		return foreground;
	}

	private static int readState(int state) {
		synchronized (deviceState) {
			Integer value = deviceState.get(state);
			return value == null ? 0 : value;
		}
	}

	private static boolean deliver(Controller target, final Object event) {
		final ControllerListener l = target == null ? null : target.listener;
		if (l == null) return false;
		Runnable call = new Runnable() {
			public void run() {
				if (event instanceof KeyEvent) l.onKeyEvent((KeyEvent) event);
				else if (event instanceof MotionEvent) l.onMotionEvent((MotionEvent) event);
				else l.onStateEvent((StateEvent) event);
			}
		};
		if (target.handler != null) target.handler.post(call);
		else call.run();
		return true;
	}
}
