/*
 * Fills the podcast's track info fields from the item's title and description plus any loaded
 * artist, album and year, then swaps dialog 3 for dialog 2 and records an analytics event.
 */
package socrates.quotes.dubapps;

/**
 * Listener for the metadata of an audio item; shows the track info dialog with
 * the metadata, if any.
 */
final class MetadataLoadListener implements MetadataCallback {

	final AudioItem item;
	final Podcast_1586882151_952e5e6acf podcast;
	
	MetadataLoadListener(Podcast_1586882151_952e5e6acf podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		podcast.removeDialog(3);
		podcast.clearLoadingState();
		podcast.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with empty artist, album and year instead
		// of nulls.
		if (trackMetadata != null) {
			podcast.trackInfoArtist = trackMetadata.artist;
			podcast.trackInfoAlbum = trackMetadata.album;
			podcast.trackInfoYear = trackMetadata.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Cleared on both paths, so no earlier item's value carries over.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
