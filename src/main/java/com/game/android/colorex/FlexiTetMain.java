/*
 * Main menu screen for a falling-block game, with optional two-player play over Bluetooth. On
 * creation it reads saved scores and settings from SharedPreferences into static fields of
 * FlexiTetScores and FlexiTetView, paints the chosen colour theme and attaches touch listeners to
 * the menu buttons and dialogs. The game-mode dialog's radio buttons set menuSelection, and its OK
 * button passes that to selectGameMode: 0 is single player, 1 picks a device to connect to, and 2
 * makes this device discoverable. The static BluetoothService is created with this activity's
 * handler, restarted from STATE_NONE in onResume, and stopped and dropped in onDestroy. That
 * handler copies state changes, the device name and received bytes into static fields that other
 * screens read. Music stops on pause or stop unless a Bluetooth screen caused it, and it starts
 * again in onRestart.
 */
package com.game.android.colorex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class FlexiTetMain extends Activity {

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 3;

	/**
	 * Set true as soon as connectToDevice asks for a connection, before the link is up, and set
	 * false when single player is chosen.
	 */
	public static boolean multiplayerStarted = false;

	/**
	 * Drawable for a menu button at rest. applyTheme sets it, and onCreate runs applyTheme through
	 * loadPreferences before any listener can fire.
	 */
	int primaryButtonRes = 0;
	/**
	 * Drawable shown while a button is held down. It is green for every theme except theme 2,
	 * whose resting buttons are already green, so there it is blue.
	 */
	int secondaryButtonRes = 0;

	/**
	 * True while a device list or discoverable prompt covers the menu, so the onPause and onStop
	 * that it triggers leave the music playing. onRestart clears it.
	 */
	boolean returningFromBluetooth = false;
	/**
	 * Game mode picked in the dialog: 0 single player, 1 connect to a device, 2 make this device
	 * discoverable. The values match the cases in selectGameMode.
	 */
	int menuSelection = 0;

	private StringBuffer messageBuffer;
	/**
	 * Shared yes/no dialog, built in onCreate. dialogOkListener fills its title and prompt with
	 * the Bluetooth-off text before showing it.
	 */
	public static Dialog yesNoDialog = null;
	public static TextView dialogTitle = null;
	public static TextView dialogPrompt = null;
	/**
	 * Static, so other classes reach it through FlexiTetMain. It is bound to the handler of the
	 * activity that created it.
	 */
	public static BluetoothService bluetoothService = null;
	/**
	 * Remote device name from MESSAGE_DEVICE_NAME. It is cleared to "" when the link drops, when
	 * single player is chosen, or when a send finds no connection.
	 */
	public static String pendingText = "";
	String waitingText = "";

	RadioButton menuButton1 = null;
	RadioButton menuButton2 = null;
	RadioButton menuButton3 = null;

	// Misc variables
	Random random = null;
	String statusText = null;
	private int discoverableDuration = 120; // Duration, in seconds, when discoverable

	static boolean discoverableFlag = false;

	static boolean playingFlag = false;

	// Local Bluetooth adapter
	BluetoothAdapter bluetoothAdapter = null;

	// The Handler that gets information back from the BluetoothService
	private final Handler handler = new MainHandler(this);

	/**
	 * Receives msg.arg1 of a state change. A CONNECTING state changes nothing. Losing the link
	 * does not set singlePlayer back to true; only choosing mode 0 does.
	 */
	@SuppressLint("NewApi")
	private final void processMessage(int state) {
		// Connected starts two-player mode; none or listening again means the link is gone.
		if (state == BluetoothService.STATE_CONNECTED) FlexiTetView.singlePlayer = false;
		else if (state != BluetoothService.STATE_CONNECTING) pendingText = "";
	}

	/**
	 * Returns true when the chosen mode's action was carried out. It returns false when Bluetooth
	 * is missing or off for modes 1 and 2, or for a mode outside 0..2. For example, mode 1 with
	 * the adapter off shows a toast and returns false, and the OK listener then offers the enable
	 * dialog.
	 */
	private boolean selectGameMode(int mode) {
		Intent serverIntent = null;
		boolean started = false;
		if ((bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) && mode != 0) {
			Toast.makeText(this, "Please, turn on bluetooth!", Toast.LENGTH_SHORT).show();
		} else {
			// The service is created here for every mode if it is missing, so mode 1 can rely on
			// it in connectToDevice.
			if (bluetoothService == null) setupBluetoothService();

			switch (mode) {
			case 0:
				// Single player needs no adapter, so this runs even when Bluetooth is off. It
				// clears the opponent and shuts down any session.
				FlexiTetView.opponentName = "";
				// Stop the Bluetooth services
				if (bluetoothService != null) bluetoothService.stop();
				pendingText = "";
				FlexiTetView.singlePlayer = true;
				multiplayerStarted = false;
				started = true;
				break;
			case 1:
				// The chosen device comes back through onActivityResult under
				// REQUEST_CONNECT_DEVICE.
				serverIntent = new Intent(this, DeviceList.class);
				// launch the DeviceListActivity to see devices and do scan
				startActivityForResult(serverIntent, FlexiTetMain.REQUEST_CONNECT_DEVICE);
				started = true;
				break;
			case 2:
				// Only asks for visibility; no connect call is made here. started is true even
				// when the device is already discoverable and no prompt appears.
				ensureDiscoverable();
				started = true;
				break;
			default:
				break;
			}
		}
		return started;
	}

	/**
	 * Reads the address that DeviceList put in the result. The adapter and the service are both
	 * non-null here, because mode 1 needs an enabled adapter and selectGameMode created the
	 * service. secure is true from the only caller shown.
	 */
	@SuppressLint("NewApi")
	private void connectToDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		bluetoothService.connect(device, secure);
		multiplayerStarted = true;
	}

	/**
	 * Long toast, used for handler messages and for the waiting-for-opponent notice.
	 */
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	final void tick() {
		if (random.nextInt(10) > 2) {
		}
	}

	/**
	 * Dereferences bluetoothService, so the service must exist. Without a connection the message
	 * is dropped, a toast is shown and pendingText is cleared. An empty message writes nothing.
	 */
	final void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (bluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			pendingText = "";
			return;
		}
		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothService to write
			byte[] send = message.getBytes();
			// getBytes uses the platform default charset, which is UTF-8 on Android. The handler
			// decodes received bytes with new String the same way.
			bluetoothService.write(send);
		}
	}

	/**
	 * Shows the system enable prompt only when Bluetooth is off. The answer arrives in
	 * onActivityResult under REQUEST_ENABLE_BT, and the method returns true in every case.
	 */
	final boolean requestBluetoothEnable() {
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		return true;
	}

	/**
	 * Fields are separated by "@@". Null or empty input uses the built-in default.
	 */
	private void applySettings(String settings) {
		if (settings == null || "".equals(settings))
			settings = "1@@10@@0@@4@@5@@3@@1@@1@@0@@1@@1@@1@@0";
		// Tracing the default: it splits into 13 fields, so startLevel is 1, boardColumns 10,
		// tileSetIndex 0, buttonColor 4, colorCount 5 and minRunLength 3. Index 6 is the
		// simpleLevels flag and index 7 the soundLevel number, so those two do not follow field
		// order. Fewer than 12 fields makes an index fail, and a non-number makes parseInt throw.
		String settingsArray[] = settings.split("@@");
		FlexiTetView.startLevel = Integer.parseInt(settingsArray[0]);
		FlexiTetView.boardColumns = Integer.parseInt(settingsArray[1]);
		FlexiTetView.tileSetIndex = Integer.parseInt(settingsArray[2]);
		FlexiTetView.buttonColor = Integer.parseInt(settingsArray[3]);
		FlexiTetView.colorCount = Integer.parseInt(settingsArray[4]);
		FlexiTetView.minRunLength = Integer.parseInt(settingsArray[5]);
		FlexiTetView.soundLevel = Integer.parseInt(settingsArray[7]);
		// Each flag is true only for exactly "1"; any other text means false.
		if ("1".equals(settingsArray[6])) FlexiTetView.simpleLevels = true;
		else FlexiTetView.simpleLevels = false;
		if ("1".equals(settingsArray[8])) FlexiTetView.soundOn = true;
		else FlexiTetView.soundOn = false;
		if ("1".equals(settingsArray[9])) FlexiTetView.rotateOnTap = true;
		else FlexiTetView.rotateOnTap = false;
		if ("1".equals(settingsArray[10])) FlexiTetView.shadowEnabled = true;
		else FlexiTetView.shadowEnabled = false;
		if ("1".equals(settingsArray[11])) FlexiTetView.showShadow = true;
		else FlexiTetView.showShadow = false;
		// Field 12 is optional, so a 12-field string gives oneTileMode false.
		if (settingsArray.length > 12) {
			if ("1".equals(settingsArray[12])) FlexiTetView.oneTileMode = true;
			else FlexiTetView.oneTileMode = false;
		}
		else FlexiTetView.oneTileMode = false;
		// Runs after soundOn is parsed, so the loaded setting decides whether music starts.
		playMusic();
	}

	/**
	 * Does nothing unless soundOn is set. FlexiTetView.appContext is filled first if it is still
	 * null, before FlexiTetView is called.
	 */
	private void playMusic() {
		if (FlexiTetView.soundOn) {
			if (FlexiTetView.appContext == null)
				FlexiTetView.appContext = getApplicationContext();
			FlexiTetView.playMusic(R.raw.fleximino_music);
		}
	}

	private void stopMusic() {
		if (FlexiTetView.soundOn) {
			if (FlexiTetView.appContext == null)
				FlexiTetView.appContext = getApplicationContext();
			FlexiTetView.stopMusic(R.raw.fleximino_music);
		}
	}

	/**
	 * Maps buttonColor 0..6 to a button drawable and a background. For example, 4 gives blue
	 * buttons over the drop background. Any other value leaves the background, the buttons and
	 * primaryButtonRes as they were.
	 */
	private void applyTheme() {
		ImageView mBackground = (ImageView) findViewById(R.id.background);
		Button btnPlay = (Button) findViewById(R.id.btnPlay);
		Button btnSettings = (Button) findViewById(R.id.btnSettings);
		Button btnScores = (Button) findViewById(R.id.btnScores);
		Button btnHelp = (Button) findViewById(R.id.btnHelp);
		Button btnGameMode = (Button) findViewById(R.id.btnGameMode);
		// Reset on every call so that leaving theme 2 brings back the green pressed look.
		secondaryButtonRes = R.drawable.button_green;
		if (FlexiTetView.buttonColor == 0) {
			primaryButtonRes = R.drawable.button_orange;
			mBackground.setImageResource(R.drawable.bkg_orange);
			btnPlay.setBackgroundResource(R.drawable.button_orange);
			btnSettings.setBackgroundResource(R.drawable.button_orange);
			btnScores.setBackgroundResource(R.drawable.button_orange);
			btnHelp.setBackgroundResource(R.drawable.button_orange);
			btnGameMode.setBackgroundResource(R.drawable.button_orange);
		}
		else if (FlexiTetView.buttonColor == 1) {
			primaryButtonRes = R.drawable.button_blue;
			mBackground.setImageResource(R.drawable.bkg_blue);
			btnPlay.setBackgroundResource(R.drawable.button_blue);
			btnSettings.setBackgroundResource(R.drawable.button_blue);
			btnScores.setBackgroundResource(R.drawable.button_blue);
			btnHelp.setBackgroundResource(R.drawable.button_blue);
			btnGameMode.setBackgroundResource(R.drawable.button_blue);
		}
		else if (FlexiTetView.buttonColor == 2) {
			primaryButtonRes = R.drawable.button_green;
			secondaryButtonRes = R.drawable.button_blue;
			mBackground.setImageResource(R.drawable.bkg_green);
			btnPlay.setBackgroundResource(R.drawable.button_green);
			btnSettings.setBackgroundResource(R.drawable.button_green);
			btnScores.setBackgroundResource(R.drawable.button_green);
			btnHelp.setBackgroundResource(R.drawable.button_green);
			btnGameMode.setBackgroundResource(R.drawable.button_green);
		}
		else if (FlexiTetView.buttonColor == 3) {
			primaryButtonRes = R.drawable.button_violet;
			mBackground.setImageResource(R.drawable.bkg_violet);
			btnPlay.setBackgroundResource(R.drawable.button_violet);
			btnSettings.setBackgroundResource(R.drawable.button_violet);
			btnScores.setBackgroundResource(R.drawable.button_violet);
			btnHelp.setBackgroundResource(R.drawable.button_violet);
			btnGameMode.setBackgroundResource(R.drawable.button_violet);
		}
		else if (FlexiTetView.buttonColor == 4) {
			primaryButtonRes = R.drawable.button_blue;
			mBackground.setImageResource(R.drawable.bkg_drop);
			btnPlay.setBackgroundResource(R.drawable.button_blue);
			btnSettings.setBackgroundResource(R.drawable.button_blue);
			btnScores.setBackgroundResource(R.drawable.button_blue);
			btnHelp.setBackgroundResource(R.drawable.button_blue);
			btnGameMode.setBackgroundResource(R.drawable.button_blue);
		}
		else if (FlexiTetView.buttonColor == 5) {
			primaryButtonRes = R.drawable.button_blue;
			mBackground.setImageResource(R.drawable.bkg_beach);
			btnPlay.setBackgroundResource(R.drawable.button_blue);
			btnSettings.setBackgroundResource(R.drawable.button_blue);
			btnScores.setBackgroundResource(R.drawable.button_blue);
			btnHelp.setBackgroundResource(R.drawable.button_blue);
			btnGameMode.setBackgroundResource(R.drawable.button_blue);
		}
		else if (FlexiTetView.buttonColor == 6) {
			primaryButtonRes = R.drawable.button_red;
			mBackground.setImageResource(R.drawable.bkg_sunset);
			btnPlay.setBackgroundResource(R.drawable.button_red);
			btnSettings.setBackgroundResource(R.drawable.button_red);
			btnScores.setBackgroundResource(R.drawable.button_red);
			btnHelp.setBackgroundResource(R.drawable.button_red);
			btnGameMode.setBackgroundResource(R.drawable.button_red);
		}
	}

	/**
	 * Score lists are cleared first, so repeated calls do not duplicate entries.
	 */
	public void loadPreferences() {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String text = null;
		// Read scores
		FlexiTetScores.singleScores.clear();
		FlexiTetScores.singleTotals = settings.getString("totalGames", null);
		if (FlexiTetScores.singleTotals == null)
			FlexiTetScores.singleTotals = "0@@0";
		// Reads keys s0, s1 and so on up to maxEntries, stopping at the first key that is missing.
		// If s0 and s2 exist but s1 does not, only s0 is loaded.
		for (int i=0; i < FlexiTetScores.maxEntries; i++) {
			text = settings.getString("s"+i, null);
			if (text == null) break;
			else FlexiTetScores.singleScores.add(text);
		}
		FlexiTetScores.multiScores.clear();
		FlexiTetScores.multiTotals = settings.getString("totalGamesMulti", null);
		if (FlexiTetScores.multiTotals == null)
			FlexiTetScores.multiTotals = "0@@0";
		for (int i=0; i < FlexiTetScores.maxEntries; i++) {
			text = settings.getString("sm"+i, null);
			if (text == null) break;
			else FlexiTetScores.multiScores.add(text);
		}
		// Read settings
		text = settings.getString("settings", null);
		// applyTheme must follow this call, because it reads the buttonColor parsed here.
		applySettings(text);
		// Apply theme
		applyTheme();
	}

	/**
	 * Called after a Bluetooth screen is opened from the menu, so the pause and stop it causes
	 * keep the music playing.
	 */
	public void onReturnFromBluetooth() {
		returningFromBluetooth = true;
		SoundEffects.play(SoundEffects.menuSound);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BluetoothService", "onActivityResult " + resultCode);
		// A cancelled device pick does nothing. A refused enable shows a toast and leaves the menu
		// open.
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) connectToDevice(data, true);
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) setupBluetoothService();	// Bluetooth is now enabled, so set up a session
			else {
				Log.d("BluetoothService", "BT not enabled");	// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		FlexiTetView.opponentName = "";
		stopMusic();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Initialised before any listener exists, because every release plays a click sound.
		SoundEffects.init(getApplicationContext());
		Typeface ftFontRobotoBC = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		// Set up the window layout
		setContentView(R.layout.flexitet_layout_main);
		random = new Random();
		final Button btnPlay = (Button) findViewById(R.id.btnPlay);
		Button btnSettings = (Button) findViewById(R.id.btnSettings);
		Button btnScores = (Button) findViewById(R.id.btnScores);
		Button btnHelp = (Button) findViewById(R.id.btnHelp);
		Button btnGameMode = (Button) findViewById(R.id.btnGameMode);
		waitingText = getResources().getString(R.string.waiting_opponent);
		TextView tvCopyright = (TextView) findViewById(R.id.copyright);
		tvCopyright.setTextColor(Color.YELLOW);
		tvCopyright.setTypeface(ftFontRobotoBC);
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setTextColor(Color.YELLOW);
		tvTitle.setTypeface(ftFontRobotoBC);
		FlexiTetMain.playingFlag = false;
		// Each listener holds this activity so it can read the current button drawables and
		// menuSelection.
		btnPlay.setOnTouchListener(new playTouchListener(this, btnPlay));
		final Dialog menuDialog = new Dialog(FlexiTetMain.this);
		// Created before the yes and no listeners, whose constructors read this static field.
		FlexiTetMain.yesNoDialog = new Dialog(FlexiTetMain.this);
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		FlexiTetMain.yesNoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuDialog.setContentView(R.layout.custom_dialog_battle);
		FlexiTetMain.yesNoDialog.setContentView(R.layout.custom_dialog_yesno);
		FlexiTetMain.dialogTitle = (TextView) FlexiTetMain.yesNoDialog.findViewById(R.id.dilog_title);
		FlexiTetMain.dialogTitle.setTypeface(ftFontRobotoBC);
		FlexiTetMain.dialogTitle.setTextColor(Color.YELLOW);
		FlexiTetMain.dialogPrompt = (TextView) FlexiTetMain.yesNoDialog.findViewById(R.id.dilog_prompt);
		FlexiTetMain.dialogPrompt.setTypeface(ftFontRobotoBC);
		FlexiTetMain.dialogPrompt.setTextColor(Color.YELLOW);
		btnGameMode.setOnTouchListener(new gameModeTouchListener(this, btnGameMode, menuDialog));
		btnSettings.setOnTouchListener(new settingsTouchListener(this, btnSettings));
		btnScores.setOnTouchListener(new scoresTouchListener(this, btnScores));
		btnHelp.setOnTouchListener(new helpTouchListener(this, btnHelp));
		// Needs the layout in place for applyTheme, and sets primaryButtonRes before any button
		// can be touched.
		loadPreferences();
		Button yes = (Button) FlexiTetMain.yesNoDialog.findViewById(R.id.dialogButtonYes);
		yes.setOnTouchListener(new dialogYesListener(FlexiTetMain.this, yes));
		Button no = (Button) FlexiTetMain.yesNoDialog.findViewById(R.id.dialogButtonNo);
		no.setOnTouchListener(new dialogNoListener(FlexiTetMain.this, no));

		// Get local Bluetooth adapter
		Log.e("BluetoothService", "+++ ON CREATE +++");
		FlexiTetMain.pendingText = "";
		FlexiTetMain.discoverableFlag = false;
		// If this is null, modes 1 and 2 later show the turn-on-Bluetooth toast instead of
		// running.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		}
		
		menuSelection = 0;
		menuButton1 = (RadioButton) menuDialog.findViewById(R.id.menuBtn1);
		menuButton1.setTextColor(Color.YELLOW);
		menuButton1.setTypeface(ftFontRobotoBC);
		OnClickListener radioClick = new menu1ClickListener(FlexiTetMain.this);
		menuButton1.setOnClickListener(radioClick);
		menuButton2 = (RadioButton) menuDialog.findViewById(R.id.menuBtn2);
		menuButton2.setTextColor(Color.YELLOW);
		menuButton2.setTypeface(ftFontRobotoBC);
		radioClick = new menu2ClickListener(FlexiTetMain.this);
		menuButton2.setOnClickListener(radioClick);
		menuButton3 = (RadioButton) menuDialog.findViewById(R.id.menuBtn3);
		menuButton3.setTextColor(Color.YELLOW);
		menuButton3.setTypeface(ftFontRobotoBC);
		radioClick = new menu3ClickListener(FlexiTetMain.this);
		menuButton3.setOnClickListener(radioClick);
		// menuSelection was just set to 0, so the first radio button is always checked here.
		if (menuSelection == 0) menuButton1.setChecked(true);
		else if (menuSelection == 1) menuButton2.setChecked(true);
		else menuButton3.setChecked(true);

		// The menu dialog is built once and reused, so it keeps the last radio choice between
		// openings.
		Button ok = (Button) menuDialog.findViewById(R.id.dialogButtonOK);
		ok.setOnTouchListener(new dialogOkListener(FlexiTetMain.this, ok, menuDialog));
		Button cancel = (Button) menuDialog.findViewById(R.id.dialogButtonCancel);
		cancel.setOnTouchListener(new dialogCancelListener(FlexiTetMain.this, cancel, menuDialog));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth services
		if (bluetoothService != null) bluetoothService.stop();
		// Its handler belongs to this activity; a recreated one sets up its own service.
		bluetoothService = null;
		Log.e("BluetoothService", "--- ON DESTROY ---");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped while a Bluetooth screen is in front, so the menu music carries on.
		if (!returningFromBluetooth) stopMusic();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Picks up any change to FlexiTetView.buttonColor made while the activity was stopped.
		applyTheme();
		// Cleared before playMusic, so later pauses stop the music again.
		returningFromBluetooth = false;
		playMusic();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e("BluetoothService", "+ ON RESUME +");
		// With Bluetooth off, any running service is stopped. It restarts only from STATE_NONE, so an
		// active session is not reset.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			if (bluetoothService != null) bluetoothService.stop();
		} else {
			if (bluetoothService != null) {
				// Only if the state is none do we know that we haven't started already
				if (bluetoothService.getState() == BluetoothService.STATE_NONE) {
					// Start the Bluetooth services
					bluetoothService.start();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		super.onStart();
		Log.e("BluetoothService", "++ ON START ++");
		FlexiTetMain.discoverableFlag = false;
		// The service is created only when Bluetooth is already on. Otherwise it is created in
		// onActivityResult or selectGameMode. Because the field is static, an existing service is
		// reused until this activity is destroyed.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			// Initialize the bluetooth connections to send/receive messages
			if (bluetoothService == null) setupBluetoothService();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Same rule as onPause: music keeps playing only while a Bluetooth screen covers the menu.
		if (!returningFromBluetooth) stopMusic();
	}

	@SuppressLint("NewApi")
	private void setupBluetoothService() {
		Log.d("BluetoothService", "setupBTService()");
		// Initialize the BluetoothService to perform bluetooth connections
		bluetoothService = new BluetoothService(this, handler);
		messageBuffer = new StringBuffer("");
	}

	@SuppressLint("NewApi")
	private void ensureDiscoverable() {
		Log.d("BluetoothService", "ensure discoverable");
		if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableDuration);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Receives BluetoothService's messages on the main thread.
	 */
	static class MainHandler extends Handler {
		private final FlexiTetMain main;

		MainHandler(FlexiTetMain main) {
			this.main = main;
		}

		@Override
		public void handleMessage(Message msg) {
			// Message codes other than these four are ignored.
			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE:
				main.processMessage(msg.arg1);
				break;
			case BluetoothService.MESSAGE_DEVICE_NAME:
				// The device name is kept as pendingText.
				pendingText = (String) msg.obj;
				break;
			case BluetoothService.MESSAGE_READ:
				// Each read replaces the command that is waiting, so an unread command is
				// overwritten by the next one.
				FlexiTetView.pendingCommand = new String((byte[]) msg.obj);
				break;
			case BluetoothService.MESSAGE_TOAST:
				main.showToast((String) msg.obj);
				break;
			}
		}
	}

	/**
	 * The menu's press styling: down shows secondaryButtonRes, up primaryButtonRes and then runs
	 * onRelease.
	 */
	abstract static class menuTouchListener implements OnTouchListener {
		final FlexiTetMain main;
		final Button btn;
		final Dialog dialog;

		menuTouchListener(FlexiTetMain main, Button btn, Dialog dialog) {
			this.main = main;
			this.btn = btn;
			this.dialog = dialog;
		}

		/**
		 * Only DOWN and UP are handled. Returning true for every action consumes the whole
		 * gesture.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				btn.setBackgroundResource(main.secondaryButtonRes);
			}
			else if (action == MotionEvent.ACTION_UP) {
				btn.setBackgroundResource(main.primaryButtonRes);
				SoundEffects.play(SoundEffects.clickSound);
				onRelease();
			}
			return true;
		}

		abstract void onRelease();
	}

	/**
	 * Opens the game screen. In two-player mode it first requires the service to exist and be
	 * connected; otherwise it shows the waiting text.
	 */
	static class playTouchListener extends menuTouchListener {
		playTouchListener(FlexiTetMain main, Button btn) {
			super(main, btn, null);
		}

		void onRelease() {
			if (!FlexiTetView.singlePlayer
					&& (bluetoothService == null || bluetoothService.getState() != BluetoothService.STATE_CONNECTED)) {
				main.showToast(main.waitingText);
			} else {
				main.startActivity(new Intent(main, FlexiTetGame.class));
			}
		}
	}

	/**
	 * Shows the game-mode dialog built in onCreate.
	 */
	static class gameModeTouchListener extends menuTouchListener {
		gameModeTouchListener(FlexiTetMain main, Button btn, Dialog dialog) {
			super(main, btn, dialog);
		}

		void onRelease() {
			dialog.show();
		}
	}

	static class settingsTouchListener extends menuTouchListener {
		settingsTouchListener(FlexiTetMain main, Button btn) {
			super(main, btn, null);
		}

		void onRelease() {
			main.startActivity(new Intent(main, FlexiTetSettings.class));
		}
	}

	static class scoresTouchListener extends menuTouchListener {
		scoresTouchListener(FlexiTetMain main, Button btn) {
			super(main, btn, null);
		}

		void onRelease() {
			main.startActivity(new Intent(main, FlexiTetScores.class));
		}
	}

	/** Shows how to play in the plain dialog layout; its OK closes it. */
	static class helpTouchListener extends menuTouchListener {
		helpTouchListener(FlexiTetMain main, Button btn) {
			super(main, btn, null);
		}

		/**
		 * A new dialog is built on each tap. It reuses the plain dialog layout and hides its edit
		 * field.
		 */
		void onRelease() {
			Dialog helpDialog = new Dialog(main);
			helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			helpDialog.setContentView(R.layout.custom_dialog);
			((TextView) helpDialog.findViewById(R.id.dilog_title)).setText(R.string.help_title);
			((TextView) helpDialog.findViewById(R.id.dilog_prompt)).setText(R.string.help_text);
			helpDialog.findViewById(R.id.dialog_edit).setVisibility(View.GONE);
			Button ok = (Button) helpDialog.findViewById(R.id.dialogButtonOK);
			// The OK button gets the theme colour, and its cancel listener closes the dialog on
			// release.
			ok.setBackgroundResource(main.primaryButtonRes);
			ok.setOnTouchListener(new dialogCancelListener(main, ok, helpDialog));
			helpDialog.show();
		}
	}

	/** Runs the chosen game mode; with Bluetooth off it offers to turn it on. */
	static class dialogOkListener extends menuTouchListener {
		dialogOkListener(FlexiTetMain main, Button btn, Dialog dialog) {
			super(main, btn, dialog);
		}

		void onRelease() {
			// On success the menu dialog closes. On failure with an adapter that is off, the
			// enable prompt appears. With no adapter, selectGameMode has already shown a toast and
			// the dialog stays open.
			if (main.selectGameMode(main.menuSelection)) {
				dialog.dismiss();
				// a Bluetooth screen now covers the menu, which keeps its music
				if (main.menuSelection != 0) main.onReturnFromBluetooth();
			} else if (main.bluetoothAdapter != null && !main.bluetoothAdapter.isEnabled()) {
				dialogTitle.setText(R.string.bt_off_title);
				dialogPrompt.setText(R.string.bt_off_prompt);
				yesNoDialog.show();
			}
		}
	}

	/**
	 * Only closes its dialog. The help dialog's OK and the No button reuse it.
	 */
	static class dialogCancelListener extends menuTouchListener {
		dialogCancelListener(FlexiTetMain main, Button btn, Dialog dialog) {
			super(main, btn, dialog);
		}

		void onRelease() {
			dialog.dismiss();
		}
	}

	/**
	 * Closes the prompt and then asks the system to enable Bluetooth. On success onActivityResult
	 * creates the service.
	 */
	static class dialogYesListener extends menuTouchListener {
		dialogYesListener(FlexiTetMain main, Button btn) {
			super(main, btn, yesNoDialog);
		}

		void onRelease() {
			dialog.dismiss();
			main.requestBluetoothEnable();
		}
	}

	/**
	 * Takes the static yesNoDialog at construction, so onCreate must assign that field first,
	 * which it does.
	 */
	static class dialogNoListener extends dialogCancelListener {
		dialogNoListener(FlexiTetMain main, Button btn) {
			super(main, btn, yesNoDialog);
		}
	}

	/** Radio buttons of the game mode dialog: each sets menuSelection. */
	static class menu1ClickListener implements OnClickListener {
		final FlexiTetMain main;
		final int selection;

		menu1ClickListener(FlexiTetMain main) {
			this(main, 0);
		}

		/**
		 * The selection is fixed for each instance: 0, 1 or 2 from the three subclasses. onClick
		 * copies it into menuSelection, which dialogOkListener reads.
		 */
		menu1ClickListener(FlexiTetMain main, int selection) {
			this.main = main;
			this.selection = selection;
		}

		public void onClick(View v) {
			main.menuSelection = selection;
		}
	}

	static class menu2ClickListener extends menu1ClickListener {
		menu2ClickListener(FlexiTetMain main) {
			super(main, 1);
		}
	}

	static class menu3ClickListener extends menu1ClickListener {
		menu3ClickListener(FlexiTetMain main) {
			super(main, 2);
		}
	}
}
