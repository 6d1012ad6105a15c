/*
 * Supplies TrackListActivity with this page's settings: the title, the row layout, the manager
 * class, the expand action and the expanded broadcast, the playlist path, and the file, title,
 * description and type arrays. The playlist getter and setter go through
 * Audio59111_PlaylistManager's static methods. Four factory overrides hand out this page's
 * stream-info, fallback, tag-listener and failure helpers.
 */
package net.mivorio.dev445584.app453630;

/**
 * Lists the page's tracks, expanded by Audio59111_PlaylistManager, plays the tapped one through
 * AudioService and shows a track's info: its tags, or a live stream's Shoutcast status.
 */
public class Audio59111 extends TrackListActivity {
    public Audio59111() {
        super(R.string.Audio59111_activity_title, R.layout.audio_list_row_audio59111, Audio59111_PlaylistManager.class,
                "net.mivorio.dev445584.app453630.Audio59111.PlaylistManager.action.EXPAND",
                "net.mivorio.dev445584.app453630.Audio59111.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "Audio59111/playlist_453630_445584_59111", R.array.Audio59111_track_files, R.array.Audio59111_track_titles,
                R.array.Audio59111_track_descriptions, R.array.Audio59111_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio59111_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio59111_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultCallback newStreamInfoCallback(AudioItem item) {
        // A new helper is built for each request and holds the tapped item, so the fields it fills
        // come from that item even if another item is tapped meanwhile.
        return new Audio59111_StreamInfoCallback(this, item);
    }

    @Override
    Runnable newStreamInfoFallback(AudioItem item) {
        return new Audio59111_StreamInfoFallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio59111_TrackInfoListener(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audio59111_TrackInfoFailure(this);
    }
}
