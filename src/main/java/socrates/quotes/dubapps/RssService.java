/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent broadcasts the
 * start, fetchItems downloads the feed over HTTP, parseItems turns each item or entry into a
 * ContentValues row through readField and readText, and storeItems writes the rows keyed by
 * channel and link before the final broadcast. The whole list is built before any row is written,
 * so a failure while downloading or parsing writes nothing.
 */
package socrates.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import socrates.quotes.dubapps.FeedContract.ItemContract;

/**
 * Fetches an RSS 2.0 or Atom feed and stores its items for a channel of {@link FeedProvider}.
 * In: "URL", "CHANNEL_ID" (long), "MEDIA_SUPPORT", "REMOVE_ITEMS_NOT_IN_FEED". Out (global broadcasts
 * with category DEFAULT): FEED_STARTING, then FEED_PROCESSED with "STARTING" true, and when done
 * FEED_PROCESSED with "STARTING" false; each carries "URL". A feed that cannot be fetched or read
 * leaves the stored items as they were.
 */
public class RssService extends IntentService {

    private static final String TAG = "RssService";

    private static final String ACTION_FEED_STARTING = "socrates.quotes.dubapps.intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = "socrates.quotes.dubapps.intent.action.FEED_PROCESSED";

    private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
    private static final String CONTENT_NAMESPACE = "http://purl.org/rss/1.0/modules/content/";
    private static final String DC_NAMESPACE = "http://purl.org/dc/elements/1.1/";

    /**
     * The name labels the worker thread that IntentService creates.
     */
    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent ends the call without any broadcast.
        if (intent == null) {
            return;
        }

        final String url = intent.getStringExtra("URL");
        // A missing extra gives -1, which storeItems then uses as the channel id unchanged.
        final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        final boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        final boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        // Both start broadcasts go out before the network call, so receivers see the start even
        // when fetching fails; the last broadcast follows both success and a caught I/O or parse
        // failure.
        sendFeedBroadcast(new Intent(ACTION_FEED_STARTING), url);
        sendFeedBroadcast(new Intent(ACTION_FEED_PROCESSED).putExtra("STARTING", true), url);

        try {
            storeItems(channelId, fetchItems(url, mediaSupport), removeItemsNotInFeed);
        } catch (final IOException | XmlPullParserException e) {
            Log.w(TAG, "Unable to load feed " + url, e);
        }

