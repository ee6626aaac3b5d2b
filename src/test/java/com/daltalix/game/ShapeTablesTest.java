/*
 * Tests ShapeTables' random shape picker and its cell bit lookup without starting the app. The
 * picker test draws 26000 small shapes and compares each shape's count with its weight out of 130,
 * allowing 15 percent either way.
 */
package com.daltalix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShapeTablesTest {

	@Test
	public void pickShapeFollowsWeightsWithOffsetsInsideGrid() {
		int picks = 26000;
		int[] counts = new int[ShapeTables.SHAPES_SMALL.length];
		boolean[] offsets = new boolean[8];
		for (int n = 0; n < picks; n++) {
			// shape[4] is the table index; the first three values must match the entry's columns
			// 0, 1 and 3, and the offset must keep the shape within the 8 columns.
			int[] shape = ShapeTables.pickShape(2, 7);
			int[] entry = ShapeTables.SHAPES_SMALL[shape[4]];
			assertEquals(entry[0] + "," + entry[1] + "," + entry[3], shape[0] + "," + shape[1] + "," + shape[2]);
			assertTrue(shape[3] >= 0 && shape[3] <= 7 - shape[0]);
			counts[shape[4]]++;
			offsets[shape[3]] = true;
		}
		for (int i = 0; i < counts.length; i++) {
			double expected = picks * ShapeTables.SHAPES_SMALL[i][2] / 130.0;
			assertEquals("shape " + i, expected, counts[i], expected * 0.15);
		}
		// Every offset from 0 to 7 must come up at least once over the draws.
		for (boolean offset : offsets) {
			assertTrue(offset);
		}

		// With a first argument of 3 the picker always returns entry 0, and with 7 the mask
		// matches column 3 of the drawn SHAPES_LARGE entry.
		for (int n = 0; n < 200; n++) {
			assertEquals(0, ShapeTables.pickShape(3, 7)[4]);
			int[] large = ShapeTables.pickShape(7, 7);
			assertEquals(ShapeTables.SHAPES_LARGE[large[4]][3], large[2]);
		}
	}

	@Test
	public void isCellFilledReadsRowsFromHighestBit() {
		// three wide, two high: (0,0) is bit 5, (0,2) bit 3, (1,0) bit 2, (1,2) bit 0
		assertEquals(1, ShapeTables.isCellFilled(1, 2, 32, 0, 0));
		assertEquals(1, ShapeTables.isCellFilled(1, 2, 8, 0, 2));
		assertEquals(1, ShapeTables.isCellFilled(1, 2, 4, 1, 0));
		assertEquals(1, ShapeTables.isCellFilled(1, 2, 1, 1, 2));
		// Mask 4 sets only (1,0), so (0,2) reads 0.
		assertEquals(0, ShapeTables.isCellFilled(1, 2, 4, 0, 2));
		// two wide, three high: (1,0) is bit 3
		assertEquals(0, ShapeTables.isCellFilled(2, 1, 4, 1, 0));
		assertEquals(1, ShapeTables.isCellFilled(2, 1, 8, 1, 0));
	}
}
