/*
 * Relays playback callbacks for one audio item to the podcast screen. A status code may record the
 * URL, and stream metadata is passed on together with the item to show its track info.
 */
package socrates.quotes.dubapps;

final class Podcast_1586896213_77dae62628_PlaybackListener implements MediaCallbacks.PlaybackListener
{
	final AudioItem item;
	final Podcast_1586896213_77dae62628 podcast;

	Podcast_1586896213_77dae62628_PlaybackListener(Podcast_1586896213_77dae62628 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see MediaCallbacks.PlaybackListener#onStatus(java.lang.String, int)
	 */
	@Override
	public final void onStatus(String url, int what)
	{
		// Only the codes -3 and -1 store the URL in lastBadHtml. Any other code is ignored.
		if ((what == -3) || (what == -1))
			podcast.lastBadHtml = url;
	}

	/*
	 * (non-Javadoc)
	 * @see MediaCallbacks.PlaybackListener#onMetadata(StreamMetadata)
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		podcast.showTrackInfo(item, metadata);
	}
}
