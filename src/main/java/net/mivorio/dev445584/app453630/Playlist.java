package net.mivorio.dev445584.app453630;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A page's tracks in play order, with its shuffle and repeat modes. Built by PlaylistExpander,
 * stored by PlaylistFile. The id is the page's playlist path, such as "Audio59057/playlist_1";
 * the part before the last slash is the asset folder that relative track files are read from.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on. A manual move leaves the current track even in ONE_TRACK; an
     * automatic one (a track played to its end) repeats it.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** How a page's playlist gets its tracks: expanded on the page's own request. */
    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String name;
    public String description;
    public String author;
    public String image;
    public String category;
    public String folder;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode;
    /** The service's playback state when the page last handed this playlist over. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        int slash = id == null ? -1 : id.lastIndexOf('/');
        folder = slash > 0 ? id.substring(0, slash) : "";
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** Logs that a page is about to check its playlist against the service's. */
    public static void checkState() {
        android.util.Log.d("Playlist", "checking the page's playlist against the service's");
    }

    /**
     * True when the page's track arrays agree in length and one of its tracks is a playlist file
     * that must be expanded (through the page's PlaylistManager) before it can be played.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        if (types.length != resources.getStringArray(filesResId).length) {
            return false;
        }
        for (String type : types) {
            if (AudioItem.TrackType.parse(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves to the next track in play order. Returns false past the end unless repeating. */
    public boolean next(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        if (type != AdvanceType.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int position = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        }
    }

    /** Sets the play order for the shuffle mode: a new random order, or the list order. */
    public void shuffle() {
        Collections.sort(order);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /** The same page's playlist: equal ids. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean sameAs(Object other) {
        return other == this;
    }

    /**
     * Reads and writes a playlist file in the app's files folder, as JSON. load() reads the file
     * and its modification time; readPlaylist() turns it into a Playlist. CANCELLED set in state
     * from another thread stops the work between steps.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistFile, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoaderState.class, "state");
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isEmpty() {
            return json == null || json.optJSONArray("tracks") == null || json.optJSONArray("tracks").length() == 0;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            LoaderState previous = state;
            if (previous == LoaderState.CANCELLED || !STATE.compareAndSet(this, previous, LoaderState.RUNNING)) {
                return;
            }
            timestamp = file.lastModified();
            String text = readText(new FileInputStream(file));
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
            }
        }

        /** The loaded playlist, or null when nothing was loaded or the work was cancelled. */
        public Playlist readPlaylist(Context context) {
            if (json == null || state != LoaderState.DONE) {
                return null;
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            JSONArray array = json.optJSONArray("tracks");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject t = array.optJSONObject(i);
                AudioItem item = new AudioItem(t.optString("url"), t.optString("title"),
                        t.optString("description"), AudioItem.TrackType.parse(t.optString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                tracks.add(item);
            }
            Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), tracks);
            result.description = json.optString("description", null);
            result.author = json.optString("author", null);
            result.image = json.optString("image", null);
            result.category = json.optString("category", null);
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            return result;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("author", playlist.author).put("image", playlist.image)
                        .put("category", playlist.category).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from a page's four track arrays. A page builds its unexpanded playlist
     * with addTracks; a PlaylistManager expands it with expand, which replaces each playlist-file
     * track (an m3u or pls at a URL) by the tracks it lists.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String path;
        public String description;
        public String author;
        public String image;
        public String category;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private boolean failed;

        /** A page's builder: the playlist's id is the path the page sets. */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** Adds the page's tracks as they are, without expanding them. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesResId);
            String[] titles = r.getStringArray(titlesResId);
            String[] descriptions = r.getStringArray(descriptionsResId);
            String[] types = r.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each playlist-file track by its entries. A file that can't
         * be read leaves the whole expansion without a result (build() returns null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (!type.isExpandable()) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    readEntries(files[i], descriptions[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                }
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /** m3u: "#EXTINF:seconds,title" then the URL. pls: FileN=, TitleN=, LengthN=. -1 seconds is a live stream. */
        private void readEntries(String url, String description) throws IOException {
            URL base = new URL(url);
            String text = readText(base.openStream());
            boolean pls = text.trim().startsWith("[playlist]");
            String title = null;
            boolean live = false;
            List<String[]> pending = new ArrayList<String[]>();
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String key = line.substring(0, eq).toLowerCase(java.util.Locale.US), value = line.substring(eq + 1);
                    if (key.startsWith("file")) pending.add(new String[] {key.substring(4), value, null, null});
                    for (String[] entry : pending) {
                        if (key.equals("title" + entry[0])) entry[2] = value;
                        if (key.equals("length" + entry[0])) entry[3] = value;
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    pending.add(new String[] {"", line, title, live ? "-1" : null});
                    title = null;
                    live = false;
                }
            }
            for (String[] entry : pending) {
                String entryUrl = new URL(base, entry[1].trim()).toString();
                boolean stream = entry[3] != null && entry[3].trim().startsWith("-");
                tracks.add(new AudioItem(entryUrl, entry[2] != null ? entry[2] : entryUrl, description,
                        stream ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
            }
        }

        /** The playlist, or null when the expansion was cancelled or failed. */
        public Playlist build() {
            if (state == State.CANCELLED || failed) {
                return null;
            }
            Playlist playlist = new Playlist(path, name != null ? name : lastSegment(path), tracks);
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.category = category;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandMode = expandMode;
            playlist.shuffle();
            return playlist;
        }

        private static String lastSegment(String path) {
            return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
        }
    }

    static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }
}
