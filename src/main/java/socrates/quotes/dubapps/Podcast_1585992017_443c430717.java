/*
 * Shows a podcast's episode list and drives playback of it through a bound audio service, with a
 * second bound service that downloads, caches and tracks the status of episode files. onCreate
 * gets the playlist straight from resource arrays, or asks a playlist-manager service to load a
 * saved JSON file or expand the list. That result comes back as a local broadcast, which replaces
 * the playlist field, merges it into the audio service and refreshes the RecyclerView adapter.
 * onStart binds both services and registers four local receivers, and onStop undoes all of that,
 * so audioService and audioCacheService can be null when handlers run and are tested first. A
 * background CacheSyncTask reconciles cache entries with files on disk and with the player state.
 * Menu and button handlers send play, pause, stop, download, delete, share, track-info and
 * ringtone requests, the ringtone ones through a chain of write-settings and storage permission
 * prompts.
 */
package socrates.quotes.dubapps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1585992017_443c430717 extends AndromoActivity
        implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener,
        EpisodeAdapter.EpisodeContextListener {

    // parent activity

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // CONSTANTS

    public static final String FILENAME_PLAYLIST = "Podcast_1585992017_443c430717_playlist.json";
    /**
     * Per-screen cache index that the cache service merges on top of the shared "audio_cache.dat"
     * when it connects, or when onStart runs while it is bound. A LOADED broadcast naming either
     * file triggers a cache sync and a list refresh.
     */
    public static final String FILENAME_AUDIO_CACHE = "Podcast_1585992017_443c430717_cache.dat";

    /**
     * Ids for the managed-dialog calls: showDialog builds a dialog through onCreateDialog and
     * fills it through onPrepareDialog, and removeDialog discards the cached instance so the next
     * show rebuilds it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone action that was waiting on that permission.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;

    /**
     * Context-menu group ids, where each entry's item id is the list position. The three SET_AS
     * ids also serve as runtime-permission request codes, which is how onRequestPermissionsResult
     * tells ringtone, notification and alarm apart.
     */
    private static final int GROUP_ID_SET_AS_RINGTONE = 1;
    private static final int GROUP_ID_SET_AS_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_AS_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_GET_TRACK_INFO = 6;

    /**
     * Group ids for download and transport entries, added by onCreateEpisodeContextMenu and
     * dispatched by onContextItemSelected with the row position as item id.
     */
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_STREAM = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_DELETE = 19;

    private static final int SAVED_SEEK_POSITION_NOT_SET = -536870913;

    /**
     * SharedPreferences file that setRepeatMode writes the repeat mode into, stored as the enum
     * constant's name under PREF_REPEAT_MODE.
     */
    private static final String PREFS_NAME = "socrates.quotes.dubapps.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Gates the Download and Download-and-play context entries; as a static boolean with no
     * initializer it starts false, which leaves those entries out of the menu.
     */
    private static boolean downloadAndPlayEnabled;

    // fields

    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; binding completes
     * asynchronously after onStart, so callers test it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheStarting is set when bindService is issued and audioCacheBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * because a binding that has not yet connected still has to be released.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running CacheSyncTask, replaced by startCacheSync and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track-info dialog contents plus its scroll offset. They are filled by setTrackInfo or a
     * metadata callback, read by onPrepareDialog, and carried through recreation by
     * onSaveInstanceState and onCreate; a null or empty string hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to start the lookup;
     * a non-null value saved in instance state makes onCreate treat track info as still showing.
     */
    AudioItem pendingAudioItem;
    /**
     * Lookup task in flight, kept so dialog cancellation and onDestroy can cancel it.
     */
    TrackInfoLoadTask pendingTrackTask;
    /**
     * URI of the last live stream whose metadata lookup came back empty; isNewBadHtml skips a
     * fresh lookup for that same URI. It is volatile so a write from a load-task callback is
     * visible on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track lists can be expanded by the playlist manager. It decides between
     * loading a saved file and building the list directly, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the audio service are present; set to
     * false in onCreate and consumed by refreshAdapter or onServiceConnected.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the toolbar refresh entry, null until the menu is built or when
     * needRefreshAction is false. refreshSpinning means a spinner start is waiting for that entry
     * to exist, not that a spinner is running; showRefreshAction sets it only when the entry was
     * absent.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Current playlist. Playlist-manager broadcasts replace it wholesale, and it becomes the very
     * object the audio service holds when onServiceConnected adopts the service's copy, so index
     * changes are then seen by both.
     */
    private Playlist playlist;
    private AudioCacheOperations cacheStatusProvider;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private int toolbarSwatch;
    /**
     * -1 until onCreate fills it from AppUtils.getThemeIndex; later passed to AppUtils.getAppName
     * for share text.
     */
    int appNameResId = -1;
    /**
     * Remember which ringtone action and row are waiting on a permission dialog, a runtime
     * permission result or the settings screen; -1 in both means nothing is pending. The dialogs,
     * the permission result and the settings result reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Reused by setRepeatMode so quick repeated taps replace the visible text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    private int savedSeekPosition = SAVED_SEEK_POSITION_NOT_SET;
    private int savedSeekTarget = SAVED_SEEK_POSITION_NOT_SET;
    /**
     * serviceBound tracks the live connection. playerStarting is set as soon as bindService is
     * called, so onStart does not bind again and onStop unbinds a binding that has not connected
     * yet.
     */
    private boolean serviceBound = false;
    private boolean playerStarting = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean timeTextVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by whichever of refreshAdapter and onServiceConnected first has both playlist and
     * service.
     */
    private int autoPlayTrack = -1;

	/*
     * begin service interaction
	 */

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Casting the IBinder to ServiceBinder requires the service to run in this process;
            // its serviceReference yields the AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            isDebugEnabled();

            // Without a playlist there is nothing to reconcile yet; the later playlist-manager
            // broadcast does it through mergeWithServicePlaylist.
            if (playlist != null && audioService != null) {
                // get current playlist from audio service
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // if the playlist is not empty, use it as current playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps the current index and state shared.
                        // If the service holds a different non-empty playlist, nothing is handed
                        // over and playback of that list is left alone.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(isCacheEnabled());
                        isCacheEnabled();
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // if the playlist is empty, give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(isCacheEnabled());
                }
                isCacheEnabled();

                // Now that the player state is known, the cache sync can mark the current item as
                // playing, streaming or paused.
                startCacheSync();

                // Auto-play starts only when the player is stopped or is paused on another
                // playlist, so an episode of this list that is already playing or paused is not
                // restarted. Example: launched with AutoPlayTrack 3 while track 1 of this list
                // plays, nothing restarts and autoPlayTrack drops to -1.
                if (autoPlayTrack >= 0) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // entry now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            // The cache index files are merged before anything reads cache status; then the
            // adapter gets this service as its status provider and a sync rechecks files.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge(FILENAME_AUDIO_CACHE);
            isCacheEnabled();
            // Cache use is switched on in the player only when the player holds this screen's
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheProvider(audioCacheService);

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The adapter loses its provider so rows stop querying a service that is gone;
            // audioCacheService itself is cleared later in onStop.
            audioCacheBound = false;
            cacheStatusProvider = null;
            isCacheEnabled();
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheProvider(null);
        }

    };

    // toggles the visibility of the current time text
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The flag names what this run applies, visible when true, and then flips, so
            // successive runs alternate the time text on and off.
            if (timeCurrentView != null) {
                if (timeTextVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    // updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every second through the seek bar while the player reports
            // playing and stops once it does not; a position of -1 means no position and shows
            // 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1585992017_443c430717.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /*
     * end service interaction
     */

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    private static boolean isPlaylistLoggingEnabled() {
        return false;
    }

    /**
     * Constant true; its value reaches the player through setUseCache in onServiceConnected.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Turns a millisecond position into display text via Formatter.formatMillis, for both the
     * once-a-second updater and position broadcasts.
     */
    private static String formatTime(int millis) {
        return Formatter.formatMillis(millis);
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Each call cancels the previous task, starts a new one and keeps it in cacheSyncTask; onStop
     * cancels that one. It is called from both service connections and whenever cache data is loaded, so
     * it runs with whichever services are bound at the time.
     */
    private void startCacheSync() {
        // cancel(false) does not interrupt the worker thread; the loop sees isCancelled() at the
        // next row, and AsyncTask then calls onCancelled instead of onPostExecute, so a stale
        // result does not refresh the list.
        if (cacheSyncTask != null) cacheSyncTask.cancel(false);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute(new Void[0]);
    }

    /**
     * False without a cache service or with an empty name. Otherwise it checks the path the
     * cache service gives for that name.
     */
    private static boolean fileExists(AudioCacheService cache, String fileName) {
        return cache != null
                && fileName != null
                && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Flag 0 makes getService hand back an existing PendingIntent whose Intent and request code
     * match, keeping its old extras; callers pass a fresh IdGenerator id so this track index and
     * title take effect.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Describes a play request to AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix, the title when non-empty, and a nested
     * PendingIntent that starts a load of FILENAME_PLAYLIST through the playlist manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1585992017_443c430717_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("socrates.quotes.dubapps.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1585992017_443c430717_PlaylistManager.newLoadIntent(context, FILENAME_PLAYLIST);
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

	/*
	 * begin broadcast receivers
	 */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            // Dispatches on the action; the filter built in onStart registers exactly these seven
            // actions.
            String action = intent.getAction();

            if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // status changed on cached item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A status change can touch any row, so the whole list rebinds rather than one
                // position.
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // download completed
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                // cached item was deleted
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // indexOfUri gives -1 for URIs outside this playlist, so deletions of other
                    // screens' files stay silent.
                    int position = playlist.indexOfUri(fromUri);
                    if (position != -1) {
                        Toast.makeText(Podcast_1585992017_443c430717.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                // cache data was loaded from disk
                String filename = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
                // Either index name counts, since the shared file and this screen's file can both
                // change which entries exist; the sync reruns against the fresh data before the
                // list redraws.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals(FILENAME_AUDIO_CACHE)) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                // download canceled
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                // error
                String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                // Null or empty messages are dropped rather than shown as a blank toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1585992017_443c430717.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Player broadcasts about a different playlist return here, so another list's position
            // or errors do not reach this screen's seek bar and title.
            if (!isPlayingThisPlaylist()) return;

            if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                // playback state changed
                intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
                intent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                // playback position changed
                if (seekBar != null) {
                    // A missing extra reads as 0, which moves the bar to the start and shows the
                    // zero time.
                    int seekPosition = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    isDebugEnabled();
                }
            } else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text changed
                isNowPlayingTextShown();
            } else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action)) {
                // error
                String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // showStatusText also stores the text so onSaveInstanceState can restore it
                    // after recreation.
                    showStatusText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playlist loaded from disk
                boolean keepPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current repeat and shuffle modes are carried over, since the loaded list
                // replaces the object that held them.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast_1585992017_443c430717_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeWithServicePlaylist moves the player's current index and state onto the
                    // loaded list and hands it to the service; refreshAdapter then rebinds rows
                    // and may trigger a pending auto-play.
                    mergeWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the merged list back through the manager; the EXPANDED branch below
                    // skips this because the expand request already asked for saving.
                    savePlaylist();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistLoggingEnabled();
                    isDebugEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // playlist was either not yet expanded or cannot be read
                expandPlaylist();
            } else if ("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // playlist has been successfully expanded
                boolean keepPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast_1585992017_443c430717_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no playlist came back.
                hideRefreshAction();
            } else if ("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // playlist was saved
            } else if ("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // error
                String status = intent.getStringExtra("socrates.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a LoadStatus
                    // constant.
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        // Only an expansion failure stops the spinner; other statuses leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone was successfully set on device
            } else if ("socrates.quotes.dubapps.SetRingtoneService.ERROR".equals(action)) {
                // some error occurred
            }
        }

    }

	/*
	 * end broadcast receivers
	 */

    private boolean isPlayingThisPlaylist() {
        // False while the player is unbound or no playlist exists; prev/next and the player
        // receiver branch on it.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // hands the loaded playlist to the audio service, keeping the service's current track and state
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a player or a new list. When the player has no playlist yet, the
        // new one is simply handed over with the player type set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.emptyPlaylist();
                // If the player's list is not equal to the current field (callers have already set
                // that to newPlaylist), the current track is located again. A player on an
                // unrelated playlist returns here with no hand-over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's index is trusted only if it still points at the item the player
                    // is on; otherwise that item is found in the new list by identity, then by
                    // URI. Example: player index -1 but current item X, which sits at row 2 of the
                    // new list, gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so context menus built from playlist.state match
                // the player.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean hasPhoneService() {
        // Counts a device as phoneless only when TelephonyManager reports PHONE_TYPE_NONE; a null
        // manager is treated as having a phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage yields false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Display name of a RingtoneManager type for toasts. Other values throw; the callers in this
     * class pass only the three ring types.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * itemId is the row position. Checks run in order: mounted storage, a playlist, a valid row, a
     * non-live item, and for TYPE_RINGTONE a phone; the first failing check shows its toast and
     * stops. Success hands the work to SetRingtoneService, whose outcome is broadcast back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemId, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) audioItem = playlist.getItem(itemId);
                if (audioItem != null) {

                    // unable to set live stream as ringtone
                    if (audioItem.type.isLiveStream()) {
                        String typename = ringtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typename);
                        Toast.makeText(Podcast_1585992017_443c430717.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // on devices without a phone, unable to set ringtone
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Reached only for TYPE_RINGTONE; notification and alarm sounds still pass
                        // on phoneless devices.
                        Toast.makeText(Podcast_1585992017_443c430717.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Podcast_1585992017_443c430717.this, SetRingtoneService.class);
                    intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Podcast_1585992017_443c430717.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast_1585992017_443c430717.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typename = ringtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typename);
            Toast.makeText(Podcast_1585992017_443c430717.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending pair is stored first because the rationale dialog and the permission callback
     * run later and read it. If access is already granted, the action runs at once; if the user
     * denied it before, a rationale dialog asks first; otherwise the system prompt opens with
     * requestCode, which is the context-menu group id.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons (see showPermissionDialog), so
                                // the button id tells them apart; only the positive button keeps
                                // the pending pair for onRequestPermissionsResult.
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, the same value the
                                        // method received.
                                        ActivityCompat.requestPermissions(Podcast_1585992017_443c430717.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Group ids map to RingtoneManager types here and in onRequestPermissionsResult; other
            // codes do nothing.
            switch (requestCode) {
                case GROUP_ID_SET_AS_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_ID_SET_AS_NOTIFICATION:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ID_SET_AS_ALARM:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Shows its dialog first. On OK the system write-settings screen opens for this package and
     * onActivityResult picks up the still-pending pair; Cancel or dismissal clears it.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:socrates.quotes.dubapps"));
                                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Passes positiveListener to both buttons, so that listener must branch on which;
     * cancelListener covers dismissal without a button, such as back.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier releases grant the settings
        // permission at install, so the result is true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the ringtone group ids passed in ensureStoragePermission. One
        // permission is requested, so grantResults[0] decides; an empty array, as for an
        // interrupted request, does nothing. The pending pair is cleared on every path.
        switch (requestCode) {
            case GROUP_ID_SET_AS_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_ID_SET_AS_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ID_SET_AS_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen: if writing is now allowed, the remembered action
        // moves on to the storage check, which clears the pair itself; otherwise the pair is
        // dropped.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests a rebuild of the list from the four resource arrays. The manager's current playlist
     * is first set to an empty shell carrying folder, source, modes and the detail activity name,
     * and the result is saved to FILENAME_PLAYLIST after expanding. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1585992017_443c430717_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast_1585992017_443c430717.this);
        builder.folder = "Podcast_1585992017_443c430717/podcast_playlist_6";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1585992017_443c430717_Episode";
        Podcast_1585992017_443c430717_PlaylistManager.setCurrentPlaylist(builder.build());
        svcIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585992017_443c430717_track_files);
        svcIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585992017_443c430717_track_titles);
        svcIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585992017_443c430717_track_descriptions);
        svcIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585992017_443c430717_track_types);
        svcIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        svcIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        showRefreshAction();
    }

    /**
     * maxAgeMillis goes to the manager unchanged; onCreate and onRestart pass 86,400,000 (24
     * hours), and onCreate passes 0 when track info is being restored. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svcIntent = new Intent("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1585992017_443c430717_PlaylistManager.class);
        svcIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        svcIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    private void savePlaylist() {
        Intent svcIntent = new Intent("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1585992017_443c430717_PlaylistManager.class);
        svcIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // The playlist travels through the manager's static setter, not the intent, and is set
        // before startService because the service handles the request later.
        Podcast_1585992017_443c430717_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context listener, and
     * afterwards swaps in the current playlist. A null cache service is not passed on here, so the
     * provider is cleared only by the disconnect callback and onStop.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new EpisodeAdapter(this,
                    this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1585992017_443c430717);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) adapter.setCacheProvider(audioCacheService);
            }
        }

        // Scrolls to the row stored by saveScrollPosition, which onPause and the refresh action
        // write.
        restoreScrollPosition();

        // start playback if requested
        if (playlist == null || audioService == null) return;
        // Same auto-play rule as onServiceConnected; whichever of the two first sees both playlist
        // and player consumes the request, and either branch ends with autoPlayPending reset.
        if (autoPlayTrack >= 0) {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isThisPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Raw AsyncTask whose background pass compares cache entries with the playlist, the files on
     * disk and the player, and returns a Boolean telling whether an entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updated = false;
            // Snapshot of the field, which onStop sets to null on the UI thread while this loop
            // may still be running.
            final AudioCacheService audioCacheService = Podcast_1585992017_443c430717.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // When NetworkChecker.canUseCache() is false, every file check below counts as
                // absent, so finished entries are unmarked and downloaded ones reset to NONE.
                // Queued downloads start only when downloads are allowed.
                boolean allowStreaming = NetworkChecker.canUseCache();
                boolean allowDownloads = NetworkChecker.isDownloadAllowed();

                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.empty(), so no row is
                    // treated as current.
                    AudioItem currentItem = isThisPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Checked once per row so a cancel stops the pass between items.
                        if (isCancelled()) break;

                        // check playlist item
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String filePath = item.uri;
                        boolean isCurrentItem = item.isSameItem(currentItem);

                        // if item is in cache, check its status
                        if (audioCacheService.hasItem(filePath)) {
                            CacheItem ci = audioCacheService.getCacheItem(filePath);
                            // Finished entries lose that mark when their file is gone or the check
                            // above is turned off.
                            if (ci.finished) {    // item is streamed
                                boolean fileExists = (allowStreaming && fileExists(audioCacheService, ci.fileName));
                                if (!fileExists) {
                                    audioCacheService.setFinished(filePath, false);
                                    updated = true;
                                }
                            } else {    // item is downloaded
                                // A DOWNLOADED entry becomes finished if its file exists, or else
                                // its status resets to NONE; both count as a change.
                                if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = (allowStreaming && fileExists(audioCacheService, ci.fileName));
                                    if (fileExists) {
                                        audioCacheService.setFinished(filePath, true);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                            }

                            CacheItem.Status status = ci.status;
                            // Queued remote, non-live items are submitted to the cache service;
                            // live streams are skipped.
                            if (allowDownloads && status == CacheItem.Status.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                // if item is currently playing or streaming, and it is not the current item
                                // or playlist, then set its status to STOPPED
                                if (!isThisPlaylist || !isCurrentItem) {
                                    audioCacheService.setStatus(filePath, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // if this playlist is playing and this is the current item,
                        // set the correct playing status
                        if (isThisPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(filePath, CacheItem.Status.STREAMING);
                                } else {
                                    audioCacheService.setStatus(filePath, CacheItem.Status.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(filePath, CacheItem.Status.PAUSED);
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a player only the file checks run, and playing marks are left as
                    // they are.
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;

                        // check playlist item
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String filePath = item.uri;

                        // if item is in cache, check its status
                        if (audioCacheService.hasItem(filePath)) {
                            CacheItem ci = audioCacheService.getCacheItem(filePath);
                            if (ci.finished) {    // item is streamed
                                boolean fileExists = (allowStreaming && fileExists(audioCacheService, ci.fileName));
                                if (!fileExists) {
                                    audioCacheService.setFinished(filePath, false);
                                    updated = true;
                                }
                            } else {    // item is downloaded
                                if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = (allowStreaming && fileExists(audioCacheService, ci.fileName));
                                    if (fileExists) {
                                        audioCacheService.setFinished(filePath, true);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the pass changed an entry, the task was not cancelled and
            // the RecyclerView still exists.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getCurrentRepeatMode() {
        return Playlist.RepeatMode.OFF;
	}

    private void restoreScrollPosition() {
        // Activity-private preferences; without a saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(savedIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0. The
            // player state and current track are saved alongside, and commit writes synchronously,
            // so the values are on disk before the method returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the row current in this playlist, then starts the player on it. Nothing is sent unless
     * the adapter returns an item for that index and the player is bound. A cache bookmark of 0 or
     * more is sent as SEEK_TO so playback resumes there; a negative value sends no seek.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            // The action string comes from the service object and the intent targets its class, so
            // the request reaches the bound service's own class.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Podcast_1585992017_443c430717.this,
                    audioService.getClass());
            intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int lastBookmark = audioCacheService.getProgress(audioItem.uri);
                if (lastBookmark >= 0) {
                    intent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", lastBookmark);
                }
            }
            startService(intent);

            // Dropped so showStatusText looks the view up again.
            titleView = null;

            // If the connection has not arrived yet, the activity binds with the play intent and
            // marks the binding as started so onStop releases it.
            if (!serviceBound) {
                playerStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void showStatusText(String text) {
        // Stored for onSaveInstanceState; the title view is looked up lazily and may be absent
        // from the layout.
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public final void onEpisodeClick(int episodeIndex) {
        // Negative positions are ignored. The detail screen receives the row index, the playlist
        // goes through the manager's static setter rather than the intent, and the start is handed
        // to AdManager.showInterstitial wrapped in an ActivityStarter.
        if (episodeIndex < 0) return;
        Intent intent = new Intent(Podcast_1585992017_443c430717.this, Podcast_1585992017_443c430717_Episode.class);
        // Reuses a detail screen already in this task, clearing the activities above it, instead
        // of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);
        Podcast_1585992017_443c430717_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(Podcast_1585992017_443c430717.this,
                new ActivityStarter(Podcast_1585992017_443c430717.this, intent));
    }

    /**
     * Each entry carries the row position as item id and the action's group id;
     * onContextItemSelected decodes both. Without a bound cache service only Share can appear.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote, non-local, uncached items get download and stream choices; local or
                // cached items get play, delete and the rest in the else branch.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isCached(item.uri)) {
                    // downloadable item

                    if (downloadAndPlayEnabled) {
                        String filePath = item.uri;
                        boolean canQueue = false;
                        if (audioCacheService != null) {
                            CacheItem.Status status = audioCacheService.getStatus(filePath);
                            // Download is offered unless the item is already queued, downloading,
                            // downloaded or playing; Download-and-play is also dropped while it
                            // streams.
                            canQueue = (status != CacheItem.Status.QUEUED &&
                                    status != CacheItem.Status.DOWNLOADING &&
                                    status != CacheItem.Status.DOWNLOADED &&
                                    status != CacheItem.Status.PLAYING);
                        }
                        if (canQueue) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
                                menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String filePath = item.uri;
                    boolean isDownloading = (audioCacheService != null) &&
                            audioCacheService.getStatus(filePath) == CacheItem.Status.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    filePath = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.Status status = audioCacheService.getStatus(filePath);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = (status != CacheItem.Status.STREAMING &&
                                status != CacheItem.Status.DOWNLOADING &&
                                status != CacheItem.Status.DOWNLOADED &&
                                status != CacheItem.Status.PLAYING);
                    }
                    if (canStream) {
                        menu.add(GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Current means the player holds this list and the row is its current index.
                    // Pause needs it playing, Stop needs playing or paused, and Rewind needs a
                    // position above 0, or for other rows a saved cache progress above 0.
                    boolean isCurrentFile = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position));
                    if (isCurrentFile && audioService.isPlaying()) {
                        menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentFile && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Here the state comes from playlist.state. Example: a cached row that is
                    // current while Playing gets Pause, Stop, Rewind when the position is past 0,
                    // and Delete, but not Play.
                    boolean isCurrentFile = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position));
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentFile || state != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentFile) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row when enabled, with or without a cache service.
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position; -1 means the entry was not built by this activity,
        // so the superclass handles it.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        // A play PendingIntent with a fresh request code goes to the cache service
                        // as the auto-play intent of the download; with the service unbound the
                        // same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                        final int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this,
                                playlist, position, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
                                intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1585992017_443c430717");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        // Uses the bound service directly, or when unbound starts
                        // AudioCacheService with a DOWNLOAD intent and auto-play off.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; when it is unbound the selection does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and Play share playTrack, which turns cache use on in the player.
            case GROUP_ID_STREAM:
            case GROUP_ID_PLAY:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1585992017_443c430717");
                break;
            case GROUP_ID_PAUSE:
                // Pause and Stop act only on the player's current row of this list, so entries
                // from a menu built before the state changed fall through silently.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Podcast_1585992017_443c430717.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_ID_STOP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Podcast_1585992017_443c430717.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_ID_REWIND:
                // The player's current row seeks to 0 and loses its saved progress; another row
                // only loses its saved progress, which needs the cache service. The list redraws
                // when either happened.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean isCurrentFile = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(position)));
                    if (isCurrentFile) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case GROUP_ID_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_ID_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored first because showDialog leads to onPrepareDialog,
                        // which reads pendingAudioItem to start the lookup.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_ID_SET_AS_RINGTONE:
                // Ringtone entries need write-settings access first, then storage permission; each
                // step can detour through a dialog, and setAsRingtone runs at the end of the
                // chain.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(GROUP_ID_SET_AS_RINGTONE, position);
                    } else {
                        requestSettingsPermission(GROUP_ID_SET_AS_RINGTONE, position);
                    }
                }
                break;
            case GROUP_ID_SET_AS_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(GROUP_ID_SET_AS_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(GROUP_ID_SET_AS_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ID_SET_AS_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(GROUP_ID_SET_AS_ALARM, position);
                    } else {
                        requestSettingsPermission(GROUP_ID_SET_AS_ALARM, position);
                    }
                }
                break;
            case GROUP_ID_SHARE:
                if (shareEnabled) {
                    // Share text comes from buildTrackDescription, with a listening-to line naming
                    // the app when it is empty; an absent playlist or item shows a toast and
                    // starts nothing.
                    String description = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            description = buildTrackDescription(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(Podcast_1585992017_443c430717.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast_1585992017_443c430717.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group reports the selection as consumed.
        return true;
    }

    /**
     * Builds "title (album, artist, date) uri", dropping absent parts, and wraps it in
     * R.string.listening_to. Example: title "Ep 1", artist "Ann", no album or date and uri
     * "ep1.mp3" give "Ep 1 (Ann) ep1.mp3". Without a title only the URI is used, and with neither
     * the wrapped text is empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            // DateParser turns the stored date string into a Date, shown date-only
                            // and abbreviated in the device locale.
                            Date date = DateParser.parse(year);
                            info += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            info += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        info += DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = info + ")";
                }
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * True for a non-null URL that differs from the last stream whose lookup failed, so a repeated
     * request for that stream skips the network and shows basic info.
     */
    private boolean isNewBadHtml(String streamUrl) {
        return (streamUrl != null && !streamUrl.equals(lastBadHtml));
    }

    /**
     * StreamMetadata.empty() is compared by identity, so only that shared instance counts as no
     * data. With data, the title gains the song title after a blank line, and trackInfoShoutcast
     * gets five lines: online or offline from status, listeners, peak, maximum and bitrate.
     * Artist, album and year are cleared so values from an earlier file lookup do not linger.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata te) {
        String shoutcast;
        if (te != null && te != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (te.getSongTitle().length() > 0) ?
                    item.title + newline + newline + te.getSongTitle() :
                    item.title;
            shoutcast = getString((te.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, te.currentListeners, te.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, te.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, te.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, te.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The lookup callback may run off the UI thread, so dialog work is posted to handler. The
     * analytics label reads lastBadHtml, which the stream callback sets before calling this when a
     * lookup fails, so a failed stream reports the Invalid label.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata te) {
        pendingTrackTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, te);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.sendCustomEvent("Podcast", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends a track-info lookup: no task or item is pending any more.
     */
    void clearLoadingState() {
        pendingTrackTask = null;
        pendingAudioItem = null;
    }

    /**
     * The track-info dialog fills itself in onPrepareDialog; a new fill starts at the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * The options menu follows the dialog state.
     */
    void prepareTrackInfoDialog() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Applies the mode to the player and the playlist, persists its name, and shows message
     * through the reused toast; null or empty messages, as from the options menu, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585992017_443c430717_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share becomes a permanent toolbar action with its icon only when shareMenuVisible, otherwise
     * it is removed. The refresh entry is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // save refresh menu item to refreshMenuItem
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * With no menu item yet, refreshSpinning is set so onCreateOptionsMenu starts the spinner
     * later; once the action view is set the flag clears.
     */
    private void showRefreshAction() {
        boolean started;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            started = true;
        } else {
            started = false;
        }
        refreshSpinning = !started;
    }

    private void hideRefreshAction() {
        // Also cancels a spinner start still waiting for the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the player holds this list and the list has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                visible = isCurrentPlaylist && trackIndex != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // done stays true for handled ids; false lets the superclass try the item.
        boolean done = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // The break inside skips the toast; a failed condition falls through to it.
                    if (isCurrentPlaylist && trackIndex != -1) {
                        intent = new Intent(Podcast_1585992017_443c430717.this, Podcast_1585992017_443c430717_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1585992017_443c430717_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(Podcast_1585992017_443c430717.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll row is saved before the rebuild so refreshAdapter can scroll back to
                // it after PLAYLIST_EXPANDED.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1585992017_443c430717");
                Analytics.sendCustomEvent("Podcast", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    done = false;
                }
                break;
            case R.id.share:
                String description = "";
                // An active player's now-playing text is used unless it is the no-track string,
                // followed by the current item's URI; otherwise the playlist's current item is
                // described, and an empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(Podcast_1585992017_443c430717.this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                done = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                done = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                done = false;
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585992017_443c430717_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppUtils.getThemeIndex(this);

        // restore instance state
        boolean isShowingTrackInfo;
        if (savedInstanceState != null) {
            // A saved pendingAudioItem means a lookup was running, which counts as showing track
            // info for the load age chosen below; saved status text is put back on screen.
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) showStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        // handle intent data
        Intent intent = getIntent();
        if (intent != null) {
            // Default -1 means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable list is loaded from its saved file, and a fixed
        // list is built here from resource arrays and shown at once. While the manager is busy,
        // its running job reports through the broadcasts registered in onStart.
        if (!Podcast_1585992017_443c430717_PlaylistManager.isLoadingOrExpanding(Podcast_1585992017_443c430717.this)) {
            playlistExpandable = Playlist.isExpandable(
                    Podcast_1585992017_443c430717.this,
                    R.array.Podcast_1585992017_443c430717_track_types,
                    R.array.Podcast_1585992017_443c430717_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // && binds tighter than ?:, so the max age is 86,400,000 ms (one day) unless
                // either track-info flag is set, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast_1585992017_443c430717.this);
                builder.folder = "Podcast_1585992017_443c430717/podcast_playlist_6";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadFromResources(this,
                        R.array.Podcast_1585992017_443c430717_track_files,
                        R.array.Podcast_1585992017_443c430717_track_titles,
                        R.array.Podcast_1585992017_443c430717_track_descriptions,
                        R.array.Podcast_1585992017_443c430717_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1585992017_443c430717_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags already hold these values; a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        Podcast_1585992017_443c430717.this,
                        R.array.Podcast_1585992017_443c430717_track_types,
                        R.array.Podcast_1585992017_443c430717_track_files);
            }
            if (Podcast_1585992017_443c430717_PlaylistManager.isExpanding(Podcast_1585992017_443c430717.this)) {
                // An expansion in progress shows the spinner, which waits for the menu if needed.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // playerStarting is set before bindService so a repeated onStart before the connection
        // arrives does not bind again. The player is bound here without being started; playTrack
        // and the play button start it.
        if (!serviceBound &&
                !playerStarting) {
            // start service and bind activity to it
            playerStarting = true;
            Intent intent = new Intent("socrates.quotes.dubapps.audio.action.START",
                    null,
                    Podcast_1585992017_443c430717.this,
                    AudioService.class);
            intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound &&
                !audioCacheStarting) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound. When already bound, the
            // index files are merged again instead.
            audioCacheStarting = true;
            Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge(FILENAME_AUDIO_CACHE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts from this process reach
        // them. The null checks keep repeated onStart calls from registering twice, and onStop
        // unregisters and nulls each one.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("socrates.quotes.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("socrates.quotes.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("socrates.quotes.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("socrates.quotes.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload: an EXPANDED status reruns the expansion, SAVED reloads the
        // file with a one-day age, and other statuses leave the list as is.
        if (playlistExpandable) {
            AdManager.reset();
            LoadStatus status = Podcast_1585992017_443c430717_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog interrupts the lookup and discards the dialog so
                // the next show builds a fresh one; with no task stored the dialog just closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the dialog's scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections shows its heading, rule and text only when its string
                // is non-empty; otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the no-title string.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Posted so the restored offset is applied after the new text has been
                            // laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the metadata lookup for pendingAudioItem. Live streams use MediaCallbacks
                // unless the same stream failed last time; assets read an AssetFileDescriptor
                // under the playlist folder; other items use FileInfoTask on the URI.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String streamUrl = audioItem.uri;
                        if (isNewBadHtml(streamUrl)) {
                            pendingAudioItem = audioItem;
                            TrackInfoLoadTask.Listener callback = new TrackInfoLoadTask.Listener() {
                                @Override
                                public void onResult(Object result) {
                                    StreamMetadata te = (StreamMetadata) result;
                                    // A null or empty result records this URI as failed, so the
                                    // next request for it skips the lookup.
                                    if (te == null || te == StreamMetadata.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, te);
                                }
                            };
                            MediaCallbacks task = new MediaCallbacks(callback);
                            pendingTrackTask = task;
                            task.execute(new String[]{streamUrl});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        TrackInfoLoadTask.Listener callback = new TrackInfoLoadTask.Listener() {
                            @Override
                            public void onResult(Object result) {
                                // Falls back to the item title when metadata has none; the fields
                                // are set before the post so onPrepareDialog sees them.
                                TrackMetadata metadata = (TrackMetadata) result;
                                pendingTrackTask = null;
                                pendingAudioItem = null;
                                trackInfoTitle = (metadata != null && metadata.title != null && metadata.title.length() > 0) ?
                                        metadata.title :
                                        audioItem.title;
                                trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                trackInfoYear = (metadata != null) ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTrackTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist.folder;
                                // Joins folder and file name with "/", or uses the bare name when
                                // the folder is empty. Example: folder "a/b" and file "ep.mp3"
                                // open "a/b/ep.mp3".
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                // An unreadable asset still opens the dialog, filled by
                                // setTrackInfo with the item's own title and description.
                                ex.printStackTrace();
                                pendingTrackTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            setTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingTrackTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // closed on the next loop pass and the error goes to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }

                    Analytics.sendCustomEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys mirror those read in onCreate. The scroll offset is read from the live dialog view
        // only while it is showing; otherwise no offset is written.
        if (pendingAudioItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on each pause lets refreshAdapter scroll back after recreation or a refresh.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Podcast_1585992017_443c430717_PlaylistManager.isSavingOrExpanding(Podcast_1585992017_443c430717.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker thread mid-pass.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is valid for a binding that has not connected yet, which is why
        // playerStarting also counts.
        if (serviceBound || playerStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            playerStarting = false;
        }

        // The adapter drops the cache provider before the service reference is released below.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheProvider(null);

        // Requests a save of the cache index while the service reference is still held.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarting) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear references to views so that they can be garbage collected
        titleView = null;
        // showStatusText and setTimeText look their views up again when next needed.
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Interrupts any track-info lookup still running.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarSwatchDark) {
        // -1 means no swatch, so the previous colour is kept.
        if (toolbarSwatch != -1) this.toolbarSwatch = toolbarSwatch;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same container onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int viewId = v.getId();
        // Hands the list to the player and resumes at the playlist's current index, or 0 without a
        // playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Podcast_1585992017_443c430717.this,
                        audioService.getClass());

                final int trackIndex = (playlist != null) ?
                        playlist.getCurrentIndex() :
                        0;
                intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1585992017_443c430717");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        Podcast_1585992017_443c430717.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Podcast_1585992017_443c430717.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With the player on this list, prev and next go to the service; otherwise only the
            // playlist's selection moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        Podcast_1585992017_443c430717.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        Podcast_1585992017_443c430717.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
            // getCurrentRepeatMode, and toasts the new mode.
            Playlist.RepeatMode mode = getCurrentRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

}
