/*
 * Holds one instance per process, created when the class loads and reached through getInstance().
 */
package com.braririx.iviewercore;

import com.braririx.iviewercore.monitor.MonitorSocket;
import com.braririx.iviewercore.util.MemoryCookieJar;

import okhttp3.OkHttpClient;

/**
 * App-wide state: the HTTP client that projects, transports and the asset cache share, and the
 * monitor socket that a monitoring client (WebSocket /rtm) has open, if any.
 */
public final class AppCore
{
    private static final AppCore instance = new AppCore();

    /**
     * All requests made through this client go through the same cookie jar instance.
     */
    public final OkHttpClient httpClient = new OkHttpClient.Builder().cookieJar(new MemoryCookieJar()).build();
    /**
     * Volatile, so a socket set on one thread is seen by readers on other threads; it starts null.
     */
    private volatile MonitorSocket monitor;

    public static AppCore getInstance()
    {
        return instance;
    }

    public MonitorSocket getMonitor()
    {
        return monitor;
    }

    public void setMonitor(MonitorSocket monitor)
    {
        this.monitor = monitor;
    }
}
