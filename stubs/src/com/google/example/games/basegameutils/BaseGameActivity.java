// Stand-in for the Play Games sample helper (com.google.example.games.basegameutils): an Activity
// with sign-in. The process has one GamesClient (the service), so a player who signed in on one
// screen is signed in on the next. beginUserInitiatedSignIn() signs in at once and calls
// onSignInSucceeded(). Play Games is not installed, so a Play Games screen Intent that no app
// answers is dropped instead of ending the app.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;

public abstract class BaseGameActivity extends Activity {

	private static final GamesClient gamesClient = new GamesClient();

	public GamesClient getGamesClient() {
		return gamesClient;
	}

	public boolean isSignedIn() {
		return gamesClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		gamesClient.connect();
		onSignInSucceeded();
	}

	public void signOut() {
		gamesClient.disconnect();
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			String action = intent.getAction();
			if (action == null || !action.startsWith("games.screen.")) throw e;
		}
	}
}
