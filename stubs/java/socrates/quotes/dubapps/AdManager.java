package socrates.quotes.dubapps;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is shown, and an interstitial
 * gate runs what it guards at once.
 */
public class AdManager {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void showInterstitial(Activity activity, Runnable afterAd) {
        afterAd.run();
    }

    public static void reset() {
    }

    public static void activityStopped(Activity activity) {
    }
}
