package socrates.quotes.dubapps;

/**
 * Receives the stream statistics of a lookup; null when they could not be read.
 */
interface TrackInfoLoadTaskListener extends TrackInfoLoadTask.Callback {
    void onTrackInfoLoaded(StreamMetadata metadata);
}
