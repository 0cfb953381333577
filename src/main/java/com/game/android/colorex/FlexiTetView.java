/*
 * Runs a falling-block color-matching game on the tile grid inherited from TileView. A figure made
 * of colored tile runs drops from the top. The player can move, rotate, lift, recolor or swap it
 * with the preview, and once it settles every horizontal, vertical or diagonal run of at least
 * minRunLength equal colors is marked, removed after a short delay, and the tiles above fall. The
 * shape is held as per-row runs in figureOffset/figureLength, and computeFigureLayout derives a
 * per-column projection that serves both as the rotated shape and for the landing, shadow and
 * split tests. update is the timer callback: it reads opponent messages from the shared static
 * pendingCommand, calls advanceTick while RUNNING and reschedules itself through tickHandler. In
 * two-player mode, board states, penalty rows and round commands travel as strings through the
 * Bluetooth service, and onSizeChanged reallocates the grids and starts the first game.
 */
package com.game.android.colorex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

/**
 * View that draws, takes keystrokes, etc. for the game
 */
public class FlexiTetView extends TileView {

	/** These variables are static and can be used in other activities **/

	public static int minRunLength = 3;
	/**
	 * New tiles take random values 1..colorCount; onSizeChanged forces 5 in two-player games.
	 */
	public static int colorCount = 5;
	public static int tileSetVariant = 0;
	public static String playerName = "";
	public static String welcomePrompt = "";
	public static String enterNamePrompt = "";
	/**
	 * Seconds of all decided two-player rounds, added up by recordSession; init resets it to 0.
	 */
	public static long totalSeconds = 0;
	public static String lastResultRecord = "";
	/**
	 * Current mode, one of the PAUSE, READY, RUNNING and WIN constants at the end of the class;
	 * setMode is the only writer here.
	 */
	public static int gameMode = FlexiTetView.READY;
	public static boolean soundOn = false;
	int buttonResId = 0;
	int buttonResIdAlt = 0;

	/** The Resources context (set in init). **/
	public static Resources resources;
	public static Context appContext = null;

	// the width of the screen
	public static int screenWidth;
	/**
	 * When false, board states and commands are exchanged with the opponent, and onSizeChanged
	 * forces fixed board rules.
	 */
	public static boolean singlePlayer = true;
	/**
	 * Lines that must accumulate in penaltyCounter before one penalty row is sent to the opponent.
	 */
	public static int penaltyThreshold = 5;
	/**
	 * Counts advanceTick calls since the last fall or clear step and is compared against a
	 * threshold there.
	 */
	public static int tickCounter = 0;
	public static int pendingCount = 0;
	public static String opponentName = "";
	/**
	 * Last message from the opponent. update, advanceTick, setMode and onTouchEvent read it, and
	 * they reset it to "" once they have acted on it.
	 */
	public static String pendingCommand = "";
	/**
	 * Set to "new_game" by a local tap in READY or WIN; update starts the next round only when
	 * pendingCommand says the same.
	 */
	public static String localCommand = "";

	// variables with initial values set in preferences
	public static int startLevel = 1;
	/** Board width in columns, settings field 1; each new TileView starts xTileCount from it. */
	public static int boardColumns = 10;
	/**
	 * Runs from 1 to 10, and level - 1 indexes speedTable, so any value written here must stay in
	 * that range.
	 */
	public static int level = startLevel;
	public static boolean simpleLevels = false;
	/**
	 * When false, liftFigure works only on a split figure, and scanMatches awards twice the run
	 * bonus.
	 */
	public static boolean rotateOnTap = true;
	public static int tileSetIndex = 0;
	public static boolean shadowEnabled = true;
	public static int buttonColor = 0;
	public static int initialLives = 3;

	public static int soundLevel = 1;
	public static boolean showShadow = true;
	/**
	 * In this mode every figure is painted with the single color singleColor, so startNewGame
	 * allows patterns of four tiles.
	 */
	public static boolean oneTileMode = false;

	/**
	 * Cells of the falling figure, rebuilt by placeFigureTiles. isFigureCell checks this list so
	 * that collision tests skip the figure's own cells.
	 */
	public static ArrayList<Cell> figureTiles = new ArrayList<Cell>();
	/**
	 * Cells of the landing shadow, painted with tile value 10 by placeShadowTiles.
	 */
	public static ArrayList<Cell> shadowTiles = new ArrayList<Cell>();

	public static Typeface typeface;

	private long score = 0;
	private int linesCleared = 0;
	private int wins = 0;
	private int losses = 0;
	private int linesSent = 0;
	private int linesReceived = 0;
	Date startTime;
	Date endTime;
	Date sessionStart;

	private static final Random random = new Random();
	private static final Random random2 = new Random();

	/**
	 * Pattern strings in the format loadLevelPattern parses; startNewGame fills the first
	 * patternCount slots.
	 */
	public static String levelPatterns[] = new String[30];
	// size of the upcoming figure
	public static int previewWidth = 0;
	/**
	 * previewWidth and previewHeight give the preview's size in columns and rows. swapNextFigure
	 * uses them to clamp the column and to refuse a swap near the stack.
	 */
	public static int previewHeight = 0;

	/** These variables are not used in other activities **/

	private int penaltyCounter = 0;

	/**
	 * Last board state string sent. The bare prefix "current_state" means nothing has been sent
	 * since the last reset, so the next non-empty board is always sent.
	 */
	private String lastSentState = "current_state";

	/**
	 * While set, the next spawnFigure skips its board report and clears the flag. It is set after
	 * a penalty is sent and when a two-player round ends.
	 */
	private boolean penaltyPending = false;

	public boolean redraw = true;
	/**
	 * Set by moves, lifts, rotations and garbage rows; advanceTick then repaints the figure, and a
	 * rest that would land it waits one more full delay.
	 */
	private boolean needsRedraw = false;

	/**
	 * Milliseconds between update calls while RUNNING; saveState and restoreState keep it.
	 */
	private long moveDelay = 50;
	/**
	 * Ticks between one-row falls for levels 1..10. Index 5 (6 ticks) also serves as the lock
	 * delay and as the pause before marked tiles vanish.
	 */
	private int[] speedTable = new int[10];
	/**
	 * Current fall wait taken from speedTable; for example, level 1 gives 20, so a fall comes
	 * about every 21 ticks.
	 */
	private int ticksPerMove = 20;
	public static MediaPlayer mediaPlayer;
	public static float touchDownX;
	public static float touchDownY;
	public static float touchStartX;
	public static float touchStartY;
	public static float touchMoveX;
	public static float touchMoveY;

	private TextView statusView;

	private TextView levelView;
	private TextView linesView;
	private TextView scoreView;
	public TextView playersView;
	private TextView nextView;

	private long lastTickTime;
	private final long initialDelay = 3;
	/**
	 * Lifts used by the current figure; liftFigure allows three, and the count restarts at each
	 * spawn or split.
	 */
	private long liftCount = 0;

	public boolean swapped = false;
	/**
	 * Set when part of the figure settled and the rest keeps falling; it allows lifting and blocks
	 * swapNextFigure.
	 */
	public boolean figureSplit = false;
	/**
	 * Set by every move attempt and cleared by a split; cycleTileColors works only while it is
	 * set.
	 */
	public boolean boardChanged = true;

	/**
	 * Preview cells in preview coordinates, starting at (0, 0) in the top-left corner.
	 */
	private ArrayList<Cell> nextTiles = new ArrayList<Cell>();

	// arrays to hold data that describe the figures
	int parseError = 0;

	/**
	 * Figure shape by row [1..4] and segment [1..2]; index 0 is unused. The offset is the 1-based
	 * column where a run starts and 0 means no run.
	 */
	int figureOffset[][] = new int[5][3]; // offset from left
	int figureLength[][] = new int[5][3]; // length of run of color
	/**
	 * Projection of the figure: projected row i lists the vertical runs of figure column
	 * projectedRows - i, with the offset as the 1-based starting figure row.
	 */
	int projectedOffset[][] = new int[5][3]; // offset from left
	int projectedLength[][] = new int[5][3]; // length of run of color
	/**
	 * clearPending means scanMatches marked tiles that still wait to be removed; clearPhase means
	 * advanceTick is in that removal cycle.
	 */
	boolean clearPending = false;
	boolean clearPhase = false;
	boolean gameOver = false;
	int spawnOffset = 0;
	int defaultLevelValue = 3;
	/**
	 * Index into levelPatterns of the falling figure; previewPattern is the index of the preview.
	 */
	int figurePattern = 0;
	int previewPattern = 0;
	/**
	 * After loadLevelPattern this is the figure's width in columns, which is also the number of
	 * projected rows.
	 */
	int projectedRows = 0;
	/**
	 * The figure's height in rows; rotateFigure swaps it with projectedRows.
	 */
	int shapeRows = 0;
	/**
	 * Tile count of the falling figure, summed by placeFigureTiles; the color rotations and
	 * shuffles act on the first tileCount entries.
	 */
	int tileCount = 0;
	int spawnRow = 0;

	int boardOffsetX = 0;
	/**
	 * Board column of the left edge of the figure's bounding box.
	 */
	int figureColumn = 0;
	/**
	 * Highest row, by smallest index, that holds a settled tile. When scanMatches finds it below
	 * 1, the round ends.
	 */
	int topRow = 0;
	int boardOffsetY = 0;
	/**
	 * Board row of the top edge of the figure's bounding box; 0 at spawn.
	 */
	int figureRow = 0;

	int boardWidth = 0;
	int boardHeight = 0;

	int unusedRow = 0;

	/**
	 * Set by trimFigure to the number of empty projected rows after the last used one.
	 */
	int shiftAmount = 0;
	/**
	 * figureColors holds the falling figure's colors in tile order and previewColors the preview's.
	 * Every pattern used outside oneTileMode has at most three tiles, matching these three slots.
	 */
	int[] figureColors = new int[3];
	int[] previewColors = new int[3];
	/**
	 * Figure color in oneTileMode; singleNextColor is the preview's.
	 */
	int singleColor = 0;
	int singleNextColor = 0;
	/**
	 * Number of filled levelPatterns slots; random draws pick from 0..patternCount - 1.
	 */
	int patternCount = 8;

	/**
	 * The 15 animation sets are built lazily in onGameOver and shared by the 30 tile images.
	 */
	private Animation[] fadeAnimations = new Animation[15];
	private Animation[] rotateAnimations = new RotateAnimation[15];
	private AnimationSet[] animationSets = new AnimationSet[15];
	/**
	 * Images used by the game-over effect. Every slot must be filled before startNewGame runs,
	 * since it resizes each one.
	 */
	public ImageView[] tileImages = new ImageView[30];

	int zoomXValue = 1;
	int zoomYValue = 1;
	/**
	 * Schedules the next update call through sleep; advanceTick removes its pending messages
	 * before a spawn.
	 */
	private TickHandler tickHandler = new TickHandler(this);
	int maxLevel = 12;
	/**
	 * Maximum length of the opponent label built in setMode.
	 */
	private int maxNameLength = 18;

