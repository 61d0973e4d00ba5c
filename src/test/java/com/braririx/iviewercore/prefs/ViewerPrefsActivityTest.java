package com.braririx.iviewercore.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerPrefsActivityTest {
    private PreferenceFragment open(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerPrefsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        ViewerPrefsActivity activity = Robolectric.buildActivity(ViewerPrefsActivity.class, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void settingsScreensStoreTheirKeysInTheViewerPrefs() {
        ((EditTextPreference) open(ViewerPrefsActivity.GUIPrefsFragment.class).findPreference("gui_url"))
                .setText("http://127.0.0.1:8080/gui.xml");
        ((CheckBoxPreference) open(ViewerPrefsActivity.NetworkPrefsFragment.class).findPreference("allowBackgroundNetworking"))
                .setChecked(true);
        ((EditTextPreference) open(ViewerPrefsActivity.DebugPrefsFragment.class).findPreference("remoteDebuggingPort"))
                .setText("49300");

        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE);
        assertEquals("http://127.0.0.1:8080/gui.xml", prefs.getString("gui_url", null));
        assertTrue(prefs.getBoolean("allowBackgroundNetworking", false));
        assertEquals("49300", prefs.getString("remoteDebuggingPort", null));
    }
}
