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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach a job that is already running.
 * Each status change is also written to shared preferences, so the static queries can read it from
 * any context.
 */
public class Podcast_1586882294_4d49f5d522_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance and outlives this service. It is replaced just
	 * before the loaded or expanded broadcast is sent, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Never cleared, so after one CANCEL every later request handled by this instance sees it as
	 * true.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates a new {@link Podcast_1586882294_4d49f5d522_PlaylistManager PlaylistManager}.
	 */
	public Podcast_1586882294_4d49f5d522_PlaylistManager()
	{
		super("Podcast_1586882294_4d49f5d522_PlaylistManager");
	}
	
	/**
	 * Creates an intent that will load the playlist of audio
	 * files from the named file.
	 * 
	 * @param context the service context
	 * @param inputFile the name of the playlist input file to load
	 * @return an intent that will request load of the playlist of
	 * audio files from the named file
	 */
	static Intent createLoadIntent(Context context, String inputFile)
	{
		// The action must match the LOAD string tested in onHandleIntent exactly.
		final Intent intent = new Intent("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.action.LOAD", null, context, Podcast_1586882294_4d49f5d522_PlaylistManager.class);
		intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", inputFile);
		// 0 disables the age check in loadPlaylist, overriding the one-day default that applies
		// when the extra is absent.
		intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Gets the prefix for action strings.
	 * @return the prefix for action strings
	 */
	public static String getActionPrefix() {
		// Shared prefix of the action and broadcast names used in this class.
		return "socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.";
	}
	
	/**
	 * Loads the playlist of audio files from the named file.
	 * 
	 * @param inputFile the name of the playlist file
	 * @param maxAge the maximum allowed age in milliseconds, or not
	 * greater than zero for no limit
	 * @return the loaded playlist, or {@code null}
	 */
	private Playlist loadPlaylist(String inputFile, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			LoadStatus loadStatus;
			try
			{
				final long nowMillis = System.currentTimeMillis();
				loader.open(this, inputFile);
				// Returns without setting a status, so the caller's LOADING stays in place. The
				// caller's cancel check then decides what gets broadcast.
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// Example: modified at 10:00 and read at 10:30 gives 1,800,000 ms, which is within
				// the one-day default of 86,400,000 ms. A modification time later than now gives a
				// negative age, which also counts as stale.
				final long ageMillis = nowMillis - loader.timestamp;
				// a playlist whose age is out of range is stale
				if ((maxAge > 0L) && ((ageMillis < 0L) || (ageMillis > maxAge)))
				{
					setStatus(LoadStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				// FRESH is stored before AudioService sees the playlist, so anyone reading the
				// status while it prepares sees FRESH.
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				loadStatus =  LoadStatus.NOT_FOUND;
				setStatus(loadStatus);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				loadStatus = LoadStatus.ERROR_LOADING;
				setStatus(loadStatus);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets the status of the most recent attempt to load,
	 * expand, save, etc., a playlist.
	 * 
	 * @return the load status
	 */
	static LoadStatus getStatus(ContextWrapper context)
	{
		LoadStatus loadStatus = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager", Context.MODE_PRIVATE);
		// With no stored key the result stays UNKNOWN. valueOf throws IllegalArgumentException if
		// the stored text names no LoadStatus constant.
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			final String statusString = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
			loadStatus = LoadStatus.valueOf(statusString);
		}
		return loadStatus;
	}
	
	/**
	 * Broadcasts that the playlist was saved, with
	 * the file name extra set to the given
	 * file name.
	 *
	 * @param fileName the name of the saved playlist file
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", fileName);
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error with the current status, and with
	 * the file name extra set to the given file name
	 * and the playlist id extra set to the
	 * given playlist id, where these are not {@code null}.
	 * 
	 * @param fileName the file name
	 * @param playlistId the playlist id
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports this instance's in-memory status, which matches the stored one because setStatus
		// writes both.
		intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves the given value to {@link #getSharedPreferences(String, int) the
	 * shared preferences} with the given key.
	 */
	private void saveStatus(String key, LoadStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
     * Saves the given playlist to a file with the given name.
     * @param fileName  the name of the file for saving
     */
    private void savePlaylist(Playlist currentPlaylist, String fileName)
    {
    	// A missing playlist or an empty or null name stores ERROR_SAVING and broadcasts ERROR
    	// without a playlist id.
    	if ((currentPlaylist == null) || (fileName == null) || "".equals(fileName))
    	{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, fileName);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }
    
    /**
	 * Sets the status.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Returns the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the current expand status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}
	
	/**
	 * Returns the current load or expand status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final LoadStatus status = getStatus(context);
		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}
	
	/**
	 * Returns the current expand or save status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final LoadStatus status = getStatus(context);
		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Abort is requested only when no save is in progress, so a running write is left to
		// finish.
		if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// An empty or null file name fails before any loader is created.
				Playlist playlist = null;
				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(fileName, maxAge);
				}
				// Checked after loading, because CANCEL can arrive while loadPlaylist runs. This
				// takes precedence over both the loaded and the not-loaded result.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null)
				{
					// broadcast the result
					broadcastPlaylistLoaded(fileName, playlist);
				}
				else
				{
					final Intent result = new Intent();
					result.setAction("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist. When the
					// loader failed without throwing, it carries LOADING.
					result.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.STATUS", status.name());
					result.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(result);
				}
			}
			else if ("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(LoadStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String playlistId = playlist.id;
				// All four ids must be supplied. The default 0 names no resource, and
				// getStringArray(0) throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("socrates.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descrsResId = intent.getIntExtra("socrates.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra("socrates.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME");
				// Only an empty name disables the save. A null name still saves, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("socrates.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					final Resources resources = this.getResources();
					if ((resources != null)
							&& ((expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name)) != null))
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descrs = resources.getStringArray(descrsResId);
						final String[] types = resources.getStringArray(typesResId);
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;
						expandedPlaylist = expander.addTracks(files, titles, descrs, types).build();
					}
				}
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(LoadStatus.EXPANDED);
					// AudioService receives the playlist before expansion, while the expanded one
					// becomes current in the broadcast below. The save is given expandedPlaylist
					// explicitly.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if ("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(LoadStatus.SAVING);
				final String fileName = intent.getStringExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME");
				// Saves whatever was last loaded, expanded or set, not something carried in the
				// intent.
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The CANCEL intent still goes to super and is queued, but onHandleIntent matches no
		// branch for it, so it does nothing there.
		if ((intent != null) && "socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Broadcasts that the playlist was expanded, with
	 * the playlist id extra set to the id of the given
	 * playlist, which becomes the current playlist.
	 * 
	 * @param playlist the expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist get the expanded playlist.
		currentPlaylist = playlist;
		intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the playlist was loaded, with
	 * the file name extra set to the given
	 * file name and the playlist id extra set to the
	 * id of the given playlist, which becomes the current playlist.
	 * 
	 * @param fileName the name of the loaded playlist file
	 * @param playlist the loaded playlist
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
