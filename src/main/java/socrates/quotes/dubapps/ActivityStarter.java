package socrates.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdManager.showInterstitial to open a screen after the ad.
 */
public class ActivityStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
