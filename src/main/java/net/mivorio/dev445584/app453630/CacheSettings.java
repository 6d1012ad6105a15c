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
}
