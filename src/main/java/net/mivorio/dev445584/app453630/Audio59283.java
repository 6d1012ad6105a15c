/*
 * Runs a music-player screen: it lists one playlist in a RecyclerView, sends intents to
 * AudioService to play, pause, seek and skip, and gets playback state back through local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio59283_PlaylistManager, which hands it over through its static current-playlist slot and
 * reports the result by broadcast. onStart binds AudioService and AudioCacheService and registers
 * the three receivers, and onStop saves the playlist and undoes all of that, so each visible
 * period starts with a fresh connection. Shuffle and repeat modes are kept in shared preferences,
 * where each load method looks first. Track context-menu actions such as setting a ringtone pass
 * through a write-settings check and then a storage-permission check, with the pending request
 * code and track index held in fields between those callbacks.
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
import java.util.concurrent.TimeUnit;

/**
 * Music Player Audio59283
 */
public class Audio59283 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {
    // Action bar title
    private final static int ACTIVITY_TITLE = R.string.Audio59283_activity_title;

    // Slug to uniquely identify playlist among the various playlists
    private final static String PLAYLIST_SLUG = "Audio59283/playlist_453630_445584_59283";

    private static boolean enabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" key on each call.
     */
    private static MivorioActivity.ParentChecker appHelper = new ParentChecker();
    /**
     * Holds the last swatch color that onToolbarSwatchReady accepted, meaning any value other than
     * -1. The same method then paints the music-controls layout's background with it.
     */
    private int toolbarColor;

    /**
     * Passed to AudioColors-style helper AppColors.getName to build the fallback share text
     * "listening to" plus a name, when no track text is available.
     */
    int accentIconId = -1; // -1 until resolved in onCreate()

    // Whether the playlist is loaded and expanded by the Playlist Manager
    // instead of being built directly from the resources.
    private boolean playlistExpandable;

    /**
     * Built in onCreate with no null check on the view lookup, so the audio_main layout must
     * contain R.id.recycler. playTrack and several receivers call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState stores this manager's first fully visible row under "listIndex", and
     * setupPlaylistView scrolls back to that row, so the list position survives leaving the
     * screen.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A new task is created each time the cache service connects. onStop cancels it and sets the
     * field to null, and the background loop checks isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, whichever runs first with both a playlist and a bound service (the service
     * connection or setupPlaylistView) starts track 0 and clears the flag. onCreate resets it to
     * false.
     */
    private boolean pendingAutoplay;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu. It is set when
     * the resource playlist is expandable, and it is saved across recreation so a restored screen
     * keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records that startRefreshAnimation was called before the options menu existed.
     * onCreateOptionsMenu replays the call once refreshMenuItem is found, and stopRefreshAnimation
     * clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Null whenever the refresh entry was removed or the menu is not created yet. The spinner is
     * shown by giving this item the refresh_progress action view and hidden by clearing that view.
     */
    private MenuItem refreshMenuItem;

    /**
     * These two ids drive the managed-dialog calls: showDialog(GET_TRACK_INFO) starts the fetch in
     * onPrepareDialog, and the fetch result ends in showDialog(SHOW_TRACK_INFO).
     */
    final static int SHOW_TRACK_INFO = 2;
    final static int GET_TRACK_INFO = 3;

    /**
     * The cache service connection passes this name to setCacheFile before the sync task starts,
     * so the task reads entries from this file.
     */
    final static String CACHE_FILENAME = "Audio59283_cache.dat";

    // Permission request codes
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Used only as the startActivityForResult code for the system write-settings screen. It is set
     * apart from codes 1 to 3, which serve as both permission request codes and values of
     * pendingRequestCode.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private final static int MENU_GROUP_RINGTONE = 1;
    /**
     * The id of each context-menu item is the track position, so onContextItemSelected picks the
     * action from the group id and the track from the item id.
     */
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_PLAY_LATER = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_NOW = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_DISABLE = 18;
    private final static int MENU_GROUP_DELETE = 19;

