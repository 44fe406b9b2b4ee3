package socrates.quotes.dubapps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent helpers.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Opens a URL in the activity that views it, usually the browser.
     *
     * @param context the context to start the activity from
     * @param url     the URL to open
     * @throws ActivityNotFoundException if no activity can view the URL
     */
    public static void openUrl(final Context context, final String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
