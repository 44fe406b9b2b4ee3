package socrates.quotes.dubapps;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A bounded map url → CacheItem. Past maxSize the oldest entries are dropped and their cached
 * files deleted. It is used from the main thread and from worker threads, so every access to the
 * entries holds the map's lock; the callbacks run outside it.
 */
public class AudioCacheMap {
    public interface RemoveCallback {
        void onRemoved(String key, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Held while a cache file is written, since the saver and the updater may write the same file.
     */
    private static final Object FILE_LOCK = new Object();

    public volatile AudioCacheOperations.StatusCallback statusCallback;
    public volatile RemoveCallback removeCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, RemoveCallback removeCallback) {
        this.maxSize = maxSize;
        this.removeCallback = removeCallback;
    }

    /**
     * Takes in copies of all entries of other, which replace entries with the same url; only a
     * finished download recorded here stays finished.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem previous = items.remove(entry.getKey());
                if (previous != null && previous.finished) entry.getValue().finished = true;
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            getOrCreate(key).progress = progress;
        }
        trim();
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            item.progress = progress;
            item.status = status;
        }
        trim();
        onStatusChanged(key, status);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            getOrCreate(key).status = status;
        }
        trim();
        onStatusChanged(key, status);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the entry's download finished. Whether the file is still there is not checked.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.finished;
    }

    /**
     * A change of the flag is reported like a status change, so it is saved too.
     */
    public void setFinished(String key, boolean finished) {
        boolean changed;
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.finished != finished;
            item.finished = finished;
            status = item.status;
        }
        trim();
        if (changed) onStatusChanged(key, status);
    }

    /**
     * Takes a url, or the bare fileName of an entry, and returns its path in the cache directory.
     */
    public String getFilePath(String key) {
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) fileName = item.fileName;
            else fileName = key.indexOf('/') >= 0 ? getFileName(key) : key;
        }
        return getCacheDirectory() + "/" + fileName;
    }

    /**
     * The same url always gives the same name: a hash of the url plus the url's file extension.
     */
    public String getFileName(String url) {
        String name = UUID.nameUUIDFromBytes(url.getBytes(UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.length() == 0) return name;
        return name + "." + extension.toLowerCase(Locale.US);
    }

    public String getCacheDirectory() {
        Context context = MainApplication.getContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        return new File(dir, "audio").getPath();
    }

    /**
     * The file a download is written to before it is complete (see AppUtils.downloadToFile).
     */
    public String getTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public void setTempPath(String key, String tempPath) {
        synchronized (this) {
            getOrCreate(key).tempPath = tempPath;
        }
        trim();
    }

    /**
     * Adds the entries stored in file (written by save) to this map.
     */
    void load(File file) throws IOException {
        String text;
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            text = new String(out.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(text);
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = object.getString("fileName");
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    item.finished = object.getBoolean("finished");
                    item.progress = object.getInt("progress");
                    item.tempPath = object.getString("tempPath");
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the entries to file as a JSON array, in order, oldest first. The text goes to a
     * temporary file that then replaces file, so a failed write leaves the old file whole.
     */
    void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("fileName", item.fileName);
                    object.put("status", item.status.name());
                    object.put("finished", item.finished);
                    object.put("progress", item.progress);
                    object.put("tempPath", item.tempPath);
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] data = array.toString().getBytes(UTF_8);
        synchronized (FILE_LOCK) {
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file.getPath());
            }
        }
    }

    /**
     * Call with the lock held. A new entry gets its file name at once.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getFileName(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the oldest entries past maxSize. Each one whose file exists has the file deleted and
     * is reported to removeCallback.
     */
    private void trim() {
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= maxSize) return;
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                key = eldest.getKey();
                item = eldest.getValue();
                items.remove(key);
            }
            File file = new File(getCacheDirectory(), item.fileName);
            if (file.exists()) {
                boolean ok = file.delete();
                RemoveCallback callback = removeCallback;
                if (callback != null) callback.onRemoved(key, file.getPath(), ok);
            }
        }
    }

    private void onStatusChanged(String key, CacheItem.Status status) {
        AudioCacheOperations.StatusCallback callback = statusCallback;
        if (callback != null) callback.onStatusChanged(key, status);
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.finished = item.finished;
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.tempPath = item.tempPath;
        return copy;
    }
}
