/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through a broadcast. The most recent playlist lives in a static field: LOAD
 * and EXPAND write it, and EXPAND and SAVE read it, so a playlist must be loaded or set before
 * those requests run. Every step writes its status into SharedPreferences, so the static helpers
 * can query progress from any context without a service instance. Cancel requests are handled in
 * onStartCommand on the main thread. It marks the loader and expander that are in flight, and the
 * worker checks those flags after its work returns.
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

public class Audio59233_PlaylistManager extends IntentService {

	public final static String	ACTION_LOAD							= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.action.LOAD";
	public final static String	ACTION_EXPAND						= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.action.EXPAND";
	public final static String	ACTION_SAVE							= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.action.SAVE";
	public final static String	ACTION_CANCEL						= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.action.CANCEL";
	public final static String	EXTRA_FILENAME						= "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";

	public final static String	PREF_NAME							= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager";

	public final static String	PREF_STATUS							= "STATUS";

	public final static String	BROADCAST_PLAYLIST_LOADED			= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String	BROADCAST_PLAYLIST_NOT_LOADED		= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String	BROADCAST_PLAYLIST_EXPANDED			= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String	BROADCAST_PLAYLIST_SAVED			= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String	BROADCAST_ERROR						= "net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.ERROR";

	public final static String	EXTRA_FILES_RES_ID					= "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";
	public final static String	EXTRA_TITLES_RES_ID					= "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID";
	public final static String	EXTRA_DESCRIPTIONS_RES_ID			= "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String	EXTRA_TRACK_TYPES_RES_ID			= "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String	EXTRA_MAX_AGE_MILLISECS				= "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public final static String	EXTRA_STATUS						= "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";
	public final static String	EXTRA_PLAYLIST_ID					= "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";

	public final static String	EXTRA_SAVE_AFTER_EXPANDING			= "net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by every instance in the process. It is replaced only when a load or an expansion
	 * succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist;

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus	status								= PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the running
	 * load or save as cancelled.
	 */
	private volatile Playlist.PlaylistFile	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set by a cancel request in onStartCommand and checked by LOAD and EXPAND before they report
	 * success.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loaded and is fresh enough. Status becomes FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING; a cancelled load leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started rather than after a slow read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load matches no branch here, so the status stays LOADING and the
				// caller's cancellation check reports it.
				if (!(loader.isCancelled() || loader.isFailed())) {
					long age = now - loader.timestamp;
					// With the 24-hour default of 86,400,000 ms and a file stamped two hours
					// earlier, age is 7,200,000, so the playlist is read and marked FRESH. A
					// maxAge of 0 or less skips the check. A timestamp later than now gives a
					// negative age, which counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reads the persisted value rather than the instance field, so callers outside the service
		// see the last status any instance wrote. A missing key gives UNKNOWN.
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which kind of failure or
		// cancellation happened. The filename and id are added only when they are non-null.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any finished loader. Because the status is SAVING at this point, onDestroy
			// leaves this writer alone.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				// Returning here keeps the error path below for invalid input or an IOException
				// only.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after this method
				// returns already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Like the two helpers below, this reads persisted state, so a stale value can remain if the
	 * process died mid-request.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	public Audio59233_PlaylistManager() {
		super("Audio59233_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled
		// directly through its state field.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker
	 * thread that runs independently from other application logic. So, if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests have been handled, the IntentService stops itself.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The int product 86,400,000 fits without overflow before it is widened to long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default value:
																							// 24 hours

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled && !(loader != null && loader.isCancelled()) &&
							!(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
							// loadPlaylist.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so a concurrent setCurrentPlaylist cannot change which playlist is
				// expanded.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// All four ids must be supplied. A missing extra yields 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename makes "".equals return false, so the flag alone enables
					// saving. savePlaylist then rejects the null and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(extraFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null) {
						Resources r = getResources();
						if (r != null) {
							// Copies the metadata of the source playlist onto the expander so the
							// built playlist keeps it alongside the new tracks.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (expander != null)
							{
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);

								expander.description = playlistToExpand.description;
								expander.image = playlistToExpand.image;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, extraFilename);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no playlist to expand, so the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here first marks the save
				// before the filename is read.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do; cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int startResult;
		// This runs on the main thread as the request arrives, before it is queued. So a cancel
		// reaches the request that is running now instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		startResult = super.onStartCommand(intent, flags, startId);

		return startResult;
	}
}
