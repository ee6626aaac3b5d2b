// Stand-in for the android-wheel library (kankan.wheel.widget): told when a WheelView starts
// turning (a drag or scroll()) and when it has settled.
package kankan.wheel.widget;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
