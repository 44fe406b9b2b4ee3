/*
 * Forwards playback callbacks for one audio item to the Podcast_1585992017_443c430717 activity:
 * stream metadata goes to showTrackInfo with that item, and for status codes -3 or -1 the status
 * string is stored in lastBadHtml.
 */
package socrates.quotes.dubapps;

final class PlaybackTrackInfoListener implements MediaCallbacks.PlaybackListener {

    final Podcast_1585992017_443c430717 activity;
    final AudioItem finalAi;


    PlaybackTrackInfoListener(Podcast_1585992017_443c430717 activity, AudioItem ai) {
        this.activity = activity;
        finalAi = ai;
    }

    @Override
    public final void onStatus(String res, int res2) {
        if (res2 == -3
                || res2 == -1) {
            activity.lastBadHtml = res;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.showTrackInfo(finalAi, metadata);
    }
}
