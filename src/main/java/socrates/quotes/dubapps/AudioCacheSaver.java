/*
 * Saves one cache map to the app's private file of the same name, then reports the outcome as a
 * local broadcast. The map is looked up through AudioCacheService by the file name in the request,
 * and AudioCacheService keeps owning it. Each request runs on the IntentService worker thread.
 * Before that, onStartCommand has already put the service in the foreground with a download-icon
 * notification.
 */
package socrates.quotes.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file. It is
 * started as a foreground service. The result carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "socrates.quotes.dubapps.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "socrates.quotes.dubapps.AudioCacheSaver.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the request is queued, so the notification shows for
        // the whole save. It uses the channel id that AudioCacheService defines.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap audioMap = AudioCacheService.getCacheMap(filename);
        // The result starts as the error. A missing map or an IOException leaves it unchanged, and
        // only a completed save turns it into BROADCAST_SAVED.
        String result = BROADCAST_ERROR;
        if (audioMap != null) {
            try {
                audioMap.save(getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent(result);
        // Receivers' intent filters must include the default category, because every category of a
        // broadcast intent has to be in the filter for it to match.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The action alone gives the outcome. The file name lets listeners tell which cache file
        // it was.
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
