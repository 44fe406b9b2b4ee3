package socrates.quotes.dubapps;

import android.widget.Toast;

/**
 * Used by Podcast31724 when there is no item to look up: removes dialog 3 and shows a toast.
 */
final class NoItemRunnable implements Runnable {

    final Podcast31724 podcast;

    NoItemRunnable(Podcast31724 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
