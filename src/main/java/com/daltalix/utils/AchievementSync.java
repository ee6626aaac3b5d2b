package com.daltalix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.games.GamesClient;

import java.util.Map;

/**
 * Keeps achievement progress in the app's preferences and pushes what is unlocked to the games
 * client. Each stored id holds 1 while unlocked but not yet pushed and 2 once pushed.
 */
public final class AchievementSync {

	public static SharedPreferences store;

	private static final String ID_PREFIX = "YOUR_ACHIEVEMENT_ID_";

	public static void init(Context context) {
		store = context.getSharedPreferences("GameAchievements", Context.MODE_PRIVATE);
	}

	/** Three, four or five lines cleared at once in a game mode. */
	public static void report(int gameMode, int lines) {
		unlock(ID_PREFIX + "LINES_" + gameMode + "_" + Math.min(lines, 5));
	}

	/** Challenge levels 5, 10 and 20 reached. */
	public static void reportLevel(int level) {
		if (level >= 5) unlock(ID_PREFIX + "LEVEL_5");
		if (level >= 10) unlock(ID_PREFIX + "LEVEL_10");
		if (level >= 20) unlock(ID_PREFIX + "LEVEL_20");
	}

	/** The board was emptied. */
	public static void reset() {
		unlock(ID_PREFIX + "EMPTY_BOARD");
	}

	/** A game ended: counts finished games, ten of them unlock an achievement. */
	public static void update() {
		if (store == null) return;
		int games = store.getInt("gamesFinished", 0) + 1;
		store.edit().putInt("gamesFinished", games).commit();
		if (games >= 10) unlock(ID_PREFIX + "GAMES_10");
	}

	/** Pushes every unlocked achievement. */
	public static void sync(GamesClient client) {
		push(client, 2);
	}

	/** Pushes the achievements unlocked since the last push. */
	public static void submit(GamesClient client) {
		push(client, 1);
	}

	private static void unlock(String id) {
		if (store != null && store.getInt(id, 0) == 0) {
			store.edit().putInt(id, 1).commit();
		}
	}

	private static void push(GamesClient client, int highestState) {
		if (store == null || client == null) return;
		SharedPreferences.Editor editor = store.edit();
		for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
			if (entry.getKey().startsWith(ID_PREFIX) && (Integer) entry.getValue() > 0 && (Integer) entry.getValue() <= highestState) {
				client.unlockAchievement(entry.getKey());
				editor.putInt(entry.getKey(), 2);
			}
		}
		editor.commit();
	}
}
