/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: AudioService plays the audio, and AudioCacheService downloads,
 * deletes and remembers positions per file URI. onStart loads the playlist, shows the track, binds
 * both services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, so the services and receivers are held only between onStart and onStop. Service
 * callbacks and broadcasts feed the seek bar, status text, play/pause buttons and menus, and each
 * is filtered so that only events for the displayed track (the item at trackIndex in playlist)
 * change the screen. User actions go out as direct service calls when a service is bound, or as
 * start-service intents when it is not.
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
 * Activity whose overridden hooks (detail mode, toolbar, content layout, analytics names, parent
 * classes) configure the inherited screen, while the rest of the class keeps the episode views in
 * step with the audio and cache services.
 */
public class Podcast31724_Episode extends AndromoActivity
{
	/**
	 * Receivers are non-null only while registered: onStart creates and registers each one only
	 * when it is null, and onStop unregisters it and sets it back to null, so neither start nor
	 * stop registers twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Non-null only between the matching onServiceConnected and either onServiceDisconnected or
	 * onStop, so every use below checks for null first or relies on a helper that does.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Shared with AudioService: it may be handed to the service, or replaced by the service's own
	 * instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate looks up the id for this activity's class name; it is then used only
	 * to label analytics events.
	 */
	int podcastId = -1;
	/**
	 * Zero-based index of the episode on screen; -1 means no track has been shown yet. It is the
	 * value saved under "Track" in the instance state.
	 */
	private int trackIndex = -1;
	/**
	 * These four are cached from onCreateOptionsMenu and stay null until the options menu has been
	 * created, which is why every visibility update checks them for null.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled = false;
	/**
	 * Toggled by the blink runnable on each tick, so the current-time text alternates between
	 * visible and invisible while blinking runs.
	 */
	private boolean blinkVisible;
	private static boolean downloadEnabled;

	private int toolbarColor;

	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusView;

	/**
	 * The "requested" flags cover the gap between bindService and onServiceConnected, so onStart
	 * does not bind a second time while a connection is still pending.
	 */
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * STREAM is only the starting value; onStart replaces it with the preferred mode from
	 * PodcastPreferences before any play button can be used.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Used to restore the normal status text a few seconds after a "deleted" message is shown.
	 */
	private final Handler handler = new Handler();
	private int tintColor = 0xdfffffff;

