package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev445584.app453630.Playlist.PlaylistExpander;
import net.mivorio.dev445584.app453630.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio59306_PlaylistManager extends IntentService {
    /**
     * IDs for each of the independent actions
     * implemented by this service.
     */

    private static final String ACTION_LOAD = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extras that make up the service's API.
     */
    // Extra for ACTION_LOAD and ACTION_SAVE
    private static final String EXTRA_FILENAME = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
    // maximum age of a loaded playlist; older playlists are ignored
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extra for BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR
    private static final String EXTRA_STATUS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";
    // Extra for BROADCAST_ERROR and BROADCAST_PLAYLIST_EXPANDED
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";
    // Extras for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID  = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID  = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preference names
    private static final String PREFERENCE_PLAYLIST_MANAGER = "net.mivorio.dev445584.app453630.Audio59306.PlaylistManager";
    // preference keys
    private static final String VALUE_STATUS = "STATUS";

    // used in communication of the manager with the activities

    private static Playlist playlist;

    static void setPlaylist(Playlist play) {playlist = play;}

    static Playlist getPlaylist() {
        return playlist;
    }

    // thread loading content from files and expanding playlists
    private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread, while onHandleIntent uses them on the worker thread.
     */
    volatile private PlaylistStatus status;
    volatile private boolean cancelled;

    /**
     * The in-memory status starts as UNKNOWN. The persisted status keeps its last stored value
     * until the first setStatus call.
     */
    public Audio59306_PlaylistManager() {
        super("Audio59306_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // load the playlist
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new PlaylistFile();

        if (loader != null) {
            try {
                // The clock is read before the load. The file's timestamp is measured against this
                // request time, not against when reading finished.
                long current = System.currentTimeMillis();
                loader.load(this, filename);

                // nothing to read if loading has been cancelled or has failed
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return null;
                // loaded okay
                long age = current - loader.timestamp;
                // Example: with the 24 h default of 86,400,000 ms, a file saved 25 h earlier has
                // an age of 90,000,000 ms, so it is STALE and null is returned. A future timestamp
                // also counts as STALE.
                if (maxAgeMilliseconds > 0 && //  no age filter for 0 or less
                        (age < 0 /*likely set to future */ ||  age > maxAgeMilliseconds)) {  // too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * This reads the status persisted by setStatus, so activities can check progress without a
     * reference to the service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(VALUE_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // broadcast some sort of error, either loading, saving or expanding
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);     // can set to some custom string here
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcastError.
        // Otherwise receivers get the previous status.
        intent.putExtra(EXTRA_STATUS, status.name());  // pass the enum as a string, rebuilt later
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }
        sendBroadcast(intent);
    }

    /**
     * The status is kept in memory and also committed synchronously to preferences. A getStatus
     * call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREFERENCE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(VALUE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // create a file to store the playlist

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if  (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a cancel arriving during the save is aimed at this save,
            // not at an earlier load.
            loader = new PlaylistFile(playlist);
            if (loader != null) {
                // perform I/O here
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);     // can set to some custom string here
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // The early return keeps a successful save out of the error path below.
                    // Reaching that path means a failed precondition or an IOException.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy() {
        // if Manager is automatically shutdown, attempt to cancel loading and expanding
        if (status != PlaylistStatus.SAVING) {
            // This is reached only when the status is not SAVING, so a save in progress is left to
            // finish. Only the loader's state is marked cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning()) ) {
                loader.state = PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. A
                // value of 0 or less turns off the age check.
                long oldestChangeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, oldestChangeInMilliseconds);
                    // Cancellation is checked before the result because a cancelled load also
                    // returns null. Without this check it would be reported as NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        // broadcast that the playlist has finished loading
                        if (loadedPlaylist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);     // can set to some custom string here
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so receivers calling
                            // getPlaylist see the new one.
                            setPlaylist(loadedPlaylist);
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bintent);
                        }
                    } else {
                        // broadcast that the playlist was not loaded
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);     // can set to some custom string here
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bintent);

                    }

                } else {
                    // empty file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The shared playlist is read once, so a setPlaylist call during expansion does
                // not change what is being expanded.
                Playlist originalPlaylist = playlist;
                if (originalPlaylist != null) {

                    String playlistId = originalPlaylist.id;

                    // All four array IDs are required. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The value is false for an empty filename or a missing flag. A null filename
                    // with the flag set passes, and savePlaylist then reports ERROR_SAVING.
                    boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier is reported as CANCELLED_EXPANDING without
                    // reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_resId);
                                String[] titles = res.getStringArray(titles_resId);
                                String[] descriptions = res.getStringArray(descriptions_resId);
                                String[] types = res.getStringArray(types_resId);

                                // The expander is built from only the id and name, so the
                                // remaining metadata is copied from the original.
                                expander.author = originalPlaylist.author;
                                expander.image = originalPlaylist.image;
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;

                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();

                            }
                        }
                    }
                    // The cancel check comes first, so a cancelled expansion is reported as
                    // cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // broadcast that the playlist has finished expanding
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);     // can set to some custom string here
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(expandedPlaylist);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(bintent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveIt)
                            savePlaylist(expandedPlaylist, filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever shared playlist is current, whether it came from a load, an
                // expansion or setPlaylist.
                if  (playlist != null) {
                    savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // We are already set to stop
             }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // see if it's a request to stop the service
        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action)) {
                // Cancel is handled here on the main thread because onHandleIntent would only see
                // it after the running request finished. The worker reads this flag.
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The intent is still passed on and queued. ACTION_CANCEL then reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
