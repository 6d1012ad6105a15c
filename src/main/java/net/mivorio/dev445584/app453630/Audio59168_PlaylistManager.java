/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. Progress is kept both in an instance field and in
 * private shared preferences, so static helpers such as isLoading can read it from other
 * components. A loaded or expanded playlist is published through a static field that callers read
 * with getCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread and
 * flag the running loader or expander, so the worker reports a cancelled status. An expand can be
 * followed by a save when a filename is given.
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

public class Audio59168_PlaylistManager extends IntentService {

	// Constants
	private static final String PREFS_NAME = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name that getStatus later parses with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit in milliseconds; a value of zero or less disables the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev445584.app453630.Audio59168.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives a single intent and can be read without a service instance; it is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status this instance set; other components must use getStatus, which reads the
	 * preferences copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel them from
	 * another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;


	public Audio59168_PlaylistManager() {
		super("Audio59168_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {

		return Audio59168_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {

		// Reads the persisted status, so it works even when no service instance exists.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		// EXPANDING also counts as loading: with status EXPANDING, isExpanding, isLoading and
		// isSaving all return true.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as saving too, because an expand may end in a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * The current status name is attached so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {

			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {

			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(localIntent);
	}

	@Override
	public void onDestroy() {

		// A running loader is marked cancelled only when the status is not SAVING, while a running
		// expander is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {

			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {

			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough, setting FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING; on cancellation it returns null and leaves the status as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {

			try {

				// The time is taken before the load, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

					// Example: with maxAge 86,400,000 and age 90,000,000 the file is STALE; a
					// timestamp in the future gives a negative age, which is also STALE.
					long age = now - playlistFile.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) { // Age <= zero means load it regardless of age

						playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

					} else {

                        setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException fnf_ex) {

                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ex) {

				ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
	 * if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {

			if (prefs.contains(PREF_STATUS)) {

				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	@Override
    protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the extras are checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an
				// int before widening.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				if ((filename != null) && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and currentPlaylist stays as it was.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						if (playlist != null) {

							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(localIntent);
						}

					} else {

						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left (STALE, NOT_FOUND or
						// ERROR_LOADING), which lets receivers tell an old file from a missing
						// one.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(localIntent);
					}

				} else {

                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

				// Expand the playlist
				final Playlist playlist = currentPlaylist;
				// Expansion works on the local copy taken above, so the static field can change
				// without affecting this pass.
				if (playlist != null) {

					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					// Callers must supply all four array ids, since getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; the save is then attempted, and
					// savePlaylist rejects it with ERROR_SAVING.
					final boolean savedAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Catches a cancel that arrived before this intent was taken from the queue.
					if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

					} else if (playlist != null) {
	
						Resources resources = getResources();
						if (resources != null) {
	
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
	
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);

								// The expander constructor takes only id and name, so the other
								// metadata is copied from the source playlist here.
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Testing the status avoids a second error broadcast for the early-cancel
					// case.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {

						// Already reported above.

					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {

							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in the load path, so receivers
							// read the expanded playlist.
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(localIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers see that first
						// and then SAVED or an error, and the final status becomes SAVED or
						// ERROR_SAVING.
						if (savedAfterExpanding) {

							savePlaylist(expandedPlaylist, filename);
						}

					} else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

                // Saves whatever the static playlist holds at this moment; a null playlist or a
                // blank filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Runs on the main thread even while the worker is busy, so a cancel takes effect at once; the
	 * intent is still passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			if (playlistFile != null) {

				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {

				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * saved becomes true only after save returns without an exception; every other path, including
	 * invalid arguments, reports ERROR_SAVING with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {

				try {

					playlistFile.save(this, filename);
					saved = true;
                    setStatus(PlaylistStatus.SAVED);

					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(localIntent);

				} catch (IOException ex) {

					ex.printStackTrace();
				}
			}
		}

		if (!saved) {

            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value before the
     * next step runs.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

	/**
	 * Lets other classes set the playlist that later ACTION_SAVE and ACTION_EXPAND requests work
	 * on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		Audio59168_PlaylistManager.currentPlaylist = playlist;
	}
}
