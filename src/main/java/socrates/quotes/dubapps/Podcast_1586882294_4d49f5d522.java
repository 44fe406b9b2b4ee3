/*
 * Lists podcast episodes, plays them through a bound audio service and tracks their downloads
 * through a bound audio cache service, driven from the list, the player buttons and the menus. The
 * playlist is either built straight from resource arrays in onCreate or obtained from a
 * playlist-manager service that loads, expands or saves it and reports back with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers four local
 * receivers, and onStop undoes each of them, so service fields may be null between those calls and
 * every use checks for that. CacheSyncTask walks the playlist in the background to bring each
 * cache entry's status in line with the files on disk and with what the audio service is playing,
 * then redraws the list. Track info uses two managed dialogs: a progress dialog whose preparation
 * starts a metadata loader, and a result dialog filled from the trackInfo fields, which are saved
 * with the instance state so the dialog survives rotation.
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
 * Acts as click listener for the player buttons and as the episode adapter's click and
 * context-menu callback, so the adapter calls back into onEpisodeClick and
 * onCreateEpisodeContextMenu with a row position.
 */
public class Podcast_1586882294_4d49f5d522
        extends AndromoActivity
        implements View.OnClickListener,
            EpisodeAdapter.EpisodeClickListener,
            EpisodeAdapter.EpisodeContextListener
{
    // Context menu groups:
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_AUDIO_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    /**
     * Each context-menu entry carries one of these values as its group id and the track position
     * as its item id; onContextItemSelected dispatches on the group alone, so every value here has
     * to stay distinct from the others.
     */
    private static final int MENU_GROUP_AUDIO_DOWNLOAD_FIRST = 11;
    private static final int MENU_GROUP_AUDIO_DOWNLOAD = 12;
    private static final int MENU_GROUP_AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_AUDIO_STREAM = 14;
    private static final int MENU_GROUP_AUDIO_PLAY = 15;
    private static final int MENU_GROUP_AUDIO_PAUSE = 16;
    private static final int MENU_GROUP_AUDIO_STOP = 17;
    private static final int MENU_GROUP_AUDIO_REWIND = 18;
    private static final int MENU_GROUP_AUDIO_DELETE = 19;

    /**
     * Gates the download and download-and-play entries in the episode context menu; being static,
     * it is shared by every instance of this screen.
     */
    private static boolean downloadAllowed;

    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart
     * does not bind a second time and onStop still unbinds; audioService itself is set from the
     * binder in audioConnection and cleared in onDestroy.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Same in-progress and bound pair as for the audio service; onStop clears cacheService when it
     * unbinds, so code reached from callbacks must check it for null.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so the null check is what keeps a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * The layout manager is kept so savePlaybackState can read the first fully visible row and
     * restoreListPosition can scroll back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. When the audio service already holds the same playlist,
     * audioConnection replaces this with the service's instance, so index and state changes the
     * service makes show up here without copying.
     */
    private Playlist playlist;
    private AudioCacheOperations cacheSnapshot;

    /**
     * Created once by setRepeatMode and reused, so quick successive mode changes update one toast
     * rather than queue several.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;

    /**
     * Both views are looked up lazily on first use; playTrack and onStop set titleView back to
     * null so the next status update finds the view again.
     */
    private TextView titleView;
    private TextView currentTimeView;

    /**
     * Each flag gates one context-menu action in onContextItemSelected (ringtone, notification
     * sound, alarm sound, sharing); showShareItem only decides whether the toolbar menu keeps its
     * share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean showShareItem = false;
    /**
     * The last status or error put in the title view, kept so onSaveInstanceState can store it and
     * onCreate can show it again after a configuration change.
     */
    private String statusText;

    /**
     * Shared by all instances; isParentReachable asks it whether the up-navigation target can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // For ringtone-setting services:
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // For track info:
    private View trackInfoView;
    /**
     * Contents of the track-info dialog: showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across a configuration change, and onPrepareDialog reads them, so the
     * dialog can be rebuilt after rotation without loading the info again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before the progress dialog is shown,
     * because onPrepareDialog reads it to choose a loader; it is cleared when the load ends, fails
     * or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running loader; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoLoadTask infoTask;
    /**
     * Written by onLoadedBadHtml and read by isDifferentFromLastBad; volatile makes a write from
     * another thread visible to the reader. A live stream whose uri equals it skips the metadata
     * loader.
     */
    volatile String lastBadHtml;
    /**
     * True while the result dialog is up. onPrepareDialog fills the dialog only while it is set,
     * and onCreate uses a restored true value to load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource track list needs the playlist manager to expand it; onStop saves the
     * playlist and onRestart reloads it only in that case.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retained;

    /**
     * refreshItem is null until the options menu exists; progressPending records that a refresh
     * began before then, so onCreateOptionsMenu can put up the spinner once the item is there.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean progressPending;

    private boolean titleVisible = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it from loader
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible; titleVisible holds the
     * visibility to apply on the next tick.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((titleVisible ? View.VISIBLE : View.INVISIBLE));
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Shows the service's position on the seek bar and time label, then reposts itself one second
     * later only while the service is playing, so the chain ends on its own once playback pauses
     * or stops. A position of -1 resets the label to 0:00.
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
                        setCurrentTimeText(Formatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Podcast_1586882294_4d49f5d522.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private int toolbarColor;
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none; whichever of
     * onServiceConnected and setupRecyclerAdapter sees it first with a bound service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 until onCreate reads the theme index; the share code uses it to look up the app name for
     * its fallback text.
     */
    int themeId = -1;

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0 the platform returns an
     * existing PendingIntent whose request code and intent match (extras are not compared) and
     * keeps its old extras, so callers pass a fresh request code from IdGenerator to get one that
     * carries this track.
     */
    static PendingIntent buildServicePendingIntent(Context context, Playlist playlist, int trackIndex, String audioTitle, int requestCode)
    {
        Intent audioIntent = buildPlayIntent(context, playlist, trackIndex, audioTitle);
        return PendingIntent.getService(context, requestCode, audioIntent, 0);
    }

    /**
     * Builds a PLAY intent for the audio service with the track index, player type 2, the playlist
     * id when there is a playlist, the playlist manager's action prefix and the title when it is
     * non-empty. It also nests a PendingIntent for the manager's load action on the saved playlist
     * file, so the service holds a way to ask for that file to be loaded again.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String audioTitle)
    {
        Intent intent = new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586882294_4d49f5d522_PlaylistManager.getActionPrefix());
        if ((audioTitle != null) && (!audioTitle.isEmpty()))
        {
            intent.putExtra("socrates.quotes.dubapps.extra.TITLE", audioTitle);
        }

        Intent sendIntent = Podcast_1586882294_4d49f5d522_PlaylistManager.createLoadIntent(context, "Podcast_1586882294_4d49f5d522_playlist.json");
        // A new request code from IdGenerator keeps this load PendingIntent from matching, and
        // reusing, one made earlier.
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), sendIntent, 0);
        intent.putExtra("socrates.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri" inside the listening_to
     * string. A missing part is dropped together with its comma, and the parentheses appear only
     * when at least one of artist, album and date is present. Example: title "Ep1", album "Talks",
     * no artist or date, uri u gives "Ep1 (Talks) u". With no title the text is just the uri, and
     * for a null item an empty string goes into the template.
     */
    private String describeItem(AudioItem item)
    {
        String item_title = "";
        if (item != null)
        {
            item_title = item.title;
            if ((item_title != null) && (item_title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear)
                {
                    item_title += " (";
                    if (hasArtist)
                    {
                        item_title += artist;
                        if (hasAlbum)
                        {
                            item_title += ", " + album;
                        }
                        if (hasYear)
                        {
                            Date parsedDate = DateParser.parse(year);
                            // The date string is parsed by DateParser and formatted as a date
                            // only, with month and weekday names abbreviated for the device
                            // locale.
                            item_title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        item_title += album;
                        if (hasYear)
                        {
                            Date parsedDate = DateParser.parse(year);
                            item_title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date parsedDate = DateParser.parse(year);
                        item_title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    item_title += ")";
                }

                // item_title began as the non-empty title, so this test always passes and exactly
                // one space separates the text from the uri.
                if (item_title.length() > 0)
                {
                    item_title += " ";
                }

                item_title += item.uri;
            }
            else
            {
                // Without a title the text is the uri alone, or empty when the uri is null or
                // empty.
                item_title = "";
                String descriptor = item.uri;
                if ((descriptor != null) && (descriptor.length() > 0))
                {
                    item_title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, item_title);
    }

    /**
     * Finishes a storage permission request started by setSoundWithPermission. Codes 1, 2 and 3
     * map to ringtone, notification and alarm, and the sound is set only when the first result is
     * a grant; an empty result array, which the platform delivers when a request is interrupted,
     * counts as a refusal. The pending code and track are cleared on every path, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the track as a system sound once write access to external storage is held. The code and
     * track are stored first, because the permission dialog answers later through
     * onRequestPermissionsResult, which reads pendingTrackIndex. When the platform asks for a
     * rationale, the request is made only after the user presses OK; the other button and cancel
     * clear the pending state.
     */
    private void setSoundWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Runs after the dialog closes, so it takes the code from the
                                // stored field.
                                ActivityCompat.requestPermissions(Podcast_1586882294_4d49f5d522.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission is already held, so the sound is set at once and the pending state is
            // cleared here, since no permission callback will follow.
            switch (requestCode)
            {
                case 1:
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAgeMillis passed
     * as an extra. The manager runs as a service, so nothing is loaded when this returns;
     * PlaylistManagerReceiver takes the playlist from the manager when the LOADED broadcast
     * arrives.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.action.LOAD", null, this, Podcast_1586882294_4d49f5d522_PlaylistManager.class);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586882294_4d49f5d522_playlist.json");
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both OK and Cancel, so callers tell them apart by the which argument and
     * only BUTTON_POSITIVE goes on. The cancel listener covers dismissal by back press or a touch
     * outside, which fires no button.
     */
    private void showRationaleDialog(String rationale, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when the service and the playlist both exist and the service holds the same
     * playlist by isSamePlaylist; the receivers and the prev and next buttons use it to decide
     * whether service events and commands concern this list.
     */
    private boolean isPlayingHere()
    {
        boolean playingHere = false;
        if ((audioService != null) && (playlist != null))
        {
            playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playingHere;
    }

    /**
     * A null value counts as not different, so a null uri is handled like a known bad one.
     * Otherwise it is plain string equality with lastBadHtml, which is null until a bad result is
     * recorded, so any non-null uri counts as different then.
     */
    private boolean isDifferentFromLastBad(String current)
    {
        boolean different = (current != null);

        if (different)
        {
            different = !(current.equals(lastBadHtml));
        }

        return different;
    }

    /**
     * The view is found on first use and cached; while the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the type name and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Clears the loading state at once, then posts the dialog work to the handler so that callers
     * on another thread still touch views only on the main thread. The posted code removes the
     * progress dialog, builds the title and, for real stream metadata, a block of server status
     * lines, stores them in the trackInfo fields and shows the result dialog, which
     * onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        pendingInfoItem = null;
        infoTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Podcast_1586882294_4d49f5d522.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String title = "";

                    // StreamMetadata.empty() is compared by identity; it marks a lookup that
                    // yielded no metadata, so only a real result gets the status block.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String shoutcast = "";
                        if (metadata.getSongTitle().length() > 0)
                        {
                            // A non-empty song title goes below the item title after a blank line,
                            // giving for example "Show", an empty line, then "Song".
                            title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            title = item.title;
                        }

                        // A non-zero status counts as online. Every status line ends with the line
                        // separator except the bitrate line.
                        shoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    else
                    {
                        title = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = title;
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those rows and shows only title, server status and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top; only a restore after rotation brings back a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label records whether the item's uri differs from the last bad
                    // result; it is sent after the dialog is shown.
                    Analytics.sendCustomEvent("Podcast", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends a track-info lookup: no task or item is pending any more.
     */
    void clearLoadingState()
    {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The track-info dialog fills itself in onPrepareDialog; a new fill starts at the top.
     */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The options menu follows the dialog state.
     */
    void prepareTrackInfoDialog()
    {
        supportInvalidateOptionsMenu();
    }

    /**
     * Before API 23 no runtime write-settings grant exists, so this reports true; from API 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            write = Settings.System.canWrite(this);
        }
        return write;
    }

    /**
     * Stores the pending sound type and track, explains the need and, on OK, opens the system
     * screen where the user grants write-settings to this package. The answer arrives in
     * onActivityResult under request code 50, which checks the grant again and goes on with
     * setSoundWithPermission. Any other button or a cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:socrates.quotes.dubapps"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only the mounted read-write state passes; media mounted read-only does not.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * telephony service also counts as a phone, which lets the ringtone path go ahead.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int stringId = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringId);
    }

    /**
     * The text is stored even when no view is found, so onSaveInstanceState keeps it.
     */
    private void setStatusText(String status)
    {
        statusText = status;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(status);
        }
    }

    /**
     * Moves the playlist's current index, then, when the adapter has an item there and the service
     * is bound, hands the playlist to the service with caching on and sends a PLAY command for
     * that index. The service is also bound with the same intent if it is not bound yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", index);
            if (cacheService != null)
            {
                // A saved progress of 0 or more becomes the seek position, so the track resumes
                // where it was left; a negative value means there is none.
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0)
                {
                    serviceIntent.putExtra("socrates.quotes.dubapps.extra.SEEK_TO", progress);
                }
            }

            startService(serviceIntent);
            // Dropping the cached title view makes the next status update look it up again.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index and item, not a
     * live stream. Ringtones also need a phone (see isPhoneDevice), while notification and alarm
     * sounds do not. The work itself goes to SetRingtoneService with the item, the playlist folder
     * and the type; each failed check ends in a long toast giving the reason.
     */
    private void setAsSystemSound(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selected = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    selected = playlist.getItem(trackIndex);
                }

                if (selected != null)
                {
                    if (selected.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneDevice() || (soundType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // The item and folder travel as extras, so the service can find the audio
                        // file without access to this playlist object.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the playlist when they exist and stores its enum name
     * under REPEAT_MODE in the shared preferences file, so the choice is kept even when neither is
     * present. commit writes to disk before returning, on the calling thread. A null or empty
     * toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());

                // Commit the edits!
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            if ((toastText != null) && (toastText.length() > 0))
            {
                // The toast is made once with empty text and then updated with setText, so showing
                // it again replaces the earlier message.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it is in it.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service and a new playlist. When the service holds a
        // playlist that differs from this activity's list but is the same playlist as the new one,
        // the track the service is playing is located in the new list, and a found index becomes
        // its current index.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.emptyPlaylist();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The service is on an unrelated playlist, so it is left untouched and does
                    // not receive the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the item is looked up in the new list by item, then by
                    // uri. Example: service index 4 but the playing item now at 2 in the new list
                    // gives 2; an item found by neither gives -1 and no index is set.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if ((playingIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            playingIndex = newPlaylist.indexOfItem(playingItem);
                            if (playingIndex == -1)
                            {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playingIndex))
                    {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The playback state is copied from the service whenever it holds any playlist,
                // including when the index search was skipped.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The player buttons send command intents to the audio service through startService rather
     * than calling it directly. Play hands over this playlist and starts at its current index, or
     * 0 without a playlist. Prev and next go to the service only when it is playing this playlist;
     * otherwise they just move the local current index and redraw the list.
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
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is passed on as the playlist reports it, -1 included.
                    int startingTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", startingTrack);
                    serviceIntent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1586882294_4d49f5d522");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on another playlist, prev only moves the highlighted track
                // here and leaves playback alone.
                if (isPlayingHere())
                {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                if (isPlayingHere())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                String toastText = null;
                Playlist.ShuffleMode checkMode = getPlaylistOrder();
                if (checkMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode checkMode = Playlist.RepeatMode.OFF;
                switch (checkMode)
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
     * Inflates the menu and keeps or removes the share and refresh items by flag. A kept refresh
     * item is stored so showRefreshAction can put a progress view on it, and a refresh that began
     * before the menu existed is shown now. The last call goes to a base-class overload that takes
     * the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareItem)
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

        // needRefreshAction is true only for an expandable playlist, since a fixed resource list
        // has nothing to refresh.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshAction();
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
     * Each handled case sets handled so the superclass does not also act on the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Opens the episode screen for the current track only when the service holds this
            // playlist and a track is current; the playlist is passed to the manager with
            // setCurrentPlaylist before the screen starts. Otherwise a toast says there is no
            // current track, and the item still counts as handled.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null))
                {
                    boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playingTrack = playlist.getCurrentIndex();
                    if (playingHere && (playingTrack != -1))
                    {
                        Intent intent = new Intent(this, Podcast_1586882294_4d49f5d522_Episode.class);
                        // CLEAR_TOP brings an episode screen already in the task to the front and
                        // closes the screens above it, rather than stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playingTrack);
                        Podcast_1586882294_4d49f5d522_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }

                break;

            // The text comes from the service's now-playing text and current item uri while the
            // service is active, otherwise from the selected track through describeItem. The
            // no_track placeholder is never shared as a title.
            case R.id.share:
            {
                String shareText = "";
                if ((audioService != null) && (audioService.isActive()))
                {
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0) && (!itemTitle.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += activeItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem selected = playlist.getCurrentItem();
                    shareText = describeItem(selected);
                }

                // Example: nothing active and no current track gives the listening_to string with
                // the app name.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            }

            case R.id.preferences:
            {
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;
            }

            // The list position and player state are saved first, then the manager rebuilds the
            // playlist from resources; the list changes when the EXPANDED broadcast arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586882294_4d49f5d522");
                Analytics.sendCustomEvent("Podcast", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Counts as handled even without a bound service, so the press never reaches the
            // superclass.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    handled = true;
                }
                else
                {
                    handled = true;
                }
                break;

        }

        // Items not marked handled fall through to the superclass.
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Sets the manager's current playlist to one built here with only the folder, manual source,
     * track order, repeat off and episode screen class, then starts the manager's EXPAND action
     * with the four resource array ids and the file name. SAVE_AFTER_EXPANDING asks the manager to
     * write the result to that file.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586882294_4d49f5d522_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1586882294_4d49f5d522/podcast_playlist_4";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522_Episode";
        Playlist currentPlaylist = builder.build();
        Podcast_1586882294_4d49f5d522_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586882294_4d49f5d522_track_files);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586882294_4d49f5d522_track_titles);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586882294_4d49f5d522_track_descriptions);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586882294_4d49f5d522_track_types);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586882294_4d49f5d522_playlist.json");
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until the EXPANDED broadcast, or an ERROR with status ERROR_EXPANDING,
        // calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Replaces the refresh item with a progress view; until the menu exists, progressPending is
     * set instead, and onCreateOptionsMenu calls this again once refreshItem is set.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            pending = false;
        }
        else
        {
            // The menu isn't ready yet; show the progress once it is.
            pending = true;
        }

        progressPending = pending;
    }

    /**
     * Removing the action view brings the normal refresh icon back; the pending flag is cleared
     * either way, so a later menu build does not show a stale spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Creates the episode adapter on the first call and afterwards only gives it the current
     * playlist and, when bound, the cache service, so the same adapter serves every reload. It
     * then scrolls to the saved row and handles a pending autoplay request.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter takes cacheService as it is now, possibly null; cacheConnection hands it the
        // service once bound.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1586882294_4d49f5d522));
        }
        else
        {
            EpisodeAdapter episodeAdapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (episodeAdapter != null)
            {
                episodeAdapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    episodeAdapter.setCacheProvider(cacheService);
                }
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // A launch track is played only when the service is stopped, or paused on another
            // playlist, so a session already playing is not cut off; the request is used up either
            // way.
            if (autoPlayTrack >= 0)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!playlistActive)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!playlistActive)))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. State
     * changes redraw the list, position changes move the seek bar and time label, and errors show
     * their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The check comes before the action test, so broadcasts about another screen's
            // playlist never reach the list.
            if (!isPlayingHere())
            {
                return;
            }

            if ("socrates.quotes.dubapps.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("socrates.quotes.dubapps.extra.STATE");
                intent.getIntExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 0);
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
                    int position = intent.getIntExtra("socrates.quotes.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(Formatter.formatMillis(position));
                }
            }
            else if ("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Don't need to do anything here by default.
            }
            else if ("socrates.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
            {
                // Don't need to do anything here by default.
            }
            else if ("socrates.quotes.dubapps.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Takes the service from the binder, then gives the playlist to a service that has none, or
     * switches this activity to the service's own instance when both describe the same playlist; a
     * service on another playlist is left as it is. It then starts a cache sync and handles
     * pending autoplay, and rebuilds the menu so the go-to-current item matches the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply takes this list.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                else
                {
                    // Sharing one instance means the service's index and state changes show up
                    // here at once; the adapter is switched to the same instance.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (episodeAdapter != null)
                        {
                            episodeAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                cacheTask = new CacheSyncTask();
                if (cacheTask != null)
                {
                    cacheTask.execute();
                }

                // Autoplay uses the same rule as setupRecyclerAdapter: play only if the service is
                // stopped, or paused on another playlist.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist()))))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false; // make sure we don't also autoplay the first song
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag drops here; audioService keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Status changes redraw the list, a deleted file for a track in this playlist shows a toast,
     * and an error with a message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if (("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                String audioUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(audioUri);
                    }
                }
            }
            else
            if ("socrates.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action))
            {
                String audioUri = intent.getStringExtra("socrates.quotes.dubapps.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0))
                {
                    if ((playlist != null) && (playlist.indexOfUri(audioUri) != -1))
                    {
                        Toast.makeText(Podcast_1586882294_4d49f5d522.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if ("socrates.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("socrates.quotes.dubapps.extra.FILENAME");
                // Only a load of audio_cache.dat or this podcast's own cache file triggers a fresh
                // status sync and a redraw; other loaded files are ignored.
                if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast_1586882294_4d49f5d522_cache.dat"))))
                {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                    {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else
            if ("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Left blank for you to put your own code here.
            }
            else
            if ("socrates.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0))
                {
                    Toast.makeText(Podcast_1586882294_4d49f5d522.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * On connect it makes audio_cache.dat the current file and merges in this podcast's own cache
     * file, enables cache use when the service is playing this playlist, gives the adapter the
     * cache so rows can show download state, and starts a status sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The same file setup runs in onStart when the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1586882294_4d49f5d522_cache.dat");

            if ((audioService != null) && (playlist != null))
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setUseCache(true);
                }
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheProvider(cacheService);
            }

            cacheTask = new CacheSyncTask();
            if (cacheTask != null)
            {
                cacheTask.execute();
            }
        }

        // The adapter loses its cache provider so rows stop asking a service that is gone; the
        // cache service field itself is left for onStop to clear.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSnapshot = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheProvider((AudioCacheOperations) null);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Left blank for you to put your own code here.
            }
            else
            if ("socrates.quotes.dubapps.SetRingtoneService.ERROR".equals(action))
            {
                // Left blank for you to put your own code here.
            }
        }
    }

    /**
     * On LOADED and EXPANDED it takes the manager's current playlist, sets repeat off and the list
     * order, lets syncServicePlaylist carry over the playing track, updates the adapter and
     * rebuilds the menu. NOT_LOADED falls back to expanding from resources. EXPANDED and an ERROR
     * carrying ERROR_EXPANDING hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playingHere is judged against the old playlist, before it is replaced, and a
                // service with no playlist counts as here; in that case the service is given the
                // new list after the sync.
                boolean playingHere = false;
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList == null) || (serviceList.isSamePlaylist(playlist)))
                    {
                        playingHere = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist currentPlaylist = Podcast_1586882294_4d49f5d522_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before the adapter is updated, so the current index carried
                    // over from the service is already set when the rows draw.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    // Only a loaded playlist is saved back from here; an expanded one was saved by
                    // the manager when SAVE_AFTER_EXPANDING is set.
                    savePlaylist();

                    if (playingHere)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingHere = false;
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList == null) || (serviceList.isSamePlaylist(playlist)))
                    {
                        playingHere = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist currentPlaylist = Podcast_1586882294_4d49f5d522_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    if (playingHere)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Hidden even when the manager had no current playlist, so the spinner never stays
                // up after an expansion ends.
                hideRefreshAction();
            }
            else if ("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Left blank for you to put your own code here.
            }
            else if ("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("socrates.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // LoadStatus constant.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistOrder()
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
     * Reads the row saved by savePlaybackState from this activity's private preferences, 0 when
     * none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. Nothing is stored before the layout manager exists. It runs on every onPause and
     * before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int available = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen, so
            // 0 is stored then.
            if (available == -1)
            {
                available = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", available);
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
     * Gives this playlist to the manager before starting the SAVE action, because the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.action.SAVE", null, this, Podcast_1586882294_4d49f5d522_PlaylistManager.class);
        intent.putExtra("socrates.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586882294_4d49f5d522_playlist.json");
        Podcast_1586882294_4d49f5d522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Podcast_1586882294_4d49f5d522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the list, restores the track-info and refresh state from a saved bundle and reads
     * the AutoPlayTrack extra. If the manager is already loading or expanding, it only brings back
     * the refresh state; otherwise an expandable playlist is loaded from the saved file, and a
     * fixed one is built straight from the resource arrays and bound to the list. The display
     * rotation is read last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586882294_4d49f5d522_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on adapter contents, so the view can skip some layout
        // passes when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppUtils.getThemeIndex(this);
        }

        boolean infoShowing;
        if (savedInstanceState != null)
        {
            // These restores mirror the keys written in onSaveInstanceState; a missing string key
            // reads as null and a missing scroll key as 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                // A pending info item means the progress dialog was up, which counts as info
                // showing for the load below.
                infoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            infoShowing = false;
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A load or expansion already running will end in a broadcast, so no second one is started
        // here.
        if (Podcast_1586882294_4d49f5d522_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On a fresh start the expandable flag is worked out from resources; after recreation
            // it was restored from the bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586882294_4d49f5d522_track_types, R.array.Podcast_1586882294_4d49f5d522_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast_1586882294_4d49f5d522_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586882294_4d49f5d522_track_types, R.array.Podcast_1586882294_4d49f5d522_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same limit onRestart passes; with track
                // info showing or pending the limit is 0 instead.
                long maxAgeMillis = 24L * 60L * 60L * 1000L; // 24 hours
                if (showingTrackInfo || infoShowing)
                {
                    maxAgeMillis = 0L;
                }
                loadPlaylistFile(maxAgeMillis);
            }
            else
            {
                // A fixed playlist is built here in full and bound at once, with no manager round
                // trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1586882294_4d49f5d522/podcast_playlist_4";
                builder = builder.loadFromResources(
                        this,
                        R.array.Podcast_1586882294_4d49f5d522_track_files,
                        R.array.Podcast_1586882294_4d49f5d522_track_titles,
                        R.array.Podcast_1586882294_4d49f5d522_track_descriptions,
                        R.array.Podcast_1586882294_4d49f5d522_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522_Episode";
                playlist = builder.build();

                setupRecyclerAdapter();
            }
        }

        // Volume keys control the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Read once; the value is not refreshed here when the device rotates.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Background pass that brings each playlist track's cache entry in line with disk and with
     * playback, returning whether anything changed so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        // The pass keeps its own reference, so onStop clearing the activity's field cannot affect it.
        private final AudioCacheService cacheService = Podcast_1586882294_4d49f5d522.this.cacheService;

        /**
         * False for a missing service or an empty name; otherwise it checks that a file exists at
         * the path the service gives for that name.
         */
        private boolean isCacheFilePresent(String fileName)
        {
            return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                    && new File(cacheService.getFilePath(fileName)).exists();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            AudioItem currentAudioItem;

            // Without both a playlist and a cache service the pass changes nothing and returns
            // false.
            if ((playlist != null) && (cacheService != null))
            {
                // onWiFi gates every file check below: while it is false, each finished or
                // downloaded entry counts as having no file.
                boolean onWiFi = NetworkChecker.canUseCache();

                boolean autoQueueTopTen = NetworkChecker.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service is on another playlist, tracks are compared with
                    // AudioItem.empty() rather than with the service's item.
                    currentAudioItem = (playlistActive ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    // isCancelled is checked each step so the cancel(true) from onStop ends the
                    // pass early.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUri = item.uri;

                            boolean isCurrentTrack = item.isSameItem(currentAudioItem);
                            if (cacheService.hasItem(audioUri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                                // A finished entry whose file cannot be confirmed is marked
                                // unfinished. An entry still marked DOWNLOADED becomes finished
                                // when its file is there, otherwise goes back to NONE; both count
                                // as a change.
                                if (cacheItem.finished)
                                {
                                    boolean cacheFileFound = onWiFi && isCacheFilePresent(cacheItem.fileName);
                                    if (!cacheFileFound)
                                    {
                                        cacheService.setFinished(audioUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean cacheFileFound = onWiFi && isCacheFilePresent(cacheItem.fileName);
                                    if (cacheFileFound)
                                    {
                                        cacheService.setFinished(audioUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                // status comes from the cacheItem fetched above. QUEUED remote
                                // tracks that are not live streams are downloaded when downloads
                                // are allowed; PLAYING or STREAMING entries that are not the
                                // current track on the service's playlist become STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (autoQueueTopTen && status == CacheItem.Status.QUEUED)
                                {
                                    if ((item.isRemote()) && !(item.type.isLiveStream()))
                                    {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else
                                if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                {
                                    // If it's not playing in the audio service, then update the audio cache service.
                                    if (!playlistActive || !isCurrentTrack)
                                    {
                                        cacheService.setStatus(audioUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Whatever its cache entry says, the current track's status follows
                            // the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused, unchanged otherwise.
                            if (playlistActive && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(audioUri, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(audioUri, CacheItem.Status.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(audioUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service there is no current track, so only the file checks run.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUri = item.uri;
                            if (cacheService.hasItem(audioUri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                                if (cacheItem.finished)
                                {
                                    boolean cacheFileFound = onWiFi && isCacheFilePresent(cacheItem.fileName);
                                    if (!cacheFileFound)
                                    {
                                        cacheService.setFinished(audioUri, false);
                                    }
                                    else
                                    {
                                        // A finished entry whose file is confirmed needs no change
                                        // and skips the change flag.
                                        continue;
                                    }

                                    changed = true;
                                }
                                else
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean cacheFileFound = onWiFi && isCacheFilePresent(cacheItem.fileName);
                                    if (cacheFileFound)
                                    {
                                        cacheService.setFinished(audioUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService unavailableService = cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
            // Do nothing.
        }

        /**
         * Runs on the main thread; it redraws only when the pass reported a change and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if ((!isCancelled()) && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the audio service and starts and binds the cache service, reloads the cache files when
     * it is already bound, then registers the four local receivers. Starting the cache service as
     * well as binding it keeps it running after onStop unbinds.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // A START action binds without asking for playback; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("socrates.quotes.dubapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the platform to give the cache service the same priority as this
            // activity while bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && (cacheService != null))
        {
            // A bound cache reloads audio_cache.dat and merges this podcast's file, just as
            // cacheConnection does on first connect.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1586882294_4d49f5d522_cache.dat");
        }

        // Every receiver listens with CATEGORY_DEFAULT added to its filter.
        if (cacheServiceReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("socrates.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("socrates.quotes.dubapps.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, broadcastFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("socrates.quotes.dubapps.broadcast.STATE_CHANGED");
            audioFilter.addAction("socrates.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("socrates.quotes.dubapps.broadcast.POSITION_CHANGED");
            audioFilter.addAction("socrates.quotes.dubapps.broadcast.TRACK_CHANGED");
            audioFilter.addAction("socrates.quotes.dubapps.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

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

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("socrates.quotes.dubapps.Podcast_1586882294_4d49f5d522.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds the audio
     * service, detaches the cache from the adapter before requesting a cache save and unbinding,
     * unregisters all four receivers and drops the cached views. Each flag is reset together with
     * its unbind so the next onStart binds afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // No save is started while the manager is already saving or expanding.
            if (!Podcast_1586882294_4d49f5d522_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // cancel(true) interrupts the background pass, whose loop also checks isCancelled between
        // tracks.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding counts too, because a bindService call must be matched by unbindService
        // even if onServiceConnected never ran.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        EpisodeAdapter episodeAdapter = (EpisodeAdapter)adapter;
        if (episodeAdapter != null)
        {
            episodeAdapter.setCacheProvider((AudioCacheOperations)null);
        }

        // The save request is made while cacheService is still set, just before the field is
        // cleared below.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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

        // Cached views are dropped so the lazy lookups find fresh ones after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels a running info loader and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * A color of -1 is ignored and the previous toolbar color kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchType)
    {
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that this instance is being carried across a configuration change; onPause sets the
     * flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist it resets the ad manager and follows the manager's last status:
     * EXPANDED reruns the expansion, SAVED reloads the file with the 24-hour limit of 86,400,000
     * ms, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();
            LoadStatus status = Podcast_1586882294_4d49f5d522_PlaylistManager.getStatus(this);
            // Redoing the expansion sends a fresh EXPANDED broadcast to the receivers registered
            // again in onStart.
            if (status == LoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == LoadStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Name of the shared preferences file where setRepeatMode stores REPEAT_MODE; the list
     * position uses the activity's own preferences instead.
     */
    private static final String PREFS_NAME = "socrates.quotes.dubapps.SoundBoardActivity";

    /**
     * Saves what onCreate restores: the pending info item, the last bad result, the dialog
     * contents, the refresh flags, the expandable flag and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * onCreateDialog switches on the literal values 2 and 3, so a change here needs the same
     * change in its case labels.
     */
    private static int DIALOG_TRACK_INFO = 2;
    private static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Each managed dialog is built once; the platform then reuses it and calls onPrepareDialog
     * before each showing. OK and cancel on the info dialog both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
                        })
                        .create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and forgets the item; removeDialog throws the dialog
                // away so the next request builds and prepares a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills the title or a no-title string and shows artist, album, year,
     * server status and description, each with its heading and divider, only when its text is
     * non-empty. For the progress dialog, preparing is what starts the loader, so pendingInfoItem
     * must be set before every showDialog of that dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text are shown or hidden together (GONE, not
                    // INVISIBLE), so hidden rows take no space.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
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
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the offset can be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // Live streams go to the stream metadata loader unless their uri matches the last bad
            // result, in which case info is shown without metadata. Other items use AssetInfoTask
            // for packaged assets and FileInfoTask for anything else by uri.
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream that last gave a bad result is not fetched again; it gets the
                    // empty-metadata view at once.
                    if (isDifferentFromLastBad(item.uri))
                    {
                        pendingInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener(item);
                        MediaCallbacks metadataLoader = new MediaCallbacks(listener);
                        infoTask = metadataLoader;
                        metadataLoader.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener(item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetLoader = new AssetInfoTask(listener);
                        infoTask = assetLoader;
                        try
                        {
                            String filePath = item.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                // Example: folder "a/b" and uri "ep.mp3" open "a/b/ep.mp3" from
                                // the app's assets; an empty or null folder leaves the uri as is.
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                            assetLoader.execute(assetFileDescriptor);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Podcast_1586882294_4d49f5d522.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        Toast.makeText(Podcast_1586882294_4d49f5d522.this, R.string.error_could_not_load_track_info, Toast.LENGTH_LONG).show();
                                        Analytics.sendCustomEvent("Podcast", "Show Track Info", "Error (asset unavailable)");
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask downloader = new FileInfoTask(listener);
                        infoTask = downloader;
                        downloader.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no item to load, the removal is posted rather than done inside this prepare
                // callback.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Podcast_1586882294_4d49f5d522.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }

                Analytics.sendCustomEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Shows the go-to-current-track item only when the service holds this playlist and a track is
     * current, the same check onOptionsItemSelected makes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null)
        {
            boolean showCurrentTrackMenuItem = false;

            if ((playlist != null) && (audioService != null))
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrack = playlist.getCurrentIndex();
                if (playlistActive && (playingTrack != -1))
                {
                    showCurrentTrackMenuItem = true;
                }
            }

            gotoCurrentTrack.setVisible(showCurrentTrackMenuItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions are ignored. The playlist is given to the manager before the episode
     * screen opens at the index, and the launch goes through the ad manager, with ActivityStarter
     * starting the intent.
     */
    @Override
    public final void onEpisodeClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast_1586882294_4d49f5d522_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1586882294_4d49f5d522_PlaylistManager.setCurrentPlaylist(playlist);
        // ActivityStarter holds the intent so the ad manager can start it itself.
        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Each entry's item id is the track position and its group the action, which
     * onContextItemSelected decodes. Nothing is added without a playlist or for an invalid
     * position, and every playback and download entry needs the cache service bound.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (cacheService != null)
                {
                    // Remote, non-local tracks not yet cached get download, cancel, stream, pause,
                    // stop and rewind entries chosen by cache status; all other tracks get play,
                    // pause, stop, rewind and delete entries chosen by the playlist's playback
                    // state.
                    if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!cacheService.isCached(item.uri)))
                    {
                        if (downloadAllowed)
                        {
                            if (cacheService != null)
                            {
                                boolean downloadQueuable = true;
                                CacheItem.Status status = cacheService.getStatus(item.uri);
                                // Download is offered unless the status is QUEUED, DOWNLOADING,
                                // DOWNLOADED or PLAYING; download-and-play is also held back while
                                // the track is streaming.
                                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING) || (status == CacheItem.Status.DOWNLOADED) || (status == CacheItem.Status.PLAYING))
                                {
                                    downloadQueuable = false;
                                }

                                if (downloadQueuable)
                                {
                                    if (cacheService.getStatus(item.uri) != CacheItem.Status.STREAMING)
                                    {
                                        menu.add(MENU_GROUP_AUDIO_DOWNLOAD_FIRST, position, 0, R.string.audio_context_menu_download_and_play);
                                    }

                                    menu.add(MENU_GROUP_AUDIO_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                                }
                            }
                        }

                        // Cancel appears only while a download is actually running.
                        boolean isDownloading = (cacheService != null) && (cacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING);
                        if (isDownloading)
                        {
                            menu.add(MENU_GROUP_AUDIO_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                        }

                        if (cacheService != null)
                        {
                            boolean streamQueuable = true;
                            CacheItem.Status status = cacheService.getStatus(item.uri);
                            // Stream is offered unless the track is already streaming,
                            // downloading, downloaded or playing.
                            if ((status == CacheItem.Status.STREAMING) || (status == CacheItem.Status.DOWNLOADING) || (status == CacheItem.Status.DOWNLOADED) || (status == CacheItem.Status.PLAYING))
                            {
                                streamQueuable = false;
                            }

                            if (streamQueuable)
                            {
                                menu.add(MENU_GROUP_AUDIO_STREAM, position, 0, R.string.audio_context_menu_stream);
                            }
                        }

                        boolean playingHere = false;
                        if ((audioService != null) && (playlist != null))
                        {
                            playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
                        }
                        // playingThis means the service holds this playlist and this row is its
                        // current index.
                        boolean playingThis = (playingHere && playlist.isCurrentIndex(position));
                        if (playingThis && audioService.isPlaying())
                        {
                            menu.add(MENU_GROUP_AUDIO_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop needs this track current and playing or paused. Rewind appears when
                        // there is progress to lose: a positive service position for this track,
                        // or a positive saved cache progress for any other.
                        if (playingThis && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            menu.add(MENU_GROUP_AUDIO_STOP, position, 0, R.string.audio_context_menu_stop);

                            if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                            {
                                menu.add(MENU_GROUP_AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (cacheService.getProgress(item.uri) > 0)
                        {
                            menu.add(MENU_GROUP_AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        boolean playingHere = false;
                        if ((audioService != null) && (playlist != null))
                        {
                            playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
                        }

                        boolean playingThis = (playingHere && playlist.isCurrentIndex(position));
                        // Play is shown unless this very track is current and Playing; pause when
                        // Playing or Preparing; stop in any state but Stopped.
                        AudioService.PlaybackState playbackState = playlist.state;
                        if (!playingThis || (playbackState != AudioService.PlaybackState.Playing))
                        {
                            menu.add(MENU_GROUP_AUDIO_PLAY, position, 0, R.string.audio_context_menu_play);
                        }

                        if (playingThis)
                        {
                            if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
                            {
                                menu.add(MENU_GROUP_AUDIO_PAUSE, position, 0, R.string.audio_context_menu_pause);
                            }

                            if (playbackState != AudioService.PlaybackState.Stopped)
                            {
                                menu.add(MENU_GROUP_AUDIO_STOP, position, 0, R.string.audio_context_menu_stop);
                            }

                            if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                            {
                                menu.add(MENU_GROUP_AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (cacheService.getProgress(item.uri) > 0)
                        {
                            menu.add(MENU_GROUP_AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }

                        if (item != null)
                        {
                            // Delete is offered only for tracks that have a cached file.
                            if (cacheService.isCached(item.uri))
                            {
                                menu.add(MENU_GROUP_AUDIO_DELETE, position, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }

                // Share is added after the other entries for any valid position when sharing is
                // enabled.
                if (shareEnabled)
                {
                    menu.add(MENU_GROUP_AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id -1 carries no track position, so such items go to the superclass. Otherwise the
     * group picks the action and the id is the playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int menuIndex = item.getItemId();
        // Group ids not listed below also go to the superclass, which decides handled for them.
        if (menuIndex != -1)
        {
            int action = item.getGroupId();
            // The info item must be set before showDialog, since onPrepareDialog reads it to start
            // the loader.
            if (action == MENU_GROUP_SHOW_TRACK_INFO)
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(menuIndex);
                    if (selected != null)
                    {
                        pendingInfoItem = selected;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            }
            else if (action == MENU_GROUP_SET_NOTIFICATION_SOUND)
            {
                // The sound actions take the write-settings route first when that grant is
                // missing; the storage permission is then checked by setSoundWithPermission.
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, menuIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, menuIndex);
                    }
                }
            }
            else if (action == MENU_GROUP_SET_ALARM_SOUND)
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, menuIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, menuIndex);
                    }
                }
            }
            else if (action == MENU_GROUP_SET_RINGTONE)
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, menuIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, menuIndex);
                    }
                }
            }
            else if (action == MENU_GROUP_AUDIO_SHARE)
            {
                if (shareEnabled)
                {
                    String shareText = "";

                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(menuIndex);
                        if (selected != null)
                        {
                            shareText = describeItem(selected);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
            }
            else
            if (action == MENU_GROUP_AUDIO_DOWNLOAD_FIRST)
            {
                // Downloads a remote, non-live track with autoplay: a PendingIntent that plays
                // this track goes to the cache service, directly when bound or inside a DOWNLOAD
                // intent otherwise.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(menuIndex);
                    if ((selected != null) && (selected.isRemote()))
                    {
                        if (!selected.type.isLiveStream())
                        {
                            // A fresh request code keeps this PendingIntent distinct from those
                            // made for other tracks (see buildServicePendingIntent).
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = buildServicePendingIntent(this, playlist, menuIndex, selected.title, requestCode);
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadAudio(selected.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", selected.uri);
                                    intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", true);
                                    intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast_1586882294_4d49f5d522");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else
            if (action == MENU_GROUP_AUDIO_DOWNLOAD)
            {
                // Plain download without autoplay, through the bound service or, when unbound, by
                // starting the cache service with a DOWNLOAD intent.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(menuIndex);
                    if ((selected != null) && (selected.isRemote()))
                    {
                        if (!selected.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", selected.uri);
                                intent.putExtra("socrates.quotes.dubapps.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.download(selected.uri, false);
                            }
                        }
                    }
                }
            }
            else
            if (action == MENU_GROUP_AUDIO_CANCEL_DOWNLOAD)
            {
                // Cancelling needs the bound service; without it nothing happens.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem selected = playlist.getItem(menuIndex);
                    if (selected != null)
                    {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
            }
            else
            if ((action == MENU_GROUP_AUDIO_PLAY) || (action == MENU_GROUP_AUDIO_STREAM))
            {
                // Play and stream take the same path through playTrack, which turns caching on.
                playTrack(menuIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586882294_4d49f5d522");
            }
            else
            if (action == MENU_GROUP_AUDIO_PAUSE)
            {
                // Pause and stop act only on the track the service is playing from this playlist.
                boolean playingHere = false;
                if ((audioService != null) && (playlist != null))
                {
                    playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
                }

                if (playingHere && playlist.isCurrentIndex(menuIndex))
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else
            if (action == MENU_GROUP_AUDIO_REWIND)
            {
                // For the track playing here it seeks to 0 and zeroes the saved progress; for any
                // other track only the saved progress is zeroed, which needs the cache service.
                // The list redraws only when something was reset.
                if ((audioService != null) && (playlist != null))
                {
                    boolean progressReset = false;
                    boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThis = (playingHere && playlist.isCurrentIndex(menuIndex));
                    if (playingThis)
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(menuIndex), 0);
                        }
                        progressReset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(menuIndex), 0);
                        progressReset = true;
                    }

                    if (progressReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else
            if (action == MENU_GROUP_AUDIO_STOP)
            {
                // The service is set to player type 2 with caching on before the stop command, as
                // for pause.
                boolean playingHere = false;
                if ((audioService != null) && (playlist != null))
                {
                    playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
                }

                if (playingHere && playlist.isCurrentIndex(menuIndex))
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else
            if (action == MENU_GROUP_AUDIO_DELETE)
            {
                // Deletes through the bound service, or by starting the cache service with a
                // DELETE intent when unbound.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(menuIndex);
                    if (selected != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("socrates.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("socrates.quotes.dubapps.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
            }
            else
            {
                handled = super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is pending, the
     * flow goes on to the storage permission step; otherwise the pending state is dropped. The
     * grant is checked directly, not through resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives the loader callbacks for one item. Success and invalid format end in showTrackInfo,
     * the latter with empty metadata; the error callbacks post a toast and the dialog removal to
     * the main thread, clear the loading state and send an analytics label.
     */
    private class TrackInfoListener implements TrackInfoLoadTask.PrepareListener
    {
        private AudioItem item;

        TrackInfoListener(AudioItem sourceItem)
        {
            item = sourceItem;
        }

        /**
         * showTrackInfo clears the rest of the loading state and posts its own UI work.
         */
        @Override
        public void onPrepared(StreamMetadata result)
        {
            infoTask = null;
            showTrackInfo(item, result);
        }

        @Override
        public void onPreparationError()
        {
            final String message = getString(R.string.error_could_not_load_track_info);
            // The toast and dialog removal are posted to the handler; the state is cleared even
            // when nothing could be posted.
            if ((handler != null) && (message != null) && (message.length() > 0))
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(Podcast_1586882294_4d49f5d522.this, message, Toast.LENGTH_LONG).show();
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }

            infoTask = null;
            pendingInfoItem = null;
            Analytics.sendCustomEvent("Podcast", "Show Track Info", "Error (preparation)");
        }

        /**
         * Shows whatever the item itself has, with empty metadata and no server status block.
         */
        @Override
        public void onInvalidFormat()
        {
            showTrackInfo(item, StreamMetadata.empty());
        }

        @Override
        public void onUnsupportedFormat()
        {
            final String message = getString(R.string.error_unsupported_stream_format);
            if ((handler != null) && (message != null) && (message.length() > 0))
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(Podcast_1586882294_4d49f5d522.this, message, Toast.LENGTH_LONG).show();
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });

                Analytics.sendCustomEvent("Podcast", "Show Track Info", "Error (unsupported format)");
            }

            clearLoadingState();
        }

        @Override
        public void onOffline()
        {
            final String message = getString(R.string.metadata_status_offline);
            if ((handler != null) && (message != null) && (message.length() > 0))
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(Podcast_1586882294_4d49f5d522.this, message, Toast.LENGTH_LONG).show();
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });

                Analytics.sendCustomEvent("Podcast", "Show Track Info", "Error (offline)");
            }

            clearLoadingState();
        }

        @Override
        public void onException(final Throwable throwable)
        {
            // Only the exception's simple class name goes into the label, for example "Error
            // (IOException)"; a null throwable gives "Error ()".
            String exceptionString = "";
            if (throwable != null)
            {
                exceptionString = throwable.getClass().getSimpleName();
            }

            String message = getString(R.string.error_could_not_load_track_info);

            final String finalMessage = message;
            final String finalExceptionString = exceptionString;
            if ((handler != null) && (message != null) && (message.length() > 0))
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(Podcast_1586882294_4d49f5d522.this, finalMessage, Toast.LENGTH_LONG).show();
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }

            infoTask = null;
            pendingInfoItem = null;

            Analytics.sendCustomEvent("Podcast", "Show Track Info", "Error (" + finalExceptionString + ")");
        }

        /**
         * Records the reported name so that isDifferentFromLastBad can match a later request
         * against it and skip the metadata loader, then shows the info without metadata.
         */
        @Override
        public void onLoadedBadHtml(String filename)
        {
            lastBadHtml = filename;
            onInvalidFormat();
        }
    }
}
