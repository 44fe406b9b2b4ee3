/*
 * Plays the current track of a shared Playlist on one MediaPlayer. It is driven by start intents
 * and by methods that bound screens call, and it reports every state, track, position and error
 * change as a local broadcast. play releases any old player, builds a new one, picks a data source
 * (asset, cached file, local path or network) and prepares it asynchronously. onPrepared then
 * starts it, unless a pause arrived meanwhile. A PLAY that names a playlist the service does not
 * hold is parked in the awaited fields and finished when a playlist manager calls
 * onPlaylistLoaded. The service stays in the foreground while Playing or Preparing, and
 * onCompletion moves on according to the playlist's repeat mode.
 */
package socrates.quotes.dubapps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of one Playlist with a MediaPlayer. Commands arrive as intents
 * (PLAY, PAUSE, STOP, NEXT, PREVIOUS), and every change is reported as a local broadcast.
 * The screens bind it and share the Playlist object with it: the service keeps the
 * playlist's current index and state up to date.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies this into playlist.state, so screens holding the playlist see the same
     * value.
     */
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    private static final String ACTION_PLAY = "socrates.quotes.dubapps.audio.action.PLAY";
    private static final String ACTION_PAUSE = "socrates.quotes.dubapps.audio.action.PAUSE";
    private static final String ACTION_STOP = "socrates.quotes.dubapps.audio.action.STOP";
    private static final String ACTION_NEXT = "socrates.quotes.dubapps.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "socrates.quotes.dubapps.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "socrates.quotes.dubapps.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "socrates.quotes.dubapps.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "socrates.quotes.dubapps.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "socrates.quotes.dubapps.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "socrates.quotes.dubapps.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "socrates.quotes.dubapps.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "socrates.quotes.dubapps.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "socrates.quotes.dubapps.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "socrates.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "socrates.quotes.dubapps.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "socrates.quotes.dubapps.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "socrates.quotes.dubapps.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "socrates.quotes.dubapps.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "socrates.quotes.dubapps.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static hooks. */
    private static AudioService instance;

    /**
     * The service does not interpret this value. It is taken from PLAY intents and echoed in every
     * state broadcast.
     */
    public int playerType;
    /**
     * -1 means no track has been chosen yet, and play maps it to 0.
     */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until releasePlayer. Player calls that need a prepared player are
     * guarded by it.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    private boolean useCache;
    /**
     * -1 or 0 means no seek, because onPrepared applies only positive values.
     */
    private int pendingSeek = -1;

    // A PLAY for a playlist this service does not hold waits here for onPlaylistLoaded.
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private int awaitedSeek;

    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler for the once-a-second position ticks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the instance carried by the cache service's binder. Until this runs,
            // cacheService is null and setDataSource streams URL tracks instead of using the
            // cache.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Reports the position once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once playback leaves Playing or the player is released.
            // setState posts it again when Playing returns.
            if (state == PlaybackState.Playing && prepared) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called by a playlist manager (on its worker thread) for every playlist it loads. A PLAY that
     * waits for this playlist's id adopts it and starts.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // Moves to the main thread, so the awaited fields and the player are only touched there,
        // as in onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Reads instance when the task runs, so a service destroyed meanwhile ignores the
                // load. Loads of any other playlist id are ignored too.
                if (service != null && loadedPlaylist != null && service.awaitedPlaylistId != null
                        && service.awaitedPlaylistId.equals(loadedPlaylist.id)) {
                    // Cleared before play, so a second load of the same id does not restart
                    // playback.
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(loadedPlaylist);
                    service.play(service.awaitedTrackIndex, service.awaitedSeek);
                }
            }
        });
    }

    /** Called by a playlist manager after an expansion; the screens hand the new playlist over. */
    public static void onPlaylistExpanded(Playlist oldPlaylist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the static hooks. onDestroy clears it only if it still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8 (API 26), and earlier versions post
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE starts AudioCacheService if needed, and onDestroy unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound screens reach this service object through the binder to share the playlist and
        // read the state.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Missing extras keep the current player type and track index. A missing seek gives
            // -1, meaning none.
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY for another playlist, or before any playlist is held, waits for that
            // playlist. A PLAY without an id plays from whatever playlist is held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, trackIndex, seek,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(trackIndex, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                int next = nextIndex();
                // At the last track without ALL_TRACKS repeat, NEXT does nothing.
                if (next != -1) play(next, -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                int previous = currentTrackIndex - 1;
                if (previous < 0) {
                    // For example, at index 0 of a 5-track playlist, ALL_TRACKS goes to 4 and any
                    // other mode replays 0.
                    previous = playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? playlist.size() - 1 : 0;
                }
                play(previous, -1);
            }
        }
        // If the system kills the service, it is not recreated until the next start command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the position ticks and anything else queued on this handler before the player is
        // released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Records the request and fires loadIntent so a playlist manager loads that playlist. On
     * success it returns and leaves the request waiting for onPlaylistLoaded. With no intent or a
     * cancelled one, the request is dropped and the no-playlist error is broadcast.
     */
    private void awaitPlaylist(String playlistId, int trackIndex, int seek, PendingIntent loadIntent) {
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = trackIndex;
        awaitedSeek = seek;
        if (loadIntent != null) {
            try {
                loadIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                // Reported below.
            }
        }
        awaitedPlaylistId = null;
        broadcastError(getString(R.string.error_no_playlist));
    }

    /**
     * Starts the track at trackIndex, seeking to seek ms when it is 0 or more. The paused current
     * track resumes where it is; the playing or preparing current track is left alone.
     */
    private void play(int trackIndex, int seek) {
        if (trackIndex < 0) trackIndex = 0; // a playlist with no current track (-1) starts at its first
        // No playlist at all, or a null item from getItem, ends with the no-playlist error.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The same index and uri as the loaded track means resume, not reload. A Paused, prepared
        // player restarts at once. A Paused, unprepared one goes back to Preparing so that
        // onPrepared starts it.
        if (player != null && trackIndex == currentTrackIndex && item.isSameItem(currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // Any other track drops the old player first. That also resets prepared, streaming and
        // playingCachedFile before setDataSource sets them again.
        releasePlayer();
        // Compared before currentTrackIndex is overwritten, so reloading the same index, as
        // ONE_TRACK repeat does, sends no TRACK_CHANGED.
        boolean trackChanged = trackIndex != currentTrackIndex;
        currentTrackIndex = trackIndex;
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        pendingSeek = seek;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while the track plays with the screen off. This needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // Returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail stops the service and reports the track by its title, or by its uri when it has
            // no title.
            fail(item);
            return;
        }
        if (trackChanged) {
            Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            broadcastManager.sendBroadcast(intent);
        }
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // Preparing tells onPrepared to start playback. A pause before then switches the state to
        // Paused instead.
        setState(PlaybackState.Preparing);
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.type == AudioItem.TrackType.ASSET) {
            // Asset uris are relative to the playlist's folder in the assets. For example, folder
            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
            AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns, which the finally block does.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else if (item.type == AudioItem.TrackType.URL && useCache && cacheService != null
                && cacheService.isCached(item.uri) && new File(cacheService.getFilePath(item.uri)).exists()) {
            // Only URL tracks come from the cache. That needs useCache on, the cache service
            // bound, the uri marked cached and the file actually present; otherwise the uri
            // streams.
            player.setDataSource(cacheService.getFilePath(item.uri));
            playingCachedFile = true;
        } else {
            // FILE is a path; URL and STREAM are played from the network.
            player.setDataSource(item.uri);
            // FILE is local, so only URL and STREAM count as streaming.
            streaming = item.type != AudioItem.TrackType.FILE;
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only Playing or Preparing react; a pause in Stopped or Paused does nothing.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared does not start a paused player.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Clears a waiting PLAY, so a later onPlaylistLoaded does not start playback after a stop.
        awaitedPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // Ends the started service. It keeps running while screens stay bound.
        stopSelf();
    }

    private void fail(AudioItem item) {
        // stop runs first, so listeners get the Stopped state before the error message.
        stop();
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcastError(getString(R.string.unable_to_play_track, name));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // currentItem is cleared with the player, so isActive, getCurrentItem and
        // getNowPlayingText report no track until the next play.
        currentItem = null;
        prepared = false;
        streaming = false;
        playingCachedFile = false;
    }

    /** The track after the current one, wrapping only for ALL_TRACKS; -1 when there is none. */
    private int nextIndex() {
        int next = currentTrackIndex + 1;
        // For example, at index 2 of 3 tracks, next is 3, which is out of range: ALL_TRACKS gives
        // 0 and any other mode gives -1.
        if (next >= playlist.size()) {
            next = playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        return next;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Only positive seeks are applied, so a pending 0 or -1 starts from the beginning.
        if (pendingSeek > 0) player.seekTo(pendingSeek);
        pendingSeek = -1;
        // After a pause during preparation the state is Paused, so the prepared player stays
        // silent until play resumes it.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished track starts from the beginning next time.
        broadcastPosition(0);
        // -1 means stop, and a current index that is not valid in the playlist also stops.
        int next = -1;
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // ONE_TRACK repeats the same index. Any other mode uses nextIndex, which wraps only
            // for ALL_TRACKS.
            next = playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? currentTrackIndex : nextIndex();
        }
        if (next != -1) {
            // The player is released first, so play finds no player and reloads even the same
            // track instead of treating it as a resume.
            releasePlayer();
            play(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        fail(currentItem);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.state = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Sends the playlist's entry at currentTrackIndex, or null when there is no playlist.
        intent.putExtra(EXTRA_CURRENT_ITEM, playlist != null ? playlist.getItem(currentTrackIndex) : null);
        broadcastManager.sendBroadcast(intent);
        handler.removeCallbacks(positionUpdater);
        // Foreground only while Playing or Preparing. Paused and Stopped remove the notification
        // and leave the foreground.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .build());
        } else {
            stopForeground(true);
        }
        // The first position broadcast goes out at once, then one follows every second.
        if (newState == PlaybackState.Playing) handler.post(positionUpdater);
    }

    private void broadcastPosition(int position) {
        // Nothing is sent without a loaded track. Listeners match the position to a track by the
        // uri in EXTRA_FILE.
        if (currentItem != null) {
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            intent.putExtra(EXTRA_FILE, currentItem.uri);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The index of the loaded track follows it into the new playlist when it is there. */
    public void setPlaylist(Playlist playlist) {
        // Keeps the loaded track when screens swap in a new playlist object. For example, if the
        // loaded uri sits at index 7 of the new list, both the service's and the playlist's index
        // become 7.
        this.playlist = playlist;
        if (playlist != null && currentItem != null) {
            int index = playlist.indexOfUri(currentItem.uri);
            if (index != -1) {
                currentTrackIndex = index;
                playlist.setCurrentIndex(index);
                playlist.state = state;
            }
        }
    }

    /** The loaded track (playing, paused or preparing); null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        // The player is queried only when prepared, since otherwise it is null or not ready.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared or the length is unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist this reports SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored on the shared playlist. nextIndex, onCompletion and PREVIOUS read it from there
        // when they run.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    /** With true, a URL track whose download is finished plays from the cached file. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** An explicit play: the playlist just set wins over a PLAY still waiting for its playlist. */
    public void setActive(boolean active) {
        if (active) awaitedPlaylistId = null;
    }

    /** Seeks the loaded track; before it is prepared, the position is applied once it is. */
    public void seekTo(int position) {
        // For example, seekTo(30000) while preparing stores pendingSeek, and onPrepared seeks
        // there. With no player at all, the position is dropped.
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (player != null) {
            pendingSeek = position;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** True while a track is loaded. */
    public boolean isActive() {
        return currentItem != null;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlayingCachedFile() {
        return playingCachedFile;
    }

    public String getNowPlayingText() {
        // A loaded track with no title gives null here.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        // The action strings are private. Screens get them from these getters to build command
        // intents for onStartCommand.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
