/*
 * Receives loaded track metadata for one audio item and shows it in the activity's track-info
 * dialog. The title and description come from the item, artist, album and year from the metadata,
 * and the shoutcast field is always blank.
 */
package socrates.quotes.dubapps;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final Podcast_1585992017_443c430717 activity;
    final AudioItem finalAi;


    TrackInfoMetadataCallback(Podcast_1585992017_443c430717 activity, AudioItem ai) {
        this.activity = activity;
        finalAi = ai;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.clearLoadingState();
        activity.trackInfoTitle = finalAi.title;
        // A null result still opens the dialog, with the three metadata fields set to empty
        // strings.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = finalAi.description;
        activity.refreshTrackInfoView();
        // The flag is set before prepareTrackInfoDialog is called.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);

        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
