/*
 * Plays puzzle 0 of mode 3 with cleared preferences: the info text, one launch, an undo by tapping
 * the shape panel, then the two launches that solve it. It then checks the solved flag stored
 * under secpuzzles and the result code 51 of the Next puzzle button. Last, it checks that the info
 * text stays hidden when puzzle 1 starts afterwards.
 */
package com.daltalix.game;

import static android.content.Context.MODE_PRIVATE;
import static com.daltalix.AppTestSupport.gameIntent;
import static com.daltalix.AppTestSupport.idle;
import static com.daltalix.AppTestSupport.key;
import static com.daltalix.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daltalix.R;
import com.daltalix.utils.IntArrayCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

	/**
	 * Slides the current piece by the column difference, asserts it arrived, then launches it with
	 * the launch key and waits until the queue is empty.
	 */
	private static void slideAndLaunch(Game game, int slot) {
		GameTest.dragPiece(game, slot - game.currentShapeView.slot, 0);
		assertEquals(slot, game.currentShapeView.slot);
		key(game, KeyEvent.KEYCODE_BUTTON_A);
		settle(game);
	}

	@Test
	public void puzzleZeroUndoesToAnEarlierShapeAndIsSolved() {
		// Clearing both preference files makes the info text count as first-time and starts the
		// solved flags from nothing.
		RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", MODE_PRIVATE).edit().clear().commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("GameScores", MODE_PRIVATE).edit().clear().commit();
		// The activity is built directly, not with startGame, because startGame would close the
		// info text before it could be checked.
		Game game = Robolectric.buildActivity(Game.class, gameIntent(3, 7, 0)).setup().get();
		idle(500);
		// the info text shows the first time only
		assertEquals(View.VISIBLE, game.splashView.getVisibility());
		game.splashView.performClick();
		String start = game.gridView.serializeBoard();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.puzzlegrid0), start);
		assertEquals(1, game.currentShapeView.columns);   // shape 18, the square

		slideAndLaunch(game, 0);
		assertEquals(2, game.currentShapeView.columns);   // shape 8 is next
		// a tap on the first shape in the panel goes back to it and to its board
		PuzzleBoard panel = game.puzzleBoard;
		// A touch two pixels inside the panel's origin hits its first shape; the extra idle gives
		// the app time after the tap before settle polls the queue.
		GameTest.touch(game.backgroundView, MotionEvent.ACTION_DOWN, panel.originX + 2, panel.originY + 2);
		GameTest.touch(game.backgroundView, MotionEvent.ACTION_UP, panel.originX + 2, panel.originY + 2);
		idle(400);
		settle(game);
		assertEquals(start, game.gridView.serializeBoard());
		assertEquals(1, game.currentShapeView.columns);

		slideAndLaunch(game, 0);
		slideAndLaunch(game, 5);
		assertEquals(22, game.gameState);
		assertEquals("Puzzle solved!", ((TextView) game.findViewById(R.id.scoreText)).getText().toString());
		// The solved flags are decoded with IntArrayCodec from the GameScores entry, and index 0
		// is puzzle 0.
		int[] solved = IntArrayCodec.fromEncodedString(game.getSharedPreferences("GameScores", MODE_PRIVATE)
				.getString("secpuzzles", ""), "secpuzzles");
		assertEquals(1, solved[0]);
		TextView next = (TextView) game.findViewById(R.id.replayGame);
		assertEquals("Next puzzle", next.getText().toString());
		next.performClick();
		assertTrue(game.isFinishing());
		assertEquals(51, org.robolectric.Shadows.shadowOf(game).getResultCode());

		// The info text was already closed once, so it is not shown again for puzzle 1.
		Game again = Robolectric.buildActivity(Game.class, gameIntent(3, 7, 1)).setup().get();
		idle(500);
		assertFalse(again.splashView.getVisibility() == View.VISIBLE);
	}
}
