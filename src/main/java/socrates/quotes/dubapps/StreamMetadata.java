package socrates.quotes.dubapps;

/**
 * The statistics a SHOUTcast server reports on its status page. empty() is a shared instance that
 * callers compare by identity to mean "no stream details".
 */
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** Non-zero while the stream source is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
