package net.mivorio.dev445584.app453630;

/** What the cache knows of one track: its state and whether it is kept for offline use. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state;
    public boolean enabled;

    public CacheItem(CacheState state, boolean enabled) {
        this.state = state;
        this.enabled = enabled;
    }

    public static CacheItem empty() {
        return new CacheItem(CacheState.NONE, false);
    }
}
