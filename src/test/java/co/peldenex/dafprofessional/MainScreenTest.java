/*
 * Tests of the main screen and the two text screens, driven through AppHarness. They check how
 * saved settings appear on the bars and labels, that moving the bars writes the settings back,
 * that the volume bar sets the system volume, and that menu and up navigation open and close the
 * right screens.
 */
package co.peldenex.dafprofessional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.peldenex.DAFProFree.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void close() {
        harness.close();
    }

    /**
     * Assumes the view with that id is a TextView; any other view fails with a ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SeekBar bar(Activity activity, int id) {
        return (SeekBar) activity.findViewById(id);
    }

    @Test
    public void opensWithSavedSettingsAndConnectsToTheService() {
        // commit rather than apply, so the values are written before the activity reads them at
        // launch.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putInt("prefDelay", 150).putInt("prefPitch", -4).commit();
        final DAFActivity activity = harness.launch();
        assertEquals("Delay: 150 ms", text(activity, R.id.textDelay));
        // The delay bar holds tenths of the delay, so 150 ms shows as progress 15.
        assertEquals(15, bar(activity, R.id.DelaySeekBar).getProgress());
        assertEquals("Pitch: down -4", text(activity, R.id.textPitch));
        // The pitch bar is offset by 10, so pitch -4 sits at progress 6.
        assertEquals(6, bar(activity, R.id.PitchSeekBar).getProgress());
        assertEquals(1, shadowOf(harness.app).getBoundServiceConnections().size());
        assertEquals("Start", text(activity, R.id.buttonStartStop));
    }

    @Test
    public void delayAndPitchBarsShowAndSaveTheirValue() {
        final DAFActivity activity = harness.launch();
        bar(activity, R.id.DelaySeekBar).setProgress(20);
        assertEquals("Delay: 200 ms", text(activity, R.id.textDelay));
        // Pairs of bar progress and expected pitch, 13 to 3, 7 to -3 and 10 to 0, which confirm
        // pitch = progress - 10.
        final int[][] pitches = {{13, 3}, {7, -3}, {10, 0}};
        final String[] labels = {"Pitch: up 3", "Pitch: down -3", "Pitch: no change"};
        for (int i = 0; i < pitches.length; i++) {
            bar(activity, R.id.PitchSeekBar).setProgress(pitches[i][0]);
            assertEquals(labels[i], text(activity, R.id.textPitch));
            // A new Settings reads the stored preferences again, so this checks that the value was
            // saved, not just shown.
            assertEquals(pitches[i][1], new Settings(harness.app).pitch);
        }
        assertEquals(200, new Settings(harness.app).delay);
    }

    @Test
    public void volumeBarSetsTheMusicStreamVolume() {
        final DAFActivity activity = harness.launch();
        bar(activity, R.id.VolumeSeekBar).setProgress(5);
        final AudioManager am = (AudioManager) harness.app.getSystemService(Context.AUDIO_SERVICE);
        // The bar writes the music stream, the branch StreamVolumeListener takes when
        // isBluetoothOn is false.
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Volume: 5", text(activity, R.id.textVolume));
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        final DAFActivity activity = harness.launch();
        final int[] items = {R.id.action_settings, R.id.action_help, R.id.action_reading};
        final Class<?>[] screens = {DAFPreferencesActivity.class, DAFHelpActivity.class, DAFReadingActivity.class};
        // Items and screens are matched by position; each click must be handled and must start
        // exactly the expected activity next.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void readingAndHelpShowTheirTextAndClose() {
        final AppCompatActivity reading = Robolectric.setupActivity(DAFReadingActivity.class);
        assertEquals(reading.getString(R.string.ReadingActivity_Passage1), text(reading, R.id.TextViewReadingPassage));
        final AppCompatActivity help = Robolectric.setupActivity(DAFHelpActivity.class);
        // The help text is the first child of the layout's root, one level below the content
        // frame.
        final ViewGroup helpPage = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help), ((TextView) helpPage.getChildAt(0)).getText().toString());
        for (AppCompatActivity screen : new AppCompatActivity[] {reading, help}) {
            assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // The up arrow arrives as the android.R.id.home menu item, which both screens answer
            // by finishing.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(screen.isFinishing());
        }
    }
}
