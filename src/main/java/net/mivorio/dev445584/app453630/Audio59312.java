/*
 * Shows one fixed playlist of audio tracks and controls playback. The list comes either straight
 * from resource arrays or from Audio59312_PlaylistManager, which loads or expands it in the
 * background and reports back by local broadcast. Playback runs in AudioService and caching in
 * AudioCacheService; both are bound in onStart and unbound in onStop, and their broadcasts drive
 * the seek bar, title and play/pause buttons. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist. A track context menu can set
 * a track as ringtone, notification or alarm sound after a write-settings and storage-permission
 * chain, share it, manage its cache entry, or open a track-info dialog filled by background fetch
 * tasks.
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
 * Acts as the click listener for the control bar buttons and, through the two TrackListAdapter
 * interfaces, receives row taps and builds each row's context menu; the adapter is created in
 * refreshPlaylistView with this activity passed as both listeners.
 */
public class Audio59312 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Main toolbar color from onToolbarSwatchReady, also used as the control bar background.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle; it is saved as "StatusText" so the title survives
     * recreation, and the broadcast receiver compares it with the no_track string to decide
     * whether a real title is showing.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set both from the return value of bindService in onStart and again when the connection
     * arrives; cleared on disconnect and in onStop, where it gates unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created each time the cache service connects and cancelled in onStop, which also stops its
     * per-track loop early.
     */
    private CacheStatusTask cacheStateTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; read from the live view on save, restored
     * after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are the dialog's field texts. setTrackInfo fills title, Shoutcast
     * block and description and empties artist, album and year, so onPrepareDialog hides those
     * three rows. All are saved and restored with instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. It is parcelled on
     * save so onCreate knows a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Stream url for which isHtmlChanged returns false; when a live stream's url equals it,
     * onPrepareDialog skips the metadata fetch and posts the fallback. Volatile so a write on one
     * thread is seen by reads on another. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding by the playlist manager; only then does onStop
     * save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh starts track 0 and clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the options menu exists or when the refresh action is
     * removed; startRefreshSpinner and stopRefreshSpinner both check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it; also saved in instance state.
     */
    private boolean progressOnReady;

    /**
     * Whether the options menu keeps its refresh item; set true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be shown; cleared by its OK button or cancel, and
     * saved so a recreated activity re-fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. On service connection it is replaced by the service's playlist
     * when the two match, so both then share one object.
     */
    private Playlist playlist;
    private CacheStore cachedData;

    private SeekBar seekBar;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private TextView tvTrackTitle;

    private ImageButton playBtn;
    private ImageButton pauseBtn;

    /**
     * -1 until onCreate fills it from AppColors; its name becomes the fallback text of a share
     * when no track text is available.
     */
    int defaultAccent = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType carry a
     * request across the rationale dialog, the system settings screen and the permission prompt;
     * pendingRingtoneType holds the track index, not a ringtone type. -1 in either means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so repeated mode changes update a
     * single toast.
     */
    private Toast toast = null;
    /**
     * Placeholder colors; applyToolbarTheme replaces both before the indicators are tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * serviceBindRequested marks a bind already in flight so onStart and playTrackAt don't bind
     * twice. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates both adding an entry in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Next visibility the blink runnable applies to the current-time text; it is flipped on each
     * run.
     */
    private boolean blinkOn = false;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity; task
     * callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /** Display rotation seen when the activity was created. */
    private int lastRotation = -1;

    /**
     * Dialog ids for the managed showDialog/removeDialog/onCreateDialog/onPrepareDialog calls.
     */
    private static final int DIALOG_SHOUTCAST_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Tracks the player service. On connect it stores the service, refreshes the seek bar, starts
     * the blink if paused, and reconciles playlists: it adopts a matching nonempty service
     * playlist, or hands ours to a service with none.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();
            // The blink is the only paused indicator here, so it must start now for a service that
            // was already paused before this activity bound.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // A matching playlist held by the service replaces the loaded one
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // Both branches reset startPosition to 0 and turn autoplay off, so
                        // reconnecting never starts playback by itself; only refreshPending below
                        // does.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must be pointed at the adopted object too, or rows would
                        // show the old playlist's current index and state.
                        TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist yet, so provide it with ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are repainted from the stored modes, not from the service's playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service. On connect it sets the cache file name and starts a
     * CacheStatusTask, whose activity field must be set before execute because doInBackground
     * reads everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.setCacheFile("Audio59312_cache.dat");
            cacheStateTask = new CacheStatusTask();
            cacheStateTask.activity = Audio59312.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // All three cache references are cleared so later calls fall back to sending intents
            // to AudioCacheService.
            cacheBound = false;
            audioCacheService = null;
            cachedData = null;
        }
    };

    /**
     * Each run flips the visibility of the current-time text, making the time blink while playback
     * is paused; stopProgressBlink stops it and forces the text visible again.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (tvCurrentTime != null) {
                if (blinkOn) {
                    tvCurrentTime.setVisibility(View.VISIBLE);
                } else {
                    tvCurrentTime.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, then reposts itself after one
     * second only while the service is playing, so the loop ends by itself on pause or stop.
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 is the service's value for no position; the bar is given that value and
                    // the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", and a web link
     * appends a space and the uri. An item without a title shows only its uri. A nonempty text is
     * placed in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText;
        if (item != null) {
            listeningText = item.title;
            if (listeningText != null && listeningText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistWritten = artist != null && artist.length() > 0;
                boolean albumWritten = album != null && album.length() > 0;
                boolean yearWritten = year != null && year.length() > 0;
                // Example: only year "1999" gives "Song (1999)"; artist and album without year
                // give "Song (A, Album)"; no artist, album or year leaves the title alone.
                if (artistWritten || albumWritten || yearWritten) {
                    listeningText = listeningText + " (";
                    if (artistWritten) {
                        listeningText = listeningText + artist;
                        if (albumWritten) {
                            listeningText = listeningText + ", " + album;
                        }
                        if (yearWritten) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (albumWritten) {
                        listeningText = listeningText + album;
                        if (yearWritten) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (yearWritten) {
                        listeningText = listeningText + year;
                    }
                    listeningText = listeningText + ")";
                }
                // The url is appended only to titled items that are links; untitled items already
                // show the url below.
                if (item.isUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    listeningText = item.url;
                } else {
                    listeningText = "";
                }
            }
        } else {
            listeningText = "";
        }
        // An empty result stays empty so callers can substitute their own fallback text.
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /**
     * Stores the pending request, then either asks for storage permission (through a rationale
     * dialog when the platform says to show one) or, if it is already granted, sets the sound at
     * once. A permission answer arrives in onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog's OK button requests the permission with pendingRequestCode; cancel
                // or any other button drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio59312.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }});
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map 1 to ringtone, 2 to notification and 3 to alarm; the same mapping
            // is used in onRequestPermissionsResult.
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending values are cleared only on this direct path; the prompt path clears them
            // when the result comes back.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only within
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; not-loaded leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.action.LOAD", null, this,
                Audio59312_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59312_playlist.json");
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener serves both buttons, so it must switch on the button id; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel);
        builder.create().show();
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Example: a stream with title "Morning Show" and stream title "Track 5" gets "Morning
        // Show", two line breaks, then "Track 5"; the Shoutcast block then lists online or offline
        // (streamStatus 0 means offline), listeners, peak, max and bitrate, one per line.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (info.getTitle().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + info.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)
            ) + lineBreak +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those rows for
        // every info result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives a finished lookup and shows it through showTrackInfo.
     */
    void handleLookupResult(AudioItem item, ShoutcastInfo info) {
        showTrackInfo(item, info);
    }

    /**
     * Marks the fetch as finished without showing anything.
     */
    void stopWaitingForTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The dialog shows the new fields from the top. */
    void loadTrackInfoArtwork() {
        trackInfoScrollY = 0;
    }

    /**
     * Removing the managed dialog discards its cached instance, so the next showDialog builds a
     * fresh view through onCreateDialog.
     */
    void prepareTrackInfo() {
        removeDialog(DIALOG_SHOUTCAST_TRACK_INFO);
    }

    /**
     * Clears the fetch markers at once, then posts the dialog work to the handler: drop the
     * progress dialog, copy the result into the track-info fields, reset the scroll and show the
     * info dialog, whose contents onPrepareDialog fills.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOUTCAST_TRACK_INFO);
                    isHtmlChanged(item.url);
                }});
        }
    }

    /**
     * SHUFFLE only recolors and keeps the current drawable; the other modes also reset the shuffle
     * drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, repaints the indicator,
     * stores the mode as "PLAYLIST_MODE" and toasts any message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is shuffled only when its order differs from the local playlist or
            // there is none; when both share one object the shuffle above already applied, so it
            // isn't shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences advPrefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (advPrefs != null) {
            SharedPreferences.Editor editor = advPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and the active color; ALL_TRACKS gets the plain
     * repeat drawable in the active color; OFF and any other value get the plain drawable in the
     * inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (mode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, repaints the indicator, stores the
     * mode as "REPEAT_MODE" for getRepeatMode and toasts any message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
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
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service's playlist matches
     * ours, so another playlist's playback still shows the play button here. Button views are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistCurrent();
        if (playBtn == null) {
            playBtn = (ImageButton) findViewById(R.id.play);
        }
        if (playBtn != null) {
            if (playing) {
                playBtn.setVisibility(View.GONE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
            }
        }
        if (pauseBtn == null) {
            pauseBtn = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseBtn != null) {
            if (playing) {
                pauseBtn.setVisibility(View.VISIBLE);
            } else {
                pauseBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: with lastBadHtml null, any non-null uri gives true; once lastBadHtml equals that
     * uri, it gives false. A null uri always gives false.
     */
    private boolean isHtmlChanged(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Reads the service field once into a local; false when the cache service is unbound or the
     * uri is null or empty, otherwise it checks the file at the service's cache path.
     */
    private boolean isCachedFilePresent(String uri) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Asks the user to allow writing system settings and opens the settings screen for this
     * package with request code 50; onActivityResult handles that code and continues to the
     * storage permission step when it is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }}, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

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

    /** Hands the given playlist to the service, carrying over the service's current track and state. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.sameAs(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the current item is looked up in the new playlist by item,
                    // then by uri, and -1 means not found.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is carried over whenever it had a playlist; with no
                // service playlist the new one is handed over as is.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * accentColor -1 means no explicit accent: the active color then comes from the toolbar
     * theme's text color, if that theme attribute resolves. The inactive color is derived from the
     * active color through the same theme, or equals it when the theme doesn't resolve. Called
     * from onCreate with -1 and from onToolbarSwatchReady.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            // Without an explicit accent color, derive one from the toolbar theme.
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int themeid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeid != 0) {
            Context toolbarColor = ThemeUtils.getThemedContext(this, themeid);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, activeColor);
        }

        ImageView audioPlayBtn = (ImageView) findViewById(R.id.play);
        if (audioPlayBtn != null) {
            audioPlayBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView audioPauseBtn = (ImageView) findViewById(R.id.pause);
        if (audioPauseBtn != null) {
            audioPauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView audioTrackTitle = (TextView) findViewById(R.id.track_title);
        if (audioTrackTitle != null) {
            audioTrackTitle.setTextColor(activeColor);
        }
        TextView audioTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (audioTimeCurrent != null) {
            audioTimeCurrent.setTextColor(activeColor);
        }
        ImageView audioPrev = (ImageView) findViewById(R.id.prev);
        if (audioPrev != null) {
            audioPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView audioNext = (ImageView) findViewById(R.id.next);
        if (audioNext != null) {
            audioNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode.
        ImageView audioIndicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (audioIndicatorShuffle != null) {
            audioIndicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView audioIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (audioIndicatorRepeat != null) {
            audioIndicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView audioTimeTotal = (TextView) findViewById(R.id.time_total);
        if (audioTimeTotal != null) {
            audioTimeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item isn't a live stream and the ringtone check passes; each failure shows its own long
     * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the ringtone
     * type.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // isLiveStream is checked before the ringtone case, so a stream always gets
                    // the live-stream toast.
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as any kind of sound.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isNonPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony can't set ringtones.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop doesn't clear this cache.
     */
    private void setTotalTimeText(String s) {
        if (tvTotalTime == null) {
            tvTotalTime = (TextView) findViewById(R.id.time_total);
        }
        if (tvTotalTime != null) {
            tvTotalTime.setText(s);
        }
    }

    /**
     * Makes the track current in the local playlist, hands the playlist to the service and starts
     * the play intent with the track index. The item is read through the adapter, so recyclerView
     * must already exist; without an adapter or bound service nothing is sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar set the title from
            // getNowPlayingText, since it only does so while this field is null.
            tvTrackTitle = null;

            // If the service isn't bound yet, the same play intent is used to bind;
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (tvCurrentTime == null) {
            tvCurrentTime = (TextView) findViewById(R.id.time_current);
        }
        if (tvCurrentTime != null) {
            tvCurrentTime.setText(s);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Also records the text in statusText so it is saved with instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (tvTrackTitle == null) {
            tvTrackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (tvTrackTitle != null) {
            tvTrackTitle.setText(title);
        }
    }

    /**
     * Builds an empty playlist carrying the stored modes, stores it through setLoadedPlaylist
     * before starting the service so the service can find it, then asks the manager to expand the
     * track arrays and save the result to the playlist file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59312_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio59312/playlist_453630_445584_59312";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio59312_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio59312_track_files);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio59312_track_titles);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59312_track_descriptions);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio59312_track_types);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59312_playlist.json");
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps the playlist into it, then scrolls to the
     * row saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio59312));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist; playback of this playlist is left alone. The flag is cleared
            // either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored value wins. Enum.valueOf never returns null and throws on an unknown stored name,
     * so the fallback chain (playlist, then service, then OFF) is used only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences advPrefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
        if (advPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(advPrefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored as "PLAYLIST_MODE" with SEQUENTIAL
     * as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences advPrefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity",
                MODE_PRIVATE);
        if (advPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(advPrefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Saves the first fully visible row as "listIndex", with -1 (no fully visible row) stored as
     * 0, plus the playlist's player state and current index. These go to this activity's own
     * preferences, not the shared file that holds the modes. Nothing is saved before layoutManager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * True only when the bound service's playlist matches ours; most control and broadcast
     * handling checks this.
     */
    private boolean isPlaylistCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 no permission is needed to write settings, so it gives true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Needs the cached time view; without it the blink isn't stopped here.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && tvCurrentTime != null) {
            progressBlinker.stop();
            tvCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with the refresh_progress view as a spinner.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressOnReady = false;
        } else {
            // The menu is not ready yet; start the spinner once it is created.
            progressOnReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressOnReady = false;
    }

    /**
     * Returns the bar and time text to zero.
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
     * Always looks the bar up again, since onStop clears it. The bar is enabled only while the
     * service plays our playlist; then its max is the duration, position and times are copied, and
     * the one-second updater is started if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (tvTrackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    // -1 is the service's value for an unknown duration and shows as 0:00.
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when our playlist is current, but the time text
                // follows the drag whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the current playlist in the manager before starting the save, so the service has it
     * to write; the answer comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.action.SAVE", null, this,
                Audio59312_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59312_playlist.json");
        Audio59312_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Both indicators follow the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id is the row position;
     * onContextItemSelected reads both back. The track-info entry is added only when the row has
     * an item, and the ringtone entry only when isNonPhoneDevice gives true.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtoneEnabled && isNonPhoneDevice()) {
                // Ringtones can only be set on phones
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59312_activity_title);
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
     * Names of the activities this one can navigate up to.
     */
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. If the permission is now granted and a request
     * is pending, the storage step runs next; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands our playlist to the service and plays its current index, or 0 without a
        // playlist. Pause and stop just send the action.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistCurrent()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistCurrent()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a
                // stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the track position set in onCreateTrackContextMenu; -1 skips all groups
        // and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem audioItem;
            Intent shareIntent;
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 first need permission to write settings; if it is missing,
                // the settings screen runs first and onActivityResult continues the chain.
                case 1: // ringtone
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2: // notification sound
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3: // alarm sound
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                // Share sends the built listening text, or the fallback with the accent color's
                // name when the track gives no text.
                case 4: // share
                    if (contextShareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String listeningTo = buildListeningText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppColors.getName(this, defaultAccent));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // starts the actual fetch.
                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 differ only in autoplay. A bound cache service downloads
                // directly; otherwise a DOWNLOAD intent starts the service with the uri.
                case 11: // cache and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15: // play
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing.
                case 16: // pause
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                // Rewind seeks to 0 when the row is the playing track and resets the cache limit
                // of its uri to 0; rows are redrawn only if something was done.
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setLimit(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setLimit(playlist.getUri(trackIndex), 0);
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
                    handled = true;
                    break;
                // Deleting the cached file uses the bound service or, failing that, a DELETE
                // intent.
                case 19: // delete cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        // Any group handled above returns true, even when its flag or checks skipped the action.
        if (!handled) return super.onContextItemSelected(item);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio59312_activity_title);

        // Inflates the control bar from its stub; NO_ID keeps the ids from the inflated layout.
        int stubLayout = R.layout.music_controls;
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(stubLayout);
            controlsStub.setInflatedId(View.NO_ID);

            View inflatedView = controlsStub.inflate();
            // If inflation failed, hide the control bar.
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playBtn == null) {
            playBtn = (ImageButton) findViewById(R.id.play);
        }
        if (playBtn != null) {
            playBtn.setOnClickListener(this);
        }
        if (pauseBtn == null) {
            pauseBtn = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseBtn != null) {
            pauseBtn.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't resize the list, so the list's own size can stay fixed.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccent == -1) {
            defaultAccent = AppColors.getDefaultColor(this);
        }

        // Set when a fetch was in progress at save time; together with showingTrackInfo it selects
        // the load age below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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

            // These three flags are restored before the loading decision below, which may
            // overwrite the last two.
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // If the manager isn't busy, an expandable playlist is loaded from its saved file
        // (answered by broadcast), and a plain one is built from the resource arrays and shown at
        // once.
        if (!Audio59312_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio59312_track_types,
                    R.array.Audio59312_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio59312/playlist_453630_445584_59312";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio59312_track_files,
                        R.array.Audio59312_track_titles,
                        R.array.Audio59312_track_descriptions,
                        R.array.Audio59312_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio59312_track_types, R.array.Audio59312_track_files);
            }
            if (Audio59312_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog inflates a fresh view each time it is created and keeps it in trackInfoView
     * for onPrepareDialog; its OK and cancel clear showingTrackInfo. Cancelling the progress
     * dialog cancels a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOUTCAST_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }})
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface iface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }});
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is shown as an action icon or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

        // handle Refresh icon in a special way
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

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
            // Going to the current track always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries count as handled only with a playlist; without one the superclass
            // handles the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // With a prepared service, the text is its now-playing text (unless it equals
            // no_track) plus the url of a link item; otherwise it comes from the local current
            // item. Empty text falls back to the accent color's name.
            case R.id.share:
                String listeningTo = "";
                Playlist activePlaylist = playlist;

                if (audioService != null && audioService.isPrepared()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentTrackAudioItem = audioService.getCurrentItem();
                    if (currentTrackAudioItem != null && currentTrackAudioItem.isUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentTrackAudioItem.url;
                    }
                } else if (activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(activePlaylist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppColors.getName(this, defaultAccent));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the stored fields, hiding each section's heading, line and text
     * when its field is empty; the scroll is restored after layout through post. For the progress
     * dialog it starts the fetch that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOUTCAST_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is set in a posted runnable because the view has no laid-out
                        // height yet while the dialog is being prepared.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use Shoutcast metadata; asset tracks are read from the app's assets;
            // any other track is read from its remote uri.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Streams get Shoutcast metadata unless this page already failed
                    if (isHtmlChanged(trackItem.url)) {
                        trackInfoItem = trackItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio59312_StreamInfoCallback(this, trackItem));
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    } else {
                        handler.post(new Audio59312_StreamInfoFallback(this, trackItem));
                    }
                } else {
                    trackInfoItem = trackItem;
                    final TrackInfoListener listener = new Audio59312_TrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        // track is local asset
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = trackItem.url;
                            // A nonempty playlist folder prefixes the asset path; for example
                            // folder "music" and url "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio59312_TrackInfoFailure(this));
                            }
                        }
                    } else {
                        // track is remote URI
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after the current showDialog call has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }});
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 mirror the mapping in requestStoragePermissionThenSet, with the track
     * index taken from pendingRingtoneType; a denial does nothing. The pending values are cleared
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status expands again and a SAVED
     * status reloads the file with the day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus state = Audio59312_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate. The scroll offset is taken from the live dialog view, so
     * it is saved only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once (the START intent with PLAYER_TYPE 0), binds the cache
     * service, registers the three receivers once each, then refreshes the seek bar. onStop nulls
     * the receivers so the next start registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev445584.app453630.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The bind result is stored at once, so a failed bind leaves cacheBound false and a
            // later onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerLocalReceiver(this, playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers and drops cached views so they are looked
     * up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio59312_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        tvTrackTitle = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * mainColor -1 means no swatch color, so the control bar keeps its background; the accent is
     * always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Handles playlist manager results: loaded or expanded playlists replace the local one, a
     * missing saved playlist triggers expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean servicePlaylistCurrent = true;
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, because it compares the service's
                // playlist with the old one. It stays true only when the service is bound and
                // either has no playlist or matches, so audioService is non-null wherever it is
                // used below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    servicePlaylistCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // The stored modes are applied to the loaded playlist before anything else sees
                // it.
                Playlist loaded = Audio59312_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved again; the expanded branch below skips this
                    // because the manager was already asked to save after expanding.
                    savePlaylist();
                    if (servicePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    servicePlaylistCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loaded = Audio59312_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (servicePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws if the status names no constant.
                String status = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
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
     * Updates the player UI from service broadcasts, ignoring all of them unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistCurrent()) {
                if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and name an AudioService.PlaybackState constant.
                    // Enum.valueOf throws on null or on any other name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped resets the bar, shows play, stops the blink and clears a
                            // real track title while keeping the no_track text.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopProgressBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startProgressBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they show the new play state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED copies the position, 0 when the extra is missing, to the
                    // bar and time text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Example: an empty or missing text shows no_track; a real text that arrives
                    // while the service is stopped and a real title is showing becomes "",
                    // clearing the title.
                    String nowPlaying = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast shows its message in place of the title.
                    String message = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record in the background and reports whether any
     * record changed; onPostExecute then redraws the rows. The loop checks isCancelled on each
     * item, so cancelling in onStop ends it early.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio59312 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanged;
            AudioCacheService cacheService = activity.audioCacheService;
            if (activity.playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.matches(audioService.getPlaylist());
                    // With another playlist playing, the comparison uses AudioItem.empty() as a
                    // placeholder item.
                    AudioItem playingItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    hasChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Disable caching unless the cached file is still present.
                                if (cacheItem.enabled && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                    cacheService.setEnabled(uri, false);
                                    hasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream items are
                                // downloaded without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isPlayingItem)) {
                                    // Items marked as playing that are not playing any more are stopped.
                                    cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The item the service is playing gets STREAMING or PLAYING, or PAUSED
                            // when paused; this runs after the stale check so it sets the final
                            // state for that item.
                            if (playlistIsCurrent && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        hasChanged = true;
                                    } else {
                                        cacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        hasChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the enabled check runs, since no item can be
                    // playing.
                    int trackCount = activity.playlist.size();
                    hasChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.isCached(uri)
                                    && cacheService.getItem(uri).enabled
                                    && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                cacheService.setEnabled(uri, false);
                                hasChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                hasChanged = false;
            }

            // The result is boxed because the raw AsyncTask returns Object.
            return new Boolean(hasChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
