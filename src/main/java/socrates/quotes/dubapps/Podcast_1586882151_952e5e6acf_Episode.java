/*
 * Shows one track of a podcast playlist, with playback controls, a seek bar, download status and
 * menus, and drives a playback service and a download cache service. onStart loads the playlist,
 * shows the track, binds both services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them. Broadcasts, service callbacks and menu actions all land
 * in showTrack, updateStatusText, updateMenuItems and the play/pause and seek bar helpers. Most
 * checks compare the service's playlist and currentTrackIndex with this screen's playlist and
 * trackIndex, and act only when the service is on the shown track.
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

/**
 * View and service fields start null and are filled lazily by findViewById or by service binding.
 * Most methods check them for null because the services may not be bound yet, or may have been
 * released in onStop.
 */
public class Podcast_1586882151_952e5e6acf_Episode extends AndromoActivity {
	/**
	 * Stays -1 until onCreate looks the id up. showTrack uses it to build the label for its
	 * analytics event.
	 */
	int activityId = -1;
	/**
	 * Index into playlist of the track on screen, with -1 meaning none. showTrack sets it, and so
	 * does restoring saved state. The receivers, menus and playback helpers compare it with the
	 * service's currentTrackIndex.
	 */
	private int trackIndex = -1;
	/**
	 * Being static, the flag is shared by every instance of this screen. When it is false,
	 * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu
	 * leaves out both download entries.
	 */
	private static boolean canDownload;
	/**
	 * Flipped on each blink timer tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	/**
	 * Handles playback service broadcasts. onStart registers it with the local broadcast manager
	 * and onStop unregisters it, so it only runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)(intent.getParcelableExtra("socrates.quotes.dubapps.extra.CURRENT_ITEM"));
				// State is applied only when the broadcast carries player type 2 (the value this
				// screen sends in its PLAY intents), a playlist is loaded, and the playlist's
				// current index and item match the shown track. Otherwise the controls drop to
				// idle. For example, when the service moves to track 4 while track 2 is shown, the
				// seek bar resets and the play button returns.
				if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !(currentItem.isSameItem(playlist.getCurrentItem()))) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}
				// Enum.valueOf throws if the extra is null or does not name a PlaybackState
				// constant, so the sender must put a constant name in the STATE extra.
				applyPlaybackState(AudioService.PlaybackState.valueOf(state));
				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
					// Playback has started, so the goto-current-track item may need to appear or
					// disappear.
					updateGotoItemVisibility();
				}
			} else if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				// Positions for any other file are ignored. The shown one also moves the seek bar
				// and is stored in the cache, so reopening the track resumes at that point.
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(Formatter.formatMillis(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(uri, position);
					}
				}
			} else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text is not shown on this screen
			} else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", -1);
				// The local trackIndex shadows the field. The screen is only redrawn when the
				// service has moved to a different track of this playlist than the one shown.
				if (trackIndex != Podcast_1586882151_952e5e6acf_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action)) {
				// The error label is only shown while the playback service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts. Every branch except LOADED first checks that the broadcast
	 * URI equals the shown track's URI. Because of the non-empty check, an empty URI never matches
	 * the empty string getCurrentFile returns when no track is shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
				// These are the two cache files this screen asks the cache to load in onStart and
				// in the cache connection. Once either one has loaded, the cached and downloading
				// states may have changed, so the menu items are recomputed.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586882151_952e5e6acf_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentFile();
					if (fromUri.equals(uri)) {
						updateMenuItems();
					}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentFile();
					if (fromUri.equals(uri)) {
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheItem.Status.DOWNLOADED);
						if (cacheService != null && playlist != null) {
							// A position of -1 means the audio service is not playing or paused on
							// this track. In that case only the status is stored, not a playback
							// position.
							int position = -1;
							// isCurrentTrackActive includes a non-null check on audioService, so
							// the calls on it here are guarded.
							if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
								position = audioService.getCurrentPosition();
							}
							if (position != -1) {
								cacheService.setProgressAndStatus(fromUri, position, CacheItem.Status.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
							}
						}
					}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentFile();
					if (fromUri.equals(uri)) {
						// The deleted message stays on the status line until the delayed task
						// below puts the regular status back.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run()
								{
									// The status is recomputed in this order: playing, then
									// paused, then whatever the cache reports for the shown file.
									// When the playback service is unbound, only the cache status
									// is used.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.Status.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.Status.PAUSED);
										} else if (cacheService != null) {
											updateStatusText(cacheService.getStatus(getCurrentFile()));
										}
									} else {
										if (cacheService != null) {
											updateStatusText(cacheService.getStatus(getCurrentFile()));
										}
									}
									updateMenuItems();
								}
							}, 4500);	// 4.5 seconds
						}
						Toast.makeText(Podcast_1586882151_952e5e6acf_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentFile();
					if (fromUri.equals(uri)) {
						updateStatusText(CacheItem.Status.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentFile();
					if (fromUri.equals(uri)) {
						String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.Status.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names its file with the FILE extra rather than FROM_URI. Its
				// STATUS extra must be a CacheItem.Status constant name, because valueOf throws on
				// anything else.
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentFile();
					if (fromUri.equals(uri)) {
						String statusName = intent.getStringExtra("socrates.quotes.dubapps.extra.STATUS");
						if (statusName != null) {
							CacheItem.Status status = CacheItem.Status.valueOf(statusName);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles downloader progress, cancel and error broadcasts for the shown file and updates the
	 * status line and download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						long downloaded = intent.getLongExtra("socrates.quotes.dubapps.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("socrates.quotes.dubapps.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows downloaded of total and the bar is
						// updated. When the total is 0 or less, as when the size is unknown, only
						// the bytes received so far are shown.
						if (total > 0) {
							setStatusMessage(Formatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both values go through the same conversion, so the bar's max and
							// progress use the same unit.
							int progress = Formatter.toProgressUnits(downloaded);
							int max = Formatter.toProgressUnits(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)(findViewById(R.id.download_progress));
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches max. For example,
								// equal converted values for downloaded and total give GONE.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(Formatter.formatByteCount(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentFile();
					if (fromUri.equals(uri)) {
						updateStatusText(CacheItem.Status.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentFile();
					if (fromUri.equals(uri)) {
						String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.Status.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids 11 to 19 are the entries added in onCreateContextMenu. Cases that return skip the
	 * Play analytics event after the switch. Cases 14 and 15, and case 11 once a download has been
	 * requested, break out of the switch and log it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(trackIndex);
				if (item1 != null) {
					// A fresh request code makes this PendingIntent distinct from ones made
					// earlier, so earlier extras are not reused for this track.
					int requestCode = IdGenerator.nextId();
					PendingIntent autoplayIntent = Podcast_1586882151_952e5e6acf.createDownloadAndPlayIntent(this, playlist, trackIndex, item1.title, requestCode);
					// With the cache bound, the download is started directly. Otherwise a DOWNLOAD
					// intent starts the cache service with the same URI, autoplay flag and pending
					// intent.
					if (cacheService != null) {
						cacheService.downloadAudio(getCurrentFile(), false, true, autoplayIntent);
						break;
					}
					Intent intent2 = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
					intent2.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
					intent2.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(intent2);
					break;
				}
			}
			// Reached when there is no playlist or no item at trackIndex. Nothing is requested and
			// no analytics event is logged.
			return true;

		case 12:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
				return true;
			}
			intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
			intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
			startService(intent);
			return true;

		case 13:
			// Cancel needs a bound cache service. Unlike download and delete, it has no intent
			// fallback.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;

		case 14:
			// Stream forces streaming mode whatever the default play mode, while case 15 uses the
			// mode read from preferences in onStart.
			playTrack(PlayMode.STREAM);
			break;

		case 15:
			playTrack(playerType);
			break;

		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;

		case 17:
			// Stop is sent as a STOP intent to the playback service, but only when the service
			// holds this screen's playlist.
			if (isPlaylistActive()) {
				intent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case 18:
			if (isPlaylistActive()) {
				// isPlaylistActive makes audioService non-null here. The stored progress is reset
				// for the playlist's current item, the one the service plays. The seek bar is only
				// reset when that item is the shown track.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						cacheService.setProgress(item1.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case 19:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
				return true;
			}
			intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
			startService(intent);
			return true;

		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586882151_952e5e6acf");
		return true;
	}

	/**
	 * Builds the controls and links clicks and long presses to the playback helpers. It also sets
	 * the volume stream. Loading the playlist and binding the services are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1586882151_952e5e6acf_activity_title);
		// The stub is replaced by the episode controls layout. With the inflated id set to NO_ID,
		// the inflated view keeps the id from its own layout.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlView = viewStub.inflate();
			if (controlView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, the pause button or their container opens the menu
			// built in onCreateContextMenu.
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
		if (activityId == -1) {
			activityId = AppUtils.getActivityId(this, "socrates.quotes.dubapps.Podcast_1586882151_952e5e6acf");
		}
		if (savedInstanceState != null) {
			// The saved index becomes trackIndex, and onStart then shows that track once the
			// playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586882151_952e5e6acf_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		// An ad is requested into the content ad container. onDelayedAdLoad repeats the same
		// request later.
		AdManager.loadAd(this, adContainer);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 makes applyToolbarColor use the theme's title text color until a toolbar
		// swatch arrives.
		applyToolbarColor(-1);
	}

	/**
	 * The entries depend on state. For a remote track that is not cached, it offers download,
	 * cancel, stream, pause and stop as they apply. For a local or cached track, it offers play
	 * unless this track is already playing, plus pause and stop. Rewind and delete are added in
	 * both cases. addMenuItem skips ids that are already present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
				if (canDownload && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentFile();
				boolean canStream = false;
				if (cacheService != null) {
					CacheItem.Status status = cacheService.getStatus(uri);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused. For example, QUEUED or NONE
					// allows it and DOWNLOADING does not.
					canStream = (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING && status != CacheItem.Status.PAUSED);
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// audioService is null here, so isCurrentTrackActive is false and the || stops
					// before audioService is used. Play is offered in every such case.
					if (!isCurrentTrackActive() || !(audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !(audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is only offered once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// cacheService was checked non-null at the outer if, so this call is guarded.
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the four items so updateMenuItems and onPrepareOptionsMenu can change
	 * their visibility later. Share is shown as a toolbar action or removed, depending on
	 * showShareAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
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
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContainer);
	}

	@Override
	public void onDestroy() {
		// Stopping the timer keeps the blink runnable from touching the time text after the screen
		// is destroyed.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, see the new TRACK_INDEX.
	 * The current playlist is kept when the manager has none.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast_1586882151_952e5e6acf_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Mirrors the context menu actions for the toolbar menu. Rewind, download, delete and stop
	 * behave exactly as in onContextItemSelected, but nothing here logs analytics.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent intent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						cacheService.setProgress(item1.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.preferences:
			Intent intent1 = new Intent(this, PodcastPreferences.class);
			startActivity(intent1);
			return true;

		case R.id.share:
			// The shared text defaults to the screen title. With a playlist it is replaced by a
			// track description, which stays empty if there is no item at trackIndex.
			String title = getTitle().toString();
			if (playlist != null) {
				String shareText = "";
				AudioItem item1 = playlist.getItem(trackIndex);
				if (item1 != null) {
					String trackTitle = item1.title;
					String artist = item1.artist;
					String albumTitle = item1.album;
					String date = item1.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					// Details are added in parentheses, for example "Ep 5 (Ann, Album, <date>)".
					// With only a date it becomes "Ep 5 (<date>)". A date that DateParser cannot
					// parse is left out.
					if (hasArtist || hasAlbumTitle || hasDate) {
						String details = trackTitle + " (";
						if (hasArtist) {
							details += artist;
							if (hasAlbumTitle) {
								details += ", " + albumTitle;
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									// The date is shown without a time and with abbreviated month
									// and weekday names, in the device locale.
									String dateTime = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									details += ", " + dateTime;
								}
							}
						} else if (hasAlbumTitle) {
							details += albumTitle;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									String dateTime = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									details += ", " + dateTime;
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								String dateTime = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								details += dateTime;
							}
						}
						trackTitle = details + ")";
					}
					// The track's URI follows the description after one space, so the shared text
					// carries a link to the episode.
					shareText = trackTitle + " " + item1.uri;
				}
				title = shareText;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(shareIntent);
			return true;

		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			} else {
				Intent intent2 = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent2.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
				intent2.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
				startService(intent2);
			}
			return true;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent2 = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent2.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
				startService(intent2);
			}
			return true;

		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the track the playlist marks as current. -1 means none, which gets a
				// toast instead.
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The goto item shows only when the service holds this playlist and its current index is set
	 * and differs from the shown track. The download items need canDownload, the cache and a
	 * playlist, or they are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				boolean shouldShow = (samePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
				gotoCurrentItem.setVisible(shouldShow);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (canDownload && cacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// A track is downloadable when it is remote and not yet cached. Delete depends only on
			// whether the file is cached.
			boolean downloadable = (item != null && item.isRemote() && !cacheService.isCached(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The shown track is saved under "Track", and onCreate reads it back after a recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * The order matters. The playlist and track are shown first so the service callbacks find
	 * trackIndex set. Then both services are bound, the receivers registered, and the seek bar set
	 * up with whatever services are already connected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1586882151_952e5e6acf_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Re-read on every start, so a default play mode changed in the preferences screen applies
		// when the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The pending flag is set before binding and stays set until onStop. Together with
		// audioConnected, it keeps repeated starts from binding twice, and onStop unbinds if
		// either flag is set.
		if (!audioConnected && !audioBindPending) {
			audioBindPending = true;
			Intent serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running after onStop
			// unbinds, so queued downloads can continue.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
		} else {
			// When the cache is already bound, the cache files are reloaded here, because no new
			// connection callback will do it.
			if (cacheBound && cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1586882151_952e5e6acf_cache.dat");
			}
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so every start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("socrates.quotes.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("socrates.quotes.dubapps.broadcast.TRACK_CHANGED");
			filter.addAction("socrates.quotes.dubapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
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
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		setupSeekBar();
	}

	/**
	 * The cache is saved before unbinding, because cacheService is set to null below. Cached view
	 * references are dropped so they are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSave(this, cacheService);
		if (audioConnected || audioBindPending) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586882151_952e5e6acf_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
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

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch of -1 means no color was extracted, so backgrounds are left unchanged. The text
	 * color is still applied, and applyToolbarColor falls back to the theme color for -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchTitleTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Plays the shown track in the default mode and logs a Play event. updatePlayPauseButtons also
	 * sets this listener on the buttons container.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586882151_952e5e6acf");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Created with the activity and used to post the delayed status refresh after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloadReceiver;
	private AudioServiceReceiver audioReceiver;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private boolean audioBindPending;
	private Playlist playlist;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean showShareAction = false;
	/**
	 * Replaced in onStart by the default play mode from preferences.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	private boolean cacheBindPending;
	private LocalBroadcastManager broadcastManager;
	/**
	 * While the track is paused, each tick alternates the current-time text between visible and
	 * invisible. stopBlinking stops the timer and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * ARGB white with alpha 0xDF. It is used until applyToolbarColor sets a theme or swatch color,
	 * and it tints the icons and texts.
	 */
	private int textColor = 0xdfffffff;

