/*
 * Runs a step-by-step tutorial drawn over the game frame. advance(1) moves to the next step: it
 * records the outgoing view, picks and sizes the step's view, starts a fade, and sets how many
 * accepted actions finish the step. When the fade ends, its listener hides the outgoing view and
 * the fade layer, loads the step's board and pieces, and shows the new view. acceptsAction gates
 * incoming action codes per step, and registerTap counts them until the step advances. loadLayout
 * must run before advance, since the views come from the inflated layout.
 */
package com.daltalix.game;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.daltalix.R;

public final class TutorialOverlay {
    /**
     * Starts at -1 so that the first advance(1) enters step 0.
     */
    public int step = -1;
    private final Game game;
    private final int layoutId;
    /**
     * Board strings passed to gridView.loadBoard at steps 0, 1, 3 and 5.
     */
    private final String blankPattern = "0000000000000000000000000000000000000000000000000000000000000000";
    private final String introPattern = "0001000000010000000100000001111100000000000000000000000000000000";
    private final String hintPattern = "1101001001011001011010100100111001101000011011000010011100000001";
    /**
     * A view id of 0 means no view; fadeView and sizeTutorialView return early on it.
     */
    private int currentViewId = 0, previousViewId = 0, fadeLayerId = 0, tapCount = 0, tapsRequired = 3, animatingViewId = 0;
    private boolean animating = false;

    public TutorialOverlay(Game game) {
        this.game = game;
        // The layout is picked once, from KeyMapping.controlsSet, at construction.
        this.layoutId = com.daltalix.utils.KeyMapping.controlsSet ? R.layout.tutorial_gamepad : R.layout.tutorial_touch;
        loadLayout();
    }

    /**
     * With direction 1, the tap count resets and the step moves forward. With any other direction
     * the step stays the same: tutorial0 is hidden, the current view is shown again, and the
     * step's setup reruns without a fade.
     */
    public final void advance(int direction) {
        if (direction == 1) {
            tapCount = 0;
            step++;

            // A fade still running is stopped before the next one starts.
            if (animating && animatingViewId != 0)
                game.findViewById(animatingViewId).clearAnimation();

            previousViewId = currentViewId;
            // At step 0 there is no earlier view to disable.
            if (step > 0) game.findViewById(previousViewId).setClickable(false);
        } else {
            previousViewId = 0;
            game.findViewById(R.id.tutorial0).setVisibility(View.GONE);
            game.findViewById(currentViewId).setVisibility(View.VISIBLE);
        }

        switch (step) {
            case 0:
                // The fade layer is set only here; later steps either fade it in or fade out the
                // previous view.
                fadeLayerId = R.id.fadeAnimationLayer;
                game.gridView.loadBoard(blankPattern);
                currentViewId = R.id.tutorial0;
                break;
            case 1:
                currentViewId = R.id.tutorial1;
                sizeTutorialView();
                if (direction == 1) fadeView(fadeLayerId, 200);
                tapsRequired = 4;
                break;
            case 2:
                currentViewId = R.id.tutorial2;
                sizeTutorialView();
                if (direction == 1) fadeView(previousViewId, 500);
                tapsRequired = 4;
                break;
            case 3:
                currentViewId = R.id.tutorial3;
                sizeTutorialView();
                if (direction == 1) fadeView(previousViewId, 500);
                tapsRequired = 12;
                break;
            case 4:
                currentViewId = R.id.tutorial4;
                sizeTutorialView();
                if (direction == 1) fadeView(fadeLayerId, 500);
                tapsRequired = 2;
                break;
            case 5:
                currentViewId = R.id.tutorial5;
                sizeTutorialView();
                if (direction == 1) fadeView(fadeLayerId, 500);
                tapsRequired = 1;
                break;
            case 6:
                currentViewId = R.id.tutorial6;
                sizeTutorialView();
                if (direction == 1) fadeView(previousViewId, 800);
                tapsRequired = 1;
                break;
            case 7:
                currentViewId = R.id.tutorial7;
                sizeTutorialView();
                if (direction == 1) fadeView(previousViewId, 800);
                tapsRequired = 1;
                break;
            case 8:
                currentViewId = R.id.tutorial8;
                bindClickListener();
                if (direction == 1) fadeView(previousViewId, 800);
                break;
            case 9:
                // Step 9 leaves the tutorial by exiting the game.
                game.exitGame();
                break;
        }

        // Every advance binds the click listener to the step's view; only steps 0 and 8 act on the
        // click.
        bindClickListener();
    }

