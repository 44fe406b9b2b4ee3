package socrates.quotes.dubapps;

/**
 * The read side of the audio cache that the episode lists show.
 */
public interface AudioCacheOperations {
    int getProgress(String id);

    CacheItem.Status getStatus(String id);

    boolean isCached(String id);

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
