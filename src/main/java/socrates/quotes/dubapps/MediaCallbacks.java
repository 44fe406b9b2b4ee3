/*
 * Fetches the status page (/7.html) from the host and port of a stream URL in the background and
 * parses its seven comma-separated fields into a StreamMetadata. On the main thread, the result
 * goes to whichever listener interface the callback implements. doInBackground saves the URL and
 * any IOException in fields that onPostExecute reads later, so each task instance serves one URL.
 * A non-200 reply, a short page or a non-numeric count gives null. A PlaybackListener then gets
 * status -1 and empty metadata, while a PrepareListener is told whether the network failed or the
 * page was bad.
 */
package socrates.quotes.dubapps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the SHOUTcast server behind a live stream:
 * "current,status,peak,max,unique,bitrate,song title".
 */
final class MediaCallbacks extends TrackInfoLoadTask<String> {

    /** Gets onStatus(url, -1) for an unreadable page, then onMetadata (empty in that case). */
    interface PlaybackListener extends TrackInfoLoadTask.Callback {
        void onStatus(String url, int code);

        void onMetadata(StreamMetadata metadata);
    }

    /** The page is a few dozen bytes; a server that streams instead is cut off here. */
    private static final int MAX_PAGE_CHARS = 4096;

    private String url;
    private IOException error;

    MediaCallbacks(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        // Saved for onPostExecute, which reports it to PlaybackListener and PrepareListener.
        url = params[0];
        try {
            return parse(readStatusPage(url));
        } catch (IOException e) {
            // Saved so a PrepareListener gets onException for a network failure, not
            // onLoadedBadHtml.
            error = e;
            return null;
        }
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // SHOUTcast answers a non-browser agent with the stream instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // A non-200 reply yields "", which parse turns into null. So a PrepareListener sees
            // onLoadedBadHtml, not onException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            // The limit is checked before each read, so the text can go over MAX_PAGE_CHARS by at
            // most one buffer (1023 chars) before the loop stops.
            while (text.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
            reader.close();
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** Null when the page does not hold the seven fields. */
    private static StreamMetadata parse(String page) {
        // Tags are stripped and the string is split into at most 7 fields, so commas in the song
        // title stay in the last field. For example, "<body>5,1,10,100,8,128,A - B, Live</body>"
        // gives title "A - B, Live" and bitrate 128.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        StreamMetadata metadata = (StreamMetadata) result;
        // Checked in this order, so a callback that implements several interfaces is served only
        // by the first one it matches.
        if (callback instanceof PlaybackListener) {
            PlaybackListener listener = (PlaybackListener) callback;
            // Turns a null result into status -1 plus empty metadata, so onMetadata always
            // receives a non-null object.
            if (metadata == null) {
                listener.onStatus(url, -1);
                metadata = StreamMetadata.empty();
            }
            listener.onMetadata(metadata);
        } else if (callback instanceof TrackInfoLoadTaskListener) {
            ((TrackInfoLoadTaskListener) callback).onTrackInfoLoaded(metadata);
        } else if (callback instanceof Listener) {
            ((Listener) callback).onResult(metadata);
        } else if (callback instanceof PrepareListener) {
            PrepareListener listener = (PrepareListener) callback;
            // There are three outcomes: parsed metadata, an IOException saved in the background,
            // or a page that could not be parsed (which includes a non-200 reply).
            if (metadata != null) {
                listener.onPrepared(metadata);
            } else if (error != null) {
                listener.onException(error);
            } else {
                listener.onLoadedBadHtml(url);
            }
        }
    }
}
