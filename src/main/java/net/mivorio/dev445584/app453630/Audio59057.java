/*
 * Shows a fixed set of audio tracks as a list with toolbar transport controls, and drives playback
 * through a bound playback service and downloads through a bound cache service. The playlist is
 * either built in place from resource arrays or, when those arrays call for expansion, loaded,
 * expanded and saved by a playlist manager service. That service's results arrive as local
 * broadcasts and are passed on to the playback service. User actions become Intents or direct
 * calls on the two services, and playback broadcasts flow back to the title, seek bar and buttons.
 * Bindings and receivers exist only between onStart and onStop, so service fields may be null.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * <p/>
 * Displays a list of Playable items from which the user may select an item for playback.
 */
public class Audio59057 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Context-menu group ids. onCreateTrackContextMenu adds every entry with one of these as its
     * group and the track index as its item id, and onContextItemSelected switches on the group to
     * pick the action.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_TRACK_CACHE_AND_PLAY = 11;
    private static final int MENU_TRACK_CACHE_DOWNLOAD = 12;
    private static final int MENU_TRACK_CACHE_CANCEL = 13;
    private static final int MENU_TRACK_PLAY = 14;
    private static final int MENU_TRACK_SHUFFLE_PLAY = 15;
    private static final int MENU_TRACK_PAUSE = 16;
    private static final int MENU_TRACK_STOP = 17;
    private static final int MENU_TRACK_REWIND = 18;
    private static final int MENU_TRACK_CACHE_DELETE = 19;
    /**
     * Request codes for the storage permission request. They come back unchanged in
     * onRequestPermissionsResult, and requestWriteStoragePermission maps them to a RingtoneManager
     * type. They share numbers with the menu groups, but the two sets are never compared with each
     * other.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Ids for the managed dialogs built by onCreateDialog and filled or started each time by
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, which onActivityResult matches to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_SETTINGS = 50;
    private static boolean verbose = true;
    /**
     * Shared by every instance, because the field is static. isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The value -1 means not yet resolved. onCreate fills it from AppColors, and the share paths
     * pass it to AppColors.getName to build the default text.
     */
    int fallbackBrand = -1;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. It can therefore still hold the
     * last reference after an unbind, so callers that need a live connection also check the bound
     * flags.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection arrives, and cleared on disconnect and in onStop. When it is
     * null, the download and delete actions fall back to starting the cache service with an
     * Intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set both from the return value of bindService in onStart and again in onServiceConnected, so
     * it is true while a bind is pending as well as while it is connected.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A new task is started on each cache connection and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private CacheStore cacheLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The track-info fields are filled by setTrackInfo, read by onPrepareDialog, and written to
     * and restored from the saved-state bundle so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is non-null only while a lookup is pending, and
     * it is saved as a parcelable so a restored activity knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with item URLs by hasNewBadHtml, and carried across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Decided by Playlist.isExpandable from the track-type and track-file arrays. When true, the
     * playlist goes through the manager service for loading, expanding and saving. When false,
     * onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * onCreate clears it. The playback connection and refreshList start track 0 only while it is
     * true, and then clear it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * Mirrors the text last put in the title by setTitleText, so it can be saved and restored, and
     * so state changes can tell a real title from the no_track text.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshIndicator runs before the refresh menu item exists. onCreateOptionsMenu
     * then starts the spinner once the item has been inflated.
     */
    private boolean progressStartPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh action from the menu.
     */
    private boolean needRefreshAction;
    /**
     * The adapter attached here is assumed to be a TrackListAdapter wherever it is cast.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    /**
     * The value -1 means no request is pending. This field and the next hold the request code and
     * the track index while the user visits the settings screen or answers the permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * One toast is reused by showToast, so quick mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same constant and are replaced by applyToolbarColors. The
     * indicators use the dim colour when a mode is off and the highlight colour when it is on.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while the first connection has not arrived
     * yet. onStop treats a requested but unconnected bind as something to unbind.
     */
    private boolean serviceBindingRequested = false;
    /**
     * Feature switches for the context menu entries. Each one gates both adding its entry and
     * acting on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the toolbar share action stays in the options menu.
     */
    private boolean shareMenuItemEnabled = true;
    /**
     * Flipped on every blinker tick, so the current-time text alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread. Posts dialog work there from
     * lookup callbacks and from onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;    // screen rotation used in format of Display.getRotation()

    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the one the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is assumed to be a ServiceBinder, and the service is reached through its
            // service field's get().
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Draws the seek bar and the play or pause buttons from the service's current state
            // before any playlist changes are made.
            updateSeekBar();

            // A service that is already paused when the activity binds makes the time text blink
            // straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this activity's playlist from its start, without
                // starting playback.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays a matching playlist, the activity takes the
                    // service's instance instead. Both then share one current index and one player
                    // state, and the adapter is pointed at that instance. A non-matching playlist
                    // in the service is left alone.
                    if (playlist.matches(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }
                // A pending refresh starts the first track once a connection exists to play it.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from preferences after every connect.
            updateModeIndicators();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so audioService keeps the stale reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Each connect names the cache file and launches a fresh
     * CacheStatusTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            // The cache file must be set before the status task runs, because the task queries
            // cache entries straight away.
            audioCacheService.setCacheFile("Audio59057_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            // The task reads every piece of state through this field, so the field must be set
            // before execute.
            cacheStatusTask.activity = Audio59057.this;
            cacheStatusTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A lost cache connection also drops cacheLoader, so nothing keeps using the departed
            // service.
            audioCacheService = null;
            cacheLoader = null;
        }
    };
    /**
     * Each tick applies the current blinkVisible value and then flips it. With the value false at
     * the start, the first tick hides the time text and the second shows it. stopBlinking forces
     * the text visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the toolbar controls by view id. Play, pause and stop go to the playback service as
     * Intents. Previous and next either go to the service or only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands over this activity's playlist. It starts at the playlist's
                    // current index, or at 0 when there is no playlist, using player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    String action = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // The Intent targets the class of the bound service instance and carries that
                    // service's own pause action string.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local selection moves and the list is redrawn, so no
                // playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // A manual advance is passed, so the playlist can tell a user's skip from
                        // automatic progress.
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {

                // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on, so a
                // tap always switches to SEQUENTIAL from it.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows its
                // own toast.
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
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices are ignored, so a tap that matches no row does nothing.
        if (trackIndex >= 0) {

            playTrackAt(trackIndex);

            String action = getAnalyticsEventName();
            String label = getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu. The value -1 marks an
        // item this activity did not add, which goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs WRITE_SETTINGS on Android M and later, then
                    // storage access. Both request paths store the code and index in the pending
                    // fields so the flow can resume after the settings screen or the prompt.
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;

            case MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                    }
                }
                break;

            case MENU_SHARE:
                if (shareMenuEnabled) {
                    // The share text is built with formatNowPlaying. An item that yields no text
                    // falls back to listening_to with the app name. A missing item or playlist
                    // shows an error toast instead, and no chooser starts.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String title = formatNowPlaying(item2);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppColors.getName(this, fallbackBrand));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // Only the item is recorded here. Showing the progress dialog runs
                        // onPrepareDialog, which starts the actual lookup.
                        trackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_TRACK_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    // Only cacheable items that are not live streams are downloaded. The third
                    // argument of download matches the AUTOPLAY extra of the fallback Intent,
                    // which is true in this case and false for a plain download.
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.url, false, true);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item2.url);
                            intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MENU_TRACK_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.url, false, false);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item2.url);
                            intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_TRACK_CACHE_CANCEL:
                // Cancelling needs a bound cache service. There is no Intent fallback, so the
                // choice does nothing while the service is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                break;

            case MENU_TRACK_PLAY:
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_TRACK_SHUFFLE_PLAY:
                // The shuffle-play choice plays the chosen track just as MENU_TRACK_PLAY does.
                // Shuffling itself is handled by the playlist's own mode.
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_TRACK_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing. This keeps a menu on another row from touching playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case MENU_TRACK_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case MENU_TRACK_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // Rewinding the current track seeks the service to 0 and resets the cached
                    // limit. Any other row only has its cache limit reset, which needs the cache
                    // service. The list is redrawn only when one of these changes was made.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setLimit(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setLimit(playlist.getUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_TRACK_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            // A bound service deletes the entry directly. Otherwise a DELETE
                            // Intent with the item URL reaches the service.
                            audioCacheService.deleteItem(item2.url);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports handled, even when its feature flag left the action doing
        // nothing.
        return true;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index adds no entries, so the menu stays empty. Each entry carries the track
        // index as its item id for onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // Ringtone is offered only on devices with a phone radio. The other sound types
                // are offered on every device.
                if (isPhone()) {
                    menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio59057_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is asked of the shared checker under the "material"
        // key.
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void onActivityResult(int request, int resultCode, Intent data) {
        switch (request) {
            // Coming back from the write-settings screen, the permission is checked again. If it
            // is granted, the saved request moves on to the storage permission step. If not, the
            // pending pair is dropped. The base class sees every result either way.
            case REQUEST_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                        requestWriteStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }

        super.onActivityResult(request, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio59057_activity_title);

        // Audio controls go in the toolbar through a ViewStub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // Passing View.NO_ID leaves the inflated controls with their own root id, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields, so updatePlayPauseButtons can toggle them without
        // looking them up again.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Becomes true when saved state shows a lookup in flight or the info dialog open. It then
        // forces a load that ignores the saved playlist's age.
        boolean gettingTrackInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of its own bounds when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackBrand == -1) {
            fallbackBrand = AppColors.getDefaultColor(this);
        }

        // Restores the track-info dialog state, the title text and the menu flags saved by
        // onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager is not already loading, an expandable playlist is requested from it.
        // Otherwise the playlist is built here from the resource arrays and shown at once. While
        // the manager is loading, its broadcast will deliver the playlist later.
        if (!Audio59057_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio59057_track_types, R.array.Audio59057_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // After showing track info, load regardless of the saved playlist's age
                long freshness = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                // A freshness of 24 * 60 * 60 * 1000 is 86,400,000 ms, so a saved playlist up to
                // one day old is accepted. A freshness of 0 asks for a fresh load.
                loadPlaylist(freshness);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path, expand mode, modes and owner class are used by expandPlaylist, so
                // both routes describe the same playlist.
                expander.path = "Audio59057/playlist_453630_445584_59057";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio59057_track_files,
                        R.array.Audio59057_track_titles,
                        R.array.Audio59057_track_descriptions,
                        R.array.Audio59057_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // A fresh start still has to work out whether the playlist is expandable, so the
            // refresh action appears. A restored instance keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio59057_track_types,
                        R.array.Audio59057_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is already expanding gets the spinner shown. It stops when the
            // expanded or error broadcast arrives.
            if (Audio59057_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded in the format of Display.getRotation, as the field's own
            // comment states.
            lastRotation = display.getRotation();
        }

        // Passing -1 tells applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are built once and cached by id. removeDialog discards a dialog, so the
        // next showDialog builds it anew, and onPrepareDialog runs before every showing.
        switch (id) {
            case DIALOG_TRACK_INFO:
                Context context = this;

                // The inflated view is kept so onPrepareDialog can fill its fields each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later save does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the running lookup and removes the dialog. The next
                        // request then builds a fresh dialog and starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share action is pinned to the toolbar with its icon. When
        // it is disabled, the action is removed.
        if (shareMenuItemEnabled) {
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

        // The refresh item is kept in a field only when it stays in the menu.
        // startRefreshIndicator relies on that field, and a null value makes it defer through
        // progressStartPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                // Start progress after the action bar (re)loads.
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running when the activity dies is cancelled, and the service reference is
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen always reports that there is no current track to go to.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded playlist arrives.
                savePosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String title = "";
                // A prepared service supplies the now-playing text unless it is empty or equals
                // the no_track text. A URL item also appends its URL. Without a prepared service,
                // the activity's own current item is formatted instead. Empty text falls back to
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem trackMetadata = audioService.getCurrentItem();
                    if (trackMetadata != null && trackMetadata.isUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += trackMetadata.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppColors.getName(this, fallbackBrand));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        // The base class handles anything not marked handled, including the shuffle choices after
        // this method has applied them.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and current track are saved on every pause, for refreshList to
        // restore.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view1;

        // The info dialog shows each section's heading, rule and text only when that value is
        // non-empty, and hides all three otherwise. A missing title shows track_has_no_title
        // instead.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView;

                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.album_heading);
                    View view3 = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view3 != null) {
                            view3.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.year_heading);
                    View view4 = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view4 != null) {
                            view4.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view4 != null) {
                            view4.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    view1 = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setText(trackInfoDescription);
                            trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // new text. Without that, scrollTo would run against the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starting the lookup here ties it to the dialog being shown, whether from the menu or
            // from a restored instance.
            final AudioItem item1 = trackInfoItem;
            if (item1 != null) {
                if (item1.type.isLiveStream()) {
                    // Live streams report their metadata through the stream server
                    if (hasNewBadHtml(item1.url)) {
                        trackInfoItem = item1;
                        MetadataFetchTask listener = new MetadataFetchTask(new Audio59057_StreamInfoCallback(this, item1));
                        trackInfoTask = listener;
                        listener.execute(item1.url);
                    } else {
                        handler.post(new Audio59057_StreamInfoFallback(this, item1));
                    }
                } else {
                    trackInfoItem = item1;

                    TrackInfoListener resultReceiver = new Audio59057_TrackInfoListener(this, item1);

                    if (item1.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(resultReceiver);
                        trackInfoTask = task;
                        try {
                            String uri = item1.url;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. For example, folder "audio" and URL "a.mp3" open
                            // "audio/a.mp3".
                            String path = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio59057_TrackInfoFailure(this));
                            }
                        }
                    } else {
                        // Non-asset tracks are looked up from their URL.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(resultReceiver);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item1.url);
                    }
                }
            } else {
                if (handler != null) {
                    // With no item to look up, the progress dialog is removed and an error shown.
                    // Both run on a later main-loop pass, after this prepare call returns.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast toast = Toast.makeText(Audio59057.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The submenu entry that matches the stored mode is checked. An unknown repeat mode checks
        // the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item1 = submenu.findItem(id);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item1 = submenu.findItem(id);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // Only the first result is checked, because one permission is requested. The index
                // comes from the pending field set before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, granted or not, including codes handed
        // to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable playlist, the ad is refreshed and the manager's state
        // decides the next step. EXPANDED triggers a new expansion, and SAVED a load accepting up
        // to one day of age. Any other state does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio59057_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending. Its presence on restore marks that a
        // lookup was under way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // last known value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind carries a START action and player type 0. The requested flag stops repeated
        // starts from binding again before the first connection arrives.
        if (!serviceBound) {
            if (!serviceBindingRequested) {
                serviceBindingRequested = true;
                Intent intent = new Intent("net.mivorio.dev445584.app453630.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            // The flag takes the bindService result, so a failed bind leaves it false and the next
            // start tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once, and onStop unregisters it and clears it,
        // so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter =
                    new IntentFilter("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
            playbackFilter.addAction("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("net.mivorio.dev445584.app453630.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerLocalReceiver(this, audioServiceReceiver, playbackFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerLocalReceiver(this, setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerLocalReceiver(this, playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The seek bar is redrawn on each start. Before the service connects it only disables the
        // bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio59057_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected, so a connection
        // still in progress is released.
        if (serviceBound || serviceBindingRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these cached views makes the next update look them up again. A null titleView
        // also lets updateSeekBar rewrite the title from the service.
        titleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int c, int bodyTextColor) {
        // The value -1 means no swatch colour. Only a real colour repaints the controls'
        // background, but the text and icon colours are reapplied in every case.
        if (c != -1) {
            toolbarColor = c;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean canDoIt = true;

        // Before Android M, WRITE_SETTINGS is granted at install, so no check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDoIt = Settings.System.canWrite(this);
        }

        return canDoIt;
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59057_PlaylistManager.class);
        // An empty-track description of the playlist is published as the manager's current
        // playlist. The Intent passes the resource ids of the four arrays for the service to
        // expand from, the JSON file name, and a request to save afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio59057/playlist_453630_445584_59057";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio59057_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio59057_track_files);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio59057_track_titles);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59057_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio59057_track_types);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME",
                "Audio59057_playlist.json");
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshIndicator();
    }

    private boolean isPhone() {
        boolean phoneDevice;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // A device with no telephony service at all is treated as a phone. Only a
            // PHONE_TYPE_NONE answer rules it out.
            phoneDevice = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            phoneDevice = true;
        }
        return phoneDevice;
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean same;
        // False whenever either side is missing. Otherwise the answer is Playlist.matches, not
        // object identity.
        if (audioService != null && playlist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            same = playlist.matches(playingPlaylist);
        } else {
            same = false;
        }
        return same;
    }

    private void loadPlaylist(long freshness) {
        Intent loaderIntent = new Intent("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.action.LOAD", null,
                this, Audio59057_PlaylistManager.class);
        loaderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59057_playlist.json");
        // The freshness value is the maximum age in milliseconds that the manager accepts for the
        // saved file.
        loaderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(loaderIntent);
    }

    private void setCurrentTimeText(final String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    private String getTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types have names, and any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void applyToolbarColors(int bodyTextColor) {
        int toolbarTheme;
        // The value -1 takes the highlight colour from the toolbar theme's text colour. Any other
        // value is used as given. If the theme attribute does not resolve, the highlight colour
        // keeps its previous value.
        if (bodyTextColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            highlightColor = bodyTextColor;
        }

        // The dim colour defaults to the highlight colour and is replaced by the theme's inactive
        // variant of it when the theme resolves.
        dimColor = highlightColor;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView1 = (TextView) findViewById(R.id.track_title);
        if (textView1 != null) {
            textView1.setTextColor(highlightColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(highlightColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start dim. updateShuffleIndicator and updateRepeatIndicator raise
        // them to the highlight colour when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView2 = (TextView) findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(highlightColor);
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)". The URI is appended for linked items, and a nonempty result is wrapped in
     * listening_to. Without a title, the URI alone is used.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String years = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYears = years != null && years.length() > 0;
                // Only the parts present are listed. For example, with no artist, album "A" and
                // year "2000", the result is "Song (A, 2000)".
                if (hasArtist || hasAlbum || hasYears) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYears) {
                            title += ", " + years;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYears) {
                            title += ", " + years;
                        }
                    } else if (hasYears) {
                        title += years;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        }
        // An empty result is returned unwrapped, so callers can test its length and use their own
        // fallback.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this activity's own instance, nothing needs to be
                // matched, and only the player state is copied.
                Playlist.checkState();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A different playlist in the service that does not match is left in
                        // place, and the method returns without handing anything over.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, the item is
                    // looked up in the new playlist, first with indexOf and then by URL.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new playlist's selection as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so a paused or playing
                // track is drawn that way after the handover.
                newPlaylist.playerState = audioService.getState();
            }
            // The handover also happens when the service held no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        // The empty sentinel is treated like null. For a stream, the title gets two line
        // separators and then the stream's own title, and the stream section lists status,
        // listeners and bitrate.
        if (result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        result.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String temp = result.streamStatus != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            temp += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            temp += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
            temp += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
            temp += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = temp;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so those dialog sections stay hidden for
        // looked-up tracks.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Static entry points that take the activity as an argument, for callback objects created with
     * it.
     */
    static void showTrackInfo(Audio59057 audio, AudioItem item, ShoutcastInfo shoutcast) {
        audio.showTrackInfo(item, shoutcast);
    }

    static void resetLookupState(Audio59057 audio) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    /** The dialog shows the new fields from the top. */
    static void updateTrackInfoFields(Audio59057 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void dismissTrackInfoDialog(Audio59057 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // The task state is cleared at once, before the posted work runs, so a cancel arriving
        // meanwhile finds nothing to abort.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Runs on the main thread. It replaces the progress dialog with the info
                    // dialog, starts it scrolled to the top, and marks it showing for saved state.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The playlist's selection moves even when playback cannot start.
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing plays until refreshList has attached one.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing titleView makes updateSeekBar write the new now-playing title.
            titleView = null;
            // When not yet bound, the same Intent is used to bind, and the connection callback
            // then draws the seek bar.
            if (!serviceBound) {
                serviceBindingRequested = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTitleText(final String text) {
        // The text is kept even when no title view exists yet, so it can be saved and restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call and handed the new playlist on later calls,
            // so its row state stays in place.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new TrackListAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio59057));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The list scrolls back to the row saved by savePosition, or to row 0 when nothing
                // was saved.
                final int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean ok = playlist.matches(audioService.getPlaylist());

                // A pending refresh starts track 0 when the service is stopped, or when it is
                // paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !ok)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestId, final int index) {
        // The request is stored before the dialog opens, because onActivityResult resumes from
        // these fields after the settings screen.
        pendingPermissionRequest = requestId;
        pendingPermissionIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's package, and its
                                // result returns under REQUEST_SETTINGS.
                                intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than OK drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private void requestWriteStoragePermission(final int requestId, final int index) {
        pendingPermissionRequest = requestId;
        pendingPermissionIndex = index;

        // A granted permission acts at once and clears the pending pair. Otherwise a rationale
        // dialog or the system prompt follows, and onRequestPermissionsResult finishes the job
        // with the same code.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used, so the result maps back to the
                                        // same sound type.
                                        ActivityCompat.requestPermissions(Audio59057.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else {
            switch (requestId) {
                case PERMISSION_REQUEST_RINGTONE:
                    setMediaAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setMediaAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setMediaAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // Repeat and shuffle modes share this preferences file with their setters, and the name
        // stored there wins. The playlist, service and default fallbacks run only when the
        // preferences object is null.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String tip) {
        if (audioService != null) {
            // The new mode goes to the service, the local playlist, the indicator and the
            // preferences, in that order. Later reads therefore agree whether or not the service
            // is bound.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call straight after this sees
                // the new value.
                editor.commit();
            }
        }

        if (tip != null && tip.length() > 0) {
            showToast(tip);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String tip) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local playlist. The service's playlist is
            // reshuffled only when its order differs from the local one. A shared instance, or one
            // that already matches in order, is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (tip != null && tip.length() > 0) {
            showToast(tip);
        }
    }

    private void setMediaAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Without mounted external storage, no sound is set, and the toast names the sound type.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        if (mounted) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become sounds. Ringtones also need a phone device. Valid
                    // requests go to SetRingtoneService with the item, the playlist folder and the
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.action.SAVE", null, this, Audio59057_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59057_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE Intent
        // starts, because the Intent itself carries only the file name.
        Audio59057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and 0 when none is fully visible, together
            // with the player state and current track when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showPermissionDialog(final String text, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons, and it tells them apart by the which argument.
        // Dismissing the dialog in other ways goes to the cancel listener.
        AlertDialog alertDialog = builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text, and later calls only replace its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(final String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            // The refresh item's action view becomes a progress layout. Before the item exists,
            // the request is deferred through progressStartPending.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressStartPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Blinking stops only when the time view exists, and the view is left visible, whatever
        // phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean enable) {
        // Pause shows and play hides only when enable is true and the service is playing this
        // playlist. Every other case shows play.
        boolean same = enable && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (same) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (same) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle on keeps the current drawable and only switches it to the highlight
                // colour.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                // Unknown modes fall through to the OFF drawing.
                default:

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call. It is enabled only while the service
        // plays this playlist, and it is disabled otherwise.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values taken from
                    // getPosition map straight onto it. A position or duration of -1 shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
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
                        // While playing, positionUpdater is scheduled one second ahead and keeps
                        // rescheduling itself.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing.
                        // Otherwise the time text still follows the thumb.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // True when the URL differs from the last one known to have failed.
    boolean hasNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps that URI to.
     */
    private boolean hasCachedFile(String uri) {
        AudioCacheService service = audioCacheService;
        return service != null && uri != null && uri.length() > 0
                && new File(service.getPath(uri)).exists();
    }

    /**
     * Refreshes the bar and time text from the service, and reschedules itself every 1000 ms while
     * playing. The loop ends when playback stops or when onStop clears seekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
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
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Works in the background to reconcile stored cache entries with the playlist and the playback
     * state. It reports whether any entry changed, so the list is redrawn only when needed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio59057 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updatedAny;
            // Read once, so that onStop() clearing the field does not affect this pass.
            final AudioCacheService cacheService = activity.audioCacheService;

            if (activity.playlist != null && cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoCaching = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean same = activity.playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = same ? audioService.getCurrentItem() : AudioItem.empty();

                    int totalCount = activity.playlist.size();
                    updatedAny = false;
                    // The loop checks for cancellation before each item, so onStop can end a long
                    // pass early.
                    for (int index = 0; index < totalCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackItemId = item.url;
                            boolean thisIsTheCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(trackItemId)) {
                                CacheItem cacheItem = cacheService.getItem(trackItemId);
                                // An entry is disabled when it is still enabled but caching is off
                                // or its file is missing.
                                if (cacheItem.enabled && !(cachingEnabled && activity.hasCachedFile(trackItemId))) {
                                    cacheService.setEnabled(trackItemId, false);
                                    updatedAny = true;
                                }

                                CacheItem.CacheState trackStatus = cacheItem.state;
                                // With auto-download on, queued entries for cacheable non-live
                                // items are downloaded. Playing or streaming marks left on rows
                                // that are not current are reset to STOPPED.
                                if (autoCaching && trackStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((trackStatus == CacheItem.CacheState.PLAYING ||
                                        trackStatus == CacheItem.CacheState.STREAMING) && (!same || !thisIsTheCurrentItem)) {
                                    cacheService.putItem(trackItemId, CacheItem.CacheState.STOPPED);
                                    updatedAny = true;
                                }
                            }

                            // The current row's entry is set from the service's state, as
                            // STREAMING or PLAYING while playing and PAUSED while paused.
                            if (same && thisIsTheCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putItem(trackItemId, CacheItem.CacheState.STREAMING);
                                        updatedAny = true;
                                    } else {
                                        cacheService.putItem(trackItemId, CacheItem.CacheState.PLAYING);
                                        updatedAny = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putItem(trackItemId, CacheItem.CacheState.PAUSED);
                                    updatedAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the disabling pass runs.
                    int totalCount = activity.playlist.size();
                    updatedAny = false;
                    for (int index = 0; index < totalCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.url;
                            if (cacheService.isCached(key)
                                    && cacheService.getItem(key).enabled
                                    && !(cachingEnabled && activity.hasCachedFile(key))) {
                                cacheService.setEnabled(key, false);
                                updatedAny = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                updatedAny = false;
            }

            return new Boolean(updatedAny);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean updatedAny = (Boolean) o;
            // Redraws only when the task was not cancelled and at least one entry changed.
            if (!this.isCancelled() && updatedAny && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds one matching the old playlist, and in that case the service
                // is given the new one.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Audio59057.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio59057_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes are taken from preferences, not from the loaded file, so the user's
                    // current choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is saved again straight away.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Audio59057.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio59057.this.getShuffleMode();
                Playlist newPlaylist = Audio59057_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Handled like a load, but without saving, since expandPlaylist asked the
                    // manager to save after expanding. The spinner stops whether or not a playlist
                    // arrived.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshIndicator();
            } else if ("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status name is parsed as a PlaylistStatus. Only an expanding error stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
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
            String action = intent.getAction();
            if (!"net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev445584.app453630.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playback broadcasts are ignored unless the service is playing this playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra(
                            "net.mivorio.dev445584.app453630.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state;
                    state = AudioService.PlaybackState.valueOf(playbackState);
                    switch (state) {
                        // Preparing shows the service's title and the pause button, stops blinking
                        // and zeroes the time.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Stopped resets the bar and blanks the title, unless the title is
                            // already the no_track text.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;

                        case Playing:
                            // Playing redraws the bar, which also restarts the one-second position
                            // loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // The list is redrawn after every state change, so row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. A stopped service with a real title blanks it
                    // instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTitleText(nowPlayingText);
                } else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
                    // Error messages replace the title text.
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
