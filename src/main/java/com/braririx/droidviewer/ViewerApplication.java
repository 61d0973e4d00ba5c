/*
 * Stores itself in a static field and sets up DeviceInfo with Flags.DISABLED_DEFAULT and a name,
 * before the base onCreate runs.
 */
package com.braririx.droidviewer;

import android.app.Application;

import com.braririx.iviewercore.DeviceInfo;

public class ViewerApplication extends Application {
    private static ViewerApplication instance;

    @Override
    public void onCreate() {
        instance = this;
        DeviceInfo.instance.setup(Flags.DISABLED_DEFAULT, "Acme");
        super.onCreate();
    }
}
