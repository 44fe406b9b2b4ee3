package socrates.quotes.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: marks KEY as downloaded in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, and saves that file. The map registered under that name is updated when
 * there is one; otherwise the file is read first. It is started as a foreground service. The
 * result carries all extras of the request, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String BROADCAST_SAVED = "socrates.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "socrates.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_KEY = "socrates.quotes.dubapps.extra.KEY";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(filename);
        String result;
        try {
            AudioCacheMap audioMap = AudioCacheService.getCacheMap(filename);
            if (audioMap == null) {
                audioMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                if (file.exists()) audioMap.load(file);
            }
            audioMap.setFinished(key, true);
            audioMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            audioMap.save(file);
            result = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
