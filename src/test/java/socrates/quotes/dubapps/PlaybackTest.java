/*
 * Tests playback of one podcast list, driven through Robolectric. Each test launches the list
 * activity as the launcher would and calls host.run() after every action so that queued service
 * and UI work finishes before checking. The actions are a context-menu pick, player bar buttons,
 * the episode screen's seek bar and stop item, or a PLAY intent sent straight to AudioService. The
 * checks cover AudioService's state, track index and current item, and the ShadowMediaPlayer it
 * built. The before hook registers media for the three tracks and records each new player shadow
 * in player. Tests compare snapshots of player to tell a resumed player from a replaced one.
 */
package socrates.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback of Podcast_1586896213_77dae62628 (two assets and one URL) from its list and episode screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Asset folder holding quote1.wav and quote2.wav, which the before hook opens to register
     * their media.
     */
    private static final String FOLDER = "Podcast_1586896213_77dae62628/podcast_playlist_7/";
    /**
     * The third track's URL. It is the key for its media info and for the failure injected in the
     * error test, so it must equal what the service passes as its data source.
     */
    private static final String QUOTE3 = StubServer.URL + "audio/quote3.wav";
    /**
     * Context-menu group ids, which pickFromContextMenu compares with each entry's getGroupId().
     */
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;

    /**
     * Application context, used to open assets, start services and read colours.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the most recently created MediaPlayer, replaced by the create listener whenever
     * the service builds a new one; tests copy it to a local before an action that might replace
     * it.
     */
    private ShadowMediaPlayer player;

    @Before
    public void tellThePlayerItsMedia() throws IOException {
        // A descriptor is new at every opening, but each asset has its own offset in the resource
        // package it is read from: the offset names the asset the service opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // 8000 ms duration and no preparation delay for every track; the episode test's seek bar
        // maximum of 8000 comes from this.
        MediaInfo eightSeconds = new MediaInfo(8000, 0);
        for (String asset : new String[] {"quote1.wav", "quote2.wav"}) {
            // Closing the descriptor afterwards is harmless, because the registered key comes from
            // the transform's offset string and not from the descriptor itself.
            try (AssetFileDescriptor file = app.getAssets().openFd(FOLDER + asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength()), eightSeconds);
            }
        }
        // A URL track is keyed by its string, so any difference from the service's URL would leave
        // the shadow without media for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(QUOTE3), eightSeconds);
        // Runs on every MediaPlayer construction, so player always names the newest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned; callers
     * still run the host afterwards for work the launch queued.
     */
    private Podcast_1586896213_77dae62628 launchList() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Podcast_1586896213_77dae62628.class));
        return Robolectric.buildActivity(Podcast_1586896213_77dae62628.class, intent).setup().get();
    }

    private static RecyclerView.ViewHolder row(Activity list, int index) {
        // Yields null for a position that is not laid out, which makes the callers fail with a
        // NullPointerException.
        return ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index);
    }

    /** Long-presses the row and picks the context-menu entry of the given group. */
    private static void pickFromContextMenu(Activity list, int index, int group) {
        // The long click must be handled, or the menu dialog fetched next would not be this row's.
        assertTrue(row(list, index).itemView.performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the first entry whose group matches, so a second entry with the same group is
        // never reached.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        fail("the menu of row " + index + " has no entry " + group);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listPlaysAnEpisodeFromItsMenuAndThePlayerBarPausesResumesAndSkips() throws Exception {
        AppHost host = new AppHost();
        Podcast_1586896213_77dae62628 list = launchList();
        host.run();
        AudioService service = host.service(AudioService.class);

        pickFromContextMenu(list, 1, CONTEXT_PLAY);
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Know Thyself", service.getCurrentItem().title);
        // Kept so that the later checks can tell whether pause and resume reuse this same player.
        ShadowMediaPlayer second = player;
        assertTrue(second.isReallyPlaying());

        list.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertFalse(second.isReallyPlaying());

        list.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The same instance after resuming shows the service restarted its existing player instead
        // of preparing a new one.
        assertSame(second, player);
        assertTrue(second.isReallyPlaying());

        // Skipping from index 1 moves to index 2, the URL track, so the newest player's data
        // source becomes QUOTE3.
        list.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.currentTrackIndex);
        assertEquals("Wonder", service.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(QUOTE3), player.getDataSource());
        // The title field stays empty after the skip; the error test shows it holding a failure
        // message instead.
        assertEquals("", text(list, R.id.track_title));
    }

    @Test
    public void playOnAFreshListPlaysItsFirstEpisode() throws Exception {
        AppHost host = new AppHost();
        Podcast_1586896213_77dae62628 list = launchList();
        host.run();

        // Play with no track chosen starts index 0, whose title is "I Know Nothing".
        list.findViewById(R.id.play).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("I Know Nothing", service.getCurrentItem().title);
    }

    @Test
    public void episodePlaysSeeksAndStops() throws Exception {
        AppHost host = new AppHost();
        Podcast_1586896213_77dae62628 list = launchList();
        host.run();
        row(list, 1).itemView.performClick();
        // Robolectric only records started activities, so the episode screen is built from the
        // captured intent.
        Intent shown = shadowOf(list).getNextStartedActivity();
        Podcast_1586896213_77dae62628_Episode episode =
                Robolectric.buildActivity(Podcast_1586896213_77dae62628_Episode.class, shown).setup().get();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(ContextCompat.getColor(app, R.color.primary),
                ((ColorDrawable) episode.findViewById(R.id.music_controls).getBackground()).getColor());

        episode.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Know Thyself", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The maximum equals the 8000 ms duration registered in the before hook.
        assertEquals(8000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; the seek reaches the
        // player as pending before the host runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        assertEquals(3000, player.getPendingSeek());
        host.run();
        // 3000 ms shown in minutes and seconds gives "0:03".
        assertEquals("0:03", text(episode, R.id.time_current));

        // The stop item returns the service to Stopped and brings back the play button.
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(player.isReallyPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    /**
     * Starts the service directly with a PLAY intent for one track index, bypassing the list, then
     * runs the host to deliver it.
     */
    private void play(AppHost host, int index) throws Exception {
        app.startService(new Intent("socrates.quotes.dubapps.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("socrates.quotes.dubapps.extra.TRACK_INDEX", index)
                .putExtra("socrates.quotes.dubapps.extra.PLAYER_TYPE", 2));
        host.run();
    }

    private ShadowMediaPlayer finishTrack(AppHost host) throws Exception {
        // Captured before completion because a repeat can make the service create a new player,
        // which reassigns player.
        ShadowMediaPlayer finished = player;
        finished.invokeCompletionListener();
        host.run();
        return finished;
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        AppHost host = new AppHost();
        Podcast_1586896213_77dae62628 list = launchList(); // hands its playlist to the service
        host.run();
        AudioService service = host.service(AudioService.class);

        // With repeat off, track 1 ends into track 2, and the end of track 2, the last of three,
        // stops playback.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        play(host, 1);
        finishTrack(host);
        assertEquals(2, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        finishTrack(host);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        play(host, 1);
        // With repeat single, the finished player is replaced by a new one that plays index 1
        // again.
        assertNotSame(finishTrack(host), player);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        play(host, 2);
        // With repeat all, the end of index 2 wraps around to index 0.
        finishTrack(host);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aTrackThatCannotPlayIsReportedAndShownOnTheList() throws Exception {
        // Makes opening the URL track throw an IOException, so its play attempt fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(QUOTE3), new IOException("unreachable"));
        AppHost host = new AppHost();
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("socrates.quotes.dubapps.broadcast.ERROR");
        // The filter must contain every category of the sent intent, so it includes DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("socrates.quotes.dubapps.extra.ERROR_MESSAGE"));
            }
        }, filter);
        Podcast_1586896213_77dae62628 list = launchList();
        host.run();

        // Row 2 is the URL track; the stream entry leads to exactly one error broadcast and the
        // same message in the list's title field.
        pickFromContextMenu(list, 2, CONTEXT_STREAM);
        host.run();

        assertEquals(Collections.singletonList("Unable to play Wonder"), errors);
        assertEquals("Unable to play Wonder", text(list, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getState());
    }
}
