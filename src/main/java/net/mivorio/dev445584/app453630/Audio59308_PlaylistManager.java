/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The loaded or expanded playlist is kept in a static field that other code reads and replaces.
 * Each step records a PlaylistStatus both in a volatile field and in a private SharedPreferences
 * file, so static helpers can check progress from any ContextWrapper without holding the service.
 * Results go out as default-category broadcasts (loaded, not loaded, expanded, saved, or error
 * with the status name). A cancel intent is handled in onStartCommand on the main thread, where it
 * flags the service and cancels the current loader and expander while the worker may still be
 * busy.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59308_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onStartCommand when a cancel arrives; nothing in this class resets it, so later
     * requests in the same instance also take their cancelled branches.
     */
    private volatile boolean cancelRequested;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the playlist only if the file is fresh. A maxAgeMillis of 0 or less accepts any age;
     * otherwise age = now - loader.timestamp must lie between 0 and maxAgeMillis. With the default
     * 86,400,000 ms, a file stamped 90,000,000 ms ago gives STALE and null, and a timestamp in the
     * future gives a negative age and also STALE. Only the FRESH path returns a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED from the main thread while load runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When cancelled, no status is set here and null is returned; a failed read sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // Caught before its superclass IOException so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored name matching no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Reports the current status field, so callers set the status first; filename and playlistId
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
     * broadcast. On success the method returns right after broadcasting PLAYLIST_SAVED, so the
     * trailing error lines run only for bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Held in the loader field during the save; onDestroy checks for status SAVING and
                // leaves this loader alone.
                loader = new Playlist.PlaylistFile(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus called from another component after this returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so callers need only a
     * ContextWrapper, not the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio59308_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio59308_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader holds a save, so only a pending or running load has
        // its state forced to CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 hours); 0 or a negative value turns off the age
                // check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested first, so a cancel that came in during the load wins
                    // even if a playlist was read. The expander test uses whatever expander an
                    // earlier EXPAND request left in the field.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        // A null result without a cancel covers STALE, NOT_FOUND and
                        // ERROR_LOADING; the status extra tells receivers which one.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the static current playlist; the intent carries only
                // resource ids, a filename and the save flag.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each id defaults to 0 when absent; all four must name string array resources
                    // for the getStringArray calls below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this test and is then turned away inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before expanding is reported here, and the status test after
                    // the expansion block then skips the other outcomes.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.category = playlistToExpand.category;
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.image = playlistToExpand.image;
                                // The expander takes category, description, author and image from
                                // the current playlist and builds its tracks from the four
                                // resource arrays.
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen before expanding.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }

                        // Runs after the EXPANDED broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A null current playlist ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * worker that is still busy with an earlier request. The cancel intent still goes to super and
     * is queued, but onHandleIntent does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * setStatus writes and readStatus reads the status under PREF_STATUS in this private
     * preferences file.
     */
    private static final String PREFERENCES_FILENAME = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    public static final String BROADCAST_ERROR = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_LOAD = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev445584.app453630.Audio59308.PlaylistManager.action.CANCEL";
    public static final String EXTRA_STATUS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile so the cancel code in onStartCommand and onDestroy on the main thread sees the
     * object the worker thread last stored.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN in each instance, so it can differ from the persisted status until the
     * first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

}
