// Stand-in for the MOGA controller library (com.bda.controller): a stick movement of the
// controller, carrying the four axis values it was made with (left stick X/Y, right stick Z/RZ).
package com.bda.controller;

public class MotionEvent {

	public static final int AXIS_X = 0;
	public static final int AXIS_Y = 1;
	public static final int AXIS_Z = 11;
	public static final int AXIS_RZ = 14;

	private final float x, y, z, rz;

	public MotionEvent(float x, float y, float z, float rz) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.rz = rz;
	}

	/** The value of the given axis; axes this controller does not have read 0. */
	public final float getAxisValue(int axis) {
		switch (axis) {
		case AXIS_X: return x;
		case AXIS_Y: return y;
		case AXIS_Z: return z;
		case AXIS_RZ: return rz;
		default: return 0f;
		}
	}
}
