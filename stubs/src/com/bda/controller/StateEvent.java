// Stand-in for the MOGA controller library (com.bda.controller): a change of the controller's
// state, e.g. (STATE_CONNECTION, ACTION_CONNECTED), carrying the state and value it was made with.
package com.bda.controller;

public class StateEvent {

	public static final int STATE_CONNECTION = 1;
	public static final int ACTION_CONNECTED = 1;

	private final int state;
	private final int action;

	public StateEvent(int state, int action) {
		this.state = state;
		this.action = action;
	}

	public final int getState() {
		return state;
	}

	public final int getAction() {
		return action;
	}
}
