// Stand-in for the android-wheel library (kankan.wheel.widget): a small vertical wheel. It draws
// visibleItems texts of its adapter with the current item in the middle and the shadow drawable
// over them. A touch drag turns it one item per item height of vertical travel (up = next item),
// scroll(items, ms) turns it item by item over ms; both tell the scrolling listeners when they
// start and settle, and every change of the current item is told to the changing listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {

	private ArrayWheelAdapter<?> adapter;
	private int visibleItems = 5;
	private int currentItem;
	private Drawable shadow;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private boolean scrolling;
	private float downY;
	private int downItem;
	private int scrollTarget;
	private int stepMillis;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable scrollStep = new Runnable() {
		public void run() {
			if (currentItem != scrollTarget) {
				setCurrentItem(currentItem + (scrollTarget > currentItem ? 1 : -1));
			}
			if (currentItem != scrollTarget) {
				handler.postDelayed(this, stepMillis);
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		invalidateWheel(false);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		invalidateWheel(true);
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Makes index the current item; an index outside the adapter's items is ignored. */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= itemsCount() || index == currentItem) return;
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			l.onChanged(this, old, index);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		if (listener != null) changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		if (listener != null) scrollingListeners.add(listener);
	}

	/** Turns the wheel by items (stopping at the first and last item), one item at a time over time ms. */
	public void scroll(int items, int time) {
		handler.removeCallbacks(scrollStep);
		startScrolling();
		scrollTarget = clamp(currentItem + items);
		int steps = Math.abs(scrollTarget - currentItem);
		stepMillis = steps == 0 ? 0 : time / steps;
		handler.postDelayed(scrollStep, stepMillis);
	}

	/** Measures and redraws, e.g. after the adapter's texts or colours changed (there are no caches to clear). */
	public void invalidateWheel(boolean clearCaches) {
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0) return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			handler.removeCallbacks(scrollStep);
			downY = event.getY();
			downItem = currentItem;
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			startScrolling();
			setCurrentItem(clamp(downItem + (int) ((downY - event.getY()) / getItemHeight())));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			finishScrolling();
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		if (adapter != null) {
			paint.setTextSize(adapter.getTextSize());
			for (int i = 0; i < adapter.getItemsCount(); i++) {
				width = Math.max(width, paint.measureText(adapter.getItemText(i).toString()));
			}
		}
		setMeasuredDimension(resolveSize((int) Math.ceil(width), widthMeasureSpec),
				resolveSize(textItemHeight() * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter != null) {
			int itemHeight = getItemHeight();
			paint.setTextSize(adapter.getTextSize());
			float baseline = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f;
			for (int i = -(visibleItems / 2); i <= visibleItems / 2; i++) {
				int index = currentItem + i;
				if (index < 0 || index >= adapter.getItemsCount()) continue;
				paint.setColor(adapter.getTextColor(index));
				canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f, baseline + i * itemHeight, paint);
			}
		}
		if (shadow != null) {
			shadow.setBounds(0, 0, getWidth(), getHeight());
			shadow.draw(canvas);
		}
	}

	private void startScrolling() {
		if (scrolling) return;
		scrolling = true;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			l.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		if (!scrolling) return;
		scrolling = false;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			l.onScrollingFinished(this);
		}
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int clamp(int index) {
		return Math.max(0, Math.min(itemsCount() - 1, index));
	}

	/** The height of one item: the laid-out height shared by the visible items, else from the text size. */
	private int getItemHeight() {
		return getHeight() > 0 ? Math.max(1, getHeight() / visibleItems) : textItemHeight();
	}

	private int textItemHeight() {
		int textSize = adapter == null ? 24 : adapter.getTextSize();
		return Math.max(1, textSize * 3 / 2);
	}
}
