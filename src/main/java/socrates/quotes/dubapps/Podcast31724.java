/*
 * Runs a podcast episode list screen. It shows the tracks of one playlist in a RecyclerView,
 * drives playback through a bound AudioService, and tracks downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * Podcast31724_PlaylistManager, which answers with local broadcasts; finished playlists pass
 * between them through the manager's static loaded-playlist slot. The fields playlist,
 * audioService and audioCacheService are filled by service connections and receivers that onStart
 * binds or registers and onStop releases, so every path that uses a service checks it for null
 * first. Setting a ringtone and fetching track info are multi-step flows that keep their pending
 * request code, track index or item in fields between dialogs, permission results and background
 * tasks.
 */
package socrates.quotes.dubapps;

import android.Manifest;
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener and as the episode adapter's click and context-menu listener, so
 * list rows, transport buttons and the row context menu all route into methods of this activity.
 */
public class Podcast31724 extends AndromoActivity implements
    View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextListener
{
    /**
     * Gates the Download and Download-and-play entries of the episode context menu; it is static,
     * so one value is shared by every instance of this screen.
     */
    private static boolean downloadEnabled;

    /**
     * Joined with ASSET_PLAYLIST_FILENAME and a slash, this gives the playlist folder
     * "Podcast31724/podcast_playlist_3". That folder is set on every built playlist and prefixed
     * to asset paths when track info is read.
     */
    private static final String PLAYLISTS_ASSET_ROOT = "Podcast31724";
    private static final String ASSET_PLAYLIST_FILENAME = "podcast_playlist_3";
    /**
     * Name of the shared preferences file where setRepeatMode stores REPEAT_MODE. Scroll position
     * and player state go to the separate per-activity preferences from getPreferences.
     */
    private static final String PREFS_NAME = "socrates.quotes.dubapps.SoundBoardActivity";
    /**
     * Playlist file name that the manager loads, expands into and saves to. The load PendingIntent
     * nested inside every play intent uses it too.
     */
    private static final String FILENAME_PLAYLIST = "Podcast31724_playlist.json";
    /**
     * Podcast-specific cache index merged into the cache service after each bind or start. The
     * LOADED cache broadcast triggers a refresh only for this name or CACHE_FILENAME_NORMAL.
     */
    private static final String FILENAME_CACHE = "Podcast31724_cache.dat";
    private static final String PACKAGE_NAME = "socrates.quotes.dubapps";
    /**
     * Actions for reaching the cache service by startService when it is not bound, so download and
     * delete requests still go through without a binding.
     */
    private static final String AUDIOCACHE_ACTION_DOWNLOAD = "socrates.quotes.dubapps.AudioCache.action.DOWNLOAD";
    private static final String AUDIOCACHE_ACTION_DELETE = "socrates.quotes.dubapps.AudioCache.action.DELETE";
    /**
     * Action names for the playlist manager service; the same manager answers with broadcasts that
     * PlaylistManagerReceiver filters for.
     */
    private static final String PLAYLISTMANAGER_ACTION_SAVE = "socrates.quotes.dubapps.Podcast31724.PlaylistManager.action.SAVE";
    private static final String PLAYLISTMANAGER_ACTION_EXPAND = "socrates.quotes.dubapps.Podcast31724.PlaylistManager.action.EXPAND";
    private static final String PLAYLISTMANAGER_ACTION_LOAD = "socrates.quotes.dubapps.Podcast31724.PlaylistManager.action.LOAD";
    /**
     * Extra keys shared with the manager, audio and cache services; both sides must use the same
     * strings for values to arrive.
     */
    private static final String EXTRA_PLAYLIST_MGR_FILENAME = "socrates.quotes.dubapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "socrates.quotes.dubapps.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "socrates.quotes.dubapps.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "socrates.quotes.dubapps.extra.FROM_URI";
    private static final String EXTRA_ERROR_MESSAGE = "socrates.quotes.dubapps.extra.ERROR_MESSAGE";

    private static final String ANALYTICS_CATEGORY = "Podcast";

    /**
     * File the cache service is told to treat as its current file before the podcast cache file is
     * merged into it.
     */
    private static final String CACHE_FILENAME_NORMAL = "audio_cache.dat";

    /**
     * Player type stamped on the audio service each time this screen hands it a playlist, and sent
     * in play intents.
     */
    private static final int PLAYER_TYPE_AUDIO = 2;
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the playlist's maximum age
     * when loading, or replaced by 0 when onCreate finds track info pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Request code for the system Modify-system-settings screen, kept apart from codes 1 to 3 so
     * onActivityResult can tell it from runtime permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector that
     * saveRingtoneWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Static, so every instance shares one checker for deciding whether the parent screen is
     * reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The bound playback service, or null before the first connection and after onDestroy.
     * audioServiceStarting is set when a bind is requested and audioServiceBound when it connects;
     * onStart binds only when both are false, so a second bind is not issued while one is pending.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * Cache service binding, kept the same way as the audio service fields; the service field is
     * cleared in onStop once unbound.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    /**
     * The list shown on screen. onCreate builds it, manager broadcasts replace it, and the audio
     * connection swaps in the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheOperations cachedItems;
    /**
     * The most recently started refresh task; each start replaces the reference, and onStop
     * cancels whichever one it holds.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Each receiver is non-null exactly while registered with the local broadcast manager; onStart
     * registers only null ones and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Ringtone request waiting on a dialog, settings screen or permission result; -1 in both means
     * nothing is pending. Every ending path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * Feature switches checked before acting on the ringtone, notification, alarm and share
     * context-menu groups; shareEnabled also decides whether the Share row entry is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean timeCurrentVisible = false;
    private int positionSentinelA = -536870913;
    private int positionSentinelB = -536870913;
    /**
     * Managed-dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * One toast reused by setRepeatMode, so a quick series of repeat-mode changes replaces the
     * text in place instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Refresh entry of the options menu, or null when the menu has not been built or Refresh was
     * removed; the spinner functions fall back to progressWhenReady when it is null.
     */
    private MenuItem refreshItem;
    /**
     * Inflated once when the track-info dialog is first created and filled on each showing by
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Stays -1 until onCreate reads the app theme; used to pick the app name for share text.
     */
    int themeIndex = -1;
    private TextView trackTitleView;
    /**
     * Last status or error text shown, kept so it can be saved and put back in the title view
     * after recreation.
     */
    private String statusText;
    private SeekBar seekBar;

    private TextView timeCurrentView;
    /**
     * Whether the options menu keeps its Refresh entry; true only for expandable playlists, and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether
     * onCreate asks the manager to load, onStop saves, and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner is requested before the menu exists; onCreateOptionsMenu sees it
     * and starts the spinner then.
     */
    private boolean progressWhenReady;
    /**
     * Content of the track-info dialog, saved across recreation so the dialog reappears with the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown and cleared once
     * the result is displayed, the fetch fails or is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * Background info task in flight, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoLoadTask currentTask;
    /**
     * Compared by isNewBadPage and saved in the instance state; volatile so a value written on
     * another thread is seen here.
     */
    volatile String lastBadPageHtml;
    /**
     * Bundle keys for track-info state; onCreate reads back under the same keys that
     * onSaveInstanceState writes.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Group ids name the action of a context-menu entry, while the item id carries the track
     * index; onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_GROUPID_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUPID_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUPID_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUPID_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUPID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUPID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUPID_STREAM = 14;
    private static final int CONTEXT_MENU_GROUPID_PLAY = 15;
    private static final int CONTEXT_MENU_GROUPID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUPID_STOP = 17;
    private static final int CONTEXT_MENU_GROUPID_REWIND = 18;
    private static final int CONTEXT_MENU_GROUPID_DELETE = 19;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when posted from a task callback.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra (-1 for none). It is
     * consumed once, by whichever of setupRecyclerAdapter or the audio connection first has both a
     * playlist and a service.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    private int autoPlayTrack = -1;

    /**
     * Wraps the play intent as a service PendingIntent under the caller's request code. With flags
     * 0 an existing match for the same code and intent is returned, so callers pass a fresh
     * IdGenerator id to get a distinct one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String toastMessage, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, toastMessage);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds an explicit PLAY intent for AudioService. It carries track index, player type,
     * playlist id when a playlist is given, the manager's action prefix, an optional title, and a
     * nested PendingIntent that asks the playlist manager to load this screen's playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String toastMessage)
    {
        Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
        if (playlist != null)
        {
            intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast31724_PlaylistManager.getActionPrefix());
        // The title extra is left out for null or empty text.
        if (toastMessage != null && !toastMessage.isEmpty())
        {
            intent.putExtra("socrates.quotes.dubapps.extra.TITLE", toastMessage);
        }

        Intent loadIntent = Podcast31724_PlaylistManager.createLoadIntent(context, FILENAME_PLAYLIST);
        // A new IdGenerator id as request code keeps this load PendingIntent from matching one
        // made for an earlier play intent.
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

        return intent;
    }

    /**
     * Reports the localized screen title as the analytics screen name.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Podcast31724_activity_title);
        return title;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared checker with the "material" key whether the parent activity can be reached.
     */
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
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_CATEGORY;
    }

    /**
     * Applies a repeat mode in three places: the bound service, the in-memory playlist, and the
     * shared preferences under REPEAT_MODE as the enum name; commit writes synchronously. A toast
     * follows only for a non-empty message, so the options-menu callers passing null change the
     * mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode,
            String newToastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // For example "Repeating all songs" shows a short toast; null or "" skips it.
        if (newToastMessage != null && newToastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(newToastMessage);
                toast.show();
            }
        }
    }

    // Build-time flags; the calls to them have no effect.
    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return false;
    }

    private static boolean isPlaylistDebugEnabled()
    {
        return false;
    }

    /**
     * Returns true; its value is what the audio connection passes to setUseCache.
     */
    private static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * Returns true only for non-null text that differs from lastBadPageHtml. With lastBadPageHtml
     * null and text "abc" the result is true; with null text it is false. The progress dialog uses
     * it to choose between fetching stream metadata and showing empty metadata.
     */
    private boolean isNewBadPage(String fullPageText)
    {
        boolean isNewBadPage = false;

        if (fullPageText != null)
        {
            if (!fullPageText.equals(lastBadPageHtml))
            {
                isNewBadPage = true;
            }
        }
        return isNewBadPage;
    }

    /**
     * Keeps the text for onSaveInstanceState, then writes it to the track_title view. The view is
     * found lazily because playTrack and onStop clear the cached reference, and it is skipped if
     * the layout has no such view.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;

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
     * Looks up the time view only on first use and skips writing when the layout has no such view.
     */
    private void setTimeCurrentText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Records the pending ringtone request, then asks the user to grant Modify-system-settings. OK
     * opens the system screen for this package, whose return reaches onActivityResult with
     * REQUEST_WRITE_SETTINGS. Cancel, back or a tap outside clear the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" URI opens the settings page for this app rather than the
                    // general list.
                    intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                }
                // The negative button and any other value drop the request.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, onClick, onCancel);
    }

    /**
     * Stores the pending request, then checks WRITE_EXTERNAL_STORAGE. Without it, the method
     * explains first when Android advises a rationale or requests at once otherwise; the grant is
     * handled in onRequestPermissionsResult using pendingTrackIndex. With the permission, it maps
     * the code to a RingtoneManager type, saves at once and clears the pending state.
     */
    private void saveRingtoneWithPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            String message;

            // The rationale flag is true after an earlier denial, so the explanation dialog is
            // shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Uses the field rather than the parameter, because the listener runs
                            // later; the field still holds the same code unless another request
                            // replaced it meanwhile.
                            ActivityCompat.requestPermissions(Podcast31724.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, onClick, onCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // A code outside 1 to 3 saves nothing, but the pending state is still cleared below.
            switch (requestCode)
            {
            case REQUEST_SET_RINGTONE:
            {
                saveTrackRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_SET_NOTIFICATION:
            {
                saveTrackRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_SET_ALARM:
            {
                saveTrackRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A white swatch is ignored, keeping the previous toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor)
    {
        if (color != Color.WHITE)
        {
            toolbarColor = color;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the age limit. The result
     * arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the
     * latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent(PLAYLISTMANAGER_ACTION_LOAD, null, this, Podcast31724_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_MGR_FILENAME, FILENAME_PLAYLIST);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument. The
     * cancel listener covers back and outside touches, which the buttons' listener never sees.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();

        alertDialog.show();
    }

    /**
     * Clears the task fields at once, then posts the UI work to the main-thread handler. Because
     * of this it can be reached from a task callback through onTrackInfoLoaded, not only from the
     * UI thread. The posted work removes the progress dialog, fills the track-info fields and
     * shows the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        currentTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String shoutcast = "";

                    removeDialog(DIALOG_PROGRESS);
                    // Real metadata adds the song title after a blank line, for example "Episode
                    // 1" and "Intro" become "Episode 1", two line breaks, "Intro"; an empty song
                    // title keeps just "Episode 1". It also builds five status lines: online or
                    // offline, listeners, peak, maximum and bitrate.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        final String newLine = System.getProperty("line.separator");

                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? (audioItem.title + newLine + newLine + metadata.getSongTitle()) : audioItem.title);

                        // Any non-zero metadata status reads as online; zero reads as offline.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those rows; the
                    // scroll offset restarts at the top for the new content.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.sendCustomEvent(
                        ANALYTICS_CATEGORY,
                        "Show Track Info",
                        isNewBadPage(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Static entry that forwards a loaded result to the given activity's showTrackInfo, which
     * takes care of moving to the UI thread.
     */
    static void onTrackInfoLoaded(Podcast31724 podcast, AudioItem audioItem, StreamMetadata metadata)
    {
        podcast.showTrackInfo(audioItem, metadata);
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on.
    static void syncServicePlaylist(Podcast31724 podcast, Playlist newPlaylist)
    {
        // Nothing happens unless the service is bound and a new playlist is given.
        if (podcast.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = podcast.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.emptyPlaylist();
                // When the service's playlist differs from the activity's, the new one must
                // describe the same playlist or it is not handed to the service at all.
                if (!servicePlaylist.isEqualTo((Object) podcast.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the item is looked up in the new list, first as an item
                    // and then by uri, and -1 results when the service has no current item.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), podcast.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = podcast.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid in the new list leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state whenever the service had a
                // playlist, so rows show the live state.
                newPlaylist.state = podcast.audioService.getState();
            }
            podcast.audioService.setPlaylist(newPlaylist);
            podcast.audioService.playerType = PLAYER_TYPE_AUDIO;
        }
    }

    /**
     * Moves the playlist's current index, then needs both an adapter item and a bound service to
     * play; otherwise only the index changes. It hands the playlist to the service with caching on
     * and sends a play intent. When the cache service holds a saved position of 0 or more it is
     * sent as SEEK_TO, so playback resumes where it stopped; -1 sends none.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        else
        {
            audioItem = null;
        }
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_AUDIO;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            if (audioCacheService != null)
            {
                int position = audioCacheService.getProgress(audioItem.uri);
                if (position >= 0)
                {
                    intent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Clearing the cached view makes the next setStatusText look it up again.
            trackTitleView = null;
            // When no binding exists yet, the play intent itself is used to bind, and the starting
            // flag keeps onStart from binding a second time.
            if (!audioServiceBound)
            {
                audioServiceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds "title (album, artist, date) uri" from the parts that are present, then wraps it in
     * the listening_to string. For example title "Ep 1" with only artist "Ann" gives "Ep 1 (Ann)
     * ep1.mp3". Without a title the uri is used alone, and with neither, or a null item, an empty
     * string is wrapped.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            boolean hasAlbum, hasArtist, hasYear;

            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                hasYear = audioItem.date != null && audioItem.date.length() > 0;

                nowPlaying = audioItem.title;

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";
                    if (hasAlbum)
                    {
                        nowPlaying += audioItem.album;
                        if (hasArtist)
                        {
                            nowPlaying += (", " + audioItem.artist);
                        }
                        if (hasYear)
                        {
                            // The date string is parsed with DateParser and shown as an
                            // abbreviated date, appended after a comma.
                            Date date = DateParser.parse(audioItem.date);
                            nowPlaying += (", " + DateUtils.formatDateTime(Podcast31724.this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += audioItem.artist;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(audioItem.date);
                            nowPlaying += (", " + DateUtils.formatDateTime(Podcast31724.this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasYear)
                    {
                        // With neither album nor artist, the date stands alone inside the
                        // parentheses, with no comma in front.
                        Date date = DateParser.parse(audioItem.date);
                        nowPlaying += DateUtils.formatDateTime(Podcast31724.this,
                            date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    nowPlaying += ")";
                }

                // The title is non-empty on this path, so a space separates the text from the uri.
                if (nowPlaying.length() > 0)
                {
                    nowPlaying += " ";
                }

                nowPlaying += audioItem.uri;
            }
            else if (audioItem.uri == null || audioItem.uri.length() == 0)
            {
                nowPlaying = "";
            }
            else
            {
                nowPlaying = audioItem.uri;
            }
        }

        nowPlaying = Podcast31724.this.getString(R.string.listening_to,
            nowPlaying);
        return nowPlaying;
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and a ringtone target has a phone; each failed check shows
     * its own toast. Passing all of them starts SetRingtoneService with the item, the playlist
     * folder and the type, and that service reports back by broadcast.
     */
    private void saveTrackRingtone(int trackIndex, int ringtoneType)
    {
        AudioItem audioItem = null;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Podcast31724.this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a phone.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Podcast31724.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(Podcast31724.this, SetRingtoneService.class);
                            intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Podcast31724.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast31724.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Podcast31724.this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names for toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
        {
            name = getString(R.string.alarm_sound);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION:
        {
            name = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_RINGTONE:
        {
            name = getString(R.string.ringtone);
            break;
        }
        default:
        {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return name;
    }

    /**
     * "Podcast" lower-cased plus "_event" gives "podcast_event".
     */
    private static String getAnalyticsEvent()
    {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. First a playlist
     * built without loading those arrays, carrying folder, modes and detail class, is placed in
     * the manager's static slot. The intent names the four arrays, the target file and
     * save-after-expanding. The spinner starts now and stops when PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(PLAYLISTMANAGER_ACTION_EXPAND, null, getApplicationContext(), Podcast31724_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLISTS_ASSET_ROOT + "/" + ASSET_PLAYLIST_FILENAME;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast31724_Episode";
        // The slot is filled before startService, so the playlist is in place when the service
        // runs.
        Podcast31724_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31724_track_files);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31724_track_titles);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31724_track_descriptions);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31724_track_types);
        intent.putExtra(EXTRA_PLAYLIST_MGR_FILENAME, FILENAME_PLAYLIST);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the episode adapter on first call and otherwise swaps in the current playlist and
     * cache provider. It then restores the saved scroll. Auto-play runs only with both playlist
     * and service present; otherwise it stays pending for the audio connection. An explicit track
     * takes priority over autoPlayFirst. Either plays only when the service is stopped, or paused
     * on a different playlist, so a paused episode of this podcast is not replaced.
     */
    private void setupRecyclerAdapter()
    {
        // Without a list view there is nothing to attach, so auto-play state is left untouched.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, click listener and context-menu listener; the
            // cache service may still be null here and is set later by the cache connection.
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31724));
        }
        else
        {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheProvider(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            boolean playingThisPlaylist;
            if (autoPlayTrack >= 0)
            {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the requested track is tried only
                // once.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so autoPlayFirst is left as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Returns SEQUENTIAL, which every playlist built or loaded on this screen receives as its
     * shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the "listIndex" saved in this activity's private preferences, defaulting to the
     * top (0).
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, using 0 when no row is fully visible (NO_POSITION).
     * With a playlist it also stores the playback state name and current track. It runs on pause
     * and before a refresh replaces the list.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; receivers and the prev/next buttons use it to decide whether to talk to the
     * service.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);
    }

    /**
     * Before Android 6.0 the settings permission is granted at install, so it counts as allowed;
     * from 6.0 on it is asked of Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            canWrite = true;
        }
        else
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Starts a new reconciliation task; it is called after each service connects and when a
     * matching cache file finishes loading.
     */
    private void startCacheRefresh()
    {
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null)
        {
            cacheTask.execute();
        }
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE have no telephony and give false. A missing
     * TelephonyManager is treated as a phone, so the ringtone is not blocked.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            boolean phone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

            return phone;
        }
        else
        {
            return true;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean isMounted;

        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            isMounted = true;
        }
        else
        {
            isMounted = false;
        }
        return isMounted;
    }

    /**
     * Replaces the refresh icon with the progress layout when the menu item exists. Otherwise it
     * records the request so onCreateOptionsMenu can start the spinner once the item is created.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the spinner view if the item exists and always drops a deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * the playlist file; the PLAYLIST_SAVED answer has no handler here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(PLAYLISTMANAGER_ACTION_SAVE, null, this, Podcast31724_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_MGR_FILENAME, FILENAME_PLAYLIST);
        Podcast31724_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored. The detail screen receives the index as an extra and the
     * playlist through the manager's static slot, set before the start. CLEAR_TOP reuses an
     * episode screen already on the stack, and AdManager may show an interstitial before starting
     * it.
     */
    @Override
    public void onEpisodeClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        Intent intent = new Intent(Podcast31724.this, Podcast31724_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast31724_PlaylistManager.setLoadedPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds the row menu only for a valid index: group id carries the action, item id the track
     * index. Playback and cache entries need the cache service bound. Remote items that are not
     * local and not cached get download, stream and transport entries; local or cached items get
     * play, transport and delete entries. Share is added in both cases when enabled.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                // A null item still gets a menu, under the generic title.
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                if (audioItem != null && audioItem.isRemote() &&
                        !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri))
                {
                    if (downloadEnabled)
                    {
                        // Download entries are offered only when the item is not already queued,
                        // downloading, downloaded or playing; Download-and-play is also withheld
                        // while it streams.
                        CacheItem.Status status = audioCacheService.getStatus(audioItem.uri);
                        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING)
                        {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.Status.STREAMING)
                            {
                                menu.add(CONTEXT_MENU_GROUPID_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUPID_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(audioItem.uri) == CacheItem.Status.DOWNLOADING)
                    {
                        menu.add(CONTEXT_MENU_GROUPID_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.Status streamStatus = audioCacheService.getStatus(audioItem.uri);
                    if (streamStatus != CacheItem.Status.STREAMING && streamStatus != CacheItem.Status.DOWNLOADING
                            && streamStatus != CacheItem.Status.DOWNLOADED && streamStatus != CacheItem.Status.PLAYING)
                    {
                        menu.add(CONTEXT_MENU_GROUPID_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as playing only when the service holds this same playlist and
                    // this row is its current index.
                    boolean playingTrack = (audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) : false);
                    if (playingTrack)
                    {
                        if (audioService.isPlaying())
                        {
                            menu.add(CONTEXT_MENU_GROUPID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                    }
                    // Stop and Rewind need the track to be playing or paused, and Rewind also a
                    // position above zero. For other rows Rewind appears when the cache remembers
                    // progress above zero.
                    if (playingTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(CONTEXT_MENU_GROUPID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && (audioService.getCurrentPosition() > 0))
                        {
                            menu.add(CONTEXT_MENU_GROUPID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(CONTEXT_MENU_GROUPID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean playingTrack = (audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) : false);
                    // State is read from the playlist, which the service sync and the audio
                    // connection keep in step with the service.
                    AudioService.PlaybackState playbackState = playlist.state;

                    // Play is offered for every row except the current one while it is Playing.
                    // Pause appears while Playing or Preparing, and Stop unless Stopped.
                    if (!playingTrack || (playbackState != AudioService.PlaybackState.Playing))
                    {
                        menu.add(CONTEXT_MENU_GROUPID_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (playingTrack)
                    {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(CONTEXT_MENU_GROUPID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(CONTEXT_MENU_GROUPID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && (audioService.getCurrentPosition() > 0))
                        {
                            menu.add(CONTEXT_MENU_GROUPID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(CONTEXT_MENU_GROUPID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when a downloaded copy is in the cache.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri))
                    {
                        menu.add(CONTEXT_MENU_GROUPID_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_GROUPID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * On return from the settings screen the result code is not used; permission is checked again
     * instead. If now granted and a request is pending, the save is retried, which may still ask
     * for storage permission. Otherwise the pending request is dropped. super runs for every
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    saveRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play sends the playlist's current index, or 0 without a
     * playlist. Prev and next go through the service only when it plays this playlist. Otherwise
     * they move the playlist's own index and redraw the rows so the highlight follows, or toast
     * when there is no playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_AUDIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index travels in the intent because the service receives the same
                    // playlist object just before.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    // Only the analytics call here records anything; the two calls above return
                    // values that are not used.
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast31724");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * After the base class's delayed load, an ad is loaded again into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    { }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, then restores saved track-info and menu state. It reads the auto-play
     * track from the launching intent and chooses a playlist source. When the manager is idle,
     * expandable playlists are loaded through it and others are built at once from the four
     * resource arrays. When the manager is busy, its work is left running and only flags are set.
     * The load reply, or the service connection, later finishes setup.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31724_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes do not resize the list view
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppUtils.getThemeIndex(this);
        }

        boolean haveTrackInfo = false;
        if (state != null)
        {
            showingTrackInfo = state.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadPageHtml = state.getString("LastBad7Html");
            // A saved pending item means an info fetch was in flight when the state was saved;
            // haveTrackInfo then forces a fresh load below.
            pendingAudioItem = (AudioItem) state.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingAudioItem != null)
            {
                haveTrackInfo = true;
            }

            trackInfoTitle = state.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = state.getString("StatusText");
            // Restored text is shown at once so the title survives rotation.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = Podcast31724.this.getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Podcast31724_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31724_track_types, R.array.Podcast31724_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillisecs = PLAYLIST_MAX_AGE_MILLISECS;
                // An age limit of 0 is passed whenever a track-info dialog was open or a fetch was
                // pending.
                if ((showingTrackInfo || haveTrackInfo))
                {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLISTS_ASSET_ROOT + "/" + ASSET_PLAYLIST_FILENAME;
                builder = builder.loadFromResources(this, R.array.Podcast31724_track_files,
                        R.array.Podcast31724_track_titles,
                        R.array.Podcast31724_track_descriptions,
                        R.array.Podcast31724_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast31724_Episode";
                // Built at once from the resource arrays with the same folder, modes and detail
                // class that expandPlaylist seeds, so both paths give matching playlists.
                playlist = builder.build();

                // The adapter is set before the audio service connects, so auto-play here waits
                // for the connection.
                setupRecyclerAdapter();
            }
        }
        else
        {
            // On a fresh launch the flags are computed; on recreation the restored values are
            // kept.
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast31724_track_types,
                    R.array.Podcast31724_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner when an expansion started earlier is still running.
            if (Podcast31724_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once per id. The info dialog wraps the inflated track view, and
     * both OK and cancel clear showingTrackInfo so it is not filled again. The progress dialog is
     * indeterminate; cancelling it cancels the running fetch and removes the dialog, so the next
     * showDialog creates and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
            dialogbuilder = dialogbuilder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

            dialog = dialogbuilder.create();
            break;
        }

        case DIALOG_PROGRESS:
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task running, a cancel leaves the pending item and dialog as
                        // they are.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                } );

            dialog = progress;
            break;
        }

        default:
        {
            dialog = super.onCreateDialog(id);
            break;
        }
        }

        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. For track info it fills the sections from the
     * saved strings. For progress it starts the background fetch for pendingAudioItem, so showing
     * the progress dialog is what launches a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            // Skips filling when the dialog was reopened without a current result or before the
            // view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
                break;
            }

            TextView text;
            View heading;
            View line;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // An empty or null title falls back to the track_has_no_title text.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when its string is
            // non-empty and all set to GONE otherwise, so empty sections take no space.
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
                if (text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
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
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                if (text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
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
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                if (text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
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
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                if (text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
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
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted to run after layout; before then the new text has
                        // no measured height and the offset could not be reached.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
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
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
            break;
        }
        case DIALOG_PROGRESS:
        {
            // The pending item is read once; the later null checks in this case use this local.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // Live streams are queried with MediaCallbacks on the stream uri. When
                    // isNewBadPage gives false, the dialog goes straight to showTrackInfo with
                    // empty metadata.
                    if (isNewBadPage(audioItem.uri))
                    {
                        pendingAudioItem = audioItem;
                        StreamInfoCallbacks callbacks = new StreamInfoCallbacks(this, audioItem);
                        MediaCallbacks mediaListener = new MediaCallbacks(callbacks);
                        currentTask = mediaListener;
                        mediaListener.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingAudioItem = audioItem;
                    TrackInfoCallbacks callbacks = new TrackInfoCallbacks(this, audioItem);

                    // Assets are opened through the asset manager, other items are read from their
                    // uri by FileInfoTask; both report through TrackInfoCallbacks.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetListener = new AssetInfoTask(callbacks);
                        currentTask = assetListener;
                        try
                        {
                            String assetFilePath = audioItem.uri;
                            String audioFolder = playlist.folder;
                            // For example folder "Podcast31724/podcast_playlist_3" and uri
                            // "ep1.mp3" give "Podcast31724/podcast_playlist_3/ep1.mp3"; a null or
                            // empty folder uses the uri alone.
                            String fullpath = (audioFolder != null && !"".equals(audioFolder)
                                                    ? audioFolder + "/" + assetFilePath : assetFilePath);
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullpath);
                            assetListener.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            currentTask = null;
                            pendingAudioItem = null;
                            if (handler != null)
                            {
                                handler.post(new AssetErrorRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileListener = new FileInfoTask(callbacks);
                        currentTask = fileListener;
                        fileListener.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
            {
                // Reaching here without an item posts NoItemRunnable and logs an analytics error.
                if (handler != null)
                {
                    handler.post(new NoItemRunnable(this));
                }
                Analytics.sendCustomEvent(ANALYTICS_CATEGORY,
                    "Show Track Info",
                    "Error (AudioItem null)");
            }
            break;
        }
        default:
        {
            break;
        }
        }
    }

    /**
     * Shows Go-to-current-track only when the service plays this playlist and it has a current
     * index; supportInvalidateOptionsMenu calls after connecting or loading make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean gotCurrentTrack = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            if (playlist != null && audioService != null)
            {

                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrackIndex != -1)
                {
                    gotCurrentTrack = true;
                }
            }
            item.setVisible(gotCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the toolbar with its icon when shareVisible, otherwise removed. Refresh
     * is kept only for expandable playlists and its item is stored for the spinner, starting a
     * spinner deferred from before the menu existed. When Refresh is removed the stored item is
     * nulled, so spinner requests are deferred instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Dispatches the options menu; any item not marked handled is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        // Opens the detail screen at the service's current track of this playlist, or toasts
        // no_current_track; both outcomes count as handled.
        case R.id.goto_current_track:
        {
            boolean gotCurrentTrack = false;
            if (playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrackIndex != -1)
                {
                    gotCurrentTrack = true;

                    Intent intent = new Intent(this, Podcast31724_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast31724_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                }
            }
            if (!gotCurrentTrack)
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }

        case R.id.preferences:
        {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
        }

        // Scroll is saved first so the rebuilt list can return to the same row after
        // PLAYLIST_EXPANDED resets the adapter.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent(ANALYTICS_CATEGORY,
                "Refresh",
                "Podcast31724");

            Analytics.sendCustomEvent(ANALYTICS_CATEGORY,
                "Refresh",
                null);

            handled = true;
            break;

        // Repeat choices need a playlist and set the mode without a toast; without a playlist the
        // item falls through to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // With an active service, the text is its now-playing title, unless empty or the no_track
        // placeholder, followed by the current item's uri. Otherwise the playlist's current item
        // is described by getNowPlayingText, and the app name is the last fallback.
        case R.id.share:
        {
            String shareText = "";

            if (audioService != null && audioService.isActive())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null)
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1)
                {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to,
                    AppUtils.getAppName(this, themeIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }

        case R.id.shuffle_mode_on:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }

        // Stop counts as handled even without a service, so it never reaches the superclass.
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            break;
        }

        if (!handled)
        {
            handled = (super.onOptionsItemSelected(item));
        }

        return handled;
    }

    /**
     * The item id carries the track index, and an id of -1 goes to the superclass. Groups handled
     * here return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int trackIndex = itemId;
            int groupId = item.getGroupId();
            switch (groupId)
            {
            case CONTEXT_MENU_GROUPID_SET_RINGTONE:
            {
                // Write-settings permission is checked first and storage permission second, so the
                // flow can pass through the settings screen and then a runtime prompt.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUPID_SET_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUPID_SET_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveRingtoneWithPermission(REQUEST_SET_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUPID_SHARE:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            // Shares the description of the chosen row, not of the track that is
                            // playing.
                            String shareText = getNowPlayingText(audioItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Stream and Play both go through playTrack, which enables caching and resumes from
            // any saved position.
            case CONTEXT_MENU_GROUPID_STREAM:
            case CONTEXT_MENU_GROUPID_PLAY:
                playTrack(trackIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                Analytics.trackEvent(ANALYTICS_CATEGORY,
                    "Play",
                    "Podcast31724");
                break;

            case CONTEXT_MENU_GROUPID_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Only remote, non-live items are downloaded; other items fall through
                        // silently.
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // A fresh id gives a distinct PendingIntent, so downloads started
                            // close together do not share one play intent.
                            int replyId = IdGenerator.nextId();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, replyId);
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // A bound cache service is called directly. Otherwise the
                                    // DOWNLOAD intent carries the same uri, autoplay flag and play
                                    // PendingIntent to the service as extras.
                                    audioCacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent(AUDIOCACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
                                    intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();

                                Analytics.trackEvent(ANALYTICS_CATEGORY,
                                    "Play",
                                    "Podcast31724");
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUPID_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false);
                            }
                            else
                            {
                                Intent intent = new Intent(AUDIOCACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUPID_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Pause and Stop act only when this row is the service's current track in this
            // playlist, so an entry left from an older menu cannot stop a different track.
            case CONTEXT_MENU_GROUPID_PAUSE:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUPID_STOP:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track, Rewind seeks the player to 0 and also resets the saved
            // progress. For any other row it resets only the saved progress. Rows are redrawn only
            // when something changed.
            case CONTEXT_MENU_GROUPID_REWIND:
            {
                boolean dataChanged = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        dataChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        dataChanged = true;
                    }

                    if (dataChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // A bound cache service deletes directly; otherwise the uri goes to the service in a
            // DELETE intent.
            case CONTEXT_MENU_GROUPID_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(AUDIOCACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case CONTEXT_MENU_GROUPID_GET_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * One permission is requested, so the first result decides; an empty array, as on an
     * interrupted request, counts as denied. The save uses the stored track index. The pending
     * state is cleared afterwards for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                saveTrackRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                saveTrackRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                saveTrackRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On connect, the bound service is taken from the binder. A service with no or an empty
     * playlist gets this one; one holding the same playlist lends its object, so index and state
     * are shared. A cache refresh starts and pending auto-play is consumed, then the menu is
     * rebuilt for Go-to-current-track.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder audioServiceBinder)
        {
            audioService = (AudioService) ((ServiceBinder) audioServiceBinder).serviceReference.get();
            audioServiceBound = true;
            isDebugEnabled();

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_AUDIO;
                    audioService.setUseCache(isCacheEnabled());
                }
                else
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // From here the activity and the service hold the same playlist object,
                        // and the adapter is switched to it too.
                        playlist = currentPlaylist;
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setUseCache(isCacheEnabled());
                        isCacheEnabled();
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                isCacheEnabled();

                startCacheRefresh();

                // An explicit track plays only if the service is stopped or paused on another
                // playlist; autoPlayFirst plays track 0 without that check.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the service reference itself stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the normal cache file and this podcast's file is
     * merged in. Caching is switched on in the audio service when it plays this playlist. The
     * adapter gets the cache as its status source, and a reconciliation starts. On disconnect the
     * adapter loses the cache provider.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile(CACHE_FILENAME_NORMAL);
            audioCacheService.loadAndMerge(FILENAME_CACHE);
            isCacheEnabled();

            if (audioService != null)
            {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setUseCache(true);
                }
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheProvider(audioCacheService);
            }

            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            cachedItems = null;
            isCacheEnabled();
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheProvider((AudioCacheOperations) null);
            }
        }
    };

    // Brings the cache status of every playlist track in line with the files and the player.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        // Taken when the task is made, so onStop clearing the activity's field does not reach the
        // loop; it shadows that field for this task.
        private final AudioCacheService audioCacheService = Podcast31724.this.audioCacheService;

        public CacheRefreshTask()
        { }

        /**
         * True only with a cache service, a non-empty name, and an existing file at the path the
         * service gives for that name.
         */
        private boolean cachedFileExists(String fileName)
        {
            return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
        }

        /**
         * Walks every track and brings its cache entry in line with the files on disk and the
         * player, returning true if any entry was changed. Finished entries lose the flag unless
         * canUseCache holds and the file exists. Unfinished DOWNLOADED entries become finished
         * when both hold, or are reset to NONE.
         */
        @Override
        protected Boolean doInBackground(Void... parms)
        {
            boolean changed = false;

            if (playlist != null && audioCacheService != null)
            {
                boolean downloadOnWifi = NetworkChecker.canUseCache();
                boolean onWifi = NetworkChecker.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, trackPlaying is false, and the
                    // current-track updates below require it as well.
                    AudioItem currentPlayingTrack = (trackPlaying ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends it between tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String audioFilename = audioItem.uri;
                            boolean currentTrack = audioItem.isSameItem(currentPlayingTrack);
                            if (audioCacheService.hasItem(audioFilename))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioFilename);
                                if (cacheItem.finished)
                                {
                                    if (!(downloadOnWifi && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setFinished(audioFilename, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        if (downloadOnWifi && cachedFileExists(cacheItem.fileName))
                                        {
                                            audioCacheService.setFinished(audioFilename, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(audioFilename, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // A queued entry starts downloading when isDownloadAllowed holds
                                // and the item is remote and not a live stream. A PLAYING or
                                // STREAMING entry that is not the service's current track becomes
                                // STOPPED.
                                if (onWifi && status == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                {
                                    if (!trackPlaying || !currentTrack)
                                    {
                                        audioCacheService.setStatus(audioFilename, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry then mirrors the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged when stopped.
                            if (trackPlaying && currentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    CacheItem.Status status;
                                    if (audioService.isStreaming())
                                    {
                                        status = CacheItem.Status.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                    audioCacheService.setStatus(audioFilename, status);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(audioFilename, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; play-related statuses are
                    // left as they are.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String audioFilename = audioItem.uri;
                            if (audioCacheService.hasItem(audioFilename))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioFilename);
                                if (cacheItem.finished)
                                {
                                    if (!(downloadOnWifi && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setFinished(audioFilename, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        if (downloadOnWifi && cachedFileExists(cacheItem.fileName))
                                        {
                                            audioCacheService.setFinished(audioFilename, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(audioFilename, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        /**
         * The rows are redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled())
            {
                if (result && recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        { }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Reads the default play mode. It then binds the audio service with a START action, and starts
     * and binds the cache service, the start keeping it running after this screen unbinds. When
     * the cache is already bound, its files are reloaded instead. Each of the four local receivers
     * is registered only if not already registered, matching what onStop removes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceStarting)
        {
            audioServiceStarting = true;
            Intent intent = new Intent("socrates.quotes.dubapps.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarting)
        {
            audioCacheStarting = true;
            Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setCurrentFile(CACHE_FILENAME_NORMAL);
                audioCacheService.loadAndMerge(FILENAME_CACHE);
            }
        }

        if (audioCacheReceiver == null)
        {

            IntentFilter intentFilter = new IntentFilter(
                "socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
            intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
            intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null)
        {

            IntentFilter intentFilter = new IntentFilter(
                "socrates.quotes.dubapps.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("socrates.quotes.dubapps.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the refresh task. It unbinds both services, detaching the adapter's cache provider, and
     * requests a cache save. It unregisters all four receivers and drops view references, so no
     * callback writes to a stopped screen.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Podcast31724_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound || audioServiceStarting)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheProvider((AudioCacheOperations) null);
        }

        // The save is requested before the field is cleared below, so it receives the bound
        // instance, if there is one.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarting)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCacheService = null;
        }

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

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and drops the pending item so nothing resumes on a destroyed
     * screen.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Scroll position and player state are saved here, so they survive even when the activity is
     * killed without stopping normally.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * For expandable playlists, ads are reset and the manager's status decides what runs: EXPANDED
     * starts a new expansion, SAVED reloads with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            LoadStatus status = Podcast31724_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == LoadStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The pending item is written only when set. While
     * the info dialog shows, its live scroll offset is captured so the restored dialog opens at
     * the same place.
     */
    @Override
    public void onSaveInstanceState(final Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingAudioItem != null)
        {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingAudioItem);
        }

        state.putString("LastBad7Html", lastBadPageHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. A state change redraws the
     * rows. A position change moves the seek bar and time text. An error replaces the status text
     * when a message is present.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("socrates.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in milliseconds and is formatted with
                    // Formatter.formatMillis, both on the bar and in the time text.
                    int position = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrentText(Formatter.formatMillis(position));
                }
                else
                {
                    isDebugEnabled();
                }
            }
            else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
            }
            else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
            { }
            else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Each tick applies the current flag and then flips it, so the time text alternates between
     * visible and hidden. For example, with the flag false the view is hidden and the next tick
     * shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (timeCurrentVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeCurrentVisible = !timeCurrentVisible;
            }
        }
    });

    /**
     * Status changes redraw the rows. A DELETED broadcast toasts only for a uri in this playlist.
     * LOADED starts a reconciliation and redraw only for the two cache files this screen uses.
     * Errors toast non-empty messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
            String action = intent.getAction();
            if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(url);
                    }
                }

            }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action))
            {
                String audioFilename = intent.getStringExtra(EXTRA_FROM_URI);
                if (audioFilename != null && audioFilename.length() > 0)
                {

                    if (playlist != null)
                    {
                        if (playlist.indexOfUri(audioFilename) != -1)
                        {
                            Toast.makeText(Podcast31724.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(CACHE_FILENAME_NORMAL) || (filename.equals(FILENAME_CACHE)))
                    {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
            { }
            else if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action))
            {

                final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast31724.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Copies the service's position to the seek bar and time text. A -1 position shows "0:00". It
     * re-posts itself one second (1000 ms) later only while the service is playing, so updates
     * stop once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrentText(Formatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    isDebugEnabled();
                }
            }
        }
    };

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's playlist with
     * repeat OFF and the shuffle mode from getShuffleMode. They sync it with the service, rebuild
     * the adapter, and hand it to the service when the service was playing the old one. NOT_LOADED
     * falls back to expanding, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean playingThisPlaylist;
            if ("socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked against the old playlist before it is replaced; a service with no
                // playlist also counts, so it receives the new one.
                playingThisPlaylist = (audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Podcast31724_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast31724.this, playlist);
                    setupRecyclerAdapter();
                    // Only a loaded playlist is saved here; the expansion path asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                    }
                    isPlaylistDebugEnabled();
                    isDebugEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                playingThisPlaylist = (audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Podcast31724_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast31724.this, playlist);
                    setupRecyclerAdapter();
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            { }
            else if ("socrates.quotes.dubapps.Podcast31724.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("socrates.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status string must match a LoadStatus constant name, or valueOf throws
                    // IllegalArgumentException.
                    LoadStatus status = LoadStatus.valueOf(statusString);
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
     * Receives the ringtone service's success and error broadcasts, and neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action))
            { }
            else if ("socrates.quotes.dubapps.SetRingtoneService.ERROR".equals(action))
            { }

        }
    }
}
