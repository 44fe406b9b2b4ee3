package socrates.quotes.dubapps;

import android.content.Context;

import java.util.Locale;

/**
 * Texts for times and download sizes.
 */
public class Formatter {

    /**
     * @return "m:ss"; a negative time (no position) shows as "0:00"
     */
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /**
     * @return "m:ss"; a negative time shows as "0:00"
     */
    public static String formatSeconds(int seconds) {
        int total = Math.max(seconds, 0);
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    /**
     * @param fmt a format with two string arguments, the bytes done and the total
     */
    public static String formatProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, formatSize(context, done), formatSize(context, total));
    }

    /**
     * @param fmt a format with one string argument, the byte count
     */
    public static String formatByteCount(Context context, long bytes, String fmt) {
        return String.format(fmt, formatSize(context, bytes));
    }

    /**
     * @return the byte count in kB, the unit of the download progress bars
     */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }

    private static String formatSize(Context context, long bytes) {
        return android.text.format.Formatter.formatShortFileSize(context, bytes);
    }
}
