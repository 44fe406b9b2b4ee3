/*
 * Runs an Android service that keeps an in-memory map of audio cache items for one named cache
 * file and hands the slow work to other services. AudioCacheLoader reads cache files,
 * AudioCacheSaver writes them, FileDownloader fetches audio, and AudioCacheUpdater records
 * downloads into a cache file that is not current. Requests arrive through onStartCommand or bound
 * calls. Results come back as local broadcasts to four inner receivers registered in onCreate and
 * unregistered in onDestroy, which update the current map and re-announce the outcome as this
 * service's own ACTION_* broadcasts. Status changes stamp lastChangeTime, and saves run only while
 * that stamp is newer than the last completed save.
 */
package socrates.quotes.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the ServiceBinder returned by onBind and call the
 * AudioCacheOperations methods on it directly.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {
    /**
     * Name of the cache file that currentCache belongs to. It stays empty until selectCache sets
     * it. FileDownloaderReceiver compares it with EXTRA_AUDIO_CACHE_FILENAME to tell whether a
     * result concerns the current file.
     */
    private String currentFilename = "";
    /**
     * A cache file waiting to be loaded. After any saver outcome for the file being saved, a
     * non-empty value is passed to startLoader and cleared. startLoader and the LOADED handler
     * also clear it when that file gets loaded.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock stamp of the latest status change or merge; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set on a SAVED broadcast to savingStartTime, not to the arrival time, so a change made while
     * the saver was running still counts as unsaved. Example: a save starts at 1200, a status
     * changes at 1300, and SAVED arrives at 1500. lastSaveTime becomes 1200, and because 1300 >
     * 1200 the next saveIfChanged still writes.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. showForegroundNotification raises
     * it and terminal downloader or updater broadcasts lower it. It is clamped at zero, and on
     * reaching zero the service saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight that this instance knows of. The set is null rather than
     * empty when there are none, so access goes through isPending and the add and remove helpers.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener; statusCallback forwards each change to it after broadcasting, when
     * it is set.
     */
    private AudioCacheOperations.StatusCallback statusListener;

    /**
     * Process-wide registry of cache maps keyed by cache filename. It is static, so it outlives
     * any one service instance. registerCacheMap creates it lazily and getCacheMap reads it. Maps
     * for files other than the current one, such as a file loaded for merging, are found here.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Each call adds one to activeDownloads. All downloads share a single notification id, so a
     * later call replaces the shown notification instead of adding another; the count decides when
     * stopForeground may run.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created and registered in onCreate. A non-null field means the receiver is registered, and
     * onDestroy relies on this to unregister each receiver once.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file the loader is working on. startLoader skips a second request for the same name,
     * and cancel or failure broadcasts for any other name are ignored. It is reset to empty when a
     * load ends.
     */
    private String loadingFilename;
    /**
     * Cache file being saved. It gives startSaver the same duplicate guard and the saver receiver
     * the same filtering of broadcasts, and it is cleared on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;

    /**
     * The value passed as the first argument to every AudioCacheMap this class constructs.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Installed on every map this service adopts. When a map removes an entry and reports the file
     * outcome, success is announced as ACTION_DELETED with the key and path, and failure as
     * ACTION_ERROR with a message naming the path.
     */
    private AudioCacheMap.RemoveCallback removeCallback = new AudioCacheMap.RemoveCallback() {
        @Override
        public void onRemoved(String key, String path, boolean success) {
            if (success) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map for currentFilename, to which all item accessors delegate. The initializer gives a
     * usable map before onCreate, but statusCallback is attached only in onCreate or selectCache.
     * onDestroy sets the field to null, and the accessors guard against that.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), removeCallback);

    /**
     * Attached to each adopted map. Every status change stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true. It then announces ACTION_STATUS_CHANGE with the enum name in
     * EXTRA_STATUS and the key in EXTRA_FILE.
     */
    private AudioCacheOperations.StatusCallback statusCallback = new AudioCacheOperations.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Saves without forcing a write. With a live instance it calls saveIfChanged directly.
     * Otherwise it starts the service with ACTION_SAVE_CACHE and EXTRA_ONLY_IF_CHANGED and sends
     * no filename, so onStartCommand falls back to currentFilename. An instance created just for
     * this request has both times at zero and an empty currentFilename, so nothing is written.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        }
        else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty filenames are ignored. A null map unregisters the name; otherwise the map
     * replaces whatever was stored under it. The ConcurrentHashMap is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null) {
                if (audioMap != null) audioCacheMaps.put(filename, audioMap);
                else audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Stores the flag notfound_<filename> in the private preferences file named after this class.
     * loadAndMerge checks the same key, so a cache file that was already merged away or reported
     * missing is not requested again. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver with only the name, so
     * the map can be reached through getCacheMap by that name. savingStartTime is taken before the
     * save begins, which keeps later changes newer than lastSaveTime. Because the saver is started
     * with startForegroundService, it must enter the foreground soon after starting on Android 8
     * and later.
     */
    private void startSaver(String filename, AudioCacheMap audioMap) {
        if (filename != null && filename.length() > 0 && audioMap != null) {
            if (! filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, audioMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading. The outcome
     * arrives at AudioCacheLoaderReceiver, which accepts a plain LOADED only for currentFilename
     * and the other outcomes only for loadingFilename.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * Makes the map for filename current. When none is registered, a new empty map becomes
     * current, is registered and is sent to the loader; the loader's LOADED broadcast later calls
     * back here with merge true and finds the registered map. When a map exists, it receives this
     * service's callbacks and, with merge, absorbs the previous current map's items before
     * replacing it.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap audioMap = getCacheMap(filename);
        if (audioMap == null) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), removeCallback);
            currentCache.statusCallback = statusCallback;
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        }
        else {
            audioMap.removeCallback = removeCallback;
            audioMap.statusCallback = statusCallback;
            if (merge && currentCache != null && audioMap != currentCache) {
                audioMap.mergeFrom(currentCache);
            }
            currentCache = audioMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) return audioCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last save.
     * startSaver then drops the call if the name is empty or that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Tells listeners that a requested URL needs no download, and gives the existing file path in
     * EXTRA_TO_PATH.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: lastChangeTime 1000 and lastSaveTime 900 give true. Both at zero, as on a fresh
     * instance, give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the download notification once and reuses it, so PROGRESS updates change only its
     * text and bar. Its channel id matches the channel created in onCreate. onlyAlertOnce keeps
     * repeated notify calls silent, and ongoing keeps the user from swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder
                    (getApplicationContext(), AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Picks the map to save: the registered map when filename names another file, otherwise
     * currentCache. A null filename picks currentCache, but startSaver then refuses the null name.
     * An unregistered other name yields a null map, so that call also does nothing.
     */
    private void saveFile(String filename) {
        startSaver(filename, filename != null && !filename.equals(currentFilename) ? getCacheMap(filename) : currentCache);
    }

    /**
     * Drops the set once it becomes empty, so null stays the only empty state.
     */
    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    // Asks the updater to mark the item as downloaded in a cache file that is not the current one
    private void requestSetDownloaded(String cacheFilename, String key, String path, Intent source) {
        // All three values must be non-empty. The downloader's original extras, such as the
        // autoplay flag and play intent, are copied first; the cache filename, key and path are
        // set over them afterwards, so these three win on a clash. AudioCacheUpdater answers with
        // broadcasts handled by AudioCacheUpdaterReceiver.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("socrates.quotes.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
            intent.putExtra("socrates.quotes.dubapps.extra.KEY", key);
            intent.putExtra("socrates.quotes.dubapps.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles the four loader outcomes. Requests carrying EXTRA_MERGE_AND_DELETE come from
     * loadAndMerge and fold another cache file into the current one. Plain requests come from
     * startLoader and count only when they match currentFilename or loadingFilename, so stale
     * results are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success;
            String action = intent.getAction();
            if ("socrates.quotes.dubapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        success = false;
                        // Example: with currentFilename "a", loadAndMerge("b") ends here with the
                        // map registered for b. That map takes a's items, becomes current and is
                        // registered under a. b's file is deleted, b is flagged not found, and b
                        // is unregistered.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap audioMap = getCacheMap(filename);
                            if (audioMap != null) {
                                success = true;
                                audioMap.removeCallback = removeCallback;
                                audioMap.statusCallback = statusCallback;
                                if (audioMap != currentCache && currentCache != null) {
                                    audioMap.mergeFrom(currentCache);
                                }
                                currentCache = audioMap;
                                // After this, getCacheMap(currentFilename) returns the merged map
                                // rather than the one it replaced.
                                AudioCacheService.registerCacheMap(currentFilename, currentCache);

                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is not used. The not-found flag and the
                                    // registry removal below take effect whether or not the delete
                                    // succeeds.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                if (filename.length() > 0) {
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if (audioCacheMaps != null) audioCacheMaps.remove(filename);
                                }
                            }
                        }
                        // Stamping lastChangeTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("socrates.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) AudioCacheService.markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for savingFilename. Every outcome clears savingFilename, so the same
     * file can be saved again, and then starts the queued load, if any, so that load waits until
     * the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("socrates.quotes.dubapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the set on first use. Adding a URL twice, as downloadAudio and the DOWNLOADING
     * broadcast both do, leaves one entry.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Item queries and updates from here on delegate to currentCache. While it is null, as after
     * onDestroy, reads fall back to -1, NONE, an empty string, CacheItem.empty() or false, and
     * writes are dropped.
     */
    @Override
    public int getProgress(String id) {
        return currentCache != null ? currentCache.getProgress(id) : -1;
    }

    public void setProgress(String id, int progress) {
        if (currentCache != null) currentCache.setProgress(id, progress);
    }

    public void setProgressAndStatus(String id, int progress, CacheItem.Status status) {
        if (currentCache != null) currentCache.setProgressAndStatus(id, progress, status);
    }

    public void setStatus(String id, CacheItem.Status status) {
        if (currentCache != null) currentCache.setStatus(id, status);
    }

    /**
     * Plain request: keeps an existing file and passes no play intent.
     */
    public boolean download(String id, boolean autoplay) {
        return downloadAudio(id, false, autoplay, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a download was started.
     * Returns false when there is no current map, the id is null or empty, or NetworkChecker
     * reports offline. A cached entry whose file has vanished falls through to a new download, and
     * replaceExisting skips the on-disk check altogether.
     */
    public boolean downloadAudio(String id, boolean replaceExisting, boolean autoplay, PendingIntent playButtonClicked) {
        if (isPending(id)) return true;
        if (currentCache != null && id != null && id.length() > 0) {
            if (! replaceExisting && currentCache.isCached(id)) {
                String path = currentCache.getFilePath(id);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(id, CacheItem.Status.READY);
                    broadcastAlreadyInCache(id, path);
                    return true;
                }
            }
            // The cache filename travels with the request so FileDownloaderReceiver can tell
            // whether the result belongs to the current file. Audio is requested through the
            // accept header, and responses typed text/html are listed as unacceptable.
            if (NetworkChecker.isOnline()) {
                currentCache.setStatus(id, CacheItem.Status.QUEUED);
                File dir = new File(currentCache.getCacheDirectory());
                dir.mkdirs();
                String tempPath = currentCache.getTempPath(id);
                currentCache.setTempPath(id, tempPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, id);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(id));
                intent.putExtra("socrates.quotes.dubapps.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playButtonClicked != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playButtonClicked);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("socrates.quotes.dubapps.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // The counter is raised here once per started download. The matching decrement
                // comes from the downloader's DOWNLOADED, CANCELLED or ERROR broadcast, or from
                // the updater, for this URL.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(id);
                return true;
            }
        }
        return false;
    }

    public String getCacheDirectory() {
        return currentCache != null ? currentCache.getCacheDirectory() : "";
    }

    @Override
    public CacheItem.Status getStatus(String id) {
        return currentCache != null ? currentCache.getStatus(id) : CacheItem.Status.NONE;
    }

    public void setFinished(String id, boolean finished) {
        if (currentCache != null) currentCache.setFinished(id, finished);
    }

    /**
     * filename must not be null. Skips names flagged by markNotFound and the current file itself.
     * Otherwise it asks the loader for the file with EXTRA_MERGE_AND_DELETE, bypassing
     * startLoader, so loadingFilename is not touched and a merge can run beside a plain load.
     */
    public void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            int length = filename.length();
            if (length > 0) {
                SharedPreferences pref = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean("notfound_" + filename, false);
                }
            }
            if (! notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * filename must not be null, and an empty one does nothing. Switching away from a named file
     * first registers and saves the outgoing map, then selects the new file without merging. When
     * no file was named yet, the items gathered so far are merged into the new file's map instead.
     * Example: current name "" holding three items, then setCurrentFile("x") with x registered,
     * leaves x's map holding those three items.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    AudioCacheService.registerCacheMap(currentFilename, currentCache);
                    saveFile(currentFilename);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. Counters and pending state change
     * later, when FileDownloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("socrates.quotes.dubapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached URL, meaning the deletion was requested, not that it succeeded.
     * FileDeleter's callback resets the item to unfinished READY and broadcasts ACTION_DELETED, or
     * broadcasts an error. A file that is already missing gets the same reset at once with no
     * broadcast, and an empty path changes nothing.
     */
    public boolean deleteCachedFile(final String url) {
        if (currentCache != null) {
            if (url != null && url.length() > 0) {
                if (currentCache.isCached(url)) {
                    final String path = currentCache.getFilePath(url);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                public void onResult(boolean success) {
                                    if (success) {
                                        currentCache.setFinished(url, false);
                                        currentCache.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            currentCache.setFinished(url, false);
                            currentCache.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }


    public CacheItem getCacheItem(String id) {
        return currentCache != null ? currentCache.getCacheItem(id) : CacheItem.empty();
    }

    public boolean hasItem(String id) {
        return currentCache != null ? currentCache.hasItem(id) : false;
    }

    public boolean isCached(String id) {
        return currentCache != null ? currentCache.isCached(id) : false;
    }

    public String getFilePath(String id) {
        return currentCache != null ? currentCache.getFilePath(id) : "";
    }

    public String getFileName(String id) {
        return currentCache != null ? currentCache.getFileName(id) : "";
    }

    /**
     * A downloader result concerns this service when its cache filename is currentFilename or its
     * URL is an item of currentCache, so an item can match by URL even when its download was
     * started for another file. On DOWNLOADED, a result for another file is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            boolean isCurrentFilename;
            String action = intent.getAction();
            filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            isCurrentFilename = filename != null && filename.equals(currentFilename);

            // Re-adds the URL to pendingDownloads, so a download seen only through this broadcast
            // is also treated as pending.
            if ("socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || currentCache.hasItem(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            if ("socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    boolean finishForegroundAndRemovePending = false;
                    if (isCurrentFilename || currentCache.hasItem(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setFinished(url, true);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The play intent fires once the file is in place. A cancelled
                        // PendingIntent is ignored and autoplay is skipped.
                        if (autoplay) {
                            PendingIntent playButtonClicked = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            try {
                                if (playButtonClicked != null) playButtonClicked.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                        // Only downloads of the current file, or ones pending here, release the
                        // foreground count. The flag is read before removePendingDownload clears
                        // the entry.
                        finishForegroundAndRemovePending = isCurrentFilename || isPending(url);
                        removePendingDownload(url);
                        broadcastDownloaded(url, path);
                        if (finishForegroundAndRemovePending) {
                            --activeDownloads;
                            // Clamping covers a URL that reaches two terminal branches. For the
                            // current file, an ERROR and then a CANCELLED both decrement, so 1
                            // becomes 0 and then -1, which is reset to 0. At zero, pending changes
                            // are saved and stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Even when the URL matched an item of currentCache, a download for another
                    // cache file is also recorded in that file through the updater.
                    if (!isCurrentFilename) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        requestSetDownloaded(filename, url, path, intent);
                    }
                }
            }
            else if ("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification. The text is the last path segment, split on '/'
                // or else on '\\', so /files/a/b.mp3 shows b.mp3. The bar uses the byte counts
                // cast to int, and both counts default to 0 when missing.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || currentCache.hasItem(url)) {
                        long progressBytes = intent.getLongExtra("socrates.quotes.dubapps.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("socrates.quotes.dubapps.extra.TOTAL_BYTES", 0);
                        String progressFilename = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            progressFilename = path;
                            int pos = progressFilename.lastIndexOf('/');
                            if (pos < 0) pos = progressFilename.lastIndexOf('\\');
                            if (pos >= 0) progressFilename = progressFilename.substring(pos + 1);

                        }
                        Notification notification = getNotificationBuilder().setContentText(progressFilename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Status is updated only for a matching item, but the counter is released for the
                // current file or a pending URL, the same rule DOWNLOADED uses.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || currentCache.hasItem(url)) {
                        currentCache.setStatus(url, CacheItem.Status.CANCELLED);
                    }
                    if (isCurrentFilename || isPending(url)) {
                        removePendingDownload(url);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                // A message from the downloader is forwarded together with the URL. Without one, a
                // generic ACTION_ERROR with an empty EXTRA_FILE is sent.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || currentCache.hasItem(url)) {
                        currentCache.setStatus(url, CacheItem.Status.ERROR);
                        String err = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (err != null && err.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, err);
                            errorIntent.putExtra(EXTRA_FILE, url);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else broadcastError();
                    }
                    if (isCurrentFilename || isPending(url)) {
                        removePendingDownload(url);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles results of requestSetDownloaded. Only URLs still pending here release the foreground
     * count, but a SAVED for a URL that is not pending is still announced as downloaded. Autoplay,
     * when the broadcast asks for it, fires on SAVED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("socrates.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("socrates.quotes.dubapps.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("socrates.quotes.dubapps.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent playButtonClicked = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        try {
                            if (playButtonClicked != null) {
                                playButtonClicked.send();
                            }
                        }
                        catch (PendingIntent.CanceledException e) {}
                    }
                    if (isPending(url)) {
                        removePendingDownload(url);
                        broadcastDownloaded(url, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(url, path);
                }
            }
            else if ("socrates.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("socrates.quotes.dubapps.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        removePendingDownload(url);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("socrates.quotes.dubapps.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        removePendingDownload(url);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper and the receiver registrations use it, so none of
     * them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Every broadcast below carries the DEFAULT category, so a listener's IntentFilter must
     * include that category to match.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error tied to no file: EXTRA_FILE is empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the URL in both EXTRA_FILE and EXTRA_FROM_URI, so listeners that read either key find
     * it.
     */
    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, url);
        intent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Order matters here: the broadcast manager must exist before receivers register and before
     * statusCallback can broadcast. On Android 8 and later, the channel must exist before the
     * download notification is posted. It is low importance, hidden on the lock screen, and shows
     * no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel
                    (NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces currentCache only when it is null or AudioCacheMap.EMPTY, then attaches
        // statusCallback so changes are tracked and broadcast.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), removeCallback);
        }
        currentCache.statusCallback = statusCallback;
        // Each receiver is created and registered only when its field is null. Each filter lists
        // exactly the actions its onReceive handles, plus DEFAULT. Registering the saver and
        // loader receivers also resets their in-progress filenames.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("socrates.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("socrates.quotes.dubapps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("socrates.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("socrates.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("socrates.quotes.dubapps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("socrates.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("socrates.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Every start intent must carry an action. START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no filename is given,
     * and SAVE_CACHE with EXTRA_ONLY_IF_CHANGED saves only when hasUnsavedChanges is true.
     * DOWNLOAD and DELETE take the URL from EXTRA_FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;

        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playButtonClicked = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadAudio(url, overwrite, autoplay, playButtonClicked);
        }
        else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(url);
        }
        // With START_NOT_STICKY, the system does not recreate a killed service just to resume it;
        // a new start request is needed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Make sure onRebind is called
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no result changes state during teardown. saveIfChanged
     * must run before currentCache is cleared, because it hands that map to the saver. The
     * callbacks are then detached, since the map can stay reachable through the static registry
     * after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.removeCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Constants named action.* are commands handled by onStartCommand. Those named broadcast.* are
     * what this service sends through the local broadcast manager.
     */
    public static final String ACTION_START = "socrates.quotes.dubapps.AudioCache.action.START";
    public static final String ACTION_STATUS_CHANGE = "socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_DOWNLOADED = "socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "socrates.quotes.dubapps.AudioCache.broadcast.DELETED";
    public static final String ACTION_SAVED = "socrates.quotes.dubapps.AudioCache.broadcast.SAVED";
    public static final String ACTION_ERROR = "socrates.quotes.dubapps.AudioCache.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_LOADED = "socrates.quotes.dubapps.AudioCache.broadcast.LOADED";
    public static final String ACTION_DOWNLOADING = "socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_ALREADY_IN_CACHE = "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_SAVE_CACHE = "socrates.quotes.dubapps.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "socrates.quotes.dubapps.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "socrates.quotes.dubapps.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "socrates.quotes.dubapps.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "socrates.quotes.dubapps.AudioCache.action.DELETE";

    /**
     * Intent extra keys shared by the commands, the helper services' requests and the outgoing
     * broadcasts.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "socrates.quotes.dubapps.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_FROM_URI = "socrates.quotes.dubapps.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "socrates.quotes.dubapps.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "socrates.quotes.dubapps.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "socrates.quotes.dubapps.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME = "socrates.quotes.dubapps.extra.FILENAME";
    public static final String EXTRA_STATUS = "socrates.quotes.dubapps.extra.STATUS";
    public static final String EXTRA_FILE = "socrates.quotes.dubapps.extra.FILE";
    public static final String EXTRA_TIMESTAMP = "socrates.quotes.dubapps.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "socrates.quotes.dubapps.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "socrates.quotes.dubapps.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "socrates.quotes.dubapps.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "socrates.quotes.dubapps.extra.MERGE_AND_DELETE";
    /**
     * Used both when creating the channel in onCreate and when building the notification.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
}
