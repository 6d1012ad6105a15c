/*
 * Runs a music screen. It builds or loads a playlist, shows it in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, and sends the user's actions to AudioService as
 * intents. onStart binds AudioService and AudioCacheService and registers receivers for player,
 * ringtone and playlist-manager broadcasts; onStop saves, unbinds and unregisters, so fields tied
 * to a binding hold only between those calls. Expandable playlists go through
 * Audio59311_PlaylistManager, which is started with LOAD, EXPAND and SAVE intents and returns
 * lists through a static getter once its broadcast arrives. Context menu entries carry the track
 * position as item id and lead to ringtone setting, sharing, caching or a track info dialog that
 * background tasks fill in. Shuffle and repeat choices persist in shared preferences and are
 * applied to both the activity's list and the service's list.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport button and as both row listeners of
 * TrackListAdapter. refreshAdapter passes this object three times when it creates the adapter, so
 * row taps arrive in onTrackClick and row long-presses arrive in onCreateTrackContextMenu.
 */
public class Audio59311 extends MivorioActivity
                        implements View.OnClickListener,
                                   TrackListAdapter.TrackClickListener,
                                   TrackListAdapter.TrackMenuListener
{
    /**
     * Dialog ids for showDialog. onCreateDialog builds the dialog for an id once, and
     * onPrepareDialog fills it in on every show.
     */
    private static final int DIALOG_TRACK_INFO =    2;
    /**
     * The progress dialog for this id is where a track-info fetch starts: onPrepareDialog launches
     * the task, and onTrackInfoLoaded removes the dialog again.
     */
    private static final int DIALOG_GETTING_INFO =  3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the track
     * position from the item id. The ringtone, notification and alarm values also serve as
     * permission request codes and as the stored pending action.
     */
    private static final int MENU_RINGTONE =                1;
    private static final int MENU_NOTIFICATION_SOUND =      2;
    private static final int MENU_ALARM_SOUND =             3;
    /**
     * The share group builds the same kind of text as the share toolbar action, but from the
     * long-pressed row rather than from the current track.
     */
    private static final int MENU_SHARE =                   4;
    /**
     * Added only for rows whose playlist item is not null. Selecting it stores the item in
     * pendingInfoItem and opens the getting-info dialog.
     */
    private static final int MENU_VIEW_INFO    =            6;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it and then
     * continues with the stored pending action, if there is one.
     */
    private static final int MENU_WRITE_SETTINGS_PERMISSION =  50;

    private static boolean firstLaunch = true;

    // ============================================================
    //  Instance Data
    // ============================================================

    private String statusText;

    /**
     * The activity's own list. onServiceConnected can replace it with the service's list when the
     * two match, and the playlist-manager receiver replaces it with each list that is loaded or
     * expanded.
     */
    private Playlist playlist;

    /**
     * Taken from the binder in onServiceConnected. onStop and onServiceDisconnected do not clear
     * it; only onDestroy does.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared on unbind or disconnect. Many context actions fall back
     * to explicit intents to AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * True only between onServiceConnected and an unbind or disconnect.
     */
    private boolean serviceBound;
    /**
     * True from the bindService call until onStop. It lets onStart and onStop treat a requested
     * but not yet connected binding as bound, so the bind is not repeated and is still undone.
     */
    private boolean serviceStarting;
    /**
     * Holds the return value of bindService, so a bind that the system refuses is never unbound in
     * onStop.
     */
    private boolean cacheBound;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays, or restored from the
     * saved state. When true, the list is loaded, expanded and saved through the playlist manager
     * service instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshAdapter starts track 0 and clears the flag.
     * onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved
     * across recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Remembers a request to show the refresh spinner that came before the menu existed.
     * onCreateOptionsMenu applies it once refreshItem is found, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View infoView;
    /**
     * The menu's refresh item, or null when the menu has not been created or the item was removed.
     * Spinner calls that find it null fall back to refreshPending.
     */
    private MenuItem refreshItem;
    /**
     * The pending ringtone, notification or alarm action, or -1 for none. It is carried across the
     * write-settings screen and the runtime permission prompt.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position for the pending sound action, or -1. onRequestPermissionsResult reads it
     * instead of anything in the permission result.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last non-negative background color from onToolbarSwatchReady, applied to the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * The value -1 means not loaded yet; onCreate fills it from AppColors. Share actions use its
     * name through AppColors.getName when no track text can be built.
     */
    int fallbackColor = -1;

    // Cached view references to avoid repeated findViewById calls
    private SeekBar         seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. Both the blinker and progressUpdater toggle or
     * update it.
     */
    private TextView        currentTimeView;
    private TextView        totalTimeView;
    /**
     * Set back to null by onStop and by playTrack. updateSeekBar rewrites the track title only
     * while this is null, so clearing it forces a title refresh.
     */
    private TextView        titleView;
    /**
     * The play and pause buttons swap visibility in updatePlayPauseButtons; exactly one of them is
     * shown.
     */
    private ImageButton     playButton;
    private ImageButton     pauseButton;

    /**
     * Must exist in the layout: onCreate calls setHasFixedSize on it without a null check.
     */
    protected RecyclerView              trackList;
    /**
     * Used both to restore the scroll position in refreshAdapter and to read the first fully
     * visible row in savePlaylistState.
     */
    protected LinearLayoutManager       listLayoutManager;
    /**
     * Reused by showToast, so a new message replaces the text of the one already showing instead
     * of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Default colors used until applyToolbarTheme assigns them. textColor marks active controls;
     * tintColor marks inactive shuffle and repeat indicators.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * A non-null receiver means it is currently registered. onStop unregisters each one and sets
     * it back to null, so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver        audioReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;
    private PlaylistManagerReceiver     playlistReceiver;

    /**
     * All of these switches start true and nothing shown changes them, so every sound and share
     * entry is offered. The ringtone entry also needs a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility phase of the blinking current-time view. The blinker flips it on every tick.
     */
    private boolean blinkOn = false;

    /**
     * The fields from here down hold what the track info dialog shows. onSaveInstanceState writes
     * them and onCreate reads them back, so an open dialog survives recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose information is being fetched. It is parcelled under GettingTrackInfo and is set
     * to null once a fetch ends or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task, kept so that onDestroy and the progress dialog's cancel handler can
     * cancel it.
     */
    TrackInfoLoader infoTask;
    /**
     * A URL compared against stream URLs in isNewHtml. A stream whose URL equals it gets the
     * fallback runnable instead of a new MetadataFetchTask. Declared volatile and saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so its posts run on the activity's main thread.
     * Dialog work from callbacks is routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // ============================================================
    //  Activity Lifecycle
    // ============================================================

    private static ParentChecker themeChecker = new ParentChecker();

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start, so a changed player preference is picked up when the screen
        // returns.
        streamType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a second onStart before onServiceConnected does not bind
        // twice. onStop clears both whenever a bind was requested.
        if (!serviceBound  &&  !serviceStarting) {
            // Set before bindService, so an onStop that comes before onServiceConnected still
            // unbinds the pending connection.
            serviceStarting = true;
            // Explicit intent with the START action. BIND_AUTO_CREATE creates the service if it is
            // not running; the service then arrives in playerConnection.
            Intent intent = new Intent( "net.mivorio.dev445584.app453630.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);
            intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding is separate from the player binding. Its connection starts a
        // CacheCheckTask each time it connects.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start, guarded by its null check. The
        // filters list exactly the actions that the matching onReceive methods compare against.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registered through registerLocalReceiver, which MivorioActivity provides.
                registerLocalReceiver(this, audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerLocalReceiver(this, ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerLocalReceiver(this, playlistReceiver, filter);
            }
        }

        // Syncs the seek bar before any service callback. audioService is not cleared in onStop,
        // so after a restart this can use the reference kept from the earlier binding; with none,
        // the bar is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable lists are saved. The isSaving check avoids starting a second save while
        // the manager is still writing.
        if  (playlistExpandable  &&  !Audio59311_PlaylistManager.isSaving(this))  {
            savePlaylist();
        }

        // Cancelling makes the task's loop stop at its next isCancelled check and keeps
        // onPostExecute from refreshing the adapter.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Either flag means bindService was called, so unbindService must be called too, even
        // before onServiceConnected.
        if (serviceBound  ||  serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The seek bar and title view are looked up again after a restart. progressUpdater also
        // stops reposting once seekBar is null.
        titleView = null;
        seekBar = null;
        // Also clears refreshPending, so a spinner requested before stopping is not shown again by
        // the next menu creation.
        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an info fetch that is still running, so its callback does not run against a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list's scroll row and the playlist state on every pause. refreshAdapter reads
        // the scroll row back.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared ParentChecker with the material key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Class names come from the activity_000_classes string array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    // ============================================================
    //  Activity Lifecycle - Create
    // ============================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class onCreate runs first, so the layout that setContentView chose already
        // exists before any view is looked up.
        setToolbarTitle(R.string.Audio59311_activity_title);

        // Inflates the music_controls layout in place of the stub. With NO_ID as the inflated id,
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not cached yet. Every lookup is null-checked because the
        // controls layout may lack some of them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) prevBtn.setOnClickListener(this);

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) nextBtn.setOnClickListener(this);

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) shuffleBtn.setOnClickListener(this);
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) repeatBtn.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its adapter contents, which lets the RecyclerView
        // skip extra layout work when the adapter is notified of changes.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Loaded once per instance. The -1 sentinel separates not loaded from a real color.
        if (fallbackColor == -1) {
            fallbackColor = AppColors.getDefaultColor(this);
        }

        boolean haveInfoToRestore = false;

        // Restores the dialog and status state written by onSaveInstanceState. On a fresh start
        // every field keeps its default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml  = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem  = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in flight or the info dialog was open. Below, it makes
            // loadPlaylist use a maximum age of 0.
            haveInfoToRestore = pendingInfoItem != null || showingTrackInfo;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status line back into the title view right away, before any
                // broadcast arrives.
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play of track 0 is never carried over from a previous instance.
        pendingRefresh = false;

        // If the manager is already loading this list, its broadcast will deliver the result, so
        // no second load is started.
        if (!Audio59311_PlaylistManager.isLoading(this))  {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio59311_track_types,
                R.array.Audio59311_track_files);

            // Expandable lists load from Audio59311_playlist.json. The 86400000 ms age limit (24
            // hours) drops to 0 when info dialog state is being restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo  ||  haveInfoToRestore) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Fixed lists are built synchronously from the file, title, description and type
                // arrays, using the stored shuffle and repeat modes. The adapter is then created
                // right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio59311/playlist_453630_445584_59311";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio59311_track_files,
                        R.array.Audio59311_track_titles,
                        R.array.Audio59311_track_descriptions,
                        R.array.Audio59311_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh create recomputes expandability; a restored create keeps the saved
            // PlaylistIsExpandable and NeedRefreshAction values.
            if  (savedInstanceState == null)  {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio59311_track_types,
                    R.array.Audio59311_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expansion still in progress. If the menu does not exist
            // yet, refreshPending remembers the request.
            if (Audio59311_PlaylistManager.isExpanding(this))  {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarTheme take the text color from the toolbar theme attribute.
        // onToolbarSwatchReady can override it later.
        applyToolbarTheme(-1);
    }

    // ============================================================
    //  Interface Overrides
    // ============================================================

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as an unbound row's -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // No menu is built for positions outside the list. A null item still gets a generic header
        // and the sound entries, but no info entry.
        if (playlist != null  &&  playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry uses its action as the group id and the position as the item id;
                // onContextItemSelected decodes them the same way.
                menu.add(MENU_VIEW_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone radio, so devices whose TelephonyManager reports
            // PHONE_TYPE_NONE never see it.
            if (ringtoneEnabled  &&  hasPhoneService()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled ) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled ) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled ) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59311_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
       return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Parcelled only when set. onCreate reads null back when the key is missing.
        if  (pendingInfoItem != null)  {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Records the current scroll offset only while the dialog is open. Otherwise the last
        // stored infoScrollY is written.
        if (showingTrackInfo  &&  infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        // The dialog texts are saved even when they are null. Bundle.getString returns null for
        // them on restore.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        // Saved under the key StartProgressWhenActionReady, which is what onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears it afterward.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed lists need nothing here. Expandable lists re-sync with whatever the manager did
        // while the screen was stopped.
        if  (playlistExpandable)  {
            AdHelper.refresh();

            // EXPANDED starts a fresh expansion, and SAVED reloads the saved file with the 24-hour
            // age limit. Any other status changes nothing.
            PlaylistStatus status = Audio59311_PlaylistManager.readStatus(this);
            if  (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if  (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // ============================================================
    //  Audio Service Management
    // ============================================================

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is expected to be a ServiceBinder whose service reference yields the
            // AudioService; any other binder fails on the cast.
            audioService = (AudioService) ((ServiceBinder)binder).service.get();
            serviceBound = true;

            // Update UI based on current service state
            updateSeekBar();

            // A service that is already paused makes the time view blink right away, as a later
            // Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if  (blinker != null) {
                    blinker.start();
                }
            }

            // Check if the service is playing the same list we want to use
            if  (playlist != null  &&  audioService != null) {
                // When the service's non-empty list matches ours, the activity adopts the
                // service's object so both share one current index and state. A non-empty list
                // that does not match is left alone.
                Playlist list = audioService.getPlaylist();
                if (list != null  &&  list.size() != 0) {
                    if  (playlist.matches(list)) {
                        playlist = list;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                }
                else {
                    // A service with no list or an empty list takes the activity's list. Auto-play
                    // is turned off and the start position is 0, so nothing starts by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play request is served only once the service is present. Track 0
                // is played and the request is cleared.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators show the stored preferences, not the modes of whichever list was
            // adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Same binder pattern as the player connection. The cache file name is set before the
            // check task reads any entries.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).service.get();
            cacheBound = true;
            cacheService.setCacheFile("Audio59311_cache.dat");
            // A new CacheCheckTask starts on every connect. The activity field is assigned before
            // execute because doInBackground reads everything through it.
            cacheTask = new CacheCheckTask();
            cacheTask.activity = Audio59311.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The field is cleared, so later context actions fall back to explicit intents to
            // AudioCacheService.
            cacheBound = false;
            cacheService = null;
            pendingCallback = null;
        }
    };

    // ============================================================
    //  Playlist Management
    // ============================================================

    private void savePlaylist() {
        // Sends a SAVE intent naming the playlist file to the manager service.
        Intent intent = new Intent(
            "net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.action.SAVE",
            null,
            this,
            Audio59311_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59311_playlist.json");

        // Make sure the playlist manager service gets the most current playlist
        Audio59311_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshIndicator() {
        // Without a menu item yet, the request is kept in refreshPending and onCreateOptionsMenu
        // calls this method again once the item exists.
        if  (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void hideRefreshIndicator() {
        if  (refreshItem != null) {
            // Removing the action view restores the plain refresh icon. refreshPending is cleared
            // either way.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Asks the manager to load Audio59311_playlist.json. maxAgeMillis goes along as an extra:
     * 86400000 from onCreate and onRestart, or 0 while info dialog state is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.action.LOAD",
                null,
                this,
                Audio59311_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59311_playlist.json");
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context, unlike the other manager intents.
        Intent intent = new Intent(
                "net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio59311_PlaylistManager.class);

        // Hand the playlist manager a playlist carrying the current settings
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio59311/playlist_453630_445584_59311";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio59311_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59311_track_files);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59311_track_titles);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59311_track_descriptions);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59311_track_types);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59311_playlist.json");
        // Asks the manager to save once it has expanded. The PLAYLIST_EXPANDED handler therefore
        // does not call savePlaylist, unlike the PLAYLIST_LOADED handler.
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with
        // ERROR_EXPANDING.
        showRefreshIndicator();
    }

    // ============================================================
    //  Options Menu
    // ============================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced into the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible ) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The item reference is kept only while refresh is offered. A spinner requested earlier is
        // applied here because the item did not exist before.
        if  (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshIndicator();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and false to the MivorioActivity overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId())  {
            case R.id.share:
                // A prepared service supplies its now-playing text, and URL items add their URL.
                // Example: text Song on a URL item gives the listening_to string for Song, a
                // space, then the URL.
                String text = "";
                if (audioService != null  &&  audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null  &&  trackTitle.length() > 0  &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null  &&  trackItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.url;
                    }
                }

                else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = getNowPlayingText(item2);
                }

                // Falls back to the app color's name so the shared text is never empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getName(this, fallbackColor));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(share);
                result = true;
                break;

            case R.id.refresh:
                // Saves the scroll row first, so the adapter can restore it once the expanded list
                // arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // result stays false for both shuffle choices, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat choices are applied only with a list. Without one, result stays false and
                // the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.stop:
                // Asks the service for its own stop action. Without a bound service the item is
                // still reported as handled.
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Always shows the no_current_track toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        // Unhandled items go to the base class.
        return  result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the stored shuffle mode: SEQUENTIAL checks off, and
        // any other mode checks on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Maps the stored repeat mode to its radio entry. Unknown values fall back to off.
                switch (repeatMode) {
                    case OFF:        id = R.id.repeat_mode_off;     break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;     break;
                    case ONE_TRACK:  id = R.id.repeat_mode_single;  break;
                    default:         id = R.id.repeat_mode_off;     break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set when the menu was built. An id of -1 means
        // the item is not one of the track entries and goes to super.
        int trackIndex = item.getItemId();
        boolean result = true;

        if (trackIndex != -1)  {
            switch (item.getGroupId())  {
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // On API 23 and later without write-settings access, the user is first
                        // sent to the system screen; onActivityResult then resumes with the
                        // storage check. Example: ringtone on row 4 stores 1 and 4, then
                        // setAsSound(4, TYPE_RINGTONE).
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_NOTIFICATION_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;

                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_ALARM_SOUND, trackIndex );
                        }
                        else {
                            requestWriteSettingsPermission(MENU_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;

                // Builds the share text from the long-pressed row. A null item or a missing
                // playlist shows an error toast instead of a chooser.
                case MENU_SHARE:
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if  (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if  (item2 != null) {
                                String text = getNowPlayingText(item2);
                                if  (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getName(this, fallbackColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else  {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 16: // pause track
                    if (audioService != null  &&  playlist != null) {
                        // Pause and stop act only when the service is playing this list and the
                        // chosen row is its current track. Otherwise the service is left untouched.
                        boolean currentTrack = playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex);
                        if  (currentTrack) {
                            // Both fields are reset before the pause intent, so the service does
                            // not auto-play or resume from an old offset.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop track
                    if (audioService != null  &&  playlist != null) {
                        boolean currentTrack = playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex);
                        if  (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // The current track rewinds to 0 and its cache limit resets. Any other track only
                // has its cache limit reset, which needs the bound cache service.
                case 18: // reset track
                    if (audioService != null  &&  playlist != null) {
                        boolean didSomething = false;
                        boolean currentTrack = playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex);
                        if  (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setLimit(playlist.getUri(trackIndex), 0);
                            }
                            didSomething = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setLimit(playlist.getUri(trackIndex), 0);
                            didSomething = true;
                        }
                        // The rows are redrawn only if some reset ran, so the change shows up in
                        // the list.
                        if  (didSomething)  {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 lead to the same action.
                case 14: // play track
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play track
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Only cacheable, non-live items are downloaded. The last download argument
                // mirrors the AUTOPLAY extra of the fallback intent, false here.
                case 12: // cache track
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (item2.isCacheable()  &&  !item2.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item2.url, false, false);
                                }
                                else {
                                    Intent intent = new Intent(
                                        "net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item2.url);
                                    intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Same as the cache case, but autoplay is true in both the direct call and the
                // fallback intent.
                case 11: // cache and play track
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (item2.isCacheable()  &&  !item2.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item2.url, false, true);
                                }
                                else {
                                    Intent intent = new Intent(
                                        "net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item2.url);
                                    intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 13: // cancel caching
                    // Cancelling needs the bound service; there is no intent fallback, so without
                    // a binding nothing happens.
                    if (playlist != null  &&  cacheService != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                        
                // Deleting goes through the bound service when there is one, otherwise through a
                // DELETE intent to AudioCacheService.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.url);
                            }
                            else {
                                Intent intent = new Intent(
                                    "net.mivorio.dev445584.app453630.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item2.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_VIEW_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if  (item2 != null) {
                            // The fetch runs from the dialog: showDialog triggers onPrepareDialog,
                            // which picks the loader from the item stored just before.
                            item2.type.isLiveStream();
                            pendingInfoItem = item2;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                // Groups not listed fall through to the superclass.
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    // ============================================================
    //  Broadcast Receivers
    // ============================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action below is compared against the filter set up in onStart.
            String action = intent.getAction();

            // Every broadcast is dropped while the service plays a list that does not match this
            // screen's list, so another list's events never touch these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if   ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action))  {
                String state = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                intent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // always include a valid STATE extra.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                switch (playState) {
                    // A new track is starting: take its title, show pause and rewind the bar and
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // The blink may have left the time view hidden, so it is forced visible
                        // when playback begins.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBar sets the duration and starts the once-per-second progress
                        // updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // onStop cleared the field, so the bar is looked up again before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop blinker and force currentTimeView visible
                        // (blink may have left it in the hidden state).
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after a stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blinking of the elapsed time.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so their play-state markers update.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates are skipped while the seek bar is not cached. The position is in
                // milliseconds, as formatTime expects.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }

            else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. A real text that arrives while
                // stopped and a title is already shown becomes blank, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }

            else if ("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
                // Service errors take the place of the track title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if  ("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old list before it is replaced: true when the service has
                // no list, or its list matches the one shown until now.
                boolean playServiceUsesThisPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Save the currently selected repeat and shuffle modes
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                // The manager hands the list back through its static field. A null list leaves the
                // screen unchanged.
                Playlist loaded = Audio59311_PlaylistManager.getCurrentPlaylist();
                if  (loaded != null) {
                    playlist = loaded;
                    // The loaded list carries its own modes, so the stored user choices are put
                    // back on it.
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the list back out with the current modes.
                    savePlaylist();

                    // A service that was on the old list, or had none, takes the new one.
                    // syncServicePlaylist may already have handed it over.
                    if (playServiceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the blinking of the time view starts
                    // again.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if  (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }

            else  if  ("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the manager is asked to build one from the
                // resource arrays.
                expandPlaylist();
            }

            else  if  ("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except there is no save here and the spinner
                // is hidden at the end.
                boolean playServiceUsesThisPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Save the current states for repeat and shuffle modes
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                Playlist expanded = Audio59311_PlaylistManager.getCurrentPlaylist();
                if  (expanded != null) {
                    playlist = expanded;
                    // Reapply the saved states
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playServiceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even if no expanded list came back, so the spinner cannot stay on.
                hideRefreshIndicator();
            }

            else  if  ("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else  if  ("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws on anything
                // else. Only ERROR_EXPANDING needs handling, to stop the spinner.
                String errorText = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public  class SetRingtoneReceiver  extends BroadcastReceiver  {

        public  SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone broadcasts are received, and neither needs any handling here.
            if ("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Both callers assign newPlaylist to the playlist field before calling, so the sameAs check
     * compares the service's list with the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null  &&  newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if  (audioServicePlaylist != null) {
                // Playlist.checkState runs before the service's list is compared.
                Playlist.checkState();

                // When sameAs is true the current index is already right. A list whose tracks do
                // not match makes the method return early, leaving the service's list and state
                // untouched.
                if  (!audioServicePlaylist.sameAs(playlist)) {
                    if  (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The two have matching tracks, so keep the service's current track selected
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item, then by URL.
                    if  (index == -1  ||  !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if  (item != null) {
                            index = newPlaylist.indexOf(item);
                            if  (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        }
                        else  {
                            index = -1;
                        }
                    }
                    // An index that cannot be found stays -1 and fails isValidIndex, so the new
                    // list keeps its own current track.
                    if  (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list. A service with no list
                // skips this and receives the new list as it is.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // ============================================================
    //  Cache Check Task
    // ============================================================

    private CacheCheckTask cacheTask;
    private CacheStore pendingCallback;

    /**
     * The activity is reached through the explicit activity field, which is set before execute.
     * doInBackground runs off the main thread and reads the activity's fields directly.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio59311 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean update = false;

            // The service is read into a local once, so a disconnect that clears the field during
            // the loop does not change the reference in use.
            final AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null &&
                cacheService != null)
            {
                int numTracks;

                // Read once before the loop. The auto-delete setting decides whether a file check
                // is made; the auto-download setting decides whether queued entries are restarted.
                boolean autoDelete = CacheSettings.isCachingEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = activity.audioService;
                // With the player bound, cache states are also matched against what is playing.
                // Without it, only the missing-file check runs.
                if (audioService != null) {
                    AudioItem currentItem;
                    boolean isCurrent;

                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // When the service plays a different list, AudioItem.empty() takes the place
                    // of its current item in the comparisons.
                    isCurrent = (activity.playlist.matches(audioServicePlaylist));
                    currentItem = (isCurrent) ? audioService.getCurrentItem() : AudioItem.empty();

                    numTracks = activity.playlist.size();
                    // Stops early once the task is cancelled, for example by onStop.
                    for (int trackIndex = 0; trackIndex < numTracks  &&  !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if  (cacheService.isCached(url))  {
                                CacheItem citem = cacheService.getItem(url);
                                if (citem.enabled) {
                                    // Disable the entry unless auto delete is on and its file is still there
                                    boolean fileExists = false;
                                    if  (autoDelete  &&  (cacheService != null)  &&  (url != null)  &&  (url.length() > 0))  {
                                        String filepath = cacheService.getPath(url);
                                        fileExists = new File(filepath).exists();
                                    }
                                    // Without auto delete, fileExists stays false, so every
                                    // enabled cached entry is disabled.
                                    if  (!fileExists) {
                                        cacheService.setEnabled(url, false);
                                        update = true;
                                    }
                                }

                                CacheItem.CacheState state = citem.state;
                                // With auto download on, queued entries for cacheable, non-live
                                // items are started again.
                                if  (autoQueue  &&  state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() &&  !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Items that are not the service's current track are reset to STOPPED
                                    if (!isCurrent  ||  !isCurrentItem) {
                                        cacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // Check if the current track is playing and store the correct state
                            if (isCurrentItem  &&  isCurrent) {
                                // The service's current track gets STREAMING or PLAYING depending
                                // on isStreaming, or PAUSED. Any other state keeps what the cache
                                // service already has for it.
                                if (audioService.isPlaying()) {
                                    if  (audioService.isStreaming()) {
                                        cacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    }
                                    else {
                                        cacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Runs the same missing-file check as above, without touching any playback
                    // states.
                    numTracks = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < numTracks  &&  !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.url;
                            if  (cacheService.isCached(url))  {
                                CacheItem citem = cacheService.getItem(url);
                                if (citem.enabled) {
                                    // Disable the entry unless auto delete is on and its file is still there
                                    boolean fileExists = false;
                                    if  (autoDelete  &&  (cacheService != null)  &&  (url != null)  &&  (url.length() > 0))  {
                                        String filepath = cacheService.getPath(url);
                                        fileExists = new File(filepath).exists();
                                    }
                                    if  (!fileExists) {
                                        cacheService.setEnabled(url, false);
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // True when at least one entry was changed.
            return new Boolean(update);
        }

        @Override
        protected void onPostExecute(Object arg0) {
            Boolean update = (Boolean)arg0;
            // Runs on the main thread. The rows are redrawn only if something changed and the task
            // was not cancelled.
            if (!isCancelled()  &&  update) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // ============================================================
    //  UI Update Methods
    // ============================================================

    private void updateSeekBar() {
        // Always looked up again, so a bar that onStop released is found once more.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is allowed only while the service plays this screen's list.
            if (audioService == null  ||  !isPlayingCurrentPlaylist())  {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's range is the duration in milliseconds, so each progress unit is
                    // one millisecond.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only after it was released by onStop or playTrack.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the bar and text show 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // Example: a duration of 185000 goes through TimeFormatter.format; -1 shows
                    // 0:00.
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progress loop, which reposts itself every 1000 ms while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. User drags seek the service
                // only when its list is this one, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Play and pause visibility follow the service's state once the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean audioServiceIsPlaying) {
        // Pause shows only when the service is playing and its list is this one. Example: playing
        // another list gives false, so play is shown.
        boolean isPlaying = audioServiceIsPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            if   (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if  (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if  (indicator != null) {
            // Sequential gets the shuffle icon in the inactive color; shuffle keeps the current
            // icon in the active text color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if  (indicator != null) {
            // One-track mode uses the repeat-one icon, and all-tracks mode uses the repeat icon,
            // both in the text color; off uses the repeat icon in the inactive color.
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                    // A later setColorFilter replaces the theme-based filter set just before it,
                    // so the text color is what shows.
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlistCopy = null;
        if (playlist != null) {
            // The activity's list takes the mode, and a SHUFFLE choice reorders it right away.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            playlistCopy = audioService.getPlaylist();
            if ((playlistCopy != null)) {
                playlistCopy.shuffleMode = shuffleMode;
                if  (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if  (playlist != null) {
                        // The service's list is shuffled only when sameAs says it differs from the
                        // activity's list, so a list shared by both is not reordered twice.
                        if  (!playlistCopy.sameAs(playlist)) {
                            playlistCopy.shuffle();
                        }
                    }
                    else {
                        playlistCopy.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE in the AudioActivity preferences. commit writes
        // synchronously, so getShuffleMode reads the new value at once.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Toggle paths pass a message; menu paths pass null and show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applied to the service and to the activity's list, then persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if  (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if  (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if  (prefs != null) {
            // The stored name goes through valueOf, which throws on an unknown name. Nothing
            // stored gives SEQUENTIAL.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only when there are no preferences. The activity's list comes first, then the
        // service, then SEQUENTIAL.
        if  (result == null) {
            if  (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if  (prefs != null) {
            // Same scheme as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if  (result == null) {
            if  (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private void setTrackTitle(String title) {
        // Stored even without a view, so onSaveInstanceState can keep the status line.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean hasPhoneService() {
        // Assumes a phone radio unless the TelephonyManager exists and reports PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing. Otherwise Playlist.matches decides whether the
        // service's list is this screen's list.
        boolean result = audioService != null  &&  playlist != null;
        if  (result) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 the permission is granted at install, so the answer is true.
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private static String getAnalyticsEventName() {
        // Gives audio_event: the type name in lower case plus a suffix.
        return ("Audio").toLowerCase()  + "_event";
    }

    /**
     * Builds the share line. Title "Song", artist "A" and year "1999" give "Song (A, 1999)". A
     * stream appends its url after a space. With no title, the url alone is used. A null item
     * gives an empty string, and a nonempty result is passed through listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if  (item != null) {
            result = item.title;
            if  (result != null  &&  result.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null  &&  artist.length() > 0;
                boolean haveAlbum  = album  != null  &&  album.length() > 0;
                boolean haveYear   = year   != null  &&  year.length() > 0;
                // Parts are joined inside parentheses in the order artist, album, year. Example:
                // album B and year 1999 without an artist give Song (B, 1999).
                if  (haveArtist  ||  haveAlbum || haveYear) {
                    result += " (";
                    if  (haveArtist) {
                        result += artist;
                        if  (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    }
                    else {
                        if  (haveAlbum) {
                            result += album;
                            if  (haveYear) {
                                result += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            result += year;
                        }
                    }
                    result += ")";
                }
                // URL items always get their URL appended after a space.
                if  (item.isUrl()) {
                    if  (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            }
            else {
                // An item without a title falls back to its URL, or to an empty string if it has
                // none.
                result = "";
                if  (item.url != null  &&  item.url.length() > 0) {
                    result = item.url;
                }
            }
        }
        // Empty results stay empty, so callers can detect them and fall back to the app name.
        result = result.length() > 0 ? getString(R.string.listening_to, result) : "";
        return result;
    }

    private void requestStoragePermissionThenSet(int stored, int trackIndex) {
        // The action and row are stored first, because the permission dialogs and prompts return
        // later through callbacks.
        pendingRequestCode = stored;
        pendingTrackIndex = trackIndex;

        int granted = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, the rationale dialog comes first when the system asks for
        // one; otherwise the request goes out directly. Either way the answer arrives in
        // onRequestPermissionsResult.
        if  (granted != PackageManager.PERMISSION_GRANTED) {
            if  (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored action code is the request code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio59311.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, onCancel);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, stored);
            }
        }
        else {
            // With permission already granted, the sound is set directly and the pending state is
            // cleared.
            switch (stored) {
                case MENU_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int stored, int trackIndex) {
        pendingRequestCode = stored;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package. The answer comes
                        // back to onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
                        startActivityForResult(intent, MENU_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, onCancel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whether access was granted is judged by canWriteSettings, not by resultCode. Denial
        // clears the pending action.
        if  (requestCode == MENU_WRITE_SETTINGS_PERMISSION) {
            if  (canWriteSettings()) {
                if  (pendingRequestCode != -1  &&  pendingTrackIndex != -1) {
                    // Resumes with the storage step only when an action and a track are still
                    // pending.
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code names the sound type, and the track comes from pendingTrackIndex. Only
        // the first grant result is checked.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM_SOUND:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, so a later result cannot reuse the same track.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void refreshAdapter() {
        if (trackList != null) {
            // The adapter is created once, with this activity as all three listeners; later calls
            // just give it the new list.
            if  (trackList.getAdapter() == null) {
                trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59311));
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row that savePlaylistState stored in this activity's own
            // preferences, or 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisiblePosition = prefs.getInt("listIndex", 0);
                if  (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            // Auto-play starts from track 0 only when the service is stopped, or when it is
            // paused on a different list.
            if  (pendingRefresh  &&  playlist != null  && audioService != null) {
                boolean playServiceUsesThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !playServiceUsesThisPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A value of -1 means there is no background color, so the controls bar keeps its own.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    private void applyToolbarTheme(int textColor2) {
        // With -1, the text color comes from the toolbar theme attribute; a theme id of 0 keeps
        // the old color.
        if (textColor2 == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            textColor = textColor2;
        }

        // The inactive tint starts as the text color and is derived from the theme when there is
        // one.
        tintColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // Transport buttons and time texts use the active color; the shuffle and repeat indicators
        // start in the inactive tint.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if  (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if  (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        timeCurrent = (TextView) findViewById(R.id.time_total);
        if  (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The list's current index moves before the item is looked up, so the service receives
            // a list already pointing at the chosen track.
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        // The item comes from the adapter. A null adapter or a null item means nothing is played.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                // The play intent names the track index. Clearing the title view makes the next
                // updateSeekBar write the new title.
                intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;

                // Unbound: the same play intent is used to bind, and updateSeekBar runs once the
                // connection arrives. Bound: the bar is updated now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private static String formatTime(int timeMillis) {
        return TimeFormatter.format(timeMillis);
    }

    private void setAsSound(int position, int soundType) {
        String storageState = Environment.getExternalStorageState();
        // Sounds are set only while external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if  (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if  (item != null) {
                    // Live streams cannot become sounds, and a ringtone needs a phone radio; both
                    // cases show a toast naming the sound type.
                    if  (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else  if (!hasPhoneService()  &&  soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, whose broadcasts SetRingtoneReceiver receives.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else  {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:      name = getString(R.string.ringtone);                break;
            case RingtoneManager.TYPE_ALARM:         name = getString(R.string.alarm_sound);             break;
            case RingtoneManager.TYPE_NOTIFICATION:  name = getString(R.string.notification_sound);      break;
            // Only the three RingtoneManager types used in this class have names; any other value
            // throws.
            default:  throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers the back key.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is inflated when the dialog is first created. onPrepareDialog fills it
                // in on every show.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from filling the dialog
                                // and makes onSaveInstanceState record it as closed.
                                showingTrackInfo = false;
                            }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }})
                    .create();
                break;

            case DIALOG_GETTING_INFO:
                // An indeterminate wait dialog. Cancelling it stops the running info task.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With a running task it is cancelled, the pending item cleared and the
                        // dialog removed, so the next showDialog builds it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on every showDialog. The fields are filled only while the info dialog is
                // meant to be visible.
                if (showingTrackInfo  &&  infoView != null) {

                    textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (infoTitle != null  &&  infoTitle.length() > 0) {
                            textView.setText(infoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // -----------------------------------------------------------------------
                    //  Artist
                    // -----------------------------------------------------------------------
                    final View header1 = infoView.findViewById(R.id.artist_heading);
                    final View divider1 = infoView.findViewById(R.id.artist_line);
                    final TextView value1 = (TextView) infoView.findViewById(R.id.artist_text);
                    // The same pattern repeats for each section: a non-empty value shows its
                    // heading, line and text; an empty one hides all three.
                    if (infoArtist != null  &&  infoArtist.length() > 0) {
                        if (header1 != null) header1.setVisibility(View.VISIBLE);
                        if (divider1 != null) divider1.setVisibility(View.VISIBLE);
                        if (value1 != null) {
                            value1.setText(infoArtist);
                            value1.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header1 != null) header1.setVisibility(View.GONE);
                        if (divider1 != null) divider1.setVisibility(View.GONE);
                        if (value1 != null) value1.setVisibility(View.GONE);
                    }

                    // -----------------------------------------------------------------------
                    //  Album
                    // -----------------------------------------------------------------------
                    final View header2 = infoView.findViewById(R.id.album_heading);
                    final View divider2 = infoView.findViewById(R.id.album_line);
                    final TextView value2 = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (header2 != null) header2.setVisibility(View.VISIBLE);
                        if (divider2 != null) divider2.setVisibility(View.VISIBLE);
                        if (value2 != null) {
                            value2.setText(infoAlbum);
                            value2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header2 != null) header2.setVisibility(View.GONE);
                        if (divider2 != null) divider2.setVisibility(View.GONE);
                        if (value2 != null) value2.setVisibility(View.GONE);
                    }

                    // -----------------------------------------------------------------------
                    //  Year
                    // -----------------------------------------------------------------------
                    final View header3 = infoView.findViewById(R.id.year_heading);
                    final View divider3 = infoView.findViewById(R.id.year_line);
                    final TextView value3 = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (header3 != null) header3.setVisibility(View.VISIBLE);
                        if (divider3 != null) divider3.setVisibility(View.VISIBLE);
                        if (value3 != null) {
                            value3.setText(infoYear);
                            value3.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header3 != null) header3.setVisibility(View.GONE);
                        if (divider3 != null) divider3.setVisibility(View.GONE);
                        if (value3 != null) value3.setVisibility(View.GONE);
                    }

                    // -----------------------------------------------------------------------
                    //  ShoutCast
                    // -----------------------------------------------------------------------
                    final View header4 = infoView.findViewById(R.id.shoutcast_heading);
                    final View divider4 = infoView.findViewById(R.id.shoutcast_line);
                    final TextView value4 = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (header4 != null) header4.setVisibility(View.VISIBLE);
                        if (divider4 != null) divider4.setVisibility(View.VISIBLE);
                        if (value4 != null) {
                            value4.setText(infoShoutcast);
                            value4.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header4 != null) header4.setVisibility(View.GONE);
                        if (divider4 != null) divider4.setVisibility(View.GONE);
                        if (value4 != null) value4.setVisibility(View.GONE);
                    }

                    // -----------------------------------------------------------------------
                    //  Description
                    // -----------------------------------------------------------------------
                    final View header5 = infoView.findViewById(R.id.description_heading);
                    final View divider5 = infoView.findViewById(R.id.description_line);
                    final TextView value5 = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (header5 != null) header5.setVisibility(View.VISIBLE);
                        if (divider5 != null) divider5.setVisibility(View.VISIBLE);
                        if (value5 != null) {
                            value5.setText(infoDescription);
                            value5.setVisibility(View.VISIBLE);
                            // Restore the previous scroll position once laid out
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (header5 != null) header5.setVisibility(View.GONE);
                        if (divider5 != null) divider5.setVisibility(View.GONE);
                        if (value5 != null) value5.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_INFO:
                // The item was stored by onContextItemSelected or restored from saved state. Each
                // branch below sets infoTask so the fetch can be cancelled.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL differs from lastBadHtml gets a
                        // MetadataFetchTask; a repeated URL gets the fallback runnable at once.
                        if (isNewHtml(item.url)) {
                            pendingInfoItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio59311_StreamInfoCallback(this, item));
                            infoTask = fetchTask;
                            fetchTask.execute(item.url);
                        }
                        else {
                            handler.post(new Audio59311_StreamInfoFallback(this, item));
                        }
                    }

                    else {
                        pendingInfoItem = item;
                        TrackInfoListener callback = new Audio59311_TrackInfoListener(this, item);

                        // Asset items open a file descriptor; a non-empty playlist folder is put
                        // in front. Example: folder music with url a.mp3 opens music/a.mp3.
                        if (item.isAsset()) {
                            AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
                            infoTask = loader;
                            try {
                                String assetName = item.url;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetName = playlist.folder + "/" + assetName;
                                }
                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor descriptor = assetManager.openFd(assetName);
                                loader.execute(descriptor);
                            }
                            catch (IOException exception) {
                                exception.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if  (handler != null) {
                                    handler.post(new Audio59311_StreamInfoFallback(this, item));
                                }
                            }
                        }

                        else {
                            // Items that are neither live streams nor assets are read from their
                            // URL by RemoteTrackInfoTask.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.url);
                        }
                    }
                }
                else {
                    if  (handler != null) {
                        // With no item, removal is posted so it runs after this prepare call
                        // returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    void showShoutcastDialog(AudioItem item, ShoutcastInfo info) {
        // Shoutcast results go through the same handler as any loaded info.
        onTrackInfoLoaded(item, info);
    }

    void resetTrackInfo() {
        // Clears the fetch state without touching the dialogs.
        infoTask = null;
        pendingInfoItem = null;
    }

    /** The dialog shows the new fields from the top. */
    void updateStillPlaying() {
        infoScrollY = 0;
    }

    void refreshOptionsMenu() {
        // Makes the menu be rebuilt, which runs onCreateOptionsMenu and onPrepareOptionsMenu
        // again.
        supportInvalidateOptionsMenu();
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so it never starts a fetch.
        return url != null  &&  !url.equals(lastBadHtml);
    }

    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        // The fetch state is cleared at once; the UI work is posted to the main thread through the
        // handler.
        infoTask = null;
        pendingInfoItem = null;

        if  (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    // Compared by reference with ShoutcastInfo.empty(). Example: station title
                    // Radio and stream title Song give Radio, two line breaks, then Song.
                    if  (info != null  &&  info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String status;
                        if  (info.getTitle().length() > 0) {
                            infoTitle = item.title + nl + nl + info.getTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }
                        // A non-zero stream status shows as online, and zero as offline.
                        if (info.streamStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        infoShoutcast = status + nl
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll restarts at the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    String url = item.url;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // dialog only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(url);
                }
            });
        }
    }

    // ============================================================
    //  Blink Timer - blinks current time TextView to indicate paused state
    // ============================================================

    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible. Stop paths in the
            // receiver force it back to visible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // ============================================================
    //  Progress Update
    // ============================================================

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts every 1000 ms while playing. A stopped service, a null service or a released
            // seek bar ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // ============================================================
    //  List State
    // ============================================================

    private void savePlaylistState() {
        if  (listLayoutManager != null) {

            // Stores the first fully visible row, or 0 when no row is fully visible, under
            // listIndex for refreshAdapter.
            int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if  (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The player state and current index are stored only when a list exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ============================================================
    //  Toast
    // ============================================================

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and then reused for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ============================================================
    //  onClick / Control Methods
    // ============================================================

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Hands this screen's list to the service and plays its current index, or
                        // 0 without a list.
                        audioService.setPlaylist(this.playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                        intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // On this screen's list, previous and next go to the service. Otherwise only
                    // the list's pointer moves and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, showing the matching toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles off, then one track, then all tracks, then back to off, with a toast
                    // at each step.
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }
}
