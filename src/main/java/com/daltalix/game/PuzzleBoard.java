package com.daltalix.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Puzzle-mode shape selector: draws the level's shapes into a bitmap, tracks the placement
 * cursor and undoes placements.
 */
public final class PuzzleBoard {

	private final Game game;

	public Bitmap bitmap;
	private final Canvas canvas;

	private final Paint fillPaint;
	private final Paint donePaint;

	/** Shape ids of this level, from the puzzleshapes resource array. */
	private final int[] shapeIds;
	/**
	 * Always equals shapeIds.length; savedGrids holds one grid string per shape, and undo reloads
	 * savedGrids[i] for shape i.
	 */
	int shapeTotal;
	String[] savedGrids;

	/** Number of shapes handed out so far. */
	int placedCount = 0;
	/** Index of the shape that was last selected or handed out. */
	int cursor = 0;

	/** Screen bounds of each shape: left, top, right, bottom. */
	private int[][] cellBounds;

	private int cellSize = 0;
	private int columnGap = 0;
	int originX = 0;
	int originY = 0;

	public int activeColor;
	public int doneColor;

	/** The level's grid string, from the puzzlegrid resource. */
	public final String gridText;

	public PuzzleBoard(Game game) {
		this.game = game;
		this.fillPaint = new Paint();
		this.donePaint = new Paint();

		int level = game.puzzleNo;

		// Resources are looked up by name at run time, so puzzlegrid<level> and
		// puzzleshapes<level> must exist for every level number.
		int gridTextId = this.game.getResources().getIdentifier(
			"puzzlegrid" + Integer.toString(level), "string", this.game.getPackageName());
		this.gridText = this.game.getResources().getString(gridTextId);

		int shapeListId = this.game.getResources().getIdentifier(
			"puzzleshapes" + Integer.toString(level), "array", this.game.getPackageName());
		this.shapeIds = this.game.getResources().getIntArray(shapeListId);
		this.shapeTotal = this.shapeIds.length;
		this.savedGrids = new String[this.shapeTotal];

		int side = Math.min(this.game.displayWidth, this.game.displayHeight);
		this.bitmap = Bitmap.createBitmap(side, (this.game.tileSize * 2) + 4, Bitmap.Config.ARGB_4444);
		this.canvas = new Canvas(this.bitmap);
	}

