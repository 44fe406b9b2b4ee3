/*
 * Checks the play-mode setting on the podcast preferences screen under Robolectric. Each test
 * builds the PodcastPreferences activity through its full lifecycle, finds the preference fragment
 * by its container id, and takes the list preference stored under DEFAULT_PLAY_MODE. Both tests
 * compare the value that PodcastPreferences.getDefaultPlayMode reads back with the summary the
 * list shows.
 */
package socrates.quotes.dubapps;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * The fragment exists only after the activity has been set up, so this helper must be called
     * after setup() has returned.
     */
    private ListPreference openPlayModePreference(PodcastPreferences activity) {
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void pickedPlayModeIsTheDefaultAfterwards() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference playMode = openPlayModePreference(activity);

        // setValue both stores the string and changes the entry the list reports, so no separate
        // save or refresh step is needed before the assertions.
        playMode.setValue("DOWNLOAD");

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download first", playMode.getSummary().toString());
    }

    @Test
    public void defaultIsStreamAndItsEntryIsTheSummary() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();

        // A fresh activity with no choice set, so STREAM here is the value returned when nothing
        // has been picked.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Stream", openPlayModePreference(activity).getSummary().toString());
    }
}
