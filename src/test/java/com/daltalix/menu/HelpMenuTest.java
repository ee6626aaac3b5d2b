/*
 * Taps the Help menu's version number until a code dialog opens, then enters a code. It checks
 * that the code is saved under friendsCode while a new welcome screen still shows the free logo
 * and the Upgrade item. The settings are preset to version 38 first, so no migration runs at
 * start.
 */
package com.daltalix.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.daltalix.AppTestSupport;
import com.daltalix.R;
import com.daltalix.utils.FriendsCode;
import com.daltalix.utils.GameConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpMenuTest {

	@Test
	public void fiveVersionTapsAskForACodeThatIsStoredAndUnlocksNothing() {
		GameConfig.friendsCode = "0";
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", 0);
		settings.edit().clear().putInt("applicationVersion", 38).putBoolean("googleSignInOffered", true).commit();
		HelpMenuScreen help = Robolectric.buildActivity(HelpMenuScreen.class).setup().get();
		View version = help.findViewById(R.id.versionNumberText);
		for (int i = 0; i < 4; i++) {
			version.performClick();
		}
		// The fifth tap opens the dialog; the fourth does not.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		version.performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((EditText) shadowOf(dialog).getView()).setText("12345abcdef");
		// The positive button stores the text exactly as typed. idle lets any work posted by the
		// click run before the preference is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle(10);
		assertEquals("12345abcdef", settings.getString("friendsCode", null));

		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.logo_free).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.gameUpgradeText).getVisibility());
		// The code is saved but not accepted as valid, so the free items remain.
		assertFalse(FriendsCode.isFriendsCodeValid());
	}
}