	/**
	 * Looks the seek bar up only when the field is null. onStop clears the field, so the next call
	 * finds the current view.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Reconciles the two playlists on connect. An empty service playlist gets this one. The same
	 * playlist is adopted from the service, so the current index and state come from the service.
	 * A different playlist is replaced only when the service is not preparing, playing or paused.
	 * With no playlist on screen, the service's playlist is adopted if it was created for this
	 * activity class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// If the reference yields no service, the connection is left unmarked and nothing else
			// is set up.
			if (audioService == null) {
				return;
			}
			audioConnected = true;
			setupSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				} else {
					if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
				// Resuming on a track paused in the service starts the blinking time right away,
				// without waiting for a state broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null && item1.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					// A playlist is accepted when its stored class name matches exactly, or when
					// this class name contains its name fragment.
					if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityNameFragment)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioConnected = false;
			audioService = null;
		}
	};

	private boolean audioConnected;

	private AudioService audioService;

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * On connect it points the cache at its files and shows the shown track's status. Stored
	 * progress is restored only when the playback service is not on this track, because then
	 * setupSeekBar shows the live position instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1586882151_952e5e6acf_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						boolean onSameTrack = (audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
						if (!onSameTrack) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * For -1, the color comes from the theme's toolbar title text color when the attribute
	 * resolves to a non-zero id. Otherwise the previous textColor is kept. SRC_IN tints the play
	 * and pause icons with that color, and the same color goes on the time, status, track and date
	 * texts.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1) {
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getColor(ThemeUtils.getTitleTextColor(this, resId));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(textColor);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(textColor);
		}
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(textColor);
		}
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(textColor);
		}
	}

	private void setCurrentTime(String s)
	{
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(s);
		}
	}

	private void setTotalTime(String s)
	{
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(s);
		}
	}

	/**
	 * When not yet connected, it binds and lets the connection callback set up the seek bar. When
	 * already connected, no callback will come, so the seek bar is refreshed here.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioConnected) {
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Visibility is only changed, and the menu only invalidated, when a value actually differs.
	 * This matters because the progress receiver calls this on every progress broadcast. Without a
	 * cache or playlist, all three items are hidden.
	 */
	private void updateMenuItems()
	{
		if (cacheService == null || playlist == null) {
			boolean dirty = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				dirty = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				dirty = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				dirty = true;
			}
			if (dirty) {
				supportInvalidateOptionsMenu();
			}
			return;
		}
		String uri = getCurrentFile();
		AudioItem item = playlist.getItem(trackIndex);
		boolean downloadable = (item != null && item.isRemote() && !cacheService.isCached(uri));
		boolean dirty = false;
		if (downloadItem != null) {
			boolean shouldShow = (downloadable && isDownloadable(uri));
			if (downloadItem.isVisible() != shouldShow) {
				downloadItem.setVisible(shouldShow);
				dirty = true;
			}
		}
		if (cancelDownloadItem != null) {
			// Here cancel is shown only while the cache reports DOWNLOADING.
			boolean shouldShow = (downloadable && isDownloading(uri));
			if (cancelDownloadItem.isVisible() != shouldShow) {
				cancelDownloadItem.setVisible(shouldShow);
				dirty = true;
			}
		}
		if (deleteItem != null) {
			boolean shouldShow = cacheService.isCached(getCurrentFile());
			if (deleteItem.isVisible() != shouldShow) {
				deleteItem.setVisible(shouldShow);
				dirty = true;
			}
		}
		if (dirty) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * When both buttons exist, exactly one is visible, and the container's click goes to whichever
	 * action that button performs.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		if (playButton == null) {
			playButton = (ImageButton)(findViewById(R.id.play));
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)(findViewById(R.id.pause));
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns the cache status unless the cache is unbound or reports NONE. For example, with NONE
	 * and a default of PLAYING, it returns PLAYING.
	 */
	private CacheItem.Status getStatusOrDefault(String uri, CacheItem.Status defaultStatus)
	{
		CacheItem.Status status = CacheItem.Status.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		if (status != CacheItem.Status.NONE) {
			return status;
		}
		return defaultStatus;
	}

