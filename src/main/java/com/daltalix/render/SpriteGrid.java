/*
 * Holds a grid of Sprites with an integer state per cell; the state sets each cell's color and the
 * blend function used to draw it. setCell() places a sprite and resets it to state 0,
 * setCellState() recolors it, toggle() switches state-1 cells between two blue colors, and draw()
 * or drawFaded() render the grid row by row.
 */
package com.daltalix.render;

import javax.microedition.khronos.opengles.GL10;

public final class SpriteGrid extends Sprite {
	public static float[] COLOR_GREEN = new float[] { 0.0f, 0.8f, 0.2f, 1.0f };
	public static float[] COLOR_NONE = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
	public static float[] COLOR_WHITE_DIM = new float[] {1.0f, 1.0f, 1.0f, 0.3f };
	public static float[] COLOR_BLUE_A = new float[] {0.859f, 0.965f, 1f, 1f};
	public static float[] COLOR_BLUE_B = new float[] {0.859f, 0.965f, 1f, 1f};
	public static float[] COLOR_BLUE_C = new float[] {0.859f, 0.965f, 1f, 1f};
	
	/**
	 * cells and cellStates share indices; setCell and setCellState take the outer index first, and
	 * draw() walks that index as rows.
	 */
	private Sprite[][] cells;
	private int[][] cellStates;
	private Boolean toggled;

	private int blendMode = 1;
	
	public SpriteGrid(int gridHeight, int gridWidth, int blendMode) {
		super();
		this.cells = new Sprite[gridHeight][gridWidth];
		this.cellStates = new int[gridHeight][gridWidth];
		this.blendMode = blendMode;
	}

	@Override
	public final void draw(GL10 gl) {
		for (int y = 0; y < this.cells.length; y++) {
			for (int x = 0; x < this.cells[y].length; x++) {
				// States other than 0 and -1 replace the destination with the source color; 0 and
				// -1 blend by source alpha, as ordinary transparency when blendMode is 2 and
				// additively otherwise.
				if (this.cellStates[y][x] != 0 && this.cellStates[y][x] != -1) {
					gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
				} else {
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, this.blendMode == 2 ? GL10.GL_ONE_MINUS_SRC_ALPHA : GL10.GL_ONE);
				}
				if (this.cells[y][x] != null) {
					this.cells[y][x].draw(gl);
				}
			}
		}
	}
	
	public final void drawFaded(GL10 gl, float alpha) {
		for (int y = 0; y < this.cells.length; y++) {
			for (int x = 0; x < this.cells[y].length; x++) {
				if (this.cellStates[y][x] != 0 && this.cellStates[y][x] != -1) {
					// State 99 is the state that fades: it blends like an empty cell, and its
					// sprite keeps the alpha set here for later draws until setColor runs again.
					if (this.cellStates[y][x] == 99) {
						gl.glBlendFunc(GL10.GL_SRC_ALPHA, this.blendMode == 2 ? GL10.GL_ONE_MINUS_SRC_ALPHA : GL10.GL_ONE);
						this.cells[y][x].setAlpha(alpha);
					} else {
						gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
					}
				} else {
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, this.blendMode == 2 ? GL10.GL_ONE_MINUS_SRC_ALPHA : GL10.GL_ONE);
				}
				if (this.cells[y][x] != null) {
					this.cells[y][x].draw(gl);
				}
			}
		}
	}
	
	public final void setCell(int x, int y, Sprite cell) {
		this.cells[x][y] = cell;
		this.cellStates[x][y] = 0;
		this.setCellState(x, y, 0, null);
	}

	public final void setCellState(int x, int y, int state, Boolean toggled) {
		this.cellStates[x][y] = state;
		this.toggled = toggled;
		// Sprite.setColor copies the four values into the sprite's own array, so the shared
		// constants are never changed; states outside these cases keep their old color.
		switch (state) {
		case -2: 
			this.cells[x][y].setColor(COLOR_GREEN); 
			break;
		case -1:
			this.cells[x][y].setColor(COLOR_NONE);
			break;
		case 0: 
			this.cells[x][y].setColor(COLOR_WHITE_DIM);
			break;
		case 1:
		case 99:
			if (toggled == null) {
				this.cells[x][y].setColor(COLOR_BLUE_A);
			} else if (toggled) {
				this.cells[x][y].setColor(COLOR_BLUE_B);
			} else {
				this.cells[x][y].setColor(COLOR_BLUE_C);
			}
			break;
		}
	}			
	
	public final void toggle() {
		// Flips the flag left by the last setCellState call and recolors only state-1 cells, so
		// state 99 keeps its color.
		this.toggled = !this.toggled;
		for (int y = 0; y < this.cells.length; y++) {
			for (int x = 0; x < this.cells[y].length; x++) {
				if (this.cellStates[y][x] != 1) 
					continue;
				if (this.toggled) {
					this.cells[y][x].setColor(COLOR_BLUE_B);
				} else {
					this.cells[y][x].setColor(COLOR_BLUE_C);
				}
			}
		}
	}
}
