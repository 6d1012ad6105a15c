/*
 * Keeps per-name cache entries in three maps keyed by the same name: the item state with its
 * enabled flag, an optional url and an optional limit. Mutators and readers synchronize on the
 * instance, and putItem and setEnabled report each change to the registered listener. One JSON
 * text serves both storage and intents: writeToParcel writes toJson as a single string and CREATOR
 * rebuilds the map through fromJson. A JSONException on either side becomes an
 * IllegalStateException.
 */
package net.mivorio.dev445584.app453630;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A page's cached tracks by url: each item's state and whether its file is usable, the url
 * stored for it and its saved resume position (the limit). It travels in intents as a Parcelable
 * and is kept in the page's cache file as JSON (toJson / fromJson).
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One shared instance. Its maps are mutable, so anything put into it is seen by every holder
     * of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Holds entries only for names given a url by putString; getUrl falls back to the name itself.
     */
    private final HashMap<String, String> urls = new HashMap<String, String>();
    /**
     * putItemWithLimit always records a limit, while setLimit records one only for a name already
     * in items.
     */
    private final HashMap<String, Integer> limits = new HashMap<String, Integer>();
    private ItemListener listener;

    public AudioCacheMap() {
    }

    /**
     * Called from synchronized mutators, so the listener runs while the instance lock is held.
     */
    private void changed(String name, CacheItem item) {
        if (listener != null)
            listener.onItemLoaded(name, item.state);
    }

    @Override
    public synchronized void putString(String name, String url) {
        urls.put(name, url);
    }

    @Override
    public synchronized void putItem(String name, CacheItem.CacheState cacheType) {
        // An existing item keeps its enabled flag and only its state is replaced; a new item
        // starts disabled.
        CacheItem item = items.get(name);
        if (item == null) {
            item = new CacheItem(cacheType, false);
            items.put(name, item);
        }
        item.state = cacheType;
        changed(name, item);
    }

    @Override
    public synchronized void putItemWithLimit(String name, int limit, CacheItem.CacheState cacheType) {
        limits.put(name, limit);
        // The lock is reentrant and already held, so the limit and the state are set as one step.
        putItem(name, cacheType);
    }

    @Override
    public synchronized CacheItem.CacheState getType(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getPath(String url) {
        // The directory from getDirectory followed by the file name from getName for the same url.
        return getDirectory() + getName(url);
    }

    @Override
    public synchronized String getUrl(String name) {
        String url = urls.get(name);
        return url != null ? url : name;
    }

    /**
     * The cached file's name: a hash of the url, so that equal file names from different
     * servers differ, and the url's last path segment.
     */
    @Override
    public String getName(String url) {
        // Example: a last segment "track 01.mp3" becomes "track_01.mp3", giving the hex of
        // url.hashCode() + "_track_01.mp3". A url with no path segment gives the hex alone.
        String last = Uri.parse(url).getLastPathSegment();
        return Integer.toHexString(url.hashCode())
                + (last != null ? "_" + last.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    @Override
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/net.mivorio.dev445584.app453630/cache/";
    }

    /** Removes the item with its url and limit; true when there was one. */
    @Override
    public synchronized boolean delete(String url) {
        // The url and limit are removed even when no item existed, so leftover entries are cleared
        // as well.
        urls.remove(url);
        limits.remove(url);
        return items.remove(url) != null;
    }

    @Override
    public synchronized boolean isCached(String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Never returns null; an unknown url yields CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setEnabled(String url, boolean enabled) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.enabled = enabled;
            changed(url, item);
        }
    }

    @Override
    public synchronized void setLimit(String url, int limit) {
        // Ignored for names without an item, so setLimit cannot create a limit entry by itself.
        if (items.containsKey(url))
            limits.put(url, limit);
    }

    @Override
    public synchronized void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Each item becomes an object under its name, holding the state's enum name and the enabled
     * flag. url and limit are written only when present. Urls or limits without an item are not
     * written.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (String name : items.keySet()) {
            CacheItem item = items.get(name);
            JSONObject entry = new JSONObject();
            entry.put("state", item.state.name());
            entry.put("enabled", item.enabled);
            if (urls.containsKey(name))
                entry.put("url", urls.get(name));
            if (limits.containsKey(name))
                entry.put("limit", limits.get(name));
            json.put(name, entry);
        }
        return json.toString();
    }

    /**
     * Inverse of toJson. It needs no lock because the new map is still local. A missing state or
     * enabled field throws JSONException, and a state name unknown to the enum throws
     * IllegalArgumentException from valueOf.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject entry = json.getJSONObject(name);
            map.items.put(name, new CacheItem(CacheItem.CacheState.valueOf(entry.getString("state")),
                    entry.getBoolean("enabled")));
            if (entry.has("url"))
                map.urls.put(name, entry.getString("url"));
            if (entry.has("limit"))
                map.limits.put(name, entry.getInt("limit"));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The listener is not written, so a map rebuilt from a parcel has none until
            // setListener is called.
            dest.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(source.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
