package com.daltalix.game;

import static android.content.Context.MODE_PRIVATE;
import static com.daltalix.AppTestSupport.gameIntent;
import static com.daltalix.AppTestSupport.idle;
import static com.daltalix.AppTestSupport.key;
import static com.daltalix.AppTestSupport.settle;
import static com.daltalix.AppTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daltalix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	static final String EMPTY_ROW = "00000000";

	/** An 8x8 board (grid 7) from its rows, top first, in loadBoard's format. */
	static String rows(String... rows) {
		StringBuilder board = new StringBuilder();
		for (int i = rows.length; i < 8; i++) {
			board.append(EMPTY_ROW);
		}
		return board.append(String.join("", rows)).toString();
	}

	/** Cell (i, j) filled when i + j is odd: no full line, and no piece fits in from any edge. */
	static final String CHECKER = rows("01010101", "10101010", "01010101", "10101010",
			"01010101", "10101010", "01010101", "10101010");

	static Game start(int mode) {
		return startGame(gameIntent(mode, 7, 0));
	}

	static void setBoard(Game game, String board) {
		game.gridView.loadBoard(board);
		game.gridView.refresh();
	}

	/** Makes the current piece one cell in the given column and the next a 2x2 square. */
	static void pieces(Game game, int slot) {
		game.currentShapeView.setShape(0, 0, 1, slot, true);
		game.nextShapeView.setShape(1, 1, 15, 0, true);
	}

	/** Launches a one-cell piece in the column by the launch key and waits for the result. */
	static void launch(Game game, int slot) {
		pieces(game, slot);
		key(game, KeyEvent.KEYCODE_BUTTON_A);
		settle(game);
	}

	static String board(Game game) {
		return game.gridView.serializeBoard();
	}

	/** Launches into a board with no room left; the game waits at the popup with only finish. */
	static void playToGameOver(Game game) {
		setBoard(game, CHECKER);
		launch(game, 1);
		assertEquals(24, game.gameState);
		assertTrue(game.popupVisible);
		assertEquals(View.GONE, game.findViewById(R.id.popupButton1).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.popupButton3).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.popupButton4).getVisibility());
		game.findViewById(R.id.popupButton4).performClick();
		idle(1000);
	}

	@Test
	public void keysTurnBoardLaunchesLandAndClearAndNoRoomEndsGame() {
		Game game = start(7);
		// the popup during play offers exit, save & options and info, not finish
		key(game, KeyEvent.KEYCODE_MENU);
		assertTrue(game.popupVisible);
		assertEquals(View.VISIBLE, game.findViewById(R.id.popupButton1).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.popupButton4).getVisibility());
		key(game, KeyEvent.KEYCODE_BACK);
		setBoard(game, rows("10000000"));
		key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		settle(game);
		assertEquals("10000000" + "0".repeat(56), board(game));
		key(game, KeyEvent.KEYCODE_DPAD_UP);
		settle(game);
		assertEquals(rows("10000000"), board(game));

		setBoard(game, rows("00011000", "11100111"));
		launch(game, 4);
		assertEquals(rows("00011000", "11101111"), board(game));
		assertEquals(5, game.getScore());
		launch(game, 3);
		assertEquals(rows("00011000", EMPTY_ROW), board(game));
		assertEquals(55, game.getScore());
		assertEquals("Score: 55", game.scoreView.getText().toString());

		playToGameOver(game);
		assertEquals(20, game.gameState);
		View end = game.findViewById(R.id.endGameScreen);
		assertEquals(View.VISIBLE, end.getVisibility());
		assertTrue(((TextView) end.findViewById(R.id.scoreText)).getText().toString().endsWith(" 60"));
		assertEquals(View.GONE, end.findViewById(R.id.tweetScoreFrame).getVisibility());
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle(10);
	}

	/** Drags a finger over the game's overlay from (x, y) by (dx, dy) cells. */
	static void drag(Game game, float x, float y, float dx, float dy) {
		float cell = game.cellSize;
		touch(game.backgroundView, MotionEvent.ACTION_DOWN, x, y);
		touch(game.backgroundView, MotionEvent.ACTION_MOVE, x + dx * cell / 2, y + dy * cell / 2);
		touch(game.backgroundView, MotionEvent.ACTION_MOVE, x + dx * cell, y + dy * cell);
		touch(game.backgroundView, MotionEvent.ACTION_UP, x + dx * cell, y + dy * cell);
		settle(game);
	}

	/** Drags over the current piece by dx, dy cells. */
	static void dragPiece(Game game, float dx, float dy) {
		PuzzleView piece = game.currentShapeView;
		drag(game, piece.left + game.cellSize / 2f, piece.top + game.cellSize / 2f, dx, dy);
	}

	@Test
	public void swipeTurnsBoardSlideMovesPieceFlingAndSpecialKeySwap() {
		RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", MODE_PRIVATE).edit()
				.putInt("doubleTapAction", 2).commit();
		Game game = start(7);
		setBoard(game, rows("10000000"));
		// along the top edge to the right: a quarter turn clockwise
		drag(game, game.gridOffsetX + game.cellSize, game.gridTop + game.cellSize / 2f, 5, 0);
		assertEquals("10000000" + "0".repeat(56), board(game));

		pieces(game, 1);
		dragPiece(game, 2, 0);
		assertEquals(3, game.currentShapeView.slot);

		// a fling down swaps with the next piece, and so does the special key
		dragPiece(game, 0, 2);
		assertEquals(15, game.currentShapeView.mask);
		assertEquals(1, game.nextShapeView.mask);
		key(game, KeyEvent.KEYCODE_BUTTON_Y);
		settle(game);
		assertEquals(1, game.currentShapeView.mask);
		assertEquals(15, game.nextShapeView.mask);
		// a double tap on the piece swaps (double-tap action 2 from the options)
		PuzzleView piece = game.currentShapeView;
		float x = piece.left + game.cellSize / 2f, y = piece.top + game.cellSize / 2f;
		for (int i = 0; i < 4; i++) {
			touch(game.backgroundView, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y);
			idle(40);
		}
		settle(game);
		assertEquals(15, game.currentShapeView.mask);

		// a fling up from below the piece launches it
		setBoard(game, rows("10000000", "00000000"));
		pieces(game, 0);
		drag(game, piece.left + game.cellSize / 2f, piece.top + game.cellSize * 1.5f, 0, -2);
		assertEquals(rows("10000000", "10000000"), board(game));
	}

	@Test
	public void modeRules() {
		// mode 4: no flip key; a launch lands and the board flips over, so does a swap; a piece
		// on the other side is refused
		Game game = start(4);
		setBoard(game, rows("10000000"));
		key(game, KeyEvent.KEYCODE_DPAD_UP);
		settle(game);
		assertEquals(rows("10000000"), board(game));
		setBoard(game, rows("00000001", "00000000"));
		pieces(game, 7);
		game.currentShapeView.highlighted = game.gridView.flipped;
		boolean side = game.gridView.flipped;
		key(game, KeyEvent.KEYCODE_BUTTON_A);
		settle(game);
		assertEquals(rows("10000000", "10000000"), board(game));
		assertNotEquals(side, game.gridView.flipped);
		assertEquals(5, game.getScore());
		key(game, KeyEvent.KEYCODE_BUTTON_Y);
		settle(game);
		assertEquals(rows("00000001", "00000001"), board(game));
		assertEquals(side, game.gridView.flipped);
		assertEquals(side, game.currentShapeView.highlighted);
		setBoard(game, rows("10000000", "00000000"));
		pieces(game, 0);
		game.currentShapeView.highlighted = !game.gridView.flipped;
		key(game, KeyEvent.KEYCODE_BUTTON_A);
		settle(game);
		assertEquals(rows("10000000", "00000000"), board(game));
		assertEquals(5, game.getScore());

		// mode 5: a landing adds one more cell
		game = start(5);
		setBoard(game, rows("10000000", "00000000"));
		launch(game, 0);
		assertEquals(3, board(game).replace("0", "").length());

		// mode 2: the piece does not slide
		game = start(2);
		pieces(game, 1);
		dragPiece(game, 2, 0);
		assertEquals(1, game.currentShapeView.slot);
	}
}
