/*
 * Supplies the settings RSSActivityBase asks for to build one feed list. The feed url and
 * analytics title come from string resources. Items open in RssItemDetailActivity in detail mode,
 * and media is not supported. The progress view is shown and hidden by id. The subclass keeps no
 * state; the base class decides when each hook is called.
 */
package socrates.quotes.dubapps;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

/**
 * The "Philosophy News" RSS list.
 */
public class Rss_1610567039_1dfd11d063 extends RSSActivityBase {

    @Override
    protected int getOpenMode() {
        return LinkOpenMode.DETAIL;
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.Rss_1610567039_1dfd11d063_feed_url);
    }

    @Override
    protected boolean supportsMedia() {
        return false;
    }

    @Override
    protected String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.Rss_1610567039_1dfd11d063_activity_title);
    }

    @Override
    protected void hideProgress() {
        // Needs a view with id progress in the screen's layout; without one findViewById returns
        // null and this line throws.
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    protected void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RssItemDetailActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflated before super, which looks up the refresh item.
        getMenuInflater().inflate(R.menu.rss_options_menu, menu);
        // The base sees the refresh item only because the menu was inflated into the same Menu
        // just before.
        return super.onCreateOptionsMenu(menu);
    }
}
