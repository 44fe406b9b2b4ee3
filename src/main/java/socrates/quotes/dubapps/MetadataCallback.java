package socrates.quotes.dubapps;

/**
 * Receives the metadata read from an audio file; null when it could not be read.
 */
interface MetadataCallback extends TrackInfoLoadTask.Callback {
    void onMetadataLoaded(TrackMetadata metadata);
}
