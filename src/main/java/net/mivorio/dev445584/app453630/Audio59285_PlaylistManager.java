/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts and through a status saved in shared preferences.
 * LOAD reads a playlist file, treats it as stale if it is older than a maximum age, and stores the
 * result in a static slot. EXPAND builds a fuller playlist from that slot plus four string-array
 * resources and can then save it, while SAVE writes the slot to a file. Cancel requests take
 * effect when they arrive in onStartCommand: they set volatile flags and cancel the current loader
 * or expander, and the worker checks these once its step returns.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev445584.app453630.Playlist.PlaylistExpander;
import net.mivorio.dev445584.app453630.Playlist.PlaylistFile;
import net.mivorio.dev445584.app453630.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59285_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Preferences file that holds the last status under SHARED_PREFS_STATUS_KEY, stored as a
	 * PlaylistStatus constant name.
	 */
	public static final String SHARED_PREFS_FILENAME = "net.mivorio.dev445584.app453630.Audio59285.PlaylistManager";
	public static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	private static final String EXTRA_PREFIX = "net.mivorio.dev445584.app453630.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";


	/**
	 * Static so the playlist outlives each service instance; EXPAND and SAVE both work on whatever
	 * LOAD, an earlier EXPAND or setLoadedPlaylist left here.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio59285_PlaylistManager() {
		super("Audio59285_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only for a fresh, successful load; every other outcome returns null and
	 * is described by the status set here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the file's own timestamp to the time taken before
					// loading began.
					long fileAge = now - loader.timestamp;
					// A maxAge of zero or less turns the check off, and a negative age means a
					// future timestamp, which also counts as stale. Example: with the 86,400,000
					// ms default, a file stamped 25 hours earlier is 90,000,000 ms old, so it
					// becomes STALE and the playlist stays null.
					if (maxAgeMillisec > 0 && (fileAge < 0 || fileAge > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored value must be an enum constant name,
	 * because valueOf accepts nothing else.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctxWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (sp != null && sp.contains(SHARED_PREFS_STATUS_KEY)) {
			statusVal = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return statusVal;
	}

	/**
	 * The broadcast carries the current status name, so receivers can tell which failure happened;
	 * the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio59285_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio59285_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The early return after success is the only path that avoids the error branch, so a null
	 * playlist, a null or empty filename and an IOException all end in ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio59285_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field, which goes into broadcasts, and the persisted value, which the static
	 * helpers read, in step; commit writes synchronously, so readers see the new status as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus statusVal) {
		status = statusVal;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(SHARED_PREFS_STATUS_KEY, statusVal.name());
				spe.commit();
			}
		}
	}


	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Static checks based on the persisted status, so callers can query state without a reference
	 * to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus statusVal = readStatus(ctxWrapper);
		return statusVal == PlaylistStatus.LOADING || statusVal == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus statusVal = readStatus(ctxWrapper);
		return statusVal == PlaylistStatus.SAVING || statusVal == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish, and only load and expand work is cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			// cancel the loader if it's running unless we're saving a playlist
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel acts here at once instead of waiting in the queue behind the running request;
		// it is still passed to super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename check so that isLoadingOrExpanding
				// reports true while the request runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The cast to long comes before the multiplication: 1000*60*60*24 = 86,400,000 ms,
				// or 24 hours.
				long maxFileAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)1000*60*60*24);	// default max age 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxFileAgeMillisec);
					// Cancellation is checked after loading and outranks the result, so a playlist
					// loaded before the cancel is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result with no cancellation means the file was stale, missing or
						// unreadable, and the status in the broadcast tells these apart.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandPlaylist = null;
				// Works only on the playlist left in the static slot; with none, the request ends
				// below in ERROR_EXPANDING with no filename or id.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				int fileResId = 0;
				int titleResId = 0;
				int descResId = 0;
				int trackTypeResId = 0;
				String filename = "";
				boolean savePlaylistAfterExpanding = false;

				if (playlist != null) {
					playlistId = playlist.id;
					fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs a non-empty filename and the flag set to true.
					savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									// Each of the four resource ids must name a string array, and
									// they are passed to the expander in the order files, titles,
									// descriptions, types.
									String[] audioFiles = res.getStringArray(fileResId);
									String[] trackTitles = res.getStringArray(titleResId);
									String[] trackDescriptions = res.getStringArray(descResId);
									String[] trackTypeStrings = res.getStringArray(trackTypeResId);
									// The expanded playlist takes its metadata from the loaded
									// one, while its id and name come from the constructor.
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.image = playlist.image;
									expandPlaylist = expander.expand(audioFiles, trackTitles, trackDescriptions, trackTypeStrings).build();
								}
							}
						}
					}

					// A cancellation during expand outranks the result, so a playlist built before
					// the cancel is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast
							// goes out, so receivers that call getLoadedPlaylist get the new one.
							loadedPlaylist = expandPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so receivers next see SAVING,
						// then either SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as inside savePlaylist, so SAVING is persisted even when
				// savePlaylist rejects its input at once.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

}