	/**
	 * Single instances are kept so updatePlayPauseButtons can swap the buttons view between the
	 * play and pause handlers without allocating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A reused instance receives a new launch here. The intent replaces getIntent() so that a
	 * later onStart reads the new TRACK_INDEX, and a freshly loaded playlist from the manager
	 * takes over before the track is shown.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// Check to see if there's a new playlist.
			Playlist newPlaylist = Podcast31724_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			// -1 means the intent names no track, and the screen keeps whatever track it already
			// shows.
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	/**
	 * Fills every episode view for the item at the given index and records that index in
	 * trackIndex. If the playlist is null or returns no item for the index, nothing changes,
	 * including trackIndex. It then refreshes cache status, saved position, total time, menus and
	 * play state, so it is the single entry point for switching the displayed episode.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				this.trackIndex = trackIndex;

				String trackTitle = track.title;
				String description = track.description;
				String date = "";

				// A date DateParser can read is shown relative to now at minute resolution with
				// abbreviated units; a date it cannot read is shown as the raw feed string instead
				// of being dropped.
				if (track.date != null && track.date.length() > 0)
				{
					Date parsedDate = DateParser.parse(track.date);
					Date currentDate = new Date();
					if (parsedDate != null)
					{
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = track.date;
					}
				}

				// Set title
				TextView title = (TextView) findViewById(R.id.title_text);
				if (title != null)
				{
					title.setText(trackTitle);
				}

				// Set track heading (e.g. "Track 2 of 10")
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// trackIndex is zero-based, so index 1 in a 10-item playlist passes 2 and 10
					// to the x_of_y format string.
					String trackHeading = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackHeading);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}

				// Set date
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
					{
						dateText.setVisibility(View.GONE);
					}
				}

				// Set description
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					// A null description shows the no_description placeholder, but an empty string
					// is shown as is.
					descriptionView.setText((description == null) ? getString(R.string.no_description) : description);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				String artistsAndEditors = (("".length() > 0) ? "" + ", " + "" : "");
				if (artistsAndEditors.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}

				}

				// Download progress stays visible only while the cache reports DOWNLOADING for
				// this file, so switching to a track that is not downloading hides a bar left over
				// from the previous track.
				updateStatusFor(track.uri);
				if (getCacheStatus(track.uri) != CacheItem.Status.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Sets the seek bar from the stored position for this URI. syncPlaybackState below
				// can overwrite it with the live position when the service is playing this track.
				restoreSavedProgress(track.uri);

				// Set total time
				if (track.duration > 0)
				{
					setTotalTimeText(Formatter.formatSeconds(track.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(track.duration * 1000);
					}
				}

				// Menus and play state are refreshed last so they see the new trackIndex and the
				// cache status just read.
				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();
				// The section label combines the fixed word with the activity label looked up by
				// podcastId, e.g. "Podcast (<label>)".
				String section = "Podcast (" + AppUtils.getActivityLabel(this, podcastId) + ")";
				Analytics.trackEvent(section, "Show Track", trackTitle);
			}
		}
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views from the current cache and
	 * playback state. Items are added only when both the cache service and the playlist are
	 * available, so with no cache service bound the menu shows only its header. The ids 11 to 19
	 * are the ones onContextItemSelected handles.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Remote tracks that are not yet cached get the download, cancel and stream choices;
			// local, asset or already cached tracks go to the else branch, which offers plain play
			// controls.
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentFile()))
			{
				if (downloadEnabled)
				{
					if (canDownload(getCurrentFile()))
					{
						// Ids 11 and 12 are download-and-play and download only; both are offered
						// only when canDownload confirms the file is not already queued,
						// downloading, downloaded or playing.
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.Status status = CacheItem.Status.NONE;
				String fileName = getCurrentFile();
				if (audioCacheService != null)
				{
					status = audioCacheService.getStatus(fileName);
				}
				// Stream is offered only when the cache status is none of these five states; for
				// example NONE or CANCELLED offers it, while DOWNLOADED does not.
				boolean canStream = (status != CacheItem.Status.STREAMING
						&& status != CacheItem.Status.DOWNLOADING
						&& status != CacheItem.Status.DOWNLOADED
						&& status != CacheItem.Status.PLAYING
						&& status != CacheItem.Status.PAUSED);
				if (canStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Pause (16) needs the service to be on this track and playing; Stop (17) also
				// accepts a paused service.
				if (isPlayingCurrent())
				{
					if (audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
				}

				if (isPlayingCurrent())
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else
			{
				// With no audio service, isPlayingCurrent() returns false, so the condition
				// short-circuits before audioService is dereferenced and Play is added.
				if (audioService == null)
				{
					if (!isPlayingCurrent()
						|| !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {

					if (!isPlayingCurrent()
						|| !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrent())
					{
						if (audioService.isPlaying())
						{
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
					}

					if (isPlayingCurrent())
					{
						if (audioService.isPlaying() || audioService.isPaused())
						{
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
			}

			// Rewind is offered only once the seek bar has moved past zero.
			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}

			// Delete is offered whenever a cached copy of the shown file exists, whichever branch
			// ran above.
			if (audioCacheService.isCached(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the item only when no item with that id is in the menu yet, so an id reached by two
	 * branches appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
	{
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null)
		{
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**
	 * Handles ids 11 to 19 from onCreateContextMenu. Most cases return true directly; only the
	 * cases that break out of the switch (a started download-and-play, stream or play) reach the
	 * analytics event after it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent;
		int menuId = menuItem.getItemId();
		switch (menuId)
		{
			case 11:
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// Pending intent that plays the track once the download is done.
						int requestCode = IdGenerator.nextId();
						PendingIntent playPendingIntent = Podcast31724.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

						if (audioCacheService != null)
						{
							// A bound cache service gets the pending intent directly; without one,
							// the start-service intent below carries the same URI, autoplay flag
							// and pending intent as extras.
							audioCacheService.downloadAudio(getCurrentFile(), false, true, playPendingIntent);
						}
						else
						{
							// Else use intent instead.
							intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
							intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
							intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						break;
					}
				}
				// Reached only when the playlist or its item is missing, so nothing was started
				// and no analytics event is sent.
				return true;
			case 12:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					// Else use intent instead.
					intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
					intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 14:
			case 15:

				// Id 14 forces streaming whatever the preference says; id 15 uses the preferred
				// playMode loaded in onStart.
				if (menuId == 14)
				{
					playWithMode(PlayMode.STREAM);
				}
				else
				{
					playWithMode(playMode);
				}
				break;
			case 16:
				if (isPlayingCurrent())
				{
					pausePlayback();
				}
				return true;
			case 17:
				// Stop is sent only when the service holds this same playlist, so it never stops
				// playback started from another screen.
				if (isPlaylistActive())
				{
					intent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistActive())
				{
					// Rewind seeks the service to 0 and clears the stored progress of the
					// playlist's current item, which may differ from the shown track; the seek bar
					// is reset only when the service is on the shown track.
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					// Else use intent instead.
					intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}

		// Send the analytics event.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast31724");
		return true;
	}

	/**
	 * Sets up the controls once: it inflates the episode control bar into the stub, wires the
	 * play, pause and buttons views to click listeners and context menus, and looks up the podcast
	 * id. The track index restored here is what onStart later shows once it has loaded the
	 * playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31724_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, which leaves the inflated root with its own id from the layout
			// instead of assigning a new one.
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The null checks let these lookups be shared with updatePlayPauseButtons, which performs
		// the same lazy lookup if this one found nothing.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Get podcastId here if it hasn't been set yet.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityId(this, "socrates.quotes.dubapps.Podcast31724");
		}

		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31724_PlaylistManager.getLoadedPlaylist();
				showTrack(newTrackIndex);
			}
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front,
		// not the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyTintColor to derive the tint from the toolbar theme, because no palette
		// color is known yet.
		applyTintColor(-1);
	}

	/**
	 * Applies the toolbar's palette to the control bar and episode header. A primaryColor of -1
	 * leaves both backgrounds unchanged, and titleColor is passed on to applyTintColor, where -1
	 * again means fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout bar1 = (LinearLayout)findViewById(R.id.music_controls);
			if (bar1 != null)
			{
				bar1.setBackgroundColor(toolbarColor);
			}
			LinearLayout bar2 = (LinearLayout)findViewById(R.id.episode_header);
			if (bar2 != null)
			{
				bar2.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(titleColor);
	}

	/**
	 * Chooses tintColor from the explicit title color or, for -1, from the title text color of the
	 * toolbar_theme attribute; if the theme lacks that attribute the previous tintColor is kept.
	 * SRC_IN paints the play and pause icons in that color while keeping their shapes, and the
	 * same color goes to the time, status, track and date texts.
	 */
	private void applyTintColor(int toolbarTitleColor)
	{
		if (toolbarTitleColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int textColor = ThemeUtils.getTitleTextColor(this, toolbarTheme);
				tintColor = ThemeUtils.getColor(textColor);
			}
		}
		else
		{
			tintColor = toolbarTitleColor;
		}

