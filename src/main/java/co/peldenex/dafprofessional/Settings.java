/*
 * Holds the app's preferences as fields, read from the default SharedPreferences when constructed
 * and written back by save. Delay and pitch are clamped when loaded, while smallestDelay is stored
 * and read as a string. save also records the package version code and marks first start as done.
 * The preference listeners change one field, save, and then notify the service.
 */
package co.peldenex.dafprofessional;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import co.peldenex.DAFProFree.R;

class Settings {
    private final Context context;
    public int delay = 0;
    public int pitch = 0;
    /**
     * The default of 4 is overwritten in load, which uses "0" when no value is stored.
     */
    public int smallestDelay = 4;
    public int minVolume = 150;
    public boolean volumeBoost = false;
    public boolean noiseGateEnabled = false;
    private boolean saveRecording = false;
    private boolean showStartupTips = true;
    private boolean firstTime = true;
    private boolean directAudio = true;
    private int appVersion = 0;

    public Settings(Context context) {
        this.context = context;

        load();
    }

    /**
     * For example, clamp(350, 0, 300) gives 300 and clamp(-12, -10, 10) gives -10.
     */
    private int clamp(int value, int min, int max)
    {
        return (value < min) ? min : (value > max) ? max : value;
    }

    public void load() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        delay = preferences.getInt(context.getString(R.string.prefDelay), delay);
        // Delay is limited to 0..300 and pitch to -10..10. minVolume is read without any range
        // check.
        delay = clamp(delay, 0, 300);
        pitch = preferences.getInt(context.getString(R.string.prefPitch), pitch);
        pitch = clamp(pitch, -10, 10);
        // Integer.parseInt throws NumberFormatException if the stored string is not a number.
        smallestDelay = Integer.parseInt(preferences.getString(context.getString(R.string.prefSmallestDelay), "0"));
        saveRecording = preferences.getBoolean(context.getString(R.string.prefSaveRecording), saveRecording);
        volumeBoost = preferences.getBoolean(context.getString(R.string.prefVolumeBoost), volumeBoost);
        noiseGateEnabled = preferences.getBoolean(context.getString(R.string.prefNoiseGateEnabled), noiseGateEnabled);
        directAudio = preferences.getBoolean(context.getString(R.string.prefDirectAudio), directAudio);
        minVolume = preferences.getInt(context.getString(R.string.prefMinVolume), minVolume);

        showStartupTips = preferences.getBoolean(context.getString(R.string.prefShowStartupTips), showStartupTips);
        firstTime = preferences.getBoolean(context.getString(R.string.prefFirstTime), firstTime);
        appVersion = preferences.getInt(context.getString(R.string.prefAppVersion), appVersion);
    }

    public void save() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.prefDelay), delay);
        editor.putInt(context.getString(R.string.prefPitch), pitch);
        // Written as a string so it matches how load reads it back.
        editor.putString(context.getString(R.string.prefSmallestDelay), Integer.toString(smallestDelay));
        editor.putBoolean(context.getString(R.string.prefSaveRecording), saveRecording);
        editor.putBoolean(context.getString(R.string.prefVolumeBoost), volumeBoost);
        editor.putBoolean(context.getString(R.string.prefNoiseGateEnabled), noiseGateEnabled);
        editor.putBoolean(context.getString(R.string.prefDirectAudio), directAudio);
        editor.putInt(context.getString(R.string.prefMinVolume), minVolume);

        try {
            // If the package lookup fails, no version is put in this edit, so the stored value
            // stays as it was.
            editor.putInt(context.getString(R.string.prefAppVersion),
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        editor.putBoolean(context.getString(R.string.prefShowStartupTips), showStartupTips);
        // Always written as false, whatever the field holds, so a saved settings file never
        // reports first start again.
        editor.putBoolean(context.getString(R.string.prefFirstTime), false);

        editor.putInt(context.getString(R.string.prefVersion), 1);

        // apply writes in the background, so a load right after may still see the old values.
        editor.apply();
    }
}
