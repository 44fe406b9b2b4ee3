/*
 * Holds the ordered tracks of one section, along with a cursor, repeat and shuffle modes, and the
 * player state. Tracks are looked up by index or by uri. PlaylistBuilder makes playlists from
 * parallel resource arrays, or fetches the RSS or Atom feeds named by FEED entries and turns each
 * audio enclosure into a URL item. It records the expansion time only when every feed was read.
 * PlaylistLoader writes a playlist and that time as JSON to a private file and reads it back; open
 * must succeed before read. Both helpers keep volatile pending and running flags plus a cancel
 * switch, so another thread can follow their progress and stop the work between steps.
 */
package socrates.quotes.dubapps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one podcast section, with a cursor (the current index), the repeat and shuffle
 * modes and the player state shown by the list.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    public enum AdvanceReason { MANUAL }

    /**
     * A single shared instance: every emptyPlaylist caller gets this same object, so a change to
     * its public fields is seen by all of them.
     */
    private static final Playlist EMPTY = new Playlist();

    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String language;
    /** The asset folder of the section; the same as id. */
    public String folder;
    public String activityClassName;
    /** The first segment of the folder, e.g. "Podcast31724". */
    public String activityNameFragment;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Either -1 (no current track) or a valid index; setCurrentIndex keeps it that way.
     */
    private int currentIndex = -1;
    /** The time of the feed expansion that made these items; 0 if they were never expanded. */
    private long timestamp;

    private Playlist() {
    }

    public static Playlist emptyPlaylist() {
        return EMPTY;
    }

    /**
     * True if any track type is FEED, so the section is expanded by its playlist manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Pairs types[i] with files[i]; a FEED type counts only when its file entry exists and is
        // not empty. For example, types ["FEED"] with files [""] gives false.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.FEED.name().equals(types[i]) && i < files.length
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any index out of range, so callers need no separate bounds check.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the cursor (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching a cursor that is not set.
        return index >= 0 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            // Compares while allowing null, so a null uri matches the first item whose uri is
            // null. With duplicate uris, the first index wins.
            if (itemUri == null ? uri == null : itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfItem(AudioItem item) {
        return item != null ? indexOfUri(item.uri) : -1;
    }

    public boolean isSamePlaylist(Playlist playlist) {
        // Compares ids only. A playlist with a null id is never the same as another, even one
        // whose id is also null.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /** The same object, or a playlist with the same id and the same tracks in the same order. */
    public boolean isEqualTo(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Sizes are compared first so that the loop below can index both lists safely.
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Moves the cursor back one track; with ALL_TRACKS the first track wraps to the last. */
    public void previous() {
        // From -1 or 0, the cursor wraps only with ALL_TRACKS. For example, 3 items at index 0
        // with ALL_TRACKS gives 2; with OFF it stays 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /** Moves the cursor on one track; with ALL_TRACKS the last track wraps to the first. */
    public void next(AdvanceReason reason) {
        // From -1 this moves to the first track. For example, 3 items at index 2 gives 0 with
        // ALL_TRACKS and stays 2 otherwise; an empty list leaves -1.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Builds a playlist from the resource arrays (lists) or expands the feeds among them (playlist
     * managers, on their worker thread).
     */
    public static class PlaylistBuilder {
        private static final String TAG = "PlaylistBuilder";

        public String folder;
        public String detailActivityClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String language;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private long expandedAt;
        /**
         * Volatile because the worker thread polls it inside its loops while cancel() may run on
         * another thread.
         */
        private volatile boolean cancelled;
        /**
         * Stays true until addTracks starts, so a poller can tell a builder that has not begun
         * from one that has finished.
         */
        private volatile boolean pending = true;
        private volatile boolean running;

        /** The playlist is named after the activity's title. */
        public PlaylistBuilder(Context context) {
            // A context that is not an Activity leaves the name null.
            if (context instanceof Activity) {
                CharSequence title = ((Activity) context).getTitle();
                name = (title != null) ? title.toString() : null;
            }
        }

        public PlaylistBuilder(String id, String name) {
            this.folder = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel arrays; FEED entries are left to addTracks. */
        public PlaylistBuilder loadFromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileNames = resources.getStringArray(files);
            String[] titleTexts = resources.getStringArray(titles);
            String[] descriptionTexts = resources.getStringArray(descriptions);
            String[] typeNames = resources.getStringArray(types);
            // The loop is driven by the files array, so typeNames must be at least as long.
            // valueOf throws IllegalArgumentException for an unknown name, while missing titles or
            // descriptions become null through at().
            for (int i = 0; i < fileNames.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(typeNames[i]);
                if (type != AudioItem.TrackType.FEED) {
                    items.add(new AudioItem(fileNames[i], at(titleTexts, i), at(descriptionTexts, i), type));
                }
            }
            return this;
        }

        /**
         * Adds the non-FEED entries as they are and, for each FEED entry, one URL item per audio
         * enclosure of the fetched feed. Blocks on the network. It stops once cancel() is called.
         * The expansion time is kept only when every feed was read.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so a poller sees the builder as started.
            pending = false;
            running = true;
            boolean allFeedsRead = true;
            try {
                // Cancellation is checked between entries; a feed being parsed also checks it for
                // each parser event.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException e) {
                            Log.w(TAG, "Unable to read feed " + files[i], e);
                            // A failed feed is logged and skipped. Items it added before the
                            // failure stay in the list, because parseFeed adds them as it goes.
                            allFeedsRead = false;
                        } catch (XmlPullParserException e) {
                            Log.w(TAG, "Unable to parse feed " + files[i], e);
                            allFeedsRead = false;
                        }
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                // If any feed failed, or the build was cancelled, expandedAt stays 0, so build
                // marks the playlist as never expanded.
                if (allFeedsRead && !cancelled) {
                    expandedAt = System.currentTimeMillis();
                }
            } finally {
                // Cleared even when an exception such as IllegalArgumentException from valueOf
                // escapes.
                running = false;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = folder;
            playlist.folder = folder;
            playlist.name = name;
            playlist.activityClassName = detailActivityClassName;
            // For example, folder "Podcast31724/x" gives "Podcast31724"; a folder with no slash
            // gives the whole folder.
            playlist.activityNameFragment = (folder != null) ? folder.split("/")[0] : null;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.language = language;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies the item references into the new list, so items the builder adds later do not
            // appear in this playlist.
            playlist.items.addAll(items);
            playlist.timestamp = expandedAt;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept",
                        "application/rss+xml, application/atom+xml, application/xml, text/xml");
                int code = connection.getResponseCode();
                // Any code below 400 is read as a feed; 400 and above is raised as an IOException,
                // which addTracks counts as a failed feed.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, prefixed names such as "itunes:duration" come through
                    // as written, which is how parseFeed matches them.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take the encoding from the XML declaration.
                    parser.setInput(in, null);
                    parseFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /** RSS 2.0 items and Atom entries; those with an audio enclosure become URL items. */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem item = null;
            boolean inAuthor = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // A new item starts at each item or entry tag. Tags outside an item, such as
                    // the channel's own title, are ignored because item is null.
                    if ("item".equals(tag) || "entry".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                    } else if (item != null) {
                        if ("enclosure".equals(tag)) {
                            setEnclosure(item, parser.getAttributeValue(null, "url"),
                                    parser.getAttributeValue(null, "type"));
                        } else if ("link".equals(tag)) {
                            // Only Atom links with rel="enclosure" give audio; plain RSS links and
                            // other Atom links are ignored.
                            if ("enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                                setEnclosure(item, parser.getAttributeValue(null, "href"),
                                        parser.getAttributeValue(null, "type"));
                            }
                        } else if ("title".equals(tag)) {
                            item.title = readText(parser);
                        } else if ("description".equals(tag) || "summary".equals(tag)
                                || "itunes:summary".equals(tag)) {
                            String text = readText(parser);
                            // The first non-empty text among description, summary and
                            // itunes:summary is kept.
                            if (item.description == null || item.description.length() == 0) {
                                item.description = text;
                            }
                        } else if ("pubDate".equals(tag) || "published".equals(tag)) {
                            // pubDate and published always overwrite the date, while updated only
                            // fills an empty one. So "updated" followed by "published" keeps the
                            // published date.
                            item.date = readText(parser);
                        } else if ("updated".equals(tag)) {
                            String text = readText(parser);
                            if (item.date == null) {
                                item.date = text;
                            }
                        } else if ("itunes:duration".equals(tag)) {
                            item.duration = parseDuration(readText(parser));
                        } else if ("itunes:author".equals(tag)) {
                            item.artist = readText(parser);
                        } else if ("author".equals(tag)) {
                            // Marks that a following "name" belongs to an Atom author; that name
                            // becomes the artist only if itunes:author has not set one.
                            inAuthor = true;
                        } else if ("name".equals(tag) && inAuthor) {
                            String text = readText(parser);
                            if (item.artist == null) {
                                item.artist = text;
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag) || "entry".equals(tag)) {
                        // Entries with no audio enclosure are dropped.
                        if (item != null && item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("author".equals(tag)) {
                        inAuthor = false;
                    }
                }
                event = parser.next();
            }
        }

        private static void setEnclosure(AudioItem item, String url, String mimeType) {
            // Only the first audio URL is kept, and an enclosure with no type is accepted. For
            // example, type "video/mp4" is rejected.
            if (item.uri == null && url != null && url.length() > 0
                    && (mimeType == null || mimeType.startsWith("audio/"))) {
                item.uri = url;
            }
        }

        /** The text of the current element, nested markup skipped; leaves the parser on its end tag. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // Starts at 1 for the element that is already open; nested tags raise and lower the
            // depth. For example, "<description>a <b>b</b> c</description>" gives "a b c".
            int depth = 1;
            while (depth > 0) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return text.toString().trim();
        }

        /** "h:mm:ss", "mm:ss" or plain seconds; 0 if unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each colon part multiplies the running total by 60. For example, "1:02:03"
                    // gives ((1·60)+2)·60+3 = 3723, "95" gives 95, and "12.7" gives 12.
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static String at(String[] array, int index) {
            // A null array or one that is too short gives null instead of throwing.
            return (array != null && index < array.length) ? array[index] : null;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory, with the time of its
     * expansion.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCEL }

        /** The time of the expansion that made the playlist, as stored in the file. */
        public long timestamp;
        /**
         * Volatile so a CANCEL set on another thread stops open's read loop.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistLoader() {
            this.playlist = null;
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            // Copied here, and save writes this field, so changing timestamp before save changes
            // the stored time.
            this.timestamp = playlist.timestamp;
        }

        /** Reads the file and its timestamp; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked after each 8 KB chunk.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancelled open leaves json null and does not set failed, so a later read
                // throws "No playlist file has been opened".
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp reads as 0, meaning never expanded.
                timestamp = json.optLong("timestamp", 0L);
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        /** The playlist of the file read by open. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file has been opened");
            }
            try {
                Playlist result = new Playlist();
                // With a null fallback, a missing key reads as null. Since JSONObject.put with a
                // null value removes the key, null fields saved by save come back as null.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.link = json.optString("link", null);
                result.category = json.optString("category", null);
                result.language = json.optString("language", null);
                result.folder = json.optString("folder", null);
                result.activityClassName = json.optString("activityClassName", null);
                result.activityNameFragment = json.optString("activityNameFragment", null);
                result.timestamp = timestamp;
                // A missing or non-array "items" throws JSONException, which is reported as an
                // IOException.
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String typeName = object.optString("type", null);
                    AudioItem item = new AudioItem(object.optString("uri", null),
                            object.optString("title", null), object.optString("description", null),
                            typeName != null ? AudioItem.TrackType.valueOf(typeName) : null);
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.date = object.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = object.optInt("duration", 0);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Bad playlist file", e);
            } catch (IllegalArgumentException e) {
                failed = true;
                throw new IOException("Bad track type in playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, keeping its expansion time. */
        public void save(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                JSONObject object = new JSONObject();
                object.put("timestamp", timestamp);
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("description", playlist.description);
                object.put("author", playlist.author);
                object.put("imageUrl", playlist.imageUrl);
                object.put("link", playlist.link);
                object.put("category", playlist.category);
                object.put("language", playlist.language);
                object.put("folder", playlist.folder);
                object.put("activityClassName", playlist.activityClassName);
                object.put("activityNameFragment", playlist.activityNameFragment);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("uri", item.uri);
                    itemObject.put("title", item.title);
                    itemObject.put("description", item.description);
                    itemObject.put("artist", item.artist);
                    itemObject.put("album", item.album);
                    itemObject.put("date", item.date);
                    itemObject.put("duration", item.duration);
                    // A null type is stored as an absent key and read back as a null type.
                    itemObject.put("type", item.type != null ? item.type.name() : null);
                    array.put(itemObject);
                }
                object.put("items", array);
                // MODE_PRIVATE replaces any existing file with this name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Unable to write playlist " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
