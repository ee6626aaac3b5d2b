/*
 * Runs the menu where the player picks a game mode and either a grid size or, for mode 3, a
 * difficulty and puzzle number, then starts or restores the Game activity. Four wheels write into
 * the fields gameMode, gridSize, difficulty and puzzleNo through paired change and scroll
 * listeners, and syncWheels pushes those fields back onto the wheels, so the fields hold the
 * selection. The last selection and the solved-puzzle flags are read from shared preferences in
 * onCreate, the save state and solved flags again in onResume, and the selection is written back
 * in onDestroy. Key, joystick and controller input all go through handleControllerKey, which moves
 * a numbered focus across tagged views and scrolls wheels or clicks buttons.
 */
package com.daltalix.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.daltalix.R;
import com.daltalix.game.Game;
import com.daltalix.game.PuzzleBoard;
import com.daltalix.utils.BackgroundMusic;
import com.daltalix.utils.ChoiceDialog;
import com.daltalix.utils.FriendsCode;
import com.daltalix.utils.GameConfig;
import com.daltalix.utils.IntArrayCodec;
import com.daltalix.utils.KeyMapping;
import com.daltalix.utils.TextViewPlus;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The activity is its own click listener for the three menu buttons and the two overwrite-dialog
 * buttons, all handled in onClick.
 */
public class PlayGameScreen extends Activity implements OnClickListener
{
   /**
    * Game mode id, not wheel position: wheel positions 0 to 5 map to modes 7, 3, 4, 5, 6 and 2.
    * Mode 3 is the only mode that uses difficulty and puzzle number instead of grid size.
    */
   private int gameMode = 7;
   /**
    * Grid side length, one of 5, 7, 9 or 11, matching grid wheel positions 0 to 3.
    */
   private int gridSize = 7;
   /**
    * Kept equal to puzzleNo / 10 wherever it is derived, so 0 to 4 with the default 50-entry
    * solved array.
    */
   private int difficulty = 0;
   /**
    * Global puzzle index, difficulty * 10 plus the position on the puzzle wheel; difficulty 2 at
    * position 3 gives 23.
    */
   private int puzzleNo = 0;
   /**
    * Mirror of the GameSave preferences, reloaded in onResume; the load button enables itself from
    * it and startGame uses it to ask before overwriting.
    */
   private boolean gameSaved = false;
   private int savedGameMode = 0;
   private int savedGridSize = 0;
   /**
    * Width in pixels that button and spinner widths are scaled from; set by orientation in
    * initViews.
    */
   private int menuWidth;
   private float buttonScale = 0.6f;
   private float spinnerScale = 0.8f;
   /**
    * Set once in onCreate; when false, only the combinations accepted by updateLockedMessage and
    * startGame can be started.
    */
   private boolean fullVersion = false;
   /**
    * Uptime of a start request that was held back while a wheel was moving; checkDoubleTapStart
    * compares against it.
    */
   private long lastTapTime = 0;
   /**
    * Each flag is true while the matching wheel is being dragged; the change listeners ignore
    * intermediate positions while it is set, and the scroll-finished listener applies the final
    * one.
    */
   private boolean gameModeScrolling = false;
   private boolean gridSizeScrolling = false;
   private boolean difficultyScrolling = false;
   private boolean puzzleNoScrolling = false;
   private LinearLayout playmenuLayout;
   private WheelView gameModeWheel;
   private WheelView gridSizeWheel;
   private WheelView difficultyWheel;
   private WheelView puzzleNoWheel;
   private ArrayWheelAdapter<String> gameModeAdapter;
   /**
    * Label and color arrays are handed to their adapters and refilled in place by the update
    * methods; their lengths must match the wheel item counts assumed in handleControllerKey.
    */
   private final String[] gameModeNames = new String[6];
   private final int[] gameModeColors = new int[6];
   private ArrayWheelAdapter<String> gridSizeAdapter;
   private final String[] gridSizeNames = new String[4];
   private final int[] gridSizeColors = new int[4];
   private ArrayWheelAdapter<String> difficultyAdapter;
   private final String[] difficultyNames = new String[5];
   private final int[] difficultyColors = new int[5];
   private ArrayWheelAdapter<String> puzzleNoAdapter;
   private String[] puzzleNoNames = new String[10];
   private final int[] puzzleNoColors = new int[10];
   /**
    * One entry per puzzle, indexed like puzzleNo; nonzero means solved. updatePuzzleNoWheel reads
    * up to index difficulty * 10 + 9, so the array must be at least that long.
    */
   private int[] solvedPuzzles;
   /**
    * Open overwrite dialog, or null; while non-null, every controller key goes to the dialog
    * instead of the menu.
    */
   private ChoiceDialog dialog;

   private Controller controller = null;
   private final ControllerEventListener controllerListener = new ControllerEventListener();

   /**
    * Controller focus: 0 means none, 1 to 4 are the four wheels, and 5 up to focusCount are other
    * views found by the tag focus plus the index; previousFocusIndex tells updateFocusHighlight
    * which highlight to remove.
    */
   int focusIndex = 0;
   int previousFocusIndex = 0;
   /**
    * Highest focus index; navigation wraps from it back to 1 and from 0 to it.
    */
   private int focusCount = 7;

