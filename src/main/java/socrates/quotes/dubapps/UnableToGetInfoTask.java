package socrates.quotes.dubapps;

import android.widget.Toast;

/**
 * Code to notify the user that we were unable to load track info.
 */
final class UnableToGetInfoTask implements Runnable {

	final Podcast_1586882151_952e5e6acf podcast;
	
	UnableToGetInfoTask(Podcast_1586882151_952e5e6acf podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed and only a toast appears. No track info dialog is shown on this
		// path.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
