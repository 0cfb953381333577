package com.game.android.colorex;

import android.media.MediaPlayer;

/** Stops the music player once it is prepared. */
public class StopPreparedListener implements MediaPlayer.OnPreparedListener {
	public void onPrepared(MediaPlayer player) {
		player.stop();
	}
}
