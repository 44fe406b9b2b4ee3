/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader,
 * refuses it when it is older than a maximum age, and stores the result as a static current
 * playlist. An expand rebuilds that current playlist with extra tracks read from string-array
 * resources through a PlaylistBuilder, and can then save it. A save writes the current playlist to
 * a file. Each status change is kept both in a field and in private SharedPreferences, which
 * static helpers read to tell callers whether work is in progress, while cancel requests bypass
 * the queue and flag the running loader or builder.
 */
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for managing audio playlists. EXPAND is
 * only valid on a Playlist that has already been loaded by the same service, so
 * clients must be aware of service lifecycles and bindings. Actions:
 * ACTION_LOAD is for reading a playlist file and loading a Playlist. ACTION_SAVE is
 * for writing a playlist file. ACTION_EXPAND is for expanding AudioItems in a
 * Playlist from resources using a PlaylistBuilder. ACTION_CANCEL cancels the
 * running loader or builder. Results are reported through local broadcasts.
 */
public class Podcast_1586882228_40c4c6df6f_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance in the process; it is set after a successful load
	 * or expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and builder from the main
	 * thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Once ACTION_CANCEL sets this, it stays true for this service instance, so any later LOAD or
	 * EXPAND that the instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to SharedPreferences; its name is sent in error and
	 * not-loaded broadcasts.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager";

	public static final String ACTION_LOAD = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "socrates.quotes.dubapps.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "socrates.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "socrates.quotes.dubapps.PlaylistManager.extra.STATUS";

	public static final String ACTION_PLAYLIST_LOADED = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "socrates.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";

	public Podcast_1586882228_40c4c6df6f_PlaylistManager() {
		super("Podcast_1586882228_40c4c6df6f_PlaylistManager");
	}

	@Override public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy(){
		// While the status is SAVING the loader is left alone, so a save in progress is not asked
		// to cancel.
		if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())){
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/** Handles ACTION_CANCEL right away, before the queued intents are processed. */
	@Override public int onStartCommand(Intent intent, int flags, int startId){
		int rval;
		// Other intents are queued by IntentService. A cancel is acted on here, on the main
		// thread, so it can reach work that is already running; it is still queued afterwards, and
		// onHandleIntent ignores it.
		if ((intent == null) || !ACTION_CANCEL.equals(intent.getAction())){
			rval = super.onStartCommand(intent, flags, startId);
		}
		else {
			cancelled = true;
			if (loader != null){
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null){
				expander.cancel();
			}
			stopSelf();
			rval = super.onStartCommand(intent, flags, startId);
		}
		return rval;
	}

	/**
	 * Asynchronously handle a request received by this IntentService through an
	 * Intent. We do this by broadcasting an Intent when result is available.
	 */
	@Override protected void onHandleIntent(Intent intent){
		if (intent != null){
			final String action = intent.getAction();
			Intent broadcast;
			Playlist pl = null;
			if (ACTION_LOAD.equals(action)){
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; a value of zero or less turns off
				// the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				if ((filename == null) || ("".equals(filename))){
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					pl = loadPlaylist(filename, maxAge);
					// The builder is checked as well, because a cancel flags whichever of the two
					// exists.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())){
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result leaves the reason in the status: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader was cancelled or failed
					// without throwing.
					if (pl == null){
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
					else {
						if (pl != null){
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(pl);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)){
				setStatus(LoadStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null){
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistToExpand.id;
				final int filenameResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not empty; a missing filename
				// passes this test, and savePlaylist then rejects it with an error broadcast.
				boolean saveAfter = (!"".equals(filenameAfterExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled){
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				// Playlist has been loaded, and may be in use. Use as basis for expander
				else if (playlistToExpand != null){
					Resources rsrcs = getResources();
					if (rsrcs != null){
						// The builder takes the current playlist's id, name and metadata, so the
						// expanded playlist keeps the same identity, with the resource tracks
						// added.
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (expander != null){
							String[] filenames = rsrcs.getStringArray(filenameResId);
							String[] titles = rsrcs.getStringArray(titlesResId);
							String[] descs = rsrcs.getStringArray(descRes);
							String[] typeStrs = rsrcs.getStringArray(typesRes);
							expander.description = playlistToExpand.description;
							expander.author = playlistToExpand.author;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.language = playlistToExpand.language;
							pl = expander.addTracks(filenames, titles, descs, typeStrs).build();
						}
					}
				}
				// Checked after build, because cancel() can arrive while addTracks is running.
				if ((expander != null) && expander.isCancelled()){
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (pl != null){
					setStatus(LoadStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, before the
					// expanded one replaces it as the current playlist.
					AudioService.onPlaylistExpanded(playlistToExpand);
					broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(pl);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcast);
					if (saveAfter){
						// The save comes after the EXPANDED broadcast, so listeners hear of the
						// expansion before the saved or error broadcast.
						savePlaylist(pl, filenameAfterExpanding);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)){
				setStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or cancelled or failed inside the
	 * loader; the status records which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		boolean ok;
		final long loadTime;
		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (loader != null){
			try {
				// The time is taken before the file is opened, so the file's age is measured from
				// the start of the request.
				loadTime = System.currentTimeMillis();
				loader.open(this, filename);
				ok = !loader.isCancelled() && !loader.hasFailed();
				if (ok){
					long fileAge = loadTime - loader.timestamp;
					// Example: with a one-day maxAge of 86,400,000 ms and a timestamp two days
					// old, fileAge is 172,800,000, which is greater, so the result is STALE. A
					// timestamp in the future gives a negative age and is also STALE.
					if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))){
						setStatus(LoadStatus.STALE);
						return pl;
					}
					// The file is read only after the age check passes, so a stale file is never
					// parsed.
					pl = loader.read(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}
			}
			catch (FileNotFoundException e){
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e){
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Saves only a non-null playlist with a filename that is not empty; any other input, or an
	 * IOException, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		String playlistId = null;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))){
			setStatus(LoadStatus.SAVING);
			// The new loader replaces the loading one, so onDestroy and ACTION_CANCEL act on the
			// save from here on.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null){
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e){
				e.printStackTrace();
			}
		}
		// playlistId is still null at this point, so the error broadcast carries only the
		// filename, when there is one.
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, playlistId);
	}

	/**
	 * Every status is stored through a synchronous commit, so readStatus sees it as soon as this
	 * returns.
	 */
	private void setStatus(LoadStatus stat){
		status = stat;
		saveStatus(STATUS_KEY,stat);
	}

	public static String getActionPrefix(){
		return "socrates.quotes.dubapps.Podcast_1586882228_40c4c6df6f.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String pathname){
		Intent rval = new Intent(ACTION_LOAD, null, context, Podcast_1586882228_40c4c6df6f_PlaylistManager.class);
		rval.putExtra(EXTRA_FILENAME, pathname);
		// A max age of 0 turns off the staleness check, so a file of any age is accepted.
		rval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return rval;
	}

	private void broadcastError(String filename, String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent; the filename and playlist id are added only when they
		// are not null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename){
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, LoadStatus status){
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null){
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context){
		if (readStatus(context) == LoadStatus.EXPANDING){
			return true;
		}
		return false;
	}

	/**
	 * True only for LOADING or EXPANDING; any other stored status, or none, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		LoadStatus status = readStatus(context);
		if ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING)){
			return true;
		}
		return false;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		LoadStatus status = readStatus(context);
		if ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING)){
			return true;
		}
		return false;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf expects an enum constant name, which is the
	 * only form saveStatus writes.
	 */
	static LoadStatus readStatus(ContextWrapper context){
		LoadStatus rval = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			if (prefs.contains(STATUS_KEY)){
				rval = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
			}
			else {
				rval = LoadStatus.UNKNOWN;
			}
		}
		return rval;
	}

	static void setCurrentPlaylist(Playlist pl){
		currentPlaylist = pl;
	}
}
