/*
 * Converts touches on the game view into game actions: piece slides along the columns, rotation
 * swipes over the board, flings up and down, double taps, long presses and single taps.
 * onTouchEvent first passes each event to a GestureDetector, whose callbacks may set a flag that
 * ends the call early. Otherwise its own down, move and up handling runs, and the dragging,
 * sliding and touchPending flags pick which path a move takes. updateMetrics has to run before
 * touches arrive, because every hit area and threshold reads the fields it fills. While a key or
 * queued action is pending, all gesture state is dropped instead.
 */
package com.daltalix.game;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns touches into piece slides, board rotation swipes, flings and double taps. Flags set by
 * GestureHandler are read back in onTouchEvent during the same call.
 */
public final class TouchController {
    /**
     * Copy of game.gameMode taken in the constructor; later changes to game.gameMode are not seen
     * here, except where game.gameMode is read directly when a rotation starts.
     */
    public int mode;
    /**
     * dragging means a rotation swipe is in progress, sliding means the piece follows the finger,
     * touchPending means a press is recorded and waits for horizontal travel, and touchInLowerArea
     * means the press began at or below footerTop, which blocks rotation.
     */
    boolean dragging, touchPending, sliding, doubleTapped, flungUp, flungDown, pendingLongPress, touchInLowerArea;
    private final Game game;
    private final GestureDetector gestureDetector;
    private final PuzzleView piece;
    private final BoardView spinView;
    private final PuzzleBoard targetPanel;
    /**
     * pausedTouch marks a press that began under an open popup, so its release closes the popup.
     * lockedSwipe is set after a committed direction 1 or 2 swipe and lasts until ACTION_UP; while
     * it is set, a restarted rotation gets a zero centre band.
     */
    private boolean pausedTouch, lockedSwipe;
    /**
     * touchDownX and touchDownY hold the press point, except during a slide, when touchDownX holds
     * the finger's offset inside the piece. lastPendingAction starts at -99 so that the first
     * pending action always counts as a change.
     */
    private int touchDownX, touchDownY, lastStepDirection, cellSize, tileWidth, gridLeft, gridTop, touchAreaLeft,
            touchAreaTop, touchAreaRight, touchAreaBottom, leftEdge, rightEdge, swipeOffset = 1, lastPendingAction = -99;
    /**
     * swipeDirection is 0 for none, or a code from 1 to 6 that is passed straight to
     * scheduleAction when a swipe commits.
     */
    private byte lastAngleSector, swipeDirection;
    /**
     * zoneCode is the press quadrant as a sum of bits: 2 for top, 8 for bottom, 1 for left and 4
     * for right.
     */
    private int dragDistance, zoneCode;
    private long pressTime;
    private boolean centeredX, centeredY;

    private final int columnCount;

    /**
     * Caches the views and the grid size once; cellSize and the edges stay 0 until updateMetrics
     * runs.
     */
    public TouchController(Game game) {
        this.game = game;
        this.mode = game.gameMode;
        this.piece = this.game.currentShapeView;
        this.spinView = this.game.gridView;
        this.targetPanel = this.game.puzzleBoard;
        this.columnCount = this.game.gridSize;
        // Offset in cells where the fling-up zone starts. It is 0 on boards at least 480 wide
        // outside mode 3, and otherwise one cell below piece.top.
        this.swipeOffset = (this.mode != 3 && this.game.boardWidth >= 480) ? 0 : 1;
        this.gestureDetector = new GestureDetector(this.game, new GestureHandler());
    }

    /**
     * Derives the hit areas from the game's layout. For example, columnCount 4 and cellSize 60
     * give tileWidth 300, and touchAreaBottom lies one cell below the board. In landscape the
     * board is centred: viewWidth 1280 and boardWidth 720 put leftEdge at 280 and rightEdge at
     * 1000.
     */
    public final synchronized void updateMetrics() {
        this.cellSize = this.game.cellSize;
        this.tileWidth = (this.columnCount + 1) * this.cellSize;
        this.gridLeft = this.game.gridOffsetX;
        this.gridTop = this.game.gridTop;
        this.touchAreaLeft = 0;
        this.touchAreaTop = this.game.adHeight;
        this.touchAreaRight = this.game.viewWidth;
        this.touchAreaBottom = this.gridTop + this.tileWidth + this.cellSize;
        this.leftEdge = this.game.landscape ? (this.game.viewWidth - this.game.boardWidth) / 2 : 0;
        this.rightEdge = this.leftEdge + this.game.boardWidth;
    }

