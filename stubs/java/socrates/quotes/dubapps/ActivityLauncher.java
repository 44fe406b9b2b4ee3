package socrates.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the ad-aware activity launcher: ads are not rebuilt, so it starts the activity at once.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(final Activity activity, final Intent intent) {
        activity.startActivity(intent);
    }
}
