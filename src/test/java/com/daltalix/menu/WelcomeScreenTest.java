/*
 * Covers the welcome screen: its free layout, keyboard focus over the menu items, the rate prompt
 * on the fifth Quit, and the migration of settings and signed scores from older versions to
 * version 38. setUp clears the three preference stores. It then presets the current version and
 * the sign-in and tutorial flags, so the menu test starts with no migration. The migration test
 * writes the older layouts itself and creates the screen again for each case.
 */
package com.daltalix.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.daltalix.AppTestSupport;
import com.daltalix.R;
import com.daltalix.utils.ChoiceDialog;
import com.daltalix.utils.FriendsCode;
import com.daltalix.utils.GameConfig;
import com.daltalix.utils.IntArrayCodec;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// friendsCode is a static GameConfig field, reset so that one test's code does not carry
		// into the next.
		GameConfig.friendsCode = "0";
		for (String name : new String[] { "GameSettings", "GameScores", "GameSave" }) {
			prefs(name).edit().clear().commit();
		}
		prefs("GameSettings").edit().putInt("applicationVersion", 38).putBoolean("googleSignInOffered", true)
				.putBoolean("tutorialShown", true).commit();
	}

	private SharedPreferences prefs(String name) {
		return context.getSharedPreferences(name, 0);
	}

	@Test
	public void menuKeysOpenFocusedScreenAndFifthQuitAsksForRating() {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.logo_free).getVisibility());
		assertEquals(View.GONE, welcome.findViewById(R.id.logo).getVisibility());
		int[] items = { R.id.gamePlayText, R.id.gameUpgradeText, R.id.gameOptionsText, R.id.gameScoresText,
				R.id.gameHelpText, R.id.gameQuitText };
		for (int id : items) {
			assertEquals(View.VISIBLE, welcome.findViewById(id).getVisibility());
		}
		assertEquals(context.getString(R.string.welcomeHelp), ((TextView) welcome.findViewById(R.id.gameHelpText)).getText().toString());

		// Play, Upgrade, Options, Scores, Help: five downs focus Help, confirm opens it.
		for (int i = 0; i < 5; i++) {
			AppTestSupport.key(welcome, KeyEvent.KEYCODE_DPAD_DOWN);
		}
		AppTestSupport.key(welcome, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(HelpMenuScreen.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		// rateCounter starts at 0 after setUp. Each of the first four Quits adds one without
		// showing a dialog.
		for (int i = 1; i <= 4; i++) {
			welcome.findViewById(R.id.gameQuitText).performClick();
			assertNull(ShadowDialog.getLatestDialog());
			assertEquals(i, prefs("GameSettings").getInt("rateCounter", 0));
		}
		welcome.findViewById(R.id.gameQuitText).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The fifth Quit shows a ChoiceDialog whose three buttons carry the rate texts, with the
		// middle one visible.
		assertTrue(dialog instanceof ChoiceDialog && dialog.isShowing());
		ChoiceDialog rate = (ChoiceDialog) dialog;
		assertEquals(context.getString(R.string.rateOk), rate.button1.getText().toString());
		assertEquals(context.getString(R.string.rateLater), rate.button2.getText().toString());
		assertEquals(context.getString(R.string.rateNo), rate.button3.getText().toString());
		assertEquals(View.VISIBLE, rate.button2.getVisibility());
		rate.button3.performClick();
		assertEquals(10, prefs("GameSettings").getInt("rateCounter", 0));
	}

	@Test
	public void migratesSettingsFromOldVersions() {
		// The first start sets the device secret that signs the stored values.
		Robolectric.buildActivity(WelcomeScreen.class).create();

		// The old format is a 50-place string of 0s and 1s, here with places 0 and 4 set.
		char[] oldSolved = "00000000000000000000000000000000000000000000000000".toCharArray();
		oldSolved[0] = '1';
		oldSolved[4] = '1';
		String forged = FriendsCode.createCode("secscore111", 5);
		// Version 30 is below 38, so creating the screen migrates these values. The asserts show
		// that hardware type 4 and music type 2 are changed or removed, while the rate counter,
		// tutorial flag and code are kept.
		prefs("GameSettings").edit().clear().putInt("applicationVersion", 30).putInt("rateCounter", 3)
				.putBoolean("tutorialShown", true).putInt("controlsHardwareType", 4).putInt("musicType", 2)
				.putString("friendsCode", "abcdef").commit();
		prefs("GameSave").edit().putBoolean("gameSaved", true).commit();
		// Old scores sit under their own keys, each created with its key name. The migration moves
		// secscore17 into slot 1 of secscore7 and secscore29 into slot 2 of secscore2.
		prefs("GameScores").edit().putString("secscore17", FriendsCode.createCode("secscore17", 1234))
				.putString("secscore29", FriendsCode.createCode("secscore29", 77))
				.putString("secscore111", forged.substring(0, 20) + "6")
				.putString("secpuzzlesSolved", FriendsCode.signCode("secpuzzlesSolved", new String(oldSolved))).commit();

		// This create sees version 30 and migrates once, leaving version 38.
		Robolectric.buildActivity(WelcomeScreen.class).create();

		SharedPreferences settings = prefs("GameSettings");
		assertEquals(38, settings.getInt("applicationVersion", 0));
		// Hardware type 4 becomes 1 when migrating from version 30, but 3 from version 36 below.
		assertEquals(1, settings.getInt("controlsHardwareType", 0));
		assertEquals(3, settings.getInt("rateCounter", 0));
		assertTrue(settings.getBoolean("tutorialShown", false));
		assertEquals("abcdef", settings.getString("friendsCode", null));
		assertFalse(settings.contains("musicType"));
		// GameSave is emptied entirely, not just its gameSaved flag.
		assertTrue(prefs("GameSave").getAll().isEmpty());
		SharedPreferences scores = prefs("GameScores");
		assertFalse(scores.contains("secscore17"));
		assertArrayEquals(new int[] { 0, 1234, 0, 0 }, IntArrayCodec.fromEncodedString(scores.getString("secscore7", ""), "secscore7"));
		assertArrayEquals(new int[] { 0, 0, 77, 0 }, IntArrayCodec.fromEncodedString(scores.getString("secscore2", ""), "secscore2"));
		// The migrated list keeps 50 places. The marks at old places 0 and 4 arrive at 0 and 14,
		// and no other place is set.
		int[] solved = IntArrayCodec.fromEncodedString(scores.getString("secpuzzles", ""), "secpuzzles");
		assertEquals(50, solved.length);
		assertEquals(1, solved[0]);
		assertEquals(1, solved[14]);
		assertEquals(2, Arrays.stream(solved).sum());

		// From version 36 on only the hardware type is remapped.
		settings.edit().putInt("applicationVersion", 36).putInt("controlsHardwareType", 4).putInt("musicType", 2).commit();
		// From version 36 the scores are not migrated again, so secscore7 stays and musicType 2 is
		// kept.
		Robolectric.buildActivity(WelcomeScreen.class).create();
		assertEquals(3, settings.getInt("controlsHardwareType", 0));
		assertEquals(2, settings.getInt("musicType", 0));
		assertEquals(38, settings.getInt("applicationVersion", 0));
		assertTrue(scores.contains("secscore7"));

		// A solved string one short of 50 places is left unmapped.
		settings.edit().putInt("applicationVersion", 30).commit();
		// A 49-place string signed correctly is not taken over. After this run no secpuzzles entry
		// remains, not even the one made by the first migration.
		scores.edit().putString("secpuzzlesSolved", FriendsCode.signCode("secpuzzlesSolved", new String(oldSolved, 0, 49))).commit();
		Robolectric.buildActivity(WelcomeScreen.class).create();
		// The version is still raised to 38 when the solved string is refused.
		assertEquals(38, settings.getInt("applicationVersion", 0));
		assertFalse(scores.contains("secpuzzles"));
	}
}
