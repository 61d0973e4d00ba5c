/*
 * A header-based preference screen whose headers come from the pref_headers resource. Its three
 * nested fragments differ only in their XML resource, and each one stores settings in the
 * com.braririx.droidviewer.prefs file that SecondAppIcon.buildGuiBundle reads.
 */
package com.braririx.droidviewer;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.braririx.iviewercore.prefs.ViewerPrefsActivity;
import com.russound.myrussound.R;

import java.util.List;

public class SettingActivity extends PreferenceActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return ViewerPrefsActivity.DebugPrefsFragment.class.getName().equals(fragmentName)
                || ViewerPrefsActivity.GUIPrefsFragment.class.getName().equals(fragmentName)
                || ViewerPrefsActivity.NetworkPrefsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public static class NetworkPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences name has to be switched before the resource is added, so that these
            // preferences read and write the shared viewer file and not the default one.
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");

            addPreferencesFromResource(R.xml.network_prefs_fragment);
        }
    }

    public static class GUIPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");

            addPreferencesFromResource(R.xml.gui_prefs_fragment);
        }
    }

    public static class DebugPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");

            addPreferencesFromResource(R.xml.debug_prefs_fragment);
        }
    }
}
