/*
 * Runs playlist loading, expansion and saving one queued intent at a time on a background worker
 * thread, and reports each outcome by broadcast. The current stage is kept both in a volatile
 * field and in private shared preferences under "STATUS", so static helpers can read it without
 * the service instance. LOAD reads a file and, if it is recent enough, stores the result in a
 * static shared playlist. EXPAND builds a new playlist from that stored one plus four string-array
 * resources and can then save it, while SAVE writes the stored playlist. CANCEL is acted on in
 * onStartCommand on the main thread, marking the running file or expand task cancelled for the
 * worker to notice.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59232_PlaylistManager extends IntentService {

   /**
    * Written by onStartCommand on the main thread and read by the worker thread in onHandleIntent,
    * so it is volatile.
    */
   private volatile boolean cancelled;
   /**
    * Replaced each time a task starts and kept in a field so that onStartCommand and onDestroy, on
    * the main thread, can cancel it while the worker runs it.
    */
   private volatile Playlist.PlaylistExpander expandTask;
   private volatile Playlist.PlaylistFile fileTask;
   /**
    * In-memory copy of the stage last passed to setStatus; error and not-loaded broadcasts send
    * its name so receivers can tell which stage ended.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static, so it outlives each service instance and is shared through the getter and setter;
    * LOAD and EXPAND replace it, while EXPAND and SAVE read it.
    */
   private static Playlist loadedPlaylist = null;

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static void setLoadedPlaylist(Playlist newPlaylist) {
      loadedPlaylist = newPlaylist;
   }

   /**
    * Reads the persisted status rather than the field because callers have no service instance; it
    * shows the last stage written, even after the service has stopped.
    */
   static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
      PlaylistStatus playlistStatus = getStoredStatus(ctxWrapper);
      return playlistStatus == PlaylistStatus.LOADING ||
             playlistStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper ctxWrapper) {
      return getStoredStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
      PlaylistStatus playlistStatus = getStoredStatus(ctxWrapper);
      return playlistStatus == PlaylistStatus.SAVING ||
             playlistStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns UNKNOWN when the key has never been written; a stored name that is not a
    * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStoredStatus(ContextWrapper ctxWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = ctxWrapper.getSharedPreferences(
            "net.mivorio.dev445584.app453630.Audio59232.PlaylistManager",
            MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS",
               PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   public Audio59232_PlaylistManager() {
      // The string names the worker thread on which onHandleIntent runs.
      super("Audio59232_PlaylistManager");
   }

   /**
    * The filename and playlist id extras are added only when non-null, so a receiver must treat
    * either as optional.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent status = new Intent();
      status.setAction("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.broadcast.ERROR");
      status.addCategory(Intent.CATEGORY_DEFAULT);
      status.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         status.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", filename);
      }
      if(playlistId != null) {
         status.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(status);
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A file task is left alone while saving, so a save in progress is not interrupted when the
      // service is destroyed.
      if(status != PlaylistStatus.SAVING && fileTask != null &&
         (fileTask.isPending() || fileTask.isRunning())) {
         fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }

      if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
         expandTask.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as soon as the intent arrives, before it waits in the queue, which
      // is how a CANCEL can reach a task that onHandleIntent is still running.
      if(intent != null) {
         String action = intent.getAction();
         if("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if(fileTask != null) {
               fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if(expandTask != null) {
               expandTask.cancel();
            }
            stopSelf();
         }
      }
      // Passing every intent to the superclass queues it for onHandleIntent, including CANCEL,
      // which is then ignored there.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override @SuppressWarnings("NullableProblems")
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         final String action = intent.getAction();
         if("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.action.LOAD".equals(action)) {
            // Written before the file is read so that isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(
                  "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
            // The default is 24 hours (86400000 ms); loadPlaylist treats zero or a negative value
            // as no age limit.
            long maxAgeMillis = intent.getLongExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  86400000L);
            if(filename != null && !"".equals(filename)) {
               final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
               // Checked after the load returns because a cancel can arrive during the read;
               // cancellation takes precedence even over a successfully loaded playlist.
               if(cancelled ||
                  (fileTask != null && fileTask.isCancelled()) ||
                  (expandTask != null && expandTask.isCancelled())) {
                  // Don't proceed if cancelled
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if(loadedPlaylist != null) {
                  // Store the playlist
                  if(loadedPlaylist != null) {
                     Intent status = new Intent();
                     status.setAction("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     status.addCategory(Intent.CATEGORY_DEFAULT);
                     // The playlist is stored before the broadcast goes out, so receivers can
                     // fetch it at once through getLoadedPlaylist.
                     setLoadedPlaylist(loadedPlaylist);
                     status.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME",
                           filename);
                     sendBroadcast(status);
                  }
               } else {
                  // Playlist not loaded
                  Intent status = new Intent();
                  status.setAction("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  status.addCategory(Intent.CATEGORY_DEFAULT);
                  // This status was set inside loadPlaylist, for example STALE, NOT_FOUND or
                  // ERROR_LOADING, and tells the receiver why no playlist came back.
                  status.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS",
                        this.status.name());
                  status.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME",
                        filename);
                  sendBroadcast(status);
               }
            } else {
               // Reached when the filename extra is missing or empty.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // With no playlist loaded, expandedPlaylist stays null and the action ends in
            // ERROR_EXPANDING below.
            Playlist loadedPlaylist = getLoadedPlaylist();
            Playlist expandedPlaylist = null;
            String playlistId = null;
            boolean saveFileAfterExpanding = false;
            String filename = null;
            if(loadedPlaylist != null) {
               playlistId = loadedPlaylist.id;
               // Load required data from the supplied arguments
               int filesResId = intent.getIntExtra(
                     "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra(
                     "net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra(
                     "net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra(
                     "net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               filename = intent.getStringExtra(
                     "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME");
               // A null filename also passes this test; if saving is then requested, savePlaylist
               // rejects the null name and reports ERROR_SAVING.
               if(!"".equals(filename)) {
                  saveFileAfterExpanding = intent.getBooleanExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
               }
               if(cancelled) {
                  // Don't proceed if cancelled
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylist.id);
               } else if(loadedPlaylist != null) {
                  // Load resources
                  Resources resources = getResources();
                  if(resources != null) {
                     // The expander gets the loaded playlist's id, name and metadata, so the
                     // expanded playlist keeps them alongside the resource-built tracks.
                     expandTask = new Playlist.PlaylistExpander(loadedPlaylist.id,
                           loadedPlaylist.name);
                     if(expandTask != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expandTask.author = loadedPlaylist.author;
                        expandTask.description = loadedPlaylist.description;
                        expandTask.category = loadedPlaylist.category;
                        expandTask.image = loadedPlaylist.image;
                        expandedPlaylist = expandTask.expand(files, titles, descriptions,
                           trackTypes).build();
                     }
                  }
               }
            }
            // The early cancel check has already broadcast its error, so this empty branch
            // prevents a second broadcast.
            if(status == PlaylistStatus.CANCELLED_EXPANDING) {
               // The cancellation has already been reported
            } else if(loadedPlaylist != null && expandTask != null && expandTask.isCancelled()) {
               // Don't proceed if cancelled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else if(expandedPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // Store the playlist
               if(expandedPlaylist != null) {
                  Intent status = new Intent();
                  status.setAction("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  status.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replacing the shared playlist means a later SAVE writes the expanded version.
                  setLoadedPlaylist(expandedPlaylist);
                  status.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.PLAYLIST_ID",
                        expandedPlaylist.id);
                  sendBroadcast(status);
               }
               if(saveFileAfterExpanding) {
                  // Save the playlist to a file
                  savePlaylist(expandedPlaylist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         } else if("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.action.SAVE".equals(action)) {
            // If no playlist has been loaded, savePlaylist receives null and reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(
                  "net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME"));
         } else if("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.action.CANCEL".equals(action)) {
            // Don't do anything. onStartCommand will already have been
            //    called before the intent arrives at this point
         }
      }
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Load playlist from a file
      Playlist playlist = null;
      // Assigned before load starts so that a CANCEL on the main thread can mark this task while
      // it reads.
      fileTask = new Playlist.PlaylistFile();
      if(fileTask != null) {
         try {
            // Taken before the read, so the time spent loading does not count toward the file's
            // age.
            long referenceTime = System.currentTimeMillis();
            fileTask.load(this, filename);
            // A cancelled load leaves the status at LOADING; onHandleIntent then sees the
            // cancelled task and reports CANCELLED_LOADING.
            if(fileTask.isCancelled() || fileTask.isFailed()) {
               // Cancelled or failed: leave the playlist unloaded
               if(fileTask.isFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            } else {
               // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
               // referenceTime, fileAge is 90000000, which exceeds the limit, so the result is
               // STALE and null. A timestamp later than referenceTime gives a negative age and is
               // also treated as stale.
               long fileAge = referenceTime - fileTask.timestamp;
               if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = fileTask.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // Every failure, whether from a null playlist, a null or empty filename or an IOException,
      // falls through to the error report at the end; only success returns early.
      if(playlist != null && filename != null && !"".equals(filename)) {
         // Save playlist to a file
         setStatus(PlaylistStatus.SAVING);
         // Replacing fileTask while status is SAVING lets onDestroy recognise the save and not
         // cancel it.
         fileTask = new Playlist.PlaylistFile(playlist);
         if(fileTask != null) {
            try {
               fileTask.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent status = new Intent();
               status.setAction("net.mivorio.dev445584.app453630.Audio59232.PlaylistManager.broadcast.PLAYLIST_SAVED");
               status.addCategory(Intent.CATEGORY_DEFAULT);
               status.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME",
                     filename);
               sendBroadcast(status);
               return;
            } catch(IOException e) {
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Called from the worker thread; commit writes to storage synchronously, so getStoredStatus
    * already returns the new value by the time any following broadcast is sent.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      SharedPreferences preferences = getSharedPreferences(
            "net.mivorio.dev445584.app453630.Audio59232.PlaylistManager",
            MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

}
