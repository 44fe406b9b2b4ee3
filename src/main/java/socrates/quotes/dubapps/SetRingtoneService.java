/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, the asset
 * folder and the sound type from the intent, then copies the audio bytes into the matching public
 * external folder. It then registers the copy in the media store and makes that entry the system
 * default for the type. Success, or any IOException or RuntimeException along the way, ends in one
 * local broadcast carrying the result action and the default category, so a receiver listening for
 * both actions hears back either way.
 */
package socrates.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "socrates.quotes.dubapps.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "socrates.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "socrates.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "socrates.quotes.dubapps.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "socrates.quotes.dubapps.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as success; the catch switches it to the error action, so the single broadcast
        // below covers both outcomes.
        String action = BROADCAST_RINGTONE_SET;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing extra falls back to a ringtone. This one int picks the folder, the
            // media-store flags and which default is set.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File file = copyToPublicDirectory(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            // insert returns null when the provider adds no row; throwing here sends the error
            // broadcast instead of setting a null default.
            if (uri == null) {
                throw new IOException("Media store refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        // An intent that carries a category matches only filters that list it, so receivers must
        // add CATEGORY_DEFAULT to their filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToPublicDirectory(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unexpected value, lands in the
        // Ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the folder only when it is missing; failure is mkdirs returning false while
        // still no directory exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The file takes the last segment of the item's uri, so a uri ending in tracks/bell.mp3
        // becomes Ringtones/bell.mp3. Two tracks with the same file name overwrite each other.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 only at end of stream; writing just n bytes keeps a short last
                // read from copying stale bytes of the buffer.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close the output before the input, each even when the
                // copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Assets are opened as folder/uri, as the lists do; remote tracks are fetched. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder sounds and uri bell.mp3 the asset path is sounds/bell.mp3; a null or
            // empty folder uses the uri alone.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }

    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removes any earlier row for the same path first, so repeating a request leaves one entry
        // rather than two.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Exactly one of the three flags is true for the three known types; any other type leaves
        // all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(table, values);
    }
}
