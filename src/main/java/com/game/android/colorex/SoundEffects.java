/*
 * Plays short game sounds from a shared SoundPool: init builds the pool once and loads each
 * resource, and play looks up the loaded id by effect index. The constants are indexes into
 * resources and soundIds, so their order must match the array.
 */
package com.game.android.colorex;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * The game's sound effects, loaded once into a SoundPool and played while the sound effects
 * setting (FlexiTetView.soundLevel) is on.
 */
public class SoundEffects {
	public static final int menuSound = 0;
	public static final int clickSound = 1;
	public static final int PENALTY = 2;
	public static final int RESUME = 3;
	public static final int MOVE = 4;
	public static final int DROP = 5;
	public static final int LIFT = 6;
	public static final int CYCLE = 7;
	public static final int ROTATE = 8;
	public static final int SWAP = 9;
	public static final int CLEAR = 10;
	public static final int LOSE = 11;

	private static final int[] resources = { R.raw.sound_menu, R.raw.sound_click, R.raw.sound_penalty,
			R.raw.sound_resume, R.raw.sound_move, R.raw.sound_drop, R.raw.sound_lift, R.raw.sound_cycle,
			R.raw.sound_rotate, R.raw.sound_swap, R.raw.sound_clear, R.raw.sound_lose };
	/**
	 * Ids returned by load, stored at the same index as their resource.
	 */
	private static int[] soundIds = new int[resources.length];
	static SoundPool soundPool = null;

	public static void init(Context context) {
		// Later calls return early, so the sounds are loaded only once per process.
		if (soundPool != null) {
			return;
		}
		AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		// At most four effects sound at once.
		soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
		for (int i = 0; i < resources.length; i++) {
			soundIds[i] = soundPool.load(context, resources[i], 1);
		}
	}

	public static void play(int effect) {
		if (soundPool != null && FlexiTetView.soundLevel == 1) {
			// Plays at full volume on both channels, priority 0, with no loop, at normal rate.
			soundPool.play(soundIds[effect], 1, 1, 0, 0, 1);
		}
	}
}
