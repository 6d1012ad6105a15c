package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists asynchronously
 * via {@link Intent}s.
 * Results are reported back through broadcast {@link Intent}s.
 */
public class Audio59172_PlaylistManager extends IntentService {

	/**
	 * action for {@link Intent} to load a playlist saved to internal storage
	 * the playlist filename must be passed via the {@link Intent} extra
	 * {@link #EXTRA_FILENAME}
	 */
	private final static String ACTION_LOAD =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.action.LOAD";

	/**
	 * an action for an {@link Intent} to cancel loading or expanding.
	 */
	private final static String ACTION_CANCEL =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.action.CANCEL";
	
	/**
	 * action for {@link Intent} to expand the current playlist.
	 * expects the resource IDs to pass for the content, title, description and type arrays via
	 * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
	 * {@link #EXTRA_TRACK_TYPES_RES_ID}
	 */
	private final static String ACTION_EXPAND =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.action.EXPAND";
	
	private final static String ACTION_SAVE =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.action.SAVE";
	
	/**
	 * extra key to pass the resource ID for the file names to expand
	 */
	private final static String EXTRA_FILES_RES_ID =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * extra key to pass the resource ID for the track titles
	 */
	private final static String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * extra key to pass the resource ID for the track descriptions
	 */
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * extra key to pass the resource ID for the track types
	 */
	private final static String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * extra key to pass the file name to {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} or {@link #ACTION_SAVE}
	 */
	private final static String EXTRA_FILENAME =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
	
	/**
	 * extra key to pass to {@link #ACTION_LOAD} the maximum age the playlist should have
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS =
			1000L * 60L * 60L * 24L; // max age is 24 hours by default
	
	/**
	 * extra key to pass to {@link #ACTION_EXPAND} action to indicate the playlist should
	 * be saved after expanding
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * extra key to get the status from a broadcast
	 */
	public final static String EXTRA_STATUS =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS";

	/**
	 * extra key to get the playlist ID from a broadcast
	 */
	public final static String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * extra key to get the file name from a broadcast
	 */
	public final static String EXTRA_FILENAME_BROADCAST =
			"net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME";
	
	/**
	 * a broadcast {@link Intent} action, sent when the PlaylistManager has loaded a playlist
	 */
	public final static String BROADCAST_PLAYLIST_LOADED =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * a broadcast {@link Intent} action, sent when the PlaylistManager could not load a playlist,
	 * e.g. because it was stale or missing
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * a broadcast {@link Intent} action, sent when the PlaylistManager has expanded a playlist
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * a broadcast {@link Intent} action, sent when the PlaylistManager has saved a playlist
	 */
	public final static String BROADCAST_PLAYLIST_SAVED =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * a broadcast {@link Intent} action, sent if the PlaylistManager
	 * had a problem loading, expanding or saving a playlist
	 */
	public final static String BROADCAST_ERROR =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The status lives in private shared preferences so the static getStatus can read it without a
	 * service instance.
	 */
	public final static String SHARED_PREFS_NAME =
			"net.mivorio.dev445584.app453630.Audio59172.PlaylistManager";

	public final static String SHARED_PREFS_STATUS =
			"STATUS";
	
	/**
	 * These are volatile because onStartCommand and onDestroy reach them from the main thread
	 * while the worker thread replaces and uses them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * the currently loaded playlist
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * This mirrors the value stored by setStatus. broadcastError and the NOT_LOADED broadcast read
	 * this field, so setStatus must come before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is set on the main thread and read on the worker thread. It stays set for the rest of
	 * this instance's life, so later EXPAND intents in the same instance are reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * This name is given to the worker thread.
	 */
	public Audio59172_PlaylistManager() {
		super("Audio59172_PlaylistManager");
	}
	
	/**
	 * @return ref to the last loaded/expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return status of the last operation
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(SHARED_PREFS_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				result = PlaylistStatus.valueOf(preferences.getString(
						SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		// Cancelling is done by setting the handler state directly.
		if (status != PlaylistStatus.SAVING) {
			// a running save is left alone
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		// A null intent is ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			final long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
			
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
			
				// A result is published only if neither the flag nor either handler shows a
				// cancel. Otherwise it is reported as CANCELLED_LOADING.
				if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					
					if (playlist != null) {
						// do this only if no cancel was requested
						
						Intent doneIntent = null;
						// create intent only if we have the playlist ready to do something useful with it
						if (playlist != null) {
							doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							doneIntent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
						}
						if (doneIntent != null) {
							sendBroadcast(doneIntent);
						}
					} else {
						// At this point status is STALE, NOT_FOUND or ERROR_LOADING.
						Intent doneIntent = new Intent();
						doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						doneIntent.putExtra(EXTRA_STATUS, status.name());
						doneIntent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
						sendBroadcast(doneIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				// no filename provided
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// need to read the resource files only if we actually have a playlist to expand
			final Playlist playlistToExpand = currentPlaylist;
			final String playlistId;
			String filename = null;
			boolean saveAfterExpanding = false;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			Resources res = null;
			
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;
				
				filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0 );

				titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0 );

				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0 );

				trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0 );

				filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename also passes this test. savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false );
				}
				
			} else {
				// no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			

							
			Playlist expandedPlaylist = null;
			if (cancelled) {
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				// get resource object
				if (playlistToExpand != null) {
					res = getResources();
					if (res != null) {
						
						playlistExpander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.name );
	
						if (playlistExpander != null) {
							
							// A missing extra leaves an ID of 0, and getStringArray throws
							// Resources.NotFoundException for it.
							final String[] fileArray = res.getStringArray(filesResId);
							final String[] titlesArray = res.getStringArray(titlesResId);
							final String[] descriptionsArray = res.getStringArray(descriptionsResId);
							final String[] trackTypeArray = res.getStringArray(trackTypesResId);
							
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.category = playlistToExpand.category;
							playlistExpander.author = playlistToExpand.author;
							playlistExpander.image = playlistToExpand.image;

							Playlist.PlaylistExpander builder = playlistExpander.expand(
									fileArray, titlesArray, descriptionsArray, trackTypeArray);
							
							expandedPlaylist = builder.build(); // do expansion
							
						} // else: got no builder, so expandedPlaylist must remain null
						
					} // else: got no resources: no chance to expand the URLs
				} // else: got no playlist to expand
					
			}	
			
			if (playlistExpander == null || !playlistExpander.isCancelled()) {
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent doneIntent = null;
					// create intent only if we have the playlist ready to do something useful with it
					if (expandedPlaylist != null) {
						doneIntent = new Intent();
						doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the current playlist is swapped before receivers are
						// told.
						currentPlaylist = expandedPlaylist;
						doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					}
					if (doneIntent != null) {
						sendBroadcast(doneIntent);
					}
					
					if (saveAfterExpanding) {
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// and it moves the status on to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}			
						
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus elsewhere sees the new value once this returns.
	 * This is acceptable here because it runs on the worker thread.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * This returns null when the playlist is stale, cancelled, failed, missing or unreadable. The
	 * status records which case applied.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// now is taken before the load, so the time spent reading the file does not add to
				// the playlist's age.
				final long now = System.currentTimeMillis();
				playlistFile.load( this, filename );
				if (!(playlistFile.isCancelled()) && !(playlistFile.isFailed())) {
					final long ago = now - playlistFile.timestamp;
					// A max age of zero or less turns off the staleness check. A negative age
					// means the saved timestamp lies in the future, and that also counts as stale.
					// Example with the default: saved 25 hours ago gives 90,000,000 ms, which is
					// more than 86,400,000, so STALE.
					if (maxAgeMilliSecs > 0L && (ago < 0L || ago > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.readPlaylist( this );
						setStatus(PlaylistStatus.FRESH);						
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} // else: no new playlist 
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}			
		
		return result;
	}
	
	/**
	 * Any missing playlist, null or empty filename, or IOException ends in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean broadcastError = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile( playlist );
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
					sendBroadcast(doneIntent);
					broadcastError = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} // else: no playlist and/or filename to be saved
		
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * This carries the current status. The filename and playlist ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);			
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker thread,
			// so a cancel reaches a load or expand that is already running. The CANCEL intent
			// itself is still queued and later handled as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, so onDestroy runs and cancels any running expansion.
				stopSelf();
			}
		} 
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
