/*
 * Runnable that opens the track info dialog for one item using only its title and description,
 * with every metadata field blanked, after removing the loading dialog.
 */
package socrates.quotes.dubapps;

final class Podcast_1586896213_77dae62628_TrackInfoFallback implements Runnable
{
	final AudioItem item;
	
	final Podcast_1586896213_77dae62628 podcast;

	Podcast_1586896213_77dae62628_TrackInfoFallback(Podcast_1586896213_77dae62628 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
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
		podcast.clearLoadingState();
		// The dialog is prepared here before the fields are filled, whereas the metadata callback
		// fills them first. In both paths refreshTrackInfoView runs after the fields are set.
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		// track info dialog
		podcast.showDialog(2);
		// This event label separates the fallback path from the metadata path in analytics.
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
