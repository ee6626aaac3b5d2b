/*
 * Checks that the Play menu's wheels set the extras of the Game intent it starts for a result. It
 * also checks that a solved-puzzle result starts the next puzzle and that the chosen mode and
 * puzzle are saved in GameSettings when the screen closes. All three stores are cleared first, so
 * the wheels start on their first items and grid item 3 shows a locked message in place of Start.
 */
package com.daltalix.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltalix.AppTestSupport;
import com.daltalix.R;
import com.daltalix.game.Game;
import com.daltalix.utils.GameConfig;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayMenuTest {

	@Test
	public void wheelsChooseWhatStartSendsToTheGame() {
		Context context = RuntimeEnvironment.getApplication();
		GameConfig.friendsCode = "0";
		for (String name : new String[] { "GameSettings", "GameScores", "GameSave" }) {
			context.getSharedPreferences(name, 0).edit().clear().commit();
		}
		ActivityController<PlayGameScreen> screen = Robolectric.buildActivity(PlayGameScreen.class).setup();
		PlayGameScreen menu = screen.get();
		WheelView modeWheel = menu.findViewById(R.id.gameModeSpinner);
		WheelView gridWheel = menu.findViewById(R.id.gridSizeSpinner);
		View start = menu.findViewById(R.id.playGameStart);
		View locked = menu.findViewById(R.id.playGameLockedMessage);
		// With the mode wheel on its first item, the puzzle wheels are hidden and Start is shown.
		assertEquals(View.GONE, menu.findViewById(R.id.puzzleSpinnerGroup).getVisibility());
		assertEquals(View.VISIBLE, start.getVisibility());

		// 11x11 is locked in the free version.
		gridWheel.setCurrentItem(3);
		assertEquals(View.VISIBLE, locked.getVisibility());
		assertEquals(View.GONE, start.getVisibility());
		assertEquals(context.getString(R.string.playGameLockedInFree), ((TextView) locked).getText().toString());

		// Turning the mode wheel to puzzles shows the puzzle wheels and allows the free puzzles.
		modeWheel.scroll(1, 200);
		// scroll animates one item over 200 ms. Idling 500 ms lets the animation finish and the
		// screen update its views.
		AppTestSupport.idle(500);
		assertEquals(1, modeWheel.getCurrentItem());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.puzzleSpinnerGroup).getVisibility());
		assertEquals(View.GONE, gridWheel.getVisibility());
		assertEquals(View.VISIBLE, start.getVisibility());
		((WheelView) menu.findViewById(R.id.puzzleNoSpinner)).setCurrentItem(3);

		// Mode item 1 goes out as gameMode 3 and puzzle item 3 as puzzleNo 3. gridSize is 7, even
		// though the grid wheel was left on item 3.
		start.performClick();
		ShadowActivity shadow = shadowOf(menu);
		ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
		assertEquals(1, sent.requestCode);
		assertGame(sent.intent, 3, 7, 3);

		// The game reports the puzzle solved (51): the next free puzzle starts.
		shadow.receiveResult(sent.intent, 51, null);
		// The new request carries puzzleNo 4, one past the solved puzzle.
		assertGame(shadow.getNextStartedActivityForResult().intent, 3, 7, 4);

		// Closing keeps the choice; an instance recreated from saved state closes and keeps it too.
		screen.pause().stop().destroy();
		// create with a non-null Bundle starts the screen as if restored from saved state.
		// Destroying it must not overwrite the saved choice.
		Robolectric.buildActivity(PlayGameScreen.class).create(new Bundle()).destroy();
		SharedPreferences settings = context.getSharedPreferences("GameSettings", 0);
		assertEquals(3, settings.getInt("gameMode", 0));
		assertEquals(4, settings.getInt("puzzleNo", 0));
	}

	/**
	 * puzzleNo defaults to -1, so a missing extra fails the check; gameRestore is checked only for
	 * presence.
	 */
	private static void assertGame(Intent intent, int mode, int grid, int puzzle) {
		assertEquals(Game.class.getName(), intent.getComponent().getClassName());
		assertEquals(mode, intent.getIntExtra("gameMode", 0));
		assertEquals(grid, intent.getIntExtra("gridSize", 0));
		assertEquals(puzzle, intent.getIntExtra("puzzleNo", -1));
		assertTrue(intent.hasExtra("gameRestore"));
	}
}
