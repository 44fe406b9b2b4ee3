/*
 * Implements a content provider over a SQLite file with two tables, channel and item. Each table
 * is reached by its own URI or by the table URI plus a numeric id for one row. The UriMatcher maps
 * each URI to its table, and for id URIs "_id = ?" and the id are appended to the caller's
 * selection. Queries register for change notices on the table URI, and writes that change rows
 * notify that same URI, so cursors opened by id or by table both refresh. Channel inserts are
 * de-duplicated by link, and item writes turn a string pubdate into epoch milliseconds.
 */
package socrates.quotes.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Date;

import socrates.quotes.dubapps.FeedContract.ChannelContract;
import socrates.quotes.dubapps.FeedContract.ItemContract;

/**
 * SQLite store of the RSS channels and their items (see {@link FeedContract}).
 */
public class FeedProvider extends ContentProvider {

    /**
     * Match codes: each table has one code for the whole table and one for a single row.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(FeedContract.AUTHORITY, ChannelContract.TABLE, CHANNELS);
        // "#" matches only a numeric segment. So "channel/12" gives CHANNEL_ID, while
        // "channel/abc" matches nothing and getTable throws.
        matcher.addURI(FeedContract.AUTHORITY, ChannelContract.TABLE + "/#", CHANNEL_ID);
        matcher.addURI(FeedContract.AUTHORITY, ItemContract.TABLE, ITEMS);
        matcher.addURI(FeedContract.AUTHORITY, ItemContract.TABLE + "/#", ITEM_ID);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(final Context context) {
            // The database lives in feeds.db at schema version 1; onCreate builds both tables the
            // first time the file is opened.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ChannelContract.TABLE + " ("
                    + ChannelContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ChannelContract.TITLE + " TEXT, "
                    + ChannelContract.LINK + " TEXT UNIQUE, "
                    + ChannelContract.LAST_UPDATE + " TEXT)");
            db.execSQL("CREATE TABLE " + ItemContract.TABLE + " ("
                    + ItemContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ItemContract.CHANNEL_ID + " INTEGER, "
                    + ItemContract.TITLE + " TEXT, "
                    + ItemContract.SUMMARY + " TEXT, "
                    + ItemContract.DESCRIPTION + " TEXT, "
                    + ItemContract.CONTENT + " TEXT, "
                    + ItemContract.LINK + " TEXT, "
                    + ItemContract.MEDIA_LINK + " TEXT, "
                    + ItemContract.PUBDATE + " INTEGER, "
                    + ItemContract.DATA + " TEXT, "
                    + ItemContract.THUMB + " TEXT)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        this.helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns the table a URI names.
     */
    private static String getTable(final Uri uri) {
        // Both codes of a table give the same table name. Any other URI throws
        // IllegalArgumentException, which query, getType, insert, update and delete all let
        // through to the caller.
        switch (matcher.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return ChannelContract.TABLE;
            case ITEMS:
            case ITEM_ID:
                return ItemContract.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Returns the table's URI, the one observers register for.
     */
    private static Uri getContentUri(final Uri uri) {
        // For example, "item/7" maps to ItemContract.CONTENT_URI, so single-row URIs notify and
        // observe the whole table's URI.
        return getTable(uri).equals(ChannelContract.TABLE) ? ChannelContract.CONTENT_URI : ItemContract.CONTENT_URI;
    }

    private static boolean isIdUri(final Uri uri) {
        final int match = matcher.match(uri);
        return (match == CHANNEL_ID) || (match == ITEM_ID);
    }

    /**
     * Adds "_id = ?" to the selection when the URI names one row.
     */
    private static String getSelection(final Uri uri, final String selection) {
        // DatabaseUtils.concatenateWhere brackets both parts. For item/7 with "title = ?", the
        // result is "(title = ?) AND (_id = ?)"; with a null selection it is just "_id = ?".
        return isIdUri(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] getSelectionArgs(final Uri uri, final String[] selectionArgs) {
        // The id goes last so it lines up with the "_id = ?" placeholder added at the end. For
        // item/7, args ["Foo"] become ["Foo", "7"].
        return isIdUri(uri)
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }

    /**
     * Stores a pubdate given as a date string as epoch milliseconds, so that items sort by time.
     */
    private static void normalizePubdate(final ContentValues values) {
        final Object pubdate = values.get(ItemContract.PUBDATE);

        // Only a String is converted; a Long is kept as given. An unparseable string is stored as
        // NULL rather than as text.
        if (pubdate instanceof String) {
            final Date date = DateParser.parse((String) pubdate);
            values.put(ItemContract.PUBDATE, (date != null) ? Long.valueOf(date.getTime()) : null);
        }
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final String table = getTable(uri);
        String order = sortOrder;

        // Item queries default to newest first. A channel query with no order gets SQLite's
        // unspecified row order.
        if ((order == null) && table.equals(ItemContract.TABLE)) {
            order = ItemContract.DEFAULT_SORT_ORDER;
        }

        final Cursor cursor = this.helper.getReadableDatabase().query(table, projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, order);
        // Observes the table URI so that a write through any URI of this table refreshes this
        // cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), getContentUri(uri));
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        final String table = getTable(uri);
        // For example, "item/7" gives
        // "vnd.android.cursor.item/vnd.socrates.quotes.dubapps.feeds.item", and "item" gives the
        // same with "cursor.dir".
        return (isIdUri(uri) ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
                + FeedContract.AUTHORITY + "." + table;
    }

    /**
     * Inserts a row. A channel whose link is already stored is not inserted again: its URI is
     * returned instead.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final String table = getTable(uri);
        final SQLiteDatabase db = this.helper.getWritableDatabase();
        // Works on a copy so the caller's ContentValues keep their original pubdate.
        final ContentValues row = new ContentValues(values);

        if (table.equals(ChannelContract.TABLE)) {
            final Cursor cursor = db.query(table, new String[]{ChannelContract._ID},
                    ChannelContract.LINK + " = ?", new String[]{row.getAsString(ChannelContract.LINK)},
                    null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    // Returns the stored channel's URI without inserting and without sending a
                    // change notice.
                    return ContentUris.withAppendedId(ChannelContract.CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        } else {
            normalizePubdate(row);
        }

        final long id = db.insert(table, null, row);

        // SQLiteDatabase.insert returns -1 on failure, such as a constraint violation; the caller
        // then gets null and no notice is sent.
        if (id < 0) {
            return null;
        }

        final Uri contentUri = getContentUri(uri);
        getContext().getContentResolver().notifyChange(contentUri, null);
        // The new URI is built from the table URI and the row id that SQLite assigned. Any id
        // already in the insert URI is not used.
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        final String table = getTable(uri);
        final ContentValues row = new ContentValues(values);

        if (table.equals(ItemContract.TABLE)) {
            // Channel rows have no pubdate, so only item updates are normalized.
            normalizePubdate(row);
        }

        final int count = this.helper.getWritableDatabase().update(table, row,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));

        // Observers are notified only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(getContentUri(uri), null);
        }

        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // For an id URI, only that row is deleted, and any caller selection is ANDed onto it.
        final int count = this.helper.getWritableDatabase().delete(getTable(uri),
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));

        if (count > 0) {
            getContext().getContentResolver().notifyChange(getContentUri(uri), null);
        }

        return count;
    }
}
