package socrates.quotes.dubapps;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage, which holds the audio cache, is mounted read-write.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
