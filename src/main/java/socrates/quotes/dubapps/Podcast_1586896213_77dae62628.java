/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback through a bound
 * AudioService, with download state tracked by a bound AudioCacheService. onCreate either builds
 * the playlist at once from resource arrays or asks the playlist manager service to load or expand
 * it. The manager answers with local broadcasts; PlaylistManagerReceiver swaps in the new
 * playlist, syncs it to the audio service and refreshes the adapter. onStart binds both services
 * and registers four receivers, and onStop saves, unbinds and unregisters them, so the two must
 * stay paired. Episode context-menu choices start playback, downloads, ringtone assignment behind
 * permission steps, or a track-info dialog filled by background tasks.
 */
package socrates.quotes.dubapps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Passes itself as the click and context listeners when refreshAdapter creates the EpisodeAdapter,
 * so row taps land in onEpisodeClick and row long-presses in onCreateEpisodeContextMenu.
 */
public class Podcast_1586896213_77dae62628 extends AndromoActivity
        implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextListener
{
    /**
     * Static and not assigned anywhere in this class, so it keeps the default false here; while it
     * is false the context menu offers no download or download-and-play items for remote episodes.
     */
    private static boolean cacheDownloadEnabled;
    /**
     * Assigned once by the static initializer at the end of the class, before any instance exists,
     * so isParentReachable can use it without a null check.
     */
    private static AndromoActivity.ParentChecker parentHelper;
    @Override protected void setContentView()                       { setContentView(R.layout.audio_main); }
    /**
     * Delegates to the shared checker, passing this activity and the fixed key "material" as they
     * stand.
     */
    @Override protected boolean isParentReachable()                 { return parentHelper.isReachable(this, "material"); }
    /**
     * The base activity receives the candidate parent screens as class names read from a
     * string-array resource.
     */
    @Override public String[] getParentClassNamesArray()            { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected String getActivityTypeForAnalytics()        { return "Podcast"; }
    @Override protected String getActivityTitleForAnalytics()       { return getString(R.string.Podcast_1586896213_77dae62628_activity_title); }
    @Override protected boolean getHandleCustomWindowColor()        { return false; }
    @Override protected boolean isToolbarEnabled()                  { return true; }
    @Override protected void onUserLeaveHint()                      { }
    @Override protected boolean isDetailActivity()                  { return false; }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor)
    {
        // A background colour of -1 means no swatch colour was found; toolbarColor then keeps
        // whatever it held before.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver this screen uses is registered and unregistered through this manager, so
        // broadcasts stay inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586896213_77dae62628_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the theme index as not yet resolved; it is passed later to AppUtils.getAppName
        // to build the fallback share text.
        if (themeIndex == -1) themeIndex = AppUtils.getThemeIndex(this);
        // Becomes true only when a track-info fetch was pending at save time; it then forces the
        // playlist load below to use a max age of 0.
        boolean retainingConfig = false;

        // Restore state
        if (savedInstanceState != null)
        {
            // Every key read here is written under the same name in onSaveInstanceState; renaming
            // a key in one place and not the other silently drops that value on rotation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the progress dialog was open; the managed dialog comes
            // back and onPrepareDialog restarts the fetch for this item.
            retainingConfig = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Re-applies the last status or error message to the track title view, if the layout
            // has one.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // The menu does not exist yet at this point, so this flag is only remembered;
            // onCreateOptionsMenu calls startRefreshAnimation again when it sees it set.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callingIntent = getIntent();

        if (callingIntent != null)
        {
            // -1 means no automatic playback; a value of 0 or more is consumed once by
            // refreshAdapter or onServiceConnected and then reset to -1.
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on each creation; no line in this class sets it to true, so only autoPlayTrack
        // can start playback automatically here.
        autoPlayPending = false;
        // When the manager is already loading or expanding, a second request is not sent; its
        // result arrives through PlaylistManagerReceiver instead.
        if (!Podcast_1586896213_77dae62628_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the playlist must be expanded by the manager is decided from the track types
            // and files resource arrays alone.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586896213_77dae62628_track_types, R.array.Podcast_1586896213_77dae62628_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // The max age reaches the manager as MAX_AGE_MILLISECS: 0 when restoring with the
                // track-info dialog open or a fetch pending, otherwise 86400000 ms.
                startPlaylistLoad((showingTrackInfo || retainingConfig) ? 0 : 86400000); // 24 hrs
            }
            else
            {
                // Non-expandable playlists are built synchronously here from the four resource
                // arrays, so the list is filled without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1586896213_77dae62628/podcast_playlist_7";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadFromResources(this,
                        R.array.Podcast_1586896213_77dae62628_track_files,
                        R.array.Podcast_1586896213_77dae62628_track_titles,
                        R.array.Podcast_1586896213_77dae62628_track_descriptions,
                        R.array.Podcast_1586896213_77dae62628_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1586896213_77dae62628_Episode";
                // The folder set above is later joined with an asset uri when opening files for
                // track info, for example "folder/episode.mp3".
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // A restored instance keeps its saved expandable and refresh flags; only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586896213_77dae62628_track_types, R.array.Podcast_1586896213_77dae62628_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast
            // whose status is ERROR_EXPANDING.
            if (Podcast_1586896213_77dae62628_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is loaded into the content ad container; onDelayedAdLoad loads it again into the
        // same container.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded once at creation; -1 is left if no display is
        // returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        // Only defers to the base class; all of this screen's own state is read back in onCreate.
        super.onRestoreInstanceState(inState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when non-null, so on restore a non-null value alone tells onCreate a fetch
        // was in progress.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is refreshed from the live dialog only while it is showing; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saving refreshAnimating lets the refresh spinner reappear after rotation even when the
        // menu was not yet built.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public void onDestroy()
    {
        // Cancelling the task and dropping the pending item and service reference keeps a
        // finishing fetch from acting on a screen that is being destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Context-menu group IDs; the item ID of each menu entry carries the track index, and
     * onContextItemSelected switches on the group. Values 1 to 3 also serve as permission request
     * codes.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD = 19;

    /**
     * Managed dialog IDs for showDialog and removeDialog; the base class caches each dialog by ID
     * until removeDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks it before
     * continuing a ringtone request.
     */
    private static final int MY_MANAGE_WRITE_SETTINGS = 50;

    /**
     * PERMISSION_DENIED equals -1, the same value the code uses elsewhere to mean no ringtone
     * request is pending.
     */
    private int pendingRequestCode = PackageManager.PERMISSION_DENIED;
    /**
     * Index of the track waiting for a permission answer, or -1; set together with
     * pendingRequestCode and cleared together with it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayMode repeatMode = PlayMode.STREAM;
    private String statusText;
    /**
     * Reused by setRepeatMode so a new message replaces the previous one instead of queueing
     * another toast.
     */
    private Toast toast = null;

    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;
    private int toolbarColor;

    private boolean autoPlayPending;
    /**
     * Bound means the connection callback ran; binding means bindService was called and no answer
     * came yet. Either one makes onStop unbind, and both together prevent a second bind.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These capability flags start false and are not set elsewhere in this class, so the ringtone,
     * notification and alarm context actions do nothing while they stay false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean shareEnabled = false;
    /**
     * True while the refresh spinner was requested but no menu item existed to show it;
     * startRefreshAnimation clears it once the item is there.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True when the playlist is built and saved by the manager service rather than read directly
     * from resources; onRestart and onStop consult it.
     */
    private boolean playlistExpandable;
    private boolean showShareAction = false;
    /**
     * Toggled by statusBlinker on each run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * Same bound and binding pair as for the audio service, but for the cache service connection.
     */
    private boolean audioCacheBinding;
    private boolean audioCacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity, so it posts to the thread that built the activity, which is the
     * UI thread; dialog work is posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Package-private and read by the share actions as the theme for AppUtils.getAppName.
     */
    int themeIndex = -1;

    /**
     * The list the adapter shows; it may be replaced by the service's own instance in
     * onServiceConnected or by a manager broadcast.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Only the most recently started reconciliation task is kept; onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheOperations cacheState;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Null whenever the refresh item was removed or the menu is not yet built; start and stop
     * animation test it before changing the action view.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Inflated once in onCreateDialog for the track-info dialog and kept so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info text, reapplied after the dialog lays out.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means the progress dialog is up.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoLoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose statistics fetch returned no result; isNewBadHtml compares
     * against it so that stream is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /** The track to play when the activity is started, or -1 to not start playback automatically */
    private int autoPlayTrack = -1;

    /**
     * Only the fully mounted state counts; a read-only mount makes this return false and
     * setRingtone then reports missing storage.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The caller supplies a distinct request code, because Android treats PendingIntents with
     * equal request codes and equal intents as the same one even when their extras differ.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int startTrack, String itemTitle, int requestCode)
    {
        Intent i = buildPlayIntent(context, playlist, startTrack, itemTitle);
        // Flags 0 means an existing matching PendingIntent is reused as it stands rather than
        // updated.
        PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode, i, 0);
        return playPendingIntent;
    }

    /**
     * Builds a PLAY request for AudioService carrying the start track, player type 2, playlist id,
     * manager action prefix and optional title, plus a nested PendingIntent that asks the playlist
     * manager to load the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int startTrack, String itemTitle)
    {
        Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", startTrack);
        // Player type 2 is the same value this screen writes to audioService.playerType everywhere
        // it hands over a playlist.
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }

        // The prefix tells the receiving service which playlist manager's actions to use.
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586896213_77dae62628_PlaylistManager.getActionPrefix());

        // A null or empty title adds no TITLE extra at all.
        if (itemTitle != null && !itemTitle.isEmpty())
            intent.putExtra("socrates.quotes.dubapps.extra.TITLE", itemTitle);

        // IdGenerator.nextId gives this load PendingIntent its own request code so it is not
        // merged with an earlier one.
        Intent loadIntent = Podcast_1586896213_77dae62628_PlaylistManager.createLoadIntent(context, "Podcast_1586896213_77dae62628_playlist.json");
        PendingIntent pi = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    /**
     * Builds the share text for one item: title, an optional bracket of album, artist and date,
     * then the uri. Example: title "Ep 1", album "A", no artist, date d gives "Ep 1 (A, <d
     * abbreviated>) <uri>". With an empty title only the uri is used; the result is always passed
     * through the listening_to format.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String whatPlaying = "";

        // A null item leaves whatPlaying empty, so only the listening_to format with an empty
        // argument is returned.
        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String album    = item.album;
                String artist   = item.artist;
                String date     = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The bracket is added only when at least one of album, artist or date is
                // non-empty; the first present part gets no leading comma.
                if (hasAlbum || hasArtist || hasDate)
                {
                    itemTitle += " (";
                    if (hasAlbum)
                    {
                        itemTitle += album;

                        if (hasArtist)
                        {
                            itemTitle += ", ";
                            itemTitle += artist;
                        }
                        if (hasDate)
                        {
                            // The date string is parsed and shown abbreviated, date only, in the
                            // device's locale format.
                            Date dateValue = DateParser.parse(date);
                            itemTitle += ", "; itemTitle += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist)
                    {
                        itemTitle += artist;

                        if (hasDate)
                        {
                            Date dateValue = DateParser.parse(date);
                            itemTitle += ", "; itemTitle += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else
                    if (hasDate)
                    {
                        Date dateValue = DateParser.parse(date);
                        itemTitle += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    itemTitle += ")";
                }

                // The title is non-empty here, so a single space always separates the label from
                // the uri.
                if (itemTitle.length() > 0)
                {
                    itemTitle += " ";
                }

                itemTitle += item.uri;
                whatPlaying = itemTitle;
            }
            else
            {
                // Without a title, a non-empty uri alone becomes the label; an empty uri leaves it
                // empty.
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0)
                {
                    whatPlaying = item.uri;
                }
            }
        }

        // The label is wrapped into the listening_to string resource as its one argument.
        return getString(R.string.listening_to, whatPlaying);
    }

    /**
     * Records the request code and track first, because the rationale dialog and the permission
     * callback finish the work later from these fields. If storage permission is granted the
     * ringtone is set at once; otherwise the system request carries requestCode and its answer
     * arrives in onRequestPermissionsResult.
     */
    private void setRingtoneWithStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The permission is checked by its string name, the same name used in both request calls
        // below.
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the explanation dialog runs first
            // and the request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Cancel and any other button clear the pending request so a later
                            // permission answer cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:       // Cancel
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            // pendingRequestCode equals requestCode here, since it was stored at
                            // the start of this method.
                            case DialogInterface.BUTTON_POSITIVE:       // Ok
                                ActivityCompat.requestPermissions(Podcast_1586896213_77dae62628.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else
            {
                // No rationale needed: ask directly; the result comes back to
                // onRequestPermissionsResult under this code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 are the CONTEXT_SET_* values and map to the ringtone,
            // notification and alarm types; any other code does nothing.
            switch (requestCode)
            {
                case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after acting, so the granted path leaves no request pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends LOAD to the playlist manager service; the reply is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand from resources
     * instead.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.action.LOAD",
                null, this, Podcast_1586896213_77dae62628_PlaylistManager.class);
        loadIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586896213_77dae62628_playlist.json");
        // Maximum age in milliseconds the manager is given for the saved playlist file.
        loadIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener that switches on the button id, while dismissal by
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads this activity's private preferences; with no saved value the list scrolls to position
     * 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            // Written by saveListPosition under the same key.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current track, so
     * restoreListPosition can return to the same place.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is completely visible, for example when a single row is
            // taller than the list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 is mapped to 0 so restoreListPosition never receives a negative position.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The state is saved by its enum constant name.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, persists it by enum name
     * under REPEAT_MODE in a shared preferences file, and shows msg as a toast only when it is
     * non-empty; the options-menu items pass null and so stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // The preferences file name is fixed as written and is not this activity's private
        // preferences.
        SharedPreferences prefs = getSharedPreferences("socrates.quotes.dubapps.SoundBoardActivity", 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message skips the toast entirely.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The local is set to SEQUENTIAL just before the test, so the first branch returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle != null)
        {
            return shuffle;
        }
        else
        if (playlist != null)
        {
            return playlist.shuffleMode;
        }
        else
        if (audioService != null)
        {
            return audioService.getShuffleMode();
        }
        else
        {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same playlist; prev and next use it to pick service or local handling, and
     * AudioServiceReceiver uses it as a gate.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())
                ;
    }

    /**
     * A null uri returns false; any other uri returns true unless it equals the last uri whose
     * stream statistics came back empty.
     */
    private boolean isNewBadHtml(String itemUrl)
    {
        return itemUrl != null && !itemUrl.equals(lastBadHtml);
    }

    /**
     * Clears the task state at once, then posts the dialog work to the handler so removeDialog and
     * showDialog run on the UI thread whichever thread delivered the result. Statistics lines are
     * added only for a real metadata event; otherwise only the title and description are shown.
     */
    void showTrackInfo(AudioItem item, StreamMetadata event)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        // With no handler nothing is shown and the progress dialog stays open.
        if (handler != null)
        {
            final StreamMetadata finalEvent = event;
            final AudioItem finalItem = item;

            handler.post(new Runnable()
            {
                @Override public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metadata;

                    // The event is compared by reference with StreamMetadata.empty(), so only a
                    // distinct metadata object takes the statistics path.
                    if (finalEvent != null && finalEvent != StreamMetadata.empty())
                    {
                        StreamMetadata s7 = finalEvent;
                        String separator = System.getProperty("line.separator");

                        // A non-empty song title is appended below the item title after a blank
                        // line made of two line separators.
                        trackInfoTitle = s7.getSongTitle().length() > 0 ? finalItem.title + separator + separator + s7.getSongTitle() : finalItem.title;

                        // A non-zero status selects the online text, zero the offline text; each
                        // statistic follows on its own line.
                        metadata = getString(s7.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadata += separator;
                        metadata += getString(R.string.metadata_current_listeners, s7.currentListeners, s7.uniqueListeners);
                        metadata += separator;
                        metadata += getString(R.string.metadata_peak_listeners, s7.peakListeners);
                        metadata += separator;
                        metadata += getString(R.string.metadata_max_listeners, s7.maxListeners);
                        metadata += separator;
                        metadata += getString(R.string.metadata_bitrate, s7.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = finalItem.title;
                        metadata = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those three
                    // sections for stream info.
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the uri differs from the last uri
                    // whose statistics came back empty.
                    Analytics.sendCustomEvent("Podcast", "Show Track Info",
                            isNewBadHtml(finalItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** The track-info load has ended: forget the pending task and its item. */
    void clearLoadingState()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Dialog 2 fills itself from the trackInfo fields in onPrepareDialog; start at the top. */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /** The options menu follows the dialog state. */
    void prepareTrackInfoDialog()
    {
        supportInvalidateOptionsMenu();
    }

    /**
     * Stores the pending request, then offers the system write-settings screen; the answer arrives
     * in onActivityResult under MY_MANAGE_WRITE_SETTINGS, which rechecks the permission before
     * continuing to the storage step.
     */
    private void showWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Cancel and unknown buttons clear the pending request so nothing runs when the settings
        // screen is never opened.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:       // Cancel
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:       // Ok
                        // The screen is opened for this app's package so the user only has to
                        // toggle this one app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:socrates.quotes.dubapps"));
                        startActivityForResult(intent, MY_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        // Dismissing the dialog any other way also forgets the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Keeps the text in a field so onSaveInstanceState can restore it, and shows it in the track
     * title view when the layout has one.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;
        // The view reference is looked up lazily because playTrack and onStop set it to null.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Moves the local playlist's cursor, then asks the audio service to play the index, resuming
     * from the cache's saved position when there is one. Nothing is sent when the adapter has no
     * item at that index or the service is not bound, although the cursor has already moved.
     */
    private void playTrack(int trackIndex)
    {
        // The cursor moves even without a bound service, so the list highlights the chosen row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter item, not the playlist, decides whether this index is playable.
        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
        EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        // The service is handed this playlist first so the TRACK_INDEX in the intent refers to
        // these tracks.
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // With the cache enabled the service may play a downloaded copy.
            audioService.setUseCache(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);

            // getProgress returns a negative value when nothing is saved; 0 or more is sent as
            // SEEK_TO so playback resumes where it stopped.
            if (audioCacheService != null)
            {
                int seekPos = audioCacheService.getProgress(selectedItem.uri);
                if (seekPos >= 0)
                {
                    playIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", seekPos);
                }
            }
            // Started before binding, so the service keeps playing after onStop unbinds.
            startService(playIntent);
            // The title view is looked up again on the next setStatusText call.
            trackTitleView = null;
            // Binding here covers a play request made before onStart's bind has connected.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, non-null item, not a live
     * stream, and, for the ringtone type, a phone radio present; the first failure shows a toast
     * and returns. On success SetRingtoneService gets the item, folder and type. The final
     * no-storage toast is reached only when storage is not mounted.
     */
    private void setRingtone(int index, int type)
    {
        AudioItem item = null;

        // Each branch inside this block returns, so only an unmounted storage falls through to the
        // last toast.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    // Live streams have no finite file to install as a sound.
                    if (item.type.isLiveStream())
                    {
                        String typeString = ringtoneTypeName(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A device without a phone radio cannot ring, so only the ringtone type is
                        // refused here; notification and alarm still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the ringtone
                        // type; it answers with RINGTONE_SET or ERROR broadcasts.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                        return;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The type name is built here as well, so an invalid type throws before the toast.
        String typeString = ringtoneTypeName(type);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; callers in this class pass only the three
     * supported types.
     */
    private String ringtoneTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
            // Any other type throws IllegalArgumentException instead of showing a blank name.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        String typeString = getString(resourceId);
        return typeString;
    }

    /**
     * Lower-cases the type name and appends "_event", giving "podcast_event".
     */
    private static String getEventName()
    {
        String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Hands the manager a playlist built with this screen's folder, modes and detail activity but
     * without loadFromResources, then sends EXPAND with the four resource array ids and the file
     * name. The manager saves after expanding and answers with PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast_1586896213_77dae62628_PlaylistManager.class);
        // The builder settings match the ones onCreate uses for the non-expandable case, so both
        // paths give the same folder and modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1586896213_77dae62628/podcast_playlist_7";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1586896213_77dae62628_Episode";
        // The manager reads this shared current playlist when it handles the expand request, so it
        // must be set before startService.
        Podcast_1586896213_77dae62628_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids are sent; the manager reads the arrays itself.
        expandIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586896213_77dae62628_track_files);
        expandIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586896213_77dae62628_track_titles);
        expandIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586896213_77dae62628_track_descriptions);
        expandIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586896213_77dae62628_track_types);
        expandIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586896213_77dae62628_playlist.json");
        // Asks the manager to write the expanded playlist, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        expandIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the spinner now, or remembers to show it once the menu exists.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and updates it afterwards, restores the saved scroll
     * position, then runs any pending auto-play once the service is bound. An explicit
     * autoPlayTrack wins over autoPlayPending.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first adapter gets this activity as click and context listener and whatever cache
        // service is bound, possibly none.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast_1586896213_77dae62628));
        }
        else
        {
            RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
            EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheProvider(audioCacheService);
                }
            }
        }

        // Restoring here means each playlist swap returns the list to the position
        // saveListPosition stored.
        restoreListPosition();

        // Without a bound service the auto-play flags are left untouched, so onServiceConnected
        // can act on them later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||: playback starts if the service is stopped, or if it is
                // paused on a different playlist. Paused on this playlist or already playing
                // leaves it alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // Reset even when playback was not started, so the request runs at most once.
                autoPlayTrack = -1;
            }
            else
            if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            else
            {
                // No auto-play request: leave without touching autoPlayPending.
                return;
            }
            // Reached only after an explicit-track or pending branch ran.
            autoPlayPending = false;
        }
    }

    /** Hands a newly loaded playlist to the audio service, keeping its current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless the service is bound and a new playlist exists.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                Playlist.emptyPlaylist();

                // Callers assign the new playlist to the field before calling, so this compares
                // the service's playlist with the new one; only when they differ is the current
                // track carried over.
                if (!current.isEqualTo((Object) playlist))
                {
                    // A service playing some other playlist keeps it; the new playlist is not
                    // handed over.
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own cursor is trusted when it points at the item the service
                    // is actually playing.
                    int index = current.getCurrentIndex();

                    // Otherwise the playing item is searched in the new list, first as the same
                    // item and then by uri. Example: episode X was at 3 and the refresh moved it
                    // to 5, so indexOfItem gives 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else index = -1;
                    }

                    // An index not found, or out of range, leaves the new playlist's cursor as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the list shows the
                // right play or pause marks.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service had no playlist, or after the track carry-over above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Publishes the playlist as the manager's current one and sends SAVE with the same file name
     * used for loading; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.action.SAVE", null, this,
                Podcast_1586896213_77dae62628_PlaylistManager.class);
        saveIntent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586896213_77dae62628_playlist.json");
        // The manager takes the playlist from this shared slot, so it must be set before
        // startService.
        Podcast_1586896213_77dae62628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reconciles cache records with files on disk and with what the audio service is playing, off
     * the UI thread, and redraws the list only if a record changed. It is started after either
     * service connects and after a cache file finishes loading.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Returns a Boolean that is true when any cache record was changed, so onPostExecute knows
         * whether to redraw.
         */
        @Override protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Read once into a local, so the loop keeps using the same service even if the field
            // is cleared meanwhile.
            final AudioCacheService audioCacheService = Podcast_1586896213_77dae62628.this.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                // canCache decides whether downloaded files may count as valid; canStream gates
                // starting queued downloads.
                boolean canCache = NetworkChecker.canUseCache();
                boolean canStream = NetworkChecker.isDownloadAllowed();

                if (audioService != null)
                {
                    // On a different playlist the playing item is the empty item, so no row of
                    // this playlist counts as current.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        // A cancel from onStop ends the loop at the next item.
                        if (!isCancelled())
                        {
                            AudioItem item = playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                boolean isCurrent = item.isSameItem(playingItem);

                                if (audioCacheService.hasItem(uri))
                                {
                                    CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                    // A finished record stays finished only if caching is allowed
                                    // and its file exists under the cache path; otherwise it is
                                    // marked unfinished.
                                    if (cacheItem.finished)
                                    {
                                        // When caching is not allowed the file check is skipped
                                        // and the record is treated as invalid.
                                        boolean fileIsValid = canCache;

                                        if (fileIsValid)
                                        {
                                            fileIsValid = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }

                                        if (!fileIsValid)
                                        {
                                            audioCacheService.setFinished(uri, false);
                                            changed = true;
                                        }
                                    }
                                    else
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        // A downloaded but unfinished record becomes finished when
                                        // its file exists and is reset to NONE otherwise; either
                                        // way it counts as a change.
                                        boolean fileIsValid = canCache;

                                        if (fileIsValid)
                                        {
                                            fileIsValid = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }

                                        if (fileIsValid)
                                        {
                                            audioCacheService.setFinished(uri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.Status status = cacheItem.status;

                                    // Queued items start downloading only when downloads are
                                    // allowed and the item is remote and not a live stream.
                                    if (canStream && status == CacheItem.Status.QUEUED)
                                    {
                                        if (item.isRemote() && !item.type.isLiveStream())
                                        {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    }
                                    else
                                    if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    {
                                        // A record still marked playing or streaming that is not
                                        // the service's current item is set to STOPPED.
                                        if (!samePlaylist || !isCurrent)
                                        {
                                            audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // The current item's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (samePlaylist && isCurrent)
                                {
                                    AudioCacheService ac = audioCacheService;
                                    CacheItem.Status newForAudio;

                                    if (audioService.isPlaying())
                                    {
                                        newForAudio = audioService.isStreaming() ?
                                                CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                    }
                                    else
                                    if (audioService.isPaused())
                                    {
                                        newForAudio = CacheItem.Status.PAUSED;
                                    }
                                    else
                                    {
                                        // Stopped or preparing leaves the record as it is and
                                        // moves to the next item.
                                        continue;
                                    }

                                    ac.setStatus(uri, newForAudio);
                                    changed = true;
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                else
                {
                    // Without an audio service only file validity is checked; status values tied
                    // to playback are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (!isCancelled())
                        {
                            AudioItem item = playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                if (audioCacheService.hasItem(uri))
                                {
                                    CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                    if (cacheItem.finished)
                                    {
                                        boolean fileIsValid = canCache;
                                        if (fileIsValid)
                                        {
                                            fileIsValid = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }

                                        if (!fileIsValid)
                                        {
                                            audioCacheService.setFinished(uri, false);
                                        }
                                        else
                                        {
                                            // A finished record with a valid file needs no change,
                                            // so changed is not set for it.
                                            continue;
                                        }
                                    }
                                    else
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        boolean fileIsValid = canCache;
                                        if (fileIsValid)
                                        {
                                            fileIsValid = audioCacheService != null &&
                                                    cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0 &&
                                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }

                                        if (fileIsValid)
                                        {
                                            audioCacheService.setFinished(uri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }
                                    }
                                    else
                                    {
                                        // Records that are neither finished nor downloaded are
                                        // skipped without marking a change.
                                        continue;
                                    }
                                    // Reached only after a finished record was invalidated or a
                                    // downloaded record was resolved.
                                    changed = true;
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService ac = audioCacheService;
                }
            }
            // false when no playlist or cache service was available, so the list is not redrawn.
            return changed;
        }

        /**
         * Runs on the UI thread, so the adapter may be touched here.
         */
        @Override protected void onPostExecute(Object o)
        {
            boolean updateAdapter = (Boolean) o;

            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && updateAdapter && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected void onCancelled()
        {
        }
    }

    /**
     * With the menu item present its action view becomes the progress layout and the pending flag
     * is cleared; otherwise only the flag is set for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Removes the progress view when the menu item exists and always clears the pending flag, so a
     * later menu build does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * A negative index is ignored. The detail screen reads the playlist from the manager's shared
     * slot, so it is set before the screen starts.
     */
    @Override public final void onEpisodeClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast_1586896213_77dae62628_Episode.class);
        // CLEAR_TOP brings an existing detail screen forward instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The detail screen looks up the track by TRACK_INDEX in this shared playlist.
        Podcast_1586896213_77dae62628_PlaylistManager.setCurrentPlaylist(playlist);
        // The interstitial helper decides when to launch; ActivityStarter carries the prepared
        // intent.
        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds actions for one episode from its cache status and the service's playback state. Every
     * entry uses the action as group ID and the track index as item ID, which
     * onContextItemSelected decodes. No menu is built for an invalid index.
     */
    @Override public final void onCreateEpisodeContextMenu(ContextMenu menu, int index)
    {
        // An invalid index or missing playlist produces an empty menu without even a title.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the share entry can appear.
            if (audioCacheService != null)
            {
                // Starts true and is cleared below unless the service is playing this playlist at
                // this very index.
                boolean isCurrent = true;

                // Remote episodes not yet cached get download, stream and transport actions; a
                // null item, local files and cached ones take the branch further down.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
                {
                    // While downloads are disabled none of the download entries are added.
                    if (cacheDownloadEnabled)
                    {
                        CacheItem.Status status = audioCacheService.getStatus(item.uri);
                        boolean canDownload = status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;

                        // Downloading is offered only when the episode is not already queued,
                        // downloading, downloaded or playing.
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING)
                            {
                                menu.add(CONTEXT_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // A download in progress can be cancelled from here.
                    if (audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING)
                    {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.Status status = audioCacheService.getStatus(item.uri);
                    if (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING)
                    {
                        menu.add(CONTEXT_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A null service short-circuits to false here, which also keeps the
                    // audioService calls below from running.
                    if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                    {
                        isCurrent = false;
                    }

                    // Pause appears only for the current track while it plays.
                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current track while it plays or is paused, with rewind
                    // when its position is past 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        // A track that is not current offers rewind when the cache has a saved
                        // position past 0.
                        menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Same current-track test as the remote branch.
                    if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                    {
                        isCurrent = false;
                    }

                    // This branch reads the playlist's own state instead of asking the service.
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this exact track is already playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(CONTEXT_PLAY, index, 0, R.string.audio_context_menu_play);
                    }

                    // Pause appears while playing or preparing, stop for any state but stopped,
                    // rewind once the position is past 0.
                    if (isCurrent)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Only cached episodes offer to delete the downloaded file.
                    if (item != null && audioCacheService.isCached(item.uri))
                    {
                        menu.add(CONTEXT_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // shareEnabled starts false and is not set elsewhere in this class.
            if (shareEnabled)
            {
                menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the transport buttons. Play and pause go to the service only when it is bound; prev
     * and next go through the service when it plays this playlist and otherwise just move the
     * local cursor.
     */
    @Override public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands this playlist to the service and starts the current track.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1586896213_77dae62628");
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else
            if (id == R.id.prev)
            {
                // Another playlist playing in the service is left undisturbed; only the highlight
                // in this list moves.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                if (playlist != null)
                {
                    // Moving the local cursor needs a full redraw so the highlighted row changes.
                    playlist.previous();
                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                if (playlist != null)
                {
                    // MANUAL tells the playlist the advance came from the user, not from a track
                    // ending.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode;
                String message;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else
            if (id == R.id.indicator_repeat)
            {
                // The mode starts at OFF, so the switch takes the OFF case and applies ONE_TRACK
                // with its message.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        String message;

                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        String message;

                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        String message;
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keeps the share item only when showShareAction is true, which starts false here, and keeps
     * the refresh item only when needRefresh is set, remembering it so the spinner can be swapped
     * in and out.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When sharing is shown it is pinned to the toolbar with its icon.
        if (showShareAction)
        {
            MenuItem miShare = menu.findItem(R.id.share);

            if (miShare != null)
            {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (miShare != null)
                {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed is replayed now through refreshAnimating.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base activity's three-argument overload with the inflater that built this menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows the go-to-current-track item only when the service plays this playlist and the
     * playlist has a current index; supportInvalidateOptionsMenu after a service connect or
     * playlist swap re-runs this check.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem ghostItem = menu.findItem(R.id.goto_current_track);
        if (ghostItem != null)
        {
            boolean enableGotoItem = false;

            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (samePlaylist && index != -1)
                {
                    enableGotoItem = true;
                }
            }
            ghostItem.setVisible(enableGotoItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs are built once per ID and cached until removeDialog; onPrepareDialog fills
     * or starts them on each show.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The track-info dialog wraps one inflated view that later code refers to through
            // trackInfoView.
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag so a rotation does not reopen
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();
                dialog = alertDialog;
                break;
            // An indeterminate progress dialog shows while the track info is fetched.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the fetch, forgets the item and removes the dialog so
                        // a fresh one is built next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog this copies the saved fields into the views; for the progress dialog
     * this is where the fetch starts, so it runs again whenever the managed dialog is shown or
     * restored.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown only when its field is non-empty and
        // hidden with GONE otherwise.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A missing or empty title is replaced by the track_has_no_title string.
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are empty for stream info, so these three sections are
                // hidden then.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        String text = trackInfoArtist;
                        info.setText(text);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                // The same show-or-hide rule repeats for the album, year, statistics and
                // description sections.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        String text = trackInfoAlbum;
                        info.setText(text);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        String text = trackInfoYear;
                        info.setText(text);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        String text = trackInfoShoutcast;
                        info.setText(text);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        // The scroll is restored only when a description is shown, the one section
                        // that makes the content long.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the view has been laid out, since scrolling
                            // before layout has no content height to scroll into.
                            scrollView.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The fetch starts here; a null item means there is nothing to fetch and the dialog is
            // closed.
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams get server statistics; other items get file metadata.
                if (item.type.isLiveStream())
                {
                    // A stream whose last fetch came back empty is not queried again; its basic
                    // info is shown at once.
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        StreamTrackCallback callback = new StreamTrackCallback(this, item);
                        MediaCallbacks task = new MediaCallbacks(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // The empty metadata makes showTrackInfo skip the statistics lines.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    DownloadTrackCallback callback = new DownloadTrackCallback(this, item);

                    // Bundled assets are read through a file descriptor; other items by uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask ait = new AssetInfoTask(callback);
                        trackInfoTask = ait;
                        AssetFileDescriptor assetFd = null;

                        try
                        {
                            String s = item.uri;
                            String dir = playlist.folder;
                            // The playlist folder is prefixed when set; for example folder "f" and
                            // uri "a.mp3" give "f/a.mp3", while a null or empty folder uses the
                            // uri as is.
                            String filePath = dir != null && !"".equals(dir) ? dir + "/" + s : s;
                            // openFd throws IOException for a missing asset, handled below.
                            assetFd = getAssets().openFd(filePath);
                            ait.execute(assetFd);
                        }
                        catch (IOException ioe)
                        {
                            // On failure the pending state is cleared and basic info is shown
                            // through the handler instead of metadata.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new LoadErrorCallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset items are passed to the file info task by uri.
                        FileInfoTask uit = new FileInfoTask(callback);
                        trackInfoTask = uit;
                        uit.execute(item.uri);
                    }
                }
            }
            else
            {
                // Posting closes the progress dialog after this prepare call returns.
                if (handler != null)
                {
                    handler.post(new MissingItemCallback(this));
                }
                Analytics.sendCustomEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Items that set intent are launched after the switch; handled is false for cases left to the
     * base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId())
        {
            // Saving the list position first lets refreshAdapter return to it after the expanded
            // playlist arrives.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586896213_77dae62628");
                Analytics.sendCustomEvent("Podcast", "Refresh", null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Opens the detail screen on the track the service is playing, or shows a toast when
            // this playlist has none.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (samePlaylist && index != -1)
                    {
                        intent = new Intent(this, Podcast_1586896213_77dae62628_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1586896213_77dae62628_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // The repeat items do nothing without a playlist and fall through to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            // Both shuffle items report unhandled and fall to the base class.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            // Share text comes from the service while it is active, otherwise from the current
            // playlist item, and falls back to the app name.
            case R.id.share:
            {
                String whatPlaying = "";

                // The service's now-playing text is used unless it is empty or equals the no_track
                // placeholder; the current item's uri is appended either way.
                if (audioService != null && audioService.isActive())
                {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0)
                    {
                        // The placeholder text would not tell anyone what is playing, so it is not
                        // shared.
                        if (!itemTitle.equals(getString(R.string.no_track)))
                        {
                            whatPlaying = getString(R.string.listening_to, itemTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (whatPlaying.length() > 0)
                        {
                            whatPlaying += " ";
                        }
                        whatPlaying += currentItem.uri;
                    }
                }
                else
                {
                    // A playlist with no current index leaves the text empty for the fallback.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        whatPlaying = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                // Empty text is replaced with a listening_to line naming the app.
                if (whatPlaying.length() == 0)
                {
                    whatPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, whatPlaying);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }

        // Only the go-to-track and preferences cases set an intent to launch.
        if (intent != null)
        {
            startActivity(intent);
        }
        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Back from the write-settings screen: continue to the storage step only if the permission is
     * now granted and a request is still pending; otherwise forget it.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MY_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both values must be set; -1 in either means the request was cancelled.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Denied: the pending request is dropped so nothing runs later.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records that the instance is kept across a configuration change; onPause resets the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the CONTEXT_SET_* values used in setRingtoneWithStoragePermission;
     * other codes go to the base class. The pending fields are cleared whatever the answer.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // grantResults is empty when the request was interrupted, so the length is checked
                // before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including ones handled by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        // Settings.System.canWrite exists from API 23 on.
        if (Build.VERSION.SDK_INT >= 23)
        {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so the ringtone is not refused in that
     * case.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means a device without a phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Decodes the group ID as the action and the item ID as the track index set in
     * onCreateEpisodeContextMenu; item ID -1 goes straight to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int index = item.getItemId();

        // -1 never comes from this screen's menu, so such items belong to the base class.
        if (index != -1)
        {
            int selection = item.getGroupId();
            boolean playStarted = false;

            switch (selection)
            {
                // Play and stream both go through playTrack, which resumes from the cached
                // position when present.
                case CONTEXT_PLAY:
                case CONTEXT_STREAM:
                    playTrack(index);
                    playStarted = true;
                    break;
                // Pause and stop act only when the index is the service's current track in this
                // playlist.
                case CONTEXT_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_STOP:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // For the current track the service seeks to 0 and the saved progress is cleared;
                // for any other track only the saved progress is cleared, so playTrack later sends
                // SEEK_TO 0.
                case CONTEXT_REWIND:
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean different = false;

                        // Player type and cache use are set again before seeking, matching the
                        // other transport actions.
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            different = true;
                        }
                        else
                        if (audioCacheService != null)
                        {
                            // The list is redrawn only when a progress value was actually reset.
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            different = true;
                        }

                        if (different)
                        {
                            RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                            EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads only remote, non-live items; with no bound cache service the request
                // is sent as an intent so the service is started to handle it.
                case CONTEXT_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null)
                        {
                            if (item1.isRemote() && !item1.type.isLiveStream())
                            {
                                // An unbound cache service is reached by intent; a bound one is
                                // called directly.
                                if (audioCacheService == null)
                                {
                                    Intent downloadIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else audioCacheService.download(item1.uri, false);
                            }
                        }
                    }
                    break;
                }
                // Downloads and asks the cache service to fire a play PendingIntent when done.
                case CONTEXT_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null && item1.isRemote() && !item1.type.isLiveStream())
                        {
                            // A fresh request code keeps this PendingIntent separate from earlier
                            // ones for other tracks.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent autoPlayIntent =
                                    buildPlayPendingIntent(this, playlist, index, item1.title, requestCode);

                            if (autoPlayIntent != null)
                            {
                                if (audioCacheService == null)
                                {
                                    Intent downloadIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
                                    // AUTOPLAY with the PendingIntent tells the cache service to
                                    // start playback once the download completes.
                                    downloadIntent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    // The same request sent directly to the bound service.
                                    audioCacheService.downloadAudio(item1.uri, false, true, autoPlayIntent);
                                }
                                playStarted = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing is sent.
                case CONTEXT_CANCEL_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem item1 = playlist.getItem(index);

                            if (item1 != null)
                            {
                                audioCacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;
                }
                // Deletion by intent when unbound, by direct call when bound, mirroring the
                // download case.
                case CONTEXT_DELETE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(item1.uri);
                            }
                        }
                    }
                    break;
                }
                // Each sound action checks write-settings access first, then the storage
                // permission, before setRingtone runs.
                case CONTEXT_SET_NOTIFICATION_SOUND:
                {
                    if (canSetNotificationSound)
                    {
                        // Without write-settings access the settings dialog runs first and
                        // onActivityResult resumes the request.
                        if (canWriteSettings())
                        {
                            setRingtoneWithStoragePermission(CONTEXT_SET_NOTIFICATION_SOUND, index);
                        }
                        else
                        {
                            showWriteSettingsPermission(CONTEXT_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                case CONTEXT_SET_ALARM:
                {
                    if (canSetAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithStoragePermission(CONTEXT_SET_ALARM, index);
                        }
                        else
                        {
                            showWriteSettingsPermission(CONTEXT_SET_ALARM, index);
                        }
                    }
                    break;
                }
                case CONTEXT_SET_RINGTONE:
                {
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithStoragePermission(CONTEXT_SET_RINGTONE, index);
                        }
                        else
                        {
                            showWriteSettingsPermission(CONTEXT_SET_RINGTONE, index);
                        }
                    }
                    break;
                }
                // Share builds the same label as formatTrackLabel for the chosen item, with the
                // app name as fallback.
                case CONTEXT_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(index);

                            if (item1 != null)
                            {
                                String whatPlaying = formatTrackLabel(item1);

                                if (whatPlaying.length() == 0)
                                {
                                    whatPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, whatPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Storing the item before showDialog lets onPrepareDialog start the fetch for it.
                case CONTEXT_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null)
                        {
                            // The progress dialog's prepare step reads this field to pick the kind
                            // of fetch.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

            // One analytics play event is sent for play, stream and download-and-play.
            if (playStarted)
            {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586896213_77dae62628");
            }

            return handled;
        }
        // Reached only for item ID -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Binds the audio service and starts and binds the cache service unless already bound or
     * binding, and registers the four local receivers that onStop unregisters.
     */
    @Override public void onStart()
    {
        super.onStart();

        // The default play mode is read from the podcast preferences each time the screen becomes
        // visible.
        repeatMode = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag prevents a second bind while the first is still connecting.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("socrates.quotes.dubapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
            int flags = BIND_AUTO_CREATE;
            ServiceConnection connection = audioServiceConnection;
            bindService(intent, connection, flags);
        }

        // Only one of these two branches runs: bind when neither flag is set, or reload cache
        // files when already bound.
        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // A started service keeps running after onStop unbinds it, until it is stopped.
            startService(intent);
            // BIND_ADJUST_WITH_ACTIVITY ties the service's priority to whether this activity is
            // visible.
            bindService(intent, audioCacheConnection, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
        }
        else
        if (audioCacheBound && audioCacheService != null)
        {
            // The general cache file becomes current and this podcast's file is merged in; the
            // LOADED broadcast then starts CacheRefreshTask.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1586896213_77dae62628_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null.
        if (audioCacheReceiver == null)
        {
            IntentFilter iFilter;
            iFilter = new IntentFilter("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
            iFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
            iFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, iFilter);
            }
        }

        // Playback broadcasts: state, now-playing text, position, track and error.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("socrates.quotes.dubapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("socrates.quotes.dubapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("socrates.quotes.dubapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("socrates.quotes.dubapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone service results arrive here, one action each for success and error.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("socrates.quotes.dubapps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saving the list position here lets a refresh or a later visit return to the same row.
     */
    @Override public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    /**
     * Loads the ad again into the same container used in onCreate.
     */
    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When the screen returns, an expandable playlist is refreshed according to the manager's last
     * recorded status.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // The ad manager is reset only for expandable playlists.
            AdManager.reset();
            LoadStatus status = Podcast_1586896213_77dae62628_PlaylistManager.readStatus(this);
            // An expanded status re-runs the expansion, which shows the spinner until the result
            // arrives.
            if (status == LoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == LoadStatus.SAVED)
            {
                // A saved status reloads the saved file with a 24-hour max age, the same as a
                // fresh start.
                startPlaylistLoad(86400000); // 24 hrs
            }
        }
    }

    /**
     * Tears down in order: save the playlist, cancel reconciliation, unbind audio, detach the
     * cache from the adapter, request a cache save, unbind the cache, then unregister receivers
     * and drop view references.
     */
    @Override public void onStop()
    {
        super.onStop();

        // The playlist is not saved while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast_1586896213_77dae62628_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling keeps the task from running on into a stopped screen.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding also while only binding withdraws a bind still in progress, so no connection
        // callback arrives after onStop.
        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter stops reading the cache service before it is unbound.
        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
        EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;

        if (adapter != null)
        {
            adapter.setCacheProvider((AudioCacheOperations) null);
        }
        // Asks the cache service to persist its records before the binding goes away.
        AudioCacheService.requestSave(this, audioCacheService);

        // Clearing the reference means later code finds no cache service until onStart binds
        // again.
        if (audioCacheBound || audioCacheBinding)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshAnimating, so a refresh still running while stopped will not restart
        // the spinner by itself.
        stopRefreshAnimation();
    }

    /**
     * Reacts to cache service broadcasts: redraws on status changes, reports deletions and errors,
     * and starts a reconciliation after a cache file loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Any status change redraws every row, since the changed uri is not read here.
            if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction))
            {
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction))
            {
                String uri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else
            if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(intentAction))
            {
                // The toast is shown only for files belonging to this playlist.
                String uri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        if (playlist.indexOfUri(uri) != -1)
                        {
                            String fileDeleted = getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast_1586896213_77dae62628.this, fileDeleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else
            if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(intentAction))
            {
                // Only the general cache file and this podcast's own file trigger a
                // reconciliation.
                String fileName = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");

                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1586896213_77dae62628_cache.dat")))
                {
                    // A newer task replaces the field; an older task still running is not
                    // cancelled here.
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null)
                    {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else
            if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(intentAction))
            {
            }
            else
            if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(intentAction))
            {
                // Error toasts are shown only for a non-empty message.
                String error = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                {
                    Toast.makeText(Podcast_1586896213_77dae62628.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else
            if ("socrates.quotes.dubapps.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * Turns manager results into playlist swaps. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            Playlist newPlaylist;
            boolean playing;

            // A loaded playlist replaces the list, is synced to the service and is saved again.
            if ("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Computed before the swap: true when the service has no playlist or plays the old
                // one, so the new list is handed over below.
                playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF and shuffle taken from getShuffleMode on every load.
                Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                // The manager delivers the result through its shared slot; a null there leaves the
                // current list unchanged.
                newPlaylist = Podcast_1586896213_77dae62628_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // Runs while the service still holds its old playlist, so the current track
                    // can be carried over.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Saving writes the loaded playlist back under the same file name.
                    savePlaylist();
                    // Reassigns the playlist even when syncServicePlaylist already did, so a
                    // service with no playlist also receives it.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else
            if ("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // The saved playlist could not be loaded, so it is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else
            if ("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same swap as LOADED but without savePlaylist, since the expand request asked the
                // manager to save.
                playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                newPlaylist = Podcast_1586896213_77dae62628_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else
            if ("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else
            if ("socrates.quotes.dubapps.Podcast_1586896213_77dae62628.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // The extra must name a LoadStatus constant, because valueOf throws
                // IllegalArgumentException for any other name.
                String statusName = intent.getStringExtra("socrates.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    LoadStatus status = LoadStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the list and position display from playback broadcasts, ignoring every broadcast
     * while the service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // Broadcasts about another playlist would mark the wrong rows, so they are dropped
            // here.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // A state change redraws the rows so play and pause marks follow the service.
            if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(intentAction))
            {
                intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
                intent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // Position updates need the seek bar; the time text is formatted from
                // milliseconds.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String s = Formatter.formatMillis(seekPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(s);
                    }
                }
            }
            else
            if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
            }
            else
            if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else
            if ("socrates.quotes.dubapps.broadcast.ERROR".equals(intentAction))
            {
                // A non-null error message is shown as the status text and saved with the instance
                // state.
                String statusText = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                if (statusText != null)
                {
                    setStatusText(statusText);
                }
            }
        }
    }

    /**
     * Receives the cache service, loads its files, attaches it to the adapter and starts a
     * reconciliation.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        // The cast relies on the cache service returning a ServiceBinder from onBind.
        @Override public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            ServiceBinder sb = (ServiceBinder) iBinder;
            // The binder holds a reference to the service; get returns the service instance.
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            audioCacheBound = true;
            // The general cache file becomes current and this podcast's file is merged, which ends
            // with a LOADED broadcast.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1586896213_77dae62628_cache.dat");

            // The audio service may use cached files only when it is playing this playlist.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setUseCache(true);
                }
            }

            // The adapter reads download state from the cache service to draw its rows.
            RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
            EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
            if (adapter != null)
            {
                adapter.setCacheProvider(audioCacheService);
            }

            // Reconciles right away instead of waiting for the LOADED broadcast.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
            {
                cacheRefreshTask.execute();
            }
        }

        // Drops the adapter's reference so rows stop reading from a service that is gone.
        @Override public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            cacheState = null;
            RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
            EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
            if (adapter != null)
            {
                adapter.setCacheProvider((AudioCacheOperations) null);
            }
        }
    };

    /**
     * Gives an idle service this playlist, or adopts the service's instance when it plays the same
     * playlist, then reconciles the cache and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            ServiceBinder sb = (ServiceBinder) iBinder;
            // The binder's reference points at the running audio service.
            audioService = (AudioService) sb.serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();

                // A service with no playlist or an empty one takes this screen's playlist.
                if (current == null || current.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                else
                if (playlist.isSamePlaylist(current))
                {
                    // Adopting the service's own instance keeps the list's cursor and state
                    // identical to what is playing.
                    playlist = current;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    EpisodeAdapter adapter = baseAdapter != null ? (EpisodeAdapter) baseAdapter : null;
                    if (adapter != null)
                    {
                        adapter.setPlaylist(current);
                    }
                }

                // Reconciles cache records against the playback state now known from the service.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                {
                    cacheRefreshTask.execute();
                }

                // Pending auto-play follows the rule of refreshAdapter, so a screen made again while
                // its track plays does not interrupt it. Both flags are cleared so it does not
                // repeat.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so the go-to-current-track item reflects the service's state.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the reference stays until onDestroy.
        @Override public void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Each run shows or hides the current-time view and flips titleVisible, so repeated runs make
     * it blink.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service's position and reposts itself every 1000
     * ms while the service plays; once playback stops it is not reposted.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown; the bar gets -1 and the time text shows
                    // "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        String position = Formatter.formatMillis(seekPosition);

                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(position);
                        }
                    }
                    else
                    {
                        // ProgressBar clamps progress to its range, so -1 is drawn as empty.
                        seekBar.setProgress(seekPosition);

                        String position = "0:00";

                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(position);
                        }

                    }
                    // Only a playing service keeps the update loop going.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Receives the shoutcast statistics of a live stream. */
    private static final class StreamTrackCallback implements TrackInfoLoadTaskListener
    {
        /**
         * Holds the activity directly, so the screen stays referenced until the fetch delivers its
         * result.
         */
        private final Podcast_1586896213_77dae62628 activity;
        private final AudioItem item;

        StreamTrackCallback(Podcast_1586896213_77dae62628 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override public void onTrackInfoLoaded(StreamMetadata event)
        {
            // A null result records the uri so isNewBadHtml returns false for it next time, and
            // basic info is shown instead.
            if (event == null)
            {
                activity.lastBadHtml = item.uri;
                event = StreamMetadata.empty();
            }
            // showTrackInfo posts to the activity's handler, so this callback may run on any
            // thread.
            activity.showTrackInfo(item, event);
        }
    }

    /** Receives the metadata read from a local asset or a remote file. */
    private static final class DownloadTrackCallback implements TrackInfoLoadTask.MetadataListener
    {
        private final Podcast_1586896213_77dae62628 activity;
        private final AudioItem item;

        DownloadTrackCallback(Podcast_1586896213_77dae62628 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override public void onMetadata(String title, String album, String artist, String year, String description)
        {
            // Clears the pending state first, so a cancel from the progress dialog no longer finds
            // a task.
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            // Empty metadata falls back to the item's own title and description.
            activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            // The statistics section is emptied above, so only file metadata is shown.
            activity.trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // The progress dialog is removed before the info dialog is shown, so onPrepareDialog
            // fills the info dialog.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Shows the basic track info when an asset could not be opened. */
    private static final class LoadErrorCallback implements Runnable
    {
        private final Podcast_1586896213_77dae62628 activity;
        private final AudioItem item;

        LoadErrorCallback(Podcast_1586896213_77dae62628 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows the item's title and description with no statistics.
         */
        @Override public void run()
        {
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /** Closes the progress dialog when there is no item to show. */
    private static final class MissingItemCallback implements Runnable
    {
        private final Podcast_1586896213_77dae62628 activity;

        MissingItemCallback(Podcast_1586896213_77dae62628 activity)
        {
            this.activity = activity;
        }

        @Override public void run()
        {
            // Closes the progress dialog.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Runs when the class loads, before any instance calls isParentReachable.
     */
    static
    {
        parentHelper = new AndromoActivity.ParentChecker();
    }
}
