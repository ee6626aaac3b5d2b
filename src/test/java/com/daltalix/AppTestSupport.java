package com.daltalix;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.daltalix.game.Game;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user does: starts screens with the app's own intents, keys, time. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Lets the main looper run for ms milliseconds of app time (frames, animations, posts). */
	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The intent PlayGameScreen.startGame sends for a new game. */
	public static Intent gameIntent(int gameMode, int gridSize, int puzzleNo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class);
		intent.putExtra("gameRestore", (Boolean) null);
		intent.putExtra("gameMode", gameMode);
		intent.putExtra("gridSize", gridSize);
		intent.putExtra("puzzleNo", puzzleNo);
		return intent;
	}

	/** Starts a game, lets it lay out and closes the mode's info text if it shows. */
	public static Game startGame(Intent intent) {
		Game game = Robolectric.buildActivity(Game.class, intent).setup().get();
		idle(500);
		if (game.splashView != null && game.splashView.getVisibility() == View.VISIBLE) {
			game.splashView.performClick();
		}
		return game;
	}

	/** Presses and releases a key, with time for the app between the two as on a device. */
	public static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle(20);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(20);
	}

	/** Waits until the game has played out its queued actions. */
	public static void settle(Game game) {
		for (int i = 0; i < 100 && (game.actionQueue.size() > 0 || game.pendingAction > 0); i++) {
			idle(100);
		}
		idle(300);
	}
}