	/**
	 * An id already in the menu is not added again, so both branches of onCreateContextMenu can
	 * add the same entry safely.
	 */
	private void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	private void updateStatusText(CacheItem.Status status) {
		if (statusText == null) {
			statusText = (TextView)(findViewById(R.id.status_text));
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line. Every other status shows its label.
			if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)(findViewById(R.id.download_progress));
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache is unbound. Otherwise true unless the file is queued, downloading,
	 * downloaded or playing. For example, PAUSED or CANCELLED returns true.
	 */
	private boolean isDownloadable(String uri)
	{
		if (cacheService != null) {
			CacheItem.Status status = cacheService.getStatus(uri);
			return (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING);
		}
		return false;
	}

	private boolean isDownloading(String uri)
	{
		if (cacheService != null) {
			CacheItem.Status status = cacheService.getStatus(uri);
			return status == CacheItem.Status.DOWNLOADING;
		}
		return false;
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService != null) {
			CacheItem.Status status = cacheService.getStatus(uri);
			return (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
		}
		return false;
	}

	/**
	 * True only when the service holds this playlist and its current track is the shown one.
	 * isPlaylistActive drops the track check, and isOnCurrentTrack uses the playlist's own current
	 * index instead of the service.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty name never matches, even when getCurrentFile returns an empty string.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
	}

	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checked in order: local or asset files play at once; live streams and other non-remote items
	 * do nothing; an unbound cache shows a toast; cached files play; stream mode streams;
	 * otherwise a download with autoplay is started if allowed. An index outside the playlist does
	 * nothing.
	 */
	private void playTrack(PlayMode mode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			// The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
			// refers to the same list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAsset()) {
			// Local content is played directly, without the cache
			Intent serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar position, and that position is stored so the cache
			// entry agrees with it.
			int position = getSeekPosition();
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", position);
			if (cacheService != null) {
				cacheService.setProgress(item.uri, position);
			}
			updateStatusText(CacheItem.Status.PLAYING);
			startAudioService(serviceIntent);
			return;
		}
		if (item.isLiveStream() || !item.isRemote()) {
			return;
		}
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (cacheService.isCached(item.uri)) {
			Intent serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			// STREAMING is shown when the service is already streaming this very file. Otherwise
			// PLAYING is shown.
			updateStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
			startAudioService(serviceIntent);
			return;
		}
		if (mode == PlayMode.STREAM) {
			Intent serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			serviceIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			// The reverse of the cached case: PLAYING when the service already plays a cached copy
			// of this file, STREAMING otherwise.
			updateStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
			startAudioService(serviceIntent);
			return;
		}
		if (isDownloadable(item.uri)) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					// The seek position is stored before the download is requested, so the cache
					// entry for this URI keeps the point to resume from.
					cacheService.setProgress(item.uri, getSeekPosition());
					// download(uri, true) returning false means the download could not be started,
					// and a toast reports it. If the file is already queued or downloading,
					// isDownloadable is false and nothing happens.
					if (!cacheService.download(uri, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void pausePlayback()
	{
		if (audioService != null && playlist != null) {
			// Pausing is ignored when the service is on another playlist or track. Otherwise the
			// cache is marked PAUSED before the PAUSE intent is sent.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
				}
				Intent serviceIntent = new Intent("socrates.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Returns an empty string when no playlist is loaded or trackIndex has no item. Callers
	 * compare against it and do not test for null.
	 */
	private String getCurrentFile()
	{
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Only positive stored positions move the seek bar. A stored 0 leaves the bar as it is.
	 */
	private void restoreProgress(String uri)
	{
		if (cacheService != null) {
			int position = cacheService.getProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(Formatter.formatMillis(position));
			}
		}
	}

	/**
	 * An index with no item returns before trackIndex changes, so the screen keeps the previous
	 * track. Otherwise it fills the header texts, then refreshes the status, download bar, seek
	 * bar, menus and playback controls, and logs a Show Track event.
	 */
	private void showTrack(int index)
	{
		String title;
		String description;
		String date;
		String dateString;
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		trackIndex = index;
		title = item.title;
		description = item.description;
		date = item.date;
		if (date != null && date.length() > 0) {
			Date dateObject = DateParser.parse(date);
			Date now = new Date();
			if (dateObject != null) {
				// Dates that parse are shown relative to now, with minute resolution and
				// abbreviated units and months. Dates that do not parse are shown as the raw
				// string.
				CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				dateString = relativeDate.toString();
			} else {
				dateString = item.date;
			}
		} else {
			dateString = "";
		}

		TextView titleText = (TextView)(findViewById(R.id.title_text));
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackTextView = (TextView)(findViewById(R.id.track_text));
		if (trackIndex != -1 && playlist != null) {
			// The track number is 1-based. For example, trackIndex 2 in a playlist of 10 passes 3
			// and 10 to the x_of_y string.
			String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}
		TextView dateTextView = (TextView)(findViewById(R.id.date_text));
		if (dateString == null || dateString.length() <= 0) {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setText(dateString);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		TextView descriptionText = (TextView)(findViewById(R.id.description_text));
		if (descriptionText != null) {
			if (description == null) {
				// A missing description is replaced by the no_description text, so the view never
				// keeps a previous track's description.
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}
		TextView artistHeading = (TextView)(findViewById(R.id.artist_heading));
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)(findViewById(R.id.artist_text));
		if ("".length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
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

		updateStatus(item.uri);
		// The download bar stays visible only while the shown file is downloading. Before the
		// cache binds, the status is NONE, so the bar is hidden.
		if (getCacheStatus(item.uri) != CacheItem.Status.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreProgress(item.uri);
		// Duration is in seconds, while the seek bar works in milliseconds. For example, 125
		// becomes a max of 125000, matching the millisecond positions the service broadcasts.
		if (item.duration > 0) {
			setTotalTime(Formatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoItemVisibility();
		updateMenuItems();
		updatePlaybackState();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityLabel(this, activityId) + ")", "Show Track", title);
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheItem.Status getCacheStatus(String uri) {
		CacheItem.Status status = CacheItem.Status.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		return status;
	}

	private void updateStatus(String uri) {
		if (cacheService != null) {
			CacheItem.Status status = cacheService.getStatus(uri);
			updateStatusText(status);
		}
	}

	/**
	 * Does nothing until the time text has been found. After stopping the timer it forces the text
	 * visible, because the last tick may have hidden it.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The item is shown when the service holds this playlist and the playlist's current track is
	 * not the shown one. The menu is invalidated only when visibility changes.
	 */
	private void updateGotoItemVisibility() {
		if (gotoCurrentItem != null) {
			boolean oldVisible = gotoCurrentItem.isVisible();
			boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack());
			if (oldVisible != shouldShow) {
				gotoCurrentItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isOnCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Runs on the UI thread through the seek bar. It reposts itself every 1000 ms while the
	 * service is playing and stops when playback pauses or stops, or when the seek bar has been
	 * cleared. The bar only moves when the service is on the shown track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean onSameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				if (onSameTrack) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(Formatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Always looks the seek bar up again. When the service is prepared on this track, the bar
	 * shows the live duration and position and the updater starts. Otherwise it shows the position
	 * stored in the cache, or 0. Without a bound playback service it does nothing more.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)(findViewById(R.id.seekbar));
		if (seekBar != null) {
			if (audioService != null) {
				boolean onSameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				if (audioService.isPrepared() && onSameTrack) {
					// The service duration is in milliseconds, the same unit as the positions set
					// on the bar.
					seekBar.setMax(audioService.getDuration());
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(Formatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTime(Formatter.formatMillis(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
					}
					if (cacheService != null && item != null) {
						int position = cacheService.getProgress(item.uri);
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
					public final void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
						// Only user drags seek the service. This keeps the setProgress calls from
						// receivers and the updater from feeding back into seekTo.
						if (fromUser && audioService != null) {
							boolean onSameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
							if (onSameTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(Formatter.formatMillis(progress));
							if (cacheService != null) {
								// The dragged position is stored for the shown file even when the
								// service is on another track, so the next play of this track
								// starts from it.
								cacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar1) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar1) {
					}
				});
				// Pause is shown only while the service is playing the shown track.
				boolean shouldShow = (audioService.isPlaying() && onSameTrack);
				updatePlayPauseButtons(shouldShow);
			}
		}
	}

	/**
	 * Maps a broadcast state onto the controls: Playing refreshes the seek bar and status; Paused
	 * blinks the time; Stopped resets progress; Preparing shows buffering, but only for a remote
	 * track that is not cached.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state)
	{
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlinking();
			updateStatusText(getStatusOrDefault(getCurrentFile(), CacheItem.Status.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			updateStatusText(CacheItem.Status.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			updateStatusText(getStatusOrDefault(getCurrentFile(), CacheItem.Status.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(trackIndex);
				if (item1 != null && item1.isRemote()) {
					if (cacheService == null || !cacheService.isCached(item1.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Reads the state from the service and maps it just as applyPlaybackState does. Without a
	 * bound service it changes nothing.
	 */
	private void updatePlaybackState()
	{
		if (audioService != null) {
			// When the service is on another track, the controls show idle instead.
			if (!isCurrentTrackActive()) {
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				updateStatusText(getStatusOrDefault(getCurrentFile(), CacheItem.Status.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				updateStatusText(CacheItem.Status.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				updateStatusText(getStatusOrDefault(getCurrentFile(), CacheItem.Status.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null && item1.isRemote()) {
						if (cacheService == null || !cacheService.isCached(item1.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the seek bar and current time to zero. The total time and the stored cache progress
	 * are left unchanged.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)(findViewById(R.id.seekbar));
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Puts free text on the status line, such as an error or progress message. updateStatusText
	 * instead shows the label for a cache status.
	 */
	private void setStatusMessage(String s) {
		if (statusText == null) {
			statusText = (TextView)(findViewById(R.id.status_text));
		}
		if (statusText != null) {
			statusText.setText(s);
		}
	}

	/**
	 * Created once and reused. updatePlayPauseButtons switches the container between these two
	 * listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
}
