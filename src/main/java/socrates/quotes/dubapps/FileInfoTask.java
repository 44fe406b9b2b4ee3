/*
 * Reads the tag metadata of a local path or an http/https URL with MediaMetadataRetriever in the
 * background, then hands the TrackMetadata, or null, to the base class on the main thread.
 */
package socrates.quotes.dubapps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a local file or a remote (http/https) audio file.
 */
final class FileInfoTask extends TrackInfoLoadTask<String> {

    FileInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The header-map overload is the one for network sources; the empty map adds no
                // request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including failure, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        answerMetadata((TrackMetadata) result);
    }
}
