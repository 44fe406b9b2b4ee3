/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package socrates.quotes.dubapps;

import android.widget.Toast;

final class Podcast_1586882228_40c4c6df6f_TrackInfoUnavailable implements Runnable {
	final Podcast_1586882228_40c4c6df6f    podcast;

	Podcast_1586882228_40c4c6df6f_TrackInfoUnavailable(Podcast_1586882228_40c4c6df6f podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		
		// The podcast is passed to Toast.makeText as its Context.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
}
