package net.mivorio.dev445584.app453630;

import android.os.Environment;

/** The offline cache's settings and conditions. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** The cache folder lies on shared storage, so caching needs it mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether cached files are used; when off, tracks are marked as not cached. */
    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    /** Whether tracks queued for the cache are downloaded by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    static boolean cachingEnabled = true;
    static boolean autoDownloadEnabled = false;
}
