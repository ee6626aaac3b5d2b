/*
 * Starts a mode-7 game and checks its ad area over time. At first the text view with id 9998 shows
 * the adBackground string and the AdView is empty. After ten seconds of looper time the text is
 * gone and the banner shows its placeholder text.
 */
package com.daltalix.game;

import static com.daltalix.AppTestSupport.idle;
import static com.daltalix.game.GameTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.daltalix.R;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Test
	public void freeGameShowsAdTextThenBannerAfterTenSeconds() {
		Game game = start(7);
		TextView hint = game.gameFrame.findViewById(9998);
		assertEquals(game.getString(R.string.adBackground), hint.getText().toString());
		AdView banner = null;
		// The banner is found among the frame's direct children by type, not by id; if no child is
		// an AdView, banner stays null and the later assertions throw.
		for (int i = 0; i < game.gameFrame.getChildCount(); i++) {
			View child = game.gameFrame.getChildAt(i);
			if (child instanceof AdView) {
				banner = (AdView) child;
			}
		}
		assertEquals(0, banner.getChildCount());

		idle(10000);
		assertNull(game.gameFrame.findViewById(9998));
		assertEquals("Ad banner placeholder", ((TextView) banner.getChildAt(0)).getText().toString());
	}
}
