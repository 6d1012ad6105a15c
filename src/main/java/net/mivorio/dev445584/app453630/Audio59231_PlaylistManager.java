/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Every status change is written both to the _status field
 * and to private SharedPreferences, so other components can poll the last status through the
 * static helpers without holding a service instance. A LOAD or EXPAND result becomes the static
 * current playlist, which a later EXPAND expands and a SAVE writes to a file. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service while the worker may still be busy.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59231_PlaylistManager extends IntentService {
	
    /**
     * Static, so it outlives a single service instance; this class replaces it only after a
     * successful load or expansion, and both EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever file object last loaded or saved; volatile because onStartCommand and
     * onDestroy read it on the main thread to cancel it while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Kept after an expansion finishes, so a later LOAD in the same instance also reports
     * cancellation if this expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus _status;
    /**
     * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by
     * this instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio59231_PlaylistManager() {
        super("Audio59231_PlaylistManager");
        
        // UNKNOWN is held only in memory here; the stored preference keeps whatever an earlier
        // instance wrote until setStatus runs.
        _status = PlaylistStatus.UNKNOWN;
    }
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null unless the file loads, was not cancelled or failed, and is young enough. If the
     * loader reports cancelled, no status is set here; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before load, so the age ignores loading time; with the default
                // limit of 86,400,000 ms, a file stamped 90,000,000 ms before this moment is
                // STALE.
                long loadedAtTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = loadedAtTime - loader.timestamp;
                    // A limit of zero or less disables the age check, while a file timestamp later
                    // than the load start gives a negative age and counts as STALE.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        loadedPlaylist =  loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the
                // not-loaded broadcast passes that status on.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
	
    /**
     * Reads the status persisted by setStatus, so callers see the last stored state of any
     * instance; without a stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "net.mivorio.dev445584.app453630.Audio59231.PlaylistManager",
                Context.MODE_PRIVATE);
        
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // A stored string that names no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Carries the current _status name, so setStatus must run before this call for receivers to
     * see the right cause; file name and playlist ID extras are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", _status.name());
        if (fileName != null) {
            errorIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty file name fails with ERROR_SAVING before any file object
     * is created.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means a later CANCEL or onDestroy targets this save object;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    
                    // SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without
                    // an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                            "net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME",
                            fileName);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
        
    /**
     * Updates memory and preferences together; commit writes synchronously on the calling thread,
     * which for requests from onHandleIntent is the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        _status = status;
        
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                "net.mivorio.dev445584.app453630.Audio59231.PlaylistManager",
                Context.MODE_PRIVATE);
        
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * These checks read the persisted status rather than a live service, so a status left by a
     * service that ended mid-task still counts.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so an
        // active save is not flagged as cancelled.
        if (_status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so pollers see it even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                
                String fileName = intent.getStringExtra(
                        "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(
                        "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    
                    // Cancellation takes precedence over any result: the flag from onStartCommand,
                    // a cancelled loader, or an expander cancelled during an earlier EXPAND all
                    // give CANCELLED_LOADING even if a playlist was read.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                    "net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(
                                    "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME",
                                    fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the loader was cancelled without an exception.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(
                                "net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                                "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS",
                                _status.name());
                        notLoadedIntent.putExtra(
                                "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME",
                                fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                String expanderPlaylistId = null;            
                // Expansion works on the current playlist, so it needs an earlier successful LOAD
                // or expansion; with none it ends as ERROR_EXPANDING with no file name or ID.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The ID is captured before playlist may be replaced or nulled, so the
                    // cancelled and error broadcasts below can still name it.
                    expanderPlaylistId = playlist.id;
                    
                    // Each resource ID defaults to 0 when its extra is missing, and getStringArray
                    // with 0 throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(
                            "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
                    
                    boolean saveAfterExpanding = false;
                    // Only an empty string blocks the save flag; a null file name still lets it
                    // through, and savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    
                    // Nulling playlist and storing CANCELLED_EXPANDING here makes every later
                    // branch of this request skip, so only one error broadcast is sent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] audioFilenames = resources.getStringArray(filesResId);
                                
                                String[] audioTitles = resources.getStringArray(titlesResId);
                                String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                                
                                // Metadata is copied onto the expander before expand runs, because
                                // the constructor receives only the ID and name.
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                
                                playlist = expander.expand(
                                        audioFilenames,
                                        audioTitles,
                                        audioDescriptions,
                                        audioTrackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    
                    // The status guard prevents reporting a cancellation that was already reported
                    // above; otherwise an expander cancelled during expand is reported with the ID
                    // captured earlier.
                    if (_status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanderPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    "net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(
                                    "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        
                        // The save runs only after the EXPANDED broadcast and sets its own SAVING,
                        // then SAVED or ERROR_SAVING status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (_status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expanderPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist fails with ERROR_SAVING
                // when that is null.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because the worker takes intents one by one
        // and would reach it only after the running task; the intent is still passed on and then
        // reaches the empty CANCEL branch in onHandleIntent.
        if (intent != null && "net.mivorio.dev445584.app453630.Audio59231.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which repeats the loader and expander
            // cancel checks.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
