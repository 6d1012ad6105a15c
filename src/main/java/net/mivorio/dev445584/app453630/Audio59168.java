/*
 * The constructor hands TrackListActivity everything specific to this page: its title and row
 * layout, Audio59168_PlaylistManager with its expand action and expanded broadcast, the playlist
 * path and the four track arrays. The current playlist is read and written through the manager's
 * static methods. Each factory override returns a new Audio59168 helper bound to this activity,
 * and to the requested item where one is given.
 */
package net.mivorio.dev445584.app453630;

/**
 * Lists the page's tracks, expanded by Audio59168_PlaylistManager, plays the tapped one through
 * AudioService and shows a track's info: its tags, or a live stream's Shoutcast status.
 */
public class Audio59168 extends TrackListActivity {
	public Audio59168() {
		super(R.string.Audio59168_activity_title, R.layout.audio_list_row_audio59168, Audio59168_PlaylistManager.class,
				"net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.action.EXPAND",
				"net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
				"Audio59168/playlist_453630_445584_59168", R.array.Audio59168_track_files, R.array.Audio59168_track_titles,
				R.array.Audio59168_track_descriptions, R.array.Audio59168_track_types);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio59168_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio59168_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	MetadataFetchTask.ResultCallback newStreamInfoCallback(AudioItem item) {
		return new Audio59168_StreamInfoCallback(this, item);
	}

	@Override
	Runnable newStreamInfoFallback(AudioItem item) {
		return new Audio59168_StreamInfoFallback(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio59168_TrackInfoListener(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio59168_TrackInfoFailure(this);
	}
}
