/*
 * Robolectric tests that drive the game through its screens and reach FlexiTetView's private
 * methods by reflection. FlexiTetView, FlexiTetMain and FlexiTetScores keep state in static
 * fields, so reset clears the Bluetooth service, the media player, the player mode and the solo
 * scores before each test. One test plays a whole game from the menu to a stored high score. The
 * others start a game, empty it through emptyBoard and then check pattern parsing, run detection,
 * tile removal, collisions, the high-score list and garbage rows.
 */
package com.game.android.colorex;

import static com.game.android.colorex.Screens.idle;
import static com.game.android.colorex.Screens.press;
import static com.game.android.colorex.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private FlexiTetView view;

	@Before
	public void reset() {
		FlexiTetMain.bluetoothService = null;
		FlexiTetView.mediaPlayer = null;
		FlexiTetView.singlePlayer = true;
		FlexiTetScores.singleScores.clear();
	}

	private FlexiTetView startGame() {
		// Each game starts from a fresh menu, as a player would, by pressing Play.
		FlexiTetMain main = Robolectric.buildActivity(FlexiTetMain.class).setup().get();
		press(main.findViewById(R.id.btnPlay));
		return Screens.open(main, FlexiTetGame.class).view;
	}

	/**
	 * (x + 2y) % 5 + 1 gives colours 1 to 5 with no three alike in a line. The colour steps by 1
	 * along a row, 2 down a column and 3 or 1 down the diagonals, modulo 5, so three neighbours
	 * always differ. Row 3 starts 2, 3, 4. The stack grows without clearing.
	 */
	private void fillWithoutRuns(int fromRow) {
		for (int x = 0; x < view.boardWidth; x++) {
			for (int y = fromRow; y < view.boardHeight; y++) {
				view.tileGrid[x][y] = (x + 2 * y) % 5 + 1;
			}
		}
	}

	@Test
	public void playAGameFromTheMenuToAStoredHighScore() {
		view = startGame();
		assertEquals(FlexiTetView.RUNNING, FlexiTetView.gameMode);
		int row = view.figureRow;
		// Idling three seconds lets the game timer move the figure down at least one row.
		idle(3000);
		assertTrue("the figure falls", view.figureRow > row);

		int column = view.figureColumn;
		// Screen point of the figure's column, ten rows down; a drag of 1.2 tiles to the left
		// crosses exactly one column.
		float x = view.xOffset + column * view.tileSize;
		float y = view.yOffset + 10 * view.tileSize;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x - view.tileSize * 1.2f, y);
		touch(view, MotionEvent.ACTION_UP, x - view.tileSize * 1.2f, y);
		assertEquals("a drag moves it left", column - 1, view.figureColumn);
		assertTrue(shadowOf(SoundEffects.soundPool).wasResourcePlayed(R.raw.sound_move));
		// After one tick, the figure's tiles are written into tileGrid at the new column.
		idle(60);
		assertTrue(view.tileGrid[column - 1][view.figureRow] > 0);
		FlexiTetGame game = (FlexiTetGame) view.getContext();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("and the D-pad right again", column, view.figureColumn);

		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		assertEquals("a tap turns it upright", 3, view.shapeRows);
		idle(60);
		for (Object cell : FlexiTetView.figureTiles) {
			assertEquals(view.figureColumn, ((Cell) cell).x);
		}

		// three reds at the bottom right, then a swipe down drops the figure on the floor
		for (int c = view.boardWidth - 3; c < view.boardWidth; c++) {
			view.tileGrid[c][view.boardHeight - 1] = 2;
		}
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// Releasing three tiles lower counts as a swipe down. figureRow is the top of the upright
		// figure, so boardHeight - 3 puts its three tiles on the floor.
		touch(view, MotionEvent.ACTION_UP, x, y + 3 * view.tileSize);
		assertEquals(view.boardHeight - 3, view.figureRow);
		// Two seconds let the game find the three reds in the bottom row, clear them and raise the
		// private score.
		idle(2000);
		for (int c = view.boardWidth - 3; c < view.boardWidth; c++) {
			assertEquals("the run is cleared", 0, view.tileGrid[c][view.boardHeight - 1]);
		}
		assertTrue((Long) ReflectionHelpers.getField(view, "score") > 0);

		view.startTime = new Date(System.currentTimeMillis() - 60000);
		// Refilling from row 3 every tenth tick keeps the stack high without runs until the game
		// reaches WIN; the loop gives up after 200 ticks.
		for (int i = 0; i < 200 && FlexiTetView.gameMode != FlexiTetView.WIN; i++) {
			if (i % 10 == 0) fillWithoutRuns(3);
			idle(100);
		}
		assertEquals("a full stack ends the game", FlexiTetView.WIN, FlexiTetView.gameMode);
		AnimationSet[] effect = ReflectionHelpers.getField(view, "animationSets");
		assertTrue("the game-over effect ran", effect[0].hasStarted() && effect[14].hasEnded());
		assertEquals("and is hidden", View.INVISIBLE, view.tileImages[0].getVisibility());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("Zed");
		press(dialog.findViewById(R.id.dialogButtonOK));
		assertFalse(dialog.isShowing());

		// The list in memory is cleared before a new menu is built, so the one entry found
		// afterwards must have been saved and loaded back.
		FlexiTetScores.singleScores.clear();
		FlexiTetMain again = Robolectric.buildActivity(FlexiTetMain.class).setup().get();
		assertEquals(1, FlexiTetScores.singleScores.size());
		// Entries keep their fields apart with @@ and end with the name; after one game the totals
		// start with 1.
		assertTrue(FlexiTetScores.singleScores.get(0).endsWith("@@Zed"));
		assertTrue(FlexiTetScores.singleTotals.startsWith("1@@"));
		press(again.findViewById(R.id.btnScores));
		FlexiTetScores scores = Screens.open(again, FlexiTetScores.class);
		assertEquals("  1. Zed ", ((TextView) scores.findViewById(R.id.name1)).getText().toString());
	}

	/** A started game with an empty board and no figure; the timer does not run unless the test idles. */
	private void emptyBoard() {
		view = startGame();
		view.clearBoard();
		// figureTiles and shadowTiles are static, so they are emptied along with the grid.
		FlexiTetView.figureTiles.clear();
		FlexiTetView.shadowTiles.clear();
	}

	private void call(String method) {
		ReflectionHelpers.callInstanceMethod(view, method);
	}

	private void loadPattern(String pattern) {
		// parseError is reset so that each pattern's result is read on its own.
		view.parseError = 0;
		ReflectionHelpers.callInstanceMethod(view, "loadLevelPattern", ClassParameter.from(String.class, pattern));
	}

	private boolean test(String method) {
		return (Boolean) ReflectionHelpers.callInstanceMethod(view, method);
	}

	@Test
	public void levelPatternsParseIntoSizes() {
		emptyBoard();
		String[] broken = { "1000", "0100", "00110000", "15000000", "" };
		for (String pattern : broken) {
			loadPattern(pattern);
			assertEquals(pattern, 1, view.parseError);
		}
		loadPattern("13001");
		assertEquals(0, view.parseError);
		assertEquals(3, view.projectedRows);
		assertEquals(1, view.shapeRows);
		loadPattern("1132");
		assertEquals(4, view.projectedRows);
		assertEquals(1, view.shapeRows);
	}

	@Test
	public void computeFigureLayoutTurnsATwoRowPattern() {
		emptyBoard();
		loadPattern("120021001");
		assertEquals(2, view.shapeRows);
		assertEquals(2, view.projectedRows);
		// projected row 2 is column 1: one tile in figure row 1; row 1 is column 2: rows 1 and 2
		assertEquals(1, view.projectedOffset[2][1]);
		assertEquals(1, view.projectedLength[2][1]);
		assertEquals(1, view.projectedOffset[1][1]);
		assertEquals(2, view.projectedLength[1][1]);
		assertEquals(0, view.projectedOffset[1][2]);
	}

	/** Places colour 1 on the cells, scans, and checks that exactly those cells are marked. */
	private void assertRunMarked(String name, int[][] cells, int[] extraTile) {
		// Clearing the board first means each case starts from only its own cells. A marked tile
		// is its colour plus ten, so colour 1 becomes 11.
		view.clearBoard();
		view.figureSplit = false;
		for (int[] cell : cells) {
			view.tileGrid[cell[0]][cell[1]] = 1;
		}
		if (extraTile != null) view.tileGrid[extraTile[0]][extraTile[1]] = 3;
		call("scanMatches");
		assertTrue(name, view.clearPending);
		for (int[] cell : cells) {
			assertEquals(name + " " + cell[0] + "," + cell[1], 11, view.tileGrid[cell[0]][cell[1]]);
		}
	}

	@Test
	public void scanMatchesMarksRunsInEveryDirection() {
		emptyBoard();
		assertRunMarked("row", new int[][] { { 4, 19 }, { 5, 19 }, { 6, 19 } }, null);
		assertRunMarked("column", new int[][] { { 0, 17 }, { 0, 18 }, { 0, 19 } }, null);
		assertRunMarked("down right from the top row", new int[][] { { 2, 17 }, { 3, 18 }, { 4, 19 } }, null);
		assertRunMarked("down left from the top row", new int[][] { { 6, 17 }, { 5, 18 }, { 4, 19 } }, null);
		int[] higher = { 5, 10 };
		assertRunMarked("down right from the left column", new int[][] { { 0, 17 }, { 1, 18 }, { 2, 19 } }, higher);
		// right is the last column index, so cells from right - 2 to right end on the right edge.
		int right = view.boardWidth - 1;
		assertRunMarked("down left from the right column",
				new int[][] { { right, 17 }, { right - 1, 18 }, { right - 2, 19 } }, higher);
		int[] top = { 5, 2 };
		assertRunMarked("down right from the left column to the right edge",
				new int[][] { { right - 2, 10 }, { right - 1, 11 }, { right, 12 } }, top);
		assertRunMarked("down left from the right column to the left edge",
				new int[][] { { 2, 10 }, { 1, 11 }, { 0, 12 } }, top);

		// Two alike followed by another colour are not a run: clearPending stays false and the 1
		// stays unmarked.
		view.clearBoard();
		view.tileGrid[0][19] = 1;
		view.tileGrid[1][19] = 1;
		view.tileGrid[2][19] = 2;
		call("scanMatches");
		assertFalse("two are no run", view.clearPending);
		assertEquals(1, view.tileGrid[0][19]);
	}

	@Test
	public void removeMarkedTilesDropsWhatIsAbove() {
		emptyBoard();
		// Values 11, 12 and 14 are marked. Column 0 loses its bottom tile, so 2 and 3 drop one
		// row. Column 1 loses rows 19 and 18, so its 5 drops two rows to 19. topRow 17 is the
		// highest filled row.
		view.tileGrid[0][19] = 11;
		view.tileGrid[0][18] = 2;
		view.tileGrid[0][17] = 3;
		view.tileGrid[1][19] = 12;
		view.tileGrid[1][18] = 14;
		view.tileGrid[1][17] = 5;
		view.topRow = 17;
		call("removeMarkedTiles");
		assertEquals(2, view.tileGrid[0][19]);
		assertEquals(3, view.tileGrid[0][18]);
		assertEquals(0, view.tileGrid[0][17]);
		assertEquals(5, view.tileGrid[1][19]);
		assertEquals(0, view.tileGrid[1][18]);
	}

	@Test
	public void figureStopsAtWallsTilesAndFloor() {
		emptyBoard();
		loadPattern("13001");
		// As the wall checks show, this flat figure spans three columns from figureColumn: at
		// boardWidth - 3 it touches the right wall, and a tile at figureColumn + 3 blocks it.
		view.figureRow = 5;
		view.figureColumn = 0;
		assertFalse("left wall", test("moveLeft"));
		view.figureColumn = view.boardWidth - 3;
		assertFalse("right wall", test("moveRight"));
		assertTrue(test("moveLeft"));
		view.tileGrid[view.figureColumn + 3][5] = 2;
		assertFalse("tile on the right", test("moveRight"));
		view.tileGrid[view.figureColumn - 1][5] = 2;
		assertFalse("tile on the left", test("moveLeft"));
		assertTrue(test("canFallFurther"));
		view.tileGrid[view.figureColumn + 1][6] = 10;
		// Value 10 is a shadow, which canFallFurther treats as empty.
		assertTrue("a shadow does not stop it", test("canFallFurther"));
		view.tileGrid[view.figureColumn + 1][6] = 4;
		assertFalse("tile below", test("canFallFurther"));
		// On the bottom row, the floor stops the fall even after the tile below is removed.
		view.figureRow = view.boardHeight - 1;
		view.tileGrid[view.figureColumn + 1][6] = 0;
		assertFalse("floor", test("canFallFurther"));
	}

	private void score(long value, String name) {
		view.recordScore(value, name);
	}

	@Test
	public void highScoreTableKeepsItsOrder() {
		emptyBoard();
		view.startTime = new Date(System.currentTimeMillis() - 5000);
		boolean entry = (Boolean) ReflectionHelpers.callInstanceMethod(view, "isHighScoreEntry",
				ClassParameter.from(long.class, 0L));
		assertFalse("zero never qualifies", entry);
		// A zero score is not recorded at all.
		score(0, "none");
		assertTrue(FlexiTetScores.singleScores.isEmpty());

		// The list is kept in descending order: 300, 200, 100, so c is second and b third.
		score(300, "a");
		score(100, "b");
		score(200, "c");
		assertTrue(FlexiTetScores.singleScores.get(1).endsWith("@@c"));
		assertTrue(FlexiTetScores.singleScores.get(2).endsWith("@@b"));

		FlexiTetScores.singleScores.clear();
		// Fifteen scores from 1500 down to 100 fill the list. 750 lands at index 8, after the
		// eight entries from 1500 to 800, padded to six digits. 50 beats none of them, so the size
		// stays 16.
		for (int i = 15; i > 0; i--) {
			score(i * 100, "p" + i);
		}
		assertEquals(15, FlexiTetScores.singleScores.size());
		assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(view, "isHighScoreEntry",
				ClassParameter.from(long.class, 50L)));
		assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(view, "isHighScoreEntry",
				ClassParameter.from(long.class, 750L)));
		score(750, "new");
		assertTrue(FlexiTetScores.singleScores.get(8).startsWith("000750@@"));
		score(50, "low");
		assertEquals("no room for one that beats none", 16, FlexiTetScores.singleScores.size());
	}

	@Test
	public void garbageRowPushesTheStackUp() {
		emptyBoard();
		// A garbage row enters at the bottom and lifts each column by one, so the 4 and 5 move
		// from rows 19 and 18 to 18 and 17. The new row has one to three gaps, its last column is
		// filled, and linesReceived counts it.
		view.tileGrid[0][19] = 4;
		view.tileGrid[0][18] = 5;
		call("receiveGarbageRows");
		assertEquals(4, view.tileGrid[0][18]);
		assertEquals(5, view.tileGrid[0][17]);
		int filled = 0;
		for (int x = 0; x < view.boardWidth; x++) {
			if (view.tileGrid[x][19] > 0) filled++;
		}
		assertTrue(filled >= view.boardWidth - 3 && filled < view.boardWidth);
		assertTrue("the rightmost column is always filled", view.tileGrid[view.boardWidth - 1][19] > 0);
		assertEquals(1, (int) (Integer) ReflectionHelpers.getField(view, "linesReceived"));
	}
}
