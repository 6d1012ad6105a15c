/*
 * Drives an audio player screen that lists tracks and controls an AudioService, which is bound in
 * onStart and released in onStop. The track list is either built from resource arrays or loaded,
 * expanded and saved by Audio59286_PlaylistManager through start-service intents. Results come
 * back as broadcasts to PlaylistManagerReceiver, which takes the new list from the manager's
 * static current-playlist slot and hands it to the player through syncWithService. Player state,
 * position and now-playing text arrive through AudioServiceReceiver and reach the seek bar, time
 * labels, title and play/pause buttons only while the service plays this activity's list. A bound
 * AudioCacheService is reconciled with the list by RefreshCacheTask, and context-menu actions
 * chain permission steps into SetRingtoneService, share intents, cache requests or a track-info
 * lookup shown through managed dialogs.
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
 * Implements the click, track-click and track-menu callbacks itself, so refreshList can hand this
 * activity to the adapter as all three listeners.
 */
public class Audio59286
        extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {

    private static boolean playbackEnabled = true;
    /**
     * Shared resolver consulted by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on only
     * one side restores the default (false, null or 0) without error.
     */
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_GETTING_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, kept apart from the storage-permission
     * request codes 1 to 3 (ringtone, notification, alarm) so onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet chosen; onCreate replaces it with AppColors.getDefaultColor, and both share
     * fallbacks pass it to AppColors.getName.
     */
    int themeIndex = -1;

    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Text last put in the track title view; saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether the refresh menu item exists, whether onStop saves the list and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefreshAction keeps the refresh menu item, refreshItem is that item once the menu
     * exists, and progressWhenReady records a spinner request that arrived before the menu was
     * built.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * Asks the next playlist hand-off to start track 0. onCreate clears it, and onServiceConnected
     * and refreshList clear it once they act on it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * The activity's own playlist. The player service may hold a different list, and
     * isPlayingCurrentPlaylist decides which service updates apply to this screen.
     */
    private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private RefreshCacheTask cacheTask;
    /**
     * These two flags play the same roles for the cache service as playerBound and bindPending do
     * for the player.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private CacheStore cacheInfo;

    /**
     * A storage or write-settings request in flight: the code (1 ringtone, 2 notification, 3
     * alarm) and, in pendingRequestMode, the playlist index. They are kept across the system
     * dialogs; -1 in either means none.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestMode = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes re-text a single toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tints for active and idle controls; applyToolbarTheme overwrites both from the toolbar theme
     * or the swatch color.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindPending is raised whenever bindService is called, and playerBound turns true on
     * connection. Together they keep onStart from binding again while a bind is pending or live.
     */
    private boolean playerBound = false;
    private boolean bindPending = false;
    private AudioService playerService;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Views looked up lazily and cached. onStop clears titleView and seekBar so that they are
     * looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set while the cache service is connected. Context-menu cache actions send start-service
     * intents instead when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Connection for AudioService. On connect it adopts the service's list when that list matches
     * the activity's, or gives the activity's list to a service that has none, then refreshes the
     * seek bar and both mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service behind a reference, so this cast yields the running
            // service instance.
            playerService = (AudioService)((ServiceBinder)service).service.get();
            playerBound = true;
            updateSeekBar();
            // A paused player shows a steady time label, so the blink that state broadcasts start
            // is stopped here.
            switch (playerService.getState()) {
                case Paused: {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                    break;
                }
            }

            if ((playlist != null) && (playerService != null)) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's object keeps the current index and order the player
                    // already uses. The adapter is pointed at the same object so the rows match
                    // playback.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no tracks yet, so the activity's list becomes the service's
                    // list.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }

                // A hand-off that asked to start playback plays the first track now that the
                // service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are read from the stored preferences, the same place setShuffleMode
            // and setRepeatMode write.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; playerService keeps its last value until onDestroy.
            playerBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects this screen's cache file and starts
     * RefreshCacheTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            cacheService.setCacheFile("Audio59286_cache.dat");
            cacheTask = new RefreshCacheTask();
            cacheTask.activity = Audio59286.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the service makes cachedFileExists return false and sends the context-menu
            // cache actions down their intent paths.
            cacheBound = false;
            cacheService = null;
            cacheInfo = null;
        }
    };

    /**
     * Share text for one track, such as "Song (Artist, Album)". Artist, album and year are joined
     * in that order, each only if non-empty. Without a title, the URL is used alone. A nonempty
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Example: title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)"; with only album "B" the result is "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // URL-type items also get their url appended after a space, so the shared text
                // names the stream.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
            }
            else {
                if ((item.url != null) && (item.url.length() > 0)) {
                    title = item.url;
                }
                else {
                    title = "";
                }
            }
            info = title;
        }
        // Callers test for "" and substitute their own fallback text.
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    /**
     * Storage step of the set-as-sound chain. It remembers the request, then asks for
     * external-storage write access, first showing an explanation when the platform says one is
     * due. If access is already granted, it acts at once through setAsSound. Code 1 maps to
     * ringtone, 2 to notification and 3 to alarm, the same mapping onRequestPermissionsResult
     * uses.
     */
    private void requestSoundPermission(int requestCode, int mode) {
        // Stored first because the explanation dialog's listener reads pendingRequestCode later,
        // after this call has returned.
        pendingRequestCode = requestCode;
        pendingRequestMode = mode;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener, so the button id
                                // decides between asking and abandoning.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio59286.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestMode = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestMode = -1;
                            }
                        });
            }
            else {
                // No explanation needed: the system dialog is shown directly, and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1: {
                    setAsSound(mode, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(mode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(mode, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared so that a later onActivityResult does not replay this request.
            pendingRequestCode = -1;
            pendingRequestMode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * one day (1000*60*60*24 = 86,400,000 ms) or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.action.LOAD", null,
                this, Audio59286_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59286_playlist.json");
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows OK and Cancel with one listener for both buttons; callers switch on the button id.
     * Dismissing with Back goes to cancelListener instead.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Track-info dialog content. It is kept in fields rather than on the dialog so that
     * onSaveInstanceState can store it and onPrepareDialog can redraw it after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the current track-info dialog: inflated in onCreateDialog, then read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * infoTask is the running lookup, which the progress dialog's cancel or onDestroy stops.
     * pendingTrack is the item being looked up; it is saved in the bundle, and onCreate treats a
     * restored one as a retry.
     */
    TrackInfoLoader infoTask;
    AudioItem pendingTrack;
    /**
     * A url to skip. When a live stream's url equals it, onPrepareDialog posts the fallback
     * instead of fetching. It is volatile so that a write on one thread is seen on another.
     */
    volatile String lastBadHtml;

    /**
     * These static helpers take the activity as a parameter, so code holding an Audio59286
     * reference can drive the lookup and dialog state.
     */
    static void showTrackInfo(Audio59286 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void resetLookupState(Audio59286 audio) {
        audio.infoTask = null;
        audio.pendingTrack = null;
    }

    /** The dialog shows the new fields from the top. */
    static void updateTrackInfoFields(Audio59286 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * removeDialog, unlike dismiss, drops the managed dialog, so the next showDialog builds it
     * again through onCreateDialog.
     */
    static void dismissTrackInfoDialog(Audio59286 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Builds the dialog text from the item and the optional stream info, then swaps the progress
     * dialog for the info dialog. The work is posted to the handler so the dialog changes run on
     * the main thread, whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting, so a cancel on the progress dialog in the meantime finds no task
        // to cancel.
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // No info, or the shared empty instance, means only the item title is shown
                    // and the stream section stays hidden.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            // Example: item title "Radio" with stream title "Now" gives "Radio", a
                            // blank line, then "Now".
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when streamStatus is nonzero and offline otherwise,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = ((info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)))
                                + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Cleared so that onPrepareDialog hides the artist, album and year rows,
                    // because this path never fills them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; a saved offset only applies when
                    // the same dialog is restored.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * Builds the two managed dialogs. The framework calls this once per id until removeDialog, so
     * content that changes per show belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and removes the dialog. When
                // no task is set, the result has already arrived, and showTrackInfo removes the
                // dialog itself.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because the dialog is built only once; onPrepareDialog finds its
                // text views through this reference.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState and onCreate stop treating the dialog as
                                // open.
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
     * True for a non-null url that differs from lastBadHtml. A null url counts as unchanged and
     * takes the fallback path.
     */
    private boolean hasChangedHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Runs on every show. For the info dialog it copies the stored fields into the view; for the
     * progress dialog it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are applied only while showingTrackInfo is set, so a dialog shown without
            // fresh data keeps its previous text.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section follows the same rule: when its value is non-empty, the
                // heading, separator and text are shown with the value; otherwise all three are
                // set GONE, so missing sections take no space.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored by a post, so it runs after the new text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // The lookup is chosen by item kind: live streams use a metadata fetch, bundled assets
            // are read from the app's assets, and anything else is fetched by its url.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A url equal to lastBadHtml is not fetched again; the fallback runnable is
                    // posted instead.
                    if (hasChangedHtml(item.url)) {
                        pendingTrack = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio59286_StreamInfoCallback(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    }
                    else {
                        handler.post(new Audio59286_StreamInfoFallback(this, item));
                    }
                }
                else {
                    pendingTrack = item;
                    final TrackInfoListener callback = new Audio59286_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = item.url;
                            // Assets sit under the playlist folder when one is set. Folder "music"
                            // with url "a.mp3" opens "music/a.mp3"; a null or empty folder opens
                            // "a.mp3".
                            String folderPath = (playlist != null) ? playlist.folder : null;
                            String assetPath = ((folderPath != null) && !"".equals(folderPath))
                                    ? folderPath + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex) {
                            // openFd fails for a missing asset or a compressed entry. The lookup
                            // state is then reset and the failure runnable is posted, so the
                            // progress dialog does not stay up.
                            ex.printStackTrace();

                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio59286_TrackInfoFailure(this));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // With no pending item there is nothing to look up, so the spinner is removed on
                // the next turn of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, stores the mode under
     * PLAYLIST_MODE and toasts playMessage when it is non-empty. The stored value is what
     * getShuffleMode returns later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String playMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The local list is reshuffled each time SHUFFLE is set.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when it does not match the
                // activity's list.
                if ((playlist == null) || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if ((playMessage != null) && (playMessage.length() > 0)) {
            showToast(playMessage);
        }
    }

    /**
     * SHUFFLE only recolors the button with the accent and keeps its drawable. Every other mode
     * restores the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the accent color, ALL_TRACKS the plain icon in the
     * accent color, and OFF or any other value the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the local list, redraws the indicator and stores the
     * mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String playMessage) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((playMessage != null) && (playMessage.length() > 0)) {
            showToast(playMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller passes true and
     * the service is playing this activity's list; a service busy with another list leaves play
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * True only with a connected cache service, a non-empty uri and an existing file at the
     * service's path for it. RefreshCacheTask calls this from its background thread, so the field
     * is copied once and the same value is tested and used.
     */
    private boolean cachedFileExists(String uri) {
        final AudioCacheService cacheService = this.cacheService;
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Write-settings step of the set-as-sound chain. It explains the need, then opens the system
     * write-settings screen for this package; the answer returns through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestMode = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestMode = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestMode = -1;
                    }
                });
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is remembered,
     * the chain continues to the storage step; otherwise the remembered request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestMode != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingRequestMode);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and given new
     * text on each call.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gives a new playlist to the player service while keeping what is playing. A service list
     * that is neither the old activity list nor a match for the new one is left alone. Otherwise
     * the new list's current index is aligned with the item the service is playing, the service's
     * state is copied in, and the new list becomes the service's list.
     */
    private void syncWithService(Playlist newPlaylist) {
        if ((playerService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one
                    // being played. Otherwise the playing item is searched for in the new list,
                    // first as an item, then by url. Example: the service plays url U, and the new
                    // list holds U at 5, so the index becomes 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Picks the accent color (the toolbar theme's text color when baseAccent is -1, else
     * baseAccent) and an inactive color derived from it. It then tints the transport buttons, time
     * labels and title with the accent, and the shuffle and repeat indicators with the inactive
     * color.
     */
    private void applyToolbarTheme(int baseAccent) {
        if (baseAccent == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            accentColor = baseAccent;
        }
        // The inactive color stays equal to the accent when the theme lookup yields no theme id.
        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView startButton = (ImageView)findViewById(R.id.play);
        if (startButton != null) {
            startButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.pause);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Handles the transport and mode buttons of the inflated controls bar.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    // Play always gives the activity's list to the service first, so the play
                    // action starts this list at its current index, or at 0 without a list.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null,
                            this, playerService.getClass());
                    intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null,
                            this, playerService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the local cursor moves, and the list is redrawn to show the new current
                // row.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getPreviousAction(), null,
                            this, playerService.getClass()));
                }
                else if (playlist != null) {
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
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null,
                            this, playerService.getClass()));
                }
                else if (playlist != null) {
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
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the screen, restores dialog and title state, and gets a playlist either by asking the
     * playlist manager or by building it from resource arrays. Services and receivers are not
     * touched here; onStart binds and registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio59286_activity_title);
        // The controls layout replaces the stub; with NO_ID the inflated root keeps the id from
        // its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout manager is kept in a field so that the scroll position can be saved and
        // restored.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppColors.getDefaultColor(this);
        }
        boolean retry = false;
        // On restore, a saved pendingTrack marks an info lookup that was in progress, which makes
        // the playlist load below pass a zero maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_INFO_ITEM);
            if (pendingTrack != null) {
                retry = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The restored title is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;
        // If the manager is not already busy, this activity starts the playlist work itself;
        // otherwise it waits for the manager's broadcast.
        if (!Audio59286_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio59286_track_types, R.array.Audio59286_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start loads a saved playlist up to one day old (86,400,000 ms); when an
                // info dialog or lookup is being restored, 0 is passed.
                loadPlaylist((!showingTrackInfo && !retry) ? (1000L*60L*60L*24L) : 0L);
            }
            else {
                // A list that needs no expansion is built in memory from the four parallel
                // resource arrays, given the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio59286/playlist_453630_445584_59286";
                expander = expander.addTracks(this, R.array.Audio59286_track_files,
                        R.array.Audio59286_track_titles, R.array.Audio59286_track_descriptions,
                        R.array.Audio59286_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the saved value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio59286_track_types, R.array.Audio59286_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner, or defers it until the menu exists.
            if (Audio59286_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager systemService = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = systemService.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for the accent color to come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Puts a progress view into the refresh item. Before the menu exists, progressWhenReady asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and any deferred request for one.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Share is pinned to the toolbar or removed. Refresh is kept only when needRefreshAction is
     * set, and a spinner deferred by showRefreshAction is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Nulling refreshItem makes showRefreshAction defer instead of touching a removed
            // item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        playerService = null;
    }

    /**
     * Handles the options menu. Share builds text from the service or the playlist, refresh saves
     * scroll state and re-expands the list, and the mode items apply the chosen mode without a
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // A prepared service supplies the text: its now-playing line unless that equals
                // the no_track placeholder, plus the item's url for URL-type tracks.
                if ((playerService != null) && playerService.isPrepared()) {
                    String title = playerService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                }
                else {
                    // Otherwise the activity's current item is described, when one is selected.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, a listening_to line is built from AppColors.getName
                // for themeIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppColors.getName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Scroll position and state are saved before expansion rebuilds the list.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat choices count as handled only when a playlist exists; otherwise the item
            // falls through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position and player state to preferences each time the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
     * modes; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Background pass that brings cache entries in line with the playlist and player. It disables
     * entries by the rule noted in the loop, starts queued downloads, marks the current track
     * PLAYING, STREAMING or PAUSED, and resets those marks on other tracks. It returns whether
     * anything changed, so the list is redrawn only when needed.
     */
    final class RefreshCacheTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's fields
         * directly through it.
         */
        Audio59286 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            if ((playlist != null) && (cacheService != null)) {
                // The cache settings are read once per pass, so every item is checked against the
                // same values.
                final boolean autoDelete = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService playerService = activity.playerService;
                if (playerService != null) {
                    // Player states are applied only when the service plays a list matching this
                    // one; otherwise the empty item stands in for the current one.
                    boolean sameTracks = playlist.matches(playerService.getPlaylist());
                    final AudioItem currentItem = sameTracks ? playerService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // Each iteration checks isCancelled, so the cancel in onStop ends the pass
                    // between items.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            final boolean isCached = cacheService.isCached(uri);
                            if (isCached) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // a cached entry is disabled unless auto-delete is on and its file still exists
                                if (cacheItem.enabled && !(autoDelete && activity.cachedFileExists(uri))) {
                                    cacheService.setEnabled(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry is started, except for
                                // live streams and items that are not cacheable.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!sameTracks || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a track that is not the one
                                    // being played is reset to STOPPED.
                                    cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The played track gets STREAMING or PLAYING according to the service,
                            // and PAUSED when paused; when stopped, its entry is left as it is.
                            if (sameTracks && isCurrentTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        cacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (playerService.isPaused()) {
                                    cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the disable rule is applied.
                    final int size = playlist.size();
                    for (int i = 0; (i < size) && !isCancelled() ; ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (cacheService.isCached(uri) && cacheService.getItem(uri).enabled
                                    && !(autoDelete && activity.cachedFileExists(uri))) {
                                cacheService.setEnabled(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread and redraws the list only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache pass, unbinds both services, unregisters the three receivers and forgets cached views.
     * Each step is guarded by a flag or null check, so a repeated call does nothing further.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio59286_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindPending is cleared only together with an actual unbind. A bind still pending is
        // released here as well.
        if (playerBound || bindPending) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            // cacheService is nulled here because onServiceDisconnected is not called for a normal
            // unbind.
            cacheService = null;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The next updateSeekBar and setTrackTitle calls look these views up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Answer to the storage permission for codes 1 to 3: on grant, the remembered playlist index
     * is set as ringtone, notification or alarm sound. Other codes go to the base class, and the
     * remembered request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestMode = -1;
    }

    /**
     * Back from the background with an expandable list: EXPANDED status runs expansion again,
     * SAVED reloads the file with a one-day maximum age, and any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio59286_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((1000L * 60L * 60L * 24L));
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
     * Last step of the set-as-sound chain. It checks that external storage is mounted, a playlist
     * and valid index exist, the item is not a live stream and, for ringtones, that the device has
     * telephony. It then passes the item, the playlist folder and the type to SetRingtoneService.
     * Each failed check shows a toast instead.
     */
    private void setAsSound(int playlistIndex, int soundType) {
        String sdCardStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name of a RingtoneManager type for the toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
            }
        }
        return soundTypeName;
    }

    /**
     * Stores the lookup, dialog, refresh and title state under the STATE_ keys that onCreate
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_INFO_ITEM, pendingTrack);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services and registers receivers for player, ringtone and
     * playlist-manager broadcasts. The flags and null checks keep a repeated onStart from binding
     * or registering twice, and onStop releases everything.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !bindPending) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel in the bind intent.
            Intent intent = new Intent("net.mivorio.dev445584.app453630.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev445584.app453630.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            // Each receiver is kept in a field so that onStop can unregister it and the next
            // onStart can register a fresh one.
            if (receiver != null) {
                serviceReceiver = receiver;
                registerLocalReceiver(this, serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            if (receiver != null) {
                ringtoneReceiver = receiver;
                registerLocalReceiver(this, ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            if (receiver != null) {
                playlistReceiver = receiver;
                registerLocalReceiver(this, playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls at once in case the service is already connected.
        updateSeekBar();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59286_activity_title);
    }

    /**
     * Builds "audio_event" from the lowercased type string.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * True when the service exists and its playlist matches the activity's. This gates all updates
     * from service broadcasts and decides whether the transport buttons talk to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((playerService != null) &&
                (playlist != null) &&
                (playlist.matches(playerService.getPlaylist())));
    }

    /**
     * Write-settings access is gated only from Android 6.0 (API 23); earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Selects trackIndex in the activity's list, gives that list to the service and starts
     * playback at that index. The adapter must return an item for the index; without a service,
     * nothing plays.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if ((item != null) && (playerService != null)) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null,
                    this, playerService.getClass());
            intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar take the title from the service's
            // now-playing text.
            titleView = null;
            // When the connection is down, the play intent itself is used to bind again; otherwise
            // the controls are refreshed at once.
            if (!playerBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Toggles the current-time label each time the controller fires, making it blink. blinkVisible
     * holds the state to apply next: starting from false, the first tick hides the label and the
     * second shows it.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing. It stops once playback stops or the seek bar is dropped,
     * and a position of -1 shows "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int seekPosition = playerService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again and syncs it with the service. It is enabled only while the
     * service plays this list. When the player is prepared, max and total time come from the
     * duration and progress from the position, and the ticker starts if playing. User drags seek
     * the service and update the time label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((playerService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.isPrepared()) {
                    int seekMax = playerService.getDuration();
                    seekBar.setMax(seekMax);
                    // The title is reset only when the cached view was cleared, so a title set by
                    // broadcasts is not overwritten on every call.
                    if (titleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int seekPosition = playerService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (playerService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                boolean isPlaying = playerService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The time and title setters look their view up once and cache it; a missing view is ignored.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Also records the text in statusText, which is saved in the bundle and checked when playback
     * stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays, passed by id, and to
     * save it to the JSON file afterwards. An expander carrying path, modes and owner is placed in
     * the manager's static slot before the intent is sent. The spinner stays until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59286_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio59286/playlist_453630_445584_59286";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio59286_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio59286_track_files);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio59286_track_titles);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59286_track_descriptions);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio59286_track_types);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME",
                "Audio59286_playlist.json");
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows playlist in the list view, creating the adapter on first use and swapping its list
     * afterwards, then scrolls to the row saved by savePlaylistState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio59286));
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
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
            if (refreshPending && (playlist != null) && (playerService != null)) {
                boolean sameTracks = playlist.matches(playerService.getPlaylist());
                // A pending start plays track 0 only if the service is stopped, or paused on a
                // different list, so a paused session of this list is not restarted.
                if (playerService.isStopped() || (playerService.isPaused() && !sameTracks)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stored preferences come first: the name under PLAYLIST_MODE is parsed with valueOf,
     * defaulting to SEQUENTIAL when absent. The playlist, then the service, then SEQUENTIAL are
     * used only when preferences yield no mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", 0);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, for the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (playerService != null) {
                mode = playerService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Saves the scroll row and, when a playlist exists, its player-state name and current index to
     * this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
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
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing service also counts as
     * true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony =
                    (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Places the current list in the manager's static slot, then asks the manager to write it to
     * the JSON file; PLAYLIST_SAVED reports back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.action.SAVE", null,
                this, Audio59286_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME",
                "Audio59286_playlist.json");
        Audio59286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Context items carry the playlist index as item id and the action as group id. Groups 1 to 3
     * start the set-as-sound chain, 4 shares, 6 opens track info, and 11 to 19 act on the player
     * or cache. Any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            int sub = item.getGroupId();
            switch (sub) {
                case 1: {
                    if (ringtoneEnabled) {
                        // With write-settings access the chain starts at the storage step;
                        // otherwise it starts at the settings screen. Example: ringtone on row 5
                        // calls requestSoundPermission(1, 5).
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                text = describeTrack(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppColors.getName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the lookup once
                            // the progress dialog shows.
                            pendingTrack = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a cacheable, non-live track, 11 with autoplay and 12
                // without. Without a connected cache service, the same request is sent by intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.url, false, true);
                                }
                                else {
                                    Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", track.url);
                                    intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.url, false, false);
                                }
                                else {
                                    Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", track.url);
                                    intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download works only while the cache service is connected.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track at index.
                case 14: {
                    playTrackAt(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause or stop only when index is the current track of a list
                // the service is playing.
                case 16: {
                    if ((playerService != null) && (playlist != null)) {
                        boolean sameTracks = playlist.matches(playerService.getPlaylist());
                        if (sameTracks && playlist.isCurrentIndex(index)) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            startService(new Intent(playerService.getPauseAction(), null,
                                    this, playerService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if ((playerService != null) && (playlist != null)) {
                        boolean sameTracks = playlist.matches(playerService.getPlaylist());
                        if (sameTracks && playlist.isCurrentIndex(index)) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            startService(new Intent(playerService.getStopAction(), null,
                                    this, playerService.getClass()));
                        }
                    }
                    break;
                }
                // Group 18 resets a track. The playing one is also sought to 0, and either way its
                // cache limit is set to 0 when the cache service is connected. The list is redrawn
                // if anything changed.
                case 18: {
                    if ((playerService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean sameTracks = playlist.matches(playerService.getPlaylist());
                        if (sameTracks && playlist.isCurrentIndex(index)) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            changed = true;
                            if (cacheService != null) {
                                String url = playlist.getUri(index);
                                cacheService.setLimit(url, 0);
                            }
                        }
                        else {
                            if (cacheService != null) {
                                String url = playlist.getUri(index);
                                cacheService.setLimit(url, 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the track's cache entry, directly or by intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.url);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the base class's result at once, skipping the handled flag
                // below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the long-press menu for position. Each item uses its group as the action and position
     * as its id, which onContextItemSelected reads back. An invalid position gets no items.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A swatch of -1 means none: the bar keeps its color, but the button tints still update from
     * allButtonColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int allButtonColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(allButtonColor);
    }

    /**
     * Applies player broadcasts to the controls. Everything is skipped unless the service plays
     * this activity's list, so a service busy with another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                    String statusString = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name, and valueOf requires it to be one of
                    // PlaybackState's constants.
                    AudioService.PlaybackState mediaState = AudioService.PlaybackState.valueOf(statusString);
                    switch (mediaState) {
                        // Preparing shows the new title, the pause button, a blinking time label
                        // at 0:00 and an empty seek bar.
                        case Preparing: {
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        }
                        // Playing syncs the seek bar again, which starts the ticker, and blinks
                        // the time label.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Stopped zeroes progress and time, shows play, and blanks the title
                        // unless it shows the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // Rows are redrawn after every state change, so the current row reflects the
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. While stopped, new text is replaced by "" unless
                    // the title currently shows no_track.
                    String title = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
                    if ((title != null) && (title.length() != 0)) {
                        if ((playerService != null) && (playerService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                }
                else if ("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Receives the set-ringtone service's result and error broadcasts; neither causes further
     * action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. Loaded and expanded lists are taken from the manager's
     * static slot, given the stored modes, synced with the service and shown. A failed load falls
     * back to expansion, and an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // list or one matching the previous list.
                boolean sameTracks = ((playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio59286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (sameTracks) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (playerService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (playerService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                // A paused player keeps the time label steady.
                                if (blinkTimer != null) {
                                    blinkTimer.stop();
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list exists, so the list is rebuilt from the resources instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameTracks = ((playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio59286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameTracks) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot held no list.
                hideRefreshAction();
            }
            else if ("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String format = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
                if (format != null) {
                    // The status arrives as an enum name; only ERROR_EXPANDING gets a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(format);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }
}
