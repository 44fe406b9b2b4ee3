/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and options and context menus for downloading, cancelling, deleting, streaming,
 * rewinding and sharing. In onStart it binds to AudioService for playback and to AudioCacheService
 * for downloaded-file state, and registers three local broadcast receivers; onStop undoes all of
 * this. The receivers and the service connections feed player state, position, track changes and
 * download progress back into the views. The field trackIndex marks the shown episode, and most
 * decisions compare it with the service's currentTrackIndex or the playlist's current index to
 * tell whether an event concerns this episode. Either service can be null at any time, so each
 * path checks for that before use.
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

public class Podcast_1586882294_4d49f5d522_Episode extends AndromoActivity {
	/**
	 * Starts at -1, meaning not yet resolved. onCreate fills it from AppUtils.getActivityId, and
	 * showTrack uses it to label its analytics event.
	 */
	int podcastId = -1;
	/**
	 * Position of the shown episode in playlist, or -1 before showTrack has accepted an index.
	 * onSaveInstanceState writes it under "Track" and initPlaybackState reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * onStart replaces this with PodcastPreferences.getDefaultPlayMode each time the screen
	 * starts. The play button and context item 15 use it, while context item 14 always passes
	 * STREAM.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Posts the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * The view fields below are looked up on first use through findViewById and then cached.
	 * onStop clears statusText and seekBar so that they are looked up again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsContainer;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * May be replaced by the service's own Playlist object when both describe the same playlist,
	 * so that this screen and the service then read the same current index.
	 */
	private Playlist playlist;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the options
	 * menu has been built; updateMenuItems and onPrepareOptionsMenu change their visibility.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Default tint for the controls, overwritten by applyTint.
	 */
	private int tintColor = -536870913;
	/**
	 * Background colour taken from the toolbar swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * A single instance of each listener is kept so that updatePlayPauseButtons can swap the
	 * buttons container's click listener between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
		
	/**
	 * Static flag that gates the download entries in onPrepareOptionsMenu and the two download
	 * items of the context menu; it starts false.
	 */
	private static boolean downloadsAllowed;

