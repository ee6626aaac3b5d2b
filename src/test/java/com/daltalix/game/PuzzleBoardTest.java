package com.daltalix.game;

import static org.junit.Assert.assertEquals;

import com.daltalix.utils.GameConfig;

import org.junit.Test;

public class PuzzleBoardTest {

	private static int[] solved(int... indexes) {
		int[] bmp = new int[50];
		for (int i : indexes) {
			bmp[i] = 1;
		}
		return bmp;
	}

	@Test
	public void findFreeSlotSkipsSolvedPuzzlesOfTheFreeTen() {
		GameConfig.friendsCode = "0";
		assertEquals(3, PuzzleBoard.findFreeSlot(solved(), 3));
		assertEquals(5, PuzzleBoard.findFreeSlot(solved(3, 4), 3));
		// Wraps to the start; puzzles past the free ten are never offered.
		assertEquals(1, PuzzleBoard.findFreeSlot(solved(0, 7, 8, 9), 8));
		// A preference past the last index starts after the last solved puzzle.
		assertEquals(6, PuzzleBoard.findFreeSlot(solved(1, 5), 20));
		assertEquals(0, PuzzleBoard.findFreeSlot(solved(), 12));
		// With all solved, the next one after the preference follows, wrapping after the last.
		int[] all = solved(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		assertEquals(5, PuzzleBoard.findFreeSlot(all, 4));
		assertEquals(0, PuzzleBoard.findFreeSlot(all, 9));
	}
}
