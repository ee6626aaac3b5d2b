package com.daltalix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.daltalix.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A challenge level is played through all its shapes; the splash and next level follow. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

	// the top row full but for its last cell: a launched shape lands below it or misses, and
	// clears no line
	private static final String ROOF = "11111110" + "00000000000000000000000000000000000000000000000000000000";

	@Test
	public void usingAllShapesShowsSplashAndNextLevel() {
		Game game = AppTestSupport.startGame(AppTestSupport.gameIntent(6, 7, 0));
		LevelBoard level = game.challengeManager;
		assertEquals(1, level.level);
		assertEquals("Level: 1", game.levelView.getText().toString());
		assertEquals(4, filledCells(game));   // the level's blocks around the cavity
		String shapes = level.encode();

		for (int shape = 1; shape <= 8; shape++) {
			assertEquals(shape, level.step);
			int[] info = level.getCellInfo(shape);
			assertEquals(info[2], game.currentShapeView.mask);
			assertEquals(View.GONE, game.splashView.getVisibility());
			game.gridView.loadBoard(ROOF);
			AppTestSupport.key(game, KeyEvent.KEYCODE_BUTTON_A);
			AppTestSupport.settle(game);
		}
		assertEquals(View.VISIBLE, game.splashView.getVisibility());
		String text = game.splashView.getText().toString();
		assertTrue(text, text.startsWith("Level 1 complete!\n\nBonus: 50\nScore: " + game.getScore() + "\n\nNext level: 6 blocks"));
		assertEquals(0, level.step);

		game.splashView.performClick();
		AppTestSupport.settle(game);
		assertEquals(View.GONE, game.splashView.getVisibility());
		assertEquals(2, level.level);
		assertEquals(1, level.step);
		assertEquals("Level: 2", game.levelView.getText().toString());
		assertEquals(6, filledCells(game));
		assertNotEquals(shapes, level.encode());
		assertEquals(level.getCellInfo(1)[2], game.currentShapeView.mask);
	}

	private static int filledCells(Game game) {
		return game.gridView.serializeBoard().replace("0", "").length();
	}
}
