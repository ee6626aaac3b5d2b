/*
 * Draws bitmaps from the puzzle board, the challenge manager and the next shape in that order over
 * the game view, and passes touches to the touch controller. It stays inert until ready is set.
 * References are taken from the game once in the constructor.
 */
package com.daltalix.game;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public final class OverlayView extends View
{
	private final Game 				game;
	private final int	      		mode;
	private final PuzzleBoard 		puzzleBoard;
	private final LevelBoard        challengeManager;
	private final PuzzleView        nextShape;
	private final TouchController   touchController;

	/**
	 * Set from outside; while false, nothing is drawn and touches are swallowed.
	 */
	boolean							ready = false;
	
	public OverlayView (Game game)
	{
		super (game);
		this.game		= game;
		mode			= this.game.gameMode;
		puzzleBoard		= this.game.puzzleBoard;
		challengeManager = this.game.challengeManager;
		nextShape		= this.game.nextShapeView;
		touchController	= this.game.touchController;
	}

	@Override
	public void onDraw (Canvas canvas)
	{
		if (ready) {
			if (puzzleBoard != null && puzzleBoard.bitmap != null)
				canvas.drawBitmap(puzzleBoard.bitmap, puzzleBoard.originX, puzzleBoard.originY, null);

			if (challengeManager != null && challengeManager.bitmap != null)
				canvas.drawBitmap(challengeManager.bitmap, challengeManager.offsetX, challengeManager.offsetY, null);

			// The next shape is skipped in mode 3 and when there is no shape.
			if (nextShape.mask != 0 && mode != 3 && nextShape.bitmap != null)
				canvas.drawBitmap(nextShape.bitmap, nextShape.left, nextShape.top, null);
		}
	}
	
	@Override
    public boolean onTouchEvent (MotionEvent event)
    {
		// Returning true while not ready consumes the gesture so it reaches neither this
		// controller nor the views behind.
		if (!ready)
	    	return (true);
		else
			return touchController.onTouchEvent (event);
    }
}
