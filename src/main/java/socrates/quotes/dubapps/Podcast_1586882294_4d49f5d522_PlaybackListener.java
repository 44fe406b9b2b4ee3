/*
 * Passes playback callbacks for one AudioItem to its owning Podcast_1586882294_4d49f5d522
 * instance.
 */
package socrates.quotes.dubapps;

final class Podcast_1586882294_4d49f5d522_PlaybackListener implements MediaCallbacks.PlaybackListener {
	final Podcast_1586882294_4d49f5d522 outer;
	final AudioItem item;

	Podcast_1586882294_4d49f5d522_PlaybackListener(Podcast_1586882294_4d49f5d522 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onStatus(String focusChangeName, int resultOfRequestOrNothing){
		// Only result codes -3 and -1 store the name in outer.lastBadHtml; any other code is
		// ignored.
		if ((resultOfRequestOrNothing == -3)
									|| (resultOfRequestOrNothing == -1)){
			outer.lastBadHtml = focusChangeName;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata){
		// Passes this listener's item along with the metadata.
		outer.showTrackInfo(item, metadata);
	}
}
