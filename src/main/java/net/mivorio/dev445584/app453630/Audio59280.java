/*
 * Shows a playable track list with transport controls and keeps it in step with a bound playback
 * service, a bound cache service and a separate playlist manager service. onCreate either builds
 * the playlist from resource arrays or asks the manager to load or expand it. onStart binds both
 * services and registers receivers that feed playlist, state and position changes back into the
 * views, and onStop saves, unbinds and unregisters. Shuffle and repeat choices live in shared
 * preferences and are pushed to both the local and the service playlist. Context menu actions set
 * a track as ringtone, notification or alarm sound after permission checks, share it, manage its
 * cache entry or fetch its info into dialogs.
 */
package net.mivorio.dev445584.app453630;

import android.Manifest;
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
 * Acts as its own click listener for the control buttons and as the track list adapter's click and
 * menu listener, so row taps land in onTrackClick and row menus are built in
 * onCreateTrackContextMenu.
 */
public class Audio59280 extends MivorioActivity implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {

    @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
    private static boolean enabled = true;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy; it stays null until
     * the first bind completes, which is why nearly every caller tests it first.
     */
    private AudioService audioService;
    /**
     * serviceBound is raised only when the connection arrives, while serviceBinding is raised as
     * soon as bindService is requested. onStart checks both so a pending bind is not issued twice,
     * and onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Cache service instance from cacheConnection; reset to null on disconnect and in onStop, and
     * also read from CacheSyncTask's background thread.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Text for the sections of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them; a null or empty value hides its
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is parcelled into saved state under GettingTrackInfo,
     * and its presence after a restore marks gettingTrackInfo in onCreate.
     */
    AudioItem pendingItem;
    /**
     * When set, the next service connection or refreshList starts track 0 and then clears it;
     * onCreate starts it at false.
     */
    private boolean needsPlayerSync;
    /**
     * Raised when the activity hands over non-configuration state and cleared again by the next
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * These flags gate both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry additionally needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and forced into the toolbar or
     * removed.
     */
    private boolean showShareAction = true;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It chooses
     * between loading a saved copy and building the list locally, gates saving in onStop and
     * re-syncing in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * The activity's current list. It can be replaced by the service's instance on connect or by
     * the manager's loaded copy, so code should read this field rather than keep its own
     * reference.
     */
    private Playlist playlist;
    /**
     * Views looked up lazily by the setters and updateSeekBar; onStop and playTrackAt null some of
     * them so the next use finds them again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * refreshSpinning records a spinner request made while the refresh menu item did not exist
     * yet, so onCreateOptionsMenu can start it later; refreshAvailable decides whether the refresh
     * item is kept at all. Both are saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    /**
     * Held so the spinner action view can be set and cleared outside menu callbacks; null whenever
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * pendingType and pendingIndex carry a ringtone, notification or alarm request (context group
     * 1 to 3 and track position) across the permission dialogs and the system settings screen; -1
     * in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo when the description is shown.
     */
    int trackInfoScrollY;

    /**
     * Last text written as the track title, kept for saved state and for the Stopped checks in
     * AudioServiceReceiver.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, which only replaces its text, so quick mode changes update a
     * single message.
     */
    private Toast toast = null;

