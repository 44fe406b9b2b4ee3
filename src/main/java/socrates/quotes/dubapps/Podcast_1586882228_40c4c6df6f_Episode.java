/*
 * Shows one podcast episode taken from a playlist and drives its playback and offline caching.
 * onStart binds the audio player service and the audio cache service and registers three local
 * broadcast receivers; onStop undoes all of it, so the screen only tracks service state while
 * visible. loadTrack fills in the episode text, pulls cache status and saved position, then calls
 * syncWithService to align the controls with what the player is doing. The receivers react only
 * when a broadcast names the URI of the track on screen, as returned by getCurrentFileUrl. The
 * seek bar is fed by a one-second poll while playing and by position broadcasts, and each position
 * is written back to the cache service so it can be restored later.
 */
package socrates.quotes.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

@SuppressWarnings("all")
public class Podcast_1586882228_40c4c6df6f_Episode extends AndromoActivity {

	// Never set, so the download actions stay hidden.
	private static boolean downloadEnabled;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it
	 * only when null, and onStop unregisters it and sets it back to null.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * The requested flag is set when bindService is called and the bound flag when the connection
	 * arrives; onStop unbinds if either is set, so a bind still pending is undone as well.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;

	/**
	 * Same pairing as the cache flags, for the audio service; onStart binds only when both are
	 * false.
	 */
	private boolean bindRequested;
	private boolean serviceBound;

	private AudioCacheService audioCacheService;
	private AudioService audioService;

	/**
	 * On connection the audio service's own instance replaces this one when isSamePlaylist holds,
	 * so screen and service then share one object and its current index.
	 */
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate looks it up; loadTrack uses it to label its analytics event.
	 */
	int categoryId = -1;
	/**
	 * Index of the episode shown in the playlist, -1 while none is loaded; loadTrack sets it only
	 * for an index whose item exists.
	 */
	private int trackIndex = -1;
    
	/**
	 * Replaced in onStart by the preference value; play() reads it to choose between streaming an
	 * uncached remote item and downloading it first.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Looked up lazily by setStatusMessage and setStatusText, and cleared in onStop so the next
	 * start looks the view up again.
	 */
	private TextView statusText;

	@Override
	protected boolean isParentReachable() {
    	return parentResolver.isReachable(this, "material");
    }
	
