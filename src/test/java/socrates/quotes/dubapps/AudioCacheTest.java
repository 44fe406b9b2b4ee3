/*
 * Robolectric tests of AudioCacheService against a local StubServer. They cover downloading,
 * refusing an HTML answer, reporting an unreachable host, cancelling and deleting, including
 * deleting while offline. They also cover saving and reloading the cache maps and an episode
 * screen in download mode. Each test drives the service directly or through startService, then
 * polls AppHost.runUntil until a recorded local broadcast or status appears, with a 10000 ms
 * limit. setUp clears the static map registry and builds a fresh host before registering the
 * receiver; tearDown unregisters it, destroys the service and closes the server, so tests do not
 * see each other's state.
 */
package socrates.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Both urls name files the stub server serves; tests compare the cache's copy with server.file
     * for the same path.
     */
    private static final String PODCAST1 = StubServer.URL + "audio/podcast1.wav";
    private static final String PODCAST2 = StubServer.URL + "audio/podcast2.wav";
    /**
     * FileDownloader's progress and cancel actions, written out for the filter in listen.
     */
    private static final String FD_PROGRESS = "socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS";
    private static final String FD_CANCELLED = "socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder on the main thread as the looper runs; the runUntil conditions scan it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private StubServer server;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The cache maps are kept in a static registry that outlives a test; start without them.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast_1585992017_443c430717_cache.dat", null);
        server = new StubServer();
        // The host is built before listen because its constructor resets the broadcast manager
        // singleton, which would drop a receiver registered earlier.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        listen();
    }

    /** Records the cache's and the downloader's broadcasts. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FD_PROGRESS, FD_CANCELLED, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_SAVED,
                AudioCacheService.ACTION_LOADED}) {
            filter.addAction(action);
        }
        // An intent that carries a category matches only a filter that lists it, so broadcasts
        // with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        cache.onDestroy();
        server.close();
    }

    private Intent received(String action, String extra, String value) {
        for (Intent intent : broadcasts) {
            // Returns the first match in arrival order; calling equals on value means a missing
            // extra never matches.
            if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
                return intent;
            }
        }
        return null;
    }

    /** Whether the load of a new current file has ended, finding no file (an ERROR without a file). */
    private boolean loadFoundNoFile() {
        // removeIf both tests and removes the matches, so each call waits for a new load's ERROR
        // rather than one seen earlier.
        return broadcasts.removeIf(intent -> AudioCacheService.ACTION_ERROR.equals(intent.getAction())
                && "".equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)));
    }

    private Intent received(String action, String url) {
        return received(action, AudioCacheService.EXTRA_FROM_URI, url);
    }

    private Intent cacheIntent(String action, String filename) {
        // An explicit intent for the cache service with the cache file name as extra, as the save
        // tests send it.
        return new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    }

    @Test
    public void downloadsARemoteFileIntoTheCache() throws Exception {
        // download returns true when the request is accepted; the file itself arrives later with
        // DOWNLOADED.
        assertTrue(cache.download(PODCAST1, false));
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_DOWNLOADED, PODCAST1) != null, 10000));

        byte[] served = Files.readAllBytes(server.file("audio/podcast1.wav").toPath());
        Intent progress = received(FD_PROGRESS, PODCAST1);
        assertNotNull(progress);
        // The recorded progress broadcast must report the full served length both as bytes done
        // and as total.
        assertEquals(served.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(served.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        File file = new File(cache.getFilePath(PODCAST1));
        assertEquals(file.getPath(), received(AudioCacheService.ACTION_DOWNLOADED, PODCAST1)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The cached copy must equal the served file byte for byte.
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(PODCAST1));
        assertTrue(cache.isCached(PODCAST1));
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String url = StubServer.URL + "audio/moved.html";
        // The server serves this HTML file at the url; the cache must treat the answer as an
        // error, not audio.
        Files.write(server.file("audio/moved.html").toPath(), "<html>Moved</html>".getBytes(StandardCharsets.UTF_8));

        cache.download(url, false);
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_ERROR, AudioCacheService.EXTRA_FILE, url) != null, 10000));

        assertEquals(CacheItem.Status.ERROR, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        // No partial file may remain at the path the url maps to.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void reportsAnUnreachableServer() throws Exception {
        // Nothing is expected to listen on port 1, so the connection fails and the error path
        // runs.
        String url = "http://localhost:1/x.wav";

        cache.download(url, false);
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_ERROR, AudioCacheService.EXTRA_FILE, url) != null, 10000));

        String message = received(AudioCacheService.ACTION_ERROR, AudioCacheService.EXTRA_FILE, url)
                .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        assertNotNull(message);
        assertFalse(message.isEmpty());
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(url));
    }

    @Test
    public void cancelsARunningDownloadAndDownloadsTheNextOne() throws Exception {
        // The server answers one request at a time: while it sends a large file to a client that
        // does not read it, the app's download waits for its answer.
        try (RandomAccessFile big = new RandomAccessFile(server.file("audio/big.wav"), "rw")) {
            // 32 MiB is far more than the socket buffers hold, so the server stays blocked writing
            // to a client that never reads.
            big.setLength(32 * 1024 * 1024);
        }
        // A raw client on the stub server's port requests big.wav and never reads the body.
        try (Socket stalled = new Socket("localhost", 8765)) {
            OutputStream out = stalled.getOutputStream();
            out.write("GET /audio/big.wav HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = stalled.getInputStream();
            assertEquals('H', in.read()); // the server is now busy with this answer

            cache.download(PODCAST1, false);
            // Waiting for DOWNLOADING makes the cancel below hit a download already running, not
            // one still queued.
            assertTrue(host.runUntil(() -> cache.getStatus(PODCAST1) == CacheItem.Status.DOWNLOADING, 10000));
            cache.cancelDownload(PODCAST1);
            assertTrue(host.runUntil(() -> received(FD_CANCELLED, PODCAST1) != null, 10000));
        }
        // Started after the stalled socket is closed, which frees the server for this request.
        cache.download(PODCAST2, false);

        // Downloads run one after the other, so the cancelled one has ended when the next is done.
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_DOWNLOADED, PODCAST2) != null, 10000));
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(PODCAST1));
        assertFalse(cache.isCached(PODCAST1));
        // A cancelled download must leave no file behind.
        assertFalse(new File(cache.getFilePath(PODCAST1)).exists());
        assertTrue(cache.isCached(PODCAST2));
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        cache.download(PODCAST1, false);
        assertTrue(host.runUntil(() -> cache.isCached(PODCAST1), 10000));
        File file = new File(cache.getFilePath(PODCAST1));
        assertTrue(file.exists());

        // The call only accepts the delete; the file is checked after DELETED arrives.
        assertTrue(cache.deleteCachedFile(PODCAST1));
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_DELETED, PODCAST1) != null, 10000));

        assertFalse(file.exists());
        assertFalse(cache.isCached(PODCAST1));
    }

    @Test
    public void deletesADownloadedFileOffline() throws Exception {
        cache.download(PODCAST1, false);
        assertTrue(host.runUntil(() -> cache.isCached(PODCAST1), 10000));
        // With no active network the device looks offline; the delete must still complete.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertTrue(cache.deleteCachedFile(PODCAST1));
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_DELETED, PODCAST1) != null, 10000));
    }

    /** A save asked for a cache file that is not the current one writes that file's own map. */
    @Test
    public void savingAnotherCacheFileWritesItsOwnEntries() throws Exception {
        String section = "Podcast_1585992017_443c430717_cache.dat";
        cache.setCurrentFile(section);
        // setCurrentFile loads in the background; waiting for its no-file ERROR makes the next
        // change land in the newly loaded map.
        assertTrue(host.runUntil(this::loadFoundNoFile, 10000));
        cache.setFinished(PODCAST2, true);
        cache.setCurrentFile("audio_cache.dat");
        assertTrue(host.runUntil(this::loadFoundNoFile, 10000));
        // Now PODCAST2 is finished in the section map and PODCAST1 has 42000 in the current map,
        // so the two maps differ.
        cache.setProgress(PODCAST1, 42000);

        // Asks to save the section while audio_cache.dat is still current.
        app.startService(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE, section));
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_SAVED, AudioCacheService.EXTRA_FILENAME, section) != null, 10000));

        assertTrue(AudioCacheService.getCacheMap(section).isCached(PODCAST2));
        // The saved map holds only the section's own entry, not the current file's.
        assertFalse(AudioCacheService.getCacheMap(section).hasItem(PODCAST1));
    }

    @Test
    public void savedPositionsAndDownloadsAreLoadedByTheNextService() throws Exception {
        String section = "Podcast_1585992017_443c430717_cache.dat";
        // The screens' shared cache file, then an older per-section file, each saved with one entry.
        cache.setCurrentFile("audio_cache.dat");
        assertTrue(host.runUntil(this::loadFoundNoFile, 10000));
        cache.setProgress(PODCAST1, 42000);
        // Written to disk so the next service can read it back.
        app.startService(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE, "audio_cache.dat"));
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_SAVED, AudioCacheService.EXTRA_FILENAME, "audio_cache.dat") != null, 10000));
        cache.setCurrentFile(section);
        assertTrue(host.runUntil(this::loadFoundNoFile, 10000));
        cache.setFinished(PODCAST2, true);
        app.startService(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE, section));
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_SAVED, AudioCacheService.EXTRA_FILENAME, section) != null, 10000));

        // A new process: no service and no maps in memory, only the files.
        cache.onDestroy();
        // Cleared so only what was written to disk can be loaded.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap(section, null);
        broadcasts.clear();
        // A new host resets the broadcast manager, so listen must run again after it.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        listen();

        // As the list screens do on start.
        cache.setCurrentFile("audio_cache.dat");
        // Reads the section file into the current map; LOADED names the file that was merged.
        cache.loadAndMerge(section);
        assertTrue(host.runUntil(() -> received(AudioCacheService.ACTION_LOADED, AudioCacheService.EXTRA_FILENAME, section) != null, 10000));

        // PODCAST1's 42000 from the shared file and PODCAST2's finished state from the section
        // both survive the merge.
        assertEquals(42000, cache.getProgress(PODCAST1));
        assertTrue(cache.isCached(PODCAST2));
        assertTrue(host.runUntil(() -> !app.getFileStreamPath(section).exists(), 10000)); // merged, then deleted
    }

    @Test
    public void episodeInDownloadModeDownloadsOnPlayThenPlaysTheCachedFile() throws Exception {
        String url = StubServer.URL + "audio/dialogue2.wav";
        // The episode's download path needs external storage mounted read-write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Makes the episode's play button download the track instead of streaming it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Podcast_1585992017_443c430717.class));
        Activity list = Robolectric.buildActivity(Podcast_1585992017_443c430717.class, launch).setup().get();
        // Polls for the row's title because the list fills in the background.
        assertTrue(host.runUntil(() -> findText(list.getWindow().getDecorView(), "On Virtue") != null, 10000));
        View row = findText(list.getWindow().getDecorView(), "On Virtue");
        // Climbs from the title TextView to the row that is a direct child of the RecyclerView,
        // the view that takes the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity episode = Robolectric.buildActivity(Podcast_1585992017_443c430717_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // A zero timeout runs the host once: run delivers queued starts and idles the looper, then
        // the always-true condition returns.
        host.runUntil(() -> true, 0); // the screen binds the services
        TextView status = episode.findViewById(R.id.status_text);
        List<String> shown = new ArrayList<>();
        // Records every status text so the short-lived Downloading line can be checked after later
        // text replaces it.
        status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable text) {
                shown.add(text.toString());
            }
        });

        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> "Downloaded".equals(status.getText().toString()), 10000));

        AudioCacheService cacheService = host.service(AudioCacheService.class);
        AudioService audioService = host.service(AudioService.class);
        String path = cacheService.getFilePath(url);
        assertTrue(cacheService.isCached(url));
        assertTrue(new File(path).exists());
        // Passing shown as the message prints every recorded text if the line is missing.
        assertTrue(shown.toString(), shown.contains("Downloading 8.0 kB of 8.0 kB"));
        // The first play only downloads; nothing plays yet.
        assertFalse(audioService.isPlaying());

        // Media info is registered for the cached path alone, so only the cached file can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        episode.findViewById(R.id.play).performClick();
        // Only the cached file is known to the player: streaming the url would fail.
        assertTrue(host.runUntil(audioService::isPlaying, 10000));
        // Confirms the service chose the cached file rather than the url.
        assertTrue(audioService.isPlayingCachedFile());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