    /**
     * Any earlier tutorial layout is removed first, so repeated calls do not stack overlays.
     */
    public final void loadLayout() {
        game.gameFrame.removeView(game.findViewById(R.id.tutorialLayout));
        RelativeLayout tutorialLayout = (RelativeLayout) LayoutInflater
                .from(game.getBaseContext()).inflate(layoutId, null);
        game.gameFrame.addView(tutorialLayout);
        tutorialLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                       RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Pads the step's view by viewHeight/50 sideways and viewHeight/60 vertically; viewHeight 1200
     * gives 24 and 20. Steps 1 and 2 reach from the footer area plus one cell; steps 3 to 7 reach
     * five cells below gridTop. The width matches the board, centred.
     */
    private void sizeTutorialView() {
        if (currentViewId == 0) return;

        int padding = game.viewHeight / 50;
        game.findViewById(currentViewId).setPadding(padding, game.viewHeight / 60, padding, game.viewHeight / 60);

        int height = 0;
        switch (currentViewId) {
            case R.id.tutorial1:
            case R.id.tutorial2:
                height = game.viewHeight - game.footerTop + game.cellSize;
                break;
            case R.id.tutorial3:
            case R.id.tutorial4:
            case R.id.tutorial5:
            case R.id.tutorial6:
            case R.id.tutorial7:
                height = game.gridTop + game.cellSize * 5;
                break;
            default:
                return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) game.findViewById(currentViewId).getLayoutParams();
        params.height = height;
        params.width = game.boardWidth;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    /**
     * The fade layer fades in over 300 ms; any other view fades out over 200 ms. Both start after
     * the given delay. fillAfter is false, so the view snaps back and the listener hides it.
     */
    private void fadeView(int viewId, int delay) {
        if (viewId == 0) return;

        View view = game.findViewById(viewId);
        AlphaAnimation anim = viewId == fadeLayerId ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        anim.setStartOffset(delay);
        anim.setDuration(viewId == fadeLayerId ? 300L : 200L);
        anim.setFillAfter(false);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                animating = false;
                animatingViewId = 0;

                if (previousViewId != 0)
                    game.findViewById(previousViewId).setVisibility(View.GONE);
                if (fadeLayerId != 0)
                    game.findViewById(fadeLayerId).setVisibility(View.GONE);

                switch (step) {
                    case 1:
                        game.gridView.loadBoard(introPattern);
                        game.gridView.cancelRotation();
                        break;
                    case 3:
                        game.gridView.loadBoard(blankPattern);
                        game.gridView.cancelRotation();
                        game.currentShapeView.setShape(1, 2, 43, 1, true);
                        game.nextShapeView.setShape(2, 1, 51, 5, true);
                        break;
                    case 4:
                        game.currentShapeView.setShape(1, 2, 43, 1, true);
                        game.nextShapeView.setShape(2, 1, 51, 5, true);
                        break;
                    case 5:
                        // The game switches to mode 1 for the remaining steps.
                        game.gameMode = 1;
                        game.gridView.loadBoard(hintPattern);
                        game.currentShapeView.setShape(1, 2, 46, 0, true);
                        game.nextShapeView.setShape(1, 2, 45, 3, true);
                        game.gridView.cancelRotation();
                        break;
                    case 6:
                        game.currentShapeView.setShape(1, 2, 45, 3, true);
                        game.nextShapeView.setShape(1, 2, 58, 5, true);
                        break;
                    case 7:
                        game.currentShapeView.setShape(1, 2, 58, 5, true);
                        game.nextShapeView.setShape(0, 0, 0, 0, true);
                        break;
                }

                game.findViewById(currentViewId).setVisibility(View.VISIBLE);
            }

            @Override public final void onAnimationStart(Animation animation) {}
            @Override public final void onAnimationRepeat(Animation animation) {}
        });

        // animating makes acceptsAction refuse all actions until the fade ends.
        animating = true;
        animatingViewId = viewId;
        view.setVisibility(View.VISIBLE);
        view.startAnimation(anim);
    }

    public final void registerTap() {
        tapCount++;
        // Reaching tapsRequired advances at once; acceptsAction refuses further actions until the
        // new step resets the count.
        if (tapCount >= tapsRequired) advance(1);
    }

    /**
     * Only steps 0 and 8 advance on a click; the other steps wait for gestures.
     */
    public final void onViewClick() {
        switch (step) {
            case 0:
            case 8:
                advance(1);
                break;
        }
    }

    private void bindClickListener() {
        game.findViewById(currentViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onViewClick();
            }
        });
    }

    public final boolean acceptsAction(byte action) {
        // Refuses input during a fade and once enough taps are counted. The codes match those
        // TouchController checks: 1-6 swipe directions, 7 a piece slide, and 9 and 14 scheduled
        // actions.
        if (animating || tapCount >= tapsRequired) return false;

        // Step 3 accepts a slide (7) or code 8, step 4 only 14, and steps 5 to 7 only 9; steps 0
        // and 8 accept nothing.
        switch (step) {
            case 1:
                return action == 1 || action == 2;
            case 2:
                return action == 3 || action == 4
                       || action == 6 || action == 5;
            case 3:
                return action == 7 || action == 8;
            case 4:
                return action == 14;
            case 5:
                return action == 9;
            case 6:
                return action == 9;
            case 7:
                return action == 9;
            default:
                return false;
        }
    }
}