	/**
	 * playerConnected becomes true only after onServiceConnected obtains a live service.
	 * playerBindPending is set just before bindService, so onStart does not bind twice while a
	 * connection is still on its way. onStop clears both.
	 */
	private boolean playerConnected;
	private boolean playerBindPending;
	private AudioService playerService;
	/**
	 * Reconciles this screen's playlist with the one the service already holds when the binding
	 * completes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The binder holds the service through serviceReference; if get() returns null the
			// method returns and playerConnected stays false.
			playerService = (AudioService) binder.serviceReference.get();
			if (playerService == null) {
				return;
			}
			playerConnected = true;
			// The seek bar is refreshed first, because it could not be filled while playerService
			// was null.
			setupSeekBar();			
			
			// Four cases: if the service has no playlist or an empty one, it receives ours; if it
			// has the same playlist, ours is replaced by its object; if it has another playlist
			// that is not Preparing, Playing or Paused, ours replaces it; if that other playlist
			// is active, it keeps playing and ours is left alone.
			if (playlist != null) {
				Playlist currentPlaylist = playerService.getPlaylist();
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {					
					playerService.setPlaylist(playlist); // set the playlist in the service
					playerService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
				} else if (!((currentPlaylist.state == AudioService.PlaybackState.Preparing) || (currentPlaylist.state == AudioService.PlaybackState.Playing) || (currentPlaylist.state == AudioService.PlaybackState.Paused))) {
					playerService.setPlaylist(playlist);
					playerService.playerType = 2;
				}					
				// Rebuilds the options menu so the go-to-current-track item reflects the service
				// that has just been bound.
				supportInvalidateOptionsMenu();
				// If the service is paused on the shown episode, the time starts blinking at once
				// instead of waiting for the next STATE_CHANGED broadcast.
				if ((playerService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					if (playerService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentDisplayedItem = playlist.getCurrentItem();
						if (currentDisplayedItem != null) {
							if (currentDisplayedItem.isSameItem(playerService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				}
			} else {
				// With no playlist yet, the screen adopts the service's playlist when its player
				// type is 2 and the playlist records this activity, either by its exact class name
				// or by a class name that contains activityNameFragment. It then shows that
				// playlist's current track.
				Playlist currentPlaylist = playerService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
					if (playerService.getPlayerType() == 2) {
						String className = getClass().getName();
						if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.activityNameFragment)) {
							playlist = currentPlaylist;
							int currentTrackIndex = playlist.getCurrentIndex();
							showTrack(currentTrackIndex);
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// playerBindPending is left as it is here; onStop still calls unbindService when it is
			// set.
			playerConnected = false;
			playerService = null;
		}
	};

	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService cacheService;
	/**
	 * Loads the cache state once AudioCacheService is bound and brings the status text, stored
	 * position and menus up to date.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			// cacheBound is set even when the reference is empty, so onStart will not bind again;
			// cacheService stays null in that case and every cache path skips.
			cacheBound = true;
			if (cacheService != null) {
				// load the cache file
				cacheService.setCurrentFile("audio_cache.dat");
				// The shared cache file is made current and this podcast's own cache file is
				// merged into it; onStart repeats the same pair of calls when the service is
				// already bound.
				cacheService.loadAndMerge("Podcast_1586882294_4d49f5d522_cache.dat");
				if (playlist != null) {
					AudioItem currentDisplayedItem = playlist.getItem(trackIndex);
					if (currentDisplayedItem != null) {
						updateCacheStatus(currentDisplayedItem.uri);
						// The stored position is shown only when the player is not on this
						// episode; when it is, setupSeekBar and progressUpdater show the live
						// position instead.
						if ((playerService == null) || (!((playlist.isSamePlaylist(playerService.getPlaylist())) && (playerService.currentTrackIndex == trackIndex)))) {
							showCachedProgress(currentDisplayedItem.uri);
						}
					}
					// Download, cancel and delete visibility depends on the cached state that has
					// just been loaded.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Created and registered in onStart; unregistered and set back to null in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Turns player broadcasts into UI changes, acting only when the event concerns the episode
	 * shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override	
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("socrates.quotes.dubapps.extra.CURRENT_ITEM");
				// Any event from another player type, without an item, or arriving while the
				// playlist's current index differs from trackIndex puts the controls in their idle
				// state. For example, showing index 3 while index 5 plays leaves the controls
				// idle.
				if ((playerType != 2) || (playlist == null) || (audioItem == null) || (playlist.getCurrentIndex() != trackIndex)) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					return;
				}

				if (audioItem.isSameItem(playlist.getCurrentItem())) {
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// for null or for any other string.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						// A known cache status such as DOWNLOADED is shown in place of PLAYING;
						// only NONE falls back to PLAYING.
						updateStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.Status.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						updateStatusText(CacheItem.Status.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						updateStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.Status.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						// "Buffering" appears only for a remote item that the cache does not hold
						// or when the cache service is not bound; local and cached files start
						// without it.
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if ((item != null) && (item.isRemote())) {
								if (cacheService == null || !cacheService.isCached(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						// The go-to-current-track item can only change when the service starts
						// playing, so it is re-evaluated only in that case.
						updateGotoItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					return;
				}
			} else if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				// Positions for other files are ignored. The new position moves the seek bar and
				// is also saved in the cache, so reopening the episode restores it.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(Formatter.formatMillis(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update for this screen
			} else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only while the service holds
				// this playlist, and only when the index actually changes.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			} else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the player service is bound.
				if (playerService != null) {
					updateStatusText(CacheItem.Status.ERROR);
				}
			}
		}
	};

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Reflects download progress, cancellation and errors for the shown episode's file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadedFromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				// The shown file name is "" when no item is shown, and the length check rejects
				// empty URIs, so no broadcast matches in that case.
				if ((downloadedFromUri != null) && (downloadedFromUri.length() > 0) && (downloadedFromUri.equals(getCurrentFileName()))) {
					long progress = intent.getLongExtra("socrates.quotes.dubapps.extra.PROGRESS_BYTES", 0);
					long maxProgress = intent.getLongExtra("socrates.quotes.dubapps.extra.TOTAL_BYTES", 0);
					// With a known total, the text reads "x of y" and the progress bar is updated.
					// The bar hides itself once progress reaches the maximum, for example 5000 of
					// 5000 bytes.
					if (maxProgress > 0) {
						String statusMessageText = Formatter.formatProgress(context, progress, maxProgress, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(statusMessageText);
						// Both byte counts pass through Formatter.toProgressUnits because
						// ProgressBar takes int values.
						int intProgress = Formatter.toProgressUnits(progress);
						int maxIntProgress = Formatter.toProgressUnits(maxProgress);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxIntProgress);
							downloadProgress.setProgress(intProgress);
							downloadProgress.setVisibility(intProgress < maxIntProgress ? View.VISIBLE : View.GONE);
						}
					} else {
						// Without a total size only the byte count so far is shown, and the
						// progress bar is left untouched.
						String statusMessageText = Formatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(statusMessageText);
					}
					// Updates the menu so that cancel and download match the new cache state while
					// the download runs.
					updateMenuItems();
				}
			} else if ("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadedFromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if ((downloadedFromUri != null) && (downloadedFromUri.length() > 0) && (downloadedFromUri.equals(getCurrentFileName()))) {
					updateStatusText(CacheItem.Status.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadedFromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if ((downloadedFromUri != null) && (downloadedFromUri.length() > 0) && (downloadedFromUri.equals(getCurrentFileName()))) {
					String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
					// The service's own message is preferred; without one the generic ERROR label
					// is shown.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheItem.Status.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	};

	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Keeps the status text, progress bar and menus in step with AudioCacheService events for the
	 * shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
				// Only loads of the two cache files used by this screen refresh the menus.
				if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast_1586882294_4d49f5d522_cache.dat")))) {
					updateMenuItems();
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String downloadedFromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if ((downloadedFromUri != null) && (downloadedFromUri.length() > 0) && (downloadedFromUri.equals(getCurrentFileName()))) {
					updateMenuItems();
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String downloadedFromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if ((downloadedFromUri != null) && (downloadedFromUri.length() > 0) && (downloadedFromUri.equals(getCurrentFileName()))) {
					// The same handling serves a fresh download and a file already in the cache:
					// hide the bar, update the menus, show DOWNLOADED and record that status in
					// the cache.
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheItem.Status.DOWNLOADED);
					if ((downloadedFromUri != null) && (cacheService != null) && (playlist != null)) {
						// A value of -1 means the player service is not on this track. Only the
						// DOWNLOADED status is stored then, and the saved position is left unchanged.
						int playbackPosition = -1;
						// The live position is read only when the service is on this very track.
						if (isPlayingThisTrack()) {
							playbackPosition = playerService.getCurrentPosition();
						}
						if (playbackPosition != -1) {
							cacheService.setProgressAndStatus(downloadedFromUri, playbackPosition, CacheItem.Status.DOWNLOADED);
						} else {
							cacheService.setStatus(downloadedFromUri, CacheItem.Status.DOWNLOADED);
						}
					}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String downloadedFromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if ((downloadedFromUri != null) && (downloadedFromUri.length() > 0) && (downloadedFromUri.equals(getCurrentFileName()))) {
					// The "deleted" message stays for 4500 ms; after that the runnable below puts
					// back the player status or, failing that, the cache status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// While the player is on any track, PLAYING or PAUSED takes
								// priority over the cache status. If both services are gone by
								// then, only updateMenuItems runs, and it hides the three download
								// items.
								if (playerService != null) {
									if (playerService.isPlaying()) {
										updateStatusText(CacheItem.Status.PLAYING);
									} else if (playerService.isPaused()) {
										updateStatusText(CacheItem.Status.PAUSED);
									} else if (cacheService != null) {
										updateStatusText(cacheService.getStatus(getCurrentFileName()));
									}
								} else {
									if (cacheService != null) {
										updateStatusText(cacheService.getStatus(getCurrentFileName()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1586882294_4d49f5d522_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				String downloadedFromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if ((downloadedFromUri != null) && (downloadedFromUri.length() > 0) && (downloadedFromUri.equals(getCurrentFileName()))) {
					updateStatusText(CacheItem.Status.CANCELLED);
					updateMenuItems();
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String downloadedFromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if ((downloadedFromUri != null) && (downloadedFromUri.length() > 0) && (downloadedFromUri.equals(getCurrentFileName()))) {
					String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheItem.Status.ERROR);
					}
					updateMenuItems();
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFileName()))) {
					String status = intent.getStringExtra("socrates.quotes.dubapps.extra.STATUS");
					if (status != null) {
						// STATUS must name a CacheItem.Status constant, since valueOf throws on
						// any other string.
						CacheItem.Status itemStatus = CacheItem.Status.valueOf(status);
						updateStatusText(itemStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Compares with the playlist's own current index, not with the service's track.
	 */
	private boolean isCurrentTrack() {
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * An empty or null name never matches, even though getCurrentFileName returns "" when no item
	 * is shown.
	 */
	private boolean isCurrentFile(String file) {
		return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFileName())));
	}

	/**
	 * True whenever the service holds the same playlist, whatever its playback state and whichever
	 * track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return ((playerService != null) && (playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist())));
	}

	/**
	 * Like isPlaylistPlaying, but also requires the service's currentTrackIndex to equal the shown
	 * trackIndex.
	 */
	private boolean isPlayingThisTrack() {
		return ((playerService != null) && (playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist())) && (playerService.currentTrackIndex == trackIndex));
	}

	private boolean isDownloading(String file) {
		if (cacheService == null) {
			return false;
		}
		return (cacheService.getStatus(file) == CacheItem.Status.DOWNLOADING);
	}

	/**
	 * Without a bound cache service every file counts as neither queued nor downloading.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.Status fileStatus = cacheService.getStatus(file);
		return ((fileStatus == CacheItem.Status.QUEUED) || (fileStatus == CacheItem.Status.DOWNLOADING));
	}

	/**
	 * Returns the cache's status unless it is NONE, or the cache is not bound, in which case the
	 * fallback is returned. For example, DOWNLOADED is returned as it is, while NONE with fallback
	 * PLAYING gives PLAYING.
	 */
	private CacheItem.Status resolveCacheStatus(String file, CacheItem.Status fallback) {
		CacheItem.Status status = getCacheStatus(file);
		if (status == CacheItem.Status.NONE) {
			return fallback;
		}
		return status;
	}

	private CacheItem.Status getCacheStatus(String file) {
		if (cacheService != null) {
			return cacheService.getStatus(file);
		}
		return CacheItem.Status.NONE;
	}

	/**
	 * False without a bound cache service and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING;
	 * every other status, such as NONE, CANCELLED or ERROR, allows a download.
	 */
	private boolean isDownloadable(String file) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.Status status = cacheService.getStatus(file);
		if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING) || (status == CacheItem.Status.DOWNLOADED) || (status == CacheItem.Status.PLAYING)) {
			return false;
		}
		return true;
	}

	/**
	 * Each tick applies blinkVisible to the current-time text and then flips it, so the text
	 * alternates between shown and hidden. Ticks before the text view is looked up do nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;	

	// Update the time progression
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Moves the seek bar only while the service is playing or paused on this episode.
			if ((seekBar != null) && (playerService != null) && ((playerService.isPlaying()) || (playerService.isPaused()))) {
				boolean isCurrentList = (playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist()));
				boolean isCurrentTrack = (isCurrentList) && (playerService.currentTrackIndex == trackIndex);
				if (isCurrentTrack) {
					int currentTime = playerService.getCurrentPosition();
					// A position of zero or less is shown as 0:00.
					if (currentTime > 0) {
						seekBar.setProgress(currentTime);
						setCurrentTime(Formatter.formatMillis(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// It reschedules itself every 1000 ms only while playing, so after a pause it runs
				// once and stops; setupSeekBar starts it again.
				if (playerService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
		
	/**
	 * Returns the cached seek bar or looks it up; it can still be null if the layout has no
	 * R.id.seekbar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The mode comes from the user's preference, read in onStart.
			playCurrentTrack(playbackMode);
			Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast_1586882294_4d49f5d522");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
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
	 * Shows "go to current track" when the service holds this playlist but the playlist's current
	 * index differs from the shown one. The menu is invalidated only when the visibility actually
	 * changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean displayOption = false;
			if ((playerService != null) && (trackIndex != -1)) {
				if ((isPlaylistPlaying()) && (!isCurrentTrack())) {
					displayOption = true;
				}
			}
			if (visible != displayOption) {
				gotoCurrentItem.setVisible(displayOption);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Sets download, cancel and delete visibility directly and invalidates the menu only if
	 * something changed. For a remote, uncached file with status NONE: download is shown, cancel
	 * and delete are hidden. With no cache or no playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean chainUpdate = false;
		if (cacheService != null && playlist != null) {
			boolean displayItem = false;
			String file = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			displayItem = ((item != null) && (item.isRemote())) && !cacheService.isCached(file);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				if (visible != (displayItem && isDownloadable(file))) {
					downloadItem.setVisible(displayItem && isDownloadable(file));
					chainUpdate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel is offered only while DOWNLOADING; onPrepareOptionsMenu, which runs
				// after an invalidation, also offers it for QUEUED.
				if (visible != (displayItem && isDownloading(file))) {				
					cancelDownloadItem.setVisible(displayItem && isDownloading(file));
					chainUpdate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete depends only on whether the file is cached, whether the item is remote or
				// not.
				displayItem = cacheService.isCached(getCurrentFileName());
				if (visible != displayItem) {
					deleteItem.setVisible(displayItem);
					chainUpdate = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					chainUpdate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					chainUpdate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					chainUpdate = true;
				}
			}
		}
		
		if (chainUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The item's uri serves as its file name for every cache and broadcast lookup; "" is returned
	 * when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Starts the shown episode. Local files and assets play at once; live streams are skipped;
	 * remote files play from the cache if they are stored there; otherwise STREAM mode streams
	 * them and any other mode queues a download that plays when finished.
	 */
	private void playCurrentTrack(PlayMode mode) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			if (playerService != null) {
				// The service receives this playlist before the PLAY intent, so the TRACK_INDEX
				// sent below refers to it.
				playerService.setPlaylist(playlist); // set the playlist in the service
				playerService.playerType = 2;
				playerService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			Intent serviceIntent;
			if (item != null) {
				if ((item.isLocalFile()) || (item.isAsset())) {
					serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
					// Playback starts at the seek bar's current position, which is also stored as
					// the file's progress.
					int seekToPosition = getSeekPosition();
					serviceIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekToPosition);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekToPosition);
					}
					updateStatusText(CacheItem.Status.PLAYING);
					// Sends the PLAY intent, then binds or refreshes the seek bar, depending on
					// whether the player is already connected.
					bindPlayerService(serviceIntent);
				} else if (item.isLiveStream()) {
				} else {
					if (item.isRemote()) {
						if (cacheService == null) {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						} else if (cacheService.isCached(item.uri)) {
							serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
							int seekToPosition = getSeekPosition();
							serviceIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekToPosition);
							cacheService.setProgress(item.uri, seekToPosition);
							// STREAMING is shown only when the service is already streaming this
							// same file; otherwise PLAYING.
							updateStatusText(playerService != null && playerService.getCurrentItem() != null && isCurrentFile(playerService.getCurrentItem().uri) && playerService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
							bindPlayerService(serviceIntent);
						} else {
							if (mode == PlayMode.STREAM) {
								serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
								int seekToPosition = getSeekPosition();
								serviceIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekToPosition);
								cacheService.setProgress(item.uri, seekToPosition);
								// The reverse choice: PLAYING only when the service is already on
								// this file and playing it from the cache, otherwise STREAMING.
								updateStatusText(playerService != null && playerService.getCurrentItem() != null && isCurrentFile(playerService.getCurrentItem().uri) && playerService.isPlayingCachedFile() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
								bindPlayerService(serviceIntent);
							} else {
								// The download path runs only for a status that isDownloadable
								// allows, a non-empty URI and available external storage; each
								// failure shows a toast.
								if (isDownloadable(item.uri)) {
									String from = item.uri;
									if ((from != null) && (from.length() > 0)) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// The seek position is stored before the download is
											// queued.
											cacheService.setProgress(item.uri, getSeekPosition());
											boolean status = cacheService.download(from, true); // autoplay after download
											if (!status) {
												Toast.makeText(Podcast_1586882294_4d49f5d522_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(Podcast_1586882294_4d49f5d522_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again if needed before clearing it, and resets the time text even when
	 * the bar is missing.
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
	
	private void updateCacheStatus(String file) {
		if (cacheService != null) {
			updateStatusText(cacheService.getStatus(file));
		}
	}

	/**
	 * A stored progress of zero leaves the bar and time text as they are.
	 */
	private void showCachedProgress(String file) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(file);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(Formatter.formatMillis(progress));
				}
			}
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(currentTime);
		}
	}

	/**
	 * Always looks the seek bar up again and does nothing while playerService is null;
	 * onServiceConnected then calls it. When the service is not prepared on this episode, it shows
	 * the cached progress; when it is, it shows the live duration and position and starts
	 * progressUpdater.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((playerService != null)) {
				boolean isCurrentList = (playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist()));
				boolean isCurrentTrack = (isCurrentList) && (playerService.currentTrackIndex == trackIndex);
				if ((!(playerService.isPrepared() && isCurrentTrack))) {				
					AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
					}
					if (cacheService != null && item != null) {
						int progress = cacheService.getProgress(item.uri);
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTime(Formatter.formatMillis(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						// Without a cache or an item only the bar is reset; the time text is left
						// unchanged.
						seekBar.setProgress(0);
					}
				} else {
					// Positions and durations here are in milliseconds, the same unit that
					// showTrack uses when it sets the bar's maximum from item.duration times 1000.
					seekBar.setMax(playerService.getDuration());

					int currentTime = playerService.getCurrentPosition();
					if (currentTime > 0) {
						seekBar.setProgress(currentTime);
						setCurrentTime(Formatter.formatMillis(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
	
					int totalTime = playerService.getDuration();
					if (totalTime > 0) {
						setTotalTime(Formatter.formatMillis(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (playerService.isPlaying()) {
						// The updater chain starts only while playing; a paused track keeps the
						// static position set above.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
						// Only drags by the user count, so setProgress calls from the updater and
						// receivers do not seek again. The service seeks only when it is on this
						// episode; otherwise the new position is just stored, and the next play
						// starts there through getSeekPosition.
						if ((fromUser) && (playerService != null)) {
							boolean isCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist())) && (playerService.currentTrackIndex == trackIndex));
							if (isCurrentTrack) {
								playerService.seekTo(i);
							}
							setCurrentTime(Formatter.formatMillis(i));
							if (cacheService != null) {
								cacheService.setProgress(getCurrentFileName(), i);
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
				// The pause button shows only when the service is playing this very track.
				updatePlayPauseButtons((playerService.isPlaying()) && ((playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist())) && (playerService.currentTrackIndex == trackIndex)));
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(totalTime);
		}
	}
	
	/**
	 * Swaps which button is visible and points the buttons container at the matching listener, so
	 * a tap on the container pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			buttonsContainer.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns the seek bar's progress in milliseconds, or 0 when there is no bar.
	 */
	private int getSeekPosition() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}
	
	/**
	 * Acts only when the service is on the shown episode. PAUSED is written to the cache before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if ((playerService != null) && (playlist != null)) {
			boolean isCurrentTrack = ((playlist.isSamePlaylist(playerService.getPlaylist())) && (playerService.currentTrackIndex == trackIndex));
			if (isCurrentTrack) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFileName(), CacheItem.Status.PAUSED);
				}
				Intent serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Shows free text, unlike updateStatusText, which shows a CacheItem.Status label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * STOPPED and READY show a blank status. A null status would throw at getLabel.
	 */
	private void updateStatusText(CacheItem.Status status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((status == CacheItem.Status.STOPPED) || (status == CacheItem.Status.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * startService runs every time, so the service keeps going after onStop unbinds. A new binding
	 * is made only when not connected; when already connected, onServiceConnected will not fire
	 * again, so the seek bar is refreshed here.
	 */
	private void bindPlayerService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!playerConnected) {
			playerBindPending = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586882294_4d49f5d522_activity_title);
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the time view has been looked up; otherwise it stops blinking and leaves
	 * the time visible.
	 */
	private void stopBlink() {
		if ((blinker != null) && (timeCurrentText != null)) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Shows the playlist's current track; an index of -1 gives a toast instead.
			case R.id.goto_current_track:
				int currentTrackIndex = -1;
				if (playlist != null) {
					currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				// With the cache bound it is called directly; otherwise a DOWNLOAD intent carrying
				// FROM_URI and AUTOPLAY false is sent to AudioCacheService.
				if (cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				} else {
					Intent downloadIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileName());
					downloadIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				// Cancelling needs a bound cache service; otherwise the tap does nothing.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileName());
				} else {
					Intent deleteIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileName());
					startService(deleteIntent);
				}
				return true;
			case R.id.stop:
				// STOP goes to the service only when it holds this playlist.
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case R.id.rewind:
				// Seeks the service to 0 and clears the stored progress of the playlist's current
				// item, which need not be the shown one. The bar is reset only when the service is
				// on the shown episode.
				if (isPlaylistPlaying()) {
					playerService.seekTo(0);
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								cacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			// Shares "title (artist, album, date) uri" through ACTION_SEND. For example, title "Ep
			// 1" with artist "A", no album and a parseable date gives "Ep 1 (A, formatted date) "
			// followed by the uri. A date that cannot be parsed is left out. Without a playlist
			// the toolbar title is shared instead.
			case R.id.share:
				String episodeTitle = "";
				String seriesTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						episodeTitle = audioItem.title;
						String subtitle = audioItem.artist;
						String subtitle2 = audioItem.album;
						String publishDate = audioItem.date;

						boolean hasSubtitle = ((subtitle != null) && (subtitle.length() > 0));
						boolean hasSubtitle2 = ((subtitle2 != null) && (subtitle2.length() > 0));
						boolean hasPublishDate = ((publishDate != null) && (publishDate.length() > 0));

						if (hasSubtitle || hasSubtitle2 || hasPublishDate) {
							episodeTitle += " (";
							if (hasSubtitle) {
								episodeTitle += subtitle;
								if (hasSubtitle2) {
									episodeTitle += ", " + subtitle2;
								}
								if (hasPublishDate) {
									Date parsedDate = DateParser.parse(publishDate);
									if (parsedDate != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasSubtitle2) {
								episodeTitle += subtitle2;
								if (hasPublishDate) {
									Date parsedDate = DateParser.parse(publishDate);
									if (parsedDate != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPublishDate) {
								Date parsedDate = DateParser.parse(publishDate);
								if (parsedDate != null) {
									episodeTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							episodeTitle += ")";
						}
						episodeTitle += " ";
						episodeTitle += audioItem.uri;
					}
					seriesTitle = episodeTitle;
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, seriesTitle));
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
		
	/**
	 * An index with no item leaves the screen unchanged. Otherwise trackIndex is set first,
	 * because every helper called below reads it, and then the title, position, date, description,
	 * cache state, menus and playback controls are filled in.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item == null) {
				return;
			}

			trackIndex = newTrackIndex;

			String title = item.title;
			String subtitle = item.description; // description
			String publishDate = item.date;

			String relativeDate = "";
			if ((publishDate != null) && (publishDate.length() > 0)) {
				Date parsedDate = DateParser.parse(publishDate);
				if (parsedDate != null) {
					// The publish date is shown relative to now, for example minutes or days ago;
					// a string that DateParser cannot read is shown unchanged.
					relativeDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
				} else {
					relativeDate = publishDate;
				}
			}

			TextView titleText = (TextView) findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(title);
			}
			TextView trackInfo = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				int trackCount = playlist.size();
				// The index is zero-based, so index 0 of 12 items passes 1 and 12 to the "x of y"
				// string.
				String trackTitle = getString(R.string.x_of_y, trackIndex + 1, trackCount);
				if (trackInfo != null) {
					trackInfo.setText(trackTitle);
					trackInfo.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackInfo != null) {
					trackInfo.setVisibility(View.GONE);
				}			
			}
			TextView dateInfo = (TextView) findViewById(R.id.date_text);
			if ((relativeDate != null) && (relativeDate.length() > 0)) {
				if (dateInfo != null) {
					dateInfo.setText(relativeDate);
					dateInfo.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateInfo != null) {
					dateInfo.setVisibility(View.GONE);
				}
			}
			TextView descriptionText = (TextView) findViewById(R.id.description_text);
			if (descriptionText != null) {
				// A null description shows the no_description text; an empty one is shown as it
				// is.
				if (subtitle == null) {
					subtitle = getString(R.string.no_description);
				}
				descriptionText.setText(subtitle);
			}

			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView) findViewById(R.id.artist_text);
			String artist = "";
			boolean hasArtist = (artist.length() > 0);
			if (hasArtist) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			updateCacheStatus(item.uri);
			CacheItem.Status status = getCacheStatus(item.uri);
			// The download bar stays visible only while the cache is still DOWNLOADING this file.
			if (status != CacheItem.Status.DOWNLOADING) {
				hideDownloadProgress();
			}
			showCachedProgress(item.uri);
			// item.duration is in seconds, so 90 gives a total of 1:30 and a bar maximum of 90000
			// ms. A duration of zero or less leaves both unchanged.
			if (item.duration > 0) {
				setTotalTime(Formatter.formatSeconds(item.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(item.duration * 1000);
				}
			}
			updateGotoItem();
			updateMenuItems();
			// Runs last, because it compares the service's track with the trackIndex set above.
			refreshPlaybackState();
			
			Analytics.trackEvent("Podcast (" + AppUtils.getActivityLabel(this, podcastId) + ")", "Show Track", title);
		}
	}

	/**
	 * Applies the service's current state to the buttons, blink and status text, following the
	 * same per-state rules as the STATE_CHANGED receiver. When the service is on another track,
	 * the controls show idle instead.
	 */
	private void refreshPlaybackState() {
		if (playerService != null) {
			if (!isPlayingThisTrack()) {
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			updatePlayPauseButtons(playerService.isPlaying());
			AudioService.PlaybackState playbackState = playerService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlink();
				updateStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.Status.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				updateStatusText(CacheItem.Status.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				updateStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.Status.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if ((item != null) && (item.isRemote())) {
						if (cacheService == null || !cacheService.isCached(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A cleanColor of -1 leaves the controls and header backgrounds unchanged; the tint is applied
	 * in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int cleanColor, int contrastingColor) {
		if (cleanColor != -1) {
			toolbarColor = cleanColor;
			LinearLayout playbackContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (playbackContainer != null) {
				playbackContainer.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(contrastingColor);
	}

	/**
	 * With -1 the tint comes from the toolbar theme's title text colour; if the theme attribute is
	 * missing (id 0), the previous tintColor is kept. The play and pause icons are tinted with
	 * SRC_IN, and five text views get the same colour.
	 */
	private void applyTint(int contrastingColor) {
		if (contrastingColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int toolbarColorPair = ThemeUtils.getTitleTextColor(this, toolbarTheme);
				contrastingColor = ThemeUtils.getColor(toolbarColorPair);
				tintColor = contrastingColor;
			}
		} else {
			tintColor = contrastingColor;
		}
		ImageView tintPlay = (ImageView) findViewById(R.id.play);
		if (tintPlay != null) {
			tintPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView tintPause = (ImageView) findViewById(R.id.pause);
		if (tintPause != null) {
			tintPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeLabel1 = (TextView) findViewById(R.id.time_current);
		if (timeLabel1 != null) {
			timeLabel1.setTextColor(tintColor);
		}
		TextView tintStatusText = (TextView) findViewById(R.id.status_text);
		if (tintStatusText != null) {
			tintStatusText.setTextColor(tintColor);
		}
		TextView timeLabel2 = (TextView) findViewById(R.id.time_total);
		if (timeLabel2 != null) {
			timeLabel2.setTextColor(tintColor);
		}
		TextView trackInfo = (TextView) findViewById(R.id.track_text);
		if (trackInfo != null) {
			trackInfo.setTextColor(tintColor);
		}
		TextView dateInfo = (TextView) findViewById(R.id.date_text);
		if (dateInfo != null) {
			dateInfo.setTextColor(tintColor);
		}
	}

	/**
	 * Keeps references to four items for later visibility changes. Share is shown as an action
	 * with its own icon when sharing is enabled and removed from the menu otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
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

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Runs after every invalidation and sets the final visibility. Download entries also require
	 * downloadsAllowed, and cancel here covers both QUEUED and DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if ((playlist == null) || (playerService == null)) {
				gotoCurrentItem.setVisible(false);
			} else {
				boolean isCurrentList = playlist.isSamePlaylist(playerService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Visible only when the service holds this playlist and its current index is set
				// and differs from the shown one.
				gotoCurrentItem.setVisible((isCurrentList) && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			}
		}
		
		if (downloadsAllowed && cacheService != null && playlist != null) {
			boolean displayItem = false;
			String file = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			displayItem = ((item != null) && (item.isRemote())) && !cacheService.isCached(file);
			if (downloadItem != null) {
				downloadItem.setVisible(displayItem && isDownloadable(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(displayItem && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				displayItem = cacheService.isCached(getCurrentFileName());
				deleteItem.setVisible(displayItem);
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

	/**
	 * Restores the saved index. In onCreate the playlist is normally still null, so showTrack is
	 * skipped here, and onStart shows the restored index once it has loaded the playlist.
	 */
	private void initPlaybackState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * The new intent becomes the screen's intent. The playlist is refreshed from the manager, and
	 * the old one is kept if the manager has none; TRACK_INDEX is shown when present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast_1586882294_4d49f5d522_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Inflates the controls into the ViewStub and wires the buttons. It also restores state, loads
	 * the ad and sets the volume stream and the default tint. Services and receivers are left to
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586882294_4d49f5d522_activity_title);

		ViewStub bottomInfoStub = (ViewStub) findViewById(R.id.music_controls);
		if (bottomInfoStub != null) {
			bottomInfoStub.setLayoutResource(R.layout.episode_controls);
			bottomInfoStub.setInflatedId(ViewStub.NO_ID);
			View inflated = bottomInfoStub.inflate();
			if (inflated == null) {
				bottomInfoStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons container opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			registerForContextMenu(buttonsContainer);
		}

		// -1 means not yet resolved, so the lookup runs only once for each instance.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityId(this, "socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522");
		}
		initPlaybackState(savedInstanceState);

		if (playlist != null && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586882294_4d49f5d522_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		LinearLayout topLayout = null;
		topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, topLayout);

		// The hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTint to take the colour from the toolbar theme.
		applyTint(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back by initPlaybackState.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds items 11 to 19 from the current cache and player state. Remote uncached files offer
	 * download, cancel, stream, pause and stop; other files offer play, pause and stop. Rewind and
	 * delete are added for both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if ((cacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && (item.isRemote()) && !cacheService.isCached(getCurrentFileName())) {
				if (downloadsAllowed && isDownloadable(getCurrentFileName())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.Status status = getCacheStatus(getCurrentFileName());
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean isStreamable = ((cacheService != null) && (status != CacheItem.Status.STREAMING) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING) && (status != CacheItem.Status.PAUSED));
				if (isStreamable) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingThisTrack() && playerService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (playerService.isPlaying() || playerService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Play is offered unless the service is already playing this very track.
				if ((playerService == null) || (!isPlayingThisTrack() || !playerService.isPlaying())) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				if (playerService != null) {
					if (isPlayingThisTrack() && playerService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (playerService.isPlaying() || playerService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind needs a seek bar past zero.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentFileName())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the item only if no item with that id is present, so the same id never appears twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**
	 * The ids handled here match those that onCreateContextMenu adds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code from IdGenerator keeps each PendingIntent distinct
						// from earlier ones, so Android does not treat them as the same
						// PendingIntent.
						int requestCode = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast_1586882294_4d49f5d522.buildServicePendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (cacheService != null) {
							cacheService.downloadAudio(getCurrentFileName(), false, true, pendingIntent);
						} else {
							// Without a bound cache service the same request goes as an intent
							// carrying AUTOPLAY true and the PendingIntent.
							intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
							intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast_1586882294_4d49f5d522");
					}
				}
				return true;
			case 12: // download
				if (cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13: // cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case 14: // stream
				// Item 14 always streams, whatever the preference; item 15 follows playbackMode.
				playCurrentTrack(PlayMode.STREAM);
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast_1586882294_4d49f5d522");
				return true;
			case 15: // play
				playCurrentTrack(playbackMode);
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast_1586882294_4d49f5d522");
				return true;
			case 16: // pause
				// Pausing needs the service to be on this track; pausePlayback checks the same
				// condition again.
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // stop
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case 18: // rewind
				if (isPlaylistPlaying()) {
					playerService.seekTo(0);
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								cacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 19: // delete
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileName());
				} else {
					intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into the same container that onCreate used.
		super.onDelayedAdLoad();
		LinearLayout bottomLayout = null;
		bottomLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, bottomLayout);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onDestroy() {
		// Stops the blinker so it no longer toggles the time view once the activity is destroyed.
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		// Loads the playlist if needed and shows the saved index or the intent's TRACK_INDEX. It
		// then reads the play mode, binds both services, registers the receivers and refreshes the
		// seek bar.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1586882294_4d49f5d522_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int currentTrackIndex = -1;
			if (trackIndex != -1) {
				currentTrackIndex = trackIndex;
				showTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					}
				}
			}
		}

    	// Read on every start, so a preference changed elsewhere takes effect when the user
    	// returns.
    	playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The flags keep repeated starts from binding twice; the START intent is only bound, not
		// started.
		if (!playerConnected && !playerBindPending) {
			playerBindPending = true;
			Intent serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and then bound with BIND_IMPORTANT. If it is already bound,
		// the two cache files are reloaded instead.
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			// Start the audio cache service
			Intent serviceIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			// Bind the service
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1586882294_4d49f5d522_cache.dat");
			}
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so every start registers it once.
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
			IntentFilter fileDownloaderFilter = new IntentFilter("socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
			cacheServiceFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
			}
		}

		// Takes effect only if playerService is already set; otherwise onServiceConnected calls it
		// after binding.
		setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
			
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Asks the cache service to save, with cacheService possibly null. It then unbinds both
	 * services, also when a binding is still pending, because bindService has already been called.
	 * Finally it unregisters the receivers and clears the state they update.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, cacheService);
		if (playerConnected || playerBindPending) {
			unbindService(playerConnection);
			playerConnected = false;
			playerBindPending = false;
			playerService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Cleared so the next start looks these views up again.
		statusText = null;
		seekBar = null;
	}
	
}