    private SeekBar seekBar;
    /**
     * Lazy lookup; onStop clears the field, and setupSeekBar always refetches the view instead of
     * using this cache.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
		return seekBar;
	}

	/**
	 * Each branch checks that the broadcast's source URI equals the track on screen, so progress
	 * of other episodes never touches this screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
		    		if (fromUri.equals(getCurrentFileUrl())) {
		    			long progressBytes = intent.getLongExtra("socrates.quotes.dubapps.extra.PROGRESS_BYTES", 0);
		    			long totalBytes = intent.getLongExtra("socrates.quotes.dubapps.extra.TOTAL_BYTES", 0);
		    			// A total of zero or less means the size is not known, so only the
		    			// received byte count is shown and the progress bar is left as it was.
		    			if (totalBytes > 0) {
		    				setStatusMessage(Formatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
		    				// Both values pass through the same conversion so progress and max
		    				// share one scale for the bar.
		    				final int progress = Formatter.toProgressUnits(progressBytes);
			    			final int max = Formatter.toProgressUnits(totalBytes);
			    			if (downloadProgress == null) {
			    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
			    			}
			    			if (downloadProgress != null) {
			    				downloadProgress.setMax(max);
			    				downloadProgress.setProgress(progress);
			    				// Once progress reaches max the bar is hidden, so a finished
			    				// download leaves no full bar on screen.
			    				downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
			    			}
		    			} else {
		    				setStatusMessage(Formatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
		    			}
		    			// The download and cancel items depend on the cache status, which changes
		    			// while a download runs.
		    			updateMenuItems();
		    		}
				}
			} else if ("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
		    		if (fromUri.equals(getCurrentFileUrl())) {
		    			setStatusText(CacheItem.Status.CANCELLED);
		    			hideDownloadProgress();
		    			updateMenuItems();
		    		}
				}
			} else if ("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
		    		if (fromUri.equals(getCurrentFileUrl())) {
		    			// A message from the downloader is preferred; without one the generic
		    			// error label for the ERROR status is shown.
		    			String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
		    			if (errorMessage != null && errorMessage.length() > 0) {
		    				setStatusMessage(context.getString(R.string.error_message, errorMessage));
		    			} else {
		    				setStatusText(CacheItem.Status.ERROR);
		    			}
		    			hideDownloadProgress();
		    			updateMenuItems();
		    		}
				}
			}
		}
	}

	/**
	 * Mirrors cache events for the episode on screen into the status text and menu; a file that
	 * has just finished downloading also gets its status stored in the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
				// LOADED names a cache file; only the two files this screen opens in
				// cacheConnection and onStart trigger a refresh.
				if (filename != null &&
						(filename.equals("audio_cache.dat") || filename.equals("Podcast_1586882228_40c4c6df6f_cache.dat")))
				{
					updateMenuItems();
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
		    		if (fromUri.equals(getCurrentFileUrl())) {
		    			updateMenuItems();
		    		}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
		    		if (fromUri.equals(getCurrentFileUrl())) {
		    			hideDownloadProgress();
		    			updateMenuItems();
		    			setStatusText(CacheItem.Status.DOWNLOADED);
		    			// A position is stored with the status only when the audio service is
		    			// on this track; -1 means none was read.
		    			if (audioCacheService != null && playlist != null) {
		    				int progress = -1;
		    				// isPlayingCurrentTrack is true only when audioService is non-null, so
		    				// reading the position here cannot meet a missing service.
		    				if (isPlayingCurrentTrack()) {
		    					progress = audioService.getCurrentPosition();
		    				}
		    				if (progress != -1) {
		    					audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.Status.DOWNLOADED);
		    				} else {
		    					audioCacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
		    				}
		    			}
		    		}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
		    		if (fromUri.equals(getCurrentFileUrl())) {
		    			setStatusMessage(context.getString(R.string.status_deleted));
		    			if (uiHandler != null) {
		    				// The deleted message stays for 4500 ms before the status is rebuilt
		    				// from playback or cache state.
		    				final int delay = 4500;
		    				uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The status is worked out when the runnable runs, not when it
									// is posted, and either service may have disconnected during
									// the delay, so both are checked again.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.Status.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.Status.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}
									updateMenuItems();
								}
		    				}, delay);
		    			}
		    			Toast.makeText(Podcast_1586882228_40c4c6df6f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		    		}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
		    		if (fromUri.equals(getCurrentFileUrl())) {
		    			setStatusText(CacheItem.Status.CANCELLED);
		    			updateMenuItems();
		    		}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
		    		if (fromUri.equals(getCurrentFileUrl())) {
		    			String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
		    			if (errorMessage != null && errorMessage.length() > 0) {
		    				setStatusMessage(context.getString(R.string.error_message, errorMessage));
		    			} else {
		    				setStatusText(CacheItem.Status.ERROR);
		    			}
		    			updateMenuItems();
		    		}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries its URI in a different extra from the other cache
				// broadcasts.
				String file = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				if (file != null && file.length() > 0) {
		    		if (file.equals(getCurrentFileUrl())) {
		    			String status = intent.getStringExtra("socrates.quotes.dubapps.extra.STATUS");
		    			if (status != null) {
			    			// The status extra must be the exact name of a CacheItem.Status
			    			// constant; Enum.valueOf throws for any other name.
			    			CacheItem.Status cacheStatus = CacheItem.Status.valueOf(status);
			    			setStatusText(cacheStatus);
			    			updateMenuItems();
		    			}
		    		}
				}
			}
		}
	}

	/**
	 * Turns player broadcasts into control, seek bar and status updates, but only for playback
	 * that belongs to this screen's track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("socrates.quotes.dubapps.extra.CURRENT_ITEM");
				// A state update applies only when it comes from the same player type this screen
				// sets on its own intents, the playlist's current index is the track on screen,
				// and the broadcast item matches that entry; anything else resets the screen to
				// idle.
				if (playerType == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
		    		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
		    		// The pause button is shown only for Playing; Paused, Stopped and Preparing
		    		// all show the play button.
		    		updateControls(state == AudioService.PlaybackState.Playing);
		    		if (state == AudioService.PlaybackState.Playing) {
		    			setupSeekBar();
		    			stopBlinking();
		    			// A cache status such as DOWNLOADED takes priority over PLAYING; PLAYING
		    			// is shown only when the cache reports NONE.
		    			setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));
		    		} else if (state == AudioService.PlaybackState.Paused) {
		    			startBlinking();
		    			setStatusText(CacheItem.Status.PAUSED);
		    		} else if (state == AudioService.PlaybackState.Stopped) {
		    			resetSeekBar();
		    			stopBlinking();
		    			setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
		    		} else if (state == AudioService.PlaybackState.Preparing) {
		    			stopBlinking();
		    			if (playlist != null) {
			    			AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								// Buffering is shown only for remote items that are not cached,
								// since a cached copy needs no buffering.
								if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
		    			}
		    		}
		    		// The go-to-track item is refreshed once playback starts, because the
		    		// service's current track may now differ from the one shown.
		    		if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
		    			updateGoToTrackItem();
		    		}
				} else {
					// Playback of another track, playlist or player leaves this screen looking
					// stopped: bar at zero, play button, steady time text.
					resetSeekBar();
					updateControls(false);
					stopBlinking();
				}
			} else if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				// isCurrentFile needs a non-empty URI equal to the track on screen.
				if (isCurrentFile(file)) {
		    		int position = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);
		    		if (getSeekBar() != null) {
		    			seekBar.setProgress(position);
		    			setCurrentTime(Formatter.formatMillis(position));
		    		}
		    		if (audioCacheService != null) {
		    			// The position is stored in the cache service so restoreSeekProgress and
		    			// setupSeekBar can show it after the track is reloaded.
		    			audioCacheService.setProgress(file, position);
		    		}
				}
			} else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The episode screen shows no now-playing text.
			} else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				// This local hides the field. The comparison uses the screen's field so the screen
				// follows the service to a new track of this playlist.
				int trackIndex = intent.getIntExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1586882228_40c4c6df6f_Episode.this.trackIndex && isPlaylistPlaying()) {
					// loadTrack does nothing when the playlist has no item at the new index.
					loadTrack(trackIndex);
				}
			} else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is connected.
				if (audioService != null) {
					setStatusText(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * On connect, reconciles this screen's playlist with the one the service holds, or adopts the
	 * service's playlist when this screen has none.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = ((AudioService)binder.serviceReference.get());

			// When the reference yields no service, serviceBound stays false while bindRequested
			// remains set, so onStart will not bind again until onStop clears both.
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			// Called first so the seek bar reflects the service's position before the playlist
			// checks below.
			setupSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same playlist: the service's instance is adopted so indexes and state come
					// from the service.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// A different playlist replaces the service's own only when nothing is
						// preparing, playing or paused there, so other playback is not cut off.
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
								servicePlaylist.state != AudioService.PlaybackState.Playing &&
								servicePlaylist.state != AudioService.PlaybackState.Paused) {

							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// A service with no playlist, or an empty one, simply takes this screen's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The options menu is rebuilt because the go-to-track item depends on the playlist
				// the service now holds.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// A service paused on this very track resumes the blinking time display that
					// marks the paused state.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							AudioItem serviceItem = audioService.getCurrentItem();
							if (item.isSameItem(serviceItem)) {
								startBlinking();
							}
						}
					}
				}
			} else {
				// Without its own playlist the screen adopts the service's one, but only when that
				// playlist was made for this screen: its class name matches exactly or contains
				// the stored fragment. The service's current track is then loaded.
				Playlist waitingPlaylist = audioService.getPlaylist();
				if (waitingPlaylist != null && waitingPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = Podcast_1586882228_40c4c6df6f_Episode.this.getClass().getName();
					if (className.equals(waitingPlaylist.activityClassName) || className.contains(waitingPlaylist.activityNameFragment)) {
						Podcast_1586882228_40c4c6df6f_Episode.this.playlist = waitingPlaylist;
						loadTrack(Podcast_1586882228_40c4c6df6f_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bindRequested is left set, so onStart does not try a second bind while the system
			// may still reconnect.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, selects the cache files for this podcast and shows the cached status and
	 * position of the track on screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The same two calls run in onStart when the cache is already bound, so the cache
				// files are set every time the screen starts.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1586882228_40c4c6df6f_cache.dat");

				// The track may have been loaded before the cache connected; its status and saved
				// position are filled in now.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The service reports the position itself while this track is loaded there.
						if (!isPlayingCurrentTrack()) {
							restoreSeekProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the connection state is cleared here; cacheBindRequested stays set until
			// onStop.
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Whole controls area; updateControls swaps its click listener between play and pause so a tap
	 * anywhere follows the button shown.
	 */
	private View buttonsView;

