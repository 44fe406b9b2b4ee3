package socrates.quotes.dubapps;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names of the tables, columns and URIs served by {@link FeedProvider}.
 */
public final class FeedContract {

    public static final String AUTHORITY = "socrates.quotes.dubapps.feeds";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private FeedContract() {
    }

    /**
     * One row per feed: columns {@code _id, title, link, last_update}.
     */
    public static final class ChannelContract implements BaseColumns {
        public static final String TABLE = "channel";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);

        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String LAST_UPDATE = "last_update";

        private ChannelContract() {
        }
    }

    /**
     * One row per feed entry: columns {@code _id, channel_id, title, summary, description, content,
     * link, media_link, pubdate, _data, thumb}. {@code pubdate} holds epoch milliseconds.
     */
    public static final class ItemContract implements BaseColumns {
        public static final String TABLE = "item";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);

        public static final String CHANNEL_ID = "channel_id";
        public static final String TITLE = "title";
        public static final String SUMMARY = "summary";
        public static final String DESCRIPTION = "description";
        public static final String CONTENT = "content";
        public static final String LINK = "link";
        public static final String MEDIA_LINK = "media_link";
        public static final String PUBDATE = "pubdate";
        public static final String DATA = "_data";
        public static final String THUMB = "thumb";

        /**
         * Newest first; ties keep insertion order, so a position always names the same item.
         */
        public static final String DEFAULT_SORT_ORDER = PUBDATE + " DESC, " + _ID + " ASC";

        private ItemContract() {
        }
    }
}
