/*
 * Walks a preference screen and its nested groups, setting each list preference's summary to the
 * display text of its current value.
 */
package socrates.quotes.dubapps;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

public class PreferenceUtils {

    /** Shows each list preference's current entry as its summary. */
    public static void setUp(PreferenceFragmentCompat fragment) {
        setUp(fragment.getPreferenceScreen());
    }

    /**
     * Recurses into every nested group, so list preferences at any depth are covered; preferences
     * of other types keep their own summary.
     */
    private static void setUp(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                setUp((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                // The summary is set once per call and does not follow later changes unless setUp
                // runs again; with no value selected getEntry returns null.
                preference.setSummary(((ListPreference) preference).getEntry());
            }
        }
    }
}