	/**
	 * Flipped on each blink tick; the tick applies the current value and then inverts it.
	 */
	private boolean blinkVisible;
	private TextView timeCurrent;
	private TextView timeTotal;

	private int toolbarColor;
	/**
	 * Replaced by applyColors with the toolbar's title text color; used to tint the buttons and
	 * the time and status texts.
	 */
	private int tintColor = 0xDFFFFFFF;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private ProgressBar downloadProgress;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem goToCurrentTrackItem;

	/**
	 * False, so onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareItem = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as the delayed status reset, run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Each time the timer runs it toggles the current time between visible and invisible, which
	 * makes the time blink while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Called for the Paused state by the receiver, syncWithService and the audio connection.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
    
	/**
	 * The time is made visible after stopping, so the text is never left hidden halfway through a
	 * blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (timeCurrent != null) {
				blinkTimer.stop();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Computes the wanted visibility of the download, cancel and delete items and asks for a menu
	 * redraw only if one changed, so frequent progress broadcasts do not redraw every time;
	 * onPrepareOptionsMenu then sets the final visibility, including the downloadEnabled check.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Remote here means a remote item with no cached copy; all three items require it.
			boolean remote = item != null && item.isRemote() && !audioCacheService.isCached(fromUri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean given = remote && canDownload(fromUri);
				if (visible != given) {
					downloadItem.setVisible(given);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean given = remote && isDownloading(fromUri);
				if (visible != given) {
					cancelDownloadItem.setVisible(given);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean given = remote && audioCacheService.isCached(getCurrentFileUrl());
				if (visible != given) {
					deleteItem.setVisible(given);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The item is shown when the service plays this screen's playlist, a track is on screen, and
	 * the playlist's current index is a different track.
	 */
	private void updateGoToTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean given = false;
			if (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack()) {
				given = true;
			}
			if (visible != given) {
				goToCurrentTrackItem.setVisible(given);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True only for DOWNLOADING; a queued item does not count here, unlike isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fromUri) {
    	if (audioCacheService == null) return false;
		CacheItem.Status status = audioCacheService.getStatus(fromUri);
		if (status == CacheItem.Status.DOWNLOADING) return true;
		return false;
	}

