/*
 * Launches the app through the test harness and prints the main screen's visible view tree, one
 * indented line per view. TextViews show their text and SeekBars show their progress out of their
 * max.
 */
package co.peldenex.dafprofessional;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what the main screen shows. Not a test:
 * run it with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        final AppHarness harness = new AppHarness();
        final DAFActivity activity = harness.launch();
        System.out.println("Main screen of " + activity.getTitle() + ", service bound: "
                + !shadowOf(harness.app).getBoundServiceConnections().isEmpty());
        print(activity.findViewById(android.R.id.content), "");
        harness.close();
    }

    private static void print(View view, String indent) {
        String shows = view.getClass().getSimpleName();
        if (view instanceof TextView) {
            shows += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof SeekBar) {
            shows += " " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
        }
        // A hidden view is not printed, but its children are still walked and can print if they
        // are themselves visible.
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + shows);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
