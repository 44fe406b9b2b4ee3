/*
 * Runs on the IntentService's worker thread, one request at a time. Each request ends in exactly
 * one local broadcast: FILE_NOT_FOUND when the file is absent, ERROR when reading or parsing
 * fails, and LOADED otherwise.
 */
package socrates.quotes.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name before LOADED is broadcast. Every result echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "socrates.quotes.dubapps.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "socrates.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "socrates.quotes.dubapps.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // The name is resolved in the app's private files directory; a name containing a path
        // separator makes getFileStreamPath throw IllegalArgumentException.
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        }
        else {
            // With no RemoveCallback set, entries this map later drops past the size limit are not
            // reported to anyone.
            AudioCacheMap audioMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            try {
                audioMap.load(file);
                // Registration comes before the broadcast, so a receiver of LOADED can already
                // look the map up by filename.
                AudioCacheService.registerCacheMap(filename, audioMap);
                result = BROADCAST_LOADED;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent resultIntent = new Intent(result);
        // Every category on the intent must appear in a receiver's filter, so only filters listing
        // CATEGORY_DEFAULT match.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        resultIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
