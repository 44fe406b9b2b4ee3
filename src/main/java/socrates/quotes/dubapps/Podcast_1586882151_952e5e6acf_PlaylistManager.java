/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread. The result is kept in the static currentPlaylist, so a later EXPAND or SAVE (or a caller
 * of getCurrentPlaylist) works on what an earlier LOAD produced. Each step goes through setStatus,
 * which sets the volatile field and also commits it to SharedPreferences so that readStatus and
 * the is* helpers can query it from other components. Results go out as local broadcasts. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it flags the loader and expander
 * that the worker thread is using.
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

/**
 * Background service that loads, expands and saves Playlists.
 * It sends a local broadcast when a Playlist has been loaded, expanded or saved, and when it fails it sends a
 * broadcast about the error.
 */
public class Podcast_1586882151_952e5e6acf_PlaylistManager extends IntentService {
	/**
	 * Also forms the SharedPreferences file name through PlaylistManagerAction.PlaylistManager.
	 */
	private static final String PACKAGE_NAME = "socrates.quotes.dubapps.Podcast_1586882151_952e5e6acf";
	// Intent actions, broadcasts, extras and preference keys used by this service.
	private static final class PlaylistManagerAction {
		/**
		 * Passed to the IntentService constructor, which uses it to name the worker thread.
		 */
		static final String SERVICE_NAME = "Podcast_1586882151_952e5e6acf_PlaylistManager";
		/**
		 * Used as the SharedPreferences file name by both writeStatus and readStatus, so the two
		 * stay in step only while they share this constant.
		 */
		static final String PlaylistManager = PACKAGE_NAME + ".PlaylistManager";
		static final String ACTION_PREFIX = PlaylistManager + ".";
		/**
		 * Preference key under which setStatus stores the LoadStatus name.
		 */
		static final String STATUS = "STATUS";

		// -------------------------------------------------------------------------
		// Intent Actions
		// -------------------------------------------------------------------------

		/**
		 * LOAD the Playlist, that's all.
		 * If there's a current Playlist, this will replace it, so be sure to save it first!
		 */
		static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		/**
		 * Works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first; otherwise the
		 * request ends in ERROR_EXPANDING.
		 */
		static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		/**
		 * Acted on in onStartCommand before the intent is queued; onHandleIntent does nothing for
		 * it.
		 */
		static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

		// -------------------------------------------------------------------------
		// Broadcasts
		// -------------------------------------------------------------------------

		static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		/**
		 * Carries EXTRA_STATUS, so receivers can tell STALE, NOT_FOUND and other outcomes apart.
		 */
		static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

		// -------------------------------------------------------------------------
		// Extras
		// -------------------------------------------------------------------------

		static final String EXTRA_FILENAME = "socrates.quotes.dubapps.PlaylistManager.extra.FILENAME";
		/**
		 * Zero or a negative value turns off the age check in loadPlaylist; when the extra is
		 * absent, onHandleIntent uses one day (86400000 ms).
		 */
		static final String EXTRA_MAX_AGE_MILLISECS = "socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String EXTRA_STATUS = "socrates.quotes.dubapps.PlaylistManager.extra.STATUS";
		static final String EXTRA_PLAYLIST_ID = "socrates.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * All four resource-id extras are passed to getStringArray during EXPAND, so each must
		 * name a string-array resource.
		 */
		static final String EXTRA_FILES_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
		static final String EXTRA_TITLES_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
		static final String EXTRA_DESCRIPTIONS_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String EXTRA_TRACK_TYPES_RES_ID = "socrates.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		/**
		 * Honoured only when EXTRA_FILENAME is not empty; a null filename passes this test, but
		 * savePlaylist then reports ERROR_SAVING.
		 */
		static final String EXTRA_SAVE_AFTER_EXPANDING = "socrates.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	public static String getActionPrefix() {
		return PlaylistManagerAction.ACTION_PREFIX;
	}

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers. A LOAD or EXPAND replaces it only on success.
	 */
	private static Playlist currentPlaylist = null;
	
	public Podcast_1586882151_952e5e6acf_PlaylistManager() {
		super(PlaylistManagerAction.SERVICE_NAME);
	}

