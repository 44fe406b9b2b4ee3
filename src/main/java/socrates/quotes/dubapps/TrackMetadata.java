package socrates.quotes.dubapps;

/**
 * Title, artist, album and year read from an audio file; a missing value is "".
 */
final class TrackMetadata {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
