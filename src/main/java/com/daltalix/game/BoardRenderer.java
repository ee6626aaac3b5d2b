/*
 * Draws the game board with OpenGL ES as a textured or black background quad, a frame strip below
 * the board, the board cells and, in layout variant 1, strips along the cell borders. The
 * constructor copies the game's colours into static SpriteGrid arrays, sizes the meshes and
 * decodes the background bitmap, which onSurfaceCreated then attaches. onSurfaceChanged rebuilds
 * every quad in pixel units whenever the view size differs from the stored one and sets the
 * projection. onDrawFrame applies a pending grid refresh, advances the spin or fade started by
 * spin or startFade, draws everything, and calls board.sleepRender after two idle frames in a row.
 */
package com.daltalix.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.daltalix.render.Sprite;
import com.daltalix.render.SpriteGrid;

public final class BoardRenderer implements GLSurfaceView.Renderer {

	/**
	 * Stays null when the game has no background resource; otherwise onSurfaceCreated hands it to
	 * the background sprite.
	 */
	public Bitmap texture;

	/* Field of view: 2*atan(viewHeight/2/D) == 30, D == (viewHeight/2)/tan(15) */
	private float cameraDistance;

	/**
	 * Matches the 15 degree half angle used for cameraDistance, so one unit at that depth equals
	 * one screen pixel: 2 * D * tan(15) = viewHeight.
	 */
	private final float fieldOfView = 30.0f;

	private Sprite background;
	float angle;
	/**
	 * Shared by spin and startFade, so starting one replaces the other's timing.
	 */
	private long startTime, endTime;
	private boolean fading = false;
	private float fadeAlpha;
	private boolean animating = false;

	private final DecelerateInterpolator interpolator;

	private final BoardView board;
	private final Game game;
	private final int gridSize;
	private final int mode;

	private float fromAngle, toAngle, offsetY, aspect;
	/**
	 * Set to 1 by a grid refresh and back to 3 after one drawn frame; only 3 lets rendering go
	 * idle.
	 */
	public int state = 3;

	boolean rotateX = false, rotateY = false, rotateZ = false, ended = false;

	private final SpriteGrid boardMesh, sideMesh, frameMesh;

	public BoardRenderer(BoardView board, Game game) {
		interpolator = new DecelerateInterpolator();
		this.board = board;
		this.game = game;
		gridSize = game.gridSize;
		mode = game.layoutVariant;

		// Packed ARGB ints become 0..1 floats (a channel of 255 gives 1.0); the arrays are static,
		// so they apply to every SpriteGrid.
		SpriteGrid.COLOR_WHITE_DIM = new float[] {
				Color.red(game.solidColor) / 255.0f, Color.green(game.solidColor) / 255.0f,
				Color.blue(game.solidColor) / 255.0f, Color.alpha(game.solidColor) / 255.0f };

		SpriteGrid.COLOR_BLUE_A = new float[] { Color.red(game.fillColor) / 255.0f,
				Color.green(game.fillColor) / 255.0f, Color.blue(game.fillColor) / 255.0f,
				Color.alpha(game.fillColor) / 255.0f };

		SpriteGrid.COLOR_BLUE_B = new float[] { Color.red(game.faceColor) / 255.0f,
				Color.green(game.faceColor) / 255.0f, Color.blue(game.faceColor) / 255.0f,
				Color.alpha(game.faceColor) / 255.0f };

		SpriteGrid.COLOR_BLUE_C = new float[] { Color.red(game.backColor) / 255.0f,
				Color.green(game.backColor) / 255.0f, Color.blue(game.backColor) / 255.0f,
				Color.alpha(game.backColor) / 255.0f };

		// (gridSize + 1) squared cells, matching the inclusive 0..gridSize loops that fill and
		// refresh it.
		boardMesh = new SpriteGrid(game.gridSize + 1, game.gridSize + 1, game.solidAlphaType);

		if (mode == 1)
			sideMesh = new SpriteGrid(2, game.gridSize + 2, game.solidAlphaType);
		else
			sideMesh = null;

		if (mode == 1)
			frameMesh = new SpriteGrid(2, gridSize + 2, game.solidAlphaType);
		else {
			// This must equal rows + 1 from onSurfaceChanged (3 when gameMode is 2, otherwise 4),
			// or setCell goes past the mesh.
			int frameRows = game.gameMode == 2 ? 3 : 4;
			frameMesh = new SpriteGrid(frameRows, gridSize + 1, game.solidAlphaType);
		}

		// Landscape widens the square by the aspect ratio, e.g. 1280x720 gives about 2382 units.
		float backgroundSize = game.landscape ? 1340 * ((float) game.viewWidth / game.viewHeight) : 1340;
		background = new Sprite(-backgroundSize, -backgroundSize, backgroundSize, backgroundSize, true);

		if (game.backgroundResId == 0) {
			background
					.setColor(new float[] { 0.0f, 0.0f, 0.0f, 1.0f });
			texture = null;
		} else {

			InputStream bgstream = game.getResources().openRawResource(
					game.backgroundResId);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 halves memory against ARGB_8888; the background needs no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inDither = true;

			texture = BitmapFactory.decodeStream(bgstream, null, options);
			try {
				// A failed close is ignored because the bitmap is already decoded.
				bgstream.close();
			} catch (IOException e) {
			}
		}

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		gl.glEnable(GL10.GL_BLEND);

		// Additive blending: each quad adds its alpha-weighted colour to what is behind it.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

		gl.glEnable(GL10.GL_CULL_FACE);

		gl.glClearColor(0.0f, 0.0f, 0.0f, 1);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		if (texture != null && background != null)
			background.setTexture(texture);
	}

