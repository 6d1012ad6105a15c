/*
 * A base class for a page that lists a playlist, plays a tapped track and shows a track's info.
 * onCreate sets up the list, registers for the manager's expanded broadcast, starts the expansion
 * and binds AudioService; each broadcast swaps in the manager's playlist, and taps are ignored
 * until the binding sets audioService. The info runs in steps: the context menu stores
 * trackInfoItem and shows a progress dialog, onPrepareDialog starts a lookup chosen by the item's
 * kind, and a subclass helper later fills the trackInfo fields and opens the info dialog, as
 * showTrackInfo does for streams.
 */
package net.mivorio.dev445584.app453630;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A page that lists its tracks, expanded from its arrays by its playlist manager, plays the tapped one
 * through AudioService and shows a track's info through the page's helpers: its tags, or a live
 * stream's Shoutcast status.
 */
public abstract class TrackListActivity extends MivorioActivity
        implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * The context menu group; onContextItemSelected matches on it and takes the track index from
     * the item id.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Shared by every page of this type; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private final int titleId;
    private final int rowLayoutId;
    /**
     * The service that expandPlaylist starts with expandAction; the page listens for
     * expandedBroadcast in reply.
     */
    private final Class<?> managerClass;
    private final String expandAction;
    private final String expandedBroadcast;
    private final String expanderPath;
    /**
     * Resource ids of the four arrays passed to the manager as extras.
     */
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;
    /**
     * Posts the stream fallback and failure helpers so they run after onPrepareDialog has
     * returned.
     */
    final Handler handler = new Handler();
    /**
     * Null until onServiceConnected and again after a disconnect; onTrackClick checks it.
     */
    AudioService audioService;
    /**
     * Null until the first expanded broadcast, since only playlistManagerReceiver assigns it.
     */
    Playlist playlist;
    TrackListAdapter adapter;
    /**
     * Inflated each time the info dialog is created; onPrepareDialog fills it.
     */
    View trackInfoView;
    /**
     * Restored on every prepare; updateTrackInfoFields sets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * These strings are the info dialog's text; a null or empty one hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track being looked up; resetLookupState clears it so a later prepare of the progress
     * dialog starts no second lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Kept so that cancelling the progress dialog can stop the running lookup.
     */
    TrackInfoLoader trackInfoTask;
    /** Last stream URL whose lookup failed; asking again shows the item without a lookup. */
    volatile String lastBadHtml;
    /**
     * True from a result being shown until the info dialog is closed; onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;

    ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds only a weak reference, so get() gives null once the service is
            // gone.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
        }

        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is read from the broadcast; the page pulls the manager's playlist through
            // getCurrentPlaylist and passes it to the adapter.
            playlist = getCurrentPlaylist();
            adapter.setPlaylist(playlist);
        }
    };

    /**
     * Package-private, so only subclasses in this package supply the page's title, row layout,
     * manager wiring and arrays.
     */
    TrackListActivity(int titleId, int rowLayoutId, Class<?> managerClass, String expandAction, String expandedBroadcast,
            String expanderPath, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.managerClass = managerClass;
        this.expandAction = expandAction;
        this.expandedBroadcast = expandedBroadcast;
        this.expanderPath = expanderPath;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    /** The playlist the page's manager holds. */
    abstract Playlist getCurrentPlaylist();

    /**
     * Receives the playlist that expandPlaylist builds before it starts the manager.
     */
    abstract void setCurrentPlaylist(Playlist playlist);

    /** The page's helper that shows a live stream's Shoutcast status. */
    abstract MetadataFetchTask.ResultCallback newStreamInfoCallback(AudioItem item);

    /** The page's helper that shows a stream whose lookup failed before, without a lookup. */
    abstract Runnable newStreamInfoFallback(AudioItem item);

    /** The page's helper that shows an asset's or a file's tags. */
    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /** The page's helper that tells an asset could not be read. */
    abstract Runnable newTrackInfoFailure();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // playlist is still null here; the adapter gets the real one through setPlaylist when the
        // broadcast comes.
        adapter = new TrackListAdapter(this, this, this, playlist, rowLayoutId);
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(expandedBroadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before expandPlaylist starts the manager, so the expanded broadcast can't
        // arrive before anyone is listening.
        registerLocalReceiver(this, playlistManagerReceiver, filter);
        expandPlaylist();
        // BIND_AUTO_CREATE creates the service if needed; audioService is only set later, in
        // onServiceConnected.
        bindService(new Intent("net.mivorio.dev445584.app453630.audio.action.START", null, this, AudioService.class),
                playbackConnection, Context.BIND_AUTO_CREATE);
    }

    /** The manager expands the resource arrays into the playlist it holds and broadcasts the result. */
    void expandPlaylist() {
        // The expander's playlist, tagged with this page's class name and path, goes to the
        // subclass before the manager is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = expanderPath;
        expander.ownerClassName = getClass().getName();
        setCurrentPlaylist(expander.build());
        // An explicit intent to managerClass; the four extras name the arrays it expands.
        Intent expandIntent = new Intent(expandAction, null, this, managerClass);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", filesId);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
        startService(expandIntent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playlistManagerReceiver);
        unbindService(playbackConnection);
        super.onDestroy();
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes and taps made before the service is bound are dropped.
        if (trackIndex >= 0 && audioService != null) {
            // The service gets the playlist with the tapped track as current and a start position
            // of 0 with no auto-play; it is then started with its play action and the index.
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An index with no item adds no menu entry.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group is the action and the item id the track index.
        if (item.getGroupId() == MENU_TRACK_INFO && playlist.getItem(item.getItemId()) != null) {
            trackInfoItem = playlist.getItem(item.getItemId());
            // Showing the progress dialog is what starts the lookup, in onPrepareDialog.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // A fresh view each time the dialog is created, since dismissTrackInfoDialog removes
            // the dialog before each show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear showingTrackInfo, so a later prepare leaves the
                    // dialog untouched.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling aborts the lookup.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    // Clearing the item keeps a re-prepare from starting the lookup again, and
                    // removeDialog drops the progress dialog itself.
                    resetLookupState(TrackListActivity.this);
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            setTrackInfoText(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            setTrackInfoText(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            setTrackInfoText(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            setTrackInfoText(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            setTrackInfoText(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Restores the scroll offset, which is 0 after updateTrackInfoFields.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        } else if (id == DIALOG_GETTING_TRACK_INFO && trackInfoItem != null) {
            // Showing the progress dialog starts the lookup; its helper opens the info dialog.
            AudioItem item = trackInfoItem;
            if (item.type.isLiveStream()) {
                // A stream whose lookup failed before goes straight to the fallback, posted so it
                // runs after this prepare returns.
                if (item.url.equals(lastBadHtml)) {
                    handler.post(newStreamInfoFallback(item));
                } else {
                    MetadataFetchTask task = new MetadataFetchTask(newStreamInfoCallback(item));
                    // Stored so that the progress dialog's cancel can stop it.
                    trackInfoTask = task;
                    task.execute(item.url);
                }
            } else if (item.isAsset()) {
                AssetTrackInfoTask task = new AssetTrackInfoTask(newTrackInfoListener(item));
                trackInfoTask = task;
                try {
                    // Assets are opened under the playlist's folder, e.g. folder "audio" and url
                    // "a.mp3" give "audio/a.mp3".
                    task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
                } catch (IOException e) {
                    // No task was started: the lookup state is cleared and the failure helper is
                    // posted.
                    resetLookupState(this);
                    handler.post(newTrackInfoFailure());
                }
            } else {
                // Any other item, a file or a URL, is read from item.url off the main thread.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(newTrackInfoListener(item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        }
    }

    private void setTrackInfoText(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, the separator line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** A stream's info: its title under the item's, and its status, listeners and bitrate. */
    static void showTrackInfo(TrackListActivity audio, AudioItem item, ShoutcastInfo info) {
        // The progress dialog is removed first, without its cancel listener firing, so the
        // finished lookup is not cancelled.
        audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        resetLookupState(audio);
        String lineSeparator = System.getProperty("line.separator");
        // With item title "Radio" and stream title "Song", this gives "Radio", a blank line, then
        // "Song"; with no stream title it gives just "Radio".
        audio.trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
        // A stream has no tags, so these three rows are hidden.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        // The shared empty info means no status was read and hides the Shoutcast row; otherwise
        // five lines follow: online or offline by streamStatus, current with unique listeners,
        // peak, max and bitrate.
        audio.trackInfoShoutcast = info == ShoutcastInfo.empty() ? ""
                : audio.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator + audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + lineSeparator + audio.getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lineSeparator + audio.getString(R.string.metadata_max_listeners, info.maxListeners)
                + lineSeparator + audio.getString(R.string.metadata_bitrate, info.bitrate);
        audio.trackInfoDescription = item.description;
        updateTrackInfoFields(audio);
        // Set before showDialog so that onPrepareDialog fills the new view.
        audio.showingTrackInfo = true;
        // Removing the old dialog first makes onCreateDialog inflate a fresh view for these
        // fields.
        dismissTrackInfoDialog(audio);
        audio.showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called on every path that ends a lookup: success, cancel and a failed asset open.
     */
    static void resetLookupState(TrackListActivity audio) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    /** The dialog shows the new fields from the top. */
    static void updateTrackInfoFields(TrackListActivity audio) {
        // Only the scroll offset is reset; the text fields are set by the caller.
        audio.trackInfoScrollY = 0;
    }

    /** Dropped, so the next show builds and fills it anew. */
    static void dismissTrackInfoDialog(TrackListActivity audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
    }
}
