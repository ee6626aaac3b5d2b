// Stand-in for the games client of the sign-in service (com.google.android.gms.games.GamesClient).
// It keeps whether the player is signed in (connected), the scores submitted to each leaderboard
// and the achievements unlocked, all readable by a test, and it gives Intents that name the
// screen asked for (action) and the leaderboard (extra).
package com.google.android.gms.games;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GamesClient {

	public static final String ACTION_LEADERBOARD = "games.screen.LEADERBOARD";
	public static final String ACTION_ALL_LEADERBOARDS = "games.screen.ALL_LEADERBOARDS";
	public static final String ACTION_ACHIEVEMENTS = "games.screen.ACHIEVEMENTS";
	public static final String ACTION_SETTINGS = "games.screen.SETTINGS";
	public static final String EXTRA_LEADERBOARD_ID = "games.screen.LEADERBOARD_ID";

	private boolean connected;
	private final Map<String, List<Long>> scores = new HashMap<String, List<Long>>();
	private final Set<String> achievements = new LinkedHashSet<String>();

	public synchronized void connect() {
		connected = true;
	}

	public synchronized void disconnect() {
		connected = false;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public synchronized void submitScore(String leaderboardId, long score) {
		List<Long> list = scores.get(leaderboardId);
		if (list == null) {
			list = new ArrayList<Long>();
			scores.put(leaderboardId, list);
		}
		list.add(score);
	}

	public synchronized void unlockAchievement(String id) {
		achievements.add(id);
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		return screen(ACTION_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public Intent getAllLeaderboardsIntent() {
		return screen(ACTION_ALL_LEADERBOARDS);
	}

	public Intent getAchievementsIntent() {
		return screen(ACTION_ACHIEVEMENTS);
	}

	public Intent getSettingsIntent() {
		return screen(ACTION_SETTINGS);
	}

	/** The scores submitted to a leaderboard, oldest first (empty if none). */
	public synchronized List<Long> getSubmittedScores(String leaderboardId) {
		List<Long> list = scores.get(leaderboardId);
		return list == null ? Collections.<Long>emptyList() : new ArrayList<Long>(list);
	}

	/** The ids of the unlocked achievements, in unlock order. */
	public synchronized Set<String> getUnlockedAchievements() {
		return new LinkedHashSet<String>(achievements);
	}

	private Intent screen(String action) {
		return new Intent(action);
	}
}
