/*
 * Drives the podcast list screens end to end under Robolectric. A list is started with a launcher
 * intent, and the AppHost is pumped until the rows show the expected titles. The test then taps a
 * row and starts whatever activity the tap requested. Enclosed runs the two nested classes as
 * separate test classes that share the static helpers. ListToEpisode repeats one flow for five
 * list screens named by parameter. Screens checks the preferences menu, reuse of a stored feed
 * after the server is gone, and jumping to the playing episode. Tests that need feed content open
 * a StubServer for their duration.
 */
package socrates.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcast list screens and their episode screens. The screens are tall (h1600dp) so that
 * every row of a list is laid out.
 */
@RunWith(Enclosed.class)
public class PodcastScreensTest {

    /** Starts a list screen as its launcher entry does (see LaunchApp). */
    static Activity openList(Class<? extends Activity> type) {
        // The launcher action and category reproduce what the screen receives from its launcher
        // entry. The component names the package literally rather than taking it from the runtime.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("socrates.quotes.dubapps", type.getName()));
        // setup() runs create, start, postCreate, resume and visible, so the views exist when the
        // helpers look them up.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    static List<String> titles(Activity list) {
        RecyclerView recycler = rows(list);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so the list holds just the rows currently laid out. The
        // tall qualifiers on the test classes keep all three rows attached. An empty list means
        // the adapter has produced no rows yet.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    /** Taps a row and starts the screen the tap asked for, as Android would. */
    static Activity tapRow(Activity list, int position) throws Exception {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so position
        // must be a visible row.
        rows(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity removes the intent from the shadow's queue. Each tap must
        // therefore start one activity; if the tap started none, next is null.
        Intent next = shadowOf(list).getNextStartedActivity();
        // The class is resolved from the intent's component name, so this helper works for any
        // episode screen without naming it.
        return Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h1600dp")
    public static class ListToEpisode {

        /**
         * {0} labels each run with the screen's simple class name. Each entry pairs that name with
         * the three titles the screen should list, in order.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> screens() {
            return Arrays.asList(
                    new Object[] {"Podcast31724", Arrays.asList("Welcome", "The Gadfly", "The Midwife")},
                    new Object[] {"Podcast_1585992017_443c430717", Arrays.asList("The Examined Life", "On Virtue", "On Justice")},
                    new Object[] {"Podcast_1586882228_40c4c6df6f", Arrays.asList("The Laws Speak", "Escape Refused", "Crito in Prison")},
                    new Object[] {"Podcast_1586882294_4d49f5d522", Arrays.asList("The Last Day", "On the Soul", "Live Reading")},
                    new Object[] {"Podcast_1586896213_77dae62628", Arrays.asList("I Know Nothing", "Know Thyself", "Wonder")});
        }

        /**
         * Simple class name inside socrates.quotes.dubapps. The test adds the package prefix, and
         * appends _Episode to get the episode screen's name.
         */
        private final String screen;
        private final List<String> titles;

        public ListToEpisode(String screen, List<String> titles) {
            this.screen = screen;
            this.titles = titles;
        }

        @Test
        public void tappedEpisodeOpensOnItsScreen() throws Exception {
            // The server runs before openList so that content requested as the screen starts can
            // be answered. Closing it frees port 8765 for the next parameter's run.
            try (StubServer server = new StubServer()) {
                AppHost host = new AppHost();
                Activity list = openList(Class.forName("socrates.quotes.dubapps." + screen).asSubclass(Activity.class));
                // runUntil's result is ignored here; the assertEquals after it reports the actual
                // titles if they never matched.
                host.runUntil(() -> titles.equals(titles(list)), 10000);
                assertEquals(titles, titles(list));

                // Position 1 is the middle of three rows, so the track text is 2 of 3. The number
                // shown is the position plus one.
                Activity episode = tapRow(list, 1);

                assertEquals("socrates.quotes.dubapps." + screen + "_Episode", episode.getClass().getName());
                assertEquals(titles.get(1), text(episode, R.id.title_text));
                assertEquals("2 of 3", text(episode, R.id.track_text));
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h1600dp")
    public static class Screens {

        @Test
        public void preferencesOptionOpensPodcastPreferences() {
            new AppHost();
            Activity list = openList(Podcast_1586896213_77dae62628.class);

            // The next started intent is read right after the click, so the menu handler has to
            // start the activity without waiting on the host.
            shadowOf(list).clickMenuItem(R.id.preferences);

            assertEquals(PodcastPreferences.class.getName(),
                    shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }

        /** The first open fetches the feed (PM EXPAND, saved); the next loads the saved playlist. */
        @Test
        public void feedEpisodesFetchedOnceAreShownAgainWithoutTheServer() throws Exception {
            List<String> titles = Arrays.asList("The Laws Speak", "Escape Refused", "Crito in Prison");
            // One host serves both opens and is created outside the server block, so it outlives
            // the server.
            AppHost host = new AppHost();
            // Once this block closes, nothing answers on port 8765. The second open can only list
            // the titles from what the first open stored.
            try (StubServer server = new StubServer()) {
                Activity first = openList(Podcast_1586882228_40c4c6df6f.class);
                assertTrue(host.runUntil(() -> titles.equals(titles(first)), 10000));
            }

            Activity again = openList(Podcast_1586882228_40c4c6df6f.class);

            assertTrue(host.runUntil(() -> titles.equals(titles(again)), 10000));
        }

        @Test
        public void gotoCurrentTrackShowsThePlayingEpisode() throws Exception {
            String uri = "http://localhost:8765/audio/dialogue3.wav";
            // Registers a length of 1000 ms with no preparation delay for this exact URI.
            // ShadowMediaPlayer can then prepare and play the tapped episode without any server.
            // The URI must match the one the app hands to the player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
            AppHost host = new AppHost();
            Activity list = openList(Podcast_1585992017_443c430717.class);
            // Processes pending work so the rows exist before tapRow looks them up by position.
            host.run();
            Activity playing = tapRow(list, 2);
            playing.findViewById(R.id.play).performClick();
            // The click on play must lead the bound AudioService to report playing within the
            // limit of 3000.
            assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 3000));

            // Row 0 opens an episode other than the playing one, so the menu action has something
            // to move away from.
            Activity episode = tapRow(list, 0);
            assertEquals("The Examined Life", text(episode, R.id.title_text));
            shadowOf(episode).clickMenuItem(R.id.goto_current_track);

            // The same episode activity now shows the playing track. Row 2 of three gives On
            // Justice as 3 of 3, with no new activity read.
            assertEquals("On Justice", text(episode, R.id.title_text));
            assertEquals("3 of 3", text(episode, R.id.track_text));
        }
    }
}
