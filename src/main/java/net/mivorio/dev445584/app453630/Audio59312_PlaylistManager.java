package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles saving and loading playlists in a background worker thread that extends
 * {@link IntentService}.
 * <p/>
 * <p>Intents delivered to this service are processed by a worker thread on the background. Calls to
 * specific static methods of this class allow for monitoring the status of running IntentService actions
 * from other Activities or Service within the context of this running application.
 */
public class Audio59312_PlaylistManager extends IntentService {
	// Actions the IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.action.CANCEL";
	// Parameters
	// Playlist File Name
	public static final String EXTRA_FILENAME = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
	// Playlist maximum age. Zero or less if file age doesn't matter.
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev445584.app453630.Audio59312.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Broadcast Extras.
	// The Playlist.id of the Playlist.
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";

	/**
	 * This is static, so other components reach it through getLoadedPlaylist and setLoadedPlaylist
	 * without binding. The worker thread replaces it only after a successful load or expansion.
	 */
	private static Playlist loadedPlaylist;

	//Keep volatile
	private volatile Playlist.PlaylistFile fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//Keep volatile
	private volatile boolean cancelled;

	public Audio59312_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio59312_PlaylistManager");
	}

	/**
	 * On the UI thread, returns the Playlist currently held in memory.
	 *
	 * @return The Playlist currently held in memory.
	 */
	static Playlist getLoadedPlaylist() {
		return (loadedPlaylist);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or stopped. In the
	 * cancelled and stopped cases the status is left as it was, at LOADING when called from
	 * ACTION_LOAD.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Determines whether or not to load a Playlist depending upon max age of file in milliseconds.
		// Zero or less means load regardless of how old the file is.
		long currentTime;
		long fileAge;
		Playlist returnVal = null;

		// fileStore is assigned before loading so onStartCommand and onDestroy can signal it to
		// stop.
		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			// Open file and load it into memory.
			try {
				currentTime = System.currentTimeMillis();
				fileStore.load(this, filename);
				// If loading was cancelled or stopped return null.
				if (fileStore.isFailed() && !fileStore.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileStore.isCancelled() || (fileStore.isFailed()))
					return (null);
				// currentTime is read before loading, so the time spent loading does not count
				// towards the age. With the default maxAge of 86400000 (24 h), a file stamped 2
				// days ago gives 172800000 and is STALE. A timestamp in the future gives a
				// negative age and is also STALE, unless maxAge is zero or less.
				fileAge = currentTime - fileStore.timestamp;
				// Have a filename and could access it so created a new Playlist
				// based on the settings loaded from the file.
				if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					returnVal = fileStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (returnVal);
	}

	/**
	 * On the UI thread, returns the PlaylistStatus currently maintained by the PlaylistManager.
	 *
	 * @return The PlaylistStatus currently maintained by the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		// Status of PlaylistManager services is kept in SharedPreferences.
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"net.mivorio.dev445584.app453630.Audio59312.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a stored name that matches no
				// PlaylistStatus constant. This class stores only status.name().
				returnVal = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return (returnVal);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = null;
		String broadcastAction;

		// Broadcast Error
		broadcastAction = BROADCAST_ERROR;
		if (broadcastAction != null) {
			intent = new Intent();
			intent.setAction(broadcastAction);
			if (intent != null) {
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status comes from the field, so callers must call setStatus before
				// broadcastError.
				intent.putExtra(EXTRA_STATUS, status.name());

				if (fileName != null)
					intent.putExtra(EXTRA_FILENAME, fileName);

				if (playlistId != null)
					intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

				sendBroadcast(intent);
			}
		}
	}

	/**
	 * On the UI thread, allows for setting the Playlist in memory.
	 *
	 * @param playlist The (single) Playlist currently held in memory.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Return if there is no file name.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			// A null playlist, a null filename and an empty filename all end here, with no file
			// written.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		//Save the Playlist.
		setStatus(PlaylistStatus.SAVING);

		// This replaces any earlier loader, so a cancel now reaches the saver instead.
		fileStore = new Playlist.PlaylistFile(playlist);
		if (fileStore == null) {
			return;
		}

		try {
			fileStore.save(this, fileName);

			// Saved so broadcast PlaylistSaved.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the PlaylistStatus currently maintained by the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Stores status of PlaylistManager services as it goes.
		SharedPreferences sharedPrefs = getSharedPreferences(
				"net.mivorio.dev445584.app453630.Audio59312.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the static getters read the new status as soon
				// as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * On the UI thread, determines whether or not the PlaylistManager class is in the process of
	 * expanding a Playlist in the background.
	 *
	 * @return true if PlaylistManager is in the process of expanding a Playlist in the background.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return ((getStatus(context) == PlaylistStatus.EXPANDING));
	}

	/**
	 * On the UI thread, determines whether or not the PlaylistManager class is in the process
	 * of loading a Playlist in the background.
	 *
	 * @return true if PlaylistManager is in the process of loading a Playlist in the background.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// There is only one status value, and an expansion may end in a save. So EXPANDING counts
		// as loading here and as saving in isSaving.
		return (((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)));
	}

	/**
	 * On the UI thread, determines whether or not the PlaylistManager class is in the process of
	 * saving a Playlist in the background.
	 *
	 * @return true if PlaylistManager is in the process of saving a Playlist in the background.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistId;

		//Indicates whether or not to save the Playlist when done expanding.
		boolean savePlaylists = false;

		//The Playlist held in memory when expanding starts
		Playlist inPlaylist;
		//The Playlist that gets loaded, saved, expanded, etc.
		Playlist outPlaylist = null;
		Resources theResources;
		//The file name of the Playlist being loaded or saved
		String iFilename;
		//Resource IDs of the string arrays used for expanding
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// EXTRA_FILENAME
				iFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Get Intent Max Age Param
				long dwMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				// EXTRA_MAX_AGE_MILLISECS; if no such extra in Intent set to Max Age to default of 1 day.
				if (iFilename != null && (!"".equals(iFilename))) {
					// Load a single new Playlist
					Playlist tempPlaylist = loadPlaylist(iFilename, dwMaxAge);
					// Cancellation is checked again after loading, because a cancel may arrive
					// while the file is read. It overrides any playlist that was loaded.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (tempPlaylist != null) {
							if (tempPlaylist != null) {
								outPlaylist = tempPlaylist;
								// Broadcast PlaylistLoaded
								String broadcastAction = BROADCAST_PLAYLIST_LOADED;
								if (broadcastAction != null) {
									Intent bcIntent = new Intent();
									bcIntent.setAction(broadcastAction);
									if (bcIntent != null) {
										bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// The playlist is stored before the broadcast, so
										// receivers calling getLoadedPlaylist get the new one.
										loadedPlaylist = outPlaylist;
										bcIntent.putExtra(EXTRA_FILENAME, iFilename);
										sendBroadcast(bcIntent);
									}
								}
							}
						} else {
							// Broadcast PlaylistNotLoaded
							String broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
							if (broadcastAction != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(broadcastAction);
								if (bcIntent != null) {
									bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The status tells receivers why nothing was loaded: STALE,
									// NOT_FOUND or ERROR_LOADING.
									bcIntent.putExtra(EXTRA_STATUS, status.name());
									bcIntent.putExtra(EXTRA_FILENAME, iFilename);
									sendBroadcast(bcIntent);
								}
							}
						}
					} else {
						//Loading Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(iFilename, null);
					}
				} else {//Missing filename!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(iFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The worker uses this snapshot throughout, even if setLoadedPlaylist is called
				// meanwhile.
				inPlaylist = loadedPlaylist;
				if (inPlaylist != null) {
					playlistId = inPlaylist.id;
					// The resource IDs default to 0. getStringArray throws
					// Resources.NotFoundException for an ID that is not found, so callers supply
					// all four.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					iFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so it still passes this check.
					// savePlaylist then reports ERROR_SAVING.
					savePlaylists = (!"".equals(iFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Expand inPlaylist into outPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
					} else if (inPlaylist != null) { // Use single loaded Playlist.
						theResources = getResources();
						if (theResources != null) {
							//Create a PlaylistExpander for inPlaylist.
							expander = new Playlist.PlaylistExpander(inPlaylist.id,
									inPlaylist.name);
							if (expander != null) {
								String[] filenameLists = theResources.getStringArray(filesResId);
								String[] titleLists = theResources.getStringArray(titlesResId);
								String[] descriptionLists = theResources.getStringArray(descriptionsResId);
								String[] trackTypeLists = theResources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the URL and file settings of the one
								// it was built from.
								expander.description = inPlaylist.description;
								expander.author = inPlaylist.author;
								expander.image = inPlaylist.image;
								expander.category = inPlaylist.category;

								//Expand the inPlaylist into the outPlaylist.
								outPlaylist = expander.expand(filenameLists, titleLists, descriptionLists, trackTypeLists).build();
							}
						}
					}
					//Expanding Cancelled
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before expanding started has been reported above.
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (outPlaylist != null) {
						//Expanded so broadcast PlaylistExpanded.
						setStatus(PlaylistStatus.EXPANDED);
						if (outPlaylist != null) {
							//Broadcast PlaylistExpanded
							String broadcastAction = BROADCAST_PLAYLIST_EXPANDED;
							if (broadcastAction != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(broadcastAction);
								if (bcIntent != null) {
									bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist replaces the in-memory one before
									// receivers are told.
									loadedPlaylist = outPlaylist;
									bcIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
									sendBroadcast(bcIntent);
								}
							}
						}
						if (savePlaylists) {
							savePlaylist(outPlaylist, iFilename);
						}
					} else {
						//Expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					//No Playlist loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// EXTRA_FILENAME
				iFilename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is in memory. If none is loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, iFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Do nothing here. See onStartCommand.
			}
		}
	}

	@Override
	/**
	 * Handles ACTION_CANCEL as soon as it is started, without waiting for the queued Intents
	 * in onHandleIntent: marks the service as cancelled, stops any running loader or expander
	 * and stops the service.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio59312_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the Intent arrives, unlike
				// onHandleIntent, which handles one queued Intent at a time. That lets the cancel
				// reach a load or expansion already running on the worker thread. The cancelled
				// flag is never cleared by this class, so later LOAD and EXPAND Intents to this
				// instance also take their cancelled paths.
				cancelled = true;
				if (fileStore != null) {
					// Signal the PlaylistFile to stop.
					fileStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Signal the PlaylistExpander to stop.
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL Intent is still passed on and queued, but onHandleIntent ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short. The expander is
		// signalled to stop whatever the status is.
		if (!(status == PlaylistStatus.SAVING)) {
			// Unless saving, stop a running PlaylistFile.
			if (fileStore != null) {
				if (fileStore.isRunning() || fileStore.isPending()) {
					// Signal the PlaylistFile to stop.
					fileStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// Signal the PlaylistExpander to stop.
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
