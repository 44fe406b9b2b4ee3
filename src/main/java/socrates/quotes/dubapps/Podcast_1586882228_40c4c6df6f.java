/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * track info and ringtone setting for its rows through two bound services: an audio player service
 * and an audio cache service. onStart binds both services and registers four local broadcast
 * receivers, and onStop unbinds and unregisters them, so every service reference may be null
 * outside that window and each use is guarded. The playlist either comes from resource arrays at
 * once or is loaded or expanded by a playlist manager service, whose broadcasts replace the
 * playlist field and rebuild the adapter. A background CacheSyncTask reconciles cache entries with
 * files on disk and with the player's state, and episode context menus encode the action as the
 * menu group id and the row index as the item id.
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

/**
 * The three listener interfaces let the EpisodeAdapter created in setupAdapter send row clicks and
 * context-menu creation back here, while onClick serves the player buttons of the layout.
 */
public class Podcast_1586882228_40c4c6df6f extends AndromoActivity
                                  implements EpisodeAdapter.EpisodeClickListener,
                                             EpisodeAdapter.EpisodeContextListener,
                                             View.OnClickListener {

    /**
     * Reacts to the player service's local broadcasts. Every broadcast is dropped unless the
     * player currently holds the same playlist as this screen, so playback started from another
     * screen never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change repaints every row, so each row is rebuilt from the current playlist
            // and cache data rather than patched one by one.
            if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
                int type = intent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar progress and, through
                    // formatMillis, the time text, so the two always show one position.
                    int pos = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    // The time view is looked up on first use and kept, so later broadcasts skip
                    // the view search.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(Formatter.formatMillis(pos));
                    }
                }
            }
            else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action)) {
                // A player error message takes the place of the track title line; a null message
                // leaves the title as it was.
                String error = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reacts to the cache service's local broadcasts, registered in onStart. Status changes
     * repaint rows, deletions of this playlist's files and cache errors show toasts, and a
     * finished cache load starts a new CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
                     ||
                     "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // indexOfUri returns -1 when the uri is not in this playlist, so a deleted
                    // file from another playlist raises no toast here.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1586882228_40c4c6df6f.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
                if (fileName != null) {
                    // Both names are the files handed to the cache service when it connects
                    // (setCurrentFile for the shared file, loadAndMerge for this screen's file),
                    // so finishing either load re-validates entries and repaints the list.
                    if (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1586882228_40c4c6df6f_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1586882228_40c4c6df6f.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the named theme.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Reconciles the cache service's entries with this playlist on a worker thread. doInBackground
     * returns a Boolean telling whether any entry was changed, and onPostExecute, which runs on
     * the UI thread, repaints the list only when it was. onStop cancels the running task held in
     * cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            final AudioCacheService audioCacheService = Podcast_1586882228_40c4c6df6f.this.audioCacheService;
            // Without a playlist or a bound cache there is nothing to reconcile; a Boolean is
            // returned on every path because onPostExecute casts the result to Boolean.
            if (playlist == null || audioCacheService == null) {
                return false;
            }

            // When canUseCache reports false, no cached file counts as valid, so every finished
            // entry is cleared and every DOWNLOADED entry is reset to NONE below.
            boolean onWifi = NetworkChecker.canUseCache();
            boolean autoDownloadOk = NetworkChecker.isDownloadAllowed();

            // With the player bound, each item is both validated and synced with playback; without
            // it, the else branch only validates cached files.
            if (audioService != null) {

                // When the player holds another playlist, currentItem is the empty item, and
                // sameAs also guards the later checks, so no row of this playlist is treated as
                // the one playing.
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                int n = playlist.size();
                for (int i = 0; i < n; ++i) {
                    // onStop calls cancel(true); checking on every item lets a long playlist stop
                    // promptly instead of finishing the whole loop.
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean isCurrent = item.isSameItem(currentItem);

                    // Only uris already known to the cache are validated; uris without an entry
                    // are touched only by the playback sync below.
                    if (audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(url);
                        if (cacheItem.finished) {
                            // A finished entry stays finished only if the cache can be used
                            // (storage is mounted) and the resolved file still exists. In every
                            // other case the finished flag is cleared.
                            boolean valid = onWifi && cachedFileExists(cacheItem.fileName);
                            if (!valid) {
                                audioCacheService.setFinished(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            // A DOWNLOADED entry that is not yet finished is promoted to finished
                            // when its file exists, otherwise reset to NONE; both outcomes count
                            // as a change.
                            boolean valid = onWifi && cachedFileExists(cacheItem.fileName);
                            if (valid) {
                                audioCacheService.setFinished(url, true);
                            }
                            else {
                                audioCacheService.setStatus(url, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }

                        // Queued items start downloading only when downloads are allowed, and only
                        // for remote items that are not live streams, since a live stream has no
                        // file to store.
                        CacheItem.Status status = cacheItem.status;
                        if (autoDownloadOk && status == CacheItem.Status.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                audioCacheService.download(item.uri, false);
                            }
                        }
                        else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                               &&
                               (!sameAs || !isCurrent)) {
                            // Clears a stale indicator: if track 2 was PLAYING and the player
                            // moved on to track 3 or to another playlist, track 2's entry becomes
                            // STOPPED.
                            audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                            changed = true;
                        }
                    }

                    // Sync playback status
                    if (sameAs && isCurrent) {
                        // The player's state is mirrored into the current item's entry: STREAMING
                        // or PLAYING while playing, PAUSED while paused; any other state writes
                        // nothing and moves on.
                        CacheItem.Status playbackStatus;
                        if (audioService.isPlaying()) {
                            playbackStatus = audioService.isStreaming() ?
                                        CacheItem.Status.STREAMING :
                                        CacheItem.Status.PLAYING;
                        }
                        else if (audioService.isPaused()) {
                            playbackStatus = CacheItem.Status.PAUSED;
                        }
                        else {
                            continue;
                        }

                        audioCacheService.setStatus(url, playbackStatus);
                        changed = true;
                    }

                }

            }
            else {

                // With no player bound, the same file checks run as in the branch above, but no
                // status is synced with playback.
                int n = playlist.size();
                for (int i = 0; i < n; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    if (audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(url);
                        if (cacheItem.finished) {
                            boolean valid = onWifi && cachedFileExists(cacheItem.fileName);
                            if (!valid) {
                                audioCacheService.setFinished(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean valid = onWifi && cachedFileExists(cacheItem.fileName);
                            if (valid) {
                                audioCacheService.setFinished(url, true);
                            }
                            else {
                                audioCacheService.setStatus(url, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                    }

                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed in the condition below; a cancelled task
            // does not repaint.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Receives the ringtone service's two outcome broadcasts; it is registered in onStart and
     * unregistered in onStop like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("socrates.quotes.dubapps.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts for this screen. Load and expand results replace
     * the playlist field with the manager's current playlist, resync it with the player and
     * rebuild the adapter; failures either fall back to expansion or hide the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the player follows the new list
                // only if it has no playlist or holds an earlier version of this one.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The broadcast carries no playlist; the manager keeps the result in its static
                // current-playlist slot, which refreshPlaylist, savePlaylist and onEpisodeClick
                // also set.
                Playlist pl = Podcast_1586882228_40c4c6df6f_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before setupAdapter and savePlaylist carries the player's current
                    // track index and state into the new list, so the adapter and the saved file
                    // see them.
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    // A loaded playlist is saved again here; an expanded one is not, because the
                    // expand request already asks the manager to save after expanding.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The goto-current-track item depends on the playlist and player, so the menu
                    // is rebuilt.
                    Podcast_1586882228_40c4c6df6f.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading the saved playlist fails, the list is rebuilt by expanding from the
                // resource arrays instead.
                refreshPlaylist();
            }
            else if ("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist pl = Podcast_1586882228_40c4c6df6f_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast_1586882228_40c4c6df6f.this.supportInvalidateOptionsMenu();
                }
                // Progress is hidden whether or not the manager produced a playlist, ending the
                // spinner that refreshPlaylist started.
                hideProgressAction();
            }
            else if ("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("socrates.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // LoadStatus constant.
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        // Only an expansion error hides the progress action, since progress is
                        // shown only while an expansion runs.
                        case ERROR_EXPANDING:
                            hideProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread even when posted from loader callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Gates the download entries of the episode context menu.
     */
    private static boolean cacheDownloadsEnabled;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 (ringtone, notification sound, alarm
     * sound); all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Hold a ringtone request across the permission dialog, the write-settings screen and the
     * permission result; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ServiceConnection playlistServiceConnection;
    /**
     * serviceBinding is set just before bindService and serviceBound when the connection arrives;
     * onStop unbinds if either is set, so a bind still in flight is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection cacheServiceConnection;
    /**
     * Same pair for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    /**
     * Only the most recently started sync task is kept, and that is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    private String trackTitle;
    int toolbarColor = -1;
    private int toolbarSwatch;
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track-info load in flight and the item it describes; pendingTrackItem is saved in
     * onSaveInstanceState so a load can restart after recreation.
     */
    TrackInfoLoadTask pendingTask;
    AudioItem pendingTrackItem;
    /**
     * Read by isNewBadHtml, possibly from another thread, and carried across recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request once the item is created.
     */
    private boolean progressShowing;
    /**
     * True when the refresh action belongs in the menu, which onCreate sets for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean retainConfig;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheOperations cacheState;
    /**
     * Row to start once the player binds, taken from the launching intent's AutoPlayTrack extra;
     * -1 means none and the value is cleared after use.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast = null;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    private int lastBufferedPosition = ~0x20000000;
    private int lastPlayPosition = ~0x20000000;

    // Toggles the visibility of the current time
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view is set from the current flag and the flag then flipped, so successive
                // runs alternate between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the text then shows
                    // 0:00 instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(Formatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing makes the loop end on its own after pause or
                    // stop; something must post it again to restart updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1586882228_40c4c6df6f.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the time view up on first use and caches it; a layout without the view makes this a
     * no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the share text for an item. With title "Ep 1", artist "A", album "B" and a date, it
     * yields "Ep 1 (A, B, <short date>) <uri>"; with only a date, "Ep 1 (<short date>) <uri>";
     * with no title, just the uri. The text is wrapped in the listening_to string, and a null item
     * passes an empty string to it.
     */
    private String describeItem(AudioItem item) {
        String what = "";

        if ( item != null ) {

            String title = item.title;
            if ( title != null && title.length() > 0 ) {

                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // Add artist, album and date
                if ( hasArtist || hasAlbum || hasDate ) {
                    // Parentheses are added only if at least one of artist, album or date is
                    // present, so a bare title is never followed by "()".
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if ( hasArtist ) {
                        sb.append(artist);
                        if ( hasAlbum ) {
                            sb.append(", ").append(album);
                        }
                        if ( hasDate ) {
                            // The raw date string is parsed and reformatted as an abbreviated date
                            // in the device's locale.
                            Date d = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(this,
                                    d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            sb.append(", ").append(formattedDate);
                        }
                    }
                    else if ( hasAlbum ) {
                        sb.append(album);
                        if ( hasDate ) {
                            Date d = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(this,
                                    d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            sb.append(", ").append(formattedDate);
                        }
                    }
                    else if ( hasDate ) {
                        Date d = DateParser.parse(date);
                        String formattedDate = DateUtils.formatDateTime(this,
                                d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        sb.append(formattedDate);
                    }
                    sb.append(")");
                    // The title is non-empty on this path, so the uri that follows is always
                    // separated from it by a space.
                    title = sb.toString();
                }

                // Title followed by the url
                what = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                // If there is no title, at least show the url
                String url = item.uri;
                // An item with neither title nor uri leaves what empty.
                if ( url != null && url.length() > 0 ) {
                    what = item.uri;
                }
            }

        }

        return getString(R.string.listening_to, what);
    }

    /**
     * Wraps the play intent as a service PendingIntent. Callers pass a fresh request code from
     * IdGenerator because the system reuses an existing PendingIntent whose intent and request
     * code match, ignoring extras, which would replay another track's index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String what, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, track, what);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * The play intent names the track index, player type 2, this playlist's id, the manager's
     * action prefix and an optional title, plus a nested PendingIntent that starts the manager's
     * load of this playlist's JSON file.
     */
    static private Intent buildPlayIntent(Context context, Playlist playlist, int track, String what) {
        Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", track);
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
        if ( playlist != null ) {
            intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        String pcn = Podcast_1586882228_40c4c6df6f_PlaylistManager.getActionPrefix();
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", pcn);
        if ( what != null && !what.isEmpty() ) {
            intent.putExtra("socrates.quotes.dubapps.extra.TITLE", what);
        }

        Intent loadIntent = Podcast_1586882228_40c4c6df6f_PlaylistManager.createLoadIntent(
                context, "Podcast_1586882228_40c4c6df6f_playlist.json");
        // The nested PendingIntent takes its own id so it never matches an existing one for the
        // same load intent.
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(
                    context,
                    IdGenerator.nextId(),
                    loadIntent,
                    0
            )
        );
        return intent;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586882228_40c4c6df6f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are named by a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and type is the playlist
     * index of the chosen row. If storage permission is granted the sound is set at once;
     * otherwise the permission is requested, after an explanation dialog when the platform asks
     * for one, and the answer arrives in onRequestPermissionsResult with the same code.
     */
    @SuppressWarnings("deprecation")
    private void checkStoragePermissionThenSetRingtone(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than positive, including negative, drops the
                                // pending request; default shares the negative case.
                                switch ( which ) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds requestCode here because
                                        // it was stored at the start of the method, and
                                        // onRequestPermissionsResult receives it back.
                                        ActivityCompat.requestPermissions(
                                                Podcast_1586882228_40c4c6df6f.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {

            // Permission has already been granted
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // No permission callback will follow on this path, so the pending values are cleared
            // here.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }

    }

    /**
     * Used when the app may not write system settings. The OK button opens the system
     * write-settings screen for this package with request code 50; onActivityResult then checks
     * again and, if allowed, continues into the storage permission step with the stored code and
     * index.
     */
    private void requestWriteSettingsThenSetRingtone(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:socrates.quotes.dubapps"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * index is a playlist position and ringtoneType a RingtoneManager constant. Checks run in
     * order and the first failure shows a toast and returns: storage mounted, playlist present,
     * valid item, not a live stream, and a phone radio for ringtones. On success
     * SetRingtoneService gets the item, the playlist folder and the type; its outcome comes back
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ( !isExternalStorageMounted() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if ( playlist == null ) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if ( item == null ) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if ( item.type.isLiveStream() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone radio; notification and alarm sounds are allowed on
        // any device.
        if ( !hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Throws for any value besides the three RingtoneManager types; every caller passes one of
     * those.
     */
    private String ringtoneTypeName(int type) {
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * The text is also kept in trackTitle, which onSaveInstanceState stores as StatusText and
     * onCreate restores.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the player, to the playlist and to the REPEAT_MODE preference; commit
     * writes synchronously. One Toast is created and reused, so quick repeated changes replace the
     * message instead of queueing several.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("socrates.quotes.dubapps.SoundBoardActivity", 0);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Makes index current, then asks the player to play it. The item comes from the adapter, which
     * lists the playlist, and nothing is started when the item or the player is missing. A saved
     * cache position is passed as SEEK_TO, so an episode stopped at 90000 ms resumes there, and a
     * position of 0 starts from the beginning.
     */
    private void playTrack(int index) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", index);
            if ( audioCacheService != null ) {
                // Resume from the saved position
                int position = audioCacheService.getProgress(item.uri);
                if ( position >= 0 ) {
                    intent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // startService keeps the player running; binding when not yet bound brings the
            // connection back to fill audioService.
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands newPlaylist to the player while keeping the player's current track. When the player
     * holds a different version of the same playlist, its current index is reused if that slot
     * still holds the player's current item; otherwise the item is looked up in newPlaylist by
     * identity and then by uri. For example, after an expansion inserts an episode at the top, the
     * item that was at 4 is found at 5.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ( audioService == null || newPlaylist == null ) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null ) {
            Playlist.emptyPlaylist();
            if ( !servicePlaylist.isEqualTo(playlist) ) {
                if ( !servicePlaylist.isSamePlaylist(newPlaylist) ) {
                    // The player holds an unrelated playlist, so it is left untouched and
                    // newPlaylist gets no index or state.
                    return;
                }
                // Carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                    AudioItem current = audioService.getCurrentItem();
                    if ( current != null ) {
                        index = newPlaylist.indexOfItem(current);
                        if ( index == -1 ) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if ( newPlaylist.isValidIndex(index) ) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player's state is copied so onCreateEpisodeContextMenu, which reads
            // playlist.state, matches the player.
            newPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Resolves a stored cache file name through the cache service and checks that the file exists;
     * no bound cache or a null or empty name gives false. The service is read once into a local
     * because this runs on the sync task's thread while onStop may null the field.
     */
    private boolean cachedFileExists(String filePath) {
        final AudioCacheService cache = audioCacheService;
        return cache != null && filePath != null && filePath.length() > 0
                && new File(cache.getFilePath(filePath)).exists();
    }

    /**
     * Publishes a playlist builder result with folder, source, modes and detail screen as the
     * manager's current playlist, then asks the manager to expand it from the four resource arrays
     * and save the result. PLAYLIST_EXPANDED or an ERROR broadcast follows, and progress shows
     * meanwhile.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast_1586882228_40c4c6df6f_PlaylistManager.class);
        {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.folder = "Podcast_1586882228_40c4c6df6f/podcast_playlist_8";
            builder.source = Playlist.PlaylistSource.MANUAL;
            builder.shuffleMode = currentShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f_Episode";
            Podcast_1586882228_40c4c6df6f_PlaylistManager.setCurrentPlaylist(builder.build());
        }

        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586882228_40c4c6df6f_track_files);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586882228_40c4c6df6f_track_titles);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586882228_40c4c6df6f_track_descriptions);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586882228_40c4c6df6f_track_types);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586882228_40c4c6df6f_playlist.json");
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgressAction();
    }

    /**
     * The group id chosen in onCreateEpisodeContextMenu selects the action and the item id is the
     * row's playlist index. An id of -1 and unknown groups go to the superclass; every handled
     * group returns true even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if ( id == -1 ) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch ( group ) {
            case 1:
                // setAs ringtone
                if (ringtoneAllowed) {
                    // The write-settings right is needed first; without it the user is sent to the
                    // settings screen, and the storage permission step follows from
                    // onActivityResult.
                    if ( canWriteSettings() ) {
                        checkStoragePermissionThenSetRingtone(1, id);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(1, id);
                    }
                }
                break;
            case 2:
                // setAs notification
                if ( notificationAllowed ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermissionThenSetRingtone(2, id);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(2, id);
                    }
                }
                break;
            case 3:
                // setAs alarm
                if ( alarmAllowed ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermissionThenSetRingtone(3, id);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(3, id);
                    }
                }
                break;
            case 4:
                if ( shareEnabled) {
                    Intent share = null;
                    if ( playlist != null ) {
                        // getItem can return null for the index, which shows an error toast
                        // instead of a share sheet.
                        AudioItem audioItem = playlist.getItem(id);
                        if ( audioItem != null ) {
                            String what = describeItem(audioItem);
                            if (what.length() == 0) {
                                what = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, toolbarColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, what);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( share != null ) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if ( this.playlist != null ) {
                    AudioItem item1 = this.playlist.getItem(id);
                    if ( item1 != null ) {
                        // Dialog 3 shows a spinner, and its onPrepareDialog starts loading info
                        // for pendingTrackItem.
                        pendingTrackItem = item1;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if ( playlist != null ) {
                    AudioItem item1 = playlist.getItem(id);
                    // Download and play; play the track once it's downloaded
                    if ( item1 != null
                            && item1.isRemote()
                            && !item1.type.isLiveStream() ) {
                        // Each download-and-play request gets its own request code, so its
                        // PendingIntent is not merged with an earlier one.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pi = buildPlayPendingIntent(this, playlist, id, item1.title, requestCode);
                        if ( pi != null ) {
                            // When the cache service is not bound, the same download is sent as a
                            // start intent with the autoplay PendingIntent in its extras.
                            if ( audioCacheService != null ) {
                                audioCacheService.downloadAudio(item1.uri, false, true, pi);
                            }
                            else {
                                Intent intent1 = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("socrates.quotes.dubapps.extra.FROM_URI", item1.uri);
                                intent1.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
                                intent1.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", pi);
                                startService(intent1);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1586882228_40c4c6df6f");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if ( playlist != null ) {
                    AudioItem item1 = playlist.getItem(id);
                    if ( item1 != null
                            && item1.isRemote()
                            && !item1.type.isLiveStream() ) {
                        // Plain download, with no autoplay; unbound, the request goes to the
                        // service as a start intent.
                        if ( audioCacheService != null ) {
                            audioCacheService.download(item1.uri, false);
                        }
                        else {
                            Intent intent1 = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("socrates.quotes.dubapps.extra.FROM_URI", item1.uri);
                            intent1.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise the choice does nothing.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem item1 = playlist.getItem(id);
                    if ( item1 != null ) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Streaming and playing both go through playTrack, which resumes from any saved
                // cache position.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586882228_40c4c6df6f");
                break;
            case 16:
                // Pause track
                if (audioService != null) {
                    // Pause and stop act only when the player holds this playlist and this row is
                    // its current track.
                    boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if ( playing ) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
                break;
            case 17:
                // Stop track
                if (audioService != null) {
                    boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if ( playing ) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
                break;
            case 18:
                // Rewind
                if (audioService != null && playlist != null ) {
                    // A row being played is seeked to 0 and its saved position cleared; any other
                    // row only has its saved position set to 0, so the next playTrack passes
                    // SEEK_TO 0.
                    boolean repaint = false;
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if ( playing ) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        repaint = true;
                    }
                    else if ( audioCacheService != null ) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        repaint = true;
                    }
                    if ( repaint ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if ( playlist != null ) {
                    // Deletion goes through the bound cache when present, otherwise as a start
                    // intent; a DELETED broadcast then triggers the toast in
                    // AudioCacheServiceReceiver.
                    AudioItem item1 = playlist.getItem(id);
                    if ( item1 != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        }
                        else {
                            Intent intent1 = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("socrates.quotes.dubapps.extra.FROM_URI", item1.uri);
                            startService(intent1);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared helper whether the parent screen is reachable under the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(Podcast_1586882228_40c4c6df6f.this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 leaves the previous swatch in place.
        if (color != -1) {
            toolbarSwatch = color;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first call and afterwards only swaps in the current playlist and
     * cache provider, then restores the saved scroll position. If the player is bound, a pending
     * autoplay starts: autoPlayTrack first, otherwise row 0 when autoPlayPending is set.
     */
    private void setupAdapter() {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(
                    new EpisodeAdapter(
                            this, // activity
                            this, // clickListener
                            this, // contextMenuListener
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast_1586882228_40c4c6df6f
                    )
            );
        }
        else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
                if ( audioCacheService != null ) {
                    adapter.setCacheProvider(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if ( playlist != null ) {
            if ( audioService != null ) {

                if ( autoPlayTrack >= 0 ) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this starts playback when the player is
                    // stopped, or paused on another playlist; a player paused on this playlist is
                    // left alone.
                    if ( audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist ) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed whether or not it played, so a later setup never
                    // replays it.
                    autoPlayTrack = -1;
                }
                else if ( autoPlayPending ) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ( audioService.isStopped() || audioService.isPaused() &&  !isPlayingThisPlaylist ) {
                        playTrack(0);
                    }
                }
                else {
                    // No autoplay was requested, so there is nothing to clear.
                    return;
                }

                autoPlayPending = false;
            }

        }

    }

    /**
     * Reads the row index that saveScrollPosition stores in this activity's private preferences; 0
     * when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if ( layoutManager != null ) {
            // RecyclerView.NO_POSITION (-1) means no row is fully visible, for example while the
            // list is empty, and is stored as 0 instead.
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( visibleItem == RecyclerView.NO_POSITION) {
                visibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", visibleItem);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the player and the playlist exist and the player holds this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone check does not block on
     * that case.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @SuppressWarnings("deprecation")
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * b records whether the item was handled here; false lets the superclass try it. The repeat
     * items return false without a playlist. The goto-current-track item opens the episode screen
     * at the player's current index after publishing the playlist to the manager.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch ( item.getItemId() ) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    b = false;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    b = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    b = false;
                }
                break;
            case R.id.goto_current_track:
                boolean isCurrent = false;
                int current = -1;
                if ( playlist != null && audioService != null ) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    current = playlist.getCurrentIndex();
                }
                if ( isCurrent && current != -1 ) {

                    intent = new Intent(this, Podcast_1586882228_40c4c6df6f_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", current);

                    // The episode screen reads its playlist from the manager's static slot, so it
                    // is published before starting it.
                    Podcast_1586882228_40c4c6df6f_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);

                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                String what = "";
                // While the player is active its now-playing text is shared, unless it is the
                // no_track placeholder, followed by the current item's uri; otherwise the
                // playlist's current item is described, and the app name is the last fallback.
                if ( audioService != null && audioService.isActive() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)) ) {
                        what = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ( item1 != null ) {
                        if ( what.length() > 0 ) {
                            what += " ";
                        }
                        what += item1.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    what = describeItem(audioItem);
                }
                if (what.length() == 0) {
                    what = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(share);
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list returns to the same row
                // when setupAdapter restores it.
                saveScrollPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586882228_40c4c6df6f");
                Analytics.sendCustomEvent("Podcast", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                b = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                b = false;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                b = false;
                break;
        }
        return b || super.onOptionsItemSelected(item);
    }

    /**
     * Before onCreateOptionsMenu creates the refresh item, the request is only remembered in
     * progressShowing; once applied, the flag is cleared because the action view now shows
     * progress.
     */
    private void showProgressAction() {
        if ( refreshMenuItem == null ) {
            progressShowing = true;
        }
        else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            progressShowing = false;
        }
    }

    /**
     * Clearing progressShowing also cancels a request still waiting for the menu.
     */
    private void hideProgressAction() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressShowing = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto-current-track item is visible only when the player holds this playlist and it
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if ( item != null ) {
            boolean isCurrent = playlist != null && audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            int current = playlist != null ? playlist.getCurrentIndex() : -1;
            item.setVisible(isCurrent && current != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is shown as a toolbar action only when shareVisible; otherwise it is removed from
        // the menu.
        if ( shareVisible ) {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept, and a deferred progress request replayed, only when
        // needRefreshAction is set; otherwise the item is removed and its reference dropped so
        // showProgressAction only records the request.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showProgressAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The SAVE intent names only the file, so the playlist is published to the manager's static
     * slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.action.SAVE", null, this,
                Podcast_1586882228_40c4c6df6f_PlaylistManager.class);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586882228_40c4c6df6f_playlist.json");
        Podcast_1586882228_40c4c6df6f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs teardown in a fixed order. The playlist is saved if expandable and the manager is idle,
     * the sync task cancelled, the player unbound, the cache detached from the adapter, a cache
     * save requested while the service reference still exists, the cache unbound, the receivers
     * unregistered so nothing arrives while stopped, and cached views dropped. onStart rebuilds
     * all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ( playlistExpandable && !Podcast_1586882228_40c4c6df6f_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Rows lose their cache provider before the cache is unbound, so the adapter no longer
        // reads a released service.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.setCacheProvider(null);
        }

        // Must run before the unbind below, which nulls audioCacheService.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheConnecting) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgressAction();
    }

    /**
     * A running track-info load is cancelled so its listener does not post into a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if ( pendingTask != null ) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is an indeterminate spinner shown during a load, and
     * cancelling it stops the load and removes the dialog, so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch ( id ) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Podcast_1586882228_40c4c6df6f.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url is never new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Called by the load listeners, possibly off the UI thread, so the dialog work is posted to
     * uiHandler. It removes the spinner, fills the trackInfo fields and shows dialog 2. Real
     * metadata appends the song title after two line separators and lists status, listeners, peak,
     * maximum and bitrate; artist, album and year are blanked, so those sections are hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if ( uiHandler != null ) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    String shoutcast;

                    // StreamMetadata.empty() is compared by reference, as the placeholder passed
                    // when no metadata is loaded.
                    if ( metadata != null && metadata != StreamMetadata.empty() ) {
                        String nl = System.getProperty("line.separator");
                        title = metadata.getSongTitle().length() > 0
                                ? item.title + nl + nl + metadata.getSongTitle()
                                : item.title;
                        shoutcast = getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                    + nl;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.sendCustomEvent("Podcast",
                            "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** The track-info load has ended: forget the pending task and its item. */
    void clearLoadingState() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** Dialog 2 fills itself from the trackInfo fields in onPrepareDialog; start at the top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** The options menu follows the dialog state. */
    void prepareTrackInfoDialog() {
        supportInvalidateOptionsMenu();
    }

    /**
     * The dialog's scroll offset is read from the live view only while it is showing; otherwise
     * the key is left out and onCreate falls back to 0. progressShowing is saved as a
     * still-pending request so it is replayed after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( pendingTrackItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if ( scroll != null ) {
                int y = scroll.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitle);
    }

    /**
     * The saved values are read in onCreate from its Bundle argument.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list and both service connections before anything reads them, restores saved
     * state, takes autoplay from the intent, then gets the playlist. If the manager is already
     * loading or expanding, as after a rotation mid-refresh, no new request is started; otherwise
     * an expandable playlist is loaded with a maximum age and a fixed one is built from resources.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586882228_40c4c6df6f_activity_title);

        // The connections below use recyclerView, so it must exist before any service connects.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        playlistServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                if (playlist != null && audioService != null) {
                    Playlist playlist0 = audioService.getPlaylist();
                    // A player with no playlist or an empty one receives this playlist; one
                    // holding the same playlist is adopted, so indices and state match the player;
                    // an unrelated playlist is left alone.
                    if ( playlist0 == null || playlist0.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }
                    else if (playlist.isSamePlaylist(playlist0)) {
                        playlist = playlist0;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(playlist0);
                        }
                    }
                    // A sync runs after every player connection so row indicators match the
                    // player's state.
                    cacheSyncTask = new CacheSyncTask();
                    if ( cacheSyncTask != null ) {
                        cacheSyncTask.execute();
                    }
                    if (autoPlayTrack >= 0) {
                        // Same rule as setupAdapter: start when the player is stopped, or paused
                        // on another playlist.
                        if ( audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()) ) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if ( autoPlayPending ) {
                        // Pending autoplay without a row plays the first track.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                Podcast_1586882228_40c4c6df6f.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;

                // The shared cache file becomes current and this screen's file is merged into it;
                // AudioCacheServiceReceiver reacts to LOADED for either name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1586882228_40c4c6df6f_cache.dat");

                if (audioService != null) {
                    boolean sameAs = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if ( sameAs ) {
                        audioService.setUseCache(true);
                    }
                }
                // Rows start reading cache status as soon as the service is known, and the sync
                // then corrects entries against disk.
                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setCacheProvider(audioCacheService);
                }
                cacheSyncTask = new CacheSyncTask();
                if ( cacheSyncTask != null ) {
                    cacheSyncTask.execute();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheState = null;
                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setCacheProvider(null);
                }
            }
        };


        // Theme index used by the share fallback when it asks for the app name.
        if ( toolbarColor == -1 ) {
            toolbarColor = AppUtils.getThemeIndex(this);
        }

        boolean needLoadTrackInfo = false;
        // A track-info dialog that was showing, or a load in progress, forces the info to be
        // reloaded.
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            needLoadTrackInfo = showingTrackInfo;
            lastBadHtml = inState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needLoadTrackInfo = true;
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            trackTitle = inState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            progressShowing = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Only a fresh start recomputes the expandable flag when a load or expansion is already
        // running; progress shows only if that run is an expansion.
        boolean isExpanding = Podcast_1586882228_40c4c6df6f_PlaylistManager.isLoadingOrExpanding(this);
        if ( ! isExpanding ) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1586882228_40c4c6df6f_track_types,
                    R.array.Podcast_1586882228_40c4c6df6f_track_files);
            if ( playlistExpandable ) {

                needRefreshAction = true;
                // maxAge is 86400000 ms, which is 24 hours, unless track info is showing or
                // pending after a restore, when it is 0.
                long maxAge = !showingTrackInfo && !needLoadTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);

            }
            else {
                // A fixed playlist is built at once from the four resource arrays, with no manager
                // round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1586882228_40c4c6df6f/podcast_playlist_8";

                builder = builder.loadFromResources(
                        this,
                        R.array.Podcast_1586882228_40c4c6df6f_track_files,
                        R.array.Podcast_1586882228_40c4c6df6f_track_titles,
                        R.array.Podcast_1586882228_40c4c6df6f_track_descriptions,
                        R.array.Podcast_1586882228_40c4c6df6f_track_types
                        );

                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f_Episode";
                this.playlist = builder.build();
                setupAdapter();
            }
        }
        else {
            if ( inState == null ) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1586882228_40c4c6df6f_track_types,
                        R.array.Podcast_1586882228_40c4c6df6f_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show progress while the expansion is in progress
            if ( Podcast_1586882228_40c4c6df6f_PlaylistManager.isExpanding(this) ) {
                showProgressAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager mgr = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }
    }

    /**
     * Negative positions are ignored. The playlist is published to the manager for the episode
     * screen, and the screen starts after any interstitial ad.
     */
    @Override
    public void onEpisodeClick(int position) {
         // Start Episode activity
        if ( position < 0 ) {
            return;
        }

        Intent episodeIntent = new Intent(this, Podcast_1586882228_40c4c6df6f_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);

        Podcast_1586882228_40c4c6df6f_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityStarter(this, episodeIntent));
    }

    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int id) {
        // Rows outside the playlist get no menu.
        if ( playlist == null || ! playlist.isValidIndex(id) ) {
            return;
        }

        // Set title
        AudioItem item = playlist.getItem(id);
        // The item's title heads the menu, with a generic title when the item is null.
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Playback and download options need the cache
        if ( audioCacheService != null ) {

            // Download options for an episode that is not on the device
            if ( item != null
                    && item.isRemote()
                    && !item.isLocalFile()
                    && !audioCacheService.isCached(item.uri) ) {
                // Download entries need downloads enabled and a status other than queued,
                // downloading, downloaded or playing; download-and-play is also left out while
                // streaming.
                if ( cacheDownloadsEnabled ) {
                    boolean mayDownload = false;

                    // Check whether we may download and whether we're already downloading
                    // the item

                    CacheItem.Status status = audioCacheService.getStatus(item.uri);
                    if ( status != CacheItem.Status.QUEUED
                        && status != CacheItem.Status.DOWNLOADING
                        && status != CacheItem.Status.DOWNLOADED
                        && status != CacheItem.Status.PLAYING ) {
                        mayDownload = true;
                    }
                    if ( mayDownload ) {
                        CacheItem.Status status1 = audioCacheService.getStatus(item.uri);
                        if ( status1 != CacheItem.Status.STREAMING ) {
                            menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, id, 0, R.string.audio_context_menu_download);
                    }

                }

                // Option to cancel download
                boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING;
                // A running download can be cancelled.
                if (isDownloading) {
                    menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean mightStream = false;
                CacheItem.Status status = audioCacheService.getStatus(item.uri);
                // Streaming is offered unless the item is streaming, downloading, downloaded or
                // playing.
                if ( status != CacheItem.Status.STREAMING
                     && status != CacheItem.Status.DOWNLOADING
                     && status != CacheItem.Status.DOWNLOADED
                     && status != CacheItem.Status.PLAYING ) {
                    mightStream = true;
                }
                if ( mightStream ) {
                    menu.add(14, id, 0, R.string.audio_context_menu_stream);
                }

                boolean isPlayingMyTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id);

                // Pause item
                if ( isPlayingMyTrack && audioService.isPlaying() ) {
                    menu.add(16, id, 0, R.string.audio_context_menu_pause);
                }

                // Stop and rewind items
                if ( isPlayingMyTrack && (audioService.isPlaying() || audioService.isPaused()) ) {
                    menu.add(17, id, 0, R.string.audio_context_menu_stop);
                    // With this row in the player, rewind needs a position above 0; for other
                    // rows, a saved cache position above 0.
                    if ( audioService.getCurrentPosition() > 0 ) {
                        menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if ( audioCacheService.getProgress(item.uri) > 0 ) {
                    menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // For local or cached items, playback state comes from playlist.state, which
                // syncPlaylistWithService copies from the player.
                boolean isPlayingMyTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id);
                AudioService.PlaybackState state = playlist.state;

                // Play item
                if (!isPlayingMyTrack || state != AudioService.PlaybackState.Playing) {
                    // Play is offered unless this row is the one being played.
                    menu.add(15, id, 0, R.string.audio_context_menu_play);
                }

                if ( isPlayingMyTrack ) {
                    // Pause item
                    if ( state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing ) {
                        // Pause is offered while playing or preparing, stop for any state but
                        // Stopped.
                        menu.add(16, id, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop item
                    if ( state != AudioService.PlaybackState.Stopped ) {
                        menu.add(17, id, 0, R.string.audio_context_menu_stop);
                    }

                    // Rewind item
                    if ( audioService.getCurrentPosition() > 0 ) {
                        menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if ( audioCacheService.getProgress(item.uri) > 0 ) {
                    menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                }

                // Delete item
                if ( item != null && audioCacheService.isCached(item.uri) ) {
                    // Delete appears only for items with a cached file.
                    menu.add(19, id, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for every row whenever sharing is enabled.
        if ( shareEnabled ) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Codes 1, 2 and 3 come from checkStoragePermissionThenSetRingtone, and pendingRingtoneType
     * holds the row index. An empty grantResults, as when the request is interrupted, sets
     * nothing. The pending values are cleared on every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; each section's heading,
     * rule and text are visible only when its text is non-empty and GONE otherwise. Dialog 3
     * starts the info load for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch ( id ) {
            case 2:
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if ( textView != null ) {
                        // A null or empty title shows the track_has_no_title string instead.
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( artistHeadingView != null ) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if ( artistLineView != null ) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if ( artistTextView != null ) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( artistHeadingView != null ) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if ( artistLineView != null ) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if ( artistTextView != null ) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeadingView != null ) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if ( albumLineView != null ) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if ( albumTextView != null ) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( albumHeadingView != null ) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if ( albumLineView != null ) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if ( albumTextView != null ) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( yearHeadingView != null ) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if ( yearLineView != null ) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if ( yearTextView != null ) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( yearHeadingView != null ) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if ( yearLineView != null ) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if ( yearTextView != null ) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( shoutcastHeadingView != null ) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastLineView != null ) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastTextView != null ) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( shoutcastHeadingView != null ) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if ( shoutcastLineView != null ) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if ( shoutcastTextView != null ) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( descriptionHeadingView != null ) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionLineView != null ) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionTextView != null ) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved offset is reapplied only when a description is shown, and
                            // through post so it runs after layout has sized the text.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if ( scroll != null ) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if ( descriptionHeadingView != null ) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if ( descriptionLineView != null ) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if ( descriptionTextView != null ) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case 3:
                // Live streams load stream metadata only when isNewBadHtml is true, and otherwise
                // show info at once with empty metadata. Assets are opened under the playlist
                // folder, so uri "ep1.mp3" with folder "F" becomes "F/ep1.mp3". Other items are
                // read from their uri by FileInfoTask.
                final AudioItem item = pendingTrackItem;
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        if ( isNewBadHtml(item.uri) ) {
                            pendingTrackItem = item;
                            TrackInfoLoadTaskListener listener = new TrackInfoLoadTaskListener() {
                                @Override
                                public void onTrackInfoLoaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MediaCallbacks metadataTask = new MediaCallbacks(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoLoadTaskListener listener = new TrackInfoLoadTaskListener() {
                            @Override
                            public void onTrackInfoLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if ( item.isAsset() ) {

                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String filename = item.uri;
                                String playlistFolder = playlist.folder;
                                if ( playlistFolder != null && ! "".equals(playlistFolder) ) {
                                    filename = playlistFolder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if ( uiHandler != null ) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                            Podcast_1586882228_40c4c6df6f.this,
                                            R.string.error_bad_track_file,
                                            Toast.LENGTH_LONG
                                                          ).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask urlTask = new FileInfoTask(listener);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }

                }
                else {
                    // No pending item, for example when the dialog is shown again without one,
                    // gives an error toast.
                    if ( uiHandler != null ) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Podcast_1586882228_40c4c6df6f.this, R.string.error_bad_track_file, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.sendCustomEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * The scroll position is saved on every pause so the list reopens at the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set when the activity is being recreated for a configuration change and cleared again in the
     * next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the default play mode, binds the player with a START intent, then starts and binds the
     * cache service; starting it keeps it running after this screen unbinds. When the cache
     * connection is still bound, its files are reloaded instead. Each receiver is created and
     * registered only when null, pairing with onStop, which unregisters and nulls it.
     */
    @Override
    public void onStart() {
        super.onStart();

        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        if ( ! serviceBound && ! serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent("socrates.quotes.dubapps.audio.action.START", null, this, AudioService.class);

            intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if ( ! cacheBound && ! cacheConnecting ) {
            cacheConnecting = true;
            Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Make sure the service is started.
            startService(intent);

            // BIND_IMPORTANT raises the cache service's priority to that of this foreground screen
            // while bound.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ( cacheBound && audioCacheService != null ) {
            // The reload sends LOADED, and the receiver then starts a new sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1586882228_40c4c6df6f_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("socrates.quotes.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returning from the background re-checks an expandable playlist: a finished expansion is run
     * again, and a saved playlist is reloaded with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.reset();

            LoadStatus loadStatus = Podcast_1586882228_40c4c6df6f_PlaylistManager.readStatus(this);
            if ( loadStatus == LoadStatus.EXPANDED ) {
                refreshPlaylist();
            }
            else if ( loadStatus == LoadStatus.SAVED ) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * expiry is the maximum age in milliseconds the saved file may have; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiry) {
        Intent intent = new Intent("socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.action.LOAD", null, this,
                Podcast_1586882228_40c4c6df6f_PlaylistManager.class);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME",
                "Podcast_1586882228_40c4c6df6f_playlist.json");
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(intent);
    }

    /**
     * Code 50 returns from the write-settings screen; the ringtone flow continues only if writing
     * is now allowed and both pending values are set, and it is dropped otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ( pendingRequestCode != -1 && pendingRingtoneType != -1 ) {
                    checkStoragePermissionThenSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if ( view == null ) {
            return;
        }
        int id = view.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // Play hands this playlist to the player and starts its current index, or index 0
                // when there is no playlist.
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if ( playlist != null ) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586882228_40c4c6df6f");
            }
        }
        else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if ( id == R.id.prev ) {
            // When the player holds this playlist it moves itself; otherwise only the playlist's
            // own current index moves and the rows repaint.
            if ( isPlayingThisPlaylist() ) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
                return;
            }
            else if (playlist != null) {
                playlist.previous();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ( id == R.id.next ) {
            if ( isPlayingThisPlaylist() ) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
                return;
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ( id == R.id.indicator_shuffle ) {
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if ( id == R.id.indicator_repeat ) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            switch ( repeatMode ) {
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

    /**
     * One listener serves both buttons, so it must switch on which; dismissing with back or a tap
     * outside calls the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
}
