/*
 * Holds the game board as a square int grid and applies the game rules to it, while driving an
 * OpenGL renderer that animates the board's turns and flips. The board is either parsed from a
 * '0'/'1' string or generated at random, and serializeBoard writes it back in the same row-major
 * form. During play, rotateBoard turns or mirrors the grid data and then starts a matching spin.
 * settlePiece then lands the current piece and clearLines removes full lines on all four sides,
 * each ending through game.scheduleProcessing or an animation. noRoomForPiece tests whether the
 * current or next piece can still fit against any edge. The array data changes at once, while the
 * renderer catches up through its needsRefresh flag, its state and the render mode.
 */
package com.daltalix.game;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.daltalix.utils.AchievementSync;

import java.util.ArrayList;
import java.util.Arrays;

// OpenGL view of the game board: holds the grid cells and drives the renderer's rotations
public final class BoardView extends GLSurfaceView {
    private final Game 		      	game;
    private final PuzzleView        piece;
    private final int 				gridSize;
    /**
     * Indexed [row][column], 0..gridSize on both axes; row gridSize is the edge pieces enter from
     * in settlePiece. Cells hold 0 or 1 during play, with 9 (cavity marker in generateBoard) and
     * 99 (cleared-line marker in clearLines) only inside those methods.
     */
    public final int 				grid [][];
    /**
     * Scratch copy used by every rotation and mirror, because a quarter turn cannot be done in
     * place cell by cell.
     */
    private final int               tempGrid[][];
    private final BoardRenderer    	renderer;

    /**
     * Toggled by each mirror action (3 to 6) in rotateBoard, so it tracks whether an odd number of
     * flips has been applied.
     */
    public boolean 					flipped		 		= true;
    /**
     * Last angle passed to animate, used as the starting angle of the next spin; cancelRotation
     * and refresh reset it to 0.
     */
    private float 					rotation			= 0f;
    /**
     * Zero means rotateBoard picks its default (300 ms when flipMode is 1, else 600 ms); a nonzero
     * value set before a call applies to that one rotation only, since rotateBoard resets it to 0.
     */
    long							rotationDuration	= 0;
    boolean 						pendingRedraw 		= false;
    /**
     * One list of cleared row indices per quarter-turn orientation checked in clearLines, indexed
     * 0..3.
     */
    private final ArrayList         clearedRows[] 		= new ArrayList [] { new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList() };

