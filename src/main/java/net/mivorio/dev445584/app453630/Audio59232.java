/*
 * Configures TrackListActivity for this page with its title, row layout,
 * Audio59232_PlaylistManager, the expand action and expanded broadcast, the playlist path and the
 * four track arrays. Its factory overrides build this page's four info helpers, each bound to this
 * activity.
 */
package net.mivorio.dev445584.app453630;

/**
 * Lists the page's tracks, expanded by Audio59232_PlaylistManager, plays the tapped one through
 * AudioService and shows a track's info: its tags, or a live stream's Shoutcast status.
 */
public class Audio59232 extends TrackListActivity {
	public Audio59232() {
		super(R.string.Audio59232_activity_title, R.layout.audio_list_row_audio59232, Audio59232_PlaylistManager.class,
				"net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.action.EXPAND",
				"net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
				"Audio59232/playlist_453630_445584_59232", R.array.Audio59232_track_files, R.array.Audio59232_track_titles,
				R.array.Audio59232_track_descriptions, R.array.Audio59232_track_types);
	}

	@Override
	Playlist getCurrentPlaylist() {
		// Here the current playlist is the manager's loaded playlist, and setCurrentPlaylist
		// writes through the matching setLoadedPlaylist.
		return Audio59232_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio59232_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	MetadataFetchTask.ResultCallback newStreamInfoCallback(AudioItem item) {
		return new Audio59232_StreamInfoCallback(this, item);
	}

	@Override
	Runnable newStreamInfoFallback(AudioItem item) {
		return new Audio59232_StreamInfoFallback(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio59232_TrackInfoListener(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio59232_TrackInfoFailure(this);
	}
}