	/**
	 * Computes the selector's cell size, gap and origin from the screen size and sets up
	 * the paints.
	 */
	public void layout() {
		float totalColumns = 0;
		float maxRows = 0;
		for (int id : this.shapeIds) {
			// Column counts in the shape table are stored minus one, so each shape is one wider.
			// For example, entries 1, 2 and 1 give totalColumns 7.
			totalColumns += (ShapeTables.SHAPES_LARGE[id][0] + 1);
			// Every slot is four rows high whatever the shape; maxRows stays 0 only for a level
			// without shapes.
			maxRows = 4;
		}

		this.originY = game.footerTop + (game.cellSize * 4);
		// The width is split into total shape columns, one cell per gap and four cells of margin.
		// For example, 3 shapes with totalColumns 7 on a 390 px board give 390 / (2 + 7 + 4) = 30.
		float widthBased = game.boardWidth / ((this.shapeIds.length - 1) + totalColumns + 4);
		float heightBased = (game.viewHeight - this.originY) / (maxRows + 2);
		this.cellSize = (int)Math.min(widthBased, heightBased);
		// Selector cells never grow beyond half a board cell.
		if (this.cellSize > game.cellSize / 2) {
			this.cellSize = game.cellSize / 2;
		}

		// The width left after the shapes and the four-cell margin is spread over the n - 1 gaps.
		this.columnGap = (int)(game.boardWidth - (this.cellSize * 4) - (this.cellSize * totalColumns)) / (this.shapeIds.length - 1);
		if (this.columnGap > this.cellSize * 4) {
			this.columnGap = this.cellSize * 4;
		}

		// Centers the four-row strip vertically in the space below originY.
		this.originY = (int)(this.originY + (game.viewHeight - this.originY - (maxRows * this.cellSize)) / 2);
		this.originX = (int)((game.viewWidth - ((totalColumns * this.cellSize) + ((this.shapeIds.length - 1) * this.columnGap))) / 2);

		this.cellBounds = new int[this.shapeIds.length][4];

		this.activeColor = game.puzzleActiveColor;
		this.doneColor = game.puzzleInactiveColor;

		this.fillPaint.setColor(this.activeColor);
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.donePaint.setColor(this.doneColor);
		this.donePaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Draws all shapes of the level into the bitmap, those before the last handed out one in
	 * the done color, and caches each shape's screen bounds into cellBounds.
	 */
	public void redraw() {
		if (this.bitmap == null) {
			return;
		}

		this.bitmap.eraseColor(0);

		int slotLeftPx = 0;
		for (int i = 0; i < this.shapeIds.length; i++) {
			int id = this.shapeIds[i];
			int shapeColumns = ShapeTables.SHAPES_LARGE[id][0];
			int shapeRows = ShapeTables.SHAPES_LARGE[id][1];
			int shapeOrientation = ShapeTables.SHAPES_LARGE[id][3];

			for (int r = 0; r <= shapeRows; r++) {
				// Centers the shape within its four-row slot. A shape with row index 1 (two rows)
				// gets (4 - 2) * cellSize / 2, one cell of top padding.
				int padTop = ((4 - (shapeRows + 1)) * this.cellSize) / 2;
				for (int c = 0; c <= shapeColumns; c++) {
					if (ShapeTables.isCellFilled(shapeRows, shapeColumns, shapeOrientation, r, c) != 1) {
						continue;
					}

					this.canvas.drawRect(
						(c * this.cellSize) + slotLeftPx,
						(r * this.cellSize) + padTop,
						((c + 1) * this.cellSize) + slotLeftPx,
						((r + 1) * this.cellSize) + padTop,
						(i < this.placedCount - 1) ? this.donePaint : this.fillPaint
					);
				}
			}

			// Bounds are in screen coordinates and always four cells high, so hit testing ignores
			// the shape's own height.
			this.cellBounds[i][0] = this.originX + slotLeftPx;
			this.cellBounds[i][1] = this.originY;
			this.cellBounds[i][2] = this.originX + slotLeftPx + ((shapeColumns + 1) * this.cellSize);
			this.cellBounds[i][3] = this.originY + (this.cellSize * 4);

			slotLeftPx += ((shapeColumns + 1) * this.cellSize) + this.columnGap;
		}
	}

	/**
	 * Selects the shape hit at (x,y), with a margin of two cells, if it comes before the last
	 * handed out one.
	 */
	public void selectAt(int x, int y) {
		for (int i = 0; i < this.shapeIds.length; i++) {
			// The first shape whose widened box contains the point wins, even where neighbouring
			// margins overlap.
			boolean inX = x >= this.cellBounds[i][0] - (2 * this.cellSize)
						&& x <= this.cellBounds[i][2] + (2 * this.cellSize);
			boolean inY = y >= this.cellBounds[i][1] - (2 * this.cellSize)
						&& y <= this.cellBounds[i][3] + (2 * this.cellSize);
			if (inX && inY) {
				// The cursor is stored one past the chosen index, which undo relies on when it
				// subtracts one.
				if (i + 1 < this.placedCount) {
					this.cursor = i + 1;
					game.scheduleAction((byte)13, 0);
				}
				return;
			}
		}
	}

	public void placeNext() {
		// Permits placedCount to reach shapeTotal + 1; currentShapeInfo then returns zeros.
		if (this.placedCount <= shapeTotal) {
			this.cursor = this.placedCount;
			this.placedCount++;
			if (this.placedCount > 1) {
				this.redraw();
			}
		}
	}

	/** Goes back to the selected shape, restoring the grid stored for it. */
	public void undo() {
		if (this.placedCount <= 1) {
			game.scheduleProcessing();
			return;
		}
		if (this.cursor >= this.placedCount) {
			game.scheduleProcessing();
			return;
		}

		game.fadeOutOverlay(1f, 400);

		// With cursor = i + 1 from selectAt this is i, the selected shape. It must be set before
		// loadFromGame so currentShapeInfo returns that shape.
		this.placedCount = this.cursor - 1;
		game.gridView.loadBoard(this.savedGrids[this.placedCount]);
		game.currentShapeView.loadFromGame(true);
		// Sets cursor to i and placedCount to i + 1, making the selected shape current again.
		this.placeNext();
		game.soundToPlay = 8;
		this.redraw();
		game.scheduleProcessing();
	}

	/** {columns, rows, orientation, offsetSlots} for the shape at placedCount, or zeros. */
	public int[] currentShapeInfo() {
		int[] info = new int[4];
		if (this.placedCount >= 0 && this.placedCount < shapeTotal) {
			int id = this.shapeIds[this.placedCount];
			info[0] = ShapeTables.SHAPES_LARGE[id][0];
			info[1] = ShapeTables.SHAPES_LARGE[id][1];
			info[2] = ShapeTables.SHAPES_LARGE[id][3];
			// Centers the piece on the grid. With gridSize 9 and column index 2, (9 - 2 + 1) / 2
			// gives slot 4.
			info[3] = (int)Math.floor((game.gridSize - info[0] + 1) / 2);
		}
		return info;
	}

	/**
	 * Returns the first index from {@code pref} upwards, wrapping to the start, whose entry in
	 * {@code bmp} is 0. The last index is 9, or 49 when the friends code is longer than 20
	 * characters. A {@code pref} past the last index is first moved to the last entry set to 1.
	 * Without a free entry the index after {@code pref} is returned, wrapping to 0.
	 */
	public static int findFreeSlot(int[] bmp, int pref) {
		int gridSize = com.daltalix.utils.GameConfig.friendsCode.length() > 20 ? 49 : 9;

		// If no entry is 1, pref stays past the last index and only the wrapped scan from 0 runs.
		if (pref > gridSize) {
			for (int i = gridSize; i >= 0; i--) {
				if (bmp[i] == 1) {
					pref = i;
					break;
				}
			}
		}

		for (int k = pref; k <= gridSize; k++) {
			if (bmp[k] == 0) {
				return k;
			}
		}
		for (int k = 0; k < pref; k++) {
			if (bmp[k] == 0) {
				return k;
			}
		}
		if (pref == gridSize) {
			return 0;
		}
		return pref + 1;
	}
}
