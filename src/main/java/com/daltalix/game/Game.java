/*
 * Runs one game session as an Android activity: it builds the board, shape and preview views for
 * the chosen mode and grid size, then starts, restores or tutors a game. Touch, keyboard, joystick
 * and controller-library input all end in queueAction, which maps a key or action id to numbered
 * steps in actionQueue and calls processQueue. processQueue starts the head step and marks it
 * pending; dequeueAction later removes it, plays any requested sound, updates score and counters,
 * and then starts the next step or repeats a held key. gameState, pendingKey and the popup, splash
 * and end-screen flags are shared by the key handlers, the queue and the menus, and they decide
 * which of them reacts. Progress goes to the GameSave preferences with a signed grid string when
 * the activity stops or exits mid-game, and results go to the GameScores preferences, achievements
 * and a leaderboard when a game ends.
 */
package com.daltalix.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.daltalix.R;
import com.daltalix.utils.AchievementSync;
import com.daltalix.utils.AdBanner;
import com.daltalix.utils.BackgroundMusic;
import com.daltalix.utils.FriendsCode;
import com.daltalix.utils.GameConfig;
import com.daltalix.utils.IntArrayCodec;
import com.daltalix.utils.KeyMapping;
import com.daltalix.utils.TextViewPlus;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.ArrayList;

/**
 * Relies on BaseGameActivity for the games-service sign-in state, the games client used for
 * scores, leaderboards and achievements, and the onSignInSucceeded and onSignInFailed callbacks
 * near the end of the class.
 */
public class Game extends BaseGameActivity {

	/**
	 * Root RelativeLayout from the game layout; setupGameLayout inserts the board, shape,
	 * background and ad views into it, and the end menu and all focus lookups by tag search inside
	 * it.
	 */
	public RelativeLayout gameFrame;
	public OverlayView backgroundView;
	/**
	 * currentShapeView is the piece the player moves; nextShapeView holds the preview, and
	 * spawnShape copies its columns, rows, mask and slot into currentShapeView before drawing a
	 * new preview.
	 */
	public PuzzleView currentShapeView, nextShapeView;
	public BoardView gridView;
	public TouchController touchController;
	public TextView splashView, scoreView, levelView;
	/**
	 * Full-screen view that is visible only while fadeOutOverlay runs its alpha animation, and
	 * hidden again when the animation ends.
	 */
	private View fadeLayer;
	private LinearLayout popupButtonsLayer;
	private ImageView popupButtonOne, popupButtonTwo, popupButtonThree, popupButtonFour;
	private AdBanner adBanner;
	private SoundPool soundPool;
	/**
	 * Sample ids returned by SoundPool.load in onCreate; they only mean something when soundType
	 * is above zero, because soundPool is not created otherwise.
	 */
	private int soundBurn, soundDrop, soundMiss, soundReject, soundUndo, soundFinished, soundSolved;
	public PuzzleBoard puzzleBoard;
	public LevelBoard challengeManager;
	public TutorialOverlay tutorialController;
	/**
	 * gameState values used here: 20 finished, 21 leaving after exitGame saved the session, 22
	 * puzzle solved, 24 no room for the next piece with the finish prompt pending. soundToPlay
	 * holds a code that dequeueAction turns into one sample and then resets to zero.
	 */
	public byte  gameState, soundToPlay;
	private TextView tweetScoreView, scoreLeaderboardView, replayView, exitView;
	/**
	 * Three main-thread handlers used only to post runnables; keeping them apart lets
	 * scheduleAction drop pending key actions from actionHandler without cancelling layout or
	 * processing tasks on uiHandler or the ad timeout on timeoutHandler.
	 */
	private Handler uiHandler, actionHandler, timeoutHandler;
	
	// measurement values for dynamic layout
	public int cellSize = 18, tileSize = 0, gridOffsetX = 30, footerTop = 230, gridTop = 20;
	/**
	 * Recomputed by updateLayoutSizes from the measured view size; boardWidth is the width the
	 * board may use, three quarters of the height in landscape.
	 */
	public int displayHeight = 0, displayWidth = 0, boardWidth = 0, viewHeight = 0, viewWidth = 0;
	public float displayDensity = 1;
	public boolean landscape = false;
	public int adHeight = 0;
	
	// values for graphics and animation
	public int layoutVariant = 2, skinStyle = 1;
	/**
	 * Defaults only; setupGameLayout replaces these colors with integer resources named after
	 * skinStyle, for example skinColorFill1 for skin 1.
	 */
	public int fillColor = 0xffdbf6ff, faceColor = 0xffdbf6ff, backColor = 0xffdbf6ff; 
	public int solidColor = 0xaaffffff, solidAlphaType = 1;
	public int nextOuterColor = 0xccffffff, nextInnerColor = 0xcc444444;
	public int fallbackColor = 0xff000022, textColor = 0xffffffff;
	public int puzzleInactiveColor= 0xffffffff, puzzleActiveColor = 0xffffffff;
	/**
	 * sizeVariant, sizeClass and sizeMode are derived in updateLayoutSizes from layoutVariant and
	 * the measured widths.
	 */
	public int backgroundResId = 0, sizeVariant, sizeClass, sizeMode;
	public int positiveColor = 0xff00cc33, negativeColor = 0xffffcc33;
	
	//	value for gem rejection feature
	public int rejectCounter = 1;
	
	// values for the action queue
	public int pendingAction = 0, actionSequence = 0, scoreDelta = 0;
	/**
	 * Read only through getScore and written only through setScore, so that scoreCheckValue stays
	 * in step with it.
	 */
	private int score = 0;
	private String scoreLabel = "", levelLabel = "";
	private int animatedScore = 0, bonusMessageId;
	/**
	 * endMessage stays null until showGameResult fills it, and that is what stops a second call.
	 * scoreCheckValue holds the decimal text of score / 5.
	 */
	private String endMessage, oldHighScoreText = "", tweetMessage, scoreCheckValue = "0";
	/**
	 * Each element is {sequence number, action code}; the head is the step in progress or the next
	 * to start, and new steps go to the tail.
	 */
	public ArrayList<int[]> actionQueue = new ArrayList<int[]>();
	
	// parameters to be adjusted by user
	public int gameMode = 1, gridSize = 9, startingBlocks = 2;
	/**
	 * 0 disables sounds, 1 picks the first sample set, and any other value picks the second set.
	 */
	private int soundType = 1;
	/**
	 * Read from GameSettings in onCreate; the tutorial overrides doubleTapAction and
	 * longTapEnabled.
	 */
	public int doubleTapAction = 0, flipMode = 1;
	public boolean longTapEnabled = true;
	
	// leaderboard ids per game mode (rows) and grid size (columns)
	private static final String leaderboardIds[][] =  {
		{"YOUR_LEADERBOARD_ID_0_0", "YOUR_LEADERBOARD_ID_0_1", "YOUR_LEADERBOARD_ID_0_2", "YOUR_LEADERBOARD_ID_0_3"},
		{"YOUR_LEADERBOARD_ID_1_0", "YOUR_LEADERBOARD_ID_1_1", "YOUR_LEADERBOARD_ID_1_2", "YOUR_LEADERBOARD_ID_1_3"},
		{"YOUR_LEADERBOARD_ID_2_0", "YOUR_LEADERBOARD_ID_2_1", "YOUR_LEADERBOARD_ID_2_2", "YOUR_LEADERBOARD_ID_2_3"},		
		{"YOUR_LEADERBOARD_ID_3_0", "YOUR_LEADERBOARD_ID_3_1", "YOUR_LEADERBOARD_ID_3_2", "YOUR_LEADERBOARD_ID_3_3"},
		{"YOUR_LEADERBOARD_ID_4_0", "YOUR_LEADERBOARD_ID_4_1", "YOUR_LEADERBOARD_ID_4_2", "YOUR_LEADERBOARD_ID_4_3"}
	};
	
	// flags for saving game, show popup menu
	public int pendingKey = -1, lastKey = -1;
	/**
	 * Popup focus cycles from 1 to popupCount by key and 0 means nothing is focused yet; the
	 * fourth button is reached only when gameState 24 forces popupFocus to 4.
	 */
	private int popupFocus = 0, popupPrevFocus = 0, popupCount = 3;
	/**
	 * While any of these is true, handleKeyPress consumes ordinary key presses without acting on
	 * them.
	 */
	public boolean popupVisible = false, endGameShown = false, tutorialMode = false;
	/**
	 * secCounter counts completed line-clear steps (action 10) and serves as the move count; it
	 * must be above zero for a session to be saved. savedCounter records secCounter when the board
	 * runs out of room.
	 */
	public int puzzleNo = 1, secCounter = 0, savedCounter = -1;
	/**
	 * Nonzero when the game was started with a move limit: the game leaves once secCounter reaches
	 * it, the session is never saved, the second popup button is hidden and result 23 is returned.
	 */
	private int gridNumber = 0;
	
	// objects for scoring and achievements
	private boolean scoreSubmitted = false;

	// controls for gamepad
	private Controller mController = null;
	/**
	 * Forwards controller-library key, motion and connection events to the same handlers used for
	 * platform input.
	 */
	private final ControllerEventListener controllerListener = new ControllerEventListener();

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setupGameLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A recreated activity is closed instead of restored; progress comes only from the
        // GameSave preferences, never from the instance state bundle.
        if (savedInstanceState != null) {
            this.finish();
        } else {
        	// use toast window animations
            getWindow().setWindowAnimations(android.R.style.Animation_Toast);
            // The initial display size seeds boardWidth and the tile size used by setupGameLayout;
            // updateLayoutSizes later replaces these with the measured view size.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            
            // get screen dimensions
            displayHeight = metrics.heightPixels;
            displayWidth = metrics.widthPixels;
            displayDensity = metrics.density;
            // Example: a 1280x720 landscape display gives boardWidth 720 * 3 / 4 = 540.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscape = true;
                boardWidth = (displayHeight * 3) / 4;   // in landscape board takes 3/4 of screen
            } else {
                boardWidth = displayWidth;
            }         
            
            // handlers
            uiHandler = new Handler() {
    			// No messages are ever sent to these handlers; only posted runnables run on them.
    			@Override
    			public final void handleMessage(final Message msg) {}
    		};
    		actionHandler = new Handler() {
    			@Override
    			public final void handleMessage(final Message msg) {}
    		};
    		timeoutHandler = new Handler() {
    			@Override
    			public final void handleMessage(final Message msg) {}
    		};

    		// initialize gamepad controller
    		mController = Controller.getInstance(this);
    		// getInstance may give null, so init and the listener are set only on a real instance.
    		if (mController != null) {
    			mController.init();
    			mController.setListener(controllerListener, null);
    		}
            
            // check which mode is to run: new game or restore saved game
    		Bundle extras = getIntent().getExtras();
            // Stays false when no extras arrive, so the session starts fresh.
            boolean restoreGame = false;
            
