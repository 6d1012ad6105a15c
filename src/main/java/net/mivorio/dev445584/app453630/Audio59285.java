/*
 * Configures TrackListActivity for this page through the constructor's arguments. These are a
 * title, a row layout, a playlist manager class with its expand action and broadcast names, a
 * playlist path and four track arrays. The overrides then supply the playlist store and a new
 * handler object for each track-info path.
 */
package net.mivorio.dev445584.app453630;

/**
 * Lists the page's tracks, expanded by Audio59285_PlaylistManager, plays the tapped one through
 * AudioService and shows a track's info: its tags, or a live stream's Shoutcast status.
 */
public class Audio59285 extends TrackListActivity {
	public Audio59285() {
		super(R.string.Audio59285_activity_title, R.layout.audio_list_row_audio59285, Audio59285_PlaylistManager.class,
				"net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.action.EXPAND",
				"net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
				"Audio59285/playlist_453630_445584_59285", R.array.Audio59285_track_files, R.array.Audio59285_track_titles,
				R.array.Audio59285_track_descriptions, R.array.Audio59285_track_types);
	}

	@Override
	Playlist getCurrentPlaylist() {
		// Reads through a static call on Audio59285_PlaylistManager, so this getter and
		// setCurrentPlaylist share that manager's store.
		return Audio59285_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio59285_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	MetadataFetchTask.ResultCallback newStreamInfoCallback(AudioItem item) {
		// Each factory builds a fresh handler bound to this activity. All of them except the
		// failure handler also get the item, so their callbacks write track fields back here.
		return new Audio59285_StreamInfoCallback(this, item);
	}

	@Override
	Runnable newStreamInfoFallback(AudioItem item) {
		return new Audio59285_StreamInfoFallback(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio59285_TrackInfoListener(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio59285_TrackInfoFailure(this);
	}
}
