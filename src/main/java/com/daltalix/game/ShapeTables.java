/*
 * Picks random shapes from one of three tables and tests which cells of a shape are filled.
 * pickShape() chooses a table by game mode, draws a row weighted by its third column and adds a
 * random starting column; isCellFilled() reads a row's pattern as a bit mask of (width + 1) ×
 * (height + 1) cells.
 */
package com.daltalix.game;

public final class ShapeTables {
	// width, height, weight, pattern
	static final int[][] SHAPES_SMALL = new int[][] {
			new int[] { 1, 1, 10, 11 }, new int[] { 1, 1, 10, 14 }, new int[] { 1, 1, 10, 13 }, new int[] { 1, 1, 10,  7 }, new int[] { 2, 0, 15,  7 }, // 0-4
			new int[] { 0, 2, 15,  7 }, new int[] { 1, 0, 15,  3 }, new int[] { 0, 1, 15,  3 }, new int[] { 1, 1, 15, 15 }, new int[] { 0, 0, 15,  1 }  // 5-9			 
	};
	
	// width, height, weight, pattern
	static final int[][] SHAPES_LARGE = new int[][] {
			new int[] { 1, 2, 10, 43 }, new int[] { 2, 1, 12, 60 }, new int[] { 1, 2, 12, 53 }, new int[] { 2, 1, 10, 15 }, new int[] { 1, 2, 10, 23 }, // 0-4
			new int[] { 2, 1, 10, 39 }, new int[] { 1, 2, 12, 58 }, new int[] { 2, 1, 12, 57 }, new int[] { 2, 1, 10, 23 }, new int[] { 1, 2, 10, 46 }, // 5-9
			new int[] { 2, 1, 12, 58 }, new int[] { 1, 2, 10, 29 }, new int[] { 2, 1, 10, 51 }, new int[] { 1, 2, 10, 30 }, new int[] { 2, 1, 10, 30 }, // 10-14
			new int[] { 1, 2, 10, 45 }, new int[] { 3, 0, 10, 15 }, new int[] { 0, 3, 10, 15 }, new int[] { 1, 1, 20, 15 }        // 15-18			
	};

	// width, height, weight, pattern
	static final int[][] SHAPES_COMPACT = new int[][] {
			new int[] { 1, 2, 10, 43 }, new int[] { 2, 1,  8, 60 }, new int[] { 1, 2,  8, 53 }, new int[] { 2, 1, 10, 15 }, new int[] { 1, 2, 10, 23 }, // 0-4
			new int[] { 2, 1, 10, 39 }, new int[] { 1, 2,  8, 58 }, new int[] { 2, 1,  8, 57 }, new int[] { 2, 1, 10, 23 }, new int[] { 1, 2, 10, 46 }, // 5-9
			new int[] { 2, 1,  8, 58 }, new int[] { 1, 2, 10, 29 }, new int[] { 2, 1, 10, 51 }, new int[] { 1, 2, 10, 30 }, new int[] { 2, 1, 10, 30 }, // 10-14
			new int[] { 1, 2, 10, 45 }, new int[] { 3, 0, 10, 15 }, new int[] { 0, 3, 10, 15 }, new int[] { 1, 1, 20, 15 }        // 15-18			
	};

	public static int[] pickShape(int gameMode, int gridSize) {
		// Mode 2 uses the small table, mode 6 the compact one and any other mode the large one;
		// mode 3 skips the draw and takes row 0.
		int[][] lib = gameMode == 2 ? SHAPES_SMALL : gameMode == 6 ? SHAPES_COMPACT : SHAPES_LARGE;
		int libId = 0;
		if (gameMode != 3) {
			// Get Total
			int total = 0;
			for (int i = 0; i < lib.length; i++) {
				total += lib[i][2];
			}
			// pick falls in [0, total) and the first row whose running weight exceeds it wins; in
			// SHAPES_SMALL the total is 130, and pick 45 passes 40 after rows 0-3 and reaches 55
			// at row 4, so row 4 is chosen.
			int pick = (int) (Math.random() * total);
			int running = 0;
			for (int i = 0; i < lib.length;i++) {
				running += lib[i][2];
				if (running > pick) {
					libId = i;
					break;
				}
			}
		}
		int shapeWidth = lib[libId][0];
		int shapeHeight = lib[libId][1];
		int shapeData = lib[libId][3];
		// The offset runs from 0 to gridSize - width, the last column from which width + 1 columns
		// still fit.
		int offsetX = (int) Math.floor((Math.random() * (gridSize - shapeWidth + 1)));
		
		return new int[] { shapeWidth, shapeHeight, shapeData, offsetX, libId };
	}

	public static int isCellFilled(int height, int width, int shape, int y, int x) {
		// Cells are read row by row with the top-left cell as the highest bit: for width 1 and
		// height 1 there are four bits, (0,0) tests bit 3 and (1,1) tests bit 0.
		int s = 1 << ((width + 1) * (height + 1) - 1 - ((width + 1) * (y) + x));
		return (shape & s) > 0 ? 1 : 0;
	}
}
