package com.daltalix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.daltalix.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tutorial passed by touch from its welcome to its closing text, each step taking only its own moves. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	private Game game;
	private long downTime;

	@Test
	public void passedByTouch() {
		// the intent of the first Play on the welcome screen and of Help > Tutorial
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class);
		intent.putExtra("gameRestore", false);
		intent.putExtra("tutorialMode", true);
		intent.putExtra("gameMode", 1);
		intent.putExtra("gridSize", 7);
		game = Robolectric.buildActivity(Game.class, intent).setup().get();
		AppTestSupport.idle(1000);
		TutorialOverlay tutorial = game.tutorialController;
		int cell = game.cellSize, left = game.gridOffsetX, top = game.gridTop, size = 8 * cell;
		assertEquals(0, tutorial.step);

		tap(game.viewWidth / 2, game.viewHeight / 2);   // welcome text
		assertStep(1);
		// a straight swipe (a flip) is not taken in the turning step
		String board = game.gridView.serializeBoard();
		swipe(left + size - 20, top + size / 2, left + 40, top + size / 2);
		assertEquals(board, game.gridView.serializeBoard());
		for (int i = 0; i < 4; i++) {   // turn: along the top edge, right to left
			assertEquals(1, tutorial.step);
			swipe(left + size - 30, top + cell / 2, left + 30, top + cell / 2);
		}
		assertStep(2);
		for (int i = 0; i < 4; i++) {   // flip: straight across the middle
			assertEquals(2, tutorial.step);
			swipe(left + size - 20, top + size / 2, left + 40, top + size / 2);
		}
		assertStep(3);
		// a turn is not taken in the moving step
		board = game.gridView.serializeBoard();
		swipe(left + size - 30, top + size - cell / 2, left + 30, top + size - cell / 2);
		assertEquals(board, game.gridView.serializeBoard());
		assertEquals(3, tutorial.step);
		// move: slide the piece five columns right, six left and one right
		int x = game.currentShapeView.left + cell / 2, y = game.footerTop + cell / 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int k : new int[] { 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, -1, 0 }) {
			AppTestSupport.idle(20);
			touch(MotionEvent.ACTION_MOVE, x + k * cell, y);
		}
		touch(MotionEvent.ACTION_UP, x, y);
		assertStep(4);
		// swap: double tap, twice
		int[] shapes = { game.currentShapeView.mask, game.nextShapeView.mask };
		doubleTap(game.currentShapeView.left + cell / 2, game.footerTop + cell / 2);
		AppTestSupport.settle(game);
		assertEquals(shapes[1], game.currentShapeView.mask);
		assertEquals(shapes[0], game.nextShapeView.mask);
		assertEquals(4, tutorial.step);
		doubleTap(game.currentShapeView.left + cell / 2, game.footerTop + cell / 2);
		assertStep(5);
		for (int step = 5; step <= 7; step++) {   // launch: fling up, three pieces
			assertEquals(step, tutorial.step);
			flingUp(game.currentShapeView.left + cell, game.footerTop + cell * 3 / 2);
			assertStep(step + 1);
		}
		assertFalse(game.isFinishing());
		AppTestSupport.key(game, KeyEvent.KEYCODE_BACK);   // closing text: Back, as a tap, goes to the menu
		AppTestSupport.idle(100);
		assertEquals(9, tutorial.step);
		assertTrue(game.isFinishing());
	}

	private void assertStep(int step) {
		AppTestSupport.settle(game);
		AppTestSupport.idle(1500);   // the step's text fades in
		assertEquals(step, game.tutorialController.step);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		game.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		AppTestSupport.idle(50);
		touch(MotionEvent.ACTION_UP, x, y);
		AppTestSupport.idle(400);
	}

	private void doubleTap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		AppTestSupport.idle(40);
		touch(MotionEvent.ACTION_UP, x, y);
		AppTestSupport.idle(80);
		touch(MotionEvent.ACTION_DOWN, x, y);
		AppTestSupport.idle(10);   // the app times the second tap on the wall clock (300 ms)
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void swipe(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++) {
			AppTestSupport.idle(60);
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		AppTestSupport.idle(60);
		touch(MotionEvent.ACTION_UP, x1, y1);
		AppTestSupport.settle(game);
	}

	private void flingUp(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 3; i++) {
			AppTestSupport.idle(10);
			touch(MotionEvent.ACTION_MOVE, x, y - 50 * i);
		}
		touch(MotionEvent.ACTION_UP, x, y - 160);
	}
}