    /**
     * Resets the board preview to no rotation and redraws it; does nothing unless a rotation is in
     * progress.
     */
    private void stopSpin() {
        if (dragging) {
            dragging = false;
            spinView.animate(false, false, false, 0.0f);
            spinView.invalidate();
        }
    }

    /**
     * The first call only records the press point. Later calls start a slide once horizontal
     * travel is at least one cell and beats vertical travel. With cellSize 60, a press at
     * (100,500) followed by a move to (165,520) gives dx 65 and dy 20, so a slide starts. Mode 2
     * never slides.
     */
    private void startDrag(int touchX, int touchY) {
        if (!touchPending) {
            touchPending = true;
            touchDownX = touchX;
            touchDownY = touchY;
        } else if (mode != 2 && Math.abs(touchX - touchDownX) >= cellSize
                   && Math.abs(touchY - touchDownY) < Math.abs(touchX - touchDownX)
                   && (!game.tutorialMode || game.tutorialController.acceptsAction((byte) 7))) {
            sliding = true;
            // From here touchDownX holds the finger's offset inside the piece, so rawX - touchDownX
            // in dragPiece is where piece.left should go. E.g. a press at 300 over left 240 stores
            // 60.
            touchDownX -= piece.left;
            lastStepDirection = 0;
            dragPiece(touchX);
        }
    }

    /**
     * Maps the finger to a column and moves the piece there one snap at a time. With gridOffsetX
     * 40, cellSize 60 and relX 170, (170-40)/60 = 2.17 rounds to column 2.
     */
    private void dragPiece(float rawX) {
        float relX = rawX - touchDownX;
        int oldColumn = piece.slot;
        int newColumn = Math.round((relX - game.gridOffsetX) / cellSize);

        if (oldColumn != newColumn) {
            // On a reversal the column is recomputed with a bias of a third of a cell toward the
            // last step (20 px for cellSize 60). This stops a finger resting on a boundary from
            // making the piece flicker; if the old column still wins, nothing moves.
            if ((lastStepDirection == 1 && newColumn < oldColumn)
                    || (lastStepDirection == -1 && newColumn > oldColumn)) {
                // Example: after a step right into column 3, a value of 145 for (relX -
                // gridOffsetX) rounds to 2. Adding the 20 px bias gives 165/60 = 2.75, which
                // rounds back to 3, so the piece stays.
                newColumn = Math.round((relX - game.gridOffsetX + lastStepDirection * cellSize / 3) / cellSize);
                if (oldColumn == newColumn) return;
            }
            // Keeps slot + piece.columns within columnCount.
            if (newColumn < 0)
                newColumn = 0;
            if (piece.columns + newColumn > columnCount)
                newColumn = columnCount - piece.columns;
            // Clamping can bring the column back to the old one, for example at the last column.
            if (oldColumn == newColumn) return;

            // In the tutorial, every column step counts as one tap toward its step.
            if (!game.tutorialMode || game.tutorialController.acceptsAction((byte) 7)) {
                piece.slot = newColumn;
                // The piece snaps to whole columns instead of following the finger.
                piece.left = game.gridOffsetX + piece.slot * cellSize;
                lastStepDirection = newColumn > oldColumn ? 1 : -1;
                piece.invalidate();

                if (game.tutorialMode)
                    game.tutorialController.registerTap();
            }
        }
    }

