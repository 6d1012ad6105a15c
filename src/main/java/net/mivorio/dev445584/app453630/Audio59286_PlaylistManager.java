/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Every step records a PlaylistStatus in a private
 * SharedPreferences file through setStatus, so other components can poll it with readStatus and
 * the is... helpers. The loaded or expanded playlist lives in a static field shared across the
 * process, which EXPAND and SAVE read, so a load or setCurrentPlaylist must come first. Cancel
 * intents are caught in onStartCommand on the main thread before queueing; it sets a volatile flag
 * and stops the current loader and expander.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import net.mivorio.dev445584.app453630.Playlist.PlaylistExpander;
import net.mivorio.dev445584.app453630.Playlist.PlaylistFile;
import net.mivorio.dev445584.app453630.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59286_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file; the status is stored under SHARED_PREF_STATUS as the enum
	 * constant's name.
	 */
	static final String SHARED_PREFS_NAME = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager";

	static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Actions read by onHandleIntent; CANCEL takes effect in onStartCommand, before the intent
	 * waits in the queue.
	 */
	static final String ACTION_LOAD = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing broadcasts, each sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus the
	 * file name or playlist id when known.
	 */
	static final String ACTION_BROADCAST_ERROR = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev445584.app453630.Audio59286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_STATUS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;
	/**
	 * The latest loader or saver and the latest expander, kept so that a cancel or onDestroy can
	 * stop them while they run.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value persisted by setStatus; error and NOT_LOADED broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio59286_PlaylistManager() {
		super("Audio59286_PlaylistManager");
	}

	/**
	 * The status comes from the field, so callers set the final status before calling; null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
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

	/**
	 * Returns a playlist only when the file loaded and is fresh enough; otherwise it returns null.
	 * A cancelled loader returns null and leaves the status unchanged; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMiliSecs) {
		Playlist playlist = null;

		// Stored in the field before loading so that a concurrent cancel can reach it.
		playlistFile = new PlaylistFile();

		if (playlistFile == null) {
			return playlist;
		}

		try {
			// Taken before the load, so time spent reading does not add to the file's age.
			long freshAfterDate = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				return playlist;
			}
			// Example: now 10000, file timestamp 4000 gives age 6000, accepted under the one-day
			// default; a timestamp in the future gives a negative age, which is rejected unless
			// the limit is non-positive.
			long maxAge = freshAfterDate - playlistFile.timestamp;
			// A non-positive max age accepts a file of any age.
			if (maxAgeMiliSecs <= 0 || (maxAge >= 0 && maxAge <= maxAgeMiliSecs)) {
				// An IOException from reading lands in the catch below, giving ERROR_LOADING and a
				// null result.
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name skips the write and ends in ERROR_SAVING with an
	 * error broadcast; success sets SAVED and then broadcasts PLAYLIST_SAVED with the name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean hasError = false;
		if (playlist == null) {
			hasError = true;
		} else if (filename == null || "".equals(filename)) {
			hasError = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy sees the saver; onDestroy does not cancel it while
			// the status is SAVING.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				hasError = true;
			}
		}
		if (hasError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, then persisted with a synchronous commit, so the stored status
	 * is written before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences =
				getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS)) {
			String statusName = sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled, by setting its state directly.
		if ((status != PlaylistStatus.SAVING)) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Persisted before any work, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 24 × 60 × 60 × 1000 = 86400000 ms, one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
					// A cancelled loader or expander counts as cancelled. CANCELLED_LOADING then
					// overrides whatever status the load set.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intentSuccess = new Intent();
								intentSuccess.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only on a fresh load; a stale,
								// missing or failed file leaves it as it was and NOT_LOADED
								// reports the status.
								currentPlaylist = playlist;
								intentSuccess.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(intentSuccess);
							}
						} else {
							Intent intentUnavailable = new Intent();
							intentUnavailable.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							intentUnavailable.addCategory(Intent.CATEGORY_DEFAULT);
							intentUnavailable.putExtra(EXTRA_STATUS, status.name());
							intentUnavailable.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentUnavailable);
						}
					}
				} else {
					// A null or empty file name is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last load or expand, read once here.
				Playlist nonExpandedPlaylist = currentPlaylist;
				if (nonExpandedPlaylist != null) {
					String playlistId = nonExpandedPlaylist.id;
					Playlist playlist = null;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveExpandedPlaylist = false;
					// An empty name disables saving; otherwise the SAVE_AFTER_EXPANDING extra
					// decides, and savePlaylist itself rejects a null name.
					if (!"".equals(expandedFilename)) {
						saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before expansion starts ends the request here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, nonExpandedPlaylist.id);
						return;
					} else {
						if (nonExpandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Built from the id and name, then given the original's
								// description, author, image and category so the expanded playlist
								// keeps them.
								playlistExpander = new PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = nonExpandedPlaylist.description;
									playlistExpander.author = nonExpandedPlaylist.author;
									playlistExpander.image = nonExpandedPlaylist.image;
									playlistExpander.category = nonExpandedPlaylist.category;

									// The four resource arrays are passed side by side, in the
									// order files, titles, descriptions, track types.
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander is reported as cancelled even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intentSuccess = new Intent();
							intentSuccess.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one; an optional save
							// follows, so the final status becomes SAVED or ERROR_SAVING rather
							// than EXPANDED.
							currentPlaylist = playlist;
							intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(intentSuccess);
						}
						if (saveExpandedPlaylist) {
							savePlaylist(playlist, expandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so no playlist id is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// With valid input savePlaylist sets SAVING again; with a null playlist or name it
				// moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy, so a cancel reaches work
		// already running; the intent still goes to super and is queued.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
