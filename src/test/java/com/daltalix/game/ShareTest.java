/*
 * Plays a mode-7 game to a score above 100, ends it, and presses the end screen's share button.
 * The test reads the chooser intent Robolectric recorded and takes the send intent inside it. It
 * checks that the send text holds the score between spaces and the 8x8 board size.
 */
package com.daltalix.game;

import static com.daltalix.game.GameTest.launch;
import static com.daltalix.game.GameTest.playToGameOver;
import static com.daltalix.game.GameTest.setBoard;
import static com.daltalix.game.GameTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.daltalix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void shareOnEndScreenSendsScoreText() {
		Game game = start(7);
		// the last column and bottom row filled but for their corner: one launch clears both
		setBoard(game, "00000001".repeat(7) + "11111110");
		launch(game, 7);
		// playToGameOver makes one more launch into CHECKER, so the score is read only after the
		// game has ended.
		playToGameOver(game);
		int score = game.getScore();
		assertTrue(score > 100);
		// The share frame shows here, while after GameTest's game ending at 60 it stays hidden.
		assertEquals(View.VISIBLE, game.findViewById(R.id.tweetScoreFrame).getVisibility());

		game.findViewById(R.id.tweetScore).performClick();
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(" " + score + " ") && text.contains("8x8"));
	}
}
