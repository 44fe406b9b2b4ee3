/*
 * Downloads one URI per queued intent into a file or directory, and reports each stage as a local
 * broadcast that echoes the request's extras. onHandleIntent checks the extras, calls
 * downloadFile, and then sends either a cancelled or a downloaded broadcast. downloadFile holds a
 * Wi-Fi lock and streams through AppUtils; a DownloadProgressListener turns each chunk into a
 * progress broadcast. Cancels arrive through onStartCommand on the main thread, while the worker
 * thread runs onHandleIntent. onStartCommand sets the volatile cancelled flag and the listener's
 * aborted flag, matching the cancel against the currentUri and timestamp that the worker wrote.
 */
package socrates.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "socrates.quotes.dubapps.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "socrates.quotes.dubapps.extra.FROM_URI";
    public static final String EXTRA_PROGRESS_BYTES = "socrates.quotes.dubapps.extra.PROGRESS_BYTES";
    public static final String EXTRA_TO_PATH = "socrates.quotes.dubapps.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "socrates.quotes.dubapps.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "socrates.quotes.dubapps.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "socrates.quotes.dubapps.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ACCEPT_HEADER = "socrates.quotes.dubapps.extra.ACCEPT_HEADER";
    public static final String BROADCAST_PROGRESS = "socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "socrates.quotes.dubapps.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "socrates.quotes.dubapps.extra.ERROR_MESSAGE";
    public static final String BROADCAST_DOWNLOADED = "socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_TIMESTAMP = "socrates.quotes.dubapps.extra.TIMESTAMP";
    /**
     * Listener of the latest download, kept as a field so onStartCommand and onDestroy can set its
     * aborted flag from outside the worker thread.
     */
    DownloadProgressListener listener;
    LocalBroadcastManager broadcastManager;
    /**
     * These three are written by the worker thread in onHandleIntent and read by onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile long timestamp;
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any download in progress.
        this.cancelled = true;
        // Null when no download has started yet.
        if (listener != null) {
            listener.aborted = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An unmatched cancel reaches the queue only so the service can stop; it is not a download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset for each request, because a matched cancel sets the flag even when nothing is
        // running and it would otherwise suppress this download's result.
        cancelled = false;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means unstamped; any cancel for this URI then matches in
        // onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast may carry a null URI here.
        if (currentUri == null || toPath == null) {
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Execute download and save
        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after the transfer returns, so a cancel reports cancelled even when a file came
        // back. When downloadFile returned null after an error, its error broadcast has already
        // gone out.
        if (cancelled) {
            sendCancelled(currentUri, intent);
            return;
        }

        if (file != null) {
            sendFileReady(currentUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file on success, or when it exists and overwrite is off; returns null
     * after broadcasting an IOException. The IllegalArgumentException from filename guessing is
     * not caught and propagates.
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (uri != null && path != null) {
            File file = new File(path);

            if (file.isDirectory()) {
                // figure out filename from url.
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, filename);
            }

            // An existing file is returned without any connection or downloading broadcast, and
            // onHandleIntent still reports it as downloaded.
            if (!overwrite && file.exists()) {
                return file;
            }

            HttpURLConnection connection;

            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it however
                    // many acquires happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquire is unsupported, the download goes on without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                String absolutePathName = file.getAbsolutePath();
                // Sent before the connection opens, with the resolved absolute path in place of
                // the requested TO_PATH.
                sendDownloading(uri, absolutePathName, originalIntent);

                // The intent is copied so progress broadcasts carry the request's extras. It is
                // stored in the field before the transfer, so a cancel mid-transfer can reach it.
                listener = new DownloadProgressListener(uri, new Intent(originalIntent));
                DownloadProgressListener progressListener = listener;

                if (uri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                connection = AppUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // FileNotFoundException is an IOException, so a rejected content type ends in
                    // the catch below as an error broadcast and a null result.
                    if (unacceptableMimeTypes != null && AppUtils.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    AppUtils.downloadToFile(connection, file, progressListener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(uri, e.getMessage(), originalIntent);
            } finally {
                // Runs for every exit, including uncaught runtime exceptions, so the lock is not
                // left held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        // No file when the parameters are missing or the download failed.
        return null;
    }

    /**
     * Bridges AppUtils transfer callbacks to progress broadcasts; aborted is the one field written
     * from other threads.
     */
    final class DownloadProgressListener implements AppUtils.ProgressListener {
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean aborted;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of file size at a time with minimum of 2MB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean publishProgress(long bytesRead) {
            // Once aborted, progress broadcasts stop, and true is returned to the caller on every
            // later chunk.
            if (!aborted) {
                FileDownloader.this.sendProgress(fromUri, bytesRead, totalBytes, sourceIntent);
            }
            return aborted;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }
    }

    /**
     * Every send helper follows one pattern: copy the request's extras, then put the service's
     * keys after them, so these values replace any same-key extras from the request.
     */
    private void sendProgress(String fromUri, long bytesRead, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers see the resolved path here, which can differ from the path requested when the
     * target was a directory.
     */
    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When called from onStartCommand, originalIntent is the cancel intent itself, so its extras
     * are echoed alongside the current download's URI.
     */
    private void sendCancelled(String uri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The downloaded path is absolute, even when the request gave a relative or directory path.
     */
    private void sendFileReady(String uri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Example: a download stamped 1000 ignores a cancel stamped 900 as stale, and
                // accepts cancels stamped 1000 or 1200. An unstamped side on either end always
                // passes.
                boolean shouldCancel = cancelTimestamp == 0 || timestamp == 0;
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp >= timestamp) {
                    shouldCancel = true;
                }
                // A null URI cancels whatever is current, or nothing, and still broadcasts.
                // Otherwise the URI must equal currentUri and pass the timestamp test; an empty
                // string never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && shouldCancel)) {
                    cancelled = true;
                    if (listener != null) {
                        // Interrupt immediately
                        listener.aborted = true;
                    }
                    sendCancelled(currentUri, intent);
                    // Returned without calling super, so a matched cancel is never queued behind
                    // the download it stops.
                    return START_NOT_STICKY;
                }
            }
        }
        // Any intent but a matched cancel is passed on to super and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
