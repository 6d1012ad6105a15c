/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the single in-memory playlist in a static field shared with other components. Each
 * step writes a PlaylistStatus both to a field and to shared preferences, so the static query
 * helpers can read it from any Context, and each outcome is announced with a broadcast. A CANCEL
 * intent is caught in onStartCommand on the main thread, so it reaches the loader or expander
 * still running on the worker thread. EXPAND works on the current playlist, so a LOAD or a
 * setCurrentPlaylist call must come first.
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

/**
 * Creates, loads, and saves playlists
 * in a background worker thread using an IntentService.
 * 
 * A status indicator is updated and broadcast as appropriate.
 */
public class Audio59283_PlaylistManager extends IntentService {

	//----------------------------------------------------------------
	// Playlist expander:
	//----------------------------------------------------------------
	private volatile Playlist.PlaylistExpander playlistExpander;

	//----------------------------------------------------------------
	// File loader and saver:
	//----------------------------------------------------------------
	private volatile Playlist.PlaylistFile playlistFile;

	//----------------------------------------------------------------
	// Status of playlist loading, saving, etc.:
	//----------------------------------------------------------------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//----------------------------------------------------------------
	// Flag indicates operations are cancelled
	//----------------------------------------------------------------        
	private volatile boolean cancelled;

	//----------------------------------------------------------------
	// Playlist persistence:
	//----------------------------------------------------------------
	// The current playlist is kept in memory.
	private static Playlist currentPlaylist;

	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Audio59283_PlaylistManager() {
		super("Audio59283_PlaylistManager");
	}

	/**
	 * Returns the static playlist shared across service instances; it stays null until a load or
	 * expand succeeds or setCurrentPlaylist sets it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file opened and is fresh enough; otherwise returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled open leaves the status as the
	 * caller set it; a failed open sets ERROR_LOADING. A maxFileAge of zero or less turns the age
	 * check off.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxFileAge) {
		Playlist result = null;
		// The loader is kept in a field rather than a local so that onStartCommand and onDestroy
		// can mark it cancelled while load is still running.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started rather than from when the read finished.
				final long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Example: a timestamp one hour before currentTime with the default maxFileAge
					// of 86400000 gives a fileAge of 3600000, which is within range, so the status
					// becomes FRESH.
					final long fileAge = currentTime - playlistFile.timestamp;
					// A negative age, meaning a timestamp later than currentTime, fails the range
					// check and is treated as STALE.
					if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// The file is too old to use without re-creating it.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	//----------------------------------------------------------------
	// Utilities:
	//----------------------------------------------------------------
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file and key that setStatus writes, so any component can
		// query the worker's progress without binding to the service.
		final SharedPreferences sharedPref = context.getSharedPreferences("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			// A stored string that is not the name of a PlaylistStatus constant makes valueOf
			// throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The STATUS extra is taken from the status field, so every caller sets the new status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Signal the calling Activity that an error occurred.
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.ERROR");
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

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips the save entirely and falls through
		// to the ERROR_SAVING broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					// Report to the caller that the play list was saved successfully.
					final Intent intent = new Intent();
					intent.setAction("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// saved becomes true only after save returns without throwing, so an IOException also ends
		// here.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field used in broadcasts and the persisted copy read by getStatus.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPref = getSharedPreferences("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is visible to getStatus as soon
				// as this returns.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a LOAD or EXPAND request is in progress, judged only by the last persisted
	 * status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in the SAVING state is not marked cancelled, so a save under way is left to
		// finish.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService delivers queued intents here one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
				// With no max-age extra, the default of 86400000 ms (one day) is used; passing
				// zero or less disables the age check.
				final long maxFileAge = intent.getLongExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000 /*one day*/);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylistFile(filename, maxFileAge);
					
					// Checked after loading, because CANCEL sets these flags from the main thread
					// while the load may be running; playlistExpander may still hold the expander
					// of an earlier EXPAND in this same service instance.
					if (cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// Ignore the result of this loading operation if
						// it was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Report to the caller that the play list was loaded successfully.
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Tell the caller the play list was not loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylistFile set, such as STALE or
							// NOT_FOUND, so the receiver learns why no playlist came back.
							broadcastIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				// The static field is copied to a local so a setCurrentPlaylist call during the
				// expansion does not change the playlist being worked on.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// A missing resource-id extra leaves 0, and getStringArray throws
					// Resources.NotFoundException for id 0.
					final int filesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving, but a null filename passes this test;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// If CANCEL arrived before this request started, the build is skipped and the
					// cancellation is reported here, once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						playlist = null;
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// We have resources. Go ahead and build the playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								final String[] localFilenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.image = playlistToExpand.image;
								playlistExpander.category = playlistToExpand.category;
								// Each array supplies one field per track, and the metadata copied
								// above carries over to the rebuilt playlist.
								playlist = playlistExpander.expand(localFilenames, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// If the build operation returns a null playlist or the play list builder
					// was cancelled, report the error back to the Activity.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Report to the caller that the play list was built successfully.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// If requested, save the expanded play list to a file.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
				// The static current playlist is saved; if it is null, savePlaylist reports
				// ERROR_SAVING with the given filename.
				savePlaylist(currentPlaylist, saveFilename);
			} else if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
		// act immediately instead of waiting behind the running request.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev445584.app453630.Audio59283.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is not reset anywhere in this class, so every later request handled by
				// this instance sees it as cancelled.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy and its own cancellation of
				// any pending or running work.
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to super and queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
