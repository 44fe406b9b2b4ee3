/*
 * Shows one episode of a podcast playlist and controls its playback and offline copy. onStart
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop undoes all of it. trackIndex is the track on screen, which can differ from what the
 * service plays, so most methods check isSamePlaylist and the service's currentTrackIndex before
 * touching its state. Play, pause and stop are sent as intents through startService. Cache status
 * and per-uri resume positions are read and written through cacheService, and the receivers'
 * callbacks refresh the status text, seek bar, play/pause buttons and menu items.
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

public class Podcast_1585992017_443c430717_Episode extends AndromoActivity {
	/**
	 * Stays -1 until onCreate looks it up by activity name; showTrack uses it to build the
	 * analytics label.
	 */
	int categoryId = -1;

	/**
	 * Comes from the playlist manager or, once the service holds an equal playlist, is replaced by
	 * the service's own instance, so getCurrentIndex then reflects the service's position.
	 */
	private Playlist playlist;
	/**
	 * Index of the track on screen, or -1 when none is shown. showTrack sets it only when the
	 * playlist has an item at that index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareOption = false;
	/**
	 * Starts as STREAM and is replaced in onStart by the user's preference. The play button and
	 * context item 15 pass it to playTrack to choose between streaming and downloading an uncached
	 * remote file.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status refresh that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint for icons and labels until applyToolbarColor replaces it with a theme or swatch
	 * colour.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * These two listener instances are shared: the buttons get them in onCreate, and
	 * updatePlayPauseButtons swaps them onto the buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Menu items are cached in onCreateOptionsMenu and stay null until the menu exists, so every
	 * updater checks them for null first.
	 */
	private MenuItem goToCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

    // UI Objects
	private boolean audioServiceConnected;
    /**
     * These views are found lazily on first use. onStop clears statusTextView and seekBar so they
     * are looked up again later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
	private TextView statusTextView;
    private ProgressBar downloadProgressBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
	/**
	 * Background colour from the toolbar swatch, applied to the controls and the header.
	 */
	private int toolbarColor;

	// Service Binding
	private AudioService audioService;
	/**
	 * Reconciles the service's playlist with this activity's playlist when the binding completes.
	 * With a playlist set, it hands ours over unless the service is busy with a different one.
	 * Without a playlist, it adopts the service's playlist if it belongs to this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder's reference can yield null; the method then returns early and leaves
			// audioServiceConnected false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) return;

			audioServiceConnected = true;
			// Runs before the playlist reconciliation below, so the seek bar reflects whichever
			// playlist the activity held at bind time.
			updateSeekBar();

	        if (playlist != null) {
				// Specific playlist to play
	        	Playlist servicePlaylist = audioService.getPlaylist();

	        	// An empty service gets our playlist. playerType 2 marks it as owned by this
	        	// player type, which the receivers and the ownership check further down both test.
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
	        	} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Keeping the service's instance lets later getCurrentIndex calls match the
					// index the service is playing.
					playlist = servicePlaylist;
	        	} else {
					// Service playlist is different, check playback state
					if (servicePlaylist.state == AudioService.PlaybackState.Preparing || servicePlaylist.state == AudioService.PlaybackState.Playing || servicePlaylist.state == AudioService.PlaybackState.Paused) {
						// Something is already playing or about to play, leave it
					} else {
						// Nothing is playing or about to play, so hand over the new playlist
						audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
					}
				}

				// Makes the menu be recreated so onPrepareOptionsMenu recomputes the go-to-current
				// item against the new service state.
				supportInvalidateOptionsMenu();

				// The time label starts blinking only when the service is paused on exactly the
				// shown track, meaning both the index and the item match.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						startTimeBlink();
					}
				}
			} else {
				// No playlist specified, check if service has one that matches this activity
				Playlist servicePlaylist = audioService.getPlaylist();
		        // Adopts the service's playlist only when it is non-empty, was set by player type
		        // 2, and names this activity either by its full class name or by a fragment of it.
		        if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
	        		String activityClassName = Podcast_1585992017_443c430717_Episode.this.getClass().getName();
		        	if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityNameFragment)) {
						playlist = servicePlaylist;
						// Service playlist belongs to this activity, show its current track
						showTrack(playlist.getCurrentIndex());
		        	}
		        }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioBindRequested stays true here, so onStart does not bind a second time and
			// onStop still unbinds.
			audioServiceConnected = false;
			audioService = null;
		}
	};
	/**
	 * Set before bindService returns so that onStart and startAudioService do not request a second
	 * binding while the first is pending.
	 */
	private boolean audioBindRequested;

	// Cache Service Binding
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * When the cache service connects, it loads the cache files and then restores the shown
	 * track's status and saved position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, android.os.IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Set even when the reference yields null, so onStart takes the reload branch and does
			// not bind again.
			cacheBound = true;

			if (cacheService != null) {
				// The shared cache file is selected first and then the podcast's own file is
				// merged into it. onStart repeats this pair when already bound, and the LOADED
				// handler reacts to either file name.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1585992017_443c430717_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Check if file is in cache when switching tracks
						updateCacheStatus(item.uri);

						// Restore the saved position unless this track is playing
						boolean isPlayingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!isPlayingThisTrack) {
							// The saved resume position is shown only when the service is not on
							// this track; otherwise updateSeekBar and the position broadcasts
							// drive the bar.
							restoreSavedPosition(item.uri);
						}
					}
					// Download, cancel and delete visibility all depend on cache state, which is
					// only known now.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	// Broadcast Receivers
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Mirrors AudioService broadcasts onto the controls. It handles state changes only for player
	 * type 2 on the shown track, position updates only for the shown file, track changes only for
	 * this playlist, and errors only while bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
				// A missing player type reads as 0, so such broadcasts count as another player's
				// and reset the controls below.
				int playerType = receivedIntent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = receivedIntent.getParcelableExtra("socrates.quotes.dubapps.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && currentItem != null) {
                    // Check if the current track in the service matches one in the activity
                    boolean isSameTrack = playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem());
                    if (isSameTrack) {
						// The state extra must be an exact PlaybackState name, because valueOf
						// throws on null or on unknown names.
						AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);
						updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
						if (playbackState == AudioService.PlaybackState.Playing) {
							updateSeekBar();
							stopTimeBlink();
							String filename = getCurrentUri();
							// The cache status wins unless it is NONE, so a track cached as
							// DOWNLOADED still shows DOWNLOADED while playing.
							CacheItem.Status status = resolveCacheStatus(filename, CacheItem.Status.PLAYING);
							setStatusText(status);
						} else if (playbackState == AudioService.PlaybackState.Paused) {
							startTimeBlink();
							CacheItem.Status status = CacheItem.Status.PAUSED;
							setStatusText(status);
						} else if (playbackState == AudioService.PlaybackState.Stopped) {
                            resetSeekBar();

                            stopTimeBlink();
                            String filename = getCurrentUri();
                            CacheItem.Status status = resolveCacheStatus(filename, CacheItem.Status.STOPPED);
                            setStatusText(status);
                        } else if (playbackState == AudioService.PlaybackState.Preparing) {
                            // Show buffering while preparing an uncached file
                            stopTimeBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    if (item.isRemote()) {
                                        boolean isCached = cacheService != null && cacheService.isCached(item.uri);
                                        if (!isCached) {
                                            // Only remote files that are not yet cached show
                                            // buffering; cached or local files keep their previous
                                            // status text.
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                        }
                        // This runs after the state chain, so the go-to-current menu is refreshed
                        // only when playback starts.
                        if (playbackState == AudioService.PlaybackState.Playing) {
                            updateCurrentTrackMenu();
                        }
					} else {
                        // The service is playing another track of this player type, so the shown
                        // track's controls go idle.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                    }
				} else {
                    // The broadcast is from another player type, or no playlist or item is known,
                    // so the controls go idle.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
			} else if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				// Position updates for other files, or while no track is shown, are ignored.
				if (isCurrentTrackFile(filename)) {
					int position = receivedIntent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// The field is used directly because getSeekBar has just filled it in.
						seekBar.setProgress(position);
						setCurrentTime(Formatter.formatMillis(position));
					}

					if (cacheService != null) {
						// Every tick saves the position as the resume point, which
						// restoreSavedPosition and updateSeekBar read back later.
						cacheService.setProgress(filename, position); // save resume position
					}
				}
			} else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = receivedIntent.getIntExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", -1);
				// The local trackIndex shadows the field, which is reached through the outer-class
				// this. The view is redrawn only when the service holds this playlist and the index
				// differs from the one on screen.
				if (trackIndex != Podcast_1585992017_443c430717_Episode.this.trackIndex && isPlayingThisPlaylist()) {
					showTrack(trackIndex); // Update view if track changed
				}
			} else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound; a broadcast that arrives after unbinding is
                // dropped.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Reflects downloader progress, cancellation and errors for the shown file's uri only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if ("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                // The length check also means the "" that getCurrentUri returns when no track is
                // shown never matches.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    long progressBytes = receivedIntent.getLongExtra("socrates.quotes.dubapps.extra.PROGRESS_BYTES", 0);
                    long totalBytes = receivedIntent.getLongExtra("socrates.quotes.dubapps.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows progress against the total and the bar is
                    // drawn; without one, only the byte count so far is shown.
                    if (totalBytes > 0) {
                        setStatusMessage(Formatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // ProgressBar takes ints, so both byte counts go through the same
                        // conversion before use as progress and max.
                        int intProgress = Formatter.toProgressUnits(progressBytes);
                        int intBytes = Formatter.toProgressUnits(totalBytes);

                        if (downloadProgressBar == null) downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(intBytes);
                            downloadProgressBar.setProgress(intProgress);
                            // The bar hides itself once progress reaches max; for example, 100 of
                            // 100 units sets it to GONE.
                            boolean isProgress = intProgress < intBytes;
                            downloadProgressBar.setVisibility(isProgress? View.VISIBLE: View.GONE);
                        }
                    } else {
                        setStatusMessage(Formatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Progress can move the file from queued to downloading, which changes the
                    // menu items.
                    updateMenuItems();
                }
			} else if ("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    // A cancelled download must not leave a stale bar behind.
                    hideDownloadProgress();
                    updateMenuItems();
                }
			} else if ("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String errorMessage = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message from the downloader is shown in the status line;
                        // otherwise the generic ERROR label is used.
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

	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Follows AudioCacheService events. Most branches act only on the shown file's uri and refresh
	 * the menu items, because cache state decides their visibility.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
            if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filepath = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
                // LOADED names the cache file that finished loading, not an episode, so only the
                // two files this activity loads are accepted.
                if (filepath != null && (filepath.equals("audio_cache.dat") || filepath.equals("Podcast_1585992017_443c430717_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();

					setStatusText(CacheItem.Status.DOWNLOADED);

					// Add completed download status
					if (cacheService != null && playlist != null) {
						// -1 marks that the service is not on this track. In that case only the
						// status is stored, and the saved position is left alone.
						int currentPosition = isPlayingCurrentTrack() ? audioService.getCurrentPosition(): -1;
						if (currentPosition != -1) {
							// For example, if the service is at 42000 on this track, the position
							// and DOWNLOADED are stored together.
							cacheService.setProgressAndStatus(filename, currentPosition, CacheItem.Status.DOWNLOADED);
						} else {
							cacheService.setStatus(filename, CacheItem.Status.DOWNLOADED);
						}
					}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				// A deletion of another file is ignored entirely, with no toast and no status
				// change.
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// The deleted message stays for 4500 ms. Then the status is rebuilt
							// from live playback state if any, otherwise from the cache. The
							// runnable re-checks the services because they may be unbound by then.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.Status.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.Status.PAUSED);
										} else {
											if (cacheService != null) {
												setStatusText(cacheService.getStatus(getCurrentUri()));
											}
										}
									} else {
										if (cacheService != null) {
											setStatusText(cacheService.getStatus(getCurrentUri()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}

						// The toast shows at once, alongside the status text that the runnable
						// later replaces.
						Toast.makeText(Podcast_1585992017_443c430717_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
            } else if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    // A cancelled cache download leaves the progress bar alone; the downloader's
                    // own CANCELLED broadcast hides it.
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String errorMessage = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.Status.ERROR);
					}
					updateMenuItems();
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file under the FILE extra, unlike the other actions
				// here, which use FROM_URI.
				String filename = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String status = receivedIntent.getStringExtra("socrates.quotes.dubapps.extra.STATUS");
					if (status != null) {
						// As with playback states, the status extra must be an exact
						// CacheItem.Status name.
						CacheItem.Status newStatus = CacheItem.Status.valueOf(status);
						setStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	// Cache status resolution
	private CacheItem.Status resolveCacheStatus(String filename, CacheItem.Status defaultStatus) {
		CacheItem.Status status = cacheService != null ? cacheService.getStatus(filename) : CacheItem.Status.NONE;
		// If cache service has no status, use our calculated status
		if (status == CacheItem.Status.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	// Tint the playback controls and labels
	private void applyToolbarColor(int color) {
		// -1 means no colour was supplied, so the toolbar theme's title text colour is used.
		if (color == -1) {
			// No tint color provided, use theme's toolbar color
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// If the theme attribute is missing, the previous tintColor is kept.
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getColor(ThemeUtils.getTitleTextColor(this, toolbarTheme));
			}
		} else {
			tintColor = color;
		}

		// Create array of all imageviews
        ImageView[] imageViews = {
                (ImageView) findViewById(R.id.play),
                (ImageView) findViewById(R.id.pause)
        };

		// Create array of all textviews
        TextView[] textViews = {
                (TextView) findViewById(R.id.time_current),
                (TextView) findViewById(R.id.status_text),
                (TextView) findViewById(R.id.time_total),
                (TextView) findViewById(R.id.track_text),
                (TextView) findViewById(R.id.date_text)
        };

		// Apply to ImageViews
		for (ImageView imageView : imageViews) {
			if (imageView != null) {
				// SRC_IN repaints the icon in the tint colour while keeping its shape.
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}

		// Apply to TextViews
		for (TextView textView : textViews) {
			if (textView != null) {
				textView.setTextColor(tintColor);
			}
		}
	}

	/**
	 * Static and false by default. It gates the download, cancel and delete menu items in
	 * onPrepareOptionsMenu, and the two download entries of the context menu.
	 */
	private static boolean downloadEnabled;
	/**
	 * Shared helper used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

    /**
     * Adds the item only if its id is absent, so repeated calls with the same id leave a single
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int title) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, title);
        }
    }

    /**
     * The service is started as well as bound so it keeps playing after this activity unbinds.
     * When the connection is still pending, the seek bar refresh is left to onServiceConnected.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * STOPPED and READY show an empty status line; every other status shows its label.
     */
    private void setStatusText(CacheItem.Status newStatus) {
        if (statusTextView == null) statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (newStatus == CacheItem.Status.STOPPED || newStatus == CacheItem.Status.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(newStatus.getLabel(this));
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible, and a tap on the container does the opposite of
     * the current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            if (isPlaying) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) playButton.setVisibility(isPlaying? View.GONE: View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying? View.VISIBLE: View.GONE);
    }

    /**
     * Returns false without the cache service. For example, NONE, PAUSED, CANCELLED or ERROR allow
     * a download, while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING do not.
     */
    private boolean canDownload(String filename) {
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getStatus(filename);

        // Check if file is queued, downloading, or already cached
        boolean queued = status == CacheItem.Status.QUEUED;
        boolean downloading = status == CacheItem.Status.DOWNLOADING;
        boolean downloaded = status == CacheItem.Status.DOWNLOADED;
        return !queued && !downloading && !downloaded && status != CacheItem.Status.PLAYING;
    }

    /**
     * Draws one track's metadata, cache status, saved position and duration, then syncs the menus
     * and playback controls. An index with no item leaves everything unchanged, including
     * trackIndex.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                this.trackIndex = trackIndex;

                // Extract metadata
                String title = track.title;
                String trackDescription = track.description;
                String artist = "";
                String showDate = "";
                // A parsed date is shown relative to now, such as a few hours ago in abbreviated
                // form. An unparseable date is shown as its raw text, and an empty date hides the
                // field.
                if (track.date != null && track.date.length() > 0) {
                    Date realDate = DateParser.parse(track.date);
                    Date now = new Date();
                    if (realDate != null) {
                        showDate = android.text.format.DateUtils.getRelativeTimeSpanString(realDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        showDate = track.date;
                    }
                }

                // Title
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) titleTextView.setText(title);

                // Track number
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackTextView != null) {
                    // The display is 1-based: index 0 in a 12-track playlist passes 1 and 12 to
                    // the x_of_y string.
                    if (this.trackIndex != -1 && playlist != null) {
                        String trackDisplayText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                        trackTextView.setText(trackDisplayText);
                        trackTextView.setVisibility(View.VISIBLE);
                    } else {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                // Date
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (showDate != null && showDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(showDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) dateTextView.setVisibility(View.GONE);
                }

                // Description
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                // A null description falls back to the no_description string; an empty one is
                // shown as empty.
                if (descriptionTextView != null) descriptionTextView.setText(trackDescription != null? trackDescription: getString(R.string.no_description));

                // Artist
                TextView headingTextView = (TextView) findViewById(R.id.artist_heading);
                View headingLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    // Show artist heading
                    if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide artist heading
                    if (headingTextView != null) headingTextView.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                String uri = track.uri;
                updateCacheStatus(uri);
                // The bar is hidden unless this track is downloading, so a bar left over from the
                // previous track disappears.
                if (getCacheStatus(uri) != CacheItem.Status.DOWNLOADING) hideDownloadProgress();
                // The saved position is drawn first, and syncPlaybackState below overrides it when
                // the service is on this track.
                restoreSavedPosition(uri);

                // Duration is in seconds while the seek bar works in milliseconds, so 90 s gives a
                // max of 90000. A duration of zero leaves the total time and max unchanged.
                if (track.duration > 0) {
                    String formattedTotalTime = Formatter.formatSeconds(track.duration);
                    setTotalTime(formattedTotalTime);
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }

                // Update menu and playback state
                updateCurrentTrackMenu();
                updateMenuItems();
                // Live service state is applied last so it overrides the cached status and
                // position drawn above.
                syncPlaybackState();

                // analytics
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityLabel(this, categoryId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever track or state it is in.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String filename) {
        if (cacheService == null) return false;
        return cacheService.getStatus(filename) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Compares against the playlist's current index, not the service's, so it can be true while
     * nothing plays.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) return false;

        CacheItem.Status status = cacheService.getStatus(filename);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Also requires the service's index to be the shown track, but not that it is actually
     * playing; paused or stopped still count.
     */
    private boolean isPlayingCurrentTrack() {
        boolean playingThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingThisPlaylist && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * An empty or null name never matches, even when no track is shown and getCurrentUri returns
     * "".
     */
    private boolean isCurrentTrackFile(String filename) {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
    }

    /**
     * Pausing is sent only when the service is on the shown track. PAUSED is written to the cache
     * first, so status lookups agree before the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);
            }
            startService(new Intent("socrates.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.Status getCacheStatus(String uri) {
        return (cacheService != null)? cacheService.getStatus(uri): CacheItem.Status.NONE;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the bar position in milliseconds, or 0 without a bar; playTrack sends it as the seek
     * target.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null)? seekBar.getProgress() : 0;
    }

    /**
     * Local files and assets always play directly. Remote files play from cache when cached;
     * otherwise they stream or download depending on the given mode. Each play path saves the
     * current bar position as the resume point and sends a PLAY intent for trackIndex.
     */
    private void playTrack(PlayMode playMode) {
        boolean isTrackValid = playlist != null && playlist.isValidIndex(trackIndex);
        if (!isTrackValid) return;

        // The playlist is handed to the service before the intent, so TRACK_INDEX refers to this
        // playlist's entries.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) return;

        String filename;
        if (track.isLocalFile() || track.isAsset()) {
            // Play local file
            Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekPosition);

            // Set resume position
            if (cacheService != null) {
                cacheService.setProgress(track.uri, seekPosition);
            }

            // Set playing status
            setStatusText(CacheItem.Status.PLAYING);

            startAudioService(intent);
        } else if (!track.isLiveStream()) {
            // Only downloadable files go through the audio cache
            if (!track.isRemote()) return;

            if (cacheService != null) {
                if (cacheService.isCached(track.uri)) {
                    // Play from cache
                    Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekPosition);

                    // Set resume position
                    cacheService.setProgress(track.uri, seekPosition);

                    // Set playing status
                    boolean isPlayingThis = audioService != null && audioService.getCurrentItem() != null && isCurrentTrackFile(audioService.getCurrentItem().uri);
                    boolean isStreaming = audioService != null && audioService.isStreaming();
                    // STREAMING is kept only if the service is already streaming this very file;
                    // otherwise the status becomes PLAYING.
                    CacheItem.Status status = isPlayingThis && isStreaming? CacheItem.Status.STREAMING: CacheItem.Status.PLAYING;
                    setStatusText(status);

                    startAudioService(intent);
                } else {
                    // PlayMode.STREAM plays straight from the network; any other mode tries to
                    // download the file for offline use.
                    if (playMode == PlayMode.STREAM) {
                        // Stream the file
                        Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekPosition);

                        // Set resume position
                        cacheService.setProgress(track.uri, seekPosition);

                        // Set streaming status
                        boolean isPlayingThis = audioService != null && audioService.getCurrentItem() != null && isCurrentTrackFile(audioService.getCurrentItem().uri);
                        boolean isPlayingLocal = audioService != null && audioService.isPlayingCachedFile();
                        CacheItem.Status status = isPlayingThis && isPlayingLocal? CacheItem.Status.PLAYING: CacheItem.Status.STREAMING;
                        setStatusText(status);

                        startAudioService(intent);
                    } else {
                        // Download the file
                        if (canDownload(track.uri)) {
                            filename = track.uri;
                            if (filename != null && filename.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Save resume position
                                    cacheService.setProgress(track.uri, getSeekPosition());

                                    // Download the file
                                    if (!cacheService.download(filename, true)) {
                                        Toast.makeText(Podcast_1585992017_443c430717_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast_1585992017_443c430717_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(Podcast_1585992017_443c430717_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
     }

    /**
     * Recomputes download, cancel and delete visibility for the shown file and rebuilds the menu
     * only if some item actually changed. Download needs a remote uncached file that canDownload
     * allows, cancel needs DOWNLOADING, and delete needs the file to be cached.
     */
    private void updateMenuItems() {
        boolean menuVisibilityChanged = false;

        // Check if download ui visibility changed
        if (cacheService != null && playlist != null) {
            String filename = getCurrentUri();
            boolean showDownloadUi = false;

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                showDownloadUi = currentItem.isRemote() && !cacheService.isCached(filename);
                if (downloadMenuItem != null) {
                    boolean newVisibility = showDownloadUi && canDownload(filename);
                    if (downloadMenuItem.isVisible() != newVisibility) {
                        downloadMenuItem.setVisible(newVisibility);
                        menuVisibilityChanged = true;
                    }
                }

                if (cancelDownloadMenuItem != null) {
                    boolean newVisibility = showDownloadUi && isDownloading(filename);
                    if (cancelDownloadMenuItem.isVisible() != newVisibility) {
                        cancelDownloadMenuItem.setVisible(newVisibility);
                        menuVisibilityChanged = true;
                    }
                }

                if (deleteMenuItem != null) {
                    boolean newVisibility = cacheService != null && cacheService.isCached(getCurrentUri());
                    if (deleteMenuItem.isVisible() != newVisibility) {
                        deleteMenuItem.setVisible(newVisibility);
                        menuVisibilityChanged = true;
                    }
                }
            } else {
                if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                    downloadMenuItem.setVisible(false);
                    menuVisibilityChanged = true;
                }
                if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                    cancelDownloadMenuItem.setVisible(false);
                    menuVisibilityChanged = true;
                }
                if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                    deleteMenuItem.setVisible(false);
                    menuVisibilityChanged = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three cache items are hidden.
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                menuVisibilityChanged = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                menuVisibilityChanged = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                menuVisibilityChanged = true;
            }
        }
        // Recreating the menu also reruns onPrepareOptionsMenu, which applies the downloadEnabled
        // flag on top of these values.
        if (menuVisibilityChanged) supportInvalidateOptionsMenu();
    }

    /**
     * Returns "" when no playlist or track is shown; callers compare against it, and "" never
     * matches their non-empty checks.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            return currentTrack != null? currentTrack.uri : "";
        } else {
            return "";
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Only a positive saved position is drawn; 0 or an unknown file leaves the bar and label as
     * they were.
     */
    private void restoreSavedPosition(String filename) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                String formattedTimeCurrent = Formatter.formatMillis(progress);
                setCurrentTime(formattedTimeCurrent);
            }
        }
    }

    /**
     * Shows go-to-current only when the service holds this playlist and the playlist's current
     * index differs from the shown track.
     */
    private void updateCurrentTrackMenu() {
        if (goToCurrentMenuItem != null) {
            boolean oldVisible = goToCurrentMenuItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
            if (oldVisible != newVisible) {
                goToCurrentMenuItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing while the cache is unbound, so the previous status text stays.
     */
    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(filename));
        }
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) statusTextView.setText(message);
    }

    // Toggles the current time label while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible? View.VISIBLE: View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });
    private boolean timeLabelVisible;
    /**
     * Starting is left to the timer itself, so a second start call leans on its own behaviour.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) blinkTimer.start();
    }
    /**
     * Besides stopping the timer, this forces the label visible so blinking never leaves it
     * hidden; it acts only once the label view has been found.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling in AudioServiceReceiver but reads the state from the
     * service. Change both together. When the service is on another track, the controls show
     * idle instead.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopTimeBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopTimeBlink();
                String filename = getCurrentUri();
                CacheItem.Status status = resolveCacheStatus(filename, CacheItem.Status.PLAYING);
                setStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startTimeBlink();
                CacheItem.Status status = CacheItem.Status.PAUSED;
                setStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopTimeBlink();
                String filename = getCurrentUri();
                CacheItem.Status status = resolveCacheStatus(filename, CacheItem.Status.STOPPED);
                setStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // Show buffering while preparing an uncached file
                stopTimeBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            boolean isCached = cacheService != null && cacheService.isCached(item.uri);
                            if (!isCached) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used when playback stops or moves to another track; it also shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

	/**
	 * Re-finds the seek bar, then either mirrors the service, when it is prepared on this track,
	 * or shows the saved resume position. It then reinstalls the drag listener and sets the
	 * buttons to match.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared() && playingThisTrack) {
				// Synchronize with audio service
				seekBar.setMax(audioService.getDuration());
				// Despite its name this value is passed to formatMillis, so it is in milliseconds.
				int currentSeconds = audioService.getCurrentPosition();
				if (currentSeconds > 0) {
					seekBar.setProgress(currentSeconds);
					String formattedTimeCurrent = Formatter.formatMillis(currentSeconds);
					setCurrentTime(formattedTimeCurrent);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalSeconds = audioService.getDuration();
				String formattedTimeTotal = totalSeconds > 0 ? Formatter.formatMillis(totalSeconds) : "0:00";
				setTotalTime(formattedTimeTotal);
				if (audioService.isPlaying()) {
					// Starts the one-second polling loop in progressUpdater, which keeps itself
					// going only while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not playing this track, restore the saved position
				AudioItem currentItem = playlist != null? playlist.getItem(trackIndex): null;
				// Without the cache service or an item, the bar goes to 0 but the time label is
				// left as it was.
				if (cacheService != null && currentItem != null) {
					int savedProgress = cacheService.getProgress(currentItem.uri);
					if (savedProgress > 0) {
						seekBar.setProgress(savedProgress);
						String formattedTime = Formatter.formatMillis(savedProgress);
						setCurrentTime(formattedTime);
					} else {
						seekBar.setProgress(0);
						String formattedTime = "0:00";
						setCurrentTime(formattedTime);
					}
				} else {
					// No saved progress
					seekBar.setProgress(0);
				}
			}
			// Each call replaces the previous listener, so only one is ever attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek; the setProgress calls above would otherwise
					// feed back into the service.
					if (fromUser) {
						// Without a bound service a drag changes only the bar, and no resume
						// position is saved.
						if (audioService != null) {
							boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;
							if (playingThisTrack) {
								// Seeking applies only when the service is on this exact track;
								// for any other track the drag just sets the saved resume
								// position.
								audioService.seekTo(progress);
							}

							// Update current time regardless
							String formattedTime = Formatter.formatMillis(progress);
							setCurrentTime(formattedTime);

							// Save resume position
							if (cacheService != null) {
								cacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// Buttons show pause only when the service is playing this very track.
			boolean isPlayingThisTrack = audioService.isPlaying() && playingThisTrack;
			updatePlayPauseButtons(isPlayingThisTrack);
		}
	}

	// Play audio from button click
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playMode);

		    // Analytics
		    getActivityTitleForAnalytics();
		    Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585992017_443c430717");
		}
	}

    // Pause audio from button click
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

	// Update seek bar progress
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;
				if (playingThisTrack) {
					int currentSeconds = audioService.getCurrentPosition();
					if (currentSeconds > 0) {
						seekBar.setProgress(currentSeconds);
						String formattedTime = Formatter.formatMillis(currentSeconds);
						setCurrentTime(formattedTime);
					} else {
						seekBar.setProgress(0);
						String formattedTime = "0:00";
						setCurrentTime(formattedTime);
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Picks the playlist and track to show, loads the play mode, binds both services and registers
	 * the receivers. It ends with a seek bar refresh that works from whatever is bound so far.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The global current playlist fills in when neither the service nor onNewIntent has set
		// one.
		if (playlist == null) {
			// No playlist specified, check global
			playlist = Podcast_1585992017_443c430717_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A track already restored, or one kept from before onStop, wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				// Show specified
				showTrack(trackIndex);
			} else {
				// No current track, check intent
    		    Intent intent = getIntent();
    		    if (intent != null) {
					// Check if track was specified
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
    		    }
			}
		}

        playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here; binding with BIND_AUTO_CREATE creates it if
		// needed, and startAudioService starts it explicitly when playback begins.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("socrates.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // The cache service is both started and bound, so it outlives the binding, and
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            // Restore cache
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1585992017_443c430717_cache.dat");
        }

		// Receivers are null after onStop, so each start registers one fresh instance of each.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("socrates.quotes.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("socrates.quotes.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("socrates.quotes.dubapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			filter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving is requested before unbinding, while cacheService is still set.
		AudioCacheService.requestSave(this, cacheService);
		// Unbinds even when the connection never completed, and resets both flags so the next
		// onStart binds again.
		if (audioServiceConnected || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these cached views makes them be looked up again after a restart.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only the shown track index survives; onCreate reads it back under the same key.
		savedInstanceState.putInt("Track", this.trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keep menu items to update their visibility later
        goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);

        // Download and cancel menu
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (showShareOption) {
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

	    // Hands over to the base activity's three-argument overload, which finishes building the
	    // menu.
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlayingTrack = playlist.getCurrentIndex();
				boolean playingDifferentTrack = currentPlayingTrack != trackIndex;

				goToCurrentMenuItem.setVisible(playingThisPlaylist && currentPlayingTrack != -1 && playingDifferentTrack);
			} else {
				// Not playing
				goToCurrentMenuItem.setVisible(false);
			}
		}

		boolean downloadFeature = Podcast_1585992017_443c430717_Episode.downloadEnabled;
		// Cache items appear only with downloadEnabled, a bound cache and a playlist; cancel here
		// covers QUEUED as well as DOWNLOADING.
		if (downloadFeature && cacheService != null && playlist != null) {
			String filename = getCurrentUri();

			boolean showDownloadUi = false;
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				showDownloadUi = currentItem.isRemote() && !cacheService.isCached(filename);
			}

			if (downloadMenuItem != null) downloadMenuItem.setVisible(showDownloadUi && canDownload(filename));
			if (cancelDownloadMenuItem != null) cancelDownloadMenuItem.setVisible(showDownloadUi && isQueuedOrDownloading(filename));
			if (deleteMenuItem != null) deleteMenuItem.setVisible(cacheService.isCached(getCurrentUri()));
		} else {
			if (downloadMenuItem != null) downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null) cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;
		// Options menu actions. Download and delete go through the bound cache service, or through
		// a started-service intent when unbound; cancel needs the binding.
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.download:
			// Save for offline
			if (cacheService != null) {
	        	// Downloads without autoplay, matching the false AUTOPLAY extra in the unbound
	        	// branch.
	        	cacheService.download(getCurrentUri(), false);
			} else {
				intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
				intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			// Cancel download
			if (cacheService != null) {
	        	cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			// Delete offline files
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			} else {
				intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		case R.id.rewind:
			// Back to the start
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);

				// Update resume position
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
				}

				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					String formattedTime = "0:00";
					setCurrentTime(formattedTime);
				}
			}
			return true;
		case R.id.stop:
			// Stop is sent only while the service holds this playlist, so another player's audio
			// is left alone.
			if (isPlayingThisPlaylist()) {
				intent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
            // Jumps to the playlist's current index, or explains with a toast why there is nothing
            // to show.
            if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                } else {
                    Toast.makeText(Podcast_1585992017_443c430717_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast_1585992017_443c430717_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		    return true;
		case R.id.share:
			// Builds "title (artist, album, date) uri", skipping missing parts. For example, a
			// title "Ep 3" with only an album "Live" gives "Ep 3 (Live) " followed by the uri. The
			// text is wrapped in the listening_to string.
			String shareText = "";

			String pageTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					String pageName = track.title;
					String titlePrefix = pageName;

					// Artist, Album and Run Date
					String metadataSummary = "";
					String artist = track.artist;
					String album = track.album;
					String releaseDate = track.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = releaseDate != null && releaseDate.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						metadataSummary = pageName + " (";

						if (hasArtist) {
							metadataSummary += artist;
							if (hasAlbum) metadataSummary += ", " + album;
							if (hasDate) {
								Date realDate = DateParser.parse(releaseDate);
								if (realDate != null) {
									metadataSummary += ", " + DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							metadataSummary += album;
							if (hasDate) {
								Date realDate = DateParser.parse(releaseDate);
								if (realDate != null) {
									metadataSummary += ", " + DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date realDate = DateParser.parse(releaseDate);
							if (realDate != null) {
								metadataSummary += DateUtils.formatDateTime(this, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						titlePrefix = metadataSummary + ")";
					}

					titlePrefix = titlePrefix + " ";

					String url = "";
					url = url + track.uri;
					shareText = titlePrefix + url;
				}

				// With a playlist but no shown track, shareText is still "", so the shared text
				// carries an empty title.
				pageTitle = shareText;

			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
			startActivity(shareIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
    }

    @Override
	protected void setContentView() {
		// Set default content view
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585992017_443c430717_activity_title);

		// Lazy inflate ui components
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // find and setup ui objects
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on either button, or on the container, opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        if (categoryId == -1) {
            categoryId = AppUtils.getActivityId(this, "socrates.quotes.dubapps.Podcast_1585992017_443c430717");
        }

		if (savedInstanceState != null) {
			// Restore previous state
			this.trackIndex = savedInstanceState.getInt("Track");
			// The restored index is drawn here only if a playlist is already set; otherwise
			// onStart draws it after fetching the playlist.
			if (playlist != null && this.trackIndex != -1) showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
    	    Intent intent = getIntent();
    	    if (intent != null) {
				int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				// The playlist is fetched again before drawing; a missing TRACK_INDEX gives -1,
				// and showTrack ignores it.
				playlist = Podcast_1585992017_443c430717_PlaylistManager.getCurrentPlaylist();
				showTrack(requestedTrack);
    	    }
		}

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream on this screen, even while nothing plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 selects the theme's toolbar title colour; a swatch may later replace it through
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1585992017_443c430717_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so its runnable does not keep toggling a destroyed label.
		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Storing the intent lets the TRACK_INDEX lookup in a later onStart see the new
			// extras.
			setIntent(intent);
			finishIntent(intent);
		}
	}

	private void finishIntent(Intent intent) {
		// Check for new playlist first
		Playlist specifiedPlaylist = Podcast_1585992017_443c430717_PlaylistManager.getCurrentPlaylist();
		if (specifiedPlaylist != null) {
			playlist = specifiedPlaylist;
		}

		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		// A missing index leaves the screen on its current track.
		if (trackIndex != -1) showTrack(trackIndex);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		// Finish on back navigation
		finish();

		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return appHelper.isReachable(this, "material");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		// Set header title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		boolean downloadFeature = Podcast_1585992017_443c430717_Episode.downloadEnabled;
		if (cacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentUri())) {
                // Just in time generation of download options
				if (downloadFeature && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Offer streaming when the file is not already in use
				CacheItem.Status cacheStatus = cacheService.getStatus(getCurrentUri());

				// Despite the name, this also excludes playing and paused files, so stream is
				// offered only while the file is idle.
				boolean notDownloading = cacheStatus != CacheItem.Status.STREAMING &&
						cacheStatus != CacheItem.Status.DOWNLOADING &&
						cacheStatus != CacheItem.Status.DOWNLOADED &&
						cacheStatus != CacheItem.Status.PLAYING &&
						cacheStatus != CacheItem.Status.PAUSED;
				if (notDownloading) {
    				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

    			// Pause and stop appear only when the service is on the shown track and actually
    			// playing or paused.
    			if (isPlayingCurrentTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else if (audioService == null) {
				// Nothing is playing
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isPlayingCurrentTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind is offered only once the bar has moved from 0, whether the position is live
			// or restored.
			if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Cache Options
			if (cacheService.isCached(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 11:
			// Download and Play
			// Save for offline, play immediately after
			if (playlist != null) {
	            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
	            if (currentItem != null) {
	                // Each download-and-play request gets a fresh request code, so its pending
	                // intent is not reused for another one.
	                int pendingRequestCode = IdGenerator.nextId();
	                PendingIntent autoplayIntent = Podcast_1585992017_443c430717.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, pendingRequestCode);

	                if (cacheService != null) {
						// The download starts with autoplay enabled, and the pending intent plays
						// this track when it completes.
						cacheService.downloadAudio(getCurrentUri(), false, true, autoplayIntent);
	                } else {
	                    Intent serviceIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
	                    serviceIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
	                    serviceIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
	                    startService(serviceIntent);
					}
					break;
				}
			}
			// Reached when there is no playlist or item, so nothing is downloaded and no event is
			// logged.
			return true;
		case 12:
			// Download Only
			if (cacheService != null) {
	        	cacheService.download(getCurrentUri(), false);
			} else {
				intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
				intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
        case 13:
        	// Cancel download
			if (cacheService != null) {
	        	cacheService.cancelDownload(getCurrentUri());
			}
        	return true;
		case 14:
			// Stream from internet
        	playTrack(PlayMode.STREAM);
			break;
		case 15:
			// Play with the default mode
        	playTrack(playMode);
			break;
        case 16:
        	// Pause
        	if (isPlayingCurrentTrack()) {
        		pausePlayback();
        	}
        	return true;
		case 17:
			// Stop
			if (isPlayingThisPlaylist()) {
        		intent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        		startService(intent);
			}
        	return true;
            case 18:
                // Back to the start
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);

                    // Update resume position
                    if (cacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) cacheService.setProgress(currentTrack.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        String formattedTime = "0:00";
                        setCurrentTime(formattedTime);
                    }
                }
            return true;
        case 19:
        	// Delete from offline cache
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			} else {
				intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
        	return true;
		default:
			return super.onContextItemSelected(item);
		}

		// Analytics
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585992017_443c430717");
        return true;
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Applies the swatch colour to the controls and header unless it is -1, then re-tints icons
	 * and labels. A tint of -1 falls back to the theme colour inside applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tintColor) {
		if (color != -1) {
			this.toolbarColor = color;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);

			// Header Color
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(tintColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reloads the ad into the same container once the base class allows delayed loading.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
