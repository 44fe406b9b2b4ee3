/*
 * Fills the outer screen's shared track-info fields from the loaded metadata and the item, then
 * removes dialog 3 and shows dialog 2. Every field is set before refreshTrackInfoView and
 * showDialog are called, and the event is logged last.
 */
package socrates.quotes.dubapps;

final class Podcast_1586882294_4d49f5d522_MetadataCallback implements MetadataCallback {
	final Podcast_1586882294_4d49f5d522 outer;
	final AudioItem item;

	Podcast_1586882294_4d49f5d522_MetadataCallback(Podcast_1586882294_4d49f5d522 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onMetadataLoaded(TrackMetadata metadata){
		outer.removeDialog(3);
		outer.clearLoadingState();
		outer.trackInfoTitle = item.title;
		if (metadata != null){
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else {
			// With null metadata, artist, album and year are blanked so values left from an
			// earlier call do not show.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