	/**
	 * Set in onCreate; every broadcast goes through it, so they reach receivers in this process
	 * only.
	 */
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Both are reassigned on the worker thread and cancelled from the main thread. The loader is
	 * replaced by loadPlaylist and again by savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Nothing resets this flag, so after a CANCEL every later LOAD or EXPAND handled by the same
	 * instance reports a cancelled result.
	 */
	private volatile boolean cancelled = false;
	

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(PlaylistManagerAction.ACTION_LOAD, null, context, Podcast_1586882151_952e5e6acf_PlaylistManager.class);
		intent.putExtra(PlaylistManagerAction.EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness test in loadPlaylist, so the file is read whatever
		// its timestamp.
		intent.putExtra(PlaylistManagerAction.EXTRA_MAX_AGE_MILLISECS, (long) 0); // Always force a load action to load the file always
		return intent;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the save loader, so it is left to finish; in any
		// other state a running or pending load is switched to CANCEL mode.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService may hand over a null intent, which is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			String playlistID = null;
			if (PlaylistManagerAction.ACTION_LOAD.equals(action)) {
				// Committed before the extras are read, so isLoadingOrExpanding reports LOADING at
				// once.
				setStatus(LoadStatus.LOADING);
				filename = intent.getStringExtra(PlaylistManagerAction.EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(PlaylistManagerAction.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null filename is left out of the error broadcast, because broadcastError skips
				// null extras.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, playlistID);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped rather than stored. A cancelled expander from an earlier
					// EXPAND in the same instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistID);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(PlaylistManagerAction.EXTRA_FILENAME, filename);
							broadcast.putExtra(PlaylistManagerAction.EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcast);
						}
					} else {
						// loadPlaylist returned null without a cancel. The status then says why:
						// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
						// reported failure.
						final Intent broadcast = new Intent();
						broadcast.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(PlaylistManagerAction.EXTRA_STATUS, status.name());
						broadcast.putExtra(PlaylistManagerAction.EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (PlaylistManagerAction.ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Taken once, so a concurrent setCurrentPlaylist cannot change the playlist during
				// the expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistID = playlist.id;
					Playlist expandedList = null;
					final int filesRes = intent.getIntExtra(PlaylistManagerAction.EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(PlaylistManagerAction.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(PlaylistManagerAction.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(PlaylistManagerAction.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(PlaylistManagerAction.EXTRA_FILENAME);
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(PlaylistManagerAction.EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the current playlist's id, name and metadata.
								// addTracks receives the four resource arrays in this order.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesRes);
									String[] titles = resources.getStringArray(titlesRes);
									String[] descriptions = resources.getStringArray(descriptionsRes);
									String[] trackTypes = resources.getStringArray(trackTypesRes);
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that arrives during addTracks or build is reported as
					// CANCELLED_EXPANDING even when build returned a list.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedList != null) {
							// After this, a requested save moves the status on to SAVING and then
							// to SAVED or ERROR_SAVING, so the SAVED broadcast follows the
							// EXPANDED one.
							setStatus(LoadStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedList != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing currentPlaylist means a later SAVE writes the expanded
								// list.
								currentPlaylist = expandedList;
								broadcast.putExtra(PlaylistManagerAction.EXTRA_PLAYLIST_ID, expandedList.id);
								localBroadcaster.sendBroadcast(broadcast);
							}
			
	
							if (save) {
								savePlaylist(expandedList, filename);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					// No current playlist, so the error broadcast carries neither a filename nor
					// an ID.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PlaylistManagerAction.ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(PlaylistManagerAction.EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (PlaylistManagerAction.ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect on the work already running instead of waiting behind it. Other actions
			// go to super, which queues them for onHandleIntent.
			if (PlaylistManagerAction.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running.
				this.stopSelf(); // That's a convenient little trick that gets onDestroy called!!
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored in the field so onStartCommand and onDestroy can cancel it while open and read
		// run.
		loader = new Playlist.PlaylistLoader();
		Playlist thePlaylist = null;
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a file stamped two days ago, age is
					// 172800000, which is over the limit, so the result is STALE and null without
					// reading. A timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(LoadStatus.STALE);
						return thePlaylist;
					}
					// The status becomes FRESH and AudioService is notified only after read
					// returns. An IOException from read leaves the status at ERROR_LOADING.
					thePlaylist = loader.read(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(thePlaylist);
				}
				return thePlaylist;
			} catch (final FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return thePlaylist;
	}

	/**
	 * Other components call this to learn the service's state from the persisted status. The
	 * stored string must name a LoadStatus constant, or valueOf throws.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		// Returned when the preference has never been written.
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences data = context.getSharedPreferences(
				PlaylistManagerAction.PlaylistManager, Context.MODE_PRIVATE);
		if (data != null) {
			if (data.contains(PlaylistManagerAction.STATUS)) {
				final String statusString = data.getString(
						PlaylistManagerAction.STATUS, LoadStatus.UNKNOWN.name());
				status = LoadStatus.valueOf(statusString);
			}
		}
		return status;
	}
		
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PlaylistManagerAction.EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Reads the status field, so callers set the status first, and the broadcast carries that
	 * value.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PlaylistManagerAction.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PlaylistManagerAction.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(PlaylistManagerAction.EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(PlaylistManagerAction.EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcaster.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously on the calling thread, so readStatus in another component sees
	 * the new value once setStatus returns.
	 */
	private void writeStatus(final String key, final LoadStatus status){
		SharedPreferences data = getSharedPreferences(
				PlaylistManagerAction.PlaylistManager, Context.MODE_PRIVATE);
		if (data != null) {
			SharedPreferences.Editor edit = data.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// Assigning the field while the status is SAVING makes onDestroy leave this save
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return; // Not expected!!!

			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return; // A no-exception "successful exit" point
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null); // No playlistID as this was a save operation
	}
	
	private void setStatus(final LoadStatus status) {
		this.status = status;
		writeStatus(PlaylistManagerAction.STATUS, status);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field. A value such as LOADING therefore
	 * stays visible until the next setStatus, even after the service instance is gone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

}
