/*
 * Shows the viewer's settings as a header list whose entries open one of three preference
 * fragments, each bound to the same named shared-preferences file. isValidFragment limits the
 * fragment classes the activity will host to those three. Each fragment inflates its preference
 * resource, then registers a global layout listener on the activity's content view. That listener
 * estimates the soft keyboard's height from the visible window frame and shows the text cursor of
 * one or two dialog edit fields only while the keyboard appears to be open.
 */
package com.braririx.iviewercore.prefs;

import android.graphics.Rect;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.braririx.iviewercore.PreferenceIds;

import java.util.List;

public class ViewerPrefsActivity extends PreferenceActivity {
    /**
     * PreferenceActivity calls this before creating a fragment named by a header or an intent and
     * refuses any class name that returns false, so a new fragment must be added here as well as
     * to the headers resource.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return (DebugPrefsFragment.class.getName().equals(fragmentName) ||
                GUIPrefsFragment.class.getName().equals(fragmentName) ||
                NetworkPrefsFragment.class.getName().equals(fragmentName));
    }

	@Override
	public void onBuildHeaders(List<Header> target) {
		// Each header in the resource names a fragment class, which must pass isValidFragment.
		loadHeadersFromResource(PreferenceIds.pref_headers, target);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

    public static class NetworkPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set before inflating so the preferences load from and save to this named file
            // instead of the default one; all three fragments use the same name and so share one
            // store.
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(PreferenceIds.network_prefs_fragment);


            // getEditText returns the edit field of the preference's dialog, which exists before
            // the dialog is shown, so the listener can change its cursor at any time.
            EditTextPreference editTextPreference = (EditTextPreference)findPreference("gui_password");
            final ViewGroup contentView = (ViewGroup) getActivity().findViewById(android.R.id.content);
            final EditText cursorHidingEditText = editTextPreference.getEditText();
            // Fires on every layout pass of the window, including when the keyboard opens or
            // closes.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    contentView.getRootView().getWindowVisibleDisplayFrame(r);
                    int screenHeight = contentView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    // The 15 % threshold tells a keyboard apart from a button bar: with a root
                    // height of 2000 px and r.bottom at 1200, 800 > 300, so the cursor is shown;
                    // with r.bottom at 1900, 100 < 300, so it is hidden.
                    if (keypadHeight > screenHeight * 0.15) {
                        cursorHidingEditText.setCursorVisible(true);
                    } else {
                        cursorHidingEditText.setCursorVisible(false);
                    }
                }
            });
        }
    }

    /**
     * Uses the same keyboard check as NetworkPrefsFragment, but toggles the cursor of the URL
     * field.
     */
    public static class GUIPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            addPreferencesFromResource(PreferenceIds.gui_prefs_fragment);

            final ViewGroup contentView = (ViewGroup) getActivity().findViewById(android.R.id.content);
            EditTextPreference editTextPreference = (EditTextPreference)findPreference("gui_url");
            final EditText cursorHidingEditText = editTextPreference.getEditText();
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    contentView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = contentView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    if (keypadHeight > screenHeight * 0.15) {
                        cursorHidingEditText.setCursorVisible(true);
                    } else {
                        cursorHidingEditText.setCursorVisible(false);
                    }
                }
            });
        }
    }

    /**
     * On each layout pass it toggles the port field and the e-mail field together, whichever of
     * their dialogs is open.
     */
    public static class DebugPrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("com.braririx.droidviewer.prefs");
            getPreferenceManager().getSharedPreferences();
            addPreferencesFromResource(PreferenceIds.debug_prefs_fragment);
            // findPreference returns null when a key is missing from the resource, which would
            // make the getEditText calls below fail, so these keys must match the XML.
            EditTextPreference editTextPreference = (EditTextPreference)findPreference("remoteDebuggingPort");
            EditTextPreference acraEditTextPreference = (EditTextPreference)findPreference("acra.user.email");

            final ViewGroup contentView = (ViewGroup) getActivity().findViewById(android.R.id.content);
            final EditText cursorHidingEditText = editTextPreference.getEditText();
            final EditText cursorHidingEmailEditText = acraEditTextPreference.getEditText();
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    contentView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = contentView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    if (keypadHeight > screenHeight * 0.15) {
                        cursorHidingEmailEditText.setCursorVisible(true);
                        cursorHidingEditText.setCursorVisible(true);
                    } else {
                        cursorHidingEmailEditText.setCursorVisible(false);
                        cursorHidingEditText.setCursorVisible(false);
                    }
                }
            });
        }
    }
}
