/*
 * Sets up the game screen. onCreate gives FlexiTetView its font, prompts and text views, creates
 * the tile images it animates at game over and restores any saved view state. Game state lives in
 * static fields of FlexiTetView that other screens share, so the lifecycle methods work on those.
 * onPause pauses a running game, back tells the peer stop_game in two-player mode, and onDestroy
 * files the last two-player result.
 */
package com.game.android.colorex;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The game screen: FlexiTetView with its text views and the tile images of the game-over effect.
 * Leaving pauses the game; in two-player mode back tells the other side stop_game, and the
 * session's record is stored in the multi scores when the screen closes.
 */
public class FlexiTetGame extends Activity {
	private static final String STATE_KEY = "flexitet_state";
	/**
	 * Image sources for the tile images, used in turn when there are more images than entries.
	 */
	private static final int[] imageTiles = { R.drawable.greengl, R.drawable.redgl, R.drawable.bluegl,
			R.drawable.yellowgl, R.drawable.lightbluegl, R.drawable.violetgl };

	FlexiTetView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.flexitet_layout_game);
		FlexiTetView.typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		FlexiTetView.enterNamePrompt = getString(R.string.enter_name);
		FlexiTetView.welcomePrompt = getString(R.string.welcome);
		view = (FlexiTetView) findViewById(R.id.game_view);
		view.setStatusView((TextView) findViewById(R.id.status_text));
		view.setLevelView((TextView) findViewById(R.id.level_text));
		view.setLinesView((TextView) findViewById(R.id.lines_text));
		view.setScoreView((TextView) findViewById(R.id.score_text));
		view.setPlayersView((TextView) findViewById(R.id.players_text));
		view.setNextView((TextView) findViewById(R.id.next_text));
		if (!FlexiTetView.singlePlayer) view.getPlayersView().setText(FlexiTetMain.pendingText);
		FrameLayout frame = (FrameLayout) findViewById(R.id.game_frame);
		for (int r = 0; r < view.tileImages.length; r++) {
			view.tileImages[r] = new ImageView(this);
			// r % 6 cycles the colours, so image 7 gets redgl again after image 1.
			view.tileImages[r].setImageResource(imageTiles[r % imageTiles.length]);
			view.tileImages[r].setVisibility(View.INVISIBLE);
			// Each image is added invisible and at zero size, so nothing shows until its layout
			// and visibility change.
			frame.addView(view.tileImages[r], new FrameLayout.LayoutParams(0, 0));
		}
		if (savedInstanceState != null && savedInstanceState.getBundle(STATE_KEY) != null) {
			view.restoreState(savedInstanceState.getBundle(STATE_KEY));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(STATE_KEY, view.saveState());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing rules out a screen that is closing, so only an interrupted running game is
		// paused.
		if (FlexiTetView.gameMode == FlexiTetView.RUNNING && !isFinishing()) view.setMode(FlexiTetView.PAUSE);
	}

	@Override
	public void onBackPressed() {
		if (!FlexiTetView.singlePlayer) view.sendNetworkMessage("stop_game");
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An empty string means no record is waiting. The new record goes to the top of the multi
		// list and is cleared after use, so the same round is not stored twice.
		if (!FlexiTetView.singlePlayer && !"".equals(FlexiTetView.lastResultRecord)) {
			FlexiTetScores.multiScores.add(0, FlexiTetView.lastResultRecord);
			FlexiTetView.lastResultRecord = "";
			FlexiTetScores.saveScores(this, false);
		}
	}
}