	private boolean isQueuedOrDownloading(String fromUri) {
    	if (audioCacheService == null) return false;
		CacheItem.Status status = audioCacheService.getStatus(fromUri);
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) return true;
		return false;
	}

	/**
	 * Allowed for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, ERROR
	 * and CANCELLED may start a new download; false without the cache service.
	 */
	private boolean canDownload(String fromUri) {
    	if (audioCacheService == null) return false;
		CacheItem.Status status = audioCacheService.getStatus(fromUri);
		if (status == CacheItem.Status.QUEUED ||
			status == CacheItem.Status.DOWNLOADING ||
			status == CacheItem.Status.DOWNLOADED ||
			status == CacheItem.Status.PLAYING) {
			return false;
		}
		return true;
	}

	/**
	 * Looks the bar up on first use, like the download progress branch of the receiver.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	    goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

	    downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

	    if (showShareItem) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		    }
	    } else {
	    	menu.removeItem(R.id.share);
	    }

	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem goToCurrentTrackItem = this.goToCurrentTrackItem;
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Example: the service plays this playlist at index 3 while track 1 is shown, so
				// the item appears; when the current index is -1 or equals the shown track it is
				// hidden.
				goToCurrentTrackItem.setVisible(same && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// The download items are shown only when downloadEnabled is set and both cache service and
		// playlist are present; otherwise all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean remote = item != null && item.isRemote() && !audioCacheService.isCached(fromUri);

			if (downloadItem != null) {
				downloadItem.setVisible(remote && canDownload(fromUri));
			}
			if (cancelDownloadItem != null) {
				// Here a queued download also shows the cancel item.
				cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(remote && audioCacheService.isCached(getCurrentFileUrl()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent intent;
	    switch (item.getItemId()) {
            case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
                return true;
            case R.id.share: {
            	// The screen title is used only when there is no playlist; with a playlist the
            	// text comes from the shown item.
            	String shareText = this.getTitle().toString();
				if (playlist != null) {
					String itemText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) {
            			String title = audioItem.title;
            			String artist = audioItem.artist;
            			String album = audioItem.album;
            			String date = audioItem.date;
            			boolean haveArtist = artist != null && artist.length() > 0;
            			boolean haveAlbum = album != null && album.length() > 0;
            			boolean haveDate = date != null && date.length() > 0;
            			// Builds "title (details)" followed by the URI. Example: title "Ep 5",
            			// album "Talks", no artist or date gives "Ep 5 (Talks) " plus the URI. A
            			// date that fails to parse is left out; with only such a date the result
            			// is "Ep 5 ()".
            			if (haveArtist || haveAlbum || haveDate) {
            				String details = title + " (";
                			if (haveArtist) {
                				details += artist;
                				if (haveAlbum) {
                					details += ", " + album;
                				}
                				if (haveDate) {
                					Date parsedDate = DateParser.parse(date);
                					if (parsedDate != null) {
                						details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                					}
                				}
                			} else if (haveAlbum) {
                				details += album;
                				if (haveDate) {
                					Date parsedDate = DateParser.parse(date);
                					if (parsedDate != null) {
                						details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                					}
                				}
                			} else if (haveDate) {
                				Date parsedDate = DateParser.parse(date);
                				if (parsedDate != null) {
                					details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                				}
                			}
                			title = details + ")";
            			}
            			itemText = title + " " + audioItem.uri;
        			}
					shareText = itemText;
            	}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is placed into the listening_to string resource before it is sent
				// as plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;
            }
            case R.id.download:
            	if (audioCacheService != null) {
            		// The boolean false is the same no-autoplay choice that the start intent below
            		// sends as AUTOPLAY.
            		audioCacheService.download(getCurrentFileUrl(), false);
            	} else {
            		// Without a bound cache, the request goes as a start intent, which also starts
            		// the service if it is not running.
            		Intent i = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            		i.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
            		i.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
            		startService(i);
            	}
            	return true;
            case R.id.cancel_download:
            	// Cancelling needs the bound service; without one the selection is ignored.
            	if (audioCacheService != null) {
            		audioCacheService.cancelDownload(getCurrentFileUrl());
            	}
            	return true;
            case R.id.delete:
            	if (audioCacheService != null) {
            		audioCacheService.deleteCachedFile(getCurrentFileUrl());
            	} else {
            		Intent i = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            		i.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
            		startService(i);
            	}
            	return true;
            case R.id.rewind:
            	// Rewinding needs the service on this playlist; the saved position is reset for
            	// the playlist's current item, which may be a track other than the one shown.
            	if (isPlaylistPlaying()) {
            		audioService.seekTo(0);
                	if (audioCacheService != null && playlist != null) {
                		AudioItem audioItem = playlist.getCurrentItem();
                		if (audioItem != null) {
                			audioCacheService.setProgress(audioItem.uri, 0);
                		}
                	}
            		// The bar and time are reset only when the service is on the track shown.
            		if (getSeekBar() != null && isPlayingCurrentTrack()) {
        				seekBar.setProgress(0);
        				setCurrentTime("0:00");
            		}
            	}
            	return true;
            case R.id.goto_current_track:
            	if (playlist != null) {
        			final int track = playlist.getCurrentIndex();
            		if (track != -1) {
            			// The playlist's current index is the track the service is on when the
            			// playlists are shared.
            			loadTrack(track);
            		} else {
    					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            		}
            	} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            	return true;
            case R.id.stop:
            	if (isPlaylistPlaying()) {
            		// Stop goes as a start intent to the audio service rather than a direct call.
            		intent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            		startService(intent);
            	}
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	/**
	 * Sets the bar to zero and the time to "0:00"; the bar's max is left unchanged.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}


	/**
	 * Polls the service position and re-posts itself on the seek bar every 1000 ms while playing.
	 * When paused it updates once without re-posting; a null bar (cleared in onStop), a missing
	 * service or a stopped player ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						// The bar is updated only when the service is on this playlist and this
						// track, but the chain keeps running while the service plays another
						// track.
						if (isPlaylist && audioService.currentTrackIndex == trackIndex) {
							int pos = audioService.getCurrentPosition();
							if (pos > 0) {
								seekBar.setProgress(pos);
								setCurrentTime(Formatter.formatMillis(pos));
							} else {
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
        	}
        }
    };

    private void setupSeekBar() {
        // The view is looked up again because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

    		boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    		boolean isPlayingThisTrack = false;
            if (isPlaylist && audioService.currentTrackIndex == trackIndex) {
            	isPlayingThisTrack = true;
            }
        	// The service must be prepared and on this track; only then are its duration and
        	// position used.
        	boolean isPlaying = audioService.isPrepared() && isPlayingThisTrack;

			if (isPlaying) {
				// The service reports duration and position in milliseconds, so the bar works in
				// milliseconds.
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(Formatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int dur = audioService.getDuration();
				setTotalTime(dur > 0 ? Formatter.formatMillis(dur) : "0:00");
				
				// The one-second poll starts only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
	        	AudioItem item = null;
	        	if (playlist != null) {
	            	item = playlist.getItem(trackIndex);
	        	}
	        	// When not playing here, the position saved in the cache is shown; a missing cache
	        	// or item leaves the bar at zero with the time text unchanged.
	        	if (audioCacheService != null && item != null) {
	        		int position = audioCacheService.getProgress(item.uri);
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

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A user drag seeks the service only when it is on this track, but the time
					// text and saved position change regardless, as long as the service is
					// connected. A drag while not playing therefore sets the start position that
					// play() reads from the bar.
					if (fromUser) {
						if (audioService != null) {
							if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.currentTrackIndex == trackIndex) {
									audioService.seekTo(progress);
								}
							}
							setCurrentTime(Formatter.formatMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFileUrl(), progress);
							}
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

			// The pause button is shown only when the service is actually playing this track, not
			// just prepared on it.
			boolean isPlayingCurrentSong = false;
    		if (audioService != null) {
    			isPlayingCurrentSong = audioService.isPlaying() && isPlayingThisTrack;
    		}
			updateControls(isPlayingCurrentSong);
        }
    }

	private boolean isPlaylistPlaying() {
    	// True whenever the service holds this playlist, whatever track it is on and whether or
    	// not it is playing.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586882228_40c4c6df6f_activity_title);

		// The controls layout is inflated into the stub; an inflated id of -1 leaves the id of the
		// layout's root as it is.
		ViewStub v = (ViewStub)findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(R.layout.episode_controls);
			v.setInflatedId(-1);
			View view = v.inflate();
			if (view == null) {
				v.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// Resolved once; the value is used later for the analytics label in loadTrack.
		if (categoryId == -1) {
			categoryId = AppUtils.getActivityId(this, Podcast_1586882228_40c4c6df6f.class.getName());
		}

		if (savedInstanceState != null) {
			// The index stored by onSaveInstanceState; Bundle.getInt gives 0 when the key is
			// missing.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// With a playlist already present and no saved track, the track comes from the launching
		// intent, whose TRACK_INDEX is -1 when absent.
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586882228_40c4c6df6f_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}

		LinearLayout l = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, l);

		// The hardware volume keys then adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 equals Color.WHITE, so applyColors takes the theme color branch at startup.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout l = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, l);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it does not keep toggling the time view after the screen is
		// destroyed.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Reuses the screen for a new episode: the playlist is replaced only when the manager returns
	 * one, and a TRACK_INDEX of -1 leaves the current track on screen.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist p = Podcast_1586882228_40c4c6df6f_PlaylistManager.getCurrentPlaylist();   
			if (p != null) {
				playlist = p;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1586882228_40c4c6df6f_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
        // Guards against binding twice when onStart runs again before onStop.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
			// This intent is only used for binding; bindService does not deliver it as a start
			// command.
			Intent intent = new Intent("socrates.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
        	cacheBindRequested = true;
        	Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	// The cache service is also started, so it keeps running after this screen unbinds,
        	// for example while a download continues.
        	startService(intent);
        	bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast_1586882228_40c4c6df6f_cache.dat");
        }

        // Receivers use the local broadcast manager, so only broadcasts sent within this app reach
        // them.
        if (audioReceiver == null) {
        	IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.broadcast.STATE_CHANGED");
	        filter.addAction("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("socrates.quotes.dubapps.broadcast.POSITION_CHANGED");
	        filter.addAction("socrates.quotes.dubapps.broadcast.TRACK_CHANGED");
	        filter.addAction("socrates.quotes.dubapps.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioReceiver, filter);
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
	        	localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
	        }
        }

        if (cacheReceiver == null) {
        	IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
	        filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
	        filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
	        filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
	        filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	       		localBroadcastManager.registerReceiver(cacheReceiver, filter);
	        }
        }

        // Runs with whatever service is already bound; the audio connection repeats it once
        // connected.
        setupSeekBar();
	}

    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is requested while audioCacheService still holds the bound service, since it is
		// cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding also covers a bind that was requested but never connected.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Views looked up lazily are cleared so the next start looks them up again.
		statusText = null;

		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// A white swatch leaves the controls and header backgrounds unchanged; the title text
		// color is applied either way.
		if (rgb != Color.WHITE) {
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(titleTextColor);
	}

	private void applyColors(int titleTextColor) {
		// White title text is replaced by the toolbar theme's title color when the theme attribute
		// resolves; any other color is used as given.
		if (titleTextColor == Color.WHITE) {
			int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        	if (id != 0) {
        		tintColor = ThemeUtils.getColor(ThemeUtils.getTitleTextColor(this, id));
        	}
		} else {
			tintColor = titleTextColor;
		}
		// The play and pause icons and five text views get the same tint so they stay readable on
		// the toolbar color.
		ImageView tintedView = (ImageView)findViewById(R.id.play);
		if (tintedView != null) {
			tintedView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tintedView = (ImageView)findViewById(R.id.pause);
		if (tintedView != null) {
			tintedView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView)findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586882228_40c4c6df6f_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private void pausePlayback() {
    	if (audioService != null && playlist != null) {
    		// Pausing applies only when the service is on this playlist and this track; PAUSED is
    		// stored in the cache before the pause intent is sent.
    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
		    	if (audioCacheService != null) {
		    		audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
		    	}
		    	Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        		startService(intent);	    		
    		}
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}

	private void updateControls(boolean isPlaying) {
		// Views are looked up lazily, so this may run before or after onCreate has found them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
        	// Exactly one of the play and pause buttons is visible, and a tap on the whole area
        	// does what the visible button does.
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
	 * Mirrors the STATE_CHANGED handling for the service's current state. When the service is on
	 * another playlist or track, the controls show idle instead.
	 */
	private void syncWithService() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				updateControls(false);
				stopBlinking();
				return;
			}
			// The pause button follows the service's playing flag, while the status text below
			// follows its state.
			updateControls(audioService.isPlaying());

	    	AudioService.PlaybackState state = audioService.getState();

	        if (state == AudioService.PlaybackState.Playing) {
    			setupSeekBar();
	        	stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));
	        } else if (state == AudioService.PlaybackState.Paused) {
	        	startBlinking();
				setStatusText(CacheItem.Status.PAUSED);
	        } else if (state == AudioService.PlaybackState.Stopped) {
	        	resetSeekBar();
	        	stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
	        } else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
	        }
		}
	}

	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// The index is stored only for an existing item, so an invalid index leaves the
				// previous track on screen.
				this.trackIndex = index;
				java.lang.String title = item.title;
				java.lang.String description = item.description;

				java.lang.String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if (parsedDate != null) {
						// Shown as a relative time with minute resolution and abbreviated units.
						java.lang.String timeTrans = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
						date = timeTrans;
					} else {
						// A date that does not parse is shown as the raw text.
						date = item.date;
					}
				}

				TextView template = (TextView)findViewById(R.id.title_text);
				if (template != null) {
					template.setText(title);
				}
				
				template = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The label is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
					// x_of_y string.
					java.lang.String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		            if (template != null) {
		                template.setText(trackLabel);
		                template.setVisibility(View.VISIBLE);
		            }
				} else {
		            if (template != null) {
		                template.setVisibility(View.GONE);
		            }
				}

				template = (TextView)findViewById(R.id.date_text);
		        if (date == null || date.length() == 0) {
		            if (template != null) {
		                template.setVisibility(View.GONE);
		            }
		        } else {
		            if (template != null) {
		                template.setText(date);
		                template.setVisibility(View.VISIBLE);
		            }
		        }

				template = (TextView)findViewById(R.id.description_text);
				if (template != null) {
					template.setText(description == null ? getString(R.string.no_description) : description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				
				// Both values are empty here, so the artist heading, line and text all end up
				// hidden.
				java.lang.String artist = "";
				java.lang.String album = "";
				if (artist.length() > 0 || album.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
				}
				if (artist.length() > 0) {
					if (album.length() > 0) {
						artist += " (" + album + ")";
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (album.length() > 0) {
						if (artistText != null) {
							artistText.setText(album);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
				}

				// Shows the cached status first; syncWithService at the end may overwrite it with
				// the playback state.
				updateCacheStatus(item.uri);

				// The download bar stays only while this item is downloading.
				if (getCacheStatus(item.uri) != CacheItem.Status.DOWNLOADING) {
					hideDownloadProgress();
				}

    			restoreSeekProgress(item.uri);

    			// Durations are in seconds and the bar in milliseconds: 1800 s sets a max of
    			// 1,800,000. A zero duration leaves the max and total time as they were.
    			if (item.duration > 0) {
    				setTotalTime(Formatter.formatSeconds(item.duration));
    				if (getSeekBar() != null) {
    					seekBar.setMax(item.duration * 1000);
    				}
    			}

    			updateGoToTrackItem();

    			updateMenuItems();
    			
    			// Run after the cache status so the player's state takes priority on screen.
    			syncWithService();

    			getActivityTitleForAnalytics();
    			// The label comes from the category resolved in onCreate.
    			Analytics.trackEvent("Podcast (" + AppUtils.getActivityLabel(this, categoryId) + ")", "Show Track", title);
			}
		}
	}

	private void restoreSeekProgress(java.lang.String fromUri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(fromUri);
			// Only positive positions are applied; a saved zero leaves the bar where it was.
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(Formatter.formatMillis(position));
			}
		}
	}

	private boolean isCurrentTrack() {
		// Compares the playlist's own current index to the shown track; the service is not
		// consulted.
		if (playlist != null) {
			int current = playlist.getCurrentIndex();
			if (current == trackIndex) {
				return true;
			}
		}
		return false;
	}

	private boolean isPlayingCurrentTrack() {
    	// Checks only that the service is on this playlist and track, not that it is playing.
    	boolean same = false;
		if (audioService != null && playlist != null) {
			same = playlist.isSamePlaylist(audioService.getPlaylist());
			if (same && audioService.currentTrackIndex == trackIndex) {
				return true;
			}
		}
		return false;
	}

	private boolean isCurrentFile(java.lang.String fromUri) {
    	return (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()));
    }

	private java.lang.String getCurrentFileUrl() {
    	// No playlist or no item at trackIndex yields an empty URI, which matches no broadcast URI
    	// because the receivers need a non-empty one.
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			return item.uri;
    		}
    	}
    	return "";
    }

	private void setStatusMessage(java.lang.String statusMessage) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	private void updateCacheStatus(java.lang.String fromUri) {
		// Without the cache service the status text is left unchanged.
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fromUri));
		}
	}

	private CacheItem.Status getCacheStatus(java.lang.String fromUri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fromUri);
		}
		// NONE stands in when no cache service is bound, so loadTrack hides the download bar.
		return CacheItem.Status.NONE;
	}

	private CacheItem.Status resolveCacheStatus(java.lang.String fromUri, CacheItem.Status defaultStatus) {
		// A cache status other than NONE wins; example: a DOWNLOADED file that starts playing
		// shows DOWNLOADED, not PLAYING.
		CacheItem.Status status = CacheItem.Status.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(fromUri);
		}
		if (status != CacheItem.Status.NONE) {
			return status;
		}
		return defaultStatus;
	}

	private void setStatusText(CacheItem.Status status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text; every other status shows its label.
			if (status == CacheItem.Status.STOPPED) {
				statusText.setText("");
			} else if (status == CacheItem.Status.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}		
	}

	@Override
	public void onBackPressed() {
		// The screen is finished before the default back handling.
		finish();
		super.onBackPressed();
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Uses the play mode current at the time of the tap, from onStart's preference read.
			play(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586882228_40c4c6df6f");
		}
	}

	/**
	 * The single instance is needed because updateControls swaps this same listener onto the
	 * buttons area.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	private final PauseClickListener pauseClickListener = new PauseClickListener();

	private void play(PlayMode playMode) {
    	// Requires a valid track index. The service receives this playlist first, so the
    	// TRACK_INDEX in the play intent refers to this screen's list.
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 2;
    			audioService.setActive(true);
    		}
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null) {
				// Local files and assets play straight away; remote items that are not live
				// streams depend on the cache and the play mode.
				if (item.isLocalFile() || item.isAsset()) {
					Intent i = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    		i.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
		    		i.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
		    		// The play intent carries the bar's position as SEEK_TO and stores it, so
		    		// playback resumes where the bar stands.
		    		final int position = getSeekProgress();
		    		i.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", position);
		    		if (audioCacheService != null) {
		    			audioCacheService.setProgress(item.uri, position);
		    		}
		    		setStatusText(CacheItem.Status.PLAYING);
		    		startAndBind(i);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
			    			Intent i = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    			i.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
			    			i.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
			    			final int position = getSeekProgress();
			    			i.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", position);
			    			audioCacheService.setProgress(item.uri, position);
			    			// STREAMING is shown only when the service already holds this file and
			    			// is streaming it; otherwise PLAYING.
			    			setStatusText(
			    					audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
			    							CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
			    			startAndBind(i);
						} else {
							if (playMode == PlayMode.STREAM) {
				    			Intent i = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    			i.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
					    		i.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
				    			final int position = getSeekProgress();
				    			i.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", position);
					    		audioCacheService.setProgress(item.uri, position);
				    			// The inverse choice: PLAYING only when the service already plays
				    			// a cached copy of this file.
				    			setStatusText(
				    					audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ?
				    							CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
				    			startAndBind(i);
							} else {
								// Download mode downloads with the autoplay flag true instead of
								// playing, and only when the status allows a new download and
								// external storage is available.
								if (canDownload(item.uri)) {
						    		java.lang.String fromUri = item.uri;
						    		if (fromUri != null && fromUri.length() > 0) {
						    			if (StorageUtils.isExternalStorageAvailable()) {
						    				audioCacheService.setProgress(item.uri, getSeekProgress());
						    				// A false return means the download could not be
						    				// started, which the user is told.
						    				if (!audioCacheService.download(fromUri, true)) {
						    					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						    				}
						    			} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						    			}
						    		}
						    	}							
							}
						}
					} else {
						// Remote items cannot be played in either mode without the cache service.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
	    	}
    	}
    }

    private int getSeekProgress() {
    	// Zero when the seek bar cannot be found.
    	int position = 0;
    	if (getSeekBar() != null) {
    		position = seekBar.getProgress();
    	}
		return position;
	}

	private void startAndBind(Intent intent) {
		// The start delivers the play command; binding follows only when the service is not bound
		// yet, otherwise the seek bar is refreshed right away.
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
    		setupSeekBar();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist only the header is set.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUrl())) {

				// Download actions are offered only for a remote item with no cached copy, and
				// only when downloadEnabled is set.
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, DOWNLOAD_AND_PLAY_INDEX, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, DOWNLOAD_INDEX, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUrl())) {
	            	addMenuItem(menu, CANCEL_DOWNLOAD_INDEX, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded, playing or paused.
				boolean streamAvailable = (audioCacheService != null && canStream(getCurrentFileUrl()));
				if (streamAvailable) {
					addMenuItem(menu, STREAM_INDEX, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_INDEX, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP_INDEX, R.string.audio_context_menu_stop);
				}
			} else {
				// Play is offered unless this track is already playing.
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY_INDEX, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY_INDEX, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE_INDEX, R.string.audio_context_menu_pause);
					}
				    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				    	addMenuItem(menu, STOP_INDEX, R.string.audio_context_menu_stop);
				    }
				}
			}

			boolean canRewind = false;
        	// Rewind is offered whenever the bar is beyond zero, even when the service is on
        	// another track.
        	if (seekBar != null) {
            	if (seekBar.getProgress() > 0) canRewind = true;
        	}
			if (canRewind) {
            	addMenuItem(menu, REWIND_INDEX, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentFileUrl())) {
            	addMenuItem(menu, DELETE_INDEX, R.string.audio_context_menu_delete);
			}
		}
    }

    private static void addMenuItem(ContextMenu menu, int index, int resId) {
    	// Adding is skipped when an item with this id already exists, so the same action never
    	// appears twice.
    	if (menu.findItem(index) == null) {
        	menu.add(0, index, 0, resId);
    	}
	}

    /**
     * Item ids given to addMenuItem and matched in onContextItemSelected.
     */
    private static final int DOWNLOAD_AND_PLAY_INDEX = 11;
    private static final int DOWNLOAD_INDEX = 12;
    private static final int CANCEL_DOWNLOAD_INDEX = 13;
    private static final int STREAM_INDEX = 14;
	private static final int PLAY_INDEX = 15;
    private static final int PAUSE_INDEX = 16;
    private static final int STOP_INDEX = 17;
    private static final int REWIND_INDEX = 18;
    private static final int DELETE_INDEX = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
	    switch (item.getItemId()) {
            case DOWNLOAD_AND_PLAY_INDEX:
            	if (playlist != null) {
        			final AudioItem audioItem = playlist.getItem(trackIndex);
        			if (audioItem != null) {
        				// Each download-and-play gets a fresh request code for its pending intent.
        				final int requestCode = IdGenerator.nextId();
            			PendingIntent pendingIntent = Podcast_1586882228_40c4c6df6f.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
            			if (audioCacheService != null) {
                    		// The pending intent goes with the download so playback can begin when
                    		// it finishes.
                    		audioCacheService.downloadAudio(getCurrentFileUrl(), false, true, pendingIntent);
            			} else {
                    		Intent i = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    		i.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
                    		i.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
                    		i.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                    		startService(i);
            			}
            			break;
        			}
            	}
				return true;
            case DOWNLOAD_INDEX:
            	if (audioCacheService != null) {
            		audioCacheService.download(getCurrentFileUrl(), false);
            		return true;
            	}
        		intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
        		intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
        		startService(intent);
            	return true;
            case CANCEL_DOWNLOAD_INDEX:
            	if (audioCacheService != null) {
            		audioCacheService.cancelDownload(getCurrentFileUrl());
            	}
            	return true;
	    	case DELETE_INDEX:
            	if (audioCacheService != null) {
            		audioCacheService.deleteCachedFile(getCurrentFileUrl());
            		return true;
            	}
        		intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl());
        		startService(intent);
            	return true;
			case STREAM_INDEX:
            	// Always streams, whatever the play mode preference says.
            	play(PlayMode.STREAM);
				break;
			case PLAY_INDEX:
            	play(playMode);
				break;
			case PAUSE_INDEX:
            	if (isPlayingCurrentTrack()) {
            		pausePlayback();
            	}
            	return true;
            case STOP_INDEX:
            	if (isPlaylistPlaying()) {
            		intent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            		startService(intent);
            	}
            	return true;
            case REWIND_INDEX:
            	if (isPlaylistPlaying()) {
            		audioService.seekTo(0);
                	if (audioCacheService != null && playlist != null) {
                		AudioItem audioItem = playlist.getCurrentItem();
                		if (audioItem != null) {
                			audioCacheService.setProgress(audioItem.uri, 0);
                		}
                	}
            		if (getSeekBar() != null && isPlayingCurrentTrack()) {
        				seekBar.setProgress(0);
        				setCurrentTime("0:00");
            		}
            	}
            	return true;
            default:
                return super.onContextItemSelected(item);
        }
		// Reached only through the break statements above.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586882228_40c4c6df6f");
		return true;
	}

	private boolean canStream(String fromUri) {
    	// False without the cache service.
    	if (audioCacheService == null) return false;
		CacheItem.Status status = audioCacheService.getStatus(fromUri);
		return status != CacheItem.Status.STREAMING &&
			status != CacheItem.Status.DOWNLOADING &&
			status != CacheItem.Status.DOWNLOADED &&
			status != CacheItem.Status.PLAYING &&
			status != CacheItem.Status.PAUSED;
	}

}
