package com.midenex.smartcall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: edits the preferences that the popup service and the visit prompt read.
 */
public class SmartCallPrefActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences edited here go to the default SharedPreferences, the file CallReceiver
        // reads.
        addPreferencesFromResource(R.xml.preferences);
    }
}
