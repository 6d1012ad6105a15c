/*
 * Runs playlist load, save and expand requests as queued intents on an IntentService worker
 * thread, and reports each outcome through broadcasts and a status name stored in shared
 * preferences, which other components read through the static helpers. onHandleIntent chooses the
 * work by action: LOAD reads a file through a Playlist.PlaylistFile and checks its age, SAVE
 * writes the static current playlist, and EXPAND builds a new playlist from four string-array
 * resources with a Playlist.PlaylistExpander and can save it afterwards. The static
 * currentPlaylist links these steps: a successful load or expand replaces it and a save reads it,
 * so SAVE and EXPAND need an earlier load, expand or setCurrentPlaylist call. A CANCEL intent is
 * handled in onStartCommand on the main thread, which flags the loader, the expander and the
 * cancelled field that the worker checks after each step.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59310_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the value last written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so setStatus has to run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent and read while handling LOAD and EXPAND; this class only ever
     * sets it to true.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives one service instance, since an IntentService stops itself
     * once its queue is empty while the process can keep running.
     */
    private static Playlist currentPlaylist;

    public Audio59310_PlaylistManager() {
        super("Audio59310_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough; otherwise it returns null with the reason in status, except after a cancel, when
     * status stays LOADING and the caller reports the cancel.
     */
    private Playlist loadPlaylist(String filename, long cacheTime) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so time spent reading the file is not added to the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isFailed() && !playlistLoader.isCancelled()) {
                    long fileAge = now - playlistLoader.timestamp;
                    // A cacheTime of zero or less turns the age check off. With the default
                    // 86400000 and a file stamped two days ago, fileAge is 172800000, which is
                    // above the limit, so the result is STALE and null. A timestamp in the future
                    // gives a negative age and is STALE as well.
                    if (cacheTime > 0 && (fileAge < 0 || fileAge > cacheTime)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. A successful write sets SAVED and broadcasts PLAYLIST_SAVED with the filename,
     * and an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries whatever status is current, so callers set the error status first; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Reads the status from preferences, so any component can poll it without a running service; a
     * missing key gives UNKNOWN, and valueOf throws IllegalArgumentException for a stored string
     * that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is running, going by the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone so the write is not cut off, while a
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches the job in
        // progress at once. The super call still queues the intent, which later meets the empty
        // CANCEL branch in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, save and expand requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Clearing the expander keeps one cancelled by an earlier EXPAND from making this
                // load look cancelled in the check below.
                playlistExpander = null;
                String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long cacheTime = intent.getLongExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, cacheTime);
                    // A cancel wins over a successful load, so the loaded playlist is dropped and
                    // currentPlaylist stays as it was.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only here, after a load that was not
                            // cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status still holds what loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the last load or expand left; when there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;
                    // A missing resource id extra leaves 0, which getStringArray rejects by
                    // throwing Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns the save off here. A null filename passes this
                    // test, so with the flag set, savePlaylist is called with null and reports
                    // ERROR_SAVING after the expansion succeeds.
                    boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before the expansion starts ends the request here,
                    // reporting the id of the input playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a CANCEL intent or onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = inputPlaylist.description;
                                expander.author = inputPlaylist.author;
                                expander.image = inputPlaylist.image;
                                expander.category = inputPlaylist.category;
                                // The expander copies the input playlist's description, author,
                                // image and category onto the new playlist; the four resource
                                // arrays supply the track data.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion is checked first, so any playlist built is thrown
                    // away and currentPlaylist is not replaced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored before the broadcast, so a receiver that polls
                        // getStatus sees it.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // A save that follows moves the status on from EXPANDED to SAVING, and
                        // then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no resources were available or the build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, and no playlist id is
                    // known to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

}