   @Override
   public void onClick(View view)
   {
      switch (view.getId())
      {
         case R.id.playGameStart:
            // Null marks a plain new-game request, so startGame may ask before overwriting a save.
            startGame(null);
            break;

         case R.id.playGameLoad:
            // Switches to the saved mode and size first so the Game intent carries them; without a
            // save the click does nothing.
            if (gameSaved)
            {
               gameMode = savedGameMode;
               gridSize = savedGridSize;
               startGame(true);
            }
            break;

         case R.id.playGameBack:
            finish();
            break;

         // Confirming the overwrite dialog starts a fresh game and then falls through to close the
         // dialog, the same as cancel.
         case R.id.dialogButton1:
            startGame(false);
         case R.id.dialogButton2:
            dismissDialog();
            break;
      }
   }

   /**
    * Can be called with no dialog open; clearing the field is what tells handleControllerKey that
    * no dialog is showing.
    */
   private void dismissDialog()
   {
      if (dialog != null)
      {
         dialog.dismiss();
         dialog = null;
      }
   }

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      if (savedInstanceState != null)
      {
         // a restored instance is closed instead of being rebuilt
         finish();
      }
      else
      {
         // The window feature must be requested before initViews calls setContentView.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         getWindow().setWindowAnimations(android.R.style.Animation_Toast);

         fullVersion = FriendsCode.isFriendsCodeValid();

         // When decoding returns null, 50 unsolved entries are used, enough for five difficulties
         // of ten puzzles each.
         solvedPuzzles = IntArrayCodec.fromEncodedString(getSharedPreferences("GameScores", Context.MODE_PRIVATE).getString("secpuzzles", ""), "secpuzzles");
         if (solvedPuzzles == null)
            solvedPuzzles = new int[50];

         SharedPreferences settings = getSharedPreferences("GameSettings", Context.MODE_PRIVATE);
         // Selection stored by onDestroy; the field initializers apply when nothing is stored yet.
         gameMode = settings.getInt("gameMode", gameMode);
         gridSize = settings.getInt("gridSize", gridSize);
         puzzleNo = settings.getInt("puzzleNo", puzzleNo);

         // initialize the controller
         controller = Controller.getInstance(this);
         // All later controller calls are skipped when getInstance returns null, leaving only
         // platform key and motion events.
         if (controller != null)
         {
            controller.init();
            controller.setListener(controllerListener, null);
         }

         // Builds the whole menu; onConfigurationChanged calls it again on rotation.
         initViews();
      }
   }

   /**
    * Builds the layout and wheels from the current fields. Each call leaves every wheel at item 0,
    * so the selection is placed on them afterwards by syncWheels, from onResume or
    * onConfigurationChanged.
    */
   private void initViews()
   {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      // Screen size and language factor are handed to TextViewPlus before the layout is inflated.
      TextViewPlus.setScreenScale(metrics.widthPixels, metrics.heightPixels, getResources().getInteger(R.integer.languageScaleFactor));

      setContentView(R.layout.playgame);

      if (!fullVersion)
      {
         // in the free version only a 7x7 or 9x9 grid in game mode 7 is allowed
         if (gameMode != 7 || (gridSize != 7 && gridSize != 9))
            gridSize = 7;
      }

      // pick the puzzle number and derive the difficulty from it
      puzzleNo = PuzzleBoard.findFreeSlot(solvedPuzzles, puzzleNo);
      // Example: a free slot of 37 gives difficulty 3.
      difficulty = puzzleNo / 10;

      playmenuLayout = (LinearLayout) findViewById(R.id.playmenuLinearLayout);

      menuWidth = metrics.widthPixels;
      FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) playmenuLayout.getLayoutParams();
      int orientation = getResources().getConfiguration().orientation;

      if (orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         linearParams.width = FrameLayout.LayoutParams.FILL_PARENT;
         menuWidth = metrics.widthPixels;
      }
      else
      {
         // In landscape the menu is three quarters of the screen height wide; a 1080-pixel-high
         // screen gives 810, so buttons at 0.6 get 486 and spinners at 0.8 get 648.
         menuWidth = metrics.heightPixels * 3 / 4;
         linearParams.width = menuWidth;
      }

      // Must run after menuWidth is set, since the widths are scaled from it.
      styleSpinner(findViewById(R.id.gameModeSpinner));
      styleSpinner(findViewById(R.id.gridSizeSpinner));
      styleSpinner(findViewById(R.id.puzzleSpinnerGroup));

      View lockedMessage = findViewById(R.id.playGameLockedMessage);
      lockedMessage.getLayoutParams().width = (int) (menuWidth * spinnerScale);

      setupButton(findViewById(R.id.playGameStart), this);
      setupButton(findViewById(R.id.playGameLoad), this);
      setupButton(findViewById(R.id.playGameBack), this);

      // Each wheel gets an adapter over its label array, which the update call fills before the
      // adapter is attached; the item is left at 0 here and moved later by syncWheels.
      gameModeWheel = (WheelView) findViewById(R.id.gameModeSpinner);
      gameModeWheel.setVisibleItems(3);
      gameModeWheel.setShadowDrawable(R.drawable.spinner_sh);
      gameModeAdapter = new ArrayWheelAdapter<String>(this, gameModeNames);
      gameModeAdapter.setTextSize((int) getResources().getDimension(R.dimen.menu_font_size));
      updateGameModeWheel();
      gameModeWheel.setViewAdapter(gameModeAdapter);
      gameModeWheel.setCurrentItem(0);

      difficultyWheel = (WheelView) findViewById(R.id.puzzleDifficultySpinner);
      difficultyWheel.setVisibleItems(3);
      difficultyWheel.setShadowDrawable(R.drawable.spinner_sh2);
      difficultyAdapter = new ArrayWheelAdapter<String>(this, difficultyNames);
      difficultyAdapter.setTextSize((int) getResources().getDimension(R.dimen.menu_font_size));
      updateDifficultyWheel();
      difficultyWheel.setViewAdapter(difficultyAdapter);
      difficultyWheel.setCurrentItem(0);

      puzzleNoWheel = (WheelView) findViewById(R.id.puzzleNoSpinner);
      puzzleNoWheel.setVisibleItems(3);
      puzzleNoWheel.setShadowDrawable(R.drawable.spinner_sh3);
      puzzleNoAdapter = new ArrayWheelAdapter<String>(this, puzzleNoNames);
      puzzleNoAdapter.setTextSize((int) getResources().getDimension(R.dimen.menu_font_size));
      updatePuzzleNoWheel();
      puzzleNoWheel.setViewAdapter(puzzleNoAdapter);
      puzzleNoWheel.setCurrentItem(0);

      gridSizeWheel = (WheelView) findViewById(R.id.gridSizeSpinner);
      gridSizeWheel.setVisibleItems(3);
      gridSizeWheel.setShadowDrawable(R.drawable.spinner_sh);
      gridSizeAdapter = new ArrayWheelAdapter<String>(this, gridSizeNames);
      gridSizeAdapter.setTextSize((int) getResources().getDimension(R.dimen.menu_font_size));
      updateGridSizeWheel();
      gridSizeWheel.setViewAdapter(gridSizeAdapter);
      gridSizeWheel.setCurrentItem(0);

      // Mode 3 shows the difficulty and puzzle group in place of the grid size wheel; both
      // game-mode listeners repeat this switch.
      if (gameMode != 3)
      {
         gridSizeWheel.setVisibility(View.VISIBLE);
         findViewById(R.id.puzzleSpinnerGroup).setVisibility(View.GONE);
      }
      else
      {
         gridSizeWheel.setVisibility(View.GONE);
         findViewById(R.id.puzzleSpinnerGroup).setVisibility(View.VISIBLE);
      }

      // Skips positions passed while dragging; for other changes it maps the position to a mode,
      // reapplies the free-version grid limit, and refreshes the lock message, grid labels and all
      // wheels.
      gameModeWheel.addChangingListener(new OnWheelChangedListener()
      {
         public final void onChanged(final WheelView wheel, final int oldValue, final int newValue)
         {
            if (!gameModeScrolling)
            {
               // update the main game mode combo box
               gameMode = newValue == 0 ? 7 : newValue == 1 ? 3
                  : newValue == 2 ? 4 : newValue == 3 ? 5
                  : newValue == 4 ? 6 : 2;

               if (gameMode != 3)
               {
                  gridSizeWheel.setVisibility(View.VISIBLE);
                  findViewById(R.id.puzzleSpinnerGroup).setVisibility(View.GONE);
               }
               else
               {
                  gridSizeWheel.setVisibility(View.GONE);
                  findViewById(R.id.puzzleSpinnerGroup).setVisibility(View.VISIBLE);
               }

               if (!fullVersion)
               {
                  // in the free version only a 7x7 or 9x9 grid in game mode 7 is allowed
                  if (gameMode != 7 || (gridSize != 7 && gridSize != 9))
                     gridSize = 7;
               }

               // Order matters: the lock message and grid labels depend on the new mode, and
               // syncWheels then moves the grid wheel to a size the limit may just have reset.
               updateLockedMessage();
               updateGridSizeWheel();
               syncWheels(false);
               // Carries out a start request that was held back during the scroll.
               checkDoubleTapStart();
            }
         }
      });

      gameModeWheel.addScrollingListener(new OnWheelScrollListener()
      {
         public final void onScrollingStarted(final WheelView wheel)
         {
            gameModeScrolling = true;
         }

         // When dragging stops, the settled item is applied the same way as a single change.
         public final void onScrollingFinished(final WheelView wheel)
         {
            gameModeScrolling = false;

            // update the main game mode combo box
            gameMode = gameModeWheel.getCurrentItem() == 0 ? 7 : gameModeWheel.getCurrentItem() == 1 ? 3
               : gameModeWheel.getCurrentItem() == 2 ? 4 : gameModeWheel.getCurrentItem() == 3 ? 5
               : gameModeWheel.getCurrentItem() == 4 ? 6 : 2;

            if (gameMode != 3)
            {
               gridSizeWheel.setVisibility(View.VISIBLE);
               findViewById(R.id.puzzleSpinnerGroup).setVisibility(View.GONE);
            }
            else
            {
               gridSizeWheel.setVisibility(View.GONE);
               findViewById(R.id.puzzleSpinnerGroup).setVisibility(View.VISIBLE);
            }

            if (!fullVersion)
            {
               // in the free version only a 7x7 or 9x9 grid in game mode 7 is allowed
               if (gameMode != 7 || (gridSize != 7 && gridSize != 9))
                  gridSize = 7;
            }

            updateLockedMessage();
            updateGridSizeWheel();
            syncWheels(false);
            checkDoubleTapStart();
         }
      });

      gridSizeWheel.addChangingListener(new OnWheelChangedListener()
      {
         public final void onChanged(final WheelView wheel, final int oldValue, final int newValue)
         {
            if (!gridSizeScrolling)
            {
               // Positions 0, 1, 2 and 3 become sizes 5, 7, 9 and 11.
               gridSize = newValue == 0 ? 5 : newValue == 1 ? 7 : newValue == 2 ? 9 : 11;
               updateLockedMessage();
               checkDoubleTapStart();
            }
         }
      });

      gridSizeWheel.addScrollingListener(new OnWheelScrollListener()
      {
         public final void onScrollingStarted(final WheelView wheel)
         {
            gridSizeScrolling = true;
         }

         public final void onScrollingFinished(final WheelView wheel)
         {
            gridSizeScrolling = false;

            final int pos = gridSizeWheel.getCurrentItem();
            gridSize = pos == 0 ? 5 : pos == 1 ? 7 : pos == 2 ? 9 : 11;

            updateLockedMessage();
            checkDoubleTapStart();
         }
      });

      difficultyWheel.addChangingListener(new OnWheelChangedListener()
      {
         public final void onChanged(final WheelView wheel, final int oldValue, final int newValue)
         {
            if (!difficultyScrolling)
            {
               // Acts only on a real change, so setting the wheel to the current difficulty does
               // nothing.
               if (difficulty != newValue)
               {
                  difficulty = newValue;
                  updateLockedMessage();
                  // Passing true keeps puzzleNo inside the new difficulty's block of ten after
                  // syncWheels searches for a free slot.
                  syncWheels(true);
                  checkDoubleTapStart();
               }
            }
         }
      });

      difficultyWheel.addScrollingListener(new OnWheelScrollListener()
      {
         public final void onScrollingStarted(final WheelView wheel)
         {
            difficultyScrolling = true;
         }

         public final void onScrollingFinished(final WheelView wheel)
         {
            difficultyScrolling = false;

            final int pos = difficultyWheel.getCurrentItem();
            if (difficulty != pos)
            {
               difficulty = pos;
               updateLockedMessage();
               syncWheels(true);
               checkDoubleTapStart();
            }
         }
      });

      // Only puzzleNo follows this wheel; difficulty is unchanged, so no resync is needed.
      puzzleNoWheel.addChangingListener(new OnWheelChangedListener()
      {
         public final void onChanged(final WheelView wheel, final int oldValue, final int newValue)
         {
            if (!puzzleNoScrolling)
               puzzleNo = (difficulty * 10) + newValue;
         }
      });

      puzzleNoWheel.addScrollingListener(new OnWheelScrollListener()
      {
         public final void onScrollingStarted(final WheelView wheel)
         {
            puzzleNoScrolling = true;
         }

         public final void onScrollingFinished(final WheelView wheel)
         {
            puzzleNoScrolling = false;
            // With difficulty 1 and the wheel settled on item 6, puzzleNo becomes 16.
            puzzleNo = (difficulty * 10) + puzzleNoWheel.getCurrentItem();
            checkDoubleTapStart();
         }
      });

      // apply the focus highlight for controller navigation
      updateFocusHighlight();

      // Drops a dialog left over from before a rebuild so keys are no longer routed to it.
      dismissDialog();

      applyScreenMode();
   }

   /**
    * Applies orientation and fullscreen from GameConfig on every resume and rebuild, so later
    * changes to those values take effect there.
    */
   @SuppressLint("NewApi")
   private void applyScreenMode()
   {
      setRequestedOrientation(GameConfig.screenOrientation);

      if (GameConfig.fullscreen)
      {
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
         // System UI flags exist only from Honeycomb on; the null check covers onResume of a
         // restored instance, which finished in onCreate without building views.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && playmenuLayout != null)
            playmenuLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }
      else
      {
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && playmenuLayout != null)
            playmenuLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
   }

   /**
    * Fills the six mode labels from string resources named playGame plus the mode id, so position
    * 0 reads playGame7; every mode uses the highlighted color.
    */
   private void updateGameModeWheel()
   {
      final int[] gameModeID = new int[] { 7, 3, 4, 5, 6, 2 };
      for (int c = 0; c <= 5; c++)
      {
         gameModeNames[c] = getString(getResources().getIdentifier("playGame" + gameModeID[c], "string", this.getPackageName()));
         gameModeColors[c] = getResources().getColor(R.color.menu_text_highlighted);
      }
      gameModeAdapter.setTextColors(gameModeColors);
      gameModeWheel.invalidateWheel(true);
   }

   private void updateGridSizeWheel()
   {
      for (int c = 0; c <= 3; c++)
      {
         // The resource name uses the side length c * 2 + 5, so c = 2 reads playGameGrid9.
         gridSizeNames[c] = getString(getResources().getIdentifier("playGameGrid" + ((c * 2) + 5), "string", this.getPackageName()));
         // Open in the free version are 7x7 always and 9x9 only in mode 7, matching
         // updateLockedMessage; locked labels get a marker character prepended and the locked
         // color.
         if (fullVersion || c == 1 || (gameMode == 7 && c == 2))
            gridSizeColors[c] = getResources().getColor(R.color.menu_text_highlighted);
         else
         {
            gridSizeNames[c] = '\u00BF' + gridSizeNames[c];
            gridSizeColors[c] = getResources().getColor(R.color.menu_text_locked);
         }
      }
      gridSizeAdapter.setTextColors(gridSizeColors);
      gridSizeWheel.invalidateWheel(true);
   }

   private void updateDifficultyWheel()
   {
      for (int c = 0; c <= 4; c++)
      {
         difficultyNames[c] = getString(getResources().getIdentifier("playGameDifficulty" + c, "string", this.getPackageName()));
         // Only difficulty 0 is open in the free version.
         if (fullVersion || c == 0)
            difficultyColors[c] = getResources().getColor(R.color.menu_text_highlighted);
         else
         {
            difficultyNames[c] = '\u00BF' + difficultyNames[c];
            difficultyColors[c] = getResources().getColor(R.color.menu_text_locked);
         }
      }
      difficultyAdapter.setTextColors(difficultyColors);
      difficultyWheel.invalidateWheel(true);
   }

   private void updatePuzzleNoWheel()
   {
      for (int c = 0; c <= 9; c++)
      {
         // Labels read 1 to 10 when the difficulty is open and are blank otherwise.
         puzzleNoNames[c] = (fullVersion || difficulty == 0) ? Integer.toString(c + 1) : " ";
         // Solved flags are read at difficulty * 10 + c; difficulty 1 and c = 4 reads index 14.
         if (solvedPuzzles[(difficulty * 10) + c] == 0)
            puzzleNoColors[c] = getResources().getColor(R.color.menu_text_highlighted);
         else
            puzzleNoColors[c] = getResources().getColor(R.color.menu_puzzle_solved);
      }
      puzzleNoAdapter.setTextColors(puzzleNoColors);
      puzzleNoWheel.invalidateWheel(true);
   }

   /**
    * Moves every wheel to match the fields and, when the difficulty is open, brings puzzleNo into
    * that difficulty. Example: difficulty 2 and puzzleNo 5 first become 20; if the slot search
    * then returns a value outside 20 to 29, force resets it to 20, while without force difficulty
    * follows the returned slot.
    */
   private void syncWheels(final boolean force)
   {
      gameModeWheel.setCurrentItem(gameMode == 7 ? 0 : gameMode == 3 ? 1
         : gameMode == 4 ? 2 : gameMode == 5 ? 3 : gameMode == 6 ? 4 : 5);

      gridSizeWheel.setCurrentItem(gridSize == 5 ? 0 : gridSize == 7 ? 1 : gridSize == 9 ? 2 : 3);

      // In the free version above difficulty 0 the difficulty and puzzle wheels are not moved, but
      // their labels and colors are still refreshed below.
      if (fullVersion || difficulty <= 0)
      {
         if (puzzleNo < (difficulty * 10) || puzzleNo > ((difficulty * 10) + 9))
            puzzleNo = (difficulty * 10);

         puzzleNo = PuzzleBoard.findFreeSlot(solvedPuzzles, puzzleNo);

         if (force && (puzzleNo < (difficulty * 10) || puzzleNo > ((difficulty * 10) + 9)))
            puzzleNo = (difficulty * 10);

         difficulty = puzzleNo / 10;
         difficultyWheel.setCurrentItem(difficulty);
         puzzleNoWheel.setCurrentItem(puzzleNo % 10);
      }
      updatePuzzleNoWheel();
   }

   /**
    * The start button and the locked message are shown alternately; in the free version the open
    * choices are mode 3 at difficulty 0, any other mode at 7x7, and mode 7 at 9x9.
    */
   private void updateLockedMessage()
   {
      if (fullVersion || (gameMode == 3 && difficulty == 0) ||
         (gameMode != 3 && gridSize == 7) || (gameMode == 7 && gridSize == 9))
      {
         findViewById(R.id.playGameLockedMessage).setVisibility(View.GONE);
         findViewById(R.id.playGameStart).setVisibility(View.VISIBLE);
      }
      else
      {
         findViewById(R.id.playGameLockedMessage).setVisibility(View.VISIBLE);
         findViewById(R.id.playGameStart).setVisibility(View.GONE);
         ((TextView) findViewById(R.id.playGameLockedMessage)).setText(R.string.playGameLockedInFree);
      }
   }

   private void checkDoubleTapStart()
   {
      // a start request made while a wheel was still scrolling is carried out if the wheel settles within 1.5 seconds
      if (SystemClock.uptimeMillis() - lastTapTime < 1500)
      {
         // Clearing the time first means one held request starts at most one game.
         lastTapTime = 0;
         startGame(null);
      }
   }

   /**
    * loadGame has three values: null is a new game that may prompt about a save, false is a new
    * game without prompt, and true restores the save. Requests other than restore are held while
    * any wheel moves and recorded for checkDoubleTapStart.
    */
   private void startGame(final Boolean loadGame)
   {
      if ((loadGame == null || !loadGame) && (gameModeScrolling || gridSizeScrolling || difficultyScrolling || puzzleNoScrolling))
      {
         lastTapTime = SystemClock.uptimeMillis();
         return;
      }
      // Same rules as updateLockedMessage, with puzzleNo < 10 standing for difficulty 0; for a
      // locked choice the call does nothing.
      if (fullVersion || (gameMode == 3 && puzzleNo < 10) ||
         (gameMode != 3 && gridSize == 7) || (gameMode == 7 && gridSize == 9))
      {
         // Mode 3 starts without the prompt even when a save exists.
         if (loadGame == null && gameSaved && gameMode != 3)
         {
            dialog = new ChoiceDialog(this, R.string.playGameOverwriteMessage, R.string.ok, R.string.cancel, 0, true, false, 1, 2);
            dialog.show();
         }
         else
         {
            Intent intent = new Intent(this, Game.class);
            intent.putExtra("gameRestore", loadGame);
            intent.putExtra("gameMode", gameMode);
            intent.putExtra("gridSize", gridSize);
            intent.putExtra("puzzleNo", puzzleNo);
            // Request code 1 routes the Game activity's result to onActivityResult.
            startActivityForResult(intent, 1);
         }
      }
   }

   /**
    * Enables the load button only when a save exists and labels it with the saved mode and size;
    * any saved mode other than 2, 4, 5 or 6 gets the mode 7 name, and the size shown is
    * savedGridSize + 1 on each side, so a stored 6 reads 7x7.
    */
   private void updateLoadButton()
   {
      TextView loadButton = (TextView) findViewById(R.id.playGameLoad);
      loadButton.setEnabled(gameSaved);
      if (gameSaved)
         loadButton.setTextColor(getResources().getColorStateList(R.color.menu_item));
      else
         loadButton.setTextColor(getResources().getColor(R.color.menu_text_disabled));
      String buttonText = (!gameSaved) ? getString(R.string.playGameNoSave) : (savedGameMode == 2 ? getString(R.string.playGameMode2) :
         savedGameMode == 4 ? getString(R.string.playGameMode4) : savedGameMode == 5 ? getString(R.string.playGameMode5) :
            savedGameMode == 6 ? getString(R.string.playGameMode6) : getString(R.string.playGameMode7)) + ", " + (savedGridSize + 1) + "x" + (savedGridSize + 1);
      // Each * in the text becomes an HTML line break before Html.fromHtml parses the label.
      buttonText = buttonText.replace("*", "<" + "br/" + ">");
      loadButton.setText(Html.fromHtml((gameSaved ? getString(R.string.playGameLoad) + "<" + "br/" + ">" : "") + "<" + "small" + ">" + buttonText + "</" + "small" + ">"));
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      if (controller != null)
         controller.onResume();

      // Read on each resume, so a save or solved flags written while this screen was in the
      // background are shown.
      SharedPreferences settings = getSharedPreferences("GameSave", Context.MODE_PRIVATE);
      gameSaved = settings.getBoolean("gameSaved", false);
      savedGameMode = settings.getInt("gameMode", 0);
      savedGridSize = settings.getInt("gridSize", 0);
      updateLoadButton();

      solvedPuzzles = IntArrayCodec.fromEncodedString(getSharedPreferences("GameScores", Context.MODE_PRIVATE).getString("secpuzzles", ""), "secpuzzles");
      if (solvedPuzzles == null)
         solvedPuzzles = new int[50];

      // syncWheels runs before the label updates, so the puzzle labels use the difficulty it
      // settles on.
      syncWheels(false);
      updateGameModeWheel();
      updateDifficultyWheel();
      updatePuzzleNoWheel();

      applyScreenMode();
   }

   @Override
   public void onWindowFocusChanged(final boolean hasFocus)
   {
      super.onWindowFocusChanged(hasFocus);
      // Music fades in only when the window gains focus; onPause fades it out.
      if (hasFocus)
         BackgroundMusic.fadeIn();
   }

   /**
    * Handles results from the Game activity started with request 1: 50 starts another new game
    * with the current selection, 51 marks the current puzzle solved and starts the next free one,
    * 52 opens the options screen. Coming back from options, request 2, restores the saved game.
    */
   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
   {
      if (requestCode == 1)
      {
         switch (resultCode)
         {
            case 50:
               startGame(false);
               break;

            case 51:
               // The flag is set only in this array; onResume reloads the array from preferences.
               solvedPuzzles[puzzleNo] = 1;
               puzzleNo = PuzzleBoard.findFreeSlot(solvedPuzzles, puzzleNo);
               startGame(false);
               // Returns right away; the request 2 check below cannot apply to request 1.
               return;

            case 52:
               startActivityForResult(new Intent(this, OptionsScreen.class), 2);
               break;
         }
      }

      if (requestCode == 2)
         startGame(true);
   }

   /**
    * Sizes a menu button from menuWidth and wires clicks; a touch clears controller focus so its
    * highlight does not linger.
    */
   private void setupButton(final View view, final OnClickListener listener)
   {
      view.getLayoutParams().width = (int) (menuWidth * buttonScale);
      view.setOnClickListener(listener);
      view.setOnTouchListener(new OnTouchListener()
      {
         public final boolean onTouch(View view, MotionEvent event)
         {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
               if (focusIndex != 0)
               {
                  previousFocusIndex = focusIndex;
                  focusIndex = 0;
                  updateFocusHighlight();
               }
            }
            // Returning false lets the normal click handling run after the focus change.
            return false;
         }
      });
   }

   /**
    * Only changes layout params, so the view's parent must be a LinearLayout.
    */
   private void styleSpinner(final View view)
   {
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
      layoutParams.width = (int) (menuWidth * spinnerScale);
      layoutParams.gravity = Gravity.CENTER;
   }

   @Override
   public boolean onKeyUp(final int keyCode, final KeyEvent event)
   {
      if ((event.getFlags() & KeyEvent.FLAG_CANCELED) > 0) // canceled keys get the default handling
      {
         return super.onKeyUp(keyCode, event);
      }
      else if (keyCode == KeyEvent.KEYCODE_BACK) // make sure back button exits the activity
      {
         // Key-ups that are not canceled and are not back are offered to handleControllerKey below
         // before default handling.
         finish();
         return true;
      }
      else if (handleControllerKey(keyCode))
         return true;
      else
         return super.onKeyUp(keyCode, event);
   }

   /**
    * Stops the controller, stores the selection and releases view resources.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (controller != null)
         controller.exit();

      SharedPreferences settings;
      settings = getSharedPreferences("GameSettings", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putInt("gameMode", gameMode);
      editor.putInt("gridSize", gridSize);
      editor.putInt("puzzleNo", puzzleNo);
      // These values are read back in onCreate, so the last selection survives closing the screen;
      // commit writes them synchronously. A restored instance finished in onCreate before reading
      // them and built no views, so it leaves them as stored.
      if (playmenuLayout != null)
         editor.commit();

      // Breaks drawable callbacks and empties view groups once the layout is no longer used;
      // System.gc is only a request.
      recycleViews(this.findViewById(android.R.id.content));
      System.gc();
   }

   /**
    * When this callback runs the activity is not recreated, so the layout is torn down here and
    * built again by initViews.
    */
   @Override
   public void onConfigurationChanged(final Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      if (playmenuLayout != null)
      {
         gameModeWheel.addChangingListener(null);
         gameModeWheel.addScrollingListener(null);
         recycleViews(this.findViewById(android.R.id.content));
         System.gc();
      }
      initViews();
      // initViews leaves wheels at item 0 and the load button unset, so both are restored from the
      // fields.
      syncWheels(false);
      updateLoadButton();
   }

   /**
    * Walks the tree depth first, detaching background callbacks and clearing image drawables;
    * AdapterView is skipped because it does not support removeAllViews.
    */
   private void recycleViews(final View view)
   {
      if (view != null)
      {
         if (view.getBackground() != null)
            view.getBackground().setCallback(null);
         if (view instanceof ImageView)
            ((ImageView) view).setImageDrawable(null);
         if (view instanceof ViewGroup && !(view instanceof AdapterView))
         {
            ViewGroup parent = (ViewGroup) view;
            for (int c = 0; c < parent.getChildCount(); c++)
               recycleViews(parent.getChildAt(c));
            // Children are removed only after each one has been visited.
            parent.removeAllViews();
         }
      }
   }

   /**
    * Wheel focus swaps the wheel's shadow drawable; any other index looks up a TextView tagged
    * focus plus the index and swaps its background and text color. If no view carries that tag,
    * nothing changes for that index.
    */
   final void updateFocusHighlight()
   {
      // find and remove focus highlight from previously selected submenu and add highlight to currently selected submenu
      switch (previousFocusIndex)
      {
         case 1:
            gameModeWheel.setShadowDrawable(R.drawable.spinner_sh);
            gameModeWheel.invalidateWheel(true);
            break;

         case 2:
            gridSizeWheel.setShadowDrawable(R.drawable.spinner_sh);
            gridSizeWheel.invalidateWheel(true);
            break;

         case 3:
            difficultyWheel.setShadowDrawable(R.drawable.spinner_sh2);
            difficultyWheel.invalidateWheel(true);
            break;

         case 4:
            puzzleNoWheel.setShadowDrawable(R.drawable.spinner_sh3);
            puzzleNoWheel.invalidateWheel(true);
            break;

         default:
            TextView view = (TextView) playmenuLayout.findViewWithTag("focus" + previousFocusIndex);
            if (view != null)
               view.setBackgroundResource(R.drawable.menubutton);
            if (view != null)
               view.setTextColor(getResources().getColorStateList(R.color.menu_item));
            break;
      }

      switch (focusIndex)
      {
         case 1:
            gameModeWheel.setShadowDrawable(R.drawable.spinner_sh_selected);
            gameModeWheel.invalidateWheel(true);
            break;

         case 2:
            gridSizeWheel.setShadowDrawable(R.drawable.spinner_sh_selected);
            gridSizeWheel.invalidateWheel(true);
            break;

         case 3:
            difficultyWheel.setShadowDrawable(R.drawable.spinner_sh2_selected);
            difficultyWheel.invalidateWheel(true);
            break;

         case 4:
            puzzleNoWheel.setShadowDrawable(R.drawable.spinner_sh3_selected);
            puzzleNoWheel.invalidateWheel(true);
            break;

         default:
            TextView view = (TextView) playmenuLayout.findViewWithTag("focus" + focusIndex);
            if (view != null)
               view.setBackgroundResource(R.drawable.menubutton_selected);
            if (view != null)
               view.setTextColor(getResources().getColorStateList(R.color.menu_text_highlighted));
            break;
      }
   }

   // handle controller key presses
   private boolean handleControllerKey(final int keyCode)
   {
      boolean handled = true;

      if (dialog != null)
         dialog.handleKey(keyCode);
      // wheel controls
      else if (focusIndex > 0 && focusIndex < 5 && (KeyMapping.containsKey(keyCode, KeyMapping.stickLeftKeys) || KeyMapping.containsKey(keyCode, KeyMapping.stickRightKeys) || KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys)))
      {
         // jump back to the first item if confirm is pressed while over the last item
         final int scrollDiff = ((KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys) && ((WheelView) playmenuLayout.findViewWithTag("focus" + focusIndex)).getCurrentItem() >= (focusIndex == 1 ? 5 : (focusIndex == 2 ? 3 : (focusIndex == 3 ? 4 : 9)))) ?
            -(focusIndex == 1 ? 5 : (focusIndex == 2 ? 3 : (focusIndex == 3 ? 4 : 9))) : KeyMapping.containsKey(keyCode, KeyMapping.stickLeftKeys) ? -1 : 1);
         // Last item indexes are 5, 3, 4 and 9 for wheels of 6, 4, 5 and 10 items; confirm on item
         // 3 of the grid wheel scrolls by -3 back to item 0, and confirm anywhere else scrolls by
         // 1 like stick right.
         runOnUiThread(new Runnable() { public void run() { ((WheelView) playmenuLayout.findViewWithTag("focus" + focusIndex)).scroll(scrollDiff, 500); } });
      }
      else if (KeyMapping.containsKey(keyCode, KeyMapping.upKeys) || KeyMapping.containsKey(keyCode, KeyMapping.downKeys) ||
         (focusIndex == 3 && KeyMapping.containsKey(keyCode, KeyMapping.rightKeys)) ||
         (focusIndex == 4 && KeyMapping.containsKey(keyCode, KeyMapping.leftKeys)))
      {
         // Right on the difficulty wheel and left on the puzzle wheel also move focus, stepping
         // between those two side-by-side wheels.
         previousFocusIndex = focusIndex;
         final int focusDiff = (KeyMapping.containsKey(keyCode, KeyMapping.downKeys) || KeyMapping.containsKey(keyCode, KeyMapping.rightKeys)) ? 1 : -1;
         // Steps and wraps, 7 going to 1 and 0 going to 7, until it lands on a visible tagged
         // view; index 6 is passed over without a save, and 3 and 4 while the puzzle group is
         // hidden. Every tag from 1 to focusCount must exist and at least one index must qualify
         // for the loop to end.
         do
         {
            focusIndex += focusDiff;
            focusIndex = focusIndex > focusCount ? 1 : focusIndex;
            focusIndex = focusIndex <= 0 ? focusCount : focusIndex;
         }
         while (playmenuLayout.findViewWithTag("focus" + focusIndex).getVisibility() != View.VISIBLE || (focusIndex == 6 && !gameSaved) ||
            ((focusIndex == 3 || focusIndex == 4) && playmenuLayout.findViewById(R.id.puzzleSpinnerGroup).getVisibility() != View.VISIBLE));
         runOnUiThread(new Runnable() { public final void run() { updateFocusHighlight(); } });
      }
      else if (KeyMapping.containsKey(keyCode, KeyMapping.confirmKeys))
      {
         // Reached only when focus is not on a wheel; the view found by tag is passed to onClick,
         // which acts on its id.
         runOnUiThread(new Runnable() { public final void run() { TextView view = (TextView) playmenuLayout.findViewWithTag("focus" + focusIndex); if (view != null) PlayGameScreen.this.onClick(view); } });
      }
      else
         handled = false;

      return handled;
   }

   @Override
   protected void onPause()
   {
      if (controller != null)
         controller.onPause();

      super.onPause();
      BackgroundMusic.fadeOut();
   }

   /**
    * Joystick or gamepad moves are consumed here and turned into keys; analog mode -1 marks input
    * from platform motion events, as opposed to the value set when a controller connects.
    */
   @SuppressLint("NewApi")
   @Override
   public boolean onGenericMotionEvent(final MotionEvent event)
   {
      boolean handled = false;

      if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0 || (event.getSource() & InputDevice.SOURCE_GAMEPAD) != 0) && event.getAction() == MotionEvent.ACTION_MOVE)
      {
         handled = true;
         KeyMapping.setAnalogMode(-1);
         handleMotionAxes(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y), event.getAxisValue(MotionEvent.AXIS_Z),
            event.getAxisValue(MotionEvent.AXIS_RZ), event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
      }
      else
         handled = super.onGenericMotionEvent(event);

      return handled;
   }

   // map axis values to regular keys
   private void handleMotionAxes(float axisX, float axisY, float axisZ, float axisRZ, float axisHatX, float axisHatY)
   {
      // Only entries 1, 3 and 5 of the mapped array are used, and a positive entry is treated as a
      // key code.
      final int[] axesKeys = KeyMapping.mapAxesToKeys(axisX, axisY, axisZ, axisRZ, axisHatX, axisHatY);
      // send the mapped keys to key press handling
      if (axesKeys[1] > 0)
         handleControllerKey(axesKeys[1]);
      if (axesKeys[3] > 0)
         handleControllerKey(axesKeys[3]);
      if (axesKeys[5] > 0)
         handleControllerKey(axesKeys[5]);
   }

   // classes for controller support
   final class ControllerEventListener implements ControllerListener
   {
      public final void onKeyEvent(final com.bda.controller.KeyEvent event)
      {
         // Acts on release only, matching onKeyUp for platform keys.
         if (event.getAction() == com.bda.controller.KeyEvent.ACTION_UP)
            handleControllerKey(event.getKeyCode());
      }

      public final void onMotionEvent(final com.bda.controller.MotionEvent event)
      {
         // Hat axes are passed as 0 for this source.
         handleMotionAxes(event.getAxisValue(com.bda.controller.MotionEvent.AXIS_X), event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Y),
            event.getAxisValue(com.bda.controller.MotionEvent.AXIS_Z), event.getAxisValue(com.bda.controller.MotionEvent.AXIS_RZ), 0, 0);
      }

      public final void onStateEvent(final StateEvent event)
      {
         if (event.getState() == StateEvent.STATE_CONNECTION)
         {
            // The screen stays on while a controller is connected; the view change is posted to
            // the UI thread.
            final boolean keepScreenOn = event.getAction() == StateEvent.ACTION_CONNECTED;
            runOnUiThread(new Runnable()
            {
               public final void run()
               {
                  playmenuLayout.setKeepScreenOn(keepScreenOn);
               }
            });

            if (keepScreenOn)
            {
               // on connection, pass the controller's product version to the key mapping as the analog mode
               KeyMapping.setAnalogMode(controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION));
            }
         }
      }
   }

}
