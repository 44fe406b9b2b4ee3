/*
 * Ends a failed pending load: it drops the load's dialog, task and pending item, then fills the
 * track-info fields from the AudioItem alone and reports the fallback to Analytics.
 */
package socrates.quotes.dubapps;

/**
 * Used by Podcast31724 when an asset cannot be opened: dialog 2 shows only the item's title and
 * description.
 */
final class AssetErrorRunnable implements Runnable {

    final Podcast31724 podcast;
    final AudioItem item;

    AssetErrorRunnable(Podcast31724 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.currentTask = null;
        podcast.pendingAudioItem = null;
        podcast.supportInvalidateOptionsMenu();
        podcast.trackInfoTitle = item.title;
        // Fields the AudioItem lacks are blanked so that values from an earlier track do not show.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);

        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