	/**
	 * Frame countdown set to 20 on each surface change; the first three frames (19, 18, 17)
	 * reapply the viewport and projection, and idling waits until it reaches 0.
	 */
	private int settled;

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		board.startRendering();

		settled = 20;

		// Geometry, cameraDistance and aspect are recomputed only when the size differs from the
		// stored one.
		if (game.viewWidth != width || game.viewHeight != height) {

			game.updateLayoutSizes(width, height);

			game.postLayoutUpdate();

			int cellSize = game.cellSize;

			// For gridSize 7 and cellSize 60, boardSize is 480 and halfSize is 240, which centres the
			// board on the origin.
			int boardSize = (gridSize + 1) * cellSize;

			// Each quad is inset by offsetX on its low edges and margin on its high edges; with
			// cellSize 60, offsetX 2, margin 2 and halfSize 240, cell 0 spans x -238 to -182.
			int offsetX = game.sizeMode, margin = game.sizeVariant;

			int originX = 0;

			int originY = 0;

			/* Offset from center */
			int halfSize = boardSize / 2;

			/* Half of FOV is 15 degrees */
			float halfFieldOfView = 15;

			// With viewHeight 800 this is 400 / 0.2679, about 1493.
			cameraDistance = (float) (game.viewHeight / 2) / (float) Math.tan(Math.toRadians(halfFieldOfView));

			aspect = (float) game.viewWidth / game.viewHeight;

			float backgroundSize = game.landscape ? 1340 * ((float) game.viewWidth / game.viewHeight) : 1340;

			background.setRect(-backgroundSize, -backgroundSize, backgroundSize, backgroundSize);

			// Vertical shift applied to the board only; viewHeight 800, boardSize 480 and gridTop
			// 100 give 160 - 100 = 60.
			offsetY = (game.viewHeight - boardSize) / 2 - game.gridTop;

			/* One quad per xy grid cell */
			for (int i = 0; i <= gridSize; i++)
				for (int j = 0; j <= gridSize; j++) {
					Sprite q;
					// Variant 1 shrinks each quad by one more unit on every side, leaving room for
					// the border strips.
					if (mode == 1)
						q = new Sprite(originX + offsetX + i * cellSize + 1 - halfSize,
								originY + offsetX + j * cellSize + 1 - halfSize,
								originX + (i + 1) * cellSize - margin - 1 - halfSize,
								originY + (j + 1) * cellSize - margin - 1 - halfSize,
								false);
					else
						q = new Sprite(originX + offsetX + i * cellSize - halfSize,
								originY + offsetX + j * cellSize - halfSize,
								originX + (i + 1) * cellSize - margin - halfSize,
								originY + (j + 1) * cellSize - margin - halfSize,
								false);

					// Row index gridSize - j puts the lowest y in the last row, so row 0 is the
					// top, the order onDrawFrame uses for board.grid[i][j].
					boardMesh.setCell(gridSize - j, i, q);
				}

			if (mode == 1) {
				for (int j = 0; j <= gridSize + 1; j++) {
					// A strip of thickness offsetX + margin at the cell boundary y = j * cellSize
					// - halfSize, running from one board edge to the other; gridSize + 2 strips
					// cover both outer edges.
					Sprite q = new Sprite(originX + halfSize + offsetX,
							originY + offsetX + j * cellSize - halfSize,
							originX - halfSize - margin,
							originY + j * cellSize - margin - halfSize, false);
					sideMesh.setCell(0, j, q);
					sideMesh.setCellState(0, j, -2, null);
				}
				// The same strips turned vertical at each column boundary.
				for (int i = 0; i <= gridSize + 1; i++) {
					Sprite q = new Sprite(originX + offsetX + i * cellSize - halfSize,
							originY + halfSize,
							originX + i * cellSize - margin - halfSize,
							originY - halfSize, false);
					sideMesh.setCell(1, i, q);
					sideMesh.setCellState(1, i, -2, null);
				}
			}

			// rows + 1 frame rows must fit the frameRows chosen in the constructor.
			int rows = game.gameMode == 2 ? 2 : 3;
			int frameTotalHeight = (rows + 1) * cellSize;
			// For viewHeight 800, footerTop 50, rows 3 and cellSize 60: frameTotalHeight 240 and
			// frameBottom -400 + 50 + 240 = -110, so frame row j starts at y = 110 + offsetX +
			// 60j.
			int frameBottom = -(game.viewHeight / 2) + game.footerTop + frameTotalHeight;

			if (mode == 1) {

				for (int j = 0; j <= rows + 1; j++) {
					Sprite q = new Sprite(originX + halfSize + offsetX,
							originY + offsetX + j * cellSize - frameBottom,
							originX - margin - halfSize,
							originY + j * cellSize - margin - frameBottom,
							false);
					frameMesh.setCell(0, j, q);
					frameMesh.setCellState(0, j, -2, null);
				}

				for (int i = 0; i <= gridSize + 1; i++) {
					Sprite q = new Sprite(originX + offsetX + i * cellSize - halfSize,
							- frameBottom + frameTotalHeight,
							originX + i * cellSize - margin - halfSize,
							- frameBottom,
							false);
					frameMesh.setCell(1, i, q);
					frameMesh.setCellState(1, i, -2, null);
				}

			} else {
				for (int j = 0; j <= rows; j++)
					for (int i = 0; i <= gridSize; i++) {
						Sprite q = new Sprite(originX + offsetX + i * cellSize - halfSize,
								originY + offsetX + j * cellSize - frameBottom,
								originX + (i + 1) * cellSize - margin - halfSize,
								originY + (j + 1) * cellSize - margin - frameBottom,
								false);
						frameMesh.setCell(j, i, q);
					}
			}
		}

