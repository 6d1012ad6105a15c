package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} subclass operates in a worker thread to do
 * load/expand/save of the playlist.
 */
public class Audio59311_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast, extra and preference names shared with the components that start this
	 * service and listen for its broadcasts. The values must stay in step with theirs.
	 */
	public static class Intents {
		public static class Action {
			/**
			 * Action to cancel loading/expanding
			 */
			public static final String CANCEL = "net.mivorio.dev445584.app453630.Audio59311."
					+ "PlaylistManager.action.CANCEL";

			/**
			 * Action to expand the current playlist
			 */
			public static final String EXPAND = "net.mivorio.dev445584.app453630.Audio59311."
					+ "PlaylistManager.action.EXPAND";

			/**
			 * Action to load the playlist
			 */
			public static final String LOAD = "net.mivorio.dev445584.app453630.Audio59311."
					+ "PlaylistManager.action.LOAD";

			/**
			 * Action to save the current playlist
			 */
			public static final String SAVE = "net.mivorio.dev445584.app453630.Audio59311."
					+ "PlaylistManager.action.SAVE";
		}

		public static class Broadcast {
			/**
			 * Broadcast error during loading/expanding/saving
			 */
			public static final String ERROR = "net.mivorio.dev445584.app453630.Audio59311."
					+ "PlaylistManager.broadcast.ERROR";

			/**
			 * Broadcast that the requested playlist has been expanded
			 */
			public static final String PLAYLIST_EXPANDED = "net.mivorio.dev445584.app453630."
					+ "Audio59311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

			/**
			 * Broadcast that the requested playlist has been loaded
			 */
			public static final String PLAYLIST_LOADED = "net.mivorio.dev445584.app453630."
					+ "Audio59311.PlaylistManager.broadcast.PLAYLIST_LOADED";

			/**
			 * Broadcast when attempted to load the current playlist but it is not loaded
			 */
			public static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev445584."
					+ "app453630.Audio59311.PlaylistManager."
					+ "broadcast.PLAYLIST_NOT_LOADED";

			/**
			 * Broadcast that the requested playlist has been saved
			 */
			public static final String PLAYLIST_SAVED = "net.mivorio.dev445584.app453630."
					+ "Audio59311.PlaylistManager.broadcast.PLAYLIST_SAVED";
		}

		public static class Extra {
			/**
			 * ID of playlist, as a string
			 */
			public static final String PLAYLIST_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";

			/**
			 * Filename to load to make the current playlist
			 */
			public static final String FILENAME = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";

			/**
			 * Maximum age in milliseconds of the playlist before it is refreshed
			 */
			public static final String MAX_AGE_MILLISECS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";

			/**
			 * Resource ID of files array for expanding playlist
			 */
			public static final String FILES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";

			/**
			 * Resource ID of titles array for expanding playlist
			 */
			public static final String TITLES_RES_ID = "net.mivorio.dev445584.app453630."
					+ "PlaylistManager.extra.TITLES_RES_ID";

			/**
			 * Resource ID of descriptions array for expanding playlist
			 */
			public static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev445584."
					+ "app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

			/**
			 * Resource ID of track types array for expanding playlist
			 */
			public static final String TRACK_TYPES_RES_ID = "net.mivorio.dev445584."
					+ "app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";

			/**
			 * Status of the current operation
			 */
			public static final String STATUS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";

			/**
			 * Whether to auto-save an expanded playlist
			 */
			public static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev445584.app453630.PlaylistManager."
					+ "extra.SAVE_AFTER_EXPANDING";

		}

		/**
		 * Status is stored in a private preferences file under this name, so readStatus can see it
		 * from any component and not only from this service instance.
		 */
		public static class Pref {
			public static final String MANAGER = "net.mivorio.dev445584.app453630.Audio59311.PlaylistManager";
			public static final String STATUS = "STATUS";
		}
	}

	/**
	 * Singleton instance of the current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * Status of the manager for some long-running operations
	 */
	private volatile PlaylistStatus status;

	/**
	 * Loads playlist from file with the specified filename.
	 * 
	 * @param filename
	 *            Filename containing playlist
	 * @param maxAgeMillisecs
	 *            Maximum acceptable time since saving. For playlists older
	 *            than this the status is set to STALE and no playlist is
	 *            returned.
	 * @return Playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Null is returned on cancel, failure, stale file, missing file or read error, and the
		// status set here tells callers which one. The status stays LOADING when the loader
		// was cancelled.
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// now is taken before the header read so the time spent reading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				long age = now - loader.timestamp;

				// A maxAgeMillisecs of 0 or less turns the age check off, and a negative age
				// (saved in the future) counts as stale. Example: saved at 1000 and now 86,401,000
				// gives an age of 86,400,000, which equals the default limit and is still fresh.
				if (loader.isCancelled()) {
					/*
					 * Nothing to do here
					 */
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
				// must come before the IOException catch, because IOException is its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Creates an IntentService
	 */
	public Audio59311_PlaylistManager() {
		super("Audio59311_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN. The status saved in preferences keeps its
		// last value until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * @param wrapper
	 * @return whether the background status corresponds to EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param wrapper
	 * @return whether the background status corresponds to LOADING or EXPANDING
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		// EXPANDING also counts as loading.
		final PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param wrapper
	 * @return whether the background status corresponds to SAVING or EXPANDING
	 */
	static boolean isSaving(final ContextWrapper wrapper) {
		// EXPANDING also counts as saving, because an expansion may end by saving.
		final PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads current status by looking up in application settings
	 * 
	 * @param wrapper
	 *            ContextWrapper
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		// Returns UNKNOWN when no status has been stored yet. A stored name must match a
		// PlaylistStatus constant or valueOf throws IllegalArgumentException, so renaming a
		// constant affects values already saved.
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = wrapper.getSharedPreferences(
				Audio59311_PlaylistManager.Intents.Pref.MANAGER,
				MODE_PRIVATE);

		if (prefs != null
				&& prefs
						.contains(Audio59311_PlaylistManager.Intents.Pref.STATUS)) {
			retStatus = PlaylistStatus.valueOf(prefs.getString(
					Audio59311_PlaylistManager.Intents.Pref.STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return retStatus;
	}

	/**
	 * Broadcasts an error in performing an operation.
	 * 
	 * @param filename
	 *            String, what file we tried to load
	 * @param playlistId
	 *            String
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Report the error to interested broadcast receivers
		final Intent bcEvent = new Intent();
		// Callers set status before calling, because its name is sent in the STATUS extra.
		// FILENAME and PLAYLIST_ID are added only when they are non-null.
		bcEvent.setAction(Audio59311_PlaylistManager.Intents.Broadcast.ERROR);
		bcEvent.addCategory(Intent.CATEGORY_DEFAULT);
		bcEvent.putExtra(
				Audio59311_PlaylistManager.Intents.Extra.STATUS,
				status.name());

		if (filename != null) {
			bcEvent.putExtra(
					Audio59311_PlaylistManager.Intents.Extra.FILENAME,
					filename);
		}

		if (playlistId != null) {
			bcEvent.putExtra(
					Audio59311_PlaylistManager.Intents.Extra.PLAYLIST_ID,
					playlistId);
		}

		sendBroadcast(bcEvent);
	}

	/**
	 * @param playlist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Shared by every caller in the process. LOAD and EXPAND also assign it directly.
		Audio59311_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist.
	 * 
	 * @param playlist
	 *            Playlist
	 * @param filename
	 *            String
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast. PLAYLIST_SAVED is sent only after the write returns without an exception.
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// From here on, a CANCEL in onStartCommand targets this writer.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					// Report the saved playlist to interested broadcast
					// receivers
					final Intent bcEvent = new Intent();
					bcEvent.setAction(Audio59311_PlaylistManager.Intents.Broadcast.PLAYLIST_SAVED);
					bcEvent.addCategory(Intent.CATEGORY_DEFAULT);
					bcEvent.putExtra(
							Audio59311_PlaylistManager.Intents.Extra.FILENAME,
							filename);
					sendBroadcast(bcEvent);
				} catch (final IOException ioe) {
					// saved stays false, so the block below reports ERROR_SAVING.
					ioe.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new status as soon
	 * as this returns. Blocking is acceptable because every caller runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(
				Audio59311_PlaylistManager.Intents.Pref.MANAGER,
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(
						Audio59311_PlaylistManager.Intents.Pref.STATUS,
						status.name());
				editor.commit();
			}
		}
	}

	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistExpander expander;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A write in progress is not cancelled, so a playlist being saved is finished. Loading is
		// cancelled immediately, and a running expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            An Intent describing the service job to be processed.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio59311_PlaylistManager.Intents.Action.LOAD.equals(action)) {
				// Saved before reading so that isLoading returns true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio59311_PlaylistManager.Intents.Extra.FILENAME);
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent
						.getLongExtra(
								Audio59311_PlaylistManager.Intents.Extra.MAX_AGE_MILLISECS,
								86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// cancelRequested is set by a CANCEL in onStartCommand. A cancelled load is
					// reported as CANCELLED_LOADING through the error broadcast, not as
					// NOT_LOADED.
					if (!cancelRequested && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Report the fresh playlist to interested broadcast
							// receivers
							currentPlaylist = playlist;

							final Intent bcEvent = new Intent();
							bcEvent.setAction(Audio59311_PlaylistManager.Intents.Broadcast.PLAYLIST_LOADED);
							bcEvent.addCategory(Intent.CATEGORY_DEFAULT);
							bcEvent.putExtra(
									Audio59311_PlaylistManager.Intents.Extra.FILENAME,
									filename);
							sendBroadcast(bcEvent);
						} else {
							// STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent bcEvent = new Intent();
							bcEvent.setAction(Audio59311_PlaylistManager.Intents.Broadcast.PLAYLIST_NOT_LOADED);
							bcEvent.addCategory(Intent.CATEGORY_DEFAULT);
							bcEvent.putExtra(
									Audio59311_PlaylistManager.Intents.Extra.STATUS,
									status.name());
							bcEvent.putExtra(
									Audio59311_PlaylistManager.Intents.Extra.FILENAME,
									filename);
							sendBroadcast(bcEvent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (Audio59311_PlaylistManager.Intents.Action.EXPAND
					.equals(action)) {
				// Expansion works on currentPlaylist, so a load must have succeeded first. With no
				// current playlist the result is ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Audio59311_PlaylistManager
						.getCurrentPlaylist();
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four resource IDs must be supplied, because the default 0 is not a valid
					// resource ID.
					final int filesResId = intent
							.getIntExtra(
									Audio59311_PlaylistManager.Intents.Extra.FILES_RES_ID,
									0);
					final int titlesResId = intent
							.getIntExtra(
									Audio59311_PlaylistManager.Intents.Extra.TITLES_RES_ID,
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									Audio59311_PlaylistManager.Intents.Extra.DESCRIPTIONS_RES_ID,
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									Audio59311_PlaylistManager.Intents.Extra.TRACK_TYPES_RES_ID,
									0);
					final String filename = intent
							.getStringExtra(Audio59311_PlaylistManager.Intents.Extra.FILENAME);
					// An empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist and ends in ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false
							: intent
									.getBooleanExtra(
											Audio59311_PlaylistManager.Intents.Extra.SAVE_AFTER_EXPANDING,
											false);

					// A CANCEL received before this point stops the expansion before any resources
					// are read.
					final boolean cancelledEarly = cancelRequested;
					if (cancelledEarly) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);

							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Metadata is copied from the current playlist so that the
								// expanded playlist keeps it.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
					if (cancelledEarly) {
						// Already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// EXPANDED is set and broadcast before the optional save. The save then
						// moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							// Report the expanded playlist to interested
							// broadcast receivers
							currentPlaylist = expandedPlaylist;

							final Intent bcEvent = new Intent();
							bcEvent.setAction(Audio59311_PlaylistManager.Intents.Broadcast.PLAYLIST_EXPANDED);
							bcEvent.addCategory(Intent.CATEGORY_DEFAULT);
							bcEvent.putExtra(
									Audio59311_PlaylistManager.Intents.Extra.PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(bcEvent);
						}

						if (saveAfterExpanding) {
							// Save the playlist
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Audio59311_PlaylistManager.Intents.Action.SAVE
					.equals(action)) {
				// savePlaylist reports ERROR_SAVING when no current playlist is set.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Audio59311_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(Audio59311_PlaylistManager.Intents.Extra.FILENAME));
			} else if (Audio59311_PlaylistManager.Intents.Action.CANCEL
					.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL acts at once on the loader or
	 * expander in use on the worker thread instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null
				&& Audio59311_PlaylistManager.Intents.Action.CANCEL.equals(intent
						.getAction())) {
			// Nothing in this class clears the flag, so later LOAD and EXPAND intents handled by
			// this instance are reported as cancelled.
			cancelRequested = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed on, so it is queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
