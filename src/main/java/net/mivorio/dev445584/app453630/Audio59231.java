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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists this page's tracks, expanded from its arrays by Audio59231_PlaylistManager, plays a tapped
 * track through AudioService and shows a track's info through its helpers.
 */
public class Audio59231 extends MivorioActivity
        implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static final int MENU_TRACK_INFO = 6;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Filled by the track-info helpers, shown by the track info dialog.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingTrackInfo;
    /** The live stream URL whose lookup last failed; asking again shows the empty info at once. */
    String lastBadHtml;

    private final Handler handler = new Handler();
    private Playlist playlist;
    private TrackListAdapter adapter;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private AudioItem trackInfoItem;
    private TrackInfoLoader trackInfoTask;
    private AudioService audioService;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
        }

        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopRefreshAnimation(Audio59231.this);
            if (intent.getAction().endsWith(".PLAYLIST_EXPANDED")) {
                playlist = Audio59231_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
                refreshList(Audio59231.this);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59231_activity_title);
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
        return new ParentChecker().isReachable(this, "material");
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
        setToolbarTitle(R.string.Audio59231_activity_title);
        adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59231);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistReceiver, filter);
        expandPlaylist(this);

        Intent intent = new Intent("net.mivorio.dev445584.app453630.audio.action.START", null, this, AudioService.class);
        intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playlistReceiver);
        unbindService(audioConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshMenuItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.refresh);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrackClick(int trackIndex) {
        if (audioService != null && playlist != null && playlist.isValidIndex(trackIndex)) {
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
        menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_TRACK_INFO || playlist == null || !playlist.isValidIndex(item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        trackInfoItem = playlist.getItem(item.getItemId());
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A cancelled lookup reports nothing.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                }
                removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        });
        return progressDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle);
            ((TextView) trackInfoView.findViewById(R.id.artist_text)).setText(infoArtist);
            ((TextView) trackInfoView.findViewById(R.id.album_text)).setText(infoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.year_text)).setText(infoYear);
            ((TextView) trackInfoView.findViewById(R.id.shoutcast_text)).setText(infoShoutcast);
            ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(infoDescription);
            return;
        }
        // Opening the progress dialog starts the lookup; its helper shows the result.
        AudioItem item = trackInfoItem;
        if (item.type.isLiveStream()) {
            if (item.url.equals(lastBadHtml)) {
                handler.post(new TrackInfoFallbackRunnable(this, item));
            } else {
                MetadataFetchTask task = new MetadataFetchTask(new ShoutcastLookupCallback(this, item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        } else if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoLoadedListener(this, item));
            trackInfoTask = task;
            try {
                task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
            } catch (IOException e) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        } else {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoLoadedListener(this, item));
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    static void showTrackInfo(Audio59231 activity, AudioItem item, ShoutcastInfo info) {
        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        String newline = System.getProperty("line.separator");
        activity.infoTitle = item.title;
        activity.infoShoutcast = "";
        if (info != null && info != ShoutcastInfo.empty()) {
            if (info.getTitle().length() > 0) {
                activity.infoTitle += newline + newline + info.getTitle();
            }
            activity.infoShoutcast = activity.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline + activity.getString(R.string.metadata_bitrate, info.bitrate);
        }
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(DIALOG_TRACK_INFO);
    }

    static void stopRefreshAnimation(Audio59231 activity) {
        if (activity.refreshMenuItem != null) {
            MenuItemCompat.setActionView(activity.refreshMenuItem, (View) null);
        }
    }

    static void refreshList(Audio59231 activity) {
        activity.adapter.notifyDataSetChanged();
    }

    /** The manager builds the playlist from this page's arrays and answers PLAYLIST_EXPANDED. */
    static void expandPlaylist(Audio59231 activity) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.path = "Audio59231/playlist_453630_445584_59231";
        expander.ownerClassName = Audio59231.class.getName();
        Audio59231_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent expandIntent = new Intent("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.action.EXPAND", null,
                activity, Audio59231_PlaylistManager.class);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59231_track_files);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59231_track_titles);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59231_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59231_track_types);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "");
        activity.startService(expandIntent);
        if (activity.refreshMenuItem != null) {
            MenuItemCompat.setActionView(activity.refreshMenuItem, R.layout.refresh_progress);
        }
    }
}
