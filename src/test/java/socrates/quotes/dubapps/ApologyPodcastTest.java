/*
 * Robolectric tests of one podcast list screen and its episode screen, driven through an AppHost
 * that delivers service starts and binds. Each test first registers media info for the bundled
 * asset so the shadow media player can prepare it. It then opens the list from a launcher intent
 * and waits for both rows. Next it clicks through the UI and polls the AudioService until it
 * reports Playing. The After hook clears the data-source state so later tests start without it.
 */
package socrates.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ApologyPodcastTest {

    /**
     * Path of the first episode's asset inside the app's assets; addAssetMediaInfo opens it to
     * read its offset and length.
     */
    private static final String ASSET = "Podcast_1586882151_952e5e6acf/podcast_playlist_5/apology1.wav";

    @After
    public void resetDataSources() {
        // DataSource keeps its transform in static state; resetting it keeps the asset@ naming out
        // of other tests.
        DataSource.reset();
    }

    /** Starts the list as its launcher entry does and waits until it shows the episodes. */
    private ActivityController<Podcast_1586882151_952e5e6acf> openList(AppHost host) throws Exception {
        // The explicit component plus the launcher category start the list as its launcher entry
        // does.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("socrates.quotes.dubapps", Podcast_1586882151_952e5e6acf.class.getName()));
        ActivityController<Podcast_1586882151_952e5e6acf> list = Robolectric.buildActivity(Podcast_1586882151_952e5e6acf.class, launch).setup();
        RecyclerView recycler = list.get().findViewById(R.id.recycler);
        // Waits up to 3000 ms for exactly two rows; the test fails if the count differs by then.
        assertTrue(host.runUntil(() -> recycler.getChildCount() == 2, 3000));
        return list;
    }

    private static String rowTitle(RecyclerView recycler, int position) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title_text)).getText().toString();
    }

    /**
     * The asset is played through an AssetFileDescriptor, whose FileDescriptor differs on every
     * open: the data source is told by the descriptor's place in the asset instead (a wrong asset
     * path already fails at openFd in AudioService).
     */
    private static void addAssetMediaInfo() throws Exception {
        // An asset starting at offset 1000 becomes the data source asset@1000, the same name on
        // every open whatever descriptor is handed out.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET)) {
            // Registers a 60000 ms track with no preparation delay under that name.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @Test
    public void tappedEpisodeOpensOnItsScreenAndPlaysThere() throws Exception {
        addAssetMediaInfo();
        AppHost host = new AppHost();
        ActivityController<Podcast_1586882151_952e5e6acf> list = openList(host);
        RecyclerView recycler = list.get().findViewById(R.id.recycler);
        assertEquals("The Charges", rowTitle(recycler, 0));
        assertEquals("The Verdict", rowTitle(recycler, 1));

        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric does not start the activity on click; it records the intent, which is taken
        // here and built by hand below.
        Intent shown = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Podcast_1586882151_952e5e6acf_Episode.class.getName(), shown.getComponent().getClassName());
        // The list is paused and stopped before the episode is built, the order of a real change
        // of screen.
        list.pause().stop();
        Podcast_1586882151_952e5e6acf_Episode episode = Robolectric.buildActivity(Podcast_1586882151_952e5e6acf_Episode.class, shown).setup().get();
        // Lets the episode's service binds and queued work run before its views are read.
        host.run();
        assertEquals("The Charges", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // The track text counts from one: row 0 of the two shows as 1 of 2.
        assertEquals("1 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

        episode.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class);
        // Polls because playback starts through the service and the looper, not within
        // performClick.
        assertTrue(host.runUntil(() -> player.state == AudioService.PlaybackState.Playing, 3000));
        assertEquals("The Charges", player.getCurrentItem().title);
        assertEquals("Playing", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
    }

    /** The player bar's buttons reach the list through android:onClick="onClick" in audio_main. */
    @Test
    public void playerBarPlaysTheTrackItsCursorIsOn() throws Exception {
        addAssetMediaInfo();
        AppHost host = new AppHost();
        Podcast_1586882151_952e5e6acf list = openList(host).get();

        // The test expects next on a freshly opened list to leave the cursor on the first episode,
        // The Charges.
        list.findViewById(R.id.next).performClick();
        list.findViewById(R.id.play).performClick();

        AudioService player = host.service(AudioService.class);
        assertTrue(host.runUntil(() -> player.state == AudioService.PlaybackState.Playing, 3000));
        assertEquals("The Charges", player.getCurrentItem().title);
    }
}
