/*
 * Holds fixed integer resource ids for the xml preference resources, set as constants, with four
 * of them assigned in a static initializer instead of inline; each id differs from the others only
 * in its last digit.
 */
package com.braririx.iviewercore;

/**
 * Resource ids of the xml resources, mirroring a generated R class.
 */
public final class PreferenceIds {
    public final static int debug_prefs_fragment;
    public final static int gui_prefs_fragment;
    public final static int network_prefs_fragment;
    public final static int network_security_config = 0x7f0f0003;
    public final static int pref_headers;
    public final static int prefs_os2 = 0x7f0f0005;

    static {
        debug_prefs_fragment = 0x7f0f0000;
        gui_prefs_fragment = 0x7f0f0001;
        network_prefs_fragment = 0x7f0f0002;
        pref_headers = 0x7f0f0004;
    }
}
