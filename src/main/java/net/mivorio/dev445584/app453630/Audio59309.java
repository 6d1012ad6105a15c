/*
 * Configures TrackListActivity for this page through the constructor's arguments and supplies the
 * page-specific parts through overrides. The playlist is read and written through static calls on
 * Audio59309_PlaylistManager. Each track-info path gets its own handler object, built anew on
 * every call.
 */
package net.mivorio.dev445584.app453630;

/**
 * Lists the page's tracks, expanded by Audio59309_PlaylistManager, plays the tapped one through
 * AudioService and shows a track's info: its tags, or a live stream's Shoutcast status.
 */
public class Audio59309 extends TrackListActivity {
    public Audio59309() {
        super(R.string.Audio59309_activity_title, R.layout.audio_list_row_audio59309, Audio59309_PlaylistManager.class,
                "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.action.EXPAND",
                "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "Audio59309/playlist_453630_445584_59309", R.array.Audio59309_track_files, R.array.Audio59309_track_titles,
                R.array.Audio59309_track_descriptions, R.array.Audio59309_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio59309_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio59309_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultCallback newStreamInfoCallback(AudioItem item) {
        // The metadata-fetch callback is an Audio59309_LookupCallback bound to this activity and
        // the given item.
        return new Audio59309_LookupCallback(this, item);
    }

    @Override
    Runnable newStreamInfoFallback(AudioItem item) {
        // The stream-info fallback Runnable is an Audio59309_TrackInfoRunnable for the item.
        return new Audio59309_TrackInfoRunnable(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        // The track-info listener is an Audio59309_TrackInfoCallback for the item.
        return new Audio59309_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        // Unlike the other factories, the failure handler takes no item.
        return new Audio59309_TrackInfoFailure(this);
    }
}