		ImageView icon;
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView t;
		t = (TextView)findViewById(R.id.time_current);
		if (t != null)
		{
			t.setTextColor(tintColor);
		}
		t = (TextView)findViewById(R.id.status_text);
		if (t != null)
		{
			t.setTextColor(tintColor);
		}
		t = (TextView)findViewById(R.id.time_total);
		if (t != null)
		{
			t.setTextColor(tintColor);
		}
		t = (TextView)findViewById(R.id.track_text);
		if (t != null)
		{
			t.setTextColor(tintColor);
		}
		t = (TextView)findViewById(R.id.date_text);
		if (t != null)
		{
			t.setTextColor(tintColor);
		}
	}

	/**
	 * Inflates the episode menu and keeps references to the four items whose visibility later
	 * changes, so updateMenuItems and updateGotoTrackItem can toggle them without the Menu object.
	 * Share is either promoted to an always-shown action with an icon or removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The go-to-track item is shown when the service is bound, a track is displayed, the service
	 * holds this playlist and the playlist's current index differs from trackIndex. The menu is
	 * invalidated only when that visibility actually changes, which avoids needless rebuilds on
	 * every state broadcast.
	 */
	private void updateGotoTrackItem()
	{
		if (goToTrackItem != null)
		{
			boolean saveShow = goToTrackItem.isVisible();
			boolean show = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (saveShow != show)
			{
				goToTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes item visibility on every menu rebuild. Download, cancel and delete are shown only
	 * when downloads are enabled, the cache service is bound and a playlist is loaded; otherwise
	 * all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// For example, with track 3 on screen and the service's current index at 5, the
				// go-to item appears; with both at 3, or with no current index (-1), it is hidden.
				goToTrackItem.setVisible(playlistLoaded && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
			{
				goToTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean showItems = false;
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(fileName))
			{
				showItems = true;
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(showItems && canDownload(fileName));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(showItems && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only the index is saved; the playlist itself is fetched again from the playlist manager
		// in onStart.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * These setters look up their view lazily and cache it; onStop clears statusView and seekBar,
	 * so those two are found again after a restart.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setStatusText(String text)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(text);
		}
	}

	/**
	 * STOPPED and READY clear the status line, so an idle track shows no text; every other status
	 * shows its label.
	 */
	private void updateStatusText(CacheItem.Status status)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY)
			{
				statusView.setText("");
			}
			else
			{
				statusView.setText(status.getLabel(this));
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only a positive stored position is applied, in milliseconds; 0 or less leaves the seek bar
	 * and time text as they are.
	 */
	private void restoreSavedProgress(String fileName)
	{
		if (audioCacheService != null)
		{
			int seekProgress = audioCacheService.getProgress(fileName);
			if (seekProgress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekProgress);
					setCurrentTimeText(Formatter.formatMillis(seekProgress));
				}
			}
		}
	}

	/**
	 * Mirrors the visibility rules of onPrepareOptionsMenu but changes only items whose visibility
	 * differs, and requests a single menu rebuild if any changed. Unlike onPrepareOptionsMenu, the
	 * cancel item here follows DOWNLOADING alone, and the check does not include the
	 * downloadEnabled flag.
	 */
	private void updateMenuItems()
	{
		boolean showHide = false;

		if (audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean showItems = false;
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(fileName))
			{
				showItems = true;
			}
			if (downloadItem != null)
			{
				boolean curShow = downloadItem.isVisible();
				boolean download = (showItems && canDownload(fileName));
				if (curShow != download)
				{
					downloadItem.setVisible(download);
					showHide = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean curShow = cancelDownloadItem.isVisible();
				boolean download = (showItems && isDownloading(fileName));
				if (curShow != download)
				{
					cancelDownloadItem.setVisible(download);
					showHide = true;
				}
			}
			if (deleteItem != null)
			{
				boolean curShow = deleteItem.isVisible();
				boolean download = audioCacheService.isCached(getCurrentFile());
				if (curShow != download)
				{
					deleteItem.setVisible(download);
					showHide = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				boolean curShow = downloadItem.isVisible();
				if (curShow)
				{
					downloadItem.setVisible(false);
					showHide = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean curShow = cancelDownloadItem.isVisible();
				if (curShow)
				{
					cancelDownloadItem.setVisible(false);
					showHide = true;
				}
			}
			if (deleteItem != null)
			{
				boolean curShow = deleteItem.isVisible();
				if (curShow)
				{
					deleteItem.setVisible(false);
					showHide = true;
				}
			}
		}

		if (showHide)
		{
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Options-menu actions mirror the context-menu cases of the same names; preferences opens the
	 * podcast settings screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		Intent intent;

		int id = item.getItemId();
		switch (id)
		{
			case (R.id.preferences):
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case (R.id.rewind):
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case (R.id.cancel_download):
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case (R.id.download):
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					// Else use intent instead.
					intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
					intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case (R.id.delete):
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					// Else use intent instead.
					intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case (R.id.stop):
				if (isPlaylistActive())
				{
					intent = new Intent("socrates.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case (R.id.goto_current_track):
			{
				if (playlist != null)
				{
					// Jumps the screen to the playlist's current track, or explains with a toast
					// why it cannot.
					int playlistTrackIndex = playlist.getCurrentIndex();
					if (playlistTrackIndex != -1)
					{
						showTrack(playlistTrackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case (R.id.share):
			{
				// The share text is built as "title (artist, album, date) uri" using only the
				// parts that are present; for example a track with just an artist becomes "Title
				// (Artist) uri". It is then inserted into the listening_to string as the message.
				String shareText = "";
				String subjectText = getTitle().toString();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String trackTitle = currentItem.title;
						String authorNames = currentItem.artist;
						String editorNames = currentItem.album;
						String date = currentItem.date;
						boolean hasAuthors = (authorNames != null && authorNames.length() > 0);
						boolean hasEditors = (editorNames != null && editorNames.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasAuthors || hasEditors || hasDate)
						{
							trackTitle += " (";
							if (hasAuthors)
							{
								trackTitle += authorNames;
								if (hasEditors)
								{
									trackTitle += ", " + editorNames;
								}
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasEditors)
							{
								trackTitle += editorNames;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
									{
										trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
								{
									trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							trackTitle += ")";
						}
						trackTitle += " ";
						shareText += trackTitle + currentItem.uri;
					}
					// With a playlist loaded, the built text replaces the activity title as the
					// subject passed into the message.
					subjectText = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String message = getString(R.string.listening_to, subjectText);
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Connection to the AudioService
	 * */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs when the audio service binding completes. It reconciles the activity's playlist
		// with the service's: an empty service takes ours, an equal playlist makes us adopt the
		// service's instance, an idle service is given ours, and a service busy with a different
		// playlist is left alone. With no playlist of our own, it adopts the service's playlist if
		// it was started by a matching activity.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			// The binder's reference can yield null, in which case the connection is ignored and
			// audioServiceBound stays false.
			if (audioService == null)
			{
				return;
			}

			audioServiceBound = true;

			// The seek bar is wired before reconciling so the live position appears as soon as the
			// service is available.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopting the service's instance makes the current index and playback state
					// reflect what the service is actually playing.
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
					&& servicePlaylist.state != AudioService.PlaybackState.Playing
					&& servicePlaylist.state != AudioService.PlaybackState.Paused)
				{
					// The service playlist is idle, so ours replaces it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// When the service is paused on the shown track, blinking stops so the paused
				// position stays visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isSameItem(audioService.getCurrentItem()))
						{
							stopBlink();
						}
					}
				}
			}
			else
			{
				// No playlist yet, so pick up the service's playlist if it belongs to this activity.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// A match is accepted on the exact class name or on the name fragment the
					// playlist stores, with playerType 2 required as in the rest of the class.
					String activityClassName = Podcast31724_Episode.this.getClass().getName();
					if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityNameFragment))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Runs only when the service connection drops unexpectedly; audioBindRequested is left
		// set, so onStart will not bind again and onStop still unbinds.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Receives AudioService broadcasts through the local broadcast manager while the activity is
	 * started. State changes update the controls only for the shown track, position changes move
	 * the seek bar and store the position, track changes follow the service, and errors set the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("socrates.quotes.dubapps.extra.CURRENT_ITEM");

				// All five conditions must hold: player type 2, a loaded playlist, a reported
				// item, the playlist's current index equal to trackIndex, and that item matching
				// the one the service reports.
				if (playerType == 2
					&& playlist != null
					&& currentItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& currentItem.isSameItem(playlist.getCurrentItem()))
				{
					// valueOf expects the STATE extra to be the exact name of a PlaybackState
					// constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();

						startBlink();
						String currentFile = getCurrentFile();
						CacheItem.Status fallbackStatus = CacheItem.Status.PLAYING;
						CacheItem.Status status = resolveCacheState(currentFile, fallbackStatus);
						updateStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						CacheItem.Status status = CacheItem.Status.PAUSED;
						updateStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						// After a stop the seek bar returns to zero and the time blinks, while the
						// status falls back to STOPPED (shown as empty) unless the cache has its
						// own status.
						resetProgress();

						startBlink();

						String currentFile = getCurrentFile();
						CacheItem.Status fallbackStatus = CacheItem.Status.STOPPED;
						CacheItem.Status status = resolveCacheState(currentFile, fallbackStatus);
						updateStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								// "Buffering" is shown only for remote items without a cached
								// copy, since a cached file plays from local storage.
								if (audioCacheService == null || !audioCacheService.isCached(item.uri))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					// A state change for another track or player resets the controls to idle, so
					// this screen never shows someone else's progress.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}

			}
			else if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				// Position updates count only for the shown file, and the position is also stored
				// in the cache so it can be restored later.
				if (isCurrentFile(fileName))
				{
					int position = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(Formatter.formatMillis(position));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(fileName, position);
					}
				}
			}
			else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track, but only when the service holds
				// this playlist.
				if (newTrackIndex != trackIndex && isPlaylistActive())
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					updateStatusText(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * Refreshes the seek bar from the service while it is on the shown track, then reposts itself
	 * every 1000 ms only while playing. Once paused or stopped it stops rescheduling, and
	 * updateSeekBar starts it again.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					// Only update the progress if the service is on the track shown here.
					boolean ok = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					if (ok && audioService.currentTrackIndex == trackIndex)
					{
						int seekPosition = audioService.getCurrentPosition();
						if (seekPosition > 0)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(Formatter.formatMillis(seekPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						// Posting on the seek bar ties the callback to that view's message queue.
						seekBar.postDelayed(progressUpdater, PLAYBACK_POSITION_REFRESH_INTERVAL_MS);
					}
				}
			}
		}
	};

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Tapping play uses the preferred mode and logs a play event; tapping pause sends a pause for
	 * the shown track only.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playWithMode(playMode);

			// Send the analytics event.
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31724");
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * The service is always started so it keeps running after this activity unbinds; it is bound
	 * only when not already bound, and an existing binding refreshes the seek bar right away.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		if (!audioServiceBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31724_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen, regardless
	 * of which track it is on.
	 */
	private boolean isPlaylistActive()
	{
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		return (audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist));
	}

	/**
	 * Rebuilds the seek bar state: with a prepared player on the shown track it uses the live
	 * position and duration and starts progressUpdater; otherwise it shows the position stored in
	 * the cache for the shown item. It looks the view up again on every call and replaces its
	 * change listener.
	 */
	private void updateSeekBar()
	{
		seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (seekBar != null && audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			AudioItem currentItem;

			boolean playlistChecks = (playlist != null && playlist.isSamePlaylist(servicePlaylist));
			boolean isCurrentTrack = (playlistChecks && (audioService.currentTrackIndex == trackIndex));

			if (audioService.isPrepared() && isCurrentTrack)
			{
				// There is an active Media Player
				seekBar.setMax(audioService.getDuration());
				int curPosition = audioService.getCurrentPosition();
				if (curPosition > 0)
				{
					seekBar.setProgress(curPosition);
					String currentTime = Formatter.formatMillis(curPosition);
					setCurrentTimeText(currentTime);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// Set total time
				int duration = audioService.getDuration();
				String durationTime;

				if (duration > 0)
				{
					durationTime = Formatter.formatMillis(duration);
				}
				else
				{
					durationTime = "0:00";
				}

				setTotalTimeText(durationTime);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, PLAYBACK_POSITION_REFRESH_INTERVAL_MS);
				}

			}
			else
			{
				currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && currentItem != null)
				{
					int seekProgress = audioCacheService.getProgress(currentItem.uri);
					if (seekProgress > 0)
					{
						seekBar.setProgress(seekProgress);
						String progressTime = Formatter.formatMillis(seekProgress);
						setCurrentTimeText(progressTime);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						// Only user drags are handled; progress set by code would otherwise seek
						// the service back to the position it just reported.
						if (fromUser && audioService != null)
						{
							// Only seek the service if it is on the track shown here.
							boolean ok = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
							// Dragging while the service plays another track moves only the
							// display and the stored position of the shown file.
							if (ok && audioService.currentTrackIndex == trackIndex)
							{
								audioService.seekTo(position);
							}

							String currentTime = Formatter.formatMillis(position);
							setCurrentTimeText(currentTime);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFile(), position);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				}
			);

			// The pause button is shown only when the service is playing and on the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	private boolean isDownloading(String fileName)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.Status status = audioCacheService.getStatus(fileName);
		return (status == CacheItem.Status.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String fileName)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.Status status = audioCacheService.getStatus(fileName);
		return (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
	}

	/**
	 * False without a cache service; otherwise true for every status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR allow a new download.
	 */
	private boolean canDownload(String fileName)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.Status status = audioCacheService.getStatus(fileName);
		return (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING);
	}

	/**
	 * getCurrentFile returns an empty string when there is no shown item, and the empty check
	 * keeps that from matching an empty broadcast value.
	 */
	private boolean isCurrentFile(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
		{
			return false;
		}

		return (fileName.equals(getCurrentFile()));
	}

	private static final long PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 1000;

	/**
	 * True when the service holds this playlist and its track index equals trackIndex, whether it
	 * is playing, paused or idle.
	 */
	private boolean isPlayingCurrent()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Loads the playlist from the manager when none is held, then shows the remembered track or
	 * the one named by the launch intent. It reads the play-mode preference, binds the audio
	 * service without starting it, starts and binds the cache service, registers the three
	 * receivers, and finally refreshes the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast31724_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				int newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						showTrack(newTrackIndex);
					}

				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding alone does not start the audio service; startAndBindService starts it only when
		// playback is requested.
		if (!audioServiceBound && !audioBindRequested)
		{
			audioBindRequested = true;

			// Bind the audio service.
			final Intent intent = new Intent("socrates.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			// Start and bind service.
			final Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT marks the cache service as important to this client while it is
			// bound.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// We're already bound.
			if (cacheBound)
			{
				if (audioCacheService != null)
				{
					// When already bound, the cache is pointed at the shared file and merged with
					// this podcast's file again, the same pair of calls the connection callback
					// makes.
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.loadAndMerge("Podcast31724_cache.dat");
				}
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("socrates.quotes.dubapps.broadcast.STATE_CHANGED");
			intentFilter.addAction("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("socrates.quotes.dubapps.broadcast.POSITION_CHANGED");
			intentFilter.addAction("socrates.quotes.dubapps.broadcast.TRACK_CHANGED");
			intentFilter.addAction("socrates.quotes.dubapps.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("socrates.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
			intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
			intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Runs after the receivers are registered so the controls reflect any service that is
		// already connected.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Request that the cache be saved.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding is needed even when only a request is pending, because bindService has already
		// registered the connection.
		if (audioServiceBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these views forces fresh lookups after the next start.
		statusView = null;
		seekBar = null;
	}

	/**
	 * Stopping blinking leaves the current-time text in whatever visibility the last tick set.
	 */
	private void stopBlink()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	private void startBlink()
	{
		// currentTimeView is set only after setCurrentTimeText has looked it up, so no blinking
		// starts before the first time text is written; the view is forced visible when blinking
		// starts.
		if (blinker != null && currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * no such item.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			return (currentItem != null) ? currentItem.uri : "";
		}
		return "";
	}

	private void updateStatusFor(String fileName)
	{
		if (audioCacheService != null)
		{
			CacheItem.Status status = audioCacheService.getStatus(fileName);
			updateStatusText(status);
		}
	}

	/**
	 * Plays the shown track according to its kind. Local files and assets are played directly.
	 * Remote non-live tracks play from the cache when a copy exists, stream in STREAM mode, and
	 * otherwise start a download that plays when done. Before anything else the service is given
	 * this playlist with player type 2 and made active.
	 */
	private void playWithMode(PlayMode playMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				if (!track.isLocalFile() && !track.isAsset())
				{
					if (!track.isLiveStream() && track.isRemote())
					{
						if (audioCacheService != null)
						{
							if (audioCacheService.isCached(track.uri))
							{
								// Play the cached file.
								Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
								// Playback resumes from the seek bar position, and the same
								// position is stored in the cache for this URI.
								int progressIndex = getSeekPosition();
								intent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", progressIndex);
								audioCacheService.setProgress(track.uri, progressIndex);
								// The status shows STREAMING only if the service is already
								// streaming this file, otherwise PLAYING; the stream branch below
								// makes the opposite choice.
								updateStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
								startAndBindService(intent);
								return;
							}

							if (playMode == PlayMode.STREAM)
							{
								Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
								int progressIndex = getSeekPosition();
								intent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", progressIndex);
								audioCacheService.setProgress(track.uri, progressIndex);
								updateStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
								startAndBindService(intent);
								return;
							}

							// Download the file with autoplay.
							if (canDownload(track.uri))
							{
								String uri = track.uri;
								if (uri != null && uri.length() > 0)
								{
									// Downloads need external storage; without it a toast explains
									// why nothing started.
									if (StorageUtils.isExternalStorageAvailable())
									{
										audioCacheService.setProgress(track.uri, getSeekPosition());
										// A false result means the cache service refused to start
										// the download, and the user is told with a toast.
										if (!audioCacheService.download(uri, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
					int progressIndex = getSeekPosition();
					intent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", progressIndex);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(track.uri, progressIndex);
					}
					updateStatusText(CacheItem.Status.PLAYING);
					startAndBindService(intent);
				}
			}
		}
	}

	/**
	 * Compares against the playlist's own current index, unlike isPlayingCurrent, which uses the
	 * service's track index.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * The cache is marked PAUSED before the pause command is sent, so the status is already
	 * correct when the PAUSED state broadcast arrives.
	 */
	private void pausePlayback()
	{
		if (isPlayingCurrent())
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
			}
			Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Applies the service's current state to the controls, using the same state rules as the
	 * STATE_CHANGED handler in the receiver. When the service is on another track the controls
	 * show idle instead.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			// When the service is on another track, the controls show idle instead.
			if (!isPlayingCurrent())
			{
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink();

				String currentFile = getCurrentFile();
				CacheItem.Status fallbackStatus = CacheItem.Status.PLAYING;
				CacheItem.Status status = resolveCacheState(currentFile, fallbackStatus);

				updateStatusText(status);
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				stopBlink();

				CacheItem.Status status = CacheItem.Status.PAUSED;
				updateStatusText(status);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();

				startBlink();

				String currentFile = getCurrentFile();
				CacheItem.Status fallbackStatus = CacheItem.Status.STOPPED;
				CacheItem.Status status = resolveCacheState(currentFile, fallbackStatus);

				updateStatusText(status);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				startBlink();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote())
					{
						if (audioCacheService == null || !audioCacheService.isCached(item.uri))
						{
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Shows either the play or the pause button, never both, and points taps on the buttons view
	 * at the matching action.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Make sure we have valid references to the play and pause buttons.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Falls back to 0 when there is no seek bar, so playback starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Receives cache service broadcasts. Except for LOADED, every action is matched against the
	 * shown file's URI, and events for other files are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
				if (fileName != null)
				{
					// Only loads of the shared cache file or this podcast's own file refresh the
					// menus.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31724_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Compare the uri with the track shown here.
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String fileName = getCurrentFile();
					if (fromUri.equals(fileName))
					{
						updateMenuItems();
					}
				}
			}
			else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Compare the uri with the track shown here.
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String fileName = getCurrentFile();
					if (fromUri.equals(fileName))
					{
						// A finished or already cached download hides the progress bar, refreshes
						// menus and shows DOWNLOADED.
						hideDownloadProgress();

						updateMenuItems();

						CacheItem.Status status = CacheItem.Status.DOWNLOADED;
						updateStatusText(status);

						// Store the downloaded status, with the current position if there is one.
						if (fromUri != null && audioCacheService != null && playlist != null)
						{
							// Unless the service plays or pauses this track, the position is -1 and
							// only the status is stored.
							int currentPos = (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) ? audioService.getCurrentPosition() : -1;
							if (currentPos != -1)
							{
								status = CacheItem.Status.DOWNLOADED;
								audioCacheService.setProgressAndStatus(fromUri, currentPos, status);
							}
							else
							{
								audioCacheService.setStatus(fromUri, status);
							}
						}
					}
				}
			}
			else if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action))
			{
				// Compare the uri with the track shown here.
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String fileName = getCurrentFile();
					if (fromUri.equals(fileName))
					{
						// The "deleted" text is shown first, then replaced 4500 ms later by the
						// status the playback state or cache reports at that moment.
						setStatusText(context.getString(R.string.status_deleted));

						// Show the "deleted" text for a while before restoring the regular status.
						if (handler != null)
						{
							handler.postDelayed(
								new Runnable()
								{
									@Override
									public void run()
									{
										if (audioService != null)
										{
											if (audioService.isPlaying())
											{
												updateStatusText(CacheItem.Status.PLAYING);
											}
											else if (audioService.isPaused())
											{
												updateStatusText(CacheItem.Status.PAUSED);
											}
											else
											{
												if (audioCacheService != null)
												{
													updateStatusText(audioCacheService.getStatus(getCurrentFile()));
												}
											}
										}
										else
										{
											if (audioCacheService != null)
											{
												updateStatusText(audioCacheService.getStatus(getCurrentFile()));
											}
										}

										updateMenuItems();
									}
								}, 4500L
							);

						}

						// The toast is shown even when no handler is available to restore the
						// status later.
						Toast.makeText(Podcast31724_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Compare the uri with the track shown here.
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String fileName = getCurrentFile();
					if (fromUri.equals(fileName))
					{
						updateStatusText(CacheItem.Status.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action))
			{
				// Compare the uri with the track shown here.
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String fileName = getCurrentFile();
					if (fromUri.equals(fileName))
					{
						String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							String text = context.getString(R.string.error_message, errorMessage);
							setStatusText(text);
						}
						else
						{
							updateStatusText(CacheItem.Status.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("socrates.quotes.dubapps.extra.FILE");
				if (fileName != null && fileName.length() > 0)
				{
					String currentFileName = getCurrentFile();
					if (fileName.equals(currentFileName))
					{
						String statusString = intent.getStringExtra("socrates.quotes.dubapps.extra.STATUS");
						if (statusString != null)
						{
							// valueOf expects the STATUS extra to be the exact name of a
							// CacheItem.Status constant.
							CacheItem.Status status = CacheItem.Status.valueOf(statusString);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives downloader broadcasts for progress, cancellation and errors, matched against the
	 * shown file's URI so only the shown episode's download updates the status line and progress
	 * bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("socrates.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Compare the uri with the track shown here.
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String fileName = getCurrentFile();
					if (fromUri.equals(fileName))
					{
						long progressBytes = intent.getLongExtra("socrates.quotes.dubapps.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("socrates.quotes.dubapps.extra.TOTAL_BYTES", 0L);

						// A total of 0 means the size is unknown, so only the byte count is shown
						// and the progress bar is left as it was.
						if (totalBytes > 0)
						{
							String text = Formatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(text);

							{
								// Both values go through the same unit conversion so the bar's max
								// and progress stay comparable; the bar hides itself once progress
								// reaches the total.
								int progressValue = Formatter.toProgressUnits(progressBytes);
								int totalValue = Formatter.toProgressUnits(totalBytes);
								if (downloadProgress == null)
								{
									downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
								}
								if (downloadProgress != null)
								{
									downloadProgress.setMax(totalValue);
									downloadProgress.setProgress(progressValue);
									downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
								}
							}

						}
						else
						{
							String text = Formatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							setStatusText(text);
						}

						updateMenuItems();
					}
				}
			}
			else if ("socrates.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Compare the uri with the track shown here.
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String fileName = getCurrentFile();
					if (fromUri.equals(fileName))
					{
						updateStatusText(CacheItem.Status.CANCELLED);

						hideDownloadProgress();

						updateMenuItems();
					}
				}
			}
			else if ("socrates.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Compare the uri with the track shown here.
				String fromUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String fileName = getCurrentFile();
					if (fromUri.equals(fileName))
					{
						String errorMessage = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							String text = context.getString(R.string.error_message, errorMessage);
							setStatusText(text);
						}
						else
						{
							updateStatusText(CacheItem.Status.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Looks the progress bar up lazily and hides it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * NONE stands for "unknown" when no cache service is bound.
	 */
	private CacheItem.Status getCacheStatus(String fileName)
	{
		return (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheItem.Status.NONE;
	}

	/**
	 * Prefers the cache's own status and falls back to the given one only for NONE; for example a
	 * downloaded file that is playing shows DOWNLOADED rather than PLAYING.
	 */
	private CacheItem.Status resolveCacheState(String fileName, CacheItem.Status defaultStatus)
	{
		CacheItem.Status saveCacheStatus = (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheItem.Status.NONE;
		if (saveCacheStatus != CacheItem.Status.NONE)
		{
			return saveCacheStatus;
		}
		else
		{
			return defaultStatus;
		}
	}

	/**
	 * Connection to AudioCacheService: on connect it loads the cache files, shows the shown file's
	 * cache status, restores its saved position when the audio service is not on that track, and
	 * refreshes the menus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// cacheBound is set before the null check, so onStop unbinds even if the service
			// reference came back null.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null)
			{
				// The shared cache file is selected first, then this podcast's file is merged into
				// it.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast31724_cache.dat");

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String fileName = currentItem.uri;
						updateStatusFor(fileName);
						// Only restore the saved progress if the service isn't on this track.
						boolean playingCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						if (!playingCurrent)
						{
							restoreSavedProgress(fileName);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// After an unexpected disconnect cacheBindRequested stays set, so onStart will not
			// bind again until onStop resets it.
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Toggles the current time between visible and invisible.
	private Runnable blink = new Runnable()
	{
		// Each tick applies the current blinkVisible value and then flips it, so successive runs
		// alternate between showing and hiding the time.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	};

	/**
	 * The timer runs the blink runnable; startBlink and stopBlink only start and stop it.
	 */
	private final BlinkTimer blinker = new BlinkTimer(blink);

}
