/*
 * Reports developer mode from Build.TYPE: true on eng and userdebug system builds, false for any
 * other build type.
 */
package com.braririx.iviewercore.config;

import android.os.Build;

/**
 * Developer mode: the app runs on a development build of the system (eng or userdebug), where
 * scripts may see details such as the network interfaces.
 */
public final class DeveloperMode
{
    private DeveloperMode() {}

    public static boolean isEnabled()
    {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }
}
