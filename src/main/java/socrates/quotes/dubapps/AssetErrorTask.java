package socrates.quotes.dubapps;

/**
 * Shows the track info dialog for the specified AudioItem with no metadata other
 * than its title and description.
 */
final class AssetErrorTask implements Runnable {

	final AudioItem item;
	final Podcast_1586882151_952e5e6acf podcast;
	
	AssetErrorTask(Podcast_1586882151_952e5e6acf podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearLoadingState();
		// Unlike in MetadataLoadListener, prepareTrackInfoDialog runs here before the fields are set and
		// before refreshTrackInfoView.
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		// All metadata fields are empty strings, never null, as in the null-metadata case of
		// MetadataLoadListener.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);		
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
