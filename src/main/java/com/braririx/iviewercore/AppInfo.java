/*
 * Exposes a fixed application id and the menu click resource constant.
 */
package com.braririx.iviewercore;

public final class AppInfo
{
    private static String appId = "braririx-android";
    public static String getAppId() { return appId; }

    public final static int clickId = MenuRes.click;
}
