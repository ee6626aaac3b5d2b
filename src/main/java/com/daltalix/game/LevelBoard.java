/*
 * Drives a row of cellCount upcoming pieces. It draws the row into an off-screen bitmap, makes one
 * piece current at a time and shows finished pieces in another color. advance() is the entry
 * point: on its first call (step -1) it rolls the pieces, asks the grid view to build a board and
 * lays out the row, and each call then moves to the next piece and redraws. After the last piece
 * it shows a level-complete splash and prepares the next level. A tap on the splash runs
 * continueLevel(), which lays out again and advances. encode() and decode() save and restore the
 * rolled pieces.
 */
package com.daltalix.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.daltalix.R;
import com.daltalix.utils.AchievementSync;

public final class LevelBoard {
	private final Game game;

	/**
	 * Screen rectangle of each piece as left, top, right, bottom, filled by draw(); it is
	 * allocated by layout(), so draw() depends on layout() having run.
	 */
	private int[][] cellBounds;
	public Bitmap bitmap;
	private final Canvas canvas;
	/**
	 * The four per-size tables are indexed by (gridSize - 5) / 2, so grid sizes 5, 7, 9 and 11
	 * pick entries 0 to 3.
	 */
	private final int[] baseBlocksBySize = { 2, 4, 6, 10 };
	private final int[] blocksStepBySize = { 1, 2, 4, 6 };
	private final int[] blockCapBySize = { 22, 44, 80, 112 };
	private final int[] cellCountBySize = { 6, 8, 10, 10 };

	int	level 		= 0;
	int cellCount;
	/**
	 * Table row ids of the pieces in row order; rolled values are below 19, so each fits the two
	 * digits encode() writes.
	 */
	private int[] cellValues;

	/**
	 * -1 means no level has started; 0 means a level is ready with no current piece; 1 to
	 * cellCount is the 1-based current piece.
	 */
	int step 		= -1;
	private int baseBlocks 	= 0;
	private int blocksStep 	= 0;
	private int	blockCap 		= 0;

	private int tileSize = 0;
	private int tileGap = 0;

	int offsetX		= 0;
	int offsetY		= 0;
	
	private final Paint activePaint = new Paint();
	private final Paint donePaint = new Paint();
	public int activeColor;

	public int doneColor;

	public LevelBoard(Game game) {
		this.game = game;

		// gridSize 7 gives index 1: 4 base blocks, 2 more per level, a cap of 44 and 8 pieces.
		final int sizeIndex = (this.game.gridSize - 5) / 2;
		this.baseBlocks = this.baseBlocksBySize[sizeIndex];
		this.blocksStep = this.blocksStepBySize[sizeIndex];
		this.blockCap = this.blockCapBySize[sizeIndex];
		this.cellCount = this.cellCountBySize[sizeIndex];
		this.cellValues = new int[this.cellCount];
		// As wide as the shorter display side and two board tiles plus 4 px tall; draw() paints
		// the row into it at local coordinates.
		this.bitmap = Bitmap.createBitmap(Math.min(this.game.displayWidth, this.game.displayHeight), this.game.tileSize * 2 + 4, Bitmap.Config.ARGB_4444);
		this.canvas = new Canvas(this.bitmap);
	}

	private void shuffleValues() {
		for (int i = 0; i < cellCount; i++) {
			// Index 4 of pickShape's result is the chosen table row, and it is the only value the
			// row keeps.
			this.cellValues[i] = ShapeTables.pickShape(this.game.gameMode, this.game.gridSize)[4];
		}
	}

	public final String encode() {
		final StringBuffer encoded = new StringBuffer("");
		for (int i = 0; i < cellCount; i++) {
			// Each value takes exactly two characters, zero-padded, so values 3 and 12 encode as
			// "0312".
			encoded.append(this.cellValues[i] < 10 ? "0" : "").append(String.valueOf(this.cellValues[i]));
		}
		return encoded.toString();
	}
	
	public final void decode(String data) {
		for (int i = 0; i < cellCount; i++) {
			try{
				// Reads the pair at 2i; a string that is too short or not numeric throws here, and
				// the catch keeps the old value for that piece only.
				this.cellValues[i] = Integer.parseInt(data.substring(i*2, i*2 + 2)); 
			} catch (Exception e) {
				// unparsable entries keep their previous value
			}
		}
	}
	
