/*
 * Removes dialog 3 and fills the activity's track-info fields from the audio item alone, with
 * artist, album, year and shoutcast blank. It then shows dialog 2 and logs an analytics event for
 * the AssetFileDescriptor error path.
 */
package socrates.quotes.dubapps;

final class TrackInfoErrorRunnable implements Runnable {

    final Podcast_1585992017_443c430717 activity;
    final AudioItem finalAi;


    TrackInfoErrorRunnable(Podcast_1585992017_443c430717 activity, AudioItem ai) {
        this.activity = activity;
        finalAi = ai;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearLoadingState();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = finalAi.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = finalAi.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);

        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
