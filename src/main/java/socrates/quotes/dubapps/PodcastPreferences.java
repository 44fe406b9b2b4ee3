/*
 * Hosts the podcast settings screen: an AppCompat activity that puts PodcastPreferencesFragment in
 * its content area, sets up a toolbar-backed action bar with an up button, and reports lifecycle
 * events to Analytics and AdManager. The static getDefaultPlayMode reads the play-mode value that
 * the fragment's list preference stores.
 */
package socrates.quotes.dubapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE string, the same key the fragment's list preference uses, and
     * falls back to STREAM when it is unset; valueOf needs the stored value to be an exact
     * PlayMode name.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            playMode = PlayMode.valueOf(sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.activityCreated(this);

        setContentView(R.layout.podcast_preferences_layout);

        PodcastPreferencesFragment prefsFragment = new PodcastPreferencesFragment();
        // replace removes any fragment already in the container, so a recreated activity does not
        // end up with two.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, prefsFragment)
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen; there is no break, but the switch ends here and the
            // superclass result is returned either way.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStarted(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        AdManager.activityStopped(this);
        Analytics.activityStopped(this);
    }
}
