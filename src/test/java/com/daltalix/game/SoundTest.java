/*
 * Checks which drop sound a launch plays, reading the game's private soundPool field by
 * reflection. It covers sound type 2, play with GameConfig.soundMuted set, and sound type 0. The
 * soundType setting is written before each start, and the After method clears the mute flag so it
 * does not carry into other tests.
 */
package com.daltalix.game;

import static android.content.Context.MODE_PRIVATE;
import static com.daltalix.game.GameTest.launch;
import static com.daltalix.game.GameTest.rows;
import static com.daltalix.game.GameTest.setBoard;
import static com.daltalix.game.GameTest.start;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.daltalix.R;
import com.daltalix.utils.GameConfig;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	@After
	public void unmute() {
		GameConfig.soundMuted = false;
	}

	/**
	 * Must run before start, as every use here does, for the new game to see the value.
	 */
	static void soundType(int type) {
		RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", MODE_PRIVATE).edit()
				.putInt("soundType", type).commit();
	}

	/**
	 * A null result means the game created no sound pool.
	 */
	static SoundPool soundPool(Game game) throws Exception {
		Field field = Game.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return (SoundPool) field.get(game);
	}

	@Test
	public void launchPlaysDropOfSoundSetUnlessMutedOrOff() throws Exception {
		GameConfig.soundMuted = false;
		soundType(2);
		Game game = start(7);
		setBoard(game, rows("10000000", "00000000"));
		launch(game, 0);
		ShadowSoundPool pool = shadowOf(soundPool(game));
		// Sound type 2 plays drop2, not the plain drop.
		assertTrue(pool.wasResourcePlayed(R.raw.drop2));
		assertFalse(pool.wasResourcePlayed(R.raw.drop));

		// The mute flag is read by the game already running; clearPlayed drops the earlier record
		// so only the second launch is checked.
		GameConfig.soundMuted = true;
		pool.clearPlayed();
		setBoard(game, rows("10000000", "00000000"));
		launch(game, 0);
		assertFalse(pool.wasResourcePlayed(R.raw.drop2));

		GameConfig.soundMuted = false;
		soundType(0);
		game = start(7);
		setBoard(game, rows("10000000", "00000000"));
		launch(game, 0);
		// With sound type 0 the game has no sound pool at all.
		assertNull(soundPool(game));
	}
}
