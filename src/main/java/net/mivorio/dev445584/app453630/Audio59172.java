/*
 * Drives a list screen that plays an audio playlist through a bound AudioService and tracks
 * download state through a bound AudioCacheService. onCreate either builds the playlist directly
 * from resource arrays or asks Audio59172_PlaylistManager to load or expand it, and the result
 * comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so the two must stay
 * paired. The service connection reconciles the activity's playlist with the service's playlist,
 * and AudioServiceReceiver then keeps the seek bar, buttons and title in step with playback.
 * Shuffle and repeat modes live in shared preferences, and setting a sound walks a chain of
 * permission steps held in pendingType and pendingItemId.
 */
package net.mivorio.dev445584.app453630;

import android.Manifest;
import android.app.Activity;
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
 * Activity that is its own click listener for the play, pause, prev, next, shuffle and repeat
 * controls, and the TrackListAdapter callback for row taps and row context menus. A row's position
 * in the playlist is passed around as itemId and used directly as the playlist index. Most UI
 * state here is recomputed from the bound service, so many methods check service for null before
 * use.
 */
public class Audio59172 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {

    /**
     * Context menu group ids; onContextItemSelected switches on the group to pick the action,
     * while the menu item id carries the track index given to onCreateTrackContextMenu.
     */
    private static final int CONTEXT_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_FROM_CURRENT = 14;
    private static final int CONTEXT_GROUP_PLAY_FROM_BEGINNING = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate
     * number space from the permission request codes, so sharing the value 2 causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These codes serve three purposes at once: the pendingType value kept across dialogs, the
     * requestCode passed to requestPermissions, and the selector that onRequestPermissionsResult
     * and checkStoragePermission map to a RingtoneManager type (1 ringtone, 2 notification, 3
     * alarm).
     */
    private static final int PERMISSION_REQUEST_SET_AS_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_AS_ALARM_SOUND = 3;
    /**
     * Request code for the system write settings screen; onActivityResult matches on it to resume
     * a pending set-as-sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares the one checker that isParentReachable consults.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created while the activity is constructed on the main thread, so work posted here, such as
     * showing the track info dialog after a loader finishes, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    // Track Info
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog is up; onPrepareDialog reads it
     * to start a loader, and it is saved as a Parcelable so a recreated activity can resume the
     * fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info task, kept so a cancelled progress dialog or onDestroy can call cancel(true) on
     * it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Live stream URL that isNewHtml compares against; when a stream's URL equals it,
     * onPrepareDialog skips the metadata fetch and posts the fallback instead. It is volatile so a
     * write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; the OK button and cancel clear it, and
     * onSaveInstanceState uses it to decide whether to record the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, saved and restored so the title survives recreation and
     * so the Stopped and now-playing branches can tell whether the no_track text is showing.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills in AppColors.getDefaultColor, and the share paths
     * use its name as fallback text when a track yields no listening text.
     */
    int appColor = -1;
    /**
     * Whether the track resource arrays need expanding by the playlist manager; when true the
     * playlist is loaded, saved and refreshed through the manager in onCreate, onStop and
     * onRestart instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter; onServiceConnected may replace it with the service's own
     * instance when both match, after which the activity and the service share index and state.
     */
    private Playlist playlist;
    // Broadcast Receiver
    private AudioServiceReceiver audioServiceReceiver;
    private CacheStore cacheLoadTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item existed,
     * and onCreateOptionsMenu honours it; needRefreshAction decides whether the refresh item stays
     * in the menu at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * When true, whichever of onServiceConnected or setupAdapter sees it first with both playlist
     * and service present starts track 0 and clears it.
     */
    private boolean initialScrollPending;
    /**
     * Audio Service
     */
    private AudioService service;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no set-as-sound request is in flight; otherwise these hold the permission code and
     * track index across the settings screen, the rationale dialog and the permission prompt, and
     * every exit path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * bindPending covers the gap between bindService and onServiceConnected so onStart does not
     * bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gates that decide which context menu entries are offered and whether their selection is
     * acted on.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * One Toast reused by showToast so a new message replaces the text of the one on screen rather
     * than queueing another.
     */
    private Toast toast = null;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Play controls
     */
    private SeekBar seekBar;
    /**
     * Views looked up lazily by their setters; trackTitleView is reset to null in playTrack and
     * onStop so setupSeekBar reloads the title from the service.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * ARGB tints for the controls; both start as translucent white (alpha 0xdf) and applyTheme
     * replaces them, with inactiveColor used for the shuffle and repeat indicators when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set from a valid accent in onToolbarSwatchReady and used as the controls' background.
     */
    private int toolbarColor;

