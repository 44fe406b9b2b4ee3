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
 * PlaylistManager is an IntentService that loads, expands and saves playlists in the background and reports the results to listeners through
 * local broadcasts.
 */
public class Podcast_1586896213_77dae62628_PlaylistManager extends IntentService {
    /** Current playlist being shared between activity and AudioService */
    private static Playlist currentPlaylist;

    /** PlaylistLoader instance for loading and saving playlists */
    private volatile Playlist.PlaylistLoader loader;

    /** PlaylistBuilder instance for expanding playlists */
    private volatile Playlist.PlaylistBuilder expander;

    /** Cancellation flag for loading */
    private volatile boolean cancelled;

    /** LoadStatus for determining when loading or expansion is in progress */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Prefix for all actions associated with the PlaylistManager service.
     */
    private static final String ACTION_PREFIX = "socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.";

    /**
     * Prefix for all extras associated with the PlaylistManager service.
     */
    private static final String EXTRA_PREFIX = "socrates.quotes.dubapps.PlaylistManager.extra.";

    /**
     * Name of the shared preferences holding the load status.
     */
    private static final String PREFS_NAME = "socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager";

    /**
     * Action for loading a playlist file. Loaded playlist will be broadcast to activities listening for {@link Podcast_1586896213_77dae62628_PlaylistManager#PLAYLIST_LOADED}.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action for expanding the current playlist according to the arrays passed as intent extras:
     * <ul>
     * <li>{@link Podcast_1586896213_77dae62628_PlaylistManager#EXTRA_FILES_RES_ID}
     * <li>{@link Podcast_1586896213_77dae62628_PlaylistManager#EXTRA_TITLES_RES_ID}
     * <li>{@link Podcast_1586896213_77dae62628_PlaylistManager#EXTRA_DESCRIPTIONS_RES_ID}
     * <li>{@link Podcast_1586896213_77dae62628_PlaylistManager#EXTRA_TRACK_TYPES_RES_ID}
     * </ul>
     * <p>
     * The expanded playlist will be broadcast to activities listening for {@link Podcast_1586896213_77dae62628_PlaylistManager#PLAYLIST_EXPANDED}.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action for processing a cancel request
     * 
     * @see Playlist.PlaylistBuilder#cancel()
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Action for saving the current playlist. This is accomplished by first creating a PlaylistLoader instance with the currentPlaylist passed as a constructor argument, and then invoking
     * the {@link Playlist.PlaylistLoader#save(android.content.Context, String)} method to write the playlist contents to the specified file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Filename extra sent with the {@link Podcast_1586896213_77dae62628_PlaylistManager#ACTION_LOAD} and {@link Podcast_1586896213_77dae62628_PlaylistManager#ACTION_SAVE} actions.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** Extra specifying the max age in milliseconds of a saved playlist */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** Extra specifying the the constant array res id passed when expanding a playlist */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /** Extra specifying the the constant array res id passed when expanding a playlist */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /** Extra specifying the the constant array res id passed when expanding a playlist */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /** Extra specifying the the constant array res id passed when expanding a playlist */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** Extra specifying the the playlist ID returned to the broadcast receiver */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** Extra specifying the the LoadStatus returned to the broadcast receiver */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /** Extra specifying whether the expanded playlist should be saved to the filename also passed. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Default max age in milliseconds (24 hours) of a saved playlist when no max age is passed with the load request.
     */
    private static final int MAX_AGE_MILLISECS = 86400000;

    /**
     * Broadcast action for notification to receiver when a playlist has been saved successfully
     * 
     * @see #EXTRA_FILENAME
     */
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action for notification to receiver when a playlist has been loaded successfully and parsed into a Playlist instance
     * 
     * @see #EXTRA_PLAYLIST_ID
     * @see #EXTRA_FILENAME
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action for notification to receiver when a playlist has not been loaded, for example because it was not found or was out of date
     * 
     * @see #EXTRA_STATUS
     * @see #EXTRA_FILENAME
     */
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action for notification to receiver when the playlist has been expanded */
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action for notification to receiver when an error was encountered */
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** Update broadcaster for completion */
    private LocalBroadcastManager broadcastManager;

    /**
     * Default constructor.
     */
    public Podcast_1586896213_77dae62628_PlaylistManager() {
        super("Podcast_1586896213_77dae62628_PlaylistManager");
    }

