package com.daltalix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.daltalix.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A challenge level's shapes as saved with the game: encode, decode and the cells they give. */
@RunWith(RobolectricTestRunner.class)
public class LevelBoardTest {

	@Test
	public void shapesRoundTripAndBadDataKeepsOldValues() {
		Game game = AppTestSupport.startGame(AppTestSupport.gameIntent(6, 7, 0));
		LevelBoard level = game.challengeManager;
		assertEquals(8, level.cellCount);
		assertEquals(16, level.encode().length());

		level.decode("0001091018170203");
		assertEquals("0001091018170203", level.encode());
		// cell 5 is library shape 18 (the 2x2 block), centred on the 8-wide board
		assertArrayEquals(new int[] { 1, 1, 15, 3 }, level.getCellInfo(5));
		assertArrayEquals(new int[4], level.getCellInfo(0));
		assertArrayEquals(new int[4], level.getCellInfo(9));

		level.decode("1112");
		assertEquals("1112091018170203", level.encode());
		level.decode("05x4  07");
		assertEquals("0512090718170203", level.encode());
	}
}
