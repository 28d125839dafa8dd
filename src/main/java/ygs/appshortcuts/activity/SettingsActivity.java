package ygs.appshortcuts.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ygs.appshortcuts.R;

/**
 * Settings screen for key_notify (the status notification) and key_boot (restart the shortcuts
 * after boot), kept in the default shared preferences that the rest of the app reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