            // initialize session preferences
            SharedPreferences prefs = getSharedPreferences("GameSettings", MODE_PRIVATE);
            // Each setting falls back to the field's current default when its key is absent.
            skinStyle = prefs.getInt("skinStyle", skinStyle);
            startingBlocks = prefs.getInt("startingBlocks", startingBlocks);
            soundType = prefs.getInt("soundType", soundType);
            doubleTapAction = prefs.getInt("doubleTapAction", doubleTapAction);
            longTapEnabled = prefs.getBoolean("longTapEnabled", longTapEnabled);
            flipMode = prefs.getInt("flipMode", flipMode);
        	// Prefixes reused by refreshScoreText and updateScoreDisplay for every score and level
        	// update.
        	scoreLabel = getString(R.string.gameCurrentScore) + ": ";
        	levelLabel = getString(R.string.gameChallengeLevel) + ": ";
			
            // An int extra that is not present reads as 0, so gameMode, gridSize, puzzleNo and
            // gridNumber all depend on what the caller put in the intent.
            if (extras != null) {
            	tutorialMode = extras.getBoolean("tutorialMode", false);
            	restoreGame = extras.getBoolean("gameRestore", false);
            	gameMode = extras.getInt("gameMode");
            	gridSize = extras.getInt("gridSize");
            	puzzleNo = extras.getInt("puzzleNo");
            	gridNumber = extras.getInt("gridNumber");
            } else {
            	// finish only requests closing; the rest of onCreate still runs with the default
            	// field values.
            	finish();
            }            

            // Puzzle mode derives its grid size from the stored layout: a layout string of 64
            // characters is an 8 by 8 board, which is gridSize 7, and any other length keeps
            // gridSize 9.
            if (gameMode == 3) {   // puzzle game mode
            	gridSize = 9;
            	// check for smaller grid size
            	String gridConfig = getString(this.getResources().getIdentifier("puzzlegrid" + Integer.toString(puzzleNo), "string", this.getPackageName()));
            	if (gridConfig.length() == 64) {
            		gridSize = 7;
            	}       	
            	// The layout must exist before spawnShape and loadBoard, since both use the views
            	// and the puzzleBoard that setupGameLayout creates.
            	setupGameLayout();
            	// load next piece less rotation
            	spawnShape(true);
            	// Fills the board from puzzleBoard.gridText, the partly solved layout held by the
            	// PuzzleBoard built in setupGameLayout.
            	gridView.loadBoard(puzzleBoard.gridText); // load partially solved puzzle
            	
            } else if (tutorialMode) {   // tutorial        
            	// initialize parameters for tutorial play
                skinStyle = 1;
                // Mode 7 plus forced skin, double-tap and long-tap values give the tutorial fixed
                // controls regardless of the player's stored preferences.
                gameMode = 7;
                doubleTapAction = 2;
                longTapEnabled = false;
            	
                setupGameLayout();
                // The tutorial drives its own steps, so no shape is spawned and no board is loaded
                // here.
                tutorialController = new TutorialOverlay(this);
                tutorialController.advance(1);   // screen 1: welcome
                
            } else if (!restoreGame) {
            	// loadBoard(null) starts an empty board for a new game.
            	setupGameLayout();
            	gridView.loadBoard(null);
            	// load first and next piece
            	spawnShape(true);
            	
            } else { // reload saved game          
            	// load saved values from session properties
        		SharedPreferences savedSession = getSharedPreferences("GameSave", MODE_PRIVATE);
    			// Mode and grid size are read back before setupGameLayout, since the layout and
    			// tile sizes depend on them.
    			gameMode = savedSession.getInt("gameMode", gameMode); 
    			gridSize = savedSession.getInt("gridSize", gridSize); 
    			// rebuild screen
            	setupGameLayout();
				// restore cell graphics and values       		
            	currentShapeView.setShape(savedSession.getInt("currentShapeWidth", 1),
						savedSession.getInt("currentShapeHeight", 1), savedSession.getInt("currentShapeForm", 1),
						savedSession.getInt("currentShapePos", 1), false);
				// Both shapes are rebuilt from their four stored integers; the defaults of 1 apply
				// only to absent keys.
				nextShapeView.setShape(savedSession.getInt("nextShapeWidth", 1),
						savedSession.getInt("nextShapeHeight", 1), savedSession.getInt("nextShapeForm", 1),
						savedSession.getInt("nextShapePos", 1), false);
				rejectCounter = savedSession.getInt("rejectShapeCounter", 1);
				// Score and move counter were stored as codes made by FriendsCode.createCode and
				// are read back through verifyCodeNumber with the same key names.
				setScore(FriendsCode.verifyCodeNumber("secscore", savedSession.getString("secscore", "")));
				secCounter = FriendsCode.verifyCodeNumber("seccounter", savedSession.getString("seccounter", ""));
				// Only mode 4 keeps a side flag for the piece and for the board, matching what
				// saveGameState writes for that mode.
				if (gameMode == 4) {
					currentShapeView.highlighted = savedSession.getBoolean("shapeSide", false);
					gridView.flipped = savedSession.getBoolean("gridSide", false);
				}
				// Kept so the verification string below can append the same encoded shapes that
				// saveGameState appended.
				String challengeShapes = "";
				if (gameMode == 6) {
					challengeShapes = savedSession.getString("challengeShapes", "");
					challengeManager.decode(challengeShapes);
	            	challengeManager.level = savedSession.getInt("challengeLevel", 0);
	            	challengeManager.step = savedSession.getInt("challengeStep", 0);
				}
				// verify and restore board grid state
	        	String gridVerify = savedSession.getString("secgrid", "") + gameMode + 
	        			gridSize + currentShapeView.columns + currentShapeView.rows + currentShapeView.mask + 
	        			currentShapeView.slot + nextShapeView.columns + nextShapeView.rows + 
	        			nextShapeView.mask + nextShapeView.slot + rejectCounter + getScore() + secCounter;	
	        	// The fields are appended in exactly the order saveGameState builds gameValue; the
	        	// restore must rebuild the same text the save signed, so both sides have to change
	        	// together.
	        	if (gameMode == 4) {
	        		gridVerify = gridVerify + currentShapeView.highlighted + gridView.flipped;
	        	}
	        	if (gameMode == 6) {
	        		gridVerify += challengeShapes + challengeManager.level + challengeManager.step;
	        	}
	        	// An empty result from extractSuffix is treated below as a failed check.
	        	String gridState = FriendsCode.extractSuffix("secgrid", gridVerify);               	
	        	// On a failed check the score, move counter and challenge progress are reset and
	        	// the board loads from an empty string.
	        	if (gridState.length() <= 0) {
	    			setScore(0);	secCounter = 0;	gridState = "";
	    			if (gameMode == 6) {
	    				challengeManager.decode("");
						challengeManager.level = 0;
						challengeManager.step = 0;
					}
	    		}
	    		gridView.loadBoard(gridState);
	    		// load active shape and prepare next after reboot 
				if (gameMode == 6 && challengeManager.step == 0) {
					// Step 0 means no active challenge shape, so advance loads one before play
					// continues.
					challengeManager.advance();
				}
            }

            // update and apply dynamic layout parameters           
            updateScoreDisplay();
            // Orientation and full-screen choice come from GameConfig and are applied once the
            // layout exists.
            setRequestedOrientation(GameConfig.screenOrientation);
            
