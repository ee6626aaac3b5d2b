/*
 * Checks that a multi-line clear is counted in the static AchievementSync.store before sign-in and
 * reaches the games client after it. The welcome screen is created and signed out first so that
 * the store exists. launchIntoGap then stages a board and launches a piece. The Scores screen's
 * sign-in pushes the count already kept, and a later clear made while signed in is pushed by the
 * game itself.
 */
package com.daltalix.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.daltalix.AppTestSupport;
import com.daltalix.R;
import com.daltalix.game.Game;
import com.daltalix.utils.AchievementSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A multi-line clear is kept locally and reaches the games client once signed in. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

	private static final String THREE_LINES = "YOUR_ACHIEVEMENT_ID_LINES_7_3", FOUR_LINES = "YOUR_ACHIEVEMENT_ID_LINES_7_4";

	@Test
	public void lineClearIsKeptAndPushedAfterSignIn() {
		// The store is static, so it is nulled here; the assert below then shows that the welcome
		// screen created it, not an earlier test.
		AchievementSync.store = null;
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class,
				new Intent(RuntimeEnvironment.getApplication(), WelcomeScreen.class)).setup().get();
		welcome.signOut();
		AppTestSupport.idle(300);
		assertNotNull(AchievementSync.store);

		Game game = AppTestSupport.startGame(AppTestSupport.gameIntent(7, 7, 0));
		launchIntoGap(game, 3);
		assertEquals(300, game.getScore());
		assertEquals(1, AchievementSync.store.getInt(THREE_LINES, 0));   // kept, not yet pushed

		ScoresScreen scores = Robolectric.buildActivity(ScoresScreen.class,
				new Intent(RuntimeEnvironment.getApplication(), ScoresScreen.class)).setup().get();
		scores.findViewById(R.id.scoresGoogleGames).performClick();   // signs in
		assertTrue(scores.getGamesClient().getUnlockedAchievements().contains(THREE_LINES));
		// The kept count moves from 1 to 2 once the client reports the achievement as unlocked.
		assertEquals(2, AchievementSync.store.getInt(THREE_LINES, 0));

		// signed in, the game pushes a new one at once
		launchIntoGap(game, 4);
		assertTrue(game.getGamesClient().getUnlockedAchievements().contains(FOUR_LINES));
		assertEquals(2, AchievementSync.store.getInt(FOUR_LINES, 0));
	}

	/** Launches a one-column piece of the given height into a gap that completes as many rows. */
	private static void launchIntoGap(Game game, int lines) {
		// The board is 8 rows of 8 cells, row 0 first. For lines = 3, rows 0 to 3 are empty and
		// row 4 holds one cell at column 0. Rows 5 to 7 are full except at column 0, which leaves
		// a gap three cells deep, capped by that one cell.
		StringBuilder board = new StringBuilder();
		for (int row = 0; row < 8; row++) {
			board.append(row < 7 - lines ? "00000000" : row == 7 - lines ? "10000000" : "01111111");
		}
		game.gridView.loadBoard(board.toString());
		// The mask (1 << lines) - 1 sets the low lines bits, so 3 gives 7: one cell for each row
		// of the gap.
		game.currentShapeView.setShape(0, lines - 1, (1 << lines) - 1, 0, true);
		AppTestSupport.key(game, KeyEvent.KEYCODE_BUTTON_A);
		AppTestSupport.settle(game);
	}
}
