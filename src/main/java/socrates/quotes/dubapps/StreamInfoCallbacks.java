package socrates.quotes.dubapps;

/**
 * Gets the stream statistics of a live stream for Podcast31724 and shows them.
 */
final class StreamInfoCallbacks implements MediaCallbacks.PlaybackListener {

    final Podcast31724 podcast;
    final AudioItem item;

    StreamInfoCallbacks(Podcast31724 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 (a bad status page) record the url, so it is not fetched again.
        if (code == -3 || code == -1) {
            podcast.lastBadPageHtml = url;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Podcast31724.onTrackInfoLoaded(podcast, item, metadata);
    }
}
