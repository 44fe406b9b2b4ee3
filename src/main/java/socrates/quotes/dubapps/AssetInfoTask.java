/*
 * Runs MediaMetadataRetriever over the asset in the background. It passes the TrackMetadata from
 * readMetadata, or null on a failure, to answerMetadata on the main thread.
 */
package socrates.quotes.dubapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year of a bundled asset.
 */
final class AssetInfoTask extends TrackInfoLoadTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes within the file the descriptor points
            // into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever and the descriptor are released whether reading succeeded or failed.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        answerMetadata((TrackMetadata) result);
    }
}