		// If the stored viewHeight is taller than the surface, the viewport drops by half the
		// difference to keep the centre, e.g. 800 against 760 gives y = -20.
		gl.glViewport(0, 0 - (game.viewHeight - height) / 2, game.viewWidth, game.viewHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, fieldOfView, aspect, 1, 5000);
	}

	public boolean needsRefresh = false;

	@Override
	public void onDrawFrame(GL10 gl) {

		// Copies board.grid into cell states (empty cells become -1 in variant 1, flip data is
		// passed only in gameMode 4) and clears any rotation.
		if (needsRefresh) {
			for (int i = 0; i <= gridSize; i++)
				for (int j = 0; j <= gridSize; j++)
					boardMesh.setCellState(i, j,
							board.grid[i][j] == 0 && mode == 1 ? -1 : board.grid[i][j],
							game.gameMode == 4 ? board.flipped : null);

			rotateX = false;
			rotateY = false;
			rotateZ = false;
			angle = 0;
			state = 1;
			needsRefresh = false;
			ended = false;
		}

		if (game.gameMode == 4 && (rotateY || rotateX)) {

			// Toggles the mesh once when a flip passes 90 degrees; ended is cleared only by the
			// next refresh.
			if (!ended && Math.abs(angle) > 90) {
				ended = true;
				boardMesh.toggle();
			}
		}

		// No update before startTime, so a delayed flip holds at fromAngle. With a 400 ms spin 200
		// ms in, perc 0.5 decelerates to 1 - 0.5 squared = 0.75, so 0 to 180 degrees gives 135.
		if (animating && SystemClock.uptimeMillis() >= startTime) {
			float perc = (float) (SystemClock.uptimeMillis() - startTime)
					/ (endTime - startTime);
			perc = perc > 1.0f ? 1.0f : perc;
			perc = interpolator.getInterpolation(perc);
			angle = fromAngle + (toAngle - fromAngle) * perc;
			// Clamping to 1 makes the interpolator return exactly 1, so this check ends the spin.
			if (perc == 1.0f) {
				animating = false;
				game.scheduleProcessing();
			}
		}

		if (settled > 0) {
			settled -= 1;
			if (settled > 16) {
				gl.glViewport(0, 0 - (game.viewHeight - game.viewHeight) / 2, game.viewWidth, game.viewHeight);

				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				GLU.gluPerspective(gl, fieldOfView, aspect, 1, 5000);
			}
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

		gl.glCullFace(GL10.GL_BACK);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Pushed to z -5000, the far plane distance given to gluPerspective.
		gl.glTranslatef(0.0f, 0.0f, -5000);
		background.draw(gl);

		gl.glLoadIdentity();
		// The frame gets neither offsetY nor rotation.
		gl.glTranslatef(0.0f, 0.0f, -cameraDistance);
		frameMesh.draw(gl);

		gl.glLoadIdentity();
		gl.glTranslatef(0.0f, offsetY, -cameraDistance);
		if (rotateZ) {
			gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);

			if (gridSize > 7) {
				// Scale is 1.0 at 0 or 90 degrees and 0.9 at 45, shrinking a large board while its
				// corners swing out.
				float distance = (float) (0.9 + Math.abs(45 - Math.abs(angle))
						/ 450);

				gl.glScalef(distance, distance, 0.0f);

			}
		}
		if (rotateY) {
			gl.glRotatef(angle, 0.0f, 1.0f, 0);
		}
		if (rotateX)
			gl.glRotatef(angle, 1.0f, 0f, 0);

		// Past 90 degrees the board is seen from behind, so front faces are culled instead.
		if ((rotateY || rotateX)
				&& Math.abs(angle) > 90) {
			gl.glCullFace(GL10.GL_FRONT);
		}

		if (fading) {

			// Over 250 ms diff runs 0 to 0.8, so alpha falls from 1 to 0.2; at 125 ms alpha is
			// 0.6.
			float diff = (SystemClock.uptimeMillis() - startTime)
					* 0.8f
					/ (endTime - startTime);
			if (diff >= 0.8f) {
				fading = false;
				game.scheduleProcessing();
				diff = 0.8f;
			}
			fadeAlpha = 1.0f - diff;
			boardMesh.drawFaded(gl, fadeAlpha);
		} else {
			boardMesh.draw(gl);
		}

		if (sideMesh != null)
			sideMesh.draw(gl);

		if (state == 1) {

			state = 3;
		}

		// Two idle frames in a row are needed before sleepRender is called.
		if (state == 3 && angle == 0 && !fading
				&& !animating && !needsRefresh && settled <= 0) {
			if (idleTicked) {
				idleTicked = false;
				board.sleepRender();
			} else
				idleTicked = true;
		} else
			idleTicked = false;

		// An angle left unchanged for more than ten frames while game.backgroundView.ready is
		// false is reset to 0 and any spin is finished; when it is ready the count restarts.
		if (angle != 0) {
			if (angle != lastAngle) {
				lastAngle = angle;
				stillFrames = 0;
			} else if (stillFrames < 10)
				stillFrames++;
			else if (!game.backgroundView.ready) {
				rotateX = false;
				rotateY = false;
				rotateZ = false;
				angle = 0.0f;
				if (animating) {
					animating = false;
					game.scheduleProcessing();
				}
			} else
				stillFrames = 0;
		}
	}

	private boolean idleTicked = false;
	private float lastAngle = 0;
	private int stillFrames = 0;

	/**
	 * Sets the rotation axes and stores the timing that onDrawFrame interpolates between fromAngle
	 * and toAngle; the angle jumps to fromAngle at once. A 600 ms flip starts 300 ms from now and
	 * ends at 900 ms.
	 */
	public void spin(boolean rotateX, boolean rotateY, boolean rotateZ,
			float fromAngle, float toAngle, long duration) {

		// Only flips (gameMode 4 with an X or Y rotation) wait half the duration before moving.
		long latency = duration / 2;
		if (game.gameMode != 4 || (!rotateX && !rotateY))
			latency = 0;

		this.fromAngle = fromAngle;
		this.toAngle = toAngle;
		animating = true;

		this.rotateX = rotateX;
		this.rotateY = rotateY;
		this.rotateZ = rotateZ;
		angle = fromAngle;

		startTime = latency + SystemClock.uptimeMillis();
		endTime = startTime + duration;
	}

	/**
	 * Fades over 250 ms; animating is left as it is.
	 */
	public void startFade() {
		fading = true;
		startTime = SystemClock.uptimeMillis();
		endTime = startTime + 250;
	}
}
