/*
 * Shows one podcast section's episode list and drives playback, downloads and track-info dialogs
 * from it. When the section's resource arrays describe an expandable playlist, the playlist comes
 * from Podcast_1586882151_952e5e6acf_PlaylistManager through intents and local broadcasts: a load
 * of the saved file, an expansion from the arrays when that fails, then a save. Otherwise the
 * playlist is built straight from the arrays. onStart binds the AudioService and AudioCacheService
 * and registers three receivers, and onStop undoes all of it; the shared playlist field is swapped
 * between this screen's instance, the manager's and the player's. A background CacheSyncTask
 * reconciles cache records with files and player state, and track info is loaded behind progress
 * dialog 3 and shown in dialog 2.
 */
package socrates.quotes.dubapps;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The episode list of this section: the playlist (loaded by the playlist manager when the section
 * has feeds, otherwise built from the resource arrays), the player bar, the per-episode context
 * menu and the track-info dialogs 2 and 3.
 */
public class Podcast_1586882151_952e5e6acf extends AndromoActivity
                                  implements EpisodeAdapter.EpisodeClickListener,
                                             EpisodeAdapter.EpisodeContextListener,
                                             View.OnClickListener {

    /**
     * Label sent with the Play and Refresh analytics events.
     */
    private static final String SECTION = "Podcast_1586882151_952e5e6acf";
    /**
     * Saved-playlist file name used for LOAD, EXPAND, SAVE and the nested load intent built in
     * createDownloadAndPlayIntent.
     */
    private static final String PLAYLIST_FILE = "Podcast_1586882151_952e5e6acf_playlist.json";
    /**
     * Section cache file that the cache service merges on connect; it is one of the two file names
     * whose LOADED broadcast triggers a resync.
     */
    private static final String CACHE_FILE = "Podcast_1586882151_952e5e6acf_cache.dat";
    /**
     * Playlist folder; asset tracks are opened at this folder plus "/" plus the item's uri in
     * loadTrackInfo.
     */
    private static final String PLAYLIST_FOLDER = "Podcast_1586882151_952e5e6acf/podcast_playlist_5";
    /**
     * Action prefix for every manager intent and broadcast this screen sends or filters, and for
     * the PLAYLIST_MANAGER_PREFIX extra on play intents.
     */
    private static final String PM_PREFIX = Podcast_1586882151_952e5e6acf_PlaylistManager.getActionPrefix();
    /**
     * Extra-key prefixes: PM_EXTRA for manager intents, EXTRA for player and cache intents, and
     * the two broadcast action prefixes below.
     */
    private static final String PM_EXTRA = "socrates.quotes.dubapps.PlaylistManager.extra.";
    private static final String EXTRA = "socrates.quotes.dubapps.extra.";
    private static final String CACHE_BROADCAST = "socrates.quotes.dubapps.AudioCache.broadcast.";
    private static final String AUDIO_BROADCAST = "socrates.quotes.dubapps.broadcast.";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; it is passed as MAX_AGE_MILLISECS whenever
     * the saved playlist is loaded.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    // Track info: filled by showTrackInfo and the helpers (MetadataLoadListener, AssetErrorTask),
    // shown by dialog 2.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset for dialog 2; refreshTrackInfoView resets it to 0 and onPrepareDialog applies
     * it after layout.
     */
    int trackInfoScrollY;
    /** The last stream whose status page could not be read (set by TrackInfoLoadListener). */
    volatile String lastBadStatusHtml;
    /**
     * Inflated once when dialog 2 is created and read by onPrepareDialog and showTrackInfoSection;
     * it is null until dialog 2 has been created.
     */
    private View trackInfoView;
    /**
     * The running track-info load, cancelled in onDestroy and when dialog 3 is cancelled, and
     * dropped by clearLoadingState.
     */
    private TrackInfoLoadTask<?> pendingTask;
    /**
     * Item chosen through context group 6 before showDialog(3); onPrepareDialog(3) passes it to
     * loadTrackInfo, which treats null as "unable to get info".
     */
    private AudioItem pendingTrackItem;

    /**
     * Created with the activity, so it posts to the main thread; the track-info results and errors
     * are delivered through it.
     */
    private final Handler uiHandler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Null until a playlist is built or adopted; it may later hold the manager's or the player's
     * own instance.
     */
    private Playlist playlist;
    /**
     * Decided once in onCreate; it selects the manager path, the refresh menu item and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Null before the options menu exists and whenever the playlist is not expandable, so the
     * spinner helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers the spinner so onCreateOptionsMenu can reapply it when the menu is built after
     * showProgressAction ran.
     */
    private boolean progressShowing;
    /**
     * Track from the AutoPlayTrack launch extra; -1 means none, and autoPlay resets it so it is
     * used at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Status line kept so onSaveInstanceState can restore it after recreation.
     */
    private String trackTitle;

    /**
     * Set on connect and kept after unbinding in onStop; only onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Result of bindService, so unbindService runs only for a binding that succeeded.
     */
    private boolean serviceBound;
    private ServiceConnection audioServiceConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection;
    /**
     * At most one sync runs; startCacheSync cancels the previous one and onStop cancels the last.
     */
    private CacheSyncTask cacheSyncTask;

    /** Player broadcasts; only those about this screen's playlist count. */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from a player that is unbound or busy with another playlist are ignored.
            if ( !isPlayingThisPlaylist() ) {
                return;
            }
            String action = intent.getAction();
            if ( (AUDIO_BROADCAST + "STATE_CHANGED").equals(action) ) {
                // The adapter redraws from the playlist and cache state, which the player has just
                // changed.
                refreshList();
            }
            else if ( (AUDIO_BROADCAST + "ERROR").equals(action) ) {
                String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // Only a non-null error message replaces the status line.
                if ( error != null ) {
                    setTrackTitle(error);
                }
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( (CACHE_BROADCAST + "STATUS_CHANGE").equals(action) ) {
                refreshList();
            }
            else if ( (CACHE_BROADCAST + "LOADED").equals(action) ) {
                // Only the two cache files this screen loads into the service.
                String fileName = intent.getStringExtra(EXTRA + "FILENAME");
                if ( "audio_cache.dat".equals(fileName) || CACHE_FILE.equals(fileName) ) {
                    // Freshly merged records must be reconciled with the files on disk before the
                    // list shows them.
                    startCacheSync();
                    refreshList();
                }
            }
            else if ( (CACHE_BROADCAST + "DELETED").equals(action) ) {
                String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
                // The toast appears only if the deleted file belongs to an episode of this
                // playlist.
                if ( fromUri != null && playlist != null && playlist.indexOfUri(fromUri) != -1 ) {
                    Toast.makeText(Podcast_1586882151_952e5e6acf.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ( (CACHE_BROADCAST + "ERROR").equals(action) ) {
                String errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A null or empty message shows no toast.
                if ( errorMessage != null && errorMessage.length() > 0 ) {
                    Toast.makeText(Podcast_1586882151_952e5e6acf.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( (PM_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action) ) {
                // The loaded playlist is adopted and saved back to the file.
                adoptManagerPlaylist(true);
            }
            else if ( (PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action) ) {
                // No fresh saved playlist: expand it from the resource arrays.
                refreshPlaylist();
            }
            else if ( (PM_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action) ) {
                // No save here, because the EXPAND intent asked the manager to save after
                // expanding.
                adoptManagerPlaylist(false);
                hideProgressAction();
            }
            else if ( (PM_PREFIX + "broadcast.ERROR").equals(action) ) {
                String status = intent.getStringExtra(PM_EXTRA + "STATUS");
                // Only an expansion error stops the spinner; other error statuses leave it
                // running.
                if ( LoadStatus.ERROR_EXPANDING.name().equals(status) ) {
                    hideProgressAction();
                }
            }
        }
    };

    /**
     * Reconciles each episode's cache record with the files on disk and, when the player is bound,
     * with what it plays; queued downloads start when NetworkChecker allows them. Returns whether
     * any record changed.
     */
    private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The field is read once, so the whole pass uses one reference even if onStop clears
            // the field meanwhile.
            AudioCacheService audioCacheService = Podcast_1586882151_952e5e6acf.this.audioCacheService;
            if ( playlist == null || audioCacheService == null ) {
                return false;
            }
            boolean changed = false;
            boolean canUseCache = NetworkChecker.canUseCache();
            boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
            // Player state is only applied when the player holds the same playlist; otherwise
            // currentItem is the empty item and no episode counts as current.
            boolean sameAs = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            AudioItem currentItem = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
            int n = playlist.size();
            // A cancelled task stops at the next episode rather than finishing the pass.
            for ( int i = 0; i < n && !isCancelled(); ++i ) {
                AudioItem item = playlist.getItem(i);
                if ( item == null ) {
                    continue;
                }
                String url = item.uri;
                boolean isCurrent = sameAs && item.isSameItem(currentItem);

                if ( audioCacheService.hasItem(url) ) {
                    CacheItem cacheItem = audioCacheService.getCacheItem(url);
                    // A record is valid only when the cache may be used, a non-empty file name is
                    // recorded and that file still exists.
                    boolean valid = canUseCache && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                    // A finished record whose file is gone or unusable becomes unfinished.
                    if ( cacheItem.finished ) {
                        if ( !valid ) {
                            audioCacheService.setFinished(url, false);
                            changed = true;
                        }
                    }
                    else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
                        if ( valid ) {
                            audioCacheService.setFinished(url, true);
                        }
                        else {
                            audioCacheService.setStatus(url, CacheItem.Status.NONE);
                        }
                        changed = true;
                    }

                    // Download starts and PLAYING/STREAMING resets need a bound player.
                    if ( audioService != null ) {
                        CacheItem.Status status = cacheItem.status;
                        // Queued remote episodes start downloading once the network allows it;
                        // live streams are never downloaded.
                        if ( downloadAllowed && status == CacheItem.Status.QUEUED ) {
                            if ( item.isRemote() && !item.type.isLiveStream() ) {
                                audioCacheService.download(url, false);
                            }
                        }
                        else if ( (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && !isCurrent ) {
                            // Only the player's current item may show as playing.
                            audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The current episode takes its status from the player, for example STREAMING
                // while a stream plays and PAUSED when paused; this runs even without a cache
                // record.
                if ( isCurrent ) {
                    if ( audioService.isPlaying() ) {
                        audioCacheService.setStatus(url, audioService.isStreaming()
                                ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                        changed = true;
                    }
                    else if ( audioService.isPaused() ) {
                        audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                        changed = true;
                    }
                }
            }
            // True only if some record changed, so onPostExecute redraws only when needed.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if ( changed ) {
                refreshList();
            }
        }
    }

    /**
     * The PendingIntent the cache service fires when a download with autoplay finishes: AudioService
     * PLAY of track, with a PendingIntent that reloads this section's saved playlist for a service
     * that no longer holds it.
     */
    static PendingIntent createDownloadAndPlayIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        // The play intent names the track, player type 2 and, if given, the playlist id and title.
        Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", track);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        // Without a playlist no PLAYLIST_ID extra is added.
        if ( playlist != null ) {
            intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", PM_PREFIX);
        // A null or empty title adds no TITLE extra.
        if ( title != null && !title.isEmpty() ) {
            intent.putExtra(EXTRA + "TITLE", title);
        }
        // The nested load intent rereads PLAYLIST_FILE through the manager.
        Intent loadIntent = Podcast_1586882151_952e5e6acf_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        // A fresh request code keeps each nested load intent separate.
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        // requestCode lets callers keep several download-and-play intents apart.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586882151_952e5e6acf_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle inState) {
        // All the state below is built once per instance; services and receivers are attached
        // later in onStart.
        super.onCreate(inState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586882151_952e5e6acf_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so the RecyclerView can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds a reference to the service; the null check below covers a
                // cleared reference.
                audioService = (AudioService) ((ServiceBinder<?>) service).serviceReference.get();
                // Without a playlist nothing is synced yet; adoptManagerPlaylist or setupAdapter
                // do it once a playlist arrives.
                if ( playlist != null && audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                        // An idle service gets this screen's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }
                    else if ( playlist.isSamePlaylist(servicePlaylist) ) {
                        // The service plays this playlist: adopt its instance to show live state.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    startCacheSync();
                    autoPlay();
                }
                // The goto_current_track visibility depends on the player, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
            }

            // audioService stays set after a disconnect; only onDestroy clears it.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceReference.get();
                // The LOADED broadcast that follows starts another sync.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge(CACHE_FILE);
                // A player already on this playlist is switched to cached files.
                if ( isPlayingThisPlaylist() ) {
                    audioService.setUseCache(true);
                }
                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setCacheProvider(audioCacheService);
                }
                // Runs a sync now even though the LOADED broadcast will start another.
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The adapter stops reading cache state from a service that is gone.
                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setCacheProvider(null);
                }
            }
        };

        // Only a saved non-null status text is restored.
        if ( inState != null ) {
            String statusText = inState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
        }
        // -1 when the launching intent has no AutoPlayTrack extra.
        autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);

        // Whether the manager must expand the playlist is judged from the track types and files
        // arrays.
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast_1586882151_952e5e6acf_track_types,
                R.array.Podcast_1586882151_952e5e6acf_track_files);
        if ( Podcast_1586882151_952e5e6acf_PlaylistManager.isLoadingOrExpanding(this) ) {
            // The manager is busy (e.g. after a configuration change): its broadcast brings the
            // playlist once onStart registers the receiver.
            if ( Podcast_1586882151_952e5e6acf_PlaylistManager.isExpanding(this) ) {
                showProgressAction();
            }
        }
        else if ( playlistExpandable ) {
            // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when there is
            // no saved playlist younger than a day.
            loadPlaylist(MAX_PLAYLIST_AGE);
        }
        else {
            // Static playlist: built directly from the four arrays with the builder defaults, and
            // no manager is involved.
            playlist = newPlaylistBuilder().loadFromResources(this,
                    R.array.Podcast_1586882151_952e5e6acf_track_files,
                    R.array.Podcast_1586882151_952e5e6acf_track_titles,
                    R.array.Podcast_1586882151_952e5e6acf_track_descriptions,
                    R.array.Podcast_1586882151_952e5e6acf_track_types).build();
            setupAdapter();
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding creates the player if needed; player type 2 marks this screen's player.
        Intent audioIntent = new Intent("socrates.quotes.dubapps.audio.action.START", null, this, AudioService.class);
        audioIntent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        serviceBound = bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        Intent cacheIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // Started as well as bound, so the cache service keeps running after onStop unbinds it.
        startService(cacheIntent);
        cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        // Receivers live only between onStart and onStop; work finished while the screen is
        // stopped is caught up in onRestart.
        IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST + "STATUS_CHANGE");
        cacheFilter.addAction(CACHE_BROADCAST + "LOADED");
        cacheFilter.addAction(CACHE_BROADCAST + "DELETED");
        cacheFilter.addAction(CACHE_BROADCAST + "ERROR");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        IntentFilter audioFilter = new IntentFilter(AUDIO_BROADCAST + "STATE_CHANGED");
        audioFilter.addAction(AUDIO_BROADCAST + "ERROR");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);

        IntentFilter playlistFilter = new IntentFilter(PM_PREFIX + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(PM_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction(PM_PREFIX + "broadcast.ERROR");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved whenever the screen leaves the foreground.
        saveScrollPosition();
    }

    @Override
    public void onStop() {
        super.onStop();

        // No second write over a save or expansion in progress.
        if ( playlistExpandable && !Podcast_1586882151_952e5e6acf_PlaylistManager.isSavingOrExpanding(this) ) {
            // The expandable playlist is handed to the manager for saving.
            savePlaylist();
        }
        // The sync must not run against services that are about to be unbound.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if ( serviceBound ) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }
        // The adapter drops the cache service before it is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.setCacheProvider(null);
        }
        // Asks for the cache to be written before unbinding.
        AudioCacheService.requestSave(this, audioCacheService);
        if ( cacheBound ) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Cleared so later syncs and context menus see no cache service until it reconnects.
        audioCacheService = null;

        localBroadcastManager.unregisterReceiver(cacheReceiver);
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        // Also clears progressShowing, so the spinner is not reapplied when the menu is rebuilt.
        hideProgressAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            // The manager's stored status tells what finished while the receivers were
            // unregistered.
            AdManager.reset();
            // Work the manager finished while this screen was stopped.
            LoadStatus status = Podcast_1586882151_952e5e6acf_PlaylistManager.readStatus(this);
            // An EXPANDED status starts a new expansion; a SAVED status reloads the saved file
            // with the one-day limit; any other status does nothing.
            if ( status == LoadStatus.EXPANDED ) {
                refreshPlaylist();
            }
            else if ( status == LoadStatus.SAVED ) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A track-info load still running is cancelled so it cannot post into a destroyed screen.
        if ( pendingTask != null ) {
            pendingTask.cancel(true);
        }
        clearLoadingState();
        // Kept through onStop, so a restarted screen still knows the player.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate through setTrackTitle.
        outState.putString("StatusText", trackTitle);
    }

    /**
     * Shared defaults for the static playlist and for the empty playlist the manager expands into:
     * this folder, manual source, sequential order, no repeat, and the episode screen as detail
     * class.
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1586882151_952e5e6acf_Episode";
        return builder;
    }

    /**
     * The manager service does the load and answers by broadcast; nothing is adopted here.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(PM_PREFIX + "action.LOAD", null, this, Podcast_1586882151_952e5e6acf_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PM_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Expands the playlist from the resource arrays (feeds are fetched) and shows the spinner. */
    private void refreshPlaylist() {
        // The manager expands into an empty playlist with this screen's folder and detail class.
        Podcast_1586882151_952e5e6acf_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(PM_PREFIX + "action.EXPAND", null, getApplicationContext(), Podcast_1586882151_952e5e6acf_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Podcast_1586882151_952e5e6acf_track_files);
        intent.putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Podcast_1586882151_952e5e6acf_track_titles);
        intent.putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1586882151_952e5e6acf_track_descriptions);
        intent.putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1586882151_952e5e6acf_track_types);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        // This flag is why the PLAYLIST_EXPANDED branch adopts without saving again.
        intent.putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressAction();
    }

    /**
     * The save runs in the manager service from the playlist set just before the intent.
     */
    private void savePlaylist() {
        // The manager saves its current playlist.
        Podcast_1586882151_952e5e6acf_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(PM_PREFIX + "action.SAVE", null, this, Podcast_1586882151_952e5e6acf_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    /**
     * Takes the playlist the manager loaded or expanded, with repeat OFF. The service is switched to
     * it only if it held no playlist or the previous one.
     */
    private void adoptManagerPlaylist(boolean save) {
        // Computed before playlist is replaced, so it compares the player's playlist with the
        // previous one.
        boolean syncService = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist managerPlaylist = Podcast_1586882151_952e5e6acf_PlaylistManager.getCurrentPlaylist();
        // Nothing changes if the manager holds no playlist.
        if ( managerPlaylist == null ) {
            return;
        }
        playlist = managerPlaylist;
        // Repeat and shuffle are forced back to OFF and SEQUENTIAL whatever the loaded file held.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Carries the player's current track and state into the new instance before the adapter
        // shows it.
        syncPlaylistWithService(playlist);
        setupAdapter();
        if ( save ) {
            savePlaylist();
        }
        // The player takes the new instance only if it held no playlist or the previous one.
        if ( syncService ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
        // The goto_current_track visibility may have changed.
        supportInvalidateOptionsMenu();
    }

    /**
     * Gives the service newPlaylist unless it holds another playlist. For the same playlist the
     * service's current track and state carry over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // With no player there is nothing to sync.
        if ( audioService == null ) {
            return;
        }
        // A player with no playlist simply receives newPlaylist.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null ) {
            // Called after playlist was set to newPlaylist, so for an equal playlist the index
            // search is skipped and only the state is copied.
            if ( !servicePlaylist.isEqualTo(playlist) ) {
                // A different playlist in the player is left untouched.
                if ( !servicePlaylist.isSamePlaylist(newPlaylist) ) {
                    return;
                }
                AudioItem current = audioService.getCurrentItem();
                // For example, if the player's index 3 does not hold the playing item, the item is
                // searched in newPlaylist, first as the same item and then by uri; if found at 5,
                // newPlaylist's current index becomes 5.
                int index = servicePlaylist.getCurrentIndex();
                // The stored index counts only if its item is the one playing.
                if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), current) ) {
                    index = -1;
                    if ( current != null ) {
                        index = newPlaylist.indexOfItem(current);
                        if ( index == -1 ) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    }
                }
                // If nothing matches, newPlaylist keeps its own current index.
                if ( newPlaylist.isValidIndex(index) ) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player's playback state is copied so the list shows it.
            newPlaylist.state = audioService.getState();
        }
        // Reached only when the player held no playlist or the same one.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * The first call creates the adapter; later calls give it the new playlist and cache service.
     */
    private void setupAdapter() {
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if ( adapter == null ) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1586882151_952e5e6acf));
        }
        else {
            adapter.setPlaylist(playlist);
            if ( audioCacheService != null ) {
                adapter.setCacheProvider(audioCacheService);
            }
        }
        // Restores the saved list position for the new contents.
        restoreScrollPosition();
        // autoPlay needs both a playlist and a player, so it is called both here and on player
        // connect; whichever comes last plays.
        autoPlay();
    }

    /** Plays the launch extra AutoPlayTrack once, unless the player is busy with this playlist. */
    private void autoPlay() {
        // Without a track, a playlist or a player the request waits for a later call.
        if ( autoPlayTrack < 0 || playlist == null || audioService == null ) {
            return;
        }
        // Plays when the player is stopped, or paused on another playlist; a playing player is not
        // interrupted.
        if ( audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist() ) {
            playTrack(autoPlayTrack);
        }
        // Cleared even when nothing was played, so the extra is used at most once.
        autoPlayTrack = -1;
    }

    /** PLAY of index in this playlist, from the saved position. */
    private void playTrack(int index) {
        // Without an item at that index or without a player nothing happens.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if ( item == null || audioService == null ) {
            return;
        }
        // The current index is set before the player receives the playlist.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        if ( audioCacheService != null ) {
            // A saved progress of 0 or more becomes SEEK_TO; a negative value adds no extra.
            int position = audioCacheService.getProgress(item.uri);
            if ( position >= 0 ) {
                intent.putExtra(EXTRA + "SEEK_TO", position);
            }
        }
        // The PLAY action comes from the player itself, and the intent carries the index and
        // player type 2.
        startService(intent);
    }

    /**
     * A bare action intent to the player, used for pause, stop, prev and next.
     */
    private void sendToService(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    /**
     * The player is on this playlist when both exist and isSamePlaylist holds; only then do player
     * broadcasts and player-based menu entries apply.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A track counts as playing only if the player is on this playlist and the index is the
     * playlist's current one.
     */
    private boolean isPlayingTrack(int index) {
        return isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
    }

    private void startCacheSync() {
        // The previous sync is cancelled so two passes never run over the records at once.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    private void refreshList() {
        // Does nothing before the adapter exists.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setTrackTitle(String title) {
        trackTitle = title;
        // The status line is optional in the layout; the text is still stored when the view is
        // missing.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    private void restoreScrollPosition() {
        // The position comes from the activity's private preferences and defaults to the first
        // row.
        layoutManager.scrollToPosition(getPreferences(0).getInt("listIndex", 0));
    }

    private void saveScrollPosition() {
        // NO_POSITION when no row is fully visible; it is stored as 0.
        int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        SharedPreferences.Editor editor = getPreferences(0).edit();
        editor.putInt("listIndex", visibleItem == RecyclerView.NO_POSITION ? 0 : visibleItem);
        if ( playlist != null ) {
            // The playlist's state name and current index are stored with the list position.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.apply();
    }

    @Override
    public void onEpisodeClick(int position) {
        // A negative position, such as a row no longer in the list, is ignored.
        if ( position < 0 ) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast_1586882151_952e5e6acf_Episode.class);
        // An episode screen already in the stack is reused and those above it are closed.
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager.
        Podcast_1586882151_952e5e6acf_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen starts after the interstitial ad step.
        AdManager.showInterstitial(this, new ActivityStarter(this, episodeIntent));
    }

    /**
     * Group = action, item id = playlist index (see onContextItemSelected). Playback entries need the
     * cache service.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int id) {
        // No menu for an index outside the playlist.
        if ( playlist == null || !playlist.isValidIndex(id) ) {
            return;
        }
        AudioItem item = playlist.getItem(id);
        menu.setHeaderTitle(item.title);
        // Without the cache service only the header is shown, because every entry needs cache
        // state.
        if ( audioCacheService == null ) {
            return;
        }
        // True only when the player is on this playlist and this row is its current item.
        boolean isPlayingMyTrack = isPlayingTrack(id);

        // Remote, non-local, uncached episodes get the streaming entries; local or cached ones get
        // the play entries below.
        if ( item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri) ) {
            CacheItem.Status status = audioCacheService.getStatus(item.uri);
            if ( status == CacheItem.Status.DOWNLOADING ) {
                menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only while the episode is not streaming, downloading, downloaded
            // or playing.
            if ( status != CacheItem.Status.STREAMING
                    && status != CacheItem.Status.DOWNLOADING
                    && status != CacheItem.Status.DOWNLOADED
                    && status != CacheItem.Status.PLAYING ) {
                menu.add(14, id, 0, R.string.audio_context_menu_stream);
            }
            // isPlayingMyTrack already implies a bound player.
            if ( isPlayingMyTrack && audioService.isPlaying() ) {
                menu.add(16, id, 0, R.string.audio_context_menu_pause);
            }
            if ( isPlayingMyTrack && (audioService.isPlaying() || audioService.isPaused()) ) {
                menu.add(17, id, 0, R.string.audio_context_menu_stop);
                if ( audioService.getCurrentPosition() > 0 ) {
                    menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                }
            }
            else if ( audioCacheService.getProgress(item.uri) > 0 ) {
                menu.add(18, id, 0, R.string.audio_context_menu_rewind);
            }
        }
        else {
            // The playlist's state is used here rather than a query to the player.
            AudioService.PlaybackState state = playlist.state;
            // For example, the current episode in state Playing gets no Play but gets Pause, Stop,
            // and Rewind if its position is past 0.
            if ( !isPlayingMyTrack || state != AudioService.PlaybackState.Playing ) {
                menu.add(15, id, 0, R.string.audio_context_menu_play);
            }
            if ( isPlayingMyTrack ) {
                if ( state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing ) {
                    menu.add(16, id, 0, R.string.audio_context_menu_pause);
                }
                if ( state != AudioService.PlaybackState.Stopped ) {
                    menu.add(17, id, 0, R.string.audio_context_menu_stop);
                }
                if ( audioService.getCurrentPosition() > 0 ) {
                    menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                }
            }
            else if ( audioCacheService.getProgress(item.uri) > 0 ) {
                menu.add(18, id, 0, R.string.audio_context_menu_rewind);
            }
            // Delete is offered only for an episode with a cached file.
            if ( audioCacheService.isCached(item.uri) ) {
                menu.add(19, id, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index, and the group chooses the action.
        int id = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(id) : null;
        switch ( menuItem.getGroupId() ) {
            case 6:
                // Track info: dialog 3 loads it (see onPrepareDialog).
                if ( item != null ) {
                    pendingTrackItem = item;
                    showDialog(3);
                }
                break;
            case 13:
                if ( item != null && audioCacheService != null ) {
                    audioCacheService.cancelDownload(item.uri);
                }
                break;
            // Stream and Play both go through playTrack, which resumes from the saved progress.
            case 14:
            case 15:
                playTrack(id);
                // Play events are sent with this section's label.
                Analytics.trackEvent("Podcast", "Play", SECTION);
                break;
            case 16:
                // Pause and Stop act only on the player's current episode.
                if ( isPlayingTrack(id) ) {
                    audioService.setUseCache(true);
                    sendToService(audioService.getPauseAction());
                }
                break;
            case 17:
                if ( isPlayingTrack(id) ) {
                    audioService.setUseCache(true);
                    sendToService(audioService.getStopAction());
                }
                break;
            case 18:
                // Rewind: back to the start and forget the saved position.
                if ( item != null ) {
                    if ( isPlayingTrack(id) ) {
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                    }
                    if ( audioCacheService != null ) {
                        // Progress 0 means the next play starts at the beginning.
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    // The row shows the cleared progress.
                    refreshList();
                }
                break;
            case 19:
                if ( item != null ) {
                    if ( audioCacheService != null ) {
                        audioCacheService.deleteCachedFile(item.uri);
                    }
                    else {
                        Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA + "FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                break;
            // Groups not handled here go to the base class.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // This list has no share entry.
        menu.removeItem(R.id.share);
        // Refresh exists only for playlists the manager expands.
        if ( playlistExpandable ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner started before the menu existed is applied now.
            if ( progressShowing ) {
                showProgressAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if ( item != null ) {
            // Visible only when the player is on this playlist and it has a current index.
            item.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.repeat_mode_off:
                // setRepeatMode returns false only without a playlist, and then the base class
                // handles the item.
                return setRepeatMode(Playlist.RepeatMode.OFF) || super.onOptionsItemSelected(item);
            case R.id.repeat_mode_all:
                return setRepeatMode(Playlist.RepeatMode.ALL_TRACKS) || super.onOptionsItemSelected(item);
            case R.id.repeat_mode_single:
                return setRepeatMode(Playlist.RepeatMode.ONE_TRACK) || super.onOptionsItemSelected(item);
            case R.id.goto_current_track:
                // Opens the playing episode, handing the playlist to the manager like
                // onEpisodeClick; otherwise a toast says there is no current track.
                if ( isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1 ) {
                    Intent intent = new Intent(this, Podcast_1586882151_952e5e6acf_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                    Podcast_1586882151_952e5e6acf_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.refresh:
                // Saved first, so setupAdapter returns to the same row after the new playlist
                // arrives.
                saveScrollPosition();
                refreshPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", SECTION);
                Analytics.sendCustomEvent("Podcast", "Refresh", null);
                return true;
            case R.id.stop:
                // Stop does nothing without a player.
                if ( audioService != null ) {
                    sendToService(audioService.getStopAction());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Sets the repeat mode on the service and the playlist and stores it; false without a playlist. */
    private boolean setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist nothing changes.
        if ( playlist == null ) {
            return false;
        }
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        playlist.repeatMode = mode;
        // Stored under REPEAT_MODE in that named preferences file.
        getSharedPreferences("socrates.quotes.dubapps.SoundBoardActivity", 0).edit()
                .putString("REPEAT_MODE", mode.name()).apply();
        return true;
    }

    /** The spinner on the refresh item; applied in onCreateOptionsMenu when the menu is not ready. */
    private void showProgressAction() {
        // The flag is kept even if the menu item is missing.
        progressShowing = true;
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
        }
    }

    private void hideProgressAction() {
        // The flag is cleared even if the menu item is missing.
        progressShowing = false;
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
    }

    /** The player bar (android:onClick in audio_main). */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                // Play always gives the player this playlist, replacing whatever it held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                // Starts at the playlist's current index, or at 0 without a playlist.
                intent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
                startService(intent);
                Analytics.trackEvent("Podcast", "Play", SECTION);
            }
        }
        else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                sendToService(audioService.getPauseAction());
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                sendToService(audioService.getStopAction());
            }
        }
        else if ( id == R.id.prev || id == R.id.next ) {
            // The service moves while it plays this playlist; otherwise only the list's cursor.
            if ( isPlayingThisPlaylist() ) {
                // The player moves to the previous or next track.
                sendToService(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction());
            }
            else if ( playlist == null ) {
                // Without a playlist, prev and next only show a toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                if ( id == R.id.prev ) {
                    playlist.previous();
                }
                else {
                    // Moving the cursor counts as a manual advance; the list redraws to show it.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                refreshList();
            }
        }
    }

    // ---- Track info (dialog 3 loads, dialog 2 shows) ----

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each is created once until removeDialog, and onPrepareDialog runs on
        // every show.
        switch ( id ) {
            case 2: {
                // Kept in a field because onPrepareDialog fills this view on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog as no longer showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // No progress value exists for the load, so the bar spins.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the load and forgets its item, and removeDialog makes
                        // the next request build a new dialog.
                        if ( pendingTask != null ) {
                            pendingTask.cancel(true);
                        }
                        clearLoadingState();
                        removeDialog(3);
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on every show.
        if ( id == 2 ) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the no-title text.
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // The scroll position is restored after the text changes.
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            // Posted so it runs after the new text is laid out.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if ( id == 3 ) {
            // Every time dialog 3 is shown, a load starts for the pending item.
            loadTrackInfo(pendingTrackItem);
        }
    }

    /** A heading, its rule and its text, shown only when the text is not empty. */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // A null or empty text hides the heading, the rule and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Starts the load behind dialog 3: stream statistics for a live stream (unless its status page
     * already failed), file metadata for an asset or a file/URL. The helpers answer on the main
     * thread and open dialog 2.
     */
    private void loadTrackInfo(AudioItem item) {
        // A null item, for example after the screen was recreated, posts the failure message
        // instead of loading.
        if ( item == null ) {
            // Nothing to load, e.g. after the screen was recreated.
            uiHandler.post(new UnableToGetInfoTask(this));
        }
        else if ( item.isLiveStream() ) {
            // A stream whose status page failed before is shown at once with empty statistics
            // instead of being loaded again.
            if ( item.uri.equals(lastBadStatusHtml) ) {
                showTrackInfo(item, StreamMetadata.empty());
            }
            else {
                MediaCallbacks task = new MediaCallbacks(new TrackInfoLoadListener(this, item));
                // Kept so cancelling dialog 3 or destroying the screen can cancel it.
                pendingTask = task;
                task.execute(item.uri);
            }
        }
        else if ( item.isAsset() ) {
            AssetFileDescriptor descriptor;
            try {
                // The asset path joins the playlist folder and the uri, such as folder + "/" +
                // "a.mp3".
                descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
            }
            catch (IOException e) {
                // An asset that cannot be opened ends the load and posts the error message.
                clearLoadingState();
                uiHandler.post(new AssetErrorTask(this, item));
                return;
            }
            AssetInfoTask task = new AssetInfoTask(new MetadataLoadListener(this, item));
            pendingTask = task;
            task.execute(descriptor);
        }
        else {
            // Anything not live and not an asset is read as a file or URL.
            FileInfoTask task = new FileInfoTask(new MetadataLoadListener(this, item));
            pendingTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows dialog 2 for item with the stream statistics (StreamMetadata.empty() = none). */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The pending task is dropped at once, before the dialog switch runs on the main thread.
        clearLoadingState();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before the result dialog opens.
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The empty sentinel is compared by identity, so only that instance counts as no
                // statistics.
                if ( metadata != null && metadata != StreamMetadata.empty() ) {
                    String nl = System.getProperty("line.separator");
                    // A non-empty song title is appended below the episode title after a blank
                    // line.
                    if ( metadata.getSongTitle().length() > 0 ) {
                        trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                    }
                    // Five lines: online or offline (status not 0 means online), current and
                    // unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(metadata.status != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // This path fills no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                refreshTrackInfoView();
                showingTrackInfo = true;
                showDialog(2);
                // The analytics label tells whether this uri's status page failed earlier.
                Analytics.sendCustomEvent("Podcast", "Show Track Info",
                        item.uri.equals(lastBadStatusHtml) ? "Invalid 7.html" : "Valid 7.html");
            }
        });
    }

    /** The track-info load has ended: forget the pending task and its item. */
    void clearLoadingState() {
        // Afterwards onPrepareDialog(3) would find no item to load.
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** Dialog 2 fills itself from the trackInfo fields in onPrepareDialog; start at the top. */
    void refreshTrackInfoView() {
        // The text is refilled when dialog 2 is prepared; only the scroll needs resetting here.
        trackInfoScrollY = 0;
    }

    /** The options menu follows the dialog state. */
    void prepareTrackInfoDialog() {
        // The menu is rebuilt so it matches the dialog state.
        supportInvalidateOptionsMenu();
    }
}
