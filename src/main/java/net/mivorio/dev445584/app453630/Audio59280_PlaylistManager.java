/*
 * An Android IntentService that loads, expands and saves one shared playlist on its worker thread
 * and reports each outcome as a broadcast intent. LOAD, EXPAND and SAVE actions reach
 * onHandleIntent one at a time. A load or expand result is kept in the static loadedPlaylist,
 * which a later EXPAND or SAVE reads. Each status change is committed to shared preferences by
 * setStatus, so the static is* helpers can check progress from any context. A CANCEL action is
 * caught in onStartCommand on the main thread, where it flags the service and stops the current
 * file or expander task; onDestroy also cancels unfinished work, except a save that is in
 * progress.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59280_PlaylistManager extends IntentService
{
	/**
	 * Holds the last playlist that was loaded or expanded. It is static, so it stays set across
	 * service instances and is reachable through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile storage;
	private volatile PlaylistStatus status;

	public Audio59280_PlaylistManager()
	{
		super("Audio59280_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the preferences keep whatever value was
		// last committed until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only when the header reads cleanly and is fresh; every other outcome
	 * returns null with the reason left in status. With the default maxAge of 86,400,000 ms, a
	 * timestamp stored 25 hours ago gives an age of 90,000,000, which is STALE. A timestamp in the
	 * future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistFile();
		if(storage != null)
		{
			try
			{
				// The current time is taken before the load, and the stored timestamp is
				// subtracted from it afterwards, which gives the age.
				long age = System.currentTimeMillis();
				storage.load(this, filename);
				// If reading the header was cancelled, the status set by the caller is left as it
				// is; a failed read sets ERROR_LOADING. Null is returned in both cases.
				if(!storage.isCancelled() && !storage.isFailed())
				{
					age -= storage.timestamp;
					// A non-positive maximum age means the stored playlist never expires
					if(maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(storage.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException filenotfoundexception)
			{
				// A missing file gets its own status, so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioexception)
			{
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus committed to the same preferences file, and gives UNKNOWN if
	 * none was ever stored. The stored string must be the name of a PlaylistStatus constant, or
	 * valueOf throws.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextwrapper.getSharedPreferences("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager", 0);
		if(preferences != null && preferences.contains("STATUS"))
			storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return storedStatus;
	}

	/**
	 * The current status name goes on every error broadcast so receivers can tell the cause. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success the
	 * method returns early after the PLAYLIST_SAVED broadcast, and an IOException falls through to
	 * the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if(storage == null)
				return;
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			}
			catch(IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes the preferences synchronously, so a readStoredStatus call made right after
	 * this already sees the new value. It blocks the calling thread while it writes.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager", 0);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status, not the field, so they need only a context and no
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return readStoredStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus storedStatus = readStoredStatus(contextwrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus storedStatus = readStoredStatus(contextwrapper);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running or pending load is cancelled by setting its state directly, while a save in
		// progress is left to finish.
		if(status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
			storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean saveAfterExpanding = false;
		if(intent != null)
		{
			String action = intent.getAction();
			if("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the maximum age defaults to 86,400,000 ms (one day).
				long maxAge = intent.getLongExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The check comes after loadPlaylist returns, because a CANCEL handled on the
					// main thread can set these flags while the load runs. The cancelled flag
					// stays set for the rest of this service instance.
					if(cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
					if(playlist != null)
					{
						if(playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// The static is assigned before the broadcast, so receivers that call
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					} else
					{
						// The status extra tells receivers why nothing loaded, for example STALE
						// or NOT_FOUND.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			} else
			if("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND works on loadedPlaylist, so a LOAD or setLoadedPlaylist call must come
				// first; otherwise it ends in ERROR_EXPANDING with no extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if(playlist != null)
				{
					String playlistId = playlist.id;
					// An absent resource extra gives id 0, which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING after the expand succeeds.
					if(!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						saveAfterExpanding = true;
					Playlist expanded;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
					} else
					if(playlist == null)
					{
						expanded = null;
					} else
					{
						Resources resources = getResources();
						if(resources == null)
						{
							expanded = null;
						} else
						{
							// The expander gets the id and name of the loaded playlist, plus its
							// category, author, description and image, and then expands it from
							// four parallel string arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander == null)
							{
								expanded = null;
							} else
							{
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL can arrive during expand(). When status is already
					// CANCELLED_EXPANDING, the error was broadcast earlier in this branch, so it
					// is not sent a second time.
					if(status == PlaylistStatus.CANCELLED_EXPANDING || expander != null && expander.isCancelled())
					{
						if(status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else
					if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(expanded != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the loaded one before the broadcast,
							// so receivers and a following SAVE see the expanded version.
							loadedPlaylist = expanded;
							expandedIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						if(saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes whatever loadedPlaylist holds at the moment this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME"));
			} else
			{
				// Cancellation is handled in onStartCommand
				"net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	/**
	 * This runs on the main thread as soon as an intent arrives, so CANCEL takes effect at once
	 * instead of waiting in the queue behind the running intent. The CANCEL intent is still passed
	 * to super and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && "net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(storage != null)
				storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
