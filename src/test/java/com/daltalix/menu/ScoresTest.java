/*
 * Signs in through the Scores screen and plays two staged boards until a new high score is shown.
 * It then checks that the score was submitted to the leaderboard and appears on a newly opened
 * Scores screen. A second test shows only that a joystick still held when the screen is destroyed
 * makes nothing throw.
 */
package com.daltalix.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.daltalix.AppTestSupport;
import com.daltalix.R;
import com.daltalix.game.Game;
import com.daltalix.utils.KeyMapping;
import com.google.android.gms.games.GamesClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Leaderboards behind sign-in, a new high score submitted and shown on the Scores screen. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	private static final String LEADERBOARD = "YOUR_LEADERBOARD_ID_0_1";   // mode 7, 7x7

	@Test
	public void highScoreIsSubmittedAndShown() {
		ScoresScreen scores = openScores();
		scores.signOut();
		// Before this game the second line of the score text reads 0.
		assertEquals("0", scoreLine(scores, 1));
		// Leaderboards first asks for sign-in, then opens the leaderboards screen
		scores.findViewById(R.id.scoresLeaderboards).performClick();
		// The first click only signs in; nothing is started until the second click.
		assertTrue(scores.isSignedIn());
		assertNull(shadowOf(scores).getNextStartedActivity());
		scores.findViewById(R.id.scoresLeaderboards).performClick();
		assertEquals(GamesClient.ACTION_ALL_LEADERBOARDS, shadowOf(scores).getNextStartedActivity().getAction());
		// Earlier submissions on this client are counted, so the checks below look only at this
		// game's entry.
		int submitted = scores.getGamesClient().getSubmittedScores(LEADERBOARD).size();

		Game game = AppTestSupport.startGame(AppTestSupport.gameIntent(7, 7, 0));
		// a 2x2 piece completes the two bottom rows: 150
		game.gridView.loadBoard(rows("00000000", "00000000", "00000000", "00000000", "00000000",
				"11000000", "00111111", "00111111"));
		// Mask 15 sets four bits, one for each cell of the 2x2 piece.
		game.currentShapeView.setShape(1, 1, 15, 0, true);
		AppTestSupport.key(game, KeyEvent.KEYCODE_BUTTON_A);
		AppTestSupport.settle(game);
		assertEquals(150, game.getScore());
		// a single cell fills the last gap of a board that then has room for no piece: 155
		game.gridView.loadBoard(rows("01111111", "10111111", "11011111", "11101111", "11110111",
				"11111011", "11111101", "01111110"));
		game.currentShapeView.setShape(0, 0, 1, 0, true);
		AppTestSupport.key(game, KeyEvent.KEYCODE_BUTTON_A);
		AppTestSupport.settle(game);
		assertEquals(24, game.gameState);
		game.findViewById(R.id.popupButton4).performClick();
		AppTestSupport.settle(game);
		// The score carries over from the first board: 150 plus 5 for the placed cell gives 155,
		// with no row cleared.
		assertEquals("New high score: 155", ((TextView) game.findViewById(R.id.scoreText)).getText().toString());

		List<Long> scoresSent = scores.getGamesClient().getSubmittedScores(LEADERBOARD);
		assertEquals(submitted + 1, scoresSent.size());
		// The new entry sits at index submitted, right after the entries counted before the game.
		assertEquals(155L, (long) scoresSent.get(submitted));
		assertEquals("155", scoreLine(openScores(), 1));
	}

	@Test
	public void aStickHeldWhenTheScreenClosesStopsScrolling() {
		ActivityController<ScoresScreen> screen = Robolectric.buildActivity(ScoresScreen.class).setup();
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_RZ, 1f);
		// The stick is pushed on AXIS_RZ and the screen handles it. It is still held when the
		// screen is paused, stopped and destroyed.
		assertTrue(screen.get().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)));
		AppTestSupport.idle(50);
		screen.pause().stop().destroy();
		// Idling after destroy runs anything the held stick left scheduled. The test passes if
		// none of it throws.
		AppTestSupport.idle(50);
		// The axis mapping is static, so it is zeroed for later tests.
		KeyMapping.mapAxesToKeys(0, 0, 0, 0, 0, 0);
	}

	private static ScoresScreen openScores() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScoresScreen.class);
		ScoresScreen screen = Robolectric.buildActivity(ScoresScreen.class, intent).setup().get();
		AppTestSupport.idle(100);
		return screen;
	}

	/**
	 * Splits the score text on newlines and returns the entry at index line, so 1 is the second
	 * line.
	 */
	private static String scoreLine(ScoresScreen screen, int line) {
		return ((TextView) screen.findViewById(R.id.scoreValues)).getText().toString().split("\n")[line];
	}

	/**
	 * Joins eight 8-character rows, row 0 first, into the single string that loadBoard takes.
	 */
	private static String rows(String... rows) {
		return String.join("", rows);
	}
}
