package socrates.quotes.dubapps;

final class Podcast_1586882294_4d49f5d522$16 implements MetadataCallback {
	final Podcast_1586882294_4d49f5d522 outer;
	final AudioItem item;

	Podcast_1586882294_4d49f5d522$16(Podcast_1586882294_4d49f5d522 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onMetadataReady(TrackMetadata metadata){
		outer.removeDialog(3);
		Podcast_1586882294_4d49f5d522.access$4800(outer);
		outer.trackInfoTitle = item.title;
		if (metadata != null){
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1586882294_4d49f5d522.access$4500(outer);
		outer.showingTrackInfo = true;
		Podcast_1586882294_4d49f5d522.access$5000(outer);
		outer.showDialog(2);
		Analytics.sendEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
