/*
 * Receives the loaded metadata for one audio item and shows it in the podcast screen's track info
 * dialog, after first closing the loading dialog and clearing the loading state. The item supplies
 * the title and description, and the metadata supplies the rest.
 */
package socrates.quotes.dubapps;

final class Podcast_1586896213_77dae62628_MetadataCallback implements MetadataCallback
{
	final AudioItem item;
	
	final Podcast_1586896213_77dae62628 podcast;

	Podcast_1586896213_77dae62628_MetadataCallback(Podcast_1586896213_77dae62628 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see MetadataCallback#onMetadataLoaded(TrackMetadata)
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// loading dialog
		podcast.removeDialog(3);
		podcast.clearLoadingState();
		podcast.trackInfoTitle = item.title;
		// A null metadata result still opens the dialog. Artist, album and year are set to empty
		// strings so that no values from an earlier track remain.
		if (metadata != null)
		{
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		// track info dialog
		podcast.showDialog(2);
		// The event label "MediaMetadata" marks that the track info came from this callback's
		// metadata path.
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
