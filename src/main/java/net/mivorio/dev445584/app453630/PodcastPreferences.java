package net.mivorio.dev445584.app453630;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player the pages hand their tracks to; PlayerType.STREAM unless set otherwise. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