        sendFeedBroadcast(new Intent(ACTION_FEED_PROCESSED).putExtra("STARTING", false), url);
    }

    private void sendFeedBroadcast(final Intent intent, final String url) {
        // Receivers' intent filters must list CATEGORY_DEFAULT, since every category on a
        // broadcast must be in the filter for it to match; setPackage keeps delivery inside this
        // app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }

    /**
     * Downloads and parses the feed.
     */
    private static List<ContentValues> fetchItems(final String url, final boolean mediaSupport)
            throws IOException, XmlPullParserException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A connect or read timeout surfaces as an IOException, which onHandleIntent logs.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept",
                "application/rss+xml, application/atom+xml, application/xml, text/xml, */*");

        try {
            final int code = connection.getResponseCode();

            // Any status other than 200, including other 2xx codes such as 204, counts as failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }

            final InputStream in = connection.getInputStream();

            try {
                return parseItems(in, mediaSupport);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the RSS {@code item} or Atom {@code entry} elements into item rows (without channel_id).
     * Items without a link (or guid) are skipped, since the link identifies an item.
     */
    private static List<ContentValues> parseItems(final InputStream in, final boolean mediaSupport)
            throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getNamespace gives the URI for prefixed elements such as
        // content:encoded and "" for unprefixed RSS ones; the null encoding lets the parser detect
        // it.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        final List<ContentValues> items = new ArrayList<>();
        // item is non-null only while inside an item or entry, and itemDepth records that
        // element's depth. Example: rss(1) > channel(2) > item(3) > title(4) gives itemDepth 3, so
        // title at depth 4 is read, while channel-level titles are ignored.
        ContentValues item = null;
        int itemDepth = 0;

        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (item == null) {
                    // Matching is by local name only, so an element with either name in any
                    // namespace starts a row.
                    if (parser.getName().equals("item") || parser.getName().equals("entry")) {
                        item = new ContentValues();
                        itemDepth = parser.getDepth();
                    }
                } else if (parser.getDepth() == itemDepth + 1) {
                    // readField consumes the whole child up to its end tag, so deeper start tags
                    // never reach this loop and a nested item is only skipped.
                    readField(parser, item, mediaSupport);
                }
            } else if ((event == XmlPullParser.END_TAG) && (item != null) && (parser.getDepth() == itemDepth)) {
                // Rows without a link are dropped because storeItems finds existing rows by link.
                if (item.getAsString(ItemContract.LINK) != null) {
                    items.add(item);
                }

                item = null;
            }
        }

        return items;
    }

    /**
     * Reads one child element of an item. On return the parser is on the element's end tag.
     */
    private static void readField(final XmlPullParser parser, final ContentValues item, final boolean mediaSupport)
            throws IOException, XmlPullParserException {
        final String name = parser.getName();
        final String namespace = parser.getNamespace();
        // Unprefixed RSS elements and Atom elements share the names below; any other namespace is
        // skipped unless it is content:encoded or dc:date, which are checked first.
        final boolean plain = namespace.equals("") || namespace.equals(ATOM_NAMESPACE);

        if (namespace.equals(CONTENT_NAMESPACE) && name.equals("encoded")) {
            item.put(ItemContract.CONTENT, readText(parser));
        } else if (namespace.equals(DC_NAMESPACE) && name.equals("date")) {
            item.put(ItemContract.PUBDATE, readText(parser));
        } else if (!plain) {
            skip(parser);
        } else if (name.equals("title")) {
            item.put(ItemContract.TITLE, readText(parser));
        } else if (name.equals("link")) {
            // The attribute is looked up with no namespace, matching an unprefixed href.
            final String href = parser.getAttributeValue(null, "href");

            if (href == null) {
                // RSS: the link is the element text
                item.put(ItemContract.LINK, readText(parser));
            } else {
                // Atom: the alternate link is the item's page, an enclosure link its media
                final String rel = parser.getAttributeValue(null, "rel");

                // An Atom link without rel counts as alternate; other rel values, such as self,
                // set nothing.
                if ((rel == null) || rel.equals("alternate")) {
                    item.put(ItemContract.LINK, href);
                } else if (rel.equals("enclosure") && mediaSupport) {
                    item.put(ItemContract.MEDIA_LINK, href);
                }

                // Even an empty link element yields an end tag, which skip moves to.
                skip(parser);
            }
        } else if (name.equals("guid")) {
            // guid is always read to consume it, but fills the link only when none came earlier; a
            // link element after the guid overwrites it.
            final String guid = readText(parser);

            if (item.getAsString(ItemContract.LINK) == null) {
                item.put(ItemContract.LINK, guid);
            }
        } else if (name.equals("description")) {
            item.put(ItemContract.DESCRIPTION, readText(parser));
        } else if (name.equals("summary")) {
            final String summary = readText(parser);
            // Summary fills both columns; a description in the same item and this summary
            // overwrite each other, and the later one wins.
            item.put(ItemContract.SUMMARY, summary);
            item.put(ItemContract.DESCRIPTION, summary);
        } else if (name.equals("content")) {
            // Atom content and content:encoded share one column, and the later element wins.
            item.put(ItemContract.CONTENT, readText(parser));
        } else if (name.equals("pubDate") || name.equals("published")) {
            // Dates are stored as the trimmed text from the feed; no parsing happens here.
            item.put(ItemContract.PUBDATE, readText(parser));
        } else if (name.equals("updated")) {
            final String updated = readText(parser);

            // updated fills the date only when none is set yet; a pubDate or published that comes
            // after it still replaces it.
            if (!item.containsKey(ItemContract.PUBDATE)) {
                item.put(ItemContract.PUBDATE, updated);
            }
        } else if (name.equals("enclosure")) {
            if (mediaSupport) {
                // getAttributeValue returns null when url is missing, so a null media link can be
                // stored.
                item.put(ItemContract.MEDIA_LINK, parser.getAttributeValue(null, "url"));
            }

            skip(parser);
        } else {
            skip(parser);
        }
    }

    /**
     * Returns the trimmed text inside the current element, nested elements included.
     */
    private static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // depth is the element's own depth, and its end tag is reported at that same depth, which
        // ends the loop. Text of nested elements is joined with no separator, so title with "A",
        // then b holding "B", then "C" gives "ABC"; an empty element gives "".
        final StringBuilder text = new StringBuilder();
        final int depth = parser.getDepth();
        int event = parser.next();

        while (!((event == XmlPullParser.END_TAG) && (parser.getDepth() == depth))) {
            if ((event == XmlPullParser.TEXT) || (event == XmlPullParser.CDSECT)) {
                text.append(parser.getText());
            }

            event = parser.next();
        }

        return text.toString().trim();
    }

    private static void skip(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Reuses readText and discards the text, leaving the parser on the element's end tag.
        readText(parser);
    }

    /**
     * Inserts the items whose link is new for the channel and updates the others; removes the
     * channel's items that are not in the feed when asked to.
     */
    private void storeItems(final long channelId, final List<ContentValues> items, final boolean removeItemsNotInFeed) {
        final ContentResolver cr = getContentResolver();
        final String channel = Long.toString(channelId);
        // Holds every link in this feed for the removal pass.
        final Set<String> links = new HashSet<>();

        for (final ContentValues item : items) {
            final String link = item.getAsString(ItemContract.LINK);
            links.add(link);
            // The channel id is put into each row so both the update and the insert write it.
            item.put(ItemContract.CHANNEL_ID, channelId);

            // A zero update count means no row with this channel and link exists yet, so the row
            // is inserted; a link repeated within one feed is inserted once and then updated.
            if (cr.update(ItemContract.CONTENT_URI, item, ItemContract.CHANNEL_ID + " = ? AND " + ItemContract.LINK + " = ?",
                    new String[]{channel, link}) == 0) {
                cr.insert(ItemContract.CONTENT_URI, item);
            }
        }

        // Removal runs only after a successful fetch and parse, so an unreadable feed never
        // empties the channel; a valid feed with no items, however, deletes every item of the
        // channel.
        if (removeItemsNotInFeed) {
            final Cursor cursor = cr.query(ItemContract.CONTENT_URI, new String[]{ItemContract._ID, ItemContract.LINK},
                    ItemContract.CHANNEL_ID + " = ?", new String[]{channel}, null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        if (!links.contains(cursor.getString(1))) {
                            // Rows are deleted one at a time through their _id URI.
                            cr.delete(ContentUris.withAppendedId(ItemContract.CONTENT_URI, cursor.getLong(0)), null, null);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }
}
