/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time, chosen by the
 * intent's action: LOAD reads a playlist file, EXPAND builds a fuller playlist from string-array
 * resources, and SAVE writes the playlist to a file. LOAD and EXPAND store their result in the
 * static loadedPlaylist, and EXPAND and SAVE read it from there, so they need a prior successful
 * LOAD or a call to setLoadedPlaylist. Each step's status is kept in a volatile field and also
 * committed to SharedPreferences, so the static getStatus/isLoading/isExpanding/isSaving helpers
 * can read it from other components. Results go out as broadcasts carrying the filename, playlist
 * id or status. CANCEL is handled in onStartCommand on the main thread, which sets flags that the
 * busy worker checks.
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

public class Audio59114_PlaylistManager extends IntentService {


	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy for as long
	 * as the process lives.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Holds the file object of the current load or save; volatile because onDestroy and
	 * onStartCommand read it on the main thread while the worker assigns it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// volatile ensures that the variable is read directly from memory when read,
	// and is written directly to memory when written, so the state is seen
	// consistently by the worker thread and the main thread.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand on the main thread and read by the worker after a load or before
	 * an expansion.
	 */
	private volatile boolean cancelRequested;




	public Audio59114_PlaylistManager() {
		super("Audio59114_PlaylistManager");
	}




	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}




	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref
				= context.getSharedPreferences("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}




	/**
	 * Returns a playlist only if the file loaded without being cancelled or failing and is young
	 * enough; otherwise it returns null, and status tells why (STALE, NOT_FOUND, ERROR_LOADING).
	 * Example: maxAge 86,400,000 ms with a file stamped two days ago gives age 172,800,000, which
	 * is too old, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before load so the time spent loading is not counted in the file's age.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMilliseconds = nowMillis - playlistLoader.timestamp;
					// A maxAge of zero or less turns off the age check, so any timestamp is
					// accepted.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						// The file timestamp might be a bit odd (e.g. in the future),
						// so a negative age is treated as stale too
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}




	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}




	/**
	 * EXPANDING counts as loading too, since expansion produces a new loaded playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}




	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}




	/**
	 * EXPANDING counts as saving too, since an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}




	@Override
	public void onCreate() {
		super.onCreate();
	}




	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so a save in progress is not flagged as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Mark the loader as cancelled so it can detect the state and bail out
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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

			if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
				// Default max age is 86,400,000 ms.
				final long ageMilliseconds = intent.getLongExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); // default is 1 day
				// A missing or empty filename gives ERROR_LOADING without touching any file.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, ageMilliseconds);
					// Checked before the result, so a cancel wins even when a playlist was
					// returned.
					if (cancelRequested
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancelled. No special handling required at the moment
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							playlistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistIntent);
						}
					} else {
						// The status put here is the one loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING), letting receivers tell why nothing was loaded.
						Intent playlistIntent = new Intent();
						playlistIntent.setAction("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", status.name());
						playlistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				boolean save = false;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing id stays 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException; callers must supply all four ids.
					int filesResourceId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so save can be true, but savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked before expansion starts, so a cancel that arrived during earlier
					// work skips the resource reads.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the id and name in its constructor and the
							// remaining metadata through fields before expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] filesRes = resources.getStringArray(filesResourceId);
								String[] titlesRes = resources.getStringArray(titlesResourceId);
								String[] descriptionsRes = resources.getStringArray(descriptionsResourceId);
								String[] trackTypesRes = resources.getStringArray(trackTypesResourceId);
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.image = playlist.image;
								// Replaces the local reference with a newly built playlist; the
								// old one is still in loadedPlaylist until the success branch
								// below.
								playlist = playlistExpander.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// The expander may be cancelled from the main thread while expand runs, so
					// this is checked after it returns.
					if ((playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancelled. No special handling required at the moment
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							playlistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(playlistIntent);
						}
						// The save runs after the expanded broadcast, so status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.action.SAVE".equals(action)) {
				// Uses whatever is in loadedPlaylist; if nothing was loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}




	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
	 * broadcasts an error without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			final Playlist _playlist = playlist;
			setStatus(PlaylistStatus.SAVING);
			// Reassigns the shared loader field, so onDestroy sees this save object; the SAVING
			// status keeps onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistFile(_playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistIntent = new Intent();
					playlistIntent.setAction("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}




	/**
	 * Carries the current status so receivers can tell a cancel from a load, expand or save error;
	 * filename or id is added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.ERROR");
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			playlistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			playlistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(playlistIntent);
	}




	/**
	 * commit writes synchronously, so a getStatus call from another component after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}




	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
	 * running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.action.CANCEL".equals(action)) {
				// Flag the cancel so the job running in onHandleIntent can detect it
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The intent only serves as a cancel signal, so stop the service
				stopSelf();
			}
		}
		// CANCEL intents are still passed on and queued, and onHandleIntent then does nothing with
		// them.
		return super.onStartCommand(intent, flags, startId);
	}




}
