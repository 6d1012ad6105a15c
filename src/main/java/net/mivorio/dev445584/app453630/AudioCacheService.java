/*
 * Runs an Android service that owns an in-memory audio cache map, exposes it through the
 * CacheStore methods, and drives three helper services by intents: FileDownloader fetches files,
 * AudioCacheSaver writes the map to a file and AudioCacheLoader reads one back. Each helper
 * reports by broadcast to an inner receiver, which updates item states in the map and
 * re-broadcasts the outcome under this service's own action names. Switching cache files is
 * sequenced: setCacheFile saves the loaded map first, keeps the new name in pendingFile until the
 * saver reports, and then starts the load, whose result replaces the map. State changes reach
 * clients both as STATUS_CHANGE broadcasts and through the listener given to setListener.
 */
package net.mivorio.dev445584.app453630;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Sent by download when overwrite is off and its checks find the item's file already on disk,
     * instead of starting a download.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev445584.app453630.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent from deleteItem's callback once the file is removed, carrying the id and the deleted
     * path.
     */
    public static final String BROADCAST_DELETED = "net.mivorio.dev445584.app453630.AudioCache.broadcast.DELETED";

    // Intent actions
    public static final String ACTION_START = "net.mivorio.dev445584.app453630.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "net.mivorio.dev445584.app453630.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "net.mivorio.dev445584.app453630.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "net.mivorio.dev445584.app453630.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "net.mivorio.dev445584.app453630.AudioCache.action.DELETE";

    // Broadcast actions
    public static final String BROADCAST_STATUS_CHANGE = "net.mivorio.dev445584.app453630.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "net.mivorio.dev445584.app453630.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev445584.app453630.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "net.mivorio.dev445584.app453630.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "net.mivorio.dev445584.app453630.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev445584.app453630.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev445584.app453630.AudioCache.broadcast.DOWNLOADED";

    // Intent extras
    public static final String EXTRA_AUDIO_CACHE = "net.mivorio.dev445584.app453630.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "net.mivorio.dev445584.app453630.extra.FILENAME";
    /**
     * Carries the item id; download, deleteItem and the downloader broadcasts all key the map by
     * this URI string.
     */
    public static final String EXTRA_FROM_URI = "net.mivorio.dev445584.app453630.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev445584.app453630.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev445584.app453630.extra.AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev445584.app453630.extra.ACCEPT_HEADER";
    /**
     * Read by onStartCommand for ACTION_DOWNLOAD, but the intent that download sends to
     * FileDownloader always sets it to false.
     */
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev445584.app453630.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev445584.app453630.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_STATUS = "net.mivorio.dev445584.app453630.extra.STATUS";
    public static final String EXTRA_FILE = "net.mivorio.dev445584.app453630.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE";

    /**
     * Used by onStartCommand when a SAVE_CACHE or LOAD_CACHE intent carries no filename.
     */
    public static final String DEFAULT_CACHE_FILENAME = "net.mivorio.dev445584.app453630_cache.dat";

    /**
     * Every CacheStore method forwards to cache. onDestroy sets cache to null, and after that the
     * setters do nothing while the getters return NONE, empty strings, false or CacheItem.empty().
     */
    @Override
    public final void putItemWithLimit(String id, int limit, CacheItem.CacheState state) {
        if (cache != null)
            cache.putItemWithLimit(id, limit, state);
    }

    @Override
    public final boolean isCached(String id) {
        return cache != null && cache.isCached(id);
    }

    @Override
    public final void setLimit(String id, int limit) {
        if (cache != null)
            cache.setLimit(id, limit);
    }

    @Override
    public final boolean delete(String id) {
        return cache != null && cache.delete(id);
    }

    @Override
    public final void setEnabled(String id, boolean enabled) {
        if (cache != null)
            cache.setEnabled(id, enabled);
    }

    @Override
    public final void putString(String id, String str) {
        if (cache != null)
            cache.putString(id, str);
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final void putItem(String id, CacheItem.CacheState type) {
        if (cache != null)
            cache.putItem(id, type);
    }

    @Override
    public final CacheItem.CacheState getType(String id) {
        return cache != null ? cache.getType(id) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String id) {
        return cache != null ? cache.getPath(id) : "";
    }

    @Override
    public final String getName(String id) {
        return cache != null ? cache.getName(id) : "";
    }

    @Override
    public final String getUrl(String id) {
        return cache != null ? cache.getUrl(id) : "";
    }

    @Override
    public final CacheItem getItem(String id) {
        return cache != null ? cache.getItem(id) : CacheItem.empty();
    }

    /**
     * The listener is kept on the service rather than on the map, so it survives a load replacing
     * the map: both the onCreate listener and the loader's listener forward to it.
     */
    @Override
    public final void setListener(CacheStore.ItemListener listener) {
        this.statusListener = listener;
    }

    /**
     * Turns FileDownloader progress broadcasts into map states and this service's own broadcasts.
     * Events for ids that the map does not report as cached are ignored, so they leave the map
     * unchanged.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This branch is an if separate from the chain below; since an intent has a single
            // action, at most one branch runs.
            if ("net.mivorio.dev445584.app453630.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.isCached(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.putItem(from, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(from, to);
                    }
                }
            }

            if ("net.mivorio.dev445584.app453630.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.isCached(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is enabled and marked DOWNLOADED before the broadcast goes out,
                        // and the autoplay flag is taken from the downloader's intent.
                        cache.setEnabled(from, true);
                        cache.putItem(from, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(from, to, autoPlay);
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.isCached(from)) {
                        // A cancel only changes the state; this service sends no broadcast of its
                        // own for it.
                        cache.putItem(from, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.isCached(from)) {
                        cache.putItem(from, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            // the downloader's message is passed on in the message extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra(EXTRA_FILE, from);

                            sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Reacts only to reports for the file named in savingFile and ignores reports for any other
     * file. Saved, cancelled and error outcomes all clear the saving flag and then start loading
     * pendingFile if one is queued, so a file switch still goes ahead when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev445584.app453630.AudioCacheSaver.broadcast.SAVED".equals(action)) { // from saver
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastSaved(file);
                    saving = false; savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Example: with a.dat loaded, setCacheFile("b.dat") queues b.dat and saves
                        // a.dat; the SAVED report for a.dat arrives here and starts loading b.dat.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.AudioCacheSaver.broadcast.CANCELLED".equals(action)) { // from saver
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false; savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev445584.app453630.AudioCacheSaver.broadcast.ERROR".equals(action)) { // from saver
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false; savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts a result only for the file in loadingFile, so when a later load has superseded an
     * earlier one, the earlier one's late report is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev445584.app453630.AudioCacheLoader.broadcast.LOADED".equals(action)) { // from loader
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    loaded = file;
                    // The loaded map replaces the current one wholesale; items and states from the
                    // previous map are not merged in.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (loaded.equals(pendingFile)) pendingFile = "";

                    // The new map needs its own listener, because the one set in onCreate stays
                    // attached to the old map.
                    cache.setListener(new ItemListener() {
                        @Override
                        public void onItemLoaded(String id, CacheItem.CacheState state) {
                            broadcastStatusChange(id, state);
                            if (statusListener != null)
                                statusListener.onItemLoaded(id, state);
                        }
                    });

                    broadcastLoaded(loaded);
                    loading = false; loadingFile = "";
                }
            } else if ("net.mivorio.dev445584.app453630.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { // from loader
                // On cancel or error, both loaded and the current map stay as they were.
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false; loadingFile = "";
                }
            } else if ("net.mivorio.dev445584.app453630.AudioCacheLoader.broadcast.ERROR".equals(action)) { // from loader
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false; loadingFile = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the file whose contents are in cache. It is set only when a load succeeds and stays
     * empty until then, which makes setCacheFile load directly.
     */
    private String loaded = "";
    /**
     * Names of the load and save in flight. They are used both to drop repeat requests and to
     * match helper reports, and are reset to empty when each one finishes.
     */
    private String loadingFile, savingFile;
    private boolean loading, saving;
    /**
     * File to load once the current save finishes; empty when nothing is queued.
     */
    private String pendingFile = "";
    /**
     * Null after onDestroy; otherwise an AudioCacheMap, which saveCache relies on when it casts
     * it.
     */
    private CacheStore cache = new AudioCacheMap();
    private ItemListener statusListener;
    private final Handler handler = new Handler();

    /**
     * On Android 13 (TIRAMISU) and later the receivers are registered as not exported, so other
     * apps' broadcasts do not reach them; older versions use the plain overload.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra; nothing is written here. Empty
     * names are ignored and a repeat request for the file already being saved returns early, while
     * a different file replaces savingFile so that the earlier save's report is no longer matched.
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0 && cache != null) {
            if (file.equals(savingFile))
                return;

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // This cast requires cache to be an AudioCacheMap.
            saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            saveIntent.putExtra(EXTRA_FILENAME, file);
            saving = true; savingFile = file;

            startService(saveIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file; the map is replaced only later, when the loader's
     * LOADED broadcast matches loadingFile. It requires a non-null cache even though it does not
     * read it, so no load starts after onDestroy.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && cache != null) {
            if (file.equals(loadingFile))
                return;

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, file);
            loading = true; loadingFile = file;

            startService(loadIntent);

            // Loading the queued file directly also serves the queue, so it is cleared.
            if (file.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * file must be non-null, since length() is called on it. Example: with nothing loaded it loads
     * at once; with a.dat loaded and b.dat asked for, it queues b.dat, saves a.dat and loads b.dat
     * after the saver reports; asking for a.dat again drops any queued file. While the first load
     * is still running, loaded is empty, so a second call starts another load that supersedes the
     * first.
     */
    public final void setCacheFile(String file) {
        if (file.length() > 0) {
            if (loaded == null || loaded.length() == 0) {
                loadCache(file);
            } else {
                if (!file.equals(loaded)) {
                    pendingFile = file;
                    saveCache(loaded);
                } else {
                    pendingFile = "";
                }
            }
        }
    }

    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);

        sendBroadcast(intent);
    }

    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);

        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name string under EXTRA_STATUS.
     */
    final void broadcastStatusChange(String file, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, cacheState.name());
        intent.putExtra(EXTRA_FILE, file);

        sendBroadcast(intent);
    }


    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);

        sendBroadcast(intent);
    }

    /**
     * Returns true when a download was started or the item was reported as already cached, and
     * false when cache is null, the id is empty or storage is unavailable.
     */
    public final boolean download(String id, boolean overwrite, boolean autoPlay) {
        if (cache != null) {
            if (id != null && id.length() > 0) {
                // The order of this short-circuit matters. With overwrite true, neither the delete
                // call nor the file check runs. Otherwise cache.delete(id) is called, and the file
                // at getPath(id) is checked only when it returns true. The else branch runs only
                // when overwrite is false, delete returns true and that file exists.
                if (overwrite || !cache.delete(id) || !new File(cache.getPath(id)).exists()) {
                    if (CacheSettings.isStorageAvailable()) {
                        // QUEUED is set before the downloader starts; the downloader's DOWNLOADING
                        // broadcast moves it on later, and cancelDownload acts only from then.
                        cache.putItem(id, CacheItem.CacheState.QUEUED);
                        // Creates the cache directory so the downloader has a place to write;
                        // mkdirs simply returns false when the directory already exists.
                        new File(cache.getDirectory()).mkdirs();
                        cache.putString(id, cache.getUrl(id));

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, id);
                        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(id));
                        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> unAcceptables = new ArrayList<String>();
                        unAcceptables.add("text/html");
                        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unAcceptables);

                        startService(downloadIntent);

                        return true;
                    }
                } else {
                    cache.putItem(id, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, id);
                    intent.putExtra(EXTRA_TO_PATH, cache.getPath(id));
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);

                    sendBroadcast(intent);

                    return true;
                }
            }
        }

        return false;
    }

    void broadcastDownloading(String id, String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, id);
        intent.putExtra(EXTRA_TO_PATH, file);

        sendBroadcast(intent);
    }

    void broadcastDownloaded(String id, String file, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, id);
        intent.putExtra(EXTRA_TO_PATH, file);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);

        sendBroadcast(intent);
    }

    /**
     * Sends the CANCEL action to FileDownloader with the id; the map's state is not changed here.
     */
    public final void cancelDownload(String id) {
        if (cache != null) {
            if (id != null && id.length() > 0) {
                // only a running download can be cancelled
                if (cache.getType(id) == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("net.mivorio.dev445584.app453630.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, id);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once storage is available and the map's delete call succeeds, even if the file
     * removal is still pending or there is no path; otherwise it returns false. Item state changes
     * only after the file is gone: asynchronously through FileDeleter when the file exists, and at
     * once when it does not.
     */
    public final boolean deleteItem(final String id) {
        if (cache != null) {
            if (id != null && id.length() > 0) {
                if (CacheSettings.isStorageAvailable()) {
                    if (cache.delete(id)) {
                        final String file = cache.getPath(id);
                        if (file != null && file.length() > 0) {
                            File target = new File(file);
                            if (target.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onFinished(boolean deleted) {
                                        if (deleted) {
                                            // These calls go through the service's null-checked
                                            // wrappers, so if onDestroy has set cache to null
                                            // before the deletion finishes, they do nothing.
                                            AudioCacheService.this.setEnabled(id, false);
                                            AudioCacheService.this.putItem(id, CacheItem.CacheState.READY);
                                            broadcastDeleted(id, file);
                                        } else {
                                            // On failure the state is left as it was, and the
                                            // error carries the id plus a message naming the path.
                                            String message = getString(R.string.unable_to_delete_file, file);
                                            broadcastError(id, message);
                                        }
                                    }
                                }).execute(file);

                                return true;
                            }

                            // With no file on disk, the item is disabled and marked READY at once,
                            // without a DELETED broadcast.
                            cache.setEnabled(id, false);
                            cache.putItem(id, CacheItem.CacheState.READY);
                            return true;
                        }
                        // An empty path also counts as success, with no state change.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);

        sendBroadcast(intent);
    }

    void broadcastError(String id, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, id);

        sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty file extra and no message. It is used when the downloader gave no
     * message and when a load or save fails.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        sendBroadcast(intent);
    }

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already creates a map, so this only replaces a null map or the
        // EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Every item state change is broadcast and, if a listener was given through setListener,
        // passed on to it.
        cache.setListener(new ItemListener() {
            @Override
            public void onItemLoaded(String id, CacheItem.CacheState state) {
                broadcastStatusChange(id, state);
                if (statusListener != null) statusListener.onItemLoaded(id, state);
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev445584.app453630.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev445584.app453630.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev445584.app453630.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev445584.app453630.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev445584.app453630.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // The flags are reset only when the receiver is newly registered, so no old save
                // is still awaited.
                saving = false; savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev445584.app453630.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev445584.app453630.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false; loadingFile = "";
            }

        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false; savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false; loadingFile = "";
        }

        // The receivers are already unregistered, so this save's outcome is not observed; when
        // nothing was loaded, the empty name makes saveCache do nothing.
        saveCache(loaded);
        if (cache != null)
            cache.setListener(null);
        // From here on the CacheStore methods return defaults, and loadCache and saveCache start
        // nothing.
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because a null action throws here.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) file = DEFAULT_CACHE_FILENAME;
            saveCache(file);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) file = DEFAULT_CACHE_FILENAME;
            loadCache(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String id = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            download(id, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            String id = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(id);
        }

        // If the process is killed, the system does not restart the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }
}
