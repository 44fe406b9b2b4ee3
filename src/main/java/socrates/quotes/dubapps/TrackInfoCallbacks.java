/*
 * Runs when a file's metadata lookup ends. It ends the pending lookup, copies the item's title and
 * description and the file's tags into the podcast screen's track-info fields, and resets the
 * dialog's scroll. Then it marks the info as showing and reports an analytics event.
 */
package socrates.quotes.dubapps;

/**
 * Fills Podcast31724's track-info fields from the file metadata and shows dialog 2 in place of
 * dialog 3. Null metadata blanks artist, album and year.
 */
final class TrackInfoCallbacks implements MetadataCallback {

    final Podcast31724 podcast;
    final AudioItem item;

    TrackInfoCallbacks(Podcast31724 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        podcast.removeDialog(3);
        podcast.currentTask = null;
        podcast.pendingAudioItem = null;
        podcast.trackInfoTitle = item.title;
        if (metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Blanked because this path has only file tags, with no stream statistics to show.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Called after showingTrackInfo is set, so the rebuilt menu sees the new flag.
        podcast.supportInvalidateOptionsMenu();
        podcast.showDialog(2);

        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
