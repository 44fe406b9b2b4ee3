package socrates.quotes.dubapps;

/**
 * Receives playback errors and track events for an AudioItem.
 * Error codes -3 and -1 keep the received text as the last bad HTML page.
 */
final class Podcast_1586882228_40c4c6df6f_PlaybackListener implements MediaCallbacks.PlaybackListener {
	final Podcast_1586882228_40c4c6df6f podcast;
	final AudioItem item;

	Podcast_1586882228_40c4c6df6f_PlaybackListener(Podcast_1586882228_40c4c6df6f podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onStatus(String message, int idx) {
		// Any other code is ignored. lastBadHtml keeps only the most recent message.
		switch (idx) {
		case -3:
		case -1:
			podcast.lastBadHtml = message;
			break;
		}
		
	}

	@Override
	public final void onMetadata(StreamMetadata event) {
		podcast.showTrackInfo(item, event);
		
	}
}
