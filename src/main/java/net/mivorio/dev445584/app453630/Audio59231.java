/*
 * Runs the shared track list for this page and adds a refresh menu item. Choosing the item expands
 * the playlist again and swaps the item for a progress view. The progress view stays until the
 * manager broadcasts either the expanded or the error action, and refreshReceiver then clears it.
 * The receiver is registered in onCreate and unregistered in onDestroy. The remaining overrides
 * tie the playlist to Audio59231_PlaylistManager and build this page's own named helpers for
 * stream info, fallback, tag listener and failure.
 */
package net.mivorio.dev445584.app453630;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Lists this page's tracks, expanded from its arrays by Audio59231_PlaylistManager, plays a tapped
 * track through AudioService and shows a track's info through its helpers; its menu expands the
 * playlist again.
 */
public class Audio59231 extends TrackListActivity {
    /**
     * Stays null until onCreateOptionsMenu runs. Both expandPlaylist and stopRefreshAnimation
     * check it, so an expand, or an answer, that comes before the menu exists leaves the menu
     * untouched.
     */
    private MenuItem refreshMenuItem;

    /** The manager's answer, expanded or failed, ends the refresh. */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopRefreshAnimation(Audio59231.this);
        }
    };

    public Audio59231() {
        super(R.string.Audio59231_activity_title, R.layout.audio_list_row_audio59231, Audio59231_PlaylistManager.class,
                "net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.action.EXPAND",
                "net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "Audio59231/playlist_453630_445584_59231", R.array.Audio59231_track_files, R.array.Audio59231_track_titles,
                R.array.Audio59231_track_descriptions, R.array.Audio59231_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio59231_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio59231_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultCallback newStreamInfoCallback(AudioItem item) {
        return new ShoutcastLookupCallback(this, item);
    }

    @Override
    Runnable newStreamInfoFallback(AudioItem item) {
        return new TrackInfoFallbackRunnable(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the success action and the ERROR action are matched, so a failed expand also ends
        // the spinner instead of leaving it running.
        IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerLocalReceiver(this, refreshReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is kept so its action view can be swapped later.
        refreshMenuItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.refresh);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Returning true marks the selection as handled, so the superclass never sees the
            // refresh id.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Expands as every page does, and shows the refresh running until the manager answers. */
    @Override
    void expandPlaylist() {
        // Example: tapping refresh shows refresh_progress here; a later PLAYLIST_EXPANDED or ERROR
        // broadcast reaches stopRefreshAnimation, which sets the action view back to null.
        super.expandPlaylist();
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    static void stopRefreshAnimation(Audio59231 activity) {
        if (activity.refreshMenuItem != null) {
            // Setting a null action view brings back the plain menu item.
            MenuItemCompat.setActionView(activity.refreshMenuItem, (View) null);
        }
    }

    static void refreshList(Audio59231 activity) {
        // This only notifies the adapter, so the list redraws from whatever data the adapter
        // already holds.
        activity.adapter.notifyDataSetChanged();
    }
}
