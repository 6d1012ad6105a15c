/*
 * Runs one screen that lists a fixed set of tracks in a RecyclerView, with play, pause, stop,
 * previous, next, shuffle and repeat controls that drive a bound AudioService through intents and
 * follow its local broadcasts. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded and expanded by Audio59114_PlaylistManager, which hands the result back
 * through a static field and a broadcast. onStart binds AudioService and AudioCacheService and
 * registers three receivers; onStop saves, cancels the cache task, unbinds and unregisters, so the
 * service fields are usable only between those calls. A per-track context menu leads to ringtone,
 * notification and alarm setting (through a write-settings step and then a storage-permission
 * step), sharing, caching and a track-info dialog. Shuffle and repeat modes are stored in shared
 * preferences and read back from there each time they are needed.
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
 * Acts as the click listener for the control buttons and as both TrackListAdapter callbacks, which
 * is why refreshList passes this same instance to the adapter three times.
 */
public class Audio59114 extends MivorioActivity implements
        View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Shared by every instance; the only user is isParentReachable, which asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private static boolean enabledFlag = true;

    // group ids for the context menu
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    /**
     * Each context-menu entry is added with one of these as its group id and the track position as
     * its item id, so onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
    private static final int SHARE_TRACK_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int CACHE_TRACK_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int CACHE_TRACK_MENU_GROUP_ID = 12;
    private static final int CANCEL_CACHING_MENU_GROUP_ID = 13;
    private static final int PLAY_TRACK_MENU_GROUP_ID = 14;
    private static final int PLAY_SELECTED_TRACK_MENU_GROUP_ID = 15;
    private static final int PAUSE_TRACK_MENU_GROUP_ID = 16;
    private static final int STOP_CURRENT_TRACK_MENU_GROUP_ID = 17;
    private static final int RESTART_CURRENT_TRACK_MENU_GROUP_ID = 18;
    private static final int UNCACHE_TRACK_MENU_GROUP_ID = 19;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each id and
     * onPrepareDialog fills it in or starts the lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_METADATA_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it. It is
     * kept apart from the permission request codes 1 to 3, which stand for ringtone, notification
     * and alarm.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; every use checks it for
     * null first, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * These three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; the null checks in onStart keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set while the cache service is bound; PlaylistCacheTask reads this field from its background
     * thread, so it can become null partway through a run.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService from onStart and is set again on connect, so true
     * means a bind was asked for, not that it has finished.
     */
    private boolean cacheBound;
    private CacheStore cacheObserver;
    /**
     * Created and started on each cache-service connection; onStop cancels it and clears it.
     */
    private PlaylistCacheTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;

    /**
     * Either built in onCreate from resource arrays or replaced by the manager's loaded playlist
     * in PlaylistManagerReceiver; onServiceConnected may swap in the service's own instance when
     * the two match.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears it again;
     * onCreate sets it to false.
     */
    private boolean refreshPending;

    /**
     * -1 means not chosen yet; onCreate fills it with AppColors.getDefaultColor, and sharing uses
     * it as the fallback text source.
     */
    int themeResId = -1;

    /**
     * Both start as slightly translucent white and are replaced in applyToolbarColors: textColor
     * tints active controls and iconColor tints shuffle and repeat when they are off.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Mirrors the text last put in the title view by setTrackTitle; it is saved in the instance
     * state and compared with the no_track string to decide when to blank the title.
     */
    private String statusText;

    /**
     * serviceBound becomes true only on connect. bindRequested becomes true as soon as bindService
     * is called, so onStart does not bind twice and onStop still unbinds a connection that has not
     * completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches, all true here; each one decides whether its context-menu entry is added
     * and whether selecting that entry does anything.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the toolbar share action or removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * The track whose details are being looked up; it is saved as a Parcelable so that a recreated
     * activity can restart the lookup when the metadata dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated for each new track-info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; it is saved across recreation and
     * reset to 0 whenever new details arrive.
     */
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it; while
     * it is true onCreate asks for the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    TrackInfoLoader trackInfoTask; // stream, asset or remote track info task
    /**
     * A live-stream URL equal to this value skips the metadata fetch and goes straight to the
     * fallback runnable; it is volatile so that a write from one thread is seen on the others.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable selects the manager-backed load path; needRefreshAction keeps the refresh
     * menu item; startProgressWhenReady records a spinner request made before that menu item
     * existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * -1 in both means no sound request is pending. requestCode holds 1, 2 or 3 and the "type"
     * field holds the chosen track position.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * The file that holds the repeat and shuffle mode names; the list position and player state go
     * to getPreferences, which is a different file.
     */
    private static final String SHARED_PREFS_NAME = "net.mivorio.dev445584.app453630.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * File names handed to the cache service and to the playlist manager in every load, save and
     * expand request.
     */
    private static final String CACHE_FILE = "Audio59114_cache.dat";
    private static final String PLAYLIST_FILE = "Audio59114_playlist.json";

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused, so a new message replaces the toast already showing instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Connection to AudioService. On connect it adopts or supplies the playlist, refreshes the
     * seek bar and icons, and plays track 0 if a refresh asked for it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder must be a ServiceBinder; any other IBinder here would throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Runs before the playlist exchange below, so the seek bar reflects whichever playlist
            // the service held when it connected.
            updateSeekBar();

            // A paused service leaves the elapsed-time label steady instead of blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // If the service already holds a different non-empty playlist, neither branch runs:
            // the activity keeps its own list and the service keeps playing its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist yet, hand it ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Start offset 0 and autoplay off mean the list is only handed over here;
                    // playback starts later from an explicit play intent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // the service has the same playlist, use its instance
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs only after the playlist exchange above, so track 0 refers to the list the
                // service now holds.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are read from preferences rather than from the playlist, so they match the
            // stored modes even when the service's instance was adopted.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it names the cache file and starts a
     * PlaylistCacheTask that reconciles every track with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The field is set before the task starts, because the task reads
            // activity.audioCacheService and does nothing when it is null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.setCacheFile(CACHE_FILE);
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio59114.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            audioCacheService = null;
            cacheObserver = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible; blinkVisible holds the
     * state for the next run, and Playing, Stopped and Preparing broadcasts start the controller
     * while Paused stops it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted through it, such as
     * showTrackInfo's dialog work, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Formats a string to display the audio being played
     *
     * @param item an AudioItem
     * @return A String with the track title, followed by artist, album and year strings
     * in parentheses, separated by commas.
     * The artist information is first if available, then album, then year.
     * In addition, if showUrl is true, show the URL after that.
     */
    private String describeTrack(AudioItem item) {
        // Builds the text as title, then artist, album and year in parentheses, comma separated.
        // For example title "Song", no artist, album "Hits" and year "1999" give "Song (Hits,
        // 1999)"; a URL item then gets " " and its url appended.
        String s = "";
        if (item != null) {
            String title = item.title;
            String artist;
            String album;
            String year;
            // A missing or empty title falls back to the url alone, and to an empty string when
            // the url is empty too.
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three parts is present,
                // so a bare title stays as it is, for example "Song".
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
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
            s = title;
        }
        // Empty text stays empty so callers can put their own fallback in place; otherwise it is
        // wrapped in the listening_to string.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Second step for setting a sound: requestCode 1, 2 or 3 stands for ringtone, notification or
     * alarm, and "type" carries the track position. Both are stored first so that the dialog,
     * onActivityResult and onRequestPermissionsResult can finish the request later.
     */
    private void requestSetSoundPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        // Without storage permission the user either sees an explanation first or gets the system
        // prompt at once; the result arrives in onRequestPermissionsResult with the same request
        // code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The positive button asks for permission with the stored code; negative or any
                // other button drops the pending request, so a later result does nothing.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio59114.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }

                };
                // Dismissing with back counts as declining and clears the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // permission was previously granted, do work
            switch (requestCode) {
                // Permission is already held, so the sound is set at once: code 1 maps to
                // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and "type" is passed
                // on as the track position.
                case 1: {
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after a direct grant too, so a stray later permission result cannot repeat
            // the request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with a maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long ageMilliseconds) {
        Intent intent = new Intent(
                "net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.action.LOAD",
                null, this, Audio59114_PlaylistManager.class
        );
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    /**
     * One listener serves both buttons and switches on the button id; dismissing with back goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Static wrapper that takes the activity as an argument and reaches its private showTrackInfo.
     */
    static void showTrackInfo(Audio59114 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Ends a lookup without showing anything by clearing the running task and the pending item.
     */
    static void resetLookupState(Audio59114 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
    }

    /** The dialog shows the new fields from the top. */
    static void updateTrackInfoFields(Audio59114 audio) {
        // New details are shown from the top of the scroll view.
        audio.trackInfoScrollY = 0;
    }

    /**
     * Closes the info dialog and discards it, so the next showDialog builds a fresh view.
     */
    static void dismissTrackInfoDialog(Audio59114 audio) {
        audio.removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Ends a lookup with its result: clears the task state, then on the handler thread closes the
     * progress dialog, fills the trackInfo fields and opens the info dialog, whose onPrepareDialog
     * shows the fields that are non-empty.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // The dialog work is posted so that it runs on the handler's thread, whichever thread
        // delivered the result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_METADATA_DIALOG);
                    // Only a non-null result that is not the ShoutcastInfo.empty() instance adds
                    // stream details; otherwise just the item title is shown.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A stream title is put below the track title after a blank line, for
                        // example "Radio X" then a blank line then "Song".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // A streamStatus of 0 is shown as offline and any other value as online;
                        // the remaining lines show current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        if (result.streamStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + sep
                                + getString(R.string.metadata_current_listeners,
                                              result.currentListeners, result.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Emptied so that onPrepareDialog hides the artist, album and year rows for
                    // this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so that onPrepareDialog, which only fills the view
                    // while this flag is true, sees it.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Shuffle on gets the active textColor; off, and any other value, resets the drawable and uses
     * the dimmer iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE, then updates the icon, stores the mode name and shows the message
     * if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling happens here, when the mode is set, so turning shuffle on twice reorders
            // the list twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports that its order
                // differs from the activity's list, so a list that already matches is left as it
                // is.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // commit writes synchronously, so getPlaylistMode, which reads the preference each time,
        // returns the new mode at once.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the active textColor with their own drawables; OFF and any
     * other value use the plain repeat drawable with the dimmer iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set just before, so the icon ends up
                    // tinted with textColor.
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, stores the mode name and
     * shows the message if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows pause only when playing is true and the service holds this screen's playlist; in every
     * other case play is shown, which lets the play button take over another playlist's playback.
     */
    private void updatePlayControls(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlayingThisPlaylist();

        // Views are looked up lazily and kept, so this also works when called before onCreate
        // found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // true when the cached file of the given url is present on disk
    private boolean cacheFileExists(String url) {
        // The field is read once into a local because the cache task calls this from a background
        // thread while the service may be disconnecting.
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * First step for setting a sound when the app cannot yet write system settings: stores the
     * pending request and offers to open the system screen, after which onActivityResult continues
     * with requestSetSoundPermission.
     */
    private void showWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent packageUri;
                        // Opens the per-app write-settings page for this package, with a result
                        // expected under WRITE_SETTINGS_REQUEST_CODE.
                        packageUri = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        packageUri.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
                        startActivityForResult(packageUri, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        // Backing out of the explanation cancels the pending sound request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Returns the fixed event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Layout with the recycler, the music_controls stub and the ad container that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59114_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared ParentChecker with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is
     * pending, it goes on to the storage-permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSetSoundPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Called for every request code so the base class still receives results that are not
        // handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and starts it at the
     * current index; pause and stop send service actions; previous and next either control the
     * service or just move the local cursor; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play works only once the service is bound; before that the click does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Replaces whatever playlist the service held, even if it was playing a
                    // different one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                                   this, audioService.getClass());
                    int trackIndex;
                    // Starts at the playlist's current index, or at 0 when there is no playlist.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 matches the value sent when the service is bound in onStart.
                    playIntent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent whether or not the service is playing this screen's
                    // playlist.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(),
                                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingThisPlaylist returning true guarantees audioService is non-null for the
                // intent below.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                   null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // When the service is playing another list, only the local cursor moves and
                    // the rows are redrawn to show the new current track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                                   null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Marked as a manual advance, the same kind of advance as the user pressing
                    // next.
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The current mode is read from preferences, so the toggle follows the stored
                // value and not the playlist object.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                // step through the repeat modes: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles per-track menu entries: the item id is the track position and the group id selects
     * the action, matching how onCreateTrackContextMenu added them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();
        AudioItem audioItem;
        int groupId;
        boolean mayHaveChanged = false;

        // An item id of -1 cannot be a track position, so the item is left to the base class.
        if (trackPosition != -1) {
            groupId = item.getGroupId();

            switch (groupId) {
                // Sound entries use the codes 1, 2 and 3 that requestSetSoundPermission and
                // onRequestPermissionsResult switch on; the write-settings check comes first, then
                // storage permission.
                case RINGTONE_MENU_GROUP_ID: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, trackPosition);
                        } else {
                            showWriteSettingsPermission(1, trackPosition);
                        }
                    }
                    // The event counts as handled even when the feature switch is off.
                    return true;
                }
                case NOTIFICATION_SOUND_MENU_GROUP_ID: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, trackPosition);
                        } else {
                            showWriteSettingsPermission(2, trackPosition);
                        }
                    }
                    return true;
                }
                case ALARM_SOUND_MENU_GROUP_ID: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, trackPosition);
                        } else {
                            showWriteSettingsPermission(3, trackPosition);
                        }
                    }
                    return true;
                }
                case RESTART_CURRENT_TRACK_MENU_GROUP_ID: {
                    // rewind the track to its start
                    if (audioService != null && playlist != null) {
                        // Rewinding the player happens only when the service holds this playlist
                        // and this row is its current track; otherwise only the cache limit for
                        // the track's URI is reset.
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(trackPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // The cache limit for the track's URI is set to 0 in both branches
                            // whenever the cache service is bound.
                            if (audioCacheService != null) {
                                audioCacheService.setLimit(playlist.getUri(trackPosition), 0);
                            }
                            mayHaveChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setLimit(playlist.getUri(trackPosition), 0);
                            mayHaveChanged = true;
                        }
                        // Rows are redrawn only when something was actually reset.
                        if (mayHaveChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case STOP_CURRENT_TRACK_MENU_GROUP_ID: {
                    boolean isSamePlaylist = false;
                    boolean isCurrentTrack = true;
                    // Stop is sent only when the service holds this playlist and this row is its
                    // current track; stopping from another list's row does nothing.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        isSamePlaylist = playlist.matches(servicePlaylist);
                        if (isSamePlaylist) {
                            isCurrentTrack = playlist.isCurrentIndex(trackPosition);
                        }
                        // Start offset 0 and autoplay off are set before the stop, so a later play
                        // of this track starts from its beginning.
                        if (isSamePlaylist && isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                                           null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                }
                case PAUSE_TRACK_MENU_GROUP_ID: {
                    boolean isSamePlaylist = false;
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        isSamePlaylist = playlist.matches(servicePlaylist);
                        if (isSamePlaylist) {
                            isCurrentTrack = playlist.isCurrentIndex(trackPosition);
                        }
                        // Same rule as stop: only the current track of this playlist can be paused
                        // from its row.
                        if (isSamePlaylist && isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                            null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                }
                // Same path as tapping the row: the service gets this playlist and jumps to the
                // selected track.
                case PLAY_SELECTED_TRACK_MENU_GROUP_ID: {
                    playTrack(trackPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case SHARE_TRACK_MENU_GROUP_ID: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            // The shared text comes from describeTrack; when that is empty it
                            // falls back to the listening_to string with AppColors.getName for
                            // themeResId.
                            audioItem = playlist.getItem(trackPosition);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getName(this, themeResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                // Cancelling works only through the bound cache service; with no binding the
                // request is dropped.
                case CANCEL_CACHING_MENU_GROUP_ID: {
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            audioCacheService.cancelDownload(url);
                        }
                    }
                    return true;
                }
                case CACHE_TRACK_AND_PLAY_MENU_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        // Only cacheable, non-live items can be downloaded; the rest are ignored
                        // without a message.
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            // Use the service if it is bound, otherwise send an Intent.
                            if (audioCacheService != null) {
                                // The bound call and the intent below mirror each other: true as
                                // the last argument here, AUTOPLAY true in the intent.
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                // Same as cache-and-play but with false as the last argument here and AUTOPLAY
                // false in the intent.
                case CACHE_TRACK_MENU_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case UNCACHE_TRACK_MENU_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            // Uses the bound service directly when there is one, and otherwise a
                            // DELETE intent that starts the cache service for the same URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(url);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev445584.app453630.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case PLAY_TRACK_MENU_GROUP_ID: {
                    // Load up the service with this playlist and jump to
                    // the selected track.
                    playTrack(trackPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // The selected item is stored before showDialog because onPrepareDialog for
                // TRACK_METADATA_DIALOG reads pendingTrackItem to pick and start the right lookup.
                case TRACK_INFO_MENU_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_METADATA_DIALOG);
                        }
                    }
                    return true;
                }
                // Unknown groups are passed on, for example entries added by the base class.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and menu state,
     * then either asks the playlist manager for the playlist or builds it directly from resource
     * arrays, and finally applies volume, ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio59114_activity_title);

        // The controls come from a ViewStub, so they can be inflated into their slot at run time;
        // the stub is hidden if inflation gives nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }
        // The recycler is used without a null check, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needRestoreTrackInfo = false;
        // Only filled when still unset, so a value set earlier is kept.
        if (themeResId == -1) {
            themeResId = AppColors.getDefaultColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a lookup was running when the activity was destroyed;
            // needRestoreTrackInfo then makes the playlist load ignore the file's age.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needRestoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so that the bar is not blank until the service
            // reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When the manager is not already loading, this instance starts the work; otherwise it
        // only restores flags and the spinner.
        if (!Audio59114_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio59114_track_types,
                                                       R.array.Audio59114_track_files);
            if (playlistExpandable) {
                // Expandable playlists need a refresh button
                needRefreshAction = true;
                long maxAge;

                // Normal start: accept a saved playlist up to 24 hours old; when info dialog state
                // is being restored, a max age of 0 is passed instead.
                boolean startExpansion = (showingTrackInfo == false && needRestoreTrackInfo == false);
                if (startExpansion) {
                    // 24 hours × 60 minutes × 60 seconds × 1000 ms = 86,400,000 ms.
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours
                } else {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // not expandable, can build playlist immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The asset path that addTracks and the playlist use; expandPlaylist builds from
                // the same path.
                expander.path = "Audio59114/playlist_453630_445584_59114";
                // The four arrays are read in parallel, so an index means the same track in files,
                // titles, descriptions and types.
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                                        R.array.Audio59114_track_files,
                                        R.array.Audio59114_track_titles,
                                        R.array.Audio59114_track_descriptions,
                                        R.array.Audio59114_track_types);
                // The new list takes the stored modes; the owner class name lets the list be
                // matched to this screen.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                // Creates the adapter at once, so the list is visible without waiting for the
                // service.
                refreshList();
            }
        } else {
            // After recreation these flags came from the saved state, so they are only worked out
            // here on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio59114_track_types,
                                                           R.array.Audio59114_track_files);
                // Expandable playlists need a refresh button
                needRefreshAction = playlistExpandable;
            }
            // A running expansion means the refresh spinner should show; startRefreshSpin defers
            // it until the menu exists.
            if (Audio59114_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                            (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation stays -1 when the default display is not available.
            displayRotation = display.getRotation();
        }

        // -1 means the text color comes from the toolbar theme instead of a palette swatch.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs: an indeterminate progress dialog while details are fetched, and the
     * info dialog that shows them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_METADATA_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and discards the dialog;
                // with no lookup running, cancelling leaves everything as it is.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_METADATA_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            case TRACK_INFO_DIALOG: {
                // Inflated without a parent and kept in a field, because onPrepareDialog and
                // onSaveInstanceState look up views inside it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog dlg
                        = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the flag, so the info dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, shows or removes share and refresh, and starts a spinner that was
     * asked for before the refresh item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        // refreshMenuItem is kept only while the refresh action is wanted; startRefreshSpin and
        // stopRefreshSpin do nothing to the menu while it is null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up a spinner request made earlier, for example while an expansion started in
            // onCreate.
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and false to the base class's three-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled so that it does not report back to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Dropped here rather than on disconnect, so the reference stays until the activity is
        // gone.
        audioService = null;
    }

    /**
     * Handles the options menu; handled selects between returning true and passing the item on to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // Repeat choices count as handled only when a playlist exists; without one they go to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)  {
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
            // The shuffle choices set the mode but leave handled false, so the base class also
            // receives them and its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position and player state are saved first, then a new expansion is
            // requested, which also starts the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's prepared track title, unless it is the no_track
                // placeholder, then appends the item's URL for URL items.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                        text = trackTitle;
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no prepared service track, the playlist's current item is described
                    // instead.
                    text = describeTrack(playlist.getCurrentItem());
                }
                // Falls back to the listening_to string with the AppColors name so that the share
                // text is never empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getName(this, themeResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        // Unhandled items are passed to the base class; handled ones return true.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so that refreshList can scroll back to the position the next time
        // the screen starts.
        savePlaylistState();
        retainedForConfig = false;
    }

    /**
     * For the info dialog it fills each section and hides empty ones; for the metadata dialog it
     * starts the lookup that fits the pending item, or closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The view is filled only while the info dialog is meant to be open and has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading;
                View line;
                TextView text;
                int visibility;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text together when its value is non-empty, and hides all
                // three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if (heading != null) heading.setVisibility(visibility);
                    if (line != null) line.setVisibility(visibility);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (heading != null) heading.setVisibility(visibility);
                    if (line != null) line.setVisibility(visibility);
                    if (text != null) text.setVisibility(visibility);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(visibility);
                        // The saved scroll offset is applied in a posted runnable so that it runs
                        // after the new text has been laid out; scrolling before layout would have
                        // no height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setVisibility(visibility);
                    }
                }
            }
        } else if (id == TRACK_METADATA_DIALOG) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get stream metadata by URL; other items get file metadata from an
                // asset or from the remote file.
                if (item.type.isLiveStream()) {
                    String url = item.url;
                    // A URL equal to lastBadHtml skips the network fetch and posts the fallback at
                    // once.
                    if (isNewHtml(url)) {
                        pendingTrackItem = item;
                        // The callback gets the activity and item so that it can report through
                        // the static helpers above.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio59114_StreamInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                    } else {
                        handler.post(new Audio59114_StreamInfoFallback(this, item));
                    }
                } else {
                    // pendingTrackItem stays set while the task runs so the lookup can be
                    // restarted if the activity is recreated first.
                    pendingTrackItem = item;
                    TrackInfoListener androidListener = new Audio59114_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(androidListener);
                        trackInfoTask = task;
                        try {
                            String path;
                            path = item.url;
                            // Asset items live under the playlist's folder when there is one:
                            // folder "music" and url "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // When the asset cannot be opened, the lookup ends at once and the
                            // fallback is posted.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio59114_StreamInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(androidListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable, after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(TRACK_METADATA_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the sub-menu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        MenuItem modeItem;
        SubMenu modeMenu;
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            modeMenu = playlistModeItem.getSubMenu();
            if (modeMenu != null) {
                mode = getPlaylistMode();
                int id;
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                modeItem = modeMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            modeMenu = repeatModeItem.getSubMenu();
            if (modeMenu != null) {
                repeat = getRepeatMode();
                int id;
                // OFF and any unknown value check the repeat-off item.
                switch (repeat) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                }
                modeItem = modeMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone, notification and alarm requests from
        // requestSetSoundPermission; other codes go to the base class.
        switch (requestCode) {
            // A cancelled request gives empty arrays, which the length check treats as denied.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every code, granted or not, so each request is answered once.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On returning to an expandable playlist it refreshes the ad and, depending on the manager's
     * status, runs a new expansion or reloads the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio59114_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same 24-hour limit (86,400,000 ms) as the first load in onCreate.
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000); // 24 hours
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
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainedForConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, lookup and menu state read back in onCreate; the scroll offset is taken
     * from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is pending, so the restored value is null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start, binds the cache service, registers the three
     * receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so that a bind already in progress is not started a second time.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 go with the bind request; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent(
                    "net.mivorio.dev445584.app453630.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores bindService's return value at once, so a failed bind leaves the flag false
            // and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The service's state, text, position, track and error broadcasts are delivered to
        // AudioServiceReceiver through registerLocalReceiver.
        if (audioServiceReceiver == null) {
            // start receiving the service's broadcast messages
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerLocalReceiver(this, audioServiceReceiver, filter);
            }
        }
        // Receives the ringtone-set and error broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerLocalReceiver(this, setRingtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts; PlaylistManagerReceiver acts on them.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerLocalReceiver(this, playlistManagerReceiver, filter);
            }
        }

        // Runs even before any bind completes; with no service it just disables the seek bar.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services and unregisters
     * the receivers, in the opposite order to onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skips the save while the manager is already saving, so that two saves do not
            // overlap.
            if (!Audio59114_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only a request was made, matching the bindRequested flag set in
        // onStart and playTrack.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Cleared so that the next updateSeekBar and setTrackTitle look the views up again after
        // the restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * -1 for background means no swatch color, so the controls keep their background; bodyText is
     * passed on as is.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int bodyText) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyText);
    }

    /**
     * Works out textColor (-1 means from the toolbar theme) and the dimmer iconColor, then tints
     * every control: play, pause, prev, next and the time labels with textColor, shuffle and
     * repeat with iconColor.
     */
    private void applyToolbarColors(int bodyText) {
        if (bodyText == -1) {
            int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                Context resId = ThemeUtils.getThemedContext(this, toolbarResId);
                textColor = ThemeUtils.getTextColor(resId);
            }
        } else {
            textColor = bodyText;
        }
        // iconColor starts equal to textColor and stays so when the theme has no toolbar_theme
        // attribute.
        iconColor = textColor;
        int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            Context resId = ThemeUtils.getThemedContext(this, toolbarResId);
            iconColor = ThemeUtils.getInactiveColor(resId, textColor);
        }
        ImageView colorView = (ImageView) findViewById(R.id.play);
        if (colorView != null) {
            colorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        colorView = (ImageView) findViewById(R.id.pause);
        if (colorView != null) {
            colorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        colorView = (ImageView) findViewById(R.id.prev);
        if (colorView != null) {
            colorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        colorView = (ImageView) findViewById(R.id.next);
        if (colorView != null) {
            colorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive color here; updateShuffleIcon and updateRepeatIcon
        // re-tint them when their mode is on, so those must run after this.
        colorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (colorView != null) {
            colorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        colorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (colorView != null) {
            colorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tapping a row plays that track; negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int trackPosition) {
        // Load up the service with this playlist and jump to
        // the selected track.
        if (trackPosition >= 0) {
            playTrack(trackPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu with the group id for each action and the row position as item id;
     * invalid positions get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackPosition) {
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem audioItem = playlist.getItem(trackPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise just a generic
                // header is set.
                menu.add(TRACK_INFO_MENU_GROUP_ID, trackPosition, Menu.NONE,
                            R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as checked by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP_ID, trackPosition, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, trackPosition, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_MENU_GROUP_ID, trackPosition, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_TRACK_MENU_GROUP_ID, trackPosition, Menu.NONE,
                            R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent newIntent) {
            String action = newIntent.getAction();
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
     * statusText is updated as well as the view, so the text survives recreation through the saved
     * state.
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

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A base list is published
     * first through setLoadedPlaylist, and PLAYLIST_EXPANDED later reads the result back with
     * getLoadedPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio59114_PlaylistManager.class);
        // Same path and settings as the direct build in onCreate, so both paths give a list for
        // this screen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio59114/playlist_453630_445584_59114";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio59114_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio59114_track_files);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio59114_track_titles);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio59114_track_descriptions);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio59114_track_types);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager is asked to save after expanding, which is why the expanded handler in
        // PlaylistManagerReceiver does not save again.
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpin();
    }

    /**
     * Updates the list on the screen
     */
    private void refreshList() {
        // Creates the adapter on first use and afterwards gives it the current playlist, then
        // scrolls to the saved position and handles a pending refresh.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter
                        = new TrackListAdapter(this, this, this,
                        playlist, net.mivorio.dev445584.app453630.R.layout.audio_list_row_audio59114
                );
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // ask the list to jump to the saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Index 0 is used when no position has been saved yet.
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Track 0 is started only when the service is stopped, or paused on another playlist;
            // otherwise a pending refresh is just cleared.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored name is the source of truth, with OFF as its default; valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        // The fallbacks apply only when no preferences object was returned; a stored or default
        // name always gives a non-null mode.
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

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Keys in the getPreferences file, apart from the mode keys in SHARED_PREFS_NAME.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Saves the list position, the player state and the current track.
     */
    private void savePlaylistState() {
        // Stores the first fully visible row, the player state name and the current index; nothing
        // is stored before the layout manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so 0 is stored
            // instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a bound service holds a playlist matching this screen's, whatever its play state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());

        return result;
    }

    /**
     * Publishes the playlist through the static setLoadedPlaylist before starting the SAVE
     * request, since the request names only the file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.action.SAVE",
                null, this, Audio59114_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio59114_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress view on the refresh item, or records the request so that
     * onCreateOptionsMenu can start it once the item exists.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call; it is enabled only while the service plays this
     * playlist. It then shows duration, position and title, schedules progress ticks while playing
     * and adds a seek listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the title view was cleared, as playTrack
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 means no position is known, shown as 0:00; a known position such as 65000
                    // ms is passed to TimeFormatter.format.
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
                    // Starts the one-second tick only while playing; progressUpdater posts itself
                    // again after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when this playlist is playing; the time label
                // follows the drag in every case where the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Controls are updated from the service's live playing state each time this runs.
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one shared toast gets the new text.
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
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return result;
    }

    /**
     * Last step for setting a sound: needs mounted external storage, a valid row, a non-live item
     * and, for ringtones, telephony; then SetRingtoneService gets the item, playlist folder and
     * type.
     */
    private void setAsSound(int trackPosition, int soundType) {
        // Without mounted storage the attempt stops with a message that names the kind of sound.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null, which shows the could-not-get-item
                // message.
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    // live streams cannot be set as a sound
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // ringtones need a device with telephony
                        if (!hasTelephony()
                                && (
                                soundType == RingtoneManager.TYPE_RINGTONE)
                                ) {
                            // The ringtone type alone needs telephony; notification and alarm
                            // sounds go ahead without it.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER",
                                              playlist.folder);
                            intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE",
                                              soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String message;
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time labels are looked up lazily and kept; the seek bar and the receiver write through
     * these setters.
     */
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

    /**
     * Every second while the service plays, it copies the position to the seek bar and label and
     * posts itself again; it stops once playback ends or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Position -1 is passed to setProgress, which limits it to the bar's
                        // minimum, and the label shows 0:00.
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

    /**
     * Set from the default display in onCreate; -1 means unknown.
     */
    private int displayRotation = -1;

    /**
     * Moves the cursor, hands the playlist to the service and starts the given index; when not
     * bound yet it binds with the same intent so that onServiceConnected runs later.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        // The adapter must already exist, since recyclerView.getAdapter() is used here; without an
        // item or a service nothing is sent.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(trackPosition) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                                            Audio59114.this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackPosition);
            startService(startIntent);

            // Clearing the title view makes updateSeekBar reload the title from the service.
            trackTitleView = null;
            // Binding with the start intent sets bindRequested, so onStop unbinds it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Takes over the service's current track and player state for a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping its current track. When the
        // service plays neither the old nor the new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service still plays the old list, the index transfer is skipped; only
                // the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by URL.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                                       audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                // try matching on the URLs
                                currentTrack = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Start offset 0 with no play intent, so the list is swapped without restarting
            // playback.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Follows the service's broadcasts, but only while it plays this screen's playlist; broadcasts
     * about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent newIntent) {
            String action = newIntent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                    String state = newIntent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                    newIntent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the service must send
                    // a PlaybackState constant name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        // Playing refreshes the seek bar and controls and starts the blinking time
                        // label.
                        case Playing: {
                            updateSeekBar();
                            updatePlayControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Stopped resets the position to 0:00, shows play, and blanks the title
                        // unless it is the no_track placeholder.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Paused shows play and stops the blinking.
                        case Paused: {
                            updatePlayControls(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        }
                        // Preparing shows the new title and pause and resets the position while
                        // the track loads.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so that the current-track marking
                    // is updated.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = newIntent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackInfo = newIntent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; while stopped, real text is
                    // replaced by an empty title unless the placeholder is showing.
                    if (trackInfo == null || trackInfo.length() == 0) {
                        trackInfo = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    trackInfo = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(trackInfo);
                } else if ("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                    // A service error message takes the title's place.
                    String error = newIntent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: loaded and expanded lists replace the current one, a
     * missing file leads to a new expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent newIntent) {
            String action = newIntent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service is given the new list
                // afterwards only if it had none or was playing the old one.
                boolean restartAudio = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        restartAudio = true;
                    }
                }

                // Stored modes are applied to the loaded list, so it follows the user's choices
                // rather than those saved with the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist pl = Audio59114_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    pl.repeatMode = repeatMode;
                    pl.shuffleMode = shuffle;
                    // Must run before playlist is replaced, because syncServicePlaylist compares
                    // the service's list with the old one.
                    syncServicePlaylist(pl);
                    playlist = pl;

                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the playlist file.
                    savePlaylistToFile();
                    // restartAudio is true only with a bound service, so audioService is non-null
                    // here.
                    if (restartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service leaves the time label steady after the reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so a new expansion is started from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, but without saving, since the expansion request
                // already asked the manager to save.
                boolean restartAudio = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        restartAudio = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist pl = Audio59114_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    pl.repeatMode = repeatMode;
                    pl.shuffleMode = shuffle;
                    syncServicePlaylist(pl);
                    playlist = pl;

                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list came back, so the spinner ends either way.
                stopRefreshSpin();
            } else if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = newIntent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status is not a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles every track with the cache database off the main thread and redraws the list if
     * any entry changed; it is started on cache connect and cancelled in onStop.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; all activity fields are read through it.
         */
        Audio59114 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean trackChanged = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && trackChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * With the player bound it also marks the current track's play state; without it only the
         * enabled flags are checked. Cancellation is checked before each track.
         */
        @Override
        protected final Object doInBackground(Object[] o) {
            boolean changed = false;
            AudioCacheService cacheService = activity.audioCacheService;
            if (activity.playlist != null && cacheService != null) {
                // Read once per run, so settings changed during the run apply from the next run
                // on.
                boolean removeExpired = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(audioService.getPlaylist());
                    // When another list is playing, the empty item is used, so the comparison
                    // below is made against AudioItem.empty().
                    AudioItem currentItem = playingThisPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        // sync each track of the list with the cache database
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameCurrentTrack = item.isSameAs(currentItem);

                            // Only tracks already in the cache database are checked for enabled,
                            // queued and playing state.
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // An enabled entry is disabled unless expiry removal is on and the
                                // cached file exists.
                                if (cacheItem.enabled && !(removeExpired && activity.cacheFileExists(url))) {
                                    cacheService.setEnabled(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // start queued downloads
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // A queued entry starts downloading when auto-download is on,
                                    // but only for cacheable, non-live items.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING entries for tracks that are no longer
                                    // current are set back to STOPPED.
                                    if (!playingThisPlaylist || !sameCurrentTrack) {
                                        // clean up for items no longer playing.
                                        changed = true;
                                        cacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // mark the state of the current track
                            if (playingThisPlaylist && sameCurrentTrack) {
                                // The current track is marked STREAMING or PLAYING while playing,
                                // and PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        changed = true;
                                        cacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        changed = true;
                                        cacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    changed = true;
                                    cacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the enabled check is run for each cached
                    // track.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.isCached(url)
                                    && cacheService.getItem(url).enabled
                                    && !(removeExpired && activity.cacheFileExists(url))) {
                                cacheService.setEnabled(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so that onPostExecute can unbox it as its Boolean result.
            return new Boolean(changed);
        }
    }
}
