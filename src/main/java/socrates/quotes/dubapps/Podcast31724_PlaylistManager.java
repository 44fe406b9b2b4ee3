/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. A load reads a playlist file, checks its age and
 * keeps the result in the static loadedPlaylist; an expand rebuilds that playlist with tracks from
 * four string-array resources and may save it; a save writes loadedPlaylist to a file. Every
 * status change goes both to a volatile field and to shared preferences, which the static status
 * queries read. Cancel intents are caught on the main thread in onStartCommand, which sets flags
 * the worker checks.
 */
package socrates.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a background thread.
 */
public class Podcast31724_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "socrates.quotes.dubapps.Podcast31724.PlaylistManager.";
    private static final String EXTRA_PREFIX = "socrates.quotes.dubapps.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * The preferences file is named after the action prefix without its trailing dot, giving
     * socrates.quotes.dubapps.Podcast31724.PlaylistManager.
     */
    private static final String PLAYLIST_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    /**
     * The single key under which setStatus persists the current LoadStatus name.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Assigned in onCreate; every broadcast from this service goes through it, so only receivers
     * in the same app process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance. A successful load sets it, a successful expand
     * replaces it with the expanded playlist, and expand and save both read it; setLoadedPlaylist
     * can also replace it from outside.
     */
    private static Playlist loadedPlaylist;


    public Podcast31724_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Podcast31724_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the age check in
     * loadPlaylist, so any readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Podcast31724_PlaylistManager.ACTION_LOAD, null, context,
                Podcast31724_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);

        return intent;
    }


    /**
     * These four are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent and never cleared here, so once true every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Returns a playlist only when the file opens without failure or cancellation and passes the
     * age check; otherwise it returns null. The loader is published to the field first so a cancel
     * can reach it mid-read. Statuses set here are FRESH, STALE, NOT_FOUND or ERROR_LOADING; a
     * failed or cancelled open leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
        this.playlistLoader = playlistLoader;

        if (playlistLoader != null) {
            boolean fallBackToAssets = true;
            try {
                // The time is taken before opening, so age is measured from the moment the request
                // began.
                long accessTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // True when the loader was cancelled or failed, in which case reading is skipped
                // and null is returned.
                fallBackToAssets = playlistLoader.isCancelled() || playlistLoader.hasFailed();

                if (!fallBackToAssets) {
                    // Check age.
                    long age = accessTime - playlistLoader.timestamp;
                    // Example with the one-day default of 86400000: a file stamped two hours ago
                    // has age 7200000, so it is read and marked FRESH; one stamped two days ago is
                    // STALE and null is returned. A timestamp later than now gives a negative age,
                    // which is also STALE unless maxAge is 0 or less, which accepts any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.read(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service and returns the last value
     * written even after the service has stopped. UNKNOWN is returned when the key is absent;
     * valueOf needs the stored text to be an exact LoadStatus name.
     */
    static LoadStatus getStatus(ContextWrapper cw) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            status = settings.contains(STATUS_KEY)
                            ? LoadStatus.valueOf(settings.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()))
                            : LoadStatus.UNKNOWN;
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is the current field value, so every caller sets the status before calling
     * this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns already sees
     * the new value.
     */
    private void saveStatusPreference(String name, LoadStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success sets SAVED, broadcasts the
     * filename and returns early; bad input or an IOException falls through to ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step: broadcasts read the field, while the static
     * queries read the preference.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        saveStatusPreference(STATUS_KEY, status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * This and the two queries below read the persisted status through getStatus, so any component
     * can call them with just a context.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        LoadStatus status = getStatus(cw);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        LoadStatus status = getStatus(cw);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is cancelled only when the status is
        // not SAVING, while a running or pending expander is always cancelled.
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning()
                                           || playlistLoader.isPending())) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before the filename is checked, so the status queries see it
            // for the whole request.
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day default applies; createLoadIntent always
                // supplies 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A result counts only when no cancel intent arrived and neither the loader
                    // nor the expander reports cancelled; otherwise CANCELLED_LOADING is reported
                    // even if a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver that calls
                                // getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                bintent.putExtra(EXTRA_FILENAME, filename);
                                bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(bintent);
                            }
                        } else {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed or was
                            // cancelled without throwing.
                            bintent.putExtra(EXTRA_STATUS, status.name());
                            bintent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(bintent);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename extra is null or empty; no file is opened.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


                // Expand the loaded playlist with tracks from resources.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String playlistId = "";
                boolean requestedSave = false;
                // Expansion works on the playlist held at this moment; with none loaded it reports
                // ERROR_EXPANDING with no id and stops.
                Playlist origPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (origPlaylist != null) {
                    playlistId = origPlaylist.id;
                    // Each resource id is 0 when its extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String requestedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which also passes this test, so a save can
                    // still be requested; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(requestedFilename)) {
                        requestedSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the original id and name, and the lines below
                        // copy its description, image URL, author and link.
                        playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id,
                                                                        origPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = origPlaylist.description;
                            playlistExpander.imageUrl = origPlaylist.imageUrl;
                            playlistExpander.author = origPlaylist.author;
                            playlistExpander.link = origPlaylist.link;

                            // Tracks from the four string arrays are added to the builder, and
                            // build produces the expanded playlist.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Builder cancellation is checked before the result, so a cancelled expansion is
                // reported as such even if a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(origPlaylist);
                    if (expandedPlaylist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the stored one before the broadcast, so a
                        // later save writes the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(bintent);
                    }

                    if (requestedSave) {
                        // The filename is read from the intent again here; the earlier copy was
                        // local to the branch above.
                        String requestedFilename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(expandedPlaylist, requestedFilename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }


            // Save Playlist.
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted here before the filename is read; savePlaylist sets it again
                // once its input checks pass.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last load, expand or setLoadedPlaylist left in the
                // static field.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy with an
     * earlier intent. It sets the flag and cancels any loader and expander, then stops the
     * service. The cancel intent still goes to the superclass, so it is queued and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
