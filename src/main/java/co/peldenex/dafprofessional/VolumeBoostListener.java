/*
 * Saves the volume-boost switch and asks the running service to reload settings. The boost factor
 * is read from settings on every processed chunk.
 */
package co.peldenex.dafprofessional;

import android.preference.Preference;

class VolumeBoostListener implements Preference.OnPreferenceChangeListener {
    final DAFPreferencesActivity activity;

    VolumeBoostListener(DAFPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.settings.volumeBoost = (Boolean) newValue;
        activity.settings.save();

        DAFService.updateSettings(DAFPreferencesActivity.instance);
        return true;
    }
}
