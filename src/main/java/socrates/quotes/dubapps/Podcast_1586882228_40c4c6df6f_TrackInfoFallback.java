/*
 * Shows track info using only the AudioItem's title and description, blanks the other fields, then
 * shows dialog 2 and logs an event tagged as an error.
 */
package socrates.quotes.dubapps;

final class Podcast_1586882228_40c4c6df6f_TrackInfoFallback implements Runnable {
	final Podcast_1586882228_40c4c6df6f podcast;
	final AudioItem item;

	Podcast_1586882228_40c4c6df6f_TrackInfoFallback(Podcast_1586882228_40c4c6df6f podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearLoadingState();
		// Here the dialog is prepared before the fields are filled, whereas the metadata callback
		// prepares it after refreshTrackInfoView.
		podcast.prepareTrackInfoDialog();
		
		podcast.trackInfoTitle = item.title;
		// The chained assignment sets year, album and artist all to the empty string.
		podcast.trackInfoArtist = (podcast.trackInfoAlbum = (podcast.trackInfoYear = ""));
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		
	}
}