    /**
     * Connection to AudioService; besides storing the service it syncs the seek bar, the blink
     * state and, most importantly, which Playlist object the activity and the service use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service inside its service field; get() yields it and the
            // cast assumes the bound service is an AudioService.
            service = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            setupSeekBar();

            // A paused player starts the time label blinking straight away so the paused state
            // shows without waiting for a broadcast.
            if (service.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two lists: an empty service receives the activity's list without
            // autoplay, while a matching service list is adopted as the activity's own and handed
            // to the adapter, so later index changes are visible to both sides. A non-matching
            // service list is left alone.
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.startPosition = 0;
                    service.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending initial play runs here when the service connects after the playlist
                // was already built.
                if (initialScrollPending) {
                    playTrack(0);
                    initialScrollPending = false;
                }
            }

            // Indicators are refreshed here because getShuffleMode and getRepeatMode can consult
            // the service when preferences are unavailable.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private CacheStatusTask cacheStatusTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; once bound it names the cache data file for this screen and
     * starts a CacheStatusTask to reconcile the list's cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // The file name must be set before the status task runs, since the task queries the
            // cache service for each track.
            cacheService.setCacheFile("Audio59172_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio59172.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache service reference is dropped here, and CacheStatusTask reads it through a
            // local copy so a mid-run disconnect does not null it under the task.
            cacheBound = false;
            cacheService = null;
            cacheLoadTask = null;
        }
    };
    /**
     * Text for the track info dialog; onPrepareDialog hides the heading, divider and text of each
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and searched by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Each run shows or hides the current time label according to blinkVisible and then flips the
     * flag, so repeated runs from BlinkController make the label blink while paused.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }

                        // Flipped after applying so the next run applies the opposite visibility.
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service position and repaints the seek bar and time label, rescheduling itself one
     * second later only while the service reports playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int seekPosition = service.getPosition();
                    // -1 means no position is available; the label falls back to 0:00, and
                    // setProgress clamps the negative value to the bar's minimum.
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts false, so the first blink step hides the label.
     */
    private boolean blinkVisible = false;

