/*
 * Removes dialog 3 and shows a long toast; unlike the other callbacks it leaves every track-info
 * field and showingTrackInfo unchanged.
 */
package socrates.quotes.dubapps;

import android.widget.Toast;

final class Podcast_1586882294_4d49f5d522_TrackInfoUnavailable implements Runnable {
	final Podcast_1586882294_4d49f5d522 outer;

	Podcast_1586882294_4d49f5d522_TrackInfoUnavailable(Podcast_1586882294_4d49f5d522 outer){
		this.outer = outer;
	}


	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
