/*
 * Holds shared Boolean constants; ViewerApplication passes DISABLED_DEFAULT to DeviceInfo at
 * startup.
 */
package com.braririx.droidviewer;

public final class Flags {
    public static final Boolean DISABLED = Boolean.FALSE;
    public static final Boolean ENABLED = Boolean.TRUE;
    public static final Boolean DISABLED_DEFAULT = Boolean.FALSE;
}
