/*
 * Callback that, when metadata arrives, closes dialog 3, fills the podcast's track-info fields
 * from the AudioItem and the metadata, shows dialog 2 and logs an analytics event.
 */
package socrates.quotes.dubapps;

final class Podcast_1586882228_40c4c6df6f_MetadataCallback implements MetadataCallback {
	final Podcast_1586882228_40c4c6df6f podcast;
	final AudioItem item;

	Podcast_1586882228_40c4c6df6f_MetadataCallback(Podcast_1586882228_40c4c6df6f podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		podcast.removeDialog(3);
		podcast.clearLoadingState();
		
		podcast.trackInfoTitle = item.title;
		
		if (null != metadata) {
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		} else {
			// With no metadata, the chained assignment sets artist, album and year to empty
			// strings.
			podcast.trackInfoArtist = (podcast.trackInfoAlbum = (podcast.trackInfoYear = ""));
		}
		
		podcast.trackInfoShoutcast = "";
		// The description always comes from the AudioItem, not from the metadata.
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
		
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
		
	}
}
