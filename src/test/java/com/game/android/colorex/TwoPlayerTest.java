/*
 * Plays two-player sessions over a shadow Bluetooth link. The menu's BluetoothService listens or
 * connects on its own threads. The tests act as the other phone: they connect to its server
 * socket, feed text into the socket and read back what the app wrote. Service reports reach the
 * menu through the main looper, so each step uses waitFor until the expected state shows. The last
 * tests put commands straight into FlexiTetView.pendingCommand and call update, advanceTick or
 * scanMatches to check received boards, penalty rows, stopping and link loss.
 */
package com.game.android.colorex;

import static com.game.android.colorex.Screens.idle;
import static com.game.android.colorex.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest {
	private BluetoothAdapter adapter;
	private FlexiTetMain main;

	/**
	 * Statics are cleared and the shadow adapter is switched on, so the menu can start Bluetooth
	 * without asking the user.
	 */
	@Before
	public void reset() {
		FlexiTetMain.bluetoothService = null;
		FlexiTetMain.pendingText = "";
		FlexiTetView.mediaPlayer = null;
		FlexiTetView.singlePlayer = true;
		FlexiTetView.lastResultRecord = "";
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/** Gives the Bluetooth threads time while the main looper handles what they report. */
	private void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Each round sleeps 10 ms so the service threads can run, then gives the main looper 10 ms
		// to deliver what they posted; after 300 rounds, about three seconds, the assert fails
		// with the given text.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	private BluetoothDevice device(String name, String address) {
		// The shadow lets the test name the device; the service passes that name on as the other
		// player's.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void chooseMode(int button) {
		press(main.findViewById(R.id.btnGameMode));
		Dialog modes = ShadowDialog.getLatestDialog();
		modes.findViewById(button).performClick();
		press(modes.findViewById(R.id.dialogButtonOK));
	}

	/** The other phone connects to the listening service. */
	private BluetoothSocket connect(BluetoothDevice device) {
		return connect(FlexiTetMain.bluetoothService, device);
	}

	private BluetoothSocket connect(BluetoothService service, BluetoothDevice device) {
		// The listening thread and its server socket are private, so they are read by reflection;
		// the shadow server socket then hands its accept call a connection from the device and
		// returns that socket.
		Object listener = ReflectionHelpers.getField(service, "acceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(listener, "serverSocket");
		return shadowOf(server).deviceConnected(device);
	}

	/** What the app wrote to the other side so far. */
	private String sent(BluetoothSocket socket) throws Exception {
		// The sink holds what the app wrote since the last read, and reading empties it, so each
		// call returns only new output.
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[1024];
		while (sink.available() > 0) {
			text.append(new String(buffer, 0, sink.read(buffer)));
		}
		return text.toString();
	}

	private void receive(BluetoothSocket socket, String message) throws Exception {
		// Bytes written to the feeder are what the app's reading thread gets from the socket's
		// input stream.
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write(message.getBytes());
		feeder.flush();
	}

	@Test
	public void hostPlaysARoundAndStoresTheSession() throws Exception {
		main = Robolectric.buildActivity(FlexiTetMain.class).setup().get();
		chooseMode(R.id.menuBtn3);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(main).getNextStartedActivity().getAction());
		// menuBtn3 asks to make the device discoverable and leaves the service listening for the
		// other phone.
		waitFor("listening", () -> FlexiTetMain.bluetoothService.getState() == BluetoothService.STATE_LISTEN);

		BluetoothSocket socket = connect(device("Bob", "00:11:22:33:44:55"));
		// The connection switches the game to two players and puts the other device's name into
		// pendingText.
		waitFor("connected", () -> !FlexiTetView.singlePlayer);
		assertEquals("Bob", FlexiTetMain.pendingText);

		press(main.findViewById(R.id.btnPlay));
		ActivityController<FlexiTetGame> controller = Robolectric
				.buildActivity(FlexiTetGame.class, shadowOf(main).getNextStartedActivity()).setup().visible();
		FlexiTetGame game = controller.get();
		FlexiTetView view = game.view;
		assertEquals("Bob", ((TextView) game.findViewById(R.id.players_text)).getText().toString());
		assertEquals(8, view.boardWidth);
		assertTrue(sent(socket).contains("new_game"));

		// Each "@" group after the command is one row of the other board from the bottom up:
		// "12121212" fills row 19, so column 1 holds 2, and "33333333" fills row 18.
		receive(socket, "current_state@12121212@33333333");
		waitFor("the other board is read", () -> view.opponentGrid[7][18] == 3);
		assertEquals(2, view.opponentGrid[1][19]);

		// three colours, so the dropped figure forms no run and stays on the board
		view.figureColors = new int[] {1, 2, 3};
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
		// 1500 ms of looper time lets the game's ticks run, and one of them sends our board in the
		// same current_state form.
		idle(1500);
		assertTrue("our board is sent", sent(socket).contains("current_state@"));

		// The leading digit is the number of penalty rows.
		receive(socket, "1penalty_row");
		waitFor("a penalty row arrives", () -> (Integer) ReflectionHelpers.getField(view, "linesReceived") == 1);

		// The start time is moved back a minute so the session has a length when it is stored.
		view.startTime = new Date(System.currentTimeMillis() - 60000);
		receive(socket, "lost_game");
		waitFor("the round is won", () -> FlexiTetView.gameMode == FlexiTetView.WIN);
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals("You won!", ((TextView) result.findViewById(R.id.dilog_title)).getText().toString());
		press(result.findViewById(R.id.dialogButtonOK));
		assertFalse(result.isShowing());

		// Drains earlier output so the next read holds only what leaving sends.
		sent(socket);
		game.onBackPressed();
		assertEquals("leaving tells the other side", "stop_game", sent(socket));
		assertTrue(game.isFinishing());
		controller.pause().stop().destroy();

		// The list is emptied so the one entry after the next menu start can only come from the
		// stored session: a 1:0 win against "You - Bob".
		FlexiTetScores.multiScores.clear();
		Robolectric.buildActivity(FlexiTetMain.class).setup();
		assertEquals(1, FlexiTetScores.multiScores.size());
		assertTrue(FlexiTetScores.multiScores.get(0).startsWith("1:0@@"));
		assertTrue(FlexiTetScores.multiScores.get(0).endsWith("@@You - Bob"));
	}

	@Test
	public void joinPicksADeviceFromTheListAndConnects() throws Exception {
		// DeviceList shows the bonded devices, so Ann is added before the menu starts.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("Ann", "00:AA:BB:CC:DD:EE")));
		main = Robolectric.buildActivity(FlexiTetMain.class).setup().get();
		chooseMode(R.id.menuBtn2);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceList list = Robolectric.buildActivity(DeviceList.class, request).setup().get();
		// The list view is the first child of the content frame.
		ListView devices = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Ann\n00:AA:BB:CC:DD:EE", devices.getItemAtPosition(0));
		devices.performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		Intent picked = shadowOf(list).getResultIntent();
		assertEquals("00:AA:BB:CC:DD:EE", picked.getStringExtra(DeviceList.EXTRA_DEVICE_ADDRESS));

		// Handing the picked address back to the menu makes the service connect to it.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, picked);
		waitFor("connected", () -> FlexiTetMain.bluetoothService.getState() == BluetoothService.STATE_CONNECTED);
		waitFor("two-player mode", () -> !FlexiTetView.singlePlayer);
		assertEquals("Ann", FlexiTetMain.pendingText);
	}

	/** Records what the service reports. */
	private static class Reports extends Handler {
		/**
		 * Each report is "what:value", where value is arg1 for a state change and the message
		 * object otherwise.
		 */
		final List<String> seen = new ArrayList<String>();

		Reports() {
			// Reports go through the main looper, so they are recorded only while the test idles
			// it.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			seen.add(msg.what + ":" + (msg.what == BluetoothService.MESSAGE_STATE_CHANGE ? msg.arg1 : msg.obj));
		}
	}

	@Test
	public void serviceReportsConnectLossAndStop() throws Exception {
		Reports reports = new Reports();
		BluetoothService service = new BluetoothService(RuntimeEnvironment.getApplication(), reports);
		// Written before start, with no connection; the later "hello" check shows none of it
		// reached the socket.
		service.write("dropped".getBytes());
		service.start();
		waitFor("listening", () -> reports.seen.contains("1:1"));
		BluetoothSocket socket = connect(service, device("Bob", "00:11:22:33:44:55"));
		waitFor("connected", () -> service.getState() == BluetoothService.STATE_CONNECTED);
		idle(10);
		// The service reports listening, then the device name Bob, then the connected state.
		assertEquals("[1:1, 4:Bob, 1:3]", reports.seen.toString());
		service.write("hello".getBytes());
		assertEquals("hello", sent(socket));

		reports.seen.clear();
		// Closing the feeder ends the input stream, which the service treats as a lost link: it
		// reports the loss, drops to state 0 and listens again.
		shadowOf(socket).getInputStreamFeeder().close();
		waitFor("listening again", () -> reports.seen.size() >= 3);
		assertEquals("[5:Device connection was lost, 1:0, 1:1]", reports.seen.toString());
		assertEquals(BluetoothService.STATE_LISTEN, service.getState());

		// stop ends the threads, and its last report is the change to STATE_NONE.
		service.stop();
		idle(10);
		assertEquals(BluetoothService.STATE_NONE, service.getState());
		assertEquals("1:0", reports.seen.get(reports.seen.size() - 1));
	}

	@Test
	public void lostLinkLeavesTwoPlayerModeWaiting() throws Exception {
		// With the adapter on, the menu starts listening by itself, without a game mode being
		// chosen.
		main = Robolectric.buildActivity(FlexiTetMain.class).setup().get();
		waitFor("listening", () -> FlexiTetMain.bluetoothService.getState() == BluetoothService.STATE_LISTEN);
		BluetoothSocket socket = connect(device("Bob", "00:11:22:33:44:55"));
		waitFor("connected", () -> "Bob".equals(FlexiTetMain.pendingText));
		shadowOf(socket).getInputStreamFeeder().close();
		// A lost link clears pendingText and shows a toast; Play then only says the game is
		// waiting and starts nothing.
		waitFor("the link is gone", () -> "".equals(FlexiTetMain.pendingText));
		assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
		press(main.findViewById(R.id.btnPlay));
		assertEquals("Waiting for the other player", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aRecreatedMenuGetsTheLinkReports() throws Exception {
		// recreate destroys and rebuilds the menu; the service's handler must then point at the
		// new activity so link reports reach the live menu.
		main = Robolectric.buildActivity(FlexiTetMain.class).setup().recreate().get();
		waitFor("listening", () -> FlexiTetMain.bluetoothService.getState() == BluetoothService.STATE_LISTEN);
		Object handler = ReflectionHelpers.getField(FlexiTetMain.bluetoothService, "handler");
		assertEquals(main, ReflectionHelpers.getField(handler, "main"));
	}

	/** A two-player game screen whose link is not up: what it sends is dropped. */
	private FlexiTetView twoPlayerView() {
		// The service is built but never started, so what the view sends is dropped.
		FlexiTetView.singlePlayer = false;
		FlexiTetMain.pendingText = "Bob";
		FlexiTetMain.bluetoothService = new BluetoothService(RuntimeEnvironment.getApplication(), new Reports());
		FlexiTetView view = Robolectric.buildActivity(FlexiTetGame.class).setup().visible().get().view;
		// Clearing the board and the figure and shadow tiles leaves only what the test puts in.
		view.clearBoard();
		FlexiTetView.figureTiles.clear();
		FlexiTetView.shadowTiles.clear();
		return view;
	}

	@Test
	public void receivedBoardStateSkipsShortRows() {
		FlexiTetView view = twoPlayerView();
		// The short "123" group uses up row 18 without filling it, so the next group lands on row
		// 17.
		FlexiTetView.pendingCommand = "current_state@12121212@123@21212121";
		view.update();
		assertEquals(1, view.opponentGrid[0][19]);
		assertEquals(2, view.opponentGrid[7][19]);
		assertEquals("the short row is skipped", 0, view.opponentGrid[0][18]);
		assertEquals(2, view.opponentGrid[0][17]);
		assertEquals("", FlexiTetView.pendingCommand);
	}

	@Test
	public void stopGameOrALostLinkClosesTheGame() {
		FlexiTetView view = twoPlayerView();
		// With no command and the link up, update leaves the game running.
		view.update();
		assertFalse(((Activity) view.getContext()).isFinishing());
		FlexiTetView.pendingCommand = "stop_game";
		view.update();
		assertTrue(((Activity) view.getContext()).isFinishing());

		view = twoPlayerView();
		// An empty pendingText is how a lost link shows, and update then finishes the game.
		FlexiTetMain.pendingText = "";
		view.update();
		assertTrue(((Activity) view.getContext()).isFinishing());
	}

	@Test
	public void penaltyRowsComeAndGoByTheCount() {
		FlexiTetView view = twoPlayerView();
		FlexiTetView.pendingCommand = "2penalty_row";
		// advanceTick reads the count in front of "penalty_row": two rows push tiles up from the
		// bottom, so row 18 holds tiles.
		ReflectionHelpers.callInstanceMethod(view, "advanceTick");
		assertEquals(2, (int) (Integer) ReflectionHelpers.getField(view, "linesReceived"));
		assertTrue(view.tileGrid[7][18] > 0);
		// A count that is not a number adds no rows, but the command is still consumed.
		FlexiTetView.pendingCommand = "xpenalty_row";
		ReflectionHelpers.callInstanceMethod(view, "advanceTick");
		assertEquals(2, (int) (Integer) ReflectionHelpers.getField(view, "linesReceived"));
		assertEquals("", FlexiTetView.pendingCommand);

		view.clearBoard();
		// Three same-coloured tiles on the bottom row make one cleared line; with four already
		// counted that makes five, so one row is sent and the counter resets.
		ReflectionHelpers.setField(view, "penaltyCounter", 4);
		for (int x = 0; x < 3; x++) view.tileGrid[x][19] = 1;
		ReflectionHelpers.callInstanceMethod(view, "scanMatches");
		assertEquals("five lines send one row", 1, (int) (Integer) ReflectionHelpers.getField(view, "linesSent"));
		assertEquals(0, (int) (Integer) ReflectionHelpers.getField(view, "penaltyCounter"));
		view.clearBoard();
		// The next cleared line only raises the counter to 1 and sends nothing.
		for (int x = 0; x < 3; x++) view.tileGrid[x][19] = 2;
		ReflectionHelpers.callInstanceMethod(view, "scanMatches");
		assertEquals(1, (int) (Integer) ReflectionHelpers.getField(view, "linesSent"));
		assertEquals(1, (int) (Integer) ReflectionHelpers.getField(view, "penaltyCounter"));
	}
}
