/*
 * Displays one stored feed item: its title, an optional date and its HTML body in a WebView, plus
 * a button for the item's link. onCreate reads the intent extras and calls showItem, which queries
 * the channel's items, moves to the given position and saves the link that openLink later uses. Up
 * goes to the "UP_INTENT" extra when present and otherwise finishes.
 */
package socrates.quotes.dubapps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

import socrates.quotes.dubapps.FeedContract.ItemContract;

/**
 * Shows one RSS item: the item at "POSITION" among the items of channel "CHANNELID", in the
 * order of the list. Its link opens in the page view when "OPEN_LINK_IN_APP" is set, else in the
 * browser.
 */
public class RssItemDetailActivity extends AndromoActivity {

    private WebView webView;

    /**
     * Set by showItem; it stays null when no row was found, and then the link button does nothing.
     */
    private String link;

    private boolean openLinkInApp;

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_item_detail);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final Intent intent = getIntent();
        // 0 is the default when the extra is missing, and then no theme is applied here.
        final int themeId = intent.getIntExtra("ThemeResourceId", 0);

        // The theme must be set before the views are created.
        if (themeId != 0) {
            setTheme(themeId);
        }

        super.onCreate(savedInstanceState);

        final String listTitle = intent.getStringExtra("FEED_LIST_ACTIVITY_TITLE");

        if (listTitle != null) {
            setTitle(listTitle);
        }

        this.openLinkInApp = intent.getBooleanExtra("OPEN_LINK_IN_APP", false);
        this.webView = (WebView) findViewById(R.id.description_web);
        // Keeps pages opened in the app inside this view.
        this.webView.setWebViewClient(new WebViewClient());

        findViewById(R.id.link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openLink();
            }
        });

        // Missing extras give -1 for both; moveToPosition(-1) returns false, so no view is filled.
        showItem(intent.getLongExtra("CHANNELID", -1), intent.getIntExtra("POSITION", -1));
    }

    /**
     * Fills the views from the item at the position in the channel's list order.
     */
    private void showItem(final long channelId, final int position) {
        // No sort order is passed, so the row at a position follows the provider's default order;
        // the position only points at the intended item if this order matches the list's.
        final Cursor cursor = getContentResolver().query(ItemContract.CONTENT_URI,
                new String[]{ItemContract.TITLE, ItemContract.DESCRIPTION, ItemContract.CONTENT,
                        ItemContract.LINK, ItemContract.PUBDATE},
                ItemContract.CHANNEL_ID + " = ?", new String[]{Long.toString(channelId)}, null);

        if (cursor == null) {
            return;
        }

        try {
            if (cursor.moveToPosition(position)) {
                ((TextView) findViewById(R.id.title_text)).setText(cursor.getString(0));

                // Column 4 is read as milliseconds since the epoch and shown as medium date and
                // short time; when it is null the date view keeps its layout text.
                if (!cursor.isNull(4)) {
                    ((TextView) findViewById(R.id.date_text)).setText(
                            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                                    .format(new Date(cursor.getLong(4))));
                }

                // Column 1 is the description; when it is null or empty the content column is
                // used, and if that is also null an empty page is loaded.
                String html = cursor.getString(1);

                if ((html == null) || html.equals("")) {
                    html = cursor.getString(2);
                }

                this.link = cursor.getString(3);
                // The link serves as base URL, so relative links and images in the HTML resolve
                // against the item's page.
                this.webView.loadDataWithBaseURL(this.link, (html != null) ? html : "", "text/html", "UTF-8", null);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens the item's link in the page view or in the browser.
     */
    private void openLink() {
        if (this.link == null) {
            return;
        }

        // Loading in the app replaces the item's HTML in the same WebView; the WebViewClient set
        // in onCreate keeps followed links there too.
        if (this.openLinkInApp) {
            this.webView.loadUrl(this.link);
        } else {
            // When no app can handle the URL, the exception is caught and a short toast is shown.
            try {
                IntentUtils.openUrl(this, this.link);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Intent upIntent = getIntent().getParcelableExtra("UP_INTENT");

            if (upIntent != null) {
                NavUtils.navigateUpTo(this, upIntent);
            } else {
                finish();
            }

            // Returning true marks the Up press as handled so the superclass does not process it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