    /**
     * Always returns true, so the view keeps receiving the rest of the touch. Input is handled
     * only while no key is pending and the action queue is empty.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        int touchX, touchY;

        if (game.pendingKey <= 0 && game.actionQueue.size() <= 0) {
            // The gesture detector is skipped while the popup is shown, so no fling or double tap
            // can fire under it.
            if (!game.popupVisible && gestureDetector.onTouchEvent(event)) {
                if (doubleTapped) {
                    // Only the time is stored here; the double-tap action is decided at ACTION_UP.
                    pressTime = System.currentTimeMillis();
                    return true;
                }
                if (flungUp) {
                    touchPending = false;
                    flungUp = false;
                    game.scheduleAction((byte) 9, 0L);
                    return true;
                }
                if (flungDown) {
                    touchPending = false;
                    flungDown = false;
                    // A fling down schedules 13 in mode 3, nothing in mode 6, and 14 in every
                    // other mode.
                    if (mode == 3)
                        game.scheduleAction((byte) 13, 0L);
                    if (mode != 3 && mode != 6)
                        game.scheduleAction((byte) 14, 0L);
                    return true;
                }
            }
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press under an open popup is marked, so that only its own release closes
                    // the popup.
                    if (game.popupVisible) {
                        pausedTouch = true;
                        return true;
                    }
                    pausedTouch = false;
                    if (dragging)
                        stopSpin();
                    // A press at or below footerTop can only start a slide, not a rotation.
                    touchInLowerArea = touchY >= game.footerTop;
                    break;
                case MotionEvent.ACTION_UP:
                    if (game.popupVisible && pausedTouch) {
                        game.hidePopupMenu();
                        return true;
                    }
                    touchPending = false;
                    touchInLowerArea = false;
                    lockedSwipe = false;
                    if (dragging)
                        stopSpin();
                    if (sliding)
                        sliding = false;
                    // The double tap takes effect only if the release comes within 300 ms of the
                    // second press. doubleTapAction 2 does nothing in mode 1 or mode 6; it
                    // schedules 13 in mode 3 and 14 elsewhere, while doubleTapAction 1 schedules
                    // 9.
                    if (doubleTapped) {
                        doubleTapped = false;
                        if (System.currentTimeMillis() - pressTime < 300
                                && (game.doubleTapAction != 2 || mode != 1)) {
                            if (game.doubleTapAction == 2 && mode == 3) {
                                game.scheduleAction((byte) 13, 0L);
                                return true;
                            }
                            if (game.doubleTapAction == 2 && mode != 3 && mode != 6) {
                                game.scheduleAction((byte) 14, 0L);
                                return true;
                            }
                            if (game.doubleTapAction == 1)
                                game.scheduleAction((byte) 9, 0L);
                            return true;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    break;
                // Any other action, for example a cancel, is consumed with no state change.
                default:
                    return true;
            }
            if (game.popupVisible)
                return true;

            if (dragging) {
                int dx = touchX - touchDownX;
                int dy = touchY - touchDownY;
                dragDistance = (int) Math.round(Math.sqrt(dx * dx + dy * dy));
                // The angle is in degrees, with moving left as 0 and moving up as 90. The sector
                // codes reuse the zoneCode bits: 1 left, 2 up, 4 right, 8 down, and sums for the
                // diagonals.
                float angle = (float) (Math.atan2(-dy, -dx) * 57.3);
                int sector = 0;

                if (angle >= -22 && angle < 23) sector = 1;
                if (angle >= 23 && angle < 68) sector = 3;
                if (angle >= 68 && angle < 113) sector = 2;
                if (angle >= 113 && angle < 158) sector = 6;
                if (angle >= 158 || angle < -157) sector = 4;
                if (angle >= -157 && angle < -112) sector = 12;
                if (angle >= -112 && angle < -67) sector = 8;
                if (angle >= -67 && angle < -22) sector = 9;

                // Because lastAngleSector is reset to 0, which no angle maps to, the first move
                // always picks a direction. After that, the direction changes only when the finger
                // crosses into another sector.
                if (lastAngleSector != sector) {
                    lastAngleSector = (byte) sector;
                    switch (lastAngleSector) {
                        case 1: // horizontal left
                            if (centeredY)
                                swipeDirection = touchDownX > gridLeft ? (byte) 3 : 0;
                            else
                                swipeDirection = (zoneCode & 2) > 0 ? (byte) 2 : 1;
                            break;
                        case 2: // vertical up
                            if (centeredX)
                                swipeDirection = touchDownY > gridTop ? (byte) 6 : 0;
                            else
                                swipeDirection = (zoneCode & 1) > 0 ? (byte) 1 : 2;
                            break;
                        case 3: // diagonal up-left
                            swipeDirection = zoneCode == 6 ? 2 : zoneCode == 9 ? (byte) 1 : 0;
                            break;
                        case 4: // horizontal right
                            if (centeredY)
                                swipeDirection = touchDownX < gridLeft + tileWidth ? (byte) 4 : 0;
                            else
                                swipeDirection = (zoneCode & 2) > 0 ? (byte) 1 : 2;
                            break;
                        case 6: // diagonal up-right
                            swipeDirection = zoneCode == 3 ? 1 : zoneCode == 12 ? (byte) 2 : 0;
                            break;
                        case 8: // vertical down
                            if (centeredX)
                                swipeDirection = touchDownY < gridTop + tileWidth ? (byte) 5 : 0;
                            else
                                swipeDirection = (zoneCode & 1) > 0 ? (byte) 2 : 1;
                            break;
                        case 9: // diagonal down-left
                            swipeDirection = zoneCode == 3 ? 2 : zoneCode == 12 ? (byte) 1 : 0;
                            break;
                        case 12: // diagonal down-right
                            swipeDirection = zoneCode == 6 ? 1 : zoneCode == 9 ? (byte) 2 : 0;
                            break;
                    }
                }

                if (!game.tutorialMode || game.tutorialController.acceptsAction(swipeDirection)) {
                    // The commit distance is boardWidth divided by 4 for directions 1 and 2, or by
                    // 3 for the others, plus 1 on boards at least 480 wide. At boardWidth 720 that
                    // is 144 px for direction 1 and 180 px for direction 3.
                    if (swipeDirection != 0 && dragDistance > game.boardWidth
                            / ((swipeDirection == 1 || swipeDirection == 2 ? 4 : 3)
                               + (game.boardWidth < 480 ? 0 : 1))) {
                        // The animation time is the swipe's own duration, kept between 200 and 900
                        // ms.
                        spinView.rotationDuration = System.currentTimeMillis() - pressTime;
                        if (spinView.rotationDuration > 900) spinView.rotationDuration = 900;
                        if (spinView.rotationDuration < 200) spinView.rotationDuration = 200;
                        // Cleared before scheduleAction so that further moves of this touch
                        // cannot commit again.
                        dragging = false;
                        if (swipeDirection == 1 || swipeDirection == 2)
                            lockedSwipe = true;
                        game.scheduleAction(swipeDirection, 0L);
                        return true;
                    }
                    // The preview follows the finger before commit. Directions 1 and 2 turn by
                    // distance times 60 over tileWidth, so 150 px on 300 gives 30, with opposite
                    // signs. Directions 3 to 6 use signed dx or dy times 180, so dx -150 gives
                    // -90.
                    switch (swipeDirection) {
                        case 1:
                            spinView.animate(false, false, true, -(float) (dragDistance * 60) / tileWidth);
                            break;
                        case 2:
                            spinView.animate(false, false, true, (float) (dragDistance * 60) / tileWidth);
                            break;
                        case 3:
                        case 4:
                            spinView.animate(false, true, false, (float) (dx * 180) / tileWidth);
                            break;
                        case 5:
                        case 6:
                            spinView.animate(true, false, false, (float) (dy * 180) / tileWidth);
                            break;
                    }
                    spinView.invalidate();
                }
            } else if (sliding) {
                dragPiece(touchX);
            } else if (touchPending) {
                // Later moves of a recorded press keep testing whether the travel is enough to
                // start a slide.
                startDrag(touchX, touchY);
            } else if (touchX >= leftEdge && touchX <= rightEdge) {
                // Outside the rotation area, or after a lower-area press, a touch can only begin a
                // piece slide. The slide zone runs from 1.5 cells left of the piece to 2.5 cells
                // past its columns.
                if (!(touchX >= touchAreaLeft && touchX <= touchAreaRight && touchY >= touchAreaTop
                        && touchY <= touchAreaBottom && !touchInLowerArea)) {
                    if (touchX >= piece.left - cellSize * 1.5f && touchX <= piece.left + (piece.columns + 2.5f) * cellSize
                            && touchY >= piece.top && touchY <= piece.top + cellSize * (mode != 2 ? 5 : 4)) {
                        startDrag(touchX, touchY);
                    }
                } else if (game.pendingAction <= 0) {
                    int hitZone = 0;
                    // hitZone is the width of the centre band as a percentage of tileWidth. Band
                    // 55 on tileWidth 300 gives a half-width of 82, so |localX - 150| < 82 counts
                    // as centred. Band 0 is never centred, which leaves only directions 1 and 2 or
                    // 0.
                    if (game.gameMode == 4 || lockedSwipe)
                        hitZone = 0;
                    else if (game.gridSize == 5)
                        hitZone = 65;
                    else
                        hitZone = 55;

                    int localX = touchX - gridLeft;
                    int localY = touchY - gridTop;
                    // From here touchDownX holds the absolute press point again, not a piece
                    // offset.
                    touchDownX = touchX;
                    touchDownY = touchY;
                    lastAngleSector = 0;
                    dragDistance = 0;
                    swipeDirection = 0;
                    centeredX = Math.abs(localX - tileWidth / 2) < (tileWidth * hitZone / 100 / 2);
                    centeredY = Math.abs(localY - tileWidth / 2) < (hitZone * tileWidth / 100 / 2);

                    // quadrant of the touch: 2/8 for top/bottom half, 1/4 for left/right half
                    zoneCode = (localY > tileWidth / 2 ? 8 : 2) + (localX <= tileWidth / 2 ? 1 : 4);
                    pressTime = System.currentTimeMillis();
                    dragging = true;
                }
            }
        } else {
            // While a key or action is pending, every gesture flag is dropped so that nothing
            // resumes afterwards; lockedSwipe survives until the finger lifts.
            doubleTapped = false;
            flungUp = false;
            flungDown = false;
            pendingLongPress = false;
            touchInLowerArea = false;
            dragging = false;
            if (event.getAction() == MotionEvent.ACTION_UP)
                lockedSwipe = false;

            // Timer on the pending action: a new pending action restarts pressTime. If the same
            // one has lasted over 1500 ms with exactly one queued action, the next touch event
            // calls game.scheduleProcessing.
            if (game.pendingAction != lastPendingAction) {
                lastPendingAction = game.pendingAction;
                pressTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - pressTime > 1500 && game.actionQueue.size() == 1) {
                game.scheduleProcessing();
            }
        }
        return true;
    }

    /**
     * These callbacks run inside gestureDetector.onTouchEvent and report back through the shared
     * flags; onSingleTapConfirmed comes later, after the double-tap timeout.
     */
    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final void onLongPress(MotionEvent e) {
            // Opens the popup only at or below piece.top, ending any slide first.
            if (game.longTapEnabled && e.getY() >= piece.top) {
                if (sliding)
                    sliding = false;
                game.showPopupMenu();
            }
        }

