/*
 * Tests BoardView's piece placement, line clearing and no-room check on an 8x8 board built with
 * GameTest's row helpers, calling the view's methods directly instead of going through input. Two
 * helpers rewrite the 64-character board string: turn rotates it and set changes one cell. Each
 * test starts a mode-7 game and reads the outcome from serializeBoard, gameState and scoreDelta.
 */
package com.daltalix.game;

import static com.daltalix.game.GameTest.CHECKER;
import static com.daltalix.game.GameTest.EMPTY_ROW;
import static com.daltalix.game.GameTest.rows;
import static com.daltalix.game.GameTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardViewTest {

	/** The board turned a quarter turn clockwise k times. */
	static String turn(String board, int k) {
		// Each pass builds the rotated string row by row, with new cell (i, j) taken from old cell
		// (7 - j, i); so new index 0 comes from old index 56, the bottom-left corner.
		for (; k > 0; k--) {
			StringBuilder turned = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					turned.append(board.charAt(8 * (7 - j) + i));
				}
			}
			board = turned.toString();
		}
		return board;
	}

	/**
	 * Index 8 * i + j is row i, column j counted from the top-left, so set(CHECKER, 7, 2, '0')
	 * empties the third cell of the bottom row.
	 */
	static String set(String board, int i, int j, char c) {
		return board.substring(0, 8 * i + j) + c + board.substring(8 * i + j + 1);
	}

	@Test
	public void settleStopsAtShallowestGapOrMissesOrFails() {
		Game game = start(7);
		BoardView view = game.gridView;
		PuzzleView piece = game.currentShapeView;
		// an L ("10" over "11") under columns 2 and 3: column 3 is hit first
		view.loadBoard(rows("00100000", EMPTY_ROW, "00010000", EMPTY_ROW, EMPTY_ROW));
		piece.setShape(1, 1, 11, 2, false);
		view.settlePiece();
		assertEquals(4, game.gameState);
		assertEquals(rows("00100000", EMPTY_ROW, "00110000", "00110000", EMPTY_ROW), view.serializeBoard());

		String board = view.serializeBoard();
		piece.setShape(1, 1, 11, 6, false);
		// In column 6 nothing stops the piece, so the board stays as it was, the state becomes 5,
		// and clearing then scores -100.
		view.settlePiece();
		assertEquals(5, game.gameState);
		assertEquals(board, view.serializeBoard());
		view.clearLines();
		assertEquals(-100, game.scoreDelta);

		// no fit: retried once, then the game is over
		view.loadBoard(rows("10000000"));
		piece.setShape(0, 0, 1, 0, false);
		view.settlePiece();
		// The first failed settle only puts the state back to 0; the second one ends the game with
		// state 20.
		assertEquals(0, game.gameState);
		view.settlePiece();
		assertEquals(20, game.gameState);
	}

	@Test
	public void fullLinesClearInEveryOrientationAndEmptiedBoardGivesBonus() {
		Game game = start(7);
		BoardView view = game.gridView;
		// row 6 full: the cell below it moves up into it, the rest stays
		String before = rows("00000100", EMPTY_ROW, EMPTY_ROW, "11111111", "00100000");
		String after = rows("00000100", EMPTY_ROW, EMPTY_ROW, "00100000", EMPTY_ROW);
		// Rotating both the input and the expected board runs the same single-line clear against
		// each of the four edges, and each run scores 50.
		for (int k = 0; k < 4; k++) {
			view.loadBoard(turn(before, k));
			game.gameState = 4;
			view.clearLines();
			assertEquals("turn " + k, turn(after, k), view.serializeBoard());
			assertEquals(50, game.scoreDelta);
		}

		// Here the last column and the bottom row are both full. Clearing scores 150 for the two
		// lines plus 1000 more, and one filled cell remains.
		view.loadBoard("00000001".repeat(7) + "11111111");
		view.clearLines();
		assertEquals(150 + 1000, game.scoreDelta);
		assertEquals(1, view.serializeBoard().replace("0", "").length());
	}

	@Test
	public void noRoomWhenNeitherPieceFitsFromAnyEdge() {
		Game game = start(7);
		BoardView view = game.gridView;
		view.loadBoard(CHECKER);
		game.currentShapeView.setShape(1, 1, 15, 0, false);
		game.nextShapeView.setShape(1, 1, 15, 0, false);
		assertTrue(view.noRoomForPiece());

		game.nextShapeView.setShape(0, 0, 1, 0, false);
		assertFalse(view.noRoomForPiece());

		game.nextShapeView.setShape(1, 1, 15, 0, false);
		// Emptying (7, 2) and (6, 1) leaves rows 6-7, columns 1-2 all empty, because the other two
		// cells of that block are already empty in CHECKER; the 2x2 piece then fits.
		view.loadBoard(set(set(CHECKER, 7, 2, '0'), 6, 1, '0'));
		assertFalse(view.noRoomForPiece());
	}
}
