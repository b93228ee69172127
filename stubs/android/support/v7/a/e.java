/*
 * Stand-in for the app-compat base activity, which the app's build names in its obfuscated form
 * android.support.v7.a.e. No registry serves this name, so this plain Activity takes its place;
 * g() hands out the action bar as android.support.v7.a.a.
 */
package android.support.v7.a;

import android.app.Activity;

public class e extends Activity {

    public a g() {
        return new a(getActionBar());
    }
}
