// Stand-in for the MOGA controller library (com.bda.controller): the listener a screen gives to
// Controller.setListener, told of the controller's key, motion and state events.
package com.bda.controller;

public interface ControllerListener {

	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}
