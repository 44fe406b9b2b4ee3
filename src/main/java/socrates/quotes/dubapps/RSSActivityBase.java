package socrates.quotes.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Abstract class containing the base logic used to display a list of items from an RSS feed
 */
public abstract class RSSActivityBase extends AndromoRecyclerActivity
        implements LoaderManager.LoaderCallbacks,
        ListListeners.ItemClickListener, ListListeners.ItemShareListener {
    /**
     * Constants defining how RSS links are opened
     */
    public static final class LinkOpenMode {
        /**
         * Open the link in the Android browser
         */
        public static final int BROWSER = 3;

        /**
         * Open the item details in the app, with item links opened in the app
         */
        public static final int DETAIL_LINK_IN_APP = 2;

        /**
         * Open the item details in the app, with item links opened outside the app
         */
        public static final int DETAIL = 1;

        /**
         * List of all open modes
         */
        private static final int[] modes = new int[]{LinkOpenMode.DETAIL, LinkOpenMode.DETAIL_LINK_IN_APP, LinkOpenMode.BROWSER};

        /**
         * Returns all link open modes
         *
         * @return array of all open modes
         */
        public static int[] getModes() {
            // Returns a copy so callers cannot change the shared array.
            return RSSActivityBase.LinkOpenMode.modes.clone();
        }
    }

    /**
     * BroadcastReceiver used to receive notifications when a RSS feed request has started
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        /**
         * Method invoked to notify the main UI thread that a feed has started
         *
         * @param context the Context to use when performing the broadcast
         * @param intent  the Intent received
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String requestUrl = intent.getStringExtra("URL");

            // feedUrl is static and reassigned in every onCreate and onResume. Broadcasts are
            // therefore matched against the URL of the most recently created or resumed feed
            // activity, and all others are ignored.
            if ((requestUrl != null) && requestUrl.equals(RSSActivityBase.feedUrl)) {
                RSSActivityBase.this.onFeedStarted();
            }
        }
    }

    /**
     * BroadcastReceiver used to receive notifications of completing an RSS feed request
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        /**
         * Method invoked to notify the main UI thread that a feed has been processed
         *
         * @param context the Context to use when performing the broadcast
         * @param intent  the Intent received
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String requestUrl = intent.getStringExtra("URL");
            final boolean response = intent.getBooleanExtra("STARTING", false);

            // The FEED_STARTING action counts as a start whatever its URL. Any other broadcast is
            // matched against the static feedUrl and split on the STARTING extra.
            if (intent.getAction().equals("socrates.quotes.dubapps.intent.action.FEED_STARTING") ||
                    (requestUrl != null) &&
                            requestUrl.equals(RSSActivityBase.feedUrl) &&
                            response) {
                RSSActivityBase.this.onFeedStarted();
            } else if ((requestUrl != null) &&
                    requestUrl.equals(RSSActivityBase.feedUrl) &&
                    !response) {
                // Unregistering here lets loadFeed start another request, since it does nothing
                // while a response receiver is registered.
                RSSActivityBase.this.onFeedFinished();
                unregisterResponseReceiver();
                final String dateStr = DateParser.getCurrentDateString();
                final ContentResolver cr = getContentResolver();

                final ContentValues values1 = new ContentValues();
                values1.put("last_update", dateStr);

                // Recording the completion time starts the 5 minute window that loadFeed checks.
                cr.update(FeedContract.ChannelContract.CONTENT_URI, values1, "_id=?",
                        new String[]{RSSActivityBase.this.channelId + ""});
            }
        }
    }

    /**
     * URL of the RSS feed
     */
    private static String feedUrl;

    /**
     * ID of the string resource used for the activity title. If -1 (the default value), it is set in onCreate().
     */
    int feedTitleId = -1;

    /**
     * ID of this feed
     */
    private long channelId = -1;

    /**
     * BroadcastReceiver used to receive notifications that the service has started
     */
    private RSSStartReceiver startReceiver;

    /**
     * BroadcastReceiver used to receive notifications that the service has processed the feed
     */
    private RSSResponseReceiver responseReceiver;

    /**
     * Menu item for refreshing the feed
     */
    private MenuItem refreshItem;

    /**
     * Flag to indicate that a feed request started before the refresh menu item was available.
     */
    private boolean refreshPending;

    /**
     * Registers a BroadcastReceiver to receive update notifications when started by a Service
     */
    private void registerStartReceiver() {
        // Both onCreate and onResume call this; the null check prevents registering a second
        // receiver.
        if (this.startReceiver == null) {
            final IntentFilter startFilter = new IntentFilter("socrates.quotes.dubapps.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.startReceiver = new RSSStartReceiver();
            registerReceiver(this.startReceiver, startFilter);
        }
    }

    /**
     * Returns the mode to use when an item is opened.
     *
     * @return the link open mode
     * @see RSSActivityBase.LinkOpenMode#DETAIL
     * @see LinkOpenMode#DETAIL_LINK_IN_APP
     * @see RSSActivityBase.LinkOpenMode#BROWSER
     */
    protected abstract int getOpenMode();

    /**
     * Opens the selected item either in the detail activity or in the browser, depending on the open mode.
     *
     * @param cursor   the Cursor for accessing the RSS feed entries
     * @param position the position of the item to open
     */
    @Override
    public final void openItem(final Cursor cursor, final int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            final String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent detailIntent = null;

            switch (getOpenMode()) {
                case LinkOpenMode.DETAIL:
                    detailIntent = new Intent(this, getDetailActivityClass());
                    // Clear the top of the stack
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailIntent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                case LinkOpenMode.DETAIL_LINK_IN_APP:
                    detailIntent = new Intent(this, getDetailActivityClass());
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailIntent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                // Only this mode opens the link directly; detailIntent stays null, so no detail
                // activity is started. An unrecognized mode does nothing.
                case LinkOpenMode.BROWSER:

                    try {
                        IntentUtils.openUrl(this, url);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;

                default:
                    break;
            }

            if (detailIntent != null) {
                detailIntent.putExtra("POSITION", position);
                detailIntent.putExtra("CHANNELID", this.channelId);
                detailIntent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppUtils.getActivityTitle(this, this.feedTitleId));
                detailIntent.putExtra("SUPPRESS_ADMOB", false);
                detailIntent.putExtra("SUPPRESS_ADS", false);
                detailIntent.putExtra("UP_INTENT", getUpIntent());
                detailIntent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                detailIntent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss_1610567039_1dfd11d063);

                // A missing detail activity is ignored without any message.
                try {
                    ActivityLauncher.launch(this, detailIntent);
                } catch (final ActivityNotFoundException e) {
                    // Detail activity not registered
                }
            }
        }
    }

    /**
     * Sends a request to the service to load the RSS feed or checks the last update time if the feed is already in the database and determines if it must be loaded.
     *
     * @param force if true, overrides checking the last update time and will process the feed
     */
    public final void loadFeed(final boolean force) {
        // Load the feed via a service
        if (this.responseReceiver == null) {
            // Only one request runs at a time. A new one can start only after the pending receiver
            // is unregistered on completion or in onPause.
            if ((this.feedUrl != null) && !this.feedUrl.equals("")) {
                final ContentResolver cr = getContentResolver();

                // Add the feed to the channel table
                final ContentValues values = new ContentValues();
                values.put("title", RSSActivityBase.feedUrl);
                values.put("link", RSSActivityBase.feedUrl);

                final Uri channelUri = cr.insert(FeedContract.ChannelContract.CONTENT_URI, values);
                final String dateStr = DateParser.getCurrentDateString();
                final Cursor cursor = cr.query(channelUri, null, null, null, null);

                boolean loadFeed = false;

                // If the channel row cannot be read, loadFeed stays false and no request is sent.
                if ((cursor != null) && cursor.moveToFirst()) {
                    // Set the feed channel ID
                    this.channelId = ContentUris.parseId(channelUri);

                    if (force) {
                        // Forcing a refresh so just load the feed
                        loadFeed = true;
                    } else {
                        // Get the last update time
                        final String lastUpdateString = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                        if ((lastUpdateString == null) || lastUpdateString.equals("")) {
                            // First update
                            loadFeed = true;
                        } else {
                            // Check the last update date
                            final Date lastUpdateDate = DateParser.parse(lastUpdateString);
                            int compare = -1;

                            // Refreshes only when the last update plus 5 minutes is before now.
                            // Example: a last update of 10:00 and a current time of 10:04 give
                            // 10:05, which is after now, so nothing is loaded; at 10:06 the feed
                            // loads. An unparseable last update loads at once. An unparseable
                            // current date leaves compare at -1, which also loads.
                            if (lastUpdateDate != null) {
                                final Calendar c = Calendar.getInstance();
                                c.setTime(lastUpdateDate);
                                c.add(Calendar.MINUTE, 5);
                                final Date triggerDate = c.getTime();
                                final Date todayDate = DateParser.parse(dateStr);

                                if ((triggerDate != null) && (todayDate != null)) {
                                    compare = triggerDate.compareTo(todayDate);
                                }
                            } else {
                                loadFeed = true;
                            }

                            if (compare < 0) {
                                loadFeed = true;
                            }
                        }
                    }

                    cursor.close();
                }

                if (loadFeed) {
                    // A forced refresh does not show the progress display.
                    if (!force) {
                        showProgress();
                    }

                    // Register BroadcastReceiver to receive event messages when the service has processed a request
                    final IntentFilter mStatusIntentFilter = new IntentFilter("socrates.quotes.dubapps.intent.action.FEED_PROCESSED");
                    mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    this.responseReceiver = new RSSResponseReceiver();
                    registerReceiver(this.responseReceiver, mStatusIntentFilter);

                    // Clear the last update time while the feed is processed
                    final ContentValues values1 = new ContentValues();
                    values1.put("last_update", "");

                    // The last update time is cleared before the service starts and is written
                    // again only when RSSResponseReceiver sees the finished broadcast. A fetch
                    // that is cut short, for example by onPause stopping the service, leaves it
                    // empty. The next loadFeed(false) then treats it as a first update and fetches
                    // again.
                    cr.update(FeedContract.ChannelContract.CONTENT_URI, values1, "_id=?",
                            new String[]{this.channelId + ""});

                    final Intent intent = new Intent(this, RssService.class);
                    intent.putExtra("URL", RSSActivityBase.feedUrl);
                    intent.putExtra("CHANNEL_ID", this.channelId);
                    intent.putExtra("MEDIA_SUPPORT", supportsMedia());
                    intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                    startService(intent);
                } else {
                    // No receiver is registered on this path, so this call has no effect.
                    unregisterResponseReceiver();
                }
            }
        }
    }

    /**
     * Returns the URL for the RSS feed
     *
     * @return the feed URL
     */
    protected abstract String getFeedUrl();

    /**
     * Sends the link of the selected feed item to a content handling activity.
     *
     * @param cursor   the Cursor for accessing the RSS feed entries
     * @param position the position of the item to share
     */
    @Override
    public final void shareItem(final Cursor cursor, final int position) {
        if (position >= 0) {
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // Get the current item from the cursor to get the URL
            String shareUrl = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            // An empty link is shared as it is; otherwise ": " is appended.
            if (!shareUrl.equals("")) {
                shareUrl = shareUrl + ": ";
            }

            // Give the share intent some text to use
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);

            // Start the sharing activity
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }

    /**
     * Returns whether this implementation handles media, which is typically the case for audio or video feeds.
     *
     * @return true if media support is provided
     */
    protected abstract boolean supportsMedia();

    /**
     * Returns the activity type for Analytics reporting
     *
     * @return the activity type
     */
    protected abstract String getAnalyticsType();

    /**
     * Returns the activity title for Analytics reporting
     *
     * @return the activity title
     * @see AndromoActivity#getActivityTitleForAnalytics()
     */
    protected abstract String getAnalyticsTitle();

    /**
     * Hides the progress bar.
     */
    protected abstract void hideProgress();

    /**
     * Shows the progress bar.
     */
    protected abstract void showProgress();

    /**
     * Returns the activity title for Analytics reporting.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    /**
     * Returns the class for the detail activity this activity launches.
     *
     * @return the activity class
     */
    protected abstract Class<?> getDetailActivityClass();

    /**
     * Returns the up intent to use in the detail activity this activity launches.
     *
     * @return the intent
     */
    protected abstract Intent getUpIntent();

    /**
     * Returns whether the activity is a detail activity.
     *
     * @return always false for a feed list activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the toolbar is enabled.
     *
     * @return true if the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Unregister BroadcastReceiver to receive event messages when the service has processed a request
     */
    protected final void unregisterResponseReceiver() {
        if (this.responseReceiver != null) {
            unregisterReceiver(this.responseReceiver);
            this.responseReceiver = null;
        }
    }

    /**
     * Performs any operations needed when a feed refresh has started. This is called from the startReceiver and responseReceiver.
     */
    protected final void onFeedStarted() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress_action_view);
            this.refreshPending = false;
        } else {
            // The refresh item does not exist until the options menu is created. Remembering the
            // start lets onCreateOptionsMenu replay it.
            this.refreshPending = true;
        }
    }

    /**
     * Performs any operations needed when a feed request has completed. This is called from the responseReceiver.
     */
    protected final void onFeedFinished() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (android.view.View) null);
        }

        hideProgress();
        this.refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get feed info
        RSSActivityBase.feedUrl = getFeedUrl();

        // -1 means no title was set before onCreate, so the title is taken from the activity.
        if (this.feedTitleId == -1) {
            this.feedTitleId = AppUtils.getActivityTitleId(this);
        }

        // Register BroadcastReceiver to receive event messages when the service has started
        registerStartReceiver();

        // Load the feed
        loadFeed(false);

        // Start loading the feed items
        if ((RSSActivityBase.feedUrl != null) && !RSSActivityBase.feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates a CursorLoader from the content provider.
     *
     * @param loaderId The loader ID for which we need to create a loader.
     * @param bundle   Any arguments supplied by the caller.
     * @return A new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle bundle) {
        // The selection uses channelId, which loadFeed sets. onCreate calls loadFeed before
        // initLoader; reversing the two would query with the initial -1.
        final String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data",
                "thumb"};
        return new android.support.v4.content.CursorLoader(
                this,    // Parent activity context.
                // Just return all the items
                FeedContract.ItemContract.CONTENT_URI,       // URI for the content provider.
                projection,        // Columns to return.
                "channel_id = ?",         // Return all rows of the feed channel.
                new String[]{Long.toString(this.channelId)}, null); // Restrict to the feed channel.
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.refreshItem = menu.findItem(R.id.refresh);

        // Replays a feed start that arrived before the menu existed.
        if (this.refreshPending) {
            onFeedStarted();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Swaps the new cursor into the adapter.
     *
     * @param loader The Loader that finished.
     * @param cursor The cursor holding the results from the query.
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object cursor) {
        if (loader.getId() == 1) {
            swapCursor((Cursor) cursor);
        }
    }

    /**
     * Called when the cursor is about to be reset; removes the reference to the old cursor.
     *
     * @param loader The Loader that was reset.
     */
    @Override
    public void onLoaderReset(final Loader loader) {
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.refresh) {
            // Load the feed
            loadFeed(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister broadcast receivers
        if (this.startReceiver != null) {
            unregisterReceiver(this.startReceiver);
            this.startReceiver = null;
        }

        unregisterResponseReceiver();
        // Resets the refresh item and hides progress, because the finished broadcast cannot be
        // received once the receiver is unregistered.
        onFeedFinished();
        // Stop the service
        stopService(new Intent(this, RssService.class));
    }

    @Override
    public void onResume() {
        // Re-registers what onPause removed and fetches again only if the feed is due or its last
        // update was cleared by an interrupted fetch.
        super.onResume();
        // Restore this activity's feed URL, which another feed activity may have replaced
        RSSActivityBase.feedUrl = getFeedUrl();
        // Register BroadcastReceiver to receive event messages when the service has started
        registerStartReceiver();
        // Load the feed if it is due for an update
        loadFeed(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