	/**
	 * Public constructor
	 */
	public FlexiTetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init reads xTileCount and yTileCount, so it runs only after the superclass constructor.
		init();
	}

	public FlexiTetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Pushes one garbage row under the stack. The figure and its shadow are wiped from the grid
	 * and their lists emptied, the stack shifts up a row, and the bottom row is refilled with
	 * random colors around a few gaps. advanceTick calls it once per announced row.
	 */
	private synchronized void receiveGarbageRows() {
		linesReceived = linesReceived + 1;
		String sentMessage = resources.getString(R.string.lines_sent);
		String receivedMessage = resources.getString(R.string.lines_received);
		String scoreMessage = sentMessage + " " + linesSent + "  " + receivedMessage + " " + linesReceived;
		scoreView.setText(scoreMessage);

		int row = 0;
		int column = 0;
		Random rand2 = new Random();
		Iterator<Cell> iter = FlexiTetView.figureTiles.iterator();
		while (iter.hasNext()) {
			// erase the figure
			Cell tile = iter.next();
			// Each figure cell is emptied before the list is cleared, so the shift below moves
			// only settled tiles.
			setTile(0, tile.x, tile.y);
		}
		FlexiTetView.figureTiles.clear();
		if (showShadow) {
			// erase the shadow
			Iterator<Cell> iter2 = FlexiTetView.shadowTiles.iterator();
			while (iter2.hasNext()) {
				Cell tile = iter2.next();
				setTile(0, tile.x, tile.y);
			}
			FlexiTetView.shadowTiles.clear();
		}
		topRow = getTopLine();

		// The shift runs only when the stack top is below row 1; otherwise no room is made and the
		// bottom row is simply overwritten.
		if (topRow > 1) {
			// get space for new row by cascade erase top row
			for (row = topRow - 1; row < boardHeight; row++) {
				for (column = 0; column < boardWidth; column++) {
					// Shadow cells (value 10) are not carried up: both the source cell and the
					// cell above it are emptied.
					if (tileGrid[column][row] != 10 && !isFigureCell(column, row)) {
						tileGrid[column][row - 1] = tileGrid[column][row];
					} else {
						tileGrid[column][row] = 0;
						tileGrid[column][row - 1] = 0;
					}
				}
			}
		}
		// Each gap index is drawn from 0..boardWidth - 2, so the rightmost column is never a gap,
		// and equal draws merge, leaving one to three holes; for example, 8 columns give gaps in
		// 0..6.
		int gap1 = rand2.nextInt(boardWidth - 1);
		int gap2 = rand2.nextInt(boardWidth - 1);
		int gap3 = rand2.nextInt(boardWidth - 1);
		// new random bottom row with 3 gaps
		for (column = 0; column < boardWidth; column++) {
			int newTile = 0;
			if (column != gap1 && column != gap2 && column != gap3) {
				newTile = random.nextInt(colorCount) + 1;
			}
			tileGrid[column][boardHeight - 1] = newTile;
		}
		// check to see if topRow has moved down
		if (topRow > 1) {
			topRow = topRow - 1;
		}
		// check to see if figureRow has moved down
		if (figureRow > 1 && topRow > 0 && (figureRow + shapeRows) > (topRow - 1)) {
			figureRow = figureRow - 1;
		}
		// The figure's cells were erased above, so the next tick must repaint it.
		needsRedraw = true;
		if (soundLevel == 1) {
			playSoundEffect(SoundEffects.PENALTY);
		}
	}

	/**
	 * Left pad with zeros
	 * 
	 * @return the String 'number' with leading zeros (limited to 'length' total length)
	 */
	public static String padNumber(long number, int length) {
		// "%0Nd" pads to a minimum width; for example, padNumber(42, 6) gives "000042", and a
		// number with more digits than length is returned in full.
		String zeroes = "%0" + length + "d";
		return String.format(zeroes, number);
	}

	/**
	 * Converts an int[] where each pair of ints represents a x and y coordinate into an ArrayList<Cell>.
	 * 
	 * @param input
	 *            the coordinate pairs
	 * 
	 * @return an ArrayList (of Cell) where each Cell holds the x and y coordinates passed in.
	 */
	private ArrayList<Cell> toCellList(int[] input) {
		// Reads the array two values at a time, x then y, so the input must have even length; it
		// reverses toIntArray and is used by restoreState.
		ArrayList<Cell> output = new ArrayList<Cell>();
		for (int i = 0, len = input.length; i < len; i += 2) {
			output.add(new Cell(this, input[i], input[i + 1]));
		}
		return output;
	}

	/**
	 * Checks to see if the cell passed in is part of the current figure
	 * 
	 * @return whether or not the cell passed in is part of the current figure
	 */
	private boolean isFigureCell(int col, int row) {
		// Linear scan of the figure list; a figure has at most a few cells, so each check is
		// short.
		Iterator<Cell> iter3 = FlexiTetView.figureTiles.iterator();
		while (iter3.hasNext()) {
			Cell figureCell = iter3.next();
			if (figureCell.x == col && figureCell.y == row) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts a list of cells into an int[] of x and y coordinate pairs.
	 */
	private int[] toIntArray(ArrayList<Cell> lst) {
		// Cell i goes to slots 2i and 2i + 1; for example, cells (1,2) and (3,4) become [1, 2, 3,
		// 4].
		int[] out = new int[lst.size() * 2];
		for (int i = 0, len = lst.size(); i < len; i++) {
			Cell c = lst.get(i);
			out[i * 2] = c.x;
			out[i * 2 + 1] = c.y;
		}
		return out;
	}

	/**
	 * Plays the game music
	 */
	public static void playMusic(int musicId) {
		// Does nothing unless soundOn. The player is created once on first use and kept in the
		// static field; later calls only start it when it is not already playing.
		if (soundOn) {
			if (FlexiTetView.mediaPlayer == null) {
				FlexiTetView.mediaPlayer = MediaPlayer.create(FlexiTetView.appContext, musicId);
			}
			try {
				if (!FlexiTetView.mediaPlayer.isPlaying()) {
					FlexiTetView.mediaPlayer.start();
				}
			} catch (IllegalStateException e) {
				// If isPlaying or start is not allowed in the player's current state, the player
				// is released and a newly created one is started.
				FlexiTetView.mediaPlayer.release();
				FlexiTetView.mediaPlayer = MediaPlayer.create(FlexiTetView.appContext, musicId);
				FlexiTetView.mediaPlayer.setOnPreparedListener(new PlayPreparedListener());
				// create has already prepared it, so the listener does not fire for this start
				FlexiTetView.mediaPlayer.start();
			}
		}

	}

	/**
	 * Decides whether a finished score earns a table entry; each entry begins with its score
	 * before the first "@@". A zero score never qualifies, any score does while the table has
	 * fewer than maxEntries rows, and a full table needs the score to beat at least one row, so
	 * 150 qualifies against a row starting "000120@@".
	 */
	private boolean isHighScoreEntry(long completedScore) {
		int kx;
		boolean entryInBoard = false;
		String sv;
		if (completedScore == 0)
			return false;
		if (FlexiTetScores.singleScores.size() >= FlexiTetScores.maxEntries) {
			for (kx = 0; kx < FlexiTetScores.singleScores.size(); kx++) {
				int delimiter = FlexiTetScores.singleScores.get(kx).indexOf("@@");
				sv = FlexiTetScores.singleScores.get(kx).substring(0, delimiter);
				if (Long.parseLong(sv) < completedScore) {
					entryInBoard = true;
					break;
				}
			}
		} else {
			entryInBoard = true;
		}
		return entryInBoard;
	}

	/**
	 * Stops currently playing music
	 */
	public static void stopMusic(int musicId) {
		// Stops and releases the shared player and clears the field so playMusic builds a new one.
		// If stop throws IllegalStateException, the player is released and a new one for musicId
		// is left in the field.
		try {

			if (FlexiTetView.mediaPlayer != null) {
				FlexiTetView.mediaPlayer.stop();
				FlexiTetView.mediaPlayer.release();
			}
			FlexiTetView.mediaPlayer = null;
		} catch (IllegalStateException e) {
			FlexiTetView.mediaPlayer.release();
			FlexiTetView.mediaPlayer = MediaPlayer.create(FlexiTetView.appContext, musicId);
			FlexiTetView.mediaPlayer.setOnPreparedListener(new StopPreparedListener());
		}
	}

	/**
	 * Parses a pattern into figureOffset/figureLength. Every four digits describe one figure row
	 * as two (offset, length) pairs, and characters past the last full group are ignored because
	 * shapeRows = length / 4. For example, "120021001" gives rows (1,2) and (2,1): two tiles at
	 * columns 0 and 1 on top and one under column 1, so shapeRows is 2 and the width is 2.
	 */
	private void loadLevelPattern(String patt) {
		// copies codes from patt into figureLength and figureOffset arrays
		// calculates shapeRows and projectedRows
		projectedRows = 0;
		shapeRows = patt.length() / 4;
		for (int i = 1; i < shapeRows + 1; i++) {
			for (int j = 1; j < 3; j++) {
				int k = (i - 1) * 4 + (j - 1) * 2 + 1;
				// For row i and segment j, the offset digit sits at character (i-1)*4 + (j-1)*2
				// and the length digit right after it.
				figureOffset[i][j] = Integer.parseInt(patt.substring(k - 1, k));
				figureLength[i][j] = Integer.parseInt(patt.substring(k, k + 1));
				// projectedRows tracks the rightmost covered column, which is the figure's width;
				// for "13001" it becomes 1 + 3 - 1 = 3.
				if (projectedRows < figureOffset[i][j] + figureLength[i][j] - 1) {
					projectedRows = figureOffset[i][j] + figureLength[i][j] - 1;
				}
				// An offset without a length, or a length without an offset, is rejected.
				if (figureOffset[i][j] > 0 && figureLength[i][j] == 0) { // parse error
					parseError = 1;
				}
				if (figureLength[i][j] > 0 && figureOffset[i][j] == 0) { // parse error
					parseError = 1;
				}
				// On error the method returns at once with the arrays partly written and no new
				// projection; only computeFigureLayout sets parseError back to 0.
				if (parseError == 1)
					return;
			}
			// A second segment without a first is rejected, so loops that stop at the first zero
			// offset still see every segment.
			if (figureOffset[i][1] == 0 && figureOffset[i][2] > 0) {
				parseError = 1; // parse error
				return;
			}
		}
		// The arrays hold rows 1..4 only, so a figure may be at most four rows tall and four
		// columns wide.
		if (shapeRows > 4 || projectedRows > 4) {
			parseError = 1;
			return;
		}
		if (shapeRows < 1 || projectedRows < 1) {
			parseError = 1;
			return;
		}
		// The projection must follow every successful load, because the fall, shadow, move and
		// split code reads the projected arrays.
		computeFigureLayout();
	}

	/**
	 * Sets up what does not depend on the view size: the speed table, level 1, the first tile set,
	 * and board dimensions copied from the TileView counts. onSizeChanged may later narrow the
	 * board.
	 */
	private void init() {
		setFocusable(true);

		int speed = 20;

		// Level 1 waits 20 ticks per row (about one second at a 50 ms moveDelay), and level 10
		// waits one tick.
		speedTable[0] = 20;
		speedTable[1] = 17;
		speedTable[2] = 14;
		speedTable[3] = 11;
		speedTable[4] = 8;
		speedTable[5] = 6;
		speedTable[6] = 4;
		speedTable[7] = 3;
		speedTable[8] = 2;
		speedTable[9] = 1;

		pendingCommand = "";
		resources = getContext().getResources();
		setSpeed(speed);
		// pick an initial level
		level = 1;
		ticksPerMove = speedTable[level - 1];
		tileSetVariant = 0;
		setTileSet(tileSetVariant);
		// Set to -1 so that startNewGame's increment passes 0 to setTileSet for the first game.
		tileSetVariant = -1;

		boardWidth = xTileCount;
		boardHeight = yTileCount;

		defaultLevelValue = 3;
		FlexiTetView.appContext = getContext();

		wins = 0;
		losses = 0;
		FlexiTetView.totalSeconds = 0;
		// Start of the two-player session; recordSession formats this date into the result.
		sessionStart = new Date();
		setFocusable(true);

	}

	/**
	 * Starts the game, setting parameters for the current difficulty level.
	 */
	private void startNewGame() {
		// Resets the counters and the board, fills levelPatterns for the mode and difficulty,
		// picks the preview colors and spawns the first figure. It relies on every tileImages slot
		// being filled.
		int k = 0;
		// Outside oneTileMode, every pattern has at most three tiles, matching the three
		// figureColors slots.
		if (FlexiTetView.oneTileMode) {
			if (FlexiTetView.simpleLevels) {
				levelPatterns[0] = "13001";
				levelPatterns[1] = "12001";
				levelPatterns[2] = "120021001";
				levelPatterns[3] = "120011001";
				levelPatterns[4] = "210011001";
				patternCount = 5;
				// insert run of 4 pieces into game
				if (FlexiTetView.minRunLength > 3) {
					levelPatterns[5] = "130011001";
					levelPatterns[6] = "130031001";
					levelPatterns[7] = "13001";
					patternCount = 8;
				}
			} else {
				levelPatterns[0] = "13001";
				levelPatterns[1] = "12001";
				levelPatterns[2] = "120021001";
				levelPatterns[3] = "120011001";
				levelPatterns[4] = "210011001";
				levelPatterns[5] = "11411";
				levelPatterns[6] = "1100000031001";
				levelPatterns[7] = "1200000012001";
				levelPatterns[8] = "1200000021001";
				levelPatterns[9] = "1200000011001";
				levelPatterns[10] = "11311";
				patternCount = 11;
				// insert run of 4 pieces into game
				if (FlexiTetView.minRunLength > 3) {
					levelPatterns[11] = "130011001";
					levelPatterns[12] = "130031001";
					levelPatterns[13] = "13001";
					patternCount = 14;
				}
			}
		} else {
			if (FlexiTetView.simpleLevels) {
				// Simple levels repeat the three-tile bar in all five slots, so every draw gives
				// the same shape and only the colors vary.
				levelPatterns[0] = "13001";
				levelPatterns[1] = "13001";
				levelPatterns[2] = "13001";
				levelPatterns[3] = "13001";
				levelPatterns[4] = "13001";
				patternCount = 5;
			} else {
				// The bar fills five of ten slots and is drawn half the time; the others are
				// two-tile and three-tile shapes, some with gaps.
				levelPatterns[0] = "13001";
				levelPatterns[1] = "13001";
				levelPatterns[2] = "13001";
				levelPatterns[3] = "13001";
				levelPatterns[4] = "13001";
				levelPatterns[5] = "12001";
				levelPatterns[6] = "11311";
				levelPatterns[7] = "11411";
				levelPatterns[8] = "1100000031001";
				levelPatterns[9] = "1132001";
				patternCount = 10;
			}
		}
		startTime = new Date();
		clearBoard();
		if (!FlexiTetView.singlePlayer) {
			resetGameState();
		}
		linesCleared = 0;
		score = 0;
		// The level restarts from startLevel, which must lie in 1..10 to index speedTable.
		level = FlexiTetView.startLevel;
		ticksPerMove = speedTable[level - 1];
		tileSetVariant++;
		setTileSet(tileSetVariant);
		// The preview is chosen first because spawnFigure promotes it to the falling figure and
		// then draws a new preview.
		previewPattern = random.nextInt(patternCount);
		if (FlexiTetView.oneTileMode) {
			singleNextColor = random.nextInt(FlexiTetView.colorCount) + 1;
		} else {
			for (k = 0; k < 3; k++) {
				previewColors[k] = random.nextInt(FlexiTetView.colorCount) + 1;
			}
		}
		// Resetting lastSentState makes the next board state be sent even if unchanged.
		lastSentState = "current_state";
		spawnFigure();
		for (int r = 0; r < tileImages.length; r++) {
			// Each image is sized to 5/4 of a tile; for example, tileSize 40 gives 50 px.
			tileImages[r].getLayoutParams().height = (tileSize * 5) / 4;
			tileImages[r].getLayoutParams().width = (tileSize * 5) / 4;
		}
		// topRow starts at the board height, meaning no settled tile, until scanMatches measures
		// the stack.
		topRow = yTileCount;
		penaltyCounter = 0;
		linesSent = 0;
		linesReceived = 0;
	}

	/**
	 * Promotes the preview to a falling figure at the top center and draws a new preview. Both
	 * patterns pass through the same figure arrays, so the preview is loaded and drawn first, and
	 * the current pattern is loaded last to leave the arrays describing the falling figure.
	 */
	private void spawnFigure() {

		// send board state
		if (!FlexiTetView.singlePlayer) {
			// One board report is skipped after a penalty or a round end, and the flag is cleared;
			// otherwise the board goes to the opponent.
			if (!penaltyPending) {
				sendBoardState();
			} else {
				penaltyPending = false;
				// The resume sound plays only if a board state was sent this game, since
				// startNewGame puts the bare prefix back into lastSentState.
				if (FlexiTetView.soundLevel == 1 && !lastSentState.equals("current_state")) {
					playSoundEffect(SoundEffects.RESUME);
				}
			}
		}
		liftCount = 0;
		redraw = true;
		boardChanged = true;
		playMusic(R.raw.fleximino_music);
		FlexiTetView.figureTiles.clear();
		FlexiTetView.shadowTiles.clear();
		clearPhase = false;
		figureRow = 0; // bottom figure row
		if (FlexiTetView.oneTileMode) {
			singleColor = singleNextColor;
		} else {
			for (int k = 0; k < 3; k++) {
				figureColors[k] = previewColors[k];
			}
		}
		figurePattern = previewPattern;
		previewPattern = random.nextInt(patternCount);
		loadLevelPattern(levelPatterns[previewPattern]);
		previewWidth = projectedRows;
		previewHeight = shapeRows;
		if (!FlexiTetView.oneTileMode) {
			for (int k = 0; k < 3; k++) {
				previewColors[k] = random.nextInt(FlexiTetView.colorCount) + 1;
			}
		} else {
			singleNextColor = random.nextInt(FlexiTetView.colorCount) + 1;
		}
		placeNextTiles();
		loadLevelPattern(levelPatterns[figurePattern]);
		// Centers the figure by its width: on a 10-column board, a 3-wide bar gets column (10 - 3)
		// / 2 = 3 and covers columns 3..5.
		figureColumn = (boardWidth - projectedRows) / 2;
		placeFigureTiles();
	}

	/**
	 * Finds the landing row by trying successive top rows k from the current one downward. For
	 * each column segment, the cell just below its bottom is tested, and the first k where that
	 * cell holds a tile other than shadow or the figure wins. Without a hit, the figure rests on
	 * the floor at boardHeight - shapeRows.
	 */
	private int getShadowBaseRow() {
		int testColumn = 0;
		int testRow = 0;
		for (int k = figureRow; k < boardHeight - shapeRows; k++) {
			for (int i = 1; i < projectedRows + 1; i++) {
				for (int j = 1; j < 3; j++) {
					if (projectedLength[i][j] == 0) {
						break;
					}
					testColumn = figureColumn + projectedRows - i;
					// For a one-row bar, each segment has offset 1 and length 1, so testRow = k +
					// 1, the row right under the figure.
					testRow = projectedOffset[i][j] + k + projectedLength[i][j] - 1;
					if (tileGrid[testColumn][testRow] > 0 && tileGrid[testColumn][testRow] != 10
							&& !isFigureCell(testColumn, testRow)) {
						return k;
					}
				}
			}
		}

		return boardHeight - shapeRows;
	}

	/**
	 * Returns the smallest row index holding a tile other than empty or shadow; on an empty board
	 * it returns boardHeight - 1, the last row scanned.
	 */
	private int getTopLine() {
		int lastRow = 0;
		for (int row = 0; row < boardHeight; row++) {
			for (int column = 0; column < boardWidth; column++) {
				if (tileGrid[column][row] > 0 && tileGrid[column][row] != 10) {
					return row;
				}
			}
			lastRow = row;
		}
		return lastRow;
	}

	/**
	 * Reports the grid as "current_state" followed by "@"-separated rows from the bottom up, each
	 * row being its tile values written one after another, and stops at the first empty row. For
	 * example, a bottom row 1,0,2 under an empty row gives "current_state@102"; a state equal to
	 * the last one sent is not sent again.
	 */
	private void sendBoardState() {
		String newState = "current_state";
		int x = 0;
		int y = 0;
		boolean isEmpty = true;
		String boardRow = "";
		for (y = yTileCount - 1; y >= 0; y--) {
			boardRow = "";
			isEmpty = true;
			for (x = 0; x < xTileCount; x++) {
				if (tileGrid[x][y] > 0) {
					isEmpty = false;
				}
				boardRow += tileGrid[x][y];
			}
			if (isEmpty) {
				break;
			}
			newState += "@" + boardRow;
		}
		if (!lastSentState.equals(newState)) {
			sendNetworkMessage(newState);
			lastSentState = newState;
		}
	}

	/**
	 * Timer callback.
	 */
	final void update() {

		// An explicit stop from the opponent, or an empty FlexiTetMain.pendingText, ends the
		// screen: the mode goes to READY and the activity is finished.
		if (!FlexiTetView.singlePlayer
				&& (FlexiTetView.pendingCommand.equals("stop_game") || FlexiTetMain.pendingText.isEmpty())) {
			this.setMode(FlexiTetView.READY);
			FlexiTetView.pendingCommand = "";
			((Activity) getContext()).finish();
			return;
		}

		// get opponents most recent state from network strings
		if (!FlexiTetView.singlePlayer && FlexiTetView.pendingCommand.indexOf("current_state") > -1) {
			// states[0] is the prefix and states[1] the opponent's bottom row; each following
			// entry is the row above it, stored into opponentGrid from row yTileCount - 1 upward.
			String[] states = FlexiTetView.pendingCommand.split("@");
			resetGameState();
			String oppRow = "";
			int r = 0;
			if (states.length > 1) {
				for (int ky = yTileCount - 1; ky >= 0; ky--) {
					r++; // skip first value returned
					if (r > states.length - 1) {
						break;
					}
					oppRow = states[r];
					if (oppRow == null) {
						continue;
					}
					// Rows shorter than the board are skipped, and each character is parsed as one
					// digit per column.
					if (oppRow.length() < xTileCount) {
						continue;
					}
					for (int kx = 0; kx < xTileCount; kx++) {
						String testChar = oppRow.charAt(kx) + "";
						opponentGrid[kx][ky] = Integer.parseInt(testChar);
					}
				}
			}
			// The message is consumed even when it carried no rows.
			FlexiTetView.pendingCommand = "";
		}

		if (FlexiTetView.gameMode == FlexiTetView.RUNNING) {
			final long now = System.currentTimeMillis();
			advanceTick();
			if (now - lastTickTime > moveDelay) {
				lastTickTime = now;
			}
			tickHandler.sleep(moveDelay);
		}
		if (FlexiTetView.gameMode == FlexiTetView.WIN && !FlexiTetView.singlePlayer) {
			// A new round starts only once both say "new_game": localCommand is set by the
			// local tap in onTouchEvent, pendingCommand by the opponent's message. Until then the
			// state is checked again after a second.
			if (FlexiTetView.pendingCommand.equals("new_game") && FlexiTetView.localCommand.equals("new_game")) {
				startNewGame();
				this.setMode(FlexiTetView.RUNNING);
				FlexiTetView.pendingCommand = "";
				FlexiTetView.localCommand = "";
				tickHandler.sleep(moveDelay);
			} else {
				tickHandler.sleep(1000);
			}
		} else if (FlexiTetView.gameMode == FlexiTetView.PAUSE && !FlexiTetView.singlePlayer) {
			if (FlexiTetView.pendingCommand.equals("resume_game")) {
				this.setMode(FlexiTetView.RUNNING);
				FlexiTetView.pendingCommand = "";
				advanceTick();
			}
			tickHandler.sleep(1000);
		}
	}

	/**
	 * Advances the game by one step. Opponent commands are acted on only outside the clear cycle,
	 * so a running clear finishes first. Otherwise the figure falls a row each time the threshold
	 * passes, and once it rests it either splits or lands and triggers matching; during a clear,
	 * marked tiles are removed every few ticks until no run remains.
	 */
	private void advanceTick() {
		if (!FlexiTetView.singlePlayer && !FlexiTetView.pendingCommand.isEmpty() && !clearPending && !clearPhase) {
			// if player has just lost
			if (FlexiTetView.pendingCommand.equals("lost_game")) {
				setMode(WIN);
				return;
			} else if (FlexiTetView.pendingCommand.equals("paused_game")) {
				setMode(PAUSE);
				return;
			} else if (FlexiTetView.pendingCommand.equals("new_game")) {
				FlexiTetView.pendingCommand = "";
				return;
			} else if (FlexiTetView.pendingCommand.indexOf("penalty_row") > -1) {
				// The leading digit gives the number of rows. scanMatches sends "1penalty_row", so
				// one row arrives per message; a non-digit first character adds nothing.
				String cx = FlexiTetView.pendingCommand.charAt(0) + "";
				if ("0123456789".indexOf(cx) > -1) {
					int n = Integer.parseInt(cx);
					for (int kx = 0; kx < n; kx++) {
						receiveGarbageRows();
					}
					// The raised board is reported at once unless a report is due to be skipped.
					if (!penaltyPending) {
						sendBoardState();
					}
				}
			}
			FlexiTetView.pendingCommand = ""; // Clear any command received
		}
		if (!clearPending && !clearPhase) {

			tickCounter++;
			if (needsRedraw) {
				placeFigureTiles();
			}
			// While the figure can fall, the wait is ticksPerMove; once it rests, it gets
			// speedTable[5] = 6 ticks, during which it can still be moved.
			int threshold = 0;
			if (canFallFurther()) {
				threshold = ticksPerMove;
			} else {
				threshold = speedTable[5];
			}
			// tickCounter must exceed the threshold, so a threshold of 20 gives one step every 21
			// ticks.
			if (tickCounter > threshold) {
				tickCounter = 0;
				redraw = true;
				// figure falls 1 line if possible
				if (canFallFurther()) {
					figureRow = figureRow + 1;
					placeFigureTiles();
					needsRedraw = false;
				} else if (needsRedraw) {
					needsRedraw = false;
				} else if (splitUnsupportedTiles() && !FlexiTetView.figureTiles.isEmpty()) {
					// the figure has broken apart; keep the colors of the remaining tiles
					int n = 0;
					// figureTiles keeps its row order after the supported cells are removed, so
					// reading the colors off the grid in list order matches the order
					// placeFigureTiles paints them.
					if (!FlexiTetView.oneTileMode) {
						Iterator<Cell> iter2 = FlexiTetView.figureTiles.iterator();
						while (iter2.hasNext()) {
							Cell figureCell = iter2.next();
							figureColors[n] = tileGrid[figureCell.x][figureCell.y];
							n++;
						}
					}
				} else {
					// The figure landed whole, so runs are checked; scanMatches refreshes topRow,
					// and a stack reaching row 0 ends the round.
					scanMatches();
					if (topRow < 1) {
						setMode(WIN);
					} else if (!clearPending) {
						tickHandler.removeMessages(0); // stop any move timer until spawnFigure
						if (topRow > 0) {
							spawnFigure();
							// If the new figure is at least as tall as the free space and cannot
							// fall a single row, the round ends.
							if (shapeRows >= topRow && !canFallFurther()) {
								setMode(WIN);
							}
						} else {
							setMode(WIN);
						}
					}
				}
			}
		} else {
			redraw = true;
			// Clear cycle: marked tiles stay visible for about speedTable[5] ticks, then are
			// removed and the board is rescanned, so chained runs repeat the cycle.
			if (clearPending) {
				clearPhase = true;
				tickCounter++;
				if (tickCounter > speedTable[5]) {
					// erase marked tiles and move the tiles above them down
					removeMarkedTiles();
					scanMatches();
					tickCounter = 0;
				}
			} else {
				// No run is left after a removal, so the clear phase ends and the next figure
				// spawns.
				clearPhase = false;
				spawnFigure();
				setMode(RUNNING);
				placeFigureTiles();
			}
		}
	}

	/**
	 * Called when the figure can fall no further. It marks supported figure tiles by adding 100 to
	 * their grid values and spreads the marks through connected segments. Unmarked tiles remain a
	 * smaller falling figure. Returns true when the figure split and false when every tile is
	 * supported.
	 */
	private boolean splitUnsupportedTiles() {
		FlexiTetView.shadowTiles.clear();
		figureSplit = false;
		int fx = 0;
		int fy = 0;
		// Step 1: a column segment whose cell below is off the board or occupied gets its bottom
		// tile marked; fy - 1 is that bottom tile.
		for (int i = 1; i < projectedRows + 1; i++) {
			for (int j = 1; j < 3; j++) {
				if (projectedOffset[i][j] == 0) {
					break;
				}
				fy = figureRow + projectedOffset[i][j] + projectedLength[i][j] - 1;
				fx = figureColumn + projectedRows - i;
				if (fy > boardHeight - 1 || fx > boardWidth || tileGrid[fx][fy] > 0) {
					tileGrid[fx][fy - 1] += 100;
				}
			}
		}

		// Step 2 runs twice, so a mark can spread down, up and down again through the figure's
		// rows.
		for (int k = 1; k < 3; k++) {
			for (int i = 1; i < shapeRows + 1; i++) {
				for (int j = 1; j < 3; j++) {
					if (figureOffset[i][j] == 0) {
						break;
					}
					for (int m = 1; m < figureLength[i][j] + 1; m++) {
						fx = figureColumn + figureOffset[i][j] + m - 2;
						fy = figureRow + i - 1;
						// Any marked tile marks its whole row segment. The < 80 test keeps a tile
						// that already carries +100 from being raised again.
						if (tileGrid[fx][fy] >= 100) {
							for (int p = 1; p < figureLength[i][j] + 1; p++) {
								fx = figureColumn + figureOffset[i][j] + p - 2;
								fy = figureRow + i - 1;
								if (tileGrid[fx][fy] < 80) {
									tileGrid[fx][fy] += 100;
								}
							}
							break;
						}
					}
				}
			}
			// spread the marks to overlapping segments of the row below
			for (int i = 1; i < shapeRows; i++) {
				for (int j = 1; j < 3; j++) {
					if (figureOffset[i][j] == 0) {
						break;
					}
					fx = figureColumn + figureOffset[i][j] - 1;
					fy = figureRow + i - 1;
					if (tileGrid[fx][fy] >= 100) {
						for (int kx = 1; kx < 3; kx++) {
							// Segments connect when their column ranges overlap or meet
							// diagonally: [a, b] and [c, d] touch when a - 1 <= d and b + 1 >= c.
							// Only a segment's first tile is tested, because marks cover whole
							// segments.
							if (figureOffset[i + 1][kx] != 0
									&& figureOffset[i][j] - 1 <= figureOffset[i + 1][kx] + figureLength[i + 1][kx] - 1
									&& figureOffset[i][j] + figureLength[i][j] >= figureOffset[i + 1][kx]) {
								for (int m = 1; m < figureLength[i + 1][kx] + 1; m++) {
									fx = figureColumn + figureOffset[i + 1][kx] + m - 2;
									fy = figureRow + i;
									if (tileGrid[fx][fy] < 80) {
										tileGrid[fx][fy] += 100;
									}
								}
							}
						}
					}
				}
			}
			// spread the marks to overlapping segments of the row above
			for (int i = shapeRows; i > 1; i--) {
				for (int j = 1; j < 3; j++) {
					if (figureOffset[i][j] == 0) {
						break;
					}
					fx = figureColumn + figureOffset[i][j] - 1;
					fy = figureRow + i - 1;
					if (tileGrid[fx][fy] >= 100) {
						for (int kx = 1; kx < 3; kx++) {
							if (figureOffset[i - 1][kx] != 0
									&& figureOffset[i][j] - 1 <= figureOffset[i - 1][kx] + figureLength[i - 1][kx] - 1
									&& figureOffset[i][j] + figureLength[i][j] >= figureOffset[i - 1][kx]) {
								for (int m = 1; m < figureLength[i - 1][kx] + 1; m++) {
									fx = figureColumn + figureOffset[i - 1][kx] + m - 2;
									fy = figureRow + i - 2;
									if (tileGrid[fx][fy] < 80) {
										tileGrid[fx][fy] += 100;
									}
								}
							}
						}
					}
				}
			}
		}
		// Step 3: column segments whose top tile is marked leave the projection, so only the
		// unsupported part remains, and a lone second segment moves into slot 1.
		for (int i = 1; i < projectedRows + 1; i++) {
			int j = 1;
			for (; j < 3; j++) {
				if (projectedOffset[i][j] == 0) {
					break;
				}
				fx = figureColumn + projectedRows - i;
				fy = figureRow + projectedOffset[i][j] - 1;
				if (tileGrid[fx][fy] >= 100) {
					projectedOffset[i][j] = 0;
					projectedLength[i][j] = 0;
				}
			}
			if (j >= 3 && projectedOffset[i][1] == 0 && projectedOffset[i][2] > 0) {
				projectedOffset[i][1] = projectedOffset[i][2];
				projectedLength[i][1] = projectedLength[i][2];
				projectedOffset[i][2] = 0;
				projectedLength[i][2] = 0;
			}
		}
		// Step 4: the marks come off the grid and the supported cells are collected.
		ArrayList<Cell> fragFigure = new ArrayList<Cell>();
		Iterator<Cell> iter2 = FlexiTetView.figureTiles.iterator();
		while (iter2.hasNext()) {
			Cell figureCell = iter2.next();
			if (tileGrid[figureCell.x][figureCell.y] >= 100) {
				tileGrid[figureCell.x][figureCell.y] = tileGrid[figureCell.x][figureCell.y] - 100;
				fragFigure.add(figureCell);
			}
		}
		// If any tile is unsupported, the supported cells leave figureTiles and stay as board
		// tiles, and the figure arrays are rebuilt from the reduced projection.
		if (fragFigure.size() != FlexiTetView.figureTiles.size()) {
			Iterator<Cell> iter3 = fragFigure.iterator();
			while (iter3.hasNext()) {
				Cell fragCell = iter3.next();
				FlexiTetView.figureTiles.remove(fragCell);
			}
			// Empty projected rows are the figure's empty leftmost columns, so trimming them and
			// adding shiftAmount keeps the remaining tiles where they are on screen.
			trimFigure();
			figureColumn = figureColumn + shiftAmount;
			// Four quarter turns through the projection bring the remaining shape back to its
			// original orientation. After the first turn, trimFigure strips what are now the
			// original empty top rows, and figureRow moves down by the same count.
			for (int k = 1; k < 5; k++) {
				for (int i = 1; i < projectedRows + 1; i++) {
					for (int j = 1; j < 3; j++) {
						figureOffset[i][j] = projectedOffset[i][j];
						figureLength[i][j] = projectedLength[i][j];
					}
				}
				int saveRows = projectedRows;
				projectedRows = shapeRows;
				shapeRows = saveRows;
				computeFigureLayout();
				if (k == 1) {
					trimFigure();
					figureRow = figureRow + shiftAmount;
				}
			}
			computeFigureLayout();
			// figureSplit lets liftFigure work even with rotateOnTap off and blocks
			// swapNextFigure; boardChanged false blocks cycleTileColors until the next move.
			figureSplit = true;
			boardChanged = false;
			liftCount = 0;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops empty projected rows at both ends and renumbers the rest from 1. shiftAmount counts
	 * the empty rows after the last used one, which are the figure's leftmost columns. For
	 * example, projectedRows 3 with only row 2 used gives r0 = rN = 2, projectedRows 1 and
	 * shiftAmount 1.
	 */
	private void trimFigure() {
		int r0 = 0;
		int rN = 0;
		for (int i = 1; i < projectedRows + 1; i++) {
			if (projectedOffset[i][1] > 0) {
				r0 = i;
				break;
			}
		}
		for (int j = projectedRows; j > 0; j--) {
			if (projectedOffset[j][1] > 0) {
				rN = j;
				break;
			}
		}
		int squeeze = rN + 1 - r0;
		shiftAmount = projectedRows - rN;
		if (projectedRows != squeeze) {
			projectedRows = squeeze;
			for (int j = 1; j < projectedRows + 1; j++) {
				for (int k = 1; k < 3; k++) {
					projectedOffset[j][k] = projectedOffset[r0 + j - 1][k];
					projectedLength[j][k] = projectedLength[r0 + j - 1][k];
				}
			}
		}
	}

	/**
	 * True when the cell under every column segment is on the board and either empty or shadow.
	 */
	private boolean canFallFurther() {
		int testRow = 0;
		int testColumn = 0;
		for (int i = 1; i < projectedRows + 1; i++) {
			for (int j = 1; j < 3; j++) {
				if (projectedOffset[i][j] == 0) {
					break;
				}
				// Projected row i stands for figure column projectedRows - i, and testRow is the
				// row just below that column's run.
				testColumn = figureColumn + projectedRows - i;
				testRow = figureRow + projectedOffset[i][j] + projectedLength[i][j] - 1;
				if (testRow > boardHeight - 1) {
					return false;
				} else {
					if (tileGrid[testColumn][testRow] > 0 && tileGrid[testColumn][testRow] != 10) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Shifts the figure one column left when the cell just left of every row segment's first tile
	 * is empty, shadow or the figure's own. boardChanged is set even when the move is refused,
	 * which re-enables color cycling.
	 */
	private boolean moveLeft() {
		boardChanged = true;
		if (figureColumn < 1) {
			return false;
		}
		int q = 0;
		int r = 0;
		for (int i = 1; i < shapeRows + 1; i++) {
			for (int j = 1; j < 3; j++) {
				if (figureOffset[i][j] == 0) {
					break;
				}
				// The offset is 1-based, so figureColumn + offset - 2 is the column left of the
				// segment.
				q = figureColumn + figureOffset[i][j] - 2;
				r = figureRow + i - 1;
				if (tileGrid[q][r] <= 0 || isFigureCell(q, r) || tileGrid[q][r] == 10) {
					continue;
				} else {
					return false;
				}
			}
		}
		figureColumn = figureColumn - 1;
		playSoundEffect(SoundEffects.MOVE);
		needsRedraw = true;
		return true;
	}

	/**
	 * Moves the current figure one column to the right if possible.
	 */
	private boolean moveRight() {
		boardChanged = true;
		// The figure spans projectedRows columns, so the last allowed figureColumn is boardWidth -
		// projectedRows; for example, width 10 and a 3-wide figure stop at 7.
		if (figureColumn + projectedRows + 1 > boardWidth) {
			return false;
		}
		int q = 0;
		int r = 0;
		for (int i = 1; i < shapeRows + 1; i++) {
			for (int j = 1; j < 3; j++) {
				if (figureOffset[i][j] == 0) {
					break;
				}
				// The cell just right of the segment's last tile.
				q = figureColumn + figureOffset[i][j] + figureLength[i][j] - 1;
				r = figureRow + i - 1;
				if (tileGrid[q][r] <= 0 || isFigureCell(q, r) || tileGrid[q][r] == 10) {
					continue;
				} else {
					return false;
				}
			}
		}
		figureColumn = figureColumn + 1;
		playSoundEffect(SoundEffects.MOVE);
		needsRedraw = true;
		return true;
	}

	/**
	 * Drops the current figure as far as it can go.
	 */
	private boolean hardDrop() {
		// Moves the figure straight to the row found by the same scan getShadowBaseRow uses; the
		// next tick repaints it there. It returns true in every case.
		needsRedraw = true;
		playSoundEffect(SoundEffects.DROP);
		int testColumn = 0;
		int testRow = 0;
		for (int i = figureRow; i < boardHeight - shapeRows; i++) {
			for (int j = 1; j < projectedRows + 1; j++) {
				for (int k = 1; k < 3; k++) {
					if (projectedLength[j][k] == 0) {
						break;
					}
					testColumn = figureColumn + projectedRows - j;
					testRow = i + projectedOffset[j][k] + projectedLength[j][k] - 1;
					if (tileGrid[testColumn][testRow] > 0 && tileGrid[testColumn][testRow] != 10
							&& !isFigureCell(testColumn, testRow)) {
						figureRow = i;
						return true;
					}
				}
			}
		}
		figureRow = boardHeight - shapeRows;
		return true;
	}

	/**
	 * Moves the current figure up the screen.
	 */
	private boolean liftFigure() {
		// Raises the figure up to ten rows, one row at a time. It is allowed three times per
		// figure, and only while rotateOnTap is on or the figure has split.
		boardChanged = true;
		if (figureRow == 0) {
			return false;
		} else if (!rotateOnTap && !figureSplit) {
			return false;
		}
		liftCount = liftCount + 1;
		if (liftCount <= 3) {
			if (soundLevel == 1) {
				playSoundEffect(SoundEffects.LIFT);
			}
			for (int n = 1; n < 11; n++) {
				for (int i = 1; i < projectedRows + 1; i++) {
					for (int j = 1; j < 3; j++) {
						if (projectedLength[i][j] == 0) {
							break;
						}
						int qx = figureColumn + projectedRows - i;
						// qy is the cell above the segment's top tile. Any nonzero value except
						// the figure's own cells blocks the lift, the shadow included.
						int qy = figureRow + projectedOffset[i][j] - 2;
						if (qy < 0) {
							// When blocked part way, the rows already gained are kept and false is
							// returned.
							return false;
						}
						if (isFigureCell(qx, qy)) {
							continue;
						}
						if (tileGrid[qx][qy] > 0) {
							return false;
						}
					}
				}
				if (figureRow > 0) {
					needsRedraw = true;
					figureRow = figureRow - 1;
				}
			}
			needsRedraw = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cycles the colors of the tiles in the current figure.
	 */
	private boolean cycleTileColors() {
		// Rotates the first tileCount colors by one step, so [R, G, B] becomes [G, B, R]. It is
		// refused in oneTileMode, and after a split until the next move attempt sets boardChanged.
		int n = 0;
		boolean success = false;
		if (FlexiTetView.oneTileMode) {
			success = false;
		} else if (boardChanged) {
			if (soundLevel == 1) {
				playSoundEffect(SoundEffects.CYCLE);
			}
			n = figureColors[0];
			for (int k = 0; k < tileCount - 1; k++) {
				figureColors[k] = figureColors[k + 1];
			}
			figureColors[tileCount - 1] = n;
			needsRedraw = true;
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Turns the figure a quarter turn, using the projection as the new shape. The new box is
	 * centered on the old one and clamped to the board, and every cell in it must be free of board
	 * tiles. Then the shape is committed, the row and column counts swap, a new projection is
	 * computed, and the colors are reordered to stay on their tiles.
	 */
	private boolean rotateFigure() {
		// rotates the figure if possible
		boardChanged = true;
		// For a 1x3 bar at row 5, column 3: testRow = 5 + 0 - 1 = 4 and testColumn = 3 + 1 - 0 =
		// 4, a column at column 4 in rows 4..6 that pivots on the middle tile.
		int testRow = figureRow + shapeRows / 2 - projectedRows / 2;
		int testColumn = figureColumn + projectedRows / 2 - shapeRows / 2;
		if (testRow < 0) {
			testRow = 0;
		}
		if (projectedRows + testRow > boardHeight) {
			testRow = boardHeight - projectedRows;
		}
		if (testColumn <= 0) {
			testColumn = 0;
		}
		if (shapeRows + testColumn > boardWidth - 1) {
			testColumn = boardWidth - shapeRows;
		}
		// inspect the board before committing to the move
		for (int i = 1; i < projectedRows + 1; i++) {
			for (int j = 1; j < shapeRows + 1; j++) {
				int vx = testColumn + j - 1;
				int vy = testRow + i - 1;
				if (tileGrid[vx][vy] > 0 && tileGrid[vx][vy] != 10 && !isFigureCell(vx, vy)) {
					return false;
				}
			}
		}
		// A one-row figure four columns wide also needs the cell under its second column to be on
		// the board and free.
		if (shapeRows == 1 && projectedRows == 4) {
			int qx = figureColumn + 1;
			int qy = figureRow + shapeRows;
			if (qx > boardWidth - 1 || qy > boardHeight - 1) {
				return false;
			} else if (tileGrid[qx][qy] > 0 && tileGrid[qx][qy] != 10 && !isFigureCell(qx, qy)) {
				return false;
			}
		}
		// move is OK so commit and copy projection to figure
		for (int i = 1; i < projectedRows + 1; i++) {
			for (int j = 1; j < 3; j++) {
				figureOffset[i][j] = projectedOffset[i][j];
				figureLength[i][j] = projectedLength[i][j];
			}
		}
		figureColumn = testColumn;
		figureRow = testRow;
		// and calculate the new figure projection
		int saveRows = projectedRows;
		projectedRows = shapeRows;
		shapeRows = saveRows;
		computeFigureLayout();
		if (FlexiTetView.oneTileMode) {
			needsRedraw = true;
			playSoundEffect(SoundEffects.ROTATE);
			return true;
		}
		// figure out how to change the relationship of the tile colors
		int n = figureColors[0];
		// A new one-column figure comes from a row whose rightmost tile now sits on top, so the
		// first and last colors swap to follow the reading order. A column turning into a row
		// keeps its order and needs no change.
		if (projectedRows < 2) {
			// exchange color values for one or other color in the horizontal
			// figure base
			if (tileCount == 3) {
				figureColors[0] = figureColors[2];
				figureColors[2] = n;
			} else if (tileCount == 2) {
				figureColors[0] = figureColors[1];
				figureColors[1] = n;
			}
		} else if (projectedRows < 2 || shapeRows < 2) {
			// skip everything
		} else if (figureOffset[1][1] > 1 && tileCount == 2) {
			// change value of single tile in vertical figure base
			figureColors[0] = figureColors[1];
			// A two-tile figure whose new top tile starts right of column 1 swaps its two colors.
			figureColors[1] = n;
		} else if (figureOffset[1][1] == 1 && tileCount == 3 && figureLength[1][1] == 2) {
			// Three-tile figures whose top row is two tiles from column 1 either rotate all three
			// colors or swap the lower two, depending on where the second row starts.
			if (figureOffset[2][1] == 1) {
				figureColors[0] = figureColors[1];
				figureColors[1] = figureColors[2];
				figureColors[2] = n;
			} else {
				// exchange bottom tile with middle
				n = figureColors[1];
				figureColors[1] = figureColors[2];
				figureColors[2] = n;
			}
		} else if (figureLength[1][1] == 1 && tileCount == 3) {
			if (figureOffset[1][1] == 1) {
				figureColors[0] = figureColors[1];
				figureColors[1] = n;
			} else {
				n = figureColors[1];
				figureColors[1] = figureColors[0];
				figureColors[0] = figureColors[2];
				figureColors[2] = n;
			}
		}
		needsRedraw = true;
		playSoundEffect(SoundEffects.ROTATE);
		return true;
	}

	/**
	 * Loads drawables by tileSetIndex. Values 1..9 are the colors, 11..18 cover the values
	 * scanMatches marks (color + 10), and value 10 ends as the shadow image whatever the set. An
	 * unknown index loads only the shadow.
	 */
	private void setTileSet(int variant) {
		switch (tileSetIndex) {
			case 0:
				loadBorderTile(12, resources.getDrawable(R.drawable.greengl));
				loadTile(1, resources.getDrawable(R.drawable.greengl));
				loadTile(2, resources.getDrawable(R.drawable.redgl));
				loadTile(3, resources.getDrawable(R.drawable.bluegl));
				loadTile(9, resources.getDrawable(R.drawable.whitegl));
				loadTile(4, resources.getDrawable(R.drawable.yellowgl));
				loadTile(7, resources.getDrawable(R.drawable.orangegl));
				loadTile(8, resources.getDrawable(R.drawable.pinkgl));
				loadTile(5, resources.getDrawable(R.drawable.lightbluegl));
				loadTile(6, resources.getDrawable(R.drawable.violetgl));
				loadTile(10, resources.getDrawable(R.drawable.redlampb));
				loadTile(11, resources.getDrawable(R.drawable.greengls));
				loadTile(12, resources.getDrawable(R.drawable.redgls));
				loadTile(13, resources.getDrawable(R.drawable.bluegls));
				loadTile(14, resources.getDrawable(R.drawable.yellowgls));
				loadTile(18, resources.getDrawable(R.drawable.pinkgls));
				loadTile(15, resources.getDrawable(R.drawable.lightbluegls));
				loadTile(17, resources.getDrawable(R.drawable.orangegls));
				loadTile(16, resources.getDrawable(R.drawable.violetgls));
				break;
			case 1:
				loadBorderTile(12, resources.getDrawable(R.drawable.border));
				loadTile(1, resources.getDrawable(R.drawable.greena));
				loadTile(2, resources.getDrawable(R.drawable.reda));
				loadTile(3, resources.getDrawable(R.drawable.bluea));
				loadTile(9, resources.getDrawable(R.drawable.whitea));
				loadTile(4, resources.getDrawable(R.drawable.yellowa));
				loadTile(7, resources.getDrawable(R.drawable.orangea));
				loadTile(8, resources.getDrawable(R.drawable.pinka));
				loadTile(5, resources.getDrawable(R.drawable.lightbluea));
				loadTile(6, resources.getDrawable(R.drawable.violeta));
				loadTile(10, resources.getDrawable(R.drawable.redlampb));
				loadTile(11, resources.getDrawable(R.drawable.greenas));
				loadTile(12, resources.getDrawable(R.drawable.redas));
				loadTile(13, resources.getDrawable(R.drawable.blueas));
				loadTile(14, resources.getDrawable(R.drawable.yellowas));
				loadTile(15, resources.getDrawable(R.drawable.lightblueas));
				loadTile(18, resources.getDrawable(R.drawable.pinkas));
				loadTile(17, resources.getDrawable(R.drawable.orangeas));
				loadTile(16, resources.getDrawable(R.drawable.violetas));
				break;
			case 2:
				loadBorderTile(12, resources.getDrawable(R.drawable.greengl));
				loadTile(1, resources.getDrawable(R.drawable.greeng));
				loadTile(2, resources.getDrawable(R.drawable.redg));
				loadTile(3, resources.getDrawable(R.drawable.blueg));
				loadTile(9, resources.getDrawable(R.drawable.whiteg));
				loadTile(4, resources.getDrawable(R.drawable.yellowg));
				loadTile(7, resources.getDrawable(R.drawable.orangeg));
				loadTile(8, resources.getDrawable(R.drawable.pinkg));
				loadTile(5, resources.getDrawable(R.drawable.lightblueg));
				loadTile(6, resources.getDrawable(R.drawable.violetg));
				loadTile(10, resources.getDrawable(R.drawable.redlampb));
				loadTile(11, resources.getDrawable(R.drawable.greengs));
				loadTile(12, resources.getDrawable(R.drawable.redgs));
				loadTile(13, resources.getDrawable(R.drawable.bluegs));
				loadTile(14, resources.getDrawable(R.drawable.yellowgs));
				loadTile(15, resources.getDrawable(R.drawable.lightbluegs));
				loadTile(18, resources.getDrawable(R.drawable.pinkgs));
				loadTile(17, resources.getDrawable(R.drawable.orangegs));
				loadTile(16, resources.getDrawable(R.drawable.violetgs));
				break;
			case 3:
				loadBorderTile(12, resources.getDrawable(R.drawable.border));
				loadTile(1, resources.getDrawable(R.drawable.greenp));
				loadTile(2, resources.getDrawable(R.drawable.redp));
				loadTile(3, resources.getDrawable(R.drawable.bluep));
				loadTile(9, resources.getDrawable(R.drawable.orangep));
				loadTile(4, resources.getDrawable(R.drawable.yellowp));
				loadTile(7, resources.getDrawable(R.drawable.orangep));
				loadTile(8, resources.getDrawable(R.drawable.pinkp));
				loadTile(5, resources.getDrawable(R.drawable.lightbluep));
				loadTile(6, resources.getDrawable(R.drawable.violetp));
				loadTile(10, resources.getDrawable(R.drawable.redlampm));
				loadTile(11, resources.getDrawable(R.drawable.greenps));
				loadTile(12, resources.getDrawable(R.drawable.redps));
				loadTile(13, resources.getDrawable(R.drawable.blueps));
				loadTile(14, resources.getDrawable(R.drawable.yellowps));
				loadTile(15, resources.getDrawable(R.drawable.lightblueps));
				loadTile(18, resources.getDrawable(R.drawable.pinkps));
				loadTile(17, resources.getDrawable(R.drawable.orangeps));
				loadTile(16, resources.getDrawable(R.drawable.violetps));
				break;
			default:
				break;
		}
		loadTile(10, resources.getDrawable(R.drawable.shadow));
	}

	/**
	 * Exchanges the falling figure with the preview at the current column. It is refused after a
	 * split, and when the stack top lies within the preview's height below figureRow. As in
	 * spawnFigure, the preview is loaded and drawn first and the falling figure last, because both
	 * use the same figure arrays.
	 */
	private void swapNextFigure() {
		boardChanged = true;
		if (figureSplit || (topRow < figureRow + previewHeight && topRow > 0)) {
			return;
		}
		// check if offset is too big to fit
		if (figureColumn + previewWidth > boardWidth) {
			// For example, on 10 columns a figure at column 8 swapped with a 3-wide preview moves
			// to column 7.
			figureColumn = boardWidth - previewWidth;
		}

		swapped = true;
		redraw = true;
		playMusic(R.raw.fleximino_music);
		Iterator<Cell> iter1 = FlexiTetView.figureTiles.iterator();
		while (iter1.hasNext()) {
			// erase the figure
			Cell tile = iter1.next();
			setTile(0, tile.x, tile.y);
		}
		Iterator<Cell> iter2 = FlexiTetView.shadowTiles.iterator();
		while (iter2.hasNext()) {
			// erase the shadow
			Cell tile = iter2.next();
			setTile(0, tile.x, tile.y);
		}

		FlexiTetView.figureTiles.clear();
		FlexiTetView.shadowTiles.clear();

		// swap the figure's and the preview's pattern
		int tempPattern = figurePattern;
		figurePattern = previewPattern;
		previewPattern = tempPattern;

		// swap the figure's and the preview's colors
		int colorTemp = singleColor;
		if (FlexiTetView.oneTileMode) {
			singleColor = singleNextColor;
			singleNextColor = colorTemp;
		} else {
			for (int k = 0; k < 3; k++) {
				int tempColor = figureColors[k];
				figureColors[k] = previewColors[k];
				previewColors[k] = tempColor;
			}
		}

		loadLevelPattern(levelPatterns[previewPattern]);
		previewWidth = projectedRows;
		previewHeight = shapeRows;
		placeNextTiles();
		loadLevelPattern(levelPatterns[figurePattern]);
		placeFigureTiles();
		if (FlexiTetView.soundLevel == 1) {
			playSoundEffect(SoundEffects.SWAP);
		}
	}

	/**
	 * Builds the projection. Projected row projectedRows - k + 1 holds up to two vertical runs
	 * covering figure column k, each given as its starting figure row and its row count. Read as
	 * rows, this is the figure turned a quarter turn with its rightmost column on top; read as
	 * columns, it gives the vertical extents the fall and shadow tests need. For example, "13001"
	 * yields three projected rows each holding (1, 1).
	 */
	private void computeFigureLayout() {
		// Projects the next rotation of the figure as specified in the current
		// pattern
		parseError = 0;
		for (int k = 1; k < projectedRows + 1; k++) {
			int row = projectedRows - k + 1;
			int p = 1;
			for (int n = 1; n < 3; n++) {
				projectedOffset[row][n] = 0;
				projectedLength[row][n] = 0; // pre-clear the array
				// find the first figure row that covers column k
				while (p < shapeRows + 1 && projectedOffset[row][n] == 0) {
					if ((figureOffset[p][1] <= k && figureOffset[p][1] + figureLength[p][1] - 1 >= k)
							|| (figureOffset[p][2] != 0 && figureOffset[p][2] <= k
									&& figureOffset[p][2] + figureLength[p][2] - 1 >= k)) {
						projectedOffset[row][n] = p;
					}
					p++;
				}
				// No run covers the column any more; when the first slot finds nothing, the second
				// is cleared as well.
				if (projectedOffset[row][n] == 0) {
					if (n == 1) { // change second to invalid too
						projectedOffset[row][2] = 0;
						projectedLength[row][2] = 0;
					}
					break;
				}
				// extend the section while the following rows still cover column k
				while (p < shapeRows + 1
						&& ((figureOffset[p][1] - 1 < k && figureOffset[p][1] + figureLength[p][1] > k)
								|| (figureOffset[p][2] != 0 && figureOffset[p][2] - 1 < k
										&& figureOffset[p][2] + figureLength[p][2] > k))) {
					p++;
				}
				projectedLength[row][n] = p - projectedOffset[row][n];
				// Reaching the last figure row while filling slot 1 leaves no room for a second
				// run.
				if (p >= shapeRows + 1 && n == 1) { // change second to invalid too
					projectedOffset[row][2] = 0;
					projectedLength[row][2] = 0;
					break;
				}
			}
		}
	}

	/**
	 * Rebuilds figureTiles in row order, left to right, and paints tile c with figureColors[c], so
	 * colors follow that reading order. The shadow is drawn first so the figure paints over it
	 * where they overlap. tileCount ends as the figure's tile count.
	 */
	private void placeFigureTiles() {
		tileCount = 0;
		int i = 0;
		int j = 0;
		int k = 0;
		if (FlexiTetView.showShadow) {
			placeShadowTiles();
		}
		int x = 0;
		int y = 0;
		Iterator<Cell> iter1 = FlexiTetView.figureTiles.iterator();
		while (iter1.hasNext()) {
			// erase the figure
			Cell tile = iter1.next();
			setTile(0, tile.x, tile.y);
		}
		FlexiTetView.figureTiles.clear();
		for (i = 1; i < shapeRows + 1; i++) {
			for (j = 1; j < 3; j++) {
				for (k = 1; k < figureLength[i][j] + 1; k++) {
					x = boardOffsetX + figureColumn + (figureOffset[i][j] - 1) + (k - 1);
					y = boardOffsetY + figureRow + (i - 1);
					Cell tile = new Cell(this, x, y);
					FlexiTetView.figureTiles.add(tile);
				}
				// The sum of segment lengths; for example, "13001" gives 3.
				tileCount = tileCount + figureLength[i][j];
			}
		}
		int c = 0;
		Iterator<Cell> iter2 = FlexiTetView.figureTiles.iterator();
		while (iter2.hasNext()) {
			Cell figureCell = iter2.next();
			if (FlexiTetView.oneTileMode) {
				setTile(singleColor, figureCell.x, figureCell.y);
			} else {
				setTile(figureColors[c], figureCell.x, figureCell.y);
			}
			c++;
		}
	}

	/**
	 * Redraws the landing preview: the old shadow cells are emptied and the figure's shape is
	 * painted with value 10 at the landing row. The landing row can be found before the erase
	 * because the scan ignores value 10.
	 */
	private void placeShadowTiles() {
		// build shadow piece
		int shadowRow = getShadowBaseRow(); // always at or below the figureRow
		Iterator<Cell> iter1 = FlexiTetView.shadowTiles.iterator();
		while (iter1.hasNext()) {
			// erase the shadow
			Cell tile = iter1.next();
			setTile(0, tile.x, tile.y);
		}
		FlexiTetView.shadowTiles.clear();
		int i = 0;
		int j = 0;
		int k = 0;
		int x = 0;
		int y = 0;
		for (i = 1; i < shapeRows + 1; i++) {
			for (j = 1; j < 3; j++) {
				for (k = 1; k < figureLength[i][j] + 1; k++) {
					x = boardOffsetX + figureColumn + (figureOffset[i][j] - 1) + (k - 1);
					y = boardOffsetY + shadowRow + (i - 1);
					Cell tile = new Cell(this, x, y);
					FlexiTetView.shadowTiles.add(tile);
				}
			}
		}
		Iterator<Cell> iter2 = FlexiTetView.shadowTiles.iterator();
		while (iter2.hasNext()) {
			Cell shadowCell = iter2.next();
			setTile(10, shadowCell.x, shadowCell.y);
		}
	}

	/**
	 * Draws the shape currently in the figure arrays into the preview grid, in the same reading
	 * order as placeFigureTiles, so callers load the preview pattern first.
	 */
	private void placeNextTiles() {
		int y = 0;
		int x = 0;
		Iterator<Cell> iter1 = this.nextTiles.iterator();
		while (iter1.hasNext()) {
			// erase the next figure
			Cell tile = iter1.next();
			setNextTile(0, tile.x, tile.y);
		}
		this.nextTiles.clear();
		for (int j = 1; j < shapeRows + 1; j++) {
			for (int k = 1; k < 3; k++) {
				for (int m = 1; m < figureLength[j][k] + 1; m++) {
					x = figureOffset[j][k] - 1 + (m - 1);
					y = j - 1;
					Cell tile = new Cell(this, x, y);
					this.nextTiles.add(tile);
				}
			}
		}
		int p = 0;
		Iterator<Cell> iter2 = this.nextTiles.iterator();
		while (iter2.hasNext()) {
			Cell nextTile = iter2.next();
			if (FlexiTetView.oneTileMode) {
				setNextTile(singleNextColor, nextTile.x, nextTile.y);
			} else {
				setNextTile(previewColors[p], nextTile.x, nextTile.y);
			}
			p++;
		}
	}

	/**
	 * Marks every run of at least minRunLength equal colors, horizontal, vertical or diagonal,
	 * from topRow down, by adding 10 to its tiles. A tile already at 10 or more is not raised
	 * again, and the vertical and diagonal scans subtract 10 before comparing, so one tile can
	 * join runs in several directions. Each run counts as one line for score, speed and penalties.
	 */
	private void scanMatches() {
		int myColor = 0;
		int previousColor = 0;
		int runCount = 0;
		int markedCount = 0;
		int lastIndex = 0;
		topRow = getTopLine();
		clearPending = false;
		int horzCount = minRunLength;
		int vertCount = minRunLength;
		int diagCount = minRunLength;
		int lines = 0;
		// horizontal runs
		for (int row = topRow; row < boardHeight; row++) {
			previousColor = this.tileGrid[0][row]; // leftmost square on the board
			runCount = 1; // length of run of previousColor
			for (int col = 1; col < boardWidth; col++) {
				myColor = this.tileGrid[col][row];
				if (myColor != previousColor) {
					// mark a horizontal line segment if runCount long enough
					if (runCount >= horzCount && previousColor > 0) {
						lines = lines + 1;
						clearPending = true;
						for (int k = col - runCount; k < col; k++) {
							if (tileGrid[k][row] < 10) {
								tileGrid[k][row] = tileGrid[k][row] + 10;
							}
							markedCount = markedCount + 1;
						}
					}
					previousColor = tileGrid[col][row];
					runCount = 0;
				}
				runCount++;
			}
			// always check the final run
			if (runCount >= horzCount && previousColor > 0) {
				lines = lines + 1;
				clearPending = true;
				for (int col = boardWidth - runCount; col < boardWidth; col++) {
					if (tileGrid[col][row] < 10) {
						tileGrid[col][row] = tileGrid[col][row] + 10;
					}
					markedCount = markedCount + 1;
				}
			}
			lastIndex = row;
		}
		// vertical runs (marked tiles have 10 added)
		if (topRow + horzCount <= boardHeight) {
			for (int col = 0; col < boardWidth; col++) {
				lastIndex = topRow;
				previousColor = this.tileGrid[col][lastIndex];
				if (previousColor > 10) {
					previousColor -= 10;
				}
				runCount = 1;
				for (int row = topRow + 1; row < boardHeight; row++) {
					myColor = this.tileGrid[col][row];
					if (myColor > 10) {
						myColor -= 10;
					}
					if (myColor != previousColor) {
						if (runCount >= vertCount && previousColor > 0) {
							lines = lines + 1;
							clearPending = true;
							for (int k = row - runCount; k < row; k++) {
								if (tileGrid[col][k] < 10) {
									tileGrid[col][k] = tileGrid[col][k] + 10;
								}
								markedCount = markedCount + 1;
							}
						}
						previousColor = myColor;
						runCount = 0;
					}
					runCount++;
				}
				if (runCount >= vertCount && previousColor > 0) {
					lines = lines + 1;
					clearPending = true;
					for (int k = boardHeight - runCount; k < boardHeight; k++) {
						if (tileGrid[col][k] < 10) {
							tileGrid[col][k] = tileGrid[col][k] + 10;
						}
						markedCount = markedCount + 1;
					}
				}
			}
		}
		// diagonals going down and right, starting on the top row
		if (topRow + diagCount <= boardHeight) {
			// Start columns stop where fewer than diagCount cells remain to the right.
			for (int startCol = 0; startCol < boardWidth - diagCount + 1; startCol++) {
				previousColor = this.tileGrid[startCol][topRow];
				if (previousColor > 10) {
					previousColor -= 10;
				}
				int row = topRow + 1;
				int col = startCol;
				runCount = 1;
				for (; row < boardHeight && col < boardWidth - 1; row++) {
					col++;
					myColor = this.tileGrid[col][row];
					if (myColor > 10) {
						myColor -= 10;
					}
					if (previousColor != myColor) {
						if (runCount >= diagCount && previousColor > 0) {
							lines = lines + 1;
							clearPending = true;
							// A run ending at the mismatch at (col, row) covered columns col -
							// runCount..col - 1 in the rows just above. For example, equal tiles
							// at (0,t), (1,t+1) and (2,t+2) followed by a different one at (3,t+3)
							// mark those three cells.
							int markRow = row - runCount - 1;
							for (int markCol = col - runCount; markCol < col; markCol++) {
								markRow++;
								if (tileGrid[markCol][markRow] < 10) {
									tileGrid[markCol][markRow] = tileGrid[markCol][markRow] + 10;
								}
								markedCount = markedCount + 1;
							}
						}
						previousColor = myColor;
						runCount = 0;
					}
					runCount++;
					lastIndex = row;
				}
				if (runCount >= diagCount && previousColor > 0) {
					lines = lines + 1;
					clearPending = true;
					int markRow = lastIndex - runCount;
					for (int markCol = col + 1 - runCount; markCol < col + 1; markCol++) {
						markRow++;
						if (tileGrid[markCol][markRow] < 10) {
							tileGrid[markCol][markRow] = tileGrid[markCol][markRow] + 10;
						}
						markedCount = markedCount + 1;
					}
				}
			}
		}
		// diagonals going down and left, starting on the top row
		if (topRow + diagCount <= boardHeight) {
			// Start columns run from the right edge down to diagCount - 1, the last column with
			// room for a full run to the left.
			for (int startCol = boardWidth - 1; startCol > diagCount - 2; startCol--) {
				previousColor = this.tileGrid[startCol][topRow];
				if (previousColor > 10) {
					previousColor -= 10;
				}
				int row = topRow + 1;
				int col = startCol;
				runCount = 1;
				for (; row < boardHeight && col > 0; row++) {
					col--;
					myColor = this.tileGrid[col][row];
					if (myColor > 10) {
						myColor -= 10;
					}
					if (previousColor != myColor) {
						if (runCount >= diagCount && previousColor > 0) {
							lines = lines + 1;
							clearPending = true;
							int markRow = row - runCount - 1;
							for (int markCol = col + runCount; markCol > col; markCol--) {
								markRow++;
								if (tileGrid[markCol][markRow] < 10) {
									tileGrid[markCol][markRow] = tileGrid[markCol][markRow] + 10;
								}
								markedCount = markedCount + 1;
							}
						}
						runCount = 0;
					}
					previousColor = myColor;
					runCount++;
					lastIndex = row;
				}
				if (runCount >= diagCount && previousColor > 0) {
					lines = lines + 1;
					clearPending = true;
					int markRow = lastIndex - runCount;
					for (int markCol = col - 1 + runCount; markCol > col - 1; markCol--) {
						markRow++;
						if (tileGrid[markCol][markRow] < 10) {
							tileGrid[markCol][markRow] = tileGrid[markCol][markRow] + 10;
						}
						markedCount = markedCount + 1;
					}
				}
			}
		}
		// diagonals going down and right, starting on the left column
		if (topRow + diagCount <= boardHeight) {
			// These diagonals start on the left edge below topRow, since those starting on topRow
			// were scanned above; start rows stop where fewer than diagCount rows remain.
			for (int startRow = topRow + 1; startRow < boardHeight - diagCount + 1; startRow++) {
				previousColor = this.tileGrid[0][startRow];
				if (previousColor > 10) {
					previousColor -= 10;
				}
				runCount = 1;
				int row = startRow;
				int lastCol = 0;
				int col = 1;
				while (col < boardWidth) {
					row++;
					if (row >= boardHeight) {
						break;
					}
					myColor = this.tileGrid[col][row];
					if (myColor > 10) {
						myColor -= 10;
					}
					if (previousColor != myColor) {
						if (runCount >= diagCount && previousColor > 0) {
							lines = lines + 1;
							clearPending = true;
							int markCol = col - runCount - 1;
							for (int markRow = row - runCount; markRow < row; markRow++) {
								markCol++;
								if (tileGrid[markCol][markRow] < 10) {
									tileGrid[markCol][markRow] = tileGrid[markCol][markRow] + 10;
								}
								markedCount = markedCount + 1;
							}
						}
						runCount = 0;
					}
					lastCol = col;
					col++;
					previousColor = myColor;
					runCount++;
				}
				row = startRow + lastCol + 1; // one past the last row scanned, at either edge
				if (runCount >= diagCount && previousColor > 0) {
					lines = lines + 1;
					clearPending = true;
					int markCol = lastCol - runCount;
					for (int markRow = row - runCount; markRow < row; markRow++) {
						markCol++;
						if (tileGrid[markCol][markRow] < 10) {
							tileGrid[markCol][markRow] = tileGrid[markCol][markRow] + 10;
						}
						markedCount = markedCount + 1;
					}
				}
			}
		}
		// diagonals going down and left, starting on the right column
		if (topRow + diagCount <= boardHeight) {
			for (int startRow = topRow + 1; startRow < boardHeight - diagCount + 1; startRow++) {
				int lastCol = boardWidth - 1;
				previousColor = this.tileGrid[lastCol][startRow];
				if (previousColor > 10) {
					previousColor -= 10;
				}
				int col = boardWidth - 2;
				runCount = 1;
				int row = startRow;
				while (col >= 0) {
					row++; // always go down
					if (row >= boardHeight) {
						break;
					}
					myColor = this.tileGrid[col][row];
					if (myColor > 10) {
						myColor -= 10;
					}
					if (previousColor != myColor) {
						if (runCount >= diagCount && previousColor > 0) {
							lines = lines + 1;
							clearPending = true;
							int markRow = row - runCount;
							int markCol = col + runCount + 1;
							while (markRow < row) {
								markCol--;
								if (tileGrid[markCol][markRow] < 10) {
									tileGrid[markCol][markRow] = tileGrid[markCol][markRow] + 10;
								}
								markRow++;
								markedCount = markedCount + 1;
							}
						}
						runCount = 0;
					}
					runCount++;
					lastCol = col;
					col--;
					previousColor = myColor;
				}
				row = startRow + boardWidth - lastCol; // one past the last row scanned, at either edge
				if (runCount >= diagCount && previousColor > 0) {
					lines = lines + 1;
					clearPending = true;
					int markCol = lastCol + runCount;
					int markRow = row - runCount;
					while (markRow < row) {
						markCol--;
						if (tileGrid[markCol][markRow] < 10) {
							tileGrid[markCol][markRow] = tileGrid[markCol][markRow] + 10;
						}
						markRow++;
						markedCount = markedCount + 1;
					}
				}
			}
		}
		if (lines > 0) {
			if (!FlexiTetView.singlePlayer) {
				// Each time penaltyThreshold lines gather, one penalty row is sent, and
				// penaltyPending makes the next spawn skip its board report.
				penaltyCounter += lines;
				if (penaltyCounter >= penaltyThreshold) {
					sendNetworkMessage("1" + "penalty_row");
					penaltyCounter = 0;
					linesSent += 1;
					penaltyPending = true;
				}
			}

			// increase speed of game every 'step' lines
			int step = 50 / FlexiTetView.minRunLength;
			int level1 = linesCleared / step;
			linesCleared += lines;
			int level2 = linesCleared / step;
			// Score per scan is level * 2 plus minRunLength * lines * colorCount divided by 4, or
			// by 2 with rotateOnTap off. For example, level 1, run length 3, one line and 5 colors
			// give 2 + 15/4 = 5, or 2 + 7 = 9.
			if (rotateOnTap) {
				score += level * 2;
				score += (FlexiTetView.minRunLength * lines * colorCount) / 4;
			} else {
				score += level * 2;
				score += (FlexiTetView.minRunLength * lines * colorCount) / 2;
			}
			if (linesCleared % step == 0 || level2 > level1) {
				level += 1;
				if (level > 10) {
					level = 10;
				}
				ticksPerMove = speedTable[level - 1];
			}
			if (soundLevel == 1) {
				playSoundEffect(SoundEffects.CLEAR);
			}
			clearPending = true;
		} else {
			clearPending = false;
		}
	}

	/**
	 * Deletes marked tiles (values 10 and up) column by column from the bottom and closes each gap
	 * by moving the cells above down. For example, with topRow 5, rows 9..5 holding A, marked,
	 * marked, B, C end as A, B, C in rows 9..7 with empty cells above.
	 */
	private void removeMarkedTiles() {
		int keeper = 0;
		int k = 0;
		for (int col = 0; col < boardWidth; col += 1) {
			for (int row = boardHeight - 1; row > topRow - 2; row--) {
				if (tileGrid[col][row] >= 10) {
					tileGrid[col][row] = 0;
					keeper = row - 1;

					k = 1;
					// k counts the consecutive marked cells in this block, which is how far the
					// cells above must fall.
					while (keeper >= 0 && tileGrid[col][keeper] >= 10) {
						tileGrid[col][keeper] = 0;
						keeper = keeper - 1;
						k += 1;
					}
					// Cells from above the block up to row topRow - 1 move down by k and leave
					// zeros behind.
					while (keeper > topRow - 2) {
						tileGrid[col][keeper + k] = tileGrid[col][keeper];
						tileGrid[col][keeper] = 0;
						keeper = keeper - 1;
					}
				}
			}
		}
	}

	/**
	 * Saves the current state as a bundle. This is used to recover state in the case of the activity being killed
	 * while paused by the system.
	 * 
	 * @return The state of the game to persist
	 */
	public Bundle saveState() {
		// Keeps only the preview cells, the figure cells, moveDelay and the score, under the keys
		// restoreState reads.
		Bundle data = new Bundle();
		data.putIntArray("mNextFigureTiles", this.toIntArray(this.nextTiles));
		data.putLong("mMoveDelay", moveDelay);
		data.putLong("mScore", score);
		data.putIntArray("mFigureTiles", this.toIntArray(FlexiTetView.figureTiles));
		return data;
	}

	/**
	 * Sets the game up according to the specified screen limits
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Fits the board to the new size and starts a new game. The tile size divides the height
		// among the rows plus six spare rows, is capped so 14 tiles fit across, and is rounded up
		// to an even number so half a tile is exact. For example, 600x1200 with 20 rows gives 1200
		// / 26 = 46, capped to 600 / 14 = 42.
		FlexiTetView.screenWidth = w;
		tileSize = (h / (yTileCount + 6));
		if (tileSize * 14 > w) {
			tileSize = (w / 14);
		}
		if ((tileSize % 2) == 1) {
			tileSize = tileSize + 1;
		}
		halfTileSize = tileSize / 2;
		threeQuarterTileSize = (tileSize * 3) / 4;
		yOffset = (tileSize * 3) + (tileSize / 2);
		tileSpacing = (tileSize * 3) / 7;
		if (FlexiTetView.singlePlayer) {
			// Single player centers xTileCount + 1 tiles and drops columns until the left margin
			// is at least half a tile.
			xOffset = ((w - (xTileCount + 1) * tileSize) / 2) + halfTileSize;
			while (xOffset < halfTileSize) {
				xTileCount = xTileCount - 1;
				xOffset = ((w - (xTileCount + 1) * tileSize) / 2) + halfTileSize;
			}
			boardWidth = xTileCount;
		} else {
			// Two-player games are forced to 8 columns, 5 colors and runs of 3, and leave
			// tileSpacing between tiles.
			if (xTileCount != 8) {
				xTileCount = 8;
				boardWidth = xTileCount;
			}
			if (FlexiTetView.colorCount != 5) {
				FlexiTetView.colorCount = 5;
			}
			if (FlexiTetView.minRunLength != 3) {
				FlexiTetView.minRunLength = 3;
			}
			xOffset = ((w - (xTileCount + 1) * (tileSize + tileSpacing)) / 2) + halfTileSize;
			while (xOffset < halfTileSize) {
				xTileCount = xTileCount - 1;
				xOffset = ((w - (xTileCount + 1) * (tileSize + tileSpacing)) / 2) + halfTileSize;
			}
			boardWidth = xTileCount;
		}
		xHalfTileCount = (tileSize * xTileCount) / halfTileSize;

		yHalfTileCount = (tileSize * yTileCount) / halfTileSize;
		// Both grids are reallocated at the final size, discarding any earlier board.
		tileGrid = new int[xTileCount][yTileCount];
		opponentGrid = new int[xTileCount][yTileCount];

		clearBoard();
		resetGameState();
		startNewGame();
		setMode(RUNNING);
		// update starts the timer loop, and in two-player mode the opponent is told that a game
		// began.
		update();
		if (!FlexiTetView.singlePlayer) {
			sendNetworkMessage("new_game");
		}

	}

	/**
	 * Game-over effect: the tile images spin and fade over random board cells, and are hidden
	 * once their animation ends.
	 */
	private void onGameOver() {
		// The 30 images share the 15 animation sets through r % 15. Each set is built once, with a
		// duration from 1000 to 2400 ms by its index, and each image is placed on a random board
		// cell.
		for (int r = 0; r < tileImages.length; r++) {
			int a = r % animationSets.length;
			if (animationSets[a] == null) {
				rotateAnimations[a] = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				fadeAnimations[a] = new AlphaAnimation(1, 0);
				animationSets[a] = new AnimationSet(true);
				animationSets[a].addAnimation(rotateAnimations[a]);
				animationSets[a].addAnimation(fadeAnimations[a]);
				animationSets[a].setDuration(1000 + a * 100);
			}
			tileImages[r].setX(xOffset + random.nextInt(boardWidth) * tileSize);
			tileImages[r].setY(yOffset + random.nextInt(boardHeight) * tileSize);
			// startNewGame sized them while the screen was being laid out
			tileImages[r].requestLayout();
			tileImages[r].startAnimation(animationSets[a]);
			// A view with a running animation is still drawn; it disappears when the animation ends.
			tileImages[r].setVisibility(View.INVISIBLE);
		}
	}

	public void playSoundEffect(int effect) {
		SoundEffects.play(effect);
	}

	/**
	 * Restores game state from the indicated Bundle. Typically called when the Activity is being restored after having
	 * been previously destroyed.
	 * 
	 * @param savedState
	 *            Bundle containing the game state
	 */
	public void restoreState(Bundle savedState) {
		// Pauses first, so play waits for the player to resume; the cell lists come back through
		// toCellList.
		setMode(PAUSE);

		nextTiles = toCellList(savedState.getIntArray("mNextFigureTiles"));
		moveDelay = savedState.getLong("mMoveDelay");
		score = savedState.getLong("mScore");
		FlexiTetView.figureTiles = toCellList(savedState.getIntArray("mFigureTiles"));
	}

	/**
	 * Gathers the user's name after a high score was achieved
	 */
	@SuppressLint("NewApi")
	public void showHighScoreDialog(final long completedScore) {
		// Only a score that earns a table entry opens the dialog. The OK button's look follows
		// buttonColor 0..6, and other values keep the layout's background and the previous
		// buttonResId; the touch listener receives the score, field and dialog.
		if (!isHighScoreEntry(completedScore)) {
			return;
		}
		final Dialog highScoreDialog = new Dialog(getContext());
		highScoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		highScoreDialog.setContentView(R.layout.custom_dialog);

		TextView textTitle = (TextView) highScoreDialog.findViewById(R.id.dilog_title);
		textTitle.setTypeface(typeface);
		textTitle.setTextColor(Color.YELLOW);

		TextView textPrompt = (TextView) highScoreDialog.findViewById(R.id.dilog_prompt);
		textPrompt.setTypeface(typeface);
		textPrompt.setTextColor(Color.YELLOW);

		final EditText nameEdit = (EditText) highScoreDialog.findViewById(R.id.dialog_edit);
		final Button okButton = (Button) highScoreDialog.findViewById(R.id.dialogButtonOK);

		buttonResIdAlt = R.drawable.button_green;
		if (buttonColor == 0) {
			buttonResId = R.drawable.button_orange;
			okButton.setBackgroundResource(R.drawable.button_orange);
		} else if (buttonColor == 1) {
			buttonResId = R.drawable.button_blue;
			okButton.setBackgroundResource(R.drawable.button_blue);
		} else if (buttonColor == 2) {
			buttonResId = R.drawable.button_green;
			buttonResIdAlt = R.drawable.button_blue;
			okButton.setBackgroundResource(R.drawable.button_green);
		} else if (buttonColor == 3) {
			buttonResId = R.drawable.button_violet;
			okButton.setBackgroundResource(R.drawable.button_violet);
		} else if (buttonColor == 4) {
			buttonResId = R.drawable.button_blue;
			okButton.setBackgroundResource(R.drawable.button_blue);
		} else if (buttonColor == 5) {
			buttonResId = R.drawable.button_blue;
			okButton.setBackgroundResource(R.drawable.button_blue);
		} else if (buttonColor == 6) {
			buttonResId = R.drawable.button_red;
			okButton.setBackgroundResource(R.drawable.button_red);
		}
		// With no opponent name, the player types a name; otherwise the field is hidden and the
		// welcome prompt shown.
		if ("".equals(opponentName)) {
			textTitle.setText(playerName + "!\n");
			nameEdit.setVisibility(View.VISIBLE);
			textPrompt.setText(FlexiTetView.enterNamePrompt);
		} else {
			textTitle.setText(playerName + ", " + opponentName + "!\n");
			nameEdit.setVisibility(View.INVISIBLE);
			textPrompt.setText(FlexiTetView.welcomePrompt);
		}

		okButton.setOnTouchListener(new NameDialogTouchListener(this, okButton, nameEdit, completedScore,
				highScoreDialog));
		highScoreDialog.show();
	}

	/**
	 * Adds new single player scores to the high scores list
	 */
	@SuppressLint("NewApi")
	public void recordScore(long completedScore, String name) {
		// Adds a finished single-player game to FlexiTetScores, keeping the list ordered from high
		// to low score. An entry reads score padded to six digits, start time as kk:mm MM/dd/yy,
		// seconds played and name, joined by "@@". Games with zero score or under one second are
		// not recorded.
		int kx;
		String sv;
		if (completedScore == 0)
			return;
		endTime = new Date();
		long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000;
		if (elapsedSeconds > 0) {
			String elapsedSec = String.valueOf(elapsedSeconds);
			String paddedScore = padNumber(completedScore, 6);
			CharSequence dateFormat = DateFormat.format("kk:mm MM/dd/yy", startTime.getTime());
			String scoreMsg = paddedScore + "@@" + dateFormat + "@@" + elapsedSec;
			// singleTotals holds "games@@seconds"; for example, "3@@420" plus a 60-second game
			// becomes "4@@480".
			if ("".equals(FlexiTetScores.singleTotals)) {
				FlexiTetScores.singleTotals = "1@@" + elapsedSec;
			} else {
				String numbers[] = FlexiTetScores.singleTotals.split("@@");
				long gameCount = Long.parseLong(numbers[0]) + 1;
				long newTotal = elapsedSeconds + Long.parseLong(numbers[1]);
				FlexiTetScores.singleTotals = gameCount + "@@" + newTotal;
			}
			if (!FlexiTetScores.singleScores.isEmpty()) {
				for (kx = 0; kx < FlexiTetScores.singleScores.size(); kx++) {
					int delimiter = FlexiTetScores.singleScores.get(kx).indexOf("@@");
					sv = FlexiTetScores.singleScores.get(kx).substring(0, delimiter);
					// The new entry goes in front of the first lower score, so an equal older
					// score stays ahead of it.
					if (Long.parseLong(sv) < completedScore) {
						FlexiTetScores.singleScores.add(kx, scoreMsg + "@@" + name);
						break;
					}
				}
				// Beating none, it goes last while the table has room.
				if (kx == FlexiTetScores.singleScores.size() && kx < FlexiTetScores.maxEntries) {
					FlexiTetScores.singleScores.add(scoreMsg + "@@" + name);
				}
			} else {
				FlexiTetScores.singleScores.add(scoreMsg + "@@" + name);
			}
		}
	}

	@SuppressLint("NewApi")
	public void recordSession(String opponentName) {
		// Records a two-player round once at least one round is decided. The stored seconds are
		// the running totalSeconds, while multiTotals adds only this round's seconds to its
		// "count@@seconds" pair.
		if (wins == 0 && losses == 0) {
			return;
		}
		endTime = new Date();
		long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000;
		if (elapsedSeconds > 0) {
			FlexiTetView.totalSeconds += elapsedSeconds;
			String elapsedSec = String.valueOf(FlexiTetView.totalSeconds);
			String title = wins + ":" + losses;
			CharSequence dateFormat = DateFormat.format("kk:mm MM/dd/yy", sessionStart.getTime());
			String scoreMsg = title + "@@" + dateFormat + "@@" + elapsedSec;
			if ("".equals(FlexiTetScores.multiTotals)) {
				FlexiTetScores.multiTotals = "1@@" + elapsedSec;
			} else {
				String numbers[] = FlexiTetScores.multiTotals.split("@@");
				long gameCount = Long.parseLong(numbers[0]) + 1;
				long newSessionTotal = elapsedSeconds + Long.parseLong(numbers[1]);
				FlexiTetScores.multiTotals = gameCount + "@@" + newSessionTotal;
			}
			FlexiTetView.lastResultRecord = scoreMsg + "@@" + opponentName;
		}
	}

	/**
	 * Shows the outcome of a two-player round with the running wins:losses score; the name field
	 * is hidden.
	 */
	public void showResultDialog(boolean youWon) {
		String btext = "";
		String ptext = "";

		final Dialog resultDialog = new Dialog(getContext());
		resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		resultDialog.setContentView(R.layout.custom_dialog);

		if (youWon) {
			btext = resources.getString(R.string.dialog_title_multi_won);
			ptext = resources.getString(R.string.dialog_prompt_multi_won) + " " + wins + ":" + losses;
		} else {
			btext = resources.getString(R.string.dialog_title_multi_lost);
			ptext = resources.getString(R.string.dialog_prompt_multi_lost) + " " + wins + ":" + losses;
		}

		TextView textTitle = (TextView) resultDialog.findViewById(R.id.dilog_title);
		textTitle.setTypeface(typeface);
		textTitle.setTextColor(Color.YELLOW);
		textTitle.setText(btext);
		TextView textPrompt = (TextView) resultDialog.findViewById(R.id.dilog_prompt);
		textPrompt.setTypeface(typeface);
		textPrompt.setTextColor(Color.YELLOW);
		textPrompt.setText(ptext);

		final EditText nameEdit = (EditText) resultDialog.findViewById(R.id.dialog_edit);
		nameEdit.setVisibility(View.INVISIBLE);
		final Button okButton = (Button) resultDialog.findViewById(R.id.dialogButtonOK);

		buttonResIdAlt = R.drawable.button_green;
		buttonResId = R.drawable.button_blue;

		okButton.setOnTouchListener(new ResultDialogTouchListener(this, okButton, resultDialog));
		resultDialog.show();

	}

	/**
	 * Sends a message to the opponent.
	 * 
	 * @param message
	 *            The message to send
	 */
	public void sendNetworkMessage(String message) {
		// Check that we're actually connected before trying anything
		if (FlexiTetMain.bluetoothService == null
				|| FlexiTetMain.bluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(getContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// getBytes() encodes with the platform default charset.
			byte[] send = message.getBytes();
			FlexiTetMain.bluetoothService.write(send);
		}
	}

	public TextView getLevelView() {
		return levelView;
	}

	public TextView getLinesView() {
		return linesView;
	}

	/**
	 * Accessor for the nextView.
	 * 
	 * @return the view that shows the next piece.
	 */
	public TextView getNextView() {
		return nextView;
	}

	public TextView getPlayersView() {
		return playersView;
	}

	public TextView getScoreView() {
		return scoreView;
	}

	public TextView getStatusView() {
		return statusView;
	}

	/**
	 * Handles key events in the game.
	 * 
	 * @param keyCode
	 *            the key that was pressed
	 * @param msg
	 *            the original event object
	 * @return true if the key was handled, false if not
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean okToProcess = true;
		redraw = true;
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (gameMode == READY || gameMode == WIN) {
				startNewGame();
				setMode(RUNNING);
				update();
				// After a start, the event is reported as not consumed.
				okToProcess = false;
			} else if (gameMode == PAUSE) {
				setMode(RUNNING);
				update();
			} else if (rotateOnTap) {
				liftFigure();
			} else {
				cycleTileColors();
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_SPACE) {
			hardDrop();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			rotateFigure();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			moveLeft();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			moveRight();
		} else {
			// Q clears the board, ends the round and exits the whole process.
			if (keyCode == KeyEvent.KEYCODE_Q) {
				clearBoard();
				setMode(WIN);
				System.exit(0);
			}
			okToProcess = super.onKeyDown(keyCode, msg);
		}
		return okToProcess;
	}

	/**
	 * Screen has been touched; process resulting Android gesture
	 */
	@Override
	public boolean onTouchEvent(MotionEvent msg) {
		// Turns gestures into actions. A press starts or resumes play when the game is not
		// RUNNING, and while RUNNING it records the start point. Horizontal drags move the figure
		// column by column as the finger travels; on release, a vertical swipe drops, cycles
		// colors or lifts, and a tap swaps with the preview or rotates.
		boolean okToProcess = false;
		redraw = true;
		if (msg.getAction() == MotionEvent.ACTION_DOWN) {
			if (gameMode == READY || gameMode == WIN) {
				// In two-player mode a press only announces readiness, and update's WIN branch
				// starts the round once the opponent agrees.
				if (!FlexiTetView.singlePlayer) {
					sendNetworkMessage("new_game");
					FlexiTetView.localCommand = "new_game";
					statusView.setText(resources.getString(R.string.waiting_opponent));
					statusView.setVisibility(View.VISIBLE);
					update();
				} else {
					startNewGame();
					setMode(RUNNING);
					update();
				}
			} else if (gameMode == PAUSE) {
				// A pause started by the opponent cannot be lifted here; only their "resume_game"
				// ends it.
				if (FlexiTetView.singlePlayer || !FlexiTetView.pendingCommand.equals("paused_game")) {
					playMusic(R.raw.fleximino_music);
					setMode(RUNNING);
					update();
					if (!FlexiTetView.singlePlayer) {
						sendNetworkMessage("resume_game");
					}
				}
			} else {
				// get the x and y coordinates
				FlexiTetView.touchDownX = msg.getX();
				FlexiTetView.touchDownY = msg.getY();
				FlexiTetView.touchStartX = touchDownX;
				FlexiTetView.touchStartY = touchDownY;
				okToProcess = true;
			}
		} else {
			if (msg.getAction() == MotionEvent.ACTION_MOVE) {
				// movement of the finger is being tracked
				FlexiTetView.touchMoveX = msg.getX();
				FlexiTetView.touchMoveY = msg.getY();

				double deltaX = Math.abs(touchDownX - touchMoveX);
				double deltaY = Math.abs(touchDownY - touchMoveY);
				// A drag counts once it exceeds a quarter tile and is more horizontal than
				// vertical, and it moves one column per whole tile; for example, tileSize 40 and
				// 90 px to the left give two moves. The reference point then jumps to the finger,
				// while a drag under one tile moves nothing and keeps its reference.
				if (deltaX > tileSize / 4 && deltaY < deltaX) {
					int steps = (int) deltaX / tileSize;
					if (touchDownX > touchMoveX) {
						for (int i = 0; i < steps; i++) {
							moveLeft();
							touchDownX = touchMoveX;
							touchDownY = touchMoveY;
						}
						return true;
					}
					for (int i = 0; i < steps; i++) {
						moveRight();
						touchDownX = touchMoveX;
						touchDownY = touchMoveY;
					}
					return true;
				}
			}
			if (msg.getAction() == MotionEvent.ACTION_UP) {
				FlexiTetView.touchMoveX = msg.getX();
				FlexiTetView.touchMoveY = msg.getY();
				// The release is measured from the first press, so the whole gesture decides
				// between swipe and tap.
				double deltaX = Math.abs(touchStartX - touchMoveX);
				double deltaY = Math.abs(touchStartY - touchMoveY);
				if (deltaY > tileSize && deltaY > deltaX) {
					// A downward swipe drops; an upward one on the left two fifths of the screen
					// cycles colors and elsewhere lifts.
					if (touchMoveY > touchDownY) {
						hardDrop();
					} else if (touchStartX < (screenWidth * 2) / 5) {
						cycleTileColors();
					} else {
						liftFigure();
					}
				}
				if (deltaX < tileSize / 2 && deltaY < tileSize / 2) {
					// a tap near the next figure swaps it, elsewhere it rotates
					int boardCenter = xOffset + (boardWidth * tileSize) / 2;
					// The swap area is six tiles wide around the board center and lies above
					// yOffset + tileSize.
					if (touchMoveX > boardCenter - tileSize * 3 && touchMoveX < boardCenter + tileSize * 3
							&& touchMoveY < yOffset + tileSize) {
						swapNextFigure();
					} else {
						rotateFigure();
					}
				}
				okToProcess = true;
			} else {
				okToProcess = true;
			}
		}
		return okToProcess;
	}

	/**
	 * Sets the TextView that describes level progress
	 * 
	 * @param newView
	 */
	public void setLevelView(TextView newView) {
		levelView = newView;
	}

	/**
	 * Sets the TextView that describes lines formed
	 * 
	 * @param newView
	 */
	public void setLinesView(TextView newView) {
		linesView = newView;
	}

	/**
	 * Control whether the game is running or not.
	 * 
	 * @param mode
	 *            one of the game mode constants PAUSE, READY, RUNNING, WIN
	 */
	public void setMode(int mode) {
		// Stores the mode and updates the status text and the three stat views. In two-player
		// mode, PAUSE tells the opponent unless the pause came from them. WIN ends the round: the
		// sound and the game-over effect play, then single player gets the high-score dialog. In
		// two-player mode the round counts as a win or loss by whether the opponent reported
		// "lost_game", and then the session is recorded, the opponent notified and the result
		// shown.
		FlexiTetView.gameMode = mode;
		Resources res = getContext().getResources();
		CharSequence str = "";

		if (mode == PAUSE) {
			str = res.getText(R.string.mode_pause);
			if (!FlexiTetView.singlePlayer) {
				if (!FlexiTetView.pendingCommand.equals("paused_game")) {
					sendNetworkMessage("paused_game");
					FlexiTetView.pendingCommand = "";
				} else {
					str = FlexiTetView.resources.getString(R.string.paused_opponent);
				}
			}
		}
		if (mode == READY) {
			str = res.getText(R.string.mode_ready);
		}
		if (mode == WIN) {
			if (soundLevel == 1) {
				playSoundEffect(SoundEffects.LOSE);
			}
			onGameOver();
			str = res.getString(R.string.mode_lose_prefix) + res.getString(R.string.mode_lose_suffix);
			if (FlexiTetView.singlePlayer) {
				showHighScoreDialog(score);
			} else {
				if (!FlexiTetView.pendingCommand.equals("lost_game")) {
					losses += 1;
				} else {
					wins += 1;
				}
				// The label is "You - " plus FlexiTetMain.pendingText, trimmed and cut to
				// maxNameLength characters; a blank label becomes one space, so it is never the
				// empty string.
				opponentName = "You - " + FlexiTetMain.pendingText;
				opponentName = opponentName.trim();
				if (opponentName.length() > maxNameLength) {
					opponentName = opponentName.substring(0, maxNameLength);
				}
				if ("".equals(opponentName)) {
					opponentName = " ";
				}
				recordSession(opponentName);
				if (!FlexiTetView.pendingCommand.equals("lost_game")) {
					sendNetworkMessage("lost_game");
					FlexiTetView.pendingCommand = "";
					showResultDialog(false);
				} else {
					FlexiTetView.pendingCommand = "";
					showResultDialog(true);
				}
				str = FlexiTetView.resources.getString(R.string.play_again);
				// The first spawn of the next game skips its board report.
				penaltyPending = true;
			}
		}
		statusView.setText(str);
		statusView.setVisibility(View.VISIBLE);
		String endStateMessage = res.getString(R.string.level) + ": " + level + " ";
		String recordMessage = res.getString(R.string.lines) + ": " + linesCleared;
		String scoreMessage = "";
		if (FlexiTetView.singlePlayer) {
			scoreMessage = res.getString(R.string.score) + ": " + score;
		} else {
			String sentMessage = res.getString(R.string.lines_sent);
			String receivedMessage = res.getString(R.string.lines_received);
			endStateMessage = res.getString(R.string.level) + ": " + level + "  ";
			recordMessage = res.getString(R.string.score_multi) + ": " + wins + ":" + losses;
			scoreMessage = sentMessage + " " + linesSent + "  " + receivedMessage + " " + linesReceived;
		}
		levelView.setText(endStateMessage);
		linesView.setText(recordMessage);
		scoreView.setText(scoreMessage);
		// READY hides the stats; every other mode shows them.
		if (mode == READY) {
			levelView.setVisibility(View.INVISIBLE);
			linesView.setVisibility(View.INVISIBLE);
			scoreView.setVisibility(View.INVISIBLE);
		} else {
			levelView.setVisibility(View.VISIBLE);
			linesView.setVisibility(View.VISIBLE);
			scoreView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the TextView that describes next figure
	 * 
	 * @param newView
	 */
	public void setNextView(TextView newView) {
		nextView = newView;
	}

	public void setPlayersView(TextView newView) {
		playersView = newView;
	}

	public void setScoreView(TextView newView) {
		scoreView = newView;
	}

	/**
	 * Sets the TextView that shows the game status.
	 * 
	 * @param newView
	 */
	public void setStatusView(TextView newView) {
		// The status, level, lines and score views must be set before setMode or
		// receiveGarbageRows runs, since both write to them without checks.
		statusView = newView;
	}

	/**
	 * Mode values stored in gameMode; WIN is the mode every round ends in, whoever lost.
	 */
	static final int PAUSE = 0;
	static final int READY = 1;
	static final int RUNNING = 2;
	static final int WIN = 3;

}
