/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it back, one request at a time on its worker thread. Results
 * go out as broadcasts carrying a filename, a playlist id or a status name. The static
 * currentPlaylist is shared state: a successful load or expand replaces it, and save and expand
 * read it. Each status change is also written to SharedPreferences, so the static query methods
 * can read progress with only a context. A cancel request is handled in onStartCommand, which
 * flags the current loader and expander while another request may still be running.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is used to load, expand and save playlists.
 */
public class Audio59278_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and the static accessors can reach it; only
     * a successful load or expand assigns it here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written only by onStartCommand and read by the worker thread, hence volatile; nothing shown
     * sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save, so a cancel or onDestroy reaches only the most recent file
     * operation.
     */
    private volatile Playlist.PlaylistFile loader; // for loading/saving a playlist to/from a file
    private volatile Playlist.PlaylistExpander expander; // for expanding the currently loaded playlist

    public Audio59278_PlaylistManager() {
	super("Audio59278_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
    }

    /**
     * A loader running a save is left alone (status SAVING) so the file write can finish; loads
     * and expansions are cancelled.
     */
    @Override
    public void onDestroy() {
	// Stop any unfinished loading or expanding
	if (status != PlaylistStatus.SAVING && loader != null
		&& (loader.isPending() || loader.isRunning()))
	    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	if (expander != null && (expander.isPending() || expander.isRunning()))
	    expander.cancel();
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent
			.getStringExtra(EXTRA_FILENAME);
		// The default is 24 hours (86,400,000 ms); a value of zero or less turns the age check off
		// in loadPlaylist.
		final long maxPlaylistAgeMillisecs = intent.getLongExtra(
			EXTRA_MAX_AGE_MILLISECS, 86400000L); // in milliseconds
		if (filename != null && !"".equals(filename)) {
		    final Playlist playlist = loadPlaylist(filename,
			    maxPlaylistAgeMillisecs);
		    // Checked after loading because loadPlaylist returns null on cancellation, which would
		    // otherwise look like an ordinary failure.
		    if (cancelled
			    || (loader != null && loader.isCancelled())
			    || (expander != null && expander
			    .isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    } else if (playlist != null) {
			// Let others know loading was completed!
			if (playlist != null) {
			    final Intent broadcastIntent = new Intent();
			    broadcastIntent
				    .setAction(BROADCAST_PLAYLIST_LOADED);
			    broadcastIntent
				    .addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = playlist;
			    broadcastIntent.putExtra(EXTRA_FILENAME,
				    filename);
			    sendBroadcast(broadcastIntent);
			}
		    } else {
			// Playlist was not loaded!
			final Intent broadcastIntent = new Intent();
			broadcastIntent
				.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		    }
		} else {
		    // A null or empty filename never reaches loadPlaylist.
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    // Let others know loading was unsuccessful!
		    broadcastError(filename, null);
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// A local snapshot, because a later load or expand can replace the static field.
		final Playlist playlist = currentPlaylist;
		if (playlist != null) {
		    // The id is kept before expanding so the error broadcasts below can still name the
		    // playlist.
		    final String expandedPlaylistId = playlist.id;
		    final int filesResId = intent.getIntExtra(
			    EXTRA_FILES_RES_ID, 0);
		    final int titlesResId = intent.getIntExtra(
			    EXTRA_TITLES_RES_ID, 0);
		    final int descriptionsResId = intent.getIntExtra(
			    EXTRA_DESCRIPTIONS_RES_ID, 0);
		    final int trackTypesResId = intent.getIntExtra(
			    EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String filename = intent
			    .getStringExtra(EXTRA_FILENAME);
		    // "".equals(null) is false, so a missing filename with the flag set still asks for a
		    // save; savePlaylist then rejects it and reports ERROR_SAVING.
		    final boolean saveAfterExpanding = !"".equals(filename)
			    && intent.getBooleanExtra(
			    EXTRA_SAVE_AFTER_EXPANDING, false);
		    final Playlist expandedPlaylist;
		    // Read once, so a cancel before expanding is reported once and skips the expansion
		    // entirely.
		    final boolean cancelledBeforeExpanding = cancelled;
		    if (cancelledBeforeExpanding) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			expandedPlaylist = null;
		    } else {
			expandedPlaylist = playlist != null ? expandedPlaylist(playlist,
				filesResId, titlesResId,
				descriptionsResId,
				trackTypesResId) : null;
		    }
		    if (cancelledBeforeExpanding) {
			// Already reported as cancelled above.
		    } else if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, expandedPlaylistId);
		    } else if (expandedPlaylist != null) {
			// Let others know expanding was successful!
			setStatus(PlaylistStatus.EXPANDED);
			if (expandedPlaylist != null) {
			    final Intent broadcastIntent = new Intent();
			    broadcastIntent
				    .setAction(BROADCAST_PLAYLIST_EXPANDED);
			    broadcastIntent
				    .addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = expandedPlaylist;
			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				    expandedPlaylist.id);
			    sendBroadcast(broadcastIntent);
			}
			// Runs after the EXPANDED broadcast; savePlaylist then moves the status on to SAVING
			// and SAVED or ERROR_SAVING.
			if (saveAfterExpanding)
			    savePlaylist(expandedPlaylist,
				    filename);
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			// Let others know expanding was unsuccessful!
			broadcastError(null, expandedPlaylistId);
		    }
		} else {
		    // No playlist has been loaded, so the error carries neither a filename nor an id.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    // Let others know expanding was unsuccessful!
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		final String filename = intent
			.getStringExtra(EXTRA_FILENAME);
		// savePlaylist handles a null current playlist or filename by broadcasting ERROR_SAVING.
		savePlaylist(currentPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand
		;
	    }
	}
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status before calling this.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (playlistFilename != null)
	    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	if (playlistId != null)
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * An expansion counts as loading, so this is true while either step is in progress.
     */
    static boolean isLoading(ContextWrapper context) {
	final PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
	final PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion can end in a save, so EXPANDING counts here as well.
     */
    static boolean isSaving(ContextWrapper context) {
	final PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so any context can query it without a reference to the service;
     * a missing key gives UNKNOWN. Enum valueOf throws if the stored string is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
	final SharedPreferences preferences = context.getSharedPreferences(
		PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
	return preferences != null && preferences.contains(PREF_STATUS) ? PlaylistStatus
		.valueOf(preferences.getString(PREF_STATUS,
			PlaylistStatus.UNKNOWN.name()))
		: PlaylistStatus.UNKNOWN;
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	final SharedPreferences preferences = getSharedPreferences(
		PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
	if (preferences != null) {
	    final SharedPreferences.Editor editor = preferences.edit();
	    if (editor != null) {
		editor.putString(PREF_STATUS, status.name());
		editor.commit();
	    }
	}
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still being handled. The intent is still passed to super and later
     * reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null
		&& ACTION_CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (loader != null)
		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	    if (expander != null)
		expander.cancel();
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaving(final String filename) {
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	sendBroadcast(broadcastIntent);
    }

    /**
     * Status outcomes: NOT_FOUND, ERROR_LOADING, STALE or FRESH; a cancelled load leaves the
     * status as it was. Only FRESH returns a playlist.
     */
    private Playlist loadPlaylist(final String filename,
	    final long maxPlaylistAgeMillisecs) {
	Playlist newPlaylist = null;
	loader = new Playlist.PlaylistFile();
	if (loader != null) {
	    try {
		// Taken before loading, so the time spent reading the file does not count toward the
		// playlist's age.
		long now = System.currentTimeMillis();
		loader.load(this, filename);
		// Cancelled loads leave the status untouched and failed ones set ERROR_LOADING; both
		// return null.
		if (loader.isCancelled() || loader.isFailed()) {
		    if (loader.isFailed())
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		else {
		    // Example: maximum 24 h; a file stamped 10 h ago gives age 10 h and FRESH, one stamped
		    // 30 h ago gives STALE. A timestamp in the future gives a negative age and also counts
		    // as STALE.
		    final long playlistAgeMillisecs = now
			    - loader.timestamp;
		    if (maxPlaylistAgeMillisecs > 0
			    && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs))
			setStatus(PlaylistStatus.STALE);
		    else {
			newPlaylist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		    }
		}
	    } catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return newPlaylist;
    }

    /**
     * Copies the source playlist's id, name and metadata onto a new expander and builds a new
     * playlist from four string arrays. A resource id that does not exist, such as the default 0,
     * makes getStringArray throw Resources.NotFoundException instead of returning null.
     */
    private Playlist expandedPlaylist(Playlist playlist, int filesResId,
				      int titlesResId, int descriptionsResId,
				      int trackTypesResId) {
	Playlist expandedPlaylist = null;
	Resources resources = getResources();
	if (resources != null) {
	    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    if (expander != null) {
		final String[] files = resources
			.getStringArray(filesResId);
		final String[] titles = resources
			.getStringArray(titlesResId);
		final String[] descriptions = resources
			.getStringArray(descriptionsResId);
		final String[] trackTypes = resources
			.getStringArray(trackTypesResId);
		expander.description = playlist.description;
		expander.author = playlist.author;
		expander.image = playlist.image;
		expander.category = playlist.category;
		expandedPlaylist = expander
			.expand(files, titles, descriptions,
				trackTypes).build();
	    }
	}
	return expandedPlaylist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
     * IOException all fall through to the ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
	if (playlist != null && filename != null && !"".equals(filename)) {
	    // Set here as well because the expand path arrives with status EXPANDED. It also keeps
	    // onDestroy from cancelling this loader.
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistFile(playlist);
	    if (loader != null) {
		boolean saved = false;
		try {
		    loader.save(this, filename);
		    saved = true;
		    // Let others know saving was successful!
		    setStatus(PlaylistStatus.SAVED);
		    broadcastSaving(filename);
		} catch (IOException e) {
		    saved = false;
		    e.printStackTrace();
		}
		// Only a completed save returns early; a failed one falls through to the error report.
		if (saved)
		    return;
	    } else {
		return;
	    }
	}
	// In case of any errors saving, send an error broadcast
	// Let others know saving was unsuccessful!
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * Preference file shared by setStatus and getStatus; both must use the same name and
     * PREF_STATUS key.
     */
    public static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Intent actions handled by onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent on each outcome, all with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read from requests and put on the outgoing broadcasts.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