	public final int[] getCurrentCellInfo() {
		return this.getCellInfo(this.step);
	}

	public final int[] getCellInfo(int cellId) {
		int[] cellInfo = new int[4];
		// cellId is 1-based, matching step; 0 or anything above cellCount returns four zeros.
		if (cellId != 0 && cellId <= this.cellCount) {
			final int tableId = this.cellValues[cellId - 1];				
			cellInfo[0] = ShapeTables.SHAPES_COMPACT[tableId][0];
			cellInfo[1] = ShapeTables.SHAPES_COMPACT[tableId][1];				
			cellInfo[2] = ShapeTables.SHAPES_COMPACT[tableId][3];
			// Column that centres the piece; stored width is one less than the column count, so
			// gridSize 7 and width 2 give (7 - 2 + 1) / 2 = 3.
			cellInfo[3] = (int) Math.floor((this.game.gridSize - cellInfo[0] + 1) / 2);
		}
		return cellInfo;
	}

	public final void layout() {
		// With no measured view, tileSize keeps its value, and while it is 0 draw() does nothing.
		if (this.game.viewWidth == 0) {
			return;
		}
		float totalWidth = 0;
		for (int i = 0; i < this.cellCount; i++) {
			// Adds 1 to each stored width to get the piece's column count.
			totalWidth += (ShapeTables.SHAPES_COMPACT[this.cellValues[i]][0] + 1);
		}
		this.offsetY = this.game.footerTop + this.game.cellSize * 4;
		// The tile must fit totalWidth tiles plus one per gap and two spare across the board, and
		// six tiles in the height below offsetY; it is then capped at half a board cell.
		this.tileSize = (int) Math.min(this. game.boardWidth / (this.cellCount - 1 + totalWidth + 2), (this.game.viewHeight - offsetY) / 6.0f);
		if (this.tileSize > this.game.cellSize / 2) {
			this.tileSize = this.game.cellSize / 2;
		}
		// Width left after the pieces and a two-tile margin is shared among the cellCount - 1
		// gaps, and each gap is capped at four tiles.
		this.tileGap = (int) (this.game.boardWidth - this.tileSize * 2 - this.tileSize * totalWidth) / (this.cellCount - 1);
		if (tileGap > this.tileSize * 4) {
			this.tileGap = this.tileSize * 4;
		}
		// Centres the four-tile-tall row in the space below the first offsetY; offsetX then
		// centres its total width.
		this.offsetY = (int) (offsetY + (this.game.viewHeight - offsetY - (this.tileSize * 4.0f)) / 2.0f);
		this.offsetX = (int) (this.game.viewWidth - (this.tileSize * totalWidth + (this.cellCount - 1.0f) * this.tileGap)) / 2;
		this.cellBounds = new int[this.cellCount][4];
		this.activeColor = this.game.puzzleActiveColor;
		this.doneColor = this.game.puzzleInactiveColor;
		this.activePaint.setColor(this.activeColor);
		this.activePaint.setStyle(Paint.Style.FILL);
		this.donePaint.setColor(this.doneColor);
		this.donePaint.setStyle(Paint.Style.FILL);
	}

