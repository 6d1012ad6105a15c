/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * intent action, and reports each outcome through broadcasts. The static currentPlaylist is the
 * shared result: LOAD and EXPAND replace it on success, SAVE writes it out, and EXPAND needs it
 * set first. Each status change is written to private shared preferences, so the static isLoading,
 * isSaving and isExpanding queries read the last status from any context. A CANCEL intent is acted
 * on in onStartCommand before it is queued, by setting the volatile cancelled flag and cancelling
 * the file or expander held in fields.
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

public class Audio59057_PlaylistManager extends IntentService {
    /**
     * Shared across instances and threads; null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onDestroy and a CANCEL can reach whichever file or expander the worker is
     * using.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    public Audio59057_PlaylistManager() {
        super("Audio59057_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, empty, flagged with an error, or stale. A
     * maxAgeMillisecs of zero or less disables the age check. A future modification time (negative
     * age) counts as stale. Example: maxAge 86400000 and a file 90000000 ms old gives STALE. An
     * empty file gives NOT_FOUND, and an errored one ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	long now;
        // Stored in the field before loading starts so a CANCEL arriving mid-load can mark it
        // cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
        	try {
        		// Taken before the load, so the age is measured from when the request began rather
        		// than when reading finished.
        		now = System.currentTimeMillis();
        		playlistFile.load(this, filename);
        		if (!playlistFile.isFailed() && !playlistFile.isEmpty()) {
    				long age = now - playlistFile.timestamp;
    				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
    					// File is too old, so it is not read.
    	                setStatus(PlaylistStatus.STALE);
    				}
    				else {
    					playlist = playlistFile.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				}
        		} else if (playlistFile.isFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		} else {
        			setStatus(PlaylistStatus.NOT_FOUND);
        		}
        	}
        	catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads what setStatus stored under STATUS; valueOf succeeds because setStatus always
        // stores the enum's name().
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which failure happened; filename and id
        // are added only when not null.
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio59057_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and falls through to the
        // ERROR_SAVING branch below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or on an IOException from save; the error broadcast includes
        // the filename if there is one.
        if (saved != true) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name; commit writes synchronously, so a
     * getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status  = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here as well.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file being saved is left alone, so only a pending or running load is marked cancelled
        // when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent; a value of
                // 0 or less skips the age check.
                long maxAge = intent.getLongExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // cancelled may have been set by onStartCommand on the main thread while
                    // loadPlaylist was running.
                    if ((cancelled == true) || ((playlistFile != null) && playlistFile.isFailed()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                    	if (playlist != null) {
                    		Intent loadIntent = new Intent();
                    		loadIntent.setAction("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The loaded playlist becomes the shared current one before the
                    		// broadcast goes out, so receivers can read it through
                    		// getCurrentPlaylist.
                    		currentPlaylist = playlist;
                    		loadIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
                    		sendBroadcast(loadIntent);
                    	}
                    }
                    else {
                    	// A null result without cancellation leaves whatever status loadPlaylist
                    	// set, and that status goes out with the broadcast so receivers can see
                    	// why.
                    	Intent loadIntent = new Intent();
                    	loadIntent.setAction("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	loadIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", status.name());
                    	loadIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
                    	sendBroadcast(loadIntent);
                    }
                }
                else {
                    // A null or empty filename fails at once without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // Read once into a local so the rest of the expand works on one playlist even if
                // the static field changes meanwhile.
                Playlist current = currentPlaylist;
                if (current == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
                else {
                	// The id is kept for the error broadcasts further down.
                	String id = current.id;
                	// Each extra names a string-array resource; a missing extra gives 0.
                	int filesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int typesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
                	// A null filename passes the empty-string check, so a save flag with no
                	// filename leads savePlaylist to report ERROR_SAVING.
                	saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                	// A CANCEL received before expansion starts ends the request here with
                	// CANCELLED_EXPANDING.
                	if (cancelled == true) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, current.id);
                		return;
                	}
                	else if (current != null) {
                		Resources resources = getResources();
                		if (resources != null) {
                			// Assigned to the field before expanding so a CANCEL or onDestroy can
                			// stop it; the current playlist's metadata is then copied onto it.
                			playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                			if (playlistExpander != null) {
                				String[] files = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                            	String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                playlistExpander.description = current.description;
                                playlistExpander.author = current.author;
                                playlistExpander.image = current.image;
                                playlistExpander.category = current.category;
                                playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                			}
                		}
                	}
                	// Checked after expand returns, so a cancel that arrived during expansion
                	// takes precedence over any playlist that was built.
                	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                	}
                	else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                    	if (playlist != null) {
                    		Intent loadIntent = new Intent();
                    		loadIntent.setAction("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// As with LOAD, the expanded playlist replaces the shared one before
                    		// receivers are told.
                    		currentPlaylist = playlist;
                    		loadIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    		sendBroadcast(loadIntent);
                    	}
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                        	savePlaylist(playlist, filename);
                        }
                	}
                    else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, id);
                    }
                }
            }
            else if ("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread as soon as CANCEL arrives, so a worker busy in
                // onHandleIntent sees the flag without waiting for its turn in the queue.
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by the super call, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
