/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * reporting each outcome by broadcast. LOAD, EXPAND and SAVE intents are queued and handled one at
 * a time on the IntentService worker thread, while CANCEL acts at once in onStartCommand by
 * setting a flag and cancelling the PlaylistFile or PlaylistExpander the worker holds. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a load
 * must succeed first or setCurrentPlaylist be called. Each status change goes through setStatus,
 * which also stores it in private shared preferences for the static query methods.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59309_PlaylistManager extends IntentService {

    /**
     * Preference file and key under which setStatus stores the status enum name and readStatus
     * reads it back; both must stay in step for the static queries to work.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String SHARED_PREFS_FILE = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager";

    // Intent Actions
    private static final String ACTION_LOAD = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.action.EXPAND";

    // Intent Extras
    private static final String EXTRA_FILE_NAME = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_EXPANDED = "net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Actions
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev445584.app453630.Audio59309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast Extras
    private static final String EXTRA_BROADCAST_FILE_NAME = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_BROADCAST_STATUS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";
    private static final String EXTRA_BROADCAST_PLAYLIST_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Playlist shared by every instance and caller; replaced only after a successful load or
     * expand, read by EXPAND and SAVE, and exposed through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The worker thread assigns these while onStartCommand and onDestroy read them on the main
     * thread, hence volatile; they hold the loader or expander in use so it can be cancelled
     * mid-operation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and checked by onHandleIntent after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this rather than the
     * stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    public Audio59309_PlaylistManager() {
        super("Audio59309_PlaylistManager");
    }


    /**
     * These queries read the persisted status rather than an instance field, so any ContextWrapper
     * can call them whether or not the service is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * IntentService calls this on the main thread as each intent arrives, before queueing it, so
     * CANCEL takes effect while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Passing every intent, CANCEL included, to the superclass queues it for onHandleIntent,
        // where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // A missing extra falls back to this default; a value of zero or less disables the
                // age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 0x5265C00);
                Playlist playlistLoaded = null;
                if (fileName != null && !"".equals(fileName)) {
                    playlistLoaded = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over any result: even a playlist read before CANCEL
                    // arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastFailure(fileName, null);
                    }
                    else if (playlistLoaded != null) {
                        // success !
                        if (playlistLoaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver can fetch the new playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = playlistLoaded;
                            broadcastIntent.putExtra(EXTRA_BROADCAST_FILE_NAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A null result without cancellation carries the status loadPlaylist left,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the
                        // causes apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_BROADCAST_FILE_NAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else { // fileName is missing or empty
                    // A null name is left out of the failure broadcast, while an empty one is sent
                    // as it is.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastFailure(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveExpanded = false;
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids are expected in the intent; a missing one becomes 0,
                    // and getStringArray throws Resources.NotFoundException for an id it cannot
                    // find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // Saving is considered only when the name is not empty; savePlaylist later
                    // rejects a null or empty name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveExpanded = intent.getBooleanExtra(EXTRA_SAVE_EXPANDED, false);
                    }
                    // A CANCEL that arrived before this point skips the expansion and sends the
                    // failure broadcast at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastFailure(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field before expanding so onStartCommand or onDestroy
                            // can cancel it mid-run; the expander takes the id and name here, and
                            // the lines below copy the remaining metadata.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                playlistExpander.category = playlist.category;
                                // The four arrays are handed to expand together, and build
                                // produces the playlist that replaces currentPlaylist on success.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a CANCEL that arrives during expansion
                    // yields CANCELLED_EXPANDING instead of EXPANDED.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastFailure(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // success !
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast on the same worker thread,
                        // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastFailure(null, playlistId);
                    }
                }
                else { // no current Playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastFailure(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Saves whatever currentPlaylist holds when this intent is handled; with none set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled on teardown, but not while the status is
        // SAVING, when playlistFile holds the playlist being written.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
     * the age check; every other path returns null after setting a status that says why, except a
     * cancelled load, which keeps LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Published in the field before loading so a CANCEL on the main thread can set its state
        // while load runs.
        playlistFile = new Playlist.PlaylistFile(); // use this to cancel mid-read
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // The file is read only when load leaves it neither cancelled nor finished.
                // Otherwise null is returned, and the status is left unchanged unless the read
                // failed.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with maxAgeMillis 60000 and a timestamp 90000 ms before now,
                    // ageMillis is 90000, above the limit, so the status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also stale.
                    long ageMillis = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0) {
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Every failure path, a null playlist, a null or empty name or an IOException from save, falls
     * through to ERROR_SAVING and one failure broadcast; only success returns early after
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the field so onDestroy sees the saver, which it leaves alone while the
                // status is SAVING.
                playlistFile = new Playlist.PlaylistFile(playlist);
                if (playlistFile == null) {
                    return;
                }
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_BROADCAST_FILE_NAME, fileName);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastFailure(fileName, null);
    }


    /**
     * The failure broadcast always carries the current status name; file name and playlist id are
     * added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastFailure(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_BROADCAST_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }


    /**
     * The field is updated first, then the name is written with commit, which writes
     * synchronously, so a readStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus mStatus) {
        status = mStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, mStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status was ever stored; stored values come from setStatus, which
     * writes enum names that valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                myStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return myStatus;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