    /**
     * Builds the share text, for example title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". For a URL item the uri is appended after a space. Without a title the uri is used
     * alone. A nonempty result is wrapped in the listening_to string, and an empty one is returned
     * as it is.
     */
    private String getListeningText(AudioItem item) {
        // Starts empty so a null item returns the empty string and callers substitute their own
        // fallback.
        String listeningText = "";

        if (item != null) {
            listeningText = item.title;

            // With a title, optional details are added in parentheses and separated by commas in
            // the fixed order artist, album, year; for example an empty artist, album "B" and year
            // "2001" produce "Song (B, 2001)".
            if (listeningText != null && listeningText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";

                    if (hasArtist) {
                        listeningText += artist;

                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }

                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningText += album;

                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }

                    listeningText += ")";
                }

                // URL items also carry their address, so a title "Live" with url "u" becomes "Live
                // u" after the details.
                if (item.isUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += item.url;
                }
            } else {
                // Without a title the URL alone is used, and an item with neither gives an empty
                // result.
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    listeningText = item.url;
                } else {
                    listeningText = "";
                }
            }
        }

        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /* (non-Javadoc)
    * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(
    *  int, java.lang.String[], int[])
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        // The request code is the pendingType that checkStoragePermission passed to
        // requestPermissions, and pendingItemId still holds the track chosen before the prompt
        // appeared.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_AS_RINGTONE:
                // An empty results array happens when the request is interrupted, so it is treated
                // as a denial.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }

        // Cleared after every outcome, including the default branch, so a stale request cannot
        // fire later.
        pendingType = -1;
        pendingItemId = -1;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the user returns from the write settings screen started by
        // requestWriteSettingsPermission; the result code is not consulted and the permission is
        // re-read instead.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemId != -1) {
                        // Continues the chain into the storage permission step with the request
                        // saved before the settings screen opened.
                        checkStoragePermission(pendingType, pendingItemId);
                    }
                } else {
                    pendingType = -1;
                    pendingItemId = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the set-as-sound chain, reached once settings may be written. The request is
     * stored before any dialog appears because the rationale dialog and the permission prompt
     * answer asynchronously and read it back from the fields.
     */
    private void checkStoragePermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        final Activity activity = this;

        // Three outcomes: explain and then ask, ask directly, or act at once when storage writing
        // is already granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again.
                DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive and negative buttons share this listener, so which selects
                        // between requesting with pendingType as the request code and abandoning
                        // the request.
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                // Back or an outside tap also abandons the request so the pending fields do not
                // linger.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        };

                // The user sees the explanation first, and only the OK button issues the
                // permission request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        retryListener, cancelListener);
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission been granted. Continue setting the sound with the appropriate type
            switch (type) {
                // Maps the permission code to the RingtoneManager type, for example 2 becomes
                // TYPE_NOTIFICATION; any other code sets nothing but still clears the pending
                // request below.
                case PERMISSION_REQUEST_SET_AS_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_AS_ALARM_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks Audio59172_PlaylistManager to load the saved JSON playlist and passes maxAge in
     * milliseconds; onCreate passes 0 when track info was involved and 86,400,000 (24 h)
     * otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.action.LOAD", null,
                this, Audio59172_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist, so loads read what those
        // wrote.
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59172_playlist.json");
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Both buttons use the same click listener, whose which argument tells them apart, while
     * cancelListener covers dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the dialog fields from the item and, for a stream, its ShoutcastInfo. The empty marker
     * is compared by identity, so only the ShoutcastInfo.empty() instance itself counts as no
     * data.
     */
    private void populateTrackInfo(AudioItem item, ShoutcastInfo statusData) {
        if (statusData != null && statusData != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            // A stream title is appended below the item's title after a blank line, built from two
            // line separators.
            if (statusData.getTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + statusData.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Online or offline status followed by current and unique listeners, peak, max and
            // bitrate, each on its own line.
            trackInfoShoutcast =
                    (statusData.streamStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            newLine +
                            getString(R.string.metadata_current_listeners, statusData.currentListeners,
                                    statusData.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, statusData.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, statusData.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, statusData.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked, so onPrepareDialog hides those sections for info
        // shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Package-private static entry points that let helper classes act on an activity instance
     * passed in explicitly.
     */
    static void applyShoutcastInfo(Audio59172 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Clears the loader and the pending item, ending the in-progress state of a track info fetch.
     */
    static void resetTrackState(Audio59172 audio) {
        audio.trackInfoLoader = null;
        audio.gettingTrackInfo = null;
    }

    /** The dialog shows the new fields from the top. */
    static void refreshTrackViews(Audio59172 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Discards the cached info dialog so the next showDialog builds a fresh one.
     */
    static void prepareDialog(Audio59172 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The loader fields are cleared at once, and the dialog work is posted to the main-thread
     * handler so callers on other threads do not touch views.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo statusData) {
        trackInfoLoader = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the getting track info dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Fields are filled before showDialog because showDialog calls
                    // onPrepareDialog, which copies these fields into the views.
                    populateTrackInfo(item, statusData);

                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Only SHUFFLE counts as active; SEQUENTIAL and any other mode get the plain shuffle icon in
     * the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is not changed here, only recoloured with the active tint.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, persists it, and
     * optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reorders the list immediately, while SEQUENTIAL only changes
            // the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is shuffled only when it does not already share the activity list's
            // order, so a list the two sides share is not reordered a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the playlist mode now
        SharedPreferences prefs =
                getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity",
                        MODE_PRIVATE);

        // The enum name is stored under PLAYLIST_MODE and read back by getShuffleMode with
        // valueOf, so renaming a ShuffleMode constant would break saved values.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode sees the new value.
                editor.commit();
            }
        }

        // The menu path passes null and stays silent, while the indicator button passes a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and unknown modes show the plain icon inactive; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS keeps the plain icon, both tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through its setter while the activity list's field is set directly; both
     * are updated so playback and the next save agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode now
        SharedPreferences sharedPrefs =
                getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity",
                        MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                // Stored under REPEAT_MODE as the enum name for getRepeatMode to parse back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updatePlayControls(boolean isPlaying) {
        // Controls show the playing state only when the service is also on this screen's playlist;
        // otherwise the play button stays visible even if other audio is playing.
        isPlaying = (isPlaying && isPlayingCurrent());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Play and pause are kept mutually exclusive, one visible and the other gone.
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
     * True for any non-null URL other than the last one recorded in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Also called from CacheStatusTask on a background thread, so the field is read once into a
     * local to avoid it turning null between the check and the use.
     */
    private boolean isCachedFile(String uri) {
        AudioCacheService cacheService = this.cacheService;
        if (cacheService != null && uri != null && uri.length() > 0) {
            // The cache service maps the track URI to a local path, and only an existing file
            // counts as cached.
            File cacheFile = new File(cacheService.getPath(uri));

            return cacheFile.exists();
        }

        return false;
    }

    /**
     * First step of the set-as-sound chain when canWriteSettings is false; the request is stored
     * first so onActivityResult can continue it.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system page for this package, and the user's return is handled
                        // under REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                settingsListener, cancelListener);
    }

    /**
     * Checks conditions in order, each failure ending in its own toast: external storage mounted,
     * a playlist present, a valid index, not a live stream, and for ringtones a phone radio. Only
     * then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(itemId) ?
                                playlist.getItem(itemId) :
                                null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A ringtone is refused without telephony, while notification and alarm
                        // sounds are still allowed on such devices.
                        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast =
                                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // The work runs in SetRingtoneService, which reports back through the
                            // RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver listens
                            // for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        }
                    } else {
                        Toast toast =
                                Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast =
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast =
                    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then reused with new text each time.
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
     * Hands a freshly loaded playlist to the service while keeping the service on the track it is
     * actually playing. A service list that does not match the new one is left untouched and the
     * new list is not passed on.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the objects already match there is nothing to carry over, and only the
                // player state is copied below.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only if it points at the item
                    // the service is playing. Otherwise the new list is searched by item and then
                    // by URI; for example, with index 3 but the playing item at position 5 of the
                    // new list, the new list's index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service may be playing a track other than the selected one.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), service.getCurrentItem())) {
                        AudioItem currentTrack = service.getCurrentItem();

                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 from a failed search is skipped, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The loaded list takes the service's playback state so row indicators draw
                // correctly.
                newPlaylist.playerState = service.getState();
            }

            // Reached both after merging and when the service had no list, so the service ends up
            // on the new list in either case.
            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * accentColor -1 means derive the active tint from the toolbar theme's text colour; any other
     * value is used as is. The inactive tint is then derived from the active one through the same
     * theme.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = accentColor;
        }

        // Falls back to the active colour when the toolbar theme attribute is missing.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // The tints are pushed onto each control that exists in the current layout, and missing
        // views are skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTitle = (TextView) findViewById(R.id.time_current);

        if (currentTitle != null) {
            currentTitle.setTextColor(activeColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);

        if (prevIndicator != null) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);

        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);

        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Looks the view up on first use and then reuses it.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Selects the track, hands the activity's playlist to the service and starts it with the play
     * action plus TRACK_INDEX, binding if needed. It reads the item from the adapter, so nothing
     * plays before setupAdapter has attached one.
     */
    private void playTrack(int currentTrackIndex) {
        // Start playing the desired track
        // Make sure all the other service settings are current too
        if (playlist != null) {
            // The index is set before the playlist is handed over so the service sees the new
            // selection.
            playlist.setCurrentIndex(currentTrackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(currentTrackIndex);
        }

        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);

            // Sent through startService so the service keeps running after the activity unbinds in
            // onStop.
            Intent intent = new Intent(service.getPlayAction(), null, Audio59172.this, service.getClass());
            intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", currentTrackIndex);

            startService(intent);

            // Forces setupSeekBar to refresh the title from the service.
            trackTitleView = null;

            // When not yet bound, binding with the same intent makes onServiceConnected run the
            // seek bar setup once the service arrives.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private static String getEventName() {
        // Lower-cases "Audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view is missing, so it can be saved and
        // reapplied.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards, with the refresh spinner running until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio59172_PlaylistManager.class);

        // The descriptor carries path, expand mode, current shuffle and repeat modes and the
        // owning class; it is handed to the manager through setCurrentPlaylist before the intent
        // is sent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio59172/playlist_453630_445584_59172";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio59172_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives resource array ids, not their contents, for files, titles,
        // descriptions and types.
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio59172_track_files);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio59172_track_titles);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59172_track_descriptions);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio59172_track_types);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59172_playlist.json");
        // Saving after expanding writes the same JSON file that loadPlaylist later reads.
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and performs any pending initial play.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59172));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Reads the row index that saveScrollState wrote, defaulting to 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            if (initialScrollPending && playlist != null && service != null) {
                boolean serviceUsingSamePlaylist = playlist.matches(service.getPlaylist());

                // Track 0 is played only when the service is stopped, or paused on a different
                // playlist; a paused matching playlist is left where it is.
                if (service.isStopped() || (service.isPaused() && !serviceUsingSamePlaylist)) {
                    playTrack(0);
                }

                initialScrollPending = false;
            }
        }
    }

    /**
     * Saved preferences take precedence. Because the default is OFF's name, the result is non-null
     * whenever preferences exist, and the playlist and service fallbacks apply only when they do
     * not.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Check saved playlist mode
        SharedPreferences sharedPrefs =
                getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);

        if (sharedPrefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode =
                    Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                // Check in-memory playlist
                if (service != null) {
                    mode = service.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode: the saved PLAYLIST_MODE value, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Check saved playlist mode
        SharedPreferences prefs =
                getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            mode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                // Check in-memory playlist
                if (service != null) {
                    mode = service.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Records the first fully visible row plus the playlist's player state and current index in
     * the activity's own preferences.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, such as with an empty list or a row
            // taller than the screen.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
            {
                // Fall back to the first row when no row is fully visible.
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so setupAdapter in a restarted activity reads
                    // the new index.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrent() {
        // True only when the service exists and its list matches this activity's list; most
        // playback UI uses this to ignore audio started from other screens.
        return (service != null && (playlist != null && playlist.matches(service.getPlaylist())));
    }

    /**
     * Before Android M there is no runtime write settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * The label is made visible again so stopping does not leave it hidden in the blink's off
     * phase.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used to hide the ringtone menu entry and to refuse ringtones on devices without a phone
     * radio.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Treat a missing TelephonyManager as available; otherwise the device must have a phone type
        return (telephonyManager == null || telephonyManager
                .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu has not been created yet, the request is deferred through startProgressWhenReady
     * and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // The deferred flag is cleared too, so a later menu creation does not restart a finished
        // spinner.
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up if onStop cleared it, then zeroes both the bar and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again because onStop nulls it. The bar is enabled only while
     * the service plays this playlist.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                // Duration, position and total are read only from a prepared player; otherwise
                // progress is zeroed.
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());

                    // The title is refreshed only after playTrack or onStop cleared the view
                    // reference, so an error message set in the meantime is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int seekPosition = service.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = service.getDuration();

                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress polling loop, which stops itself when
                    // playback stops.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list; the time label
                // follows the thumb in either case.
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingCurrent()) {
                                service.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekBarListener);

                // Brings the play and pause buttons in line with the service state found here.
                updatePlayControls(service.isPlaying());
            } else {
                // Any other audio playing leaves the bar disabled so a drag cannot seek someone
                // else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the activity's list into the manager and asks it to write the JSON file that
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.action.SAVE", null, this,
                        Audio59172_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59172_playlist.json");

        Audio59172_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Reads both modes through their getters, which prefer saved preferences.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onTrackClick(int itemId) {
        // Negative positions, such as -1 for no position, are ignored.
        if (itemId >= 0) {
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        // Adds entries for a valid index only; each entry's item id is the track index, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);

            // Track info is offered only when the item exists, and the header falls back to a
            // generic title otherwise.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (showRingtoneItem && isTelephonyAvailable()) {
                menu.add(CONTEXT_GROUP_SET_AS_RINGTONE,
                        itemId,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND,
                        itemId,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(CONTEXT_GROUP_SET_AS_ALARM_SOUND,
                        itemId,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                menu.add(CONTEXT_GROUP_SHARE,
                        itemId,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59172_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = null;

        Resources res = getResources();
        classNames = res.getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the playlist to the service and starts at the list's current index, or 0
            // without a list, with player type 0.
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;

                    Intent intent = new Intent(service.getPlayAction(), null, Audio59172.this, service.getClass());

                    int startPosition;

                    if (playlist != null) {
                        startPosition = playlist.getCurrentIndex();
                    } else {
                        startPosition = 0;
                    }

                    intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", startPosition);
                    intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, Audio59172.this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, Audio59172.this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this list; otherwise they
                // move the local selection and redraw the rows, and without a playlist they show
                // an error toast.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, Audio59172.this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio59172.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(service.getNextAction(), null, Audio59172.this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio59172.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step; for example one tap from OFF selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();

        // An item id of -1 carries no track and is passed to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Each sound type checks the write settings permission first and the storage
                // permission second; both paths reach setAsSound only when both are granted.
                case CONTEXT_GROUP_SET_AS_RINGTONE:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_SET_AS_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_AS_RINGTONE, itemId);
                        }
                    }

                    break;

                case CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND,
                                    itemId);
                        }
                    }

                    break;

                case CONTEXT_GROUP_SET_AS_ALARM_SOUND:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_SET_AS_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_AS_ALARM_SOUND,
                                    itemId);
                        }
                    }

                    break;

                // Shares the track's listening text as plain text, falling back to the app
                // colour's name when the track yields no text.
                case CONTEXT_GROUP_SHARE:
                    if (showShareItem) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(itemId);

                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);

                                if (listeningText.length() == 0) {
                                    String accentLabel = AppColors.getName(this, appColor);

                                    listeningText = getString(R.string.listening_to,
                                            accentLabel);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast toast =
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                // Stores the item and shows the progress dialog; showDialog runs onPrepareDialog,
                // which starts the actual fetch.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                // Downloads the track with autoplay through the bound cache service, or through a
                // DOWNLOAD intent when unbound; live streams and uncacheable items are skipped.
                case CONTEXT_GROUP_PLAY_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // path: true here, false for a plain download.
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent =
                                        new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Same as the play entry but without autoplay.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent =
                                        new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service, since there is no intent fallback.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;

                // Both play entries start the track through playTrack.
                case CONTEXT_GROUP_PLAY_FROM_CURRENT:
                case CONTEXT_GROUP_PLAY_FROM_BEGINNING:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is using.
                case CONTEXT_GROUP_PAUSE:
                    if (service != null && playlist != null &&
                            playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);

                        Intent intent = new Intent(service.getPauseAction(), null, Audio59172.this, service.getClass());
                        startService(intent);
                    }

                    break;

                case CONTEXT_GROUP_STOP:
                    if (service != null && playlist != null &&
                            playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);

                        Intent stopIntent = new Intent(service.getStopAction(), null, Audio59172.this, service.getClass());
                        startService(stopIntent);
                    }

                    break;

                // Seeks to 0 when the row is the service's current track and resets the cache's
                // stored limit to 0 when the cache service is bound; the rows are redrawn only if
                // something changed.
                case CONTEXT_GROUP_RESET_POSITION:
                    if (service != null && playlist != null) {
                        boolean changed;

                        if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setLimit(playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setLimit(playlist.getUri(itemId), 0);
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

                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI",
                                        audioItem.url);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // Unknown groups return the superclass result directly, without setting handled.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then either builds the
     * playlist directly or asks the playlist manager for it, and finally loads the ad and applies
     * the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio59172_activity_title);

        // The controls layout is inflated through a ViewStub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) makes the inflated root keep the id from its own layout.
            stub.setInflatedId(-1);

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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout is assumed to contain the recycler, which is used without a null check here
        // and in many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppColors.getDefaultColor(this);
        }

        boolean isTrackInfoCreated = false;

        // Load up any saved instance state
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a fetch was under way or the info dialog was open before recreation; it
            // selects the playlist max age below.
            isTrackInfoCreated = (gettingTrackInfo != null || showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set the status text first
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No initial play is requested at creation.
        initialScrollPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built here from the resource arrays.
        if (!Audio59172_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio59172_track_types,
                            R.array.Audio59172_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Don't let the cached playlist expire while track info is being shown or loaded.
                long maxAge =
                        ((isTrackInfoCreated || showingTrackInfo) ?
                                0 :
                                (24 /*Hours*/ * 60 /*MINS*/ * 60 /*SECONDS*/ * 1000 /*MILLISECS*/));

                // The max age is 0 when track info was involved and 86,400,000 ms (24 hours)
                // otherwise.
                loadPlaylist(maxAge);
            } else {

                // Create playlist with selected key
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Audio59172/playlist_453630_445584_59172";
                // Adds the track files, titles, descriptions and types from the four parallel
                // resource arrays.
                builder = builder.addTracks(this,
                        R.array.Audio59172_track_files,
                        R.array.Audio59172_track_titles,
                        R.array.Audio59172_track_descriptions,
                        R.array.Audio59172_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();

                // The adapter can be attached at once since the playlist is built synchronously in
                // this branch.
                setupAdapter();
            }
        } else {
            // If playlist is loading or expanding and this is the first newly created instance
            // of this activity, see if the playlist is expandable.
            if (savedInstanceState == null) {
                // A restored instance keeps its saved expandability, so only a fresh start
                // computes it while the manager is busy.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio59172_track_types,
                                R.array.Audio59172_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expansion already under way; the PLAYLIST_EXPANDED
            // broadcast stops it.
            if (Audio59172_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Runs last so every control looked up by applyTheme has been inflated.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialogs are built here once and reused; their contents are filled in onPrepareDialog
        // each time they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);

                dialog =
                        builder
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and cancel clear showingTrackInfo so
                                        // state saving stops recording the scroll offset.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running loader and removes the dialog, so the next
                // showDialog builds and prepares a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfo = null;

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
        MenuInflater f = getMenuInflater();
        f.inflate(R.menu.audio_list_options_menu, menu);

        // Share is promoted to the action bar with its icon; the findItem result is checked before
        // use.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists, and a deferred spinner request
        // is honoured now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(f, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running info fetch so it does not post to a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        gettingTrackInfo = null;

        // The service reference is dropped here, not in onServiceDisconnected.
        this.service = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Prefers the now-playing text of a prepared service, unless it is the no_track text,
            // plus the URL for URL items. Otherwise it uses the list's current selection, and the
            // colour name as a final fallback.
            case R.id.share:
                String listeningText = "";

                // Share the current song playing
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    // The comparison with the no_track text keeps the placeholder out of the share
                    // text.
                    if (title != null && title.length() > 0 &&
                            !title.equals(
                                    getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = service.getCurrentItem();

                    if (audioItem != null && audioItem.isUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += audioItem.url;
                    }
                } else {
                    // If there is no current song playing, share the current selection
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // getListeningText already includes the URL for URL items.
                        listeningText = getListeningText(playlist.getCurrentItem());
                    }
                }

                if (listeningText.length() == 0) {
                    String accentLabel = AppColors.getName(Audio59172.this, appColor);

                    listeningText = getString(R.string.listening_to, accentLabel);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                Intent intent = null;

                if (service != null) {
                    intent = new Intent(service.getStopAction(), null, Audio59172.this, service.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // handled stays false here, so super.onOptionsItemSelected also runs.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;

            // Menu choices set the mode without a toast and count as handled only when a playlist
            // exists.
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                String toastMsg = null;

                if (item.getItemId() == R.id.repeat_mode_single) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                } else if (item.getItemId() == R.id.repeat_mode_all) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }

                if (playlist != null) {
                    setRepeatMode(repeatMode, toastMsg);
                    handled = true;
                }

                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so setupAdapter can restore it
                // when the new list arrives.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible row and playback state each time the screen leaves the foreground.
        saveScrollState();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // The info dialog is filled from the trackInfo fields, showing each section's heading,
        // divider and text only when the string is non-empty and hiding all three otherwise.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackInfoTitleTextView != null) {
                    // Titleless tracks show the track_has_no_title text instead of an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleTextView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleTextView.
                                setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view, and only when a description is present.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog, preparing it starts the fetch that matches the item's kind.
            final AudioItem audioItem = gettingTrackInfo;

            if (audioItem != null) {
                // Live streams use MetadataFetchTask unless the URL equals lastBadHtml, in which
                // case the fallback is posted at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.url)) {
                        gettingTrackInfo = audioItem;

                        // The callback receives the activity and item so it can reach back through
                        // the static helpers.
                        MetadataFetchTask statusTask = new MetadataFetchTask(new Audio59172_StreamInfoCallback(this, audioItem));

                        trackInfoLoader = statusTask;

                        statusTask.execute(new String[]{audioItem.url});
                    } else {
                        handler.post(new Audio59172_StreamInfoFallback(this, audioItem));
                    }
                } else {
                    gettingTrackInfo = audioItem;

                    TrackInfoListener listener = new Audio59172_TrackInfoListener(this, audioItem);

                    // Bundled assets are read through a file descriptor, while other items go to
                    // RemoteTrackInfoTask by URL.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask loader = new AssetTrackInfoTask(listener);

                        trackInfoLoader = loader;

                        try {
                            String path = audioItem.url;
                            // A non-empty playlist folder prefixes the asset path, so folder
                            // "music" and url "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor trackFd =
                                    getAssets().openFd(path);

                            loader.execute(new AssetFileDescriptor[]{trackFd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the fetch state is cleared and the
                            // fallback is posted instead.
                            trackInfoLoader = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Audio59172_StreamInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);

                        trackInfoLoader = loader;

                        loader.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // With no item there is nothing to fetch, and the dialog removal is posted so it
                // runs after the current showDialog call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        // Checks the submenu entry that matches the saved shuffle mode.
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem shuffleItem = shuffleSubmenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on));

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Update the repeat menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null) {
                // Checks the repeat entry for the current mode, with unknown modes treated as off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;

                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatSubmenu.findItem(repeatId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Refreshes the ad, then either re-expands or reloads the playlist according to the
        // manager's status; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                    Audio59172_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reloading with a 24-hour limit (86,400,000 ms) matches the normal onCreate
                // value.
                loadPlaylist(24 /*Hours*/ * 60 /*MINS*/ * 60 /*SECONDS*/ * 1000 /*MILLISECS*/);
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
        // Marks that the activity is being kept across a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only an active fetch is saved, so onCreate's null check tells whether one was under way.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is open; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Keys mirror the reads in onCreate.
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

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start so preference changes take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindPending) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            bindPending = true;

            Intent intent =
                    new Intent("net.mivorio.dev445584.app453630.audio.action.START", null, Audio59172.this,
                            AudioService.class);
            intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);

            // The START action and player type 0 accompany the bind, and BIND_AUTO_CREATE creates
            // the service if needed.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService's return value records whether the bind was accepted, which decides the
            // unbind in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a BroadcastReceiver for Intents broadcasted by the service
        if (audioServiceReceiver == null) {
            // The receivers are registered only when their fields are null, and onStop nulls them
            // after unregistering, so each start registers exactly once.
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerLocalReceiver(this, ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerLocalReceiver(this, playlistReceiver, filter);
            }
        }

        // Syncs the seek bar with whatever the service is doing on return to the screen.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written back unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio59172_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task is cancelled before unbinding, since it reads the cache service.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds even when the connection had not yet arrived, covering a bind still pending.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cleared so the next onStart looks them up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;

        // Also drops any deferred spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int primaryColor) {

        // Only a valid accent recolours the controls background, while the primary colour always
        // reaches applyTheme, where -1 means theme-derived.
        if (accentColor != -1) {
            toolbarColor = accentColor;

            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the screen layout the base activity inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each track's cache record with the caching settings, the file on disk and current
     * playback, returning whether anything changed so onPostExecute can redraw. doInBackground
     * reads activity fields from the worker thread.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set right after construction by cacheConnection and read by both the worker and
         * onPostExecute.
         */
        Audio59172 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean actionTaken;
            // Read once so a disconnect that nulls the field mid-run does not affect this pass.
            AudioCacheService cacheService = activity.cacheService;

            if (activity.playlist != null && cacheService != null) {
                boolean cachingEnabled =
                        CacheSettings.isCachingEnabled();
                boolean downloadQueueEnabled =
                        CacheSettings.isAutoDownloadEnabled();

                AudioService service = activity.service;
                if (service != null) {
                    boolean playlistsMatch = activity.playlist.matches(service.getPlaylist());
                    // When the service plays another list, the selected-track test compares
                    // against AudioItem.empty().
                    AudioItem currentTrack = (playlistsMatch ?
                            service.getCurrentItem() :
                            AudioItem.empty());

                    int itemCount = activity.playlist.size();
                    actionTaken = false;

                    // The loop checks isCancelled each turn so onStop's cancel ends it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean selectedTrack = item.isSameAs(currentTrack);

                            if (cacheService.isCached(uri)) {
                                // An enabled record is switched off when caching is off or its
                                // file is missing, so only records with both stay enabled.
                                CacheItem cacheItem =
                                        cacheService.getItem(uri);

                                // A cached item is only valid while caching is on and its file exists.
                                if (cacheItem.enabled && !(cachingEnabled && activity.isCachedFile(uri))) {
                                    cacheService.setEnabled(uri, false);
                                    actionTaken = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // Queued items are downloaded when auto-download is on, without
                                // autoplay, and live or uncacheable items are skipped.
                                if (downloadQueueEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!playlistsMatch || !selectedTrack)) {
                                    // If the service isn't using our playlist, or is but
                                    // it's not playing this song, the cache status should
                                    // be STOPPED.
                                    cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                    // Tracks marked playing or streaming that the service is not
                                    // actually playing are reset to STOPPED.
                                    actionTaken = true;
                                }
                            }

                            // The selected track's record follows the service: STREAMING or
                            // PLAYING while playing, and PAUSED when paused; other states leave it
                            // unchanged.
                            if (playlistsMatch && selectedTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.
                                                putItem(uri, CacheItem.CacheState.STREAMING);
                                        actionTaken = true;
                                    } else {
                                        cacheService.
                                                putItem(uri, CacheItem.CacheState.PLAYING);
                                        actionTaken = true;
                                    }
                                } else if (service.isPaused()) {
                                    cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    actionTaken = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the enabled check runs, since playback state cannot
                    // be compared.
                    int itemCount = activity.playlist.size();
                    actionTaken = false;

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (cacheService.isCached(uri)
                                    && cacheService.getItem(uri).enabled
                                    && !(cachingEnabled && activity.isCachedFile(uri))) {
                                cacheService.setEnabled(uri, false);
                                actionTaken = true;
                            }
                        }
                    }
                }
            } else {
                actionTaken = false;
            }

            // Boxed because the task is untyped and its result travels as Object.
            return new Boolean(actionTaken);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean) result;

            // Redraws the rows only for an uncancelled pass that changed something.
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. A service with no list counts as using it.
                final boolean serviceUsingSamePlaylist =
                        (service != null &&
                                (service.getPlaylist() == null ||
                                        service.getPlaylist().matches(playlist)));

                // The saved modes override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                        Audio59172_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merges with the service first so the new list's current index follows the
                    // track being played.
                    applyPlaylist(playlist);

                    setupAdapter();
                    refreshIndicators();

                    // Writes the list straight back, including the modes just applied.
                    savePlaylist();

                    // Only a service that was on the old list is moved to the new one.
                    if (serviceUsingSamePlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    setupSeekBar();

                    // Resumes blinking when the reloaded list is the one paused in the service.
                    if (service != null && isPlayingCurrent()
                            && service.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except that the manager already saved and the refresh
                // spinner is stopped.
                final boolean serviceUsingSamePlaylist =
                        (service != null &&
                                (service.getPlaylist() == null ||
                                        service.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                        Audio59172_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    setupAdapter();
                    refreshIndicators();

                    if (serviceUsingSamePlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws if it is not one.
                String message =
                        intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");

                if (message != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(message);

                    // Only ERROR_EXPANDING needs a response, stopping the spinner; other statuses
                    // are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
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

    /**
     * Turns service broadcasts into UI updates, ignoring every broadcast unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrent()) {
                if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name, and valueOf throws for a missing or
                    // unknown name.
                    String state = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        case Playing:
                            // Playing re-runs setupSeekBar, which also restarts the progress
                            // polling loop.
                            setupSeekBar();
                            updatePlayControls(true);
                            stopBlinking();

                            break;

                        case Paused:
                            updatePlayControls(false);
                            startBlinking();

                            break;

                        case Stopped:
                            // Stopped zeroes progress and clears the title, leaving the no_track
                            // placeholder in place.
                            resetProgress();
                            updatePlayControls(false);
                            stopBlinking();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Preparing shows the upcoming track's title and the pause button while
                        // resetting progress.
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }

                            updatePlayControls(true);
                            stopBlinking();

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Cause the list to get redrawn so any changes due to playing status come out
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Rows are redrawn after any state change so their playing markers update.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates default to 0 when the extra is absent.
                        int seekPosition =
                                intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");

                    // Update the heading
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // While stopped, a cleared title stays cleared: statusText "" with new
                        // text "Song" yields "", while a no_track title is replaced by "Song".
                        if (service != null &&
                                service.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                // Keep the stopped state's cleared title
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        // Empty or missing text shows the no_track placeholder.
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        // Service errors are shown in the title area.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