    private CacheStore cacheSession;
    /**
     * Background cache pass started on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Colour for active controls and text. applyThemeColor replaces it when given an explicit
     * colour or when a toolbar theme is found.
     */
    private int themeColor = -536870913;
    /**
     * Colour for inactive indicators, derived from themeColor in applyThemeColor.
     */
    private int tintColor = -536870913;
    /**
     * Last swatch colour from onToolbarSwatchReady, used as the control panel background.
     */
    private int toolbarSwatchColor;
    /**
     * Phase of the blinker: each run shows or hides the current time and flips this, so the time
     * toggles once per run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * update views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not yet resolved; onCreate fills it once from AppColors, and the share fallback
     * text uses it.
     */
    int defaultColor = -1;
    private int lastRotation = -1;
    /**
     * Each receiver is created and registered once per start and unregistered and nulled in
     * onStop; the null checks in onStart rely on that pairing.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Connects the playback service and reconciles its playlist with the activity's before the
     * indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service instance from the binder before the bound flag is raised.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // The seek bar and times are refreshed first so a paused service immediately shows its
            // time, which then starts blinking.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds a matching list, the activity adopts the service's instance so
            // both share current index and state; if the service holds none, it receives the
            // activity's list with autoplay off. A non-matching service list is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Replace activity with service version
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (needsPlayerSync) {
                    playTrackAt(0);
                    needsPlayerSync = false;
                }
            }

            // Set shuffle and repeat indicator states
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps the last instance until
            // onDestroy, so a non-null reference alone does not prove a live connection.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this activity's cache file and starts a
     * CacheSyncTask that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCacheFile("Audio59280_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field instead of holding an implicit
            // reference, so it must be set before execute.
            cacheSyncTask.activity = Audio59280.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Drops every cache reference so CacheSyncTask and the menu handlers see no service
            // after a disconnect.
            cacheBound = false;
            cacheService = null;
            cacheSession = null;
        }
    };

    /**
     * Drives the paused-time blink. AudioServiceReceiver starts it on Paused and stops it on
     * Preparing, Playing and Stopped, forcing the time visible each time it stops.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The null check covers runs before the time view has been looked up by
            // setCurrentTimeText.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59280_activity_title);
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
    protected boolean isParentReachable() {
        // Asks parentChecker whether the parent screen is reachable, passing this activity and the
        // fixed key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called with the toolbar's swatch colours. primaryColor -1 means no swatch, so the control
     * panel keeps its colour; the text colour is still applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            // Tint background color of Player Control panel
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // applyThemeColor treats -1 as a request to resolve the colour from the toolbar theme, so
        // a -1 textColor falls back to the theme.
        applyThemeColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio59280_activity_title);

        // The controls come from a ViewStub. After inflate the stub leaves the hierarchy, and
        // NO_ID keeps the inflated layout's own id in place. If inflation yields nothing the stub
        // is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlStub.inflate();
            if (controlsView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need this activity as their listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is required here; its adapter is created later by refreshList once a
        // playlist exists.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppColors.getDefaultColor(this);
        }

        // gettingTrackInfo is true when an info fetch was pending at save time; together with
        // trackInfoShowing it changes the max age of the playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror the ones written in onSaveInstanceState; missing keys restore as
            // null, false or 0.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also puts it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlayerSync = false;

        if (Audio59280_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is already loading or expanding. Its broadcast receiver will take care
            // of refreshing the list when the load or expand operation completes.

            if (savedInstanceState == null) {
                // Only a fresh start computes these; after recreation the saved values already
                // hold them.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio59280_track_types,
                        R.array.Audio59280_track_files);
                refreshAvailable = playlistExpandable;
            }
            // An expansion in flight needs the spinner; the refresh item may not exist yet, in
            // which case startRefreshProgress only sets refreshSpinning.
            if (Audio59280_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // The playlist service is idle, so read whatever was saved previously
            // to see how to expand the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio59280_track_types,
                    R.array.Audio59280_track_files);
            // Expandable lists are not built here; the manager loads the saved copy and
            // PlaylistManagerReceiver installs it when PLAYLIST_LOADED arrives.
            if (playlistExpandable) {
                refreshAvailable = true;
                // For dynamic (expandable) playlists, try to load a previously saved version
                if (trackInfoShowing || gettingTrackInfo) {
                    // With the info dialog showing or its fetch pending, the load is requested
                    // with max age 0 instead of the 86400000 milliseconds, that is 24 hours, used
                    // otherwise.
                    loadPlaylist(0);
                } else {
                    // Load playlist if not expired.
                    loadPlaylist(86400000);
                }
            } else {
                // Static lists are built directly from the four resource arrays, tagged with the
                // stored shuffle and repeat modes and this class name, and shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio59280/playlist_453630_445584_59280";
                final Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio59280_track_files,
                        R.array.Audio59280_track_titles,
                        R.array.Audio59280_track_descriptions,
                        R.array.Audio59280_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Prevent Volume keys from affecting ring tones and notifications while playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded once at creation.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshAvailable is set; a spinner requested earlier
        // through refreshSpinning starts now that the item exists.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The stored mode decides which radio entry is checked: SEQUENTIAL checks off, any
                // other mode checks on.
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // A mode outside the three known values falls back to checking off.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // List position and player state are saved first so refreshList can scroll back to
                // the same row once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Each repeat item is handled only with a playlist; without one it falls through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String value = "";
                // A prepared service supplies the text: the now playing line wrapped in
                // listening_to unless it is empty or equals no_track, then the current item's URL
                // after a space when it is a URL track. Without a prepared service, the local
                // current item is formatted by buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        value = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrl()) {
                        if (value.length() > 0) {
                            value = value + " ";
                        }
                        value = value + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    value = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to listening_to filled with AppColors.getName for
                // defaultColor.
                String text = value.length() == 0
                        ? getString(R.string.listening_to, AppColors.getName(this, defaultColor))
                        : value;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stopping goes through the service's own stop action as a started-service intent
            // rather than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items this switch reports as unhandled go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts an asynchronous expand in the manager service. The expander here carries only path,
     * modes and owner and is parked in the manager's static slot before the intent with the four
     * resource array ids goes out. The file name matches the one loadPlaylist and savePlaylist
     * use. The spinner started at the end is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59280_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio59280/playlist_453630_445584_59280";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();

        // Cache info about this request, including URIs for all tracks
        expander.ownerClassName = getClass().getName();
        Audio59280_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio59280_track_files);

        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio59280_track_titles);

        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59280_track_descriptions);

        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio59280_track_types);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59280_playlist.json");
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Remembers the request, then explains why write settings access is needed. OK opens the
     * system screen for this package with request code 50, which onActivityResult handles; Cancel,
     * dismissal or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back or outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not read; write settings access is checked again directly. If granted
        // and a request is pending, the flow continues to the storage permission step with the
        // remembered type and position; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermissionThenSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the context menu group passed by checkStoragePermissionThenSet. For
     * example code 2 with a grant sets the pending track as notification sound. An empty grant
     * array counts as denied, and pending state is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the manager to read the saved playlist file with the given maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expand.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.action.LOAD", null,
                this, Audio59280_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59280_playlist.json");
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager takes the playlist from its static slot, so setLoadedPlaylist must run before
     * startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.action.SAVE", null,
                this, Audio59280_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59280_playlist.json");
        Audio59280_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always gives audio_event.
     */
    private static String getEventKey() {
        return ("Audio".toLowerCase() + "_event");
    }
    /**
     * Content view of the track info dialog, created in onCreateDialog and filled in
     * onPrepareDialog; null until the dialog is first created.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog should be visible; cleared by its OK and cancel handlers
     * and saved across recreation.
     */
    boolean trackInfoShowing;

    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can stop
     * it.
     */
    TrackInfoLoader metadataTask;
    /**
     * A stream URL equal to this skips the network fetch and shows the fallback info instead;
     * saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
     * into the view; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, a divider line and a text; all three
                    // are shown only for a non-empty field and removed from layout otherwise. The
                    // same pattern repeats for album, year, stream status and description.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after the current
                            // dialog setup has returned.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                //noinspection Convert2Lambda
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream metadata unless their URL equals lastBadHtml, in which
                // case the fallback runnable shows basic info without a request.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // Shoutcast stream
                        if (isNewLastBadHtml(pendingItem.url)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            final MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio59280_StreamInfoCallback(this, item));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.url});
                        } else {
                            handler.post(new Audio59280_StreamInfoFallback(this, pendingItem));
                        }
                    } else {
                        // Podcast
                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        final TrackInfoListener callback = new Audio59280_TrackInfoListener(this, item);
                        // Asset tracks are opened from the app assets, prefixed with the playlist
                        // folder when it is non-empty; for example folder music and url a.mp3 open
                        // music/a.mp3. Other tracks are read from item.url by a remote task.
                        if (item.isAsset()) {
                            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String filename = item.url;
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + item.url;
                                }
                                final AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Both fetch fields are cleared so a later cancel of the progress
                                // dialog finds nothing to stop.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Show basic info since metadata is unavailable
                                    handler.post(new Audio59280_StreamInfoFallback(this, item));
                                }
                            }
                        } else {
                            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item the progress dialog has nothing to do, so it is removed
                    // in a post that runs after this prepare call returns.
                    if (handler != null) {
                        //noinspection Convert2Lambda
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; for example with lastBadHtml
     * null, any non-null url counts as new.
     */
    private boolean isNewLastBadHtml(String url) {
        //noinspection SimplifiableIfStatement
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ids for the managed dialogs; onCreateDialog builds them and onPrepareDialog fills them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds each managed dialog once; the framework reuses the instance on later showDialog
     * calls, which is why content is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(Audio59280.this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog creates and prepares a fresh one; with no task running, cancel only
                // dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Clears the fetch state on the given activity, so its cancel handler and onDestroy find no
     * task to stop.
     */
    static void stopRefreshProgress(Audio59280 audio) {
        audio.metadataTask = null;
        audio.pendingItem = null;
    }

    /** The dialog shows the new fields from the top. */
    static void updateTrackInfoViews(Audio59280 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Removes the track info dialog so the next show builds it anew.
     */
    static void hideRefreshProgress(Audio59280 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Finishes a stream info fetch: clears fetch state at once, then on the main thread swaps the
     * progress dialog for the info dialog. A null or empty result leaves only the item's title and
     * an empty status section.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            //noinspection Convert2Lambda
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String nl = System.getProperty("line.separator");

                        // The stream's own title is appended after a blank line; for example item
                        // title Radio and stream title Song give Radio, two line separators, then
                        // Song.
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus reads as online. The lines are joined with the
                        // platform line separator.
                        trackInfoShoutcast = (result.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are cleared so those sections stay hidden for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description starts at the top for a newly fetched track.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewLastBadHtml(item.url);
                }
            });
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Stops any info fetch so its callback does not run against a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list scroll, player state and current track each time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * True only when both exist and the service's list matches the activity's; it gates whether
     * controls and broadcasts act on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 write settings access has no runtime grant, so it reports true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE reports false,
     * as on devices without phone hardware.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner in place of the refresh item if it exists; otherwise only records the
     * request in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears both the visible spinner and any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the file at the
     * service's path for it exists. CacheSyncTask calls it from a background thread, so
     * cacheService is read once into a local.
     */
    private boolean isCachedFileAvailable(String url) {
        final AudioCacheService service = cacheService;
        return service != null && url != null && url.length() > 0
                && new File(service.getPath(url)).exists();
    }

    /**
     * Merges the service's playback position into a freshly loaded list before handing it to the
     * service. When the service has no list, it simply receives stored; when sameAs reports its
     * list equals the activity's, only the player state is copied.
     */
    private void syncServicePlaylist(Playlist stored) {
        if (audioService != null && stored != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service list that does not match stored belongs to another playlist, so
                    // nothing is changed or handed over.
                    if (!servicePlaylist.matches(stored)) {
                        return;
                    }
                    // The service is a version of the current playlist
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but the service now plays another item; the
                    // item is searched in stored by identity, then by URL, and if found at 5,
                    // index 5 becomes current. If neither lookup finds it, the index stays -1 and
                    // stored keeps its own.
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = stored.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = stored.indexOfUri(serviceItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (stored.isValidIndex(serviceIndex)) {
                        stored.setCurrentIndex(serviceIndex);
                    }
                }
                // The player state is copied whenever the service has a list.
                stored.playerState = audioService.getState();
            }

            // Position restarts at 0 for the handed-over list.
            audioService.setPlaylist(stored);
            audioService.startPosition = 0;
        }
    }

    /**
     * Refreshes the seek bar, times and buttons from the service. The bar is enabled only when the
     * service plays this list; when prepared it loads duration and position and schedules
     * progressUpdater while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is nulled by onStop and playTrackAt, so after those the now
                    // playing text is written again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 with the bar at 0; the same holds for duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The ticker reschedules itself once per second while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                //noinspection Convert2Lambda
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The time label follows the thumb even when the
                        // service plays another list, but the seek itself is skipped then.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is known non-null here, checked at the top of this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position every 1000 ms; it stops rescheduling once the service is not
     * playing or is gone, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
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

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from stopped re-syncs an expandable list: an EXPANDED stored status
        // re-expands, a SAVED one reloads with the 24 hour limit, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio59280_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; the next onPause
        // clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only when non-null, so its absence restores as no pending fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate restores 0.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services, registers the three receivers and refreshes the seek
     * bar. The binding flags are raised before bindService so another onStart before the
     * connection arrives does not bind again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(Audio59280.this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent(
                    "net.mivorio.dev445584.app453630.audio.action.START", null, Audio59280.this, AudioService.class);
            intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player events: state, now playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            final IntentFilter expireFilter =
                    new IntentFilter("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
            expireFilter.addAction("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED");
            expireFilter.addAction("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED");
            expireFilter.addAction("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED");
            expireFilter.addAction("net.mivorio.dev445584.app453630.broadcast.ERROR");
            expireFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                //noinspection ConstantConditions
                registerLocalReceiver(this, audioServiceReceiver, expireFilter);
            }
        }

        // Outcomes from the ringtone service.
        if (ringtoneReceiver == null) {
            final IntentFilter finishFilter =
                    new IntentFilter("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
            finishFilter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
            finishFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                //noinspection ConstantConditions
                registerLocalReceiver(this, ringtoneReceiver, finishFilter);
            }
        }

        // Playlist manager outcomes for loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter =
                    new IntentFilter("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                //noinspection ConstantConditions
                registerLocalReceiver(this, playlistReceiver, playlistFilter);
            }
        }

        // Uses whatever service reference is held; the connection callback refreshes the bar again
        // when the bind completes.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache pass, unbinds both services, unregisters all receivers and forgets looked-up views and
     * the spinner, so the next start rebuilds them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids handing it a list it is about to
        // replace.
        if (playlistExpandable && !Audio59280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding is released once bindService was called, connected or not. The flags are
        // reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on their next use.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this activity's
     * list; events about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                    int playerType = intent.getIntExtra(
                            "net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant; valueOf
                    // throws on any other value, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button and resets
                        // the position to 0:00 ahead of the first position update.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Keep time display steady
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing reloads duration and position and restarts the once-per-second
                        // ticker through updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Keep time display steady
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Paused keeps the last time on screen but makes it blink.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Blink the time display
                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        case Stopped:
                            // The bar may have been nulled by onStop, so it is looked up again
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            // Keep time display steady
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    // Update item displays
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int position = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track; with the service stopped, any other
                    // text becomes an empty title unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Don't let a stopped player overwrite the cleared status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title as
                    // it is, and TRACK_CHANGED does nothing here.
                    String message = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Installs lists produced by the manager. LOADED and EXPANDED both adopt the manager's list,
     * reapply the stored modes, merge the service position, redraw and, if the service was on the
     * old list or had none, hand it the new one. LOADED also saves and refreshes the seek bar and
     * blink; EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember if the service is playing this playlist (or none at all).
                final boolean serviceIsCurrent = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Re-apply the selected modes since the stored playlist may hold older ones
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // serviceIsCurrent was computed before playlist is replaced, so it compares the
                // service against the list being replaced.
                final Playlist stored = Audio59280_PlaylistManager.getLoadedPlaylist();
                if (stored != null) {
                    playlist = stored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the list with the playback service's current playlist
                    syncServicePlaylist(playlist);

                    // Put the items in the view
                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Store these settings
                    savePlaylist();

                    // audioService is non-null here because serviceIsCurrent requires it.
                    if (serviceIsCurrent) {
                        // Use the current list as the service's queue
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list resumes the time blink after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that could not be loaded is rebuilt by expanding.
                expandPlaylist();
            } else if ("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember if the service is playing this playlist (or none at all).
                final boolean serviceIsCurrent = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Re-apply the selected modes since the stored playlist may hold older ones
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist stored = Audio59280_PlaylistManager.getLoadedPlaylist();
                if (stored != null) {
                    playlist = stored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the list with the playback service's current playlist
                    syncServicePlaylist(playlist);

                    // Put the items in the view
                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsCurrent) {
                        // Use the current list as the service's queue
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager produced no list, so the spinner does not stay on
                // after an expand broadcast.
                stopRefreshProgress();
            } else if (!"net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a playlist its
     * player state name and current index, in the activity's private preferences; refreshList
     * scrolls back to listIndex. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        SharedPreferences.Editor edit;
        SharedPreferences prefs;
        if (layoutManager != null) {
            // Save the list position
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // moves further into the background.
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches control clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's list to the service and plays its current index, or
                // index 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this list; otherwise they only
            // move the local cursor and redraw the rows.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast naming the
            // new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * SHUFFLE only retints, keeping whatever drawable the button already shows; SEQUENTIAL and any
     * other mode reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a mode to the local list and to the service's list, persists it under PLAYLIST_MODE
     * and shows message if it is non-empty. Turning shuffle on reshuffles the local list; the
     * service list is reshuffled only when there is no local list or hasSameOrder reports a
     * different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Same preferences file and key that getPlaylistMode reads.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the single-repeat icon, the other modes the plain repeat icon; ONE_TRACK and
     * ALL_TRACKS end with the active colour, OFF and any other mode with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView tb = (ImageView) findViewById(R.id.indicator_repeat);
        if (tb != null) {
            switch (mode) {
                case OFF:
                    tb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    tb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tb.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    tb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tb.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tb.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    tb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local list, updates the icon, persists it under
     * REPEAT_MODE and shows message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the Toast on first use, then only swaps its text and shows it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service plays this list; for example a playing service on another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets themeColor and tintColor and paints the controls. -1 resolves the text colour of the
     * toolbar theme and leaves themeColor unchanged if that attribute is missing; any other value
     * is used as is.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            final int chromeThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (chromeThemeId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, chromeThemeId));
            }
        } else {
            this.themeColor = themeColor;
        }

        // tintColor starts as themeColor and becomes its inactive variant when a toolbar theme
        // exists.
        this.tintColor = this.themeColor;

        final int chromeThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (chromeThemeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, chromeThemeId),
                    this.themeColor);
        }

        // Play, pause, prev, next and the time texts take the active colour; the two mode
        // indicators take the inactive tint until their update methods recolour them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when unset. The fallback to the list or service
     * mode runs only when preferences are unavailable. A stored string must be a ShuffleMode name,
     * or valueOf throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getPlaylistMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Moves the local cursor, then plays only if the adapter has an item at that index and a
     * service reference exists. The list is handed over with position 0 and autoplay off, and a
     * play intent carries the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        // The adapter must be a TrackListAdapter; its row item, not the playlist item, decides
        // whether anything plays.
        final AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the next title write looks the view up again.
                titleView = null;
                // When not bound, the same play intent is reused to bind, and the connection
                // callback refreshes the controls; when bound they refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Records value in statusText even when the view is missing, so saved state and the Stopped
     * checks still see it.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Builds a row's menu only for a valid position. Each entry's group id names the action and
     * its item id carries the row position, which onContextItemSelected reads back. Info appears
     * only when the track exists, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id is the row position and group id the action. A -1 id or an unknown group goes to the
     * superclass; every known group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // RINGTONE
                    // Write settings access comes first; the break skips the settings request when
                    // access is already there, and the storage permission step follows.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2: // NOTIFICATION
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3: // ALARM
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Shares the selected track's formatted text, with the same listening_to fallback
                // as the share option; toasts report a missing item or list.
                case 4: // SHARE
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(position);
                            if (selection != null) {
                                String value = buildNowPlayingText(selection);
                                String text = value.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppColors.getName(this, defaultColor))
                                        : value;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio59280.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(Audio59280.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Showing the progress dialog starts the fetch, because onPrepareDialog picks the
                // fetch method from pendingItem.
                case 6: // TRACK_INFO
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            final boolean shoutcast = track.type.isLiveStream();

                            // Put up "progress" dialog
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads go through the bound cache service when available, otherwise through a
                // DOWNLOAD intent with the same URL and autoplay flag; live streams and
                // non-cacheable tracks are skipped.
                case 11: // DOWNLOAD AND PLAY
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", track.url);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // DOWNLOAD
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", track.url);
                            intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13: // CANCEL_DOWNLOAD
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14: // PLAY
                    playTrackAt(position);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // PLAY
                    playTrackAt(position);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // PAUSE
                    // Pause and stop act only when the service plays this list and the row is its
                    // current index.
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        boolean found = same && playlist.isCurrentIndex(position);
                        if (found) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio59280.this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // STOP
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        boolean found = same && playlist.isCurrentIndex(position);
                        if (found) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio59280.this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // REWIND
                    // Rewind seeks the service to 0 for the current row and resets that row's
                    // cache limit when the cache service exists; for another row only the cache
                    // limit is reset, which needs the cache service. Rows are redrawn unless
                    // neither happened.
                    if (audioService != null && playlist != null) {
                        boolean cacheSetEnabled;
                        boolean same = playlist.matches(audioService.getPlaylist());
                        boolean found = same && playlist.isCurrentIndex(position);
                        if (found) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setLimit(playlist.getUri(position), 0);
                            }
                            cacheSetEnabled = true;
                        } else if (cacheService != null) {
                            cacheService.setLimit(playlist.getUri(position), 0);
                            cacheSetEnabled = true;
                        } else {
                            cacheSetEnabled = false;
                        }
                        if (cacheSetEnabled) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // DELETE_CACHE
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Deleting goes through the bound cache service when available,
                            // otherwise through a DELETE intent with the track URL.
                            if (cacheService != null) {
                                cacheService.deleteItem(track.url);
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Second step for ringtone, notification or alarm, needing WRITE_EXTERNAL_STORAGE. With it
     * granted, the sound is set now and pending state cleared. Otherwise permission is requested
     * with type as request code, after a rationale dialog when the platform asks for one, and
     * onRequestPermissionsResult resumes with pendingIndex.
     */
    private void checkStoragePermissionThenSet(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals type here and serves as the request
                                        // code.
                                        ActivityCompat.requestPermissions(Audio59280.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // The type here is the context menu group: 1 ringtone, 2 notification, 3 alarm
            switch (type) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks that external storage is mounted, the list and item exist, the item is not a live
     * stream and, for ringtones, that the device has telephony; then hands item, folder and type
     * to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int trackNumber, int type) {
        boolean available = "mounted".equals(Environment.getExternalStorageState());
        if (available) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackNumber) ?
                        playlist.getItem(trackNumber) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds "title (artist, album, year)" and skips empty parts. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". The URL follows after a space when
     * shareable. An empty title falls back to the URL alone. A nonempty result is wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying;
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                final boolean byArtist = (audioItem.artist != null &&
                        audioItem.artist.length() > 0);
                final boolean byAlbum = (audioItem.album != null &&
                        audioItem.album.length() > 0);
                final boolean byYear = (audioItem.year != null &&
                        audioItem.year.length() > 0);

                // Another example: no artist, album B and year 2001 give Song (B, 2001).
                if (byArtist || byAlbum || byYear) {
                    nowPlaying += " (";
                    if (byArtist) {
                        nowPlaying += (audioItem.artist);
                        if (byAlbum) nowPlaying += (", " + audioItem.album);
                        if (byYear) nowPlaying += (", " + audioItem.year);
                    } else if (byAlbum) {
                        nowPlaying += (audioItem.album);
                        if (byYear) nowPlaying += (", " + audioItem.year);
                    } else if (byYear) {
                        nowPlaying += (audioItem.year);
                    }
                    nowPlaying += ")";
                }

                if (audioItem.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            } else {
                nowPlaying = (audioItem.url != null && audioItem.url.length() > 0) ?
                        audioItem.url : "";
            }
        } else {
            nowPlaying = "";
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Shows the current playlist: creates the adapter on first use, otherwise swaps its list, then
     * scrolls to the listIndex saved by savePlaybackState, or 0 when none was saved.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new TrackListAdapter(this, Audio59280.this,
                        Audio59280.this, playlist, R.layout.audio_list_row_audio59280));
            } else {
                final TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }

            // A pending player sync is consumed here; the flag is cleared whether or not a track
            // starts.
            if (needsPlayerSync && playlist != null && audioService != null) {
                final boolean same = playlist.matches(audioService.getPlaylist());

                // Start the first track when the player is idle or paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }

                needsPlayerSync = false;
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and reports whether anything
     * changed. It is started on cache connection and cancelled in onStop; the loop checks
     * isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields directly from its background
         * thread.
         */
        Audio59280 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            final AudioCacheService cacheService = activity.cacheService;
            // Without a list or a cache service nothing is done and false is returned.
            if (activity.playlist != null && cacheService != null) {
                boolean storageAvailable = CacheSettings.isCachingEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(current);
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A cached entry is disabled when caching is off or its file is
                                // gone; for example with caching turned off every enabled cached
                                // track is disabled.
                                if (cacheItem.enabled && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                    cacheService.setEnabled(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries download only with auto download on; playing or
                                // streaming entries that are not this list's current track are
                                // reset to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This list's current track is marked from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; any other state leaves it
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the disabling check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (cacheService.isCached(url) && cacheService.getItem(url).enabled
                                    && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                cacheService.setEnabled(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