    /**
     * Returns an intent object used to start the PlaylistManager service with the {@link Podcast_1586896213_77dae62628_PlaylistManager#ACTION_LOAD} action and the specified filename.
     * 
     * @param context
     *            the context to use when creating the intent
     * @param filename
     *            the name of the playlist file
     * @return the intent object to start the service
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Podcast_1586896213_77dae62628_PlaylistManager.ACTION_LOAD, null, context, Podcast_1586896213_77dae62628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a playlist loaded through this intent is
        // accepted however old it is. The 24 hour default applies only to load intents that omit
        // this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @see Podcast_1586896213_77dae62628_PlaylistManager#ACTION_PREFIX
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads the specified playlist file.
     * <p>
     * If a max age is given and the saved playlist is older than that, the playlist is not loaded and the status is set to {@link LoadStatus#STALE}.
     * 
     * @param filename
     *            the name of the playlist file
     * @param maxAgeMillisecs
     *            max time period that a saved playlist will be consider valid
     * @return the playlist that was loaded, or null if loading failed
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        final long now = System.currentTimeMillis();
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                this.loader.open(this, filename);

                // A cancelled or failed load sets no status here, so the status stays LOADING and
                // null is returned.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age of the saved playlist in milliseconds, measured against the time taken
                    // before loading started.
                    final long lastModified = now - this.loader.timestamp;

                    // A max age of zero or less disables the age check. A negative age means the
                    // saved timestamp is later than now, and it is treated as stale. Example: now
                    // 100000 and timestamp 40000 give an age of 60000, which is fresh for a max
                    // age of 86400000 but stale for 50000.
                    if ((maxAgeMillisecs > 0) && ((lastModified < 0) || (lastModified > maxAgeMillisecs))) {
                        // saved playlist is too old.
                        setStatus(LoadStatus.STALE);
                    }
                    else {
                            playlist = this.loader.read(this);
                        setStatus(LoadStatus.FRESH);

                        // Hand the loaded playlist to the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the LoadStatus for the current context
     * 
     * @param context
     *            the ContextWrapper
     * @return the current status
     */
    static LoadStatus readStatus(final ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Reads the same preferences file and "STATUS" key that setStatus writes. This lets
        // activities query the state without binding to the service.
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS")) {
            // The stored string must be the name of a LoadStatus constant. valueOf throws
            // IllegalArgumentException for any other value, so renaming a constant breaks values
            // already saved.
            status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Notifies listeners when a playlist has been saved successfully.
     * 
     * @param filename
     *            the name of the playlist file
     */
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Podcast_1586896213_77dae62628_PlaylistManager.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast_1586896213_77dae62628_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies listeners when an error has been encountered
     * 
     * @param filename
     *            the name of the playlist file
     * @param playlistId
     *            the ID of the playlist
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Podcast_1586896213_77dae62628_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers set the specific error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(Podcast_1586896213_77dae62628_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(Podcast_1586896213_77dae62628_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the playlist load status to preferences
     * 
     * @param key
     *            the preference key
     * @param status
     *            the LoadStatus instance
     */
    private void saveStatus(final String key, final LoadStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(Podcast_1586896213_77dae62628_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sets the current playlist instance returned via {@link #getCurrentPlaylist()}
     * 
     * @param playlist
     *            the playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The field is static, so the playlist set here is shared by every component in the
        // process and outlives this service instance.
        Podcast_1586896213_77dae62628_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified filename.
     * 
     * @see Playlist.PlaylistLoader#save(android.content.Context, String)
     * @see #broadcastSaved(String)
     * @see #broadcastError(String, String)
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // with an ERROR broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps the success path from falling through to the error status
                // below. An IOException does fall through.
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }

        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets (and saves) the current status
     * 
     * @param status
     *            the LoadStatus instance
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns the current playlist instance
     * 
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether playlist expansion is in progress
     * 
     * @param context
     *            the ContextWrapper
     * @return true if the saved status is EXPANDING
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    /**
     * Returns whether playlist loading or expansion was in progress
     * 
     * @param context
     *            the ContextWrapper
     * @return true if the saved status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    /**
     * Returns whether playlist saving or expansion was in progress
     * 
     * @param context
     *            the ContextWrapper
     * @return true if the saved status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only load work is marked cancelled when the
        // service is destroyed.
        if ((this.status != LoadStatus.SAVING) && (loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions passed from the Activity UI
     * 
     * @param intent
     *            the intent specifying the action
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before any validation so that isLoadingOrExpanding reports the load to other
                // components while this worker runs.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // Load a playlist
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked before the null result. A cancelled load therefore
                // reports ERROR with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED, even if
                // loadPlaylist returned a playlist.
                if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers calling getCurrentPlaylist see
                    // the newly loaded playlist.
                    Podcast_1586896213_77dae62628_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expand the playlist
                final Playlist playlist = Podcast_1586896213_77dae62628_PlaylistManager.currentPlaylist;

                // Expansion works on the playlist published by an earlier load, so a load must
                // have completed first.
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                // All four array resource IDs must be supplied. 0 is not a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check. With the flag set, the save is then
                // attempted and savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist generatedPlaylist = null;

                if (this.cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = this.getResources();

                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            generatedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder's own cancelled state decides the outcome after building, because a
                // cancel from onStartCommand can arrive while addTracks or build is running.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (generatedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (generatedPlaylist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers reading getCurrentPlaylist
                        // get the expanded playlist.
                        Podcast_1586896213_77dae62628_PlaylistManager.currentPlaylist = generatedPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, generatedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }

                    // The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING. A
                    // PLAYLIST_SAVED or ERROR broadcast follows the PLAYLIST_EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(generatedPlaylist, filename);
                        return;
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared currentPlaylist. If no playlist has been loaded or expanded
                // yet, this ends in ERROR_SAVING.
                savePlaylist(Podcast_1586896213_77dae62628_PlaylistManager.currentPlaylist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Cancel the intent service requests and complete the current operation in progress
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Written on the main thread and read on the worker thread, hence volatile.
                // Nothing in this class sets it back to false, so later requests handled by the
                // same service instance also see the cancellation.
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
