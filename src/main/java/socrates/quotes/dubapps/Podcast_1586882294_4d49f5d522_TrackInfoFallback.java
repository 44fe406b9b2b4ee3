/*
 * Shows dialog 2 with only the item's title and description, blanks the other track-info fields,
 * and logs the event under an error label.
 */
package socrates.quotes.dubapps;

final class Podcast_1586882294_4d49f5d522_TrackInfoFallback implements Runnable {
	final Podcast_1586882294_4d49f5d522 outer;
	final AudioItem item;

	Podcast_1586882294_4d49f5d522_TrackInfoFallback(Podcast_1586882294_4d49f5d522 outer, AudioItem item){
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void run(){
		outer.removeDialog(3);
		outer.clearLoadingState();
		// Here prepareTrackInfoDialog runs before the fields are set, whereas the metadata
		// callback calls it after refreshing the view.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Podcast","Show Track Info","Error (AssetFileDescriptor)");
	}
}
