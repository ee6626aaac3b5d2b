/*
 * Tests the game's save in the GameSave preferences. Leaving with the back key, or stopping the
 * activity, stores the board, the score and both pieces, and a start with gameRestore set brings
 * them back. A finished game clears the save. A secgrid value changed in one character is not
 * accepted: the load starts a new board with score 0.
 */
package com.daltalix.game;

import static android.content.Context.MODE_PRIVATE;
import static com.daltalix.AppTestSupport.gameIntent;
import static com.daltalix.AppTestSupport.idle;
import static com.daltalix.AppTestSupport.key;
import static com.daltalix.AppTestSupport.startGame;
import static com.daltalix.game.GameTest.board;
import static com.daltalix.game.GameTest.launch;
import static com.daltalix.game.GameTest.playToGameOver;
import static com.daltalix.game.GameTest.rows;
import static com.daltalix.game.GameTest.setBoard;
import static com.daltalix.game.GameTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SaveRestoreTest {

	/**
	 * Launching one cell into column 4 fills the gap in the lower row without making a full line,
	 * which leaves a score of 5 to save.
	 */
	static final String BOARD = rows("00011000", "11100111");

	/** The intent the play menu's Load sends. */
	static Game load() {
		Intent intent = gameIntent(7, 7, 0);
		intent.putExtra("gameRestore", true);
		return startGame(intent);
	}

	@Test
	public void backSavesLoadRestoresAndFinishedGameClearsSave() {
		Game game = start(7);
		setBoard(game, BOARD);
		launch(game, 4);
		// Both pieces are set just before leaving, so the save must take their current columns,
		// rows, mask and slot; the distinct values also show whether current and next were
		// swapped.
		game.currentShapeView.setShape(1, 2, 43, 3, true);
		game.nextShapeView.setShape(2, 1, 60, 2, true);
		String board = board(game);
		key(game, KeyEvent.KEYCODE_BACK);
		assertTrue(game.isFinishing());
		SharedPreferences save = game.getSharedPreferences("GameSave", MODE_PRIVATE);
		assertTrue(save.getBoolean("gameSaved", false));

		Game loaded = load();
		assertEquals(board, board(loaded));
		assertEquals(5, loaded.getScore());
		PuzzleView current = loaded.currentShapeView, next = loaded.nextShapeView;
		assertEquals("1 2 43 3 2 1 60 2", current.columns + " " + current.rows + " " + current.mask + " "
				+ current.slot + " " + next.columns + " " + next.rows + " " + next.mask + " " + next.slot);

		playToGameOver(loaded);
		assertFalse(save.getBoolean("gameSaved", true));
		assertEquals("", save.getString("secgrid", null));
	}

	@Test
	public void stopSavesAndTamperedSaveComesBackAsNewBoardWithScoreZero() {
		// The activity is built by hand so the controller stays available for pause and stop; the
		// info text is closed only if it shows.
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class, gameIntent(7, 7, 0)).setup();
		Game game = controller.get();
		idle(500);
		if (game.splashView.getVisibility() == View.VISIBLE) {
			game.splashView.performClick();
		}
		setBoard(game, BOARD);
		launch(game, 4);
		controller.pause().stop();
		SharedPreferences save = game.getSharedPreferences("GameSave", MODE_PRIVATE);
		assertTrue(save.getBoolean("gameSaved", false));
		String signed = save.getString("secgrid", "");
		// Character 20 of the stored secgrid value flips between '0' and '1'. The length stays the
		// same, so only the content differs from what the game wrote.
		char cell = signed.charAt(20);
		save.edit().putString("secgrid", signed.substring(0, 20) + (cell == '0' ? '1' : '0') + signed.substring(21)).commit();

		Game loaded = load();
		assertEquals(0, loaded.getScore());
		assertNotEquals(board(game), board(loaded));
		// The rejected save gives a fresh board with a single filled cell, not the saved board.
		assertEquals(1, board(loaded).replace("0", "").length());
	}
}