        @Override
        public final boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            boolean handled = false;
            // Flings are ignored during a slide or a rotation.
            if (!sliding && !dragging && downEvent != null && upEvent != null) {
                float startX = downEvent.getX();
                float startY = downEvent.getY();
                float endX = upEvent.getX();
                float endY = upEvent.getY();
                // A fling up must start near the piece and rise more than three times its
                // horizontal travel. A perfectly vertical fling divides by zero, yields Infinity
                // and passes.
                if (startX >= piece.left - 1.5f * cellSize && startX <= piece.left + (piece.columns + 2.5f) * cellSize
                        && startY >= piece.top + swipeOffset * cellSize && startY <= piece.top
                                                                            + cellSize * (mode == 3 ? 7 : 5)
                        && (startY - endY) / Math.abs(endX - startX) > 3) {
                    flungUp = true;
                    handled = true;
                } else if (startX >= gridLeft && startX <= gridLeft + tileWidth
                           && startY >= piece.top - cellSize && startY <= piece.top + cellSize * 3
                           && (endY - startY) / Math.abs(endX - startX) > 3) {
                    // A fling down starts within the tile's width, from one cell above piece.top to
                    // three cells below it.
                    flungDown = true;
                    handled = true;
                }
            }
            return handled;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            boolean handled = false;
            // doubleTapAction 0 turns double taps off.
            if (game.doubleTapAction != 0) {
                float startX = e.getX();
                if (startX >= leftEdge && startX <= rightEdge) {
                    float startY = e.getY();
                    // Mode 2 always uses the piece-area test. doubleTapAction 2 in modes 3 and up
                    // accepts any point at or below piece.top.
                    if ((game.doubleTapAction == 1 || mode == 2)
                            && startX >= piece.left - cellSize && startX <= piece.left + (piece.columns + 2) * cellSize
                            && startY >= piece.top && startY <= piece.top + cellSize * (mode == 2 ? 3 : 4)) {
                        doubleTapped = true;
                        handled = true;
                    } else if (game.doubleTapAction == 2 && mode >= 3 && startY >= piece.top) {
                        doubleTapped = true;
                        handled = true;
                    }
                }
            }
            return handled;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // Only mode 3 with a target panel handles single taps; taps from one cell above
            // originY downward go to selectAt. Returning false leaves the event unconsumed.
            if (mode == 3 && targetPanel != null) {
                float tapY = e.getY();
                float tapX = e.getX();
                if (tapY >= targetPanel.originY - cellSize)
                    targetPanel.selectAt((int) tapX, (int) tapY);
            }
            return false;
        }
    }
}
