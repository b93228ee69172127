/*
 * Saves the noise-gate switch as soon as it changes, then asks the running service to reload
 * settings. Returning true lets the preference keep the new value.
 */
package co.peldenex.dafprofessional;

import android.preference.Preference;

class NoiseGateListener implements Preference.OnPreferenceChangeListener {
    final DAFPreferencesActivity activity;

    NoiseGateListener(DAFPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.settings.noiseGateEnabled = (Boolean) newValue;
        activity.settings.save();

        // Passes the static activity instance, not the activity field held by this listener.
        DAFService.updateSettings(DAFPreferencesActivity.instance);
        return true;
    }
}
