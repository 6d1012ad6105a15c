/*
 * Runs an audio playlist screen: a track list plus a transport bar whose buttons send action
 * intents to a bound playback service, while a bound cache service keeps each track's download and
 * play state. The playlist is built directly from resource arrays, or, when expandable, loaded or
 * expanded by a playlist manager service that hands it back through a static holder and a
 * broadcast. Lifecycle callbacks, both service connections and three receivers share the playlist,
 * the service references and flags such as refreshPending and pendingType. onStart binds services
 * and registers receivers; onStop saves the playlist, cancels the cache task, unbinds and
 * unregisters.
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
import android.content.res.AssetManager;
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
 * Acts as the transport buttons' click listener and as the adapter's click and context-menu
 * listener, so every user action on the list or the bar is routed into the methods below.
 */
public class Audio59308
        extends MivorioActivity
        implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {

    // Constants

    private static final int ACTIVITY_DIALOG_ID_TRACK_INFO = 2;
    /**
     * Managed-dialog ids used by showDialog and removeDialog, and branched on by onCreateDialog
     * and onPrepareDialog. The getting-info progress dialog starts the fetch in onPrepareDialog,
     * and its result replaces it with the track-info dialog.
     */
    private static final int ACTIVITY_DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Each entry is added with one of these as its group and the clicked
     * track index as its item id, so onContextItemSelected switches on getGroupId and reads the
     * track from getItemId. onCreateTrackContextMenu adds the track-info, ringtone, notification,
     * alarm and share groups.
     */
    private static final int MENU_ID_TRACK_SET_RINGTONE = 1;
    private static final int MENU_ID_TRACK_SET_NOTIFICATION = 2;
    private static final int MENU_ID_TRACK_SET_ALARM = 3;
    private static final int MENU_ID_TRACK_SHARE_TRACK = 4;
    private static final int MENU_ID_TRACK_SHOW_TRACK_INFO = 6;
    private static final int MENU_ID_TRACK_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int MENU_ID_TRACK_DOWNLOAD_TRACK = 12;
    private static final int MENU_ID_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_TRACK_PLAY_TRACK = 14;
    private static final int MENU_ID_TRACK_RESUME_TRACK = 15;
    private static final int MENU_ID_TRACK_PAUSE_CURRENT_TRACK = 16;
    private static final int MENU_ID_TRACK_STOP_CURRENT_TRACK = 17;
    private static final int MENU_ID_TRACK_REWIND_TRACK = 18;
    private static final int MENU_ID_TRACK_DELETE_DOWNLOAD = 19;

    /**
     * Request codes that double as the pendingType values. checkWritePermissionAndSet passes them
     * to requestPermissions, so onRequestPermissionsResult routes on them, and its granted-path
     * switch uses the literals 1, 2 and 3 for the same three sound types, so these values must
     * stay in step with those literals.
     */
    private static final int MY_REQUEST_PERMISSIONS_WRITE_RINGTONE = 1;
    private static final int MY_REQUEST_PERMISSIONS_WRITE_NOTIFICATION_SOUND = 2;
    private static final int MY_REQUEST_PERMISSIONS_WRITE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when the user returns. It sits apart from 1 to 3, which belong to runtime
     * permission requests.
     */
    private static final int MY_REQUEST_PERMISSIONS_WRITE_SETTINGS = 50;

    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed as the maximum age of the saved
     * playlist file on normal loads; onCreate passes 0 instead while a track-info dialog is
     * showing or pending.
     */
    private static final long PLAYLIST_MAX_AGE_MISECS = 86400000L;

    // Static fields

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color last received from the toolbar swatch, also applied to the music controls
     * bar.
     */
    private int toolbarColor;

    // Member variables

    int accentColor = -1;
    /**
     * A sound request waiting on a permission step: pendingType is one of the request codes 1 to 3
     * and pendingItemId the track index. Both are -1 when nothing is pending and go back to -1
     * after the request runs, is denied or is cancelled, so a late result cannot act on an old
     * track.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * serviceBound turns true only once onServiceConnected runs; bindRequested turns true as soon
     * as bindService is called. onStart checks both so it never binds twice, and onStop unbinds
     * when either is set, which covers a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection serviceConnection;

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private CacheStore cacheRequest;

    /**
     * The activity's copy of the playlist. onServiceConnected may replace it with the service's
     * own instance when the two match, after which both sides share one object and its current
     * index.
     */
    private Playlist playlist;
    /**
     * Last text put in the title view, kept so onSaveInstanceState can restore it and the
     * receivers can tell whether the no_track placeholder is showing.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ticks the runnable set up in the constructor, which flips the current-time label's
     * visibility; started on pause and stopped on the other playback states.
     */
    private BlinkController blinker;

    /**
     * Created once and reused by showToast, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    private boolean retainingInstance;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. A spinner request made before the menu exists is recorded in progressPending and
     * started once it does; needRefreshAction decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * Track-info dialog state. onSaveInstanceState writes these fields to the bundle and onCreate
     * reads them back, so onPrepareDialog can refill a dialog that was open when the activity was
     * recreated, at the same scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    int trackInfoScrollY;
    /**
     * URL compared by isNewLastBadHtml: when a live stream's URL equals it, onPrepareDialog skips
     * the metadata fetch and posts the fallback runnable. Saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Task currently fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it, and the result paths set it back to null.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * True when the track list comes through the playlist manager; it gates the load in onRestart
     * and the save in onStop and is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection that has a playlist starts track 0,
     * then clears the flag.
     */
    private boolean refreshPending;

    private CacheUpdateTask cacheUpdateTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Placeholder colors until applyThemeColors derives the real text color and the dimmer tint
     * from the toolbar theme.
     */
    private int themeTextColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Feature switches: each gates its context-menu entry and the matching action in
     * onContextItemSelected; shareMenuEnabled keeps or removes the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread where the activity is constructed;
     * dialog changes triggered by background results go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    //
    // Constructors
    //

    public Audio59308() {
        // The connections and the blinker are built once per instance, so onStart's bindService
        // and onStop's unbindService always receive the same connection objects.
        cacheBound = false;
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is the app's ServiceBinder; its service reference is read once and
                // cast to the cache service.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                cacheBound = true;
                // The cache file is set before the update task starts, so the task's isCached and
                // getItem calls run against this screen's cache file.
                audioCacheService.setCacheFile("Audio59308_cache.dat");
                // A new task is started on each connection and onStop cancels it. The task reads
                // the activity's fields from a worker thread.
                cacheUpdateTask = new CacheUpdateTask();
                cacheUpdateTask.activity = Audio59308.this;
                cacheUpdateTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Clearing audioCacheService makes the download and delete actions fall back to
                // sending intents to the cache service instead of calling it.
                cacheBound = false;
                audioCacheService = null;
                cacheRequest = null;
            }
        };
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Binding only gives a handle to the service; playback starts when an action
                // intent is sent with startService.
                audioService = (AudioService) ((ServiceBinder) binder).service.get();
                serviceBound = true;

                // The seek bar and play/pause buttons are brought in line with whatever the
                // service was already doing, and a paused track resumes blinking.
                updateSeekBar();
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // Playlist hand-off on connect: if the service holds a non-empty playlist that
                // matches ours, the activity adopts the service's instance so index and state are
                // shared; if it holds none or an empty one, ours is given to it; a different
                // non-empty playlist is left in the service untouched.
                if(playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(playlist.matches(servicePlaylist)) {
                            // The playlist is unchanged and the service already has it, so use that one
                            playlist = servicePlaylist;
                            // startPosition 0 and autoplay off are set with each hand-off, as in
                            // playTrack; playback itself is started only by a play intent.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service does not have the playlist, so set it
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A refresh that was waiting for the service is completed here by playing the
                    // first track.
                    if(refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }

                updateModeButtons();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is reset; bindRequested stays set, so onStop still calls
                // unbindService.
                serviceBound = false;
            }
        };
        // Each tick flips the label: blinkVisible starts false, so the first tick hides the time,
        // the second shows it again, and so on. The null check covers ticks before the view has
        // been looked up.
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if(currentTimeView != null) {
                    if(blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)". Items flagged
     * to share their URL append " " plus the URL. Without a title, only the URL is used, and a
     * nonempty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem trackItem) {
        // Built up from the empty string, so a null item, or one with neither title nor URL,
        // returns empty and callers substitute their own fallback text.
        String result = "";

        if(trackItem != null) {
            String title = trackItem.title;
            if(title != null && title.length() > 0) {
                result = title;

                String album = trackItem.album;
                String artist = trackItem.artist;
                String year  = trackItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The fields present are listed in album, artist, year order, separated by commas.
                // Example: no album, artist Band, year 1999 gives Song (Band, 1999); a year alone
                // gives Song (1999).
                if(hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if(hasAlbum) {
                        result += album;
                        if(hasArtist) {
                            result += ", " + artist;
                        }
                        if(hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        result += artist;
                        if(hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // Items that report isUrl also carry their address, so the shared text points to
                // the stream itself.
                if(trackItem.isUrl()) {
                    if(result.length() > 0) {
                        result += " ";
                    }
                    result += trackItem.url;
                }
            }
            else {
                String url = trackItem.url;
                if(url != null && url.length() > 0) {
                    result = trackItem.url;
                }
            }
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    //
    // Private methods
    //

    private void checkWritePermissionAndSet(int type, int itemId) {
        // The request is stored first because the outcome may arrive later in
        // onRequestPermissionsResult or onActivityResult, which read these fields rather than the
        // arguments.
        pendingType = type;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has denied once before, an explanation dialog comes first and the
            // system request follows only on OK; otherwise the system request is made straight
            // away. Either way the answer returns to onRequestPermissionsResult with the type as
            // its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String requestText = getString(R.string.file_save_permission_request);
                showPermissionDialog(requestText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The stored pendingType doubles as the request code, so the
                                    // result lands in the matching case of
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio59308.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request.
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside tap closes the dialog without a button click,
                                // so the cancel listener has to clear the request as well.
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission is already granted
            switch(type) {
                // Literals 1 to 3 are the request codes for ringtone, notification and alarm; any
                // other type sets nothing but still clears the pending request below.
                case 1:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the file name and the
     * maximum age allowed. The manager answers with PLAYLIST_LOADED, after which the playlist is
     * read through getCurrentPlaylist, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * from resources instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.action.LOAD",
                null, this, Audio59308_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59308_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Both buttons share one click listener that branches on which; closing without a button is
     * reported only to the separate cancel listener.
     */
    private void showPermissionDialog(String requestText,
                                      DialogInterface.OnClickListener onButtonPressed,
                                      DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(requestText)
                .setPositiveButton(android.R.string.ok, onButtonPressed)
                .setNegativeButton(android.R.string.cancel, onButtonPressed)
                .setOnCancelListener(onCancel);

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Entry point for info results; showTrackInfo moves the work onto the handler.
     */
    void onTrackInfoReceived(AudioItem item, ShoutcastInfo info) {
        showTrackInfo(item, info);
    }

    /**
     * Forgets the running task and pending item so a new info request can start.
     */
    void cancelTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The dialog shows the new fields from the top. */
    void setTrackInfoLabels() {
        trackInfoScrollY = 0;
    }

    /**
     * removeDialog, unlike dismiss, drops the managed dialog, so the next showDialog rebuilds it
     * in onCreateDialog.
     */
    void cancelDialogTimer() {
        removeDialog(ACTIVITY_DIALOG_ID_TRACK_INFO);
    }

    /**
     * All dialog and field updates run inside a runnable posted to the handler. The task
     * references are cleared first, so the progress dialog's cancel listener no longer finds a
     * task to cancel.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(ACTIVITY_DIALOG_ID_GETTING_TRACK_INFO);

                    // Both null (not modified) and the ShoutcastInfo.empty() sentinel, compared by
                    // identity, mean there are no stream stats, so only the item title is used.
                    if(result != null && result != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a stream title the dialog shows the item title, a blank line and
                        // the stream title, e.g. Jazz FM, blank line, Night Set; an empty stream
                        // title leaves just the item title.
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics block is one string of five lines joined by the platform
                        // line separator: online or offline from streamStatus, current and unique
                        // listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast = result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        // Use the title for this track
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty on both paths, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(ACTIVITY_DIALOG_ID_TRACK_INFO);
                    isNewLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Only SHUFFLE is tinted with the full text color; sequential and any other mode get the
     * shuffle icon with the dimmer inactive tint, marking the button as off.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, persists it and updates
     * the button. The service copy is reshuffled only when its order differs from ours, so a
     * service playlist that already has our order, as after onServiceConnected adopts the
     * service's instance, is not shuffled a second time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = false;
                if(playlist != null) {
                    same = servicePlaylist.hasSameOrder(playlist);
                }

                if(!same) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        // Stored by enum name under PLAYLIST_MODE so getShuffleMode can read it back with valueOf;
        // commit writes it synchronously before the toast.
        SharedPreferences preferences = getSharedPreferences(
                "net.mivorio.dev445584.app453630.AudioActivity",
                Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the toolbar button shows a toast.
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat-all and repeat-one use the full text color, each with its own icon; off and any other
     * mode use the plain repeat icon with the dimmer tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is pushed to the service and to our playlist separately, since the two may be
     * different objects when the service holds another playlist. It is then stored under
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows exactly one of play or pause: pause only while the service is playing and holds a
     * playlist matching ours, so playback of another playlist still shows play here. The buttons
     * are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewLastBadHtml(String testHtml) {
        return testHtml != null && !testHtml.equals(lastBadHtml);
    }

    // True if the cache service holds a local file for this URL
    boolean isTrackCached(String url) {
        // The field is copied into a local once, because CacheUpdateTask calls this from a worker
        // thread while the disconnect callback may set the field to null between the check and the
        // use.
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Null and empty messages are ignored. The toast is created once with blank text and then
     * reused through setText.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Same pending bookkeeping as the storage path. OK opens the system page where the user can
     * let this package modify system settings; on return, onActivityResult with code 50 checks
     * canWriteSettings and, if allowed, continues with the storage permission step.
     */
    private void showWriteSettingsPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        String requestText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "net.mivorio.dev445584.app453630"));
                                startActivityForResult(intent, MY_REQUEST_PERMISSIONS_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. When the service holds no
        // playlist, the new one is simply handed over below.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // For a different object, a non-matching service playlist is left alone and the
                // method returns before handing anything over; a matching one has its current
                // track carried across.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing; otherwise that item is looked up in the new
                    // playlist, first as an item, then by URL. Example: service index 3, but the
                    // playing item now sits at 5 in the new list, so 5 is applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, is not applied, leaving the
                    // new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state into the new playlist, which savePreferences
                // later stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looked up on first use and cached; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Derives themeTextColor for active controls and tintColor, the toolbar theme's inactive
     * variant, for shuffle and repeat. -1 means no swatch color, so the text color is read from
     * the toolbar theme, and without a toolbar theme attribute the previous value stays. onCreate
     * passes -1; onToolbarSwatchReady later passes the swatch's text color.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context bgColor = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                themeTextColor = ThemeUtils.getTextColor(bgColor);
            }
        }
        else  {
            themeTextColor = toolbarTextColor;
        }
        // tintColor falls back to the text color when no toolbar theme is set.
        tintColor = themeTextColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context bgColor = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            tintColor = ThemeUtils.getInactiveColor(bgColor, themeTextColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(themeTextColor);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if(timeCurrentText != null) {
            timeCurrentText.setTextColor(themeTextColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start dimmed here; updateModeButtons later gives the active mode its
        // full color.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if(timeTotalText != null) {
            timeTotalText.setTextColor(themeTextColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a phone radio. Each failure shows a long toast, naming the sound type
     * where relevant. On success the item, the playlist folder and the sound type go to the
     * ringtone service, whose result broadcasts SetRingtoneReceiver listens for.
     */
    private void setItemAsSound(int itemId, int soundType) {
        String externalState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(externalState))
        {
            if (playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if(!hasMobileNetwork() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets our playlist's cursor, then hands the whole playlist to the service with the clicked
     * index in the play intent. The item is read through the adapter only to confirm the row
     * exists; without an adapter row or a service, nothing is sent.
     */
    private void playTrack(int clickedTrack) {
        if(playlist != null) {
            playlist.setCurrentIndex(clickedTrack);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(clickedTrack);
        }

        if(trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", clickedTrack);
            startService(serviceIntent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // write the service's now-playing text into it.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind and onServiceConnected
            // refreshes the seek bar; when bound, the bar is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setTitleText(String text) {
        // statusText is stored even when the view is missing, so it still reaches
        // onSaveInstanceState.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gives audio_event: the lower-cased base name plus a suffix.
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Starts a rebuild from resources: a playlist shell with this screen's path, automatic expand
     * mode, the stored shuffle and repeat modes and the owner class goes into the manager's static
     * holder, and the intent carries the ids of the four parallel arrays of files, titles,
     * descriptions and types. The manager is asked to save after expanding and replies with
     * PLAYLIST_EXPANDED, or an ERROR broadcast whose ERROR_EXPANDING status also stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59308_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio59308/playlist_453630_445584_59308";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The holder is filled before startService, because the manager picks the playlist up from
        // there rather than from the intent.
        Audio59308_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59308_track_files);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59308_track_titles);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59308_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59308_track_types);

        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59308_playlist.json");
        expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once, with this activity as all three listeners and the row layout,
     * and afterwards only receives the new playlist. The scroll position stored by savePreferences
     * is reapplied each time.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59308));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // playlist that does not match ours; a service paused on this same playlist keeps its
            // place. The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameFilling = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameFilling)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins, defaulting to OFF, and valueOf throws on an unknown name.
     * The playlist, then the service, then OFF are used only when no preferences object comes
     * back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if(repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, then
     * the playlist, the service, or SEQUENTIAL when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if(shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshList to scroll back to, or 0 when the layout
     * manager reports -1 because no row is fully visible, plus the playlist's player state and
     * current index. Nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service is bound and its playlist matches ours, whatever the playback state; the
     * transport controls and receivers use it to choose between driving the service and moving
     * only our own cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Below VERSION_CODES.M modifying system settings needs no runtime grant, so the result stays
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device whose telephony reports PHONE_TYPE_NONE has no phone radio, so ringtone entries are
     * hidden and ringtone requests refused. A missing telephony service counts as having a radio.
     */
    private boolean hasMobileNetwork() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout. Before the options menu
     * exists the request is remembered in progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing the action view brings the refresh icon back; progressPending is cleared too, so a
     * later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Visibility is forced back on because the blinker may stop with the label hidden. Nothing
     * happens while the label has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the bar to the start and the label to 0:00 after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * The seek bar is looked up on every call, since onStop clears it. It is disabled unless the
     * service holds our playlist. For a prepared track the maximum is the service's duration, a
     * position of -1 shows 0:00, and a playing track schedules seekUpdater one second later. The
     * change listener seeks only for user drags and only while our playlist is current, but always
     * moves the time label.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            }
            else {
                this.seekBar.setEnabled(true);

                if(audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is written only when the view reference was dropped, as playTrack
                    // and onStop do, so text set by a receiver is not overwritten on every
                    // refresh.
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    //
    // Runnables
    //

    private Runnable seekUpdater = new Runnable() {
        // Polls the service once a second: each run copies the position to the bar and label and
        // reposts itself while the service is playing. It stops by itself once playback stops or
        // pauses, and updateSeekBar restarts it.
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    //
    // Methods
    //

    private void savePlaylist() {
        // Asks the manager to write the playlist to the JSON file; the manager takes the playlist
        // from the static holder filled just before startService and answers with PLAYLIST_SAVED.
        Intent serviceIntent = new Intent("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.action.SAVE",
                null, this, Audio59308_PlaylistManager.class);

        serviceIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59308_playlist.json");
        Audio59308_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    //
    // View.OnClickListener
    //

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands our playlist to the service and plays its current index, or index 0
                // without a playlist. Stop and pause only send their actions, and only when a
                // service is bound.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service holds our playlist, previous and next go to the service;
                    // otherwise only our playlist's cursor moves and the rows are redrawn to show
                    // the new current track, without playing anything.
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceType.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }
                // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new
                // mode each time.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    //
    // TrackListAdapter.TrackClickListener
    //

    @Override
    public final void onTrackClick(int clickedTrack) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (clickedTrack >= 0) {
            playTrack(clickedTrack);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //
    // TrackListAdapter.TrackMenuListener
    //

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int clickedTrack) {
        // Entries are built only for a valid index. The header uses the track title when the item
        // exists; otherwise a generic header is shown and the info entry is left out. The ringtone
        // entry also needs a phone radio.
        if(playlist != null && playlist.isValidIndex(clickedTrack))
        {
            AudioItem item = playlist.getItem(clickedTrack);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_TRACK_SHOW_TRACK_INFO, clickedTrack, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasMobileNetwork()) {
                menu.add(MENU_ID_TRACK_SET_RINGTONE, clickedTrack, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(MENU_ID_TRACK_SET_NOTIFICATION, clickedTrack, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(MENU_ID_TRACK_SET_ALARM, clickedTrack, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(MENU_ID_TRACK_SHARE_TRACK, clickedTrack, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //
    // MivorioActivity
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59308_activity_title);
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

    //
    // Event methods
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's return is handled here. If the grant is now in place
        // and a request is pending, it continues to the storage permission check; otherwise the
        // request is dropped. resultCode is not read, since canWriteSettings checks the actual
        // state.
        switch(requestCode) {
            case MY_REQUEST_PERMISSIONS_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    if (pendingType != -1 && pendingItemId != -1) {
                        checkWritePermissionAndSet(pendingType, pendingItemId);
                    }
                }
                else {
                    pendingType = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // Event Handlers
    //

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are track indices and -1 means no track. Handled groups return true; anything
        // else goes to the superclass.
        boolean result = false;
        int id = menuItem.getItemId();
        if(id != -1) {
            final int clickedTrack = id;
            switch (menuItem.getGroupId()) {
                case MENU_ID_TRACK_SET_RINGTONE:
                    // Setting a sound needs two grants in turn: modify system settings first,
                    // through the settings screen when missing, then storage access inside
                    // checkWritePermissionAndSet. The notification and alarm cases below follow
                    // the same pattern.
                    if(ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermissionAndSet(MY_REQUEST_PERMISSIONS_WRITE_RINGTONE, clickedTrack);
                        }
                        else {
                            showWriteSettingsPermission(MY_REQUEST_PERMISSIONS_WRITE_RINGTONE, clickedTrack);
                        }
                    }
                    result = true;
                    break;
                case MENU_ID_TRACK_SET_NOTIFICATION:
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermissionAndSet(MY_REQUEST_PERMISSIONS_WRITE_NOTIFICATION_SOUND, clickedTrack);
                        }
                        else {
                            showWriteSettingsPermission(MY_REQUEST_PERMISSIONS_WRITE_NOTIFICATION_SOUND, clickedTrack);
                        }
                    }
                    result = true;
                    break;
                case MENU_ID_TRACK_SET_ALARM:
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermissionAndSet(MY_REQUEST_PERMISSIONS_WRITE_ALARM_SOUND, clickedTrack);
                        }
                        else {
                            showWriteSettingsPermission(MY_REQUEST_PERMISSIONS_WRITE_ALARM_SOUND, clickedTrack);
                        }
                    }
                    result = true;
                    break;
                case MENU_ID_TRACK_SHARE_TRACK: {
                    if(shareEnabled) {
                        Intent sendIntent = null;
                        // The shared text is describeTrack's output, or listening_to with the
                        // accent color's name when that is empty. A missing playlist or item shows
                        // an error toast and sends nothing.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(clickedTrack);
                            if (trackItem != null) {
                                String message = describeTrack(trackItem);
                                if(message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppColors.getName(this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;
                }
                case MENU_ID_TRACK_SHOW_TRACK_INFO: {
                    // Only records the item and shows the progress dialog; onPrepareDialog for
                    // that dialog picks the item up and starts the fetch.
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(clickedTrack);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(ACTIVITY_DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                }
                case MENU_ID_TRACK_DOWNLOAD_AND_PLAY_TRACK: {
                    // Only cacheable, non-live items are downloaded. With the cache service bound
                    // the call is direct; otherwise an intent starts the service with the URL and
                    // AUTOPLAY true. The plain download below differs only in passing false.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(clickedTrack);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(item.url, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                }
                case MENU_ID_TRACK_DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(clickedTrack);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(item.url, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case MENU_ID_TRACK_CANCEL_DOWNLOAD: {
                    // Needs a bound cache service; without one nothing is cancelled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(clickedTrack);
                        if(item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    result = true;
                    break;
                }
                case MENU_ID_TRACK_PLAY_TRACK:
                    // Play and resume both go through playTrack with the clicked index.
                    playTrack(clickedTrack);

                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                case MENU_ID_TRACK_RESUME_TRACK:
                    playTrack(clickedTrack);

                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                case MENU_ID_TRACK_PAUSE_CURRENT_TRACK: {
                    // Pause and stop act only when the service holds our playlist and the clicked
                    // track is its current one, so another row's menu cannot pause the playing
                    // track.
                    if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedTrack)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                }
                case MENU_ID_TRACK_STOP_CURRENT_TRACK: {
                    if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedTrack)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    result = true;
                    break;
                }
                case MENU_ID_TRACK_REWIND_TRACK: {
                    // On the current track of our playlist, playback seeks to 0 and the cache
                    // limit is reset; on any other track only the cache limit is reset, which
                    // needs a bound cache service. Rows are redrawn only when something was reset.
                    if(audioService != null && playlist != null) {
                        boolean cacheUpdated = false;
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedTrack)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null) {
                                audioCacheService.setLimit(playlist.getUri(clickedTrack), 0);
                            }
                            cacheUpdated = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setLimit(playlist.getUri(clickedTrack), 0);
                            cacheUpdated = true;
                        }

                        if(cacheUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case MENU_ID_TRACK_DELETE_DOWNLOAD: {
                    // Delete any cached download file
                    if (playlist != null) {
                        // Deletes through the bound cache service, or by a DELETE intent carrying
                        // the URL when it is not bound.
                        AudioItem downloadItem = playlist.getItem(clickedTrack);
                        if(downloadItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteItem(downloadItem.url);
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                        "net.mivorio.dev445584.app453630.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "net.mivorio.dev445584.app453630.extra.FROM_URI",
                                        downloadItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                default:
                    break;
            }
        }

        if(!result) {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Inflates the controls, wires listeners and the list, restores dialog and menu state, then
     * obtains the playlist. The restored keys must match those written in onSaveInstanceState,
     * including LastBad7Html.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio59308_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music controls layout; with NO_ID the inflated root
            // keeps the id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unresolved; the default accent color then supplies the name used by the share
        // fallback.
        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        // A restored pendingTrackItem means an info fetch was in progress when the activity was
        // recreated.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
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
            if(statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, an expandable playlist is loaded from its file, with a maximum
        // age of 0 instead of 24 hours if an info dialog is showing or pending, while a fixed
        // playlist is built from the four resource arrays at once and shown. When the manager is
        // busy, its broadcast delivers the playlist later.
        refreshPending = false;
        if (!Audio59308_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio59308_track_types,
                            R.array.Audio59308_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MISECS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio59308/playlist_453630_445584_59308";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio59308_track_files,
                        R.array.Audio59308_track_titles,
                        R.array.Audio59308_track_descriptions,
                        R.array.Audio59308_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio59308_track_types,
                                R.array.Audio59308_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back.
            boolean isExpandingPlaylist = Audio59308_PlaylistManager.isExpanding(this);
            if (isExpandingPlaylist) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to read the text color from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * The progress dialog's cancel listener cancels a running fetch with interruption and removes
     * the dialog; with no task running it does nothing. The info dialog inflates audio_track_info
     * into trackInfoView, where onPrepareDialog and onSaveInstanceState find it, and both OK and
     * cancel clear showingTrackInfo so it is not restored. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case ACTIVITY_DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                result = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(ACTIVITY_DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case ACTIVITY_DIALOG_ID_TRACK_INFO:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * When enabled, the share item is always in the toolbar with its icon; otherwise it is
     * removed. The refresh item is kept only if needRefreshAction is set, and a spinner requested
     * earlier starts now that the item exists. The base class's three-argument variant finishes
     * the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running info task is cancelled with interruption and the service reference dropped;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Handled items set result true unless noted; false sends the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                result = true;

                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Saves the scroll position first, so refreshList returns to it when the expanded
            // playlist arrives, then rebuilds.
            case R.id.refresh:
                result = true;

                savePreferences();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.share:
                result = true;

                // With a prepared track in the service, the text is listening_to with its
                // now-playing text, skipped when that is the no_track placeholder, then a space
                // and the URL for isUrl items. Otherwise the playlist's current item is described.
                // An empty result falls back to the accent color's name.
                String messageToShare = "";
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageToShare = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if(trackItem != null && trackItem.isUrl()) {
                        if(messageToShare.length() > 0) {
                            messageToShare += " ";
                        }
                        messageToShare += trackItem.url;
                    }
                }
                else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        messageToShare = describeTrack(playlist.getCurrentItem());
                    }
                }

                if(messageToShare.length() == 0) {
                    messageToShare = getString(R.string.listening_to,
                            AppColors.getName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                startActivity(sendIntent);

                break;
            // The shuffle items return false after applying, so the superclass still sees them;
            // the repeat items are handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        if(!result) {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Stores the scroll position and playback state whenever the screen leaves the foreground, and
     * resets retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title, falling back to track_has_no_title, and five optional
     * sections: artist, album, year, stream statistics and description. Each section's heading,
     * divider and text are shown together only when its text is non-empty, and hidden together
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == ACTIVITY_DIALOG_ID_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post, so the scroll happens after the
                        // new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == ACTIVITY_DIALOG_ID_GETTING_TRACK_INFO) {
            // For the progress dialog, the fetch starts here. Live streams fetch metadata from
            // their URL unless it matches lastBadHtml, in which case the fallback runnable is
            // posted; other items read their info from a bundled asset or from the remote URL.
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(isNewLastBadHtml(item.url)) {
                        pendingTrackItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataResultCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                    else {
                        handler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoDialogListener(this, item);
                    if(item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Asset paths get the playlist folder as a prefix when one is set,
                            // e.g. folder tracks and file a.mp3 give tracks/a.mp3.
                            String filename = item.url;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }

                            AssetManager am = getAssets();
                            AssetFileDescriptor fd = am.openFd(filename);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else {
                // Without a pending item nothing can be fetched, so the progress dialog is removed
                // in a posted runnable.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ACTIVITY_DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching the stored modes; any shuffle mode other than SEQUENTIAL
     * checks shuffle_mode_on, and an unknown repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                int shuffleMenuItemId = shuffleMode != Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_on :
                        R.id.shuffle_mode_off;

                MenuItem shuffleItem = subMenu.findItem(shuffleMenuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatMenuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 carry the sound type, and on a grant the pending track is set as that
        // sound. A denial does nothing more, and the pending request is cleared after every code,
        // including those passed to the superclass.
        switch (requestCode) {
            case MY_REQUEST_PERMISSIONS_WRITE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set it as the ringtone
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case MY_REQUEST_PERMISSIONS_WRITE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set it as the notification sound
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case MY_REQUEST_PERMISSIONS_WRITE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set it as the alarm sound
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Back from the background, an expandable playlist follows the manager's stored status:
     * EXPANDED starts a new expansion, SAVED a load with the 24-hour limit, any other status
     * nothing. The ad is refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio59308_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    startPlaylistLoad(PLAYLIST_MAX_AGE_MISECS);
                }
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

    /**
     * retainingInstance stays true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads. The scroll offset is taken from the dialog's scroll view
     * only while the info dialog shows; otherwise it is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with its START action and player type 0 unless bound or a bind is
     * in flight, and the cache service unless bound. Each receiver is registered only while its
     * field is null, so onStop must null them for the next start to register again. The seek bar
     * is refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev445584.app453630.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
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

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerLocalReceiver(this, setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerLocalReceiver(this, playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * stops the spinner. Dropping trackTitleView and seekBar makes the next start look them up
     * again and rewrite the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio59308_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch background; the text color goes to applyThemeColors, which reads it from
     * the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if(bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout to the base class.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    //
    // CacheUpdateTask
    //

    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Must be set before execute, as the cache connection does. The work runs on a worker
         * thread and reads the activity's playlist and service fields directly.
         */
        Audio59308 activity;

        /**
         * Returns whether any cache entry changed. With a playback service it first picks the
         * current item: the service's current item when the service holds our playlist, else the
         * empty sentinel, which matches no track.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed;
            AudioCacheService cacheService = activity.audioCacheService;
            if(activity.playlist != null && cacheService != null) {
                // Despite the variable name, this flag comes from isCachingEnabled. A downloaded
                // mark is kept only when it is true and the cached file exists.
                boolean deleteStoppedTracks = CacheSettings.isCachingEnabled();
                boolean autoDownloadQueuedTracks = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = activity.audioService;
                if(audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (cacheService.isCached(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.enabled) {
                                if (!(deleteStoppedTracks && activity.isTrackCached(url))) {
                                    cacheService.setEnabled(url, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only when auto-download is on and the
                            // item is cacheable and not live; the entry's state is not changed
                            // here.
                            if (autoDownloadQueuedTracks && state == CacheItem.CacheState.QUEUED) {
                                if(item.isCacheable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.url, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playingPlaylist || !isCurrent) {
                                    cacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's mark is rewritten from the live service state on
                        // every pass: STREAMING or PLAYING while playing, PAUSED while paused, and
                        // left as it is when stopped.
                        if (playingPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the enabled marks are cleaned up; play
                    // states stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (cacheService.isCached(url)
                                && cacheService.getItem(url).enabled
                                && !(deleteStoppedTracks && activity.isTrackCached(url))) {
                            cacheService.setEnabled(url, false);
                            changed = true;
                        }
                    }
                }
            }
            else {
                if(activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task finished uncancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //
    // SetRingtoneReceiver
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // Receivers
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds our playlist, so playback of another
         * playlist does not move this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);

                    // The state extra is an enum name; valueOf throws on a missing or unknown
                    // name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState) {
                        // Stopped: bar and time reset, play shown, blinking stopped, and the title
                        // cleared unless it already shows the no_track placeholder.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // Preparing shows pause at once and zeroes the bar before a duration is
                        // known.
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
                        // Playing goes through updateSeekBar, which sets the new maximum and
                        // restarts the one-second poll.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change, so rows bound to the playlist pick
                    // up the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes from the extra, 0 when absent.
                        int position = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While stopped, a real text is
                    // blanked unless the title already shows the placeholder. Example: stopped
                    // with title Song, an incoming Song gives an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if ("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                    // Errors replace the title; a missing message leaves it unchanged.
                    String message = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service counts as playing our list when
                // it holds no playlist or one matching the old playlist.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored shuffle and repeat modes override whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist playlistToAdd = Audio59308_PlaylistManager.getCurrentPlaylist();
                if (playlistToAdd != null) {
                    playlist = playlistToAdd;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    // The service's current track is carried over before the list and buttons are
                    // refreshed, and the playlist is then saved back through the manager.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeButtons();
                    savePlaylist();

                    // A service that held the old playlist or none gets the new one; this runs
                    // after syncServicePlaylist, which may already have handed it over.
                    if(playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources; the result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load but without a save here, because expandPlaylist
                // already asked the manager to save after expanding; the spinner stops even when
                // no playlist was handed back.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist playlistToAdd = Audio59308_PlaylistManager.getCurrentPlaylist();
                if (playlistToAdd != null) {
                    playlist = playlistToAdd;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeButtons();

                    if(playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText is the manager's status name and shadows the title field.
                // Only ERROR_EXPANDING stops the spinner, and valueOf throws on an unknown name.
                String statusText = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
}
