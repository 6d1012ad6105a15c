package net.mivorio.dev445584.app453630;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Pages and services pass it in intents and saved state.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, as named in a page's track_types array ("file", "stream",
     * "playlist"). A playlist track is a playlist file (m3u or pls) that expanding replaces by
     * its entries.
     */
    public enum TrackType {
        FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return this == PLAYLIST;
        }

        static TrackType parse(String name) {
            return name == null || name.trim().isEmpty() ? FILE : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(url, other.url) && equal(title, other.title);
    }

    /** An asset track names a file in the app's assets rather than a URL. */
    public boolean isAsset() {
        return url != null && !url.contains("://");
    }

    /** A web address, shown with the track and shared as a link. */
    public boolean isUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Remote files can be stored for offline use; live streams are excluded by the callers. */
    public boolean isCacheable() {
        return isUrl();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
