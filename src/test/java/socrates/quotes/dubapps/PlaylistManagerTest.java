/*
 * Tests the playlist manager services of several podcasts through their LOAD, EXPAND, SAVE and
 * CANCEL intents. Each test registers one local receiver for the manager's result actions and
 * starts the manager with app.startService. It then lets AppHost deliver work until the expected
 * broadcast arrives, and checks its extras and the manager's static playlist and status. Expansion
 * fetches a feed from StubServer, which must stay open until saving is reported. The cancel test
 * holds the feed request at a ProxySelector latch so that CANCEL reaches a running expansion.
 */
package socrates.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL intents, as the podcast lists send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this prefix plus a name, such as EXTRA + "FILENAME".
     */
    private static final String EXTRA = "socrates.quotes.dubapps.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Synchronized because additions and reads may come from different threads; find still locks
     * it itself, since iteration is not covered by the wrapper.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Records every matching broadcast in arrival order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Removes the receiver that listen registered, even when a test fails.
     */
    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Registers for the manager's five result actions, each built from its own prefix, such as
     * prefix + "broadcast.ERROR".
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches only if all of its categories are in the filter, so DEFAULT must be
        // listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Returns the first recorded intent with exactly this action, or null when none has arrived.
     */
    private Intent find(String action) {
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        return null;
    }

    /** Delivers the started intents until the manager broadcasts prefix + "broadcast." + name. */
    private Intent await(String prefix, String name) throws Exception {
        String action = prefix + "broadcast." + name;
        // Gives up after 15000 ms; the failure message then lists every broadcast received.
        boolean came = host.runUntil(() -> find(action) != null, 15000);
        assertTrue(name + " never came; got " + broadcasts, came);
        return find(action);
    }

    private static Intent request(Class<?> manager, String prefix, String action, String filename) {
        // An explicit intent to the given manager class, so only that service handles it.
        Intent intent = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** The EXPAND request of a list's expandPlaylist: its four arrays and a save afterwards. */
    private static Intent expandRequest(Class<?> manager, String prefix, String section, String filename) {
        // Each array is found by name, for example "Podcast31724_track_files" for the section
        // Podcast31724.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = request(manager, prefix, "EXPAND", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", array(context, section + "_track_files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(context, section + "_track_titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(context, section + "_track_descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(context, section + "_track_types"));
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static int array(Context context, String name) {
        // getIdentifier returns 0 when no array of that name exists, which would then be sent as
        // the id.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    /** The playlist a list publishes before EXPAND: no tracks yet, its folder as the id. */
    private static Playlist template(String folder, String episodeClass) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.folder = folder;
        builder.detailActivityClassName = episodeClass;
        return builder.build();
    }

    /** The playlist of Podcast_1585992017_443c430717 (no feed), built as its list screen builds it. */
    private Playlist plainPlaylist() {
        // loadFromResources returns a builder, which is kept before the detail class is set.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = "Podcast_1585992017_443c430717/podcast_playlist_6";
        builder = builder.loadFromResources(app, R.array.Podcast_1585992017_443c430717_track_files,
                R.array.Podcast_1585992017_443c430717_track_titles,
                R.array.Podcast_1585992017_443c430717_track_descriptions,
                R.array.Podcast_1585992017_443c430717_track_types);
        builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1585992017_443c430717_Episode";
        return builder.build();
    }

    private static void assertItem(Playlist playlist, int index, String uri, String title, AudioItem.TrackType type) {
        AudioItem item = playlist.getItem(index);
        assertEquals(uri, item.uri);
        assertEquals(title, item.title);
        assertEquals(type, item.type);
    }

    @Test
    public void plainPodcastPlaylistHasTheTracksOfItsArrays() {
        Playlist playlist = plainPlaylist();

        // Three tracks: the first is an asset named relative to the folder, the other two are
        // absolute URLs.
        assertEquals(3, playlist.size());
        assertItem(playlist, 0, "dialogue1.wav", "The Examined Life", AudioItem.TrackType.ASSET);
        assertItem(playlist, 1, "http://localhost:8765/audio/dialogue2.wav", "On Virtue", AudioItem.TrackType.URL);
        assertItem(playlist, 2, "http://localhost:8765/audio/dialogue3.wav", "On Justice", AudioItem.TrackType.URL);
        assertEquals("Can virtue be taught?", playlist.getItem(1).description);
        // The name fragment is the podcast part of the folder, before its slash.
        assertEquals("Podcast_1585992017_443c430717", playlist.activityNameFragment);
    }

    @Test
    public void loadOfMissingFileIsNotLoaded() throws Exception {
        String prefix = Podcast_1586896213_77dae62628_PlaylistManager.getActionPrefix();
        listen(prefix);

        // No file was saved beforehand, so LOAD must report NOT_FOUND, echo the filename and send
        // no LOADED.
        app.startService(Podcast_1586896213_77dae62628_PlaylistManager.createLoadIntent(app,
                "Podcast_1586896213_77dae62628_playlist.json"));

        Intent notLoaded = await(prefix, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Podcast_1586896213_77dae62628_playlist.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));
        assertNull(find(prefix + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void expandFetchesThePodcastFeedEpisodes() throws Exception {
        String prefix = Podcast31724_PlaylistManager.getActionPrefix();
        listen(prefix);
        // EXPAND works on the playlist already loaded, so the template is published first.
        Podcast31724_PlaylistManager.setLoadedPlaylist(
                template("Podcast31724/podcast_playlist_3", "socrates.quotes.dubapps.Podcast31724_Episode"));

        // The server stays open until SAVED because the save follows the feed fetch within the
        // same request.
        try (StubServer server = new StubServer()) {
            app.startService(expandRequest(Podcast31724_PlaylistManager.class, prefix, "Podcast31724",
                    "Podcast31724_playlist.json"));

            Intent expanded = await(prefix, "PLAYLIST_EXPANDED");
            assertEquals("Podcast31724/podcast_playlist_3", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            await(prefix, "PLAYLIST_SAVED");
        }
        Playlist playlist = Podcast31724_PlaylistManager.getLoadedPlaylist();
        // The expanded playlist holds the intro asset plus two episodes from the feed, with artist
        // and duration filled in from it.
        assertEquals(3, playlist.size());
        assertItem(playlist, 0, "intro.wav", "Welcome", AudioItem.TrackType.ASSET);
        assertItem(playlist, 1, "http://localhost:8765/audio/podcast1.wav", "The Gadfly", AudioItem.TrackType.URL);
        assertItem(playlist, 2, "http://localhost:8765/audio/podcast2.wav", "The Midwife", AudioItem.TrackType.URL);
        assertEquals("Plato", playlist.getItem(1).artist);
        assertEquals(1, playlist.getItem(1).duration);
        // After the save that SAVE_AFTER_EXPANDING requests, the stored status is SAVED.
        assertEquals(LoadStatus.SAVED, Podcast31724_PlaylistManager.getStatus(app));
    }

    @Test
    public void savedPlaylistLoadsWithTheSameItems() throws Exception {
        String prefix = Podcast_1585992017_443c430717_PlaylistManager.getActionPrefix();
        String filename = "Podcast_1585992017_443c430717_playlist.json";
        listen(prefix);
        Playlist saved = plainPlaylist();
        Podcast_1585992017_443c430717_PlaylistManager.setCurrentPlaylist(saved);

        app.startService(request(Podcast_1585992017_443c430717_PlaylistManager.class, prefix, "SAVE", filename));
        assertEquals(filename, await(prefix, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Cleared so that the LOAD below must rebuild the playlist from the saved file.
        Podcast_1585992017_443c430717_PlaylistManager.setCurrentPlaylist(null);

        app.startService(Podcast_1585992017_443c430717_PlaylistManager.newLoadIntent(app, filename));

        Intent loaded = await(prefix, "PLAYLIST_LOADED");
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Podcast_1585992017_443c430717_PlaylistManager.getCurrentPlaylist();
        // Compares the whole playlist and then each item's URI, title, type and description.
        assertTrue(saved.isEqualTo(playlist));
        for (int i = 0; i < saved.size(); i++) {
            assertItem(playlist, i, saved.getUri(i), saved.getItem(i).title, saved.getItem(i).type);
            assertEquals(saved.getItem(i).description, playlist.getItem(i).description);
        }
        assertEquals(saved.activityClassName, playlist.activityClassName);
        // A file that was just loaded counts as FRESH.
        assertEquals(LoadStatus.FRESH, Podcast_1585992017_443c430717_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfFileOlderThanMaxAgeIsStale() throws Exception {
        String prefix = Podcast_1586882294_4d49f5d522_PlaylistManager.getActionPrefix();
        String filename = "Podcast_1586882294_4d49f5d522_playlist.json";
        listen(prefix);
        // Writes the file directly, so its timestamp can be set in the past.
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(plainPlaylist());
        // now − 86,400,000 − 3,600,000 = now − 90,000,000 ms, which is older than the one-day
        // limit given below, so LOAD reports STALE.
        writer.timestamp = System.currentTimeMillis() - ONE_DAY - 3600000L; // expanded 25 hours ago
        writer.save(app, filename);

        Intent load = request(Podcast_1586882294_4d49f5d522_PlaylistManager.class, prefix, "LOAD", filename);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY);
        app.startService(load);

        Intent notLoaded = await(prefix, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(filename, notLoaded.getStringExtra(EXTRA + "FILENAME"));
        assertNull(find(prefix + "broadcast.PLAYLIST_LOADED"));
    }

    /**
     * The feed request is held (at the proxy lookup every URL connection makes) until CANCEL has
     * been handled, so the cancel reaches an expansion that is running.
     */
    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        String prefix = Podcast31724_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist template = template("Podcast31724/podcast_playlist_3", "socrates.quotes.dubapps.Podcast31724_Episode");
        Podcast31724_PlaylistManager.setLoadedPlaylist(template);
        // The first latch opens when the feed request reaches the proxy lookup, the second once
        // CANCEL has been delivered.
        CountDownLatch feedRequested = new CountDownLatch(1);
        CountDownLatch cancelSent = new CountDownLatch(1);
        // Restored in the finally block, because the default selector is process-wide.
        ProxySelector original = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                feedRequested.countDown();
                try {
                    // Blocks the expanding thread, so the cancel lands while its request is still
                    // open.
                    cancelSent.await();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the interrupted thread.
                    Thread.currentThread().interrupt();
                }
                // Connects directly, so the request reaches the local server.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try (StubServer server = new StubServer()) {
            app.startService(expandRequest(Podcast31724_PlaylistManager.class, prefix, "Podcast31724",
                    "Podcast31724_playlist.json"));
            // Waits up to 15000 ms for the expansion to reach its feed request.
            assertTrue(host.runUntil(() -> feedRequested.getCount() == 0, 15000));

            app.startService(new Intent(prefix + "action.CANCEL", null, app, Podcast31724_PlaylistManager.class));
            // Delivers CANCEL while the expanding thread is still held at the proxy lookup.
            host.run();
            cancelSent.countDown();

            Intent error = await(prefix, "ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(template.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        } finally {
            // Counting down again is harmless once the latch is open; it releases the worker if an
            // assertion above failed first.
            cancelSent.countDown();
            ProxySelector.setDefault(original);
        }
        assertNull(find(prefix + "broadcast.PLAYLIST_EXPANDED"));
        assertNull(find(prefix + "broadcast.PLAYLIST_SAVED"));
        // The loaded playlist is still the same template object and was not replaced by a partial
        // result.
        assertSame(template, Podcast31724_PlaylistManager.getLoadedPlaylist());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Podcast31724_PlaylistManager.getStatus(app));
    }

    /** A CANCEL handled before an EXPAND makes that request end with one cancel report. */
    @Test
    public void expandAfterACancelIsReportedCancelledOnce() throws Exception {
        String prefix = Podcast31724_PlaylistManager.getActionPrefix();
        listen(prefix);
        Podcast31724_PlaylistManager.setLoadedPlaylist(
                template("Podcast31724/podcast_playlist_3", "socrates.quotes.dubapps.Podcast31724_Episode"));

        // CANCEL is sent before EXPAND, so both are queued before either is handled.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, Podcast31724_PlaylistManager.class));
        app.startService(expandRequest(Podcast31724_PlaylistManager.class, prefix, "Podcast31724",
                "Podcast31724_playlist.json"));
        assertEquals("CANCELLED_EXPANDING", await(prefix, "ERROR").getStringExtra(EXTRA + "STATUS"));

        // Waits 1000 ms to show that no second broadcast follows the single ERROR; runUntil gives
        // false when its condition never held in time.
        assertFalse(host.runUntil(() -> broadcasts.size() > 1, 1000));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Podcast31724_PlaylistManager.getStatus(app));
    }
}
