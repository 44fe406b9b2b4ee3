/*
 * Exercises the news screen along its whole fetch path. Launching queues an RssService start
 * carrying the feed URL. The shared AppHost runs that start, the service fetches news.xml from
 * StubServer, and the list fills from the stored channel. openWithFeed waits until both the rows
 * and the channel's last_update value are filled, and each test uses that as its starting point.
 * Tests then change or delete the served file through StubServer.file so a refresh gains an item
 * or fails. They read started intents from Robolectric's shadows to check detail, share and the
 * skipped fetch on a quick reopen.
 */
package socrates.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The news screen: its feed fetched by RssService from the stand-in server into FeedProvider and
 * listed through the CursorLoader; detail, refresh, the five-minute window, share and a failing feed.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    /**
     * Compared as whole lists, so both the order and the count of rows matter.
     */
    private static final List<String> FEED_TITLES = Arrays.asList("Agora Reopens", "New Dialogue Found");

    /**
     * JUnit builds a new instance for each test, so every test gets its own host. The host is
     * created before any activity, so it can deliver the service starts that the activities make.
     */
    private final AppHost host = new AppHost();

    /** Starts the news screen as its launcher entry does. */
    private static ActivityController<Rss_1610567039_1dfd11d063> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("socrates.quotes.dubapps",
                        "socrates.quotes.dubapps.Rss_1610567039_1dfd11d063"));
        return Robolectric.buildActivity(Rss_1610567039_1dfd11d063.class, intent).setup();
    }

    /** The next service start that the app made, left for the host to deliver. */
    private static Intent nextStartedService() {
        // Gives null when no service start is pending; reopenedWithinFiveMinutesFetchesNothing
        // relies on that.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    /** Opens the screen and waits until it lists the feed's items and has noted the update. */
    private Rss_1610567039_1dfd11d063 openWithFeed(ActivityController<Rss_1610567039_1dfd11d063> screen)
            throws Exception {
        Rss_1610567039_1dfd11d063 activity = screen.get();
        // Checked before the host runs, so the start must already be queued when setup returns.
        assertEquals(StubServer.URL + "news.xml", nextStartedService().getStringExtra("URL"));
        // The wait also needs last_update to differ from the empty string, so the open ends only
        // after the channel records a finished update, not merely when rows appear. A null from
        // lastUpdate also passes this part.
        assertTrue(host.runUntil(() -> titles(activity).equals(FEED_TITLES) && !"".equals(lastUpdate()), 10000));
        return activity;
    }

    private static RecyclerView recycler(Rss_1610567039_1dfd11d063 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measured and laid out exactly at 480 by 2000 pixels on every call. Rows added since the
        // previous call appear without any screen qualifier.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    /** The row titles the list shows. */
    private static List<String> titles(Rss_1610567039_1dfd11d063 activity) {
        RecyclerView recycler = recycler(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private static String lastUpdate() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                FeedContract.ChannelContract.CONTENT_URI, null, null, null, null)) {
            // Reads last_update from the first channel row, or gives null when the table has no
            // row yet.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("last_update")) : null;
        }
    }

    @Test
    public void opensWithTheFeedsItemTitles() throws Exception {
        try (StubServer server = new StubServer()) {
            Rss_1610567039_1dfd11d063 activity = openWithFeed(launch());

            assertEquals("Philosophy News", activity.getTitle().toString());
            // The progress view must be gone once the feed is listed.
            assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        }
    }

    @Test
    public void tappedRowOpensItsDetail() throws Exception {
        try (StubServer server = new StubServer()) {
            Rss_1610567039_1dfd11d063 activity = openWithFeed(launch());

            // Child 0 is Agora Reopens, the first of FEED_TITLES.
            recycler(activity).getChildAt(0).performClick();

            Intent detailIntent = shadowOf(activity).getNextStartedActivity();
            assertEquals(RssItemDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
            RssItemDetailActivity detail = Robolectric.buildActivity(RssItemDetailActivity.class, detailIntent)
                    .setup().get();
            assertEquals("Philosophy News", detail.getTitle().toString());
            assertEquals("Agora Reopens", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
            // Only the year is checked, so the assertion does not depend on the exact date format
            // the detail screen uses.
            assertTrue(((TextView) detail.findViewById(R.id.date_text)).getText().toString().contains("2021"));
            // The description reaches the WebView through loadDataWithBaseURL, whose last data the
            // shadow records.
            assertEquals("The market square is open again.",
                    shadowOf((android.webkit.WebView) detail.findViewById(R.id.description_web))
                            .getLastLoadDataWithBaseURL().data);
        }
    }

    @Test
    public void refreshShowsTheItemTheFeedGained() throws Exception {
        try (StubServer server = new StubServer()) {
            Rss_1610567039_1dfd11d063 activity = openWithFeed(launch());
            String feed = new String(Files.readAllBytes(server.file("news.xml").toPath()), StandardCharsets.UTF_8);
            Files.write(server.file("news.xml").toPath(), feed.replace("<item>",
                    "<item><title>Stoa Repainted</title><link>http://localhost:8765/news/stoa.html</link>"
                            + "<pubDate>Sat, 16 Jan 2021 12:00:00 GMT</pubDate></item>\n<item>")
                    .getBytes(StandardCharsets.UTF_8));

            // A menu refresh must fetch again even though the last fetch just finished, unlike a
            // reopen within five minutes.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));

            // The gained item must lead the list, ahead of the two earlier titles.
            assertTrue(host.runUntil(() -> titles(activity).equals(
                    Arrays.asList("Stoa Repainted", "Agora Reopens", "New Dialogue Found")), 10000));
        }
    }

    @Test
    public void reopenedWithinFiveMinutesFetchesNothing() throws Exception {
        try (StubServer server = new StubServer()) {
            ActivityController<Rss_1610567039_1dfd11d063> first = launch();
            openWithFeed(first);
            // The first screen is taken down completely, so the second launch starts with only the
            // stored data.
            first.pause().stop().destroy();

            Rss_1610567039_1dfd11d063 second = launch().get();

            // No service start is queued, so no fetch happens. host.run then only loads the stored
            // rows into the list.
            assertNull(nextStartedService());
            host.run();
            assertEquals(FEED_TITLES, titles(second));
        }
    }

    @Test
    public void shareSendsTheItemsLinkThroughAChooser() throws Exception {
        try (StubServer server = new StubServer()) {
            Rss_1610567039_1dfd11d063 activity = openWithFeed(launch());

            // Child 1 is New Dialogue Found; its share button is clicked, not the row itself.
            recycler(activity).getChildAt(1).findViewById(R.id.share_button).performClick();

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser carries the actual send intent in EXTRA_INTENT, as Intent.createChooser
            // builds it.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The expected text is the item's link, then ": ", then nothing.
            assertEquals("http://localhost:8765/news/dialogue.html: ", share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void failingFeedLeavesTheListAsItWas() throws Exception {
        try (StubServer server = new StubServer()) {
            Rss_1610567039_1dfd11d063 activity = openWithFeed(launch());
            // With the file gone, StubServer answers 404 for news.xml.
            assertTrue(server.file("news.xml").delete());

            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            // Read before any host work runs, so the click itself has already set last_update to
            // the empty string.
            assertEquals("", lastUpdate());

            // A non-empty value returns once the failed fetch ends. The rows still equal
            // FEED_TITLES, so the failure removed nothing.
            assertTrue(host.runUntil(() -> !"".equals(lastUpdate()), 10000));
            assertEquals(FEED_TITLES, titles(activity));
        }
    }
}
