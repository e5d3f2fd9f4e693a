/*
 * Stand-in for the Android support library's AppCompatActivity (not reachable here): a plain
 * framework Activity with the one member the app calls.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
