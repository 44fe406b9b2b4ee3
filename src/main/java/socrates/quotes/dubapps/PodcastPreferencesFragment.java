/*
 * Shows the podcast preferences from the podcast_prefs XML and keeps each list preference's
 * summary equal to its selected entry label. The DEFAULT_PLAY_MODE summary is set in onResume, and
 * later changes arrive through a shared-preferences listener that is registered in onResume and
 * unregistered in onPause, so updates are applied only while the fragment is resumed.
 */
package socrates.quotes.dubapps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceUtils.setUp(this);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String forKey) {
        // findPreference returns null for keys not on this screen, so those keys and any non-list
        // preferences fail the instanceof test and are ignored.
        Preference preference = findPreference(forKey);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
