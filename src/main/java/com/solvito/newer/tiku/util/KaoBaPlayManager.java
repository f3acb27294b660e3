package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

/** Manages the lesson audio, which the lesson screens play through this player. */
public class KaoBaPlayManager {
	static MediaPlayer player;

	public static void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
}
