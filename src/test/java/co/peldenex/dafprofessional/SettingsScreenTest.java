/*
 * Robolectric tests of the settings screen, reached the way a user reaches it: from the main
 * screen's menu. Each test calls openSettings, which launches the main activity through the
 * harness, clicks the settings item, and builds the preferences activity from the intent that
 * click recorded. The controller is kept in screen so tests can later pause, stop and destroy it.
 * sentCommands drains the service intents started so far, so tests call it once to discard
 * commands sent during start-up. change calls a preference's listener directly rather than going
 * through the UI.
 */
package co.peldenex.dafprofessional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import co.peldenex.DAFProFree.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh harness; screen
     * stays null until openSettings runs.
     */
    private final AppHarness harness = new AppHarness();
    private ActivityController<DAFPreferencesActivity> screen;

    @After
    public void close() {
        // As an @After method this runs even when a test's assertion throws.
        harness.close();
    }

    /** Opens the settings screen from the main screen's menu. */
    private DAFPreferencesActivity openSettings() {
        final DAFActivity main = harness.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Robolectric records the started activity instead of running it, so the test must build
        // the settings activity from this intent itself.
        final Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(DAFPreferencesActivity.class, intent).setup();
        return screen.get();
    }

    /** The commands the screen has sent to the service since the last call. */
    private List<ServiceCommand> sentCommands() {
        final List<ServiceCommand> commands = new ArrayList<>();
        // Each call removes one intent, and the loop stops at null, so the queue is left empty for
        // the next call.
        for (Intent intent; (intent = shadowOf(harness.app).getNextStartedService()) != null; ) {
            // A serializable extra under "command" that is not a ServiceCommand throws
            // ClassCastException here.
            commands.add((ServiceCommand) intent.getSerializableExtra("command"));
        }
        return commands;
    }

    private static boolean change(DAFPreferencesActivity activity, String key, Object value) {
        final Preference preference = activity.findPreference(key);
        // The returned boolean is the listener's own accept or reject; a preference without a
        // listener throws NullPointerException.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void theDeviceSummariesShow() {
        final DAFPreferencesActivity activity = openSettings();
        assertEquals(Build.MANUFACTURER + " : " + Build.MODEL, activity.findPreference("prefPhone").getSummary());
        // Only checks that the summary is the text of a boolean.
        assertTrue(activity.findPreference("prefLowLatency").getSummary().toString().matches("true|false"));
        // Recording's minimum buffer is pinned to an exact number, while playback's is checked
        // only as digits.
        assertEquals("Min buffer is 22050", activity.findPreference("prefRecording").getSummary());
        assertTrue(activity.findPreference("prefPlayback").getSummary().toString().matches("Min buffer is \\d+"));
    }

    @Test
    public void pickingASmallestDelayStoresItAndRestartsAudio() {
        final DAFPreferencesActivity activity = openSettings();
        // Discards the commands sent while the screens opened.
        sentCommands();
        // The value is passed as the string "8", and it is expected back as the int 8 with exactly
        // one RESTART_AUDIO.
        assertTrue(change(activity, "prefSmallestDelay", "8"));
        assertEquals(8, new Settings(harness.app).smallestDelay);
        assertEquals(List.of(ServiceCommand.RESTART_AUDIO), sentCommands());
    }

    @Test
    public void theCheckBoxesStoreTheirValueAndRefreshTheService() {
        final DAFPreferencesActivity activity = openSettings();
        sentCommands();
        assertTrue(change(activity, "prefVolumeBoost", true));
        assertTrue(change(activity, "prefNoiseGateEnabled", true));
        final Settings settings = new Settings(harness.app);
        assertTrue(settings.volumeBoost);
        assertTrue(settings.noiseGateEnabled);
        // One REFRESH_SETTINGS per change, so two changes give two.
        assertEquals(List.of(ServiceCommand.REFRESH_SETTINGS, ServiceCommand.REFRESH_SETTINGS), sentCommands());
    }

    @Test
    public void theNoiseGateLevelIsStillSavedAfterLeavingTheScreen() {
        final DAFPreferencesActivity activity = openSettings();
        final ListView list = activity.getListView();
        // A null convertView makes the preference build a fresh row; child 2 of that row is taken
        // to be the seek bar.
        final View row = activity.findPreference("prefMinVolume").getView(null, list);
        ((SeekBar) ((ViewGroup) row).getChildAt(2)).setProgress(50);
        // Full teardown first, so the test checks that the level survives leaving the screen; the
        // expected value treats progress 50 as half of the bar, level 0.5.
        screen.pause().stop().destroy();
        assertEquals(VolumeMeterView.levelToVolume(0.5f), new Settings(harness.app).minVolume);
    }

    /** The noise gate row is the last: scrolled into view, its meter is attached and polls. */
    private VolumeMeterView showMeter(DAFPreferencesActivity activity) {
        final ListView list = activity.getListView();
        // The last row is only attached once it has been scrolled into view and the queued work
        // delivered.
        list.smoothScrollToPosition(list.getCount() - 1);
        harness.deliver();
        final ViewGroup row = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
        return (VolumeMeterView) row.getChildAt(3);
    }

    @Test
    public void theMeterBindsTheServiceAgainWhenTheScreenOpensAgain() {
        showMeter(openSettings());
        screen.pause().stop().destroy();
        showMeter(openSettings());
        // connector is static and so shared across screens; the first meter was detached by
        // destroy, and the reopened one must set bound again.
        assertTrue(ReflectionHelpers.getField(VolumeMeterView.connector, "bound"));
        // Detached again, so that its poll leaves AsyncTask's serial executor to later tests.
        screen.pause().stop().destroy();
    }

    @Test
    public void theMeterShowsTheRunningServicesGain() throws Exception {
        shadowOf(harness.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Samples alternate +1000 and -1000 by index, so the peak the meter should show is 1000.
        harness.signal = i -> i % 2 == 0 ? 1000 : -1000;
        final DAFPreferencesActivity activity = openSettings();
        DAFService.startAudio(activity, true);
        harness.deliver();
        // Waits until at least one buffer has been played, so the service has a gain to report.
        harness.awaitPlayed(1);

        final VolumeMeterView meter = showMeter(activity);
        // The meter updates asynchronously, so this polls up to 100 × 50 ms, about 5 s, before the
        // assertion below fails.
        for (int wait = 0; wait < 100 && (short) ReflectionHelpers.getField(meter, "volume") != 1000; wait++) {
            Thread.sleep(50);
        }
        assertEquals(1000, (short) ReflectionHelpers.getField(meter, "volume"));
    }
}