    /**
     * The text most recently passed to setTrackTitle, kept even when the title view is missing. It
     * is saved in the instance state and compared with R.string.no_track to decide when a stopped
     * player hides its status.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and set to null in onDestroy. onServiceDisconnected only clears
     * serviceBound, so code guards on this field being non-null, not on the bound flag.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onStart checks it so a second bind is not issued
     * while a first is still pending, and onStop unbinds when either this flag or serviceBound is
     * set.
     */
    private boolean serviceBinding = false;
    /**
     * The list shown by the adapter. After the service connects it may be the very object the
     * service holds, so moving its index or changing its modes also affects the service.
     */
    private Playlist playlist;
    /**
     * Each of these flags gates both adding its entry in onCreateTrackContextMenu and acting on
     * that entry in onContextItemSelected, so a disabled entry cannot run even if it was built
     * earlier.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses whether onCreateOptionsMenu keeps the share action, always shown in the bar, or
     * removes it.
     */
    private boolean shareMenuShown = true;
    private AudioCacheService cacheService;
    /**
     * onStart assigns the return value of bindService here, so a bind that fails leaves it false
     * and is tried again on the next onStart. The connection callback sets it true again.
     */
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace the visible text and do not
     * queue several toasts.
     */
    private Toast toast = null;
    /**
     * Together with pendingTrackIndex this carries a ringtone, notification or alarm request
     * across the permission dialog, the system settings screen and the permission result. -1 means
     * no request is pending, and both fields are always cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * These views are looked up lazily and cached. onStop sets trackTitleView and seekBar to null,
     * and playTrack sets trackTitleView to null, which makes the next updateProgressUi copy the
     * service's now-playing text into the title again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * tintColor colors the transport buttons, time labels and active mode indicators.
     * activeTintColor is derived from it by applyToolbarColors and marks an inactive shuffle or
     * repeat indicator.
     */
    private int tintColor = 0xdfffffff;
    private int activeTintColor = 0xdfffffff;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so each is registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Rotation of the default display, read in onCreate. It stays -1 when the window manager gives
     * no display.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. It reconciles this screen's playlist with the one the service
     * already holds, then updates progress, the paused blink and the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in a referenced holder, so the cast and get() give
            // the service object directly without any IPC.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
            // service was already playing.
            updateProgressUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: the service holds a non-empty list that matches ours, so we adopt its
            // copy and share its index and state; the service holds no list or an empty one, so it
            // is given ours; or it holds a different non-empty list, which is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                // Get the current playlist from the audio service, if any
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // startPosition 0 and auto-play off are reset each time a playlist is
                        // handed over, in this file's connection, play and rebinding code alike.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter switches to the service's copy too, so its rows show the
                        // service's current track and state.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Bind the current playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play if first start
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }

            // The indicators use loadShuffleMode and loadRepeatMode, so preferences take priority
            // over anything the service reports.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label. blinkVisible starts false, so the first tick
            // hides the label, the second shows it, and so on. The Playing, Stopped and Preparing
            // cases stop the timer and force the label visible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The text is stored in statusText before the view is checked, so it is saved in the instance
     * state even when the controls layout could not be inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private CacheStore cacheInfo;
    private boolean blinkVisible = false;

    /**
     * Connection to AudioCacheService. On connect it sets the cache file and then starts
     * CacheSyncTask, which reads activity.cacheService, so this field must be set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            cacheService.setCacheFile(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio59283.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheInfo is cleared with the service so nothing keeps data from a cache that is
            // gone.
            cacheService = null;
            cacheInfo = null;
        }
    };

    /**
     * Delegates to the shared static checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    /**
     * The common guard for seeking, skipping and receiving service broadcasts. It is true only
     * when the service and the playlist both exist and matches reports the service's list as this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the share text. The title is followed by whichever of artist, album and year are
     * non-empty, in that order, in parentheses, then the url if it is shareable. For example,
     * "Song", "Ann" and "1999" give "Song (Ann, 1999)".
     */
    private String buildListeningText(AudioItem audioItem) {
        // The locals genre, composer and artist hold the item's artist, album and year fields. The
        // branches below write them in that order, with ", " only between present parts.
        String trackDesc;
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                boolean hasGenre = false;
                boolean hasComposer = false;
                boolean hasArtist = false;
                String genre = audioItem.artist;
                if (genre != null && genre.length() > 0) {
                    hasGenre = true;
                }

                String composer = audioItem.album;
                if (composer != null && composer.length() > 0) {
                    hasComposer = true;
                }

                String artist = audioItem.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                // Worked example: title "Song" with only an album "Best" gives "Song (Best)"; with
                // no artist, album or year, no parentheses are added at all.
                if (hasGenre || hasComposer || hasArtist) {
                    track += " (";

                    if (hasGenre) {
                        track += genre;

                        if (hasComposer) {
                            track += ", " + composer;
                        }

                        if (hasArtist) {
                            track += ", " + artist;
                        }
                    }
                    else if (hasComposer) {
                        track += composer;

                        if (hasArtist) {
                            track += ", " + artist;
                        }
                    }
                    else if (hasArtist) {
                        track += artist;
                    }
                    track += ")";
                }

                // Need url?
                if (audioItem.isUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += audioItem.url;
                }
                trackDesc = track;
            }
            else {
                // No track name, only url
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    trackDesc = audioItem.url;
                }
                else {
                    trackDesc = "";
                }
            }
        }
        else {
            trackDesc = "";
        }

        // An empty description stays empty and is not wrapped in R.string.listening_to, so callers
        // can see the empty string and fall back to the app-name text.
        return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
    }

    /**
     * Stores the request in the pending fields before anything else, because the rationale dialog
     * and onRequestPermissionsResult read them from there. If the permission is already granted,
     * the matching setAsSound runs at once and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the request continues in the dialog callbacks.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    // The positive button reads pendingRequestCode as it stands at click time, not
                    // the parameter value, so a request replaced before the click asks with the
                    // newer code.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio59283.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new PermissionDialogCancelListener());
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Callback method is onRequestPermissionsResult()
            }
        }
        else {
            // Direct dispatch when the storage permission is already held. A code outside 1 to 3
            // does nothing here, but still clears the pending fields below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. A cancel by
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the pending request when the dialog is dismissed without a button press, the same as
     * the negative button, so a later settings result cannot resume it.
     */
    private class PermissionDialogCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The analytics title comes from the same string resource as the toolbar title set in
     * onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(ACTIVITY_TITLE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of parent activities come from the string array resource
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager service to read "Audio59283_playlist.json" no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // The playlist manager will send a broadcast with results.
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.action.LOAD", null, this,
                Audio59283_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59283_playlist.json");
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The positive button opens the system write-settings screen for this package through
     * REQUEST_WRITE_SETTINGS. The pending fields stay set, so onActivityResult can go on to the
     * storage request once canWriteSettings becomes true.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new PermissionDialogCancelListener());
    }

    /**
     * Builds an empty shell playlist with the current modes and this class as owner, and places it
     * in the manager's static slot before the intent is sent. The manager fills it from the four
     * resource arrays, saves it to the JSON file and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59283_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_SLUG;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();

        playlistExpander.ownerClassName = getClass().getName();

        // Assign the playlist to the expander
        Audio59283_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The four resource ids must name arrays of the same track order. The manager reads file,
        // title, description and type by position, as addTracks does in onCreate.
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio59283_track_files);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio59283_track_titles);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59283_track_descriptions);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio59283_track_types);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59283_playlist.json");
        // Because the manager saves after expanding, the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist, while the LOADED branch does.
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the menu item does not exist yet, the request is only remembered in
     * startProgressWhenReady, which onCreateOptionsMenu checks after it finds the refresh item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears startProgressWhenReady even without a menu item, so a stop that comes before the menu
     * cancels a start request still waiting.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so the check passes
     * there; from 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true when there is no TelephonyManager, or when the phone type is anything other
     * than PHONE_TYPE_NONE. It is false only for devices reporting PHONE_TYPE_NONE, and that case
     * hides the ringtone entry and makes setAsSound refuse ringtones.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks up the seek bar again on every call and enables it only while this playlist is the
     * service's. When the player is prepared it sets max to the duration, fills both time labels,
     * installs the seek listener and, while playing, schedules progressUpdater one second ahead.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                int position;
                int duration;
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is copied from the service only when the cached title view is
                    // null, which happens after playTrack or onStop, so broadcast-set titles are
                    // not overwritten on each refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00" and is never passed to the
                    // formatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(timeFormatFor(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(timeFormatFor(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags act. They seek the service only when this playlist is playing,
                // but the current-time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only seek if this playlist is playing.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(timeFormatFor(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause appears only when playing is true and this
     * playlist is the service's, so a different list playing in the service still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show "pause" if this playlist is playing.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // A color of -1 takes the tint from the toolbar theme.
    private void applyToolbarColors(int color) {
        // For -1 the tint comes from the toolbar theme's text color. If that theme attribute does
        // not resolve, tintColor keeps its earlier value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            tintColor = color;
        }
        // activeTintColor falls back to tintColor when there is no toolbar theme. Otherwise it is
        // the theme's inactive variant of tintColor, used by the shuffle and repeat indicators.
        activeTintColor = tintColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Both time setters find their view once and then reuse it. Nothing resets timeTotalView or
     * timeCurrentView, unlike the title view and seek bar.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Every position and duration from the service, and every seek-bar progress from the user,
     * goes through this one formatter.
     */
    private String timeFormatFor(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing. It reads the cached
     * seek bar, so once onStop sets that field to null the chain ends at its next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(timeFormatFor(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gives the audio_main layout, which holds the recycler, the music_controls stub and the ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires buttons and the list, restores saved dialog and menu state,
     * then either asks the playlist manager for the list or builds it from resources. The
     * manager's answer arrives by broadcast only after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(ACTIVITY_TITLE);

        // With View.NO_ID the inflated root keeps the id from the music_controls layout, not the
        // stub's id. If inflation gives no view, the stub is hidden so no empty space is left.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                // Hide the controls if unable to find the layout.
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button uses this activity as its click listener, and onClick
        // tells them apart by view id.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentIconId == -1) {
            accentIconId = AppColors.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState exactly, including
        // "LastBad7Html". A non-null saved pendingItem means a track-info fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoplay = false;

        // If the manager is already loading or expanding, no new request is made and the running
        // one reports by broadcast. Otherwise an expandable playlist goes through loadPlaylist and
        // a fixed one is built and shown right away.
        if (!Audio59283_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio59283_track_types, R.array.Audio59283_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a stale playlist unless track info is being shown or fetched.
                // The playlist manager will send a broadcast with results.
                boolean acceptStale = false;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    acceptStale = true;
                }

                // The one-day limit is 86,400,000 milliseconds. While track info is shown or being
                // fetched, the age limit is 0 instead.
                loadPlaylist(acceptStale ? TimeUnit.DAYS.toMillis(1) : 0);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = PLAYLIST_SLUG;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio59283_track_files,
                        R.array.Audio59283_track_titles, R.array.Audio59283_track_descriptions,
                        R.array.Audio59283_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();

                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                setupPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are worked out from the resource arrays. On recreation
            // the values restored above are kept, because the manager is still busy with the
            // earlier request.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio59283_track_types, R.array.Audio59283_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio59283_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the tint from the toolbar theme. onToolbarSwatchReady later applies the
        // swatch's tint in its place.
        applyToolbarColors(-1);
    }

    /**
     * Negative positions are ignored, so a click with no row behind it does nothing.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Modifies the AudioService to play the track.
     *
     * @param position Position of track in array
     */
    private void playTrack(int position) {
        TrackListAdapter adapter;
        AudioItem audioItem;
        Intent intent;

        // The playlist's current index moves even when the service is not bound, so the list shows
        // the choice although nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, not from the playlist, so the adapter must be showing
        // the same playlist for the index to agree.
        adapter = (TrackListAdapter) recyclerView
                .getAdapter();
        audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        // Playback needs both an item and a connected service. The service gets this playlist,
        // then a play intent carrying TRACK_INDEX; without a service the click only moves the
        // index.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces updateProgressUi to copy the new now-playing text into the title.
            trackTitleView = null;

            // The play intent is also the bind intent here, and serviceBinding stops onStart from
            // binding a second time.
            if (!serviceBound) {
                // Need to bind
                serviceBinding = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updateProgressUi();
            }
        }
    }

    /**
     * Builds entries only for a valid index. The header is the track title, with a track-info
     * entry, or the generic title when no item is found. The ringtone entry also needs
     * isNotGsmPhone to be true.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isNotGsmPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not a track entry and goes to the superclass. An unknown group returns
     * the superclass result directly. Each listed group reports handled even when its guard did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        boolean handledItem;

        if (position != -1) {
            // A context menu item was chosen.
            switch (item.getGroupId()) {
                // Shares the track's listening text through a chooser-style ACTION_SEND. When the
                // text is empty, the app name from AppColors goes in its place.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String track = buildListeningText(audioItem);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to, AppColors.getName(this, accentIconId));
                                }
                                // Let the user decide what to do with the audio info.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, track);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Ringtone, notification and alarm each first ensure write-settings access, then
                // storage permission, and then setAsSound. If write settings is missing,
                // onActivityResult picks the chain up again.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            // NOTE: requestStoragePermission will be called after the write settings permission is granted.
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                        else {
                            // NOTE: requestStoragePermission will be called after the write settings permission is granted.
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                        else {
                            // NOTE: requestStoragePermission will be called after the write settings permission is granted.
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Records the item in pendingItem and opens the progress dialog. onPrepareDialog
                // for GET_TRACK_INFO then starts the matching info task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_NOW:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the track that is current in this playlist while the
                // service plays this playlist, so a menu on any other row does nothing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent2);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent2);
                    }
                    break;
                // For the current track of the playing list, the service seeks to 0 and the item's
                // cache limit is set to 0. For other tracks only the cache limit changes, and only
                // with a bound cache service. The rows are redrawn whenever either branch acts.
                case MENU_GROUP_DISABLE:
                    if (audioService != null && playlist != null) {
                        // If the current track is playing, clear it
                        boolean resetAudioServ = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        boolean updateList = false;
                        if (resetAudioServ) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setLimit(playlist.getUri(position), 0);
                            }
                            updateList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setLimit(playlist.getUri(position), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            // Update the indicator
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Only cacheable, non-live items are downloaded. A bound cache service is called
                // directly; otherwise an intent starts AudioCacheService with auto-play off.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url,
                                        false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev445584.app453630.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Same as download, except auto-play is true, so the track plays once its download
                // finishes.
                case MENU_GROUP_PLAY_LATER:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Play the track as soon as it is downloaded
                            if (cacheService != null) {
                                cacheService.download(audioItem.url,
                                        false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev445584.app453630.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev445584.app453630.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev445584.app453630.extra.FROM_URI",
                                        audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; unlike download and delete
                // there is no intent fallback.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handledItem = true;
        }
        else {
            // Not a context menu item
            handledItem = super.onContextItemSelected(item);
        }

        return handledItem;
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value. Every caller in this file passes one of the
     * three.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. It refuses live streams, and
     * refuses ringtones when isNotGsmPhone is false. Otherwise it hands the item, the playlist
     * folder and the type to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            Intent intent;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Not a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        int id;

        if (view != null) {
            id = view.getId();
            // Play resends the current playlist and its current index, or 0 with no playlist, with
            // PLAYER_TYPE 0. It does nothing until the service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While this playlist plays, previous and next are sent to the service. Otherwise
                // only the playlist cursor moves and the rows are redrawn; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Move to the previous track in the playlist.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Move to the next track in the playlist.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between only two modes; any mode other than
                // SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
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
    }

    /**
     * OFF uses the dimmer activeTintColor, while ONE_TRACK and ALL_TRACKS use tintColor. ONE_TRACK
     * also has its own repeat-one icon, so all three states look different.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(primaryColor);
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Retrieve the current repeat mode from the preferences, playlist, or service,
     * in that order, or Playlist.RepeatMode.OFF if none of those is defined.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Playlist.RepeatMode.valueOf throws IllegalArgumentException for a stored name that
            // is not a constant of the enum, so the stored string must be one written by
            // setRepeatMode.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                // Find the current repeat mode from the audio service
                repeatMode = audioService.getRepeatMode();
            }
            else {
                // Report repeat mode off
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Updates, in order, the connected service, the shown playlist, the indicator and the
     * "REPEAT_MODE" preference. loadRepeatMode reads the preference first, so writing it is what
     * keeps the mode across restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Change the repeat mode in the connected player, if any.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev445584.app453630.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next loadRepeatMode, even in a new activity,
                // sees the value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints and keeps whatever drawable the button shows. SEQUENTIAL and any other
     * mode reset the shuffle icon with the dimmer tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Writes to this activity's own preferences, a different file from the shared "AudioActivity"
     * preferences used for modes. A list with no fully visible row stores 0.
     */
    private void savePlaybackState() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
            if (myPrefs != null) {
                SharedPreferences.Editor editor = myPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are saved only when a playlist exists;
                        // the list index is saved in every case.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so scroll and row views are
     * kept. It then restores the saved scroll index and, if requested, starts auto-play.
     */
    private void setupPlaylistView() {
        TrackListAdapter adapter;
        int position;
        SharedPreferences myPrefs;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                adapter = new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio59283);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (TrackListAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore position
            myPrefs = getPreferences(MODE_PRIVATE);
            if (myPrefs != null) {
                position = myPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (pendingAutoplay && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or when it is paused on a
                // different list, because && binds tighter than ||; a paused service on this same
                // list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    /**
     * Keeps or removes the share and refresh actions according to the flags. Finding the refresh
     * item here lets a refresh animation requested earlier start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem;

        if (shareMenuShown) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Remember this action button to show/hide the process
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            menuItem = null;
            refreshMenuItem = menuItem;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry for the current shuffle and
     * repeat modes, so the marks follow changes made from the buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int whichItem;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    whichItem = R.id.shuffle_mode_off;
                }
                else {
                    whichItem = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(whichItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int whichItem;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        whichItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        whichItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichItem = R.id.repeat_mode_all;
                        break;
                    default:
                        whichItem = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(whichItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads "PLAYLIST_MODE" and defaults to SEQUENTIAL. As with the repeat mode, a stored name
     * that is not a constant of the enum makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // Get the playlist mode from the audio service
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // Report shuffle mode off, if audio service was not started or the playlist was not loaded yet
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets and, for SHUFFLE, reorders the shown playlist, then gives the service's list the same
     * mode. The indicator and the "PLAYLIST_MODE" preference are updated after both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            // Reshuffle the service playlist, unless it matches the shown playlist
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no shown playlist, or when
                // hasSameOrder reports the two orders differ.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev445584.app453630.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle items leave done false, so they also reach the superclass. Repeat items change the
     * mode only when a playlist exists, and otherwise fall through to the superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.refresh:
                // Save the list state, then ask the manager to expand the playlist again
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            // Prefers the service's now-playing text, unless it is R.string.no_track, with the
            // item url added for url items. Without a prepared service it uses the playlist's
            // current item, and finally falls back to the app-name text.
            case R.id.share:
                String track = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = buildListeningText(playlist.getCurrentItem());
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to,
                            AppColors.getName(this, accentIconId));
                }
                // Let the user decide what to do with the audio info.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                done = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent2);
                }
                done = true;
                break;

            // This entry only shows the no-current-track toast; it never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            default:
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Dialogs are built once per id and then reused. refreshTrackInfoState and the info paths call
     * removeDialog so the next showDialog builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // fields and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear showingTrackInfo, so the flag saved on rotation
                        // tells whether to show the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the running info task with
                                // interruption and forgets the pending item. The dialog is removed
                                // only when a task was running.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GET_TRACK_INFO);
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
     * The dialog's field values are kept as strings so onSaveInstanceState can save them and
     * onPrepareDialog can show them again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Called on every showDialog. For SHOW_TRACK_INFO it fills five sections. A null or empty
     * value hides that section's heading, divider and text, and the title falls back to
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        boolean visible;
        TextView titleView;
        View trackInfoHeading;
        View trackInfoLine;
        TextView trackInfoText;
        if (id == SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleView
                                .setText(trackInfoTitle);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                visible = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (visible) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (visible) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (visible) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (visible) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (visible) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout. trackInfoScrollY is 0 for
                        // freshly fetched info and holds the saved offset after recreation.
                        final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));

                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Fetch the stream metadata unless the last fetch for this url failed.
                    boolean reload = hasNewHtml(audioItem.url);

                    if (reload) {
                        pendingItem = audioItem;
                        MetadataFetchTask icyTask = new MetadataFetchTask(new Audio59283_StreamInfoCallback(this, audioItem));
                        infoTask = icyTask;
                        icyTask.execute(new String[]{audioItem.url});
                    }
                    else {
                        handler.post(new Audio59283_StreamInfoFallback(this, audioItem));
                    }
                }
                else {
                    pendingItem = audioItem;
                    TrackInfoListener trackInfoCallback = new Audio59283_TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                        infoTask = task;

                        try {
                            String assetPath = audioItem.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                // The asset path is prefixed with the playlist folder when it has
                                // one: folder "music" with url "a.mp3" opens "music/a.mp3".
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task state is cleared and the
                            // same fallback used for live streams shows what the item itself
                            // carries.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio59283_StreamInfoFallback(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            }
            else {
                // With no pending item, for example after a restore without one, the progress
                // dialog is removed in a posted runnable instead of during its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * pendingItem is the item whose info is being fetched. infoTask is the running loader,
     * cancelled by the progress dialog and by onDestroy. lastBadHtml is volatile because
     * hasNewHtml can be called from info callbacks running off the main thread.
     */
    AudioItem pendingItem;
    TrackInfoLoader infoTask;
    volatile String lastBadHtml;

    /**
     * Scroll offset is stored only while the info dialog is showing. All text fields and menu
     * flags are written on every save, so onCreate can read them back without checking.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        View view;
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    // Only save this if it is visible.
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restoring is done in onCreate from the same Bundle, so this override only calls the
     * superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. A null url always gives false,
     * so no metadata fetch starts for it.
     */
    private boolean hasNewHtml(String badUrl) {
        boolean reload = false;
        if (badUrl != null) {
            if (!badUrl.equals(lastBadHtml)) {
                reload = true;
            }
        }
        return reload;
    }

    /** The dialog shows the new fields from the top. */
    void showTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Dropping the dialog makes the next showDialog(SHOW_TRACK_INFO) inflate a new view, so fields
     * from an earlier track are not kept.
     */
    void refreshTrackInfoState() {
        removeDialog(SHOW_TRACK_INFO);
    }

    /**
     * Clears the task state at once, then on the handler's thread removes the progress dialog,
     * fills the info fields from the item and the stream data, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO);

                    String desc = "";
                    String endl = System.getProperty("line.separator");
                    String streamTitle;
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        streamTitle = shoutcastInfo.getTitle();
                        if (streamTitle.length() > 0) {
                            // With a stream title the dialog title has two lines: the track title,
                            // a blank line, then the stream title.
                            trackInfoTitle = audioItem.title + endl + endl + streamTitle;
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // The stream section lists, one per line: online or offline from
                        // streamStatus, current and unique listeners, peak, maximum, and bitrate.
                        desc = ((shoutcastInfo.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                endl +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                endl +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                endl +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                endl +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        desc = "";
                    }
                    trackInfoShoutcast = desc;

                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);

                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Null and empty messages are ignored; others replace the text of the single reused toast and
     * show it again.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // Reads the player type, binds the audio and cache services unless they are already bound,
        // registers the three receivers, and refreshes the progress UI. onStop undoes each of
        // these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with BIND_AUTO_CREATE creates the service if it is not running, and
        // serviceBinding is set first so a repeat onStart does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev445584.app453630.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts. It acts on them only while this playlist is the service's.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerLocalReceiver(this, audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerLocalReceiver(this, ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerLocalReceiver(this, playlistReceiver, intentFilter);
            }
        }

        updateProgressUi();
    }

    /**
     * For an expandable playlist, refreshes the ad and then asks the manager again: an EXPANDED
     * status triggers a new expansion, and SAVED triggers a load no older than one day. Other
     * statuses cause no request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio59283_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    /**
     * Back from the write-settings screen, a granted permission resumes the storage request for
     * the pending track. A refusal clears the pending request, and the result is always passed on
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue with the storage permission request that was pending
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses pendingTrackIndex, not a value from the result, to choose the track. The pending fields
     * are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Drops every broadcast unless the service is playing this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent anIntent) {
            String action;
            String state;
            int position;
            AudioService.PlaybackState playbackState;
            RecyclerView.Adapter adapter;

            action = anIntent.getAction();

            // Only receive audio messages if the service works with
            // the same playlist as this activity.
            if (isPlayingThisPlaylist()) {

                if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                    state = anIntent
                            .getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                    anIntent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant; any
                    // other value makes valueOf throw.
                    playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Stopped resets the seek bar and time, shows play, stops the blink, and
                        // blanks the title unless it already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        case Playing:
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows play and starts the blinking current time. The other states
                        // stop the blink and make the label visible again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Preparing copies the new now-playing text, shows pause before sound
                        // starts, and resets progress to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws all rows, so each row's playing marker follows
                    // the service.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        position = anIntent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(timeFormatFor(position));
                    }
                }
                else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = anIntent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
                    if (newText == null || (newText.length() == 0)) {
                        setTrackTitle(getString(R.string.no_track));
                        return;
                    }
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    // Hide the status
                                    newText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(newText);
                }
                else if ("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                    String errorMessage = anIntent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
                    // Show the message in the status
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Saves the list position and current track each time the screen loses focus, and clears the
     * retained-instance flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Created during activity construction, so posted runnables run on the main thread, where
     * showTrackInfo and the info fallbacks touch dialogs.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running info task and drops the pending item and the service reference, so later
     * callbacks find nothing to update.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * A swatch color of -1 keeps the current controls background. The tint is applied in every
     * case, and -1 as tint means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tint) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops cached views
     * and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist unless the manager is already saving it
        if (playlistExpandable && !Audio59283_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Checking serviceBinding as well unbinds a bind that has not connected yet, and both
        // flags are reset for the next onStart.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Clearing these makes the next updateProgressUi look the views up again and ends the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, because the intent
     * carries only the file name and the manager reads the list from that slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.action.SAVE", null, this,
                Audio59283_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59283_playlist.json");
        Audio59283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track over to the new playlist and binds it to the service.
    private void bindPlaylistToService(Playlist newPlaylist) {
        // When the service holds a different object that matches, its current track is carried
        // over: the service's own index if it still points at the service's current item, or else
        // a search of the new list by item and then by url. Example: a service on item X at index
        // 2 whose X is at index 5 in the new list sets index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers pass the playlist field itself, already replaced by the new list. When
                // the service holds that same object, the index and playback state are already
                // shared and only the state copy and rebinding below run.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentId = servicePlaylist.getCurrentIndex();
                    if (currentId == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentId), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentId = newPlaylist.indexOf(serviceItem);
                            if (currentId == -1) {
                                // Try to match by url
                                currentId = newPlaylist.indexOfUri(serviceItem.url);
                            }
                        }
                        else {
                            currentId = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentId)) {
                        newPlaylist.setCurrentIndex(currentId);
                    }
                }
                // The new list takes the service's playback state whether or not the index was
                // carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces the shown one and is bound
     * to the service, a missing saved list starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent anIntent) {
            String action;
            action = anIntent.getAction();
            String statusString;
            PlaylistStatus status;

            if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the new playlist if it has none or the same one
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Modes are read before the playlist field changes, because both load methods fall
                // back to the current playlist's modes if preferences give nothing.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio59283_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Modify the returned playlist to match current modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    bindPlaylistToService(playlist);

                    setupPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A loaded list is saved straight back through the manager, unlike an expanded
                    // one, which the manager already saved.
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateProgressUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Tell the manager to start expanding the playlist.
                expandPlaylist();
            }
            else if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, but with no save, the auto-play on pause is not
                // restarted, and the spinner is stopped even when the manager had no playlist.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio59283_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Modify the returned playlist to match current mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    bindPlaylistToService(playlist);

                    setupPlaylistView();

                    // Update the mode indicators
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Cancel the action bar button
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No op
            }
            else if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect, stopping the refresh spinner.
                statusString = anIntent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for the set-ringtone result and error broadcasts, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent anIntent) {
            String action;

            action = anIntent.getAction();
            if ("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent anIntent) {
        }

    }

    /**
     * Takes a local copy of the field because CacheSyncTask calls this from a background thread
     * while onServiceDisconnected may set the field to null. An empty or null url counts as not
     * cached.
     */
    private boolean cachedFileExists(String url) {
        final AudioCacheService cacheService = this.cacheService;
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Runs on a background thread over the whole playlist. It disables cache entries whose files
     * are missing, queues auto-downloads, and moves playing, streaming or paused markers to the
     * service's current track. It returns whether any entry changed, so onPostExecute redraws only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio59283 activity;

        @Override
        protected final Object doInBackground(Object[] dummy) {
            boolean hasChange;
            // The service is read once into a local, so the whole pass uses one object even if the
            // field is set to null meanwhile.
            final AudioCacheService cacheService = activity.cacheService;

            if (activity.playlist != null &&
                    cacheService != null) {
                // Update the cached state of all items in the playlist.
                boolean sync = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean playThisList = activity.playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands for the
                    // current item, so no row of this list is treated as current.
                    AudioItem currentItem = playThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    hasChange = false;
                    for (int pos = 0; pos < playlistSize && !isCancelled(); pos++) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String itemId = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (cacheService.isCached(itemId)) {
                                CacheItem cacheItem = cacheService.getItem(itemId);
                                // Disable cache entries whose file is missing
                                if (cacheItem.enabled && !(sync && activity.cachedFileExists(itemId))) {
                                    cacheService.setEnabled(itemId, false);
                                    hasChange = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playThisList || !isCurrentItem)) {
                                    cacheService.putItem(itemId, CacheItem.CacheState.STOPPED);
                                    hasChange = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. Each write counts as a change, so the list redraws
                            // after every pass that finds a current track.
                            if (playThisList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putItem(itemId,
                                                CacheItem.CacheState.STREAMING);
                                        hasChange = true;
                                    }
                                    else {
                                        cacheService.putItem(itemId,
                                                CacheItem.CacheState.PLAYING);
                                        hasChange = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.putItem(itemId,
                                            CacheItem.CacheState.PAUSED);
                                    hasChange = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service, only the missing-file check runs; no
                    // download or playback marker is touched.
                    int playlistSize = activity.playlist.size();
                    hasChange = false;
                    for (int pos = 0; pos < playlistSize && !isCancelled(); pos++) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String itemId = audioItem.url;
                            if (cacheService.isCached(itemId) && cacheService.getItem(itemId).enabled
                                    && !(sync && activity.cachedFileExists(itemId))) {
                                cacheService.setEnabled(itemId, false);
                                hasChange = true;
                            }
                        }
                    }
                }
            }
            else {
                hasChange = false;
            }

            return new Boolean(hasChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objIn) {
            Boolean result;

            result = (Boolean) objIn;

            // A cancelled task or an unchanged result leaves the list alone; otherwise every row
            // redraws to show the new cache states.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Inform all list items to update of a state change
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


    }
}
