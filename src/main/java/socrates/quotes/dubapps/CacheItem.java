package socrates.quotes.dubapps;

import android.content.Context;

/**
 * One url's entry in an AudioCacheMap: the cached file's name, whether its download finished,
 * its status and the saved resume position in milliseconds.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public boolean finished;
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;
    public String tempPath = "";

    /**
     * A shared entry for urls the cache does not hold. Callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public enum Status {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }
}
