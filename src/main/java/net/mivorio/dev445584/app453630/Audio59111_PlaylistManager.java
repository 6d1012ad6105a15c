/*
 * An Android IntentService that loads, expands and saves a playlist, and broadcasts the outcome of
 * each step. Load, expand and save requests run one at a time on the service's worker thread
 * through onHandleIntent, while onStartCommand handles a cancel request on the main thread by
 * flagging the running tasks. The working playlist lives in a static field that a successful load
 * or expansion replaces and that later expand and save requests read. Each status change is
 * committed to private SharedPreferences, so other components can query it through the static
 * helpers without binding to the service.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59111_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is set on a successful load or expansion
     * and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status passed to setStatus, used for broadcast extras and by
     * onDestroy; the persisted copy is what the static queries see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent load or save task, which lets cancel and onDestroy reach whichever one
     * is in flight.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet; a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
            .getSharedPreferences("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field and commits synchronously, so a caller of getStatus sees the new value
     * before any broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager",
                                                       MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers can read the STATUS extra to tell which failure occurred, so callers set the
     * status first. The extra keys use a "PlaylistManager.extra." prefix without the "Audio59111"
     * segment found in the action names.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager."
                         + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra."
                        + "STATUS", status.name());

        // The filename and playlist-id extras are added only when non-null, so receivers must
        // allow for either being absent.
        if (filename != null) {
            intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra."
                            + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra."
                            + "PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Returns the parsed playlist only when the file loaded and is fresh enough; in every other
     * case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;

        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The clock is read before loading, so the time the load takes does not count
                // toward the file's age.
                long nowMillis = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long ageDiffMillis = nowMillis - fileTask.timestamp;
                    // A maxAgeMillis of zero or less disables the check. With the default
                    // 86,400,000 (24 hours), a file stamped 25 hours ago gives a difference of
                    // 90,000,000, which exceeds the limit and marks it STALE. A timestamp in the
                    // future gives a negative difference and is also treated as STALE.
                    if (maxAgeMillis > 0 && (ageDiffMillis < 0 || ageDiffMillis > maxAgeMillis)) {
                        // File is too stale to be reused.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast that
     * carries the filename, if there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager."
                                 + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra."
                                + "FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio59111_PlaylistManager() {
        super("Audio59111_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running save is deliberately left alone so the file is not cut off mid-write; only a
     * pending or running load, and any expansion, is told to stop.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            // Cancel the load.
            fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Each action sets a busy status first, so the isLoading/isSaving/isExpanding helpers
            // report work as soon as the request is picked up.
            if (("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager."
                + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev445584."
                                                        + "app453630.PlaylistManager.extra." + "FILENAME");
                // When the caller gives no max age, 24 * 60 * 60 * 1000 = 86,400,000 ms (one day)
                // is used.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev445584."
                                                        + "app453630.PlaylistManager.extra." + "MAX_AGE_MILLISECS",
                                                        24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // Any of three cancel signals turns the result into CANCELLED_LOADING, even if
                    // a playlist was read: the service flag, the load task, or an expansion task
                    // left over from an earlier request in this instance.
                    if (cancelled || (fileTask != null && fileTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction("net.mivorio.dev445584.app453630.Audio59111."
                                                         + "PlaylistManager.broadcast.PLAYLIST_LOADED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast, so a
                                // receiver that calls getCurrentPlaylist sees the newly loaded
                                // one.
                                Audio59111_PlaylistManager.setCurrentPlaylist(p);

                                responseIntent.putExtra("net.mivorio.dev445584.app453630."
                                                        + "PlaylistManager.extra." + "FILENAME", filename);
                                sendBroadcast(responseIntent);
                            }
                        } else {
                            // Send an error broadcast.
                            Intent responseIntent = new Intent();
                            // The STATUS extra here is STALE, NOT_FOUND or ERROR_LOADING. It stays
                            // LOADING when open reported cancel without throwing.
                            responseIntent.setAction("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager."
                                                     + "broadcast.PLAYLIST_NOT_LOADED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent.putExtra("net.mivorio.dev445584.app453630."
                                                    + "PlaylistManager.extra." + "STATUS", status.name());
                            responseIntent.putExtra("net.mivorio.dev445584.app453630."
                                                    + "PlaylistManager.extra." + "FILENAME", filename);
                            sendBroadcast(responseIntent);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager."
                       + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = Audio59111_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist p = null;
                    // The id is captured before expanding so that cancel and error broadcasts name
                    // the playlist the request started from.
                    final String currentPlaylistId = currentPlaylist.id;

                    // Get expansion arguments.
                    int filesResId = intent.getIntExtra("net.mivorio.dev445584."
                                                        + "app453630.PlaylistManager.extra."
                                                        + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev445584."
                                                         + "app453630.PlaylistManager.extra."
                                                         + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev445584."
                                                               + "app453630.PlaylistManager.extra."
                                                               + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev445584."
                                                             + "app453630.PlaylistManager.extra."
                                                             + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev445584."
                                                            + "app453630.PlaylistManager.extra." + "FILENAME");

                    // An empty filename forces saving off. A null filename still reads the flag,
                    // and if it is true, savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpand = "".equals(filename) ? false
                        : intent.getBooleanExtra("net.mivorio.dev445584."
                                                 + "app453630.PlaylistManager.extra."
                                                 + "SAVE_AFTER_EXPANDING", false);

                    // Expand playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets only id and name through its constructor, so the
                            // other metadata fields are copied across below to carry them into the
                            // built playlist.
                            expandTask = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.name);
                            if (expandTask != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources
                                    .getStringArray(descriptionsResId);
                                String trackTypes[] = resources
                                    .getStringArray(trackTypesResId);

                                expandTask.author = currentPlaylist.author;
                                expandTask.image = currentPlaylist.image;
                                expandTask.description = currentPlaylist.description;
                                expandTask.category = currentPlaylist.category;

                                p = expandTask.expand(files, titles, descriptions,
                                                      trackTypes).build();
                            }
                        }
                    }

                    // Only the expander's own cancel state is checked here; the service-wide flag
                    // was checked before expansion started.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (p != null) {
                            // EXPANDED is set and broadcast, with the new playlist installed
                            // first, before any save, so receivers learn of the expansion even if
                            // the save that follows fails.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (p != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction("net.mivorio.dev445584.app453630."
                                                         + "Audio59111.PlaylistManager.broadcast."
                                                         + "PLAYLIST_EXPANDED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio59111_PlaylistManager.setCurrentPlaylist(p);

                                responseIntent.putExtra("net.mivorio.dev445584."
                                                        + "app453630.PlaylistManager.extra."
                                                        + "PLAYLIST_ID", p.id);
                                sendBroadcast(responseIntent);
                            }

                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // with their own broadcasts.
                            if (saveAfterExpand) {
                                savePlaylist(p, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager."
                       + "action.SAVE").equals(action)) {
                // This status is set again inside savePlaylist; setting it here marks the service
                // busy even when savePlaylist rejects its arguments.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Audio59111_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("net.mivorio.dev445584."
                                                        + "app453630.PlaylistManager.extra." + "FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if (("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager."
                       + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread while onHandleIntent may be blocked on the worker thread, which
     * is why cancellation is done here rather than in the queue. The tasks are flagged directly,
     * then stopSelf is called.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
            && ("net.mivorio.dev445584.app453630.Audio59111.PlaylistManager."
            + "action.CANCEL").equals(intent.getAction())) {
            // Cancel any load or expansion in progress.
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }

        // Passing the intent on still queues it, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
