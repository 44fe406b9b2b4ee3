package socrates.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * Requests are made with intents; a local broadcast is sent when the requested
 * action has been handled.
 * <p/>
 * The current status is stored in the shared preferences, so the application UI
 * can check whether a playlist is being loaded, expanded or saved.
 * <p/>
 * Broadcast actions start with the prefix returned by {@link #getActionPrefix()}
 * (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR).
 * Error broadcasts carry the status as a String extra, plus the filename and/or
 * the playlist ID where known.
 */
public class Podcast_1585992017_443c430717_PlaylistManager extends IntentService
{
	/**
	 * Request actions begin with the same prefix as the broadcasts, so a receiver that filters on
	 * getActionPrefix() alone would also match these requests.
	 */
	private static final String ACTION_LOAD = "socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "socrates.quotes.dubapps.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "socrates.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "socrates.quotes.dubapps.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "socrates.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it is shared by every instance of the service and outlives a destroyed instance
	 * while the process lives. It is replaced only by a successful load, an expansion or
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;

	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * This is only ever set to true. A new service instance starts with false.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that asks this service to load a playlist from a file.
	 * 
	 * @param context The context.
	 * @param filename The filename from which the playlist will be loaded.
	 * @return The intent that should be sent to load the playlist.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1585992017_443c430717_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, because loadPlaylist accepts any age when maxAgeMillisecs
		// <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Don't check age of file.
		
		return intent;
	}
	
	/**
	 * Get the prefix for actions handled by this class; used so the caller can register
	 * a receiver to be notified when actions handled by this class have completed. 
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return "socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager.";
	}
	

	/*
	 * Loads a playlist and returns that playlist; may return null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)	{		
			try {
				// The time is taken before opening, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open sets no status here. The status stays LOADING and
				// null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age (loader.timestamp later than now) counts as stale. For example, with
					// the one-day default of 86,400,000 ms, a file saved 25 hours ago has an age
					// of 90,000,000 ms and is STALE.
					long age = now - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.read(this);
						// If read throws, the catch below sets ERROR_LOADING instead.
						setStatus(LoadStatus.FRESH);
						// This runs before onHandleIntent checks for cancellation, so the audio
						// service hears about a load that may still be reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(LoadStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfex){
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Gets the current status from the shared preferences; returns UNKNOWN if no
	 * status has been stored.
	 * 
	 * @param context The enclosing Context.
	 * @return The current status.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		// This must use the same preferences name and "STATUS" key as putStatus. valueOf throws if
		// the stored string is not the name of a LoadStatus constant.
		SharedPreferences prefs = context.getSharedPreferences("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager", 0);
		if ((prefs != null)  && prefs.contains("STATUS")) {
			String statusKey = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusKey);
		}
		return status;
	}
	
	/**
	 * Sends a PLAYLIST_SAVED broadcast for a specified filename.
	 */
	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends an ERROR broadcast with the current status for a specified fileName
	 * and/or playlistId.  Would send this broadcast even if both parameters are null,
	 * but the receiver would probably find this not very enlightening.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must be called before sendError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());	
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Stores a status as a shared preference.
	 * 
	 * @param key The key identifying the shared preference.
	 * @param status The status to store.
	 */
	private void putStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences("socrates.quotes.dubapps.Podcast_1585992017_443c430717.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets the current playlist -- the one that can be expanded or saved.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file, then broadcasts PLAYLIST_SAVED or ERROR.
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(LoadStatus.ERROR_SAVING);
			sendError(fileName, null);
		}
		else {
			setStatus(LoadStatus.SAVING);
			// Keeping the saver in the loader field lets onDestroy see it. onDestroy leaves it
			// running while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)	{		
				try {
					loader.save(this, fileName);
					setStatus(LoadStatus.SAVED);
					sendPlaylistSaved(fileName);
				}
				catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					sendError(fileName, null);
				}
			}
		}
	}

	/**
	 * Sets the status and stores it in the shared preferences.
	 * @param status The new status.
	 */
	private void setStatus(LoadStatus status) {
		// The field is set first so that broadcasts built afterwards carry the new status.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Returns the current playlist, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks the saved status to see whether the most recent playlist object
	 * is undergoing expansion.
	 * @param wrapper The enclosing ContextWrapper, such as an Activity.  
	 * @return A Boolean indicating whether the playlist is being expanded now.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean expanding = (readStatus(wrapper) == LoadStatus.EXPANDING);
		return expanding;
	}
	
	/**
	 * Checks the saved status to see whether the most recent playlist object
	 * is undergoing loading or expansion.  
	 *
	 * @param wrapper The enclosing ContextWrapper, such as an Activity.  
	 * @return A Boolean indicating whether the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		LoadStatus status = readStatus(wrapper);
		boolean loadingOrExpanding = ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
		return loadingOrExpanding;
	}
	
	/**
	 * Checks the saved status to see whether the most recent playlist object
	 * is undergoing saving or expansion.  
	 * 
	 * @param wrapper The enclosing ContextWrapper, such as an Activity.  
	 * @return A Boolean indicating whether the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		LoadStatus status = readStatus(wrapper);
		boolean savingOrExpanding = ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
		return savingOrExpanding;
	}	
	
	public Podcast_1585992017_443c430717_PlaylistManager() {
		super("Podcast_1585992017_443c430717_PlaylistManager");
	}

	/**
	 * Gets the LocalBroadcastManager here.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Tells the loader and expander to cancel any pending work.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel a loader that's saving.
		if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		
		// Cancel the current playlist expander when destroying this Service.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handles the playlist-related actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is absent.
				// newLoadIntent always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel flags reports CANCELLED_LOADING, even when a
					// playlist was read and FRESH was already stored.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled()))
							&& ((expander==null) || (!expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);			
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);		
						}	
					}
					else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// A local copy shadows the static field, so a concurrent setCurrentPlaylist cannot
				// change which playlist is expanded.
				final Playlist currentPlaylist = Podcast_1585992017_443c430717_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					// Each resource ID defaults to 0 when missing, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename) == false) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (this.cancelled) {
						// Cancelled; don't expand.		
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						String nullFilename = null;
						sendError(nullFilename, currentPlaylist.id);
						return;
					}
					else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {	
								// Create an expander for the current playlist.
								this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, 
										currentPlaylist.name);	
								if (this.expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copy the current playlist's properties into the expander.
									expander.author = currentPlaylist.author;		
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.description = currentPlaylist.description;	
									expander.category = currentPlaylist.category;						
									// Build the expanded playlist.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}	
							}	
						}	
					}
					// This is checked again after expanding, because a cancel from onStartCommand
					// can arrive while expand runs.
					if ((this.expander != null) && (this.expander.isCancelled())){
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						String nullFilename = null;
						sendError(nullFilename, currentPlaylistId);
					}
					else {
						if (playlist != null) {
							setStatus(LoadStatus.EXPANDED);
							// The audio service receives the playlist from before expansion,
							// because the static field is replaced only below.
							AudioService.onPlaylistExpanded(currentPlaylist);
							// Tell whatever might care that we've just replaced the
							// current playlist.
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is replaced before broadcasting, so receivers
								// calling getCurrentPlaylist get the expanded playlist.
								Podcast_1585992017_443c430717_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);			
							}
							if (saveAfterExpanding) {
								// Save the expanded playlist if requested.
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							sendError(null, currentPlaylistId);
						}	
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					// With no current playlist there is neither a filename nor an ID to report.
					sendError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				final Playlist playlist = Podcast_1585992017_443c430717_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current at this moment. A null playlist gives
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}		
			else if (ACTION_CANCEL.equals(action)) {
				// The cancel action is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles the cancel action: sets cancelled to true and stops the Service.
	 * 
	 * @param intent The Intent supplied to startService(Intent).
	 * @param flags Additional data about this start request. Currently either 
	 * 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY. 
	 * @param startId A unique integer representing this specific request 
	 * to start.  Use with stopSelfResult(int).
	 * @return One of START_STICKY, START_NOT_STICKY or START_REDELIVER_INTENT
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        
		if (intent != null) {
			final String action = intent.getAction();
		
			// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
			// takes queued intents one at a time. Handling the cancel here stops work at once
			// instead of waiting behind queued requests.
			if (ACTION_CANCEL.equals(action)) {
				// The cancel action must be handled before onHandleIntent,
				// which is why we're doing that here.
				cancelled = true;		
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again unless a save is in progress.
				stopSelf();
			}	
		}
		
		// super queues every intent, the cancel included, and onHandleIntent then ignores the
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}	
}
