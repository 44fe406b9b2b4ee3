/*
 * Holds the metadata of one playable track and its kind, and carries it between components as a
 * Parcelable. Two items count as the same track when their uri strings are equal or both null,
 * whatever their other fields hold. The parcel stores the fields in one fixed order, with the type
 * as its enum name. The private Parcel constructor reads them back in that same order.
 */
package socrates.quotes.dubapps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track named in the *_track_types arrays. FEED entries are podcast feeds that the
     * playlist builder expands into URL items.
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, FEED;

        /**
         * Only STREAM is live. URL items are remote too, but not live.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One mutable instance with empty strings and no type, returned by every call to empty(). A
     * change to its public fields is seen by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    /** A feed date string, read with DateParser. */
    public String date;
    /** In seconds; 0 = unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        String typeName = in.readString();
        // A null type round-trips as a null string. A name that is not in TrackType makes valueOf
        // throw IllegalArgumentException.
        type = (typeName != null) ? TrackType.valueOf(typeName) : null;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /**
     * Both remote kinds come from the network, and isLiveStream tells them apart.
     */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isLiveStream() {
        // An item with no type is not live, and it is none of the other kinds either.
        return type != null && type.isLiveStream();
    }

    public boolean isSameItem(AudioItem other) {
        // Compares only uri, with two null uris counting as equal.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls are equal through the identity check. A null first with a non-null second
        // gives false.
        return first == second || (first != null && first.isSameItem(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel fields are positional, so this order must match the private constructor's reads
        // exactly.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
