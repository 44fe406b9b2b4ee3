package socrates.quotes.dubapps;

/**
 * Listener for the stream metadata of an audio item; passes the metadata on to
 * the podcast activity.
 */
final class TrackInfoLoadListener implements MediaCallbacks.PlaybackListener {

	final AudioItem item;
	final Podcast_1586882151_952e5e6acf podcast;
	
	TrackInfoLoadListener(Podcast_1586882151_952e5e6acf podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String url, int status) {
		// For statuses -3 and -1 the URL is kept in lastBadStatusHtml. Any other status leaves it
		// unchanged.
		if ((status == -3) || (status == -1)) {
			podcast.lastBadStatusHtml = url;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		podcast.showTrackInfo(item, metadata);
	}
}
