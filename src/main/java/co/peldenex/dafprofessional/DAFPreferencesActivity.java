/*
 * Preference screen loaded from R.xml.preferences. At creation it fills read-only rows with the
 * device make and model, whether the low-latency audio feature is present, and the minimum
 * AudioRecord and AudioTrack buffer sizes for 44100 Hz mono 16-bit. Change listeners go on the
 * smallest-delay list and the volume-boost and noise-gate check boxes when those keys exist. On
 * pause it reloads and saves Settings and asks DAFService to refresh.
 */
package co.peldenex.dafprofessional;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import co.peldenex.DAFProFree.R;

public class DAFPreferencesActivity
        extends PreferenceActivity {

    /**
     * Static handle to the most recently created instance, set before super.onCreate and never
     * cleared in this class.
     */
    static DAFPreferencesActivity instance;
    private final Preference.OnPreferenceChangeListener volumeBoostListener = new VolumeBoostListener(this);
    private final Preference.OnPreferenceChangeListener noiseGateListener = new NoiseGateListener(this);
    private final Preference.OnPreferenceChangeListener smallestDelayListener = new SmallestDelayListener(this);
    Settings settings;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        settings = new Settings(this);
        settings.load();

        Preference customPref = findPreference("prefPhone");
        // Each lookup is null-checked, so a key missing from the XML just skips that row.
        if (customPref != null) {
            customPref.setSummary(Build.MANUFACTURER + " : " + Build.MODEL);
        }
        customPref = findPreference("prefLowLatency");
        if (customPref != null) {
            customPref.setSummary(Boolean.toString(getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)));
        }
        customPref = findPreference("prefRecording");
        if (customPref != null) {
            // getMinBufferSize returns a negative error code when the parameters are unsupported,
            // and that number is shown as it is.
            customPref.setSummary("Min buffer is " + AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
        }
        customPref = findPreference("prefPlayback");
        if (customPref != null) {
            customPref.setSummary("Min buffer is " + AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
        }

        ListPreference lPref = (ListPreference) findPreference("prefSmallestDelay");

        if (lPref != null) {
            lPref.setOnPreferenceChangeListener(smallestDelayListener);
        }

        CheckBoxPreference cPref = (CheckBoxPreference) findPreference("prefVolumeBoost");
        if (cPref != null) {
            cPref.setOnPreferenceChangeListener(volumeBoostListener);
        }
        cPref = (CheckBoxPreference) findPreference("prefNoiseGateEnabled");
        if (cPref != null) {
            cPref.setOnPreferenceChangeListener(noiseGateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloaded first, so the noise gate level that DAFNoiseGatePreference saved stays.
        settings.load();
        settings.save();
        // Sent on every pause, whether or not a preference changed.
        DAFService.updateSettings(this);
    }
}
