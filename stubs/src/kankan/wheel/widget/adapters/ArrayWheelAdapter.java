// Stand-in for the android-wheel library (kankan.wheel.widget.adapters): gives a WheelView the
// text of each item of an array (read live, so changes to the array show after invalidateWheel),
// with one text size and one colour per item.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;

public class ArrayWheelAdapter<T> {

	private static final int DEFAULT_TEXT_COLOR = 0xFF101010;

	private final T[] items;
	private int textSize;
	private int[] textColors;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
		this.textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, context.getResources().getDisplayMetrics());
	}

	/** Text size in pixels. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return textSize;
	}

	/** One colour per item, by index; items without one are drawn in dark grey. */
	public void setTextColors(int[] textColors) {
		this.textColors = textColors;
	}

	public int getTextColor(int index) {
		return textColors != null && index < textColors.length ? textColors[index] : DEFAULT_TEXT_COLOR;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		T item = items[index];
		return item == null ? "" : item.toString();
	}
}
