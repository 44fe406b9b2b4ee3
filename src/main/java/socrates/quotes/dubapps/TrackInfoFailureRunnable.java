/*
 * Closes dialog 3 of the Podcast_1585992017_443c430717 activity and shows a long toast saying
 * track info could not be obtained.
 */
package socrates.quotes.dubapps;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Podcast_1585992017_443c430717 activity;


    TrackInfoFailureRunnable(Podcast_1585992017_443c430717 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
