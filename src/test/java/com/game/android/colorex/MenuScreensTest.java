/*
 * Drives the menu's other screens as a user would, with Screens.press and Screens.open. The
 * settings screen writes the settings string when the user goes back, and the next menu reads it.
 * The scores screen formats and clears the stored lists, the help and game-mode dialogs open and
 * close, and the music follows the menu's lifecycle. singlePlayer is reset with the other statics
 * because the game-mode tests change it.
 */
package com.game.android.colorex;

import static com.game.android.colorex.Screens.idle;
import static com.game.android.colorex.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
	private FlexiTetMain main;

	@Before
	public void reset() {
		FlexiTetMain.bluetoothService = null;
		FlexiTetView.mediaPlayer = null;
		FlexiTetView.singlePlayer = true;
	}

	/**
	 * The same preferences file the app uses, so tests can seed it before start and check what the
	 * screens wrote.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	private FlexiTetMain start() {
		return Robolectric.buildActivity(FlexiTetMain.class).setup().get();
	}

	private String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsAreSavedOnBackAndReadBackAtTheNextStart() {
		main = start();
		// press sends a down and an up touch through the button's own touch handling; Screens.open
		// then builds the activity the menu started and fails if another one was started.
		press(main.findViewById(R.id.btnSettings));
		FlexiTetSettings settings = Screens.open(main, FlexiTetSettings.class);
		((Spinner) settings.findViewById(R.id.spinner_width)).setSelection(2);
		((Spinner) settings.findViewById(R.id.spinner_maxcolor)).setSelection(1);
		// Spinner selections are delivered through the main looper, so it must run before the new
		// values reach FlexiTetView: spinner position 2 gives 8 columns and position 1 gives 3
		// colours.
		idle(100);
		assertEquals(8, FlexiTetView.boardColumns);
		assertEquals(3, FlexiTetView.colorCount);
		// checkBox5 turns oneTileMode on and gameButton1 turns simpleLevels off; in the saved
		// string they become the thirteenth field (1) and the seventh (0).
		settings.findViewById(R.id.checkBox5).performClick();
		settings.findViewById(R.id.gameButton1).performClick();
		assertTrue(FlexiTetView.oneTileMode);
		assertFalse(FlexiTetView.simpleLevels);
		settings.onBackPressed();
		// 8 in the second field and 3 in the fifth come from the spinners; the remaining fields
		// hold the values the menu started with.
		assertEquals("1@@8@@0@@4@@3@@3@@0@@1@@0@@1@@1@@1@@1", prefs().getString("settings", null));

		// The statics are set back by hand, so the asserts after the next start can only pass if
		// that menu reads the saved string.
		FlexiTetView.boardColumns = 10;
		FlexiTetView.oneTileMode = false;
		main = start();
		assertEquals(8, FlexiTetView.boardColumns);
		assertTrue(FlexiTetView.oneTileMode);
		press(main.findViewById(R.id.btnPlay));
		// The game board is built with the saved width, so the tile grid has eight columns.
		FlexiTetView view = Screens.open(main, FlexiTetGame.class).view;
		assertEquals(8, view.boardWidth);
		assertEquals(8, view.tileGrid.length);
	}

	@Test
	public void scoresShowTheStoredListsAndClearEmptiesTheSoloOne() {
		// The first field is the score and the third the game's length in seconds; s1's 000300
		// beats s0's 000100, so Bob is expected first.
		prefs().edit().putString("s0", "000100@@12:00 01/02/26@@65@@Ann")
				.putString("s1", "000300@@13:00 01/02/26@@3725@@Bob").putString("totalGames", "2@@3790")
				.putString("sm0", "2:1@@14:00 01/02/26@@300@@You - Cy")
				.putString("sm1", "0:3@@15:00 01/02/26@@60@@You - Di").putString("totalGamesMulti", "2@@360").commit();
		main = start();
		press(main.findViewById(R.id.btnScores));
		FlexiTetScores scores = Screens.open(main, FlexiTetScores.class);
		assertEquals("  1. Bob ", text(scores, R.id.name1));
		// 3725 s shows as 62m, 5s, after the score without its leading zeros, the time and the
		// date, each in a padded column.
		assertEquals("      300   13:00   01/02/26  62m,   5s", text(scores, R.id.score1));
		assertEquals("  2. Ann ", text(scores, R.id.name2));
		// The totals are count@@seconds: 3790 s becomes 1h, 3m, 10s and the count gives Games: 2.
		assertEquals("\n Total time: 1h, 3m, 10s", text(scores, R.id.totalTime));
		assertEquals(" Games: 2", text(scores, R.id.totalGames));

		press(scores.findViewById(R.id.btnScoresMulti));
		assertEquals("  1. You - Cy ", text(scores, R.id.name1));
		// 360 s is 6m with no seconds part, and the score adds the result pairs of both rows, 2+0
		// and 1+3, to 2:4.
		assertEquals("\n Total time: 6m,     Score: 2:4", text(scores, R.id.totalTime));

		// Clear removes each solo key and writes a zero total, but the multi-player keys stay.
		press(scores.findViewById(R.id.btnScoresClear));
		assertEquals("", text(scores, R.id.name1));
		assertTrue(FlexiTetScores.singleScores.isEmpty());
		assertNull(prefs().getString("s0", null));
		assertNull(prefs().getString("s1", null));
		assertEquals("0@@0", prefs().getString("totalGames", null));
		assertNotNull("the multi list stays", prefs().getString("sm0", null));

		// Reopened by the system before the menu has read the stored totals
		FlexiTetScores.singleTotals = "";
		// With singleTotals empty the screen still has to open, showing "Games: " with no number.
		scores = Robolectric.buildActivity(FlexiTetScores.class).setup().get();
		assertEquals(" Games: ", text(scores, R.id.totalGames));
	}

	@Test
	public void helpShowsHowToPlay() {
		main = start();
		press(main.findViewById(R.id.btnHelp));
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals("How to play", ((TextView) help.findViewById(R.id.dilog_title)).getText().toString());
		assertTrue(((TextView) help.findViewById(R.id.dilog_prompt)).getText().toString().contains("Swipe down"));
		press(help.findViewById(R.id.dialogButtonOK));
		assertFalse(help.isShowing());
	}

	@Test
	public void gameModeDialogChoosesAModeAndOffersBluetooth() {
		main = start();
		press(main.findViewById(R.id.btnGameMode));
		Dialog modes = ShadowDialog.getLatestDialog();
		assertTrue(modes.isShowing());
		// menuBtn2 needs Bluetooth; the shadow adapter starts disabled, so OK shows a toast and
		// the shared yes/no dialog instead of starting a device list.
		modes.findViewById(R.id.menuBtn2).performClick();
		press(modes.findViewById(R.id.dialogButtonOK));
		assertEquals("Please, turn on bluetooth!", ShadowToast.getTextOfLatestToast());
		assertTrue(FlexiTetMain.yesNoDialog.isShowing());
		assertEquals("Bluetooth is off", FlexiTetMain.dialogTitle.getText().toString());
		press(FlexiTetMain.yesNoDialog.findViewById(R.id.dialogButtonYes));
		assertFalse(FlexiTetMain.yesNoDialog.isShowing());
		// Yes asks the system to turn Bluetooth on with a for-result request; feeding RESULT_OK
		// back is what makes the menu create bluetoothService.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK, null);
		assertNotNull("the answer sets up the service", FlexiTetMain.bluetoothService);

		modes.findViewById(R.id.menuBtn1).performClick();
		// singlePlayer is set false first, so the assert shows that confirming menuBtn1 sets it
		// back to true.
		FlexiTetView.singlePlayer = false;
		press(modes.findViewById(R.id.dialogButtonOK));
		assertFalse(modes.isShowing());
		assertTrue(FlexiTetView.singlePlayer);

		// The menu shows the same dialog object again, so modes still refers to it.
		press(main.findViewById(R.id.btnGameMode));
		press(modes.findViewById(R.id.dialogButtonCancel));
		assertFalse(modes.isShowing());
	}

	@Test
	public void menusKeepOrStopTheMusic() {
		// Robolectric's media player can only prepare a source it has media info for; this gives
		// every source 1000 ms so the music can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		prefs().edit().putString("settings", "1@@10@@0@@4@@5@@3@@1@@1@@1@@1@@1@@1@@0").commit();
		ActivityController<FlexiTetMain> controller = Robolectric.buildActivity(FlexiTetMain.class).setup();
		main = controller.get();
		assertTrue(FlexiTetView.mediaPlayer.isPlaying());
		// Stopping the menu releases the player and clears the static; resuming creates a new one
		// that plays again.
		controller.pause().stop();
		assertNull("leaving the menu stops it", FlexiTetView.mediaPlayer);
		controller.restart().start().resume();
		assertTrue(FlexiTetView.mediaPlayer.isPlaying());
		// This call makes the next stop count as a visit to a Bluetooth screen, so the music keeps
		// playing through it.
		main.onReturnFromBluetooth();
		controller.pause().stop();
		assertTrue("a Bluetooth screen keeps it", FlexiTetView.mediaPlayer.isPlaying());
		controller.restart().start().resume();
		main.onBackPressed();
		assertNull(FlexiTetView.mediaPlayer);
		assertTrue("back ends the app", main.isFinishing());
	}

	private String call(Object target, String method, long value) {
		// The primitive long class is needed for ReflectionHelpers to find the private formatting
		// methods.
		return ReflectionHelpers.callInstanceMethod(target, method, ClassParameter.from(long.class, value));
	}

	@Test
	public void scoreRowsFormatTimesAndPadding() {
		prefs().edit().putString("s0", "001234@@12:00 01/02/26@@5@@Ann").commit();
		main = start();
		press(main.findViewById(R.id.btnScores));
		FlexiTetScores scores = Screens.open(main, FlexiTetScores.class);
		// With hours, zero minutes still show (3605 s is 1h, 0m, 5s); without hours, zero seconds
		// are dropped (120 s is "2m, "), and 0 gives an empty string.
		assertEquals("1h, 2m, 5s", call(scores, "formatDuration", 3725));
		assertEquals("1h, 0m, 5s", call(scores, "formatDuration", 3605));
		assertEquals("2m, ", call(scores, "formatDuration", 120));
		assertEquals("", call(scores, "formatDuration", 0));
		// formatShortTime never carries into hours, so 3700 s is 61m, 40s, while short values are
		// padded, 65 s to "  1m,   5s".
		assertEquals("  1m,   5s", call(scores, "formatShortTime", 65));
		assertEquals("61m, 40s", call(scores, "formatShortTime", 3700));
		assertEquals("    1234   12:00   01/02/26    0m,   5s", text(scores, R.id.score1));
	}

	private boolean selectGameMode(int mode) {
		return ReflectionHelpers.callInstanceMethod(main, "selectGameMode", ClassParameter.from(int.class, mode));
	}

	@Test
	public void selectGameModeNeedsBluetoothForTwoPlayers() {
		main = start();
		// Both statics start out changed, so the asserts show that mode 0 resets them even with
		// Bluetooth off.
		FlexiTetView.singlePlayer = false;
		FlexiTetMain.pendingText = "Bob";
		assertTrue("single player works with Bluetooth off", selectGameMode(0));
		assertTrue(FlexiTetView.singlePlayer);
		assertEquals("", FlexiTetMain.pendingText);
		// While the adapter is off, modes 1 and 2 return false and start no activity.
		assertFalse(selectGameMode(1));
		assertFalse(selectGameMode(2));
		assertNull(shadowOf(main).getNextStartedActivity());

		// With Bluetooth on, mode 1 opens DeviceList for a result and mode 2 asks to make the
		// device discoverable.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(selectGameMode(1));
		assertEquals(DeviceList.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(selectGameMode(2));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(main).getNextStartedActivity().getAction());
		assertFalse("an unknown mode", selectGameMode(7));
	}
}
