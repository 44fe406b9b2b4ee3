/*
 * Runnable that closes the loading dialog and shows a long toast saying that the track info could
 * not be obtained.
 */
package socrates.quotes.dubapps;

import android.widget.Toast;

final class Podcast_1586896213_77dae62628_TrackInfoUnavailable implements Runnable
{
	final Podcast_1586896213_77dae62628 podcast;

	Podcast_1586896213_77dae62628_TrackInfoUnavailable(Podcast_1586896213_77dae62628 podcast)
	{
		this.podcast = podcast;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// loading dialog
		podcast.removeDialog(3);
		// Unlike the fallback, it leaves the track info fields and the track info dialog
		// untouched.
		final Toast toast = Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