            // toggle fullscreen or windowed mode
    		if (GameConfig.fullscreen) {
    			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    		        	WindowManager.LayoutParams.FLAG_FULLSCREEN);
    			// setSystemUiVisibility needs Honeycomb or later, hence the SDK check on both
    			// branches.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && gameFrame != null) gameFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    		} else {
    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && gameFrame != null) gameFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    		}
    		
    		// apply controls for tutorial or game mode
    		KeyMapping.loadControlsOfType(getApplicationContext(), tutorialMode ? 1 : 0);
    		
            // load sounds if enabled
			if (soundType > 0) {
				// Up to 10 streams can play at once, on the music stream, so effects follow the
				// same volume as the music.
				soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
				soundBurn = soundPool.load(this, soundType == 1 ? R.raw.burn : R.raw.burn2, 1);
				soundDrop = soundPool.load(this, soundType == 1 ? R.raw.drop : R.raw.drop2, 1);
				soundMiss = soundPool.load(this, soundType == 1 ? R.raw.miss : R.raw.miss2, 1);
				soundReject = soundPool.load(this, soundType == 1 ? R.raw.reject : R.raw.reject2, 1);
				soundUndo = soundPool.load(this, soundType == 1 ? R.raw.undo : R.raw.undo2, 1);
				soundFinished = soundPool.load(this, soundType == 1 ? R.raw.finished : R.raw.finished2, 1);
				soundSolved = soundPool.load(this, soundType == 1 ? R.raw.solved : R.raw.solved2, 1);
				// Hardware volume keys then adjust STREAM_MUSIC, the stream these samples play on,
				// while this activity is in front.
				this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			}           
        }      
    }  

    @Override
	protected void onStop () {
	   super.onStop();

	   // save game state when leaving game before the end
	   if (gameState != 20 && gameState != 24 && !tutorialMode && gridNumber == 0 && gameMode != 3 && gameState != 21 && secCounter > 0) {
		   // Saves only a running, non-tutorial, non-puzzle game without a move limit that has at
		   // least one move; for states 20 and 24 saveGameState would only clear the save, and 21
		   // means exitGame has already saved.
		   saveGameState();
	   }
       
	   // remove handlers properly
	   uiHandler.removeCallbacksAndMessages(null);   
	   // Dropping queued runnables keeps delayed key repeats, processing passes and the ad timeout
	   // from running while the activity is stopped.
	   actionHandler.removeCallbacksAndMessages(null);
	   timeoutHandler.removeCallbacksAndMessages(null);
	}

    /**
     * Writes the whole session to GameSave, or clears it when gameState is 20 or 24. Score and
     * counter are stored as codes, and the grid string is signed together with every other saved
     * field so onCreate can check them as one.
     */
    private void saveGameState() {
    	// save game state (if 20: finish; 24: popup menu)
    	int gridLength = 1;
    	SharedPreferences.Editor editor = getSharedPreferences("GameSave", MODE_PRIVATE).edit();
		// A finished game, or one waiting at the game-over prompt, leaves no resumable save: the
		// flag is cleared and the coded values are emptied.
		if (gameState == 20 || gameState == 24) {
			editor.putBoolean("gameSaved", false);
			editor.putString("secscore", "");
			editor.putString("seccounter", "");
			editor.putString("secgrid", "");
		} else {
			editor.putBoolean("gameSaved", true);
			editor.putInt("gameMode", gameMode);
    		editor.putInt("gridSize", gridSize);
			editor.putInt("currentShapeWidth", currentShapeView.columns);
			editor.putInt("currentShapeHeight", currentShapeView.rows);
			editor.putInt("currentShapeForm", currentShapeView.mask);
			editor.putInt("currentShapePos", currentShapeView.slot);
			editor.putInt("nextShapeWidth", nextShapeView.columns);
			editor.putInt("nextShapeHeight", nextShapeView.rows);
			editor.putInt("nextShapeForm", nextShapeView.mask);
			editor.putInt("nextShapePos", nextShapeView.slot);
			editor.putInt("rejectShapeCounter", rejectCounter);
			editor.putString("secscore", FriendsCode.createCode("secscore", getScore()));
			editor.putString("seccounter", FriendsCode.createCode("seccounter", secCounter));
			if (gameMode == 4) {
				editor.putBoolean("shapeSide", currentShapeView.highlighted);
				editor.putBoolean("gridSide", gridView.flipped);
			}
			if (gameMode == 6) {
				editor.putString("challengeShapes", challengeManager.encode());
            	editor.putInt("challengeLevel", challengeManager.level);
            	editor.putInt("challengeStep", challengeManager.step);
			}

			// sign and save grid state
			String gameValue = gridView.serializeBoard() + gameMode + 
				gridSize + currentShapeView.columns + currentShapeView.rows + currentShapeView.mask + 
				currentShapeView.slot + nextShapeView.columns + nextShapeView.rows + 
				nextShapeView.mask + nextShapeView.slot + rejectCounter + getScore() + secCounter;
			if (gameMode == 4) {
				gameValue = gameValue + currentShapeView.highlighted + gridView.flipped;
			}
			if (gameMode == 6) {
				gameValue += challengeManager.encode() + challengeManager.level + challengeManager.step;
			}
			// The signed value starts with the serialized board; only its first gridLength + 20
			// characters are stored below.
			gameValue = FriendsCode.signCode("secgrid", gameValue);
						
			// multiple grid sizes
			if (gridSize == 5) gridLength = 36;
			else if (gridSize == 7) gridLength = 64;
			else if (gridSize == 9) gridLength = 100;
			else if (gridSize == 11) gridLength = 144;
			// gridLength is the cell count of the (gridSize + 1) square board, for example 100 for
			// gridSize 9, so 120 characters are kept; a grid size outside 5, 7, 9 and 11 keeps 21.
			editor.putString("secgrid", gameValue.substring(0, gridLength + 20));
		}
		// commit writes to storage before returning, so the save is complete before the caller
		// goes on to stop or finish.
		editor.commit();      
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		if (mController != null) {
			// The controller library needs its own resume and pause calls alongside the
			// activity's.
			mController.onResume();
		}
		gridView.onResume();
	}
	
	@Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Music comes back only when the window regains focus, so it follows dialogs and other
            // activities leaving the screen.
            BackgroundMusic.fadeIn();
        }
    }
	
    @Override
    protected void onPause() {
    	mController.onPause();
    	super.onPause();
        gridView.onPause();
        // Music fades out on pause and fades back in through onWindowFocusChanged.
        BackgroundMusic.fadeOut();   	
    }
    
    @Override
	public void onDestroy() {
    	// release ad banner, game controller and sounds
    	if (adBanner != null) {
    		// Ad banner, controller and sound pool are released before super.onDestroy; bitmaps
    		// and views are released after it.
    		adBanner.destroy();
    	}
    	if (mController != null) {
			mController.exit();    		
    	}
    	if (soundPool != null) {
    		soundPool.release();
    	}
    	
		super.onDestroy();	
		// clean out variables and arrays
        if (gridView != null) {
        	gridView.releaseBitmap();
        }
        if (currentShapeView != null) {
        	currentShapeView.releaseBitmap();
        }
        if (nextShapeView != null) {
        	nextShapeView.releaseBitmap();
        }
        if (challengeManager != null && challengeManager.bitmap != null) {
			challengeManager.bitmap.recycle();
			challengeManager.bitmap = null;
        }
        if (puzzleBoard != null && puzzleBoard.bitmap != null) {
        	puzzleBoard.bitmap.recycle();
        	puzzleBoard.bitmap = null;
        }
        // Detaches drawables and empties every view group under gameFrame so the tree holds no
        // references after the activity ends.
        releaseViews(gameFrame);
        // clean up garbage
        System.gc();
	}
	
	/**
	 * Walks the view tree depth first: clears each background's callback and each image, then
	 * recurses into the children before removing them.
	 */
	private void releaseViews(View view) { 
    	if (view != null) {
    		if (view.getBackground() != null) {
    			view.getBackground().setCallback(null);
    		}    		
	        if (view instanceof ImageView) {
	           ((ImageView) view).setImageDrawable(null);
	        }	         
	        // AdapterView does not support removeAllViews, so adapter-backed views are left as
	        // they are.
	        if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
	           for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	               releaseViews(((ViewGroup) view).getChildAt(i));
	           }
	           ((ViewGroup) view).removeAllViews();
	        }
    	}
    }
    
    
	/**
	 * Create and initialize dynamic view objects.
	 */
	private void setupGameLayout() {

		// load parameters for graphics and animation
		backgroundResId = getResources().getIdentifier("drawable/" + getResources().getString(getResources().getIdentifier("skinBackground" + skinStyle, "string", this.getPackageName())) + (Math.max(displayWidth, displayHeight) <= 854 ? "_small" : ""), "", this.getPackageName());    
    	// The background was picked with a _small variant on displays whose long side is at most
    	// 854 pixels; each color below is looked up by name, so every skinStyle needs the full set
    	// of these resources.
    	fillColor = getResources().getInteger(getResources().getIdentifier("skinColorFill" + skinStyle, "integer", this.getPackageName()));
    	faceColor = getResources().getInteger(getResources().getIdentifier("skinColorFillFace" + skinStyle, "integer", this.getPackageName()));
    	backColor = getResources().getInteger(getResources().getIdentifier("skinColorFillBack" + skinStyle, "integer", this.getPackageName()));
    	solidColor = getResources().getInteger(getResources().getIdentifier("skinColorSolid" + skinStyle, "integer", this.getPackageName()));
    	nextOuterColor = getResources().getInteger(getResources().getIdentifier("skinColorNextOuter" + skinStyle, "integer", this.getPackageName()));
    	nextInnerColor = getResources().getInteger(getResources().getIdentifier("skinColorNextInner" + skinStyle, "integer", this.getPackageName()));
    	solidAlphaType = getResources().getInteger(getResources().getIdentifier("skinAlphaTypeSolid" + skinStyle, "integer", this.getPackageName()));
		textColor = getResources().getInteger(getResources().getIdentifier("skinColorText" + skinStyle, "integer", this.getPackageName()));
		puzzleInactiveColor = getResources().getInteger(getResources().getIdentifier("skinColorPuzzleInactive" + skinStyle, "integer", this.getPackageName()));
		puzzleActiveColor = getResources().getInteger(getResources().getIdentifier("skinColorPuzzleActive" + skinStyle, "integer", this.getPackageName()));
	    // Measured in board cells: the board spans gridSize + 1 cells plus 2 of margin across;
	    // vertically extra cells leave room below the board, 3 in mode 2 and 4 otherwise, plus one
	    // more in puzzle mode.
	    float tileWidth = gridSize + 1 + 2;
        float tileHeight = gridSize + 1 + 2 + (gameMode == 2 ? 3 : 4) + 1.5f + (gameMode == 3 ? 1 : 0);
		int minScreenSize = Math.min(displayWidth, displayHeight);
		int maxScreenSize = Math.max(displayWidth, displayHeight);

		// in landscape the short side is allowed 10% more
		minScreenSize = (minScreenSize != displayWidth) ? (int) (minScreenSize * 1.1) : minScreenSize;
		// Example: a 720 by 1280 portrait display with gridSize 9 in mode 1 gives tileWidth 12 and
		// tileHeight 17.5, so tileSize is min(720 / 12, 1280 / 17.5) = 60; the same display in
		// landscape lets the short side count as 792, giving 66.
		tileSize = (int) Math.min(minScreenSize / tileWidth, maxScreenSize / tileHeight);

		// create puzzle string and challenge level if needed
		if (gameMode == 3) {
			// Only puzzle mode has a puzzleBoard and only mode 6 a challengeManager; elsewhere
			// both stay null, which the key, menu and cleanup code test for.
			puzzleBoard = new PuzzleBoard(this);
		}
		if (gameMode == 6) {
			challengeManager = new LevelBoard(this);
		}
		
		// create these objects so we can reference them later
		setContentView(tutorialMode ? R.layout.tutorial : R.layout.game);    	
    	// Shape, board and touch objects are created right after setContentView, so findViewById
    	// can already resolve the fade layer and later layout views.
    	currentShapeView = new PuzzleView(this, true);
    	currentShapeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		gridView = new BoardView(this);
		nextShapeView = new PuzzleView(this, false);
		fadeLayer = findViewById(R.id.fadeAnimationLayer); 
		
		touchController = new TouchController(this);
		// initialize background image
		backgroundView = new OverlayView(this);
		backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		// create all objects as child frames on the surface 
		gameFrame = (RelativeLayout) findViewById(R.id.gameFrame);

		// without a valid Friends Code only the free modes run, with an ad banner
		// add invisible text view with background instructions to bottom
		if (!tutorialMode && !FriendsCode.isFriendsCodeValid()) {
			// Continues only for puzzles numbered below 10, any non-puzzle mode on gridSize 7, or
			// mode 7 on gridSize 9; for example mode 1 on gridSize 9 finishes here.
			if ((gameMode != 3 || puzzleNo >= 10) && !(gameMode != 3 && gridSize == 7) && !(gameMode == 7 && gridSize == 9)) {
				// Returning skips the splash, score views and popup setup, so those fields stay
				// null.
				finish();
				return;
			}
			
			// After the timeout below, the hint text is removed and the banner is asked to load an
			// ad.
			Runnable showAdTask = new Runnable() {
				public void run() {
					gameFrame.removeView(gameFrame.findViewById(9998));
					adBanner.loadAd(new AdRequest());
				}
			};
			// A centered text of the same 50 dp height as the banner fills its strip until the ad
			// request starts.
			final TextView hintView = new TextView(this);
			hintView.setId(9998);
			hintView.setText(R.string.adBackground);
			hintView.setTextColor(textColor);
			hintView.setGravity(Gravity.CENTER);
			hintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// adHeight is 50 dp in pixels, for example 100 at density 2.0, and pushes the splash,
			// score and grid below the banner.
			adHeight = (int) (50 * displayDensity);
			hintView.setHeight(adHeight);
			// Index 0 puts each new child beneath the views already in gameFrame, so the banner
			// added next sits under this hint text.
			gameFrame.addView(hintView, 0);
			// add ad banner to bottom
			adBanner = new AdBanner(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
			adBanner.setGravity(Gravity.CENTER_HORIZONTAL);
			adBanner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			gameFrame.addView(adBanner, 0);
			adBanner.setBackgroundColor(303030);   // alpha is zero: transparent
			// download remote ad and replace text
			timeoutHandler.postDelayed(showAdTask, 10000);			
		} 
		// add splash screen with information text to user
		if (!tutorialMode) {
			splashView = (TextView) findViewById(R.id.splashScreen);
			// Top padding keeps the splash text clear of the ad strip; it is 0 when no banner is
			// shown.
			splashView.setPadding(0, adHeight, 0, 0);
			// Shows this mode's instructions only if they have not been shown before.
			showInfoText(false);
			// add permanent score text views
			scoreView = (TextView) findViewById(R.id.scoreTextView);
			levelView = (TextView) findViewById(R.id.levelTextView);
			// adjust layout to other game modes
			if (gameMode == 3) {
				// Puzzle mode hides the score, and only mode 6 shows the level text.
				scoreView.setVisibility(View.GONE);
			} else {
				scoreView.setTextColor(textColor);
			}
			if (gameMode == 6) {
				levelView.setTextColor(textColor);
			} else {
				levelView.setVisibility(View.GONE);
			}
    	}
	    // add global handlers and objects
		gameFrame.addView(backgroundView, 0);
		// Each insert at index 0 goes beneath what is already there, so from the bottom the order
		// becomes gridView, currentShapeView, backgroundView, then the banner, hint and the views
		// from the layout file.
		gameFrame.addView(currentShapeView, 0);
		gameFrame.addView(gridView, 0);
		// add popup menu
		if (!tutorialMode) {
	        popupButtonsLayer = (LinearLayout) findViewById(R.id.popupButtonsLayer);
	        popupButtonsLayer.setAnimationCacheEnabled(false);
	        popupButtonOne = (ImageView) findViewById(R.id.popupButton1);
	        popupButtonOne.setOnClickListener(new ButtonClickListener());
	        popupButtonThree = (ImageView) findViewById(R.id.popupButton3);
	        popupButtonThree.setOnClickListener(new ButtonClickListener());
	        popupButtonTwo = (ImageView) findViewById(R.id.popupButton2);
	        // With a move limit the second popup button is hidden and never gets a listener.
	        if (gridNumber != 0) {
	        	popupButtonTwo.setVisibility(View.GONE);
	        } else {
	        	popupButtonTwo.setOnClickListener(new ButtonClickListener());
	        }	        	        
	        popupButtonFour = (ImageView) findViewById(R.id.popupButton4);
	        popupButtonFour.setOnClickListener(new ButtonClickListener());
		}
	}
	
	/**
	 * Update object dimensions and sizes dynamically when the view is being displayed.
	 * @param w view width
	 * @param h view height
	 */
    public final void updateLayoutSizes(int w, int h) {
    	// update measurements for dynamic layout
		viewWidth = w;
		// Called with the measured view size; unlike onCreate, the landscape board width here is
		// three quarters of the view height, not the display height.
		viewHeight = h;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		displayHeight = metrics.heightPixels;
		displayWidth = metrics.widthPixels;
	    landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	    boardWidth = landscape ? (viewHeight * 3) / 4 : viewWidth;   // board takes 3/4 of screen in landscape
	    // scale text size if necessary on locale language
	    TextViewPlus.setScreenScale(metrics.widthPixels, metrics.heightPixels, getResources().getInteger(R.integer.languageScaleFactor));
	    // compute sizes and positions for grid board, shape and piece preview panel
	    float tileWidth = gridSize + 1 + 2;
	    float gridHeight = gridSize + 1 + 2 + (gameMode == 2 ? 3 : 4) + 1.5f;
	    // Puzzle and challenge modes reserve one extra cell row of height.
	    gridHeight += (gameMode == 3 || gameMode == 6 ? 1f : 0f);
	    // Example: a 720 by 1200 portrait view with no ad, gridSize 9 and mode 1 gives tileWidth
	    // 12 and gridHeight 17.5, so cellSize is min(720 / 12, 1200 / 17.5) = 60.
	    cellSize = (int) Math.min(boardWidth / tileWidth, ((float) viewHeight - (adHeight * 1.2)) / gridHeight);
	    // update grid start position on x and y axis
	    gridOffsetX = (viewWidth - cellSize * (gridSize + 1)) / 2;
	    // Continuing the example, the board is centered horizontally at (720 - 600) / 2 = 60 and
	    // vertically in the space below the ad strip at (1200 - 60 * 16) / 2 = 120.
	    gridTop = (int) ((((float) viewHeight - (adHeight * 1.2)) - cellSize * (gridHeight - 1.5f)) / 2 + (adHeight * 1.2));
	    // update footer top position
	    float footerMargin = gridTop + cellSize * (gridSize + 1) + cellSize * ((gameMode == 3 || gameMode == 6) ? 1.5f : 2f);
		// The footer starts 2 cells below the board, or 1.5 cells in modes 3 and 6; in the example
		// 120 + 600 + 120 = 840.
		footerTop = (int) footerMargin;

		// set layout size and image variants
		if (layoutVariant == 1) {
			// Variant 1 bases the class on the whole view width instead of the board width.
			sizeClass = viewWidth <= 320 ? 2 : 3;
			sizeMode = 1;
			sizeVariant = sizeClass <= 2 ? 1 : 2;
		} else {
			// With the default layoutVariant 2, a boardWidth up to 320 gives class 3, up to 480
			// class 4, else 5; the 720 wide example gives class 5, mode 3 and variant 2.
			sizeClass = boardWidth <= 320 ? 3 : (boardWidth <= 480 ? 4 : 5);
			sizeMode = (sizeClass == 3 || sizeClass == 4) ? 2 : 3;
			sizeVariant = sizeClass != 3 ? 2 : 1;
		}
		
    }
    
	/**
	 * Resize and reposition graphic and UI elements on dynamic layout changes.
	 */
    public final void postLayoutUpdate() {
	    // Runs on uiHandler after the current message, so it applies the sizes that
	    // updateLayoutSizes stored once the views exist; every step here reads those fields.
	    Runnable layoutTask = new Runnable() {
	    	public void run() {		    		
	    		if (!tutorialMode) {
			        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupButtonsLayer.getLayoutParams();
			        // The popup strip spans the board, is 80 percent of a third of its width tall
			        // and is centered one cell above the footer top; with boardWidth 720, cellSize
			        // 60 and footerTop 840 it is 192 pixels high with a top margin of 684.
			        params.height = (int) ((boardWidth * 0.8) / 3 );
			        params.width = boardWidth;
			        params.addRule(RelativeLayout.CENTER_HORIZONTAL);	        
			        params.setMargins(0, footerTop - cellSize - params.height / 2, 0, 0);
			        popupButtonsLayer.requestLayout();
	    		}
		
		        // Example: a view 1200 pixels high gives a margin of 10 pixels.
		        final int MARGIN = viewHeight / 120;
		        float textSize = TextViewPlus.scaleSize(getResources().getDimension(R.dimen.game_text_size));
		        if (splashView != null) {	    	
		        	splashView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		        	// In landscape (displayWidth - boardWidth) / 2 is the empty strip beside the
		        	// board, so this padding lines the text up with the board.
		        	splashView.setPadding(2 * MARGIN + (displayWidth - boardWidth) / 2, adHeight, 2 * MARGIN + (displayWidth - boardWidth) / 2, MARGIN);
		        }
		        if (scoreView != null) {	    	
		       	 	scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		        	scoreView.setPadding(2 * MARGIN + (displayWidth - boardWidth) / 2, adHeight + MARGIN, 2 * MARGIN, MARGIN);
		        }
		        if (levelView != null) {	    	
		       	 	levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		        	levelView.setPadding(2 * MARGIN, adHeight + MARGIN, 2 * MARGIN + (displayWidth - boardWidth) / 2, MARGIN);
		        }
		        // Actions queued before layout finished get a processing pass started here.
		        if (actionQueue.size() > 0) {
		        	scheduleProcessing();
		        }
		        
		        currentShapeView.applyStyle();
		        nextShapeView.applyStyle();
		        touchController.updateMetrics();
		        if (tutorialMode) {
		        	tutorialController.loadLayout();
		        	tutorialController.advance(0);
		        }
		        if (gameMode == 3) {
		        	puzzleBoard.layout();
		        	puzzleBoard.redraw();
		        }
		        if (gameMode == 6) {
		        	challengeManager.layout();
		        	challengeManager.draw();
		        }
		        gridView.refresh();
	            // backgroundView.ready is set only after the board and shapes have been resized.
	            backgroundView.ready = true;
	            currentShapeView.redrawBitmap();
	            nextShapeView.redrawBitmap();
	            // An end screen already on show is rebuilt, without its fade, at the new sizes.
	            if (endGameShown) {
	            	showEndMenu(false);
	            }
	    	}
	    };
	    // behind current view queue
	    uiHandler.post(layoutTask);
	}
    
    /**
     *  pause game and show popup menu
     */
    
    public final void showPopupMenu() {

    	// The menu opens only during play: not over the end screen, a challenge overview (step 0),
    	// the tutorial or the splash text, and not when it is already open.
    	if (!endGameShown && !popupVisible && (challengeManager == null || challengeManager.step != 0)
    			&& !tutorialMode && (splashView == null || splashView.getVisibility() != View.VISIBLE)) {
	    	// In state 24 only the finish button is shown.
	    	if (gameState == 24) {   // game over pending: only show the finish button
	    		popupButtonOne.setVisibility(View.GONE);
	    		popupButtonTwo.setVisibility(View.GONE);
	    		popupButtonThree.setVisibility(View.GONE);
	    		popupButtonFour.setVisibility(View.VISIBLE);
	    	}
	    	popupVisible = true;
		    popupButtonsLayer.setVisibility(View.VISIBLE);
			Animation popupAnimation = AnimationUtils.loadAnimation(Game.this, R.anim.fadein);
			popupAnimation.reset();
			popupAnimation.setFillAfter(false);
			popupButtonsLayer.clearAnimation();
			popupButtonsLayer.startAnimation(popupAnimation);
    	}
	}
    
    /**
     * popupVisible drops at once so key input resumes during the fade, while the layer itself is
     * hidden only when the fade-out ends.
     */
    public final void hidePopupMenu() {
    	popupVisible = false;
		Animation popupAnimation = AnimationUtils.loadAnimation(Game.this, R.anim.fadeout);
		popupAnimation.reset();
		popupAnimation.setFillAfter(false);
		popupAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				popupButtonsLayer.setVisibility(View.GONE);
		}});
		popupButtonsLayer.clearAnimation();
		popupButtonsLayer.startAnimation(popupAnimation);
    }
    
    private void showInfoText(final boolean force) {
    	// display gameplay instructions each time mode is entered the first time      			
		SharedPreferences settings = getSharedPreferences("GameSettings", MODE_PRIVATE);
		// The flag key is per mode, for example info4Shown for mode 4; force, used by the third
		// popup button, shows the text even when the flag is set.
		if (force || !settings.getBoolean("info" + gameMode + "Shown", false)) {
			// remember that instructions have been shown
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("info" + gameMode + "Shown", true);
			editor.commit();	    			
			// load info string from resource
			String infoName = "info" + gameMode + ((gameMode == 3 && KeyMapping.controlsSet) ? "_moga" : "");
			// The text is looked up by name, info plus the mode number, with a suffixed variant in
			// puzzle mode when KeyMapping.controlsSet is true.
			String infoText = getString(getResources().getIdentifier(infoName, "string", getPackageName()));
			splashView.setText(infoText);
			splashView.setVisibility(View.VISIBLE);
			// when touched or key pressed: continue
			splashView.setOnClickListener(new ButtonClickListener());
		}
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Intercept the Back button, but only in standard mode without modifiers
		if (keyCode == KeyEvent.KEYCODE_BACK && !event.isAltPressed()) {
			// Back is swallowed on key down; onKeyUp decides what it does.
			return true;
		}

		// Consumed keys, including keys blocked by an open overlay, never reach the default
		// handling.
		if (handleKeyPress(keyCode)) {   // new key added?
			return true;
		}
		super.onKeyDown(keyCode, event);
		return false;
    }
    
    /**
     * Turns a mapped game key into the pending key and schedules an action for it; the result
     * tells whether the key was consumed.
     */
    private boolean handleKeyPress(int keyCode) {
		// While a key is held, an overlay is open, or the tutorial is on its welcome or closing
		// step, every key is consumed and ignored; pendingKey above zero means only one key is
		// tracked until its release clears it.
		if (pendingKey > 0 || (challengeManager != null && challengeManager.step == 0)
				|| (tutorialMode && (tutorialController.step == 0 || tutorialController.step == 8))
				|| (splashView != null && splashView.getVisibility()== View.VISIBLE)
				|| endGameShown || popupVisible) {
			return true;
		}
		
		if (KeyMapping.containsKey(keyCode, KeyMapping.moveLeftKeys) ||
	    	KeyMapping.containsKey(keyCode, KeyMapping.moveRightKeys) ||
	    	KeyMapping.containsKey(keyCode, KeyMapping.rotateRightKeys) ||
	    	KeyMapping.containsKey(keyCode, KeyMapping.rotateLeftKeys) ||
	    	KeyMapping.containsKey(keyCode, KeyMapping.flipDownKeys) ||
	    	KeyMapping.containsKey(keyCode, KeyMapping.flipUpKeys) ||
	    	KeyMapping.containsKey(keyCode, KeyMapping.flipLeftKeys) ||
	    	KeyMapping.containsKey(keyCode, KeyMapping.flipRightKeys) ||
	    	KeyMapping.containsKey(keyCode, KeyMapping.launchKeys) ||
	    	KeyMapping.containsKey(keyCode, KeyMapping.specialKeys)) {
			// ignore event if tutorial step incomplete
			if (tutorialMode && actionQueue.size() > 0) {
				// During the tutorial a new press is dropped until the current step's actions are
				// done.
				return true;
			} else {
				pendingKey = keyCode;
				// Action 0 means the direction is read from pendingKey when the action runs.
				scheduleAction((byte) 0, 0);
				return true;
			}
		}    	
		
		return false;
    }
    
    @Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// A cancelled release triggers nothing.
		if ((event.getFlags() & KeyEvent.FLAG_CANCELED) > 0) {   // canceled key event
			return super.onKeyUp(keyCode, event);
		}
		
		// process Back button, but only in standard mode without modifiers
		if (keyCode == KeyEvent.KEYCODE_BACK && !event.isAltPressed()) {
			// Back acts on the topmost layer in turn: tutorial welcome or closing text, challenge
			// overview, splash, popup, game-over prompt, then exit. With a busy queue and nothing
			// open it does nothing.
			if (tutorialMode && (tutorialController.step == 0 || tutorialController.step == 8)) {
				tutorialController.onViewClick();
			} else if (challengeManager != null && challengeManager.step == 0) {
				challengeManager.continueLevel();
			} else if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
				splashView.setVisibility(View.GONE);
			} else if (popupVisible && gameState != 24) {
				hidePopupMenu();
			} else if (gameState == 24) {
				// Back at the game-over prompt does the same as the finish button.
				gameState = 20;
				showGameResult();
			} else if (endGameShown || actionQueue.size() == 0) {
				exitGame();
			}
			return true;
		}
			
		// Other releases go to handleKeyNavigation, which also clears pendingKey when the held
		// game key is let go.
		if (handleKeyNavigation(keyCode)) {   // new key is menu key?
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}

    /**
     * Restores the normal look on the button tagged with endMenuPrevFocus and gives the focused
     * look to the one tagged with endMenuFocus; a tag with no view is skipped.
     */
    private void updateEndMenuFocus() {	    
	    // change focus on end screen menu buttons
	    final TextView prevButton = (TextView) gameFrame.findViewWithTag("focusEndMenu" + endMenuPrevFocus);
	    if (prevButton != null) prevButton.setBackgroundResource(R.drawable.end_menu_button_selector);
	    if (prevButton != null) prevButton.setTextColor(getResources().getColorStateList(R.color.menu_item));
	    final TextView focusButton = (TextView) gameFrame.findViewWithTag("focusEndMenu" + endMenuFocus);
	    if (focusButton != null) focusButton.setTextColor(getResources().getColorStateList(R.color.menu_text_highlighted));
	    if (focusButton != null) focusButton.setBackgroundResource(R.drawable.end_menu_button_selected_selector);	    
    }
    
    /**
     * End-menu focus uses the same 1-based scheme as popupFocus with four buttons; 0 means touch
     * is in use and no button is highlighted.
     */
    private int endMenuFocus = 0, endMenuPrevFocus = 0, endMenuCount = 4;
    /**
     * Handles key releases: the first matching case wins, in the order held-key release, tutorial
     * exit and welcome, challenge overview, splash, menu open or close, then end-menu and popup
     * navigation; false means the key was not used. UI changes go through runOnUiThread, as this
     * is also reached from the controller listener and handleMotionAxes.
     */
    private boolean handleKeyNavigation(final int keyCode) {
		if (keyCode == pendingKey) {
			// disable continuous key input
			lastKey = -1;
			// Releasing the held key ends key repeat, because dequeueAction only reschedules while
			// pendingKey is above zero.
			pendingKey = -1;

		} else if (tutorialMode && (KeyMapping.containsKey(keyCode, KeyMapping.backKeys) || tutorialController.step >= 8)) {
			// proceed from last step back to menu
			runOnUiThread(new Runnable() {
				public void run() {
					exitGame();
				}
			});
			
		} else if (tutorialMode && tutorialController.step == 0) {
			// continue from welcome screen
			runOnUiThread(new Runnable() {
				public void run() {
					tutorialController.onViewClick ();
				}
			});	
			
		} else if (challengeManager != null && challengeManager.step == 0) {
			// continue from level overview
			runOnUiThread(new Runnable() {
				public void run() {
					challengeManager.continueLevel();
				}
			});

		} else if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
			// hide splashScreen with info text and key shortcuts
			runOnUiThread(new Runnable() {
				public void run() {
					splashView.setVisibility(View.GONE);
				}
			});
    		
		} else if (!popupVisible && KeyMapping.containsKey(keyCode, KeyMapping.menuKeys)) {
			runOnUiThread(new Runnable() {
				public void run() {
					showPopupMenu();        
				}
			});
			
		} else if (popupVisible && gameState != 24 &&
				(KeyMapping.containsKey(keyCode, KeyMapping.menuKeys) || KeyMapping.containsKey(keyCode, KeyMapping.backKeys))) {
			runOnUiThread(new Runnable() {
				public void run() {
					hidePopupMenu();
				}
			});
			
    	} else if (endGameShown) {
			if (KeyMapping.containsKey(keyCode, KeyMapping.upKeys) || KeyMapping.containsKey(keyCode, KeyMapping.downKeys)) {
				// change focus on end screen menu buttons
				endMenuPrevFocus = endMenuFocus;
	    		int direction = KeyMapping.containsKey(keyCode, KeyMapping.downKeys) ? 1 : -1;
	        	// The loop needs at least one visible focusEndMenuFrame view to stop.
	        	do {
	                endMenuFocus += direction;
	                // Focus wraps around: with four buttons, down from 4 goes to 1 and up from 1
	                // goes to 4; from 0, down gives 1.
	                endMenuFocus = endMenuFocus > endMenuCount ? 1 : endMenuFocus;
	    			endMenuFocus = endMenuFocus <= 0 ? endMenuCount : endMenuFocus;
	    			// skip buttons that are not visible
	    	 	} while (gameFrame.findViewWithTag("focusEndMenuFrame" + endMenuFocus).getVisibility() != View.VISIBLE);
				runOnUiThread(new Runnable() {
					public void run() {
			    		updateEndMenuFocus();	              
					}
				});
			}
			// Confirm clicks the end-menu button whose tag matches the current focus, if such a
			// view exists.
			if (KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys)) {
				runOnUiThread(new Runnable() {
					public void run() {
						final TextView focusButton = (TextView) gameFrame.findViewWithTag("focusEndMenu" + endMenuFocus);
			    		if (focusButton != null) focusButton.performClick();	              
					}
				});
			}
			
    	} else if (popupVisible) {
    		// Left and right move popup focus only when the full menu is shown; popupCount 3 keeps
    		// the fourth button out of this cycle.
    		if (gameState != 24 &&
    				(KeyMapping.containsKey(keyCode, KeyMapping.leftKeys) || KeyMapping.containsKey(keyCode, KeyMapping.rightKeys))) {
	    		// change focus on popup buttons
	    		popupPrevFocus = popupFocus;
	    		int direction = KeyMapping.containsKey(keyCode, KeyMapping.rightKeys) ? 1 : -1;    			
	        	do {
	                popupFocus += direction;
	                popupFocus = popupFocus > popupCount ? 1 : popupFocus;
	    			popupFocus = popupFocus <= 0 ? popupCount : popupFocus;
	    			// skip buttons that are not visible
	    	 	} while (gameFrame.findViewWithTag("focusPopupMenu" + popupFocus).getVisibility() != View.VISIBLE);    		
				runOnUiThread(new Runnable() {
					public void run() {
						final ImageView prevButton = (ImageView) gameFrame.findViewWithTag("focusPopupMenu" + popupPrevFocus);
			    		// Focus is shown by swapping drawables: the old button gets its normal
			    		// selector back and the new one its pressed image, both looked up by name
			    		// from the focus number.
			    		if (prevButton != null) prevButton.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("popup_menu_button" + popupPrevFocus + "_selector", "drawable", getPackageName())));
			    		final ImageView focusButton = (ImageView) gameFrame.findViewWithTag("focusPopupMenu" + popupFocus);
			    		if (focusButton != null) focusButton.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("popup_menu_button" + popupFocus + "_pressed", "drawable", getPackageName())));
					}
				});
    		}
			// In state 24, confirm, back or menu all press the finish button; otherwise only
			// confirm clicks the focused button.
			if ((gameState == 24 && (KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys) 
					|| KeyMapping.containsKey(keyCode, KeyMapping.backKeys) 
					|| KeyMapping.containsKey(keyCode, KeyMapping.menuKeys))
				|| KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys))) {
				// Forces focus onto the fourth button, the only one visible in state 24.
				if (gameState == 24) popupFocus = 4;
				runOnUiThread(new Runnable() {
					public void run() {
						final ImageView focusButton = (ImageView) gameFrame.findViewWithTag("focusPopupMenu" + popupFocus);
			    		if (focusButton != null) focusButton.performClick();
					}
				});
			}
			
    	} else {
    		// No case matched, so the caller may pass the key on.
    		return false;
		}
		return true;
    }
    
    @Override
	@SuppressLint("NewApi")
    public boolean onGenericMotionEvent(final MotionEvent event) {
		// Check that the event came from a game controller
		// If not, return the event to the framework
		
		if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) == 0 &&
                (event.getSource() & InputDevice.SOURCE_GAMEPAD) == 0) ||
            (event.getAction() != MotionEvent.ACTION_MOVE)) {
		
			// Only joystick or gamepad movement is handled here; every other event goes to the
			// framework.
			return super.onGenericMotionEvent(event);
		}

		// mark analog mode not set
		KeyMapping.setAnalogMode(-1);
    	
		// process the axes
		handleMotionAxes(
			event.getAxisValue(MotionEvent.AXIS_X),
			event.getAxisValue(MotionEvent.AXIS_Y),
			event.getAxisValue(MotionEvent.AXIS_Z),
			event.getAxisValue(MotionEvent.AXIS_RZ),
			event.getAxisValue(MotionEvent.AXIS_HAT_X),
			event.getAxisValue(MotionEvent.AXIS_HAT_Y)
		);
	
		// Reported as handled once it gets here, whether or not any axis produced a key.
		return true;
    }
    
    /**
     * Each pair is processed release before press; since handleKeyPress ignores input while
     * pendingKey is set, the release has to come first for a new press in the same pair to
     * register.
     */
    private void handleMotionAxes(float axisX, float axisY, float axisZ, float axisRZ, float axisHatX, float axisHatY) {
		// map axes to key codes: even slots are released keys, odd slots pressed keys
		int[] keyCodes = KeyMapping.mapAxesToKeys(axisX, axisY, axisZ, axisRZ, axisHatX, axisHatY);

		if (keyCodes[0] > 0) {
			handleKeyNavigation(keyCodes[0]);
		}
		if (keyCodes[1] > 0) {
			handleKeyPress(keyCodes[1]);
		}    			
		if (keyCodes[2] > 0) {
			handleKeyNavigation(keyCodes[2]);
		}
		if (keyCodes[3] > 0) {
			handleKeyPress(keyCodes[3]);
		}   			
		if (keyCodes[4] > 0) {
			handleKeyNavigation(keyCodes[4]);
		}
		if (keyCodes[5] > 0) {
			handleKeyPress(keyCodes[5]);
		}
	}
	
	/**
	 * Makes fadeLayer visible and fades it from startAlpha to fully transparent over duration
	 * milliseconds, then hides it again.
	 */
	public final void fadeOutOverlay(final float startAlpha, final long duration) {
		AlphaAnimation fadeAnimation = new AlphaAnimation(startAlpha, 0);
		fadeAnimation.reset();
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				fadeLayer.setVisibility(View.GONE);
		}});
		fadeAnimation.setDuration(duration);
		fadeLayer.setVisibility(View.VISIBLE);
		fadeLayer.startAnimation(fadeAnimation);
	}

	/**
	 * @param newShape	true to draw a fresh next shape first
	 */
	private void spawnShape(final boolean newShape) {
		// select new shapes and load first shape
		if (gameMode == 3) {
			// Puzzle mode hands shape selection to currentShapeView.loadFromGame and
			// puzzleBoard.placeNext.
			currentShapeView.loadFromGame(true);
			puzzleBoard.placeNext();
			scheduleProcessing();
		} else if (gameMode == 6) {
			// Challenge mode takes its next shape from challengeManager.
			challengeManager.advance();
			scheduleProcessing();
		} else {
			// on the 5x5 grid, draw again for some shapes
			if (newShape) {
				// A fresh preview is drawn again while it matches a combination excluded on
				// gridSize 5: mask 7 with 0 columns in mode 2, or 0 columns and 3 rows in mode 1.
				do {
					nextShapeView.loadFromGame(!newShape);
				} while ((gameMode == 2 && gridSize == 5 && nextShapeView.mask == 7 && nextShapeView.columns == 0)
					|| (gameMode == 1 && gridSize == 5 && nextShapeView.columns == 0 && nextShapeView.rows == 3));
			}
			// The preview becomes the current shape and then a new preview is drawn; the last
			// argument is true only when called from the queue with newShape false.
			currentShapeView.setShape(nextShapeView.columns, nextShapeView.rows, nextShapeView.mask,
					nextShapeView.slot, !newShape);
			if (tutorialMode) {
				// tutorial shows no next piece
				nextShapeView.setShape(0, 0, 0, 0, false);
			} else {
				nextShapeView.loadFromGame(!newShape);
			}
			// Completes the spawn step at the head of actionQueue; at start-up the queue is empty
			// and the pass does nothing.
			scheduleProcessing();
		}
	}
	
	/**
	 * Adds scoreDelta to the stored score and shows it, animating the count when the delta is
	 * nonzero; the score is stored right after the animation starts, so its end value already
	 * equals getScore.
	 */
	public final void updateScoreDisplay() {
		if (!tutorialMode) {
			final int baseScore = getScore();
			if (scoreDelta != 0) {
				// animate score move up or down
				ScoreAnimation scoreAnim = new ScoreAnimation(baseScore, baseScore + scoreDelta);
				// select duration animation based on delta value
				scoreAnim.setDuration(scoreDelta == 5 ? 50 : (scoreDelta < 150 ? 300 : (scoreDelta < 500 ? 800 : (scoreDelta < 1000 ? 1500 : 2000))));
				// Durations chosen above: a delta of 240 runs 800 ms, a delta of 5 runs 50 ms, and
				// any negative delta runs 300 ms.
				scoreAnim.setFillAfter(false);
				scoreAnim.setInterpolator(new DecelerateInterpolator());
				scoreView.clearAnimation();
				scoreView.startAnimation(scoreAnim);
			} else {
				// update text immediately without score animation
				refreshScoreText();
			}

			// update level text immediately without animation
			if (gameMode == 6) {
				// The level text is set without animation on every score update.
				levelView.setText(levelLabel + challengeManager.level);
			}
			
			// save sequential score state
			setScore(getScore() + scoreDelta);
			// Resetting the delta keeps the next call from adding the same points again.
			scoreDelta = 0;
		}
	}
	
    /**
     * Counts the shown score from startScore to endScore by writing animatedScore, which
     * refreshScoreText shows while it is nonzero.
     */
    private final class ScoreAnimation extends Animation {

        private final int endScore, startScore;
        private long lastUpdateTime = 0;
        
        public ScoreAnimation(final int scoreStart, final int scoreEnd) {
        	super();
    		this.startScore = scoreStart;
    		this.endScore = scoreEnd;        	
        }

        @Override
        protected final void applyTransformation(final float interpolatedTime, final Transformation transformation) {
    		// Example: from 100 to 340 at interpolated time 0.5 the shown score is 220.
    		animatedScore = Math.round(startScore + (endScore - startScore) * interpolatedTime);
        	// Within 5 of the end, animatedScore is cleared to 0, so refreshScoreText falls back
        	// to getScore and shows the final value.
        	if (Math.abs(endScore - animatedScore) <= 5) {
        		animatedScore = 0; // just to denote animation end
        	} else {
        		// Intermediate values update the text at most once every 30 ms; the final value is
        		// written without that limit.
        		if (System.currentTimeMillis() - lastUpdateTime < 30L) {
        			return; // throttle text updates
        		}
        		lastUpdateTime = System.currentTimeMillis();
        	}
    		refreshScoreText();
        }
    };
    
    private void refreshScoreText() {
    	if (scoreView != null) {
			// Shows the animated value while one is running, otherwise the stored score.
			scoreView.setText(scoreLabel + (animatedScore != 0 ? animatedScore : getScore()));    		
    	}
    }
       

	/**
	 * Returns score only if score / 5, as text, still equals scoreCheckValue, otherwise -9990. For
	 * example setScore(137) stores check value 27, and a score changed to 200 without setScore
	 * makes getScore return -9990.
	 */
	public final int getScore() {
		// thwart memory manipulation of score
		return Integer.toString(score / 5).equals(scoreCheckValue) ? score : -9990;
	}

	/**
	 * Every write to score goes through here so the check value is recomputed with it.
	 */
	private void setScore(int v) {
		score = v;
		scoreCheckValue = Integer.toString(score / 5);
	}

	/**
	 * Only the latest scheduled action survives, because pending ones are removed first; key
	 * repeat relies on this so a held key never stacks delayed actions.
	 */
	public final void scheduleAction(final byte actionId, final long delay) {
		// clean out all pending actions before queuing
		actionHandler.removeCallbacksAndMessages(null);

		Runnable actionTask = new Runnable() {
			public void run() {
				queueAction(actionId);	
			}
		};
		
		// behind current view, same UI thread
		if (delay > 0) {
			actionHandler.postDelayed(actionTask, delay);
		} else {
			actionHandler.post(actionTask);
		}			
	}
	
    /**
     * Posts a dequeueAction pass to uiHandler, so the finished step is removed only after the
     * current message completes.
     */
    public final void scheduleProcessing() {
		// behind current view, same UI thread
		Runnable processTask = new Runnable() {
			public void run() {
				dequeueAction();	
			}
		};
		uiHandler.post(processTask);
	}
    	
    /**
     * Entry point for every player action: it drops input during drags, slides, exit or when more
     * than 4 steps wait, translates action 0 from pendingKey, filters codes the mode forbids,
     * expands launch and swap into their steps and starts processing.
     */
    public final void queueAction(final byte actionId) {
    	// ignore player's actions while gestures are being processed
		if (touchController.dragging || touchController.sliding || actionQueue.size() > 4 || gameState == 21) {
			return;
		}

		// convert key action to shift action
    	byte shiftAction = actionId;
    	// Keys map to 7 and 8 for moves, 1 and 2 for rotations, 3 to 6 for flips, 9 for launch,
    	// and the special key to 13 in puzzle mode or 14 elsewhere except mode 6, where it stays 0
    	// and is dropped below.
    	if (shiftAction == 0 && pendingKey > 0) {
    		if (KeyMapping.containsKey(pendingKey, KeyMapping.moveLeftKeys)) shiftAction = 7;
    		else if (KeyMapping.containsKey(pendingKey, KeyMapping.moveRightKeys)) shiftAction = 8;
    		else if (KeyMapping.containsKey(pendingKey, KeyMapping.rotateRightKeys)) shiftAction = 1;
    		else if (KeyMapping.containsKey(pendingKey, KeyMapping.rotateLeftKeys)) shiftAction = 2;
    		else if (KeyMapping.containsKey(pendingKey, KeyMapping.flipDownKeys)) shiftAction = 5;  
    		else if (KeyMapping.containsKey(pendingKey, KeyMapping.flipUpKeys))	shiftAction = 6;
    		else if (KeyMapping.containsKey(pendingKey, KeyMapping.flipRightKeys)) shiftAction = 4;
    		else if (KeyMapping.containsKey(pendingKey, KeyMapping.flipLeftKeys))	shiftAction = 3;
    		else if (KeyMapping.containsKey(pendingKey, KeyMapping.launchKeys)) shiftAction = 9;
    		else if (KeyMapping.containsKey(pendingKey, KeyMapping.specialKeys)) {
    			if (gameMode == 3) shiftAction = 13;   // undo
    			else if (gameMode != 6) shiftAction = 14;   // swap
    		}
		}
    	// ignore actions that the current game mode doesn't allow
		if (shiftAction == 0
				|| (gameMode != 3 && shiftAction == 13)
				|| ((gameMode == 3 || gameMode == 6) && shiftAction == 14)
				|| (gameMode == 4 && shiftAction == 9 && currentShapeView.highlighted != gridView.flipped)
				|| (gameMode == 4 && (shiftAction == 6
				|| shiftAction == 5 || shiftAction == 3 || shiftAction == 4))
				|| (gameMode == 2 && (shiftAction == 7
				|| shiftAction == 8))
				|| (tutorialMode && !tutorialController.acceptsAction(shiftAction))) {
			// Rejected: undo outside puzzle mode, swap in modes 3 and 6, launch in mode 4 while
			// the piece side and board side differ, flips in mode 4, moves in mode 2, and anything
			// the tutorial step does not accept.
			return;
		}

		// expand the action into its queued steps
    	switch (shiftAction) {
    	// Example: a launch in mode 4 outside the tutorial queues 9, 10, 11, then flip 3 or 4,
    	// then 15, five steps in all.
    	case 9:   // launch piece
    		enqueueAction((byte) 9);
    		enqueueAction((byte) 10);   // clear lines
    		enqueueAction((byte) 11);   // spawn next shape
    		if (gameMode == 4) enqueueAction(gridView.flipped ? (byte) 3 : (byte) 4);   // flip back only in Solidify mode
    		if (!tutorialMode && gameMode != 3) enqueueAction((byte) 15);   // check for game over
    		break;
    	case 14:   // swap piece
    		// Swap runs only in modes 2, 4, 5 and 7; in mode 4 it also flips the board.
    		if (gameMode == 2 || gameMode == 4 || gameMode == 5 || gameMode == 7)
    			enqueueAction((byte) 14);
    		if (gameMode == 4) enqueueAction(!gridView.flipped ? (byte) 4 : (byte) 3);   // flip board only in Solidify mode
    		break;
    	default:
    		enqueueAction(shiftAction);
    			break;
		}
    	
		// start processing...
		processQueue();	
    }
    

    /**
     * Numbers each step with an increasing sequence so pendingAction can name the step in
     * progress.
     */
    private void enqueueAction(final byte actionId) {
       actionSequence++;
       int [] element = new int[] {actionSequence, actionId};
       actionQueue.add(element); // add to the end of the list
    }
    
    /**
     * Starts the head step unless one is already pending or the game has finished; the step stays
     * at the head until dequeueAction removes it.
     */
    private void processQueue() {
    	// skip pending action until completed and notified
    	if (actionQueue.size() > 0 && pendingAction <= 0 && gameState != 20) {
    		// save sequence number before processing
    		pendingAction = actionQueue.get(0)[0];
    		byte processType = (byte) actionQueue.get(0)[1];
    		// look up action type and perform rotate, shift, settle and clear
    		switch (processType) {
    		// Codes 1 and 2 rotate the board like the flips do, but without the mode 4 timing
    		// below.
    		case 1:
    		case 2:
        		gridView.rotateBoard(processType);
        		break;
    		case 3:
    		case 4:
    		case 5:
    		case 6:
    			// pass animation timing to gridview
    			if (gameMode == 4) {
    				// Mode 4 flips take 300 ms with flipMode 1 and 600 ms otherwise.
    				gridView.rotationDuration = flipMode == 1 ? 300L : 600L;
    			}
        		gridView.rotateBoard(processType);
        		break;
    		case 7:
    			currentShapeView.shift(-1);
    			break;
    		case 8:
    			currentShapeView.shift(1);
    			break;
    		case 9:
    			gridView.settlePiece();
    			break;
    		case 10:
    			gridView.clearLines();
    			break;
    		case 11:
    			// spawnShape posts its own processing pass, which completes this step.
    			spawnShape(false);   			
    			break;
    		case 13:
    			puzzleBoard.undo();
    			break;
    		case 14:
    			currentShapeView.swapState();
    			break;
    		case 15:
    			// Game-over check: with no room for the next piece the game moves to state 24, and
    			// the popup offers only the finish button.
    			if (gridView.noRoomForPiece()) {
	    			gameState = 24;
	    			savedCounter = secCounter;
	    			if (!tutorialMode && gridNumber == 0) {
	    				// save game state when extra continue is possible
	    				showPopupMenu();
	    				// With the state already 24, saveGameState clears the stored session
	    				// instead of writing one.
	    				saveGameState();
	    			}
    			}
    			// This step runs no animation, so it completes itself.
    			scheduleProcessing();
    			break;
    		}
    	}
    }

    /**
     * Completes the head step: clears pendingAction, removes the step, plays any requested sound
     * and updates counters and display, then ends the game, reschedules a held key, or starts the
     * next step.
     */
    public final void dequeueAction() {
   		// remove first completed action from queue and process sound requests
   		if (actionQueue.size() > 0) {
   			// Clearing pendingAction is what lets processQueue start the next step.
   			pendingAction = 0;
   			byte currentAction = (byte) actionQueue.get(0)[1];
   			actionQueue.remove(0);
   			// process sound request if pending
   			if (soundToPlay != 0) {
   				// With sound off or muted the request is dropped so it cannot play on a later
   				// step.
   				if (soundType == 0 || GameConfig.soundMuted) {
   					soundToPlay = 0;
   				} else {
   					AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
   					float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
   					float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
   					// Samples play at the music stream's current share of its maximum, for example
   					// 0.5 at volume 7 of 14.
   					float volume = streamVolumeCurrent / streamVolumeMax;
   					// Codes 4 to 8, 20 and 22 each map to one sample; any other code stays set and
   					// is checked again after the next step.
   					switch (soundToPlay) {
   						case 4:
   							soundPool.play(soundDrop, volume, volume, 1, 0, 1f);
   							soundToPlay = 0;
   							break;
   						case 5:
   							soundPool.play(soundMiss, volume, volume, 1, 0, 1f);
   							soundToPlay = 0;
   							break;
   						case 6:
   							soundPool.play(soundBurn, volume, volume, 1, 0, 1f);
   							soundToPlay = 0;
   							break;
   						case 7:
   							soundPool.play(soundReject, volume, volume, 1, 0, 1f);
   							soundToPlay = 0;
   							break;
   						case 8:
   							soundPool.play(soundUndo, volume, volume, 1, 0, 1f);
   							soundToPlay = 0;
   							break;
   						case 20:
   							soundPool.play(soundFinished, volume, volume, 1, 0, 1f);
   							soundToPlay = 0;
   							break;
   						case 22:
   							soundPool.play(soundSolved, volume, volume, 1, 0, 1f);
   							soundToPlay = 0;
   							break;
   					}
   				}
   			}
   			// further processing based on type of action
   			switch (currentAction) {
   				// Moves, settling, spawning and the game-over check need no board refresh here.
   				case 7:
   				case 8:
   				case 9:
   				case 11:
   				case 15:
					break;
   				case 10:
   					// A completed line-clear step counts as one move and applies the score change,
   					// then falls through to refresh the board like the other steps.
   					secCounter++;   					
   					updateScoreDisplay();
   				default:
					gridView.refresh();
   			}
   			
   			if (tutorialMode) {
   				// advance to next tutorial step
				if (actionQueue.size() <= 0 || gameState == 20) {
					// The tutorial advances once its queued actions are done or the game has
					// finished.
					tutorialController.registerTap();
				}
   			} else {
	   			// game with a given grid number: leave when over or the move count is reached
	   			if (gridNumber != 0 && (gameState == 24 || gameState == 20 || gridNumber <= secCounter)) {
	   				// Move-limited games leave as soon as they end or reach the limit, returning
	   				// result 23 through exitGame.
	   				exitGame();
	   				return;
	   			// stop processing gems if the game is over: show result
	   			} else	if (gameState == 20 || gameState == 22) {
   					// Finished or solved games stop processing here and show the result.
   					showGameResult();
   					return;
	   			}
   			}
   			// if we've finished this round of gem processing, see if the player is still holding a key
   			if (actionQueue.size() <= 0 && pendingKey > 0 && (currentAction == 6
   					|| currentAction == 5 || currentAction == 3
   					|| currentAction == 4 || currentAction == 7
   					|| currentAction == 8 || currentAction == 1 || currentAction == 2)) {
   				// add a slight delay so we don't process actions too quickly
   				long delay = 250;
   				// Example: holding a move key gives a 250 ms gap after the first shift; lastKey is
   				// then set, so later shifts with the same key follow every 70 ms.
   				if ((currentAction == 7 || currentAction == 8)
   						&& lastKey == pendingKey) {
   					// shorter delay when moving to avoid sluggish movement
   					delay = 70;
   				}
   				// Repeats come only after rotation, flip and move steps; launch and swap do not
   				// repeat while held.
   				scheduleAction((byte) 0, delay);   				
   				lastKey = pendingKey;
   				
   			} else {
   				// continue processing queue
   				processQueue();
   			}
   		}
   	}

    /**
     * Saves a running game as state 21 so onStop does not save it a second time, then hides the
     * views, drops the runnables on all three handlers and finishes the activity.
     */
    public final void exitGame() {
    	// don't save game state when on popup menu
    	if (!tutorialMode && gridNumber == 0 && gameMode != 3 && secCounter > 0 && gameState != 20 && gameState != 24) {
    		gameState = 21;
    		saveGameState();
    	}
    	// notify main menu on immediate exit
    	if (gridNumber != 0) {
	    	// Only move-limited games report result 23 here; other callers set their own result
	    	// before calling this.
	    	setResult(23);
    	}
		currentShapeView.setVisibility(View.INVISIBLE);
		backgroundView.setVisibility(View.INVISIBLE);
		uiHandler.removeCallbacksAndMessages(null);   
		actionHandler.removeCallbacksAndMessages(null);
		timeoutHandler.removeCallbacksAndMessages(null);
		this.finish();
	}

	/**
	 * Works out the end message and records results once per session: a high score per mode and
	 * grid size, or a solved-puzzle flag, then updates achievements, submits the score and shows
	 * the end menu.
	 */
	private void showGameResult() {
		if (endMessage != null) return;     // avoid duplicate calls
		
		SharedPreferences session = getSharedPreferences("GameScores", MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		
		if (gameMode != 3) {   // standard high score mode
			// When reached with gameState 20, saveGameState clears the resumable save.
			saveGameState();
			// High scores are one coded array per mode, indexed by (gridSize - 5) / 2, so gridSize
			// 5, 7, 9 and 11 map to 0 to 3; a null result starts from four zeros.
			int[] hiscores = IntArrayCodec.fromEncodedString(session.getString("secscore" + gameMode, ""), "secscore" + gameMode);
			if (hiscores == null) hiscores = new int[4];
			// show game result: display normal or new high score
			if (getScore() > hiscores[(gridSize - 5) / 2] && this.score > 0) {
				hiscores[(gridSize - 5) / 2] = getScore();
				editor.putString("secscore" + gameMode, IntArrayCodec.toEncodedString(hiscores, "secscore" + gameMode));
				editor.commit();
				// bonusMessageId 0 makes showEndMenu show oldHighScoreText, which stays empty for
				// a new record.
				bonusMessageId = 0;
				endMessage = getString(R.string.gameNewHighScore) + " " + this.score;
			} else {
				endMessage = getString(R.string.gameScore) + "  " + getScore();
				// The previous best is shown only when one above zero exists.
				oldHighScoreText = hiscores[(gridSize - 5) / 2] > 0 ? ("\n( " + getString(R.string.gameOldHighScore) + "  " + hiscores[(gridSize - 5) / 2] + " )") : "";
			}
			
		} else if (gameState == 22) {
			// puzzle solved
			int[] solvedPuzzles = IntArrayCodec.fromEncodedString(session.getString("secpuzzles", ""), "secpuzzles");
			// Solved puzzles are 50 flags indexed by puzzleNo.
			if (solvedPuzzles == null) solvedPuzzles = new int[50];
			// mark puzzle as solved
			if (solvedPuzzles[puzzleNo] == 0) {
				// Only the first solve writes the flag.
				solvedPuzzles[puzzleNo] = 1;
				editor.putString("secpuzzles", IntArrayCodec.toEncodedString(solvedPuzzles, "secpuzzles"));
				editor.commit();
				bonusMessageId = 0;
			}
	    	endMessage = getString(R.string.gamePuzzleSolved);
		} else {
	    	endMessage = getString(R.string.gamePuzzleFailed);
		}
		// update and push achievements, submit score
		AchievementSync.update();
		pushAchievements();
		// submitScore returns at once after an earlier submission, in puzzle mode, for scores of
		// 100 or less, or without sign-in.
		submitScore();
		showEndMenu(true);
	}
	
	/**
	 * Builds the end screen from the game_end_menu layout; any previous one is removed first, so
	 * postLayoutUpdate can rebuild it at new sizes without stacking copies.
	 */
	private void showEndMenu(boolean animate) {		
		endGameShown = false;
		// reset current menu if not done
		gameFrame.removeView(findViewById(R.id.endGameScreen));
		// add frame layout to surface view and display score end text in views
	    LinearLayout endScreen = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.game_end_menu, null);
	    gameFrame.addView(endScreen);
	    endScreen.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	    ((TextView) findViewById(R.id.scoreText)).setText(endMessage);
	    if (bonusMessageId != 0) {
	    	((TextView) findViewById(R.id.scoreTextAdd)).setTextColor(getResources().getColor(R.color.text_extras_unlocked));
	    	((TextView) findViewById(R.id.scoreTextAdd)).setText(getString(bonusMessageId));
	    } else {
	    	((TextView) findViewById(R.id.scoreTextAdd)).setText(oldHighScoreText);
	    }
	    tweetScoreView = (TextView) findViewById(R.id.tweetScore);
		scoreLeaderboardView = (TextView) findViewById(R.id.scoreLeaderboard);
	    replayView = (TextView) findViewById(R.id.replayGame);
	    exitView = (TextView) findViewById(R.id.exitGame);
	    
	    // add event handlers to buttons
	    exitView.setOnClickListener(new ButtonClickListener());
	    attachFocusTouch(exitView);
	    replayView.setOnClickListener(new ButtonClickListener());
	    attachFocusTouch(replayView);
	    // The leaderboard button shows in every mode except puzzle mode; a solved puzzle relabels
	    // replay as next puzzle.
	    if (gameMode != 3) {
			findViewById(R.id.scoreLeaderboardFrame).setVisibility(View.VISIBLE);
	    	scoreLeaderboardView.setOnClickListener(new ButtonClickListener());
	    	attachFocusTouch(scoreLeaderboardView);
	    } else {
    		if (gameState == 22) replayView.setText(R.string.gameEndMenuNextPuzzle);
	    }
	    // Sharing is offered for a solved puzzle or a non-puzzle score above 100.
	    if (gameState == 22 || (gameMode != 3 && getScore() > 100)) {
	    	findViewById(R.id.tweetScoreFrame).setVisibility(View.VISIBLE);
	    	tweetScoreView.setOnClickListener(new ButtonClickListener());
	    	attachFocusTouch(tweetScoreView);
	    }
	    
		// Each button is 60 percent of the board width, for example 432 pixels on a 720 wide
		// board.
		scoreLeaderboardView.getLayoutParams().width = (int) (boardWidth * 0.6f);
		tweetScoreView.getLayoutParams().width = (int) (boardWidth * 0.6f);			
		replayView.getLayoutParams().width = (int) (boardWidth * 0.6f);			
		exitView.getLayoutParams().width = (int) (boardWidth * 0.6f);		
		TextViewPlus.scaleView(scoreLeaderboardView);
		TextViewPlus.scaleView(tweetScoreView);
		TextViewPlus.scaleView(replayView);
		TextViewPlus.scaleView(exitView);

	    // display end game menu with optional animation
	    endScreen.setVisibility(View.VISIBLE);
	    if (animate) {
	    	endScreen.setAnimationCacheEnabled(false);
	    	AlphaAnimation introAnim = new AlphaAnimation(0, 1);
			introAnim.setDuration(500);
			endScreen.startAnimation(introAnim);
	    }
	    // Applies the stored focus, so a button focused by keys stays highlighted after a rebuild.
	    updateEndMenuFocus();
		endGameShown = true;		
	}
	
	/**
	 * A touch on an end-menu button clears key focus so the keyboard highlight does not linger
	 * beside the touched button; returning false lets the click still happen.
	 */
	private void attachFocusTouch(final View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && endMenuFocus != 0) {
					endMenuPrevFocus = endMenuFocus;
					endMenuFocus = 0;
					updateEndMenuFocus();
				}
				return false;
			}
		});	
	}
	
	private void submitScore() {
		if (!scoreSubmitted && gameMode != 3 && getScore() > 100 && isSignedIn()) {
			// scoreSubmitted limits this to one submission per session, even when the leaderboard
			// button calls it again.
			getGamesClient().submitScore(getLeaderboardId(), getScore());
			scoreSubmitted = true;
		}
	}
	
	/**
	 * Rows are chosen by mode, 7, 4, 5 and 6 to rows 0 to 3 and any other mode to row 4; columns
	 * by (gridSize - 5) / 2. For example mode 4 on gridSize 9 reads row 1, column 2.
	 */
	private String getLeaderboardId() {
		int modeIndex = 4;
    	if (gameMode == 7) modeIndex = 0;
    	else if (gameMode == 4) modeIndex = 1;
    	else if (gameMode == 5) modeIndex = 2;
    	else if (gameMode == 6) modeIndex = 3;  	
    	int leaderboardIndex = (gridSize -5) / 2;
		return leaderboardIds[modeIndex][leaderboardIndex];
	}
	
	public final void pushAchievements() {
		if (isSignedIn()) {
			AchievementSync.submit(getGamesClient());
		}
	}
	
    /**
     * One listener class serves the popup, end-menu and splash buttons and dispatches on the view
     * id.
     */
    final class ButtonClickListener implements View.OnClickListener {

		public ButtonClickListener() {
		}
		
    	@Override
    	public final void onClick(final View view) {
    		switch (view.getId()) {
    		// Returns 51 after a solved puzzle and 50 otherwise before leaving.
    		case R.id.replayGame:
    			// exit and notify previous view about next level or replay
	    		setResult(gameState == 22 ? 51 : 50);
	    		exitGame();
    			break;
    		case R.id.popupButton1:
    			// exit active game without notification
    			exitGame();
	    		break;
    		case R.id.popupButton2:
    			// Raising secCounter to at least 1 makes exitGame save the session outside puzzle
    			// mode even before the first move; result 52 is returned.
    			if (secCounter == 0) secCounter = 1;
	    		setResult(52);
	    		exitGame();
	    		break;
    		case R.id.popupButton3:
    			// close popup menu and show instruction panel
    			hidePopupMenu();
    			showInfoText(true);
	    		break;
    		case R.id.popupButton4:
    			// The finish button acts only at the game-over prompt, where it ends the game and
    			// shows the result.
    			if (gameState == 24) {
    				gameState = 20;
    				hidePopupMenu();
    				showGameResult();
    			}
	    		break;
    		case R.id.tweetScore:
    			// share the result with another app
    			if (gameMode != 3) {
		    		tweetMessage = getString(R.string.twitterScoreMessage);
		    		tweetMessage = tweetMessage.replace("$score$", Integer.toString(getScore()));
		    		tweetMessage = tweetMessage.replace("$mode$", getString(getResources().getIdentifier("playGameMode" + gameMode, "string", getPackageName())));
		    		// The grid is shown as its cell count, for example 10x10 for gridSize 9.
		    		tweetMessage = tweetMessage.replace("$grid$", (gridSize + 1) + "x" + (gridSize + 1));
    			} else {
		    		tweetMessage = getString(R.string.twitterPuzzleMessage);
		    		// The shown number is one-based within a pack of ten: puzzleNo 14 shows "5" in
		    		// pack 1, and 9 or 19 shows "10".
		    		tweetMessage = tweetMessage.replace("$puzzleNo$", puzzleNo % 10 == 9 ? "10" : Integer.toString((puzzleNo + 1) % 10));
		    		// The pack name comes from puzzleNo / 10, for example playGameDifficulty1 for
		    		// puzzles 10 to 19.
		    		tweetMessage = tweetMessage.replace("$pack$", getString(getResources().getIdentifier("playGameDifficulty" + (puzzleNo / 10), "string", getPackageName())));
    			}
	    		tweetMessage += " " + getString(R.string.webLink);
				// ACTION_SEND with a chooser lets the player pick any app that accepts plain text.
				Intent txIntent = new Intent(Intent.ACTION_SEND);
				txIntent.setType("text/plain");
				txIntent.putExtra(Intent.EXTRA_TEXT, tweetMessage);
				startActivity(Intent.createChooser(txIntent, getString(R.string.twitterDialogSelectApp)));	    			
	    		break;
    		case R.id.scoreLeaderboard:
    			// Without sign-in the button starts sign-in instead; once signed in it submits the
    			// score first, then opens the leaderboard with request code 5001.
    			if (!isSignedIn()) {
    				beginUserInitiatedSignIn();
    			} else {
    				submitScore();
    				startActivityForResult(getGamesClient().getLeaderboardIntent(getLeaderboardId()), 5001);
    			}
    			break;
    		case R.id.splashScreen:
    			splashView.setVisibility(View.GONE);
    			break;
	    	case R.id.exitGame:
	    		exitGame();
	    		break;
			}
    	}
    };

	@Override
	public void onSignInFailed() {
		// Sign in failed, ignore.
	}

	@Override
	public void onSignInSucceeded() {
		// Sign in succeeded, do nothing
	}
	
	/**
	 * Key down and up mirror onKeyDown and onKeyUp: presses go to handleKeyPress, releases to
	 * handleKeyNavigation.
	 */
	final class ControllerEventListener implements ControllerListener {

		@Override
		public void onKeyEvent(final com.bda.controller.KeyEvent event) {
			if (event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN) {
				handleKeyPress(event.getKeyCode());
			}
			if (event.getAction() == com.bda.controller.KeyEvent.ACTION_UP) {
				handleKeyNavigation(event.getKeyCode());
			}
		}
		@Override
	    public void onMotionEvent(final com.bda.controller.MotionEvent event) {	
			handleMotionAxes(
				event.getAxisValue(com.bda.controller.MotionEvent.AXIS_X),
				event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y),
				event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Z),
				event.getAxisValue(com.bda.controller.MotionEvent.AXIS_RZ),
				0, 0   // control API does not implement hatX, hatY
			);
		}
		@Override
		public void onStateEvent(final StateEvent apiEvent) {
			if (apiEvent.getState() == StateEvent.STATE_CONNECTION) {
				// Keeps the screen on only while a controller is connected; the view change is
				// posted to the UI thread.
				final boolean keepScreenOn = apiEvent.getAction() == StateEvent.ACTION_CONNECTED;
				runOnUiThread(new Runnable() {
					public void run() {
						gameFrame.setKeepScreenOn(keepScreenOn);
					}
				});
				if (keepScreenOn) {
					// On connect the reported product version sets the analog mode in KeyMapping.
					KeyMapping.setAnalogMode(mController.getState(Controller.STATE_CURRENT_PRODUCT_VERSION));
				}
			}			

		}
	};
}
