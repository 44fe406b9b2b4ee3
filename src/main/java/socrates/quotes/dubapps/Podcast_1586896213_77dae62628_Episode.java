/*
 * Shows one podcast episode from a shared playlist and controls its playback, streaming and
 * download through two bound services: an audio player service and an audio cache service. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds and unregisters, so service references and receivers exist only between those two calls.
 * Binding completes asynchronously, which is why service calls check for a null reference.
 * Receivers match a broadcast to this screen by comparing its URI with getCurrentUri(), or by
 * comparing the playlist's current track. On a match they refresh the status text, seek bar,
 * play/pause buttons and menu items.
 */
package socrates.quotes.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1586896213_77dae62628_Episode extends AndromoActivity {
    /**
     * -1 until onCreate resolves it from the activity ID; showTrack passes it to
     * AppUtils.getActivityLabel for its analytics category.
     */
    int themeId = -1;

    /**
     * Reacts to cache-service broadcasts. Every branch except LOADED acts only when the
     * broadcast's URI equals the current episode's URI, so events for other episodes in the
     * playlist leave this screen untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
                // LOADED names a cache data file rather than an episode. Either the shared file or
                // this podcast's own file counts, since both are loaded when the cache service
                // connects and again on each onStart.
                if ((filename != null) && ((filename.equals(AUDIO_CACHE_FILE)) || (filename.equals(CACHE_FILE)))) {
                    updateMenuItems();
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // DOWNLOADING only refreshes the menu items; the progress text and bar come from
                // FileDownloaderReceiver's PROGRESS broadcasts.
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    updateMenuItems();
                }
            } else if (("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // Both outcomes mean the file is now local. The progress bar hides, Download gives
                // way to Delete, and DOWNLOADED is written back to the cache, together with the
                // playback position when this track is the one playing.
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.Status.DOWNLOADED);
                    setCacheStatus(fromUri, CacheItem.Status.DOWNLOADED);
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    // The deleted message stays for 4500 ms. The delayed runnable then replaces it
                    // with PLAYING or PAUSED if the player is in that state, and otherwise with
                    // the cache's status for the URI. That status is read when the runnable runs,
                    // not when the broadcast arrives.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.Status.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1586896213_77dae62628_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    showCacheStatus(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                    // A non-empty error text from the cache service is shown inside the
                    // error_message format; otherwise the ERROR status label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the episode URI in the FILE extra instead of FROM_URI.
                String filename = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri()))) {
                    String statusString = intent.getStringExtra("socrates.quotes.dubapps.extra.STATUS");
                    if (statusString != null) {
                        // statusString must be the exact name of a CacheItem.Status constant,
                        // because Enum.valueOf throws IllegalArgumentException for any other
                        // string.
                        CacheItem.Status status = CacheItem.Status.valueOf(statusString);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's progress, cancel and error broadcasts for the current episode. Each
     * branch also refreshes the menu items, so Download and Cancel follow the download state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    long progressBytes = intent.getLongExtra("socrates.quotes.dubapps.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("socrates.quotes.dubapps.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown: only the received byte count
                    // is shown, and the progress bar is left as it was. With a known total, for
                    // example 3 MB of 12 MB, both the text and the bar are updated.
                    // setDownloadProgress hides the bar once progress reaches the total.
                    if (totalBytes > 0) {
                        setStatusMessage(Formatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // setDownloadProgress takes ints, so both byte counts go through
                        // Formatter.toProgressUnits first.
                        setDownloadProgress(Formatter.toProgressUnits(progressBytes), Formatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusMessage(Formatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    // A cancelled download hides the bar and shows the CANCELLED label in place of
                    // the last progress text.
                    showCacheStatus(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto this screen. For state changes it identifies the
     * episode through the playlist's current index and item; for positions it uses the file URI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("socrates.quotes.dubapps.extra.CURRENT_ITEM");
                // Any mismatch means the service is busy with something other than this episode: a
                // player type other than 2, a missing playlist or item, another index, or another
                // item at the same index. The screen then shows idle controls instead of the
                // foreign state. Example: the service is on index 5 while trackIndex is 2, so the
                // play button appears and the seek bar resets to 0:00.
                if ((playerType != 2) || (playlist == null) || (audioItem == null) || (playlist.getCurrentIndex() != trackIndex) || (!audioItem.isSameItem(playlist.getCurrentItem()))) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                } else {
                    updateStatusState(AudioService.PlaybackState.valueOf(stateString));
                    // Entering Playing can move the playlist's current index away from the shown
                    // track, so the go-to-current-track item is checked again.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                }
            } else if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
                if (isCurrentFile(filename)) {
                    // The position is in milliseconds, the same unit as the seek bar's maximum and
                    // Formatter.formatMillis. It is also saved in the cache under the broadcast's
                    // file, so the episode resumes there later.
                    int seekPosition = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(Formatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the episode screen shows no now-playing text
            } else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when this screen's playlist is the one
                // loaded in the service and the index differs from the one shown.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action)) {
                // The error broadcast carries no URI, so it is not matched to an episode; the
                // ERROR label is shown whenever the player service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * This podcast's own cache data file. It is merged into the shared AUDIO_CACHE_FILE whenever
     * the cache service connects, and again on a restart while bound.
     */
    private static final String CACHE_FILE = "Podcast_1586896213_77dae62628_cache.dat";
    /**
     * Download items in both the context menu and the options menu are offered only while this
     * flag is true.
     */
    private static boolean downloadEnabled;
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Item IDs given to addMenuItem in onCreateContextMenu and matched by value in
     * onContextItemSelected.
     */
    private static final int CONTEXT_DOWNLOAD = 11;
    private static final int CONTEXT_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Binding is asynchronous, so work that needs the player service happens in this callback
     * rather than in onStart.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder ibinder) {
            // The binder exposes the service through serviceReference. When get() yields null, the
            // connection is not marked as made and the rest of the callback is skipped.
            audioService = (AudioService) (((ServiceBinder) ibinder).serviceReference.get());
            if (audioService == null) {
                return;
            }
            audioConnected = true;
            setupSeekBar();
            // When this screen already has a playlist, it is reconciled with the service's. An
            // empty service takes ours. A different playlist replaces the service's only while
            // that one is not preparing, playing or paused, so a running episode is not cut off
            // here. An equal playlist is swapped for the service's instance.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(currentPlaylist)) {
                    if ((currentPlaylist.state != AudioService.PlaybackState.Preparing) && (currentPlaylist.state != AudioService.PlaybackState.Playing) && (currentPlaylist.state != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    playlist = currentPlaylist;
                }
                // The options menu is rebuilt because go-to-current-track depends on which
                // playlist the service now holds.
                supportInvalidateOptionsMenu();
                // When the service is paused on this exact track, blinking stops, the same as
                // updateStatusState does for Paused.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isSameItem(audioService.getCurrentItem()))) {
                        stopBlink();
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's, but only when
                // the service uses player type 2. The playlist must also record this activity
                // class, either by exact name or by containing activityNameFragment. The service's
                // current track is then shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String localClassName = getClass().getName();
                    if ((localClassName.equals(currentPlaylist.activityClassName)) || (localClassName.contains(currentPlaylist.activityNameFragment))) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            audioConnected = false;
            audioService = null;
        }
    };
    /**
     * Once bound, the cache service is pointed at the shared data file and this podcast's file is
     * merged into it. Then the current episode's status and saved position are shown.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
                audioCacheService.loadAndMerge(CACHE_FILE);
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // The saved position is applied only when the player is not on this track.
                        // Otherwise setupSeekBar shows the live position, and restoring would
                        // overwrite it with an older stored value.
                        boolean overrideSeek = (audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (audioService.currentTrackIndex != trackIndex);
                        if (overrideSeek) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible; BlinkTimer decides when runs
     * happen. Its start and stop are called only through startBlink and stopBlink.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private LocalBroadcastManager broadcastManager;
    private View buttonsView;
    /**
     * audioConnected and cacheBound are set by the connection callbacks, while the pending flags
     * are set when bindService is called. Together they stop onStart from binding twice, and they
     * let onStop unbind even if a callback has not arrived yet.
     */
    private boolean audioConnected;
    private boolean audioBindPending;
    private boolean cacheBound;
    private boolean cacheBindPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * -1 means no episode is shown. It is set in showTrack once an item exists at the requested
     * index, and from the saved "Track" value in onCreate.
     */
    private int trackIndex = -1;
    private SeekBar seekBar;
    private boolean showShareItem = false;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private TextView statusView;
    private ProgressBar downloadProgress;
    /**
     * Color for the control icons and texts. applyToolbarColor replaces it with the toolbar title
     * color from the theme or from the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private boolean timeBlinkVisible;
    /**
     * Play mode used by the play button and the Play context item; onStart replaces it with the
     * default from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the delayed
     * status restore, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Refreshes the seek bar from the service position and reposts itself every 1000 ms while the
     * service is playing. When paused, it updates once and stops until setupSeekBar posts it
     * again. The seek bar moves only when the service is on this playlist and track; otherwise the
     * loop keeps running without changing the view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                boolean trackActive = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.currentTrackIndex == trackIndex);
                if (trackActive) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A zero or negative position is shown as 0:00 with the bar at the start.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(Formatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Plays in the preferred mode from playerType, not always streaming as the Stream
            // context item does.
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586896213_77dae62628");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Looks the seek bar up lazily, because onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * startService keeps the player running after this screen unbinds. The bind happens only when
     * not yet connected; an already bound service just refreshes the seek bar.
     */
    private void startAudioService(Intent audioServiceIntent) {
        startService(audioServiceIntent);

        if (!audioConnected) {
            audioBindPending = true;
            bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Skips IDs already in the menu, so an item is not added twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Prefers the cache's status for the URI over the default. Example: a downloaded episode that
     * starts playing shows the DOWNLOADED label, while an uncached one shows PLAYING. NONE, or no
     * bound cache service, falls back to defaultStatus.
     */
    private CacheItem.Status resolveCacheState(String uri, CacheItem.Status defaultStatus) {
        CacheItem.Status cacheStatus;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(uri);
        } else {
            cacheStatus = CacheItem.Status.NONE;
        }
        if (cacheStatus != CacheItem.Status.NONE) {
            return cacheStatus;
        }
        return defaultStatus;
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label.
     */
    private void showCacheStatus(CacheItem.Status cacheStatus) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if ((cacheStatus == CacheItem.Status.STOPPED) || (cacheStatus == CacheItem.Status.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * The bar is visible while progress is below total and hidden once they are equal. Example: 40
     * of 100 shows the bar at 40%, and 100 of 100 hides it.
     */
    private void setDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the audio service is on this track, its position is stored together with the status.
     * Otherwise, or when it reports -1, only the status is stored.
     */
    private void setCacheStatus(String uri, CacheItem.Status status) {
        if ((uri != null) && (audioCacheService != null) && (playlist != null)) {
            int position = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgressAndStatus(uri, position, status);
                return;
            }
            audioCacheService.setStatus(uri, status);
        }
    }

    /**
     * Maps a broadcast playback state onto the buttons, blink timer, seek bar and status text.
     * Preparing only shows buffering, and only for a remote episode that is not cached. Preparing
     * and any state other than Playing, Paused or Stopped return without showing a cache status.
     */
    private void updateStatusState(AudioService.PlaybackState playbackState) {
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
        CacheItem.Status newStatus;
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            newStatus = resolveCacheState(getCurrentUri(), CacheItem.Status.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlink();
            newStatus = CacheItem.Status.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            newStatus = resolveCacheState(getCurrentUri(), CacheItem.Status.STOPPED);
        } else {
            if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if ((audioCacheService == null) || (!audioCacheService.isCached(audioItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
            return;
        }
        showCacheStatus(newStatus);
    }

    /**
     * Chooses how to start the episode at trackIndex. Local files and assets play directly. Remote
     * items that are not live streams play from the cache when cached, stream in STREAM mode, and
     * otherwise start a download when canDownload allows. Live streams take none of these
     * branches. Every branch that plays puts the seek bar position into both the SEEK_TO extra and
     * the cache's progress, so playback resumes where the bar stands.
     */
    private void playTrack(PlayMode playMode) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            // The service gets this playlist and player type 2 before any intent is sent, so its
            // broadcasts will match this screen's check in AudioServiceReceiver.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if ((!audioItem.isLocalFile()) && (!audioItem.isAsset())) {
                    if ((!audioItem.isLiveStream()) && (audioItem.isRemote())) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(audioItem.uri)) {
                                Intent playIntent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // Cached file: STREAMING is shown only if the service is already
                                // on this file and reports streaming; otherwise PLAYING is shown.
                                showCacheStatus((audioService != null) && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                startAudioService(playIntent);
                                return;
                            }
                            if (playMode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // Streaming: PLAYING is shown only if the service is already on
                                // this file and playing its cached copy; otherwise STREAMING is
                                // shown.
                                showCacheStatus((audioService != null) && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                                startAudioService(playIntent);
                                return;
                            }
                            if (canDownload(audioItem.uri)) {
                                String uri = audioItem.uri;
                                if ((uri != null) && (uri.length() > 0)) {
                                    // A download needs external storage. Without it, a toast
                                    // explains this and nothing is started.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        // download returns false when it cannot start, and a toast
                                        // reports that. This path passes true, where the
                                        // download-only paths pass false.
                                        if (!audioCacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent playIntent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    showCacheStatus(CacheItem.Status.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * The whole buttons container follows the state: its click listener pauses while playing and
     * plays otherwise. Exactly one of the play and pause buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A download can start unless the episode is already queued, downloading, downloaded or
     * playing. Without a bound cache service the answer is false.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getStatus(uri);
        return (status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Displays the item at newTrackIndex and makes it the screen's track. An index with no item
     * changes nothing. trackIndex is updated only after the item is found, so getCurrentUri and
     * the receivers keep matching the previous episode until then.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            if (audioItem != null) {
                trackIndex = newTrackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String releaseDate = "";
                if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
                    // A parsable date is shown relative to now, in minute steps with abbreviated
                    // units and month. A date DateParser cannot read is shown exactly as stored.
                    Date date = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        CharSequence dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        releaseDate = dateText.toString();
                    } else {
                        releaseDate = audioItem.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The indicator is one-based: trackIndex 2 in a 10-item playlist passes 3 and
                    // 10 to the x_of_y string.
                    String indicatorString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(indicatorString);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if ((releaseDate != null) && (releaseDate.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(releaseDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }
                String artist = "";
                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // The cache status, download bar and saved position are refreshed for the new URI.
                // The download bar stays visible only while this episode is downloading.
                updateCacheStatus(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(audioItem.uri);
                // The duration is in seconds, as formatSeconds shows, while the seek bar works in
                // milliseconds, hence the factor 1000: 90 s gives a maximum of 90000. A duration
                // of 0 keeps the old maximum until setupSeekBar reads one from the service.
                if (audioItem.duration > 0) {
                    setTotalTime(Formatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                updateGoToTrackItem();
                updateMenuItems();
                // syncWithService runs after the display is filled, so when the service is on
                // another track its idle controls replace whatever the previous episode showed.
                syncWithService();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityLabel(this, themeId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Uses the playlist's own current index, not the service's currentTrackIndex as
     * isPlayingCurrentTrack does.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Used for the Cancel items; unlike isDownloading, it also accepts QUEUED.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getStatus(uri);
        return (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Stricter than isPlaylistPlaying: the service must also be on trackIndex.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Null and empty names do not match, so a missing file extra is ignored even though
     * getCurrentUri returns an empty string when no item is shown.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri()));
    }

    private CacheItem.Status getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.Status.NONE;
    }

    /**
     * Pauses only when the service is on this playlist and track. PAUSED is written to the cache
     * before the pause intent is sent.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex))) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);
            }
            Intent pauseIntent = new Intent("socrates.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * The seek bar holds the position in milliseconds; without a seek bar, playback starts at 0.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void setStatusMessage(String msg) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(msg);
        }
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * item. Receivers and cache calls compare against this value.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.Status cacheStatus = audioCacheService.getStatus(uri);
            showCacheStatus(cacheStatus);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the position the cache saved for the URI. A position of 0 or less leaves the seek
     * bar and time text as they were.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(Formatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Changes visibility only on a real difference and only then rebuilds the menu, so the
     * repeated calls from state broadcasts do not rebuild it each time.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean currentVisible = goToTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && (!isCurrentTrack());
            if (currentVisible != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Shows Download when the episode is remote, not cached and canDownload allows it; Cancel when
     * it is remote, not cached and downloading; and Delete when it is cached. Without a bound
     * cache or a playlist, all three are hidden. The menu is invalidated only if a visibility
     * changed, and onPrepareOptionsMenu then recomputes the items under its own rules.
     */
    private void updateMenuItems() {
        boolean optionsChanged = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null) && (audioItem.isRemote()) && (!audioCacheService.isCached(uri));
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && (canDownload(uri));
                if (currentVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    optionsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && (isDownloading(uri));
                if (currentVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    optionsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (audioCacheService.isCached(getCurrentUri()));
                if (currentVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    optionsChanged = true;
                }
            }
        } else {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                optionsChanged = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                optionsChanged = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                optionsChanged = true;
            }
        }
        if (optionsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Uses the same state mapping as updateStatusState, but reads the state from the bound
     * service. Change both together. When the service is on another track, the controls show
     * idle instead.
     */
    private void syncWithService() {
        if (audioService != null) {
            // A service busy with another track or playlist leaves this screen showing idle
            // controls rather than that track's state.
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                startBlink();
                return;
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            CacheItem.Status newStatus;

            AudioService.PlaybackState serviceState = audioService.getState();
            if (serviceState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();
                newStatus = resolveCacheState(getCurrentUri(), CacheItem.Status.PLAYING);
            } else if (serviceState == AudioService.PlaybackState.Paused) {
                stopBlink();
                newStatus = CacheItem.Status.PAUSED;
            } else if (serviceState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                newStatus = resolveCacheState(getCurrentUri(), CacheItem.Status.STOPPED);
            } else {
                if (serviceState == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && (audioItem.isRemote())) {
                            if ((audioCacheService == null) || (!audioCacheService.isCached(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                return;
            }
            showCacheStatus(newStatus);
        }
    }

    /**
     * Used for the Stopped state and for broadcasts about other tracks; the seek bar's maximum and
     * the total time are left unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again. With the service prepared on this track, the bar takes
     * its duration and position from the service, and progressUpdater starts when playing.
     * Otherwise the bar shows the position saved in the cache, or 0. The method also installs the
     * touch listener and sets the play/pause buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean trackActive = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.currentTrackIndex == trackIndex);
            if ((audioService.isPrepared()) && (trackActive)) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(Formatter.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int audioDuration = audioService.getDuration();
                if (audioDuration > 0) {
                    setTotalTime(Formatter.formatMillis(audioDuration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // progressUpdater reposts itself, so this single post starts the 1000 ms
                    // refresh loop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (audioItem != null)) {
                    int position = audioCacheService.getProgress(audioItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(Formatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags act. The service seeks only when it is on this track, but the new
            // position is always saved in the cache for this episode, and playTrack later starts
            // from the bar's position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if ((fromTouch) && (audioService != null)) {
                        boolean isSeekable = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.currentTrackIndex == trackIndex);
                        if (isSeekable) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(Formatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing this track.
            boolean isPlaying = ((audioService.isPlaying()) && (trackActive));
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void stopBlink() {
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    /**
     * Does nothing until setCurrentTime has found currentTimeView, so blinking starts only after a
     * time has been shown. It makes the view visible as the starting phase.
     */
    private void startBlink() {
        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches the IDs added in onCreateContextMenu. Download, download-only and delete fall
     * back to started-service intents when the cache service is not bound; cancel is skipped in
     * that case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case CONTEXT_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case CONTEXT_STREAM:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586896213_77dae62628");
                return true;
            case CONTEXT_PLAY:
                playTrack(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586896213_77dae62628");
                return true;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        // Each download-and-play request gets a new ID from IdGenerator for its
                        // play pending intent.
                        int notificationId = IdGenerator.nextId();
                        PendingIntent playPendingIntent = Podcast_1586896213_77dae62628.buildPlayPendingIntent(this, playlist, trackIndex, trackTitle, notificationId);
                        if (audioCacheService != null) {
                            // The bound call and the intent fallback pass the same URI and pending
                            // intent; the fallback marks the request with AUTOPLAY true.
                            audioCacheService.downloadAudio(getCurrentUri(), false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586896213_77dae62628");
                    } else {
                        return true;
                    }
                }
                return true;
            case CONTEXT_DOWNLOAD_ONLY:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent downloadOnlyIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadOnlyIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    downloadOnlyIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(downloadOnlyIntent);
                }
                return true;
            case CONTEXT_STOP:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case CONTEXT_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_REWIND:
                if (isPlaylistPlaying()) {
                    // Rewind resets the service position and the saved progress of the playlist's
                    // current item, which can be an episode other than the one shown. The seek bar
                    // resets only when the service is on this track.
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CONTEXT_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586896213_77dae62628_activity_title);
        // The controls come from a ViewStub filled with episode_controls. An inflated ID of -1,
        // which is View.NO_ID, keeps the ID given in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // themeId is resolved only once, while it still holds -1.
        if (themeId == -1) {
            themeId = AppUtils.getActivityId(this, "socrates.quotes.dubapps.Podcast_1586896213_77dae62628");
        }
        // The saved track index is restored here; onStart shows it once the playlist is available.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586896213_77dae62628_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor to take the title color from the theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the context menu for the play, pause and buttons views. Without a bound cache service
     * or a playlist, only the header is set. Remote episodes not yet cached get download, cancel
     * and stream items; other episodes get play. Pause, stop, rewind and delete appear according
     * to playback state, seek position and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View contextView, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, contextView, contextMenuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && (audioItem.isRemote()) && (!audioCacheService.isCached(getCurrentUri()))) {
                if ((downloadEnabled) && (canDownload(getCurrentUri()))) {
                    addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                String uri = getCurrentUri();
                if (audioCacheService != null) {
                    CacheItem.Status streamStatus = audioCacheService.getStatus(uri);
                    // Streaming is offered unless the episode is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = (streamStatus != CacheItem.Status.STREAMING) && (streamStatus != CacheItem.Status.DOWNLOADING) && (streamStatus != CacheItem.Status.DOWNLOADED) && (streamStatus != CacheItem.Status.PLAYING) && (streamStatus != CacheItem.Status.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no player service, isPlayingCurrentTrack is false, so this branch adds Play
                // without calling the service.
                if ((!isPlayingCurrentTrack()) || (!audioService.isPlaying())) {
                    addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if ((!isPlayingCurrentTrack()) || (!audioService.isPlaying())) {
                    addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only after the seek bar has moved past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the go-to, download, cancel and delete items, so later state changes can
     * toggle them without inflating the menu again. Share is removed unless showShareItem is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity is torn down.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Reuses this screen for a new episode request. The playlist is refreshed from the manager
     * when the manager has one, and a missing TRACK_INDEX (-1) keeps the episode already shown.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);
            Playlist newPlaylist = Podcast_1586896213_77dae62628_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;
        // Share and preferences build an intent and break out to the shared startActivity; every
        // other case returns directly.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.share:
                // The share text is the track title with artist, album and date in parentheses,
                // followed by the URI. Example: title T, artist A, no album and a parsable date
                // give "T (A, formatted date) uri". Without a playlist, the activity title is
                // shared instead.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if ((hasArtist) || (hasAlbum) || (hasDate)) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        shareText = trackTitle + " ";
                        shareText += audioItem.uri;
                    }
                    title = shareText;
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            case R.id.preferences:
                shareIntent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(shareIntent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track appears when this playlist is in the service and its current index
        // is set and differs from trackIndex. For example, a current index of 4 while showing 2
        // shows it.
        if (goToTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible((isPlaying) && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // Same rules as updateMenuItems, except that downloadEnabled is also required and Cancel
        // also accepts a queued episode.
        if ((downloadEnabled) && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null) && (audioItem.isRemote()) && (!audioCacheService.isCached(uri));
            if (downloadItem != null) {
                downloadItem.setVisible((downloadable) && (canDownload(uri)));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible((downloadable) && (isQueuedOrDownloading(uri)));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The episode is shown before the services are bound, so trackIndex is already set when
        // the connection callbacks compare against it.
        if (playlist == null) {
            playlist = Podcast_1586896213_77dae62628_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }
        // The preferred play mode is read on every start, so a change made in PodcastPreferences
        // applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here; it is started by startAudioService when the user
        // plays.
        if ((!audioConnected) && (!audioBindPending)) {
            audioBindPending = true;
            Intent startIntent = new Intent("socrates.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound. If it is still bound from before, its
        // data files are reloaded instead.
        if ((!cacheBound) && (!cacheBindPending)) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if ((cacheBound) && (audioCacheService != null)) {
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
            audioCacheService.loadAndMerge(CACHE_FILE);
        }
        // Each receiver is registered once per start and unregistered in onStop, which also clears
        // the field so the next start registers again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("socrates.quotes.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("socrates.quotes.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("socrates.quotes.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Runs last, so the seek bar reflects any state the services already had at the time of
        // binding.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while the service reference is still held; it is cleared just below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding also covers a bind that is still pending. The flags reset so the next onStart
        // binds again.
        if (audioConnected || audioBindPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached views are dropped; getSeekBar, setupSeekBar and the status setters look them
        // up again.
        statusView = null;
        seekBar = null;
    }

    /**
     * -1 means take the color from the toolbar theme's title color; when the theme attribute is
     * missing, textColor keeps its previous value. Any other value is used directly. The color
     * then tints the play and pause icons and the time, status, track and date texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarColorResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarColorResId != 0) {
                color = ThemeUtils.getColor(ThemeUtils.getTitleTextColor(this, toolbarColorResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(textColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(textColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(textColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // -1 means the swatch supplied no background color. The controls and the header then keep
        // their own, but titleColor is still applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicTools = (LinearLayout) findViewById(R.id.music_controls);
            if (musicTools != null) {
                musicTools.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586896213_77dae62628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The screens that count as parents come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
