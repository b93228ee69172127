/*
 * Stores the new smallest-delay choice and restarts audio rather than just updating settings. The
 * read chunk size is derived from smallestDelay only when the recorder is configured. The new
 * value arrives as a string and is parsed.
 */
package co.peldenex.dafprofessional;

import android.preference.Preference;

class SmallestDelayListener implements Preference.OnPreferenceChangeListener {
    final DAFPreferencesActivity activity;

    SmallestDelayListener(DAFPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.settings.smallestDelay = Integer.parseInt(newValue.toString());
        activity.settings.save();

        DAFService.restartAudio(DAFPreferencesActivity.instance);
        return true;
    }
}
