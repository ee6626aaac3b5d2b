/*
 * Draws one piece, given as columns, rows, a cell bitmask and a grid slot, into an offscreen
 * bitmap and places it over the grid at left/top. Either the view draws the bitmap itself
 * (interactive) or game.backgroundView is invalidated instead. applyStyle must run first, since it
 * sets cellSize, paints and the ready flag that onDraw checks. loadFromGame, setShape and
 * swapState set the shape fields and call redrawBitmap, which renders the cells via cellAt and
 * then refresh. shift moves the slot, animateOut slides the piece upwards, and most actions end
 * with game.scheduleProcessing.
 */
package com.daltalix.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public final class PuzzleView extends View {

	private final Game game;
	private final boolean interactive;

	private final Paint fillPaint;
	private final Paint strokePaint;
	private final Paint innerPaint;

	public Bitmap bitmap;
	private final Canvas canvas;

	int columns;
	int rows;
	int mask;
	int slot;

	private final int maxOffset;
	private final int mode;
	boolean highlighted = true;

	boolean ready = false;
	private int cellSize = 0;
	private int travel = 0;
	private int insetX = 0;
	private int insetY = 0;

	int left = 0;
	int top = 0;

	private float borderWidth = 0;
	private float lineWidth;

	/**
	 * Creates the bitmap surface. When interactive the view draws its bitmap itself; otherwise
	 * game.backgroundView is invalidated instead.
	 */
	public PuzzleView(Game game, boolean interactive) {
		super(game);
		this.game = game;
		this.interactive = interactive;

		this.fillPaint = new Paint();
		this.strokePaint = new Paint();
		this.innerPaint = new Paint();

		// Each loadFromGame, setShape or swapState flips this flag, and in gameMode 4 it picks
		// faceColor or backColor for the fill.
		this.highlighted = !interactive;
		this.maxOffset = this.game.gridSize;
		this.mode = this.game.layoutVariant;

		// Both sides get the same tile count, so the bitmap is square: with tileSize 30 it is
		// 94x94 in gameMode 2 and 124x124 otherwise.
		int extraWidth = 4 + this.game.tileSize * (this.game.gameMode == 2 ? 3 : 4);
		int extraHeight = 4 + this.game.tileSize * (this.game.gameMode != 2 ? 4 : 3);
		this.bitmap = Bitmap.createBitmap(extraWidth, extraHeight, Bitmap.Config.ARGB_4444);
		this.canvas = new Canvas(this.bitmap);

		// A non-interactive view skips onDraw, because its bitmap is shown by invalidating the
		// background view.
		this.setWillNotDraw(!interactive);
	}

	/** Reads geometry and colors from the game and sets up the paints. */
	public void applyStyle() {
		// Cleared while restyling so onDraw skips the bitmap until the paints are set again.
		this.ready = false;
		this.cellSize = game.cellSize;
		// Vertical distance of the full grid, e.g. cellSize 20 and gridSize 9 give 200; animateOut
		// uses it.
		this.travel = this.cellSize * (this.maxOffset + 1);
		this.insetX = game.sizeMode;
		this.insetY = game.sizeVariant;

		this.fillPaint.setColor(game.fillColor);
		this.fillPaint.setStyle(Paint.Style.FILL);

		// Gives 1 for boards up to 240 px wide, 2 up to 480 and 3 above; only non-1 modes use it
		// as borderWidth.
		float borderDivisor = game.boardWidth <= 240 ? 1 : (game.boardWidth > 480 ? 3 : 2);
		this.lineWidth = game.sizeClass;

		switch (this.mode) {
			case 1:
				this.strokePaint.setColor(Color.YELLOW);
				this.strokePaint.setStyle(Paint.Style.STROKE);
				this.strokePaint.setStrokeWidth(this.lineWidth);
				break;
			default:
				this.borderWidth = borderDivisor;
				this.strokePaint.setColor(game.nextOuterColor);
				this.strokePaint.setStyle(Paint.Style.STROKE);
				this.strokePaint.setStrokeWidth(this.borderWidth);

				this.innerPaint.setColor(game.nextInnerColor);
				this.innerPaint.setStyle(Paint.Style.STROKE);
				this.innerPaint.setStrokeWidth(1);
				break;
		}

		this.ready = true;
	}

	public void releaseBitmap() {
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
	}

	/** Loads the next shape for the current game mode, flips the highlight and redraws if asked. */
	public void loadFromGame(boolean redraw) {
		// Every source returns {columns, rows, mask, slot}; gameMode 3 reads the puzzle board and
		// 6 the challenge manager.
		int[] shape;
		switch (game.gameMode) {
			case 3:
				shape = game.puzzleBoard.currentShapeInfo();
				break;
			case 6:
				shape = game.challengeManager.getCurrentCellInfo();
				break;
			default:
				shape = ShapeTables.pickShape(game.gameMode, this.maxOffset);
				break;
		}
		this.columns = shape[0];
		this.rows = shape[1];
		this.mask = shape[2];
		this.slot = shape[3];
		this.highlighted = !this.highlighted;

		if (redraw) {
			this.redrawBitmap();
		}
	}

	public void setShape(int shapeColumns, int shapeRows, int shapeMask, int shapeSlot, boolean redraw) {
		this.columns = shapeColumns;
		this.rows = shapeRows;
		this.mask = shapeMask;
		this.slot = shapeSlot;
		this.highlighted = !this.highlighted;

		if (redraw) {
			this.redrawBitmap();
		}
	}

	public void redrawBitmap() {
		if (this.bitmap == null) {
			return;
		}

		// In mode 1 a non-interactive view draws strokes offset one pixel, so the bitmap is moved
		// left by insetY and up by one pixel.
		float margin = (this.mode == 1 && !this.interactive) ? this.insetY : 0;
		int vertPad = (this.mode == 1 && !this.interactive) ? 1 : 0;

		// For example gridOffsetX 10, slot 3, cellSize 20 and no margin give left 70.
		this.left = game.gridOffsetX + this.slot * this.cellSize - (int)margin;
		this.top = game.footerTop - vertPad;

		this.bitmap.eraseColor(Color.TRANSPARENT);
		// An empty mask leaves an erased bitmap; the view is refreshed but ready and any running
		// animation stay as they are.
		if (this.mask == 0) {
			this.refresh();
			return;
		}

		if (game.gameMode == 4) {
			this.fillPaint.setColor(this.highlighted ? game.faceColor : game.backColor);
		}

		int cell = this.cellSize;
		// rows and columns are last indices, so the loops cover rows+1 by columns+1 cells.
		for (int r = 0; r <= this.rows; r++) {
			int ty = r * cell;
			for (int c = 0; c <= this.columns; c++) {
				if (this.cellAt(r, c) != 1) {
					continue;
				}

				int left = c * cell;
				int right = (c + 1) * cell;
				int bottom = (r + 1) * cell;
				if (this.mode == 1) {
					if (this.interactive) {
						// With a 2 px line the fill is inset 2 px on top and bottom; otherwise 4
						// px on top and 3 px at the bottom.
						int inset = (this.lineWidth == 2f) ? 2 : 4;
						float ll = cell * c + this.lineWidth;
						float tt = ty + inset;
						float rr = right - inset;
						float bb = bottom - ((this.lineWidth == 2f) ? 2 : 3);
						this.canvas.drawRect(ll, tt, rr, bb, this.fillPaint);
					} else {
						this.canvas.drawRect(left + 1, ty + 1, right + 1, bottom + 1, this.strokePaint);
					}
				} else if (this.interactive) {
					this.canvas.drawRect(left + insetX, ty + insetY, right - insetY, bottom - insetX, this.fillPaint);
				} else {
					// Two nested strokes per cell: an outer border whose right and bottom edges
					// move in 2 px when borderWidth is 3, else 1 px, and a 1 px inner line inset
					// by borderWidth.
					float innerOff = (this.borderWidth > 1) ? 1 : 0;
					int outerOff = (this.borderWidth == 3f) ? 2 : 1;
					this.canvas.drawRect(
							left + insetX + innerOff,
							ty + insetY + innerOff,
							right - insetY - outerOff,
							bottom - insetX - outerOff,
							this.strokePaint);

					this.canvas.drawRect(
							left + insetX + this.borderWidth,
							ty + insetY + this.borderWidth,
							right - insetY - (this.borderWidth + 1),
							bottom - insetX - (this.borderWidth + 1),
							this.innerPaint);
				}
			}
		}
		// Removes the transform that animateOut left behind through setFillAfter, so the new piece
		// shows where left/top place it.
		this.clearAnimation();
		this.ready = true;
		this.refresh();
	}

	/** Invalidates this view when interactive, otherwise the game's background view. */
	public void refresh() {
		if (this.interactive) {
			this.invalidate();
		} else {
			game.backgroundView.invalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (this.ready && this.bitmap != null) {
			canvas.drawBitmap(this.bitmap, this.left, this.top, null);
		}
	}

	/**
	 * Returns 1 if cell (r,c) of this piece is filled, 0 otherwise.
	 * The mask holds the cells in row-major order, the first cell in the highest bit.
	 */
	public int cellAt(int r, int c) {
		// Worked example: columns 1 and rows 1 give 4 bits; cell (0,0) maps to bit 8 and cell
		// (1,1) to bit 1, so mask 9 fills the diagonal.
		int bit = 1 << ((this.rows + 1) * (this.columns + 1) - 1 - ((this.columns + 1) * r + c));
		return (bit & this.mask) > 0 ? 1 : 0;
	}

	/** Moves the piece by dir slots unless that would take it out of the grid. */
	public void shift(int dir) {
		// columns is the last column index, so with maxOffset 9 and columns 2 the slot may be at
		// most 7. Processing resumes even when the move is refused.
		if (this.slot + dir < 0 || this.slot + dir + this.columns > this.maxOffset) {
			game.scheduleProcessing();
			return;
		}

		this.slot += dir;
		// Only the position changes, so the bitmap is not redrawn, just invalidated.
		this.left = game.gridOffsetX + this.slot * this.cellSize;
		this.refresh();
		game.scheduleProcessing();
	}

	/**
	 * Slides the piece upwards by its height plus seq rows; for seq above 90 it moves the
	 * full travel and fades out towards the end.
	 */
	public void animateOut(int seq) {
		// Distance between footer and grid top beyond the grid's own travel, added so the piece
		// clears that gap too.
		float downDelta = (game.footerTop - game.gridTop) - this.travel;
		float dy;
		if (seq > 90) {
			dy = -(this.travel + this.cellSize + downDelta);
		} else {
			// For example seq 2, rows 1, cellSize 20 and downDelta 0 give dy -80.
			dy = -(((seq + this.rows + 1) * this.cellSize) + downDelta);
		}

		// 50 ms per cell moved: dy -80 with cellSize 20 lasts 200 ms.
		int msec = Math.abs(Math.round(dy / this.cellSize)) * 50;
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(true);

		TranslateAnimation slide = new TranslateAnimation(0, 0, 0, dy);
		slide.setDuration(msec);
		slide.setInterpolator(new LinearInterpolator());
		set.addAnimation(slide);

		// Fade out only for seq above 90
		if (seq > 90) {
			AlphaAnimation fade = new AlphaAnimation(1, 0);
			fade.setDuration(msec / 3);
			fade.setInterpolator(new LinearInterpolator());
			// The fade fills the last third of the slide.
			fade.setStartOffset(msec * 2 / 3);
			set.addAnimation(fade);
		}

		this.startAnimation(set);
	}

	/** Resumes game processing when the animation has ended. */
	@Override
	public void onAnimationEnd() {
		super.onAnimationEnd();
		game.scheduleProcessing();
	}

	/** Swaps this view's state with the preview (nextShapeView) state; redraws both. */
	public void swapState() {
		// Modes 3 and 6 get their pieces from the puzzle board or challenge manager, so no swap
		// happens there.
		if (game.gameMode == 3 || game.gameMode == 6) {
			game.scheduleProcessing();
			return;
		}

		int tmpColumns = game.nextShapeView.columns;
		int tmpRows = game.nextShapeView.rows;
		int tmpMask = game.nextShapeView.mask;
		int tmpSlot = game.nextShapeView.slot;

		game.nextShapeView.columns = this.columns;
		game.nextShapeView.rows = this.rows;
		game.nextShapeView.mask = this.mask;
		game.nextShapeView.slot = this.slot;

		this.columns = tmpColumns;
		this.rows = tmpRows;
		this.mask = tmpMask;
		this.slot = tmpSlot;

		// Only this view's highlight flips; the preview keeps its own.
		this.highlighted = !this.highlighted;
		this.redrawBitmap();
		game.nextShapeView.redrawBitmap();
		game.soundToPlay = 7;
		game.scheduleProcessing();
	}
}
