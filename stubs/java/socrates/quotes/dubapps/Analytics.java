/*
 * Writes each tracking call as a debug log line under one tag and sends nothing elsewhere.
 */
package socrates.quotes.dubapps;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each call is only logged.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void sendCustomEvent(String name, String key, String value) {
        Log.d(TAG, "custom event " + name + " " + key + "=" + value);
    }

    public static void activityCreated(Activity activity) {
        Log.d(TAG, "created " + activity.getClass().getSimpleName());
    }

    public static void activityStarted(Activity activity, String title) {
        Log.d(TAG, "started " + activity.getClass().getSimpleName() + " " + title);
    }

    public static void activityStopped(Activity activity) {
        Log.d(TAG, "stopped " + activity.getClass().getSimpleName());
    }
}
