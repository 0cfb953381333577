package com.game.android.colorex;

import android.media.MediaPlayer;

/** Starts the music player once it is prepared. */
public class PlayPreparedListener implements MediaPlayer.OnPreparedListener {
	public void onPrepared(MediaPlayer player) {
		player.start();
	}
}
