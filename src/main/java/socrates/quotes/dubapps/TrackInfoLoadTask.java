package socrates.quotes.dubapps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. A task answers, on the main thread, the callback it was given;
 * the kind of callback decides which of its methods is called.
 */
abstract class TrackInfoLoadTask<P> extends AsyncTask<P, Void, Object> {

    /** Marker for every listener a task can answer. */
    interface Callback {
    }

    /** Gets the plain result: a StreamMetadata or a TrackMetadata, null on failure. */
    interface Listener extends Callback {
        void onResult(Object result);
    }

    interface PrepareListener extends Callback {
        void onPrepared(StreamMetadata metadata);

        void onPreparationError();

        void onInvalidFormat();

        void onUnsupportedFormat();

        void onOffline();

        void onException(Throwable throwable);

        void onLoadedBadHtml(String url);
    }

    interface MetadataListener extends Callback {
        void onMetadata(String title, String album, String artist, String year, String description);
    }

    final Callback callback;

    TrackInfoLoadTask(Callback callback) {
        this.callback = callback;
    }

    /** Reads the tags of the retriever's data source; missing tags become "". */
    static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        return new TrackMetadata(
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Hands the file metadata (null on failure) to the callback in the form it takes. */
    final void answerMetadata(TrackMetadata metadata) {
        if (callback instanceof MetadataCallback) {
            ((MetadataCallback) callback).onMetadataLoaded(metadata);
        } else if (callback instanceof Listener) {
            ((Listener) callback).onResult(metadata);
        } else if (callback instanceof MetadataListener) {
            TrackMetadata m = metadata != null ? metadata : new TrackMetadata("", "", "", "");
            ((MetadataListener) callback).onMetadata(m.title, m.album, m.artist, m.year, null);
        } else if (callback instanceof TrackInfoLoadTaskListener) {
            ((TrackInfoLoadTaskListener) callback).onTrackInfoLoaded(metadata != null ? StreamMetadata.empty() : null);
        } else if (callback instanceof PrepareListener) {
            if (metadata != null) {
                ((PrepareListener) callback).onPrepared(StreamMetadata.empty());
            } else {
                ((PrepareListener) callback).onPreparationError();
            }
        }
    }
}