    public BoardView (Game game) {
        super      	(game);
        this.game	= game;
        piece 		= game.currentShapeView;
        gridSize 	= game.gridSize;
        grid 		= new int [gridSize + 1] [gridSize + 1];
        tempGrid 	= new int [gridSize + 1] [gridSize + 1];

        // Eight bits for each of red, green, blue and alpha with no depth or stencil buffer; the
        // alpha channel goes with the translucent holder format set below. GLSurfaceView requires
        // this call before setRenderer.
        setEGLConfigChooser(8,8,8,8,0, 0);
        renderer = new BoardRenderer(this,game);
        setRenderer(renderer);

        // Translucent surface format
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    // renderer methods:

    public void animate (boolean rotateX,boolean rotateY,boolean rotateZ,float angle)
    {
        // The renderer's rotation target only changes while no actions are queued, no refresh is
        // pending and the renderer reports state 3; otherwise the angle is dropped but rendering
        // is still switched to continuous.
        if (game.actionQueue.size() == 0 && !renderer.needsRefresh && renderer.state == 3)
        {
            renderer.rotateX	= rotateX;
            renderer.rotateY	= rotateY;
            renderer.rotateZ	= rotateZ;
            renderer.angle		= angle;
            rotation			= angle;
        }

        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void sleepRender () {
        // Continuous rendering is kept while actions remain queued, so a queue of moves never
        // stalls between frames.
        if (game.actionQueue.size() > 0)
            return;

        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void startRendering () {
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void releaseBitmap () {
        if (renderer != null) {
            // Frees the renderer's texture bitmap and drops the reference.
            renderer.texture.recycle();
            renderer.texture = null;
        }
    }

    public void cancelRotation () {
        rotation					= 0f;
        renderer.needsRefresh		= true;
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // Blocks the caller for at most about 50 × 10 ms = 500 ms until the renderer reports state
        // 3 with needsRefresh cleared; an interrupted sleep just continues the polling, and on
        // timeout the method returns anyway.
        for (int count = 0; count < 50; count++) {
            if (renderer.state != 3 || renderer.needsRefresh) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // keep going
                }
            }
            else
                break;
        }
    }

    /** Makes the renderer take up the grid again on its next frame, without waiting for it. */
    public void refresh () {
        rotation					= 0f;
        renderer.needsRefresh		= true;
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    // game logic methods:

    public void loadBoard (String boardData)
    {
        // Picked once per call: x in 0..(gridSize+1)/2 - 1 and y in 0..gridSize; with gridSize 7,
        // x is 0..3 and y is 0..7.
        int x = (int) (Math.random () * (gridSize + 1) / 2),y = (int) (Math.random () * (gridSize + 1));

        for (byte i = 0; i <= gridSize; i ++) {
            for (byte j = 0; j <= gridSize; j ++) {
                // A missing or too-short string seeds a random board; a longer string is accepted
                // and its extra characters are ignored.
                if (boardData == null || boardData.length () < (gridSize + 1) * (gridSize + 1)) {
                    switch (game.gameMode) {
                        case 2 : { // half row at a random height
                            // Fills only row x, columns above gridSize/2; with gridSize 7 that is
                            // columns 4..7.
                            grid[i][j] = (i != x || j <= gridSize / 2) ? 0 : 1;
                        } break;
                        default : { // single random cell
                            grid[i][j] = (i != x || j != y) ? 0 : 1;
                        }
                    }
                }
                else {
                    // Row-major, (gridSize+1) characters per row; any character other than '0'
                    // becomes a filled cell.
                    grid[i][j] = (boardData.charAt((gridSize + 1) * i + j) == '0') ? 0 : 1;
                }
            }
        }
    }
		
	public void generateBoard (int countFill)
	{
		// Element 0 is used as the cavity's last column index, element 1 as its last row index and
		// element 2 as the shape passed to ShapeTables.
		int [] cavity = game.challengeManager.getCellInfo(1);
	    int cavityColumns 	= cavity[0];
	    int cavityRows 	= cavity[1];
	    int cavityShape 	= cavity[2];
	    // The cavity covers columns cavityX..cavityX+cavityColumns, so cavityX is kept within
	    // 0..gridSize-cavityColumns.
	    int cavityX 		= (int) Math.floor (Math.random() * (gridSize - cavityColumns + 1));
	    
	    // Clear the grid
	    for (int i = 0; i <= gridSize; i ++) {
	        for (int j = 0; j <= gridSize; j ++) {
	            grid[i][j] = 0;
	        }
	    }
	    	    
	    // Mark the cavity of a shape at the bottom of the grid
	    for (int i = 0; i <= cavityColumns; i ++) {
	    	// Latches to 9 once a filled cell of the shape is met, so every cell below it in that
	    	// column down to the bottom row is marked too.
	    	int full = 0;
	    	
	        for (int j = 0; j <= cavityRows; j ++) {
	            if (full > 0 || ShapeTables.isCellFilled (cavityRows,cavityColumns,cavityShape,j,i) == 1)
	            	full = 9;
	            else
	            	full = 0;
	            
	            // Aligns the cavity's last row with grid row gridSize; for cavityRows 2 and
	            // gridSize 7, rows 5..7 are written.
	            grid[gridSize - cavityRows + j] [i + cavityX] = full;
	        }
	    }
	    
	    // Rotate the cavity to a random orientation
	    int rotations 	= (int) Math.floor (Math.random() * 4);
	    // Draws 0..9 so the branch below can apply a 2-in-10 or 3-in-10 chance.
	    int inverted	= (int) Math.floor (Math.random() * 10);
	    
	    // Only levels above 10 can use the inverted rule: 20% when gridSize is 7 or less, 30% when
	    // it is 9 or more, never when it is 8.
	    if (game.challengeManager.level > 10 && ((gridSize <= 7 && inverted < 2) || (gridSize >= 9 && inverted < 3))) 
	    	inverted = -1;
	    else
	    	inverted = 0;
	    	    
	    // Each pass is one quarter turn of the whole grid, 0 to 3 passes, so the cavity ends up on
	    // any of the four edges.
	    for (int i = 0; i < rotations; i ++) {
	        for (int j = 0; j <= gridSize; j ++) {
	            for (int k = 0; k <= gridSize; k ++)
	                tempGrid[j][k] = grid[gridSize - k][j];
	        }
	        
	        for (int j = 0; j <= gridSize; j ++) {
	            for (int k = 0; k <= gridSize; k ++)
	                grid[j][k] = tempGrid[j][k];
	        }
	    }
	    
	    // Fill extra cells outside the cavity
	    for (int i = 1; i <= countFill; i ++)
	        placeCell (false,inverted == -1);
	    
	    // The 9 markers kept placeCell from filling the cavity (it only fills cells equal to 0);
	    // turning them back to 0 leaves the cavity open.
	    for (int i = 0; i <= gridSize; i ++) {
	        for (int j = 0; j <= gridSize; j ++) {
	            if (grid[i][j] == 9)
	                grid[i][j] = 0;
	        }
	    }
	}

    /**
     * Inverse of loadBoard's parse: each nonzero cell, including any 9 or 99, becomes '1', and the
     * result is (gridSize+1)² characters long.
     */
    public String serializeBoard ()
    {
        StringBuilder built = new StringBuilder ();

        for (byte i = 0; i <= gridSize; i ++) {
            for (byte j = 0; j <= gridSize; j ++) {
                built.append ((grid [i][j] == 0) ? "0" : "1");
            }
        }

        return (built.toString());
    }

    /**
     * The grid data is transformed first and the spin animation starts afterwards, so game logic
     * sees the new layout at once. Actions 1 and 2 are opposite quarter turns, 3 and 4 mirror the
     * columns, and 5 and 6 mirror the rows.
     */
    public void rotateBoard (byte action)
    {
        for (int i = 0; i <= gridSize; i ++) {
            for (int j = 0; j <= gridSize; j ++) {
                switch (action) {
                    case 1 : {
                        // In array terms, with row 0 at the top, this is a clockwise quarter turn:
                        // new row i is old column i read from the bottom up.
                        tempGrid [i][j] = grid [gridSize - j] [i];
                    } break;
                    case 2 : {
                        tempGrid [i][j] = grid [j] [gridSize - i];
                    } break;
                    // Both actions give the same mirrored grid; they differ only in the direction
                    // of the spin below.
                    case 3 : case 4 : {
                        tempGrid [i][j] = grid [i] [gridSize - j];
                    } break;
                    case 5 : case 6 : {
                        tempGrid [i][j] = grid [gridSize - i] [j];
                    } break;
                }
            }
        }

        for (int i = 0; i <= gridSize; i ++) {
            for (int j = 0; j <= gridSize; j ++) {
                grid [i][j] = tempGrid [i][j];
            }
        }

        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // Chosen here unless the caller set a duration beforehand.
        if (rotationDuration == 0)
            rotationDuration = (game.flipMode == 1) ? 300 : 600;

        // Each animation starts from the last animate angle: -90 or 90 about Z for the turns, ±180
        // about Y for column mirrors and ±180 about X for row mirrors.
        switch (action) {
            case 1 : {
                renderer.spin (false,false,true,rotation,-90,rotationDuration);
            } break;
            case 2 : {
                renderer.spin (false,false,true,rotation,90,rotationDuration);
            } break;
            case 3 : {
                flipped = !flipped;
                renderer.spin (false,true,false,rotation,-180,rotationDuration);
            } break;
            case 4 : {
                flipped = !flipped;
                renderer.spin (false,true,false,rotation,180,rotationDuration);
            } break;
            case 5 : {
                flipped = !flipped;
                renderer.spin (true,false,false,rotation,180,rotationDuration);
            } break;
            case 6 : {
                flipped = !flipped;
                renderer.spin (true,false,false,rotation,-180,rotationDuration);
            } break;
        }

        rotationDuration = 0; // reset duration for the next rotation
    }

    /**
     * Makes up to 5000 random tries and gives up silently if none succeeds. With force set, any
     * empty cell is filled. Otherwise a cell is filled only when both its row and its column still
     * have a gap among the other cells, so the new cell never completes a line by itself.
     */
    private void placeCell (boolean force,boolean inverted)
    {
        for (int iterations = 0; iterations < 5000; iterations ++) {
            // Averaging two uniform draws gives a triangular spread that favours the middle; with
            // gridSize 7 the index 0..7 is most often 3 or 4.
            int rndX = (int) ((((Math.random () + Math.random ()) / 2) * (gridSize + 1)));
            int rndY = (int) ((((Math.random () + Math.random ()) / 2) * (gridSize + 1)));

            if (grid[rndX][rndY] == 0) {
                if (force) {
                    grid [rndX][rndY] = 1;
                    return;
                }

                boolean foundX = true;
                for (int i = 0; i <= gridSize; i ++) {
                    if (rndY == i)
                        continue;

                    // In the normal rule any cell other than 1, including a 9 cavity marker,
                    // counts as a gap; in the inverted rule only 0 counts, so cavity cells count
                    // as filled.
                    if ((!inverted && grid [rndX][i] != 1) || (inverted && grid [rndX][i] == 0)) {
                        foundX = false;
                        break;
                    }
                }

                boolean foundY = true;
                for (int i = 0; i <= gridSize; i ++) {
                    if (rndX == i)
                        continue;

                    if ((!inverted && grid [i][rndY] != 1) || (inverted && grid [i][rndY] == 0)) {
                        foundY = false;
                        break;
                    }
                }

                // only place the cell if neither its row nor its column is complete
                if (!foundX && !foundY) {
                    grid[rndX][rndY] = 1;
                    return;
                }
            }
        }
    }
	
	/**
	 * Finds how far the current piece can travel in from edge row gridSize toward row 0 in its
	 * slot before touching board cells, then either writes it into the grid, reports a miss (depth
	 * above 90) or handles an overflow. Without a piece it only schedules processing.
	 */
	public void settlePiece ()
	{
        // Every path inside the loop returns, so the body runs at most once.
        while (piece.mask != 0) // find softest point of settlement
        {
            game.rejectCounter	= 1;

            if (game.gameMode == 3) {
                // In mode 3 the board is saved for the current placement before the
                // piece lands.
                game.puzzleBoard.savedGrids [game.puzzleBoard.placedCount - 1] = serializeBoard ();
            }

            int yLim 	= gridSize;
            int [] yPts = new int [piece.columns    + 1];
            int [] yBrd = new int [piece.columns 	   + 1];

            for (int i = 0; i <= piece.columns; i ++)
            {
                for (int j = 0; j <= piece.rows; j ++)
                {
                    if (piece.cellAt(j, i) == 1)
                    {
                        // Counts from the bottom of the piece box to the first filled cell of this
                        // piece column, scanning from row 0; a piece column with no cells stays 0.
                        yPts[i] = piece.rows - j + 1;
                        break;
                    }
                }
            }

            for (int i = piece.slot; i <= piece.slot + piece.columns; i ++)
            {
                int j;
                // Scans from the entry edge toward row 0 for the first nonzero cell; yBrd then
                // counts the empty cells in front of it.
                for (j = yLim; j >= 0; j --)
                {
                    if (grid[j][i] > 0)
                        break;
                }

                // An empty board column gets 99 so it never limits the depth unless every column
                // is empty.
                if (j < 0) {
                    yBrd [i - piece.slot] = 99;
                }
                else {
                    yBrd [i - piece.slot] = gridSize - j;
                }
            }

            // The smallest gap over the piece's columns is how many rows the piece box can rise.
            // Example: a full 2×2 piece has yPts [2,2]; a board column filled at row 5 of gridSize
            // 7 gives yBrd 2, an empty one gives 99, so depth is 0.
            int depth = 99;
            for (int i = 0; i <= piece.columns; i ++)
            {
                if (yBrd [i] - yPts [i] < depth)
                    depth = yBrd [i] - yPts [i];
            }

            // Overflow: the piece already overlaps the board, or, for a real contact, its box
            // would pass row 0.
            if (depth < 0 || (depth < 90 && piece.rows + depth > gridSize))
            {
                // The first overflow for a given secCounter value records that value and keeps
                // only the first queued action; a second overflow with the same value, or any in
                // tutorial mode, sets state 20.
                if (game.savedCounter == game.secCounter || game.tutorialMode)
                {
                    game.gameState   = 20;
                    game.soundToPlay = 20;
                }
                else
                {
                    game.savedCounter = game.secCounter;
                    game.gameState    = 0;
                    game.soundToPlay  = 20;

                    int count = game.actionQueue.size();
                    for (int j = 1; j < count; j ++)
                        game.actionQueue.remove(1);

                    game.scheduleProcessing();
                    return;
                }
            }
            else
            {
                // Above 90 only when every covered board column is empty, so the piece touches
                // nothing.
                if (depth > 90)
                {
                    game.gameState   = 5;
                    game.soundToPlay = 5;
                }
                else
                {
                    game.gameState       	= 4;
                    // Top row of the piece box; in the 2×2 example above, 7 - 1 - 0 = 6, so the
                    // piece fills rows 6 and 7 just in front of the cell at row 5.
                    int startX              = gridSize - piece.rows - depth;

                    for (int i = 0; i <= piece.rows; i ++)
                    {
                        for (int j = 0; j <= piece.columns; j ++)
                        {
                            // OR keeps board cells already present inside the piece box where the
                            // piece has none.
                            grid[startX + i][piece.slot + j] |= piece.cellAt(i, j);
                        }
                    }
                }
            }

            // Reached for contact, a miss and state 20, but not on the early-returning overflow
            // path.
            piece.animateOut(depth);
            return;
        }

        game.scheduleProcessing();
	}

	/**
	 * Looks for full lines on all four sides, scores them, removes them and refills an emptied
	 * board. In mode 5 a piece that clears nothing adds a random cell and the check runs once
	 * more. Ends with a fade when lines are cleared and with scheduleProcessing otherwise.
	 */
	public void clearLines ()
	{
	    // Repeats only after the mode 5 extra cell; every other path returns.
	    while (piece.mask != 0) {
	        int lines = 0;

	        // Each pass checks the half next to edge row gridSize and then turns the grid a
	        // quarter; after four turns the grid is back in its starting orientation, and each
	        // side has been checked as that edge.
	        for (int d = 0; d < 4; d ++) {
	            clearedRows[d].clear();

	            // With gridSize 7 this checks rows 4..7; rows 0..3 are the half checked from the
	            // opposite side.
	            for (int i = (gridSize + 1) / 2; i <= gridSize; i ++) {
	                boolean found = true;

	                for (int j = 0; j <= gridSize; j ++) {
	                    // A cell already set to 99 in an earlier pass counts as filled, so a line
	                    // crossing a cleared one can still be completed.
	                    if (grid[i][j] == 0) {
	                        found = false;
	                        break;
	                    }
	                }
	                    
	                if (found) {
	                    lines ++;
	                    Arrays.fill (grid [i],99);
	                    clearedRows [d].add (i);
	                }
	            }
	            
	            for (int i = 0; i <= gridSize; i ++) {
	                for (int j = 0; j <= gridSize; j ++)
	                    tempGrid[i][j] = grid[gridSize - j][i];	                
	            }
	            
	            for (int i = 0; i <= gridSize; i ++) {
	                for (int j = 0; j <= gridSize; j ++)
	                    grid[i][j] = tempGrid[i][j];	                
	            }
	        }
	        
	        // Tally up the score depending on how many lines were cleared
	        
	        switch (lines) {
	            // Zero lines scores 5 after a contact (state 4) or a mode 5 extra cell (state 9),
	            // -100 after a miss (state 5), otherwise 0.
	            case 0 	: game.scoreDelta = (game.gameState == 4 || game.gameState == 9) ? 5 : ((game.gameState == 5) ? -100 : 0); break;
	            case 1 	: game.scoreDelta = 50; break;
	            case 2 	: game.scoreDelta = 150; break;
	            case 3	: game.scoreDelta = 300; break;
	            case 4 	: game.scoreDelta = 500; break;
	            case 5 : game.scoreDelta = 1000; break;
	        }

            // Example: at level 3 the final step adds 150.
            if (game.gameMode == 6 && game.challengeManager.step == game.challengeManager.cellCount) {
                game.scoreDelta += game.challengeManager.level * 50;
            }

	        // Multiple-line achievement

	        if (lines >= 3 && game.gameMode != 3) {
	            // Applies only to three or more lines in a single call, outside mode 3.
	            AchievementSync.report(game.gameMode, lines);
                game.pushAchievements ();
            }
            
	        if (lines > 0) {
	            // Waits for the renderer to take up the reset angle before the grid changes under
	            // it.
	            cancelRotation ();
	            
	            // Remove the cleared rows and slide remaining contents down
	            
	            if (game.gameState == 9) {
	                try {
	                    Thread.sleep(200);
	                } catch (InterruptedException e) {
	                    // keep going
	                }
	            }
	            
	            game.gameState = 6;
	            game.soundToPlay = 6;
	            
	            // Must replay the same four orientations in the same order, because each recorded
	            // index is only valid in the orientation it was found in.
	            for (int d = 0; d < 4; d ++) {
	                while (clearedRows [d].size() > 0) {
	                    // Largest index first: removal shifts every higher-indexed row, so with
	                    // rows 5 and 7 cleared, removing 7 first keeps index 5 valid.
	                    int from = (Integer) clearedRows [d].get(clearedRows[d].size() - 1);
	                    
	                    // Rows between the cleared row and the edge each move one index toward row
	                    // 0, and the edge row is zeroed.
	                    for (int j = from; j <= gridSize; j ++) {
	                        if (j < gridSize)
	                            System.arraycopy (grid[j + 1], 0, grid[j], 0, gridSize + 1);
	                        else
	                            Arrays.fill(grid [j],0);
	                    }
	                    
	                    clearedRows [d].remove(clearedRows [d].size() - 1);
	                }
	                
	                // Same quarter turn as in the scan, so after the fourth pass the grid is back
	                // in its starting orientation.
	                for (int i = 0; i <= gridSize; i ++) {
	                    for (int j = 0; j <= gridSize; j ++)
	                        tempGrid[i][j] = grid[gridSize - j][i];	                
	                }
	                
	                for (int i = 0; i <= gridSize; i ++) {
	                    for (int j = 0; j <= gridSize; j ++)
	                        grid[i][j] = tempGrid[i][j];	                
	                }
	            }
	            
	            // Check whether the board has been emptied
	            
	            boolean emptyBoard = true;
	            
	            // Only cells equal to 1 count, and every cleared row was removed above, so no 99
	            // marker remains to count here.
	            for (int i = 0; i <= gridSize; i ++) {
	                for (int j = 0; j <= gridSize; j ++)
	                    if (grid[i][j] == 1)
	                        emptyBoard = false;
	            }
	            
	            if (emptyBoard) {
	                if (game.gameMode == 3) {
	                    game.gameState 	 = 22;
	                    game.soundToPlay = 22;
	                }
	                else {
	                    // Outside mode 3 an empty board earns 1000 and is reseeded by loadBoard's
	                    // random path.
	                    game.scoreDelta += 1000; // "bonus"
	                    loadBoard(null);
	                    AchievementSync.reset();
	                }
	            }

	            // The fade started below ends this path; scheduleProcessing is not called here.
	            piece.ready	= false;
	            piece.refresh();

	            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	            renderer.startFade ();
	            return;
	        }

	        // In mode 5 a fallen piece adds an extra cell to the board
	        
	        if (game.gameMode == 5 && game.gameState == 4) {
	            // State 9 makes the next loop pass score 5 for no lines and skip this branch, so
	            // the loop runs at most twice, and the forced cell can itself complete lines in
	            // that pass.
	            game.gameState 	 = 9;
                game.soundToPlay = 0;

                placeCell (true,false);
	            cancelRotation ();
	        }
	        else {
	            // A miss or state 7 keeps its state; otherwise sound 22 replaces sound 4 once the
	            // challenge steps reach its cell count.
	            if (game.gameState != 5 && game.gameState != 7) {
	                game.gameState = 4;

	                if (game.challengeManager != null && game.challengeManager.step >= game.challengeManager.cellCount)
                        game.soundToPlay = 22;
	                else
	                    game.soundToPlay = 4;
	            }

	            game.scheduleProcessing();
	            return;
	        }
	    }
	    
	    // Reached only when there is no current piece.
	    game.scheduleProcessing();
	}
	
	/**
	 * Returns true only when neither the current piece nor, in modes 2, 4, 5 and 7, the next piece
	 * fits against any of the four board edges within four cells of depth; returns false at the
	 * first fit or when there is no current piece.
	 */
	public boolean noRoomForPiece ()
	{
	    if (piece.mask == 0)
	    	return (false);
	    
	    int [] currBottom = new int [piece.columns    + 1];
	    int [] currTop    = null;
	    int [] nextBottom = null;
	    int [] nextTop    = null;
	    int [][] edgeProfile = null;
	    
	    for (int i = 0; i <= piece.columns; i ++)
	    {
	        for (int j = 0; j <= piece.rows; j ++)
	        {
	            if (piece.cellAt(j, i) == 1)
	            {
	                // Same bottom profile settlePiece computes as yPts.
	                currBottom[i] = piece.rows - j + 1;
	                break;
	            }
	        }
	    }
	    
	    if (game.gameMode != 4) {
	        currTop = new int [piece.columns + 1];
	        // The same heights in reverse column order, for the piece entering from the opposite
	        // direction; not built in mode 4.
	        for (int d = 0; d <= piece.columns; d ++)
	            currTop[d] = currBottom[piece.columns - d];
	    }
	    
	    // Mode 4 builds only nextTop, so only the reversed profile of the next piece is checked
	    // there.
	    if (game.gameMode == 2 || game.gameMode == 5 || game.gameMode == 7) {
	        nextBottom = new int [game.nextShapeView.columns    + 1];
	        
	        for (int i = 0; i <= game.nextShapeView.columns; i ++)
	        {
	            for (int j = 0; j <= game.nextShapeView.rows; j ++)
	            {
	                if (game.nextShapeView.cellAt(j, i) == 1)
	                {
	                    nextBottom[i] = game.nextShapeView.rows - j + 1;
	                    break;
	                }
	            }
	        }
	    }
	    
	    if (game.gameMode == 2 || game.gameMode == 5 || game.gameMode == 7 || game.gameMode == 4) {
	        nextTop = new int [game.nextShapeView.columns + 1];
	        
	        for (int i = 0; i <= game.nextShapeView.columns; i ++)
            {
                for (int j = 0; j <= game.nextShapeView.rows; j ++)
                {
                    if (game.nextShapeView.cellAt(j, i) == 1)
                    {
                        nextTop[game.nextShapeView.columns - i] = game.nextShapeView.rows - j + 1;
                        break;
                    }
                }
            }
	    }
	    
	    edgeProfile = new int [4] [gridSize + 1]; // one profile for each side of the board
	    
	    for (int i = 0; i <= gridSize; i ++) {
	        // Starts at 4, meaning no filled cell within four cells of the edge, so any profile
	        // value above 4 can never fit.
	        for (int j = 0; j <= 3; j ++)
	            edgeProfile [j] [i] = 4;
	
	        for (int j = 0; j <= 3; j ++) {
	            // Side 0 reads column i inward from row gridSize; the other three sides read the
	            // right, top and left edges, each indexed so the side reads as if turned to the
	            // bottom.
	            if (grid [gridSize - j] [i] == 1) {
	                edgeProfile [0] [i] = j;
	                break;
	            }
	        }

	        for (int j = 0; j <= 3; j ++) {
	            if (grid [gridSize - i] [gridSize - j] == 1) {
	                edgeProfile [1] [i] = j;
	                break;
	            }
	        }

	        for (int j = 0; j <= 3; j ++) {
	            if (grid [j] [gridSize - i] == 1) {
	                edgeProfile [2] [i] = j;
	                break;
	            }
	        }

	        for (int j = 0; j <= 3; j ++) {
	            if (grid[i][j] == 1) {
	                edgeProfile [3] [i] = j;
	                break;
	            }
	        }
	    }
	    
	    for (int k = 0; k <= 3; k ++) {
	        for (int i = 0; i <= gridSize - piece.columns; i ++)
	        {
                // Mode 2 only tests the offset equal to the piece's slot.
                if (game.gameMode != 2 || (game.gameMode == 2 && piece.slot == i)) // bottom
                {
                    boolean solvable = true;
                    for (int j = 0; j <= piece.columns; j ++) {
                        // Fits when every piece column's height is at most the free depth in front
                        // of it. Example: profile [2,2] against edge depths [4,1,3] fails at
                        // offsets 0 and 1.
                        if (edgeProfile[k][i + j] < currBottom[j]) {
                            solvable = false;
                            break;
                        }
                    }

                    if (solvable)
                        return (false);
                }

                // Mode 2 mirrors the slot for the reversed profile: gridSize - slot - columns.
                if (game.gameMode != 2 || (game.gameMode == 2 && gridSize - piece.slot - piece.columns == i)) // top
                {
                    if (currTop != null)
                    {
                        boolean solvable = true;
                        for (int j = 0; j <= piece.columns; j ++) {
                            if (edgeProfile[k][i + j] < currTop[j]) {
                                solvable = false;
                                break;
                            }
                        }

                        if (solvable)
                            return (false);
                    }
                }
	        }
	    }
	    
	    // The next shape is tested the same way when its profiles were built, with the same mode 2
	    // slot rules.
	    if (nextTop != null || nextBottom != null) {
	        for (int k = 0; k <= 3; k ++) {
	            for (int i = 0; i <= gridSize - game.nextShapeView.columns; i ++)
	            {
                    if (game.gameMode != 2 || (game.gameMode == 2 && game.nextShapeView.slot == i)) // bottom
                    {
                        if (nextBottom != null)
                        {
                            boolean solvable = true;
                            for (int j = 0; j <= game.nextShapeView.columns; j ++) {
                                if (edgeProfile[k][i + j] < nextBottom[j]) {
                                    solvable = false;
                                    break;
                                }
                            }

                            if (solvable)
                                return (false);
                        }
                    }

                    if (game.gameMode != 2 || (game.gameMode == 2 && gridSize - game.nextShapeView.slot - game.nextShapeView.columns == i)) // top
                    {
                        if (nextTop != null)
                        {
                            boolean solvable = true;
                            for (int j = 0; j <= game.nextShapeView.columns; j ++) {
                                if (edgeProfile[k][i + j] < nextTop[j]) {
                                    solvable = false;
                                    break;
                                }
                            }

                            if (solvable)
                                return (false);
                        }
                    }
	            }
	        }
	    }
	    
	    // No orientation on any side fits either piece.
	    return (true);
	}
}