	public final void draw() {
		if (this.bitmap == null || this.tileSize == 0) {
			return;
		}
		// The canvas only ever adds rectangles, so old pieces must be cleared first.
		this.bitmap.eraseColor(0);
		
		int currentOffsetX = 0;
		for (int i = 0; i < this.cellCount; i++) {
			final int tableId = this.cellValues[i];
			
			final int cellWidth = ShapeTables.SHAPES_COMPACT[tableId][0];
			final int cellHeight = ShapeTables.SHAPES_COMPACT[tableId][1];
			final int cellSolution = ShapeTables.SHAPES_COMPACT[tableId][3];
			
			for (int y = 0; y <= cellHeight; y++) {
				// Centres a piece in a four-tile band: height 1 means two rows, so with 20 px
				// tiles the piece starts (4 - 2) * 20 / 2 = 20 px down.
				int currentOffsetY = (4 - (cellHeight + 1)) * this.tileSize / 2;
				for (int x = 0; x <= cellWidth; x++) {
					if (ShapeTables.isCellFilled(cellHeight, cellWidth, cellSolution, y, x) == 1) {

						// Pieces with index below step - 1 use doneColor; with step 3, pieces 0
						// and 1 are done and piece 2 onward are active.
						this.canvas.drawRect(
								currentOffsetX + (x * this.tileSize), 
								currentOffsetY + (y * this.tileSize), 
								currentOffsetX + ((x + 1) * this.tileSize), 
								currentOffsetY + ((y + 1) * this.tileSize), 
								i < this.step - 1 ? this.donePaint : this.activePaint);

					}
				}
			}
			
			// Bounds are in screen coordinates with offsetX and offsetY added, unlike the
			// bitmap-local rectangles above.
			this.cellBounds[i][0] = this.offsetX + currentOffsetX;
			this.cellBounds[i][1] = this.offsetY;
			this.cellBounds[i][2] = this.offsetX + currentOffsetX + ((cellWidth + 1) * this.tileSize);
			this.cellBounds[i][3] = this.offsetY + (this.tileSize * 4);
			currentOffsetX += (cellWidth + 1) * this.tileSize + this.tileGap;
		}
		this.game.updateScoreDisplay();
	}
	
	public final void advance() {
		// The first call rolls pieces and builds a board from baseBlocks + blocksStep * level
		// blocks with level 0, uncapped; step becomes 0 and layout() sizes the row for these
		// pieces.
		if (this.step == -1) {
			this.shuffleValues();
			this.game.gridView.generateBoard(this.baseBlocks + (this.blocksStep * this.level));
			this.level++;
			this.step++;
			this.layout();
		}
		// At the start of every level after the first, cancelRotation runs before the first piece
		// is loaded.
		if (this.step == 0 && this.level > 1) {
			this.game.gridView.cancelRotation();
		}
		this.step++;
		this.game.currentShapeView.loadFromGame(true);
		this.draw();
		// Message values use level before it is incremented: with gridSize 5, finishing level 1
		// shows bonus 50 and blocks min(2 + 1 * 1, 22) = 3, the same count the next board gets.
		if (this.step > this.cellCount) {
			String levelCompleteMsg = this.game.getString(R.string.gameChallengeLevelComplete);
			levelCompleteMsg = levelCompleteMsg.replace("$level$", "" + this.level);
			levelCompleteMsg = levelCompleteMsg.replace("$bonus$", "" + this.level * 50);
			levelCompleteMsg = levelCompleteMsg.replace("$score$", "" + this.game.getScore());
			levelCompleteMsg = levelCompleteMsg.replace("$blocks$", "" + ((this.baseBlocks + (this.blocksStep * this.level) < this.blockCap) ? this.baseBlocks + (this.blocksStep * this.level) : this.blockCap));
			this.game.splashView.setText(levelCompleteMsg);
			this.game.splashView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					continueLevel();
				}
			});
			
			AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
			inAnimation.setDuration(200);
			this.game.splashView.setVisibility(View.VISIBLE);
			this.game.splashView.startAnimation(inAnimation);
			
			// The next level's pieces and board are made behind the splash; step 0 makes the later
			// advance() go straight to piece 1 without rolling again.
			this.shuffleValues();
			this.game.gridView.generateBoard((this.baseBlocks + (this.blocksStep * this.level) < this.blockCap) ? this.baseBlocks + (this.blocksStep * this.level) : this.blockCap);
			this.level++;
			this.step = 0;
			
			// Levels are reported from 5 onward, counted after the increment.
			if (this.level >= 5) {
				AchievementSync.reportLevel(this.level);
				this.game.pushAchievements();
			}
		}
	}
	
	public final void continueLevel() {
		this.game.fadeOutOverlay(0.8f, 200);
		this.game.splashView.setOnClickListener(null);
		this.game.splashView.setVisibility(View.GONE);
		
		// The new pieces may have other widths, so layout() runs again before advance() shows
		// piece 1.
		this.layout();
		this.advance();
	}
}
