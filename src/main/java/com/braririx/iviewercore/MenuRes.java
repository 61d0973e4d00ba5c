/*
 * Maps six menu names to fixed int values from 2131427328 to 2131427334, rising with the names;
 * 2131427331 belongs to no field.
 */
package com.braririx.iviewercore;

public final class MenuRes {
    public static final int click = 2131427328;
    public static final int debugger = 2131427329;
    public static final int default_gui = 2131427330;

    public static final int iviewer = 2131427332;
    public static final int module_runtime = 2131427333;
    public static final int scriptview = 2131427334;
}
